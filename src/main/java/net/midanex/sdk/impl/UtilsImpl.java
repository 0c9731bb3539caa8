/*
 * Logs the dead-party timeout and passes it unchanged to native code; the int the native method
 * returns is discarded.
 */
package net.midanex.sdk.impl;

import net.midanex.sdk.Logger;
import net.midanex.sdk.Utils;

public final class UtilsImpl implements Utils {
  private static Logger logger = Logger.get(Logger.LoggerType.ENGINE);

  public UtilsImpl(RtccImpl rtcc) {
  }

  @Override
  public final void setDeadPartyTimeout(int value) {
    logger.d("setDeadPartyTimeout(timeout=%d)", value);
    nSetDeadPartyTimeout(value);
  }

  private native int nSetDeadPartyTimeout(int value);

}
