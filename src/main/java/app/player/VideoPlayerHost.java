/*
 * Carries the state that the playback tasks share for one player: its context, the current video
 * view, whether that view is shown, a state code and the cleanup that runs on release.
 */
package app.player;

import android.content.Context;

import com.unity3d.player.S0;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.VideoCleanup;

import java.util.concurrent.Semaphore;

public final class VideoPlayerHost {
    public final Context context;
    public final UnityPlayer unityPlayer;
    public S0 videoView;
    public boolean attached;
    public int state;
    /**
     * Released for the caller that waits on a refused second video.
     */
    public final Semaphore resource = new Semaphore(0);
    public VideoCleanup cleanup;

    public VideoPlayerHost(Context context, UnityPlayer unityPlayer) {
        this.context = context;
        this.unityPlayer = unityPlayer;
    }
}
