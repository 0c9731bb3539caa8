/*
 * Exercises the presence, roster, queue, data channel and stats services of a signed-in SDK
 * against the engine from EngineTestBase. Each test reads the events recorded after idle() or,
 * where a call fires no event, the text of dump(). The tests pin down clamping of presence values
 * and ack flags to 0..255, refusal of payloads over 1536 bytes, and refusal of null or empty
 * arguments.
 */
package net.midanex.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Presence;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Roster;
import net.midanex.sdk.Stats;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.global.DataChannelEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.roster.RosterEvent;
import org.junit.Test;

public class ServicesTest extends EngineTestBase {

  @Test
  public void presenceIsSetRequestedAndPushed() {
    RtccImpl rtcc = signIn("alice");
    Presence presence = Rtcc.instance().presence();
    presence.set(3);
    // The answer maps the signed-in user to the value just set, 3, and bob to 0. It is flagged as
    // not coming from the roster.
    presence.request("alice", "bob");
    idle();
    PresenceRequestEvent request = last(PresenceRequestEvent.class);
    assertEquals(Map.of("alice", 3, "bob", 0), request.get());
    assertFalse(request.isRoster());

    // A pushed presence change arrives as an update carrying bob's uid and value 7.
    rtcc.jni_presenceCB(0, 7, 0, "bob", false);
    idle();
    assertEquals("bob", last(PresenceUpdateEvent.class).getUid());
    assertEquals(7, last(PresenceUpdateEvent.class).getValue());
  }

  @Test
  public void presenceOfTheRosterAndClampedValues() {
    signIn("alice");
    Presence presence = Rtcc.instance().presence();
    // 300 clamps to 255. Both requestAll() and request(null) answer with the roster's entries,
    // alice at 255 and carol at 0.
    presence.set(300);
    Rtcc.instance().roster().add("alice", "carol");
    presence.requestAll();
    presence.request((String) null);
    idle();
    List<PresenceRequestEvent> requests = events(PresenceRequestEvent.class);
    assertEquals(2, requests.size());
    for (PresenceRequestEvent request : requests) {
      assertTrue(request.isRoster());
      assertEquals(Map.of("alice", 255, "carol", 0), request.get());
    }
    // A negative value clamps to 0.
    presence.set(-4);
    assertTrue(dump(), dump().contains("presence 0\n"));
  }

  @Test
  public void rosterAddsRemovesAndClears() {
    signIn("alice");
    Roster roster = Rtcc.instance().roster();
    // The first add counts bob once and skips null, giving delta 2 and size 2. Removing carol and
    // the absent dave gives -1 and size 1. The empty and null calls fire nothing, and clear gives
    // -1 and size 0.
    roster.add("bob", "carol", "bob", null);
    roster.remove("carol", "dave");
    roster.add();
    roster.remove((String) null);
    roster.add((String[]) null);
    roster.clear();
    idle();
    List<RosterEvent> changes = events(RosterEvent.class);
    assertEquals(3, changes.size());
    assertEquals(List.of(2, 2), List.of(changes.get(0).getDelta(), changes.get(0).getSize()));
    assertEquals(List.of(-1, 1), List.of(changes.get(1).getDelta(), changes.get(1).getSize()));
    assertEquals(List.of(-1, 0), List.of(changes.get(2).getDelta(), changes.get(2).getSize()));
  }

  @Test
  public void queueIsJoinedServedAndLeft() {
    signIn("alice");
    // The queue answers position 0 of length 1, and the ready agent's uid is built from both
    // arguments. Cancelling reports index -1 and length 0.
    Rtcc.instance().acd().request(4, 9);
    idle();
    assertEquals(0, last(AcdQueueEvent.class).index());
    assertEquals(1, last(AcdQueueEvent.class).length());
    assertEquals("agent-4-9", last(AcdReadyEvent.class).uid());

    Rtcc.instance().acd().cancel();
    idle();
    assertEquals(-1, last(AcdQueueEvent.class).index());
    assertEquals(0, last(AcdQueueEvent.class).length());
  }

