package com.ixsavan.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.PermissionRequest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LosPlayerActivityTest {
    /** Each call that the engine's stand-in received, in order. */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ixsavan.game");
    }

    /** Launches the activity from the package's launch intent, resumed, with a clean call log. */
    public static ActivityController<LosPlayerActivity> launched() {
        // setup() drives the activity through create, start and resume; clearing the log
        // afterwards drops those launch calls, so later assertions see only what the test caused.
        ActivityController<LosPlayerActivity> controller = Robolectric.buildActivity(LosPlayerActivity.class, launchIntent()).setup();
        ShadowLog.clear();
        return controller;
    }

    /**
     * Overrides the argument hook to show that its return value, not the raw intent extra, reaches
     * the player's constructor.
     */
    public static class Arguments extends LosPlayerActivity {
        @Override
        protected String updateUnityCommandLineArguments(String cmdLine) {
            return cmdLine + " -batch";
        }
    }

    private static boolean open(ImageReader reader) {
        // Reads Robolectric's private readerValid flag through reflection to tell whether the
        // reader has been closed.
        return ReflectionHelpers.<AtomicBoolean>getField(Shadow.extract(reader), "readerValid").get();
    }

    @After
    public void macroOff() {
        // The macro flag is static, so leaving it on would hold activities in later tests.
        LosPlayerActivity.macro(false);
    }

    @Test
    public void launchBuildsShowsAndResumesThePlayer() {
        ActivityController<LosPlayerActivity> controller = Robolectric.buildActivity(LosPlayerActivity.class,
                launchIntent().putExtra("unity", "-logfile")).setup();
        LosPlayerActivity activity = controller.get();
        FrameLayout layout = activity.getUnityPlayerConnection().getFrameLayout();

        // The intent's unity extra becomes the constructor argument, followed by start and resume.
        assertEquals(List.of("UnityPlayerForActivityOrService[-logfile]", "onStart[]", "onResume[]"), calls());
        assertSame(layout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(layout.isFocused());
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(LosPlayerActivity.active());
        controller.pause().stop().destroy();
        assertFalse(LosPlayerActivity.active());

        ShadowLog.clear();
        // Only create() runs here, so the log holds just the constructor call, with the hook's
        // suffix appended.
        Robolectric.buildActivity(Arguments.class, new Intent().putExtra("unity", "-logfile")).create();
        assertEquals(List.of("UnityPlayerForActivityOrService[-logfile -batch]"), calls());
    }

    @Test
    public void lifecycleAndMemoryReachThePlayer() {
        ActivityController<LosPlayerActivity> controller = launched();
        LosPlayerActivity activity = controller.get();
        controller.windowFocusChanged(false);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.newIntent(new Intent("open"));
        activity.onRequestPermissionsResult(7, new String[] {"camera"}, new int[] {0});
        activity.requestPermissions(new PermissionRequest());
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().stop().destroy();

        List<String> calls = calls();
        // The request's text carries its object identity, so only the prefix is checked before the
        // entry is dropped.
        assertTrue(calls.get(4).startsWith("addPermissionRequest[com.unity3d.player.PermissionRequest"));
        calls.remove(4);
        // configurationChanged[2] is landscape. onLowMemory maps to Critical, and the three
        // running trim levels map to Medium, High and Critical; TRIM_MEMORY_UI_HIDDEN leaves no
        // entry.
        assertEquals(List.of("windowFocusChanged[false]", "configurationChanged[2]", "newIntent[open]",
                "permissionResponse[7, [camera], [0]]", "onTrimMemory[Critical]", "onTrimMemory[Medium]",
                "onTrimMemory[High]", "onTrimMemory[Critical]", "onPause[]", "onStop[]", "destroy[]"), calls);
    }

    @Test
    public void inputGoesToThePlayer() {
        LosPlayerActivity activity = launched().get();
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, "text", 0, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));

        // A KeyEvent built from characters has action ACTION_MULTIPLE, which is 2, and goes
        // through injectEvent; 29 is KEYCODE_A, 0 is ACTION_DOWN and 7 is ACTION_HOVER_MOVE.
        assertEquals(List.of("injectEvent[2]", "onKeyDown[29]", "onKeyUp[29]", "onTouchEvent[0]", "onGenericMotionEvent[7]"), calls());
    }

    @Test
    public void macroHoldRendersOffscreenThroughAStopAndReturns() {
        ActivityController<LosPlayerActivity> controller = launched();
        SurfaceView surface = controller.get().getUnityPlayerConnection().getSurfaceView();
        LosPlayerActivity.macro(true);
        controller.pause();
        // With the macro on, pausing marks the activity as kept; through both pause and stop, the
        // only call the player receives is a switch of display 0 to the offscreen reader's
        // surface.
        assertTrue(LosPlayerActivity.kept());
        controller.stop();
        ImageReader reader = ReflectionHelpers.getField(controller.get(), "offscreen");
        // The reader is sized like the surface view.
        assertEquals(surface.getWidth(), reader.getWidth());
        assertEquals(surface.getHeight(), reader.getHeight());
        assertEquals(List.of("displayChanged[0, " + reader.getSurface() + "]"), calls());

        ShadowLog.clear();
        controller.restart().resume();
        // Returning pauses the player, switches display 0 back to null and resumes it, and only
        // then runs the normal start and resume.
        assertEquals(List.of("pause[]", "displayChanged[0, null]", "resume[]", "onStart[]", "onResume[]"), calls());
        assertFalse(LosPlayerActivity.kept());
        // The reader stays open for 3000 ms after the return: it is still open at 2900 ms and
        // closed after another 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(open(reader));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(open(reader));
    }

    @Test
    public void macroOffEndsAHold() {
        ActivityController<LosPlayerActivity> controller = launched();
        LosPlayerActivity.macro(true);
        controller.pause().stop();
        ShadowLog.clear();
        LosPlayerActivity.macro(false);
        // Turning the macro off while stopped releases the hold: the earlier pause and stop reach
        // the player late, followed by a switch of the display back to null.
        assertEquals(List.of("onPause[]", "onStop[]", "displayChanged[0, null]"), calls());
        assertFalse(LosPlayerActivity.kept());

        controller = launched();
        LosPlayerActivity.macro(true);
        controller.pause();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(controller.get().getUnityPlayerConnection().getSurfaceView()).getFakeSurfaceHolder();
        // When the surface is destroyed during a hold, the whole log is just onPause and pause,
        // with no display switch.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        LosPlayerActivity.macro(false);
        assertEquals(List.of("onPause[]", "pause[]"), calls());
    }

    @Test
    public void finishingActivityIsNotHeld() {
        ActivityController<LosPlayerActivity> controller = launched();
        LosPlayerActivity.macro(true);
        controller.get().finish();
        controller.pause();
        // A finishing activity is never held, so its pause reaches the player directly.
        assertFalse(LosPlayerActivity.kept());
        assertEquals(List.of("onPause[]"), calls());
    }

    @Test
    public void unloadedPlayerMovesTheTaskBack() {
        LosPlayerActivity activity = launched().get();
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
