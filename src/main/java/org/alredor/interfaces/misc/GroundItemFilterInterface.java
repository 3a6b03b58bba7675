package org.alredor.interfaces.misc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.core.Config;
import org.alredor.core.enumerations.MessageType;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;
import org.alredor.core.util.GroundItemVisibilityPreset;
import org.alredor.core.util.AlreDorClientLogger;

public final class GroundItemFilterInterface {

    private static final int WINDOW_WIDTH = 512;
    private static final int WINDOW_HEIGHT = 346;
    private static final int HEADER_HEIGHT = 22;
    private static final int TAB_Y_OFFSET = 26;
    private static final int TAB_HEIGHT = 20;
    private static final int TAB_WIDTH = 118;
    private static final int TAB_SPACING = 120;
    private static final int SEARCH_Y_OFFSET = 50;
    private static final int SEARCH_HEIGHT = 20;
    private static final int HINT_Y_OFFSET = 74;
    private static final int HINT_HEIGHT = 18;
    private static final int RULES_TOOLBAR_HEIGHT = 36;
    private static final int RULES_TOOLBAR_Y_OFFSET = 74;
    private static final int LIST_Y_OFFSET = 96;
    private static final int ROW_HEIGHT = 20;
    private static final int LIST_ROWS = 9;
    private static final int SCROLLBAR_X = 490;
    private static final int SCROLLBAR_WIDTH = 12;
    private static final int FOOTER_Y_OFFSET = 280;
    private static final int FOOTER_HEIGHT = 58;
    private static final int ROW_SHOW_X = 292;
    private static final int ROW_HIDE_X = 352;
    private static final int ROW_HIGHLIGHT_X = 412;
    private static final int ROW_ACTION_WIDTH = 56;
    private static final int ROW_HIGHLIGHT_WIDTH = 74;
    private static final int ROW_LABEL_X = 12;

    private static final int TAB_RULES = 0;
    private static final int TAB_RECENT = 1;
    private static final int TAB_ALL = 2;
    private static final int TAB_NPC = 3;

    private static final int ACTION_SHOW = 0;
    private static final int ACTION_HIDE = 1;
    private static final int ACTION_HIGHLIGHT = 2;

    private static final int HIGHLIGHT_LABEL_COLOR = 0x4FD2FF;

    private static final int MAX_SAVED_NPC_FILTERS = 128;
    private static final int RULES_CHIP_ALL = 0;
    private static final int RULES_CHIP_HIDDEN = 1;
    private static final int RULES_CHIP_HIGHLIGHTED = 2;
    private static final int RULES_CHIP_PATTERNS = 3;

    private static final String[] TAB_LABELS = {"Rules", "Recent", "All items", "Monsters"};
    private static final String[] RULES_CHIP_LABELS = {"All", "Hidden", "Highlighted", "Patterns"};

    private static final String ENABLED_KEY = "ground_item_filter_enabled_v1";
    private static final String MASTER_OFF_NOTE = "Filtering off: all items shown";
    private static final String NPC_FILTERS_KEY = "ground_item_filter_npc_v1";
    private static final String RULES_KEY = "ground_item_filter_rules_v1";
    private static final String EXCLUSIONS_KEY = "ground_item_filter_exclusions_v1";
    private static final String EXACT_HIDDEN_KEY = "ground_item_filter_exact_hidden_v1";
    private static final String HIGHLIGHT_KEY = "ground_item_filter_highlight_v1";
    private static final String[] PERSISTED_KEYS = {RULES_KEY, EXCLUSIONS_KEY, EXACT_HIDDEN_KEY, HIGHLIGHT_KEY,
        NPC_FILTERS_KEY, ENABLED_KEY};

    private static final long SAVE_ECHO_TIMEOUT_MILLIS = 6000L;

    private static final int MAX_RULES = 128;
    private static final int MAX_RULE_LENGTH = 40;
    private static final int MAX_EXACT_VARIANTS = 1024;
    private static final int MAX_NPC_DROP_ITEMS = 512;
    private static final int MAX_RECENT_GROUND_ITEMS = 100;
    private static final int NPC_DROP_ROWS = 7;
    private static final int NPC_LEGACY_DROP_ROWS = 4;
    private static final int MAX_NPC_DROP_PAGES = 96;
    private static final long NPC_DETAIL_TIMEOUT_MILLIS = 9000L;
    private static final long NPC_DETAIL_RETRY_MILLIS = 2500L;
    private static final long NPC_SPAWN_REFRESH_MILLIS = 30000L;
    private static final String SHARED_ITEM_NOTE =
            "Shared drop: this choice applies for every monster.";
    private static final String NPC_SCOPE_NOTE =
            "These rules affect matching items everywhere.";
    private static final String NPC_VARIANT_HINT =
            "[U] unnoted  [N] noted. Each variant has its own choice.";
    private static final String RARE_PROTECTED_NOTE =
            "Coins, rares (party hats, santa hats, halloween masks, crackers, scythes), Gobbler King's Tribute, "
            + "and high-value stacks stay visible.";
    private static final String EMPTY_FILTER_SUMMARY = "Off";

    private static final String THEME_SETTING_KEY = "interface_theme_ground_filter_v1";

    private static final String[] PACK_IDS = {"bones", "ashes", "runes", "herbs"};
    private static final String[] PACK_LABELS = {"Bones", "Ashes", "Runes", "Herbs"};

    private int CLASSIC_GRAY = 0xE4E4E4;
    private int PANEL_GRAY = 0xD8D8D8;
    private int ROW_GRAY = 0xEEEEEE;
    private int ROW_GRAY_ALT = 0xC8C8C8;
    private int COOL_BORDER = 0xD85B5B;
    private int HEADER_GRAY = 0xEAEAEA;
    private int MAIN_ALPHA = 44;
    private int HEADER_ALPHA = 72;
    private int PANEL_ALPHA = 62;
    private int ROW_ALPHA = 52;
    private int FOOTER_ALPHA = 132;

    private final mudclient mc;
    private final NpcCatalogService catalog = NpcCatalogService.get();
    private final GroundItemFilterRules.KnownItems knownItems = new GroundItemFilterRules.KnownItems() {
        @Override
        public boolean isKnownItem(int itemId) {
            return safeItem(itemId) != null;
        }
    };

    private final List<String> activeRules = new ArrayList<String>();
    private final Set<Integer> activeExclusions = new LinkedHashSet<Integer>();
    private final Set<Integer> activeExactHidden = new LinkedHashSet<Integer>();
    private final Set<Integer> activeHighlight = new LinkedHashSet<Integer>();
    private final Map<Integer, Set<Integer>> activeNpcDropHidden = new LinkedHashMap<Integer, Set<Integer>>();
    private boolean activeEnabled = true;

    private final List<String> confirmedRules = new ArrayList<String>();
    private final Set<Integer> confirmedExclusions = new LinkedHashSet<Integer>();
    private final Set<Integer> confirmedExactHidden = new LinkedHashSet<Integer>();
    private final Set<Integer> confirmedHighlight = new LinkedHashSet<Integer>();
    private final Map<Integer, Set<Integer>> confirmedNpcDropHidden = new LinkedHashMap<Integer, Set<Integer>>();
    private boolean confirmedEnabled = true;

    private final List<String> draftRules = new ArrayList<String>();
    private final Set<Integer> draftExclusions = new LinkedHashSet<Integer>();
    private final Set<Integer> draftExactHidden = new LinkedHashSet<Integer>();
    private final Set<Integer> draftHighlight = new LinkedHashSet<Integer>();
    private final Map<Integer, Set<Integer>> draftNpcDropHidden = new LinkedHashMap<Integer, Set<Integer>>();
    private boolean draftEnabled = true;

    private final Set<Integer> undoExclusions = new LinkedHashSet<Integer>();
    private final Set<Integer> undoExactHidden = new LinkedHashSet<Integer>();
    private final Set<Integer> undoHighlight = new LinkedHashSet<Integer>();
    private final Map<Integer, Set<Integer>> undoNpcDropHidden = new LinkedHashMap<Integer, Set<Integer>>();
    private boolean undoAvailable;
    private String undoLabel = "";

    private final List<Integer> recentGroundVariants = new ArrayList<Integer>();
    private final List<ItemEntry> catalogue = new ArrayList<ItemEntry>();
    private final Map<Integer, ItemEntry> catalogueById = new LinkedHashMap<Integer, ItemEntry>();
    private final List<NpcCatalogService.Monster> npcCatalogue = new ArrayList<NpcCatalogService.Monster>();
    private final List<NpcCatalogService.Drop> npcDrops = new ArrayList<NpcCatalogService.Drop>();
    private final Set<Integer> npcDropVariants = new LinkedHashSet<Integer>();
    private final List<Row> rows = new ArrayList<Row>();
    private final PagedScrollBar listScrollBar = new PagedScrollBar();
    private final Set<String> pendingSaveKeys = new LinkedHashSet<String>();

    private int pendingSaveOpId;
    private int pendingSaveRevision = -1;
    private long pendingSaveStartedAt;
    private int saveOpSequence;

    private Panel inputPanel;
    private int inputControl = -1;
    private int inputX;
    private int inputY;
    private int inputWidth;
    private int inputHeight = 20;
    private int x;
    private int y;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int tab = TAB_RULES;
    private int scrollOffset;
    private int rulesChip = RULES_CHIP_ALL;
    private boolean draftLivePreview = true;
    private boolean visible;
    private String previousQuery = "";
    private String status = "Choose Show, Hide or Highlight, then press Save changes.";
    private boolean saveFailed;
    private int draftRevision;
    private boolean closeConfirm;
    private boolean resetConfirm;
    private String fullNameReveal = "";
    private long fullNameRevealUntil;

    private final Set<Integer> serverCatalogIds = new LinkedHashSet<Integer>();
    private int serverCatalogTotal = -1;
    private int serverCatalogPages;
    private int serverCatalogPagePending = -1;
    private boolean serverCatalogLoading;
    private boolean serverCatalogFailed;
    private boolean serverCatalogComplete;
    private String serverCatalogError = "";
    private int maxItemId = -1;

    private String rowsCacheQuery = "\u0000";
    private int rowsCacheTab = Integer.MIN_VALUE;
    private int rowsCacheRulesChip = Integer.MIN_VALUE;
    private int rowsCacheDraftRevision = Integer.MIN_VALUE;
    private int rowsCacheSelectedNpc = Integer.MIN_VALUE;
    private int rowsCacheNpcDropCount = -1;
    private boolean rowsCacheNpcComplete;
    private int rowsCacheNpcPage = -1;
    private int rowsCacheRecentSize = -1;
    private int rowsCacheRecentHead = Integer.MIN_VALUE;

    private final HashMap<Long, Boolean> hideDecisionCache = new HashMap<Long, Boolean>();
    private int hideCacheDraftRevision = Integer.MIN_VALUE;
    private boolean hideCacheDraftPreview;
    private boolean hideCacheActiveEnabled;
    private boolean hideCacheDraftEnabled;

    private int selectedNpcId = -1;
    private boolean npcCatalogueLoaded;
    private long npcCatalogueLoadedAt;
    private boolean npcDetailLoading;
    private boolean npcDetailFailed;
    private boolean npcDropsComplete;
    private String npcDetailError = "";
    private int npcDropReplyPageSize = 7;
    private int npcDropPage;
    private int npcTotalDropPages = 1;
    private int npcRequestSequence;
    private int activeNpcRequestId;
    private int npcDetailRetryCount;
    private long npcDetailStartedAt;
    private long npcDetailLastSendAt;
    private int npcTotalDrops;

    public GroundItemFilterInterface(mudclient mc) {
        this.mc = mc;
        themeIndex = InterfaceThemePalette.loadIndex(
                mc.loadAccountScopedClientSetting(THEME_SETTING_KEY, "arctic"),
                4);
        applyTheme();
        rebuildLayout();
        buildCatalogue();
        buildNpcCatalogue();
        reloadActiveSettings();
        captureConfirmedBaseline();
        copyActiveToDraft();
        catalog.addListener(new NpcCatalogService.Listener() {
            @Override
            public void onCatalogSpawnsUpdated() {
                npcCatalogueLoaded = true;
                npcCatalogueLoadedAt = System.currentTimeMillis();
                rowsCacheQuery = "\u0000";
            }

            @Override
            public void onCatalogInvalidated() {
                if (selectedNpcId >= 0) {
                    selectNpc(selectedNpcId);
                }
            }

            @Override
            public void onCatalogIndexPage(int pageIndex, int pageCount, int totalItems, List<Integer> ids) {
                applyServerCatalogPage(pageIndex, pageCount, totalItems, ids);
            }

            @Override
            public void onDropTableUpdated(int npcId, int dropCount) {
            }
        });
    }

    private int themeIndex;

