/*
 * Each CallImpl holds the Java-side state of one call and links the public Call API with native
 * code. API methods check the call's state, then send integer control codes or other requests
 * through native methods. The native side reports back through the protected receivers
 * (setCallStatus, setSendingVideo, setReceivingVideo, setReceivingScreenShare, updateParticipants,
 * updateFloorList), which update fields and fire events on Rtcc.eventBus(). Views are held only
 * through WeakReferences, and the incoming bitmaps are shared with rtcc (jni_videoBitmaps,
 * jni_screenShareBitmap). Outgoing screen share has two paths: a View drawn by a one-second Timer,
 * or a MediaProjection capture read through an ImageReader. An ENDED_* status runs reset(), which
 * stops the threads and releases every bitmap, reference and capture resource.
 */
package net.midanex.sdk.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;
import net.midanex.sdk.Logger;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.FloorListEvent;
import net.midanex.sdk.event.call.ParticipantListEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenShareInEvent;
import net.midanex.sdk.event.call.ScreenShareOutEvent;
import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoInEvent;
import net.midanex.sdk.event.call.VideoOutEvent;
import net.midanex.sdk.exception.RtccUnsupportedOperationException;
import net.midanex.sdk.impl.network.NetworkType;
import net.midanex.sdk.view.ScreenShareInFrame;
import net.midanex.sdk.view.VideoInFrame;
import net.midanex.sdk.view.VideoOutFrame;
import net.midanex.sdk.view.VideoOutSurface;

/**
 * Several mutators are synchronized on this instance, while most getters read fields without
 * locking.
 */
public final class CallImpl implements Call {

	//================================================================================
	// Fields
	//================================================================================

	private static Logger logger = Logger.get(Logger.LoggerType.CALL);

	/**
	 * Passed to the native calls that take an id (mute, call controls, screen share frames), so
	 * the native side can tell which call is meant.
	 */
	protected final int callId;
	protected final RtccImpl rtcc;
	private final CallType callType;
	/**
	 * Stays null until setSipId runs. Every assignment also fires a SipEvent.
	 */
	private String sipId;
	/**
	 * Changes only when nConfThumbnailOnly reports success, so it follows what the native side
	 * accepted rather than what was last requested.
	 */
	private boolean thumbnailOnly;
	/**
	 * Remote contacts keyed by contact id. The local contact is kept apart in myself. Outside
	 * conferences, the remote contact is looked up under key 0.
	 */
	protected final SparseArray<ContactImpl> participants = new SparseArray<>();
	/**
	 * Participant ids without the local id, in the order the native side gave. It starts as an
	 * empty array and is set to null by reset().
	 */
	private int[] floorList;
	protected final ContactImpl myself;
	/**
	 * Changed only through setReceivingVideo. updateReceivingVideo recomputes it from the
	 * participants' hasVideo flags.
	 */
	private boolean receivingVideo;
	protected boolean receivingScreenShare;
	/**
	 * Points at the surface of the remote contact, or of the first floor entry in a conference.
	 * refreshFloorListener rebuilds it.
	 */
	protected WeakReference<VideoInSurface> floorListenerRef;
	private CallThread videoThread;
	private CallThread screenShareThread;
	protected boolean sendingVideo;
	/**
	 * Records only the last lock or unlock request. The result of the native control call is not
	 * consulted.
	 */
	private boolean videoOutProfileLocked;
	protected VideoProfile videoProfile = VideoProfile.SD;
	private WeakReference<VideoOutFrame> videoOutFrameRef;
	private WeakReference<VideoOutSurface> videoOutSurfaceRef;
	protected VideoSource videoSource = VideoSource.FRONT;
	/**
	 * Cleared to null whenever setSendingVideo(false) runs and when the call ends.
	 */
	protected Size videoOutSize;
	private WeakReference<ScreenShareInFrame> screenShareInFrameRef;
	protected WeakReference<ScreenShareInSurface> screenShareInSurfaceRef;
	protected Size screenShareInSize;
	protected boolean sendingScreenShare;
	/**
	 * True by default. applyStartingOptions turns it off when the options disable audio.
	 */
	private boolean sendingAudio = true;
	private boolean recording;
	private WeakReference<View> screenShareOutViewRef;
	/**
	 * Created on the UI thread by setSendingScreenShare. Cancelled by releaseScreenShareOut.
	 */
	protected Timer screenShareTimer;
	/**
	 * Bitmap and canvas are reused between frames of sendScreenShareFrame. They are recreated only
	 * when the target size changes.
	 */
	private Bitmap screenShareBitmap;
	private Canvas screenShareCanvas;
	/**
	 * webRtc and driver are set by the ACTIVE_WEBRTC and ACTIVE_DRIVER statuses. They are never
	 * cleared within this class.
	 */
	private boolean webRtc;
	private boolean driver;
	/**
	 * Recomputed in updateParticipant. Both are true only when every participant is muted or
	 * deafened.
	 */
	private boolean allMute;
	private boolean allDeafen;
	/**
	 * -1 means not set. startTime is fixed by the first secondary ACTIVE callback and endTime by
	 * the ENDED status.
	 */
	private long startTime = -1;
	private long endTime = -1;

	protected boolean videoInFilterBitmap;
	/**
	 * Read by the synchronized getStatus and written by the synchronized setCallStatus. reset()
	 * also writes it, while setCallStatus holds the lock.
	 */
	private CallStatus status;
	private TerminationCause terminationCause;
	/**
	 * Set by hangup() so that a later ENDED_LOCAL status reports LOCAL rather than UNEXPECTED.
	 */
	private boolean locallyTerminated = false;

	//================================================================================
	// Constructor
	//================================================================================

	protected CallImpl(RtccImpl rtcc, int callId, String sipId, int callType, StartingOptions options, boolean outbound) {
		logger.d("Call(callId=%d, name=%s, type=%s, options=%s)", callId, sipId, callType, options);
		// The status is set before the constructor's final StatusEvent, so listeners see CREATED.
		status = CallStatus.CREATED;
		this.rtcc = rtcc;
		this.callId = callId;
		// The local contact starts with id -1 until updateFloorList fetches the real id from
		// native code.
		this.myself = new ContactImpl(-1, rtcc.displayName, true, this);
		// An empty array rather than null, so getFloorList returns something usable before the
		// first floor update.
		this.floorList = new int[0];

		switch (callType) {
			// These two type values map to the conference types. Any other value is a one-to-one
			// call, inbound or outbound according to the outbound flag.
			case CommonUtils.CallConstants.JOINED_CONFERENCE:
				this.callType = CallType.JOINED_CONFERENCE;
				break;
			case CommonUtils.CallConstants.HOSTED_CONFERENCE:
				this.callType = CallType.HOSTED_CONFERENCE;
				break;
			default:
				this.callType = outbound ? CallType.OUTBOUND_CALL : CallType.INBOUND_CALL;
				break;
		}

		// Runs after callId is assigned, because disabling audio sends nCallSetMute with this
		// call's id.
		applyStartingOptions(options);

		// Fired last, so listeners that query the call see the type, options and status already
		// set.
		Rtcc.eventBus().fire(new StatusEvent(this, getStatus()));
	}

	/**
	 * Null options keep the defaults: audio on and the FRONT source. The video profile and
	 * video-enabled options are applied only by resume, not here.
	 */
	private void applyStartingOptions(StartingOptions options) {
		if (options == null) return;
		if (!options.audioEnabled) {
			sendingAudio = false;
			nCallSetMute(callId, true);
		}
		videoSource = options.videoSource;
	}

	//================================================================================
	// Getters
	//================================================================================


	@Override
	public int getCallId() {
		return callId;
	}

	@Override
	public synchronized CallStatus getStatus() {
		return status;
	}

	@Override
	public String getContactDisplayName(int contactId) {
		// getContact also matches the local contact, so this returns the local display name for
		// the local id.
		Contact contact = getContact(contactId);
		if (contact == null) return null;
		return contact.getDisplayName();
	}

	@Override
	public Size getVideoInSize(int contactId) {
		Contact contact = getContact(contactId);
		if (contact == null) return null;
		return contact.getVideoSize();
	}

	@Override
	public Size getVideoOutSize() {
		return videoOutSize;
	}

	@Override
	public Size getScreenShareInSize() {
		return screenShareInSize;
	}

