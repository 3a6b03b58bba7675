/*
 * Shows a centred panel with buttons to join three server events: Fight Arena, Deathmatch and
 * Skill Island. applyServerMessage reads the server state, opens the panel and sets three active
 * flags. While the panel is visible, each draw call requests new state at most every 4000 ms,
 * sizes the panel to the screen, draws it, and then handles any click against the button positions
 * it just computed. On Android the panel can ignore the tap that opened it, and it dims the game
 * screen behind it.
 */
package org.alredor.interfaces.misc;

import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/** Custom /events panel. Server state arrives via /events native. */
public final class GlobalEventsInterface {

    /**
     * The first line of a server message must equal this marker after trimming.
     */
    public static final String MARKER = "@@events:v1@@";

    private static final long AUTO_REFRESH_MS = 4000L;
    /**
     * On Android, a tap within this time of opening, and within 4 px of where the pointer was when
     * the panel opened, is ignored.
     */
    private static final long OPENING_CLICK_GUARD_MS = 350L;

    private static final int STONE_FRAME = 0x333333;
    private static final int SURFACE = 0x1A1A1A;
    private static final int BORDER_GOLD = 0xFFCC00;
    private static final int BORDER_GOLD_DIM = 0x8C7440;
    private static final int TEXT_GOLD = 0xFFCC00;
    private static final int TEXT_INACTIVE = 0xE04040;
    private static final int TITLE_GOLD = 0xFFCC00;
    private static final int RIVET = 0xFFCC00;
    private static final int BUTTON_BG = 0x1A1A1A;
    private static final int BUTTON_BG_HOVER = 0x2A2418;
    private static final int BUTTON_BORDER = 0x333333;
    private static final int FRAME_INSET = 5;
    private static final int RIVET_SIZE = 4;

    private static final int DESKTOP_WINDOW_WIDTH = 300;
    private static final int DESKTOP_WINDOW_HEIGHT = 248;
    private static final int DESKTOP_BUTTON_WIDTH = 120;
    private static final int DESKTOP_BUTTON_HEIGHT = 26;
    private static final int ANDROID_WINDOW_WIDTH = 320;
    private static final int ANDROID_WINDOW_HEIGHT = 268;
    private static final int ANDROID_BUTTON_WIDTH = 128;
    private static final int ANDROID_BUTTON_HEIGHT = 34;

    private final mudclient mc;

    private boolean visible;
    private boolean boxingActive;
    private boolean skillIslandActive;
    private boolean deathmatchActive;
    private long lastAutoRefreshMs;
    private long openedAtMs;
    private int openingMouseX;
    private int openingMouseY;
    /**
     * This is set only on Android and is cleared by the first activation click after opening.
     */
    private boolean ignoreOpeningClick;

    private int x, y, windowWidth = DESKTOP_WINDOW_WIDTH, windowHeight = DESKTOP_WINDOW_HEIGHT;
    private int buttonWidth = DESKTOP_BUTTON_WIDTH, buttonHeight = DESKTOP_BUTTON_HEIGHT;

    public GlobalEventsInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Setting lastAutoRefreshMs to 0 would make the next refresh check send at once, but each
     * server update stamps a new time.
     */
    public void close() {
        visible = false;
        lastAutoRefreshMs = 0L;
        openedAtMs = 0L;
        ignoreOpeningClick = false;
    }

    public boolean keyDown(int keyCode) {
        if (!visible) {
            return false;
        }
        // Key code 27 is Escape; the method returns true only when it closes the panel.
        if (keyCode == 27) {
            close();
            return true;
        }
        return false;
    }

    public void applyServerMessage(String message) {
        if (message == null) {
            return;
        }
        String normalized = message.replace('%', '\n').replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n", -1);
        if (lines.length < 2) {
            return;
        }
        if (!MARKER.equals(lines[0].trim())) {
            return;
        }
        String[] f = lines[1].split("\t", -1);
        if (f.length < 3 || !"S".equals(f[0])) {
            return;
        }
        // Only the message that first opens the panel records the opening time and pointer
        // position and releases the fight overlays; later refreshes only update the flags.
        boolean wasVisible = visible;
        boxingActive = "1".equals(f[1]);
        skillIslandActive = "1".equals(f[2]);
        deathmatchActive = f.length >= 4 && "1".equals(f[3]);
        visible = true;
        lastAutoRefreshMs = System.currentTimeMillis();
        if (!wasVisible) {
            openedAtMs = lastAutoRefreshMs;
            openingMouseX = mc.getMouseX();
            openingMouseY = mc.getMouseY();
            ignoreOpeningClick = Config.isAndroid();
            mc.releaseFightPrepOverlaysForModal();
        }
    }

