/*
 * Draws and handles input for a draggable, collapsible panel whose state (position, mode, tab,
 * selection, search text, scroll and drag flags) lives entirely in the CommandGrantManager
 * singleton, so this class keeps only layout constants. draw runs each frame: it may request a
 * sync, moves the panel or scroll position for active drags, then paints the header, tabs, mode
 * buttons, target line, search field, row list with scrollbar, action buttons and status line.
 * handleMouseClick repeats the same pixel rectangles so clicks land where things are drawn,
 * handleMouseUp ends drags, and keyDown edits the search filter. Grant or revoke actions reach the
 * server as command strings through sendCommandString, each followed by a sync request.
 */
package org.alredor.core.staff;

import java.util.List;

import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Draggable, collapsible panel for granting or revoking individual commands per rank.
 */
public final class CommandGrantUI {
    /**
     * Eagerly built singleton; all callers share this one instance through getInstance.
     */
    private static final CommandGrantUI INSTANCE = new CommandGrantUI();

    public static final int PANEL_W = 400;
    public static final int PANEL_H = 360;
    public static final int HEADER_H = 20;
    /**
     * Row pitch used both to space drawn rows and to map a click's y offset back to a slot, so
     * both sides change together.
     */
    private static final int ROW_H = 14;

    private CommandGrantUI() {
    }

    public static CommandGrantUI getInstance() {
        return INSTANCE;
    }

    /**
     * Hit test uses inclusive bounds, and a collapsed panel covers only its header band, so clicks
     * below a collapsed header fall through to the game.
     */
    public boolean isMouseOverPanel(int mouseX, int mouseY) {
        CommandGrantManager mgr = CommandGrantManager.getInstance();
        if (!mgr.isActive()) {
            return false;
        }
        return mouseX >= mgr.getPanelX() && mouseX <= mgr.getPanelX() + PANEL_W
                && mouseY >= mgr.getPanelY() && mouseY <= mgr.getPanelY() + (mgr.isCollapsed() ? HEADER_H : PANEL_H);
    }

    /**
     * Any RuntimeException from drawing closes the panel and leaves a status message, so a bad row
     * cannot make every following frame fail.
     */
    public void draw(mudclient mc) {
        CommandGrantManager mgr = CommandGrantManager.getInstance();
        if (!mgr.isActive() || mc == null || mc.getSurface() == null) {
            return;
        }
        try {
            drawPanel(mc, mgr);
        } catch (RuntimeException e) {
            mgr.setStatusMessage("Grant UI draw error — press Refresh or Close.");
            mgr.close();
        }
    }

