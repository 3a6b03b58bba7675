/*
 * The game view of GameActivity: RSCBitmapSurfaceView's frame presentation plus the platform
 * services windows reach through mudclient.clientPort (pointer reset for modal panels, the news
 * feed and HTTP with a bearer token, the support image picker, editor capture uploads).
 */
package org.alredor.android.render;

import org.alredor.client.android.GameActivity;
import org.alredor.core.support.ClientHttpTransport;
import org.alredor.core.util.EvidenceRecorder;
import org.alredor.core.util.WelcomeNews;
import org.alredor.core.util.WorldEditCapture;

public class GameSurfaceView extends RSCBitmapSurfaceView {

	private final GameActivity gameActivity;

	public GameSurfaceView(GameActivity activity) {
		super(activity);
		this.gameActivity = activity;
	}

	@Override
	public boolean isBrowserClient() {
		return false;
	}

	@Override
	public void resetPointerInputForModalTransition() {
		post(() -> {
			InputImpl input = gameActivity.getInputImpl();
			if (input != null) {
				input.resetForModalTransition();
			}
		});
	}

	/** The system image picker of GameActivity; the picked image comes back as a GIF. */
	@Override
	public void pickSupportImage(SupportImageCallback callback) {
		if (callback != null) {
			gameActivity.pickSupportImage(callback);
		}
	}

	/** The world editor's capture upload, posted off the UI thread to the configured host. */
	@Override
	public void postWorldEditCapture(String token, byte[] data, EvidenceRecorder.Reply reply) {
		WorldEditCapture.postDirect(token, data, reply);
	}

	@Override
	public void fetchWelcomeNews(String url, WelcomeNews.Callback callback) {
		WelcomeNews.fetchDirect(url, callback);
	}

	@Override
	public void httpGetAuth(String url, String bearer, HttpTextCallback callback) {
		ClientHttpTransport.getAuth(url, bearer, callback);
	}

	@Override
	public void httpPostJsonAuth(String url, String bearer, String json, HttpTextCallback callback) {
		ClientHttpTransport.postJsonAuth(url, bearer, json, callback);
	}
}
