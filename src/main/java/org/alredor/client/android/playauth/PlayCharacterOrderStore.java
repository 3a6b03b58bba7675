/*
 * Stores, for each forum account, whether the Play hub lists characters by most recent login or in
 * a user-chosen order, along with that chosen order as a list of user hashes. All accounts share
 * one JSON object in private preferences, keyed by the trimmed, lower-cased forum username. Every
 * write reads the whole object, changes one entry and writes it back. apply is the display entry
 * point: in custom mode it lays characters out by the saved hashes, appends any others by recent
 * login and saves the result; otherwise it sorts by recent login. move shifts one card in the
 * caller's list, switches to custom mode and saves the new order.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-forum-account character list order for the Play hub.
 *
 * <p>Modes: {@link #MODE_RECENT} (default, newest {@code last_login} first) or {@link #MODE_CUSTOM}
 * (manual arrows).</p>
 */
public final class PlayCharacterOrderStore {

    public static final String MODE_RECENT = "recent";
    public static final String MODE_CUSTOM = "custom";

    private static final String PREFS = "alredor_play_character_order";
    private static final String KEY_ROOT = "orders_json";

    private PlayCharacterOrderStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * " Alice " and "alice" share one entry; null or blank gives an empty key, which every method
     * treats as no account.
     */
    private static String normForum(String forumUsername) {
        if (forumUsername == null) {
            return "";
        }
        return forumUsername.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A missing entry, unreadable JSON or unknown stored value all read as recent.
     */
    public static String mode(Context context, String forumUsername) {
        String key = normForum(forumUsername);
        if (key.length() == 0) {
            return MODE_RECENT;
        }
        try {
            JSONObject root = readRoot(context);
            JSONObject entry = root.optJSONObject(key);
            if (entry == null) {
                return MODE_RECENT;
            }
            String m = entry.optString("mode", MODE_RECENT);
            return MODE_CUSTOM.equalsIgnoreCase(m) ? MODE_CUSTOM : MODE_RECENT;
        } catch (Exception ignored) {
            return MODE_RECENT;
        }
    }

    public static void setMode(Context context, String forumUsername, String mode) {
        String key = normForum(forumUsername);
        if (context == null || key.length() == 0) {
            return;
        }
        // Anything other than custom, including null, is stored as recent.
        String m = MODE_CUSTOM.equalsIgnoreCase(mode) ? MODE_CUSTOM : MODE_RECENT;
        try {
            JSONObject root = readRoot(context);
            JSONObject entry = root.optJSONObject(key);
            if (entry == null) {
                entry = new JSONObject();
            }
            entry.put("mode", m);
            // An existing saved order is kept when switching modes, so returning to custom
            // restores it.
            if (!entry.has("order")) {
                entry.put("order", new JSONArray());
            }
            root.put(key, entry);
            writeRoot(context, root);
        } catch (Exception ignored) {}
    }

    /** Reorder cards for display + sorting. Unsaved/new characters sort by {@code last_login} (newest first). */
    public static List<PlayAuthApi.CharacterInfo> apply(
            Context context, String forumUsername, List<PlayAuthApi.CharacterInfo> characters) {
        // Works on a copy, so the caller's list is never reordered.
        List<PlayAuthApi.CharacterInfo> list = characters == null
                ? new ArrayList<>()
                : new ArrayList<>(characters);
        if (MODE_CUSTOM.equals(mode(context, forumUsername))) {
            return applyCustom(context, forumUsername, list);
        }
        return sortByRecentLogin(list);
    }

    /** Newest {@code last_login} first; ties sort A–Z by username. */
    public static List<PlayAuthApi.CharacterInfo> sortByRecentLogin(List<PlayAuthApi.CharacterInfo> characters) {
        List<PlayAuthApi.CharacterInfo> list = characters == null
                ? new ArrayList<>()
                : new ArrayList<>(characters);
        // Example: logins at 200, 100 and 100 put 200 first, then the two 100s by username
        // ignoring case; a null character counts as login 0 with an empty name.
        Collections.sort(list, new Comparator<PlayAuthApi.CharacterInfo>() {
            @Override
            public int compare(PlayAuthApi.CharacterInfo a, PlayAuthApi.CharacterInfo b) {
                long la = a == null ? 0L : a.lastLoginAt;
                long lb = b == null ? 0L : b.lastLoginAt;
                if (la != lb) {
                    return Long.compare(lb, la);
                }
                String ua = a == null || a.username == null ? "" : a.username;
                String ub = b == null || b.username == null ? "" : b.username;
                return ua.compareToIgnoreCase(ub);
            }
        });
        return list;
    }

    private static List<PlayAuthApi.CharacterInfo> applyCustom(
            Context context, String forumUsername, List<PlayAuthApi.CharacterInfo> characters) {
        // Characters without a hash cannot be tracked in the saved order, and custom mode leaves
        // them out of the result.
        Map<String, PlayAuthApi.CharacterInfo> byHash = new HashMap<>();
        for (PlayAuthApi.CharacterInfo c : characters) {
            if (c == null || c.userHash == null || c.userHash.length() == 0) {
                continue;
            }
            // If two characters share a hash, the later one in the list wins.
            byHash.put(c.userHash, c);
        }
        List<PlayAuthApi.CharacterInfo> out = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        List<String> saved = readOrder(context, forumUsername);
        for (String h : saved) {
            PlayAuthApi.CharacterInfo c = byHash.get(h);
            // placed skips repeated hashes in the saved order, and the lookup skips hashes of
            // characters no longer present.
            if (c != null && placed.add(h)) {
                out.add(c);
            }
        }
        List<PlayAuthApi.CharacterInfo> rescued = new ArrayList<>();
        // Characters missing from the saved order, such as new ones, are appended newest login
        // first after the saved ones.
        for (PlayAuthApi.CharacterInfo c : sortByRecentLogin(characters)) {
            if (c == null || c.userHash == null || c.userHash.length() <= 0) {
                continue;
            }
            if (placed.add(c.userHash)) {
                rescued.add(c);
            }
        }
        out.addAll(rescued);
        // Writing back drops hashes of removed characters and records the appended ones, so the
        // stored order matches what is shown.
        persistOrder(context, forumUsername, out);
        return out;
    }

    /** Move the item at {@code fromIndex} to {@code fromIndex + delta} and switch to custom mode. */
    public static void move(
            Context context, String forumUsername, List<PlayAuthApi.CharacterInfo> current, int fromIndex, int delta) {
        // An out-of-range source or target leaves both the list and storage untouched; for
        // example, moving index 0 by -1 does nothing.
        if (current == null || fromIndex < 0 || fromIndex >= current.size()) {
            return;
        }
        int to = fromIndex + delta;
        if (to < 0 || to >= current.size()) {
            return;
        }
        // Changes the caller's list in place, so it then holds the new display order.
        PlayAuthApi.CharacterInfo item = current.remove(fromIndex);
        current.add(to, item);
        // Needed because persistOrder only sets a mode on a new entry and would leave an existing
        // recent mode in place.
        setMode(context, forumUsername, MODE_CUSTOM);
        persistOrder(context, forumUsername, current);
    }

    private static List<String> readOrder(Context context, String forumUsername) {
        List<String> hashes = new ArrayList<>();
        String key = normForum(forumUsername);
        if (key.length() == 0) {
            return hashes;
        }
        try {
            JSONObject root = readRoot(context);
            JSONObject entry = root.optJSONObject(key);
            if (entry == null) {
                return hashes;
            }
            JSONArray arr = entry.optJSONArray("order");
            if (arr == null) {
                return hashes;
            }
            for (int i = 0; i < arr.length(); i++) {
                // Blank entries are skipped, so they never take a slot in the order.
                String h = arr.optString(i, "");
                if (h != null && h.length() > 0) {
                    hashes.add(h);
                }
            }
        } catch (Exception ignored) {}
        // If the JSON cannot be read, whatever was collected so far is returned.
        return hashes;
    }

    private static void persistOrder(Context context, String forumUsername, List<PlayAuthApi.CharacterInfo> ordered) {
        String key = normForum(forumUsername);
        if (context == null || key.length() == 0) {
            return;
        }
        try {
            JSONObject root = readRoot(context);
            JSONObject entry = root.optJSONObject(key);
            if (entry == null) {
                entry = new JSONObject();
            }
            // A new entry created here defaults to custom; an existing mode is left alone.
            if (!entry.has("mode")) {
                entry.put("mode", MODE_CUSTOM);
            }
            JSONArray arr = new JSONArray();
            for (PlayAuthApi.CharacterInfo c : ordered) {
                if (c != null && c.userHash != null && c.userHash.length() > 0) {
                    arr.put(c.userHash);
                }
            }
            entry.put("order", arr);
            root.put(key, entry);
            writeRoot(context, root);
        } catch (Exception ignored) {}
    }

    /**
     * Empty or absent data gives a fresh object; malformed JSON throws, and every caller catches
     * it.
     */
    private static JSONObject readRoot(Context context) throws Exception {
        String s = prefs(context).getString(KEY_ROOT, "");
        if (s == null || s.length() == 0) {
            return new JSONObject();
        }
        return new JSONObject(s);
    }

    private static void writeRoot(Context context, JSONObject root) {
        // Replaces every account's entry in one string.
        prefs(context).edit().putString(KEY_ROOT, root == null ? "{}" : root.toString()).apply();
    }
}
