package app.player;

import com.unity3d.player.Q0;

public final class PlaybackCallback implements Q0 {
    /**
     * Back-reference that TeardownPlaybackTask uses to reach the host.
     */
    public final StartPlaybackTask task;

    public PlaybackCallback(StartPlaybackTask task) {
        this.task = task;
    }
}
