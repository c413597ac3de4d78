// Stand-in for the Unity engine's UnityPlayer: only the members this project calls. It renders
// nothing; it writes each call it receives to android.util.Log under the tag "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

public class UnityPlayer {
    public static Activity currentActivity;

    private final FrameLayout frameLayout;

    UnityPlayer(Context context) {
        // The engine's layout takes the input that the activity hands it.
        frameLayout = new FrameLayout(context) {
            @Override public boolean onKeyDown(int keyCode, KeyEvent event) { log("onKeyDown", keyCode); return true; }
            @Override public boolean onKeyUp(int keyCode, KeyEvent event) { log("onKeyUp", keyCode); return true; }
            @Override public boolean onTouchEvent(MotionEvent event) { log("onTouchEvent", event.getAction()); return true; }
            @Override public boolean onGenericMotionEvent(MotionEvent event) { log("onGenericMotionEvent", event.getAction()); return true; }
        };
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);
    }

    static void log(String call, Object... args) {
        Log.i("UnityPlayer", call + Arrays.deepToString(args));
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void addViewToPlayer(View view, boolean bringToFront) {
        log("addViewToPlayer", view.getClass().getSimpleName(), bringToFront);
        if (view.getParent() != frameLayout) {
            frameLayout.addView(view);
        }
        if (bringToFront) {
            view.bringToFront();
        }
    }

    public void removeViewFromPlayer(View view) {
        log("removeViewFromPlayer", view.getClass().getSimpleName());
        frameLayout.removeView(view);
    }

    /**
     * Only logs; the engine's onPause and onResume pause and resume the running player, while here
     * nothing is paused and rendering never runs in either state.
     */
    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }
}
