/*
 * Shows a popup window listing the commands that a server message authorizes, with category
 * filters, a search box, a paged list and a detail panel. applyServerMessage opens the window and
 * parses a marker line, a metadata line and tab-separated command lines, either accepting all of
 * them or none. draw is called each frame: it renders from the shared state (selected category,
 * search text, page, selected command) and then applies the frame's left click through
 * handleClick. Wheel input goes through scrollBy, and keys go through keyDown. The colour theme is
 * saved as a client setting.
 */
package com.zenvivel.interfaces.misc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import orsc.Config;
import orsc.graphics.gui.Panel;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;
import orsc.osConfig;

public final class CommandCenterInterface {
	/**
	 * The first line of a payload must equal this text after trimming, or the whole payload is
	 * rejected.
	 */
	private static final String MARKER = "@@cmdcenter:v1@@";
	/**
	 * These are upper bounds for the record and alias counts declared on the metadata line;
	 * parseBounded rejects larger values.
	 */
	private static final int MAX_RECORDS = 512;
	private static final int MAX_ALIASES = 1024;
	private static final int WINDOW_WIDTH = 500;
	private static final int WINDOW_HEIGHT = 310;
	private static final int HEADER_HEIGHT = 22;
	private static final int CATEGORY_WIDTH = 122;
	/**
	 * Wheel steps closer together than this are ignored, so a fast burst of wheel clicks moves at
	 * most one page per 75 ms.
	 */
	private static final long COMMAND_PAGE_STEP_MILLIS = 75L;
	/**
	 * Five rows of 31 px fill 155 px, which matches the scroll bar height and the detail panel
	 * start at top + 163 in drawCommandList.
	 */
	private static final int LIST_ROWS = 5;
	private static final int LIST_ROW_HEIGHT = 31;
	private static final String THEME_SETTING_KEY = "interface_theme_command_center_v1";
	/**
	 * Sets the display order of the category buttons and is also the whitelist checked by
	 * cleanCategory; "All" is a filter, not a category a record may carry.
	 */
	private static final String[] CATEGORY_ORDER = new String[] {"All", "Essentials", "Community", "Gameplay", "Preferences", "Events", "Moderation", "Developer", "Admin", "Owner"};

	private final mudclient mc;
	private final List<CommandRecord> records = new ArrayList<CommandRecord>();
	private final List<String> categories = new ArrayList<String>();
	private final PagedScrollBar commandPageScrollBar = new PagedScrollBar();
	private Panel searchPanel;
	/**
	 * Stays -1 until rebuildLayout adds the text entry; code that reads the search box checks this
	 * first.
	 */
	private int searchControl = -1;

	private boolean visible;
	private int lastWidth = -1;
	private int lastHeight = -1;
	private int x;
	private int y;
	private int width;
	private int height;
	private String selectedCategory = "All";
	/**
	 * Primary name of the highlighted command; an empty value means none, and drawCommandList then
	 * picks the first visible record.
	 */
	private String selectedPrimary = "";
	private int page;
	/**
	 * Time of the last page change made by the wheel; zero clears the throttle.
	 */
	private long lastScrollPageStepAt;
	/**
	 * Query seen on the last frame; draw compares against it to detect an edit and reset paging.
	 */
	private String previousQuery = "";
	private String role = "Player";
	/**
	 * Alias count taken from the metadata line, shown in the header.
	 */
	private int declaredAliasCount;
	/**
	 * A non-empty value means the last payload was rejected; the list area then shows this text
	 * instead of commands.
	 */
	private String loadError = "";
	private int themeIndex;
	/**
	 * These defaults are overwritten by applyTheme in the constructor and again whenever the theme
	 * button is clicked.
	 */
	private int SURFACE_COLOR = 0x16130F;
	private int PANEL_COLOR = 0x302A24;
	private int HEADER_COLOR = 0x12238F;
	private int ROW_COLOR = 0x4A4742;
	private int ROW_COLOR_ALT = 0x3E3B37;
	private int SELECTED_COLOR = 0x765321;
	private int HOVER_COLOR = 0x42586A;
	private int ACCENT_COLOR = 0xBBA478;
	private int MAIN_ALPHA = 104;
	private int HEADER_ALPHA = 220;
	private int PANEL_ALPHA = 126;
	private int ROW_ALPHA = 116;
	private int SELECTED_ALPHA = 190;
	private int HOVER_ALPHA = 160;

