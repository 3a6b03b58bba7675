package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.alredor.core.Config;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * In-game command directory built from command data sent by the server.
 * The interface only lists commands; it never decides who is allowed to use one.
 */
public final class CommandCenterInterface {
	private static final String MARKER = "@@cmdcenter:v1@@";
	private static final String THEME_SETTING_KEY = "interface_theme_command_center_v1";
	private static final int MAX_RECORDS = 512;
	private static final int MAX_ALIASES = 1024;
	private static final int WINDOW_WIDTH = 500;
	private static final int WINDOW_HEIGHT = 310;
	private static final int HEADER_HEIGHT = 22;
	private static final int LIST_ROWS = 5;
	private static final int LIST_ROW_HEIGHT = 31;
	private static final int CATEGORY_WIDTH = 122;

	private static final String[] CATEGORY_ORDER = new String[] {
		"All",
		"Essentials",
		"Community",
		"Gameplay",
		"Preferences",
		"Events",
		"Moderation",
		"Developer",
		"Admin",
		"Owner"
	};

	private int SURFACE_COLOR = 0x16130f;
	private int PANEL_COLOR = 0x302a24;
	private int HEADER_COLOR = 0x12238f;
	private int ROW_COLOR = 0x4a4742;
	private int ROW_COLOR_ALT = 0x3e3b37;
	private int SELECTED_COLOR = 0x765321;
	private int HOVER_COLOR = 0x42586a;
	private int ACCENT_COLOR = 0xbba478;

	private int MAIN_ALPHA = 104;
	private int HEADER_ALPHA = 220;
	private int PANEL_ALPHA = 126;
	private int ROW_ALPHA = 116;
	private int SELECTED_ALPHA = 190;
	private int HOVER_ALPHA = 160;

	private final mudclient mc;
	private boolean visible;
	private final List<CommandRecord> records = new ArrayList<CommandRecord>();
	private final List<String> categories = new ArrayList<String>();
	private final Map<String, Integer> categoryCounts = new HashMap<String, Integer>();
	private final Map<String, String> shortenedTextCache = new HashMap<String, String>();
	private final PagedScrollBar commandPageScrollBar = new PagedScrollBar();
	private long lastScrollPageStepAt;
	private List<CommandRecord> cachedFilteredRecords = Collections.emptyList();
	private String cachedFilterCategory = "";
	private String cachedFilterQuery = "";
	private boolean filterCacheValid;

	private Panel searchPanel;
	private int searchControl = -1;
	private int lastWidth = -1;
	private int lastHeight = -1;
	private int x;
	private int y;
	private int width;
	private int height;

	private String selectedCategory = "All";
	private String selectedPrimary = "";
	private String previousQuery = "";
	private int page;
	private String role = "Player";
	private String loadError = "";
	private int declaredAliasCount;
	private int themeIndex;

	public CommandCenterInterface(final mudclient mudclient) {
		this.mc = mudclient;
		themeIndex = InterfaceThemePalette.loadIndex(
			mudclient.loadClientSettingValue(THEME_SETTING_KEY, "arctic"), 4);
		applyTheme();
		rebuildLayout();
	}

	private void applyTheme() {
		final InterfaceThemePalette.Palette palette = InterfaceThemePalette.palette(themeIndex);

		SURFACE_COLOR = palette.surfaceColor;
		PANEL_COLOR = palette.panelColor;
		HEADER_COLOR = palette.headerColor;
		ROW_COLOR = palette.rowColorA;
		ROW_COLOR_ALT = palette.rowColorB;
		SELECTED_COLOR = palette.selectedColor;
		HOVER_COLOR = palette.hoverColor;
		ACCENT_COLOR = InterfaceThemePalette.accent(themeIndex, 3);

		MAIN_ALPHA = palette.mainAlpha;
		HEADER_ALPHA = palette.headerAlpha;
		PANEL_ALPHA = palette.panelAlpha;
		ROW_ALPHA = palette.rowAlphaA;
		SELECTED_ALPHA = palette.selectedAlpha;
		HOVER_ALPHA = palette.hoverAlpha;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean hasTextFocus() {
		return visible && searchPanel != null && searchPanel.focusOn(searchControl);
	}

	public String getFocusedSearchText() {
		if (!hasTextFocus()) {
			return "";
		}

		final String value = searchPanel.getControlText(searchControl);

		return value == null || "null".equals(value) ? "" : value;
	}

	public boolean replaceFocusedSearchText(final String text) {
		if (!hasTextFocus()) {
			return false;
		}

		final String safeText = text == null ? "" : text;

		searchPanel.setText(searchControl, safeText.length() > 40 ? safeText.substring(0, 40) : safeText);

		return true;
	}

	public boolean containsPoint(final int px, final int py) {
		return visible
			&& px >= x && px < x + width
			&& py >= y && py < y + height;
	}

	public void scrollBy(final int clicks) {
		if (!visible || clicks == 0 || !inBox(x + 132, y + 51, width - 137, height - 56)) {
			return;
		}

		final long now = System.currentTimeMillis();

		if (now - lastScrollPageStepAt < 75L) {
			return;
		}

		final List<CommandRecord> filtered = filteredRecords(normalizedQuery());
		final int maxPage = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS) - 1;
		final int next = Math.max(0, Math.min(maxPage, page + (clicks <= 0 ? -1 : 1)));

		if (next != page) {
			lastScrollPageStepAt = now;
			page = next;
		}
	}

