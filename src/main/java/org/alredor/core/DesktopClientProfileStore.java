/*
 * Maps client profile ids to numbered folders under .alredor/profiles in the user's home. It
 * also runs a one-time move of saved-login vault files from the per-slot folders into the shared
 * profiles root. Ids are parsed into slots 1..15: client-N is the canonical form, and play-N and
 * multi-N are accepted as older forms. Allocation hands out the lowest slots not already in use.
 * The migration scans slot folders 1..100 for vault files, seeds the shared vault by copying or by
 * decrypting and merging through SecureSavedLoginVault, adds recent usernames, then deletes slot
 * vault files and historical folders, and finally writes a marker so later startups skip it.
 * Copies are staged in a pending file and moved into place, and written files are narrowed to
 * owner-only permissions.
 */
package org.alredor.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class DesktopClientProfileStore {
    /**
     * Upper bound for canonical slot numbers, used by parseProfileSlot, by allocation and as the
     * size of the username and password arrays passed to the vault.
     */
    public static final int MAX_PROFILES = 15;
    public static final int MAX_CONCURRENT_CLIENTS = 15;
    /**
     * Slot folders up to this number are scanned for vault files and usernames and may be pruned,
     * although only 1..MAX_PROFILES are valid profile ids.
     */
    public static final int LEGACY_VAULT_SCAN_MAX = 100;
    public static final String PROFILE_PREFIX = "client-";

    private static final String LEGACY_PLAY_PREFIX = "play-";
    private static final String LEGACY_MULTI_PREFIX = "multi-";

    /**
     * Presence of this file in the shared directory means the migration finished. The v1 marker
     * name is only ever deleted, never checked, so a directory holding just the v1 marker migrates
     * again.
     */
    private static final String MIGRATION_MARKER_NAME = ".shared-account-vault-migrated-v2";
    private static final String MIGRATION_MARKER_V1_NAME = ".shared-account-vault-migrated-v1";
    private static final String VAULT_NAME = "saved_accounts.vault";
    private static final String RECENT_USERNAME_NAME = "recent_login_username.txt";
    /**
     * The three vault payload names that are handled together when checking, copying, stamping and
     * deleting vault files.
     */
    private static final String[] VAULT_VARIANTS = new String[] {
            VAULT_NAME, VAULT_NAME + ".previous", VAULT_NAME + ".pending"
    };

    private DesktopClientProfileStore() {
    }

    public static File profilesRoot(File userHome) {
        // A null home falls back to the user.home system property, or to the working directory if
        // that property is missing.
        File home = userHome == null ? new File(System.getProperty("user.home", ".")) : userHome;
        return new File(new File(home, ".alredor"), "profiles");
    }

    /**
     * Shared credential vault directory; not a playable client profile.
     */
    public static File sharedAccountDirectory(File userHome) {
        // The shared vault lives directly in the profiles root, beside the client-N folders. A
        // failed mkdirs is not reported here; callers check isDirectory again before writing.
        File root = profilesRoot(userHome);
        if (!root.isDirectory()) {
            root.mkdirs();
        }
        return root;
    }

    public static String canonicalizeProfileId(String profileId) {
        // Example: " Play-07 " parses to slot 7 and becomes "client-7"; any id that
        // parseProfileSlot rejects becomes the empty string.
        int slot = parseProfileSlot(profileId);
        if (slot < 1) {
            return "";
        }
        return profileIdForSlot(slot);
    }

    public static String profileIdForSlot(int slot) {
        // Out-of-range slots yield the empty string rather than an exception, and profileDirectory
        // treats that as a request for slot 1.
        if (slot < 1 || slot > MAX_PROFILES) {
            return "";
        }
        return PROFILE_PREFIX + slot;
    }

    /**
     * Parses canonical ids (client-N) and legacy ids (play-N, multi-N).
     * Returns 1..MAX_PROFILES for client slots, or -1.
     */
    public static int parseProfileSlot(String profileId) {
        if (profileId == null) {
            return -1;
        }
        String trimmed = profileId.trim();
        // The 32-character cap and the character whitelist below reject path separators and other
        // characters before the id can reach a folder name.
        if (trimmed.length() == 0 || trimmed.length() > 32) {
            return -1;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '-'
                    || ch == '_'
                    || ch == '.') {
                continue;
            }
            return -1;
        }
        // Prefixes are matched case-insensitively; Locale.ENGLISH keeps the lowercasing
        // independent of the default locale.
        String normalized = trimmed.toLowerCase(Locale.ENGLISH);
        String suffix;
        if (normalized.startsWith(PROFILE_PREFIX)) {
            suffix = normalized.substring(PROFILE_PREFIX.length());
        } else if (normalized.startsWith(LEGACY_PLAY_PREFIX)) {
            suffix = normalized.substring(LEGACY_PLAY_PREFIX.length());
        } else if (normalized.startsWith(LEGACY_MULTI_PREFIX)) {
            suffix = normalized.substring(LEGACY_MULTI_PREFIX.length());
        } else {
            return -1;
        }
        // At most two digits, so "client-100" fails here while "client-07" passes; leading zeros
        // are allowed.
        if (suffix.length() == 0 || suffix.length() > 2) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < suffix.length(); i++) {
            char ch = suffix.charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            }
            value = (value * 10) + (ch - '0');
        }
        // Rejects client-0 and anything above MAX_PROFILES; for example, client-16 returns -1.
        if (value < 1 || value > MAX_PROFILES) {
            return -1;
        }
        return value;
    }

    public static File profileDirectory(File userHome, String profileId) {
        // Ids that cannot be parsed or are out of range fall back to client-1 rather than failing.
        String id = canonicalizeProfileId(profileId);
        File root = profilesRoot(userHome);
        if (id.length() == 0) {
            id = profileIdForSlot(1);
        }
        File directory = new File(root, id);
        // If the folder neither exists nor can be created, the path is still returned and the
        // username migration is skipped.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return directory;
        }
        // Copies the recent-username hint from play-N or multi-N into the client-N folder when
        // that folder has none yet.
        ensureRecentUsernameMigrated(directory, root, parseProfileSlot(id));
        return directory;
    }

    public static boolean isSlotInUse(int slot, Iterable<String> existingProfileIds) {
        if (slot < 1 || slot > MAX_PROFILES || existingProfileIds == null) {
            return false;
        }
        String canonical = profileIdForSlot(slot);
        String legacyPlay = LEGACY_PLAY_PREFIX + slot;
        String legacyMulti = LEGACY_MULTI_PREFIX + slot;
        // Matching is exact and case-sensitive on the raw strings, unlike parseProfileSlot, so
        // "Client-3" or " client-3" do not mark slot 3 as used.
        for (String entry : existingProfileIds) {
            if (entry == null) {
                continue;
            }
            if (canonical.equals(entry) || legacyPlay.equals(entry) || legacyMulti.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allocates slot-backed profile ids for concurrent clients. Requests are
     * capped at {@link #MAX_PROFILES}; fails when too few slots are free.
     */
    public static String[] allocateConcurrentProfileIds(int requested, Iterable<String> existingProfileIds) {
        // Negative requests clamp to zero and return an empty array; requests above MAX_PROFILES
        // are capped, so 20 becomes 15.
        int count = Math.min(requested, MAX_PROFILES);
        int want = Math.max(0, count);
        if (want == 0) {
            return new String[0];
        }
        // Works on a private copy of the existing ids, so each slot handed out in this call counts
        // as taken for later ones without touching the caller's iterable.
        ArrayList<String> taken = new ArrayList<String>();
        if (existingProfileIds != null) {
            for (String entry : existingProfileIds) {
                if (entry != null) {
                    taken.add(entry);
                }
            }
        }

        String[] allocated = new String[want];
        int filled = 0;
        // Lowest free slots come first. Example: with existing [client-1, play-3] and a request
        // for 3, slots 1 and 3 are skipped and the result is [client-2, client-4, client-5].
        for (int slot = 1; slot <= MAX_PROFILES && filled < want; slot++) {
            if (isSlotInUse(slot, taken)) {
                continue;
            }
            String id = profileIdForSlot(slot);
            allocated[filled++] = id;
            taken.add(id);
        }
        // There is no partial result: if fewer slots are free than wanted, the whole request
        // throws.
        if (filled < want) {
            throw new IllegalStateException("Only " + filled + " free client profile slots remain under the "
                    + MAX_PROFILES + " profile / " + MAX_CONCURRENT_CLIENTS + " concurrent client limit.");
        }
        return allocated;
    }

    /**
     * Allocates the next free slot-backed profile for a single client.
     */
    public static String allocateSingleProfileId(Iterable<String> existingProfileIds) {
        String[] ids = allocateConcurrentProfileIds(1, existingProfileIds);
        // Indexing [0] cannot fail, because a request for one slot either yields one id or throws
        // IllegalStateException.
        return ids[0];
    }

    /**
     * One-time migration to the shared credential vault. Seeds the shared vault
     * from existing slot sources when empty, adds recent usernames, and prunes
     * historical slot folders 1..100 only when safe.
     *
     * @return true when the vault was seeded or files changed
     */
    public static boolean ensureSharedAccountMigrationOnce(File userHome,
            SecureSavedLoginVault.Protector protector) {
        File sharedDir = sharedAccountDirectory(userHome);
        // sharedDir is the profiles root; if it cannot be made, nothing is migrated and no marker
        // is written, so the next call tries again.
        if (sharedDir == null || (!sharedDir.isDirectory() && !sharedDir.mkdirs())) {
            return false;
        }
        File marker = migrationMarker(sharedDir);
        if (marker.isFile()) {
            return false;
        }

        boolean copied = false;
        boolean keepSlotVaults = false;
        List<File> seedSources = listVaultSeedSources(userHome, sharedDir);
        // Seeding happens only when the shared root has no vault file at all; an existing shared
        // vault is never overwritten from slot folders.
        if (!hasVault(sharedDir) && !seedSources.isEmpty()) {
            // A failed seed returns before cleanup and before the marker is written, so slot
            // vaults that were not carried over stay in place and the next startup tries again.
            if (!seedSharedVaultFromSources(sharedDir, seedSources, protector) || !hasVault(sharedDir)) {
                return false;
            }
            copied = true;
            // With several sources, slot vaults are kept unless every one of them could be merged.
            keepSlotVaults = seedSources.size() > 1 && !allSourcesLoadable(seedSources, protector);
        }
        // Runs after seeding so that recent usernames are merged into the freshly seeded vault
        // rather than into an empty one.
        copied |= seedSharedVaultFromRecentUsernames(userHome, sharedDir, protector);
        // Cleanup has to come after both seeding steps because it deletes every slot vault file
        // that served as a source.
        if (!keepSlotVaults) {
            copied |= cleanupMigratedSlotVaults(userHome, sharedDir);
        }

        // The marker is written even when nothing was copied, so a home with no legacy data is not
        // rescanned on every start.
        writeMigrationMarker(marker);
        deleteQuietly(new File(sharedDir, MIGRATION_MARKER_V1_NAME));
        return copied;
    }

    /**
     * Seeds the shared vault from the best existing slot source when it
     * has no vault yet. Does not write migration markers or prune slot folders.
     */
    public static boolean ensureSharedVaultSeeded(File userHome, SecureSavedLoginVault.Protector protector) {
        File sharedDir = sharedAccountDirectory(userHome);
        if (sharedDir == null || (!sharedDir.isDirectory() && !sharedDir.mkdirs())) {
            return false;
        }
        // An existing shared vault always wins; this method never merges into it or replaces it.
        if (hasVault(sharedDir)) {
            return false;
        }
        List<File> seedSources = listVaultSeedSources(userHome, sharedDir);
        if (seedSources.isEmpty()) {
            return false;
        }
        return seedSharedVaultFromSources(sharedDir, seedSources, protector);
    }

    public static boolean hasMigrationMarker(File userHome) {
        File sharedDir = sharedAccountDirectory(userHome);
        // Goes through sharedAccountDirectory, so checking for the marker may create the profiles
        // root.
        return migrationMarker(sharedDir).isFile();
    }

    /**
     * Per-profile recent-username copy for a specific slot only. Does not run
     * the global legacy vault migration.
     */
    public static boolean ensureMigrated(File profileDir, File profilesRoot, int slot) {
        // The slot must be 1..MAX_PROFILES and profileDir must already exist; otherwise nothing is
        // copied and the result is false.
        return ensureRecentUsernameMigrated(profileDir, profilesRoot, slot);
    }

    /** True when any vault payload variant exists in {@code directory}. */
    public static boolean hasVault(File directory) {
        if (directory == null) {
            return false;
        }
        File primary = new File(directory, VAULT_NAME);
        File previous = new File(directory, VAULT_NAME + ".previous");
        File pending = new File(directory, VAULT_NAME + ".pending");
        // Any one of the three names counts, so a folder holding only a .pending or .previous file
        // is still treated as having a vault.
        return primary.isFile() || previous.isFile() || pending.isFile();
    }

    /**
     * Finds the newest vault directory under {@code profiles/client-N},
     * {@code profiles/play-N} and {@code profiles/multi-N} for N in 1..100.
     */
    public static File findNewestSlotVaultDirectory(File userHome) {
        // Returns null when no slot folder has a vault file; when several do, it returns the one
        // with the latest modification time on any variant.
        List<File> sources = listVaultSeedSources(userHome, sharedAccountDirectory(userHome));
        return newestVaultDirectory(sources);
    }

    private static boolean ensureRecentUsernameMigrated(File profileDir, File profilesRoot, int slot) {
        if (profileDir == null || slot < 1 || slot > MAX_PROFILES) {
            return false;
        }
        if (!profileDir.isDirectory()) {
            return false;
        }
        File target = new File(profileDir, RECENT_USERNAME_NAME);
        // An existing hint in the target folder is never overwritten.
        if (target.isFile()) {
            return false;
        }

        // play-N is tried before multi-N, and the first one that copies successfully wins.
        File[] legacySources = new File[] {
                new File(profilesRoot, LEGACY_PLAY_PREFIX + slot),
                new File(profilesRoot, LEGACY_MULTI_PREFIX + slot)
        };
        for (int i = 0; i < legacySources.length; i++) {
            File legacy = legacySources[i];
            // sameDirectory skips a legacy name that resolves to the target folder itself.
            if (legacy == null || !legacy.isDirectory() || sameDirectory(legacy, profileDir)) {
                continue;
            }
            File source = new File(legacy, RECENT_USERNAME_NAME);
            if (!source.isFile()) {
                continue;
            }
            try {
                copyFileAtomic(source, target);
                // Permission changes are best effort and cannot make this method fail.
                ownerOnly(target);
                return true;
            } catch (Exception ignored) {
                // Per-client profiles still start if the hint cannot be migrated.
            }
        }
        return false;
    }

    private static List<File> listVaultSeedSources(File userHome, File sharedDir) {
        File root = profilesRoot(userHome);
        ArrayList<File> sources = new ArrayList<File>();
        // Order matters: slots ascend, and within each slot client-N comes before play-N and
        // multi-N. Both the merge and the tie break in newestVaultDirectory follow this order.
        for (int slot = 1; slot <= LEGACY_VAULT_SCAN_MAX; slot++) {
            addVaultSource(sources, sharedDir, new File(root, PROFILE_PREFIX + slot));
            addVaultSource(sources, sharedDir, new File(root, LEGACY_PLAY_PREFIX + slot));
            addVaultSource(sources, sharedDir, new File(root, LEGACY_MULTI_PREFIX + slot));
        }
        return sources;
    }

    private static List<File> listCleanupDirectories(File userHome, File sharedDir) {
        File root = profilesRoot(userHome);
        ArrayList<File> sources = new ArrayList<File>();
        for (int slot = 1; slot <= LEGACY_VAULT_SCAN_MAX; slot++) {
            // Unlike listVaultSeedSources, folders are listed whether or not they still hold a
            // vault, so leftover historical folders are pruned as well.
            addCleanupDirectory(sources, sharedDir, new File(root, PROFILE_PREFIX + slot));
            addCleanupDirectory(sources, sharedDir, new File(root, LEGACY_PLAY_PREFIX + slot));
            addCleanupDirectory(sources, sharedDir, new File(root, LEGACY_MULTI_PREFIX + slot));
        }
        return sources;
    }

    private static boolean seedSharedVaultFromSources(File sharedDir, List<File> sources,
            SecureSavedLoginVault.Protector protector) {
        if (sources == null || sources.isEmpty()) {
            return false;
        }
        // A single source is copied byte for byte, which needs no protector and leaves the files'
        // encryption as it is.
        if (sources.size() == 1) {
            return copyVaultVariants(sources.get(0), sharedDir);
        }
        // Several sources are decrypted and merged only when the protector can run; otherwise only
        // the most recently modified source is copied.
        if (protector != null && protector.isAvailable()) {
            return mergeVaultSourcesIntoShared(sharedDir, sources, protector);
        }
        File newest = newestVaultDirectory(sources);
        return newest != null && copyVaultVariants(newest, sharedDir);
    }

    private static boolean allSourcesLoadable(List<File> sources, SecureSavedLoginVault.Protector protector) {
        if (protector == null || !protector.isAvailable()) {
            return false;
        }
        for (File directory : sources) {
            SecureSavedLoginVault.Result result = SecureSavedLoginVault.load(
                    directory, protector, new String[MAX_PROFILES], new String[MAX_PROFILES]);
            if (result.status != SecureSavedLoginVault.Status.LOADED
                    && result.status != SecureSavedLoginVault.Status.RECOVERED) {
                return false;
            }
        }
        return true;
    }

    private static boolean cleanupMigratedSlotVaults(File userHome, File sharedDir) {
        boolean changed = false;
        File root = profilesRoot(userHome);
        // Before cleanup, every existing client-1..15 folder gets its recent-username hint copied
        // from play-N or multi-N, since those folders are deleted next.
        for (int slot = 1; slot <= MAX_PROFILES; slot++) {
            File client = new File(root, PROFILE_PREFIX + slot);
            if (client.isDirectory()) {
                ensureRecentUsernameMigrated(client, root, slot);
            }
        }
        for (File directory : listCleanupDirectories(userHome, sharedDir)) {
            // Vault files are removed from every slot folder, including the client-1..15 folders
            // that are kept, so the shared vault remains the only copy.
            changed |= deleteVaultVariants(directory);
            changed |= pruneHistoricalDirectoryIfSafe(directory, sharedDir);
        }
        return changed;
    }

    /**
     * Adds encrypted credential slots for recent_login_username.txt /
     * selected_vault_account.txt usernames. Passwords are not migrated.
     */
    private static boolean seedSharedVaultFromRecentUsernames(File userHome, File sharedDir,
            SecureSavedLoginVault.Protector protector) {
        // Without a usable protector the vault cannot be read or written, so usernames are added
        // only when encryption is available.
        if (protector == null || !protector.isAvailable() || sharedDir == null) {
            return false;
        }
        List<String> usernames = listRecentUsernames(userHome);
        if (usernames.isEmpty()) {
            return false;
        }
        // Slots start as empty strings, so the selector sees empty entries and a later save writes
        // no nulls.
        String[] usernameSlots = new String[MAX_PROFILES];
        String[] passwordSlots = new String[MAX_PROFILES];
        for (int i = 0; i < MAX_PROFILES; i++) {
            usernameSlots[i] = "";
            passwordSlots[i] = "";
        }
        int selectedSlot = -1;
        if (hasVault(sharedDir)) {
            SecureSavedLoginVault.Result load = SecureSavedLoginVault.load(
                    sharedDir, protector, usernameSlots, passwordSlots);
            // Only these readable states proceed; any other status returns early, so an unreadable
            // vault is not overwritten with a list built from scratch.
            if (load.status == SecureSavedLoginVault.Status.LOADED
                    || load.status == SecureSavedLoginVault.Status.RECOVERED
                    || load.status == SecureSavedLoginVault.Status.EMPTY) {
                selectedSlot = load.selectedSlot;
            } else {
                return false;
            }
        }
        boolean changed = false;
        for (String name : usernames) {
            // Names already stored in the vault are skipped.
            if (SavedLoginSlotSelector.findExisting(usernameSlots, name) >= 0) {
                continue;
            }
            int target = SavedLoginSlotSelector.select(usernameSlots, name);
            // A name is dropped when select finds no slot for it.
            if (target < 0) {
                continue;
            }
            usernameSlots[target] = name;
            // Migrated entries carry a username only, so the user has to enter the password again.
            passwordSlots[target] = "";
            changed = true;
        }
        // Nothing is saved when no name was added, so an unchanged vault keeps its files and
        // timestamps.
        if (!changed) {
            return false;
        }
        SecureSavedLoginVault.Result save = SecureSavedLoginVault.save(
                sharedDir, protector, usernameSlots, passwordSlots, selectedSlot);
        // True only when the save reports SAVED; any other status counts as no change.
        return save.status == SecureSavedLoginVault.Status.SAVED;
    }

    private static List<String> listRecentUsernames(File userHome) {
        File root = profilesRoot(userHome);
        ArrayList<String> usernames = new ArrayList<String>();
        // Scans in the same slot and prefix order as the vault sources, so the first occurrence of
        // each account keeps its place in the list.
        for (int slot = 1; slot <= LEGACY_VAULT_SCAN_MAX; slot++) {
            addRecentUsername(usernames, new File(root, PROFILE_PREFIX + slot));
            addRecentUsername(usernames, new File(root, LEGACY_PLAY_PREFIX + slot));
            addRecentUsername(usernames, new File(root, LEGACY_MULTI_PREFIX + slot));
        }
        return usernames;
    }

    private static void addRecentUsername(List<String> usernames, File profileDir) {
        if (profileDir == null || !profileDir.isDirectory()) {
            return;
        }
        addUniqueUsername(usernames, readFirstLine(new File(profileDir, RECENT_USERNAME_NAME)));
        // Both hint files are read, so a username that appears only as the selected account is
        // still picked up.
        addUniqueUsername(usernames, readFirstLine(new File(profileDir, "selected_vault_account.txt")));
    }

    private static void addUniqueUsername(List<String> usernames, String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.length() == 0) {
            return;
        }
        for (String existing : usernames) {
            // Duplicates are decided by SavedLoginSlotSelector.sameAccount rather than plain
            // equality, so this list and the vault code agree on what counts as one account.
            if (SavedLoginSlotSelector.sameAccount(existing, trimmed)) {
                return;
            }
        }
        usernames.add(trimmed);
    }

    private static String readFirstLine(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try {
            // Reads the whole file as UTF-8 and keeps only the text before the first newline,
            // removing a trailing carriage return from CRLF files; for example, "Alice\r\nBob"
            // yields "Alice". Any read or decode error yields an empty string, which
            // addUniqueUsername ignores.
            byte[] bytes = Files.readAllBytes(file.toPath());
            String raw = new String(bytes, "UTF-8");
            int newline = raw.indexOf('\n');
            if (newline >= 0) {
                raw = raw.substring(0, newline);
            }
            if (raw.endsWith("\r")) {
                raw = raw.substring(0, raw.length() - 1);
            }
            return raw.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean pruneHistoricalDirectoryIfSafe(File directory, File sharedDir) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        // The shared root is never deleted by this method.
        if (sameDirectory(directory, sharedDir)) {
            return false;
        }
        String name = directory.getName();
        // Accepts three-digit slots up to LEGACY_VAULT_SCAN_MAX, so play-100 or client-42 qualify
        // even though parseProfileSlot rejects them.
        int slot = parseLegacyScanSlot(name);
        if (slot < 1) {
            return false;
        }
        // Canonical client-1..15 directories remain as config-only profiles.
        if (name.toLowerCase(Locale.ENGLISH).startsWith(PROFILE_PREFIX) && slot <= MAX_PROFILES) {
            return false;
        }
        // Everything else, meaning play-N, multi-N and client-16..100, is removed together with
        // all of its contents.
        return deleteHistoricalDirectory(directory);
    }

    /** Recursively removes a historical slot directory and its contents. */
    private static boolean deleteHistoricalDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        boolean changed = false;
        // listFiles returns null on an I/O error; in that case only the folder itself is tried,
        // and that fails if the folder is not empty.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    changed |= deleteHistoricalDirectory(child);
                } else {
                    changed |= deleteQuietly(child);
                }
            }
        }
        // Returns true when the folder itself was removed, and otherwise whether any child was
        // removed, so a partial deletion still counts as a change.
        if (directory.delete()) {
            return true;
        }
        return changed;
    }

    private static boolean deleteVaultVariants(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        boolean changed = false;
        // For each name, the staging file that copyFileAtomic may leave behind is removed as well.
        for (String suffix : VAULT_VARIANTS) {
            changed |= deleteQuietly(new File(directory, suffix));
            changed |= deleteQuietly(new File(directory, suffix + ".migrate-pending"));
        }
        changed |= deleteQuietly(new File(directory, VAULT_NAME + ".migrate-pending"));
        return changed;
    }

    /** Parses historical slot folder names, accepting slots 1..LEGACY_VAULT_SCAN_MAX. */
    private static int parseLegacyScanSlot(String profileId) {
        if (profileId == null) {
            return -1;
        }
        String trimmed = profileId.trim();
        if (trimmed.length() == 0) {
            return -1;
        }
        String normalized = trimmed.toLowerCase(Locale.ENGLISH);
        String suffix;
        if (normalized.startsWith(PROFILE_PREFIX)) {
            suffix = normalized.substring(PROFILE_PREFIX.length());
        } else if (normalized.startsWith(LEGACY_PLAY_PREFIX)) {
            suffix = normalized.substring(LEGACY_PLAY_PREFIX.length());
        } else if (normalized.startsWith(LEGACY_MULTI_PREFIX)) {
            suffix = normalized.substring(LEGACY_MULTI_PREFIX.length());
        } else {
            return -1;
        }
        // Up to three digits so that slots up to 100 can be reached; "multi-100" parses to 100,
        // while "multi-101" fails the range check below.
        if (suffix.length() == 0 || suffix.length() > 3) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < suffix.length(); i++) {
            char ch = suffix.charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            }
            value = (value * 10) + (ch - '0');
        }
        if (value < 1 || value > LEGACY_VAULT_SCAN_MAX) {
            return -1;
        }
        return value;
    }

    private static File migrationMarker(File sharedDir) {
        return new File(sharedDir, MIGRATION_MARKER_NAME);
    }

    private static void writeMigrationMarker(File marker) {
        if (marker == null) {
            return;
        }
        try {
            // The content is a fixed tag; only the file's existence is ever checked.
            Files.write(marker.toPath(), "v2\n".getBytes("UTF-8"));
            ownerOnly(marker);
        } catch (Exception ignored) {
            // Next startup will retry if the marker cannot be persisted.
        }
    }

    private static boolean deleteQuietly(File file) {
        // Only regular files are deleted, so a directory that carries a vault name is left alone.
        if (file == null || !file.isFile()) {
            return false;
        }
        try {
            return Files.deleteIfExists(file.toPath());
        } catch (Exception e) {
            // If the NIO delete throws, File.delete is tried as a second attempt.
            return file.delete();
        }
    }

    private static void addVaultSource(List<File> sources, File sharedDir, File candidate) {
        if (candidate == null || !candidate.isDirectory()) {
            return;
        }
        // Excludes the shared root so the destination is never read as one of its own sources.
        if (sameDirectory(candidate, sharedDir)) {
            return;
        }
        if (!hasVault(candidate)) {
            return;
        }
        // Different paths that resolve to the same folder are added only once.
        for (File existing : sources) {
            if (sameDirectory(existing, candidate)) {
                return;
            }
        }
        sources.add(candidate);
    }

    private static void addCleanupDirectory(List<File> sources, File sharedDir, File candidate) {
        if (candidate == null || !candidate.isDirectory()) {
            return;
        }
        if (sameDirectory(candidate, sharedDir)) {
            return;
        }
        for (File existing : sources) {
            if (sameDirectory(existing, candidate)) {
                return;
            }
        }
        sources.add(candidate);
    }

    private static File newestVaultDirectory(List<File> sources) {
        File newest = null;
        // The comparison is strict, so on equal timestamps the earlier source in scan order wins;
        // a list whose folders hold no variant files yields null.
        long newestAt = Long.MIN_VALUE;
        for (File directory : sources) {
            long modified = vaultStamp(directory);
            if (modified > newestAt) {
                newestAt = modified;
                newest = directory;
            }
        }
        return newest;
    }

    private static long vaultStamp(File directory) {
        // The latest lastModified among the vault variants present, or Long.MIN_VALUE when none of
        // them is a file.
        long stamp = Long.MIN_VALUE;
        for (String name : VAULT_VARIANTS) {
            File file = new File(directory, name);
            if (file.isFile()) {
                stamp = Math.max(stamp, file.lastModified());
            }
        }
        return stamp;
    }

    private static boolean mergeVaultSourcesIntoShared(File sharedDir, List<File> sources,
            SecureSavedLoginVault.Protector protector) {
        String[] usernameSlots = new String[MAX_PROFILES];
        String[] passwordSlots = new String[MAX_PROFILES];
        for (int i = 0; i < MAX_PROFILES; i++) {
            usernameSlots[i] = "";
            passwordSlots[i] = "";
        }

        // Sources are folded in scan order into one slot table, and the first source that loads
        // also supplies the preferred selected account.
        boolean loaded = false;
        String preferredSelection = "";
        for (File directory : sources) {
            String[] sourceUsernames = new String[MAX_PROFILES];
            String[] sourcePasswords = new String[MAX_PROFILES];
            SecureSavedLoginVault.Result result = SecureSavedLoginVault.load(
                    directory, protector, sourceUsernames, sourcePasswords);
            // Sources that fail to load are skipped; if none loads at all, the merge falls back to
            // copying the newest source.
            if (result.status != SecureSavedLoginVault.Status.LOADED
                    && result.status != SecureSavedLoginVault.Status.RECOVERED) {
                continue;
            }
            loaded = true;
            for (int slot = 0; slot < MAX_PROFILES; slot++) {
                // The source arrays are not pre-filled, so null entries are treated as empty.
                String username = sourceUsernames[slot] == null
                        ? "" : sourceUsernames[slot].trim();
                if (username.length() == 0) {
                    continue;
                }
                int existing = SavedLoginSlotSelector.findExisting(usernameSlots, username);
                if (existing >= 0) {
                    // For a duplicate account the first password seen wins; a later source only
                    // fills in a password that is still empty.
                    if ((passwordSlots[existing] == null || passwordSlots[existing].length() == 0)
                            && sourcePasswords[slot] != null && sourcePasswords[slot].length() > 0) {
                        passwordSlots[existing] = sourcePasswords[slot];
                    }
                    continue;
                }
                int target = SavedLoginSlotSelector.select(usernameSlots, username);
                if (target < 0) {
                    continue;
                }
                usernameSlots[target] = username;
                passwordSlots[target] = sourcePasswords[slot] == null ? "" : sourcePasswords[slot];
            }
            // The first loaded source with a valid, non-empty selected slot fixes the selection by
            // username, because slot indexes differ after the merge.
            if (preferredSelection.length() == 0
                    && result.selectedSlot >= 0
                    && result.selectedSlot < MAX_PROFILES
                    && sourceUsernames[result.selectedSlot] != null
                    && sourceUsernames[result.selectedSlot].trim().length() > 0) {
                preferredSelection = sourceUsernames[result.selectedSlot].trim();
            }
        }
        if (!loaded) {
            File newest = newestVaultDirectory(sources);
            return newest != null && copyVaultVariants(newest, sharedDir);
        }
        // The selection is mapped back to the merged table by name; with no preferred name, the
        // first occupied slot is selected.
        int selectedSlot = SavedLoginSlotSelector.findExisting(usernameSlots,
                preferredSelection.length() > 0 ? preferredSelection
                        : firstOccupiedUsername(usernameSlots));
        SecureSavedLoginVault.Result saved = SecureSavedLoginVault.save(
                sharedDir, protector, usernameSlots, passwordSlots, selectedSlot);
        return saved.status == SecureSavedLoginVault.Status.SAVED;
    }

    private static String firstOccupiedUsername(String[] usernameSlots) {
        if (usernameSlots == null) {
            return "";
        }
        for (int i = 0; i < usernameSlots.length; i++) {
            if (usernameSlots[i] != null && usernameSlots[i].trim().length() > 0) {
                return usernameSlots[i].trim();
            }
        }
        return "";
    }

    private static boolean copyVaultVariants(File sourceDir, File targetDir) {
        boolean copied = false;
        for (String name : VAULT_VARIANTS) {
            File source = new File(sourceDir, name);
            if (!source.isFile()) {
                continue;
            }
            File target = new File(targetDir, name);
            // An existing target file is never overwritten; that variant is skipped.
            if (target.exists()) {
                continue;
            }
            try {
                copyFileAtomic(source, target);
                ownerOnly(target);
                copied = true;
            } catch (Exception ignored) {
                // Any copy failure aborts and reports false, even if an earlier variant was
                // already copied, which stops the migration before cleanup.
                return false;
            }
        }
        // Also false when no variant needed copying.
        return copied;
    }

    private static void copyFileAtomic(File source, File target) throws IOException {
        // The copy is staged next to the target and then moved into place, so the target name is
        // not left half-written. REPLACE_EXISTING lets a leftover pending file from an earlier run
        // be overwritten.
        File pending = new File(target.getPath() + ".migrate-pending");
        Files.copy(source.toPath(), pending.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        try {
            Files.move(pending.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Where atomic moves are unsupported, a plain replacing move is used instead.
            Files.move(pending.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean sameDirectory(File left, File right) {
        if (left == null || right == null) {
            return false;
        }
        try {
            // Canonical paths resolve links and relative segments; if resolution fails, the
            // absolute paths are compared ignoring case.
            return left.getCanonicalFile().equals(right.getCanonicalFile());
        } catch (IOException ignored) {
            return left.getAbsolutePath().equalsIgnoreCase(right.getAbsolutePath());
        }
    }

    private static void ownerOnly(File file) {
        try {
            // Permissions for everyone are cleared first, then read and write are granted back to
            // the owner only. The boolean results are ignored, and no execute bit is restored.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setExecutable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Exception ignored) {
        }
    }
}
