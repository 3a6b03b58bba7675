/*
 * Keeps one shared, synchronized set of favorite palette entries and a most-recent-first list of
 * used entries, each stored as a "MODE:id" string key. ensureLoaded must run first: it reads the
 * side file once and sets the file that persist rewrites after every toggleFavorite or noteUsed.
 * Before that call, or after one with a null directory, changes stay in memory only. favoriteIds
 * and recentIds turn the keys for one mode back into integer ids.
 */
package org.alredor.core.editor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Local store for editor palette favorites and recently-used entries.
 * It persists to a small side file under the given directory.
 * Failures to load or persist are swallowed.
 */
public final class EditorPaletteStore {

    /**
     * The caps apply only when entries are added here; entries read from the file are not trimmed
     * to them.
     */
    private static final int MAX_FAVORITES = 24;
    private static final int MAX_RECENTS = 12;
    private static final EditorPaletteStore INSTANCE = new EditorPaletteStore();

    private final Set<String> favorites = new LinkedHashSet<String>();
    private final List<String> recents = new ArrayList<String>();
    /**
     * Set before any reading, so later calls never retry the load, even after a null directory or
     * a read error.
     */
    private boolean loaded;
    private File storeFile;

    private EditorPaletteStore() {
    }

    public static EditorPaletteStore getInstance() {
        return INSTANCE;
    }

    // --- Persistence ------------------------------------------------------

    public synchronized void ensureLoaded(File userDir) {
        if (loaded) {
            return;
        }
        loaded = true;
        if (userDir == null) {
            return;
        }
        storeFile = new File(userDir, "world_editor_palette.txt");
        if (!storeFile.isFile()) {
            return;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(storeFile));
            String line;
            // Each line is trimmed and then kept only if it starts with one of the two prefixes;
            // other lines are dropped, and entries read before an error stay in memory.
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("fav=")) {
                    favorites.add(line.substring(4));
                } else if (line.startsWith("recent=")) {
                    recents.add(line.substring(7));
                }
            }
        } catch (Exception ignored) {
            // Best-effort convenience data; loading errors are ignored.
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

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
            // FileWriter truncates the file, so each call rewrites both sections in full,
            // favorites first, in their current order.
            w = new BufferedWriter(new FileWriter(storeFile));
            for (String f : favorites) {
                w.write("fav=");
                w.write(f);
                w.newLine();
            }
            for (String r : recents) {
                w.write("recent=");
                w.write(r);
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

    /** Palette key: "&lt;MODE&gt;:&lt;id&gt;". */
    public static String key(EditorMode mode, int id) {
        // A null mode yields "NONE:<id>", and idsForMode returns nothing for a null mode, so such
        // keys are never listed.
        String m = mode == null ? "NONE" : mode.name();
        return m + ":" + id;
    }

    // --- Queries ----------------------------------------------------------

    public synchronized boolean isFavorite(EditorMode mode, int id) {
        return favorites.contains(key(mode, id));
    }

    public synchronized void toggleFavorite(EditorMode mode, int id) {
        String k = key(mode, id);
        if (favorites.contains(k)) {
            favorites.remove(k);
        } else {
            // At the cap the earliest-added key is dropped first; removing a key and toggling it
            // again moves it to the end.
            if (favorites.size() >= MAX_FAVORITES) {
                // Evict the oldest (LinkedHashSet iteration order).
                String oldest = favorites.iterator().next();
                favorites.remove(oldest);
            }
            favorites.add(k);
        }
        persist();
    }

    public synchronized void noteUsed(EditorMode mode, int id) {
        String k = key(mode, id);
        // Removing first keeps each key only once; e.g. [A, B, C] after using B becomes [B, A, C],
        // and the twelve-entry cap drops keys from the tail.
        recents.remove(k);
        recents.add(0, k);
        while (recents.size() > MAX_RECENTS) {
            recents.remove(recents.size() - 1);
        }
        persist();
    }

    /** Favorites for one mode, as palette ids. */
    public synchronized List<Integer> favoriteIds(EditorMode mode) {
        return idsForMode(favorites, mode);
    }

    /** Recently-used for one mode, most-recent first. */
    public synchronized List<Integer> recentIds(EditorMode mode) {
        return idsForMode(recents, mode);
    }

    private static List<Integer> idsForMode(Iterable<String> source, EditorMode mode) {
        if (mode == null) {
            // Returns the shared immutable empty list, unlike the mutable list built below.
            return Collections.emptyList();
        }
        // Both the prefix and each key are uppercased, so matching ignores case; keys whose id
        // part does not parse as an int, such as from a hand-edited file, are skipped.
        String prefix = mode.name().toUpperCase(Locale.ENGLISH) + ":";
        List<Integer> out = new ArrayList<Integer>();
        for (String k : source) {
            if (k == null) {
                continue;
            }
            if (k.toUpperCase(Locale.ENGLISH).startsWith(prefix)) {
                try {
                    out.add(Integer.parseInt(k.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return out;
    }
}
