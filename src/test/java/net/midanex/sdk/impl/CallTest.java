/*
 * Tests the call side of the engine under Robolectric: each test signs alice in through
 * EngineTestBase, places or receives a call, then runs idle() or settle() so the engine's
 * callbacks reach the main looper. It then checks the recorded events, the call's getters and the
 * text of the engine's stats dump. Remote actions are simulated by feeding raw callbacks to
 * jni_callCB with the NEW_CALL and CALL_STATUS commands. JUnit runs a subclass's @After methods
 * before the base class's, so endTheCall ends a running call before tearDown disconnects the
 * engine.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Call.AudioRoute;
import net.midanex.sdk.Call.CallStatus;
import net.midanex.sdk.Call.CallType;
import net.midanex.sdk.Call.StartingOptions;
import net.midanex.sdk.Call.TerminationCause;
import net.midanex.sdk.Call.VideoProfile;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine.UserType;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.CreatedEvent;
import net.midanex.sdk.event.call.PointerEvent;
import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.exception.RtccUnsupportedOperationException;
import org.junit.After;
import org.junit.Test;

public class CallTest extends EngineTestBase {

  /**
   * Commands passed first to jni_callCB. NEW_CALL announces an incoming call under the given call
   * id. CALL_STATUS carries a status code for an existing call id.
   */
  static final int NEW_CALL = 24832, CALL_STATUS = 28928;

  /** Signs alice in and calls uid; the stand-in answers at once. */
  static Call call(String uid) {
    RtccImpl rtcc = signIn("alice");
    rtcc.createCall(uid);
    // Tests rely on this single idle to deliver every status up to ACTIVE, so the call is already
    // connected when it is returned.
    idle();
    return rtcc.getCurrentCall();
  }

  /** Ends the running call, whose frame threads a disconnect would leave running. */
  @After
  public void endTheCall() {
    // Works whether or not the test started an engine or placed a call, because hangUp checks both
    // first.
    hangUp();
  }

  static void hangUp() {
    // Only the current call is ended. An inbound call that was never resumed, or a paused call, is
    // not current, so tests holding such a call hang it up themselves.
    if (Rtcc.instance() != null && Rtcc.instance().getCurrentCall() != null) Rtcc.instance().getCurrentCall().hangup();
  }

  /**
   * Keeps the statuses in delivery order and drops status events of other calls through
   * isMatching, so a whole sequence can be compared with List.of.
   */
  private List<CallStatus> statuses(Call call) {
    List<CallStatus> found = new ArrayList<>();
    for (StatusEvent event : events(StatusEvent.class)) {
      if (event.isMatching(call)) found.add(event.getStatus());
    }
    return found;
  }

  /** Waits for the audio module's threads, which start and stop the native audio. */
  private static void audio(String state) throws InterruptedException {
    // The audio threads update the dump asynchronously, so this polls up to 100 times at 5 ms,
    // about half a second at most. The assert repeats the check and passes the dump as its
    // message, so a failure shows what the dump held.
    for (int i = 0; i < 100 && !dump().contains("audio 16000 320 " + state); i++) settle(5);
    assertTrue(dump(), dump().contains("audio 16000 320 " + state));
  }

  @Test
  public void placeACallRunsItToActive() throws InterruptedException {
    Call call = call("bob");
    assertSame(call, last(CreatedEvent.class).getCall());
    assertSame(call, engine().getCall(call.getCallId()));
    // All four statuses arrive, in this order, during the single idle() inside call().
    assertEquals(List.of(CallStatus.CREATED, CallStatus.PROCEEDING, CallStatus.RINGING, CallStatus.ACTIVE), statuses(call));
    assertEquals("sip:bob@standin.invalid", last(SipEvent.class).getSipId());
    assertEquals(CallType.OUTBOUND_CALL, call.getCallType());
    assertEquals("bob", call.getContactDisplayName(0));
    // With no options, a call sends and receives video and sends audio.
    assertTrue(call.isSendingVideo() && call.isReceivingVideo() && call.isSendingAudio());
    assertTrue(call.isDriver());
    audio("on");
  }

  @Test
  public void placeACallWithOptions() {
    RtccImpl rtcc = signIn("alice");
    StartingOptions options = new StartingOptions.Builder().setVideoEnabled(false).setAudioEnabled(false)
        .setVideoProfile(VideoProfile.HD).setUidType(StartingOptions.UID_TYPE_EXTERNAL).build();
    rtcc.createCall("bob", options);
    idle();
    Call call = rtcc.getCurrentCall();
    assertEquals(CallStatus.ACTIVE, call.getStatus());
    assertFalse(call.isSendingVideo());
    assertTrue(call.isReceivingVideo());
    assertFalse(call.isSendingAudio());
    // Disabling audio shows up in the engine's dump as "muted 1".
    assertTrue(dump(), dump().contains("muted 1"));
    assertEquals(VideoProfile.HD, call.getVideoOutProfile());

    // This second createCall has uid type 7 and is made while bob's call is running. The test
    // expects it to create nothing, so the CreatedEvent count stays at 1.
    rtcc.createCall("carol", new StartingOptions.Builder().setUidType(7).build());
    idle();
    assertEquals(1, events(CreatedEvent.class).size());
  }

  @Test
  public void placeACallAfterASixDigitSignIn() {
    start().authenticate(UserType.sixDigits("123456"));
    idle();
    // No uid is passed; the call goes to the six-digit code used at sign-in, which also becomes
    // the contact's display name.
    engine().createCallSixDigits();
    idle();
    Call call = engine().getCurrentCall();
    assertEquals(CallStatus.ACTIVE, call.getStatus());
    assertEquals("123456", call.getContactDisplayName(0));
    assertEquals("sip:123456@standin.invalid", call.getSipId());
  }

  @Test
  public void aCallNeedsAUidAndASignIn() {
    // createCall before authenticate is refused, and so is createCall(null) after signing in.
    // Neither yields a CreatedEvent or a current call.
    start().createCall("bob");
    idle();
    engine().authenticate(UserType.external("alice"));
    engine().createCall(null);
    idle();
    assertTrue(events(CreatedEvent.class).isEmpty());
    assertNull(engine().getCurrentCall());
  }

  @Test
  public void takeAnIncomingCall() {
    RtccImpl rtcc = signIn("alice");
    // Simulates an incoming call from "bob" under call id 7. It stays out of getCurrentCall until
    // it is resumed.
    rtcc.jni_callCB(NEW_CALL, 7, 0, "bob");
    idle();
    Call call = rtcc.getCall(7);
    assertEquals(CallType.INBOUND_CALL, call.getCallType());
    assertNull(rtcc.getCurrentCall());
    assertThrows(RtccUnsupportedOperationException.class, call::pause);

    // The second, option-less resume does not undo the first one's options: the asserts below
    // still see video off and the HD profile.
    call.resume(new StartingOptions.Builder().setVideoEnabled(false).setVideoProfile(VideoProfile.HD).build());
    call.resume();
    idle();
    assertSame(call, rtcc.getCurrentCall());
    assertEquals(List.of(CallStatus.CREATED, CallStatus.PROCEEDING, CallStatus.RINGING, CallStatus.ACTIVE), statuses(call));
    assertFalse(call.isSendingVideo());
    assertEquals(VideoProfile.HD, call.getVideoOutProfile());
  }

  @Test
  public void hangupEndsTheCallLocally() throws InterruptedException {
    Call call = call("bob");
    // After 20 ms of sleep the duration is at least 20, so it counts in milliseconds.
    settle(20);
    assertTrue(call.getCallDuration() >= 20);
    call.hangup();
    idle();
    assertEquals(CallStatus.ENDED, call.getStatus());
    assertEquals(TerminationCause.LOCAL, call.getTerminationCause());
    assertNull(engine().getCurrentCall());
    audio("off");
    // Once the call has ended, its duration is frozen: another 20 ms later it reads the same.
    long duration = call.getCallDuration();
    settle(20);
    assertEquals(duration, call.getCallDuration());

    // A second hangup on an ended call must not publish a second ENDED status.
    call.hangup();
    idle();
    assertEquals(1, statuses(call).stream().filter(s -> s == CallStatus.ENDED).count());
  }

  @Test
  public void remoteAndLostEndsTellTheirCause() {
    RtccImpl rtcc = signIn("alice");
    rtcc.jni_callCB(NEW_CALL, 3, 0, "bob");
    // An inbound call that was never answered reports a zero duration.
    assertEquals(0, rtcc.getCall(3).getCallDuration());
    rtcc.createCall("carol");
    idle();
    Call carol = rtcc.getCurrentCall();
    // Each code ends one call: the asserts expect the inbound call to end with REMOTE and carol's
    // call with UNEXPECTED.
    rtcc.jni_callCB(CALL_STATUS, 3, 28992, null);
    rtcc.jni_callCB(CALL_STATUS, carol.getCallId(), 28993, null);
    idle();
    assertEquals(TerminationCause.REMOTE, rtcc.getCall(3).getTerminationCause());
    assertEquals(TerminationCause.UNEXPECTED, carol.getTerminationCause());
    assertEquals(CallStatus.ENDED, last(StatusEvent.class).getStatus());
    assertNull(rtcc.getCurrentCall());
  }

  @Test
  public void engineStatusesMapToCallStatuses() {
    Call call = call("bob");
    // isWebRTC is true right after this callback, before any idle, so the flag is set during the
    // callback itself.
    engine().jni_callCB(CALL_STATUS, call.getCallId(), 28977, null);
    assertTrue(call.isWebRTC());
    engine().jni_callCB(CALL_STATUS, call.getCallId(), 0x1234, null);
    // Across the three codes, the expected sequence shows one extra ACTIVE and then PAUSED. A
    // paused call is no longer the current call.
    engine().jni_callCB(CALL_STATUS, call.getCallId(), 29024, null);
    idle();
    assertEquals(CallStatus.PAUSED, call.getStatus());
    assertNull(engine().getCurrentCall());
    assertEquals(List.of(CallStatus.CREATED, CallStatus.PROCEEDING, CallStatus.RINGING, CallStatus.ACTIVE, CallStatus.ACTIVE,
        CallStatus.PAUSED), statuses(call));
    // Needed because the paused call is not current, and the @After hook only ends the current
    // call.
    call.hangup();
  }

  @Test
  public void audioStopMutesAndAudioStartUnmutes() {
    Call call = call("bob");
    // Start and stop change isSendingAudio and the dump's muted flag at once, with no idle.
    // Repeating the same call, or reversing the order, leaves the state set by the last call.
    call.audioStart();
    call.audioStop();
    assertFalse(call.isSendingAudio());
    assertTrue(dump(), dump().contains("muted 1"));
    call.audioStop();
    call.audioStart();
    assertTrue(call.isSendingAudio());
    assertTrue(dump(), dump().contains("muted 0"));
  }

  @Test
  public void theAudioRouteFollowsTheAppAndTheHeadsets() throws InterruptedException {
    // Robolectric's package info is edited so the Bluetooth permission appears as requested and
    // granted. Both arrays grow by one in step, so the new flag sits at the same index as the new
    // permission.
    PackageInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
    info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, info.requestedPermissions.length + 1);
    info.requestedPermissions[info.requestedPermissions.length - 1] = "android.permission.BLUETOOTH";
    info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, info.requestedPermissions.length);
    info.requestedPermissionsFlags[info.requestedPermissions.length - 1] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
    Call call = call("bob");
    audio("on");
    AudioManager audioManager = (AudioManager) context().getSystemService(AudioManager.class);
    // Without headsets, the route starts on the speaker.
    assertEquals(AudioRoute.SPEAKER, call.getAudioRoute());

    call.setAudioRoute(AudioRoute.EARPIECE);
    // A null route is ignored: the last route event stays EARPIECE, and the speakerphone is off.
    call.setAudioRoute(null);
    idle();
    assertEquals(AudioRoute.EARPIECE, last(AudioRouteEvent.class).getAudioRoute());
    assertFalse(audioManager.isSpeakerphoneOn());

    // A wired headset plug with state 1 moves the route to HEADSET. Unplugging with state 0
    // returns it to SPEAKER and turns the speakerphone back on.
    context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    idle();
    assertEquals(AudioRoute.HEADSET, last(AudioRouteEvent.class).getAudioRoute());
    context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    idle();
    assertEquals(AudioRoute.SPEAKER, call.getAudioRoute());
    assertTrue(audioManager.isSpeakerphoneOn());

    // Bluetooth SCO on, together with a connected Bluetooth headset broadcast, also gives the
    // HEADSET route.
    audioManager.setBluetoothScoOn(true);
    context().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
    idle();
    assertEquals(AudioRoute.HEADSET, last(AudioRouteEvent.class).getAudioRoute());
    // Four route changes are expected across the earpiece, wired headset and Bluetooth steps.
    assertEquals(4, events(AudioRouteEvent.class).size());
  }

  @Test
  public void thePointerReachesThePeerWithinItsRange() {
    Call call = call("bob");
    // A boolean flag of true arrives at the peer as flag 1, and an int flag of 15 is passed
    // through unchanged.
    call.sendSharePointerPosition(0.5f, 1f, true);
    call.sendSharePointerPosition(-1f, 0f, 15);
    idle();
    PointerEvent pointer = last(PointerEvent.class);
    assertEquals(2, events(PointerEvent.class).size());
    assertEquals(-1f, pointer.getX(), 0);
    assertEquals(15, pointer.getFlag());
    assertEquals(1, events(PointerEvent.class).get(0).getFlag());
    assertSame(call, pointer.getCall());

    // None of these six calls produces a PointerEvent, so the count stays at 2.
    call.sendSharePointerPosition(1.5f, 0f, false);
    call.sendSharePointerPosition(0f, -0.5f, false);
    call.sendSharePointerPosition(-0.5f, 0f, 0);
    call.sendSharePointerPosition(0f, 2f, 0);
    call.sendSharePointerPosition(0f, 0f, 16);
    call.sendSharePointerPosition(0f, 0f, -1);
    idle();
    assertEquals(2, events(PointerEvent.class).size());
  }

  @Test
  public void dataSentInACallReachesThePeer() {
    Call call = call("bob");
    // sendData reports true, and the bytes come back as the payload of an in-band data channel
    // event.
    assertTrue(call.sendData(new byte[] {1, 2, 3}));
    idle();
    assertArrayEquals(new byte[] {1, 2, 3}, last(DataChannelInBandEvent.class).getPayload());
  }

  @Test
  public void statsAreFilledFromTheCall() throws InterruptedException {
    // Before any call exists, the call stats report a width of 0.
    assertEquals(0, signIn("alice").stats().callStats().videoWidthIn);
    engine().createCall("bob");
    idle();
    // The 150 ms wait lets video frames flow, so the incoming size and rate are filled in.
    settle(150);
    Call.Stats stats = engine().getCurrentCall().stats();
    assertEquals(320, stats.videoWidthIn);
    assertEquals(240, stats.videoHeightIn);
    assertTrue(stats.videoRateIn > 0);
    // The engine-wide stats report the same figures as the current call's stats.
    assertEquals(320, Rtcc.instance().stats().callStats().videoWidthIn);
  }
}
