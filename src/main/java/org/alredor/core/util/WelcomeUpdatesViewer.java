/*
 * Draws a modal updates panel over the game surface and keeps a process-wide cache of the updates
 * feed, which all instances share. requestIfNeeded starts a fetch through the client port, and
 * accept parses and stores the reply under LOCK. getState and getItems read that cache on every
 * draw. Each instance holds only its own view state: visibility, list or detail mode, scroll
 * offsets and the selected index. draw() must be called every frame, since it clamps scroll
 * offsets, handles clicks and consumes the mouse click it used.
 */
package org.alredor.core.util;

import java.util.ArrayList;
import java.util.List;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.multiclient.ClientPort;

/**
 * Compact, fully scrollable update browser drawn as an overlay inside the game
 * surface on the welcome screen. The updates feed is fetched asynchronously
 * through the client port and shown in one of two modes:
 * <ul>
 *   <li><em>List</em> &mdash; every published update, one row each (title,
 *       date, one-line preview). A tap or Enter opens the chosen update.</li>
 *   <li><em>Detail</em> &mdash; the full body of one update, word-wrapped and
 *       scrollable. Escape returns to the list.</li>
 * </ul>
 * Only the title, date, summary and body are displayed. Fetch results are
 * cached and shared by all instances.
 */
public final class WelcomeUpdatesViewer {
    /** Updates feed. */
    public static final String FEED_URL =
            System.getProperty("alredor.web.base", "https://game.example") + "/api/client_updates.php?limit=20";

    /**
     * Caps applied while parsing: items beyond 20 are never read, and each text field is passed to
     * WelcomeNews.sanitize with its limit.
     */
    private static final int MAX_ITEMS = 20;
    private static final int MAX_TITLE = 70;
    private static final int MAX_DATE = 24;
    private static final int MAX_SUMMARY = 160;
    private static final int MAX_BODY = 1200;

    /**
     * A successful load stays fresh for 10 * 60 * 1000 = 600000 ms, so reopening within ten
     * minutes does not refetch.
     */
    private static final long CACHE_TTL_MS = 10L * 60L * 1000L;
    /**
     * A request still pending after 12000 ms is treated as failed by getState, and requestIfNeeded
     * may then start a new one.
     */
    private static final long REQUEST_DEADLINE_MS = 12000L;

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_EMPTY = 4;

    /**
     * Guards state, items, loadedAtMs, requestedAtMs and generation, which the fetch callback may
     * write from another thread.
     */
    private static final Object LOCK = new Object();
    private static int state = STATE_IDLE;
    private static List<Item> items = new ArrayList<Item>();
    private static long loadedAtMs = 0L;
    private static long requestedAtMs = 0L;
    /**
     * Incremented for each new request and on each timeout; accept drops any reply whose captured
     * value no longer matches.
     */
    private static int generation = 0;

    /** One parsed update. */
    public static final class Item {
        /**
         * Fields hold sanitized text; the title is never empty because parse skips untitled
         * entries.
         */
        public final String title;
        public final String date;
        public final String summary;
        public final String body;
        Item(String title, String date, String summary, String body) {
            this.title = title;
            this.date = date;
            this.summary = summary;
            this.body = body;
        }
    }

    private final mudclient mc;
    /**
     * Per-instance view state, not guarded by LOCK; scroll offsets may exceed their range until
     * the next draw clamps them.
     */
    private boolean visible;
    private boolean listMode = true;
    private int listScroll;
    private int bodyScroll;
    private int selected;

