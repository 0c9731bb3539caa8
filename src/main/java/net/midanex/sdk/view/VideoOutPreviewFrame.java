package net.midanex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.Logger;
import net.midanex.sdk.impl.VideoOutPreviewSurface;

/**
 * Frame that hosts the camera preview surface.
 */
public class VideoOutPreviewFrame extends FrameLayout implements VideoOutFrame{
    private static final String TAG = "VideoOutPreviewFrame ";
    private static Logger sLogger = Logger.get(Logger.LoggerType.VIEW);
    private VideoOutPreviewSurface surface;

    private void construct(final Context context) {
        // In the layout editor no surface is created, so findSurface() returns null there.
        if (isInEditMode()) return;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        surface = new VideoOutPreviewSurface(context);
        // Appended after any existing children, unlike the incoming-video frames, which insert at
        // index 0.
        super.addView(surface, layoutParams);
    }

    public VideoOutPreviewFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct(context);
    }

    public VideoOutPreviewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public VideoOutPreviewFrame(Context context) {
        super(context);
        construct(context);
    }

    /**
     * Passes the device orientation setting on to the preview surface.
     * @param useDeviceOrientationEnabled true to follow the device orientation
     */
    public void setUseDeviceOrientation(boolean useDeviceOrientationEnabled){
        surface.setUseDeviceOrientation(useDeviceOrientationEnabled);
    }

    /**
     * Set camera orientation correction.
     * @param cameraDeviceCorrection the correction passed on to the preview surface
     */
    public void setDeviceCorrection(int cameraDeviceCorrection) {
        surface.setDeviceCorrection(cameraDeviceCorrection);
    }

    /**
     * ScaleMode enum defines how to display an image inside VideoOutPreviewFrame's {@link android.view.Surface}
     *
     * @see net.midanex.sdk.Call.ScaleMode
     */
    public void setScaleMode(Call.ScaleMode scaleMode){
        sLogger.d("VideoOutPreviewFrame setScaleMode(%s)", scaleMode);
        surface.setScaleMode(scaleMode);
    }

    @Override
    public VideoOutSurface findSurface() {
        // The preview surface is returned through the VideoOutSurface interface.
        return surface;
    }

    @Override
    public int getIdentifier() {
        // The identifier is this view's id, so it is NO_ID unless an id was set.
        return getId();
    }
}