  @Test
  public void dataIsSentAckedAndDeliveredToTheUser() {
    signIn("alice");
    byte[] payload = {1, 2, 3};
    // Each recipient acks once with flag 1. The delivered out-of-band event comes from alice, the
    // signed-in user, with the same id and payload.
    Rtcc.instance().dataChannel().send(payload, 5, "alice", "bob");
    idle();
    List<DataChannelAckEvent> acks = events(DataChannelAckEvent.class);
    assertEquals(2, acks.size());
    for (DataChannelAckEvent ack : acks) {
      assertEquals(5, ack.getId());
      assertEquals(1, ack.getFlag());
    }
    DataChannelOutOfBandEvent received = last(DataChannelOutOfBandEvent.class);
    assertEquals("alice", received.getUid());
    assertEquals(5, received.getId());
    assertArrayEquals(payload, received.getPayload());

    // A flag of 300 clamps to 255 in the recorded ack.
    received.ack(300);
    assertTrue(dump(), dump().contains("last ack alice 5 255\n"));
  }

  @Test
  public void sendRefusesBadArgumentsAndAckClampsTheFlag() {
    signIn("alice");
    DataChannel channel = Rtcc.instance().dataChannel();
    // Each of these sends is refused with no ack: a null payload, no recipients, a null recipient,
    // a null array, and 1537 bytes, which is one over the limit.
    channel.send(null, 1, "bob");
    channel.send(new byte[1], 1);
    channel.send(new byte[1], 1, (String) null);
    channel.send(new byte[1], 1, (String[]) null);
    channel.send(new byte[1537], 1, "bob");
    idle();
    assertTrue(events(DataChannelAckEvent.class).isEmpty());
    // Exactly 1536 bytes and an empty payload both pass. Only two acks arrive, so the repeated bob
    // and the null recipient do not add acks.
    channel.send(new byte[1536], 2, "bob", "bob", null);
    channel.send(new byte[0], 3, "bob");
    idle();
    assertEquals(2, events(DataChannelAckEvent.class).size());

    // With a null uid, the dump shows an empty uid and zeros, not the id and flag passed. A flag
    // of -5 clamps to 0, while 17 is kept.
    channel.ack(null, 1, 1);
    assertTrue(dump(), dump().contains("last ack  0 0\n"));
    channel.ack("bob", 4, -5);
    assertTrue(dump(), dump().contains("last ack bob 4 0\n"));
    channel.ack("bob", 6, 17);
    assertTrue(dump(), dump().contains("last ack bob 6 17\n"));
  }

  @Test
  public void inBandDataNeedsAnActiveCall() {
    RtccImpl rtcc = signIn("alice");
    byte[] payload = {4, 5};
    // Without a call, in-band data is dropped.
    rtcc.dataChannel().sendInBand(payload);
    idle();
    assertTrue(events(DataChannelInBandEvent.class).isEmpty());

    rtcc.createCall("bob");
    idle();
    assertEquals(Call.CallStatus.ACTIVE, rtcc.getCurrentCall().getStatus());
    // During an active call, a null payload and an oversized payload are still refused, so only
    // the third send is delivered.
    rtcc.dataChannel().sendInBand(null);
    rtcc.dataChannel().sendInBand(new byte[1537]);
    rtcc.dataChannel().sendInBand(payload);
    idle();
    assertEquals(1, events(DataChannelInBandEvent.class).size());
    assertArrayEquals(payload, last(DataChannelInBandEvent.class).getPayload());
  }

  @SuppressWarnings("deprecation")
  @Test
  public void deprecatedSendDataToContactFiresTheLegacyEvent() {
    signIn("alice");
    byte[] payload = {9};
    // The legacy call fires only the legacy DataChannelEvent, carrying the sender alice, and no
    // out-of-band event.
    Rtcc.instance().sendDataToContact(payload, "alice");
    idle();
    DataChannelEvent legacy = last(DataChannelEvent.class);
    assertNotNull(legacy);
    assertEquals("alice", legacy.getDisplayName());
    assertArrayEquals(payload, legacy.getPayload());
    assertTrue(events(DataChannelOutOfBandEvent.class).isEmpty());
  }

  @Test
  public void statsWithoutACall() {
    signIn("alice");
    Stats stats = Rtcc.instance().stats();
    // The dump gives latency in microseconds, and networkLatency() is that value divided by 1000
    // with integer division, so 2500 us gives 2. With no call, the outgoing video width is 0.
    Matcher latency = Pattern.compile("latency us (\\d+)\n").matcher(dump());
    assertTrue(dump(), latency.find() && dump().contains("user alice\n"));
    assertEquals(Long.parseLong(latency.group(1)) / 1000, stats.networkLatency());
    assertTrue(stats.realTimePlatformName().contains("standin"));
    assertEquals(0, stats.callStats().videoWidthOut);
  }
}
