/*
 * Foreground service that keeps the active game client connected while the game activity is in the
 * background. Activity code reports its state through static methods that write shared static
 * fields. These are the attached client, guarded by a lock, a backgrounded flag, and the running
 * service instance. Whenever those change, the service recomputes on the main thread whether to
 * hold a partial wake lock, which is held only while backgrounded with a client attached. When the
 * task is swiped away, a delayed check repeats until the game task and activity are both gone. It
 * then closes the client, removes the notification and stops. The notification's Disconnect action
 * arrives as a start command and follows the same shutdown path.
 */
package org.alredor.client.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.alredor.core.mudclient;
import org.alredor.core.util.AlreDorClientLogger;

public final class GameConnectionService extends Service {
    /**
     * Guards activeClient so the take-and-clear in shutdownActiveClient cannot interleave with
     * attach or detach.
     */
    private static final Object ACTIVE_CLIENT_LOCK = new Object();

    private static final String ACTION_DISCONNECT =
        "org.alredor.client.android.action.DISCONNECT";

    private static final String CHANNEL_ID = "alredor_game_connection";

    /**
     * The same ID is used for startForeground and for the explicit cancel, so both act on one
     * notification.
     */
    private static final int NOTIFICATION_ID = 43594;

    /**
     * Removal is confirmed only after this delay, and the check is re-posted at the same interval
     * for as long as the game task or activity is still present.
     */
    private static final long TASK_REMOVAL_CONFIRMATION_DELAY_MS = 900L;

    private static volatile mudclient activeClient;

    /**
     * Set by activity lifecycle calls and cleared on every shutdown path; the wake lock is held
     * only while this is true.
     */
    private static volatile boolean backgroundRequested;

    /**
     * Set in onCreate and cleared in onDestroy; static callers use it to reach the instance, and
     * while it is null their state changes are only recorded in the static fields.
     */
    private static volatile GameConnectionService runningService;

    /**
     * Stays null if no PowerManager was available; it is not reference counted, so one release
     * undoes any number of acquires.
     */
    private PowerManager.WakeLock backgroundWakeLock;

    /**
     * Main-thread handler used both for the delayed removal check and for wake lock updates sent
     * from other threads.
     */
    private final Handler taskRemovalHandler = new Handler(Looper.getMainLooper());

    private final Runnable pendingTaskRemoval = new Runnable() {
        @Override
        public void run() {
            // There is no retry limit: the runnable keeps re-posting until both checks fail or a
            // cancel removes it.
            if (GameActivity.isActiveGameTaskPresent(GameConnectionService.this)
                || GameActivity.isActiveGameActivityRetained()) {
                taskRemovalHandler.postDelayed(this, TASK_REMOVAL_CONFIRMATION_DELAY_MS);
                return;
            }

            // The flag is cleared before the client is shut down, so the following wake lock
            // update computes false and releases the lock.
            backgroundRequested = false;
            shutdownActiveClient("confirmed task removal");
            updateBackgroundWakeLock();
            // Make cleanup explicit so no orphaned notification is left behind after a confirmed removal.
            GameActivity.finishRemovedGameTask();
            stopForegroundAndRemoveNotification();
            stopSelf();
            AlreDorClientLogger.info("Android task removal closed this client and removed its notification");
        }
    };

    /**
     * Replaces any earlier client without closing it; only shutdownActiveClient closes a client's
     * socket.
     */
    public static void attachClient(mudclient client) {
        synchronized (ACTIVE_CLIENT_LOCK) {
            activeClient = client;
        }
        // The volatile field is read once into a local, so the null check and the call use the
        // same instance.
        GameConnectionService service = runningService;
        if (service != null) {
            service.requestWakeLockUpdate();
        }
    }

    public static mudclient getActiveClient() {
        synchronized (ACTIVE_CLIENT_LOCK) {
            return activeClient;
        }
    }

    public static void detachClient(mudclient client) {
        synchronized (ACTIVE_CLIENT_LOCK) {
            // Clearing happens only when the caller's client is still the attached one, so a late
            // detach from an older client cannot drop a newer one.
            if (activeClient == client) {
                activeClient = null;
            }
        }
        GameConnectionService service = runningService;
        if (service != null) {
            service.requestWakeLockUpdate();
        }
    }

    public static void setActivityBackgrounded(boolean backgrounded) {
        backgroundRequested = backgrounded;
        GameConnectionService service = runningService;
        if (service != null) {
            service.requestWakeLockUpdate();
        }
    }

