/*
 * Opens an Android camera facing the requested side, falling back to the other side, and
 * configures it for video in one pass. openCamera finds a camera index by facing through
 * findCamera and opens it. It then fills one Parameters object through configureVideoProfile,
 * setFocusMode, updateVideoStabilization, setZoom and updateFlash before applying it. The public
 * is/set/get helpers each take a Parameters object and report whether it supports or changed a
 * setting, so they also work on their own. getFrameBufferSize sizes a frame buffer from 16-aligned
 * luma and chroma strides.
 */
package net.midanex.sdk.impl.camera;

import android.hardware.Camera;
import android.os.Build;
import android.util.Pair;

import java.util.List;

import net.midanex.sdk.Call.VideoProfile;
import net.midanex.sdk.Call.VideoSource;
import net.midanex.sdk.Logger;

@SuppressWarnings("deprecation")
public final class CameraUtils {
    private static Logger logger = Logger.get(Logger.LoggerType.CAMERA);
    /**
     * Returns the opened camera with its CameraInfo, or null in three cases: no camera of either
     * facing exists, Camera.open fails, or setParameters throws. In the last case the camera is
     * released before null is returned. On success the caller holds the open camera and is
     * responsible for releasing it.
     */
    public static Pair<Camera, Camera.CameraInfo> openCamera(final VideoSource videoSource,
                                                             VideoProfile videoProfile,
                                                             boolean focus,
                                                             float zoom,
                                                             boolean flashEnabled) {
        logger.d("constructCamera()");
        Pair<Camera, Camera.CameraInfo> result = null;
        VideoSource source = videoSource;
        logger.d("selectCamera()");
        logger.d("Searching %s camera", source);
        Pair<Integer, Camera.CameraInfo> info = findCamera(source);
        if (info == null) {
            // Example: FRONT is requested and no front camera exists, so BACK is searched. Any
            // other source falls back to FRONT. The returned CameraInfo.facing shows which side
            // was actually opened.
            source = source == VideoSource.FRONT ? VideoSource.BACK : VideoSource.FRONT;
            logger.w("Fallback to %s camera", source);
            info = findCamera(source);
        }
        if (info == null) {
            logger.e("Error no camera available");
        }
        Camera camera = null;
        Camera.Parameters parameters = null;
        if (info != null) {
            camera = openCameraById(info.first);
        }
        if (info != null && camera != null) {
            // All settings go into one Parameters object, which is applied with a single
            // setParameters() call at the end. A camera that refuses them is released.
            try {
                parameters = camera.getParameters();
                // configureVideoProfile hands back the same object it received, so this
                // reassignment keeps working on one Parameters instance.
                parameters = configureVideoProfile(parameters, videoProfile);
                setFocusMode(parameters, focus);
                updateVideoStabilization(parameters);
                // The zoom argument is a fraction of the maximum zoom index, not an index; see
                // setZoom.
                setZoom(parameters, zoom);
                updateFlash(parameters, flashEnabled);
                camera.setParameters(parameters);
                result = Pair.create(camera, info.second);
            } catch (RuntimeException e) {
                logger.e("Error Camera.setParameters()", e);
                // Releasing here keeps a camera that could not be configured from staying held
                // while null is returned.
                camera.release();
            }
        } else {
            logger.e("Could not construct camera");
        }
        return result;
    }
    /**
     * Any Throwable from Camera.open is logged and turned into a null return, which openCamera
     * treats the same as having found no camera.
     */
    private static Camera openCameraById(final int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Throwable e) {
            logger.e("Error Camera.open()", e);
        }
        return camera;
    }
    /**
     * Scans indices from 0 upward and returns the first whose facing equals videoSource.value. It
     * returns null when there is no match or the device reports no cameras.
     */
    private static Pair<Integer, Camera.CameraInfo> findCamera(final VideoSource videoSource) {
        Pair<Integer, Camera.CameraInfo> result = null;
        int numberOfCameras = Camera.getNumberOfCameras();
        // A single CameraInfo is refilled for each index. Breaking on the first match leaves it
        // holding that camera's data.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == videoSource.value) {
                result = Pair.create(i, cameraInfo);
                break;
            }
        }
        return result;
    }
    private static Camera.Parameters configureVideoProfile(final Camera.Parameters parameters, final VideoProfile videoProfile) {
        logger.i("configureVideoProfile(%s) -->", videoProfile);
        Camera.Size previewSize;
        // The preferred size and both size lists below are only logged; the choice further down
        // never uses them.
        if ((previewSize = parameters.getPreferredPreviewSizeForVideo()) != null) {
            logger.i("Preferred PreviewSize :{%dx%d}", previewSize.width, previewSize.height);
        }
        StringBuilder stringBuilder = new StringBuilder();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                stringBuilder.append(" ").append(size.width).append("x").append(size.height).append(" ");
            }
        }
        logger.i("Supported PreviewSizes :{%s}", stringBuilder.toString());
        stringBuilder.setLength(0);
        sizes = parameters.getSupportedPictureSizes();
        for (Camera.Size size : sizes) {
            stringBuilder.append(" ").append(size.width).append("x").append(size.height).append(" ");
        }
        logger.i("Supported PictureSizes :{%s}", stringBuilder.toString());
        VideoProfile profile = videoProfile;
        // SD uses 320x240 when the preview list contains it; otherwise the profile is upgraded to
        // HD. If the preview list is null, the profile stays SD and no preview size is set.
        if (profile == VideoProfile.SD) {
            sizes = parameters.getSupportedPreviewSizes();
            boolean has320x240 = false;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (size.width == 320 && size.height == 240) {
                        has320x240 = true;
                    }
                }
                if (has320x240) {
                    parameters.setPreviewSize(320, 240);
                    logger.i("setPreviewSize(%d,%d) SD ", 320, 240);
                } else {
                    profile = VideoProfile.HD;
                    logger.i("switch to HD profile");
                }
            }
        }
        // Also reached when SD was upgraded. 640x480 is set only if it is listed; otherwise the
        // preview size is left unchanged.
        if (profile == VideoProfile.HD) {
            sizes = parameters.getSupportedPreviewSizes();
            boolean has640x480 = false;
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (size.width == 640 && size.height == 480) {
                        has640x480 = true;
                    }
                }
            }
            if (has640x480) {
                parameters.setPreviewSize(640, 480);
                logger.i("setPreviewSize(%d, %d) HD", 640, 480);
            }
        }
        // Logs the profile actually applied, which is HD when SD was requested but 320x240 is not
        // offered.
        logger.i("configureVideoProfile(%s) <--", profile);
        return parameters;
    }
    /**
     * Adds a full-height luma plane of alignedWidth bytes per row to two half-height chroma planes
     * of chromaStride bytes per row. Example 176x144: alignedWidth 176, chromaStride is 88 rounded
     * up to 96, so 176*144 = 25344 plus (96*144/2)*2 = 13824 gives 39168.
     */
    public static int getFrameBufferSize(int width, int height) {
        int alignedWidth = blockAlignment(width, 16);
        int chromaStride = blockAlignment((alignedWidth / 2), 16);
        int bufferSize = alignedWidth * height;
        bufferSize = bufferSize + (chromaStride * height / 2) * 2;
        return bufferSize;
    }
    private static int blockAlignment(int width, int blockSize) {
        // The quotient is rounded up and then shifted left by 4, which multiplies it by 16. With
        // the blockSize of 16 used here, 88 becomes 6 and then 96, and 176 stays 176.
        return (int) Math.ceil(width / (double) blockSize) << 4;
    }
    /**
     * True only when torch mode is listed. It is false for null parameters or an empty or missing
     * flash-mode list.
     */
    public static boolean isFlashSupported(final Camera.Parameters parameters) {
        if (parameters == null) {
            return false;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || flashModes.isEmpty()) {
            return false;
        }
        return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
    /**
     * Only edits the Parameters object; the camera sees the change only after setParameters.
     * Returns true only when the mode was actually changed.
     */
    public static boolean updateFlash(final Camera.Parameters parameters, boolean flashEnabled) {
        logger.d("updateFlash(%b)", flashEnabled);
        if (parameters == null) {
            return false;
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || flashModes.isEmpty()) {
            logger.w("No SupportedFlashModes");
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String flashMode : flashModes) {
            stringBuilder.append(flashMode).append("  ");
        }
        logger.i("SupportedFlashModes: " + stringBuilder.toString());
        String offMode = Camera.Parameters.FLASH_MODE_OFF;
        String torchMode = Camera.Parameters.FLASH_MODE_TORCH;
        // When torch is not offered, enabling the flash resolves to off. The mode is then left
        // unchanged and false is returned.
        torchMode = flashModes.contains(torchMode) ? torchMode : offMode;
        String newMode = flashEnabled ? torchMode : offMode;
        logger.d("updateFlash: %s -> %s", parameters.getFlashMode(), newMode);
        if (!newMode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(newMode);
            return true;
        }
        return false;
    }
    /**
     * Only continuous modes count. A camera that lists just plain auto focus reports false here,
     * although setFocusMode would still pick auto for it.
     */
    public static boolean isAutoFocusSupported(final Camera.Parameters parameters) {
        if (parameters == null) {
            return false;
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes == null || focusModes.isEmpty()) {
            return false;
        }
        return (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) || focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
    }
    /**
     * Returns true only when the mode in parameters changed, and false for null parameters or an
     * empty focus list.
     */
    public static boolean setFocusMode(Camera.Parameters parameters, final boolean continuousFocus) {
        if (parameters == null) {
            return false;
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes == null || focusModes.isEmpty()) {
            logger.w("No SupportedFocusModes");
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String focusMode : focusModes) {
            stringBuilder.append(focusMode).append("  ");
        }
        logger.i("SupportedFocusModes: " + stringBuilder.toString());
        String fixedMode = Camera.Parameters.FOCUS_MODE_FIXED;
        String infinityMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        String autoMode = Camera.Parameters.FOCUS_MODE_AUTO;
        String videoMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        String pictureMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        // first supported mode wins: fixed, then auto, then infinity
        String defaultMode = focusModes.contains(fixedMode) ? fixedMode
                : focusModes.contains(autoMode) ? autoMode
                : focusModes.contains(infinityMode) ? infinityMode : "";
        // continuous video preferred over continuous picture, else the default mode
        String continuousMode = focusModes.contains(videoMode) ? videoMode
                : focusModes.contains(pictureMode) ? pictureMode : defaultMode;
        // Example: the supported list is {auto, continuous-picture}. continuousFocus true yields
        // continuous-picture, and false yields auto.
        String focusMode = continuousFocus ? continuousMode : defaultMode;
        if (!focusMode.equals(parameters.getFocusMode())) {
            logger.i("setFocusMode: " + focusMode);
            parameters.setFocusMode(focusMode);
            return true;
        }
        return false;
    }
    public static boolean isZoomSupported(final Camera.Parameters parameters) {
        if (parameters == null) {
            return false;
        }
        return parameters.isZoomSupported();
    }
    /**
     * Truncates ratio times max into an index. Example: 0.33 with getMaxZoom 30 gives 9.9, which
     * becomes 9. Returns true whenever zoom is supported, even if the index did not change.
     */
    public static boolean setZoom(final Camera.Parameters parameters, float zoomRatio) {
        if (parameters != null && parameters.isZoomSupported()) {
            int max = parameters.getMaxZoom();
            parameters.setZoom((int) (zoomRatio * max));
            return true;
        }
        return false;
    }
    /**
     * Inverse of setZoom. With index 9 of 30 it reads back 0.3, so a value written as 0.33 does
     * not round-trip exactly. A max of 0 yields 0 instead of dividing by zero.
     */
    public static float getZoomRatio(final Camera.Parameters parameters) {
        if (parameters == null) {
            return 0;
        }
        int max = parameters.getMaxZoom();
        float current = parameters.getZoom();
        float result = max == 0 ? 0 : (current / max);
        logger.d("Zoom current: " + current);
        logger.d("Zoom max: " + max);
        logger.d("Zoom res: " + result);
        return result;
    }
    /**
     * Turns stabilization on only when the camera supports it. The SDK check is needed because
     * isVideoStabilizationSupported and its setter exist only from API 15
     * (ICE_CREAM_SANDWICH_MR1).
     */
    private static void updateVideoStabilization(final Camera.Parameters parameters) {
        if (parameters == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (parameters.isVideoStabilizationSupported()) {
                if (!parameters.getVideoStabilization()) {
                    parameters.setVideoStabilization(true);
                }
            } else {
                logger.d("VideoStabilization not supported on this camera");
            }
        } else {
            logger.d("VideoStabilization not supported on this device");
        }
    }
}
