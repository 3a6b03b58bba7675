/*
 * Maps right-click menu delays onto sixteen fixed presets from 100 to 800 ms, and converts to and
 * from an older 1..12 timer scale counted in 75 ms steps. Each conversion, label and next first
 * snaps its input to a preset through normalize.
 */
package org.alredor.core;

public final class RightClickMenuDelay {

    private static final int MINIMUM_MS = 100;

    private static final int LEGACY_STEP_MS = 75;

    private static final int LEGACY_MIN = 1;

    private static final int LEGACY_MAX = 12;

    private static final int DEFAULT_MS = 150;

    private static final int[] PRESETS_MS = {
            100, 125, 150, 200, 250, 300, 350, 400,
            450, 500, 550, 600, 650, 700, 750, 800
    };

    private RightClickMenuDelay() {
    }

    public static int[] values() {
        // Returns a copy, so callers cannot change the preset table.
        return PRESETS_MS.clone();
    }

    public static boolean isPreset(int delayMs) {
        for (int preset : PRESETS_MS) {
            if (preset == delayMs) {
                return true;
            }
        }
        return false;
    }

    public static int normalize(int delayMs) {
        // Nearest preset; ties go to the larger one.
        int best = PRESETS_MS[0];
        // Long arithmetic keeps the distance from overflowing for extreme int inputs. 112 snaps to
        // 100, and 175 lies 25 from both 150 and 200 and snaps to 200.
        long bestDistance = Math.abs((long) delayMs - best);
        for (int i = 1; i < PRESETS_MS.length; i++) {
            int candidate = PRESETS_MS[i];
            long distance = Math.abs((long) delayMs - candidate);
            if (distance <= bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static int next(int delayMs) {
        int current = normalize(delayMs);
        for (int i = 0; i < PRESETS_MS.length; i++) {
            if (PRESETS_MS[i] == current) {
                // Wraps from 800 back to 100.
                return PRESETS_MS[(i + 1) % PRESETS_MS.length];
            }
        }
        return PRESETS_MS[0];
    }

    public static int fromLegacyTimerValue(int timerValue) {
        int legacy = Math.max(LEGACY_MIN, Math.min(LEGACY_MAX, timerValue));
        // Legacy 3 gives 225 ms, which snaps to 250; legacy 12 gives 900 ms, which snaps to 800.
        return normalize(legacy * LEGACY_STEP_MS);
    }

    public static int toLegacyTimerValue(int delayMs) {
        int normalized = normalize(delayMs);
        // 250 / 75 = 3.33 rounds to 3, so legacy 3 survives a round trip. 800 / 75 = 10.67 rounds
        // to 11.
        return Math.max(LEGACY_MIN, Math.min(LEGACY_MAX, Math.round(normalized / (float) LEGACY_STEP_MS)));
    }

    public static String label(int delayMs) {
        return normalize(delayMs) + " ms";
    }

    public static int defaultValue() {
        return DEFAULT_MS;
    }

    public static int minimum() {
        return MINIMUM_MS;
    }
}
