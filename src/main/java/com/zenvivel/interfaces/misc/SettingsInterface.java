/*
 * Draws and runs a modal settings window over the game: a header with Close, a search bar with
 * Reset, a page list on the left, a content area, and a footer. Each draw() call lays out the
 * geometry for the current game size, paints every part, and records each clickable rectangle in
 * hitTargets as it is painted. It then resolves the current left click against those rectangles,
 * newest first, so whatever was drawn on top wins. Labels and help text come from the static row
 * table. Current values, availability and the effect of a click all come from the client object
 * passed to the constructor. The chosen start page is saved and loaded as a client setting value.
 */
package com.zenvivel.interfaces.misc;

import com.zenvivel.client.entityhandling.EntityHandler;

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

public final class SettingsInterface {

	/**
	 * Fill for the header and delay-picker Close buttons when the mouse is not over them.
	 */
	private static final int RED = 0xa31616;

	/**
	 * Used for hover and focus borders, the search-result title and page counter, and the fallback
	 * colour in valueColor for values that look neither on nor off.
	 */
	private static final int GOLD = 0xf2c14e;

	private static final int BLUE = 0x10288f;

	/**
	 * valueColor returns this for on-like values, and drawSettingRow decides whether a checkbox is
	 * ticked by comparing against it. It must therefore stay different from the red and GOLD
	 * results.
	 */
	private static final int GREEN = 0x55e56a;

	private static final int CLASSIC_GRAY = 0x9c9e97;

	private static final int PANEL_GRAY = 0x858982;

	private static final int ROW_GRAY = 0x70736d;

	/**
	 * Alpha for the whole window background, passed as the last argument to drawBoxAlpha. The two
	 * constants below play the same role for panels and rows.
	 */
	private static final int MAIN_ALPHA = 92;

	private static final int PANEL_ALPHA = 112;

	private static final int ROW_ALPHA = 104;

	/**
	 * Compact size is used unless the game area is at least 634 by 404 px. Its width is also
	 * capped at the game width, so it never equals WIDE_WIDTH. draw() relies on that to tell the
	 * two layouts apart.
	 */
	private static final int COMPACT_WIDTH = 500;

	private static final int COMPACT_HEIGHT = 310;

	/**
	 * Wide size, chosen in rebuildLayout when the game area leaves at least 14 px to spare on each
	 * axis.
	 */
	private static final int WIDE_WIDTH = 620;

	private static final int WIDE_HEIGHT = 390;

	/**
	 * Header, search bar and footer are fixed-height bands. The page list and content area share
	 * whatever height is left between them.
	 */
	private static final int HEADER_HEIGHT = 27;

	private static final int SEARCH_HEIGHT = 31;

	private static final int FOOTER_HEIGHT = 27;

	/**
	 * Key under which the favourite start page index is stored as a decimal string.
	 */
	private static final String START_PAGE_KEY = "settings_start_page";

	/**
	 * Index order is load-bearing. drawCurrentPage switches on the same indices, index 6 is
	 * hard-coded as the Android page and skipped on other platforms, and pageKey turns the label
	 * into the reset category name.
	 */
	private static final String[] PAGE_LABELS = { "Home", "Gameplay", "Social", "Controls", "Display", "Interface", "Android", "XP & Overlays",
		"Death & Safety" };

	/**
	 * Each entry holds the rows for the page with the same index in PAGE_LABELS. Search walks this
	 * table, and findRow uses it for label and help text. The pages themselves pick which actions
	 * to draw through their own string arrays. An action may appear on several pages with
	 * different help, and findRow returns the first copy.
	 */
	private static final Row[][] PAGE_ROWS = {
		{
			row(
				"Sound Effects",
				"sound",
				"Turns game sounds on or off."),
			row(
				"XP Drops",
				"xp_drops",
				"Shows the XP you gain above the game."),
			row(
				"Batch Progress",
				"batch_progress",
				"Shows progress while the game repeats an action."),
			row(
				"Highscores",
				"open_highscores",
				"Hall of Champions"),
			row(
				"NPC Database",
				"open_npc_database",
				"Spawned NPC stats and configured drops"),
			row(
				"World Map",
				"open_world_map",
				"Open the AlreDor world map"),
			row(
				"Ground Item Filter",
				"open_ground_filter",
				"One list controls ground items: matching items default to HIDE, and you mark only exceptions as KEEP."),
			row(
				"Items Kept on Death",
				"items_on_death",
				"Open a compact preview of what your current character would keep and lose."),
			row(
				"Camera Turning",
				"camera_mode",
				"Automatic avoids blocked views; Manual turns only when you control it."),
			row(
				"Item Click Response",
				"item_actions",
				"Instant sends item clicks on the next frame; Original uses Classic pacing."),
			row(
				"Combat Style Menu",
				"fightmode",
				"Choose whether the combat-style selector appears never, during combat, or always."),
			row(
				"Interface Style",
				"interface_style",
				"Switches between the Classic and hybrid layouts.")
		},
		{
			row(
				"Camera Turning",
				"camera_mode",
				"Automatic avoids blocked views; Manual turns only when you control it."),
			row(
				"Camera Controls",
				"camera_controls",
				"Normal uses the Classic controls; Custom enables the saved custom camera controls."),
			row(
				"Camera Follow",
				"camera_follow",
				"Smooth follows gradually; Locked keeps the camera centered on your character."),
			row(
				"Item Click Response",
				"item_actions",
				"Instant sends item clicks on the next frame; Original uses Classic pacing."),
			row(
				"Combat Training",
				"combat_style",
				"Chooses which combat stats your attacks train."),
			row(
				"Combat Style Menu",
				"fightmode",
				"Choose whether the combat-style selector appears never, during combat, or always."),
			row(
				"Hide Names in Duels",
				"duel_names",
				"Off shows names normally. On hides every player's overhead name, mode badge, and clan tag only while you are actively fighting an accepted duel."),
			row(
				"Nature Rune Protection",
				"nature_protect",
				"Prevents accidental alchemy from targeting Nature Runes."),
			row(
				"Stop Batch When Full",
				"batch_stop_full",
				"When On, stops only if the exact next reward cannot fit. Existing stackable stacks still count as space. Default: Off."),
			row(
				"Ground Item Filter",
				"open_ground_filter",
				"Open the single seven-row HIDE/KEEP list. Matching items default to HIDE; tap only exceptions to KEEP."),
			row(
				"Ground Item Names",
				"ground_names",
				"Shows names above ground items that remain visible."),
			row(
				"Items Kept on Death",
				"items_on_death",
				"Shows which items you would keep or lose before you die."),
			row(
				"Report Abuse",
				"report_abuse",
				"Open the report interface")
		},
		{
			row(
				"Public Chat",
				"privacy_chat",
				"Choose whether everyone, friends, or nobody can reach you in public chat."),
			row(
				"Private Messages",
				"privacy_private",
				"Chooses who can send you private messages."),
			row(
				"Global Chat",
				"privacy_global",
				"Shows or hides global chat messages."),
			row(
				"Trade Requests",
				"privacy_trade",
				"Chooses who can ask to trade with you."),
			row(
				"Duel Requests",
				"privacy_duel",
				"Chooses who can challenge you to a duel."),
			row(
				"Clan Invitations",
				"clan_invites",
				"Receive or block clan invitations."),
			row(
				"Party Invitations",
				"party_invites",
				"Receive or block party invitations."),
			row(
				"Online Players",
				"online_players",
				"Open the alphabetical online list"),
			row(
				"Leave Party",
				"leave_party",
				"Leave your current party"),
			row(
				"Logout",
				"logout",
				"Safely leave the game")
		},
		{
			row(
				"Mouse Buttons",
				"mouse_buttons",
				"One-button opens action choices with one click; Two-button uses right-click."),
			row(
				"Camera Controls",
				"camera_controls",
				"Normal uses the Classic controls; Custom uses your saved camera controls."),
			row(
				"Camera Follow",
				"camera_follow",
				"Smooth follows gradually; Locked stays centered on your character."),
			row(
				"Item Click Response",
				"item_actions",
				"Instant sends item clicks on the next frame; Original uses Classic pacing."),
			row(
				"Side Menu Overlay",
				"side_menu",
				"Shows or hides the extra side-menu overlay."),
			row(
				"Combat Style Menu",
				"fightmode",
				"Choose whether the combat-style selector appears never, during combat, or always."),
			row(
				"Auto-open Chat Tabs",
				"auto_message",
				"Opens the message tab that just received a message."),
			row(
				"Wilderness Warning",
				"wilderness_warning",
				"Shows or hides only the warning before entering the Wilderness. Wilderness rules and danger never change."),
			row(
				"Inventory Lock Help",
				"inventory_lock_help",
				"Explains how to hold the inventory tab for half a second to lock it.")
		},
		{
			row(
				"Desktop Scale",
				"scaling",
				"Makes the desktop game view larger or smaller. Classic 1.0x is the minimum."),
			row(
				"Resize Method",
				"scaling_type",
				"Integer keeps hard pixels; Bilinear and Bicubic smooth a resized picture."),
			row(
				"Render Quality",
				"view_quality",
				"Crisp keeps sharp Classic pixels; Normal uses the standard renderer."),
			row(
				"Rune 2H Appearance",
				"rune_2h_sprite",
				"Classic keeps the original RSC sword. Custom uses ZenviVel's optional Rune 2H model."),
			row(
				"Show Roofs",
				"hide_roofs",
				"On draws building roofs; Off hides them."),
			row(
				"Distance Fog",
				"fog",
				"On draws distance fog; Off extends the clear view."),
			row(
				"Underground Flicker",
				"flicker",
				"On keeps the Classic moving underground light; Off holds it steady."),
			row(
				"Player Names & Tags",
				"name_tag",
				"Shows player names and clan tags above characters."),
			row(
				"Ground Item Names",
				"ground_names",
				"Shows names above ground items that remain visible.")
		},
		{
			row(
				"Interface Style",
				"interface_style",
				"Switches between the Classic and hybrid layouts."),
			row(
				"Side Menu Overlay",
				"side_menu",
				"Shows or hides the extra side-menu overlay."),
			row(
				"Inventory Slot Count",
				"inventory_count",
				"Shows how many inventory spaces you are using."),
			row(
				"Hide Saved Login",
				"hide_login",
				"Hides saved login details from the login screen."),
			row(
				"Batch Progress",
				"batch_progress",
				"Shows progress while the game repeats an action."),
			row(
				"Top Announcements",
				"kill_feed",
				"Shows player-kill and bounty announcements at the top of the game."),
			row(
				"Auto-open Chat Tabs",
				"auto_message",
				"Opens the message tab that just received a message."),
			row(
				"100% Fatigue Notice",
				"fatigue_message",
				"Shows or hides only the chat notice at 100% fatigue; fatigue still works normally."),
			row(
				"World Map Labels",
				"world_map_icons",
				"Shows icon names and location details. Icons and their click targets always remain available. Default: On."),
			row(
				"World Map Routes",
				"world_map_routes",
				"On: double-click immediately starts walking. Off: double-click only marks or views the destination. Your choice saves automatically. Default: On."),
			row(
				"Ground Item Names",
				"ground_names",
				"Shows names above ground items that remain visible.")
		},
		{
			row(
				"Action Menu Delay",
				"android_hold",
				"How long you hold before the action menu opens. Default: 150 ms."),
			row(
				"Hold Opens Menu",
				"android_hold_choose",
				"When On, holding an item or character opens its action menu."),
			row(
				"Swipe Scroll",
				"android_scroll",
				"Off disables swipe scrolling; Normal and Reverse choose its direction."),
			row(
				"Swipe Zoom",
				"android_zoom",
				"Off disables swipe zoom; Normal and Reverse choose its direction."),
			row(
				"Swipe Rotate",
				"android_rotate",
				"Off disables swipe rotation; Normal and Reverse choose its direction."),
			row(
				"Render Quality",
				"view_quality",
				"Crisp keeps sharp Classic pixels; Normal uses the standard renderer."),
			row(
				"Volume Buttons",
				"android_volume",
				"Chooses whether volume buttons rotate, zoom, or change device volume."),
			row(
				"Fast-Cast Side",
				"android_fast_cast",
				"Places the fast-cast panel on the left or right."),
			row(
				"History Buttons",
				"android_history",
				"Shows buttons that recall messages you already sent."),
			row(
				"History Position",
				"android_history_position",
				"Places message-history buttons at the top-left or directly above the keyboard."),
			row(
				"Hide Keyboard",
				"android_keyboard",
				"Closes the Android keyboard when it is covering the game."),
			row(
				"Menu Text Size",
				"android_font",
				"Changes the size of Android menu text."),
			row(
				"Top Status Bar",
				"android_status",
				"Shows Total XP at the top, or hides the game-only status bar.")
		},
		{
			row(
				"XP Counter Visibility",
				"xp_counter",
				"Shows the XP counter never, after recent gains, or always."),
			row(
				"Counter Content",
				"xp_mode",
				"Shows recent XP, total XP, or one selected skill."),
			row(
				"Counter Color",
				"xp_color",
				"Changes the XP counter text color."),
			row(
				"Floating XP Speed",
				"xp_speed",
				"Changes only how quickly floating +XP text disappears. It never changes item-action speed."),
			row(
				"Selected Skill",
				"xp_selected_skill",
				"Chooses the skill shown when Counter Content is Selected Skill."),
			row(
				"Reset Counter",
				"xp_reset",
				"Clears the XP gained in the local counter."),
			row(
				"Small XP Menu",
				"xp_submenu",
				"Shows or hides the small XP-counter settings menu."),
			row(
				"XP Drops",
				"xp_drops",
				"Shows the XP you gain above the game."),
			row(
				"Batch Progress",
				"batch_progress",
				"Shows progress while the game repeats an action."),
			row(
				"Total NPC Kills",
				"total_kc",
				"Shows your total number of NPC kills."),
			row(
				"Recent NPC Kills",
				"last_kc",
				"Shows the most recent NPC kill count.")
		},
		{
			row(
				"Items Kept on Death",
				"items_on_death",
				"Open a compact preview of what your current character would keep and lose."),
			row(
				"Wilderness Warning",
				"wilderness_warning",
				"Shows or hides only the warning before entering the Wilderness. Wilderness rules and danger never change."),
			row(
				"Hide Names in Duels",
				"duel_names",
				"Off shows names normally. On hides every player's overhead identity only during an accepted duel."),
			row(
				"Nature Rune Protection",
				"nature_protect",
				"Prevents accidental alchemy from targeting Nature Runes."),
			row(
				"Stop Batch When Full",
				"batch_stop_full",
				"When On, stops only if the exact next reward cannot fit. Existing stackable stacks still count as space. Default: Off."),
			row(
				"Report Abuse",
				"report_abuse",
				"Open the report interface")
		}
	};

