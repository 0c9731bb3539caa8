/*
 * Maps raw device angles from OrientationEventListener into four quarter-turn buckets, optionally
 * shifted by a base rotation, and keeps the latest result. The constructor derives baseRotation
 * from the display rotation and configuration. setEnabled gates the readings, and
 * setDeviceCorrection swaps the base and replays the last raw angle. Sensor callbacks still need
 * the inherited enable(); setEnabled only controls whether readings are used.
 */
package net.midanex.sdk.impl.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public final class OrientationDetector extends OrientationEventListener {
    private final OrientationListener listener;
    private int lastOrientation = ORIENTATION_UNKNOWN;
    private int lastDegrees = ORIENTATION_UNKNOWN;
    private boolean enabled = false;
    private boolean correctionEnabled;
    private int baseRotation;
    public OrientationDetector(final OrientationListener listener,
                               final Context context,
                               int rate,
                               boolean correctionEnabled) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = context.getResources().getConfiguration().orientation;
        // Portrait at rotation 0 or 180, or landscape at 90 or 270, means the display's natural
        // orientation is portrait, which gives a base of 90. Natural-landscape displays get 0.
        if ((orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                || orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            this.baseRotation = 90;
        } else {
            this.baseRotation = 0;
        }
        this.listener = listener;
        this.correctionEnabled = correctionEnabled;
    }
    @Override
    public final void onOrientationChanged(int orientation) {
        // Readings arriving while disabled are dropped without updating lastDegrees.
        if (!enabled) {
            return;
        }
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        lastDegrees = orientation;
        int newOrientation;
        // Buckets are half-open and 90 degrees wide. For example, 100 gives 270, 200 gives 180,
        // and exactly 45 or 350 gives 0.
        if (orientation > 45 && orientation <= 135) {
            newOrientation = 270;
        } else if (orientation > 135 && orientation <= 225) {
            newOrientation = 180;

        } else if (orientation > 225 && orientation <= 315) {
            newOrientation = 90;
        } else {
            newOrientation = 0;
        }
        if (correctionEnabled) {
            // Subtracts the base modulo 360. Example: with base 90, bucket 270 becomes
            // (270+270)%360 = 180, and bucket 0 becomes 270.
            newOrientation = (newOrientation + (360 - baseRotation)) % 360;
        }
        if (lastOrientation != newOrientation) {
            lastOrientation = newOrientation;
        }
    }
    /**
     * Re-evaluates the last raw reading. Nothing happens before a first reading, because
     * lastDegrees starts at ORIENTATION_UNKNOWN.
     */
    public final void setDeviceCorrection(int baseRotation) {
        this.correctionEnabled = true;
        this.baseRotation = baseRotation;
        onOrientationChanged(lastDegrees);
    }
    public interface OrientationListener {
    }
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
