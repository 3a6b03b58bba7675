/*
 * Holds the editor's UI toggles, its layout mode and a map from action names to key codes, stored
 * in a line-based key=value file in the user's home folder. The constructor installs defaults, and
 * ensureLoaded overlays whatever the file contains, once per run. Each setter changes its field
 * and then calls persist, which rewrites the whole file. persist does nothing until ensureLoaded
 * has set the file path, so changes made before loading stay in memory only. The paste-rotation
 * step count lives only in memory and is never written.
 */
package org.alredor.core.editor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Persists editor UI preferences and custom keybinds to ~/.alredor/editor-prefs.txt. */
public final class EditorPrefsStore {
    private static final EditorPrefsStore INSTANCE = new EditorPrefsStore();
    private File storeFile;
    private boolean loaded;
    /**
     * These field initializers are the values used when the file is missing or lacks a line.
     */
    private EditorLayoutMode layoutMode = EditorLayoutMode.CLASSIC;
    private boolean smartSnap = true;
    private boolean sectorLock = false;
    private boolean showWalkability = false;
    private boolean showHeightHeatmap = false;
    private boolean pasteRotate = false;
    private int pasteRotateSteps = 0;
    /**
     * Maps action name to key code; getKeybind reports -1 for any action not in the map.
     */
    private final Map<String, Integer> keybinds = new HashMap<String, Integer>();

    public static EditorPrefsStore getInstance() {
        return INSTANCE;
    }

    private EditorPrefsStore() {
        installDefaults();
    }

    /**
     * Clears the map first, so calling this again restores exactly this default set.
     */
    private void installDefaults() {
        keybinds.clear();
        keybinds.put("palette", 11);
        keybinds.put("undo", 122);
        keybinds.put("redo", 121);
        keybinds.put("brush", 98);
        keybinds.put("eyedrop", 105);
        keybinds.put("fav", 102);
        keybinds.put("rect", 99);
        keybinds.put("paste", 118);
        keybinds.put("grass", 103);
        keybinds.put("snap", 115);
        keybinds.put("sectorlock", 108);
        keybinds.put("multiselect", 109);
    }

