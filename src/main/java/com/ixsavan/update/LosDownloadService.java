/*
 * Shows a foreground progress notification for a content or APK download while another component
 * does the actual work. The downloader calls begin() to reset the static state and start the
 * service, progress() to publish phase and byte counts, and end() to report the result. These
 * static volatile fields are the only channel between the downloader's thread and the service.
 * onStartCommand enters the foreground and schedules tick() on the main looper, which redraws the
 * notification each second. Once a result is set, tick() stops the service and posts an ended
 * notification if the app is in the background. Wake and Wi-Fi locks are held from onCreate to
 * onDestroy.
 */
package com.ixsavan.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Locale;

/**
 * LOS's single Android foreground service. Submodes distinguish content/APK
 * progress in the notification texts.
 */
public final class LosDownloadService extends Service {
    /**
     * Only KIND_APK is ever compared, so any other value gets the content wording.
     */
    public static final int KIND_CONTENT = 0;
    public static final int KIND_APK = 1;

    private static final String CHANNEL_ID = "los_download";
    /**
     * Progress and ended notifications use separate ids. Removing the foreground notification
     * therefore leaves the ended one alone, and cancelNotification clears only the ended one.
     */
    private static final int NOTIFICATION_ID = 19461;
    private static final int ENDED_NOTIFICATION_ID = 19462;
    private static final long TICK_MS = 1000L;
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms, i.e. eight hours. The wake lock lapses on its own after
     * this even if onDestroy never runs.
     */
    private static final long WAKE_LOCK_MS = 8L * 60L * 60L * 1000L;
    private static final String PREFS = "los_download";
    /**
     * Once this is true, askNotificationsOnce returns false on every later call.
     */
    private static final String ASKED_NOTIFICATIONS = "notifications_asked";

    // Download state written by the downloader and read by the service's
    // main-thread ticker.
    private static volatile long bytesDone;
    private static volatile long totalBytes;
    /**
     * Only phase 3 (downloading) and phases 4 and up (installing) have their own text; every other
     * value shows the preparing text.
     */
    private static volatile int phase;
    private static volatile int kind = KIND_CONTENT;
    private static volatile boolean turkish;
    /** -1 = running; 0 = failed; 1 = completed. */
    private static volatile int endResult = -1;

    /**
     * A single Runnable instance, so removeCallbacks(tick) matches what postDelayed queued; a
     * fresh lambda per call would never be removed.
     */
    private final Runnable tick = () -> tick();
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * The last text posted; tick skips re-posting while the text is unchanged.
     */
    private String lastText;

    /** Returns true only the first time notifications are found not granted
     *  (Android 13+), so the caller asks for the permission at most once. */
    public static boolean askNotificationsOnce() {
        try {
            // Before Android 13 there is no runtime notification permission to ask for.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
            Activity activity = LosAndroid.getActivity();
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            SharedPreferences prefs =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(ASKED_NOTIFICATIONS, false)) return false;
            // The flag is stored before true is returned, so later calls return false whether or
            // not the user grants the permission.
            prefs.edit().putBoolean(ASKED_NOTIFICATIONS, true).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Resets the download state and starts the foreground service.
     * Returns false when starting the service failed.
     */
    public static boolean begin(int kind, String lang) {
        try {
            Activity activity = LosAndroid.getActivity();
            LosDownloadService.kind = kind;
            // An explicit "tr" or "en" wins; anything else falls back to the
            // device language.
            turkish = "tr".equals(lang) || (!"en".equals(lang)
                && "tr".equals(Locale.getDefault().getLanguage()));
            // The state is reset before the service starts; otherwise the first tick could see the
            // previous run's endResult and finish at once.
            phase = 0;
            bytesDone = 0;
            totalBytes = 0;
            endResult = -1;
            // Replace any prior ended notification before it can mislead.
            cancelNotification(activity);
            Intent intent =
                new Intent(activity, LosDownloadService.class);
            // From Android 8 this obliges the service to call startForeground soon after, which
            // onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, turkish ? "İçerik indirme" : "Content download",
                NotificationManager.IMPORTANCE_LOW); // silent, but visible
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        } catch (RuntimeException ignored) {
            // Channel setup must never keep the service from running.
        }
    }

