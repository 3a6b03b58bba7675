/*
 * The values each settings action key can take, its default, and the reset categories. A category
 * is a settings page: it holds the keys that page shows, so "Reset Category" restores exactly what
 * the player sees there. Keys shown on the Android page are protected from "Reset All".
 */
package org.alredor.core.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SettingsCatalog {
	/** Category that "Reset All" leaves alone. */
	public static final String ANDROID = "android";

	/** Key, then its values in cycle order; the first value is the default. */
	private static final String[][] VALUES = {
		{"sound", "On", "Off"},
		{"lottery_notices", "On", "Off"},
		{"xp_drops", "On", "Off"},
		{"batch_progress", "On", "Off"},
		{"ground_names", "On", "Off"},
		{"pvp_loot", "On", "Off"},
		{"camera_mode", "Automatic", "Manual"},
		{"camera_controls", "Normal", "Custom"},
		{"camera_follow", "Smooth", "Locked"},
		{"item_actions", "Instant", "Original"},
		{"menu_entry_swapper", "Off", "On"},
		{"combat_style", "Controlled", "Aggressive", "Accurate", "Defensive"},
		{"fightmode", "In Combat", "Always", "Never"},
		{"interface_style", "Classic", "Hybrid"},
		{"bones_only", "Off", "On"},
		{"privacy_chat", "On", "Friends", "Off"},
		{"privacy_private", "On", "Friends", "Off"},
		{"privacy_global", "Shown", "Hidden"},
		{"privacy_trade", "On", "Friends", "Off"},
		{"privacy_duel", "On", "Friends", "Off"},
		{"clan_invites", "Receive", "Block"},
		{"party_invites", "On", "Friends", "Off"},
		{"mouse_buttons", "Two-button", "One-button"},
		{"side_menu", "Shown", "Hidden"},
		{"auto_message", "On", "Off"},
		{"wilderness_warning", "Shown", "Hidden"},
		{"scaling_type", "Integer", "Bilinear", "Bicubic"},
		{"game_resolution", "Classic 512x346", "640x360", "768x432", "960x540", "Fit screen"},
		{"view_quality", "Normal", "Crisp"},
		{"rune_2h_sprite", "Classic", "Custom"},
		{"hide_roofs", "On", "Off"},
		{"fog", "On", "Off"},
		{"flicker", "On", "Off"},
		{"name_tag", "On", "Off"},
		{"snow_ground", "Off", "On"},
		{"snowfall", "Off", "On"},
		{"clan_panel_translucent", "Translucent", "Solid"},
		{"classic_npc_dialogue", "On", "Off"},
		{"commands_appearance", "Scrollable", "Custom"},
		{"inventory_count", "On", "Off"},
		{"hide_login", "Off", "On"},
		{"kill_feed", "Shown", "Hidden"},
		{"world_first_feed", "Shown", "Hidden"},
		{"rare_drop_feed", "Shown", "Hidden"},
		{"bounty_feed", "Shown", "Hidden"},
		{"world_map_icons", "On", "Off"},
		{"world_map_routes", "On", "Off"},
		{"fatigue_message", "Shown", "Hidden"},
		{"bank_custom_layout", "On", "Off"},
		{"android_hold_choose", "Off", "On"},
		{"android_scroll", "Normal", "Reverse", "Off"},
		{"android_zoom", "Normal", "Reverse"},
		{"android_rotate", "Normal", "Reverse"},
		{"android_rotate_lock", "Off", "Landscape", "Locked"},
		{"android_volume", "Volume", "Rotate", "Zoom"},
		{"android_fast_cast", "Right", "Left"},
		{"android_history", "On", "Off"},
		{"android_history_position", "Top-left", "Right"},
		{"android_keyboard_layout", "Classic", "Custom"},
		{"android_keyboard", "Shown", "Hidden"},
		{"android_font", "Normal", "Large", "Small"},
		{"android_status", "Total XP", "Hidden"},
		{"xp_counter", "Recent", "Always", "Never"},
		{"xp_mode", "Recent", "Total", "Selected Skill"},
		{"xp_color", "White", "Yellow", "Green", "Cyan", "Orange"},
		{"xp_speed", "Normal", "Fast", "Slow"},
		{"level_up_fireworks", "On", "Off"},
		{"xp_submenu", "Shown", "Hidden"},
		{"total_kc", "On", "Off"},
		{"last_kc", "On", "Off"},
		{"lost_on_death_size", "45%", "55%", "65%", "75%", "25%", "35%"},
		{"duel_names", "Off", "On"},
		{"nature_protect", "On", "Off"},
		{"batch_stop_full", "Off", "On"}
	};

	/** Category (page key), then the keys its page shows that have a stored value. */
	private static final String[][] CATEGORIES = {
		{"home", "sound", "lottery_notices", "xp_drops", "batch_progress", "ground_names", "pvp_loot",
			"camera_mode", "item_actions", "fightmode", "interface_style"},
		{"gameplay", "camera_mode", "camera_controls", "camera_follow", "item_actions", "menu_entry_swapper",
			"combat_style", "fightmode", "bones_only", "pvp_loot"},
		{"social", "privacy_chat", "privacy_private", "privacy_global", "privacy_trade", "privacy_duel",
			"clan_invites", "party_invites"},
		{"controls", "mouse_buttons", "menu_entry_swapper", "camera_controls", "camera_follow", "item_actions",
			"side_menu", "fightmode", "auto_message", "wilderness_warning"},
		{"display", "scaling", "scaling_type", "game_resolution", "view_quality", "rune_2h_sprite", "hide_roofs",
			"fog", "flicker", "name_tag", "ground_names", "snow_ground", "snowfall"},
		{"interface", "interface_style", "clan_panel_translucent", "classic_npc_dialogue", "side_menu",
			"inventory_count", "hide_login", "welcome_screen", "kill_feed", "world_first_feed", "rare_drop_feed",
			"bounty_feed", "world_map_icons", "world_map_routes", "commands_appearance", "batch_progress",
			"fatigue_message", "bank_custom_layout"},
		{ANDROID, "android_hold", "android_hold_choose", "android_scroll", "android_zoom", "android_rotate",
			"android_rotate_lock", "view_quality", "android_volume", "android_fast_cast", "android_history",
			"android_history_position", "android_keyboard_layout", "android_keyboard", "android_font",
			"android_status"},
		{"xp_overlays", "xp_counter", "xp_mode", "xp_color", "xp_speed", "xp_selected_skill", "xp_submenu",
			"xp_drops", "batch_progress", "total_kc", "last_kc", "level_up_fireworks"},
		{"death_safety", "lost_on_death_size", "wilderness_warning", "duel_names", "nature_protect",
			"batch_stop_full"}
	};

	private static final Map<String, String[]> BY_KEY = new HashMap<String, String[]>();

	static {
		for (String[] row : VALUES) {
			String[] values = new String[row.length - 1];
			System.arraycopy(row, 1, values, 0, values.length);
			BY_KEY.put(row[0], values);
		}
	}

	private SettingsCatalog() {
	}

	/** True for keys whose value cycles through fixed choices. */
	public static boolean isCycled(String key) {
		return BY_KEY.containsKey(key);
	}

	public static String defaultValue(String key) {
		String[] values = BY_KEY.get(key);
		return values == null ? "" : values[0];
	}

	/** The value after current; an unknown current value starts again at the default's successor. */
	public static String next(String key, String current) {
		String[] values = BY_KEY.get(key);
		if (values == null) {
			return current;
		}
		int index = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(current)) {
				index = i;
				break;
			}
		}
		return values[(index + 1) % values.length];
	}

	/** Position of the value in its cycle, 0 for the default or an unknown value. */
	public static int indexOf(String key, String value) {
		String[] values = BY_KEY.get(key);
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equalsIgnoreCase(value)) {
					return i;
				}
			}
		}
		return 0;
	}

	public static String[] values(String key) {
		String[] values = BY_KEY.get(key);
		return values == null ? new String[0] : values.clone();
	}

	/** The keys of one category, or none for an unknown category. */
	public static List<String> categoryKeys(String category) {
		List<String> keys = new ArrayList<String>();
		for (String[] row : CATEGORIES) {
			if (row[0].equals(category)) {
				for (int i = 1; i < row.length; i++) {
					keys.add(row[i]);
				}
			}
		}
		return keys;
	}

	/** Every key of every category except Android, leaving out keys the Android page also shows. */
	public static Set<String> keysExceptAndroid() {
		Set<String> keys = new LinkedHashSet<String>();
		for (String[] row : CATEGORIES) {
			if (!row[0].equals(ANDROID)) {
				keys.addAll(categoryKeys(row[0]));
			}
		}
		keys.removeAll(categoryKeys(ANDROID));
		return keys;
	}
}
