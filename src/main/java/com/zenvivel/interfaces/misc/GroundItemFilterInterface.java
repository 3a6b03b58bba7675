/*
 * Lets the player build lowercase substring patterns that hide ground items, plus per-item KEEP
 * exceptions, and answers per item whether it should be hidden. State is held twice: a saved
 * "active" copy that shouldHide reads and that is persisted per account, and a "working" draft
 * edited in the window; open() copies active into the draft and commit() copies the draft back and
 * saves it. draw() is called every frame while visible; it renders, then hands the hover flags and
 * the preview list it computed to handleClick, so clicks hit exactly what was drawn. Previews
 * search a catalogue of lowercased item names built once from EntityHandler.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;
import com.zenvivel.client.entityhandling.defs.ItemDef;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import orsc.Config;
import orsc.graphics.gui.Panel;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;
import orsc.osConfig;

/**
 * Editor for the ground item name filter.
 *
 * Every match is hidden by default. The preview works as a second-stage KEEP
 * list, so chosen exceptions survive even a broad pattern such as *a*.
 */
public final class GroundItemFilterInterface {
  /**
   * Account-scoped keys: rules are stored in the encodeRules hex format, exclusions as
   * comma-separated ids, and the enabled flag as the text of a boolean.
   */
  private static final String RULES_KEY = "ground_item_filter_rules_v1";
  private static final String EXCLUSIONS_KEY = "ground_item_filter_exclusions_v1";
  private static final String ENABLED_KEY = "ground_item_filter_enabled_v1";
  /**
   * Unlike the three keys above, the theme is saved with the static client-wide setting calls, so
   * it is shared rather than per account.
   */
  private static final String THEME_SETTING_KEY = "interface_theme_ground_filter_v1";

  private static final int WINDOW_WIDTH = 500;
  private static final int WINDOW_HEIGHT = 310;

  /**
   * Layout offsets are relative to the window origin (x, y); the preview list starts at 91 and its
   * seven 20px rows end at 231, so navigation sits at 232.
   */
  private static final int RULE_WIDTH = 160;
  private static final int PREVIEW_ROWS = 7;
  private static final int PREVIEW_ROW_HEIGHT = 20;
  private static final int PREVIEW_Y_OFFSET = 91;
  private static final int PREVIEW_NAV_Y_OFFSET = 232;
  private static final int INPUT_HEIGHT = 19;
  private static final int ACTION_Y_OFFSET = 254;
  /**
   * These colour defaults are overwritten by applyTheme in the constructor and again each time the
   * theme button is clicked, which is why they are not final.
   */
  private int CLASSIC_GRAY = 0xe4e4e4;
  private int PANEL_GRAY = 0xd8d8d8;
  private int ROW_GRAY = 0xeeeeee;
  private int ROW_GRAY_ALT = 0xc8c8c8;
  private int COOL_BORDER = 0xd85b5b;
  private int HEADER_GRAY = 0xeaeaea;
  private int MAIN_ALPHA = 44;
  private int HEADER_ALPHA = 72;
  private int PANEL_ALPHA = 62;
  private int ROW_ALPHA = 52;
  private int FOOTER_ALPHA = 132;
  private int themeIndex;

  private final mudclient mc;
  /**
   * Only this list and activeExclusions affect shouldHide; the working pair is a draft that
   * changes nothing until commit().
   */
  private final List<String> activeRules = new ArrayList<String>();
  /**
   * LinkedHashSet keeps insertion order, so the saved id list comes out in the order KEEP choices
   * were made.
   */
  private final Set<Integer> activeExclusions = new LinkedHashSet<Integer>();
  private final List<String> workingRules = new ArrayList<String>();
  private final Set<Integer> workingExclusions = new LinkedHashSet<Integer>();
  /**
   * Filled in ascending id order by buildCatalogue, so every preview lists matches by item id.
   */
  private final List<ItemEntry> catalogue = new ArrayList<ItemEntry>();
  private final Map<Integer, ItemEntry> catalogueById = new LinkedHashMap<Integer, ItemEntry>();
  private final PagedScrollBar rulePageScrollBar = new PagedScrollBar();
  private final PagedScrollBar previewPageScrollBar = new PagedScrollBar();

  private boolean visible;
  private boolean confirmingSave;
  private int rulePage;
  private int previewPage;
  /**
   * Stays -1 until buildCatalogue runs; until then safeItem returns null for every id and
   * decodeIds rejects every id.
   */
  private int maxItemId = -1;

