/*
 * Declares four no-argument queries that return an int, a String, a Call.Stats and a ByteBuffer.
 */
package net.midanex.sdk;

import java.nio.ByteBuffer;

public interface Stats {

  int networkLatency();

  String realTimePlatformName();

  Call.Stats callStats();

  ByteBuffer dump();

}
