/*
 * Fetches a short list of news items as JSON over HTTPS, trying up to three site API endpoints in
 * order within one overall time budget. It keeps the last good list in a static cache shared by
 * all callers. fetchLatest returns the cache while it is fresh; otherwise it walks
 * newsFeedFallbackUrls and skips any URL isTrustedNewsApiUrl refuses. It downloads with fetchOnce
 * and readBounded, parses with parseItems and stops at the first endpoint that yields items,
 * falling back to any cache before reporting an error. It blocks on network I/O, so it must not
 * run on the Android main thread.
 */
package org.alredor.client.android.playauth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lightweight launcher news feed fetched from the site API with a short in-memory cache.
 */
public final class PlayWhatsNewFeed {
    /**
     * Upper bound on items per request; every limit is clamped into 1 to this value.
     */
    public static final int DEFAULT_LIMIT = 20;

    private static final String SAFE_API_PREFIX = "https://game-site.example/api/";
    /**
     * Body size caps: the client updates endpoint may return up to 128 KiB, the others 16 KiB.
     */
    private static final int MAX_LATEST_BODY_BYTES = 16 * 1024;
    private static final int MAX_FULL_UPDATES_BODY_BYTES = 128 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 6000;
    /**
     * Total time for all endpoint attempts together; each request's timeouts shrink to what
     * remains.
     */
    private static final long OVERALL_DEADLINE_MS = 12000L;
    /**
     * Cached items count as fresh for five minutes.
     */
    private static final long CACHE_TTL_MS = 5 * 60 * 1000L;

    /**
     * Guards cachedItems and cachedAtMs, which concurrent fetchLatest calls read and replace.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Always replaced by a new list, never changed in place, so the copies taken under the lock
     * stay consistent.
     */
    private static List<Item> cachedItems = Collections.emptyList();
    private static long cachedAtMs;
    private static int cachedCap;

    private PlayWhatsNewFeed() {
    }

    /**
     * One news entry, with empty strings for missing fields and the default news page link when
     * url is null or empty.
     */
    public static final class Item {
        public final String title;
        public final String date;
        public final String summary;
        public final String url;

        Item(String title, String date, String summary, String url) {
            this.title = title == null ? "" : title;
            this.date = date == null ? "" : date;
            this.summary = summary == null ? "" : summary;
            this.url = url == null || url.length() == 0 ? "https://game-site.example/news.php" : url;
        }
    }

    /**
     * ok is true whenever items are returned, from the network or the cache, and error is then
     * empty.
     */
    public static final class Result {
        public final boolean ok;
        public final String error;
        public final List<Item> items;
        public final boolean fromCache;

        Result(boolean ok, String error, List<Item> items, boolean fromCache) {
            this.ok = ok;
            this.error = error == null ? "" : error;
            // Wraps the passed list rather than copying it, so callers must not change that list
            // afterwards.
            this.items = items == null ? Collections.<Item>emptyList() : Collections.unmodifiableList(items);
            this.fromCache = fromCache;
        }

        static Result failure(String error) {
            return new Result(false, error, Collections.<Item>emptyList(), false);
        }
    }

    public static Result fetchLatest(int limit) {
        // Clamps the requested count; for example, 0 becomes 1 and 50 becomes 20.
        int cap = Math.max(1, Math.min(DEFAULT_LIMIT, limit));
        synchronized (CACHE_LOCK) {
            // A fresh, non-empty cache returns its first cap items, marked fromCache, without
            // touching the network.
            if (!cachedItems.isEmpty()
                    && System.currentTimeMillis() - cachedAtMs < CACHE_TTL_MS
                    && cachedCap >= cap) {
                List<Item> copy = new ArrayList<>();
                int n = Math.min(cap, cachedItems.size());
                for (int i = 0; i < n; i++) {
                    copy.add(cachedItems.get(i));
                }
                return new Result(true, "", copy, true);
            }
        }

        long deadlineMs = System.currentTimeMillis() + OVERALL_DEADLINE_MS;
        List<Item> items = null;
        boolean networkFailed = false;
        for (String url : newsFeedFallbackUrls(cap)) {
            long remainingMs = deadlineMs - System.currentTimeMillis();
            if (remainingMs <= 0) {
                break;
            }
            if (!isTrustedNewsApiUrl(url)) {
                continue;
            }
            // For example, with 3000 ms left, connect gets 3000 and read gets min(6000, 3000 -
            // 500) = 2500. With the full 12000 ms, they get 5000 and 6000.
            int requestBudget = (int) Math.max(1L, remainingMs);
            int connectTimeout = Math.min(CONNECT_TIMEOUT_MS, requestBudget);
            int readTimeout = Math.min(READ_TIMEOUT_MS, Math.max(1, requestBudget - Math.min(500, connectTimeout)));
            try {
                String json = fetchOnce(url, maxBodyBytesForUrl(url), connectTimeout, readTimeout);
                // Null means a non-2xx status or an empty or oversized body, and it counts toward
                // the connection error message.
                if (json == null) {
                    networkFailed = true;
                    continue;
                }
                // Valid JSON with no usable items moves on to the next endpoint without setting
                // networkFailed; only a non-empty list ends the loop.
                items = parseItems(json, cap);
                if (!items.isEmpty()) {
                    break;
                }
            } catch (Exception ignored) {
                // Try the next trusted endpoint, then fall back to cache below.
                networkFailed = true;
            }
        }

        // Only a non-empty result replaces the cache, so an empty feed never wipes out earlier
        // items.
        if (items != null && !items.isEmpty()) {
            synchronized (CACHE_LOCK) {
                cachedItems = new ArrayList<>(items);
                cachedAtMs = System.currentTimeMillis();
                cachedCap = cap;
            }
            return new Result(true, "", items, false);
        }

        // Any cached list, however old, is returned in preference to an error.
        synchronized (CACHE_LOCK) {
            if (!cachedItems.isEmpty()) {
                List<Item> copy = new ArrayList<>();
                int n = Math.min(cap, cachedItems.size());
                for (int i = 0; i < n; i++) {
                    copy.add(cachedItems.get(i));
                }
                return new Result(true, "", copy, true);
            }
        }
        // The connection message is used when some attempt threw or got no body; otherwise every
        // endpoint was skipped or parsed to nothing.
        if (networkFailed) {
            return Result.failure("Unable to reach AlreDor news. Check your connection.");
        }
        return Result.failure("Could not load updates right now.");
    }

