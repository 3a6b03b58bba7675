/*
 * Shows a dialog offering a newer shell apk when the installed version code is below a fixed
 * threshold. maybePrompt checks the version, claims the shared PROMPTED flag and schedules
 * showPrompt on the activity's decor view. The dialog's positive button calls openUpdate, which
 * opens the download link in a viewer or falls back to a toast.
 */
package org.alredor.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

/** Prompts once for an update of the installed Android shell to a build that supports automatic updates. */
final class AndroidShellUpdateBridge {
	/**
	 * Version code from which the installed shell counts as current; it is also appended as the
	 * download link's query value.
	 */
	private static final int AUTOMATIC_UPDATE_SHELL = 4360294;
	private static final String DOWNLOAD_ROOT = "https://game-client.example/downloads/";
	/**
	 * Set before the dialog is scheduled, so repeated calls do not stack dialogs; only showPrompt
	 * clears it, when the activity is gone.
	 */
	private static final AtomicBoolean PROMPTED = new AtomicBoolean(false);

	private AndroidShellUpdateBridge() {
	}

	static void maybePrompt(final Activity activity) {
		// The flag is claimed last, so a null activity or a current shell never uses up the
		// prompt; a failed lookup yields -1 and counts as outdated.
		if (activity == null || installedVersion(activity) >= AUTOMATIC_UPDATE_SHELL || !PROMPTED.compareAndSet(false, true)) return;
		final String apk = apkName(activity.getPackageName());
		// An unknown package gets no prompt, but the flag stays set, so later calls also return
		// early.
		if (apk == null) return;
		activity.getWindow().getDecorView().postDelayed(() -> showPrompt(activity, apk), 900L);
	}

	private static int installedVersion(final Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (final Exception ignored) {
			return -1;
		}
	}

	/**
	 * Only three package names map to a file; any other returns null.
	 */
	private static String apkName(final String packageName) {
		if ("org.alredor.client.fourth".equals(packageName)) return "AlreDor 4.apk";
		if ("org.alredor.client.second".equals(packageName)) return "AlreDor 2.apk";
		if ("org.alredor.client.third".equals(packageName)) return "AlreDor 3.apk";
		return null;
	}

	private static void showPrompt(final Activity activity, final String apk) {
		// The delayed runnable may fire after the activity closed; releasing the flag lets a later
		// activity prompt instead.
		if (activity.isFinishing() || activity.isDestroyed()) {
			PROMPTED.set(false);
			return;
		}
		new AlertDialog.Builder(activity)
			.setTitle("Android update ready")
			.setMessage("Install this one Android update to enable automatic future updates. Tap Update Android, then approve Android's protected installer.")
			.setCancelable(false)
			.setPositiveButton("Update Android", (dialog, which) -> openUpdate(activity, apk))
			.setNegativeButton("Continue for now", null)
			.show();
	}

	private static void openUpdate(final Activity activity, final String apk) {
		try {
			// Spaces in the apk name are percent-encoded, e.g. "AlreDor 4.apk" becomes
			// "AlreDor%204.apk".
			final Uri uri = Uri.parse(DOWNLOAD_ROOT + apk.replace(" ", "%20") + "?v=" + AUTOMATIC_UPDATE_SHELL);
			// With no handler for the intent, startActivity throws a RuntimeException, which falls
			// through to the toast.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (final RuntimeException ignored) {
			Toast.makeText(activity, "Open game-client.example/download.php to update Android.", Toast.LENGTH_LONG).show();
		}
	}
}
