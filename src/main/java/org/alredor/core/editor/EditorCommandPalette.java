/*
 * Keyboard-driven command palette for the landscape editor: a fixed list of actions with an id, a
 * display label and a category, narrowed by a typed substring filter, with a selected index into
 * the filtered list. Opening resets the filter and the selection, and every filter change resets
 * the selection to 0, so the index always refers to the current filtered list. Callers read
 * getSelectedAction and dispatch on its id; the palette runs no action itself.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class EditorCommandPalette {

    public static final class Action {
        public final String id;
        public final String label;
        public final String category;

        public Action(String id, String label, String category) {
            this.id = id;
            this.label = label;
            this.category = category;
        }
    }

    /**
     * Insertion order here is the order shown with an empty filter and the order of filtered
     * results.
     */
    private final List<Action> allActions = new ArrayList<Action>();
    private String filter = "";
    private int selectedIndex;
    private boolean open;

    public EditorCommandPalette() {
        rebuild();
    }

    /**
     * Clears first so repeated calls never duplicate entries; the constructor calls it once.
     */
    public void rebuild() {
        allActions.clear();
        allActions.add(new Action("mode.wall", "Mode: Wall", "Mode"));
        allActions.add(new Action("mode.door", "Mode: Door", "Mode"));
        allActions.add(new Action("mode.object", "Mode: Object", "Mode"));
        allActions.add(new Action("mode.npc", "Mode: NPC", "Mode"));
        allActions.add(new Action("mode.floor", "Mode: Floor", "Mode"));
        allActions.add(new Action("mode.item", "Mode: Item", "Mode"));
        allActions.add(new Action("mode.move", "Mode: Move", "Mode"));
        allActions.add(new Action("mode.remove", "Mode: Remove", "Mode"));
        allActions.add(new Action("mode.publish", "Mode: Publish", "Mode"));
        allActions.add(new Action("mode.tools", "Mode: Tools", "Mode"));
        allActions.add(new Action("toggle.walkability", "Toggle walkability overlay", "Overlay"));
        allActions.add(new Action("toggle.heatmap", "Toggle height heatmap", "Overlay"));
        allActions.add(new Action("toggle.snap", "Toggle smart snap", "Tools"));
        allActions.add(new Action("toggle.sectorlock", "Toggle sector lock", "Tools"));
        allActions.add(new Action("toggle.layout", "Cycle layout Classic/Wide/Touch", "UI"));
        allActions.add(new Action("action.undo", "Undo last edit", "Edit"));
        allActions.add(new Action("action.redo", "Redo last edit", "Edit"));
        allActions.add(new Action("action.publish", "Publish landscape", "Publish"));
        allActions.add(new Action("action.rollback", "Rollback landscape backup", "Publish"));
        allActions.add(new Action("action.copyselection", "Copy selection to clipboard", "Edit"));
        allActions.add(new Action("action.pasteselection", "Paste clipboard / prefab ghost", "Edit"));
        allActions.add(new Action("action.saveprefab", "Save selection as prefab", "Prefab"));
        allActions.add(new Action("action.loadprefab", "Load first prefab as ghost", "Prefab"));
        allActions.add(new Action("action.clearselection", "Clear multi-selection", "Edit"));
        allActions.add(new Action("action.deleteselection", "Delete multi-selection", "Edit"));
        allActions.add(new Action("action.moveselection", "Begin move multi-selection", "Edit"));
        allActions.add(new Action("action.rotatepaste", "Cycle paste rotation 0/90/180/270", "Edit"));
        allActions.add(new Action("brush.1", "Brush size 1", "Brush"));
        allActions.add(new Action("brush.3", "Brush size 3", "Brush"));
        allActions.add(new Action("brush.5", "Brush size 5", "Brush"));
        allActions.add(new Action("brush.7", "Brush size 7", "Brush"));
        allActions.add(new Action("brush.9", "Brush size 9", "Brush"));
        allActions.add(new Action("falloff.flat", "Brush falloff FLAT", "Brush"));
        allActions.add(new Action("falloff.linear", "Brush falloff LINEAR", "Brush"));
        allActions.add(new Action("falloff.smooth", "Brush falloff SMOOTH", "Brush"));
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Closing keeps the filter and the selection; only opening resets them.
     */
    public void setOpen(boolean open) {
        this.open = open;
        if (open) {
            filter = "";
            selectedIndex = 0;
        }
    }

    public void toggle() {
        setOpen(!open);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter;
        selectedIndex = 0;
    }

    /**
     * The filter is capped at 40 characters; further keystrokes are ignored.
     */
    public void appendFilter(char c) {
        if (filter.length() < 40) {
            filter = filter + c;
            selectedIndex = 0;
        }
    }

    public void backspaceFilter() {
        if (filter.length() > 0) {
            filter = filter.substring(0, filter.length() - 1);
            selectedIndex = 0;
        }
    }

    /**
     * An empty filter returns a read-only view of the full list; otherwise a new list is built on
     * each call, matching the filter as a case-insensitive substring of label, category or id. The
     * English locale keeps case folding independent of the default locale. Example: "fall" matches
     * the three falloff actions through their ids and labels, and "brush" matches all eight Brush
     * entries through the category.
     */
    public List<Action> getFiltered() {
        if (filter.length() == 0) {
            return Collections.unmodifiableList(allActions);
        }
        String lower = filter.toLowerCase(Locale.ENGLISH);
        List<Action> out = new ArrayList<Action>();
        for (int i = 0; i < allActions.size(); i++) {
            Action a = allActions.get(i);
            if (a.label.toLowerCase(Locale.ENGLISH).indexOf(lower) >= 0
                    || a.category.toLowerCase(Locale.ENGLISH).indexOf(lower) >= 0
                    || a.id.toLowerCase(Locale.ENGLISH).indexOf(lower) >= 0) {
                out.add(a);
            }
        }
        return out;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Wraps around the filtered list, and adding size keeps the sum non-negative for any delta
     * down to -size. Example: three results at index 0 with delta -1 gives (0-1+3)%3 = 2. A larger
     * negative delta can leave a negative index, which getSelectedAction then resets to 0.
     */
    public void moveSelection(int delta) {
        List<Action> f = getFiltered();
        if (f.isEmpty()) {
            selectedIndex = 0;
            return;
        }
        selectedIndex = (selectedIndex + delta + f.size()) % f.size();
    }

    /**
     * Returns null when nothing matches. An out-of-range index is reset to 0 and stored, so later
     * calls agree with the returned action.
     */
    public Action getSelectedAction() {
        List<Action> f = getFiltered();
        if (f.isEmpty()) {
            return null;
        }
        if (selectedIndex < 0 || selectedIndex >= f.size()) {
            selectedIndex = 0;
        }
        return f.get(selectedIndex);
    }
}
