/*
 * Holds a fixed, read-only catalogue of staff event controls for a hub interface. Each event id
 * maps to a Binding of action strings and an ordered list of DetailAction rows, and each form id
 * maps to a FormDef input form. Everything is built once in the static initializer and only read
 * afterwards, so lookups return the same shared objects every time. A caller looks up an event
 * with get or detailActionsFor, orders categories with categoryOrderIndex, and sends a chosen
 * row's action string on. Actions prefixed "form:" go through formIdFromAction and formFor, and
 * the filled-in form becomes a command through buildAction.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only static members are used: the private constructor stops instances, and all state lives in
 * the maps and array filled by the static block.
 */
public final class EventTalismanActionMap {
    /**
     * Holds one event's hub entry. eventId, category and displayName are stored as given, with no
     * null check.
     */
    public static final class Binding {
        public final String              eventId;
        public final String              category;
        public final String              displayName;
        public final String              startAction;
        public final String              stopAction;
        public final String              pauseAction;
        public final String              resumeAction;
        public final String              detailsAction;
        public final String              refreshAction;
        public final boolean             supportsPauseResume;
        public final boolean             stopIsDestructive;
        public final List<DetailAction>  detailActions;

        Binding(String eventId,
                String category,
                String displayName,
                String startAction,
                String stopAction,
                String pauseAction,
                String resumeAction,
                String detailsAction,
                String refreshAction,
                boolean supportsPauseResume,
                List<DetailAction> detailActions) {
            this.eventId = eventId;
            this.category = category;
            this.displayName = displayName;
            this.startAction = startAction == null ? "" : startAction;
            this.stopAction = stopAction == null ? "" : stopAction;
            this.pauseAction = pauseAction == null ? "" : pauseAction;
            this.resumeAction = resumeAction == null ? "" : resumeAction;
            this.detailsAction = detailsAction == null ? "" : detailsAction;
            // Unlike the other action strings, a null refresh action falls back to "hub:refresh"
            // instead of "". Every binding in this map passes its own "hub:select:<id>" value
            // here.
            this.refreshAction = refreshAction == null ? "hub:refresh" : refreshAction;
            this.supportsPauseResume = supportsPauseResume;
            // Set to true for every binding, whatever the caller passes; no constructor parameter
            // controls it.
            this.stopIsDestructive = true;
            // Null becomes the shared empty list. Otherwise the wrapper stops callers from adding
            // or removing rows, and the list order is the display order.
            this.detailActions = detailActions == null
                ? Collections.<DetailAction>emptyList()
                : Collections.unmodifiableList(detailActions);
        }
    }

    /**
     * Holds one button or information row. Every string becomes "" when null, so a row with no
     * action, like the DQ rows, is allowed; for "" the predicates below all return false. Rows
     * with equal section strings share a heading.
     */
    public static final class DetailAction {
        public final String id;
        public final String label;
        public final String subtitle;
        public final String section;
        public final String action;
        public final boolean destructive;

        DetailAction(String id, String label, String subtitle, String section, String action, boolean destructive) {
            this.id = id == null ? "" : id;
            this.label = label == null ? "" : label;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.section = section == null ? "" : section;
            this.action = action == null ? "" : action;
            this.destructive = destructive;
        }
    }

    /**
     * Keys are the eventIds exactly as written, all lowercase, which get depends on because it
     * lowercases the query before looking it up.
     */
    private static final Map<String, Binding> BY_ID;
    /**
     * Keys are FormDef ids, which equal the text after "form:" in the detail actions that open
     * them.
     */
    private static final Map<String, FormDef> FORMS;

