// Stand-in for the Unity engine's Q0: how its video view reports that the video ended.
package com.unity3d.player;

public interface Q0 {
    void onVideoEnded();
}
