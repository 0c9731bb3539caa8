package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event is sent in response to <tt>Account.getCall()</tt>, indicating the call has been created.
 *
 * @see net.midanex.sdk.Call
 */
public class CreatedEvent extends CallEvent {

    /**
     * @param call The call associated with this event
     */
    public CreatedEvent(Call call) {
        // Carries only the call; a null call is accepted and prints as id -1.
        super(call);
    }
}
