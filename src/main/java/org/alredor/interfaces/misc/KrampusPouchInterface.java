/*
 * Runs a modal pouch panel for a five-slot item store. The server pushes slot contents, lock flags
 * and a kill count through applyPacket. Each frame the client calls processFrame, which turns
 * mouse or touch input into clicks, and onRender, which draws the panel. Every user action leaves
 * as a packet built by sendAction. A left click on a filled pouch slot withdraws it all. A right
 * click on a pouch or inventory slot opens a Menu of amount rows, whose action ids are kept in a
 * parallel list. The selection made when that menu opens is later read by dispatchAction, or by
 * completeAmountPrompt once an X amount is typed.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.enumerations.MenuItemAction;
import org.alredor.core.enumerations.MessageType;
import org.alredor.core.graphics.gui.InputXPrompt;
import org.alredor.core.graphics.gui.Menu;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Krampus Pouch panel: pouch slots, kill-unlock hints and a deposit/withdraw action menu.
 *
 * <p>Deposit-All / Withdraw-All send {@link Integer#MAX_VALUE} as the amount; amounts are clamped
 * client-side to the stack or slot size before they are sent.
 */
public final class KrampusPouchInterface {
    /**
     * SLOTS sizes the three slot arrays and the pouch grid, whose width is SLOTS * SLOT_W = 245
     * px; slot indexes 0 to 4 map to kill thresholds in killsRequiredForSlotIndex.
     */
    public static final int SLOTS = 5;
    public static final int SECTION_HEIGHT = 0;

    /**
     * Compared against item ids in isPouchItemId and canDepositInventoryIndex, where a matching
     * item is refused as a deposit.
     */
    private static final int POUCH_ITEM_ID = 1836;
    /**
     * Caps how many inventory entries are drawn; the grid is INV_COLS by INV_ROWS, which gives 30
     * cells.
     */
    private static final int INV_SLOTS = 30;

    /**
     * Total kills needed to unlock slot indexes 1 to 4; slot index 0 needs none.
     */
    private static final int KILLS_FOR_SLOT_2 = 3;
    private static final int KILLS_FOR_SLOT_3 = 5;
    private static final int KILLS_FOR_SLOT_4 = 10;
    private static final int KILLS_FOR_SLOT_5 = 20;

    /**
     * Cell size is used both to draw cells and to turn a pointer offset into a slot index: an x
     * offset of 100 px into the pouch grid gives 100 / 49 = slot 2.
     */
    public static final int SLOT_W = 49;
    public static final int SLOT_H = 34;
    private static final int HEADER_H = 22;
    private static final int PAD = 6;
    private static final int BTN_H = 18;
    private static final int PANEL_W = 268;
    private static final int INV_COLS = 5;
    private static final int INV_ROWS = 6;

    /**
     * Withdraw ids (11-18) and deposit ids (1-8) do not overlap, so dispatchAction can switch on
     * one stored value for both menus.
     */
    private static final int ACT_WITHDRAW_1 = 11;
    private static final int ACT_WITHDRAW_5 = 12;
    private static final int ACT_WITHDRAW_10 = 13;
    private static final int ACT_WITHDRAW_50 = 14;
    private static final int ACT_WITHDRAW_LAST_X = 15;
    private static final int ACT_WITHDRAW_X = 16;
    private static final int ACT_WITHDRAW_ALL_BUT_1 = 17;
    private static final int ACT_WITHDRAW_ALL = 18;

    private static final int ACT_DEPOSIT_1 = 1;
    private static final int ACT_DEPOSIT_5 = 2;
    private static final int ACT_DEPOSIT_10 = 3;
    private static final int ACT_DEPOSIT_50 = 4;
    private static final int ACT_DEPOSIT_LAST_X = 5;
    private static final int ACT_DEPOSIT_X = 6;
    private static final int ACT_DEPOSIT_ALL_BUT_1 = 7;
    private static final int ACT_DEPOSIT_ALL = 8;

    /**
     * Client that supplies the drawing surface, pointer and button state, the inventory and the
     * packet stream.
     */
    private final mudclient mc;

    /**
     * Gates processFrame and onRender; both return at once while it is false.
     */
    private boolean visible;
    /**
     * Set by noteUserOpenRequest and consumed by the next applyPacket call, so only a pending
     * request lets an open packet show a hidden panel.
     */
    private boolean expectUserOpen;

    /**
     * Slot state as the server last sent it; an id of -1 with an amount of 0 means empty, and a
     * locked slot with amount 0 is drawn as a kill hint.
     */
    private final int[] itemIds = new int[SLOTS];
    private final int[] amounts = new int[SLOTS];
    private final boolean[] locked = new boolean[SLOTS];
    /**
     * -1 means the kill count is unknown, in which case hints show the full requirement.
     */
    private int bossKills = -1;
    /**
     * Local copy of the alerts toggle; it is flipped and sent as action 4 on click, and
     * applyPacket does not change it.
     */
    private boolean alertsOn = true;

    /**
     * Screen rectangles written by layout and read by the hit tests in handleClick and
     * isTouchItemActionArea and by onRender, so drawing and clicking use the same coordinates.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int closeX;
    private int closeY;
    private int closeW;
    private int alertsX;
    private int alertsY;
    private int alertsW;
    private int emptyX;
    private int emptyY;
    private int emptyW;
    private int keep1X;
    private int keep1Y;
    private int keep1W;
    /**
     * Follows mc.isShowDialogBank at each layout; when it is false the Keep-1 button is neither
     * drawn nor hit-tested.
     */
    private boolean keep1Visible;
    private int pouchGridX;
    private int pouchGridY;
    private int invGridX;
    private int invGridY;

    private boolean actionMenuOpen;
    /**
     * Set when a menu opens so that placeActionMenu anchors it to the pointer once; later frames
     * only clamp it to the screen.
     */
    private boolean actionMenuNeedsPointerAnchor;
    private boolean actionMenuIsDeposit;
    /** True = the menu opens upward from the pointer, with its rows listed in reverse order. */
    private boolean actionMenuGrowUp;
    private int actionMenuX;
    private int actionMenuY;
    /**
     * Pointer position captured when the menu opened, used as the anchor point.
     */
    private int actionMenuOpenPointerX;
    private int actionMenuOpenPointerY;
    /**
     * Index i holds the action id of row i of actionMenu, so a row index resolved by the Menu is
     * turned into an action through this list.
     */
    private final ArrayList<Integer> actionMenuIds = new ArrayList<>();
    private Menu actionMenu;

