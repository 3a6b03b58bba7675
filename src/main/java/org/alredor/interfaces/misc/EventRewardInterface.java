/*
 * Turns marker-prefixed reward snapshots from the server into header fields plus claim, history
 * and staff lists, then draws them as a centered modal with tabs, a scrollable content pane and
 * four action buttons. applyServerMessage replaces the list state and makes the modal visible.
 * draw, called per frame, lays out the window, asks for a throttled refresh, renders, and on a
 * click runs handleClicks, which sends claim or refresh commands through mc. Drawing and
 * hit-testing each compute the same tab, row and button geometry, so the two must be changed
 * together.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Native modal for AlreDor Event Rewards v1 ({@link #MARKER} payloads from server).
 *
 * <ul>
 *   <li>Payload: {@code @@eventreward:v1@@} followed by tab-separated lines; '%' in the payload is treated as a line break.</li>
 *   <li>Row H: {@code H	viewMode	phase	activeEvent	activeFormat	pendingCount	claimableCount	lockedHint	flashMsg	places}.</li>
 *   <li>Row C: {@code C	claimId	place	itemId	amount	label	status	eventType	canClaim(0|1)}.</li>
 *   <li>Row R: {@code R	historyLine}. Row S: {@code S	flashMsg}. Staff: row B {@code B	auditLine}.</li>
 *   <li>Claim one: {@code event claimone <id> native}; claim all: {@code event claimall native}; refresh: {@code event claim native}.</li>
 * </ul>
 */
public final class EventRewardInterface {
    /**
     * Must be the entire first line (after trimming) of a payload, otherwise applyServerMessage
     * ignores the whole message.
     */
    public static final String MARKER = "@@eventreward:v1@@";

    private static final int WINDOW_WIDTH = 480;
    private static final int WINDOW_HEIGHT = 320;
    private static final int ROW_HEIGHT = 16;
    /**
     * Shared throttle window: unforced request calls and maybeAutoRefresh both compare the current
     * time against lastAutoRefreshMs using this gap.
     */
    private static final long AUTO_REFRESH_MS = 3_000L;

    private static final int TAB_CLAIMS = 0;
    private static final int TAB_HISTORY = 1;
    private static final int TAB_STAFF = 2;
    private static final String[] TAB_LABELS = {"CLAIMS", "HISTORY", "STAFF"};

    private final mudclient mc;

    /**
     * Index into TAB_LABELS; TAB_STAFF is only drawn and clickable while staffMode is set.
     */
    private int tab = TAB_CLAIMS;
    /**
     * First visible content line. scrollBy clamps only the lower bound, and drawContent clamps the
     * upper bound each frame against the current tab's line count.
     */
    private int scroll;
    /**
     * Indexes claims, not content lines; header rows above the claims are offset out using
     * contentHeaderRows.
     */
    private int selectedClaim;
    private boolean staffMode;
    /**
     * Zero means no throttle is active, so the next unforced request sends at once.
     */
    private long lastAutoRefreshMs;
    private boolean visible;
    /**
     * Position and size are recomputed by layout on every draw, and handleClicks reuses the values
     * from that frame.
     */
    private int x;
    private int y;
    private int windowWidth = WINDOW_WIDTH;
    private int windowHeight = WINDOW_HEIGHT;

    private String phase = "idle";
    private String eventType = "";
    private String format = "";
    private int pendingCount;
    private int claimableCount;
    private String lockedHint = "";
    private String flashText = "";
    private String places = "-/-/-";
    private final List<ClaimRow> claims = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    private final List<String> staffLines = new ArrayList<>();

    public EventRewardInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    public void close() {
        visible = false;
        // Resetting the timestamp lets the first refresh after the modal is shown again go out
        // without waiting.
        lastAutoRefreshMs = 0L;
    }

    public boolean keyDown(int keyCode) {
        if (!visible) {
            return false;
        }
        // Escape
        if (keyCode == 27) {
            close();
            return true;
        }
        // 'r' / 'R'
        if (keyCode == 114 || keyCode == 82) {
            request(true);
            return true;
        }
        // Arrow up
        if (keyCode == 38) {
            scrollBy(-1);
            return true;
        }
        // Arrow down
        if (keyCode == 40) {
            scrollBy(1);
            return true;
        }
        return false;
    }

