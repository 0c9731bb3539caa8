package net.midanex.sdk.event.roster;

import net.midanex.sdk.event.Event;

/**
 * Class event for Buddy roster notifications (delta).
 */
public final class RosterEvent extends Event {

    /**
     * Both counts are stored as given, with no check on them. The delta is the change since the
     * previous roster update and can describe any change in size.
     */
    private final int mDelta;
    private final int mSize;

    /**
     * Constructor
     *
     * @param delta number of new entries in the roster
     * @param size the new size of the roster
     */
    public RosterEvent(int delta,
                       int size) {
        mDelta = delta;
        mSize = size;
    }

    /**
     * Get the difference in size from the last update of the roster.
     *
     * @return The number of new entries in the roster.
     */
    public final int getDelta() {
        return mDelta;
    }

    /**
     * Get the size of the roster.
     *
     * @return The number of buddies in the roster.
     */
    public final int getSize() {
        return mSize;
    }

    @Override
    public final String toString() {
        // The size is printed with %s, which still formats an int.
        return String.format("%s: delta:%d size:%s", getClass().getSimpleName(), mDelta, mSize);
    }
}
