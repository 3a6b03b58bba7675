/*
 * Keeps a single boolean in a private preferences file that says the account hub has already begun
 * launching play. markHubPlayStarting sets it, isHubPlayActive reads it and clear resets it; each
 * treats a null context as a no-op or as false.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent flag marking that the account hub is already launching play.
 */
public final class AccountHubPlayGuard {

    private static final String PREFS = "alredor_account_hub_play_guard";
    private static final String KEY_ACTIVE = "hub_play_active";

    private AccountHubPlayGuard() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void markHubPlayStarting(Context context) {
        if (context == null) {
            return;
        }
        // Written with commit, which blocks until the value is saved, so the flag holds before the
        // caller moves on; clear uses the asynchronous apply instead.
        prefs(context).edit().putBoolean(KEY_ACTIVE, true).commit();
    }

    public static boolean isHubPlayActive(Context context) {
        return context != null && prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_ACTIVE, false).apply();
    }
}
