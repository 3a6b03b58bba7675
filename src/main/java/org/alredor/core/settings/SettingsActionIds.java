/*
 * Named integer ids for client settings actions, kept in one place so callers share the same
 * numbers.
 */
package org.alredor.core.settings;

/**
 * Settings action ids for client-side systems.
 */
public final class SettingsActionIds {

    private SettingsActionIds() {}

    public static final int GROUND_ITEM_FILTER = 52;
    public static final int CLASSIC_NPC_DIALOGUE = 53;
    public static final int SUPPORT_HUB = 54;
    public static final int PLAYER_REPORT = 55;
}
