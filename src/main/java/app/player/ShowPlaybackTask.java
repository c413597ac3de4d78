/*
 * Adds the host's existing video view to the Unity player, marks the host as attached and gives
 * the view focus; without a view it does nothing.
 */
package app.player;

public final class ShowPlaybackTask implements Runnable {
    public final VideoPlayerHost host;

    public ShowPlaybackTask(VideoPlayerHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        if (this.host.videoView != null) {
            this.host.unityPlayer.addViewToPlayer(this.host.videoView, true);
            this.host.attached = true;
            this.host.videoView.requestFocus();
        }
    }
}