    private void requestWakeLockUpdate() {
        // On the main thread the update runs at once; from other threads it is posted, so the wake
        // lock changes asynchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateBackgroundWakeLock();
        } else {
            taskRemovalHandler.post(this::updateBackgroundWakeLock);
        }
    }

    /**
     * Removes any pending removal check and marks the game as foreground, which also releases the
     * wake lock if it is held.
     */
    public static void cancelPendingTaskRemoval() {
        GameConnectionService service = runningService;
        if (service != null) {
            service.taskRemovalHandler.removeCallbacks(service.pendingTaskRemoval);
        }
        setActivityBackgrounded(false);
    }

    /**
     * A finishing destroy leaves the flag as it was, so an earlier backgrounded state still
     * stands.
     */
    public static void notifyGameActivityDestroyed(boolean finishing) {
        if (!finishing) {
            // Treat a non-finishing destroy as backgrounding.
            setActivityBackgrounded(true);
        }
    }

    private static void shutdownActiveClient(String reason) {
        mudclient client;
        // Taking and clearing the client under the lock means two shutdowns close one client at
        // most once; the slower socket close runs outside the lock.
        synchronized (ACTIVE_CLIENT_LOCK) {
            client = activeClient;
            activeClient = null;
        }
        if (client == null) {
            return;
        }
        AlreDorClientLogger.info("Android game connection shutting down: " + reason);
        client.androidDiscardDetachedEditorText();
        client.closeSocketForAppExit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before anything else, so static calls made during startup can
        // reach it.
        runningService = this;
        createNotificationChannel();
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            backgroundWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":background-game-connection"
            );
            backgroundWakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent with no attached client means there is no session to keep, so the service
        // stops and asks not to be restarted.
        if (intent == null && getActiveClient() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Foreground state is entered on every remaining start, including Disconnect, before any
        // branch is taken.
        startForeground(NOTIFICATION_ID, buildNotification());

        // Disconnect cancels any pending removal check and clears the background flag before
        // shutdown, so the wake lock is released. The notification is then removed in onDestroy.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            taskRemovalHandler.removeCallbacks(pendingTaskRemoval);
            backgroundRequested = false;
            shutdownActiveClient("player used notification Disconnect");
            updateBackgroundWakeLock();
            stopSelf();
            return START_NOT_STICKY;
        }

        updateBackgroundWakeLock();
        // Sticky restart brings the service back with a null intent, which the first check
        // handles.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If the game task still exists, any earlier pending removal is dropped and nothing new is
        // scheduled.
        if (GameActivity.isActiveGameTaskPresent(this)) {
            taskRemovalHandler.removeCallbacks(pendingTaskRemoval);
            super.onTaskRemoved(rootIntent);
            return;
        }

        // Removing before posting keeps at most one pending check and restarts the full delay on
        // each removal event.
        taskRemovalHandler.removeCallbacks(pendingTaskRemoval);
        taskRemovalHandler.postDelayed(
            pendingTaskRemoval,
            TASK_REMOVAL_CONFIRMATION_DELAY_MS
        );
        super.onTaskRemoved(rootIntent);
    }

    private void stopForegroundAndRemoveNotification() {
        // The notification is removed with foreground state and then cancelled by ID as well, so
        // none is left showing.
        stopForeground(STOP_FOREGROUND_REMOVE);
        NotificationManager notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private void updateBackgroundWakeLock() {
        // Example: backgrounded with a client attached gives true and acquires; once the client
        // detaches it gives false and releases, even while still backgrounded.
        boolean shouldHold = backgroundRequested && getActiveClient() != null;
        PowerManager.WakeLock lock = backgroundWakeLock;
        if (lock == null) {
            return;
        }
        try {
            // The isHeld checks skip repeat acquires and releases, so each log line marks a real
            // change.
            if (shouldHold && !lock.isHeld()) {
                lock.acquire();
                AlreDorClientLogger.info("Android background connection wake lock acquired");
            } else if (!shouldHold && lock.isHeld()) {
                lock.release();
                AlreDorClientLogger.info("Android background connection wake lock released");
            }
        } catch (RuntimeException exception) {
            // Failures are logged and not rethrown, so lifecycle callbacks and posted updates
            // carry on.
            AlreDorClientLogger.error(
                "Unable to update Android background connection wake lock",
                exception
            );
        }
    }

    @Override
    public void onDestroy() {
        // The field is cleared only if it still points here, so a newer instance is not
        // unregistered.
        if (runningService == this) {
            runningService = null;
        }
        if (backgroundWakeLock != null && backgroundWakeLock.isHeld()) {
            backgroundWakeLock.release();
        }
        // A null token removes every pending callback, including the removal check and any posted
        // wake lock updates.
        taskRemovalHandler.removeCallbacksAndMessages(null);
        stopForegroundAndRemoveNotification();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Low importance keeps the ongoing notification quiet.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Game connection",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps the active AlreDor session connected while minimized");
        NotificationManager notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        // Request codes 0 and 1 keep the two pending intents separate. The open-game intent reuses
        // an existing activity through single-top and clear-top.
        PendingIntent returnToGameIntent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent disconnectIntent = PendingIntent.getService(
            this,
            1,
            new Intent(this, GameConnectionService.class).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The notification is ongoing and alerts only once, so repeat start commands update it
        // without alerting the user again.
        return new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(resourceId("ic_launcher", "mipmap"))
            .setContentTitle("AlreDor")
            .setContentText("Game is running")
            .setContentIntent(returnToGameIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", disconnectIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private int resourceId(String name, String type) {
        // getIdentifier returns 0 when the package has no resource of that name.
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
