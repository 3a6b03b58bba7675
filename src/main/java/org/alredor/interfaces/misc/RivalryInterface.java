/*
 * Draws a modal rivalry leaderboard panel inside the game client and keeps it filled from server
 * replies. Group tabs and, for most groups, a second row of track tabs pick a category; each new
 * selection, the Today/Lifetime toggle, the refresh controls and an eight-second timer send a text
 * command naming that category and board. applyServerMessage parses the tab-separated reply that
 * starts with MARKER into summary fields and the entrant, winner and overview-card lists. draw
 * must run every frame: it centers the window, then draws header, tabs, banner, content and
 * footer, and a widget that acts on a click clears it so later widgets in that frame ignore it.
 * One row-based scroll offset is shared by all list views, and admin mode, set by open or by the
 * reply, adds a CONFIG tab and control buttons.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

public final class RivalryInterface {
    /**
     * The first line of a reply, once separators are normalized, must start with this text or
     * applyServerMessage ignores the whole reply.
     */
    public static final String MARKER = "@@rivalry:v1@@";

    /**
     * Upper bounds for the window; layout shrinks it further to fit a small game area.
     */
    private static final int WIDE_WIDTH = 660;
    private static final int WIDE_HEIGHT = 430;
    /**
     * Tabs are 18 px tall but rows are 19 px apart, leaving a 1 px gap between the group row and
     * the track row.
     */
    private static final int TAB_HEIGHT = 18;
    private static final int TAB_ROW_STEP = 19;

    /**
     * Group indices into the four parallel arrays below; CONFIG is the last entry so groupCount
     * can hide it from non-admins by dropping one.
     */
    private static final int GROUP_OVERVIEW = 0;
    private static final int GROUP_CONFIG = 7;
    /**
     * Index 0 is relabelled OVERVIEW for admins by groupLabel; the other labels are shown as they
     * stand.
     */
    private static final String[] GROUP_LABELS = {
            "MY STATS", "SLAYER", "DRAGONS", "SKILLS", "PK", "STAKE", "CHAMPS", "CONFIG"
    };
    /**
     * Read only for groups whose track list is empty (overview, winners, config); groups 1 to 5
     * take their category key from the selected track instead.
     */
    private static final String[] GROUP_KEYS = {
            "overview", "", "", "", "", "", "winners", "config"
    };
    /**
     * Category keys sent to the server and matched against overview cards; each row lines up index
     * for index with GROUP_TRACK_LABELS.
     */
    private static final String[][] GROUP_TRACK_KEYS = {
            {},
            {"lesser_demons", "greater_demons", "hellhounds", "black_demons",
                    "fire_giants", "moss_giants", "ice_giants",
                    "shadow_spiders", "chaos_druids", "hobgoblins"},
            {"blue_dragons", "red_dragons", "black_dragons", "kbd", "dragons"},
            {"woodcutting", "mining", "fishing", "cooking", "smithing"},
            {"pk", "pk_level_38", "pk_flats", "pk_pure_40_1_99"},
            {"staking", "staking_level_3", "staking_level_61"},
            {},
            {}
    };
    /**
     * Short tab captions, one per track key above; fitLabel clips them further if a cell is too
     * narrow.
     */
    private static final String[][] GROUP_TRACK_LABELS = {
            {},
            {"LESSER", "GREATER", "HELLHND", "BLACKDEM", "FIRE G",
                    "MOSS G", "ICE G", "SPIDERS", "DRUIDS", "HOBGOB"},
            {"BLUE", "RED", "BLACK", "KBD", "ALL DRAG"},
            {"WC", "MINE", "FISH", "COOK", "SMITH"},
            {"PK ALL", "PK 38", "FLATS", "PURE"},
            {"STAKE", "STK 3", "STK 61"},
            {},
            {}
    };

    /**
     * maybeAutoRefresh re-requests once this many milliseconds have passed since the last request
     * or reply.
     */
    private static final long AUTO_REFRESH_INTERVAL_MS = 8000L;

    private final mudclient mc;
    private final List<EntrantRow> entrants = new ArrayList<>();
    private final List<WinnerRow> winners = new ArrayList<>();
    private final List<OverviewCard> overviewCards = new ArrayList<>();
    /**
     * Draws the vertical bar for whichever list is shown; a non-negative return from it is taken
     * as a new scroll position.
     */
    private final PagedScrollBar scrollBar = new PagedScrollBar();

    private boolean visible;
    private boolean loading;
    private boolean adminMode;
    private int x;
    private int y;
    private int width;
    private int height;
    private int group;
    /**
     * Remembers the chosen track per group, so leaving and returning to a group keeps its track;
     * open resets every entry to the first track.
     */
    private final int[] groupTrackIndex = new int[GROUP_TRACK_KEYS.length];
    /**
     * Index of the first visible row: an entrant or winner index on list tabs, a two-card row on
     * the overview tab.
     */
    private int scroll;
    /**
     * Zero means not yet stamped; request and each reply set it to the current time.
     */
    private long lastAutoRefreshMs;
    private boolean draggingRows;
    private int dragLastY;
    /**
     * Pixels dragged but not yet turned into whole-row scroll steps; kept between frames so slow
     * drags still add up.
     */
    private int dragCarryPixels;

    private String activeTrack = "RIVALRY TRACKS";
    private String windowStatus = "LIVE";
    private String endsText = "--";
    private String payoutsText = "READY";
    private int totalEntrants;
    private int topScore;
    private String integrityText = "Melee Only";
    private int myRank;
    /**
     * Score on the board currently shown, not always today's kills; myOtherScore holds the other
     * board's score.
     */
    private int myKills;
    private int myTier = 1;
    private int myNextMilestone = 10;
    /**
     * Progress toward the next tier as a 0 to 100 percentage, drawn as a bar on the lifetime
     * board.
     */
    private double myPercent;
    private int myOtherScore;
    /**
     * Either "today" or "lifetime"; set locally by the header toggle and overwritten by each full
     * summary row.
     */
    private String boardMode = "today";
    private String rulesText = "";
    /**
     * When non-empty it replaces rulesText in the non-admin footer and is drawn in a brighter
     * color.
     */
    private String statusMessage = "";

    public RivalryInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Always false: the panel has no text input to hold keyboard focus.
     */
    public boolean hasTextFocus() {
        return false;
    }

    public boolean isAdminMode() {
        return adminMode;
    }

    /**
     * Resets to the first group, first track of every group and the top of the list, then sends a
     * request with the loading indicator on.
     */
    public void open(boolean admin) {
        visible = true;
        mc.releaseFightPrepOverlaysForModal();
        adminMode = admin;
        group = GROUP_OVERVIEW;
        scroll = 0;
        for (int i = 0; i < groupTrackIndex.length; i++) {
            groupTrackIndex[i] = 0;
        }
        request(true);
    }

    /**
     * Zeroing lastAutoRefreshMs makes the next maybeAutoRefresh only restamp the time instead of
     * firing at once; the board choice and loaded lists are kept.
     */
    public void close() {
        visible = false;
        loading = false;
        draggingRows = false;
        dragCarryPixels = 0;
        lastAutoRefreshMs = 0L;
        scrollBar.reset();
    }

    public boolean keyDown(int key) {
        if (!visible) {
            return false;
        }
        // Key 27 closes the panel; 37/38 scroll one row back and 39/40 one row forward; 114 and 82
        // re-request. Keys are ignored while hidden.
        if (key == 27) {
            close();
            return true;
        }
        if (key == 37 || key == 38) {
            scrollBy(-1);
            return true;
        }
        if (key == 39 || key == 40) {
            scrollBy(1);
            return true;
        }
        if (key == 114 || key == 82) {
            request(true);
            return true;
        }
        return false;
    }

    public void scrollBy(int delta) {
        if (!visible || delta == 0) {
            return;
        }
        // The step is capped at one page, so scrollBy(-25) with 11 visible rows moves back only
        // 11; scrollTo then clamps to the valid range.
        int step = Math.max(1, Math.min(pageCapacity(), Math.abs(delta)));
        scrollTo(scroll + (delta > 0 ? step : -step));
    }

    private void scrollTo(int next) {
        scroll = Math.max(0, Math.min(maxScroll(), next));
    }

    /**
     * The overview scrolls by card rows, two cards each: 9 cards make 5 rows, so with 4 visible
     * rows the limit is 1.
     */
    private int maxScroll() {
        if (isOverviewTab()) {
            return Math.max(0, ((overviewCards.size() + 1) / 2) - overviewRowCapacity());
        }
        return Math.max(0, activeListSize() - visibleRowCapacity());
    }

    /**
     * Not consulted by maxScroll on the overview tab, which counts card rows instead of cards.
     */
    private int activeListSize() {
        if (isOverviewTab()) {
            return overviewCards.size();
        }
        if (isWinnersTab()) {
            return winners.size();
        }
        return entrants.size();
    }

    private int pageCapacity() {
        if (isOverviewTab()) {
            return overviewRowCapacity();
        }
        return visibleRowCapacity();
    }

    /**
     * Rows are 22 px below a 24 px header. With the full 430 px window and a track row in normal
     * mode, contentHeight is 276, giving (276 - 24) / 22 = 11 rows.
     */
    private int visibleRowCapacity() {
        return Math.max(1, (contentHeight() - 24) / 22);
    }

    /**
     * Card rows are 64 px apart; on the overview tab in normal mode contentHeight is 295, giving
     * (295 - 12) / 64 = 4 rows.
     */
    private int overviewRowCapacity() {
        return Math.max(1, (contentHeight() - 12) / 64);
    }

    private boolean isOverviewTab() {
        return "overview".equals(activeCategoryKey());
    }

    private boolean isWinnersTab() {
        return "winners".equals(activeCategoryKey());
    }

    /**
     * Requires admin mode as well, so a config key can never show the controls to a normal player.
     */
    private boolean isConfigTab() {
        return adminMode && "config".equals(activeCategoryKey());
    }

    /**
     * Admins see all 8 groups; others see 7, which excludes the trailing CONFIG group.
     */
    private int groupCount() {
        return adminMode ? GROUP_LABELS.length : GROUP_LABELS.length - 1;
    }

    private String groupLabel(int index) {
        // Only index 0 changes with mode, keeping the tab count and positions the same.
        if (index == GROUP_OVERVIEW) {
            return adminMode ? "OVERVIEW" : "MY STATS";
        }
        return GROUP_LABELS[index];
    }

    private boolean hasTrackRow() {
        return GROUP_TRACK_KEYS[clampGroup()].length > 0;
    }

    /**
     * Falls back to the overview for negative, out-of-range or hidden-config values, so callers
     * can index the group arrays with the result.
     */
    private int clampGroup() {
        int g = group;
        if (g < 0) {
            return GROUP_OVERVIEW;
        }
        if (g >= groupCount()) {
            return GROUP_OVERVIEW;
        }
        if (!adminMode && group == GROUP_CONFIG) {
            return GROUP_OVERVIEW;
        }
        return group;
    }

    private int activeTrackIndex() {
        int g = clampGroup();
        String[] tracks = GROUP_TRACK_KEYS[g];
        if (tracks.length == 0) {
            return 0;
        }
        // Clamps the stored index into the group's track count, so a stale value still maps to a
        // valid track.
        return Math.max(0, Math.min(tracks.length - 1, groupTrackIndex[g]));
    }

    /**
     * Example: group 1 with track index 2 gives "hellhounds"; group 6 has no tracks and gives
     * "winners".
     */
    private String activeCategoryKey() {
        int g = clampGroup();
        String[] tracks = GROUP_TRACK_KEYS[g];
        if (tracks.length == 0) {
            return GROUP_KEYS[g];
        }
        return tracks[activeTrackIndex()];
    }

    /**
     * Finds the first group and track whose key matches and selects both, leaving the overview
     * tab. Keys without a track, such as "winners", return false and change nothing.
     */
    private boolean selectCategory(String category) {
        if (category == null) {
            return false;
        }
        for (int groupIndex = 0; groupIndex < GROUP_TRACK_KEYS.length; groupIndex++) {
            String[] tracks = GROUP_TRACK_KEYS[groupIndex];
            for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++) {
                if (tracks[trackIndex].equals(category)) {
                    group = groupIndex;
                    groupTrackIndex[groupIndex] = trackIndex;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A hidden panel sends nothing. Passing false keeps the current status message and loading
     * flag, which the timer uses.
     */
    public void request(boolean showLoading) {
        if (!visible) {
            return;
        }
        if (showLoading) {
            loading = true;
            statusMessage = "";
        }
        lastAutoRefreshMs = System.currentTimeMillis();
        // For example, a normal player on SLAYER with the third track and the today board sends
        // "rivalry native hellhounds today".
        String command = (adminMode ? "rivalryadmin native " : "rivalry native ") + activeCategoryKey() + " " + (isLifetimeBoard() ? "lifetime" : "today");
        mc.sendCommandString(command);
    }

    public void applyServerMessage(String raw) {
        if (raw == null) {
            return;
        }
        // Percent signs act as line breaks as well as CRLF and CR, so every separator becomes '\n'
        // before the marker check; a reply whose first line is not MARKER is ignored and leaves
        // state untouched. A percent sign followed by a tab ends a field (a melee percentage such
        // as "95%"), as no line starts with a tab, so it stays.
        String normalized = raw.replaceAll("%(?!\t)", "\n").replace("\r\n", "\n").replace('\r', '\n');
        if (!normalized.startsWith(MARKER)) {
            return;
        }
        // A marked reply makes the panel visible even if it was closed.
        visible = true;
        mc.releaseFightPrepOverlaysForModal();
        loading = false;
        String[] lines = normalized.split("\n", -1);
        // A reply holding only the marker line stops here, leaving the old lists, status and
        // scroll as they were.
        if (lines.length < 2) {
            return;
        }
        // Rows are collected into fresh lists and swapped in at the end, so the shown data changes
        // all at once.
        List<EntrantRow> newEntrants = new ArrayList<>();
        List<WinnerRow> newWinners = new ArrayList<>();
        List<OverviewCard> newOverviewCards = new ArrayList<>();
        String message = "";
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            // Only the first character chooses the row kind; lines starting with any other
            // character are skipped.
            switch (parts[0].charAt(0)) {
                case 'M':
                    // Fields 1 to 14 are mode, track title, window status, end text, payout text,
                    // entrant count, top score, integrity text, rank, score, tier, next milestone,
                    // percent and rules; a shorter M line is ignored and the summary keeps its old
                    // values.
                    if (parts.length >= 15) {
                        // Any mode other than "admin" turns admin mode off, so the reply decides
                        // which view is drawn.
                        adminMode = "admin".equalsIgnoreCase(parts[1]);
                        activeTrack = parts[2];
                        windowStatus = parts[3];
                        endsText = parts[4];
                        payoutsText = parts[5];
                        totalEntrants = parseInt(parts[6]);
                        topScore = parseInt(parts[7]);
                        integrityText = parts[8];
                        myRank = parseInt(parts[9]);
                        myKills = parseInt(parts[10]);
                        myTier = parseInt(parts[11]);
                        myNextMilestone = parseInt(parts[12]);
                        myPercent = parseDouble(parts[13]);
                        rulesText = parts[14];
                        // Rows with at least 17 fields append otherScore and board; shorter rows omit them.
                        if (parts.length >= 17) {
                            myOtherScore = parseInt(parts[15]);
                            // The server's board replaces the local toggle, so the banner and
                            // columns follow what the reply holds.
                            boardMode = normalizeBoardMode(parts[16]);
                        } else {
                            myOtherScore = 0;
                            boardMode = "today";
                        }
                    }
                    break;
                case 'C': {
                    if (parts.length >= 12) {
                        // C category/rank/name/hash/kills/goal/tier/meleePct/status/badge/standing[/otherScore/board]
                        // Rows with at least 14 fields carry otherScore at f[12] and board at f[13];
                        // shorter rows fall back to goal as otherScore.
                        int otherScore;
                        String board;
                        if (parts.length >= 14) {
                            otherScore = parseInt(parts[12]);
                            board = normalizeBoardMode(parts[13]);
                        } else {
                            otherScore = parseInt(parts[6]);
                            board = "today";
                        }
                        newEntrants.add(new EntrantRow(
                                parts[1],
                                parseInt(parts[2]),
                                parts[3],
                                parts[4],
                                parseInt(parts[5]),
                                parseInt(parts[6]),
                                parts[7],
                                parts[8],
                                parts[9],
                                parts[10],
                                parts[11],
                                otherScore,
                                board
                        ));
                    }
                    break;
                }
                case 'W':
                    // Fields 1 to 6: window id, track name, winner name, score, date text and
                    // payout status.
                    if (parts.length >= 7) {
                        newWinners.add(new WinnerRow(
                                parts[1],
                                parts[2],
                                parts[3],
                                parseInt(parts[4]),
                                parts[5],
                                parts[6]
                        ));
                    }
                    break;
                case 'O':
                    // Fields 1 to 7: category key, title, leader name, leader score, top tier,
                    // entrant count and an active flag that is true for "1" or "true" in any case.
                    if (parts.length >= 8) {
                        newOverviewCards.add(new OverviewCard(
                                parts[1],
                                parts[2],
                                parts[3],
                                parseInt(parts[4]),
                                parts[5],
                                parseInt(parts[6]),
                                "1".equals(parts[7]) || "true".equalsIgnoreCase(parts[7])
                        ));
                    }
                    break;
                case 'S':
                    // If several S lines arrive the last one wins; a reply with none clears the
                    // status message.
                    if (parts.length >= 2) {
                        message = parts[1];
                    }
                    break;
            }
        }
        // Lists are replaced even when empty, so a reply without C, W or O rows clears what was
        // shown.
        entrants.clear();
        entrants.addAll(newEntrants);
        winners.clear();
        winners.addAll(newWinners);
        overviewCards.clear();
        overviewCards.addAll(newOverviewCards);
        statusMessage = message;
        // The reply may have turned admin mode off, so a CONFIG selection falls back to the
        // overview here.
        group = clampGroup();
        // Keeps scroll inside the new list: with scroll 20 and 15 entrants at 11 visible rows, the
        // limit is 4.
        scroll = Math.min(scroll, maxScroll());
        // A reply arriving while the user drags the scroll bar leaves the bar's drag state alone.
        if (!scrollBar.isDragging()) {
            scrollBar.reset();
        }
        // Restarts the auto-refresh timer from the reply, so the next poll is eight seconds after
        // data arrives.
        lastAutoRefreshMs = System.currentTimeMillis();
    }

    public void draw() {
        // Auto-refresh and layout run before anything reads the geometry; group is clamped so the
        // tab arrays below can be indexed with it directly.
        maybeAutoRefresh();
        layout();
        group = clampGroup();
        MudClientGraphics g = mc.getSurface();
        int panelFill = 0x1E2126;
        int border = adminMode ? 0xE06030 : 0xC8A449;
        g.drawBoxAlpha(x, y, width, height, panelFill, 175);
        g.drawBoxBorder(x, width, y, height, border);
        g.drawBoxAlpha(x + 2, y + 2, width - 4, 24, adminMode ? 0x481E14 : 0x3A3020, 235);
        g.drawBoxBorder(x + 2, width - 4, y + 2, 24, adminMode ? 0xF28250 : 0xE0BE60);
        String windowTitle = adminMode
                ? "RSC RIVALRY RACE CONTROLLER - ADMIN/OWNER VIEW"
                : "RSC REVIVED - RIVALRY TRACKS & LEADERBOARDS";
        g.drawColoredStringCentered(x + width / 2, windowTitle, adminMode ? 0xFFDFD0 : 0xFFF2BC, 0, 1, y + 18);

        // Today / Lifetime board toggle + refresh + close.
        int btnCloseX = x + width - 24;
        // Header buttons sit right to left from the window's right edge: close, refresh, lifetime,
        // today, with 4 to 6 px gaps.
        int btnRefreshX = x + width - 86;
        int btnLifetimeX = x + width - 158;
        int btnTodayX = x + width - 230;
        // A board button is highlighted when hovered or when its board is the one shown.
        button(g, btnTodayX, y + 5, 68, 17, "Today", inBox(btnTodayX, y + 5, 68, 17) || !isLifetimeBoard());
        button(g, btnLifetimeX, y + 5, 68, 17, "Lifetime", inBox(btnLifetimeX, y + 5, 68, 17) || isLifetimeBoard());
        button(g, btnRefreshX, y + 5, 56, 17, loading ? "..." : "Refresh", inBox(btnRefreshX, y + 5, 56, 17));
        button(g, btnCloseX, y + 5, 18, 17, "X", inBox(btnCloseX, y + 5, 18, 17));
        // A handled header click is cleared and the frame ends early, so tabs and content are not
        // drawn that frame.
        if (mc.getMouseClick() == 1) {
            if (inBox(btnCloseX, y + 5, 18, 17)) {
                close();
                mc.setMouseClick(0);
                return;
            }
            if (inBox(btnRefreshX, y + 5, 56, 17)) {
                request(true);
                mc.setMouseClick(0);
                return;
            }
            // Today acts only while the lifetime board is shown; clicking the board already shown
            // does nothing and leaves the click set.
            if (inBox(btnTodayX, y + 5, 68, 17) && isLifetimeBoard()) {
                boardMode = "today";
                scroll = 0;
                request(true);
                mc.setMouseClick(0);
                return;
            }
            if (inBox(btnLifetimeX, y + 5, 68, 17) && !isLifetimeBoard()) {
                // The board is switched locally before the request so the command names the new
                // board.
                boardMode = "lifetime";
                scroll = 0;
                request(true);
                mc.setMouseClick(0);
                return;
            }
        }

        // Tabs are drawn before the content so a tab click changes group before the content for
        // that frame is chosen.
        drawGroupTabs(g);
        drawTrackTabs(g);
        drawHeaderBanner(g);
        drawContent(g);
        drawFooter(g);
    }

    /**
     * The first call after close only stamps the time; later calls fire once eight seconds have
     * passed, and request restamps so it cannot fire every frame.
     */
    private void maybeAutoRefresh() {
        long now = System.currentTimeMillis();
        if (lastAutoRefreshMs <= 0L) {
            lastAutoRefreshMs = now;
            return;
        }
        if (now - lastAutoRefreshMs >= AUTO_REFRESH_INTERVAL_MS) {
            // No loading indicator or status reset for timed polls, so the footer and refresh
            // caption stay steady.
            request(false);
        }
    }

    /**
     * The window fits inside the game area less 8 px and is centered: a 512 by 334 area gives a
     * 504 by 326 window at (4, 4).
     */
    private void layout() {
        int frameW = Math.max(8, mc.getGameWidth() - 8);
        int frameH = Math.max(8, mc.getGameHeight() - 8);
        width = Math.min(WIDE_WIDTH, frameW);
        height = Math.min(WIDE_HEIGHT, frameH);
        x = Math.max(0, (mc.getGameWidth() - width) / 2);
        y = Math.max(0, (mc.getGameHeight() - height) / 2);
    }

    /**
     * Width starts at zero, so scroll math from keyDown before the first draw still gets real
     * geometry.
     */
    private void ensureLayout() {
        if (width <= 0 || height <= 0) {
            layout();
        }
    }

    private int bannerHeight() {
        return adminMode ? 34 : 44;
    }

    /**
     * Below the 28 px title bar come one tab row (19 px) or two when the group has tracks, plus a
     * 2 px gap.
     */
    private int bannerTop() {
        ensureLayout();
        return y + 28 + (hasTrackRow() ? TAB_ROW_STEP * 2 : TAB_ROW_STEP) + 2;
    }

    private int contentTop() {
        return bannerTop() + bannerHeight() + 4;
    }

    /**
     * Leaves 38 px at the bottom for the footer and never returns less than 44 px.
     */
    private int contentHeight() {
        ensureLayout();
        return Math.max(44, y + height - 38 - contentTop());
    }

    private void drawGroupTabs(MudClientGraphics g) {
        int count = groupCount();
        // Tabs share the inner width evenly: 648 / 7 = 92 px per cell for players, 648 / 8 = 81
        // for admins, each drawn 2 px narrower.
        int cellWidth = (width - 12) / count;
        int tabTop = y + 28;
        for (int i = 0; i < count; i++) {
            int tabX = x + 6 + i * cellWidth;
            boolean active = i == group;
            boolean hover = inBox(tabX, tabTop, cellWidth - 2, TAB_HEIGHT);
            drawTabCell(g, tabX, tabTop, cellWidth - 2, groupLabel(i), active, hover);
            if (mc.getMouseClick() == 1 && hover) {
                // Clicking the tab already selected neither requests nor clears the click.
                if (i != group) {
                    group = i;
                    scroll = 0;
                    request(true);
                    mc.setMouseClick(0);
                    return;
                }
            }
        }
    }

    private void drawTrackTabs(MudClientGraphics g) {
        // Indexes with group directly; draw has clamped it just before, so the index is in range.
        String[] tracks = GROUP_TRACK_LABELS[group];
        if (tracks.length == 0) {
            return;
        }
        // Ten slayer tracks give 648 / 10 = 64 px cells, so captions are kept short.
        int cellWidth = (width - 12) / tracks.length;
        // The second row sits one 19 px step below the group row at y + 28.
        int tabTop = y + 47;
        int active = activeTrackIndex();
        for (int i = 0; i < tracks.length; i++) {
            int tabX = x + 6 + i * cellWidth;
            boolean sel = i == active;
            boolean hover = inBox(tabX, tabTop, cellWidth - 2, TAB_HEIGHT);
            drawTabCell(g, tabX, tabTop, cellWidth - 2, tracks[i], sel, hover);
            if (mc.getMouseClick() == 1 && hover) {
                // A new track resets the scroll and re-requests; the choice is remembered for this
                // group only.
                if (!sel) {
                    groupTrackIndex[group] = i;
                    scroll = 0;
                    request(true);
                    mc.setMouseClick(0);
                    return;
                }
            }
        }
    }

    private void drawTabCell(MudClientGraphics g, int tabX, int tabTop, int cellWidth, String label, boolean active, boolean hover) {
        int baseColor = active ? (adminMode ? 0x6E2C1A : 0x625027) : 0x303236;
        int lineColor = active ? (adminMode ? 0xF89060 : 0xF2CA62) : 0x605030;
        int textColor = active ? 0xFFFFFF : (hover ? 0xFFF0B0 : 0xD0D0D0);
        g.drawBoxAlpha(tabX, tabTop, cellWidth, TAB_HEIGHT, baseColor, active ? 230 : 180);
        g.drawBoxBorder(tabX, cellWidth, tabTop, TAB_HEIGHT, lineColor);
        // The label is clipped to 4 px less than the cell so text stays inside the border.
        g.drawColoredStringCentered(tabX + cellWidth / 2, fitLabel(g, label, cellWidth - 4), textColor, 0, 0, tabTop + 13);
    }

    private void drawHeaderBanner(MudClientGraphics g) {
        int bannerTop = bannerTop();
        int bannerWidth = width - 12;
        int bannerHeight = bannerHeight();
        String category = activeCategoryKey();
        String unit = scoreNoun(category);
        // todayScore and lifetimeScore swap the two stored scores by board, since myKills always
        // holds the shown board's value.
        int todayKills = todayScore();
        int lifetimeKills = lifetimeScore();
        String todayRank = myRank > 0 ? "#" + myRank : "Unranked";

        g.drawBoxAlpha(x + 6, bannerTop, bannerWidth, bannerHeight, 0x161A20, 200);
        g.drawBoxBorder(x + 6, bannerWidth, bannerTop, bannerHeight, 0x5C4E32);

        // Admins get a denser two-line banner with window and payout state, and no progress bar.
        if (adminMode) {
            g.drawString("Track: " + activeTrack, x + 12, bannerTop + 14, 0xFFE090, 1);
            g.drawString("Window: " + windowStatus, col(x + 6, bannerWidth, 0.40), bannerTop + 14, 0xA0E090, 0);
            g.drawString("Payouts: " + payoutsText, col(x + 6, bannerWidth, 0.72), bannerTop + 14, "READY".equalsIgnoreCase(payoutsText) ? 0x90FF90 : 0xFF9090, 0);
            g.drawString("Today: " + formatNumber(todayKills) + " (" + todayRank + ")", x + 12, bannerTop + 28,
                    isLifetimeBoard() ? 0xA0A0A0 : 0xFFD700, 0);
            g.drawString("Lifetime: " + formatNumber(lifetimeKills) + " (Tier " + myTier + ")", col(x + 6, bannerWidth, 0.38), bannerTop + 28,
                    isLifetimeBoard() ? 0xFFD700 : 0xA0A0A0, 0);
            g.drawString("Board top: " + formatNumber(topScore) + " " + unit, col(x + 6, bannerWidth, 0.72), bannerTop + 28, 0x80D0FF, 0);
            return;
        }

        g.drawString("Active Event: " + activeTrack, x + 12, bannerTop + 13, 0xFFE090, 1);
        String right = "Round ends: " + endsText;
        // Right-aligned by subtracting the text width from the banner's inner right edge.
        g.drawString(right, x + 6 + bannerWidth - 8 - g.stringWidth(0, right), bannerTop + 13, 0xA0E090, 0);
        g.drawString("Today: " + formatNumber(todayKills) + " (" + todayRank + ")"
                + "  |  Lifetime: " + formatNumber(lifetimeKills) + " (Tier " + myTier + ")",
                x + 12, bannerTop + 27, 0xFFFFFF, 0);

        // On the lifetime board the third line becomes a progress bar and the next-tier text is
        // not drawn.
        if (isLifetimeBoard()) {
            int barX = x + 12;
            int barY = bannerTop + 31;
            int barWidth = bannerWidth - 24;
            int barHeight = 8;
            g.drawBoxAlpha(barX, barY, barWidth, barHeight, 0x101010, 220);
            g.drawBoxBorder(barX, barWidth, barY, barHeight, 0x404040);
            // With a 648 px banner the bar is 624 px wide and 622 inside its border; 37.5 percent
            // fills round(233.25) = 233 px, and values outside 0 to 100 are clamped.
            int fill = (int) Math.round((barWidth - 2) * Math.max(0.0, Math.min(1.0, myPercent / 100.0)));
            if (fill > 0) {
                g.drawBoxAlpha(barX + 1, barY + 1, fill, barHeight - 2, 0x3FAE55, 230);
            }
            return;
        }

        String progress = "Round ends: " + endsText + "  |  Next tier at " + formatNumber(myNextMilestone) + " lifetime " + unit.toLowerCase(Locale.US);
        g.drawString(progress, x + 12, bannerTop + 39, 0xA0A0A0, 0);
    }

    private void drawContent(MudClientGraphics g) {
        int left = x + 6;
        int top = contentTop();
        int width2 = width - 12;
        int height2 = contentHeight();
        g.drawBoxAlpha(left, top, width2, height2, 0x121418, 180);
        g.drawBoxBorder(left, width2, top, height2, 0x50452C);

        // Order matters only for the fallback: every track key ends up in the entrants table.
        if (isOverviewTab()) {
            drawOverviewGrid(g, left, top, width2, height2);
        } else if (isWinnersTab()) {
            drawWinnersTable(g, left, top, width2, height2);
        } else if (isConfigTab()) {
            drawConfigView(g, left, top, width2, height2);
        } else {
            drawEntrantsTable(g, left, top, width2, height2);
        }
    }

    private void drawOverviewGrid(MudClientGraphics g, int left, int top, int width2, int height2) {
        if (overviewCards.isEmpty()) {
            g.drawColoredStringCentered(left + width2 / 2, "No active race track overviews available.", 0xB0B0B0, 0, 1, top + height2 / 2);
            return;
        }

        int spacing = 6;
        // With a 648 px content width each card is 306 px; columns start at left + 6 and left +
        // 318, and the second ends at left + 624, clear of the scroll bar at left + 633.
        int cardWidth = (width2 - 36) / 2;
        int cardHeight = 58;
        int rowHeight = 64;
        int totalCardRows = (overviewCards.size() + 1) / 2;
        int visibleCardRows = overviewRowCapacity();
        // Drags are tracked in 64 px card rows, and the right 18 px are left to the scroll bar.
        handleRowDrag(left, top, width2 - 18, height2, rowHeight);

        String activeCat = activeCategoryKey();
        for (int index = 0; index < overviewCards.size(); index++) {
            int row = index / 2;
            int col = index % 2;
            int cardX = left + spacing + col * (cardWidth + spacing);
            // Scroll counts card rows, so scroll 1 shifts every card up 64 px.
            int cardY = top + spacing + row * rowHeight - scroll * rowHeight;
            // Cards wholly above the box or starting below it are skipped; one straddling an edge
            // is drawn whole.
            if (cardY + cardHeight <= top || cardY > top + height2) {
                continue;
            }

            OverviewCard card = overviewCards.get(index);
            boolean hover = inBox(cardX, cardY, cardWidth, cardHeight);
            // The card for the current category gets a brighter border and ignores clicks.
            boolean selected = card.categoryKey != null && card.categoryKey.equals(activeCat);

            g.drawBoxAlpha(cardX, cardY, cardWidth, cardHeight, card.active ? (hover ? 0x383428 : 0x24262A) : 0x1C1C1E, 200);
            g.drawBoxBorder(cardX, cardWidth, cardY, cardHeight, card.active ? (selected ? 0xFFE090 : 0xC8A449) : 0x505050);

            g.drawString(fitLabel(g, card.trackTitle, cardWidth - 62), cardX + 8, cardY + 15, card.active ? 0xFFE090 : 0x909090, 1);
            g.drawString(card.active ? "LIVE" : "PAUSED", cardX + cardWidth - 48, cardY + 15, card.active ? 0x60FF60 : 0xFF6060, 0);

            g.drawString(fitLabel(g, "Today's leader: " + (card.leaderName == null || card.leaderName.isEmpty() ? "None yet" : card.leaderName)
                    + " (" + formatNumber(card.leaderKills) + ")", cardWidth - 16), cardX + 8, cardY + 32, 0xD8D8D8, 0);
            g.drawString("Top Tier: " + card.topTier + "  |  Entrants: " + card.entrantsCount, cardX + 8, cardY + 48, 0xA0A0A0, 0);

            // Clicking a live card jumps to its track and leaves the overview; paused cards, and
            // cards whose key matches no track, keep the click unused.
            if (mc.getMouseClick() == 1 && hover && card.active && !selected) {
                if (selectCategory(card.categoryKey)) {
                    scroll = 0;
                    request(true);
                    mc.setMouseClick(0);
                    return;
                }
            }
        }
        int overviewTrackScrollX = left + width2 - 15;
        int overviewTrackScrollY = top + 3;
        int overviewTrackScrollHeight = Math.max(36, height2 - 6);
        // The bar is measured in card rows, matching maxScroll for this tab; a moved bar's
        // position goes through scrollTo for clamping.
        int overviewTrackPendingScroll = scrollBar.drawVerticalRange(g, mc, overviewTrackScrollX, overviewTrackScrollY, 12, overviewTrackScrollHeight, scroll, totalCardRows, visibleCardRows, totalCardRows > visibleCardRows, 0xC8A449);
        if (overviewTrackPendingScroll >= 0) {
            scrollTo(overviewTrackPendingScroll);
        }
    }

    private void drawEntrantsTable(MudClientGraphics g, int left, int top, int width2, int height2) {
        String category = activeCategoryKey();
        String unit = scoreNoun(category);
        boolean lifetime = isLifetimeBoard();

        // Header names the score column after the active board.
        String primaryHeader = lifetime ? ("Lifetime " + unit) : ("Today's " + unit);

        g.drawBoxAlpha(left + 1, top + 1, width2 - 2, 20, 0x242018, 220);
        g.drawLineHoriz(left + 1, top + 21, width2 - 2, 0x605030);
        if (adminMode) {
            g.drawString("Rank", left + 8, top + 14, 0xFFE090, 1);
            g.drawString("Player Name", col(left, width2, 0.06), top + 14, 0xFFE090, 1);
            g.drawString("User Hash", col(left, width2, 0.22), top + 14, 0xFFE090, 1);
            g.drawString(primaryHeader, col(left, width2, 0.36), top + 14, 0xFFE090, 1);
            if (lifetime) {
                g.drawString("Next tier", col(left, width2, 0.48), top + 14, 0xFFE090, 1);
            } else {
                g.drawString("Lifetime", col(left, width2, 0.48), top + 14, 0xFFE090, 1);
            }
            g.drawString("Tier Cleared", col(left, width2, 0.58), top + 14, 0xFFE090, 1);
            g.drawString(integrityColumnLabel(), col(left, width2, 0.72), top + 14, 0xFFE090, 1);
            g.drawString("Status", col(left, width2, 0.82), top + 14, 0xFFE090, 1);
        } else {
            g.drawString("Rank", left + 10, top + 14, 0xFFE090, 1);
            g.drawString("Name", col(left, width2, 0.09), top + 14, 0xFFE090, 1);
            g.drawString(primaryHeader, col(left, width2, 0.34), top + 14, 0xFFE090, 1);
            g.drawString(lifetime ? "Today" : "Lifetime", col(left, width2, 0.48), top + 14, 0xFFE090, 1);
            g.drawString("Milestone Badge", col(left, width2, 0.60), top + 14, 0xFFE090, 1);
            g.drawString("Standing", col(left, width2, 0.80), top + 14, 0xFFE090, 1);
        }

        if (entrants.isEmpty()) {
            String msg = lifetime ? "No lifetime scores yet" : "No scores yet today on this track";
            g.drawColoredStringCentered(left + width2 / 2, msg, 0xB0B0B0, 0, 1, top + height2 / 2);
            return;
        }

        int rowsTop = top + 22;
        // Rows are drawn from the current scroll index until the page or the list runs out.
        int visibleRows = visibleRowCapacity();
        // The drag area starts below the header and excludes the 18 px scroll bar strip.
        handleRowDrag(left, rowsTop, width2 - 18, height2 - 24, 22);
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int entrantIndex = scroll + visibleIndex;
            if (entrantIndex >= entrants.size()) {
                break;
            }

            EntrantRow entry = entrants.get(entrantIndex);
            int rowY = rowsTop + visibleIndex * 22;
            boolean hover = inBox(left + 2, rowY, width2 - 22, 21);
            // The viewer's own row is found by a case-insensitive name match; a null name on
            // either side means no highlight.
            boolean self = entry.username != null && mc.getUsername() != null && entry.username.equalsIgnoreCase(mc.getUsername());
            // Row color priority: own row, then hover, then alternating stripes by visible
            // position.
            g.drawBoxAlpha(left + 2, rowY, width2 - 22, 21, self ? 0x304830 : (hover ? 0x484030 : ((visibleIndex & 1) == 0 ? 0x1A1C20 : 0x22242A)), hover || self ? 210 : 150);

            String rankText = "#" + entry.rank;
            if (adminMode) {
                g.drawString(rankText, left + 8, rowY + 15, entry.rank <= 3 ? 0xFFD700 : 0xD0D0D0, 0);
                g.drawString(entry.username, col(left, width2, 0.06), rowY + 15, self ? 0x90FF90 : 0xFFFFFF, 0);
                g.drawString(entry.userHash, col(left, width2, 0.22), rowY + 15, 0xA0A0A0, 0);
                g.drawString(formatNumber(entry.kills), col(left, width2, 0.36), rowY + 15, 0xE0E0E0, 0);
                // On the admin lifetime board the second number is the row's goal under "Next
                // tier"; on today it is the other-board score under "Lifetime".
                if (lifetime) {
                    g.drawString(formatNumber(entry.goal), col(left, width2, 0.48), rowY + 15, 0xA0A0A0, 0);
                } else {
                    g.drawString(formatNumber(entry.otherScore), col(left, width2, 0.48), rowY + 15, 0xA0A0A0, 0);
                }
                g.drawString(entry.tierText, col(left, width2, 0.58), rowY + 15, 0xFFE090, 0);
                // Green only for exactly full melee; anything else, blank included, shows in red.
                g.drawString(formatMeleePct(entry.meleePct), col(left, width2, 0.72), rowY + 15, isFullMelee(entry.meleePct) ? 0x80FF80 : 0xFF9080, 0);
                g.drawString(entry.statusText, col(left, width2, 0.82), rowY + 15, entry.rank == 1 ? 0xFFD700 : 0x80D0FF, 0);
            } else {
                g.drawString(rankText, left + 10, rowY + 15, entry.rank <= 3 ? 0xFFD700 : 0xD0D0D0, 0);
                g.drawString(entry.username, col(left, width2, 0.09), rowY + 15, self ? 0x90FF90 : 0xFFFFFF, 0);
                g.drawString(formatNumber(entry.kills) + " " + unit, col(left, width2, 0.34), rowY + 15, 0xFFD700, 0);
                g.drawString(formatNumber(entry.otherScore), col(left, width2, 0.48), rowY + 15, 0x909090, 0);
                g.drawString(entry.badgeText, col(left, width2, 0.60), rowY + 15, 0x80D0FF, 0);
                g.drawString(entry.standingText, col(left, width2, 0.80), rowY + 15, entry.rank == 1 ? 0xFFD700 : 0xD0D0D0, 0);
            }
        }
        int trackScrollX = left + width2 - 15;
        int trackScrollY = rowsTop;
        int trackScrollHeight = Math.max(36, height2 - 24);
        // The bar covers the rows area only and is shown only when the list exceeds one page.
        int pendingScroll = scrollBar.drawVerticalRange(g, mc, trackScrollX, trackScrollY, 12, trackScrollHeight, scroll, entrants.size(), visibleRows, entrants.size() > visibleRows, 0xC8A449);
        if (pendingScroll >= 0) {
            scrollTo(pendingScroll);
        }
    }

    private void drawWinnersTable(MudClientGraphics g, int left, int top, int width2, int height2) {
        g.drawBoxAlpha(left + 1, top + 1, width2 - 2, 20, 0x242018, 220);
        g.drawLineHoriz(left + 1, top + 21, width2 - 2, 0x605030);

        // With a 648 px width the columns fall at left + 117, 259, 350, 428 and 505.
        int col1 = col(left, width2, 0.18);
        int col2 = col(left, width2, 0.40);
        int col3 = col(left, width2, 0.54);
        int col4 = col(left, width2, 0.66);
        int col5 = col(left, width2, 0.78);
        g.drawString("Window", left + 8, top + 14, 0xFFE090, 1);
        g.drawString("Track", col1, top + 14, 0xFFE090, 1);
        g.drawString("Champion", col2, top + 14, 0xFFE090, 1);
        g.drawString("Score", col3, top + 14, 0xFFE090, 1);
        g.drawString("Won On", col4, top + 14, 0xFFE090, 1);
        g.drawString("Payout", col5, top + 14, 0xFFE090, 1);

        if (winners.isEmpty()) {
            g.drawColoredStringCentered(left + width2 / 2, "No historical Rivalry champions recorded yet.", 0xB0B0B0, 0, 1, top + height2 / 2);
            return;
        }

        int rowsTop = top + 22;
        int visibleRows = visibleRowCapacity();
        handleRowDrag(left, rowsTop, width2 - 18, height2 - 24, 22);
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int winnerIndex = scroll + visibleIndex;
            if (winnerIndex >= winners.size()) {
                break;
            }

            WinnerRow winner = winners.get(winnerIndex);
            int rowY = rowsTop + visibleIndex * 22;
            boolean hover = inBox(left + 2, rowY, width2 - 22, 21);
            g.drawBoxAlpha(left + 2, rowY, width2 - 22, 21, hover ? 0x484030 : ((visibleIndex & 1) == 0 ? 0x1A1C20 : 0x22242A), hover ? 210 : 150);
            // Each text is clipped to the gap before the next column less 6 px; the score column
            // is not clipped.
            g.drawString(fitLabel(g, winner.windowId, col1 - left - 8 - 6), left + 8, rowY + 15, 0xD0D0D0, 0);
            g.drawString(fitLabel(g, winner.trackName, col2 - col1 - 6), col1, rowY + 15, 0xFFE090, 0);
            g.drawString(fitLabel(g, winner.winnerName, col3 - col2 - 6), col2, rowY + 15, 0xFFD700, 0);
            g.drawString(formatNumber(winner.score), col3, rowY + 15, 0xE0E0E0, 0);
            g.drawString(fitLabel(g, winner.dateText, col5 - col4 - 6), col4, rowY + 15, 0xA0A0A0, 0);
            // Payout text is gold unless it starts with "delivered" in any case; a null status is
            // gold too.
            g.drawString(fitLabel(g, winner.payoutStatus, (left + width2 - 18) - col5 - 8), col5, rowY + 15,
                    winner.payoutStatus == null || !winner.payoutStatus.toLowerCase(Locale.US).startsWith("delivered") ? 0xFFE080 : 0x80FF80, 0);
        }
        int winnerScrollX = left + width2 - 15;
        int winnerScrollY = rowsTop;
        int winnerScrollHeight = Math.max(36, height2 - 24);
        int pendingScroll = scrollBar.drawVerticalRange(g, mc, winnerScrollX, winnerScrollY, 12, winnerScrollHeight, scroll, winners.size(), visibleRows, winners.size() > visibleRows, 0xC8A449);
        if (pendingScroll >= 0) {
            scrollTo(pendingScroll);
        }
    }

    private void drawConfigView(MudClientGraphics g, int left, int top, int width2, int height2) {
        g.drawString("ADMINISTRATIVE RIVALRY CONTROLS", left + 12, top + 20, 0xFFE090, 1);
        g.drawString("Manage race tracks, force window settlements, and synchronize public leaderboards.", left + 12, top + 36, 0xD0D0D0, 0);

        // Three action buttons, 140 px wide at a 154 px stride.
        int buttonTop = top + 60;
        int buttonWidth = 140;
        int buttonHeight = 24;
        int x1 = left + 16;
        int x2 = left + 170;
        int x3 = left + 324;
        button(g, x1, buttonTop, buttonWidth, buttonHeight, "Force Settle Window", inBox(x1, buttonTop, buttonWidth, buttonHeight));
        button(g, x2, buttonTop, buttonWidth, buttonHeight, "Toggle Payouts", inBox(x2, buttonTop, buttonWidth, buttonHeight));
        button(g, x3, buttonTop, buttonWidth, buttonHeight, "Force Snapshot Sync", inBox(x3, buttonTop, buttonWidth, buttonHeight));

        g.drawString("CATEGORY TOGGLES:", left + 12, top + 110, 0xFFE090, 1);
        String[] labels = {"Dragons", "Hellhounds", "Hobgoblins", "Chaos Druids"};
        String[] ids = {"dragons", "hellhounds", "hobgoblins", "chaos_druids"};
        // Each category button sends a fixed id, not the active track, such as "rivalryadmin
        // toggle hellhounds native"; a click returns before the remaining buttons are drawn.
        for (int i = 0; i < 4; i++) {
            int bx = left + 16 + i * 135;
            int by = top + 125;
            button(g, bx, by, 125, 22, "Toggle " + labels[i], inBox(bx, by, 125, 22));
            if (mc.getMouseClick() == 1 && inBox(bx, by, 125, 22)) {
                mc.sendCommandString("rivalryadmin toggle " + ids[i] + " native");
                mc.setMouseClick(0);
                return;
            }
        }

        // The top buttons are checked after the toggles, so one click sends at most one command.
        if (mc.getMouseClick() == 1) {
            if (inBox(x1, buttonTop, buttonWidth, buttonHeight)) {
                mc.sendCommandString("rivalryadmin settle native");
                mc.setMouseClick(0);
            } else if (inBox(x2, buttonTop, buttonWidth, buttonHeight)) {
                mc.sendCommandString("rivalryadmin togglepayouts native");
                mc.setMouseClick(0);
            } else if (inBox(x3, buttonTop, buttonWidth, buttonHeight)) {
                mc.sendCommandString("rivalryadmin sync native");
                mc.setMouseClick(0);
            }
        }
    }

    private void drawFooter(MudClientGraphics g) {
        int footerBase = y + height;
        if (adminMode) {
            // Four 120 px buttons at a 130 px stride sit inside the 38 px strip that contentHeight
            // leaves free.
            int buttonTop = footerBase - 28;
            int buttonWidth = 120;
            int buttonHeight = 20;
            int x1 = x + 10;
            int x2 = x + 140;
            int x3 = x + 270;
            int x4 = x + 400;
            button(g, x1, buttonTop, buttonWidth, buttonHeight, "Refresh Live Data", inBox(x1, buttonTop, buttonWidth, buttonHeight));
            button(g, x2, buttonTop, buttonWidth, buttonHeight, "Force Settle", inBox(x2, buttonTop, buttonWidth, buttonHeight));
            button(g, x3, buttonTop, buttonWidth, buttonHeight, "Toggle Payouts", inBox(x3, buttonTop, buttonWidth, buttonHeight));
            button(g, x4, buttonTop, buttonWidth, buttonHeight, "Toggle Category", inBox(x4, buttonTop, buttonWidth, buttonHeight));
            if (mc.getMouseClick() == 1) {
                if (inBox(x1, buttonTop, buttonWidth, buttonHeight)) {
                    request(true);
                    mc.setMouseClick(0);
                } else if (inBox(x2, buttonTop, buttonWidth, buttonHeight)) {
                    mc.sendCommandString("rivalryadmin settle native");
                    mc.setMouseClick(0);
                } else if (inBox(x3, buttonTop, buttonWidth, buttonHeight)) {
                    mc.sendCommandString("rivalryadmin togglepayouts native");
                    mc.setMouseClick(0);
                } else if (inBox(x4, buttonTop, buttonWidth, buttonHeight)) {
                    // On tabs without tracks this sends the group key, for example "winners".
                    mc.sendCommandString("rivalryadmin toggle " + activeCategoryKey() + " native");
                    mc.setMouseClick(0);
                }
            }
            return;
        }

        // A status message takes the place of the rules text and is shown in a brighter color.
        String footer = statusMessage.isEmpty() ? rulesText : statusMessage;
        drawWrappedCentered(g, footer, x + width / 2, footerBase - 20, width - 24, 2, statusMessage.isEmpty() ? 0xB0B0B0 : 0xFFE090);
    }

    private void drawWrappedCentered(MudClientGraphics g, String text, int centerX, int startY, int maxWidth, int maxLines, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Greedy word wrap on single spaces; empty pieces from doubled spaces are skipped. Text
        // needing more than maxLines lines loses everything after the last full line.
        String[] words = text.split(" ");
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            String candidate = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always taken, even when wider than maxWidth.
            if (line.length() == 0 || g.stringWidth(0, candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                // Once the limit is reached the pending line is emptied, so the check after the
                // loop adds nothing more.
                if (lines.size() >= maxLines) {
                    line.setLength(0);
                    break;
                }
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0 && lines.size() < maxLines) {
            lines.add(line.toString());
        }
        for (int i = 0; i < lines.size(); i++) {
            g.drawColoredStringCentered(centerX, lines.get(i), color, 0, 0, startY + i * 12);
        }
    }

    /**
     * Dragging inside the rows scrolls them like a touch list: the first frame of a press only
     * anchors the position, and release or leaving the area drops any partial carry.
     */
    private void handleRowDrag(int left, int top, int width2, int height, int rowStepPixels) {
        int mouseY = mc.getMouseY();
        boolean inside = inBox(left, top, width2, height);
        if (mc.getMouseButtonDown() == 1 && inside) {
            if (!draggingRows) {
                draggingRows = true;
                dragLastY = mouseY;
                dragCarryPixels = 0;
                return;
            }
            // Moving the mouse down gives a positive delta, which scrolls back toward the top.
            int delta = mouseY - dragLastY;
            dragLastY = mouseY;
            dragCarryPixels += delta;
            if (Math.abs(dragCarryPixels) >= rowStepPixels) {
                // Division truncates toward zero, so a carry of 50 px at 22 px rows scrolls back 2
                // rows and keeps 6, and -50 scrolls forward 2 and keeps -6.
                int rows = dragCarryPixels / rowStepPixels;
                dragCarryPixels -= rows * rowStepPixels;
                scrollBy(-rows);
            }
            return;
        }
        draggingRows = false;
        dragCarryPixels = 0;
    }

    /**
     * Active means hovered or selected; admin mode switches the palette.
     */
    private void button(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean active) {
        int baseColor = active ? (adminMode ? 0x7E3624 : 0x584B30) : (adminMode ? 0x481E14 : 0x302A24);
        int lineColor = active ? (adminMode ? 0xF89060 : 0xF2CA62) : (adminMode ? 0xA04020 : 0x8C7440);
        g.drawBoxAlpha(bx, by, bw, bh, baseColor, active ? 230 : 190);
        g.drawBoxBorder(bx, bw, by, bh, lineColor);
        g.drawColoredStringCentered(bx + bw / 2, label, active ? 0xFFFFFF : 0xE0D8C0, 0, 0, by + bh / 2 + 4);
    }

    /**
     * Half-open box: with bx = 10 and bw = 5, x values 10 to 14 are inside and 15 is not.
     */
    private boolean inBox(int bx, int by, int bw, int bh) {
        int mouseX = mc.getMouseX();
        int mouseY = mc.getMouseY();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Returns an empty string for null, empty input or no room.
     */
    private String fitLabel(MudClientGraphics g, String value, int maxWidth) {
        if (value == null || value.isEmpty() || maxWidth <= 0) {
            return "";
        }
        String fitted = value;
        // Drops one trailing character at a time with no ellipsis, and always keeps at least one
        // character even if it is still too wide.
        while (fitted.length() > 1 && g.stringWidth(0, fitted) > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted;
    }

    private String integrityColumnLabel() {
        // Kill tracks show the melee percentage; other tracks label the column "Verified".
        return "Kills".equals(scoreNoun(activeCategoryKey())) ? "Melee %" : "Verified";
    }

    /**
     * "95" becomes "95%", "95%" is kept, and null or blank gives an empty string.
     */
    static String formatMeleePct(String meleePct) {
        if (meleePct == null || meleePct.trim().isEmpty()) {
            return "";
        }
        String value = meleePct.trim();
        return value.endsWith("%") ? value : value + "%";
    }

    /**
     * Only exact "100" or "100%" after trimming count; "100.0" does not.
     */
    static boolean isFullMelee(String meleePct) {
        String value = meleePct == null ? "" : meleePct.trim();
        return "100".equals(value) || "100%".equals(value);
    }

    /** Unit word for the active track: skill tracks count actions, staking
     *  tracks count wins, everything else counts kills. */
    static String scoreNoun(String categoryKey) {
        // A null key counts kills; "staking_level_61" gives "Wins" through the prefix test, and
        // "pk_flats" gives "Kills".
        if (categoryKey == null) {
            return "Kills";
        }
        if ("woodcutting".equals(categoryKey) || "mining".equals(categoryKey)
                || "fishing".equals(categoryKey) || "cooking".equals(categoryKey)
                || "smithing".equals(categoryKey)) {
            return "Actions";
        }
        if (categoryKey.startsWith("staking")) {
            return "Wins";
        }
        return "Kills";
    }

    /**
     * On the lifetime board myKills is the lifetime score, so today's value comes from
     * myOtherScore, and the reverse on today.
     */
    private int todayScore() {
        return isLifetimeBoard() ? myOtherScore : myKills;
    }

    private int lifetimeScore() {
        return isLifetimeBoard() ? myKills : myOtherScore;
    }

    private boolean isLifetimeBoard() {
        return "lifetime".equalsIgnoreCase(boardMode);
    }

    /**
     * Anything other than "lifetime", in any case and with spaces trimmed, maps to "today", null
     * included.
     */
    private static String normalizeBoardMode(String raw) {
        return raw != null && "lifetime".equalsIgnoreCase(raw.trim()) ? "lifetime" : "today";
    }

    /**
     * Example: col(left, 648, 0.36) is left + round(233.28) = left + 233.
     */
    private static int col(int left, int width, double ratio) {
        return left + (int) Math.round(width * ratio);
    }

    /**
     * Blank, malformed or out-of-range text gives 0; "1,234" and "3000000000" both parse as 0.
     */
    private static int parseInt(String value) {
        try {
            return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Same fallback as parseInt: "37.5" parses, while "37.5%" or blank gives 0.0.
     */
    private static double parseDouble(String value) {
        try {
            return value == null || value.trim().isEmpty() ? 0.0D : Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return 0.0D;
        }
    }

    /**
     * Groups thousands with commas under US rules: 12345 becomes "12,345".
     */
    private static String formatNumber(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Immutable entrant row built from a C line of a reply.
     */
    public static final class EntrantRow {
        public final String category;
        public final int rank;
        public final String username;
        public final String userHash;
        public final int kills;
        /**
         * Shown under "Next tier" on the admin lifetime board, and used as otherScore when a C
         * line lacks its last two fields.
         */
        public final int goal;
        public final String tierText;
        /** Melee percentage as sent by the server, with or without a trailing "%". */
        public final String meleePct;
        public final String statusText;
        public final String badgeText;
        public final String standingText;
        /** Opposite-board score: lifetime on Today, today on Lifetime. */
        public final int otherScore;
        public final String boardMode;

        /**
         * Matches the short C-line fallback: otherScore takes goal and the board is "today".
         */
        public EntrantRow(String category, int rank, String username, String userHash,
                          int kills, int goal, String tierText, String meleePct,
                          String statusText, String badgeText, String standingText) {
            this(category, rank, username, userHash, kills, goal, tierText, meleePct,
                    statusText, badgeText, standingText, goal, "today");
        }

        public EntrantRow(String category, int rank, String username, String userHash,
                          int kills, int goal, String tierText, String meleePct,
                          String statusText, String badgeText, String standingText,
                          int otherScore, String boardMode) {
            this.category = category;
            this.rank = rank;
            this.username = username;
            this.userHash = userHash;
            this.kills = kills;
            this.goal = goal;
            this.tierText = tierText;
            this.meleePct = meleePct;
            this.statusText = statusText;
            this.badgeText = badgeText;
            this.standingText = standingText;
            this.otherScore = otherScore;
            // A null board is stored as "today", so readers need not check for null.
            this.boardMode = boardMode == null ? "today" : boardMode;
        }
    }

    /**
     * Immutable champion row built from a W line of a reply.
     */
    public static final class WinnerRow {
        public final String windowId;
        public final String trackName;
        public final String winnerName;
        public final int score;
        public final String dateText;
        public final String payoutStatus;

        public WinnerRow(String windowId, String trackName, String winnerName, int score, String dateText, String payoutStatus) {
            this.windowId = windowId;
            this.trackName = trackName;
            this.winnerName = winnerName;
            this.score = score;
            this.dateText = dateText;
            this.payoutStatus = payoutStatus;
        }
    }

    /**
     * Immutable overview card built from an O line; its category key is matched against the track
     * keys when clicked.
     */
    public static final class OverviewCard {
        public final String categoryKey;
        public final String trackTitle;
        public final String leaderName;
        public final int leaderKills;
        public final String topTier;
        public final int entrantsCount;
        /**
         * Inactive cards are greyed, labelled PAUSED and ignore clicks.
         */
        public final boolean active;

        public OverviewCard(String categoryKey, String trackTitle, String leaderName, int leaderKills, String topTier, int entrantsCount, boolean active) {
            this.categoryKey = categoryKey;
            this.trackTitle = trackTitle;
            this.leaderName = leaderName;
            this.leaderKills = leaderKills;
            this.topTier = topTier;
            this.entrantsCount = entrantsCount;
            this.active = active;
        }
    }
}