	public void close() {
		visible = false;
		commandPageScrollBar.reset();
		lastScrollPageStepAt = 0L;

		if (Config.isAndroid() && mudclient.clientPort != null) {
			mudclient.clientPort.closeKeyboard();
		}
	}

	public boolean keyDown(final int keyCode) {
		if (!visible) {
			return false;
		}

		if (keyCode == 27) {
			close();
			return true;
		}

		if (searchPanel != null && searchPanel.focusOn(searchControl)) {
			searchPanel.keyPress(keyCode);
			return true;
		}

		return false;
	}

	public void applyServerMessage(final String message) {
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		ensureLayout();

		final List<CommandRecord> parsed = new ArrayList<CommandRecord>();
		final Set<String> seen = new LinkedHashSet<String>();

		String nextRole = "Player";
		loadError = "";

		try {
			final String normalized = (message == null ? "" : message)
				.replace('%', '\n')
				.replace("\r\n", "\n")
				.replace('\r', '\n');
			final String[] lines = normalized.split("\n");

			if (lines.length < 2 || !MARKER.equals(lines[0].trim())) {
				throw new IllegalArgumentException("Unsupported command data.");
			}

			final String[] metadata = lines[1].split("\t", -1);

			if (metadata.length < 4 || !"M".equals(metadata[0])) {
				throw new IllegalArgumentException("Missing command metadata.");
			}

			nextRole = cleanText(metadata[1], 32);

			parseBounded(metadata[2], 0, MAX_RECORDS);
			parseBounded(metadata[3], 0, MAX_ALIASES);
			int actualAliases = 0;

			for (int i = 2; i < lines.length; i++) {
				final String line = lines[i];

				if (line.trim().length() == 0) {
					continue;
				}

				final String[] fields = line.split("\t", -1);

				if (fields.length < 5 || !"C".equals(fields[0])) {
					continue;
				}

				final String category = cleanCategory(fields[1]);
				final String primary = cleanCommand(fields[2]);
				final String usage = cleanText(fields[3], 100);
				final String description = cleanText(fields[4], 180);

				if (primary.length() == 0 || !seen.add(primary)) {
					continue;
				}

				final String safeUsage =
					usage.startsWith("::") ? usage : "::" + usage;
				final String safeDescription =
					description.length() == 0 ? "No description provided." : description;
				final List<String> aliases = new ArrayList<String>();

				if (fields.length > 5 && fields[5].trim().length() > 0) {
					for (final String alias : fields[5].split(",")) {
						final String cleanAlias = cleanCommand(alias);

						if (cleanAlias.length() > 0
							&& !cleanAlias.equals(primary)
							&& seen.add(cleanAlias)) {
							aliases.add(cleanAlias);
							actualAliases++;
						}
					}
				}

				parsed.add(new CommandRecord(
					category, primary, safeUsage, safeDescription, aliases));
			}

			if (parsed.isEmpty()) {
				throw new IllegalArgumentException("Incomplete command data.");
			}

			role = nextRole.length() == 0 ? "Player" : nextRole;
			declaredAliasCount = actualAliases;
		} catch (final RuntimeException exception) {
			if (parsed.isEmpty()) {
				loadError = exception.getMessage() == null
					? "Command data could not be verified."
					: exception.getMessage();
			}
		}

		records.clear();
		records.addAll(parsed);
		invalidateCommandCaches();
		rebuildCategories();
		selectedCategory =
			categories.contains(selectedCategory) ? selectedCategory : "All";

		if (findRecord(selectedPrimary) == null) {
			selectedPrimary = records.isEmpty() ? "" : records.get(0).primary;
		}

		page = 0;
		commandPageScrollBar.reset();
		lastScrollPageStepAt = 0L;
		previousQuery = normalizedQuery();
		focusSearch(false);
	}

