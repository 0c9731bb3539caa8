/*
 * Forwards presence updates and requests to native code, clamping the published value and routing
 * empty requests to the roster-wide query.
 */
package net.midanex.sdk.impl;

import java.util.Arrays;

import net.midanex.sdk.Logger;
import net.midanex.sdk.Presence;

public final class PresenceImpl implements Presence {
  private static Logger logger = Logger.get(Logger.LoggerType.PRESENCE);

  public PresenceImpl(RtccImpl rtcc) {
  }

  @Override
  public final void set(int value) {
    logger.d("set(%d)", value);

    // Out-of-range values are clamped, not rejected: 300 becomes 255, -5 becomes 0, and the
    // warning shows the clamped value.
    if (value > 0xFF || value < 0) {
      value = Math.max(Math.min(value, 0xFF), 0);
      logger.w("value must be in range [0 - 255] -> %d", value);
    }

    nPresenceSet(value);
  }

  @Override
  public final void request(String... uids) {
    uids = CommonUtils.distinctNonNull(uids);
    logger.d("request(%s)", Arrays.toString(uids));

    // After de-duplication a null, empty or all-null list, e.g. request(null, null), falls back to
    // the roster request, the same as requestAll().
    if (uids == null || uids.length == 0) {
      nPresenceGetRoster();
    } else {
      nPresenceGet(uids);
    }
  }

  @Override
  public final void requestAll() {
    logger.d("requestAll()");
    nPresenceGetRoster();
  }

  private native void nPresenceSet(int value);

  private native void nPresenceGet(String... uids);

  private native void nPresenceGetRoster();
}
