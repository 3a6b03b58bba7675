/*
 * Draws a modal Quick Gear window with up to three kit cards, Load/Save/Clear buttons and a
 * 30-cell preview of the selected kit's saved items, and turns left clicks into QUICK_GEAR packets
 * that carry an action code and a slot. The server drives its state: applySnapshot fills it and
 * shows the window, and serverClose hides it. While the window is visible, draw is called per
 * frame: it expires stale waiting and confirm states, paints, handles the click, then consumes it.
 * sendAction sets pendingAction, which blocks kit and button clicks (Close still works) until a
 * new snapshot arrives or five seconds pass. Save and Clear need two clicks on the same slot
 * within five seconds.
 */
package org.alredor.interfaces.misc;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.net.Opcodes;
import org.alredor.core.util.AlreDorClientLogger;

public final class QuickGearInterface {

	private static final int MAX_SLOTS = 3;
	private static final int MAX_ITEMS = 30;

	private final mudclient mc;
	private final Item[] preview = new Item[MAX_ITEMS];
	private boolean visible;
	private int selectedSlot = 1;
	/**
	 * Cards above slotCount are drawn as Unavailable and can't be clicked, and isOccupied reports
	 * them empty even when their mask bit is set.
	 */
	private int slotCount = 3;
	private int inventoryCapacity = 30;
	private int occupiedMask;
	private int previewCount;
	private int chestObjectId = -1;
	private int chestX = -1;
	private int chestY = -1;
	/**
	 * -1 means no request is in flight; otherwise this holds the action code sent, with
	 * pendingSince marking when it was sent.
	 */
	private int pendingAction = -1;
	/**
	 * Together with confirmSlot and confirmUntil this is the armed half of a two-click Save or
	 * Clear; -1 means nothing is armed.
	 */
	private int confirmAction = -1;
	private int confirmSlot = -1;
	private long pendingSince;
	private long confirmUntil;
	private String status = "Select a kit, then load, save, or clear it.";

	private static final int WINDOW_WIDTH = 500;
	private static final int WINDOW_HEIGHT = 310;
	private static final long ACTION_TIMEOUT_MILLIS = 5000L;
	private static final long CONFIRM_TIMEOUT_MILLIS = 5000L;
	private static final int ACTION_CLOSE = 0;
	private static final int ACTION_SELECT = 1;
	private static final int ACTION_CLEAR = 2;
	private static final int ACTION_SAVE = 3;
	private static final int ACTION_LOAD = 4;

	public QuickGearInterface(mudclient mc) {
		this.mc = mc;
	}

	public boolean isVisible() {
		return visible;
	}

	public void applyLocation(int objectId, int x, int y) {
		chestObjectId = objectId;
		chestX = x;
		chestY = y;
	}

	public void applySnapshot(int selectedSlot, int slotCount, int inventoryCapacity, int occupiedMask,
		Item[] items, int itemCount) {
		this.selectedSlot = selectedSlot;
		this.slotCount = slotCount;
		this.inventoryCapacity = inventoryCapacity;
		this.occupiedMask = occupiedMask;
		// The count is clamped to itemCount, the array length and 30, so itemCount 35 with a
		// 40-element array previews 30 items.
		previewCount = Math.min(Math.min(itemCount, items.length), MAX_ITEMS);
		for (int i = 0; i < preview.length; i++) {
			// Cells past previewCount are set to null so items from an earlier, larger snapshot
			// are not drawn.
			preview[i] = i < previewCount && items[i] != null ? items[i].clone() : null;
		}
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		// A snapshot counts as the server's answer, so the waiting state and any armed
		// confirmation are dropped and the buttons re-enable.
		pendingAction = -1;
		confirmAction = -1;
		confirmSlot = -1;
		status = isOccupied(this.selectedSlot)
			? "Kit " + this.selectedSlot + " is saved and ready."
			: "Kit " + this.selectedSlot + " is empty.";
	}

	/**
	 * Hides the window without sending anything, for when the server ends the session itself.
	 */
	public void serverClose() {
		visible = false;
		pendingAction = -1;
		confirmAction = -1;
		confirmSlot = -1;
	}

	public void closeLocal() {
		if (!visible) {
			return;
		}
		// The close packet goes out before the local state is cleared; the visible check above
		// keeps an already hidden window from sending it again.
		sendAction(ACTION_CLOSE, selectedSlot);
		serverClose();
	}

