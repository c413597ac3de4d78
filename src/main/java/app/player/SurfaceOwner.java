/*
 * Wraps a PlayerSurface so the tasks can reach the player's surface.
 */
package app.player;

import com.unity3d.player.PlayerSurface;

public final class SurfaceOwner {
    public final PlayerSurface surface;

    public SurfaceOwner(PlayerSurface surface) {
        this.surface = surface;
    }
}
