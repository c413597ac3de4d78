/*
 * Runnable that pauses the host's Unity player when executed and does nothing else.
 */
package app.player;

public final class PausePlaybackTask implements Runnable {
    public final VideoPlayerHost host;

    public PausePlaybackTask(VideoPlayerHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.unityPlayer.onPause();
    }
}