	/**
	 * Client that supplies the drawing surface, mouse state, game size, setting values and
	 * availability, and that carries out setting actions.
	 */
	private final mudclient mc;

	/**
	 * Filled in draw order during each draw() and cleared at the start of the next one.
	 * handleClick scans it backwards, so targets drawn later, such as the picker cells, take
	 * priority over those beneath them.
	 */
	private final List<HitTarget> hitTargets = new ArrayList<HitTarget>();

	/**
	 * Recreated by rebuildLayout whenever the game size changes. Any reference to its control
	 * index is only valid for the current instance.
	 */
	private Panel searchPanel;

	/**
	 * Stays -1 until rebuildLayout adds the text entry. searchText and setSearch return or do
	 * nothing while it is negative.
	 */
	private int searchControl = -1;

	private boolean visible;

	/**
	 * Index into PAGE_LABELS of the page shown when the search box is empty. It is clamped on open
	 * and set from page-button clicks.
	 */
	private int page;

	/**
	 * Page opened by open(). It is loaded once in the constructor and changed only by the footer
	 * favourite button, which also saves it.
	 */
	private int favoritePage;

	/**
	 * Zero-based page of search results. It is reset when a key is typed or the window opens, and
	 * clamped in drawSearchPage when the result count shrinks.
	 */
	private int searchPage;

	/**
	 * First click on Reset arms this flag and a second click performs the reset. Almost every
	 * other click, or a click on empty space, disarms it.
	 */
	private boolean confirmReset;

	/**
	 * Toggled by the footer "?" button. It switches the footer between a fixed line and the hover
	 * help or status text.
	 */
	private boolean showHelp;

	/**
	 * -1 can never match a real game size, so the first ensureLayout comparison fails unless the
	 * constructor has already built the layout.
	 */
	private int lastWidth = -1;

	private int lastHeight = -1;

	/**
	 * Window rectangle in game coordinates, written only by rebuildLayout.
	 */
	private int x;

	private int y;

	private int width;

	private int height;

	/**
	 * Rectangle of the search field. It is used both to draw it and for the click test that runs
	 * before any hit target is checked.
	 */
	private int searchInputX;

	private int searchInputY;

	private int searchInputW;

	/**
	 * Delay-picker rectangle, recomputed on every frame in which the picker is drawn.
	 */
	private int choiceX;

	private int choiceY;

	private int choiceW;

	private int choiceH;

	/**
	 * Last action result or hint. The footer shows it only while help is on and nothing hovered
	 * has set frameHelp.
	 */
	private String status = "Choose a setting to see what it does. Changes save automatically.";

	/**
	 * Help for whatever is under the mouse this frame. It is cleared at the start of draw(), and
	 * the last hovered element to set it wins.
	 */
	private String frameHelp = "";

	/**
	 * These two fields remember the last accepted activation for the Android repeat-tap guard in
	 * activate.
	 */
	private String lastActivatedAction = "";

	private long lastActivatedAt = 0L;

	/**
	 * Non-null while the delay picker is open. Only "android_hold" is ever drawn, and
	 * drawChoicePicker clears any other value.
	 */
	private String choiceAction;

	/**
	 * Window, measured from the last accepted activation, during which a second tap on the same
	 * setting is ignored on Android.
	 */
	private static final long ANDROID_REPEAT_TAP_GUARD_MS = 180L;

	/**
	 * Short factory so the PAGE_ROWS table stays compact.
	 */
	private static Row row(
		final String label,
		final String action,
		final String help) {
		return new Row(label, action, help);
	}

