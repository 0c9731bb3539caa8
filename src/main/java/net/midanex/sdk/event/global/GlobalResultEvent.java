package net.midanex.sdk.event.global;

/**
 * Abstract class for any global result event.
 *
 * @param <T>
 *            the sub-type of {@link net.midanex.sdk.Error}
 *
 * @see GlobalEvent
 */
public abstract class GlobalResultEvent<T extends net.midanex.sdk.Error> extends GlobalEvent {

    /** The error. */
    private final net.midanex.sdk.Error error;

    /** Instantiates a new event. */
    protected GlobalResultEvent(net.midanex.sdk.Error error) {

        super();
        // Stored as the base Error type, and subclasses narrow it by casting in getError. Null
        // marks success.
        this.error = error;
    }

    /**
     * Get the error (if any).
     *
     * @return the error or <u>null</u>
     */
    public net.midanex.sdk.Error getError() {
        return error;
    }

    /**
     * Returns whether a success event or not.
     *
     * @return <u>true</u> if a success event, <u>false</u> otherwise
     */
    public boolean isSuccess() {
        return error == null;
    }
    
    @Override
    public String toString() {
        // Prints SUCCESS when there is no error, else ERROR followed by the error's own text.
        return String.format("%s: %s", getClass().getSimpleName(),
                (error == null ? "SUCCESS" : "ERROR " + error.toString()));
    }
}
