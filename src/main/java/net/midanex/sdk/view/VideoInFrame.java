/*
 * A FrameLayout that wraps a VideoInSurface filling it and centred. It forwards scale-mode changes
 * to that surface and passes every touch event to an optional listener. Outside the layout editor
 * the surface is created in every constructor.
 */
package net.midanex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.Logger;
import net.midanex.sdk.impl.VideoInSurface;

public class VideoInFrame extends FrameLayout {
    private static final String TAG = "VideoInFrame ";
    private static Logger sLogger = Logger.get(Logger.LoggerType.VIEW);
    private VideoInSurface surface;
    private OnVideoInTouchListener listener;

    /**
     * In edit mode nothing is created and surface stays null. Adding at index 0 draws the surface
     * beneath any children added later.
     */
    private void construct(final Context context) {
        if (isInEditMode()) return;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        surface = new VideoInSurface(context);
        super.addView(surface, 0, layoutParams);
    }

    public VideoInFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

    public VideoInFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public VideoInFrame(Context context) {
        super(context);
        construct(context);
    }

    public void setUseDeviceOrientation(boolean useDeviceOrientationEnabled) {
        // A static call on VideoInSurface, so its effect is not limited to this frame's surface.
        VideoInSurface.useDeviceOrientation();
    }

    /**
     * Stores the listener for touch events on this frame.
     *
     * @see OnVideoInTouchListener
     */
    public void setOnTouchListener(OnVideoInTouchListener listener) {
        // This overloads View.setOnTouchListener with a different parameter type, so both
        // listeners can be set separately.
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event once a listener exists keeps the rest of the gesture
        // coming to this frame and bypasses View's own handling.
        if (listener == null) return super.onTouchEvent(event);
        listener.onVideoInTouch(event);
        return true;
    }

    /**
     * ScaleMode enum defines how to display an image inside VideoInFrame's {@link android.view.Surface}
     *
     * @see net.midanex.sdk.Call.ScaleMode
     */
    public void setScaleMode(Call.ScaleMode scaleMode) {
        sLogger.d("VideoInFrame setScaleMode(%s)", scaleMode);
        // surface is null when the frame was built in edit mode.
        surface.setScaleMode(scaleMode);
    }

    /**
     * Called from onTouchEvent once per delivered event.
     */
    public interface OnVideoInTouchListener {
        /**
         * @param event the motion event.
         */
        void onVideoInTouch(MotionEvent event);
    }
}
