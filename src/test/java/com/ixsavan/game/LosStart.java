package com.ixsavan.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric: launches the activity that the package's launch intent
 * names, runs it to resumed and prints the log that the engine's stand-in writes.
 */
@RunWith(RobolectricTestRunner.class)
public class LosStart {
    @Test
    public void start() throws ClassNotFoundException {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent names the launcher activity, so the class is looked up by
        // that name and loaded as an Activity subclass.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launch intent: " + launch);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("resumed: " + activity.getLocalClassName());
    }
}
