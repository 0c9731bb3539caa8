package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;

/**
 * This event reports the video size and profile of an incoming video stream
 *
 * @see net.midanex.sdk.Call
 */
public class VideoInSizeEvent extends CallEvent {

    /**
     * Get the video profile
     *
     * @return video profile
     */
    public Call.VideoProfile getVideoProfile() {
        return videoProfile;
    }

    /**
     * Get the sender of the video
     * @return the contact associate with the video stream
     */
    public Contact getContact() {
        return contact;
    }

    private final Call.VideoProfile videoProfile;
    private final Contact contact;
    private final int width;
    private final int height;


    /**
     * Get the video width
     *
     * @return Width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the video height
     *
     * @return Height in pixels
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param call The call associated with this event
     * @param contact Sender of video
     * @param videoProfile New profile
     * @param height  New height
     * @param width  New width
     */
    public VideoInSizeEvent(Call call, Contact contact, Call.VideoProfile videoProfile, int height, int width) {
        // Height comes before width in the parameters, the reverse of the getters and toString().
        // Both are ints, so the compiler cannot catch a swapped call.
        super(call);
        this.videoProfile = videoProfile;
        this.width = width;
        this.height = height;
        this.contact = contact;
    }

    @Override
    public String toString() {
        // Uses -1 for a missing call or contact id, so logging never throws on a null.
        return String.format("%s: id:%d contactId:%d videoProfile:%s width:%d height:%d", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), contact == null ? -1 : contact.getId(), videoProfile, width, height);
    }
}
