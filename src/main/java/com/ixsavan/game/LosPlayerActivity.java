/*
 * Hosts the Unity player in an activity and, while macro mode is on, keeps the player running
 * after the activity leaves the foreground. onPause marks the activity held instead of pausing the
 * player, and onStop then sends rendering to an offscreen ImageReader whose frames are dropped on
 * a background thread. onStart and onResume end the hold through returnFromHeld. Turning macro off
 * or destroying the activity ends it through release, which replays the pause or stop the player
 * missed. A static reference to the current instance and static flags let other code query and
 * toggle this state.
 */
package com.ixsavan.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.unity3d.player.IUnityPermissionRequestSupport;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.PermissionRequest;
import com.unity3d.player.UnityPlayerForActivityOrService;

public class LosPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents, IUnityPermissionRequestSupport, IUnityPlayerSupport {
    public static final boolean CHEAP_RETURN_ON = true;
    public static final boolean HELD_RETURN_ON = true;
    public static final boolean LATE_CLOSE_ON = true;
    public static final boolean ON = true;
    /**
     * Delay before a detached offscreen reader and its drain thread are closed.
     */
    private static final long LATE_CLOSE_MS = 3000;
    /**
     * Maximum number of images the offscreen reader holds; the drain listener empties it so it
     * does not fill.
     */
    private static final int OFFSCREEN_IMAGES = 3;

    /**
     * Most recently created instance, cleared by its own onDestroy; volatile so static callers on
     * other threads see the latest value.
     */
    private static volatile LosPlayerActivity current;
    /**
     * When true, an onPause that is not part of finishing holds the player running instead of
     * pausing it.
     */
    private static volatile boolean macro;
    /**
     * True while a hold is in effect; reported by kept().
     */
    private static volatile boolean keptNow;

    /**
     * Thread whose looper runs the offscreen drain listener; it is created and closed together
     * with offscreen.
     */
    private HandlerThread drain;
    /**
     * True after onPause skipped the player's onPause; release must then replay that call.
     */
    private boolean held;
    private int heldHeight;
    /**
     * Set when onStop ran during a hold, so the player's onStop was skipped as well.
     */
    private boolean heldStopped;
    /**
     * Set by the surface callback when the player's surface is destroyed during a hold.
     */
    private boolean heldSurfaceLost;
    /**
     * heldWidth and heldHeight hold the last measured size, at least 1 by 1, and are used to size
     * the offscreen reader.
     */
    private int heldWidth;
    private ImageReader offscreen;

    public static boolean active() {
        return current != null;
    }

    public static boolean kept() {
        return keptNow;
    }

    /**
     * Turning macro off ends any current hold on the UI thread. Turning it on only affects the
     * next onPause.
     */
    public static void macro(boolean enabled) {
        macro = enabled;
        if (!enabled) {
            final LosPlayerActivity activity = current;
            if (activity != null) {
                try {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.release();
                        }
                    });
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Takes the first positive size from the surface frame, then the surface view, then the frame
     * layout, then the display. For example, a 0x0 surface frame on a 1080x2400 view gives
     * 1080x2400. The final clamp to 1 keeps ImageReader.newInstance from getting a zero dimension.
     */
    private void rememberSize() {
        int width = 0;
        int height = 0;
        try {
            final SurfaceView surface = mUnityPlayer.getSurfaceView();
            if (surface != null) {
                final Rect frame = surface.getHolder().getSurfaceFrame();
                width = frame.width();
                height = frame.height();
                if (width <= 0 || height <= 0) {
                    width = surface.getWidth();
                    height = surface.getHeight();
                }
            }
        } catch (RuntimeException ignored) {}

        if (width <= 0 || height <= 0) {
            View layout = mUnityPlayer.getFrameLayout();
            width = layout.getWidth();
            height = layout.getHeight();
        }

        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        heldWidth = Math.max(1, width);
        heldHeight = Math.max(1, height);
    }

    /**
     * Returns at once if a reader is already attached, so repeated onStop calls create only one
     * reader.
     */
    private void attachOffscreen() {
        if (offscreen != null) {
            return;
        }

        ImageReader reader = null;
        HandlerThread thread = null;
        try {
            thread = new HandlerThread("los-offscreen");
            thread.start();

            reader = ImageReader.newInstance(heldWidth, heldHeight, android.graphics.PixelFormat.RGBA_8888, OFFSCREEN_IMAGES);
            // Drain frames so the player never blocks on a full queue while in the background
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader r) {
                    try {
                        Image image = r.acquireLatestImage();
                        if (image != null) {
                            image.close();
                        }
                    } catch (RuntimeException ignored) {}
                }
            }, new Handler(thread.getLooper()));

