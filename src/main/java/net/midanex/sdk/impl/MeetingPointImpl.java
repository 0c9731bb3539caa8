/*
 * Client-side model of one meeting point. It caches the id, URLs, details and role, and turns each
 * user action into a call to a private native method, setting transient states such as UPDATING,
 * FETCHING or DELETING before the request. The apply methods fill fields from results passed in
 * from within the package, and the id must be set by applyUrl or applyControl before call()
 * proceeds. Host-only actions log and return when the host flag is false. Edits go through
 * EditorImpl, which buffers changes and pushes them with sendUpdate.
 */
package net.midanex.sdk.impl;

import android.text.TextUtils;

import net.midanex.sdk.Call;
import net.midanex.sdk.Logger;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.meetingpoint.StatusEvent;

public final class MeetingPointImpl implements MeetingPoint {
  protected static Logger logger = Logger.get(Logger.LoggerType.MEETING_POINT);

  protected String meetingPointId;
  protected State state;
  protected Type type;
  protected Mode mode;
  /**
   * Role flag set through setIsHost; it picks the branch in call(), delete() and join() and gates
   * the host-only actions.
   */
  protected boolean host;
  protected boolean hosted;

  protected String title;
  protected String location;
  protected int startTime;
  protected int endTime;

  private String attendeeUrl;
  private String hostUrl;

  private RtccImpl rtcc;

  /**
   * Starts in CREATING with DEFAULT mode; id, URLs and details stay null or zero until the apply
   * methods fill them.
   */
  protected MeetingPointImpl(RtccImpl rtcc) {
    this.rtcc = rtcc;
    mode = Mode.DEFAULT;
    state = State.CREATING;
  }

  @Override
  public final String getId() {
    return meetingPointId;
  }

  @Override
  public final State getState() {
    return state;
  }

  @Override
  public final Type getType() {
    return type;
  }

  @Override
  public final Mode getMode() {
    return mode;
  }

  @Override
  public final void setIsHost(boolean isHost) {
    this.host = isHost;
  }

  @Override
  public final boolean isHost() {
    return host;
  }

  @Override
  public final boolean isHosted() {
    return hosted;
  }

  @Override
  public final String getTitle() {
    return title;
  }

  @Override
  public final String getLocation() {
    return location;
  }

  @Override
  public final int getStartTime() {
    return startTime;
  }

  @Override
  public final int getEndTime() {
    return endTime;
  }

  @Override
  public final String getHostUrl() {
    return hostUrl;
  }

  @Override
  public final String getAttendeeUrl() {
    return attendeeUrl;
  }

  @Override
  public final Editor edit() {
    logger.d("edit()");

    // Only logs: a non-host still gets an editor, and the update is stopped for non-hosts in
    // EditorImpl.apply().
    if (!host) {
      logger.e("You must be `Host` to edit()");
    }

    return new EditorImpl(this);
  }

  /**
   * Marks the meeting point as updating and sends the current title, location and times to the native layer.
   */
  protected final void sendUpdate() {
    logger.d("update(id=%s)", meetingPointId);
    state = State.UPDATING;
    nMeetingPointUpdate(meetingPointId, title, location, startTime, endTime);
  }

  @Override
  public final void details() {
    logger.d("details()");

    if (!host) {
      logger.e("You must be `Host` to details()");
      return;
    }

    logger.d("details(id=%s)", meetingPointId);
    state = State.FETCHING;
    nMeetingPointGet(meetingPointId);
  }

  @Override
  public final void delete() {
    logger.d("delete()");

    // A host asks the native layer to delete and waits in DELETING. Any other role only forgets
    // the meeting point locally, going straight to DELETED, firing a StatusEvent and then removing
    // it from rtcc.meetingPoints by id.
    if (host) {
      logger.d("delete(id=%s)", meetingPointId);
      state = State.DELETING;
      nMeetingPointDelete(meetingPointId);
    } else {
      state = State.DELETED;
      Rtcc.eventBus().fire(new StatusEvent(this, StatusEvent.Type.DELETED));
      rtcc.meetingPoints.remove(meetingPointId);
    }

  }

  /**
   * A null argument leaves every field as it is; otherwise the id is overwritten along with both
   * URLs.
   */
  protected final void applyUrl(MeetingPointUrl url) {
    if (url == null) {
      return;
    }

    meetingPointId = url.meetingPointId;
    hostUrl = url.hostUrl;
    attendeeUrl = url.attendeeUrl;
  }