  /**
   * Replaced on each layout rebuild; inputControl is the handle of its single text entry and is -1
   * until the first rebuild.
   */
  private Panel inputPanel;
  private int inputControl = -1;
  private int x;
  private int y;
  private int inputX;
  private int inputY;
  private int inputWidth;
  private int inputHeight = INPUT_HEIGHT;
  private int lastWidth = -1;
  private int lastHeight = -1;
  private boolean activeEnabled = true;
  private String status = "Type an item name. Matches are HIDDEN by default; tap only the items you want to KEEP.";

  /**
   * The order matters: rebuildLayout creates the input panel, buildCatalogue sets maxItemId, and
   * only then can reloadActiveSettings keep the saved exclusion ids that fall within range.
   */
  public GroundItemFilterInterface(mudclient mc) {
    this.mc = mc;
    // Falls back to "arctic" when no theme value has been saved.
    this.themeIndex = InterfaceThemePalette.loadIndex(mudclient.loadClientSettingValue(THEME_SETTING_KEY, "arctic"), 4);
    applyTheme();
    rebuildLayout();
    buildCatalogue();
    reloadActiveSettings();
  }


  /**
   * Copies the chosen palette into the colour fields that every draw call reads.
   */
  private void applyTheme() {
    InterfaceThemePalette.Palette p = InterfaceThemePalette.palette(themeIndex);
    CLASSIC_GRAY = p.surfaceColor;
    PANEL_GRAY = p.panelColor;
    ROW_GRAY = p.rowColorA;
    ROW_GRAY_ALT = p.rowColorB;
    COOL_BORDER = InterfaceThemePalette.accent(themeIndex, 1);
    HEADER_GRAY = p.headerColor;
    MAIN_ALPHA = p.mainAlpha;
    HEADER_ALPHA = p.headerAlpha;
    PANEL_ALPHA = p.panelAlpha;
    ROW_ALPHA = p.rowAlphaA;
    FOOTER_ALPHA = p.footerAlpha;
  }
  public boolean isVisible() {
    return visible;
  }

  /**
   * True only while the window is open and the pattern box holds focus; keyDown uses it to decide
   * whether to take a key.
   */
  public boolean hasTextFocus() {
    return visible && inputPanel != null && inputPanel.focusOn(inputControl);
  }

  public int getRuleCount() {
    return activeRules.size();
  }

  /**
   * Both the flag and at least one saved rule are needed, so a paused filter or an empty rule list
   * hides nothing.
   */
  public boolean isFilterEnabled() {
    return activeEnabled && !activeRules.isEmpty();
  }

  public void toggleFilterEnabled() {
    setFilterEnabled(!activeEnabled);
  }

  /**
   * Writes straight to saved state, bypassing the draft and the confirm step; exact mode is
   * switched on only when the filter is actually in effect.
   */
  public void setFilterEnabled(boolean enabled) {
    activeEnabled = enabled;
    mc.saveAccountScopedClientSetting(ENABLED_KEY, String.valueOf(enabled));
    if (isFilterEnabled()) mc.activateExactGroundItemFilterMode();
  }

  /**
   * For example, one rule gives "1 pattern" and three give "3 patterns".
   */
  public String getFilterSummary() {
    if (activeRules.isEmpty()) return "Off";
    return activeRules.size() + (activeRules.size() == 1 ? " pattern" : " patterns");
  }

  /** Applies every saved OR pattern and all saved KEEP exceptions. */
  public boolean shouldHide(int itemId) {
    // KEEP exceptions are checked before any pattern, so a kept id is never hidden however broad
    // the patterns are.
    if (!activeEnabled || activeRules.isEmpty() || activeExclusions.contains(itemId)) return false;
    ItemDef item = safeItem(itemId);
    // Ids outside the catalogue range or without a name are never hidden.
    if (item == null || item.getName() == null) return false;
    // Saved rules are already lowercased by normalizeRule, so this plain substring test is
    // case-insensitive; for example, rule "axe" hides "Bronze Axe".
    String lowerName = item.getName().toLowerCase(Locale.ENGLISH);
    for (String normalizedRule : activeRules) {
      if (lowerName.contains(normalizedRule)) return true;
    }
    return false;
  }

  /**
   * Reloading first throws away any unsaved draft from an earlier session and starts the draft
   * from what is saved.
   */
  public void open() {
    if (catalogue.isEmpty()) buildCatalogue();
    reloadActiveSettings();
    workingRules.clear();
    workingRules.addAll(activeRules);
    workingExclusions.clear();
    workingExclusions.addAll(activeExclusions);
    visible = true;
    confirmingSave = false;
    rulePage = 0;
    previewPage = 0;
    rulePageScrollBar.reset();
    previewPageScrollBar.reset();
    status = "Type an item name. Matches are HIDDEN by default; tap only the items you want to KEEP.";
    ensureLayout();
    // Clears the pattern box so the preview starts empty.
    setQuery("");
    focusInput(false);
  }

