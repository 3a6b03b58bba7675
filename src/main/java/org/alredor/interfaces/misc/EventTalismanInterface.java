/*
 * Runs a full-window modal for browsing and controlling server events. applyServerMessage parses
 * marker-prefixed text pages into events, detail action rows and a status line, and draw then lays
 * out, renders and hit-tests that state every frame. User choices become commands sent as
 * "eventtalisman select ...", and requestInFlight blocks further commands until the next page
 * arrives or a timeout passes. Destructive actions pass through a confirm dialog, and form actions
 * gather each field through the client's item-X text prompt before sending. On Android the window
 * dims the game, swallows the touch that opened it and accepts any click value.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.alredor.core.Config;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Event Talisman full-window hub: search, category rows, event list, action buttons, desktop + Android.
 */
public final class EventTalismanInterface {

    public static final String MARKER = "@@eventtalisman:v1@@";
    private static final char KIND_ACTION = 'A';

    /**
     * Preferred window sizes per platform; layout shrinks them to the game area minus 12 pixels,
     * so these are upper bounds rather than fixed sizes.
     */
    private static final int DESKTOP_W = 508;
    private static final int DESKTOP_H = 318;
    private static final int ANDROID_W = 460;
    private static final int ANDROID_H = 300;
    private static final int TITLE_H = 18;
    private static final int BORDER = 0xFFCC00;
    private static final int BORDER_DIM = 0x8C7440;
    private static final int SURFACE = 0x111B22;
    private static final int SURFACE_ALT = 0x0C141A;
    private static final int SECTION_BG = 0x1A2218;
    private static final int TITLE_BG = 0x0A1218;
    private static final int TEXT = 0xFFF8E7;
    private static final int TEXT_GOLD = 0xFFCC00;
    private static final int TEXT_DIM = 0xA8B0B8;
    private static final int TEXT_OK = 0x88FF88;
    private static final int TEXT_ERR = 0xFF6666;
    private static final int TEXT_BUSY = 0xFFCC66;
    private static final int LIST_BG = 0x0E171E;
    private static final int ROW_SELECTED = 0x243440;
    /** Click grace on Android (ms). No-op on desktop. */
    private static final long OPENING_CLICK_GUARD_MS = 350L;
    /** Safety: clear stuck busy if server never answers (ms). */
    private static final long REQUEST_TIMEOUT_MS = 10_000L;
    private static final int ROW_HOVER = 0x1A2830;
    /**
     * ROW_H is the height of category rows and of event rows without a visible status; EVENT_ROW_H
     * adds room for the status line drawn under the name.
     */
    private static final int ROW_H = 18;
    private static final int EVENT_ROW_H = 28;
    private static final int INNER = 6;
    private static final int TEXT_OFF = 0x667078;
    private static final int BTN_BG = 0x1A242C;
    private static final int BTN_HOVER = 0x2A3840;
    private static final int BTN_OFF = 0x12181C;
    private static final int STATUS_H = 16;
    private static final int SEARCH_H = 16;
    private static final int ACTION_H = 18;
    /**
     * LIST_W caps the list panel width; layout also limits it to a third of the window, and the
     * detail panel takes the rest.
     */
    private static final int LIST_W = 168;
    private static final int SCROLL_W = 5;
    private static final int VIEW_MARGIN = 6;
    /**
     * Detail panel metrics used both by rebuildDetailLayout to measure rows and by
     * drawDetailPanelContent to draw them, so changing one value moves text and hit areas
     * together.
     */
    private static final int DETAIL_TEXT_LINE_H = 12;
    private static final int DETAIL_SECTION_H = 22;
    private static final int DETAIL_ACTION_H = 20;
    private static final int DETAIL_ACTION_GAP = 6;

    /**
     * events holds every known event, seeded from the action map and then replaced by server rows;
     * listRows is the filtered, grouped view of it that is drawn and hit-tested, rebuilt by
     * rebuildListRows.
     */
    private final List<EventEntry> events = new ArrayList<EventEntry>();
    private final List<ListRow> listRows = new ArrayList<ListRow>();
    /**
     * Rows for the selected event's detail panel, either parsed from the server page or built from
     * EventTalismanActionMap defaults; their positions are filled in by rebuildDetailLayout and
     * drawDetailPanelContent.
     */
    private final List<DetailActionEntry> detailActions = new ArrayList<DetailActionEntry>();
    private final List<DetailSectionHeader> detailSectionHeaders = new ArrayList<DetailSectionHeader>();
    private final List<ActionBtn> actionBtns = new ArrayList<ActionBtn>();
    private final List<String> detailLines = new ArrayList<String>();
    /**
     * Category names the user collapsed in the list; cleared on close, and ignored while a search
     * query is active.
     */
    private final Set<String> collapsedCategories = new HashSet<String>();
    /** Collapsed hub detail sections, keyed by selectedId + "|" + section (default expanded). */
    private final Set<String> collapsedDetailSections = new HashSet<String>();
    private final mudclient mc;

    private boolean visible;
    /**
     * Set on open only on Android; shouldIgnoreOpeningClick clears it on the first activation
     * click, so at most one click is swallowed.
     */
    private boolean ignoreOpeningClick;
    private boolean dragOnList;
    private boolean dragScrolling;
    /**
     * Pointer Y at the previous drag step, or -1 when no press is being tracked; handlePointer
     * resets it whenever the button is up.
     */
    private int dragLastY = -1;
    private boolean searchFocused;
    private long openedAtMs;
    private int openingMouseX;
    private int openingMouseY;
    private int x;
    private int y;
    private int windowW;
    private int windowH;
    private String title = "Event Talisman";
    /**
     * Event shown when nothing else is chosen; a hub page's H row or the user's earlier pick
     * replaces it, and applyServerMessage falls back to the first event if it is not found.
     */
    private String selectedId = "fight-arena";
    private String searchQuery = "";
    private int focusedListIndex = -1;

    /**
     * responseKind is matched case-insensitively against ok, err, error and busy by
     * buildStatusLine and statusLineColor; any other value draws as plain dim text.
     */
    private String responseKind = "info";
    private String responseText = "Select an event.";
    /**
     * Command last sent, shown as "Busy: ..." while requestInFlight is true and named in the
     * timeout message.
     */
    private String pendingAction = "";
    private String confirmTitle = "";
    private String confirmDetail = "";
    private String confirmAction = "";
    private boolean confirmVisible;
    /**
     * True from sendAction until the next marker page (clearRequestStateFromServer) or until
     * REQUEST_TIMEOUT_MS passes; while set, detail actions and bottom buttons are disabled and
     * further sends are refused.
     */
    private boolean requestInFlight;
    private long requestStartedAt;
    /**
     * Guards the single hub:refresh request that a legacy page triggers; set whenever a hub page
     * arrives and reset by close.
     */
    private boolean requestedHubUpgrade;

    private boolean formVisible;
    /** Form whose fields are being collected through the item-X text modal. */
    private EventTalismanActionMap.FormDef pendingInputForm;
    /**
     * Values typed so far for pendingInputForm, indexed by field, together with the index of the
     * field currently being prompted.
     */
    private String[] pendingInputValues = new String[0];
    private int pendingInputField;
    private EventTalismanActionMap.FormDef formDef;
    /**
     * formValues runs parallel to formDef.fieldLabels; formFocus indexes it for typing in
     * keyDownForm.
     */
    private String[] formValues = new String[0];
    private int formFocus;

    /**
     * Panel rectangles recomputed by layout every frame; totalListH and totalDetailH are content
     * heights, and the scroll offsets are clamped to content height minus panel height.
     */
    private int listX;
    private int listY;
    private int listInnerW;
    private int listH;
    private int listScroll;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;
    private int detailScroll;
    private int totalListH;
    private int totalDetailH;

    private int searchX;
    private int searchY;
    private int searchW;
    private int closeX;
    private int closeY;
    private int closeW;
    private int closeH;
    private int statusX;
    private int statusY;
    private int statusW;

    /** Wheel/scroll: which panel is under pointer, else whichever can move. */
    public void scrollBy(int delta) {
        if (!visible || delta == 0) {
            return;
        }
        // The list hit area includes its scrollbar strip (SCROLL_W + 2), so wheel use over the bar
        // still scrolls the list.
        boolean overList = inBox(listX, listY, listInnerW + SCROLL_W + 2, listH);
        boolean overDetail = inBox(detailX, detailY, detailW, detailH);
        boolean listWheel = totalListH > listH;
        boolean detailWheel = totalDetailH > detailH;
        // Priority: the hovered panel if it can scroll; over a list that cannot scroll, the detail
        // panel takes the wheel; elsewhere the detail panel wins over the list. Example: pointer
        // over the title bar, list content 120 px in a 200 px panel, detail content 400 px in 200
        // px, so only detailWheel is true and the detail panel scrolls.
        if (overList && listWheel) {
            scrollListBy(delta);
        } else if (overDetail && detailWheel) {
            scrollDetailBy(delta);
        } else if (overList) {
            scrollDetailBy(delta);
        } else if (detailWheel) {
            scrollDetailBy(delta);
        } else if (listWheel) {
            scrollListBy(delta);
        }
    }

    /**
     * Rows from a legacy page; drawLegacy shows them as text, and B rows also copy their status
     * text onto matching events.
     */
    private final List<LegacyRow> legacyRows = new ArrayList<LegacyRow>();
    private String legacyBackAction = "";
    private String closeLabel = "Close";
    private boolean legacyMode;
    private boolean hubMode;

    /**
     * One event as shown in the list and detail header; the can* flags gate the bottom buttons,
     * and the *Action strings are server commands that fall back to EventTalismanActionMap when
     * blank.
     */
    private static final class EventEntry {
        String id = "";
        String category = "";
        String name = "";
        String status = "UNKNOWN";
        boolean canStart;
        boolean canStop;
        boolean canPause;
        boolean canResume;
        boolean canDetails = true;
        String startAction = "";
        String stopAction = "";
        String pauseAction = "";
        String resumeAction = "";
        String detailsAction = "";
        String preview = "";
    }

    /**
     * A list entry: a category header when section is true, otherwise an event row; contentY is
     * its offset from the top of the scrolled list content.
     */
    private static final class ListRow {
        boolean section;
        boolean expanded = true;
        EventEntry event;
        String label = "";
        String categoryKey = "";
        int contentY;
        int height = ROW_H;
    }

    /**
     * Collapsible heading in the detail panel; contentY is fixed by rebuildDetailLayout, while y
     * is recomputed on each draw from the scroll offset and then used for clicks.
     */
    private static final class DetailSectionHeader {
        String section = "";
        boolean expanded = true;
        int contentY;
        int x;
        int y;
        int w;
        int h;
    }

    /**
     * A detail row. Style 't' makes it text-only and 'd' draws it red and forces confirmation; h
     * covers the button plus its wrapped subtitle, while buttonH is only the clickable button.
     */
    private static final class DetailActionEntry {
        String action = "";
        String line1 = "";
        String line2 = "";
        boolean enabled = true;
        char style = 'n';
        String section = "";
        int contentY;
        int x;
        int y;
        int w;
        int h;
        int buttonH;
        boolean visible = true;
    }

    private static final class LegacyRow {
        char kind;
        String action = "";
        String line1 = "";
        String line2 = "";
        boolean enabled = true;
        char style = 'n';
        int contentY;
        int height;
    }

    /**
     * Bottom action button; kind is the name passed to triggerAction, such as start or refresh.
     */
    private static final class ActionBtn {
        String label;
        String kind;
        int x;
        int y;
        int w;
        int h;
        boolean enabled;
    }