    private void drawPanel(mudclient mc, CommandGrantManager mgr) {
        // The manager decides from the current time whether a sync is due; the check runs before
        // any layout or painting.
        if (mgr.needsSync(System.currentTimeMillis())) {
            requestSync(mc);
        }

        int mouseX = mc.getMouseX();
        int mouseY = mc.getMouseY();
        int width = mc.getGameWidth();
        int height = mc.getGameHeight();
        int panelX = mgr.getPanelX();
        int panelY = mgr.getPanelY();
        boolean collapsed = mgr.isCollapsed();
        int panelHeight = collapsed ? HEADER_H : PANEL_H;

        // Keeps the dragged panel inside the game area. Example: width 512 gives a right limit of
        // 112, so mouse x 300 with drag offset 50 yields 250, clamped to 112; the inner max(0,
        // ...) keeps the limit at 0 when the screen is narrower than the panel.
        if (mgr.isDragging()) {
            panelX = Math.max(0, Math.min(Math.max(0, width - PANEL_W), mouseX - mgr.getDragOffsetX()));
            panelY = Math.max(0, Math.min(Math.max(0, height - panelHeight), mouseY - mgr.getDragOffsetY()));
            mgr.setPanelPosition(panelX, panelY);
        }

        // Thumb dragging turns the mouse y into a fraction of the track; the trackHeight check
        // avoids dividing by zero before a track has been recorded.
        if (mgr.isScrollbarDragging()) {
            int trackY = mgr.getScrollbarTrackY();
            int trackHeight = mgr.getScrollbarTrackH();
            if (trackHeight > 0) {
                mgr.setScrollRatio((float) (mouseY - trackY) / trackHeight);
            }
        }

        if (mgr.isListDragging()) {
            mgr.updateListDrag(mouseY);
        }

        mc.getSurface().drawBoxAlpha(panelX, panelY, PANEL_W, panelHeight, 0x111B22, 235);
        // drawBoxBorder takes x, width, y, height in that order, unlike drawBoxAlpha's x, y,
        // width, height.
        mc.getSurface().drawBoxBorder(panelX, PANEL_W, panelY, panelHeight, 0xFFCC00);

        int titleY = panelY + 14;
        String modeLabel = mgr.isGrantMode() ? "@gre@GRANT" : "@ora@REVOKE";
        mc.getSurface().drawColoredString(panelX + 6, titleY, modeLabel + " @yel@COMMANDS", 1, 0xFFFFFF, 0);

        // These header hit boxes (316 to 340 for minimize, 344 to 394 for close) must match the
        // rectangles tested in handleMouseClick.
        boolean minHover = mouseX >= panelX + 316 && mouseX <= panelX + 340
                && mouseY >= panelY + 2 && mouseY <= panelY + 18;
        mc.getSurface().drawColoredString(panelX + 318, titleY,
                collapsed ? "@gre@[+]" : (minHover ? "@yel@[-]" : "@whi@[-]"), 1, 0xFFFFFF, 0);
        boolean closeHover = mouseX >= panelX + 344 && mouseX <= panelX + 394
                && mouseY >= panelY + 2 && mouseY <= panelY + 18;
        mc.getSurface().drawColoredString(panelX + 346, titleY,
                closeHover ? "@red@[Close]" : "@whi@[Close]", 1, 0xFFFFFF, 0);

        // A collapsed panel shows only the header, matching the HEADER_H height used for hit
        // testing and drag clamping.
        if (collapsed) {
            return;
        }

        int tabY = panelY + 30;
        // Splits the width minus margins and 2-pixel gaps evenly between tabs; with three tabs,
        // (400 - 12 - 4) / 3 = 128 pixels each, and integer division drops any remainder.
        int tabW = (PANEL_W - 12 - (CommandGrantManager.Tab.values().length - 1) * 2) / CommandGrantManager.Tab.values().length;
        int tabX = panelX + 4;
        for (CommandGrantManager.Tab tab : CommandGrantManager.Tab.values()) {
            boolean active = tab == mgr.getTab();
            // Tab boxes span panelY+19 to +33 while their text baseline sits at panelY+30;
            // handleMouseClick tests the same band.
            boolean hover = mouseX >= tabX && mouseX <= tabX + tabW
                    && mouseY >= panelY + 19 && mouseY <= panelY + 33;
            int fill = active ? 0x006633 : (hover ? 0x334455 : 0x223344);
            int border = active ? 0x00FF00 : (hover ? 0xFFFF00 : 0x888888);
            mc.getSurface().drawBoxAlpha(tabX, panelY + 19, tabW, 14, fill, 255);
            mc.getSurface().drawBoxBorder(tabX, tabW, panelY + 19, 14, border);
            mc.getSurface().drawColoredString(tabX + 2, tabY, (active ? "@gre@" : (hover ? "@yel@" : "@whi@")) + tab.getLabel(),
                    1, 0xFFFFFF, 0);
            tabX += tabW + 2;
        }

        // Text baselines sit 11 pixels below the 14-pixel boxes at panelY+35; the x ranges 4 to
        // 78, 82 to 168 and 328 to 394 are reused by the click handler.
        int row1Y = panelY + 46;
        int grantX = panelX + 4;
        boolean grantHover = mouseX >= grantX && mouseX <= grantX + 74 && mouseY >= panelY + 35 && mouseY <= panelY + 49;
        int revokeX = panelX + 82;
        boolean revokeHover = mouseX >= revokeX && mouseX <= revokeX + 86 && mouseY >= panelY + 35 && mouseY <= panelY + 49;
        int refreshX = panelX + 328;
        boolean refreshHover = mouseX >= refreshX && mouseX <= refreshX + 66 && mouseY >= panelY + 35 && mouseY <= panelY + 49;

        mc.getSurface().drawBoxAlpha(grantX, panelY + 35, 74, 14,
                mgr.isGrantMode() ? 0x005533 : (grantHover ? 0x223344 : 0x1A1A1A), 255);
        mc.getSurface().drawBoxBorder(grantX, 74, panelY + 35, 14, mgr.isGrantMode() ? 0x00FF88 : 0x666666);
        mc.getSurface().drawColoredString(panelX + 10, row1Y,
                (mgr.isGrantMode() ? "@gre@" : "@whi@") + "Grant mode", 1, 0xFFFFFF, 0);

        mc.getSurface().drawBoxAlpha(revokeX, panelY + 35, 86, 14,
                !mgr.isGrantMode() ? 0x553300 : (revokeHover ? 0x223344 : 0x1A1A1A), 255);
        mc.getSurface().drawBoxBorder(revokeX, 86, panelY + 35, 14, !mgr.isGrantMode() ? 0xFFAA00 : 0x666666);
        mc.getSurface().drawColoredString(panelX + 88, row1Y,
                (!mgr.isGrantMode() ? "@ora@" : "@whi@") + "Revoke mode", 1, 0xFFFFFF, 0);

        mc.getSurface().drawBoxAlpha(refreshX, panelY + 35, 66, 14, refreshHover ? 0x223344 : 0x1A1A1A, 255);
        mc.getSurface().drawBoxBorder(refreshX, 66, panelY + 35, 14, refreshHover ? 0xFFFF00 : 0x666666);
        mc.getSurface().drawColoredString(panelX + 334, row1Y,
                (refreshHover ? "@yel@" : "@whi@") + "[Refresh]", 1, 0xFFFFFF, 0);

        int row2Y = panelY + 62;
        // Shows the manager's target summary and the selected command, each cut to a fixed length
        // by trim so the line fits the panel.
        String targetLine = "@yel@Rank: @whi@" + trim(mgr.targetSummary(), 20)
                + "  @yel@Cmd: @cya@" + trim(mgr.getSelectedCommand().isEmpty() ? "(pick command)"
                : "::" + mgr.getSelectedCommand(), 14);
        mc.getSurface().drawColoredString(panelX + 6, row2Y, targetLine, 1, 0xFFFFFF, 0);

        int searchY = panelY + 78;
        boolean searchFocused = mgr.isSearchFocused();
        String searchText = mgr.getSearchFilter();
        boolean searchHover = mouseX >= panelX + 6 && mouseX <= panelX + 344
                && mouseY >= panelY + 67 && mouseY <= panelY + 81;
        boolean clearHover = mouseX >= panelX + 350 && mouseX <= panelX + 392
                && mouseY >= panelY + 67 && mouseY <= panelY + 81;
        mc.getSurface().drawBoxAlpha(panelX + 6, panelY + 67, 338, 14,
                searchFocused ? 0x0A2233 : 0x1A1A1A, 255);
        mc.getSurface().drawBoxBorder(panelX + 6, 338, panelY + 67, 14,
                searchFocused ? 0x00FFFF : (searchHover ? 0xFFFF00 : 0x666666));
        // A trailing cyan bar stands in for a text cursor while the field has focus.
        String searchLabel = "@yel@Find: @whi@" + (searchText.isEmpty() ? "(type to search)" : searchText)
                + (searchFocused ? "@cya@|" : "");
        mc.getSurface().drawColoredString(panelX + 9, searchY, searchLabel, 1, 0xFFFFFF, 0);
        mc.getSurface().drawBoxAlpha(panelX + 350, panelY + 67, 42, 14,
                clearHover ? 0x442222 : 0x2A2A2A, 255);
        mc.getSurface().drawBoxBorder(panelX + 350, 42, panelY + 67, 14, clearHover ? 0xFF5555 : 0x888888);
        mc.getSurface().drawColoredString(panelX + 353, searchY,
                (clearHover ? "@red@" : "@whi@") + "[Clear]", 1, 0xFFFFFF, 0);

        // listTop is the first row's text baseline, 11 pixels below the list box top at panelY+83;
        // highlights are drawn from rowY-11 so they line up with that box.
        int listTop = panelY + 94;
        List<Object> rows = mgr.getFilteredRows();
        int visible = mgr.visibleRows();
        int total = rows.size();
        int scroll = mgr.getScrollOffset();
        // The list box height follows the manager's visible row count, so the scrollbar, action
        // row and status line all move with it.
        int listHeight = visible * ROW_H;
        mc.getSurface().drawBoxAlpha(panelX + 6, panelY + 83, 376, listHeight + 2, 0x080C10, 255);
        mc.getSurface().drawBoxBorder(panelX + 6, 376, panelY + 83, listHeight + 2, 0x445566);

        // Stops early when fewer rows remain after the scroll offset than there are visible slots.
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int rowIndex = scroll + visibleIndex;
            if (rowIndex >= total) {
                break;
            }
            Object row = rows.get(rowIndex);
            int rowY = listTop + visibleIndex * ROW_H;
            // Each row's hover band runs from rowY-11 to rowY+3, the same 14-pixel slot the click
            // handler computes from the list top.
            boolean rowHover = mouseX >= panelX + 6 && mouseX <= panelX + 382
                    && mouseY >= rowY - 11 && mouseY <= rowY + 3;
            boolean selected = isSelectedRow(mgr, row);
            if (selected) {
                mc.getSurface().drawBoxAlpha(panelX + 7, rowY - 11, 374, 13, 0x004422, 255);
            } else if (rowHover) {
                mc.getSurface().drawBoxAlpha(panelX + 7, rowY - 11, 374, 13, 0x223344, 255);
            }
            mc.getSurface().drawColoredString(panelX + 8, rowY,
                    (selected ? "@gre@" : (rowHover ? "@yel@" : "@whi@")) + rowLabel(mgr, row),
                    1, 0xFFFFFF, 0);
        }

