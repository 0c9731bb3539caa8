package net.midanex.sdk.event.acd;

import net.midanex.sdk.event.Event;

/**
 * Base class for call distribution events
 * 
 * @see net.midanex.sdk.Acd
 */
public abstract class AcdEvent extends Event {
}
