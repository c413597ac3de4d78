// Stand-in for the Unity engine's rendering surface: it gives the view that captures the pointer.
package com.unity3d.player;

import android.view.View;

public interface PlayerSurface {
    View getView();
}
