/*
 * The game view of GameActivity: RSCBitmapSurfaceView's frame presentation plus the platform
 * services windows reach through mudclient.clientPort (pointer reset for modal panels, the news
 * feed and HTTP with a bearer token; the support image picker and editor capture uploads answer
 * "not available" until those parts join).
 */
package org.alredor.android.render;

import org.alredor.client.android.GameActivity;
import org.alredor.core.support.ClientHttpTransport;
import org.alredor.core.util.EvidenceRecorder;
import org.alredor.core.util.WelcomeNews;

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

	/**
	 * The picker comes with the support hub's image attachments; until then the client reports it
	 * as unavailable.
	 */
	@Override
	public void pickSupportImage(SupportImageCallback callback) {
		if (callback != null) {
			callback.onFailed("Image picker is not available on this client.");
		}
	}

	/**
	 * Uploads come with the world editor's captures (WorldEditCapture); until then nothing is
	 * sent and the reply gets 0, the status of a failed upload.
	 */
	@Override
	public void postWorldEditCapture(String token, byte[] data, EvidenceRecorder.Reply reply) {
		if (reply != null) {
			reply.done(0);
		}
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
