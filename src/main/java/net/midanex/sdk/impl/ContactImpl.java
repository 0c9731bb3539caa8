/*
 * Holds one call participant: its identity, its state flags, and weak references to the video
 * frame and surface that render it. Fresh state arrives as another ContactImpl snapshot passed to
 * applyUpdate. That method shows or hides the attached surface when video starts or stops, and
 * frees the cached bitmap when video stops. If any flag changed, it fires a ParticipantEvent for
 * contacts other than the local user. setView, removeView and reset share detachView to release
 * the surface link. The mute, deafen, kick, hand and lock actions log, run the conference and
 * admin checks, then route a ConferenceControl through the owning CallImpl.
 */
package net.midanex.sdk.impl;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;
import net.midanex.sdk.Logger;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.view.VideoInFrame;

/**
 * Contact class to manage:
 * - Video in view.
 * - Info (UserName, ID...).
 * - State (Talking, Deafen, Mute...).
 */
public final class ContactImpl implements Contact {

    private static Logger logger = Logger.get(Logger.LoggerType.CONTACT);

    protected int id;
    protected boolean myself;
    protected CallImpl call;

    private String uid;
    private String displayName;

    /**
     * These flags, together with talking, handRaised, onHold and locked, are copied from update
     * snapshots in applyUpdate; each change there counts toward firing a ParticipantEvent.
     */
    protected boolean deafened;          // true: contact cant listen
    protected boolean muted;             // true: contact cant talk
    protected boolean admin;             // true: contact is conference leader
    protected boolean hasVideo;          // true: contact has active video
    private boolean talking;             // true: contact is talking
    private boolean handRaised;          // true: contact has raised its hand
    private boolean onHold;              // true: contact is on hold
    private boolean locked;              // true lock speaker of this contact

    protected Call.VideoProfile videoProfile;
    /**
     * Weak references let the surface and frame be collected without this contact holding them;
     * readers must handle a null get().
     */
    protected WeakReference<VideoInSurface> surface; // Video in surface
    private WeakReference<VideoInFrame> view;        // java view for video display
    protected Call.Size videoSize;          // size of the bitmap

    /**
     * Full snapshot constructor; call is left null until setCall is invoked.
     */
    protected ContactImpl(int id, String uid, String displayName, boolean myself, boolean handRaised, boolean deafened, boolean muted, boolean admin, boolean onHold, boolean hasVideo, boolean talking, boolean locked) {
        this.id = id;
        this.uid = uid;
        this.displayName = displayName;
        this.myself = myself;

        this.handRaised = handRaised;
        this.deafened = deafened;
        this.muted = muted;
        this.admin = admin;
        this.onHold = onHold;
        this.hasVideo = hasVideo;
        this.talking = talking;
        this.locked = locked;
    }

    /**
     * Leaves uid null and every state flag false; state arrives later through applyUpdate.
     */
    protected ContactImpl(int id, String displayName, boolean myself, CallImpl call) {
        this.id = id;
        this.displayName = displayName;
        this.myself = myself;

        this.call = call;
    }

    /**
     * State-only snapshot with null uid, displayName and call, suited to being passed to
     * applyUpdate as the source of new flag values.
     */
    protected ContactImpl(int id, boolean handRaised, boolean deafened, boolean muted, boolean admin, boolean onHold, boolean hasVideo, boolean talking, boolean locked) {
        this.id = id;

        this.handRaised = handRaised;
        this.deafened = deafened;
        this.muted = muted;
        this.admin = admin;
        this.onHold = onHold;
        this.hasVideo = hasVideo;
        this.talking = talking;
        this.locked = locked;
    }

