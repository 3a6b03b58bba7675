/*
 * Finds http and https links in chat lines, recolours them with "@xxx@" colour tags, maps clicks
 * back to links and opens the browser. findUrls is the core: colourizing, click lookup, the
 * vote-line label and the autocomplete link check all build on its spans, and each span has passed
 * sanitizeOpenableUrl. A line holding only the vote link, with an empty or known label, is shown
 * as a short label, and urlAtPixel maps a click on that label back to the link. The only mutable
 * state is lastOpenAttemptMs, shared by all callers, which tryOpenSafe reads and updates to
 * throttle browser opens.
 */
package org.alredor.core.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parses http/https URLs in public chat lines, colours them for readability,
 * and safely opens them in the client's system browser.
 */
public final class ChatUrlSupport {
	/** Bright cyan on black; visually distinct from default white chat text. */
	public static final String LINK_COLOUR = "@cya@";

	/** Per-message cap to avoid pathological paste spam filling chat history. */
	public static final int MAX_URLS_PER_MESSAGE = 8;

	/** Max characters per http(s) URL when opening in the system browser. */
	public static final int MAX_URL_LENGTH = 256;

	/** Guard against rapid browser-open spam from repeated clicks. */
	public static final long OPEN_COOLDOWN_MS = 400L;

	/** Official Discord invite code. */
	public static final String OFFICIAL_DISCORD_INVITE_CODE = "ExampleInvite";

	public static final String OFFICIAL_DISCORD_URL = "https://discord.gg/" + OFFICIAL_DISCORD_INVITE_CODE;

	/** Public vote tracker URL. */
	public static final String SERVER_LIST_VOTE_URL =
		"https://rscserverlist.com/vote/0123456789abcdef01234567";

	/** Short label shown instead of the vote URL. */
	public static final String SERVER_LIST_VOTE_DISPLAY = "Vote for AlreDor click here";

	private static final String SERVER_LIST_VOTE_DISPLAY_LEGACY =
		"Vote for AlreDor for us to reach #1 server on Rscserver list Vote now! Click this link it opens up";

	/**
	 * Time in milliseconds of the last open that passed the cooldown; it starts at 0, so the first
	 * call is never throttled.
	 */
	private static long lastOpenAttemptMs;

	private ChatUrlSupport() {
	}

	/**
	 * start is inclusive and end exclusive, as indexes into the text given to findUrls; url is
	 * that exact substring, not the normalized form.
	 */
	public static final class UrlSpan {
		public final int start;
		public final int end;
		public final String url;

		public UrlSpan(int start, int end, String url) {
			this.start = start;
			this.end = end;
			this.url = url;
		}
	}

	/**
	 * Supplied by the caller to give the pixel width of a string in the chat font.
	 */
	public interface StringWidthMeasure {
		int width(String text);
	}

	/**
	 * Finds http/https URLs in a chat line, up to {@link #MAX_URLS_PER_MESSAGE}.
	 */
	public static List<UrlSpan> findUrls(String text) {
		if (text == null || text.length() < 7) {
			return Collections.emptyList();
		}
		ArrayList<UrlSpan> spans = new ArrayList<UrlSpan>(4);
		String lower = lowerAsciiSameLength(text);
		int searchFrom = 0;
		while (spans.size() < MAX_URLS_PER_MESSAGE && searchFrom < lower.length()) {
			int http = lower.indexOf("http://", searchFrom);
			int https = lower.indexOf("https://", searchFrom);
			int start;
			if (http < 0) {
				start = https;
			} else if (https < 0) {
				start = http;
			} else {
				start = Math.min(http, https);
			}
			if (start < 0) {
				break;
			}
			if (start > 0 && text.charAt(start - 1) == '@'
				&& start + 3 < text.length() && text.charAt(start + 3) == '@') {
				searchFrom = start + 1;
				continue;
			}
			int end = start;
			while (end < text.length()) {
				char c = text.charAt(end);
				// A colour tag (@xxx@) ends the URL.
				if (c == '@' && end + 4 < text.length() && text.charAt(end + 4) == '@') {
					break;
				}
				if (!isUrlBodyChar(c)) {
					break;
				}
				end++;
			}
			while (end > start && isTrailingUrlPunctuation(text.charAt(end - 1))) {
				end--;
			}
			if (end - start > MAX_URL_LENGTH) {
				// Long links are cut to MAX_URL_LENGTH, which sanitizeOpenableUrl then accepts by
				// length.
				end = start + MAX_URL_LENGTH;
			}
			String candidate = text.substring(start, end);
			// Spans that fail validation are dropped, but the search still moves past them.
			if (sanitizeOpenableUrl(candidate) != null) {
				spans.add(new UrlSpan(start, end, candidate));
			}
			// Guarantees the search advances at least one character even when end equals start.
			searchFrom = Math.max(end, start + 1);
		}
		return spans;
	}

