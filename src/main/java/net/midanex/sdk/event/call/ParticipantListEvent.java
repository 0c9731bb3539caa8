package net.midanex.sdk.event.call;

import java.util.ArrayList;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;

/**
 * This event carries the list of participants of a call
 *
 * @see net.midanex.sdk.Call
 */
public class ParticipantListEvent extends CallEvent {


    /**
     * Get the list of current participants to the event
     * @return The list of contact participating in the conference
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    private final ArrayList<Contact> contacts;

    /**
     * @param call The call associated with this event
     * @param contacts The list of participants to the call
     */
    public ParticipantListEvent(Call call, ArrayList<Contact> contacts) {
        super(call);
        // The list is kept by reference, not copied; getContacts() returns this same list, so any
        // change to it is visible to every holder.
        this.contacts = contacts;
    }

    @Override
    public String toString() {
        // Logs only the count, or -1 when the list is null.
        return String.format("%s: id:%d contacts:%d", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), contacts == null ? -1 : contacts.size());
    }
}
