package net.midanex.sdk.exception;

/**
 * Thrown to indicate that a method has been passed an illegal or inappropriate argument.
 *
 * @see RtccRuntimeException
 */
public class RtccIllegalArgumentException extends RtccRuntimeException {

    /**
     * Changing this id makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 550559937606109214L;

    /**
     * Constructs a IllegalArgumentException instance.
     *
     * @param msg Exception message
     */
    public RtccIllegalArgumentException(String msg) {
        super(msg);
    }
}
