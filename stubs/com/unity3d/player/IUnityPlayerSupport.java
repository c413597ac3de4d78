// Stand-in for the Unity engine's IUnityPlayerSupport: the host hands out its player.
package com.unity3d.player;

public interface IUnityPlayerSupport {
    UnityPlayerForActivityOrService getUnityPlayerConnection();
}
