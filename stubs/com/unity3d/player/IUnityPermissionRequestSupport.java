// Stand-in for the Unity engine's IUnityPermissionRequestSupport: the host takes the engine's
// permission requests.
package com.unity3d.player;

public interface IUnityPermissionRequestSupport {
    void requestPermissions(PermissionRequest request);
}
