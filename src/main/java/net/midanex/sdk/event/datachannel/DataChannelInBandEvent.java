/*
 * Carries a single byte payload; the array is stored and handed back by reference, with no copy.
 */
package net.midanex.sdk.event.datachannel;

public final class DataChannelInBandEvent extends DataChannelEvent {

    private final byte[] mPayload;

    public DataChannelInBandEvent(byte[] payload) {
        mPayload = payload;
    }

    public final byte[] getPayload() {
        return mPayload;
    }

    @Override
    public final String toString() {
        // A null payload is reported as length -1 instead of throwing.
        return String.format("%s: length:%d", this.getClass().getSimpleName(),
                (mPayload != null ? mPayload.length : -1));
    }
}
