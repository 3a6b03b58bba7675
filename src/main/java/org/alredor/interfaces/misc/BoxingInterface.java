/*
 * Client-side window and on-screen countdowns for a boxing event, fed by tab-separated text from
 * the server. applyServerMessage reads a snapshot that starts with a marker line. It stores the
 * fields and line lists, shows the window and pushes rule locks to the client.
 * applyStartCountdownMessage separately tracks a start countdown tagged with a generation number.
 * Each frame the client calls draw: when the window is hidden it paints banners and the start
 * tile, and when shown it lays out the window, draws tabs, rows and buttons, and routes a pending
 * click. request sends the refresh command, throttled through lastAutoRefreshMs, which both
 * sending and receiving a snapshot reset.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Parsing and drawing read and write the same plain fields with no synchronization.
 */
public final class BoxingInterface {
    /**
     * The first line of a snapshot must equal this after trimming, or applyServerMessage ignores
     * the whole message.
     */
    public static final String MARKER = "@@boxing:v1@@";
    /**
     * Prefix of start-countdown lines; the rest is a tab-separated command, SET or CLEAR, plus an
     * optional gen= token.
     */
    public static final String START_CD_MARKER = "@@boxingstartcd:v1@@";

    /**
     * Tab indices are also positions in TAB_LABELS and the left-to-right order in which tabs are
     * drawn and hit-tested. TAB_HOST must stay last, because non-host users get only the first
     * length-1 labels.
     */
    private static final int TAB_STATUS = 0;
    private static final int TAB_MATCHES = 1;
    private static final int TAB_BRACKET = 2;
    private static final int TAB_RULES = 3;
    private static final int TAB_HOST = 4;
    private static final String[] TAB_LABELS = { "STATUS", "MATCHES", "BRACKET", "RULES", "HOST" };

    /**
     * Upper bounds on window size; layout shrinks toward 320x260 minimums on smaller game views.
     */
    private static final int WINDOW_WIDTH = 520;
    private static final int WINDOW_HEIGHT = 360;
    private static final int ROW_HEIGHT = 16;
    /**
     * Minimum gap between automatic refresh requests; manual requests ignore it.
     */
    private static final long AUTO_REFRESH_MS = 3000L;

    private final mudclient mc;

    private boolean visible;
    private int x;
    private int y;
    private int tab = TAB_STATUS;
    private int scroll;
    /**
     * Time of the last refresh sent or snapshot received; 0 lifts the throttle, so the next
     * automatic request goes out at once.
     */
    private long lastAutoRefreshMs;
    /**
     * Absolute end time of the event-start countdown; 0 or any past value hides the tile.
     */
    private long eventStartUntilMs;
    /**
     * Highest generation accepted from start-countdown lines; -1 means none yet, so the first
     * tagged line is never treated as stale.
     */
    private long eventStartGen = -1L;

    private boolean hostMode;
    private String modeKey = "";
    private String modeName = "Boxing";
    private String phase = "idle";
    private boolean queueOpen;
    private boolean eventActive;
    private int queueSize;
    private int matchCount;
    private int roundId;
    private int prepSec;          // next-round countdown
    private int queueSec;         // seconds until next round for queued fighters
    private int matchPrepSec;     // live match-ready countdown
    /**
     * The previous snapshot's in-fight flag, kept so the popup fires only on a false-to-true
     * change.
     */
    private boolean previousInFight;
    private boolean inFight;
    /**
     * Banner end times are absolute wall-clock millis set at parse time, so banners keep counting
     * down between snapshots.
     */
    private long fightPopupUntilMs;
    private long prepBannerUntilMs;
    private long queueBannerUntilMs;
    private long matchPrepBannerUntilMs;
    private boolean autoRounds;
    private int survivors;
    private int spectators;
    private String youState = "Idle";
    private String userRank = "User";
    private String standingRank = "-";
    private String rulesText = "";
    private String equipText = "";
    private String afkText = "";
    private String flashText = "";
    /**
     * Cleared at the start of each snapshot, so every message fully replaces these lists.
     */
    private final List<String> matchLines = new ArrayList<String>();
    private final List<String> queueNames = new ArrayList<String>();
    private final List<String> bracketLines = new ArrayList<String>();
    private final List<String> resultLines = new ArrayList<String>();

    /**
     * Recomputed by layout on each visible frame.
     */
    private int windowWidth = WINDOW_WIDTH;
    private int windowHeight = WINDOW_HEIGHT;

    public BoxingInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Clearing lastAutoRefreshMs lifts the throttle, so the next automatic request is sent at
     * once.
     */
    public void close() {
        visible = false;
        lastAutoRefreshMs = 0L;
    }

