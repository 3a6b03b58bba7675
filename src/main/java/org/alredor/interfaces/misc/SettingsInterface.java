/*
 * Draws and runs a modal settings window in immediate mode. Each draw() call lays out the header,
 * search bar, page navigation and current page, and every control registers a HitTarget and a
 * focus entry as it is painted. handleClick then resolves the click at the end of the same frame
 * against exactly what was drawn, scanning the newest targets first so overlays win. Setting
 * values are read from and written back to the client by action key, using the static PAGE_ROWS
 * catalogue, which also feeds a text search over label, help, page name and current value. Modal
 * layers take priority in a fixed order in both keyDown and handleClick: reset prompt, then the
 * delay or resolution picker, then the search box, then the page. Window geometry and the search
 * box are rebuilt whenever the game surface size changes, and a revision counter bumped after each
 * change invalidates the cached search results.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.core.Config;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;

/**
 * One instance belongs to one client, and all of its state is per-window. Callers must call draw()
 * every frame while it is visible, because clicks are only resolved from inside draw().
 */
public final class SettingsInterface {
    /**
     * Account-scoped client setting that loadStartPage reads into favoritePage. The stored text is
     * parsed as an integer and clamped into the page range.
     */
    private static final String START_PAGE_KEY = "settings_start_page";
    /**
     * The array index is the page number used everywhere: PAGE_ROWS, canonicalPageFor, the
     * drawCurrentPage switch and the "page" hit targets. Index 6 is hidden on desktop. pageKey
     * also derives reset category keys from these labels, so the order and the wording must stay
     * aligned with those places.
     */
    private static final String[] PAGE_LABELS = {
        "Home", "Gameplay", "Social", "Controls", "Display", "Interface",
        "Android", "XP & Overlays", "Death & Safety"
    };
    /**
     * Parallel to QUICK_TOOL_LABELS and QUICK_TOOL_LABEL_ALIASES by index. Adding a tool means
     * adding an entry at the same position in all three arrays.
     */
    private static final String[] QUICK_TOOL_ACTIONS = {
        "open_collections", "open_milestones", "open_lottery",
        "open_highscores", "open_npc_database", "open_world_map",
        "open_ground_filter", "items_on_death"
    };
    /**
     * Primary tile captions. They are passed to drawToolTile, but the text actually shown comes
     * from the alias list at the same index.
     */
    private static final String[] QUICK_TOOL_LABELS = {
        "Collections", "Milestones", "Lottery Status", "Highscores",
        "NPC Database", "World Map", "Ground Filter", "Lost on death"
    };
    /**
     * Each inner list is ordered from longest to shortest, and quickToolLabelLines takes the first
     * entry that fits the tile. For example, "NPC Database" gives way to "NPC DB" and then to
     * "NPCs" as tiles narrow.
     */
    private static final String[][] QUICK_TOOL_LABEL_ALIASES = {
        {"Collections"}, {"Milestones"}, {"Lottery Status", "Lottery", "Lotto"}, {"Highscores", "Hiscores"},
        {"NPC Database", "NPC DB", "NPCs"}, {"World Map", "Map"},
        {"Ground Filter", "G. Filter", "Filter"}, {"Lost on death", "On death", "Death"}
    };

    /**
     * rebuildLayout only picks the wide size on desktop when the game surface is at least 14
     * pixels larger than this size in both directions. draw() then detects wide mode by an exact
     * width comparison against this value.
     */
    private static final int WIDE_WIDTH = 620;
    private static final int WIDE_HEIGHT = 363;
    /**
     * The fallback size is clamped further to the available surface, with a floor of 280 by 220,
     * so small screens still get the compact arrangement.
     */
    private static final int COMPACT_WIDTH = 500;
    private static final int COMPACT_HEIGHT = 283;
    /**
     * The header and search strips stack above the body. Page and navigation heights are both
     * derived by subtracting these from the window height.
     */
    private static final int HEADER_HEIGHT = 27;
    private static final int SEARCH_HEIGHT = 31;
    /**
     * With no footer, the body runs to the window's bottom edge.
     */
    private static final int FOOTER_HEIGHT = 0;
    /**
     * Marquee timing for scrollingFooterText: long text holds still for this delay, then advances
     * one character per step.
     */
    private static final long FOOTER_SCROLL_DELAY_MS = 1200L;
    private static final long FOOTER_SCROLL_STEP_MS = 135L;
    private static final int SETTINGS_TEXT_FONT = 1;
    /**
     * The tile loop in drawQuickTools also multiplies rows by a literal 2, so this constant and
     * that arithmetic must change together.
     */
    private static final int QUICK_TOOLS_COLUMNS = 2;
    private static final int QUICK_TOOLS_SCROLLBAR_WIDTH = 12;
    /**
     * Horizontal space kept free for the quick-tools scrollbar plus a 4 pixel gap, so tiles never
     * sit under the bar.
     */
    private static final int QUICK_TOOLS_SCROLLBAR_GUTTER = QUICK_TOOLS_SCROLLBAR_WIDTH + 4;
    /**
     * Pixels of drag needed per scroll step. On Android the threshold becomes max(8, 14 - 4) = 10
     * so touch scrolling reacts sooner.
     */
    private static final int QUICK_TOOLS_DRAG_PIXELS = 14;

    /**
     * Alpha levels for the window, panel and row layers, passed to drawBoxAlpha.
     */
    private static final int MAIN_ALPHA = 170;
    private static final int PANEL_ALPHA = 155;
    private static final int ROW_ALPHA = 140;
    private static final int CLASSIC_GRAY = 0x16130F;
    private static final int PANEL_GRAY = 0x1C1814;
    private static final int ROW_GRAY = 0x302A24;
    private static final int BORDER = 0xBBA478;
    private static final int GOLD = 0xF2C14E;
    private static final int BLUE = 0x12238F;
    private static final int RED = 0xA31616;
    /**
     * Also used as a marker: a toggle counts as active only when valueColor returns exactly this
     * constant, so it must stay distinct from the other colours valueColor returns.
     */
    private static final int GREEN = 0x55E56A;

    /**
     * One catalogue entry. The action key is what the client understands and is the identity used
     * by findRow, search and hit targets. The label and help are display text only.
     */
    private static final class Row {
        private final String label;
        private final String action;
        private final String help;
        private Row(String label, String action, String help) {
            this.label = label;
            this.action = action;
            this.help = help;
        }
    }

    /**
     * One array per page index, in PAGE_LABELS order. Page layouts pick rows by action key rather
     * than by array order, so this table mainly supplies lookup and search. Several actions appear
     * on more than one page with different help text. findRow always returns the first copy, while
     * search may match a later copy.
     */
    private static final Row[][] PAGE_ROWS = {
        {
            row("Sound Effects", "sound", "Turns game sounds on or off."),
            row("Lottery Status", "open_lottery", "Players see a translucent prize/status card; only the Owner receives lottery setup controls."),
            row("Lottery Announcements", "lottery_notices", "Easy On/Off for lottery chat notices. Also ::lotterymsg on|off. Hidden during duels until the duel ends. Claims are never affected."),
            row("XP Drops", "xp_drops", "Shows the XP you gain above the game."),
            row("Batch Progress", "batch_progress", "Shows progress while the game repeats an action."),
            row("Highscores", "open_highscores", "Hall of Champions"),
            row("NPC Database", "open_npc_database", "Search NPC drops; [U] unnoted and [N] noted variants can be hidden or shown independently in Ground Filter."),
            row("World Map", "open_world_map", "Open the AlreDor world map"),
            row("Ground Item Filter", "open_ground_filter", "Type an item or NPC name. NPC drops start ON; Save NPC keeps its OFF choices separate, and Clear NPC resets only that NPC."),
            row("Items Kept on Death", "items_on_death", "Open a compact preview of what your current character would keep and lose."),
            row("Items on Death Size", "lost_on_death_size", "Sets the preview size from Client Settings. Default: 45%."),
            row("Camera Turning", "camera_mode", "Automatic avoids blocked views; Manual turns only when you control it."),
            row("Item Click Response", "item_actions", "Instant sends item clicks on the next frame; Original uses Classic pacing."),
            row("Menu Entry Swapper", "menu_entry_swapper", "When On, left-click prefers useful actions such as stall steal, matching fishing tools, Bank, and Trade. Right-click menus stay available. Default: Off."),
            row("Combat Style Menu", "fightmode", "Choose whether the combat-style selector appears never, during combat, or always."),
            row("Interface Style", "interface_style", "Switches between the Classic and hybrid layouts.")
        },
        {
            row("Camera Turning", "camera_mode", "Automatic avoids blocked views; Manual turns only when you control it."),
            row("Camera Controls", "camera_controls", "Normal uses the Classic controls; Custom enables the saved custom camera controls."),
            row("Camera Follow", "camera_follow", "Smooth follows gradually; Locked keeps the camera centered on your character."),
            row("Item Click Response", "item_actions", "Instant sends item clicks on the next frame; Original uses Classic pacing."),
            row("Menu Entry Swapper", "menu_entry_swapper", "When On, left-click prefers useful actions such as stall steal, matching fishing tools, Bank, and Trade. Right-click menus stay available. Default: Off."),
            row("Combat Training", "combat_style", "Chooses which combat stats your attacks train."),
            row("Combat Style Menu", "fightmode", "Choose whether the combat-style selector appears never, during combat, or always."),
            row("Ground Item Filter", "open_ground_filter", "Type an item or NPC name here. Save NPC keeps OFF choices separate; Clear NPC resets only that NPC."),
            row("Show Bones Only", "bones_only", "On shows only regular, big, bat, and dragon bones on the ground. Other junk is hidden, but active rares (party hats, santa hats, halloween masks, crackers, scythes) always stay visible. Your saved custom filter resumes when this is turned off. Filter Off also clears this preset."),
            row("PvP Loot Visibility", "pvp_loot", "On shows ground loot normally. Off hides ground-item sprites, names, minimap dots, and Take/Use/Cast/Examine actions while you are in the Wilderness. F8 toggles it on desktop and web."),
            row("Report Abuse", "report_abuse", "Open the report interface")
        },
        {
            row("Public Chat", "privacy_chat", "Choose whether everyone, friends, or nobody can reach you in public chat."),
            row("Private Messages", "privacy_private", "Chooses who can send you private messages."),
            row("Global Chat", "privacy_global", "Shows or hides global chat messages."),
            row("Trade Requests", "privacy_trade", "Chooses who can ask to trade with you."),
            row("Duel Requests", "privacy_duel", "Chooses who can challenge you to a duel."),
            row("Clan Invitations", "clan_invites", "Receive or block clan invitations."),
            row("Party invites", "party_invites", "Choose On, Friends, or Off for party invitations \u2014 same privacy options as trade and duel."),
            row("Players Online", "online_players", "See an alphabetical list of everyone currently logged in (matches the website)."),
            row("Leave Party", "leave_party", "Leave your current adventuring party. This option appears only while you are in one."),
            row("Logout", "logout", "Safely leave the game")
        },
        {
            row("Mouse Buttons", "mouse_buttons", "One-button opens action choices with one click; Two-button uses right-click."),
            row("Menu Entry Swapper", "menu_entry_swapper", "When On, left-click prefers useful actions such as stall steal, matching fishing tools, Bank, and Trade. Right-click menus stay available. Default: Off."),
            row("Camera Controls", "camera_controls", "Normal uses the Classic controls; Custom uses your saved camera controls."),
            row("Camera Follow", "camera_follow", "Smooth follows gradually; Locked stays centered on your character."),
            row("Item Click Response", "item_actions", "Instant sends item clicks on the next frame; Original uses Classic pacing."),
            row("Side Menu Overlay", "side_menu", "Shows or hides the extra side-menu overlay."),
            row("Combat Style Menu", "fightmode", "Choose whether the combat-style selector appears never, during combat, or always."),
            row("Auto-open Chat Tabs", "auto_message", "Opens the message tab that just received a message."),
            row("Wilderness Warning", "wilderness_warning", "Shows or hides only the warning before entering the Wilderness. Wilderness rules and danger never change."),
            row("Inventory Lock Help", "inventory_lock_help", "Explains how to hold the inventory tab for half a second to lock it.")
        },
        {
            row("Desktop Scale", "scaling", "Makes the desktop window larger while keeping Classic game pixels. Saved only to desktop settings on this account; Android Game Resolution never applies here."),
            row("Resize Method", "scaling_type", "Integer keeps sharp Classic pixels. Bilinear and Bicubic smooth the upscale. Desktop only."),
            row("Game Resolution", "game_resolution", "Changes how much of the game world is rendered. The login screen always uses Classic resolution."),
            row("Render Quality", "view_quality", "Crisp keeps sharp Classic pixels; Normal uses the established filtered view."),
            row("Rune 2H Appearance", "rune_2h_sprite", "Classic keeps the original RSC sword. Custom uses the optional Rune 2H model."),
            row("Show Roofs", "hide_roofs", "On draws building roofs; Off hides them."),
            row("Distance Fog", "fog", "On draws distance fog; Off extends the clear view."),
            row("Underground Flicker", "flicker", "On keeps the Classic moving underground light; Off holds it steady."),
            row("Player Names", "name_tag", "Shows player names and colored clan names above characters."),
            row("Ground Item Names", "ground_names", "Shows names above ground items that remain visible."),
            row("Snow Ground", "snow_ground", "On turns grass and wilderness underlay white like snow. Roads, floors, and water stay normal. Off restores regular ground. Client-only."),
            row("Snowfall", "snowfall", "On draws falling snowflakes over the world. Off stops the flake overlay. Works with or without Snow Ground. Client-only.")
        },
        {
            row("Interface Style", "interface_style", "Switches between the Classic and hybrid layouts."),
            row("Clan Panel Background", "clan_panel_translucent", "Translucent shows the live game world behind the clan panel. Solid uses an opaque background for maximum contrast. Default: Translucent."),
            row("Classic NPC Dialogue", "classic_npc_dialogue", "On uses the centered black NPC option panel with a red title and outlined choices. Off uses the compact legacy text list. Default: On."),
            row("Commands Appearance", "commands_appearance", "Scrollable opens the Classic black command list with a scrollbar. Custom opens the searchable Command Center. Default: Scrollable."),
            row("Side Menu Overlay", "side_menu", "Shows or hides the extra side-menu overlay."),
            row("Inventory Slot Count", "inventory_count", "Shows how many inventory spaces you are using."),
            row("Hide Saved Login", "hide_login", "Hides saved login details from the login screen."),
            row("Welcome Screen", "welcome_screen", "Always shows the post-login welcome. Once/day shows it the first time each day. 12h/24h hide it for that long. Off hides it until you turn it back on here. Security alerts still appear."),
            row("Batch Progress", "batch_progress", "Shows progress while the game repeats an action."),
            row("Top Announcements", "kill_feed", "Shows or hides player-kill and bounty announcements at the top of the game. Bounties and rewards are unaffected."),
            row("World First Announcements", "world_first_feed", "Shows or hides first-to-achieve announcements. This never changes the achievement record."),
            row("Rare Drop Announcements", "rare_drop_feed", "Shows or hides Wilderness and Skilling rare-drop announcements. Drops are unaffected."),
            row("Bounty Announcements", "bounty_feed", "Shows or hides public bounty announcements. Bounties and rewards are unaffected."),
            row("World Map Labels", "world_map_icons", "Shows icon names and location details. Icons and their click targets always remain available. Default: On."),
            row("World Map Routes", "world_map_routes", "On: one tap immediately starts walking and closes the map. With staff TP enabled, one tap selects and a second tap on the same spot teleports. Off: one tap only inspects or selects a destination. Your choice saves automatically. Default: On."),
            row("Fatigue Message", "fatigue_message", "Shows or hides the full fatigue notice. Too-tired combat blocking never changes."),
            row("Custom Bank Layout", "bank_custom_layout", "On keeps Sort, Options, Help, and bank filters. Off uses the simpler bank header while Loadouts, tabs, and Deposit Keep stay available. Default: On."),
            row("Auto-open Chat Tabs", "auto_message", "Opens the message tab that just received a message."),
            row("Ground Item Filter", "open_ground_filter", "Type an item or NPC name. NPC drops start ON; Save NPC keeps its OFF choices separate, and Clear NPC resets only that NPC."),
            row("Show Fight Arena Timer", "show_fight_arena_timer", "Reopens the Fight Arena countdown after you close it this session. Relogging also restores it while an event is active."),
            row("Reset Timer Position & Size", "reset_fight_arena_timer", "Returns the Fight Arena countdown to the default left position above Tile.")
        },
        {
            row("Action Menu Delay", "android_hold", "How long you hold before the action menu opens. Default: 150 ms."),
            row("Hold Opens Menu", "android_hold_choose", "When On, holding an item or character opens its action menu."),
            row("Swipe Scroll", "android_scroll", "Off disables swipe scrolling; Normal and Reverse choose its direction."),
            row("Pinch Zoom Direction", "android_zoom", "Normal and Reverse choose the pinch direction."),
            row("Swipe Rotate", "android_rotate", "Always enabled; choose Normal or Reverse direction."),
            row("Rotate Lock", "android_rotate_lock", "Off allows auto-rotation. Landscape locks orientation in landscape. Locked fixes current screen orientation."),
            row("Render Quality", "view_quality", "Crisp keeps sharp pixels; Normal uses the established filtered view."),
            row("Volume Buttons", "android_volume", "Native Android chooses Rotate, Zoom, or Volume. Android web uses an Off/Rotate opt-in."),
            row("Fast-Cast Side", "android_fast_cast", "Places the fast-cast panel on the left or right."),
            row("History Buttons", "android_history", "Shows buttons that recall messages you already sent."),
            row("History Position", "android_history_position", "Places message-history buttons at the client top-left, or on the right above the keyboard at the Fatigue line so typed text stays visible."),
            row("Keyboard Layout", "android_keyboard_layout", "Classic keeps RuneScape full-size while the native keyboard overlays the lower portion. Custom adjusts the game around the keyboard."),
            row("Stat Bar Keyboard", "android_keyboard", "Shows or hides the keyboard button beside the wrench. Off gives that space back to the XP display."),
            row("Menu Text Size", "android_font", "Changes the size of Android menu text."),
            row("Top Status Bar", "android_status", "Shows Total XP at the top, or hides the game-only status bar.")
        },
        {
            row("XP Counter Visibility", "xp_counter", "Shows the XP counter never, after recent gains, or always."),
            row("Counter Content", "xp_mode", "Shows recent XP, total XP, or one selected skill."),
            row("Counter Color", "xp_color", "Changes the XP counter text color."),
            row("Floating XP Speed", "xp_speed", "Changes only how quickly floating +XP text disappears. It never changes item-action speed."),
            row("Level-up Fireworks", "level_up_fireworks", "Shows or hides level-up fireworks for you and other nearby players. This only affects your screen."),
            row("Selected Skill", "xp_selected_skill", "Chooses the skill shown when Counter Content is Selected Skill."),
            row("Reset Counter", "xp_reset", "Clears the XP gained in the local counter."),
            row("Small XP Menu", "xp_submenu", "Shows or hides the small XP-counter settings menu."),
            row("XP Drops", "xp_drops", "Shows the XP you gain above the game."),
            row("Batch Progress", "batch_progress", "Shows progress while the game repeats an action."),
            row("Total NPC Kills", "total_kc", "Shows your total number of NPC kills."),
            row("Recent NPC Kills", "last_kc", "Shows the most recent NPC kill count.")
        },
        {
            row("Items Kept on Death", "items_on_death", "Open a compact preview of what your current character would keep and lose."),
            row("Items on Death Size", "lost_on_death_size", "Sets the saved size for Items Kept on Death. Default: 45%. This control appears only in Client Settings."),
            row("Wilderness Warning", "wilderness_warning", "Shows or hides only the warning before entering the Wilderness. Wilderness rules and danger never change."),
            row("Hide Names in Duels", "duel_names", "Off shows names normally. On hides every player's overhead identity only during an accepted duel."),
            row("Nature Rune Protection", "nature_protect", "Prevents accidental alchemy from targeting Nature Runes."),
            row("Stop Batch When Full", "batch_stop_full", "Stops before a reward that cannot fit. Off drops overflow rewards at your feet and keeps batching. Existing stackable stacks still count as space. Default: Off."),
            row("Report Abuse", "report_abuse", "Open the report interface")
        }
    };

