/*
 * Carries an id, a uid and a byte payload together with the DataChannel they belong to, so a
 * handler can answer through ack without holding the channel itself. The payload array is kept and
 * returned by reference.
 */
package net.midanex.sdk.event.datachannel;

import net.midanex.sdk.DataChannel;

public final class DataChannelOutOfBandEvent extends DataChannelEvent {

    private final DataChannel mDataChannel;
    private final int mId;
    private final String mUid;
    private final byte[] mPayload;

    public DataChannelOutOfBandEvent(final DataChannel dataChannel, int id, final String uid, byte[] payload) {
        mDataChannel = dataChannel;
        mId = id;
        mUid = uid;
        mPayload = payload;
    }

    public final int getId() {
        return mId;
    }

    public final String getUid() {
        return mUid;
    }

    public final byte[] getPayload() {
        return mPayload;
    }

    /**
     * Forwards this event's uid and id, plus the caller's flag, to the stored channel in that
     * argument order; a null channel here throws NullPointerException.
     */
    public final void ack(final int flag) {
        mDataChannel.ack(mUid, mId, flag);
    }
    
    @Override
    public final String toString() {
        // A null payload shows as length:-1.
        return String.format("%s: id:%d uid:%s length:%d", this.getClass().getSimpleName(), mId, mUid,
                (mPayload != null ? mPayload.length : -1));
    }
}
