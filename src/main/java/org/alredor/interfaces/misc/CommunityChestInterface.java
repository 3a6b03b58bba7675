/*
 * Runs a client-side Community Chest window: it turns a server text payload into display state,
 * paints it every frame and turns clicks and keys into "cchest ..." command strings sent back
 * through the client. applyServerMessage throws away all earlier rows and flags, then rebuilds
 * them from tab-separated lines keyed by a one-letter tag. draw() sizes and centres the panel,
 * paints the header, the staff info lines and tabs, and the active page, and only then routes a
 * pending click to handleMouse, so hit boxes match what was just painted. Drawing also records
 * list geometry and visible row counts in the last* fields. The scroll, wheel and hit-test methods
 * reuse those values between frames, so they are only accurate after at least one draw. Staff and
 * players get different tabs, layouts and command sets, chosen by the flags from the H line.
 */
package org.alredor.interfaces.misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.Config;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.util.StringUtil;

/** Client-side Community Chest panel controlled by @@communitychest:v1/v2/v3@@ payloads. */
public final class CommunityChestInterface {

    /**
     * Payload prefixes. A message is accepted only when its normalized body starts with one of
     * these, and only the v1 prefix enables the legacy U line.
     */
    public static final String MARKER_V1 = "@@communitychest:v1@@";
    public static final String MARKER = "@@communitychest:v2@@";
    public static final String MARKER_V3 = "@@communitychest:v3@@";
    /**
     * Values stored in tab. TAB_DONATE is the inventory donate grid for both roles; staff see it
     * labelled "Inventory".
     */
    private static final int TAB_VIEW = 0;
    private static final int TAB_DONATIONS = 1;
    private static final int TAB_WITHDRAWALS = 2;
    private static final int TAB_DONATE = 3;

    /**
     * RGB colours for the surface drawing calls; the *_ALPHA constants below are the matching
     * opacity arguments for drawBoxAlpha.
     */
    private static final int PANEL = 0x2A3D49;
    private static final int HEADER = 0x1C2531;
    private static final int ROW = 0x17202A;
    private static final int BLUE = 0x5876B8;
    private static final int GOLD = 0xF2C14E;
    private static final int MUTED = 0xB9C0CC;
    private static final int RED = 0xC44B4B;
    private static final int GREEN = 0x3FA66A;
    private static final int HEADER_BLUE = 0x3A6EA5;
    private static final int CLOSE_RED = 0xB83A3A;
    private static final int PANEL_ALPHA = 105;
    private static final int HEADER_ALPHA = 210;
    private static final int ROW_ALPHA = 100;
    private static final int CARD_ALPHA = 110;
    private static final int TAB_ALPHA = 165;
    /**
     * Preferred panel sizes. ensureLayout shrinks them to fit the game area, and some of them only
     * feed into max/min comparisons.
     */
    private static final int PLAYER_PREF_W = 540;
    private static final int PLAYER_PREF_H = 440;
    private static final int STAFF_PREF_W = 540;
    private static final int STAFF_PREF_H = 440;
    private static final int DONATE_PREF_W = 520;
    private static final int DONATE_PREF_H = 340;

    private final mudclient mc;
    private boolean visible;
    /**
     * Starts true and is set back to true for every payload, so a payload without an H line is
     * drawn with the staff layout.
     */
    private boolean staff = true;
    /**
     * Gates the staff withdraw bar and stock row selection; when false, staff clicks on a stock
     * row only post an access-denied status.
     */
    private boolean canWithdraw;
    /** Optional separate stock flag from the H line. */
    private boolean canStock;
    /** Can lock, change mode, reconcile and cancel donations. */
    private boolean overseer;
    /** Chest lock state from the H line. */
    private boolean locked;
    private String lockedBy = "";
    /** Access mode from the H line. */
    private String accessMode = "";
    /** Pinned note (N line). */
    private String pinnedNote = "";
    /** Goal meter text (G line). */
    private String goalMeter = "";
    /** Status line (M/R lines). */
    private String statusLine = "";
    /** Chest value from the C line; zero when none was sent. */
    private long chestValueGp;
    /**
     * Ticker texts from T lines, at most 32 per payload; currentTickerLine shows one at a time.
     */
    private final List<String> tickerLines = new ArrayList<String>();
    /**
     * Index of the ticker line shown and the time of the last rotation; both survive new payloads.
     */
    private int tickerIndex;
    private long lastTickerRotateMs;
    /** Mismatch flag from the A line. */
    private boolean mismatchAlert;
    /** Overlay for help / legend. */
    private boolean helpOpen;
    /**
     * Active page. applyServerMessage and the click handlers keep it within the tabs the current
     * role may open.
     */
    private int tab = TAB_VIEW;
    /**
     * Paging state from the D and W header lines. Pages are zero-based, pages is at least 1, and
     * the page size is used to number rows continuously across pages.
     */
    private int depositTotal;
    private int depositPage;
    private int depositPages = 1;
    private int depositPageSize = 500;
    private int withdrawTotal;
    private int withdrawPage;
    private int withdrawPages = 1;
    private int withdrawPageSize = 500;
    /**
     * One of "all", "deposit" or "withdraw" in normal use. Set by an F line or by the filter
     * buttons, and not reset by a new payload, so it persists between refreshes.
     */
    private String historyFilter = "all";
    /**
     * Typed player name, at most 24 printable ASCII characters, that buildCheckCommand appends to
     * the check request.
     */
    private String playerSearch = "";
    private boolean playerSearchFocused;
    private static final int PLAYER_DONATION_VIEW_LIMIT = 500;

    /**
     * Rows for the current history page only, filled from E and X lines and capped at
     * STAFF_HISTORY_PAGE_SIZE.
     */
    private final List<HistoryRow> deposits = new ArrayList<HistoryRow>();
    private final List<HistoryRow> withdrawals = new ArrayList<HistoryRow>();
    private final List<String> stockLines = new ArrayList<String>();
    private final List<int[]> stockKeys = new ArrayList<int[]>();
    private final List<String> stockDonors = new ArrayList<String>();
    private final List<Long> stockAts = new ArrayList<Long>();
    /** Per stock row, parallel to stockKeys. */
    private final List<Long> stockUnitValues = new ArrayList<Long>();
    private final List<Long> stockStackValues = new ArrayList<Long>();
    private final List<Integer> stockDepositCounts = new ArrayList<Integer>();
    private final List<String> invLines = new ArrayList<String>();
    private final List<int[]> invKeys = new ArrayList<int[]>();
    /**
     * Wishlist rows from L lines (at most 8) and top donors from O lines (at most 6).
     */
    private final List<WishlistRow> wishlistRows = new ArrayList<WishlistRow>();
    private final List<TopDonorRow> topDonors = new ArrayList<TopDonorRow>();
    /** Stock key waiting for a prize event ("fa"|"dm") and place. */
    private int[] prizePickKey;
    /**
     * Empty until FA or DM is picked in the prize overlay; then holds "fa" or "dm" and the overlay
     * asks for a place.
     */
    private String prizeAssignEvent = "";
    /**
     * Inventory slot picked on the donate page, plus the item id and noted flag seen at that time.
     * donateSelectionStillValid compares these with the slot's current item, so a shifted or
     * changed inventory drops the selection.
     */
    private int selectedDonateSlot = -1;
    private int selectedDonateItemId = -1;
    private boolean selectedDonateNoted;
    /** 0=one 1=five 2=ten 3=custom X 4=whole stack */
    private int donateAmountMode = 4;
    /** Selected stock row. */
    private int selectedStockPeek = -1;
    /**
     * Index of the first stock row drawn; kept within 0..rows-visible by clampStockScroll.
     */
    private int stockScrollOffset = 0;
    /**
     * Visible row count and list top recorded by the last stock draw. They start at 1 and 0, which
     * is why containsActiveScrollableList and stockRowHitIndex fall back to estimates.
     */
    private int lastStockMaxRows = 1;
    private int lastStockListTop = 0;
    private int historyScrollOffset = 0;
    private int lastHistoryMaxRows = 1;
    /**
     * Separate scrollbar widgets for the stock list and the history list, each owning its own drag
     * state.
     */
    private final PagedScrollBar stockScrollBar = new PagedScrollBar();
    private final PagedScrollBar historyScrollBar = new PagedScrollBar();
    /**
     * Stock scrollbar track rectangle recorded during drawing and reused for drag hit tests
     * between frames.
     */
    private int lastStockBarX;
    private int lastStockBarY;
    private int lastStockBarH;
    /**
     * History scrollbar track rectangle, recorded the same way by drawHistoryPage.
     */
    private int lastHistoryBarX;
    private int lastHistoryBarY;
    private int lastHistoryBarH;
    /**
     * Panel rectangle on screen, set only by ensureLayout.
     */
    private int x;
    private int y;
    private int width = PLAYER_PREF_W;
    private int height = PLAYER_PREF_H;
    /**
     * Inputs of the last layout pass. Setting them to -1 forces ensureLayout to recompute size and
     * position on the next draw.
     */
    private int lastGameWidth = -1;
    private int lastGameHeight = -1;
    private int lastLayoutTab = -1;
    private static final int STAFF_WITHDRAW_BAR_H = 28;
    private static final int STAFF_STATUS_FOOTER_H = 14;
    private static final int STAFF_LINK_FOOTER_H = 16;
    /**
     * Height of the staff tab strip, shared by drawTab and the tab hit test in handleMouse.
     */
    private static final int STAFF_TAB_H = 21;
    private static final int STAFF_TAB_CONTENT_GAP = 6;
    /**
     * Donate grid of 5 columns by 6 rows gives the 30 slots the page loops over; at 49 by 34
     * pixels per slot the grid is 245 by 204.
     */
    private static final int DONATE_COLUMNS = 5;
    private static final int DONATE_ROWS = 6;
    private static final int DONATE_SLOT_W = 49;
    private static final int DONATE_SLOT_H = 34;
    /** Scrollbar track width. */
    private static final int SCROLLBAR_W = 12;
    /**
     * Row pitch of the staff stock list; each row box is drawn 2 pixels shorter, leaving a gap
     * that belongs to no row in stockRowHitIndex.
     */
    private static final int STAFF_STOCK_ROW_H = 29;
    /** Cap on history and stock rows kept per message. */
    private static final int STAFF_HISTORY_PAGE_SIZE = 500;
    /** Eastern time for timestamps. */
    private static final TimeZone EASTERN = TimeZone.getTimeZone("America/New_York");

    public CommunityChestInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Half-open rectangle test against the current panel bounds; always false while hidden.
     */
    public boolean containsPoint(int mouseX, int mouseY) {
        return visible
                && mouseX >= x
                && mouseY >= y
                && mouseX < x + width
                && mouseY < y + height;
    }

    /**
     * Tells the caller whether a wheel event over this point should scroll a list here. Geometry
     * from the last draw is preferred; before any draw, fixed offsets from y and height stand in.
     * The help overlay and the Donate tab never report a scrollable list.
     */
    public boolean containsActiveScrollableList(int mouseX, int mouseY) {
        if (!visible || helpOpen || !containsPoint(mouseX, mouseY)) {
            return false;
        }
        if (tab == TAB_VIEW) {
            int listTop = lastStockListTop > 0
                    ? lastStockListTop
                    : staff ? y + 72 : y + 32;
            int listBottom = lastStockBarH > 0
                    ? lastStockBarY + lastStockBarH
                    : y + height - staffStockFootReserve();
            return mouseX >= x + 4
                    && mouseX < x + width - 4
                    && mouseY >= listTop
                    && mouseY < listBottom;
        }
        if (tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS) {
            int listTop = lastHistoryBarY > 0 ? lastHistoryBarY : y + 72;
            int listBottom = lastHistoryBarH > 0
                    ? lastHistoryBarY + lastHistoryBarH
                    : y + height - 42;
            return mouseX >= x + 4
                    && mouseX < x + width - 4
                    && mouseY >= listTop
                    && mouseY < listBottom;
        }
        return false;
    }

    /**
     * Pixels reserved under the staff stock list: 34 normally, 48 when a status or mismatch line
     * shows, plus 32 for the withdraw bar. Example: status text present and withdraw allowed gives
     * 48 + 32 = 80.
     */
    private int staffStockFootReserve() {
        int reserve = (statusLine.length() > 0 || showMismatchBanner()) ? 48 : 34;
        return canWithdraw && !isStaffViewReadOnly()
                ? reserve + 32
                : reserve;
    }

    /**
     * True only for a staff viewer on the View tab who lacks withdraw rights; this hides the
     * withdraw bar and prize overlay.
     */
    private boolean isStaffViewReadOnly() {
        return staff && tab == TAB_VIEW && !canWithdraw;
    }

    /**
     * Hides the panel and resets transient input state: help, search focus, prize picker, scroll
     * offsets, scrollbar drags and donate selection. Parsed rows, flags and the active tab are
     * kept until the next payload replaces them.
     */
    public void close() {
        visible = false;
        helpOpen = false;
        playerSearchFocused = false;
        prizePickKey = null;
        prizeAssignEvent = "";
        stockScrollOffset = 0;
        historyScrollOffset = 0;
        stockScrollBar.reset();
        historyScrollBar.reset();
        clearDonateSelection();
    }

