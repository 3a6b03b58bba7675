package org.alredor.runtime.api;

public final class R {
	private R() {
		// No contents; package placeholder only.
	}
}
