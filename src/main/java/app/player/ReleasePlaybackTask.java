/*
 * Removes and destroys the host's video view if there is one, runs the host cleanup hook, and
 * always resumes the Unity player afterwards.
 */
package app.player;

public final class ReleasePlaybackTask implements Runnable {
    public final VideoPlayerHost host;

    public ReleasePlaybackTask(VideoPlayerHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        if (this.host.videoView != null) {
            this.host.unityPlayer.removeViewFromPlayer(this.host.videoView);
            this.host.attached = false;
            this.host.videoView.destroyPlayer();
            // Clearing the field lets a later StartPlaybackTask create a new view instead of
            // refusing.
            this.host.videoView = null;
            if (this.host.cleanup != null) {
                this.host.cleanup.a();
            }
        }
        this.host.unityPlayer.onResume();
    }
}
