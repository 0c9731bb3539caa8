/*
 * Empty abstract base that gathers the data-channel event types under Event.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.event.Event;

public abstract class DataChannelEvent extends Event {
}
