package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event occurs when the underlying media engine starts and stops recording the client output or
 * otherwise uses a call event recording API.
 *
 * @see net.midanex.sdk.Call
 */
public class RecordingEvent extends CallEvent {

    /**
     * Get the current recording state
     * @return recording state
     */
    public boolean isRecording() {
        return isRecording;
    }

    private final boolean isRecording;

    /**
     * @param call The call associated with this event
     * @param isRecording recording state
     */
    public RecordingEvent(Call call, boolean isRecording) {
        super(call);
        // Holds the current state rather than a toggle; true means recording is active.
        this.isRecording = isRecording;
    }

    @Override
    public String toString() {
        // Prints -1 as the id when there is no call, so logging works even for an event without
        // one.
        return String.format("%s: id:%d isRecording:%b", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), isRecording);
    }
}
