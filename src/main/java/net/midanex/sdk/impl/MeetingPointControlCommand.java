/*
 * Codes for the meeting point control callback, covering hosting, accepting, denying, cancelling,
 * stopping, joining, invitations, locking and auto-accept, with 10 as the default.
 */
package net.midanex.sdk.impl;

/**
 * The commands of the meeting point control callback, also named in the debug logs; cannot be
 * subclassed.
 */
public final class MeetingPointControlCommand {
  public static final int HOSTED = 1;
  public static final int ACCEPTED = 2;
  public static final int DENIED = 3;
  public static final int CANCELLED = 4;
  public static final int STOPPED = 5;
  public static final int JOINING = 6;
  public static final int INVITED = 7;
  public static final int LOCK = 8;
  public static final int AUTO_ACCEPT = 9;
  public static final int DEFAULT = 10;
}
