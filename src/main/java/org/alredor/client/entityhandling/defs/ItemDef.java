package org.alredor.client.entityhandling.defs;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.model.Sprite;

/**
 * One item type. The picture is a grey shape meant to be tinted with {@link #getPictureMask()}
 * (grey pixels, r == g == b, multiplied by the mask colour; mask 0 = drawn as is).
 */
public class ItemDef extends EntityDef {
	public final int id;
	/** Item commands; the first is the primary action. Never null, may be empty. */
	public final String[] command;
	public final boolean untradeable;

	private final String name;
	private final int basePrice;
	private final boolean stackable;
	private final int wearSlot;
	private final int pictureMask;
	private final int blueMask;
	/** For a noted form: the item it is a note of; null otherwise. */
	private final ItemDef notedBase;
	private ItemDef notedForm;

	/**
	 * @param wearSlot equipment slot, 0 = not wieldable (1 head, 2 body, 3 legs, 4 weapon,
	 *                 5 shield, 6 neck, 7 hands, 8 feet, 11 ring)
	 */
	public ItemDef(int id, String name, String[] command, int basePrice, boolean stackable, int wearSlot,
			boolean untradeable, String spritePath, int pictureMask, int blueMask) {
		this(id, name, command, basePrice, stackable, wearSlot, untradeable, spritePath, pictureMask, blueMask, null);
	}

	private ItemDef(int id, String name, String[] command, int basePrice, boolean stackable, int wearSlot,
			boolean untradeable, String spritePath, int pictureMask, int blueMask, ItemDef notedBase) {
		super(spritePath);
		this.id = id;
		this.name = name;
		this.command = command == null ? new String[0] : command;
		this.basePrice = basePrice;
		this.stackable = stackable;
		this.wearSlot = wearSlot;
		this.untradeable = untradeable;
		this.pictureMask = pictureMask;
		this.blueMask = blueMask;
		this.notedBase = notedBase;
	}

	public String getName() {
		return name;
	}

	public boolean isStackable() {
		return stackable;
	}

	public int getPictureMask() {
		return pictureMask;
	}

	public int getBlueMask() {
		return blueMask;
	}

	public int getBasePrice() {
		return basePrice;
	}

	public boolean isWieldable() {
		return wearSlot > 0;
	}

	public int getEquipmentWearSlot() {
		return wearSlot;
	}

	/** True for the drawing form returned by {@link #asNote(ItemDef)}. */
	public boolean isNote() {
		return notedBase != null;
	}

	/**
	 * The form to draw a noted stack with: same id, name, price and tradability; stackable, not
	 * wieldable, no commands; its picture is the bank note with this item's picture (already
	 * tinted) on it, so its masks are 0. Null for null; a noted form is returned as it is.
	 */
	public static ItemDef asNote(ItemDef def) {
		if (def == null || def.notedBase != null) {
			return def;
		}
		synchronized (def) {
			if (def.notedForm == null) {
				def.notedForm = new ItemDef(def.id, def.name, new String[0], def.basePrice, true, 0,
						def.untradeable, null, 0, 0, def);
			}
			return def.notedForm;
		}
	}

	@Override
	protected Sprite createSprite() {
		if (notedBase == null) {
			return super.createSprite();
		}
		ItemDef note = EntityHandler.noteDef;
		Sprite paper = note == null ? null : note.getSprite();
		return composeNote(paper, notedBase.getSprite(), notedBase.getPictureMask());
	}

	/** The note picture with the item drawn inside its paper area (same fractions as NpcDatabase). */
	private static Sprite composeNote(Sprite paper, Sprite item, int mask) {
		if (paper == null || paper.getPixels() == null) {
			return item;
		}
		int w = paper.getWidth();
		int h = paper.getHeight();
		int[] out = paper.getPixels().clone();
		if (item != null && item.getPixels() != null && item.getWidth() > 0 && item.getHeight() > 0) {
			int ix = w * 7 / 48;
			int iy = h * 4 / 32;
			int iw = Math.max(1, w * 33 / 48);
			int ih = Math.max(1, h * 23 / 32);
			int[] src = item.getPixels();
			for (int y = 0; y < ih && iy + y < h; y++) {
				int sy = y * item.getHeight() / ih;
				for (int x = 0; x < iw && ix + x < w; x++) {
					int sx = x * item.getWidth() / iw;
					int p = src[sy * item.getWidth() + sx];
					if ((p >>> 24) < 128) {
						continue;
					}
					out[(iy + y) * w + ix + x] = 0xFF000000 | tint(p, mask);
				}
			}
		}
		Sprite s = new Sprite(out, w, h);
		s.setFullSize(w, h);
		return s;
	}

	private static int tint(int argb, int mask) {
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		if (mask == 0 || r != g || g != b) {
			return argb & 0xFFFFFF;
		}
		return ((r * ((mask >> 16) & 0xFF) / 255) << 16) | ((g * ((mask >> 8) & 0xFF) / 255) << 8)
				| (b * (mask & 0xFF) / 255);
	}
}
