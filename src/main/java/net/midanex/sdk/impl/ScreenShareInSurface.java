/*
 * Renders the incoming screen-share stream of one call on a video view inherited from
 * VideoTextureView, and keeps the call's screenShareInSize in step with the frames drawn.
 * attachCall and detachCall set the inherited call field and show or hide the view. drawFrame
 * records each frame size change on the call, fires a ScreenShareInSizeEvent and reports whether a
 * new layout is needed. onMeasure then scales the last bitmap into the bounds the parent offers.
 */
package net.midanex.sdk.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.ScreenShareInSizeEvent;

public final class ScreenShareInSurface extends VideoTextureView
{

    public ScreenShareInSurface(Context context)
    {
        super(context);
    }

    /**
     * Shows the view only when the call exists, has not ended and is receiving a screen share; any
     * other case, a null call included, hides it.
     */
    protected final void attachCall(CallImpl call)
    {
        logger.d("ScreenShareInSurface attachCall(call=%d)", call == null ? -1 : call.getCallId());
        forceLayout = true;
        this.call = call;
        if (this.call != null && this.call.getStatus() != Call.CallStatus.ENDED && call.receivingScreenShare)
            show();
        else
            hide();
    }

    protected final void detachCall(CallImpl call)
    {
        logger.d("ScreenShareInSurface detachCall(call=%d)", call == null ? -1 : call.getCallId());
        forceLayout = true;
        this.call = null;
        hide();
    }

    @Override
    protected final boolean drawFrame(Bitmap bitmap)
    {
        // Returns true only when the frame size differs from the stored one, so a relayout follows
        // a size change and not every frame. A null bitmap clears the size and fires the event
        // with zero dimensions. The event takes height before width.
        boolean needLayout = false;
        if (bitmap != null)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (call.screenShareInSize == null || call.screenShareInSize.width != w || call.screenShareInSize.height != h)
            {
                call.screenShareInSize = Call.Size.create(call.screenShareInSize, w, h);
                Rtcc.eventBus().fire(new ScreenShareInSizeEvent(call, h, w));
                needLayout = true;
            }
        }
        else
        {
            call.screenShareInSize = null;
            Rtcc.eventBus().fire(new ScreenShareInSizeEvent(call, 0, 0));
        }
        return needLayout;
    }

    /**
     * Scans direct children only and returns the first match; null for a null container or when
     * none matches.
     */
    protected static ScreenShareInSurface findIn(FrameLayout container)
    {
        if (container == null)
            return null;

        for (int i = 0; i < container.getChildCount(); ++i)
        {
            View v = container.getChildAt(i);
            if (v instanceof ScreenShareInSurface)
                return (ScreenShareInSurface)v;
        }
        return null;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (bitmap == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Example: a 640x480 bitmap in a 1280x720 spec gives ratios 2.0 and 1.5; FIT takes 1.5 for
        // 960x720, CROP takes 2.0 for 1280x960, which overflows the height.
        double scale;
        switch (getScaleMode())
        {
            case CROP:
                scale = Math.max((double)MeasureSpec.getSize(widthMeasureSpec) / bitmap.getWidth(), (double)MeasureSpec.getSize(heightMeasureSpec) / bitmap.getHeight());
                break;

            case FIT:
            default:
                scale = Math.min((double)MeasureSpec.getSize(widthMeasureSpec) / bitmap.getWidth(), (double)MeasureSpec.getSize(heightMeasureSpec) / bitmap.getHeight());
                break;
        }
        setMeasuredDimension((int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale));
    }

}
