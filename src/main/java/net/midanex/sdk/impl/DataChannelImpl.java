/*
 * Validates and forwards data-channel traffic to native code. send targets a de-duplicated list of
 * UIDs out of band. sendInBand goes over the current active call. ack confirms a received message.
 * Each method logs its arguments first, then returns early with an error log on invalid input
 * instead of throwing.
 */
package net.midanex.sdk.impl;

import java.util.Arrays;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Logger;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;

/**
 * This class is used to access the Data Channel interface.
 */
public final class DataChannelImpl implements DataChannel {

    private static Logger logger = Logger.get(Logger.LoggerType.DATA_CHANNEL);

    public DataChannelImpl(RtccImpl rtcc) {
    }

    @Override
    public final void send(byte[] payload, int dataChannelId, String... apiUIDs) {

        // The payload is logged as its length, or as -1 when null.
        String[] uids = CommonUtils.distinctNonNull(apiUIDs);

        logger.d(
                "send(payload=%d, id=%d, uids=%s)",
                (payload == null) ? -1 : payload.length,
                dataChannelId,
                Arrays.toString(uids));

        if (payload == null) {
            logger.e("payload must not be null");
            return;
        }

        if (uids == null) {
            logger.e("uids must not be null");
            return;
        }

        if (uids.length == 0) {
            logger.e("uids must not be empty");
            return;
        }

        // Payloads up to 1536 bytes are accepted, including empty arrays. A 1537-byte payload is
        // rejected.
        if (payload.length > 1536) {
            logger.e("payload length must be in range [0 - 1536]");
            return;
        }

        nDataChannelSendOutOfBand(payload, dataChannelId, uids);
    }

    @Override
    public final void sendInBand(byte[] payload) {

        logger.d(
                "sendInBand(payload=%d)",
                (payload == null) ? -1 : payload.length);

        if (payload == null) {
            logger.e("payload must not be null");
            return;
        }

        if (payload.length > 1536) {
            logger.e("payload length must be in range [0 - 1536]");
            return;
        }

        // Conditions are ordered so each null check guards the next call. The engine must be
        // AUTHENTICATED, and the current call must exist and be ACTIVE.
        if (RtccEngine.Status.AUTHENTICATED != Rtcc.getEngineStatus()
                || null == Rtcc.instance()
                || null == Rtcc.instance().getCurrentCall()
                || Call.CallStatus.ACTIVE != Rtcc.instance().getCurrentCall().getStatus()) {
            logger.e("current call must exist");
            return;
        }

        nDataChannelSendInBand(payload);
    }

    @Override
    public final void ack(String apiUID, int reliabilityId, int ackFlags) {

        logger.d(
                "ack(uid=%s, id=%d, flag=%d)",
                apiUID,
                reliabilityId,
                ackFlags);

        if (apiUID == null) {
            logger.e("uid must not be null");
            return;
        }

        // Out-of-range flags are clamped rather than rejected: 300 becomes 255 and -4 becomes 0. A
        // warning is logged and the ack is still sent.
        if (ackFlags > 0xff || ackFlags < 0) {

            final int maxValue = 0xff;
            int value = Math.max(Math.min(ackFlags, maxValue), 0);

            logger.w("flag must be in range [0 - 255] -> %d", value);

            nDataChannelAck(apiUID, reliabilityId, value);

        } else {

            nDataChannelAck(apiUID, reliabilityId, ackFlags);
        }
    }

    private native void nDataChannelSendOutOfBand(byte[] payload, int channelId, String... uids);
    private native void nDataChannelSendInBand(byte[] payload);
    private native void nDataChannelAck(String uid, int id, int flag);
}
