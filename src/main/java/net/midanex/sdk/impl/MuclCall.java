package net.midanex.sdk.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;
import net.midanex.sdk.Logger;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.FloorListEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantListEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenShareInEvent;
import net.midanex.sdk.event.call.ScreenShareOutEvent;
import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoInEvent;
import net.midanex.sdk.event.call.VideoOutEvent;
import net.midanex.sdk.exception.RtccIllegalArgumentException;
import net.midanex.sdk.exception.RtccIllegalStateException;
import net.midanex.sdk.exception.RtccUnsupportedOperationException;
import net.midanex.sdk.view.ScreenShareInFrame;
import net.midanex.sdk.view.VideoInFrame;
import net.midanex.sdk.view.VideoOutPreviewFrame;

/**
 * Represents a call or conference, its state being updated by {@link Mucl}.
 */
public final class MuclCall implements Call {
    protected static Logger logger = Logger.get(Logger.LoggerType.CALL);
    protected Mucl mucl;
    protected int callId;
    private String sipId;
    /**
     * Call status
     */
    private CallStatus status;
    /**
     * The type of the call obtained during construction
     */
    private final CallType callType;
    /**
     * Whether this is a WebRTC call or not
     */
    private boolean webRTC;
    /**
     * Whether this is a Driver call or not
     */
    private boolean driver;
    /**
     * Whether the video out profile is locked or not
     */
    private boolean videoOutProfileLocked;
    /**
     * If `true` the call has been hung up by the user, else the call has been ended by some other reason (e.g remote
     * hangup). Set in {@link #hangup()}.
     */
    private boolean hungUp = false;
    /**
     * Null until one of the two end statuses reaches setCallStatus(). After that it is REMOTE,
     * LOCAL or UNEXPECTED.
     */
    private TerminationCause terminationCause;

    /**
     * This is the current user as a Contact
     */
    protected MuclContact myself;
    /**
     * All participants in a conference call `Map<ContactId, Contact>`, mapping to `Map<int, MuclContact>`
     */
    protected SparseArray<MuclContact> contacts;
    /**
     * The current speaker having the floor in a conference call.
     */
    protected Speaker floorSpeaker;
    /**
     * List of participants ID having the floor. This list does not contain current user.
     */
    private int[] floorList;
    /**
     * Thread used to read the video data from remote users.
     */
    private MediaThread receivingVideoThread;
    /**
     * Thread used to read the screen share data from presenter.
     */
    private MediaThread receivingScreenShareThread;
    /**
     * Whether we are recording the call or not.
     */
    private boolean recording;

    // VIDEO OUT / IN

    /**
     * Are we receiving video.
     */
    private boolean receivingVideo;

    /**
     * Current maximum video output profile.
     */
    protected VideoProfile videoOutProfile = VideoProfile.SD;

    /**
     * The output preview frame where we render the video output preview from the selected {@link #videoOutSource}.
     */
    private VideoOutPreviewFrame videoOutFrame;

    /** The surface used to access the video outside the Android UI framework (depending on its type). */
    protected VideoOutSurface videoOutSurface;

    /**
     * Selected video output source.
     */
    protected VideoSource videoOutSource = VideoSource.FRONT;

    /**
     * Current output video size. Null when undefined which is the case for example if we are not sending video.
     */
    protected Size videoOutSize;

    /**
     * Are we sending video.
     */
    protected boolean sendingVideo;

    // SCREEN SHARE OUT / IN

    /**
     * The input frame where we render the received screen share.
     */
    private ScreenShareInFrame screenShareInFrame;

    /** The screen share input surface used to render the received screen share. */
    protected ScreenShareInSurface screenShareInSurface;

    /**
     * Current input screen share size. Null when undefined which is the case for example if we are not receiving a
     * screen share.
     */
    protected Size screenShareInSize;

    /** Are we receiving screen share. */
    protected boolean receivingScreenShare;

    /**
     * The shared view in case of a screen share out.
     */
    protected View screenShareView;
    /**
     * The Timer periodically scheduling the screen share frame calls.
     */
    protected Timer screenShareTimer;
    /**
     * Whether we're sending screen share data to the call or not.
     */
    protected boolean sendingScreenShare;
    /**
     * The screen share bitmap used as a buffer to copy the content of the {@link #screenShareView}.
     */
    private Bitmap screenShareBuffer;
    /**
     * The canvas used to render the {@link #screenShareView} onto the {@link #screenShareBuffer}.
     */
    private Canvas screenShareCanvas;

    // AUDIO

    /**
     * Is audio actually sent i.e is the audio not muted.
     */
    private boolean sendingAudio = true;

    // CONFERENCES AND CHECKPOINTS

    /**
     * Whether all users have been muted or not, updated in #updateParticipant()
     */
    private boolean allMute;
    /**
     * Whether all users have been deafened or not, updated in #updateParticipant()
     */
    private boolean allDeafen;

    /**
     * The time at which the call is started in milliseconds.
     */
    private long startTime = -1;

    /**
     * The time at which the call is paused, or has ended, in milliseconds.
     */
    private long pauseTime = -1;

    /**
     * The total duration of the call while paused in milliseconds.
     */
    private long pausedDuration = 0;

    /**
     * To enable bitmap smoother rendering and disable pixelated rendering on downscaling.
     */
    protected boolean videoInFilterBitmap;

    // ALL

    /** Actions from the call. */
    public enum CallAction {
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

        public final int code;

        private CallAction(int code) {
            this.code = code;
        }
    }

    /** Actions from the admin. */
    public enum ModerationAction {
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
        KICK(46);

        public final int code;

        private ModerationAction(int code) {
            this.code = code;
        }
    }

    protected MuclCall(Mucl rtcc, int callId, String id, int callType, StartingOptions options, boolean isWebSocket) {
        logger.d("MuclCall(callId=%d, name=%s, type=%s, options=%s)", callId, id, callType, options);

        status = CallStatus.CREATED;
        this.mucl = rtcc;
        this.callId = callId;
        // The current user starts with contact id -1 until updateFloorList() resolves it.
        this.myself = new MuclContact(-1, mucl.localUser, true, this);

        this.contacts = new SparseArray<MuclContact>();
        this.floorList = new int[0];

        // The two codes 65533 and 65534 mark conferences. Any other value is a one-to-one call:
        // OUTBOUND when isWebSocket is true, INBOUND otherwise.
        switch (callType) {
        case 65533:
            this.callType = CallType.JOINED_CONFERENCE;
            break;
        case 65534:
            this.callType = CallType.HOSTED_CONFERENCE;
            break;
        default:
            this.callType = isWebSocket ? CallType.OUTBOUND_CALL : CallType.INBOUND_CALL;
            break;
        }

        applyOptions(options);

        // A CREATED status event fires from the constructor, before any status callback.
        Rtcc.eventBus().fire(new StatusEvent(this, getStatus()));
    }

