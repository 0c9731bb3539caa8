/*
 * Carries the fields of one meeting point and converts the numeric meeting type code into a
 * MeetingPoint.Type when it is constructed.
 */
package net.midanex.sdk.impl;

import net.midanex.sdk.MeetingPoint;

/**
 * Details of the requested meeting point.
 */
public final class MeetingPointDetails {

    protected String meetingPointId;
    protected String title;
    protected MeetingPoint.Type type;
    protected String location;
    protected int startTime;
    protected int endTime;

    protected MeetingPointDetails(String meetingPointId, String title, int meetingType, String location, int startTime, int endTime) {

        this.meetingPointId = meetingPointId;
        this.title = title;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;

        // 1 maps to SCHEDULED and 2 to ADHOC. Every other code, such as 0 or 3, falls back to
        // PERMANENT.
        switch (meetingType) {
            case 1:
                this.type = MeetingPoint.Type.SCHEDULED;
                break;
            case 2:
                this.type = MeetingPoint.Type.ADHOC;
                break;
            default:
                this.type = MeetingPoint.Type.PERMANENT;
                break;
        }
    }
}
