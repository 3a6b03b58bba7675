/*
 * Fetches a short list of news items over HTTPS for a welcome screen, caches them, and reports
 * load state and opens item links. requestIfNeeded decides under LOCK whether to start a load,
 * bumps a generation counter, and hands the feed URL list to fetchNewsFeedWithFallback. That
 * method tries the URLs in order on a daemon thread within one shared deadline and reports the
 * first body that parses to at least one item. accept then publishes the items only if its
 * generation is still current, and getState can expire a stalled load by bumping the generation
 * itself. All mutable static fields are guarded by LOCK, and parsed text passes through sanitize
 * before it is stored.
 */
package org.alredor.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.alredor.core.multiclient.ClientPort;
import org.alredor.core.support.ClientHttpTransport;

public final class WelcomeNews {

    /**
     * State moves from IDLE to LOADING only in requestIfNeeded, and to READY or FAILED in accept
     * or through the deadline check in getState.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FAILED = 3;

    /**
     * The parse loop stops once this many items have been kept, so any later array entries are
     * never read.
     */
    public static final int MAX_ITEMS = 3;

    /**
     * 10 * 60 * 1000 = 600000 ms; a READY result younger than this is served without a new
     * request.
     */
    public static final long CACHE_TTL_MS = 10L * 60L * 1000L;

    public static final int CONNECT_TIMEOUT_MS = 5000;

    public static final int READ_TIMEOUT_MS = 6000;
    /**
     * 5000 + 6000 + 1000 = 12000 ms. This is the whole budget for the fallback chain, and also the
     * age at which a LOADING request is treated as stalled.
     */
    public static final long REQUEST_DEADLINE_MS = CONNECT_TIMEOUT_MS + READ_TIMEOUT_MS + 1000;

    public static final int MAX_BODY_BYTES = 16384;

    /**
     * Used for URLs containing client_updates.php, and also as the hard ceiling that fetchOnceSync
     * clamps any requested limit to.
     */
    public static final int MAX_FULL_UPDATES_BODY_BYTES = 131072;

    /** The news host: the system property alredor.portal.base, else the literal. */
    private static final String PORTAL_BASE = System.getProperty("alredor.portal.base", "https://game-portal.example");

    public static final String FEED_URL = PORTAL_BASE + "/api/welcome_news.php";

    public static final String CLIENT_UPDATES_LATEST_URL = PORTAL_BASE + "/api/client_updates.php?limit=3";

    public static final String CLIENT_UPDATES_URL = PORTAL_BASE + "/api/client_updates.php?limit=20";

    public static final String LAUNCHER_NEWS_URL = PORTAL_BASE + "/api/launcher_news.php?limit=3";

    /**
     * Tried first to last; the first URL whose body yields at least one item wins, and the rest
     * are never fetched.
     */
    public static final String[] LATEST_FEED_FALLBACK_URLS = new String[] {
        LAUNCHER_NEWS_URL,
        CLIENT_UPDATES_LATEST_URL,
        FEED_URL
    };

    public static final String ALL_UPDATES_URL = PORTAL_BASE + "/news.php";

    public static final String SUBSCRIPTION_URL = PORTAL_BASE + "/subscription.php";

    /**
     * Prefix that item links must start with; SAFE_API_PREFIX below is the prefix for URLs that
     * may be fetched.
     */
    private static final String SAFE_LINK_PREFIX = PORTAL_BASE + "/";

    private static final String SAFE_API_PREFIX = PORTAL_BASE + "/api/";

    private static final long LINK_COOLDOWN_MS = 500L;

    private static final int MAX_TITLE = 70;
    private static final int MAX_SUMMARY = 160;
    private static final int MAX_DATE = 24;

    private static final Object LOCK = new Object();
    private static int state = STATE_IDLE;
    private static List<Item> items = new ArrayList<Item>();
    private static long loadedAtMs = 0L;
    private static long requestedAtMs = 0L;
    /**
     * Incremented for each new request and on timeout; accept compares against it so a late reply
     * from an abandoned request cannot overwrite newer state.
     */
    private static int generation = 0;
    /**
     * Time of the last link open that went through, for the LINK_COOLDOWN_MS check in openFixed.
     */
    private static long lastLinkOpenMs = 0L;

    private WelcomeNews() { }