    private void applyOptions(StartingOptions options) {
        // Null options keep the defaults: audio sent and the FRONT source.
        if (options == null) {
            return;
        }

        // When options disable audio, the call is muted natively at once, so it starts muted.
        if (!options.audioEnabled) {
            sendingAudio = false;
            mucl.nCallSetMute(callId, true);
        }
        videoOutSource = options.videoSource;
    }

    /**
     * The call Id.
     */
    @Override
    public final int getCallId() {
        return callId;
    }

    /**
     * Return the status of the call.
     */
    @Override
    public final synchronized CallStatus getStatus() {
        return status;
    }

    /**
     * Get the display name of a call Contact based on its contact id.
     *
     * @param contactId
     *            The contact id.
     * @return null if the Contact has not been found
     */
    @Override
    public final String getContactDisplayName(int contactId) {
        Contact contact = getContact(contactId);
        if (contact == null) {
            return null;
        }

        return contact.getDisplayName();
    }

    /**
     * Hang up a call.
     * <p />
     * The call will end up in the {@link #getStatus()} {@link CallStatus#ENDED status}.
     *
     * @throws RtccIllegalStateException
     *             If the call is already in the {@link CallStatus#ENDED status}
     */
    @Override
    public final void hangup() {
        logger.d("hangup()");

        // Hangup is refused only once the call has ENDED. hungUp is set before the stop action, so
        // the later end status is recorded as a LOCAL termination.
        checkNotStatus(CallStatus.ENDED, false);

        hungUp = true;

        mucl.sendCallAction(callId, CallAction.STOP);
    }

    /**
     * Pause a call. Not implemented.
     */
    @Override
    public final void pause() {
        throw new RtccUnsupportedOperationException("Pausing a call is not yet implemented");
    }

    /**
     * Resume a call.
     * <p />
     * The call will end up in the {@link #getStatus()} {@link CallStatus#ACTIVE status}.
     *
     * @throws RtccIllegalStateException
     *             If the call is already in the {@link CallStatus#ACTIVE status}
     */
    @Override
    public final void resume() {
        resume(null);
    }

    /**
     * Resume a call.
     * <p />
     * The call will end up in the {@link #getStatus()} {@link CallStatus#ACTIVE status}.
     *
     * @throws RtccIllegalStateException
     *             If the call is already in the {@link CallStatus#ACTIVE status}
     */
    @Override
    public final void resume(StartingOptions options) {
        logger.d("resume(options=%s)", options);

        checkNotStatus(CallStatus.ACTIVE, false);

        applyOptions(options);
        // Only HD sends a profile request, and it goes out before START or STARTNOVIDEO.
        if (options != null && options.videoProfile == VideoProfile.HD) {
            mucl.sendCallAction(callId, CallAction.PROFILEHD);
        }
        // Without options, or with video enabled, START is sent.
        mucl.sendCallAction(callId, options != null && !options.videoEnabled ? CallAction.STARTNOVIDEO : CallAction.START);
    }

    /**
     * Starting the video to the call.
     * <p />
     * The call {@link #isSendingVideo()} can queried to know whether we are finally sending video or not.
     *
     * @throws RtccIllegalStateException
     *             If the call is already {@link #isSendingVideo() sending video}
     */
    @Override
    public final synchronized void videoStart() {
        logger.d("videoStart()");

        checkSendingVideo(false);

        mucl.sendCallAction(callId, CallAction.STARTVIDEO);
    }

    /**
     * Stopping the video to the call.
     *
     * @throws RtccIllegalStateException
     *             If the call is not {@link #isSendingVideo() sending video}
     */
    @Override
    public final synchronized void videoStop() {
        logger.d("videoStop()");

        checkSendingVideo(true);

        mucl.sendCallAction(callId, CallAction.STOPVIDEO);
    }

    /**
     * Start screen share to the call.
     *
     * @throws RtccIllegalStateException
     *             If the call is current {@link #isReceivingScreenShare() receiving a screen share}
     * @throws RtccIllegalArgumentException
     *             If the given View is null
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final synchronized void screenShareStart(final View view) {
        checkNotWebRTC(false);
        // Sending a share is refused while one is being received.
        if (receivingScreenShare) {
            throw new RtccIllegalStateException(
                    "The call must " + "not be `receiving screen share` to perform this operation");
        }
        if (view == null) {
            throw new RtccIllegalArgumentException("view must not be null");
        }

        logger.d("screenShareStart(view=%s)", view.getId());

        // Passing the same view while already sharing is a no-op.
        if (this.screenShareView == view && sendingScreenShare) {
            logger.w("the screenshare view is already set");
            return;
        }

        this.screenShareView = view;

        // On a first start only the STARTSHARE action is sent here; the frame timer is started by
        // setSendingScreenShare(true). While already sharing, the new view gets its timer right
        // away.
        if (!sendingScreenShare) {
            // Only initiate the share if not yet running
            mucl.sendCallAction(callId, CallAction.STARTSHARE);
        } else {
            // Internal state already updated, we just need to restart the timer
            setSendingScreenShare(true);
        }
    }

    // Actual callback when the timer triggers the asynchronous screen share frame creation and send
    protected final synchronized void sendScreenShareFrame() {

        if (screenShareView == null) {
            return;
        }

        int width = screenShareView.getWidth();
        int height = screenShareView.getHeight();

        // A view that has not been laid out has a zero size, and Bitmap.createBitmap rejects that,
        // so the frame is skipped.
        if (width <= 0 || height <= 0) {
            logger.e("width and height of the screen share out view must be > 0");
            return;
        }

        // Buffer and canvas are reused between frames and reallocated only when the view size
        // changes.
        if (screenShareBuffer == null || screenShareBuffer.getWidth() != width || screenShareBuffer.getHeight() != height) {
            screenShareBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            screenShareCanvas = new Canvas(screenShareBuffer);
        }

        // The same canvas is reused across frames and keeps its transform, so the matrix is reset
        // before translating. Otherwise the scroll offsets would accumulate frame after frame. The
        // translation draws the region the WebView is currently scrolled to at the buffer's
        // origin.
        if (screenShareView instanceof WebView) {
            screenShareCanvas.setMatrix(null);
            screenShareCanvas.translate(-((WebView) screenShareView).getScrollX(),
                    -((WebView) screenShareView).getScrollY());
            ((WebView) screenShareView).draw(screenShareCanvas);
        } else {
            // Other views are drawn over a cleared buffer so transparent areas don't keep pixels
            // from the previous frame.
            screenShareCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            screenShareView.draw(screenShareCanvas);
        }

        if (screenShareBuffer != null && width > 0 && height > 0) {
            mucl.nCallSendScreenShareFrameAsBitmap(callId, screenShareBuffer);
        }
    }

    /**
     * Stop screen share to the call.
     *
     * @throws RtccIllegalStateException
     *             If the call is NOT {@link #isSendingScreenShare() sending a screen share}
     */
    @Override
    public final synchronized void screenShareStop() {
        checkNotWebRTC(false);
        if (!sendingScreenShare) {
            throw new RtccIllegalStateException(
                    "The call must " + "be `sending screen share` to perform this operation");
        }
        logger.i("screenShareStop " + screenShareView);
        mucl.sendCallAction(callId, CallAction.STOPSHARE);
    }

