/*
 * Shows the local camera preview on a TextureView and passes each preview frame, with its
 * rotation, to the native video send of the attached call. The camera opens only once a call is
 * set, the surface texture exists and no camera is already open; setCall and
 * onSurfaceTextureAvailable both lead to startPreviewCamera, while stopPreviewCamera releases the
 * camera and clears per-camera state. A single callback buffer circulates between the camera and
 * onPreviewFrame, which hands it back on every path. Pausing stops the preview and gives the last
 * buffer contents to a VideoFrameSender that keeps resending them; resuming ends that thread and
 * reopens the camera. Zoom, flash and autofocus settings persist across reopenings until the
 * surface is released.
 */
package net.midanex.sdk.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

import net.midanex.sdk.Call;
import net.midanex.sdk.Logger;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.VideoOutSizeEvent;
import net.midanex.sdk.impl.camera.CameraUtils;
import net.midanex.sdk.impl.camera.OrientationDetector;
import net.midanex.sdk.view.VideoOutSurface;

public final class VideoOutPreviewSurface extends TextureView implements Camera.PreviewCallback, TextureView.SurfaceTextureListener,
                                                                         OrientationDetector.OrientationListener, VideoOutSurface
{

    private static Logger log = Logger.get(Logger.LoggerType.VIEW);

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    /**
     * Read once per opened camera and changed in place by the flash, focus and zoom setters before
     * being written back with setParameters.
     */
    private Camera.Parameters parameters;
    private Camera.Size previewSize;
    /**
     * The one buffer queued to the camera, sized from the preview size; since only this buffer is
     * queued, no new frame arrives until it is returned.
     */
    private byte[] callbackBuffer;

    /**
     * True between videoPause and videoResume, while the preview is stopped and frameThread
     * resends the last frame.
     */
    private boolean paused;
    private VideoFrameSender frameThread;

    /**
     * Zoom in the range 0 to 1, kept while no camera is open and passed to openCamera on the next
     * start.
     */
    private float zoomLevel;
    private boolean autoFocus = true;
    private boolean flashEnabled;

    protected CallImpl call;

    private Call.ScaleMode scaleMode = Call.ScaleMode.FIT;

    private OrientationDetector orientationDetector;
    private Display display;
    /**
     * Rotation last sent with frames, compared with a fresh value on every frame to spot display
     * rotation changes.
     */
    private int displayRotation;

    public VideoOutPreviewSurface(Context context)
    {
        super(context);
        log.d("VideoOutPreviewSurface init()");

        setSurfaceTextureListener(this);

        // Hidden until startPreviewCamera makes it visible.
        setVisibility(View.GONE);

        orientationDetector = new OrientationDetector(this, context, SensorManager.SENSOR_DELAY_NORMAL, true);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    @Override
    protected final void onDetachedFromWindow()
    {
        // The detector runs only while the view is in a window, and only when it reports it can
        // detect orientation.
        if(orientationDetector != null && orientationDetector.canDetectOrientation())
            orientationDetector.disable();
        super.onDetachedFromWindow();
    }

    @Override
    protected final void onAttachedToWindow()
    {
        if(orientationDetector != null && orientationDetector.canDetectOrientation())
            orientationDetector.enable();
        super.onAttachedToWindow();
    }

    private void resetState()
    {
        // Drops the references to the camera and its derived state without releasing the camera,
        // so callers release it first. Clearing videoOutSize makes the next sent frame fire a
        // VideoOutSizeEvent again.
        stopFrameThread();
        paused = false;

        camera = null;
        cameraInfo = null;
        parameters = null;
        previewSize = null;

        if (call != null)
            call.videoOutSize = null;
    }

    @Override
    public final void startPreviewCamera()
    {
        log.d("VideoOutPreviewSurface startPreviewCamera()");
        // Made visible before the guard so that, when the surface texture does not exist yet,
        // onSurfaceTextureAvailable runs this method again once it does.
        setVisibility(View.VISIBLE);

        if (call == null || camera != null || getSurfaceTexture() == null)
            return;

        // Starting while paused ends the resend thread so camera frames and resent frames are not
        // both sent.
        if (paused)
        {
            stopFrameThread();
            paused = false;
        }

        Pair<Camera, Camera.CameraInfo> p = CameraUtils.openCamera(call.videoSource, call.videoProfile, this.autoFocus, zoomLevel, flashEnabled);
        // A failed open leaves the view visible with no camera; a later start can try again.
        if (p == null || p.first == null)
            return;

        this.camera = p.first;
        this.cameraInfo = p.second;
        parameters = camera.getParameters();
        previewSize = parameters.getPreviewSize();
        // Records on the call the facing of the camera actually opened.
        call.videoSource = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Call.VideoSource.BACK : Call.VideoSource.FRONT;
        // Seeds the value onPreviewFrame compares against, so the first frame does not count as a
        // rotation change.
        displayRotation = computeDisplayRotation();

        updateDisplayOrientation();
        try {
            camera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            log.e("VideoOutPreviewSurface Error setPreviewTexture", e);
            // Released here because resetState only drops the reference.
            camera.release();
            resetState();
            return;
        }

        // Allocated on each start because the preview size comes from the camera just opened.
        callbackBuffer = new byte[CameraUtils.getFrameBufferSize(previewSize.width, previewSize.height)];
        camera.addCallbackBuffer(callbackBuffer);
        camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();

        // onMeasure sizes by the preview once a camera is open, so a new measure pass is
        // requested.
        requestLayout();
    }

    private void updateDisplayOrientation()
    {
        // Combines the display rotation in degrees with the camera sensor orientation into the
        // angle the preview is drawn at. Example: a front camera with orientation 270 at display
        // rotation 0 gives 270, mirrored to 90; a back camera with orientation 90 at rotation 0
        // gives 90.
        if(display == null || camera == null || cameraInfo == null)
            return;

        int displayDeviceRotation = display.getRotation();
        int degrees = 0;
        switch (displayDeviceRotation)
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
            result = (cameraInfo.orientation - degrees + 360) % 360;

        camera.setDisplayOrientation(result);
    }

    @Override
    public final synchronized void stopPreviewCamera(boolean releaseSurface)
    {
        // Synchronized with onPreviewFrame so the camera is not released while a frame is being
        // sent. With releaseSurface false, as used when the surface is destroyed or video resumes,
        // the view stays visible and zoom, flash and autofocus survive for the next start; true
        // restores their defaults and hides the view.
        log.d("VideoOutPreviewSurface stopPreviewCamera(hide=%s)", releaseSurface);

        if (camera != null)
        {
            // The callback is removed before stopping so no further frame reaches onPreviewFrame
            // for this camera.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();

            camera.release();
            camera = null;
        }

        resetState();

        if (releaseSurface)
        {
            this.zoomLevel = 0.0f;
            this.flashEnabled = false;
            this.autoFocus = true;
            setVisibility(View.GONE);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Until a camera is open the default measure applies.
        if (camera == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (parameters == null)
            parameters = camera.getParameters();
        Camera.Size s = parameters.getPreviewSize();
        if (s == null)
            return;

        // Swaps the preview sides so the long side follows the screen orientation: a 640x480
        // preview becomes 480x640 in portrait. Any orientation other than landscape counts as
        // portrait.
        int maxRes = Math.max(s.width, s.height);
        int minRes = Math.min(s.width, s.height);
        switch (getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                s.width = maxRes;
                s.height = minRes;
                break;

            default:
            case Configuration.ORIENTATION_PORTRAIT:
                s.height = maxRes;
                s.width = minRes;
                break;
        }

        // Example with a 1080x1920 spec and that 480x640 size: ratios 2.25 and 3.0; FIT uses 2.25
        // for 1080x1440, CROP uses 3.0 for 1440x1920.
        double scale;
        switch (scaleMode)
        {
            case CROP:
                scale = Math.max((double)MeasureSpec.getSize(widthMeasureSpec) / s.width, (double)MeasureSpec.getSize(heightMeasureSpec) / s.height);
                break;

            case FIT:
            default:
                scale = Math.min((double)MeasureSpec.getSize(widthMeasureSpec) / s.width, (double)MeasureSpec.getSize(heightMeasureSpec) / s.height);
                break;
        }
        setMeasuredDimension((int)(s.width * scale), (int)(s.height * scale));
    }

    @Override
    public final synchronized void onPreviewFrame(byte[] data, Camera camera)
    {
        // A frame arriving after the call was cleared stops the camera and hides the view.
        if (call == null)
        {
            stopPreviewCamera(true);
            return;
        }

        // A skipped frame hands its buffer back too, or the camera delivers no further frames.
        if (!call.sendingVideo || paused)
        {
            camera.addCallbackBuffer(callbackBuffer);
            return;
        }

        try
        {
            // The size event fires only on the first sent frame or when the preview size changes.
            if (call.videoOutSize == null || call.videoOutSize.width != previewSize.width || call.videoOutSize.height != previewSize.height)
            {
                call.videoOutSize = Call.Size.create(call.videoOutSize, previewSize.width, previewSize.height);
                Rtcc.eventBus().fire(new VideoOutSizeEvent(call, previewSize.width, previewSize.height));
            }

            // Recomputed each frame so a turned display changes the rotation sent with frames at
            // once, while the drawn preview orientation is updated only when the value changes.
            int rotation = computeDisplayRotation();
            if(displayRotation != rotation)
            {
                updateDisplayOrientation();
                displayRotation = rotation;
            }

            call.rtcc.nCallSendVideoFrameYUV(call.callId, data, previewSize.width, previewSize.height, rotation);
        }
        catch (Exception e)
        {
            // A send failure is logged and the frame dropped; the finally block still returns the
            // buffer so capture goes on.
            log.e("VideoOutPreviewSurface " + e.getMessage());
        }
        finally
        {
            camera.addCallbackBuffer(callbackBuffer);
        }
    }

    private int computeDisplayRotation()
    {
        // Gives the rotation sent with each frame: the display rotation is turned the other way
        // (90 becomes 270 and 270 becomes 90), mirrored for a front camera, then added to the
        // sensor orientation. Example: a back camera with orientation 90 at display rotation 90
        // gives 90+270, so 0; a front camera with orientation 270 at rotation 90 mirrors 270 to
        // 90, and 270+90 gives 0. Without camera info the sensor orientation counts as 0 and no
        // mirroring applies.
        if(display == null)
            return 0;

        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 270;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 90;
                break;
        }

        int cameraRotation =  cameraInfo == null ? 0 : cameraInfo.orientation;
        boolean isMirrored = cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (isMirrored)
        {
            degrees = (360 - degrees) % 360;  // compensate the mirror
            return (cameraRotation + degrees) % 360;
        }
        else
            return (cameraRotation + degrees) % 360;
    }

    @Override
    public final synchronized void setCall(final CallImpl call)
    {
        // The change is posted to the UI thread, so the field is set after this returns and
        // synchronization covers only the posting. A null call stops the camera and hides the
        // view; a call not sending video is stored but starts nothing.
        log.d("VideoOutPreviewSurface setCall(call=%d)", call == null ? -1 : call.getCallId());
        post(new Runnable()
        {
            @Override
            public void run()
            {
                VideoOutPreviewSurface.this.call = call;

                if (call == null)
                {
                    stopPreviewCamera(true);
                    return;
                }

                if (call.sendingVideo)
                    startPreviewCamera();
            }
        });
    }

    public final void setUseDeviceOrientation(boolean useDeviceOrientation)
    {
        log.d("VideoOutPreviewSurface setUseDeviceOrientation(use=%s)", useDeviceOrientation);
        orientationDetector.setEnabled(useDeviceOrientation);
    }

    public final void setDeviceCorrection(int correctionAngle)
    {
        log.d("VideoOutPreviewSurface setDeviceCorrection(correction=%d)", correctionAngle);
        orientationDetector.setDeviceCorrection(correctionAngle);
    }

    // --- TextureView.SurfaceTextureListener ---

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        log.d("VideoOutPreviewSurface onSurfaceTextureAvailable(%d, %d)", width, height);
        startPreviewCamera();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true lets the TextureView release the surface texture. The camera stops but
        // visibility and settings are kept, so the next available surface restarts the preview
        // through onSurfaceTextureAvailable.
        stopPreviewCamera(false);
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        log.d("VideoOutPreviewSurface onSurfaceTextureSizeChanged(%d, %d)", width, height);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    // --- Pause ---

    @Override
    public final boolean videoResume()
    {
        // Returns false unless paused.
        if (!paused)
            return false;

        log.d("VideoOutPreviewSurface videoResume()");
        stopFrameThread();
        paused = false;
        // The camera opened before pausing is still held with its preview stopped, so it is
        // released first; otherwise the camera guard in startPreviewCamera would return early and
        // nothing would restart.
        stopPreviewCamera(false);
        startPreviewCamera();
        return true;
    }

    @Override
    public final boolean videoPause()
    {
        // Needs an open camera and a filled buffer; returns false when already paused.
        if (paused || callbackBuffer == null || camera == null)
            return false;

        log.d("VideoOutPreviewSurface videoPause()");
        stopFrameThread();
        paused = true;

        // The sender copies the buffer, so it resends the last captured frame with the rotation
        // last sent, while the camera stays open with its preview stopped.
        frameThread = new VideoFrameSender(callbackBuffer, previewSize.width, previewSize.height, displayRotation, call);

        camera.stopPreview();
        frameThread.start();
        return true;
    }

    private void stopFrameThread()
    {
        // Interrupting ends the sender loop; the reference is dropped at once, without waiting for
        // the thread to finish.
        if (frameThread != null)
        {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    // --- Flash ---

    @Override
    public final boolean setFlashEnabled(boolean enabled)
    {
        log.d("VideoOutPreviewSurface setFlashEnabled(%b)", enabled);
        // With an open camera and a changed value, the flash is applied and true returned only
        // when CameraUtils accepts it. Without a camera the value is only stored, to be passed to
        // openCamera on the next start; asking for the current value returns false.
        if (camera != null && enabled != this.flashEnabled)
        {
            if (CameraUtils.updateFlash(parameters, enabled))
            {
                camera.setParameters(parameters);
                flashEnabled = enabled;
                return true;
            }
            return false;
        }
        this.flashEnabled = enabled;
        return false;
    }

    // --- AutoFocus ---

    @Override
    public final boolean setAutoFocusEnabled(boolean enabled)
    {
        log.d("VideoOutPreviewSurface setAutoFocusEnabled(%b)", enabled);
        // Same pattern as the flash setter, for the focus mode.
        if (camera != null && enabled != this.autoFocus)
        {
            if (CameraUtils.setFocusMode(parameters, enabled))
            {
                camera.setParameters(parameters);
                this.autoFocus = enabled;
                return true;
            }
            return false;
        }
        this.autoFocus = enabled;
        return false;
    }

    @Override public final boolean isFlashEnabled()               { return this.flashEnabled; }
    @Override public final boolean isAutoFocusEnabled()           { return this.autoFocus; }
    @Override public final boolean isVideoPaused()                { return this.paused; }
    @Override public final boolean isFlashAvailable()             { return CameraUtils.isFlashSupported(parameters); }
    @Override public final boolean isAutoFocusAvailable()         { return CameraUtils.isAutoFocusSupported(parameters); }

    public final void setScaleMode(Call.ScaleMode mode)
    {
        // The new mode is read on the next onMeasure.
        if (mode == null)
        {
            log.e("mode must not be null");
            return;
        }
        this.scaleMode = mode;
    }

    @Override
    public final void postOnUi(Runnable runnable)
    {
        post(runnable);
    }

    // --- Zoom ---

    @Override public final boolean isZoomAvailable()              { return CameraUtils.isZoomSupported(parameters); }

    @Override
    public final boolean setZoom(float level)
    {
        log.d("VideoOutPreviewSurface setZoom(%f)", level);
        // Levels outside 0 to 1 are rejected without touching the stored zoom; a valid level is
        // stored even with no camera open, but true is returned only when it is applied to an open
        // camera.
        if (level > 1.0f || level < 0.0f)
            return false;

        this.zoomLevel = level;
        if (camera == null)
            return false;

        if(CameraUtils.setZoom(parameters, zoomLevel))
        {
            camera.setParameters(parameters);
            return true;
        }
        return false;
    }

    /**
     * Read from the open camera's parameters rather than from zoomLevel.
     */
    @Override public final float getZoom()    { return CameraUtils.getZoomRatio(parameters); }

}