    /** Consumes @@boxingstartcd:v1@@ wire lines. */
    public boolean applyStartCountdownMessage(final String message) {
        // Returns false only for lines that are not start-countdown lines, so the caller can offer
        // them to other handlers; any marked line, even malformed, returns true as consumed.
        if (message == null || !message.startsWith(START_CD_MARKER)) {
            return false;
        }
        final String body = message.substring(START_CD_MARKER.length()).trim();
        if (body.length() == 0) {
            return true;
        }
        final String[] fields = body.split("\t");
        if (fields.length < 1) {
            return true;
        }
        final String cmd = fields[0].trim();
        // The generation may sit in any field after the command; it is -1 when absent or not a
        // number.
        long incomingGen = readGenToken(fields);
        if ("CLEAR".equalsIgnoreCase(cmd)) {
            // A CLEAR older than the latest accepted generation is dropped. For example, with
            // eventStartGen 5, CLEAR gen=4 is ignored, while gen=5 or an untagged CLEAR clears the
            // tile.
            if (incomingGen >= 0L && eventStartGen >= 0L && incomingGen < eventStartGen) {
                return true;
            }
            eventStartUntilMs = 0L;
            if (incomingGen >= 0L) {
                eventStartGen = incomingGen;
            }
            return true;
        }
        // SET needs the seconds in the second field. For example, SET, 90, gen=7 puts the deadline
        // 90 s from now and records generation 7. A negative count is consumed with no change, and
        // non-numeric text parses as 0, giving a deadline of now.
        if ("SET".equalsIgnoreCase(cmd) && fields.length >= 2) {
            final int sec = parseInt(fields[1]);
            if (sec < 0) {
                return true;
            }
            if (incomingGen >= 0L && eventStartGen >= 0L && incomingGen < eventStartGen) {
                return true;
            }
            if (incomingGen >= 0L) {
                eventStartGen = incomingGen;
            }
            // Stored as an absolute deadline, so the tile counts down without further messages.
            eventStartUntilMs = System.currentTimeMillis() + Math.max(0, sec) * 1000L;
            return true;
        }
        // Unknown commands are still reported as consumed.
        return true;
    }

    public boolean hasEventStartCountdown() {
        return eventStartUntilMs > System.currentTimeMillis();
    }

    public void clearEventStartCountdown() {
        eventStartUntilMs = 0L;
    }

    /**
     * Returns true when the key was used so the caller can stop passing it on. No key is used
     * while hidden; one code closes the window, R in either case forces a refresh, and two codes
     * scroll by one row.
     */
    public boolean keyDown(final int keyCode) {
        if (!visible) {
            return false;
        }
        if (keyCode == 27) {
            close();
            return true;
        }
        if (keyCode == 'R' || keyCode == 'r') {
            request(true);
            return true;
        }
        if (keyCode == 38) {
            scrollBy(-1);
            return true;
        }
        if (keyCode == 40) {
            scrollBy(1);
            return true;
        }
        return false;
    }

    /**
     * Only the lower bound is clamped here; drawContent clamps the upper bound against the row
     * count on the next frame.
     */
    public void scrollBy(final int delta) {
        if (visible && delta != 0) {
            scroll = Math.max(0, scroll + delta);
        }
    }

    /**
     * Automatic calls within AUTO_REFRESH_MS of the last send or snapshot are dropped. With the
     * last send at 10000, a call at 12500 is skipped and one at 13000 sends. Manual calls always
     * send and restart the interval.
     */
    public void request(final boolean manual) {
        final long now = System.currentTimeMillis();
        if (!manual && lastAutoRefreshMs > 0L && now - lastAutoRefreshMs < AUTO_REFRESH_MS) {
            return;
        }
        lastAutoRefreshMs = now;
        mc.sendCommandString("boxing native");
    }