	/**
	 * Applies link colour to URL spans; text not inside a URL keeps the last colour tag active.
	 */
	public static String colorizeUrls(String text) {
		String serverListVotePromo = applyServerListVoteDisplayMask(text);
		// Reference comparison works because the mask returns the same object when it does not
		// apply; when it does, the whole line becomes the label.
		if (serverListVotePromo != text) {
			return serverListVotePromo;
		}
		List<UrlSpan> spans = findUrls(text);
		if (spans.isEmpty()) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length() + spans.size() * 10);
		int cursor = 0;
		// Colour restored after a link when no tag has appeared yet.
		String activeBody = "@whi@";
		for (UrlSpan span : spans) {
			// Track the colour active before this URL so it can be restored after it.
			String before = text.substring(cursor, span.start);
			out.append(before);
			activeBody = lastColourTag(before, activeBody);
			out.append(LINK_COLOUR);
			out.append(span.url);
			out.append(activeBody);
			cursor = span.end;
		}
		out.append(text.substring(cursor));
		return out.toString();
	}

	/**
	 * Shows a short player-facing label for the server-list vote line instead of the raw URL.
	 */
	static String applyServerListVoteDisplayMask(String text) {
		if (text == null || text.length() < 8) {
			return text;
		}
		List<UrlSpan> urls = findUrls(text);
		// Exactly one link is required for the label to replace the line.
		if (urls.size() != 1) {
			return text;
		}
		UrlSpan only = urls.get(0);
		if (!isServerListVoteUrl(only.url)) {
			return text;
		}
		// The text around the link, with colour tags removed and trimmed, must be empty or one of
		// the two known labels.
		String surrounding = stripColourTags(text.substring(0, only.start) + text.substring(only.end)).trim();
		if (!isServerListVotePromoLabel(surrounding)) {
			return text;
		}
		return LINK_COLOUR + SERVER_LIST_VOTE_DISPLAY;
	}

	static boolean isServerListVotePromoLabel(String label) {
		if (label == null) {
			return false;
		}
		String trimmed = label.trim();
		if (trimmed.length() == 0) {
			// A bare vote link with no label is also treated as the promo line.
			return true;
		}
		return SERVER_LIST_VOTE_DISPLAY.equalsIgnoreCase(trimmed)
			|| SERVER_LIST_VOTE_DISPLAY_LEGACY.equalsIgnoreCase(trimmed);
	}

	static boolean isServerListVoteDisplayLine(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		return SERVER_LIST_VOTE_DISPLAY.equalsIgnoreCase(stripColourTags(text).trim());
	}

	static String stripColourTags(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			// Any '@' with another '@' four characters later is dropped together with the three
			// characters between them, whether or not it is a real colour code.
			if (text.charAt(i) == '@' && i + 4 < text.length() && text.charAt(i + 4) == '@') {
				i += 4;
				continue;
			}
			out.append(text.charAt(i));
		}
		return out.toString();
	}

	/**
	 * Returns a normalized URL safe to pass to {@link Utils#openWebpage(String)}, or null.
	 */
	public static String sanitizeOpenableUrl(String raw) {
		if (raw == null) {
			return null;
		}
		String trimmed = raw.trim();
		if (trimmed.length() < 8 || trimmed.length() > MAX_URL_LENGTH) {
			return null;
		}
		String lower = trimmed.toLowerCase(Locale.ENGLISH);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			return null;
		}
		// Backslashes and whitespace are rejected before parsing.
		if (lower.indexOf('\\') >= 0 || lower.indexOf('\n') >= 0 || lower.indexOf('\r') >= 0
			|| lower.indexOf('\t') >= 0 || lower.indexOf(' ') >= 0) {
			return null;
		}
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (c < 0x20 || c == 0x7F) {
				return null;
			}
		}
		try {
			// URI.create throws IllegalArgumentException on bad syntax, which the catch turns into
			// null.
			URI uri = URI.create(trimmed);
			String scheme = uri.getScheme();
			if (scheme == null) {
				return null;
			}
			scheme = scheme.toLowerCase(Locale.ENGLISH);
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				return null;
			}
			if (uri.getHost() == null || uri.getHost().length() == 0) {
				return null;
			}
			if (!isAllowedChatLink(uri)) {
				return null;
			}
			// Returns the parsed URI's string form of the trimmed input.
			return uri.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts any http(s) URL whose host is non-empty once leading and trailing dots are removed.
	 */
	private static boolean isAllowedChatLink(URI uri) {
		if (uri == null || uri.getHost() == null) {
			return false;
		}
		// A host made only of dots reduces to empty and is rejected.
		String host = uri.getHost().trim().toLowerCase(Locale.ENGLISH);
		while (host.startsWith(".")) {
			host = host.substring(1);
		}
		while (host.endsWith(".")) {
			host = host.substring(0, host.length() - 1);
		}
		if (host.length() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Opens a URL in the system browser with cooldown protection. Returns true if an open was attempted.
	 */
	public static boolean tryOpenSafe(String urlFromChat) {
		String safe = sanitizeOpenableUrl(urlFromChat);
		if (safe == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		// Calls within 400 ms of the last accepted attempt return false without opening anything;
		// the timestamp is set before opening, so a failed open still starts the cooldown.
		if (now - lastOpenAttemptMs < OPEN_COOLDOWN_MS) {
			return false;
		}
		lastOpenAttemptMs = now;
		try {
			Utils.openWebpage(safe);
			return true;
		} catch (Throwable t) {
			AlreDorClientLogger.warn("Failed to open chat URL: " + safe);
			return false;
		}
	}

	/**
	 * Validates and normalizes a chat link for the confirmation dialog (does not open the browser).
	 */
	public static String prepareConfirmableUrl(String urlFromChat) {
		// Same validation as tryOpenSafe, without the cooldown check or any change to state.
		return sanitizeOpenableUrl(urlFromChat);
	}

	/** Resolves which URL in a wrapped chat row was clicked, using pixel x on the clicked row. */
	public static String urlAtPixel(String line, int x, int clickX, StringWidthMeasure measure) {
		if (line == null || measure == null) {
			return null;
		}
		List<UrlSpan> spans = findUrls(line);
		if (spans.isEmpty()) {
			// The vote promo line shows a label instead of the URL, so it has no URL span.
			if (isServerListVoteDisplayLine(line)) {
				int totalWidth = measure.width(line);
				if (clickX >= x && clickX < x + totalWidth) {
					return SERVER_LIST_VOTE_URL;
				}
			}
			return null;
		}
		for (UrlSpan span : spans) {
			int before = measure.width(line.substring(0, span.start));
			int width = measure.width(line.substring(span.start, span.end));
			int left = x + before;
			if (clickX >= left && clickX < left + width) {
				return span.url;
			}
		}
		int totalWidth = measure.width(line);
		// A click inside the row but off every link still returns a link, chosen by
		// preferredUrlInLine.
		if (clickX >= x && clickX < x + totalWidth) {
			return preferredUrlInLine(spans);
		}
		return null;
	}

	public static boolean isServerListVoteUrl(String url) {
		String allowed = sanitizeOpenableUrl(url);
		if (allowed == null) {
			return false;
		}
		final String lower = allowed.toLowerCase(Locale.ENGLISH);
		final String vote = SERVER_LIST_VOTE_URL.toLowerCase(Locale.ENGLISH);
		// Matching is case-insensitive and also accepts the vote link followed by a query or
		// fragment.
		return lower.equals(vote) || lower.startsWith(vote + "?") || lower.startsWith(vote + "#");
	}

	/** When clicking outside any link on a row with links, prefer the vote tracker URL. */
	private static String preferredUrlInLine(List<UrlSpan> spans) {
		if (spans == null || spans.isEmpty()) {
			return null;
		}
		for (UrlSpan span : spans) {
			if (isServerListVoteUrl(span.url)) {
				return span.url;
			}
		}
		return spans.get(0).url;
	}

	private static String lastColourTag(String segment, String current) {
		if (segment == null) {
			return current;
		}
		String found = current;
		// The last tag in the segment wins, and i skips past each tag found. Example:
		// "@red@a@gre@b" gives "@gre@".
		for (int i = 0; i + 4 < segment.length(); i++) {
			if (segment.charAt(i) == '@' && segment.charAt(i + 4) == '@') {
				found = segment.substring(i, i + 5);
				i += 4;
			}
		}
		return found;
	}

	/**
	 * Package-private so tests can clear the cooldown between cases.
	 */
	static void resetOpenCooldownForTests() {
		lastOpenAttemptMs = 0L;
	}

	private static String lowerAsciiSameLength(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 'A' && chars[i] <= 'Z') {
				chars[i] = (char) (chars[i] + ('a' - 'A'));
			}
		}
		return new String(chars);
	}

	private static boolean isTrailingUrlPunctuation(char c) {
		return c == '.' || c == ',' || c == ';' || c == ':' || c == '!' || c == '?'
			|| c == ')' || c == ']' || c == '}' || c == '\'' || c == '"';
	}

	private static boolean isUrlBodyChar(char c) {
		if (c >= 'A' && c <= 'Z') {
			return true;
		}
		if (c >= 'a' && c <= 'z') {
			return true;
		}
		if (c >= '0' && c <= '9') {
			return true;
		}
		switch (c) {
			case '-':
			case '.':
			case '_':
			case '~':
			case ':':
			case '/':
			case '?':
			case '#':
			case '[':
			case ']':
			// '@' is allowed in the body, which is why findUrls checks for a colour tag before
			// calling this.
			case '@':
			case '!':
			case '$':
			case '%':
			case '&':
			case '\'':
			case '(':
			case ')':
			case '*':
			case '+':
			case ',':
			case ';':
			case '=':
				return true;
			default:
				return false;
		}
	}
}