    /**
     * Seeding from the action map gives the list content before any server page arrives.
     */
    public EventTalismanInterface(mudclient client) {
        this.mc = client;
        seedDefaultEvents();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Resets transient state only; events and detail rows survive, so a reopened window shows them
     * until the next page. Collapse state is cleared, so every category and section starts
     * expanded next time. Nothing is sent to the server here; the close button sends its own
     * command first.
     */
    public void close() {
        visible = false;
        openedAtMs = 0L;
        ignoreOpeningClick = false;
        dragScrolling = false;
        dragLastY = -1;
        searchFocused = false;
        confirmVisible = false;
        closeForm();
        requestInFlight = false;
        pendingAction = "";
        requestedHubUpgrade = false;
        collapsedCategories.clear();
        collapsedDetailSections.clear();
        detailSectionHeaders.clear();
        retireOpeningTouch();
    }

    /**
     * Returns true to swallow the key. While a confirm is shown every key is swallowed: keys 10
     * and 13 accept and key 27 cancels. Otherwise key 27 first clears a non-empty search and only
     * closes the window on a second press.
     */
    public boolean keyDown(int key) {
        if (!visible) {
            return false;
        }
        if (formVisible) {
            return keyDownForm(key);
        }
        if (confirmVisible) {
            if (key == 27) {
                confirmVisible = false;
                return true;
            }
            if (key == 10 || key == 13) {
                acceptConfirm();
                return true;
            }
            return true;
        }
        if (key == 27) {
            if (searchFocused && searchQuery.length() > 0) {
                searchQuery = "";
                rebuildListRows();
                return true;
            }
            close();
            return true;
        }
        // Search typing accepts printable ASCII 32 to 126 up to 28 characters and refilters on
        // every change; key 8 deletes the last character.
        if (searchFocused) {
            if (key == 8) {
                if (searchQuery.length() > 0) {
                    searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                    rebuildListRows();
                }
                return true;
            }
            if (key == 10 || key == 13) {
                searchFocused = false;
                return true;
            }
            if (key >= 32 && key <= 126 && searchQuery.length() < 28) {
                searchQuery += (char) key;
                rebuildListRows();
            }
            return true;
        }
        // Arrow up / down
        if (key == 38) {
            moveSelection(-1);
            return true;
        }
        if (key == 40) {
            moveSelection(1);
            return true;
        }
        // Page up / down
        if (key == 33) {
            scrollListBy(-3);
            return true;
        }
        if (key == 34) {
            scrollListBy(3);
            return true;
        }
        // Keys 10 and 13 on the list request the selected event's details, which triggerAction may
        // route through the confirm dialog.
        if (key == 10 || key == 13) {
            triggerAction("details");
            return true;
        }
        // Unhandled keys return false so the game can still use them.
        return false;
    }

    /**
     * Keys for the in-window form: key 9 cycles focus and wraps to field 0, keys 10 and 13 submit,
     * and key 27 discards everything.
     */
    private boolean keyDownForm(int key) {
        if (key == 27) {
            closeForm();
            return true;
        }
        if (key == 9) {
            if (formDef != null && formValues.length > 0) {
                formFocus = (formFocus + 1) % formValues.length;
            }
            return true;
        }
        if (key == 10 || key == 13) {
            submitForm();
            return true;
        }
        if (formDef == null || formFocus < 0 || formFocus >= formValues.length) {
            return true;
        }
        // Per-field limit from the form definition, else 28. Example: fieldMaxLens {4} with focus
        // 0 allows 4 characters, while focus 1 with the same array falls back to 28.
        int maxLen = formDef.fieldMaxLens != null && formFocus < formDef.fieldMaxLens.length
            ? formDef.fieldMaxLens[formFocus] : 28;
        if (key == 8) {
            String v = formValues[formFocus];
            if (v != null && v.length() > 0) {
                formValues[formFocus] = v.substring(0, v.length() - 1);
            }
            return true;
        }
        if (key >= 32 && key <= 126) {
            String v = formValues[formFocus];
            if (v == null) {
                v = "";
            }
            if (v.length() < maxLen) {
                formValues[formFocus] = v + (char) key;
            }
        }
        return true;
    }

    public void applyServerMessage(String message) {
        if (message == null) {
            return;
        }
        message = message.replace('%', '\n');
        message = message.replace("\r\n", "\n").replace('\r', '\n');
        // The -1 limit keeps trailing empty strings, so lines and later fields keep their
        // positions.
        String[] lines = message.split("\n", -1);
        if (lines.length < 1 || !MARKER.equals(lines[0].trim())) {
            return;
        }
        // Visibility and selection are captured before parsing, because parsing can overwrite
        // selectedId from an H row and resets all page-derived state below.
        boolean wasVisible = visible;
        String preserveSelected = selectedId;
        legacyMode = false;
        hubMode = false;
        legacyRows.clear();
        events.clear();
        detailLines.clear();
        detailActions.clear();
        legacyBackAction = "";
        closeLabel = "Close";
        title = "Event Talisman";

        /* A hub page carries an event row, or a hub header on its first line. */
        boolean hubPayload = false;
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            if (l != null && l.startsWith("E\t")) {
                hubPayload = true;
                break;
            }
        }
        if (!hubPayload && lines.length >= 2 && lines[1] != null && lines[1].startsWith("H\t")) {
            hubPayload = true;
        }
        if (hubPayload) {
            parseHubPage(lines);
            hubMode = true;
            requestedHubUpgrade = true;
            if (selectedId == null || selectedId.length() == 0) {
                selectedId = preserveSelected;
            }
            if (findEvent(selectedId) == null && !events.isEmpty()) {
                selectedId = events.get(0).id;
            }
            // If the server's H row chose a different event but the user's earlier pick still
            // exists and is not UNAVAILABLE, the earlier pick wins: its detail rows are rebuilt
            // from local defaults and, once the in-flight flag is cleared, hub:select tells the
            // server so its next page can fill them in.
            boolean reselected = false;
            if (preserveSelected != null
                && preserveSelected.length() > 0
                && findEvent(preserveSelected) != null
                && !preserveSelected.equals(selectedId)) {
                EventEntry oldSel = findEvent(preserveSelected);
                if (oldSel == null || !"UNAVAILABLE".equalsIgnoreCase(oldSel.status)) {
                    selectedId = preserveSelected;
                    detailActions.clear();
                    detailSectionHeaders.clear();
                    detailLines.clear();
                    applyDetailActionFallback(selectedId);
                    reselected = true;
                }
            }
            // Rebuilding must follow the selection change so buttons and detail layout match the
            // final selectedId.
            rebuildListRows();
            clearRequestStateFromServer();
            if (reselected && !requestInFlight) {
                sendAction("hub:select:" + selectedId, false);
            }
        } else {
            // Pages without E rows or an H header are read as legacy: their B rows only update
            // event statuses, and the window still renders the hub view.
            parseLegacyPage(lines);
            applyLegacyStatusHints();
            hubMode = true;
            legacyMode = false;
            if (preserveSelected != null && preserveSelected.length() > 0) {
                selectedId = preserveSelected;
            }
            if (findEvent(selectedId) == null && !events.isEmpty()) {
                selectedId = events.get(0).id;
            }
            rebuildListRows();
            clearRequestStateFromServer();
            // A legacy page triggers one hub:refresh per opening; requestedHubUpgrade stops a loop
            // if the server answers with another legacy page. This path sets the in-flight state
            // by hand rather than through sendAction.
            if (!requestedHubUpgrade && !requestInFlight) {
                requestedHubUpgrade = true;
                responseKind = "busy";
                responseText = "Loading event hub…";
                requestInFlight = true;
                requestStartedAt = System.currentTimeMillis();
                pendingAction = "hub:refresh:" + (selectedId != null ? selectedId : "");
                mc.sendCommandString("eventtalisman select " + pendingAction);
            } else if (!requestInFlight) {
                responseKind = "info";
                responseText = "Event hub ready.";
            }
        }
        // Scroll resets only on first open; on later pages it is clamped to the new content so the
        // user's position survives refreshes.
        if (!wasVisible) {
            listScroll = 0;
            detailScroll = 0;
        }
        dragScrolling = false;
        dragLastY = -1;
        confirmVisible = false;
        closeForm();
        visible = true;
        // Recording the open time and pointer position lets shouldIgnoreOpeningClick drop the
        // touch that opened the window on Android.
        if (!wasVisible) {
            openedAtMs = System.currentTimeMillis();
            openingMouseX = mc.getMouseX();
            openingMouseY = mc.getMouseY();
            ignoreOpeningClick = Config.isAndroid();
            /* Release fight-prep overlays while this modal is open. */
            mc.releaseFightPrepOverlaysForModal();
            retireOpeningTouch();
        } else {
            listScroll = clamp(listScroll, 0, Math.max(0, totalListH - listH));
            detailScroll = clamp(detailScroll, 0, Math.max(0, totalDetailH - detailH));
        }
    }

