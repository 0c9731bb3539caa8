package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * This event is sent in response to <tt>Call.requestPointerTake</tt>.
 *
 * @see net.midanex.sdk.Call
 */
public class PointerEvent extends CallEvent {
    private final float x;
    private final float y;
    private final int flag;

    /**
     * @return Gets x with relative position 0.0 to 1.0 as percent of screen width with 1.0 = full width
     */
    public float getX() {
        return x;
    }

    /**
     * @return Gets y with relative position 0.0 to 1.0 as percent of screen height with 1.0 = full height
     */
    public float getY() {
        return y;
    }

    /**
     * @return Obsolete Use flag property instead, always false
     */
    @Deprecated
    public boolean isPressed() {
        // Kept for compatibility; callers should read getFlag() instead.
        return false;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * @return true if both coordinates lie within 0.0 to 1.0
     */
    public boolean isValid() {
        // Bounds are inclusive: (1.0, 0.0) is valid, (1.01, 0.5) is not. NaN fails every
        // comparison, so it counts as invalid.
        return x >= 0 && y >= 0 && x <= 1 && y <= 1;
    }


    /**
     * @param call The call associated with this event
     * @param x X coordinate
     * @param y Y coordinate
     * @param flag Identifies a specific event
     */
    public PointerEvent(Call call, float x, float y, int flag) {
        // Coordinates are stored unchecked; call isValid() before mapping them onto the screen.
        super(call);
        this.x = x;
        this.y = y;
        this.flag = flag;
    }

    @Override
    public String toString() {
        return ((this.getClass().getSimpleName() +
                ": id:" + (getCall() == null ? -1 : getCall().getCallId())) +
                " x:" + x + " y:" + y) +
                " flag:" + flag;
    }
}