	public void draw() {
		if (!visible) {
			return;
		}

		ensureLayout();

		final MudClientGraphics g = mc.getSurface();
		final String query = normalizedQuery();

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

		g.drawString(
			"AlreDor Command Center",
			x + 8,
			y + 16,
			0xffffff,
			1
		);

		final boolean closeHover = inBox(x + width - 82, y, 82, HEADER_HEIGHT);

		g.drawBox(
			x + width - 82,
			y,
			82,
			HEADER_HEIGHT,
			closeHover ? 0xd52b2b : 0xa31616
		);

		g.drawColoredStringCentered(
			x + width - 41,
			"Close",
			0xffffff,
			0,
			1,
			y + 16
		);

		final int rightEdge = x + width;
		final boolean themeHover = inBox(rightEdge - 198, y + 2, 112, 18);

		drawButton(
			g,
			rightEdge - 198,
			y + 2,
			112,
			18,
			InterfaceThemePalette.buttonLabel(themeIndex),
			themeHover,
			true
		);

		final int searchX = x + Math.max(248, width - 218);
		final int searchWidth = Math.max(90, width - (searchX - x) - 47);

		g.drawString(
			role + "  |  " + records.size() + " commands  |  "
				+ declaredAliasCount + " aliases",
			x + 8,
			y + 40,
			0xf2b13a,
			0
		);

		g.drawBox(searchX, y + 27, searchWidth, 18, 0x000000);
		g.drawBoxBorder(
			searchX,
			searchWidth,
			y + 27,
			18,
			searchPanel.focusOn(searchControl) ? 0xf2b13a : ACCENT_COLOR
		);

		final int clearX = searchX + searchWidth + 4;
		final boolean clearHover = inBox(clearX, y + 27, 38, 18);

		drawButton(
			g,
			clearX,
			y + 27,
			38,
			18,
			"Clear",
			clearHover,
			query.length() > 0
		);

		searchPanel.handleMouse(
			mc.mouseX,
			mc.mouseY,
			mc.currentMouseButtonDown,
			mc.lastMouseButtonDown
		);

		searchPanel.drawPanel();

		final int bodyY = y + 51;
		final int bodyHeight = height - 56;

		g.drawBoxAlpha(
			x + 5,
			bodyY,
			CATEGORY_WIDTH,
			bodyHeight,
			PANEL_COLOR,
			PANEL_ALPHA
		);

		g.drawBoxBorder(
			x + 5,
			CATEGORY_WIDTH,
			bodyY,
			bodyHeight,
			ACCENT_COLOR
		);

		drawCategories(g, bodyY);

		final int listX = x + 132;
		final int listWidth = width - 137;

		g.drawBoxAlpha(
			listX,
			bodyY,
			listWidth,
			bodyHeight,
			PANEL_COLOR,
			PANEL_ALPHA
		);

		g.drawBoxBorder(
			listX,
			listWidth,
			bodyY,
			bodyHeight,
			ACCENT_COLOR
		);

		drawCommandList(g, listX, listWidth, bodyY, query);

		handleClick(
			closeHover,
			themeHover,
			searchX,
			searchWidth,
			listX,
			listWidth,
			bodyY,
			query
		);
	}

	private void drawCategories(
		final MudClientGraphics g,
		final int top
	) {
		final int startY = top + 5;

		for (int i = 0; i < categories.size(); i++) {
			final String category = categories.get(i);
			final int rowY = startY + i * 20;
			final boolean selected = category.equals(selectedCategory);
			final boolean hover = inBox(x + 9, rowY, 114, 18);

			g.drawBoxAlpha(
				x + 9,
				rowY,
				114,
				18,
				selected ? SELECTED_COLOR : hover ? HOVER_COLOR : ROW_COLOR_ALT,
				selected ? SELECTED_ALPHA : hover ? HOVER_ALPHA : ROW_ALPHA
			);

			g.drawBoxBorder(
				x + 9,
				114,
				rowY,
				18,
				selected ? 0xf2b13a : ACCENT_COLOR
			);

			g.drawString(
				category,
				x + 15,
				rowY + 13,
				selected ? 0xffff00 : 0xe5e0d8,
				0
			);

			final String count = String.valueOf(countForCategory(category));

			g.drawString(
				count,
				x + CATEGORY_WIDTH - g.stringWidth(0, count) - 3,
				rowY + 13,
				0xb8aea3,
				0
			);
		}
	}

