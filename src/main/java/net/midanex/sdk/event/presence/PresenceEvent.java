package net.midanex.sdk.event.presence;

import net.midanex.sdk.event.Event;

/**
 * Base class for presence events.
 */
public abstract class PresenceEvent extends Event {

}