    /**
     * Returns early if cached items are still fresh or a load is in flight and under its deadline.
     * Both checks also require now to be at or after the stored time, so a backwards clock jump
     * starts a new request. Example: loaded at t=0, a call at t=300000 returns early, while a call
     * at t=600000 fetches again. A null port marks the state FAILED without fetching.
     */
    public static void requestIfNeeded(final ClientPort port) {
        final int myGeneration;
        synchronized (LOCK) {
            final long now = System.currentTimeMillis();
            if (state == STATE_READY
                    && now - loadedAtMs < CACHE_TTL_MS
                    && now >= loadedAtMs) {
                return;
            }
            if (state == STATE_LOADING
                    && now - requestedAtMs < REQUEST_DEADLINE_MS
                    && now >= requestedAtMs) {
                return;
            }
            if (port == null) {
                state = STATE_FAILED;
                return;
            }
            // The state change and generation capture happen inside the lock before the worker
            // thread exists, so the callback carries the generation it belongs to.
            state = STATE_LOADING;
            requestedAtMs = now;
            myGeneration = ++generation;
        }
        try {
            fetchNewsFeedWithFallback(LATEST_FEED_FALLBACK_URLS, new Callback() {
                public void done(String data) {
                    accept(myGeneration, data);
                }
            });
        } catch (Throwable t) {
            // If starting the fetch throws, the failure goes through accept with the same
            // generation so the state does not stay LOADING.
            accept(myGeneration, null);
        }
    }

    // Results from a superseded request (older generation) are discarded.
    private static void accept(int requestGeneration, String data) {
        // Parsing runs outside the lock, so the lock is held only for the compare-and-publish
        // step.
        final List<Item> parsed = (data == null) ? null : parse(data);
        synchronized (LOCK) {
            if (requestGeneration != generation) {
                return;
            }
            // Null data, an unparseable body and a feed with no usable items all end in FAILED;
            // the old list stays in items, but the state no longer reports READY.
            if (parsed == null || parsed.isEmpty()) {
                state = STATE_FAILED;
                return;
            }
            items = parsed;
            // The TTL is measured from when the items arrive, not from when they were requested.
            loadedAtMs = System.currentTimeMillis();
            state = STATE_READY;
        }
    }

    /**
     * Polling this is what times out a stalled load. Once REQUEST_DEADLINE_MS has passed, or the
     * clock went backwards, it bumps generation so the pending callback is ignored, then reports
     * FAILED.
     */
    public static int getState() {
        synchronized (LOCK) {
            if (state == STATE_LOADING) {
                final long now = System.currentTimeMillis();
                if (now < requestedAtMs
                        || now - requestedAtMs >= REQUEST_DEADLINE_MS) {
                    generation++;
                    state = STATE_FAILED;
                }
            }
            return state;
        }
    }

    public static List<Item> getItems() {
        synchronized (LOCK) {
            // Returns a copy so callers cannot change the shared list; Item fields are final.
            return new ArrayList<Item>(items);
        }
    }

    /**
     * A link that fails isSafeSiteLink is replaced by ALL_UPDATES_URL instead of being rejected,
     * so a click always opens a page.
     */
    public static void openLink(final String rawLink) {
        final String link = isSafeSiteLink(rawLink) ? rawLink : ALL_UPDATES_URL;
        openFixed(link);
    }

    /**
     * Opens the given link without the prefix check. A call within 500 ms of the last accepted
     * open is dropped: with an open at 1000, a call at 1400 is ignored and one at 1500 goes
     * through. The time is recorded before opening, so a failed open still starts the cooldown.
     */
    public static void openFixed(final String link) {
        final long now = System.currentTimeMillis();
        synchronized (LOCK) {
            if (now >= lastLinkOpenMs && now - lastLinkOpenMs < LINK_COOLDOWN_MS) {
                return;
            }
            lastLinkOpenMs = now;
        }
        try {
            Utils.openWebpage(link);
        } catch (Throwable t) {
            AlreDorClientLogger.warn("Failed to open welcome link");
        }
    }

    /**
     * Accepts only strings of at most 200 characters that start with SAFE_LINK_PREFIX and contain
     * only printable ASCII, excluding space, backslash, double quote and angle brackets.
     */
    static boolean isSafeSiteLink(String link) {
        if (link == null || link.length() > 200 || !link.startsWith(SAFE_LINK_PREFIX)) {
            return false;
        }
        for (int i = 0; i < link.length(); i++) {
            char c = link.charAt(i);
            if (c <= 32 || c > 126 || c == '\\' || c == '"' || c == '<' || c == '>') {
                return false;
            }
        }
        return true;
    }

