/*
 * Forwards healthy and failed reports to one process-wide Sink held in a volatile field; before
 * install is called, or after install(null), reports are dropped. Each call reads the field once,
 * so a concurrent install cannot null it between the check and the call.
 */
package org.alredor.runtime.api;

import android.content.Context;

/** Forwards module startup status to an optionally installed sink. */
public final class ModuleRuntimeStatus {
	public interface Sink {
		void markHealthy(Context context, int releaseId);

		void markFailed(Context context, int releaseId, String stage, Throwable throwable);
	}

	private static volatile Sink sink;

	private ModuleRuntimeStatus() {
	}

	public static void install(final Sink value) {
		sink = value;
	}

	public static void healthy(final Context context, final int releaseId) {
		final Sink value = sink;
		if (value != null) value.markHealthy(context, releaseId);
	}

	public static void failed(
		final Context context,
		final int releaseId,
		final String stage,
		final Throwable throwable
	) {
		final Sink value = sink;
		if (value != null) value.markFailed(context, releaseId, stage, throwable);
	}
}
