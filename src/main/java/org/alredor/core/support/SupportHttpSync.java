/*
 * Fetches the support-case list and the detail of one case over authenticated HTTP GET, either
 * blocking on the caller's thread or asynchronously through a callback. Both paths build the same
 * query URL, send the support token to the transport call, and turn the raw response text into a
 * SupportHttpResult with toResult. The async variants use the supplied ClientPort when one is
 * given and otherwise ClientHttpTransport. The Json helpers wrap the blocking calls and reduce any
 * result that is not ok to null.
 */
package org.alredor.core.support;

import java.net.URLEncoder;

import org.alredor.core.multiclient.ClientPort;

/**
 * Application-layer support list/detail sync. Hosts supply ClientPort for platform I/O.
 */
public final class SupportHttpSync {

	public interface SupportHttpCallback {
		void done(SupportHttpResult result);
	}

	public static final String LIST_URL = System.getProperty("alredor.web.base", "https://game-host.example") + "/api/support_cases.php";

	private SupportHttpSync() {
	}

	/** Blocking list poll (worker thread only). */
	public static SupportHttpResult pollList(String supportToken, int sinceVersion, int characterId) {
		// A null or empty token never reaches the network; status 0 with reason missing_token
		// comes back instead.
		if (supportToken == null || supportToken.length() == 0) {
			return new SupportHttpResult(0, null, "missing_token", false, false);
		}
		String url = listUrl(supportToken, sinceVersion, characterId);
		return getResultBlocking(url, supportToken);
	}

	public static void pollList(ClientPort port, String supportToken, int sinceVersion, int characterId,
			final SupportHttpCallback cb) {
		// With no callback there is nowhere to deliver a result, so no request is sent at all.
		if (cb == null) {
			return;
		}
		if (supportToken == null || supportToken.length() == 0) {
			cb.done(new SupportHttpResult(0, null, "missing_token", false, false));
			return;
		}
		String url = listUrl(supportToken, sinceVersion, characterId);
		// Adapts the raw text callback so async responses, including a null one, are classified
		// exactly as in the blocking path.
		ClientPort.HttpTextCallback bridge = new ClientPort.HttpTextCallback() {
			@Override
			public void done(String response) {
				cb.done(toResult(response));
			}
		};
		if (port != null) {
			port.httpGetAuth(url, supportToken, bridge);
		} else {
			ClientHttpTransport.getAuth(url, supportToken, bridge);
		}
	}

	/** String poll — returns null when the result is not ok (no throw). */
	public static String pollListJson(String supportToken, int sinceVersion, int characterId) {
		SupportHttpResult r = pollList(supportToken, sinceVersion, characterId);
		return r != null && r.isOk() ? r.body : null;
	}

	public static SupportHttpResult getCase(String supportToken, String caseUuid) {
		if (supportToken == null || supportToken.length() == 0 || caseUuid == null || caseUuid.length() == 0) {
			return new SupportHttpResult(0, null, "missing_token_or_uuid", false, false);
		}
		// Both values are URL-encoded, and the token is also handed to the transport as its auth
		// argument.
		String url = LIST_URL + "?action=get&case_uuid=" + urlEncode(caseUuid) + "&support_token=" + urlEncode(supportToken);
		return getResultBlocking(url, supportToken);
	}

	public static void getCase(ClientPort port, String supportToken, String caseUuid, final SupportHttpCallback cb) {
		if (cb == null) {
			return;
		}
		if (supportToken == null || supportToken.length() == 0 || caseUuid == null || caseUuid.length() == 0) {
			cb.done(new SupportHttpResult(0, null, "missing_token_or_uuid", false, false));
			return;
		}
		String url = LIST_URL + "?action=get&case_uuid=" + urlEncode(caseUuid) + "&support_token=" + urlEncode(supportToken);
		ClientPort.HttpTextCallback bridge = new ClientPort.HttpTextCallback() {
			@Override
			public void done(String response) {
				cb.done(toResult(response));
			}
		};
		if (port != null) {
			port.httpGetAuth(url, supportToken, bridge);
		} else {
			ClientHttpTransport.getAuth(url, supportToken, bridge);
		}
	}

	/** String getCase — null when the result is not ok. */
	public static String getCaseJson(String supportToken, String caseUuid) {
		SupportHttpResult r = getCase(supportToken, caseUuid);
		return r != null && r.isOk() ? r.body : null;
	}

	private static String listUrl(String supportToken, int sinceVersion, int characterId) {
		// Negative versions are clamped, so -5 becomes since_version=0; a characterId of zero or
		// less leaves out the character filter.
		StringBuilder url = new StringBuilder(LIST_URL)
			.append("?action=list&since_version=")
			.append(Math.max(0, sinceVersion))
			.append("&support_token=")
			.append(urlEncode(supportToken));
		if (characterId > 0) {
			url.append("&character_id=").append(characterId);
		}
		return url.toString();
	}

	/**
	 * Classifies by substring search, not JSON parsing, and always keeps the raw text as the body.
	 * Text with neither "ok":false nor "error" is status 200. Otherwise the kind is picked by
	 * which marker appears: {"ok":false,"error":"token_expired"} gives 401 token_expired, while
	 * {"error":"x"} falls through every token marker and ends as 400 api_error, unless the text
	 * also holds "ok":true, "cases" or "case", which restores 200 with no failure.
	 */
	private static SupportHttpResult toResult(String response) {
		if (response == null) {
			return new SupportHttpResult(0, null, "network", false, true);
		}
		String online = response;
		int status = 200;
		String fail = null;
		if (online.indexOf("\"ok\":false") >= 0 || online.indexOf("\"error\"") >= 0) {
			status = 401;
			fail = "token_expired";
			if (online.indexOf("token_expired") < 0) {
				fail = "token_signature_mismatch";
			}
			if (online.indexOf(fail) < 0) {
				fail = "unauthorized";
				status = 401;
				if (online.indexOf(fail) < 0) {
					fail = null;
				}
			}
			if (fail == null) {
				fail = "api_error";
				status = 400;
				if (online.indexOf("\"ok\":true") >= 0 || online.indexOf("\"cases\"") >= 0
					|| online.indexOf("\"case\"") >= 0) {
					status = 200;
					fail = null;
				}
			}
		}
		return new SupportHttpResult(status, online, fail, false, false);
	}

	private static SupportHttpResult getResultBlocking(String url, String supportToken) {
		String resp = ClientHttpTransport.getAuthBlocking(url, supportToken);
		// A null transport reply is reported as a network failure with status 0, the same shape
		// toResult uses.
		if (resp == null) {
			return new SupportHttpResult(0, null, "network", false, true);
		}
		return toResult(resp);
	}

	private static String urlEncode(String value) {
		try {
			// If encoding throws, the raw value is used unchanged.
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
