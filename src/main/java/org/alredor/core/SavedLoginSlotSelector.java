/*
 * Chooses a saved-login slot for a username. Two names match when, after trimming, they are equal
 * ignoring case or give the same nonzero DataConversions.usernameToHash. select returns the
 * matching slot or else the first blank one, and findExisting returns only a match.
 * preserveOnReload keeps a user-chosen account's position across a reload, falling back to the
 * given occupied slot and then to the first occupied slot. -1 means no slot.
 */
package org.alredor.core;

import org.alredor.data.DataConversions;

public final class SavedLoginSlotSelector {

    private SavedLoginSlotSelector() {
    }

    public static int select(String[] slots, String username) {
        if (slots == null) {
            return -1;
        }

        String target = safe(username).trim();
        if (target.length() == 0) {
            return -1;
        }

        // A blank slot is remembered but the scan goes on, so a match later in the array wins:
        // with ["", "bob"] and "Bob", select returns 1.
        int firstEmpty = -1;
        for (int slot = 0; slot < slots.length; slot++) {
            String stored = safe(slots[slot]).trim();
            if (stored.length() == 0) {
                if (firstEmpty < 0) {
                    firstEmpty = slot;
                }
                continue;
            }

            if (sameAccount(stored, target)) {
                return slot;
            }
        }

        // -1 when every slot is filled and none matches.
        return firstEmpty;
    }

    public static int findExisting(String[] slots, String username) {
        if (slots == null) {
            return -1;
        }

        String target = safe(username).trim();
        if (target.length() == 0) {
            return -1;
        }

        for (int slot = 0; slot < slots.length; slot++) {
            // Blank or null slots never match, because sameAccount rejects empty names.
            if (sameAccount(slots[slot], target)) {
                return slot;
            }
        }

        return -1;
    }

    public static int preserveOnReload(String[] oldSlots, int oldSlot, String[] newSlots,
                                       int fallbackSlot, boolean userEditedSlot) {
        // The old account is followed only when the user chose the slot; otherwise the fallback
        // decides.
        if (userEditedSlot && oldSlots != null && oldSlot >= 0 && oldSlot < oldSlots.length) {
            String oldUsername = safe(oldSlots[oldSlot]).trim();
            if (oldUsername.length() > 0 && newSlots != null) {
                for (int slot = 0; slot < newSlots.length; slot++) {
                    if (sameAccount(oldUsername, newSlots[slot])) {
                        return slot;
                    }
                }
            }
        }

        // When the followed account is gone from the new list, or the user did not choose the
        // slot, the fallback is used only if it points at a non-blank slot.
        if (validOccupiedSlot(newSlots, fallbackSlot)) {
            return fallbackSlot;
        }

        return firstOccupiedSlot(newSlots);
    }

    private static boolean validOccupiedSlot(String[] slots, int slot) {
        return slots != null
                && slot >= 0
                && slot < slots.length
                && safe(slots[slot]).trim().length() > 0;
    }

    private static int firstOccupiedSlot(String[] slots) {
        if (slots == null) {
            return -1;
        }

        for (int slot = 0; slot < slots.length; slot++) {
            if (safe(slots[slot]).trim().length() > 0) {
                return slot;
            }
        }

        return -1;
    }

    public static boolean sameAccount(String storedUsername, String username) {
        String first = safe(storedUsername).trim();
        String second = safe(username).trim();
        if (first.length() == 0 || second.length() == 0) {
            return false;
        }

        if (first.equalsIgnoreCase(second)) {
            return true;
        }

        // A zero hash never counts as a match, so two names that both hash to zero are not paired.
        long firstHash = DataConversions.usernameToHash(first);
        return firstHash != 0L && firstHash == DataConversions.usernameToHash(second);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
