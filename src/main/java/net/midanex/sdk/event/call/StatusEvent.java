package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event is sent in response to a new status of the call
 *
 * @see net.midanex.sdk.Call
 */
public class StatusEvent extends CallEvent {

    /**
     * Get the status of the call
     * @return the new status
     */
    public Call.CallStatus getStatus() {
        return status;
    }

    /**
     * @param call The call associated with this event
     * @param status The new status of the call
     */
    public StatusEvent(Call call, Call.CallStatus status) {
        super(call);
        this.status = status;
    }

    private final Call.CallStatus status;

    @Override
    public String toString() {
        // The termination cause is appended only for ENDED with a call present, as in "ENDED
        // cause:..."; every other status prints on its own.
        return String.format("%s: id:%d status:%s", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), status == Call.CallStatus.ENDED && getCall() != null ? status + " cause:" + getCall().getTerminationCause() : status);
    }

}
