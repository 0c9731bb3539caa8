/*
 * Carries the pixel size of the video a call sends, fixed at construction and read back through
 * the getters; toString gives the form written to the logs.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event reports the size of the outgoing video
 *
 * @see net.midanex.sdk.Call
 */
public class VideoOutSizeEvent extends CallEvent {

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
     * @param width  New width
     * @param height  New height
     */
    public VideoOutSizeEvent(Call call, int width, int height) {
        super(call);
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // With no call the id prints as -1, so an event built with a null call still logs without
        // throwing.
        return String.format("%s: id:%d width:%d height:%d", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), width, height);
    }
}