	/**
	 * Loads the saved start page before building the layout. rebuildLayout can run here safely
	 * because searchText and hasTextFocus already handle a missing panel.
	 */
	public SettingsInterface(final mudclient mudClient) {
		mc = mudClient;
		favoritePage = loadStartPage();
		rebuildLayout();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * False whenever the window is hidden, so keyDown and the search-bar border react to focus
	 * only while the window is shown.
	 */
	public boolean hasTextFocus() {
		return visible && searchPanel != null && searchPanel.focusOn(searchControl);
	}

	public void open() {
		openAtPage(favoritePage);
	}

	public void openHome() {
		openAtPage(0);
	}

	/**
	 * Reads the saved index with "0" as default and clamps it into the page range. For example, a
	 * saved "12" becomes 8, "-3" becomes 0, and a non-numeric value falls back to 0.
	 */
	private int loadStartPage() {
		try {
			final int savedPage = Integer.parseInt(mudclient
				.loadClientSettingValue(START_PAGE_KEY, "0"));
			return Math.max(0, Math.min(PAGE_LABELS.length - 1, savedPage));
		} catch (final NumberFormatException ignored) {
			return 0;
		}
	}

	/**
	 * Shows the window and clears all transient state: reset confirmation, help, picker and
	 * search. The page is clamped, and the Android page maps to Home on other platforms.
	 * ensureLayout runs before setSearch so the query is cleared on the panel that will actually
	 * be drawn. Focus is dropped so typing does not go into search until the field is clicked.
	 */
	private void openAtPage(final int targetPage) {
		visible = true;
		page = Math.max(0, Math.min(PAGE_LABELS.length - 1, targetPage));
		if (page == 6
			&& !Config.isAndroid()) {
			page = 0;
		}
		searchPage = 0;
		confirmReset = false;
		showHelp = false;
		choiceAction = null;
		ensureLayout();
		setSearch("");
		if (searchPanel != null) {
			searchPanel.setFocus(-1);
		}
		status = "Choose a setting to see what it does. Changes save automatically.";
	}

	/**
	 * Clearing hitTargets and frameHelp means no rectangle from the last frame can match a click
	 * while hidden. On Android the soft keyboard is closed if it is showing.
	 */
	public void close() {
		visible = false;
		confirmReset = false;
		choiceAction = null;
		hitTargets.clear();
		frameHelp = "";
		if (searchPanel != null) {
			searchPanel.setFocus(-1);
		}
		if (Config.isAndroid()
			&& osConfig.F_SHOWING_KEYBOARD
			&& mudclient.clientPort != null) {
			mudclient.clientPort.closeKeyboard();
		}
	}

	/**
	 * Returns true, meaning the key is consumed, for every key while the window is visible, so no
	 * key reaches the game behind it. Escape closes the picker first and the window only on a
	 * second press. Other keys reach the search field only when it has focus.
	 */
	public boolean keyDown(final int key) {
		if (!visible) {
			return false;
		}
		if (key == 27) {
			if (choiceAction != null) {
				choiceAction = null;
				status = "Delay picker closed without changing the setting.";
			} else {
				close();
			}
			return true;
		}
		if (choiceAction != null) {
			// Swallow keys while the delay picker is open.
			return true;
		}
		if (!hasTextFocus()) {
			// The settings screen is modal; keys are swallowed even without text focus.
			return true;
		}
		searchPanel.keyPress(key);
		// A changed query can change the result count, so results restart at their first page.
		searchPage = 0;
		return true;
	}

	/**
	 * The order matters. The layout is refreshed first, targets and help are cleared, then
	 * everything is painted with the picker last so its targets end up at the back of the list.
	 * handleClick runs only after every target for this frame is registered, so a click is judged
	 * against exactly what was just drawn.
	 */
	public void draw() {
		if (!visible) {
			return;
		}
		ensureLayout();
		hitTargets.clear();
		frameHelp = "";
		final MudClientGraphics surface = mc.getSurface();
		// Compact width never reaches 620, so equality with WIDE_WIDTH identifies the wide layout.
		final boolean wide = width == WIDE_WIDTH;
		final int navWidth = wide ? 116 : 104;
		// In the wide layout the page list starts 58 px below the window top and ends 27 px above
		// its bottom, a height of 305. The content panel starts at x + 123 and is 491 by 299 px.
		final int navY = y + HEADER_HEIGHT + SEARCH_HEIGHT;
		final int contentBottom = y + height - FOOTER_HEIGHT;
		final int navHeight = contentBottom - navY;
		final int contentX = x + navWidth + 7;
		final int contentY = navY + 3;
		final int contentHeight = navHeight - 6;
		final int contentWidth = x + width - 6 - contentX;
		surface.drawBoxAlpha(x, y, width, height, CLASSIC_GRAY, MAIN_ALPHA);
		surface.drawBoxBorder(x, width, y, height, 0x8c7763);
		drawHeader(surface);
		drawSearchBar(surface, navWidth);
		drawNavigation(surface, navY, navHeight, navWidth);
		surface.drawBoxAlpha(contentX, contentY, contentWidth, contentHeight, PANEL_GRAY, PANEL_ALPHA);
		surface.drawBoxBorder(contentX, contentWidth, contentY, contentHeight, 0x5f554c);
		// Whitespace-only input counts as empty and shows the current page. The query is
		// lowercased to match the lowercased text built in filteredRows.
		final String query = searchText().trim().toLowerCase(Locale.ENGLISH);
		if (query.length() > 0) {
			drawSearchPage(surface, query, contentX, contentY, contentWidth, contentHeight);
		} else {
			drawCurrentPage(surface, contentX, contentY, contentWidth, contentHeight, wide);
		}
		drawFooter(surface, contentBottom);
		if (choiceAction != null) {
			drawChoicePicker(surface);
		}
		handleClick();
	}

	/**
	 * The Close button is 108 px wide when the window is at least 560 px wide, which only the wide
	 * layout reaches, and 92 px otherwise. Its target is registered first, so anything drawn later
	 * over the same spot takes the click.
	 */
	private void drawHeader(final MudClientGraphics graphics) {
		graphics.drawBox(x, y, width, HEADER_HEIGHT, BLUE);
		graphics.drawString("AlreDor Settings", x + 8, y + 18, 0xffffff, 1);
		final int buttonWidth = width >= 560 ? 108 : 92;
		final boolean hover = inBox(x + width - buttonWidth, y, buttonWidth, HEADER_HEIGHT);
		graphics.drawBox(
			x + width - buttonWidth,
			y,
			buttonWidth,
			HEADER_HEIGHT,
			hover ? 0xd22a2a : RED);
		graphics.drawColoredStringCentered(
			x + width - buttonWidth / 2,
			!Config.isAndroid() ? "Close" : "Tap to close",
			0xffffff,
			0,
			1,
			y + 18);
		addTarget(
			x + width - buttonWidth,
			y,
			buttonWidth,
			HEADER_HEIGHT,
			"close",
			"",
			"Close settings");
	}

	/**
	 * resetWidth here must match the one used in rebuildLayout (112 wide, 98 compact) so the
	 * search field and Reset button do not overlap. The 560 test and the wide flag agree because
	 * compact width is at most 500.
	 */
	private void drawSearchBar(final MudClientGraphics graphics, final int navWidth) {
		graphics.drawBoxAlpha(x + 1, y + HEADER_HEIGHT, width - 2, SEARCH_HEIGHT, 0x777a74, 154);
		final int resetWidth = width >= 560 ? 112 : 98;
		graphics.drawString("Search:", x + 11, y + HEADER_HEIGHT + 20, 0xffffff, 0);
		graphics.drawBox(searchInputX, searchInputY, searchInputW, 21, 0x070707);
		graphics.drawBoxBorder(
			searchInputX,
			searchInputW,
			searchInputY,
			21,
			hasTextFocus() ? GOLD : 0x6e665f);
		// Mouse input is withheld from the text field while the picker is open, so clicks on the
		// picker cannot move focus into search.
		if (choiceAction == null) {
			searchPanel.handleMouse(
				mc.mouseX,
				mc.mouseY,
				mc.currentMouseButtonDown,
				mc.lastMouseButtonDown);
		}
		searchPanel.drawPanel();
		// The placeholder is drawn only when the field is empty and unfocused, so it disappears as
		// soon as the field is clicked.
		if (searchText().length() == 0 && !hasTextFocus()) {
			graphics.drawString(
				fit(graphics, "Find a setting...", searchInputW - 10, 0),
				searchInputX + 5,
				y + HEADER_HEIGHT + 20,
				0x77716b,
				0);
		}
		final int resetX = x + width - resetWidth - 6;
		drawButton(
			graphics,
			resetX,
			y + HEADER_HEIGHT + 5,
			resetWidth,
			21,
			confirmReset ? "Confirm Reset" : "Reset Category",
			inBox(resetX, y + HEADER_HEIGHT + 5, resetWidth, 21),
			true,
			false);
		addTarget(
			resetX,
			y + HEADER_HEIGHT + 5,
			resetWidth,
			21,
			"reset",
			"",
			"Restore this category's defined defaults");
	}

	/**
	 * The button height divides the available space among the visible pages: 9 on Android, 8
	 * elsewhere, with a minimum of 18 px. For example, in the wide layout off Android, (305 - 8) /
	 * 8 gives 37 px.
	 */
	private void drawNavigation(
		final MudClientGraphics graphics,
		final int contentY,
		final int contentHeight,
		final int navWidth) {
		graphics.drawBoxAlpha(
			x + 4,
			contentY + 3,
			navWidth - 2,
			contentHeight - 6,
			PANEL_GRAY,
			PANEL_ALPHA);
		graphics.drawBoxBorder(
			x + 4,
			navWidth - 2,
			contentY + 3,
			contentHeight - 6,
			0x5f554c);
		final int buttonHeight = Math.max(
			18,
			(contentHeight - 8) /
				(PAGE_LABELS.length - (!Config.isAndroid() ? 1 : 0)));
		// The row counter advances only for drawn buttons, so skipping the Android page leaves no
		// gap. The target value still carries the real index i, not the row.
		for (int i = 0, row = 0; i < PAGE_LABELS.length; i++) {
			if (i == 6
				&& !Config.isAndroid()) {
				continue;
			}
			final int buttonY = contentY + 4 + row * buttonHeight;
			final boolean selected = i == page;
			final boolean hover = inBox(x + 5, buttonY, navWidth - 4, buttonHeight);
			graphics.drawBoxAlpha(
				x + 5,
				buttonY,
				navWidth - 4,
				buttonHeight,
				selected ? BLUE : hover ? 0x526a7c : ROW_GRAY,
				selected ? 226 : hover ? 176 : ROW_ALPHA);
			graphics.drawBoxBorder(
				x + 5,
				navWidth - 4,
				buttonY,
				buttonHeight,
				selected ? GOLD : 0x696057);
			graphics.drawColoredStringCentered(
				x + 5 + (navWidth - 4) / 2,
				PAGE_LABELS[i],
				selected ? 0xffff00 : 0xffffff,
				0,
				selected ? 1 : 0,
				buttonY + buttonHeight / 2 + 5);
			addTarget(
				x + 5,
				buttonY,
				navWidth - 4,
				buttonHeight,
				"page",
				String.valueOf(i),
				"Open " + PAGE_LABELS[i]);
			row++;
		}
	}

	/**
	 * The cases follow PAGE_LABELS order. Any index outside 0 to 8 falls back to the Home page.
	 */
	private void drawCurrentPage(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final boolean wide) {
		switch (page) {
			case 0:
				drawHomePage(graphics, x, y, width, height);
				break;
			case 1:
				drawGameplayPage(graphics, x, y, width, height);
				break;
			case 2:
				drawSocialPage(graphics, x, y, width, height);
				break;
			case 3:
				drawControlsPage(graphics, x, y, width, height);
				break;
			case 4:
				drawDisplayPage(graphics, x, y, width, height);
				break;
			case 5:
				drawInterfacePage(graphics, x, y, width, height);
				break;
			case 6:
				drawAndroidPage(graphics, x, y, width, height);
				break;
			case 7:
				drawXpPage(graphics, x, y, width, height);
				break;
			case 8:
				drawDeathSafetyPage(graphics, x, y, width, height);
				break;
			default:
				drawHomePage(graphics, x, y, width, height);
				break;
		}
	}

	private void drawPageTitle(
		final MudClientGraphics graphics,
		final String title,
		final int x,
		final int y,
		final int width) {
		graphics.drawColoredStringCentered(x + width / 2, title, 0xf3db77, 0, 1, y + 17);
	}

	/**
	 * Lays out two columns. The left column holds Quick Settings above Gameplay. The right column
	 * holds a Quick Tools grid above a help panel. With a 491 by 299 content area, each column is
	 * (491 - 17) / 2 = 237 px wide, and Quick Settings is min(105, 205) = 105 px tall.
	 */
	private void drawHomePage(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height) {
		drawPageTitle(graphics, "Home", x, y, width);
		final int contentY = y + 22;
		final int columnWidth = (width - 17) / 2;
		final int leftX = x + 6;
		final int rightX = leftX + columnWidth + 5;
		final int quickHeight = Math.min(105, height - 94);
		drawPanel(graphics, leftX, contentY, columnWidth, quickHeight, "Quick Settings");
		drawRows(
			graphics,
			x + 9,
			y + 40,
			columnWidth - 6,
			quickHeight - 21,
			new String[] {
				"sound",
				"xp_drops",
				"batch_progress",
				"ground_names" },
			4);
		final int gameplayY = contentY + quickHeight + 5;
		drawPanel(
			graphics,
			leftX,
			gameplayY,
			columnWidth,
			y + height - gameplayY - 5,
			"Gameplay");
		drawRows(
			graphics,
			x + 9,
			gameplayY + 18,
			columnWidth - 6,
			y + height - gameplayY - 22,
			new String[] {
				"camera_mode",
				"item_actions",
				"fightmode",
				"interface_style" },
			4);
		final int toolsHeight = Math.min(126, height - 70);
		drawPanel(graphics, rightX, contentY, columnWidth, toolsHeight, "Quick Tools");
		final String[] tools = {
			"open_highscores",
			"open_npc_database",
			"open_world_map",
			"open_ground_filter",
			"items_on_death" };
		final String[] labels = {
			"Highscores",
			"NPC Database",
			"World Map",
			"Ground Filter",
			"Lost on death" };
		// Tiles 0 to 3 form a 2 by 2 grid and tile 4 spans the whole column on the third row. With
		// the 237-px column, tiles are (237 - 9) / 2 = 114 px wide and max(25, (126 - 27) / 3) =
		// 33 px tall. The loop index also selects the tile's icon.
		final int tileWidth = (columnWidth - 9) / 2;
		final int tileHeight = Math.max(25, (toolsHeight - 27) / 3);
		for (int i = 0; i < tools.length; i++) {
			final boolean full = i == 4;
			drawToolTile(
				graphics,
				full ? rightX + 3 : rightX + 3 + (i % 2) * (tileWidth + 3),
				y + 40 + (i / 2) * (tileHeight + 2),
				full ? columnWidth - 6 : tileWidth,
				tileHeight,
				labels[i],
				tools[i],
				i);
		}
		// The help panel is drawn after this page's rows and tiles, so their hover text appears
		// here in the same frame. Hovering the footer, drawn later, never shows here.
		final int helpY = contentY + toolsHeight + 5;
		drawPanel(graphics, rightX, helpY, columnWidth, y + height - helpY - 5, "Setting Help");
		final String defaultHelp =
			"Ground Item Filter is one list: matches default to HIDE; tap only exceptions you want to KEEP.";
		drawWrapped(
			graphics,
			frameHelp.length() > 0 ? frameHelp : defaultHelp,
			rightX + 7,
			helpY + 23,
			columnWidth - 14,
			3,
			0xddd6cf);
	}

	/**
	 * Two fixed-height panels sit on top and two panels share the lower half. The items panel
	 * takes at least 63% of the width, and the support panel gets the rest. At width 491,
	 * itemWidth is max(261, 309) = 309, which leaves 491 - 6 - 320 = 165 px for Support.
	 */
	private void drawGameplayPage(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height) {
		drawPageTitle(graphics, "Gameplay", x, y, width);
		final int contentY = y + 22;
		final int columnWidth = (width - 17) / 2;
		final int leftX = x + 6;
		final int rightX = leftX + columnWidth;
		final int topHeight = Math.min(92, (height - 32) / 2);
		drawPanel(graphics, leftX, contentY, columnWidth, topHeight, "Camera & Actions");
		drawRows(
			graphics,
			x + 9,
			y + 40,
			columnWidth - 6,
			topHeight - 21,
			new String[] {
				"camera_mode",
				"camera_controls",
				"camera_follow",
				"item_actions" },
			4);
		drawPanel(graphics, rightX + 5, contentY, columnWidth, topHeight, "Combat");
		drawRows(
			graphics,
			rightX + 8,
			y + 40,
			columnWidth - 6,
			topHeight - 21,
			new String[] {
				"combat_style",
				"fightmode",
				"duel_names",
				"nature_protect" },
			4);
		final int lowerY = contentY + topHeight + 5;
		final int lowerHeight = y + height - lowerY;
		final int itemWidth = Math.max(columnWidth + 24, width * 63 / 100);
		drawPanel(graphics, leftX, lowerY, itemWidth, lowerHeight - 5, "World & Items");
		drawRows(
			graphics,
			x + 9,
			lowerY + 18,
			itemWidth - 6,
			lowerHeight - 26,
			new String[] {
				"open_ground_filter",
				"ground_names",
				"items_on_death" },
			3);
		final int supportX = leftX + itemWidth + 5;
		final int supportWidth = x + width - 6 - supportX;
		drawPanel(graphics, supportX, lowerY, supportWidth, lowerHeight - 5, "Support");
		drawNote(
			graphics, supportX + 4, lowerY + 19, supportWidth - 8, Math.max(20, lowerHeight - 60),
			"Report a player or rule violation. Wilderness warning controls are under Controls.");
		// The Report Abuse button is pinned 36 px above the bottom of the lower area so it stays
		// under the note at any height.
		drawActionButton(
			graphics,
			supportX + 5,
			lowerY + lowerHeight - 36,
			supportWidth - 10,
			25,
			"Report Abuse",
			"report_abuse",
			false);
	}

	/**
	 * Two privacy panels sit above three equal action buttons, each (width - 24) / 3 wide. Leave
	 * Party changes its label with availability. When it is unavailable, drawActionButton draws it
	 * disabled and registers no target.
	 */
	private void drawSocialPage(
		final MudClientGraphics graphics, final int x, final int y, final int width,
		final int height) {
		drawPageTitle(graphics, "Social", x, y, width);
		final int rowY = y + 22;
		final int columnWidth = (width - 18) / 2;
		final int leftX = x + 6;
		final int rightX = leftX + columnWidth;
		final int topHeight = Math.min(112, height - 78);
		drawPanel(graphics, leftX, rowY, columnWidth, topHeight, "Chat & Messages");
		drawRows(
			graphics, x + 9, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {"privacy_chat", "privacy_private", "privacy_global"}, 3);
		drawPanel(graphics, rightX + 6, rowY, columnWidth, topHeight, "Requests");
		drawRows(
			graphics, rightX + 9, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {"privacy_trade", "privacy_duel", "clan_invites", "party_invites"}, 4);
		final int actionY = y + height - 49;
		final int actionWidth = (width - 24) / 3;
		drawActionButton(
			graphics, leftX, actionY, actionWidth, 38, "Online Players", "online_players", false);
		drawActionButton(
			graphics,
			x + 9 + actionWidth,
			actionY,
			actionWidth,
			38,
			mc.isSettingsActionAvailable("leave_party") ? "Leave Party" : "Not in Party",
			"leave_party",
			false);
		drawActionButton(
			graphics, x + 12 + actionWidth * 2, actionY, actionWidth, 38, "Logout", "logout", true);
	}

	/**
	 * The height is split in half between the Input and Interaction panels, each spanning the full
	 * width.
	 */
	private void drawControlsPage(
		final MudClientGraphics graphics, final int x, final int y, final int width,
		final int height) {
		drawPageTitle(graphics, "Controls", x, y, width);
		final int rowY = y + 22;
		drawPanel(graphics, x + 6, rowY, width - 12, (height - 31) / 2, "Input");
		drawRows(
			graphics, x + 9, y + 40, width - 18, (height - 31) / 2 - 21,
			new String[] {"mouse_buttons", "camera_controls", "camera_follow", "item_actions"}, 4);
		final int actionPanelY = rowY + (height - 31) / 2 + 4;
		drawPanel(graphics, x + 6, actionPanelY, width - 12, y + height - 5 - actionPanelY,
			"Interaction");
		drawRows(
			graphics, x + 9, actionPanelY + 18, width - 18, y + height - actionPanelY - 26,
			new String[] {"side_menu", "fightmode", "auto_message", "wilderness_warning",
				"inventory_lock_help"}, 5);
	}

	/**
	 * Two four- and five-row panels with a note underneath. The note is skipped by drawNote when
	 * less than 16 px remain.
	 */
	private void drawDisplayPage(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height) {
		drawPageTitle(graphics, "Display", x, y, width);
		final int contentY = y + 22;
		final int leftX = x + 6;
		final int columnWidth = (width - 17) / 2;
		final int topHeight = Math.min(132, height - 65);
		drawPanel(
			graphics, leftX, contentY, columnWidth, topHeight, "Scaling & Quality");
		drawRows(
			graphics, x + 9, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {"scaling", "scaling_type", "view_quality", "rune_2h_sprite"}, 4);
		final int rightX = leftX + columnWidth;
		drawPanel(graphics, rightX + 5, contentY, columnWidth, topHeight, "World & Visibility");
		drawRows(
			graphics, rightX + 8, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {"hide_roofs", "fog", "flicker", "name_tag", "ground_names"}, 5);
		final int noteY = contentY + topHeight + 5;
		drawNote(graphics, x + 6, noteY, width - 12, y + height - noteY - 5,
			"Display settings are saved on this device. Scaling never hides the Classic minimum size.");
	}

	/**
	 * The map panel is centred and aims for 72% of the width, kept between 250 px and width - 36.
	 * At width 491 that is min(455, 353) = 353 px, starting 69 px in.
	 */
	private void drawInterfacePage(
		final MudClientGraphics graphics, final int x, final int y, final int width,
		final int height) {
		drawPageTitle(graphics, "Interface", x, y, width);
		final int contentY = y + 22;
		final int columnWidth = (width - 17) / 2;
		final int leftX = x + 6;
		final int rightX = leftX + columnWidth;
		final int topHeight = Math.min(102, height - 86);
		drawPanel(graphics, leftX, contentY, columnWidth, topHeight, "Layout");
		drawRows(
			graphics, x + 9, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {"interface_style", "side_menu", "inventory_count", "hide_login"}, 4);
		drawPanel(graphics, rightX + 5, contentY, columnWidth, topHeight, "Notifications & Feeds");
		drawRows(
			graphics, rightX + 8, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {"batch_progress", "kill_feed", "auto_message", "fatigue_message"}, 4);
		final int mapY = contentY + topHeight + 5;
		final int mapWidth = Math.min(width - 36, Math.max(250, width * 72 / 100));
		final int mapX = x + (width - mapWidth) / 2;
		drawPanel(graphics, mapX, mapY, mapWidth, y + height - mapY - 5, "Map & Item Display");
		drawRows(
			graphics, mapX + 3, mapY + 18, mapWidth - 6, y + height - mapY - 26,
			new String[] {"world_map_icons", "world_map_routes", "open_ground_filter", "ground_names"}, 4);
	}

	/**
	 * Reached only on Android, because openAtPage and the page list both skip index 6 elsewhere.
	 */
	private void drawAndroidPage(
		final MudClientGraphics graphics, final int x, final int y, final int width,
		final int height) {
		drawPageTitle(graphics, "Android", x, y, width);
		final int contentY = y + 22;
		final int columnWidth = (width - 18) / 2;
		final int leftX = x + 6;
		final int rightX = leftX + columnWidth;
		final int topHeight = Math.min(154, height - 49);
		drawPanel(graphics, leftX, contentY, columnWidth, topHeight, "Touch & Gestures");
		drawRows(
			graphics, x + 9, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {
				"android_hold", "android_hold_choose", "android_scroll", "android_zoom",
				"android_rotate", "view_quality" },
			6);
		drawPanel(graphics, rightX + 6, contentY, columnWidth, topHeight, "Device Controls");
		drawRows(
			graphics, rightX + 9, y + 40, columnWidth - 6, topHeight - 21,
			new String[] {
				"android_volume", "android_fast_cast", "android_history", "android_history_position",
				"android_keyboard", "android_font", "android_status" },
			7);
		final int noteY = contentY + topHeight + 5;
		drawNote(graphics, x + 6, noteY, width - 12, y + height - noteY - 5,
			"Android controls save on this device. 100 ms is fastest; 150 ms is the balanced default.");
	}

	/**
	 * The Overlays panel ends with a fixed "+125 Attack XP" sample text, drawn without any target.
	 */
	private void drawXpPage(
		final MudClientGraphics graphics, final int x, final int y, final int width,
		final int height) {
		drawPageTitle(graphics, "XP & Overlays", x, y, width);
		final int contentY = y + 22;
		final int columnWidth = (width - 18) / 2;
		final int leftX = x + 6;
		final int rightX = leftX + columnWidth + 6;
		drawPanel(graphics, leftX, contentY, columnWidth, height - 27, "Experience Counter");
		drawRows(
			graphics, x + 9, y + 40, columnWidth - 6, height - 52,
			new String[] {
				"xp_counter", "xp_mode", "xp_color", "xp_speed", "xp_selected_skill",
				"xp_reset", "xp_submenu" },
			7);
		drawPanel(graphics, rightX, contentY, columnWidth, height - 27, "Overlays");
		drawRows(
			graphics, rightX + 3, y + 40, columnWidth - 6, Math.min(88, (height - 51) / 2),
			new String[] {"xp_drops", "batch_progress", "total_kc", "last_kc"}, 4);
		graphics.drawColoredStringCentered(
			rightX + columnWidth / 2 - 28, "+125", 0xffff00, 0, 1,
			contentY + Math.min(height - 47, 143));
		graphics.drawString(
			"Attack XP", rightX + columnWidth / 2 + 5, contentY + Math.min(height - 47, 143),
			0xffffff, 0);
	}

	/**
	 * A preview panel with a button that opens the items-kept screen, above two two-row panels.
	 * The preview shrinks to fit, down to whatever height minus 110 allows.
	 */
	private void drawDeathSafetyPage(
		final MudClientGraphics graphics, final int x, final int y, final int width,
		final int height) {
		drawPageTitle(graphics, "Death & Safety", x, y, width);
		final int contentY = y + 22;
		final int panelWidth = width - 12;
		final int previewHeight = Math.min(82, height - 110);
		drawPanel(graphics, x + 6, contentY, panelWidth, previewHeight, "Know Before You Risk It");
		drawNote(graphics, x + 11, y + 43, Math.max(90, width - 183), previewHeight - 26,
			"Preview your current inventory and equipment before entering danger.");
		drawActionButton(graphics, x + 6 + panelWidth - 160, y + 47, 154, Math.max(32, previewHeight - 31),
			"Open Lost on death", "items_on_death", false);
		final int lowerY = contentY + previewHeight + 5;
		final int lowerHeight = y + height - lowerY;
		final int columnWidth = (width - 18) / 2;
		drawPanel(graphics, x + 6, lowerY, columnWidth, lowerHeight - 5, "Warnings & Duels");
		drawRows(
			graphics, x + 9, lowerY + 18, columnWidth - 6, lowerHeight - 26,
			new String[] {"wilderness_warning", "duel_names"}, 2);
		final int rightX = x + 6 + columnWidth;
		drawPanel(graphics, rightX + 6, lowerY, columnWidth, lowerHeight - 5, "Item Safety");
		drawRows(
			graphics, rightX + 9, lowerY + 18, columnWidth - 6, lowerHeight - 26,
			new String[] {"nature_protect", "batch_stop_full"}, 2);
	}

	/**
	 * Results fill the first column top to bottom before moving to the second. There is one column
	 * when the area is under 450 px wide, which covers every compact layout, and two otherwise. In
	 * the wide 299-px area, (299 - 47) / 28 = 9 rows per column gives 18 per page. For 20 matches
	 * that makes 2 pages, and the second page shows matches 18 and 19.
	 */
	private void drawSearchPage(
		final MudClientGraphics graphics,
		final String query,
		final int x,
		final int y,
		final int width,
		final int height) {
		final List<Row> matches = filteredRows(query);
		graphics.drawString("Search Results", x + 8, y + 17, GOLD, 1);
		graphics.drawString(
			matches.size() + (matches.size() == 1 ? " setting" : " settings"),
			x + width - 76,
			y + 17,
			0xc3bab1,
			0);
		if (matches.isEmpty()) {
			graphics.drawColoredStringCentered(
				x + width / 2,
				"No settings match '" + clip(query, 24) + "'",
				0xd8d0c8,
				0,
				0,
				y + height / 2);
			return;
		}
		final int columns = width < 450 ? 1 : 2;
		final int visibleRows = Math.max(1, (height - 47) / 28);
		final int visible = visibleRows * columns;
		final int pageCount = Math.max(1, (matches.size() + visible - 1) / visible);
		// Results can shrink between frames as the query or values change, so the stored page is
		// pulled back into range.
		if (searchPage >= pageCount) {
			searchPage = pageCount - 1;
		}
		final int columnWidth = (width - 12 - (columns - 1) * 5) / columns;
		final int first = searchPage * visible;
		for (int i = 0; i < visible && first + i < matches.size(); i++) {
			final int column = i / visibleRows;
			final int row = i % visibleRows;
			drawSettingRow(
				graphics,
				matches.get(first + i),
				x + 6 + column * (columnWidth + 5),
				y + 22 + row * 28,
				columnWidth,
				26);
		}
		if (pageCount > 1) {
			final int navigationY = y + height - 24;
			drawButton(
				graphics,
				x + width - 116,
				navigationY,
				50,
				20,
				"Prev",
				inBox(x + width - 116, navigationY, 50, 20),
				searchPage > 0,
				false);
			drawButton(
				graphics,
				x + width - 61,
				navigationY,
				50,
				20,
				"Next",
				inBox(x + width - 61, navigationY, 50, 20),
				searchPage + 1 < pageCount,
				false);
			// Prev and Next get targets only when they can move, so the -- and ++ in handleClick
			// never leave the valid page range.
			if (searchPage > 0) {
				addTarget(x + width - 116, navigationY, 50, 20, "prev", "", "Previous search page");
			}
			if (searchPage + 1 < pageCount) {
				addTarget(x + width - 61, navigationY, 50, 20, "next", "", "Next search page");
			}
			graphics.drawString(
				(searchPage + 1) + "/" + pageCount,
				x + 9,
				y + height - 9,
				GOLD,
				0);
		}
	}

	/**
	 * Panels smaller than 8 by 20 px are skipped entirely. The title uses font 1 when it fits and
	 * otherwise falls back to truncated font 0.
	 */
	private void drawPanel(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final String title) {
		if (width < 8 || height < 20) {
			return;
		}
		graphics.drawBoxAlpha(x, y, width, height, PANEL_GRAY, PANEL_ALPHA);
		graphics.drawBoxBorder(x, width, y, height, 0x62594f);
		graphics.drawBoxAlpha(x + 1, y + 1, width - 2, 17, 0x4b4e49, 158);
		final boolean compact = graphics.stringWidth(1, title) <= width - 8;
		graphics.drawColoredStringCentered(
			x + width / 2,
			fit(graphics, title, width - 8, compact ? 1 : 0),
			0xf3db77,
			0,
			compact ? 1 : 0,
			y + 13);
	}

	/**
	 * Each action gets a fixed slot of height / maxRows, at least 14 px. Actions past maxRows are
	 * dropped. An unknown or unavailable action keeps its slot but leaves it blank. For example,
	 * 84 px with 4 rows gives 21-px slots holding 20-px rows.
	 */
	private void drawRows(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final String[] actions,
		final int maxRows) {
		if (maxRows <= 0) {
			return;
		}
		final int rowHeight = Math.max(14, height / maxRows);
		for (int i = 0; i < actions.length && i < maxRows; i++) {
			final Row row = findRow(actions[i]);
			if (row == null
				|| !mc.isSettingsActionAvailable(row.action)) {
				continue;
			}
			drawSettingRow(graphics, row, x, y + i * rowHeight, width, Math.max(16, rowHeight - 1));
		}
	}

	/**
	 * Places actions left to right, then down, in the given number of columns. The row height
	 * comes from the number of rows needed, with a minimum of 19 px.
	 */
	private void drawGridRows(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final String[] actions,
		final int columns) {
		final int columnWidth = (width - (columns - 1) * 3) / columns;
		final int rowHeight = Math.max(19, height / Math.max(1, (actions.length + columns - 1) / columns));
		for (int i = 0; i < actions.length; i++) {
			final Row row = findRow(actions[i]);
			if (row == null
				|| !mc.isSettingsActionAvailable(row.action)) {
				continue;
			}
			final int column = i % columns;
			final int rowIndex = i / columns;
			drawSettingRow(
				graphics,
				row,
				x + column * (columnWidth + 3),
				y + rowIndex * rowHeight,
				columnWidth,
				rowHeight - 2);
		}
	}

	/**
	 * Draws one label-and-value row and registers it as a "setting" target. The value box sizes
	 * itself to its text within limits. For a 231-px toggle row whose text measures 14 px, the
	 * inner bound is min(126, 110) = 110, the text needs 14 + 24 = 38, and the result is raised to
	 * the 44-px minimum. Scaling rows are handed off to a separate control.
	 */
	private void drawSettingRow(
		final MudClientGraphics graphics,
		final Row row,
		final int x,
		final int y,
		final int width,
		final int height) {
		if (width < 24 || height < 14) {
			return;
		}
		if ("scaling".equals(row.action)) {
			drawScalingRow(graphics, row, x, y, width, height);
			return;
		}
		final boolean hover = inBox(x, y, width, height);
		final boolean focused = row.action.equals(choiceAction);
		final boolean pressed = hover && mc.currentMouseButtonDown == 1;
		final String value = mc.getSettingsActionValue(row.action);
		// The inventory-lock help row is display-only: it gets no arrow and no target, so clicking
		// it does nothing.
		final boolean selfHelp = "inventory_lock_help".equals(row.action);
		final boolean toggle = isToggleValue(value);
		final boolean action = isActionRow(row.action, value);
		graphics.drawBoxAlpha(
			x,
			y,
			width,
			height,
			pressed ? 0x1e2b35 : focused ? 0x314d63 : hover ? 0x526a7c : ROW_GRAY,
			pressed ? 224 : focused ? 205 : hover ? 190 : ROW_ALPHA);
		graphics.drawBoxBorder(x, width, y, height, focused || hover ? GOLD : 0x5c544c);
		// Space reserved on the right of the value box: 24 px for a checkbox, 18 for the "v"
		// marker, 12 for action rows that have neither.
		final int arrowSpace = toggle ? 24 : action ? 12 : 18;
		final int preferredWidth = toggle ? 44 : 58;
		final int valueWidth =
			Math.max(
				preferredWidth,
				Math.min(
					Math.max(preferredWidth, Math.min(126, width * 48 / 100)),
					graphics.stringWidth(0, value) + arrowSpace));
		final int valueX = x + width - valueWidth;
		// The value box starts slightly left of the centred value text.
		final int boxX = valueX - 3;
		final int labelLimit = boxX - x - 7;
		final boolean fullLabel = graphics.stringWidth(1, row.label) <= labelLimit;
		graphics.drawString(
			fit(graphics, row.label, labelLimit, fullLabel ? 1 : 0),
			x + 5,
			y + height / 2 + 5,
			selfHelp ? 0xd2cac2 : 0xffffff,
			fullLabel ? 1 : 0);
		final int controlHeight = Math.max(14, height - 4);
		final int controlTop = y + (height - controlHeight) / 2;
		graphics.drawBoxAlpha(
			boxX,
			controlTop,
			valueWidth,
			controlHeight,
			action ? 0x344f65 : toggle ? (valueColor(value) == GREEN ? 0x183a23 : 0x421b1b) : 0x171513,
			218);
		graphics.drawBoxBorder(
			boxX,
			valueWidth,
			controlTop,
			controlHeight,
			hover ? GOLD : 0x625b54);
		// Font 1 is used only if the value fits between valueX and the box edge minus the reserved
		// space. Otherwise the text is drawn in font 0 and truncated.
		final boolean valueFull =
			graphics.stringWidth(1, value)
				<= Math.max(8, boxX + valueWidth - (toggle
				? 19 : action ? 3 : 15) - valueX);
		graphics.drawColoredStringCentered(
			valueX +
				Math.max(
					8,
					boxX + valueWidth - (toggle
						? 19 : action ? 3 : 15) - valueX) / 2,
			fit(
				graphics,
				value,
				Math.max(8, boxX + valueWidth - (toggle
					? 19 : action ? 3 : 15) - valueX),
				valueFull ? 1 : 0),
			valueColor(value),
			0,
			valueFull ? 1 : 0,
			y + height / 2 + 5);
		// A toggle is ticked exactly when its value colours green. Action rows and the help row
		// get no marker.
		if (toggle) {
			drawCheckbox(
				graphics,
				boxX + valueWidth - 16,
				controlTop + (controlHeight - 12) / 2,
				12,
				valueColor(value) == GREEN);
		} else if (!action && !selfHelp) {
			graphics.drawString(
				"v",
				boxX + valueWidth - 12,
				y + height / 2 + 5,
				GOLD,
				0);
		}
		if (hover) {
			frameHelp = row.label + " - " + row.help;
		}
		if (!selfHelp) {
			addTarget(x, y, width, height, "setting", row.action, row.label + " - " + row.help);
		}
	}

	/**
	 * A minus/value/plus control. The minus is greyed out, with no target, once the scale is 1.0
	 * or less. The two 22-px targets cover the ends of the box over the full row height and send
	 * "scaling_down" or "scaling_up". activate maps these back to "scaling" for its status line.
	 * The middle of the row has no target.
	 */
	private void drawScalingRow(
		final MudClientGraphics graphics,
		final Row row,
		final int x,
		final int y,
		final int width,
		final int height) {
		final boolean hover = inBox(x, y, width, height);
		graphics.drawBoxAlpha(x, y, width, height, hover ? 0x526a7c : ROW_GRAY, hover ? 190 : ROW_ALPHA);
		graphics.drawBoxBorder(x, width, y, height, hover ? GOLD : 0x5c544c);
		final int controlWidth = Math.max(92, Math.min(112, width * 43 / 100));
		final int controlX = x + width - controlWidth;
		final int boxX = controlX - 3;
		graphics.drawString(fit(graphics, row.label, boxX - x - 8, 0), x + 5, y + height / 2 + 5, 0xffffff, 0);
		final int controlHeight = Math.max(13, height - 6);
		final boolean canShrink = mudclient.newRenderingScalar > 1.0f;
		graphics.drawBoxAlpha(boxX, y + 3, controlWidth, controlHeight, 0x171513, 220);
		graphics.drawBoxBorder(boxX, controlWidth, y + 3, controlHeight, hover ? GOLD : 0x625b54);
		graphics.drawColoredStringCentered(
			controlX + 8, "-",
			canShrink ? 0xffffff : 0x6e6862, 0, 1, y + height / 2 + 5);
		graphics.drawColoredStringCentered(
			boxX + controlWidth / 2,
			mc.getSettingsActionValue("scaling"),
			GOLD,
			0,
			0,
			y + height / 2 + 5);
		final int increaseX = boxX + controlWidth - 11;
		graphics.drawColoredStringCentered(
			increaseX, "+", 0xffffff, 0, 1, y + height / 2 + 5);
		if (canShrink) {
			addTarget(boxX, y, 22, height, "setting", "scaling_down", "Decrease Desktop scale");
		}
		addTarget(boxX + controlWidth - 22, y, 22, height, "setting", "scaling_up", "Increase Desktop scale");
		if (hover) {
			frameHelp = row.label + " - " + row.help;
		}
	}

	/**
	 * The tick is seven 2-px horizontal strokes stepping down and then up across the box.
	 */
	private void drawCheckbox(
		final MudClientGraphics graphics, final int x, final int y, final int size,
		final boolean checked) {
		graphics.drawBoxAlpha(x, y, size, size, 0x090909, 232);
		graphics.drawBoxBorder(x, size, y, size, checked ? 0xe7d76d : 0xd7d2c8);
		if (checked) {
			graphics.drawLineHoriz(x + 2, y + 6, 2, GREEN);
			graphics.drawLineHoriz(x + 3, y + 7, 2, GREEN);
			graphics.drawLineHoriz(x + 4, y + 8, 2, GREEN);
			graphics.drawLineHoriz(x + 5, y + 7, 2, GREEN);
			graphics.drawLineHoriz(x + 6, y + 6, 2, GREEN);
			graphics.drawLineHoriz(x + 7, y + 5, 2, GREEN);
			graphics.drawLineHoriz(x + 8, y + 4, 2, GREEN);
		}
	}

	/**
	 * Unlike action buttons, an unavailable tool is not drawn at all, so its grid cell stays
	 * empty.
	 */
	private void drawToolTile(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final String label,
		final String action,
		final int iconType) {
		if (!mc.isSettingsActionAvailable(action)) {
			return;
		}
		final boolean hover = inBox(x, y, width, height);
		final boolean pressed = hover && mc.currentMouseButtonDown == 1;
		graphics.drawBoxAlpha(
			x,
			y,
			width,
			height,
			pressed ? 0x1e2b35 : hover ? 0x526a7c : ROW_GRAY,
			pressed ? 225 : hover ? 182 : ROW_ALPHA);
		graphics.drawBoxBorder(x, width, y, height, hover ? GOLD : 0x6a6057);
		drawToolIcon(
			graphics, x + width / 2, y + Math.max(13, height / 2 - 6), iconType);
		graphics.drawColoredStringCentered(
			x + width / 2,
			fit(graphics, label, width - 6, 0),
			hover ? 0xffff00 : 0xffffff,
			0,
			0,
			y + height - 6);
		addTarget(x, y, width, height, "setting", action, label + " - " + toolHelp(action));
	}

	/**
	 * The icon is chosen by the tile's index in the Home tools list. Indices 0 to 3 are drawn from
	 * boxes and lines. Any other index draws a sprite from the GUI parts set.
	 */
	private void drawToolIcon(
		final MudClientGraphics graphics, final int cx, final int cy, final int iconType) {
		if (iconType == 0) {
			graphics.drawBox(cx - 8, cy + 1, 4, 9, 0xe05252);
			graphics.drawBox(cx - 2, cy - 7, 4, 17, 0x62d462);
			graphics.drawBox(cx + 4, cy - 3, 4, 13, 0x6983ea);
		} else if (iconType == 1) {
			graphics.drawBox(cx - 10, cy - 8, 10, 3, 0x4a2d18);
			graphics.drawBox(cx - 9, cy - 5, 8, 8, 0xd3a06b);
			graphics.drawBox(cx - 8, cy - 3, 2, 2, 0x17120e);
			graphics.drawBox(cx - 4, cy - 3, 2, 2, 0x17120e);
			graphics.drawBox(cx - 10, cy + 3, 10, 5, 0x416a39);
			graphics.drawBox(cx + 2, cy - 8, 8, 16, 0xd8cdaa);
			graphics.drawBoxBorder(cx + 2, 8, cy - 8, 16, 0x5b4a32);
			graphics.drawLineHoriz(cx + 4, cy - 4, 4, 0x5b4a32);
			graphics.drawLineHoriz(cx + 4, cy, 4, 0x5b4a32);
			graphics.drawLineHoriz(cx + 4, cy + 4, 4, 0x5b4a32);
		} else if (iconType == 2) {
			graphics.drawBox(cx - 10, cy - 7, 20, 14, 0xd7c67f);
			graphics.drawLineVert(cx - 4, cy - 6, 0x4a7638, 12);
			graphics.drawLineVert(cx + 4, cy - 6, 0x4a7638, 12);
			graphics.drawLineHoriz(cx - 9, cy, 18, 0x4a7638);
		} else if (iconType == 3) {
			graphics.drawLineHoriz(cx - 11, cy + 7, 10, 0x765233);
			graphics.drawBox(cx - 9, cy + 1, 5, 5, 0xe4b936);
			graphics.drawBox(cx - 8, cy, 3, 1, 0xfff09a);
			graphics.drawLineHoriz(cx + 1, cy - 8, 11, 0xd5d9d2);
			graphics.drawLineHoriz(cx + 2, cy - 7, 9, 0xd5d9d2);
			graphics.drawLineHoriz(cx + 3, cy - 6, 7, 0xd5d9d2);
			graphics.drawLineHoriz(cx + 4, cy - 5, 5, 0xd5d9d2);
			graphics.drawLineHoriz(cx + 5, cy - 4, 3, 0xd5d9d2);
			graphics.drawLineVert(cx + 6, cy - 3, 0xd5d9d2, 8);
		} else {
			graphics.drawSprite(
				graphics.spriteSelect(EntityHandler.GUIPARTS.SKULL.getDef()),
				cx - 9,
				cy - 9,
				18,
				18,
				5924);
		}
	}

	/**
	 * A disabled button never shows hover and adds no target, so clicks on it fall through to
	 * whatever lies beneath.
	 */
	private void drawActionButton(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final String label,
		final String action,
		final boolean danger) {
		final boolean enabled = mc.isSettingsActionAvailable(action);
		final boolean hover = enabled && inBox(x, y, width, height);
		drawButton(graphics, x, y, width, height, label, hover, enabled, danger);
		if (enabled) {
			addTarget(x, y, width, height, "setting", action, label);
		}
	}

	/**
	 * Fits one text line per 12 px after an 8-px margin, with at least one. A 40-px note shows (40
	 * - 8) / 12 = 2 lines.
	 */
	private void drawNote(final MudClientGraphics graphics, final int x, final int y,
		final int width, final int height, final String message) {
		if (height < 16) return;
		graphics.drawBoxAlpha(x, y, width, height, 0x302d2a, 104);
		graphics.drawBoxBorder(x, width, y, height, 0x5b534b);
		drawWrapped(graphics, message, x + 8, y + Math.min(22, height / 2 + 4), width - 16,
			Math.max(1, (height - 8) / 12), 0xe4ddd6);
	}

	/**
	 * The footer buttons are laid out from the right edge: favourite (58 px), "?" (27 px), and
	 * Logout (66 px) on Home only. Home therefore reserves 72 px more for the text, 267 instead of
	 * 195.
	 */
	private void drawFooter(
		final MudClientGraphics graphics,
		final int y) {
		graphics.drawBoxAlpha(x + 1, y, width - 2, 26, 0x171513, 178);
		// The text is chosen before this footer registers its own targets, so hovering a footer
		// button only changes what other panels show in the next frame's targets, not this line.
		final String text = showHelp ? frameHelp.length() > 0 ? frameHelp : status : "Changes save automatically";
		graphics.drawString(
			fit(
				graphics,
				text,
				width - (page == 0 ? 267 : 195),
				0),
			x + 10,
			y + 18,
			showHelp ? 0xeee7df : 0xffffff,
			0);
		if (page == 0) {
			drawActionButton(graphics, x + width - 162, y + 3, 66, 21, "Logout", "logout", true);
		}
		drawButton(
			graphics,
			x + width - 90,
			y + 3,
			27,
			21,
			"?",
			inBox(x + width - 90, y + 3, 27, 21),
			true,
			false);
		addTarget(x + width - 90, y + 3, 27, 21, "help", "", "Show setting help");
		final boolean hover = inBox(x + width - 59, y + 3, 58, 21);
		drawButton(
			graphics,
			x + width - 59,
			y + 3,
			58,
			21,
			favoritePage == page ? "Opens 1st" : "Open 1st",
			hover,
			true,
			false);
		addTarget(
			x + width - 59,
			y + 3,
			58,
			21,
			"favorite",
			"",
			"Save this as the first page opened on this device");
	}

	/**
	 * Reacts only to a left click, and every path clears the click once handled so the game does
	 * not see it as well. While the picker is open it is modal: only picker cells and its Close
	 * act, and any other click closes it unchanged.
	 */
	private void handleClick() {
		if (mc.mouseButtonClick != 1) {
			return;
		}
		if (choiceAction != null) {
			for (int i = hitTargets.size() - 1; i >= 0; i--) {
				final HitTarget hit = hitTargets.get(i);
				if (!inBox(hit.x, hit.y, hit.w, hit.h)) {
					continue;
				}
				// hit.value was produced by String.valueOf on an option, so parsing it back cannot
				// fail.
				if ("choice_value".equals(hit.type)) {
					final int delay = Integer.parseInt(hit.value);
					mc.setRightClickMenuDelayMillis(delay);
					status = "Action Menu Delay: " + delay + " ms";
					choiceAction = null;
					consume();
					return;
				}
				if ("choice_close".equals(hit.type)) {
					choiceAction = null;
					status = "Delay picker closed without changing the setting.";
					consume();
					return;
				}
			}
			choiceAction = null;
			status = "Delay picker closed without changing the setting.";
			consume();
			return;
		}
		// The search field is tested before the targets because it has no hit target of its own.
		// On Android a click there also opens the soft keyboard.
		if (inBox(searchInputX, searchInputY, searchInputW, 21)) {
			confirmReset = false;
			searchPanel.setFocus(searchControl);
			if (Config.isAndroid()
				&& mudclient.clientPort != null) {
				mudclient.clientPort.drawKeyboard();
			}
			consume();
			return;
		}
		for (int i = hitTargets.size() - 1; i >= 0; i--) {
			final HitTarget hit = hitTargets.get(i);
			if (!inBox(hit.x, hit.y, hit.w, hit.h)) {
				continue;
			}
			// Any target other than Reset disarms a pending reset confirmation.
			if (!"reset".equals(hit.type)) {
				confirmReset = false;
			}
			if ("close".equals(hit.type)) {
				close();
			} else if ("page".equals(hit.type)) {
				page = Integer.parseInt(hit.value);
				searchPage = 0;
				confirmReset = false;
				status = PAGE_LABELS[page] + " settings";
			} else if ("reset".equals(hit.type)) {
				// Reset sends the category name from pageKey, for example "xp_overlays" for "XP &
				// Overlays", to the client.
				if (confirmReset) {
					mc.resetSettingsCategory(pageKey(page));
					status = PAGE_LABELS[page] + " defaults restored.";
					confirmReset = false;
				} else {
					confirmReset = true;
					status = "Press Confirm Reset to restore this category's defined defaults.";
				}
			} else if ("prev".equals(hit.type)) {
				searchPage--;
			} else if ("next".equals(hit.type)) {
				searchPage++;
			} else if ("help".equals(hit.type)) {
				showHelp = !showHelp;
			} else if ("favorite".equals(hit.type)) {
				favoritePage = page;
				mudclient.saveClientSettingValue(START_PAGE_KEY, String.valueOf(favoritePage));
				status = PAGE_LABELS[page] + " will open first on this device.";
			} else if ("setting".equals(hit.type)) {
				activate(hit.value);
			}
			consume();
			return;
		}
		// A click on empty window space still counts as handled, so it never passes through to the
		// game.
		confirmReset = false;
		consume();
	}

	/**
	 * On Android, a second tap on the same action within 180 ms of the last accepted one is
	 * dropped. Taps at 1000 and 1150 ms count once, but a tap at 1200 ms counts. Ignored taps do
	 * not move the window. Desktop has no guard.
	 */
	private void activate(final String action) {
		final long now = System.currentTimeMillis();
		if (Config.isAndroid()
			&& action.equals(lastActivatedAction)
			&& now - lastActivatedAt < ANDROID_REPEAT_TAP_GUARD_MS) {
			// On Android, ignore a repeated tap on the same setting within the guard window.
			return;
		}
		lastActivatedAction = action;
		lastActivatedAt = now;
		// The delay setting opens the picker instead of changing directly. Search focus and the
		// Android keyboard are cleared so they cannot cover the picker or take key presses.
		if ("android_hold".equals(action)) {
			choiceAction = action;
			status = "Choose how quickly a press opens the right-click action menu.";
			confirmReset = false;
			if (searchPanel != null) {
				searchPanel.setFocus(-1);
			}
			if (Config.isAndroid()
				&& osConfig.F_SHOWING_KEYBOARD
				&& mudclient.clientPort != null) {
				mudclient.clientPort.closeKeyboard();
			}
			return;
		}
		mc.activateSettingsAction(action);
		final String effectiveAction =
			"scaling_down".equals(action) || "scaling_up".equals(action) ? "scaling"
				: action;
		// The status line reads the value after the client has acted, so it reports the new
		// setting. Unknown actions show their raw action string instead of a label.
		final Row row = findRow(effectiveAction);
		status =
			(row == null ? effectiveAction : row.label) +
				": " +
				mc.getSettingsActionValue(effectiveAction);
		confirmReset = false;
		// Actions that open another screen hide this window directly. The next open() resets the
		// page, search and focus.
		if (isChildAction(action)) {
			visible = false;
		}
	}

	/**
	 * These actions open another screen, either by an "open_" prefix or by exact name.
	 */
	private boolean isChildAction(final String action) {
		return action.startsWith("open_")
			|| "items_on_death".equals(action)
			|| "report_abuse".equals(action)
			|| "xp_selected_skill".equals(action)
			|| "online_players".equals(action);
	}

	/**
	 * Action rows get a blue value box and no checkbox or "v" marker. Besides the named actions,
	 * any row whose value reads Open, View or Reset in any case counts.
	 */
	private boolean isActionRow(final String action, final String value) {
		return isChildAction(action)
			|| "logout".equals(action)
			|| "leave_party".equals(action)
			|| "xp_reset".equals(action)
			|| "Open".equalsIgnoreCase(value)
			|| "View".equalsIgnoreCase(value)
			|| "Reset".equalsIgnoreCase(value);
	}

	/**
	 * Only these exact words, after lowercasing, give a checkbox. A value with extra text, such as
	 * "On only", or a mode name such as "Smooth", is drawn as a dropdown with the "v" marker.
	 */
	private boolean isToggleValue(final String value) {
		final String lower = value.toLowerCase(Locale.ENGLISH);
		return "on".equals(lower)
			|| "off".equals(lower)
			|| "yes".equals(lower)
			|| "no".equals(lower)
			|| "enabled".equals(lower)
			|| "disabled".equals(lower)
			|| "show".equals(lower)
			|| "hide".equals(lower)
			|| "shown".equals(lower)
			|| "hidden".equals(lower)
			|| "receive".equals(lower)
			|| "block".equals(lower);
	}

	/**
	 * Matching is by substring, with the red list checked first, so a value matching both lists is
	 * red. Because of substring matching, "Two-button" contains "on" and is green, while "Smooth"
	 * matches neither list and falls back to GOLD.
	 */
	private int valueColor(final String value) {
		final String lower = value.toLowerCase(Locale.ENGLISH);
		if (lower.contains("off")
			|| lower.contains("never")
			|| lower.contains("block")
			|| lower.contains("hidden")
			|| lower.contains("disabled")
			|| "no".equals(lower)
			|| lower.contains("unavailable")) {
			return 0xff5b50;
		}
		if (lower.contains("on")
			|| lower.contains("show")
			|| lower.contains("shown")
			|| lower.contains("receive")
			|| lower.contains("instant")
			|| lower.contains("crisp")
			|| lower.contains("enabled")
			|| "yes".equals(lower)) {
			return GREEN;
		}
		return GOLD;
	}

	/**
	 * Linear scan in table order, returning the first copy of an action. It returns null for names
	 * that are not in the table, such as "scaling_down".
	 */
	private Row findRow(final String action) {
		for (final Row[] rows : PAGE_ROWS) {
			for (final Row row : rows) {
				if (action.equals(row.action)) {
					return row;
				}
			}
		}
		return null;
	}

	/**
	 * Each available row is matched against its lowercased label, help and current value together,
	 * and results keep table order. The Android page is skipped off Android. The set keeps one
	 * result per action, but a copy that fails to match is removed again so a later copy with
	 * different help can still match. The query "identity" fails the Gameplay copy of "Hide Names
	 * in Duels" but matches the Death & Safety copy.
	 */
	private List<Row> filteredRows(final String query) {
		final List<Row> matches = new ArrayList<Row>();
		final Set<String> actions = new LinkedHashSet<String>();
		for (int i = 0; i < PAGE_ROWS.length; i++) {
			if (i == 6
				&& !Config.isAndroid()) {
				continue;
			}
			for (final Row row : PAGE_ROWS[i]) {
				if (!mc.isSettingsActionAvailable(row.action)
					|| !actions.add(row.action)) {
					continue;
				}
				final String text =
					(row.label +
							" " +
							row.help +
							" " +
							mc.getSettingsActionValue(row.action))
						.toLowerCase(Locale.ENGLISH);
				if (text.contains(query)) {
					matches.add(row);
				} else {
					actions.remove(row.action);
				}
			}
		}
		return matches;
	}

	/**
	 * Gives the short tile help for each Home tool. Any other action, such as the items-on-death
	 * tile, gets "Open tool".
	 */
	private String toolHelp(final String action) {
		if ("open_highscores".equals(action)) return "Ranks and player profiles";
		if ("open_npc_database".equals(action)) return "Spawned NPC stats and drops";
		if ("open_world_map".equals(action)) return "World locations and routes";
		if ("open_ground_filter".equals(action)) return "Choose exact HIDE and KEEP rules";
		return "Open tool";
	}

	/**
	 * Greedy word wrap measured in font 0, with a 12-px line step. A word wider than the whole
	 * width still starts its own line. Only the final line passes through fit, and words left over
	 * once maxLines lines are drawn are dropped.
	 */
	private void drawWrapped(
		final MudClientGraphics graphics,
		final String message,
		final int x,
		final int y,
		final int width,
		final int maxLines,
		final int color) {
		final String[] words = message.split(" ");
		String line = "";
		int row = 0;
		for (int i = 0; i < words.length && row < maxLines; i++) {
			final String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
			if (graphics.stringWidth(0, candidate) > width &&
					line.length() > 0) {
				graphics.drawString(line, x, y + row * 12, color, 0);
				row++;
				line = words[i];
			} else {
				line = candidate;
			}
		}
		if (line.length() > 0 && row < maxLines) {
			graphics.drawString(fit(graphics, line, width, 0), x, y + row * 12, color, 0);
		}
	}

	/**
	 * The picker is centred on the window, with three columns when the window is at least 320 px
	 * wide and two otherwise. With six options in three columns there are 2 rows, and the picker
	 * is min(width - 24, 298) by 78 + 2 * 25 = 128 px, with cells (298 - 16 - 6) / 3 = 92 px wide.
	 * The option equal to the current delay is highlighted.
	 */
	private void drawChoicePicker(final MudClientGraphics graphics) {
		if (!"android_hold".equals(choiceAction)) {
			choiceAction = null;
			return;
		}
		final int[] options = mc.getRightClickMenuDelayOptions();
		final int columns = width >= 320 ? 3 : 2;
		final int rows = (options.length + columns - 1) / columns;
		final int gap = columns == 3 ? 3 : 1;
		final int cellHeight = columns == 3 ? 22 : 17;
		final int maximumWidth = width - 24;
		choiceW = Math.min(maximumWidth, columns * 92 + gap * (columns - 1) + 16);
		choiceH = 78 + rows * (cellHeight + gap);
		choiceX = (width - choiceW) / 2 + x;
		choiceY = (height - choiceH) / 2 + y;
		graphics.drawBoxAlpha(choiceX, choiceY, choiceW, choiceH, 0x171513, 224);
		graphics.drawBoxBorder(choiceX, choiceW, choiceY, choiceH, GOLD);
		graphics.drawBoxAlpha(choiceX + 1, choiceY + 1, choiceW - 2, HEADER_HEIGHT - 1, BLUE, 242);
		graphics.drawString("Action Menu Delay", choiceX + 8, choiceY + 18, 0xffffff, 1);
		final boolean closeHover = inBox(choiceX + choiceW - 48, choiceY, 48, HEADER_HEIGHT);
		graphics.drawBox(
			choiceX + choiceW - 48,
			choiceY,
			48,
			HEADER_HEIGHT,
			closeHover ? 0xd22a2a : RED);
		graphics.drawColoredStringCentered(
			choiceX + choiceW - 24, "Close", 0xffffff, 0, 0, choiceY + 18);
		addTarget(
			choiceX + choiceW - 48,
			choiceY,
			48,
			HEADER_HEIGHT,
			"choice_close",
			"",
			"Close without changing");
		graphics.drawString(
			fit(graphics, "Hold time before the action menu opens.", choiceW - 16, 0),
			choiceX + 8,
			choiceY + 41,
			0xffffff,
			0);
		graphics.drawString(
			fit(
				graphics,
				"100 ms is fastest; 150 ms is the balanced default.",
				choiceW - 16,
				0),
			choiceX + 8,
			choiceY + 55,
			0xd8d0c8,
			0);
		final int gridX = choiceX + 8;
		final int gridY = choiceY + 66;
		final int cellWidth = (choiceW - 16 - gap * (columns - 1)) / columns;
		final int selected = mc.getRightClickMenuDelayMillis();
		for (int i = 0; i < options.length; i++) {
			final int column = i % columns;
			final int row = i / columns;
			final int cellX = gridX + column * (cellWidth + gap);
			final int cellY = gridY + row * (cellHeight + gap);
			final boolean active = options[i] == selected;
			final boolean hover = inBox(cellX, cellY, cellWidth, cellHeight);
			graphics.drawBoxAlpha(
				cellX,
				cellY,
				cellWidth,
				cellHeight,
				active ? 0x1e5a2d : hover ? 0x3e617c : 0x302d2a,
				active ? 235 : hover ? 224 : 205);
			graphics.drawBoxBorder(
				cellX,
				cellWidth,
				cellY,
				cellHeight,
				active ? GREEN : hover ? GOLD : 0x746b62);
			graphics.drawColoredStringCentered(
				cellX + cellWidth / 2,
				options[i] + " ms",
				active ? 0xffffff : 0xe6ded6,
				0,
				0,
				cellY + cellHeight / 2 + 5);
			// These targets are added after all others in the frame, so handleClick meets them
			// first while scanning backwards.
			addTarget(
				cellX,
				cellY,
				cellWidth,
				cellHeight,
				"choice_value",
				String.valueOf(options[i]),
				"Set right-click menu delay to " + options[i] + " milliseconds");
		}
	}

	/**
	 * Disabled buttons are drawn in dark grey and never show hover. Danger buttons use a red fill,
	 * all others blue. The label is always font 0, truncated to width - 6.
	 */
	private void drawButton(
		final MudClientGraphics graphics,
		final int x,
		final int y,
		final int width,
		final int height,
		final String label,
		final boolean hover,
		final boolean enabled,
		final boolean danger) {
		graphics.drawBox(
			x,
			y,
			width,
			height,
			!enabled
				? 0x2a2826
				: danger ? hover ? 0xa92424 : 0x791515 : hover ? 0x416b8a : 0x35536c);
		graphics.drawBoxBorder(
			x,
			width,
			y,
			height,
			enabled ? hover ? GOLD : 0x8a9ca7 : 0x4f4a46);
		graphics.drawColoredStringCentered(
			x + width / 2,
			fit(graphics, label, width - 6, 0),
			enabled ? 0xffffff : 0x7a746f,
			0,
			0,
			y + height / 2 + 5);
	}

	/**
	 * Besides recording the rectangle, a hovered target with non-empty help overwrites frameHelp.
	 * The last hovered target drawn decides the help text for the frame.
	 */
	private void addTarget(
		final int x,
		final int y,
		final int width,
		final int height,
		final String type,
		final String value,
		final String help) {
		hitTargets.add(new HitTarget(x, y, width, height, type, value, help));
		if (inBox(x, y, width, height) && help != null && help.length() > 0) {
			frameHelp = help;
		}
	}

	/**
	 * Half-open test: a box at x 10 with width 5 covers mouse x 10 to 14, so adjacent boxes never
	 * both claim a pixel.
	 */
	private boolean inBox(
		final int x,
		final int y,
		final int width,
		final int height) {
		return mc.mouseX >= x &&
			mc.mouseX < x + width &&
			mc.mouseY >= y &&
			mc.mouseY < y + height;
	}

	/**
	 * Clears the pending click through the client so nothing else handles it this frame.
	 */
	private void consume() {
		mc.setMouseClick(0);
	}

	/**
	 * Rebuilds only when the game size differs from the last build, so the search panel survives
	 * frames of unchanged size.
	 */
	private void ensureLayout() {
		if (lastWidth == mc.getGameWidth() && lastHeight == mc.getGameHeight()) {
			return;
		}
		rebuildLayout();
	}

	/**
	 * The old query and focus must be read before the panel is replaced, then restored onto the
	 * new one. For a 512 by 346 game, which is not wide, the window is 500 by min(310, max(250,
	 * 315)) = 310 px at x 6, y max(0, (346 - 310 - 12) / 2) = 12. The search field is 500 - 104 -
	 * 98 - 24 = 274 px wide.
	 */
	private void rebuildLayout() {
		final String oldQuery = searchText();
		final boolean wasSearchFocused = hasTextFocus();
		lastWidth = mc.getGameWidth();
		lastHeight = mc.getGameHeight();
		final boolean wide = lastWidth >= 634 && lastHeight >= 404;
		width = wide ? WIDE_WIDTH : Math.min(COMPACT_WIDTH, lastWidth);
		height =
			wide ? WIDE_HEIGHT : Math.min(COMPACT_HEIGHT, Math.max(250, lastHeight - 31));
		x = Math.max(0, (lastWidth - width) / 2);
		y = Math.max(0, (lastHeight - height - 12) / 2);
		final int navWidth = wide ? 116 : 104;
		final int resetWidth = wide ? 112 : 98;
		searchInputX = x + navWidth + 8;
		searchInputY = y + HEADER_HEIGHT + 5;
		searchInputW = width - navWidth - resetWidth - 24;
		searchPanel = new Panel(mc.getSurface(), 2);
		searchControl = searchPanel.addLeftTextEntry(
			searchInputX + 4,
			searchInputY + 11,
			searchInputW - 8,
			18,
			1,
			32,
			false,
			true);
		if (oldQuery.length() > 0) {
			searchPanel.setText(searchControl, oldQuery);
		}
		if (wasSearchFocused) {
			searchPanel.setFocus(searchControl);
		}
	}

	/**
	 * A null control text, or the literal text "null", is treated as an empty query.
	 */
	private String searchText() {
		if (searchPanel == null
			|| searchControl < 0) {
			return "";
		}
		final String value = searchPanel.getControlText(searchControl);
		return value == null ||
			"null".equals(value) ? "" : value;
	}

	/**
	 * A null argument becomes an empty string. Nothing happens before the panel exists.
	 */
	private void setSearch(final String value) {
		if (searchPanel != null && searchControl >= 0) {
			searchPanel.setText(searchControl, value == null ? "" : value);
		}
	}

	/**
	 * Cuts to maximum - 3 characters plus "...", so "abcdefghij" clipped to 6 gives "abc...". A
	 * maximum under 4 leaves the value untouched.
	 */
	private String clip(
		final String value,
		final int maximum) {
		if (value == null) {
			return "";
		}
		return maximum < 4 || value.length() <= maximum
			? value : value.substring(0, maximum - 3) + "...";
	}

	/**
	 * Drops characters from the end one at a time until the text plus "..." fits in the given
	 * font. It returns "" if not even "..." fits, or if the width is zero or negative.
	 */
	private String fit(
		final MudClientGraphics graphics,
		final String value,
		final int width,
		final int font) {
		if (value == null || width <= 0) {
			return "";
		}
		if (graphics.stringWidth(font, value) <= width) {
			return value;
		}
		int end = value.length();
		while (end > 0 && graphics.stringWidth(font, value.substring(0, end) + "...") > width) {
			end--;
		}
		return end <= 0 ? "" : value.substring(0, end) + "...";
	}

	/**
	 * Builds the reset category name from a page label: "XP & Overlays" becomes "xp_overlays" and
	 * "Death & Safety" becomes "death_safety".
	 */
	private static String pageKey(final int index) {
		return PAGE_LABELS[index]
			.toLowerCase(Locale.ENGLISH)
			.replace(" & ", "_")
			.replace(' ', '_');
	}

	/**
	 * One table entry. action is the key passed to the client for values, availability and
	 * activation. label and help are text for display and search.
	 */
	private static final class Row {
		private final String label;
		private final String action;
		private final String help;

		private Row(
			final String label,
			final String action,
			final String help) {
			this.label = label;
			this.action = action;
			this.help = help;
		}
	}

	/**
	 * A clickable rectangle from the current frame. type is one of close, page, reset, prev, next,
	 * help, favorite, setting, choice_value or choice_close. value carries the page index, setting
	 * action or delay in milliseconds, depending on the type.
	 */
	private static final class HitTarget {
		private final int x;
		private final int y;
		private final int w;
		private final int h;
		private final String type;
		private final String value;
		private final String help;

		private HitTarget(
			final int x,
			final int y,
			final int w,
			final int h,
			final String type,
			final String value,
			final String help) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.type = type;
			this.value = value;
			this.help = help;
		}
	}
}