    /**
     * Returns false when the press should fall through to world / other panels
     * (no scrollbar under cursor).
     */
    public boolean beginScrollbarDrag(int mouseX, int mouseY) {
        if (!visible || helpOpen) {
            return false;
        }
        if (tab == TAB_VIEW) {
            // beginRangeThumbDrag returns the new first-row offset, or a negative value when the
            // press is not on this bar, in which case the press is left to other handlers.
            int next = stockScrollBar.beginRangeThumbDrag(mouseX, mouseY,
                    lastStockBarX, lastStockBarY, SCROLLBAR_W, lastStockBarH,
                    stockScrollOffset, stockKeys.size(), lastStockMaxRows);
            if (next < 0) {
                return false;
            }
            stockScrollOffset = next;
            clampStockScroll(lastStockMaxRows);
            return true;
        }
        if (tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS) {
            List<HistoryRow> rows = tab == TAB_DONATIONS ? deposits : withdrawals;
            int next = historyScrollBar.beginRangeThumbDrag(mouseX, mouseY,
                    lastHistoryBarX, lastHistoryBarY, SCROLLBAR_W, lastHistoryBarH,
                    historyScrollOffset, rows.size(), lastHistoryMaxRows);
            if (next < 0) {
                return false;
            }
            // History offset is not clamped here; drawHistoryPage clamps it against the row count
            // on the next frame.
            historyScrollOffset = next;
            return true;
        }
        return false;
    }

    /**
     * Moves an active thumb drag. It only acts while the bar on the current tab reports that it
     * owns the drag, and returns false otherwise so the caller can treat the move normally.
     */
    public boolean updateScrollbarDrag(int mouseY) {
        if (!visible) {
            return false;
        }
        if (tab == TAB_VIEW && stockScrollBar.isTouchOwnedDrag()) {
            int next = stockScrollBar.updateRangeThumbDrag(mouseY,
                    lastStockBarY, lastStockBarH, stockKeys.size(), lastStockMaxRows);
            if (next < 0) {
                return false;
            }
            stockScrollOffset = next;
            clampStockScroll(lastStockMaxRows);
            return true;
        }
        if ((tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS)
                && historyScrollBar.isTouchOwnedDrag()) {
            List<HistoryRow> rows = tab == TAB_DONATIONS ? deposits : withdrawals;
            int next = historyScrollBar.updateRangeThumbDrag(mouseY,
                    lastHistoryBarY, lastHistoryBarH, rows.size(), lastHistoryMaxRows);
            if (next < 0) {
                return false;
            }
            historyScrollOffset = next;
            return true;
        }
        return false;
    }

    /**
     * Ends both bars regardless of tab, so a drag begun before a tab switch cannot stay stuck.
     */
    public void finishScrollbarDrag() {
        stockScrollBar.finishRangeThumbDrag();
        historyScrollBar.finishRangeThumbDrag();
    }

    /**
     * Scrolls the current list by delta rows, clamped to plus or minus 6 per call, against the row
     * count from the last draw. Example: 20 stacks, 8 visible, offset 5 and delta 10 give step 6
     * and offset min(12, 11) = 11.
     */
    public void scrollBy(int delta) {
        if (!visible || delta == 0 || helpOpen) {
            return;
        }
        int step = delta > 6 ? 6 : (delta < -6 ? -6 : delta);
        if (tab == TAB_VIEW) {
            int vis = Math.max(1, lastStockMaxRows);
            int max = Math.max(0, stockKeys.size() - vis);
            if (max <= 0) {
                stockScrollOffset = 0;
                return;
            }
            stockScrollOffset = Math.max(0, Math.min(max, stockScrollOffset + step));
            return;
        }
        if (tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS) {
            List<HistoryRow> rows = tab == TAB_DONATIONS ? deposits : withdrawals;
            int vis = Math.max(1, lastHistoryMaxRows);
            int max = Math.max(0, rows.size() - vis);
            if (max <= 0) {
                historyScrollOffset = 0;
                return;
            }
            historyScrollOffset = Math.max(0, Math.min(max, historyScrollOffset + step));
        }
    }

    /**
     * Paints the panel while another modal owns input. The pending click is stashed and zeroed so
     * the click branch in draw is skipped, then restored in finally even if drawing throws.
     */
    public void drawUnderModal() {
        if (!visible || mc == null) {
            return;
        }
        // Draw without letting this pass consume the pending click.
        int prevClick = mc.getMouseClick();
        try {
            mc.setMouseClick(0);
            draw();
        } finally {
            mc.setMouseClick(prevClick);
        }
    }

    public void applyServerMessage(String message) {
        if (message == null) {
            return;
        }
        // Normalizes CR and CRLF to LF, and also treats '%' as a line break, so payload text
        // cannot carry a literal percent sign.
        String body = message.replace("\r\n", "\n").replace('\r', '\n').replace('%', '\n');
        boolean v3 = body.startsWith(MARKER_V3);
        boolean v2 = body.startsWith(MARKER);
        boolean v1 = body.startsWith(MARKER_V1);
        if (!v3 && !v2 && !v1) {
            return;
        }
        // Each payload is a full snapshot; nothing parsed from an earlier payload survives except
        // historyFilter and the ticker position.
        deposits.clear();
        withdrawals.clear();
        stockLines.clear();
        stockKeys.clear();
        stockDonors.clear();
        stockAts.clear();
        stockUnitValues.clear();
        stockStackValues.clear();
        stockDepositCounts.clear();
        invLines.clear();
        invKeys.clear();
        wishlistRows.clear();
        topDonors.clear();
        tickerLines.clear();
        prizePickKey = null;
        prizeAssignEvent = "";
        clearDonateSelection();
        selectedStockPeek = -1;
        // Scroll positions are saved here and restored after parsing, then clamped to the new row
        // counts, so a refresh keeps the viewer's place.
        int rememberStock = stockScrollOffset;
        int rememberHistory = historyScrollOffset;
        mismatchAlert = false;
        staff = true;
        canWithdraw = false;
        canStock = false;
        overseer = false;
        locked = false;
        lockedBy = "";
        accessMode = "";
        pinnedNote = "";
        goalMeter = "";
        statusLine = "";
        chestValueGp = 0L;
        helpOpen = false;
        depositPage = 0;
        depositPages = 1;
        depositTotal = 0;
        depositPageSize = 500;
        withdrawPage = 0;
        withdrawPages = 1;
        withdrawTotal = 0;
        withdrawPageSize = 500;

        String[] lines = body.split("\n");
        for (int line = 1; line < lines.length; line++) {
            String row = lines[line];
            // H line: staff, canWithdraw, then optional canStock, overseer, locked, lockedBy and
            // access mode. A field counts as true only when it equals "1". canStock defaults to
            // the staff flag when absent, and "-" means no value.
            if (row.startsWith("H\t")) {
                String[] p = row.split("\t", -1);
                if (p.length >= 3) {
                    staff = "1".equals(p[1]);
                    canWithdraw = "1".equals(p[2]);
                    canStock = p.length >= 4 ? "1".equals(p[3]) : staff;
                    overseer = p.length >= 5 && "1".equals(p[4]);
                    locked = p.length >= 6 && "1".equals(p[5]);
                    lockedBy = p.length >= 7 && !"-".equals(p[6]) ? p[6] : "";
                    if (p.length >= 8 && !"-".equals(p[7])) {
                        accessMode = p[7];
                    }
                }
            } else if (row.startsWith("N\t")) {
                // N, G and M lines carry free text after the two-character tag; a lone "-" means
                // empty.
                pinnedNote = row.length() > 2 ? row.substring(2) : "";
                if ("-".equals(pinnedNote)) {
                    pinnedNote = "";
                }
            } else if (row.startsWith("G\t")) {
                goalMeter = row.length() > 2 ? row.substring(2) : "";
                if ("-".equals(goalMeter)) {
                    goalMeter = "";
                }
            } else if (row.startsWith("C\t")) {
                String[] p = row.split("\t", -1);
                if (p.length >= 2) {
                    // Chest value; unparsable or negative values become 0, which the footers show
                    // as no value.
                    chestValueGp = Math.max(0L, parseLong(p[1], 0L));
                }
            } else if (row.startsWith("T\t")) {
                String ty = row.length() > 2 ? row.substring(2) : "";
                // Ticker entries are kept raw, up to 32; currentTickerLine splits them on '|' when
                // shown.
                if (ty.length() > 0 && !"-".equals(ty) && tickerLines.size() < 32) {
                    tickerLines.add(ty);
                }
            } else if (row.startsWith("M\t")) {
                statusLine = row.length() > 2 ? row.substring(2) : "";
                if ("-".equals(statusLine)) {
                    statusLine = "";
                }
            } else if (row.startsWith("R\t")) {
                // R text is appended to whatever M text was parsed before it. An M line that comes
                // later replaces the combined text, so the order of lines matters.
                String rv = row.length() > 2 ? row.substring(2) : "";
                if (rv.length() > 0 && !"-".equals(rv)) {
                    if (statusLine.length() > 0) {
                        statusLine = statusLine + " \u2014 " + rv;
                    } else {
                        statusLine = rv;
                    }
                }
            } else if (row.startsWith("F\t")) {
                String[] p = row.split("\t", -1);
                // Unlike the other fields, the filter is only overwritten when the F line carries
                // a non-empty value other than "-".
                if (p.length >= 2 && p[1] != null && p[1].length() > 0 && !"-".equals(p[1])) {
                    historyFilter = p[1].trim().toLowerCase(Locale.ENGLISH);
                }
            } else if (row.startsWith("A\t")) {
                String[] p = row.split("\t", -1);
                // Any A line with "1" sets the alert; it was reset to false above, so each payload
                // must restate it.
                if (p.length >= 2 && "1".equals(p[1])) {
                    mismatchAlert = true;
                }
            } else if (row.startsWith("L\t")) {
                // L / catalogId / noted / wantTotal / haveTotal / itemName
                String[] p = row.split("\t", -1);
                // Only the first wishlist row is drawn on the staff stock page, followed by a
                // count of the rest.
                if (p.length >= 6 && wishlistRows.size() < 8) {
                    int catalogId = parseInt(p[1], -1);
                    int noted = parseInt(p[2], 0);
                    long want = parseLong(p[3], 0L);
                    long have = parseLong(p[4], 0L);
                    String nm = p[5] != null && !"-".equals(p[5]) ? p[5] : "Item";
                    wishlistRows.add(new WishlistRow(catalogId, noted, want, have, nm));
                }
            } else if (row.startsWith("O\t")) {
                String[] p = row.split("\t", -1);
                // O line: player, total amount and an optional period label; "-" player becomes
                // "?".
                if (p.length >= 4 && topDonors.size() < 6) {
                    String player = p[1] != null && !"-".equals(p[1]) ? p[1] : "?";
                    long amount = parseLong(p[2], 0L);
                    String scope = p[3] != null && !"-".equals(p[3]) ? p[3] : "";
                    topDonors.add(new TopDonorRow(player, amount, scope));
                }
            } else if (row.startsWith("D\t")) {
                String[] p = row.split("\t", -1);
                // D line: page, pages, total and optional page size. Example: a page size of
                // "1000" is clamped to 500, and "0" becomes 1; an unparsable size falls back to
                // 500.
                if (p.length >= 4) {
                    depositPage = parseInt(p[1], 0);
                    depositPages = Math.max(1, parseInt(p[2], 1));
                    depositTotal = Math.max(0, parseInt(p[3], 0));
                    if (p.length >= 5) {
                        depositPageSize = Math.max(1, Math.min(STAFF_HISTORY_PAGE_SIZE,
                                parseInt(p[4], STAFF_HISTORY_PAGE_SIZE)));
                    }
                }
            } else if (row.startsWith("E\t")) {
                // parseHistory returns null for lines with fewer than 7 fields, so malformed rows
                // are dropped and do not shift numbering.
                HistoryRow hr = parseHistory(row);
                if (hr != null && deposits.size() < STAFF_HISTORY_PAGE_SIZE) {
                    deposits.add(hr);
                }
            } else if (row.startsWith("W\t")) {
                String[] p = row.split("\t", -1);
                if (p.length >= 4) {
                    withdrawPage = parseInt(p[1], 0);
                    withdrawPages = Math.max(1, parseInt(p[2], 1));
                    withdrawTotal = Math.max(0, parseInt(p[3], 0));
                    if (p.length >= 5) {
                        withdrawPageSize = Math.max(1, Math.min(STAFF_HISTORY_PAGE_SIZE,
                                parseInt(p[4], STAFF_HISTORY_PAGE_SIZE)));
                    }
                }
            } else if (row.startsWith("X\t")) {
                HistoryRow hr = parseHistory(row);
                if (hr != null && withdrawals.size() < STAFF_HISTORY_PAGE_SIZE) {
                    withdrawals.add(hr);
                }
            } else if (row.startsWith("I\t")) {
                // I / itemId / noted / qty / name [/ donor / lastDepositAt
                // / unitValue / stackValue / depositCount]
                String[] p = row.split("\t", -1);
                // Every parallel stock list is appended in the same branch so indexes stay
                // aligned. The int[] key clamps quantity to Integer.MAX_VALUE while stockLines
                // keeps the full long. Example: qty 3000000000 gives key[2] = 2147483647.
                if (p.length >= 5 && stockKeys.size() < STAFF_HISTORY_PAGE_SIZE) {
                    int itemId = parseInt(p[1], -1);
                    int noted = parseInt(p[2], 0);
                    long qty = parseLong(p[3], 0L);
                    stockLines.add(qty + " x " + p[4] + " (#" + itemId
                            + (noted == 1 ? " noted" : "") + ")");
                    stockKeys.add(new int[]{itemId, noted, (int) Math.min(Integer.MAX_VALUE, qty)});
                    String donor = p.length >= 6 ? p[5] : "";
                    if (donor == null || "-".equals(donor)) {
                        donor = "";
                    }
                    stockDonors.add(donor);
                    long at = p.length >= 7 ? parseLong(p[6], 0L) : 0L;
                    stockAts.add(Long.valueOf(at));
                    long unitVal = p.length >= 8 ? parseLong(p[7], 0L) : 0L;
                    long stackVal = p.length >= 9 ? parseLong(p[8], 0L) : 0L;
                    int depCount = p.length >= 10 ? Math.max(0, parseInt(p[9], 0)) : 0;
                    stockUnitValues.add(Long.valueOf(unitVal));
                    stockStackValues.add(Long.valueOf(stackVal));
                    stockDepositCounts.add(Integer.valueOf(depCount));
                }
            } else if (row.startsWith("P\t")) {
                String[] p = row.split("\t", -1);
                // P line: invKeys holds {p1, itemId, p3, amount clamped to int}, alongside a
                // readable text line.
                if (p.length >= 6) {
                    int itemId = parseInt(p[2], -1);
                    long amt = parseLong(p[4], 0L);
                    invLines.add(amt + " x " + p[5] + " (#" + itemId + ")");
                    invKeys.add(new int[]{parseInt(p[1], -1), itemId, parseInt(p[3], 0),
                            (int) Math.min(Integer.MAX_VALUE, amt)});
                }
            } else if (v1 && row.startsWith("U\t")) {
                String[] p = row.split("\t", -1);
                // Legacy v1 deposit rows get time 0 and seq 0, so they show a placeholder time and
                // can never be cancelled; depositTotal simply counts them.
                if (p.length >= 6 && "DEPOSIT".equalsIgnoreCase(p[1])) {
                    deposits.add(new HistoryRow(0L, p[2], parseLong(p[4], 0L), p[5], parseInt(p.length > 3 ? p[3] : "-1", -1), 0L, 0L));
                    depositTotal = deposits.size();
                }
            }
        }
        // Resetting the last game size forces ensureLayout to recompute on the next draw.
        visible = true;
        lastGameWidth = -1;
        lastGameHeight = -1;
        // Players may only stay on View or Donate, and lose Donate while the chest is locked;
        // staff tabs are checked by tabAllowed.
        if (!staff) {
            helpOpen = false;
            if (tab != TAB_VIEW && tab != TAB_DONATE) {
                tab = TAB_VIEW;
            }
            if (locked && tab == TAB_DONATE) {
                tab = TAB_VIEW;
            }
        } else if (!tabAllowed(tab)) {
            tab = TAB_VIEW;
        }
        stockScrollOffset = rememberStock;
        historyScrollOffset = rememberHistory;
        // History is clamped against the list for the current tab; View and Donate use deposits,
        // which only matters when the viewer switches back.
        clampStockScroll(Math.max(1, lastStockMaxRows));
        int histVis = Math.max(1, lastHistoryMaxRows);
        List<HistoryRow> histRows = tab == TAB_WITHDRAWALS ? withdrawals : deposits;
        int histMax = Math.max(0, histRows.size() - histVis);
        if (historyScrollOffset > histMax) {
            historyScrollOffset = histMax;
        }
        if (historyScrollOffset < 0) {
            historyScrollOffset = 0;
        }
    }

