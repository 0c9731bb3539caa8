/*
 * Represents one participant of a multi-user call: its state flags, the video frame it renders
 * into, and the moderation requests it can send through the owning call's mucl. syncState copies
 * flags from another instance and starts or stops rendering on the attached Speaker when video
 * changes. syncState and removeView free this contact's cached bitmap in call.mucl.videoBitmaps
 * once video is off. mute, deafen and kick require a conference and local admin rights; handUp
 * requires only a conference.
 */
package net.midanex.sdk.impl;

import android.graphics.Bitmap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Contact;
import net.midanex.sdk.Logger;
import net.midanex.sdk.exception.RtccIllegalArgumentException;
import net.midanex.sdk.exception.RtccIllegalStateException;
import net.midanex.sdk.view.VideoInFrame;

/**
 * Contact of MUCL call.
 * This class implements the functionalities of {@link Contact}
 *
 */
public final class MuclContact implements Contact {
	private static Logger log = Logger.get(Logger.LoggerType.CONTACT);

	protected int contactId;
	protected boolean myself;

	protected MuclCall call;
	private String displayName;

	protected boolean admin;
	private boolean onHold;
	private boolean handUp;
	private boolean talking;
	protected boolean mute;
	protected boolean deafen;

	protected boolean video;
	protected Call.VideoProfile videoProfile;
	protected Call.Size videoSize;
	protected Speaker surface;
	private VideoInFrame view;

	/**
	 * Sets only the state flags; name, myself and call stay unset, so getCall returns null until
	 * setCall is used.
	 */
	protected MuclContact(int contactId, boolean handUp, boolean deafen, boolean mute, boolean admin, boolean onHold, boolean isVideo, boolean talking) {
		this.contactId = contactId;

		this.handUp = handUp;
		this.deafen = deafen;
		this.mute = mute;
		this.admin = admin;
		this.onHold = onHold;
		this.video = isVideo;

		this.talking = talking;
	}

	protected MuclContact(int contactId, String displayName, boolean myself, boolean handUp, boolean deafen, boolean mute, boolean admin, boolean onHold, boolean isVideo, boolean talking) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.myself = myself;

		this.handUp = handUp;
		this.deafen = deafen;
		this.mute = mute;
		this.admin = admin;
		this.onHold = onHold;
		this.video = isVideo;

