package net.midanex.sdk;

/**
 * This class hosts methods that are not standard
 */
public interface Utils {

  /**
   * Reached through RtccEngine.utils(). The unit of timeout is not stated here.
   */
  void setDeadPartyTimeout(int timeout);
}
