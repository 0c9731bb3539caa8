/*
 * Direction codes saying whether a video or share change concerns sending, receiving or both.
 */
package net.midanex.sdk.impl;

/**
 * The directions of the video and screen share callbacks, also named in the debug logs; cannot
 * be subclassed.
 */
public final class VideoDirection {
  public static final int SEND = 37377;
  public static final int RECEIVE = 37378;
  public static final int BOTH = 37379;
}
