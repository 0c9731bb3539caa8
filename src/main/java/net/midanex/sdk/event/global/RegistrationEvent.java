/*
 * Reports a registration outcome as one of three statuses along with a roster length, both fixed
 * at construction.
 */
package net.midanex.sdk.event.global;

public final class RegistrationEvent extends GlobalEvent {

    public enum Status {

        UNREGISTERED,

        REGISTERED,

        ALREADY_REGISTERED
    }

    private final RegistrationEvent.Status mStatus;

    private final int mRosterLength;

    public RegistrationEvent(RegistrationEvent.Status status, int rosterLength) {
        mStatus = status;
        mRosterLength = rosterLength;
    }

    public final RegistrationEvent.Status getStatus() {
        return mStatus;
    }

    public final int getRosterLength() {
        return mRosterLength;
    }

    @Override
    public final String toString() {
        // The status goes straight to %s, so null prints as null; e.g. REGISTERED with 3 gives
        // "RegistrationEvent: status:REGISTERED length:3".
        return String.format("%s: status:%s length:%d",
                this.getClass().getSimpleName(), mStatus, mRosterLength);
    }
}