    /**
     * The timer is cancelled and purged so no further frame task runs, then the buffer is recycled
     * and the view dropped.
     */
    private synchronized void releaseScreenShare() {
        if (screenShareTimer != null) {
            screenShareTimer.cancel();
            screenShareTimer.purge();
            screenShareTimer = null;
        }
        if (screenShareBuffer != null) {
            screenShareBuffer.recycle();
            screenShareBuffer = null;
        }
        if (screenShareView != null) {
            screenShareView = null;
        }
        screenShareCanvas = null;
    }

    /**
     * Starting the audio to the call.
     *
     * @throws RtccIllegalStateException
     *             If the call is {@link #isSendingAudio() sending audio}
     */
    @Override
    public final void audioStart() {
        logger.d("audioStart()");

        checkSendingAudio(false);
        sendingAudio = true;
        mucl.nCallSetMute(callId, false);
    }

    /**
     * Stopping the audio to the call.
     *
     * @throws RtccIllegalStateException
     *             If the call is not {@link #isSendingAudio() sending audio}
     */
    @Override
    public final void audioStop() {
        logger.w("audioStop()");

        checkSendingAudio(true);

        sendingAudio = false;
        mucl.nCallSetMute(callId, true);
    }

    /**
     * Asking to swap the video output source, restarting the video if it is being sent.
     *
     * @param videoSource
     *            The video source to be set
     */
    @Override
    public final synchronized void setVideoSource(VideoSource videoSource) {
        logger.d("setVideoSource(source=%s)", videoSource);

        if (videoSource == null) {
            throw new RtccIllegalArgumentException("source must not be null");
        }

        this.videoOutSource = videoSource;
        restartVideo();
    }

    /**
     * Set the receiving video (i.e in incoming video) profile.
     *
     * @param videoProfile
     *            The video profile to receive
     * @throws RtccIllegalStateException
     *             If the call is a {@link #isConference() conference}
     */
    @Override
    public final synchronized void setInVideoProfile(VideoProfile videoProfile) {
        logger.d("setInVideoProfile(profile=%s)", videoProfile);

        if (videoProfile == null) {
            throw new RtccIllegalArgumentException("profile must not be null");
        }
        if (isConference()) {
            throw new RtccIllegalStateException("Call must not be a conference");
        }
        // HD requests PROFILEMD, and every other profile requests PROFILESD.
        switch (videoProfile) {
        case HD:
            mucl.sendCallAction(callId, CallAction.PROFILEMD);
            return;
        default:
            mucl.sendCallAction(callId, CallAction.PROFILESD);
            return;
        }
    }

    /**
     * @return null if the Contact has not been found
     */
    @Override
    public final VideoProfile getVideoInProfile(int contactId) {
        Contact contact = getContact(contactId);
        if (contact == null) {
            return null;
        }

        return contact.getVideoProfile();
    }

    @Override
    public final VideoProfile getVideoOutProfile() {
        return videoOutProfile;
    }

    @Override
    public final VideoSource getVideoOutSource() {
        return videoOutSource;
    }

    /**
     * @return null if undefined (not sending or not set yet)
     */
    @Override
    public final Size getVideoOutSize() {
        return videoOutSize;
    }

    @Override
    public final boolean isSendingAudio() {
        return sendingAudio;
    }

    @Override
    public final boolean isConference() {
        return callType == CallType.HOSTED_CONFERENCE || callType == CallType.JOINED_CONFERENCE;
    }

    /**
     * @return null if the Contact has not been found
     */
    @Override
    public final VideoInFrame getVideoIn(int contactId) {
        Contact contact = getContact(contactId);
        if (contact == null) {
            return null;
        }

        return contact.getView();
    }

    /**
     * Set the view rendering the video received from the given contact.
     *
     * @param frame
     *            The view to set
     * @throws RtccIllegalArgumentException
     *             If the frame given is null
     */
    @Override
    public final synchronized void setVideoIn(VideoInFrame frame, int id) {
        logger.d("setVideoIn(frame=%s)  {%d}", frame == null ? "null" : frame.getId(), id);

        if (frame == null) {
            throw new RtccIllegalArgumentException("frame must not be null");
        }

        MuclContact contact = (MuclContact) getContact(id);
        if (contact == null) {
            return;
        }

        contact.setView(frame);
    }

    /**
     * Remove the view of the video received from the given contact.
     */
    @Override
    public final synchronized void removeVideoIn(int id) {
        logger.d("removeVideoIn()  {%d}", id);

        MuclContact contact = (MuclContact) getContact(id);

        if (contact == null) {
            return;
        }

        contact.removeView();
    }

