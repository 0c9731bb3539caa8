/*
 * Carries the pixel size of the screen share received in a call, fixed at construction; listeners
 * read it through the getters, and toString gives the form written to the logs.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event reports the size of an incoming screen share
 *
 * @see net.midanex.sdk.Call
 */
public class ScreenShareInSizeEvent extends CallEvent {

    private final int width;
    private final int height;

    /**
     * Get the screen share width
     *
     * @return Width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the screen share height
     *
     * @return Height in pixels
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param call The call associated with this event
     * @param height  New height
     * @param width  New width
     */
    public ScreenShareInSizeEvent(Call call, int height, int width) {
        super(call);
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // With no call the id prints as -1, for example "ScreenShareInSizeEvent: id:-1 width:320
        // height:240", so logging such an event never throws.
        return String.format("%s: id:%d width:%d height:%d", this.getClass().getSimpleName(), getCall() == null ? -1 : getCall().getCallId(), width, height);
    }
}
