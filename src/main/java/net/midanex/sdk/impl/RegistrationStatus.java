package net.midanex.sdk.impl;

/**
 * The codes named for the debug logs; cannot be subclassed.
 */
public final class RegistrationStatus {
  public static final int UNREGISTERED = 0;
  public static final int REGISTERED = 1;
  public static final int ALREADY_REGISTERED = 2;
}