    /**
     * Set the {@link ScreenShareInSurface} using and filling the {@link ScreenShareInFrame}.
     *
     * @param screenShareInFrame
     *            The screen share in frame to use
     * @throws RtccIllegalArgumentException
     *             If the frame given is null
     */
    @Override
    public final void setScreenShareIn(ScreenShareInFrame screenShareInFrame) {
        logger.d("setScreenShareIn(frame=%s)", screenShareInFrame == null ? "null" : screenShareInFrame.getId());

        if (screenShareInFrame == null) {
            throw new RtccIllegalArgumentException("frame must not be null");
        }
        // Setting the same frame is a no-op.
        if (screenShareInFrame == this.screenShareInFrame) {
            logger.w("the screenshare frame is already set");
            return;
        }
        // The previous surface is detached before the new one is looked up.
        if (this.screenShareInSurface != null) {
            this.screenShareInSurface.detach(this);
        }
        ScreenShareInSurface surface = ScreenShareInSurface.fromFrame(screenShareInFrame);
        if (surface == null) {
            logger.e("the surface has not been found");
            return;
        }
        this.screenShareInFrame = screenShareInFrame;
        this.screenShareInSurface = surface;
        this.screenShareInSurface.attach(this);
    }

    @Override
    public final ScreenShareInFrame getScreenShareIn() {
        return screenShareInFrame;
    }

    @Override
    public final void removeScreenShareIn() {
        if (screenShareInSurface != null) {
            screenShareInSurface.detach(this);
        }
        this.screenShareInSurface = null;
        this.screenShareInFrame = null;
        releaseScreenShareBitmap();
    }

    /**
     * If true, enables bitmap filtering. Filtering smooths images when scaling.
     *
     * @param filter
     *            Whether to filter the received video bitmaps
     */
    @Override
    public final void setVideoInFilterBitmap(boolean filter) {
        logger.d("setVideoInFilterBitmap(%b)", filter);
        videoInFilterBitmap = filter;
    }

    /**
     * Gets the video out frame, which was previously set by {@link #setVideoOut(VideoOutPreviewFrame)}.
     */
    @Override
    public final synchronized VideoOutPreviewFrame getVideoOut() {
        return videoOutFrame;
    }

    /**
     * Sets the video out {@link VideoOutSurface} to render the captured video, having its preview inside the given
     * {@link VideoOutPreviewFrame}.
     *
     * @param videoOutFrame
     *            The output frame to set
     * @throws RtccIllegalArgumentException
     *             If the frame given is null
     */
    @Override
    public final synchronized void setVideoOut(VideoOutPreviewFrame videoOutFrame) {
        logger.d("setVideoOut(frame=%s)", videoOutFrame == null ? "null" : videoOutFrame.getId());

        if (videoOutFrame == null) {
            throw new RtccIllegalArgumentException("frame must not be null");
        }
        if (videoOutFrame == this.videoOutFrame) {
            logger.w("the frame is already set");
            return;
        }

        // The previous surface is unbound from this call before the new one is looked up.
        if (videoOutSurface != null) {
            videoOutSurface.setCall((MuclCall) null);
        }

        VideoOutSurface surface = VideoOutSurface.fromFrame(videoOutFrame);
        if (surface == null) {
            logger.e("the surface has not been found");
            return;
        }
        this.videoOutFrame = videoOutFrame;
        videoOutSurface = surface;

        videoOutSurface.setCall(this);
    }

    /**
     * Remove the `VideoOut` view and the `VideoOut` surface.
     */
    @Override
    public final void removeVideoOut() {
        if (videoOutSurface != null) {
            videoOutSurface.setCall((MuclCall) null);
        }
        videoOutSurface = null;
        videoOutFrame = null;
    }

    /**
     * @return Whether some participant is currently sending video to the call or not
     */
    @Override
    public final boolean isReceivingVideo() {
        return receivingVideo;
    }

    @Override
    public final boolean isReceivingScreenShare() {
        return receivingScreenShare;
    }

    @Override
    public final boolean isSendingVideo() {
        return sendingVideo;
    }

    @Override
    public final boolean isSendingScreenShare() {
        return sendingScreenShare;
    }