    /** Matching row plus the page index used to open its canonical Settings page. */
    private static final class SearchHit {
        private final Row row;
        /**
         * Already mapped to the canonical page and made desktop-safe, so it can index PAGE_LABELS
         * directly.
         */
        private final int pageIndex;
        private SearchHit(final Row row, final int pageIndex) {
            this.row = row;
            this.pageIndex = pageIndex;
        }
    }

    /** Which settings page owns each action. Anything not listed keeps its tab-local row. */
    private static int canonicalPageFor(final String action) {
        // A null action has no home page; callers treat -1 as "use the page the row was found on".
        if (action == null) return -1;
        switch (action) {
        // Gameplay page. Actions listed here move search jumps to page 1 even when the row also
        // appears on Home, Controls or Interface.
        case "camera_mode": case "camera_controls": case "camera_follow":
        case "item_actions": case "combat_style": case "fightmode": case "menu_entry_swapper":
        case "open_ground_filter": case "bones_only": case "pvp_loot": case "report_abuse": return 1;
        // Social page: privacy, party and session actions.
        case "privacy_chat": case "privacy_private": case "privacy_global":
        case "privacy_trade": case "privacy_duel": case "clan_invites": case "party_invites":
        case "online_players": case "leave_party": case "logout": return 2;
        case "mouse_buttons": case "side_menu": case "wilderness_warning":
        case "auto_message": case "inventory_lock_help": return 3;
        // Home page. The collections and milestones tools have no PAGE_ROWS entry, so they only
        // appear as quick-tool tiles.
        case "open_collections": case "open_milestones": case "open_lottery": case "sound": case "lottery_notices":
        case "open_highscores": case "open_npc_database": case "open_world_map": return 0;
        case "scaling": case "scaling_type": case "game_resolution": case "view_quality": case "rune_2h_sprite":
        case "hide_roofs": case "fog": case "flicker": case "name_tag": case "ground_names": case "snow_ground": case "snowfall": return 4;
        case "kill_feed": case "world_first_feed": case "rare_drop_feed": case "bounty_feed": case "inventory_count": case "interface_style":
        case "hide_login": case "welcome_screen": case "show_fight_arena_timer": case "reset_fight_arena_timer":
        case "clan_panel_translucent": case "classic_npc_dialogue": case "commands_appearance":
        case "world_map_icons": case "world_map_routes": case "fatigue_message": case "bank_custom_layout": return 5;
        // Android page. Callers map a result of 6 back to Home on desktop, because that page is
        // not drawn there.
        case "android_hold": case "android_hold_choose": case "android_scroll": case "android_zoom":
        case "android_rotate": case "android_rotate_lock": case "android_volume": case "android_fast_cast": case "android_history":
        case "android_keyboard_layout": case "android_keyboard": case "android_font": case "android_history_position": case "android_status": return 6;
        case "xp_counter": case "xp_mode": case "xp_color": case "xp_speed": case "level_up_fireworks":
        case "xp_selected_skill": case "xp_reset": case "xp_submenu": case "batch_progress":
        case "xp_drops": case "total_kc": case "last_kc": return 7;
        case "items_on_death": case "lost_on_death_size": case "duel_names": case "nature_protect": case "batch_stop_full": return 8;
        // Any action not listed keeps the page index where search found it.
        default: return -1;
        }
    }

    /**
     * The client supplied at construction. Every setting read and write, pointer state and surface
     * size goes through it.
     */
    private final mudclient mc;
    /**
     * Rebuilt every frame in draw order. handleClick walks it from the end, so controls drawn
     * later, such as pickers and prompts, take the click over anything underneath.
     */
    private final List<HitTarget> hitTargets = new ArrayList<HitTarget>();
    /**
     * Recreated by rebuildLayout on every size change; searchControl stays -1 until the first
     * build, and searchText returns "" until then.
     */
    private Panel searchPanel;
    private int searchControl = -1;
    /**
     * The game surface size the layout was built for. A mismatch triggers a rebuild, and the
     * pickers clamp themselves inside these bounds.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Window rectangle computed by rebuildLayout; every draw method positions itself from these
     * values.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Current page, 0 to 8. Page 6 is only ever selected on Android.
     */
    private int page;
    /**
     * Result page while searching. It can be incremented past the end by scrollBy or "next";
     * drawSearchPage pulls it back to the last page.
     */
    private int searchPage;
    private int favoritePage;
    /**
     * 0 means no reset prompt, 1 means reset this category, 2 means reset everything except
     * Android. Any non-zero value makes the prompt modal.
     */
    private boolean confirmReset;
    private int resetPrompt;
    private boolean showHelp;
    private String status = "Choose a setting to see what it does.";
    private String frameHelp = "";
    private String footerMessage = "";
    private long footerMessageStartedAt;
    /**
     * Non-null while a value picker is open; only "android_hold" and "game_resolution" are drawn.
     * While set, scrolling, keyboard focus and ordinary targets are ignored.
     */
    private String choiceAction;
    private boolean visible;
    /**
     * Picker rectangle, recomputed each time the picker is drawn.
     */
    private int choiceX, choiceY, choiceW, choiceH;
    /**
     * Drag state for the Home quick-tools grid. The carry holds leftover pixels between scroll
     * steps, and the suppress flag stops the release of a drag from also clicking a tile.
     */
    private boolean quickToolsDragging;
    private int quickToolsDragLastY;
    private int quickToolsDragCarryPixels;
    private boolean quickToolsSuppressClick;
    /**
     * Scrollbar for the quick-tools grid, measured in tile rows.
     */
    private final PagedScrollBar quickToolsScrollBar = new PagedScrollBar();
    private int quickToolsScrollRow;
    private int quickToolsVisibleRows = 1;
    private int quickToolsTotalRows = 1;
    /**
     * Set by beginPageScroll each frame in narrow layouts. drawPanel, drawRows and addTarget use
     * it to skip and clip content outside the visible area.
     */
    private int pageScrollAreaX, pageScrollAreaY, pageScrollAreaW, pageScrollAreaH;
    /**
     * View height, largest offset and current offset in pixels. A pageScrollMax of 0 means the
     * page is not scrolling.
     */
    private int pageScrollViewH, pageScrollMax, pageScrollOffset;
    private boolean pageDragging;
    private int pageDragLastY;
    private int pageDragCarryPixels;
    private boolean pageSuppressClick;
    private final PagedScrollBar pageScrollBar = new PagedScrollBar();
    /**
     * Parallel per-frame lists of focusable controls in draw order. Only search result rows add a
     * packed "page:action" jump entry. On normal pages the jump list is shorter, so keyDown falls
     * back to activating the action.
     */
    private final java.util.List<String> focusActions = new java.util.ArrayList<String>();
    private final java.util.List<String> focusJumpPacked = new java.util.ArrayList<String>();
    /**
     * -1 means no keyboard focus. moveFocus wraps the index around the list.
     */
    private int focusIndex = -1;
    private int searchInputX, searchInputY, searchInputW;
    /**
     * The row flashed after a search jump, shown until highlightUntil, four seconds after the
     * jump.
     */
    private String highlightAction = "";
    private long highlightUntil;
    /** Cached once per frame so search does not rebuild the same lowercase query repeatedly. */
    private String activeSearchQuery = "";
    /** Cache search matches by query and only re-search when a visible value can change. */
    private String cachedHitsQuery;
    /**
     * Compared with settingsValueRevision. Any setting change bumps the revision, which forces a
     * fresh search because current values are part of the searchable text.
     */
    private int cachedHitsRevision = -1;
    private int settingsValueRevision;
    private List<SearchHit> cachedHits;
    /** Set on a jump so the highlighted row is scrolled into view when it is next drawn. */
    private boolean pendingHighlightScroll;

    public SettingsInterface(final mudclient client) {
        // The client must be set before loadStartPage, which reads through it.
        this.mc = client;
        this.favoritePage = loadStartPage();
        rebuildLayout();
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Keys are routed to the search box only while this holds; otherwise they drive row focus.
     */
    public boolean hasTextFocus() {
        return this.visible && this.searchPanel != null && this.searchPanel.focusOn(this.searchControl);
    }

    /**
     * Returns the panel only while it has focus, so Android keyboard input has nowhere to go
     * otherwise.
     */
    public Panel androidTextPanel() {
        return this.hasTextFocus() ? this.searchPanel : null;
    }

    /**
     * Both entry points open on Home rather than on favoritePage.
     */
    public void open() {
        this.openAtPage(0);
    }

    public void openHome() {
        this.openAtPage(0);
    }

    private int loadStartPage() {
        try {
            // The stored text is parsed and clamped. For example, "12" opens page 8, "-3" opens
            // page 0 and non-numeric text falls back to Home.
            final int value = Integer.parseInt(this.mc.loadAccountScopedClientSetting(START_PAGE_KEY, "0"));
            return Math.max(0, Math.min(PAGE_LABELS.length - 1, value));
        } catch (final NumberFormatException ignored) {
            return 0;
        }
    }

    public void applyAccountStartPage(final int pageIndex) {
        // Clamped like the stored value, so an out-of-range index cannot select a missing page.
        this.favoritePage = Math.max(0, Math.min(PAGE_LABELS.length - 1, pageIndex));
    }

    private void openAtPage(final int pageIndex) {
        // The click or touch that opened the window is consumed first, so it cannot land on a
        // settings control in the same frame.
        this.retireOpeningTouch();
        this.visible = true;
        this.mc.releaseFightPrepOverlaysForModal();
        this.page = Math.max(0, Math.min(PAGE_LABELS.length - 1, pageIndex));
        // The Android page is never drawn on desktop, so a request for it falls back to Home.
        if (this.page == 6 && !Config.isAndroid()) this.page = 0;
        this.searchPage = 0;
        this.confirmReset = false;
        this.resetPrompt = 0;
        this.showHelp = false;
        this.choiceAction = null;
        this.pageScrollOffset = 0;
        this.focusIndex = -1;
        // The layout is built before setSearch, so the search panel exists and matches the current
        // surface size.
        this.ensureLayout();
        this.setSearch("");
        if (this.searchPanel != null) {
            this.searchPanel.setFocus(-1);
        }
        // Re-opening always starts from a clean state: no prompt, no picker, no scroll, no focus
        // and an empty unfocused search.
        this.status = "Hover any setting to see what it does.";
    }

    public void close() {
        // The click is consumed only when actually closing, so calling close on a hidden window
        // does not swallow game input.
        if (this.visible) {
            this.retireOpeningTouch();
        }
        this.visible = false;
        this.confirmReset = false;
        this.resetPrompt = 0;
        this.choiceAction = null;
        this.quickToolsDragging = false;
        this.quickToolsDragCarryPixels = 0;
        this.quickToolsSuppressClick = false;
        this.quickToolsScrollBar.reset();
        this.pageDragging = false;
        this.pageDragCarryPixels = 0;
        this.pageSuppressClick = false;
        this.pageScrollBar.reset();
        this.pageScrollOffset = 0;
        this.focusIndex = -1;
        this.highlightAction = "";
        this.pendingHighlightScroll = false;
        // Per-frame lists are cleared so a stray handleClick cannot hit targets from the last open
        // frame.
        this.hitTargets.clear();
        this.frameHelp = "";
        if (this.searchPanel != null) {
            this.searchPanel.setFocus(-1);
        }
        // A keyboard left open by the search box is dismissed on Android.
        if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) {
            mudclient.clientPort.closeKeyboard();
        }
    }

    public void scrollBy(final int clicks) {
        // Wheel input is ignored while a picker or reset prompt is open, so the content underneath
        // cannot move.
        if (!this.visible || this.choiceAction != null || this.resetPrompt != 0) return;
        // Search results page by exactly one per call whatever the magnitude; the upper bound is
        // applied later in drawSearchPage.
        if (searchText().trim().length() > 0) {
            if (clicks < 0 && searchPage > 0) searchPage--;
            else if (clicks > 0) searchPage++;
        } else if (page == 0) {
            // Home scrolls whole tile rows, at most one screenful per call. For example, with 4
            // rows and 3 visible, maxRow is 1, so clicks=5 gives step 3 and clamps the row to 1.
            final int maxRow = Math.max(0, quickToolsTotalRows - quickToolsVisibleRows);
            if (maxRow > 0) {
                final int direction = clicks >= 0 ? 1 : -1;
                final int step = Math.max(1, Math.min(quickToolsVisibleRows, Math.abs(clicks)));
                quickToolsScrollRow = clamp(quickToolsScrollRow + direction * step, 0, maxRow);
            }
        } else if (pageScrollMax > 0) {
            // Other pages scroll in pixels, about a fifth of the view and never less than 18. A
            // 193 pixel view gives a 38 pixel step, so clicks=-2 moves the offset up by 76.
            final int rowStep = Math.max(18, Math.max(1, pageScrollViewH / 5));
            final int direction = clicks >= 0 ? 1 : -1;
            final int step = Math.max(1, Math.abs(clicks));
            pageScrollOffset = clamp(pageScrollOffset + direction * rowStep * step, 0, pageScrollMax);
        }
    }

    public boolean keyDown(final int key) {
        // While hidden, keys are left for the game. While visible, every path returns true, so the
        // game never sees a key.
        if (!visible) {
            return false;
        }
        // Key 27 backs out one layer at a time: first the reset prompt, then the picker, then the
        // whole window.
        if (key == 27) {
            if (resetPrompt != 0) {
                resetPrompt = 0;
                confirmReset = false;
                status = "Reset cancelled.";
            } else if (choiceAction != null) {
                choiceAction = null;
                status = "Selection closed without changing the setting.";
            } else {
                close();
            }
            return true;
        }
        // While the prompt is up, only codes 10 and 13 confirm; every other key is swallowed.
        if (resetPrompt != 0) {
            if (key == 10 || key == 13) {
                applyPendingReset();
            }
            return true;
        }
        if (choiceAction != null) {
            return true;
        }
        // Without search focus, 10, 13 or 32 act on the focused row. Search rows jump to their
        // page, and other rows activate in place.
        if (!hasTextFocus()) {
            if (key == 10 || key == 13 || key == 32) {
                if (focusIndex >= 0 && focusIndex < focusActions.size()) {
                    if (focusIndex < focusJumpPacked.size()
                            && focusJumpPacked.get(focusIndex) != null
                            && focusJumpPacked.get(focusIndex).length() > 0) {
                        jumpToSetting(focusJumpPacked.get(focusIndex));
                    } else {
                        activate(focusActions.get(focusIndex));
                    }
                }
            }
            return true;
        }
        // Lowercased with Locale.ENGLISH to match filteredHits, so locale-specific case rules
        // cannot make a query miss.
        final String query = searchText().trim().toLowerCase(Locale.ENGLISH);
        // Enter in a non-empty search jumps to the first result. With no results it falls through
        // to the text box.
        if ((key == 10 || key == 13) && query.length() > 0) {
            final List<SearchHit> hits = filteredHits(query);
            if (!hits.isEmpty()) {
                final SearchHit first = hits.get(0);
                jumpToSetting(first.pageIndex + ":" + first.row.action);
                return true;
            }
        }
        // Any other key edits the query, which can change the result count, so paging restarts at
        // the first result page.
        searchPanel.keyPress(key);
        searchPage = 0;
        return true;
    }