    /**
     * Paints one frame and then handles the pending click, so every hit test runs against boxes
     * painted in this frame. A click is acted on only without an NPC dialogue menu or pending
     * InputX action, and only for button 1, or any button on Android.
     */
    public void draw() {
        if (!visible || mc == null) {
            return;
        }
        ensureLayout();
        MudClientGraphics g = mc.getSurface();
        g.drawBoxAlpha(x, y, width, height, PANEL, PANEL_ALPHA);
        g.drawBoxBorder(x, width, y, height, locked ? RED : BLUE);
        // Reserve Close (+ Donate/Back on non-staff).
        final int closeW = staff ? 64 : (Config.isAndroid() ? 100 : 64);
        final int refreshW = !staff && !locked && tab != TAB_DONATE ? 72 : (!staff && tab == TAB_DONATE ? 64 : 0);
        int rightReserve = closeW + (refreshW > 0 ? refreshW + 2 : 0);
        g.drawBoxAlpha(x, y, width - rightReserve, 26, HEADER_BLUE, HEADER_ALPHA);
        if (refreshW > 0) {
            int rx = x + width - rightReserve;
            boolean rh = inBox(rx, y, refreshW, 26);
            g.drawBoxAlpha(rx, y, refreshW, 26, rh ? 0x4F8A5C : GREEN, 220);
            String rLbl = tab == TAB_DONATE ? "Back" : "Donate";
            g.drawString(rLbl, rx + (refreshW - g.stringWidth(0, rLbl)) / 2, y + 18, 0xFFFFFF, 0);
        }
        g.drawBoxAlpha(x + width - closeW, y, closeW, 26, CLOSE_RED, 220);
        g.drawString(fit(g, staff ? panelTitle() : (locked ? "Community Chest [SEALED]" : "Community Chest"), width - rightReserve - 12), x + 10, y + 18, 0xFFFFFF, 1);
        boolean closeHover = inBox(x + width - closeW, y, closeW, 26);
        String closeLbl = !staff && Config.isAndroid() ? "Tap to close" : "Close";
        int closeLblW = g.stringWidth(0, closeLbl);
        g.drawString(closeLbl, x + width - closeW + (closeW - closeLblW) / 2, y + 18, 0xFFFFFF, 0);
        int subTop = y + 28;
        int tabTop;
        if (!staff) {
            tabTop = subTop;
        } else {
            // Staff info lines stack from y+40 in 13 px steps and are skipped on the Donate page;
            // the tab strip starts 2 px below the last one. Example: a note and a goal line put
            // tabTop at y+68.
            boolean donateTab = tab == TAB_DONATE;
            int footRow = y + 40;
            if (!donateTab && showMismatchBanner()) {
                g.drawString(fit(g, "Stock/audit mismatch \u2014 Reconcile", width - 24), x + 12, footRow, 0xFF6666, 0);
                footRow += 13;
            }
            if (!donateTab && pinnedNote.length() > 0) {
                g.drawString(fit(g, pinnedNote, width - 24), x + 12, footRow, GOLD, 0);
                footRow += 13;
            }
            if (!donateTab && goalMeter.length() > 0) {
                g.drawString(fit(g, goalMeter, width - 24), x + 12, footRow, 0x88CCFF, 0);
                footRow += 13;
            }
            if (!donateTab) {
                String ticker = currentTickerLine();
                if (ticker.length() > 0) {
                    g.drawString(fit(g, ticker, width - 24), x + 12, footRow, MUTED, 0);
                    footRow += 13;
                }
            }
            tabTop = donateTab
                    ? y + 32
                    : Math.max(y + 42, footRow + 2);
            // This local shadows the visible field for the rest of the block.
            int[] visible = visibleTabIds();
            int tabCount = visible.length;
            // Tabs share width-16 minus 4 px gaps, with at least 56 px each. Example: width 540
            // with 4 tabs gives (524 - 12) / 4 = 128.
            int tw = Math.max(56, (width - 16 - Math.max(0, tabCount - 1) * 4) / Math.max(1, tabCount));
            for (int i = 0; i < tabCount; i++) {
                int tx = x + 8 + i * (tw + 4);
                String label = tabLabel(visible[i]);
                drawTab(g, tx, tabTop, tw, label, tab == visible[i]);
            }
        }
        int body = tabTop;
        if (tab == TAB_VIEW) {
            if (staff) {
                drawStockPage(g, body);
            } else {
                drawPlayerStockPage(g, body);
            }
        } else if (tab == TAB_WITHDRAWALS) {
            drawHistoryPage(g, false, body);
        } else if (tab == TAB_DONATE) {
            drawDonatePage(g, body);
        } else {
            drawHistoryPage(g, true, body);
        }
        // Footer for pages other than the staff stock page, which draws its own through
        // drawStaffViewChrome. handleMouse measures its util hit areas from this text.
        if (tab != TAB_DONATE && !(staff && tab == TAB_VIEW)) {
            String util;
            if (staff) {
                util = overseer ? "[Refresh]  [Help]" + (locked ? "  [Unlock]" : "  [Lock]") + "  [Mode]  [Reconcile]" : "[Refresh]  [Help]";
            } else {
                util = "[Refresh]";
            }
            g.drawString(util, x + 12, y + height - 12, GOLD, 0);
            if (statusLine.length() > 0 && staff) {
                g.drawString(fit(g, statusLine, width - 24), x + 12, y + height - 26, 0xA31616, 0);
            }
        }
        if (helpOpen) {
            drawHelpOverlay(g);
        }
        if (!mc.androidIsNpcDialogueMenuOpen()
                && mc.inputX_Action == InputXAction.ACT_0
                && (mc.getMouseClick() == 1 || Config.isAndroid() && mc.getMouseClick() != 0)) {
            if (closeHover) {
                close();
                mc.setMouseClick(0);
                return;
            }
            // Toggles between View and Donate; lastLayoutTab is reset because the Donate page uses
            // a different panel size.
            if (!staff && refreshW > 0 && inBox(x + width - rightReserve, y, refreshW, 26)) {
                if (tab == TAB_DONATE) {
                    tab = TAB_VIEW;
                } else {
                    tab = TAB_DONATE;
                }
                lastLayoutTab = -1;
                mc.setMouseClick(0);
                return;
            }
            handleMouse(tabTop);
        }
    }

    /**
     * Player stock list with 40 px rows (38 px boxes) filling the space down to a 44 px footer,
     * and it records geometry for scroll and wheel handling. Example: height 440 and top y+28 give
     * startY y+32 and maxRows (440 - 44 - 32) / 40 = 9.
     */
    private void drawPlayerStockPage(MudClientGraphics g, int top) {
        int startY = top + 4;
        int sx = x + 8;
        int rowH = 40;
        int maxRows = Math.max(1, (y + height - 44 - startY) / rowH);
        lastStockMaxRows = maxRows;
        lastStockListTop = startY;
        clampStockScroll(maxRows);
        int total = stockKeys.size();
        boolean needBar = total > maxRows;
        int sw = width - (needBar ? 32 : 16);
        lastStockBarX = x + width - SCROLLBAR_W - 8;
        lastStockBarY = startY;
        lastStockBarH = Math.max(36, maxRows * rowH);
        if (total == 0) {
            g.drawString("Nothing donated yet.", x + 14, top + 28, MUTED, 0);
            if (!locked) {
                g.drawString("Press Donate, or use an item on the chest.", x + 14, top + 46, GOLD, 0);
            }
            drawPlayerChestValueFooter(g, "");
            return;
        }
        // Clips rows to the list area so partly scrolled rows cannot paint over the footer; the
        // clip is reset to the whole game area before the scrollbar is drawn.
        g.setClip(sx, sx + sw, startY + maxRows * rowH, startY);
        int shown = Math.min(total - stockScrollOffset, maxRows);
        for (int row = 0; row < shown; row++) {
            int idx = stockScrollOffset + row;
            int[] key = stockKeys.get(idx);
            int rowY = startY + row * rowH;
            boolean hover = inBox(sx, rowY, sw, 38);
            boolean selected = idx == selectedStockPeek;
            g.drawBoxAlpha(sx, rowY, sw, 38,
                    selected ? 0x596B42 : (hover ? 0x454C57 : (idx % 2 == 0 ? ROW : 0x2C3139)), ROW_ALPHA);
            g.drawBoxBorder(sx, sw, rowY, 38, selected ? GOLD : BLUE);
            drawItemIcon(g, key[0], x + 12, rowY + 3);
            // Quantity drawn over the icon.
            int qty = key[2];
            // The icon label shows when there is more than one item or the stack is noted.
            if (qty > 1 || key[1] == 1) {
                g.drawString(StringUtil.formatCompactAmount(Math.max(0, qty)), x + 14, rowY + 14, 0xFFFF00, 0);
            }
            ItemDef def = EntityHandler.getItemDef(key[0]);
            String nm = def != null ? def.getName() : ("Item #" + key[0]);
            if (key[1] == 1) {
                nm = nm + " (noted)";
            }
            if (key[2] > 1) {
                nm = StringUtil.formatCompactAmount(key[2]) + " x " + nm;
            }
            String donor = stockMetaDonor(idx);
            if (donor.length() <= 0) {
                donor = "Unknown";
            }
            long at = stockMetaAt(idx);
            String stamp = at > 0L ? formatDonateStamp(at) : "-------- --:--:-- EST";
            long stackVal = stockMetaStackValue(idx);
            int tx = x + 66;
            g.drawString(fit(g, nm, sw - 62), tx, rowY + 14, 0xE0D8C0, 0);
            String metaPlayer = donor + "  " + stamp;
            g.drawString(fit(g, metaPlayer, sw - 134), tx, rowY + 28, GOLD, 0);
            if (stackVal > 0L) {
                String gpPlayer = formatGp(stackVal) + "gp";
                int gpw = g.stringWidth(0, gpPlayer);
                g.drawString(gpPlayer, sx + sw - gpw - 14, rowY + 28, 0x00FF00, 0);
            }
        }

        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
        // drawVerticalRange returns a new offset when the bar was used this frame, and a negative
        // value otherwise.
        int paintedBar = stockScrollBar.drawVerticalRange(g, mc, lastStockBarX, lastStockBarY,
                SCROLLBAR_W, lastStockBarH, stockScrollOffset, total, maxRows, needBar, BLUE);
        if (paintedBar >= 0) {
            stockScrollOffset = paintedBar;
            clampStockScroll(maxRows);
        }
        // Example: 25 rows, 9 visible and offset 3 give "25 donations · scroll 4-12/25".
        String countLine = total + (total == 1 ? " donation" : " donations");
        if (Math.max(0, total - maxRows) > 0) {
            countLine = countLine + " \u00b7 scroll " + (stockScrollOffset + 1) + "-" + (stockScrollOffset + shown) + "/" + total;
        }
        drawPlayerChestValueFooter(g, countLine);
    }

