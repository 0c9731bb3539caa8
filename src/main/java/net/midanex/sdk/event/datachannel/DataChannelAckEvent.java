/*
 * Immutable data-channel event holding an id, a uid and an integer flag; the constructor takes
 * them in the order id, flag, uid.
 */
package net.midanex.sdk.event.datachannel;

public final class DataChannelAckEvent extends DataChannelEvent {

    private final int mId;
    private final String mUid;
    private final int mFlag;

    public DataChannelAckEvent(int id, int flag, final String uid) {
        mId = id;
        mFlag = flag;
        mUid = uid;
    }

    public final int getId() {
        return mId;
    }

    public final String getUid() {
        return mUid;
    }

    public final int getFlag() {
        return mFlag;
    }

    @Override
    public final String toString() {
        // A null uid prints as the text null, e.g. id 7, flag 1, no uid gives
        // "DataChannelAckEvent: id:7 uid:null flag:1".
        return String.format("%s: id:%d uid:%s flag:%d", this.getClass().getSimpleName(), mId, mUid, mFlag);
    }
}
