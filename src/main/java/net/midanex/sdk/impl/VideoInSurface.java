/*
 * Renders one remote contact's incoming video on a video view inherited from VideoTextureView, and
 * keeps that contact's videoSize and videoProfile in step with the drawn frames. attachContact
 * binds the contact and its call and shows the view only while the contact has video in a call
 * that has not ended; detachContact unbinds only the matching contact. drawFrame records size
 * changes, classes the stream as HD or SD and fires a VideoInSizeEvent. onMeasure scales the last
 * bitmap into the parent's bounds.
 */
package net.midanex.sdk.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.VideoInSizeEvent;

public final class VideoInSurface extends VideoTextureView
{

    /**
     * The contact whose frames this view draws; the inherited call field is derived from it on
     * attach.
     */
    private ContactImpl contact;

    public VideoInSurface(Context context)
    {
        super(context);
    }

    public final void attachContact(ContactImpl contact)
    {
        logger.d("VideoInSurface attachContact(contact=%d)", contact == null ? -1 : contact.getId());
        forceLayout = true;
        this.contact = contact;
        this.call = this.contact == null ? null : this.contact.call;
        if (this.contact != null && this.contact.call != null
            && this.contact.call.getStatus() != Call.CallStatus.ENDED
            && this.contact.hasVideo)
            show();
        else
            hide();
    }

    public final void detachContact(ContactImpl contact)
    {
        // The surface is cleared on every call, but the contact and call are dropped and the view
        // hidden only when the given contact has the same id as the bound one, so detaching
        // another contact leaves the current binding in place. A null argument never matches.
        logger.d("VideoInSurface detachContact(contact=%d)", contact == null ? -1 : contact.getId());
        forceLayout = true;
        this.clearSurface();
        if (this.contact != null && contact != null && this.contact.getId() == contact.getId())
        {
            this.contact = null;
            this.call = null;
            hide();
        }
    }

    @Override
    protected final boolean drawFrame(Bitmap bitmap)
    {
        // Frames are ignored while no contact is bound or it has no video, and no relayout is
        // requested.
        if (contact == null || !contact.hasVideo)
            return false;

        boolean needLayout = false;
        if (bitmap != null)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int maxRes = Math.max(w, h);
            int minRes = Math.min(w, h);
            if (contact.videoSize == null || contact.videoSize.width != w || contact.videoSize.height != h)
            {
                contact.videoSize = Call.Size.create(contact.videoSize, w, h);
                // HD when the long side is at least 640 or the short side at least 360: 640x360
                // and 480x360 are HD, 352x288 is SD. Sorting the sides first makes portrait and
                // landscape frames class alike.
                contact.videoProfile = maxRes >= 640 || minRes >= 360 ? Call.VideoProfile.HD : Call.VideoProfile.SD;
                Rtcc.eventBus().fire(new VideoInSizeEvent(contact.call, contact, contact.videoProfile, h, w));
                needLayout = true;
            }
        }
        else
        {
            // A null bitmap clears size and profile, and the event carries a null profile with
            // zero dimensions.
            contact.videoSize = null;
            contact.videoProfile = null;
            Rtcc.eventBus().fire(new VideoInSizeEvent(contact.call, contact, contact.videoProfile, 0, 0));
        }
        return needLayout;
    }

    /**
     * Same lookup as elsewhere: the first direct child of this type, or null.
     */
    protected static VideoInSurface findIn(FrameLayout container)
    {
        if (container == null)
            return null;

        for (int i = 0; i < container.getChildCount(); ++i)
        {
            View v = container.getChildAt(i);
            if (v instanceof VideoInSurface)
                return (VideoInSurface)v;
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

        // Example: a 1280x720 bitmap in a 640x540 spec gives ratios 0.5 and 0.75; FIT uses 0.5 for
        // 640x360, CROP uses 0.75 for 960x540.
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