	public void draw() {
		if (!visible) {
			return;
		}
		long now = System.currentTimeMillis();
		// A request sent at t=0 with no snapshot by t=5000 is dropped here and the buttons become
		// usable again.
		if (pendingAction >= 0 && now - pendingSince >= ACTION_TIMEOUT_MILLIS) {
			pendingAction = -1;
			status = "The server did not answer. You can try again.";
		}
		if (confirmAction >= 0 && now > confirmUntil) {
			confirmAction = -1;
			confirmSlot = -1;
		}

		// Centers the window, clamped at 0: a game width of 480 gives left 0 instead of -10.
		int left = Math.max(0, (mc.getGameWidth() - WINDOW_WIDTH) / 2);
		int top = Math.max(0, (mc.getGameHeight() - WINDOW_HEIGHT) / 2);
		MudClientGraphics g = mc.getSurface();
		g.drawBoxAlpha(left, top, WINDOW_WIDTH, WINDOW_HEIGHT, 0x9C9E97, 105);
		g.drawBoxBorder(left, WINDOW_WIDTH, top, WINDOW_HEIGHT, 0x8A7766);
		g.drawBox(left, top, WINDOW_WIDTH, 22, 0x12238F);
		g.drawString("Quick Gear", left + 8, top + 16, 0xFFFFFF, 1);
		// The hover test is done once here and passed to handleClick, so the highlighted Close
		// area and the clickable area are the same.
		boolean closeHovered = inBox(left + WINDOW_WIDTH - 99, top, 99, 22);
		g.drawBox(left + WINDOW_WIDTH - 99, top, 99, 22, closeHovered ? 0xD52B2B : 0xA31616);
		g.drawColoredStringCentered(left + WINDOW_WIDTH - 50, "Close", 0xFFFFFF, 0, 1, top + 16);

		drawKitCards(g, left, top);
		drawControls(g, left, top);
		drawPreview(g, left, top);
		// Clicks are handled after painting, against this frame's layout, and the click is cleared
		// afterwards so this window acts on it only once.
		handleClick(left, top, closeHovered);
		mc.setMouseClick(0);
	}

	private void drawKitCards(MudClientGraphics g, int left, int top) {
		for (int i = 1; i <= MAX_SLOTS; i++) {
			// Cards are 156 px wide at a 164 px pitch, so they start at left+8, left+172 and
			// left+336; handleClick repeats this formula for hit testing.
			int x = left + 8 + ((i - 1) * 164);
			int y = top + 29;
			boolean enabled = i <= slotCount;
			boolean selected = i == selectedSlot;
			boolean occupied = enabled && isOccupied(i);
			boolean hovered = enabled && inBox(x, y, 156, 55);
			// Fill priority is unavailable, then selected, then saved, then empty; hovering
			// lightens only cards that are not selected.
			int fill = !enabled ? 0x343434 : selected ? 0x76581E : occupied ? 0x405D47 : 0x555650;
			if (hovered && !selected) {
				fill = occupied ? 0x507259 : 0x696A63;
			}
			g.drawBoxAlpha(x, y, 156, 55, fill, 205);
			g.drawBoxBorder(x, 156, y, 55, selected ? 0xE6B83F : 0x3A332E);
			g.drawString("Quick Gear " + i, x + 10, y + 20, enabled ? 0xFFFFFF : 0x888888, 1);
			String state = !enabled ? "Unavailable" : occupied ? "Saved" : "Empty";
			g.drawString(state, x + 10, y + 42, !enabled ? 0x888888 : occupied ? 0x7CFF8C : 0xD0D0D0, 0);
		}
	}

	private void drawControls(MudClientGraphics g, int left, int top) {
		int panelX = left + 8;
		int panelY = top + 92;
		g.drawBoxAlpha(panelX, panelY, 156, 181, 0x676963, 120);
		g.drawBoxBorder(panelX, 156, panelY, 181, 0x5D5148);
		g.drawString("Selected kit", left + 18, top + 111, 0xF2B13A, 1);
		g.drawString("Quick Gear " + selectedSlot, left + 18, top + 131, 0xFFFFFF, 1);
		// Load and Clear need a saved kit, while Save is offered for an empty slot too; all three
		// are disabled while a request is in flight.
		drawButton(g, left + 16, top + 143, 140, 31, loadLabel(), ACTION_LOAD,
			isOccupied(selectedSlot) && pendingAction < 0);
		drawButton(g, left + 16, top + 181, 140, 31, saveLabel(), ACTION_SAVE, pendingAction < 0);
		drawButton(g, left + 16, top + 219, 140, 31, clearLabel(), ACTION_CLEAR,
			isOccupied(selectedSlot) && pendingAction < 0);
		String line = pendingAction >= 0 ? "Waiting for server..." : status;
		g.drawWrappedCenteredString(line, left + 86, top + 261, 144, 0, 0xE7DED4, true);
	}