    private static String progressText() {
        boolean tr = turkish;
        boolean apk = kind == KIND_APK;
        int phaseNow = phase;
        int percent = progressPercent();
        // Example: total 200 MB, done 50 MB in phase 3 gives "Downloading content 25%  (50 / 200
        // MB)". The MB figures are floored by integer division by 1,048,576.
        if (phaseNow == 3 && percent >= 0) {
            String megabytes = String.format(Locale.ROOT, "%d / %d MB",
                bytesDone / (1024L * 1024L),
                totalBytes / (1024L * 1024L));
            if (tr) {
                return (apk ? "Güncelleme indiriliyor %" : "İçerik indiriliyor %") + percent + "  ("
                    + megabytes + ")";
            }
            return (apk ? "Downloading update " : "Downloading content ") + percent + "%  ("
                + megabytes + ")";
        }
        // When the total is unknown (percent -1), phase 3 and the install phases fall through to
        // the preparing text.
        if (phaseNow >= 4 && percent >= 0) {
            if (tr) return (apk ? "Güncelleme kuruluyor %" : "İçerik kuruluyor %") + percent;
            return (apk ? "Installing update " : "Installing content ") + percent + "%";
        }
        if (tr) return apk ? "Güncelleme hazırlanıyor" : "İçerik hazırlanıyor";
        return apk ? "Preparing update" : "Preparing content";
    }

    private static int progressPercent() {
        long total = totalBytes;
        long done = bytesDone;
        if (total > 0) {
            // Integer division floors, and the result is clamped: done 1,500 of 1,000 gives 150,
            // clamped to 100. A total of zero or less returns -1, meaning unknown.
            return (int) Math.max(0, Math.min(100, done * 100 / total));
        }
        return -1;
    }

    private Notification.Builder createBuilder() {
        // Before Android 8 there are no channels, so low priority stands in for the channel's low
        // importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        builder.setContentTitle("Legend Of Silkroad")
            .setShowWhen(false)
            .setOnlyAlertOnce(true);
        PendingIntent contentIntent = createContentIntent();
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        return builder;
    }

