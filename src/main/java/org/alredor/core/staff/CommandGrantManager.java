/*
 * Holds the client-side state of a panel for granting or revoking commands on ranks: visibility,
 * mode, panel position and drags, scroll, search, tab and the selected rank and command, plus
 * lists of ranks, commands and info lines. applyServerSnapshot rebuilds those lists from a marked
 * text payload and keeps the current rank selection if that rank still exists. getFilteredRows
 * then yields the rows to show for the current tab, search text and mode. buildActionCommand turns
 * the selection into a grantcmd or revokecmd line. The scroll helpers clamp against filteredCount
 * minus visibleRows, so their limits depend on the lists, tab and filter at call time.
 */
package org.alredor.core.staff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.alredor.core.Config;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;

/** Owner-only grant UI state (client mirror). Server is source of truth. */
public final class CommandGrantManager {
	/** Marker token prefix on serialized payloads. */
	public static final String SNAPSHOT_MARKER = "@@grantui:v1@@";
	/** Scope name of the built-in Owner rank. */
	public static final String OWNER_SCOPE = "owner";

	/**
	 * Single shared instance, so every caller reads and changes the same panel state.
	 */
	private static final CommandGrantManager INSTANCE = new CommandGrantManager();

	private boolean active;
	/**
	 * True lists commands the selected rank lacks, for granting; false lists the commands it
	 * already has, for revoking.
	 */
	private boolean grantMode = true;
	private boolean collapsed;

	/**
	 * Top-left corner of the panel; beginDrag measures the grab offset from here.
	 */
	private int panelX = 8;
	private int panelY = 28;
	private boolean dragging;
	private int dragOffsetX;
	private int dragOffsetY;

	// Touch-drag state for the commands-list scrollbar.
	private boolean scrollbarDragging;
	/**
	 * Stored only for callers to read back through the getters; nothing in this class uses them
	 * itself.
	 */
	private int scrollbarTrackY;
	private int scrollbarTrackH;
	// Touch-drag state for scrolling the commands list by dragging anywhere in
	// the body (intuitive on mobile — content follows the finger).
	private boolean listDragging;
	/**
	 * -1 means no list drag is in progress, and updateListDrag ignores moves while it holds.
	 */
	private int listDragLastY = -1;
	/**
	 * Pixels of finger travel not yet turned into whole rows; the leftover carries into the next
	 * move.
	 */
	private int listDragAccum;

	private Tab tab = Tab.RANKS;
	private String searchFilter = "";
	private boolean searchFocused;
	/**
	 * Index of the first visible filtered row; scrollBy and setScrollRatio clamp it, and most
	 * other setters reset it to 0.
	 */
	private int scrollOffset;

	private TargetKind targetKind = TargetKind.NONE;
	private String selectedRankScope = "";
	private String selectedRankDisplay = "";
	private int selectedRankGroupId = -1;
	private String selectedCommand = "";

	private String statusMessage = "Requesting grant data...";
	/**
	 * 0 means never synced, which makes needsSync true.
	 */
	private long lastSyncAt;

	private final List<RankRow> ranks = new ArrayList<RankRow>();
	private final List<CommandRow> commands = new ArrayList<CommandRow>();
	private final List<InfoRow> infoLines = new ArrayList<InfoRow>();

	private CommandGrantManager() {
	}

