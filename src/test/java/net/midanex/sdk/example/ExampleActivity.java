/*
 * Wires a call flow through listener methods: initialize leads to ConnectedEvent, which
 * authenticates; AuthenticatedEvent creates the call; CreatedEvent attaches the local preview and
 * the incoming video. A catch-all listener writes each event under the "Example" tag, which the
 * example test prints.
 */
package net.midanex.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.RtccEventListener;
import net.midanex.sdk.event.call.CreatedEvent;
import net.midanex.sdk.event.global.AuthenticatedEvent;
import net.midanex.sdk.event.global.ConnectedEvent;
import net.midanex.sdk.view.VideoInFrame;
import net.midanex.sdk.view.VideoOutPreviewFrame;

/**
 * The README's example: an app that starts the engine, signs in as alice, calls bob with video
 * and logs every event it receives.
 */
public class ExampleActivity extends Activity {
  private VideoInFrame videoIn;
  private VideoOutPreviewFrame videoOut;
  /**
   * Package-visible so the test can click it.
   */
  Button hangup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    videoIn = new VideoInFrame(this);
    videoOut = new VideoOutPreviewFrame(this);
    hangup = new Button(this);
    hangup.setText("Hang up");
    hangup.setOnClickListener(view -> {
      Call call = Rtcc.instance().getCurrentCall();
      // With no current call the click does nothing.
      if (call != null) call.hangup();
    });
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(videoIn, new LinearLayout.LayoutParams(320, 240));
    layout.addView(videoOut, new LinearLayout.LayoutParams(160, 120));
    layout.addView(hangup);
    setContentView(layout);

    // Registered before initialize so the listener is already in place for the events that start
    // the chain.
    Rtcc.eventBus().register(this);
    Rtcc.initialize("example-app", this);
  }

  @RtccEventListener
  public void onConnected(ConnectedEvent event) {
    // Each step runs only on success, so an error stops the chain there.
    if (event.getError() == null) Rtcc.instance().authenticate(RtccEngine.UserType.external("alice"));
  }

  @RtccEventListener
  public void onAuthenticated(AuthenticatedEvent event) {
    if (event.getError() == null) Rtcc.instance().createCall("bob");
  }

  @RtccEventListener
  public void onCreated(CreatedEvent event) {
    event.getCall().setVideoOut(videoOut);
    // 0 is the id of the contact whose video is shown, the same id passed to getContact and
    // getVideoInSize.
    event.getCall().setVideoIn(videoIn, 0);
  }

  @RtccEventListener
  public void onEvent(Event event) {
    // Takes the base Event type, so it receives every event, including those the methods above
    // also handle.
    Log.i("Example", event.toString());
  }

  @Override
  protected void onDestroy() {
    // Unregisters first so no event reaches a destroyed activity; the instance is checked because
    // it can be null.
    Rtcc.eventBus().unregister(this);
    if (Rtcc.instance() != null) Rtcc.instance().disconnect();
    super.onDestroy();
  }
}
