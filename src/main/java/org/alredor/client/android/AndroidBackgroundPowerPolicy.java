/*
 * Checks whether the app is exempt from Android battery optimization and, when it is not, asks the
 * user to grant that exemption. isUnrestricted asks PowerManager, and canRequestUnrestricted
 * checks that the app holds the permission needed for the direct prompt. requestUnrestricted
 * combines both checks, then tries settings screens from most to least specific until one opens.
 */
package org.alredor.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** Small Android policy seam for opting this client out of battery optimizations. */
final class AndroidBackgroundPowerPolicy {

    private AndroidBackgroundPowerPolicy() {}

    /**
     * Unlike canRequestUnrestricted this needs a non-null context; a missing PowerManager counts
     * as restricted.
     */
    static boolean isUnrestricted(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static boolean canRequestUnrestricted(Context context) {
        return context != null && context.getPackageManager()
                .checkPermission(
                        Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens Android's native per-app exemption prompt when it is available, falling back to the
     * battery optimization screen and then the main Settings screen.
     */
    static void requestUnrestricted(Activity activity) {
        // Nothing is shown when the app is already exempt or lacks the permission, so without that
        // permission none of the settings screens below are ever opened.
        if (activity == null
                || !canRequestUnrestricted(activity)
                || isUnrestricted(activity)) {
            return;
        }
        // The package URI names this app, so the system prompt asks about it alone.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        try {
            activity.startActivity(
                    new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri));
            // Returning here keeps a successfully launched prompt from being followed by the
            // fallback screens.
            return;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // Fall through to the system optimization screen.
        }
        try {
            // This screen lists all apps, so the user has to find this one by hand.
            activity.startActivity(
                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            try {
                // Last fallback; if even the main Settings screen cannot open, the request ends
                // silently.
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException ignoredAgain) {
                // No Settings activity is reachable.
            }
        }
    }
}