    public void draw() {
        if (!visible) {
            return;
        }
        // The layout is checked first so all geometry below uses the current surface size.
        ensureLayout();
        // Targets and focus lists are cleared before anything is drawn, because each control adds
        // itself while painting.
        hitTargets.clear();
        focusActions.clear();
        focusJumpPacked.clear();
        frameHelp = "";
        // Computed once per frame and read by drawSettingRow to decide whether to highlight
        // labels.
        activeSearchQuery = searchText().trim().toLowerCase(Locale.ENGLISH);
        final MudClientGraphics g = mc.getSurface();
        // Wide only when the width is exactly the wide size. Clamped or compact windows use the
        // narrower navigation column.
        final boolean wide = width == WIDE_WIDTH;
        final int navW = wide ? 116 : 104;
        final int bodyY = y + HEADER_HEIGHT + SEARCH_HEIGHT;
        // Compact example: 283 - 27 - 31 - 0 gives bodyH 225, and the page panel gets 219.
        final int bodyH = height - HEADER_HEIGHT - SEARCH_HEIGHT - FOOTER_HEIGHT;
        final int pageX = x + navW + 7;
        final int pageY = y + HEADER_HEIGHT + SEARCH_HEIGHT + 3;
        final int pageW = x + width - 6 - pageX;
        final int pageH = height - HEADER_HEIGHT - SEARCH_HEIGHT - FOOTER_HEIGHT - 6;

        g.drawBoxAlpha(x, y, width, height, CLASSIC_GRAY, MAIN_ALPHA);
        g.drawBoxBorder(x, width, y, height, BORDER);
        drawHeader(g);
        drawSearchBar(g, navW);
        drawNavigation(g, bodyY, bodyH, navW);
        g.drawBoxAlpha(pageX, pageY, pageW, pageH, PANEL_GRAY, PANEL_ALPHA);
        g.drawBoxBorder(pageX, pageW, pageY, pageH, BORDER);
        // The clip keeps scrolled page content inside the page panel. The arguments go left,
        // right, bottom, top, as in the full-screen restore below.
        final int clipLeft = x + navW + 8;
        final int clipRight = pageX + pageW - 1;
        final int clipTop = y + 62;
        final int clipBottom = pageY + bodyH - 7;
        if (clipRight > clipLeft && clipBottom > clipTop) {
            g.setClip(clipLeft, clipRight, clipBottom, clipTop);
        }

        final String query = activeSearchQuery;
        if (query.length() > 0) {
            drawSearchPage(g, query, pageX, pageY, pageW, pageH);
        } else {
            drawCurrentPage(g, pageX, pageY, pageW, pageH, wide);
        }
        // Restore the full-screen clip.
        g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);