        int scrollX = panelX + 386;
        mc.getSurface().drawBoxAlpha(scrollX, panelY + 83, 8, listHeight + 2, 0x1A1A1A, 255);
        mc.getSurface().drawBoxBorder(scrollX, 8, panelY + 83, listHeight + 2, 0x555555);
        // The thumb is drawn only when rows overflow, which also keeps total - visible from being
        // zero in the division below.
        if (total > visible) {
            int trackHeight = listHeight + 2;
            // Thumb size is proportional with a 14-pixel minimum. Example: visible 18, total 60
            // gives track 254 and thumb 18*254/60 = 76; scroll 21 of a range of 42 puts the thumb
            // 0.5 * (254 - 76) = 89 pixels down.
            int thumbHeight = Math.max(14, visible * trackHeight / total);
            int thumbY = panelY + 83 + (int) ((float) scroll / (total - visible) * (trackHeight - thumbHeight));
            boolean sbHover = mouseX >= scrollX && mouseX <= scrollX + 8
                    && mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
            int sbFill = mgr.isScrollbarDragging() ? 0x00AA55 : (sbHover ? 0x88AA00 : 0x666666);
            mc.getSurface().drawBoxAlpha(scrollX + 1, thumbY, 6, thumbHeight, sbFill, 255);
            mc.getSurface().drawBoxBorder(scrollX + 1, 6, thumbY, thumbHeight, 0xFFFFFF);
        }