    /**
     * After handleClick opens a menu, exactly one of these two indexes is 0 or more and the other
     * is -1.
     */
    private int selectedInvIndex = -1;
    private int selectedPouchSlot = -1;
    /**
     * Remembered Deposit-X / Withdraw-X amount; only values above 1 are stored, and the starting
     * value of 1 adds no extra menu row.
     */
    private int lastXAmount = 1;
    /**
     * Frames left during which primary clicks are swallowed; set to 8 after a menu choice and
     * decremented once per frame in processFrame.
     */
    private int suppressPrimaryClicks;
    /**
     * Last menu row the pointer highlighted, or -1; resolveActionMenuRow prefers it over the row
     * under the pointer.
     */
    private int lastHoveredActionRow = -1;
    /**
     * True once the unlock hint was shown for the current right-button hold.
     */
    private boolean lockedHintHeld;
    /**
     * A queued touch release and its position, handled on the next renderActionMenu call.
     */
    private boolean androidActionReleasePending;
    private int androidActionReleaseX;
    private int androidActionReleaseY;

    /**
     * Every slot starts empty with id -1; amounts already default to 0 and lock flags to false.
     */
    public KrampusPouchInterface(mudclient mc) {
        this.mc = mc;
        for (int i = 0; i < SLOTS; i++) {
            itemIds[i] = -1;
        }
    }

    public void noteUserOpenRequest() {
        expectUserOpen = true;
    }

    public boolean isVisible() {
        return visible;
    }

    /** True while the deposit/withdraw options menu is open. */
    public boolean isActionMenuOpen() {
        return actionMenuOpen;
    }

    /**
     * Does nothing when hidden; otherwise it drops any menu, hides the panel and sends action 0,
     * which writes only the action byte.
     */
    public void close() {
        if (!visible) {
            return;
        }
        dismissActionMenu();
        visible = false;
        sendAction(0, 0, 0);
    }

    /**
     * Kill count unknown (-1), so locked-slot hints show the full requirement.
     */
    public void applyPacket(
            boolean open, int[] ids, int[] amountsIn, boolean[] lockedIn) {
        applyPacket(open, ids, amountsIn, lockedIn, -1);
    }

    /**
     * Copies up to SLOTS entries; null or short arrays leave the remaining slots empty and
     * unlocked, and extra entries are ignored, so an ids array of length 3 gives slots 3 and 4 an
     * id of -1 and an amount of 0.
     */
    public void applyPacket(
            boolean open, int[] ids, int[] amountsIn, boolean[] lockedIn, int krampusBossKills) {
        for (int i = 0; i < SLOTS; i++) {
            itemIds[i] = ids != null && i < ids.length ? ids[i] : -1;
            amounts[i] = amountsIn != null && i < amountsIn.length ? amountsIn[i] : 0;
            locked[i] = lockedIn != null && i < lockedIn.length && lockedIn[i];
        }
        bossKills = krampusBossKills;
        // An open packet shows the panel only if it is already visible or the user asked for it,
        // so an unrequested open packet just updates the data.
        if (open) {
            final boolean shouldShow = visible || expectUserOpen;
            expectUserOpen = false;
            if (shouldShow) {
                visible = true;
                layout();
            }
            return;
        }
        // A non-open packet does not hide a visible panel; it only re-lays it out, and when the
        // panel is hidden any leftover menu is dismissed.
        expectUserOpen = false;
        if (visible) {
            layout();
        } else {
            dismissActionMenu();
        }
    }

    /**
     * Maps slot index to its total kill threshold; index 0 and any index outside 1 to 4 return 0.
     */
    private static int killsRequiredForSlotIndex(int slotIndex) {
        if (slotIndex <= 0) {
            return 0;
        }
        if (slotIndex == 1) {
            return KILLS_FOR_SLOT_2;
        }
        if (slotIndex == 2) {
            return KILLS_FOR_SLOT_3;
        }
        if (slotIndex == 3) {
            return KILLS_FOR_SLOT_4;
        }
        if (slotIndex == 4) {
            return KILLS_FOR_SLOT_5;
        }
        return 0;
    }

    /**
     * With 7 known kills, slot index 3 (needs 10) gives 3; at or above the threshold it gives 0;
     * with an unknown count (-1) the full requirement is returned.
     */
    private int killsLeftForLockedSlot(int slotIndex) {
        int need = killsRequiredForSlotIndex(slotIndex);
        if (need <= 0) {
            return 0;
        }
        if (bossKills >= 0) {
            return Math.max(0, need - bossKills);
        }
        return need;
    }

    /**
     * Prints a chat hint for a locked slot, numbered from 1 for display; with no kills left it
     * says the slot unlocks by defeating Krampus, and with an unknown kill count it omits the word
     * "more".
     */
    private void showLockedSlotHint(int slotIndex) {
        int left = killsLeftForLockedSlot(slotIndex);
        int slotNumber = slotIndex + 1;
        if (left <= 0) {
            mc.showMessage(false, null,
                    "@whi@Pouch slot " + slotNumber + " unlocks as you defeat Krampus.",
                    MessageType.GAME, 0, null);
            return;
        }
        String timesLabel = left == 1 ? "1 more time" : left + " more times";
        if (bossKills < 0) {
            String total = left == 1 ? "1 time" : left + " times";
            mc.showMessage(false, null,
                    "@whi@Kill Krampus " + total + " to unlock pouch slot " + slotNumber + ".",
                    MessageType.GAME, 0, null);
        } else {
            mc.showMessage(false, null,
                    "@whi@Kill Krampus " + timesLabel + " to unlock pouch slot " + slotNumber + ".",
                    MessageType.GAME, 0, null);
        }
    }

    public static boolean isPouchItemId(int itemId) {
        return itemId == POUCH_ITEM_ID;
    }

