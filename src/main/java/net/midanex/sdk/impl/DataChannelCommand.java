/*
 * Integer codes for the data channel callback: out-of-band data, in-band data and
 * acknowledgements.
 */
package net.midanex.sdk.impl;

/**
 * The commands of the data channel callback, also named in the debug logs; cannot be subclassed.
 */
public final class DataChannelCommand {
  public static final int OUT_OF_BAND = 8192;
  public static final int IN_BAND = 8208;
  public static final int ACK = 8240;
}
