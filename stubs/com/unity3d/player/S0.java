// Stand-in for the Unity engine's video view S0. It plays nothing: once duration ms have passed
// on the main looper it reports the end through its Q0, unless destroyPlayer() came first.
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class S0 extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ended;

    public S0(Context context, UnityPlayer player, String videoUrl, int posX, int posY, int mode, boolean loop, long startTime, long duration, Q0 callback) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        UnityPlayer.log("S0", videoUrl, duration);
        ended = callback::onVideoEnded;
        handler.postDelayed(ended, duration);
    }

    public void destroyPlayer() {
        UnityPlayer.log("destroyPlayer");
        handler.removeCallbacks(ended);
    }
}
