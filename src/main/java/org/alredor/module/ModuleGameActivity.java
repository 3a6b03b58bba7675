/*
 * Hooks the game Activity's lifecycle into module runtime status reporting, using one fixed
 * release id for logging, cleanup and reports. On creation it logs the module as pending, removes
 * obsolete module storage, notifies the host and may show a shell update prompt. Every resume
 * repeats the host notice. A healthy startup is reported as healthy. A failed startup is reported
 * as a failure unless the account hub's Play flow is active. Both startup paths always finish in
 * the superclass.
 */
package org.alredor.module;

import android.os.Bundle;
import android.util.Log;

import org.alredor.client.android.GameActivity;
import org.alredor.client.android.playauth.AccountHubPlayGuard;
import org.alredor.runtime.api.ModuleRuntimeStatus;
import org.alredor.runtime.api.VersionedRuntime;

/**
 * Module subclass of {@link GameActivity}. The module stays pending until the
 * game reports healthy startup through {@link #markStartupHealthy()}; a startup
 * failure requests a rollback unless the account hub's Play flow is active.
 */
public final class ModuleGameActivity extends GameActivity implements VersionedRuntime {
    private static final String TAG = "AlreDorModuleHealth";
    private static final String LEGACY_CREATED_METHOD = "gameActivityCreated";
    private static final String LEGACY_DESTROYED_METHOD = "gameActivityDestroyed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A rejected duplicate instance skips all module bookkeeping, in onCreate and in onResume
        // alike.
        if (wasDuplicateActivityRejected()) {
            return;
        }
        Log.i(TAG, "Module Activity created; update pending until startup healthy releaseId="
                + getRuntimeReleaseId());
        ModuleStorageMaintenance.cleanObsoleteModules(this, getRuntimeReleaseId());
        notifyLegacyHostLifecycle(LEGACY_CREATED_METHOD);
        AndroidShellUpdateBridge.maybePrompt(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasDuplicateActivityRejected()) {
            return;
        }
        // Sends the "created" notice again, so the host hears it on every resume and not only on
        // the first creation.
        notifyLegacyHostLifecycle(LEGACY_CREATED_METHOD);
    }

    @Override
    protected void onDestroy() {
        // Read before super.onDestroy() runs. The notice is sent in finally, so it still goes out
        // if the superclass throws, but only for an intentional exit.
        boolean intentionalExit = isIntentionalGameExit();
        try {
            super.onDestroy();
        } finally {
            if (intentionalExit) {
                notifyLegacyHostLifecycle(LEGACY_DESTROYED_METHOD);
            }
        }
    }

    // Looked up by name, since the host runtime may not provide the method.
    private static void notifyLegacyHostLifecycle(String methodName) {
        try {
            // getMethod finds a public no-argument method, and invoke(null) calls it as a static
            // method. A missing method or any error it throws is swallowed.
            ModuleRuntimeStatus.class.getMethod(methodName).invoke(null);
        } catch (Throwable t) {
            // Lifecycle bookkeeping must not crash the game Activity.
        }
    }

    @Override
    public void markStartupHealthy() {
        super.markStartupHealthy();
        Log.i(TAG, "Module startup healthy; clearing pending releaseId=" + getRuntimeReleaseId());
        ModuleRuntimeStatus.healthy(this, getRuntimeReleaseId());
    }

    @Override
    public void startupFailed(String stage, Throwable throwable) {
        // While hub Play is active, no failure is reported and the pending module is left as it
        // is.
        if (!AccountHubPlayGuard.isHubPlayActive(this)) {
            Log.e(TAG, "Module startup failed stage=" + stage + " releaseId=" + getRuntimeReleaseId()
                    + " \u2014 requesting rollback of pending module", throwable);
            ModuleRuntimeStatus.failed(this, getRuntimeReleaseId(), stage, throwable);
        } else {
            Log.w(TAG, "Module startup failed during hub Play stage=" + stage
                    + " releaseId=" + getRuntimeReleaseId()
                    + " \u2014 skipping module rollback; returning to account hub", throwable);
        }
        // Runs in both branches, so the superclass's own failure handling always follows the
        // module report.
        super.startupFailed(stage, throwable);
    }

    @Override
    public int getRuntimeReleaseId() {
        return 11090;
    }
}