	public CommandCenterInterface(final mudclient mc) {
		this.mc = mc;
		this.themeIndex = InterfaceThemePalette.loadIndex(mudclient.loadClientSettingValue(THEME_SETTING_KEY, "arctic"), 4);
		applyTheme();
		// Building the layout here means searchPanel already exists before the first draw, which
		// uses it without a null check.
		rebuildLayout();
	}

	private void applyTheme() {
		final InterfaceThemePalette.Palette palette = InterfaceThemePalette.palette(this.themeIndex);
		this.SURFACE_COLOR = palette.surfaceColor;
		this.PANEL_COLOR = palette.panelColor;
		this.HEADER_COLOR = palette.headerColor;
		this.ROW_COLOR = palette.rowColorA;
		this.ROW_COLOR_ALT = palette.rowColorB;
		this.SELECTED_COLOR = palette.selectedColor;
		this.HOVER_COLOR = palette.hoverColor;
		this.ACCENT_COLOR = InterfaceThemePalette.accent(this.themeIndex, 3);
		this.MAIN_ALPHA = palette.mainAlpha;
		this.HEADER_ALPHA = palette.headerAlpha;
		this.PANEL_ALPHA = palette.panelAlpha;
		this.ROW_ALPHA = palette.rowAlphaA;
		this.SELECTED_ALPHA = palette.selectedAlpha;
		this.HOVER_ALPHA = palette.hoverAlpha;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean hasTextFocus() {
		// Callers can use this to send keystrokes here instead of to the game while the search box
		// has focus.
		return visible && searchPanel != null && searchPanel.focusOn(searchControl);
	}

	public boolean containsPoint(final int pointX, final int pointY) {
		return visible && pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
	}

	public void scrollBy(final int deltaWheelClicks) {
		// Only reacts while the mouse is over the command list rectangle, the same x + 132, y + 51
		// area drawn in draw; positive deltas move forward one page and negative ones move back
		// one page, whatever the size.
		if (!visible || deltaWheelClicks == 0 || !inBox(x + 132, y + 51, width - 137, height - 56)) return;
		final long now = System.currentTimeMillis();
		if (now - lastScrollPageStepAt < COMMAND_PAGE_STEP_MILLIS) return;
		final List<CommandRecord> filtered = filteredRecords(normalizedQuery());
		// This is ceiling division with at least one page: 12 matches give (12 + 4) / 5 = 3 pages,
		// and 0 matches give 0, raised to 1.
		final int pageCount = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);
		// Clamped to the valid range; on the last page a forward step leaves page unchanged, and
		// the timestamp is then not updated, so the throttle is not restarted.
		final int nextPage = Math.max(0, Math.min(pageCount - 1, page + (deltaWheelClicks > 0 ? 1 : -1)));
		if (nextPage != page) {
			lastScrollPageStepAt = now;
			page = nextPage;
		}
	}