        // Focus is clamped because the current frame may have produced fewer focusable rows than
        // the previous one.
        if (focusIndex >= focusActions.size()) focusIndex = focusActions.isEmpty() ? -1 : focusActions.size() - 1;
        pollKeyboardNavigation();
        // Overlays are drawn after the page so their targets are added last and win the reverse
        // scan in handleClick.
        if (choiceAction != null) drawChoicePicker(g);
        if (resetPrompt != 0) drawResetPrompt(g);
        // Clicks are handled last, once every target of this frame exists.
        handleClick();
    }

    private void pollKeyboardNavigation() {
        // Arrow keys are taken from the client's flags and cleared, so the game does not also
        // react to them. Up and down move focus; left and right are discarded.
        if (!hasTextFocus() && choiceAction == null && resetPrompt == 0) {
            if (mc.keyUp) { moveFocus(-1); mc.keyUp = false; }
            if (mc.keyDown) { moveFocus(1); mc.keyDown = false; }
            mc.keyLeft = false; mc.keyRight = false;
            return;
        }
        // While typing or in a modal, all arrow flags are cleared without moving focus.
        if (visible) {
            mc.keyUp = false; mc.keyDown = false; mc.keyLeft = false; mc.keyRight = false;
        }
    }

    private void moveFocus(final int delta) {
        if (focusActions.isEmpty()) return;
        // Focus wraps around. With 5 entries, 4 + 1 becomes 0, and moving back from no focus
        // starts at the last entry.
        focusIndex = focusIndex < 0 ? (delta > 0 ? 0 : focusActions.size() - 1)
            : (focusIndex + delta + focusActions.size()) % focusActions.size();
        // Shows the raw action key, not the row label.
        status = "Selected: " + focusActions.get(focusIndex);
    }

    private void drawHeader(final MudClientGraphics g) {
        g.drawBox(x, y, width, HEADER_HEIGHT, BLUE);
        g.drawString("AlreDor Settings", x + 8, y + 18, 0xffffff, 1);

        // Width 560 or more only happens in the wide layout, because the compact width never
        // exceeds 500.
        final int closeW = width >= 560 ? 108 : 92;
        final boolean closeHover = inBox(x + width - closeW, y, closeW, HEADER_HEIGHT);
        g.drawBox(x + width - closeW, y, closeW, HEADER_HEIGHT, closeHover ? 0xD22A2A : RED);
        g.drawColoredStringCentered(x + width - (closeW / 2),
                Config.isAndroid() ? "Tap to close" : "Close", 0xffffff,
                0, 1, y + 18);
        // Registered first, so any later overlapping target takes precedence in handleClick.
        addTarget(x + width - closeW, y, closeW, HEADER_HEIGHT, "close", "", "Close settings");
    }

    private void drawSearchBar(final MudClientGraphics g, final int navW) {
        final int barY = y + HEADER_HEIGHT;
        g.drawBoxAlpha(x + 1, barY, width - 2, SEARCH_HEIGHT, 0x777A74, 154);
        final boolean wide = width >= 560;
        final int resetCategoryW = wide ? 108 : 94;
        final int resetAllW = wide ? 78 : 70;
        g.drawString("Search:", x + 11, barY + 20, 0xffffff, 1);
        g.drawBox(searchInputX, searchInputY, searchInputW, 21, 0x070707);
        g.drawBoxBorder(searchInputX, searchInputW, searchInputY, 21,
                hasTextFocus() ? GOLD : 0x6E665F);
        if (choiceAction == null && resetPrompt == 0) {
            // Mouse input reaches the text box only without a modal, so clicks on a picker cannot
            // focus the search field.
            searchPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
        }
        searchPanel.drawPanel();
        // The placeholder is drawn only when the box is empty and unfocused, so it disappears as
        // soon as the player clicks in.
        if (searchText().length() == 0 && !hasTextFocus()) {
            g.drawString(fit(g, "Find a setting...", searchInputW - 10, 0),
                    searchInputX + 5, barY + 20, 0x77716B, 0);
        }

        // The reset buttons sit at the right of the bar. In the wide layout the category button
        // starts at x + 620 - 108 - 78 - 10, which is x + 424.
        final int categoryX = x + width - resetCategoryW - resetAllW - 10;
        final int categoryY = barY + 5;
        drawButton(g, categoryX, categoryY, resetCategoryW, 21,
                "Reset Category", inBox(categoryX, categoryY, resetCategoryW, 21), true, false);
        // The value "category" or "all" tells handleClick which prompt to open; nothing resets
        // until it is confirmed.
        addTarget(categoryX, categoryY, resetCategoryW, 21, "reset", "category",
                "Restore this category's defined defaults");
        drawButton(g, x + width - resetAllW - 6, categoryY, resetAllW, 21,
                "Reset All", inBox(x + width - resetAllW - 6, categoryY, resetAllW, 21), true, true);
        addTarget(x + width - resetAllW - 6, categoryY, resetAllW, 21, "reset", "all",
                "Restore all settings except protected Android controls");
    }
    /**
     * Here height is the body height and width is the navigation column width; both shadow the
     * window fields.
     */
    private void drawNavigation(final MudClientGraphics g, final int topY, final int height, final int width) {
        final int navX = x + 4;
        final int navY = topY + 3;
        final int navW = width - 2;
        final int navH = height - 6;
        g.drawBoxAlpha(navX, navY, navW, navH, PANEL_GRAY, PANEL_ALPHA);
        g.drawBoxBorder(x + 4, navW, navY, navH, BORDER);
        // Eight buttons on desktop and nine on Android share the body height. Compact 225 gives
        // (225 - 8) / 8 = 27 pixels each, with a floor of 18.
        final int count = PAGE_LABELS.length - (Config.isAndroid() ? 0 : 1);
        final int buttonH = Math.max(18, (height - 8) / count);
        // A separate row counter keeps buttons contiguous when page 6 is skipped, while each
        // target still carries the real page index i.
        int row = 0;
        for (int i = 0; i < PAGE_LABELS.length; i++) {
            if (i == 6 && !Config.isAndroid()) continue;
            final int yy = topY + 4 + row * buttonH;
            final boolean selected = i == page;
            final boolean hover = inBox(x + 5, yy, navW - 2, buttonH);
            g.drawBoxAlpha(x + 5, yy, navW - 2, buttonH, selected ? BLUE : hover ? 0x526A7C : ROW_GRAY, selected ? 226 : hover ? 176 : ROW_ALPHA);
            g.drawBoxBorder(x + 5, navW - 2, yy, buttonH, selected ? GOLD : 0x696057);
            g.drawColoredStringCentered(x + 5 + (navW - 2) / 2, PAGE_LABELS[i],
                    selected ? 0xffff00 : 0xffffff, 0, 1, yy + buttonH / 2 + 5);
            addTarget(x + 5, yy, navW - 2, buttonH, "page", String.valueOf(i), "Open " + PAGE_LABELS[i]);
            row++;
        }
    }

    private void drawCurrentPage(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final boolean wide) {
        // Home uses its own row-based quick-tools scroller, so stale page-scroll state is cleared
        // here; otherwise drawPanel and addTarget would keep clipping to it.
        if (page == 0) {
            pageScrollMax = 0;
            pageScrollOffset = 0;
            pageScrollBar.reset();
        }
        switch (page) {
        case 1: drawGameplayPage(g, x, y, w, h); break;
        case 2: drawSocialPage(g, x, y, w, h); break;
        case 3: drawControlsPage(g, x, y, w, h); break;
        case 4: drawDisplayPage(g, x, y, w, h); break;
        case 5: drawInterfacePage(g, x, y, w, h); break;
        case 6: drawAndroidPage(g, x, y, w, h); break;
        case 7: drawXpPage(g, x, y, w, h); break;
        case 8: drawDeathSafetyPage(g, x, y, w, h); break;
        // Any unexpected page index draws Home.
        default: drawHomePage(g, x, y, w, h); break;
        }
    }

    private void drawPageTitle(final MudClientGraphics g, final String text, final int x, final int y,
            final int w) {
        g.drawColoredStringCentered(x + w / 2, text, 0xF3DB77, 0, 1, y + 17);
    }

    private void drawHomePage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Home", x, y, w);
        final int gridY = y + 22;
        final int colW = (w - 17) / 2;
        final int leftX = x + 6;
        final int rightX = leftX + colW + 5;
        // The left column splits its height between Quick Settings and Gameplay. Wide: usableH 267
        // covers both preferred heights, so quickH is 123 and Gameplay gets 144. Compact: usableH
        // 187 is short of 216, so Gameplay keeps 93 and Quick Settings gets 94. Below 143 the
        // split halves with a 50 pixel floor.
        final int availableH = h - 22 - 5;
        final int columnGap = 5;
        final int usableH = Math.max(1, availableH - columnGap);
        final int quickPreferred = 123;
        final int gameplayPreferred = 93;
        int quickH = quickPreferred;
        if (usableH < quickPreferred + gameplayPreferred) {
            if (usableH >= gameplayPreferred + 50) {
                quickH = usableH - gameplayPreferred;
            } else {
                quickH = Math.max(50, usableH / 2);
            }
        }
        final int gameplayH = usableH - quickH;
        drawPanel(g, leftX, gridY, colW, quickH, "Quick Settings");
        // Six fixed slots are reserved. drawRows skips unavailable actions without closing the
        // gap.
        drawRows(g, leftX + 3, gridY + 18, colW - 6, quickH - 21,
                new String[] {"sound", "lottery_notices", "xp_drops", "batch_progress",
                    "ground_names", "pvp_loot"}, 6);
        final int gameplayY = gridY + quickH;
        drawPanel(g, leftX, gameplayY + columnGap, colW, gameplayH, "Gameplay");
        drawRows(g, leftX + 3, gameplayY + columnGap + 18, colW - 6, gameplayH - 21,
                new String[] {"camera_mode", "item_actions", "fightmode", "interface_style"}, 4);
        // Quick Tools gets the full right column height.
        drawPanel(g, rightX, gridY, colW, availableH, "Quick Tools");
        drawQuickTools(g, rightX + 3, gridY + 18, colW - 6, availableH - 21);
    }

    private void drawQuickTools(final MudClientGraphics g, final int toolsX, final int toolsY, final int toolsW,
            final int toolsH) {
        // Availability is checked every frame, so tiles appear and disappear as the client's
        // answer changes.
        final List<Integer> available = new ArrayList<Integer>();
        for (int i = 0; i < QUICK_TOOL_ACTIONS.length; i++) {
            if (mc.isSettingsActionAvailable(QUICK_TOOL_ACTIONS[i]))
                available.add(i);
        }
        final int scrollbarX = toolsX + toolsW - QUICK_TOOLS_SCROLLBAR_WIDTH;
        final int tileAreaW = Math.max(1, toolsW - QUICK_TOOLS_SCROLLBAR_GUTTER);
        final int toolGap = 6;
        final int toolW = Math.max(70, (tileAreaW - toolGap) / QUICK_TOOLS_COLUMNS);
        // Rounds up for two columns: 8 tools give 4 rows, and 7 also give 4.
        quickToolsTotalRows = Math.max(1, (available.size() + 1) / 2);
        final int verticalGap = 5;
        // If every row fits at 36 pixels or more, all rows show at once. Compact example: toolsH
        // 171 with 4 rows gives (171 - 15) / 4 = 39.
        final int comfortableToolH = (toolsH - Math.max(0, quickToolsTotalRows - 1) * verticalGap) / Math.max(1, quickToolsTotalRows);
        final int toolH;
        if (comfortableToolH >= 36) {
            // Show every row at once where the
            // window is tall enough, even if some labels take two lines.
            toolH = Math.min(58, comfortableToolH);
            quickToolsVisibleRows = quickToolsTotalRows;
        } else {
            // Otherwise tiles are 32 to 44 pixels tall, sized for about three rows. toolsH 120
            // gives 36 per tile and (120 + 5) / 41 = 3 visible rows, so maxRow is 1.
            toolH = Math.max(32, Math.min(44, (toolsH - verticalGap * 2) / 3));
            quickToolsVisibleRows = Math.max(1, (toolsH + verticalGap) / Math.max(1, toolH + verticalGap));
        }
        final int maxRow = Math.max(0, quickToolsTotalRows - quickToolsVisibleRows);
        // The row is clamped again because the number of available tools may have shrunk since the
        // last frame.
        quickToolsScrollRow = clamp(quickToolsScrollRow, 0, maxRow);
        // Drag is processed before the scrollbar draws, so the bar shows the row the drag
        // produced. A non-negative return from the bar means the player moved it directly.
        handleQuickToolsDrag(toolsX, toolsY, tileAreaW, toolsH);
        final int trackRow = quickToolsScrollBar.drawVerticalRange(g, mc, scrollbarX, toolsY, QUICK_TOOLS_SCROLLBAR_WIDTH,
                toolsH, quickToolsScrollRow, quickToolsTotalRows, quickToolsVisibleRows, maxRow > 0, GOLD);
        if (trackRow >= 0) {
            quickToolsScrollRow = clamp(trackRow, 0, maxRow);
        }
        final int firstTool = quickToolsScrollRow * 2;
        final int visibleTools = quickToolsVisibleRows * 2;
        // The loop variable shadows the visible field; here it counts tile slots on screen.
        for (int visible = 0; visible < visibleTools; visible++) {
            final int orderedIndex = firstTool + visible;
            if (orderedIndex >= available.size())
                break;
            final int i = available.get(orderedIndex);
            final int col = visible % 2;
            final int row = visible / 2;
            final int xx = toolsX + col * (toolW + toolGap);
            final int yy = toolsY + row * (toolH + verticalGap);
            drawToolTile(g, xx, yy, toolW, toolH, QUICK_TOOL_LABELS[i], QUICK_TOOL_ACTIONS[i]);
        }
        if (maxRow > 0) {
            // One-based range label. With 8 tools scrolled down one row it reads "3-8/8".
            final int first = Math.min(available.size(), firstTool + 1);
            final int last = Math.min(available.size(), firstTool + visibleTools);
            g.drawString(first + "-" + last + "/" + available.size(),
                scrollbarX - 39, toolsY + toolsH - 3, 0xD8D0C8, 0);
        }
    }

    private void handleQuickToolsDrag(final int toolsX, final int toolsY, final int toolsW, final int toolsH) {
        // Outside the grid, or with nothing to scroll, dragging only stops once the button is
        // released. Moving briefly off the grid therefore does not end the drag.
        if (!inBox(toolsX, toolsY, toolsW, toolsH)
                || quickToolsTotalRows <= quickToolsVisibleRows
                || choiceAction != null
                || resetPrompt != 0) {
            if (mc.currentMouseButtonDown == 0) {
                quickToolsDragging = false;
                quickToolsDragCarryPixels = 0;
            }
            return;
        }
        // Only button states 1 and 2 count as dragging.
        if (mc.currentMouseButtonDown != 1 && mc.currentMouseButtonDown != 2) {
            quickToolsDragging = false;
            quickToolsDragCarryPixels = 0;
            return;
        }
        // The first pressed frame only records the anchor, so no jump happens on press.
        if (!quickToolsDragging) {
            quickToolsDragging = true;
            quickToolsDragLastY = mc.mouseY;
            quickToolsDragCarryPixels = 0;
            return;
        }
        final int deltaY = mc.mouseY - quickToolsDragLastY;
        quickToolsDragLastY = mc.mouseY;
        // Pixels accumulate until they cross the threshold, and each crossing scrolls one row
        // against the drag direction. A carry of 30 at threshold 14 scrolls twice and leaves 2.
        quickToolsDragCarryPixels += deltaY;
        final int threshold = Config.isAndroid() ? Math.max(8, QUICK_TOOLS_DRAG_PIXELS - 4) : QUICK_TOOLS_DRAG_PIXELS;
        while (Math.abs(quickToolsDragCarryPixels) >= threshold) {
            if (quickToolsDragCarryPixels > 0) {
                scrollBy(-1);
                quickToolsDragCarryPixels -= threshold;
            } else {
                scrollBy(1);
                quickToolsDragCarryPixels += threshold;
            }
            // The drag also eats the click, so releasing over a tile does not open it.
            quickToolsSuppressClick = true;
            mc.mouseButtonClick = 0;
        }
    }

    private boolean isWideLayout() {
        // Android always takes the narrow, scrolling layout, whatever the window width.
        return !Config.isAndroid() && width >= WIDE_WIDTH;
    }

    private int beginPageScroll(final MudClientGraphics g, final int areaX, final int areaY, final int areaW,
            final int areaH, final int contentH) {
        // The scroll area is recorded for drawPanel, drawRows and addTarget, which clip against it
        // this frame.
        pageScrollAreaX = areaX;
        pageScrollAreaY = areaY;
        pageScrollAreaW = areaW;
        pageScrollAreaH = areaH;
        pageScrollViewH = Math.max(1, areaH);
        // Content height minus view height. Gameplay in compact mode has an area of 193 for 327
        // pixels of content, so the offset runs from 0 to 134.
        pageScrollMax = Math.max(0, contentH - areaH);
        pageScrollOffset = clamp(pageScrollOffset, 0, pageScrollMax);
        // With a scrollbar, the right 16 pixels are excluded from drag handling so grabbing the
        // bar is not also read as a content drag.
        handlePageDrag(areaX, areaY, pageScrollMax > 0 ? Math.max(1, areaW - 16) : areaW, areaH);
        if (pageScrollMax > 0) {
            final int pageRow = pageScrollBar.drawVerticalRange(g, mc, areaX + areaW - 12, areaY, 12, areaH,
                pageScrollOffset, contentH, areaH, true, GOLD);
            if (pageRow >= 0) pageScrollOffset = clamp(pageRow, 0, pageScrollMax);
        } else {
            pageScrollBar.reset();
        }
        // The returned origin shifts content up by the offset; pages lay panels out from it at
        // fixed distances.
        return areaY - pageScrollOffset;
    }

    private boolean pageRowVisible(final int rowY, final int rowH) {
        // True when any part of the row overlaps the visible area.
        return rowY + rowH > pageScrollAreaY && rowY < pageScrollAreaY + pageScrollAreaH;
    }

    private void handlePageDrag(final int areaX, final int areaY, final int areaW, final int areaH) {
        // Same press, anchor and threshold logic as the quick-tools drag, but each step moves the
        // page 18 pixels instead of one row.
        if (pageScrollMax <= 0 || choiceAction != null || resetPrompt != 0
                || !inBox(areaX, areaY, areaW, areaH)) {
            if (mc.currentMouseButtonDown == 0) {
                pageDragging = false;
                pageDragCarryPixels = 0;
            }
            return;
        }
        if (mc.currentMouseButtonDown != 1 && mc.currentMouseButtonDown != 2) {
            pageDragging = false;
            pageDragCarryPixels = 0;
            return;
        }
        if (!pageDragging) {
            pageDragging = true;
            pageDragLastY = mc.mouseY;
            pageDragCarryPixels = 0;
            return;
        }
        final int deltaY = mc.mouseY - pageDragLastY;
        pageDragLastY = mc.mouseY;
        pageDragCarryPixels += deltaY;
        final int threshold = Config.isAndroid() ? Math.max(8, QUICK_TOOLS_DRAG_PIXELS - 4) : QUICK_TOOLS_DRAG_PIXELS;
        while (Math.abs(pageDragCarryPixels) >= threshold) {
            if (pageDragCarryPixels > 0) {
                pageScrollOffset = clamp(pageScrollOffset - 18, 0, pageScrollMax);
                pageDragCarryPixels -= threshold;
            } else {
                pageScrollOffset = clamp(pageScrollOffset + 18, 0, pageScrollMax);
                pageDragCarryPixels += threshold;
            }
            pageSuppressClick = true;
            mc.mouseButtonClick = 0;
        }
    }

    private void drawGameplayPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Gameplay", x, y, w);
        final int gridY = y + 22;
        if (!isWideLayout()) {
            // 327 is the bottom of the Support panel: 249 + 78.
            final int scrollY = beginPageScroll(g, x + 4, gridY, w - 8, y + h - gridY - 4, 327);
            // Panels narrow when a scrollbar is present so they do not run under it.
            final int panelW = pageScrollMax > 0 ? w - 16 : w - 12;
            drawPanel(g, x + 6, scrollY, panelW, 108, "Camera & Actions");
            drawRows(g, x + 9, scrollY + 18, panelW - 6, 87,
                new String[] {"camera_mode", "camera_controls", "camera_follow", "item_actions",
                    "menu_entry_swapper"}, 5);
            drawPanel(g, x + 6, scrollY + 113, panelW, 54, "Combat");
            drawRows(g, x + 9, scrollY + 131, panelW - 6, 33, new String[] {"combat_style", "fightmode"}, 2);
            drawPanel(g, x + 6, scrollY + 172, panelW, 72, "World & Items");
            drawRows(g, x + 9, scrollY + 190, panelW - 6, 51, new String[] {"open_ground_filter", "bones_only", "pvp_loot"}, 3);
            drawPanel(g, x + 6, scrollY + 249, panelW, 78, "Support");
            drawNote(g, x + 10, scrollY + 268, panelW - 8, 18,
        "Tickets, mute appeals, and player reports.");
            final int third = (panelW - 18) / 3;
            drawActionButton(g, x + 11, scrollY + 296, third, 25, "Support", "support_hub", false);
            drawActionButton(g, x + 14 + third, scrollY + 296, third, 25, "Account", "account_portal", false);
            drawActionButton(g, x + 17 + third * 2, scrollY + 296, third, 25, "Report", "report_abuse", false);
            // The title strip is repainted over any content that scrolled up beneath it.
            sealPageTitle(g, "Gameplay", x, y, w);
            return;
        }
        final int colW = (w - 17) / 2;
        final int leftX = x + 6;
        final int rightX = leftX + colW + 5;
        // Wide example: pageH 299 gives min(92, 133) = 92, so both top panels are 92 pixels tall.
        final int topH = Math.min(92, (h - 32) / 2);
        drawPanel(g, leftX, gridY, colW, topH, "Camera & Actions");
        // y + 40 equals gridY + 18, just under each panel's title strip.
        drawRows(g, x + 9, y + 40, colW - 6, topH - 21,
                new String[] {"camera_mode", "camera_controls", "camera_follow", "item_actions", "menu_entry_swapper"}, 5);
        drawPanel(g, rightX, gridY, colW, topH, "Combat");
        drawRows(g, rightX + 3, y + 40, colW - 6, topH - 21, new String[] {"combat_style", "fightmode"}, 2);
        final int bottomY = gridY + topH + 5;
        final int bottomH = y + h - bottomY;
        // World & Items takes at least 63% of the width. For width 491 that is max(261, 309) =
        // 309, and Support gets the remainder.
        final int worldW = Math.max(colW + 24, w * 63 / 100);
        drawPanel(g, leftX, bottomY, worldW, bottomH - 5, "World & Items");
        drawRows(g, x + 9, gridY + topH + 23, worldW - 6, bottomH - 26,
                new String[] {"open_ground_filter", "bones_only", "pvp_loot"}, 3);
        final int supportX = leftX + worldW + 5;
        final int supportW = x + w - 6 - supportX;
        drawPanel(g, supportX, bottomY, supportW, bottomH - 5, "Support");
        drawNote(g, supportX + 4, gridY + topH + 24, supportW - 8, Math.max(20, bottomH - 90),
        "Open Support for tickets and mute appeals. Account opens the website account desk.");
        // Support buttons are anchored 61 pixels above the panel bottom, so they follow the panel
        // as its height changes.
        final int buttonY = bottomY + bottomH - 5 - 61;
        final int buttonW = Math.max(54, (supportW - 18) / 3);
        drawActionButton(g, supportX + 5, buttonY, buttonW, 25, "Support", "support_hub", false);
        drawActionButton(g, supportX + 8 + buttonW, buttonY, buttonW, 25, "Account", "account_portal", false);
        drawActionButton(g, supportX + 11 + buttonW * 2, buttonY, Math.max(54, supportW - 16 - buttonW * 2), 25, "Report", "report_abuse", false);
    }

    private void drawSocialPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Social", x, y, w);
        final int gridY = y + 22;
        final int colW = (w - 18) / 2;
        // The page never scrolls. The request panels are capped at 112 pixels, leaving room for
        // the button row 49 pixels above the bottom.
        final int topH = Math.min(112, h - 56 - 22);
        drawPanel(g, x + 6, gridY, colW, topH, "Chat & Messages");
        drawRows(g, x + 9, y + 40, colW - 6, topH - 21, new String[] {"privacy_chat", "privacy_private", "privacy_global"}, 3);
        drawPanel(g, x + 12 + colW, gridY, colW, topH, "Requests");
        drawRows(g, x + 15 + colW, y + 40, colW - 6, topH - 21,
                new String[] {"privacy_trade", "privacy_duel", "clan_invites", "party_invites"}, 4);
        // Fixed footer (not below scrolled rows). One line:
        // [Players Online] [Leave Party ...] [Logout] — logout is always last.
        final int actionY = y + h - 49;
        // Leave Party only shares the button row while the client reports it available; otherwise
        // the two remaining buttons take half the width each.
        if (mc.isSettingsActionAvailable("leave_party")) {
            final int btnW = (w - 24) / 3;
            drawActionButton(g, x + 6, actionY, btnW, 38, "Players Online", "online_players", false);
            drawActionButton(g, x + 9 + btnW, actionY, btnW, 38, "Leave Party", "leave_party", false);
            drawActionButton(g, x + 12 + btnW * 2, actionY, btnW, 38, "Logout", "logout", true);
        } else {
            drawActionButton(g, x + 6, actionY, colW, 38, "Players Online", "online_players", false);
            drawActionButton(g, x + 12 + colW, actionY, colW, 38, "Logout", "logout", true);
        }
    }

    private void drawControlsPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Controls", x, y, w);
        final int gridY = y + 22;
        if (!isWideLayout()) {
            // 220 is the bottom of the Interaction panel: 112 + 108.
            final int scrollY = beginPageScroll(g, x + 4, gridY, w - 8, y + h - gridY - 4, 220);
            final int panelW = pageScrollMax > 0 ? w - 16 : w - 12;
            drawPanel(g, x + 6, scrollY, panelW, 108, "Input");
            drawRows(g, x + 9, scrollY + 18, panelW - 6, 87,
                new String[] {"mouse_buttons", "menu_entry_swapper", "camera_controls", "camera_follow", "item_actions"}, 5);
            drawPanel(g, x + 6, scrollY + 112, panelW, 108, "Interaction");
            drawRows(g, x + 9, scrollY + 130, panelW - 6, 87,
                new String[] {"side_menu", "fightmode", "auto_message", "wilderness_warning", "inventory_lock_help"}, 5);
            sealPageTitle(g, "Controls", x, y, w);
            return;
        }
        // In the wide layout the two panels split the height evenly.
        final int topH = (h - 31) / 2;
        drawPanel(g, x + 6, gridY, w - 12, topH, "Input");
        drawRows(g, x + 9, y + 40, w - 18, topH - 21,
                new String[] {"mouse_buttons", "menu_entry_swapper", "camera_controls", "camera_follow", "item_actions"}, 5);
        final int bottomY = gridY + topH + 4;
        drawPanel(g, x + 6, bottomY, w - 12, y + h - 5 - bottomY, "Interaction");
        drawRows(g, x + 9, gridY + topH + 22, w - 18, y + h - bottomY - 26,
                new String[] {"side_menu", "fightmode", "auto_message", "wilderness_warning", "inventory_lock_help"}, 5);
    }

    private void drawDisplayPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Display", x, y, w);
        final int gridY = y + 22;
        // Desktop scale rows are offered only when the client supports them, and Android gets
        // resolution instead of scaling.
        final boolean desktopScaling = mc != null && mc.supportsDesktopScale();
        final String[] quality = Config.isAndroid()
            ? new String[] {"game_resolution", "view_quality", "rune_2h_sprite"}
            : (desktopScaling ? new String[] {"scaling", "scaling_type", "view_quality", "rune_2h_sprite"}
                : new String[] {"view_quality", "rune_2h_sprite"});
        final int qualityRows = quality.length;
        final String note = Config.isAndroid()
            ? "Display settings are saved to your account. Game Resolution changes how much world is rendered."
            : (desktopScaling
                ? "Display settings are saved to your account. Desktop Scale is desktop-only and never uses Android Game Resolution."
                : "Display settings are saved to your account.");
        final String[] world = new String[] {"hide_roofs", "fog", "flicker", "name_tag", "ground_names", "snow_ground", "snowfall"};
        if (!isWideLayout()) {
            // The content height follows the quality row count. The world panel starts 5 pixels
            // below and the note ends 190 below the top panel, so 4 desktop rows give 72 + 208 =
            // 280.
            final int rowsH = qualityRows * 18;
            final int topPanelH = rowsH + 18;
            final int scrollY = beginPageScroll(g, x + 4, gridY, w - 8, y + h - gridY - 4, rowsH + 208);
            final int panelW = pageScrollMax > 0 ? w - 20 : w - 12;
            drawPanel(g, x + 6, scrollY, panelW, topPanelH,
                Config.isAndroid() ? "Resolution & Quality" : (desktopScaling ? "Scale & Quality" : "Quality"));
            drawRows(g, x + 9, scrollY + 18, panelW - 6, rowsH - 3, quality, qualityRows);
            final int worldY = scrollY + topPanelH;
            drawPanel(g, x + 6, worldY + 5, panelW, 144, "World & Visibility");
            drawRows(g, x + 9, worldY + 23, panelW - 6, 123, world, 7);
            drawNote(g, x + 6, worldY + 154, panelW, 36, note);
            sealPageTitle(g, "Display", x, y, w);
            return;
        }
        final int colW = (w - 17) / 2;
        // The inner max always gives 144, so this is min(144, h - 65); the wide pageH 299 gives
        // 144.
        final int topH = Math.min(Math.max(132, 144), h - 65);
        final String qualityTitle = Config.isAndroid() ? "Resolution & Quality"
            : (desktopScaling ? "Scale & Quality" : "Quality");
        drawPanel(g, x + 6, gridY, colW, topH, qualityTitle);
        drawRows(g, x + 9, y + 40, colW - 6, topH - 21,
        quality, qualityRows);
        final int rightX = x + 6 + colW + 5;
        drawPanel(g, rightX, gridY, colW, topH, "World & Visibility");
        drawRows(g, rightX + 3, y + 40, colW - 6, topH - 21, world, 7);
        final int noteY = gridY + topH + 5;
        drawNote(g, x + 6, noteY, w - 12, y + h - noteY - 5, note);
    }

    private void drawInterfacePage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Interface", x, y, w);
        final int gridY = y + 22;
        if (!isWideLayout()) {
            // 470 is the bottom of the Fight Arena panel: 416 + 54.
            final int scrollY = beginPageScroll(g, x + 4, gridY, w - 8, y + h - gridY - 4, 470);
            final int panelW = pageScrollMax > 0 ? w - 20 : w - 12;
            drawPanel(g, x + 6, scrollY, panelW, 144, "Layout");
            drawRows(g, x + 9, scrollY + 18, panelW - 6, 123,
                new String[] {"interface_style", "clan_panel_translucent", "classic_npc_dialogue", "side_menu", "inventory_count", "hide_login", "welcome_screen"}, 7);
            drawPanel(g, x + 6, scrollY + 149, panelW, 90, "Announcement Visibility");
            drawRows(g, x + 9, scrollY + 167, panelW - 6, 69,
                new String[] {"kill_feed", "world_first_feed", "rare_drop_feed", "bounty_feed"}, 4);
            drawPanel(g, x + 6, scrollY + 244, panelW, 72, "Map & Item Display");
            drawRows(g, x + 9, scrollY + 262, panelW - 6, 51,
                new String[] {"world_map_icons", "world_map_routes", "open_ground_filter"}, 3);
            drawPanel(g, x + 6, scrollY + 321, panelW, 90, "Other Interface");
            drawRows(g, x + 9, scrollY + 339, panelW - 6, 69,
                new String[] {"commands_appearance", "batch_progress", "fatigue_message", "bank_custom_layout"}, 4);
            drawPanel(g, x + 6, scrollY + 416, panelW, 54, "Fight Arena");
            drawRows(g, x + 9, scrollY + 434, panelW - 6, 33,
                new String[] {"show_fight_arena_timer", "reset_fight_arena_timer"}, 2);
            sealPageTitle(g, "Interface", x, y, w);
            return;
        }
        final int colW = (w - 17) / 2;
        final int rightX = x + 6 + colW + 5;
        // Wide example: h 299 gives topH 152, bottomH 120 and Other Interface 72, leaving 38
        // pixels for Fight Arena. Its rows then fall to the 14 pixel minimum.
        final int topH = Math.min(152, Math.max(110, h - 109));
        drawPanel(g, x + 6, gridY, colW, topH, "Layout");
        drawRows(g, x + 9, y + 40, colW - 6, topH - 21,
            new String[] {"interface_style", "clan_panel_translucent", "classic_npc_dialogue", "side_menu", "inventory_count", "hide_login", "welcome_screen"}, 7);
        drawPanel(g, rightX, gridY, colW, topH, "Announcement Visibility");
        drawRows(g, rightX + 3, y + 40, colW - 6, topH - 21,
            new String[] {"kill_feed", "world_first_feed", "rare_drop_feed", "bounty_feed"}, 4);
        final int bottomY = gridY + topH + 5;
        final int bottomH = y + h - bottomY;
        drawPanel(g, x + 6, bottomY, colW, bottomH - 5, "Map & Item Display");
        drawRows(g, x + 9, gridY + topH + 23, colW - 6, bottomH - 26,
            new String[] {"world_map_icons", "world_map_routes", "open_ground_filter"}, 3);
        final int otherH = Math.max(72, (bottomH - 10) / 2);
        drawPanel(g, rightX, bottomY, colW, otherH, "Other Interface");
        drawRows(g, rightX + 3, gridY + topH + 23, colW - 6, otherH - 21,
            new String[] {"commands_appearance", "batch_progress", "fatigue_message", "bank_custom_layout"}, 4);
        drawPanel(g, rightX, bottomY + otherH + 5, colW,
            bottomH - otherH - 10, "Fight Arena");
        drawRows(g, rightX + 3, gridY + topH + otherH + 28,
            colW - 6, bottomH - otherH - 31,
            new String[] {"show_fight_arena_timer", "reset_fight_arena_timer"}, 2);
    }

    private void drawAndroidPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Android", x, y, w);
        final int gridY = y + 22;
        if (!isWideLayout()) {
            // 343 is the bottom of the note: 303 + 40. Since isWideLayout is false on Android,
            // this scrolling branch is the one Android players see.
            final int scrollY = beginPageScroll(g, x + 4, gridY, w - 8, y + h - gridY - 4, 343);
            final int panelW = pageScrollMax > 0 ? w - 20 : w - 12;
            drawPanel(g, x + 6, scrollY, panelW, 137, "Touch & Gestures");
            drawRows(g, x + 9, scrollY + 18, panelW - 6, 116,
                new String[] {"android_hold", "android_hold_choose", "android_scroll", "android_zoom", "android_rotate", "android_rotate_lock", "view_quality"}, 7);
            drawPanel(g, x + 6, scrollY + 143, panelW, 154, "Device Controls");
            drawRows(g, x + 9, scrollY + 161, panelW - 6, 133,
                new String[] {"android_volume", "android_fast_cast", "android_history", "android_history_position", "android_keyboard_layout", "android_keyboard", "android_font", "android_status"}, 8);
            drawNote(g, x + 6, scrollY + 303, panelW, 40,
        "Android controls save to your account. 100 ms is fastest; 150 ms is the balanced default.");
            sealPageTitle(g, "Android", x, y, w);
            return;
        }
        final int colW = (w - 18) / 2;
        final int rightX = x + 6 + colW + 6;
        final int topH = Math.min(154, h - 49);
        drawPanel(g, x + 6, gridY, colW, topH, "Touch & Gestures");
        drawRows(g, x + 9, y + 40, colW - 6, topH - 21,
            new String[] {"android_hold", "android_hold_choose", "android_scroll", "android_zoom", "android_rotate", "android_rotate_lock", "view_quality"}, 7);
        drawPanel(g, rightX, gridY, colW, topH, "Device Controls");
        drawRows(g, rightX + 3, y + 40, colW - 6, topH - 21,
            new String[] {"android_volume", "android_fast_cast", "android_history", "android_history_position", "android_keyboard_layout", "android_keyboard", "android_font", "android_status"}, 8);
        final int noteY = gridY + topH + 5;
        drawNote(g, x + 6, noteY, w - 12, y + h - noteY - 5,
        "Android controls save to your account. 100 ms is fastest; 150 ms is the balanced default.");
    }

    private void drawXpPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "XP & Overlays", x, y, w);
        final int gridY = y + 22;
        if (!isWideLayout()) {
            // 246 is the bottom of the Overlays panel: 143 + 103.
            final int scrollY = beginPageScroll(g, x + 4, gridY, w - 8, y + h - gridY - 4, 246);
            final int panelW = pageScrollMax > 0 ? w - 20 : w - 12;
            drawPanel(g, x + 6, scrollY, panelW, 137, "Experience Counter");
            drawRows(g, x + 9, scrollY + 18, panelW - 6, 116,
                new String[] {"xp_counter", "xp_mode", "xp_color", "xp_speed", "xp_selected_skill", "xp_reset", "xp_submenu"}, 7);
            drawPanel(g, x + 6, scrollY + 143, panelW, 103, "Overlays");
            drawRows(g, x + 9, scrollY + 161, panelW - 6, 82,
                new String[] {"xp_drops", "batch_progress", "total_kc", "last_kc", "level_up_fireworks"}, 5);
            sealPageTitle(g, "XP & Overlays", x, y, w);
            return;
        }
        final int colW = (w - 18) / 2;
        final int rightX = x + 6 + colW + 6;
        drawPanel(g, x + 6, gridY, colW, h - 27, "Experience Counter");
        drawRows(g, x + 9, y + 40, colW - 6, h - 52,
            new String[] {"xp_counter", "xp_mode", "xp_color", "xp_speed", "xp_selected_skill", "xp_reset", "xp_submenu"}, 7);
        drawPanel(g, rightX, gridY, colW, h - 27, "Overlays");
        // Overlay rows are capped at 88 pixels so the sample "+125 Attack XP" text below stays
        // clear.
        drawRows(g, rightX + 3, y + 40, colW - 6, Math.min(88, (h - 51) / 2),
            new String[] {"xp_drops", "batch_progress", "total_kc", "last_kc", "level_up_fireworks"}, 5);
        final int cx = rightX + colW / 2;
        // Preview of the floating XP text, placed at most 143 pixels below the grid top.
        g.drawColoredStringCentered(cx - 28, "+125", 0xffff00, 0, 1,
            gridY + Math.min(h - 47, 143));
        g.drawString("Attack XP", cx + 5, gridY + Math.min(h - 47, 143), 0xffffff, 0);
    }

    private void drawDeathSafetyPage(final MudClientGraphics g, final int x, final int y, final int w, final int h) {
        drawPageTitle(g, "Death & Safety", x, y, w);
        final int gridY = y + 22;
        // The page has no scroll area. The top panel is capped at 82 so the lower panels keep
        // about 110 pixels.
        final int topH = Math.min(82, h - 110);
        drawPanel(g, x + 6, gridY, w - 12, topH, "Know Before You Risk It");
        // The note's width leaves the right-hand 160 pixels for the two 154-pixel buttons.
        drawNote(g, x + 11, y + 43, Math.max(90, w - 183), topH - 26,
            "Preview your current inventory and equipment before entering danger.");
        final int buttonX = x + w - 6 - 160;
        // The two stacked buttons split the panel body. topH 82 gives (82 - 34) / 2 = 24 each.
        final int previewH = Math.max(24, (topH - 34) / 2);
        drawActionButton(g, buttonX, y + 44, 154, previewH, "Open Lost on death", "items_on_death", false);
        drawActionButton(g, buttonX, y + 46 + previewH, 154, previewH,
            "Size: " + mc.getSettingsActionValue("lost_on_death_size"), "lost_on_death_size", false);
        final int lowerY = gridY + topH + 5;
        final int lowerH = y + h - lowerY;
        // Despite the name, the lower area is split into two halves.
        final int third = (w - 18) / 2;
        drawPanel(g, x + 6, lowerY, third, lowerH - 5, "Warnings & Duels");
        drawRows(g, x + 9, gridY + topH + 23, third - 6, lowerH - 26,
            new String[] {"wilderness_warning", "duel_names"}, 2);
        drawPanel(g, x + 12 + third, lowerY, third, lowerH - 5, "Item Safety");
        drawRows(g, x + 15 + third, gridY + topH + 23, third - 6, lowerH - 26,
            new String[] {"nature_protect", "batch_stop_full", "lost_on_death_size"}, 3);
    }

    /** Renders a flat result list that leads only to each setting's canonical page. */
    private void drawSearchPage(final MudClientGraphics g, final String query, final int x, final int y,
            final int w, final int h) {
        // Also drops the last page's scroll area, so drawPanel and addTarget do not clip result
        // rows to it.
        pageScrollMax = 0; // search results paginate instead of scrolling
        final List<SearchHit> hits = filteredHits(query);
        g.drawString("Search Results", x + 8, y + 17, GOLD, 1);
        g.drawString(hits.size() + (hits.size() == 1 ? " setting" : " settings"),
                x + w - 76, y + 17, 0xC3BAB1, 0);
        if (hits.isEmpty()) {
            g.drawColoredStringCentered(x + w / 2, "No settings match '"
                    + clip(query, 24) + "'", 0xD8D0C8, 0,
                    0, y + h / 2);
            return;
        }

        final int rowH = 32;
        final int rowW = w - 12;
        // Results are paged, not scrolled. Compact h 219 fits (219 - 47) / 32 = 5 rows, so 12 hits
        // make 3 pages.
        final int visibleRows = Math.max(1, (h - 47) / rowH);
        final int pageCount = Math.max(1, (hits.size() + visibleRows - 1) / visibleRows);
        // This is where an over-incremented searchPage is pulled back.
        if (searchPage >= pageCount) searchPage = pageCount - 1;
        final int first = searchPage * visibleRows;
        for (int i = 0; i < visibleRows && first + i < hits.size(); i++) {
            drawSearchHitRow(g, hits.get(first + i), query, x + 6, y + 22 + i * rowH, rowW, rowH - 2);
        }

        if (pageCount > 1) {
            final int navY = y + h - 24;
            final int previousX = x + w - 116;
            drawButton(g, previousX, navY, 50, 20, "Prev",
                    inBox(previousX, navY, 50, 20), searchPage > 0, false);
            final int nextX = x + w - 61;
            drawButton(g, nextX, navY, 50, 20, "Next",
                    inBox(nextX, navY, 50, 20), searchPage + 1 < pageCount, false);
            // Prev and Next only get targets when they can move, so handleClick never steps below
            // 0 from here.
            if (searchPage > 0)
                addTarget(previousX, navY, 50, 20, "prev", "", "Previous search page");
            if (searchPage + 1 < pageCount)
                addTarget(nextX, navY, 50, 20, "next", "", "Next search page");
            g.drawString((searchPage + 1) + "/" + pageCount, x + 9, y + h - 9,
                    GOLD, 0);
        }
    }

    private void drawSearchHitRow(final MudClientGraphics g, final SearchHit hit, final String query,
            final int x, final int y, final int w, final int h) {
        final boolean hover = inBox(x, y, w, h);
        // The row's focus index is the list size before it is added, so focus order follows draw
        // order.
        final int focusedItem = focusActions.size();
        focusActions.add(hit.row.action);
        // Search rows also record the packed jump, so Enter on a focused result jumps rather than
        // changing the value.
        focusJumpPacked.add(hit.pageIndex + ":" + hit.row.action);
        final boolean focused = focusIndex == focusedItem;
        g.drawBoxAlpha(x, y, w, h, focused ? 0x314D63 : hover ? 0x526A7C : ROW_GRAY,
            focused ? 205 : hover ? 190 : ROW_ALPHA);
        g.drawBoxBorder(x, w, y, h, focused || hover ? GOLD : 0x5C544C);

        final String pageLabel = PAGE_LABELS[hit.pageIndex];
        g.drawString(fit(g, pageLabel, Math.min(96, w / 3), 0), x + 5, y + 11, GOLD, 0);
        final String rawValue = mc.getSettingsActionValue(hit.row.action);
        final boolean inventoryHelp = "inventory_lock_help".equals(hit.row.action);
        final boolean toggle = isToggleValue(rawValue);
        final boolean action = isActionRow(hit.row.action, rawValue);
        final int goW = 34;
        final int goX = x + w - goW - 3;
        // The value box fits its text between 44 and 110 pixels for toggles, or 58 and 110
        // otherwise. "On" measures its width plus 24 and ends at the 44 floor.
        final int valueTextW = Math.max(toggle ? 44 : 58, Math.min(110, g.stringWidth(1, rawValue) + (toggle ? 24 : 14)));
        final int valueX = goX - valueTextW;
        final int controlX = valueX - 4;
        final int labelAreaW = controlX - x;
        final int labelW = Math.max(40, labelAreaW - 8);
        final int textY = y + h / 2 + 7;
        // The label is drawn with the matched part of the query highlighted.
        drawHighlightedText(g, hit.row.label, query, x + 5, textY, labelW, 1);

        final int valueH = Math.max(14, h - 6);
        final int valueY = y + (h - valueH) / 2;
        // Inventory Lock Help gets no value control; its row only offers a jump.
        if (!inventoryHelp) {
            final boolean active = toggle && valueColor(rawValue) == GREEN;
            final int valueFill = action ? 0x344F65 : toggle ? (active ? 0x183A23 : 0x421B1B) : 0x171513;
            g.drawBoxAlpha(controlX, valueY, valueTextW, valueH, valueFill, 218);
            g.drawBoxBorder(controlX, valueTextW, valueY, valueH, focused || hover ? GOLD : 0x625B54);
            final int controlRight = controlX + valueTextW;
            final int arrowX = controlRight - 12;
            final int checkboxX = controlRight - 16;
            final int checkboxY = valueY + (valueH - 12) / 2;
            final int textX = valueX - 1;
            final int textRight = controlRight - (toggle ? 19 : action ? 3 : 15);
            final int textW = Math.max(8, textRight - textX);
            g.drawColoredStringCentered(textX + textW / 2, fit(g, rawValue, textW, 1),
                valueColor(rawValue), 0, 1, textY);
            if (toggle) {
                drawCheckbox(g, checkboxX, checkboxY, 12, active);
            } else if (!action) {
                g.drawString("v", arrowX, textY, GOLD, 1);
            }
            // Clicking the value changes the setting in place without leaving the results.
            addTarget(controlX, valueY, valueTextW, valueH, "setting", hit.row.action, hit.row.label + " - " + hit.row.help);
        }
        final boolean goHover = inBox(goX, valueY, goW, valueH);
        g.drawBoxAlpha(goX, valueY, goW, valueH, goHover ? 0x3A5568 : 0x2A343C, 220);
        g.drawBoxBorder(goX, goW, valueY, valueH, focused || goHover ? GOLD : 0x625B54);
        g.drawColoredStringCentered(goX + goW / 2 - 1, "Go", goHover ? 0xffff00 : 0xD8D0C8, 0, 1, textY);
        addTarget(goX, valueY, goW, valueH, "jump", hit.pageIndex + ":" + hit.row.action, "Jump to " + pageLabel + ": " + hit.row.label);
        // Clicking the label area jumps to the canonical page rather than
        // performing the setting action directly.
        addTarget(x, y, Math.max(8, labelAreaW - 2), h, "jump", hit.pageIndex + ":" + hit.row.action,
            "Jump to " + pageLabel + ": " + hit.row.label);

        // The hover help adds a hint on how Change and Go differ, except for the display-only help
        // row.
        if (hover) frameHelp = pageLabel + " - " + hit.row.label + " - " + hit.row.help
            + (inventoryHelp ? "" : "  |  Change here, or Go to open its settings page.");
    }

    private void drawHighlightedText(final MudClientGraphics g, final String text, final String query,
            final int x, final int y, final int maxW, final int font) {
        if (text == null) return;
        // Matching runs on the fitted text. A match cut off by the ellipsis is drawn plain, and
        // end is clamped in case it runs into the ellipsis.
        final String fitted = fit(g, text, maxW, font);
        final String lowerFitted = fitted.toLowerCase(Locale.ENGLISH);
        // The query must already be lowercase. For "fog" in "Distance Fog", the parts are
        // "Distance " and "Fog" with nothing after.
        final int start = query == null || query.length() == 0 ? -1 : lowerFitted.indexOf(query);
        if (start < 0) {
            g.drawString(fitted, x, y, 0xffffff, font);
            return;
        }

        final int end = Math.min(fitted.length(), start + query.length());
        final String before = fitted.substring(0, start);
        final String match = fitted.substring(start, end);
        final String after = fitted.substring(end);
        int drawX = x;
        if (before.length() > 0) {
            g.drawString(before, drawX, y, 0xffffff, font);
            drawX += g.stringWidth(font, before);
        }
        final int matchW = g.stringWidth(font, match);
        // A 12 pixel band behind the match, aligned to the text baseline at y.
        g.drawBoxAlpha(drawX - 1, y - 10, matchW + 2, 12, 0x5A4A10, 180);
        g.drawString(match, drawX, y, GOLD, font);
        drawX += matchW;
        if (after.length() > 0) g.drawString(after, drawX, y, 0xffffff, font);
    }

    private void drawPanel(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String title) {
        // Panels too small to hold a title strip are skipped entirely.
        if (w < 8 || h < 20) return;
        // In scroll mode, panels wholly outside the area are skipped. Partly visible ones are
        // drawn and cut by the page clip.
        if (pageScrollMax > 0 && (y + h <= pageScrollAreaY || y >= pageScrollAreaY + pageScrollAreaH)) return;
        g.drawBoxAlpha(x, y, w, h, PANEL_GRAY, PANEL_ALPHA);
        g.drawBoxBorder(x, w, y, h, BORDER);
        g.drawBoxAlpha(x + 1, y + 1, w - 2, 17, 0x3A342C, 200);
        g.drawColoredStringCentered(x + w / 2, fit(g, title, w - 8, 1), GOLD, 0, 1, y + 13);
    }

    /** Keeps a selected page title anchored even when internal content has scrolled. */
    private void sealPageTitle(final MudClientGraphics g, final String title,
            final int x, final int y, final int w) {
        // Must run after the content is drawn. The 22 pixel strip sits between the clip top and
        // the scroll area, where scrolled rows would otherwise show under the title.
        g.drawBoxAlpha(x, y, w, 22, PANEL_GRAY, 230);
        drawPageTitle(g, title, x, y, w);
    }

    private void drawRows(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String[] actions, final int count) {
        if (count <= 0) return;
        // Each action owns a fixed slot. h 87 with 5 actions gives 17 pixel slots holding 16 pixel
        // rows, and unavailable actions leave their slot empty.
        final int rowH = Math.max(14, h / count);
        for (int i = 0; i < actions.length && i < count; i++) {
            final Row row = findRow(actions[i]);
            if (row == null || !mc.isSettingsActionAvailable(row.action)) continue;
            final int rowY = y + i * rowH;
            // Rows outside the scroll area are skipped, so they add no focus entries or targets,
            // unless the row is waiting to be scrolled into view after a jump.
            if (pageScrollMax > 0 && !pageRowVisible(rowY, Math.max(14, rowH - 1))
                    && !(pendingHighlightScroll && row.action.equals(highlightAction))) continue;
            drawSettingRow(g, row, x, rowY, w, Math.max(14, rowH - 1));
        }
    }

    private void drawGridRows(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String[] actions, final int columns) {
        // Same slot rule in a grid. 7 actions in 2 columns make 4 rows, and cell width subtracts
        // the 3 pixel gaps.
        final int gap = 3;
        final int cellW = (w - gap * (columns - 1)) / columns;
        final int rows = Math.max(1, (actions.length + columns - 1) / columns);
        final int rowH = Math.max(19, h / rows);
        for (int i = 0; i < actions.length; i++) {
            final Row row = findRow(actions[i]);
            if (row == null || !mc.isSettingsActionAvailable(row.action)) continue;
            final int col = i % columns;
            final int gridRow = i / columns;
            final int rowY = y + gridRow * rowH;
            if (pageScrollMax > 0 && !pageRowVisible(rowY, rowH - 2)) continue;
            drawSettingRow(g, row, x + col * (cellW + gap), rowY, cellW, rowH - 2);
        }
    }

    private void drawSettingRow(final MudClientGraphics g, final Row row, final int x, final int y,
            final int w, final int h) {
        // Rows too small for text are neither drawn nor registered.
        if (w < 24 || h < 14) return;
        // Desktop scale uses a minus/plus stepper instead of a single value control.
        if ("scaling".equals(row.action)) {
            drawScalingRow(g, row, x, y, w, h);
            return;
        }
        final boolean hover = inBox(x, y, w, h);
        final boolean selected = row.action.equals(choiceAction);
        final boolean pressed = hover && mc.currentMouseButtonDown == 1;
        final int focusedItem = focusActions.size();
        focusActions.add(row.action);
        final boolean focused = focusIndex == focusedItem;
        final boolean highlighted = row.action.equals(highlightAction) && System.currentTimeMillis() < highlightUntil;
        // After a jump, the first time the highlighted row is drawn the offset is adjusted to
        // bring it 8 pixels inside the area. The row itself moves next frame. For an area of 100
        // to 293 and a row at 320 with height 16, the offset grows by 336 - 285 = 51.
        if (highlighted && pendingHighlightScroll && pageScrollMax > 0 && pageScrollAreaH > 0) {
            if (y < pageScrollAreaY + 8) {
                pageScrollOffset = clamp(pageScrollOffset - (pageScrollAreaY + 8 - y), 0, pageScrollMax);
            } else if (y + h > pageScrollAreaY + pageScrollAreaH - 8) {
                pageScrollOffset = clamp(pageScrollOffset + (y + h - (pageScrollAreaY + pageScrollAreaH - 8)), 0, pageScrollMax);
            }
            pendingHighlightScroll = false;
        } else if (highlighted && pendingHighlightScroll) {
            pendingHighlightScroll = false;
        }

        final String rawValue = mc.getSettingsActionValue(row.action);
        // Inventory Lock Help is display-only: it gets no arrow and no click target.
        final boolean inventoryHelp = "inventory_lock_help".equals(row.action);
        final boolean toggle = isToggleValue(rawValue);
        final boolean action = isActionRow(row.action, rawValue);
        // Fill priority: pressed, then picker-selected or highlighted, then focused, then hover,
        // then the plain row colour.
        g.drawBoxAlpha(x, y, w, h, pressed ? 0x1E2B35 : selected || highlighted ? 0x314D63 : focused ? 0x3A5568 : hover ? 0x526A7C : ROW_GRAY, pressed ? 224 : selected || highlighted ? 205 : focused ? 198 : hover ? 190 : ROW_ALPHA);
        g.drawBoxBorder(x, w, y, h, selected || highlighted ? GOLD : hover || focused ? GOLD : 0x5C544C);

        final int valueTextW = toggle ? 24 : action ? 12 : 18;
        final int minW = toggle ? 44 : 58;
        // The value box is at least 44 or 58 pixels, fits its text plus room for the checkbox or
        // arrow, and never exceeds 126 pixels or 48% of the row.
        final int valueW = Math.max(minW, Math.min(Math.max(minW, Math.min(126, w * 48 / 100)), g.stringWidth(1, rawValue) + valueTextW));
        final int valueX = x + w - valueW;
        final int controlX = valueX - 3;
        final int labelW = (controlX - x) - 7;
        final boolean search = activeSearchQuery.length() > 0;
        final int labelColor = inventoryHelp ? 0xD2CAC2 : highlighted ? GOLD : 0xffffff;
        if (search) drawHighlightedText(g, row.label, activeSearchQuery, x + 5, y + h / 2 + 5, labelW, 1);
        else g.drawString(fit(g, row.label, labelW, 1),
                x + 5, y + h / 2 + 5, labelColor, 1);

        // Active means valueColor reports the value as on, which colours the fill green and checks
        // the box.
        final boolean activeValue = toggle && valueColor(rawValue) == GREEN;
        final int controlH = Math.max(14, h - 4);
        final int controlY = y + (h - controlH) / 2;
        // Action rows get the blue fill even when their value also counts as a toggle. For
        // example, "Show" is both, so it shows an action fill with a checkbox.
        final int valueFill = action ? 0x344F65 : toggle ? (activeValue ? 0x183A23 : 0x421B1B) : 0x171513;
        g.drawBoxAlpha(controlX, controlY, valueW, controlH, valueFill, 218);
        g.drawBoxBorder(controlX, valueW, controlY, controlH, hover || focused ? GOLD : 0x625B54);
        final int controlRight = controlX + valueW;
        final int arrowX = controlRight - 12;
        final int checkboxX = controlRight - 16;
        final int checkboxY = controlY + (controlH - 12) / 2;
        final int valueTextRight = controlRight - (toggle ? 19 : action ? 3 : 15);
        final int textW = Math.max(8, valueTextRight - valueX);
        final int textY = y + h / 2 + 5;
        g.drawColoredStringCentered(valueX + textW / 2, fit(g, rawValue, textW, 1), valueColor(rawValue), 0, 1, textY);
        if (toggle) {
            drawCheckbox(g, checkboxX, checkboxY, 12, activeValue);
        } else if (!action && !inventoryHelp) {
            g.drawString("v", arrowX, textY, GOLD, 1);
        }
        if (hover) frameHelp = row.label + " - " + row.help;
        // The target covers the whole row, so clicking the label also changes the setting.
        if (!inventoryHelp) addTarget(x, y, w, h, "setting", row.action, row.label + " - " + row.help);
    }

    private void drawScalingRow(final MudClientGraphics g, final Row row, final int x, final int y,
            final int w, final int h) {
        final boolean hover = inBox(x, y, w, h);
        final int focusedItem = focusActions.size();
        focusActions.add(row.action);
        final boolean focused = focusIndex == focusedItem;
        final boolean highlighted = row.action.equals(highlightAction) && System.currentTimeMillis() < highlightUntil;
        g.drawBoxAlpha(x, y, w, h, highlighted || focused ? 0x314D63 : hover ? 0x526A7C : ROW_GRAY, highlighted || focused ? 205 : hover ? 190 : ROW_ALPHA);
        g.drawBoxBorder(x, w, y, h, highlighted || focused ? GOLD : hover ? GOLD : 0x5C544C);
        final int stepW = Math.max(92, Math.min(112, w * 43 / 100));
        final int stepX = x + w - stepW;
        final int valueX = stepX - 3;
        final int textY = y + h / 2 + 5;
        g.drawString(fit(g, row.label, valueX - x - 8, 1),
            x + 5, textY, highlighted ? GOLD : 0xffffff, 1);

        final int valueY = y + 3;
        final int valueH = Math.max(13, h - 6);
        final int minusW = 22;
        // Minus is greyed and gets no target once the scale is at 1.0 or below. Plus always has
        // one.
        final boolean enabled = mudclient.newRenderingScalar > 1.0F;
        g.drawBoxAlpha(valueX, valueY, stepW, valueH, 0x171513, 220);
        g.drawBoxBorder(valueX, stepW, valueY, valueH, hover || focused ? GOLD : 0x625B54);
        g.drawColoredStringCentered(stepX + 8, "-", enabled ? 0xffffff : 0x6E6862, 0, 1, textY);
        g.drawColoredStringCentered(valueX + stepW / 2, mc.getSettingsActionValue("scaling"), GOLD, 0, 1, textY);
        g.drawColoredStringCentered(valueX + stepW - 11, "+", 0xffffff, 0, 1, textY);
        // The stepper sends scaling_down or scaling_up, and activate maps both back to "scaling"
        // for the status line.
        if (enabled) addTarget(valueX, y, minusW, h, "setting", "scaling_down",
                "Decrease Desktop scale");
        addTarget(valueX + stepW - minusW, y, minusW, h, "setting", "scaling_up",
                "Increase Desktop scale");
        if (hover) frameHelp = row.label + " - " + row.help;
    }

    private void drawCheckbox(final MudClientGraphics g, final int x, final int y, final int size,
            final boolean checked) {
        g.drawBoxAlpha(x, y, size, size, 0x090909, 232);
        g.drawBoxBorder(x, size, y, size, checked ? 0xE7D76D : 0xD7D2C8);
        if (!checked)
            return;
        // The tick is seven 2-pixel horizontal segments stepping down and then up.
        g.drawLineHoriz(x + 2, y + 6, 2, GREEN);
        g.drawLineHoriz(x + 3, y + 7, 2, GREEN);
        g.drawLineHoriz(x + 4, y + 8, 2, GREEN);
        g.drawLineHoriz(x + 5, y + 7, 2, GREEN);
        g.drawLineHoriz(x + 6, y + 6, 2, GREEN);
        g.drawLineHoriz(x + 7, y + 5, 2, GREEN);
        g.drawLineHoriz(x + 8, y + 4, 2, GREEN);
    }
    private void drawToolTile(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String label, final String action) {
        // Unavailable tools draw nothing and add no target.
        if (!mc.isSettingsActionAvailable(action)) return;
        final boolean hover = inBox(x, y, w, h);
        final boolean pressed = hover && mc.currentMouseButtonDown == 1;
        g.drawBoxAlpha(x, y, w, h, pressed ? 0x1E2B35 : hover ? 0x526A7C : ROW_GRAY, pressed ? 225 : hover ? 182 : ROW_ALPHA);
        g.drawBoxBorder(x, w, y, h, hover ? GOLD : 0x6A6057);
        final String[] lines = quickToolLabelLines(g, label, Math.max(24, w - 8), action);
        // The icon sits higher when the caption needs two lines, with a 12 pixel minimum offset
        // from the tile top.
        final int iconY = y + Math.max(12, (h - (lines.length > 1 ? 22 : 12)) / 2 - (h < 44 ? 0 : 2));
        drawToolIcon(g, x + w / 2, iconY, action);
        final int textColor = hover ? 0xffff00 : 0xffffff;
        if (lines.length > 1) {
            // Inside this branch the expression is always 4: the second caption line sits 4 pixels
            // above the tile edge and the first 11 pixels higher.
            final int bottom = y + h - Math.max(4, lines.length > 1 ? 4 : 6);
            g.drawColoredStringCentered(x + w / 2, lines[0], textColor,
                0, 0, bottom - 11);
            g.drawColoredStringCentered(x + w / 2, lines[1], textColor,
                0, 0, bottom);
        } else {
            g.drawColoredStringCentered(x + w / 2, lines[0], textColor,
                0, 1, y + h - Math.max(4, lines.length > 1 ? 4 : 6));
        }
        // settingHelp uses the Row help when the action is in the catalogue; otherwise it uses the
        // label plus toolHelp.
        addTarget(x, y, w, h, "setting", action,
            settingHelp(action, label + " - " + toolHelp(action)));
    }

    private String[] quickToolLabelLines(final MudClientGraphics g, final String label, final int maxWidth,
            final String action) {
        String[] options = null;
        for (int i = 0; i < QUICK_TOOL_ACTIONS.length; i++) {
            if (QUICK_TOOL_ACTIONS[i].equals(action)) {
                options = QUICK_TOOL_LABEL_ALIASES[i];
                break;
            }
        }
        if (options == null) options = new String[] {label};
        // Order of attempts: any alias on one line in font 1, then the primary label split at its
        // last space into two font 0 lines, then any alias in font 0, then a truncated shortest
        // alias.
        for (final String option : options) {
            if (g.stringWidth(1, option) <= maxWidth)
                return new String[] {option};
        }
        final String option = options[0];
        final int split = option.lastIndexOf(' ');
        // The split needs a space with text on both sides, so "Collections" never splits while
        // "World Map" can.
        if (split > 0 && split < option.length() - 1) {
            final String first = option.substring(0, split);
            final String second = option.substring(split + 1);
            if (g.stringWidth(0, first) <= maxWidth
                    && g.stringWidth(0, second) <= maxWidth)
                return new String[] {first, second};
        }
        for (final String candidate : options) {
            if (g.stringWidth(0, candidate) <= maxWidth)
                return new String[] {candidate};
        }
        // Fall back to fitting the last alias.
        return new String[] {fit(g, options[options.length - 1], maxWidth, 0)};
    }

    /**
     * Each icon is built from boxes and lines around the tile centre. Unknown actions get a plain
     * square.
     */
    private void drawToolIcon(final MudClientGraphics g, final int cx, final int cy, final String action) {
        if ("open_collections".equals(action)) {
            g.drawBox(cx - 10, cy - 8, 18, 16, 0x7B3F2D);
            g.drawBoxBorder(cx - 10, 18, cy - 8, 16, 0x2A1710);
            g.drawLineVert(cx - 5, cy - 7, 0xD9B36F, 14);
            g.drawBox(cx - 2, cy - 5, 3, 3, 0xE4B936);
            g.drawBox(cx + 3, cy - 5, 3, 3, 0xE4B936);
            g.drawBox(cx - 2, cy, 3, 3, 0x9CA4AB);
            g.drawBox(cx + 3, cy, 3, 3, 0x9CA4AB);
        } else if ("open_milestones".equals(action)) {
            g.drawLineHoriz(cx - 11, cy + 7, 22, 0x6E665F);
            g.drawLineHoriz(cx - 8, cy + 4, 16, 0x6E665F);
            g.drawBox(cx - 4, cy - 8, 8, 11, 0xE4B936);
            g.drawBoxBorder(cx - 4, 8, cy - 8, 11, 0x675128);
            g.drawBox(cx - 1, cy - 5, 2, 2, 0xFFF09A);
            g.drawLineVert(cx, cy + 3, 0xD9C28A, 6);
        } else if ("open_lottery".equals(action)) {
            g.drawBox(cx - 10, cy - 7, 20, 14, 0xD9C28A);
            g.drawBoxBorder(cx - 10, 20, cy - 7, 14, 0x675128);
            g.drawLineVert(cx - 4, cy - 6, 0x8B6D32, 12);
            g.drawLineVert(cx + 4, cy - 6, 0x8B6D32, 12);
            g.drawBox(cx + 6, cy - 4, 5, 5, 0xE4B936);
            g.drawBox(cx + 7, cy - 5, 3, 1, 0xFFF09A);
        } else if ("open_highscores".equals(action)) {
            g.drawBox(cx - 8, cy + 1, 4, 9, 0xE05252);
            g.drawBox(cx - 2, cy - 7, 4, 17, 0x62D462);
            g.drawBox(cx + 4, cy - 3, 4, 13, 0x6983EA);
        } else if ("open_npc_database".equals(action)) {
            g.drawBox(cx - 10, cy - 8, 10, 3, 0x4A2D18); // hair
            g.drawBox(cx - 9, cy - 5, 8, 8, 0xD3A06B); // face
            g.drawBox(cx - 8, cy - 3, 2, 2, 0x17120E); // left eye
            g.drawBox(cx - 4, cy - 3, 2, 2, 0x17120E); // right eye
            g.drawBox(cx - 10, cy + 3, 10, 5, 0x416A39); // jaw
            // Data card
            g.drawBox(cx + 2, cy - 8, 8, 16, 0xD8CDAA);
            g.drawBoxBorder(cx + 2, 8, cy - 8, 16, 0x5B4A32);
            g.drawLineHoriz(cx + 4, cy - 4, 4, 0x5B4A32);
            g.drawLineHoriz(cx + 4, cy, 4, 0x5B4A32);
            g.drawLineHoriz(cx + 4, cy + 4, 4, 0x5B4A32);
        } else if ("open_world_map".equals(action)) {
            g.drawBox(cx - 10, cy - 7, 20, 14, 0xD7C67F);
            g.drawLineVert(cx - 4, cy - 6, 0x4A7638, 12);
            g.drawLineVert(cx + 4, cy - 6, 0x4A7638, 12);
            g.drawLineHoriz(cx - 9, cy, 18, 0x4A7638);
        } else if ("open_ground_filter".equals(action)) {
            g.drawLineHoriz(cx - 11, cy + 7, 10, 0x765233);
            g.drawBox(cx - 9, cy + 1, 5, 5, 0xE4B936);
            g.drawBox(cx - 8, cy, 3, 1, 0xFFF09A);
            for (int i = 0; i < 5; i++) {
                g.drawLineHoriz(cx + 1 + i, cy - 8 + i, 11 - i * 2, 0xD5D9D2);
            }
            g.drawLineVert(cx + 6, cy - 3, 0xD5D9D2, 8);
        } else if ("items_on_death".equals(action)) {
            g.drawSprite(g.spriteSelect(EntityHandler.GUIPARTS.SKULL.getDef()), cx - 9, cy - 9, 18, 18, 5924);
        } else {
            g.drawBox(cx - 6, cy - 6, 12, 12, 0x9CA4AB);
            g.drawBox(cx - 2, cy - 2, 4, 4, 0x2D3338);
        }
    }

    private void drawActionButton(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String label, final String action, final boolean danger) {
        // Unavailable actions draw as disabled buttons with no target, so they cannot be clicked.
        final boolean available = mc.isSettingsActionAvailable(action);
        drawButton(g, x, y, w, h, label, available && inBox(x, y, w, h), available, danger);
        if (available) addTarget(x, y, w, h, "setting", action, settingHelp(action, label));
    }

    private void drawNote(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String text) {
        // Notes shorter than 16 pixels are skipped. Otherwise the line count is (h - 8) / 12, so h
        // 36 allows 2 lines.
        if (h < 16) return;
        g.drawBoxAlpha(x, y, w, h, 0x302D2A, 104);
        g.drawBoxBorder(x, w, y, h, 0x5B534B);
        drawWrapped(g, text, x + 8, y + Math.min(22, h / 2 + 4), w - 16, Math.max(1, (h - 8) / 12), 0xE4DDD6);
    }

    private void handleClick() {
        // Only click value 1 is handled. When nothing is clicked, the drag suppression flags are
        // cleared once the button is up and no drag is running.
        if (mc.mouseButtonClick != 1) {
            if (mc.currentMouseButtonDown == 0 && !quickToolsDragging && !pageDragging) {
                quickToolsSuppressClick = false;
                pageSuppressClick = false;
            }
            return;
        }
        // The click produced by releasing a drag is eaten here.
        if (quickToolsSuppressClick || pageSuppressClick) {
            quickToolsSuppressClick = false;
            pageSuppressClick = false;
            consume();
            return;
        }
        // While the prompt is up, only its two buttons respond, and any other click is swallowed
        // with the prompt still open.
        if (resetPrompt != 0) {
            for (int i = hitTargets.size() - 1; i >= 0; i--) {
                final HitTarget target = hitTargets.get(i);
                if (!inBox(target.x, target.y, target.w, target.h)) continue;
                if ("reset_confirm".equals(target.type)) {
                    applyPendingReset();
                    consume();
                    return;
                }
                if ("reset_cancel".equals(target.type)) {
                    resetPrompt = 0;
                    confirmReset = false;
                    status = "Reset cancelled.";
                    consume();
                    return;
                }
            }
            consume();
            return;
        }
        if (choiceAction != null) {
            for (int i = hitTargets.size() - 1; i >= 0; i--) {
                final HitTarget target = hitTargets.get(i);
                if (!inBox(target.x, target.y, target.w, target.h)) continue;
                if ("choice_value".equals(target.type)) {
                    // Resolution options carry text values. The picker is closed and this frame's
                    // targets dropped before the client applies the resolution.
                    if ("game_resolution".equals(choiceAction)) {
                        choiceAction = null;
                        hitTargets.clear();
                        consume();
                        mc.setGameResolution(target.value);
                        // The value is part of the searchable text, so the search cache is
                        // invalidated.
                        settingsValueRevision++;
                        cachedHitsQuery = null;
                        status = "Game Resolution: " + mc.getSettingsActionValue("game_resolution");
                        return;
                    }
                    // Every other picker value is a delay in milliseconds, as written by
                    // drawChoicePicker.
                    final int delay = Integer.parseInt(target.value);
                    mc.setRightClickMenuDelayMillis(delay);
                    settingsValueRevision++;
                    cachedHitsQuery = null;
                    status = "Action Menu Delay: " + delay + " ms";
                    choiceAction = null;
                    consume();
                    return;
                }
                if ("choice_close".equals(target.type)) {
                    choiceAction = null;
                    status = "Selection closed without changing the setting.";
                    consume();
                    return;
                }
            }
            // A click anywhere outside the picker's targets closes it without a change.
            choiceAction = null;
            status = "Selection closed without changing the setting.";
            consume();
            return;
        }
        // The search box is checked before page targets, and on Android it also brings up the
        // keyboard.
        if (inBox(searchInputX, searchInputY, searchInputW, 21)) {
            searchPanel.setFocus(searchControl);
            if (Config.isAndroid() && mudclient.clientPort != null) mudclient.clientPort.drawKeyboard();
            consume();
            return;
        }
        // The reverse scan makes the most recently drawn target under the pointer win, and only
        // that one acts.
        for (int i = hitTargets.size() - 1; i >= 0; i--) {
            final HitTarget target = hitTargets.get(i);
            if (!inBox(target.x, target.y, target.w, target.h)) continue;
            if ("close".equals(target.type)) close();
            else if ("page".equals(target.type)) {
                // Switching pages clears scroll, focus and any pending reset.
                page = Integer.parseInt(target.value);
                searchPage = 0;
                confirmReset = false;
                resetPrompt = 0;
                pageScrollOffset = 0;
                focusIndex = -1;
                status = PAGE_LABELS[page] + " settings";
            } else if ("reset".equals(target.type)) {
                // Opens the confirmation only; applyPendingReset does the work.
                resetPrompt = "all".equals(target.value) ? 2 : 1;
                confirmReset = true;
                status = resetPrompt == 2
                    ? "Confirm Reset All? Android settings stay unchanged."
                    : "Confirm reset of " + PAGE_LABELS[page] + " defaults?";
            } else if ("jump".equals(target.type)) jumpToSetting(target.value);
            else if ("prev".equals(target.type)) searchPage--;
            else if ("next".equals(target.type)) searchPage++;
            else if ("setting".equals(target.type)) activate(target.value);
            consume();
            return;
        }
        // A click that hits nothing still gets consumed, so while the window is open clicks never
        // reach the game.
        confirmReset = false;
        consume();
    }

    private void drawResetPrompt(final MudClientGraphics g) {
        // Centred in the window, at most 320 pixels wide. Its targets are added after the page, so
        // they are found first.
        final int w = Math.min(320, width - 24);
        final int h = 98;
        final int px = x + (width - w) / 2;
        final int py = y + (height - h) / 2;
        g.drawBoxAlpha(px, py, w, h, 0x171513, 230);
        g.drawBoxBorder(px, w, py, h, GOLD);
        g.drawBoxAlpha(px + 1, py + 1, w - 2, 24, BLUE, 242);
        g.drawString(resetPrompt == 2 ? "Confirm Reset All" : "Confirm Reset", px + 8, py + 17, 0xffffff, 1);
        g.drawString(fit(g, resetPrompt == 2
            ? "Restore every category except protected Android settings."
            : "Restore " + PAGE_LABELS[page] + " to its defined defaults.", w - 16, 0), px + 8, py + 42, 0xE4DDD6, 0);
        final int buttonW = 90;
        drawButton(g, px + w / 2 - buttonW - 6, py + 64, buttonW, 24, "Confirm Reset", inBox(px + w / 2 - buttonW - 6, py + 64, buttonW, 24), true, true);
        addTarget(px + w / 2 - buttonW - 6, py + 64, buttonW, 24, "reset_confirm", "", "Apply the confirmed reset");
        drawButton(g, px + w / 2 + 6, py + 64, buttonW, 24, "Cancel", inBox(px + w / 2 + 6, py + 64, buttonW, 24), true, false);
        addTarget(px + w / 2 + 6, py + 64, buttonW, 24, "reset_cancel", "", "Cancel without changing settings");
    }

    private void applyPendingReset() {
        if (resetPrompt == 2) {
            // Category keys come from pageKey: "XP & Overlays" becomes "xp_overlays".
            mc.resetAllSettingsCategoriesExceptAndroid();
            status = "All settings restored. Android controls were not changed.";
        } else if (resetPrompt == 1) {
            mc.resetSettingsCategory(pageKey(page));
            status = PAGE_LABELS[page] + " defaults restored.";
        }
        // A reset can change many values at once, so the search cache is invalidated.
        settingsValueRevision++;
        cachedHitsQuery = null;
        resetPrompt = 0;
        confirmReset = false;
    }

    /** Jumps to a result. The setting remains intact until the player explicitly clicks it. */
    private void jumpToSetting(final String packedTarget) {
        // The packed form is "page:action". A missing colon, or one in first place, makes the jump
        // a no-op.
        final int colon = packedTarget.indexOf(':');
        if (colon <= 0) return;
        final String action = packedTarget.substring(colon + 1);
        final int canonical = canonicalPageFor(action);
        int targetPage;
        // The canonical page wins over the page in the packed text, which is only used when the
        // action has none.
        if (canonical >= 0) targetPage = canonical;
        else {
            try {
                targetPage = Integer.parseInt(packedTarget.substring(0, colon));
            } catch (final NumberFormatException invalidPage) {
                return;
            }
        }
        // A jump to the Android page lands on Home on desktop.
        page = targetPage == 6 && !Config.isAndroid() ? 0 : targetPage;
        pageScrollOffset = 0;
        // drawSettingRow scrolls the highlighted row into view on its next draw and then clears
        // this flag.
        pendingHighlightScroll = true;
        searchPage = 0;
        // The search is cleared so the target page, not the results, is drawn, and the row is
        // highlighted for four seconds.
        setSearch("");
        if (searchPanel != null) searchPanel.setFocus(-1);
        highlightAction = action;
        highlightUntil = System.currentTimeMillis() + 4000L;
        focusIndex = -1;
        status = "Jumped to " + PAGE_LABELS[page] + ": "
            + (findRow(action) == null ? action : findRow(action).label);
    }

    private void activate(final String action) {
        // These two open a picker instead of acting: the delay always, and resolution only on
        // Android. On desktop game_resolution goes straight to the client.
        if ("android_hold".equals(action)
                || ("game_resolution".equals(action) && Config.isAndroid())) {
            choiceAction = action;
            status = "game_resolution".equals(action)
                ? "Choose the game resolution. Classic 512x346 is always available."
                : "Choose how quickly a press opens the right-click action menu.";
            confirmReset = false;
            if (searchPanel != null) searchPanel.setFocus(-1);
            if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) {
                mudclient.clientPort.closeKeyboard();
            }
            return;
        }
        // The client applies the action, then the status line reads back the value it now reports.
        mc.activateSettingsAction(action);
        settingsValueRevision++;
        cachedHitsQuery = null;
        final String valueAction = "scaling_down".equals(action) || "scaling_up".equals(action)
            ? "scaling" : action;
        final Row row = findRow(valueAction);
        status = (row == null ? valueAction : row.label) + ": " + mc.getSettingsActionValue(valueAction);
        confirmReset = false;
        // Opening another tool hides the window by clearing visible directly, without close(), so
        // page and scroll state stay as they were.
        if (isChildAction(action)) visible = false;
    }

    private boolean isChildAction(final String action) {
        // Actions that open another screen, including anything starting with "open_".
        return action.startsWith("open_") || "items_on_death".equals(action) || "report_abuse".equals(action)
            || "support_hub".equals(action) || "account_portal".equals(action)
            || "xp_selected_skill".equals(action)
            || "online_players".equals(action)
            || "show_fight_arena_timer".equals(action)
            || "reset_fight_arena_timer".equals(action);
    }

    private boolean isActionRow(final String action, final String rawValue) {
        // An action row is also recognised by its value text. A row whose value reads "View" gets
        // the action style even when its key is not listed.
        return isChildAction(action) || "logout".equals(action) || "leave_party".equals(action) || "xp_reset".equals(action)
            || "Open".equalsIgnoreCase(rawValue) || "View".equalsIgnoreCase(rawValue)
            || "Reset".equalsIgnoreCase(rawValue) || "Show".equalsIgnoreCase(rawValue);
    }

    private boolean isToggleValue(final String rawValue) {
        // Exact words only. "Friends" or "Automatic" are not toggles and show a dropdown arrow
        // instead of a checkbox.
        final String lower = rawValue.toLowerCase(Locale.ENGLISH);
        return "on".equals(lower) || "off".equals(lower) || "yes".equals(lower) || "no".equals(lower)
            || "enabled".equals(lower) || "disabled".equals(lower) || "show".equals(lower)
            || "hide".equals(lower) || "shown".equals(lower) || "hidden".equals(lower)
            || "receive".equals(lower) || "block".equals(lower);
    }

    private int valueColor(final String value) {
        // Substring tests with the off-like words first. "Off", "Hidden" and "Unavailable" are
        // red, "Shown", "Instant" and "Crisp" green, and "Classic" gold.
        final String lower = value.toLowerCase(Locale.ENGLISH);
        if (lower.contains("off") || lower.contains("never") || lower.contains("block") || lower.contains("hidden")
                || lower.contains("disabled") || "no".equals(lower) || lower.contains("unavailable")) return 0xFF5B50;
        if (lower.contains("on") || lower.contains("show") || lower.contains("shown") || lower.contains("receive")
                || lower.contains("instant") || lower.contains("crisp") || lower.contains("enabled") || "yes".equals(lower)) return GREEN;
        return GOLD;
    }

    private Row findRow(final String action) {
        // Linear scan that returns the first copy in page order, or null. The action must be
        // non-null.
        for (final Row[] pageRows : PAGE_ROWS)
            for (final Row row : pageRows) if (action.equals(row.action)) return row;
        return null;
    }

    private List<Row> filteredRows(final String query) {
        final List<Row> matches = new ArrayList<Row>();
        // Same search and order as filteredHits, keeping only the rows.
        for (final SearchHit hit : filteredHits(query)) matches.add(hit.row);
        return matches;
    }

    private List<SearchHit> filteredHits(final String query) {
        // A cached result is reused only for the same query and the same revision, so a value
        // change always forces a re-scan.
        if (query != null && query.equals(cachedHitsQuery) && cachedHits != null
            && cachedHitsRevision == settingsValueRevision) return cachedHits;
        final List<SearchHit> matches = new ArrayList<SearchHit>();
        final Set<String> seen = new LinkedHashSet<String>();
        for (int pageIndex = 0; pageIndex < PAGE_ROWS.length; pageIndex++) {
            if (pageIndex == 6 && !Config.isAndroid()) continue; // Android-only controls are hidden on desktop
            for (final Row row : PAGE_ROWS[pageIndex]) {
                // Each action appears at most once. A copy that fails to match is removed from
                // seen, so a later copy with different help can still match. "here" matches the
                // Gameplay ground-filter row but not the Home copy.
                if (!mc.isSettingsActionAvailable(row.action) || !seen.add(row.action)) continue;
                final int canonicalPage = canonicalPageFor(row.action);
                // Search jumps directly to the setting's canonical page.
                final int targetPage = canonicalPage >= 0 ? canonicalPage : pageIndex;
                final int safeTargetPage = targetPage == 6 && !Config.isAndroid() ? 0 : targetPage;
                final String pageLabel = PAGE_LABELS[safeTargetPage];
                final String normalizedCurrentValue = mc.getSettingsActionValue(row.action);
                // The searchable text includes the target page name and the current value, so
                // "off" finds every setting currently off and "display" finds every Display row.
                final String searchable = (row.label + " " + row.help + " " + pageLabel + " "
                    + normalizedCurrentValue).toLowerCase(Locale.ENGLISH);
                if (searchable.contains(query)) {
                    matches.add(new SearchHit(row, safeTargetPage));
                } else {
                    seen.remove(row.action);
                }
            }
        }
        cachedHitsQuery = query;
        cachedHitsRevision = settingsValueRevision;
        cachedHits = matches;
        return matches;
    }

    private String toolHelp(final String action) {
        // Descriptions for quick tools, used only when the action has no catalogue row.
        if ("open_collections".equals(action))
            return "Open your personal collection log";
        if ("open_milestones".equals(action))
            return "Open the server milestone records";
        if ("open_highscores".equals(action))
            return "Ranks and player profiles";
        if ("open_npc_database".equals(action))
            return "Spawned NPC stats and configured drops";
        if ("open_world_map".equals(action))
            return "World locations and routes";
        if ("open_ground_filter".equals(action))
            return "Type an item or NPC name; drops start ON";
        if ("items_on_death".equals(action))
            return "Preview the items you would keep and lose if you died now";
        return "Open this tool";
    }

    private String settingHelp(final String action, final String fallback) {
        // Catalogue help takes precedence over the caller's fallback text.
        final Row row = findRow(action);
        return row == null ? fallback : row.label + " - " + row.help;
    }

    /** Restarts long footer text with a brief readable pause, then scrolls it as a marquee. */
    private String scrollingFooterText(final MudClientGraphics g, final String text, final int maxWidth) {
        if (text == null || text.length() == 0) return "";
        // A new message restarts the timer, so every message first shows its start.
        if (!text.equals(footerMessage)) {
            footerMessage = text;
            footerMessageStartedAt = System.currentTimeMillis();
        }
        // Text that fits is returned unchanged, and during the delay it is shown truncated.
        if (g.stringWidth(0, text) <= maxWidth) return text;
        final long elapsed = System.currentTimeMillis() - footerMessageStartedAt;
        if (elapsed <= FOOTER_SCROLL_DELAY_MS) return fit(g, text, maxWidth, 0);
        // The text is doubled with a five-space gap so a window starting anywhere in the first
        // copy still has text after it. A 40 character message cycles every 45 steps: 2550 ms
        // after a change the step is (2550 - 1200) / 135 = 10.
        final String marquee = text + "     " + text;
        final int step = (int) ((elapsed - FOOTER_SCROLL_DELAY_MS) / FOOTER_SCROLL_STEP_MS % (text.length() + 5));
        return fit(g, marquee.substring(step), maxWidth, 0);
    }

    private void drawWrapped(final MudClientGraphics g, final String text, final int x, final int y,
            final int width, final int maxLines, final int color) {
        // Greedy wrap with 12 pixel lines. A single word wider than the width keeps its own line,
        // and words past maxLines are dropped.
        final String[] words = text.split(" ");
        int line = 0;
        String current = "";
        for (int i = 0; i < words.length && line < maxLines; i++) {
            final String candidate = current.length() == 0 ? words[i] : current + " " + words[i];
            if (g.stringWidth(0, candidate) > width && current.length() > 0) {
                g.drawString(current, x, y + line * 12, color, 0);
                line++;
                current = words[i];
            } else {
                current = candidate;
            }
        }
        // Only the last line is truncated to fit; earlier lines are drawn as built.
        if (current.length() > 0 && line < maxLines) {
            g.drawString(fit(g, current, width, 0), x, y + line * 12, color, 0);
        }
    }

    private void drawChoicePicker(final MudClientGraphics g) {
        if ("game_resolution".equals(choiceAction)) {
            drawResolutionChoicePicker(g);
            return;
        }
        // Any other picker key is cleared, so an unknown choice never blocks input.
        if (!"android_hold".equals(choiceAction)) {
            choiceAction = null;
            return;
        }
        final int[] options = mc.getRightClickMenuDelayOptions();
        // Three columns when the window is at least 320 wide; 7 options then make 3 rows and a
        // height of 78 + 3 × 25 = 153.
        final int columns = width >= 320 ? 3 : 2;
        final int rows = (options.length + columns - 1) / columns;
        final int gap = columns == 3 ? 3 : 1;
        final int cellH = columns == 3 ? 22 : 17;
        choiceW = Math.min(width - 24, columns * 92 + (columns - 1) * gap + 16);
        choiceH = 52 + 26 + rows * (cellH + gap);
        choiceX = x + (width - choiceW) / 2;
        choiceY = y + (height - choiceH) / 2;
        // The picker is kept inside the game surface even if the window is larger.
        choiceX = clamp(choiceX, 0, Math.max(0, lastWidth - choiceW));
        choiceY = clamp(choiceY, 0, Math.max(0, lastHeight - choiceH));
        g.drawBoxAlpha(choiceX, choiceY, choiceW, choiceH, 0x171513, 224);
        g.drawBoxBorder(choiceX, choiceW, choiceY, choiceH, GOLD);
        g.drawBoxAlpha(choiceX + 1, choiceY + 1, choiceW - 2, 26, BLUE, 242);
        g.drawString("Action Menu Delay", choiceX + 8, choiceY + 18, 0xffffff, 1);
        final boolean closeHover = inBox(choiceX + choiceW - 48, choiceY, 48, 27);
        g.drawBox(choiceX + choiceW - 48, choiceY, 48, 27, closeHover ? 0xD22A2A : RED);
        g.drawColoredStringCentered(choiceX + choiceW - 24, "Close", 0xffffff, 0,
                1, choiceY + 18);
        addTarget(choiceX + choiceW - 48, choiceY, 48, 27, "choice_close", "", "Close without changing");
        g.drawString(fit(g, "Hold time before the action menu opens.", choiceW - 16, 0),
                choiceX + 8, choiceY + 41, 0xffffff, 0);
        g.drawString(fit(g, "100 ms is fastest; 150 ms is the balanced default.", choiceW - 16, 0),
                choiceX + 8, choiceY + 55, 0xD8D0C8, 0);
        final int listX = choiceX + 8;
        final int listY = choiceY + 66;
        final int cellW = (choiceW - 16 - gap * (columns - 1)) / columns;
        final int current = mc.getRightClickMenuDelayMillis();
        for (int i = 0; i < options.length; i++) {
            final int col = i % columns;
            final int row = i / columns;
            final int cx = listX + col * (cellW + gap);
            final int cy = listY + row * (cellH + gap);
            // The current delay is outlined green. Each option target carries its delay as text,
            // parsed back in handleClick.
            final boolean selected = options[i] == current;
            final boolean hover = inBox(cx, cy, cellW, cellH);
            g.drawBoxAlpha(cx, cy, cellW, cellH, selected ? 0x1E5A2D : hover ? 0x3E617C : 0x302D2A, selected ? 235 : hover ? 224 : 205);
            g.drawBoxBorder(cx, cellW, cy, cellH, selected ? GREEN : hover ? GOLD : 0x746B62);
            g.drawColoredStringCentered(cx + cellW / 2, options[i] + " ms", selected ? 0xffffff : 0xE6DED6,
                    0, 1, cy + cellH / 2 + 5);
            addTarget(cx, cy, cellW, cellH, "choice_value", String.valueOf(options[i]),
                    "Set right-click menu delay to " + options[i] + " milliseconds");
        }
    }

    private void drawResolutionChoicePicker(final MudClientGraphics g) {
        final String[] options = mc.getGameResolutionOptions();
        // Three 122-pixel columns from a window width of 430, otherwise two, with height 64 plus
        // 25 per row.
        final int columns = width >= 430 ? 3 : 2;
        final int rows = (options.length + columns - 1) / columns;
        final int gap = 3;
        final int cellH = 22;
        choiceW = Math.min(width - 24, columns * 122 + gap * (columns - 1) + 16);
        choiceH = 64 + rows * (cellH + gap);
        choiceX = clamp(x + (width - choiceW) / 2, 0, Math.max(0, lastWidth - choiceW));
        choiceY = clamp(y + (height - choiceH) / 2, 0, Math.max(0, lastHeight - choiceH));

        g.drawBoxAlpha(choiceX, choiceY, choiceW, choiceH, 0x171513, 224);
        g.drawBoxBorder(choiceX, choiceW, choiceY, choiceH, GOLD);
        g.drawBoxAlpha(choiceX + 1, choiceY + 1, choiceW - 2, 26, BLUE, 242);
        g.drawString("Game Resolution", choiceX + 8, choiceY + 18, 0xffffff, 1);
        final boolean closeHover = inBox(choiceX + choiceW - 48, choiceY, 48, 27);
        g.drawBox(choiceX + choiceW - 48, choiceY, 48, 27, closeHover ? 0xD22A2A : RED);
        g.drawColoredStringCentered(choiceX + choiceW - 24, "Close", 0xffffff,
            0, 1, choiceY + 18);
        addTarget(choiceX + choiceW - 48, choiceY, 48, 27, "choice_close", "",
            "Close without changing");
        g.drawString(fit(g, "Choose a size; Classic is the original 512x346 view.", choiceW - 16,
            0), choiceX + 8, choiceY + 43, 0xffffff, 0);

        final int listX = choiceX + 8;
        final int listY = choiceY + 52;
        final int cellW = (choiceW - 16 - gap * (columns - 1)) / columns;
        final String current = mc.getSettingsActionValue("game_resolution");
        for (int i = 0; i < options.length; i++) {
            final int col = i % columns;
            final int row = i / columns;
            final int cx = listX + col * (cellW + gap);
            final int cy = listY + row * (cellH + gap);
            // Matched case-insensitively against the reported current value, and each target
            // carries the option text for setGameResolution.
            final boolean selected = options[i].equalsIgnoreCase(current);
            final boolean hover = inBox(cx, cy, cellW, cellH);
            g.drawBoxAlpha(cx, cy, cellW, cellH, selected ? 0x1E5A2D
                : hover ? 0x3E617C : 0x302D2A, selected ? 235 : hover ? 224 : 205);
            g.drawBoxBorder(cx, cellW, cy, cellH, selected ? GREEN
                : hover ? GOLD : 0x746B62);
            g.drawColoredStringCentered(cx + cellW / 2, fit(g, options[i], cellW - 6, 1),
                selected ? 0xffffff : 0xE6DED6, 0, 1,
                cy + 16);
            addTarget(cx, cy, cellW, cellH, "choice_value", options[i],
                "Set game resolution to " + options[i]);
        }
    }

    private void drawButton(final MudClientGraphics g, final int x, final int y, final int w, final int h,
            final String label, final boolean hover, final boolean enabled, final boolean danger) {
        // Disabled buttons are grey whatever the hover. Danger buttons are red, and others blue.
        g.drawBox(x, y, w, h, !enabled ? 0x2A2826 : danger ? (hover ? 0xA92424 : 0x791515) : hover ? 0x416B8A : 0x35536C);
        g.drawBoxBorder(x, w, y, h, enabled ? hover ? GOLD : 0x8A9CA7 : 0x4F4A46);
        g.drawColoredStringCentered(x + w / 2, fit(g, label, w - 6, 1),
                enabled ? 0xffffff : 0x7A746F, 0, 1, y + h / 2 + 5);
    }

    private void addTarget(final int x, final int y, final int w, final int h, final String type,
            final String value, final String help) {
        // In scroll mode, content targets are clipped to the visible area; window chrome, pickers
        // and prompts are left whole. An area of 100 to 293 cuts a row at 290 with height 16 to 3
        // pixels, and a row wholly outside gets no target.
        int targetX = x, targetY = y, targetW = w, targetH = h;
        // Clip targets inside a scrolled page to the visible scroll area.
        if (pageScrollMax > 0 && pageScrollAreaH > 0 && !"page".equals(type) && !"close".equals(type)
                && !"reset".equals(type) && !"choice_close".equals(type) && !"choice_value".equals(type)
                && !"reset_confirm".equals(type) && !"reset_cancel".equals(type)) {
            final int top = Math.max(y, pageScrollAreaY), bottom = Math.min(y + h, pageScrollAreaY + pageScrollAreaH);
            final int left = Math.max(x, pageScrollAreaX), right = Math.min(x + w, pageScrollAreaX + pageScrollAreaW);
            if (bottom <= top || right <= left) return;
            targetX = left; targetY = top; targetW = right - left; targetH = bottom - top;
        }
        hitTargets.add(new HitTarget(targetX, targetY, targetW, targetH, type, value, help));
        // The help of the last target under the pointer becomes the frame's help text.
        if (inBox(targetX, targetY, targetW, targetH) && help != null && help.length() > 0) frameHelp = help;
    }

    private boolean inBox(final int x, final int y, final int w, final int h) {
        // Half-open test: a 10 pixel box at x 5 contains 5 through 14.
        return mc.mouseX >= x && mc.mouseX < x + w && mc.mouseY >= y && mc.mouseY < y + h;
    }

    private int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void consume() {
        // Clears the click. On Android the button state is also dropped, so the client does not
        // see a press continuing.
        mc.setMouseClick(0);
        if (Config.isAndroid()) {
            mc.lastMouseButtonDown = 0;
        }
    }

    /** Consumes the opening click and, on Android, also resets the live pointer state. */
    private void retireOpeningTouch() {
        consume();
        if (Config.isAndroid()) {
            // On Android a held touch is also released, so a finger still down does not start a
            // drag or press in the window.
            mc.currentMouseButtonDown = 0;
            if (mudclient.clientPort != null) {
                mudclient.clientPort.resetPointerInputForModalTransition();
            }
        }
    }

    private void ensureLayout() {
        // Only a change in surface size triggers a rebuild.
        if (lastWidth != mc.getGameWidth() || lastHeight != mc.getGameHeight()) {
            rebuildLayout();
        }
    }

    private void rebuildLayout() {
        // The panel is rebuilt from scratch, so the current text and focus are saved first and
        // restored afterwards.
        final String oldText = searchText();
        final boolean focused = hasTextFocus();
        lastWidth = mc.getGameWidth();
        lastHeight = mc.getGameHeight();
        // Wide needs 14 spare pixels each way: 620 by 363 requires a surface of at least 634 by
        // 377, and never on Android.
        final boolean wideScreen = !Config.isAndroid() && lastWidth >= WIDE_WIDTH + 14
            && lastHeight >= WIDE_HEIGHT + 14;
        final int clientSideMargin = 4;
        final int clientVerticalMargin = 6;
        final int availableW = Math.max(280, lastWidth - clientSideMargin * 2);
        final int availableH = Math.max(220, lastHeight - clientVerticalMargin * 2);
        // A 512 by 346 surface gives 500 by 283 at x 6 and y 25, and 800 by 600 on desktop gives
        // 620 by 363 at x 90 and y 112.
        width = Math.min(wideScreen ? WIDE_WIDTH : COMPACT_WIDTH, availableW);
        height = Math.min(wideScreen ? WIDE_HEIGHT : COMPACT_HEIGHT, availableH);
        x = Math.max(0, Math.min(lastWidth - width, (lastWidth - width) / 2));
        // The extra 12 in the centring raises the window 6 pixels, clamped to stay on the surface.
        y = Math.max(0, Math.min(lastHeight - height, (lastHeight - height - 12) / 2));

        final int navW = wideScreen ? 116 : 104;
        final int resetCategoryW = wideScreen ? 108 : 94;
        final int resetAllW = wideScreen ? 78 : 70;
        searchInputX = x + navW + 8;
        searchInputY = y + HEADER_HEIGHT + 5;
        // The box fills the space between navigation and reset buttons: 500 - 104 - 94 - 70 - 28
        // gives 204 pixels.
        searchInputW = width - navW - resetCategoryW - resetAllW - 28;
        searchPanel = new Panel(mc.getSurface(), 2);
        searchControl = searchPanel.addLeftTextEntry(searchInputX + 4, searchInputY + 11,
                searchInputW - 8, 18, 1, 32, false, true);
        // Text and focus are restored only when present; a fresh panel starts empty and unfocused.
        if (oldText.length() > 0) searchPanel.setText(searchControl, oldText);
        if (focused) searchPanel.setFocus(searchControl);
    }

    private String searchText() {
        if (searchPanel == null || searchControl < 0) return "";
        final String value = searchPanel.getControlText(searchControl);
        // Null and the literal text "null" both count as an empty query.
        return value == null || "null".equals(value) ? "" : value;
    }

    private void setSearch(final String value) {
        if (searchPanel != null && searchControl >= 0) searchPanel.setText(searchControl, value == null ? "" : value);
    }

    /** Shortens text to a character count, ending it with an ellipsis. */
    private String clip(final String value, final int maxChars) {
        if (value == null) return "";
        // Limits under 4 return the text unchanged. clip("abcdefghij", 6) gives "abc...".
        return maxChars < 4 || value.length() <= maxChars ? value : value.substring(0, maxChars - 3) + "...";
    }

    /** Truncates text with an ellipsis so it fits the given pixel width. */
    private String fit(final MudClientGraphics g, final String value, final int maxWidth,
            final int font) {
        if (value == null || maxWidth <= 0) return "";
        // Text that fits is returned as is. Otherwise one character is removed at a time until the
        // text plus "..." fits, and "" comes back if even that fails.
        if (g.stringWidth(font, value) <= maxWidth) return value;
        int length = value.length();
        while (length > 0 && g.stringWidth(font, value.substring(0, length) + "...") > maxWidth) length--;
        return length <= 0 ? "" : value.substring(0, length) + "...";
    }

    private static Row row(final String label, final String action, final String help) {
        return new Row(label, action, help);
    }

    private static String pageKey(final int index) {
        // "XP & Overlays" becomes "xp_overlays" and "Death & Safety" becomes "death_safety"; the
        // client's reset uses these keys.
        return PAGE_LABELS[index].toLowerCase(Locale.ENGLISH).replace(" & ", "_")
                .replace(' ', '_');
    }

    /**
     * Immutable click rectangle. The type is one of close, page, reset, jump, prev, next, setting,
     * choice_value, choice_close, reset_confirm or reset_cancel, and value is read according to
     * that type.
     */
    private static final class HitTarget {
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final String type;
        private final String value;
        private final String help;

        private HitTarget(final int x, final int y, final int w, final int h, final String type,
                final String value, final String help) {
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
