// Stand-in for the Unity engine's callback that runs once a video view is released.
package com.unity3d.player;

public interface VideoCleanup {
    void a();
}
