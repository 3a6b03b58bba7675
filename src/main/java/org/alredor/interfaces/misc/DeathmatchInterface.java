/*
 * Shows a modal deathmatch window whose whole state comes from server text messages.
 * applyServerMessage strips a version marker, splits the rest on '|' and fills setup, confirm or
 * result fields by position, then picks a mode. Each frame draw() runs layout() to size the window
 * from the game area, the mode and the Android keyboard, paints the body for that mode, and then
 * handleClicks consumes the pending click and sends "dm ..." command strings. No click changes a
 * rule or acceptance flag locally; the new state only shows once the server sends another message.
 * scrollY is shared by drawing and input and is clamped by maxScroll, which uses the content band
 * computed by layout().
 */
package org.alredor.interfaces.misc;

import java.util.Locale;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.model.Sprite;
import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;
import org.alredor.core.util.StringUtil;

/**
 * Subscreen-style deathmatch setup/results window.
 */
public final class DeathmatchInterface {
    /**
     * Prefixes a server line must start with to be handled; both versions use the same payload
     * parsing.
     */
    public static final String MARKER_V1 = "@@deathmatch:v1@@";
    public static final String MARKER_V2 = "@@deathmatch:v2@@";

    /**
     * MODE_IDLE and MODE_SETUP share the setup drawing path; only MODE_SETUP accepts rule toggles.
     */
    private static final int MODE_IDLE = 0;
    private static final int MODE_SETUP = 1;
    private static final int MODE_CONFIRM = 2;
    private static final int MODE_RESULT = 3;
    private static final int BASE_SLOT_W = 49;
    private static final int BASE_SLOT_H = 34;
    private static final int MIN_SLOT_W = 28;
    private static final int MIN_SLOT_H = 18;

    // ── Reference layout coordinates, scaled by setupScaleMilli
    private static final int REF_LEFT_L = 10;
    /**
     * Each REF_* value is a coordinate in an unscaled reference layout whose origin sits at
     * (REF_COMP_L, REF_COMP_T); refX/refY map these to screen pixels.
     */
    private static final int REF_LEFT_R = 250;
    private static final int REF_RIGHT_L = 260;
    private static final int REF_RIGHT_R = 500;
    private static final int REF_SLOT_W = 48;
    private static final int REF_SLOT_H = 33;
    private static final int REF_GRID_T = 38;
    private static final int REF_GRID_B = 236;
    private static final int REF_DECLINE_R = 496;
    private static final int REF_HEADER_B = 22;
    private static final int REF_OPT_CHECK_L = 15;
    private static final int REF_OPT_CHECK_R = 115;
    private static final int REF_OPT_HEAD_Y = 242;
    private static final int REF_OPT_HEADING_X = 12;
    private static final int REF_OPT_PANEL_L = 10;
    private static final int REF_OPT_PANEL_R = 250;
    private static final int REF_OPT_PANEL_T = 256;
    private static final int REF_OPT_PANEL_B = 325;
    private static final int REF_WARN_L = 269;
    private static final int REF_WARN_R = 492;
    private static final int REF_WARN_T = 248;
    private static final int REF_ACCEPT_L = 260;
    private static final int REF_ACCEPT_R = 329;
    private static final int REF_ACCEPT_T = 283;
    private static final int REF_COMP_L = 5;
    private static final int REF_COMP_T = 6;
    private static final int REF_COMP_R = 506;
    /**
     * REF_COMP_W works out to 501 and REF_COMP_H to 319.
     */
    private static final int REF_COMP_W = REF_COMP_R - REF_COMP_L;
    /**
     * The Decline button is given the Accept button's width: 496 - 329 + 260 = 427, so both are 69
     * reference pixels wide.
     */
    private static final int REF_DECLINE_L = REF_DECLINE_R - REF_ACCEPT_R + REF_ACCEPT_L;
    /**
     * The buttons are 23 reference pixels tall, so their bottom edge is at 306.
     */
    private static final int REF_ACCEPT_B = REF_ACCEPT_T + 23;
    private static final int REF_DECLINE_T = REF_ACCEPT_T;
    private static final int REF_DECLINE_B = REF_ACCEPT_B;
    private static final int REF_COMP_B = REF_OPT_PANEL_B;
    private static final int REF_COMP_H = REF_COMP_B - REF_COMP_T;

    /**
     * Minimum tap size on Android, applied to the setup close button and to the rule hit areas.
     */
    private static final int ANDROID_MIN_TOUCH = 48;

    // ── Palette (RGB)
    private static final int GOLD    = 0xFFFF00;
    private static final int CONFIRM_HEADER = 0x000000;
    private static final int CONFIRM_BODY   = 0x1A3A1A;
    private static final int WHITE   = 0xFFFFFF;
    private static final int RED     = 0xFF0000;
    private static final int GREEN   = 0x00FF00;
    private static final int MUTED   = 0xCCCCCC;
    /**
     * A 5 by 6 grid, 30 slots, is used for both inventory arrays and for drawing.
     */
    private static final int COLS = 5;
    private static final int ROWS = 6;
    private static final int INV_SLOTS = COLS * ROWS;
    private static final int OPTION_ROWS = 4;

    /**
     * Lower bounds for window size: confirm width is at least CLASSIC_W - 44 = 468, result width
     * at least 520, and confirm height at least 262, each still capped by the available area.
     */
    private static final int CLASSIC_W = 512;
    private static final int CLASSIC_H = 262;
    private static final int CONFIRM_RULES_BLOCK_H = 176;
    private static final int CONFIRM_MAX_H = 520;
    private static final int RESULT_HEADER = 0x000000;
    private static final int SETUP_HEADER = 0x000000;
    private static final int SETUP_MAX_H = 420;
    /**
     * The smallest setup scale allowed, in thousandths, so very small screens get a 0.12 scale and
     * not zero.
     */
    private static final int SETUP_MIN_SCALE_MILLI = 120;
    private static final int MIN_TOUCH = 28;
    private static final int DUEL_PANEL = 0x989898;
    private static final int DUEL_INNER = 0xD0D0D0;

    /**
     * Client used for the surface, game size, username, live inventory, mouse state and outgoing
     * commands; draw() returns early when it is null.
     */
    private final mudclient mc;
    private boolean visible;
    /**
     * Chooses the draw body, the layout branch and which clicks are handled.
     */
    private int mode = MODE_IDLE;
    private int x, y;
    private int width = CLASSIC_W, height = CLASSIC_H;
    private int headerH = 14;
    private int contentTop, contentBottom, contentH;
    /**
     * Pixel offset subtracted from the y of scrolled content; layout() and the scroll methods keep
     * it between 0 and maxScroll().
     */
    private int scrollY;
    private int footerH = 36;

    // Layout grid (per panel)
    private int slotW = BASE_SLOT_W;
    /**
     * Slot size, window rectangle, button and close-button rectangles are recomputed by layout()
     * on every draw, and handleClicks tests them in the same frame.
     */
    private int slotH = BASE_SLOT_H;
    private int gridGap = 8;
    private int leftInvX, rightInvX, invY;
    private int closeBtnX, closeBtnY, closeBtnW = 18, closeBtnH = 12;
    private int acceptBtnX, declineBtnX, btnY, btnW = 100, btnH = 22;
    private int optionsY, optionRowH = 18, optHeadingH = 12;

    // Setup data
    private String matchOrChallengeId = "";
    /**
     * Setup and confirm fields, overwritten by each setup or confirm message and reset by close().
     */
    private String challengerName = "";
    private String opponentName = "";
    /**
     * After parsing this holds only "RISK_FREE" or "FULL_RISK", because normalizeRiskMode maps
     * every other value to full risk.
     */
    private String riskMode = "RISK_FREE";
    /**
     * Taken from setup field 6, with 1 as the default when the field is missing or not numeric.
     */
    private long configRevision;
    private boolean challengerAccepted;
    private boolean opponentAccepted;
    private boolean challengerConfirmed;
    private boolean opponentConfirmed;
    private long expiresSec;
    private String phaseLabel = "";
    private String statusLine = "";
    private boolean riskFreeLocked;
    private boolean allowMagic = true, allowRanged = true, allowPrayer = true;
    private boolean allowFood = true, allowPotions = true, allowMembersItems = true;
    private boolean allowCustomItems = true, allowRetreat = true;
    /**
     * Slots for the challenger (left) and the opponent (right) as sent by the server. They are
     * filled once by the constructor and then reused, so parseInventory can write into them
     * without null checks.
     */
    private final InvSlot[] leftInv = new InvSlot[INV_SLOTS];
    private final InvSlot[] rightInv = new InvSlot[INV_SLOTS];

    // Result data
    private String endReason = "";
    /**
     * Result fields, filled by applyResult and reset by close().
     */
    private String winnerName = "";
    private long durationMs;
    /**
     * Score columns for the two players in the result message order, not by which one is the local
     * player.
     */
    private final PlayerColumn left = new PlayerColumn();
    private final PlayerColumn right = new PlayerColumn();
    private String summary = "";
    /**
     * Set only by a "score" result tagged "v2"; it controls the health, prayer and food line on
     * the scoreboard.
     */
    private boolean hasViewerSnapshot;
    private int viewerHealth;
    private int viewerMaxHealth;
    private int viewerPrayer;
    private int viewerMaxPrayer;
    private int viewerFood;
    private int resultCloseX, resultCloseY, resultCloseW, resultCloseH;
    private int optionsPanelW, optionsPanelH, optionsPanelY;
    private int warnX, warnY, warnW;
    private int setupOriginX, setupOriginY;
    /**
     * Setup scale in thousandths, where 1000 is the reference size. layout() sets it to 1000 for
     * confirm and result, so scale-based sizes in shared helpers fall back to their full-size
     * values there.
     */
    private int setupScaleMilli = 1000;
    private boolean stackedInventories;
    private boolean narrow;

