/*
 * Creates the host's video view when run, using the captured URL, position, mode, loop flag and
 * timing, with a PlaybackCallback that later tears it down, and adds the view to the player's
 * frame layout. A host holds one view at a time, because a start while a view exists is refused.
 */
package app.player;

import android.util.Log;
import android.widget.FrameLayout;

import com.unity3d.player.S0;

public final class StartPlaybackTask implements Runnable {
    public final VideoPlayerHost player;
    public final String videoUrl;
    public final int posX;
    public final int posY;
    public final int mode;
    public final boolean loop;
    public final long startTime;
    public final long duration;

    public StartPlaybackTask(VideoPlayerHost player, String videoUrl, int posX, int posY, int mode, boolean loop, long startTime, long duration) {
        this.player = player;
        this.videoUrl = videoUrl;
        this.posX = posX;
        this.posY = posY;
        this.mode = mode;
        this.loop = loop;
        this.startTime = startTime;
        this.duration = duration;
    }

    @Override
    public final void run() {
        // On a refused start the existing view stays in place, the host state is set to 2 and the
        // host's resource is released, so whatever waits on that resource is not left waiting.
        if (this.player.videoView != null) {
            PlayerLog.log(Log.WARN, "Video already playing");
            this.player.state = 2;
            this.player.resource.release();
            return;
        }
        this.player.videoView = new S0(this.player.context, this.player.unityPlayer, this.videoUrl, this.posX, this.posY, this.mode, this.loop, this.startTime, this.duration, new PlaybackCallback(this));
        if (this.player.videoView != null) {
            FrameLayout frameLayout = this.player.unityPlayer.getFrameLayout();
            frameLayout.bringToFront();
            frameLayout.addView(this.player.videoView);
        }
    }
}