	private void drawPreview(MudClientGraphics g, int left, int top) {
		int panelX = left + 172;
		int gridY = top + 110;
		g.drawString("Saved contents", panelX, top + 105, 0xF2B13A, 1);
		String count = previewCount + "/" + inventoryCapacity;
		g.drawString(count, left + WINDOW_WIDTH - 16 - g.stringWidth(0, count), top + 105, 0xD0D0D0, 0);
		int hovered = -1;
		for (int i = 0; i < MAX_ITEMS; i++) {
			// Six columns at a 52x32 pitch, five rows: index 13 is column 1, row 2, so it sits at
			// panelX+52, gridY+64.
			int x = panelX + ((i % 6) * 52);
			int y = gridY + ((i / 6) * 32);
			Item item = i < previewCount ? preview[i] : null;
			boolean equipped = item != null && item.getEquipped();
			g.drawBoxAlpha(x, y, 51, 31, equipped ? 0xC5352F : 0xB5B5B5, equipped ? 175 : 105);
			g.drawBoxBorder(x, 51, y, 31, equipped ? 0xFF8277 : 0x3A332E);
			if (item != null && item.getItemDef() != null) {
				drawItem(g, item, x + 1, y + 1, 49, 29);
				if (inBox(x, y, 51, 31)) {
					hovered = i;
				}
			}
		}

		if (hovered >= 0) {
			// hovered is set only for cells with a non-null item and definition, so these lookups
			// have their data.
			Item item = preview[hovered];
			String name = item.getItemDef().getName();
			if (item.getNoted()) {
				name += " (noted)";
			}
			if (item.getEquipped()) {
				name += " - equipped";
			}
			g.drawString(shorten(g, name, 310), panelX, top + 288,
				item.getEquipped() ? 0xFF8A80 : 0xFFFFFF, 0);
		} else {
			g.drawString("Red slots are equipped when this kit loads.", panelX, top + 288, 0xD3C7BA, 0);
		}
		// Shown only in debug builds, and only once a chest location with a positive id has been
		// applied.
		if (chestObjectId > 0 && Config.DEBUG) {
			g.drawString("Chest " + chestObjectId + " @ " + chestX + "," + chestY,
				panelX, top + 302, 0xAFA59B, 0);
		}
	}