    private void applyTheme() {
        InterfaceThemePalette.Palette palette = InterfaceThemePalette.palette(themeIndex);
        CLASSIC_GRAY = palette.surfaceColor;
        PANEL_GRAY = palette.panelColor;
        ROW_GRAY = palette.rowColorA;
        ROW_GRAY_ALT = palette.rowColorB;
        COOL_BORDER = InterfaceThemePalette.accent(themeIndex, 1);
        HEADER_GRAY = palette.headerColor;
        MAIN_ALPHA = palette.mainAlpha;
        HEADER_ALPHA = palette.headerAlpha;
        PANEL_ALPHA = palette.panelAlpha;
        ROW_ALPHA = palette.rowAlphaA;
        FOOTER_ALPHA = palette.footerAlpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasTextFocus() {
        return visible && inputPanel != null && inputPanel.focusOn(inputControl);
    }

    public Panel androidTextPanel() {
        return hasTextFocus() ? inputPanel : null;
    }

    public int getRuleCount() {
        return activeRules.size() + activeExactHidden.size() + activeHighlight.size()
                + activeNpcDropHidden.size();
    }

    private boolean hasActiveContent() {
        return !activeRules.isEmpty() || !activeExactHidden.isEmpty() || !activeHighlight.isEmpty()
                || !activeNpcDropHidden.isEmpty();
    }

    public boolean isFilterEnabled() {
        if (this.usesDraftPreview()) {
            return this.draftEnabled && hasDraftContent();
        }
        return activeEnabled && hasActiveContent();
    }

    public void toggleFilterEnabled() {
        setFilterEnabled(!activeEnabled);
    }

    public void setFilterEnabled(boolean enabled) {
        activeEnabled = enabled;
        draftEnabled = enabled;
        confirmedEnabled = enabled;
        mc.saveAccountScopedClientSetting(ENABLED_KEY, String.valueOf(enabled));
        if (!enabled) {
            mc.ensureShowAllGroundItemsPreset();
        } else if (isFilterEnabled()) {
            mc.activateExactGroundItemFilterMode();
        }
    }

    public String getFilterSummary() {
        if (!hasActiveContent()) {
            return EMPTY_FILTER_SUMMARY;
        }
        int hide = activeExactHidden.size();
        int highlight = activeHighlight.size();
        StringBuilder summary = new StringBuilder();
        if (!activeRules.isEmpty()) {
            summary.append(activeRules.size()).append(activeRules.size() == 1 ? " pattern" : " patterns");
        }
        if (hide > 0) {
            if (summary.length() > 0) {
                summary.append(" + ");
            }
            summary.append(hide).append(" hidden");
        }
        if (highlight > 0) {
            if (summary.length() > 0) {
                summary.append(" + ");
            }
            summary.append(highlight).append(" highlighted");
        }
        if (!activeNpcDropHidden.isEmpty()) {
            if (summary.length() > 0) {
                summary.append(" + ");
            }
            summary.append(activeNpcDropHidden.size()).append(activeNpcDropHidden.size() == 1 ? " NPC" : " NPCs");
        }
        String filterLabel = summary.length() == 0 ? EMPTY_FILTER_SUMMARY : summary.toString();
        if (!activeEnabled) {
            return "Paused (" + filterLabel + ")";
        }
        return filterLabel;
    }

    public boolean isItemHidden(int itemId) {
        return isItemHidden(itemId, false);
    }

    public boolean isItemHidden(int itemId, boolean noted) {
        return isFilterEnabled() && shouldHide(itemId, noted);
    }

    public boolean isItemConfiguredHidden(int itemId) {
        return isItemConfiguredHidden(itemId, false) || isItemConfiguredHidden(itemId, true);
    }

    public boolean isItemConfiguredHidden(int itemId, boolean noted) {
        return effectiveAction(activeRules, activeExclusions, activeExactHidden, activeHighlight,
                activeNpcDropHidden, itemId, noted) == ACTION_HIDE;
    }

    public boolean shouldHide(int itemId) {
        return shouldHide(itemId, false);
    }

    public boolean shouldHide(int itemId, boolean noted) {
        if (isForceVisibleCatalogItem(itemId)) {
            return false;
        }

        boolean draftPreview = this.usesDraftPreview();
        ensureHideCacheValid(draftPreview);

        long cacheKey = (((long) itemId) << 2) | (noted ? 1L : 0L) | (draftPreview ? 2L : 0L);
        Boolean cached = hideDecisionCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        boolean hidden;
        if (draftPreview) {
            hidden = draftEnabled && effectiveAction(draftRules, draftExclusions, draftExactHidden,
                    draftHighlight, draftNpcDropHidden, itemId, noted) == ACTION_HIDE;
        } else {
            hidden = activeEnabled && effectiveAction(activeRules, activeExclusions, activeExactHidden,
                    activeHighlight, activeNpcDropHidden, itemId, noted) == ACTION_HIDE;
        }
        hideDecisionCache.put(cacheKey, hidden);
        return hidden;
    }

    private void ensureHideCacheValid(boolean draftPreview) {
        if (hideCacheDraftRevision != draftRevision
                || hideCacheDraftPreview != draftPreview
                || hideCacheActiveEnabled != activeEnabled
                || hideCacheDraftEnabled != draftEnabled) {
            hideDecisionCache.clear();
            hideCacheDraftRevision = draftRevision;
            hideCacheDraftPreview = draftPreview;
            hideCacheActiveEnabled = activeEnabled;
            hideCacheDraftEnabled = draftEnabled;
        }
    }

    private void invalidateHideCache() {
        hideDecisionCache.clear();
        hideCacheDraftRevision = Integer.MIN_VALUE;
    }

    public boolean isItemHighlighted(int itemId, boolean noted) {
        if (this.usesDraftPreview()) {
            return draftEnabled && !draftHighlight.isEmpty()
                    && draftHighlight.contains(variantKey(itemId, noted));
        }
        return activeEnabled && !activeHighlight.isEmpty()
                && activeHighlight.contains(variantKey(itemId, noted));
    }

    private boolean usesDraftPreview() {
        return draftLivePreview && visible && isDirty();
    }

    public void noteRecentGroundItem(int itemId) {
        noteRecentGroundItem(itemId, false);
    }

    public void noteRecentGroundItem(int itemId, boolean noted) {
        if (safeItem(itemId) == null) {
            return;
        }

        int variant = variantKey(itemId, noted);
        recentGroundVariants.remove(Integer.valueOf(variant));
        recentGroundVariants.add(0, Integer.valueOf(variant));
        while (recentGroundVariants.size() > MAX_RECENT_GROUND_ITEMS) {
            recentGroundVariants.remove(recentGroundVariants.size() - 1);
        }
    }

    public void setItemHidden(int itemId, boolean hidden) {
        if (safeItem(itemId) == null) {
            return;
        }
        setExternalAction(itemId, false, hidden ? ACTION_HIDE : ACTION_SHOW);
        setExternalAction(itemId, true, hidden ? ACTION_HIDE : ACTION_SHOW);
        persistExternalChange();
    }

    public void setItemHidden(int itemId, boolean noted, boolean hidden) {
        if (safeItem(itemId) == null) {
            return;
        }
        setExternalAction(itemId, noted, hidden ? ACTION_HIDE : ACTION_SHOW);
        persistExternalChange();
    }

    public void setItemHighlighted(int itemId, boolean noted, boolean highlighted) {
        if (safeItem(itemId) == null) {
            return;
        }
        setExternalAction(itemId, noted, highlighted ? ACTION_HIGHLIGHT : ACTION_SHOW);
        persistExternalChange();
    }

    public String applyWorldMenuAction(int itemId, boolean noted, int action) {
        if (safeItem(itemId) == null) {
            return null;
        }
        if (action != ACTION_SHOW && action != ACTION_HIDE && action != ACTION_HIGHLIGHT) {
            return null;
        }
        ItemEntry entry = catalogueById.get(itemId);
        String name = entry == null ? "item" : entry.name;
        String variant = noted ? " [N]" : "";
        if (action == ACTION_HIDE && isForceVisibleCatalogItem(itemId)) {
            return "Cannot hide " + name + variant + ". Coins and protected loot always stay visible.";
        }
        setExternalAction(itemId, noted, action);
        persistExternalChange();
        if (action == ACTION_HIDE) {
            return "Hidden " + name + variant + ". It will not appear or be takeable.";
        }
        if (action == ACTION_HIGHLIGHT) {
            return "Highlighted " + name + variant + ".";
        }
        return "Shown " + name + variant + ".";
    }

    public static int worldActionShow() {
        return ACTION_SHOW;
    }

    public static int worldActionHide() {
        return ACTION_HIDE;
    }

    public static int worldActionHighlight() {
        return ACTION_HIGHLIGHT;
    }

    public int highlightLabelColor() {
        return HIGHLIGHT_LABEL_COLOR;
    }

    private void setExternalAction(int itemId, boolean noted, int action) {
        int sanitized = action;
        if (action == ACTION_HIDE && isForceVisibleCatalogItem(itemId)) {
            sanitized = ACTION_SHOW;
        }
        applyActionTo(activeRules, activeExclusions, activeExactHidden, activeHighlight,
                activeNpcDropHidden, itemId, noted, sanitized);
        invalidateHideCache();
        if (sanitized == ACTION_HIDE || sanitized == ACTION_HIGHLIGHT) {
            activeEnabled = true;
        }
    }

    private boolean isForceVisibleCatalogItem(int itemId) {
        if (GroundItemVisibilityPreset.isAlwaysForceVisibleItem(itemId)) {
            return true;
        }
        ItemDef def = safeItem(itemId);
        return def != null && GroundItemVisibilityPreset.isProtectedRareName(def.getName());
    }

    private void persistExternalChange() {
        boolean wasDirty = isDirty();
        persistActiveState();
        captureConfirmedBaseline();
        if (visible && !wasDirty) {
            copyActiveToDraft();
        }
        if (isFilterEnabled()) {
            mc.activateExactGroundItemFilterMode();
        }
    }

    public void reloadForCurrentAccount() {
        pendingSaveKeys.clear();
        pendingSaveRevision = -1;
        pendingSaveOpId = 0;
        saveFailed = false;
        reloadActiveSettings();
        captureConfirmedBaseline();
        copyActiveToDraft();
        clearUndo();
        if (visible) {
            clearNpcSelection();
            closeConfirm = false;
            scrollOffset = 0;
            listScrollBar.reset();
            status = "Account changed. Loaded this account's saved ground-item choices.";
        }
    }

    public void reloadFromPersistedIfClean(String changedKey) {
        if (changedKey != null && pendingSaveKeys.remove(changedKey)) {
            if (pendingSaveKeys.isEmpty()) {
                confirmPendingSave();
            }
            return;
        }
        if (pendingSaveKeys.isEmpty() && (pendingSaveRevision < 0 || draftRevision <= pendingSaveRevision)
                && !isDirty()) {
            reloadActiveSettings();
            captureConfirmedBaseline();
            copyActiveToDraft();
        }
    }

    public void reloadFromPersistedIfClean() {
        reloadFromPersistedIfClean(null);
    }

    public void applyThemeSettingFromServer(String themeValue) {
        themeIndex = InterfaceThemePalette.loadIndex(themeValue, 4);
        applyTheme();
    }

    public void open() {
        if (catalogue.isEmpty()) {
            buildCatalogue();
        }
        if (npcCatalogue.isEmpty()) {
            buildNpcCatalogue();
        }
        if (pendingSaveKeys.isEmpty()) {
            reloadActiveSettings();
            captureConfirmedBaseline();
            copyActiveToDraft();
        }
        visible = true;
        mc.releaseFightPrepOverlaysForModal();
        closeConfirm = false;
        resetConfirm = false;
        clearUndo();
        clearNpcSelection();
        tab = hasDraftContent() ? TAB_RULES : TAB_RECENT;
        scrollOffset = 0;
        listScrollBar.reset();
        previousQuery = "";
        fullNameReveal = "";
        status = "Choose Show, Hide or Highlight, then press Save changes.";
        ensureLayout();
        setQuery("");
        focusInput(false);
        if (!npcCatalogueLoaded
                || System.currentTimeMillis() - npcCatalogueLoadedAt >= NPC_SPAWN_REFRESH_MILLIS) {
            catalog.requestSpawnCatalogue(mc);
        }
        if (!serverCatalogComplete && !serverCatalogLoading) {
            beginServerCatalogSync();
        }
    }

    public void close() {
        visible = false;
        closeConfirm = false;
        listScrollBar.reset();
        if (inputPanel != null) {
            inputPanel.setFocus(-1);
        }
        if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) {
            mudclient.clientPort.closeKeyboard();
        }
    }

    private void requestClose() {
        if (resetConfirm) {
            resetConfirm = false;
            status = "Reset cancelled. Draft unchanged.";
            return;
        }
        if (isDirty()) {
            closeConfirm = true;
            status = "Unsaved changes. Save them, discard them, or keep editing.";
            return;
        }
        close();
    }

    public boolean keyDown(int key) {
        if (!visible) {
            return false;
        }
        // Escape
        if (key == 27) {
            if (closeConfirm) {
                closeConfirm = false;
                status = "Still editing. Nothing was saved yet.";
            } else if (resetConfirm) {
                resetConfirm = false;
                status = "Reset cancelled. Draft unchanged.";
            } else if (tab == TAB_NPC && selectedNpcId >= 0) {
                clearNpcSelection();
                scrollOffset = 0;
                status = "Back to the monster list.";
            } else {
                requestClose();
            }
            return true;
        }
        if (!hasTextFocus()) {
            return false;
        }
        inputPanel.keyPress(key);
        closeConfirm = false;
        resetConfirm = false;
        scrollOffset = 0;
        return true;
    }

