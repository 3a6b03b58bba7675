/*
 * Binds each outgoing socket to whichever network Android currently reports as its default before
 * the socket connects. install registers one instance, holding only the application context, as
 * the AndroidActiveNetworkBinder delegate, and that delegate's bindBeforeConnect does the work. A
 * missing service, a missing default network or a failed bind all leave the socket unbound and are
 * at most logged, so the connection proceeds on normal system routing.
 */
package org.alredor.client.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Socket;

import org.alredor.core.net.AndroidActiveNetworkBinder;
import org.alredor.core.util.AlreDorClientLogger;

/**
 * Binds TCP sockets to the current default Android {@link Network}.
 *
 * <p>Installed as the {@link AndroidActiveNetworkBinder} delegate.</p>
 */
public final class AndroidActiveNetworkBinderImpl implements AndroidActiveNetworkBinder.Binder {

    private final Context appContext;

    private AndroidActiveNetworkBinderImpl(Context context) {
        // Only the application context is kept, so an installed binder that lives as long as the
        // process does not hold an Activity alive.
        appContext = context.getApplicationContext();
    }

    /** Wire socket creation to Android's active network. */
    public static void install(Context context) {
        // A null context leaves no delegate installed rather than failing later inside the
        // constructor.
        if (context == null) return;
        AndroidActiveNetworkBinder.install(new AndroidActiveNetworkBinderImpl(context));
    }

    @Override
    public void bindBeforeConnect(Socket socket) {
        if (socket == null) return;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            AlreDorClientLogger.warn("Android socket bind skipped: no active Network");
            return;
        }
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Validation is only reported in the log; the socket is bound to the default network even
        // when Android has not validated it for internet access.
        boolean internetValidated = caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        try {
            // Network.bindSocket needs a socket that is not yet connected, which is why this runs
            // before connect.
            activeNetwork.bindSocket(socket);
            AlreDorClientLogger.info(
                    "Android socket bound to Network=" + activeNetwork
                            + " validated=" + internetValidated
                            + " transports=" + transportSummary(caps));
        } catch (Exception e) {
            // The failure is logged and swallowed, so the caller goes on to connect with the
            // socket unbound.
            AlreDorClientLogger.warn("Android socket bind failed: "
                    + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    /**
     * Joins the transports found, in the fixed order wifi, cell, eth, vpn, with '|', so a VPN
     * running over Wi-Fi gives "wifi|vpn"; null capabilities give "unknown" and none of the four
     * give "other".
     */
    private static String transportSummary(NetworkCapabilities caps) {
        if (caps == null) return "unknown";
        StringBuilder out = new StringBuilder();
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) out.append("wifi");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            if (out.length() > 0) out.append('|');
            out.append("cell");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            if (out.length() > 0) out.append('|');
            out.append("eth");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            if (out.length() > 0) out.append('|');
            out.append("vpn");
        }
        return out.length() > 0 ? out.toString() : "other";
    }
}
