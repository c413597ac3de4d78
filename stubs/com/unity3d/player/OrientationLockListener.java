// Stand-in for the Unity engine's OrientationLockListener: it logs the lock state it is given.
package com.unity3d.player;

import android.content.Context;

public class OrientationLockListener {
    public Context b;

    public OrientationLockListener(Context context) {
        b = context;
    }

    public void nativeUpdateOrientationLockState(int state) {
        UnityPlayer.log("nativeUpdateOrientationLockState", state);
    }
}
