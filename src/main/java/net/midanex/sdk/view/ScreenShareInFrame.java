/*
 * A FrameLayout that creates a ScreenShareInSurface filling it and centred, passes scale-mode
 * changes to that surface, and hands raw touch events to an optional listener. In layout-editor
 * preview no surface is created.
 */
package net.midanex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.Logger;
import net.midanex.sdk.impl.ScreenShareInSurface;

public class ScreenShareInFrame extends FrameLayout {
    private static final String TAG = "ScreenShareInFrame ";
    private static Logger sLogger = Logger.get(Logger.LoggerType.VIEW);
    private ScreenShareInSurface surface;
    private OnScreenShareInTouchListener listener;

    /**
     * Returning early in edit mode leaves surface null. Index 0 places the surface first among the
     * children, so it is drawn beneath any children added later.
     */
    private void construct(final Context context) {
        if (isInEditMode()) return;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        surface = new ScreenShareInSurface(context);
        super.addView(surface, 0, layoutParams);
    }

    public ScreenShareInFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

    public ScreenShareInFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public ScreenShareInFrame(Context context) {
        super(context);
        construct(context);
    }

    /**
     * Works through a static call on ScreenShareInSurface, so it is not tied to this frame's own
     * surface.
     */
    public void setUseDeviceOrientation(boolean useDeviceOrientationEnabled) {
        ScreenShareInSurface.useDeviceOrientation();
    }

    /**
     * Stores the listener for touch events on this frame.
     *
     * @see OnScreenShareInTouchListener
     */
    public void setOnTouchListener(OnScreenShareInTouchListener listener) {
        // An overload with a different listener type; it does not replace the
        // View.setOnTouchListener registration.
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a listener set, every event is consumed, so the frame receives the whole gesture
        // and the default View handling is skipped.
        if (listener == null) return super.onTouchEvent(event);
        listener.onScreenShareInTouch(event);
        return true;
    }

    /**
     * ScaleMode enum defines how to display an image inside ScreenShareInFrame's {@link android.view.Surface}
     *
     * @see net.midanex.sdk.Call.ScaleMode
     */
    public void setScaleMode(Call.ScaleMode scaleMode) {
        sLogger.d("ScreenShareInFrame setScaleMode(%s)", scaleMode);
        // In edit mode surface is null here.
        surface.setScaleMode(scaleMode);
    }

    /**
     * Receives each MotionEvent that reaches this frame's onTouchEvent while it is registered.
     */
    public interface OnScreenShareInTouchListener {
        /**
         * @param event the motion event.
         */
        void onScreenShareInTouch(MotionEvent event);
    }
}
