/*
 * Tests the foreground service that shows download and install progress while the C# side fetches
 * content or an update. begin() starts the service, and progress() and end() report to it from
 * outside. The service refreshes its notification once per second on the main looper, so each
 * report needs a tick before it shows. It posts on two notification ids, one for ongoing progress
 * and one for the result, and holds wake and Wi-Fi locks until it is destroyed.
 */
package com.ixsavan.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.ixsavan.game.LosPlayerActivity;
import com.ixsavan.game.LosPlayerActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LosDownloadServiceTest {
    /**
     * Id of the foreground progress notification.
     */
    private static final int PROGRESS = 19461;
    /**
     * Id of the result notification that is posted when the download ends in the background.
     */
    private static final int ENDED = 19462;
    private static final long MB = 1024L * 1024L;
    private Activity activity;
    private NotificationManager notifications;
    private ServiceController<LosDownloadService> controller;

    @Before
    public void launch() {
        activity = LosPlayerActivityTest.launched().get();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @After
    public void englishDevice() {
        // The tests change the default locale, which the service reads for its language, so it is
        // reset after each one.
        Locale.setDefault(Locale.US);
    }

    /** Calls begin as the C# side does, then runs the service that it started. */
    private LosDownloadService begin(int kind, String lang) {
        // begin returns true once it has asked to start the service; the test then creates and
        // starts the service itself from that intent.
        assertTrue(LosDownloadService.begin(kind, lang));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(LosDownloadService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(LosDownloadService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void tick() {
        // One second on the main looper gives one refresh of the progress notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // Marking this process as cached makes the service treat the app as being in the
        // background when end arrives.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void notificationsAreAskedForOnce() {
        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Returns true only when it actually asks: never when the permission is already granted,
        // and only the first time when it is denied.
        assertFalse(LosDownloadService.askNotificationsOnce());
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(LosDownloadService.askNotificationsOnce());
        assertFalse(LosDownloadService.askNotificationsOnce());
    }

    @Test
    public void beginGoesIntoTheForeground() {
        notifications.notify(ENDED, new Notification.Builder(activity, "los_download").build());
        LosDownloadService service = begin(LosDownloadService.KIND_CONTENT, "en");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Preparing content", text(notification));
        assertEquals("los_download", notification.getChannelId());
        assertEquals(PROGRESS, shadowOf(service).getLastForegroundNotificationId());
        // Beginning clears a result notification left over from an earlier run.
        assertNull(shadowOf(notifications).getNotification(ENDED));
    }

    @Test
    public void aTurkishDeviceGetsTurkishUnlessEnglishIsAsked() {
        Locale.setDefault(new Locale("tr", "TR"));
        // A null language follows the device locale, while an explicit en overrides a Turkish
        // device.
        assertEquals("İçerik hazırlanıyor", text(shadowOf(begin(LosDownloadService.KIND_CONTENT, null)).getLastForegroundNotification()));
        assertEquals("Preparing update", text(shadowOf(begin(LosDownloadService.KIND_APK, "en")).getLastForegroundNotification()));
    }

    @Test
    public void progressIsShownEachSecond() {
        begin(LosDownloadService.KIND_CONTENT, "en");
        LosDownloadService.progress(3, 50 * MB, 100 * MB);
        tick();
        Notification downloading = shadowOf(notifications).getNotification(PROGRESS);
        // Stage 3 with byte counts shows the percent and the sizes in whole MB: 50 of 100 MB is
        // shown as 50%.
        assertEquals("Downloading content 50%  (50 / 100 MB)", text(downloading));
        tick();
        // With no new report, the same notification object remains, so an unchanged state is not
        // posted again.
        assertSame(downloading, shadowOf(notifications).getNotification(PROGRESS));
        // Zeros return the text to the preparing state.
        LosDownloadService.progress(0, 0, 0);
        tick();
        assertEquals("Preparing content", text(shadowOf(notifications).getNotification(PROGRESS)));

        begin(LosDownloadService.KIND_APK, "tr");
        LosDownloadService.progress(3, 50 * MB, 100 * MB);
        tick();
        assertEquals("Güncelleme indiriliyor %50  (50 / 100 MB)", text(shadowOf(notifications).getNotification(PROGRESS)));
        // Stages 4 and 5 show an install percent from the two numbers, here 30 of 100, without
        // sizes; the Turkish text places % before the number.
        LosDownloadService.progress(4, 30, 100);
        tick();
        assertEquals("Güncelleme kuruluyor %30", text(shadowOf(notifications).getNotification(PROGRESS)));

        begin(LosDownloadService.KIND_APK, "en");
        LosDownloadService.progress(5, 30, 100);
        tick();
        assertEquals("Installing update 30%", text(shadowOf(notifications).getNotification(PROGRESS)));
    }

    @Test
    public void endInTheBackgroundTellsTheResultAndATapReturns() {
        LosDownloadService service = begin(LosDownloadService.KIND_CONTENT, "en");
        background();
        // A result of 1 reads as downloaded and 0 as stopped. In the background the service also
        // posts the result on its own id, and tapping it reopens the activity in its task.
        LosDownloadService.end(1);
        tick();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification ended = shadowOf(notifications).getNotification(ENDED);
        assertEquals("Content downloaded. Tap to continue.", text(ended));
        Intent tap = shadowOf(ended.contentIntent).getSavedIntent();
        assertEquals(LosPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, tap.getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));

        begin(LosDownloadService.KIND_APK, "en");
        LosDownloadService.end(0);
        tick();
        assertEquals("Download stopped. Tap to continue.", text(shadowOf(notifications).getNotification(ENDED)));
    }

    @Test
    public void endInTheForegroundPostsNothing() {
        LosDownloadService service = begin(LosDownloadService.KIND_CONTENT, "en");
        // With the app in the foreground, end stops the service without posting a result.
        LosDownloadService.end(0);
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(ENDED));
    }

    @Test
    public void taskRemovedOrTimeOutStopsAtOnce() {
        LosDownloadService service = begin(LosDownloadService.KIND_CONTENT, "en");
        // Task removal and a foreground-service timeout stop the service at once, with no tick
        // needed.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());

        service = begin(LosDownloadService.KIND_CONTENT, "en");
        service.onTimeout(1, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void locksAreHeldUntilDestroyed() {
        LosDownloadService service = begin(LosDownloadService.KIND_CONTENT, "en");
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // The Wi-Fi lock is read from the service's private field.
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(service, "wifiLock");
        assertTrue(wake.isHeld());
        assertTrue(wifi.isHeld());
        // Destroying the service releases both locks.
        controller.destroy();
        assertFalse(wake.isHeld());
        assertFalse(wifi.isHeld());
    }
}
