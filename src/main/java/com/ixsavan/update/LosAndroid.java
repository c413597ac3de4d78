package com.ixsavan.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Tiny Unity C# bridge for the few Android operations that require a Context.
 */
public final class LosAndroid {

    /**
     * Every Context-needing call below goes through here, so these reflection exceptions reach the
     * C# caller unless a method catches them.
     */
    static Activity getActivity() throws IllegalAccessException, NoSuchFieldException {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) return activity;
        return (Activity) UnityPlayer.class.getField("currentActivity").get(null);
    }

    public static String filesDir() throws IllegalAccessException, NoSuchFieldException {
        return getActivity().getFilesDir().getAbsolutePath();
    }

    /**
     * Bytes the volume holding the given path (or its nearest existing
     * ancestor) can still take; 0 on any failure.
     */
    public static long freeBytes(String path) {
        try {
            // StatFs needs a path that exists, so walk up to the nearest existing ancestor first.
            File f = new File(path);
            while (f != null && !f.exists()) f = f.getParentFile();
            // Reached only when no ancestor exists, e.g. a relative path whose parents are all
            // missing.
            if (f == null) return 0;
            return new StatFs(f.getPath()).getAvailableBytes();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /// Opens the system installer for the given downloaded apk. Returns 0 when
    /// the installer was started, 1 when the unknown-sources settings page was
    /// opened instead because installs are not yet allowed, and -1 when the
    /// file is not an allowed apk or anything fails. The apk is handed over as
    /// a content:// (losapk) uri, since file:// uris are rejected on Android 7+
    /// (FileUriExposedException).
    public static int installApk(String path) {
        try {
            Activity activity = getActivity();
            // Only a canonical releases/<version>/LOS.apk that exists passes; anything else
            // returns -1 before any intent is sent.
            File apk = LosApkProvider.allowed(activity, new File(path));
            if (apk == null) return -1;
            // From Android 8 (API 26) installs need the per-app unknown-sources permission;
            // returning 1 lets the caller tell this case apart from failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return 1;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(LosApkProvider.uriFor(activity, apk), LosApkProvider.MIME);
            // The read grant lets the installer open the losapk uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /// Relaunches the app from its own launch intent in a fresh task and exits
    /// the current process.
    public static void restart() throws IllegalAccessException, NoSuchFieldException {
        Activity activity = getActivity();
        Intent intent = activity.getPackageManager()
            .getLaunchIntentForPackage(activity.getPackageName());
        // Without a launch intent there is nothing to relaunch, so the process keeps running.
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Clear the ended-download notification before relaunching.
        LosDownloadService.cancelNotification(activity);
        // Start the new task before exiting; exit(0) then ends this process, so the relaunch
        // begins with fresh static state.
        activity.startActivity(intent);
        activity.finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * The running apk's versionCode.
     */
    public static long versionCode() throws PackageManager.NameNotFoundException,
            IllegalAccessException, NoSuchFieldException {
        Activity activity = getActivity();
        PackageInfo info = activity.getPackageManager()
            .getPackageInfo(activity.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older devices give the int versionCode, widened
        // to long.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
}
