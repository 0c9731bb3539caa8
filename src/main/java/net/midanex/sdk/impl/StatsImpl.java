/*
 * Read-only view of engine statistics, mostly direct native calls; call statistics come from the
 * current call on the shared RtccImpl.
 */
package net.midanex.sdk.impl;

import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Stats;

public final class StatsImpl implements Stats {

  private final RtccImpl rtcc;

  public StatsImpl(RtccImpl rtcc) {
    this.rtcc = rtcc;
  }

  @Override
  public final int networkLatency() {
    // Integer division truncates, so a native value of 1999 gives 1.
    return (int) (nGetNetworkLatency() / 1000);
  }

  @Override
  public final String realTimePlatformName() {
    return nGetRealtimePlatformName();
  }

  @Override
  public final Call.Stats callStats() {
    Call currentCall = rtcc.getCurrentCall();

    // With no current call an empty Call.Stats is returned rather than null.
    if (currentCall == null) {
      return new Call.Stats();
    }

    return currentCall.stats();
  }

  @Override
  public final ByteBuffer dump() {
    return nDumpStats();
  }

  private static native long nGetNetworkLatency();

  private static native String nGetRealtimePlatformName();

  private static native ByteBuffer nDumpStats();
}