    public void draw() {
        if (!visible) {
            return;
        }

        // The refresh runs before layout, and layout runs before any drawing, because every
        // position below comes from the sizes that layout sets.
        maybeAutoRefresh();
        layout();

        MudClientGraphics g = mc.getSurface();

        if (Config.isAndroid()) {
            g.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x00, 120);
        }

        drawPanelFrame(g);

        g.drawColoredStringCentered(x + FRAME_INSET + (windowWidth - FRAME_INSET * 2) / 2,
                "AlreDor Global Events", TITLE_GOLD, 0x000000, 1, y + 19);

        // Desktop example: the buttons sit at y+39, y+73 and y+107, and bodyBottom is y+209; that
        // leaves 76 px below the Skill Island button, so Close stays at y+209.
        int bx = x + (windowWidth - buttonWidth) / 2;
        int gap = Config.isAndroid() ? 10 : 8;
        int bodyTop = y + 39;
        int bodyBottom = y + windowHeight - FRAME_INSET - buttonHeight - 8;
        int touchFooterGap = Config.isAndroid() ? 36 : 32;
        int by2 = bodyTop;
        int by3 = by2 + buttonHeight + gap;
        int skillY = by3 + buttonHeight + gap;
        int closeY = bodyBottom;
        // Keep the close button clear of the event buttons when the window is short.
        if (bodyBottom - (skillY + buttonHeight) < touchFooterGap) {
            // Example: a game height of 200 gives a window height of 192, so bodyBottom is y+153;
            // that leaves only 20 px, less than 32, so Close moves to y+165.
            closeY = skillY + buttonHeight + touchFooterGap;
        }

        String arenaLabel = boxingActive ? "Fight Arena Hub" : "Fight Arena";
        drawEventButton(g, bx, by2, arenaLabel, boxingActive);
        drawEventButton(g, bx, by3, "Deathmatch", deathmatchActive);
        drawEventButton(g, bx, skillY, "Skill Island", skillIslandActive);
        drawEventButton(g, bx, closeY, "Close", true);

