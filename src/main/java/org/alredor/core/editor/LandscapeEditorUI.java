/*
 * Draws the in-game landscape editor panel each frame and turns mouse clicks and key presses into
 * editor state changes and server command strings. The draw method reads all its state from the
 * shared LandscapeEditorManager singleton and registers every clickable chip with an
 * EditorPanelLayout. handleMouseClick later hit-tests that same layout first, then falls back to
 * fixed panel-relative coordinate checks. So clicks only line up with what is on screen if draw
 * has run for the current panel position and mode. World clicks enter through
 * executePlacementAtWorld. It picks one action from the pending editor state and sends commands,
 * updates the local preview and records undo entries.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alredor.core.enumerations.MessageType;
import org.alredor.core.graphics.three.World;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.util.WorldEditCapture;

public final class LandscapeEditorUI {
   /**
    * Created eagerly when the class loads. The private constructor keeps it the only instance, so
    * the widget registry in layout is shared by every caller of draw, click and hover checks.
    */
   private static final LandscapeEditorUI INSTANCE = new LandscapeEditorUI();
   public static final int PANEL_W = 312;
   public static final int PANEL_H = 390;
   public static final int HEADER_H = 20;
   private static final int TAB_W = 74;
   private static final int TAB_STRIDE = 76;
   private static final int CTRL_BTN_W = 28;
   private static final int CTRL_BTN_H = 14;
   /**
    * Widget registry that draw refills each frame through begin, add and addChip. handleMouseClick
    * and isMouseOverList read back the rectangles recorded during the most recent draw.
    */
   private final EditorPanelLayout layout = new EditorPanelLayout();
   /** How far below local y 62, which the fixed click bands assume, draw put the page content. */
   private int contentShift;

   private LandscapeEditorUI() {
   }

   /**
    * Returns the single shared instance. It never returns null.
    */
   public static LandscapeEditorUI getInstance() {
      return INSTANCE;
   }

   /**
    * Width comes from EditorPanelLayout for the manager's current layout mode, so draw, hover and
    * click checks all agree on the same width.
    */
   private static int panelWidth(LandscapeEditorManager manager) {
      return EditorPanelLayout.panelWidthFor(manager.getLayoutMode());
   }

   /**
    * Base height depends on the layout mode, and NPC and ITEM get extra room for their spawn-timer
    * row. For example, TOUCH with NPC gives 430 + 22 = 452, and the other layout with ITEM gives
    * 390 + 16 = 406.
    */
   private static int panelHeight(LandscapeEditorManager manager) {
      int h = manager.getLayoutMode() == EditorLayoutMode.TOUCH ? 430 : PANEL_H;
      EditorMode mode = manager.getCurrentMode();
      if (mode == EditorMode.NPC || mode == EditorMode.ITEM) {
         h += manager.getLayoutMode() == EditorLayoutMode.TOUCH ? 22 : 16;
      }
      return h;
   }

   /**
    * Reports whether a point is over the open panel or its side popout. The panel counts as its
    * 20-pixel header strip when collapsed. Returns false whenever the editor is inactive.
    * drawPlacementPreview uses it to hide the cursor label over the UI.
    */
   public boolean isMouseOverPanel(int mouseX, int mouseY) {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      if (!manager.isEditorActive()) {
         return false;
      } else {
         int panelX = manager.getPanelX();
         int panelY = manager.getPanelY();
         int panelW = panelWidth(manager);
         // When collapsed, only the header strip counts, matching the 20-pixel box draw paints in
         // that state.
         int panelH = manager.isCollapsed() ? HEADER_H : panelHeight(manager);
         if (mouseX >= panelX && mouseX <= panelX + panelW && mouseY >= panelY && mouseY <= panelY + panelH) {
            return true;
         } else {
            // The popout test uses the raw popout position from the manager, not the
            // screen-clamped position that drawSidePopoutMenu paints at.
            if (manager.isSidePopoutVisible()) {
               int popX = manager.getSidePopoutX();
               int popY = manager.getSidePopoutY();
               if (mouseX >= popX && mouseX <= popX + 220 && mouseY >= popY && mouseY <= popY + 250) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Tells callers whether a point is over the scrolling catalog list, so wheel scrolling is
    * limited to lists. It needs the editor to be active and expanded.
    */
   public boolean isMouseOverList(int mouseX, int mouseY) {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      if (manager.isEditorActive() && !manager.isCollapsed()) {
         // The "catalog.list" rectangle recorded by the last draw is preferred. The fixed offsets
         // below are used only when draw has not yet registered that widget.
         EditorPanelLayout.Widget listW = this.layout.get("catalog.list");
         if (listW != null) {
            return listW.rect.contains(mouseX, mouseY);
         } else {
            int panelX = manager.getPanelX();
            int panelY = manager.getPanelY();
            int panelW = panelWidth(manager);
            int relY = mouseY - panelY;
            EditorMode mode = manager.getCurrentMode();
            // WALL and NPC use one fallback band and FLOOR uses a lower one because of its extra
            // tool rows. DOOR, OBJECT and ITEM share a third. Every other mode reports false.
            if (mode != EditorMode.WALL && mode != EditorMode.NPC) {
               if (mode == EditorMode.FLOOR) {
                  return mouseX >= panelX + 4 && mouseX <= panelX + panelW - 4 && relY >= 148 + 6 && relY <= 148 + 6 + 88;
               } else {
                  return (mode == EditorMode.DOOR || mode == EditorMode.OBJECT || mode == EditorMode.ITEM)
                     && mouseX >= panelX + 4
                     && mouseX <= panelX + panelW - 4
                     && relY >= 80 + 6
                     && relY <= 80 + 6 + 88;
               }
            } else {
               return mouseX >= panelX + 4 && mouseX <= panelX + panelW - 4 && relY >= 86 + 2 && relY <= 86 + 2 + 88;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Renders the whole editor for one frame when the editor is active and the client has a
    * surface. Order matters here. Drag updates are applied before the background is drawn, and
    * layout.begin runs before any widget is added. Mode-specific content, the cursor preview, the
    * footprint overlay and the side popout are drawn last.
    */
   public void draw(mudclient mc) {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      if (manager.isEditorActive()) {
         if (mc != null && mc.getSurface() != null) {
            // The tile inspector HUD is drawn before the panel, so the panel paints over it where
            // they overlap.
            if (manager.isShowTileHUD()) {
               this.drawTileInspectorHUD(mc, manager);
            }

            int mouseX = mc.getMouseX();
            int mouseY = mc.getMouseY();
            int screenW = mc.getGameWidth();
            int screenH = mc.getGameHeight();
            int panelX = manager.getPanelX();
            int panelY = manager.getPanelY();
            boolean collapsed = manager.isCollapsed();
            int panelW = panelWidth(manager);
            int panelH = collapsed ? HEADER_H : panelHeight(manager);
            EditorLayoutMode layout = manager.getLayoutMode();
            // While the header is being dragged, the new position is the mouse minus the grab
            // offset, clamped so the whole panel stays on screen. For example, with screenW 512,
            // panelW 312 and newX 300, panelX becomes min(200, 300) = 200. The clamped value is
            // written back to the manager, so later frames and clicks use it.
            if (manager.isDragging()) {
               int newX = mouseX - manager.getDragOffsetX();
               int newY = mouseY - manager.getDragOffsetY();
               panelX = Math.max(0, Math.min(screenW - panelW, newX));
               panelY = Math.max(0, Math.min(screenH - panelH, newY));
               manager.setPanelPosition(panelX, panelY);
            }

            // While the scrollbar thumb is held, the mouse position inside the track becomes a
            // ratio. For example, mouseY 43 pixels below trackY on an 86-pixel track gives 0.5. A
            // zero-height track is skipped so nothing divides by zero.
            if (manager.isScrollbarDragging()) {
               int trackY = manager.getScrollbarTrackY();
               int trackH = manager.getScrollbarTrackH();
               if (trackH > 0) {
                  float newRatio = (float)(mouseY - trackY) / (float)trackH;
                  manager.setScrollRatio(newRatio);
               }
            }

            // List dragging is driven from the frame loop, not from mouse-move events, so it
            // follows the cursor even between clicks.
            if (manager.isListDragging()) {
               manager.updateListDrag(mouseY);
            }

            mc.getSurface().drawBoxAlpha(panelX, panelY, panelW, panelH, 1121058, 235);
            mc.getSurface().drawBoxBorder(panelX, panelW, panelY, panelH, 16763904);
            // Starts a fresh layout pass for this frame at the current, possibly just-dragged,
            // panel position. Every add and addChip below records into this pass.
            this.layout.begin(panelX, panelY, panelY + 14, layout, panelW);
            // The status tag takes its colour from the UI state. Unsaved changes and published
            // each override the default markup, and any other state keeps the first prefix.
            String statusSuffix = "@yel@[" + manager.getUiState().getStatusText() + "]";
            if (manager.getUiState() == UIEditorState.UNSAVED_CHANGES) {
               statusSuffix = "@or1@[" + manager.getUiState().getStatusText() + "]";
            } else if (manager.getUiState() == UIEditorState.PUBLISHED) {
               statusSuffix = "@gre@[" + manager.getUiState().getStatusText() + "]";
            }

            mc.getSurface().drawColoredString(panelX + 6, panelY + 14, "@gre@BUILD " + statusSuffix, 1, 16777215, 0);
            // The collapse toggle sits 84 pixels from the right edge and is 24 wide. The close
            // button starts 56 from the right and is 50 wide. handleMouseClick's header fallback
            // checks these same offsets.
            int collX = panelX + panelW - 84;
            boolean collHover = mouseX >= collX && mouseX <= collX + 24 && mouseY >= panelY + 2 && mouseY <= panelY + 18;
            String toggleLabel = collapsed ? "@gre@[+]" : (collHover ? "@yel@[-]" : "@whi@[-]");
            mc.getSurface().drawColoredString(collX + 2, panelY + 14, toggleLabel, 1, 16777215, 0);
            // The header widgets are registered with the layout so the generic dispatcher handles
            // them before the legacy header coordinates are checked.
            this.layout.add("header.collapse", collX, panelY + 2, 24, 16, collapsed ? "[+]" : "[-]", true, false);
            int closeX = panelX + panelW - 56;
            boolean closeHover = mouseX >= closeX && mouseX <= closeX + 50 && mouseY >= panelY + 2 && mouseY <= panelY + 18;
            mc.getSurface()
               .drawColoredString(panelX + panelW - 54, panelY + 14, closeHover ? "@red@[Close]" : "@whi@[Close]", 1, 16777215, 0);
            this.layout.add("header.close", closeX, panelY + 2, 50, 16, "Close", true, false);
            // A collapsed panel draws only the header. Nothing below it is registered with the
            // layout, so body clicks fall through to the coordinate checks, which then return
            // false.
            if (!collapsed) {
               int modeY0 = panelY + 30;
               this.layout.setCursorY(modeY0);
               EditorMode currentMode = manager.getCurrentMode();
               // The ten modes are split into two rows of five chips. Each chip id is "mode." plus
               // the enum name, which dispatchLayoutWidgetClick turns back into an EditorMode with
               // valueOf.
               EditorMode[] modes = new EditorMode[]{EditorMode.MENU, EditorMode.WALL, EditorMode.DOOR, EditorMode.OBJECT, EditorMode.NPC};
               EditorMode[] modes2 = new EditorMode[]{EditorMode.FLOOR, EditorMode.ITEM, EditorMode.MOVE, EditorMode.REMOVE, EditorMode.PUBLISH};
               int tabW = this.layout.metrics().modeTabW;
               int stride = this.layout.metrics().modeTabStride;
               int chipH = this.layout.metrics().chipH;
               int tabX = panelX + 4;

               for (int i = 0; i < 5; i++) {
                  EditorMode mode = modes[i];
                  boolean sel = mode == currentMode;
                  EditorPanelLayout.Widget chip = this.layout.addChip("mode." + mode.name(), tabX, modeY0, tabW, mode.getDisplayName(), true, sel);
                  this.layout.drawChip(
                     mc, chip, mouseX, mouseY, 26163, 2241348, 65280, 8947848, 1381653
                  );
                  tabX += stride;
               }

               // Each row advances the cursor by the layout metrics' row height, so touch layout
               // spacing comes from EditorPanelLayout and not from fixed numbers.
               int modeY1 = modeY0 + this.layout.metrics().rowH;
               this.layout.setCursorY(modeY1);
               tabX = panelX + 4;

               for (int ix = 0; ix < 5; ix++) {
                  EditorMode mode = modes2[ix];
                  boolean sel = mode == currentMode;
                  EditorPanelLayout.Widget chip = this.layout.addChip("mode." + mode.name(), tabX, modeY1, tabW, mode.getDisplayName(), true, sel);
                  this.layout.drawChip(
                     mc, chip, mouseX, mouseY, 26163, 2241348, 65280, 8947848, 1381653
                  );
                  tabX += stride;
               }

               // Undo and Redo are registered as disabled when the history cannot move that way.
               // The dispatcher swallows clicks on disabled chips instead of letting them fall
               // through.
               int actionY = modeY1 + this.layout.metrics().rowH;
               this.layout.setCursorY(actionY);
               boolean canUndo = manager.getHistory().canUndo();
               boolean canRedo = manager.getHistory().canRedo();
               EditorPanelLayout.Widget undo = this.layout.addChip("global.undo", panelX + 6, actionY, 64, "Undo", canUndo, false);
               this.layout.drawChip(mc, undo, mouseX, mouseY, 1714714, 1714714, 8978278, 4473924, 1381653);
               EditorPanelLayout.Widget redo = this.layout.addChip("global.redo", panelX + 74, actionY, 64, "Redo", canRedo, false);
               this.layout.drawChip(mc, redo, mouseX, mouseY, 1710634, 1710634, 6728447, 4473924, 1381653);
               // Shows the undo and redo stack sizes, for example "u:3 r:1", followed by the label
               // of the next undo entry when there is one.
               String stats = "@whi@u:" + manager.getHistory().undoSize() + " r:" + manager.getHistory().redoSize();
               String peek = manager.getHistory().peekUndoLabel();
               if (peek != null) {
                  stats = stats + " @yel@" + peek;
               }

               mc.getSurface().drawColoredString(panelX + 144, actionY, stats, 1, 16777215, 0);
               // The layout chip shows the current layout mode's name and is drawn as selected
               // only for TOUCH. Clicking it cycles the mode through the manager.
               EditorPanelLayout.Widget layoutChip = this.layout
                  .addChip("global.layout", panelX + panelW - 6 - 66, actionY, 66, layout.getDisplayName(), true, layout == EditorLayoutMode.TOUCH);
               this.layout.drawChip(mc, layoutChip, mouseX, mouseY, 17510, 1710618, 56831, 6710886, 1381653);
               int contentY = actionY + this.layout.metrics().rowH;
               this.layout.setCursorY(contentY);
               this.contentShift = contentY - panelY - 62;
               // MENU, MOVE, REMOVE and PUBLISH each draw their own panel and skip the shared
               // catalog section below. MOVE and REMOVE also draw the cursor preview.
               if (currentMode == EditorMode.MENU) {
                  this.drawMenuPanel(mc, manager, mouseX, mouseY, contentY, panelX, panelY);
               } else if (currentMode == EditorMode.MOVE) {
                  this.drawMovePanel(mc, manager, mouseX, mouseY, contentY, panelX, panelY);
                  this.drawPlacementPreview(mc, manager, mouseX, mouseY, panelX, panelY);
               } else if (currentMode == EditorMode.REMOVE) {
                  this.drawRemovePanel(mc, manager, mouseX, mouseY, contentY, panelX, panelY);
                  this.drawPlacementPreview(mc, manager, mouseX, mouseY, panelX, panelY);
               } else if (currentMode == EditorMode.PUBLISH) {
                  this.drawPublishPanel(mc, manager, mouseX, mouseY, contentY, panelX, panelY);
               } else {
                  // TOOLS returns straight after its panel and preview. The search box, catalog,
                  // footprint overlay and side popout are not drawn for it this frame.
                  if (currentMode == EditorMode.TOOLS) {
                     this.drawToolsPanel(mc, manager, mouseX, mouseY, contentY, panelX, panelY);
                     this.drawPlacementPreview(mc, manager, mouseX, mouseY, panelX, panelY);
                     return;
                  }

                  // WALL and NPC add one row of category filter chips. Their ids carry the enum
                  // name after "wall.cat." or "npc.cat." so the dispatcher can rebuild the
                  // category value.
                  if (currentMode == EditorMode.WALL) {
                     WallCategory wallCat = manager.getWallCategory();
                     EditorPanelLayout.Widget wa = this.layout.addChip("wall.cat.ALL", panelX + 6, contentY, 74, "All Walls", true, wallCat == WallCategory.ALL);
                     this.layout.drawChip(mc, wa, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     EditorPanelLayout.Widget wb = this.layout
                        .addChip("wall.cat.BOUNDARY", panelX + 84, contentY, 110, "Boundary (Door)", true, wallCat == WallCategory.BOUNDARY);
                     this.layout.drawChip(mc, wb, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     EditorPanelLayout.Widget wc = this.layout
                        .addChip("wall.cat.SCENERY", panelX + 198, contentY, 106, "Scenery (Obj)", true, wallCat == WallCategory.SCENERY);
                     this.layout.drawChip(mc, wc, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     contentY += this.layout.metrics().rowH;
                     this.layout.setCursorY(contentY);
                  } else if (currentMode == EditorMode.NPC) {
                     NpcCategory npcCat = manager.getNpcCategory();
                     EditorPanelLayout.Widget na = this.layout.addChip("npc.cat.ALL", panelX + 6, contentY, 74, "All NPCs", true, npcCat == NpcCategory.ALL);
                     this.layout.drawChip(mc, na, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     EditorPanelLayout.Widget nb = this.layout
                        .addChip("npc.cat.CHARACTERS", panelX + 84, contentY, 110, "Characters", true, npcCat == NpcCategory.CHARACTERS);
                     this.layout.drawChip(mc, nb, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     EditorPanelLayout.Widget nm = this.layout
                        .addChip("npc.cat.MONSTERS", panelX + 198, contentY, 106, "Monsters", true, npcCat == NpcCategory.MONSTERS);
                     this.layout.drawChip(mc, nm, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     contentY += this.layout.metrics().rowH;
                     this.layout.setCursorY(contentY);
                  } else if (currentMode == EditorMode.FLOOR) {
                     mc.getSurface().drawColoredString(panelX + 6, contentY, "@yel@Tool:", 1, 16777215, 0);
                     String[] floorTools = new String[]{"Paint", "Raise", "Lower", "Flat", "Smooth"};
                     int toolX = panelX + 6 + 36;

                     // The tool index matches the manager's elevation mode: 0 Paint, 1 Raise, 2
                     // Lower, 3 Flat, 4 Smooth. sendElevationCommand maps 1 to 4 onto command
                     // verbs.
                     for (int ix = 0; ix < 5; ix++) {
                        boolean sel = manager.getElevationMode() == ix;
                        EditorPanelLayout.Widget fw = this.layout.addChip("floor.tool." + ix, toolX, contentY, 50, floorTools[ix], true, sel);
                        this.layout.drawChip(mc, fw, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                        toolX += 52;
                     }

                     int elevY = contentY + this.layout.metrics().rowH;
                     this.layout.setCursorY(elevY);
                     mc.getSurface().drawColoredString(panelX + 6, elevY, "@yel@Elev:", 1, 16777215, 0);
                     EditorPanelLayout.Widget ef = this.layout.addChip("floor.elev.minus", panelX + 48, elevY, 28, "[-]", true, false);
                     this.layout.drawChip(mc, ef, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     mc.getSurface().drawColoredString(panelX + 80, elevY, "@whi@" + manager.getElevationDelta(), 1, 16777215, 0);
                     ef = this.layout.addChip("floor.elev.plus", panelX + 100, elevY, 28, "[+]", true, false);
                     this.layout.drawChip(mc, ef, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     mc.getSurface().drawColoredString(panelX + 136, elevY, "@yel@Brush:", 1, 16777215, 0);
                     // Brush chips carry the odd sizes 1 to 9 in their ids, so the brush stays
                     // centred on the clicked tile when half = size / 2 is used later.
                     int[] sizes = new int[]{1, 3, 5, 7, 9};
                     // The local stride variable is reused here for the brush chip width, wider in
                     // TOUCH layout, with a 3-pixel gap between chips.
                     stride = layout == EditorLayoutMode.TOUCH ? 28 : 22;
                     int sx = panelX + 176;

                     for (int ixx = 0; ixx < 5; ixx++) {
                        boolean sel = manager.getBrushSize() == sizes[ixx];
                        EditorPanelLayout.Widget bw = this.layout.addChip("floor.brush." + sizes[ixx], sx, elevY, stride, String.valueOf(sizes[ixx]), true, sel);
                        this.layout.drawChip(mc, bw, mouseX, mouseY, 17493, 1710618, 65535, 6710886, 1381653);
                        sx += stride + 3;
                     }

                     int alY = elevY + this.layout.metrics().rowH;
                     this.layout.setCursorY(alY);
                     boolean alOn = manager.isAutoLevelEnabled();
                     EditorPanelLayout.Widget toggle = this.layout.addChip("floor.autolvl", panelX + 6, alY, 64, "AutoLvl", true, alOn);
                     this.layout.drawChip(mc, toggle, mouseX, mouseY, 17510, 1710618, 56831, 6710886, 1381653);
                     // The size chips highlight only at exactly 10 or 20, so any other auto-level
                     // size leaves both unselected.
                     boolean s10 = manager.getAutoLevelSize() == 10;
                     boolean s20 = manager.getAutoLevelSize() == 20;
                     EditorPanelLayout.Widget s10w = this.layout.addChip("floor.al.size.10", panelX + 74, alY, 48, "10x10", true, s10);
                     this.layout.drawChip(mc, s10w, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     EditorPanelLayout.Widget s20w = this.layout.addChip("floor.al.size.20", panelX + 126, alY, 48, "20x20", true, s20);
                     this.layout.drawChip(mc, s20w, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     // A locked target height is shown as its low eight bits. Without a lock the
                     // stroke samples a height when it is applied, so the label reads "auto".
                     String hLabel = manager.isAutoLevelHeightLocked()
                        ? "@yel@H:@whi@" + (manager.getAutoLevelTargetHeight() & 255)
                        : "@yel@H:@cya@auto";
                     mc.getSurface().drawColoredString(panelX + 180, alY, hLabel, 1, 16777215, 0);
                     boolean pick = manager.isAutoLevelPickHeightPending();
                     EditorPanelLayout.Widget pickW = this.layout.addChip("floor.al.pick", panelX + 236, alY, 36, "Pick", true, pick);
                     this.layout.drawChip(mc, pickW, mouseX, mouseY, 6702080, 1710618, 16755200, 6710886, 1381653);
                     EditorPanelLayout.Widget clrW = this.layout.addChip("floor.al.clr", panelX + 276, alY, 30, "Clr", true, false);
                     this.layout.drawChip(mc, clrW, mouseX, mouseY, 4465186, 1710618, 6710886, 6710886, 1381653);
                     int alModeY = alY + this.layout.metrics().rowH;
                     this.layout.setCursorY(alModeY);
                     boolean repairOnly = manager.getAutoLevelPaintMode() == AutoLevelPaintMode.REPAIR_ONLY;
                     EditorPanelLayout.Widget ro = this.layout.addChip("floor.al.mode.repair", panelX + 6, alModeY, 100, "Repair Only", true, repairOnly);
                     this.layout.drawChip(mc, ro, mouseX, mouseY, 17510, 1710618, 56831, 6710886, 1381653);
                     EditorPanelLayout.Widget pr = this.layout
                        .addChip("floor.al.mode.paint", panelX + 6 + 104, alModeY, 110, "Paint+Repair", true, !repairOnly);
                     this.layout.drawChip(mc, pr, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
                     int paletteY = alModeY + this.layout.metrics().rowH;
                     this.layout.setCursorY(paletteY);
                     // The palette toolbar is drawn by fixed offsets, then registered as one wide
                     // widget. The dispatcher passes the panel-relative x to
                     // handleFloorPaletteToolbarClick, which picks the sub-button.
                     drawFloorPaletteToolbar(mc, manager, panelX, paletteY, mouseX, mouseY);
                     this.layout
                        .add("floor.palette", panelX + 6, paletteY - 11, panelW - 12, chipH, "palette", true, false);
                     contentY = paletteY + this.layout.metrics().rowH;
                     this.layout.setCursorY(contentY);
                  }

                  // The search box spans the panel width less 62. The Clear button sits in the
                  // last 50 pixels. Both hover tests use the text baseline convention of 11 above
                  // and 3 below contentY.
                  boolean searchFocused = manager.isSearchFocused();
                  String filter = manager.getSearchFilter();
                  int searchW = panelW - 62;
                  boolean fHover = mouseX >= panelX + 6 && mouseX <= panelX + 6 + searchW && mouseY >= contentY - 11 && mouseY <= contentY + 3;
                  int clearX = panelX + panelW - 50;
                  boolean clrHover = mouseX >= clearX && mouseX <= clearX + 42 && mouseY >= contentY - 11 && mouseY <= contentY + 3;
                  mc.getSurface()
                     .drawBoxAlpha(panelX + 6, contentY - 11, searchW, 14, searchFocused ? 664115 : 1710618, 255);
                  mc.getSurface().drawBoxBorder(panelX + 6, searchW, contentY - 11, 14, searchFocused ? 65535 : (fHover ? 16776960 : 6710886));
                  // An empty filter shows a placeholder, and a focused box gets a trailing caret.
                  String label = "@yel@Find: @whi@"
                     + (filter.isEmpty() ? "(type to search)" : filter)
                     + (searchFocused ? "@cya@|" : "");
                  mc.getSurface().drawColoredString(panelX + 6 + 3, contentY, label, 1, 16777215, 0);
                  this.layout.add("search.box", panelX + 6, contentY - 11, searchW, 14, "search", true, searchFocused);
                  mc.getSurface()
                     .drawBoxAlpha(clearX, contentY - 11, 42, 14, clrHover ? 4465186 : 2763306, 255);
                  mc.getSurface().drawBoxBorder(clearX, 42, contentY - 11, 14, clrHover ? 16733525 : 8947848);
                  mc.getSurface()
                     .drawColoredString(panelX + panelW - 47, contentY, clrHover ? "@red@[Clear]" : "@whi@[Clear]", 1, 16777215, 0);
                  this.layout.add("search.clear", clearX, contentY - 11, 42, 14, "Clear", true, false);
                  int listY = contentY + this.layout.metrics().rowH;
                  this.layout.setCursorY(listY);
                  // The catalog shows at most six rows of 14 pixels in an 86-pixel box. The box is
                  // 24 narrower than the panel, leaving room on the right for the scrollbar.
                  List<EditorCatalogEntry> entries = manager.getFilteredEntries();
                  int totalCount = entries.size();
                  int scrollOffset = manager.getScrollOffset();
                  int listInnerW = panelW - 12 - 12;
                  mc.getSurface()
                     .drawBoxAlpha(
                        panelX + 6, listY - 11, listInnerW, 86, 527376, 255
                     );
                  mc.getSurface().drawBoxBorder(panelX + 6, listInnerW, listY - 11, 86, 4478310);
                  this.layout.add("catalog.list", panelX + 6, listY - 11, listInnerW, 86, "list", true, false);

                  // Rows are taken from scrollOffset onward. Slots past the end of the filtered
                  // list are left blank, so a short or empty list draws no rows.
                  for (int i = 0; i < 6; i++) {
                     int idx = scrollOffset + i;
                     if (idx < totalCount) {
                        EditorCatalogEntry entry = entries.get(idx);
                        // The selected row is matched by entry id against the manager's selected
                        // id, so it is highlighted only while it is scrolled into view.
                        boolean isSelected = entry.getId() == manager.getSelectedId();
                        int iy = listY + i * 14;
                        boolean hover = mouseX >= panelX + 6 && mouseX <= panelX + 6 + listInnerW && mouseY >= iy - 11 && mouseY <= iy + 3;
                        if (isSelected) {
                           mc.getSurface().drawBoxAlpha(panelX + 7, iy - 11, panelW - 26, 13, 17442, 255);
                        } else if (hover) {
                           mc.getSurface().drawBoxAlpha(panelX + 7, iy - 11, panelW - 26, 13, 2241348, 255);
                        }

                        boolean fav = false;

                        // A failing favourites lookup must not break the frame, so any exception
                        // just leaves the row unstarred.
                        try {
                           fav = EditorPaletteStore.getInstance().isFavorite(manager.getCurrentMode(), entry.getId());
                        } catch (Exception ignore) {
                           fav = false;
                        }

                        // Each row reads as a marker, an optional star, the bracketed id and the
                        // name, with the detail text in parentheses when present.
                        String prefix = isSelected ? "@gre@-> " : (hover ? "@yel@   " : "@whi@   ");
                        String star = fav ? "@yel@* " : "  ";
                        String rowLabel = star + "[" + entry.getId() + "] " + entry.getName();
                        if (entry.getDetailInfo() != null && !entry.getDetailInfo().isEmpty()) {
                           rowLabel = rowLabel + " @or1@(" + entry.getDetailInfo() + ")";
                        }

                        mc.getSurface().drawColoredString(panelX + 8, iy, prefix + rowLabel, 1, 16777215, 0);
                     }
                  }

                  int scrollBtnW = 8;
                  int scrollBtnX = panelX + panelW - 14;
                  mc.getSurface().drawBoxAlpha(scrollBtnX, listY - 11, scrollBtnW, 86, 1710618, 255);
                  mc.getSurface().drawBoxBorder(scrollBtnX, scrollBtnW, listY - 11, 86, 5592405);
                  // The thumb is drawn only when there are more than the six visible rows. Its
                  // height is 516 / total, which is six rows' share of the 86-pixel track, never
                  // less than 14. For example, 30 entries give 17, and offset 12 of a possible 24
                  // puts the thumb 34 pixels down.
                  if (totalCount > 6) {
                     int thumbH = Math.max(14, 516 / totalCount);
                     int thumbY = listY - 11 + (int)((float)scrollOffset / (float)(totalCount - 6) * (float)(86 - thumbH));
                     boolean thumbHover = mouseX >= scrollBtnX && mouseX <= scrollBtnX + scrollBtnW && mouseY >= thumbY && mouseY <= thumbY + thumbH;
                     int thumbColor = manager.isScrollbarDragging() ? 43605 : (thumbHover ? 8956416 : 6710886);
                     mc.getSurface().drawBoxAlpha(scrollBtnX + 1, thumbY, scrollBtnW - 2, thumbH, thumbColor, 255);
                     mc.getSurface().drawBoxBorder(scrollBtnX + 1, scrollBtnW - 2, thumbY, thumbH, 16777215);
                  }

                  // The controls start 4 pixels below the list. Rotation is shown only for WALL,
                  // DOOR and OBJECT and pushes the rest down by 15, which handleMouseClick
                  // mirrors.
                  int controlY = listY + 86 + 4;
                  if (currentMode == EditorMode.WALL || currentMode == EditorMode.DOOR || currentMode == EditorMode.OBJECT) {
                     mc.getSurface().drawColoredString(panelX + 6, controlY, "@yel@Rotation:", 1, 16777215, 0);
                     drawCtrlButton(mc, panelX + 6 + 64, controlY, "[<]", mouseX, mouseY);
                     mc.getSurface()
                        .drawColoredString(panelX + 6 + 64 + 34, controlY, "@whi@" + manager.getDirectionLabel(), 1, 16777215, 0);
                     drawCtrlButton(mc, panelX + 220, controlY, "[>]", mouseX, mouseY);
                     controlY += 15;
                  }

                  // The selected label adds the entry's detail text in brackets only when a
                  // selected entry exists and has non-empty detail.
                  EditorCatalogEntry selected = manager.getSelectedEntry();
                  String selLabel = "@gre@Selected: @whi@" + manager.getSelectedName();
                  if (selected != null && selected.getDetailInfo() != null && !selected.getDetailInfo().isEmpty()) {
                     selLabel = selLabel + " @yel@[" + selected.getDetailInfo() + "]";
                  }

                  mc.getSurface().drawColoredString(panelX + 6, controlY, selLabel, 1, 16777215, 0);
                  controlY += 15;
                  // NPC gets radius and quantity steppers plus a spawn-timer row. ITEM gets an
                  // amount stepper plus the timer row. Those extra rows are why panelHeight grows
                  // for these two modes.
                  if (currentMode == EditorMode.NPC) {
                     mc.getSurface().drawColoredString(panelX + 6, controlY, "@yel@Radius:", 1, 16777215, 0);
                     EditorPanelLayout.Widget r = this.layout.addChip("npc.radius.minus", panelX + 6 + 50, controlY, 28, "[-]", true, false);
                     this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     mc.getSurface().drawColoredString(panelX + 6 + 82, controlY, "@whi@" + manager.getNpcRadius(), 1, 16777215, 0);
                     r = this.layout.addChip("npc.radius.plus", panelX + 6 + 102, controlY, 28, "[+]", true, false);
                     this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     mc.getSurface().drawColoredString(panelX + 144, controlY, "@yel@Qty:", 1, 16777215, 0);
                     r = this.layout.addChip("npc.qty.minus", panelX + 6 + 170, controlY, 28, "[-]", true, false);
                     this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     mc.getSurface().drawColoredString(panelX + 6 + 202, controlY, "@whi@" + manager.getSpawnAmount(), 1, 16777215, 0);
                     r = this.layout.addChip("npc.qty.plus", panelX + 6 + 222, controlY, 28, "[+]", true, false);
                     this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     // The timer row sits one layout row below the steppers. Its chip ids are
                     // prefixed "npc" or "item" so the dispatcher can tell them apart.
                     int timerY = controlY + this.layout.metrics().rowH;
                     this.layout.setCursorY(timerY);
                     drawSpawnTimerControls(mc, manager, panelX, timerY, mouseX, mouseY, panelW, "npc");
                  } else if (currentMode == EditorMode.ITEM) {
                     mc.getSurface().drawColoredString(panelX + 6, controlY, "@yel@Amount:", 1, 16777215, 0);
                     EditorPanelLayout.Widget r = this.layout.addChip("item.qty.minus", panelX + 6 + 56, controlY, 28, "[-]", true, false);
                     this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     mc.getSurface().drawColoredString(panelX + 6 + 88, controlY, "@whi@" + manager.getSpawnAmount(), 1, 16777215, 0);
                     r = this.layout.addChip("item.qty.plus", panelX + 6 + 108, controlY, 28, "[+]", true, false);
                     this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
                     int timerY = controlY + this.layout.metrics().rowH;
                     this.layout.setCursorY(timerY);
                     drawSpawnTimerControls(mc, manager, panelX, timerY, mouseX, mouseY, panelW, "item");
                  } else if (currentMode == EditorMode.FLOOR) {
                     // The FLOOR hint follows the same priority as executePlacementAtWorld:
                     // eyedropper, rectangle selection, paste, paint, then elevation. It shows
                     // what the next world click will do.
                     String msg;
                     if (manager.isEyedropperActive()) {
                        msg = "@cya@Eyedropper: click a tile to sample (I / Esc).";
                     } else if (manager.getSelectionMode() == SelectionMode.RECTANGLE) {
                        msg = manager.getClipboard().isAwaitingSecondCorner()
                           ? "@cya@Stamp: click opposite corner to copy."
                           : "@cya@Stamp: click first corner (C). Esc cancels.";
                     } else if (manager.getClipboard().isPasteMode()) {
                        msg = "@gre@Paste stamp: click origin tile (V / Esc).";
                     } else if (manager.isFloorPaintMode()) {
                        // A selected id of -1 means natural grass. Ids the manager reports as
                        // ground-texture paints get a different hint from ordinary floor ids.
                        int selId = manager.getSelectedId();
                        msg = selId == -1
                           ? "@gre@Grass: left-click paints Natural Grass (clear overlay)."
                           : (
                              LandscapeEditorManager.isGroundTexturePaintId(selId)
                                 ? "@gre@Grass underlay: paints groundTexture + clears overlay."
                                 : "@whi@Left-click world to paint floor tile. G=grass F=fav"
                           );
                     } else {
                        msg = "@cya@Left-click world to " + manager.getFloorToolLabel() + " elevation.";
                     }

                     mc.getSurface().drawColoredString(panelX + 6, controlY, msg, 1, 16777215, 0);
                  } else {
                     // The remaining modes draw unregistered quantity buttons and a Place At
                     // Player button. handleMouseClick finds these by local offsets, 34, 86 and
                     // 124 from the panel edge plus 6.
                     mc.getSurface().drawColoredString(panelX + 6, controlY, "@yel@Qty:", 1, 16777215, 0);
                     drawCtrlButton(mc, panelX + 6 + 34, controlY, "[-]", mouseX, mouseY);
                     mc.getSurface().drawColoredString(panelX + 6 + 66, controlY, "@whi@" + manager.getSpawnAmount(), 1, 16777215, 0);
                     drawCtrlButton(mc, panelX + 6 + 86, controlY, "[+]", mouseX, mouseY);
                     int btnX = panelX + 6 + 124;
                     int btnY = controlY - 11;
                     int btnW = 170;
                     int btnH = 14;
                     boolean placeHover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
                     mc.getSurface().drawBoxAlpha(btnX, btnY, btnW, btnH, placeHover ? 2250035 : 1714714, 255);
                     mc.getSurface().drawBoxBorder(btnX, btnW, btnY, btnH, placeHover ? 65416 : 6719590);
                     mc.getSurface()
                        .drawColoredString(panelX + 6 + 132, controlY, placeHover ? "@gre@[Place At Player]" : "@whi@[Place At Player]", 1, 16777215, 0);
                  }

                  // The preview and footprint overlay are drawn after the panel so they sit on
                  // top. The popout is drawn last so it covers both.
                  this.drawPlacementPreview(mc, manager, mouseX, mouseY, panelX, panelY);
                  EditorFootprintOverlay.draw(mc, manager, mouseX, mouseY);
                  if (manager.isSidePopoutVisible()) {
                     this.drawSidePopoutMenu(mc, manager);
                  }
               }
            }
         }
      }
   }

   /**
    * Draws a four-line inspector box anchored 100 pixels above the bottom of the game area. It
    * shows the player's tile, plane, sector, tile source and stored tile values.
    */
   private void drawTileInspectorHUD(mudclient mc, LandscapeEditorManager manager) {
      int screenH = mc.getGameHeight();
      int hudY = screenH - 100;
      mc.getSurface().drawBoxAlpha(10, hudY, 360, 76, 0, 200);
      mc.getSurface().drawBoxBorder(10, 360, hudY, 76, 65280);
      int px = mc.getOurPlayerWorldX();
      int pz = mc.getOurPlayerWorldZ();
      // World Z is split into a plane and a plane-local Z before the sector and in-sector tile
      // values are derived. So sector Y and local Y come from the plane-local value, while X is
      // used directly.
      int plane = CoordinateContract.toPlane(pz);
      int localZ = CoordinateContract.toPlaneLocalZ(pz, plane);
      int sectorX = CoordinateContract.toSectorX(px);
      int sectorY = CoordinateContract.toSectorY(localZ);
      int localX = CoordinateContract.toTileXWithinSector(px);
      int localZInSec = CoordinateContract.toTileYWithinSector(localZ);
      // The provenance label defaults to "[Default]". It changes only when the service reports the
      // CUSTOM or AUTHENTIC source.
      SectorSource src = LandscapeEditorService.getInstance().getTileProvenance(px, pz);
      String srcLabel = "@whi@[Default]";
      if (src == SectorSource.CUSTOM) {
         srcLabel = "@gre@[Custom]";
      } else if (src == SectorSource.AUTHENTIC) {
         srcLabel = "@cya@[Authentic]";
      }

      String secName = CoordinateContract.toSectorName(plane, sectorX, sectorY);
      // A null snapshot leaves the red "unavailable" text in place of the tile stats line.
      String tileStats = "@red@Tile data unavailable";
      LandscapeEditorService.EditorTileSnapshot snapshot = LandscapeEditorService.getInstance().getTileSnapshot(px, pz);
      if (snapshot != null) {
         tileStats = "@yel@Elev:@whi@"
            + snapshot.getGroundElevation()
            + " @yel@Tex:@whi@"
            + snapshot.getGroundTexture()
            + " @yel@Over:@whi@"
            + snapshot.getGroundOverlay()
            + " @yel@Roof:@whi@"
            + snapshot.getRoofTile()
            + " @yel@Walls:@whi@("
            + snapshot.getHorizontalWallVal()
            + ","
            + snapshot.getVerticalWallVal()
            + ","
            + snapshot.getDiagonalWallsVal()
            + ")";
      }

      mc.getSurface()
         .drawColoredString(
            16,
            screenH - 86,
            "@gre@Tile Inspector: @whi@(" + px + ", " + pz + ")  @yel@Plane: @whi@" + plane + "  " + srcLabel,
            1,
            16777215,
            0
         );
      mc.getSurface()
         .drawColoredString(
            16,
            screenH - 70,
            "@gre@Sector: @whi@" + secName + "  @yel@Local: @whi@(" + localX + ", " + localZInSec + ")",
            1,
            16777215,
            0
         );
      mc.getSurface().drawColoredString(16, screenH - 54, tileStats, 1, 16777215, 0);
      mc.getSurface()
         .drawColoredString(
            16,
            screenH - 38,
            "@gre@Active Mode: @cya@" + manager.getCurrentMode().getDisplayName() + "  @whi@[F11 Toggle Editor]",
            1,
            16777215,
            0
         );
   }

   /**
    * Paints the spawn palette popout at its position clamped onto the screen. handleMouseClick
    * repeats that clamp so clicks match what is painted. Does nothing while the popout is hidden.
    */
   public void drawSidePopoutMenu(mudclient mc, LandscapeEditorManager manager) {
      if (manager.isSidePopoutVisible()) {
         int px = manager.getSidePopoutX();
         int py = manager.getSidePopoutY();
         int mouseX = mc.getMouseX();
         int mouseY = mc.getMouseY();
         int screenW = mc.getGameWidth();
         int screenH = mc.getGameHeight();
         int popW = 230;
         int popH = 260;
         // The popout is clamped to 230 by 260 so it stays fully visible. For example, on a
         // 512-wide screen an x of 400 becomes 282.
         int clampX = Math.max(0, Math.min(screenW - popW, px));
         int clampY = Math.max(0, Math.min(screenH - popH, py));
         mc.getSurface().drawBoxAlpha(clampX, clampY, 230, 260, 1121316, 245);
         mc.getSurface().drawBoxBorder(clampX, 230, clampY, 260, 52479);
         mc.getSurface().drawColoredString(clampX + 6, clampY + 14, "@gre@SPAWN PALETTE", 1, 16777215, 0);
         // The close [X] box covers the last 20 to 4 pixels of the popout width and the top strip,
         // the same band handleMouseClick checks.
         boolean closeHover = mouseX >= clampX + 230 - 20 && mouseX <= clampX + 230 - 4 && mouseY >= clampY + 2 && mouseY <= clampY + 16;
         mc.getSurface().drawColoredString(clampX + 230 - 18, clampY + 14, closeHover ? "@red@[X]" : "@whi@[X]", 1, 16777215, 0);
         int tabY = clampY + 20;
         boolean npcTabOn = manager.getSidePopoutMode() == EditorMode.NPC;
         boolean objTabOn = manager.getSidePopoutMode() == EditorMode.OBJECT;
         boolean npcHover = mouseX >= clampX + 4 && mouseX <= clampX + 110 && mouseY >= tabY && mouseY <= tabY + 16;
         mc.getSurface().drawBoxAlpha(clampX + 4, tabY, 106, 16, npcTabOn ? 26163 : (npcHover ? 3359829 : 2241348), 255);
         mc.getSurface().drawBoxBorder(clampX + 4, 106, tabY, 16, npcTabOn ? 65280 : 8947848);
         mc.getSurface().drawColoredString(clampX + 10, clampY + 32, (npcTabOn ? "@gre@" : "@whi@") + "NPC Spawns", 1, 16777215, 0);
         boolean objHover = mouseX >= clampX + 4 + 110 && mouseX <= clampX + 4 + 216 && mouseY >= tabY && mouseY <= tabY + 16;
         mc.getSurface()
            .drawBoxAlpha(clampX + 4 + 110, tabY, 106, 16, objTabOn ? 26163 : (objHover ? 3359829 : 2241348), 255);
         mc.getSurface().drawBoxBorder(clampX + 4 + 110, 106, tabY, 16, objTabOn ? 65280 : 8947848);
         mc.getSurface().drawColoredString(clampX + 4 + 116, clampY + 32, (objTabOn ? "@gre@" : "@whi@") + "Objects", 1, 16777215, 0);
         int filterY = clampY + 40;
         // The NPC tab adds a Characters/Monsters filter row. That pushes the search line and list
         // down 18 pixels, and the click handler applies the same shift.
         if (npcTabOn) {
            NpcCategory sub = manager.getSidePopoutNpcCategory();
            boolean charOn = sub == NpcCategory.CHARACTERS;
            boolean monOn = sub == NpcCategory.MONSTERS;
            boolean charHover = mouseX >= clampX + 4 && mouseX <= clampX + 4 + 106 && mouseY >= filterY && mouseY <= filterY + 14;
            mc.getSurface().drawBoxAlpha(clampX + 4, filterY, 106, 14, charOn ? 21879 : (charHover ? 3359829 : 1582128), 255);
            mc.getSurface().drawBoxBorder(clampX + 4, 106, filterY, 14, charOn ? 52479 : 6710886);
            mc.getSurface().drawColoredString(clampX + 4 + 4, filterY + 11, (charOn ? "@cya@" : "@whi@") + "Characters", 1, 16777215, 0);
            boolean monHover = mouseX >= clampX + 4 + 110 && mouseX <= clampX + 4 + 216 && mouseY >= filterY && mouseY <= filterY + 14;
            mc.getSurface()
               .drawBoxAlpha(clampX + 4 + 110, filterY, 106, 14, monOn ? 6693376 : (monHover ? 5583650 : 1582128), 255);
            mc.getSurface().drawBoxBorder(clampX + 4 + 110, 106, filterY, 14, monOn ? 16737792 : 6710886);
            mc.getSurface().drawColoredString(clampX + 4 + 114, filterY + 11, (monOn ? "@or1@" : "@whi@") + "Monsters", 1, 16777215, 0);
            filterY += 18;
         }

         mc.getSurface().drawBoxAlpha(clampX + 4, filterY, 222, 14, 659477, 255);
         mc.getSurface().drawBoxBorder(clampX + 4, 222, filterY, 14, 5592405);
         // The popout search text is only displayed here. An empty value shows the "Search..."
         // placeholder.
         String searchText = manager.getSidePopoutSearch().isEmpty() ? "@whi@Search..." : "@yel@" + manager.getSidePopoutSearch();
         mc.getSurface().drawColoredString(clampX + 4 + 4, filterY + 11, searchText, 1, 16777215, 0);
         // The list shows up to ten 16-pixel rows in a 160-pixel box and stops at the end of the
         // entries.
         int listY = filterY + 18;
         List<EditorCatalogEntry> entries = manager.getSidePopoutEntries();
         int scrollOffset = manager.getSidePopoutScrollOffset();
         int totalCount = entries.size();
         mc.getSurface().drawBoxAlpha(clampX + 4, listY, 222, 160, 857114, 255);
         mc.getSurface().drawBoxBorder(clampX + 4, 222, listY, 160, 3359829);

         for (int i = 0; i < 10; i++) {
            int idx = scrollOffset + i;
            if (idx >= totalCount) {
               break;
            }

            EditorCatalogEntry entry = entries.get(idx);
            int iy = listY + i * 16;
            boolean hover = mouseX >= clampX + 4 && mouseX <= clampX + 4 + 210 && mouseY >= iy && mouseY < iy + 16;
            // A row is marked selected only when its id matches and the editor's current mode
            // equals the popout's mode. The same id in a different catalog is not highlighted.
            boolean sel = manager.getSelectedId() == entry.getId() && manager.getCurrentMode() == manager.getSidePopoutMode();
            if (sel) {
               mc.getSurface().drawBoxAlpha(clampX + 4 + 1, iy + 1, 208, 14, 17442, 255);
            } else if (hover) {
               mc.getSurface().drawBoxAlpha(clampX + 4 + 1, iy + 1, 208, 14, 2241348, 255);
            }

            String name = entry.getName();
            // Names over 22 characters are cut to 20 and end with "..", so the trailing "#id" fits
            // in the row.
            if (name.length() > 22) {
               name = name.substring(0, 20) + "..";
            }

            mc.getSurface()
               .drawColoredString(
                  clampX + 4 + 4,
                  iy + 12,
                  (sel ? "@gre@" : (hover ? "@yel@" : "@whi@")) + name + " @cya@#" + entry.getId(),
                  1,
                  16777215,
                  0
               );
         }

         // The thumb is sized by the visible share of ten rows with a 12-pixel minimum. For
         // example, 25 entries give 0.4 × 160 = 64. Offset 5 of a maximum 15 puts it (160 − 64) /
         // 3 = 32 pixels down.
         if (totalCount > 10) {
            int scrollW = 8;
            int scrollX = clampX + 216;
            int listH = 160;
            mc.getSurface().drawBoxAlpha(scrollX, listY, scrollW, 160, 1713456, 255);
            float ratio = (float)10 / (float)totalCount;
            int thumbH = Math.max(12, (int)((float)listH * ratio));
            float maxScroll = (float)(totalCount - 10);
            // The maxScroll check guards the division, though this branch already needs more than
            // ten entries.
            float scrollRatio = maxScroll > 0.0F ? (float)scrollOffset / maxScroll : 0.0F;
            int thumbY = listY + (int)((float)(listH - thumbH) * scrollRatio);
            mc.getSurface().drawBoxAlpha(scrollX, thumbY, scrollW, thumbH, 52479, 255);
         }
      }
   }

   /**
    * Draws the menu page: a row of four plane buttons and one row per primary mode with its help
    * line. Drawing it also syncs the manager's active plane to the player's current plane every
    * frame.
    */
   private void drawMenuPanel(mudclient mc, LandscapeEditorManager manager, int mouseX, int mouseY, int contentY, int panelX, int panelY) {
      mc.getSurface().drawColoredString(panelX + 6, contentY, "@gre@WORLD EDITOR MENU", 1, 16777215, 0);
      int plane = CoordinateContract.toPlane(mc.getOurPlayerWorldZ());
      manager.setActivePlane(plane);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 16, "@yel@Go to plane:", 1, 16777215, 0);
      int planeRowY = contentY + 31;
      int planeBoxY = contentY + 20;
      String[] planeLabels = LandscapeEditorManager.getPlaneLabels();
      int tabX = panelX + 6;

      // Plane buttons are 72 wide on a 76-pixel stride starting at panel x + 6.
      // handleMenuPanelClick uses the same stride.
      for (int p = 0; p < 4; p++) {
         boolean active = plane == p;
         boolean hover = mouseX >= tabX && mouseX <= tabX + 72 && mouseY >= planeBoxY && mouseY <= planeBoxY + 14;
         mc.getSurface().drawBoxAlpha(tabX, planeBoxY, 72, 14, active ? 17493 : (hover ? 2241348 : 1710618), 255);
         mc.getSurface().drawBoxBorder(tabX, 72, planeBoxY, 14, active ? 65535 : (hover ? 16776960 : 5592405));
         mc.getSurface()
            .drawColoredString(tabX + 3, planeRowY, (active ? "@cya@" : (hover ? "@yel@" : "@whi@")) + planeLabels[p], 1, 16777215, 0);
         tabX += TAB_STRIDE;
      }

      int hintY = contentY + 49;
      mc.getSurface().drawColoredString(panelX + 6, hintY, "@yel@Modes (tap a row):", 1, 16777215, 0);
      // Rows are 16 apart and start 64 below the content top. Their count comes from
      // EditorMode.primaryModes(), so adding a primary mode lengthens this list and the click loop
      // together.
      EditorMode[] primary = EditorMode.primaryModes();
      int rowY = contentY + 64;

      for (int i = 0; i < primary.length; i++) {
         EditorMode mode = primary[i];
         boolean hover = mouseX >= panelX + 6 && mouseX <= panelX + 304 && mouseY >= rowY - 11 && mouseY <= rowY + 3;
         mc.getSurface().drawBoxAlpha(panelX + 6, rowY - 11, 298, 14, hover ? 2241348 : 1185824, 255);
         mc.getSurface().drawBoxBorder(panelX + 6, 298, rowY - 11, 14, hover ? 16776960 : 4478310);
         mc.getSurface()
            .drawColoredString(
               panelX + 10,
               rowY,
               (hover ? "@yel@" : "@gre@")
                  + mode.getDisplayName()
                  + " @whi@- "
                  + mode.getHelpLine(),
               1,
               16777215,
               0
            );
         rowY += 16;
      }

      mc.getSurface().drawColoredString(panelX + 6, rowY + 4, "@cya@Drag BUILD header to move this panel.", 1, 16777215, 0);
      rowY += 18;
      mc.getSurface()
         .drawColoredString(
            panelX + 6, rowY, "@whi@Scroll only over lists; wheel stops when idle.", 1, 16777215, 0
         );
   }

   /**
    * Maps a click on the menu page, in panel-local coordinates, to a plane teleport or a mode
    * switch. It uses fixed local rows: 82 for planes and 115 onward for modes. These must move
    * together with drawMenuPanel's layout. It always returns true, so every body click is
    * consumed.
    */
   private boolean handleMenuPanelClick(mudclient mc, LandscapeEditorManager manager, int localX, int localY) {
      int planeRow = 82;
      if (localY >= planeRow && localY <= planeRow + 16) {
         int tabX = 6;

         for (int p = 0; p < 4; p++) {
            if (localX >= tabX && localX <= tabX + 72) {
               teleportToPlane(mc, manager, p);
               return true;
            }

            tabX += TAB_STRIDE;
         }
      }

      // The i-th mode row spans local y from 115 + 16·i to 14 below it. For example, local y 133
      // selects primary[1].
      int row0 = 115;
      EditorMode[] primary = EditorMode.primaryModes();

      for (int i = 0; i < primary.length; i++) {
         int rowY = row0 + i * 16;
         if (localY >= rowY && localY <= rowY + 14) {
            manager.setCurrentMode(primary[i]);
            return true;
         }
      }

      return true;
   }

   /**
    * Moves the player to the same plane-local Z on another plane by sending a teleport command.
    * Plane indexes outside 0 to 3 and a null client are ignored.
    */
   private static void teleportToPlane(mudclient mc, LandscapeEditorManager manager, int planeIndex) {
      if (mc != null && planeIndex >= 0 && planeIndex < 4) {
         manager.setActivePlane(planeIndex);
         // Each plane is 944 units apart in world Z. For example, plane-local Z 500 on plane 2
         // gives 500 + 2 × 944 = 2388.
         int targetZ = CoordinateContract.toPlaneLocalZ(mc.getOurPlayerWorldZ()) + planeIndex * CoordinateContract.PLANE_STRIDE;
         mc.sendCommandString("teleport " + mc.getOurPlayerWorldX() + " " + targetZ);
      }
   }

   /**
    * Shows either the held entity with its source tile and direction, or numbered steps for
    * picking one up. The rotate and cancel text is matched by handleMouseClick's MOVE branch at
    * local y 96 to 112.
    */
   private void drawMovePanel(mudclient mc, LandscapeEditorManager manager, int mouseX, int mouseY, int contentY, int panelX, int panelY) {
      mc.getSurface().drawColoredString(panelX + 6, contentY, "@cya@Mode: MOVE / RELOCATE ENTITY", 1, 16777215, 0);
      if (manager.hasPickedUpEntity()) {
         mc.getSurface().drawColoredString(panelX + 6, contentY + 16, "@gre@Holding: @whi@" + manager.getPickedUpName(), 1, 16777215, 0);
         mc.getSurface()
            .drawColoredString(
               panelX + 6,
               contentY + 30,
               "@yel@From: @whi@(" + manager.getPickedUpSourceX() + ", " + manager.getPickedUpSourceY() + ")  @yel@Dir: @whi@" + manager.getDirectionLabel(),
               1,
               16777215,
               0
            );
         // Each control starts where handleMouseClick's x range for it starts.
         mc.getSurface().drawColoredString(panelX + 6, contentY + 46, "@cya@[< Rotate]", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 81, contentY + 46, "@cya@[> Rotate]", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 151, contentY + 46, "@red@[Cancel Move]", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 6, contentY + 64, "@whi@Left-click destination world tile to confirm move.", 1, 16777215, 0);
      } else {
         mc.getSurface().drawColoredString(panelX + 6, contentY + 16, "@yel@Status: @whi@No entity selected.", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 6, contentY + 32, "@whi@1. Click any existing GameObject, Door,", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 6, contentY + 46, "@whi@   Wall, NPC, or Ground Item in world.", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 6, contentY + 60, "@whi@2. Move cursor to destination tile.", 1, 16777215, 0);
         mc.getSurface().drawColoredString(panelX + 6, contentY + 74, "@whi@3. Click again to confirm placement.", 1, 16777215, 0);
      }
   }

   /**
    * Draws the publish explanation and a 296 by 22 button. The button is not a registered widget:
    * handleMouseClick catches it by local y 128 to 150.
    */
   private void drawPublishPanel(mudclient mc, LandscapeEditorManager manager, int mouseX, int mouseY, int contentY, int panelX, int panelY) {
      mc.getSurface().drawColoredString(panelX + 6, contentY, "@gre@PUBLISH CUSTOM LANDSCAPE OVERLAY", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 18, "@whi@Pushes server Custom_Landscape.orsc to the", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 32, "@whi@public caches (Desktop launcher + Android MD5).", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 46, "@yel@Online players already get live tile sync.", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 60, "@ora@Authentic_Landscape.orsc is never overwritten.", 1, 16777215, 0);
      int btnX = panelX + 8;
      int btnY = contentY + 66;
      int btnW = 296;
      int btnH = 22;
      // The hover test matters only for colour. The actual publish is sent by handleMouseClick,
      // not here.
      boolean hover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
      mc.getSurface().drawBoxAlpha(btnX, btnY, btnW, btnH, hover ? 26180 : 1714746, 255);
      mc.getSurface().drawBoxBorder(btnX, btnW, btnY, btnH, hover ? 65416 : 4491434);
      mc.getSurface().drawColoredString(panelX + 14, contentY + 82, "@gre@[ Publish ]  @whi@(::publishlandscape)", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 108, "@cya@After publish: new launcher starts + Android", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 122, "@cya@cache checks pick up the Custom overlay.", 1, 16777215, 0);
   }

   /**
    * Draws three rows of paired ON/OFF toggles for view and debug options. handleMouseClick maps
    * local y bands 68, 88 and 108 and x halves 6 to 146 and 152 to 302 onto these toggles.
    */
   private void drawToolsPanel(mudclient mc, LandscapeEditorManager manager, int mouseX, int mouseY, int contentY, int panelX, int panelY) {
      mc.getSurface().drawColoredString(panelX + 6, contentY, "@gre@Editor View & Debug Utilities", 1, 16777215, 0);
      int toggleY1 = contentY + 18;
      drawToggleButton(mc, panelX + 6, toggleY1, 140, "HUD Overlay", manager.isShowTileHUD(), mouseX, mouseY);
      drawToggleButton(mc, panelX + 6 + 146, toggleY1, 150, "3D Terrain Grid", manager.isShowGrid(), mouseX, mouseY);
      int toggleY2 = contentY + 38;
      drawToggleButton(mc, panelX + 6, toggleY2, 140, "Collision Wireframe", manager.isShowCollisionWireframe(), mouseX, mouseY);
      drawToggleButton(mc, panelX + 6 + 146, toggleY2, 150, "Free Fly Camera", manager.isFreeCamActive(), mouseX, mouseY);
      int toggleY3 = contentY + 58;
      drawToggleButton(mc, panelX + 6, toggleY3, 140, "Show Roofs", manager.isShowRoofs(), mouseX, mouseY);
      drawToggleButton(mc, panelX + 6 + 146, toggleY3, 150, "Extended Draw Dist", manager.isExtendedDrawDistance(), mouseX, mouseY);
      mc.getSurface()
         .drawColoredString(panelX + 6, contentY + 82, "@whi@Floor & Elevation controls are now located", 1, 16777215, 0);
      mc.getSurface()
         .drawColoredString(panelX + 6, contentY + 96, "@whi@in the primary @gre@Floor @whi@workspace tab.", 1, 16777215, 0);
   }

   /**
    * Draws one 15-pixel toggle with an ON or OFF prefix. The border shows hover only while the
    * toggle is off, because the on state always keeps its own border colour.
    */
   private void drawToggleButton(mudclient mc, int x, int y, int w, String label, boolean on, int mouseX, int mouseY) {
      boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y - 11 && mouseY <= y + 4;
      int bg = on ? 17442 : 1710618;
      int border = on ? 65416 : (hover ? 16776960 : 5592405);
      mc.getSurface().drawBoxAlpha(x, y - 11, w, 15, bg, 255);
      mc.getSurface().drawBoxBorder(x, w, y - 11, 15, border);
      String status = on ? "@gre@[ON] " : "@red@[OFF] ";
      mc.getSurface().drawColoredString(x + 4, y + 1, status + "@whi@" + label, 1, 16777215, 0);
   }

   /**
    * Draws the remove page text only. handleMouseClick changes the trigger on local y 65 to 85 and
    * removes at the player on local y 130 to 152.
    */
   private void drawRemovePanel(mudclient mc, LandscapeEditorManager manager, int mouseX, int mouseY, int contentY, int panelX, int panelY) {
      mc.getSurface().drawColoredString(panelX + 6, contentY, "@red@Mode: REMOVE / DELETE ENTITY", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 16, "@yel@Trigger: @whi@" + manager.getRemoveTriggerLabel() + "  @cya@[Change]", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 34, "@whi@- Left-click targeted entity in world to delete.", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 49, "@whi@- Right-click contextual removal active only while", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 64, "@whi@  editor is open (gameplay unaffected when closed).", 1, 16777215, 0);
      mc.getSurface().drawColoredString(panelX + 6, contentY + 82, "@gre@[Remove Entity / Wall At My Tile]", 1, 16777215, 0);
   }

   /**
    * Draws a label box beside the cursor describing what a world click would do. In FLOOR mode it
    * adds a grid showing the brush footprint. It draws nothing while the cursor is over the panel
    * or popout, or in MENU mode.
    */
   private void drawPlacementPreview(mudclient mc, LandscapeEditorManager manager, int mouseX, int mouseY, int panelX, int panelY) {
      if (!this.isMouseOverPanel(mouseX, mouseY)) {
         EditorMode mode = manager.getCurrentMode();
         String modeLabel = "";
         int labelColor = 65280;
         // Each case sets the label and border colour. REMOVE uses a fixed text, MOVE and FLOOR
         // depend on pending state, and NPC shows radius and timer.
         switch (mode) {
            case MENU:
               return;
            case MOVE:
               labelColor = 65535;
               if (manager.hasPickedUpEntity()) {
                  modeLabel = "Move: Place " + manager.getPickedUpName() + " (Dir: " + manager.getDirectionLabel() + ")";
                  labelColor = 65280;
               } else {
                  modeLabel = "Move: Click entity to pick up";
               }
               break;
            case NPC:
               modeLabel = "NPC: Place " + manager.getSelectedName() + " (Rad: " + manager.getNpcRadius() + ", Timer: " + manager.getRespawnSeconds() + "s)";
               labelColor = 65280;
               break;
            case REMOVE:
               modeLabel = "Remove: Click entity to delete";
               labelColor = 16711680;
               break;
            case FLOOR:
               labelColor = 65535;
               if (manager.isAutoLevelPickHeightPending()) {
                  modeLabel = "AutoLevel: click tile to sample height";
                  labelColor = 16755200;
               } else if (manager.isEyedropperActive()) {
                  modeLabel = "Eyedropper: click tile to sample";
               } else if (manager.getSelectionMode() == SelectionMode.RECTANGLE) {
                  modeLabel = manager.getClipboard().isAwaitingSecondCorner() ? "Stamp: click opposite corner" : "Stamp: click first corner";
                  labelColor = 43775;
               } else if (manager.getClipboard().isPasteMode()) {
                  EditorClipboard.FloorStamp stamp = manager.getClipboard().getFloorStamp();
                  String dims = stamp != null ? stamp.width + "x" + stamp.height : "stamp";
                  modeLabel = "Paste floor " + dims;
                  labelColor = 8978312;
               } else if (manager.isAutoLevelEnabled()) {
                  int wSize = manager.getAutoLevelSize();
                  String alPreview = "AutoLvl " + wSize + "x" + wSize + " ";
                  alPreview = alPreview + (manager.isAutoLevelHeightLocked() ? "H=" + (manager.getAutoLevelTargetHeight() & 255) : "H=auto");
                  modeLabel = alPreview + " + " + manager.getSelectedName();
                  labelColor = 56831;
               } else {
                  modeLabel = "Floor: " + manager.getSelectedName() + " (" + manager.getBrushSize() + "x" + manager.getBrushSize() + ")";
                  labelColor = 16776960;
               }
               break;
            case TOOLS:
            case PUBLISH:
            // WALL, DOOR, OBJECT and ITEM, plus TOOLS and PUBLISH, all reach this default label.
            // Direction is added only for the rotatable modes, and quantity only when above 1.
            default:
               modeLabel = mode.getDisplayName() + ": Place " + manager.getSelectedName();
               if (mode == EditorMode.WALL || mode == EditorMode.DOOR || mode == EditorMode.OBJECT) {
                  modeLabel = modeLabel + " (" + manager.getDirectionLabel() + ")";
               }

               if (manager.getSpawnAmount() > 1) {
                  modeLabel = modeLabel + " x" + manager.getSpawnAmount();
               }
         }

         int boxX = mouseX + 12;
         int boxY = mouseY - 12;
         // Box width is estimated at six pixels per character of the label, colour markup
         // included, plus 12 padding.
         int boxW = modeLabel.length() * 6 + 12;
         mc.getSurface().drawBoxAlpha(boxX, boxY, boxW, 16, 0, 200);
         mc.getSurface().drawBoxBorder(boxX, boxW, boxY, 16, labelColor);
         mc.getSurface().drawColoredString(mouseX + 18, mouseY, modeLabel, 1, 16777215, 0);
         // The swatch colour comes from the selected entry. The special ids -1, -2 and -3 have
         // fixed colours, and other entries use their tile colour masked to 24 bits when it is
         // non-zero.
         if (mode == EditorMode.FLOOR) {
            EditorCatalogEntry hoverEntry = manager.getSelectedEntry();
            int swatch = 5614165;
            if (hoverEntry != null) {
               if (hoverEntry.getId() == -1) {
                  swatch = 3385907;
               } else if (hoverEntry.getId() == -2) {
                  swatch = 8947848;
               } else if (hoverEntry.getId() == -3) {
                  swatch = 11154227;
               } else if (hoverEntry.getTileColour() != 0) {
                  swatch = hoverEntry.getTileColour() & 16777215;
               }
            }

            boolean alPrev = manager.isAutoLevelEnabled();
            // With auto-level on, the grid shows the auto-level size instead of the brush size. A
            // value below 1 is raised to 1.
            int brush = Math.max(1, alPrev ? manager.getAutoLevelSize() : manager.getBrushSize());
            // Cells shrink as the footprint grows, so the grid stays a manageable size. With
            // one-pixel gaps, brush 5 gives 5·12 + 4 = 64 pixels, brush 10 gives 69, and brush 20
            // gives 99.
            int cell = brush >= 20 ? 4 : (brush >= 10 ? 6 : 12);
            int gridPx = brush * cell + (brush - 1);
            int gx = boxX;
            int gy = mouseY + 8;
            int gridBorder = alPrev ? 56831 : 16776960;
            mc.getSurface().drawBoxAlpha(gx - 2, gy - 2, gridPx + 4, gridPx + 4, 0, 160);
            mc.getSurface().drawBoxBorder(gx - 2, gridPx + 4, gy - 2, gridPx + 4, gridBorder);
            // The centre cell is drawn more opaque with a distinct border. For even sizes, brush /
            // 2 picks the cell just past the middle.
            int center = brush / 2;

            for (int ry = 0; ry < brush; ry++) {
               for (int rx = 0; rx < brush; rx++) {
                  int cx = gx + rx * (cell + 1);
                  int cy = gy + ry * (cell + 1);
                  boolean cen = ry == center && rx == center;
                  mc.getSurface().drawBoxAlpha(cx, cy, cell, cell, swatch, cen ? 220 : 140);
                  mc.getSurface().drawBoxBorder(cx, cell, cy, cell, cen ? 16777215 : gridBorder);
               }
            }

            // The auto-level label also reports the vertex grid, one larger on each side. For
            // example, 10×10 tiles gives 11×11 vertices.
            String sizeLabel = alPrev ? "@cya@" + brush + "x" + brush + " AutoLvl (+" + (brush + 1) + "x" + (brush + 1) + " verts)" : "@yel@" + brush + "x" + brush + " brush";
            mc.getSurface().drawColoredString(gx + gridPx + 6, mouseY + 20, sizeLabel, 1, 16777215, 0);
         }
      }
   }

   /**
    * Ends any panel, scrollbar or list drag on mouse release. Each drag is stopped only if the
    * manager says it is active.
    */
   public void handleMouseUp() {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      if (manager.isDragging()) {
         manager.stopDragging();
      }

      if (manager.isScrollbarDragging()) {
         manager.stopScrollbarDragging();
      }

      if (manager.isListDragging()) {
         manager.stopListDragging();
      }
   }

   /**
    * Runs the action for a layout widget id recorded by draw. Returns true when the click is
    * consumed and false to let handleMouseClick's coordinate checks run. Every id is matched by
    * exact string or prefix, so ids built in draw must stay in step with this chain.
    */
   private boolean dispatchLayoutWidgetClick(mudclient mc, LandscapeEditorManager manager, EditorPanelLayout.Widget w, int mouseX) {
      if (w == null) {
         return false;
      } else {
         String id = w.id;
         // Disabled undo and redo are swallowed outright. Other disabled widgets are consumed when
         // their prefix is one the panel owns. Anything else returns false.
         if (("global.undo".equals(id) || "global.redo".equals(id)) && !w.enabled) {
            return true;
         } else if (!w.enabled) {
            return id.startsWith("floor.")
               || id.startsWith("mode.")
               || id.startsWith("global.")
               || id.startsWith("header.")
               || id.startsWith("wall.")
               || id.startsWith("npc.")
               || id.startsWith("item.")
               || id.startsWith("search.");
         } else if (id.startsWith("mode.")) {
            try {
               // The text after "mode." is the enum name that draw put there. An unknown name
               // throws inside valueOf, which is ignored, and the click still counts as handled.
               manager.setCurrentMode(EditorMode.valueOf(id.substring(5)));
            } catch (Exception ignore) {
            }

            return true;
         } else if ("global.undo".equals(id)) {
            if (manager.getHistory().canUndo()) {
               EditorActionRunner.undo(mc, manager);
            }

            return true;
         } else if ("global.redo".equals(id)) {
            if (manager.getHistory().canRedo()) {
               EditorActionRunner.redo(mc, manager);
            }

            return true;
         } else if ("global.layout".equals(id)) {
            // Cycling the layout mode changes panelWidth and panelHeight, and with them the
            // metrics used for every later row.
            manager.cycleLayoutMode();
            return true;
         } else if ("header.collapse".equals(id)) {
            manager.toggleCollapse();
            return true;
         } else if ("header.close".equals(id)) {
            manager.blurSearchField(mc);
            manager.setEditorActive(false);
            return true;
         } else if (id.startsWith("wall.cat.")) {
            try {
               manager.setWallCategory(WallCategory.valueOf(id.substring(9)));
            } catch (Exception ignore) {
            }

            return true;
         } else if (id.startsWith("npc.cat.")) {
            try {
               manager.setNpcCategory(NpcCategory.valueOf(id.substring(8)));
            } catch (Exception ignore) {
            }

            return true;
         } else if (id.startsWith("floor.tool.")) {
            try {
               // The digit after "floor.tool." is the elevation mode index. Choosing 0 (Paint)
               // also returns selection to BRUSH and leaves paste mode, so the next world click
               // paints.
               int mode = Integer.parseInt(id.substring(11));
               manager.setElevationMode(mode);
               if (mode == 0) {
                  manager.setSelectionMode(SelectionMode.BRUSH);
                  manager.getClipboard().setPasteMode(false);
               }
            } catch (Exception ignore) {
            }

            return true;
         } else if ("floor.elev.minus".equals(id)) {
            manager.setElevationDelta(manager.getElevationDelta() - 1);
            return true;
         } else if ("floor.elev.plus".equals(id)) {
            manager.setElevationDelta(manager.getElevationDelta() + 1);
            return true;
         } else if (id.startsWith("floor.brush.")) {
            try {
               manager.setBrushSize(Integer.parseInt(id.substring(12)));
            } catch (Exception ignore) {
            }

            return true;
         } else if ("floor.autolvl".equals(id)) {
            manager.toggleAutoLevel();
            return true;
         } else if ("floor.al.size.10".equals(id)) {
            // Picking a preset size also sets the brush to the same value and turns auto-level on,
            // so the preview grid and stroke footprint agree.
            manager.setAutoLevelSize(10);
            manager.setBrushSize(10);
            manager.setAutoLevelEnabled(true);
            return true;
         } else if ("floor.al.size.20".equals(id)) {
            manager.setAutoLevelSize(20);
            manager.setBrushSize(20);
            manager.setAutoLevelEnabled(true);
            return true;
         } else if ("floor.al.pick".equals(id)) {
            // Height picking is armed here. The next world click goes through
            // executePlacementAtWorld's first branch and stores the sampled height.
            manager.setAutoLevelPickHeightPending(true);
            manager.setAutoLevelEnabled(true);
            mc.showMessage(false, null, "@cya@[AutoLevel] Click a tile to sample height.", MessageType.GAME, 0, null);
            return true;
         } else if ("floor.al.clr".equals(id)) {
            manager.clearAutoLevelHeightLock();
            manager.setAutoLevelPickHeightPending(false);
            return true;
         } else if ("floor.al.mode.repair".equals(id)) {
            manager.setAutoLevelPaintMode(AutoLevelPaintMode.REPAIR_ONLY);
            manager.setAutoLevelEnabled(true);
            return true;
         } else if ("floor.al.mode.paint".equals(id)) {
            manager.setAutoLevelPaintMode(AutoLevelPaintMode.PAINT_AND_REPAIR);
            manager.setAutoLevelEnabled(true);
            return true;
         } else if ("floor.palette".equals(id)) {
            // The palette toolbar buttons are found by panel-relative x, so the absolute mouse x
            // is converted by subtracting the panel's left edge.
            handleFloorPaletteToolbarClick(mc, manager, mouseX - manager.getPanelX());
            return true;
         } else if ("search.clear".equals(id)) {
            manager.setSearchFilter("");
            manager.focusSearchField(mc);
            return true;
         } else if ("search.box".equals(id)) {
            manager.focusSearchField(mc);
            return true;
         } else if ("npc.radius.minus".equals(id)) {
            manager.decreaseNpcRadius();
            return true;
         } else if ("npc.radius.plus".equals(id)) {
            manager.increaseNpcRadius();
            return true;
         } else if (!"npc.qty.minus".equals(id) && !"item.qty.minus".equals(id)) {
            if (!"npc.qty.plus".equals(id) && !"item.qty.plus".equals(id)) {
               if (!"npc.respawn.minus".equals(id) && !"item.respawn.minus".equals(id)) {
                  if (!"npc.respawn.plus".equals(id) && !"item.respawn.plus".equals(id)) {
                     if (!"npc.respawn.value".equals(id) && !"item.respawn.value".equals(id)) {
                        if (id.startsWith("npc.respawn.preset.") || id.startsWith("item.respawn.preset.")) {
                           // Character 46 is '.', so the number after the last dot is the preset
                           // seconds. For example, "npc.respawn.preset.120" gives 120. Text that
                           // is not a number leaves the timer unchanged.
                           int dot = id.lastIndexOf(46);
                           if (dot >= 0 && dot + 1 < id.length()) {
                              try {
                                 manager.setRespawnSeconds(Integer.parseInt(id.substring(dot + 1)));
                              } catch (Exception ignore) {
                              }
                           }

                           return true;
                        } else {
                           return false;
                        }
                     } else {
                        manager.setRespawnSeconds(60);
                        return true;
                     }
                  } else {
                     manager.increaseRespawnSeconds();
                     return true;
                  }
               } else {
                  manager.decreaseRespawnSeconds();
                  return true;
               }
            } else {
               manager.increaseSpawnAmount();
               return true;
            }
         } else {
            manager.decreaseSpawnAmount();
            return true;
         }
      }
   }

   /**
    * Handles a left click while the editor is active, returning true when the editor consumed it.
    * The checks run in order: layout widgets, the side popout, then the header strip, then
    * coordinate checks for each mode's body. A false result lets the click reach the game world.
    */
   public boolean handleMouseClick(mudclient mc, int mouseX, int mouseY) {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      if (!manager.isEditorActive()) {
         return false;
      } else {
         int panelX = manager.getPanelX();
         int panelY = manager.getPanelY();
         int panelW = panelWidth(manager);
         int panelH = panelHeight(manager);
         int localX = mouseX - panelX;
         int localY = mouseY - panelY;
         // Layout widgets come first. A widget whose id the dispatcher does not recognise falls
         // through to the coordinate checks below.
         EditorPanelLayout.Widget hitW = this.layout.hit(mouseX, mouseY);
         if (hitW != null && this.dispatchLayoutWidgetClick(mc, manager, hitW, mouseX)) {
            return true;
         } else {
            // The popout bounds are clamped exactly as drawSidePopoutMenu clamps them, so the
            // tabs, filters and rows line up with what was painted.
            int popW = 230;
            int popH = 260;
            if (manager.isSidePopoutVisible()) {
               int px0 = manager.getSidePopoutX();
               int py0 = manager.getSidePopoutY();
               int screenW = mc.getGameWidth();
               int screenH = mc.getGameHeight();
               int px = Math.max(0, Math.min(screenW - popW, px0));
               int py = Math.max(0, Math.min(screenH - popH, py0));
               if (mouseX >= px && mouseX <= px + popW && mouseY >= py && mouseY <= py + popH) {
                  // The close, tab and filter bands use the same offsets as drawSidePopoutMenu.
                  // The Monsters/Characters row exists only on the NPC tab.
                  if (mouseX >= px + popW - 20 && mouseX <= px + popW - 4 && mouseY >= py + 2 && mouseY <= py + 16) {
                     manager.closeSidePopout();
                     return true;
                  }

                  int tabY = py + 20;
                  if (mouseY >= tabY && mouseY <= tabY + 16) {
                     if (mouseX >= px + 4 && mouseX <= px + 4 + 106) {
                        manager.setSidePopoutMode(EditorMode.NPC);
                        return true;
                     }

                     if (mouseX >= px + 4 + 110 && mouseX <= px + 4 + 216) {
                        manager.setSidePopoutMode(EditorMode.OBJECT);
                        return true;
                     }
                  }

                  int filterY = py + 40;
                  if (manager.getSidePopoutMode() == EditorMode.NPC) {
                     if (mouseY >= filterY && mouseY <= filterY + 14) {
                        if (mouseX >= px + 4 && mouseX <= px + 4 + 106) {
                           manager.setSidePopoutNpcCategory(NpcCategory.CHARACTERS);
                           return true;
                        }

                        if (mouseX >= px + 4 + 110 && mouseX <= px + 4 + 216) {
                           manager.setSidePopoutNpcCategory(NpcCategory.MONSTERS);
                           return true;
                        }
                     }

                     // On the NPC tab the list starts 18 lower because of the filter row,
                     // mirroring the draw code.
                     filterY += 18;
                  }

                  int listY = filterY + 18;
                  List<EditorCatalogEntry> entries = manager.getSidePopoutEntries();
                  int scrollOffset = manager.getSidePopoutScrollOffset();
                  int totalCount = entries.size();
                  boolean onPopScrollbar = totalCount > 10 && mouseX >= px + 216 && mouseX <= px + 224;
                  if (mouseY >= listY && mouseY <= listY + 160 && !onPopScrollbar) {
                     int relY = mouseY - listY;
                     // Rows are 16 pixels tall. For example, a click 37 pixels into the list with
                     // offset 5 picks entry 2 + 5 = 7. Choosing an entry also switches the editor
                     // to the popout's mode so the selection applies to that catalog.
                     int rowIdx = relY / 16;
                     int idx = rowIdx + scrollOffset;
                     if (idx >= 0 && idx < totalCount) {
                        EditorCatalogEntry entry = entries.get(idx);
                        manager.setCurrentMode(manager.getSidePopoutMode());
                        manager.setSelectedId(entry.getId());
                        return true;
                     }
                  }

                  // Clicks on the popout scrollbar column page by ten rows. The new offset is kept
                  // between 0 and total − 10.
                  if (totalCount > 10 && mouseX >= px + 216 && mouseX <= px + 224) {
                     // Any other click inside the popout is consumed so it never reaches the
                     // world.
                     int listH = 160;
                     // Upper half of the track pages up, lower half pages down.
                     if (mouseY < listY + listH / 2) {
                        manager.setSidePopoutScrollOffset(Math.max(0, scrollOffset - 10));
                     } else {
                        manager.setSidePopoutScrollOffset(Math.min(totalCount - 10, scrollOffset + 10));
                     }

                     return true;
                  }

                  return true;
               }
            }

            // Clicks outside the top 20-pixel header strip go to the body checks. Those need an
            // expanded panel and local y below 51. Clicks outside the panel return false.
            if (localX < 0 || localX > panelW || localY < 0 || localY > HEADER_H) {
               if (manager.isCollapsed()) {
                  return false;
               } else {
                  if (localX >= 0 && localX <= panelW && localY > 51 && localY <= panelH) {
                     // MENU, PUBLISH, TOOLS, MOVE and REMOVE are handled by fixed local bands and
                     // always consume body clicks, even when no band matches.
                     EditorMode bandMode = manager.getCurrentMode();
                     if (bandMode == EditorMode.MENU || bandMode == EditorMode.PUBLISH || bandMode == EditorMode.TOOLS
                        || bandMode == EditorMode.MOVE || bandMode == EditorMode.REMOVE) {
                        localY -= this.contentShift;
                     }
                     if (manager.getCurrentMode() == EditorMode.MENU) {
                        return this.handleMenuPanelClick(mc, manager, localX, localY);
                     }

                     if (manager.getCurrentMode() == EditorMode.PUBLISH) {
                        // A click in the publish button band marks the UI as publishing before
                        // sending the command, so the header status changes at once.
                        if (localY >= 128 && localY <= 150) {
                           manager.setUiState(UIEditorState.PUBLISHING);
                           mc.sendCommandString("publishlandscape");
                        }

                        return true;
                     }

                     if (manager.getCurrentMode() == EditorMode.TOOLS) {
                        // Each TOOLS row is about 17 pixels tall. The left half toggles the first
                        // option and the right half the second, matching drawToolsPanel's columns.
                        if (localY >= 68 && localY <= 85) {
                           if (localX >= 6 && localX <= 146) {
                              manager.toggleTileHUD();
                           } else if (localX >= 152 && localX <= 302) {
                              manager.toggleGrid();
                           }

                           return true;
                        }

                        if (localY >= 88 && localY <= 105) {
                           if (localX >= 6 && localX <= 146) {
                              manager.toggleCollisionWireframe();
                           } else if (localX >= 152 && localX <= 302) {
                              manager.toggleFreeCam();
                           }

                           return true;
                        }

                        if (localY >= 108 && localY <= 125) {
                           if (localX >= 6 && localX <= 146) {
                              manager.toggleRoofs();
                           } else if (localX >= 152 && localX <= 302) {
                              manager.toggleExtendedDrawDistance();
                           }

                           return true;
                        }

                        return true;
                     }

                     if (manager.getCurrentMode() == EditorMode.MOVE) {
                        // The MOVE controls react only while an entity is held. The three x ranges
                        // give counter-clockwise rotation, clockwise rotation and cancel.
                        if (manager.hasPickedUpEntity() && localY >= 96 && localY <= 112) {
                           if (localX >= 6 && localX <= 80) {
                              manager.rotateCounterClockwise();
                           } else if (localX >= 81 && localX <= 150) {
                              manager.rotateClockwise();
                           } else if (localX >= 151 && localX <= 260) {
                              manager.clearPickedUpEntity();
                           }

                           return true;
                        }

                        return true;
                     }

                     if (manager.getCurrentMode() == EditorMode.REMOVE) {
                        // REMOVE's trigger-change band and its "at my tile" band both lead to
                        // manager calls. The second removes through the normal placement path at
                        // the player's tile.
                        if (localY >= 65 && localY <= 85) {
                           manager.cycleRemoveTriggerMode();
                           return true;
                        }

                        if (localY >= 130 && localY <= 152) {
                           this.executePlacementAtPlayer(mc);
                           return true;
                        }

                        return true;
                     }

                     // The search widgets are checked again here by rectangle. This covers clicks
                     // the dispatcher passed over.
                     EditorPanelLayout.Widget searchBox = this.layout.get("search.box");
                     EditorPanelLayout.Widget searchClr = this.layout.get("search.clear");
                     if (searchClr != null && searchClr.rect.contains(mouseX, mouseY)) {
                        manager.setSearchFilter("");
                        manager.focusSearchField(mc);
                        return true;
                     }

                     if (searchBox != null && searchBox.rect.contains(mouseX, mouseY)) {
                        manager.focusSearchField(mc);
                        return true;
                     }

                     // Without a registered list, the fallback starts 68 below the panel top with
                     // an 86-pixel list height. Normally both come from the rectangle draw
                     // recorded.
                     EditorPanelLayout.Widget listW = this.layout.get("catalog.list");
                     int controlYOff = 68;
                     int listH = 86;
                     if (listW != null) {
                        controlYOff = listW.rect.y - panelY;
                        listH = listW.rect.h;
                        int scrollBtnX = panelX + panelW;
                        int scrollBtnY = listW.rect.y;
                        // The scrollbar is hit-tested as a strip 22 to 4 pixels in from the right
                        // panel edge, over the list's height. The search field loses focus first,
                        // so typing stops going into it.
                        if (mouseX >= scrollBtnX - 22 && mouseX <= scrollBtnX - 4 && mouseY >= scrollBtnY && mouseY <= scrollBtnY + listH) {
                           manager.blurSearchField(mc);
                           int totalCount = manager.getFilteredEntries().size();
                           if (totalCount > 6) {
                              // The thumb position is recomputed with the same formula draw uses.
                              // A click on the thumb starts a drag that draw then follows. A click
                              // elsewhere on the track jumps straight to that ratio.
                              int thumbH = Math.max(14, 6 * listH / totalCount);
                              float scrollRatio = (float)manager.getScrollOffset() / (float)Math.max(1, totalCount - 6);
                              int thumbY = scrollBtnY + (int)(scrollRatio * (float)(listH - thumbH));
                              if (mouseY >= thumbY && mouseY <= thumbY + thumbH) {
                                 manager.startScrollbarDragging(scrollBtnY, listH);
                              } else {
                                 float newRatio = (float)(mouseY - scrollBtnY) / (float)listH;
                                 manager.setScrollRatio(newRatio);
                              }
                           }

                           return true;
                        }

                        // A click in the list starts or continues a list drag. When a drag is
                        // already active, the click only updates it and selects nothing.
                        if (listW.rect.contains(mouseX, mouseY)) {
                           manager.blurSearchField(mc);
                           if (manager.isListDragging()) {
                              manager.updateListDrag(mouseY);
                              return true;
                           }

                           manager.beginListDrag(mouseY);
                           List<EditorCatalogEntry> entries = manager.getFilteredEntries();
                           int relY = mouseY - listW.rect.y;
                           // Rows are 14 pixels tall. rowIndex < 6 rejects the sliver below the
                           // sixth row that the 86-pixel rectangle includes.
                           int rowIndex = relY / 14;
                           int id = manager.getScrollOffset() + rowIndex;
                           // Selecting an entry cancels the eyedropper and paste mode. In FLOOR
                           // mode it also switches back to the paint tool and brush selection, so
                           // the next world click paints the chosen floor.
                           if (id >= 0 && id < entries.size() && rowIndex < 6) {
                              manager.setSelectedId(entries.get(id).getId());
                              manager.setEyedropperActive(false);
                              manager.getClipboard().setPasteMode(false);
                              if (manager.getCurrentMode() == EditorMode.FLOOR) {
                                 manager.setElevationMode(0);
                                 manager.setSelectionMode(SelectionMode.BRUSH);
                              }
                           }

                           return true;
                        }
                     }

                     // This matches draw's layout: controls start 4 below the list, and the
                     // rotation row is present only for WALL, DOOR and OBJECT, adding 15.
                     int controlY = controlYOff + listH + 4;
                     if (manager.getCurrentMode() == EditorMode.WALL
                        || manager.getCurrentMode() == EditorMode.DOOR
                        || manager.getCurrentMode() == EditorMode.OBJECT) {
                        if (localY >= controlY && localY <= controlY + 16) {
                           if (hitCtrlButton(localX, 6 + 64)) {
                              manager.rotateCounterClockwise();
                              return true;
                           }

                           if (hitCtrlButton(localX, 220)) {
                              manager.rotateClockwise();
                              return true;
                           }
                        }

                        controlY += 15;
                     }

                     // Only WALL, DOOR, OBJECT and the other plain modes reach the quantity and
                     // Place At Player row. It sits one more 15-pixel step down, below the
                     // selected-entry label.
                     if (manager.getCurrentMode() != EditorMode.NPC
                        && manager.getCurrentMode() != EditorMode.ITEM
                        && manager.getCurrentMode() != EditorMode.FLOOR
                        && manager.getCurrentMode() != EditorMode.MOVE
                        && manager.getCurrentMode() != EditorMode.REMOVE) {
                        controlY += 15;
                        if (localY >= controlY && localY <= controlY + 16) {
                           if (hitCtrlButton(localX, 6 + 34)) {
                              manager.decreaseSpawnAmount();
                           } else if (hitCtrlButton(localX, 6 + 86)) {
                              manager.increaseSpawnAmount();
                           } else if (localX >= 6 + 124 && localX <= 6 + 124 + 170) {
                              this.executePlacementAtPlayer(mc);
                           }
                        }
                     }

                     // Any body click not matched above is still consumed, so clicks on the panel
                     // never act on the world behind it.
                     return true;
                  } else {
                     return false;
                  }
               }
            } else if (localX >= panelW - 84 && localX <= panelW - 60) {
               // Header fallback: the collapse and close ranges mirror draw's 84 and 56 offsets
               // from the right edge. Any other header click starts a panel drag at the mouse
               // position.
               manager.toggleCollapse();
               return true;
            } else if (localX >= panelW - 56 && localX <= panelW - 6) {
               manager.blurSearchField(mc);
               manager.setEditorActive(false);
               return true;
            } else {
               manager.startDragging(mouseX, mouseY);
               return true;
            }
         }
      }
   }

   /**
    * A press on the header outside its collapse and close controls starts the panel drag where it
    * lands, as a header click does, so a touch drags before the finger lifts. True when it did.
    */
   public boolean beginHeaderDrag(int mouseX, int mouseY) {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      int localX = mouseX - manager.getPanelX();
      int localY = mouseY - manager.getPanelY();
      if (!manager.isEditorActive() || localX < 0 || localX >= panelWidth(manager) - 84 || localY < 0 || localY > HEADER_H) {
         return false;
      }
      manager.startDragging(mouseX, mouseY);
      return true;
   }

   /**
    * The plane argument is not used. Placement goes through executePlacementAtWorld, which works
    * out planes from its own inputs.
    */
   public void executePlacementAtTile(mudclient mc, int tileX, int tileZ, int plane) {
      this.executePlacementAtWorld(mc, tileX, tileZ);
   }

   /**
    * Handles one key press for the editor and returns true when it consumed the key. While the
    * search box has focus, the keys edit the filter. Otherwise letters and digits act as
    * shortcuts. Key codes are ASCII, with both letter cases accepted.
    */
   public boolean keyDown(mudclient mc, int keyCode) {
      LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
      if (!manager.isEditorActive()) {
         return false;
      } else if (manager.isSearchFocused()) {
         // Backspace (8) and Delete (127) both remove the last filter character. Escape and Enter
         // (27, 10, 13) release focus and close the keyboard. Other printable ASCII is appended.
         if (keyCode != 8 && keyCode != 127) {
            if (keyCode != 27 && keyCode != 10 && keyCode != 13) {
               if (keyCode >= 32 && keyCode <= 126) {
                  String f = manager.getSearchFilter();
                  if (f == null) {
                     f = "";
                  }

                  // The filter is capped at 30 characters. Further printable keys are still
                  // consumed so they don't reach other handlers.
                  if (f.length() < 30) {
                     manager.setSearchFilter(f + (char)keyCode);
                  }

                  return true;
               } else {
                  return false;
               }
            } else {
               manager.blurSearchField(mc);
               return true;
            }
         } else {
            String f = manager.getSearchFilter();
            if (f != null && !f.isEmpty()) {
               manager.setSearchFilter(f.substring(0, f.length() - 1));
            }

            return true;
         }
      } else {
         // Escape cancels every pending floor action at once: eyedropper, height pick, rectangle
         // selection and paste mode. It also leaves rectangle selection for brush.
         if (keyCode == 27) {
            manager.setEyedropperActive(false);
            manager.setAutoLevelPickHeightPending(false);
            manager.getClipboard().clearSelection();
            manager.getClipboard().setPasteMode(false);
            if (manager.getSelectionMode() == SelectionMode.RECTANGLE) {
               manager.setSelectionMode(SelectionMode.BRUSH);
            }

            return true;
         }

         // G selects natural grass and resets the same pending floor state as Escape, so the next
         // click paints grass.
         if (keyCode == 103 || keyCode == 71) {
            manager.setEyedropperActive(false);
            manager.getClipboard().clearSelection();
            manager.getClipboard().setPasteMode(false);
            manager.setSelectionMode(SelectionMode.BRUSH);
            manager.selectNaturalGrass();
            return true;
         }

         if (keyCode == 105 || keyCode == 73) {
            manager.toggleEyedropper();
            return true;
         }

         // Z and Y undo and redo through the action runner. They need a non-null client, and
         // without one the key is not consumed.
         if ((keyCode == 122 || keyCode == 90) && mc != null) {
            EditorActionRunner.undo(mc, manager);
            return true;
         }

         if ((keyCode == 121 || keyCode == 89) && mc != null) {
            EditorActionRunner.redo(mc, manager);
            return true;
         }

         if (keyCode == 98 || keyCode == 66) {
            manager.cycleBrushSize();
            return true;
         }

         if (keyCode == 102 || keyCode == 70) {
            manager.toggleFavoriteSelected();
            return true;
         }

         // S, L and M: smart snap, sector lock and multi-select, as the key help names them.
         if ((keyCode == 115 || keyCode == 83) && mc != null) {
            EditorActionRunner.runPaletteAction(mc, manager, "toggle.snap");
            return true;
         }

         if ((keyCode == 108 || keyCode == 76) && mc != null) {
            EditorActionRunner.runPaletteAction(mc, manager, "toggle.sectorlock");
            return true;
         }

         if ((keyCode == 109 || keyCode == 77) && mc != null) {
            manager.toggleMultiSelect();
            mc.showMessage(false, null, "@cya@[Editor] Multi-select " + (manager.isMultiSelect() ? "ON" : "OFF"),
               MessageType.GAME, 0, null);
            return true;
         }

         // C starts a new rectangle selection by clearing any half-finished one. V enters paste
         // mode only when a stamp has been copied, but is consumed either way.
         if (keyCode == 99 || keyCode == 67) {
            manager.setSelectionMode(SelectionMode.RECTANGLE);
            manager.getClipboard().clearSelection();
            manager.setEyedropperActive(false);
            return true;
         }

         if (keyCode == 118 || keyCode == 86) {
            if (manager.getClipboard().hasFloorStamp()) {
               manager.getClipboard().setPasteMode(true);
               manager.setSelectionMode(SelectionMode.BRUSH);
            }

            return true;
         }

         // Digits 1 to 8 switch straight to the WALL, DOOR, OBJECT, NPC, FLOOR, ITEM, MOVE and
         // REMOVE modes.
         if (keyCode == 49) {
            manager.setCurrentMode(EditorMode.WALL);
            return true;
         }

         if (keyCode == 50) {
            manager.setCurrentMode(EditorMode.DOOR);
            return true;
         }

         if (keyCode == 51) {
            manager.setCurrentMode(EditorMode.OBJECT);
            return true;
         }

         if (keyCode == 52) {
            manager.setCurrentMode(EditorMode.NPC);
            return true;
         }

         if (keyCode == 53) {
            manager.setCurrentMode(EditorMode.FLOOR);
            return true;
         }

         if (keyCode == 54) {
            manager.setCurrentMode(EditorMode.ITEM);
            return true;
         }

         if (keyCode == 55) {
            manager.setCurrentMode(EditorMode.MOVE);
            return true;
         }

         if (keyCode == 56) {
            manager.setCurrentMode(EditorMode.REMOVE);
            return true;
         }
      }

      return false;
   }

   /**
    * Applies the current tool at a world tile. Pending one-shot states win in this order: height
    * pick, then eyedropper, then FLOOR rectangle selection, then FLOOR paste. Only when none is
    * pending does the current mode's placement run. A null client does nothing.
    */
   public void executePlacementAtWorld(mudclient mc, int tileX, int tileZ) {
      if (mc != null) {
         LandscapeEditorManager manager = LandscapeEditorManager.getInstance();
         EditorMode mode = manager.getCurrentMode();
         int id = manager.getSelectedId();
         int dir = manager.getSelectedDirection();
         int radius = manager.getNpcRadius();
         int amount = manager.getSpawnAmount();
         EditorCatalogEntry entry = manager.getSelectedEntry();
         // With multi-select on (M key), a world click selects instead of editing.
         if (manager.isMultiSelect()) {
            mc.editorSelectAt(tileX, tileZ);
            return;
         }

         // Height picking works in any mode. It stores the sampled elevation as the locked target
         // and enables auto-level, and places nothing.
         if (manager.isAutoLevelPickHeightPending()) {
            FloorAutoLevelSupport.TilePack snap = FloorAutoLevelSupport.sampleTile(mc, tileX, tileZ);
            manager.setAutoLevelTargetHeight(snap.elev);
            manager.setAutoLevelPickHeightPending(false);
            manager.setAutoLevelEnabled(true);
            mc.showMessage(
               false,
               null,
               "@gre@[AutoLevel] Target height set to " + (snap.elev & 255) + " (sampled at " + tileX + "," + tileZ + ").",
               MessageType.GAME,
               0,
               null
            );
         } else if (manager.isEyedropperActive()) {
            sampleWorldTile(mc, manager, tileX, tileZ);
         } else if (mode == EditorMode.FLOOR && manager.getSelectionMode() == SelectionMode.RECTANGLE) {
            handleFloorRectangleSelect(mc, manager, tileX, tileZ);
         } else if (mode == EditorMode.FLOOR && manager.getClipboard().isPasteMode()) {
            pasteFloorStamp(mc, manager, tileX, tileZ);
         } else {
            // MENU places nothing and MOVE picks up or drops through the client. Each other mode
            // builds command strings from the current selection, direction, radius and amount.
            switch (mode) {
               case MENU:
                  break;
               case MOVE:
                  mc.editorMoveAt(tileX, tileZ);
                  break;
               case NPC:
                  // More than one NPC uses an area-spawn command with no respawn time. A single
                  // NPC uses the placement command, which includes the respawn seconds.
                  if (amount > 1) {
                     mc.sendCommandString("spawnnpcarea " + id + " " + amount + " " + radius + " " + tileX + " " + tileZ);
                  } else {
                     int respawn = manager.getRespawnSeconds();
                     mc.sendCommandString("placenpc " + id + " " + radius + " " + respawn + " " + tileX + " " + tileZ);
                  }

                  manager.notePaletteUse();
                  break;
               case REMOVE: {
                  // Removal uses the player's plane, not a plane derived from the clicked tile's
                  // Z.
                  int plane = CoordinateContract.toPlane(mc.getOurPlayerWorldZ());
                  mc.editorLeftClickRemoveAt(tileX, tileZ, plane);
                  noteEdit(mc, manager, "REMOVE", "ALL", id, tileX, tileZ, plane);
                  break;
               }
               case FLOOR: {
                  // Elevation tools send a single command. In paint mode, auto-level takes the
                  // whole stroke; otherwise the brush covers brush × brush tiles centred on the
                  // click.
                  if (!manager.isFloorPaintMode()) {
                     sendElevationCommand(mc, manager, tileX, tileZ);
                     noteEdit(mc, manager, manager.getFloorToolLabel().toUpperCase(), "ELEVATION", manager.getElevationDelta(), tileX, tileZ, CoordinateContract.toPlane(mc.getOurPlayerWorldZ()));
                  } else if (manager.isAutoLevelEnabled()) {
                     applyAutoLevelPaintStroke(mc, manager, tileX, tileZ, id);
                  } else {
                     // Here the plane comes from the clicked tile's Z, unlike the other modes,
                     // which use the player's Z.
                     int plane = CoordinateContract.toPlane(tileZ);
                     int brush = Math.max(1, manager.getBrushSize());
                     // half = brush / 2 gives offsets from −half to brush − half − 1. For example,
                     // brush 5 covers −2 to 2, which is 25 tiles.
                     int half = brush / 2;
                     // For a single tile the change is applied at once. Larger brushes write
                     // custom tile values and then ask for one preview reload.
                     boolean preview = brush > 1;
                     boolean grassPaint = LandscapeEditorManager.isGroundTexturePaintId(id);
                     int grassTextureId = LandscapeEditorManager.groundTextureFromPaintId(id);
                     if (id == -2) {
                        // Shadow removal: one command per tile, undone by restoring the snapshotted footprint.
                        List<FloorAutoLevelSupport.TilePack> before = FloorAutoLevelSupport.snapshotVertexFootprint(mc, tileX, tileZ, brush);
                        // The shadow forward commands are collected so one history entry can
                        // replay them all. The undo entry is recorded only if a restore command
                        // could be built from the snapshot.
                        List<String> forwardTiles = new ArrayList<>();

                        for (int dx = -half; dx < brush - half; dx++) {
                           for (int dz = -half; dz < brush - half; dz++) {
                              int wx = tileX + dx;
                              int wz = tileZ + dz;
                              if (!preview) {
                                 mc.applyLocalRoofClear(wx, wz);
                              } else {
                                 int localZ = CoordinateContract.toPlaneLocalZ(wz);
                                 World.setCustomRoofClear(wx, localZ, plane);
                              }

                              String cmd = "removeshadow 0 " + wx + " " + wz + " " + plane;
                              mc.sendCommandString(cmd);
                              forwardTiles.add(cmd);
                           }
                        }

                        if (preview) {
                           mc.requestLandscapePreviewReload();
                        }

                        String revert = FloorAutoLevelSupport.buildRestoreBatchCommand(before);
                        if (revert != null) {
                           EditorActionRunner.recordCommands(manager, "floor-shadow", forwardTiles, Collections.singletonList(revert));
                        }
                     } else {
                        // Other ids are packaged into a single stroke command tagged with the last
                        // known landscape revision. A null stroke, or one without a forward
                        // command, changes nothing.
                        EditorStrokePackager.PendingStroke stroke = EditorStrokePackager.packageFloorBrush(
                           mc,
                           tileX,
                           tileZ,
                           brush,
                           id,
                           grassPaint,
                           grassTextureId,
                           manager.getLastKnownLandscapeRevision()
                        );
                        if (stroke != null && stroke.forwardCommand != null) {
                           for (int dx = -half; dx < brush - half; dx++) {
                              for (int dz = -half; dz < brush - half; dz++) {
                                 int wxx = tileX + dx;
                                 // Local preview writes use plane-local Z and unchanged X.
                                 // Grass-texture ids clear the floor and set a ground texture. Id
                                 // −3 also clears roof and wall, other negative ids only clear the
                                 // floor, and non-negative ids set that floor.
                                 int wzx = CoordinateContract.toPlaneLocalZ(tileZ + dz);
                                 if (grassPaint) {
                                    World.clearCustomFloorTile(wxx, wzx, plane);
                                    World.setCustomGroundTexture(wxx, wzx, plane, grassTextureId);
                                 } else if (id == -3) {
                                    World.clearCustomFloorTile(wxx, wzx, plane);
                                    World.setCustomRoofClear(wxx, wzx, plane);
                                    World.setCustomWallRemoval(wxx, wzx, plane, -1);
                                 } else if (id < 0) {
                                    World.clearCustomFloorTile(wxx, wzx, plane);
                                 } else {
                                    World.setCustomFloorTile(wxx, wzx, plane, id);
                                 }
                              }
                           }

                           // After the local writes, the preview reloads and the stroke is stored
                           // as awaiting acknowledgement before its command is sent. Undo is
                           // recorded only when the packager gave a reverse command.
                           mc.requestLandscapePreviewReload();
                           manager.setPendingStrokeAck(stroke);
                           mc.sendCommandString(stroke.forwardCommand);
                           if (stroke.reverseCommand != null) {
                              EditorActionRunner.recordCommands(
                                 manager, stroke.label, Collections.singletonList(stroke.forwardCommand), Collections.singletonList(stroke.reverseCommand)
                              );
                           }
                        }
                     }

                     // The edit is noted and the palette use counted whenever the brush path is
                     // taken, even if the stroke was not sent.
                     noteEdit(mc, manager, "SET", "FLOOR", id, tileX, tileZ, plane);
                     manager.notePaletteUse();
                  }
                  break;
               }
               case WALL:
                  // A WALL entry whose kind is a game-object definition is placed with the object
                  // command. Each wall or object command is sent amount times, once per copy.
                  if (entry != null && entry.getKind() == EntityKind.GAME_OBJECT_DEF) {
                     for (int i = 0; i < amount; i++) {
                        mc.sendCommandString("placeobject " + id + " " + dir + " " + tileX + " " + tileZ);
                     }
                  } else {
                     for (int i = 0; i < amount; i++) {
                        mc.sendCommandString("placewall " + id + " " + dir + " " + tileX + " " + tileZ);
                     }
                  }

                  manager.notePaletteUse();
                  break;
               case DOOR:
                  for (int i = 0; i < amount; i++) {
                     mc.sendCommandString("placedoor " + id + " " + dir + " " + tileX + " " + tileZ);
                  }

                  manager.notePaletteUse();
                  break;
               case OBJECT:
                  for (int i = 0; i < amount; i++) {
                     mc.sendCommandString("placeobject " + id + " " + dir + " " + tileX + " " + tileZ);
                  }

                  manager.notePaletteUse();
                  break;
               case ITEM:
                  // Items go as one command that carries the amount and respawn seconds, not one
                  // command per copy.
                  int respawn = manager.getRespawnSeconds();
                  mc.sendCommandString("placeitem " + id + " " + amount + " " + respawn + " " + tileX + " " + tileZ);
                  manager.notePaletteUse();
                  break;
               default:
                  break;
            }

            // Placement modes are noted as "ADD" edits with the player's plane. REMOVE and FLOOR
            // note their edits inside their own cases.
            if (mode == EditorMode.WALL
               || mode == EditorMode.DOOR
               || mode == EditorMode.OBJECT
               || mode == EditorMode.NPC
               || mode == EditorMode.ITEM) {
               noteEdit(mc, manager, "ADD", mode.name(), id, tileX, tileZ, CoordinateContract.toPlane(mc.getOurPlayerWorldZ()));
            }
         }
      }
   }

   /**
    * Uses the player's world tile as the target, for the Place At Player buttons.
    */
   public void executePlacementAtPlayer(mudclient mc) {
      if (mc != null) {
         this.executePlacementAtWorld(mc, mc.getOurPlayerWorldX(), mc.getOurPlayerWorldZ());
      }
   }

   /**
    * Turns one tile into textured ground. The local custom floor is cleared and the texture set,
    * then matching clear-overlay and set-texture commands are sent. A caller painting many tiles
    * can pass deferReload and reload once at the end.
    */
   private static void paintGroundTexture(mudclient mc, int tileX, int tileZ, int plane, int textureId, boolean deferReload) {
      int localZ = CoordinateContract.toPlaneLocalZ(tileZ);
      World.clearCustomFloorTile(tileX, localZ, plane);
      World.setCustomGroundTexture(tileX, localZ, plane, textureId);
      // The commands use the world Z and the plane together, while the local custom-tile writes
      // above use plane-local Z.
      mc.sendCommandString("clearoverlay 0 " + tileX + " " + tileZ + " " + plane);
      mc.sendCommandString("settexture " + textureId + " " + tileX + " " + tileZ + " " + plane);
      if (!deferReload) {
         mc.requestLandscapePreviewReload();
      }
   }

   /**
    * Eyedropper sample: switches to FLOOR paint and selects the floor id read from the tile's
    * overlay. Any failure to read the tile selects natural grass (−1). The eyedropper then turns
    * off and the palette use is counted.
    */
   private static void sampleWorldTile(mudclient mc, LandscapeEditorManager manager, int tileX, int tileZ) {
      manager.setCurrentMode(EditorMode.FLOOR);
      manager.setElevationMode(0);

      try {
         LandscapeEditorService.EditorTileSnapshot snap = LandscapeEditorService.getInstance().getTileSnapshot(tileX, tileZ);
         int overlay = snap.getGroundOverlay() & 0xFF;
         // Overlay 0 means no overlay; otherwise the stored value is floor id + 1.
         if (overlay == 0) {
            manager.setSelectedId(-1);
            mc.showMessage(false, null, "@gre@[Editor] Sampled Natural Grass (no overlay)", MessageType.GAME, 0, null);
         } else {
            // For example, a stored overlay of 5 selects floor id 4.
            int floorId = overlay - 1;
            manager.setSelectedId(floorId);
            mc.showMessage(false, null, "@gre@[Editor] Sampled floor id " + floorId, MessageType.GAME, 0, null);
         }
      } catch (Exception e) {
         manager.setSelectedId(-1);
      }

      manager.setEyedropperActive(false);
      manager.notePaletteUse();
   }

   /**
    * Two-click rectangle copy. The first click anchors a corner. The second builds a stamp of
    * per-tile floor ids, −1 for no overlay, and switches straight into paste mode.
    */
   private static void handleFloorRectangleSelect(mudclient mc, LandscapeEditorManager manager, int tileX, int tileZ) {
      EditorClipboard clip = manager.getClipboard();
      if (!clip.isAwaitingSecondCorner()) {
         clip.beginRectangle(tileX, tileZ);
         mc.showMessage(false, null, "@cya@[Editor] Stamp corner 1 set. Click opposite corner.", MessageType.GAME, 0, null);
      } else {
         // The corners are normalised, so either diagonal works. For example, anchor (10, 20) then
         // click (7, 25) gives x 7 to 10 and z 20 to 25, a 4×6 stamp.
         int minX = Math.min(clip.getAnchorX(), tileX);
         int minZ = Math.min(clip.getAnchorZ(), tileZ);
         int maxX = Math.max(clip.getAnchorX(), tileX);
         int maxZ = Math.max(clip.getAnchorZ(), tileZ);
         int w = maxX - minX + 1;
         int h = maxZ - minZ + 1;
         // Stamps bigger than 48 on either side are refused, and the selection is cleared so the
         // next click starts over.
         if (w <= 48 && h <= 48) {
            int[] overlays = new int[w * h];
            int i = 0;

            for (int z = minZ; z <= maxZ; z++) {
               for (int x = minX; x <= maxX; x++) {
                  int overlay = 0;

                  try {
                     overlay = LandscapeEditorService.getInstance().getTileSnapshot(x, z).getGroundOverlay() & 255;
                  } catch (Exception ignore) {
                     overlay = 0;
                  }

                  // Stored values are row-major, z then x, which is the order pasteFloorStamp
                  // reads them back. A tile that fails to read counts as no overlay.
                  overlays[i++] = overlay == 0 ? -1 : overlay - 1;
               }
            }

            clip.setFloorStamp(new EditorClipboard.FloorStamp(w, h, overlays));
            manager.setSelectionMode(SelectionMode.BRUSH);
            manager.getClipboard().setPasteMode(true);
            mc.showMessage(
               false, null, "@gre@[Editor] Copied " + w + "x" + h + " floor stamp. Click origin to paste (Esc cancels).", MessageType.GAME, 0, null
            );
         } else {
            mc.showMessage(false, null, "@ora@[Editor] Stamp max 48x48. Selection cancelled.", MessageType.GAME, 0, null);
            clip.clearSelection();
         }
      }
   }

   /**
    * Pastes the copied stamp with its top-left at the clicked tile. It previews every cell
    * locally, then sends one packaged command and records undo when a reverse command exists.
    * Without a stamp, or if packaging fails, nothing happens.
    */
   private static void pasteFloorStamp(mudclient mc, LandscapeEditorManager manager, int originX, int originZ) {
      EditorClipboard.FloorStamp stamp = manager.getClipboard().getFloorStamp();
      if (stamp != null) {
         int plane = CoordinateContract.toPlane(originZ);
         EditorStrokePackager.PendingStroke stroke = EditorStrokePackager.packagePasteStamp(
            mc, originX, originZ, stamp, manager.getLastKnownLandscapeRevision()
         );
         if (stroke != null && stroke.forwardCommand != null) {
            // idx walks the overlays in the same row-major order they were captured. Negative
            // cells clear the floor and the others set that floor id.
            int idx = 0;

            for (int dz = 0; dz < stamp.height; dz++) {
               for (int dx = 0; dx < stamp.width; dx++) {
                  int overlay = stamp.overlays[idx++];
                  int wx = originX + dx;
                  int wz = CoordinateContract.toPlaneLocalZ(originZ + dz);
                  if (overlay < 0) {
                     World.clearCustomFloorTile(wx, wz, plane);
                  } else {
                     World.setCustomFloorTile(wx, wz, plane, overlay);
                  }
               }
            }

            mc.requestLandscapePreviewReload();
            manager.setPendingStrokeAck(stroke);
            mc.sendCommandString(stroke.forwardCommand);
            if (stroke.reverseCommand != null) {
               EditorActionRunner.recordCommands(
                  manager, stroke.label, Collections.singletonList(stroke.forwardCommand), Collections.singletonList(stroke.reverseCommand)
               );
            }

            // The edit note's primary value is the stamp's size rather than a floor id.
            noteEdit(mc, manager, "PASTE", "FLOOR", stamp.size(), originX, originZ, plane);
            mc.showMessage(
               false, null, "@gre@[Editor] Pasted floor stamp (" + stamp.width + "x" + stamp.height + ").", MessageType.GAME, 0, null
            );
         }
      }
   }

   /**
    * Applies one auto-level stroke of size × size tiles. It snapshots the vertex footprint for
    * undo, picks a target height, previews locally and sends the command. Some selections also
    * send per-tile texture, shadow or erase commands.
    */
   private static void applyAutoLevelPaintStroke(mudclient mc, LandscapeEditorManager manager, int tileX, int tileZ, int selectedId) {
      int size = manager.getAutoLevelSize();
      int plane = CoordinateContract.toPlane(tileZ);
      List<FloorAutoLevelSupport.TilePack> before = FloorAutoLevelSupport.snapshotVertexFootprint(mc, tileX, tileZ, size);
      int targetHeight;
      // A locked height is used as its low eight bits. Otherwise the target is previewed from the
      // terrain around the clicked tile.
      if (manager.isAutoLevelHeightLocked()) {
         targetHeight = manager.getAutoLevelTargetHeight() & 255;
      } else {
         targetHeight = FloorAutoLevelSupport.previewTargetHeight(mc, manager, tileX, tileZ);
      }

      boolean grassPaint = LandscapeEditorManager.isGroundTexturePaintId(selectedId);
      int flags;
      int overlay;
      // Flags 2 paints an overlay, −1 for negative ids, while levelling. Repair-only mode, grass
      // textures and the special −2 and −3 ids level only, with flags 1 and overlay 0.
      if (manager.getAutoLevelPaintMode() != AutoLevelPaintMode.REPAIR_ONLY && !grassPaint && selectedId != -2 && selectedId != -3) {
         flags = 2;
         overlay = selectedId < 0 ? -1 : selectedId;
      } else {
         flags = 1;
         overlay = 0;
      }

      FloorAutoLevelSupport.applyLocalAutoLevelPreview(mc, tileX, tileZ, size, targetHeight, flags, overlay);
      String cmd = FloorAutoLevelSupport.buildAutoLevelCommand(manager, tileX, tileZ, flags, overlay);
      mc.sendCommandString(cmd);
      if (grassPaint) {
         int grassTextureId = LandscapeEditorManager.groundTextureFromPaintId(selectedId);
         int half = size / 2;

         // This loop covers exactly size tiles from −half. For an even size like 10 that is −5 to
         // 4, one more tile on the negative side. All textures are painted with the reload
         // deferred, then reloaded once.
         for (int dx = -half; dx < -half + size; dx++) {
            for (int dz = -half; dz < -half + size; dz++) {
               paintGroundTexture(mc, tileX + dx, tileZ + dz, plane, grassTextureId, true);
            }
         }

         mc.requestLandscapePreviewReload();
      } else if (selectedId == -2 || selectedId == -3) {
         // Shadow removal (−2) and terrain erase (−3) send one command per tile over the same
         // footprint.
         int half = size / 2;

         for (int dx = -half; dx < -half + size; dx++) {
            for (int dz = -half; dz < -half + size; dz++) {
               int wx = tileX + dx;
               int wz = tileZ + dz;
               if (selectedId == -2) {
                  mc.sendCommandString("removeshadow 0 " + wx + " " + wz + " " + plane);
               } else {
                  mc.sendCommandString("eraseterrain 0 " + wx + " " + wz + " " + plane);
               }
            }
         }
      }

      // Undo replays the single auto-level command forward and restores the pre-stroke snapshot
      // backward. It is recorded only when a restore command could be built.
      String revert = FloorAutoLevelSupport.buildRestoreBatchCommand(before);
      if (revert != null) {
         EditorActionRunner.recordCommands(manager, "autolevel-" + size, Collections.singletonList(cmd), Collections.singletonList(revert));
      }

      noteEdit(mc, manager, "AUTOLEVEL", "FLOOR", overlay, tileX, tileZ, plane);
      manager.notePaletteUse();
      String modeLabel = manager.getAutoLevelPaintMode().getDisplayName();
      mc.showMessage(
         false,
         null,
         "@cya@[AutoLevel] " + size + "x" + size + " " + modeLabel + " H=" + targetHeight + " (verts " + (size + 1) + "x" + (size + 1) + ").",
         MessageType.GAME,
         0,
         null
      );
   }

   /**
    * Sends one raise, lower, flatten or smooth command for the brush footprint after applying the
    * same change to the local preview. Elevation modes outside 1 to 4 fall back to raise.
    */
   private static void sendElevationCommand(mudclient mc, LandscapeEditorManager manager, int tileX, int tileZ) {
      String verb = switch (manager.getElevationMode()) {
         case 1 -> "raise";
         case 2 -> "lower";
         case 3 -> "flatten";
         case 4 -> "smooth";
         default -> "raise";
      };
      int size = manager.getBrushSize();
      int delta = manager.getElevationDelta();
      List<FloorAutoLevelSupport.TilePack> before = FloorAutoLevelSupport.snapshotVertexFootprint(mc, tileX, tileZ, size);
      // Lower negates the delta only for the local preview. The sent command keeps the unsigned
      // delta and relies on the verb. For example, lower with delta 3 previews −3 and sends "lower
      // 5 3 x z" for brush 5.
      if ("raise".equals(verb) || "lower".equals(verb)) {
         int signedDelta = "lower".equals(verb) ? -delta : delta;
         mc.applyLocalElevationPreview(tileX, tileZ, size, signedDelta);
      } else if ("flatten".equals(verb)) {
         mc.applyLocalElevationAbsolute(tileX, tileZ, size, delta, true);
      } else if ("smooth".equals(verb)) {
         mc.applyLocalElevationSmooth(tileX, tileZ, size);
      }

      String cmd = verb + " " + size + " " + delta + " " + tileX + " " + tileZ;
      mc.sendCommandString(cmd);
      // The revision-tagged restore batch is tried first, falling back to the plain restore
      // command. With neither, no undo entry is recorded.
      String revert = EditorStrokePackager.buildRestoreBatchCommand(
         EditorStrokePackager.nextOperationId(), manager.getLastKnownLandscapeRevision(), before
      );
      if (revert == null) {
         revert = FloorAutoLevelSupport.buildRestoreBatchCommand(before);
      }

      if (revert != null) {
         String label = verb + "-" + size;
         EditorActionRunner.recordCommands(manager, label, Collections.singletonList(cmd), Collections.singletonList(revert));
      }
   }

   /**
    * Every world edit marks the editor as having edits and offers the action to WorldEditCapture,
    * in that order.
    */
   private static void noteEdit(mudclient mc, LandscapeEditorManager manager, String action, String target, int primary, int wx, int wz, int plane) {
      manager.markWorldEdited();
      WorldEditCapture.tryCapture(mc, action, target, primary, wx, wz, plane);
   }

   /**
    * Draws a 28 by 14 button around a text baseline at y. hitCtrlButton checks the same 28-pixel
    * width in panel-local x.
    */
   private static void drawCtrlButton(mudclient mc, int x, int y, String label, int mouseX, int mouseY) {
      boolean hover = mouseX >= x && mouseX <= x + CTRL_BTN_W && mouseY >= y - 11 && mouseY <= y + 3;
      mc.getSurface().drawBoxAlpha(x, y - 11, CTRL_BTN_W, CTRL_BTN_H, hover ? 3359829 : 1710618, 255);
      mc.getSurface().drawBoxBorder(x, CTRL_BTN_W, y - 11, CTRL_BTN_H, hover ? 65535 : 6710886);
      mc.getSurface().drawColoredString(x + 4, y, (hover ? "@cya@" : "@whi@") + label, 1, 16777215, 0);
   }

   /**
    * Draws the respawn row: a minus chip, a value chip whose width follows the text, a plus chip,
    * and up to four preset chips. Chip ids start with the given prefix, so the dispatcher handles
    * NPC and ITEM timers the same way.
    */
   private void drawSpawnTimerControls(mudclient mc, LandscapeEditorManager manager, int panelX, int rowY, int mouseX, int mouseY, int panelW, String p) {
      mc.getSurface().drawColoredString(panelX + 6, rowY, "@yel@Spawn:", 1, 16777215, 0);
      EditorPanelLayout.Widget r = this.layout.addChip(p + ".respawn.minus", panelX + 6 + 46, rowY, 28, "[-]", true, false);
      this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
      String timerLabel = manager.getRespawnSeconds() + "s";
      // The value chip is at least 40 wide. "60s" needs 31, so it gets 40, and "1200s" gets 45.
      // Its width moves everything to its right.
      int tw = Math.max(40, timerLabel.length() * 7 + 10);
      r = this.layout.addChip(p + ".respawn.value", panelX + 6 + 78, rowY, tw, timerLabel, true, true);
      this.layout.drawChip(mc, r, mouseX, mouseY, 17510, 1710618, 56831, 6710886, 1381653);
      r = this.layout.addChip(p + ".respawn.plus", panelX + 6 + 78 + tw + 4, rowY, 28, "[+]", true, false);
      this.layout.drawChip(mc, r, mouseX, mouseY, 3359829, 1710618, 65535, 6710886, 1381653);
      int bx = panelX + 6 + 78 + tw + 32 + 6;
      int[] presets = new int[]{30, 60, 120, 300};

      for (int i = 0; i < presets.length; i++) {
         int sec = presets[i];
         int bw = sec >= 100 ? 34 : 28;
         // Presets that would overrun the panel's right edge minus 4 are dropped, along with all
         // later ones. On a 312-wide panel with a 40-wide value chip, all four fit, with the last
         // ending at 298.
         if (bx + bw > panelX + panelW - 4) {
            break;
         }

         boolean active = manager.getRespawnSeconds() == sec;
         r = this.layout.addChip(p + ".respawn.preset." + sec, bx, rowY, bw, String.valueOf(sec), true, active);
         this.layout.drawChip(mc, r, mouseX, mouseY, 21811, 1710618, 65416, 6710886, 1381653);
         bx += bw + 4;
      }
   }

   /**
    * Draws an unregistered 14-pixel chip for the floor palette toolbar. Its click is found by
    * handleFloorPaletteToolbarClick's x ranges, not by layout.
    */
   private static void drawFloorToolChip(mudclient mc, int x, int y, int w, String label, boolean active, int mouseX, int mouseY) {
      boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y - 11 && mouseY <= y + 3;
      mc.getSurface().drawBoxAlpha(x, y - 11, w, 14, active ? 21811 : (hover ? 2241348 : 1710618), 255);
      mc.getSurface().drawBoxBorder(x, w, y - 11, 14, active ? 65416 : 6710886);
      mc.getSurface().drawColoredString(x + 3, y, (active ? "@gre@" : "@whi@") + label, 1, 16777215, 0);
   }

   /**
    * The five chips sit at local x 40, 94, 136, 178 and 226 with widths 52, 40, 40, 46 and 48.
    * handleFloorPaletteToolbarClick tests exactly these spans.
    */
   private static void drawFloorPaletteToolbar(mudclient mc, LandscapeEditorManager manager, int panelX, int rowY, int mouseX, int mouseY) {
      mc.getSurface().drawColoredString(panelX + 6, rowY, "@yel@Edit:", 1, 16777215, 0);
      drawFloorToolChip(mc, panelX + 6 + 34, rowY, 52, "Eyedrop", manager.isEyedropperActive(), mouseX, mouseY);
      drawFloorToolChip(mc, panelX + 6 + 88, rowY, 40, "Fav", manager.isSelectedFavorite(), mouseX, mouseY);
      drawFloorToolChip(mc, panelX + 6 + 130, rowY, 40, "Rect", manager.getSelectionMode() == SelectionMode.RECTANGLE, mouseX, mouseY);
      drawFloorToolChip(mc, panelX + 6 + 172, rowY, 46, "Paste", manager.getClipboard().isPasteMode(), mouseX, mouseY);
      // Grass shows as active only for a plain paint of id −1, with no eyedropper, rectangle
      // selection or paste pending.
      drawFloorToolChip(
         mc,
         panelX + 6 + 220,
         rowY,
         48,
         "Grass",
         manager.isFloorPaintMode()
            && manager.getSelectedId() == -1
            && !manager.isEyedropperActive()
            && manager.getSelectionMode() != SelectionMode.RECTANGLE
            && !manager.getClipboard().isPasteMode(),
         mouseX,
         mouseY
      );
   }

   /**
    * Chooses a palette action from the panel-local x of a click on the toolbar row. Clicks in the
    * gaps between chips do nothing. Each action resets the floor state it conflicts with and posts
    * a game message.
    */
   private static void handleFloorPaletteToolbarClick(mudclient mc, LandscapeEditorManager manager, int localX) {
      if (localX >= 40 && localX <= 92) {
         manager.toggleEyedropper();
         mc.showMessage(
            false,
            null,
            manager.isEyedropperActive() ? "@cya@[Editor] Eyedropper on \u00e2\u20ac\u201d click a tile to sample." : "@whi@[Editor] Eyedropper off.",
            MessageType.GAME,
            0,
            null
         );
      } else if (localX >= 94 && localX <= 134) {
         manager.toggleFavoriteSelected();
         mc.showMessage(
            false,
            null,
            manager.isSelectedFavorite()
               ? "@yel@[Editor] Favorited " + manager.getSelectedName()
               : "@whi@[Editor] Unfavorited " + manager.getSelectedName(),
            MessageType.GAME,
            0,
            null
         );
      } else if (localX >= 136 && localX <= 176) {
         // Rect switches to the paint tool, cancels the eyedropper, paste and any half-made
         // selection, then arms two-corner selection.
         manager.setElevationMode(0);
         manager.setEyedropperActive(false);
         manager.getClipboard().clearSelection();
         manager.getClipboard().setPasteMode(false);
         manager.setSelectionMode(SelectionMode.RECTANGLE);
         mc.showMessage(false, null, "@cya@[Editor] Rectangle stamp: click two opposite corners.", MessageType.GAME, 0, null);
      } else if (localX >= 178 && localX <= 224) {
         // Paste needs a stamp already copied. Otherwise only a message is shown and the mode is
         // left unchanged.
         if (!manager.getClipboard().hasFloorStamp()) {
            mc.showMessage(false, null, "@ora@[Editor] No floor stamp yet. Use Rect (C) first.", MessageType.GAME, 0, null);
         } else {
            manager.setElevationMode(0);
            manager.setEyedropperActive(false);
            manager.setSelectionMode(SelectionMode.BRUSH);
            manager.getClipboard().setPasteMode(true);
            mc.showMessage(false, null, "@gre@[Editor] Paste mode \u00e2\u20ac\u201d click stamp origin.", MessageType.GAME, 0, null);
         }
      } else if (localX >= 226 && localX <= 274) {
         // Grass resets the same state as the G key and selects natural grass, so the toolbar and
         // the shortcut behave alike.
         manager.setEyedropperActive(false);
         manager.getClipboard().clearSelection();
         manager.getClipboard().setPasteMode(false);
         manager.setSelectionMode(SelectionMode.BRUSH);
         manager.selectNaturalGrass();
         mc.showMessage(false, null, "@gre@[Editor] Natural Grass selected \u00e2\u20ac\u201d click to paint.", MessageType.GAME, 0, null);
      }
   }

   /**
    * Tests panel-local x against a 28-pixel control button starting at btnX. The vertical band is
    * checked by the caller.
    */
   private static boolean hitCtrlButton(int localX, int btnX) {
      return localX >= btnX && localX <= btnX + CTRL_BTN_W;
   }
}