    /**
     * Turns '%' as well as CR and CRLF into newlines, so any of them separates records. The -1
     * limit keeps empty pieces, which the loop then skips.
     */
    public void applyServerMessage(final String message) {
        if (message == null) {
            return;
        }
        final String normalized = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
        final String[] lines = normalized.split("\n", -1);
        // A message with fewer than two lines, or without the exact marker first, is ignored and
        // changes nothing.
        if (lines.length < 2 || !MARKER.equals(lines[0].trim())) {
            return;
        }
        matchLines.clear();
        queueNames.clear();
        bracketLines.clear();
        resultLines.clear();
        // flashText is reset too, so it survives only if this snapshot's H or S record sets it; a
        // later S record overrides the value from H.
        flashText = "";
        for (int i = 1; i < lines.length; i++) {
            final String line = lines[i];
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Each record starts with its kind code; records too short for their kind, or of
            // unknown kind, are skipped silently.
            final String[] parts = line.split("\t", -1);
            if (parts.length < 1) {
                continue;
            }
            final String kind = parts[0];
            // Header record: fields 1 to 18 are required, while 19 to 25 are optional and fall
            // back to defaults, so shorter headers still parse.
            if ("H".equals(kind) && parts.length >= 19) {
                hostMode = "host".equalsIgnoreCase(parts[1]);
                modeKey = parts[2];
                modeName = parts[3];
                phase = parts[4];
                queueOpen = "1".equals(parts[5]);
                eventActive = "1".equals(parts[6]);
                queueSize = parseInt(parts[7]);
                matchCount = parseInt(parts[8]);
                roundId = parseInt(parts[9]);
                prepSec = parseInt(parts[10]);
                autoRounds = "1".equals(parts[11]);
                survivors = parseInt(parts[12]);
                spectators = parseInt(parts[13]);
                youState = parts[14];
                rulesText = parts[15];
                equipText = parts[16];
                afkText = parts[17];
                flashText = parts.length > 18 ? parts[18] : "";
                // Empty rank fields keep the display defaults instead of showing blanks.
                userRank = parts.length > 19 && parts[19].length() > 0 ? parts[19] : "User";
                standingRank = parts.length > 20 && parts[20].length() > 0 ? parts[20] : "-";
                // Countdowns are clamped at zero, so a negative or non-numeric value just hides
                // its banner.
                prepSec = Math.max(0, prepSec);
                queueSec = Math.max(0, parts.length > 21 ? parseInt(parts[21]) : 0);
                matchPrepSec = Math.max(0, parts.length > 22 ? parseInt(parts[22]) : 0);
                // The popup fires only on entering a fight; a run of snapshots that all report
                // in-fight shows it once.
                final boolean nowInFight = parts.length > 23 && "1".equals(parts[23]);
                if (nowInFight && !previousInFight) {
                    triggerFightNowPopup();
                }
                previousInFight = nowInFight;
                inFight = nowInFight;
                // Any state other than Idle, Spectator or Spectating counts as taking part,
                // compared without case, so for example Queued qualifies.
                final boolean joinedEvent = youState != null && !"Idle".equalsIgnoreCase(youState)
                        && !"Spectator".equalsIgnoreCase(youState) && !"Spectating".equalsIgnoreCase(youState);
                final boolean lockCombat = parts.length > 24 && "1".equals(parts[24]);
                final boolean lockMagic = parts.length > 25 && "1".equals(parts[25]);
                boolean combatLocked;
                boolean magicLocked;
                // Explicit lock flags are used only when both are present. Otherwise both locks
                // follow the mode: off for ono123, on for every other mode key.
                if (parts.length > 25) {
                    combatLocked = lockCombat;
                    magicLocked = lockMagic;
                } else {
                    final boolean flat123 = "ono123".equalsIgnoreCase(modeKey);
                    combatLocked = !flat123;
                    magicLocked = !flat123;
                }
                // Rules mode is 1 for ono123 and 2 for combat123 or 3s. It is 0 for other keys, or
                // when the player has not joined an active event, and is sent to the client with
                // both lock flags.
                int rulesMode = 0;
                if (eventActive && joinedEvent) {
                    if ("ono123".equalsIgnoreCase(modeKey)) {
                        rulesMode = 1;
                    } else if ("combat123".equalsIgnoreCase(modeKey) || "3s".equalsIgnoreCase(modeKey)) {
                        rulesMode = 2;
                    }
                }
                mc.setBoxingRulesLockMode(rulesMode, magicLocked, combatLocked);
                // Each count becomes an absolute banner deadline, or 0 to hide the banner; for
                // example, queueSec 12 at now 50000 gives 62000.
                final long nowMs = System.currentTimeMillis();
                if (prepSec > 0) {
                    prepBannerUntilMs = nowMs + prepSec * 1000L;
                } else {
                    prepBannerUntilMs = 0L;
                }
                if (queueSec > 0) {
                    queueBannerUntilMs = nowMs + queueSec * 1000L;
                } else {
                    queueBannerUntilMs = 0L;
                }
                if (matchPrepSec > 0) {
                    matchPrepBannerUntilMs = nowMs + matchPrepSec * 1000L;
                } else {
                    matchPrepBannerUntilMs = 0L;
                }
                // A fully idle event (no event, registration closed, phase idle) wipes every
                // banner, the popup and fight tracking. It then resets rule locks through the
                // one-argument overload, after the call above.
                if (!eventActive && !queueOpen && "idle".equalsIgnoreCase(phase)) {
                    prepBannerUntilMs = 0L;
                    queueBannerUntilMs = 0L;
                    matchPrepBannerUntilMs = 0L;
                    fightPopupUntilMs = 0L;
                    previousInFight = false;
                    inFight = false;
                    mc.setBoxingRulesLockMode(0);
                }
            } else if ("M".equals(kind) && parts.length >= 6) {
                final String status = parts[4];
                final boolean unopposed = "1".equals(parts[5]);
                matchLines.add("Ring " + parts[1] + ": " + parts[2] + " vs " + parts[3]
                        + (unopposed ? " (bye)" : "") + ("fighting".equals(status) ? " · fighting" : " · ready"));
            } else if ("Q".equals(kind) && parts.length >= 2) {
                // Queue, bracket and result records each add their second field as one display
                // line, in message order.
                queueNames.add(parts[1]);
            } else if ("B".equals(kind) && parts.length >= 2) {
                bracketLines.add(parts[1]);
            } else if ("R".equals(kind) && parts.length >= 2) {
                resultLines.add(parts[1]);
            } else if ("S".equals(kind) && parts.length >= 2) {
                flashText = parts[1];
            }
        }
        // Shows the window after each valid snapshot unless a duel dialog is open; in that case
        // the data still updates and visibility is left as it was.
        if (!mc.isDuelDialogOpen()) {
            visible = true;
        }
        // Counts the snapshot as a refresh, so auto-refresh then waits a full interval.
        lastAutoRefreshMs = System.currentTimeMillis();
        // Leaving host mode moves the user off the host tab, which is no longer drawn.
        if (!hostMode && tab == TAB_HOST) {
            tab = TAB_STATUS;
        }
    }

