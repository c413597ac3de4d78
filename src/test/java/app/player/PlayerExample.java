/*
 * Runs the playback, pointer-capture, orientation and touch-blocking tasks against a launched
 * activity's player. Each task is posted to the main looper, and the looper's clock is advanced so
 * that their effects print in order. Playback starts with a 2000 ms duration, so the later idle of
 * 2000 ms is what lets the video end and be torn down.
 */
package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.ixsavan.game.LosPlayerActivity;
import com.ixsavan.game.LosPlayerActivityTest;
import com.unity3d.player.OrientationLockListener;
import com.unity3d.player.UnityPlayerForActivityOrService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The README's example: the engine's side of app.player, over a launched activity's player. It
 * posts the tasks to the UI thread as the engine does and prints what the player, the video view
 * and the orientation listener received.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    /**
     * Advances the paused main looper by the given time and runs every task that is due by then;
     * idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() {
        LosPlayerActivity activity = LosPlayerActivityTest.launched().get();
        ShadowLog.stream = System.out;
        UnityPlayerForActivityOrService player = activity.getUnityPlayerConnection();
        Handler ui = new Handler(Looper.getMainLooper());

        VideoPlayerHost host = new VideoPlayerHost(activity, player);
        host.cleanup = () -> System.out.println("cleanup called");
        ui.post(new StartPlaybackTask(host, "intro.mp4", 0, 0, 0, false, 0, 2000));
        ui.post(new ShowPlaybackTask(host));
        idle(0);
        System.out.println("playing: attached " + host.attached + ", focused " + host.videoView.isFocused());
        idle(2000);
        System.out.println("ended: video view " + host.videoView + ", attached " + host.attached);

        // The method reference adapts getSurfaceView to PlayerSurface, so the task asks the
        // player's own surface view for pointer capture.
        ui.post(new PointerCaptureTask(new SurfaceOwner(player::getSurfaceView)));
        idle(0);

        ContextHolder holder = new ContextHolder(activity);
        holder.observer = new OrientationObserver(ui, new OrientationLockListener(activity));
        activity.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, holder.observer);
        // Changing the setting fires the registered observer, which passes the new lock state to
        // the listener once the looper runs.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        idle(0);

        View view = new View(activity);
        view.setOnTouchListener(new TouchBlocker());
        // Prints true because the blocker consumes the down event.
        System.out.println("touch consumed: " + view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}
