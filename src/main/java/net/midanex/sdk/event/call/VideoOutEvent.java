package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event occurs when the outgoing video state changes
 *
 * @see net.midanex.sdk.Call
 */
public class VideoOutEvent extends CallEvent {

    /**
     * Get the current sending state
     * @return is sending
     */
    public boolean isSendingVideo() {
        return isSendingVideo;
    }

    /**
     * Is video paused
     *
     * @return paused state
     */
    public boolean isVideoPaused() {
        return isVideoPaused;
    }

    /**
     * Is video resumed
     *
     * @return resumed state
     */
    public boolean isVideoResumed() {
        return isVideoResumed;
    }

    private final boolean isSendingVideo;
    private final boolean isVideoPaused;
    private final boolean isVideoResumed;

    /**
     * @param call The call associated with this event
     * @param isVideoPaused video is paused on the device
     * @param isVideoResumed video is resumed on the device
     * @param isSendingVideo streaming state
     */
    public VideoOutEvent(Call call, boolean isSendingVideo, boolean isVideoPaused, boolean isVideoResumed) {
        // The three flags are stored independently. Nothing here stops isVideoPaused and
        // isVideoResumed from both being true or both false, so read each one on its own.
        super(call);
        this.isSendingVideo = isSendingVideo;
        this.isVideoPaused = isVideoPaused;
        this.isVideoResumed = isVideoResumed;
    }

    @Override
    public String toString() {
        // Prints all three flags together with the call id, or -1 when there is no call.
        return String.format("%s: id:%d isSendingVideo:%b isVideoPaused:%b isVideoResumed:%b", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), isSendingVideo, isVideoPaused, isVideoResumed);
    }
}
