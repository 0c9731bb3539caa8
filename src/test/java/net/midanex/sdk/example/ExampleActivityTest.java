/*
 * Drives the example activity end to end: it waits for video, checks that the call is active,
 * hangs up through the button, then destroys the activity.
 */
package net.midanex.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.VideoInSizeEvent;
import net.midanex.sdk.impl.EngineTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Runs the README's example and prints the events it logged, in order. */
public class ExampleActivityTest extends EngineTestBase {

  @Test
  public void theExampleCallsBobWithVideo() throws InterruptedException {
    ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
    // Polls up to 100 times with settle(20) until an incoming video size event shows that frames
    // are flowing.
    for (int i = 0; i < 100 && events(VideoInSizeEvent.class).isEmpty(); i++) {
      settle(20);
    }
    Call call = Rtcc.instance().getCurrentCall();
    assertTrue("the call never became active", call != null && call.getStatus() == Call.CallStatus.ACTIVE);
    assertTrue(call.isReceivingVideo());

    controller.get().hangup.performClick();
    settle(20);
    assertEquals(Call.CallStatus.ENDED, call.getStatus());
    // Destroying the activity runs onDestroy, which unregisters the listener and disconnects.
    controller.pause().stop().destroy();

    // Printing the logged lines shows the order of events; nothing is asserted on them.
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.tag.equals("Example")) System.out.println(item.msg);
    }
  }
}