        int actionY = listTop + listHeight + 6;
        // Drill-down means the Ranks tab with a rank scope chosen; a Back button then takes the
        // left slot and pushes the apply button 58 pixels right.
        boolean rankDrillDown = mgr.getTab() == CommandGrantManager.Tab.RANKS
                && mgr.getSelectedRankScope().length() > 0;
        int actionX = panelX + 4;
        if (rankDrillDown) {
            boolean backHover = mouseX >= actionX && mouseX <= actionX + 54
                    && mouseY >= actionY - 11 && mouseY <= actionY + 3;
            mc.getSurface().drawBoxAlpha(actionX, actionY - 11, 54, 14,
                    backHover ? 0x334455 : 0x1A1A1A, 255);
            mc.getSurface().drawBoxBorder(actionX, 54, actionY - 11, 14,
                    backHover ? 0xFFFF00 : 0x888888);
            mc.getSurface().drawColoredString(panelX + 10, actionY,
                    (backHover ? "@yel@" : "@whi@") + "[Back]", 1, 0xFFFFFF, 0);
            actionX = panelX + 62;
        }

        String applyLabel = mgr.isGrantMode() ? "[Grant now]" : "[Revoke now]";
        boolean applyHover = mouseX >= actionX && mouseX <= actionX + 104
                && mouseY >= actionY - 11 && mouseY <= actionY + 3;
        mc.getSurface().drawBoxAlpha(actionX, actionY - 11, 104, 14,
                applyHover ? 0x225533 : 0x1A331A, 255);
        mc.getSurface().drawBoxBorder(actionX, 104, actionY - 11, 14, applyHover ? 0x00FF88 : 0x00AA55);
        mc.getSurface().drawColoredString(actionX + 6, actionY,
                (applyHover ? "@gre@" : "@whi@") + applyLabel, 1, 0xFFFFFF, 0);

