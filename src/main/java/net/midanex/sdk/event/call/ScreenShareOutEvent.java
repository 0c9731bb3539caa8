package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event is sent by the media engine when the screen share state begins or stops streaming from this client to the remote client
 *
 * @see net.midanex.sdk.Call
 */
public class ScreenShareOutEvent extends CallEvent {

    /**
     * Get the current screenshare state
     * @return sending screenshare
     */
    public boolean isSendingScreenShare() {
        return isSendingScreenShare;
    }

    /**
     * @param call The call associated with this event
     * @param isSendingScreenShare screenshare state
     */
    public ScreenShareOutEvent(Call call, boolean isSendingScreenShare) {
        super(call);
        // Holds the current state rather than a toggle; false means this client is not streaming
        // its screen.
        this.isSendingScreenShare = isSendingScreenShare;
    }

    private final boolean isSendingScreenShare;

    @Override
    public String toString() {
        // Prints -1 as the id when there is no call, so logging never throws on a missing call.
        return String.format("%s: id:%d isSendingScreenShare:%b", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), isSendingScreenShare);
    }
}