    /** Tapping the notification brings the app's existing task back to the front. */
    private PendingIntent createContentIntent() {
        try {
            Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
            if (launch == null) return null;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with request code 0 instead
            // of creating a second one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(this, 0, launch, flags);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Main-thread ticker: finishes once the download has ended, otherwise
     *  refreshes the progress notification every second. */
    private void tick() {
        // The result is read once so the check and finishDownload see the same value.
        int result = endResult;
        if (result >= 0) {
            finishDownload(result);
            return;
        }
        String text = progressText();
        if (!text.equals(lastText)) {
            postNotification(NOTIFICATION_ID, buildProgressNotification(text));
        }
        // tick reschedules itself, so the chain continues until the finishing branch returns or a
        // removeCallbacks(tick) cancels it.
        handler.postDelayed(tick, TICK_MS);
    }

    /** Stops the service; the ended notification is only posted while the app
     *  is not in the foreground. */
    private void finishDownload(int result) {
        handler.removeCallbacks(tick);
        boolean appForeground = isAppForeground();
        // STOP_FOREGROUND_REMOVE also removes the progress notification, which is why the ended
        // one needs its own id.
        stopForegroundNotification();
        if (!appForeground) {
            postNotification(ENDED_NOTIFICATION_ID, buildNotification(result == 1));
        }
        stopSelf();
    }

    private void postNotification(int id, Notification notification) {
        try {
            NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(id, notification);
            }
        } catch (RuntimeException ignored) {
            // Notification posting must never take the process down.
        }
    }

    /** True when the app process is at foreground importance. */
    private boolean isAppForeground() {
        try {
            ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            // Lower importance numbers mean more foreground, so a process that is merely visible
            // or cached counts as background here and gets the ended notification.
            return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private Notification buildProgressNotification(String text) {
        lastText = text;
        int percent = progressPercent();
        int phaseNow = phase;
        Notification.Builder builder = createBuilder()
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentText(text)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setProgress(100, Math.max(0, percent),
                percent < 0 || (phaseNow != 3 && phaseNow < 4));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ this asks for the notification to appear at once instead of after the
            // system's deferral for foreground services.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    private Notification buildNotification(boolean completed) {
        boolean tr = turkish;
        boolean apk = kind == KIND_APK;
        String text = completed
            ? (tr ? (apk ? "Güncelleme indirildi. Devam etmek için dokunun."
                         : "İçerik indirildi. Devam etmek için dokunun.")
                  : (apk ? "Update downloaded. Tap to continue."
                         : "Content downloaded. Tap to continue."))
            : (tr ? "İndirme durdu. Devam etmek için dokunun."
                  : "Download stopped. Tap to continue.");
        // Auto-cancel dismisses the notification when it is tapped, and the content intent brings
        // the app back.
        return createBuilder()
            .setSmallIcon(completed ? android.R.drawable.stat_sys_download_done
                : android.R.drawable.stat_notify_error)
            .setContentText(text)
            .setAutoCancel(true)
            .build();
    }

    private void stopForegroundNotification() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
            // Already down is fine — nothing to undo.
        }
    }

    /** Cancels the ended-download notification. */
    static void cancelNotification(Context context) {
        try {
            NotificationManager manager = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(ENDED_NOTIFICATION_ID);
        } catch (RuntimeException ignored) {
            // A stale notification is cosmetic; never block the update on it.
        }
    }

    /** Updates the numeric progress shown by the foreground notification. */
    public static void progress(int newPhase, long done, long total) {
        totalBytes = total;
        bytesDone = done;
        phase = newPhase;
    }

    /** Called by the downloader when it has finished; safe to call from any thread. */
    public static void end(int result) {
        // Any code other than 1 is stored as failure (0), so every call ends the service on the
        // next tick.
        endResult = result == 1 ? 1 : 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ticks run on the main thread no matter which thread calls progress() or end().
        handler = new Handler(Looper.getMainLooper());
        createChannel();
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "los:download");
                // Non-reference-counted, so the single release in onDestroy frees it however often
                // it was acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(WAKE_LOCK_MS);
            }
        } catch (RuntimeException ignored) {
            wakeLock = null;
        }
        // Keep Wi-Fi awake while the download runs.
        try {
            WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                wifiLock = wifi.createWifiLock(wifiLockMode(), "los:download");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (RuntimeException ignored) {
            wifiLock = null;
        }
    }

    private static int wifiLockMode() {
        // High-performance mode asks the system to keep Wi-Fi at full throughput rather than only
        // connected.
        return WifiManager.WIFI_MODE_FULL_HIGH_PERF;
    }

    @Override
    public void onDestroy() {
        // The tick chain is cancelled first so no tick runs after the locks are released.
        if (handler != null) handler.removeCallbacks(tick);
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException ignored) {
        }
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (RuntimeException ignored) {
        }
        wakeLock = null;
        wifiLock = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start goes into the foreground with a fresh progress notification.
        lastText = null;
        // This also sets lastText to the posted text, so the first tick skips an identical repost.
        Notification notification = buildProgressNotification(progressText());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 a foreground service type is passed; data sync is used here.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ignored) {
            // Going into the foreground was refused; give up on this start.
            stopSelf();
            return START_NOT_STICKY;
        }
        // The pending tick is removed before a new one is posted, so repeated begin() calls keep a
        // single chain.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        // NOT_STICKY: the system never restarts this service on its own; only
        // begin() starts it.
        return START_NOT_STICKY;
    }

    /** Swipe-to-close: tear down explicitly and immediately. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Unlike finishDownload, no ended notification is posted here; the tick is removed first
        // so it cannot re-post progress after the foreground stops.
        handler.removeCallbacks(tick);
        stopForegroundNotification();
        stopSelf();
    }

    /** The foreground service hit its system time limit: stop cleanly. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Same teardown as onTaskRemoved; the downloader's later end() call has no running service
        // to act on.
        handler.removeCallbacks(tick);
        stopForegroundNotification();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started through begin()'s intent.
        return null;
    }
}