    protected final void setSendingVideo(final boolean sending) {
        logger.d("setSendingVideo(sendingVideo=%b)", sending);

        // Capture is touched only on an actual state change, and it runs on the surface's thread.
        // The surface is checked again inside the runnable because it can be removed before the
        // runnable runs.
        if ((sending && !sendingVideo) || (!sending && sendingVideo)) {
            // Start or stop the capture on the surface's thread when the sending state changes
            sendingVideo = sending;
            if (videoOutSurface != null) {
                videoOutSurface.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoOutSurface != null) {
                            if (sending) {
                                videoOutSurface.startCapture();
                            } else {
                                videoOutSurface.stopCapture(true);
                            }
                        }
                    }
                });
            }
        }

        // The output size is cleared on every stop notice, even a repeated one.
        if (!sending) {
            videoOutSize = null;
        }

        // The event fires on every call, including when the state did not change.
        Rtcc.eventBus().fire(new VideoOutEvent(this, sending, false, false));
    }

    protected final void setSendingScreenShare(boolean sending) {
        logger.d("setSendingScreenShare(sending=%b)", sending);

        // The flag is set before the posted work runs, so the timer callbacks already see the new
        // state.
        sendingScreenShare = sending;

        if (sending) {
            if (screenShareView != null) {
                screenShareView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (screenShareView != null) {
                            // An existing timer is cancelled first so a restart, such as a switch
                            // to a new view, never leaves two timers sending.
                            if (screenShareTimer != null) {
                                // cancel the old timer
                                screenShareTimer.cancel();
                                screenShareTimer = null;
                            }
                            // set a new timer for the view to stream
                            screenShareTimer = new Timer();
                            // The TimerTask runs on the timer's own thread, so it only posts the
                            // drawing back to the view's thread. The first frame comes after 1 s,
                            // then one per second. sendingScreenShare is checked again when the
                            // posted runnable runs, so frames queued before a stop are not sent.
                            screenShareTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    if (screenShareView == null) {
                                        logger.e("The screen share view is null");
                                        return;
                                    }
                                    screenShareView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sendingScreenShare) {
                                                sendScreenShareFrame();
                                            }
                                        }
                                    });
                                }
                            }, 1000, 1000);
                        }
                    }
                });
            }
        } else {
            // Stopping cancels the timer and drops the buffer, canvas and view. A later share
            // needs a view again through screenShareStart().
            releaseScreenShare();
        }

        Rtcc.eventBus().fire(new ScreenShareOutEvent(this, sending));
    }

    protected final synchronized void setReceivingVideo(boolean receivingVideo) {
        logger.d("setReceivingVideo(receiving=%b)", receivingVideo);

        // In a one-to-one call the remote side is contact 0. Its video flag and rendering follow
        // every notice, even when the call-wide flag below is unchanged.
        if (!isConference()) {
            MuclContact contact = (MuclContact) getContact(0);
            if (contact != null) {
                contact.video = receivingVideo;
                if (contact.surface != null) {
                    if (receivingVideo) {
                        contact.surface.startRendering();
                    } else {
                        contact.surface.stopRendering();
                    }
                }
            }
        }

        // From here on, only a real change of the call-wide flag starts or stops the reader thread
        // and fires an event.
        if (receivingVideo == this.receivingVideo) {
            return;
        }
        this.receivingVideo = receivingVideo;
        if (receivingVideo) {
            // Any previous reader is interrupted before a new one starts, so at most one thread
            // reads video.
            stopReceivingVideoThread();
            this.receivingVideoThread = new MediaThread(1, mucl, this);
            this.receivingVideoThread.start();
        } else {
            stopReceivingVideoThread();
        }

        // Recycle all the received video bitmaps once we stop receiving video
        if (!receivingVideo) {
            for (int i = 0; i < mucl.videoBitmaps.size(); i++) {
                Bitmap bitmap = mucl.videoBitmaps.valueAt(i);
                bitmap.recycle();
            }
            mucl.videoBitmaps.clear();
        }

        Rtcc.eventBus().fire(new VideoInEvent(this, receivingVideo));
    }

    /**
     * Interrupts and drops the thread reading the received video.
     */
    private void stopReceivingVideoThread() {
        if (receivingVideoThread != null) {
            receivingVideoThread.interrupt();
            receivingVideoThread = null;
        }
    }

    /**
     * Interrupts and drops the thread reading the received screen share.
     */
    private void stopReceivingScreenShareThread() {
        if (receivingScreenShareThread != null) {
            receivingScreenShareThread.interrupt();
            receivingScreenShareThread = null;
        }
    }

    /**
     * Changes the state of receiveScreenShare and starts/stops the thread that retrieves the bitmaps
     */
    protected final synchronized void setReceivingScreenShare(boolean receiving) {
        logger.d("setReceivingScreenShare(receiving=%b)", receiving);
        receivingScreenShare = receiving;
        // A new reader thread replaces any old one. Unlike video, this runs and fires an event
        // even when the state is unchanged.
        if (receiving) {
            if (screenShareInSurface != null) {
                screenShareInSurface.startRendering();
            }
            stopReceivingScreenShareThread();
            receivingScreenShareThread = new MediaThread(2, mucl, this);
            receivingScreenShareThread.start();
        } else {
            // On stop, the size, the rendering and the received bitmap are all released.
            screenShareInSize = null;
            if (screenShareInSurface != null) {
                screenShareInSurface.stopRendering();
            }
            stopReceivingScreenShareThread();
            releaseScreenShareBitmap();
        }
        Rtcc.eventBus().fire(new ScreenShareInEvent(this, receiving));
    }

    /**
     * The received screen share bitmap is held by mucl; it is recycled and set to null so nothing
     * draws it after the share stops.
     */
    private void releaseScreenShareBitmap() {
        if (mucl.screenShareBitmap != null) {
            mucl.screenShareBitmap.recycle();
            mucl.screenShareBitmap = null;
        }
    }

    /**
     * Changes the call status.
     *
     * @param newStatus
     *            new status of the call
     */
    protected final synchronized void setCallStatus(int newStatus) {
        logger.d("setCallStatus(status=%s)", ConstantNames.nameOf(newStatus, CallStatus.class));

        // The termination cause is set from the remote and unknown termination statuses
        if (newStatus == 28992) {
            terminationCause = TerminationCause.REMOTE;
        }
        if (newStatus == 28993) {
            terminationCause = hungUp ? TerminationCause.LOCAL : TerminationCause.UNEXPECTED;
        }

        switch (newStatus) {
        case 28960:
            status = CallStatus.RINGING;
            break;
        // This status sets ACTIVE, the audio mode and the current call, but returns without firing
        // an event. The status event for activation is fired by the following 28977 or 28978
        // callback, which also starts the duration clock.
        case 28976:
            logger.d("Waiting for secondary ACTIVE callback");
            status = CallStatus.ACTIVE;
            mucl.setAudioMode(3);
            mucl.setCurrentCall(this);
            return;
        // Both codes leave the status as set by 28976. 28977 also flags WebRTC and 28978 flags
        // Driver, and neither flag is cleared anywhere in this class.
        case 28977:
        case 28978:
            if (newStatus == 28977) {
                this.webRTC = true;
            }
            if (newStatus == 28978) {
                this.driver = true;
            }
            // If the call has been suspended, update the duration
            if (pauseTime != -1) {
                pausedDuration += System.currentTimeMillis() - pauseTime;
                pauseTime = -1;
            }
            // If the call has already been started, keep its start time
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            break;
        case 28992:
        case 28993:
            // The duration stops at the end: an end that arrives while paused stops it where the
            // pause began.
            if (pauseTime == -1) {
                pauseTime = System.currentTimeMillis();
            }

            status = CallStatus.ENDED;

            // The current call is cleared only if it is this one, so ending another call leaves
            // the active one in place.
            if (mucl.currentCall == this) {
                mucl.setCurrentCall((MuclCall) null);
            }

            mucl.setAudioMode(0);

            // endCall() runs before the status event fires, so listeners of ENDED already see
            // released views and an empty participant list.
            endCall();
            break;
        case 29008:
            status = CallStatus.PROCEEDING;
            break;
        case 29024:
            // If the call is not already paused, start measuring paused duration
            if (pauseTime == -1) {
                pauseTime = System.currentTimeMillis();
            }
            status = CallStatus.PAUSED;

            mucl.setAudioMode(0);
            // Only set the current call to null if it is the paused call
            if (mucl.getCurrentCall() == this) {
                mucl.setCurrentCall((MuclCall) null);
            }
            break;
        // Recording statuses only toggle the flag and fire a RecordingEvent. The call status is
        // left unchanged and no StatusEvent is fired.
        case 29088:
            recording = true;
            Rtcc.eventBus().fire(new RecordingEvent(this, recording));
            return;
        case 29104:
            recording = false;
            Rtcc.eventBus().fire(new RecordingEvent(this, recording));
            return;
        // Unknown codes change nothing and fire no event.
        default:
            logger.e("setCallStatus(): Unknown call status %x", newStatus);
            return;
        }

        Rtcc.eventBus().fire(new StatusEvent(this, status));
    }

    protected final synchronized void changeOutVideoProfile(VideoProfile newVideoProfile) {
        logger.d("changeOutVideoProfile(profile=%s)", newVideoProfile);

        // Setting the same profile is a no-op. While output video is paused, the new profile is
        // stored without restarting capture.
        if (videoOutProfile == newVideoProfile) {
            return;
        }
        videoOutProfile = newVideoProfile;

        if (!isVideoPaused()) {
            restartVideo();
        }
    }

    private synchronized void restartVideo() {
        logger.d("restartVideo()");

        if (!sendingVideo || videoOutSurface == null) {
            return;
        }

        // The restart is posted to the surface's thread so the stop and start run in order with
        // other capture calls posted there.
        final VideoOutSurface surface = videoOutSurface;
        surface.post(new Runnable() {
            @Override
            public void run() {
                surface.stopCapture(false);
                surface.startCapture();
            }
        });
    }

    /**
     * @return null if the Contact has not been found
     */
    @Override
    public final Size getVideoInSize(int contactId) {
        Contact contact = getContact(contactId);
        if (contact == null) {
            return null;
        }

        return contact.getVideoSize();
    }

    @Override
    public final Size getScreenShareInSize() {
        return screenShareInSize;
    }

    /**
     * Current call duration, excluding paused time; if not yet started, returns `0`.
     */
    @Override
    public final long getCallDuration() {
        if (startTime == -1) {
            return 0;
        } else {
            // Example: started at 10 000 ms, one finished pause of 5 000 ms, read at 30 000 ms
            // gives 15 000. While paused or once ended, the time stops at pauseTime.
            return (pauseTime != -1 ? pauseTime : System.currentTimeMillis()) - startTime - pausedDuration;
        }
    }

    @Override
    public final AudioRoute getAudioRoute() {
        return mucl.currentAudioRoute();
    }

    @Override
    public final void setAudioRoute(AudioRoute audioRoute) {
        logger.d("setAudioRoute(audioRoute=%s)", audioRoute);

        if (audioRoute == null) {
            throw new RtccIllegalArgumentException("audioRoute must not be null");
        }

        mucl.applyAudioRoute(audioRoute);
    }

    /**
     * Called when the call has ended, stops the threads started during the call and releases its resources.
     */
    private void endCall() {
        logger.d("endCall()");

        stopReceivingVideoThread();

        stopReceivingScreenShareThread();

        if (videoOutSurface != null) {
            videoOutSurface.setCall((MuclCall) null);
        }

        videoOutSize = null;

        // Views are removed from every participant before the list is cleared, so renderers stop
        // drawing this call's contacts.
        for (int i = 0; i < contacts.size(); i++) {
            MuclContact contact = contacts.valueAt(i);
            contact.removeView();
        }
        contacts.clear();
        if (floorSpeaker != null) {
            floorSpeaker = null;
        }

        // Local share resources are released only if a share was running.
        if (sendingScreenShare) {
            releaseScreenShare();
        }

        releaseScreenShareBitmap();

        // Received bitmaps are recycled as on a video stop, since the reader threads are gone.
        for (int i = 0; i < mucl.videoBitmaps.size(); i++) {
            Bitmap bitmap = mucl.videoBitmaps.valueAt(i);
            bitmap.recycle();
        }
        mucl.videoBitmaps.clear();

        recording = false;
    }

    /**
     * @return true if all participants are muted
     * @throws RtccIllegalStateException
     *             If the call is not a conference
     */
    @Override
    public final boolean isAllMute() {
        checkConference(true);

        return allMute;
    }

    /**
     * @return true if all participants are deafened
     * @throws RtccIllegalStateException
     *             If the call is not a conference
     */
    @Override
    public final boolean isAllDeafen() {
        checkConference(true);

        return allDeafen;
    }

    protected final void updateFloorList(int[] newFloorList) {
        logger.d("updateFloorList(-->floor=%s)", newFloorList == null ? "null" : Arrays.toString(newFloorList));

        // Null or empty input clears the list without firing a FloorListEvent.
        if (newFloorList == null || newFloorList.length == 0) {
            floorList = new int[0];
            return;
        }

        // Instantiate the array the first time we get the list or when its size changes
        if (floorList == null || floorList.length != newFloorList.length - 1) {
            floorList = new int[newFloorList.length - 1];
        }
        int onStage = 0;
        // The own id starts at -1 from the constructor. It is fetched from the native side the
        // first time it is needed here, then kept.
        if (myself.contactId == -1) {
            myself.contactId = mucl.nGetMyIdInCall();
        }
        onStage = myself.contactId;

        // Entries are copied in order, skipping the current user's id. Example: incoming {5, 7, 9}
        // with own id 7 gives {5, 9}.
        for (int i = 0, j = 0; i < floorList.length && j < newFloorList.length;) {
            // Exclude current user from the floorList, will be managed separately
            if (newFloorList[j] == onStage) {
                j++;
                continue;
            }
            floorList[i++] = newFloorList[j++];
        }

        logger.d("updateFloorList(<--floor=%s)", Arrays.toString(floorList));
        Rtcc.eventBus().fire(new FloorListEvent(this, floorList));
    }

    protected final void updateParticipant(MuclContact startParticipant) {
        logger.d("updateParticipant(contact=%d)", startParticipant.getId());

        // No update if the contact has not been found
        MuclContact participant = (MuclContact) getContact(startParticipant.getId());
        if (participant == null) {
            return;
        }

        participant.syncState(startParticipant);

        // Check for all deafen
        allDeafen = true;
        for (int i = 0; i < contacts.size(); i++) {
            MuclContact contact = contacts.valueAt(i);
            if (contact != null && !contact.deafen) {
                allDeafen = false;
                break;
            }
        }
        // Check for all mute
        allMute = true;
        for (int i = 0; i < contacts.size(); i++) {
            MuclContact contact = contacts.valueAt(i);
            if (contact != null && !contact.mute) {
                allMute = false;
                break;
            }
        }
        Rtcc.eventBus().fire(new ParticipantEvent(this, participant));

        // Video receiving is recomputed after every participant change.
        updateVideoReceiving();
    }

    protected final void updateFloorSpeaker() {
        // In a one-to-one call the speaker is always contact 0's surface.
        if (!isConference()) {
            MuclContact contact = (MuclContact) getContact(0);
            floorSpeaker = (contact == null) ? null : contact.surface;
            return;
        }

        // In a conference the first floor entry is the speaker. It is null when the floor is empty
        // or that id is not a known contact.
        if (floorList != null && floorList.length > 0) {
            MuclContact contact = contacts.get(floorList[0]);
            floorSpeaker = (contact == null) ? null : contact.surface;
        } else {
            floorSpeaker = null;
        }
    }

    private void updateVideoReceiving() {
        boolean hasVideo = false;
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.valueAt(i);
            // If a contact has video, we update our 'has video' status.
            if (contact != null && contact.hasVideo()) {
                hasVideo = true;
                break;
            }
        }
        // Start/stop receiving video if necessary
        if (hasVideo != receivingVideo) {
            setReceivingVideo(hasVideo);
        }
    }

    /**
     * Replace the current list of participants in the call, keeping metadata and updating the online status of
     * participants.
     *
     * @param newContacts
     *            The new list of participants in the conversation (including me)
     */
    protected final void updateParticipants(MuclContact[] newContacts) {
        logger.d("updateParticipants(nb=%d)", newContacts == null ? 0 : newContacts.length);

        if (newContacts == null) {
            return;
        }

        // Every known id starts as a candidate for removal. Ids named in the new list are taken
        // out, and the rest are dropped after the loop.
        Set<Integer> participantsToDiscard = new HashSet<Integer>(contacts.size());
        for (int i = 0; i < contacts.size(); i++) {
            participantsToDiscard.add(contacts.keyAt(i));
        }

        for (int i = 0; i < newContacts.length; i++) {
            MuclContact contact = newContacts[i];
            // The current user is never stored in contacts. Its entry either becomes myself or
            // updates it in place.
            if (contact.myself) {
                if (myself == null) {
                    myself = contact;
                } else {
                    myself.syncState(contact);
                }
                continue;
            }

            participantsToDiscard.remove(contact.getId());
            MuclContact existingContact = contacts.get(contact.getId());
            // Known participants keep their instance and views, and only their state is synced.
            // New ones are bound to this call and added.
            if (existingContact != null) {
                existingContact.syncState(contact);
            } else {
                contact.setCall(this);
                contacts.append(contact.getId(), contact);
            }
        }

        // Delete participants which has not been mentioned in the new list.
        for (Integer id : participantsToDiscard) {
            // Views of dropped participants are removed before their entry goes.
            MuclContact end = contacts.get(id);
            if (end != null) {
                end.removeView();
            }
            contacts.remove(id);
        }

        // Rebuild the floor list from the new participants, excluding myself
        int[] floor = new int[contacts.size()];
        for (int i = 0, j = 0; i < newContacts.length && j < floor.length; i++) {
            if (newContacts[i].myself) {
                continue;
            }
            floor[j++] = newContacts[i].contactId;
        }
        floorList = floor;

        Rtcc.eventBus().fire(new ParticipantListEvent(this, getContacts()));

        updateVideoReceiving();
    }

    @Override
    public final int[] getFloorList() {
        checkConference(true);

        return floorList;
    }

    @Override
    public final CallType getCallType() {
        return callType;
    }

    /**
     * @return The list of participants
     */
    @Override
    public final ArrayList<Contact> getContacts() {
        ArrayList<Contact> contacts = new ArrayList<Contact>(this.contacts.size());
        for (int i = 0; i < this.contacts.size(); i++) {
            contacts.add(this.contacts.valueAt(i));
        }
        return contacts;
    }

    /**
     * @return null if the Contact has not been found
     */
    @Override
    public final Contact getContact(int contactId) {
        // The own id is checked first. It is -1 until resolved, so until then -1 finds myself.
        // Unknown ids log a warning and return null.
        if (myself != null && contactId == myself.getId()) {
            return myself;
        }
        MuclContact contact = contacts.get(contactId);
        if (contact == null) {
            logger.w("No Contact with id {%d}", contactId);
        }
        return contact;
    }

    @Override
    public final Contact getMyself() {
        return myself;
    }

    @Deprecated
    @Override
    public final ScaleMode getScaleMode() {
        return ScaleMode.FIT;
    }

    @Deprecated
    @Override
    public final void setScaleMode(ScaleMode scaleMode) {
        logger.d("setScaleMode(%s)", scaleMode);
    }

    protected final void setSipId(String sipId) {
        this.sipId = sipId;
        Rtcc.eventBus().fire(new SipEvent(this, this.sipId));
    }

    /**
     * @return null if not set
     */
    @Override
    public final String getSipId() {
        return sipId;
    }

    /**
     * Mute/unmute all other participants in the conference call. This can only be used if the user is an administrator
     * in the conference.
     *
     * @param mute
     *            true to mute all participants, false to unmute all
     * @throws RtccIllegalStateException
     *             If the call is not a conference and/or if the user is not an administrator of the conference
     */
    @Override
    public final void muteAll(boolean mute) {
        logger.d("muteAll(%b)", mute);

        checkConference(true);
        checkAdmin(true);

        mucl.sendModerationAction(-1, mute ? ModerationAction.MUTEALL : ModerationAction.UNMUTEALL);
    }

    /**
     * Put deafen/undeafen all other participants in the conference call. This can only be used if the user is an
     * administrator in the conference.
     *
     * @param deafen
     *            true to deafen all participants, false to undeafen all
     * @throws RtccIllegalStateException
     *             If the call is not a conference and/or if the user is not an administrator of the conference
     */
    @Override
    public final void deafenAll(boolean deafen) {
        logger.d("deafenAll(%b)", deafen);

        checkConference(true);
        checkAdmin(true);

        mucl.sendModerationAction(-1, deafen ? ModerationAction.DEAFENALL : ModerationAction.UNDEAFENALL);
    }

    @Override
    public final boolean videoPause() {
        logger.d("videoPause()");
        if (videoOutSurface != null) {
            boolean paused = videoOutSurface.pauseCapture();
            if (paused) {
                Rtcc.eventBus().fire(new VideoOutEvent(this, false, true, false));
            }

            return paused;
        }
        return false;
    }

    @Override
    public final boolean videoResume() {
        logger.d("videoResume()");
        if (videoOutSurface != null) {
            boolean resumed = videoOutSurface.resumeCapture();
            if (resumed) {
                Rtcc.eventBus().fire(new VideoOutEvent(this, false, false, true));
            }

            return resumed;
        }
        return false;
    }

    @Override
    public final boolean isVideoPaused() {
        if (videoOutSurface != null && videoOutSurface.isPaused()) {
            return true;
        }
        return false;
    }

    @Override
    public final void sendSharePointerPosition(float x, float y, boolean visible) {
        logger.d("sendSharePointerPosition(%f, %f, %b)", x, y, visible);

        // Coordinates must lie in [0, 1], and -1 is the only negative value accepted. Example: 0.5
        // and -1 pass, while -0.5 and 1.2 throw.
        if ((x > 1 || (x < 0 && x != -1)) == true) {
            throw new RtccIllegalArgumentException("x must be in the range [0-1] or -1 but was " + x);
        }
        if ((y > 1 || (y < 0 && y != -1)) == true) {
            throw new RtccIllegalArgumentException("y must be in the range [0-1] or -1 but was " + y);
        }

        mucl.nSendSharePointerPosition(x, y, visible);
    }

    @Override
    public final boolean setFlashEnabled(boolean enable) {
        logger.d("setFlashEnabled(%b)", enable);
        if (videoOutSurface != null) {
            return videoOutSurface.setFlashEnabled(enable);
        }
        return false;
    }

    @Override
    public final boolean isFlashEnabled() {
        if (videoOutSurface != null && videoOutSurface.isFlashEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isFlashAvailable() {
        // Flash and autofocus are reported as available only while video is being sent.
        if (videoOutSurface != null && isSendingVideo() && videoOutSurface.isFlashAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean setAutoFocusEnabled(boolean enable) {
        logger.d("setAutoFocusEnabled(%b)", enable);
        if (videoOutSurface != null) {
            return videoOutSurface.setAutoFocusEnabled(enable);
        }
        return false;
    }

    @Override
    public final boolean isAutoFocusEnabled() {
        if (videoOutSurface != null && videoOutSurface.isAutoFocusEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isAutoFocusAvailable() {
        if (videoOutSurface != null && isSendingVideo() && videoOutSurface.isAutoFocusAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isWebRTC() {
        return webRTC;
    }

    @Override
    public final boolean isDriver() {
        return driver;
    }

    @Override
    public final void lockVideoOutProfile() {
        logger.d("lockVideoOutProfile()");

        videoOutProfileLocked = true;

        mucl.sendCallAction(callId, CallAction.LOCKPROFILE);
    }

    @Override
    public final void unlockVideoOutProfile() {
        logger.d("unlockVideoOutProfile()");

        videoOutProfileLocked = false;

        mucl.sendCallAction(callId, CallAction.UNLOCKPROFILE);
    }

    @Override
    public final boolean isVideoOutProfileLocked() {
        return videoOutProfileLocked;
    }

    @Override
    public final void recordingStart(String address) {
        logger.d("recordingStart(%s)", address);

        checkConference(true);
        checkAdmin(true);

        mucl.nStartRecording(address);
    }

    @Override
    public final void recordingResume() {
        logger.d("recordingResume()");

        checkConference(true);
        checkAdmin(true);

        mucl.sendCallAction(callId, CallAction.RESUMERECORD);
    }

    @Override
    public final void recordingPause() {
        logger.d("recordingPause()");

        checkConference(true);
        checkAdmin(true);

        mucl.sendCallAction(callId, CallAction.PAUSERECORD);
    }

    @Override
    public final void recordingStop() {
        logger.d("recordingStop()");

        checkConference(true);
        checkAdmin(true);

        mucl.sendCallAction(callId, CallAction.STOPRECORD);
    }

    @Override
    public final boolean isRecording() {
        return recording;
    }

    @Override
    public final void recordingBookmark() {
        logger.d("recordingBookmark()");

        checkConference(true);
        checkAdmin(true);

        mucl.sendCallAction(callId, CallAction.BOOKMARK);
    }

    @SuppressWarnings("UnusedParameters")
    private void checkNotWebRTC(boolean assertion) {
        if (webRTC) {
            throw new RtccIllegalStateException(
                    "The call must " + "not be a `WebRTC` call to perform this operation");
        }
    }

    private void checkSendingVideo(boolean sending) {
        if (sendingVideo != sending) {
            throw new RtccIllegalStateException(
                    "The call must " + (sending ? "" : "not ") + "be `sending video` to perform this operation");
        }
    }

    private void checkSendingAudio(boolean sending) {
        if (sendingAudio != sending) {
            throw new RtccIllegalStateException(
                    "The call must " + (sending ? "" : "not ") + "be `sending audio` to perform this operation");
        }
    }

    private void checkAdmin(boolean isAdmin) {
        // Refused when the current user is unknown or is not an admin.
        if (myself == null || !myself.admin) {
            throw new RtccIllegalStateException("The call must " + "be `admin` to perform this operation");
        }
    }

    private void checkConference(boolean isConference) {
        if (!isConference()) {
            throw new RtccIllegalStateException(
                    "The call must " + "be a `conference` to perform this operation");
        }
    }

    private void checkNotStatus(CallStatus nstatus, boolean assertion) {
        if (status == nstatus) {
            throw new RtccIllegalStateException("The call must " + "not be in " + nstatus
                    + " status to perform this operation, but was " + status);
        }
    }

    /**
     * Sends data over the data channel to the remote side.
     *
     * @param data
     *            The array to send over the data channel
     * @return `true` in case of success else, `false` in case of failure
     * @throws RtccIllegalArgumentException
     *             If the data array given is `null` or if its length is greater than 1536
     */
    @Override
    public final boolean sendData(byte[] data) {
        logger.d("sendData(data=%d)", data == null ? -1 : data.length);

        if (data == null) {
            throw new RtccIllegalArgumentException("data must not be null");
        }
        // Up to 1536 bytes are allowed, and an empty array is accepted.
        if (data.length > 1536) {
            throw new RtccIllegalArgumentException("data length must be in range [0 ... 1536]");
        }

        int success = mucl.nSendInbandDCMessage(data, data.length);

        // The native call returns 0 on success; any other value is reported as failure.
        return success == 0 ? true : false;
    }

    @Override
    public final TerminationCause getTerminationCause() {
        return terminationCause;
    }
}