    public void scrollBy(int clicks) {
        if (!visible || clicks == 0) {
            return;
        }
        int visibleRows = listVisibleRows();
        int max = Math.max(0, rows.size() - visibleRows);
        scrollOffset = clamp(scrollOffset + clicks * 3, 0, max);
    }

    public void draw() {
        if (!visible) {
            return;
        }
        ensureLayout();
        updateNpcDetailState();
        updateSaveState();

        MudClientGraphics g = mc.getSurface();
        String query = normalizeSearch(rawQuery());
        if (!query.equals(previousQuery)) {
            previousQuery = query;
            scrollOffset = 0;
        }
        ensureRowsBuilt(query);
        int listVisibleRows = listVisibleRows();
        int max = Math.max(0, rows.size() - listVisibleRows);
        scrollOffset = clamp(scrollOffset, 0, max);

        g.drawBoxAlpha(x, y, WINDOW_WIDTH, WINDOW_HEIGHT, CLASSIC_GRAY, MAIN_ALPHA);
        g.drawBoxBorder(x, WINDOW_WIDTH, y, WINDOW_HEIGHT, COOL_BORDER);

        Hit hit = new Hit();
        drawHeader(g, hit);
        drawTabs(g, hit);
        drawSearchRow(g, hit, query);
        drawHintRow(g, hit, query);
        drawList(g, hit);
        drawFooter(g, hit);
        handleClick(hit);
    }

    private int listYOffset() {
        if (tab == TAB_RULES) {
            return RULES_TOOLBAR_Y_OFFSET + rulesToolbarHeight() + 4;
        }
        return LIST_Y_OFFSET;
    }

    private int listVisibleRows() {
        if (tab == TAB_RULES) {
            return Config.isAndroid() ? 7 : 8;
        }
        return LIST_ROWS;
    }

    private int rulesToolbarHeight() {
        return Config.isAndroid() ? 52 : RULES_TOOLBAR_HEIGHT;
    }

    private int rulesChipHeight() {
        return Config.isAndroid() ? 24 : 15;
    }

    public boolean containsActiveScrollableList(int mouseX, int mouseY) {
        if (!visible) {
            return false;
        }
        int listYOffset = listYOffset();
        int listHeight = listVisibleRows() * ROW_HEIGHT;
        return mouseX >= x + 5 && mouseX < x + 507
                && mouseY >= y + listYOffset - 2 && mouseY < y + listYOffset + listHeight + 2;
    }

    private void drawHeader(MudClientGraphics g, Hit hit) {
        g.drawBoxAlpha(x, y, WINDOW_WIDTH, HEADER_HEIGHT, HEADER_GRAY, HEADER_ALPHA);
        g.drawLineHoriz(x, y + HEADER_HEIGHT - 1, WINDOW_WIDTH, COOL_BORDER);
        g.drawString("Ground items", x + 8, y + 15, 0xFFFFFF, 1);

        int masterWidth = 196;
        int masterX = x + 236;
        int masterY = y + 2;
        hit.master = inBox(masterX, masterY, masterWidth, 18);
        drawChoiceButton(g, masterX, masterY, masterWidth, 18, draftEnabled ? "Filter: ON" : "Filter: OFF",
                hit.master, draftEnabled);

        int closeX = x + WINDOW_WIDTH - 72;
        hit.close = inBox(closeX, y, 64, HEADER_HEIGHT);
        g.drawBox(closeX, y, 64, HEADER_HEIGHT, hit.close ? 0xD52B2B : 0xA31616);
        g.drawColoredStringCentered(closeX + 32, "Close", 0xFFFFFF, 0, 1, y + 15);
    }

    private void drawTabs(MudClientGraphics g, Hit hit) {
        for (int i = 0; i < TAB_LABELS.length; i++) {
            int tabX = x + 8 + i * TAB_SPACING;
            hit.tabs[i] = inBox(tabX, y + TAB_Y_OFFSET, TAB_WIDTH, TAB_HEIGHT);
            boolean active = i == tab;
            String tabLabel = TAB_LABELS[i];
            if (i == TAB_RULES) {
                int choices = draftDecisionCount();
                if (choices > 0) {
                    tabLabel = tabLabel + " (" + choices + ")";
                }
            }
            drawChoiceButton(g, tabX, y + TAB_Y_OFFSET, TAB_WIDTH, TAB_HEIGHT, tabLabel,
                    hit.tabs[i], active);
        }
    }

    private void drawSearchRow(MudClientGraphics g, Hit hit, String query) {
        g.drawString(tab == TAB_NPC && selectedNpcId < 0 ? "Monster"
                : tab == TAB_NPC ? "Drops" : "Search", x + 8, y + 64, 0xFFFFFF, 0);
        g.drawBox(inputX, inputY, inputWidth, inputHeight, 0x000000);
        g.drawBoxBorder(inputX, inputWidth, inputY, inputHeight,
                inputPanel.focusOn(inputControl) ? 0xF2B13A : COOL_BORDER);
        inputPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
        inputPanel.drawPanel();

        int clearX = x + 310;
        hit.searchBox = inBox(inputX, inputY, inputWidth, inputHeight);
        hit.clearSearch = inBox(clearX, y + SEARCH_Y_OFFSET, 54, SEARCH_HEIGHT) && query.length() > 0;
        drawButton(g, clearX, y + SEARCH_Y_OFFSET, 54, SEARCH_HEIGHT, "Clear", hit.clearSearch,
                query.length() > 0);
        if (tab == TAB_RULES) {
            boolean canAdd = query.length() >= 2 && draftRules.size() < MAX_RULES;
            hit.addPattern = inBox(x + 368, y + SEARCH_Y_OFFSET, 90, SEARCH_HEIGHT) && canAdd;
            drawButton(g, x + 368, y + SEARCH_Y_OFFSET, 90, SEARCH_HEIGHT, "Add pattern",
                    hit.addPattern, canAdd);
        } else if (tab == TAB_NPC && selectedNpcId >= 0) {
            hit.backMonsters = inBox(x + 368, y + SEARCH_Y_OFFSET, 54, SEARCH_HEIGHT);
            drawButton(g, x + 368, y + SEARCH_Y_OFFSET, 54, SEARCH_HEIGHT, "Back",
                    hit.backMonsters, true);
            hit.retryNpc = inBox(x + 426, y + SEARCH_Y_OFFSET, 54, SEARCH_HEIGHT) && npcDetailFailed;
            drawButton(g, x + 426, y + SEARCH_Y_OFFSET, 54, SEARCH_HEIGHT, "Retry", hit.retryNpc,
                    npcDetailFailed);
        } else {
            String countText = rows.size() + (rows.size() == 1 ? " row" : " rows");
            if (tab == TAB_NPC && serverCatalogLoading) {
                countText = "Syncing...";
            } else if (tab == TAB_NPC && serverCatalogFailed) {
                countText = "Sync failed";
            }
            g.drawString(countText, x + 372, y + 64, 0xD8D0C8, 0);
        }
    }

    private void drawHintRow(MudClientGraphics g, Hit hit, String query) {
        if (tab == TAB_RULES) {
            drawRulesToolbar(g, hit);
            return;
        }

        g.drawBoxAlpha(x + 5, y + HINT_Y_OFFSET, 502, HINT_HEIGHT, PANEL_GRAY, PANEL_ALPHA);

        String hint;
        if (!draftEnabled) {
            hint = mc.isBroadGroundItemPresetActive()
                    ? "Filter Off pending \u2014 will clear "
                            + GroundItemVisibilityPreset.broadPresetLabel(mc.getGroundItemVisibilityPreset())
                            + " on Save"
                    : MASTER_OFF_NOTE;
        } else if (fullNameReveal.length() > 0 && System.currentTimeMillis() < fullNameRevealUntil) {
            hint = fullNameReveal;
        } else if (tab == TAB_NPC && selectedNpcId >= 0) {
            hint = safeNpcName(selectedNpcId) + " #" + selectedNpcId + " - " + NPC_SCOPE_NOTE;
        } else if (tab == TAB_NPC) {
            hint = serverCatalogFailed
                    ? "Monster catalog sync failed. Local definitions still work; press Retry."
                    : "Search any monster by name or id. * = not in the current spawn list.";
        } else if (tab == TAB_RECENT) {
            hint = "Ground items seen this session, newest first. Noted and unnoted stay separate.";
        } else if (query.length() == 0) {
            hint = "Every item in the game. Type to narrow the list.";
        } else {
            hint = "Matching items. Show, Hide or Highlight each one.";
        }
        g.drawString(fit(g, hint, tab == TAB_NPC && selectedNpcId >= 0 ? 166 : 470, 0), x + 9, y + 87,
                draftEnabled ? 0xB9AEA4 : 0xFFB347, 0);

        if (tab == TAB_NPC && selectedNpcId >= 0) {
            boolean bulk = npcDropsComplete && !npcDrops.isEmpty() && !npcDetailFailed;
            hit.bulkShow = inBox(x + 180, y + 74, 74, 18) && bulk;
            hit.bulkHide = inBox(x + 258, y + 74, 74, 18) && bulk;
            hit.bulkHideKeep = inBox(x + 336, y + 74, 118, 18) && bulk;
            hit.bulkUndo = inBox(x + 458, y + 74, 46, 18) && undoAvailable;
            drawButton(g, x + 180, y + 74, 74, 18, "Show all", hit.bulkShow, bulk);
            drawButton(g, x + 258, y + 74, 74, 18, "Hide all", hit.bulkHide, bulk);
            drawButton(g, x + 336, y + 74, 118, 18, "Hide, keep exceptions", hit.bulkHideKeep, bulk);
            drawButton(g, x + 458, y + 74, 46, 18, "Undo", hit.bulkUndo, undoAvailable);
        }
    }

    private void drawRulesToolbar(MudClientGraphics g, Hit hit) {
        int toolbarHeight = rulesToolbarHeight();
        int chipHeight = rulesChipHeight();
        int toolbarY = y + RULES_TOOLBAR_Y_OFFSET;

        g.drawBoxAlpha(x + 5, toolbarY, 502, toolbarHeight, PANEL_GRAY, PANEL_ALPHA);

        int chipY = toolbarY + 2;
        int chipX = x + 8;
        for (int i = 0; i < RULES_CHIP_LABELS.length; i++) {
            int chipWidth = i == RULES_CHIP_HIGHLIGHTED ? 78 : 58;
            boolean active = rulesChip == i;
            hit.rulesChips[i] = inBox(chipX, chipY, chipWidth, chipHeight);
            drawChoiceButton(g, chipX, chipY, chipWidth, chipHeight, RULES_CHIP_LABELS[i],
                    hit.rulesChips[i], active);
            chipX += chipWidth + 4;
        }

        hit.livePreview = inBox(x + 372, chipY, 128, chipHeight);
        drawChoiceButton(g, x + 372, chipY, 128, chipHeight,
                draftLivePreview ? "Live preview: ON" : "Live preview: OFF", hit.livePreview,
                draftLivePreview);

        int packY = chipY + chipHeight + 2;
        int packX = x + 8;
        g.drawString("Packs", packX, packY + chipHeight - 3, 0xB9AEA4, 0);
        int packStartX = x + 48;
        for (int i = 0; i < PACK_LABELS.length; i++) {
            boolean canApplyPacks = true;
            hit.packs[i] = inBox(packStartX, packY, 54, chipHeight);
            drawButton(g, packStartX, packY, 54, chipHeight, PACK_LABELS[i], hit.packs[i], canApplyPacks);
            packStartX += 58;
        }

        if (fullNameReveal.length() > 0 && System.currentTimeMillis() < fullNameRevealUntil) {
            g.drawString(fit(g, fullNameReveal, 170, 0), x + 286, packY + chipHeight - 3, 0xF2B13A, 0);
        } else if (!draftEnabled) {
            g.drawString(fit(g, MASTER_OFF_NOTE, 170, 0), x + 286, packY + chipHeight - 3, 0xFFB347, 0);
        }
    }

