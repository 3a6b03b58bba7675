/*
 * Keeps a weak reference to a UI Context and uses it to ask the user before opening an http or
 * https link in an external viewer.
 */
package org.alredor.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class Utils {

	/**
	 * Weak so a stored activity can still be collected; once it is, openWebpage shows nothing.
	 */
	private static WeakReference<Context> contextReference = new WeakReference<>(null);

	public static void setContext(Context context) {
		contextReference = new WeakReference<>(context);
	}

	public static void openWebpage(final String url) {
		if (url == null) {
			return;
		}

		String normalizedUrl = url.trim().toLowerCase();
		// The scheme test uses a trimmed, lower-cased copy, while the intent below is built from
		// url as given.
		if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
			return;
		}

		// Dialogs are built on the main thread, so the work is posted there with a 100 ms delay
		// and the context is looked up only when it runs.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				final Context context = contextReference.get();
				if (context == null) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(
						"You are opening a link to an external site. If you remain inactive in\n" +
								"game for too long, you will be logged out.")
						.setCancelable(false)
						.setPositiveButton("OK", (dialog, which) -> {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								context.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						})
						.setNegativeButton("Cancel", (dialog, which) -> {});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}, 100);
	}

}
