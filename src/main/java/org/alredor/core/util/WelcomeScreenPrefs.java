/*
 * Decides whether the welcome screen should appear and handles the settings toggle among four
 * display modes. It holds no state: callers pass in the stored mode, snooze end time, last-shown
 * day key and current time. normalizeMode maps null or unknown text to "always" before any
 * decision. shouldShow makes the show decision, settingsValueLabel gives the toggle's text, and
 * nextCycle gives the next mode along with the snooze duration to arm.
 */
package org.alredor.core.util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class WelcomeScreenPrefs {

    public static final String MODE_ALWAYS = "always";

    public static final String MODE_ONCE_DAY = "once_day";

    public static final String MODE_SNOOZE = "snooze";

    public static final String MODE_UNTIL_ON = "until_on";

    public static final long MS_24H = 24L * 60L * 60L * 1000L;

    public static final long MS_12H = 12L * 60L * 60L * 1000L;

    private WelcomeScreenPrefs() {
    }

    public static String normalizeMode(String raw) {
        if (raw == null) {
            return MODE_ALWAYS;
        }
        final String v = raw.trim().toLowerCase(Locale.ENGLISH);
        if (MODE_ONCE_DAY.equals(v) || MODE_SNOOZE.equals(v)
                || MODE_UNTIL_ON.equals(v) || MODE_ALWAYS.equals(v)) {
            return v;
        }
        return MODE_ALWAYS;
    }

    /**
     * Builds a yyyyMMdd key in the default time zone; 1 is added to the month because Calendar
     * months start at 0.
     */
    public static String localDayKey(long nowMs) {
        final Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(nowMs);
        return String.format(Locale.US, "%04d%02d%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * forceShow overrides every mode, and until_on never shows. once_day shows when there is no
     * stored key or the local day has changed. Snooze is the only mode left at the end; it shows
     * once now reaches snoozeUntilMs, with a negative end time treated as 0.
     */
    public static boolean shouldShow(String mode, long snoozeUntilMs,
                                     String lastShownDayKey, boolean forceShow, long nowMs) {
        if (forceShow) {
            return true;
        }
        final String m = normalizeMode(mode);
        if (MODE_ALWAYS.equals(m)) {
            return true;
        }
        if (MODE_UNTIL_ON.equals(m)) {
            return false;
        }
        if (MODE_ONCE_DAY.equals(m)) {
            final String today = localDayKey(nowMs);
            if (lastShownDayKey == null || lastShownDayKey.length() == 0) {
                return true;
            }
            return !today.equals(lastShownDayKey);
        }
        final long until = Math.max(0L, snoozeUntilMs);
        return nowMs >= until;
    }

    public static String settingsValueLabel(String mode, long snoozeUntilMs, long nowMs) {
        final String m = normalizeMode(mode);
        if (MODE_ALWAYS.equals(m)) {
            return "Always";
        }
        if (MODE_ONCE_DAY.equals(m)) {
            return "Once/day";
        }
        if (MODE_UNTIL_ON.equals(m)) {
            return "Off";
        }
        final long remaining = snoozeUntilMs - nowMs;
        // An expired snooze is labelled "Always", matching nextCycle, which treats it as always.
        if (remaining <= 0L) {
            return "Always";
        }
        // Remaining time rounded up to whole hours.
        final long hours = (remaining + 3599999L) / 3600000L;
        // Up to 24 hours is shown in hours; 90 minutes rounds up to "2h left". Beyond 24 hours it
        // is shown in days rounded up, so 30 hours gives "2d left".
        if (hours <= 12L) {
            return hours <= 1L ? "~1h left" : (hours + "h left");
        }
        if (hours <= 24L) {
            return hours + "h left";
        }
        final long days = (hours + 23L) / 24L;
        return days <= 1L ? "~1d left" : (days + "d left");
    }

    public static final class CycleResult {
        public final String mode;
        public final long snoozeDurationMs;

        public CycleResult(String mode, long snoozeDurationMs) {
            this.mode = mode;
            this.snoozeDurationMs = snoozeDurationMs;
        }
    }

    // Cycles always -> once a day -> 12h snooze -> 24h snooze -> off -> always.
    public static CycleResult nextCycle(String mode, long snoozeUntilMs, long nowMs) {
        // A remaining time up to 12h plus one minute counts as the 12h step and moves to 24h;
        // anything longer moves to off. For example, a 24h snooze with 20h left moves to off.
        final long roundingSlackMs = 60L * 1000L;
        String m = normalizeMode(mode);
        // An expired snooze behaves as always, so the next step is once a day.
        if (MODE_SNOOZE.equals(m) && nowMs >= snoozeUntilMs) {
            m = MODE_ALWAYS;
        }
        if (MODE_ALWAYS.equals(m)) {
            return new CycleResult(MODE_ONCE_DAY, 0L);
        }
        if (MODE_ONCE_DAY.equals(m)) {
            return new CycleResult(MODE_SNOOZE, MS_12H);
        }
        if (MODE_SNOOZE.equals(m)) {
            final long armedDuration = snoozeUntilMs - nowMs;
            if (armedDuration > 0L && armedDuration <= MS_12H + roundingSlackMs) {
                return new CycleResult(MODE_SNOOZE, MS_24H);
            }
            return new CycleResult(MODE_UNTIL_ON, 0L);
        }
        return new CycleResult(MODE_ALWAYS, 0L);
    }
}