    /**
     * Runs once per frame: layout recomputes all rectangles before drawing, and pointer handling
     * comes last so hit tests use the geometry just drawn. Pointer input is only handled while
     * mc.inputX_Action equals InputXAction.ACT_0.
     */
    public void draw() {
        if (!visible) {
            return;
        }
        layout();
        MudClientGraphics g = mc.getSurface();
        if (Config.isAndroid()) {
            g.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x000000, 120);
        }
        if (legacyMode) {
            drawLegacy(g);
        } else {
            drawHub(g);
        }
        if (confirmVisible) {
            drawConfirm(g);
        } else if (formVisible) {
            drawForm(g);
        }
        if (mc.inputX_Action == InputXAction.ACT_0) {
            handlePointer();
        }
    }

    /**
     * Draw order sets the layering: frame, title and close box, search, list, detail panel,
     * buttons, then status bar; overlays such as the confirm dialog are drawn afterwards by draw.
     */
    private void drawHub(MudClientGraphics g) {
        g.drawBox(x, y, windowW, windowH, SURFACE);
        g.drawBoxBorder(x, windowW, y, windowH, BORDER);
        drawRivets(g);
        g.drawBox(x + INNER, y + INNER, windowW - INNER * 2, TITLE_H, TITLE_BG);
        g.drawBoxBorder(x + INNER, windowW - INNER * 2, y + INNER, TITLE_H, BORDER_DIM);
        g.drawColoredString(x + INNER + 4, y + INNER + 14, title, 1, TEXT_GOLD, 0);
        boolean closeHover = inBox(closeX, closeY, closeW, closeH);
        g.drawBox(closeX, closeY, closeW, closeH, closeHover ? BTN_HOVER : BTN_BG);
        g.drawBoxBorder(closeX, closeW, closeY, closeH, BORDER_DIM);
        g.drawColoredStringCentered(closeX + closeW / 2, closeLabel, TEXT, 0, 0, closeY + closeH - 4);

        g.drawBox(searchX, searchY, searchW, SEARCH_H, SURFACE_ALT);
        g.drawBoxBorder(searchX, searchW, searchY, SEARCH_H, searchFocused ? BORDER : BORDER_DIM);
        String searchText = searchQuery.length() == 0 && !searchFocused ? "Filter events..." : searchQuery + (searchFocused && blink() ? "_" : "");
        int searchColor = searchQuery.length() == 0 && !searchFocused ? TEXT_OFF : TEXT;
        g.drawColoredString(searchX + 3, searchY + SEARCH_H - 3, trimToWidth(searchText, 22), 0, searchColor, 0);

        g.drawBox(listX, listY, listInnerW, listH, LIST_BG);
        g.drawBoxBorder(listX, listInnerW, listY, listH, BORDER_DIM);
        // Clips to the list interior so rows scrolled past the edges are cut off; clipping is
        // reset to the whole game area before the scrollbar is drawn.
        g.setClip(listX + 1, listX + listInnerW - 1, listY + listH - 1, listY + 1);
        for (int i = 0; i < listRows.size(); i++) {
            ListRow row = listRows.get(i);
            int rh = row.height > 0 ? row.height : ROW_H;
            int ry = listY + row.contentY - listScroll;
            // Rows wholly outside the panel are skipped, and partially visible rows have their
            // background trimmed by hand to visTop..visBottom. Example: listY 50, listH 200 and a
            // row at ry 40 with height 18 draws its background from 51 to 58.
            if (ry + rh < listY || ry > listY + listH) {
                continue;
            }
            int visTop = Math.max(ry, listY + 1);
            int visBottom = Math.min(ry + rh, listY + listH - 1);
            int visH = visBottom - visTop;
            if (visH <= 0) {
                continue;
            }
            if (row.section) {
                g.drawBox(listX + 1, visTop, listInnerW - 2, visH, SECTION_BG);
                // Section text is drawn only when the whole row fits, while event names allow the
                // row to start up to 2 px above the panel.
                if (ry >= listY && ry + rh <= listY + listH) {
                    String toggle = row.expanded ? "- " : "+ ";
                    g.drawColoredString(listX + 4, ry + ROW_H - 4, trimToWidth(toggle + row.label, 20), 0, TEXT_GOLD, 0);
                }
            } else if (row.event != null) {
                boolean selected = row.event.id.equals(selectedId);
                boolean hover = inBox(listX, visTop, listInnerW, visH);
                int bg = selected ? ROW_SELECTED : hover ? ROW_HOVER : LIST_BG;
                g.drawBox(listX + 1, visTop, listInnerW - 2, visH, bg);
                if (ry >= listY - 2 && ry + 12 <= listY + listH) {
                    int nameColor = selected ? TEXT_GOLD : TEXT;
                    g.drawColoredString(listX + INNER + 6, ry + 12, trimToWidth(row.event.name, 16), 0, nameColor, 0);
                }
                // The status line is drawn only for rows that reserved the taller EVENT_ROW_H,
                // since hasListStatus also decides the row height.
                if (hasListStatus(row.event) && ry + rh - 3 <= listY + listH && ry + 20 >= listY) {
                    g.drawColoredString(listX + INNER + 6, ry + rh - 4, trimToWidth(row.event.status, 18), 0, statusColor(row.event.status), 0);
                }
            }
        }
        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
        drawVScroll(g, listX + listInnerW + 1, listY, listH, totalListH, listScroll);

        g.drawBox(detailX, detailY, detailW, detailH, SURFACE_ALT);
        g.drawBoxBorder(detailX, detailW, detailY, detailH, BORDER_DIM);
        EventEntry detailEvent = findEvent(selectedId);
        g.setClip(detailX + 1, detailX + detailW - 1, detailY + detailH - 1, detailY + 1);
        drawDetailPanelContent(g, detailEvent);
        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
        drawVScroll(g, detailX + detailW - SCROLL_W - 1, detailY, detailH, totalDetailH, detailScroll);

        // An enabled Stop button draws in the error colour, matching triggerAction always asking
        // for confirmation before stopping.
        for (int i = 0; i < actionBtns.size(); i++) {
            ActionBtn btn = actionBtns.get(i);
            boolean hover = btn.enabled && inBox(btn.x, btn.y, btn.w, btn.h);
            int bg = !btn.enabled ? BTN_OFF : hover ? BTN_HOVER : BTN_BG;
            int fg = !btn.enabled ? TEXT_OFF : TEXT;
            if ("stop".equals(btn.kind) && btn.enabled) {
                fg = TEXT_ERR;
            }
            g.drawBox(btn.x, btn.y, btn.w, btn.h, bg);
            g.drawBoxBorder(btn.x, btn.w, btn.y, btn.h, btn.enabled ? BORDER_DIM : 0x333333);
            g.drawColoredStringCentered(btn.x + btn.w / 2, btn.label, fg, 0, 0, btn.y + btn.h - 4);
        }

        g.drawBox(statusX, statusY, statusW, STATUS_H, TITLE_BG);
        g.drawBoxBorder(statusX, statusW, statusY, STATUS_H, BORDER_DIM);
        String statusLine = buildStatusLine();
        g.drawColoredString(statusX + 3, statusY + STATUS_H - 3, trimToWidth(statusLine, 62), 0, statusLineColor(), 0);
    }

    /**
     * The box size and button offsets here must match the copies in handlePointer, which hit-tests
     * the same Confirm and Cancel rectangles without sharing variables.
     */
    private void drawConfirm(MudClientGraphics g) {
        int w = Math.min(280, windowW - 20);
        int h = 88;
        int bx = x + (windowW - w) / 2;
        int by = y + (windowH - h) / 2;
        g.drawBoxAlpha(x, y, windowW, windowH, 0x000000, 140);
        g.drawBox(bx, by, w, h, SURFACE);
        g.drawBoxBorder(bx, w, by, h, BORDER);
        g.drawColoredStringCentered(bx + w / 2, confirmTitle, TEXT_GOLD, 0, 1, by + 16);
        g.drawColoredStringCentered(bx + w / 2, trimToWidth(confirmDetail, 36), TEXT_DIM, 0, 0, by + 32);
        int okX = bx + w / 2 - 78;
        int okY = by + 62;
        int cancelX = bx + w / 2 + 6;
        boolean okHover = inBox(okX, okY, 72, STATUS_H);
        boolean cancelHover = inBox(cancelX, okY, 72, STATUS_H);
        g.drawBox(okX, okY, 72, STATUS_H, okHover ? BTN_HOVER : BTN_BG);
        g.drawBoxBorder(okX, 72, okY, STATUS_H, BORDER);
        g.drawColoredStringCentered(okX + 36, "Confirm", TEXT_ERR, 0, 0, by + h - 14);
        g.drawBox(cancelX, okY, 72, STATUS_H, cancelHover ? BTN_HOVER : BTN_BG);
        g.drawBoxBorder(cancelX, 72, okY, STATUS_H, BORDER_DIM);
        g.drawColoredStringCentered(cancelX + 36, "Cancel", TEXT, 0, 0, by + h - 14);
    }

    /**
     * Height grows by 28 per field. Example: two fields give 56 + 56 + 24 = 136 px, centred
     * vertically but never closer than 4 px to the window top. handleFormPointer repeats this
     * geometry for its hit tests.
     */
    private void drawForm(MudClientGraphics g) {
        if (formDef == null) {
            return;
        }
        int fields = formDef.fieldLabels.length;
        int w = Math.min(320, windowW - 16);
        int h = 56 + fields * 28 + 24;
        int bx = x + (windowW - w) / 2;
        int by = y + Math.max(4, (windowH - h) / 2);
        g.drawBoxAlpha(x, y, windowW, windowH, 0x000000, 140);
        g.drawBox(bx, by, w, h, SURFACE);
        g.drawBoxBorder(bx, w, by, h, BORDER);
        g.drawColoredStringCentered(bx + w / 2, trimToWidth(formDef.title, 42), TEXT_GOLD, 0, 1, by + 14);
        int fy = by + 24;
        for (int i = 0; i < fields; i++) {
            g.drawColoredString(bx + 8, fy + 10, trimToWidth(formDef.fieldLabels[i], 40), 0, TEXT_DIM, 0);
            boolean focus = formFocus == i;
            g.drawBox(bx + 8, fy + 12, w - 16, 14, SURFACE_ALT);
            g.drawBoxBorder(bx + 8, w - 16, fy + 12, 14, focus ? BORDER : BORDER_DIM);
            String val = formValues[i] != null ? formValues[i] : "";
            if (focus) {
                val += blink() ? "_" : "";
            }
            g.drawColoredString(bx + 11, fy + 23, trimToWidth(val, 44), 0, TEXT, 0);
            fy += 28;
        }
        int btnY = by + h - 24;
        int okX = bx + w / 2 - 78;
        int cancelX = bx + w / 2 + 6;
        boolean okHover = inBox(okX, btnY, 72, STATUS_H);
        boolean cancelHover = inBox(cancelX, btnY, 72, STATUS_H);
        g.drawBox(okX, btnY, 72, STATUS_H, okHover ? BTN_HOVER : BTN_BG);
        g.drawBoxBorder(okX, 72, btnY, STATUS_H, BORDER);
        g.drawColoredStringCentered(okX + 36, "Run", TEXT_GOLD, 0, 0, btnY + STATUS_H - 4);
        g.drawBox(cancelX, btnY, 72, STATUS_H, cancelHover ? BTN_HOVER : BTN_BG);
        g.drawBoxBorder(cancelX, 72, btnY, STATUS_H, BORDER_DIM);
        g.drawColoredStringCentered(cancelX + 36, "Cancel", TEXT, 0, 0, btnY + STATUS_H - 4);
    }

    /**
     * Shows at most 8 legacy rows as plain text lines; only the close box responds to clicks in
     * this mode.
     */
    private void drawLegacy(MudClientGraphics g) {
        g.drawBox(x, y, windowW, windowH, SURFACE);
        g.drawBoxBorder(x, windowW, y, windowH, BORDER);
        g.drawColoredStringCentered(x + windowW / 2, title, TEXT_GOLD, 0, 1, y + 16);
        g.drawColoredString(x + INNER + 2, y + 30, "Legacy page — use Close, then reopen talisman for hub UI.", 0, TEXT_DIM, 0);
        int ry = y + 48;
        for (int i = 0; i < legacyRows.size() && i < 8; i++) {
            LegacyRow row = legacyRows.get(i);
            g.drawColoredString(x + INNER + 2, ry, trimToWidth(row.line1 + " " + row.line2, 56), 0, TEXT, 0);
            ry += 12;
        }
        g.drawBox(closeX, closeY, closeW, closeH, BTN_BG);
        g.drawBoxBorder(closeX, closeW, closeY, closeH, BORDER);
        g.drawColoredStringCentered(closeX + closeW / 2, closeLabel, TEXT, 0, 0, closeY + closeH - 4);
    }

    /**
     * Order matters: timeout check, modal overlays, drag scrolling, then clicks routed to close,
     * search, list rows, detail section headers, detail actions and bottom buttons. Any click that
     * reaches the end is consumed so it cannot fall through to the game world behind the window.
     */
    private void handlePointer() {
        expireRequestIfNeeded();
        if (formVisible) {
            handleFormPointer();
            return;
        }
        if (confirmVisible) {
            if (isActivationClick()) {
                if (shouldIgnoreOpeningClick()) {
                    consume();
                    return;
                }
                // Same geometry as drawConfirm. A click on Confirm sends, a click on Cancel or
                // outside the box dismisses, and any other click inside the box is consumed
                // without effect.
                int w = Math.min(280, windowW - 20);
                int bx = x + (windowW - w) / 2;
                int by = y + (windowH - 88) / 2;
                int okX = bx + w / 2 - 78;
                int okY = by + 62;
                int cancelX = bx + w / 2 + 6;
                consume();
                if (inBox(okX, okY, 72, STATUS_H)) {
                    acceptConfirm();
                } else if (inBox(cancelX, okY, 72, STATUS_H)) {
                    confirmVisible = false;
                } else if (!inBox(bx, by, w, 88)) {
                    confirmVisible = false;
                }
            }
            return;
        }
        boolean hoverList = inBox(listX, listY, listInnerW, listH);
        boolean hoverDetail = inBox(detailX, detailY, detailW, detailH);

        // Dragging: the first held frame over a panel records the Y, and later frames scroll by
        // the movement once it reaches 3 px, so small jitters still count as clicks. Example:
        // pressing at Y 200 and dragging to 190 gives dy 10, moving the content up 10 px.
        if (mc.currentMouseButtonDown == 1) {
            if (hoverList || hoverDetail) {
                if (dragLastY < 0) {
                    dragLastY = mc.mouseY;
                    dragOnList = hoverList;
                } else {
                    int dy = dragLastY - mc.mouseY;
                    if (Math.abs(dy) >= 3) {
                        if (dragOnList) {
                            listScroll = clamp(listScroll + dy, 0, Math.max(0, totalListH - listH));
                        } else {
                            detailScroll = clamp(detailScroll + dy, 0, Math.max(0, totalDetailH - detailH));
                        }
                        dragScrolling = true;
                        dragLastY = mc.mouseY;
                        consume();
                    }
                }
            }
            // Once a drag has scrolled, clicks are eaten until release, and the release itself is
            // consumed so lifting the finger does not also activate a row.
            if (dragScrolling) {
                consume();
                return;
            }
        } else {
            dragLastY = -1;
            if (dragScrolling) {
                dragScrolling = false;
                consume();
                return;
            }
        }

        if (!isActivationClick()) {
            return;
        }
        if (shouldIgnoreOpeningClick()) {
            consume();
            return;
        }

        if (inBox(closeX, closeY, closeW, closeH)) {
            consume();
            mc.sendCommandString("eventtalisman select close");
            close();
            return;
        }
        if (legacyMode) {
            consume();
            return;
        }

        if (inBox(searchX, searchY, searchW, SEARCH_H)) {
            consume();
            searchFocused = true;
            return;
        }
        searchFocused = false;

        if (hoverList) {
            // Converts pointer Y to content coordinates by adding the scroll offset, then finds
            // the row whose span from contentY to contentY plus its height contains it.
            int ry = mc.getMouseY() - listY + listScroll;
            for (int i = 0; i < listRows.size(); i++) {
                ListRow row = listRows.get(i);
                int rh = row.height > 0 ? row.height : ROW_H;
                if (ry >= row.contentY && ry < row.contentY + rh) {
                    consume();
                    if (row.section) {
                        toggleCategoryExpanded(row.categoryKey);
                    } else if (row.event != null) {
                        // UNAVAILABLE events cannot be selected; the status line explains why
                        // instead.
                        if ("UNAVAILABLE".equalsIgnoreCase(row.event.status)) {
                            responseKind = "err";
                            responseText = row.event.name + " is unavailable for your role.";
                        } else {
                            selectEvent(row.event.id, true);
                        }
                    }
                    return;
                }
            }
        }
        if (hoverDetail) {
            for (int i = 0; i < detailSectionHeaders.size(); i++) {
                DetailSectionHeader header = detailSectionHeaders.get(i);
                if (!inBox(header.x, header.y, header.w, header.h)) {
                    continue;
                }
                consume();
                toggleDetailSectionExpanded(header.section);
                return;
            }
            // Detail buttons do nothing while a request is pending, matching the disabled look
            // drawDetailPanelContent gives them. Hit tests use the da.y written by the last draw
            // and only the buttonH part, not the subtitle below it.
            if (!requestInFlight) {
                for (int i = 0; i < detailActions.size(); i++) {
                    DetailActionEntry da = detailActions.get(i);
                    if (!da.visible) {
                        continue;
                    }
                    int bh = da.buttonH > 0 ? da.buttonH : da.h;
                    if (!da.enabled || da.action.length() == 0) {
                        continue;
                    }
                    if (inBox(da.x, da.y, da.w, bh)) {
                        consume();
                        triggerDetailAction(da);
                        return;
                    }
                }
            }
        }

        for (int i = 0; i < actionBtns.size(); i++) {
            ActionBtn btn = actionBtns.get(i);
            if (!btn.enabled) {
                continue;
            }
            if (inBox(btn.x, btn.y, btn.w, btn.h)) {
                consume();
                triggerAction(btn.kind);
                return;
            }
        }
        consume();
    }

    /**
     * Draws the header block (name, category, status, preview, detail lines) top-down from a
     * running ty, then places headers and rows from their precomputed contentY. The spacing here
     * must stay in step with measureDetailHeaderHeight, or rows will overlap the header text.
     */
    private void drawDetailPanelContent(MudClientGraphics g, EventEntry st) {
        int ty = detailY + INNER + 6 - detailScroll;
        if (st == null) {
            g.drawColoredString(detailX + 4, ty, "No event selected.", 0, TEXT_DIM, 0);
            return;
        }
        g.drawColoredString(detailX + 4, ty, st.name, 1, TEXT_GOLD, 0);
        ty += DETAIL_TEXT_LINE_H + 2;
        if (st.category != null && st.category.length() > 0) {
            g.drawColoredString(detailX + 4, ty, st.category, 0, TEXT_DIM, 0);
            ty += DETAIL_TEXT_LINE_H;
        }
        if (st.status != null && st.status.length() > 0) {
            g.drawColoredString(detailX + 4, ty, st.status, 0, statusColor(st.status), 0);
            ty += DETAIL_TEXT_LINE_H;
        }
        if (st.preview != null && st.preview.length() > 0) {
            g.drawColoredString(detailX + 4, ty, trimToWidth(st.preview, 40), 0, TEXT, 0);
            ty += DETAIL_TEXT_LINE_H;
        }
        for (int i = 0; i < detailLines.size(); i++) {
            g.drawColoredString(detailX + 4, ty, trimToWidth(detailLines.get(i), 42), 0, TEXT, 0);
            ty += DETAIL_TEXT_LINE_H - 1;
        }
        if (detailLines.isEmpty() && detailActions.isEmpty() && (st.preview == null || st.preview.length() == 0)) {
            g.drawColoredString(detailX + 4, ty, "Choose an action or Details for live info.", 0, TEXT_DIM, 0);
        }

        boolean inFlight = requestInFlight;
        // Characters per wrapped line, assuming about 6 px per character. Example: detailW 300
        // gives (300 - 12 - 5 - 4) / 6 = 46; very narrow panels still wrap at 18.
        int wrapChars = Math.max(18, (detailW - INNER * 2 - SCROLL_W - 4) / 6);

        for (int i = 0; i < detailSectionHeaders.size(); i++) {
            DetailSectionHeader header = detailSectionHeaders.get(i);
            int sy = detailY + header.contentY - detailScroll;
            // Storing the on-screen y here is what lets header clicks in handlePointer land on the
            // drawn position.
            header.y = sy;
            if (sy + header.h < detailY || sy > detailY + detailH) {
                continue;
            }
            boolean hover = inBox(header.x, sy, header.w, header.h);
            if (hover) {
                g.drawBox(header.x, sy, header.w, header.h, ROW_HOVER);
            }
            String toggle = header.expanded ? "- " : "+ ";
            g.drawColoredString(header.x + 2, sy + 12, trimToWidth(toggle + header.section, wrapChars), 0, TEXT_GOLD, 0);
        }

        for (int i = 0; i < detailActions.size(); i++) {
            DetailActionEntry da = detailActions.get(i);
            if (!da.visible) {
                continue;
            }
            int sy = detailY + da.contentY - detailScroll;
            if (sy + da.h < detailY || sy > detailY + detailH) {
                continue;
            }
            if (isInfoOnlyDetail(da)) {
                drawInfoDetailRow(g, da, sy, wrapChars);
                da.y = sy;
            } else {
                int bh = da.buttonH > 0 ? da.buttonH : da.h;
                // A row draws as enabled only if the server enabled it, it has an action, and no
                // request is in flight.
                boolean enabled = da.enabled && !inFlight && da.action.length() > 0;
                boolean hover = enabled && inBox(da.x, sy, da.w, bh);
                int bg = !enabled ? BTN_OFF : hover ? BTN_HOVER : BTN_BG;
                int fg = !enabled ? TEXT_OFF : da.style == 'd' ? TEXT_ERR : TEXT;
                g.drawBox(da.x, sy, da.w, bh, bg);
                g.drawBoxBorder(da.x, da.w, sy, bh, enabled ? BORDER_DIM : 0x333333);
                drawWrappedDetailLabel(g, da, sy, bh, wrapChars, fg);
                // Subtitle lines start one text line below the button bottom, inside the extra
                // height measureDetailRowHeight reserved.
                if (da.line2 != null && da.line2.length() > 0) {
                    int sub = sy + bh + DETAIL_TEXT_LINE_H;
                    List<String> sub2 = wrapText(da.line2, wrapChars);
                    for (int s = 0; s < sub2.size(); s++) {
                        g.drawColoredString(da.x + 2, sub, sub2.get(s), 0, TEXT_DIM, 0);
                        sub += DETAIL_TEXT_LINE_H;
                    }
                }
                da.y = sy;
            }
        }
    }

    private static boolean isInfoOnlyDetail(DetailActionEntry da) {
        return da != null && da.style == 't';
    }

    /**
     * Text-only rows: line1 is trimmed to a single line and line2 wraps, both starting one line
     * below the row top.
     */
    private void drawInfoDetailRow(MudClientGraphics g, DetailActionEntry da, int sy, int wrapChars) {
        int tx = da.x + 2;
        int ty = sy + DETAIL_TEXT_LINE_H;
        if (da.line1 != null && da.line1.length() > 0) {
            g.drawColoredString(tx, ty, trimToWidth(da.line1, wrapChars), 0, TEXT, 0);
            ty += DETAIL_TEXT_LINE_H;
        }
        if (da.line2 != null && da.line2.length() > 0) {
            List<String> sub2 = wrapText(da.line2, wrapChars);
            for (int s = 0; s < sub2.size(); s++) {
                g.drawColoredString(tx, ty, sub2.get(s), 0, TEXT_DIM, 0);
                ty += DETAIL_TEXT_LINE_H;
            }
        }
    }

    /**
     * A one-line label sits near the button bottom; longer labels stack from the top at
     * DETAIL_TEXT_LINE_H spacing, which measureDetailButtonHeight already sized the button for.
     */
    private void drawWrappedDetailLabel(MudClientGraphics g, DetailActionEntry da, int sy, int bh, int wrapChars, int fg) {
        List<String> lines = wrapText(da.line1 == null ? "" : da.line1, wrapChars);
        if (lines.isEmpty()) {
            return;
        }
        if (lines.size() == 1) {
            g.drawColoredString(da.x + 3, sy + bh - 5, lines.get(0), 0, fg, 0);
            return;
        }
        int ty = sy + DETAIL_TEXT_LINE_H;
        for (int i = 0; i < lines.size(); i++) {
            g.drawColoredString(da.x + 3, ty, lines.get(i), 0, fg, 0);
            ty += DETAIL_TEXT_LINE_H;
        }
    }

    /**
     * Clicks on the in-window form: Run submits, Cancel or a click outside closes, a field box
     * takes focus, and every click is consumed once the form definition is present.
     */
    private void handleFormPointer() {
        if (!isActivationClick()) {
            return;
        }
        if (shouldIgnoreOpeningClick()) {
            consume();
            return;
        }
        if (formDef == null) {
            closeForm();
            consume();
            return;
        }
        int fields = formDef.fieldLabels.length;
        int w = Math.min(320, windowW - 16);
        int h = 56 + fields * 28 + 24;
        int bx = x + (windowW - w) / 2;
        int by = y + Math.max(4, (windowH - h) / 2);
        int btnY = by + h - 24;
        int okX = bx + w / 2 - 78;
        int cancelX = bx + w / 2 + 6;
        consume();
        if (inBox(okX, btnY, 72, STATUS_H)) {
            submitForm();
            return;
        }
        if (inBox(cancelX, btnY, 72, STATUS_H)) {
            closeForm();
            return;
        }
        if (!inBox(bx, by, w, h)) {
            closeForm();
            return;
        }
        int fy = by + 24;
        for (int i = 0; i < fields; i++) {
            if (inBox(bx + 8, fy + 12, w - 16, 14)) {
                formFocus = i;
                return;
            }
            fy += 28;
        }
    }

    /**
     * Starts collecting fields through the item-X prompt rather than the in-window form: any shown
     * form or confirm is hidden, every value starts empty, and field 0 is prompted. Definitions
     * without field labels are ignored.
     */
    private void openForm(EventTalismanActionMap.FormDef def) {
        if (def == null || def.fieldLabels == null || def.fieldLabels.length == 0) {
            return;
        }
        searchFocused = false;
        confirmVisible = false;
        formVisible = false;
        formDef = null;
        formFocus = 0;
        pendingInputForm = def;
        pendingInputValues = new String[def.fieldLabels.length];
        for (int i = 0; i < pendingInputValues.length; i++) {
            pendingInputValues[i] = "";
        }
        pendingInputField = 0;
        promptPendingFormField();
    }

    /** Opens the item-X text modal for the next pending form field. */
    private void promptPendingFormField() {
        // An out-of-range field index ends the collection quietly by clearing the pending state.
        if (pendingInputForm == null || pendingInputValues == null
            || pendingInputField < 0 || pendingInputField >= pendingInputValues.length) {
            clearPendingFormInput();
            return;
        }
        String formTitle = pendingInputForm.title != null ? pendingInputForm.title : "Enter value";
        String fieldLabel = pendingInputForm.fieldLabels[pendingInputField];
        if (fieldLabel == null || fieldLabel.length() == 0) {
            fieldLabel = "Value";
        }
        // The prompt shows the form title and field label; the stored value for this field is
        // passed along too, so a re-prompt after a failed minutes check carries what was typed.
        String[] items = new String[]{formTitle, fieldLabel + " — type here, then OK"};
        String preset = pendingInputValues[pendingInputField];
        if (preset == null) {
            preset = "";
        }
        responseKind = "ok";
        responseText = "Type " + fieldLabel + " and press OK (Cancel aborts).";
        mc.showItemModX(items, InputXAction.EVENT_TALISMAN_FORM, true, preset);
    }

    /**
     * Callback for the item-X prompt. Stores the trimmed text, re-prompts the same field if a
     * timer form fails the minutes check, and otherwise moves to the next field; after the last
     * field the values become formValues and are submitted. Does nothing if no form is being
     * collected.
     */
    public void onFormFieldEntered(String text) {
        if (pendingInputForm == null || pendingInputValues == null) {
            return;
        }
        String clean = text != null ? text.trim() : "";
        if (pendingInputField >= 0 && pendingInputField < pendingInputValues.length) {
            pendingInputValues[pendingInputField] = clean;
        }
        if (isFightArenaTimerForm(pendingInputForm)
            && !validateFightArenaTimerMinutes(clean)) {
            promptPendingFormField();
            return;
        }
        pendingInputField++;
        if (pendingInputField < pendingInputValues.length) {
            promptPendingFormField();
            return;
        }
        // The values array is handed to formValues before clearPendingFormInput replaces the
        // pending field with a new empty array, so the typed values survive.
        formDef = pendingInputForm;
        formValues = pendingInputValues;
        clearPendingFormInput();
        /* submitForm re-validates timer minutes before the command is built. */
        submitForm();
    }

    /**
     * Aborting the prompt drops every value typed so far for this form.
     */
    public void onFormFieldCancelled() {
        clearPendingFormInput();
        responseKind = "ok";
        responseText = "Form cancelled.";
    }

    private void clearPendingFormInput() {
        pendingInputForm = null;
        pendingInputValues = new String[0];
        pendingInputField = 0;
    }

    private void closeForm() {
        formVisible = false;
        formDef = null;
        formValues = new String[0];
        formFocus = 0;
        clearPendingFormInput();
    }

    /**
     * Re-checks timer minutes; on failure the form restarts through the item-X prompt, with the
     * earlier values copied back when the field count still matches. On success formDef builds the
     * command string, and a blank result sends nothing.
     */
    private void submitForm() {
        if (formDef == null) {
            closeForm();
            return;
        }
        if (!validateFightArenaTimerForm()) {
            EventTalismanActionMap.FormDef def = formDef;
            String[] prev = formValues;
            closeForm();
            openForm(def);
            if (prev != null && pendingInputValues != null && prev.length == pendingInputValues.length) {
                System.arraycopy(prev, 0, pendingInputValues, 0, prev.length);
            }
            return;
        }
        String action = formDef.buildAction(formValues);
        closeForm();
        if (action != null && action.length() != 0) {
            sendAction(action, true);
        }
    }

    /**
     * Timer forms whose first field is a minute count; onFormFieldEntered checks every field of
     * these forms, while submitForm checks only field 0.
     */
    private static boolean isFightArenaTimerForm(EventTalismanActionMap.FormDef def) {
        if (def == null || def.id == null) {
            return false;
        }
        return "fight-arena:addtime".equals(def.id)
            || "fight-arena:settime".equals(def.id)
            || "boxing:addtime".equals(def.id)
            || "boxing:settime".equals(def.id)
            || "deathmatch:addtime".equals(def.id)
            || "deathmatch:settime".equals(def.id);
    }

    /**
     * Accepts digits only, so signs, inner spaces and decimals fail. Example: "007" passes as 7,
     * "0" fails the at-least-1 check, and "99999999999" overflows parseInt and gets the
     * whole-number message. Each failure writes its reason to the status line.
     */
    private boolean validateFightArenaTimerMinutes(String raw) {
        String v = raw != null ? raw.trim() : "";
        if (v.length() == 0) {
            responseKind = "err";
            responseText = "Enter a positive whole number of minutes.";
            return false;
        }
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9') {
                responseKind = "err";
                responseText = "Minutes must be a positive whole number (no decimals or text).";
                return false;
            }
        }
        try {
            int minutes = Integer.parseInt(v);
            if (minutes < 1) {
                responseKind = "err";
                responseText = "Minutes must be at least 1.";
                return false;
            }
        } catch (NumberFormatException ex) {
            responseKind = "err";
            responseText = "Minutes must be a positive whole number.";
            return false;
        }
        return true;
    }

    /**
     * Applies the same rules as validateFightArenaTimerMinutes to field 0 of the current formDef;
     * forms with other ids always pass.
     */
    private boolean validateFightArenaTimerForm() {
        if (formDef == null || formDef.id == null) {
            return true;
        }
        String id = formDef.id;
        if (!"fight-arena:addtime".equals(id)
            && !"fight-arena:settime".equals(id)
            && !"boxing:addtime".equals(id)
            && !"boxing:settime".equals(id)
            && !"deathmatch:addtime".equals(id)
            && !"deathmatch:settime".equals(id)) {
            return true;
        }
        String raw = formValues != null && formValues.length > 0 && formValues[0] != null
            ? formValues[0].trim() : "";
        if (raw.length() == 0) {
            responseKind = "err";
            responseText = "Enter a positive whole number of minutes.";
            return false;
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < '0' || c > '9') {
                responseKind = "err";
                responseText = "Minutes must be a positive whole number (no decimals or text).";
                return false;
            }
        }
        try {
            int minutes = Integer.parseInt(raw);
            if (minutes < 1) {
                responseKind = "err";
                responseText = "Minutes must be at least 1.";
                return false;
            }
        } catch (NumberFormatException ex) {
            responseKind = "err";
            responseText = "Minutes must be a positive whole number.";
            return false;
        }
        return true;
    }

    /**
     * Form actions open the field prompt, destructive actions (by the action map or a 'd' style)
     * wait in the confirm dialog, and the rest are sent at once with the busy status.
     */
    private void triggerDetailAction(DetailActionEntry da) {
        if (requestInFlight || da == null || !da.enabled || da.action == null || da.action.length() == 0) {
            return;
        }
        if (EventTalismanActionMap.isFormAction(da.action)) {
            openForm(EventTalismanActionMap.formFor(EventTalismanActionMap.formIdFromAction(da.action)));
            return;
        }
        EventEntry st = findEvent(selectedId);
        if (EventTalismanActionMap.isDestructiveAction(da.action) || da.style == 'd') {
            confirmTitle = EventTalismanActionMap.confirmTitleFor(da.action, st != null ? st.name : "event");
            confirmDetail = "Server must confirm before status changes.";
            confirmAction = da.action;
            confirmVisible = true;
            return;
        }
        sendAction(da.action, true);
    }

    /**
     * Switching events keeps only collapse keys for the new event, swaps in local default detail
     * rows until the server page arrives, resets detail scroll, and sends hub:select unless a
     * request is pending. Reselecting the same event only refills rows when the list is empty.
     */
    private void selectEvent(String eventId, boolean notifyServer) {
        if (eventId == null || eventId.length() == 0) {
            return;
        }
        boolean changed = selectedId == null || !selectedId.equals(eventId);
        selectedId = eventId;
        detailScroll = 0;
        if (changed) {
            clearCollapsedDetailSectionsForOtherEvents();
            detailActions.clear();
            detailSectionHeaders.clear();
            detailLines.clear();
            applyDetailActionFallback(eventId);
        } else if (detailActions.isEmpty()) {
            applyDetailActionFallback(eventId);
        }
        rebuildActionButtons();
        rebuildDetailLayout();
        if (notifyServer && changed && !requestInFlight) {
            sendAction("hub:select:" + eventId, false);
        }
    }

    /**
     * Maps a bottom-button kind to a server command: the event's own action string first, then the
     * action-map binding. A false can* flag returns silently. Stop is always confirmed, other
     * commands only when the action map marks them destructive, and refresh works even with no
     * event selected.
     */
    private void triggerAction(String action) {
        if (requestInFlight) {
            responseKind = "busy";
            responseText = "Wait — previous request still in flight.";
            return;
        }
        EventEntry st = findEvent(selectedId);
        if (st == null && !"refresh".equals(action)) {
            responseKind = "err";
            responseText = "No event selected.";
            return;
        }
        String server = "";
        boolean destructive = false;
        if ("start".equals(action)) {
            if (!st.canStart) {
                return;
            }
            server = firstNonEmpty(st.startAction, mapAction(st.id, "start"));
        } else if ("stop".equals(action)) {
            if (!st.canStop) {
                return;
            }
            server = firstNonEmpty(st.stopAction, mapAction(st.id, "stop"));
            destructive = true;
        } else if ("pause".equals(action)) {
            if (!st.canPause) {
                return;
            }
            server = firstNonEmpty(st.pauseAction, mapAction(st.id, "pause"));
        } else if ("resume".equals(action)) {
            if (!st.canResume) {
                return;
            }
            server = firstNonEmpty(st.resumeAction, mapAction(st.id, "resume"));
        } else if ("details".equals(action)) {
            if (!st.canDetails) {
                return;
            }
            server = firstNonEmpty(st.detailsAction, mapAction(st.id, "details"));
        } else if ("refresh".equals(action)) {
            server = "hub:refresh:" + (selectedId != null ? selectedId : "");
        }
        if (server == null || server.length() == 0) {
            responseKind = "err";
            responseText = "No server action mapped for " + action + ".";
            return;
        }
        if (destructive || EventTalismanActionMap.isDestructiveAction(server)) {
            confirmTitle = EventTalismanActionMap.confirmTitleFor(server, st != null ? st.name : "event");
            confirmDetail = "Server must confirm before status changes.";
            confirmAction = server;
            confirmVisible = true;
            return;
        }
        sendAction(server, true);
    }

    /**
     * A trailing ":ask" in any case becomes ":confirm", so "x:stop:ask" is sent as
     * "x:stop:confirm"; other actions go unchanged. For actions shorter than 4 characters
     * regionMatches returns false.
     */
    private void acceptConfirm() {
        confirmVisible = false;
        String action = confirmAction;
        confirmAction = "";
        if (action == null || action.length() == 0) {
            return;
        }
        if (action.regionMatches(true, action.length() - 4, ":ask", 0, 4)) {
            action = action.substring(0, action.length() - 4) + ":confirm";
        }
        sendAction(action, true);
    }

    /**
     * Single exit for server commands. "cancel" and "close" only close the window locally. An
     * action starting with "::" is sent as a raw command without the eventtalisman prefix and
     * without marking a request in flight. Everything else sets requestInFlight and is sent as
     * "eventtalisman select <action>".
     */
    private void sendAction(String action, boolean showBusy) {
        if (action == null || action.length() == 0) {
            return;
        }
        if ("cancel".equalsIgnoreCase(action) || "close".equalsIgnoreCase(action)) {
            close();
            return;
        }
        if (requestInFlight) {
            responseKind = "busy";
            responseText = "Ignored duplicate click — request already pending.";
            consume();
            return;
        }
        String trimmed = action.trim();
        if (trimmed.startsWith("::")) {
            String staffCmd = trimmed.substring(2).trim();
            if (staffCmd.length() != 0) {
                consume();
                responseKind = "info";
                responseText = "Sent: " + trimmed;
                mc.sendCommandString(staffCmd);
            }
            return;
        }
        requestInFlight = true;
        requestStartedAt = System.currentTimeMillis();
        pendingAction = action;
        if (showBusy) {
            responseKind = "busy";
            responseText = "Requesting: " + action + " …";
        }
        consume();
        mc.sendCommandString("eventtalisman select " + action);
    }

    /**
     * Called for every accepted marker page; an empty response text is replaced with "Ready." so
     * the status line never goes blank.
     */
    private void clearRequestStateFromServer() {
        requestInFlight = false;
        pendingAction = "";
        if (responseText == null || responseText.length() == 0) {
            responseKind = "info";
            responseText = "Ready.";
        }
        if (Config.isAndroid()) {
            retireOpeningTouch();
        }
    }

    /**
     * Called from handlePointer, so the timeout only fires on frames where pointer handling runs;
     * after 10 s the busy flag clears and the status names the lost command.
     */
    private void expireRequestIfNeeded() {
        if (!requestInFlight) {
            return;
        }
        if (System.currentTimeMillis() - requestStartedAt > REQUEST_TIMEOUT_MS) {
            requestInFlight = false;
            responseKind = "err";
            responseText = "No server response for: " + pendingAction;
            pendingAction = "";
        }
    }

    /**
     * Rows are tab-separated and keyed by their first character: P title, H selected id, E event,
     * D detail line, S section for following A rows, A detail action, R response, N close label.
     * Rows with too few fields are skipped. Defaults are seeded first, so a page with no E rows
     * keeps the seeded events.
     */
    private void parseHubPage(String[] lines) {
        seedDefaultEvents();
        List<EventEntry> parsed = new ArrayList<EventEntry>();
        detailLines.clear();
        detailActions.clear();
        responseKind = "info";
        responseText = "Ready.";
        List<DetailActionEntry> parsedActions = new ArrayList<DetailActionEntry>();
        String hubSelected = "";
        String currentSection = "";

        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line == null || line.length() == 0) {
                continue;
            }
            char kind = line.charAt(0);
            String[] part = line.split("\t", -1);
            if (part.length < 1) {
                continue;
            }
            if (kind == 'P' && part.length >= 3) {
                title = safe(part, 2);
                if (title.length() == 0) {
                    title = "Event Talisman";
                }
            } else if (kind == 'H' && part.length >= 2) {
                hubSelected = safe(part, 1).toLowerCase(Locale.ENGLISH);
            } else if (kind == 'E' && part.length >= 11) {
                EventEntry entry = new EventEntry();
                // Ids are lowercased to match findEvent, which lowercases its argument before
                // comparing.
                entry.id = safe(part, 1).toLowerCase(Locale.ENGLISH);
                entry.category = safe(part, 2);
                entry.name = safe(part, 3);
                entry.status = safe(part, 4);
                // Capability flags by position: start, stop, pause, resume, details. Example:
                // "1100" enables start and stop, disables pause and resume, and leaves details on
                // because the string is shorter than 5.
                String caps = safe(part, 5);
                entry.canStart = capAt(caps, 0);
                entry.canStop = capAt(caps, 1);
                entry.canPause = capAt(caps, 2);
                entry.canResume = capAt(caps, 3);
                entry.canDetails = caps.length() < 5 || capAt(caps, 4);
                entry.startAction = safe(part, 6);
                entry.stopAction = safe(part, 7);
                entry.pauseAction = safe(part, 8);
                entry.resumeAction = safe(part, 9);
                entry.detailsAction = safe(part, 10);
                entry.preview = part.length > 11 ? safe(part, 11) : "";
                mergeDefaults(entry);
                parsed.add(entry);
            } else if (kind == 'D' && part.length >= 2) {
                detailLines.add(safe(part, 1));
            } else if (kind == 'S' && part.length >= 2) {
                currentSection = safe(part, 1);
            } else if (kind == 'A' && part.length >= 6) {
                DetailActionEntry da = new DetailActionEntry();
                da.action = safe(part, 1);
                da.line1 = safe(part, 2);
                da.line2 = safe(part, 3);
                da.enabled = !"0".equals(safe(part, 4));
                String styleStr = safe(part, 5);
                da.style = styleStr.length() > 0 ? styleStr.charAt(0) : 'n';
                // An A row's own section field at index 6 overrides the section from the last S
                // row.
                String sec = part.length > 6 && safe(part, 6).length() > 0 ? safe(part, 6) : "";
                da.section = sec.length() > 0 ? sec : currentSection;
                parsedActions.add(da);
            } else if (kind == 'R' && part.length >= 3) {
                responseKind = safe(part, 1);
                responseText = safe(part, 2);
            } else if (kind == 'N' && part.length >= 3) {
                String lab = safe(part, 2);
                closeLabel = lab.length() > 0 ? lab : "Close";
            }
        }
        if (!parsed.isEmpty()) {
            events.clear();
            events.addAll(parsed);
            ensureRequiredEventsPresent();
        }
        // An H row overrides selectedId here; applyServerMessage may still restore the user's
        // previous pick afterwards.
        if (hubSelected.length() > 0) {
            selectedId = hubSelected;
        }
        // Without A rows the detail panel falls back to local defaults; server rows pass through
        // isSuppressedHubDetailAction the same way the fallback does, and owner toggles are
        // re-inserted after filtering.
        if (parsedActions.isEmpty()) {
            applyDetailActionFallback(selectedId);
        } else {
            for (int pi = 0; pi < parsedActions.size(); pi++) {
                DetailActionEntry pa = parsedActions.get(pi);
                if (EventTalismanActionMap.isSuppressedHubDetailAction(pa.action, pa.section)) {
                    continue;
                }
                detailActions.add(pa);
            }
            syncOwnerAutopayActions();
        }
        rebuildDetailLayout();
        if (Config.isAndroid()) {
            retireOpeningTouch();
        }
    }

    /**
     * Appends the action-map defaults for eventId without clearing detailActions, so callers clear
     * first. Definitions with an empty action become disabled text-only rows with style 't', and
     * deathmatch events drop their subtitles.
     */
    private void applyDetailActionFallback(String eventId) {
        List<EventTalismanActionMap.DetailAction> defs = EventTalismanActionMap.detailActionsFor(eventId);
        for (int i = 0; i < defs.size(); i++) {
            EventTalismanActionMap.DetailAction def = defs.get(i);
            if (EventTalismanActionMap.isSuppressedHubDetailAction(def.action, def.section)) {
                continue;
            }
            DetailActionEntry entry = new DetailActionEntry();
            entry.section = def.section;
            entry.action = def.action;
            entry.line1 = def.label;
            entry.line2 = EventTalismanActionMap.isDeathmatchHubEvent(eventId) ? "" : def.subtitle;
            entry.enabled = def.action.length() > 0;
            if (def.action.length() == 0) {
                entry.style = 't';
                entry.enabled = false;
            } else {
                entry.style = def.destructive ? 'd' : 'n';
            }
            detailActions.add(entry);
        }
        syncOwnerAutopayActions();
    }

    /** Owner-only: auto-pay toggles inserted after the arena rows for fight-arena and boxing. */
    private void syncOwnerAutopayActions() {
        // Removing first keeps the two toggles from piling up, since this runs after every parse
        // and every fallback.
        removeOwnerAutopayActions();
        boolean contextOk = selectedId != null
            && ("fight-arena".equalsIgnoreCase(selectedId.trim())
            || "boxing".equalsIgnoreCase(selectedId.trim()));
        boolean owner = mc != null && mc.localPlayer != null && mc.localPlayer.isOwner();
        if (!contextOk || !owner) {
            return;
        }
        // insertAt ends just after the first run of arena or prize rows, and the scan stops at the
        // first non-matching row after that run. Example: rows [Info, Arenas A, Arenas B, Misc]
        // give insertAt 3, so the toggles land at indexes 3 and 4. With no match they go to the
        // top.
        int insertAt = 0;
        boolean arenaRowFound = false;
        for (int i = 0; i < detailActions.size(); i++) {
            DetailActionEntry da = detailActions.get(i);
            if (da == null) {
                continue;
            }
            String sec = da.section != null ? da.section : "";
            String actionLc = da.action != null ? da.action.toLowerCase(Locale.ENGLISH) : "";
            boolean sectionMatch = sec.equalsIgnoreCase("Arenas")
                || sec.equalsIgnoreCase("Manual Reward Fights")
                || sec.equalsIgnoreCase("Manual Reward Events");
            boolean prizesAction = actionLc.contains("open 3s")
                || actionLc.contains("open combat123")
                || actionLc.contains("open 123s")
                || actionLc.contains("open ono123")
                || actionLc.contains("open 37mage")
                || actionLc.contains("open maxmage")
                || actionLc.contains("open mageflats")
                || actionLc.equals("fight-arena:cmd:prizes")
                || actionLc.endsWith(":prizes");
            if (sectionMatch || prizesAction) {
                arenaRowFound = true;
                insertAt = i + 1;
                continue;
            }
            if (arenaRowFound) {
                break;
            }
        }
        DetailActionEntry autoOn = new DetailActionEntry();
        autoOn.section = "Owner Auto-pay";
        autoOn.action = "fight-arena:cmd:autopayout on";
        autoOn.line1 = "Auto-pay ON";
        autoOn.line2 = "server pools pay at end (Owner)";
        autoOn.enabled = true;
        autoOn.style = 'n';
        DetailActionEntry autoOff = new DetailActionEntry();
        autoOff.section = "Owner Auto-pay";
        autoOff.action = "fight-arena:cmd:autopayout off";
        autoOff.line1 = "Auto-pay OFF";
        autoOff.line2 = "manual path / ::fa paynow (Owner)";
        autoOff.enabled = true;
        autoOff.style = 'n';
        detailActions.add(insertAt, autoOn);
        detailActions.add(insertAt + 1, autoOff);
    }

    /**
     * Walks backwards so removals do not shift indexes still to be visited.
     */
    private void removeOwnerAutopayActions() {
        for (int i = detailActions.size() - 1; i >= 0; i--) {
            DetailActionEntry da = detailActions.get(i);
            if (da == null) {
                continue;
            }
            boolean bySection = da.section != null && da.section.equalsIgnoreCase("Owner Auto-pay");
            boolean byAction = da.action != null && da.action.toLowerCase(Locale.ENGLISH).contains("autopayout");
            if (bySection || byAction) {
                detailActions.remove(i);
            }
        }
    }

    /**
     * Assigns contentY to each section header and visible row, starting below the measured header
     * block. A collapsed section keeps its header while its rows get visible false and zero
     * height. Content height is at least the header plus one action height, and detailScroll is
     * reclamped to it.
     */
    private void rebuildDetailLayout() {
        detailSectionHeaders.clear();
        int headerH = measureDetailHeaderHeight();
        int cy = headerH + 8;
        int wrapChars = Math.max(18, (detailW - INNER * 2 - SCROLL_W - 4) / 6);
        String lastSection = null;
        boolean sectionExpanded = true;
        for (int i = 0; i < detailActions.size(); i++) {
            DetailActionEntry da = detailActions.get(i);
            String sec = da.section != null ? da.section : "";
            if (sec.length() > 0 && !sec.equals(lastSection)) {
                sectionExpanded = !isDetailSectionCollapsed(sec);
                DetailSectionHeader sh = new DetailSectionHeader();
                sh.section = sec;
                sh.expanded = sectionExpanded;
                sh.contentY = cy;
                sh.x = detailX + INNER / 2;
                sh.w = Math.max(40, detailW - INNER - SCROLL_W - 4);
                sh.h = DETAIL_SECTION_H;
                detailSectionHeaders.add(sh);
                cy += DETAIL_SECTION_H;
                lastSection = sec;
            }
            if (sec.length() > 0 && !sectionExpanded) {
                da.visible = false;
                da.contentY = -1;
                da.h = 0;
                da.y = -1;
                continue;
            }
            da.visible = true;
            da.contentY = cy;
            da.x = detailX + INNER / 2;
            da.w = Math.max(40, detailW - INNER - SCROLL_W - 4);
            da.buttonH = measureDetailButtonHeight(da, wrapChars);
            da.h = measureDetailRowHeight(da, wrapChars);
            cy += da.h + DETAIL_ACTION_GAP;
        }
        int raw = cy + 8;
        totalDetailH = Math.max(headerH + DETAIL_ACTION_H, raw);
        detailScroll = clamp(detailScroll, 0, Math.max(0, totalDetailH - detailH));
    }

    /**
     * Keys combine the selected event and section, e.g. "boxing|Arenas", so collapsing a section
     * applies only to that event.
     */
    private String detailSectionKey(String section) {
        String sel = selectedId != null ? selectedId : "";
        return sel + "|" + (section != null ? section : "");
    }

    private boolean isDetailSectionCollapsed(String section) {
        return collapsedDetailSections.contains(detailSectionKey(section));
    }

    private void toggleDetailSectionExpanded(String section) {
        if (section == null || section.length() == 0) {
            return;
        }
        String key = detailSectionKey(section);
        if (collapsedDetailSections.contains(key)) {
            collapsedDetailSections.remove(key);
        } else {
            collapsedDetailSections.add(key);
        }
        rebuildDetailLayout();
    }

    /**
     * Keeps only keys that start with the current selectedId plus "|"; called after selectedId
     * changes so collapse state from other events is forgotten.
     */
    private void clearCollapsedDetailSectionsForOtherEvents() {
        if (selectedId == null || selectedId.length() == 0) {
            collapsedDetailSections.clear();
            return;
        }
        String prefix = selectedId + "|";
        List<String> stale = new ArrayList<String>();
        for (String key : collapsedDetailSections) {
            if (key == null || !key.startsWith(prefix)) {
                stale.add(key);
            }
        }
        for (int i = 0; i < stale.size(); i++) {
            collapsedDetailSections.remove(stale.get(i));
        }
    }

    /**
     * Must mirror the header drawing in drawDetailPanelContent. Example: category and status
     * present, no preview and two detail lines give 14 + 12 + 12 + 2 * 11 + 12 = 72; never less
     * than 28.
     */
    private int measureDetailHeaderHeight() {
        EventEntry st = findEvent(selectedId);
        int h = 14;
        if (st != null) {
            if (st.category != null && st.category.length() > 0) {
                h += DETAIL_TEXT_LINE_H;
            }
            if (st.status != null && st.status.length() > 0) {
                h += DETAIL_TEXT_LINE_H;
            }
            if (st.preview != null && st.preview.length() > 0) {
                h += DETAIL_TEXT_LINE_H;
            }
        }
        h += detailLines.size() * (DETAIL_TEXT_LINE_H - 1) + 12;
        return Math.max(28, h);
    }

    /**
     * At least DETAIL_ACTION_H. Example: a label wrapping to 2 lines gives max(20, 8 + 24) = 32;
     * text-only rows have no button and return 0.
     */
    private int measureDetailButtonHeight(DetailActionEntry da, int wrapChars) {
        if (isInfoOnlyDetail(da)) {
            return 0;
        }
        String label = da.line1 == null ? "" : da.line1;
        int lines = Math.max(1, wrapText(label, wrapChars).size());
        return Math.max(DETAIL_ACTION_H, 8 + lines * DETAIL_TEXT_LINE_H);
    }

    /**
     * Button height plus 2 px and the wrapped subtitle lines; text-only rows use their text lines
     * plus 4, at least 16. Example: a text row with line1 and a two-line line2 is 12 + 24 + 4 =
     * 40.
     */
    private int measureDetailRowHeight(DetailActionEntry da, int wrapChars) {
        if (isInfoOnlyDetail(da)) {
            int h = 0;
            if (da.line1 != null && da.line1.length() > 0) {
                h += DETAIL_TEXT_LINE_H;
            }
            if (da.line2 != null && da.line2.length() > 0) {
                h += Math.max(1, wrapText(da.line2, wrapChars).size()) * DETAIL_TEXT_LINE_H;
            }
            return Math.max(DETAIL_TEXT_LINE_H + 4, h + 4);
        }
        int h = measureDetailButtonHeight(da, wrapChars);
        if (da.line2 != null && da.line2.length() != 0) {
            int sub = Math.max(1, wrapText(da.line2, wrapChars).size());
            h += 2 + sub * DETAIL_TEXT_LINE_H;
        }
        return h;
    }

    private void parseLegacyPage(String[] lines) {
        legacyRows.clear();
        seedDefaultEvents();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if (line == null || line.length() == 0) {
                continue;
            }
            char kind = line.charAt(0);
            String[] part = line.split("\t", -1);
            if (kind == 'P' && part.length >= 3) {
                title = safe(part, 2);
            } else if (kind == 'I' && part.length >= 2) {
                LegacyRow row = new LegacyRow();
                row.kind = 'I';
                row.line1 = safe(part, 1);
                legacyRows.add(row);
                detailLines.add(safe(part, 1));
            } else if (kind == 'S' && part.length >= 2) {
                LegacyRow row = new LegacyRow();
                row.kind = 'S';
                row.line1 = safe(part, 1);
                legacyRows.add(row);
            } else if (kind == 'B' && part.length >= 6) {
                LegacyRow row = new LegacyRow();
                row.kind = 'B';
                row.action = safe(part, 1);
                row.line1 = safe(part, 2);
                row.line2 = safe(part, 3);
                row.enabled = !"0".equals(safe(part, 4));
                String styleStr = safe(part, 5);
                row.style = styleStr.length() > 0 ? styleStr.charAt(0) : 'n';
                legacyRows.add(row);
                mapLegacyButtonOntoEvent(row);
            } else if (kind == 'N' && part.length >= 3) {
                legacyBackAction = safe(part, 1);
                String lab = safe(part, 2);
                closeLabel = lab.length() > 0 ? lab : "Close";
            }
        }
    }

    /**
     * Picks a target event by substring, in order: boxing or nav:fight-arena map to fight-arena,
     * then skill but not skilling or skillrare, then wilderness rares, then skilling. line2
     * becomes the status, and line1 is used only when the event has no name.
     */
    private void mapLegacyButtonOntoEvent(LegacyRow row) {
        if (row == null || row.action == null) {
            return;
        }
        String act = row.action.toLowerCase(Locale.ENGLISH);
        String eventId = null;
        if (act.contains("boxing") || "boxing".equals(act) || act.startsWith("nav:fight-arena")) {
            eventId = "fight-arena";
        } else if (act.contains("skill") && !act.contains("skilling") && !act.contains("skillrare")) {
            eventId = "skill";
        } else if (act.contains("wilderness-rare") || act.contains("wild:wild") || act.equals("nav:wilderness-rares")) {
            eventId = "wilderness-rares";
        } else if (act.contains("skilling") || act.equals("nav:skilling-rares")) {
            eventId = "skilling-rares";
        }
        if (eventId == null) {
            return;
        }
        EventEntry st = findEvent(eventId);
        if (st == null) {
            return;
        }
        if (row.line2 != null && row.line2.length() > 0) {
            st.status = row.line2;
        }
        if (row.line1 != null && row.line1.length() > 0 && st.name.length() == 0) {
            st.name = row.line1;
        }
    }

    /**
     * Replaces an empty or default "Ready." status with "Event hub ready.", keeping any other
     * message from the page.
     */
    private void applyLegacyStatusHints() {
        for (int i = 0; i < legacyRows.size(); i++) {
            LegacyRow row = legacyRows.get(i);
            if (row.kind == 'B') {
                mapLegacyButtonOntoEvent(row);
            }
        }
        if (responseText == null || responseText.length() == 0 || "Ready.".equals(responseText)) {
            responseKind = "info";
            responseText = "Event hub ready.";
        }
    }

    /** Intentionally empty: the server's event rows are kept as sent. */
    private void ensureRequiredEventsPresent() {
    }

    /**
     * One UNKNOWN-status entry per binding in EventTalismanActionMap.all(); a capability is on
     * when its action string is non-empty, and pause and resume share supportsPauseResume.
     */
    private void seedDefaultEvents() {
        events.clear();
        for (EventTalismanActionMap.Binding b : EventTalismanActionMap.all().values()) {
            EventEntry entry = new EventEntry();
            entry.id = b.eventId;
            entry.category = b.category;
            entry.name = b.displayName;
            entry.status = "UNKNOWN";
            entry.canStart = b.startAction.length() > 0;
            entry.canStop = b.stopAction.length() > 0;
            entry.canPause = b.supportsPauseResume;
            entry.canResume = b.supportsPauseResume;
            entry.canDetails = b.detailsAction.length() > 0;
            entry.startAction = b.startAction;
            entry.stopAction = b.stopAction;
            entry.pauseAction = b.pauseAction;
            entry.resumeAction = b.resumeAction;
            entry.detailsAction = b.detailsAction;
            events.add(entry);
        }
    }

    /**
     * Fills blanks from the binding, except category, which the binding always overrides when it
     * has one. Events with no binding are left as they are.
     */
    private void mergeDefaults(EventEntry entry) {
        EventTalismanActionMap.Binding b = EventTalismanActionMap.get(entry.id);
        if (b == null) {
            return;
        }
        if (b.category.length() > 0) {
            entry.category = b.category;
        }
        if (entry.name.length() == 0) {
            entry.name = b.displayName;
        }
        if (entry.startAction.length() == 0) {
            entry.startAction = b.startAction;
        }
        if (entry.stopAction.length() == 0) {
            entry.stopAction = b.stopAction;
        }
        if (entry.pauseAction.length() == 0) {
            entry.pauseAction = b.pauseAction;
        }
        if (entry.resumeAction.length() == 0) {
            entry.resumeAction = b.resumeAction;
        }
        if (entry.detailsAction.length() == 0) {
            entry.detailsAction = b.detailsAction;
        }
    }

    private void toggleCategoryExpanded(String categoryKey) {
        if (categoryKey == null || categoryKey.length() == 0) {
            return;
        }
        if (collapsedCategories.contains(categoryKey)) {
            collapsedCategories.remove(categoryKey);
        } else {
            collapsedCategories.add(categoryKey);
        }
        rebuildListRows();
    }

    /**
     * Groups are pre-seeded in CATEGORY_ORDER, so known categories keep that order, and empty
     * groups produce no header; unknown categories follow in first-seen order through the
     * LinkedHashMap. Events with no category go under Other.
     */
    private void rebuildListRows() {
        listRows.clear();
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ENGLISH);
        boolean hasQuery = query.length() > 0;
        Map<String, List<EventEntry>> groups = new LinkedHashMap<String, List<EventEntry>>();
        for (int i = 0; i < EventTalismanActionMap.CATEGORY_ORDER.length; i++) {
            groups.put(EventTalismanActionMap.CATEGORY_ORDER[i], new ArrayList<EventEntry>());
        }
        for (int i = 0; i < events.size(); i++) {
            EventEntry st = events.get(i);
            mergeDefaults(st);
            String cat = st.category != null && st.category.length() > 0 ? st.category : "Other";
            st.category = cat;
            // Search matches a substring of name, category, status and id joined and lowercased.
            // Example: query "live" matches any event whose status contains LIVE.
            if (hasQuery) {
                String hay = (st.name + " " + st.category + " " + st.status + " " + st.id).toLowerCase(Locale.ENGLISH);
                if (hay.indexOf(query) < 0) {
                    continue;
                }
            }
            List<EventEntry> bucket = groups.get(cat);
            if (bucket == null) {
                bucket = new ArrayList<EventEntry>();
                groups.put(cat, bucket);
            }
            bucket.add(st);
        }
        int cy = 0;
        for (Map.Entry<String, List<EventEntry>> catEntry : groups.entrySet()) {
            List<EventEntry> bucket = catEntry.getValue();
            if (bucket == null || bucket.isEmpty()) {
                continue;
            }
            String cat = catEntry.getKey();
            // An active search shows every matching group expanded regardless of collapse state.
            boolean expanded = hasQuery || !collapsedCategories.contains(cat);
            ListRow header = new ListRow();
            header.section = true;
            header.label = cat;
            header.categoryKey = cat;
            header.expanded = expanded;
            header.contentY = cy;
            header.height = ROW_H;
            listRows.add(header);
            cy += header.height;
            if (!expanded) {
                continue;
            }
            for (int j = 0; j < bucket.size(); j++) {
                EventEntry st = bucket.get(j);
                ListRow er = new ListRow();
                er.event = st;
                er.label = st.name;
                er.categoryKey = cat;
                er.contentY = cy;
                er.height = eventRowHeight(st);
                listRows.add(er);
                cy += er.height;
            }
        }
        // After the list changes, buttons and detail layout are rebuilt too, since both depend on
        // the selected event.
        totalListH = cy;
        listScroll = clamp(listScroll, 0, Math.max(0, cy - listH));
        rebuildActionButtons();
        rebuildDetailLayout();
    }

    /**
     * UNKNOWN and UNAVAILABLE in any case count as no status, so those rows stay at ROW_H and show
     * no status line.
     */
    private static boolean hasListStatus(EventEntry st) {
        if (st == null || st.status == null) {
            return false;
        }
        String s = st.status.trim();
        if (s.length() == 0) {
            return false;
        }
        String u = s.toUpperCase(Locale.ENGLISH);
        return !"UNKNOWN".equals(u) && !"UNAVAILABLE".equals(u);
    }

    private static int eventRowHeight(EventEntry st) {
        return hasListStatus(st) ? EVENT_ROW_H : ROW_H;
    }

    /**
     * These event ids use only detail-panel actions, so they get no bottom buttons and layout
     * drops the button strip. Enabled states are fixed at rebuild time, which layout repeats every
     * frame.
     */
    private void rebuildActionButtons() {
        actionBtns.clear();
        EventEntry st = findEvent(selectedId);
        if (st != null && ("fight-arena".equalsIgnoreCase(st.id) || "boxing".equalsIgnoreCase(st.id)
            || "skill".equalsIgnoreCase(st.id) || "skilling-rares".equalsIgnoreCase(st.id)
            || "wilderness-rares".equalsIgnoreCase(st.id) || "reloads".equalsIgnoreCase(st.id))) {
            return;
        }
        boolean inFlight = requestInFlight;
        addActionBtn("Start", "start", st != null && st.canStart && !inFlight);
        addActionBtn("Stop", "stop", st != null && st.canStop && !inFlight);
        addActionBtn("Pause", "pause", st != null && st.canPause && !inFlight);
        addActionBtn("Resume", "resume", st != null && st.canResume && !inFlight);
        addActionBtn("Refresh", "refresh", !inFlight);
        addActionBtn("Details", "details", st != null && st.canDetails && !inFlight);
    }

    private void addActionBtn(String label, String kind, boolean enabled) {
        ActionBtn btn = new ActionBtn();
        btn.label = label;
        btn.kind = kind;
        btn.enabled = enabled;
        actionBtns.add(btn);
    }

    /**
     * Example on a 512 by 346 desktop area: windowW = min(508, 500) = 500, windowH = min(318, 334)
     * = 318, x = 6, y = 14, and the list is min(168, 166) = 166 px wide.
     */
    private void layout() {
        boolean android = Config.isAndroid();
        windowW = android ? ANDROID_W : DESKTOP_W;
        windowH = android ? ANDROID_H : DESKTOP_H;
        windowW = Math.min(windowW, Math.max(8, mc.getGameWidth() - 12));
        windowH = Math.min(windowH, Math.max(8, mc.getGameHeight() - 12));
        x = Math.max(0, (mc.getGameWidth() - windowW) / 2);
        y = Math.max(0, (mc.getGameHeight() - windowH) / 2);

        closeW = 44;
        closeH = 16;
        closeX = x + windowW - INNER - closeW;
        closeY = y + INNER + 1;

        searchX = x + INNER;
        searchY = y + TITLE_H + 10;
        searchW = windowW - INNER * 2;

        int listTop = y + TITLE_H + SEARCH_H + 14;
        // The button strip is reserved only if buttons exist from the previous rebuild; the status
        // bar always sits at the bottom.
        int buttonsTop = y + windowH - INNER - STATUS_H - (actionBtns.isEmpty() ? 0 : ACTION_H + 4);
        statusX = x + INNER;
        statusY = y + windowH - INNER - STATUS_H;
        statusW = windowW - INNER * 2;

        listX = x + INNER;
        listY = listTop;
        listInnerW = Math.min(LIST_W, windowW / 3);
        listH = Math.max(40, buttonsTop - listTop - 4);

        // The detail panel starts after the list, its scrollbar and a small gap, and runs to the
        // window's inner right edge.
        detailX = listX + listInnerW + SCROLL_W + 6;
        detailY = listTop;
        detailW = x + windowW - INNER - detailX;
        detailH = listH;

        int btnCount = Math.max(1, actionBtns.size());
        int btnGap = 3;
        int btnW = Math.max(48, (windowW - INNER * 2 - (btnCount - 1) * btnGap) / btnCount);
        int bx = x + INNER;
        for (int i = 0; i < actionBtns.size(); i++) {
            ActionBtn btn = actionBtns.get(i);
            btn.x = bx;
            btn.y = buttonsTop;
            btn.w = btnW;
            btn.h = ACTION_H;
            bx += btnW + btnGap;
        }
        // rebuildActionButtons creates fresh button objects, so their positions must be assigned
        // again after it runs.
        if (listRows.isEmpty()) {
            rebuildListRows();
        } else {
            rebuildActionButtons();
            rebuildDetailLayout();
            int rx = x + INNER;
            for (int i = 0; i < actionBtns.size(); i++) {
                ActionBtn btn = actionBtns.get(i);
                btn.x = rx;
                btn.y = buttonsTop;
                btn.w = btnW;
                btn.h = ACTION_H;
                rx += btnW + btnGap;
            }
        }
    }

    /**
     * Steps through event rows in display order, skipping headers and collapsed groups. If the
     * current selection is not visible, idx stays 0, so a down key selects the second visible
     * event. The result is clamped, not wrapped.
     */
    private void moveSelection(int delta) {
        List<EventEntry> selectable = new ArrayList<EventEntry>();
        for (int i = 0; i < listRows.size(); i++) {
            if (listRows.get(i).event != null) {
                selectable.add(listRows.get(i).event);
            }
        }
        if (selectable.isEmpty()) {
            return;
        }
        int idx = 0;
        for (int i = 0; i < selectable.size(); i++) {
            if (selectable.get(i).id.equals(selectedId)) {
                idx = i;
                break;
            }
        }
        idx = clamp(idx + delta, 0, selectable.size() - 1);
        selectEvent(selectable.get(idx).id, true);
        ensureListRowVisible(selectedId);
    }

    /**
     * Scrolls the minimum needed: up to the row's top, or down so the row's bottom meets the panel
     * bottom.
     */
    private void ensureListRowVisible(String eventId) {
        for (int i = 0; i < listRows.size(); i++) {
            ListRow row = listRows.get(i);
            if (row.event != null && row.event.id.equals(eventId)) {
                int rh = row.height > 0 ? row.height : ROW_H;
                if (row.contentY < listScroll) {
                    listScroll = row.contentY;
                } else if (row.contentY + rh > listScroll + listH) {
                    listScroll = row.contentY + rh - listH;
                }
                listScroll = clamp(listScroll, 0, Math.max(0, totalListH - listH));
                return;
            }
        }
    }

    /**
     * Both platforms step by ROW_H, 18 px per unit, so the page keys passing 3 move 54 px.
     */
    private void scrollListBy(int rows) {
        int step = Config.isAndroid() ? ROW_H : Math.max(12, ROW_H);
        listScroll = clamp(listScroll + rows * step, 0, Math.max(0, totalListH - listH));
    }

    /**
     * Detail scroll moves 12 px per unit on Android and 10 px on desktop.
     */
    private void scrollDetailBy(int rows) {
        int step = Config.isAndroid() ? 12 : 10;
        detailScroll = clamp(detailScroll + rows * step, 0, Math.max(0, totalDetailH - detailH));
    }

    private EventEntry findEvent(String eventId) {
        if (eventId == null) {
            return null;
        }
        String id = eventId.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < events.size(); i++) {
            if (id.equals(events.get(i).id)) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Any kind other than the five named ones returns the binding's refreshAction; an event with
     * no binding returns an empty string.
     */
    private String mapAction(String eventId, String kind) {
        EventTalismanActionMap.Binding b = EventTalismanActionMap.get(eventId);
        if (b == null) {
            return "";
        }
        if ("start".equals(kind)) {
            return b.startAction;
        }
        if ("stop".equals(kind)) {
            return b.stopAction;
        }
        if ("pause".equals(kind)) {
            return b.pauseAction;
        }
        if ("resume".equals(kind)) {
            return b.resumeAction;
        }
        if ("details".equals(kind)) {
            return b.detailsAction;
        }
        return b.refreshAction;
    }

    /**
     * While a request is pending the line shows the pending command and ignores the stored
     * response. Example: responseKind "err" with text "No event selected." gives "Error: No event
     * selected.".
     */
    private String buildStatusLine() {
        if (requestInFlight) {
            return "Busy: " + pendingAction;
        }
        String prefix = "";
        if ("ok".equalsIgnoreCase(responseKind)) {
            prefix = "OK: ";
        } else if ("err".equalsIgnoreCase(responseKind) || "error".equalsIgnoreCase(responseKind)) {
            prefix = "Error: ";
        } else if ("busy".equalsIgnoreCase(responseKind)) {
            prefix = "Busy: ";
        }
        return prefix + (responseText != null ? responseText : "");
    }

    private int statusLineColor() {
        if (requestInFlight || "busy".equalsIgnoreCase(responseKind)) {
            return TEXT_BUSY;
        }
        if ("ok".equalsIgnoreCase(responseKind)) {
            return TEXT_OK;
        }
        if ("err".equalsIgnoreCase(responseKind) || "error".equalsIgnoreCase(responseKind)) {
            return TEXT_ERR;
        }
        return TEXT_DIM;
    }

    /**
     * Off words are checked first because INACTIVE contains ACTIVE. Example: "INACTIVE" draws red,
     * "LIVE" green, and "UNKNOWN" dim.
     */
    private static int statusColor(String status) {
        if (status == null) {
            return TEXT_DIM;
        }
        String upper = status.toUpperCase(Locale.ENGLISH);
        if (upper.contains("OFF") || upper.contains("INACTIVE") || upper.contains("IDLE") || upper.contains("STOPPED")) {
            return TEXT_ERR;
        }
        if (upper.contains("ON") || upper.contains("ACTIVE") || upper.contains("OPEN") || upper.contains("LIVE")) {
            return TEXT_OK;
        }
        return TEXT_DIM;
    }

    /**
     * Accepts 1, Y, y, T or t at the index; any other character or a string too short means false.
     */
    private static boolean capAt(String value, int index) {
        if (value == null || index < 0 || index >= value.length()) {
            return false;
        }
        char c = value.charAt(index);
        return c == '1' || c == 'Y' || c == 'y' || c == 'T' || c == 't';
    }

    /**
     * Missing or null fields read as empty, so the parsers never see null.
     */
    private static String safe(String[] part, int index) {
        return index < part.length && part[index] != null ? part[index] : "";
    }

    private static String firstNonEmpty(String a, String b) {
        return a != null && a.length() > 0 ? a : (b != null ? b : "");
    }

    /**
     * Cuts to maxChars including a three-dot suffix. Example: a 20-character name with maxChars 16
     * keeps 13 characters plus "...".
     */
    private static String trimToWidth(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        return text.length() <= maxChars ? text : text.substring(0, Math.max(0, maxChars - 3)) + "...";
    }

    /**
     * Breaks at the last space within w characters, or hard-cuts at w when that space is missing
     * or falls before w/3. Example: "Open the arena now please" with w 18 splits at the space at
     * index 18 into "Open the arena now" and "please". Null or empty text gives an empty list.
     */
    private static List<String> wrapText(String text, int wrapChars) {
        List<String> lines = new ArrayList<String>();
        if (text == null || text.length() == 0) {
            return lines;
        }
        String remaining = text;
        int w = Math.max(8, wrapChars);
        while (remaining.length() > w) {
            int cut = remaining.lastIndexOf(' ', w);
            if (cut < w / 3) {
                cut = w;
            }
            lines.add(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
        if (remaining.length() > 0) {
            lines.add(remaining);
        }
        return lines;
    }

    /**
     * Cursor blink: true for 500 ms, then false for the next 500.
     */
    private static boolean blink() {
        return (System.currentTimeMillis() / 500L) % 2L == 0L;
    }

    /**
     * On Android any non-zero click value counts as activation; on desktop only 1 does.
     */
    private boolean isActivationClick() {
        int mouseClick = mc.getMouseClick();
        if (mouseClick == 1) {
            return true;
        }
        return Config.isAndroid() && mouseClick != 0;
    }

    /**
     * Clears the pending click so the game does not also act on it; on Android the last-button
     * state is cleared as well.
     */
    private void consume() {
        mc.setMouseClick(0);
        if (Config.isAndroid()) {
            mc.lastMouseButtonDown = 0;
        }
    }

    /**
     * Besides consuming the click, on Android this drops the held-button state and asks the client
     * port to reset pointer input, so a touch already in progress when the modal opens or a page
     * arrives is not read as a new press.
     */
    private void retireOpeningTouch() {
        consume();
        if (Config.isAndroid()) {
            mc.currentMouseButtonDown = 0;
            if (mudclient.clientPort != null) {
                mudclient.clientPort.resetPointerInputForModalTransition();
            }
        }
    }

    /**
     * One-shot: the flag is cleared on the first call. It returns true only on Android, within 350
     * ms of opening, and with the pointer within 4 px of where it was when the window opened.
     */
    private boolean shouldIgnoreOpeningClick() {
        if (!ignoreOpeningClick) {
            return false;
        }
        ignoreOpeningClick = false;
        if (!Config.isAndroid()) {
            return false;
        }
        if (System.currentTimeMillis() - openedAtMs > OPENING_CLICK_GUARD_MS) {
            return false;
        }
        return Math.abs(mc.getMouseX() - openingMouseX) <= 4
            && Math.abs(mc.getMouseY() - openingMouseY) <= 4;
    }

    /**
     * Half-open test: the right and bottom edges count as outside the box.
     */
    private boolean inBox(int bx, int by, int bw, int bh) {
        int mx = mc.getMouseX();
        int my = mc.getMouseY();
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /**
     * Thumb length is proportional to the visible fraction, at least 10 px. Example: panel 200,
     * content 400 and offset 100 give maxScroll 200, thumb 100 and thumb top sy + 50. Nothing is
     * drawn when the content fits.
     */
    private void drawVScroll(MudClientGraphics g, int sx, int sy, int sh, int ct, int so) {
        int maxScroll = Math.max(0, ct - sh);
        if (maxScroll <= 0 || sh < 8) {
            return;
        }
        g.drawBox(sx, sy, SCROLL_W, sh, 0x2A2A2A);
        int th2 = Math.max(10, sh * sh / Math.max(1, ct));
        int ty2 = sy + (sh - th2) * so / maxScroll;
        g.drawBox(sx, ty2, SCROLL_W, th2, BORDER_DIM);
    }

    private void drawRivets(MudClientGraphics g) {
        g.drawBox(x + 2, y + 2, 3, 3, 0xD4B45A);
        g.drawBox(x + windowW - 5, y + 2, 3, 3, 0xD4B45A);
        g.drawBox(x + 2, y + windowH - 5, 3, 3, 0xD4B45A);
        g.drawBox(x + windowW - 5, y + windowH - 5, 3, 3, 0xD4B45A);
    }

    /**
     * Expects lo <= hi; callers pass Math.max(0, ...) as hi with lo 0, so that holds.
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
}