    /**
     * Out-of-range indexes report an empty slot: -1 here and 0 from getSlotAmount.
     */
    public int getSlotItemId(int pouchSlotIndex) {
        if (pouchSlotIndex < 0 || pouchSlotIndex >= SLOTS) {
            return -1;
        }
        return itemIds[pouchSlotIndex];
    }

    public int getSlotAmount(int pouchSlotIndex) {
        if (pouchSlotIndex < 0 || pouchSlotIndex >= SLOTS) {
            return 0;
        }
        return amounts[pouchSlotIndex];
    }

    /** True when (x, y) hits a filled pouch slot or a depositable inventory slot. */
    public boolean isTouchItemActionArea(int x, int y) {
        if (!visible || actionMenuOpen) {
            return false;
        }
        // Layout runs first so that the hit test uses coordinates for the current screen size.
        layout();
        if (y >= pouchGridY && y < pouchGridY + SLOT_H) {
            int sx0 = pouchGridX;
            if (x >= sx0 && x < sx0 + SLOTS * SLOT_W) {
                // Only filled pouch slots count as touch action areas; empty and locked ones do
                // not.
                int si = (x - sx0) / SLOT_W;
                return si >= 0 && si < SLOTS && amounts[si] > 0;
            }
        }
        if (y >= invGridY && y < invGridY + INV_ROWS * SLOT_H) {
            int ix0 = invGridX;
            if (x >= ix0 && x < ix0 + INV_COLS * SLOT_W) {
                int col = (x - ix0) / SLOT_W;
                int row = (y - invGridY) / SLOT_H;
                // Row-major index: column 2 of row 1 is inventory slot 1 * 5 + 2 = 7.
                return canDepositInventoryIndex(row * INV_COLS + col);
            }
        }
        return false;
    }

    /**
     * On touch devices, queues the release position of the action menu so
     * {@link #renderActionMenu} can resolve the picked row on the next frame.
     */
    public boolean queueAndroidActionMenuRelease(int screenX, int screenY) {
        if (!actionMenuOpen) {
            return false;
        }
        // Moves the client pointer to the release point and clears button state so processFrame
        // sees no new press; the pending flag makes the next renderActionMenu resolve the row at
        // this position.
        mc.mouseX = screenX;
        mc.mouseY = screenY;
        mc.currentMouseButtonDown = 0;
        androidActionReleasePending = true;
        androidActionReleaseX = screenX;
        androidActionReleaseY = screenY;
        mc.lastMouseButtonDown = 0;
        mc.mouseButtonClick = 0;
        return true;
    }

    public int inventoryOffsetY() {
        return 0;
    }

    /**
     * Completes the Deposit-X / Withdraw-X amount prompt; amounts above {@link Integer#MAX_VALUE} are clamped.
     */
    public void completeAmountPrompt(long amount, boolean isDeposit) {
        // Zero or negative amounts send nothing and leave lastXAmount unchanged.
        if (amount <= 0L) {
            return;
        }
        // A typed 5000000000 becomes 2147483647; sendDeposit and sendWithdraw then clamp it to
        // what is actually there.
        final int parsed = (amount > (long) Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) amount;
        if (parsed > 1) {
            lastXAmount = parsed;
        }
        // Uses the selection made when the menu opened; if the selection does not match the
        // direction, nothing is sent.
        if (isDeposit && selectedInvIndex >= 0) {
            sendDeposit(selectedInvIndex, parsed);
        } else if (!isDeposit && selectedPouchSlot >= 0) {
            sendWithdraw(selectedPouchSlot, parsed);
        }
    }

    public void processFrame() {
        if (mc.getMouseButtonDown() != 2) {
            lockedHintHeld = false;
        }
        if (!visible) {
            return;
        }
        // Layout is refreshed every frame before any hit test so the panel follows screen resizes.
        layout();
        // While the menu is open, all input goes to renderActionMenu and the panel itself takes no
        // clicks.
        if (actionMenuOpen) {
            renderActionMenu();
            return;
        }
        // While any amount prompt or other X input is active, the panel ignores clicks.
        if (mc.inputX_Action != InputXAction.ACT_0) {
            return;
        }
        if (suppressPrimaryClicks > 0) {
            suppressPrimaryClicks--;
        }
        // The button is taken from an explicit click first, then from a release edge (last state 1
        // or 2, current state 0), then from a held right button, which counts as a right click on
        // every frame it is held.
        int click = mc.getMouseClick();
        if (click == 0) {
            if (mc.lastMouseButtonDown == 1 && mc.currentMouseButtonDown == 0) {
                click = 1;
            } else if (mc.lastMouseButtonDown == 2 && mc.currentMouseButtonDown == 0) {
                click = 2;
            }
        }
        if (click == 0 && mc.getMouseButtonDown() == 2) {
            click = 2;
        }
        if (click == 0) {
            return;
        }
        // A left click during the suppression window is consumed and cleared so it reaches neither
        // the panel nor the game.
        if (click == 1 && suppressPrimaryClicks > 0) {
            mc.setMouseClick(0);
            mc.lastMouseButtonDown = 0;
            mc.currentMouseButtonDown = 0;
            return;
        }
        // Every path through handleClick shown here returns true, so each detected click is
        // consumed.
        if (!handleClick(mc.getMouseX(), mc.getMouseY(), click)) {
            return;
        }
        mc.setMouseClick(0);
        mc.lastMouseButtonDown = 0;
        // After a right click the current button state is left alone, so a held right button still
        // keeps a just-opened menu open.
        if (click != 2) {
            mc.currentMouseButtonDown = 0;
        }
    }