    /** Non-staff stock page footer: optional count line plus chest value. */
    private void drawPlayerChestValueFooter(MudClientGraphics g, String left) {
        int footY = y + height - 28;
        if (left != null && left.length() > 0) {
            g.drawString(fit(g, left, width - 24), x + 12, footY, MUTED, 0);
        }
        String tail = chestValueGp > 0L
                ? "Chest value: " + formatGp(chestValueGp) + "gp"
                : "Chest value: \u2014";
        int tailX = x + 12 + g.stringWidth(0, "[Refresh]  ");
        g.drawString(fit(g, tail, x + width - 12 - tailX), tailX, y + height - 14, 0x00FF00, 0);
    }

    /**
     * Repeats drawPlayerStockPage's geometry to map a click to a row. It only selects a row, and
     * it returns true for any click inside the list area so the click does not reach the footer
     * handlers.
     */
    private boolean handlePlayerStockMouse(int top) {
        if (stockKeys.isEmpty()) {
            return false;
        }
        int startY = top + 4;
        int sx = x + 8;
        int rowH = 40;
        int maxRows = Math.max(1, (y + height - 44 - startY) / rowH);
        clampStockScroll(maxRows);
        int sw = stockKeys.size() > maxRows ? width - 32 : width - 16;
        int shown = Math.min(stockKeys.size() - stockScrollOffset, maxRows);
        if (!inBox(sx, startY, sw, Math.max(rowH, shown * rowH))) {
            return false;
        }
        // Rows are 40 px apart, so a click in the 2 px gap below a row still selects that row.
        int row = (mc.getMouseY() - startY) / rowH;
        if (row >= 0 && row < shown) {
            selectedStockPeek = stockScrollOffset + row;
        }
        return true;
    }

    /**
     * Chooses a panel size from the tab and role, keeps it at least 12 px smaller than the game
     * area, and centres it at least 4 px from the edges. It returns early when the game size,
     * target size and tab are unchanged. Example: a player view in a 512x334 game gives 500x322 at
     * (6, 6).
     */
    private void ensureLayout() {
        int gameW = mc.getGameWidth();
        int gameH = mc.getGameHeight();
        final int PW;
        final int PH;
        if (tab == TAB_DONATE) {
            PW = Math.max(DONATE_PREF_W, PLAYER_PREF_W);
            // The Donate page wants at least 340 px of height and never more than 380, before the
            // game-area limits apply.
            PH = Math.max(DONATE_PREF_H, Math.min(380, gameH - 12));
        } else {
            PW = PLAYER_PREF_W;
            PH = PLAYER_PREF_H;
        }
        int minW = 300;
        int minH = staff ? 220 : 280;
        int maxW = Math.max(minW, gameW - 12);
        int maxH = Math.max(minH, gameH - 12);
        int targetW = Math.min(PW, maxW);
        int targetH = Math.min(PH, maxH);
        if (tab == TAB_DONATE) {
            targetH = Math.max(Math.min(318, maxH), targetH);
            targetW = Math.max(Math.min(400, maxW), targetW);
        } else if (!staff) {
            targetW = Math.max(Math.min(380, maxW), Math.min(Math.max(STAFF_PREF_W, PLAYER_PREF_W), maxW));
            targetH = Math.max(Math.min(300, maxH), Math.min(Math.max(320, Math.min(PLAYER_PREF_H, gameH - 12)), maxH));
        } else if (targetW < minW) {
            targetW = Math.min(minW, maxW);
        }
        // Final floor of 220 px height, unless the game area itself is smaller.
        if (targetH < 220) {
            targetH = Math.min(220, maxH);
        }
        if (gameW == lastGameWidth && gameH == lastGameHeight && targetW == width && targetH == height && tab == lastLayoutTab) {
            return;
        }
        lastGameWidth = gameW;
        lastGameHeight = gameH;
        lastLayoutTab = tab;
        width = targetW;
        height = targetH;
        x = Math.max(4, (gameW - width) / 2);
        y = Math.max(4, (gameH - height) / 2);
    }

    private void drawHeaderButton(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean active, int color) {
        g.drawBoxAlpha(bx, by, bw, bh, active ? 0x505966 : 0x303741, 198);
        g.drawBoxBorder(bx, bw, by, bh, color);
        int lw = g.stringWidth(0, label);
        g.drawString(label, bx + (bw - lw) / 2, by + bh / 2 + 4, 0xFFFFFF, 0);
    }

    /**
     * Returns true when the key was consumed. While the search field is focused on a history tab
     * it takes every key: Esc leaves the field, Enter leaves it and requests the filtered page,
     * Backspace deletes, and printable ASCII is appended up to 24 characters. Otherwise codes 38
     * and 40 scroll one row, and Esc closes help first and then the panel.
     */
    public boolean keyDown(int ch) {
        if (!visible) {
            return false;
        }
        if (playerSearchFocused && (tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS)) {
            if (ch == 27) {
                playerSearchFocused = false;
                return true;
            }
            if (ch == 10 || ch == 13) {
                playerSearchFocused = false;
                applyPlayerSearchFilter();
                return true;
            }
            if (ch == 8) {
                if (playerSearch.length() > 0) {
                    playerSearch = playerSearch.substring(0, playerSearch.length() - 1);
                }
                return true;
            }
            if (ch >= 32 && ch < 127 && playerSearch.length() < 24) {
                playerSearch = playerSearch + (char) ch;
            }
            return true;
        }
        if (!helpOpen && (tab == TAB_VIEW || tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS)) {
            if (ch == 38) {
                scrollBy(-1);
                return true;
            }
            if (ch == 40) {
                scrollBy(1);
                return true;
            }
        }
        if (ch == 27) {
            if (helpOpen) {
                helpOpen = false;
                return true;
            }
            close();
            return true;
        }
        return false;
    }

