package net.midanex.sdk.exception;

/**
 * Thrown to indicate that the requested operation is not supported.
 *
 * @see RtccRuntimeException
 */
public class RtccUnsupportedOperationException extends RtccRuntimeException {

	/**
	 * Changing this id makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 7878937143885092484L;
	
	/**
	 * Constructs a RtccUnsupportedOperationException instance.
	 *
	 * @param msg Exception message
	 */
	public RtccUnsupportedOperationException(String msg) {
		super(msg);
	}
}