    /**
     * Endpoints in priority order. The third takes no limit parameter, so parseItems trims its
     * result to cap.
     */
    static String[] newsFeedFallbackUrls(int limit) {
        int cap = Math.max(1, Math.min(DEFAULT_LIMIT, limit));
        String root = siteApiRoot();
        return new String[]{
                root + "launcher_news.php?limit=" + cap,
                root + "client_updates.php?limit=" + cap,
                root + "welcome_news.php"
        };
    }

    /** The website's address; the system property points it at another host. */
    static String siteBase() {
        return System.getProperty("alredor.site.base", "https://game-site.example");
    }

    static String newsFeedUrl(int limit) {
        return newsFeedFallbackUrls(limit)[0];
    }

    /**
     * Cuts the news page URL at news.php and appends api/, giving the site root followed by api/.
     */
    static String siteApiRoot() {
        String base = (siteBase() + "/news.php").trim();
        if (base.length() == 0) {
            base = siteBase() + "/";
        }
        String lower = base.toLowerCase(Locale.US);
        int newsIdx = lower.indexOf("news.php");
        String root = newsIdx >= 0 ? base.substring(0, newsIdx) : siteBase() + "/";
        if (!root.endsWith("/")) {
            root = root + "/";
        }
        return root + "api/";
    }

    /**
     * Allow-list check. The URL must start with the API prefix and name one of the three known
     * scripts, ignoring any query string. It must be at most 220 characters and hold only
     * printable ASCII without backslash, double quote or angle brackets.
     */
    static boolean isTrustedNewsApiUrl(String url) {
        if (url == null || url.length() < SAFE_API_PREFIX.length() + 4 || url.length() > 220) {
            return false;
        }
        if (!url.startsWith(SAFE_API_PREFIX) && !url.toLowerCase(Locale.US).startsWith(siteBase().toLowerCase(Locale.US) + "/api/")) {
            return false;
        }
        int apiIdx = url.toLowerCase(Locale.US).indexOf("/api/");
        if (apiIdx < 0) {
            return false;
        }
        String tail = url.substring(apiIdx + "/api/".length());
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
            if (c <= 0x20 || c > 0x7E || c == '\\' || c == '"' || c == '<' || c == '>') {
                return false;
            }
        }
        return true;
    }

    static int maxBodyBytesForUrl(String url) {
        if (url != null && url.toLowerCase(Locale.US).contains("client_updates.php")) {
            return MAX_FULL_UPDATES_BODY_BYTES;
        }
        return MAX_LATEST_BODY_BYTES;
    }

    private static String fetchOnce(String urlStr, int maxBodyBytes, int connectTimeoutMs,
                                    int readTimeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Math.max(1, connectTimeoutMs));
            conn.setReadTimeout(Math.max(1, readTimeoutMs));
            // Redirects are not followed, so a 3xx response falls into the non-2xx branch and
            // yields null.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "AlreDor-PlayWhatsNew/1.0");
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            return readBounded(conn.getInputStream(), maxBodyBytes);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Accepts an object with an items or a news array. Entries that are not objects or have a
     * blank title are skipped, summary falls back to body, and at most cap items are kept.
     * Malformed JSON throws, which fetchLatest counts as a failed attempt.
     */
    private static List<Item> parseItems(String body, int cap) throws Exception {
        String json = body == null || body.isEmpty() ? "{}" : body;
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("items");
        if (arr == null) {
            arr = root.optJSONArray("news");
        }
        List<Item> items = new ArrayList<>();
        if (arr == null) {
            return items;
        }
        for (int i = 0; i < arr.length() && items.size() < cap; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String title = o.optString("title", "").trim();
            if (title.length() == 0) {
                continue;
            }
            String summary = o.optString("summary", "").trim();
            if (summary.length() == 0) {
                summary = o.optString("body", "").trim();
            }
            String date = o.optString("date", "").trim();
            String url = o.optString("url", "https://game-site.example/news.php").trim();
            items.add(new Item(title, date, summary, url));
        }
        return items;
    }

    /**
     * Reads in 2 KiB chunks and returns null as soon as the total passes the limit, which is
     * itself capped at 128 KiB. With the 16 KiB limit, a body of exactly 16384 bytes is accepted
     * and one more byte returns null.
     */
    private static String readBounded(InputStream stream, int maxBodyBytes) throws Exception {
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        int limit = Math.max(1, Math.min(maxBodyBytes, MAX_FULL_UPDATES_BODY_BYTES));
        int read;
        while ((read = stream.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > limit) {
                return null;
            }
        }
        if (buffer.size() == 0) {
            return null;
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
