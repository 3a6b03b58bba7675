/*
 * The platform side of the game client: how a frame reaches the screen, the loading screens,
 * status icons, image decoding, sound stop, the soft keyboard and its editor, and the few
 * platform services windows reach through mudclient.clientPort (HTTP with a bearer token, the
 * news feed, the image picker and editor capture uploads).
 */
package org.alredor.core.multiclient;

import java.io.ByteArrayInputStream;

import org.alredor.client.model.Sprite;
import org.alredor.core.util.EvidenceRecorder;
import org.alredor.core.util.WelcomeNews;

public interface ClientPort {

	/** Receives a response body, or an error envelope, on a background thread. */
	interface HttpTextCallback {
		void done(String response);
	}

	/** Outcome of the support image picker; exactly one method is called per pick. */
	interface SupportImageCallback {
		void onImageReady(byte[] gif, String label);

		void onCancelled();

		void onFailed(String message);
	}

	void setCrispRendering(boolean crisp);

	boolean isCrispRendering();

	void refreshDirectChatInputFromGame();

	void retireDirectEditor();

	void discardNextDirectEditorInitialText();

	boolean drawLoading(int dots);

	void showLoadingProgress(int percent, String status);

	void drawLoadingError();

	void drawOutOfMemoryError();

	void drawTextBox(String s, byte pct, String name);

	void initGraphics();

	void initListeners();

	void draw();

	boolean isDisplayable();

	String getCacheLocation();

	void resized();

	Sprite getSpriteFromByteArray(ByteArrayInputStream bais);

	Sprite getSpriteFromByteArray(ByteArrayInputStream bais, int maxDecodeDimension);

	void crashed();

	boolean getBatteryCharging();

	int getBatteryPercent();

	Sprite getBattery(int level);

	String getConnectivityText();

	Sprite getConnectivity(int type);

	void playSound(byte[] pcm, int off, int len);

	void stopSoundPlayer();

	void drawKeyboard();

	void closeKeyboard();

	void close();

	boolean isBrowserClient();

	void resetPointerInputForModalTransition();

	void pickSupportImage(SupportImageCallback callback);

	void postWorldEditCapture(String token, byte[] data, EvidenceRecorder.Reply reply);

	void fetchWelcomeNews(String url, WelcomeNews.Callback callback);

	void httpGetAuth(String url, String bearer, HttpTextCallback callback);

	void httpPostJsonAuth(String url, String bearer, String json, HttpTextCallback callback);
}
