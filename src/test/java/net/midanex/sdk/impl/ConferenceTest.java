/*
 * Tests conference calls made through meeting points. hostedConference signs alice in, creates a
 * permanent meeting point, accepts bob and carol, and calls it as host. Tests then check
 * participant and floor lists, moderation, recording, and the log lines written when an action is
 * refused. Engine-side participant updates are injected with jni_conferenceCB. The meeting point
 * is kept in mp, so a test can accept more uids after the call has started.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Call.CallType;
import net.midanex.sdk.Contact;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.FloorListEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantListEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ConferenceTest extends EngineTestBase {

  /**
   * Set only by hostedConference; null in tests that never call it.
   */
  private MeetingPoint mp;

  /** Signs in, creates a meeting point with bob and carol accepted, and calls it as host. */
  private Call hostedConference() {
    signIn("alice");
    mp = MeetingPointTest.create(new MeetingPoint.Builder(MeetingPoint.Type.PERMANENT), this);
    mp.accept("bob");
    mp.accept("carol");
    mp.call();
    idle();
    return Rtcc.instance().getCurrentCall();
  }

  /** Ends the call left running, which stops its video thread. */
  @After
  public void hangUp() {
    // Rtcc.instance() is null when the test never started the engine, so the hang-up is skipped.
    Call call = Rtcc.instance() == null ? null : Rtcc.instance().getCurrentCall();
    if (call != null) {
      call.hangup();
    }
  }

  /**
   * Returns the first contact with this uid, or null when there is none. uid must not be null,
   * because equals is called on it.
   */
  private static Contact contact(Call call, String uid) {
    for (Contact contact : call.getContacts()) {
      if (uid.equals(contact.getUid())) {
        return contact;
      }
    }
    return null;
  }

  /**
   * Counts matching log entries, one per entry, even if the text appears in it more than once.
   */
  private static int logs(String tag, String text) {
    int n = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      n += item.msg.contains(text) ? 1 : 0;
    }
    return n;
  }

  @Test
  public void theHostCallsTheMeetingPointAndAnAcceptedUidJoins() {
    Call call = hostedConference();
    assertEquals(CallType.HOSTED_CONFERENCE, call.getCallType());
    assertEquals(Call.CallStatus.ACTIVE, call.getStatus());
    assertTrue(call.getMyself().isAdmin());
    // The host's own participant id is 1.
    assertEquals(1, call.getMyself().getId());
    Contact bob = contact(call, "bob");
    Contact carol = contact(call, "carol");
    assertEquals(2, call.getContacts().size());
    assertEquals(2, last(ParticipantListEvent.class).getContacts().size());
    // Both the floor event and getFloorList hold bob's id, then carol's.
    assertArrayEquals(new int[] {bob.getId(), carol.getId()}, last(FloorListEvent.class).getFloor());
    assertArrayEquals(new int[] {bob.getId(), carol.getId()}, call.getFloorList());

    // Accepting a uid while the conference runs adds that participant, as a non-admin, once idle()
    // has run.
    mp.accept("dave");
    idle();
    assertEquals(3, last(ParticipantListEvent.class).getContacts().size());
    assertEquals(call, last(ParticipantListEvent.class).getCall());
    assertFalse(contact(call, "dave").isAdmin());

    // Bob raises his hand, as the engine tells it; updates for another call or command are logged.
    RtccImpl rtcc = engine();
    rtcc.jni_conferenceCB(29186, call.getCallId(), new ContactImpl(bob.getId(), true, false, false, false, false, true, false, false));
    rtcc.jni_conferenceCB(29186, call.getCallId() + 1, new ContactImpl(carol.getId(), true, false, false, false, false, true, false, false));
    rtcc.jni_conferenceCB(1, call.getCallId(), null);
    idle();
    // The Contact objects the test obtained earlier are updated in place by the engine's update,
    // so bob now reads as hand up.
    assertTrue(bob.isHandUp());
    assertFalse(carol.isHandUp());
    assertEquals(bob, last(ParticipantEvent.class).getContact());
    assertEquals(1, logs("ENGINE", "The call doesn't exist"));
    assertEquals(1, logs("ENGINE", "conferenceCB: Unknown cmd"));
  }

  @Test
  public void anAttendeeJoinsTheConferenceWithItsOptions() {
    signIn("alice");
    // Joining a meeting point by name makes the user an attendee rather than an admin. The
    // starting options still apply: no audio, no video, and "muted 1" in the dump.
    Rtcc.instance().getMeetingPoint("room").call(new Call.StartingOptions.Builder().setAudioEnabled(false).setVideoEnabled(false).build());
    idle();
    Call call = Rtcc.instance().getCurrentCall();
    assertEquals(CallType.JOINED_CONFERENCE, call.getCallType());
    assertEquals(Call.CallStatus.ACTIVE, call.getStatus());
    assertFalse(call.getMyself().isAdmin());
    assertFalse(call.isSendingAudio());
    assertFalse(call.isSendingVideo());
    assertTrue(dump().contains("muted 1"));
    assertTrue(call.getContacts().isEmpty());
    assertEquals(0, last(FloorListEvent.class).getFloor().length);
  }

  @Test
  public void theAdminModeratesTheParticipants() {
    Call call = hostedConference();
    Contact bob = contact(call, "bob");
    Contact carol = contact(call, "carol");
    call.muteAll(true);
    call.deafenAll(true);
    idle();
    assertEquals(4, events(ParticipantEvent.class).size());
    assertTrue(bob.isMute() && carol.isMute() && bob.isDeafen() && carol.isDeafen());
    assertTrue(call.isAllMute());
    assertTrue(call.isAllDeafen());

    carol.mute(false);
    carol.deafen(false);
    bob.lock(true);
    idle();
    // Unmuting and undeafening carol alone is enough to turn isAllMute and isAllDeafen back to
    // false.
    assertFalse(call.isAllMute());
    assertFalse(call.isAllDeafen());
    assertFalse(carol.isMute() || carol.isDeafen());
    assertTrue(bob.isLocked());
    assertEquals(bob, last(ParticipantEvent.class).getContact());

    // Raising a hand raises the user's own; lowering one targets that contact.
    carol.handUp(true);
    idle();
    assertTrue(call.getMyself().isHandUp());
    assertFalse(carol.isHandUp());
    call.getMyself().handUp(false);
    idle();
    assertFalse(call.getMyself().isHandUp());
    assertEquals(7, events(ParticipantEvent.class).size());

    // Kicking bob removes him from getContacts and publishes a new participant list without him.
    bob.kick();
    idle();
    assertEquals(List.of(carol), call.getContacts());
    assertEquals(List.of(carol), last(ParticipantListEvent.class).getContacts());
  }

  @Test
  public void moderationIsRefusedOutsideAConferenceOrWithoutAdmin() {
    signIn("alice");
    Rtcc.instance().getMeetingPoint("room").call();
    idle();
    Call joined = Rtcc.instance().getCurrentCall();
    // As a non-admin attendee, each of these three actions is refused with a log line containing
    // "be `admin`", and no recording event follows.
    joined.muteAll(true);
    joined.deafenAll(true);
    joined.recordingStart("ref");
    idle();
    assertEquals(3, logs("CALL", "be `admin`"));
    assertTrue(events(RecordingEvent.class).isEmpty());
    joined.hangup();
    idle();

    Rtcc.instance().createCall("bob");
    idle();
    Call call = Rtcc.instance().getCurrentCall();
    assertEquals(CallType.OUTBOUND_CALL, call.getCallType());
    // In a one-to-one call these three actions are refused with a "be a `conference`" log line.
    // Thumbnail-only stays false, and no event is published.
    call.muteAll(true);
    call.recordingStart("ref");
    call.setThumbnailOnly(true);
    idle();
    assertEquals(3, logs("CALL", "be a `conference`"));
    assertFalse(call.isThumbnailOnly());
    assertTrue(events(RecordingEvent.class).isEmpty());
    assertTrue(events(ParticipantEvent.class).isEmpty());
  }

  @Test
  public void theAdminRecordsTheConference() {
    Call call = hostedConference();
    // isRecording changes at once, with no idle: start sets it, pause clears it, resume sets it
    // again, bookmark leaves it set, and stop clears it.
    call.recordingStart("minutes");
    assertTrue(call.isRecording());
    call.recordingPause();
    assertFalse(call.isRecording());
    call.recordingResume();
    call.recordingBookmark();
    assertTrue(call.isRecording());
    call.recordingStop();
    assertFalse(call.isRecording());
    idle();
    List<RecordingEvent> recording = events(RecordingEvent.class);
    // Five recording calls give four events; the first reports recording and the last does not.
    assertEquals(4, recording.size());
    assertTrue(recording.get(0).isRecording());
    assertFalse(recording.get(3).isRecording());

    // A hosted conference accepts thumbnail-only mode, which also appears in the dump as
    // "thumbnail only 1".
    call.setThumbnailOnly(true);
    assertTrue(call.isThumbnailOnly());
    assertTrue(dump().contains("thumbnail only 1"));
  }
}