    public synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading, so a failed read is not retried; the defaults, plus any lines read
        // before the failure, stay in effect.
        loaded = true;
        File root = new File(System.getProperty("user.home", "."), ".alredor");
        if (!root.exists()) {
            root.mkdirs();
        }
        storeFile = new File(root, "editor-prefs.txt");
        // A missing file leaves every default in place; the file is only created by the next
        // persist.
        if (!storeFile.isFile()) {
            return;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(storeFile));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Each prefix is matched on the trimmed line, and the substring offset is that
                // prefix's length, e.g. 7 for "layout="; unknown lines are ignored.
                if (line.startsWith("layout=")) {
                    try {
                        // The mode name is upper-cased before valueOf, and an unknown name keeps
                        // the current mode.
                        layoutMode = EditorLayoutMode.valueOf(line.substring(7).toUpperCase(Locale.ENGLISH));
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("smartSnap=")) {
                    // Any value other than "true", in any case, reads as false.
                    smartSnap = "true".equalsIgnoreCase(line.substring(10));
                } else if (line.startsWith("sectorLock=")) {
                    sectorLock = "true".equalsIgnoreCase(line.substring(11));
                } else if (line.startsWith("walkability=")) {
                    showWalkability = "true".equalsIgnoreCase(line.substring(12));
                } else if (line.startsWith("heatmap=")) {
                    showHeightHeatmap = "true".equalsIgnoreCase(line.substring(8));
                } else if (line.startsWith("pasteRotate=")) {
                    pasteRotate = "true".equalsIgnoreCase(line.substring(12));
                } else if (line.startsWith("key.")) {
                    // For "key.undo=122" the '=' is at index 8, so the action is "undo"; eq > 4
                    // requires a non-empty action name. Any name is accepted and replaces the
                    // default for that action; a non-numeric code is ignored.
                    int eq = line.indexOf('=');
                    if (eq > 4) {
                        String action = line.substring(4, eq);
                        try {
                            keybinds.put(action, Integer.parseInt(line.substring(eq + 1)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // defaults already installed
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the file from scratch; keybinds come out in hash-map order, which the loader does
     * not depend on.
     */
    private synchronized void persist() {
        if (storeFile == null) {
            return;
        }
        BufferedWriter w = null;
        try {
            File parent = storeFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            w = new BufferedWriter(new FileWriter(storeFile));
            w.write("layout=" + layoutMode.name());
            w.newLine();
            w.write("smartSnap=" + smartSnap);
            w.newLine();
            w.write("sectorLock=" + sectorLock);
            w.newLine();
            w.write("walkability=" + showWalkability);
            w.newLine();
            w.write("heatmap=" + showHeightHeatmap);
            w.newLine();
            w.write("pasteRotate=" + pasteRotate);
            w.newLine();
            for (Map.Entry<String, Integer> e : keybinds.entrySet()) {
                w.write("key." + e.getKey() + "=" + e.getValue());
                w.newLine();
            }
        } catch (Exception ignored) {
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public EditorLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(EditorLayoutMode mode) {
        // Null falls back to CLASSIC.
        layoutMode = mode != null ? mode : EditorLayoutMode.CLASSIC;
        persist();
    }

    public void cycleLayoutMode() {
        setLayoutMode(layoutMode.next());
    }

    public boolean isSmartSnap() {
        return smartSnap;
    }

    public void setSmartSnap(boolean smartSnap) {
        this.smartSnap = smartSnap;
        persist();
    }

    public void toggleSmartSnap() {
        setSmartSnap(!smartSnap);
    }

    public boolean isSectorLock() {
        return sectorLock;
    }

    public void setSectorLock(boolean sectorLock) {
        this.sectorLock = sectorLock;
        persist();
    }

    public void toggleSectorLock() {
        setSectorLock(!sectorLock);
    }

    public boolean isShowWalkability() {
        return showWalkability;
    }

    public void setShowWalkability(boolean show) {
        showWalkability = show;
        persist();
    }

    public void toggleWalkability() {
        setShowWalkability(!showWalkability);
    }

    public boolean isShowHeightHeatmap() {
        return showHeightHeatmap;
    }

    public void setShowHeightHeatmap(boolean show) {
        showHeightHeatmap = show;
        persist();
    }

    public void toggleHeightHeatmap() {
        setShowHeightHeatmap(!showHeightHeatmap);
    }

    public boolean isPasteRotate() {
        return pasteRotate;
    }

    public void setPasteRotate(boolean pasteRotate) {
        this.pasteRotate = pasteRotate;
        persist();
    }

    public int getPasteRotateSteps() {
        return pasteRotateSteps;
    }

    public void setPasteRotateSteps(int steps) {
        // Wraps the value into 0 to 3, negatives included: -1 gives 3 and 5 gives 1. Unlike the
        // other setters, this one does not call persist.
        pasteRotateSteps = ((steps % 4) + 4) % 4;
    }

    public void cyclePasteRotate() {
        // Steps go 0, 1, 2, 3, 0, and pasteRotate is on whenever the step count is not 0; neither
        // field is persisted here.
        pasteRotateSteps = (pasteRotateSteps + 1) % 4;
        pasteRotate = pasteRotateSteps != 0;
    }

    public int getKeybind(String action) {
        Integer c = keybinds.get(action);
        return c != null ? c.intValue() : -1;
    }

    /**
     * Null actions are ignored; any other name is stored, even one with no default.
     */
    public void setKeybind(String action, int code) {
        if (action == null) {
            return;
        }
        keybinds.put(action, code);
        persist();
    }

    /**
     * Fixed text that is not built from the keybind map, so custom binds do not appear in it.
     */
    public static String defaultKeybindHelp() {
        return "Keys: 1-8 modes | B brush | I eyedrop | C rect | V paste | G grass | F fav | S snap | L sector-lock | M multi | Z undo | Y redo | Ctrl+K palette | Esc cancel";
    }

    /** Smart-snap helper for directions in WALL/DOOR and OBJECT modes. */
    public int snapDirection(EditorMode mode, int dir) {
        // With smart snap off, every direction is returned unchanged.
        if (!smartSnap) {
            return dir;
        }
        if (mode == EditorMode.WALL || mode == EditorMode.DOOR) {
            // Wall and door directions are wrapped into 0 to 3 and then folded so that opposites
            // match: 2 becomes 0 and 3 becomes 1, and -1 wraps to 3 and so gives 1.
            int n = ((dir % 4) + 4) % 4;
            if (n == 2 || n == 3) {
                return n == 2 ? 0 : 1;
            }
            return n;
        }
        if (mode == EditorMode.OBJECT) {
            // Object directions are wrapped into 0 to 7 and snapped to the nearest of 0, 2, 4 or
            // 6, with distance measured around the circle: 3 gives 2, and 7 is 1 away from both 6
            // and 0.
            int n = ((dir % 8) + 8) % 8;
            int[] snap = new int[] { 0, 2, 4, 6 };
            int best = snap[0];
            int bestDist = 99;
            for (int i = 0; i < snap.length; i++) {
                int dist = Math.abs(n - snap[i]);
                dist = Math.min(dist, 8 - dist);
                // Strict less-than keeps the earlier candidate on a tie, so 1 snaps to 0, 5 snaps
                // to 4 and 7 snaps to 0.
                if (dist < bestDist) {
                    best = snap[i];
                    bestDist = dist;
                }
            }
            return best;
        }
        // All other modes pass through unchanged.
        return dir;
    }
}
