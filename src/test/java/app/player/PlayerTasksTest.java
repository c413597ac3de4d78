package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.ixsavan.game.LosPlayerActivity;
import com.ixsavan.game.LosPlayerActivityTest;
import com.unity3d.player.OrientationLockListener;
import com.unity3d.player.S0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTasksTest {
    private LosPlayerActivity activity;
    private FrameLayout layout;
    private VideoPlayerHost host;
    private int cleanups;

    @Before
    public void launch() {
        activity = LosPlayerActivityTest.launched().get();
        layout = activity.getUnityPlayerConnection().getFrameLayout();
        host = new VideoPlayerHost(activity, activity.getUnityPlayerConnection());
        // Counts the calls, so a second release can be shown not to run cleanup again.
        host.cleanup = () -> cleanups++;
    }

    /**
     * Starts and shows a video of the given duration, checking along the way that the view is
     * added last to the player's layout, gains focus and leaves the layout with two children.
     */
    private S0 play(long duration) {
        new StartPlaybackTask(host, "intro.mp4", 0, 0, 0, false, 0, duration).run();
        S0 view = host.videoView;
        assertSame(view, layout.getChildAt(layout.getChildCount() - 1));
        new ShowPlaybackTask(host).run();
        assertTrue(host.attached);
        assertTrue(view.isFocused());
        assertEquals(2, layout.getChildCount());
        return view;
    }

    /**
     * Checks the full teardown: the view is detached, the host is cleared, cleanup runs once, and
     * the player's last three calls are removal of the view, destroy and resume, in that order.
     */
    private void assertReleased(S0 view) {
        assertNull(view.getParent());
        assertNull(host.videoView);
        assertFalse(host.attached);
        assertEquals(1, cleanups);
        List<String> calls = LosPlayerActivityTest.calls();
        assertEquals(List.of("removeViewFromPlayer[S0]", "destroyPlayer[]", "onResume[]"), calls.subList(calls.size() - 3, calls.size()));
    }

    @Test
    public void videoIsShownThenTornDownWhenItEnds() {
        S0 view = play(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertReleased(view);
    }

    @Test
    public void releaseRemovesTheVideoAndAlwaysResumes() {
        S0 view = play(1000);
        new ReleasePlaybackTask(host).run();
        assertReleased(view);
        // Clearing the log leaves only what the second release produces: a resume with no removal,
        // destroy or cleanup, even after the 1000 ms end would have passed.
        ShadowLog.clear();
        new ReleasePlaybackTask(host).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("onResume[]"), LosPlayerActivityTest.calls());
        assertEquals(1, cleanups);
    }

    @Test
    public void secondVideoIsRefusedWhileOnePlays() {
        S0 view = play(1000);
        new StartPlaybackTask(host, "other.mp4", 0, 0, 0, false, 0, 1000).run();
        assertSame(view, host.videoView);
        // The refusal is recorded as state 2 plus one permit for the waiting caller, while the
        // first view stays in place.
        assertEquals(2, host.state);
        assertEquals(1, host.resource.availablePermits());
        // The refusal is logged at warn level under the Unity tag, as the first entry since launch
        // cleared the log.
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("Unity").get(0);
        assertEquals(Log.WARN, warning.type);
        assertEquals("Video already playing", warning.msg);
    }

    @Test
    public void pausePausesThePlayer() {
        new PausePlaybackTask(host).run();
        assertEquals(List.of("onPause[]"), LosPlayerActivityTest.calls());
    }

    @Test
    public void pointerCaptureIsAskedOfTheSurface() {
        boolean[] asked = {false};
        // Overriding requestPointerCapture records the call without needing a real window.
        View surface = new SurfaceView(activity) {
            @Override
            public void requestPointerCapture() {
                asked[0] = true;
            }
        };
        new PointerCaptureTask(new SurfaceOwner(() -> surface)).run();
        assertTrue(asked[0]);
    }

    @Test
    public void orientationObserverPassesTheLockSetting() {
        ContextHolder holder = new ContextHolder(activity);
        holder.observer = new OrientationObserver(new Handler(Looper.getMainLooper()), new OrientationLockListener(activity));
        // The first change reads the setting before anything is written, and it is reported as 0;
        // after 1 is written, the next change reports 1.
        holder.observer.onChange(false);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        holder.observer.onChange(false);
        assertEquals(List.of("nativeUpdateOrientationLockState[0]", "nativeUpdateOrientationLockState[1]"), LosPlayerActivityTest.calls());
    }

    @Test
    public void touchBlockerConsumesEveryTouch() {
        View view = new View(activity);
        long now = SystemClock.uptimeMillis();
        // Without a listener, a plain view leaves the down event unconsumed, so the later true
        // comes from the blocker.
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        view.setOnTouchListener(new TouchBlocker());
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
