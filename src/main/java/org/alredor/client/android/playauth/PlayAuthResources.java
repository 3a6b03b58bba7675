/*
 * Looks up resource IDs by name at runtime through Resources.getIdentifier in the app's own
 * package. Callers can refer to layouts, view IDs, colors and drawables by string, and an unknown
 * name gives 0.
 */
package org.alredor.client.android.playauth;

import android.content.Context;
import android.content.res.Resources;

/**
 * Small helper that looks up resources by name.
 */
public final class PlayAuthResources {

    private final Resources resources;
    private final String packageName;

    public PlayAuthResources(Context context) {
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }

    public int layout(String name) {
        return id(name, "layout");
    }

    public int id(String name) {
        return id(name, "id");
    }

    public int color(String name) {
        return id(name, "color");
    }

    public int drawable(String name) {
        return id(name, "drawable");
    }

    /**
     * Returns the fallback when the name resolves to no color or when the color lookup throws
     * NotFoundException.
     */
    public int colorValue(String name, int fallback) {
        int id = color(name);
        if (id != 0) {
            try {
                return resources.getColor(id);
            } catch (Resources.NotFoundException ignored) {
                // Fall through to the safe default.
            }
        }
        return fallback;
    }

    private int id(String name, String type) {
        // A null or empty name returns 0 without a lookup, the same value getIdentifier returns
        // for an unknown name.
        if (name == null || name.length() == 0) {
            return 0;
        }
        return resources.getIdentifier(name, type, packageName);
    }
}