	public static CommandGrantManager getInstance() {
		return INSTANCE;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Resets selection, search and scroll but keeps the panel position and the cached lists;
	 * zeroing lastSyncAt forces a fresh sync on the next needsSync check.
	 */
	public void open(boolean grant) {
		active = true;
		grantMode = grant;
		collapsed = false;
		tab = Tab.RANKS;
		searchFilter = "";
		searchFocused = false;
		scrollOffset = 0;
		targetKind = TargetKind.NONE;
		selectedRankScope = "";
		selectedRankDisplay = "";
		selectedRankGroupId = -1;
		selectedCommand = "";
		statusMessage = "Syncing Owner grant catalogue...";
		lastSyncAt = 0L;
	}

	public void close() {
		active = false;
		searchFocused = false;
		dragging = false;
		scrollbarDragging = false;
		stopListDragging();
	}

	/**
	 * Opening in the same mode closes the panel; a closed panel or a different mode opens fresh in
	 * the requested mode, which also clears the selection.
	 */
	public void toggle(boolean grant) {
		if (active && grantMode == grant) {
			close();
		} else {
			open(grant);
		}
	}

	public boolean isGrantMode() {
		return grantMode;
	}

	/**
	 * The row set switches between unassigned and assigned commands, so any picked command and the
	 * scroll position no longer apply.
	 */
	public void setGrantMode(boolean grant) {
		grantMode = grant;
		selectedCommand = "";
		scrollOffset = 0;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean value) {
		collapsed = value;
	}

	public int getPanelX() {
		return panelX;
	}

	public int getPanelY() {
		return panelY;
	}

	public void setPanelPosition(int x, int y) {
		panelX = x;
		panelY = y;
	}

	public boolean isDragging() {
		return dragging;
	}

	/**
	 * Keeping the offset means the new position is the mouse position minus the offset, so the
	 * grab point stays under the pointer.
	 */
	public void beginDrag(int mouseX, int mouseY) {
		dragging = true;
		dragOffsetX = mouseX - panelX;
		dragOffsetY = mouseY - panelY;
	}

	public void endDrag() {
		dragging = false;
		scrollbarDragging = false;
		stopListDragging();
	}

	public boolean isListDragging() {
		return listDragging;
	}

	public void beginListDrag(int mouseY) {
		listDragging = true;
		listDragLastY = mouseY;
		listDragAccum = 0;
	}

	/**
	 * Example: last Y 100, new Y 131 gives 31 pixels, so 2 rows and scrollBy(-2), leaving 3
	 * pixels. Moving up 31 gives -31/14 = -2 by truncation, so the list scrolls forward 2 rows and
	 * -3 pixels carry over.
	 */
	public void updateListDrag(int mouseY) {
		if (!listDragging || listDragLastY < 0) {
			return;
		}
		listDragAccum += (mouseY - listDragLastY);
		listDragLastY = mouseY;
		// ~14 px of finger travel per grant-list row.
		if (Math.abs(listDragAccum) >= 14) {
			int rowsMoved = listDragAccum / 14;
			// Drag content up (finger up) == scroll toward later rows.
			scrollBy(-rowsMoved);
			listDragAccum -= rowsMoved * 14;
		}
	}

	public void stopListDragging() {
		listDragging = false;
		listDragLastY = -1;
		listDragAccum = 0;
	}

	public int getDragOffsetX() {
		return dragOffsetX;
	}

	public int getDragOffsetY() {
		return dragOffsetY;
	}

	public boolean isScrollbarDragging() {
		return scrollbarDragging;
	}

	public void beginScrollbarDrag(int trackY, int trackH) {
		scrollbarDragging = true;
		scrollbarTrackY = trackY;
		scrollbarTrackH = trackH;
	}

	public int getScrollbarTrackY() {
		return scrollbarTrackY;
	}

	public int getScrollbarTrackH() {
		return scrollbarTrackH;
	}

	/** Set scroll proportionally from a 0..1 ratio of the track. */
	public void setScrollRatio(float ratio) {
		// Example: 25 filtered rows with 10 visible gives max 15; a ratio of 0.5 rounds 7.5 up to
		// offset 8.
		int max = Math.max(0, filteredCount() - visibleRows());
		if (max <= 0) {
			scrollOffset = 0;
			return;
		}
		if (ratio < 0f) {
			ratio = 0f;
		}
		if (ratio > 1f) {
			ratio = 1f;
		}
		scrollOffset = Math.round(ratio * max);
	}

	public Tab getTab() {
		return tab;
	}

	public void setTab(Tab next) {
		if (next == null || next == tab) {
			return;
		}
		tab = next;
		scrollOffset = 0;
		searchFilter = "";
		selectedCommand = "";
		if (next == Tab.RANKS && selectedRankScope.length() == 0 && !ranks.isEmpty()) {
			// leave unselected until user picks a rank
		}
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(String value) {
		searchFilter = value == null ? "" : value;
		scrollOffset = 0;
	}

	public boolean isSearchFocused() {
		return searchFocused;
	}

	public void setSearchFocused(boolean value) {
		searchFocused = value;
	}

	/**
	 * The on-screen keyboard is drawn only on Android or the browser client; owner is checked only
	 * for null.
	 */
	public void focusSearchField(mudclient owner) {
		setSearchFocused(true);
		if (owner != null && mudclient.clientPort != null
			&& (Config.isAndroid() || mudclient.clientPort.isBrowserClient())) {
			mudclient.clientPort.drawKeyboard();
		}
	}

	public void blurSearchField(mudclient owner) {
		boolean wasFocused = searchFocused;
		setSearchFocused(false);
		// The keyboard is closed only when the field had focus and the keyboard flag shows it
		// open, so blurring an unfocused field does nothing visible.
		if (wasFocused && owner != null && mudclient.clientPort != null && osConfig.F_SHOWING_KEYBOARD) {
			mudclient.clientPort.closeKeyboard();
		}
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public void scrollBy(int delta) {
		if (delta == 0) {
			return;
		}
		// Example: 12 rows with 10 visible gives max 2; offset 1 plus 5 stops at 2, and offset 1
		// minus 5 stops at 0.
		int max = Math.max(0, filteredCount() - visibleRows());
		scrollOffset = Math.max(0, Math.min(max, scrollOffset + delta));
	}

	public TargetKind getTargetKind() {
		return targetKind;
	}

	public String getSelectedRankScope() {
		return selectedRankScope;
	}

	public String getSelectedRankDisplay() {
		return selectedRankDisplay;
	}

	public String getSelectedCommand() {
		return selectedCommand;
	}

	public void setSelectedCommand(String command) {
		selectedCommand = command == null ? "" : command;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String value) {
		statusMessage = value == null ? "" : value;
	}

	public boolean needsSync(long now) {
		// Resync when never synced or more than 60 seconds have passed; exactly 60000 ms does not
		// yet count.
		return lastSyncAt <= 0L || now - lastSyncAt > 60_000L;
	}

	public void markSynced(long now) {
		lastSyncAt = now;
	}

	public int visibleRows() {
		// The General tab shows 8 rows and the Ranks tab 10, so switching tabs changes the largest
		// scroll offset.
		return tab == Tab.GENERAL ? 8 : 10;
	}

	public int filteredCount() {
		return getFilteredRows().size();
	}

	/** Drill into a rank to manage its grants. */
	public void selectRank(RankRow rank) {
		if (rank == null) {
			return;
		}
		targetKind = TargetKind.RANK;
		selectedRankScope = rank.scope;
		selectedRankDisplay = rank.displayName;
		selectedRankGroupId = rank.groupId;
		selectedCommand = "";
		// The Owner rank can still be selected for viewing, but buildActionCommand returns null
		// for it.
		statusMessage = rank.isOwnerRank()
			? "Owner already has all commands (view only)."
			: "Rank selected: " + rank.labeledName();
		scrollOffset = 0;
	}

	/** Rows for the current tab, filtered by the search text. */
	public List<Object> getFilteredRows() {
		// Lowercasing with an English locale makes matching case-insensitive and the same on every
		// device locale; an empty needle keeps every row.
		String needle = searchFilter.trim().toLowerCase(Locale.ENGLISH);
		List<Object> out = new ArrayList<Object>();
		// General lists all matching info lines first and then all matching commands, ignoring the
		// selected rank and the mode.
		if (tab == Tab.GENERAL) {
			for (InfoRow info : infoLines) {
				if (needle.length() == 0 || info.text.toLowerCase(Locale.ENGLISH).contains(needle)) {
					out.add(info);
				}
			}
			for (CommandRow row : commands) {
				if (needle.length() == 0
					|| row.command.toLowerCase(Locale.ENGLISH).contains(needle)
					|| row.category.toLowerCase(Locale.ENGLISH).contains(needle)) {
					out.add(row);
				}
			}
			return out;
		}

		// Ranks tab
		if (selectedRankScope.length() == 0) {
			for (RankRow rank : ranks) {
				if (needle.length() == 0
					|| rank.displayName.toLowerCase(Locale.ENGLISH).contains(needle)
					|| rank.scope.toLowerCase(Locale.ENGLISH).contains(needle)
					|| String.valueOf(rank.groupId).equals(needle)) {
					out.add(rank);
				}
			}
			return out;
		}

		// If the saved scope is no longer present, nothing counts as assigned, so grant mode lists
		// every command and revoke mode lists none.
		RankRow selected = findRank(selectedRankScope);
		List<String> assigned = selected == null ? Collections.<String>emptyList() : selected.grantedCommands();
		if (grantMode) {
			for (CommandRow row : commands) {
				// Commands the rank already holds are hidden from grant mode, compared without
				// regard to case.
				if (assignedContains(assigned, row.command)) {
					continue;
				}
				if (needle.length() == 0
					|| row.command.toLowerCase(Locale.ENGLISH).contains(needle)
					|| row.category.toLowerCase(Locale.ENGLISH).contains(needle)) {
					out.add(row);
				}
			}
		} else {
			for (String cmd : assigned) {
				if (needle.length() == 0 || cmd.toLowerCase(Locale.ENGLISH).contains(needle)) {
					// Revoke mode builds fresh rows from the rank's grant strings under the
					// category "Assigned" and matches them on command text only.
					out.add(new CommandRow("Assigned", cmd));
				}
			}
		}
		return out;
	}

	/**
	 * Apply a server snapshot: the marker line followed by lines of
	 * tab-separated fields ({@code %} also separates lines).
	 */
	public boolean applyServerSnapshot(String payload) {
		// A payload without the marker leaves every list and selection untouched.
		if (payload == null || !payload.startsWith(SNAPSHOT_MARKER)) {
			return false;
		}
		// The selection is saved before the lists are cleared, so it can be restored against the
		// new data.
		String rankScope = selectedRankScope;
		String savedCmd = selectedCommand;
		TargetKind savedKind = targetKind;
		Tab savedTab = tab;

		ranks.clear();
		commands.clear();
		infoLines.clear();

		// CRLF, lone CR and % all become line breaks. The -1 limit keeps trailing empty pieces,
		// which the loop then skips.
		String[] lines = payload.replace("\r\n", "\n").replace('\r', '\n').replace('%', '\n').split("\n", -1);
		// Index 0 holds the marker, and any text after it before the first break is ignored.
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i] == null ? "" : lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			String[] parts = line.split("\t", -1);
			if (parts.length < 1) {
				continue;
			}
			String tag = parts[0];
			if ("R".equals(tag) && parts.length >= 3) {
				String grants = parts.length >= 4 ? parts[3] : "";
				int gid = parts.length >= 5 ? parseGroupId(parts[4]) : groupIdForScope(parts[1]);
				ranks.add(new RankRow(parts[1], parts[2], grants, gid));
			} else if ("C".equals(tag) && parts.length >= 3) {
				commands.add(new CommandRow(parts[1], parts[2]));
			} else if ("I".equals(tag) && parts.length >= 2) {
				infoLines.add(new InfoRow(parts[1]));
			} else if ("M".equals(tag) && parts.length >= 2) {
				statusMessage = parts[1];
			}
		}

		sortRanksByGroupId();

		tab = savedTab == Tab.GENERAL || savedTab == Tab.RANKS ? savedTab : Tab.RANKS;
		targetKind = savedKind == TargetKind.RANK ? TargetKind.RANK : TargetKind.NONE;
		selectedRankScope = rankScope;
		selectedCommand = savedCmd;
		// Display name and group id are refreshed from the new data by a case-insensitive scope
		// lookup; if the rank is gone, the drill-down is cleared as in clearRankDrillDown.
		if (selectedRankScope.length() > 0) {
			RankRow still = findRank(selectedRankScope);
			if (still != null) {
				selectedRankDisplay = still.displayName;
				selectedRankGroupId = still.groupId;
				targetKind = TargetKind.RANK;
			} else {
				selectedRankScope = "";
				selectedRankDisplay = "";
				selectedRankGroupId = -1;
				selectedCommand = "";
				targetKind = TargetKind.NONE;
			}
		}
		// Rows may have changed, so any old offset could point past the end.
		scrollOffset = 0;
		searchFocused = false;
		markSynced(System.currentTimeMillis());
		// A default summary replaces an empty status or one still starting with "Syncing", e.g. 40
		// commands and 6 ranks give "40 cmds, 6 ranks"; an M record or another earlier message is
		// kept.
		if (statusMessage == null || statusMessage.length() == 0 || statusMessage.startsWith("Syncing")) {
			statusMessage = commands.size() + " cmds, " + ranks.size() + " ranks";
		}
		return true;
	}

	/** Build rank grant/revoke command for the current target, or null if incomplete. */
	public String buildActionCommand() {
		// Example: grant mode, scope "mod", command "kick" gives "grantcmd rank mod kick". Null
		// comes back for no rank, the Owner rank, no command, "all" or "*".
		if (targetKind != TargetKind.RANK || selectedRankScope.length() == 0) {
			return null;
		}
		if (isSelectedOwnerRank()) {
			return null;
		}
		if (selectedCommand.length() == 0
			|| "all".equalsIgnoreCase(selectedCommand)
			|| "*".equals(selectedCommand)) {
			return null;
		}
		String verb = grantMode ? "grantcmd" : "revokecmd";
		return verb + " rank " + selectedRankScope + " " + selectedCommand;
	}

	public boolean isSelectedOwnerRank() {
		// Owner is recognised by its scope name in any case or by group id 0.
		return OWNER_SCOPE.equalsIgnoreCase(selectedRankScope) || selectedRankGroupId == 0;
	}

	public int getSelectedRankGroupId() {
		return selectedRankGroupId;
	}

	/**
	 * Example: group 3 shown as "Moderator" yields "3 — Moderator"; an unknown group shows just
	 * the name.
	 */
	public String targetSummary() {
		if (targetKind == TargetKind.RANK && selectedRankScope.length() > 0) {
			if (selectedRankGroupId >= 0) {
				return selectedRankGroupId + " — " + selectedRankDisplay;
			}
			return selectedRankDisplay.length() == 0 ? "(pick rank)" : selectedRankDisplay;
		}
		return "(pick rank)";
	}

	/** Back to rank list (keeps the current tab). */
	public void clearRankDrillDown() {
		selectedRankScope = "";
		selectedRankDisplay = "";
		selectedRankGroupId = -1;
		selectedCommand = "";
		targetKind = TargetKind.NONE;
		scrollOffset = 0;
	}

	private RankRow findRank(String scope) {
		if (scope == null) {
			return null;
		}
		for (RankRow rank : ranks) {
			if (rank.scope.equalsIgnoreCase(scope)) {
				return rank;
			}
		}
		return null;
	}

	/**
	 * Ranks sort by ascending group id, with unknown ids (-1) treated as 999 so they come last;
	 * equal ids sort by name ignoring case.
	 */
	private void sortRanksByGroupId() {
		Collections.sort(ranks, new Comparator<RankRow>() {
			@Override
			public int compare(RankRow a, RankRow b) {
				int ga = a.groupId >= 0 ? a.groupId : 999;
				int gb = b.groupId >= 0 ? b.groupId : 999;
				if (ga != gb) {
					return ga - gb;
				}
				return a.displayName.compareToIgnoreCase(b.displayName);
			}
		});
	}

	/**
	 * Blank or non-numeric text gives -1, the same unknown marker used elsewhere.
	 */
	private static int parseGroupId(String raw) {
		if (raw == null || raw.trim().length() == 0) {
			return -1;
		}
		try {
			return Integer.parseInt(raw.trim());
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	/**
	 * The scope is trimmed, lowercased, and spaces and hyphens become underscores, so "Super-Mod"
	 * becomes "super_mod" and maps to 2. Unrecognised scopes give -1.
	 */
	private static int groupIdForScope(String scope) {
		if (scope == null) {
			return -1;
		}
		String s = scope.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_');
		if (OWNER_SCOPE.equals(s)) return 0;
		if ("admin".equals(s) || "administrator".equals(s)) return 1;
		if ("super_mod".equals(s) || "smod".equals(s) || "supermod".equals(s)
			|| "supermoderator".equals(s) || "super_moderator".equals(s)) return 2;
		if ("moderator".equals(s) || "mod".equals(s)) return 3;
		if ("developer".equals(s) || "dev".equals(s)) return 5;
		if ("event".equals(s) || "eventmod".equals(s) || "event_mod".equals(s)) return 7;
		if ("player_mod".equals(s) || "pmod".equals(s) || "playermod".equals(s)
			|| "playermoderator".equals(s) || "player_moderator".equals(s)) return 8;
		if ("tester".equals(s) || "test".equals(s)) return 9;
		if ("user".equals(s) || "player".equals(s) || "default".equals(s)) return 10;
		return -1;
	}

	private static boolean assignedContains(List<String> assigned, String command) {
		if (assigned == null || command == null) {
			return false;
		}
		for (String a : assigned) {
			if (a != null && a.equalsIgnoreCase(command)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A blank value or "-" means no grants. "::" is removed and the text is split on runs of
	 * commas or semicolons, so "kick, ban;;mute" gives kick, ban and mute. Empty pieces are
	 * dropped.
	 */
	private static List<String> splitCsv(String csv) {
		List<String> out = new ArrayList<String>();
		if (csv == null || csv.trim().isEmpty() || "-".equals(csv.trim())) {
			return out;
		}
		String[] parts = csv.replace("::", "").split("[,;]+");
		for (String p : parts) {
			if (p == null) continue;
			p = p.trim();
			if (p.length() > 0) out.add(p);
		}
		return out;
	}

	public enum Tab {
		GENERAL("General"),
		RANKS("Ranks");

		private final String label;

		Tab(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public enum TargetKind {
		NONE,
		RANK
	}

	/**
	 * Null category becomes "Other" and null command becomes "", so filtering never meets null.
	 */
	public static final class CommandRow {
		public final String category;
		public final String command;

		public CommandRow(String category, String command) {
			this.category = category == null ? "Other" : category;
			this.command = command == null ? "" : command;
		}
	}

	/**
	 * groupId -1 means unknown; the Owner rank has scope "owner" or group 0.
	 */
	public static final class RankRow {
		public final String scope;
		public final String displayName;
		public final String grantsCsv;
		public final int groupId;

		public RankRow(String scope, String displayName, String grantsCsv) {
			this(scope, displayName, grantsCsv, -1);
		}

		public RankRow(String scope, String displayName, String grantsCsv, int groupId) {
			this.scope = scope == null ? "" : scope;
			this.displayName = displayName == null ? "" : displayName;
			this.grantsCsv = grantsCsv == null ? "" : grantsCsv;
			this.groupId = groupId;
		}

		/**
		 * The CSV is parsed again on each call, so callers get a new list every time.
		 */
		public List<String> grantedCommands() {
			return splitCsv(grantsCsv);
		}

		public boolean isOwnerRank() {
			return OWNER_SCOPE.equalsIgnoreCase(scope) || groupId == 0;
		}

		/**
		 * Example: group 2 shown as "Super Mod" gives "2 — Super Mod"; with group -1 only the name
		 * is shown.
		 */
		public String labeledName() {
			return groupId >= 0 ? groupId + " — " + displayName : displayName;
		}
	}

	public static final class InfoRow {
		public final String text;

		public InfoRow(String text) {
			this.text = text == null ? "" : text;
		}
	}
}