    private void layout() {
        MudClientGraphics gfx = mc.getSurface();
        // Without a surface the previous coordinates are kept.
        if (gfx == null) {
            return;
        }
        panelW = PANEL_W;
        panelH = 336;
        // The panel is centred on the surface width and the game height, but never placed closer
        // than 4 px to the left edge or 8 px to the top.
        panelX = Math.max(4, (gfx.width2 - panelW) / 2);
        panelY = Math.max(8, (mc.getGameHeight() - panelH) / 2);

        closeW = 90;
        closeX = panelX + panelW - closeW - 4;
        closeY = panelY + 2;

        // The button row sits just below the 22 px header.
        final int rowY = panelY + HEADER_H + 2;
        alertsX = panelX + PAD;
        alertsY = rowY;
        alertsW = 78;
        emptyW = 64;
        emptyX = panelX + panelW - emptyW - PAD;
        emptyY = rowY;
        keep1Visible = mc.isShowDialogBank();
        keep1W = keep1Visible ? 78 : 0;
        // Keep-1 is placed to the left of Empty with a 4 px gap, and only while it is visible.
        keep1X = keep1Visible ? emptyX - keep1W - 4 : 0;
        keep1Y = rowY;

        // Grids are centred: (268 - 245) / 2 gives an 11 px inset.
        pouchGridX = panelX + (panelW - SLOTS * SLOT_W) / 2;
        pouchGridY = rowY + 36;
        invGridX = panelX + (panelW - INV_COLS * SLOT_W) / 2;
        // The inventory grid is 6 * 34 = 204 px tall, starting at panelY + 114 and ending at
        // panelY + 318, inside the 336 px panel.
        invGridY = rowY + 90;
    }

    public void onRender() {
        if (!visible || mc.getSurface() == null) {
            return;
        }
        layout();
        MudClientGraphics gfx = mc.getSurface();

        // Dims the whole game area behind the panel.
        gfx.drawBoxAlpha(0, 0, gfx.width2, mc.getGameHeight() + 12, 0x000000, 120);
        gfx.drawBoxAlpha(panelX, panelY, panelW, panelH, 0x1A1A1A, 220);
        gfx.drawBoxBorder(panelX, panelW, panelY, panelH, 0x3A5A8C);
        gfx.drawBoxAlpha(panelX, panelY, panelW, HEADER_H, 0x1E4A8C, 240);
        gfx.drawString("Pouch Storage", panelX + PAD, panelY + 15, 0xFFFFFF, 1);

        gfx.drawBoxAlpha(closeX, closeY, closeW, 18, 0x8B0000, 230);
        gfx.drawBoxBorder(closeX, closeW, closeY, 18, 0xFFFFFF);
        gfx.drawString("Tap to close", closeX + 8, closeY + 13, 0xFFFFFF, 0);

        gfx.drawBoxAlpha(alertsX, alertsY, alertsW, BTN_H,
                alertsOn ? 0x1F5A1F : 0x4A4A4A, 220);
        gfx.drawBoxBorder(alertsX, alertsW, alertsY, BTN_H, 0xFFFFFF);
        gfx.drawString(alertsOn ? "Alerts: on" : "Alerts: off",
                alertsX + 4, alertsY + 13, alertsOn ? 0x7CFF7C : 0xCCCCCC, 0);

        if (keep1Visible) {
            gfx.drawBoxAlpha(keep1X, keep1Y, keep1W, BTN_H, 0x1E4A8C, 220);
            gfx.drawBoxBorder(keep1X, keep1W, keep1Y, BTN_H, 0xFFFFFF);
            gfx.drawString("Keep-1", keep1X + 14, keep1Y + 13, 0xFFFFFF, 0);
        }

        gfx.drawBoxAlpha(emptyX, emptyY, emptyW, BTN_H, 0x8B0000, 220);
        gfx.drawBoxBorder(emptyX, emptyW, emptyY, BTN_H, 0xFFFFFF);
        gfx.drawString("Empty", emptyX + 14, emptyY + 13, 0xFFFFFF, 0);

        gfx.drawString("Pouch", panelX + PAD, pouchGridY - 4, 0x7CFF7C, 1);
        for (int i = 0; i < SLOTS; i++) {
            int cx = pouchGridX + i * SLOT_W;
            int cy = pouchGridY;
            // A slot is drawn as locked only while it is flagged and empty; a flagged slot that
            // still holds items draws as a normal cell.
            boolean isLocked = locked[i] && amounts[i] <= 0;
            gfx.drawBoxAlpha(cx, cy, SLOT_W - 1, SLOT_H - 1,
                    isLocked ? 0x5A5A5A : 0xB5B5B5, isLocked ? 200 : 160);
            gfx.drawBoxBorder(cx, SLOT_W - 1, cy, SLOT_H - 1, 0x000000);
            if (isLocked) {
                int left = killsLeftForLockedSlot(i);
                // Shows "?" in place of a count when no kills are left.
                String kv = left > 0 ? String.valueOf(left) : "?";
                gfx.drawString(kv, cx + (SLOT_W - 1 - gfx.stringWidth(1, kv)) / 2, cy + 14, 0xFFFF66, 1);
                gfx.drawString("kills", cx + 8, cy + 26, 0x222222, 0);
            } else {
                drawItemCell(gfx, cx, cy, itemIds[i], amounts[i], false);
            }
        }

        gfx.drawString("Inventory", panelX + PAD, invGridY - 4, 0x7CFF7C, 1);
        Item[] inv = mc.getInventory();
        // Draws at most 30 inventory entries; cells past the inventory length stay as empty boxes.
        int invCount = inv != null ? Math.min(inv.length, INV_SLOTS) : 0;
        for (int slot = 0; slot < INV_SLOTS; slot++) {
            int col = slot % INV_COLS;
            int row = slot / INV_COLS;
            int cx = invGridX + col * SLOT_W;
            int cy = invGridY + row * SLOT_H;
            gfx.drawBoxAlpha(cx, cy, SLOT_W - 1, SLOT_H - 1, 0xB5B5B5, 160);
            gfx.drawBoxBorder(cx, SLOT_W - 1, cy, SLOT_H - 1, 0x000000);
            if (slot >= invCount) {
                continue;
            }
            final Item item = inv[slot];
            if (item == null || item.getItemDef() == null) {
                continue;
            }
            ItemDef def = inv[slot].getItemDef();
            boolean noted = inv[slot].getNoted();
            if (noted) {
                def = ItemDef.asNote(def);
            }
            // Long stack sizes are clamped to the int range for display.
            int amt = (int) Math.min(Integer.MAX_VALUE, inv[slot].getAmount());
            drawItemCell(gfx, cx, cy, def != null ? def.id : -1, amt, noted);
        }

        // The menu is drawn last so it sits on top of the grids.
        if (actionMenuOpen && actionMenu != null) {
            actionMenu.render(actionMenuY, actionMenuX, mc.getMouseY(), (byte) -12, mc.getMouseX());
        }
    }