	private void drawCommandList(
		final MudClientGraphics g,
		final int listX,
		final int listWidth,
		final int listY,
		final String query
	) {
		final List<CommandRecord> filtered = filteredRecords(query);
		final int pageCount = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);

		page = Math.max(0, Math.min(page, pageCount - 1));

		final int start = page * LIST_ROWS;
		final int listRight = listX + listWidth;
		final int scrollX = listRight - 16;
		final int rowWidth = listWidth - 24;

		if (loadError.length() > 0) {
			g.drawColoredStringCentered(
				listX + listWidth / 2,
				"Command list unavailable",
				0xff8877,
				0,
				1,
				listY + 58
			);

			g.drawWrappedCenteredString(
				loadError + " Reopen ::commands to retry.",
				listX + listWidth / 2,
				listY + 78,
				rowWidth,
				0,
				0xd0d0d0,
				true
			);
			return;
		} else if (filtered.isEmpty()) {
			g.drawColoredStringCentered(
				listX + listWidth / 2,
				"No authorized commands match this filter.",
				0xd0d0d0,
				0,
				1,
				listY + 72
			);
		}

		for (int row = 0; row < LIST_ROWS; row++) {
			final int index = start + row;
			final int rowY = listY + 4 + row * LIST_ROW_HEIGHT;

			if (index >= filtered.size()) {
				continue;
			}

			final CommandRecord record = filtered.get(index);
			final boolean selected = record.primary.equals(selectedPrimary);
			final int rowX = listX + 4;
			final boolean hover = inBox(rowX, rowY, rowWidth, LIST_ROW_HEIGHT - 1);

			g.drawBoxAlpha(
				rowX,
				rowY,
				rowWidth,
				LIST_ROW_HEIGHT - 1,
				selected ? SELECTED_COLOR : hover ? HOVER_COLOR : row % 2 == 0 ? ROW_COLOR : ROW_COLOR_ALT,
				selected ? SELECTED_ALPHA : hover ? HOVER_ALPHA : ROW_ALPHA
			);

			g.drawString(
				"::" + record.primary,
				listX + 10,
				rowY + 13,
				selected ? 0xffff00 : 0xf2b13a,
				1
			);

			g.drawString(
				shorten(record.description, listWidth - 36),
				listX + 10,
				rowY + 27,
				0xd3cec7,
				0
			);
		}

		final int pageMove = commandPageScrollBar.drawVertical(
			g, mc, scrollX, listY + 4, 12, LIST_ROWS * LIST_ROW_HEIGHT, page, pageCount,
			loadError.length() == 0, ACCENT_COLOR);
		if (pageMove >= 0) {
			page = pageMove;
		}

		final int detailY = listY + 163;
		final int detailHeight = 63;

		g.drawBoxAlpha(
			listX + 4,
			detailY,
			listWidth - 8,
			detailHeight,
			PANEL_COLOR,
			Math.min(220, PANEL_ALPHA + 24)
		);

		g.drawBoxBorder(
			listX + 4,
			listWidth - 8,
			detailY,
			detailHeight,
			ACCENT_COLOR
		);

		CommandRecord selectedRecord =
			findVisibleRecord(filtered, selectedPrimary);

		if (selectedRecord == null && !filtered.isEmpty()) {
			selectedRecord = filtered.get(0);
		}

		if (selectedRecord != null) {
			selectedPrimary = selectedRecord.primary;

			final int insertX = listRight - 68;
			final int insertY = listY + 197;
			final boolean insertHover = inBox(insertX, insertY, 56, 20);

			drawButton(
				g,
				insertX,
				insertY,
				56,
				20,
				"Use",
				insertHover,
				true
			);

			final int detailTextRight = listWidth - 76;

			g.drawString(
				shorten(selectedRecord.usage, detailTextRight),
				listX + 10,
				listY + 177,
				0xffff00,
				0
			);

			g.drawString(
				shorten(selectedRecord.description, detailTextRight),
				listX + 10,
				listY + 192,
				0xffffff,
				0
			);

			String aliasText = selectedRecord.aliases.isEmpty()
				? "Aliases: none"
				: "Aliases: ::" + join(selectedRecord.aliases, ", ::");

			g.drawString(
				shorten(aliasText, detailTextRight),
				listX + 10,
				listY + 208,
				0xb8aea3,
				0
			);
		}

