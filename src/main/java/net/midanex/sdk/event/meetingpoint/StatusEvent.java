package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * A meetingpoint status event.
 *
 * @see MeetingPointEvent
 */
@SuppressWarnings("unused")
public class StatusEvent extends MeetingPointEvent {

    /**
     * This is the status event type.
     * <p/>
     * <code>CREATED, DELETED, HOSTED, UPDATED, DETAILS, STOPPED</code>
     */
    public enum Type {

        /** The room id has been created. */
        CREATED,

        /** The room id has been deleted. */
        DELETED,

        /** The user hosts the room. */
        HOSTED,

        /** The MeetingPoint configuration is updated. */
        UPDATED,

        /** Information received from get MeetingPoint. */
        DETAILS,

        /** The host stops the session. */
        STOPPED;
    }

    /** The type. */
    private final Type type;

    /**
     * Instantiates a new event.
     *
     * @param meetingPoint
     *            the meeting point
     * @param type
     *            the type
     */
    public StatusEvent(MeetingPoint meetingPoint, Type type) {

        super(meetingPoint);

        // Only the type is stored. Anything else about the change has to be read from the meeting
        // point itself.
        this.type = type;
    }

    /**
     * return the type.
     * <p/>
     * <code>CREATED, DELETED, HOSTED, UPDATED, DETAILS, STOPPED</code>
     *
     * @return the value
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {

        // "null" stands for a missing meeting point.
        return String.format("%s: mpid:%s type:%s", this.getClass().getSimpleName(),
                (getMeetingPoint() == null ? "null" : getMeetingPoint().getId()), type);
    }
}