    /**
     * Legend box drawn over the page. handleMouse closes it on any click, and keyDown closes it on
     * Esc.
     */
    private void drawHelpOverlay(MudClientGraphics g) {
        int hx = x + 20;
        int hy = y + 56;
        int hw = width - 40;
        int hh = Math.max(110, height - 96);
        g.drawBoxAlpha(hx, hy, hw, hh, 0, 210);
        g.drawBoxBorder(hx, hw, hy, hh, GOLD);
        String[] lines = {
                "Community Chest \u2014 ranks",
                "\u2022 Players: View donations, Donate tab for inventory (or use item on chest).",
                "\u2022 Event Mod\u2013Super Mod: View withdraw + Donations/Withdrawals logs + Inventory.",
                "\u2022 Admin/Owner: Lock, Mode, Reconcile, and cancel a donation row.",
                "\u2022 Soft modes may block withdraw actions; logs stay visible to Event Mod+.",
                "Press Esc or Close to exit."
        };
        int ly = hy + 18;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(fit(g, lines[i], width - 56), x + 28, ly, i == 0 ? GOLD : 0xFFFFFF, i == 0 ? 1 : 0);
            ly += i == 0 ? 20 : 16;
        }
    }

    /**
     * Draws one history page inside a card from top+26 to 36 px above the bottom: a header, filter
     * buttons, a search field, an optional top-donor line that shifts the meta line down 12 px,
     * and then 24 px rows. Example: height 440 and top y+68 give boxH 310 and (310 - 52 - 10) / 24
     * = 10 rows.
     */
    private void drawHistoryPage(MudClientGraphics g, boolean donations, int top) {
        List<HistoryRow> rows = donations ? deposits : withdrawals;
        int total = donations ? depositTotal : withdrawTotal;
        int page = donations ? depositPage : withdrawPage;
        int pages = donations ? depositPages : withdrawPages;
        int boxX = x + 8;
        int boxY = top + 26;
        int boxW = width - 16;
        int boxH = Math.max(72, y + height - 36 - boxY);
        g.drawBoxAlpha(boxX, boxY, boxW, boxH, PANEL, CARD_ALPHA);
        g.drawBoxBorder(boxX, boxW, boxY, boxH, GOLD);
        String audit = donations ? (overseer ? "DONATIONS (click to cancel)" : "DONATIONS") : "WITHDRAWALS";
        g.drawString(audit, x + 16, top + 40, GOLD, 1);
        int filterX = x + 8 + Math.max(8, width - 184);
        drawFilterButtons(g, filterX, top + 28);
        drawPlayerSearchField(g, x + 16, top + 44);
        int metaY = top + 66;
        if (donations && !topDonors.isEmpty()) {
            g.drawString(fit(g, formatTopDonorsStrip(), width - 32), x + 16, metaY, GOLD, 0);
            metaY += 12;
        }
        String meta = total + (donations ? " donation" : " withdrawal") + (total == 1 ? "" : "s") + " \u2014 p." + (page + 1) + "/" + pages + " ET";
        if (donations && overseer) {
            meta = meta + " \u2014 click row to cancel";
        }
        g.drawString(fit(g, meta, width - 32), x + 16, metaY, MUTED, 0);
        int listTop = metaY + 12;
        if (rows.isEmpty()) {
            String empty = donations ? "No donations recorded yet." : "No withdrawals recorded yet.";
            g.drawString(empty, x + 16, metaY + 20, 0xFFFFFF, 0);
        } else {
            int maxRows = Math.max(1, (boxH - (listTop - boxY) - 10) / 24);
            lastHistoryMaxRows = maxRows;
            int histMax = Math.max(0, rows.size() - maxRows);
            if (historyScrollOffset > histMax) {
                historyScrollOffset = histMax;
            }
            if (historyScrollOffset < 0) {
                historyScrollOffset = 0;
            }
            int shown = Math.min(rows.size() - historyScrollOffset, maxRows);
            boolean showHistoryBar = histMax > 0;
            lastHistoryBarX = boxX + boxW - SCROLLBAR_W - 2;
            int rowsTop = listTop + 4;
            lastHistoryBarY = rowsTop;
            lastHistoryBarH = Math.max(36, maxRows * 24);
            int lx = x + 12;
            int lw = width - (showHistoryBar ? 40 : 28);
            g.setClip(lx, lx + lw, rowsTop + maxRows * 24, rowsTop);
            for (int row = 0; row < shown; row++) {
                int rowIx = historyScrollOffset + row;
                HistoryRow hr = rows.get(rowIx);
                int rowY = rowsTop + row * 24;
                g.drawBoxAlpha(lx, rowY, lw, 22, rowIx % 2 == 0 ? ROW : 0x2C3139, ROW_ALPHA);
                // Row numbers continue across pages.
                int pageSize = donations ? depositPageSize : withdrawPageSize;
                // Example: page 2 with page size 500 numbers its first row 1001.
                int rowNum = page * pageSize + rowIx + 1;
                int textY = rowY + 15;
                int nameW = Math.min(96, lw / 3);
                int timeW = Math.min(110, lw / 3);
                g.drawString(fit(g, rowNum + ". " + hr.name, nameW - 2), lx + 4, textY, 0xFFFFFF, 0);
                // The amount shown is what remains after returns, floored at 0, with the returned
                // count in brackets.
                long net = Math.max(0L, hr.amount - hr.returnedAmount);
                String detail = net + " x " + hr.itemName + (hr.returnedAmount > 0L ? " (ret " + hr.returnedAmount + ")" : "");
                g.drawString(fit(g, detail, lw - nameW - timeW - 8), lx + 4 + nameW, textY, GOLD, 0);
                g.drawString(fit(g, formatEastern(hr.at), timeW - 2), lx + lw - timeW, textY, MUTED, 0);
            }
            g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
            int touched = historyScrollBar.drawVerticalRange(g, mc, lastHistoryBarX, lastHistoryBarY,
                    SCROLLBAR_W, lastHistoryBarH, historyScrollOffset, rows.size(), maxRows, showHistoryBar, BLUE);
            if (touched >= 0) {
                historyScrollOffset = touched;
            }
        }
        int navY = y + height - 36;
        if (page > 0) {
            g.drawString("[Prev]", x + 12, navY, GOLD, 0);
        }
        if (page + 1 < pages) {
            g.drawString("[Next]", x + 70, navY, GOLD, 0);
        }
    }

    /**
     * Three 48 px buttons spaced 52 px apart; handleMouse uses the same offsets from x + 8 +
     * max(8, width - 184).
     */
    private void drawFilterButtons(MudClientGraphics g, int bx, int by) {
        drawMiniButton(g, bx, by, "All", "all".equals(historyFilter));
        drawMiniButton(g, bx + 52, by, "DEP", "deposit".equals(historyFilter));
        drawMiniButton(g, bx + 104, by, "WDR", "withdraw".equals(historyFilter));
    }

    /**
     * The field box starts 48 px after the label, at x+64 for the caller's x+16, which is the box
     * handleMouse tests for focus.
     */
    private void drawPlayerSearchField(MudClientGraphics g, int bx, int by) {
        String label = "Player:";
        g.drawString(label, bx, by + 12, MUTED, 0);
        int fieldX = bx + 48;
        int fieldW = 120;
        boolean hover = inBox(fieldX, by, fieldW, 16);
        g.drawBoxAlpha(fieldX, by, fieldW, 16,
                playerSearchFocused ? 0x42567E : (hover ? 0x394453 : PANEL), 165);
        g.drawBoxBorder(fieldX, fieldW, by, 16,
                playerSearchFocused ? GOLD : BLUE);
        String shown = playerSearch.length() > 0 ? playerSearch : "Search\u2026";
        int color = playerSearch.length() > 0 ? 0xFFFFFF : MUTED;
        g.drawString(fit(g, shown, fieldW - 8), bx + 52, by + 12, color, 0);
    }

    /**
     * Stores the trimmed text and re-requests the current pages; buildCheckCommand adds the filter
     * and the name.
     */
    private void applyPlayerSearchFilter() {
        String typed = playerSearch == null ? "" : playerSearch.trim();
        playerSearch = typed;
        requestPage(depositPage, withdrawPage);
    }

    private void drawMiniButton(MudClientGraphics g, int bx, int by, String label, boolean active) {
        g.drawBoxAlpha(bx, by, 48, 16, active ? 0x42567E : PANEL, 165);
        g.drawBoxBorder(bx, 48, by, 16, active ? GOLD : BLUE);
        g.drawString(label, bx + 6, by + 12, active ? 0xFFFF00 : 0xFFFFFF, 0);
    }

    /**
     * Staff stock list: a subtitle, an optional wishlist line that pushes the header down 14 px,
     * column titles with chest value, 29 px rows, the bottom chrome and the prize overlay. The
     * empty case still records minimal geometry so wheel and hit tests have values.
     */
    private void drawStockPage(MudClientGraphics g, int top) {
        String sub = isStaffViewReadOnly()
                ? "Community Chest contents - read-only staff view. Scroll for more."
                : canWithdraw
                ? "Select a stack, then use quantity controls below. Scroll for more."
                : "Chest stock - withdraw paused. Logs + Inventory still available.";
        g.drawString(fit(g, sub, width - 24), x + 12, top + 38, MUTED, 0);
        int headerY = top + 41;
        if (!wishlistRows.isEmpty()) {
            WishlistRow w = wishlistRows.get(0);
            String wl = "Wish: " + w.format() + (wishlistRows.size() > 1 ? " (+" + (wishlistRows.size() - 1) + ")" : "");
            g.drawString(fit(g, wl, width - 24), x + 12, top + 52, 0x88CCFF, 0);
            headerY = top + 55;
        }
        g.drawString("Item", x + 12, headerY + 11, 0xFFFFFF, 0);
        g.drawString("Last donor / time", x + 66, headerY + 11, MUTED, 0);
        if (chestValueGp > 0L) {
            String valHdr = "Chest: " + formatGp(chestValueGp) + "gp";
            int vw = g.stringWidth(0, valHdr);
            g.drawString(valHdr, x + width - vw - 20, headerY + 11, 0x00FF00, 0);
        }
        g.drawLineHoriz(x + 10, headerY + 14, width - 20, BLUE);
        int listTop = headerY + 16;
        int footReserve = staffStockFootReserve();
        if (stockKeys.isEmpty()) {
            lastStockListTop = listTop;
            lastStockMaxRows = 1;
            lastStockBarY = listTop;
            lastStockBarH = 36;
            g.drawString("Nothing has been donated yet.", x + 12, headerY + 24, MUTED, 0);
            drawStaffViewChrome(g, 0, 0);
            if (!isStaffViewReadOnly()) {
                drawPrizeAssignOverlay(g);
            }
            return;
        }

        // Example: top y+42 without a wishlist puts listTop at y+99; with the withdraw bar
        // reserved (66 px) and height 440 this gives (440 - 66 - 99) / 29 = 9 rows.
        int maxRows = Math.max(1, (y + height - footReserve - listTop) / STAFF_STOCK_ROW_H);
        lastStockMaxRows = maxRows;
        lastStockListTop = listTop;
        clampStockScroll(maxRows);
        // Keeps the selected row within the list so the withdraw bar never reads past its end.
        if (selectedStockPeek >= stockKeys.size()) {
            selectedStockPeek = stockKeys.isEmpty() ? -1 : stockKeys.size() - 1;
        }
        boolean needScroll = stockKeys.size() > maxRows;
        lastStockBarX = x + width - SCROLLBAR_W - 8;
        lastStockBarY = listTop;
        lastStockBarH = Math.max(36, maxRows * STAFF_STOCK_ROW_H);
        int shown = Math.min(stockKeys.size() - stockScrollOffset, maxRows);
        // With a scrollbar, the clip stops 2 px left of the track so rows never paint under it.
        int clipRight = needScroll ? lastStockBarX - 2 : x + width - 10;
        g.setClip(x + 8, clipRight, listTop + maxRows * STAFF_STOCK_ROW_H, listTop);
        for (int row = 0; row < shown; row++) {
            int idx = stockScrollOffset + row;
            int[] key = stockKeys.get(idx);
            int rowY = listTop + row * STAFF_STOCK_ROW_H;
            String legacyLine = idx < stockLines.size() ? stockLines.get(idx) : "";
            drawStockRow(g, idx, key, legacyLine, rowY);
        }
        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
        int paintedRange = stockScrollBar.drawVerticalRange(g, mc, lastStockBarX, lastStockBarY,
                SCROLLBAR_W, lastStockBarH, stockScrollOffset, stockKeys.size(), maxRows, needScroll, BLUE);
        if (paintedRange >= 0) {
            stockScrollOffset = paintedRange;
            clampStockScroll(maxRows);
        }
        drawStaffViewChrome(g, shown, Math.max(0, stockKeys.size() - maxRows));
        if (!isStaffViewReadOnly()) {
            drawPrizeAssignOverlay(g);
        }
    }

    /**
     * Builds the staff footer from the bottom up: util links 4 px above the bottom, an optional
     * status line that lifts the layout 14 px, the withdraw bar 30 px higher, and the stack count
     * 4 px above that. The offsets must match staffWithdrawBarTop and staffStockFootReserve.
     */
    private void drawStaffViewChrome(MudClientGraphics g, int shown, int hiddenBelow) {
        int utilY = y + height - 4;
        String util = overseer ? "[Refresh]  [Help]" + (locked ? "  [Unlock]" : "  [Lock]") + "  [Mode]  [Reconcile]" : "[Refresh]  [Help]";
        g.drawString(util, x + 12, utilY, GOLD, 0);

        int linkY = y + height - 16;
        if (statusLine.length() > 0 || showMismatchBanner()) {
            String statusForBar = statusLine.length() > 0 ? statusLine : "MISMATCH stock/audit disagree";
            g.drawString(fit(g, statusForBar, width - 24), x + 12, y + height - 18, 0xA31616, 0);
            linkY = y + height - 30;
        }
        if (canWithdraw && !isStaffViewReadOnly()) {
            linkY -= 30;
            drawStaffWithdrawBarAt(g, linkY);
        }

        if (stockKeys.size() > 0) {
            String stockMeta = stockKeys.size() + (stockKeys.size() == 1 ? " stack" : " stacks");
            if (hiddenBelow > 0) {
                stockMeta = stockMeta + " \u00b7 " + (stockScrollOffset + 1) + "-"
                        + (stockScrollOffset + shown) + "/" + stockKeys.size();
            }
            g.drawString(fit(g, stockMeta, width - 24), x + 12, linkY - 4, MUTED, 0);
        }
    }

    /** Event and place picker shown after [Prize] on the withdraw bar. */
    private void drawPrizeAssignOverlay(MudClientGraphics g) {
        if (prizePickKey == null) {
            return;
        }
        int barY = y + height - 78;
        g.drawBoxAlpha(x + 8, barY, width - 16, 28, 0, 200);
        g.drawBoxBorder(x + 8, width - 16, barY, 28, GOLD);
        if (prizeAssignEvent == null || prizeAssignEvent.isEmpty()) {
            g.drawString("Assign prize to:", x + 16, barY + 18, GOLD, 0);
            String[] evs = {"[FA]", "[DM]", "[Cancel]"};
            int bx = x + 130;
            for (int i = 0; i < 3; i++) {
                boolean hover = inBox(bx + i * 52, barY + 6, 48, 16);
                g.drawBoxAlpha(bx + i * 52, barY + 6, 48, 16, hover ? 0x42567E : PANEL, 165);
                g.drawBoxBorder(bx + i * 52, 48, barY + 6, 16, hover ? GOLD : BLUE);
                g.drawString(evs[i], bx + 52 * i + 8, barY + 18, 0xFFFFFF, 0);
            }
            return;
        }
        String evLabel = "dm".equals(prizeAssignEvent) ? "Deathmatch place:" : "Fight Arena place:";
        g.drawString(evLabel, x + 16, barY + 18, GOLD, 0);
        String[] places = {"[1]", "[2]", "[3]", "[4]", "[Cancel]"};
        int bx = x + 130;
        for (int i = 0; i < 5; i++) {
            boolean hover = inBox(bx + i * 44, barY + 6, 40, 16);
            g.drawBoxAlpha(bx + i * 44, barY + 6, 40, 16, hover ? 0x42567E : PANEL, 165);
            g.drawBoxBorder(bx + i * 44, 40, barY + 6, 16, hover ? GOLD : BLUE);
            g.drawString(places[i], bx + i * 44 + 6, barY + 18, 0xFFFFFF, 0);
        }
    }

    /**
     * Shows the definition name, with the parsed text line only as a fallback when no definition
     * exists. "Last:" and a count in brackets appear when the stack came from more than one
     * deposit.
     */
    private void drawStockRow(MudClientGraphics g, int idx, int[] key, String legacyLine, int rowY) {
        int rowX = x + 8;
        int rowW = width - 22;
        boolean selected = idx == selectedStockPeek;
        boolean hover = inBox(rowX, rowY, rowW, STAFF_STOCK_ROW_H - 2);
        g.drawBoxAlpha(rowX, rowY, rowW, STAFF_STOCK_ROW_H - 2,
                selected ? 0x596B42 : (hover ? 0x454C57 : (idx % 2 == 0 ? ROW : 0x2C3139)), ROW_ALPHA);
        g.drawBoxBorder(rowX, rowW, rowY, STAFF_STOCK_ROW_H - 2, selected ? GOLD : BLUE);
        drawItemIconCompact(g, key[0], x + 10, rowY + 1);
        ItemDef def = EntityHandler.getItemDef(key[0]);
        String displayName = def != null
                ? def.getName() + (key[1] == 1 ? " (noted)" : "")
                : legacyLine;
        String catalogQty = fit(g, key[2] > 1
                ? StringUtil.formatCompactAmount(key[2]) + " x " + displayName
                : displayName, width - 120);
        int textX = x + 50;
        g.drawString(catalogQty, textX, rowY + 12, 0xE0D8C0, 0);
        String donor = stockMetaDonor(idx);
        long at = stockMetaAt(idx);
        long stackVal = stockMetaStackValue(idx);
        int dc = stockMetaDepositCount(idx);
        String donorPart = donor.length() > 0 ? donor : "Unknown";
        String stamp = at > 0L ? formatDonateStamp(at) : "-------- --:--:-- EST";
        String meta = (dc > 1 ? "Last: " : "") + donorPart + "  " + stamp;
        g.drawString(fit(g, dc > 1 ? meta + " (" + dc + ")" : meta, width - 120), textX, rowY + 24, GOLD, 0);
        if (stackVal > 0L) {
            String gpText = formatGp(stackVal) + "gp";
            int gpw = g.stringWidth(0, gpText);
            g.drawString(gpText, rowX + rowW - gpw - 8, rowY + 12, 0x00FF00, 0);
        }
    }

    /** Icon-only slot; text beside the icon is drawn by the row. */
    private void drawItemIconCompact(MudClientGraphics g, int itemId, int ix, int iy) {
        g.drawBoxAlpha(ix, iy, 36, 28, 0xFFFFFF, 128);
        g.drawBoxBorder(ix, 36, iy, 28, 0x8F783A);
        // A missing id (-1 from parsing) leaves just the empty slot frame.
        if (itemId < 0) {
            return;
        }
        ItemDef def = EntityHandler.getItemDef(itemId);
        if (def != null) {
            try {
                g.drawSpriteClipping(mc.spriteSelect(def), ix - 4, iy - 2, 44, 30,
                        def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
            } catch (Exception e) {
                // A missing item sprite must not break the chest window.
            }
        }
    }

    /** Withdraw bar: 1 | 5 | 10 | X | All | Prize. */
    private void drawStaffWithdrawBarAt(MudClientGraphics g, int barY) {
        g.drawBoxAlpha(x + 8, barY, width - 16, STAFF_WITHDRAW_BAR_H, 0, 170);
        g.drawBoxBorder(x + 8, width - 16, barY, STAFF_WITHDRAW_BAR_H, BLUE);
        if (selectedStockPeek < 0 || selectedStockPeek >= stockKeys.size()) {
            return;
        }
        int[] key = stockKeys.get(selectedStockPeek);
        ItemDef def = EntityHandler.getItemDef(key[0]);
        String picked = fit(g, def != null ? def.getName() : ("#" + key[0]), 120);
        g.drawString(picked, x + 14, barY + 18, GOLD, 0);
        String[] labels = {"[1]", "[5]", "[10]", "[X]", "[All]", "[Prize]"};
        int bx = x + 140;
        for (int i = 0; i < 6; i++) {
            boolean hover = inBox(bx + i * 52, barY + 6, 48, 16);
            g.drawBoxAlpha(bx + i * 52, barY + 6, 48, 16, hover ? 0x42567E : PANEL, 165);
            g.drawBoxBorder(bx + i * 52, 48, barY + 6, 16, hover ? GOLD : BLUE);
            g.drawString(labels[i], bx + i * 52 + 8, barY + 18, 0xFFFFFF, 0);
        }
    }

    /** Top of the withdraw bar, as placed by drawStaffViewChrome. */
    private int staffWithdrawBarTop() {
        int barY = y + height - 16;
        if (statusLine.length() > 0 || showMismatchBanner()) {
            barY = y + height - 30;
        }
        barY -= 30;
        return barY;
    }

    private void drawItemIcon(MudClientGraphics g, int itemId, int ix, int iy) {
        g.drawBoxAlpha(ix, iy, 48, 32, 0xFFFFFF, 128);
        g.drawBoxBorder(ix, 48, iy, 32, 0x8F783A);
        if (itemId < 0) {
            return;
        }
        ItemDef def = EntityHandler.getItemDef(itemId);
        if (def != null) {
            try {
                g.drawSpriteClipping(mc.spriteSelect(def), ix, iy - 1, 48, 32,
                        def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
            } catch (Exception e) {
                // A missing item sprite must not break the chest window.
            }
        }
    }

    /**
     * Donate page layout: {gridX, gridY, gridW, gridH, actionY}.
     * Wide panels keep the grid at the left; narrow ones centre it.
     */
    private int[] donateLayout(int top) {
        int gridW = DONATE_COLUMNS * DONATE_SLOT_W;
        int gridH = DONATE_ROWS * DONATE_SLOT_H;
        final int actionH = 22;
        final int actionY = y + height - actionH - 8;
        final boolean wide = width >= 480;
        int gridX;
        int gridY = top + 43;
        if (wide) {
            gridX = x + 10;
        } else {
            gridX = x + Math.max(8, (width - gridW) / 2);
        }
        // Keep the action row clear at the bottom edge.
        int available = actionY - 6 - (top + 43);
        if (available < gridH) {
            gridY = Math.max(top + 43, actionY - 6 - gridH);
        }
        return new int[]{gridX, gridY, gridW, gridH, actionY};
    }

    /**
     * Drops a selection that no longer matches the inventory before painting. It draws all 30
     * slots with items only up to the inventory count, and shows amounts for stackable or noted
     * items. Wide panels add a side card, and the bottom buttons share their geometry with
     * tryHandleDonateControls.
     */
    private void drawDonatePage(MudClientGraphics g, int top) {
        if (!donateSelectionStillValid()) {
            clearDonateSelection();
        }
        int[] layout = donateLayout(top);
        int gridX = layout[0];
        int gridY = layout[1];
        int gridW = layout[2];
        int gridH = layout[3];
        final boolean wide = width >= 480;
        String sub = selectedDonateSlot < 0
                ? "Choose an item from your inventory"
                : "Selected: " + selectedDonateDisplay();
        g.drawString(fit(g, sub, width - 24), x + 12, top + 38, GOLD, 0);
        int invCount = mc.getInventoryItemCount();
        for (int i = 0; i < 30; i++) {
            int sx = gridX + (i % DONATE_COLUMNS) * DONATE_SLOT_W;
            int sy = gridY + (i / DONATE_COLUMNS) * DONATE_SLOT_H;
            boolean hover = inBox(sx, sy, DONATE_SLOT_W, DONATE_SLOT_H);
            boolean selected = i == selectedDonateSlot;
            g.drawBoxAlpha(sx, sy, DONATE_SLOT_W, DONATE_SLOT_H,
                    selected ? 0x596B42 : (hover ? 0x454C57 : 0x30343B), 150);
            g.drawBoxBorder(sx, DONATE_SLOT_W, sy, DONATE_SLOT_H, selected ? GOLD : BLUE);
            if (i < invCount) {
                Item item = mc.getInventoryItem(i);
                if (item == null || item.getItemDef() == null) {
                    continue;
                }
                ItemDef def = item.getItemDef();
                try {
                    g.drawSpriteClipping(mc.spriteSelect(def), sx, sy, 48, 32,
                            def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
                } catch (RuntimeException e) {
                    g.drawString("?", sx + 18, sy + 20, 0xFFFFFF, 0);
                }
                if (def.isStackable() || item.getNoted()) {
                    g.drawString(StringUtil.formatCompactAmount(Math.max(0L, item.getAmount())),
                            sx + 2, sy + 11, 0xFFFF00, 0);
                }
                if (item.getNoted()) {
                    g.drawString("N", sx + 39, sy + 11, 0x67C8FF, 1);
                }
            }
        }
        if (wide) {
            int cx = gridX + gridW + 8;
            int cw = Math.max(80, x + width - 10 - cx);
            g.drawBoxAlpha(cx, gridY, cw, gridH, 0x343942, 135);
            g.drawBoxBorder(cx, cw, gridY, gridH, BLUE);
            String side = staff ? "INVENTORY DONATE" : "DONATE";
            g.drawString(side, cx + 10, gridY + 20, GOLD, 1);
            String selTxt = selectedDonateSlot >= 0 ? selectedDonateDisplay() : "Tap an inventory slot.";
            g.drawString(fit(g, selTxt, cw - 20), cx + 10, gridY + 48, 0xFFFFFF, 0);
            g.drawString("Amount mode", cx + 10, gridY + 76, MUTED, 0);
            String modeLabel = donateAmountModeLabel(true);
            g.drawString(modeLabel, cx + 10, gridY + 96, GOLD, 1);
            g.drawString(fit(g, "Items leave your bag on Donate.", cw - 20), cx + 10, gridY + 126, MUTED, 0);
            g.drawString(fit(g, "Or use an item on the chest.", cw - 20), cx + 10, gridY + 154, MUTED, 0);
        }

        boolean canConfirm = selectedDonateSlot >= 0 && donateSelectionStillValid();
        final int actionY = layout[4];
        String backLabel = staff ? "Refresh" : "Back";
        final int backW = 70;
        final int viewModeW = width < 420 ? 96 : 118;
        final int confirmGap = 5;
        // Example: width 540 gives a 118 px mode button and confirmW max(120, 540 - 98 - 118) =
        // 324, so the buttons run from x+9 and x+84 to x+207 through x+531.
        final int confirmW = Math.max(120, width - 98 - viewModeW);
        final int backX = x + 9;
        drawActionButton(g, backX, actionY, backW, 22, backLabel,
                inBox(backX, actionY, backW, 22), true, BLUE);
        final int modeBtnX = backX + backW + 5;
        drawActionButton(g, modeBtnX, actionY, viewModeW, 22,
                donateAmountModeLabel(false), inBox(modeBtnX, actionY, viewModeW, 22),
                true, BLUE);
        final int confirmX = modeBtnX + viewModeW + confirmGap;
        drawActionButton(g, confirmX, actionY, confirmW, 22,
                canConfirm ? "Donate " + donateConfirmPreview() : "Select an item",
                inBox(confirmX, actionY, confirmW, 22), canConfirm, GREEN);
    }

    /**
     * Tries the bottom buttons first, and only then maps a grid click to a slot. Example: a click
     * 100 px right and 40 px below the grid origin is row 1, column 2, slot 7. Empty or undefined
     * slots leave the selection unchanged.
     */
    private void handleDonateMouse(int top) {
        int[] layout = donateLayout(top);
        int gridX = layout[0];
        int gridY = layout[1];
        int gridW = layout[2];
        int gridH = layout[3];
        int actionY = layout[4];
        if (!tryHandleDonateControls(actionY) && inBox(gridX, gridY, gridW, gridH)) {
            int slot = ((mc.getMouseY() - gridY) / DONATE_SLOT_H) * DONATE_COLUMNS + ((mc.getMouseX() - gridX) / DONATE_SLOT_W);
            if (slot < 0 || slot >= 30 || slot >= mc.getInventoryItemCount()) {
                return;
            }
            Item item = mc.getInventoryItem(slot);
            if (item == null || item.getItemDef() == null) {
                return;
            }
            selectedDonateSlot = slot;
            selectedDonateItemId = item.getCatalogID();
            selectedDonateNoted = item.getNoted();
        }
    }

    /**
     * Returns true when the click hit one of the three buttons. Back refreshes for staff and
     * returns players to View, the mode button cycles modes 0 to 4, and the confirm button checks
     * the selection again before sending. Mode 3 only asks the server for an amount, while the
     * other modes send slot, id, noted flag and amount.
     */
    private boolean tryHandleDonateControls(int actionY) {
        int backW = 70;
        int donateX = x + 9;
        int viewModeW = width < 420 ? 96 : 118;
        int viewModeX = donateX + backW + 5;
        int confirmGap = 5;
        int confirmW = Math.max(120, width - 98 - viewModeW);
        if (inBox(donateX, actionY, backW, 22)) {
            if (staff) {
                refresh();
            } else {
                tab = TAB_VIEW;
                lastLayoutTab = -1;
            }
            return true;
        }
        if (inBox(viewModeX, actionY, viewModeW, 22)) {
            donateAmountMode = (donateAmountMode + 1) % 5;
            return true;
        }
        int confirmX = viewModeX + viewModeW + confirmGap;
        if (!inBox(confirmX, actionY, confirmW, 22)) {
            return false;
        }
        if (!donateSelectionStillValid()) {
            clearDonateSelection();
            return true;
        }
        Item item = mc.getInventoryItem(selectedDonateSlot);
        if (item == null) {
            clearDonateSelection();
            return true;
        }
        // The stack size is treated as at least 1, so modes 1, 2 and 4 never send an amount of
        // zero; mode 0 always sends 1.
        long avail = Math.max(1L, item.getAmount());
        if (donateAmountMode == 3) {
            mc.sendCommandString("cchest depositask " + selectedDonateItemId + " " + (selectedDonateNoted ? 1 : 0));
            return true;
        }
        long amount;
        switch (donateAmountMode) {
            case 0:
                amount = 1L;
                break;
            case 1:
                amount = Math.min(5L, avail);
                break;
            case 2:
                amount = Math.min(10L, avail);
                break;
            default:
                amount = avail;
                break;
        }
        mc.sendCommandString("cchest deposit " + selectedDonateSlot + " " + selectedDonateItemId + " "
                + (selectedDonateNoted ? 1 : 0) + " " + amount);
        return true;
    }

    /**
     * Bold labels feed the side card and short labels feed the mode button.
     */
    private String donateAmountModeLabel(boolean bold) {
        switch (donateAmountMode) {
            case 0:
                return bold ? "ONE ITEM" : "Amount: One";
            case 1:
                return bold ? "FIVE" : "Amount: 5";
            case 2:
                return bold ? "TEN" : "Amount: 10";
            case 3:
                return bold ? "CUSTOM X" : "Amount: X";
            case 4:
            default:
                return bold ? "WHOLE STACK" : "Amount: All";
        }
    }

    /**
     * Mirrors the amounts tryHandleDonateControls would send, so the button text matches the
     * request. Example: mode 2 with a stack of 4 shows 4.
     */
    private String donateConfirmPreview() {
        if (!donateSelectionStillValid()) {
            return "item";
        }
        Item item = mc.getInventoryItem(selectedDonateSlot);
        long avail = item == null ? 1L : Math.max(1L, item.getAmount());
        switch (donateAmountMode) {
            case 0:
                return StringUtil.formatCompactAmount(1L);
            case 1:
                return StringUtil.formatCompactAmount(Math.min(5L, avail));
            case 2:
                return StringUtil.formatCompactAmount(Math.min(10L, avail));
            case 3:
                return "X\u2026";
            default:
                return StringUtil.formatCompactAmount(avail);
        }
    }

    /**
     * Disabled buttons get grey colours but are still hit-tested by the caller; the label is
     * trimmed to 6 px less than the button width and centred.
     */
    private void drawActionButton(MudClientGraphics g, int bx, int by, int bw, int bh,
            String label, boolean hover, boolean enabled, int accent) {
        g.drawBoxAlpha(bx, by, bw, bh, enabled ? (hover ? 0x505966 : 0x303741) : 0x26292F, 198);
        g.drawBoxBorder(bx, bw, by, bh, enabled ? accent : 0x555A63);
        int fit = bw - 6;
        String trimmed = fit(g, label, fit);
        int lw = g.stringWidth(0, trimmed);
        g.drawString(trimmed, bx + Math.max(4, (bw - lw) / 2), by + bh / 2 + 4,
                enabled ? 0xFFFFFF : 0x777B82, 0);
    }

    /**
     * Valid only while the slot is in range and still holds the same item id and noted state with
     * a positive amount.
     */
    private boolean donateSelectionStillValid() {
        if (selectedDonateSlot < 0 || selectedDonateSlot >= mc.getInventoryItemCount()) {
            return false;
        }
        Item item = mc.getInventoryItem(selectedDonateSlot);
        return item != null
                && item.getCatalogID() == selectedDonateItemId
                && item.getNoted() == selectedDonateNoted
                && item.getAmount() > 0L;
    }

    private String selectedDonateDisplay() {
        if (!donateSelectionStillValid()) {
            return "No item selected";
        }
        Item item = mc.getInventoryItem(selectedDonateSlot);
        ItemDef def = item.getItemDef();
        String name = def == null ? "Item #" + selectedDonateItemId : def.getName();
        long qty = Math.max(1L, item.getAmount());
        if (qty > 1L) {
            name = StringUtil.formatCompactAmount(qty) + " x " + name;
        }
        return selectedDonateNoted ? name + " (noted)" : name;
    }

    private void clearDonateSelection() {
        selectedDonateSlot = -1;
        selectedDonateItemId = -1;
        selectedDonateNoted = false;
    }

    /**
     * The tab strip always uses STAFF_TAB_H, and the active tab is highlighted in gold.
     */
    private void drawTab(MudClientGraphics g, int tx, int ty, int tw, String label, boolean active) {
        boolean hover = inBox(tx, ty, tw, STAFF_TAB_H);
        g.drawBoxAlpha(tx, ty, tw, STAFF_TAB_H, active ? 0x42567E : (hover ? 0x394453 : PANEL), TAB_ALPHA);
        g.drawBoxBorder(tx, tw, ty, STAFF_TAB_H, active ? GOLD : BLUE);
        g.drawString(label, tx + 8, ty + 15, active ? 0xFFFF00 : 0xFFFFFF, 0);
    }

    /**
     * Routes one click in a fixed order. An open help overlay swallows the click to close itself,
     * and a click outside the panel closes it. Otherwise the click is consumed and goes to staff
     * tabs, the donate page, player rows, footer links, filters and search, paging, donation
     * cancel and finally staff stock rows. The first handler that claims the click ends the
     * routing.
     */
    private void handleMouse(int top) {
        if (!visible) {
            return;
        }
        if (helpOpen) {
            mc.setMouseClick(0);
            helpOpen = false;
            return;
        }
        if (!inBox(x, y, width, height)) {
            mc.setMouseClick(0);
            close();
            return;
        }
        // Consume the click so it does not also reach anything under the chest.
        mc.setMouseClick(0);
        if (staff) {
            int[] tabIds = visibleTabIds();
            int tabCount = tabIds.length;
            int tw = Math.max(56, (width - 16 - Math.max(0, tabCount - 1) * 4) / Math.max(1, tabCount));
            for (int i = 0; i < tabCount; i++) {
                if (inBox(x + 8 + i * (tw + 4), top, tw, STAFF_TAB_H)) {
                    tab = tabIds[i];
                    lastLayoutTab = -1;
                    return;
                }
            }
        }
        if (tab == TAB_DONATE) {
            handleDonateMouse(top);
            return;
        }
        if (!staff && tab == TAB_VIEW && handlePlayerStockMouse(top)) {
            return;
        }
        // Footer links sit 16 px above the bottom, each over its word of the
        // "[Refresh]  [Help]  [Lock]  [Mode]  [Reconcile]" text as drawn. Help is staff-only, and the
        // last three are overseer-only.
        int rowY = y + height - 16;
        String util = !staff ? "[Refresh]" : overseer ? "[Refresh]  [Help]" + (locked ? "  [Unlock]" : "  [Lock]") + "  [Mode]  [Reconcile]" : "[Refresh]  [Help]";
        if (utilHit(util, "[Refresh]", rowY)) {
            refresh();
            return;
        }
        if (staff && utilHit(util, "[Help]", rowY)) {
            helpOpen = !helpOpen;
            return;
        }
        if (overseer && utilHit(util, locked ? "[Unlock]" : "[Lock]", rowY)) {
            mc.sendCommandString(locked ? "cchest unlock" : "cchest lock");
            return;
        }
        if (overseer && utilHit(util, "[Mode]", rowY)) {
            mc.sendCommandString("cchest mode");
            return;
        }
        if (overseer && utilHit(util, "[Reconcile]", rowY)) {
            mc.sendCommandString("cchest reconcile");
            return;
        }
        if ((tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS)) {
            int fx = x + 8 + Math.max(8, width - 184);
            int fy = top + 28;
            if (inBox(fx, fy, 48, 16)) {
                sendHistoryFilter("all");
                return;
            }
            if (inBox(fx + 52, fy, 48, 16)) {
                sendHistoryFilter("deposit");
                return;
            }
            if (inBox(fx + 104, fy, 48, 16)) {
                sendHistoryFilter("withdraw");
                return;
            }
            int psx = x + 64;
            int psy = top + 44;
            if (inBox(psx, psy, 120, 16)) {
                playerSearchFocused = true;
                return;
            }
            // Any other click on a history page takes focus away from the search field.
            playerSearchFocused = false;
        }
        int pageY = y + height - 42;
        if (tab == TAB_DONATIONS || tab == TAB_WITHDRAWALS) {
            int page = tab == TAB_DONATIONS ? depositPage : withdrawPage;
            int pages = tab == TAB_DONATIONS ? depositPages : withdrawPages;
            if (page > 0 && inBox(x + 12, pageY, 50, 16)) {
                historyScrollOffset = 0;
                // Only the current tab's page changes; the other tab's page is sent unchanged.
                // Example: on Withdrawals page 2 with deposits on page 0, Next sends "cchest check
                // 0 3".
                requestPage(tab == TAB_DONATIONS ? page - 1 : depositPage, tab == TAB_WITHDRAWALS ? page - 1 : withdrawPage);
                return;
            }
            if (page + 1 < pages && inBox(x + 70, pageY, 50, 16)) {
                historyScrollOffset = 0;
                requestPage(tab == TAB_DONATIONS ? page + 1 : depositPage, tab == TAB_WITHDRAWALS ? page + 1 : withdrawPage);
                return;
            }
        }
        // Overseer cancel: the row index comes from the mouse offset in 24 px steps from a list
        // top estimated from the top-donor line. A cancel is sent only for rows with a positive
        // seq that are not fully returned.
        if (tab == TAB_DONATIONS && overseer) {
            int listTop = !topDonors.isEmpty() ? top + 78 : top + 66;
            int rowsLw = width - (deposits.size() > lastHistoryMaxRows ? 40 : 28);
            int maxRows = (mc.getMouseY() - listTop - 16) / 24;
            int clicked = historyScrollOffset + maxRows;
            if (maxRows >= 0 && inBox(x + 12, listTop + 16, rowsLw, lastHistoryMaxRows * 24)
                    && clicked >= 0 && clicked < deposits.size()) {
                HistoryRow hr = deposits.get(clicked);
                if (hr.seq > 0L && hr.amount > hr.returnedAmount) {
                    mc.sendCommandString("cchest cancel " + hr.seq);
                    return;
                }
            }
        }
        // Remaining clicks only matter on the staff View page.
        if (tab != TAB_VIEW || !staff) {
            return;
        }
        if (canWithdraw && !isStaffViewReadOnly()) {
            if (prizePickKey != null && handlePrizeAssignMouse()) {
                return;
            }
            handleStockMouse(top);
        } else {
            handleUnauthorizedStaffStockClick(top);
        }
    }

    /**
     * View is always allowed, Donate when unlocked or for an overseer, and the two history tabs
     * only for staff.
     */
    private boolean tabAllowed(int id) {
        if (id == TAB_VIEW) {
            return true;
        }
        if (id == TAB_DONATE) {
            return overseer || !locked;
        }
        if (!staff) {
            return false;
        }
        return id == TAB_DONATIONS || id == TAB_WITHDRAWALS;
    }

    /**
     * The order of this array fixes tab positions in both the strip drawing and the tab hit test,
     * and it must agree with tabAllowed.
     */
    private int[] visibleTabIds() {
        if (!staff) {
            if (locked) {
                return new int[]{TAB_VIEW};
            }
            return new int[]{TAB_VIEW, TAB_DONATE};
        }
        if (overseer || !locked) {
            return new int[]{TAB_VIEW, TAB_DONATIONS, TAB_WITHDRAWALS, TAB_DONATE};
        }
        return new int[]{TAB_VIEW, TAB_DONATIONS, TAB_WITHDRAWALS};
    }

    private String tabLabel(int id) {
        if (id == TAB_DONATIONS) {
            return "Donations";
        }
        if (id == TAB_WITHDRAWALS) {
            return "Withdrawals";
        }
        if (id == TAB_DONATE) {
            return staff ? "Inventory" : "Donate";
        }
        return "View";
    }

    /**
     * The withdraw bar is checked first, so a click on its buttons does not also change the
     * selected row.
     */
    private void handleStockMouse(int top) {
        if (!isStaffViewReadOnly() && canWithdraw && handleStaffWithdrawBarMouse()) {
            return;
        }
        int hit = stockRowHitIndex(top);
        if (hit >= 0) {
            selectedStockPeek = hit;
        }
    }

    /**
     * Posts a local access-denied status that stays until the next payload resets statusLine, and
     * clears any selection.
     */
    private boolean handleUnauthorizedStaffStockClick(int top) {
        if (!staff || canWithdraw || tab != TAB_VIEW) {
            return false;
        }
        int hit = stockRowHitIndex(top);
        if (hit < 0) {
            return false;
        }
        selectedStockPeek = -1;
        statusLine = "ACCESS DENIED: Event Moderator+ withdraw authority required.";
        return true;
    }

    /**
     * Maps the mouse to a visible stock row using the last drawn list top, or stockListTop before
     * any draw; returns -1 for misses, including the 2 px gaps.
     */
    private int stockRowHitIndex(int top) {
        int startY = lastStockListTop > 0 ? lastStockListTop : stockListTop(top);
        int maxRows = Math.max(1, lastStockMaxRows);
        clampStockScroll(maxRows);
        int shown = Math.min(stockKeys.size() - stockScrollOffset, maxRows);
        int rowX = x + 8;
        int rowW = width - 22;
        for (int row = 0; row < shown; row++) {
            int idx = stockScrollOffset + row;
            if (inBox(rowX, startY + row * STAFF_STOCK_ROW_H, rowW, STAFF_STOCK_ROW_H - 2)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Buttons 0 to 2 send fixed amounts 1, 5 and 10, which are not capped by the stack size.
     * Button 3 asks the server for an amount, button 4 sends the whole stack, and button 5 opens
     * the prize picker. Withdraw commands also carry both history pages.
     */
    private boolean handleStaffWithdrawBarMouse() {
        if (selectedStockPeek < 0 || selectedStockPeek >= stockKeys.size()) {
            return false;
        }
        int barY = staffWithdrawBarTop();
        int[] key = stockKeys.get(selectedStockPeek);
        int bx = x + 140;
        for (int i = 0; i < 6; i++) {
            if (!inBox(bx + i * 52, barY + 6, 48, 16)) {
                continue;
            }
            if (i == 3) {
                mc.sendCommandString("cchest withdrawask " + key[0] + " " + key[1]);
                return true;
            }
            if (i == 5) {
                prizePickKey = new int[]{key[0], key[1], Math.max(1, key[2])};
                prizeAssignEvent = "";
                return true;
            }
            long qty = 1L;
            switch (i) {
                case 0:
                    qty = 1L;
                    break;
                case 1:
                    qty = 5L;
                    break;
                case 2:
                    qty = 10L;
                    break;
                case 4:
                    qty = key[2] > 0 ? key[2] : 1L;
                    break;
                default:
                    break;
            }
            mc.sendCommandString("cchest withdraw " + key[0] + " " + key[1] + " " + qty + " " + depositPage + " " + withdrawPage);
            return true;
        }
        return false;
    }

    /**
     * Returns true for every click while the picker is open, so stock rows and the withdraw bar
     * ignore clicks until an event and place are chosen or the picker is cancelled. Example
     * command: "cchest fa 2" followed by item id, noted flag and quantity.
     */
    private boolean handlePrizeAssignMouse() {
        if (prizePickKey == null) {
            return false;
        }
        int barY = y + height - 78;
        if (prizeAssignEvent == null || prizeAssignEvent.isEmpty()) {
            int bx = x + 130;
            if (inBox(bx, barY + 6, 48, 16)) {
                prizeAssignEvent = "fa";
                return true;
            }
            if (inBox(bx + 52, barY + 6, 48, 16)) {
                prizeAssignEvent = "dm";
                return true;
            }
            if (inBox(bx + 104, barY + 6, 48, 16)) {
                prizePickKey = null;
                prizeAssignEvent = "";
                return true;
            }
            return true;
        }
        int bx = x + 130;
        for (int place = 1; place <= 4; place++) {
            if (inBox(bx + (place - 1) * 44, barY + 6, 40, 16)) {
                mc.sendCommandString("cchest " + prizeAssignEvent + " " + place + " "
                        + prizePickKey[0] + " " + prizePickKey[1] + " " + prizePickKey[2]);
                prizePickKey = null;
                prizeAssignEvent = "";
                return true;
            }
        }
        if (inBox(bx + 4 * 44, barY + 6, 40, 16)) {
            prizePickKey = null;
            prizeAssignEvent = "";
        }
        return true;
    }

    /** Y where scrollable rows begin (under wishlist line when present). */
    private int stockListTop(int top) {
        int listTop = top + 41;
        if (!wishlistRows.isEmpty()) {
            listTop = top + 41 + 14;
        }
        return listTop + 16;
    }

    /**
     * Example: 12 stacks with 9 visible allows offsets 0 to 3, so an offset of 7 becomes 3.
     */
    private void clampStockScroll(int maxRows) {
        int vis = Math.max(1, maxRows);
        int maxOff = Math.max(0, stockKeys.size() - vis);
        if (stockScrollOffset > maxOff) {
            stockScrollOffset = maxOff;
        }
        if (stockScrollOffset < 0) {
            stockScrollOffset = 0;
        }
    }

    private void drawStockScrollChrome(MudClientGraphics g, int barX, int barY, int barH,
            int maxRows, int total, int offset) {
        int vis = Math.max(1, maxRows);
        int maxOff = Math.max(0, total - vis);
        if (maxOff <= 0 || barH < 24 || total <= 0) {
            return;
        }
        g.drawBoxAlpha(barX, barY, 6, barH, 0, 120);
        g.drawBoxBorder(barX, 6, barY, barH, BLUE);
        int thumbH = Math.max(14, barH * vis / Math.max(1, total));
        int track = Math.max(1, barH - thumbH);
        int safeOff = Math.max(0, Math.min(maxOff, offset));
        int thumbY = barY + track * safeOff / maxOff;
        g.drawBoxAlpha(barX, thumbY, 6, thumbH, GOLD, 180);
    }

    /** Whether the stock/audit mismatch warning should show. */
    private boolean showMismatchBanner() {
        return mismatchAlert
                || (statusLine.length() > 0
                && statusLine.toUpperCase(Locale.ENGLISH).contains("MISMATCH"));
    }

    /** Top donors line for the Donations tab. */
    private String formatTopDonorsStrip() {
        StringBuilder sb = new StringBuilder("Top: ");
        for (int i = 0; i < topDonors.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            TopDonorRow row = topDonors.get(i);
            sb.append(row.player).append(" (").append(row.amountTotal).append(')');
            if (row.period.length() > 0) {
                sb.append(' ').append(row.period);
            }
        }
        return sb.toString();
    }

    /**
     * Sends two commands: the filter change, then a check for the current pages so the list
     * reloads. A null filter becomes "all".
     */
    private void sendHistoryFilter(String filter) {
        historyFilter = filter == null ? "all" : filter;
        mc.sendCommandString("cchest auditfilter " + historyFilter);
        mc.sendCommandString(buildCheckCommand(depositPage, withdrawPage));
    }

    /**
     * Staff refresh the history pages they are viewing, while players request the plain view.
     */
    private void refresh() {
        if (staff) {
            mc.sendCommandString(buildCheckCommand(depositPage, withdrawPage));
        } else {
            mc.sendCommandString("cchest view");
        }
    }

    /**
     * Negative page numbers are raised to 0 before the request is built.
     */
    private void requestPage(int depositReqPage, int withdrawReqPage) {
        mc.sendCommandString(buildCheckCommand(Math.max(0, depositReqPage), Math.max(0, withdrawReqPage)));
    }

    /**
     * Appends the filter only when it is not "all" or a search is present, and then the trimmed
     * name. Example: pages 1 and 0, filter "deposit" and search "abc" give "cchest check 1 0
     * deposit abc", while "all" with no search gives "cchest check 1 0".
     */
    private String buildCheckCommand(int depositReqPage, int withdrawReqPage) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("cchest check ").append(depositReqPage).append(' ').append(withdrawReqPage);
        boolean hasSearch = playerSearch != null && playerSearch.trim().length() > 0;
        // A search always sends the filter ahead of the player name.
        if (hasSearch || !"all".equals(historyFilter)) {
            cmd.append(' ').append(historyFilter);
        }
        if (hasSearch) {
            cmd.append(' ').append(playerSearch.trim());
        }
        return cmd.toString();
    }

    /**
     * Locked wins over the access mode; an empty mode label leaves the plain title.
     */
    private String panelTitle() {
        if (locked) {
            return "Community Chest [LOCKED]";
        }
        String ml = modeLabel(accessMode);
        return ml.length() == 0 ? "Community Chest" : "Community Chest \u2014 " + ml;
    }

    private int titleColor() {
        return locked ? 0xA31616 : GOLD;
    }

    /**
     * Maps known mode aliases, matched case-insensitively after trimming, to display text; unknown
     * values are returned unchanged, and null, empty or "-" give an empty label.
     */
    private static String modeLabel(String mode) {
        if (mode == null || mode.length() == 0 || "-".equals(mode)) {
            return "";
        }
        String key = mode.toLowerCase(Locale.ENGLISH).trim();
        if ("open".equals(key)) {
            return "Open";
        }
        if ("donations".equals(key) || "donations_only".equals(key) || "donate".equals(key)) {
            return "Donations only";
        }
        if ("staff".equals(key) || "staff_only".equals(key)) {
            return "Staff only";
        }
        if ("locked".equals(key)) {
            return "Locked";
        }
        return mode;
    }

    /**
     * Called every frame, and advances to the next entry at most once every 4 seconds. Entries
     * with at least four '|' parts are shown as donor, amount, item and formatted time with fixed
     * separators; other entries are shown as they are.
     */
    private String currentTickerLine() {
        if (tickerLines.isEmpty()) {
            return "";
        }
        long now = System.currentTimeMillis();
        if (now - lastTickerRotateMs > 4000L) {
            lastTickerRotateMs = now;
            tickerIndex = (tickerIndex + 1) % tickerLines.size();
        }
        String line = tickerLines.get(tickerIndex % tickerLines.size());
        String[] p = line.split("\\|", -1);
        if (p.length >= 4) {
            return p[0] + " donated " + p[1] + " \u00d7 " + p[2] + " @ " + formatEastern(parseLong(p[3], 0L));
        }
        return line;
    }

    /**
     * Shared by E and X lines. Fields are 1 time in milliseconds, 2 name, 3 item id, 5 amount, 6
     * item name, and optional 7 seq and 8 returned amount. Unparsable numbers fall back to 0 or
     * -1.
     */
    private static HistoryRow parseHistory(String row) {
        String[] p = row.split("\t", -1);
        if (p.length < 7) {
            return null;
        }
        long at = parseLong(p[1], 0L);
        String name = p[2] == null || "-".equals(p[2]) ? "Unknown" : p[2];
        int itemId = parseInt(p[3], -1);
        // p[4] is skipped; p[5] is the amount shown.
        long amount = parseLong(p[5], 0L);
        String itemName = p[6] == null || "-".equals(p[6]) ? "Item" : p[6];
        long seq = p.length >= 8 ? parseLong(p[7], 0L) : 0L;
        long returned = p.length >= 9 ? parseLong(p[8], 0L) : 0L;
        return new HistoryRow(at, name, amount, itemName, itemId, seq, returned);
    }

    /**
     * Zero or negative times show a fixed placeholder in place of a stamp.
     */
    private String formatEastern(long millis) {
        if (millis <= 0L) {
            return "\u2014";
        }
        return formatDonateStamp(millis);
    }

    /** Fixed-width EST line: {@code MMddyyyy HH:mm:ss EST}. */
    private String formatDonateStamp(long millis) {
        if (millis <= 0L) {
            return "-------- --:--:-- EST";
        }
        SimpleDateFormat fmt = new SimpleDateFormat("MMddyyyy HH:mm:ss 'EST'", Locale.US);
        fmt.setTimeZone(EASTERN);
        return fmt.format(new Date(millis));
    }

    /** Comma-separated GP amount; negatives show as 0. */
    private static String formatGp(long gp) {
        String digits = Long.toString(gp < 0L ? 0L : gp);
        StringBuilder out = new StringBuilder();
        int n = digits.length();
        for (int i = 0; i < n; i++) {
            if (i > 0 && ((n - i) % 3) == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /**
     * These stock getters return 0 or "" for out-of-range indexes or null entries, so rows still
     * draw if a list is shorter than stockKeys.
     */
    private String stockMetaDonor(int idx) {
        return idx < 0 || idx >= stockDonors.size() ? "" : stockDonors.get(idx) == null ? "" : stockDonors.get(idx);
    }

    private long stockMetaAt(int idx) {
        return idx < 0 || idx >= stockAts.size() || stockAts.get(idx) == null ? 0L : stockAts.get(idx).longValue();
    }

    /** Gp value per unit for a stock row. */
    @SuppressWarnings("unused")
    private long stockMetaUnitValue(int idx) {
        return idx < 0 || idx >= stockUnitValues.size() || stockUnitValues.get(idx) == null
                ? 0L : stockUnitValues.get(idx).longValue();
    }

    /** Total gp for this chest line at current quantity. */
    private long stockMetaStackValue(int idx) {
        return idx < 0 || idx >= stockStackValues.size() || stockStackValues.get(idx) == null
                ? 0L : stockStackValues.get(idx).longValue();
    }

    private int stockMetaDepositCount(int idx) {
        return idx < 0 || idx >= stockDepositCounts.size() || stockDepositCounts.get(idx) == null
                ? 0 : stockDepositCounts.get(idx).intValue();
    }

    /**
     * Binary search for the longest prefix whose trimmed text plus "..." fits maxWidth. Example:
     * if only 10 characters fit, the result is those 10 characters, trimmed, with "..." appended.
     * It returns "" when nothing fits, and the text unchanged when it already fits or maxWidth is
     * not positive.
     */
    private String fit(MudClientGraphics g, String text, int maxWidth) {
        String s = text == null ? "" : text;
        if (g == null || maxWidth <= 0 || g.stringWidth(0, s) <= maxWidth) {
            return s;
        }
        int lo = 0;
        int hi = s.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (g.stringWidth(0, s.substring(0, mid).trim() + "...") <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo <= 0 ? "" : s.substring(0, lo).trim() + "...";
    }

    /** A click on one bracketed link of the footer text drawn from x + 12. */
    private boolean utilHit(String util, String link, int rowY) {
        MudClientGraphics g = mc.getSurface();
        int at = util.indexOf(link);
        return at >= 0 && inBox(x + 12 + g.stringWidth(0, util.substring(0, at)), rowY, g.stringWidth(0, link), 16);
    }

    /**
     * Half-open test of the current mouse position against a box, used by both painting (hover)
     * and click handling.
     */
    private boolean inBox(int bx, int by, int bw, int bh) {
        return mc.getMouseX() >= bx && mc.getMouseY() >= by && mc.getMouseX() < bx + bw && mc.getMouseY() < by + bh;
    }

    /**
     * Any failure, including a null string, returns the fallback instead of throwing.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    private static long parseLong(String raw, long fallback) {
        try {
            return Long.parseLong(raw.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * One L line; format gives have/want, a separator, the label, then the catalog id and noted
     * marker in brackets.
     */
    private static final class WishlistRow {

        private final int catalogId;
        private final int noted;
        private final long wantAmount;
        private final long haveAmount;
        private final String label;

        private WishlistRow(int catalogId, int noted, long wantAmount, long haveAmount, String label) {
            this.catalogId = catalogId;
            this.noted = noted;
            this.wantAmount = wantAmount;
            this.haveAmount = haveAmount;
            this.label = label == null ? "Item" : label;
        }

        private String format() {
            return haveAmount + "/" + wantAmount + " \u00d7 " + label + " (#" + catalogId + (noted == 1 ? " noted" : "") + ")";
        }
    }

    /**
     * One O line; a null player becomes "?" and a null period becomes empty.
     */
    private static final class TopDonorRow {

        private final String player;
        private final long amountTotal;
        private final String period;

        private TopDonorRow(String player, long amountTotal, String period) {
            this.player = player == null ? "?" : player;
            this.amountTotal = amountTotal;
            this.period = period == null ? "" : period;
        }
    }

    /**
     * One E, X or legacy U row; the amount shown is amount minus returnedAmount.
     */
    private static final class HistoryRow {

        private final long at;
        private final String name;
        private final long amount;
        private final String itemName;
        private final int catalogId;
        /** Audit row id used by staff cancel. */
        private final long seq;
        private final long returnedAmount;

        private HistoryRow(long at, String name, long amount, String itemName, int catalogId, long seq, long returnedAmount) {
            this.at = at;
            this.name = name == null ? "Unknown" : name;
            this.amount = amount;
            this.itemName = itemName == null ? "Item" : itemName;
            this.catalogId = catalogId;
            this.seq = seq;
            this.returnedAmount = returnedAmount;
        }
    }
}