    private void drawList(MudClientGraphics g, Hit hit) {
        int listYOffset = listYOffset();
        int visibleRows = listVisibleRows();
        int listHeight = visibleRows * ROW_HEIGHT;

        g.drawBoxAlpha(x + 5, y + listYOffset - 2, 502, listHeight + 4, PANEL_GRAY, PANEL_ALPHA);
        g.drawBoxBorder(x + 5, 502, y + listYOffset - 2, listHeight + 4, COOL_BORDER);

        for (int row = 0; row < visibleRows; row++) {
            int index = scrollOffset + row;
            int rowY = y + listYOffset + row * ROW_HEIGHT;
            g.drawBoxAlpha(x + 8, rowY, 484, ROW_HEIGHT - 1, row % 2 == 0 ? ROW_GRAY : ROW_GRAY_ALT, ROW_ALPHA);
            if (index >= rows.size()) {
                continue;
            }
            Row line = rows.get(index);
            if (line.kind == Row.KIND_NPC) {
                hit.rowSelect[row] = inBox(x + 8, rowY, 484, ROW_HEIGHT - 1);
                if (hit.rowSelect[row]) {
                    g.drawBoxAlpha(x + 8, rowY, 484, ROW_HEIGHT - 1, COOL_BORDER, 52);
                }
                g.drawString(fit(g, line.label, 280, 0), x + ROW_LABEL_X, rowY + 14, 0xFFFFFF, 0);
                g.drawString(line.note, x + 300, rowY + 14, 0xF2B13A, 0);
            } else if (line.kind == Row.KIND_RULE) {
                g.drawString(fit(g, line.label, 270, 0), x + ROW_LABEL_X, rowY + 14, 0xFFFFFF, 0);
                g.drawString(line.note, x + 292, rowY + 14, 0xB9AEA4, 0);
                hit.rowRemove[row] = inBox(x + 412, rowY + 1, 74, 17);
                drawButton(g, x + 412, rowY + 1, 74, 17, "Remove", hit.rowRemove[row], true);
            } else {
                int action = draftActionFor(line);
                hit.rowName[row] = inBox(x + ROW_LABEL_X, rowY, 210, ROW_HEIGHT - 1);
                g.drawString(fit(g, line.label, 210, 0), x + ROW_LABEL_X, rowY + 14,
                        action == ACTION_HIGHLIGHT ? HIGHLIGHT_LABEL_COLOR : 0xFFFFFF, 0);
                if (line.note.length() > 0) {
                    g.drawString(fit(g, line.note, 62, 0), x + 226, rowY + 14, 0xB9AEA4, 0);
                }
                hit.rowShow[row] = inBox(x + ROW_SHOW_X, rowY + 1, ROW_ACTION_WIDTH, 17);
                hit.rowHide[row] = inBox(x + ROW_HIDE_X, rowY + 1, ROW_ACTION_WIDTH, 17);
                hit.rowHighlight[row] = inBox(x + ROW_HIGHLIGHT_X, rowY + 1,
                        ROW_HIGHLIGHT_WIDTH, 17);
                drawChoiceButton(g, x + ROW_SHOW_X, rowY + 1, ROW_ACTION_WIDTH, 17, "Show",
                        hit.rowShow[row], action == ACTION_SHOW);
                drawChoiceButton(g, x + ROW_HIDE_X, rowY + 1, ROW_ACTION_WIDTH, 17, "Hide",
                        hit.rowHide[row], action == ACTION_HIDE);
                drawChoiceButton(g, x + ROW_HIGHLIGHT_X, rowY + 1, ROW_HIGHLIGHT_WIDTH, 17, "Highlight",
                        hit.rowHighlight[row], action == ACTION_HIGHLIGHT);
            }
        }

        if (rows.isEmpty()) {
            g.drawColoredStringCentered(x + 256, emptyListMessage(), 0xF2B13A, 0, 1,
                    y + listYOffset + listHeight / 2);
        }
        int dragged = listScrollBar.drawVerticalRange(g, mc, x + SCROLLBAR_X, y + listYOffset,
                SCROLLBAR_WIDTH, listHeight, scrollOffset, rows.size(), visibleRows, true, COOL_BORDER);
        if (dragged >= 0) {
            scrollOffset = dragged;
        }
    }

    private void drawFooter(MudClientGraphics g, Hit hit) {
        g.drawBoxAlpha(x + 5, y + FOOTER_Y_OFFSET, 502, FOOTER_HEIGHT,
                closeConfirm || resetConfirm ? 0x6B451D : 0x252321, FOOTER_ALPHA);
        g.drawString(fit(g, status, 490, 0), x + 12, y + FOOTER_Y_OFFSET + 15,
                saveFailed || npcDetailFailed || serverCatalogFailed ? 0xFF7A59
                        : closeConfirm || resetConfirm ? 0xFFD27A : 0xD8D0C8, 0);

        int buttonY = y + FOOTER_Y_OFFSET + 24;
        if (closeConfirm) {
            hit.confirmSave = inBox(x + 228, buttonY, 84, 26);
            hit.confirmDiscard = inBox(x + 316, buttonY, 84, 26);
            hit.confirmKeep = inBox(x + 404, buttonY, 100, 26);
            drawButton(g, x + 228, buttonY, 84, 26, "Save", hit.confirmSave, true);
            drawButton(g, x + 316, buttonY, 84, 26, "Discard", hit.confirmDiscard, true);
            drawButton(g, x + 404, buttonY, 100, 26, "Keep editing", hit.confirmKeep, true);
            return;
        }
        if (resetConfirm) {
            hit.confirmReset = inBox(x + 268, buttonY, 110, 26);
            hit.confirmKeep = inBox(x + 386, buttonY, 110, 26);
            drawButton(g, x + 268, buttonY, 110, 26, "Reset all rules", hit.confirmReset, true);
            drawButton(g, x + 386, buttonY, 110, 26, "Keep editing", hit.confirmKeep, true);
            return;
        }

        boolean dirty = isDirty();
        boolean saving = !pendingSaveKeys.isEmpty();
        hit.resetAll = inBox(x + 12, buttonY, 100, 26) && !saving;
        hit.cancel = inBox(x + 300, buttonY, 86, 26) && dirty && !saving;
        hit.save = inBox(x + 392, buttonY, 112, 26) && (dirty || saveFailed) && !saving;
        drawButton(g, x + 12, buttonY, 100, 26, "Reset all", hit.resetAll, !saving);
        drawButton(g, x + 300, buttonY, 86, 26, "Cancel", hit.cancel, dirty && !saving);
        String saveLabel;
        if (saving) {
            saveLabel = "Saving...";
        } else if (saveFailed) {
            saveLabel = "Retry save";
        } else {
            int changeCount = pendingChangeCount();
            saveLabel = changeCount > 0 ? "Save changes (" + changeCount + ")" : "Save changes";
        }
        drawButton(g, x + 392, buttonY, 112, 26, saveLabel, hit.save, (dirty || saveFailed) && !saving);
    }

    private String emptyListMessage() {
        switch (tab) {
            case TAB_RULES:
                if (rulesChip == RULES_CHIP_PATTERNS) {
                    return "No name patterns yet. Type and Add pattern.";
                }
                if (rulesChip == RULES_CHIP_HIDDEN) {
                    return "No hidden items in this draft";
                }
                if (rulesChip == RULES_CHIP_HIGHLIGHTED) {
                    return "No highlighted items in this draft";
                }
                return "No saved choices yet";
            case TAB_NPC:
                if (selectedNpcId >= 0) {
                    if (npcDetailLoading) {
                        return "Loading drops...";
                    }
                    if (npcDetailFailed) {
                        return npcDetailError.length() > 0 ? npcDetailError : "Drop load failed";
                    }
                    return "No player-visible drops listed";
                }
                return npcCatalogue.isEmpty() ? "Monster definitions unavailable" : "No monster found";
            case TAB_RECENT:
                return "No ground items seen yet";
            case TAB_ALL:
            default:
                return "No matching items";
        }
    }

    private void ensureRowsBuilt(String query) {
        int head = recentGroundVariants.isEmpty()
                ? Integer.MIN_VALUE
                : recentGroundVariants.get(0).intValue();
        if (query.equals(rowsCacheQuery)
                && tab == rowsCacheTab
                && rulesChip == rowsCacheRulesChip
                && draftRevision == rowsCacheDraftRevision
                && selectedNpcId == rowsCacheSelectedNpc
                && npcDrops.size() == rowsCacheNpcDropCount
                && npcDropsComplete == rowsCacheNpcComplete
                && npcDropPage == rowsCacheNpcPage
                && recentGroundVariants.size() == rowsCacheRecentSize
                && head == rowsCacheRecentHead) {
            return;
        }
        rebuildRows(query);
        rowsCacheQuery = query;
        rowsCacheTab = tab;
        rowsCacheRulesChip = rulesChip;
        rowsCacheDraftRevision = draftRevision;
        rowsCacheSelectedNpc = selectedNpcId;
        rowsCacheNpcDropCount = npcDrops.size();
        rowsCacheNpcComplete = npcDropsComplete;
        rowsCacheNpcPage = npcDropPage;
        rowsCacheRecentSize = recentGroundVariants.size();
        rowsCacheRecentHead = head;
    }

    private void rebuildRows(String query) {
        rows.clear();
        switch (tab) {
            case TAB_RECENT:
                buildRecentRows(query);
                break;
            case TAB_ALL:
                buildCatalogueRows(query);
                break;
            case TAB_RULES:
                buildRuleRows(query);
                break;
            case TAB_NPC:
                buildNpcRows(query);
                break;
        }
    }

    private void buildRuleRows(String query) {
        boolean showHidden = rulesChip == RULES_CHIP_ALL || rulesChip == RULES_CHIP_HIDDEN;
        boolean showHighlight = rulesChip == RULES_CHIP_ALL || rulesChip == RULES_CHIP_HIGHLIGHTED;
        boolean showPatterns = rulesChip == RULES_CHIP_ALL || rulesChip == RULES_CHIP_PATTERNS;

        if (showPatterns) {
            for (int index = 0; index < draftRules.size(); index++) {
                String rule = draftRules.get(index);
                if (query.length() <= 0
                        || normalizeSearch(rule).contains(query)
                        || GroundItemFilterRules.compactSearch(normalizeSearch(rule))
                                .contains(GroundItemFilterRules.compactSearch(query))) {
                    rows.add(Row.rule(index, "Pattern: *" + rule + "*", "hides matching names"));
                }
            }
        }

        if (rulesChip == RULES_CHIP_PATTERNS) {
            return;
        }

        Set<Integer> scope = new LinkedHashSet<Integer>();
        if (showHidden) {
            scope.addAll(draftExactHidden);
            for (Set<Integer> npcHidden : draftNpcDropHidden.values()) {
                scope.addAll(npcHidden);
            }
            if (rulesChip == RULES_CHIP_ALL) {
                scope.addAll(draftExclusions);
            }
        }
        if (showHighlight) {
            scope.addAll(draftHighlight);
        }

        LinkedHashSet<Integer> itemIds = new LinkedHashSet<Integer>();
        for (Integer variant : scope) {
            if (variant != null) {
                itemIds.add(variantItemId(variant.intValue()));
            }
        }
        List<Integer> orderedItems = new ArrayList<Integer>(itemIds);
        Collections.sort(orderedItems, itemNameOrder());

        for (Integer itemIdObj : orderedItems) {
            int itemId = itemIdObj.intValue();
            ItemEntry entry = catalogueById.get(itemId);
            if (entry == null || (query.length() > 0 && !entry.matches(query))) {
                continue;
            }
            boolean hasUnnoted = scope.contains(variantKey(itemId, false));
            boolean hasNoted = scope.contains(variantKey(itemId, true));
            int actionUnnoted = draftAction(itemId, false);
            int actionNoted = draftAction(itemId, true);

            if (rulesChip == RULES_CHIP_HIDDEN) {
                hasUnnoted = hasUnnoted && actionUnnoted == ACTION_HIDE;
                hasNoted = hasNoted && actionNoted == ACTION_HIDE;
            } else if (rulesChip == RULES_CHIP_HIGHLIGHTED) {
                hasUnnoted = hasUnnoted && actionUnnoted == ACTION_HIGHLIGHT;
                hasNoted = hasNoted && actionNoted == ACTION_HIGHLIGHT;
            }

            if (!hasUnnoted && !hasNoted) {
                continue;
            }
            if (hasUnnoted && hasNoted && actionUnnoted == actionNoted) {
                rows.add(Row.item(itemId, false, true, entry.name, ""));
            } else {
                if (hasUnnoted) {
                    rows.add(Row.item(itemId, false, false, entry.name, "[U]"));
                }
                if (hasNoted) {
                    rows.add(Row.item(itemId, true, false, entry.name, "[N]"));
                }
            }
        }
    }

    private void buildRecentRows(String query) {
        Set<Integer> seen = new LinkedHashSet<Integer>();
        for (Integer variant : recentGroundVariants) {
            if (variant == null || !seen.add(variant)) {
                continue;
            }
            int itemId = variantItemId(variant.intValue());
            boolean noted = GroundItemFilterRules.variantIsNoted(variant.intValue());
            ItemEntry entry = catalogueById.get(itemId);
            if (entry == null || (query.length() > 0 && !entry.matches(query))) {
                continue;
            }
            rows.add(Row.item(itemId, noted, false, entry.name, variantBadge(noted)));
        }
    }

    private void buildItemRows(List<Integer> itemIds, String query, boolean sortByName) {
        List<Integer> ordered = new ArrayList<Integer>(itemIds);
        if (sortByName) {
            Collections.sort(ordered, itemNameOrder());
        }
        Set<Integer> seen = new LinkedHashSet<Integer>();
        for (Integer idObj : ordered) {
            if (idObj == null || !seen.add(idObj)) {
                continue;
            }
            int itemId = idObj.intValue();
            ItemEntry entry = catalogueById.get(itemId);
            if (entry == null || (query.length() > 0 && !entry.matches(query))) {
                continue;
            }
            rows.add(Row.item(itemId, false, true, entry.name, ""));
        }
    }

    private void buildCatalogueRows(String query) {
        for (ItemEntry entry : catalogue) {
            if (query.length() > 0 && !entry.matches(query)) {
                continue;
            }
            rows.add(Row.item(entry.id, false, true, entry.name, ""));
        }
    }

