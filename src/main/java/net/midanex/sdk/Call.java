package net.midanex.sdk;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import java.util.ArrayList;

import net.midanex.sdk.view.ScreenShareInFrame;
import net.midanex.sdk.view.VideoInFrame;
import net.midanex.sdk.view.VideoOutFrame;

/**
 * Represent a call.
 */
public interface Call {

  /**
   * Call type.
   */
  enum CallType {
    /**
     * Outbound call.
     */
    OUTBOUND_CALL,
    /**
     * Inbound call.
     */
    INBOUND_CALL,

    /**
     * Hosted conference call.
     */
    HOSTED_CONFERENCE,

    /**
     * Joined conference call.
     */
    JOINED_CONFERENCE
  }

  /**
   * Call status.
   */
  enum CallStatus {
    /**
     * Indicates the call has been just created.
     */
    CREATED,

    /**
     * Indicates the call is ringing.
     */
    RINGING,

    /**
     * Indicates the call has been answered.
     */
    ACTIVE,

    /**
     * Indicates the call has ended.
     */
    ENDED,

    /**
     * Indicates an interim call state.
     */
    PROCEEDING,

    /**
     * Indicate that the call is paused.
     */
    PAUSED
  }

  /**
   * Reason for call ending.
   */
  enum TerminationCause {
    /**
     * When the call has been terminated by us.
     */
    LOCAL,
    /**
     * When the call has been terminated by the remote.
     */
    REMOTE,
    /**
     * When the call has been terminated by something else.
     */
    UNEXPECTED
  }

  enum AudioRoute {
    SPEAKER,
    EARPIECE,
    HEADSET
  }

  /**
   * Declaration order differs from value: FRONT has ordinal 0 but value 1, and BACK has ordinal 1
   * but value 0. Use value, not ordinal(), wherever a camera facing is expected.
   */
  enum VideoSource {
    /**
     * Specify front camera as video source.
     */
    FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT),

    /**
     * Specify back camera as video source.
     */
    BACK(Camera.CameraInfo.CAMERA_FACING_BACK);

    /**
     * Same values as the facing constants of <code>android.hardware.Camera.CameraInfo</code>.
     */
    public final int value;

