/*
 * Immutable holder of the three strings sent with a meeting point control; the class is final, so
 * the protected fields are read directly only from within the impl package.
 */
package net.midanex.sdk.impl;

/**
 * A control of a meeting point (host, join, accept...) and the user it concerns, built by the
 * native engine and handed to the meeting point callback.
 */
public final class MeetingPointControl {

    protected final String meetingPointId;
    protected final String uid;
    protected final String displayName;

    protected MeetingPointControl(String meetingPointId, String uid, String displayName) {
        this.meetingPointId = meetingPointId;
        this.uid = uid;
        this.displayName = displayName;
    }
}
