/*
 * Content observer that reports the accelerometer-rotation system setting to an orientation-lock
 * listener each time the observed content changes.
 */
package app.player;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.unity3d.player.OrientationLockListener;

public final class OrientationObserver extends ContentObserver {
    public final OrientationLockListener listener;

    public OrientationObserver(Handler handler, OrientationLockListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public final void onChange(boolean selfChange) {
        if (listener != null) {
            // The setting defaults to 0 when it is absent, and a null listener turns the change
            // into a no-op.
            listener.nativeUpdateOrientationLockState(Settings.System.getInt(listener.b.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        }
    }
}