    static {
        // LinkedHashMap keeps insertion order, so all() iterates events in the order they are put
        // here, grouped by category.
        LinkedHashMap<String, Binding> m = new LinkedHashMap<String, Binding>();

        // ---- Combat -------------------------------------------------------
        put(m, new Binding("fight-arena", "Combat Events", "Fight Arena",
            "fight-arena:start:3s", "fight-arena:stop:confirm",
            "", "",
            "", "hub:select:fight-arena", false,
            fightArenaDetailActions()));
        // Unlike fight-arena, this and every later binding leave the start and stop actions empty
        // and rely on their detail rows for control.
        put(m, new Binding("deathmatch", "Combat Events", "Deathmatch",
            "", "",
            "", "",
            "", "hub:select:deathmatch", false,
            deathmatchDetailActions()));

        // ---- Activity -----------------------------------------------------
        put(m, new Binding("skill", "Activity Events", "Skill Island",
            "", "",
            "", "",
            "", "hub:select:skill", false,
            skillDetailActions()));
        put(m, new Binding("skilling-rares", "Activity Events", "Skilling Rates",
            "", "",
            "", "",
            "", "hub:select:skilling-rares", false,
            skillingRaresDetailActions()));

        // ---- Wilderness ---------------------------------------------------
        put(m, new Binding("wilderness-rare-escape", "Wilderness", "Wilderness Rare Escape",
            "", "",
            "", "",
            "", "hub:select:wilderness-rare-escape", false,
            wildernessRareEscapeDetailActions()));
        put(m, new Binding("wilderness-rares", "Wilderness", "Wilderness Rares",
            "", "",
            "", "",
            "", "hub:select:wilderness-rares", false,
            wildernessRaresDetailActions()));

        // ---- Server Utilities ---------------------------------------------
        put(m, new Binding("reloads", "Server Utilities", "Reloads",
            "", "",
            "", "",
            "", "hub:select:reloads", false,
            reloadsDetailActions()));

        // CATEGORY_ORDER is assigned last, although it is declared below; a plain assignment is
        // legal here. Any call to categoryOrderIndex earlier in this block would see a null array
        // and throw.
        BY_ID = Collections.unmodifiableMap(m);
        FORMS = buildForms();
        CATEGORY_ORDER = new String[] {
            "Combat Events",
            "Activity Events",
            "Wilderness",
            "Server Utilities"
        };
    }

    /**
     * Categories missing from this array sort after all listed ones; see categoryOrderIndex.
     */
    public static final String[] CATEGORY_ORDER;

        /**
         * Matches exactly and is case-sensitive, unlike get. For example, "Wilderness" gives 2,
         * "Misc" gives 4 and null gives 5, so an ascending sort puts unknown categories after
         * known ones and null last.
         */
        public static int categoryOrderIndex(String category) {
        if (category == null) return CATEGORY_ORDER.length + 1;
        for (int i = 0; i < CATEGORY_ORDER.length; i++) {
            if (CATEGORY_ORDER[i].equals(category)) return i;
        }
        return CATEGORY_ORDER.length;
    }

