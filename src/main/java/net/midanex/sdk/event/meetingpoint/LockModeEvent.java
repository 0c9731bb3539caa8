package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Any LockMode related event.
 * 
 * @see MeetingPointEvent
 */
@SuppressWarnings("unused")
public class LockModeEvent extends MeetingPointEvent {

	/**
	 * Stored as passed; a null mode is not rejected.
	 */
	private final MeetingPoint.Mode mode;

	public MeetingPoint.Mode getMode() {
        return mode;
    }

	/**
	 * Instantiates a new event.
	 *
	 * @param meetingPoint
     *          the meeting point
	 * @param mode
     *          the lock mode
	 */
	public LockModeEvent(MeetingPoint meetingPoint, MeetingPoint.Mode mode) {
		super(meetingPoint);
		this.mode = mode;
	}
	
	@Override
	public String toString() {
		// "null" stands for a missing meeting point.
		return String.format("%s: mpid:%s mode:%s", this.getClass().getSimpleName(), (getMeetingPoint() == null ? "null" : getMeetingPoint().getId()), mode);
	}

}
