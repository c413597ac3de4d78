/*
 * Pairs an Android Context with a mutable orientation observer reference.
 */
package app.player;

import android.content.Context;

public final class ContextHolder {
    public final Context context;
    public OrientationObserver observer;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