  protected final void applyDetails(MeetingPointDetails details) {
    if (details == null) {
      return;
    }

    // Copies type and the schedule fields only; mode, role and state are untouched. type is what
    // EditorImpl checks before accepting start or end times.
    type = details.type;
    title = details.title;
    location = details.location;
    startTime = details.startTime;
    endTime = details.endTime;
  }

  protected final void applyControl(MeetingPointControl control) {
    if (control == null) {
      return;
    }

    // Only the id is taken from a control result.
    meetingPointId = control.meetingPointId;
  }

  @Override
  public final void call() {
    // Null options are still stored as the pending value for this id.
    call(null);
  }

  @Override
  public final void call(Call.StartingOptions startingOptions) {

    // The id is null until applyUrl or applyControl sets it, so an earlier call only logs.
    if (meetingPointId == null) {
      logger.e("mpid must not be null");
      return;
    }

    // Either role stores the options in rtcc.pendingCallOptions under this id before the native
    // request, and a later call for the same id replaces them; the roles differ only in which
    // native conference request is made.
    if (host) {
      logger.d("call(mpid=%s, options=%s) as host", meetingPointId, startingOptions);
      rtcc.pendingCallOptions.put(meetingPointId, startingOptions);
      nCreateConfHost(meetingPointId);
    } else {
      logger.d("call(mpid=%s, options=%s) as attendee", meetingPointId, startingOptions);
      rtcc.pendingCallOptions.put(meetingPointId, startingOptions);
      nCreateConfAttendee(meetingPointId);
    }
  }

  @Override
  public final void host() {
    logger.d("host()");

    if (!host) {
      logger.e("You must be `Host` to host()");
      return;
    }

    nMeetingPointControl(meetingPointId, MeetingPointControlType.HOST.code, null);
  }

  @Override
  public final void join() {
    logger.d("join()");

    if (host) {
      logger.e("You must be `Attendee` to join()");
      return;
    }

    // An attendee with a non-empty rtcc.userType.hash joins with JOIN_WITH_HASH, sending the hash
    // in the uid argument; otherwise plain JOIN with no uid.
    if (!TextUtils.isEmpty(rtcc.userType.hash)) {
      nMeetingPointControl(meetingPointId, MeetingPointControlType.JOIN_WITH_HASH.code, rtcc.userType.hash);
    } else {
      nMeetingPointControl(meetingPointId, MeetingPointControlType.JOIN.code, null);
    }

  }

  /**
   * Unlike host() or stop(), this makes no role check; the uid goes as the third native argument,
   * as in deny and invite.
   */
  @Override
  public final void accept(String uid) {
    logger.d("accept(uid=%s)", uid);
    nMeetingPointControl(meetingPointId, MeetingPointControlType.ACCEPT.code, uid);
  }

  @Override
  public final void deny(String uid) {
    logger.d("deny(uid=%s)", uid);
    nMeetingPointControl(meetingPointId, MeetingPointControlType.DENY.code, uid);
  }

  @Override
  public final void cancel() {
    // Sends CANCEL with a null uid; cancel(uid) sends the same code naming a target.
    logger.d("cancel()");
    nMeetingPointControl(meetingPointId, MeetingPointControlType.CANCEL.code, null);
  }

  @Override
  public final void cancel(String uid) {
    logger.d("cancel(uid=%s)", uid);
    nMeetingPointControl(meetingPointId, MeetingPointControlType.CANCEL.code, uid);
  }

  @Override
  public final void stop() {
    logger.d("stop()");

    if (!host) {
      logger.e("You must be `Host` to stop()");
      return;
    }

    nMeetingPointControl(meetingPointId, MeetingPointControlType.STOP.code, null);
  }

  @Override
  public final void invite(String uid) {
    logger.d("invite(uid=%s)", uid);
    nMeetingPointControl(meetingPointId, MeetingPointControlType.INVITE.code, uid);
  }