  /**
   * Closing does not commit, and the next open() overwrites the draft, so unsaved edits are lost.
   */
  public void close() {
    visible = false;
    confirmingSave = false;
    if (inputPanel != null) inputPanel.setFocus(-1);
    if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) mudclient.clientPort.closeKeyboard();
  }

  /**
   * Any key may change the query, so a pending confirm is cancelled and the preview goes back to
   * its first page; Enter (10 or 13) adds the rule and saves at once.
   */
  public boolean keyDown(int key) {
    if (!hasTextFocus()) return false;
    inputPanel.keyPress(key);
    confirmingSave = false;
    previewPage = 0;
    previewPageScrollBar.reset();
    if (key == 10 || key == 13) addCurrentRule();
    return true;
  }

  public void draw() {
    if (!visible) return;
    ensureLayout();
    MudClientGraphics g = mc.getSurface();
    String query = normalizedQuery();
    List<Integer> preview = matchingItems(query);
    // Size of the union of every draft rule's matches minus KEEP ids; it is shown only in the
    // confirm message.
    int wouldHideAfterExceptions = matchingItems(workingRules, workingExclusions).size();

    g.drawBoxAlpha(x, y, WINDOW_WIDTH, WINDOW_HEIGHT, CLASSIC_GRAY, MAIN_ALPHA);
    g.drawBoxBorder(x, WINDOW_WIDTH, y, WINDOW_HEIGHT, COOL_BORDER);
    g.drawBoxAlpha(x, y, WINDOW_WIDTH, 24, HEADER_GRAY, HEADER_ALPHA);
    g.drawLineHoriz(x, y + 23, WINDOW_WIDTH, COOL_BORDER);
    g.drawString("AlreDor Ground Item Filter", x + 8, y + 17, 0xffffff, 1);
    // Hover flags computed here are reused by handleClick at the end of the frame, so hit boxes
    // must match what is drawn.
    boolean close = inBox(x + WINDOW_WIDTH - 90, y, 90, 24);
    g.drawBox(x + WINDOW_WIDTH - 90, y, 90, 24, close ? 0xd52b2b : 0xa31616);
    g.drawColoredStringCentered(x + WINDOW_WIDTH - 45, "Close", 0xffffff, 0, 1, y + 17);

    int themeX = x + WINDOW_WIDTH - 200; boolean overTheme = inBox(themeX, y + 2, 106, 20); drawButton(g, themeX, y + 2, 106, 20, InterfaceThemePalette.buttonLabel(themeIndex), overTheme, true);
    g.drawBoxAlpha(x + 5, y + 29, RULE_WIDTH, WINDOW_HEIGHT - 64, PANEL_GRAY, PANEL_ALPHA);
    g.drawBoxBorder(x + 5, RULE_WIDTH, y + 29, WINDOW_HEIGHT - 64, COOL_BORDER);
    g.drawString("HIDE rules (" + workingRules.size() + ")", x + 10, y + 45, 0xf2b13a, 1);
    boolean enabledToggle = inBox(x + 103, y + 32, 58, 18);
    // Shows the saved enabled state, not the draft, because the toggle writes through immediately.
    drawButton(g, x + 103, y + 32, 58, 18, activeEnabled ? "ON" : "PAUSED", enabledToggle, true);
    drawRules(g);

    int rightX = x + 170;
    int rightW = WINDOW_WIDTH - 175;
    g.drawBoxAlpha(rightX, y + 29, rightW, WINDOW_HEIGHT - 64, PANEL_GRAY, PANEL_ALPHA);
    g.drawBoxBorder(rightX, rightW, y + 29, WINDOW_HEIGHT - 64, COOL_BORDER);
    g.drawString("Pattern:", rightX + 9, y + 48, 0xffffff, 1);
    g.drawBox(inputX, inputY, inputWidth, inputHeight, 0x000000);
    g.drawBoxBorder(inputX, inputWidth, inputY, inputHeight, inputPanel.focusOn(inputControl) ? 0xf2b13a : COOL_BORDER);
    // The panel processes the mouse itself before drawing, which is how clicks inside the box move
    // the text cursor.
    inputPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
    inputPanel.drawPanel();

    int broadValuable = countValuable(preview);
    // Valuable means a base price of 100000 or more, as counted by countValuable.
    String count = query.length() == 0 ? "Enter text to preview exact matches" : preview.size() + " matching items" + (broadValuable > 0 ? "  |  WARNING: " + broadValuable + " valuable" : "");
    // A one-character query, or one matching more than 50 items, turns the text orange; for
    // example, "a" is always flagged.
    boolean broadWarning = query.length() > 0 && (query.length() < 2 || preview.size() > 50);
    g.drawString(count, rightX + 9, y + 70, broadWarning ? 0xff7a59 : 0xd8d0c8, 0);
    g.drawString(query.length() > 0 && (query.length() < 2 || preview.size() > 50)
        ? "Broad filter: review every page and exceptions before saving."
        : "Default = HIDE. Tap only an item you still want to KEEP.", rightX + 9, y + 84, broadWarning ? 0xffb347 : 0xb9aea4, 0);
    drawPreview(g, preview);

    int buttonY = y + ACTION_Y_OFFSET;
    boolean add = inBox(rightX + 6, buttonY, 108, 20);
    boolean clear = inBox(rightX + 118, buttonY, 72, 20);
    boolean save = inBox(rightX + 194, buttonY, 125, 20);
    drawButton(g, rightX + 6, buttonY, 108, 20, "Add HIDE rule", add, query.length() > 0);
    drawButton(g, rightX + 118, buttonY, 72, 20, "Clear", clear, !workingRules.isEmpty());
    drawButton(g, rightX + 194, buttonY, 125, 20, confirmingSave ? "Confirm save" : "Save changes", save, true);

    g.drawBoxAlpha(x + 5, y + 280, WINDOW_WIDTH - 10, 25, confirmingSave ? 0x6b451d : 0x252321, FOOTER_ALPHA);
    g.drawWrappedCenteredString(confirmingSave
        ? "CONFIRM: " + workingRules.size() + " patterns will hide " + wouldHideAfterExceptions + " items (exceptions kept)."
        : status, x + 250, y + 289, 478, 0, confirmingSave ? 0xffd27a : 0xd8d0c8, true);
    // Click handling runs last so it sees this frame's preview list and hover state.
    handleClick(close, overTheme, enabledToggle, preview, add, clear, save);
  }

  /**
   * Rows are 22px apart from y + 54, seven to a page; the page is clamped because rules can be
   * removed, e.g. dropping from 8 rules to 7 leaves one page, so page index 1 becomes 0.
   */
  private void drawRules(MudClientGraphics g) {
    int visibleRows = PREVIEW_ROWS;
    int pageCount = Math.max(1, (workingRules.size() + visibleRows - 1) / visibleRows);
    rulePage = Math.max(0, Math.min(rulePage, pageCount - 1));
    int first = rulePage * visibleRows;
    for (int index = 0; index < visibleRows; index++) {
      int rowIndex = first + index;
      int rowY = y + 54 + index * 22;
      int color = (index % 2 == 0) ? ROW_GRAY : ROW_GRAY_ALT;
      g.drawBoxAlpha(x + 9, rowY, 138, 21, color, ROW_ALPHA);
      if (rowIndex < workingRules.size()) {
        String rule = workingRules.get(rowIndex);
        // Wrapped in asterisks to show that a rule matches anywhere in a name.
        g.drawString("*" + abbreviate(rule, 15) + "*", x + 14, rowY + 15, 0xffffff, 0);
        // This 24x21 box must stay identical to the remove check in handleClick.
        boolean remove = inBox(x + 123, rowY, 24, 21);
        g.drawString("X", x + 133, rowY + 15, remove ? 0xffff00 : 0xff6a55, 0);
      }
    }
    boolean previous = inBox(x + 10, y + 218, 45, 22);
    boolean next = inBox(x + 116, y + 218, 45, 22);
    drawButton(g, x + 10, y + 218, 45, 22, "<", previous, rulePage > 0);
    g.drawColoredStringCentered(x + 85, (rulePage + 1) + "/" + pageCount, 0xffffff, 0, 0, y + 233);
    drawButton(g, x + 116, y + 218, 45, 22, ">", next, rulePage + 1 < pageCount);

    // The scroll bar returns a negative value when it leaves the page unchanged.
    int rulePageChange = rulePageScrollBar.drawVertical(g, mc, x + RULE_WIDTH - 11, y + 54, 12,
        PREVIEW_ROWS * 22, rulePage, pageCount, true, COOL_BORDER);
    if (rulePageChange >= 0) rulePage = rulePageChange;
  }

  /**
   * Same paging as drawRules but with 20px rows; empty rows are still drawn so the list keeps its
   * height.
   */
  private void drawPreview(MudClientGraphics g, List<Integer> matches) {
    int pageCount = Math.max(1, (matches.size() + PREVIEW_ROWS - 1) / PREVIEW_ROWS);
    previewPage = Math.max(0, Math.min(previewPage, pageCount - 1));
    int first = previewPage * PREVIEW_ROWS;
    for (int index = 0; index < PREVIEW_ROWS; index++) {
      int itemIndex = first + index;
      int rowY = y + PREVIEW_Y_OFFSET + index * PREVIEW_ROW_HEIGHT;
      int color = (index % 2 == 0) ? ROW_GRAY : ROW_GRAY_ALT;
      g.drawBoxAlpha(x + 175, rowY, 300, 19, color, ROW_ALPHA);
      if (itemIndex >= matches.size()) continue;
      int itemId = matches.get(itemIndex);
      ItemDef item = safeItem(itemId);
      // KEEP rows are drawn green and HIDE rows orange, with the label in the right-hand column.
      boolean keep = workingExclusions.contains(itemId);
      g.drawString(abbreviate(item.getName(), 29), x + 181, rowY + 15, keep ? 0x75e68a : 0xf2b13a, 0);
      g.drawString(keep ? "KEEP" : "HIDE", x + 434, rowY + 15, keep ? 0x75e68a : 0xff7a59, 0);
    }
    int previewNavY = y + PREVIEW_NAV_Y_OFFSET;
    boolean previous = inBox(x + 176, previewNavY, 45, 18);
    boolean next = inBox(x + 444, previewNavY, 45, 18);
    drawButton(g, x + 176, previewNavY, 45, 18, "<", previous, previewPage > 0);
    g.drawColoredStringCentered(x + 334, (previewPage + 1) + "/" + pageCount, 0xffffff, 0, 0, y + 245);
    drawButton(g, x + 444, previewNavY, 45, 18, ">", next, previewPage + 1 < pageCount);

    int previewPageChange = previewPageScrollBar.drawVertical(g, mc, x + 477, y + PREVIEW_Y_OFFSET, 12,
        PREVIEW_ROWS * PREVIEW_ROW_HEIGHT, previewPage, pageCount, true, COOL_BORDER);
    if (previewPageChange >= 0) previewPage = previewPageChange;
  }

  /**
   * Checks run in priority order and each handled branch sets mouseButtonClick to 0 so the click
   * is not acted on twice.
   */
  private void handleClick(boolean close, boolean overTheme, boolean enabledToggle, List<Integer> preview, boolean add, boolean clear, boolean save) {
    if (mc.mouseButtonClick != 1) return;
    if (close) { this.close(); mc.mouseButtonClick = 0; return; }
    // The new theme applies from this frame on and is saved client-wide.
    if (overTheme) { themeIndex = InterfaceThemePalette.next(themeIndex); applyTheme(); mudclient.saveClientSettingValue(THEME_SETTING_KEY, InterfaceThemePalette.savedValue(themeIndex)); mc.mouseButtonClick = 0; return; }
    if (inBox(inputX, inputY, inputWidth, inputHeight)) { focusInput(true); mc.mouseButtonClick = 0; return; }
    if (enabledToggle) {
      // Goes through setFilterEnabled, so pausing or resuming is saved at once, unlike draft
      // edits.
      setFilterEnabled(!activeEnabled);
      status = activeEnabled
          ? "Filtering resumed. Saved HIDE and KEEP choices are active."
          : "Filtering paused. Your saved HIDE and KEEP choices were not deleted.";
      mc.mouseButtonClick = 0;
      return;
    }

    // Each row's X box lies right of its name area (x + 9 to x + 123), so the two checks never
    // overlap.
    int firstRule = rulePage * PREVIEW_ROWS;
    for (int index = 0; index < PREVIEW_ROWS; index++) {
      int ruleIndex = firstRule + index;
      int rowY = y + 54 + index * 22;
      if (ruleIndex < workingRules.size() && inBox(x + 123, rowY, 24, 21)) {
        workingRules.remove(ruleIndex);
        confirmingSave = false;
        status = "Pattern removed from this draft. Save to apply.";
        mc.mouseButtonClick = 0;
        return;
      }
      if (ruleIndex < workingRules.size() && inBox(x + 9, rowY, 114, 21)) {
        // Loading a rule into the box lets its matches be previewed and KEEP exceptions picked for
        // it.
        setQuery(workingRules.get(ruleIndex)); previewPage = 0; confirmingSave = false; mc.mouseButtonClick = 0; return;
      }
    }

    int firstPreview = previewPage * PREVIEW_ROWS;
    for (int index = 0; index < PREVIEW_ROWS; index++) {
      int itemIndex = firstPreview + index;
      if (itemIndex < preview.size() && inBox(x + 175, y + PREVIEW_Y_OFFSET + index * PREVIEW_ROW_HEIGHT, 300, 19)) {
        int itemId = preview.get(itemIndex);
        // Set.add returns false when the id is already present, so one click toggles between KEEP
        // and HIDE.
        if (!workingExclusions.add(itemId)) workingExclusions.remove(itemId);
        confirmingSave = false;
        status = (workingExclusions.contains(itemId) ? "KEEP exception added for " : "KEEP exception removed for ") + safeItem(itemId).getName() + ".";
        mc.mouseButtonClick = 0;
        return;
      }
    }

    // Page counts are recomputed here because the draw methods keep theirs local.
    int rulePages = Math.max(1, (workingRules.size() + PREVIEW_ROWS - 1) / PREVIEW_ROWS);
    int matchPages = Math.max(1, (preview.size() + PREVIEW_ROWS - 1) / PREVIEW_ROWS);
    // The else-if chain allows one action per click, and the page checks stop paging past either
    // end.
    if (inBox(x + 10, y + 218, 45, 22) && rulePage > 0) rulePage--;
    else if (inBox(x + 116, y + 218, 45, 22) && rulePage + 1 < rulePages) rulePage++;
    else if (inBox(x + 176, y + PREVIEW_NAV_Y_OFFSET, 45, 18) && previewPage > 0) previewPage--;
    else if (inBox(x + 444, y + PREVIEW_NAV_Y_OFFSET, 45, 18) && previewPage + 1 < matchPages) previewPage++;
    else if (add) addCurrentRule();
    else if (clear) {
      // Clear removes KEEP exceptions as well as patterns, and only in the draft.
      workingRules.clear();
      workingExclusions.clear();
      confirmingSave = false;
      status = "All patterns cleared in this draft. Save to apply.";
    }
    else if (save) {
      // Saving takes two clicks: the first arms the confirm message with the hide count, the
      // second commits; any edit in between disarms it.
      if (!confirmingSave) {
        confirmingSave = true;
        status = "Review the hide count, then press Confirm save.";
      } else {
        commit();
      }
    }
    // Every left click that gets here is consumed, including clicks that hit nothing, even outside
    // the window.
    mc.mouseButtonClick = 0;
  }

  /**
   * The pane is chosen by mouse x: left of x + 170 scrolls rules. The step is at least one page
   * and at most the last page index; e.g. with 3 pages (max 2), 5 notches moves 2 pages, then the
   * result is clamped to 0..2.
   */
  public void scrollBy(int notches) {
    if (!visible || notches == 0) return;
    int direction = notches > 0 ? 1 : -1;
    if (mc.mouseX < x + RULE_WIDTH + 10) {
      int max = Math.max(1, (workingRules.size() + PREVIEW_ROWS - 1) / PREVIEW_ROWS) - 1;
      rulePage = Math.max(0, Math.min(max, rulePage + direction * Math.max(1, Math.min(max, Math.abs(notches)))));
    } else {
      int max = Math.max(1, (matchingItems(normalizedQuery()).size() + PREVIEW_ROWS - 1) / PREVIEW_ROWS) - 1;
      previewPage = Math.max(0, Math.min(max, previewPage + direction * Math.max(1, Math.min(max, Math.abs(notches)))));
    }
  }

  /**
   * Commits the whole draft, so pending rule removals and KEEP toggles are saved along with the
   * new rule, skipping the confirm step.
   */
  private void addCurrentRule() {
    String query = normalizedQuery();
    if (query.length() == 0) {
      status = "A blank pattern can never be saved.";
      return;
    }
    boolean alreadyExisted = workingRules.contains(query);
    if (!alreadyExisted) workingRules.add(query);
    commit();
    // Replaces the status text that commit() just set.
    status = "HIDE rule *" + query + "* " + (alreadyExisted ? "was already saved" : "saved") + ". Matching items stay HIDDEN unless marked KEEP; filtering is " + (activeEnabled ? "active." : "paused.");
  }

  /**
   * When the first rule is saved into an empty list, filtering is forced on; e.g. paused with no
   * rules, then adding "axe" leaves it enabled.
   */
  private void commit() {
    boolean firstRule = activeRules.isEmpty();
    activeRules.clear();
    activeRules.addAll(workingRules);
    activeExclusions.clear();
    activeExclusions.addAll(workingExclusions);
    mc.saveAccountScopedClientSetting(RULES_KEY, encodeRules(activeRules));
    mc.saveAccountScopedClientSetting(EXCLUSIONS_KEY, encodeIds(activeExclusions));
    if (firstRule && !activeRules.isEmpty()) activeEnabled = true;
    mc.saveAccountScopedClientSetting(ENABLED_KEY, String.valueOf(activeEnabled));
    if (isFilterEnabled()) mc.activateExactGroundItemFilterMode();
    confirmingSave = false;
    status = "Saved: " + activeRules.size() + " patterns; filtering is " + (activeEnabled ? "active." : "paused until resumed in Settings.");
  }

  /**
   * A missing enabled setting reads as "true", so filtering is on by default.
   */
  private void reloadActiveSettings() {
    activeRules.clear();
    activeRules.addAll(decodeRules(mc.loadAccountScopedClientSetting(RULES_KEY, "")));
    activeExclusions.clear();
    activeExclusions.addAll(decodeIds(mc.loadAccountScopedClientSetting(EXCLUSIONS_KEY, "")));
    activeEnabled = Boolean.parseBoolean(mc.loadAccountScopedClientSetting(ENABLED_KEY, "true"));
  }

  /**
   * An empty query matches nothing rather than every item.
   */
  private List<Integer> matchingItems(String query) {
    List<Integer> ids = new ArrayList<Integer>();
    if (query.length() == 0) return ids;
    for (ItemEntry entry : catalogue) if (entry.normalizedName.contains(query)) ids.add(entry.id);
    return ids;
  }

  /**
   * The LinkedHashSet counts an item matched by several rules only once; e.g. "bronze axe" matched
   * by both "axe" and "bronze" adds one id.
   */
  private List<Integer> matchingItems(List<String> rules, Set<Integer> exclusions) {
    Set<Integer> result = new LinkedHashSet<Integer>();
    for (String rule : rules) {
      for (Integer itemId : matchingItems(rule)) if (!exclusions.contains(itemId)) result.add(itemId);
    }
    return new ArrayList<Integer>(result);
  }

  private int countValuable(List<Integer> ids) {
    int count = 0;
    for (Integer id : ids) {
      ItemEntry entry = catalogueById.get(id);
      if (entry != null && entry.basePrice >= 100000) count++;
    }
    return count;
  }

  /**
   * Bounds-checking against maxItemId returns null for any id outside the loaded range before
   * EntityHandler is consulted.
   */
  private ItemDef safeItem(int itemId) {
    if (itemId < 0 || itemId > maxItemId) return null;
    return EntityHandler.findItem(itemId, false);
  }

  /**
   * Lowercasing once here lets every preview search run as a plain contains test; items with no
   * definition or no name are skipped.
   */
  private void buildCatalogue() {
    catalogue.clear();
    catalogueById.clear();
    maxItemId = EntityHandler.maxItemId();
    for (int itemId = 0; itemId <= maxItemId; itemId++) {
      ItemDef item = EntityHandler.findItem(itemId, false);
      if (item == null || item.getName() == null) continue;
      ItemEntry entry = new ItemEntry(itemId, item.getName().toLowerCase(Locale.ENGLISH), item.getBasePrice());
      catalogue.add(entry);
      catalogueById.put(itemId, entry);
    }
  }

  /**
   * A missing text, or the literal text "null", counts as an empty query.
   */
  private String normalizedQuery() {
    if (inputPanel == null || inputControl < 0) return "";
    String value = inputPanel.getControlText(inputControl);
    return value == null || "null".equals(value) ? "" : normalizeRule(value);
  }

  /**
   * Trims, lowercases, then strips asterisks and spaces from both ends in turns; e.g. " **Rune* "
   * becomes "rune". Asterisks inside the text are kept and matched literally.
   */
  private String normalizeRule(String rule) {
    String clean = rule == null ? "" : rule.trim().toLowerCase(Locale.ENGLISH);
    while (clean.startsWith("*")) clean = clean.substring(1).trim();
    while (clean.endsWith("*") && clean.length() > 0) clean = clean.substring(0, clean.length() - 1).trim();
    return clean.replace('\n', ' ').replace('\r', ' ');
  }

  /** Stores each rule as hex-encoded UTF-8, rules separated by commas. */
  private String encodeRules(List<String> rules) {
    StringBuilder output = new StringBuilder();
    for (String rule : rules) {
      if (output.length() > 0) output.append(',');
      for (byte value : rule.getBytes(StandardCharsets.UTF_8)) {
        output.append(String.format(Locale.ENGLISH, "%02x", value & 0xff));
      }
    }
    return output.toString();
  }

  private List<String> decodeRules(String value) {
    List<String> result = new ArrayList<String>();
    if (value == null || value.length() == 0) return result;
    try {
      for (String token : value.split(",")) {
        // Odd-length tokens cannot be whole byte pairs and are skipped.
        if ((token.length() & 1) != 0) continue;
        byte[] bytes = new byte[token.length() / 2];
        // A bad hex pair ends decoding of every remaining token, since the catch sits outside the
        // loop, but rules already decoded are kept.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(token.substring(i * 2, i * 2 + 2), 16);
        String normalized = normalizeRule(new String(bytes, StandardCharsets.UTF_8));
        // Rules are normalized again on load, and empty or repeated ones are dropped.
        if (normalized.length() > 0 && !result.contains(normalized)) result.add(normalized);
      }
    } catch (NumberFormatException ignored) {}
    return result;
  }

  private String encodeIds(Set<Integer> ids) {
    StringBuilder output = new StringBuilder();
    for (Integer id : ids) {
      if (output.length() > 0) output.append(',');
      output.append(id.intValue());
    }
    return output.toString();
  }

  /**
   * Unlike decodeRules, a bad token here skips only that token; ids outside 0..maxItemId are
   * dropped, so this depends on buildCatalogue having run.
   */
  private Set<Integer> decodeIds(String value) {
    Set<Integer> result = new LinkedHashSet<Integer>();
    if (value == null || value.trim().length() == 0) return result;
    for (String token : value.split(",")) {
      try {
        int id = Integer.parseInt(token.trim());
        if (id >= 0 && id <= maxItemId) result.add(id);
      } catch (NumberFormatException ignored) {}
    }
    return result;
  }

  /**
   * The enabled flag changes only the colours; handleClick makes its own checks before acting.
   */
  private void drawButton(MudClientGraphics g, int bx, int by, int bw, int bh, String label, boolean hovering, boolean enabled) {
    g.drawBox(bx, by, bw, bh, enabled ? (hovering ? 0x5a5a5a : 0x353535) : 0x303030);
    g.drawBoxBorder(bx, bw, by, bh, enabled ? COOL_BORDER : 0x555555);
    g.drawColoredStringCentered(bx + bw / 2, label, enabled ? 0xffffff : 0x777777, 0, 0, by + bh / 2 + 4);
  }

  /**
   * E.g. a 35-character name with a limit of 29 becomes its first 26 characters plus "...", 29 in
   * all.
   */
  private String abbreviate(String text, int maxLength) {
    if (text == null) return "";
    return text.length() <= maxLength ? text : text.substring(0, Math.max(1, maxLength - 3)) + "...";
  }

  /**
   * Half-open bounds: the right and bottom edges belong to the next area.
   */
  private boolean inBox(int bx, int by, int bw, int bh) {
    return mc.mouseX >= bx && mc.mouseX < bx + bw && mc.mouseY >= by && mc.mouseY < by + bh;
  }

  private void setQuery(String value) {
    if (inputPanel != null && inputControl >= 0) inputPanel.setText(inputControl, value == null ? "" : value);
  }

  /**
   * Only the click path passes true, so opening the window never pops up the Android keyboard.
   */
  private void focusInput(boolean openKeyboard) {
    if (inputPanel == null || inputControl < 0) return;
    inputPanel.setFocus(inputControl);
    if (openKeyboard && Config.isAndroid() && mudclient.clientPort != null) mudclient.clientPort.drawKeyboard();
  }

  /**
   * Rebuilds only when the game size changes, which keeps the text entry and its focus between
   * frames.
   */
  private void ensureLayout() {
    if (lastWidth == mc.getGameWidth() && lastHeight == mc.getGameHeight()) return;
    rebuildLayout();
  }

  /**
   * The old text and focus are read before the panel is replaced, then restored. The window is
   * centred; e.g. a width of 512 gives x = 6, and the box width is 500 - 246 - 16 = 238.
   */
  private void rebuildLayout() {
    String previousValue = inputPanel == null || inputControl < 0 ? "" : inputPanel.getControlText(inputControl);
    boolean wasFocused = hasTextFocus();
    lastWidth = mc.getGameWidth();
    lastHeight = mc.getGameHeight();
    x = Math.max(0, (mc.getGameWidth() - WINDOW_WIDTH) / 2);
    y = Math.max(0, (mc.getGameHeight() - WINDOW_HEIGHT) / 2);
    inputX = x + 246;
    inputY = y + 35;
    inputWidth = WINDOW_WIDTH - inputX + x - 16;
    inputHeight = INPUT_HEIGHT;
    inputPanel = new Panel(mc.getSurface(), 4);
    inputControl = inputPanel.addLeftTextEntry(inputX, inputY + inputHeight / 2, inputWidth, inputHeight, 1, 40, false, true);
    // The literal "null" text is not copied into the new panel.
    if (previousValue != null && !"null".equals(previousValue)) inputPanel.setText(inputControl, previousValue);
    if (wasFocused) inputPanel.setFocus(inputControl);
  }

  /**
   * Caches the lowercase name and base price so previews and the valuable count need no further
   * EntityHandler lookups.
   */
  private static final class ItemEntry {
    private final int id;
    private final String normalizedName;
    private final int basePrice;

    private ItemEntry(int id, String normalizedName, int basePrice) {
      this.id = id;
      this.normalizedName = normalizedName;
      this.basePrice = basePrice;
    }
  }
}
