package net.midanex.sdk.event.meetingpoint;

import android.text.TextUtils;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.event.Event;

/**
 * Abstract class for any MeetingPoint related event.
 *
 * @see Event
 */
@SuppressWarnings("unused")
public abstract class MeetingPointEvent extends Event {

    /** The meeting point. */
    private final MeetingPoint meetingPoint;

    /**
     * Instantiates a new event.
     *
     * @param meetingPoint
     *            the meeting point
     */
    public MeetingPointEvent(MeetingPoint meetingPoint) {

        super();
        // May be null; toString prints "null" for it.
        this.meetingPoint = meetingPoint;
    }

    /**
     * Gets the meeting point.
     *
     * @return the meeting point
     */
    public MeetingPoint getMeetingPoint() {
        return meetingPoint;
    }

    /**
     * Checks if matching another {@link MeetingPoint}.
     *
     * @param meetingPoint
     *            the other meeting point
     *
     * @return true, if it is a match
     */
    public boolean isMatching(MeetingPoint meetingPoint) {
        // Compares ids only, so a different MeetingPoint object with the same id matches. A null
        // argument, or an event without a meeting point, never matches.
        return meetingPoint != null && this.meetingPoint != null && TextUtils.equals(this.meetingPoint.getId(), meetingPoint.getId());
    }

    @Override
    public String toString() {
        return String.format("%s: mpid:%s", this.getClass().getSimpleName(),
                (meetingPoint == null ? "null" : meetingPoint.getId()));
    }
}
