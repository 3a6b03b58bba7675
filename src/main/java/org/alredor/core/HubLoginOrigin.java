/*
 * Names where a game login came from, so the game can send the player back to the same place in
 * the account hub after a refused login or a logout. The value travels as the login_origin intent
 * extra.
 */
package org.alredor.core;

/**
 * Login origins shared by the account hub and the game.
 */
public final class HubLoginOrigin {

    /** Not started from the account hub. */
    public static final String NONE = "";
    /** A website account's character, picked on the hub's character list. */
    public static final String CHARACTER_SELECT = "character_select";
    /** The hub's direct game login with a game username and password. */
    public static final String LEGACY_LOGIN = "legacy_login";

    private HubLoginOrigin() {
    }

    /** Null, blank and unknown values become {@link #NONE}. */
    public static String normalize(String origin) {
        String value = origin == null ? "" : origin.trim();
        if (CHARACTER_SELECT.equals(value) || LEGACY_LOGIN.equals(value)) {
            return value;
        }
        return NONE;
    }
}
