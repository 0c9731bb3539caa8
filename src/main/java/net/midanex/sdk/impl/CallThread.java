/*
 * Runs one rendering loop per incoming stream, blocking in the engine for each frame and drawing
 * the filled bitmap onto whatever view is attached at that moment; stopping it takes an interrupt.
 */
package net.midanex.sdk.impl;

import android.graphics.Bitmap;

import net.midanex.sdk.Logger;

/**
 * Pulls decoded frames from the engine until interrupted and renders them: type 1 the incoming
 * video of each contact on its VideoInSurface, type 2 the incoming screen share on the call's
 * ScreenShareInSurface. The engine's frame calls wait for the next frame and return the id of the
 * contact whose bitmap they filled, or -1 when there is none.
 */
public final class CallThread extends Thread
{
    private static Logger log = Logger.get(Logger.LoggerType.VIEW);

    private final int type;
    private final RtccImpl rtcc;
    private final CallImpl call;

    protected CallThread(int type, RtccImpl rtcc, CallImpl call)
    {
        this.type = type;
        this.rtcc = rtcc;
        this.call = call;
        // Any type other than 1 is treated as the screen share, both here and in run.
        setName(type == 1 ? "VideoInThread" : "ScreenShareInThread");
    }

    @Override
    public final void run()
    {
        while (!this.isInterrupted())
        {
            int id = type == 1 ? rtcc.nCallGetVideoFrame() : rtcc.nCallGetShareFrame();
            // An interrupt that arrives while the engine call waits is caught here, so the frame
            // just returned is not drawn; this early return also skips the stopped log.
            if (this.isInterrupted())
                return;
            if (id < 0)
                continue;

            VideoTextureView surface;
            Bitmap bitmap;
            if (type == 1)
            {
                ContactImpl contact = (ContactImpl) call.getContact(id);
                // References are read again for every frame, so a view attached or removed takes
                // effect on the next one; a missing contact or a cleared reference skips drawing.
                surface = contact == null || contact.surface == null ? null : contact.surface.get();
                bitmap = rtcc.jni_videoBitmaps.get(id);
            }
            else
            {
                surface = call.screenShareInSurfaceRef == null ? null : call.screenShareInSurfaceRef.get();
                bitmap = rtcc.jni_screenShareBitmap;
            }
            // A frame with no view, no bitmap for its id, or a recycled bitmap is dropped without
            // error.
            if (surface != null && bitmap != null && !bitmap.isRecycled())
                surface.renderBitmap(bitmap);
        }
        log.d("%s stopped", getName());
    }
}