    private Comparator<Integer> itemNameOrder() {
        return new Comparator<Integer>() {
            @Override
            public int compare(Integer left, Integer right) {
                ItemEntry leftEntry = catalogueById.get(left);
                ItemEntry rightEntry = catalogueById.get(right);
                int nameCompare = (leftEntry == null ? "" : leftEntry.searchName)
                        .compareTo(rightEntry == null ? "" : rightEntry.searchName);
                if (nameCompare != 0) {
                    return nameCompare;
                }
                return left.compareTo(right);
            }
        };
    }

    private void buildNpcRows(String query) {
        if (selectedNpcId >= 0) {
            for (NpcCatalogService.Drop drop : npcDrops) {
                ItemEntry entry = catalogueById.get(drop.itemId);
                if (entry == null || (query.length() > 0 && !entry.matches(query))) {
                    continue;
                }
                rows.add(Row.item(drop.itemId, drop.noted, false, entry.name,
                        variantBadge(drop.noted) + drop.amountLabel()));
            }
            return;
        }
        for (NpcCatalogService.Monster monster : matchingNpcs(query)) {
            boolean selectable = catalog.isSpawned(monster.id);
            rows.add(Row.npc(monster.id, monster.name + " #" + monster.id,
                    "Lvl " + monster.combatLevel + (monster.attackable ? "" : " pass")
                            + (selectable ? "" : " *")));
        }
    }

    private List<NpcCatalogService.Monster> matchingNpcs(String query) {
        return catalog.searchMonsters(query);
    }

    private void handleClick(Hit hit) {
        if (mc.mouseButtonClick != 1) {
            return;
        }
        if (closeConfirm) {
            if (hit.confirmSave) {
                closeConfirm = false;
                saveDraft(true);
            } else if (hit.confirmDiscard) {
                cancelDraft();
                close();
            } else if (hit.confirmKeep) {
                closeConfirm = false;
                status = "Still editing. Nothing was saved yet.";
            }
            mc.mouseButtonClick = 0;
            return;
        }
        if (resetConfirm) {
            if (hit.confirmReset) {
                resetConfirm = false;
                resetAllRulesDraft();
            } else if (hit.confirmKeep) {
                resetConfirm = false;
                status = "Reset cancelled. Draft unchanged.";
            }
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.close) {
            requestClose();
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.master) {
            draftEnabled = !draftEnabled;
            markDraftChanged();
            if (draftEnabled) {
                status = "Filtering will be on when you save. " + RARE_PROTECTED_NOTE;
            } else if (mc.isBroadGroundItemPresetActive()) {
                status = "Filter Off will also clear "
                        + GroundItemVisibilityPreset.broadPresetLabel(mc.getGroundItemVisibilityPreset())
                        + " so all items show. Press Save changes.";
            } else {
                status = "Filtering off: all items shown. Press Save changes to apply.";
            }
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.searchBox) {
            focusInput(true);
            mc.mouseButtonClick = 0;
            return;
        }
        for (int i = 0; i < hit.tabs.length; i++) {
            if (hit.tabs[i]) {
                if (tab != i) {
                    tab = i;
                    scrollOffset = 0;
                    listScrollBar.reset();
                    setQuery("");
                    if (tab != TAB_NPC) {
                        clearNpcSelection();
                    }
                }
                mc.mouseButtonClick = 0;
                return;
            }
        }
        if (hit.clearSearch) {
            setQuery("");
            scrollOffset = 0;
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.addPattern) {
            addPatternFromQuery();
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.livePreview) {
            draftLivePreview = !draftLivePreview;
            status = draftLivePreview
                    ? "Live preview on: unsaved Hide/Highlight changes show in the world."
                    : "Live preview off: the world keeps the last saved filter until you Save.";
            mc.mouseButtonClick = 0;
            return;
        }
        for (int chipIndex = 0; chipIndex < hit.rulesChips.length; chipIndex++) {
            if (hit.rulesChips[chipIndex]) {
                rulesChip = chipIndex;
                scrollOffset = 0;
                status = "Showing " + RULES_CHIP_LABELS[chipIndex].toLowerCase(Locale.ENGLISH)
                        + " rules.";
                mc.mouseButtonClick = 0;
                return;
            }
        }
        for (int packIndex = 0; packIndex < hit.packs.length; packIndex++) {
            if (hit.packs[packIndex]) {
                applyCategoryPack(PACK_IDS[packIndex], PACK_LABELS[packIndex]);
                mc.mouseButtonClick = 0;
                return;
            }
        }
        if (hit.backMonsters) {
            clearNpcSelection();
            scrollOffset = 0;
            status = "Back to the monster list.";
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.retryNpc && selectedNpcId >= 0) {
            selectNpc(selectedNpcId);
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.bulkShow || hit.bulkHide || hit.bulkHideKeep) {
            applyBulkNpcAction(hit.bulkShow ? ACTION_SHOW : ACTION_HIDE, hit.bulkHideKeep);
            mc.mouseButtonClick = 0;
            return;
        }
        if (hit.bulkUndo) {
            undoBulk();
            mc.mouseButtonClick = 0;
            return;
        }

        int visibleRows = listVisibleRows();
        for (int row = 0; row < visibleRows; row++) {
            int index = scrollOffset + row;
            if (index >= rows.size()) {
                break;
            }
            Row line = rows.get(index);
            if (hit.rowSelect[row] && line.kind == Row.KIND_NPC) {
                selectNpc(line.itemId);
            } else if (hit.rowName[row] && line.kind == Row.KIND_ITEM) {
                ItemEntry entry = catalogueById.get(line.itemId);
                String fullName = entry == null ? line.label : entry.name;
                fullNameReveal = fullName + " #" + line.itemId
                        + (line.bothVariants ? "" : " " + variantBadge(line.noted));
                fullNameRevealUntil = System.currentTimeMillis() + 3500L;
            } else if (hit.rowRemove[row] && line.kind == Row.KIND_RULE) {
                if (line.ruleIndex >= 0 && line.ruleIndex < draftRules.size()) {
                    String rule = draftRules.remove(line.ruleIndex);
                    markDraftChanged();
                    status = "Pattern *" + rule + "* removed from this draft. Press Save changes.";
                }
            } else if (line.kind == Row.KIND_ITEM) {
                int action = hit.rowShow[row] ? ACTION_SHOW
                        : hit.rowHide[row] ? ACTION_HIDE
                        : hit.rowHighlight[row] ? ACTION_HIGHLIGHT : -1;
                if (action < 0) {
                    continue;
                }
                applyDraftAction(line, action);
            } else {
                continue;
            }
            mc.mouseButtonClick = 0;
            return;
        }

        if (hit.resetAll) {
            resetConfirm = true;
            status = "Reset removes every draft rule. Confirm below, or keep editing.";
        } else if (hit.cancel) {
            cancelDraft();
        } else if (hit.save) {
            saveDraft(false);
        }
        mc.mouseButtonClick = 0;
    }

    private void applyDraftAction(Row line, int action) {
        ItemEntry entry = catalogueById.get(line.itemId);
        String itemName = entry == null ? "item" : entry.name;
        if (action == ACTION_HIDE && isForceVisibleCatalogItem(line.itemId)) {
            status = "Cannot hide " + itemName + ". " + RARE_PROTECTED_NOTE;
            return;
        }
        if (line.bothVariants) {
            applyDraftVariant(line.itemId, false, action);
            applyDraftVariant(line.itemId, true, action);
        } else {
            applyDraftVariant(line.itemId, line.noted, action);
        }
        markDraftChanged();
        String extra = tab == TAB_NPC && selectedNpcId >= 0 && action != ACTION_SHOW
                ? " " + SHARED_ITEM_NOTE : "";
        status = actionName(action) + " " + itemName + "." + extra + " Press Save changes.";
    }

    private void applyDraftVariant(int itemId, boolean noted, int action) {
        applyActionTo(draftRules, draftExclusions, draftExactHidden, draftHighlight,
                draftNpcDropHidden, itemId, noted, action);
        if (action != ACTION_SHOW) {
            draftEnabled = true;
        }
    }

    private void addPatternFromQuery() {
        String rule = normalizeRule(rawQuery());
        if (rule.length() < 2) {
            status = "Type at least 2 characters, then press Add pattern.";
            return;
        }
        if (rule.length() > MAX_RULE_LENGTH) {
            status = "Patterns can be at most " + MAX_RULE_LENGTH + " characters.";
            return;
        }
        if (draftRules.contains(rule)) {
            status = "That pattern is already in this draft.";
            return;
        }
        if (draftRules.size() >= MAX_RULES) {
            status = "Too many patterns: the limit is " + MAX_RULES + ".";
            return;
        }
        draftRules.add(rule);
        draftEnabled = true;
        rulesChip = RULES_CHIP_PATTERNS;
        markDraftChanged();
        setQuery("");
        scrollOffset = 0;
        status = "Draft: pattern *" + rule + "* will hide matching names. Press Save changes.";
    }

    private void applyCategoryPack(String packId, String packLabel) {
        int changed = 0;
        for (ItemEntry entry : catalogue) {
            if (!GroundItemFilterRules.matchesCategoryPack(packId, entry.searchName)) {
                continue;
            }
            boolean entryChanged = false;
            if (draftAction(entry.id, false) != ACTION_HIDE) {
                applyDraftVariant(entry.id, false, ACTION_HIDE);
                entryChanged = true;
            }
            if (draftAction(entry.id, true) != ACTION_HIDE) {
                applyDraftVariant(entry.id, true, ACTION_HIDE);
                entryChanged = true;
            }
            if (entryChanged) {
                changed++;
            }
        }
        if (changed == 0) {
            status = packLabel + " pack: matching items are already hidden in this draft.";
            return;
        }
        rulesChip = RULES_CHIP_HIDDEN;
        markDraftChanged();
        scrollOffset = 0;
        status = "Draft: hid " + changed + " item" + (changed == 1 ? "" : "s") + " from the "
                + packLabel + " pack. Press Save changes.";
    }

    private void applyBulkNpcAction(int action, boolean keepExceptions) {
        if (selectedNpcId < 0 || !npcDropsComplete || npcDetailFailed) {
            return;
        }
        snapshotForUndo(action == ACTION_SHOW ? "Show all"
                : keepExceptions ? "Hide, keep exceptions" : "Hide all");
        int changed = 0;
        int kept = 0;
        for (NpcCatalogService.Drop drop : npcDrops) {
            int current = draftAction(drop.itemId, drop.noted);
            if (keepExceptions && action == ACTION_HIDE
                    && (current == ACTION_HIGHLIGHT || isExplicitShow(drop.itemId, drop.noted))) {
                kept++;
                continue;
            }
            if (current != action || (action == ACTION_SHOW && current == ACTION_SHOW
                    && !isExplicitShow(drop.itemId, drop.noted))) {
                applyDraftVariant(drop.itemId, drop.noted, action);
                changed++;
            }
        }
        markDraftChanged();
        if (changed == 0 && kept == 0) {
            status = "Nothing to change for " + safeNpcName(selectedNpcId) + ".";
        } else {
            status = changed + (changed == 1 ? " drop" : " drops") + " set to "
                    + actionName(action).toLowerCase(Locale.ENGLISH)
                    + (kept > 0 ? " (" + kept + " exceptions kept)" : "") + " for "
                    + safeNpcName(selectedNpcId) + ". " + NPC_SCOPE_NOTE + " Press Save changes.";
        }
    }

    private boolean isExplicitShow(int itemId, boolean noted) {
        return draftExclusions.contains(variantKey(itemId, noted));
    }

    private void resetAllRulesDraft() {
        draftRules.clear();
        draftExclusions.clear();
        draftExactHidden.clear();
        draftHighlight.clear();
        draftNpcDropHidden.clear();
        draftEnabled = true;
        clearUndo();
        markDraftChanged();
        status = "All rules cleared in this draft. Press Save changes to confirm.";
    }

    private void snapshotForUndo(String label) {
        undoExclusions.clear();
        undoExclusions.addAll(draftExclusions);
        undoExactHidden.clear();
        undoExactHidden.addAll(draftExactHidden);
        undoHighlight.clear();
        undoHighlight.addAll(draftHighlight);
        copyNpcFilters(draftNpcDropHidden, undoNpcDropHidden);
        undoAvailable = true;
        undoLabel = label;
    }

    private void undoBulk() {
        if (!undoAvailable) {
            return;
        }
        draftExclusions.clear();
        draftExclusions.addAll(undoExclusions);
        draftExactHidden.clear();
        draftExactHidden.addAll(undoExactHidden);
        draftHighlight.clear();
        draftHighlight.addAll(undoHighlight);
        copyNpcFilters(undoNpcDropHidden, draftNpcDropHidden);
        String label = undoLabel;
        clearUndo();
        markDraftChanged();
        status = "Undid \"" + label + "\" in this draft.";
    }

    private void clearUndo() {
        undoAvailable = false;
        undoLabel = "";
        undoExclusions.clear();
        undoExactHidden.clear();
        undoHighlight.clear();
        undoNpcDropHidden.clear();
    }

    private String actionName(int action) {
        if (action == ACTION_HIDE) {
            return "Hidden";
        }
        if (action == ACTION_HIGHLIGHT) {
            return "Highlighted";
        }
        return "Shown";
    }

