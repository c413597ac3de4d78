/*
 * Tests the static bridge that the update code calls: the app's paths and version, free space,
 * handing a downloaded release APK to the system installer, and restarting the app. Each test
 * starts from a launched activity, which the static calls reach without being given a context. An
 * APK is accepted only from the release folder, under a version folder with no leading zero, and
 * only if the file exists.
 */
package com.ixsavan.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ixsavan.game.LosPlayerActivity;
import com.ixsavan.game.LosPlayerActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LosAndroidTest {
    private Activity activity;

    /** Writes a file, with its folders, under the app's files folder. */
    static File apk(Context context, String path) throws IOException {
        File file = new File(context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Before
    public void launch() {
        activity = LosPlayerActivityTest.launched().get();
    }

    @Test
    public void filesDirAndVersionCodeComeFromTheApp() throws Exception {
        assertEquals(activity.getFilesDir().getAbsolutePath(), LosAndroid.filesDir());
        assertEquals(1, LosAndroid.versionCode());
    }

    @Test
    public void freeBytesUsesTheNearestExistingAncestor() {
        // Registers 100 total, 50 free and 40 available blocks for the files folder. The missing
        // subfolders resolve to that folder, so the answer is 40 available blocks times the block
        // size.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, LosAndroid.freeBytes(activity.getFilesDir() + "/missing/deeper"));
        // A relative path with no existing ancestor yields 0 instead of failing.
        assertEquals(0, LosAndroid.freeBytes("missing-folder/deeper"));
    }

    @Test
    public void installApkHandsTheInstallerAContentUri() throws IOException {
        File apk = apk(activity, "los-update/apk/packages/android-apk/42/LOS.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // A return of 0 means the installer was started. The file path under android-apk/42 maps
        // to the provider URI apk/42/LOS.apk, with read permission granted to the receiver.
        assertEquals(0, LosAndroid.installApk(apk.getPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("content://com.ixsavan.game.losapk/apk/42/LOS.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkOpensTheSettingsWhereInstallsAreNotAllowed() throws IOException {
        File apk = apk(activity, "los-update/apk/packages/android-apk/42/LOS.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A return of 1 means this app may not request installs yet, so the app's own
        // unknown-sources settings page is opened instead.
        assertEquals(1, LosAndroid.installApk(apk.getPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals(Uri.parse("package:com.ixsavan.game"), intent.getData());
    }

    @Test
    public void installApkRefusesAnythingButAReleaseApk() throws IOException {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String releases = activity.getFilesDir() + "/los-update/apk/packages/android-apk/";
        // Writes an APK outside the release folder, as the target of the traversal case below.
        apk(activity, "los-update/apk/packages/7/LOS.apk");
        // -1 is returned, and nothing is started, for a file outside the release folder, a
        // zero-padded version, a missing file and a path that climbs out with ..
        assertEquals(-1, LosAndroid.installApk(apk(activity, "elsewhere/42/LOS.apk").getPath()));
        assertEquals(-1, LosAndroid.installApk(apk(activity, "los-update/apk/packages/android-apk/042/LOS.apk").getPath()));
        assertEquals(-1, LosAndroid.installApk(releases + "43/LOS.apk"));
        assertEquals(-1, LosAndroid.installApk(releases + "42/../../7/LOS.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void restartRelaunchesInAFreshTaskAndEndsTheProcess() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify(19462, new Notification.Builder(activity, "los_download").build());
        SecurityManager previous = System.getSecurityManager();
        // A security manager that throws on exit turns the process exit into an exception the test
        // can catch; checkPermission is left open so that the manager can be replaced again in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            LosAndroid.restart();
            fail("the process did not exit");
        } catch (Exception e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, restart launches the activity in a fresh task, cancels the
        // ended-download notification and finishes the current activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LosPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(shadowOf(manager).getNotification(19462));
        assertTrue(activity.isFinishing());
    }
}
