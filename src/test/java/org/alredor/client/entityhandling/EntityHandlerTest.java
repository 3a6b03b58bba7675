/*
 * Checks that EntityHandler resolves known ids to the expected definitions, names, flags and
 * commands. It also checks that any id below zero, past the end of a table or in a gap returns
 * null. Each item gets one shared noted form, and repeated load calls keep the same definition
 * instances. Every item and GUI part must have a picture file on the classpath. Item is tested as
 * a holder of a catalog id, an amount and flags, with clones that share the definition. All tests
 * read the same static tables.
 */
package org.alredor.client.entityhandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.alredor.client.entityhandling.defs.DoorDef;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.defs.NPCDef;
import org.alredor.client.entityhandling.defs.TileDef;
import org.alredor.client.entityhandling.instances.Item;
import org.junit.Test;

/** Definitions from res/definitions.json, looked up by the ids the windows use. */
public class EntityHandlerTest {

	/**
	 * Checks both the lookup key and the stored id, so a definition filed under the wrong index
	 * fails here just as a wrong name would.
	 */
	private static void assertItem(int id, String name) {
		ItemDef def = EntityHandler.getItemDef(id);
		assertNotNull("item " + id, def);
		assertEquals(id, def.id);
		assertEquals(name, def.getName());
	}

	@Test
	public void idsNamedByTheCodeResolveToTheirNames() {
		assertItem(10, "Coins");                       // coins everywhere (prizes, chest, lottery)
		assertItem(1836, "Krampus pouch");             // KrampusPouchInterface.POUCH_ITEM_ID
		assertItem(980, "Present");                    // PresentBatchMenuPolicy.PRESENT_ITEM_ID
		assertItem(1300, "Air talisman");              // QuestStepItemDefs
		assertItem(104, "Bronze med helm");            // QuestStepItemDefs quest 0
		assertItem(771, "Hangover cure");              // QuestItemChecklist
		assertItem(815, "Unidentified snake weed");    // QuestItemChecklist herb step
		assertItem(1276, "Dragon longsword");          // EditorCatalog item names
		// Id 758 carries the generated name "Item " plus its id, the same form Item gives an id
		// that has no definition.
		assertItem(758, "Item 758");                   // named only by id (QuestWaypointCatalog)
		assertEquals("Hans", EntityHandler.getNpcDef(0).getName());
		assertEquals("Cook", EntityHandler.getNpcDef(7).getName());          // QuestWaypointCatalog
		assertEquals("Bravek", EntityHandler.getNpcDef(454).getName());
		assertEquals("Rift Anchor", EntityHandler.getObjectDef(1300).getName());
		assertEquals("Cellar gate", EntityHandler.getObjectDef(457).getName());
		assertEquals("Plague-house door", EntityHandler.getDoorDef(123).getName());
	}

	@Test
	public void countsCoverEveryIdAndOutOfRangeIsNull() {
		// The item count is maxItemId + 1, so the table is indexed by id from 0 and gaps hold
		// null, as id 1 shows below.
		assertEquals(EntityHandler.maxItemId() + 1, EntityHandler.itemCount());
		assertTrue(EntityHandler.maxItemId() >= 1836);
		assertTrue(EntityHandler.npcCount() > 857);
		assertTrue(EntityHandler.objectCount() > 1304);
		assertTrue(EntityHandler.doorCount() > 212);
		// 0x34 is 52 tile definitions.
		assertEquals(0x34, EntityHandler.tileCount());

		assertNull(EntityHandler.getItemDef(-1));
		assertNull(EntityHandler.getItemDef(EntityHandler.maxItemId() + 1));
		// A very large id must also give null rather than an exception.
		assertNull(EntityHandler.getItemDef(Integer.MAX_VALUE));
		assertNull(EntityHandler.getItemDef(1));       // a gap in the id range
		assertNull(EntityHandler.findItem(-5, false));
		assertNull(EntityHandler.getNpcDef(Integer.valueOf(-1)));
		// npcCount is the first id past the NPC table, so valid NPC ids run from 0 to npcCount -
		// 1.
		assertNull(EntityHandler.getNpcDef(EntityHandler.npcCount()));
		assertNull(EntityHandler.getObjectDef(-1));
		assertNull(EntityHandler.getDoorDef(100000));
		assertNull(EntityHandler.getTileDef(EntityHandler.tileCount()));
	}