  @Override
  public final void mode(Mode mode) {
    logger.d("mode(mode=%s)", mode);

    if (!host) {
      logger.e("You must be `Host` to mode()");
      return;
    }

    if (mode == null) {
      logger.e("mode must no be null");
      return;
    }

    MeetingPointControlType controlType;
    // Maps each Mode to its control code, e.g. AUTO_ACCEPT sends AUTOACCEPT (8). The mode field is
    // not assigned here, so getMode() keeps its earlier value.
    switch (mode) {
      case DEFAULT:
        controlType = MeetingPointControlType.DEFAULT;
        break;

      case AUTO_ACCEPT:
        controlType = MeetingPointControlType.AUTOACCEPT;
        break;

      case LOCK:
        controlType = MeetingPointControlType.LOCK;
        break;

      // Any Mode constant not listed above sends nothing.
      default:
        return;
    }

    nMeetingPointControl(meetingPointId, controlType.code, null);
  }

  @Override
  public final void list() {
    logger.d("list()");

    if (!host) {
      logger.e("You must be `Host` to list()");
      return;
    }

    nMeetingPointControl(meetingPointId, MeetingPointControlType.LIST.code, null);
  }

  /**
   * Buffers edits: each setter stores a value and a flag, and apply() copies only flagged values,
   * so title("A").apply() changes the title and keeps location and times. Setting null still
   * counts as set.
   */
  public final class EditorImpl implements Editor {

    private String pendingTitle;
    private String pendingLocation;
    private int pendingStartTime;
    private int pendingEndTime;

    private boolean titleSet;
    private boolean locationSet;
    private boolean startTimeSet;
    private boolean endTimeSet;

    private MeetingPointImpl meetingPoint;

    public EditorImpl(MeetingPointImpl meetingPoint) {
      this.meetingPoint = meetingPoint;
    }

    @Override
    public final Editor title(String newTitle) {
      titleSet = true;
      pendingTitle = newTitle;
      return this;
    }

    @Override
    public final Editor location(String newLocation) {
      locationSet = true;
      pendingLocation = newLocation;
      return this;
    }

    @Override
    public final Editor startTime(int startTime) {
      // Accepted only when type is SCHEDULED; type comes from applyDetails, so before details
      // arrive it is null and the call is ignored with a log. endTime follows the same rule.
      if (meetingPoint.type != Type.SCHEDULED) {
        logger.e("newStartTime is available only with " + Type.SCHEDULED + " MeetingPoint");
        return this;
      }
      startTimeSet = true;
      pendingStartTime = startTime;
      return this;
    }

    @Override
    public final Editor endTime(int endTime) {
      if (meetingPoint.type != Type.SCHEDULED) {
        logger.e("newEndTime is available only with " + Type.SCHEDULED + " MeetingPoint");
        return this;
      }
      endTimeSet = true;
      pendingEndTime = endTime;
      return this;
    }

    @Override
    public final void apply() {
      logger.d("apply()");

      // Copying happens before the host check; for a non-host only sendUpdate is skipped.
      if (titleSet) {
        meetingPoint.title = pendingTitle;
      }

      if (locationSet) {
        meetingPoint.location = pendingLocation;
      }

      if (startTimeSet) {
        meetingPoint.startTime = pendingStartTime;
      }

      if (endTimeSet) {
        meetingPoint.endTime = pendingEndTime;
      }

      if (!meetingPoint.host) {
        logger.e("You must be `Host` to apply()");
        return;
      }

      meetingPoint.sendUpdate();
    }
  }

  /**
   * Same native request as details(), with no host check and no state change.
   */
  protected final void fetchDetails() {
    nMeetingPointGet(meetingPointId);
  }

  private native void nMeetingPointGet(String mpid);

  private native void nMeetingPointUpdate(String mpid, String title, String location, int startTime, int endTime);

  private native void nMeetingPointDelete(String mpid);

  private native void nMeetingPointControl(String mpid, int control, String uid);

  private native void nCreateConfHost(String mpid);

  private native void nCreateConfAttendee(String mpid);

  /**
   * MeetingPoint control
   */
  public enum MeetingPointControlType {
    HOST(0),
    JOIN(1),
    JOIN_WITH_HASH(17),
    ACCEPT(2),
    DENY(3),
    CANCEL(4),
    STOP(5),
    INVITE(6),
    LOCK(7),
    AUTOACCEPT(8),
    DEFAULT(9),
    LIST(10);

    public final int code;

    MeetingPointControlType(int code) {
      this.code = code;
    }
  }
}