            // The fields are set before displayChanged so that, if it throws, the catch block does
            // not close them itself and release closes them through detachOffscreen instead.
            offscreen = reader;
            drain = thread;
            mUnityPlayer.displayChanged(0, reader.getSurface());
        } catch (RuntimeException ignored) {
            if (offscreen == null) {
                if (reader != null) {
                    reader.close();
                }
                if (thread != null) {
                    thread.quitSafely();
                }
            }
            // Any failure ends the hold, so the player gets the onPause and onStop it skipped.
            release();
        }
    }

    /**
     * Takes the reader surface away from the player, then schedules the reader's close rather than
     * closing it at once.
     */
    private void detachOffscreen() {
        if (offscreen == null) {
            return;
        }

        try {
            mUnityPlayer.displayChanged(0, null);
        } catch (RuntimeException ignored) {}

        closeLater();
    }

    /**
     * Clears the fields at once so a new reader can be attached, while the old reader and thread
     * close on the main looper after LATE_CLOSE_MS. If the post throws or is refused, they close
     * right away.
     */
    private void closeLater() {
        final ImageReader reader = offscreen;
        final HandlerThread thread = drain;
        offscreen = null;
        drain = null;

        final Runnable close = new Runnable() {
            public void run() {
                closeDeferred(reader, thread);
            }
        };

        boolean scheduled = false;
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            scheduled = handler.postDelayed(close, LATE_CLOSE_MS);
        } catch (RuntimeException ignored) {}

        if (!scheduled) {
            close.run();
        }
    }

    /**
     * Immediate close used by onDestroy; if release already handed the reader to closeLater, both
     * fields are null and close does nothing.
     */
    private void closeOffscreen() {
        final ImageReader reader = offscreen;
        final HandlerThread thread = drain;
        offscreen = null;
        drain = null;
        close(reader, thread);
    }

    static void closeDeferred(ImageReader reader, HandlerThread thread) {
        close(reader, thread);
    }

    /**
     * Accepts null for either argument. The listener is removed before the reader is closed, and
     * quitSafely lets messages already due on the drain thread finish first.
     */
    private static void close(ImageReader reader, HandlerThread thread) {
        if (reader != null) {
            try {
                reader.setOnImageAvailableListener(null, null);
                reader.close();
            } catch (RuntimeException ignored) {}
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    /**
     * Ends a hold by replaying on the player the calls skipped during it: onPause always, then
     * onStop if onStop was skipped, otherwise pause() if the surface was destroyed. Does nothing
     * when not held.
     */
    private void release() {
        if (!held) {
            return;
        }

        held = false;
        keptNow = false;
        boolean surfaceWasLost = heldSurfaceLost;
        heldSurfaceLost = false;

        mUnityPlayer.onPause();
        if (heldStopped) {
            heldStopped = false;
            mUnityPlayer.onStop();
        } else if (surfaceWasLost) {
            mUnityPlayer.pause();
        }

        detachOffscreen();
    }

    /**
     * Ends a hold when the activity returns. Example: with macro on, the user leaves and comes
     * back. onStart finds held and heldStopped set, so it pauses the player, detaches the reader,
     * clears the flags and resumes the player. onResume's call then finds nothing held, and its
     * detach does nothing. Without a stop or a lost surface, only the reader is detached and the
     * flags cleared.
     */
    private void returnFromHeld() {
        boolean wasHeld = held;
        boolean surfaceLifecycle = heldStopped || heldSurfaceLost;
        heldStopped = false;
        heldSurfaceLost = false;

        if (wasHeld && surfaceLifecycle) {
            mUnityPlayer.pause();
            detachOffscreen();
            held = false;
            keptNow = false;
            mUnityPlayer.resume();
            return;
        }

        detachOffscreen();

        if (wasHeld) {
            held = false;
            keptNow = false;
            if (surfaceLifecycle) {
                mUnityPlayer.pause();
                mUnityPlayer.resume();
            }
        }
    }

    /**
     * Records surface destruction only during a hold, for release and returnFromHeld to act on. If
     * registering fails, heldSurfaceLost is never set.
     */
    private void watchSurface() {
        try {
            SurfaceView surface = mUnityPlayer.getSurfaceView();
            if (surface != null) {
                surface.getHolder().addCallback(new SurfaceHolder.Callback() {
                    public void surfaceCreated(SurfaceHolder holder) {}
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        if (held) {
                            heldSurfaceLost = true;
                        }
                    }
                });
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Subclass hook that rewrites the command line carried in the intent's unity extra; here it
     * returns the value unchanged.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    protected UnityPlayerForActivityOrService mUnityPlayer;

    /**
     * Only ACTION_MULTIPLE key events go straight to the player; the others take normal dispatch,
     * which reaches onKeyDown and onKeyUp below.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayerForActivityOrService(this, this);
        setContentView(mUnityPlayer.getFrameLayout());
        mUnityPlayer.getFrameLayout().requestFocus();
        // current is assigned only after the player exists, so a static macro(false) call never
        // reaches an instance without a player.
        current = this;
        // Must follow player creation because it reads the player's surface view.
        watchSurface();
    }

    /**
     * Ends any hold first so the player gets its skipped pause or stop before destroy, then closes
     * any reader still attached right away instead of after the delay.
     */
    protected void onDestroy()
    {
        // Only clears current if no newer instance has replaced it.
        if (current == this) {
            current = null;
        }
        release();
        held = false;
        heldStopped = false;
        keptNow = false;
        closeOffscreen();
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.getFrameLayout().onGenericMotionEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.getFrameLayout().onKeyDown(keyCode, event); }
    public boolean onKeyUp(int keyCode, KeyEvent event)   { return mUnityPlayer.getFrameLayout().onKeyUp(keyCode, event); }

    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
    }

    protected void onNewIntent(Intent intent)
    {
        // Stores the intent so later getIntent calls return it, then forwards it to the player.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    protected void onPause()
    {
        super.onPause();

        // A finishing activity always pauses normally. Otherwise, in macro mode, the player keeps
        // running and its size is recorded for the offscreen reader that onStop may create.
        if (macro && !isFinishing()) {
            held = true;
            keptNow = true;
            rememberSize();
            return;
        }

        mUnityPlayer.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mUnityPlayer.permissionResponse(this, requestCode, permissions, grantResults);
    }

    protected void onResume()
    {
        super.onResume();
        // Usually onStart has already ended the hold. This call covers a pause and resume with no
        // stop in between, where only held needs clearing.
        returnFromHeld();
        held = false;
        keptNow = false;
        mUnityPlayer.onResume();
    }

    protected void onStart()
    {
        super.onStart();

        returnFromHeld();
        mUnityPlayer.onStart();
    }

    protected void onStop()
    {
        super.onStop();
        // During a hold the player's onStop is skipped and rendering moves to the offscreen reader
        // instead.
        if (held) {
            heldStopped = true;
            attachOffscreen();
            return;
        }
        mUnityPlayer.onStop();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.getFrameLayout().onTouchEvent(event);
    }

    /**
     * Maps the three running trim levels to Medium, High and Critical; other levels are not
     * forwarded, and onLowMemory counts as Critical.
     */
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        switch (level)
        {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Medium);
                break;

            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High);
                break;

            case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
                break;
        }
    }

    /**
     * When the player unloads, the task is moved to the back rather than the activity being
     * finished.
     */
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    public void onUnityPlayerQuitted() {

    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public void requestPermissions(PermissionRequest request) {
        mUnityPlayer.addPermissionRequest(request);
    }

    public UnityPlayerForActivityOrService getUnityPlayerConnection() {
        return mUnityPlayer;
    }
}
