/*
 * Contract for a video surface: it binds to a CallImpl, and its flash, autofocus and zoom setters
 * report a boolean result. It also pauses and resumes video, starts and stops the camera preview,
 * and accepts Runnables to post.
 */
package net.midanex.sdk.view;

import net.midanex.sdk.impl.CallImpl;

public interface VideoOutSurface {
    void setCall(CallImpl call);

    boolean isFlashAvailable();

    boolean setFlashEnabled(boolean flashEnabled);

    boolean isFlashEnabled();

    boolean isVideoPaused();

    boolean videoResume();

    boolean videoPause();

    boolean isAutoFocusAvailable();

    boolean setAutoFocusEnabled(boolean enabled);

    boolean isAutoFocusEnabled();

    boolean isZoomAvailable();

    boolean setZoom(float zoom);

    float getZoom();

    void startPreviewCamera();

    void stopPreviewCamera(boolean releaseSurface);

    void postOnUi(Runnable runnable);

}
