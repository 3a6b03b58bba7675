/*
 * Shows a centred popup for one party loot roll and sends the local player's Want or Pass vote for
 * it. Each new roll or result is loaded through open(), which resets the stored fields and the
 * deadline. processFrame() turns a wall-clock deadline into the countdown and passes automatically
 * when it runs out. onRender() draws the panel and, while the roll is open, reads the pending
 * click as a vote. Both votes go through sendChoice(), where choiceSent ensures at most one vote
 * per roll.
 */
package org.alredor.interfaces.misc.party;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.model.Sprite;
import org.alredor.core.mudclient;

/**
 * Popup for a party loot roll: lets the local player vote want or pass on an
 * item, and shows the outcome once the roll is resolved.
 */
public final class PartyLootRollInterface {

    private static final int PANEL_W = 220;
    private static final int PANEL_H = 148;
    private static final int BTN_W = 78;
    private static final int BTN_H = 24;

    private final mudclient mc;
    private boolean visible;

    private int rollId;
    private int itemId;
    private int amount;
    private int secondsLeft;
    private int state;
    private String winnerName = "";

    public static final int STATE_OPEN = 0;
    public static final int STATE_YOU_WON = 1;
    public static final int STATE_OTHER_WON = 2;
    public static final int STATE_PASSED_ALL = 3;
    public static final int STATE_CLOSE = 4;

    private boolean choiceSent;
    private long deadlineMs;