    /**
     * Constructor.
     *
     * @param pValue See {@link VideoSource#value}.
     */
    VideoSource(final int pValue) {
      value = pValue;
    }
  }

  enum VideoProfile {
    /**
     * Represent an HD video profile.
     */
    HD,

    /**
     * Represent an SD video profile.
     */
    SD
  }

  /**
   * Only read and written through the deprecated getScaleMode and setScaleMode.
   */
  enum ScaleMode {
    FIT,
    CROP,
    MANUAL
  }

  /**
   * Represent the video size.
   */
  class Size {

    /**
     * Represent the actual width.
     */
    public int width;

    /**
     * Represent the actual height.
     */
    public int height;

    /**
     * Constructor.
     *
     * @param pWidth  The width.
     * @param pHeight The height.
     */
    public Size(int pWidth, int pHeight) {
      // Fields are public and mutable, so any holder of the reference can change them.
      width = pWidth;
      height = pHeight;
    }

    /**
     * A helper method which creates a new object if needed.
     *
     * @param size    The size object.
     * @param width   The width.
     * @param height  The height.
     * @return The size object.
     */
    public static Size create(Size size, int width, int height) {
      // Reuses the given instance by overwriting its fields, so every other holder of that
      // reference sees the new values. A new Size is allocated only when null is passed. For
      // example, create(s, 640, 480) returns s itself, now 640x480.
      if (size == null) {
        size = new Size(width, height);
      } else {
        size.width = width;
        size.height = height;
      }
      return size;
    }

    @Override
    public String toString() {
      // Produces, for example, "Size [width=640, height=480]".
      return "Size [width=" + width + ", height=" + height + "]";
    }
  }

  /**
   * Represents call stats.
   */
  class Stats {
    /**
     * The timestamp.
     */
    public long timestamp;

    /**
     * The CPU usage.
     */
    public int cpu;

    /**
     * The audio packet loss on inbound direction.
     */
    public long audioPacketLossIn;

    /**
     * The missed audio packets.
     */
    public long audioPacketMissed;

    /**
     * The outbound video frame width.
     */
    public int videoWidthOut;

    /**
     * The outbound video frame height.
     */
    public int videoHeightOut;

    /**
     * The inbound video frame width.
     */
    public int videoWidthIn;

    /**
     * The inbound video frame height.
     */
    public int videoHeightIn;

    /**
     * The outbound IP throughput.
     */
    public long videoIpThroughputOut;

    /**
     * The inbound IP throughput.
     */
    public long videoIpThroughputIn;

    /**
     * The outbound video frame rate.
     */
    public float videoRateOut;

    /**
     * The inbound video frame rate.
     */
    public float videoRateIn;

    /**
     * Video grab rate.
     */
    public float videoGrabRate;

    /**
     * The video packet loss on inbound direction.
     */
    public long videoPacketLossIn;

    /**
     * Video jitter on inbound direction.
     */
    public int videoJitterIn;

  }

  /**
   * Immutable after construction: all fields are final. The Builder never passes a null source or
   * profile, but a subclass calling the protected constructor may.
   */
  class StartingOptions {

    /**
     * The UID is considered as internal UID.
     */
    public static final int UID_TYPE_INTERNAL = 0;

    /**
     * The UID is considered as external UID.
     */
    public static final int UID_TYPE_EXTERNAL = 1;
    /**
     * Represent the audio start option.
     */
    public final boolean audioEnabled;
    /**
     * Represent the video start option.
     */
    public final boolean videoEnabled;
    /**
     * Represent the video source.
     */
    public final VideoSource videoSource;
    /**
     * Represent the VideoProfile.
     */
    public final VideoProfile videoProfile;
    /**
     * Represent the UID type.
     */
    public final int uidType;

    /**
     * Constructor, use the Builder instead.
     * Represent the starting options as audio, video and video source.
     *
     * @param audioEnabled  Audio will be available when enabled.
     * @param videoEnabled  Video will be available when enabled.
     * @param videoSource   The video source.
     * @param videoProfile  The video profile.
     * @param uidType       Define the UID type, internal or external. One of <ul> <li>UID_TYPE_INTERNAL</li>
     *                      <li>UID_TYPE_EXTERNAL</li> </ul>
     * @see StartingOptions#UID_TYPE_INTERNAL
     * @see StartingOptions#UID_TYPE_EXTERNAL
     */
    protected StartingOptions(final boolean audioEnabled, final boolean videoEnabled,
                              final VideoSource videoSource, final VideoProfile videoProfile, final int uidType) {

      // Stored as given with no checks. uidType is not limited to UID_TYPE_INTERNAL or
      // UID_TYPE_EXTERNAL.
      this.audioEnabled = audioEnabled;
      this.videoEnabled = videoEnabled;
      this.videoSource = videoSource;
      this.videoProfile = videoProfile;
      this.uidType = uidType;
    }

    @Override
    public String toString() {
      // A null videoSource or videoProfile drops that entry. With Builder defaults the output is
      // "StartingOptions [audioEnabled=true, videoEnabled=true, videoSource=FRONT,
      // videoProfile=SD, uidType=0]".
      return new StringBuilder("StartingOptions [")
          .append("audioEnabled=").append(audioEnabled)
          .append(", ")
          .append("videoEnabled=").append(videoEnabled)
          .append(", ")
          .append(videoSource != null ? "videoSource=" + videoSource + ", " : "")
          .append(videoProfile != null ? "videoProfile=" + videoProfile : "")
          .append(", ")
          .append("uidType=").append(uidType)
          .append("]")
          .toString();
    }

    /**
     * Builder to create StartingOptions object.
     */
    public static class Builder {

      /**
       * A single static logger shared by every Builder instance.
       */
      private static Logger sLogger = Logger.get(Logger.LoggerType.CALL);

      private boolean audioEnabled;
      private boolean videoEnabled;
      private VideoSource videoSource;
      private VideoProfile videoProfile;
      private int uidType;

      /**
       * Defaults: audio and video on, front camera, SD profile, internal UID. A build() with no
       * setter calls gives these values.
       */
      public Builder() {
        audioEnabled = true;
        videoEnabled = true;
        videoSource = VideoSource.FRONT;
        videoProfile = VideoProfile.SD;
        uidType = UID_TYPE_INTERNAL;
      }

      public Builder setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        return this;
      }

      public Builder setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        return this;
      }

      /**
       * Null is logged and ignored, and the earlier source is kept. This is why build() never
       * receives a null source.
       */
      public Builder setVideoSource(VideoSource source) {
        if (source == null) {
          sLogger.e("source must not be null");
          return this;
        }
        this.videoSource = source;
        return this;
      }

      /**
       * Any int is accepted. The value is not checked against the two UID_TYPE constants.
       */
      public Builder setUidType(int uidType) {
        this.uidType = uidType;
        return this;
      }

      /**
       * Null is logged and ignored in the same way as setVideoSource, and the earlier profile is
       * kept.
       */
      public Builder setVideoProfile(VideoProfile profile) {
        if (profile == null) {
          sLogger.e("profile must not be null");
          return this;
        }
        this.videoProfile = profile;
        return this;
      }

      /**
       * Each call takes a snapshot of the current values into a new immutable object. Later setter
       * calls do not change options already built, so one Builder can produce several variants.
       */
      public StartingOptions build() {
        return new StartingOptions(audioEnabled, videoEnabled, videoSource, videoProfile, uidType);
      }

    }

  }

  /**
   * Start the video.
   */
  void videoStart();

  /**
   * Stop the video.
   */
  void videoStop();

  /**
   * Start the screen sharing, also called screen capturing.
   *
   * @param view The view to capture.
   */
  void screenShareStart(final View view);

  /**
   * Stop the screen sharing, also called screen capturing.
   */
  void screenShareStop();

  /**
   * Start the audio.
   */
  void audioStart();

  /**
   * Stop the audio.
   */
  void audioStop();

  /**
   * Set the video source.
   *
   * @param source The video source.
   */
  void setVideoSource(final VideoSource source);

  void setInVideoProfile(VideoProfile profile);

  /**
   * Get the VideoSource value.
   *
   * @return Video source value.
   */
  VideoSource getVideoOutSource();

  /**
   * Get the size of current video out display.
   *
   * @return The size of video out that contains video out width and height.
   */
  Size getVideoOutSize();

  /**
   * Get the size of the video in at the given index.
   *
   * @param idx The index of the video in.
   * @return The size of the video in.
   */
  Size getVideoInSize(int idx);

  /**
   * Get the size of the screen share in.
   *
   * @return The size of the screen share in.
   */
  Size getScreenShareInSize();

  /**
   * Get the display name for contact of given UID.
   *
   * @param uid The UID.
   * @return The contact display name.
   */
  String getContactDisplayName(final int uid);

  /**
   * @param uid The uid.
   * @return The contact.
   */
  Contact getContact(final int uid);

  /**
   * @return The contact which represents you.
   */
  Contact getMyself();

  /**
   * Get the state of receiving of video.
   *
   * @return {@code true} when receiving, otherwise {@code false}
   */
  boolean isReceivingVideo();

  /**
   * Get the state of receiving of screen sharing.
   *
   * @return {@code true} when receiving, otherwise {@code false}
   */
  boolean isReceivingScreenShare();

  /**
   * Get the state of sending of video.
   *
   * @return {@code true} when sending, otherwise {@code false}
   */
  boolean isSendingVideo();

  /**
   * Get the state of sending of screen sharing.
   *
   * @return {@code true} when sending, otherwise {@code false}
   */
  boolean isSendingScreenShare();

  /**
   * Get the state of screen capturing.
   *
   * @return {@code true} when capturing, otherwise {@code false}
   */
  boolean isCapturingScreen();

  /**
   * Get the state of sending of audio.
   *
   * @return {@code true} when sending, otherwise {@code false}
   */
  boolean isSendingAudio();

  /**
   * @return The scale mode. One of: <code>ScaleMode.FIT</code> or <code>ScaleMode.CROP</code> or <code>ScaleMode.MANUAL</code>.
   */
  @Deprecated
  ScaleMode getScaleMode();

  /**
   * Set the scale mode.
   *
   * @param scaleMode One of <code>ScaleMode.FIT</code> or <code>ScaleMode.CROP</code> or <code>ScaleMode.MANUAL</code>.
   */
  @Deprecated
  void setScaleMode(final ScaleMode scaleMode);

  /**
   * Set if the video in filter bitmap is enabled or not.
   *
   * @param filter <code>true</code> to enable bitmap filtering.
   */
  void setVideoInFilterBitmap(boolean filter);

  /**
   * Set a video in view.
   *
   * @param view The view.
   * @param idx  The index of the view.
   */
  void setVideoIn(VideoInFrame view, int idx);

  /**
   * Remove the video in view.
   *
   * @param idx The index of view.
   */
  void removeVideoIn(int idx);

  /**
   * Get the VideoInFrame previously set.
   *
   * @param idx The video index.
   * @return The VideoInFrame.
   */
  VideoInFrame getVideoIn(int idx);

  /**
   * Set a screen sharing view.
   *
   * @param view The view.
   */
  void setScreenShareIn(final ScreenShareInFrame view);

  /**
   * Get the ScreenShareInFrame previously set.
   *
   * @return The ScreenShareInFrame.
   */
  ScreenShareInFrame getScreenShareIn();

  /**
   * Remove the screen share in view.
   */
  void removeScreenShareIn();

  /**
   * Set a video out view.
   *
   * @param view The view.
   */
  void setVideoOut(final VideoOutFrame view);

  /**
   * Get the VideoOutFrame previously set.
   *
   * @return The VideoOutFrame.
   */
  VideoOutFrame getVideoOut();

  /**
   * Remove the video out view.
   */
  void removeVideoOut();

  /**
   * Get the call duration.
   *
   * @return The duration.
   */
  long getCallDuration();

  /**
   * Set the audio route.
   *
   * @param audioRoute The audio route.
   */
  void setAudioRoute(AudioRoute audioRoute);

  /**
   * Get the audio route.
   *
   * @return the audio route.
   */
  AudioRoute getAudioRoute();

  /**
   * Pause the call.
   */
  void pause();

  /**
   * Resume the call.
   */
  void resume();

  /**
   * Resume the call with new audio/video options.
   *
   * @param options The options.
   */
  void resume(StartingOptions options);

  /**
   * Get the registered/used SIP Id.
   *
   * @return The SIP Id.
   */
  String getSipId();

  /**
   * Check if it's a conference call.
   *
   * @return {@code true} if it's a conference call, otherwise {@code false}.
   */
  boolean isConference();

  /**
   * Get the list of contacts floors.
   *
   * @return The list of floors.
   */
  int[] getFloorList();

  /**
   * Get the list of conference contacts.
   *
   * @return The list of all of conferenced contacts.
   */
  ArrayList<Contact> getContacts();

  /**
   * Get the current call status.
   *
   * @return The current call status.
   */
  CallStatus getStatus();

  /**
   * The reason for call termination.
   *
   * @return Reason for call ending.
   */
  TerminationCause getTerminationCause();

  /**
   * Hangup the call.
   */
  void hangup();

  /**
   * The unique call id.
   *
   * @return Unique call ID.
   */
  int getCallId();

  /**
   * The call type.
   *
   * @return One of:
   * <ul>
   * <li><code>OUTBOUND_CALL</code></li>
   * <li><code>INBOUND_CALL</code></li>
   * <li><code>HOSTED_CONFERENCE</code></li>
   * <li><code>JOINED_CONFERENCE</code></li>
   * </ul>
   * @see Call.CallType
   */
  CallType getCallType();

  /**
   * Get the actual video in profile.
   *
   * @param position The position of the video in.
   */
  VideoProfile getVideoInProfile(int position);

  /**
   * Get the actual video out profile.
   */
  VideoProfile getVideoOutProfile();

  /**
   * Returns <code>true</code> if this call is over WebRTC.
   *
   * @return <code>true</code> otherwise <code>false</code>.
   */
  boolean isWebRTC();

  /**
   * Returns <code>true</code> if this call has driver.
   *
   * @return <code>true</code> otherwise <code>false</code>.
   */
  boolean isDriver();

  /**
   * Prevent any change of the video out profile.
   */
  void lockVideoOutProfile();

  /**
   * Unlock the video out profile. See {@link Call#lockVideoOutProfile()}
   */
  void unlockVideoOutProfile();

  /**
   * Returns <code>true</code> if the video out profile has been locked. See {@link Call#lockVideoOutProfile()}.
   *
   * @return <code>true</code> if video out profile has been locked otherwise <code>false</code>.
   */
  boolean isVideoOutProfileLocked();

  /**
   * Enable/disable flash.
   *
   * @param enable <code>true</code> for enable otherwise <code>false</code>.
   * @return <code>true</code> if the flash has been enabled/disabled otherwise <code>false</code>.
   */
  boolean setFlashEnabled(boolean enable);

  /**
   * Returns <code>true</code> if flash is enabled otherwise <code>false</code>.
   *
   * @return <code>true</code> if flash is enabled otherwise <code>false</code>.
   */
  boolean isFlashEnabled();

  /**
   * Returns <code>true</code> if flash is available, otherwise <code>false</code>.
   *
   * @return <code>true</code> if flash is available, otherwise <code>false</code>.
   */
  boolean isFlashAvailable();

  /**
   * Enable/disable auto focus.
   *
   * @param enable <code>true</code> for enable otherwise <code>false</code>.
   * @return <code>true</code> if auto focus is enabled/disabled.
   */
  boolean setAutoFocusEnabled(boolean enable);

  /**
   * Returns <code>true</code> is auto focus is enabled otherwise <code>false</code>
   *
   * @return <code>true</code> is auto focus is enabled otherwise <code>false</code>
   */
  boolean isAutoFocusEnabled();

  /**
   * Returns <code>true</code> is auto focus is available otherwise <code>false</code>
   *
   * @return <code>true</code> is auto focus is available otherwise <code>false</code>
   */
  boolean isAutoFocusAvailable();

  /**
   * Returns <code>true</code> if all contacts are muted.
   *
   * @return <code>true</code> if all contacts are muted otherwise <code>false</code>.
   */
  boolean isAllMute();

  /**
   * Returns <code>true</code> if all contacts are deafen otherwise <code>false</code>.
   *
   * @return <code>true</code> if all contacts are deafen otherwise <code>false</code>.
   */
  boolean isAllDeafen();

  /**
   * Mute action for all contacts.
   *
   * @param mute <code>true</code> to put in mute otherwise <code>false</code>.
   */
  void muteAll(boolean mute);

  /**
   * Deafen action for all contacts.
   *
   * @param deafen <code>true</code> to put in deafen otherwise <code>false</code>.
   */
  void deafenAll(boolean deafen);

  /**
   * Start the recording with the given name.
   *
   * @param name The recording name.
   */
  void recordingStart(String name);

  /**
   * Resume a paused recording.
   */
  void recordingResume();

  /**
   * Pauses the current recording. recordingResume continues it.
   */
  void recordingPause();

  /**
   * Ends the recording started with recordingStart.
   */
  void recordingStop();

  /**
   * Set a bookmark to keep track of a relevant point in call.
   */
  void recordingBookmark();

  /**
   * Returns <code>true</code> if this call is being recorded.
   */
  boolean isRecording();

  /**
   * Send the share pointer(cursor) position to the peer.
   *
   * @param x       The position on x axis.
   * @param y       The position on y axis.
   * @param enabled <code>true</code> to show the pointer otherwise <code>false</code>.
   */
  void sendSharePointerPosition(final float x, final float y, final boolean enabled);

  /**
   * Send the share pointer(cursor) position to the peer.
   *
   * @param x      The position on x axis.
   * @param y      The position on y axis.
   * @param action The pointer action.
   */
  void sendSharePointerPosition(final float x, final float y, final int action);

  /**
   * Pause the video.
   */
  boolean videoPause();

  /**
   * Resume the paused video before.
   */
  boolean videoResume();

  /**
   * Check if the video is paused.
   *
   * @return Returns <code>true</code> if the video is paused.
   */
  boolean isVideoPaused();

  /**
   * Sends data to this call.
   *
   * @param data A byte array containing the data.
   */
  @Deprecated
  boolean sendData(final byte[] data);

  /**
   * Sets if choose thumbnail layout.
   *
   * @param enabled <code>true</code> otherwise <code>false</code>.
   */
  void setThumbnailOnly(boolean enabled);

  /**
   * Returns <code>true</code> if thumbnail layout is choose otherwise <code>false</code>.
   *
   * @return <code>true</code> if thumbnail layout is choose otherwise <code>false</code>.
   */
  boolean isThumbnailOnly();

  /**
   * Start screen capturing.
   *
   * @param context    The application context.
   * @param intent     The application result intent.
   * @param resultCode The result code.
   */
  void startScreenCapture(Context context, Intent intent, int resultCode);

  /**
   * Stop screen capturing.
   *
   * @param context The application context.
   */
  void stopScreenCapture(Context context);

  /**
   * Retrieve the call Statistics.
   *
   * @return call stats
   */
  Stats stats();

}