    /**
     * Every slot is allocated here, so later code can rely on non-null InvSlot entries in both
     * arrays.
     */
    public DeathmatchInterface(mudclient mc) {
        this.mc = mc;
        for (int i = 0; i < leftInv.length; i++) {
            leftInv[i] = new InvSlot();
            rightInv[i] = new InvSlot();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns every field to its starting value and hides the window; used for Escape, close
     * buttons, declines and "close"/"countdown" messages.
     */
    public void close() {
        visible = false;
        mode = MODE_IDLE;
        scrollY = 0;
        matchOrChallengeId = "";
        challengerName = "";
        opponentName = "";
        riskMode = "RISK_FREE";
        configRevision = 0;
        challengerAccepted = false;
        opponentAccepted = false;
        challengerConfirmed = false;
        opponentConfirmed = false;
        expiresSec = 0;
        phaseLabel = "";
        statusLine = "";
        riskFreeLocked = false;
        allowMagic = allowRanged = allowPrayer = allowFood = allowPotions = true;
        allowMembersItems = allowCustomItems = allowRetreat = true;
        endReason = "";
        winnerName = "";
        durationMs = 0;
        summary = "";
        viewerHealth = viewerMaxHealth = viewerPrayer = viewerMaxPrayer = viewerFood = 0;
        hasViewerSnapshot = false;
        left.clear();
        right.clear();
        // Slots are emptied in place (id -1, amount 0) and not reallocated, keeping the
        // constructor's no-null rule.
        for (int i = 0; i < leftInv.length; i++) {
            leftInv[i].id = -1;
            leftInv[i].amount = 0L;
            rightInv[i].id = -1;
            rightInv[i].amount = 0L;
        }
    }

    /**
     * Returns true when the key was used by this window. Escape closes it, and the up and down
     * arrows scroll by one slot height, so with slotH 33 one press moves 33 pixels.
     */
    public boolean keyDown(int key) {
        if (!visible) {
            return false;
        }
        // 27 = escape
        if (key == 27) {
            // While the client reports that chat blocks back navigation, Escape is left unhandled
            // (false) so other handlers can take it.
            if (mc != null && mc.isDeathmatchBackBlockedByChat()) {
                return false;
            }
            close();
            return true;
        }
        // 1004 / 1005 = arrow up / arrow down
        if (key != 1004 && key != 1005) {
            return false;
        }
        // The 24-pixel step only applies if slotH is not positive.
        int step = slotH > 0 ? slotH : 24;
        if (key == 1004) {
            scrollY = Math.max(0, scrollY - step);
        } else {
            // maxScroll() uses the content band from the last layout() call.
            scrollY = Math.min(maxScroll(), scrollY + step);
        }
        return true;
    }

    /**
     * Consume a v1/v2 @@deathmatch:@@ marker sent from the server.
     */
    public boolean applyServerMessage(String raw) {
        // Returns false for null input, for lines without a marker, and for unknown kinds, so the
        // caller can pass the line on to other handlers.
        if (raw == null) {
            return false;
        }
        String payload;
        if (raw.startsWith(MARKER_V2)) {
            payload = raw.substring(MARKER_V2.length());
        } else if (raw.startsWith(MARKER_V1)) {
            payload = raw.substring(MARKER_V1.length());
        } else {
            return false;
        }
        // A limit of -1 keeps trailing empty fields, so positions stay fixed. For example
        // "setup|7||a|b|" gives six entries and not five, and at() still finds field 4 as "b".
        String[] p = payload.split("\\|", -1);
        if (p.length < 1) {
            return false;
        }
        String kind = p[0];
        // Both a close and the start of a countdown remove the window and clear all state.
        if ("close".equals(kind) || "countdown".equals(kind)) {
            close();
            return true;
        }
        // Idle uses the setup drawing with the status text from field 2, or "Deathmatch" when that
        // field is missing.
        if ("idle".equals(kind)) {
            mode = MODE_IDLE;
            statusLine = p.length > 2 ? p[2] : "Deathmatch";
            visible = true;
            scrollY = 0;
            return true;
        }
        // Every state message resets scrolling to the top, even if it only repeats the current
        // mode.
        if ("setup".equals(kind)) {
            applySetup(p);
            mode = MODE_SETUP;
            visible = true;
            scrollY = 0;
            return true;
        }
        if ("confirm".equals(kind)) {
            applyConfirm(p);
            mode = MODE_CONFIRM;
            visible = true;
            scrollY = 0;
            return true;
        }
        if ("result".equals(kind)) {
            applyResult(p);
            mode = MODE_RESULT;
            visible = true;
            scrollY = 0;
            return true;
        }
        return false;
    }

    /**
     * Setup field layout: 1 id, 3 challenger, 4 opponent, 5 risk mode, 6 revision, 7 and 8
     * accepted flags, 9 expiry, 10 phase, 11 and 12 inventories, 13 to 20 allow flags, 21
     * risk-free lock; field 2 is not read. Missing fields read as "", so each flag keeps the
     * default given here.
     */
    private void applySetup(String[] p) {
        matchOrChallengeId = at(p, 1);
        challengerName = at(p, 3);
        opponentName = at(p, 4);
        riskMode = normalizeRiskMode(at(p, 5));
        configRevision = parseLong(at(p, 6), 1L);
        challengerAccepted = "1".equals(at(p, 7));
        opponentAccepted = "1".equals(at(p, 8));
        expiresSec = parseLong(at(p, 9), 0L);
        phaseLabel = at(p, 10);
        parseInventory(at(p, 11), leftInv);
        parseInventory(at(p, 12), rightInv);
        allowMagic = flag(at(p, 13), true);
        allowRanged = flag(at(p, 14), true);
        allowPrayer = flag(at(p, 15), true);
        allowFood = flag(at(p, 16), true);
        allowPotions = flag(at(p, 17), true);
        allowMembersItems = flag(at(p, 18), true);
        allowCustomItems = flag(at(p, 19), true);
        allowRetreat = flag(at(p, 20), true);
        riskFreeLocked = flag(at(p, 21), false);
        // A setup message carries no confirm state, so both confirmations are cleared and confirm
        // mode starts from nothing.
        challengerConfirmed = false;
        opponentConfirmed = false;
        // For example risk mode "risk_free" with field 21 "1" gives "Risk-Free (locked)".
        statusLine = isRiskFree() ? (riskFreeLocked ? "Risk-Free (locked)" : "Risk-Free") : "Full Risk";
    }

    private boolean isRiskFree() {
        return "RISK_FREE".equalsIgnoreCase(riskMode);
    }

    /**
     * Confirm uses its own offsets with no skipped field: 1 id, 2 and 3 names, 4 risk, 5 and 6
     * confirmed, 7 and 8 accepted, 9 and 10 inventories, 11 to 18 allow flags, 19 lock. Revision,
     * expiry and phase keep their setup values.
     */
    private void applyConfirm(String[] p) {
        matchOrChallengeId = at(p, 1);
        challengerName = at(p, 2);
        opponentName = at(p, 3);
        riskMode = normalizeRiskMode(at(p, 4));
        challengerConfirmed = "1".equals(at(p, 5));
        opponentConfirmed = "1".equals(at(p, 6));
        challengerAccepted = "1".equals(at(p, 7));
        opponentAccepted = "1".equals(at(p, 8));
        parseInventory(at(p, 9), leftInv);
        parseInventory(at(p, 10), rightInv);
        allowMagic = flag(at(p, 11), true);
        allowRanged = flag(at(p, 12), true);
        allowPrayer = flag(at(p, 13), true);
        allowFood = flag(at(p, 14), true);
        allowPotions = flag(at(p, 15), true);
        allowMembersItems = flag(at(p, 16), true);
        allowCustomItems = flag(at(p, 17), true);
        allowRetreat = flag(at(p, 18), true);
        riskFreeLocked = flag(at(p, 19), false);
    }

    /**
     * Two result layouts. In the "score" layout, field 1 is the word "score". In the other layout,
     * per-player blocks start at field 6. Both columns and the viewer snapshot are cleared first,
     * so values from an earlier result never remain.
     */
    private void applyResult(String[] p) {
        left.clear();
        right.clear();
        hasViewerSnapshot = false;
        // Score layout: 2 outcome code, 3 winner, 4 duration in ms, 5 to 8 the names and totals, 9
        // summary, 10 optional "v2" tag.
        if ("score".equals(at(p, 1))) {
            matchOrChallengeId = "";
            endReason = friendlyOutcome(at(p, 2));
            winnerName = at(p, 3);
            durationMs = parseLong(at(p, 4), 0L);
            left.name = at(p, 5);
            left.totalDamage = parseInt(at(p, 6), 0);
            right.name = at(p, 7);
            right.totalDamage = parseInt(at(p, 8), 0);
            summary = at(p, 9);
            // v2 adds the viewer's stats in fields 11 to 15, then six-field score blocks at 16 and
            // 22. readScore then replaces the totals from fields 6 and 8 with melee + ranged +
            // magic.
            if ("v2".equalsIgnoreCase(at(p, 10))) {
                viewerHealth = parseInt(at(p, 11), 0);
                viewerMaxHealth = parseInt(at(p, 12), 0);
                viewerPrayer = parseInt(at(p, 13), 0);
                viewerMaxPrayer = parseInt(at(p, 14), 0);
                viewerFood = parseInt(at(p, 15), 0);
                hasViewerSnapshot = true;
                // readScore returns the index after its block, which is 22, so the right block is
                // read from there.
                int idx = left.readScore(p, 16);
                right.readScore(p, idx);
                return;
            }
        } else {
            // In the other layout the winner is field 4 and the duration is field 5.
            matchOrChallengeId = "";
            endReason = friendlyOutcome(at(p, 2));
            winnerName = at(p, 4);
            durationMs = parseLong(at(p, 5), 0L);
            // With at least 30 fields, two 12-field blocks are read at 6 to 17 and 18 to 29, and
            // the summary comes from field 38 (after index 30 plus 8). It is "" if the message is
            // shorter.
            if (p.length >= 30) {
                int idx = left.read(p, 6);
                idx = right.read(p, idx);
                summary = at(p, idx + 8);
                return;
            }
            // Otherwise the summary comes from field 4 and is blanked when it equals the winner
            // name.
            summary = at(p, 4);
            if (summary.equals(winnerName)) {
                summary = "";
            }
        }
    }

    /**
     * Maps a server end code, compared without case, to a short label. For example "kill" gives
     * "Victory". Empty codes and codes not listed also give "Match ended".
     */
    private static String friendlyOutcome(String code) {
        if (code == null || code.isEmpty()) {
            return "Match ended";
        }
        // Locale.ENGLISH keeps the upper-casing independent of the device language.
        String u = code.toUpperCase(Locale.ENGLISH);
        if ("KILL".equals(u)) {
            return "Victory";
        }
        if ("MUTUAL_DEATH".equals(u)) {
            return "Mutual knockout";
        }
        if ("FORFEIT".equals(u) || "DISCONNECT_FORFEIT".equals(u)) {
            return "Match ended";
        }
        if ("COUNTDOWN_ABORT".equals(u) || "COUNTDOWN_FAILED".equals(u)) {
            return "Countdown cancelled";
        }
        if ("ADMIN_ABORT".equals(u) || "SHUTDOWN_ABORT".equals(u)) {
            return "Match cancelled";
        }
        if ("TIMEOUT".equals(u)) {
            return "Time expired";
        }
        if ("RULE_VIOLATION".equals(u)) {
            return "Rules broken";
        }
        int us = u.indexOf('_');
        return "Match ended";
    }

    /**
     * The order matters: layout() must run first so drawing and the click tests in handleClicks
     * use this frame's rectangles. Click handling happens inside draw, so clicks are only handled
     * while the window is drawn.
     */
    public void draw() {
        if (!visible || mc == null) {
            return;
        }
        MudClientGraphics g = mc.getSurface();
        if (g == null) {
            return;
        }
        layout();
        // Dim the game frame behind the window on Android.
        if (Config.isAndroid()) {
            // Semi-transparent black over the whole game area, drawn before the window so the
            // window stays opaque above it.
            g.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x000000, 100);
        }
        // Idle has no body of its own and reuses the setup screen.
        if (mode == MODE_SETUP || mode == MODE_IDLE) {
            drawSetupBody(g);
        } else if (mode == MODE_CONFIRM) {
            drawConfirmBody(g);
        } else if (mode == MODE_RESULT) {
            drawResultBody(g);
        }
        handleClicks();
    }

    /**
     * Wheel-style scrolling: each unit of delta is 16 pixels, so a delta of -2 moves up 32 pixels,
     * clamped to 0..maxScroll(). It does nothing when hidden or when there is nothing to scroll.
     */
    public void scrollBy(int delta) {
        if (!visible || maxScroll() <= 0 || delta == 0) {
            return;
        }
        scrollY = clamp(scrollY + (delta * 16), 0, maxScroll());
    }

    // ── Setup mode ─────────────────────────────────────────────────────────

    private String displayOpponentName() {
        // The opponent is the name that is not the local user, compared without case. A user who
        // matches neither name sees opponentName, and an empty result is shown as "…".
        String me = mc.getUsername();
        String other;
        if (me != null && me.equalsIgnoreCase(challengerName)) {
            other = opponentName;
        } else if (me != null && me.equalsIgnoreCase(opponentName)) {
            other = challengerName;
        } else {
            other = opponentName;
        }
        if (other == null || other.isEmpty()) {
            return "…";
        }
        return StringUtil.formatDisplayNameCaps(other);
    }

    /**
     * The four role helpers below match the username against the challenger and opponent names. A
     * user who matches neither, or has no username, counts as not accepted and not confirmed, so
     * the Accept button stays shown for them.
     */
    private boolean localAcceptedSetup() {
        String me = mc.getUsername();
        if (me == null) {
            return false;
        }
        if (me.equalsIgnoreCase(challengerName)) {
            return challengerAccepted;
        }
        if (me.equalsIgnoreCase(opponentName)) {
            return opponentAccepted;
        }
        return false;
    }

    private boolean otherAcceptedSetup() {
        String me = mc.getUsername();
        if (me == null) {
            return false;
        }
        if (me.equalsIgnoreCase(challengerName)) {
            return opponentAccepted;
        }
        if (me.equalsIgnoreCase(opponentName)) {
            return challengerAccepted;
        }
        return false;
    }

    private boolean localConfirmed() {
        String me = mc.getUsername();
        if (me == null) {
            return false;
        }
        if (me.equalsIgnoreCase(challengerName)) {
            return challengerConfirmed;
        }
        if (me.equalsIgnoreCase(opponentName)) {
            return opponentConfirmed;
        }
        return false;
    }

    private boolean otherConfirmed() {
        String me = mc.getUsername();
        if (me == null) {
            return false;
        }
        if (me.equalsIgnoreCase(challengerName)) {
            return opponentConfirmed;
        }
        if (me.equalsIgnoreCase(opponentName)) {
            return challengerConfirmed;
        }
        return false;
    }

    /**
     * Draws the header, the panel, the two inventory grids and the options panel inside the
     * content clip, then removes the clip for the status line and the buttons. The rule grid
     * positions here must match toggleSetupRule.
     */
    private void drawSetupBody(MudClientGraphics g) {
        g.drawBox(x, y, width, headerH, SETUP_HEADER);
        String title = "Preparing to Deathmatch with: " + displayOpponentName();
        // The title baseline sits max(2, headerH/6) above the header bottom; with headerH 16 that
        // is 2 pixels.
        int titlePad = headerH / 6;
        g.drawString(
                fit(g, title, width - closeBtnW - 20),
                x + 6, y + headerH - Math.max(2, titlePad), WHITE, 1);
        drawCloseBtn(g);

        // The panel starts below the header so the solid header is not painted over.
        g.drawBoxAlpha(x, y + headerH, width, height - headerH, DUEL_PANEL, 160);
        g.drawBoxBorder(x, width, y, height, 0xC0C0C0);

        // Restricts painting to the scrollable content band so scrolled grids cannot draw over the
        // header.
        g.setClip(x, x + width, contentBottom, contentTop);

        // Every y in the content band is shifted up by scrollY; the options panel below uses the
        // same shift.
        int gridY = invY - scrollY;
        int invW = slotW * COLS;
        int invH = slotH * ROWS;
        // The local grid always shows the live client inventory (null with local=true). The other
        // grid shows rightInv when the user is the challenger, otherwise leftInv.
        InvSlot[] oppInv = isLocalChallenger() ? rightInv : leftInv;
        // Stacked placement puts the opponent grid one grid height below the local grid, with room
        // for its label; layout() sets stackedInventories to false.
        if (stackedInventories) {
            drawLabel(g, "My Inventory", leftInvX + 2, gridY - 3);
            g.drawBoxAlpha(leftInvX - 2, gridY - 2, invW + 4, invH + 4, DUEL_INNER, 160);
            drawInventoryGrid(g, leftInvX, gridY, null, true);
            int oppY = gridY + invH;
            drawLabel(g, "Opponent's Inventory", leftInvX + 2, oppY + 15);
            g.drawBoxAlpha(leftInvX - 2, oppY + 16, invW + 4, invH + 4, DUEL_INNER, 160);
            drawInventoryGrid(g, leftInvX, oppY + 18, oppInv, false);
        } else {
            drawLabel(g, "My Inventory", leftInvX + 2, gridY - 3);
            drawLabel(g, "Opponent's Inventory", rightInvX + 2, gridY - 3);
            g.drawBoxAlpha(leftInvX - 2, gridY - 2, invW + 4, invH + 4, DUEL_INNER, 160);
            g.drawBoxAlpha(rightInvX - 2, gridY - 2, invW + 4, invH + 4, DUEL_INNER, 160);
            drawInventoryGrid(g, leftInvX, gridY, null, true);
            drawInventoryGrid(g, rightInvX, gridY, oppInv, false);
        }

        // The options panel scrolls with the grids; optionsPanelW and optionsPanelH fall back to
        // grid-based sizes when they are zero.
        int optY = optionsPanelY - scrollY;
        int panelX = refX(REF_LEFT_L);
        int panelW = optionsPanelW > 0 ? optionsPanelW : invW + 4;
        int checkX = refX(REF_OPT_CHECK_L);
        // The second column is 100 pixels to the right at full scale, but never less than 56, so
        // at scale 400 it sits 56 pixels right and not 40.
        int col2 = checkX + Math.max(56, setupScaleMilli * 100 / 1000);
        int rowY0 = optY + Math.max(8, setupScaleMilli * 12 / 1000);
        int panelH = optionsPanelH > 0 ? optionsPanelH : optionRowH * OPTION_ROWS;
        int headX = refX(REF_OPT_HEADING_X);
        g.drawString("Deathmatch Options", headX,
                optY - Math.max(2, setupScaleMilli * 2 / 1000), WHITE, 4);
        g.drawBoxAlpha(panelX, optY, panelW, panelH, DUEL_INNER, 230);
        g.drawBoxBorder(panelX, panelW, optY, panelH, 0xC0C0C0);
        // A box is filled when its restriction is active, the inverse of the allow flag. The
        // Risk-Free box shows the risk mode directly. The order of this grid must match the hit
        // order in toggleSetupRule.
        drawCheck(g, checkX, rowY0, "No ranged", !allowRanged);
        drawCheck(g, col2, rowY0, "No food", !allowFood);
        drawCheck(g, checkX, rowY0 + optionRowH, "No prayer", !allowPrayer);
        drawCheck(g, col2, rowY0 + optionRowH, "F2P", !allowMembersItems);
        drawCheck(g, checkX, rowY0 + optionRowH * 2, "No magic", !allowMagic);
        drawCheck(g, col2, rowY0 + optionRowH * 2, "No custom items", !allowCustomItems);
        drawCheck(g, checkX, rowY0 + optionRowH * 3, "No potions", !allowPotions);
        drawCheck(g, col2, rowY0 + optionRowH * 3,
                riskFreeLocked ? "Risk-Free (locked)" : "Risk-Free", isRiskFree());

        // The warning pane comes from layout's warnX and warnW, with the right grid column used as
        // a fallback.
        int info = warnW > 0 ? warnX : rightInvX;
        int infoW = warnW > 0 ? warnW : invW + 4;
        int warnBase = warnY > 0 ? warnY : optY + Math.max(12, optionRowH);
        warnBase = warnBase - scrollY;
        // Line spacing is scale*12/1000 capped at optionRowH and raised to at least 10. At scale
        // 1000 with optionRowH 17 this gives 12; at scale 500 it gives 10.
        int line = Math.max(10, Math.min(optionRowH, Math.max(1, setupScaleMilli) * 12 / 1000));
        // The status line goes below the last warning line: two lines down for risk-free text, one
        // for the full-risk warning.
        int shift = line;
        if (isRiskFree()) {
            int warningY = warnBase;
            centerIn(g, "Risk-Free", GREEN, info, infoW, warningY, 3);
            warningY += line;
            centerIn(g, "No items are forfeited.", GREEN, info, infoW, warningY, 1);
            warningY += line;
            centerIn(g, "Used food/runes stay used.", GREEN, info, infoW, warningY, 1);
            shift = line * 2;
        } else {
            centerIn(g, "If you lose your entire inventory", RED, info, infoW, warnBase, 3);
            centerIn(g, "will be lost!", RED, info, infoW, warnBase + line, 3);
        }
        // The status y is still in scrolled coordinates; drawSetupStatus later caps it above the
        // buttons.
        int status = warnBase + shift;
        // Status line and buttons are drawn without the content clip.
        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
        // Removing the clip lets the status and the buttons draw even if they lie outside the
        // content band.
        drawSetupStatus(g, otherAcceptedSetup() ? "Other player has accepted"
                : (localAcceptedSetup() ? "Waiting for other player…" : ""), info, infoW, status);
        // Accept is hidden once the local player has accepted; handleClicks checks the same
        // condition, so the hidden button cannot be clicked.
        if (!localAcceptedSetup()) {
            drawBtn(g, acceptBtnX, btnY, btnW, btnH, "Accept", 0x00C000);
        }
        drawBtn(g, declineBtnX, btnY, btnW, btnH, "Decline", 0xC00000);
    }

    /**
     * Uses font 1 by default.
     */
    private void centerIn(MudClientGraphics g, String s, int color, int paneX, int paneW, int yy) {
        centerIn(g, s, color, paneX, paneW, yy, 1);
    }

    private void centerIn(MudClientGraphics g, String s, int color, int paneX, int paneW,
            int yy, int font) {
        // Centers within the pane. Text wider than the pane starts at paneX instead of extending
        // to the left.
        int xx = paneX + Math.max(0, (paneW - g.stringWidth(font, s)) / 2);
        g.drawString(s, xx, yy, color, font);
    }

    // ── Confirm mode ────────────────────────────────────────────────────────

    private void drawConfirmBody(MudClientGraphics g) {
        // Confirm screen: fixed 14-pixel rule rows in two columns centered at a quarter and three
        // quarters of the width, then optional no-retreat and risk-free lines, a type line and an
        // instruction line, with the status and buttons unclipped at the bottom.
        g.drawBox(x, y, width, headerH, CONFIRM_HEADER);
        g.drawBoxAlpha(x, y + headerH, width, height - headerH, CONFIRM_BODY, 180);
        g.drawBoxBorder(x, width, y, height, 0x000000);
        drawCloseBtn(g);

        // The whole phrase is centered first; the name is then drawn again in gold at the x where
        // it starts inside that centered phrase.
        String opp = displayOpponentName();
        int headerY = y + headerH - 4;
        String phrase = "Please confirm your deathmatch with " + opp;
        centerText(g, phrase, WHITE, headerY);
        int headerW = g.stringWidth(1, phrase);
        // For example, with width 500 and a phrase 300 pixels wide, the phrase starts 100 pixels
        // in and the gold name ends where the phrase ends, at 400.
        int oppX = x + ((width - headerW) / 2)
                + headerW - g.stringWidth(1, opp);
        // Skips the gold name when the phrase is wider than the window, which puts the computed
        // start at or left of x.
        if (oppX > x) {
            g.drawString(opp, oppX, headerY, GOLD, 1);
        }

        g.setClip(x, x + width, contentBottom, contentTop);
        // The first rule row is 28 pixels below the content top and moves with scrolling.
        int ty = contentTop + 28 - scrollY;
        int col1 = x + (width / 4);
        int col2 = x + (width * 3 / 4);
        drawRuleLine(g, col1, ty, allowRanged, "Ranged may be used", "Ranged cannot be used");
        drawRuleLine(g, col2, ty, allowFood, "Food may be used", "Food cannot be used");
        ty += 14;
        drawRuleLine(g, col1, ty, allowPrayer, "Prayer may be used", "Prayer cannot be used");
        drawRuleLine(g, col2, ty, allowMembersItems, "Member Items may be used", "F2P items only");
        ty += 14;
        drawRuleLine(g, col1, ty, allowMagic, "Magic may be used", "Magic cannot be used");
        drawRuleLine(g, col2, ty, allowCustomItems, "Custom Items may be used", "Custom items cannot be used");
        ty += 14;
        drawRuleLine(g, col1, ty, allowPotions, "Potions may be used", "Potions cannot be used");
        // oy grows by 14 for each optional line, which pushes the type and instruction lines
        // further down.
        int oy = 18;
        if (!allowRetreat) {
            centerText(g, "No retreat is possible!", RED, ty + oy);
            oy += 14;
        }
        if (isRiskFree()) {
            centerText(g, "Risk-Free — no inventory forfeiture", GREEN, ty + oy);
            oy += 14;
        }
        // The type line is centered as one string, then drawn in two colors by placing the value
        // after the measured label width.
        int typeY = ty + oy + 6;
        String typeLabel = "Type: ";
        String typeValue = "Deathmatch!";
        int typeW = g.stringWidth(1, typeLabel + typeValue);
        int typeX = x + ((width - typeW) / 2);
        g.drawString(typeLabel, typeX, typeY, GOLD, 1);
        g.drawString(typeValue, typeX + g.stringWidth(1, typeLabel), typeY, WHITE, 1);
        centerText(g, "If you are sure click 'Accept' to begin the deathmatch", WHITE,
                ty + oy + 22);

        // Keep confirm acknowledgement status above its action buttons.
        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
        // The status is centered over the span from Accept's left edge to Decline's right edge,
        // just above the buttons.
        drawFooterStatus(g, otherConfirmed() ? "Other player has accepted"
                : (localConfirmed() ? "Waiting for other player…" : ""));
        // As in setup, Accept disappears once the local player has confirmed, and its click test
        // uses the same check.
        if (!localConfirmed()) {
            drawBtn(g, acceptBtnX, btnY, btnW, btnH, "Accept", 0x00C000);
        }
        drawBtn(g, declineBtnX, btnY, btnW, btnH, "Decline", 0xC00000);
    }

    /**
     * The status is dropped max(10, scale*12/1000) pixels below the given y, but never lower than
     * max(2, scale*4/1000) above btnY. At scale 1000 it drops 12 pixels and is capped 4 pixels
     * above the buttons.
     */
    private void drawSetupStatus(MudClientGraphics g, String message, int paneX, int paneW, int statusY) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // Math.max(1, ...) keeps the scale positive in these formulas.
        int lift = Math.max(2, Math.max(1, setupScaleMilli) * 4 / 1000);
        statusY += Math.max(10, Math.max(1, setupScaleMilli) * 12 / 1000);
        int cap = btnY - lift;
        if (statusY > cap) {
            statusY = cap;
        }
        centerIn(g, message, GOLD, paneX, paneW, statusY);
    }

