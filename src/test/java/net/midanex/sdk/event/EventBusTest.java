/*
 * Exercises the event bus: which annotated methods it accepts, which events reach them, and how a
 * listener that returns true stops delivery. The fire helper idles the main looper because the bus
 * delivers through it, so the assertions see every call.
 */
package net.midanex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.event.call.CallEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoInEvent;
import net.midanex.sdk.exception.RtccUnsupportedOperationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

  private final EventBus bus = new EventBus();
  private final List<String> got = new ArrayList<>();

  /**
   * A non-static inner class, so its methods can append to the test's list; onStatus sees only
   * StatusEvent, while onCall sees every CallEvent.
   */
  public class Listener {
    boolean stop;

    @RtccEventListener
    public boolean onStatus(StatusEvent event) {
      got.add("status");
      return stop;
    }

    @RtccEventListener
    public void onCall(CallEvent event) {
      got.add("call:" + event.getClass().getSimpleName());
    }
  }

  /**
   * Each of these three classes breaks one rule for a listener method: it must be public, take a
   * single event argument, and return void or boolean.
   */
  public static class Private {
    @RtccEventListener
    void onEvent(Event event) {
    }
  }

  public static class TwoArguments {
    @RtccEventListener
    public void onEvent(Event event, int other) {
    }
  }

  public static class WrongReturn {
    @RtccEventListener
    public int onEvent(Event event) {
      return 0;
    }
  }

  private void fire(Event event) {
    bus.fire(event);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void listenersGetTheirClassAndSubclassesUntilOneReturnsTrue() {
    Listener listener = new Listener();
    bus.register(listener);
    // A StatusEvent reaches the more specific method first and then the CallEvent one, while a
    // VideoInEvent reaches only onCall.
    fire(new StatusEvent(null, null));
    fire(new VideoInEvent(null, true));
    assertEquals(List.of("status", "call:StatusEvent", "call:VideoInEvent"), got);

    got.clear();
    listener.stop = true;
    fire(new StatusEvent(null, null));
    assertEquals(List.of("status"), got);

    got.clear();
    bus.unregister(listener);
    fire(new StatusEvent(null, null));
    assertEquals(List.of(), got);

    // Listeners of one class run in registration order, so those registered after the stop are skipped.
    bus.register(listener);
    for (int i = 0; i < 15; i++) {
      bus.register(new Listener());
    }
    fire(new StatusEvent(null, null));
    assertEquals(List.of("status"), got);
  }

  @Test
  public void aListenerRegisteredTwiceOrUnregisteredUnknownIsRefused() {
    Listener listener = new Listener();
    bus.register(listener);
    // The second registration of the same object is ignored, so each event arrives once.
    bus.register(listener);
    fire(new VideoInEvent(null, true));
    assertEquals(List.of("call:VideoInEvent"), got);

    // Unregistering an object that was never registered is quietly ignored; the registered
    // listener still gets the next event, making two calls in all.
    bus.unregister(new Listener());
    fire(new VideoInEvent(null, true));
    assertEquals(2, got.size());
  }

  @Test
  public void invalidListenerMethodsAreRefused() {
    // Bad listeners are rejected at registration, not when an event fires.
    assertThrows(RtccUnsupportedOperationException.class, () -> bus.register(new Private()));
    assertThrows(RtccUnsupportedOperationException.class, () -> bus.register(new TwoArguments()));
    assertThrows(RtccUnsupportedOperationException.class, () -> bus.register(new WrongReturn()));
  }
}
