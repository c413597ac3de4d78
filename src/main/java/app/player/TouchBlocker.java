/*
 * Consumes every touch event, so the view's own touch handling is skipped.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

public final class TouchBlocker implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