    /**
     * Rows are grouped by section. The addtime and settime rows open forms, rebuildAsk and stopAsk
     * are flagged destructive, and the two DQ rows have no action.
     */
    private static List<DetailAction> fightArenaDetailActions() {
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "startVoteBuild", "Vote a Build", "players pick the format",
            "Arenas", "fight-arena:cmd:open votebuild", false);
        addDetail(d, "start3s", "3s Boxing", "",
            "Arenas", "fight-arena:cmd:open 3s", false);
        addDetail(d, "start123", "123s Boxing (Fists)", "",
            "Arenas", "fight-arena:cmd:open combat123", false);
        addDetail(d, "startOno123", "Flats 123s Gear", "",
            "Arenas", "fight-arena:cmd:open ono123", false);
        addDetail(d, "start37mage", "37 Mage", "",
            "Arenas", "fight-arena:cmd:open 37mage", false);
        addDetail(d, "start62mage", "62 Mage", "",
            "Arenas", "fight-arena:cmd:open 62mage", false);
        addDetail(d, "startFlats123Mage", "Flats 123 Mage", "",
            "Arenas", "fight-arena:cmd:open flats123mage", false);
        addDetail(d, "fightArenaPrizes", "Fight Arena Prizes", "",
            "Arenas", "fight-arena:cmd:prizes", false);
        addDetail(d, "autopayon", "Auto-pay ON", "server pools pay at end (Owner)",
            "Owner Auto-pay", "fight-arena:cmd:autopayout on", false);
        addDetail(d, "autopayoff", "Auto-pay OFF", "manual path / ::fa paynow (Owner)",
            "Owner Auto-pay", "fight-arena:cmd:autopayout off", false);
        addDetail(d, "lobby", "Go to Lobby", "",
            "Event Tools", "fight-arena:lobby", false);
        addDetail(d, "close", "Close Signups", "",
            "Event Tools", "fight-arena:close", false);
        addDetail(d, "next", "Begin Matching", "",
            "Event Tools", "fight-arena:next", false);
        // The action ends in ":ask", which isDestructiveAction also treats as destructive, so the
        // flag and the string test agree for this row and for stopAsk.
        addDetail(d, "rebuildAsk", "Rebuild Round", "cancels live unresolved fights and re-pairs",
            "Event Tools", "fight-arena:rebuild:ask", true);
        addDetail(d, "stopAsk", "Stop Event", "",
            "Event Tools", "fight-arena:stop:ask", true);
        addDetail(d, "paynow", "Pay prizes now", "",
            "Event Tools", "fight-arena:cmd:paynow", false);
        addDetail(d, "add1", "Add +1 min", "",
            "Event Timer", "fight-arena:cmd:addtime 1", false);
        addDetail(d, "add5", "Add +5 min", "",
            "Event Timer", "fight-arena:cmd:addtime 5", false);
        addDetail(d, "addtime", "Add time (1-5)", "",
            "Event Timer", "form:fight-arena:addtime", false);
        addDetail(d, "settime", "Set time (1-60)", "", "Event Timer",
            "form:fight-arena:settime", false);
        addDetail(d, "cancelstart", "Cancel Start", "",
            "Event Timer", "fight-arena:cmd:cancelstart", false);
        // This row and the next have an empty action, so they act only as hints: the subtitle
        // shows the command staff must type by hand.
        addDetail(d, "dqOne", "Disqualify one player:", "::fa dq <player> <reason>",
            "DQ Players", "", false);
        addDetail(d, "dqBoth", "Disqualify both players:", "::fa dq both <player1> <player2> <reason>",
            "DQ Players", "", false);
        return d;
    }

    /**
     * Stop goes straight to "deathmatch:cmd:stop" with no ":ask" step, unlike fight arena; its
     * confirm, if any, comes from the destructive flag or isDestructiveAction.
     */
    private static List<DetailAction> deathmatchDetailActions() {
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "dmPrizes", "DM Arena Prizes", "",
            "Deathmatch Events", "deathmatch:cmd:prizes", false);
        addDetail(d, "openVoteBuild", "Vote a Build", "players pick the format",
            "Deathmatch Events", "deathmatch:cmd:open votebuild", false);
        addDetail(d, "openF2p", "F2P Full Rune", "",
            "Deathmatch Events", "deathmatch:cmd:open f2pfullrune", false);
        addDetail(d, "openFlats", "Flats P2P", "",
            "Deathmatch Events", "deathmatch:cmd:open flatsp2p", false);
        addDetail(d, "open38sdm", "38S DM", "",
            "Deathmatch Events", "deathmatch:cmd:open 38sdm", false);
        addDetail(d, "open37mage", "37 Mage", "",
            "Deathmatch Events", "deathmatch:cmd:open 37mage", false);
        addDetail(d, "openMaxmage", "Maxed Mage", "",
            "Deathmatch Events", "deathmatch:cmd:open maxmage", false);
        addDetail(d, "openMageflats", "Mage Flats", "",
            "Deathmatch Events", "deathmatch:cmd:open mageflats", false);
        addDetail(d, "dmAdd1", "Add +1 min", "",
            "Event Timer", "deathmatch:cmd:addtime 1", false);
        addDetail(d, "dmAdd5", "Add +5 min", "",
            "Event Timer", "deathmatch:cmd:addtime 5", false);
        addDetail(d, "dmAddtime", "Add time (1-5)", "",
            "Event Timer", "form:deathmatch:addtime", false);
        addDetail(d, "dmSettime", "Set time (1-60)", "",
            "Event Timer", "form:deathmatch:settime", false);
        addDetail(d, "dmCancelstart", "Cancel Start", "",
            "Event Timer", "deathmatch:cmd:cancelstart", false);
        addDetail(d, "dmLobby", "Go to Lobby", "",
            "DM Tools", "deathmatch:cmd:lobby", false);
        addDetail(d, "dmStop", "Stop Event", "",
            "DM Tools", "deathmatch:cmd:stop", true);
        return d;
    }

    /**
     * Each csi suffix is the duration in minutes, matching the labels: 60 for 1 hour, 180 for 3,
     * 360 for 6.
     */
    private static List<DetailAction> skillDetailActions() {
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "csi60", "Start 1 Hour", "",
            "Event Options", "skill:csi:60", false);
        addDetail(d, "csi180", "Start 3 Hours", "",
            "Event Options", "skill:csi:180", false);
        addDetail(d, "csi360", "Start 6 Hours", "",
            "Event Options", "skill:csi:360", false);
        addDetail(d, "close", "Close Island", "",
            "Event Options", "skill:close", false);
        return d;
    }

    /**
     * Only the stop row goes through an ":ask" step; setup expects the prize to be supplied as the
     * subtitle says before it starts the event.
     */
    private static List<DetailAction> wildernessRareEscapeDetailActions() {
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "setup",  "Prize + Start Event", "drag 1 stackable or single item", "Event Options", "wre:cmd:setup", false);
        addDetail(d, "start",  "Start Event",       "uses loaded prize",         "Event Options", "wre:cmd:start",  false);
        addDetail(d, "meet",   "Set Meet Here",     "your wildy tile",           "Event Options", "wre:cmd:meet",   false);
        addDetail(d, "spawns", "List Meet Spawns",  "",                          "Event Options", "wre:cmd:spawns", false);
        addDetail(d, "status", "Status",            "",                          "Commands",      "wre:cmd:status", false);
        addDetail(d, "stop",   "Stop Event",        "confirm + refund",         "Commands",      "wre:cmd:stop:ask", true);
        return d;
    }

    /**
     * Every "form:wildrare:*" action here needs a FormDef with the same id in buildForms; if
     * either side is renamed, formFor returns null for that row.
     */
    private static List<DetailAction> wildernessRaresDetailActions() {
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "status", "Status", "", "Commands", "wildrare:cmd:status", false);
        addDetail(d, "list", "List Active Rares", "", "Commands", "wildrare:cmd:list", false);
        addDetail(d, "reload", "Reload", "", "Commands", "wildrare:cmd:reload", false);
        addDetail(d, "stop", "Stop Wilderness Rares", "", "Commands", "wildrare:cmd:stop", true);
        addDetail(d, "clear", "Clear All", "", "Commands", "wildrare:cmd:clear all", true);
        addDetail(d, "add", "Add Rare", "", "Edit Rares", "form:wildrare:add", false);
        addDetail(d, "addmulti", "Add Multi", "", "Edit Rares", "form:wildrare:addmulti", false);
        addDetail(d, "rate", "Set Rate", "", "Edit Rares", "form:wildrare:rate", false);
        addDetail(d, "timer", "Set Timer", "", "Edit Rares", "form:wildrare:timer", false);
        addDetail(d, "remove", "Remove Rare", "", "Edit Rares", "form:wildrare:remove", false);
        return d;
    }

    /**
     * Has the same shape as the wilderness list, with the skillrare prefix; its form actions
     * likewise depend on matching FormDef ids.
     */
    private static List<DetailAction> skillingRaresDetailActions() {
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "status", "Status", "", "Commands", "skillrare:cmd:status", false);
        addDetail(d, "list", "List Active Rares", "", "Commands", "skillrare:cmd:list", false);
        addDetail(d, "reload", "Reload", "", "Commands", "skillrare:cmd:reload", false);
        addDetail(d, "stop", "Stop Skilling Rares", "", "Commands", "skillrare:cmd:stop", true);
        addDetail(d, "clear", "Clear All", "", "Commands", "skillrare:cmd:clear all", true);
        addDetail(d, "add", "Add Rare", "", "Edit Rares", "form:skillrare:add", false);
        addDetail(d, "addmulti", "Add Multi", "", "Edit Rares", "form:skillrare:addmulti", false);
        addDetail(d, "rate", "Set Rate", "", "Edit Rares", "form:skillrare:rate", false);
        addDetail(d, "timer", "Set Timer", "", "Edit Rares", "form:skillrare:timer", false);
        addDetail(d, "remove", "Remove Rare", "", "Edit Rares", "form:skillrare:remove", false);
        return d;
    }

    // Reload triggers, one per reload:<what> action.
    private static List<DetailAction> reloadsDetailActions() {
        // Row ids are unique only within this list, and action names do not always follow the id,
        // for example configs sends "reload:config".
        ArrayList<DetailAction> d = new ArrayList<DetailAction>();
        addDetail(d, "aggro", "Aggro", "NPC aggro policy", "Reloads", "reload:aggro", false);
        addDetail(d, "configs", "Configs", "Safe data-only policies and drops", "Reloads", "reload:config", false);
        addDetail(d, "fightArena", "Fight Arena", "Cannot reload during an active event", "Reloads", "reload:fight-arena", false);
        addDetail(d, "modernDrops", "Modern Drops", "Reload NPC drops", "Reloads", "reload:moderndrops", false);
        addDetail(d, "npcGroups", "NPC Groups", "Reload NPC groups", "Reloads", "reload:npcgroups", false);
        addDetail(d, "skillFlax", "Skill Flax", "Skill Island flax", "Reloads", "reload:skillflax", false);
        addDetail(d, "skillItems", "Skill Items", "Skill Island items", "Reloads", "reload:skillitems", false);
        addDetail(d, "skillRare", "Skill Rare", "Skilling rare drops", "Reloads", "reload:skillrare", false);
        addDetail(d, "skillRocks", "Skill Rocks", "Skill Island rocks", "Reloads", "reload:skillrocks", false);
        addDetail(d, "staffPolicy", "Staff Policy", "Staff command policy", "Reloads", "reload:staffpolicy", false);
        addDetail(d, "wildRare", "Wild Rare", "Wilderness rare drops", "Reloads", "reload:wildrare", false);
        addDetail(d, "wildySupply", "Wildy Supply", "Wilderness supply drops", "Reloads", "reload:wildsupply", false);
        return d;
    }

    /**
     * Rows are appended in call order, and that order is the order detailActionsFor returns.
     */
    private static void addDetail(List<DetailAction> d, String id, String label, String subtitle,
            String section, String action, boolean destructive) {
        d.add(new DetailAction(id, label, subtitle, section, action, destructive));
    }

    /**
     * A duplicate eventId replaces the earlier binding silently but keeps the map position of the
     * first insertion.
     */
    private static void put(Map<String, Binding> m, Binding b) {
        m.put(b.eventId, b);
    }

    private EventTalismanActionMap() {}

    /**
     * Returns the read-only map itself, so iteration follows the insertion order from the static
     * block.
     */
    public static Map<String, Binding> all() {
        return BY_ID;
    }

    /**
     * Normalizes before lookup, so " Fight-Arena " finds "fight-arena". Locale.ENGLISH keeps
     * lowercasing independent of the default locale.
     */
    public static Binding get(String eventId) {
        if (eventId == null) return null;
        return BY_ID.get(eventId.trim().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Never returns null: an unknown id, a null id or a binding with no rows all give an empty
     * list.
     */
    public static List<DetailAction> detailActionsFor(String eventId) {
        Binding binding = get(eventId);
        if (binding == null || binding.detailActions.isEmpty()) return Collections.emptyList();
        return binding.detailActions;
    }

    /**
     * Applies three tests in order: exact action keys, then section names and then action
     * prefixes. An empty action returns false before the section is checked, even for an "Admin"
     * section.
     */
    public static boolean isSuppressedHubDetailAction(String action, String section) {
        if (action == null || action.length() == 0) return false;
        String actionKey = action.trim().toLowerCase(Locale.ENGLISH);
        if ("deathmatch:open".equals(actionKey)
            || "deathmatch:cmd:help".equals(actionKey)
            || "deathmatch:cmd:arenas".equals(actionKey)
            || "deathmatch:cmd:status".equals(actionKey)
            || "form:deathmatch:invite".equals(actionKey)
            || "form:deathmatch:accept".equals(actionKey)
            || "form:deathmatch:abort".equals(actionKey)
            || "deathmatch:cmd:decline".equals(actionKey)
            || "deathmatch:cmd:on".equals(actionKey)
            || "deathmatch:cmd:off".equals(actionKey)
            || "dmevent:schedule discordpreview".equals(actionKey)
            || "dmevent:schedule discordsend".equals(actionKey)) {
            return true;
        }
        // A null section becomes "" and matches none of the names, which are compared ignoring
        // case after trimming.
        String sectionKey = section == null ? "" : section.trim();
        if (sectionKey.equalsIgnoreCase("Scheduled Events")
            || sectionKey.equalsIgnoreCase("Scheduled Events (Admin/Owner)")
            || sectionKey.equalsIgnoreCase("Admin")
            || sectionKey.equalsIgnoreCase("Deathmatch Event")) {
            return true;
        }
        // Uses the lowercased key, so "FORM:Fight-Arena:Schedule" starts with
        // "form:fight-arena:sched" and is suppressed.
        return actionKey.startsWith("fight-arena:cmd:schedule")
            || actionKey.startsWith("form:fight-arena:sched");
    }

    /**
     * Accepts "dm" as well as "deathmatch"; get("dm") still returns null, since no binding has
     * that id.
     */
    public static boolean isDeathmatchHubEvent(String eventId) {
        if (eventId == null || eventId.length() == 0) return false;
        String key = eventId.trim().toLowerCase(Locale.ENGLISH);
        return "deathmatch".equals(key) || "dm".equals(key);
    }

    // ---- Form action definitions ----------------------------------------

    public static final class FormDef {
        /**
         * Describes one input form. fieldLabels and fieldMaxLens are parallel arrays with one
         * entry per input, stored as passed; buildAction does not enforce the maximum lengths.
         */
        public final String   id;
        public final String   title;
        public final String   commandFamily;
            public final String   subCommand;
        public final String[] fieldLabels;
        public final int[]    fieldMaxLens;
        FormDef(String id, String title, String commandFamily, String subCommand,
                String[] fieldLabels, int[] fieldMaxLens) {
            this.id = id;
            this.title = title;
            this.commandFamily = commandFamily;
                        this.subCommand = subCommand;
            this.fieldLabels = fieldLabels;
            this.fieldMaxLens = fieldMaxLens;
        }

        /** Builds "family:cmd:sub args..." from the trimmed, non-empty field values. */
        public String buildAction(String[] values) {
            // For example, the wildrare add form with {"all", "1234", "5", "1"} gives
            // "wildrare:cmd:add all 1234 5 1", while the timer value "7 days" stays one piece in
            // "skillrare:cmd:timer 7 days".
            StringBuilder b = new StringBuilder();
                        b.append(commandFamily).append(":cmd:").append(subCommand);
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    String v = values[i];
                    if (v == null) v = "";
                    v = v.trim();
                    // Skipping blanks moves later values left, so a blank first field makes the
                    // second value appear in the first argument position. For remove, leaving the
                    // optional item empty just gives "wildrare:cmd:remove all".
                    if (v.length() == 0) continue;
                    b.append(' ').append(v);
                }
            }
            return b.toString();
        }
    }

    /**
     * Returns null for a null id or an id with no form; formFor("") is also null, which is what
     * formIdFromAction gives for a non-form action.
     */
    public static FormDef formFor(String formId) {
        if (formId == null) return null;
        return FORMS.get(formId.trim().toLowerCase(Locale.ENGLISH));
    }

    /** Marker check for actions that should be routed through
     *  EventTalismanActionMap.formFor(). */
    public static boolean isFormAction(String action) {
        // Ignores case but does not trim, so "FORM:x" counts as a form action while " form:x" does
        // not.
        return action != null && action.regionMatches(true, 0, "form:", 0, 5);
    }

    public static String formIdFromAction(String action) {
        if (!isFormAction(action)) return "";
        // Strips the five-character prefix and normalizes the rest like formFor, so
        // "form:WildRare:Add " gives "wildrare:add".
        return action.substring(5).trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Each form id is its commandFamily, a colon and its subCommand, and buildAction turns it into
     * "family:cmd:sub".
     */
    private static Map<String, FormDef> buildForms() {
        LinkedHashMap<String, FormDef> m = new LinkedHashMap<String, FormDef>();

        putForm(m, new FormDef(
            "skillrare:add", "Add Rare (::skillrare add)",
            "skillrare", "add",
            new String[] {"Skill (or all)", "Item ID", "Percentage", "Amount"},
            new int[] {24, 12, 12, 12}));

        putForm(m, new FormDef(
            "skillrare:addmulti", "Add Multi (::skillrare addmulti)",
            "skillrare", "addmulti",
            new String[] {"Skill (or all)", "Percentage", "Items (id[:amt],...)"},
            new int[] {24, 12, 48}));

        putForm(m, new FormDef(
            "skillrare:rate", "Set Rate (::skillrare rate)",
            "skillrare", "rate",
            new String[] {"Skill (or all)", "Item ID", "Percentage"},
            new int[] {24, 12, 12}));

        putForm(m, new FormDef(
            "skillrare:timer", "Set Timer (::skillrare timer)",
            "skillrare", "timer",
            new String[] {"Duration (e.g. 7 days)"},
            new int[] {28}));

        putForm(m, new FormDef(
            "skillrare:remove", "Remove Rare (::skillrare remove)",
            "skillrare", "remove",
            new String[] {"Skill (or all)", "Item ID"},
            new int[] {24, 12}));

        /* NPC rare drops. The npc value can be "all" or a numeric npc id. */
        putForm(m, new FormDef(
            "wildrare:add", "Add Rare (::wildrare add)",
            "wildrare", "add",
            new String[] {"NPC ID (or all)", "Item ID", "Percentage", "Amount"},
            new int[] {24, 12, 12, 12}));

        putForm(m, new FormDef(
            "wildrare:addmulti", "Add Multi (::wildrare addmulti)",
            "wildrare", "addmulti",
            new String[] {"NPC ID (or all)", "Percentage", "Items (id[:amt],...)"},
            new int[] {24, 12, 48}));

        putForm(m, new FormDef(
            "wildrare:rate", "Set Rate (::wildrare rate)",
            "wildrare", "rate",
            new String[] {"NPC ID (or all)", "Item ID", "Percentage"},
            new int[] {24, 12, 12}));

        putForm(m, new FormDef(
            "wildrare:timer", "Set Timer (::wildrare timer)",
            "wildrare", "timer",
            new String[] {"Duration (e.g. 7 days)"},
            new int[] {28}));

        putForm(m, new FormDef(
            "wildrare:remove", "Remove Rare (::wildrare remove)",
            "wildrare", "remove",
            new String[] {"NPC ID (or all)", "Item ID (optional)"},
            new int[] {24, 12}));

        putForm(m, new FormDef(
            "fight-arena:addtime", "Add time (::fa addtime)",
            "fight-arena", "addtime",
            new String[] {"Minutes (1-5)"},
            new int[] {8}));

        putForm(m, new FormDef(
            "fight-arena:settime", "Set time (::fa settime)",
            "fight-arena", "settime",
            new String[] {"Minutes (1-60)"},
            new int[] {8}));

        putForm(m, new FormDef(
            "deathmatch:addtime", "Add time (::dm addtime)",
            "deathmatch", "addtime",
            new String[] {"Minutes (1-5)"},
            new int[] {8}));

        putForm(m, new FormDef(
            "deathmatch:settime", "Set time (::dm settime)",
            "deathmatch", "settime",
            new String[] {"Minutes (1-60)"},
            new int[] {8}));

        return Collections.unmodifiableMap(m);
    }

    /**
     * A duplicate id replaces the earlier form but keeps the first insertion position.
     */
    private static void putForm(Map<String, FormDef> m, FormDef def) {
        m.put(def.id, def);
    }

            /**
             * Matches on substrings of the lowercased action without trimming. Any action
             * containing stop, disable, delete, reset or clear counts, so "wildrare:cmd:clear all"
             * and "deathmatch:cmd:stop" are both true.
             */
            public static boolean isDestructiveAction(String action) {
        if (action == null || action.length() == 0) return false;
        String a = action.toLowerCase(Locale.ENGLISH);
                if (a.contains("stop") || a.contains("disable") ||
            a.contains("delete") || a.contains("reset") ||
            a.contains("clear"))         return true;
        // Excludes the timer's cancelstart, so "fight-arena:cmd:cancelstart" is false while any
        // other action containing "cancel" is true.
        if (a.contains("cancel") && !a.contains("cancelstart")) return true;
        // The "Confirm?" steps themselves
        if (a.endsWith(":confirm") || a.endsWith(":ask")) return true;
        return false;
    }

    /** Builds a "Stop <Event>?"-style title suitable for the confirm dialog. */
    public static String confirmTitleFor(String action, String fallbackEventName) {
        // A null or empty name becomes "event". The keyword checks run in a fixed order and the
        // first match decides the title.
        String name = (fallbackEventName == null || fallbackEventName.length() == 0)
            ? "event" : fallbackEventName;
        String a = action == null ? "" : action.toLowerCase(Locale.ENGLISH);
        // Because clear is tested first, "wildrare:cmd:clear all" with "Wilderness Rares" gives
        // "Clear Wilderness Rares?", and "fight-arena:stop:ask" gives "Stop Fight Arena?".
        // "fight-arena:rebuild:ask" matches no keyword and falls through to "Confirm action on
        // Fight Arena?".
        if (a.contains("clear"))   return "Clear " + name + "?";
        if (a.contains("stop") || a.contains("disable")) return "Stop " + name + "?";
        if (a.contains("reset"))   return "Reset " + name + "?";
        if (a.contains("delete"))  return "Delete " + name + " data?";
        if (a.contains("cancel"))  return "Cancel " + name + "?";
        return "Confirm action on " + name + "?";
    }
}
