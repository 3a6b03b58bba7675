package org.alredor.core.net;

import java.net.Socket;

/**
 * Holds the platform's socket binder. Code that opens a game socket calls bindBeforeConnect on the
 * unconnected socket; with no binder installed the socket keeps the system's routing.
 */
public final class AndroidActiveNetworkBinder {

	public interface Binder {
		void bindBeforeConnect(Socket s);
	}

	private static volatile Binder installed;

	private AndroidActiveNetworkBinder() {
	}

	public static void install(Binder b) {
		installed = b;
	}

	public static void bindBeforeConnect(Socket s) {
		Binder binder = installed;
		if (binder != null) {
			binder.bindBeforeConnect(s);
		}
	}
}