	@Test
	public void flagsPricesAndCommands() {
		ItemDef coins = EntityHandler.getItemDef(10);
		assertTrue(coins.isStackable());
		assertFalse(coins.isWieldable());
		assertFalse(coins.untradeable);
		assertTrue(coins.getBasePrice() > 0);
		assertTrue(coins.getPictureMask() != 0);

		ItemDef helm = EntityHandler.getItemDef(104);
		assertTrue(helm.isWieldable());
		assertTrue(helm.getEquipmentWearSlot() > 0 && helm.getEquipmentWearSlot() != 12);
		assertFalse(helm.isStackable());

		ItemDef pouch = EntityHandler.getItemDef(1836);
		assertTrue(pouch.untradeable);
		assertEquals("Open", pouch.command[0]);
		assertEquals("Eat", EntityHandler.getItemDef(373).command[0]);
		// Coins have no commands, and command is then an empty array rather than null.
		assertEquals(0, EntityHandler.getItemDef(10).command.length);
		assertTrue(EntityHandler.getItemDef(31).isStackable());               // runes stack

		NPCDef cook = EntityHandler.getNpcDef(7);
		assertFalse(cook.isAttackable());
		NPCDef dragon = EntityHandler.getNpcDef(52);
		assertTrue(dragon.isAttackable());
		// The average of the four combat stats uses integer division, so stats summing to 7
		// average 1 and fail, and the sum must be at least 8.
		assertTrue((dragon.getAtt() + dragon.getStr() + dragon.getDef() + dragon.getHits()) / 4 > 1);
		assertNotNull(dragon.getDescription());
		// Every sprite layer of NPC 52 must be -1.
		for (int layer : dragon.sprites) {
			assertEquals(-1, layer);
		}

		DoorDef door = EntityHandler.getDoorDef(1);
		assertEquals("Open", door.getCommand1());
		assertEquals(1, door.getDoorType());
		assertEquals(0, EntityHandler.getDoorDef(0).getDoorType());
		TileDef water = EntityHandler.getTileDef(1);
		TileDef paved = EntityHandler.getTileDef(0);
		// Water has a nonzero object type and paved ground has zero, and the two tiles have
		// different colours.
		assertTrue(water.getObjectType() != 0);
		assertEquals(0, paved.getObjectType());
		assertTrue(water.getColour() != paved.getColour());
	}

	@Test
	public void notedFormKeepsTheIdAndStacks() {
		ItemDef helm = EntityHandler.getItemDef(104);
		// asNote gives a separate definition with the same id and name that stacks and cannot be
		// wielded. Later calls on the item or on the note, and findItem(id, true), all return that
		// one cached note, while null gives null.
		ItemDef note = ItemDef.asNote(helm);
		assertNotSame(helm, note);
		assertEquals(104, note.id);
		assertEquals("Bronze med helm", note.getName());
		assertTrue(note.isStackable());
		assertFalse(note.isWieldable());
		assertTrue(note.isNote());
		assertSame(note, ItemDef.asNote(note));
		assertSame(note, ItemDef.asNote(helm));
		assertSame(note, EntityHandler.findItem(104, true));
		assertNull(ItemDef.asNote(null));
		assertNotNull(EntityHandler.noteDef);
	}

	@Test
	public void loadIsIdempotent() {
		ItemDef before = EntityHandler.getItemDef(10);
		int count = EntityHandler.itemCount();
		// Two more load calls keep the same ItemDef instance and the same count, so load does not
		// rebuild tables that are already filled.
		EntityHandler.load();
		EntityHandler.load();
		assertSame(before, EntityHandler.getItemDef(10));
		assertEquals(count, EntityHandler.itemCount());
	}

	@Test
	public void itemSlotsAndClones() {
		Item item = new Item();
		assertNull(item.getItemDef());
		item.setItemDef(10);
		// The amount is a long, and 5,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so
		// this shows the amount is not cut down to an int.
		item.setAmount(5_000_000_000L);
		assertEquals(10, item.getCatalogID());
		assertEquals("Coins", item.getItemDef().getName());
		assertEquals(5_000_000_000L, item.getAmount());

		// The clone keeps its own amount but shares the definition instance with the original.
		Item copy = item.clone();
		copy.setAmount(1);
		assertEquals(5_000_000_000L, item.getAmount());
		assertSame(item.getItemDef(), copy.getItemDef());

		// Id 1 has no definition, yet getItemDef returns a generated one named "Item 1" with id 1
		// instead of null. The third and fourth arguments show up as noted and not equipped.
		Item unknown = new Item(1, 3, true, false);      // no definition for id 1
		assertEquals("Item 1", unknown.getItemDef().getName());
		assertEquals(1, unknown.getItemDef().id);
		assertTrue(unknown.getNoted());
		assertFalse(unknown.getEquipped());

		Item empty = new Item();
		// A negative id gives no definition, but -1 is still kept as the catalog id.
		empty.setItemDef(-1);
		assertNull(empty.getItemDef());
		assertEquals(-1, empty.getCatalogID());
	}

	@Test
	public void guiPartsHaveDistinctPictures() {
		EntityHandler.GUIPARTS[] parts = {EntityHandler.GUIPARTS.SKULL, EntityHandler.GUIPARTS.MINIARROWUP,
				EntityHandler.GUIPARTS.MINIARROWDOWN, EntityHandler.GUIPARTS.ACCEPTBUTTON, EntityHandler.GUIPARTS.DECLINEBUTTON};
		String[] paths = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			assertNotNull(parts[i].getDef());
			paths[i] = parts[i].getDef().getSpritePath();
			// Each path is looked up through the class loader, so the pictures must be on the test
			// classpath under res/.
			assertNotNull(getClass().getClassLoader().getResource(paths[i]));
		}
		assertArrayEquals(new String[] {"res/gui/skull.png", "res/gui/miniarrowup.png", "res/gui/miniarrowdown.png",
				"res/gui/acceptbutton.png", "res/gui/declinebutton.png"}, paths);
		// Walks every id up to maxItemId and skips the gaps, so any new item without a picture
		// file fails here.
		for (int id = 0; id <= EntityHandler.maxItemId(); id++) {
			ItemDef def = EntityHandler.getItemDef(id);
			if (def != null) {
				assertNotNull("picture of item " + id, getClass().getClassLoader().getResource(def.getSpritePath()));
			}
		}
	}
}