    /**
     * The popup lasts 3.5 s from this call and is drawn by both draw paths until then.
     */
    public void triggerFightNowPopup() {
        fightPopupUntilMs = System.currentTimeMillis() + 3500L;
    }

    /**
     * Draws nothing unless the start deadline is still ahead.
     */
    public void drawEventStartTimerTile() {
        final long now = System.currentTimeMillis();
        if (eventStartUntilMs <= now) {
            return;
        }
        final MudClientGraphics g = mc.getSurface();
        // Seconds left are rounded up and never shown below 1; for example, 1200 ms left gives
        // (1200+999)/1000 = 2.
        final int secLeft = (int) Math.max(1L, (eventStartUntilMs - now + 999L) / 1000L);
        final String mode = modeName == null || modeName.length() == 0 ? "Boxing" : modeName;
        final String timerText = formatDurationLabel(secLeft);
        final int titleWidth = g.stringWidth(0, mode);
        final int timerWidth = g.stringWidth(1, timerText);
        final int labelWidth = g.stringWidth(0, "until start");
        // Title width plus padding is clamped to 112..148, then widened if the timer or label
        // needs more. For example, a 140 px title gives min(148, 156) = 148, and a 150 px timer
        // then widens it to 166.
        final int w = Math.max(Math.max(Math.min(148, Math.max(112, titleWidth + 16)), timerWidth + 16), labelWidth + 16);
        final int h = 52;
        final int tx = 4;
        // The tile's top offset is larger on Android.
        final int ty = Config.isAndroid() ? 52 : 36;
        g.drawBoxAlpha(tx, ty, w, h, 0x111820, 230);
        g.drawBoxBorder(tx, w, ty, h, 0xFFCC00);
        g.drawColoredStringCentered(tx + w / 2, mode, 0xFFCC00, 0, 0, ty + 13);
        g.drawColoredStringCentered(tx + w / 2, timerText, 0xFFFFFF, 0, 1, ty + 31);
        g.drawColoredStringCentered(tx + w / 2, "until start", 0xB9C0CC, 0, 0, ty + 46);
    }