    /**
     * Draws one item sprite with its amount; noted items are drawn as notes.
     */
    private void drawItemCell(MudClientGraphics gfx, int x, int y, int itemId, int amount, boolean noted) {
        // Empty slots (id below 0 or amount 0) draw nothing over the cell box.
        if (itemId < 0 || amount <= 0) {
            return;
        }
        ItemDef def = EntityHandler.getItemDef(itemId);
        // An id with no definition is drawn as "?".
        if (def == null) {
            gfx.drawString("?", x + 18, y + 20, 0xFFFFFF, 0);
            return;
        }
        if (noted) {
            def = ItemDef.asNote(def);
        }
        // If drawing the sprite throws, "?" is drawn instead, and the amount label below is still
        // drawn.
        try {
            gfx.drawSpriteClipping(
                    mc.spriteSelect(def),
                    x + 1,
                    y + 1,
                    SLOT_W - 1,
                    SLOT_H - 2,
                    def.getPictureMask(),
                    0,
                    def.getBlueMask(),
                    false,
                    0,
                    1);
        } catch (RuntimeException ignored) {
            gfx.drawString("?", x + 18, y + 20, 0xFFFFFF, 0);
        }
        // The amount is shown for stackables, notes and any stack above 1.
        boolean showAmt = def.isStackable() || noted || amount > 1;
        if (showAmt) {
            gfx.drawString(String.valueOf(amount), x + 1, y + 9, 0xFFFF00, 0);
        }
    }

    private boolean handleClick(int mx, int my, int button) {
        // The order of tests matters: outside the panel comes first, then the buttons, then the
        // grids. A left click outside closes the panel; any other outside click is only consumed.
        if (mx < panelX || my < panelY || mx >= panelX + panelW || my >= panelY + panelH) {
            if (button == 1) {
                close();
            }
            return true;
        }

        if (mx >= closeX && mx < closeX + closeW && my >= closeY && my < closeY + 18) {
            if (button == 1) {
                close();
            }
            return true;
        }
        if (mx >= alertsX && mx < alertsX + alertsW && my >= alertsY && my < alertsY + BTN_H) {
            if (button == 1) {
                alertsOn = !alertsOn;
                // Sends action 4 with the new state as a single int: 1 for on, 0 for off.
                sendAction(4, alertsOn ? 1 : 0, 0);
            }
            return true;
        }
        if (keep1Visible && mx >= keep1X && mx < keep1X + keep1W && my >= keep1Y && my < keep1Y + BTN_H) {
            if (button == 1) {
                sendAction(5, 0, 0);
            }
            return true;
        }
        if (mx >= emptyX && mx < emptyX + emptyW && my >= emptyY && my < emptyY + BTN_H) {
            if (button == 1) {
                sendAction(3, 0, 0);
            }
            return true;
        }

        if (my >= pouchGridY && my < pouchGridY + SLOT_H && mx >= pouchGridX && mx < pouchGridX + SLOTS * SLOT_W) {
            int slot = (mx - pouchGridX) / SLOT_W;
            if (slot >= 0 && slot < SLOTS) {
                // A left or right click on a locked, empty slot shows the unlock hint instead of
                // acting; a held right button shows it once per hold.
                if (locked[slot] && amounts[slot] <= 0) {
                    if (button == 1 || (button == 2 && !lockedHintHeld)) {
                        showLockedSlotHint(slot);
                    }
                    if (button == 2 && mc.getMouseButtonDown() == 2) {
                        lockedHintHeld = true;
                    }
                } else if (amounts[slot] > 0) {
                    // The selection is set before either action so that the menu header and
                    // dispatchAction can read it.
                    selectedPouchSlot = slot;
                    selectedInvIndex = -1;
                    if (button == 2) {
                        openActionMenuAtPointer(false);
                    } else if (button == 1) {
                        // A left click withdraws everything: Integer.MAX_VALUE is clamped to the
                        // slot amount in sendWithdraw.
                        sendWithdraw(slot, Integer.MAX_VALUE);
                    }
                }
            }
            return true;
        }

        if (my >= invGridY && my < invGridY + INV_ROWS * SLOT_H && mx >= invGridX && mx < invGridX + INV_COLS * SLOT_W) {
            int col = (mx - invGridX) / SLOT_W;
            int row = (my - invGridY) / SLOT_H;
            int invSlot = row * INV_COLS + col;
            Item[] inv = mc.getInventory();
            if (inv != null && invSlot >= 0 && invSlot < inv.length) {
                Item item = inv[invSlot];
                // Left clicks on the inventory do nothing; only a right click on a depositable
                // item opens the deposit menu.
                if (item != null && item.getItemDef() != null && button == 2) {
                    if (canDepositInventoryIndex(invSlot)) {
                        selectedInvIndex = invSlot;
                        selectedPouchSlot = -1;
                        openActionMenuAtPointer(true);
                    }
                }
            }
            return true;
        }
        // Absorb interior clicks on panel chrome/gaps so misses do not close the pouch.
        return true;
    }

    /**
     * Checks run in order: the item must be noted or stackable; then it is refused if any name
     * word or the pouch id set allowed, or if it is equipable; then it may join a pouch slot
     * holding the same id; otherwise it needs a free unlocked slot.
     */
    private boolean canDepositInventoryIndex(int invSlot) {
        Item[] inv = mc.getInventory();
        if (inv == null || invSlot < 0 || invSlot >= inv.length) {
            return false;
        }
        Item src = inv[invSlot];
        if (src == null || src.getItemDef() == null) {
            return false;
        }
        ItemDef def = src.getItemDef();
        boolean noted = src.getNoted();
        int src_id = src.getCatalogID();
        // A matching id here lets a stack join its slot even when every other slot is full or
        // locked.
        boolean sameInPouch = false;
        for (int i = 0; i < SLOTS; i++) {
            if (amounts[i] > 0 && itemIds[i] == src_id) {
                sameInPouch = true;
                break;
            }
        }

        String lowerName = def.getName() != null ? def.getName().toLowerCase() : "";
        boolean allowed =
                lowerName.contains("party hat")
                        || lowerName.contains("santa")
                        || lowerName.contains("halloween")
                        || lowerName.contains("pumpkin")
                        || lowerName.contains("cracker")
                        || lowerName.contains("bunny")
                        || lowerName.contains("easter")
                        || lowerName.contains("gobbler")
                        || lowerName.contains("thanksgiving")
                        || lowerName.contains("feast")
                        || lowerName.contains("gravy")
                        || lowerName.contains("turkey")
                        || lowerName.contains("scythe")
                        || lowerName.contains("horseman")
                        || lowerName.equals("disk of returning")
                        || src_id == POUCH_ITEM_ID;
        int wearSlot = def.getEquipmentWearSlot();
        // Counts as equipable only if it is wieldable with a positive wear slot other than 12.
        boolean equipable = def.isWieldable() && wearSlot > 0 && wearSlot != 12;
        if (!noted && !def.isStackable()) {
            return false;
        }
        if (allowed) {
            return false;
        }
        if (equipable) {
            return false;
        }
        if (sameInPouch) {
            return true;
        }
        return hasFreePouchSlot();
    }

