package net.midanex.sdk.exception;

/**
 * Base class for all Rtcc SDK unchecked exceptions. Enables Rtcc SDK unchecked exceptions to be caught using the standard try and catch blocks
 * that depend on the class java.lang.RuntimeException.
 */
public class RtccRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -6839121662393316187L;
	
	/**
	 * Constructs a RtccRuntimeException instance.
	 *
	 * @param msg Exception message
	 */
	public RtccRuntimeException(String msg) {
		super(msg);

        // Every frame from a class whose name contains the impl package is replaced in place. The
        // trace keeps its depth and order, but those frames show as "****" with no file and line
        // -1, which StackTraceElement treats as an unknown line.
        StackTraceElement[] list = getStackTrace();
        if (list == null) return;

        for(int i=0; i < list.length; i++){
            if(list[i].getClassName().contains("net.midanex.sdk.impl")){
                list[i] = new StackTraceElement("****", "****",null, -1);
            }
        }
        // The trace must be set back, because changes to the array alone do not reach the
        // exception.
        setStackTrace(list);
	}
}
