package org.alredor.core.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.alredor.client.model.Sector;
import org.alredor.core.ORSCharacter;
import org.alredor.core.graphics.three.World;
import org.alredor.core.mudclient;
import org.alredor.core.worldupdate.LiveWorldUpdateManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandscapeEditorJobsTest {

	/** The game core with the commands it sends recorded instead of sent. */
	static final class RecordingClient extends mudclient {
		final List<String> sent = new ArrayList<String>();

		@Override
		public void sendCommandString(String text) {
			sent.add(text);
		}
	}

	private final RecordingClient mc = new RecordingClient();
	private final LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();

	@Before
	public void setUp() {
		World.CUSTOM_FLOOR_TILES.clear();
		World.CUSTOM_ELEVATIONS.clear();
		LiveWorldUpdateManager.getInstance().resetForTests();
		mc.serverState.localX = 120;
		mc.serverState.localZ = 130;
	}

	@After
	public void tearDown() {
		mgr.setEditorActive(false);
	}

	@Test
	public void floorBrushStrokeIsRevertedWhenTheServerRejectsIt() {
		mgr.setCurrentMode(EditorMode.FLOOR);
		mgr.setSelectedId(3);
		mgr.setBrushSize(3);
		LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 120, 130);

		String stroke = mc.sent.get(mc.sent.size() - 1);
		assertTrue(stroke, stroke.startsWith("strokebatch "));
		long key = World.getTileKey(121, 131, 0);
		assertEquals(4, World.CUSTOM_FLOOR_TILES.get(key) & 0xFF);

		String op = stroke.split(" ")[1];
		assertFalse(EditorStrokeAckBridge.consumeIfStrokeAck(mc, "@whi@Welcome"));
		// Another stroke's ack leaves the preview alone.
		assertTrue(EditorStrokeAckBridge.consumeIfStrokeAck(mc, "[STROKE fail op=op-other-1]"));
		assertNotNull(World.CUSTOM_FLOOR_TILES.get(key));
		assertTrue(EditorStrokeAckBridge.consumeIfStrokeAck(mc, "@red@[STROKE fail op=" + op + ", denied]"));
		assertNull(World.CUSTOM_FLOOR_TILES.get(key));
		assertNull(mgr.getPendingStrokeAck());
	}

	@Test
	public void acceptedStrokeKeepsThePreviewAndAdvancesTheRevision() {
		mgr.setCurrentMode(EditorMode.FLOOR);
		mgr.setSelectedId(0);
		mgr.setBrushSize(3);
		LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 120, 130);
		String op = mc.sent.get(mc.sent.size() - 1).split(" ")[1];

		assertTrue(EditorStrokeAckBridge.consumeIfStrokeAck(mc, "[STROKE ok op=" + op + " r=42]"));
		assertEquals(42L, mgr.getLastKnownLandscapeRevision());
		assertEquals(1, World.CUSTOM_FLOOR_TILES.get(World.getTileKey(120, 130, 0)) & 0xFF);
	}

	@Test
	public void evenFloorBrushPaintsSizeTilesPerSide() {
		mgr.setCurrentMode(EditorMode.FLOOR);
		mgr.setSelectedId(3);
		mgr.setBrushSize(10);
		LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 120, 130);

		assertEquals("100", mc.sent.get(mc.sent.size() - 1).split(" ")[3]);
		assertNotNull(World.CUSTOM_FLOOR_TILES.get(World.getTileKey(115, 125, 0)));
		assertNull(World.CUSTOM_FLOOR_TILES.get(World.getTileKey(125, 135, 0)));
	}

	@Test
	public void removeModeClickRemovesTheNpcOnTheTile() {
		mc.serverState.npcs.add(new org.alredor.core.ServerState.ViewNpc(17, 121, 130));
		mgr.setCurrentMode(EditorMode.REMOVE);
		LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 121, 130);
		assertTrue(mc.sent.toString(), mc.sent.contains("removeloc 121 130 0 npc 0 17"));
	}

	@Test
	public void moveModeClickPicksUpTheNpcAndTheNextClickMovesIt() {
		mc.serverState.npcs.add(new org.alredor.core.ServerState.ViewNpc(17, 121, 130));
		mgr.setCurrentMode(EditorMode.MOVE);
		LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 121, 130);
		LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 125, 132);
		assertEquals(java.util.Arrays.asList("removeloc 121 130 0 npc 0 17", "placenpc 17 1 60 125 132"), mc.sent);
		assertFalse(mgr.hasPickedUpEntity());
	}

	@Test
	public void undoingASelectionMoveRemovesTheNpcOnceAndPutsItBack() {
		mgr.getSelectionSet().clear();
		mgr.getSelectionSet().add(new EditorSelectionSet.SelectedEntity("NPC", 17, 121, 130, 0, null));
		EditorActionRunner.moveSelectionTo(mc, mgr, 125, 132);
		mc.sent.clear();
		EditorActionRunner.undo(mc, mgr);
		assertEquals(java.util.Arrays.asList("removeloc 125 132 0 npc 0 17", "placenpc 17 1 60 121 130"), mc.sent);
	}

	@Test
	public void clickOnTheSidePopoutScrollbarPagesTheList() {
		mgr.setEditorActive(true);
		mgr.openSidePopout(10, 10, EditorMode.OBJECT);
		// The list starts 58 below the popout top; the scrollbar column is 216 to 224 across.
		assertTrue(LandscapeEditorUI.getInstance().handleMouseClick(mc, 230, 218));
		assertEquals(10, mgr.getSidePopoutScrollOffset());
		mgr.closeSidePopout();
	}

	@Test
	public void elevationPreviewRaisesTheFootprintOverTheArchiveHeight() {
		int before = FloorAutoLevelSupport.sampleTile(mc, 121, 131).elev;
		mc.applyLocalElevationPreview(120, 130, 2, 5);
		assertEquals(before + 5, World.CUSTOM_ELEVATIONS.get(World.getTileKey(121, 131, 0)) & 0xFF);
	}

	@Test
	public void publishResultFromTheServerSetsTheEditorState() {
		mc.handleServerMessage("@gre@[PUBLISH ok] Landscape published.");
		assertEquals(UIEditorState.PUBLISHED, mgr.getUiState());
		mc.handleServerMessage("[PUBLISH fail] checksum mismatch");
		assertEquals(UIEditorState.FAILED_ROLLED_BACK, mgr.getUiState());
	}

	@Test
	public void liveWorldUpdateReplacesTheHeldSectorAtTheNextSafePoint() throws Exception {
		Sector s = new Sector();
		s.getTile(5, 5).groundOverlay = 9;
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("h0x52y52"));
			byte[] b = new byte[Sector.PACKED_SIZE];
			s.pack().get(b);
			z.write(b);
		}
		byte[] payload = zip.toByteArray();
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(payload)) {
			sha.append(String.format("%02x", b));
		}
		mc.onWorldUpdate(new LiveWorldUpdateManager.Announcement(1, 101, "tx-1", "LANDSCAPE", payload.length,
			sha.toString(), false, false, 0), payload);
		assertEquals("worldupdateack tx-1 WORLD_UPDATE_READY", mc.sent.get(mc.sent.size() - 1));

		mc.updateLandscape();
		assertEquals("worldupdateack tx-1 WORLD_UPDATE_COMMITTED", mc.sent.get(mc.sent.size() - 1));
		assertEquals(9, mc.world.getTile(101, 101).groundOverlay);

		// A gap in revisions asks for a resync instead.
		mc.onWorldUpdate(new LiveWorldUpdateManager.Announcement(1, 105, "tx-2", "LANDSCAPE", 0, "", false, false, 0), payload);
		assertEquals("worldupdateack tx-2 WORLD_UPDATE_RESYNC_REQUESTED", mc.sent.get(mc.sent.size() - 1));
	}

	@Test
	public void f11TogglesTheEditorForStaffOnlyAndCtrlKOpensThePalette() {
		ORSCharacter me = new ORSCharacter();
		mc.serverState.localPlayer = me;
		assertFalse(mc.handleEditorRawKey(mudclient.KEY_F11, false));
		assertFalse(mgr.isEditorActive());
		me.groupID = 1;
		assertTrue(mc.handleEditorRawKey(mudclient.KEY_F11, false));
		assertTrue(mgr.isEditorActive());
		// Opening without a support token asks the server for one; edit captures carry it.
		assertTrue(mc.sent.contains("support native"));
		assertTrue(mc.handleEditorRawKey(39, true));
		assertTrue(mgr.getCommandPalette().isOpen());
		assertTrue(mc.handleEditorRawKey(39, true));
		assertFalse(mgr.getCommandPalette().isOpen());
	}

	@Test
	public void multiSelectedEntitiesSaveAsAPrefabThatLoadsAndPastesBack() throws Exception {
		File home = Files.createTempDirectory("prefab-home").toFile();
		String realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			mgr.setEditorActive(true);
			mc.serverState.npcs.add(new org.alredor.core.ServerState.ViewNpc(17, 121, 130));
			mc.serverState.groundItems.add(new org.alredor.core.ServerState.GroundItem(10, 1, 123, 131));
			// The editor opens with the search field focused: its text names the prefab.
			for (char c : "hut\n".toCharArray()) {
				mc.handleEditorKey(c);
			}
			assertTrue(mc.handleEditorKey('m'));
			LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 121, 130);
			LandscapeEditorUI.getInstance().executePlacementAtWorld(mc, 123, 131);
			EditorActionRunner.runPaletteAction(mc, mgr, "action.saveprefab");
			assertTrue(new File(home, ".alredor/editor-prefabs/hut.json").isFile());

			// A new session: nothing copied, no name used yet.
			mgr.getClipboard().setEntityStamp(null);
			mgr.setPendingPrefabName(null);
			EditorActionRunner.runPaletteAction(mc, mgr, "action.loadprefab");
			assertEquals("hut", mgr.getPendingPrefabName());
			EditorActionRunner.pasteEntityStamp(mc, mgr, 200, 300);
			assertTrue(mc.sent.toString(), mc.sent.contains("placenpc 17 1 60 200 300"));
			assertTrue(mc.sent.toString(), mc.sent.contains("placeitem 10 1 60 202 301"));
		} finally {
			System.setProperty("user.home", realHome);
		}
	}
}
