// Stand-in for the Unity engine's UnityPlayerForActivityOrService: only the members this project
// calls. It holds a frame layout with a surface view, and logs each call it receives.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;

public class UnityPlayerForActivityOrService extends UnityPlayer {
    public enum MemoryUsage { Medium, High, Critical }

    private final SurfaceView surfaceView;

    /**
     * The events argument is ignored, so neither onUnityPlayerUnloaded nor onUnityPlayerQuitted
     * ever fires, whereas the engine calls them when its player unloads or quits.
     */
    public UnityPlayerForActivityOrService(Activity activity, IUnityPlayerLifecycleEvents events) {
        super(activity);
        // As the engine does, the player reads its command line and makes its activity current.
        log("UnityPlayerForActivityOrService", activity.getIntent().getStringExtra("unity"));
        currentActivity = activity;
        surfaceView = new SurfaceView(activity);
        getFrameLayout().addView(surfaceView);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void displayChanged(int display, Surface surface) {
        log("displayChanged", display, surface);
    }

    public void onStart() {
        log("onStart");
    }

    public void onStop() {
        log("onStop");
    }

    public void pause() {
        log("pause");
    }

    public void resume() {
        log("resume");
    }

    public void destroy() {
        log("destroy");
    }

    public boolean injectEvent(KeyEvent event) {
        log("injectEvent", event.getAction());
        return true;
    }

    public void configurationChanged(Configuration config) {
        log("configurationChanged", config.orientation);
    }

    public void onTrimMemory(MemoryUsage usage) {
        log("onTrimMemory", usage);
    }

    public void newIntent(Intent intent) {
        log("newIntent", intent.getAction());
    }

    public void permissionResponse(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        log("permissionResponse", requestCode, permissions, grantResults);
    }

    public void windowFocusChanged(boolean hasFocus) {
        log("windowFocusChanged", hasFocus);
    }

    public void addPermissionRequest(PermissionRequest request) {
        log("addPermissionRequest", request);
    }
}
