package net.midanex.sdk.impl;

import net.midanex.sdk.MeetingPoint;

/**
 * Details of the requested meeting point.
 */
public final class MeetingPointDetails {

    protected String title;
    protected MeetingPoint.Type meetingType;
    protected String dialNumber;
    protected String accessCode;
    protected int participantLimit;
    protected int durationMinutes;

    /**
     * The meeting type arrives as an int from the caller and is mapped to the enum below.
     */
    protected MeetingPointDetails(String title, int meetingType, String dialNumber, String accessCode, int participantLimit, int durationMinutes) {

        this.title = title;
        this.dialNumber = dialNumber;
        this.accessCode = accessCode;
        this.participantLimit = participantLimit;
        this.durationMinutes = durationMinutes;

        // 1 maps to SCHEDULED and 2 to ADHOC. Any other value, including 0 or a negative number,
        // becomes PERMANENT.
        switch (meetingType) {
            case 1:
                this.meetingType = MeetingPoint.Type.SCHEDULED;
                break;
            case 2:
                this.meetingType = MeetingPoint.Type.ADHOC;
                break;
            default:
                this.meetingType = MeetingPoint.Type.PERMANENT;
                break;
        }
    }
}
