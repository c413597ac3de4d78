/*
 * Sends player messages to the Android log under one fixed tag, at a priority the caller picks.
 */
package app.player;

import android.util.Log;

public final class PlayerLog {
    /**
     * Writes the message at the given android.util.Log priority.
     */
    public static void log(int priority, String message) {
        Log.println(priority, "Unity", message);
    }
}
