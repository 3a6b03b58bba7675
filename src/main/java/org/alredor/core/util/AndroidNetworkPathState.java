package org.alredor.core.util;

/**
 * Process-wide record of the device's network path. Each reported change bumps the generation;
 * a report asks for recovery when the path comes back online or moves to another network while
 * online, after an earlier path was known.
 */
public final class AndroidNetworkPathState {
    private static boolean known;
    private static boolean online;
    private static boolean validated;
    private static String networkKey = "";
    private static long generation;

    private AndroidNetworkPathState() {
    }

    public static synchronized boolean reportPath(boolean nowOnline, String key, boolean nowValidated) {
        String safeKey = key == null ? "" : key;
        boolean changed = !known || nowOnline != online || !safeKey.equals(networkKey);
        boolean recover = known && changed && nowOnline;
        if (changed) {
            generation++;
        }
        known = true;
        online = nowOnline;
        validated = nowValidated;
        networkKey = safeKey;
        return recover;
    }

    public static synchronized long generation() {
        return generation;
    }
}
