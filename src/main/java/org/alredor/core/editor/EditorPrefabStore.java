/*
 * Saves and loads prefab stamps (a width and height, a list of entity offsets and an overlay
 * array) as small JSON files in one directory under the user's home folder. Every public method
 * calls ensureReady first, so the directory is resolved and created lazily on first use. Names
 * pass through sanitize both when saving and when loading, so a given name always maps to the same
 * file. savePrefab writes a fixed layout by hand, and parseSimple reads back only that layout by
 * searching for keys rather than fully parsing JSON.
 */
package org.alredor.core.editor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Persists prefab stamps to {@code ~/.alredor/editor-prefabs/*.json}. */
public final class EditorPrefabStore {
    /**
     * Single shared instance; the directory state below is shared by every caller.
     */
    private static final EditorPrefabStore INSTANCE = new EditorPrefabStore();
    private File prefabDir;
    private boolean ready;

    public static EditorPrefabStore getInstance() {
        return INSTANCE;
    }

    private EditorPrefabStore() {
    }

    /**
     * ready is set before the directory check, so later calls return at once and never repeat it;
     * synchronized so two threads cannot both resolve the path.
     */
    public synchronized void ensureReady() {
        if (ready) {
            return;
        }
        ready = true;
        // Falls back to the working directory when the user.home property is absent.
        File root = new File(System.getProperty("user.home", "."), ".alredor");
        prefabDir = new File(root, "editor-prefabs");
        if (!prefabDir.exists()) {
            prefabDir.mkdirs();
        }
    }

    public File getPrefabDir() {
        ensureReady();
        return prefabDir;
    }

    public List<String> listPrefabNames() {
        ensureReady();
        // listFiles returns null when the directory is missing or unreadable; that case and an
        // empty directory both give an empty immutable list.
        File[] files = prefabDir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // The extension test ignores case, so both a.json and B.JSON are listed;
            // subdirectories are skipped.
            if (!f.isFile() || !f.getName().toLowerCase(Locale.ENGLISH).endsWith(".json")) {
                continue;
            }
            String name = f.getName();
            // Drops the five characters of the extension, so "hut.json" gives "hut"; for files
            // written by savePrefab the stem is already sanitized, so loadPrefab maps it back to
            // the same file.
            out.add(name.substring(0, name.length() - 5));
        }
        // Sorted alphabetically, so the order does not depend on the order the file system
        // returns.
        Collections.sort(out);
        return out;
    }

    public boolean savePrefab(String name, EditorClipboard.EntityStamp stamp) {
        ensureReady();
        // Null or blank names and null stamps are refused with false before any file is opened.
        if (name == null || name.trim().length() == 0 || stamp == null) {
            return false;
        }
        // Example: "My Hut!" becomes "My_Hut", so it is saved as My_Hut.json and any existing file
        // with that name is overwritten.
        String safe = sanitize(name);
        File out = new File(prefabDir, safe + ".json");
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new FileWriter(out));
            w.write("{\n");
            // The stored name is the sanitized one, not the caller's original text.
            w.write("  \"name\": \"" + escape(safe) + "\",\n");
            w.write("  \"width\": " + stamp.width + ",\n");
            w.write("  \"height\": " + stamp.height + ",\n");
            w.write("  \"rotateSteps\": 0,\n");
            w.write("  \"entities\": [\n");
            // Each entity is written as one flat object per line; a comma follows every entry
            // except the last, which keeps the array valid.
            for (int i = 0; i < stamp.entities.size(); i++) {
                EditorClipboard.EntityRef e = stamp.entities.get(i);
                w.write("    {\"kind\":\"" + escape(e.kind) + "\",\"id\":" + e.id + ",\"dx\":" + e.dx
                        + ",\"dz\":" + e.dz + ",\"dir\":" + e.dir + "}");
                if (i + 1 < stamp.entities.size()) {
                    w.write(",");
                }
                w.write("\n");
            }
            w.write("  ],\n");
            w.write("  \"overlays\": [");
            // A null overlays array is written as an empty array, which parseSimple later replaces
            // with a grid of -1 values.
            if (stamp.overlays != null) {
                for (int i = 0; i < stamp.overlays.length; i++) {
                    if (i > 0) {
                        w.write(",");
                    }
                    w.write(String.valueOf(stamp.overlays[i]));
                }
            }
            w.write("]\n");
            w.write("}\n");
            // Returning here still runs the finally block, which closes and so flushes the writer.
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns null for a null name, a missing file or any read or parse exception; otherwise
     * returns the stamp built by parseSimple.
     */
    public EditorClipboard.EntityStamp loadPrefab(String name) {
        ensureReady();
        if (name == null) {
            return null;
        }
        File in = new File(prefabDir, sanitize(name) + ".json");
        if (!in.isFile()) {
            return null;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // Lines are rejoined with newlines so the whole file is parsed as one string.
                sb.append(line).append('\n');
            }
            return parseSimple(sb.toString());
        } catch (Exception ex) {
            return null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Minimal JSON subset parser for prefab files written by this class. */
    private static EditorClipboard.EntityStamp parseSimple(String json) {
        // Width and height default to 1 when absent; the first "width" in the text is the
        // top-level one because savePrefab writes it before the entities.
        int w = readIntField(json, "width", 1);
        int h = readIntField(json, "height", 1);
        List<EditorClipboard.EntityRef> refs = new ArrayList<EditorClipboard.EntityRef>();
        // The entity array runs from the first '[' after the key to the next ']', and the objects
        // inside are split on "},".
        int ei = json.indexOf("\"entities\"");
        if (ei >= 0) {
            int start = json.indexOf('[', ei);
            int end = json.indexOf(']', start);
            if (start >= 0 && end > start) {
                String body = json.substring(start + 1, end);
                // Each part keeps its opening brace, and the last keeps its closing brace too;
                // this does no harm because the field readers stop at the first non-digit.
                String[] parts = body.split("\\},");
                for (int i = 0; i < parts.length; i++) {
                    String p = parts[i];
                    // Skips fragments with no kind, such as the whitespace inside an empty array.
                    if (p.indexOf("kind") < 0) {
                        continue;
                    }
                    // Missing fields default to OBJECT for the kind and 0 for the numbers.
                    String kind = readStringField(p, "kind", "OBJECT");
                    int id = readIntField(p, "id", 0);
                    int dx = readIntField(p, "dx", 0);
                    int dz = readIntField(p, "dz", 0);
                    int dir = readIntField(p, "dir", 0);
                    refs.add(new EditorClipboard.EntityRef(kind, id, dx, dz, dir));
                }
            }
        }
        int[] overlays = null;
        int oi = json.indexOf("\"overlays\"");
        if (oi >= 0) {
            int start = json.indexOf('[', oi);
            int end = json.indexOf(']', start);
            if (start >= 0 && end > start) {
                String body = json.substring(start + 1, end).trim();
                if (body.length() > 0) {
                    // Example: "[3, -1, 7]" gives {3, -1, 7}; any entry that is not an integer
                    // becomes -1.
                    String[] nums = body.split(",");
                    overlays = new int[nums.length];
                    for (int j = 0; j < nums.length; j++) {
                        try {
                            overlays[j] = Integer.parseInt(nums[j].trim());
                        } catch (NumberFormatException nfe) {
                            overlays[j] = -1;
                        }
                    }
                }
            }
        }
        // With no overlay data, a grid of -1 values is built with one entry per cell: width 3 and
        // height 2 give 6 entries, and a width or height of 0 still gives one.
        if (overlays == null) {
            int n = Math.max(1, w * h);
            overlays = new int[n];
            for (int k = 0; k < n; k++) {
                overlays[k] = -1;
            }
        }
        return new EditorClipboard.EntityStamp(w, h, overlays, refs);
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the given text, so callers scope
     * the search by passing either the whole document or a single entity fragment.
     */
    private static int readIntField(String json, String key, int def) {
        String needle = "\"" + key + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) {
            return def;
        }
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) {
            return def;
        }
        int start = colon + 1;
        while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '\t')) {
            start++;
        }
        int end = start;
        // Takes the run of digits and minus signs after the colon: ": -3," yields -3, while an
        // empty run, or one such as "1-2", fails to parse and returns the default.
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) {
            end++;
        }
        try {
            return Integer.parseInt(json.substring(start, end));
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Returns the text between the first pair of double quotes after the colon, with no
     * unescaping.
     */
    private static String readStringField(String json, String key, String def) {
        String needle = "\"" + key + "\"";
        int idx = json.indexOf(needle);
        if (idx < 0) {
            return def;
        }
        int colon = json.indexOf(':', idx + needle.length());
        if (colon < 0) {
            return def;
        }
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) {
            return def;
        }
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) {
            return def;
        }
        return json.substring(q1 + 1, q2);
    }

    /**
     * Keeps letters, digits, '-' and '_', turns spaces into '_' and drops everything else, so dots
     * and slashes never reach the file name; a name with nothing kept, such as "!!!", becomes
     * "prefab".
     */
    private static String sanitize(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('_');
            }
        }
        if (sb.length() == 0) {
            sb.append("prefab");
        }
        return sb.toString();
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
     * again; null becomes an empty string.
     */
    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
