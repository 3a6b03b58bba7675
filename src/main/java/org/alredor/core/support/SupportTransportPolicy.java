/*
 * Turns the outcome of a support list or detail fetch into a decision: apply the HTTP data, or
 * fall back to the game bridge with a short status line for display and a diagnostic string.
 * Checks run in a fixed order, so the first one that fails names the reason.
 */
package org.alredor.core.support;

/** Pure policy for list/detail apply decisions. */
public final class SupportTransportPolicy {

	public static final class ListPollDecision {
		public final boolean applyHttp;
		public final boolean fallbackBridge;
		public final String statusLine;
		public final String transportDiag;

		public ListPollDecision(boolean applyHttp, boolean fallbackBridge, String statusLine, String transportDiag) {
			this.applyHttp = applyHttp;
			this.fallbackBridge = fallbackBridge;
			// Null texts become empty, so readers of a decision never see null.
			this.statusLine = statusLine != null ? statusLine : "";
			this.transportDiag = transportDiag != null ? transportDiag : "";
		}
	}

	private SupportTransportPolicy() {
	}

	public static ListPollDecision decideListPoll(SupportHttpResult r, boolean parseOk, int localCaseCount,
		int characterId, int sinceVersion) {
		if (r == null) {
			return bridge("http_null", "Sync retry via game (http_null)");
		}
		String diag = r.diagnostic();
		if (!r.isOk()) {
			String st = r.looksLikeAuthFailure() ? "HTTP " + r.statusCode + " auth" : shortDiag(diag);
			return bridge(diag, "Sync retry via game (" + st + ")");
		}
		// An ok result whose body lacks a "cases" key counts as a schema failure before the parse
		// flag is consulted.
		if (r.body == null || r.body.indexOf("\"cases\"") < 0) {
			return bridge("schema_failure " + diag, "Sync retry via game (schema)");
		}
		if (!parseOk) {
			return bridge("parse_failure " + diag, "Sync retry via game (malformed)");
		}
		// An empty list only falls back to the game bridge on a full, unfiltered poll.
		if (localCaseCount <= 0 && sinceVersion == 0 && characterId == 0) {
			return bridge("empty_full_fallback " + diag, "Sync retry via game (empty)");
		}
		// Only a poll that passed every check is applied, with no fallback and an empty status
		// line.
		return new ListPollDecision(true, false, "", diag + " ok");
	}

	public static boolean isSafeStatusDiagnostic(String diag) {
		if (diag == null || diag.length() == 0) {
			return true;
		}
		String low = diag.toLowerCase();
		// True for null, empty, or text free of these markers, compared after lowercasing, so
		// "Bearer " and "bearer " both make it false.
		return !(low.indexOf("rsc1.") >= 0 || low.indexOf("bearer ") >= 0 || low.indexOf("hmac") >= 0
			|| low.indexOf("support_token=") >= 0);
	}

	public static ListPollDecision decideDetailPoll(SupportHttpResult r, boolean parseOk) {
		if (r == null) {
			return bridge("http_null", "Detail via game (http_null)");
		}
		String diag = r.diagnostic();
		if (!r.isOk() || !parseOk) {
			// An auth failure shows its status code; otherwise a parse failure shows "malformed"
			// and any other error a clipped diagnostic.
			String st = r.looksLikeAuthFailure() ? "HTTP " + r.statusCode + " auth"
				: (parseOk ? shortDiag(diag) : "malformed");
			return bridge("detail_fallback " + diag, "Detail via game (" + st + ")");
		}
		return new ListPollDecision(true, false, "", diag + " detail_ok");
	}

	private static ListPollDecision bridge(String diag, String statusLine) {
		return new ListPollDecision(false, true, statusLine, diag);
	}

	private static String shortDiag(String diag) {
		if (diag == null || diag.length() == 0) {
			return "error";
		}
		// Cut to 42 characters with newlines turned into spaces so it fits on one status line; a
		// 60-character diagnostic keeps only its first 42.
		String clipped = diag.length() > 42 ? diag.substring(0, 42) : diag;
		return clipped.replace('\n', ' ');
	}
}