    /**
     * A null update is ignored.
     */
    protected final void applyUpdate(ContactImpl updatedContact) {
        if (null == updatedContact) {
            return;
        }

        // Show or hide runs before hasVideo is overwritten below, so it compares old and new
        // values. For example, stored true and update false calls hide().
        VideoInSurface videoIn = null == surface ? null : surface.get();
        if (null != videoIn) {
            if (this.hasVideo && !updatedContact.hasVideo) { // contact is not sending video anymore
                videoIn.hide();
            } else if (!this.hasVideo && updatedContact.hasVideo) { // the contact has started sending video
                videoIn.show();
            }
        }

        boolean notifyOnStateUpdate = false;

        if (this.handRaised != updatedContact.handRaised) {
            this.handRaised = updatedContact.handRaised;
            notifyOnStateUpdate = true;
        }
        if (this.deafened != updatedContact.deafened) {
            this.deafened = updatedContact.deafened;
            notifyOnStateUpdate = true;
        }
        if (this.muted != updatedContact.muted) {
            this.muted = updatedContact.muted;
            notifyOnStateUpdate = true;
        }
        if (this.admin != updatedContact.admin) {
            this.admin = updatedContact.admin;
            notifyOnStateUpdate = true;
        }
        if (this.onHold != updatedContact.onHold) {
            this.onHold = updatedContact.onHold;
            notifyOnStateUpdate = true;
        }
        if (this.hasVideo != updatedContact.hasVideo) {
            this.hasVideo = updatedContact.hasVideo;
            // When video stops, the bitmap stored under this id in call.rtcc.jni_videoBitmaps is
            // recycled (unless already recycled) and removed, and videoSize is cleared.
            if (!this.hasVideo) {// contact has stopped sending video, clear the bitmap for it
                videoSize = null;
                Bitmap bitmap = call.rtcc.jni_videoBitmaps.get(this.id);
                if (null != bitmap) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    call.rtcc.jni_videoBitmaps.remove(this.id);
                }
            }
            notifyOnStateUpdate = true;
        }
        if (this.talking != updatedContact.talking) {
            this.talking = updatedContact.talking;
            notifyOnStateUpdate = true;
        }
        if (this.locked != updatedContact.locked) {
            this.locked = updatedContact.locked;
            notifyOnStateUpdate = true;
        }