	private void drawItem(MudClientGraphics g, Item item, int x, int y, int width, int height) {
		ItemDef def = item.getItemDef();
		// A noted item draws the note sprite across the full cell and the item's own sprite inset
		// by 8 px horizontally and 6 px vertically; if noteDef is null it falls back to the plain
		// sprite.
		if (item.getNoted() && EntityHandler.noteDef != null) {
			g.drawSpriteClipping(mc.spriteSelect(EntityHandler.noteDef), x, y, width, height,
				EntityHandler.noteDef.getPictureMask(), 0, EntityHandler.noteDef.getBlueMask(),
				false, 0, 1);
			g.drawSpriteClipping(mc.spriteSelect(def), x + 8, y + 6, width - 16, height - 10,
				def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
		} else {
			g.drawSpriteClipping(mc.spriteSelect(def), x, y, width, height,
				def.getPictureMask(), 0, def.getBlueMask(), false, 0, 0);
		}
		// Counts are shown for stackable or noted items, or any amount above one, using the K/M/B
		// short form.
		if (def.isStackable() || item.getNoted() || item.getAmount() > 1) {
			g.drawString(formatAmount(item.getAmount()), x + 1, y + 10, 0xFFFF00, 0);
		}
	}

	private void handleClick(int left, int top, boolean closeHovered) {
		if (mc.getMouseClick() != 1) {
			return;
		}
		if (closeHovered) {
			closeLocal();
			return;
		}
		// While waiting for the server only Close responds.
		if (pendingAction >= 0) {
			return;
		}

		// Selecting another kit only sends a request; selectedSlot changes when the server's next
		// snapshot arrives. Clicking the already selected card does nothing.
		for (int i = 1; i <= slotCount; i++) {
			if (inBox(left + 8 + ((i - 1) * 164), top + 29, 156, 55)) {
				if (i != selectedSlot) {
					sendAction(ACTION_SELECT, i);
				}
				return;
			}
		}

		int x = left + 16;
		// Disabled buttons still occupy their area, so occupancy is rechecked here before Load or
		// Clear is acted on.
		if (inBox(x, top + 143, 140, 31) && isOccupied(selectedSlot)) {
			sendAction(ACTION_LOAD, selectedSlot);
		} else if (inBox(x, top + 181, 140, 31)) {
			confirmOrSend(ACTION_SAVE);
		} else if (inBox(x, top + 219, 140, 31) && isOccupied(selectedSlot)) {
			confirmOrSend(ACTION_CLEAR);
		}
	}

	// The first click arms the action; a second click on the same slot before the timeout sends it.
	private void confirmOrSend(int action) {
		long now = System.currentTimeMillis();
		// A second click only confirms if it is for the same action and slot and comes within the
		// window; otherwise this click re-arms and restarts the five seconds.
		if (confirmAction == action && confirmSlot == selectedSlot && now <= confirmUntil) {
			confirmAction = -1;
			confirmSlot = -1;
			sendAction(action, selectedSlot);
			return;
		}
		confirmAction = action;
		confirmSlot = selectedSlot;
		confirmUntil = now + CONFIRM_TIMEOUT_MILLIS;
		status = action == ACTION_SAVE
			? "Tap Save again to overwrite this kit."
			: "Tap Clear again to erase this kit.";
	}

	private void sendAction(int action, int slot) {
		try {
			// Without a stream, pendingAction stays unset, so the buttons stay usable and only the
			// status reports the problem.
			if (mc.packetHandler == null || mc.packetHandler.getClientStream() == null) {
				status = "Not connected to the server.";
				return;
			}
			mc.packetHandler.getClientStream().newPacket(Opcodes.Out.QUICK_GEAR.getOpcode());
			mc.packetHandler.getClientStream().bufferBits.putByte(action);
			mc.packetHandler.getClientStream().bufferBits.putByte(slot);
			mc.packetHandler.getClientStream().finishPacket();
			// The waiting state is set only after the packet is finished; if building it throws,
			// the catch clears it instead.
			pendingAction = action;
			pendingSince = System.currentTimeMillis();
			status = "Waiting for server...";
		} catch (RuntimeException ex) {
			pendingAction = -1;
			status = "The request could not be sent.";
			AlreDorClientLogger.error("Quick Gear request failed", ex);
		}
	}

	private void drawButton(MudClientGraphics g, int x, int y, int width, int height,
		String label, int action, boolean enabled) {
		boolean hovered = enabled && inBox(x, y, width, height);
		// The time check here keeps a button from looking armed after confirmUntil, even when draw
		// has not yet cleared the state.
		boolean armed = confirmAction == action && confirmSlot == selectedSlot
			&& System.currentTimeMillis() <= confirmUntil;
		g.drawBoxAlpha(x, y, width, height,
			!enabled ? 0x363636 : armed ? 0x8C2823 : hovered ? 0x526E84 : 0x3C566C, 220);
		g.drawBoxBorder(x, width, y, height, enabled ? armed ? 0xFF8A80 : 0x1B252C : 0x242424);
		g.drawColoredStringCentered(x + (width / 2), label, enabled ? 0xFFFFFF : 0x888888,
			0, 0, y + 20);
	}

	private String loadLabel() {
		return pendingAction == ACTION_LOAD ? "Loading..." : "Load Kit";
	}

	private String saveLabel() {
		return confirmAction == ACTION_SAVE && confirmSlot == selectedSlot
			? "Confirm Save" : "Save Current";
	}

	private String clearLabel() {
		return confirmAction == ACTION_CLEAR && confirmSlot == selectedSlot
			? "Confirm Clear" : "Clear Kit";
	}

	// Slot n (1-based) is saved when bit n-1 of the mask is set.
	private boolean isOccupied(int slot) {
		// Slots outside 1..slotCount are never occupied, whatever the mask holds.
		return slot >= 1 && slot <= slotCount && (occupiedMask & (1 << (slot - 1))) != 0;
	}

	private boolean inBox(int x, int y, int width, int height) {
		// The box is half-open: a mouse exactly on x + width or y + height is outside.
		return mc.getMouseX() >= x && mc.getMouseX() < x + width
			&& mc.getMouseY() >= y && mc.getMouseY() < y + height;
	}

	/**
	 * Text that fits is returned unchanged; otherwise characters are dropped from the end until
	 * text plus "..." fits, so in a width too small even for "..." the result is just "...". Null
	 * text also yields "...".
	 */
	private String shorten(MudClientGraphics g, String text, int width) {
		String shortened = text == null ? "" : text;
		if (text != null && g.stringWidth(0, text) <= width) {
			return text;
		}
		while (shortened.length() > 0 && g.stringWidth(0, shortened + "...") > width) {
			shortened = shortened.substring(0, shortened.length() - 1);
		}
		return shortened.equals(text) ? shortened : shortened + "...";
	}

	private String formatAmount(long amount) {
		// Thresholds are checked from largest down, so 2,500,000 takes the M branch, not K.
		if (amount >= 1000000000L) {
			return trimAmount(amount, 1000000000L, "B");
		}
		if (amount >= 1000000L) {
			return trimAmount(amount, 1000000L, "M");
		}
		if (amount >= 1000L) {
			return trimAmount(amount, 1000L, "K");
		}
		return Long.toString(amount);
	}

	private String trimAmount(long amount, long base, String suffix) {
		long whole = amount / base;
		// Keeps one truncated decimal: 1,250,000 with base 1,000,000 gives whole 1 and remainder
		// 250,000*10/1,000,000 = 2, so "1.2M"; 1,000,500 gives remainder 0, so "1M".
		long remainder = (amount % base) * 10L / base;
		return remainder == 0L ? whole + suffix : whole + "." + remainder + suffix;
	}
}