    public PartyLootRollInterface(mudclient mc) {
        this.mc = mc;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A STATE_CLOSE call only hides the popup and leaves every stored field as it was. A negative
     * secondsLeft is clamped to 0, which puts the deadline at now, so the next processFrame()
     * auto-passes.
     */
    public void open(int rollId, int itemId, int amount, int secondsLeft, int state, String winnerName) {
        if (state == STATE_CLOSE) {
            visible = false;
            return;
        }
        this.rollId = rollId;
        this.itemId = itemId;
        this.amount = amount;
        this.secondsLeft = Math.max(0, secondsLeft);
        this.state = state;
        this.winnerName = winnerName == null ? "" : winnerName;
        this.deadlineMs = System.currentTimeMillis() + (long) this.secondsLeft * 1000L;
        // A result state counts as already voted, so neither a click nor the timer can send a vote
        // for a resolved roll.
        this.choiceSent = state != STATE_OPEN;
        visible = true;
    }

    public void close() {
        visible = false;
    }

    public void processFrame() {
        if (!visible || state != STATE_OPEN) return;
        long left = deadlineMs - System.currentTimeMillis();
        // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, and 1 ms gives 1.
        // The label therefore reads 0s only once the deadline has passed.
        secondsLeft = (int) Math.max(0L, (left + 999L) / 1000L);
        // Fires on each expired frame until a send succeeds. sendChoice() clears choiceSent on a
        // failed write, so a failed auto-pass is retried on the next frame.
        if (left <= 0L && !choiceSent) {
            // Auto-pass when the timer expires.
            sendChoice(false);
        }
    }

    public void onRender() {
        if (!visible || mc == null || mc.getSurface() == null) return;
        int w = mc.getGameWidth();
        int h = mc.getGameHeight();
        int x = (w - PANEL_W) / 2;
        int y = (h - PANEL_H) / 2;

        // The box starts 20 px above y, so the panel really spans y-20 to y+128, and all content
        // offsets are measured from y.
        mc.getSurface().drawBoxAlpha(x, y - 20, PANEL_W, PANEL_H, 0x1A1520, 220);
        mc.getSurface().drawBoxBorder(x, PANEL_W, y - 20, PANEL_H, 0xEFB063);

        drawCentered("Party Loot Roll", x, y - 4, 0xEFB063, 1);

        ItemDef def = EntityHandler.getItemDef(itemId);
        String name = (def != null && def.getName() != null) ? def.getName() : "Unknown item";
        String label = name + (amount > 1 ? " x" + amount : "");
        drawCentered(label, x, y + 14, 0xFFFFFF, 0);

        // 86 + 48/2 = 110, which is half of PANEL_W, so the 48 px sprite sits centred in the
        // panel.
        drawItemSprite(x + 86, y + 24);

        if (state == STATE_OPEN) {
            drawCentered(secondsLeft + "s remaining", x, y + 76, 0xB9C0CC, 0);

            int keepX = x + 24;
            // Mirrors the Want button from the right edge: x + 220 - 24 - 78 = x + 118.
            int passX = x + PANEL_W - 24 - BTN_W;
            int btnY = y + 92;

            drawButton(keepX, btnY, "Want", 0x2E7D32);
            drawButton(passX, btnY, "Pass", 0x8B2E2E);

            // Resetting mouseButtonClick to 0 consumes the click, so other UI handled after this
            // in the same frame does not also act on it.
            if (!choiceSent && mc.mouseButtonClick == 1) {
                int mx = mc.mouseX;
                int my = mc.mouseY;
                // The hit test includes the left and top edges and excludes the right and bottom
                // ones.
                if (mx >= keepX && mx < keepX + BTN_W && my >= btnY && my < btnY + BTN_H) {
                    sendChoice(true);
                    mc.mouseButtonClick = 0;
                    return;
                }
                if (mx >= passX && mx < passX + BTN_W && my >= btnY && my < btnY + BTN_H) {
                    sendChoice(false);
                    mc.mouseButtonClick = 0;
                    return;
                }
            }
        } else if (state == STATE_YOU_WON) {
            drawCentered("@gre@You won!", x, y + 80, 0x7CFC00, 1);
        } else if (state == STATE_OTHER_WON) {
            drawCentered("@yel@" + winnerName + " won", x, y + 80, 0xEFB063, 1);
        } else if (state == STATE_PASSED_ALL) {
            drawCentered("Everyone passed \u2014 FFA", x, y + 80, 0xB9C0CC, 0);
        }
    }

    /**
     * originX is the panel's left edge, and the text is centred across the full PANEL_W.
     */
    private void drawCentered(String text, int originX, int y, int color, int font) {
        int textW = mc.getSurface().stringWidth(font, text);
        int x = originX + (PANEL_W - textW) / 2;
        mc.getSurface().drawString(text, x, y, color, font);
    }

    private void drawButton(int bx, int by, String text, int color) {
        mc.getSurface().drawBoxAlpha(bx, by, BTN_W, BTN_H, color, 200);
        mc.getSurface().drawBoxBorder(bx, BTN_W, by, BTN_H, 0xFFFFFF);
        int textW = mc.getSurface().stringWidth(1, text);
        mc.getSurface().drawString(text, bx + (BTN_W - textW) / 2, by + 16, 0xFFFFFF, 1);
    }

    /**
     * Any missing definition or sprite, or any drawing error, just leaves the sprite area empty
     * instead of breaking the popup.
     */
    private void drawItemSprite(int sx, int sy) {
        try {
            ItemDef def = EntityHandler.getItemDef(itemId);
            if (def == null) return;
            Sprite sprite = mc.spriteSelect(def);
            if (sprite == null) return;
            mc.getSurface().drawSpriteClipping(
                    sprite,
                    sx, sy, 48, 32,
                    def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
        } catch (Throwable ignored) {
        }
    }

    private void sendChoice(boolean keep) {
        // If there is no client or packet handler, choiceSent stays false, so processFrame keeps
        // trying the auto-pass on each frame.
        if (choiceSent || mc == null || mc.packetHandler == null) return;
        // Set before the write so that repeated calls during this send are ignored.
        choiceSent = true;
        try {
            mc.packetHandler.getClientStream().newPacket(199);
            mc.packetHandler.getClientStream().bufferBits.putByte(0x0C); // LOOT_ROLL_CHOICE
            // The vote byte and the rollId identify which roll this answer is for.
            mc.packetHandler.getClientStream().bufferBits.putByte(keep ? 0x0A : 0x0B);
            mc.packetHandler.getClientStream().bufferBits.putInt(rollId);
            mc.packetHandler.getClientStream().finishPacket();
        } catch (Throwable ignored) {
            choiceSent = false;
        }
    }
}
