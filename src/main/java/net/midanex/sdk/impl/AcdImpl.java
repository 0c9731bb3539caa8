/*
 * Forwards queue (ACD) requests and cancellations to native methods, logging each call first; the
 * class keeps no per-instance state, and the queue id and flag pass through unchanged as the
 * native mask and value.
 */
package net.midanex.sdk.impl;

import net.midanex.sdk.Acd;
import net.midanex.sdk.Logger;

/**
 * Acd class to manage interactions with Queue / ACD.
 */
public final class AcdImpl implements Acd {

    private static Logger logger = Logger.get(Logger.LoggerType.ACD);

    public AcdImpl(RtccImpl rtcc) {

    }

    @Override
    public final void request(long queueId, long flag) {
        logger.d("request(mask=%d, value=%d)", queueId, flag);
        nAcdRequest(queueId, flag);
    }

    @Override
    public final void cancel() {
        logger.d("cancel()");
        nAcdCancel();
    }

    private native void nAcdRequest(long mask, long value);
    private native void nAcdCancel();
}