    /**
     * Draws the popup first, then the start tile; a running start countdown hides the other
     * banners. It also stops before the strip banners if the window is visible, and shows at most
     * one of match-prep, prep and queue, in that priority.
     */
    public void drawPrepBanner() {
        final long now = System.currentTimeMillis();
        final MudClientGraphics g = mc.getSurface();
        if (fightPopupUntilMs > now) {
            final int bw = 200;
            final int bx = (mc.getGameWidth() - bw) / 2;
            final int by = Math.max(28, mc.getGameHeight() / 5);
            final int bh = 38;
            g.drawBoxAlpha(bx, by, bw, bh, 0x8A0000, 240);
            g.drawBoxBorder(bx, bw, by, bh, 0xFFCC00);
            g.drawColoredStringCentered(bx + bw / 2, "FIGHT NOW!", 0xFFFF00, 0, 1, by + 26);
        }
        drawEventStartTimerTile();
        if (eventStartUntilMs > now) {
            return;
        }
        if (visible) {
            return;
        }
        if (matchPrepBannerUntilMs > now) {
            final int secLeft = (int) Math.max(1L, (matchPrepBannerUntilMs - now + 999L) / 1000L);
            final String line = "Match starting in " + secLeft + "s — get ready to fight!";
            // Width fits the text plus padding above a minimum, is capped at the game width less
            // 16, and is centered but kept at least 4 px from the left edge.
            final int bw = Math.min(mc.getGameWidth() - 16, Math.max(240, g.stringWidth(0, line) + 24));
            final int bx = Math.max(4, (mc.getGameWidth() - bw) / 2);
            g.drawBoxAlpha(bx, 8, bw, 18, 0x1A1A1A, 220);
            g.drawBoxBorder(bx, bw, 8, 18, 0xFFCC00);
            g.drawColoredStringCentered(bx + bw / 2, line, 0xFFCC00, 0, 0, 21);
            return;
        }
        if (prepBannerUntilMs > now) {
            final int secLeft = (int) Math.max(1L, (prepBannerUntilMs - now + 999L) / 1000L);
            final String line = modeName + " prep: " + secLeft + "s — claim kit/pots";
            final int bw = Math.min(mc.getGameWidth() - 16, Math.max(220, g.stringWidth(0, line) + 24));
            final int bx = Math.max(4, (mc.getGameWidth() - bw) / 2);
            g.drawBoxAlpha(bx, 8, bw, 18, 0x1A1A1A, 220);
            g.drawBoxBorder(bx, bw, 8, 18, 0xFFCC00);
            g.drawColoredStringCentered(bx + bw / 2, line, 0xFFCC00, 0, 0, 21);
            return;
        }
        // The queue banner shows only when the player's state is Queued.
        if (queueBannerUntilMs > now && "Queued".equalsIgnoreCase(youState)) {
            final int secLeft = (int) Math.max(1L, (queueBannerUntilMs - now + 999L) / 1000L);
            final String line = "Match queue: next round in " + secLeft + "s";
            final int bw = Math.min(mc.getGameWidth() - 16, Math.max(220, g.stringWidth(0, line) + 24));
            final int bx = Math.max(4, (mc.getGameWidth() - bw) / 2);
            g.drawBoxAlpha(bx, 8, bw, 18, 0x1A1A1A, 220);
            g.drawBoxBorder(bx, bw, 8, 18, 0xFFCC00);
            g.drawColoredStringCentered(bx + bw / 2, line, 0xFFCC00, 0, 0, 21);
        }
    }

