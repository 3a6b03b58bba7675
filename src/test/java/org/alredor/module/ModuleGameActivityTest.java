/*
 * Checks how ModuleGameActivity reports startup to ModuleRuntimeStatus. A recording sink is
 * installed before each activity is set up and removed afterwards. The tests cover a healthy
 * start, a failed start that sends the user back to PlayAuthActivity, and a failed start during
 * hub play that reports nothing.
 */
package org.alredor.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.alredor.client.android.GameConnectionService;
import org.alredor.client.android.playauth.AccountHubPlayGuard;
import org.alredor.runtime.api.ModuleRuntimeStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModuleGameActivityTest {
	/**
	 * Each sink call is kept as one string, so a whole sequence can be compared through the list's
	 * toString.
	 */
	private final List<String> reports = new ArrayList<String>();
	private ActivityController<ModuleGameActivity> controller;

	@Before
	public void start() {
		// The sink is installed before setup so that any report made while the activity starts is
		// caught.
		ModuleRuntimeStatus.install(new ModuleRuntimeStatus.Sink() {
			@Override
			public void markHealthy(Context context, int releaseId) {
				reports.add("healthy " + releaseId);
			}

			@Override
			public void markFailed(Context context, int releaseId, String stage, Throwable throwable) {
				reports.add("failed " + releaseId + " " + stage);
			}
		});
		controller = Robolectric.buildActivity(ModuleGameActivity.class).setup();
	}

	@After
	public void finish() {
		// The client is stopped and detached from GameConnectionService before the activity is
		// destroyed. The static sink is then cleared so that later tests see no stale sink.
		controller.get().getMudclient().stop();
		GameConnectionService.detachClient(controller.get().getMudclient());
		controller.pause().stop().destroy();
		ModuleRuntimeStatus.install(null);
	}

	@Test
	public void healthyStartupIsReported() {
		controller.get().markStartupHealthy();
		// Exactly one report, healthy, for release 11090.
		assertEquals("[healthy 11090]", reports.toString());
	}

	@Test
	public void failedStartupIsReportedAndReturnsToTheHub() {
		controller.get().startupFailed("load", new IllegalStateException("x"));
		assertEquals("[failed 11090 load]", reports.toString());
		assertTrue(controller.get().isFinishing());
		// After the failure the activity finishes, and the next activity it started is the hub.
		Intent hub = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("org.alredor.client.android.playauth.PlayAuthActivity", hub.getComponent().getClassName());
	}

	@Test
	public void failureDuringHubPlayIsNotReported() {
		// Once hub play is marked as starting, a startup failure still finishes the activity but
		// reports nothing to the sink.
		AccountHubPlayGuard.markHubPlayStarting(controller.get());
		controller.get().startupFailed("load", new IllegalStateException("x"));
		assertEquals("[]", reports.toString());
		assertTrue(controller.get().isFinishing());
	}
}
