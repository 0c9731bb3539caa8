/*
 * Contract for a view that reports an integer identifier and hands over the VideoOutSurface it
 * contains.
 */
package net.midanex.sdk.view;

public interface VideoOutFrame {
    int getIdentifier();
    VideoOutSurface findSurface();
}