    public WelcomeUpdatesViewer(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Open the browser listing every update. */
    public void open() {
        // Every open resets to the top of the list, so earlier scroll and selection are never
        // restored.
        visible = true;
        listMode = true;
        listScroll = 0;
        bodyScroll = 0;
        selected = 0;
        // A null client means a null port, which makes requestIfNeeded set STATE_FAILED unless a
        // fresh or pending load already exists.
        requestIfNeeded(mc == null ? null : mudclient.clientPort);
    }

    /**
     * Open straight to one update's detail. Falls back to the list if the index
     * is out of range for the current cached items.
     */
    public void openAt(int index) {
        // The index is checked against the snapshot that is cached right now; if the cache is
        // still empty, any index falls back to list mode.
        open();
        List<Item> current = getItems();
        if (index >= 0 && index < current.size()) {
            selected = index;
            listScroll = index;
            listMode = false;
            bodyScroll = 0;
        }
    }

    public void close() {
        visible = false;
    }

    /**
     * Returns true when the key was handled so the caller can stop passing it on; always false
     * while hidden.
     */
    public boolean keyDown(int code) {
        if (!visible) {
            return false;
        }
        if (code == 27) { // Escape: detail -> list, list -> close.
            if (!listMode) {
                listMode = true;
                bodyScroll = 0;
            } else {
                close();
            }
            return true;
        }
        // Arrow keys move the scroll offset of the current mode, not the selection.
        if (code == 38) {
            scrollBy(-1);
            return true;
        }
        if (code == 40) {
            scrollBy(1);
            return true;
        }
        // Both 10 and 13 count as Enter; the key is consumed in list mode even when there is no
        // valid selection.
        if ((code == 10 || code == 13) && listMode) {
            List<Item> current = getItems();
            if (selected >= 0 && selected < current.size()) {
                listMode = false;
                bodyScroll = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Only the lower bound of zero is applied here; the upper bound depends on row and line
     * counts, which drawList and drawDetail apply when they next draw.
     */
    public void scrollBy(int delta) {
        if (!visible || delta == 0) {
            return;
        }
        if (listMode) {
            listScroll = Math.max(0, listScroll + delta);
        } else {
            bodyScroll = Math.max(0, bodyScroll + delta);
        }
    }

    public void draw() {
        if (!visible || mc == null) {
            return;
        }
        MudClientGraphics g = mc.getSurface();
        int gw = mc.getGameWidth();
        int gh = mc.getGameHeight();
        // The panel is the game size minus 12, clamped to 280..460 wide and 220..340 high; for a
        // 512 by 346 game that gives 460 by 334 at x = 26, y = 6.
        int pw = Math.max(280, Math.min(460, gw - 12));
        int ph = Math.max(220, Math.min(340, gh - 12));
        int x = (gw - pw) / 2;
        int y = Math.max(4, (gh - ph) / 2);
        // On touch devices hover highlights are off and hit targets and rows are taller.
        boolean touch = Config.isAndroid();
        boolean click = mc.mouseButtonClick == 1;
        int mx = mc.mouseX;
        int my = mc.mouseY;

        // Dims the whole game area behind the panel before drawing the panel and its border.
        g.drawBoxAlpha(0, 0, gw, gh, 0, 150);
        g.drawBox(x, y, pw, ph, 0x1A1C1E);
        g.drawBoxBorder(x, pw, y, ph, 0xC9A84C);

        String title = listMode ? "All Updates" : "Update";
        g.drawBoldString(title, x + 10, y + 16, 0xF2C14E, 1);

        int cb = touch ? 36 : 28;
        int ch = touch ? 22 : 18;
        int cx = x + pw - cb - 8;
        int cy = y + 6;
        // Hover is tested against the same rectangle that the click test uses below.
        boolean ch0 = !touch && hit(mx, my, cx, cy, cb, ch);
        g.drawBox(cx, cy, cb, ch, ch0 ? 0x3A2A1A : 0x2A2A2A);
        g.drawBoxBorder(cx, cb, cy, ch, 0xC9A84C);
        g.drawColoredStringCentered(cx + cb / 2, listMode ? "X" : "Back", 0xFFFFFF, 0, 0, cy + ch - 4);
        // The close or back button is tested before the body, and the early return skips body
        // drawing for this frame.
        if (click && hit(mx, my, cx, cy, cb, ch)) {
            // Mirror Escape: detail steps back to the list, list closes.
            if (listMode) {
                close();
            } else {
                listMode = true;
                bodyScroll = 0;
            }
            // Clearing the click stops the welcome screen under the overlay from also acting on
            // it.
            mc.mouseButtonClick = 0;
            return;
        }

        int innerY = y + 28;
        int innerH = ph - 40;
        int innerX = x + 8;
        int innerW = pw - 16;

        // Loading, failed and empty messages take precedence over the list, even when items from
        // an earlier load are still cached.
        int st = getState();
        if (st == STATE_LOADING) {
            g.drawString("Loading updates...", innerX, y + 48, 0xB4B0A6, 1);
        } else if (st == STATE_FAILED) {
            g.drawString("Updates are temporarily unavailable.", innerX, y + 48, 0xFF6666, 1);
            g.drawString("Try again in a moment.", innerX, y + 64, 0xB4B0A6, 0);
        } else if (st == STATE_EMPTY) {
            g.drawString("No published updates yet.", innerX, y + 48, 0xB4B0A6, 1);
        } else if (listMode) {
            drawList(g, innerX, innerY, innerW, innerH, click, mx, my, touch);
        } else {
            drawDetail(g, innerX, innerY, innerW, innerH, click, mx, my, touch);
        }

        // Any click during an open frame is consumed, including clicks outside the panel.
        if (click) {
            mc.mouseButtonClick = 0;
        }
    }

    /**
     * Rows are laid out top-down from y, and a click on a row selects it and switches to detail
     * mode for the next frame.
     */
    private void drawList(MudClientGraphics g, int x, int y, int w, int h,
                          boolean click, int mx, int my, boolean touch) {
        List<Item> all = getItems();
        int rowH = touch ? 34 : 28;
        // At least one row is shown; with the largest panel, h = 300 and rowH = 28 give 10 rows.
        int visible = Math.max(1, h / rowH);
        int max = Math.max(0, all.size() - visible);
        // The clamp runs first and the selection checks run after it, so the selected row always
        // ends up inside the window, e.g. selected 0 with listScroll 3 gives selected 3.
        listScroll = Math.min(listScroll, max);
        // Keep the selection inside the scrolled window.
        if (selected < listScroll) {
            selected = listScroll;
        }
        if (selected >= listScroll + visible) {
            selected = listScroll + visible - 1;
        }

        // Stops at whichever comes first, a full window or the end of the list.
        for (int i = 0; i < visible && listScroll + i < all.size(); i++) {
            int idx = listScroll + i;
            Item it = all.get(idx);
            int ry = y + i * rowH;
            // Rows are 2 pixels shorter than their pitch, which leaves a gap between highlight
            // boxes and hit areas.
            boolean hot = !touch && hit(mx, my, x, ry, w, rowH - 2);
            boolean sel = idx == selected;
            if (hot || sel) {
                g.drawBox(x, ry, w, rowH - 2, sel ? 0x2E3A28 : 0x262820);
            }
            // Date right-aligned; title left.
            String date = it.date.length() > 0 ? it.date : "";
            // The date width plus 8 is reserved on the right, and the title is truncated to the
            // remaining width.
            int dw = date.length() > 0 ? g.stringWidth(0, date) + 8 : 0;
            String t = fit(g, it.title, 1, w - dw - 8);
            g.drawString(t, x + 4, ry + 12, hot || sel ? 0xF2C14E : 0xE8E4DC, 1);
            if (dw > 0) {
                g.drawString(date, x + w - dw + 2, ry + 12, 0x9A958C, 0);
            }
            // A preview line fits only in the 34-pixel touch rows; the 28-pixel rows show the
            // title and date alone.
            if (it.summary.length() > 0 && rowH >= 32) {
                g.drawString(fit(g, it.summary, 0, w - 8), x + 4, ry + 25, 0x9A958C, 0);
            }
            // Clicking changes the mode while the loop keeps running, so rows after the clicked
            // one are still drawn this frame.
            if (click && hit(mx, my, x, ry, w, rowH - 2)) {
                selected = idx;
                listMode = false;
                bodyScroll = 0;
            }
        }
    }

    /**
     * Renders the selected item's title, date and wrapped body, clamping bodyScroll to the wrapped
     * line count.
     */
    private void drawDetail(MudClientGraphics g, int x, int y, int w, int h,
                            boolean click, int mx, int my, boolean touch) {
        List<Item> all = getItems();
        // If the cache was replaced and the selection no longer exists, the view drops back to the
        // list.
        if (selected < 0 || selected >= all.size()) {
            listMode = true;
            return;
        }
        Item it = all.get(selected);
        g.drawBoldString(fit(g, it.title, 1, w - 4), x, y + 12, 0xF2C14E, 1);
        int by = y + 28;
        if (it.date.length() > 0) {
            g.drawString(it.date, x, by, 0x9A958C, 0);
            by += 14;
        }
        // parse already copies the summary into an empty body, so the fixed text appears only when
        // both are empty.
        String body = it.body.length() > 0 ? it.body : (it.summary.length() > 0 ? it.summary : "No further details.");
        List<String> lines = wrap(g, body, 0, w - 4);
        int lineH = 13;
        // Visible lines are the space left below the date, in steps of 13 pixels, with at least
        // one.
        int vis = Math.max(1, (y + h - by) / lineH);
        int max = Math.max(0, lines.size() - vis);
        bodyScroll = Math.min(bodyScroll, max);
        for (int i = 0; i < vis && bodyScroll + i < lines.size(); i++) {
            g.drawString(lines.get(bodyScroll + i), x, by + i * lineH + 10, 0xE8E4DC, 0);
        }
        // Clicks inside the body are no-ops.
        if (click) {
            hit(mx, my, x, y, w, h);
        }
    }

    /** Truncate a string with an ellipsis to fit {@code maxWidth} pixels. */
    private static String fit(MudClientGraphics g, String text, int font, int maxWidth) {
        // Returns the text unchanged if it fits; otherwise it removes one character at a time
        // until the prefix plus "..." fits, e.g. "Patch notes" at 50 px might become "Patch...";
        // if nothing fits, only "..." is returned.
        if (text == null) {
            return "";
        }
        if (g.stringWidth(font, text) <= maxWidth) {
            return text;
        }
        int len = Math.max(1, text.length());
        // Each step measures the string again, so the cost grows with text length times string
        // measurement.
        while (len > 0 && g.stringWidth(font, text.substring(0, len) + "...") > maxWidth) {
            len--;
        }
        return len <= 0 ? "..." : text.substring(0, len) + "...";
    }

    /** Greedy word wrap for the detail body. */
    private static List<String> wrap(MudClientGraphics g, String text, int font, int maxWidth) {
        // Greedy wrap: each word joins the current line if the joined line still fits, otherwise
        // it starts a new line.
        List<String> out = new ArrayList<String>();
        if (text == null || text.length() == 0) {
            return out;
        }
        // The split is on single spaces only, so runs of spaces give empty words and other
        // whitespace stays inside words.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (g.stringWidth(font, candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                // A word wider than maxWidth is never broken; it takes a line of its own and
                // overflows it.
                if (line.length() > 0) {
                    out.add(line.toString());
                }
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
        return out;
    }

    /**
     * No-op while a fresh load or a pending request within its deadline exists; otherwise it
     * starts a new request and bumps generation so older replies are ignored.
     */
    public static void requestIfNeeded(final ClientPort port) {
        final int gen;
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // The now >= loadedAtMs check treats a clock that moved backwards as expired, forcing
            // a refetch.
            if (state == STATE_READY && now - loadedAtMs < CACHE_TTL_MS && now >= loadedAtMs) {
                return;
            }
            if (state == STATE_LOADING && now - requestedAtMs < REQUEST_DEADLINE_MS && now >= requestedAtMs) {
                return;
            }
            // The fetch is left outside the lock so a port that calls back synchronously can
            // re-enter accept without deadlock.
            if (port == null) {
                state = STATE_FAILED;
                return;
            }
            state = STATE_LOADING;
            requestedAtMs = now;
            generation++;
            gen = generation;
        }
        // A throw from the port is reported as a failed reply for this same generation.
        try {
            port.fetchWelcomeNews(FEED_URL, new WelcomeNews.Callback() {
                public void done(String body) {
                    accept(gen, body);
                }
            });
        } catch (Throwable ignored) {
            accept(gen, null);
        }
    }

    private static void accept(int requestGeneration, String body) {
        // Parsing runs before the lock is taken; null for either a missing body or malformed JSON
        // leads to STATE_FAILED.
        List<Item> parsed = body == null ? null : parse(body);
        synchronized (LOCK) {
            // A reply from a request that has been superseded or has timed out leaves the cache
            // untouched.
            if (requestGeneration != generation) {
                return; // stale request
            }
            // On failure the previous items are kept, but the state hides them until a later load
            // succeeds.
            if (parsed == null) {
                state = STATE_FAILED;
            } else if (parsed.isEmpty()) {
                items = parsed;
                loadedAtMs = System.currentTimeMillis();
                state = STATE_EMPTY;
            } else {
                items = parsed;
                loadedAtMs = System.currentTimeMillis();
                state = STATE_READY;
            }
        }
    }

    /**
     * Besides reading the state, it expires a loading request after its deadline, or at once if
     * the clock moved backwards. Both STATE_FAILED and the generation bump happen then.
     */
    public static int getState() {
        synchronized (LOCK) {
            if (state == STATE_LOADING) {
                long now = System.currentTimeMillis();
                if (now >= requestedAtMs && now - requestedAtMs < REQUEST_DEADLINE_MS) {
                    return state;
                }
                // Bumping generation here makes the late reply, if it ever arrives, stale in
                // accept.
                generation++;
                state = STATE_FAILED;
            }
            return state;
        }
    }

    /** Snapshot of the cached updates (empty when none/not loaded). */
    public static List<Item> getItems() {
        // A copy is returned so callers can index it without holding the lock while accept
        // replaces the list.
        synchronized (LOCK) {
            return new ArrayList<Item>(items);
        }
    }

    /**
     * Parse {@code {"items":[{"title":..,"date":..,"summary":..,"body":..}, ...]}}.
     * Tolerant of unknown keys and caps counts and lengths.
     * Returns null on malformed input.
     */
    static List<Item> parse(String json) {
        // A hand-written scanner: it finds the first "items" key and the next '[' after it, then
        // reads flat objects of string or scalar values.
        try {
            int key = json.indexOf("\"items\"");
            if (key < 0) {
                return null;
            }
            // The '[' is searched anywhere after the key, not checked to come right after the
            // colon.
            int open = json.indexOf('[', key);
            if (open < 0) {
                return null;
            }
            int idx = open + 1;
            List<Item> result = new ArrayList<Item>();
            int[] out = new int[1];
            // Untitled entries are skipped before they count, so up to 20 titled items are kept.
            while (result.size() < MAX_ITEMS) {
                idx = skipWs(json, idx);
                if (idx >= json.length()) {
                    break;
                }
                char c = json.charAt(idx);
                if (c == ']') {
                    break;
                }
                // Anything other than an object in the array makes the whole parse fail, not just
                // that entry.
                if (c != '{') {
                    return null;
                }
                idx++;
                String title = "";
                String date = "";
                String summary = "";
                String body = "";
                // Reads key/value pairs until '}'; commas are consumed by skipWs, so no separator
                // is required between pairs.
                while (true) {
                    idx = skipWs(json, idx);
                    if (idx >= json.length()) {
                        return null;
                    }
                    char ic = json.charAt(idx);
                    if (ic == '}') {
                        idx++;
                        break;
                    }
                    if (ic != '"') {
                        return null;
                    }
                    // readString reports the index after the closing quote through out[0].
                    out[0] = idx;
                    String k = readString(json, out);
                    if (k == null) {
                        return null;
                    }
                    // Whitespace and commas between the key and its colon are skipped.
                    idx = skipWs(json, out[0]);
                    if (idx >= json.length() || json.charAt(idx) != ':') {
                        return null;
                    }
                    idx = skipWs(json, idx + 1);
                    if (idx >= json.length()) {
                        return null;
                    }
                    String value;
                    if (json.charAt(idx) == '"') {
                        out[0] = idx;
                        value = readString(json, out);
                        if (value == null) {
                            return null;
                        }
                        idx = out[0];
                    } else {
                        // Non-string scalar: skip it.
                        while (idx < json.length() && json.charAt(idx) != ',' && json.charAt(idx) != '}') {
                            idx++;
                        }
                        // Numbers, booleans and null are dropped without changing any field;
                        // scanning stops at the next ',' or '}'.
                        continue;
                    }
                    if ("title".equals(k)) {
                        title = value;
                    } else if ("date".equals(k)) {
                        date = value;
                    } else if ("summary".equals(k)) {
                        summary = value;
                    } else if ("body".equals(k)) {
                        body = value;
                    }
                    // Other keys are ignored.
                }
                // e.g. {"title":"","body":"x"} gives an empty title, so that entry is dropped
                // while the rest are still parsed.
                String cleanTitle = WelcomeNews.sanitize(title, MAX_TITLE);
                if (cleanTitle.length() == 0) {
                    continue; // skip an item without a title
                }
                // The raw summary is copied before sanitizing, so the body then gets the wider
                // 1200 limit.
                if (body.length() == 0) {
                    body = summary; // fall back to the summary in the reader
                }
                result.add(new Item(
                        cleanTitle,
                        WelcomeNews.sanitize(date, MAX_DATE),
                        WelcomeNews.sanitize(summary, MAX_SUMMARY),
                        WelcomeNews.sanitize(body, MAX_BODY)));
            }
            // Reaching the end of the input without ']' still returns the items read so far.
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int skipWs(String j, int idx) {
        while (idx < j.length()) {
            char c = j.charAt(idx);
            // Commas count as whitespace so that item and pair separators vanish while scanning.
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == ',') {
                idx++;
            } else {
                return idx;
            }
        }
        return idx;
    }

    /**
     * Reads a quoted string starting at inOut[0]; returns null if no opening quote is there or the
     * closing quote is missing.
     */
    private static String readString(String j, int[] inOut) {
        int i = inOut[0];
        if (i >= j.length() || j.charAt(i) != '"') {
            return null;
        }
        i++;
        StringBuilder sb = new StringBuilder();
        while (i < j.length()) {
            // The index has already moved past the current character when the escape check runs.
            char c = j.charAt(i++);
            if (c == '"') {
                inOut[0] = i;
                return sb.toString();
            }
            if (c == '\\' && i < j.length()) {
                char n = j.charAt(i++);
                // Unknown escapes are dropped.
                switch (n) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    // Newline, carriage return and tab escapes become a space so the text stays on
                    // one line for wrapping.
                    case 'n':
                    case 'r':
                    case 't':
                        sb.append(' ');
                        break;
                    case 'u':
                        if (i + 4 <= j.length()) {
                            i += 4;
                            sb.append(' ');
                        }
                        break;
                }
            } else {
                sb.append(c);
            }
        }
        return null;
    }

    /**
     * Half-open test: the right and bottom edges are outside, so adjacent rows never share a
     * pixel.
     */
    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
