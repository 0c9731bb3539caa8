/*
 * Codes telling the meeting point config callback whether a point was created, updated or deleted,
 * or whether its URL or details arrived.
 */
package net.midanex.sdk.impl;

/**
 * The commands of the meeting point config callback, also named in the debug logs; cannot be
 * subclassed.
 */
public final class MeetingPointConfigCommand {
  public static final int CREATED = 1;
  public static final int UPDATED = 2;
  public static final int URL = 3;
  public static final int DELETED = 4;
  public static final int DETAILS = 5;
}
