/*
 * Deletes leftover module files from the app's private storage while keeping the module in use.
 * The runtime directory's state.properties names the active and previous files; without it, the
 * active name defaults to the apk for currentReleaseId. That directory is swept first, then client
 * apks lying directly in filesDir. Any error is logged and swallowed, so a failed sweep never
 * reaches the caller.
 */
package org.alredor.module;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public final class ModuleStorageMaintenance {
	private static final String TAG = "ModuleStorageMaintenance";
	private static final String RUNTIME_DIR = "verified-client-runtime";
	private static final String STATE_FILE = "state.properties";

	private ModuleStorageMaintenance() {
	}

	/**
	 * currentReleaseId only supplies the fallback active name and log text; when the state file
	 * names another active file, client-N.apk for the current id is deleted like any other.
	 */
	public static void cleanObsoleteModules(final Context context, final int currentReleaseId) {
		if (context == null) return;
		try {
			final File filesDir = context.getFilesDir();
			if (filesDir == null) return;

			final File runtimeDir = new File(filesDir, RUNTIME_DIR);
			// Returning here also skips the filesDir sweep, which runs only once the runtime
			// directory has been listed.
			if (!runtimeDir.isDirectory()) return;

			final Properties state = new Properties();
			final File stateFile = new File(runtimeDir, STATE_FILE);
			if (stateFile.isFile()) {
				try (FileInputStream input = new FileInputStream(stateFile)) {
					state.load(input);
				}
			}

			// Example: with no state file and currentReleaseId 12, active is client-12.apk and
			// previous is empty, so client-12.apk is the only client apk kept.
			final String activeFile = state.getProperty("active.file", "client-" + currentReleaseId + ".apk");
			final String previousFile = state.getProperty("previous.file", "");

			/* Sweep the runtime directory. The active module, the previous module and the state
			 * files are kept; staging artifacts, partial downloads and other client apks are deleted.
			 */
			final File[] runtimeFiles = runtimeDir.listFiles();
			if (runtimeFiles != null) {
				for (final File entry : runtimeFiles) {
					final String name = entry.getName();
					// Never remove active or persistent state files
					if (name.equals(STATE_FILE) || name.equals(STATE_FILE + ".tmp") || name.equals(activeFile) || name.equals(previousFile)) {
						continue;
					}
					// Clean up any staging, partial, or obsolete client files
					final boolean isStaging = name.startsWith(".module-") || name.startsWith(".bootstrap") || name.endsWith(".part") || name.endsWith(".tmp");
					final boolean isObsoleteClient = name.matches("client-[0-9]+\\.apk");
					// Names matching neither test, such as unrelated files, are left in place.
					if (isStaging || isObsoleteClient) {
						// A failed delete is only logged, never retried; a non-empty directory
						// cannot be deleted this way.
						final boolean deleted = entry.delete();
						Log.i(TAG, "Cleaned up obsolete module file: " + name + " (active release " + currentReleaseId + ", success=" + deleted + ")");
					}
				}

				// Client apks lying directly in filesDir are removed as well.
				final File[] fileEntries = filesDir.listFiles();
				if (fileEntries != null) {
					for (final File entry : fileEntries) {
						// Only regular files count, and no state entry protects anything here, so
						// even the active release's name is deleted from filesDir.
						if (entry.isFile()
							&& (entry.getName().matches("client-[0-9]+\\.apk") || entry.getName().equals("bootstrap-client.apk"))) {
							final boolean deleted = entry.delete();
							Log.i(TAG, "Cleaned up misplaced module apk: " + entry.getName() + " success=" + deleted);
						}
					}
				}
			}
		} catch (final Throwable throwable) {
			// Only the message is logged, without a stack trace.
			Log.w(TAG, "Non-fatal error during module storage maintenance: " + throwable.getMessage());
		}
	}
}
