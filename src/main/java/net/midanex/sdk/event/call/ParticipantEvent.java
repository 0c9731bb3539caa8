package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;

/**
 * This event is sent when a new participant has joined a call <tt>Call.getParticipant(uid)</tt>
 *
 * @see net.midanex.sdk.Call
 */
public class ParticipantEvent extends CallEvent {


    /**
     * Get the new participant
     *
     * @return Get the new participant
     */
    public Contact getContact() {
        return contact;
    }

    private final Contact contact;


    /**
     * @param call The call associated with this event
     * @param contact The participant
     */
    public ParticipantEvent(Call call, Contact contact) {
        super(call);
        // Stored as given; a null contact is accepted.
        this.contact = contact;
    }

    @Override
    public String toString() {
        // Uses -1 for a missing call or contact, so a null never throws while logging.
        return String.format("%s: id:%d contactID:%d", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), contact == null ? -1 : contact.getId());
    }
}