    /**
     * A slot is free only if it is unlocked and empty.
     */
    private boolean hasFreePouchSlot() {
        for (int i = 0; i < SLOTS; i++) {
            if (!locked[i] && amounts[i] <= 0) {
                return true;
            }
        }
        return false;
    }

    private void openActionMenuAtPointer(boolean deposit) {
        actionMenuOpenPointerX = mc.getMouseX();
        actionMenuOpenPointerY = mc.getMouseY();
        actionMenuX = actionMenuOpenPointerX;
        actionMenuY = actionMenuOpenPointerY;
        actionMenuOpen = true;
        actionMenuNeedsPointerAnchor = true;
        androidActionReleasePending = false;
        lastHoveredActionRow = -1;
        actionMenuIsDeposit = deposit;
        // Deposit menus grow upward and withdraw menus downward; the flag must be set before
        // rebuildActionMenu because it decides the row order.
        actionMenuGrowUp = deposit;
        rebuildActionMenu(deposit);
    }

    private void rebuildActionMenu(boolean deposit) {
        // Each rebuild replaces the Menu and clears the id list, so the rows and their ids start
        // out aligned.
        actionMenuIds.clear();
        if (deposit) {
            final Item[] inv = mc.getInventory();
            String header = "Inventory";
            if (selectedInvIndex >= 0 && inv != null && selectedInvIndex < inv.length) {
                Item item = inv[selectedInvIndex];
                if (item != null && item.getItemDef() != null) {
                    header = inv[selectedInvIndex].getItemDef().getName();
                }
            }
            actionMenu = new Menu(mc.getSurface(), 1, header);
            // The upward list is reversed, so once the menu is anchored, its bottom row
            // (Deposit-1) sits under the pointer.
            if (actionMenuGrowUp) {
                addActionRow("Deposit-All", ACT_DEPOSIT_ALL);
                addActionRow("Deposit-All-but-1", ACT_DEPOSIT_ALL_BUT_1);
                addActionRow("Deposit-X", ACT_DEPOSIT_X);
                // A last-X row appears only for amounts other than 1, 5, 10 and 50; 25 adds
                // "Deposit-25", while 50 adds no duplicate row.
                if (lastXAmount > 1 && lastXAmount != 5 && lastXAmount != 10 && lastXAmount != 50) {
                    addActionRow("Deposit-" + lastXAmount, ACT_DEPOSIT_LAST_X);
                }
                addActionRow("Deposit-50", ACT_DEPOSIT_50);
                addActionRow("Deposit-10", ACT_DEPOSIT_10);
                addActionRow("Deposit-5", ACT_DEPOSIT_5);
                addActionRow("Deposit-1", ACT_DEPOSIT_1);
            } else {
                addActionRow("Deposit-1", ACT_DEPOSIT_1);
                addActionRow("Deposit-5", ACT_DEPOSIT_5);
                addActionRow("Deposit-10", ACT_DEPOSIT_10);
                addActionRow("Deposit-50", ACT_DEPOSIT_50);
                if (lastXAmount > 1 && lastXAmount != 5 && lastXAmount != 10 && lastXAmount != 50) {
                    addActionRow("Deposit-" + lastXAmount, ACT_DEPOSIT_LAST_X);
                }
                addActionRow("Deposit-X", ACT_DEPOSIT_X);
                addActionRow("Deposit-All-but-1", ACT_DEPOSIT_ALL_BUT_1);
                addActionRow("Deposit-All", ACT_DEPOSIT_ALL);
            }
            return;
        }
        // The header falls back to "Pouch" when the selected slot is empty or its item has no
        // name.
        String header = "Pouch";
        if (selectedPouchSlot >= 0 && selectedPouchSlot < SLOTS && amounts[selectedPouchSlot] > 0) {
            ItemDef def = EntityHandler.getItemDef(itemIds[selectedPouchSlot]);
            if (def != null && def.getName() != null) {
                header = def.getName();
            }
        }
        actionMenu = new Menu(mc.getSurface(), 1, header);
        addActionRow("Withdraw-1", ACT_WITHDRAW_1);
        addActionRow("Withdraw-5", ACT_WITHDRAW_5);
        addActionRow("Withdraw-10", ACT_WITHDRAW_10);
        addActionRow("Withdraw-50", ACT_WITHDRAW_50);
        if (lastXAmount > 1 && lastXAmount != 5 && lastXAmount != 10 && lastXAmount != 50) {
            addActionRow("Withdraw-" + lastXAmount, ACT_WITHDRAW_LAST_X);
        }
        addActionRow("Withdraw-X", ACT_WITHDRAW_X);
        addActionRow("Withdraw-All-but-1", ACT_WITHDRAW_ALL_BUT_1);
        addActionRow("Withdraw-All", ACT_WITHDRAW_ALL);
    }

    /**
     * With no Menu, neither list changes, which keeps row indexes and ids aligned.
     */
    private void addActionRow(String label, int actionId) {
        if (actionMenu == null) {
            return;
        }
        // Every row carries the CANCEL action and an empty target; the Menu only draws rows and
        // reports row indexes, while the real action is taken from actionMenuIds.
        actionMenu.addItem(
                MenuItemAction.CANCEL,
                "", label);
        actionMenuIds.add(Integer.valueOf(actionId));
    }

