/*
 * Immutable holder pairing a meeting point id with its host and attendee URLs; the fields are read
 * directly from within the impl package.
 */
package net.midanex.sdk.impl;

/**
 * The URLs of a meeting point, built by the native engine and handed to the meeting point callback.
 */
public final class MeetingPointUrl {

    protected final String meetingPointId;
    protected final String hostUrl;
    protected final String attendeeUrl;

    protected MeetingPointUrl(String meetingPointId, String hostUrl, String attendeeUrl) {
        this.meetingPointId = meetingPointId;
        this.hostUrl = hostUrl;
        this.attendeeUrl = attendeeUrl;
    }
}
