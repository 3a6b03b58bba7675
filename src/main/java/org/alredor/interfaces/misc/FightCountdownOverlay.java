/*
 * Turns server chat lines that begin with MARKER into a short on-screen fight countdown and draws
 * it each frame. A TICK line shows a number, a FIGHT line shows the word FIGHT in five colours for
 * a short time, and a CLEAR line resets everything. The parser and the drawing code share the
 * session id, the current number, the banner flag and the time of the last accepted tick. Both
 * isActive and draw call expireIfStale first, so the overlay also clears itself when the server
 * stops sending lines.
 */
package org.alredor.interfaces.misc;

import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Central-screen numeric countdown before a duel/fight begins.
 * Server-driven via {@link #MARKER} protocol lines.
 */
public final class FightCountdownOverlay {

    /**
     * applyServerMessage returns false for any line without this prefix and true for every line
     * that has it, even when the rest is malformed or ignored.
     */
    public static final String MARKER = "@@fightcountdown:v1@@";

    private static final long FIGHT_DISPLAY_MS = 1600L;
    /** A running countdown is dropped when no tick has been accepted for this long. */
    private static final long TICK_EXPIRE_MS = 3000L;
    /** Ignore late/out-of-order ticks that would "rewind" the overlay. */
    private static final long TICK_STALE_GUARD_MS = 2500L;

    private static final int COL_RED = 0xFF0000;
    private static final int COL_YEL = 0xFFFF00;
    private static final int COL_GRE = 0x00FF00;
    private static final int COL_CYA = 0x00FFFF;
    private static final int COL_MAG = 0xFF00FF;

    private final mudclient mc;

    /**
     * An empty id means no session is running, and a secondsRemaining of -1 means no number is
     * shown.
     */
    private String activeId = "";
    private int secondsRemaining = -1;
    private boolean fightBanner;
    private long fightUntilMs;
    /**
     * -1 means no tick has been accepted yet; FIGHT sets it to 0 so the stale guard can drop late
     * ticks.
     */
    private int lastTickValue = -1;
    private long lastTickAcceptedMs;

    public FightCountdownOverlay(mudclient mc) {
        this.mc = mc;
    }

    /**
     * While the banner shows, the overlay is active only until fightUntilMs; otherwise it needs
     * both a number and an id.
     */
    public boolean isActive() {
        expireIfStale();
        if (fightBanner) {
            return System.currentTimeMillis() < fightUntilMs;
        }
        return secondsRemaining >= 0 && activeId.length() > 0;
    }

    public boolean blocksWorldInput() {
        return false;
    }

    public void clear() {
        activeId = "";
        secondsRemaining = -1;
        fightBanner = false;
        fightUntilMs = 0L;
        lastTickValue = -1;
        lastTickAcceptedMs = 0L;
    }

    public boolean applyServerMessage(String text) {
        if (text == null || !text.startsWith(MARKER)) {
            return false;
        }
        String raw = text.substring(MARKER.length()).trim();
        if (raw.length() == 0) {
            return true;
        }
        String[] parts = raw.split("\t");
        if (parts.length < 1) {
            return true;
        }
        String verb = parts[0].trim();
        if ("CLEAR".equalsIgnoreCase(verb)) {
            String id = readId(parts, 1);
            // A CLEAR for a different session is ignored while one is running; a CLEAR with no id
            // always clears.
            if (id.length() == 0 || id.equals(activeId) || activeId.length() == 0) {
                clear();
            }
            return true;
        }
        if ("FIGHT".equalsIgnoreCase(verb)) {
            String id = readId(parts, 1);
            // A FIGHT line with no id keeps the current session id.
            if (id.length() > 0) {
                activeId = id;
            }
            secondsRemaining = -1;
            fightBanner = true;
            fightUntilMs = System.currentTimeMillis() + FIGHT_DISPLAY_MS;
            lastTickValue = 0;
            lastTickAcceptedMs = System.currentTimeMillis();
            return true;
        }
        if ("TICK".equalsIgnoreCase(verb) && parts.length >= 2) {
            int tick;
            try {
                tick = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                return true;
            }
            // The id is searched from field 2 onward, after the tick value; a TICK with no id is
            // dropped.
            String id = readId(parts, 2);
            if (id.length() == 0) {
                return true;
            }
            long now = System.currentTimeMillis();
            // Drop late ticks for the same session (prevents "5" rewinding after "2").
            if (id.equals(activeId) && lastTickValue >= 0
                    && tick > lastTickValue && now - lastTickAcceptedMs < TICK_STALE_GUARD_MS) {
                return true;
            }
            // Duplicate same value only while not in FIGHT banner mode.
            if (id.equals(activeId) && tick == lastTickValue && !fightBanner) {
                return true;
            }
            activeId = id;
            // Negative tick values are shown as 0.
            secondsRemaining = Math.max(0, tick);
            fightBanner = false;
            fightUntilMs = 0L;
            lastTickValue = secondsRemaining;
            lastTickAcceptedMs = now;
        }
        return true;
    }
    public void draw() {
        expireIfStale();
        if (!isActive() || (mc != null && mc.hasModalUiBlockingFightCountdown())) {
            return;
        }
        if (fightBanner) {
            drawColoredFight();
            return;
        }
        drawCenteredDigit(String.valueOf(secondsRemaining));
    }

    private void drawColoredFight() {
        MudClientGraphics g = mc.getSurface();
        final int font = 5;
        String[] letters = {"F", "I", "G", "H", "T"};
        int[] colors = {COL_RED, COL_YEL, COL_GRE, COL_CYA, COL_MAG};
        // The gap between letters is at least 12 px.
        int gap = Math.max(12, g.stringWidth(font, " ") + 4);
        int totalW = 0;
        for (int i = 0; i < letters.length; i++) {
            totalW += g.stringWidth(font, letters[i]);
        }
        int w = totalW + gap * (letters.length - 1);
        int screenW = mc.getGameWidth();
        int screenH = mc.getGameHeight();
        int fh = Math.max(28, g.fontHeight(font));
        int x = screenW / 2 - w / 2;
        // Example: a game height of 346 with a 28 px font gives y = 173 + 14 - 20 = 167; y is
        // never below 24.
        int y = Math.max(24, screenH / 2 + fh / 2 - 20);
        for (int i = 0; i < letters.length; i++) {
            g.drawString(letters[i], x, y, colors[i], font);
            x += g.stringWidth(font, letters[i]) + gap;
        }
    }
    /**
     * The banner clears once its time is up, and a running countdown clears 3000 ms after its last
     * accepted tick.
     */
    private void expireIfStale() {
        long now = System.currentTimeMillis();
        if (fightBanner) {
            if (now >= fightUntilMs) {
                clear();
            }
            return;
        }
        if (secondsRemaining >= 0 && activeId.length() > 0 && lastTickAcceptedMs > 0L
                && now - lastTickAcceptedMs > TICK_EXPIRE_MS) {
            clear();
        }
    }

    private void drawCenteredDigit(String text) {
        MudClientGraphics g = mc.getSurface();
        final int font = 5;
        int w = Math.max(56, g.stringWidth(font, text));
        int fh = Math.max(28, g.fontHeight(font));
        int screenW = mc.getGameWidth();
        int screenH = mc.getGameHeight();
        int cx = screenW / 2;
        int cy = Math.max(24, screenH / 2 + fh / 2 - 20);
        String line = text;
        // A number such as "3" is drawn as "3!".
        if (line != null && !line.isEmpty() && !line.endsWith("!")) {
            line = line + "!";
        }
        g.drawColoredStringCentered(cx, line, 0xFFFFFF, 0, font, cy);
    }

    /**
     * Returns the trimmed text after the first field, from start onward, that begins with "id=" in
     * any letter case, or "" if there is none.
     */
    private static String readId(String[] parts, int start) {
        for (int i = start; i < parts.length; i++) {
            String raw = parts[i] == null ? "" : parts[i].trim();
            if (raw.regionMatches(true, 0, "id=", 0, 3)) {
                return raw.substring(3).trim();
            }
        }
        return "";
    }
}
