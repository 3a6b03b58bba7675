package org.alredor.core.util;

import java.math.BigInteger;

/**
 * Whether a login key can be used, and whether the key in use must be fetched again before the
 * next login (set when the server's configuration frame carries a different key).
 */
public final class LoginSecurityRefreshState {
	private static volatile boolean refreshRequired;

	private LoginSecurityRefreshState() {
	}

	/** Both parts present and greater than 1, as the configuration frame requires. */
	public static boolean hasUsableKey(BigInteger exponent, BigInteger modulus) {
		return exponent != null && modulus != null
			&& exponent.compareTo(BigInteger.ONE) > 0 && modulus.compareTo(BigInteger.ONE) > 0;
	}

	public static void markRefreshRequired() {
		refreshRequired = true;
	}

	public static void clearRefreshRequired() {
		refreshRequired = false;
	}

	public static boolean isRefreshRequired() {
		return refreshRequired;
	}
}
