/*
 * The engine's events are delivered on Robolectric's main looper, so the helpers pair each engine
 * action with idle() or settle(). The Recorder, subscribed to the event bus before each test,
 * keeps every event in arrival order, and events() and last() filter that list. start() and
 * signIn() assert that the engine has reached CONNECTED or AUTHENTICATED before returning it.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.RtccEventListener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the engine against the native stand-in, records every event, and tears the engine down
 * after each test (its instance is static and outlives a test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

  /**
   * Its single listener takes the base Event type, so it records events of every kind, which
   * events() then filters by class.
   */
  public final class Recorder {
    public final List<Event> events = new ArrayList<>();

    @RtccEventListener
    public void onEvent(Event event) {
      events.add(event);
    }
  }

  protected final Recorder recorder = new Recorder();

  @Before
  public void register() {
    Rtcc.eventBus().register(recorder);
  }

  @After
  public void tearDown() throws InterruptedException {
    if (Rtcc.instance() != null) {
      Rtcc.instance().disconnect();
    }
    // disconnect completes on other threads, so this waits up to 200 rounds of 10 ms for the
    // static instance to clear.
    for (int i = 0; i < 200 && Rtcc.instance() != null; i++) {
      Thread.sleep(10);
    }
    // Delivers the last queued events before the recorder is unregistered.
    idle();
    Rtcc.eventBus().unregister(recorder);
    // extras is static, so clearing it keeps one test's HAP settings from reaching the next test.
    Rtcc.extras.clear();
  }

  protected static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  protected static void idle() {
    // Runs every task queued on the main looper, which is how the engine's posted callbacks and
    // events reach the recorder.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the engine's threads run, then delivers their events. */
  protected static void settle(long millis) throws InterruptedException {
    Thread.sleep(millis);
    idle();
  }

  protected static RtccImpl engine() {
    return (RtccImpl) Rtcc.instance();
  }

  protected static RtccImpl start() {
    Rtcc.initialize("app", context());
    idle();
    // The engine must be CONNECTED after a single idle, or the test fails here rather than in a
    // later step.
    assertEquals(RtccEngine.Status.CONNECTED, Rtcc.getEngineStatus());
    return engine();
  }

  protected static RtccImpl signIn(String uid) {
    start().authenticate(RtccEngine.UserType.external(uid));
    idle();
    assertEquals(RtccEngine.Status.AUTHENTICATED, Rtcc.getEngineStatus());
    return engine();
  }

  protected static String dump() {
    // Copies the buffer's remaining bytes, which moves its position, and decodes them as UTF-8 so
    // tests can search the dump as text.
    ByteBuffer buffer = Rtcc.instance().stats().dump();
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Uses isInstance, so subclasses also match. Each call builds a new list in delivery order, so
   * later events never change a result a test already holds.
   */
  protected final <T> List<T> events(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Event event : recorder.events) {
      if (type.isInstance(event)) {
        found.add(type.cast(event));
      }
    }
    return found;
  }

  protected final <T> T last(Class<T> type) {
    List<T> found = events(type);
    // Returns null when no event of that type was recorded, so a caller reading a getter on it
    // gets a NullPointerException.
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }
}
