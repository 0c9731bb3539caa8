package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * A meetingpoint request event.
 *
 * @see MeetingPointEvent
 */
@SuppressWarnings("unused")
public class RequestEvent extends MeetingPointEvent {

    /**
     * This is the request event type.
     * <p/>
     * <code>ACCEPTED, DENIED, CANCELLED, PENDING, JOINING, INVITED</code>
     */
    public enum Type {

        /** Join request is accepted. */
        ACCEPTED,

        /** Join request is denied. */
        DENIED,

        /** Join request is cancelled. */
        CANCELLED,

        /** Join request is pending. */
        PENDING,

        /** A join (cancel) request to join (leave) the meeting point is sent internally. */
        JOINING,

        /** Another user sent an invite request. */
        INVITED;
    }

    /** The displayName of the user sending a request. */
    private final String displayName;

    /** The type. */
    private final Type type;

    /** The uid of the user sending a request. */
    private final String uid;

    /**
     * Instantiates a new one.
     *
     * @param meetingPoint
     *            the meeting point
     * @param type
     *            the type
     * @param uid
     *            the uid
     * @param displayName
     *            the displayName
     */
    public RequestEvent(MeetingPoint meetingPoint, Type type, final String uid, final String displayName) {

        // uid and displayName are the user who sent the request, who need not be the local user.
        super(meetingPoint);

        // Read the other fields according to the type. For INVITED, uid is the user who sent the
        // invite.
        this.type = type;
        this.uid = uid;
        this.displayName = displayName;
    }

    /**
     * return the type.
     * <p/>
     * <code>ACCEPTED, DENIED, CANCELLED, PENDING, JOINING, INVITED</code>
     *
     * @return the value
     */
    public Type getType() {
        return type;
    }

    /**
     * return the uid.
     *
     * @return the uid of the user sending the request
     */
    public String getUid() {
        return uid;
    }

    /**
     * Get the displayName.
     *
     * @return the value
     */
    public String getDisplayName() {

        return displayName;
    }

    @Override
    public String toString() {

        // "null" stands for a missing meeting point, and the other fields print as given, nulls
        // included.
        return String.format("%s: mpid:%s type:%s uid:%s displayName:%s", this.getClass().getSimpleName(),
                (getMeetingPoint() == null ? "null" : getMeetingPoint().getId()), type, uid, displayName);
    }
}
