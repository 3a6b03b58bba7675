/*
 * Checks GameConnectionService's foreground notification and two ways a session ends: the
 * notification's Disconnect action and removal of the app task. Each test attaches a fresh client
 * before creating and starting the service. It then verifies that ending the session clears the
 * active client and makes the service stop itself.
 */
package org.alredor.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.alredor.core.mudclient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GameConnectionServiceTest {

	@Test
	public void notificationWhileAttachedAndItsDisconnectClosesTheClient() {
		mudclient client = new mudclient();
		GameConnectionService.attachClient(client);
		ServiceController<GameConnectionService> service = Robolectric.buildService(GameConnectionService.class,
			new Intent()).create().startCommand(0, 1);
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Game is running", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Disconnect", shown.actions[0].title.toString());
		assertTrue(shown.getSmallIcon() != null);

		// A second start command carrying the disconnect action reaches the running service
		// instance.
		service.withIntent(new Intent("org.alredor.client.android.action.DISCONNECT")).startCommand(0, 2);
		assertNull(GameConnectionService.getActiveClient());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void removedTaskClosesTheClientOnceNoGameActivityIsLeft() {
		mudclient client = new mudclient();
		GameConnectionService.attachClient(client);
		ServiceController<GameConnectionService> service = Robolectric.buildService(GameConnectionService.class,
			new Intent()).create().startCommand(0, 1);
		service.get().onTaskRemoved(new Intent());
		// The client survives the call itself and is only released once main looper time moves on.
		assertEquals(client, GameConnectionService.getActiveClient());
		// Advancing the looper clock by 900 ms runs the delayed close; this test creates no
		// GameActivity, so the client is closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(GameConnectionService.getActiveClient());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		// No foreground-service notification may remain afterwards.
		assertFalse(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> n.isForegroundService()));
	}
}
