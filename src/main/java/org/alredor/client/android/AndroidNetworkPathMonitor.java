/*
 * Turns Android connectivity events into path reports for AndroidNetworkPathState and tells a
 * listener when that state asks for recovery. Each callback event posts a re-evaluation to the
 * main thread, which snapshots the default network as online, validated and a key built from its
 * handle and transports. The snapshot goes to AndroidNetworkPathState.reportPath, whose result
 * alone decides whether the listener runs. The last online flag and key are kept here only to
 * detect and log path changes. start registers the callback once and stop unregisters it; the
 * registered flag makes repeated calls to either harmless.
 */
package org.alredor.client.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import org.alredor.core.util.AndroidNetworkPathState;
import org.alredor.core.util.AlreDorClientLogger;

/**
 * Maps ConnectivityManager events onto {@link AndroidNetworkPathState} decisions.
 *
 * <p>Android-only. Connectivity callbacks are re-evaluated on the main thread.</p>
 */
public final class AndroidNetworkPathMonitor {

    public interface Listener {
        /** Called when {@link AndroidNetworkPathState} reports a path change. */
        void onNetworkPathChanged(boolean online);
    }

    private final Context appContext;
    private final Listener listener;
    /**
     * Callback-driven evaluations are all queued on the main looper, so they run one at a time and
     * in order, whatever thread ConnectivityManager uses for its callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * All three events ignore their Network argument, because probePath always reads the current
     * default network rather than the one the event is about.
     */
    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    reevaluate("available");
                }

                @Override
                public void onLost(Network network) {
                    reevaluate("lost");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    reevaluate("capabilities");
                }
            };

    private boolean registered;
    /**
     * Starting from online with an empty key makes the first evaluation always count as a change:
     * offline differs on the flag, and online differs on the key, which is never empty.
     */
    private boolean lastOnline = true;
    private String lastNetworkKey = "";

    public AndroidNetworkPathMonitor(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        if (registered) return;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // Only networks with the internet capability produce callbacks.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        try {
            cm.registerNetworkCallback(request, callback);
            // The flag is set only after registration succeeds, so a failed start can simply be
            // called again.
            registered = true;
            // Posts an initial evaluation so the current path is reported without waiting for the
            // first event.
            reevaluate("start");
        } catch (RuntimeException e) {
            AlreDorClientLogger.warn(
                    "Android network path monitor register failed: "
                            + e.getClass().getSimpleName());
        }
    }

    public void stop() {
        if (!registered) return;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
                // Callback was not registered.
            }
        }
        // Cleared even when the manager is missing or unregistering threw, so a later start
        // registers again.
        registered = false;
    }

    /** Synchronous probe on the caller's thread. */
    public boolean probeOnline() {
        // Runs the same reporting as the callbacks, but on the caller's thread, so it can also
        // fire the listener there.
        return evaluateAndReport("probe");
    }

    /**
     * The reason appears only in the log line.
     */
    private void reevaluate(final String reason) {
        // An evaluation still queued when monitoring stops does not run, so it reports nothing.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (registered) evaluateAndReport(reason);
            }
        });
    }

    private boolean evaluateAndReport(String reason) {
        PathSnapshot snapshot = probePath();
        boolean shouldRecover =
                AndroidNetworkPathState.reportPath(
                        snapshot.online,
                        snapshot.networkKey,
                        snapshot.validated);
        // A new key means a path change even when both states are online, for example moving from
        // Wi-Fi to cellular.
        boolean pathChanged =
                snapshot.online != lastOnline || !snapshot.networkKey.equals(lastNetworkKey);
        if (shouldRecover || pathChanged) {
            // The stored values change only when a report is logged; otherwise the earlier path
            // stays as the comparison point.
            lastOnline = snapshot.online;
            lastNetworkKey = snapshot.networkKey;
            AlreDorClientLogger.info(
                    "Android network path " + (snapshot.online ? "ONLINE" : "OFFLINE")
                            + " validated=" + snapshot.validated
                            + " reason=" + reason
                            + " network=" + (snapshot.networkKey.isEmpty()
                            ? "none" : snapshot.networkKey)
                            + " generation=" + AndroidNetworkPathState.generation()
                            + " thread=" + Thread.currentThread().getName());
        }
        // The listener may be null, in which case recovery is only logged.
        if (shouldRecover && listener != null) {
            listener.onNetworkPathChanged(snapshot.online);
        }
        return snapshot.online;
    }

    private PathSnapshot probePath() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing manager, no default network, missing capabilities or no internet capability
        // all become the same offline snapshot with an empty key.
        if (cm == null) return PathSnapshot.offline();
        Network active = cm.getActiveNetwork();
        if (active == null) return PathSnapshot.offline();
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null
                || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return PathSnapshot.offline();
        }
        // Validation is recorded but not required: an unvalidated network with internet capability
        // still counts as online.
        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        String key = networkKey(active, caps);
        return new PathSnapshot(true, validated, key);
    }

    /** Handle + transport flags; a handle change is a path change even when both are online. */
    private static String networkKey(Network network, NetworkCapabilities caps) {
        // A default network shown as N that carries both Wi-Fi and VPN gives the key "N|wifi|vpn".
        StringBuilder key = new StringBuilder();
        key.append(network.toString());
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) key.append("|wifi");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) key.append("|cell");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) key.append("|eth");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) key.append("|vpn");
        return key.toString();
    }

    private static final class PathSnapshot {
        final boolean online;
        final boolean validated;
        final String networkKey;

        PathSnapshot(boolean online, boolean validated, String networkKey) {
            this.online = online;
            this.validated = validated;
            // A null key is stored as an empty string, so the equals call in evaluateAndReport
            // never sees null.
            this.networkKey = networkKey == null ? "" : networkKey;
        }

        static PathSnapshot offline() {
            return new PathSnapshot(false, false, "");
        }
    }
}
