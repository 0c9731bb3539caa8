/*
 * Contract to request with a group and contact id, or cancel.
 */
package net.midanex.sdk;

public interface Acd {

  void request(long groupId, long contactId);

  void cancel();

}