	@Override
	public long getCallDuration() {
		// The duration stays 0 until the call first becomes fully active, and stops when it ends.
		return startTime == -1 ? 0 : (endTime == -1 ? System.currentTimeMillis() : endTime) - startTime;
	}

	@Override
	public AudioRoute getAudioRoute() {
		// The audio route belongs to rtcc as a whole, not to this call, so both methods forward to
		// it.
		return rtcc.getAudioRoute();
	}

	@Override
	public void setAudioRoute(AudioRoute audioRoute) {
		logger.d("setAudioRoute(audioRoute=%s)", audioRoute);
		if (audioRoute == null) {
			logger.e("audioRoute must not be null");
			return;
		}
		rtcc.setAudioRoute(audioRoute);
	}

	@Override
	public boolean isAllMute() {
		// The conference check only logs here, and the flag is returned either way. isAllDeafen
		// behaves the same.
		checkConference(true);
		return allMute;
	}

	@Override
	public boolean isAllDeafen() {
		checkConference(true);
		return allDeafen;
	}

	@Override
	public int[] getFloorList() {
		// Returns the field itself, not a copy. After reset() it is null even for a conference.
		if (!checkConference(true)) return null;
		return floorList;
	}

	@Override
	public CallType getCallType() {
		return callType;
	}

	@Override
	public boolean isConference() {
		return callType == CallType.HOSTED_CONFERENCE || callType == CallType.JOINED_CONFERENCE;
	}

	@Override
	public ArrayList<Contact> getContacts() {
		// Builds a new list on each call. The list does not contain the local contact and follows
		// the SparseArray's ascending key order.
		ArrayList<Contact> contacts = new ArrayList<>(participants.size());
		for (int i = 0; i < participants.size(); i++) {
			contacts.add(participants.valueAt(i));
		}
		return contacts;
	}

	@Override
	public Contact getContact(int contactId) {
		// The local contact is checked first. Before its real id is fetched, asking for -1 returns
		// myself.
		if (contactId == myself.getId()) {
			return myself;
		}
		return participants.get(contactId);
	}

	@Override
	public Contact getMyself() {
		return myself;
	}

	@Override
	@Deprecated
	public ScaleMode getScaleMode() {
		// Deprecated. The mode is fixed at FIT, and setScaleMode only logs its argument.
		return ScaleMode.FIT;
	}

	@Override
	@Deprecated
	public void setScaleMode(ScaleMode mode) {
		logger.d("setScaleMode(%s)", mode);
	}

	/**
	 * Sets the value of {@link #getSipId()} and fires a {@link SipEvent}.
	 */
	protected void setSipId(String value) {
		this.sipId = value;
		Rtcc.eventBus().fire(new SipEvent(this, sipId));
	}

	@Override
	public String getSipId() {
		return sipId;
	}

	//================================================================================
	// Actions
	//================================================================================

	/**
	 * Requires to be a {@link #isConference() conference}, and {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void muteAll(boolean mute) {
		logger.d("muteAll(%b)", mute);
		// The conference check runs before the admin check. Each one logs and stops on failure, so
		// no control is sent.
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		// -1 targets every participant
		sendConferenceControl(-1, mute ? ConferenceControl.MUTEALL : ConferenceControl.UNMUTEALL);
	}

	/**
	 * Requires to be a {@link #isConference() conference}, and {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void deafenAll(boolean deafen) {
		logger.d("deafenAll(%b)", deafen);
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		// -1 targets every participant
		sendConferenceControl(-1, deafen ? ConferenceControl.DEAFENALL : ConferenceControl.UNDEAFENALL);
	}

	@Override
	public boolean videoPause() {
		logger.d("videoPause()");
		// Returns false when the surface is gone or refuses the pause. The VideoOutEvent is fired
		// only on success, and videoResume works the same way.
		VideoOutSurface surface = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (surface == null || !surface.videoPause()) return false;
		Rtcc.eventBus().fire(new VideoOutEvent(this, false, true, false));
		return true;
	}

	@Override
	public boolean videoResume() {
		logger.d("videoResume()");
		VideoOutSurface surface = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (surface == null || !surface.videoResume()) return false;
		Rtcc.eventBus().fire(new VideoOutEvent(this, false, false, true));
		return true;
	}

	@Override
	public boolean isVideoPaused() {
		VideoOutSurface surface = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (surface == null || !surface.isVideoPaused()) return false;
		return true;
	}

	@Override
	public void setVideoInFilterBitmap(boolean filter) {
		logger.d("setVideoInFilterBitmap(%b)", filter);
		this.videoInFilterBitmap = filter;
	}

	@Override
	public boolean sendData(byte[] data) {
		// The result of sendInBand is not consulted, so true only means the data was handed to
		// rtcc's data channel.
		logger.d("sendData(data=%d)", data == null ? -1 : data.length);
		rtcc.dataChannel().sendInBand(data);
		return true;
	}

	@Override
	public TerminationCause getTerminationCause() {
		// Null until an ENDED_REMOTE or ENDED_LOCAL status arrives.
		return terminationCause;
	}

	/**
	 * capturingScreen is true from the first startScreenCapture until releaseScreenCapture. The
	 * projection, display and reader below live for that same period.
	 */
	private boolean capturingScreen = false;
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;
	ImageReader imageReader;
	int frameCount;

	@Override
	public void startScreenCapture(final Context context, Intent permissionIntent, int resultCode) {
		// STARTSHARE is sent on every call of this method, including calls made only to resize a
		// running capture.
		sendCallControl(CallControl.STARTSHARE);

		// The listener sends frames through the call that Rtcc reports as current at this moment,
		// captured once here.
		CallImpl currentCall = (CallImpl) Rtcc.instance().getCurrentCall();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		// Real metrics cover the whole display, including system decorations, so the capture
		// matches the physical screen size.
		defaultDisplay.getRealMetrics(metrics);

		Log.d("", "Recording Metrics: " + metrics.widthPixels + "x" + metrics.heightPixels + " density:" + metrics.densityDpi + " (" + metrics.density + ")");
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

		android.util.Size imageSize;
		// Screens within 1920x1080 on both sides are captured at native size. A square 1200x1200
		// screen has a short side above 1080, so it takes the portrait branch and becomes
		// 1080x1080.
		if (longSide <= 1920 && shortSide <= 1080) {
			imageSize = new android.util.Size(metrics.widthPixels, metrics.heightPixels);
		} else if (metrics.widthPixels > metrics.heightPixels) {// Landscape
			// Landscape example: 2560x1440 gives ratio max(1.333, 1.333), so the capture is
			// 1920x1080.
			float ratio = Math.max(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f);
			imageSize = new android.util.Size(Math.round(metrics.widthPixels / ratio), Math.round(metrics.heightPixels / ratio));
		} else {
			// Portrait example: 1440x3040 gives ratio max(1.333, 1.583) = 1.583, so the capture is
			// 909x1920.
			float ratio = Math.max(metrics.widthPixels / 1080f, metrics.heightPixels / 1920f);
			imageSize = new android.util.Size(Math.round(metrics.widthPixels / ratio), Math.round(metrics.heightPixels / ratio));
		}

		int width = imageSize.getWidth();
		int height = imageSize.getHeight();

		Log.d("", "Recording using: " + width + "x" + height);

		// On a repeat call, the projection is kept and only the reader and virtual display are
		// replaced to match the new size.
		if (this.capturingScreen) {
			// Only adjust image
			imageReader.close();
			virtualDisplay.release();
		} else {
			// Create everything
			this.capturingScreen = true;
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// The intent and result code come from the user's screen capture consent. They build
			// the projection only on the first start.
			mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, permissionIntent);
			// Android 14 and later make no virtual display for a projection without a callback.
			mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);