		this.talking = talking;
	}

	/**
	 * All flags start false and video is off until syncState or the video methods change them.
	 */
	protected MuclContact(int contactId, String displayName, boolean myself, MuclCall call) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.myself = myself;
		this.call = call;
	}

	/**
	 * Rendering transitions compare the current video flag with other's before the fields are
	 * overwritten; for example, video true and other.video false stops rendering, sets video false
	 * so releaseVideoBitmap's guard lets it recycle, and the copy below keeps it false. A null
	 * other changes nothing, and without a surface only the flags are copied.
	 */
	protected final void syncState(MuclContact other) {
		if (other == null) return;

		if (surface != null) {
			if (video && !other.video) {
				surface.stopRendering();	// stop rendering

				video = false;
				releaseVideoBitmap();
			} else if (!video && other.video)
				surface.startRendering();	// start rendering
		}

		/* update values: */
		handUp = other.handUp;
		deafen = other.deafen;
		mute = other.mute;
		admin = other.admin;
		onHold = other.onHold;
		video = other.video;
		talking = other.talking;
	}

	//_________________________________________________________________________

	@Override
	public final Call getCall() {
		return call;
	}

	protected final void setCall(MuclCall call) {
		this.call = call;
	}

	@Override
	public final String getDisplayName() {
		return displayName;
	}

	@Override
	public final int getId() {
		return contactId;
	}

	@Override
	public final void setView(VideoInFrame frame) {
		log.d("setView(frame=%s)  {%d}", frame == null ? "" : frame.getId(), contactId);

		if (frame == null)
			throw new RtccIllegalArgumentException("frame must not be null");

		// Returning here avoids detaching and reattaching the same frame.
		if (frame == this.view) {
			log.w("the frame is already set for this contact");
			return;
		}

		if (surface != null)
			surface.detachContact(this);

		// This local shadows the field; the field is replaced only once the lookup succeeds.
		Speaker surface = Speaker.findForFrame(frame);

		if (surface == null) {
			log.e("the surface has not been found");
			return;
		}

		this.view = frame;
		this.surface = surface;
		this.surface.attachContact(this);

		// Lets the call refresh its video views now that this contact has a new surface.
		if (call != null)
			call.updateVideoViews();
	}

	@Override
	public final void removeView() {
		if (surface != null)
			surface.detachContact(this);

		view=null;
		surface = null;
		videoSize = null;
		videoProfile = null;
		// video must be false before releaseVideoBitmap, which returns early while video is true.
		video = false;

		releaseVideoBitmap();
	}

	@Override
	public final VideoInFrame getView() {
		return view;
	}

	@Override
	public final boolean isTalking() {
		return talking;
	}

	@Override
	public final boolean isMute() {
		return mute;
	}

	@Override
	public final boolean isDeafen() {
		return deafen;
	}

	@Override
	public final void mute(boolean mute) {
		log.d("mute(%b)  {%d}", mute, contactId);

		requireConference();
		requireAdmin();

		MuclCall.ModerationAction action = mute ? MuclCall.ModerationAction.MUTE : MuclCall.ModerationAction.UNMUTE;
		sendAction(contactId, action);
	}

	@Override
	public final void deafen(boolean deafen) {
		log.d("deafen(%b)  {%d}", deafen, contactId);
		requireConference();
		requireAdmin();

		MuclCall.ModerationAction action = deafen ? MuclCall.ModerationAction.DEAFEN : MuclCall.ModerationAction.UNDEAFEN;
		sendAction(contactId, action);
	}

	@Override
	public final void kick() {
		log.d("kick()  {%d}", contactId);
		requireConference();
		requireAdmin();

		MuclCall.ModerationAction action = MuclCall.ModerationAction.KICK;
		sendAction(contactId, action);
	}

	@Override
	public final void handUp(boolean up) {
		log.d("handUp(%b)  {%d}", up, contactId);
		requireConference();

		// Raising the hand sends -1 as the target instead of this contact's id; lowering names
		// this contact, e.g. contact 7 lowering sends (7, HANDDOWN).
		int targetId = up ? -1 : contactId;
		MuclCall.ModerationAction action = up ? MuclCall.ModerationAction.HANDUP : MuclCall.ModerationAction.HANDDOWN;
		sendAction(targetId, action);
	}

	private void sendAction(int targetId, MuclCall.ModerationAction action) {
		// Without a call or its mucl the request is silently dropped and no exception is thrown.
		if (call == null || call.mucl == null) return;
		call.mucl.sendModeration(targetId, action);
	}

	@Override
	public final boolean isHandUp() {
		return handUp;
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
		return video;
	}

	@Override
	public final Call.VideoProfile getVideoProfile() {
		return videoProfile;
	}

	@Override
	public final Call.Size getVideoSize() {
		return videoSize;
	}

	//_________________________________________________________________________

	@Override
	public final boolean isMyself() {
		return this.myself;
	}

	//_________________________________________________________________________

	private void releaseVideoBitmap() {
		// The bitmap is kept while video is active, and there is none without a call or its mucl.
		if (video || call == null || call.mucl == null) return;
		// Bitmaps are keyed by contactId; the entry is removed after recycling so later lookups
		// never return a recycled bitmap.
		Bitmap lastBitmap = call.mucl.videoBitmaps.get(contactId);
		if (lastBitmap != null) {
			lastBitmap.recycle();
			call.mucl.videoBitmaps.remove(contactId);
		}
	}

	//_________________________________________________________________________

	private void requireAdmin() {
		// The check reads the local user's contact (call.myself), so it is the caller's admin flag
		// that matters, not this contact's.
		if (call != null && call.myself != null && call.myself.admin)
			return;
		throw new RtccIllegalStateException("You must be `admin` to perform this operation");
	}

	private void requireConference() {
		// Throws when there is no call as well as when the call is not a conference.
		if (call != null && call.isConference())
			return;
		throw new RtccIllegalStateException("You must be in a `conference` to perform this operation");
	}

}
