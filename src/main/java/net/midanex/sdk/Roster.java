package net.midanex.sdk;

/**
 * add and remove take varargs, so one call can change several contacts.
 */
public interface Roster {

  /**
   * Add contacts with given UID's to contact list.
   *
   * @param uids   The UID's.
   */
  void add(String... uids);

  /**
   * Remove the contacts with given UIDs from contact list.
   *
   * @param uids The UIDs.
   */
  void remove(String... uids);

  /**
   * Clear the roster.
   */
  void clear();

}
