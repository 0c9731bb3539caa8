package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Base class for all call events
 *
 * @see net.midanex.sdk.Call
 */
public abstract class CallEvent extends Event {

    private final Call call;

    /**
     * Get the associated call
     * @return Call
     */
    public Call getCall() {
        return call;
    }

    /**
     * @param call The call associated with this event
     */
    public CallEvent(Call call) {
        // A null call is accepted; getCall() then returns null and toString() shows id -1.
        this.call = call;
    }

    /**
     * Check the event is associated with the call provided
     *
     * @param call The call to  check for match
     * @return true if the event is associated with the call, otherwise false
     */
    public boolean isMatching(Call call) {
        // Matches by call id rather than object identity, so two Call instances with the same id
        // match. Returns false if either call is null.
        return call != null && this.call != null && this.call.getCallId() == call.getCallId();
    }

    @Override
    public String toString() {
        return String.format("%s: id:%d", this.getClass().getSimpleName(), call == null ? -1 : call.getCallId());
    }


}
