/*
 * Wraps one engine Status value as a global event.
 */
package net.midanex.sdk.event.global;

/**
 * Engine status event.
 */
public final class EngineStatusEvent extends GlobalEvent {

    private final net.midanex.sdk.RtccEngine.Status mStatus;

    /**
     * Get the engine status.
     *
     * @return the value
     */
    public final net.midanex.sdk.RtccEngine.Status getStatus() {
        return mStatus;
    }

    public EngineStatusEvent(net.midanex.sdk.RtccEngine.Status status) {
        mStatus = status;
    }

    @Override
    public final String toString() {
        // Calls toString on the status directly, so a null status throws NullPointerException
        // here, unlike the null-tolerant formatting of the other events.
        return String.format("%s: status:%s", this.getClass().getSimpleName(), mStatus.toString());
    }
}
