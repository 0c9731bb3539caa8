package net.midanex.sdk.event.presence;

/**
 * Event that contains the presence value for a UID.
 */
public final class PresenceUpdateEvent extends PresenceEvent {

    /**
     * Both values are fixed at construction; the event carries the presence for one uid only.
     */
    private final String mUid;
    private final int mValue;

    /**
     * Constructor.
     *
     * @param uid the buddy uid
     * @param value the presence value
     */
    public PresenceUpdateEvent(String uid,
                               int value) {
        mUid = uid;
        mValue = value;
    }

    /**
     * Get the buddy UID of the updated presence
     *
     * @return the buddy uid
     */
    public final String getUid() {
        return mUid;
    }

    /**
     * Gets the presence value of the UID
     *
     * @return the presence value
     */
    public final int getValue() {
        return mValue;
    }

    @Override
    public final String toString() {
        // The value is printed with %d, so it must stay an int.
        return String.format("%s: uid:%s value:%d", getClass().getSimpleName(), mUid, mValue);
    }
}
