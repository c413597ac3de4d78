/*
 * Main-thread teardown posted by PlaybackCallback: it reaches the host through the callback's
 * start task, then removes and destroys any video view, runs the cleanup hook and resumes the
 * Unity player, the same steps as ReleasePlaybackTask.
 */
package app.player;

public final class TeardownPlaybackTask implements Runnable {
    public final PlaybackCallback owner;

    public TeardownPlaybackTask(PlaybackCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        VideoPlayerHost host = owner.task.player;
        if (host.videoView != null) {
            host.unityPlayer.removeViewFromPlayer(host.videoView);
            host.attached = false;
            host.videoView.destroyPlayer();
            host.videoView = null;
            if (host.cleanup != null) {
                host.cleanup.a();
            }
        }
        owner.task.player.unityPlayer.onResume();
    }
}
