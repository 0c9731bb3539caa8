package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event occurs when remote participant sends video and the device is presenting the video
 *
 * @see net.midanex.sdk.Call
 */
public class VideoInEvent extends CallEvent {

    /**
     * Get the current receiving state
     * @return is receiving
     */
    public boolean isReceivingVideo() {
        return isReceivingVideo;
    }

    private final boolean isReceivingVideo;

    /**
     * @param call The call associated with this event
     * @param isReceivingVideo streaming state
     */
    public VideoInEvent(Call call, boolean isReceivingVideo) {
        super(call);
        this.isReceivingVideo = isReceivingVideo;
    }

    @Override
    public String toString() {
        return String.format("%s: id:%d isReceivingVideo:%b", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), isReceivingVideo);
    }
}
