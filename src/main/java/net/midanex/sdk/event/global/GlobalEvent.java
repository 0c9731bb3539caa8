package net.midanex.sdk.event.global;

import net.midanex.sdk.event.Event;

/**
 * Abstract class for any global event.
 *
 * @see Event
 */
public abstract class GlobalEvent extends Event {

    /** Instantiates a new event. */
    protected GlobalEvent() {
        // The constructor is protected, so only subclasses create global events.
        super();
    }
}