    private int effectiveAction(List<String> rules, Set<Integer> exclusions,
            Set<Integer> exactHidden, Set<Integer> highlight,
            Map<Integer, Set<Integer>> npcFilters, int itemId, boolean noted) {
        int variant = variantKey(itemId, noted);
        if (highlight.contains(variant)) {
            return ACTION_HIGHLIGHT;
        }
        if (isForceVisibleCatalogItem(itemId)) {
            return ACTION_SHOW;
        }
        if (exclusions.contains(variant)) {
            return ACTION_SHOW;
        }
        if (exactHidden.contains(variant)) {
            return ACTION_HIDE;
        }
        for (Set<Integer> npcDrops : npcFilters.values()) {
            if (npcDrops.contains(variant)) {
                return ACTION_HIDE;
            }
        }
        return hasRuleForItem(rules, itemId) ? ACTION_HIDE : ACTION_SHOW;
    }

    private void applyActionTo(List<String> rules, Set<Integer> exclusions,
            Set<Integer> exactHidden, Set<Integer> highlight,
            Map<Integer, Set<Integer>> npcFilters, int itemId, boolean noted, int action) {
        int variant = variantKey(itemId, noted);
        exclusions.remove(variant);
        exactHidden.remove(variant);
        highlight.remove(variant);
        if (action == ACTION_HIGHLIGHT) {
            highlight.add(variant);
            removeNpcContribution(npcFilters, variant);
        } else if (action == ACTION_HIDE) {
            if (isForceVisibleCatalogItem(itemId)) {
                exclusions.add(variant);
            } else {
                exactHidden.add(variant);
            }
        } else {
            removeNpcContribution(npcFilters, variant);
            exclusions.add(variant);
        }
    }

    private void removeNpcContribution(Map<Integer, Set<Integer>> npcFilters, int variant) {
        List<Integer> empty = new ArrayList<Integer>();
        for (Map.Entry<Integer, Set<Integer>> entry : npcFilters.entrySet()) {
            Set<Integer> values = entry.getValue();
            if (values == null) {
                continue;
            }
            values.remove(variant);
            if (values.isEmpty()) {
                empty.add(entry.getKey());
            }
        }
        for (Integer npcKey : empty) {
            npcFilters.remove(npcKey);
        }
    }

    private int draftAction(int itemId, boolean noted) {
        return effectiveAction(draftRules, draftExclusions, draftExactHidden, draftHighlight,
                draftNpcDropHidden, itemId, noted);
    }

    private int draftActionFor(Row row) {
        return draftAction(row.itemId, !row.bothVariants && row.noted);
    }

    private boolean hasRuleForItem(List<String> rules, int itemId) {
        if (rules.isEmpty()) {
            return false;
        }
        ItemEntry entry = catalogueById.get(itemId);
        if (entry == null) {
            return false;
        }
        for (String rule : rules) {
            if (GroundItemFilterRules.ruleMatchesItem(rule, entry.legacyName, entry.searchName)) {
                return true;
            }
        }
        return false;
    }

    private int draftDecisionCount() {
        Set<Integer> choices = new LinkedHashSet<Integer>();
        choices.addAll(draftExactHidden);
        choices.addAll(draftHighlight);
        choices.addAll(draftExclusions);
        for (Set<Integer> npcHidden : draftNpcDropHidden.values()) {
            choices.addAll(npcHidden);
        }
        return choices.size() + draftRules.size();
    }

    private boolean hasDraftContent() {
        return draftDecisionCount() > 0;
    }

    private void selectNpc(int npcId) {
        if (!catalog.isKnownMonster(npcId) && !isKnownNpc(npcId)) {
            status = "That monster is not available in this client build.";
            return;
        }
        selectedNpcId = npcId;
        npcDrops.clear();
        npcDropVariants.clear();
        npcDropsComplete = false;
        npcDetailFailed = false;
        npcDetailError = "";
        npcDropPage = 0;
        npcTotalDropPages = 1;
        npcTotalDrops = 0;
        scrollOffset = 0;
        listScrollBar.reset();
        clearUndo();
        setQuery("");
        activeNpcRequestId = ++npcRequestSequence;
        npcDetailRetryCount = 0;
        npcDetailStartedAt = System.currentTimeMillis();
        npcDetailLoading = true;
        NpcCatalogService.DropTable cached = catalog.cachedDrops(npcId);
        if (cached != null && cached.complete && !cached.failed
                && System.currentTimeMillis() - cached.loadedAt < 5 * 60 * 1000L) {
            npcDrops.addAll(cached.drops);
            for (NpcCatalogService.Drop drop : cached.drops) {
                npcDropVariants.add(variantKey(drop.itemId, drop.noted));
            }
            npcDropsComplete = true;
            npcDetailLoading = false;
            npcTotalDrops = cached.drops.size();
            status = cached.drops.isEmpty() ? safeNpcName(npcId) + " has no listed drops."
                    : safeNpcName(npcId) + ": " + cached.drops.size() + " drops loaded. "
                            + NPC_SCOPE_NOTE;
            return;
        }
        List<NpcCatalogService.Drop> preloaded = catalog.preloadDrops(npcId);
        if (!preloaded.isEmpty()) {
            npcDrops.addAll(preloaded);
            for (NpcCatalogService.Drop drop : preloaded) {
                npcDropVariants.add(variantKey(drop.itemId, drop.noted));
            }
        }
        sendNpcDetailRequest();
        status = "Loading every drop page for " + safeNpcName(npcId) + "...";
    }

    private void clearNpcSelection() {
        selectedNpcId = -1;
        npcDrops.clear();
        npcDropVariants.clear();
        npcDropsComplete = false;
        npcDetailLoading = false;
        npcDetailFailed = false;
        npcDetailError = "";
    }

    private void sendNpcDetailRequest() {
        npcDetailLastSendAt = System.currentTimeMillis();
        catalog.requestGroundFilterDrops(mc, selectedNpcId, activeNpcRequestId, npcDropPage);
    }

