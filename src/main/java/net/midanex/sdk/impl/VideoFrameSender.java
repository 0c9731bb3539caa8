/*
 * Keeps sending one fixed video frame to a call's native send method about every 40 ms, roughly 25
 * frames a second, until the thread is interrupted; VideoOutPreviewSurface starts it while its
 * camera preview is paused.
 */
package net.midanex.sdk.impl;

import java.util.Arrays;

import net.midanex.sdk.Logger;

public final class VideoFrameSender extends Thread
{
    private static Logger log = Logger.get(Logger.LoggerType.VIEW);

    private byte[] frame;
    private int width;
    private int height;
    private int rotation;
    private CallImpl call;

    protected VideoFrameSender(byte[] frame, int width, int height, int rotation, CallImpl call)
    {
        // The copy keeps the frame unchanged when the camera later refills the buffer it came
        // from.
        this.frame = Arrays.copyOf(frame, frame.length);
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.call = call;
    }

    @Override
    public final void interrupt()
    {
        super.interrupt();
    }

    @Override
    public final void run()
    {
        while (!this.isInterrupted())
        {
            try
            {
                sleep(40);
            }
            catch (InterruptedException e)
            {
                log.e(e.toString());
                return;
            }

            // An interrupt that arrives just as the sleep ends is seen here, so the thread stops
            // before sending one more frame.
            if (this.isInterrupted())
                return;

            call.rtcc.nCallSendVideoFrameYUV(this.call.callId, this.frame, this.width, this.height, this.rotation);
        }
        frame = null;
    }
}