    /**
     * Empty messages draw nothing. The baseline is max(8, scale*10/1000) above btnY, which is 10
     * pixels in confirm mode because layout() sets the scale to 1000 there.
     */
    private void drawFooterStatus(MudClientGraphics g, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // If the text is wider than the button span it starts at acceptBtnX, because of the max(0,
        // ...) guard.
        int statusY = btnY - Math.max(8, Math.max(1, setupScaleMilli) * 10 / 1000);
        int area = Math.max(1, declineBtnX + btnW - acceptBtnX);
        int statusX = acceptBtnX + Math.max(0, (area - g.stringWidth(1, message)) / 2);
        g.drawString(message, statusX, statusY, GOLD, 1);
    }

    /**
     * Chooses the wording and color from the flag (green allowed, red not) and centers the text on
     * cx.
     */
    private void drawRuleLine(MudClientGraphics g, int cx, int ty, boolean allowed, String pos, String neg) {
        String line = allowed ? pos : neg;
        int color = allowed ? GREEN : RED;
        int tx = cx - (g.stringWidth(1, line) / 2);
        g.drawString(line, tx, ty, color, 1);
    }

    /**
     * Counts slots with an id of 0 or more; a null array or null entries count as nothing.
     */
    private static int countFilledSlots(InvSlot[] inv) {
        int n = 0;
        for (int i = 0; inv != null && i < inv.length; i++) {
            if (inv[i] != null && inv[i].id >= 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Lists at most 8 items, 12 pixels apart, each centered on centerX and cut to half the window
     * width minus 16. It shows "Nothing!" when no slot is filled.
     */
    private void drawAtRiskNameList(MudClientGraphics g, int centerX, int startY, InvSlot[] inv) {
        int shown = 0;
        int row = startY;
        // Empty slots are skipped without using up one of the 8 places.
        for (int i = 0; inv != null && i < inv.length && shown < 8; i++) {
            if (inv[i] == null || inv[i].id < 0) {
                continue;
            }
            ItemDef def = EntityHandler.getItemDef(inv[i].id);
            String name = def != null ? def.getName() : ("Item #" + inv[i].id);
            // For example 250 coins become "<name> x 250"; a single item shows just the name.
            if (inv[i].amount > 1) {
                name = name + " x " + inv[i].amount;
            }
            String line = fit(g, name, width / 2 - 16);
            g.drawString(line, centerX - (g.stringWidth(1, line) / 2), row, WHITE, 1);
            row += 12;
            shown++;
        }
        if (shown == 0) {
            String empty = "Nothing!";
            g.drawString(empty, centerX - (g.stringWidth(1, empty) / 2), row, WHITE, 1);
        }
    }

    /**
     * oy is the label baseline and the box top is 8 pixels above it. In setup the box scales with
     * setupScaleMilli (11 at full size, never under 7); other modes use a fixed 11.
     */
    private void drawCheck(MudClientGraphics g, int ox, int oy, String label, boolean on) {
        int box = mode == MODE_SETUP ? Math.max(7, setupScaleMilli * 11 / 1000) : 11;
        g.drawBoxBorder(ox, box, oy - 8, box, GOLD);
        if (on) {
            g.drawBox(ox + 2, oy - 6, box - 4, box - 4, GOLD);
        }
        // Below 0.8 scale in setup, the label uses font 1 instead of font 3.
        g.drawString(label, ox + box + 4, oy, GOLD,
                mode == MODE_SETUP && setupScaleMilli < 800 ? 1 : 3);
    }

    // ── Result mode ───────────────────────────────────────────────────────

    private void drawResultBody(MudClientGraphics g) {
        // Result screen: outcome title, detail line, optional viewer stats, then either a full
        // table or compact rows depending on width, with the elapsed time at the bottom right.
        g.drawBoxAlpha(x, y, width, height, 0x666666, 220);
        g.drawBox(x, y, width, headerH, RESULT_HEADER);
        g.drawString("Deathmatch Scoreboard", x + 10, y + headerH - 12, WHITE, 1);
        drawResultCloseBtn(g);

        // cy moves down by 50 after the outcome lines, by 23 more for the stats line, then by 6
        // before the score block.
        int cy = y + headerH + 32;
        String outcome = resultOutcome();
        // Green for VICTORY, red for DEFEAT, white for a match with no winner.
        int outcomeColor = "VICTORY".equals(outcome) ? GREEN : ("DEFEAT".equals(outcome) ? RED : WHITE);
        centerText(g, outcome, outcomeColor, cy);
        String opponent = resultOpponentName();
        // The opponent phrasing is used only when an opponent name is known; otherwise the
        // friendly end reason is shown, or a generic line if that is empty.
        String detail = "VICTORY".equals(outcome) && !opponent.isEmpty()
                ? "You've won the Deathmatch against " + opponent + "!"
                : ("DEFEAT".equals(outcome) && !opponent.isEmpty()
                ? "You've lost the Deathmatch against " + opponent + "."
                : (endReason.isEmpty() ? "The Deathmatch has ended." : endReason));
        centerText(g, fit(g, detail, width - 36), outcomeColor, cy + 25);
        cy += 50;
        if (hasViewerSnapshot) {
            String viewerLine = "Health: " + viewerHealth + "/" + viewerMaxHealth
                    + "   Prayer: " + viewerPrayer + "/" + viewerMaxPrayer
                    + "   Food Left: " + viewerFood;
            centerText(g, fit(g, viewerLine, width - 36), WHITE, cy);
            cy += 23;
        }
        cy += 6;

        // Below 620 pixels of window width the seven-column table is replaced by two compact text
        // bands.
        if (width < 620) {
            drawCompactScoreRows(g, x + 14, cy, width - 28);
        } else {
            drawScoreTable(g, x + 14, cy, width - 28);
        }
        String dur = "Time Elapsed: " + formatDuration(durationMs);
        g.drawString(dur, x + width - g.stringWidth(0, dur) - 18, y + height - 22, WHITE, 0);
    }

    /**
     * An empty winner name means no one won. Otherwise the result depends on whether the winner
     * equals the username, compared without case.
     */
    private String resultOutcome() {
        if (winnerName.isEmpty()) {
            return "MATCH ENDED";
        }
        String me = mc.getUsername();
        if (me != null && me.equalsIgnoreCase(winnerName)) {
            return "VICTORY";
        }
        return "DEFEAT";
    }

    /**
     * When the viewer is one of the two columns, the other column's name is returned. Otherwise
     * the non-winner is returned, or "" when neither rule applies.
     */
    private String resultOpponentName() {
        String me = mc.getUsername();
        if (me != null && me.equalsIgnoreCase(left.name)) {
            return right.name;
        }
        if (me != null && me.equalsIgnoreCase(right.name)) {
            return left.name;
        }
        if (winnerName.equalsIgnoreCase(left.name)) {
            return right.name;
        }
        if (winnerName.equalsIgnoreCase(right.name)) {
            return left.name;
        }
        return "";
    }

    /**
     * The rectangle is the one layout() computes, and handleClicks tests the same fields in result
     * mode.
     */
    private void drawResultCloseBtn(MudClientGraphics g) {
        g.drawBoxAlpha(resultCloseX, resultCloseY, resultCloseW, resultCloseH, 0xC62828, 235);
        g.drawBoxBorder(resultCloseX, resultCloseW, resultCloseY, resultCloseH, WHITE);
        String label = "Tap to close";
        int lx = resultCloseX + ((resultCloseW - g.stringWidth(0, label)) / 2);
        g.drawString(label, lx, resultCloseY + (resultCloseH / 2) + 4, WHITE, 0);
    }

    /**
     * The table is a fixed 122 pixels tall, with a two-line header and player bands starting at
     * tableY+38 and tableY+80.
     */
    private void drawScoreTable(MudClientGraphics g, int tableX, int tableY, int tableW) {
        g.drawBoxAlpha(tableX, tableY, tableW, 122, 0x777777, 210);
        g.drawBoxBorder(tableX, tableW, tableY, 122, 0x000000);

        // Column widths are percentages of tableW. With tableW 600 the edges fall at +126, +204,
        // +282, +360, +438 and +516. The last edge is always tableX+tableW, so rounding leftovers
        // go into the final column.
        int[] pct = {21, 13, 13, 13, 13, 13, 14};
        int[] cols = new int[pct.length + 1];
        cols[0] = tableX;
        for (int i = 0; i < pct.length; i++) {
            cols[i + 1] = i == pct.length - 1 ? tableX + tableW : cols[i] + (pct[i] * tableW / 100);
            // Separators are drawn at each interior edge; edge 0 is covered by the outer border.
            if (i > 0) {
                g.drawBoxBorder(cols[i], 1, tableY, 122, 0x000000);
            }
        }

        int headerY = tableY + 38;
        g.drawBoxBorder(tableX, tableW, headerY, tableW, 0x000000);
        String[] header = {"Name", "Melee", "Ranged", "Magic", "Total", "Casts", "Speed"};
        String[] header2 = {"", "Hits", "Damage", "Damage", "Damage", "Hits", ""};
        int oy = 15;
        for (int i = 0; i < header.length; i++) {
            drawTableCell(g, cols[i], cols[i + 1], tableY + oy, header[i], WHITE, 0);
            if (!header2[i].isEmpty()) {
                drawTableCell(g, cols[i], cols[i + 1], tableY + oy + 15, header2[i], WHITE, 0);
            }
        }
        drawScoreRow(g, cols, headerY, left, scoreRowColor(left));
        drawScoreRow(g, cols, tableY + 80, right, scoreRowColor(right));
    }

    /**
     * Values are drawn 26 pixels into the band. The name uses the winner or loser color with font
     * 0, the numbers use white with font 1, and each value is cut to its column width minus 8.
     */
    private void drawScoreRow(MudClientGraphics g, int[] cols, int bandTop, PlayerColumn c, int color) {
        String[] values = {
                c.name,
                String.valueOf(c.meleeDamage),
                String.valueOf(c.rangedDamage),
                String.valueOf(c.magicDamage),
                String.valueOf(c.totalDamage),
                c.acceptedCasts + "/" + c.hits,
                formatCastSpeed(c.avgCastMs)
        };
        int drawY = bandTop + 26;
        for (int i = 0; i < values.length; i++) {
            String value = fit(g, values[i], cols[i + 1] - cols[i] - 8);
            drawTableCell(g, cols[i], cols[i + 1], drawY, value, i == 0 ? color : WHITE, i == 0 ? 0 : 1);
        }
    }

    /**
     * Two 56-pixel bands, name on top and a one-line stats string below, with a divider between
     * them.
     */
    private void drawCompactScoreRows(MudClientGraphics g, int scoreX, int scoreY, int scoreW) {
        g.drawBoxAlpha(scoreX, scoreY, scoreW, 112, 0x777777, 210);
        g.drawBoxBorder(scoreX, scoreW, scoreY, 112, 0x000000);
        drawCompactScoreRow(g, scoreX, scoreY, scoreW, left, scoreRowColor(left));
        drawCompactScoreRow(g, scoreX, scoreY + 56, scoreW, right, scoreRowColor(right));
        g.drawBoxBorder(scoreX, scoreW, scoreY + 56, scoreW, 0x000000);
    }

    /**
     * The stats string is cut to the band width, so on narrow windows the last fields may be shown
     * as "...".
     */
    private void drawCompactScoreRow(MudClientGraphics g, int scoreX, int bandTop, int scoreW,
            PlayerColumn c, int nameColor) {
        String name = fit(g, c.name, scoreW - 12);
        g.drawString(name, scoreX + 6, bandTop + 17, nameColor, 0);
        String stats = "Melee " + c.meleeDamage
                + "  Ranged " + c.rangedDamage
                + "  Magic " + c.magicDamage
                + "  Total " + c.totalDamage
                + "  Casts " + c.acceptedCasts
                + "  Hits " + c.hits
                + "  Speed " + formatCastSpeed(c.avgCastMs);
        g.drawString(fit(g, stats, scoreW - 12), scoreX + 6, bandTop + 39, WHITE, 0);
    }

    /**
     * Both rows are white when there is no winner. Otherwise the row whose name matches the
     * winner, without case, is green and the other is red.
     */
    private int scoreRowColor(PlayerColumn c) {
        if (winnerName.isEmpty()) {
            return WHITE;
        }
        return winnerName.equalsIgnoreCase(c.name) ? GREEN : RED;
    }

    /**
     * Centers text between two x edges using the width of the font it is drawn in.
     */
    private void drawTableCell(MudClientGraphics g, int left, int right, int yy, String text, int color, int flags) {
        int w = g.stringWidth(flags, text);
        g.drawString(text, left + ((right - left - w) / 2), yy, color, flags);
    }

    /**
     * Turns milliseconds into seconds with two decimals; NaN, zero and negative values show
     * "0.00". For example 1250 gives "1.25".
     */
    private static String formatCastSpeed(double avgMs) {
        if (Double.isNaN(avgMs) || avgMs <= 0) {
            return "0.00";
        }
        return String.format(Locale.ENGLISH, "%.2f", avgMs / 1000.0);
    }

    /**
     * Draws 30 slots. Local grids read the live client inventory by index; other grids read the
     * given InvSlot array. Empty slots draw only the frame.
     */
    private void drawInventoryGrid(MudClientGraphics g, int gridX, int gridY, InvSlot[] inv, boolean local) {
        // Sprites are clamped to 16..48 by 16..32 pixels. With slotW 48 and slotH 33 they are 47
        // by 31 and drawn 1 pixel below the slot top.
        int spriteW = Math.max(16, Math.min(48, slotW - 1));
        int spriteH = Math.max(16, Math.min(32, slotH - 2));
        int spriteOy = Math.max(1, (slotH - spriteH) / 2);
        for (int i = 0; i < INV_SLOTS; i++) {
            int sx = gridX + (i % COLS) * slotW;
            int sy = gridY + (i / COLS) * slotH;
            // Skip slots entirely outside the visible content area.
            if (sy + slotH < contentTop || sy > contentBottom) {
                continue;
            }
            g.drawBoxAlpha(sx, sy, slotW - 1, slotH - 1, DUEL_PANEL, 180);
            g.drawBoxBorder(sx, slotW - 1, sy, slotH - 1, 0x000000);
            int id;
            long amount;
            // Slots past the client's item count are treated as empty.
            if (local) {
                if (i < mc.getInventoryItemCount()) {
                    id = mc.getInventoryItemID(i);
                    amount = mc.getInventoryItemAmountLong(i);
                } else {
                    id = -1;
                    amount = 0L;
                }
            } else if (inv != null && i < inv.length) {
                id = inv[i].id;
                amount = inv[i].amount;
            } else {
                id = -1;
                amount = 0L;
            }
            if (id < 0) {
                continue;
            }
            // An id with no definition shows "?" in place of the sprite.
            ItemDef def = EntityHandler.getItemDef(id);
            if (def == null) {
                g.drawString("?", sx + slotW / 2 - 3, sy + slotH / 2 + 3, WHITE, 0);
                continue;
            }
            // If sprite drawing throws, the slot shows the same "?" instead of the exception
            // interrupting the frame.
            try {
                g.drawSpriteClipping(mc.spriteSelect(def), sx, sy + spriteOy, spriteW, spriteH,
                        def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
            } catch (RuntimeException e) {
                g.drawString("?", sx + slotW / 2 - 3, sy + slotH / 2 + 3, WHITE, 0);
            }
            // Amounts are shown for stackable items and for any amount above 1, in gold at the
            // top-left of the slot.
            if (def.isStackable() || amount > 1L) {
                g.drawString(String.valueOf(amount), sx + 1, sy + 9, GOLD, 0);
            }
        }
    }

    /**
     * One player's result stats. NaN in the double fields means no value was sent; clear() resets
     * to that state.
     */
    private static final class PlayerColumn {
        int playerId;
        String name = "";
        int acceptedCasts;
        int hits;
        double accuracy;
        int meleeDamage;
        int rangedDamage;
        int magicDamage;
        int totalDamage;
        int intervals;
        double avgCastMs = Double.NaN;
        double fastestCastMs = Double.NaN;
        double slowestCastMs = Double.NaN;
        double stdDevMs = Double.NaN;

        void clear() {
            playerId = 0;
            name = "";
            acceptedCasts = 0;
            hits = 0;
            accuracy = Double.NaN;
            meleeDamage = 0;
            rangedDamage = 0;
            magicDamage = 0;
            totalDamage = 0;
            intervals = 0;
            avgCastMs = Double.NaN;
            fastestCastMs = Double.NaN;
            slowestCastMs = Double.NaN;
            stdDevMs = Double.NaN;
        }

        /**
         * Reads a 12-field block: id, name, casts, hits, accuracy, magic, total, interval count,
         * then average, fastest, slowest and standard deviation in ms. It returns the index after
         * the block.
         */
        int read(String[] p, int idx) {
            playerId = parseInt(at(p, idx), 0);
            name = at(p, idx + 1);
            acceptedCasts = parseInt(at(p, idx + 2), 0);
            hits = parseInt(at(p, idx + 3), 0);
            accuracy = parseDouble(at(p, idx + 4), Double.NaN);
            magicDamage = parseInt(at(p, idx + 5), 0);
            totalDamage = parseInt(at(p, idx + 6), 0);
            intervals = parseInt(at(p, idx + 7), 0);
            avgCastMs = parseDouble(at(p, idx + 8), Double.NaN);
            fastestCastMs = parseDouble(at(p, idx + 9), Double.NaN);
            slowestCastMs = parseDouble(at(p, idx + 10), Double.NaN);
            stdDevMs = parseDouble(at(p, idx + 11), Double.NaN);
            // This block has no melee or ranged fields. Melee is derived as total minus magic,
            // floored at 0 (total 50, magic 30 gives 20), and ranged is shown as 0.
            meleeDamage = Math.max(0, totalDamage - magicDamage);
            rangedDamage = 0;
            return idx + 12;
        }

        /**
         * Reads a 6-field block (melee, ranged, magic, casts, average cast ms, hits) and returns
         * the index after it. Name and other fields keep what applyResult set.
         */
        int readScore(String[] p, int idx) {
            meleeDamage = parseInt(at(p, idx), 0);
            rangedDamage = parseInt(at(p, idx + 1), 0);
            magicDamage = parseInt(at(p, idx + 2), 0);
            acceptedCasts = parseInt(at(p, idx + 3), 0);
            avgCastMs = parseDouble(at(p, idx + 4), Double.NaN);
            hits = parseInt(at(p, idx + 5), 0);
            // The total always comes from the three parts, replacing any total read earlier from
            // the message.
            totalDamage = meleeDamage + rangedDamage + magicDamage;
            return idx + 6;
        }
    }

    // ── Shared widgets ───────────────────────────────────────────────────────

    static final class LayoutProbe {
        /**
         * Immutable record of the sizes a probe method computed. invCols, invRows and the slot
         * counts always come from the fixed 5x6 grid.
         */
        final int width;
        final int height;
        final int slotW;
        final int slotH;
        final boolean stacked;
        final boolean narrow;
        final int invCols;
        final int invRows;
        final int leftSlots;
        final int rightSlots;
        final boolean optionsBelowFullGrid;
        final int scalePct;
        final int invBottom;
        final int optionsHeadingY;
        final int optionsPanelY;

        LayoutProbe(int width, int height, int slotW, int slotH, boolean stacked,
                boolean narrow, boolean optionsBelowFullGrid, int scalePct,
                int invBottom, int optionsHeadingY, int optionsPanelY) {
            this.width = width;
            this.height = height;
            this.slotW = slotW;
            this.slotH = slotH;
            this.stacked = stacked;
            this.narrow = narrow;
            this.invCols = COLS;
            this.invRows = ROWS;
            this.leftSlots = INV_SLOTS;
            this.rightSlots = INV_SLOTS;
            this.optionsBelowFullGrid = optionsBelowFullGrid;
            this.scalePct = scalePct;
            this.invBottom = invBottom;
            this.optionsHeadingY = optionsHeadingY;
            this.optionsPanelY = optionsPanelY;
        }
    }

    /**
     * Runs the setup sizing of layout() as a static function with the origin at zero, so the y
     * values are relative to the window top. For a 1024x768 area with no keyboard the scale is
     * 1000: a 501x319 window, 48x33 slots, grid bottom 230, options heading 236, panel 250.
     */
    static LayoutProbe probeSetupLayout(int gw, int gh, boolean android, boolean keyboardVisible) {
        int inset = 4;
        // On Android with the keyboard showing, max(120, gh/3) pixels are taken off the usable
        // height.
        int keyboardReserve = android && keyboardVisible ? Math.max(120, gh / 3) : 0;
        int area = Math.max(160, gw - inset * 2);
        int availableH = Math.max(140, gh - inset * 2 - keyboardReserve);
        boolean narrow = area < 480;
        // The scale is the smallest of 1000 and the two ratios against 501x319, floored at
        // SETUP_MIN_SCALE_MILLI.
        int horizontalLimit = Math.max(1, area * 1000 / REF_COMP_W);
        int verticalLimit = Math.max(1, availableH * 1000 / REF_COMP_H);
        int mobileLimit = 1000;
        mobileLimit = Math.min(mobileLimit, horizontalLimit);
        mobileLimit = Math.min(mobileLimit, verticalLimit);
        int scale = Math.max(SETUP_MIN_SCALE_MILLI, mobileLimit);
        int w = Math.max(1, scale * REF_COMP_W / 1000);
        if (w > area) {
            w = area;
        }
        int h = Math.min(availableH, Math.max(1, scale * REF_COMP_H / 1000));
        int sw = Math.max(1, scale * REF_SLOT_W / 1000);
        int sh = Math.max(1, scale * REF_SLOT_H / 1000);
        // The grid starts 32 reference pixels (REF_GRID_T minus REF_COMP_T) below the top and has
        // six rows of slot height.
        int invBottom = scale * 32 / 1000 + sh * ROWS;
        int optHeadY = scale * (REF_OPT_HEAD_Y - REF_COMP_T) / 1000;
        // Rounding at small scales can push the grid past the heading. If so, the heading is moved
        // below it, and the panel below the heading in the same way.
        if (optHeadY <= invBottom) {
            optHeadY = invBottom + Math.max(4, scale * 34 / 1000);
        }
        int optPanelY = scale * (REF_OPT_PANEL_T - REF_COMP_T) / 1000;
        if (optPanelY <= optHeadY) {
            optPanelY = optHeadY + Math.max(8, scale * 20 / 1000);
        }
        // True when, after those adjustments, the heading sits under the grid and the panel under
        // the heading.
        boolean belowGrid = optHeadY > invBottom && optPanelY > optHeadY;
        return new LayoutProbe(w, h, sw, sh, false, narrow, belowGrid, scale / 10,
                invBottom, optHeadY, optPanelY);
    }

    /**
     * Runs the confirm sizing of layout() as a static function. For an 800x600 area: width
     * min(792, max(468, 776)) = 776 and height min(592, max(262, min(320, 325))) = 320.
     */
    static LayoutProbe probeConfirmLayout(int gw, int gh, boolean android, boolean keyboardVisible) {
        int inset = 4;
        int keyboardReserve = android && keyboardVisible ? Math.max(120, gh / 3) : 0;
        int area = Math.max(160, gw - inset * 2);
        int availableH = Math.max(140, gh - inset * 2 - keyboardReserve);
        boolean narrow = area < 420;
        int cw = Math.min(area, Math.max(468, area * 98 / 100));
        int ch = Math.min(availableH, Math.max(CLASSIC_H,
                Math.min(320, availableH * 55 / 100)));
        return new LayoutProbe(cw, ch, BASE_SLOT_W, BASE_SLOT_H, false, narrow,
                true, 100, 0, 0, 0);
    }

    /**
     * Uses the close rectangle from layout(). On Android setup and idle the X is drawn at a
     * compact size, while layout() makes the tap area at least 48 pixels.
     */
    private void drawCloseBtn(MudClientGraphics g) {
        int bx = closeBtnX;
        int by = closeBtnY;
        int bw = closeBtnW;
        int bh = closeBtnH;
        if (Config.isAndroid() && (mode == MODE_SETUP || mode == MODE_IDLE) && setupScaleMilli > 0) {
            // The Android setup window uses a compact top-right close X.
            bw = Math.max(10, setupScaleMilli * 16 / 1000);
            bh = Math.max(8, headerH - 2);
            bx = x + width - bw - Math.max(2, setupScaleMilli * 3 / 1000);
            by = y + Math.max(1, (headerH - bh) / 2);
        }
        g.drawBoxAlpha(bx, by, bw, bh, 0x8B0000, 200);
        g.drawBoxBorder(bx, bw, by, bh, WHITE);
        // From here the name x refers to this label and no longer to the window's x field.
        String x = "X";
        g.drawString(x, bx + ((bw - g.stringWidth(0, x)) / 2), by + bh - 2, WHITE, 0);
    }

    /**
     * Prefers the game's Accept or Decline sprite, chosen by the label without case. When no
     * sprite is available or loading it throws, a colored box with a centered label is drawn
     * instead.
     */
    private void drawBtn(MudClientGraphics g, int bx, int by, int bw, int bh, String label, int color) {
        try {
            EntityHandler.GUIPARTS part = "Accept".equalsIgnoreCase(label)
                    ? EntityHandler.GUIPARTS.ACCEPTBUTTON
                    : EntityHandler.GUIPARTS.DECLINEBUTTON;
            Sprite spr = mc.spriteSelect(part.getDef());
            if (spr != null) {
                g.drawSprite(spr, bx, by, bw, bh, 0);
                return;
            }
        } catch (RuntimeException ignored) {
            // Fall through to the plain box button.
        }
        g.drawBoxAlpha(bx, by, bw, bh, color, 200);
        g.drawBoxBorder(bx, bw, by, bh, 0x000000);
        g.drawString(label, bx + ((bw - g.stringWidth(0, label)) / 2), by + bh / 2 + 4, WHITE, 0);
    }

    /**
     * Section labels use font 4 in white.
     */
    private void drawLabel(MudClientGraphics g, String text, int lx, int ly) {
        g.drawString(text, lx, ly, WHITE, 4);
    }

    /**
     * Recomputes all window geometry from the game size, the mode and the Android keyboard on
     * every draw. The shared defaults are reset first so values from the previous mode do not
     * carry over.
     */
    private void layout() {
        int gw = Math.max(160, mc.getGameWidth());
        int gh = Math.max(140, mc.getGameHeight());
        boolean android = Config.isAndroid();
        // Same keyboard reserve as the probe methods, so both compute the same sizes.
        int kb = android && osConfig.F_SHOWING_KEYBOARD ? Math.max(120, gh / 3) : 0;
        int pad = 4;
        int area = Math.max(160, gw - pad * 2);
        int availableH = Math.max(140, gh - pad * 2 - kb);

        // A default header height; each branch below sets its own.
        headerH = mode == MODE_CONFIRM ? (android ? 32 : 16) : (android ? 24 : 12);
        btnH = 22;
        btnW = 69;
        footerH = btnH + 16;
        closeBtnW = android ? 22 : 16;
        closeBtnH = android ? 16 : 12;
        narrow = area < 480;
        stackedInventories = false;
        setupScaleMilli = 1000;

        // The confirm window is centered, and its buttons sit around the center. With width 776,
        // Accept starts 279 pixels in and Decline 428 pixels in, each kept at least 12 pixels from
        // the window edge.
        if (mode == MODE_CONFIRM) {
            headerH = android ? 32 : 16;
            // The width is at least 468 but never more than the available area.
            width = Math.min(area, Math.max(CLASSIC_W - 44, area * 98 / 100));
            height = Math.min(availableH, Math.max(CLASSIC_H,
                    Math.min(320, availableH * 55 / 100)));
            slotW = BASE_SLOT_W;
            slotH = BASE_SLOT_H;
            contentH = 216;
            x = Math.max(0, (gw - width) / 2);
            y = Math.max(0, (gh - height) / 2);
            closeBtnW = android ? 22 : 16;
            closeBtnH = android ? 16 : 12;
            closeBtnX = x + width - closeBtnW - 3;
            closeBtnY = y + Math.max(1, (headerH - closeBtnH) / 2);
            btnH = 22;
            btnW = 69;
            footerH = btnH + 16;
            // The buttons sit 8 pixels below the top of a 38-pixel footer.
            btnY = y + height - footerH + 8;
            acceptBtnX = x + Math.max(12, width / 2 - 109);
            declineBtnX = x + Math.min(width - btnW - 12, width / 2 + 40);
            contentTop = y + headerH + 2;
            // The content band ends 18 pixels above the buttons, leaving room for
            // drawFooterStatus.
            contentBottom = btnY - 18;
            optionsY = contentTop;
            optionsPanelY = contentTop;
            contentH = 200;
        } else if (mode == MODE_RESULT) {
            // The result window is at least 360 pixels tall but capped by the available height.
            headerH = android ? 44 : 48;
            footerH = 14;
            width = Math.min(area, Math.max(CLASSIC_W + 8, area * 98 / 100));
            height = Math.min(availableH, Math.max(360, availableH * 98 / 100));
            slotW = BASE_SLOT_W;
            slotH = BASE_SLOT_H;
            x = Math.max(0, (gw - width) / 2);
            y = Math.max(0, (gh - height) / 2);
            // The close button is width/6 wide within 120..240, and at least 48 pixels tall on
            // Android.
            resultCloseW = Math.max(120, Math.min(240, width / 6));
            resultCloseH = Math.max(android ? ANDROID_MIN_TOUCH : MIN_TOUCH, headerH - 10);
            resultCloseX = x + width - resultCloseW - 8;
            resultCloseY = y + Math.max(0, (headerH - resultCloseH) / 2);
            // The generic close fields copy the result button so code that reads closeBtn* sees
            // the same rectangle.
            closeBtnX = resultCloseX;
            closeBtnY = resultCloseY;
            closeBtnW = resultCloseW;
            closeBtnH = resultCloseH;
            btnY = y + height - footerH;
            contentTop = y + headerH + 2;
            contentBottom = y + height - footerH - 18;
            optionsY = contentTop;
            optionsPanelY = contentTop;
            contentH = height - headerH - footerH;
        } else {
            // Scale the reference layout down to fit the available area.
            setupScaleMilli = Math.max(SETUP_MIN_SCALE_MILLI,
                    Math.min(Math.min(1000, Math.max(1, area * 1000 / REF_COMP_W)),
                            Math.min(1000, Math.max(1, availableH * 1000 / REF_COMP_H))));
            // The scale works as in probeSetupLayout. For a 400x300 game area the ratios are 782
            // and 915, so the scale is 782, the window is 391 by 249, and the slots are 37 by 25.
            width = Math.max(1, setupScaleMilli * REF_COMP_W / 1000);
            if (width > area) {
                width = area;
            }
            // The height is capped by the available height even when the scaled height is larger.
            height = Math.min(availableH, Math.max(1, setupScaleMilli * REF_COMP_H / 1000));
            x = Math.max(0, (gw - width) / 2);
            y = Math.max(0, (gh - height) / 2);
            // Moves the origin back by the reference offsets (5, 6) scaled, so refX(REF_COMP_L)
            // and refY(REF_COMP_T) land on the window's top-left corner.
            setupOriginX = x - setupScaleMilli * REF_COMP_L / 1000;
            setupOriginY = y - setupScaleMilli * REF_COMP_T / 1000;
            // The header spans reference y 6 to 22, about 16 pixels at full scale, and is never
            // under 8.
            headerH = Math.max(8, refY(REF_HEADER_B) - refY(REF_COMP_T));

            slotW = Math.max(1, setupScaleMilli * REF_SLOT_W / 1000);
            slotH = Math.max(1, setupScaleMilli * REF_SLOT_H / 1000);
            gridGap = Math.max(2, setupScaleMilli * 10 / 1000);
            leftInvX = refX(REF_LEFT_L);
            rightInvX = refX(REF_RIGHT_L);
            invY = refY(REF_GRID_T);

            // Same fix as in probeSetupLayout: the options heading and panel are pushed down if
            // rounding would put them over the grid.
            int invBottom = invY + slotH * ROWS;
            optionsY = refY(REF_OPT_HEAD_Y);
            if (optionsY <= invBottom) {
                optionsY = invBottom + Math.max(4, setupScaleMilli * 34 / 1000);
            }
            optionsPanelY = refY(REF_OPT_PANEL_T);
            if (optionsPanelY <= optionsY) {
                optionsPanelY = optionsY + Math.max(8, setupScaleMilli * 20 / 1000);
            }
            // At scale 1000 the panel is 240x69, giving option rows of 69/4 = 17 pixels.
            optionsPanelW = Math.max(1, setupScaleMilli * (REF_OPT_PANEL_R - REF_OPT_PANEL_L) / 1000);
            optionsPanelH = Math.max(1, setupScaleMilli * (REF_OPT_PANEL_B - REF_OPT_PANEL_T) / 1000);
            optHeadingH = Math.max(8, optionsPanelY - optionsY);
            optionRowH = Math.max(8, optionsPanelH / OPTION_ROWS);

            // Buttons start at their reference positions and are then moved to stay inside the
            // window.
            acceptBtnX = refX(REF_ACCEPT_L);
            declineBtnX = refX(REF_DECLINE_L);
            btnW = Math.max(32, setupScaleMilli * (REF_ACCEPT_R - REF_ACCEPT_L) / 1000);
            btnH = Math.max(12, setupScaleMilli * (REF_ACCEPT_B - REF_ACCEPT_T) / 1000);
            btnY = refY(REF_ACCEPT_T);
            // Decline is kept at least 2 pixels inside the right edge, using a width of at least
            // 40.
            int minBtnW = Math.max(40, setupScaleMilli * (REF_DECLINE_R - REF_DECLINE_L) / 1000);
            if (declineBtnX + minBtnW > x + width - 2) {
                declineBtnX = x + width - minBtnW - 2;
            }
            // A button row that would run past the bottom is moved up to 4 pixels above it.
            if (btnY + btnH > y + height - 2) {
                btnY = y + height - btnH - 4;
            }
            // A button row that would sit within one slot of the header is moved to the bottom
            // instead.
            if (btnY < y + headerH + slotH) {
                btnY = y + height - btnH - 4;
            }
            // The footer covers everything from the buttons down, and is at least btnH + 8 tall.
            footerH = Math.max(btnH + 8, y + height - btnY);

            // The warning pane starts at least 6 pixels right of the options panel and is narrowed
            // to end 4 pixels inside the window, but is never under 40 wide.
            warnX = refX(REF_WARN_L);
            warnW = Math.max(40, setupScaleMilli * (REF_WARN_R - REF_WARN_L) / 1000);
            warnY = refY(REF_WARN_T);
            int pastPanel = refX(REF_OPT_PANEL_L) + optionsPanelW + 6;
            if (warnX < pastPanel) {
                warnX = pastPanel;
            }
            int rightLimit = x + width - 4;
            if (warnX + warnW > rightLimit) {
                warnW = Math.max(40, rightLimit - warnX);
            }

            // The close X scales with the window. On Android it becomes at least 48x48 for touch
            // and is kept inside the window vertically.
            closeBtnW = Math.max(10, setupScaleMilli * 16 / 1000);
            closeBtnH = Math.max(8, headerH - 2);
            closeBtnX = x + width - closeBtnW - Math.max(2, setupScaleMilli * 3 / 1000);
            closeBtnY = y + Math.max(1, (headerH - closeBtnH) / 2);
            if (android) {
                closeBtnW = Math.max(closeBtnW, ANDROID_MIN_TOUCH);
                closeBtnH = Math.max(closeBtnH, ANDROID_MIN_TOUCH);
                closeBtnX = x + width - closeBtnW - 2;
                closeBtnY = Math.max(y, Math.min(closeBtnY, y + height - closeBtnH - 2));
            }

            // The content band is the whole window below the header. Scrolling only starts when
            // the bottom of the options panel passes the window bottom.
            contentTop = y + headerH;
            contentBottom = y + height;
            contentH = Math.max(1, (optionsPanelY + optionsPanelH) - contentTop);

            stackedInventories = false;
        }
        // The result close rectangle is kept current in every mode, but only result mode tests it.
        if (mode != MODE_RESULT) {
            resultCloseW = Math.max(120, Math.min(240, width / 6));
            resultCloseH = Math.max(android ? ANDROID_MIN_TOUCH : MIN_TOUCH, headerH - 10);
            resultCloseX = x + width - resultCloseW - 8;
            resultCloseY = y + Math.max(0, (headerH - resultCloseH) / 2);
        }
        // Clamps scroll after a resize or mode change; the extra check covers a negative scroll
        // value.
        scrollY = Math.min(scrollY, maxScroll());
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Maps a reference coordinate to the screen using the current setup origin and scale. It is
     * only meaningful after the setup branch of layout() has set setupOriginX and setupOriginY.
     */
    private int refX(int virtualX) {
        return setupOriginX + (virtualX * setupScaleMilli / 1000);
    }

    private int refY(int virtualY) {
        return setupOriginY + (virtualY * setupScaleMilli / 1000);
    }

    /**
     * For example, contentH 200 with a 150-pixel band allows 50 pixels of scroll; the band is
     * treated as at least 1 pixel.
     */
    private int maxScroll() {
        int view = contentBottom - contentTop;
        if (view < 1) {
            view = 1;
        }
        return Math.max(0, contentH - view);
    }

    private void handleClicks() {
        // Only a left click (value 1), or on Android any other non-zero value as a tap, is
        // handled; everything else leaves the click for the game.
        int click = mc.getMouseClick();
        boolean leftClick = click == 1;
        boolean touchTap = Config.isAndroid() && click != 0 && click != 1;
        if (!leftClick && !touchTap) {
            return;
        }
        int mx = mc.getMouseX();
        int my = mc.getMouseY();
        // Clearing the click stops the game from handling the same press after the window has
        // taken it.
        mc.setMouseClick(0);

        // Touch taps only toggle setup rules.
        if (!leftClick) {
            if (mode == MODE_SETUP || mode == MODE_IDLE) {
                toggleSetupRule(mx, my);
            }
            return;
        }

        // In result mode only the close button reacts, and it closes without sending a command.
        if (mode == MODE_RESULT && hit(mx, my, resultCloseX, resultCloseY, resultCloseW, resultCloseH)) {
            close();
            return;
        }
        // In every other mode, including idle, the close X sends a decline before hiding the
        // window.
        if (mode != MODE_RESULT && hit(mx, my, closeBtnX, closeBtnY, closeBtnW, closeBtnH)) {
            mc.sendCommandString("dm decline");
            close();
            return;
        }

        // Rule toggles are tested before the buttons, so a press in the options panel never also
        // counts as a button press.
        if (mode == MODE_SETUP || mode == MODE_IDLE) {
            if (toggleSetupRule(mx, my)) {
                return;
            }
            // Accept only sends the command; the accepted state and the hidden button follow once
            // the server's next setup message arrives.
            if (!localAcceptedSetup() && buttonHit(mx, my, acceptBtnX, btnY, btnW, btnH)) {
                mc.sendCommandString("dm accept");
                return;
            }
            if (buttonHit(mx, my, declineBtnX, btnY, btnW, btnH)) {
                mc.sendCommandString("dm decline");
                close();
                return;
            }
        }

        // Confirm mode uses the same rectangles with "dm confirm"; Decline also closes the window
        // locally.
        if (mode == MODE_CONFIRM) {
            if (!localConfirmed() && buttonHit(mx, my, acceptBtnX, btnY, btnW, btnH)) {
                mc.sendCommandString("dm confirm");
                return;
            }
            if (buttonHit(mx, my, declineBtnX, btnY, btnW, btnH)) {
                mc.sendCommandString("dm decline");
                close();
            }
        }
    }

    private boolean toggleSetupRule(int mx, int my) {
        // Idle shares the setup screen but returns false here, so its checkboxes do not react.
        if (mode != MODE_SETUP) {
            return false;
        }
        // The rows and columns use the same formulas as the options drawing in drawSetupBody, so
        // hit areas follow the drawn boxes, including scrolling.
        int panelX = refX(REF_LEFT_L);
        int checkX = refX(REF_OPT_CHECK_L);
        int col2 = checkX + Math.max(56, setupScaleMilli * 100 / 1000);
        int row0 = optionsPanelY - scrollY + Math.max(8, setupScaleMilli * 12 / 1000);
        int colW = Math.max(56, setupScaleMilli * 100 / 1000);
        String clicked = null;
        // The checks run left column first, row by row. Where the 100-pixel minimum width makes
        // rectangles overlap, the earlier check wins.
        if (ruleHit(mx, my, checkX, row0, colW)) {
            clicked = "no_ranged";
        }
        else if (ruleHit(mx, my, col2, row0, colW)) {
            clicked = "no_food";
        }
        else if (ruleHit(mx, my, checkX, row0 + optionRowH, colW)) {
            clicked = "no_prayer";
        }
        else if (ruleHit(mx, my, col2, row0 + optionRowH, colW)) {
            clicked = "f2p";
        }
        else if (ruleHit(mx, my, checkX, row0 + optionRowH * 2, colW)) {
            clicked = "no_magic";
        }
        else if (ruleHit(mx, my, col2, row0 + optionRowH * 2, colW)) {
            clicked = "no_custom_items";
        }
        else if (ruleHit(mx, my, checkX, row0 + optionRowH * 3, colW)) {
            clicked = "no_potions";
        }
        else if (ruleHit(mx, my, col2, row0 + optionRowH * 3, colW)) {
            clicked = "risk_free";
        }
        if (clicked == null) {
            return false;
        }
        // A restriction rule turns on while the matching feature is still allowed.
        boolean next = true;
        // next is the requested on/off state. For example, with food allowed a click sends "dm
        // rule no_food on".
        if ("no_ranged".equals(clicked)) {
            next = allowRanged;
        }
        else if ("no_food".equals(clicked)) {
            next = allowFood;
        }
        else if ("no_prayer".equals(clicked)) {
            next = allowPrayer;
        }
        else if ("f2p".equals(clicked)) {
            next = allowMembersItems;
        }
        else if ("no_magic".equals(clicked)) {
            next = allowMagic;
        }
        else if ("no_custom_items".equals(clicked)) {
            next = allowCustomItems;
        }
        else if ("no_potions".equals(clicked)) {
            next = allowPotions;
        }
        else if ("risk_free".equals(clicked)) {
            // A locked risk-free match cannot be switched to full risk; the click is still
            // consumed so it does not fall through to the buttons.
            if (riskFreeLocked && isRiskFree()) {
                return true;
            }
            next = !isRiskFree();
        }
        // Only the command is sent; the local flags change once the server returns a new setup
        // message.
        mc.sendCommandString("dm rule " + clicked + " " + (next ? "on" : "off"));
        return true;
    }

    /**
     * The hit area extends upward from the text baseline (top = row0 - height + 5) and starts 4
     * pixels left of the box. It is at least 14 pixels tall and 100 wide, and at least 48 each way
     * on Android.
     */
    private boolean ruleHit(int mx, int my, int ox, int row0, int colW) {
        int height = Math.max(14, optionRowH - 1);
        int width = Math.max(100, colW - 8);
        if (Config.isAndroid()) {
            height = Math.max(ANDROID_MIN_TOUCH, height);
            width = Math.max(ANDROID_MIN_TOUCH, width);
        }
        return hit(mx, my, ox - 4, row0 - height + 5, width, height);
    }

    /**
     * Anything other than "RISK_FREE" in any case, including empty input, counts as full risk.
     */
    private static String normalizeRiskMode(String raw) {
        return "RISK_FREE".equalsIgnoreCase(raw) ? "RISK_FREE" : "FULL_RISK";
    }

    /**
     * Needs a username equal to challengerName, compared without case; a null username is never
     * the challenger.
     */
    private boolean isLocalChallenger() {
        String me = mc.getUsername();
        return me != null && me.equalsIgnoreCase(challengerName);
    }

    /**
     * Parses comma-separated "id:amount" cells into consecutive slots. For example "4:1,10:250"
     * fills slot 0 with 4x1 and slot 1 with 10x250. Every slot is emptied first, so a shorter list
     * leaves the rest empty.
     */
    private static void parseInventory(String raw, InvSlot[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i].id = -1;
            out[i].amount = 0L;
        }
        // A missing or empty field means an empty inventory.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        String[] cells = raw.split(",");
        int slot = 0;
        for (String cell : cells) {
            // An empty cell or a full array stops parsing, so entries after the 30th are ignored.
            if (slot >= out.length || cell == null || cell.isEmpty()) {
                break;
            }
            // Cells without a colon, or that start with one, are skipped without using up a slot.
            int colon = cell.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            // slot only advances after both numbers parse, so a bad cell does not leave a gap
            // before the next good one.
            try {
                out[slot].id = Integer.parseInt(cell.substring(0, colon));
                out[slot].amount = Long.parseLong(cell.substring(colon + 1));
                slot++;
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Centers across the whole window width using font 1.
     */
    private void centerText(MudClientGraphics g, String text, int color, int ty) {
        int tw = g.stringWidth(1, text);
        g.drawString(text, x + ((width - tw) / 2), ty, color, 1);
    }

    /**
     * Cuts text one character at a time from the end until it plus "..." fits, always measuring
     * with font 1. Null becomes "", and a limit of 8 or less returns the text unchanged.
     */
    private static String fit(MudClientGraphics g, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (maxWidth <= 8 || g.stringWidth(1, text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int suffixW = g.stringWidth(1, suffix);
        // If even "..." alone is too wide, only "..." is returned.
        if (suffixW >= maxWidth) {
            return suffix;
        }
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() > 0 && g.stringWidth(1, sb.toString()) + suffixW > maxWidth) {
            sb.setLength(sb.length() - 1);
        }
        return sb + suffix;
    }

    /**
     * The rectangle includes its left and top edges but not its right and bottom edges.
     */
    private static boolean hit(int mx, int my, int bx, int by, int bw, int bh) {
        return mx >= bx && my >= by && mx < bx + bw && my < by + bh;
    }

    /**
     * On desktop the test is exact. On Android the rectangle grows by a touch pad on every side.
     */
    private boolean buttonHit(int mx, int my, int bx, int by, int bw, int bh) {
        if (!Config.isAndroid()) {
            return hit(mx, my, bx, by, bw, bh);
        }
        int pad = androidTouchPad(bw, bh);
        // The top padding must not reach into the inventory grid.
        int topPad = pad;
        // In setup and idle the upward growth is cut so it stops at the inventory grid bottom, so
        // taps on the last grid row do not count as button presses.
        if ((mode == MODE_SETUP || mode == MODE_IDLE) && invY > 0 && slotH > 0) {
            int invBottom = invY + slotH * ROWS;
            if (by - pad < invBottom) {
                topPad = Math.max(0, by - invBottom);
            }
        }
        return mx >= bx - pad && my >= by - topPad
                && mx < bx + bw + pad && my < by + bh + pad;
    }

    /**
     * The pad brings the smaller side up toward BASE_SLOT_W and is never under 8. For a 69x23
     * button the pad is (49 - 23) / 2 = 13, so the tap area is 49 pixels tall.
     */
    private static int androidTouchPad(int bw, int bh) {
        int base = Math.max(0, (BASE_SLOT_W - bw) / 2);
        base = Math.max(base, Math.max(0, (BASE_SLOT_W - bh) / 2));
        return Math.max(8, base);
    }

    /**
     * Out-of-range indexes and null entries read as "", which lets every parser fall back to its
     * default.
     */
    private static String at(String[] p, int idx) {
        return idx >= 0 && idx < p.length && p[idx] != null ? p[idx] : "";
    }

    /**
     * Any failure, including null or empty input, returns the default.
     */
    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Accepts "1" or "true" and "0" or "false" (either word in any case). Anything else, including
     * empty input, returns the default.
     */
    private static boolean flag(String s, boolean def) {
        if (s == null || s.isEmpty()) {
            return def;
        }
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        return def;
    }

    /**
     * Empty input and "nan" in any case count as missing and return the default.
     */
    private static double parseDouble(String s, double def) {
        if (s == null || s.isEmpty() || "nan".equalsIgnoreCase(s)) {
            return def;
        }
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Whole seconds only, split into minutes and seconds; for example 125999 ms gives "2m 5s", and
     * negative input gives "0m 0s".
     */
    private static String formatDuration(long ms) {
        long sec = Math.max(0L, ms / 1000L);
        long min = sec / 60L;
        sec = sec % 60L;
        return min + "m " + sec + "s";
    }

    /**
     * Values below lo come back as lo, then values above hi come back as hi.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /**
     * An id of -1 marks an empty slot; code that reads slots only treats ids of 0 and above as
     * items.
     */
    private static final class InvSlot {
        int id = -1;
        long amount;
    }
}