    public void scrollBy(int notches) {
        if (!visible || notches == 0) {
            return;
        }
        // An upper bound is unknown here because it depends on the active tab's rows; drawContent
        // pulls scroll back down on the next frame.
        scroll = Math.max(0, scroll + notches);
    }

    /**
     * Asks the server for a fresh reward snapshot; unforced calls are throttled.
     */
    public void request(boolean force) {
        long now = System.currentTimeMillis();
        // Example: last request at 10000 ms, unforced call at 12000 ms gives 2000 < 3000 and is
        // skipped, while one at 13000 ms is sent. Forced calls always send and restart the window.
        if (!force && lastAutoRefreshMs > 0 && now - lastAutoRefreshMs < AUTO_REFRESH_MS) {
            return;
        }
        // Stamped before sending, so per-frame calls stay quiet for the window even if no reply
        // arrives.
        lastAutoRefreshMs = now;
        mc.sendCommandString("event claim native");
    }

    public void applyServerMessage(String raw) {
        if (raw == null) {
            return;
        }
        // Maps '%' and every CR/LF form to '\n' so the marker and rows split the same way; as a
        // result no field can contain a literal '%'.
        String normalized = raw.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n", -1);
        // A rejected message leaves the previous state and visibility untouched.
        if (lines.length < 2 || !MARKER.equals(lines[0].trim())) {
            return;
        }
        // Lists and flash text are cleared for each accepted payload, but phase, counts, places
        // and staffMode keep their old values if the payload has no H row.
        claims.clear();
        history.clear();
        staffLines.clear();
        flashText = "";
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Limit -1 keeps empty trailing columns, so a row whose last field is empty still
            // passes the column-count checks below.
            String[] cols = line.split("\t", -1);
            if (cols.length == 0) {
                continue;
            }
            String tag = cols[0];
            // Rows with an unknown tag or too few columns are dropped without notice.
            if ("H".equals(tag) && cols.length >= 10) {
                staffMode = "staff".equalsIgnoreCase(cols[1]);
                phase = cols[2];
                eventType = cols[3];
                format = cols[4];
                pendingCount = parseInt(cols[5]);
                claimableCount = parseInt(cols[6]);
                lockedHint = cols[7];
                flashText = cols[8];
                places = cols[9];
            } else if ("C".equals(tag) && cols.length >= 9) {
                ClaimRow row = new ClaimRow();
                row.claimId = cols[1];
                row.place = parseInt(cols[2]);
                row.itemId = parseInt(cols[3]);
                row.amount = parseLong(cols[4]);
                row.label = cols[5];
                row.status = cols[6];
                row.eventType = cols[7];
                // Only the exact string "1" makes a row claimable; anything else, including
                // "true", is treated as locked.
                row.canClaim = "1".equals(cols[8]);
                claims.add(row);
            } else if ("R".equals(tag) && cols.length >= 2) {
                history.add(cols[1]);
            } else if ("B".equals(tag) && cols.length >= 2) {
                staffLines.add(cols[1]);
            } else if ("S".equals(tag) && cols.length >= 2) {
                // Flash text comes from whichever H or S row appears last in the payload.
                flashText = cols[1];
            }
        }
        // Keeps the selection in range when the list shrinks: selected 4 with 2 claims becomes 1,
        // and an empty list gives 0.
        if (selectedClaim >= claims.size()) {
            selectedClaim = Math.max(0, claims.size() - 1);
        }
        visible = true;
        // A fresh snapshot restarts the throttle so the next draw does not immediately ask again.
        lastAutoRefreshMs = System.currentTimeMillis();
        // Without this, a former staff view would stay on a tab that drawTabs no longer shows.
        if (!staffMode && tab == TAB_STAFF) {
            tab = TAB_CLAIMS;
        }
        mc.releaseFightPrepOverlaysForModal();
    }

    public void draw() {
        if (!visible) {
            return;
        }
        // Layout runs before any drawing and clicks are handled last, so hit tests use this
        // frame's geometry.
        maybeAutoRefresh();
        layout();
        MudClientGraphics graphics = mc.getSurface();
        if (Config.isAndroid()) {
            graphics.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0, 120);
        }
        graphics.drawBoxAlpha(x, y, windowWidth, windowHeight, 0x333333, 255);
        graphics.drawBoxAlpha(x + 4, y + 4, windowWidth - 8, windowHeight - 8, 0x1A1A1A, 245);
        graphics.drawBoxBorder(x + 4, windowWidth - 8, y + 4, windowHeight - 8, 0xFFCC00);
        graphics.drawColoredStringCentered(x + windowWidth / 2, "AlreDor Event Rewards", 0xFFCC00, 0, 1, y + 18);
        String subtitle = phaseLabel(phase) + " \u00b7 places " + places + " \u00b7 pending " + pendingCount + "/" + claimableCount;
        graphics.drawColoredStringCentered(x + windowWidth / 2, fit(graphics, subtitle, windowWidth - 24), 0xE0D8C0, 0, 0, y + 32);
        drawTabs(graphics);
        drawContent(graphics);
        drawActions(graphics);
        // Desktop reacts only to click value 1, while Android accepts any nonzero click.
        if (mc.getMouseClick() == 1 || (Config.isAndroid() && mc.getMouseClick() != 0)) {
            handleClicks();
        }
    }

    private void drawTabs(MudClientGraphics g) {
        int ty = y + 42;
        int tx = x + 10;
        // STAFF is the last label, so dropping the final entry hides it for non-staff views.
        int count = staffMode ? TAB_LABELS.length : TAB_LABELS.length - 1;
        // Example: width 480 with three tabs gives 456/3 = 152 pixels each, with two tabs 228; the
        // 70-pixel floor only applies to very narrow windows.
        int tw = Math.max(70, (windowWidth - 24) / count);
        for (int t = 0; t < count; t++) {
            boolean active = tab == t;
            g.drawBoxAlpha(tx, ty, tw - 2, ROW_HEIGHT, active ? 0x584B30 : 0x2A2418, 230);
            g.drawBoxBorder(tx, tw - 2, ty, ROW_HEIGHT, active ? 0xFFCC00 : 0x8C7440);
            g.drawColoredStringCentered(tx + (tw - 2) / 2, TAB_LABELS[t], active ? 0xFFFFFF : 0xE0D8C0, 0, 0, ty + 12);
            tx += tw;
        }
    }

    private void drawContent(MudClientGraphics g) {
        int cx = x + 12;
        int cy = y + 66;
        int cw = windowWidth - 24;
        // Subtracting 118 leaves room for the title, tabs and button bar; at height 320 the pane
        // is 202 pixels, or 12 rows of 16.
        int ch = windowHeight - 118;
        g.drawBoxAlpha(cx, cy, cw, ch, 0x121212, 220);
        g.drawBoxBorder(cx, cw, cy, ch, 0x8C7440);

        List<String> lines = contentRows();
        int visibleRows = Math.max(1, ch / ROW_HEIGHT);
        // Example: 20 lines with 12 visible rows allows scroll up to 8.
        int max = Math.max(0, lines.size() - visibleRows);
        if (scroll > max) {
            scroll = max;
        }
        int off = contentHeaderRows();
        for (int i = 0; i + scroll < lines.size() && i < visibleRows; i++) {
            int idx = i + scroll;
            // Claim rows follow the header rows, so map the line index back to a claim index
            int claimIdx = idx - off;
            boolean selected = tab == TAB_CLAIMS && claimIdx >= 0 && claimIdx < claims.size() && claimIdx == selectedClaim;
            int color = selected ? 0xFFFFFF : 0xE0D8C0;
            if (selected) {
                // Highlight uses the same y + 68 + i * ROW_HEIGHT band that handleClicks tests for
                // row clicks.
                g.drawBoxAlpha(x + 13, y + 68 + i * ROW_HEIGHT, windowWidth - 26, ROW_HEIGHT, 0x584B30, 160);
            }
            g.drawString(fit(g, lines.get(idx), windowWidth - 32), x + 16, y + 78 + i * ROW_HEIGHT, color, 0);
        }
    }

    /**
     * Header lines on the claims tab must match contentHeaderRows exactly, or selection
     * highlighting and row clicks land on the wrong claim.
     */
    private List<String> contentRows() {
        List<String> rows = new ArrayList<>();
        if (tab == TAB_CLAIMS) {
            if (flashText != null && flashText.length() > 0) {
                rows.add(flashText);
            }
            if (lockedHint != null && lockedHint.length() > 0) {
                rows.add(lockedHint);
            }
            if (eventType != null && eventType.length() > 0) {
                rows.add("Tracking: " + eventType + (format != null && format.length() > 0 ? " / " + format : ""));
            }
            if (claims.isEmpty()) {
                rows.add("No pending rewards.");
            } else {
                for (int i = 0; i < claims.size(); i++) {
                    ClaimRow row = claims.get(i);
                    String badge = row.canClaim ? "[OK] " : "[--] ";
                    // Example: place 1 shows "1st", 3 shows "3rd", 4 shows "#4" and an unparsed 0
                    // shows "#0".
                    String place = row.place == 1 ? "1st" : row.place == 2 ? "2nd" : row.place == 3 ? "3rd" : "#" + row.place;
                    rows.add(badge + place + " \u00b7 " + row.label + (row.canClaim ? "" : " (locked)"));
                }
            }
        } else if (tab == TAB_HISTORY) {
            if (history.isEmpty()) {
                rows.add("No recent claim history.");
            } else {
                rows.addAll(history);
            }
        } else if (tab == TAB_STAFF && staffMode) {
            if (staffLines.isEmpty()) {
                rows.add("No staff audit lines.");
            } else {
                rows.addAll(staffLines);
            }
            rows.add("");
            rows.add("::event inspect [player] \u00b7 ::event reloadpools");
        }
        return rows;
    }

    private void drawActions(MudClientGraphics g) {
        int ay = y + windowHeight - 42;
        String[] labels = {"Claim", "Claim All", "Refresh", "Close"};
        // Example: width 480 gives 444/4 = 111 pixels per button, width 300 gives 66.
        int bw = Math.max(56, (windowWidth - 36) / 4);
        int ax = x + 10;
        for (String label : labels) {
            button(g, ax, ay, bw, 22, label);
            ax += bw + 4;
        }
    }

    private void handleClicks() {
        int mx = mc.getMouseX();
        int my = mc.getMouseY();
        // Consumes the click so it is handled once and not seen again by later code.
        mc.setMouseClick(0);

        // Repeats drawTabs' geometry so the clickable areas match the drawn tabs; a tab click
        // resets scroll and stops further handling.
        int ty = y + 42;
        int tx = x + 10;
        int count = staffMode ? TAB_LABELS.length : TAB_LABELS.length - 1;
        int tw = Math.max(70, (windowWidth - 24) / count);
        for (int t = 0; t < count; t++) {
            if (inBox(tx, ty, tw - 2, ROW_HEIGHT)) {
                tab = t;
                scroll = 0;
                return;
            }
            tx += tw;
        }

        // Row selection is only possible on the claims tab, and a matched row returns before the
        // buttons are tested.
        if (tab == TAB_CLAIMS) {
            int cx = x + 12;
            int cw = windowWidth - 24;
            int visibleRows = Math.max(1, (windowHeight - 118) / ROW_HEIGHT);
            int off = contentHeaderRows();
            for (int i = 0; i < visibleRows; i++) {
                // Maps a visible row back to a claim index; header rows give a negative index and
                // are skipped.
                int idx = i + scroll - off;
                if (idx < 0 || idx >= claims.size()) {
                    continue;
                }
                if (inBox(cx, y + 68 + i * ROW_HEIGHT, cw, ROW_HEIGHT)) {
                    selectedClaim = idx;
                    return;
                }
            }
        }

        int ay = y + windowHeight - 42;
        int bw = Math.max(56, (windowWidth - 36) / 4);
        int bx = x + 10;
        // Button order follows the labels in drawActions: 0 Claim, 1 Claim All, 2 Refresh, 3
        // Close.
        for (int i = 0; i < 4; i++) {
            if (inBox(bx, ay, bw, 22)) {
                if (i == 3) {
                    close();
                } else if (i == 2) {
                    request(true);
                } else if (i == 1) {
                    mc.sendCommandString("event claimall native");
                } else {
                    // If the selected row is locked or out of range, the first claimable row is
                    // used, and with none claimable the click falls back to claiming all.
                    ClaimRow row = selectedClaimable();
                    if (row != null) {
                        mc.sendCommandString("event claimone " + row.claimId + " native");
                    } else {
                        mc.sendCommandString("event claimall native");
                    }
                }
                return;
            }
            bx += bw + 4;
        }
    }

    /**
     * Counts the same three conditions contentRows uses for its header lines on the claims tab.
     */
    private int contentHeaderRows() {
        int n = 0;
        if (flashText != null && flashText.length() > 0) {
            n++;
        }
        if (lockedHint != null && lockedHint.length() > 0) {
            n++;
        }
        if (eventType != null && eventType.length() > 0) {
            n++;
        }
        return n;
    }

    /**
     * Prefers the selected row when it can be claimed, then the first claimable row in list order,
     * else null.
     */
    private ClaimRow selectedClaimable() {
        if (selectedClaim >= 0 && selectedClaim < claims.size()) {
            ClaimRow row = claims.get(selectedClaim);
            if (row != null && row.canClaim) {
                return row;
            }
        }
        for (ClaimRow row : claims) {
            if (row != null && row.canClaim) {
                return row;
            }
        }
        return null;
    }

    private void maybeAutoRefresh() {
        long now = System.currentTimeMillis();
        if (lastAutoRefreshMs > 0 && now - lastAutoRefreshMs < AUTO_REFRESH_MS) {
            return;
        }
        // Unforced, so calls made every frame send at most once per AUTO_REFRESH_MS window.
        request(false);
    }

    private void layout() {
        // Example: game width 800 gives min(480, 788) = 480; width 350 gives 338; width 200 still
        // gives 300, and x is then held at 0.
        windowWidth = Math.min(WINDOW_WIDTH, Math.max(300, mc.getGameWidth() - 12));
        windowHeight = Math.min(WINDOW_HEIGHT, Math.max(240, mc.getGameHeight() - 12));
        x = Math.max(0, (mc.getGameWidth() - windowWidth) / 2);
        y = Math.max(0, (mc.getGameHeight() - windowHeight) / 2);
    }

    private void button(MudClientGraphics g, int bx, int by, int bw, int bh, String label) {
        // Hover is read from the live mouse position, using the same box the click test uses.
        boolean hover = inBox(bx, by, bw, bh);
        g.drawBoxAlpha(bx, by, bw, bh, hover ? 0x584B30 : 0x302A24, 220);
        g.drawBoxBorder(bx, bw, by, bh, hover ? 0xFFCC00 : 0x8C7440);
        g.drawColoredStringCentered(bx + bw / 2, label, hover ? 0xFFFFFF : 0xE0D8C0, 0, 0, by + bh / 2 + 4);
    }

    private boolean inBox(int bx, int by, int bw, int bh) {
        int mx = mc.getMouseX();
        int my = mc.getMouseY();
        // Half-open box: a point on the right or bottom edge is outside.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /**
     * Any unrecognised phase, including the default "idle", is shown as "Idle".
     */
    private static String phaseLabel(String phase) {
        if ("live".equals(phase)) {
            return "Event live";
        }
        if ("claimable".equals(phase)) {
            return "Rewards ready";
        }
        if ("locked".equals(phase)) {
            return "Awaiting unlock";
        }
        return "Idle";
    }

    /**
     * Drops one trailing character at a time, re-measuring each time, until the text fits; at
     * least one character is always kept and no ellipsis is added.
     */
    private static String fit(MudClientGraphics g, String text, int width) {
        if (text == null) {
            return "";
        }
        if (g.stringWidth(0, text) <= width) {
            return text;
        }
        String out = text;
        while (out.length() > 1 && g.stringWidth(0, out) > width) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }

    /**
     * Blank or unparseable input gives 0, so one bad numeric field does not stop the rest of the
     * payload from being read.
     */
    private static int parseInt(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * One parsed C row; place, label and canClaim make up its displayed line, and claimId is sent
     * in the claimone command.
     */
    private static final class ClaimRow {
        String claimId = "";
        int place;
        int itemId;
        long amount;
        String label = "";
        String status = "";
        String eventType = "";
        boolean canClaim;
    }
}