    private void placeActionMenu() {
        if (actionMenu == null) {
            return;
        }
        int rw = actionMenu.getWidth();
        int rh = actionMenu.getHeight();
        if (actionMenuNeedsPointerAnchor) {
            // Anchor the menu on the pointer once, right after it was opened.
            final int fontH = mc.getSurface().fontHeight(actionMenu.font) + 1;
            // The menu is centred horizontally on the pointer.
            actionMenuX = actionMenuOpenPointerX - rw / 2;
            if (actionMenuGrowUp) {
                // Growing upward: the bottom row ends up under the pointer.
                actionMenuY = actionMenuOpenPointerY - rh + fontH / 2;
            } else {
                // Growing downward, the top edge sits 7 px above the pointer so the first row lies
                // under it.
                actionMenuY = actionMenuOpenPointerY - 7;
            }
            actionMenuNeedsPointerAnchor = false;
        }
        // Clamping keeps the bottom 19 px above the game height and the right edge 2 px inside the
        // game width; top and left are clamped to 0 again afterwards, so the top wins when the
        // menu is taller than the space. Example: game height 300, menu height 100, y 250 gives y
        // = 181.
        if (actionMenuX < 0) {
            actionMenuX = 0;
        }
        if (actionMenuY < 0) {
            actionMenuY = 0;
        }
        if (actionMenuY + rh > mc.getGameHeight() - 19) {
            actionMenuY = mc.getGameHeight() - 19 - rh;
        }
        if (actionMenuY < 0) {
            actionMenuY = 0;
        }
        if (actionMenuX + rw > mc.getGameWidth() - 2) {
            actionMenuX = mc.getGameWidth() - 2 - rw;
        }
        if (actionMenuX < 0) {
            actionMenuX = 0;
        }
    }

    /**
     * Uses the current pointer and a 10 px margin around the menu, the same test
     * isActionMenuPointerNear applies to given coordinates.
     */
    private boolean isActionMenuPointerInside() {
        if (actionMenu == null) {
            return false;
        }
        int rw = actionMenu.getWidth();
        int rh = actionMenu.getHeight();
        int mx = mc.getMouseX();
        int my = mc.getMouseY();
        return mx >= actionMenuX - 10
                && mx <= actionMenuX + rw + 10
                && my >= actionMenuY - 10
                && my <= actionMenuY + rh + 10;
    }

    private boolean isActionMenuPointerNear(int mx, int my) {
        if (actionMenu == null) {
            return false;
        }
        int rw = actionMenu.getWidth();
        int rh = actionMenu.getHeight();
        return mx >= actionMenuX - 10
                && mx <= actionMenuX + rw + 10
                && my >= actionMenuY - 10
                && my <= actionMenuY + rh + 10;
    }

    /** Keep the menu open while the right button is held or a touch release is queued. */
    private boolean shouldKeepActionMenuOpen() {
        return mc.getMouseButtonDown() == 2 || androidActionReleasePending;
    }

    private int resolveActionMenuRow(int mx, int my) {
        // The Menu's row under the pointer is computed first, then overridden by the last
        // highlighted row when the pointer is within 10 px of the menu, so a release just off a
        // row still picks the highlighted one; -1 means no choice.
        int resolved = actionMenu.handleClick(mx, actionMenuX, actionMenuY, my);
        // Prefer the last highlighted row while the pointer is still near the menu.
        if (lastHoveredActionRow >= 0
                && lastHoveredActionRow < actionMenuIds.size()
                && isActionMenuPointerNear(mx, my)) {
            return lastHoveredActionRow;
        }
        return resolved;
    }

    /**
     * Runs the open action menu for one frame: resolves a queued touch release or a click,
     * otherwise draws the menu and tracks the hovered row.
     */
    private void renderActionMenu() {
        // Rebuilds a lost menu from the stored direction; if it is still empty, the menu is
        // closed.
        if (actionMenu == null || actionMenuIds.isEmpty()) {
            rebuildActionMenu(actionMenuIsDeposit);
        }
        if (actionMenu == null || actionMenuIds.isEmpty()) {
            dismissActionMenu();
            return;
        }
        placeActionMenu();
        // A queued touch release is handled before any click logic: the pointer is moved to the
        // release point, the row is resolved and dispatched, and all button state is cleared so
        // the release does not reach the game.
        if (androidActionReleasePending) {
            androidActionReleasePending = false;
            mc.mouseX = androidActionReleaseX;
            mc.mouseY = androidActionReleaseY;
            final int row = resolveActionMenuRow(androidActionReleaseX, androidActionReleaseY);
            if (row >= 0) {
                dispatchAction(row);
                suppressPrimaryClicks = 8;
            }
            dismissActionMenu();
            mc.setMouseClick(0);
            mc.lastMouseButtonDown = 0;
            mc.currentMouseButtonDown = 0;
            return;
        }
        boolean mouseInsideMenu = isActionMenuPointerInside();
        // No click this frame: close once the pointer leaves the menu, unless it is held open.
        if (mc.getMouseClick() == 0) {
            if (!mouseInsideMenu && !shouldKeepActionMenuOpen()) {
                dismissActionMenu();
                mc.setMouseClick(0);
                return;
            }
            // Render returns the hovered row or a negative value; only hits are stored, so the
            // last highlight survives brief moves between rows.
            int hover = actionMenu.render(actionMenuY, actionMenuX, mc.getMouseY(), (byte) -12, mc.getMouseX());
            if (hover >= 0) {
                lastHoveredActionRow = hover;
            }
            return;
        }
        final int row = resolveActionMenuRow(mc.getMouseX(), mc.getMouseY());
        if (row >= 0) {
            dispatchAction(row);
            // Ignore primary clicks for the next few frames.
            suppressPrimaryClicks = 8;
        }
        // Any click closes the menu, whether a row was chosen or not.
        dismissActionMenu();
        mc.setMouseClick(0);
        mc.lastMouseButtonDown = 0;
        mc.currentMouseButtonDown = 0;
    }