		final int navY = listY + 230;
		final boolean previousHover = inBox(listX + 8, navY, 60, 19);
		final boolean nextHover = inBox(listRight - 68, navY, 60, 19);

		drawButton(
			g,
			listX + 8,
			navY,
			60,
			19,
			"Back",
			previousHover,
			page > 0
		);

		drawButton(
			g,
			listRight - 68,
			navY,
			60,
			19,
			"Next",
			nextHover,
			page + 1 < pageCount
		);

		g.drawColoredStringCentered(
			listX + listWidth / 2,
			"Page " + (page + 1) + " / " + pageCount + "  -  "
				+ filtered.size() + " results",
			0xd0d0d0,
			0,
			0,
			listY + 244
		);
	}

	private void handleClick(
		final boolean closeHover,
		final boolean themeHover,
		final int searchX,
		final int searchWidth,
		final int listX,
		final int listWidth,
		final int bodyY,
		final String query
	) {
		if (mc.mouseButtonClick != 1) {
			return;
		}

		if (closeHover) {
			close();
			mc.mouseButtonClick = 0;
			return;
		}

		if (themeHover) {
			themeIndex = InterfaceThemePalette.next(themeIndex);
			applyTheme();
			mudclient.saveClientSettingValue(
				THEME_SETTING_KEY,
				InterfaceThemePalette.savedValue(themeIndex));
			mc.mouseButtonClick = 0;
			return;
		}

		if (inBox(searchX, y + 27, searchWidth, 18)) {
			focusSearch(true);
			mc.mouseButtonClick = 0;
			return;
		}

		if (inBox(
			searchX + searchWidth + 4,
			y + 27,
			38,
			18
		) && query.length() > 0) {
			searchPanel.setText(searchControl, "");
			page = 0;
			mc.mouseButtonClick = 0;
			return;
		}

		for (int i = 0; i < categories.size(); i++) {
			final int rowY = bodyY + 5 + i * 20;

			if (inBox(x + 9, rowY, 114, 18)) {
				selectedCategory = categories.get(i);
				selectedPrimary = "";
				page = 0;
				commandPageScrollBar.reset();
				lastScrollPageStepAt = 0L;
				mc.mouseButtonClick = 0;
				return;
			}
		}

		final List<CommandRecord> filtered = filteredRecords(query);
		final int start = page * LIST_ROWS;

		for (int row = 0; row < LIST_ROWS; row++) {
			final int index = start + row;
			final int rowY = bodyY + 4 + row * LIST_ROW_HEIGHT;

			if (index < filtered.size()
				&& inBox(listX + 4, rowY, listWidth - 24, LIST_ROW_HEIGHT - 1)) {
				selectedPrimary = filtered.get(index).primary;
				mc.mouseButtonClick = 0;
				return;
			}
		}

		CommandRecord selectedRecord =
			findVisibleRecord(filtered, selectedPrimary);

		if (selectedRecord == null && !filtered.isEmpty()) {
			selectedRecord = filtered.get(0);
		}

		if (selectedRecord != null
			&& inBox(listX + listWidth - 68, bodyY + 197, 56, 20)) {
			insertCommandIntoChat(selectedRecord.primary);
			mc.mouseButtonClick = 0;
			return;
		}

		final int pageCount = Math.max(1, (filtered.size() + LIST_ROWS - 1) / LIST_ROWS);
		final int navY = bodyY + 230;

		if (inBox(listX + 8, navY, 60, 19) && page > 0) {
			page--;
		} else if (inBox(
			listX + listWidth - 68,
			navY,
			60,
			19
		) && page + 1 < pageCount) {
			page++;
		}

		mc.mouseButtonClick = 0;
	}

	private void insertCommandIntoChat(final String primary) {
		if (primary == null || primary.length() == 0) {
			return;
		}

		// The trailing space leaves room to type arguments before pressing Enter.
		mc.setMessageEntryText("::" + primary + " ");
		close();
	}

	private List<CommandRecord> filteredRecords(final String query) {
		final String safeQuery = query == null ? "" : query;

		if (filterCacheValid
			&& selectedCategory.equals(cachedFilterCategory)
			&& safeQuery.equals(cachedFilterQuery)) {
			return cachedFilteredRecords;
		}

		final List<CommandRecord> matched = new ArrayList<CommandRecord>();

		for (final CommandRecord record : records) {
			if ("All".equals(selectedCategory)
				|| selectedCategory.equals(record.category)) {
				if (safeQuery.length() == 0 || record.matches(safeQuery)) {
					matched.add(record);
				}
			}
		}

		cachedFilterCategory = selectedCategory;
		cachedFilterQuery = safeQuery;
		cachedFilteredRecords = Collections.unmodifiableList(matched);
		filterCacheValid = true;

		return cachedFilteredRecords;
	}

	private int countForCategory(final String category) {
		final Integer count = categoryCounts.get(category);
		return count == null ? 0 : count.intValue();
	}

	private CommandRecord findRecord(final String primary) {
		for (final CommandRecord record : records) {
			if (record.primary.equals(primary)) {
				return record;
			}
		}

		return null;
	}

	private CommandRecord findVisibleRecord(
		final List<CommandRecord> visible,
		final String primary
	) {
		for (final CommandRecord record : visible) {
			if (record.primary.equals(primary)) {
				return record;
			}
		}

		return null;
	}

	private void rebuildCategories() {
		categories.clear();
		categoryCounts.clear();
		categories.add("All");
		categoryCounts.put("All", Integer.valueOf(records.size()));

		for (final String category : CATEGORY_ORDER) {
			if ("All".equals(category)) {
				continue;
			}

			int count = 0;

			for (final CommandRecord record : records) {
				if (category.equals(record.category)) {
					count++;
				}
			}

			if (count > 0) {
				categories.add(category);
				categoryCounts.put(category, Integer.valueOf(count));
			}
		}
	}

	private void invalidateCommandCaches() {
		filterCacheValid = false;
		cachedFilterCategory = "";
		cachedFilterQuery = "";
		cachedFilteredRecords = Collections.emptyList();
		shortenedTextCache.clear();
	}

	private void ensureLayout() {
		if (lastWidth == mc.getGameWidth()
			&& lastHeight == mc.getGameHeight()) {
			return;
		}

		rebuildLayout();
	}

	private void rebuildLayout() {
		final String previousValue =
			searchPanel != null && searchControl >= 0
				? searchPanel.getControlText(searchControl)
				: "";

		lastWidth = mc.getGameWidth();
		lastHeight = mc.getGameHeight();
		width = Math.min(WINDOW_WIDTH, Math.max(360, lastWidth));
		height = Math.min(WINDOW_HEIGHT, Math.max(280, lastHeight));
		x = Math.max(0, (lastWidth - width) / 2);
		y = Math.max(0, (lastHeight - height) / 2);

		searchPanel = new Panel(mc.getSurface(), 4);

		final int searchX = x + Math.max(248, width - 218);
		final int searchWidth = Math.max(
			90,
			width - (searchX - x) - 47
		);

		searchControl = searchPanel.addLeftTextEntry(
			searchX + 4,
			y + 36,
			Math.max(20, searchWidth - 8),
			16,
			0,
			40,
			false,
			true
		);

		if (previousValue != null && !"null".equals(previousValue)) {
			searchPanel.setText(searchControl, previousValue);
		}

		shortenedTextCache.clear();
	}

	private void focusSearch(final boolean openKeyboard) {
		if (searchPanel != null && searchControl >= 0) {
			searchPanel.setFocus(searchControl);

			if (openKeyboard
				&& Config.isAndroid()
				&& mudclient.clientPort != null) {
				mudclient.clientPort.drawKeyboard();
			}
		}
	}

	private String normalizedQuery() {
		if (searchPanel == null || searchControl < 0) {
			return "";
		}

		final String value = searchPanel.getControlText(searchControl);

		return value == null || "null".equals(value)
			? ""
			: value.trim().toLowerCase(Locale.ENGLISH);
	}

	private String shorten(
		final String text,
		final int maxWidth
	) {
		if (text == null) {
			return "";
		}

		final String cacheKey = maxWidth + "\u0000" + text;
		final String cached = shortenedTextCache.get(cacheKey);

		if (cached != null) {
			return cached;
		}

		if (mc.getSurface().stringWidth(0, text) <= maxWidth) {
			shortenedTextCache.put(cacheKey, text);
			return text;
		}

		int low = 1;
		int high = text.length();

		// Binary search for the longest prefix that fits with the ellipsis.
		while (low < high) {
			final int middle = (low + high + 1) >>> 1;

			if (mc.getSurface().stringWidth(
				0,
				text.substring(0, middle) + "..."
			) <= maxWidth) {
				low = middle;
			} else {
				high = middle - 1;
			}
		}

		final String shortened = text.substring(0, low) + "...";

		shortenedTextCache.put(cacheKey, shortened);

		return shortened;
	}

	private void drawButton(
		final MudClientGraphics g,
		final int bx,
		final int by,
		final int bw,
		final int bh,
		final String label,
		final boolean hover,
		final boolean enabled
	) {
		g.drawBox(
			bx,
			by,
			bw,
			bh,
			enabled
				? hover ? 0x4d6d8c : 0x354e66
				: 0x303030
		);

		g.drawBoxBorder(
			bx,
			bw,
			by,
			bh,
			enabled ? ACCENT_COLOR : 0x555555
		);

		g.drawColoredStringCentered(
			bx + bw / 2,
			label,
			enabled ? 0xffffff : 0x777777,
			0,
			0,
			by + bh / 2 + 4
		);
	}

	private boolean inBox(
		final int bx,
		final int by,
		final int bw,
		final int bh
	) {
		return mc.mouseX >= bx && mc.mouseX < bx + bw
			&& mc.mouseY >= by && mc.mouseY < by + bh;
	}

	private static int parseBounded(
		final String value,
		final int min,
		final int max
	) {
		final int parsed = Integer.parseInt(value);

		if (parsed < min || parsed > max) {
			throw new IllegalArgumentException("Command count is out of range.");
		}

		return parsed;
	}

	private static String cleanCategory(final String value) {
		final String clean = cleanText(value, 24);

		for (final String category : CATEGORY_ORDER) {
			if (category.equalsIgnoreCase(clean)
				&& !"All".equalsIgnoreCase(clean)) {
				return category;
			}
		}

		return "Gameplay";
	}

	private static String cleanCommand(final String value) {
		if (value == null) {
			return "";
		}

		final StringBuilder clean = new StringBuilder();
		final String source = value.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');

		for (int i = 0; i < source.length(); i++) {
			final char character = source.charAt(i);

			if (character >= 'a' && character <= 'z'
				|| character >= '0' && character <= '9'
				|| character == '_') {
				clean.append(character);
			}
		}

		if (clean.length() > 40) {
			clean.setLength(40);
		}

		return clean.toString();
	}

	private static String cleanText(
		final String value,
		final int maxLength
	) {
		final String clean =
			value == null ? "" : value.replace('\t', ' ')
				.replace('\r', ' ')
				.replace('\n', ' ')
				.trim();

		return clean.length() > maxLength
			? clean.substring(0, maxLength).trim()
			: clean;
	}

	private static String join(
		final List<String> values,
		final String separator
	) {
		final StringBuilder joined = new StringBuilder();

		for (final String value : values) {
			if (joined.length() > 0) {
				joined.append(separator);
			}

			joined.append(value);
		}

		return joined.toString();
	}

	private static final class CommandRecord {
		private final String category;
		private final String primary;
		private final String usage;
		private final String description;
		private final List<String> aliases;

		private CommandRecord(
			final String category,
			final String primary,
			final String usage,
			final String description,
			final List<String> aliases
		) {
			this.category = category;
			this.primary = primary;
			this.usage = usage;
			this.description = description;
			this.aliases = aliases;
		}

		private boolean matches(final String query) {
			if (query == null || query.length() == 0) {
				return true;
			}

			final String clean = query.toLowerCase(Locale.ENGLISH)
				.replace('*', ' ')
				.replace('?', ' ')
				.trim();

			if (clean.length() == 0) {
				return true;
			}

			if (primary.contains(clean)
				|| category.toLowerCase(Locale.ENGLISH).contains(clean)
				|| usage.toLowerCase(Locale.ENGLISH).contains(clean)
				|| description.toLowerCase(Locale.ENGLISH).contains(clean)) {
				return true;
			}

			for (final String alias : aliases) {
				if (alias.contains(clean)) {
					return true;
				}
			}

			return false;
		}
	}
}
