package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event carries a SIP identifier for a call.
 *
 * @see net.midanex.sdk.Call
 */
public class SipEvent extends CallEvent {

    /**
     * Get the SIP identifier
     *
     * @return the SIP identifier
     */
    public String getSipId() {
        return sipId;
    }

    private final String sipId;


    /**
     * @param call The call associated with this event
     * @param id the SIP identifier
     */
    public SipEvent(Call call, String id) {
        super(call);
        // Stored as given; a null id is not rejected and prints as "null" in toString().
        sipId = id;
    }

    @Override
    public String toString() {
        return String.format("%s: id:%d sipId:%s", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), sipId);
    }
}