    /**
     * Per-frame entry point. Hidden, it draws only banners; visible, it draws the tile and popup,
     * may auto-refresh, lays out, then paints the window. Clicks are handled after painting, on a
     * click value of 1 or on any nonzero click on Android.
     */
    public void draw() {
        if (!visible) {
            drawPrepBanner();
            return;
        }
        drawEventStartTimerTile();
        final long now = System.currentTimeMillis();
        if (fightPopupUntilMs > now) {
            final MudClientGraphics g0 = mc.getSurface();
            final int bw = 200;
            final int bx = (mc.getGameWidth() - bw) / 2;
            final int by = Math.max(28, mc.getGameHeight() / 5);
            final int bh = 38;
            g0.drawBoxAlpha(bx, by, bw, bh, 0x8A0000, 240);
            g0.drawBoxBorder(bx, bw, by, bh, 0xFFCC00);
            g0.drawColoredStringCentered(bx + bw / 2, "FIGHT NOW!", 0xFFFF00, 0, 1, by + 26);
        }
        maybeAutoRefresh();
        layout();
        final MudClientGraphics g = mc.getSurface();
        // On Android the whole game view is dimmed behind the window.
        if (Config.isAndroid()) {
            g.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x000000, 120);
        }
        g.drawBoxAlpha(x, y, windowWidth, windowHeight, 0x333333, 255);
        g.drawBoxAlpha(x + 4, y + 4, windowWidth - 8, windowHeight - 8, 0x1A1A1A, 245);
        g.drawBoxBorder(x + 4, windowWidth - 8, y + 4, windowHeight - 8, 0xFFCC00);
        g.drawColoredStringCentered(x + windowWidth / 2, "AlreDor Boxing", 0xFFCC00, 0, 1, y + 18);
        // The subtitle shows one line, by priority: match countdown, queue countdown (only when
        // Queued), round prep, then flash text.
        if (matchPrepSec > 0) {
            g.drawColoredStringCentered(x + windowWidth / 2,
                    "MATCH STARTS IN " + matchPrepSec + "s — GET READY!", 0xFFCC00, 0, 0, y + 32);
        } else if (queueSec > 0 && "Queued".equalsIgnoreCase(youState)) {
            g.drawColoredStringCentered(x + windowWidth / 2,
                    "QUEUED — NEXT ROUND IN " + queueSec + "s", 0xFFFFFF, 0, 0, y + 32);
        } else if (prepSec > 0) {
            g.drawColoredStringCentered(x + windowWidth / 2,
                    "NEXT ROUND IN " + prepSec + "s — claim kits/pots", 0xFFFFFF, 0, 0, y + 32);
        } else if (flashText != null && flashText.length() > 0) {
            g.drawColoredStringCentered(x + windowWidth / 2, fit(g, flashText, windowWidth - 24), 0xE0D8C0, 0, 0, y + 32);
        }
        drawTabs(g);
        drawContent(g);
        drawActions(g);
        if (mc.getMouseClick() == 1 || (Config.isAndroid() && mc.getMouseClick() != 0)) {
            handleClicks();
        }
    }

    /**
     * Tabs split the inner width evenly with a 54 px minimum, and host mode adds the fifth tab.
     * handleClicks repeats this geometry, so both must change together.
     */
    private void drawTabs(final MudClientGraphics g) {
        final int ty = y + 42;
        int tx = x + 10;
        final int count = hostMode ? TAB_LABELS.length : TAB_LABELS.length - 1;
        final int w = Math.max(54, (windowWidth - 24) / count);
        for (int i = 0; i < count; i++) {
            final boolean active = tab == i;
            g.drawBoxAlpha(tx, ty, w - 2, 16, active ? 0x584B30 : 0x2A2418, 230);
            g.drawBoxBorder(tx, w - 2, ty, 16, active ? 0xFFCC00 : 0x8C7440);
            g.drawColoredStringCentered(tx + (w - 2) / 2, TAB_LABELS[i], active ? 0xFFFFFF : 0xE0D8C0, 0, 0, ty + 12);
            tx += w;
        }
    }

    /**
     * The content area lies between the tabs and the buttons. Its row capacity is innerHeight/16;
     * at height 360 the area is 242 px and holds 15 rows.
     */
    private void drawContent(final MudClientGraphics g) {
        final int left = x + 12;
        final int top = y + 66;
        final int innerWidth = windowWidth - 24;
        final int innerHeight = windowHeight - 118;
        g.drawBoxAlpha(left, top, innerWidth, innerHeight, 0x121212, 220);
        g.drawBoxBorder(left, innerWidth, top, innerHeight, 0x8C7440);
        final List<String> rows = contentRows();
        // This local row capacity shadows the visibility field inside this method.
        final int visible = Math.max(1, innerHeight / ROW_HEIGHT);
        final int maxScroll = Math.max(0, rows.size() - visible);
        // Scroll is clamped here, after the rows may have shrunk, so the view never scrolls past
        // the end; for example, 20 rows with 15 visible cap scroll at 5.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        int rowY = 0;
        for (int i = scroll; i < rows.size() && rowY < visible; i++, rowY++) {
            g.drawString(fit(g, rows.get(i), windowWidth - 32), x + 16, y + 78 + rowY * ROW_HEIGHT, 0xE0D8C0, 0);
        }
    }

    /**
     * Rebuilds the current tab's rows from parsed state on every frame; nothing is cached.
     */
    private List<String> contentRows() {
        final List<String> rows = new ArrayList<String>();
        if (tab == TAB_STATUS) {
            rows.add(modeName + " · " + phaseLabel(phase));
            rows.add("You: " + youState + " · Rank: " + userRank + " · Standing: " + standingRank + (queueOpen ? " · Registration OPEN" : " · Registration closed"));
            rows.add("Queue " + queueSize + " · Rings " + matchCount + " · Round " + roundId + " · Bracket " + survivors + " · Spec " + spectators);
            rows.add("Auto-rounds: " + (autoRounds ? "ON" : "off") + (prepSec > 0 ? " · Prep " + prepSec + "s" : ""));
            if (matchPrepSec > 0) {
                rows.add("Match countdown: " + matchPrepSec + "s (Get Ready!)");
            } else if (queueSec > 0 && "Queued".equalsIgnoreCase(youState)) {
                rows.add("Match queue countdown: " + queueSec + "s");
            } else if (prepSec > 0) {
                rows.add("Event countdown: " + prepSec + "s");
            }
            if (!queueNames.isEmpty()) {
                rows.add("Queued:");
                for (String name : queueNames) {
                    rows.add("  " + name);
                }
            }
            if (!resultLines.isEmpty()) {
                rows.add("Recent results:");
                for (String line : resultLines) {
                    rows.add("  " + line);
                }
            }
        } else if (tab == TAB_MATCHES) {
            if (matchLines.isEmpty()) {
                rows.add("No live matches right now.");
            } else {
                rows.addAll(matchLines);
            }
            rows.add("");
            rows.add("Spectate from this hub to watch the gallery.");
        } else if (tab == TAB_BRACKET) {
            if (bracketLines.isEmpty()) {
                rows.add("Bracket idle.");
            } else {
                rows.addAll(bracketLines);
            }
        } else if (tab == TAB_RULES) {
            // The rules tab always has three rows; empty equipment or AFK text gives a blank row.
            rows.add(rulesText.length() > 0 ? rulesText : "No mode rules.");
            rows.add(equipText.length() > 0 ? equipText : "");
            rows.add(afkText.length() > 0 ? afkText : "");
        } else if (tab == TAB_HOST && hostMode) {
            rows.add("Host controls use the buttons below.");
            rows.add("Open with a mode, then Start / Next / Close / Stop.");
            rows.add("DQ opens a participant picker (or use ::boxing dq <name>).");
            rows.add("Current mode key: " + modeKey);
        }
        return rows;
    }

    /**
     * Buttons sit 42 px above the bottom edge. The host tab shows ten host buttons; otherwise five
     * player buttons appear, with Join and Spectate disabled and marked * when not allowed. Their
     * order must match the command arrays in handleClicks.
     */
    private void drawActions(final MudClientGraphics g) {
        final int ay = y + windowHeight - 42;
        if (tab == TAB_HOST && hostMode) {
            final String[] labels = { "Setup", "3s", "123", "Flat123", "Start", "Next", "Close", "Stop", "DQ", "X" };
            // For example, windowWidth 520 gives (520-60)/10 = 46 px per button, each followed by
            // a 4 px gap.
            final int w = Math.max(32, (windowWidth - 60) / labels.length);
            int ax = x + 10;
            for (int i = 0; i < labels.length; i++) {
                button(g, ax, ay, w, 22, labels[i]);
                ax += w + 4;
            }
            return;
        }
        final String joinLabel = queueOpen ? "Join" : "Join*";
        final boolean canSpectate = eventActive && !queueOpen;
        final String spectateLabel = canSpectate ? "Spectate" : "Spectate*";
        final String[] labels = { joinLabel, spectateLabel, "Leave", "Refresh", "Close" };
        final int w = Math.max(56, (windowWidth - 40) / labels.length);
        int ax = x + 10;
        for (int i = 0; i < labels.length; i++) {
            // Leave, Refresh and Close are always enabled; Join needs open registration, and
            // Spectate needs an active event with registration closed.
            final boolean allowed = i >= 2
                    || (i == 0 && queueOpen)
                    || (i == 1 && canSpectate);
            button(g, ax, ay, w, 22, labels[i], allowed);
            ax += w + 4;
        }
    }

    private void handleClicks() {
        // A click outside the window closes it. In both cases the click is reset to 0 before any
        // handling.
        if (!inBox(x, y, windowWidth, windowHeight)) {
            mc.setMouseClick(0);
            close();
            return;
        }
        mc.setMouseClick(0);
        final int ty = y + 42;
        int tx = x + 10;
        // Repeats the drawTabs geometry; a tab click selects that tab and resets scroll.
        final int count = hostMode ? TAB_LABELS.length : TAB_LABELS.length - 1;
        final int w = Math.max(54, (windowWidth - 24) / count);
        for (int i = 0; i < count; i++) {
            if (inBox(tx, ty, w - 2, 16)) {
                tab = i;
                scroll = 0;
                return;
            }
            tx += w;
        }
        final int ay = y + windowHeight - 42;
        if (tab == TAB_HOST && hostMode) {
            // Index-aligned with the host labels in drawActions; the last, empty entry is the X
            // button, which closes the window instead of sending.
            final String[] commands = {
                "boxing setup review",
                "boxing open 3s native",
                "boxing open combat123 native",
                "boxing open ono123 native",
                "boxing start native",
                "boxing next native",
                "boxing close native",
                "boxing stop native",
                "boxing dq menu",
                ""
            };
            // Same width and 4 px gap as the drawn host buttons, so hit boxes line up.
            final int w2 = Math.max(32, (windowWidth - 60) / commands.length);
            int ax = x + 10;
            for (int i = 0; i < commands.length; i++) {
                if (inBox(ax, ay, w2, 22)) {
                    if (i == commands.length - 1) {
                        close();
                    } else {
                        mc.sendCommandString(commands[i]);
                    }
                    return;
                }
                ax += w2 + 4;
            }
            return;
        }
        // Uses the same permissions as drawActions, so clicks on disabled Join or Spectate do
        // nothing. Refresh goes through request(true) instead of sending directly, so it also
        // restarts the throttle.
        final boolean canSpectate = eventActive && !queueOpen;
        final String[] commands = { "boxing join native", "boxing spectate native", "boxing leave native", "boxing native", "" };
        final int w2 = Math.max(56, (windowWidth - 40) / commands.length);
        int ax = x + 10;
        for (int i = 0; i < commands.length; i++) {
            if (inBox(ax, ay, w2, 22)) {
                if (i == commands.length - 1) {
                    close();
                } else if (i == 3) {
                    request(true);
                } else if (i == 0 && !queueOpen) {
                    return;
                } else if (i == 1 && !canSpectate) {
                    return;
                } else {
                    mc.sendCommandString(commands[i]);
                }
                return;
            }
            ax += w2 + 4;
        }
    }

    /**
     * Same throttle test as request; request(false) checks it again.
     */
    private void maybeAutoRefresh() {
        final long now = System.currentTimeMillis();
        if (lastAutoRefreshMs > 0L && now - lastAutoRefreshMs < AUTO_REFRESH_MS) {
            return;
        }
        request(false);
    }

    /**
     * Fits the game view less 12 px, clamped between 320x260 and 520x360, centered and never at a
     * negative origin; for example, a 400 px wide view gives width 388 and x 6.
     */
    private void layout() {
        windowWidth = Math.min(WINDOW_WIDTH, Math.max(320, mc.getGameWidth() - 12));
        windowHeight = Math.min(WINDOW_HEIGHT, Math.max(260, mc.getGameHeight() - 12));
        x = Math.max(0, (mc.getGameWidth() - windowWidth) / 2);
        y = Math.max(0, (mc.getGameHeight() - windowHeight) / 2);
    }

    private void button(final MudClientGraphics g, final int x, final int y, final int w, final int h, final String label) {
        button(g, x, y, w, h, label, true);
    }

    private void button(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String label, final boolean enabled) {
        // Only enabled buttons highlight on hover; disabled ones keep dim fixed colours wherever
        // the mouse is.
        final boolean hover = enabled && inBox(x, y, w, h);
        final int border = enabled ? (hover ? 0xFFCC00 : 0x8C7440) : 0x504840;
        final int fill = enabled ? (hover ? 0x584B30 : 0x302A24) : 0x24201C;
        final int alpha = enabled ? 220 : 160;
        g.drawBoxAlpha(x, y, w, h, fill, alpha);
        g.drawBoxBorder(x, w, y, h, border);
        g.drawColoredStringCentered(x + w / 2, label, enabled ? (hover ? 0xFFFFFF : 0xE0D8C0) : 0x706858, 0, 0, y + h / 2 + 4);
    }

    /**
     * Half-open test: the right and bottom edges lie outside, so touching boxes never both match.
     */
    private boolean inBox(final int x, final int y, final int w, final int h) {
        final int mx = mc.getMouseX();
        final int my = mc.getMouseY();
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Any other phase text, or null, shows as Idle.
     */
    private static String phaseLabel(final String phase) {
        if ("registration".equals(phase)) {
            return "Registration open";
        }
        if ("prep".equals(phase)) {
            return "Prep countdown";
        }
        if ("fighting".equals(phase)) {
            return "Matches live";
        }
        if ("between-rounds".equals(phase)) {
            return "Between rounds";
        }
        if ("active".equals(phase)) {
            return "Event active";
        }
        return "Idle";
    }

    /**
     * For example, 59 gives 59s, 120 gives 2m and 125 gives 2m 5s; negative input shows as 0s.
     */
    private static String formatDurationLabel(final int seconds) {
        final int safe = Math.max(0, seconds);
        final int minutes = safe / 60;
        final int remainder = safe % 60;
        if (minutes <= 0) {
            return remainder + "s";
        }
        if (remainder <= 0) {
            return minutes + "m";
        }
        return minutes + "m " + remainder + "s";
    }

    /**
     * Returns the value of the first field starting with gen=, matched without case. If that value
     * is malformed it returns -1 without checking later fields.
     */
    private static long readGenToken(final String[] fields) {
        if (fields == null) {
            return -1L;
        }
        for (int i = 0; i < fields.length; i++) {
            final String field = fields[i];
            if (field == null) {
                continue;
            }
            final String trimmed = field.trim();
            if (trimmed.regionMatches(true, 0, "gen=", 0, 4)) {
                try {
                    return Long.parseLong(trimmed.substring(4).trim());
                } catch (final NumberFormatException ignored) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /**
     * Cuts characters from the end until the text fits in font 0, keeping at least one character
     * and adding no ellipsis.
     */
    private static String fit(final MudClientGraphics g, final String text, final int maxWidth) {
        if (text == null) {
            return "";
        }
        if (g.stringWidth(0, text) <= maxWidth) {
            return text;
        }
        String trimmed = text;
        while (trimmed.length() > 1 && g.stringWidth(0, trimmed) > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Returns 0 for null, blank or non-numeric text, so a bad field reads as zero.
     */
    private static int parseInt(final String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (final Exception ignored) {
            return 0;
        }
    }
}