    private void dismissActionMenu() {
        if (mc.inputX_Action == InputXAction.KRAMPUS_POUCH_DEPOSIT
                || mc.inputX_Action == InputXAction.KRAMPUS_POUCH_WITHDRAW) {
            // An open amount prompt is left as it is.
        }
        // The selection indexes are not cleared here, so an amount prompt opened by an X row can
        // still use them in completeAmountPrompt.
        actionMenuOpen = false;
        actionMenuNeedsPointerAnchor = false;
        androidActionReleasePending = false;
        actionMenuGrowUp = false;
        lastHoveredActionRow = -1;
        actionMenu = null;
        actionMenuIds.clear();
    }

    private void dispatchAction(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= actionMenuIds.size()) {
            return;
        }
        // "All" actions send Integer.MAX_VALUE; sendDeposit/sendWithdraw clamp it to what is there.
        final int actionId = actionMenuIds.get(rowIndex).intValue();
        switch (actionId) {
            case ACT_DEPOSIT_1 -> sendDeposit(selectedInvIndex, 1);
            case ACT_DEPOSIT_5 -> sendDeposit(selectedInvIndex, 5);
            case ACT_DEPOSIT_10 -> sendDeposit(selectedInvIndex, 10);
            case ACT_DEPOSIT_50 -> sendDeposit(selectedInvIndex, 50);
            // Sends the remembered amount, which was above 1 when this row was built.
            case ACT_DEPOSIT_LAST_X -> sendDeposit(selectedInvIndex, lastXAmount);
            // Opens an amount prompt; the typed value comes back through completeAmountPrompt with
            // the current selection.
            case ACT_DEPOSIT_X -> mc.showItemModX(
                    InputXPrompt.bankDepositX, InputXAction.KRAMPUS_POUCH_DEPOSIT, true);
            case ACT_DEPOSIT_ALL -> sendDeposit(selectedInvIndex, Integer.MAX_VALUE);
            // With a stack of 12 this sends 11; a stack of 1 or less sends nothing, because break
            // leaves the switch, and counts above the int range are clamped.
            case ACT_DEPOSIT_ALL_BUT_1 -> {
                Item[] inv2 = mc.getInventory();
                if (selectedInvIndex >= 0 && inv2 != null && selectedInvIndex < inv2.length
                        && inv2[selectedInvIndex] != null) {
                    long count = inv2[selectedInvIndex].getAmount();
                    if (count <= 1) {
                        break;
                    }
                    long attempt = (count - 1) > (long) Integer.MAX_VALUE
                            ? Integer.MAX_VALUE : (count - 1);
                    sendDeposit(selectedInvIndex, (int) attempt);
                }
            }
            case ACT_WITHDRAW_1 -> sendWithdraw(selectedPouchSlot, 1);
            case ACT_WITHDRAW_5 -> sendWithdraw(selectedPouchSlot, 5);
            case ACT_WITHDRAW_10 -> sendWithdraw(selectedPouchSlot, 10);
            case ACT_WITHDRAW_50 -> sendWithdraw(selectedPouchSlot, 50);
            case ACT_WITHDRAW_LAST_X -> sendWithdraw(selectedPouchSlot, lastXAmount);
            case ACT_WITHDRAW_X -> mc.showItemModX(
                    InputXPrompt.bankWithdrawX, InputXAction.KRAMPUS_POUCH_WITHDRAW, true);
            case ACT_WITHDRAW_ALL -> sendWithdraw(selectedPouchSlot, Integer.MAX_VALUE);
            // Uses the slot amount the server last sent: an amount of 7 sends 6, and an amount of
            // 1 sends nothing.
            case ACT_WITHDRAW_ALL_BUT_1 -> {
                if (selectedPouchSlot >= 0 && selectedPouchSlot < SLOTS) {
                    int q = amounts[selectedPouchSlot];
                    if (q > 1) {
                        sendWithdraw(selectedPouchSlot, q - 1);
                    }
                }
            }
            default -> {
                // ignore
            }
        }
    }

    private void sendDeposit(int invIndex, int amount) {
        // Negative indexes and non-positive amounts are dropped, as are empty or out-of-range
        // inventory slots.
        if (invIndex < 0 || amount <= 0) {
            return;
        }
        final Item[] inv = mc.getInventory();
        if (inv == null || invIndex >= inv.length || inv[invIndex] == null) {
            return;
        }
        long stackAmt = inv[invIndex].getAmount();
        int wire = amount;
        // Clamp the request to the stack size.
        if (stackAmt > 0 && wire > stackAmt) {
            // Integer.MAX_VALUE with a stack of 40 becomes 40; a stack size of 0 or less leaves
            // the amount unchanged.
            wire = stackAmt > (long) Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) stackAmt;
        }
        // Deposit goes out as action 2 with the 0-based inventory index and the amount.
        sendAction(2, invIndex, wire);
    }

    private void sendWithdraw(int pouchSlot, int amount) {
        if (pouchSlot < 0 || pouchSlot >= SLOTS || amount <= 0) {
            return;
        }
        int have = amounts[pouchSlot];
        if (have <= 0) {
            return;
        }
        // The amount is clamped to the slot amount, and the slot goes out 1-based, so pouch slot 2
        // is sent as 3.
        int toSend = amount > have ? have : amount;
        sendAction(1, pouchSlot + 1, toSend);
    }

    /**
     * Sends a pouch action: 0 close, 1 withdraw, 2 deposit, 3 empty, 4 alerts toggle, 5 keep-1.
     */
    private void sendAction(int action, int arg1, int arg2) {
        // Starts packet 199 with a leading byte of 15 and then the action byte. The first int is
        // written for actions 1, 2 and 4 and the second only for 1 and 2, so close, empty and
        // keep-1 carry no arguments.
        mc.packetHandler.getClientStream().newPacket(199);
        mc.packetHandler.getClientStream().bufferBits.putByte(15);
        mc.packetHandler.getClientStream().bufferBits.putByte(action);
        if (action == 1 || action == 2 || action == 4) {
            mc.packetHandler.getClientStream().bufferBits.putInt(arg1);
        }
        if (action == 1 || action == 2) {
            mc.packetHandler.getClientStream().bufferBits.putInt(arg2);
        }
        mc.packetHandler.getClientStream().finishPacket();
    }
}
