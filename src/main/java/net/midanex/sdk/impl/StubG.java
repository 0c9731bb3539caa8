package net.midanex.sdk.impl;

/**
 * Declares no fields or methods and cannot be subclassed.
 */
public final class StubG {
}
