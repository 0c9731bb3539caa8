package net.midanex.sdk.exception;

/**
 * Thrown to indicate that a method has been invoked at an illegal or inappropriate time.
 *
 * @see RtccRuntimeException
 */
public class RtccIllegalStateException extends RtccRuntimeException {

	/**
	 * Changing this id makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -5327301680768750166L;
	
	/**
	 * Constructs a IllegalStateException instance.
	 *
	 * @param msg Exception message
	 */
	public RtccIllegalStateException(String msg) {
		super(msg);
	}
}