    private void updateNpcDetailState() {
        if (!npcDetailLoading) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - npcDetailStartedAt >= NPC_DETAIL_TIMEOUT_MILLIS) {
            npcDetailLoading = false;
            npcDetailFailed = true;
            npcDetailError = "The drops took too long. Press Retry.";
            status = npcDetailError;
            return;
        }
        if (npcDetailRetryCount == 0 && now - npcDetailLastSendAt >= NPC_DETAIL_RETRY_MILLIS) {
            npcDetailRetryCount = 1;
            sendNpcDetailRequest();
        }
    }

    public boolean applyNpcDatabaseServerMessage(String message) {
        if (!visible || message == null || !message.startsWith("@@npcdb:")) {
            return false;
        }
        String normalized = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
        if (normalized.startsWith("@@npcdb:open@@")) {
            return false;
        }

        if (catalog.applySharedServerMessage(normalized)) {
            rowsCacheQuery = "\u0000";
            if (normalized.startsWith("@@npcdb:spawns@@")) {
                npcCatalogueLoaded = true;
                npcCatalogueLoadedAt = System.currentTimeMillis();
            }
            if (normalized.startsWith("@@npcdb:catalog:")) {
                return true;
            }
            if (normalized.startsWith("@@npcdb:invalidate@@")) {
                return true;
            }
            if (normalized.startsWith("@@npcdb:spawns@@")) {
                return true;
            }
        }
        if (normalized.startsWith("@@npcdb:search:")) {
            return true;
        }

        if (normalized.startsWith("@@npcdb:search@@")) {
            return true;
        }

        if (normalized.startsWith("@@npcdb:unspawned:")) {
            npcDetailLoading = false;
            npcDropsComplete = true;
            npcDetailFailed = false;
            catalog.putCachedDrops(new NpcCatalogService.DropTable(selectedNpcId, new ArrayList<NpcCatalogService.Drop>(npcDrops),
                    true, npcDrops.isEmpty(), false, "", System.currentTimeMillis()));
            status = safeNpcName(selectedNpcId)
                    + (npcDrops.isEmpty() ? " has no drop data on this server build."
                            : " has no live drop data; showing local preload. Saved choices are kept.");
            return true;
        }

        if (!normalized.startsWith("@@npcdb:detail:")) {
            return false;
        }
        int split = normalized.indexOf("@@", "@@npcdb:detail:".length());
        if (split < 0) {
            return true;
        }
        String[] header = normalized.substring("@@npcdb:detail:".length(), split).split(":");
        if (header.length < 3) {
            return true;
        }

        int npcId;
        try {
            npcId = Integer.parseInt(header[0]);
        } catch (NumberFormatException ex) {
            return true;
        }
        int requestId = 0;
        int page = 0;
        int totalPages = 1;
        int totalDrops = -1;
        int detailPageSize = -1;
        try {
            if (header.length >= 7) {
                requestId = Integer.parseInt(header[3]);
                page = Integer.parseInt(header[4]);
                totalPages = Integer.parseInt(header[5]);
                totalDrops = Integer.parseInt(header[6]);
                if (header.length >= 8) {
                    detailPageSize = Integer.parseInt(header[7]);
                }
            }
        } catch (NumberFormatException ex) {
            return true;
        }

        if (selectedNpcId < 0 || npcId != selectedNpcId) {
            return true;
        }
        if (requestId > 0 && requestId != activeNpcRequestId) {
            // Ignore replies to an earlier request.
            return true;
        }

        if (detailPageSize > 0) {
            npcDropReplyPageSize = detailPageSize;
        } else if (header.length >= 7) {
            npcDropReplyPageSize = NPC_LEGACY_DROP_ROWS;
        } else {
            npcDropReplyPageSize = NPC_DROP_ROWS;
        }
        npcTotalDropPages = header.length >= 7 ? Math.max(1, totalPages) : 1;
        npcTotalDrops = totalDrops >= 0 ? Math.max(0, totalDrops) : npcDrops.size();

        List<NpcCatalogService.Drop> pageDrops = NpcCatalogService.parseDetailDrops(
                normalized.substring(split + 2).replace("\r", "").trim(),
                npcDropVariants,
                MAX_NPC_DROP_ITEMS);
        for (NpcCatalogService.Drop drop : pageDrops) {
            if (safeItem(drop.itemId) == null) {
                continue;
            }
            npcDrops.add(drop);
        }

        int pageSize = Math.max(1, npcDropReplyPageSize);
        int total = npcTotalDrops;
        int computedPages = total > 0 ? (total + pageSize - 1) / pageSize : npcTotalDropPages;
        int pageLimit = Math.min(MAX_NPC_DROP_PAGES, Math.max(npcTotalDropPages, computedPages));

        int nextPage = Math.max(0, page) + 1;
        if (nextPage < pageLimit && npcDrops.size() < MAX_NPC_DROP_ITEMS) {
            npcDropPage = nextPage;
            npcDetailRetryCount = 0;
            npcDetailStartedAt = System.currentTimeMillis();
            npcDetailLoading = true;
            sendNpcDetailRequest();
            status = "Loading " + safeNpcName(selectedNpcId) + " drops "
                    + (nextPage + 1) + "/" + pageLimit + "...";
            return true;
        }

        npcDetailLoading = false;
        npcDetailFailed = false;
        npcDropsComplete = true;
        catalog.putCachedDrops(new NpcCatalogService.DropTable(selectedNpcId, new ArrayList<NpcCatalogService.Drop>(npcDrops),
                true, npcDrops.isEmpty(), false, "", System.currentTimeMillis()));
        status = npcDrops.isEmpty() ? safeNpcName(selectedNpcId) + " has no listed drops."
                : safeNpcName(selectedNpcId) + ": " + npcDrops.size()
                        + " drops loaded. " + NPC_SCOPE_NOTE;
        return true;
    }

    private void beginServerCatalogSync() {
        serverCatalogIds.clear();
        serverCatalogTotal = -1;
        serverCatalogPages = 0;
        serverCatalogPagePending = 0;
        serverCatalogLoading = true;
        serverCatalogFailed = false;
        serverCatalogComplete = false;
        serverCatalogError = "";
        catalog.requestCatalogIndex(mc, 0, "");
    }

    private void applyServerCatalogPage(int pageIndex, int pageCount, int totalItems,
                                        List<Integer> itemIds) {
        if (!serverCatalogLoading && serverCatalogComplete) {
            return;
        }
        serverCatalogLoading = true;
        serverCatalogFailed = false;
        serverCatalogTotal = totalItems;
        serverCatalogPages = Math.max(1, pageCount);
        if (itemIds != null) {
            serverCatalogIds.addAll(itemIds);
        }
        int nextPage = pageIndex + 1;
        if (nextPage < serverCatalogPages) {
            serverCatalogPagePending = nextPage;
            catalog.requestCatalogIndex(mc, nextPage, "");
            return;
        }
        serverCatalogLoading = false;
        serverCatalogComplete = true;
        serverCatalogPagePending = -1;
        List<Integer> missing = catalog.missingFromServerCatalog(serverCatalogIds);
        if (!missing.isEmpty()) {
            status = "Catalog sync: " + serverCatalogIds.size() + " server IDs, "
                    + missing.size() + " local-only (still selectable).";
        }
    }

    private void markDraftChanged() {
        draftRevision++;
        closeConfirm = false;
        saveFailed = false;
        invalidateHideCache();
    }

    private boolean isDirty() {
        return draftEnabled != confirmedEnabled
                || !draftRules.equals(confirmedRules)
                || !draftExclusions.equals(confirmedExclusions)
                || !draftExactHidden.equals(confirmedExactHidden)
                || !draftHighlight.equals(confirmedHighlight)
                || !sameNpcFilters(draftNpcDropHidden, confirmedNpcDropHidden);
    }

    private int pendingChangeCount() {
        return (draftEnabled == confirmedEnabled ? 0 : 1)
                + symmetricDifference(draftExclusions, confirmedExclusions)
                + symmetricDifference(draftExactHidden, confirmedExactHidden)
                + symmetricDifference(draftHighlight, confirmedHighlight)
                + Math.abs(draftRules.size() - confirmedRules.size())
                + symmetricDifference(new LinkedHashSet<Integer>(draftNpcDropHidden.keySet()),
                        new LinkedHashSet<Integer>(confirmedNpcDropHidden.keySet()));
    }

    private int symmetricDifference(Set<Integer> first, Set<Integer> second) {
        int count = 0;
        for (Integer value : first) {
            if (!second.contains(value)) {
                count++;
            }
        }
        for (Integer value : second) {
            if (!first.contains(value)) {
                count++;
            }
        }
        return count;
    }

    private String validateDraft() {
        if (draftRules.size() > MAX_RULES) {
            return "Too many patterns: the limit is " + MAX_RULES + ".";
        }
        if (draftExactHidden.size() > MAX_EXACT_VARIANTS) {
            return "Too many hidden items: the limit is " + MAX_EXACT_VARIANTS + " variants.";
        }
        if (draftHighlight.size() > MAX_EXACT_VARIANTS) {
            return "Too many highlighted items: the limit is " + MAX_EXACT_VARIANTS + " variants.";
        }
        if (draftExclusions.size() > MAX_EXACT_VARIANTS) {
            return "Too many show exceptions: the limit is " + MAX_EXACT_VARIANTS + " variants.";
        }
        if (draftNpcDropHidden.size() > MAX_SAVED_NPC_FILTERS) {
            return "Too many saved NPCs: the limit is " + MAX_SAVED_NPC_FILTERS + ".";
        }
        for (Set<Integer> npcDrops : draftNpcDropHidden.values()) {
            if (npcDrops.size() > MAX_NPC_DROP_ITEMS) {
                return "One NPC has more than " + MAX_NPC_DROP_ITEMS + " hidden drops.";
            }
        }
        return null;
    }

    private void saveDraft(boolean thenClose) {
        if (pendingSaveOpId != 0 || !pendingSaveKeys.isEmpty()) {
            return;
        }
        String invalid = validateDraft();
        if (invalid != null) {
            saveFailed = true;
            status = invalid;
            return;
        }
        if (!isDirty() && !saveFailed) {
            status = "Nothing to save.";
            if (thenClose) {
                close();
            }
            return;
        }

        pruneOrphanedExclusions(draftRules, draftExclusions, draftNpcDropHidden);
        stripForceVisibleFrom(draftExactHidden, draftExclusions, draftNpcDropHidden);
        applyDraftToActive();
        pendingSaveOpId = ++saveOpSequence;
        pendingSaveRevision = draftRevision;
        pendingSaveStartedAt = System.currentTimeMillis();
        pendingSaveKeys.clear();
        Collections.addAll(pendingSaveKeys, PERSISTED_KEYS);
        saveFailed = false;
        persistActiveState();
        if (!activeEnabled) {
            mc.ensureShowAllGroundItemsPreset();
        } else if (isFilterEnabled()) {
            mc.activateExactGroundItemFilterMode();
        }
        clearUndo();
        status = "Saving...";
        if (thenClose) {
            close();
        }
    }

    private void confirmPendingSave() {
        AlreDorClientLogger.info("gf-settings save-echo-complete op=" + pendingSaveOpId
                + " rev=" + pendingSaveRevision + " rules=" + activeRules.size()
                + " exact=" + activeExactHidden.size() + " hl=" + activeHighlight.size());
        pendingSaveOpId = 0;
        pendingSaveRevision = -1;
        saveFailed = false;
        captureConfirmedBaseline();
        status = "Saved. " + getFilterSummary() + (activeEnabled ? "" : " (" + MASTER_OFF_NOTE + ")");
    }

    private void updateSaveState() {
        if (pendingSaveKeys.isEmpty()
                || System.currentTimeMillis() - pendingSaveStartedAt < SAVE_ECHO_TIMEOUT_MILLIS) {
            return;
        }
        pendingSaveKeys.clear();
        pendingSaveRevision = -1;
        pendingSaveOpId = 0;
        saveFailed = true;
        status = "Save was not confirmed. Your draft is kept. Press Retry save.";
    }

    private void cancelDraft() {
        draftRules.clear();
        draftRules.addAll(confirmedRules);
        draftExclusions.clear();
        draftExclusions.addAll(confirmedExclusions);
        draftExactHidden.clear();
        draftExactHidden.addAll(confirmedExactHidden);
        draftHighlight.clear();
        draftHighlight.addAll(confirmedHighlight);
        copyNpcFilters(confirmedNpcDropHidden, draftNpcDropHidden);
        draftEnabled = confirmedEnabled;
        clearUndo();
        draftRevision++;
        saveFailed = false;
        closeConfirm = false;
        status = "Changes discarded. Showing the last saved choices.";
    }

    private void applyDraftToActive() {
        activeRules.clear();
        activeRules.addAll(draftRules);
        activeExclusions.clear();
        activeExclusions.addAll(draftExclusions);
        activeExactHidden.clear();
        activeExactHidden.addAll(draftExactHidden);
        activeHighlight.clear();
        activeHighlight.addAll(draftHighlight);
        copyNpcFilters(draftNpcDropHidden, activeNpcDropHidden);
        activeEnabled = draftEnabled;
        invalidateHideCache();
    }

    private void copyActiveToDraft() {
        draftRules.clear();
        draftRules.addAll(activeRules);
        draftExclusions.clear();
        draftExclusions.addAll(activeExclusions);
        draftExactHidden.clear();
        draftExactHidden.addAll(activeExactHidden);
        draftHighlight.clear();
        draftHighlight.addAll(activeHighlight);
        copyNpcFilters(activeNpcDropHidden, draftNpcDropHidden);
        draftEnabled = activeEnabled;
        draftRevision++;
    }

    private void captureConfirmedBaseline() {
        confirmedRules.clear();
        confirmedRules.addAll(activeRules);
        confirmedExclusions.clear();
        confirmedExclusions.addAll(activeExclusions);
        confirmedExactHidden.clear();
        confirmedExactHidden.addAll(activeExactHidden);
        confirmedHighlight.clear();
        confirmedHighlight.addAll(activeHighlight);
        copyNpcFilters(activeNpcDropHidden, confirmedNpcDropHidden);
        confirmedEnabled = activeEnabled;
    }

    private void pruneOrphanedExclusions(List<String> rules, Set<Integer> exclusions,
            Map<Integer, Set<Integer>> npcFilters) {
        if (exclusions.isEmpty()) {
            return;
        }
        exclusions.removeAll(draftHighlight);
        exclusions.removeAll(activeHighlight);
    }

    private void reloadActiveSettings() {
        String encodedRules = mc.loadAccountScopedClientSetting(RULES_KEY, "");
        String encodedExclusions = mc.loadAccountScopedClientSetting(EXCLUSIONS_KEY, "");
        String encodedExactHidden = mc.loadAccountScopedClientSetting(EXACT_HIDDEN_KEY, "");
        String encodedHighlight = mc.loadAccountScopedClientSetting(HIGHLIGHT_KEY, "");
        String encodedNpcFilters = mc.loadAccountScopedClientSetting(NPC_FILTERS_KEY, "");
        String enabled = mc.loadAccountScopedClientSetting(ENABLED_KEY, "true");
        AlreDorClientLogger.info("gf-settings reload-active rulesLen="
                + (encodedRules == null ? 0 : encodedRules.length())
                + " exclLen=" + (encodedExclusions == null ? 0 : encodedExclusions.length())
                + " exactLen=" + (encodedExactHidden == null ? 0 : encodedExactHidden.length())
                + " hlLen=" + (encodedHighlight == null ? 0 : encodedHighlight.length())
                + " npcLen=" + (encodedNpcFilters == null ? 0 : encodedNpcFilters.length())
                + " enabled=" + enabled);
        activeRules.clear();
        activeRules.addAll(decodeRules(encodedRules));
        activeExclusions.clear();
        activeExclusions.addAll(decodeIds(encodedExclusions));
        activeExactHidden.clear();
        activeExactHidden.addAll(decodeIds(encodedExactHidden));
        activeHighlight.clear();
        activeHighlight.addAll(decodeIds(encodedHighlight));
        activeNpcDropHidden.clear();
        activeNpcDropHidden.putAll(decodeNpcFilters(encodedNpcFilters));
        migrateNpcFiltersIntoExact(activeExactHidden, activeNpcDropHidden);
        activeEnabled = Boolean.parseBoolean(enabled);
        activeExactHidden.removeAll(activeHighlight);
        activeExclusions.removeAll(activeHighlight);
        invalidateHideCache();
        boolean coinRemoved = containsForceVisibleVariant(activeExactHidden, true)
                || containsForceVisibleInNpcMaps(activeNpcDropHidden, true);
        if (stripForceVisibleFrom(activeExactHidden, activeExclusions, activeNpcDropHidden) > 0) {
            persistActiveState();
            if (coinRemoved) {
                mc.showMessage(false, null,
                        "@whi@Ground Filter: Coins can no longer be hidden. Protected loot always stays visible.",
                        MessageType.GAME, 0, null);
            }
        }
    }

    private int stripForceVisibleFrom(Set<Integer> exactHidden, Set<Integer> exclusions,
            Map<Integer, Set<Integer>> npcFilters) {
        int removed = 0;
        if (exactHidden != null) {
            List<Integer> bad = new ArrayList<Integer>();
            for (Integer variant : exactHidden) {
                if (variant != null && isForceVisibleCatalogItem(variantItemId(variant.intValue()))) {
                    bad.add(variant);
                }
            }
            exactHidden.removeAll(bad);
            removed += bad.size();
        }
        if (npcFilters != null) {
            List<Integer> emptyNpcKeys = new ArrayList<Integer>();
            for (Map.Entry<Integer, Set<Integer>> entry : npcFilters.entrySet()) {
                Set<Integer> variants = entry.getValue();
                if (variants == null) {
                    continue;
                }
                List<Integer> bad = new ArrayList<Integer>();
                for (Integer variant : variants) {
                    if (variant != null && isForceVisibleCatalogItem(variantItemId(variant.intValue()))) {
                        bad.add(variant);
                    }
                }
                variants.removeAll(bad);
                removed += bad.size();
                if (variants.isEmpty()) {
                    emptyNpcKeys.add(entry.getKey());
                }
            }
            for (Integer npcKey : emptyNpcKeys) {
                npcFilters.remove(npcKey);
            }
        }
        return removed;
    }

    private boolean containsForceVisibleVariant(Set<Integer> variants, boolean coinsOnly) {
        if (variants == null) {
            return false;
        }
        for (Integer variant : variants) {
            if (variant == null) {
                continue;
            }
            int itemId = variantItemId(variant.intValue());
            if (coinsOnly) {
                if (GroundItemVisibilityPreset.isCoins(itemId)) {
                    return true;
                }
            } else if (isForceVisibleCatalogItem(itemId)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsForceVisibleInNpcMaps(Map<Integer, Set<Integer>> npcFilters,
            boolean coinsOnly) {
        if (npcFilters == null) {
            return false;
        }
        for (Set<Integer> variants : npcFilters.values()) {
            if (containsForceVisibleVariant(variants, coinsOnly)) {
                return true;
            }
        }
        return false;
    }

    private void migrateNpcFiltersIntoExact(Set<Integer> exactHidden,
            Map<Integer, Set<Integer>> npcFilters) {
        if (npcFilters.isEmpty()) {
            return;
        }
        for (Set<Integer> npcDrops : npcFilters.values()) {
            if (npcDrops == null) {
                continue;
            }
            exactHidden.addAll(npcDrops);
        }
        npcFilters.clear();
    }

    private void persistActiveState() {
        String encodedRules = encodeRules(activeRules);
        String encodedExclusions = encodeIds(activeExclusions);
        String encodedExactHidden = encodeIds(activeExactHidden);
        String encodedHighlight = encodeIds(activeHighlight);
        String encodedNpcFilters = encodeNpcFilters(activeNpcDropHidden);
        String enabled = String.valueOf(activeEnabled);
        AlreDorClientLogger.info("gf-settings save-begin op=" + pendingSaveOpId
                + " rev=" + pendingSaveRevision
                + " rulesLen=" + encodedRules.length() + " exclLen=" + encodedExclusions.length()
                + " exactLen=" + encodedExactHidden.length() + " hlLen=" + encodedHighlight.length()
                + " npcLen=" + encodedNpcFilters.length() + " enabled=" + enabled);
        mc.saveAccountScopedClientSetting(RULES_KEY, encodedRules);
        mc.saveAccountScopedClientSetting(EXCLUSIONS_KEY, encodedExclusions);
        mc.saveAccountScopedClientSetting(EXACT_HIDDEN_KEY, encodedExactHidden);
        mc.saveAccountScopedClientSetting(HIGHLIGHT_KEY, encodedHighlight);
        mc.saveAccountScopedClientSetting(NPC_FILTERS_KEY, encodedNpcFilters);
        mc.saveAccountScopedClientSetting(ENABLED_KEY, enabled);
    }

    private void copyNpcFilters(Map<Integer, Set<Integer>> source, Map<Integer, Set<Integer>> target) {
        target.clear();
        for (Map.Entry<Integer, Set<Integer>> entry : source.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            target.put(entry.getKey(), new LinkedHashSet<Integer>(entry.getValue()));
        }
    }

    private boolean sameNpcFilters(Map<Integer, Set<Integer>> left, Map<Integer, Set<Integer>> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (Map.Entry<Integer, Set<Integer>> entry : left.entrySet()) {
            Set<Integer> other = right.get(entry.getKey());
            if (other == null || !other.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private String encodeNpcFilters(Map<Integer, Set<Integer>> npcFilters) {
        StringBuilder encoded = new StringBuilder();
        int saved = 0;
        for (Map.Entry<Integer, Set<Integer>> entry : npcFilters.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (saved++ >= MAX_SAVED_NPC_FILTERS) {
                break;
            }
            if (encoded.length() > 0) {
                encoded.append(';');
            }
            encoded.append(entry.getKey()).append(':');
            encoded.append(encodeVariantIds(entry.getValue(), MAX_NPC_DROP_ITEMS));
        }
        return encoded.toString();
    }

    private Map<Integer, Set<Integer>> decodeNpcFilters(String encoded) {
        Map<Integer, Set<Integer>> decoded = new LinkedHashMap<Integer, Set<Integer>>();
        if (encoded == null || encoded.trim().length() == 0) {
            return decoded;
        }
        String[] npcEntries = encoded.split(";");
        for (String npcEntry : npcEntries) {
            if (decoded.size() >= MAX_SAVED_NPC_FILTERS) {
                break;
            }
            String[] parts = npcEntry.split(":", 2);
            if (parts.length != 2) {
                continue;
            }
            try {
                int npcId = Integer.parseInt(parts[0]);
                if (!isKnownNpc(npcId) || decoded.containsKey(npcId)) {
                    continue;
                }
                Set<Integer> drops = new LinkedHashSet<Integer>();
                if (parts[1].length() > 0) {
                    for (String token : parts[1].split(",")) {
                        if (drops.size() >= MAX_NPC_DROP_ITEMS) {
                            break;
                        }
                        decodeVariantToken(token, drops, MAX_NPC_DROP_ITEMS);
                    }
                }
                if (!drops.isEmpty()) {
                    decoded.put(npcId, drops);
                }
            } catch (NumberFormatException ex) {
            }
        }
        return decoded;
    }

    private String encodeRules(List<String> values) {
        StringBuilder encoded = new StringBuilder();
        for (String value : values) {
            if (encoded.length() > 0) {
                encoded.append(',');
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            for (byte currentByte : bytes) {
                encoded.append(String.format(Locale.ENGLISH, "%02x", currentByte & 0xFF));
            }
        }
        return encoded.toString();
    }

    private List<String> decodeRules(String encoded) {
        List<String> values = new ArrayList<String>();
        if (encoded == null || encoded.length() == 0) {
            return values;
        }
        for (String token : encoded.split(",")) {
            if (values.size() >= MAX_RULES) {
                break;
            }
            if (token.length() == 0 || (token.length() & 1) != 0 || token.length() > MAX_RULE_LENGTH * 8) {
                continue;
            }
            try {
                byte[] bytes = new byte[token.length() / 2];
                for (int index = 0; index < bytes.length; index++) {
                    bytes[index] = (byte) Integer.parseInt(token.substring(index * 2, index * 2 + 2), 16);
                }
                String rule = normalizeRule(new String(bytes, StandardCharsets.UTF_8));
                if (rule.length() > 0 && rule.length() <= MAX_RULE_LENGTH && !values.contains(rule)) {
                    values.add(rule);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }

    private String normalizeRule(String rule) {
        String normalized = rule == null ? "" : rule.trim().toLowerCase(Locale.ENGLISH);
        while (normalized.startsWith("*")) {
            normalized = normalized.substring(1).trim();
        }
        while (normalized.endsWith("*") && normalized.length() > 0) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalizeSearch(normalized.replace('\n', ' ').replace('\r', ' '));
    }

    private String encodeIds(Set<Integer> ids) {
        return encodeVariantIds(ids, Integer.MAX_VALUE);
    }

    private String encodeVariantIds(Set<Integer> ids, int limit) {
        return GroundItemFilterRules.encodeVariantIds(ids, limit);
    }

    private Set<Integer> decodeIds(String encoded) {
        return GroundItemFilterRules.decodeVariantIds(encoded, MAX_EXACT_VARIANTS, knownItems);
    }

    private int variantKey(int itemId, boolean noted) {
        return GroundItemFilterRules.variantKey(itemId, noted);
    }

    private int variantItemId(int variantKey) {
        return GroundItemFilterRules.variantItemId(variantKey);
    }

    private String variantBadge(boolean noted) {
        return GroundItemFilterRules.variantBadge(noted);
    }

    private void decodeVariantToken(String token, Set<Integer> target, int limit) {
        GroundItemFilterRules.decodeVariantToken(token, target, limit, knownItems);
    }

    private ItemDef safeItem(int itemId) {
        if (itemId < 0 || itemId > maxItemId) {
            return null;
        }
        return EntityHandler.findItem(itemId, false);
    }

    private void buildCatalogue() {
        catalogue.clear();
        catalogueById.clear();
        maxItemId = EntityHandler.maxItemId();
        for (int itemId = 0; itemId <= maxItemId; itemId++) {
            ItemDef def = EntityHandler.findItem(itemId, false);
            if (def == null || def.getName() == null) {
                continue;
            }
            ItemEntry entry = new ItemEntry(itemId, def.getName());
            catalogue.add(entry);
            catalogueById.put(itemId, entry);
        }
    }

    private void buildNpcCatalogue() {
        catalog.rebuildLocalIndex();
        npcCatalogue.clear();
        npcCatalogue.addAll(catalog.allMonsters());
    }

    private boolean isKnownNpc(int npcId) {
        return catalog.isKnownMonster(npcId)
                || (npcId >= 0 && npcId < EntityHandler.npcCount()
                && EntityHandler.getNpcDef(npcId) != null);
    }

    private String safeNpcName(int npcId) {
        return catalog.monsterName(npcId);
    }

    private static String normalizeSearch(String value) {
        return GroundItemFilterRules.normalizeSearch(value);
    }

    private String rawQuery() {
        if (inputPanel == null || inputControl < 0) {
            return "";
        }
        String query = inputPanel.getControlText(inputControl);
        return query == null || "null".equals(query) ? "" : query;
    }

    private void setQuery(String value) {
        if (inputPanel != null && inputControl >= 0) {
            inputPanel.setText(inputControl, value == null ? "" : value);
        }
        previousQuery = normalizeSearch(value);
    }

    private void focusInput(boolean openKeyboard) {
        if (inputPanel == null || inputControl < 0) {
            return;
        }
        inputPanel.setFocus(inputControl);
        if (openKeyboard && Config.isAndroid() && mudclient.clientPort != null) {
            mudclient.clientPort.drawKeyboard();
        }
    }

    private void drawButton(MudClientGraphics g, int buttonX, int buttonY, int buttonWidth, int buttonHeight,
            String label, boolean hovered, boolean enabled) {
        g.drawBox(buttonX, buttonY, buttonWidth, buttonHeight, enabled ? hovered ? 0x5A5A5A : 0x353535 : 0x303030);
        g.drawBoxBorder(buttonX, buttonWidth, buttonY, buttonHeight, enabled ? COOL_BORDER : 0x555555);
        g.drawColoredStringCentered(buttonX + buttonWidth / 2,
                fit(g, label, buttonWidth - 6, 0), enabled ? 0xFFFFFF : 0x777777, 0, 0,
                buttonY + buttonHeight / 2 + 4);
    }

    private void drawChoiceButton(MudClientGraphics g, int buttonX, int buttonY, int buttonWidth, int buttonHeight,
            String label, boolean hovered, boolean selected) {
        int base = selected ? 0x2F704B : hovered ? 0x5A5A5A : 0x353535;
        int border = selected ? 0x75E68A : COOL_BORDER;
        g.drawBox(buttonX, buttonY, buttonWidth, buttonHeight, base);
        g.drawBoxBorder(buttonX, buttonWidth, buttonY, buttonHeight, border);
        g.drawColoredStringCentered(buttonX + buttonWidth / 2,
                fit(g, label, buttonWidth - 6, 0), selected ? 0xFFFFFF : 0xD8D0C8, 0, 0,
                buttonY + buttonHeight / 2 + 4);
    }

    private String fit(MudClientGraphics g, String value, int maxWidth, int fontSize) {
        if (value == null) {
            return "";
        }
        if (g.stringWidth(fontSize, value) <= maxWidth) {
            return value;
        }
        String fitted = value;
        while (fitted.length() > 1 && g.stringWidth(fontSize, fitted + "...") > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted + "...";
    }

    private boolean inBox(int boxX, int boxY, int boxWidth, int boxHeight) {
        return mc.mouseX >= boxX && mc.mouseX < boxX + boxWidth
                && mc.mouseY >= boxY && mc.mouseY < boxY + boxHeight;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private void ensureLayout() {
        if (lastWidth != mc.getGameWidth() || lastHeight != mc.getGameHeight()) {
            rebuildLayout();
        }
    }

    private void rebuildLayout() {
        String oldQuery = inputPanel != null && inputControl >= 0 ? inputPanel.getControlText(inputControl) : "";
        boolean oldFocus = hasTextFocus();
        lastWidth = mc.getGameWidth();
        lastHeight = mc.getGameHeight();
        x = Math.max(0, (lastWidth - WINDOW_WIDTH) / 2);
        y = Math.max(0, (lastHeight - WINDOW_HEIGHT) / 2);
        inputX = x + 56;
        inputY = y + SEARCH_Y_OFFSET;
        inputWidth = 250;
        inputHeight = SEARCH_HEIGHT;
        inputPanel = new Panel(mc.getSurface(), 4);
        inputControl = inputPanel.addLeftTextEntry(inputX, inputY + inputHeight / 2, inputWidth,
                inputHeight, 1, 40, false, true);
        if (oldQuery != null && !"null".equals(oldQuery)) {
            inputPanel.setText(inputControl, oldQuery);
        }
        if (oldFocus) {
            inputPanel.setFocus(inputControl);
        }
    }

    private static final class Row {
        private static final int KIND_ITEM = 0;
        private static final int KIND_RULE = 1;
        private static final int KIND_NPC = 2;

        private final int kind;
        private final int itemId;
        private final boolean noted;
        private final boolean bothVariants;
        private final int ruleIndex;
        private final String label;
        private final String note;

        private Row(int kind, int itemId, boolean noted, boolean bothVariants, int ruleIndex,
                String label, String note) {
            this.kind = kind;
            this.itemId = itemId;
            this.noted = noted;
            this.bothVariants = bothVariants;
            this.ruleIndex = ruleIndex;
            this.label = label == null ? "" : label;
            this.note = note == null ? "" : note;
        }

        private static Row item(int itemId, boolean noted, boolean bothVariants, String label, String note) {
            return new Row(KIND_ITEM, itemId, noted, bothVariants, -1, label, note);
        }

        private static Row rule(int ruleIndex, String label, String note) {
            return new Row(KIND_RULE, -1, false, false, ruleIndex, label, note);
        }

        private static Row npc(int npcId, String label, String note) {
            return new Row(KIND_NPC, npcId, false, false, -1, label, note);
        }
    }

    private static final class ItemEntry {
        private final int id;
        private final String name;
        private final String legacyName;
        private final String searchName;

        private ItemEntry(int id, String name) {
            this.id = id;
            this.name = name;
            this.legacyName = name.toLowerCase(Locale.ENGLISH);
            this.searchName = GroundItemFilterRules.normalizeSearch(name);
        }

        private boolean matches(String query) {
            return GroundItemFilterRules.matchesSearch(searchName, query);
        }
    }

    private static final class Hit {
        private boolean master;
        private boolean close;
        private boolean searchBox;
        private final boolean[] tabs = new boolean[TAB_LABELS.length];
        private final boolean[] rulesChips = new boolean[RULES_CHIP_LABELS.length];
        private final boolean[] packs = new boolean[PACK_LABELS.length];
        private boolean clearSearch;
        private boolean addPattern;
        private boolean livePreview;
        private boolean resetAll;
        private boolean cancel;
        private boolean save;
        private boolean backMonsters;
        private boolean retryNpc;
        private boolean bulkShow;
        private boolean bulkHide;
        private boolean bulkHideKeep;
        private boolean bulkUndo;
        private boolean confirmSave;
        private boolean confirmDiscard;
        private boolean confirmKeep;
        private boolean confirmReset;
        private final boolean[] rowShow = new boolean[LIST_ROWS];
        private final boolean[] rowHide = new boolean[LIST_ROWS];
        private final boolean[] rowHighlight = new boolean[LIST_ROWS];
        private final boolean[] rowRemove = new boolean[LIST_ROWS];
        private final boolean[] rowSelect = new boolean[LIST_ROWS];
        private final boolean[] rowName = new boolean[LIST_ROWS];
    }

}