        // Each branch sets the click to 0, even for clicks outside the panel, so the panel
        // consumes every activation click while it is open.
        if (isActivationClick()) {
            if (shouldIgnoreOpeningClick()) {
                mc.setMouseClick(0);
                return;
            }
            if (inBox(bx, by2, buttonWidth, buttonHeight)) {
                mc.setMouseClick(0);
                // Clicking an inactive event button uses up the click but sends no command.
                if (boxingActive) {
                    mc.sendCommandString("fa native");
                }
            } else if (inBox(bx, by3, buttonWidth, buttonHeight)) {
                mc.setMouseClick(0);
                if (deathmatchActive) {
                    mc.sendCommandString("events join dm");
                }
            } else if (inBox(bx, skillY, buttonWidth, buttonHeight)) {
                mc.setMouseClick(0);
                if (skillIslandActive) {
                    mc.sendCommandString("events join skill");
                }
            } else if (inBox(bx, closeY, buttonWidth, buttonHeight)) {
                mc.setMouseClick(0);
                close();
            } else {
                mc.setMouseClick(0);
            }
        }
    }

    private void drawPanelFrame(MudClientGraphics g) {
        g.drawBoxAlpha(x, y, windowWidth, windowHeight, STONE_FRAME, 255);
        g.drawBoxAlpha(x + FRAME_INSET, y + FRAME_INSET, windowWidth - FRAME_INSET * 2,
                windowHeight - FRAME_INSET * 2, SURFACE, 245);
        g.drawBoxBorder(x + FRAME_INSET, windowWidth - FRAME_INSET * 2,
                y + FRAME_INSET, windowHeight - FRAME_INSET * 2, BORDER_GOLD);
        drawRivets(g);
    }

    /**
     * On desktop only a click value of 1 counts, while on Android any non-zero value counts.
     */
    private boolean isActivationClick() {
        int click = mc.getMouseClick();
        if (click == 1) {
            return true;
        }
        return Config.isAndroid() && click != 0;
    }

    /**
     * This check can pass only once per opening, because it clears ignoreOpeningClick before
     * testing the time and the position.
     */
    private boolean shouldIgnoreOpeningClick() {
        if (!ignoreOpeningClick) {
            return false;
        }
        ignoreOpeningClick = false;
        if (!Config.isAndroid()) {
            return false;
        }
        if (System.currentTimeMillis() - openedAtMs > OPENING_CLICK_GUARD_MS) {
            return false;
        }
        return Math.abs(mc.getMouseX() - openingMouseX) <= 4 && Math.abs(mc.getMouseY() - openingMouseY) <= 4;
    }

    private void maybeAutoRefresh() {
        long now = System.currentTimeMillis();
        if (lastAutoRefreshMs > 0L && now - lastAutoRefreshMs < AUTO_REFRESH_MS) {
            return;
        }
        lastAutoRefreshMs = now;
        mc.sendCommandString("events native");
    }

    /**
     * The window fits within the game area minus 8 px, and the button width is 40% of the window
     * width, at least 96 px and at most the platform maximum. Example: a 300 px desktop window
     * gives 120 px buttons, and a 320 px Android window gives 128 px buttons.
     */
    private void layout() {
        boolean touch = Config.isAndroid();
        int w = touch ? ANDROID_WINDOW_WIDTH : DESKTOP_WINDOW_WIDTH;
        int h = touch ? ANDROID_WINDOW_HEIGHT : DESKTOP_WINDOW_HEIGHT;
        int bw = touch ? ANDROID_BUTTON_WIDTH : DESKTOP_BUTTON_WIDTH;
        int bh = touch ? ANDROID_BUTTON_HEIGHT : DESKTOP_BUTTON_HEIGHT;

        int maxW = Math.max(8, mc.getGameWidth() - 8);
        int maxH = Math.max(8, mc.getGameHeight() - 8);
        windowWidth = Math.min(w, maxW);
        windowHeight = Math.min(h, maxH);
        buttonWidth = Math.min(bw, Math.max(96, (int) (windowWidth * 0.4f)));
        buttonHeight = bh;

        x = Math.max(0, (mc.getGameWidth() - windowWidth) / 2);
        y = Math.max(0, (mc.getGameHeight() - windowHeight) / 2);
    }

    private void drawRivets(MudClientGraphics g) {
        int s = RIVET_SIZE;
        g.drawBoxAlpha(x + 2, y + 2, s, s, RIVET, 255);
        g.drawBoxAlpha(x + windowWidth - 2 - s, y + 2, s, s, RIVET, 255);
        g.drawBoxAlpha(x + 2, y + windowHeight - 2 - s, s, s, RIVET, 255);
        g.drawBoxAlpha(x + windowWidth - 2 - s, y + windowHeight - 2 - s, s, s, RIVET, 255);
    }

    /**
     * Only a joinable button shows a hover or pressed state; an inactive one has a dim border and
     * rivets and a red label. The Close button is always drawn as joinable.
     */
    private void drawEventButton(MudClientGraphics g, int bx, int by, String label, boolean joinable) {
        boolean hover = joinable && inBox(bx, by, buttonWidth, buttonHeight);
        boolean pressed = joinable && hover && mc.getMouseButtonDown() != 0;
        if (!Config.isAndroid()) {
            pressed = hover;
        }

        int bg = pressed ? BUTTON_BG_HOVER : BUTTON_BG;
        int border = joinable ? BUTTON_BORDER : BORDER_GOLD_DIM;
        int rivet = joinable ? BORDER_GOLD : BORDER_GOLD_DIM;
        int labelColor = joinable ? TEXT_GOLD : TEXT_INACTIVE;

        g.drawBoxAlpha(bx, by, buttonWidth, buttonHeight, bg, 245);
        g.drawBoxBorder(bx, buttonWidth, by, buttonHeight, border);

        int r = 3;
        g.drawBoxAlpha(bx + 1, by + 1, r, r, rivet, 255);
        g.drawBoxAlpha(bx + buttonWidth - 1 - r, by + 1, r, r, rivet, 255);
        g.drawBoxAlpha(bx + 1, by + buttonHeight - 1 - r, r, r, rivet, 255);
        g.drawBoxAlpha(bx + buttonWidth - 1 - r, by + buttonHeight - 1 - r, r, r, rivet, 255);

        g.drawColoredStringCentered(bx + buttonWidth / 2, label, labelColor, 0, 0, by + buttonHeight / 2 + 4);
    }

    /**
     * The right and bottom edges are outside the box.
     */
    private boolean inBox(int bx, int by, int bw, int bh) {
        int mx = mc.getMouseX();
        int my = mc.getMouseY();
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }
}
