package net.midanex.sdk.exception;

/**
 * Thrown to indicate the Application does not have the required permission to perform the action.
 *
 * @see RtccRuntimeException
 */
public class RtccPermissionRequiredException extends RtccRuntimeException {

	/**
	 * Changing this id makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -4243638043109410024L;
	
	/**
	 * Constructs a PermissionRequiredException instance.
	 *
	 * @param msg Exception message
	 */
	public RtccPermissionRequiredException(String msg) {
		super(msg);
	}
}
