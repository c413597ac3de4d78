// Stand-in for the Unity engine's PermissionRequest: a request that the host passes to the player.
package com.unity3d.player;

public class PermissionRequest {
}