    /**
     * Beyond the prefix, the path before any query must be exactly one of three endpoint names.
     * The character check then covers the whole URL, query included.
     */
    public static boolean isTrustedNewsApiUrl(String url) {
        if (url == null || url.length() < SAFE_API_PREFIX.length() + 4 || url.length() > 220) {
            return false;
        }
        if (!url.startsWith(SAFE_API_PREFIX)) {
            return false;
        }
        String tail = url.substring(SAFE_API_PREFIX.length());
        int q = tail.indexOf('?');
        if (q >= 0) {
            tail = tail.substring(0, q);
        }
        if (!tail.endsWith(".php")) {
            return false;
        }
        if (!tail.equals("launcher_news.php")
                && !tail.equals("client_updates.php")
                && !tail.equals("welcome_news.php")) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c <= 32 || c > 126 || c == '\\' || c == '"' || c == '<' || c == '>') {
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the larger limit when client_updates.php appears in an API URL, so CLIENT_UPDATES_URL
     * gets 131072 bytes and LAUNCHER_NEWS_URL gets 16384.
     */
    public static int maxBodyBytesForUrl(String url) {
        if (url != null && url.startsWith(SAFE_API_PREFIX)
                && url.indexOf("client_updates.php") > 0) {
            return MAX_FULL_UPDATES_BODY_BYTES;
        }
        return MAX_BODY_BYTES;
    }

    /**
     * Compares after trimming and lowercasing. The exact "gold + platinum" check must come before
     * the prefix tests, because that text also starts with "gold". A prefix match such as
     * "platinum_monthly" gives "Platinum"; blank or unrecognized input gives "Unavailable".
     */
    public static String subscriptionTierLabel(String rawTier) {
        if (rawTier == null) {
            return "Unavailable";
        }
        String t = rawTier.trim().toLowerCase(Locale.ENGLISH);
        if (t.length() == 0 || t.equals("unavailable")) {
            return "Unavailable";
        }
        if (t.equals("gold + platinum")) {
            return "Gold + Platinum";
        }
        if (t.startsWith("platinum")) {
            return "Platinum";
        }
        if (t.startsWith("gold")) {
            return "Gold";
        }
        if (t.startsWith("silver")) {
            return "Silver";
        }
        if (t.equals("free")) {
            return "Free";
        }
        return "Unavailable";
    }

    // Drops '@' and '~', maps non-printable characters to spaces, collapses runs of spaces and trims.
    static String sanitize(String s, int maxLen) {
        if (s == null) {
            return "";
        }
        final StringBuilder b = new StringBuilder(Math.min(s.length(), maxLen));
        // Starting with lastSpace true drops leading spaces. For example, "  Hi\t@there  " becomes
        // "Hi there": the tab turns into one space, '@' is removed, and the final trim removes the
        // trailing space.
        boolean lastSpace = true;
        // maxLen counts output characters, so long input may be read only partly, and trimming can
        // leave the result shorter than maxLen.
        for (int i = 0; i < s.length() && b.length() < maxLen; i++) {
            char c = s.charAt(i);
            if (c == '@' || c == '~') {
                continue;
            }
            if (c < 32 || c > 126) {
                c = ' ';
            }
            if (c == ' ') {
                if (lastSpace) {
                    continue;
                }
                lastSpace = true;
            } else {
                lastSpace = false;
            }
            b.append(c);
        }
        int n = b.length();
        while (n > 0 && b.charAt(n - 1) == ' ') {
            n--;
            b.setLength(n);
        }
        return b.toString();
    }

    // Minimal JSON reader: finds the "items" (or "news") array and reads flat objects of string fields.
    static List<Item> parse(String body) {
        try {
            // "items" is preferred, and "news" is searched only if "items" appears nowhere; the
            // array is taken to start at the first '[' after the key.
            int arr = body.indexOf("\"items\"");
            if (arr < 0) {
                arr = body.indexOf("\"news\"");
            }
            if (arr < 0) {
                return null;
            }
            int i = body.indexOf('[', arr);
            if (i < 0) {
                return null;
            }
            i++;
            final List<Item> out = new ArrayList<Item>();
            // A one-element array lets readString return both the string and the position after
            // it.
            final int[] idx = new int[1];

            // Objects whose title sanitizes to empty are not kept, so more than MAX_ITEMS objects
            // may be read before the limit is reached.
            while (out.size() < MAX_ITEMS) {
                i = skipWhitespaceAndCommas(body, i);
                // Input that ends before ']' keeps the items collected so far instead of failing.
                if (i >= body.length() || body.charAt(i) == ']') {
                    break;
                }
                // Any array element that is not an object, such as a number or nested array,
                // rejects the whole body.
                if (body.charAt(i) != '{') {
                    return null;
                }
                i++;

                String title = "";
                String summary = "";
                String shortText = "";
                String date = "";
                String url = "";

                while (true) {
                    // Commas are skipped like whitespace, so separators between fields and objects
                    // are not checked.
                    i = skipWhitespaceAndCommas(body, i);
                    if (i >= body.length()) {
                        return null;
                    }
                    if (body.charAt(i) == '}') {
                        i++;
                        break;
                    }
                    if (body.charAt(i) != '"') {
                        return null;
                    }
                    idx[0] = i;
                    final String key = readString(body, idx);
                    if (key == null) {
                        return null;
                    }
                    i = skipWhitespaceAndCommas(body, idx[0]);
                    if (i >= body.length() || body.charAt(i) != ':') {
                        return null;
                    }
                    i++;
                    i = skipWhitespaceAndCommas(body, i);
                    if (i >= body.length()) {
                        return null;
                    }
                    // Only string values are kept; unknown keys are read and their values
                    // discarded.
                    if (body.charAt(i) == '"') {
                        idx[0] = i;
                        final String value = readString(body, idx);
                        if (value == null) {
                            return null;
                        }
                        i = idx[0];
                        if (key.equals("title")) {
                            title = value;
                        } else if (key.equals("date")) {
                            date = value;
                        } else if (key.equals("summary")) {
                            summary = value;
                        } else if (key.equals("body")) {
                            shortText = value;
                        } else if (key.equals("url")) {
                            url = value;
                        }
                    } else {
                        // Non-string value: skip to the next field or the end of the object.
                        while (i < body.length()
                                && body.charAt(i) != ',' && body.charAt(i) != '}') {
                            i++;
                        }
                    }
                }

                // The summary falls back to the "body" field when "summary" is empty, and a URL
                // that fails isSafeSiteLink becomes ALL_UPDATES_URL.
                final String safeTitle = sanitize(title, MAX_TITLE);
                if (safeTitle.length() != 0) {
                    String itemSummary = summary;
                    if (itemSummary.length() == 0 && shortText.length() > 0) {
                        itemSummary = shortText;
                    }
                    final String safeUrl = isSafeSiteLink(url) ? url : ALL_UPDATES_URL;
                    out.add(new Item(
                            safeTitle,
                            sanitize(date, MAX_DATE),
                            sanitize(itemSummary, MAX_SUMMARY),
                            safeUrl));
                }
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Applies the same non-empty test as accept, so the fallback chain only takes a body that
     * accept would publish.
     */
    public static boolean hasUsableNewsItems(String body) {
        if (body == null || body.length() == 0) {
            return false;
        }
        List<Item> parsed = parse(body);
        return parsed != null && !parsed.isEmpty();
    }

    /**
     * Returns s.length() when it runs off the end, so callers must bounds-check the result.
     */
    private static int skipWhitespaceAndCommas(String s, int i) {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == ',') {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    // Reads a quoted string starting at idx[0]; on success idx[0] points past the closing quote.
    private static String readString(String s, int[] idx) {
        int i = idx[0] + 1;
        final StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"') {
                idx[0] = i;
                return b.toString();
            }
            if (c == '\\') {
                if (i >= s.length()) {
                    return null;
                }
                char esc = s.charAt(i++);
                switch (esc) {
                    case 'n':
                    case 'r':
                    case 't':
                        b.append(' ');
                        break;
                    case 'b':
                    case 'f':
                        break;
                    case 'u': {
                        if (i + 4 > s.length()) {
                            return null;
                        }
                        int code;
                        try {
                            code = Integer.parseInt(s.substring(i, i + 4), 16);
                        } catch (NumberFormatException e) {
                            return null;
                        }
                        i += 4;
                        b.append((code < 32 || code > 126) ? ' ' : (char) code);
                        break;
                    }
                    default:
                        b.append(esc);
                        break;
                }
            } else {
                b.append(c);
            }
        }
        return null;
    }

    public static void fetchDirect(final String url, final Callback cb) {
        fetchDirect(url, maxBodyBytesForUrl(url), cb);
    }

    /**
     * Runs one fetch on a daemon thread and delivers its result exactly once, through a wrapper
     * that tolerates a null cb and swallows callback exceptions. The body is null on any failure.
     */
    public static void fetchDirect(final String url, final int maxBodyBytes, final Callback cb) {
        final AtomicBoolean once = new AtomicBoolean(false);
        final Callback safe = new Callback() {
            public void done(String body) {
                if (once.compareAndSet(false, true) && cb != null) {
                    try {
                        cb.done(body);
                    } catch (Throwable t) {
                    }
                }
            }
        };
        final Thread t = new Thread(new Runnable() {
            public void run() {
                String body = fetchOnceSync(url, maxBodyBytes,
                        CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
                safe.done(body);
            }
        }, "WelcomeNews-fetch");
        t.setDaemon(true);
        t.start();
    }

    public static void fetchNewsFeedWithFallback(final String[] urls, final Callback cb) {
        final AtomicBoolean once = new AtomicBoolean(false);
        final Callback safe = new Callback() {
            public void done(String body) {
                if (once.compareAndSet(false, true) && cb != null) {
                    try {
                        cb.done(body);
                    } catch (Throwable t) {
                    }
                }
            }
        };
        final Thread t = new Thread(new Runnable() {
            public void run() {
                String body = null;
                try {
                    // One deadline, computed on the worker thread, is shared by all candidates, so
                    // later URLs get whatever time is left.
                    long deadline = System.currentTimeMillis() + REQUEST_DEADLINE_MS;
                    String[] candidates = urls;
                    if (candidates == null || candidates.length == 0) {
                        candidates = LATEST_FEED_FALLBACK_URLS;
                    }
                    for (int i = 0; i < candidates.length; i++) {
                        long now = System.currentTimeMillis();
                        if (now >= deadline) {
                            break;
                        }
                        String url = candidates[i];
                        // A URL that fails the check is skipped without ending the chain.
                        if (!isTrustedNewsApiUrl(url)) {
                            continue;
                        }
                        // On the first try remaining is 12000, giving connect 5000 and read
                        // min(6000, 11500) = 6000. If that try took 9000 ms, remaining is 3000,
                        // giving connect 3000 and read min(6000, 3000 - 500) = 2500.
                        int remaining = (int) Math.max(1L, deadline - now);
                        int connectTimeout = Math.min(CONNECT_TIMEOUT_MS, remaining);
                        int readTimeout = Math.min(READ_TIMEOUT_MS,
                                Math.max(1, remaining - Math.min(500, connectTimeout)));
                        String candidate = fetchOnceSync(url, maxBodyBytesForUrl(url),
                                connectTimeout, readTimeout);
                        // A body that downloads but yields no items falls through to the next URL.
                        if (hasUsableNewsItems(candidate)) {
                            body = candidate;
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Delivered once even after a thrown error; it is null if no candidate gave usable
                // items.
                safe.done(body);
            }
        }, "WelcomeNews-fallback");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads in 2048-byte chunks and returns null as soon as the total exceeds the limit, so a body
     * of exactly maxBodyBytes is accepted. An empty body or a limit below 1 also gives null.
     */
    static String readBoundedUtf8(InputStream in, int maxBodyBytes) throws IOException {
        if (in == null || maxBodyBytes < 1) {
            return null;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > maxBodyBytes) {
                return null;
            }
        }
        if (out.size() == 0) {
            return null;
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    public static String fetchOnceSync(String url, int maxBodyBytes,
            int connectTimeoutMs, int readTimeoutMs) {
        if (!isTrustedNewsApiUrl(url)) {
            return null;
        }
        // Clamps the limit: values below 1 become 16384, and values above 131072 become 131072.
        final int bodyLimit = maxBodyBytes < 1 ? MAX_BODY_BYTES
                : (maxBodyBytes > MAX_FULL_UPDATES_BODY_BYTES
                ? MAX_FULL_UPDATES_BODY_BYTES : maxBodyBytes);
        HttpURLConnection conn = null;
        try {
            ClientHttpTransport.ensureHttpsDefaults();
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, and a 3xx response fails the 200 check below, so only
            // the checked URL is ever read.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(Math.max(1, connectTimeoutMs));
            conn.setReadTimeout(Math.max(1, readTimeoutMs));
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "AlreDor-Welcome/2.15");
            if (conn.getResponseCode() != 200) {
                return null;
            }
            final InputStream in = conn.getInputStream();
            try {
                return readBoundedUtf8(in, bodyLimit);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Built only by parse, with sanitized title, date and summary and a URL that passed
     * isSafeSiteLink or was replaced.
     */
    public static final class Item {
        public final String title;
        public final String date;
        public final String summary;
        public final String url;

        Item(String title, String date, String summary, String url) {
            this.title = title;
            this.date = date;
            this.summary = summary;
            this.url = url;
        }
    }

    /**
     * Receives the response body, or null when the fetch or the whole fallback chain failed.
     */
    public interface Callback {
        void done(String body);
    }
}