	/**
	 * Hides the window and resets paging input, but keeps the loaded records, the search text and
	 * the selection for the next opening.
	 */
	public void close() {
		visible = false;
		commandPageScrollBar.reset();
		lastScrollPageStepAt = 0L;
		if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) mudclient.clientPort.closeKeyboard();
	}

	public boolean keyDown(final int keyCode) {
		if (!visible) {
			return false;
		}
		// Escape closes the window
		if (keyCode == 27) {
			close();
			return true;
		}
		// While the search box has focus, every key except Escape is consumed here.
		if (searchPanel != null && searchPanel.focusOn(searchControl)) {
			searchPanel.keyPress(keyCode);
			return true;
		}
		return false;
	}

	/**
	 * Opens the window even when parsing fails, so the error text is shown instead of an empty
	 * list.
	 */
	public void applyServerMessage(final String message) {
		visible = true;
		ensureLayout();
		loadError = "";
		final List<CommandRecord> parsed = new ArrayList<CommandRecord>();
		try {
			// A '%' is treated as a line break, together with CR, LF and CRLF.
			final String cleaned = message == null ? "" : message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
			final String[] lines = cleaned.split("\n");
			if (lines.length < 2 || !MARKER.equals(lines[0].trim())) {
				throw new IllegalArgumentException("Unsupported command data.");
			}
			// The -1 limit keeps trailing empty fields, so a metadata line ending in a tab still
			// has four fields, and its empty count then fails in parseBounded.
			final String[] meta = lines[1].split("\t", -1);
			if (meta.length != 4 || !"M".equals(meta[0])) {
				throw new IllegalArgumentException("Missing command metadata.");
			}
			final String parsedRole = cleanText(meta[1], 32);
			// Integer.parseInt throws NumberFormatException, a RuntimeException, so a non-numeric
			// count is handled by the catch below like any other rejection.
			final int declaredCount = parseBounded(meta[2], 0, MAX_RECORDS);
			final int declaredAliases = parseBounded(meta[3], 0, MAX_ALIASES);
			// One set holds both primaries and aliases, so a name used twice anywhere in the
			// payload rejects the whole payload.
			final Set<String> seenPrimaries = new LinkedHashSet<String>();
			int aliasCount = 0;
			for (int i = 2; i < lines.length; i++) {
				if (lines[i].trim().length() == 0) continue;
				// Each record has exactly six fields: the letter C, category, primary name, usage,
				// description and comma-separated aliases.
				final String[] fields = lines[i].split("\t", -1);
				if (fields.length != 6 || !"C".equals(fields[0])) {
					throw new IllegalArgumentException("Malformed command record.");
				}
				final String category = cleanCategory(fields[1]);
				final String primary = cleanCommand(fields[2]);
				final String usage = cleanText(fields[3], 100);
				final String description = cleanText(fields[4], 180);
				if (!usage.startsWith("::") || description.length() == 0 || !seenPrimaries.add(primary)) {
					throw new IllegalArgumentException("Invalid command details.");
				}
				final List<String> aliases = new ArrayList<String>();
				// split(",") drops trailing empty strings, so "a," yields only "a", while an inner
				// empty entry such as in "a,,b" fails in cleanCommand.
				if (fields[5].trim().length() > 0) {
					final String[] aliasFields = fields[5].split(",");
					for (final String aliasField : aliasFields) {
						final String alias = cleanCommand(aliasField);
						if (alias.equals(primary) || !seenPrimaries.add(alias)) {
							throw new IllegalArgumentException("Duplicate command alias.");
						}
						aliases.add(alias);
						aliasCount++;
					}
				}
				parsed.add(new CommandRecord(category, primary, usage, description, aliases));
			}
			// The counts parsed must equal the declared counts; for example, declaring 3 records
			// but sending 2 rejects the payload.
			if (parsed.size() != declaredCount || aliasCount != declaredAliases) {
				throw new IllegalArgumentException("Incomplete command data.");
			}
			// The role and alias count are set only on success, so a rejected payload leaves the
			// previous values in the header.
			role = parsedRole.length() == 0 ? "Player" : parsedRole;
			declaredAliasCount = declaredAliases;
		} catch (final RuntimeException e) {
			// All-or-nothing: a single bad line discards every record parsed before it.
			parsed.clear();
			loadError = e.getMessage() == null ? "Command data could not be verified." : e.getMessage();
		}

		// Runs on failure too, so a rejected payload empties the list rather than keeping older
		// records.
		records.clear();
		records.addAll(parsed);
		rebuildCategories();
		if (!categories.contains(selectedCategory)) selectedCategory = "All";
		// Keeps the earlier selection if that command still exists; otherwise the first record is
		// selected.
		if (findRecord(selectedPrimary) == null) selectedPrimary = records.isEmpty() ? "" : records.get(0).primary;
		page = 0;
		commandPageScrollBar.reset();
		lastScrollPageStepAt = 0L;
		// Syncing the query here stops the next draw from treating the current search text as a
		// new edit.
		previousQuery = normalizedQuery();
		focusSearch(false);
	}

	/**
	 * Hover flags are computed while drawing and passed to handleClick at the end, so a click acts
	 * on the same positions the frame just drew.
	 */
	public void draw() {
		if (!visible) return;
		ensureLayout();
		final MudClientGraphics g = mc.getSurface();
		final String query = normalizedQuery();
		// Any edit to the search text sends the list back to its first page.
		if (!query.equals(previousQuery)) {
			previousQuery = query;
			page = 0;
			commandPageScrollBar.reset();
			lastScrollPageStepAt = 0L;
		}

		g.drawBoxAlpha(x, y, width, height, SURFACE_COLOR, MAIN_ALPHA);
		g.drawBoxBorder(x, width, y, height, ACCENT_COLOR);
		g.drawBoxAlpha(x, y, width, HEADER_HEIGHT, HEADER_COLOR, HEADER_ALPHA);
		g.drawLineHoriz(x, y + HEADER_HEIGHT - 1, width, ACCENT_COLOR);
		g.drawString("AlreDor Command Center", x + 8, y + 16, 0xffffff, 1);

		final boolean closeHover = inBox(x + width - 82, y, 82, HEADER_HEIGHT);
		g.drawBox(x + width - 82, y, 82, HEADER_HEIGHT, closeHover ? 0xD52B2B : 0xA31616);
		g.drawColoredStringCentered(x + width - 41, "Close", 0xffffff, 0, 1, y + 16);
		final boolean themeHover = inBox(x + width - 198, y + 2, 112, HEADER_HEIGHT - 4);
		drawButton(g, x + width - 198, y + 2, 112, HEADER_HEIGHT - 4, InterfaceThemePalette.buttonLabel(this.themeIndex), themeHover, true);

		// Must match the calculation in rebuildLayout, which places the text entry: at width 500
		// the box starts at x + 282 and is 171 px wide, and at width 360 it starts at x + 248 and
		// is 90 px wide.
		final int searchX = x + Math.max(248, width - 218);
		final int searchWidth = Math.max(90, width - (searchX - x) - 47);
		g.drawString(role + "  |  " + records.size() + " commands  |  " + declaredAliasCount + " aliases", x + 8, y + 40, 0xf2b13a, 0);
		g.drawBox(searchX, y + 27, searchWidth, 18, 0x000000);
		g.drawBoxBorder(searchX, searchWidth, y + 27, 18, searchPanel.focusOn(searchControl) ? 0xf2b13a : ACCENT_COLOR);
		final boolean clearHover = inBox(searchX + searchWidth + 4, y + 27, 38, 18);
		drawButton(g, searchX + searchWidth + 4, y + 27, 38, 18, "Clear", clearHover, query.length() > 0);
		// The panel takes mouse input before it draws, so a click on the entry is handled in the
		// same frame.
		searchPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
		searchPanel.drawPanel();

		// The body starts 51 px below the top and leaves a 5 px bottom margin, which is why its
		// height is height - 56.
		final int bodyY = y + 51;
		final int bodyHeight = height - 56;
		g.drawBoxAlpha(x + 5, bodyY, CATEGORY_WIDTH, bodyHeight, PANEL_COLOR, PANEL_ALPHA);
		g.drawBoxBorder(x + 5, CATEGORY_WIDTH, bodyY, bodyHeight, ACCENT_COLOR);
		drawCategories(g, bodyY);

		// The list starts after the 5 px margin, the 122 px category column and a 5 px gap; width
		// - 137 leaves a 5 px right margin.
		final int listX = x + 132;
		final int listWidth = width - 137;
		g.drawBoxAlpha(listX, bodyY, listWidth, bodyHeight, PANEL_COLOR, PANEL_ALPHA);
		g.drawBoxBorder(listX, listWidth, bodyY, bodyHeight, ACCENT_COLOR);
		drawCommandList(g, listX, listWidth, bodyY, query);
		handleClick(closeHover, themeHover, searchX, searchWidth, listX, listWidth, bodyY, query);
	}

	private void drawCategories(final MudClientGraphics g, final int top) {
		int rowY = top + 5;
		for (int i = 0; i < categories.size(); i++) {
			final String category = categories.get(i);
			// Rows are 20 px apart and 18 px tall; handleClick tests the same boxes.
			final int y = rowY + i * 20;
			final boolean selected = category.equals(selectedCategory);
			final boolean hover = inBox(x + 9, y, CATEGORY_WIDTH - 8, 18);
			g.drawBoxAlpha(x + 9, y, CATEGORY_WIDTH - 8, 18, selected ? SELECTED_COLOR : hover ? HOVER_COLOR : ROW_COLOR_ALT, selected ? SELECTED_ALPHA : hover ? HOVER_ALPHA : ROW_ALPHA);
			g.drawBoxBorder(x + 9, CATEGORY_WIDTH - 8, y, 18, selected ? 0xf2b13a : ACCENT_COLOR);
			g.drawString(category, x + 15, y + 13, selected ? 0xffff00 : 0xe5e0d8, 0);
			// Counts ignore the search text and only reflect category membership.
			final int count = countForCategory(category);
			final String countText = String.valueOf(count);
			g.drawString(countText, x + CATEGORY_WIDTH - g.stringWidth(0, countText) - 3, y + 13, 0xb8aea3, 0);
		}
	}

	private void drawCommandList(final MudClientGraphics g, final int listX, final int listWidth, final int top, final String query) {
		final List<CommandRecord> filtered = filteredRecords(query);
		final int pageCount = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);
		// Clamped because a narrower filter or new data can leave page past the last page.
		page = Math.max(0, Math.min(page, pageCount - 1));
		final int startIndex = page * LIST_ROWS;
		final int commandScrollX = listX + listWidth - 16;
		final int rowWidth = listWidth - 24;

		// On an error, the method returns before drawing rows, the scroll bar, the details and the
		// paging buttons.
		if (loadError.length() > 0) {
			g.drawColoredStringCentered(listX + listWidth / 2, "Command list unavailable", 0xff8877, 0, 1, top + 58);
			g.drawWrappedCenteredString(loadError + " Reopen ::commands to retry.", listX + listWidth / 2, top + 78, rowWidth, 0, 0xd0d0d0, true);
			return;
		} else if (filtered.isEmpty()) {
			// An empty result still falls through, so the buttons and "Page 1 / 1" are drawn.
			g.drawColoredStringCentered(listX + listWidth / 2, "No authorized commands match this filter.", 0xd0d0d0, 0, 1, top + 72);
		}

		for (int i = 0; i < LIST_ROWS; i++) {
			final int index = startIndex + i;
			final int y = top + 4 + i * LIST_ROW_HEIGHT;
			if (index >= filtered.size()) continue;
			final CommandRecord record = filtered.get(index);
			final boolean selected = record.primary.equals(selectedPrimary);
			final boolean hover = inBox(listX + 4, y, rowWidth, LIST_ROW_HEIGHT - 1);
			g.drawBoxAlpha(listX + 4, y, rowWidth, LIST_ROW_HEIGHT - 1, selected ? SELECTED_COLOR : hover ? HOVER_COLOR : (i % 2 == 0 ? ROW_COLOR : ROW_COLOR_ALT), selected ? SELECTED_ALPHA : hover ? HOVER_ALPHA : ROW_ALPHA);
			g.drawString("::" + record.primary, listX + 10, y + 13, selected ? 0xffff00 : 0xf2b13a, 1);
			g.drawString(shorten(record.description, listWidth - 36), listX + 10, y + 27, 0xd3cec7, 0);
		}

		// A non-negative return replaces the current page; paging is disabled in the scroll bar
		// call while an error is set.
		final int draggedPage = commandPageScrollBar.drawVertical(g, mc, commandScrollX, top + 4, 12, 155, page, pageCount, loadError.length() == 0, ACCENT_COLOR);
		if (draggedPage >= 0) page = draggedPage;

		final int detailY = top + 163;
		// The detail panel is 24 alpha steps more opaque than the body, capped at 220.
		g.drawBoxAlpha(listX + 4, detailY, listWidth - 8, 63, PANEL_COLOR, Math.min(220, PANEL_ALPHA + 24));
		g.drawBoxBorder(listX + 4, listWidth - 8, detailY, 63, ACCENT_COLOR);
		CommandRecord selectedRecord = findVisibleRecord(filtered, selectedPrimary);
		// If the selected command is hidden by the filter, the first visible one is shown and
		// becomes the selection, so drawing changes selectedPrimary.
		if (selectedRecord == null && !filtered.isEmpty()) selectedRecord = filtered.get(0);
		if (selectedRecord != null) {
			selectedPrimary = selectedRecord.primary;
			g.drawString(shorten(selectedRecord.usage, listWidth - 20), listX + 10, top + 177, 0xffff00, 0);
			g.drawString(shorten(selectedRecord.description, listWidth - 20), listX + 10, top + 192, 0xffffff, 0);
			// For aliases [a, b] this gives "Aliases: ::a, ::b".
			final String aliases = selectedRecord.aliases.isEmpty() ? "Aliases: none" : "Aliases: ::" + join(selectedRecord.aliases, ", ::");
			g.drawString(shorten(aliases, listWidth - 20), listX + 10, top + 208, 0xb8aea3, 0);
		}

		final boolean previousHover = inBox(listX + 8, top + 230, 60, 19);
		final boolean nextHover = inBox(listX + listWidth - 68, top + 230, 60, 19);
		drawButton(g, listX + 8, top + 230, 60, 19, "Back", previousHover, page > 0);
		drawButton(g, listX + listWidth - 68, top + 230, 60, 19, "Next", nextHover, page + 1 < pageCount);
		g.drawColoredStringCentered(listX + listWidth / 2, "Page " + (page + 1) + " / " + pageCount + "  -  " + filtered.size() + " results", 0xd0d0d0, 0, 0, top + 244);
	}

	/**
	 * Only button value 1 is handled. Each branch that acts clears mouseButtonClick and returns,
	 * so the order sets priority: close, then theme, search box, Clear, categories, rows and
	 * finally Back/Next.
	 */
	private void handleClick(final boolean closeHover, final boolean themeHover, final int searchX, final int searchWidth, final int listX, final int listWidth, final int top, final String query) {
		if (mc.mouseButtonClick != 1) return;
		if (closeHover) {
			close();
			mc.mouseButtonClick = 0;
			return;
		}
		if (themeHover) {
			this.themeIndex = InterfaceThemePalette.next(this.themeIndex);
			applyTheme();
			// The theme is applied at once and saved, so the constructor restores it next time.
			mudclient.saveClientSettingValue(THEME_SETTING_KEY, InterfaceThemePalette.savedValue(this.themeIndex));
			mc.mouseButtonClick = 0;
			return;
		}
		if (inBox(searchX, y + 27, searchWidth, 18)) {
			focusSearch(true);
			mc.mouseButtonClick = 0;
			return;
		}
		// Clear works only with a non-empty query; draw sees the changed text on the next frame
		// and resets paging and the scroll bar.
		if (inBox(searchX + searchWidth + 4, y + 27, 38, 18) && query.length() > 0) {
			searchPanel.setText(searchControl, "");
			page = 0;
			mc.mouseButtonClick = 0;
			return;
		}
		for (int i = 0; i < categories.size(); i++) {
			if (inBox(x + 9, top + 5 + i * 20, CATEGORY_WIDTH - 8, 18)) {
				selectedCategory = categories.get(i);
				// Clearing the selection lets drawCommandList select the first command of the new
				// category.
				selectedPrimary = "";
				page = 0;
				commandPageScrollBar.reset();
				lastScrollPageStepAt = 0L;
				mc.mouseButtonClick = 0;
				return;
			}
		}
		final List<CommandRecord> filtered = filteredRecords(query);
		final int startIndex = page * LIST_ROWS;
		for (int i = 0; i < LIST_ROWS; i++) {
			final int index = startIndex + i;
			// Hit boxes match the rows drawn in drawCommandList, and only rows that hold a record
			// respond.
			if (index < filtered.size() && inBox(listX + 4, top + 4 + i * LIST_ROW_HEIGHT, listWidth - 24, LIST_ROW_HEIGHT - 1)) {
				selectedPrimary = filtered.get(index).primary;
				mc.mouseButtonClick = 0;
				return;
			}
		}
		final int pageCount = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);
		if (inBox(listX + 8, top + 230, 60, 19) && page > 0) page--;
		else if (inBox(listX + listWidth - 68, top + 230, 60, 19) && page + 1 < pageCount) page++;
		// Any left click that reaches this point is cleared, even one outside the window.
		mc.mouseButtonClick = 0;
	}

	/**
	 * Keeps the server's record order; "All" skips the category test, and an empty query skips the
	 * text test.
	 */
	private List<CommandRecord> filteredRecords(final String query) {
		final List<CommandRecord> filtered = new ArrayList<CommandRecord>();
		for (final CommandRecord record : records) {
			if (!"All".equals(selectedCategory) && !selectedCategory.equals(record.category)) continue;
			if (query.length() > 0 && !record.matches(query)) continue;
			filtered.add(record);
		}
		return filtered;
	}

	private int countForCategory(final String category) {
		if ("All".equals(category)) return records.size();
		int count = 0;
		for (final CommandRecord record : records) {
			if (category.equals(record.category)) count++;
		}
		return count;
	}

	private CommandRecord findRecord(final String primary) {
		for (final CommandRecord record : records) {
			if (record.primary.equals(primary)) return record;
		}
		return null;
	}

	private CommandRecord findVisibleRecord(final List<CommandRecord> filtered, final String primary) {
		for (final CommandRecord record : filtered) {
			if (record.primary.equals(primary)) return record;
		}
		return null;
	}

	/**
	 * "All" always comes first; other categories follow CATEGORY_ORDER and appear only if at least
	 * one record uses them.
	 */
	private void rebuildCategories() {
		categories.clear();
		categories.add("All");
		for (final String category : CATEGORY_ORDER) {
			if ("All".equals(category)) continue;
			for (final CommandRecord record : records) {
				if (category.equals(record.category)) {
					categories.add(category);
					break;
				}
			}
		}
	}

	private void ensureLayout() {
		// The layout is rebuilt only when the game area size changes.
		if (lastWidth == mc.getGameWidth() && lastHeight == mc.getGameHeight()) return;
		rebuildLayout();
	}

	private void rebuildLayout() {
		// Search text is carried over because a rebuild replaces the panel; a "null" text is
		// treated as nothing to restore.
		final String oldText = searchPanel != null && searchControl >= 0 ? searchPanel.getControlText(searchControl) : "";
		lastWidth = mc.getGameWidth();
		lastHeight = mc.getGameHeight();
		// The size is clamped between minimum and maximum: a 400 px wide game gives 400, an 800 px
		// game gives 500, and a 300 px game still gives 360.
		width = Math.min(WINDOW_WIDTH, Math.max(360, lastWidth));
		height = Math.min(WINDOW_HEIGHT, Math.max(280, lastHeight));
		// Centred, but never placed at a negative position when the window is larger than the game
		// area.
		x = Math.max(0, (lastWidth - width) / 2);
		y = Math.max(0, (lastHeight - height) / 2);
		final int searchX = x + Math.max(248, width - 218);
		final int searchWidth = Math.max(90, width - (searchX - x) - 47);
		// A new panel does not keep the old focus; applyServerMessage sets the focus again.
		searchPanel = new Panel(mc.getSurface(), 4);
		searchControl = searchPanel.addLeftTextEntry(searchX + 4, y + 36, Math.max(20, searchWidth - 8), 16, 0, 40, false, true);
		if (oldText != null && !"null".equals(oldText)) searchPanel.setText(searchControl, oldText);
	}

	private void focusSearch(final boolean showKeyboard) {
		if (searchPanel == null || searchControl < 0) return;
		searchPanel.setFocus(searchControl);
		if (showKeyboard && Config.isAndroid() && mudclient.clientPort != null) mudclient.clientPort.drawKeyboard();
	}

	/**
	 * Lower-cased with the English locale so it compares with the already lower-case command
	 * names; "null" text counts as empty.
	 */
	private String normalizedQuery() {
		if (searchPanel == null || searchControl < 0) return "";
		final String text = searchPanel.getControlText(searchControl);
		if (text == null || "null".equals(text)) return "";
		return text.trim().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Removes one character at a time until the text plus "..." fits; at least one character is
	 * kept, so a very narrow width can still overflow.
	 */
	private String shorten(final String value, final int maxWidth) {
		if (value == null) return "";
		if (mc.getSurface().stringWidth(0, value) <= maxWidth) return value;
		String result = value;
		while (result.length() > 1 && mc.getSurface().stringWidth(0, result + "...") > maxWidth) {
			result = result.substring(0, result.length() - 1);
		}
		return result + "...";
	}

	private void drawButton(final MudClientGraphics g, final int left, final int top, final int w, final int h, final String label, final boolean hover, final boolean enabled) {
		// A disabled button is drawn in grey whatever the hover state, and handleClick checks the
		// same enable conditions itself.
		g.drawBox(left, top, w, h, enabled ? (hover ? 0x4d6d8c : 0x354e66) : 0x303030);
		g.drawBoxBorder(left, w, top, h, enabled ? ACCENT_COLOR : 0x555555);
		g.drawColoredStringCentered(left + w / 2, label, enabled ? 0xffffff : 0x777777, 0, 0, top + h / 2 + 4);
	}

	private boolean inBox(final int left, final int top, final int w, final int h) {
		// The left and top edges are inside the box and the right and bottom edges are outside,
		// the same rule as containsPoint.
		return mc.mouseX >= left && mc.mouseX < left + w && mc.mouseY >= top && mc.mouseY < top + h;
	}

	private static int parseBounded(final String text, final int min, final int max) {
		// Throws NumberFormatException for empty or non-numeric text.
		final int value = Integer.parseInt(text);
		if (value < min || value > max) throw new IllegalArgumentException("Command count is out of range.");
		return value;
	}

	private static String cleanCategory(final String value) {
		final String category = cleanText(value, 24);
		for (final String candidate : CATEGORY_ORDER) {
			// The category must match one of the listed names exactly, with case respected; "All"
			// is refused.
			if (candidate.equals(category) && !"All".equals(category)) return category;
		}
		throw new IllegalArgumentException("Unknown command category.");
	}

	private static String cleanCommand(final String value) {
		// The name is lower-cased before the check, so "Help" is accepted as "help"; names must be
		// 1 to 40 letters, digits or underscores.
		final String command = value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
		if (!command.matches("[a-z0-9_]{1,40}")) throw new IllegalArgumentException("Invalid command name.");
		return command;
	}

	private static String cleanText(final String value, final int maxLength) {
		// Tabs and line breaks become spaces, and the length limit is applied after trimming.
		final String text = value == null ? "" : value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
		if (text.length() > maxLength) throw new IllegalArgumentException("Command text is too long.");
		return text;
	}

	private static String join(final List<String> values, final String separator) {
		final StringBuilder builder = new StringBuilder();
		for (final String value : values) {
			if (builder.length() > 0) builder.append(separator);
			builder.append(value);
		}
		return builder.toString();
	}

	/**
	 * Holds one parsed command; the name and aliases are already lower-case, while usage and
	 * description keep their case.
	 */
	private static final class CommandRecord {
		private final String category;
		private final String primary;
		private final String usage;
		private final String description;
		private final List<String> aliases;

		private CommandRecord(final String category, final String primary, final String usage, final String description, final List<String> aliases) {
			this.category = category;
			this.primary = primary;
			this.usage = usage;
			this.description = description;
			this.aliases = aliases;
		}

		/**
		 * The query arrives lower-cased; the name and aliases are compared directly, while usage
		 * and description are lower-cased on each call.
		 */
		private boolean matches(final String query) {
			if (primary.contains(query)) return true;
			if (usage.toLowerCase(Locale.ENGLISH).contains(query)) return true;
			if (description.toLowerCase(Locale.ENGLISH).contains(query)) return true;
			for (final String alias : aliases) {
				if (alias.contains(query)) return true;
			}
			return false;
		}
	}
}
