/*
 * Drives the meeting point API through a signed-in engine set up by EngineTestBase, then checks
 * the recorded events, each MeetingPoint's state and the engine's request counter. The create
 * helper calls createMeetingPoint, runs idle() so the queued work completes, and requires exactly
 * one new CREATED status event. Other tests feed engine answers straight into jni_meetingpointCB,
 * using the CONFIG or CONTROL command and an action number, to walk a point through CREATING,
 * FETCHING, UPDATING and DELETING. requests() parses the engine dump so a test can prove whether a
 * call reached the engine or stayed local.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.MeetingPoint.Mode;
import net.midanex.sdk.MeetingPoint.State;
import net.midanex.sdk.MeetingPoint.Type;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine.UserType;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockModeEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MeetingPointTest extends EngineTestBase {

  /**
   * These are the command values the tests pass to jni_meetingpointCB and expect back from
   * ErrorEvent.getCommand. CONFIG answers carry URLs or details, and CONTROL answers carry join
   * requests, invitations and mode changes.
   */
  static final int CONFIG = 12288;
  static final int CONTROL = 12304;

  /** Creates a meeting point as the signed-in host and returns it once CREATED. */
  static MeetingPoint create(MeetingPoint.Builder builder, EngineTestBase test) {
    // Counting first lets the helper pick out this call's own event at index before, even when
    // earlier points already fired CREATED. The helper fails if the call yields no new status
    // event, or more than one.
    int before = test.events(StatusEvent.class).size();
    Rtcc.instance().createMeetingPoint(builder);
    idle();
    List<StatusEvent> status = test.events(StatusEvent.class);
    assertEquals(before + 1, status.size());
    StatusEvent created = status.get(before);
    assertEquals(StatusEvent.Type.CREATED, created.getType());
    // The event must carry the same instance the registry holds for its id, so later calls on the
    // returned object act on the stored point.
    assertSame(created.getMeetingPoint(), Rtcc.instance().getMeetingPoint(created.getMeetingPoint().getId()));
    return created.getMeetingPoint();
  }

  /**
   * Lists the types of every recorded StatusEvent in order, so a test can compare the whole
   * sequence with one List.of.
   */
  private List<StatusEvent.Type> statusTypes() {
    List<StatusEvent.Type> found = new ArrayList<>();
    for (StatusEvent event : events(StatusEvent.class)) {
      found.add(event.getType());
    }
    return found;
  }

  /**
   * Refusals raise no event, so tests confirm them through the message logged under the tag.
   */
  private static boolean logged(String tag, String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }

  /** The requests the engine has answered so far. */
  private static long requests() {
    // The dump holds a line "requests N". Skipping the 9 characters of "requests " and parsing up
    // to the newline turns "requests 12\n" into 12.
    String dump = dump();
    int at = dump.indexOf("requests ") + 9;
    return Long.parseLong(dump.substring(at, dump.indexOf('\n', at)));
  }

  @Test
  public void createAMeetingPointOfEachType() {
    signIn("alice");
    MeetingPoint scheduled = create(new MeetingPoint.Builder(Type.SCHEDULED).title("Review").location("Room 1").startTime(100).endTime(200), this);
    assertEquals(State.IDLE, scheduled.getState());
    assertEquals(Type.SCHEDULED, scheduled.getType());
    assertEquals("Review", scheduled.getTitle());
    assertEquals("Room 1", scheduled.getLocation());
    assertEquals(100, scheduled.getStartTime());
    assertEquals(200, scheduled.getEndTime());
    assertTrue(scheduled.isHost());
    assertTrue(scheduled.getHostUrl().endsWith(scheduled.getId()));
    assertTrue(scheduled.getAttendeeUrl().endsWith(scheduled.getId()));
    assertFalse(scheduled.getHostUrl().equals(scheduled.getAttendeeUrl()));

    // A PERMANENT point keeps start time 0 even though the builder set 5. With no location given,
    // getLocation is null.
    MeetingPoint permanent = create(new MeetingPoint.Builder(Type.PERMANENT).title("Desk").startTime(5), this);
    assertEquals(Type.PERMANENT, permanent.getType());
    assertEquals(0, permanent.getStartTime());
    assertNull(permanent.getLocation());
    assertEquals(Type.ADHOC, create(new MeetingPoint.Builder(Type.ADHOC), this).getType());
    assertNotEquals(scheduled.getId(), permanent.getId());

    // A null builder creates nothing, so only the three CREATED events above remain.
    Rtcc.instance().createMeetingPoint(null);
    idle();
    assertEquals(3, events(StatusEvent.class).size());
  }

  @Test
  public void detailsAreFetchedByTheHostOnly() {
    signIn("alice");
    MeetingPoint mp = create(new MeetingPoint.Builder(Type.SCHEDULED).title("Review").startTime(100).endTime(200), this);
    // As an attendee: details() is refused, edits only change the local values.
    mp.setIsHost(false);
    mp.details();
    mp.edit().title("Local").location("Here").apply();
    idle();
    assertEquals(State.IDLE, mp.getState());
    assertEquals("Local", mp.getTitle());
    // Only CREATED was recorded, so neither the refused details() nor the attendee's local edit
    // produced an engine answer.
    assertEquals(List.of(StatusEvent.Type.CREATED), statusTypes());
    assertTrue(logged("MEETING_POINT", "You must be `Host` to details()"));

    mp.setIsHost(true);
    // As host, details() brings back the values the engine holds and replaces the local edit. The
    // title returns to "Review", and the location is null because the builder never set one.
    Rtcc.instance().getMeetingPoint(mp.getId(), true).details();
    idle();
    assertEquals(StatusEvent.Type.DETAILS, last(StatusEvent.class).getType());
    assertEquals(State.IDLE, mp.getState());
    assertEquals("Review", mp.getTitle());
    assertNull(mp.getLocation());
    assertEquals(200, mp.getEndTime());

    // For an id the engine does not know, the answer is an ErrorEvent with command CONFIG, action
    // 5 and the id in its data, with no meeting point attached.
    Rtcc.instance().getMeetingPoint("unknown", true).details();
    idle();
    ErrorEvent error = last(ErrorEvent.class);
    assertEquals(CONFIG, error.getCommand());
    assertEquals(5, error.getAction());
    assertTrue(error.getData().contains("unknown"));
    assertNull(error.getMeetingPoint());
  }

  @Test
  public void editUpdatesTheMeetingPoint() {
    signIn("alice");
    MeetingPoint mp = create(new MeetingPoint.Builder(Type.SCHEDULED).title("Review"), this);
    mp.edit().title("Retro").location("Room 2").startTime(300).endTime(400).apply();
    idle();
    assertEquals(StatusEvent.Type.UPDATED, last(StatusEvent.class).getType());
    assertEquals(State.IDLE, mp.getState());
    assertEquals("Retro", mp.getTitle());
    assertEquals("Room 2", mp.getLocation());
    assertEquals(300, mp.getStartTime());
    assertEquals(400, mp.getEndTime());

    // Times are refused on a non-scheduled point; the other values still go through.
    MeetingPoint permanent = create(new MeetingPoint.Builder(Type.PERMANENT).title("Desk"), this);
    permanent.edit().title("Desk 2").startTime(300).endTime(400).apply();
    idle();
    assertEquals(StatusEvent.Type.UPDATED, last(StatusEvent.class).getType());
    assertEquals("Desk 2", permanent.getTitle());
    // Both times stay 0 even though 300 and 400 were requested.
    assertEquals(0, permanent.getStartTime());
    assertEquals(0, permanent.getEndTime());
  }

  @Test
  public void deleteAsHostGoesThroughTheEngineAsAttendeeStaysLocal() {
    signIn("alice");
    MeetingPoint mp = create(new MeetingPoint.Builder(Type.PERMANENT), this);
    mp.delete();
    idle();
    assertEquals(StatusEvent.Type.DELETED, last(StatusEvent.class).getType());
    assertEquals(State.DELETED, mp.getState());
    // Deletion drops mp from the registry, so getMeetingPoint(id, true) now returns a new object.
    // Its details() request fails with the single ErrorEvent, because the engine no longer knows
    // the id.
    assertNotSame(mp, Rtcc.instance().getMeetingPoint(mp.getId(), true));
    Rtcc.instance().getMeetingPoint(mp.getId(), true).details();
    idle();
    assertEquals(1, events(ErrorEvent.class).size());

    // This point was not created here, so alice is not its host. Its delete() sets DELETED at once
    // and fires a status event after idle(). The unchanged request count shows nothing was sent to
    // the engine.
    MeetingPoint joined = Rtcc.instance().getMeetingPoint("room");
    long requests = requests();
    joined.delete();
    assertEquals(State.DELETED, joined.getState());
    idle();
    assertSame(joined, last(StatusEvent.class).getMeetingPoint());
    assertEquals(requests, requests());
    assertNotSame(joined, Rtcc.instance().getMeetingPoint("room"));
  }

  @Test
  public void theHostRunsTheMeetingPoint() {
    signIn("alice");
    MeetingPoint mp = create(new MeetingPoint.Builder(Type.PERMANENT), this);
    mp.host();
    idle();
    assertTrue(mp.isHosted());
    // Each mode is confirmed by both a LockModeEvent and getMode(). Ending on DEFAULT leaves the
    // point in the mode an untouched point reports.
    for (Mode mode : new Mode[] {Mode.LOCK, Mode.AUTO_ACCEPT, Mode.DEFAULT}) {
      mp.mode(mode);
      idle();
      assertEquals(mode, last(LockModeEvent.class).getMode());
      assertEquals(mode, mp.getMode());
    }
    // Someone asks to join, as the engine tells it.
    engine().jni_meetingpointCB(CONTROL, 6, new MeetingPointControl(mp.getId(), "bob", "Bob"));
    mp.accept("bob");
    mp.deny("carol");
    mp.invite("dave");
    mp.cancel("erin");
    idle();
    // Five events arrive in call order: the engine's JOINING for bob first, then one per host
    // call. Each one names its uid and the same point instance.
    List<RequestEvent> requests = events(RequestEvent.class);
    assertEquals(5, requests.size());
    RequestEvent.Type[] types = {RequestEvent.Type.JOINING, RequestEvent.Type.ACCEPTED, RequestEvent.Type.DENIED, RequestEvent.Type.INVITED, RequestEvent.Type.CANCELLED};
    String[] uids = {"bob", "bob", "carol", "dave", "erin"};
    for (int i = 0; i < 5; i++) {
      assertEquals(types[i], requests.get(i).getType());
      assertEquals(uids[i], requests.get(i).getUid());
      assertSame(mp, requests.get(i).getMeetingPoint());
    }
    assertEquals("Bob", requests.get(0).getDisplayName());

    // list() fires no event that is checked here, so the counter is the only evidence it reached
    // the engine, and it must rise by exactly one.
    long before = requests();
    mp.list();
    assertEquals(before + 1, requests());
    mp.stop();
    idle();
    assertFalse(mp.isHosted());
    // Mode changes and join requests add no status events, so only the create, host and stop
    // transitions appear.
    assertEquals(List.of(StatusEvent.Type.CREATED, StatusEvent.Type.HOSTED, StatusEvent.Type.STOPPED), statusTypes());
  }

  @Test
  public void hostOnlyCallsAreRefusedForAnAttendee() {
    signIn("alice");
    MeetingPoint mp = Rtcc.instance().getMeetingPoint("room");
    long before = requests();
    // On a point where alice is not host, host(), stop(), mode() and list() are all refused: no
    // request is counted, no status or lock mode event fires, and the mode stays DEFAULT.
    mp.host();
    mp.stop();
    mp.mode(Mode.LOCK);
    mp.list();
    idle();
    assertEquals(before, requests());
    assertTrue(recorder.events.stream().noneMatch(e -> e instanceof StatusEvent || e instanceof LockModeEvent));
    assertEquals(Mode.DEFAULT, mp.getMode());
    assertTrue(logged("MEETING_POINT", "You must be `Host` to mode()"));

    MeetingPoint hosted = create(new MeetingPoint.Builder(Type.PERMANENT), this);
    // join() is refused on the host's own point and logged. Neither it nor mode(null) produces a
    // RequestEvent.
    hosted.mode(null);
    hosted.join();
    idle();
    assertTrue(events(RequestEvent.class).isEmpty());
    assertTrue(logged("MEETING_POINT", "You must be `Attendee` to join()"));
  }

  @Test
  public void anAttendeeJoinsWithOrWithoutItsHashAndCancels() {
    UserType.External user = UserType.external("alice");
    start().authenticate(user);
    idle();
    MeetingPoint mp = Rtcc.instance().getMeetingPoint("room");
    // The first join runs before any hash is set and the second after, and both answer PENDING.
    // cancel() with no uid then yields CANCELLED for alice herself.
    mp.join();
    user.setHash("hash");
    mp.join();
    mp.cancel();
    idle();
    List<RequestEvent> requests = events(RequestEvent.class);
    assertEquals(3, requests.size());
    assertEquals(RequestEvent.Type.PENDING, requests.get(0).getType());
    assertEquals(RequestEvent.Type.PENDING, requests.get(1).getType());
    assertEquals(RequestEvent.Type.CANCELLED, requests.get(2).getType());
    for (RequestEvent request : requests) {
      assertEquals("alice", request.getUid());
      assertSame(mp, request.getMeetingPoint());
    }
  }

  @Test
  public void configAnswersInEachState() {
    RtccImpl rtcc = signIn("alice");
    // CREATING: an id the engine made elsewhere; the details it then asks for come later.
    rtcc.jni_meetingpointCB(CONFIG, 1, new MeetingPointUrl("ext", "h1", "a1"));
    MeetingPoint mp = rtcc.getMeetingPoint("ext");
    assertEquals(State.CREATING, mp.getState());
    assertTrue(mp.isHost());
    // In CREATING, action 3 takes effect and sets the host URL to h2. Action 2 is refused, which
    // produces the "wrong param UPDATED in CREATING" log checked at the end, and the point keeps
    // waiting for details.
    rtcc.jni_meetingpointCB(CONFIG, 3, new MeetingPointUrl("ext", "h2", "a2"));
    rtcc.jni_meetingpointCB(CONFIG, 2, new MeetingPointUrl("ext", "h3", "a3"));
    assertEquals("h2", mp.getHostUrl());
    assertEquals(State.CREATING, mp.getState());
    // The details answer ends creation: the state moves to IDLE and CREATED fires. In this test,
    // type value 1 gives SCHEDULED, 2 gives ADHOC and 0 gives PERMANENT.
    rtcc.jni_meetingpointCB(CONFIG, 5, new MeetingPointDetails("ext", "Ext", 1, "There", 7, 8));
    assertEquals(State.IDLE, mp.getState());
    assertEquals(Type.SCHEDULED, mp.getType());
    assertEquals("There", mp.getLocation());
    assertEquals(8, mp.getEndTime());

    // IDLE: answers are ignored.
    rtcc.jni_meetingpointCB(CONFIG, 5, new MeetingPointDetails("ext", "Other", 0, null, 0, 0));
    assertEquals("Ext", mp.getTitle());

    // FETCHING, UPDATING and DELETING: the engine does not know "ext", so each request stays
    // pending until the answers given here.
    mp.details();
    assertEquals(State.FETCHING, mp.getState());
    // While FETCHING, action 3 updates the URL to h4 and action 4 is dropped. The details answer
    // then returns the point to IDLE.
    rtcc.jni_meetingpointCB(CONFIG, 3, new MeetingPointUrl("ext", "h4", "a4"));
    rtcc.jni_meetingpointCB(CONFIG, 4, new MeetingPointUrl("ext", "h5", "a5"));
    assertEquals("h4", mp.getHostUrl());
    rtcc.jni_meetingpointCB(CONFIG, 5, new MeetingPointDetails("ext", "Fetched", 2, null, 0, 0));
    assertEquals(Type.ADHOC, mp.getType());
    assertEquals(State.IDLE, mp.getState());

    mp.edit().title("Edited").apply();
    assertEquals(State.UPDATING, mp.getState());
    // While UPDATING, only action 3 takes effect: a7 is kept, while a6 and a8 are dropped.
    rtcc.jni_meetingpointCB(CONFIG, 2, new MeetingPointUrl("ext", "h6", "a6"));
    rtcc.jni_meetingpointCB(CONFIG, 3, new MeetingPointUrl("ext", "h7", "a7"));
    rtcc.jni_meetingpointCB(CONFIG, 4, new MeetingPointUrl("ext", "h8", "a8"));
    assertEquals("a7", mp.getAttendeeUrl());
    rtcc.jni_meetingpointCB(CONFIG, 5, new MeetingPointDetails("ext", "Updated", 0, null, 0, 0));
    assertEquals(Type.PERMANENT, mp.getType());
    assertEquals("Updated", mp.getTitle());

    mp.delete();
    // While DELETING, a details answer is refused and logged, and the state holds. Action 4 then
    // completes the deletion.
    rtcc.jni_meetingpointCB(CONFIG, 5, new MeetingPointDetails("ext", "Late", 0, null, 0, 0));
    assertEquals(State.DELETING, mp.getState());
    rtcc.jni_meetingpointCB(CONFIG, 4, new MeetingPointUrl("ext", "h9", "a9"));
    assertEquals(State.DELETED, mp.getState());
    idle();
    assertEquals(List.of(StatusEvent.Type.CREATED, StatusEvent.Type.DETAILS, StatusEvent.Type.UPDATED, StatusEvent.Type.DELETED), statusTypes());
    assertEquals(5, events(ErrorEvent.class).size()); // the engine's answers about "ext"

    // Answers that find no meeting point, carry nothing or something else, or another command.
    rtcc.jni_meetingpointCB(CONFIG, 5, new MeetingPointDetails("gone", "Gone", 0, null, 0, 0));
    rtcc.jni_meetingpointCB(CONFIG, 2, null);
    rtcc.jni_meetingpointCB(CONFIG, 2, "text");
    rtcc.jni_meetingpointCB(CONTROL, 1, null);
    rtcc.jni_meetingpointCB(CONTROL, 1, "text");
    rtcc.jni_meetingpointCB(1, 1, new MeetingPointUrl("ext", "h", "a"));
    idle();
    assertEquals(4, events(StatusEvent.class).size());
    assertTrue(logged("ENGINE", "wrong param UPDATED in CREATING"));
    assertTrue(logged("ENGINE", "wrong param DETAILS in DELETING"));
    assertTrue(logged("ENGINE", "meetingPoint is null"));
    assertTrue(logged("ENGINE", "data is of a wrong type"));
  }

  @Test
  public void controlsFromTheEngineAndErrors() {
    RtccImpl rtcc = signIn("alice");
    // An invitation to a meeting point not known yet makes it, as an attendee.
    rtcc.jni_meetingpointCB(CONTROL, 7, new MeetingPointControl("inv", "bob", "Bob"));
    MeetingPoint invited = rtcc.getMeetingPoint("inv", true);
    assertFalse(invited.isHost());
    assertEquals(State.IDLE, invited.getState());
    // After actions 1, 8 and 11, the invited point is hosted and in LOCK mode. Only the INVITED
    // request event is recorded, so these actions add none.
    rtcc.jni_meetingpointCB(CONTROL, 1, new MeetingPointControl("inv", "bob", "Bob"));
    rtcc.jni_meetingpointCB(CONTROL, 8, new MeetingPointControl("inv", "bob", "Bob"));
    rtcc.jni_meetingpointCB(CONTROL, 11, new MeetingPointControl("inv", "bob", "Bob"));
    // Setting the 0x80 bit makes the answer an error. The ErrorEvent reports CONTROL, action 134
    // with the bit cleared, which is 6, and the data string as given.
    rtcc.jni_meetingpointCB(CONTROL, 0x80 | 6, "refused");
    idle();
    assertTrue(invited.isHosted());
    assertEquals(Mode.LOCK, invited.getMode());
    RequestEvent request = last(RequestEvent.class);
    assertEquals(RequestEvent.Type.INVITED, request.getType());
    assertEquals("Bob", request.getDisplayName());
    assertEquals(1, events(RequestEvent.class).size());
    ErrorEvent error = last(ErrorEvent.class);
    assertEquals(CONTROL, error.getCommand());
    assertEquals(6, error.getAction());
    assertEquals("refused", error.getData());
    // Events match a meeting point by id; an error without one matches none.
    MeetingPointImpl sameId = new MeetingPointImpl(rtcc);
    // new String forces a distinct object with the same text, so isMatching must compare ids by
    // value, not by identity.
    sameId.applyUrl(new MeetingPointUrl(new String("inv"), null, null));
    assertTrue(request.isMatching(sameId));
    assertFalse(error.isMatching(invited));
  }
}
