/*
 * Displays video frames as bitmaps on a TextureView. renderBitmap, which may run off the UI
 * thread, hands each frame to the subclass's drawFrame, stores it in bitmap, makes the view
 * visible and posts the FrameDrawer, which draws the stored bitmap onto the locked canvas on the
 * UI thread. show() and hide() change visibility only on the main thread, re-posting themselves
 * from other threads. The view starts GONE, and frames are dropped once the call is null or ended.
 */
package net.midanex.sdk.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import net.midanex.sdk.Call;
import net.midanex.sdk.Logger;
import net.midanex.sdk.exception.RtccUnsupportedOperationException;

public abstract class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
  protected static Logger logger = Logger.get(Logger.LoggerType.VIEW);

  protected CallImpl call;
  protected Bitmap bitmap;
  protected FrameDrawer drawer;
  /**
   * One-shot flag: the next renderBitmap turns it into a layout request and clears it.
   */
  protected boolean forceLayout;
  Paint paint;
  private Call.ScaleMode scaleMode = Call.ScaleMode.FIT;

  protected VideoTextureView(Context context) {
    super(context);

    logger.d("InSurface construct()");

    setSurfaceTextureListener(this);
    setVisibility(GONE);

    paint = new Paint();
    // SRC mode replaces destination pixels, alpha included, instead of blending the frame over
    // what was drawn before.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    drawer = new FrameDrawer();
  }

  protected final void show() {

    if (getVisibility() == VISIBLE) {
      return;
    }

    // View changes belong on the UI thread, so other threads post the same call to the view's
    // queue; the early return keeps repeated calls cheap.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      logger.d("InSurface Showing surface %s", this);
      setVisibility(VISIBLE);
    } else {
      post(new Runnable() {
        @Override
        public void run() {
          show();
        }
      });
    }
  }

  protected final void hide() {
    if (getVisibility() == GONE) {
      return;
    }

    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      logger.d("InSurface Hiding surface %s", this);

      // Cleared before hiding so the last frame is not left on the surface.
      clearSurface();

      setVisibility(GONE);
    } else {
      post(new Runnable() {
        @Override
        public void run() {
          hide();
        }
      });
    }
  }

  /**
   * Clears View
   */
  protected final void clearSurface() {

    Canvas c = lockCanvas();

    try {
      if (c != null) {
        // Color 0 with CLEAR mode makes every pixel transparent.
        c.drawColor(0, PorterDuff.Mode.CLEAR);
      }
    } catch (Exception e) {
      logger.e("InSurface Error in cleanUp()", e);
    } finally {
      unlockCanvasAndPost(c);
    }
  }

  protected abstract boolean drawFrame(Bitmap bmp);

  /**
   * Stores the given frame and schedules it to be drawn on the surface
   *
   * @param bmp frame to display
   */
  public final void renderBitmap(Bitmap bmp) {

    // Dropping any pending draw first means only the newest frame is drawn when frames arrive
    // faster than the UI thread runs the drawer.
    removeCallbacks(drawer);

    // The pending draw is already removed, so frames arriving after the call ends leave nothing
    // queued.
    if (call == null || call.getStatus() == Call.CallStatus.ENDED) {
      return;
    }

    try {

      // drawFrame's result, or a pending forceLayout, decides whether this frame also requests a
      // layout pass.
      boolean doRequestLayout = drawFrame(bmp);

      if (forceLayout) {
        forceLayout = false;
        doRequestLayout = true;
      }

      int width = getWidth();
      int height = getHeight();

      float widthRatio = 1;
      float heightRatio = 1;

      if (bmp != null && bmp.getWidth() != 0 && bmp.getHeight() != 0 && width != 0 && height != 0) {
        switch (scaleMode) {
          case CROP:
            widthRatio = (float) width / bmp.getWidth();
            heightRatio = (float) height / bmp.getHeight();
            widthRatio = Math.max(widthRatio, heightRatio);
            break;

          case FIT:
          default:
            widthRatio = (float) width / bmp.getWidth();
            heightRatio = (float) height / bmp.getHeight();
            widthRatio = Math.min(widthRatio, heightRatio);
            break;
        }
      }

      bitmap = bmp;
      // The view becomes visible only once a frame with non-zero size arrives.
      if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
        show();
      }

      if (doRequestLayout) {
        // The drawer is posted from inside this runnable so it runs after requestLayout has been
        // called on the UI thread.
        post(new Runnable() {
          @Override
          public void run() {
            requestLayout();
            post(drawer);
          }
        });

      } else {
        post(drawer);
      }
    } catch (NullPointerException ignored) {
      logger.e("InSurface NPE detected");
    }
  }

  public final class FrameDrawer implements Runnable {
    /**
     * Left and top stay 0 while right and bottom are reset to the view size on each run, so the
     * bitmap is stretched to fill the view: a 640x480 frame in a 1080x1920 view is drawn at
     * 1080x1920.
     */
    private final Rect clipRect = new Rect(0, 0, 0, 0);

    private VideoTextureView view;

    public FrameDrawer() {
      view = VideoTextureView.this;
    }

    @Override
    public final void run() {

      if (view == null) {
        return;
      }

      Canvas c = view.lockCanvas();

      try {
        if (c == null || view.bitmap == null || view.bitmap.isRecycled()) {
          return;
        }

        // Bitmap filtering follows call.videoInFilterBitmap, updated only when the two differ.
        if (view.paint.isFilterBitmap() != view.call.videoInFilterBitmap) {
          view.paint.setFilterBitmap(view.call.videoInFilterBitmap);
        }

        clipRect.bottom = view.getHeight();
        clipRect.right = view.getWidth();

        if (!view.bitmap.isRecycled()) {
          c.drawBitmap(view.bitmap, null, clipRect, view.paint);
        }

      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        view.unlockCanvasAndPost(c);
      }
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  public static void useDeviceOrientation() {
    throw new RtccUnsupportedOperationException("setUseDeviceOrientation is not implemented yet");
  }

  /**
   * <p>Setting video output scaling mode. Default: {@link Call.ScaleMode#FIT}</p>
   *
   * @param scaleMode scale mode to be used
   */
  public final void setScaleMode(Call.ScaleMode scaleMode) {
    if (scaleMode == null) {
      logger.e("mode must not be null");
    } else {
      this.scaleMode = scaleMode;
    }
  }

  /**
   * <p>Getting current video output scaling mode.</p>
   *
   * @return current scale mode
   */
  public final Call.ScaleMode getScaleMode() {
    return scaleMode;
  }
}