			// The frame counter restarts only on a fresh capture, not on a resize.
			frameCount = 0;
		}

		// RGBA_8888 with at most two images, so one image can be processed while the next is
		// produced.
		imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		// The no-argument Handler binds to the calling thread's Looper, so this method must run on
		// a thread that has one.
		imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			// State private to this listener. lastFrameTime starts at 0, so the first frame always
			// passes the throttle.
			private final Object lock = new Object();
			private long lastFrameTime;
			private Bitmap reusableBitmap;

			@Override
			public void onImageAvailable(ImageReader reader) {
				synchronized (lock) {
					long currentTime = System.currentTimeMillis();
					long deltaTime = currentTime - lastFrameTime;

					// Example: a frame 500 ms after the last sent one is dropped. A frame 1200 ms
					// after it is sent.
					if (deltaTime < 1000) {
						Log.d("", "droping frame " + deltaTime + "ms");
						// At most one frame per second: discard the pending image later
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									// The reader may have been released before the delayed task
									// runs, hence the null check.
									try (Image image = imageReader == null ? null : imageReader.acquireLatestImage()) {
										if (image == null) return;
									}
								} catch (Exception e) {
									Log.e("", "Exception", e);
								}
							}
						}, 1000);
						return;
					}

					try {
						// try-with-resources closes the Image on every path, which gives its
						// buffer back to the reader.
						try (Image image = imageReader == null ? null : imageReader.acquireLatestImage()) {
							if (image == null) return;

							// RGBA_8888 images have a single plane holding all pixels.
							Image.Plane plane = image.getPlanes()[0];
							Log.d("", "w:" + image.getWidth() + "  h:" + image.getHeight() + " readerW:" + imageReader.getWidth() + " readerH:" + imageReader.getHeight() + " pxStride:" + plane.getPixelStride() + " rowStride:" + plane.getRowStride());
							ByteBuffer byteBuffer = plane.getBuffer();
							byteBuffer.rewind();
							// The bitmap width includes row padding. For example, rowStride 4352
							// and pixelStride 4 give w 1088 for a 1080-wide image, so w*h*4
							// matches the buffer size copyPixelsFromBuffer reads.
							int w = plane.getRowStride() / plane.getPixelStride();
							int h = height;
							// The bitmap is recreated only when the padded size changes, and the
							// old one is recycled first.
							if (reusableBitmap == null || reusableBitmap.getWidth() != w || reusableBitmap.getHeight() != h) {
								if (reusableBitmap != null) reusableBitmap.recycle();
								reusableBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
							}
							reusableBitmap.copyPixelsFromBuffer(byteBuffer);

							// The padded bitmap goes out together with the visible width, height
							// and row stride.
							currentCall.nCallSendScreenShareFrameAsBitmapOverride(currentCall.getCallId(), reusableBitmap, width, height, plane.getRowStride());
							Log.d("", "Image sent " + w + "x" + h);
							// The throttle window starts only after a successful send. A frame
							// that fails does not delay the next one.
							lastFrameTime = currentTime;
							frameCount++;
						}

					} catch (Exception e) {
						// Exceptions are logged and swallowed, so the listener keeps receiving
						// later images.
						Log.e("", "Exception", e);
					}
				}
			}
		}, new Handler());

		// The virtual display is sized to the scaled image, uses the real screen density, and
		// renders into the reader's surface.
		virtualDisplay = mediaProjection.createVirtualDisplay(
				"screen-capture",
				width,
				height,
				metrics.densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
				imageReader.getSurface(),
				null,
				null);
	}

	@Override
	public void stopScreenCapture(Context context) {
		// STOPSHARE is sent before the local capture resources are freed.
		sendCallControl(CallControl.STOPSHARE);
		releaseScreenCapture();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void releaseScreenCapture() {
		if (imageReader != null) {
			// The listener is detached before the reader is closed, so no callback runs against a
			// closed reader.
			imageReader.setOnImageAvailableListener(null, null);
			imageReader.close();
			imageReader = null;
		}
		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		capturingScreen = false;
	}

	@Override
	public boolean isCapturingScreen() {
		return capturingScreen;
	}

	@Override
	public Stats stats() {
		// The timestamp is set on the Java side. The static native call then fills the rest
		// without any call id.
		Stats stats = new Stats();
		stats.timestamp = System.currentTimeMillis();
		nGetCallStats(stats);
		return stats;
	}

	/**
	 * Sends a {@link CallControl control} to this call.
	 */
	protected final boolean sendCallControl(CallControl control) {
		// A null control returns false without reaching native code. Otherwise the native result
		// is returned.
		if (control == null) return false;
		return nCallSendControl(control.code, callId);
	}

	/**
	 * Sends a {@link ConferenceControl control} to the given participant of this call.
	 */
	protected final boolean sendConferenceControl(int participantId, ConferenceControl control) {
		// The participant id goes to native code as given, and -1 addresses every participant.
		// This call's id is not passed.
		if (control == null) return false;
		return nConfSendControl(control.code, participantId);
	}

	//================================================================================
	// Receivers
	//================================================================================

	/**
	 * Sets {@link #isSendingVideo()} to true or false.<br />
	 * Starts or stops the camera preview of the video out surface.
	 * Fires the appropriate {@link VideoOutEvent event}.
	 */
	protected final void setSendingVideo(final boolean sending) {
		// Receiver for the native side. Camera work is posted to the surface's UI thread, and only
		// when the flag actually changes.
		logger.d("setSendingVideo(sendingVideo=%b)", sending);
		if (sending != sendingVideo) {
			sendingVideo = sending;
			final VideoOutSurface surface = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
			if (surface != null) {
				surface.postOnUi(new Runnable() {
					@Override
					public void run() {
						if (sending) {
							surface.startPreviewCamera();
							return;
						}
						surface.stopPreviewCamera(true);
					}
				});
			}
		}
		// The size is cleared and the event is fired even when the flag did not change, for
		// example on a repeated false.
		if (!sending) {
			videoOutSize = null;
		}
		Rtcc.eventBus().fire(new VideoOutEvent(this, sending, false, false));
	}

	/**
	 * Sets {@link #isReceivingVideo()} to true or false.<br />
	 * Starts or stops the {@link CallThread video} and clears the
	 * {@link RtccImpl#jni_videoBitmaps cached bitmaps} when stopping.
	 * Fires the appropriate {@link VideoInEvent event}.
	 */
	protected synchronized void setReceivingVideo(boolean receivingVideo) {
		logger.d("setReceivingVideo(receiving=%b)", receivingVideo);
		// In one-to-one calls, the remote contact's flag and surface visibility are updated on
		// every call, before the no-change check below.
		if (!isConference()) {
			ContactImpl remote = (ContactImpl) getContact(0);
			if (remote != null) {
				remote.hasVideo = receivingVideo;
				VideoInSurface surface = remote.surface == null ? null : remote.surface.get();
				if (surface != null) {
					if (receivingVideo) surface.show();
					else surface.hide();
				}
			}
		}

		// Thread work and the VideoInEvent happen only when the value changes.
		if (receivingVideo == this.receivingVideo) return;
		this.receivingVideo = receivingVideo;

		if (receivingVideo) {
			// Any old thread is stopped first, so at most one video thread exists.
			stopVideoThread();
			// 1: video thread
			videoThread = new CallThread(1, rtcc, this);
			videoThread.start();
		} else {
			stopVideoThread();
		}

		if (!receivingVideo) {
			// Cleanup video IN bitmaps when video IN stops
			for (int i = 0; i < rtcc.jni_videoBitmaps.size(); i++) {
				rtcc.jni_videoBitmaps.valueAt(i).recycle();
			}
			rtcc.jni_videoBitmaps.clear();
		}

		Rtcc.eventBus().fire(new VideoInEvent(this, receivingVideo));
	}

	/**
	 * Only interrupts the thread. It does not wait for it to finish.
	 */
	private void stopVideoThread() {
		if (videoThread != null) {
			videoThread.interrupt();
			videoThread = null;
		}
	}

	private void stopScreenShareThread() {
		if (screenShareThread != null) {
			screenShareThread.interrupt();
			screenShareThread = null;
		}
	}

	/**
	 * Sets {@link #isReceivingScreenShare()} to true or false.<br />
	 * Starts or stops the {@link CallThread screen share}.
	 * Fires the appropriate {@link ScreenShareInEvent event}.
	 */
	protected synchronized void setReceivingScreenShare(boolean receiving) {
		logger.d("setReceivingScreenShare(receiving=%b)", receiving);
		// Unlike setReceivingVideo, there is no check for an unchanged value, so a repeated true
		// restarts the thread and fires the event again.
		this.receivingScreenShare = receiving;

		ScreenShareInSurface surface = screenShareInSurfaceRef == null ? null : screenShareInSurfaceRef.get();
		if (receiving) {
			if (surface != null) surface.show();

			stopScreenShareThread();
			// 2: screen share thread
			screenShareThread = new CallThread(2, rtcc, this);
			screenShareThread.start();
		} else {
			// Clear previous frame metadata
			screenShareInSize = null;

			if (surface != null) surface.hide();

			stopScreenShareThread();
			// The shared bitmap is released after the thread has been interrupted.
			releaseScreenShareBitmap();
		}
		Rtcc.eventBus().fire(new ScreenShareInEvent(this, receiving));
	}

	private void releaseScreenShareBitmap() {
		// The bitmap on rtcc is recycled only if it is not already recycled, then dropped.
		if (rtcc.jni_screenShareBitmap != null) {
			if (!rtcc.jni_screenShareBitmap.isRecycled())
				rtcc.jni_screenShareBitmap.recycle();
			rtcc.jni_screenShareBitmap = null;
		}
	}

	protected final synchronized void setCallStatus(int status) {
		// Maps the native CallConstants codes to CallStatus values. Most branches break to the
		// StatusEvent at the end, while the recording and unknown codes return early.
		logger.d("setCallStatus(status=%s)", CommonUtils.constantNameOrHex(status, CallStatus.class));
		// The termination cause is set before the switch, so it is already in place when the ENDED
		// StatusEvent fires. With ENDED_LOCAL, LOCAL is chosen only if hangup() was called earlier.
		if (status == CommonUtils.CallConstants.ENDED_REMOTE) {
			terminationCause = TerminationCause.REMOTE;
		}
		if (status == CommonUtils.CallConstants.ENDED_LOCAL) {
			terminationCause = locallyTerminated ? TerminationCause.LOCAL : TerminationCause.UNEXPECTED;
		}
		switch (status) {
			case CommonUtils.CallConstants.RINGING:
				this.status = CallStatus.RINGING;
				break;
			case CommonUtils.CallConstants.ACTIVE:
				// No StatusEvent is fired here. The event for ACTIVE comes from the secondary
				// callback (ACTIVE_WEBRTC or ACTIVE_DRIVER), which leaves status unchanged and falls
				// through to the event at the end.
				logger.d("Waiting for secondary ACTIVE callback");
				this.status = CallStatus.ACTIVE;
				rtcc.setCurrentCall(this);
				return;
			case CommonUtils.CallConstants.ACTIVE_WEBRTC:
			case CommonUtils.CallConstants.ACTIVE_DRIVER: {
				// These statuses leave the status field alone, so the StatusEvent at the end
				// carries the ACTIVE status set earlier.
				if (status == CommonUtils.CallConstants.ACTIVE_WEBRTC) {
					webRtc = true;
				}
				if (status == CommonUtils.CallConstants.ACTIVE_DRIVER) {
					driver = true;
				}
				// Only the first secondary ACTIVE callback sets the start time. A later one, after
				// PAUSED for example, keeps it, so the duration includes paused time.
				if (startTime == -1) {
					startTime = System.currentTimeMillis();
				}

				Context context = rtcc.appContext;
				NetworkType connectionType = NetworkType.UNKNOWN;
				// Without the network-state permission the type stays UNKNOWN, but the carrier
				// name below is still read and sent.
				if (context.checkPermission("android.permission.ACCESS_NETWORK_STATE", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
					NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
						switch (activeNetworkInfo.getType()) {
							case ConnectivityManager.TYPE_MOBILE:
								// Any TelephonyManager network type not listed leaves the type UNKNOWN.
								switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
									case TelephonyManager.NETWORK_TYPE_GPRS:
									case TelephonyManager.NETWORK_TYPE_EDGE:
									case TelephonyManager.NETWORK_TYPE_CDMA:
									case TelephonyManager.NETWORK_TYPE_1xRTT:
									case TelephonyManager.NETWORK_TYPE_IDEN:
									case TelephonyManager.NETWORK_TYPE_GSM:
										connectionType = NetworkType.MOBILE_2G;
										break;
									case TelephonyManager.NETWORK_TYPE_UMTS:
									case TelephonyManager.NETWORK_TYPE_EVDO_0:
									case TelephonyManager.NETWORK_TYPE_EVDO_A:
									case TelephonyManager.NETWORK_TYPE_HSDPA:
									case TelephonyManager.NETWORK_TYPE_HSUPA:
									case TelephonyManager.NETWORK_TYPE_HSPA:
									case TelephonyManager.NETWORK_TYPE_EVDO_B:
									case TelephonyManager.NETWORK_TYPE_EHRPD:
									case TelephonyManager.NETWORK_TYPE_HSPAP:
									case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
										connectionType = NetworkType.MOBILE_3G;
										break;
									case TelephonyManager.NETWORK_TYPE_LTE:
									case TelephonyManager.NETWORK_TYPE_IWLAN:
										connectionType = NetworkType.MOBILE_4G;
										break;
									default:
										break;
								}
								break;
							case ConnectivityManager.TYPE_WIFI:
							case ConnectivityManager.TYPE_WIMAX:
							case ConnectivityManager.TYPE_ETHERNET:
								// Wi-Fi, WiMAX and Ethernet are all reported as WIFI.
								connectionType = NetworkType.WIFI;
								break;
							default:
								break;
						}
					}
				}

				String networkType = connectionType.label;
				// The operator name is read whatever the connection type, so it is sent on Wi-Fi
				// too.
				String carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
				logger.d("updateNetworkInfo(type:%s, carrier:%s)", networkType, carrierName);
				// Network info is sent to native code on every secondary ACTIVE callback.
				nCallSetNetworkInfo(networkType, carrierName);
				break;
			}
			case CommonUtils.CallConstants.ENDED_REMOTE:
			case CommonUtils.CallConstants.ENDED_LOCAL:
				this.status = CallStatus.ENDED;
				// Fixing the end time makes getCallDuration stop growing.
				endTime = System.currentTimeMillis();

				// rtcc's current call is cleared only when it is this call.
				if (rtcc.currentCall == this) {
					rtcc.setCurrentCall(null);
				}

				// reset() runs after the current call is cleared and before the ENDED StatusEvent,
				// so listeners see a released call.
				reset();

				break;
			case CommonUtils.CallConstants.PROCEEDING:
				this.status = CallStatus.PROCEEDING;
				break;
			case CommonUtils.CallConstants.PAUSED:
				this.status = CallStatus.PAUSED;
				// A paused call stops being rtcc's current call.
				if (rtcc.getCurrentCall() == this) rtcc.setCurrentCall(null);
				break;
			case CommonUtils.CallConstants.RECORDING_STARTED:
				// Recording changes fire a RecordingEvent instead of a StatusEvent.
				this.recording = true;
				Rtcc.eventBus().fire(new RecordingEvent(this, recording));
				return;
			case CommonUtils.CallConstants.RECORDING_STOPPED:
				this.recording = false;
				Rtcc.eventBus().fire(new RecordingEvent(this, recording));
				return;
			default:
				// Unknown codes are logged and fire no event.
				logger.e("setCallStatus(): Unknown call status %x", status);
				return;
		}
		Rtcc.eventBus().fire(new StatusEvent(this, this.status));
	}

	private void reset() {
		// Frees everything the call holds. Afterwards floorList, videoProfile and videoSource are
		// null, so their getters return null after the call ends.
		logger.d("destroy()");

		// The threads are stopped before the bitmaps they work with are recycled further down.
		stopVideoThread();
		stopScreenShareThread();

		releaseScreenCapture();

		releaseScreenShareOut();
		releaseScreenShareBitmap();

		this.status = CallStatus.ENDED;

		// Each contact is reset before the map is emptied, so no removed contact keeps its view
		// state.
		this.myself.reset();
		for (int i = 0; i < participants.size(); i++) {
			participants.valueAt(i).reset();
		}
		this.participants.clear();

		if (floorListenerRef != null) {
			floorListenerRef.clear();
			floorListenerRef = null;
		}
		floorList = null;

		recording = false;
		receivingVideo = false;
		videoProfile = null;

		releaseVideoOut();//videoOutFrameRef and videoOutSurfaceRef.

		videoSource = null;
		videoOutSize = null;
		sendingVideo = false;

		releaseScreenShareIn();

		screenShareInSize = null;
		receivingScreenShare = false;
		sendingScreenShare = false;

		allMute = false;
		allDeafen = false;

		// Clear bitmap as it can be large.
		for (int i = 0; i < rtcc.jni_videoBitmaps.size(); i++) {
			Bitmap bitmap = rtcc.jni_videoBitmaps.valueAt(i);
			// Null and already-recycled entries are skipped before the cache is emptied.
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		rtcc.jni_videoBitmaps.clear();
	}

	/**
	 * Sends a command to {@link #sendCallControl(CallControl) resume} the call.
	 */
	@Override
	public final void resume() {
		// Same as resume with no options: the call starts with video and the current settings.
		this.resume(null);
	}

	/**
	 * Sends a command to {@link #sendCallControl(CallControl) resume} the call.
	 */
	@Override
	public void resume(StartingOptions options) {
		logger.d("resume(options=%s)", options);
		// Only an ACTIVE call is rejected here. Every other status passes the check.
		if (!checkNotInStatus(CallStatus.ACTIVE, false)) return;

		applyStartingOptions(options);
		// PROFILEHD is sent ahead of START when HD is requested.
		if (options != null && options.videoProfile == VideoProfile.HD)
			sendCallControl(CallControl.PROFILEHD);

		// Without options, or with video enabled, START is sent. Disabled video sends
		// STARTNOVIDEO.
		CallControl control = CallControl.START;
		if (options != null && !options.videoEnabled)
			control = CallControl.STARTNOVIDEO;

		sendCallControl(control);
	}

	/**
	 * Restarts the camera preview if video is being sent.
	 */
	private synchronized void restartVideo() {
		logger.d("restartVideo()");
		final VideoOutSurface surface = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (sendingVideo && surface != null) {
			surface.postOnUi(new Runnable() {
				@Override
				public void run() {
					surface.stopPreviewCamera(false);
					surface.startPreviewCamera();
				}
			});
		}
	}

	/**
	 * Tries to switch to the requested videoProfile.
	 * If not sending video, the output video profile will be set to the requested one.
	 */
	protected synchronized void changeOutVideoProfile(VideoProfile videoProfile) {
		logger.d("changeOutVideoProfile(profile=%s)", videoProfile);
		// The profile is stored even while paused, but the camera is restarted only when video is
		// not paused.
		if (this.videoProfile == videoProfile) return;
		this.videoProfile = videoProfile;
		if (isVideoPaused()) return;
		restartVideo();
	}

	/**
	 * The native list includes the local id, so the result has one entry fewer. For example, floor
	 * {7,3,9} with local id 3 gives {7,9}.
	 */
	protected void updateFloorList(int[] floor) {
		logger.d("updateFloorList(-->floor=%s)", floor == null ? "null" : Arrays.toString(floor));

		// A null or empty list gives an empty array and returns early, without refreshing the
		// listener or firing a FloorListEvent.
		if (floor == null || floor.length == 0) {
			this.floorList = new int[0];
			return;
		}

		// The existing array is reused when its length still fits, so listeners can receive the
		// same array instance again.
		if (this.floorList == null || this.floorList.length != floor.length - 1) {
			this.floorList = new int[floor.length - 1];
		}

		int myId = myself.id;
		// The local id is fetched from native code only once, the first time it is still -1.
		if (myId == -1) {
			myself.id = nGetMyIdInCall();
			myId = myself.id;
		}
		// Stops when either array runs out. With floor {7,9,4} and local id 3 absent, only {7,9}
		// fit in the two-slot result.
		for (int inIdx = 0, outIdx = 0; outIdx < this.floorList.length && inIdx < floor.length; ) {
			if (floor[inIdx] == myId) {
				inIdx++;// skip
				continue;
			}
			this.floorList[outIdx] = floor[inIdx];
			inIdx++;
			outIdx++;// Only increment outIdx if the two are different.
		}

		logger.d("updateFloorList(<--floor=%s)", Arrays.toString(this.floorList));

		// The listener reference is refreshed before the event, so handlers see the new floor
		// surface.
		refreshFloorListener();

		Rtcc.eventBus().fire(new FloorListEvent(this, this.floorList));
	}

	/**
	 * Updates the matching entry of the {@link #participants local participants} with the given contact data.
	 */
	protected void updateParticipant(ContactImpl updateParticipant) {
		// Ids that match no known contact are ignored. The local id updates myself.
		logger.d("updateParticipant(contact=%d)", updateParticipant.getId());
		ContactImpl contact = (ContactImpl) getContact(updateParticipant.getId());
		if (contact == null) return;
		contact.setCall(this);
		contact.applyUpdate(updateParticipant);

		int i;

		// Contacts that are null are skipped, and the local contact is not counted. With no
		// participants, both flags end up true.
		allDeafen = true;
		for (i = 0; i < participants.size(); i++) {
			ContactImpl participant = participants.valueAt(i);
			if (participant == null) continue;
			if (!participant.deafened) {
				allDeafen = false;
				break;
			}
		}

		allMute = true;
		for (i = 0; i < participants.size(); i++) {
			ContactImpl participant = participants.valueAt(i);
			if (participant == null) continue;
			if (!participant.muted) {
				allMute = false;
				break;
			}
		}

		// Only check video throughout participant list.
		updateReceivingVideo();
	}

	/**
	 * Updates the {@link #floorListenerRef} with the surface of the remote contact,
	 * or of the first contact of the {@link #floorList} in a conference.
	 */
	protected void refreshFloorListener() {
		// Outside conferences the remote contact is key 0. In a conference it is the first floor
		// entry, or null when the list is empty or null.
		if (!isConference()) {
			Contact other = getContact(0);
			floorListenerRef = other == null ? null : ((ContactImpl) other).surface;
		} else if (floorList != null && floorList.length > 0) {
			Contact firstInFloor = participants.get(floorList[0]);
			floorListenerRef = firstInFloor == null ? null : ((ContactImpl) firstInFloor).surface;
		} else {
			floorListenerRef = null;
		}
	}

	/**
	 * True when any participant has video. setReceivingVideo is called only when that changes.
	 */
	private void updateReceivingVideo() {
		boolean receivingVideo = false;
		for (int i = 0; i < participants.size(); i++) {
			Contact contact = participants.valueAt(i);
			if (contact != null && contact.hasVideo()) {
				receivingVideo = true;
				break;
			}
		}
		if (receivingVideo != this.receivingVideo) {
			setReceivingVideo(receivingVideo);
		}
	}

	/**
	 * Updates the {@link #participants local participants} with the given contacts,
	 * removing the ones that are missing.
	 */
	protected void updateParticipants(ContactImpl[] updateParticipants) {
		// Receiver for a full participant list. A null array changes nothing.
		logger.d("updateParticipants(nb=%d)", updateParticipants == null ? 0 : updateParticipants.length);
		if (updateParticipants == null) return;

		// Every current id starts out marked for removal, and each id found in the update is
		// unmarked.
		Set<Integer> idsToRemove = new HashSet<>(this.participants.size());
		for (int i = 0; i < this.participants.size(); i++) {
			idsToRemove.add(this.participants.keyAt(i));
		}

		for (int i = 0; i < updateParticipants.length; i++) {
			ContactImpl updateParticipant = updateParticipants[i];

			// Update myself.
			if (updateParticipant.myself) {
				myself.applyUpdate(updateParticipant);
				continue;
			}

			// Update participants.
			idsToRemove.remove(updateParticipant.getId());
			ContactImpl contact = participants.get(updateParticipant.getId());
			// An existing contact object is kept and updated, so views attached to it survive. New
			// contacts are stored as given.
			if (contact != null) {
				contact.setCall(this);
				contact.applyUpdate(updateParticipant);
			} else {
				updateParticipant.setCall(this);
				// SparseArray.append is fastest for increasing keys but also places keys given in
				// any order correctly.
				participants.append(updateParticipant.getId(), updateParticipant);
			}
		}

		// Cleanup missing participants.
		Iterator<Integer> idsToRemoveIt = idsToRemove.iterator();
		while (idsToRemoveIt.hasNext()) {
			int id = idsToRemoveIt.next();
			// Contacts that left give up their views before being removed.
			ContactImpl participant = participants.get(id);
			if (participant != null) {
				participant.removeView();
			}
			participants.remove(id);
		}

		// Update Floor List
		int[] floor = new int[this.participants.size()];
		for (int si = 0, ti = 0; si < updateParticipants.length && ti < floor.length; si++) {
			if (updateParticipants[si].myself) continue;
			floor[ti++] = updateParticipants[si].id;
		}
		this.floorList = floor;

		// The participant event fires before updateReceivingVideo, so a VideoInEvent may follow
		// it.
		Rtcc.eventBus().fire(new ParticipantListEvent(this, getContacts()));

		updateReceivingVideo();
	}

	//================================================================================
	// Setters
	//================================================================================

	@Override
	public void pause() {
		throw new RtccUnsupportedOperationException("Pausing a call is not yet implemented");
	}

	@Override
	public void hangup() {
		logger.d("hangup()");
		// Ignored after the call has ended. The flag is set before STOP so that the ENDED_LOCAL
		// callback finds it.
		if (!checkNotInStatus(CallStatus.ENDED, false)) return;
		locallyTerminated = true;
		sendCallControl(CallControl.STOP);
	}

	@Override
	public synchronized void videoStart() {
		logger.d("videoStart()");
		// Only checks and sends. sendingVideo changes later, when the native side calls
		// setSendingVideo.
		if (!checkSendingVideo(false)) return;
		sendCallControl(CallControl.STARTVIDEO);
	}

	@Override
	public synchronized void videoStop() {
		logger.d("videoStop()");
		if (!checkSendingVideo(true)) return;
		sendCallControl(CallControl.STOPVIDEO);
	}

	@Override
	public void audioStart() {
		logger.d("audioStart()");
		// Unlike video, the audio flag changes locally at once, next to the native mute call.
		if (!checkSendingAudio(false)) return;
		sendingAudio = true;
		nCallSetMute(callId, false);
	}

	@Override
	public void audioStop() {
		logger.w("audioStop()");
		if (!checkSendingAudio(true)) return;
		sendingAudio = false;
		nCallSetMute(callId, true);
	}

	@Override
	public boolean isSendingAudio() {
		return sendingAudio;
	}

	@Override
	public synchronized void setInVideoProfile(VideoProfile requestedProfile) {
		logger.d("setInVideoProfile(profile=%s)", requestedProfile);
		// Null profiles and conferences are rejected with a log and nothing is sent.
		if (requestedProfile == null) {
			logger.e("profile must not be null");
			return;
		}
		if (isConference()) {
			logger.e("Call must not be a conference");
			return;
		}
		switch (requestedProfile) {
			case HD:
				// HD is requested as MD
				sendCallControl(CallControl.PROFILEMD);
				break;
			// Every profile other than HD, SD included, is requested as SD.
			default:
				sendCallControl(CallControl.PROFILESD);
				break;
		}
	}

	@Override
	public VideoProfile getVideoInProfile(int contactId) {
		Contact contact = getContact(contactId);
		if (contact == null) return null;
		return contact.getVideoProfile();
	}

	@Override
	public void lockVideoOutProfile() {
		logger.d("lockVideoOutProfile()");
		// The local flag is set whatever the native control returns.
		videoOutProfileLocked = true;
		sendCallControl(CallControl.LOCKPROFILE);
	}

	@Override
	public void unlockVideoOutProfile() {
		logger.d("unlockVideoOutProfile()");
		videoOutProfileLocked = false;
		sendCallControl(CallControl.UNLOCKPROFILE);
	}

	@Override
	public boolean isVideoOutProfileLocked() {
		return videoOutProfileLocked;
	}

	@Override
	public VideoProfile getVideoOutProfile() {
		return videoProfile;
	}

	@Override
	public VideoSource getVideoOutSource() {
		return videoSource;
	}

	@Override
	public synchronized void setVideoSource(VideoSource source) {
		logger.d("setVideoSource(source=%s)", source);
		if (source == null) {
			logger.e("source must not be null");
			return;
		}
		// Restarting the camera preview applies the new source, but only while video is being
		// sent.
		videoSource = source;
		restartVideo();
	}

	@Override
	public boolean isWebRTC() {
		return webRtc;
	}

	@Override
	public boolean isDriver() {
		return driver;
	}

	/**
	 * Requires to be a {@link #isConference() conference}, and
	 * {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void recordingResume() {
		logger.d("recordingResume()");
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		sendCallControl(CallControl.RESUMERECORD);
	}

	/**
	 * Requires to be a {@link #isConference() conference}, and
	 * {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void recordingStart(String reference) {
		logger.d("recordingStart(%s)", reference);
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		// Goes through a native call rather than a control code. isRecording changes only when a
		// RECORDING_* status arrives.
		nStartRecording(reference);
	}

	/**
	 * Requires to be a {@link #isConference() conference}, and
	 * {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void recordingPause() {
		logger.d("recordingPause()");
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		sendCallControl(CallControl.PAUSERECORD);
	}

	/**
	 * Requires to be a {@link #isConference() conference}, and
	 * {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void recordingStop() {
		logger.d("recordingStop()");
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		sendCallControl(CallControl.STOPRECORD);
	}

	@Override
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Requires to be a {@link #isConference() conference}, and
	 * {@link Contact#isAdmin() admin}.
	 */
	@Override
	public void recordingBookmark() {
		logger.d("recordingBookmark()");
		if (!checkConference(true)) return;
		if (!checkAdmin(true)) return;
		sendCallControl(CallControl.BOOKMARK);
	}

	/**
	 * Requires to be a {@link #isConference() conference}.
	 */
	@Override
	public void setThumbnailOnly(boolean thumbnailOnly) {
		logger.d("setThumbnailsOnly(%b)", thumbnailOnly);
		if (!checkConference(true)) return;
		// The stored value changes only when native code accepts the request.
		if (nConfThumbnailOnly(thumbnailOnly)) {
			this.thumbnailOnly = thumbnailOnly;
		}
	}

	@Override
	public boolean isThumbnailOnly() {
		return thumbnailOnly;
	}

	@Override
	public synchronized void setVideoOut(VideoOutFrame videoOut) {
		logger.d("setVideoOut(frame=%s)", videoOut == null ? "null" : videoOut.getIdentifier());
		if (videoOut == null) {
			logger.e("frame must not be null");
			return;
		}

		// Setting the frame that is already set changes nothing.
		if (videoOut == (videoOutFrameRef == null ? null : videoOutFrameRef.get())) {
			logger.w("the frame is already set");
			return;
		}

		// Always clear previous VideoOutSurface and associated VideoOutFrame
		releaseVideoOut();

		VideoOutSurface surface = videoOut.findSurface();
		if (surface == null) {
			logger.e("the surface has not been found");
			return;
		}

		videoOutFrameRef = new WeakReference<>(videoOut);
		videoOutSurfaceRef = new WeakReference<>(surface);
		// The surface is told its call so that it can work with this call.
		videoOutSurfaceRef.get().setCall(this);
	}

	@Override
	public synchronized VideoOutFrame getVideoOut() {
		return videoOutFrameRef == null ? null : videoOutFrameRef.get();
	}

	/**
	 * Clears the surface's associated call, clears the references to the surface,
	 * and clears the reference to the frame.
	 */
	private void releaseVideoOut() {
		// The surface's call is detached before the references are dropped.
		VideoOutSurface surface = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (surface != null) surface.setCall(null);
		if (videoOutSurfaceRef != null) {
			videoOutSurfaceRef.clear();
			videoOutSurfaceRef = null;
		}
		if (videoOutFrameRef != null) {
			videoOutFrameRef.clear();
			videoOutFrameRef = null;
		}
	}

	@Override
	public void removeVideoOut() {
		releaseVideoOut();
	}

	@Override
	public void sendSharePointerPosition(float x, float y, boolean enabled) {
		logger.d("sendSharePointerPosition(%f, %f, %b)", x, y, enabled);
		// Coordinates must be in [0,1] or exactly -1. For example, 1.2 and -0.5 are rejected,
		// while -1 passes.
		if (x > 1 || (x < 0 && x != -1)) {
			logger.e("x must be in the range [0-1] or -1 but was " + x);
			return;
		}
		if (y > 1 || (y < 0 && y != -1)) {
			logger.e("y must be in the range [0-1] or -1 but was " + y);
			return;
		}
		nSendSharePointerPosition(x, y, enabled);
	}

	@Override
	public void sendSharePointerPosition(float x, float y, int flag) {
		logger.d("sendSharePointerPosition(%f, %f, %d)", x, y, flag);
		if (x > 1 || (x < 0 && x != -1)) {
			logger.e("x must be in the range [0-1] or -1 but was " + x);
			return;
		}
		if (y > 1 || (y < 0 && y != -1)) {
			logger.e("y must be in the range [0-1] or -1 but was " + y);
			return;
		}
		// The flag must fit in four bits, so 0 to 15.
		if (flag > 0xF || flag < 0) {
			logger.e("flag must be in the range [0-15] but was " + flag);
			return;
		}
		nSendSharePointerPositionWithFlag(x, y, flag);
	}

	@Override
	public boolean setFlashEnabled(boolean flashEnabled) {
		logger.d("setFlashEnabled(%b)", flashEnabled);
		VideoOutSurface preview = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (preview == null) return false;
		return preview.setFlashEnabled(flashEnabled);
	}

	@Override
	public boolean isFlashEnabled() {
		VideoOutSurface preview = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (preview == null || !preview.isFlashEnabled()) return false;
		return true;
	}

	@Override
	public boolean isFlashAvailable() {
		VideoOutSurface preview = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		// Flash counts as available only while video is being sent and the surface reports
		// support. isAutoFocusAvailable uses the same rule.
		if (preview == null || !isSendingVideo() || !preview.isFlashAvailable()) return false;
		return true;
	}

	@Override
	public boolean setAutoFocusEnabled(boolean autoFocusEnabled) {
		logger.d("setAutoFocusEnabled(%b)", autoFocusEnabled);
		VideoOutSurface preview = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (preview == null) return false;
		return preview.setAutoFocusEnabled(autoFocusEnabled);
	}

	@Override
	public boolean isAutoFocusEnabled() {
		VideoOutSurface preview = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (preview == null || !preview.isAutoFocusEnabled()) return false;
		return true;
	}

	@Override
	public boolean isAutoFocusAvailable() {
		VideoOutSurface preview = videoOutSurfaceRef == null ? null : videoOutSurfaceRef.get();
		if (preview == null || !isSendingVideo() || !preview.isAutoFocusAvailable()) return false;
		return true;
	}

	@Override
	public VideoInFrame getVideoIn(int participantId) {
		Contact contact = getContact(participantId);
		if (contact == null) return null;
		return contact.getView();
	}

	@Override
	public synchronized void setVideoIn(VideoInFrame videoIn, int participantId) {
		logger.d("setVideoIn(frame=%s)  {%d}", videoIn == null ? "null" : videoIn.getId(), participantId);

		if (videoIn == null) {
			logger.e("frame must not be null");
			return;
		}

		ContactImpl contact = (ContactImpl) getContact(participantId);
		// Unknown participant ids return without any log.
		if (contact == null) return;
		contact.setView(videoIn);
	}

	@Override
	public synchronized void removeVideoIn(int participantId) {
		logger.d("removeVideoIn()  {%d}", participantId);
		ContactImpl contact = (ContactImpl) getContact(participantId);
		if (contact == null) return;

		contact.removeView();
	}

	/**
	 * Attaches the screen share surface found in the given frame to this call.
	 */
	@Override
	public void setScreenShareIn(ScreenShareInFrame screenShareInFrame) {
		logger.d("setScreenShareIn(frame=%s)", screenShareInFrame == null ? "null" : screenShareInFrame.getId());

		if (screenShareInFrame == null) {
			logger.e("frame must not be null");
			return;
		}

		// Passing the frame that is already set changes nothing.
		if (screenShareInFrame == (screenShareInFrameRef == null ? null : screenShareInFrameRef.get())) {
			logger.w("the screenshare frame is already set");
			return;
		}

		// The previous surface is detached before the new one is searched for, so a failed search
		// leaves no screen share view.
		releaseScreenShareIn();

		ScreenShareInSurface surface = ScreenShareInSurface.findIn(screenShareInFrame);
		if (surface == null) {
			logger.e("the surface has not been found");
			return;
		}

		screenShareInFrameRef = new WeakReference<>(screenShareInFrame);
		screenShareInSurfaceRef = new WeakReference<>(surface);
		// releaseScreenShareIn later calls detachCall with this same call.
		screenShareInSurfaceRef.get().attachCall(this);
	}

	@Override
	public ScreenShareInFrame getScreenShareIn() {
		return screenShareInFrameRef == null ? null : screenShareInFrameRef.get();
	}

	/**
	 * Fully destroys the references to the {@link #getScreenShareIn() screenshare}, along with the cached bitmap.
	 */
	@Override
	public void removeScreenShareIn() {
		// Unlike releaseScreenShareIn alone, this also recycles the shared incoming bitmap held by
		// rtcc.
		releaseScreenShareIn();
		releaseScreenShareBitmap();
	}

	private void releaseScreenShareIn() {
		ScreenShareInSurface surface = screenShareInSurfaceRef == null ? null : screenShareInSurfaceRef.get();
		if (surface != null) surface.detachCall(this);
		if (screenShareInSurfaceRef != null) {
			screenShareInSurfaceRef.clear();
			screenShareInSurfaceRef = null;
		}
		if (screenShareInFrameRef != null) {
			screenShareInFrameRef.clear();
			screenShareInFrameRef = null;
		}
	}

	@Override
	public boolean isReceivingVideo() {
		return receivingVideo;
	}

	@Override
	public boolean isReceivingScreenShare() {
		return receivingScreenShare;
	}

	@Override
	public boolean isSendingVideo() {
		return sendingVideo;
	}

	@Override
	public boolean isSendingScreenShare() {
		return sendingScreenShare;
	}

	//================================================================================
	// Screen Share Out
	//================================================================================

	/**
	 * Draws the shared view into a bitmap and sends it as a screen share frame.
	 */
	protected synchronized void sendScreenShareFrame() {
		// Called through view.post from the share timer, so the view is drawn on its UI thread. A
		// collected view skips the frame.
		View view = screenShareOutViewRef == null ? null : screenShareOutViewRef.get();
		if (view == null) return;

		double width = view.getWidth();
		double height = view.getHeight();

		// Compute size and ratio
		double maxSize = Math.max(width, height);
		double minSize = Math.min(width, height);

		// Scaling for performance
		float factor = 1;

		// Reconfigure Bitmap if size has changed
		if (width <= 0 || height <= 0) {
			logger.e("width and height of the screen share out view must be > 0");
			return;
		} else {
			// Failsafe to avoid too large bitmap.
			if (maxSize > 1920 || minSize > 1080) {
				factor = (float) Math.min(1920 / maxSize, 1080 / minSize);

				logger.d("Screenshare exceed allowed size limit!\nGet w: " + width + " h: " + height + "\n" +
						"Scaling factor is now " + factor + " w:" + (int) (width * factor) + " h:" + (int) (height * factor));

				width *= factor;
				height *= factor;
			}
			if (screenShareBitmap == null || screenShareBitmap.getWidth() != width || screenShareBitmap.getHeight() != height) {
				screenShareBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
				screenShareCanvas = new Canvas(screenShareBitmap);
			}
		}

		// Apply the scaling when drawing :-)
		// Apply the scaling before the offset, must be applied in that order.
		if (factor < 1) {
			// The canvas state saved here is restored after drawing, so the scale does not pile up
			// across frames.
			screenShareCanvas.save();
			screenShareCanvas.scale(factor, factor);
		}
		// A WebView draws at its scroll offset, so the canvas is shifted back to capture the
		// visible part. Only the other branch clears the bitmap to transparent first.
		if (view instanceof WebView) {
			screenShareCanvas.save();
			screenShareCanvas.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(screenShareCanvas);
			screenShareCanvas.restore();
		} else {
			screenShareCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			view.draw(screenShareCanvas);
		}
		if (factor < 1) {
			screenShareCanvas.restore();
		}

		// Send Bitmap
		if (screenShareBitmap != null && width > 0 && height > 0) {
			nCallSendScreenShareFrameAsBitmap(callId, screenShareBitmap);
		}
	}

	/**
	 * Sets the view to share, and starts sharing it.
	 */
	@Override
	public synchronized void screenShareStart(final View view) {
		// Sharing out is refused while a screen share is being received.
		if (!checkReceivingScreenShare(false)) return;

		if (view == null) {
			logger.e("view must not be null");
			return;
		}

		logger.d("screenShareStart(view=%s)", view.getId());

		View currentView = screenShareOutViewRef == null ? null : screenShareOutViewRef.get();
		// The same view while already sending changes nothing. A new view while sending swaps the
		// view and restarts the timer, and otherwise STARTSHARE is sent.
		if (currentView == view && sendingScreenShare) {
			logger.w("the screenshare view is already set");
			return;
		}

		screenShareOutViewRef = new WeakReference<>(view);

		if (!sendingScreenShare) sendCallControl(CallControl.STARTSHARE);
		else setSendingScreenShare(true);
	}

	@Override
	public synchronized void screenShareStop() {
		logger.i("screenShareStop()");
		// Only sends STOPSHARE. The resources are freed when setSendingScreenShare(false) runs.
		if (!checkSendingScreenShare(true)) return;
		sendCallControl(CallControl.STOPSHARE);
	}

	/**
	 * Sets {@link #isSendingScreenShare()} and starts a {@link #screenShareTimer timer} sending a frame every second,
	 * or releases the screen share out resources.
	 */
	protected final void setSendingScreenShare(final boolean sending) {
		logger.d("setSendingScreenShare(sending=%b)", sending);
		// The timer is created on the view's UI thread. Its ticks post back to the view, so frames
		// are drawn there, the first after 1000 ms and then every 1000 ms. A collected view gets
		// no timer, though the flag and event still change.
		sendingScreenShare = sending;
		if (sending) {
			final View view = screenShareOutViewRef == null ? null : screenShareOutViewRef.get();
			if (view != null) view.post(new Runnable() {
				@Override
				public void run() {
					if (screenShareTimer != null) {
						screenShareTimer.cancel();
						screenShareTimer = null;
					}
					screenShareTimer = new Timer();
					screenShareTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							view.post(new Runnable() {
								@Override
								public void run() {
									// Checked again because sharing may have stopped between the
									// tick and the posted run.
									if (sendingScreenShare)
										sendScreenShareFrame();
								}
							});
						}
					}, 1000, 1000);
				}
			});
		} else {
			releaseScreenShareOut();
		}
		Rtcc.eventBus().fire(new ScreenShareOutEvent(this, sending));
	}

	/**
	 * Stops {@link #screenShareTimer}, 
	 * cleans up the {@link #screenShareOutViewRef} ({@link WeakReference#clear() cleared})
	 * and the bitmap ({@link Bitmap#recycle() recycled}),
	 * and finally {@link #screenShareCanvas} is set to null.
	 */
	private synchronized void releaseScreenShareOut() {
		// The timer is cancelled and purged so no queued tick sends another frame, and then the
		// bitmap, view reference and canvas are dropped.
		if (screenShareTimer != null) {
			screenShareTimer.cancel();
			screenShareTimer.purge();
			screenShareTimer = null;
		}
		if (screenShareBitmap != null) {
			if (!screenShareBitmap.isRecycled()) screenShareBitmap.recycle();
			screenShareBitmap = null;
		}
		if (screenShareOutViewRef != null) {
			screenShareOutViewRef.clear();
			screenShareOutViewRef = null;
		}
		screenShareCanvas = null;
	}


	//================================================================================
	// Callback
	//================================================================================

	private boolean checkSendingVideo(boolean expected) {
		// Each helper logs and returns false when the current flag differs from the expected
		// value.
		if (sendingVideo != expected) {
			logger.e("The call must " + (expected ? "" : "not ") + "be `sending video` to perform this operation");
			return false;
		}
		return true;
	}

	private boolean checkSendingAudio(boolean expected) {
		if (sendingAudio != expected) {
			logger.e("The call must " + (expected ? "" : "not ") + "be `sending audio` to perform this operation");
			return false;
		}
		return true;
	}

	private boolean checkSendingScreenShare(boolean expected) {
		if (sendingScreenShare != expected) {
			logger.e("The call must " + (expected ? "" : "not ") + "be `sending screen share` to perform this operation");
			return false;
		}
		return true;
	}

	private boolean checkReceivingScreenShare(boolean expected) {
		if (receivingScreenShare != expected) {
			logger.e("The call must " + (expected ? "" : "not ") + "be `receiving screen share` to perform this operation");
			return false;
		}
		return true;
	}

	private boolean checkAdmin(boolean expected) {
		// Admin is always required. The expected argument only changes the log message, and
		// checkConference behaves the same way.
		if (!this.myself.admin) {
			logger.e("The call must " + (expected ? "" : "not ") + "be `admin` to perform this operation");
			return false;
		}
		return true;
	}

	private boolean checkConference(boolean expected) {
		if (!isConference()) {
			logger.e("The call must " + (expected ? "" : "not ") + "be a `conference` to perform this operation");
			return false;
		}
		return true;
	}

	private boolean checkNotInStatus(CallStatus callStatus, boolean expected) {
		// Returns false when the status equals the given one, so callers proceed from any other
		// status.
		if (status == callStatus) {
			logger.e("The call must " + (expected ? "" : "not ") + "be in " + callStatus + " status to perform this operation, but was " + this.status);
			return false;
		}
		return true;
	}

	//================================================================================
	// Enums
	//================================================================================

	/**
	 * Defines internal control codes to send to a call.
	 *
	 * @see #sendCallControl(CallControl)
	 */
	public enum CallControl {

		/**
		 * Each code is passed to nCallSendControl as-is, together with this call's id.
		 */
		START(16640),

		STARTNOVIDEO(16880),

		STOP(16896),

		STARTVIDEO(17152),

		STOPVIDEO(17408),

		JOIN(17664),

		SWITCH(17920),

		PROFILESD(18176),

		PROFILEMD(18432),

		PROFILEHD(18688),

		LOCKPROFILE(18816),

		UNLOCKPROFILE(18832),

		HOLD(18944),

		RESUME(19200),

		STARTSHARE(19456),

		STOPSHARE(19712),
		
		STOPRECORD(20027),
		
		PAUSERECORD(20028),
		
		RESUMERECORD(20029),
		
		BOOKMARK(20030);

		/**
		 * The value handed to native code by sendCallControl.
		 */
		public final int code;

		CallControl(int code) {
			this.code = code;
		}

	}

	/**
	 * Defines internal control codes to send to a conference participant.
	 *
	 * @see #muteAll(boolean)
	 * @see #deafenAll(boolean)
	 */
	public enum ConferenceControl {

		/**
		 * Each code is passed to nConfSendControl as-is, together with a participant id.
		 */
		HANDUP(36),

		HANDDOWN(37),

		MUTEALL(38),

		UNMUTEALL(39),

		LOCK(40),

		UNLOCK(41),

		MUTE(42),

		UNMUTE(43),

		DEAFEN(44),

		UNDEAFEN(45),

		DEAFENALL(51),

		UNDEAFENALL(52),

		KICK(46),

		LOCK_SPEAKER(53),

		UNLOCK_SPEAKER(54);

		public final int code;

		ConferenceControl(int code) {
			this.code = code;
		}
	}

	//================================================================================
	// CallContext (native method)
	//================================================================================

	private native void nSendSharePointerPosition(float x, float y, boolean mousePress);

	private native void nSendSharePointerPositionWithFlag(float x, float y, int flag);

	private native boolean nConfThumbnailOnly(boolean onoff);

	private native boolean nStartRecording(String filename);

	/**
	 * Used by updateFloorList to learn the local contact's id the first time it is needed.
	 */
	private native int nGetMyIdInCall();

	private native void nCallSetMute(int id, boolean mute);

	private native void nCallSetNetworkInfo(String type, String carrier);

	/**
	 * Static and given no call id. stats() stamps the time before calling it.
	 */
	private static native void nGetCallStats(Stats stats);

	private native boolean nCallSendControl(int code, int id);

	private native boolean nConfSendControl(int code, int id);

	/**
	 * Used by sendScreenShareFrame for frames drawn from a shared View.
	 */
	public native void nCallSendScreenShareFrameAsBitmap(int id, Bitmap bitmap);

	/**
	 * Used by the capture listener, which passes the visible size and row stride with its padded
	 * bitmap.
	 */
	public native void nCallSendScreenShareFrameAsBitmapOverride(int id, Bitmap bitmap, int width, int height, int rowStride);

}