        // only for other participants
        if (!myself && notifyOnStateUpdate) {
            Rtcc.eventBus().fire(new ParticipantEvent(call, this));
        }
    }

    @Override
    public final Call getCall() {
        return call;
    }

    protected final void setCall(CallImpl call) {
        this.call = call;
    }

    @Override
    public final String getUid() {
        return uid;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final void setView(VideoInFrame view) {
        logger.d("setView(frame=%s)  {%d}", null == view ? "" : view.getId(), id);

        // A null frame is logged and ignored, leaving any current view attached.
        if (null == view) {
            logger.e("frame must not be null");
            return;
        }

        VideoInFrame currentView = this.view == null ? null : this.view.get();
        // Re-setting the same frame is a no-op, so the surface is not detached and reattached.
        if (view == currentView) {
            logger.w("the frame is already set for this contact");
            return;
        }

        // Detach happens before the new surface lookup, so if findIn returns null the contact ends
        // with no view at all.
        detachView();

        VideoInSurface surface = VideoInSurface.findIn(view);
        if (null == surface) {
            logger.e("the surface has not been found");
            return;
        }

        this.view = new WeakReference<>(view);

        this.surface = new WeakReference<>(surface);
        // attachContact is called only after both fields are set.
        this.surface.get().attachContact(this);

        if (null != call) {
            // Lets the call re-evaluate its floor listener now that this contact has a rendering
            // surface.
            call.refreshFloorListener();
        }
    }

    @Override
    public final void removeView() {
        detachView();
    }

    /**
     * Unlinks the contact from its surface first, then clears both weak references. This method is
     * shared by setView, removeView and reset.
     */
    private void detachView() {
        VideoInSurface surface = this.surface == null ? null : this.surface.get();
        if (null != surface) {
            surface.detachContact(this);
        }
        if (this.surface != null) {
            this.surface.clear();
            this.surface = null;
        }

        if (this.view != null) {
            this.view.clear();
            this.view = null;
        }
    }

    @Override
    public final VideoInFrame getView() {
        // Returns null if no frame was set, if it was removed, or if it has been garbage
        // collected.
        return this.view == null ? null : this.view.get();
    }

    @Override
    public final boolean isTalking() {
        return talking;
    }

    @Override
    public final boolean isMute() {
        return muted;
    }

    @Override
    public final boolean isDeafen() {
        return deafened;
    }

    @Override
    public final boolean isLocked() {
        return locked;
    }

    @Override
    public final void mute(boolean mute) {
        logger.d("mute(%b)  {%d}", mute, id);
        // The checks log an error when there is no call, when the call is not a conference, or
        // when the local user is not admin.
        checkConference();
        checkAdmin();
        CallImpl.ConferenceControl conferenceControl = mute?CallImpl.ConferenceControl.MUTE:CallImpl.ConferenceControl.UNMUTE;
        sendConferenceControl(id, conferenceControl);
    }

    @Override
    public final void deafen(boolean deafen) {
        logger.d("deafen(%b)  {%d}", deafen, id);
        checkConference();
        checkAdmin();
        CallImpl.ConferenceControl conferenceControl = deafen?CallImpl.ConferenceControl.DEAFEN:CallImpl.ConferenceControl.UNDEAFEN;
        sendConferenceControl(id, conferenceControl);
    }

    @Override
    public final void kick() {
        logger.d("kick()  {%d}", id);
        checkConference();
        checkAdmin();
        sendConferenceControl(id, CallImpl.ConferenceControl.KICK);
    }

    @Override
    public final void handUp(boolean raise) {
        logger.d("handUp(%b)  {%d}", raise, id);
        checkConference();
        CallImpl.ConferenceControl conferenceControl = raise?CallImpl.ConferenceControl.HANDUP:CallImpl.ConferenceControl.HANDDOWN;
        // Raising the hand sends -1 as the target id, while lowering sends this contact's id.
        sendConferenceControl(raise?-1:id, conferenceControl);
    }


    @Override
    public final void lock(boolean lock) {
        logger.d("lock(%b)  {%d}", lock, id);
        checkConference();
        checkAdmin();
        CallImpl.ConferenceControl conferenceControl = lock?CallImpl.ConferenceControl.LOCK_SPEAKER:CallImpl.ConferenceControl.UNLOCK_SPEAKER;
        sendConferenceControl(id, conferenceControl);
    }

    /**
     * Silently does nothing when the contact has no call or the call has no rtcc reference.
     */
    private void sendConferenceControl(int id, CallImpl.ConferenceControl conferenceControl) {
        if (null != this.call && null != this.call.rtcc) {
            this.call.sendConferenceControl(id, conferenceControl);
        }
    }

    @Override
    public final boolean isHandUp() {
        return handRaised;
    }

    @Override
    public final boolean isAdmin() {
        return admin;
    }

    @Override
    public final boolean isOnHold() {
        return onHold;
    }

    @Override
    public final boolean hasVideo() {
        return hasVideo;
    }

    @Override
    public final Call.VideoProfile getVideoProfile() {
        return videoProfile;
    }

    @Override
    public final Call.Size getVideoSize() {
        return videoSize;
    }

    @Override
    public final boolean isMyself() {
        return myself;
    }

    private void checkAdmin() {
        if (null == call || !call.myself.admin) {
            logger.e("You must be `admin` to perform this operation");
        }
    }

    private void checkConference() {
        if (null == call || !call.isConference()) {
            logger.e("You must be in a `conference` to perform this operation");
        }
    }

    /**
     * Clears the view link, the video profile and size, and the transient flags. admin and locked
     * keep their values.
     */
    protected final void reset() {
        detachView();

        videoProfile = null;
        videoSize = null;

        handRaised = false;
        deafened = false;
        muted = false;
        onHold = false;
        hasVideo = false;
        talking = false;

    }
}
