/*
 * Handles the end-of-video notification by posting a TeardownPlaybackTask, bound to this callback,
 * to the main looper so teardown runs on the main thread.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.Q0;

public final class PlaybackCallback implements Q0 {
    public final StartPlaybackTask task;

    public PlaybackCallback(StartPlaybackTask task) {
        this.task = task;
    }

    @Override
    public final void onVideoEnded() {
        new Handler(Looper.getMainLooper()).post(new TeardownPlaybackTask(this));
    }
}
