/*
 * Tests the engine's lifecycle outside calls: initializing and connecting, HAP settings taken from
 * Rtcc.extras or from a launch intent, each kind of sign-in and its refusals, disconnecting,
 * network loss, and moving to the background and foreground. Server answers are simulated by
 * passing codes to jni_eventCB. Disconnect finishes on the engine's own threads, so
 * waitForUndefined polls until the instance is gone and the CLOSED event has arrived. Only then
 * does a test start the engine again.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.RtccEngine.Status;
import net.midanex.sdk.RtccEngine.UserType;
import net.midanex.sdk.event.global.AuthenticatedEvent;
import net.midanex.sdk.event.global.ConnectedEvent;
import net.midanex.sdk.event.global.EngineStatusEvent;
import net.midanex.sdk.event.global.RegistrationEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.exception.RtccPermissionRequiredException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EngineTest extends EngineTestBase {

  /**
   * Lists every engine status event in delivery order, so a test can check the exact sequence.
   */
  private List<Status> statuses() {
    List<Status> found = new ArrayList<>();
    for (EngineStatusEvent event : events(EngineStatusEvent.class)) {
      found.add(event.getStatus());
    }
    return found;
  }

  @Test
  public void startConnectsTheEngine() {
    Rtcc.ensureNativeLoad();
    start();
    assertNotNull(Rtcc.instance());
    // Exactly two statuses, with no error on the ConnectedEvent.
    assertEquals(List.of(Status.INITIALIZING, Status.CONNECTED), statuses());
    assertNull(last(ConnectedEvent.class).getError());
  }

  @Test
  public void startWithoutArgumentsOrPermissionsIsRefused() {
    // A null app id or a null context leaves no instance and throws nothing. A context that
    // reports a different package name throws RtccPermissionRequiredException instead.
    Rtcc.initialize(null, context());
    Rtcc.initialize("app", null);
    assertNull(Rtcc.instance());
    Context otherPackage = new ContextWrapper(context()) {
      @Override
      public String getPackageName() {
        return "org.example.other";
      }
    };
    assertThrows(RtccPermissionRequiredException.class, () -> Rtcc.initialize("app", otherPackage));
    assertNull(Rtcc.instance());
  }

  @Test
  public void hapSettingsOfTheExtrasLastOneStartAndThoseOfTheLaunchIntentReachTheEngine() {
    Rtcc.extras.put("hap_host", "eu-west");
    Rtcc.extras.put("hap_path", "/v7");
    // The extras' host and path show up in the dump as one " | host/path/ | " field.
    start();
    assertTrue(dump(), dump().contains(" | eu-west/v7/ | "));
    Rtcc.instance().disconnect();
    waitForUndefined();
    // Only hap_host is set again, yet the path from the earlier start is gone. Each start takes
    // the HAP extras for itself alone, and the third start falls back to "hub/".
    Rtcc.extras.put("hap_host", "us-east2");
    start();
    assertTrue(dump(), dump().contains(" | us-east2/ | "));
    Rtcc.instance().disconnect();
    waitForUndefined();
    start();
    assertTrue(dump(), dump().contains(" | hub/ | "));
    Rtcc.instance().disconnect();
    waitForUndefined();

    // Last, as the launch intent's settings stay for the process.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app://start?hap_host=ap-south&hap_path=/edge&verbose=true"));
    Activity activity = Robolectric.buildActivity(Activity.class, intent).create().get();
    Rtcc.initialize("app", activity);
    assertTrue(dump(), dump().contains(" | ap-south/edge/ | "));
    // Initializing from this activity also shows a toast with the resulting HAP address.
    assertEquals("HAP: https://hap{#}.voicehub.example/ap-south/edge/", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void signInWithEachUserType() {
    // Every kind of user must reach AUTHENTICATED and REGISTERED. The loop disconnects between
    // kinds, and the assert message names the failing kind.
    UserType[] types = {UserType.internal("token"), UserType.external("alice").setSuffix("solo"), UserType.sixDigits("123456")};
    for (UserType type : types) {
      start().authenticate(type);
      idle();
      assertEquals(type.toString(), Status.AUTHENTICATED, Rtcc.getEngineStatus());
      assertEquals(RegistrationEvent.Status.REGISTERED, last(RegistrationEvent.class).getStatus());
      Rtcc.instance().disconnect();
      waitForUndefined();
    }
    assertEquals(3, events(AuthenticatedEvent.class).size());
    assertNull(last(AuthenticatedEvent.class).getError());
    assertTrue(statuses().contains(Status.AUTHENTICATING));
  }

  @SuppressWarnings("deprecation")
  @Test
  public void deprecatedSignInTakesTheTypeOfTheGivenConstant() {
    // The deprecated form takes the uid from its second argument, so "bob" also becomes the
    // display name.
    start().authenticate(context(), "bob", UserType.EXTERNAL);
    idle();
    assertEquals(Status.AUTHENTICATED, Rtcc.getEngineStatus());
    assertEquals("bob", engine().getDisplayName());
  }

  @Test
  public void signInIsRefusedForBadCredentialsOrState() {
    RtccImpl rtcc = start();
    // An empty token, a null uid, a five-character code, a non-digit code and a null user are all
    // refused. The engine stays CONNECTED and no AuthenticatedEvent is sent.
    rtcc.authenticate(UserType.internal(""));
    rtcc.authenticate(UserType.external(null));
    rtcc.authenticate(UserType.sixDigits("12345"));
    rtcc.authenticate(UserType.sixDigits("12345a"));
    rtcc.authenticate(null);
    idle();
    assertEquals(Status.CONNECTED, Rtcc.getEngineStatus());
    assertTrue(events(AuthenticatedEvent.class).isEmpty());

    rtcc.authenticate(UserType.external("alice"));
    // A second authenticate right after the first is ignored: there is only one
    // AuthenticatedEvent, and the display name stays "alice".
    rtcc.authenticate(UserType.external("bob"));
    idle();
    assertEquals(1, events(AuthenticatedEvent.class).size());
    assertEquals("alice", rtcc.getDisplayName());
  }

  @Test
  public void refusedLoginOrSipBringsTheEngineBackToConnected() {
    RtccImpl rtcc = signIn("alice");
    // The test expects this callback to drop the engine back to CONNECTED with a BAD_CREDENTIALS
    // error. The one below expects SIP_NOK instead.
    rtcc.jni_eventCB(4608, 0, null);
    idle();
    assertEquals(Status.CONNECTED, Rtcc.getEngineStatus());
    assertEquals(AuthenticatedEvent.Error.BAD_CREDENTIALS, last(AuthenticatedEvent.class).getError());

    rtcc.authenticate(UserType.external("alice"));
    rtcc.jni_eventCB(4352, 4545, null);
    idle();
    assertEquals(Status.CONNECTED, Rtcc.getEngineStatus());
    assertEquals(AuthenticatedEvent.Error.SIP_NOK, last(AuthenticatedEvent.class).getError());
  }

  /** Waits until the engine is gone and its CLOSED event, fired after that, is delivered. */
  private void waitForUndefined() {
    // The count taken before the disconnect keeps a CLOSED event from an earlier disconnect in the
    // same test from ending the wait too early.
    long closed = closedEvents();
    // Waits up to 200 rounds of 10 ms, about 2 s, and stops only once the instance is gone and a
    // new CLOSED event has arrived.
    for (int i = 0; i < 200 && (Rtcc.instance() != null || closedEvents() == closed); i++) {
      try {
        settle(10);
      } catch (InterruptedException e) {
        // Wrapping the interrupt in AssertionError lets tests call this helper without a throws
        // clause.
        throw new AssertionError(e);
      }
    }
    idle();
    assertEquals(Status.UNDEFINED, Rtcc.getEngineStatus());
  }

  private long closedEvents() {
    return events(ConnectedEvent.class).stream().filter(e -> e.getError() == ConnectedEvent.Error.CLOSED).count();
  }

  @Test
  public void disconnectFromConnectedOrAuthenticatedClosesTheEngine() {
    // Disconnecting from CONNECTED, and then from AUTHENTICATED, must each end with a CLOSED
    // event, so two are counted in all.
    start().disconnect();
    waitForUndefined();
    assertEquals(ConnectedEvent.Error.CLOSED, last(ConnectedEvent.class).getError());

    signIn("alice").disconnect();
    waitForUndefined();
    assertEquals(RegistrationEvent.Status.UNREGISTERED, last(RegistrationEvent.class).getStatus());
    assertEquals(2, closedEvents());
    assertTrue(statuses().contains(Status.DISCONNECTING));
  }

  @Test
  public void aNetworkLossWhileSignedInIsReported() {
    // The test expects this callback, received while signed in, to leave the engine in
    // NETWORK_LOST and to publish the same error.
    signIn("alice").jni_eventCB(4352, 4368, null);
    idle();
    assertEquals(Status.NETWORK_LOST, Rtcc.getEngineStatus());
    assertEquals(AuthenticatedEvent.Error.NETWORK_LOST, last(AuthenticatedEvent.class).getError());
  }

  @Test
  public void displayNameExtrasStatusAndSettingsReachTheEngine() {
    RtccImpl rtcc = signIn("alice");
    rtcc.setDisplayName("Alice A.");
    assertEquals("Alice A.", rtcc.getDisplayName());
    rtcc.putExtra("key", 42);
    assertEquals(42, rtcc.getExtra("key"));
    // These setters take effect at once: the values can be found in the dump without an idle.
    rtcc.overrideEncodingParameters(15, 300, 2);
    rtcc.overrideEncodingParametersAdvanced(1, 2, 3);
    rtcc.utils().setDeadPartyTimeout(25);
    String dump = dump();
    assertTrue(dump, dump.contains("Alice A."));
    assertTrue(dump, dump.contains("15 300 2"));
    assertTrue(dump, dump.contains("1 2 3"));
    assertTrue(dump, dump.contains("25"));

    // Status answers arrive asynchronously, in request order. The asserts expect alice to be
    // callable and bob not.
    rtcc.getStatus("alice");
    rtcc.getStatus("bob");
    idle();
    List<StatusEvent> status = events(StatusEvent.class);
    assertEquals("alice", status.get(0).getUid());
    assertTrue(status.get(0).canBeCalled());
    assertFalse(status.get(1).canBeCalled());
  }

  @Test
  public void backgroundWithACallEndsItAndForegroundSignsInAgain() {
    RtccImpl rtcc = signIn("alice");
    rtcc.createCall("bob");
    idle();
    Call call = rtcc.getCurrentCall();
    assertNotNull(call);

    // Going to the background ends the running call and reports NETWORK_LOST. Coming back to the
    // foreground signs in again, back to AUTHENTICATED.
    rtcc.goToBackground();
    idle();
    assertTrue(rtcc.isInBackground());
    assertEquals(Call.CallStatus.ENDED, call.getStatus());
    assertEquals(Status.NETWORK_LOST, Rtcc.getEngineStatus());

    rtcc.goToForeground();
    idle();
    assertFalse(rtcc.isInBackground());
    assertEquals(Status.AUTHENTICATED, Rtcc.getEngineStatus());
  }
}
