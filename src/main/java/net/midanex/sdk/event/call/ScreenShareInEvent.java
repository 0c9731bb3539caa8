package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event occurs when a remote screen share is sent by a call participant.
 *
 * @see net.midanex.sdk.Call
 */
public class ScreenShareInEvent extends CallEvent {

    /**
     * Get the state
     * @return is receiving a screenshare
     */
    public boolean isReceivingScreenShare() {
        return isReceivingScreenShare;
    }

    private final boolean isReceivingScreenShare;

    /**
     * @param call The call associated with this event
     * @param isReceivingScreenShare screenshare state
     */
    public ScreenShareInEvent(Call call, boolean isReceivingScreenShare) {
        super(call);
        // Holds the current state rather than a toggle; false means no remote screen share is
        // being received.
        this.isReceivingScreenShare = isReceivingScreenShare;
    }

    @Override
    public String toString() {
        // Prints -1 as the id when there is no call, so logging never throws.
        return String.format("%s: id:%d isReceivingScreenShare:%b", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), isReceivingScreenShare);
    }
}