        // The status line sits 16 pixels below the action row and is cut to 52 characters.
        int statusY = actionY + 16;
        mc.getSurface().drawColoredString(panelX + 6, statusY,
                "@gry@" + trim(mgr.getStatusMessage(), 52), 1, 0xFFFFFF, 0);
    }

    /**
     * Handles a click on the panel; returns true when the click landed on it.
     */
    public boolean handleMouseClick(mudclient mc, int mouseX, int mouseY) {
        // Returns false only when the panel is inactive or the click misses it, leaving the click
        // to the game; every other click is consumed.
        CommandGrantManager mgr = CommandGrantManager.getInstance();
        if (!mgr.isActive() || !isMouseOverPanel(mouseX, mouseY)) {
            return false;
        }

        int panelX = mgr.getPanelX();
        int panelY = mgr.getPanelY();

        // Header band checks run close first, then minimize, then the drag strip from 0 to 310;
        // header clicks in the gaps fall through and end up consumed.
        if (mouseY >= panelY + 2 && mouseY <= panelY + 18) {
            if (mouseX >= panelX + 344 && mouseX <= panelX + 394) {
                mgr.blurSearchField(mc);
                mgr.close();
                return true;
            }
            if (mouseX >= panelX + 316 && mouseX <= panelX + 340) {
                mgr.setCollapsed(!mgr.isCollapsed());
                return true;
            }
            if (mouseX >= panelX && mouseX <= panelX + 310) {
                mgr.beginDrag(mouseX, mouseY);
                return true;
            }
        }

        // A collapsed panel has only the header, so any other click on it is swallowed.
        if (mgr.isCollapsed()) {
            return true;
        }

        // Must stay identical to the tab layout in drawPanel or clicks will select the wrong tab.
        int tabW = (PANEL_W - 12 - (CommandGrantManager.Tab.values().length - 1) * 2) / CommandGrantManager.Tab.values().length;
        int tabX = panelX + 4;
        for (CommandGrantManager.Tab tab : CommandGrantManager.Tab.values()) {
            if (mouseX >= tabX && mouseX <= tabX + tabW && mouseY >= panelY + 19 && mouseY <= panelY + 33) {
                mgr.setTab(tab);
                return true;
            }
            tabX += tabW + 2;
        }

        if (mouseX >= panelX + 4 && mouseX <= panelX + 78 && mouseY >= panelY + 35 && mouseY <= panelY + 49) {
            mgr.setGrantMode(true);
            return true;
        }
        if (mouseX >= panelX + 82 && mouseX <= panelX + 168 && mouseY >= panelY + 35 && mouseY <= panelY + 49) {
            mgr.setGrantMode(false);
            return true;
        }
        // Refresh asks for a sync right away, whether or not the manager's timer says one is due.
        if (mouseX >= panelX + 328 && mouseX <= panelX + 394 && mouseY >= panelY + 35 && mouseY <= panelY + 49) {
            requestSync(mc);
            return true;
        }

        if (mouseX >= panelX + 6 && mouseX <= panelX + 344 && mouseY >= panelY + 67 && mouseY <= panelY + 81) {
            mgr.focusSearchField(mc);
            return true;
        }
        // Clear empties the filter but keeps focus so typing can resume at once.
        if (mouseX >= panelX + 350 && mouseX <= panelX + 392 && mouseY >= panelY + 67 && mouseY <= panelY + 81) {
            mgr.setSearchFilter("");
            mgr.focusSearchField(mc);
            return true;
        }
        // Any click below the search row moves focus away from the field, so later key presses
        // stop editing the filter.
        mgr.blurSearchField(mc);

        int listTop = panelY + 94;
        List<Object> rows = mgr.getFilteredRows();
        int visible = mgr.visibleRows();
        int listHeight = visible * ROW_H;
        int listY = panelY + 83;
        int scrollX = panelX + 386;

        // Inside the scrollbar column, a press on the thumb starts a drag while a press elsewhere
        // on the track jumps there; without overflow the click is just consumed.
        if (mouseX >= scrollX && mouseX <= scrollX + 8
                && mouseY >= listY && mouseY <= listY + listHeight + 2) {
            if (rows.size() > visible) {
                int total = rows.size();
                int trackHeight = listHeight + 2;
                int thumbHeight = Math.max(14, visible * trackHeight / total);
                int range = total - visible;
                int scroll = mgr.getScrollOffset();
                int thumbY = listY + (int) ((float) scroll / range * (trackHeight - thumbHeight));
                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    mgr.beginScrollbarDrag(listY, trackHeight);
                } else {
                    // Jumps to the track fraction under the cursor; for a track of 254, a click
                    // 127 pixels down gives ratio 0.5.
                    mgr.setScrollRatio((float) (mouseY - listY) / trackHeight);
                }
            }
            return true;
        }

        // The bottom edge is exclusive so a click at listY + listHeight cannot map to a slot one
        // past the last visible row.
        if (mouseX >= panelX + 6 && mouseX <= panelX + 378 && mouseY >= listY && mouseY < listY + listHeight) {
            // A click while a list drag is already running only updates it instead of starting
            // another drag or changing selection.
            if (mgr.isListDragging()) {
                mgr.updateListDrag(mouseY);
                return true;
            }
            mgr.beginListDrag(mouseY);
            // Each slot is ROW_H pixels tall, so a click 30 pixels below listY maps to slot 2,
            // then offset by the scroll position to index the filtered rows.
            int slot = (mouseY - listY) / ROW_H;
            int rowIndex = mgr.getScrollOffset() + slot;
            if (rowIndex >= 0 && rowIndex < rows.size() && slot < visible) {
                selectRow(mgr, rows.get(rowIndex));
            }
            return true;
        }

        // Repeats the action row layout from drawPanel, including the Back button shift, so the
        // hit boxes match what is drawn.
        int actionY = listTop + listHeight + 6;
        int actionX = panelX + 4;
        boolean rankDrillDown = mgr.getTab() == CommandGrantManager.Tab.RANKS
                && mgr.getSelectedRankScope().length() > 0;
        if (rankDrillDown) {
            if (mouseX >= actionX && mouseX <= actionX + 54
                    && mouseY >= actionY - 11 && mouseY <= actionY + 3) {
                mgr.clearRankDrillDown();
                return true;
            }
            actionX = panelX + 62;
        }
        if (mouseX >= actionX && mouseX <= actionX + 104 && mouseY >= actionY - 11 && mouseY <= actionY + 3) {
            applySelection(mc, mgr);
            return true;
        }

        // Clicks on empty parts of the open panel are consumed so they do not reach the game
        // beneath it.
        return true;
    }

    /**
     * Called on mouse release; ends drags begun by handleMouseClick through the manager's endDrag.
     */
    public void handleMouseUp() {
        CommandGrantManager.getInstance().endDrag();
    }

    /**
     * Escape closes the panel; other keys only edit the search field while it has focus.
     */
    public boolean keyDown(int keyCode) {
        // Escape (27) closes the panel even when the search field lacks focus; otherwise keys are
        // consumed only while it is focused.
        CommandGrantManager mgr = CommandGrantManager.getInstance();
        if (!mgr.isActive()) {
            return false;
        }
        if (keyCode == 27) {
            mgr.close();
            return true;
        }
        if (!mgr.isSearchFocused()) {
            return false;
        }
        // Backspace (8) removes the last character and is consumed even when the filter is already
        // empty.
        if (keyCode == 8) {
            String text = mgr.getSearchFilter();
            if (text.length() > 0) {
                mgr.setSearchFilter(text.substring(0, text.length() - 1));
            }
            return true;
        }
        // Printable ASCII 32 to 126 is appended until the filter holds 40 characters; further keys
        // are still consumed but ignored.
        if (keyCode >= 32 && keyCode <= 126) {
            String text = mgr.getSearchFilter();
            if (text.length() < 40) {
                mgr.setSearchFilter(text + (char) keyCode);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the status text and passes the current time to markSynced before sending the sync
     * command; a null client does nothing.
     */
    public void requestSync(mudclient mc) {
        if (mc == null) {
            return;
        }
        CommandGrantManager.getInstance().setStatusMessage("Syncing Owner grant catalogue...");
        CommandGrantManager.getInstance().markSynced(System.currentTimeMillis());
        mc.sendCommandString("grantui sync");
    }

    /**
     * Checks run in order: a rank scope is chosen, it is not the owner rank, and a single command
     * is chosen; buildActionCommand can still return null, and only a non-null command is sent,
     * followed by a fresh sync.
     */
    private static void applySelection(mudclient mc, CommandGrantManager mgr) {
        if (mgr.getSelectedRankScope().length() == 0) {
            mgr.setStatusMessage("Select a rank first.");
            return;
        }
        if (mgr.isSelectedOwnerRank()) {
            mgr.setStatusMessage("Owner already has all commands; cannot grant or revoke.");
            return;
        }
        if (mgr.getSelectedCommand().isEmpty()) {
            mgr.setStatusMessage("Select an individual command first (bulk ALL removed).");
            return;
        }
        String cmd = mgr.buildActionCommand();
        if (cmd == null) {
            mgr.setStatusMessage("Select a rank and an individual command first.");
            return;
        }
        mc.sendCommandString(cmd);
        mgr.setStatusMessage("Sent ::" + cmd);
        getInstance().requestSync(mc);
    }

    /**
     * Compares ignoring case against the manager's current rank scope or command; info rows are
     * never shown as selected.
     */
    private static boolean isSelectedRow(CommandGrantManager mgr, Object row) {
        if (row instanceof CommandGrantManager.RankRow) {
            return ((CommandGrantManager.RankRow) row).scope.equalsIgnoreCase(mgr.getSelectedRankScope());
        }
        if (row instanceof CommandGrantManager.CommandRow) {
            return ((CommandGrantManager.CommandRow) row).command.equalsIgnoreCase(mgr.getSelectedCommand());
        }
        return false;
    }

    /**
     * Rank rows go to selectRank, command rows set the selected command, and info rows just copy
     * their text into the status line.
     */
    private static void selectRow(CommandGrantManager mgr, Object row) {
        if (row instanceof CommandGrantManager.RankRow) {
            mgr.selectRank((CommandGrantManager.RankRow) row);
        } else if (row instanceof CommandGrantManager.CommandRow) {
            CommandGrantManager.CommandRow cmd = (CommandGrantManager.CommandRow) row;
            mgr.setSelectedCommand(cmd.command);
            mgr.setStatusMessage("Command selected: ::" + cmd.command);
        } else if (row instanceof CommandGrantManager.InfoRow) {
            mgr.setStatusMessage(((CommandGrantManager.InfoRow) row).text);
        }
    }

    /**
     * Rank labels show the number of granted commands, such as "(3 grants)", except the owner
     * rank, which shows "(view only)"; the leading space is trimmed inside the brackets.
     */
    private static String rowLabel(CommandGrantManager mgr, Object row) {
        if (row instanceof CommandGrantManager.RankRow) {
            CommandGrantManager.RankRow rank = (CommandGrantManager.RankRow) row;
            int grants = rank.grantedCommands().size();
            String suffix = rank.isOwnerRank() ? " view only" : " " + grants + " grants";
            return "@yel@" + trim(rank.labeledName(), 22) + " @whi@(" + suffix.trim() + ")";
        }
        if (row instanceof CommandGrantManager.CommandRow) {
            CommandGrantManager.CommandRow cmd = (CommandGrantManager.CommandRow) row;
            return "@cya@" + trim(cmd.category, 10) + " @whi@::" + cmd.command;
        }
        if (row instanceof CommandGrantManager.InfoRow) {
            return "@gry@" + trim(((CommandGrantManager.InfoRow) row).text, 48);
        }
        return "";
    }

    /**
     * Null becomes an empty string; longer text keeps max - 2 characters plus "..", so
     * "Administrator" with max 10 becomes "Administ.."; Math.max keeps the cut from going negative
     * when max is below 2.
     */
    private static String trim(String text, int max) {
        if (text == null) {
            return "";
        }
        if (text.length() <= max) {
            return text;
        }
        return text.substring(0, Math.max(0, max - 2)) + "..";
    }
}
