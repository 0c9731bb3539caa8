package net.midanex.sdk;

/**
 * set takes a raw int state. requestAll queries the whole roster rather than a list of UIDs.
 */
public interface Presence {

  /**
   * Set the client user presence.
   *
   * @param state The presence target state.
   */
  void set(int state);

  /**
   * Request presence for a list of contacts.
   *
   * @param uids The UIDs list to query.
   */
  void request(String... uids);

  /**
   * Request presence for the whole roster.
   */
  void requestAll();

}
