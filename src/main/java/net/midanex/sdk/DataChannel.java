/*
 * Contract for sending bytes to given uids or in band, and acknowledging.
 */
package net.midanex.sdk;

public interface DataChannel {

  void send(byte[] data, int timeout, final String... uids);

  void sendInBand(byte[] data);

  void ack(String hash, int id, int ttl);

}
