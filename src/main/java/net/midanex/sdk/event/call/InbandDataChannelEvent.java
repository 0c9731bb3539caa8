package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event is sent in response to <tt>Call.getInBandDataChannel()</tt>, The data in this event is received on a channel established to the remote party
 *
 * @see net.midanex.sdk.Call
 */
@Deprecated
public class InbandDataChannelEvent extends CallEvent {

    /**
     * Get the content for this data event
     *
     * @return payload
     */
    public byte[] getPayload() {
        return payload;
    }

    private final byte[] payload;

    /**
     * @param call The call associated with this event
     * @param data Data received
     */
    public InbandDataChannelEvent(Call call, byte[] data) {
        super(call);
        // The array is kept by reference, so changes made to it later show through getPayload().
        this.payload = data;
    }

    @Override
    public String toString() {
        // Logs only the payload length, or -1 when it is null, never the bytes themselves.
        return String.format("%s: id:%s len:%d", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), payload == null ? -1 : payload.length);
    }
}
