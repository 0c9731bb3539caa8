/*
 * Tests the media side of a call: camera preview capture and sending, pause and resume, sources,
 * profiles and camera tuning, drawing of incoming video and screen share, and sharing of views and
 * screen capture. Each test builds an activity whose vertical layout hosts the frames under test
 * and starts a call to bob through CallTest. Engine callbacks are raised directly with the codes
 * below, and counters are read from the engine's text dump.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.Camera;
import android.os.Binder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Call.VideoProfile;
import net.midanex.sdk.Call.VideoSource;
import net.midanex.sdk.event.call.ScreenShareInSizeEvent;
import net.midanex.sdk.event.call.ScreenShareOutEvent;
import net.midanex.sdk.event.call.VideoInEvent;
import net.midanex.sdk.event.call.VideoInSizeEvent;
import net.midanex.sdk.event.call.VideoOutEvent;
import net.midanex.sdk.event.call.VideoOutSizeEvent;
import net.midanex.sdk.view.ScreenShareInFrame;
import net.midanex.sdk.view.VideoInFrame;
import net.midanex.sdk.view.VideoOutPreviewFrame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class CallMediaTest extends EngineTestBase {

  /**
   * Engine callback codes passed straight to jni_videoCB and jni_shareCB; the direction values
   * equal those in VideoDirection.
   */
  static final int VIDEO_START = 37424, VIDEO_STOP = 37440, SHARE_START = 37635, SHARE_STOP = 37636;
  static final int SEND = 37377, RECEIVE = 37378, BOTH = 37379;

  private Activity activity;
  private LinearLayout content;

  @Before
  public void cameras() {
    // Clearing first keeps cameras from an earlier test out; the back camera gets id 0 and the
    // front id 1, which the source tests rely on.
    ShadowCamera.clearCameraInfo();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    content = new LinearLayout(activity);
    activity.setContentView(content);
  }

  @After
  public void noCameras() {
    // Ending the call here keeps one test's call from carrying into the next.
    CallTest.hangUp();
    ShadowCamera.clearCameraInfo();
  }

  /** A camera of the device, with torch, continuous focus and zoom. */
  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(id, info);
    Camera camera = Camera.open(id);
    Camera.Parameters parameters = camera.getParameters();
    // These values make flash, autofocus and zoom available; max-zoom 30 is the scale that zoom
    // fractions are set against.
    parameters.set("flash-mode-values", "off,torch");
    parameters.set("focus-mode-values", "auto,continuous-video");
    parameters.set("zoom-supported", "true");
    parameters.set("max-zoom", "30");
    parameters.setZoom(0);
    // Released so the code under test can open the same camera.
    camera.release();
  }

  private <T extends View> T show(T view) {
    // Every view gets 320 by 240, and the looper is idled so the view is attached and laid out
    // before use.
    content.addView(view, new LinearLayout.LayoutParams(320, 240));
    idle();
    return view;
  }

  /** Robolectric makes no TextureView layer: hand the preview its texture and tell it, as the
   *  framework does on a device. */
  private static VideoOutPreviewSurface texture(VideoOutPreviewFrame frame) {
    VideoOutPreviewSurface surface = (VideoOutPreviewSurface) frame.findSurface();
    surface.setSurfaceTexture(new SurfaceTexture(0));
    surface.getSurfaceTextureListener().onSurfaceTextureAvailable(surface.getSurfaceTexture(), 320, 240);
    idle();
    return surface;
  }

  private static int exactly(int size) {
    // An EXACTLY spec forces the frame to the given size when it is measured by hand.
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
  }

  private static Camera camera(VideoOutPreviewSurface surface) {
    // Reads the preview surface's private camera field, which is null when no camera is held.
    return ReflectionHelpers.getField(surface, "camera");
  }

  /** The camera hands the preview a frame, as the device's camera does. */
  private static void previewFrame(VideoOutPreviewSurface surface) {
    Camera.Size size = camera(surface).getParameters().getPreviewSize();
    // The buffer holds one and a half bytes per pixel, so 320 by 240 gives 115200 bytes.
    shadowOf(camera(surface)).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
  }

  private static long count(String counter) {
    String dump = dump();
    // Skips the counter name and the one separator after it, then reads up to the next space, so
    // "video frames sent 2 ..." yields 2.
    int at = dump.indexOf(counter) + counter.length() + 1;
    return Long.parseLong(dump.substring(at, dump.indexOf(' ', at)));
  }

  private List<Boolean> videoOut() {
    List<Boolean> found = new ArrayList<>();
    // One entry per VideoOutEvent in firing order, true when that event reports sending.
    for (VideoOutEvent event : events(VideoOutEvent.class)) found.add(event.isSendingVideo());
    return found;
  }

  /** Lets the call's frame threads pull frames until the condition holds. */
  private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // At most 100 rounds of settle(20), then the assert fails the test on timeout.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) settle(20);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void theCameraPreviewIsSentToThePeer() {
    VideoOutPreviewFrame frame = show(new VideoOutPreviewFrame(activity));
    Call call = CallTest.call("bob");
    call.setVideoOut(frame);
    idle();
    VideoOutPreviewSurface surface = texture(frame);
    assertEquals(View.VISIBLE, surface.getVisibility());
    previewFrame(surface);
    previewFrame(surface);
    idle();
    // Each preview frame is passed to the engine, so two frames count as two.
    assertEquals(2, count("video frames sent"));
    // Two frames of one size give a single size event.
    assertEquals(1, events(VideoOutSizeEvent.class).size());
    assertEquals(320, last(VideoOutSizeEvent.class).getWidth());
    // No source was chosen, and the front camera is used by default.
    assertEquals(VideoSource.FRONT, call.getVideoOutSource());
    assertEquals(List.of(true), videoOut());

    // A frame that comes once the call sends no video hands its buffer back all the same.
    Camera camera = camera(surface);
    // Counts the buffers handed back to the camera so that the one returned for the next frame can
    // be seen.
    int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
    engine().jni_videoCB(VIDEO_STOP, SEND);
    previewFrame(surface);
    assertEquals(buffers + 1, shadowOf(camera).getAddedCallbackBuffers().size());
  }

  /** A device that refuses the settings it is given. */
  @Implements(Camera.class)
  public static class ShadowRefusingCamera extends ShadowCamera {
    static ShadowRefusingCamera last;

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
      // Recording the instance lets the test check that this same camera was released after the
      // failure.
      last = this;
      throw new RuntimeException("setParameters failed");
    }
  }

  @Test
  @Config(shadows = ShadowRefusingCamera.class)
  public void aCameraThatRefusesItsSettingsIsReleased() {
    VideoOutPreviewFrame frame = show(new VideoOutPreviewFrame(activity));
    CallTest.call("bob").setVideoOut(frame);
    VideoOutPreviewSurface surface = texture(frame);
    // A failed setParameters leaves the preview holding no camera.
    assertNull(camera(surface));
    assertTrue(ShadowRefusingCamera.last.isReleased());
  }

  @Test
  public void videoStopAndStartCloseAndReopenTheCamera() {
    VideoOutPreviewFrame frame = show(new VideoOutPreviewFrame(activity));
    Call call = CallTest.call("bob");
    call.setVideoOut(frame);
    VideoOutPreviewSurface surface = texture(frame);
    Camera first = camera(surface);
    // Starting while already sending and the second stop fire no events, as the list at the end
    // shows.
    call.videoStart();
    call.videoStop();
    call.videoStop();
    idle();
    assertFalse(call.isSendingVideo());
    // Stopping releases the camera, forgets the out size and hides the preview.
    assertTrue(shadowOf(first).isReleased());
    assertNull(call.getVideoOutSize());
    assertEquals(View.GONE, surface.getVisibility());

    call.videoStart();
    idle();
    assertTrue(call.isSendingVideo());
    // Restarting opens a new camera, which previews again.
    assertTrue(shadowOf(camera(surface)).isPreviewing());
    assertEquals(List.of(true, false, true), videoOut());
  }

  @Test
  public void pauseRepeatsTheLastFrameAndResumeReopensTheCamera() throws InterruptedException {
    VideoOutPreviewFrame frame = show(new VideoOutPreviewFrame(activity));
    Call call = CallTest.call("bob");
    // With no video out there is nothing to pause, so the call returns false.
    assertFalse(call.videoPause());
    call.setVideoOut(frame);
    VideoOutPreviewSurface surface = texture(frame);
    Camera camera = camera(surface);
    previewFrame(surface);
    assertTrue(call.videoPause());
    // Pausing again while paused returns false, because the return reports a change of state.
    assertFalse(call.videoPause());
    assertTrue(call.isVideoPaused());
    assertFalse(shadowOf(camera).isPreviewing());
    long sent = count("video frames sent");
    // While paused the engine keeps getting frames, the last one repeated, although the camera no
    // longer previews; more than one new frame proves the repeat.
    until(() -> count("video frames sent") > sent + 1);

    assertTrue(call.videoResume());
    assertFalse(call.videoResume());
    idle();
    assertFalse(call.isVideoPaused());
    // Resume does not restart the old camera: that one is released and a new one previews.
    assertTrue(shadowOf(camera).isReleased());
    assertTrue(shadowOf(camera(surface)).isPreviewing());
    List<VideoOutEvent> events = events(VideoOutEvent.class);
    // Index 0 is the start event, so pause and resume are the next two.
    assertTrue(events.get(1).isVideoPaused());
    assertTrue(events.get(2).isVideoResumed());
  }

  @Test
  public void theSourceAndTheProfilesReopenTheCamera() {
    VideoOutPreviewFrame frame = show(new VideoOutPreviewFrame(activity));
    Call call = CallTest.call("bob");
    call.setVideoOut(frame);
    VideoOutPreviewSurface surface = texture(frame);
    call.setVideoSource(VideoSource.BACK);
    // A null source is ignored, leaving BACK.
    call.setVideoSource(null);
    idle();
    assertEquals(VideoSource.BACK, call.getVideoOutSource());
    // Id 0 is the back camera added in cameras().
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    assertEquals(320, camera(surface).getParameters().getPreviewSize().width);

    call.lockVideoOutProfile();
    assertTrue(call.isVideoOutProfileLocked());
    call.unlockVideoOutProfile();
    assertFalse(call.isVideoOutProfileLocked());
    // After this engine callback the out profile is HD, and the next frame reports 640 by 480.
    engine().jni_videoCB(37392, 41219);
    idle();
    assertEquals(VideoProfile.HD, call.getVideoOutProfile());
    previewFrame(surface);
    idle();
    assertEquals(640, last(VideoOutSizeEvent.class).getWidth());
    assertEquals(480, last(VideoOutSizeEvent.class).getHeight());

    // A camera that lists no 640x480 keeps the size it has.
    Camera front = Camera.open(1);
    front.getParameters().set("preview-size-values", "1280x720");
    front.getParameters().setPreviewSize(1280, 720);
    front.release();
    // Switching source reopens the camera with the sizes it now lists.
    call.setVideoSource(VideoSource.FRONT);
    idle();
    assertEquals(1280, camera(surface).getParameters().getPreviewSize().width);
  }

  @Test
  public void flashAutoFocusAndZoomTuneTheOpenCamera() {
    VideoOutPreviewFrame frame = show(new VideoOutPreviewFrame(activity));
    Call call = CallTest.call("bob");
    // Flash cannot be set before a camera is open.
    assertFalse(call.setFlashEnabled(true));
    call.setVideoOut(frame);
    VideoOutPreviewSurface surface = texture(frame);
    assertTrue(call.isFlashAvailable() && call.isAutoFocusAvailable() && surface.isZoomAvailable());
    assertTrue(call.setFlashEnabled(true));
    assertTrue(call.isFlashEnabled());
    assertTrue(call.isAutoFocusEnabled());
    assertTrue(call.setAutoFocusEnabled(false));
    assertFalse(call.isAutoFocusEnabled());
    // Zoom is a fraction of the camera's max zoom, so 0.5 of 30 gives 15, as checked below; 1.5 is
    // refused, leaving 0.5.
    assertTrue(surface.setZoom(0.5f));
    assertFalse(surface.setZoom(1.5f));
    assertEquals(0.5f, surface.getZoom(), 0);
    Camera.Parameters parameters = camera(surface).getParameters();
    // Enabled flash is the torch mode, and turning autofocus off sets the focus mode to auto.
    assertEquals("torch", parameters.getFlashMode());
    assertEquals("auto", parameters.getFocusMode());
    assertEquals(15, parameters.getZoom());
  }

  @Test
  public void incomingVideoIsShownOnTheFrame() throws InterruptedException {
    VideoInFrame frame = show(new VideoInFrame(activity));
    Call call = CallTest.call("bob");
    call.setVideoIn(frame, 0);
    VideoInSurface surface = (VideoInSurface) frame.getChildAt(0);
    // The frame thread draws on its own, so the test waits for the surface's bitmap.
    until(() -> surface.bitmap != null);
    idle();
    assertEquals(View.VISIBLE, surface.getVisibility());
    VideoInSizeEvent size = last(VideoInSizeEvent.class);
    assertEquals(VideoProfile.SD, size.getVideoProfile());
    assertEquals(320, size.getWidth());
    assertEquals(240, call.getVideoInSize(0).height);
    frame.setScaleMode(Call.ScaleMode.CROP);
    // CROP fills the 320 by 480 frame: a 4:3 video 480 tall is 640 wide, wider than the frame.
    frame.measure(exactly(320), exactly(480));
    assertEquals(640, surface.getMeasuredWidth());
    frame.setScaleMode(Call.ScaleMode.FIT);
    // FIT stays inside 320 by 360: the width limits, so 320 wide gives 240 tall.
    frame.measure(exactly(320), exactly(360));
    assertEquals(240, surface.getMeasuredHeight());

    call.setInVideoProfile(VideoProfile.HD);
    // After asking for HD, the size changes to 640 by 360 once frames follow.
    until(() -> call.getVideoInSize(0).width == 640);
    idle();
    assertEquals(VideoProfile.HD, last(VideoInSizeEvent.class).getVideoProfile());
    assertEquals(360, last(VideoInSizeEvent.class).getHeight());
    assertEquals(VideoProfile.HD, call.getVideoInProfile(0));

    // Removing the video in detaches the surface and hides it.
    call.removeVideoIn(0);
    idle();
    assertNull(call.getVideoIn(0));
    assertEquals(View.GONE, surface.getVisibility());
  }

  @Test
  public void aTouchOnAnIncomingFrameReachesItsListener() {
    List<MotionEvent> touches = new ArrayList<>();
    VideoInFrame video = show(new VideoInFrame(activity));
    ScreenShareInFrame share = show(new ScreenShareInFrame(activity));
    // The casts pick each frame's own touch listener type, so the events go to the list.
    video.setOnTouchListener((VideoInFrame.OnVideoInTouchListener) touches::add);
    share.setOnTouchListener((ScreenShareInFrame.OnScreenShareInTouchListener) touches::add);
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
    // Both frames report the down event as consumed and pass the same event object on.
    assertTrue(video.dispatchTouchEvent(down));
    assertTrue(share.dispatchTouchEvent(down));
    assertEquals(List.of(down, down), touches);
  }

  @Test
  public void videoCallbacksFollowTheirDirection() {
    Call call = CallTest.call("bob");
    RtccImpl rtcc = engine();
    // The call starts out sending and receiving, and each stop changes only the direction it
    // names.
    rtcc.jni_videoCB(VIDEO_STOP, SEND);
    assertFalse(call.isSendingVideo());
    assertTrue(call.isReceivingVideo());
    rtcc.jni_videoCB(VIDEO_STOP, RECEIVE);
    assertFalse(call.isReceivingVideo());
    // Stopping receive also clears the contact's video flag.
    assertFalse(call.getContact(0).hasVideo());
    rtcc.jni_videoCB(VIDEO_START, BOTH);
    assertTrue(call.isSendingVideo() && call.isReceivingVideo());
    rtcc.jni_videoCB(VIDEO_STOP, BOTH);
    assertFalse(call.isSendingVideo() || call.isReceivingVideo());
    idle();
    // Only changes on the send side fire a VideoOutEvent; the first entry comes from the start of
    // the call.
    assertEquals(List.of(true, false, true, false), videoOut());
    assertEquals(4, events(VideoInEvent.class).size());

    // A share start for both directions is not applied, so both share flags stay off.
    rtcc.jni_shareCB(SHARE_START, BOTH);
    assertFalse(call.isSendingScreenShare() || call.isReceivingScreenShare());
  }

  @Test
  public void aSharedViewIsSentEverySecond() throws InterruptedException {
    View view = show(new View(activity));
    view.setBackgroundColor(Color.RED);
    Call call = CallTest.call("bob");
    // A null view is ignored, and only the real view starts sharing.
    call.screenShareStart(null);
    call.screenShareStart(view);
    idle();
    assertTrue(call.isSendingScreenShare());
    assertTrue(last(ScreenShareOutEvent.class).isSendingScreenShare());
    // Waits until at least one captured frame of the view reaches the engine.
    until(() -> count("share frames sent") >= 1);

    call.screenShareStop();
    // Stopping twice fires one event, so there are two in all with the start.
    call.screenShareStop();
    idle();
    assertFalse(call.isSendingScreenShare());
    assertEquals(2, events(ScreenShareOutEvent.class).size());
    assertFalse(last(ScreenShareOutEvent.class).isSendingScreenShare());
  }

  @Test
  public void screenCaptureStartsAndStopsTheShare() {
    Call call = CallTest.call("bob");
    // The projection extra holds a Binder as its token, and RESULT_OK stands for the user granting
    // capture.
    Intent permission = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
    call.startScreenCapture(context(), permission, Activity.RESULT_OK);
    assertTrue(call.isCapturingScreen());
    // Robolectric's ImageReader gives no image planes, so no captured frame reaches the engine here.
    DisplayMetrics metrics = new DisplayMetrics();
    context().getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
    // Capture creates a virtual display named screen-capture with the real display's full size.
    Display display = captureDisplay();
    Point size = new Point();
    display.getRealSize(size);
    assertEquals(new Point(metrics.widthPixels, metrics.heightPixels), size);
    call.stopScreenCapture(context());
    idle();
    assertFalse(call.isCapturingScreen());
    // Stopping the capture removes that display.
    assertNull(captureDisplay());
    List<ScreenShareOutEvent> events = events(ScreenShareOutEvent.class);
    assertTrue(events.get(0).isSendingScreenShare());
    assertFalse(events.get(1).isSendingScreenShare());
  }

  private static Display captureDisplay() {
    for (Display display : context().getSystemService(DisplayManager.class).getDisplays()) {
      // Matches on the display name; null means that no capture display exists.
      if (display.getName().equals("screen-capture")) return display;
    }
    return null;
  }

  @Test
  public void aRemoteScreenShareIsShownOnTheFrame() throws InterruptedException {
    ScreenShareInFrame frame = show(new ScreenShareInFrame(activity));
    Call call = CallTest.call("bob");
    call.setScreenShareIn(frame);
    ScreenShareInSurface surface = (ScreenShareInSurface) frame.getChildAt(0);
    // The share is received only after the engine reports its start.
    engine().jni_shareCB(SHARE_START, RECEIVE);
    until(() -> surface.bitmap != null);
    idle();
    assertTrue(call.isReceivingScreenShare());
    assertEquals(View.VISIBLE, surface.getVisibility());
    assertEquals(320, last(ScreenShareInSizeEvent.class).getWidth());
    assertEquals(240, call.getScreenShareInSize().height);
    // While a share is being received, starting an outgoing share is refused.
    call.screenShareStart(new View(activity));
    assertFalse(call.isSendingScreenShare());

    engine().jni_shareCB(SHARE_STOP, RECEIVE);
    idle();
    assertFalse(call.isReceivingScreenShare());
    // Stopping forgets the size and hides the surface.
    assertNull(call.getScreenShareInSize());
    assertEquals(View.GONE, surface.getVisibility());
  }
}
