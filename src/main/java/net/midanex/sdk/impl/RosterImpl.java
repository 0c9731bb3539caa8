/*
 * Forwards roster add, remove and clear to native code, first de-duplicating the uids and dropping
 * nulls.
 */
package net.midanex.sdk.impl;

import java.util.Arrays;

import net.midanex.sdk.Logger;
import net.midanex.sdk.Roster;

public final class RosterImpl implements Roster {
  private static Logger logger = Logger.get(Logger.LoggerType.ROSTER);

  public RosterImpl(RtccImpl rtcc) {
  }

  @Override
  public final void add(String... uids) {
    uids = CommonUtils.distinctNonNull(uids);
    logger.d("add(uids=%s)", Arrays.toString(uids));

    // Null only when the varargs array itself was null, as in add((String[]) null); add((String)
    // null) gives an empty array and fails the next check instead. Neither case reaches native
    // code.
    if (uids == null) {
      logger.e("uids must not be null");
      return;
    }

    if (uids.length == 0) {
      logger.e("uids must not be empty");
      return;
    }

    nRosterAdd(uids);
  }

  @Override
  public final void remove(String... uids) {
    uids = CommonUtils.distinctNonNull(uids);
    logger.d("remove(uids=%s)", Arrays.toString(uids));

    if (uids == null) {
      logger.e("uids must not be null");
      return;
    }

    if (uids.length == 0) {
      logger.e("uids must not be empty");
      return;
    }

    nRosterRemove(uids);
  }

  @Override
  public final void clear() {
    logger.d("clear()");
    nRosterClear();
  }

  private native void nRosterAdd(String... uids);

  private native void nRosterRemove(String... uids);

  private native void nRosterClear();
}
