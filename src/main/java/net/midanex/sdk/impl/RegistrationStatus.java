/*
 * Codes the registration callback reports: not registered, newly registered or already registered.
 */
package net.midanex.sdk.impl;

/**
 * The statuses of the user registration callback, also named in the debug logs; cannot be
 * subclassed.
 */
public final class RegistrationStatus {
  public static final int UNREGISTERED = 0;
  public static final int REGISTERED = 1;
  public static final int ALREADY_REGISTERED = 2;
}
