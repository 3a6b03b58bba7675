/*
 * Keeps all session state of the landscape editor in one eagerly built singleton: panel placement,
 * the current mode with its per-mode search, scroll, selection and direction, brush, elevation and
 * auto-level parameters, overlay flags, move-mode pickup, side-popout state and the stroke
 * awaiting a server ack. Setters clamp or normalize their input so readers can rely on fixed
 * ranges. getFilteredEntries builds the palette list from the catalog, puts favorites and recents
 * from EditorPaletteStore first, and caches the result until a setter that changes mode, search or
 * category invalidates it. onStrokeServerAck advances the revision guard and reverts rejected
 * strokes locally.
 */
package org.alredor.core.editor;

import java.io.File;
import java.util.EnumMap;
import java.util.List;

import org.alredor.core.Config;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;

/**
 * Singleton manager for landscape editor state.
 */
public final class LandscapeEditorManager {
    /**
     * Created when the class loads and never replaced, so every caller of getInstance shares one
     * state; the private constructor prevents a second instance.
     */
    private static final LandscapeEditorManager INSTANCE = new LandscapeEditorManager();

    // Editor visibility state
    private boolean editorActive = false;

    // Panel state
    private boolean collapsed = false;
    /**
     * Initial top-left of the editor panel in screen pixels; updateDrag keeps it inside the bounds
     * it is given, but setPanelPosition stores values unchecked.
     */
    private int panelX = 10;
    private int panelY = 35;
    /**
     * Set by startDragging and cleared by stopDragging; updateDrag does nothing while it is false.
     */
    private boolean dragging = false;
    /**
     * Distance from the panel's top-left to the grab point, recorded at drag start so the panel
     * keeps the same spot under the pointer while it moves.
     */
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    private boolean scrollbarDragging = false;
    /**
     * Scrollbar track geometry captured by startScrollbarDragging and used by updateScrollbarDrag
     * to turn a pointer y into a 0..1 ratio.
     */
    private int scrollbarTrackY = 0;
    private int scrollbarTrackH = 0;

    // Current editor mode
    private EditorMode currentMode = EditorMode.MENU;
    /**
     * Closed by every setCurrentMode call and whenever the editor is opened or closed.
     */
    private boolean modeDropdownOpen = false;

    // Wall sub-category filter (only used when currentMode == WALL)
    private WallCategory wallCategory = WallCategory.ALL;

    // NPC sub-category filter (only used when currentMode == NPC)
    private NpcCategory npcCategory = NpcCategory.ALL;

    // Selected entry ID for current mode
    private int selectedId = 0;

    // Direction for current mode (wall/door: 0-3, others: 0-7)
    private int selectedDirection = 0;

    // NPC spawn radius (0-50 tiles)
    private int npcRadius = 1;

    // Spawn amount (1-100 NPCs/objects per place operation)
    private int spawnAmount = 1;

    // Respawn timer in seconds (1-3600)
    private int respawnSeconds = 60;

    // Search filter
    private String searchFilter = "";
    /**
     * Index of the first visible row of the palette list; scrollBy and scrollToRatio keep it
     * between 0 and the entry count minus six.
     */
    private int scrollOffset = 0;
    /**
     * Only a flag; focusSearchField and blurSearchField also show or hide the on-screen keyboard.
     */
    private boolean searchFocused = false;

    // Remove trigger mode (0=Both, 1=Left Only, 2=Right Only)
    private int removeTriggerMode = 0;

    // Filtered entries cache to avoid repeated allocations/filtering within the same frame
    private List<EditorCatalogEntry> filteredEntriesCache = null;
    /**
     * The inputs the cached list was built from; getFilteredEntries reuses the cache only when
     * mode, search text and both category filters still equal these.
     * invalidateFilteredEntriesCache resets all of them together.
     */
    private EditorMode filteredCacheMode = null;
    private String filteredCacheSearch = null;
    private WallCategory filteredCacheWallCategory = null;
    private NpcCategory filteredCacheNpcCategory = null;
    /**
     * Reset to -1 on invalidation. The cache-hit test in getFilteredEntries keys only on mode,
     * search and categories, so changes to favorites or recents reach the list through explicit
     * invalidation, as in notePaletteUse and toggleFavoriteSelected.
     */
    private int filteredCacheFavoriteEpoch = -1;

    // Per-mode state persistence (preserve user settings across mode switches)
    private final java.util.Map<EditorMode, String> searchFilterPerMode = new EnumMap<EditorMode, String>(EditorMode.class);
    /**
     * setCurrentMode saves the mode being left into these maps and reads them back on entry.
     * setSelectedId, setSelectedDirection, setSearchFilter and the scroll methods also write the
     * current mode's slot at once. A missing key means the mode was never saved, and defaults
     * apply.
     */
    private final java.util.Map<EditorMode, Integer> scrollOffsetPerMode = new EnumMap<EditorMode, Integer>(EditorMode.class);
    private final java.util.Map<EditorMode, Integer> selectedIdPerMode = new EnumMap<EditorMode, Integer>(EditorMode.class);
    private final java.util.Map<EditorMode, Integer> selectedDirPerMode = new EnumMap<EditorMode, Integer>(EditorMode.class);

    // Move mode: picked up entity in transit
    private boolean hasPickedUpEntity = false;
    /**
     * Move-mode state: filled by setPickedUpEntity and cleared when leaving Move mode or closing
     * the editor; a null type and -1 id and coordinates mark that nothing is held.
     */
    private EditorMode pickedUpType = null;
    private int pickedUpId = -1;
    private int pickedUpSourceX = -1;  // Original tile X
    private int pickedUpSourceY = -1;  // Original tile Y
    /**
     * clearPickedUpEntity leaves this value as it was, so it only has meaning while
     * hasPickedUpEntity is true.
     */
    private int pickedUpDir = 0;       // Original direction
    private String pickedUpName = "";

    // Brush size for floor tool (1=1x1, 3=3x3, 5=5x5, 7=7x7, 9=9x9, 10=10x10, 20=20x20)
    private int brushSize = 1;

    // Advanced tool params, all validated on setter.
    /** Brush radius (1..15). */
    private int brushRadius = 1;
    /** Brush strength (1..100). */
    private int brushStrength = 100;
    /**
     * Never null: each setter replaces null with the default shown here.
     */
    private BrushShape brushShape = BrushShape.SQUARE;
    private BrushFalloff brushFalloff = BrushFalloff.FLAT;
    private SelectionMode selectionMode = SelectionMode.SINGLE_TILE;
    /** Advanced elevation tool sub-mode (separate from the floor paint {@code elevationMode}). */
    private ElevationMode elevationToolMode = ElevationMode.RAISE;
    /** Active plane for multi-plane work (0..3; surface = 0). */
    private int activePlane = 0;
    /** UI/editor state machine. */
    private UIEditorState uiState = UIEditorState.VIEWING;

    // Elevation tool state
    private int pickedElevation = 0;
    private int targetHeight = 0;
    // Elevation delta per click (how much to raise/lower)
    private int elevationDelta = 1;
    // Elevation paint mode: 0 = Floor paint, 1 = Raise, 2 = Lower, 3 = Flatten, 4 = Smooth
    private int elevationMode = 0;

    // Auto-level elevation: locks a target height for stamps.
    private boolean autoLevelEnabled = false;
    /**
     * Only 10 or 20; setAutoLevelSize maps any other value to 10.
     */
    private int autoLevelSize = 10;
    /**
     * -1 means no height is locked; otherwise a value 0..255, paired with autoLevelHeightLocked
     * being true.
     */
    private int autoLevelTargetHeight = -1;
    private boolean autoLevelHeightLocked = false;
    private boolean autoLevelPickHeightPending = false;
    private AutoLevelPaintMode autoLevelPaintMode = AutoLevelPaintMode.PAINT_AND_REPAIR;

    // --- Stroke packaging state -------------------------------
    // Tracks the last-seen server landscape revision.
    private long lastKnownLandscapeRevision = 0L;

    // The single pending stroke awaiting a server ack.
    private EditorStrokePackager.PendingStroke pendingStrokeAck = null;

    // Editor view mode flags
    private boolean showGrid = false;  // Grid overlay disabled by default
    private boolean showCollisionWireframe = false;  // Collision wireframe overlay
    private boolean showTileHUD = true;  // Tile HUD enabled by default
    private boolean freeCamActive = false;  // Free-camera flight
    private boolean showRoofs = true;  // Show roofs; OFF hides them
    private boolean extendedDrawDistance = false;  // Push landscape draw distance further

    // Eyedropper picker mode
    private boolean eyedropperActive = false;

    /**
     * Owned by this manager for its whole life and handed out by getters, so all editor code
     * shares the same clipboard, undo history, selection set and command palette.
     */
    private final EditorClipboard clipboard = new EditorClipboard();
    private final EditorHistory history = new EditorHistory();
    private final EditorSelectionSet selectionSet = new EditorSelectionSet();
    private final EditorCommandPalette commandPalette = new EditorCommandPalette();
    private boolean showWalkability = false;
    private boolean showHeightHeatmap = false;
    private boolean smartSnap = false;
    private boolean sectorLock = false;
    /** True while world clicks select entities instead of editing (M key). */
    private boolean multiSelect = false;
    /** True when the next Move drag should move the whole selection. */
    private boolean pendingSelectionMove = false;
    /** Quarter-turns applied to paste preview (cycles 0..3). */
    private int pasteRotateSteps = 0;
    /** Last saved prefab name for convenience save/load. */
    private String pendingPrefabName = null;

    /** Local editor user (blank by default). */
    private String localEditorUser = "";

    // Long-press / drag floor paint bookkeeping.
    private boolean elevPaintDragging = false;
    /**
     * Changed only through setElevStrokePending; nothing else in this class sets or clears it.
     */
    private boolean elevStrokePending = false;

    /** Arm flag for destructive actions. */
    private boolean destructiveArmed = false;

    /** Editor drawer layout mode. */
    private EditorLayoutMode layoutMode = EditorLayoutMode.CLASSIC;

    // Debug overlays
    private boolean showSectorBoundaries = false;
    private boolean showElevation = false;
    private boolean showFloorRoofIds = false;
    private boolean showWallsDirections = false;
    private boolean showDirtyTiles = false;
    private boolean showProvenance = false;
    private boolean showEntitySpawns = false;

    // NPC / Object side-popout
    private boolean sidePopoutVisible = false;
    /**
     * Popout state is separate from the main panel's mode, search and scroll, so browsing in the
     * popout does not alter the main palette selection or its cache.
     */
    private EditorMode sidePopoutMode = EditorMode.NPC;
    private NpcCategory sidePopoutNpcCategory = NpcCategory.CHARACTERS;
    private int sidePopoutX = 0;
    private int sidePopoutY = 0;
    private int sidePopoutScrollOffset = 0;
    private String sidePopoutSearch = "";

    // Touch-drag scrolling of the palette list
    private boolean listDragging = false;
    /**
     * -1 means no drag is in progress; updateListDrag ignores pointer moves until beginListDrag
     * records a start y.
     */
    private int listDragLastY = -1;
    /**
     * Pixels moved since the last whole row was scrolled; the remainder carries over, so slow
     * drags still scroll once their movement adds up to a row.
     */
    private int listDragAccum = 0;

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private LandscapeEditorManager() {
    }

    /**
     * Returns the singleton instance.
     */
    public static LandscapeEditorManager getInstance() {
        return INSTANCE;
    }

    // ==================== Editor Active State ====================

    /**
     * Returns whether the editor is visible and active.
     */
    public boolean isEditorActive() {
        return editorActive;
    }

    /**
     * Sets the editor active state.
     */
    public void setEditorActive(boolean active) {
        // Opening sets the flags and loads palette favorites and recents; closing drops transient
        // interaction state, so reopening starts without a held entity, an active picker or a
        // stale clipboard selection.
        this.editorActive = active;
        if (active) {
            // Only the focus flag is set here; unlike focusSearchField, no on-screen keyboard is
            // requested.
            searchFocused = true;
            if (currentMode == null) {
                currentMode = EditorMode.MENU;
            }
            modeDropdownOpen = false;
            try {
                // Loads favorites and recents from the client cache directory. Any failure is
                // swallowed so the editor still opens; pinFavoritesAndRecents then falls back to
                // plain catalog order if the store cannot answer.
                EditorPaletteStore.getInstance().ensureLoaded(new File(Config.F_CACHE_DIR));
            } catch (Exception ignored) {
            }
        } else {
            // Leaving the editor drops a held Move-mode entity, so reopening never resumes a
            // pending move.
            clearPickedUpEntity();
            modeDropdownOpen = false;
            eyedropperActive = false;
            multiSelect = false;
            clipboard.clearSelection();
        }
    }

    /**
     * Toggles editor active state.
     */
    public void toggleEditor() {
        setEditorActive(!editorActive);
    }

    // ==================== Mode ====================

    /**
     * Returns the current editor mode.
     */
    public EditorMode getCurrentMode() {
        return currentMode;
    }

    /**
     * Sets the current editor mode.
     */
    public void setCurrentMode(EditorMode mode) {
        // Null becomes MENU, so the per-mode maps never receive a null key, which EnumMap rejects
        // with a NullPointerException.
        if (mode == null) mode = EditorMode.MENU;
        // Calling with the current mode only closes the dropdown; saved state, selection and cache
        // stay as they are.
        if (currentMode != mode) {
            invalidateFilteredEntriesCache();  // Mode change invalidates cache
        }
        modeDropdownOpen = false;

        // Persist current mode's state before switching.
        if (currentMode != mode) {
            // Saved under the outgoing mode's key because currentMode still holds the old mode
            // here; assigning the new mode first would file these values under the wrong key.
            searchFilterPerMode.put(currentMode, searchFilter);
            scrollOffsetPerMode.put(currentMode, scrollOffset);
            selectedIdPerMode.put(currentMode, selectedId);
            selectedDirPerMode.put(currentMode, selectedDirection);

            currentMode = mode;
            // Leaving Move mode drops any held entity, so a pickup never carries into a placing
            // mode.
            if (currentMode != EditorMode.MOVE) {
                clearPickedUpEntity();
            }

            // Restore per-mode state (defaults safe for first-time mode entry)
            searchFilter = searchFilterPerMode.containsKey(mode) ? searchFilterPerMode.get(mode) : "";
            // These restores, with the search text restored just above, must come before
            // getFilteredEntries below, because the default selection is taken from the list
            // filtered by the new mode's restored search. Wall and NPC categories are not kept per
            // mode and carry over unchanged.
            scrollOffset = scrollOffsetPerMode.containsKey(mode) ? scrollOffsetPerMode.get(mode) : 0;
            selectedDirection = selectedDirPerMode.containsKey(mode) ? selectedDirPerMode.get(mode) : 0;

            // Menu has no palette, so its selection is always 0 regardless of what was saved.
            if (mode == EditorMode.MENU) {
                selectedId = 0;
            } else {
                if (selectedIdPerMode.containsKey(mode)) {
                    selectedId = selectedIdPerMode.get(mode);
                } else if (mode == EditorMode.FLOOR) {
                    // Default to natural grass sentinel (-1) on first entry.
                    selectedId = -1;
                    // The first Floor visit also switches the floor tool back to paint. The -1 id
                    // is stored in selectedIdPerMode only when Floor is later left.
                    elevationMode = 0;
                } else {
                    // Other modes default to the first row of the new list. After pinning, that
                    // row may be a favorite or recent rather than the first catalog match; an
                    // empty list gives 0.
                    List<EditorCatalogEntry> entries = getFilteredEntries();
                    if (!entries.isEmpty()) {
                        selectedId = entries.get(0).getId();
                    } else {
                        selectedId = 0;
                    }
                }
            }
        }
    }

    /** True when the tile picker is active. */
    public boolean isEyedropperActive() {
        return eyedropperActive;
    }

    /** Sets the tile picker state; activating clears the clipboard selection and paste mode. */
    public void setEyedropperActive(boolean active) {
        // Picking and pasting use the same click, so turning the picker on clears the clipboard
        // selection and leaves paste mode; turning it off changes nothing else.
        this.eyedropperActive = active;
        if (active) {
            clipboard.clearSelection();
            clipboard.setPasteMode(false);
        }
    }

    /** Toggles the tile picker. */
    public void toggleEyedropper() {
        setEyedropperActive(!eyedropperActive);
    }

    /** Selection clipboard. */
    public EditorClipboard getClipboard() {
        return clipboard;
    }

    /**
     * Jump to the Floor mode natural-grass sentinel (selectedId={@code -1}).
     */
    public void selectNaturalGrass() {
        // The mode is set before the id; calling setSelectedId first would let setCurrentMode
        // replace it with the saved or default Floor id. setSelectedId also records -1 for Floor
        // in selectedIdPerMode.
        setCurrentMode(EditorMode.FLOOR);
        // setCurrentMode resets elevationMode only on the first Floor visit, so this line resets
        // it on every call.
        elevationMode = 0;
        setSelectedId(-1);
    }

    /** True for ground-texture paint ids ({@code -1000} and below). */
    public static boolean isGroundTexturePaintId(int paintId) {
        return paintId <= -1000;
    }

    /** Maps a ground-texture paint id to its texture index, or -1 for other ids. */
    public static int groundTextureFromPaintId(int paintId) {
        // Example: -1000 maps to texture 0 and -1007 to texture 7; -1 (natural grass) and any id
        // above -1000 give -1.
        return isGroundTexturePaintId(paintId) ? (-paintId) - 1000 : -1;
    }

    /** Records use of the selected id in the palette recents. */
    public void notePaletteUse() {
        // The recents list changes the pinned order of the palette, so the cached list is dropped
        // after a successful note; a store failure skips both steps.
        try {
            EditorPaletteStore.getInstance().noteUsed(currentMode, selectedId);
            invalidateFilteredEntriesCache();
        } catch (Exception ignored) {
        }
    }

    /** Toggle favorite for the current mode's selected id. */
    public void toggleFavoriteSelected() {
        try {
            // Invalidated so the toggled entry moves into or out of the pinned favorites at the
            // top on the next list build.
            EditorPaletteStore.getInstance().toggleFavorite(currentMode, selectedId);
            invalidateFilteredEntriesCache();
        } catch (Exception ignored) {
        }
    }

    public boolean isSelectedFavorite() {
        try {
            // Any store failure reads as not a favorite.
            return EditorPaletteStore.getInstance().isFavorite(currentMode, selectedId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the mode dropdown is open.
     */
    public boolean isModeDropdownOpen() {
        return modeDropdownOpen;
    }

    /**
     * Sets the mode dropdown open state.
     */
    public void setModeDropdownOpen(boolean open) {
        this.modeDropdownOpen = open;
    }

    /**
     * Toggles the mode dropdown.
     */
    public void toggleModeDropdown() {
        modeDropdownOpen = !modeDropdownOpen;
    }

    /**
     * Returns plane label.
     * @param plane plane index
     */
    public static String getPlaneLabel(int plane) {
        // Labels match getPlaneLabels by index; any index outside 0..3 falls back to the surface
        // label.
        switch (plane) {
            case 0:
                return "Surface";
            case 1:
                return "Floor 1";
            case 2:
                return "Floor 2";
            case 3:
                return "Underground";
            default:
                return "Surface";
        }
    }

    /** Plane labels in plane-index order. */
    public static String[] getPlaneLabels() {
        return new String[]{"Surface", "Floor 1", "Floor 2", "Underground"};
    }

    // ==================== Pickup State (Move Mode) ====================

    /**
     * Returns whether has picked up entity.
     */
    public boolean hasPickedUpEntity() {
        return hasPickedUpEntity;
    }

    /**
     * Sets the picked up entity.
     * @param type Entity type or asset type
     * @param id Object/entity identifier
     * @param name Display name
     * @param sourceX Source tile X
     * @param sourceY Source tile Y
     * @param direction Entity direction
     */
    public void setPickedUpEntity(EditorMode type, int id, String name, int sourceX, int sourceY, int direction) {
        // Every field is overwritten, so a new pickup replaces an earlier one without a prior
        // clear.
        this.hasPickedUpEntity = true;
        this.pickedUpType = type;
        this.pickedUpId = id;
        // A null name becomes a label built from the id, e.g. id 12 gives "ID 12".
        this.pickedUpName = name != null ? name : "ID " + id;
        this.pickedUpSourceX = sourceX;
        this.pickedUpSourceY = sourceY;
        // The direction is also copied into selectedDirection without the modulo of
        // setSelectedDirection and without a per-mode save, so a value outside the current mode's
        // range is shown as a bare number by getDirectionLabel.
        this.pickedUpDir = direction;
        // Keep the picked-up entity's original facing.
        this.selectedDirection = direction;
    }

    /**
     * Clears picked up entity.
     */
    public void clearPickedUpEntity() {
        // pickedUpDir keeps its last value here; readers check hasPickedUpEntity first.
        this.hasPickedUpEntity = false;
        this.pickedUpType = null;
        this.pickedUpId = -1;
        this.pickedUpName = "";
        this.pickedUpSourceX = -1;
        this.pickedUpSourceY = -1;
    }

    /**
     * Returns picked up type.
     */
    public EditorMode getPickedUpType() {
        return pickedUpType;
    }

    /**
     * Returns picked up id.
     */
    public int getPickedUpId() {
        return pickedUpId;
    }

    /**
     * Returns picked up name.
     */
    public String getPickedUpName() {
        return pickedUpName;
    }

    /**
     * Returns picked up source x.
     */
    public int getPickedUpSourceX() {
        return pickedUpSourceX;
    }

    /**
     * Returns picked up source y.
     */
    public int getPickedUpSourceY() {
        return pickedUpSourceY;
    }

    /**
     * Returns picked up dir.
     */
    public int getPickedUpDir() {
        return pickedUpDir;
    }

    // ==================== Selected Entry ====================

    /**
     * Returns selected id.
     */
    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Sets the selected id.
     */
    public void setSelectedId(int id) {
        // No range check: -1 and ground-texture ids at -1000 and below are accepted as Floor
        // selections.
        this.selectedId = id;
        // Persist the selection for the current mode so it can be restored after mode switches
        selectedIdPerMode.put(currentMode, id);
    }

    // ==================== Direction ====================

    /**
     * Returns selected direction.
     */
    public int getSelectedDirection() {
        return selectedDirection;
    }

    /**
     * Sets the selected direction.
     */
    public void setSelectedDirection(int dir) {
        // Wall and door modes use 4 directions, all other modes 8.
        int maxDirs = (currentMode == EditorMode.WALL || currentMode == EditorMode.DOOR) ? 4 : 8;
        // The double modulo keeps negative input in range: with 4 directions, -1 gives ((-1 % 4) +
        // 4) % 4 = 3 and 9 gives 1; with 8 directions, -1 gives 7.
        this.selectedDirection = ((dir % maxDirs) + maxDirs) % maxDirs;
        // Persist direction for the current mode so it can be restored after mode switches
        selectedDirPerMode.put(currentMode, selectedDirection);
    }

    /**
     * Rotates clockwise.
     */
    public void rotateClockwise() {
        int maxDirs = (currentMode == EditorMode.WALL || currentMode == EditorMode.DOOR) ? 4 : 8;
        // Wraps at the mode's count, e.g. wall direction 3 turns to 0 and object direction 7 turns
        // to 0.
        selectedDirection = (selectedDirection + 1) % maxDirs;
        // Persist direction for the current mode so it can be restored after mode switches
        selectedDirPerMode.put(currentMode, selectedDirection);
    }

    /**
     * Rotates counter clockwise.
     */
    public void rotateCounterClockwise() {
        int maxDirs = (currentMode == EditorMode.WALL || currentMode == EditorMode.DOOR) ? 4 : 8;
        // Adding maxDirs before the modulo keeps the result non-negative: direction 0 turns to 3
        // in wall mode and to 7 otherwise.
        selectedDirection = (selectedDirection - 1 + maxDirs) % maxDirs;
        // Persist direction for the current mode so it can be restored after mode switches
        selectedDirPerMode.put(currentMode, selectedDirection);
    }

    /**
     * Returns direction label.
     */
    public String getDirectionLabel() {
        // For Wall and Door modes: 4 directions
        if (currentMode == EditorMode.WALL || currentMode == EditorMode.DOOR) {
            // Any direction outside 0..3, which setPickedUpEntity can store, falls through to the
            // bare number.
            switch (selectedDirection) {
                case 0:
                    return "0 (North Edge)";
                case 1:
                    return "1 (West Edge)";
                case 2:
                    return "2 (Diagonal NW-SE)";
                case 3:
                    return "3 (Diagonal NE-SW)";
                default:
                    return String.valueOf(selectedDirection);
            }
        }
        // Other modes: 8 directions
        switch (selectedDirection) {
            case 0:
                return "0 (N 0°)";
            case 1:
                return "1 (NE 45°)";
            case 2:
                return "2 (E 90°)";
            case 3:
                return "3 (SE 135°)";
            case 4:
                return "4 (S 180°)";
            case 5:
                return "5 (SW 225°)";
            case 6:
                return "6 (W 270°)";
            case 7:
                return "7 (NW 315°)";
            default:
                return String.valueOf(selectedDirection);
        }
    }

    // ==================== NPC Radius ====================

    /**
     * Returns NPC radius.
     */
    public int getNpcRadius() {
        return npcRadius;
    }

    /**
     * Sets the NPC radius.
     */
    public void setNpcRadius(int radius) {
        // Clamped to 0..50, so stepping stops at the ends instead of wrapping; unlike the spawn
        // amount, 0 is allowed.
        this.npcRadius = Math.max(0, Math.min(50, radius));
    }

    /**
     * Increase NPC radius.
     */
    public void increaseNpcRadius() {
        setNpcRadius(npcRadius + 1);
    }

    /**
     * Decrease NPC radius.
     */
    public void decreaseNpcRadius() {
        setNpcRadius(npcRadius - 1);
    }

    /**
     * Adds to NPC radius.
     * @param delta amount to add
     */
    public void addNpcRadius(int delta) {
        setNpcRadius(npcRadius + delta);
    }

    // ==================== Spawn Amount ====================

    /**
     * Returns spawn amount.
     */
    public int getSpawnAmount() {
        return spawnAmount;
    }

    /**
     * Sets the spawn amount.
     */
    public void setSpawnAmount(int amount) {
        // Clamped to 1..100, so the decrease steps never reach zero spawns.
        this.spawnAmount = Math.max(1, Math.min(100, amount));
    }

    /**
     * Increase spawn amount.
     */
    public void increaseSpawnAmount() {
        setSpawnAmount(spawnAmount + 1);
    }

    /**
     * Decrease spawn amount.
     */
    public void decreaseSpawnAmount() {
        setSpawnAmount(spawnAmount - 1);
    }

    /**
     * Adds spawn amount.
     * @param delta amount to add
     */
    public void addSpawnAmount(int delta) {
        setSpawnAmount(spawnAmount + delta);
    }

    // ==================== Respawn Timer ====================

    /**
     * Returns respawn seconds.
     */
    public int getRespawnSeconds() {
        return respawnSeconds;
    }

    /**
     * Sets the respawn seconds.
     */
    public void setRespawnSeconds(int seconds) {
        // Clamped to 1..3600; the step methods move by 10, so 5 decreased gives -5, which clamps
        // to 1, and 3595 increased clamps to 3600.
        this.respawnSeconds = Math.max(1, Math.min(3600, seconds));
    }

    /**
     * Increase respawn seconds.
     */
    public void increaseRespawnSeconds() {
        setRespawnSeconds(respawnSeconds + 10);
    }

    /**
     * Decrease respawn seconds.
     */
    public void decreaseRespawnSeconds() {
        setRespawnSeconds(respawnSeconds - 10);
    }

    /**
     * Adds respawn seconds.
     * @param delta seconds to add
     */
    public void addRespawnSeconds(int delta) {
        setRespawnSeconds(respawnSeconds + delta);
    }

    // ==================== Search Filter ====================

    /**
     * Returns whether search focused.
     */
    public boolean isSearchFocused() {
        return searchFocused;
    }

    /**
     * Sets the search focused state.
     */
    public void setSearchFocused(boolean focused) {
        this.searchFocused = focused;
    }

    /**
     * Focus search field.
     * @param host client instance
     */
    public void focusSearchField(mudclient host) {
        setSearchFocused(true);
        // The on-screen keyboard is requested only on Android or in the browser client, and only
        // when a host and a client port exist; elsewhere the call just sets the focus flag.
        if (host != null && mudclient.clientPort != null && (org.alredor.core.Config.isAndroid() || mudclient.clientPort.isBrowserClient())) {
            mudclient.clientPort.drawKeyboard();
        }
    }

    /**
     * Blur search field.
     * @param host client instance
     */
    public void blurSearchField(mudclient host) {
        // The keyboard is closed only if this call removed focus and the keyboard is showing, so
        // blurring an unfocused field never hides a keyboard opened elsewhere.
        boolean wasFocused = searchFocused;
        setSearchFocused(false);
        if (wasFocused && host != null && mudclient.clientPort != null && osConfig.F_SHOWING_KEYBOARD) {
            mudclient.clientPort.closeKeyboard();
        }
    }

    /**
     * Returns search filter.
     */
    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * Sets the search filter.
     */
    public void setSearchFilter(String filter) {
        // Null becomes empty so the cache comparison in getFilteredEntries compares two strings.
        this.searchFilter = filter == null ? "" : filter;
        // Persist search filter for the current mode (prevents lost search on mode switches)
        searchFilterPerMode.put(currentMode, this.searchFilter);
        // Order matters: the cache is dropped and the scroll reset before getFilteredEntries
        // rebuilds the list for the new text, and the first row of that list becomes the
        // selection.
        invalidateFilteredEntriesCache();  // Search filter changed, invalidate cache
        scrollOffset = 0;
        // Persist the reset scroll offset per-mode
        scrollOffsetPerMode.put(currentMode, scrollOffset);
        // Auto-select first matching entry when search filter is applied
        List<EditorCatalogEntry> entries = getFilteredEntries();
        // When nothing matches, the previous selection stays in place even though it is not in the
        // empty list.
        if (!entries.isEmpty()) {
            selectedId = entries.get(0).getId();
            // Persist per-mode selection whenever search updates selection
            selectedIdPerMode.put(currentMode, selectedId);
        }
    }

    // ==================== Remove Trigger Mode ====================

    /**
     * Returns remove trigger mode.
     */
    public int getRemoveTriggerMode() {
        return removeTriggerMode;
    }

    /**
     * Sets the remove trigger mode.
     */
    public void setRemoveTriggerMode(int mode) {
        // Out-of-range values clamp, e.g. 5 becomes Right-Click Only (2) and -1 becomes Both (0).
        this.removeTriggerMode = Math.max(0, Math.min(2, mode));
    }

    /**
     * Cycle remove trigger mode.
     */
    public void cycleRemoveTriggerMode() {
        // Cycles Both (0), Left Only (1), Right Only (2), then back to Both.
        this.removeTriggerMode = (this.removeTriggerMode + 1) % 3;
    }

    /**
     * Returns remove trigger mode name.
     */
    public String getRemoveTriggerModeName() {
        switch (removeTriggerMode) {
            case 1:
                return "Left-Click Only";
            case 2:
                return "Right-Click Only";
            case 0:
            default:
                return "Both (Left & Right)";
        }
    }

    /**
     * Returns whether left click remove allowed.
     */
    public boolean isLeftClickRemoveAllowed() {
        // Mode 0 allows both buttons, so this and isRightClickRemoveAllowed both return true for
        // it.
        return removeTriggerMode == 0 || removeTriggerMode == 1;
    }

    /**
     * Returns whether right click remove allowed.
     */
    public boolean isRightClickRemoveAllowed() {
        return removeTriggerMode == 0 || removeTriggerMode == 2;
    }

    // ==================== Collapse State ====================

    /**
     * Returns whether collapsed.
     */
    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Sets the collapsed state.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    /**
     * Toggles collapsed.
     */
    public void toggleCollapsed() {
        this.collapsed = !this.collapsed;
    }

    /**
     * Alias for {@link #toggleCollapsed()}.
     */
    public void toggleCollapse() {
        this.toggleCollapsed();
    }

    /**
     * Returns drag offset x.
     */
    public int getDragOffsetX() {
        return dragOffsetX;
    }

    /**
     * Returns drag offset y.
     */
    public int getDragOffsetY() {
        return dragOffsetY;
    }

    /**
     * Gets scrollbar track y.
     */
    public int getScrollbarTrackY() {
        return scrollbarTrackY;
    }

    /**
     * Gets scrollbar track h.
     */
    public int getScrollbarTrackH() {
        return scrollbarTrackH;
    }

    /**
     * Sets the scroll ratio.
     * @param ratio scroll position in [0,1]
     */
    public void setScrollRatio(float ratio) {
        // Same clamping as scrollToRatio: values outside 0..1 are pinned to the first or last
        // offset.
        scrollToRatio(ratio);
    }

    /**
     * Returns remove trigger label.
     */
    public String getRemoveTriggerLabel() {
        // Same mapping as getRemoveTriggerModeName with shorter wording; any value other than 1 or
        // 2 gives the both-buttons label.
        switch (removeTriggerMode) {
            case 1:
                return "Left-Click Only";
            case 2:
                return "Right-Click Only";
            default:
                return "Left & Right Click";
        }
    }

    // ==================== Panel Position ====================

    /**
     * Gets panel x.
     */
    public int getPanelX() {
        return panelX;
    }

    /**
     * Returns panel y.
     */
    public int getPanelY() {
        return panelY;
    }

    /**
     * Sets the panel position.
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void setPanelPosition(int x, int y) {
        // Stored unchecked; only updateDrag clamps the panel to the screen.
        this.panelX = x;
        this.panelY = y;
    }

    /**
     * Returns whether dragging.
     */
    public boolean isDragging() {
        return dragging;
    }

    /**
     * Start dragging.
     * Store the current drag offset relative to panel position
     */
    public void startDragging(int mouseX, int mouseY) {
        this.dragging = true;
        // mouseX/mouseY are in screen coordinates; panelX/panelY are the current panel top-left in screen coordinates
        this.dragOffsetX = mouseX - this.panelX;
        this.dragOffsetY = mouseY - this.panelY;
    }

    /**
     * Stops dragging.
     */
    public void stopDragging() {
        this.dragging = false;
    }

    /**
     * Update drag position based on current mouse location.
     * areaW/areaH are the screen width/height (bounds), panelW/panelH the panel dimensions being dragged.
     */
    public void updateDrag(int screenX, int screenY, int areaW, int areaH, int panelW, int panelH) {
        if (!dragging) return;

        // Compute maximum allowed panel top-left so it remains fully visible
        int maxX = Math.max(0, areaW - panelW);
        // When the panel is larger than the area the maximum is 0, so the panel is pinned to the
        // top or left edge.
        int maxY = Math.max(0, areaH - panelH);

        // Compute desired top-left from mouse minus the stored grab offset
        int desiredX = screenX - this.dragOffsetX;
        int desiredY = screenY - this.dragOffsetY;

        // Clamp to allowed range
        desiredX = Math.max(0, Math.min(maxX, desiredX));
        // Example: area 800x600, panel 200x300, offset (50, 10), pointer (700, 20): desired (650,
        // 10) clamps to maxX 600, giving (600, 10).
        desiredY = Math.max(0, Math.min(maxY, desiredY));

        this.panelX = desiredX;
        this.panelY = desiredY;
    }

    // ==================== Scrollbar ====================

    /**
     * Returns whether scrollbar dragging.
     */
    public boolean isScrollbarDragging() {
        return scrollbarDragging;
    }

    /**
     * Start scrollbar dragging.
     */
    public void startScrollbarDragging(int trackY, int trackH) {
        // Track position and height are stored once here, so every updateScrollbarDrag maps
        // pointer y against the same track until the drag ends.
        this.scrollbarDragging = true;
        this.scrollbarTrackY = trackY;
        this.scrollbarTrackH = trackH;
    }

    /** True while a touch-drag is scrolling the palette list. */
    public boolean isListDragging() {
        return listDragging;
    }

    /** Begin touch-drag list scrolling at the given y. */
    public void beginListDrag(int y) {
        // The accumulator restarts at 0 on each new drag, so leftover pixels from the previous
        // drag cause no jump.
        this.listDragging = true;
        this.listDragLastY = y;
        this.listDragAccum = 0;
    }

    /** Update touch-drag list scroll for pointer y. */
    public void updateListDrag(int y) {
        // Moves before beginListDrag, or after stopListDragging has reset the start y to -1, are
        // ignored.
        if (!listDragging || listDragLastY < 0) return;
        listDragAccum += (y - listDragLastY);
        listDragLastY = y;
        // ~14px per row; drag down = scroll up
        int step = 14;
        // Rows move only once a full 14 px has built up. Integer division truncates toward zero:
        // 30 px gives 2 rows and leaves 2; -20 px gives -1 row and leaves -6, so the remainder
        // keeps its sign.
        if (Math.abs(listDragAccum) >= step) {
            int rows = listDragAccum / step;
            // Negated because dragging down, a positive pixel delta, brings earlier rows into view
            // and lowers the offset.
            scrollBy(-rows);
            listDragAccum -= rows * step;
        }
    }

    /** End touch-drag list scrolling. */
    public void stopListDragging() {
        this.listDragging = false;
        this.listDragLastY = -1;
        this.listDragAccum = 0;
    }

    /**
     * Stop scrollbar dragging.
     */
    public void stopScrollbarDragging() {
        this.scrollbarDragging = false;
    }

    /**
     * Recompute scroll offset from drag y coordinate.
     */
    public void updateScrollbarDrag(int dragY) {
        // Does nothing unless a scrollbar drag is active with a positive track height; the height
        // check also prevents division by zero.
        if (!scrollbarDragging || scrollbarTrackH <= 0) return;
        // Example: a track at y 100 with height 200 and the pointer at 150 gives ratio 0.25;
        // pointers above or below the track give ratios outside 0..1, which scrollToRatio clamps.
        float ratio = (float) (dragY - scrollbarTrackY) / scrollbarTrackH;
        scrollToRatio(ratio);
    }

    /**
     * Clamp ratio to [0,1], compute scroll offset.
     */
    public void scrollToRatio(float ratio) {
        List<EditorCatalogEntry> entries = getFilteredEntries();
        // Six rows are treated as visible, so the last offset shows the last six entries; with six
        // or fewer entries the list cannot scroll.
        int maxOffset = Math.max(0, entries.size() - 6);  // 6 visible items
        if (maxOffset <= 0) {
            // With nothing to scroll, the offset is forced to 0 and saved whatever the ratio.
            scrollOffset = 0;
            // Persist new scroll offset
            scrollOffsetPerMode.put(currentMode, scrollOffset);
            return;
        }
        ratio = Math.max(0f, Math.min(1f, ratio));
        // Example: 20 entries give maxOffset 14, so ratio 0.5 gives offset 7 and ratio 0.98 gives
        // 13.72, which rounds to 14.
        scrollOffset = Math.round(ratio * maxOffset);
        // Persist new scroll offset per-mode so it is restored when switching back to this mode
        scrollOffsetPerMode.put(currentMode, scrollOffset);
    }

    // ==================== Scroll ====================

    /**
     * Returns scroll offset.
     */
    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Scroll by delta.
     */
    public void scrollBy(int delta) {
        List<EditorCatalogEntry> entries = getFilteredEntries();
        int maxOffset = Math.max(0, entries.size() - 6);  // 6 visible items
        // Clamped to 0..maxOffset, so scrolling past either end stops there; e.g. with 10 entries
        // (max 4), offset 3 scrolled by 5 ends at 4.
        scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset + delta));
        // Persist new scroll offset per-mode for restoration when switching back to this mode
        scrollOffsetPerMode.put(currentMode, scrollOffset);
    }

    /**
     * Scroll up.
     */
    public void scrollUp() {
        scrollBy(-1);
    }

    /**
     * Scroll down.
     */
    public void scrollDown() {
        scrollBy(1);
    }

    /** Page up by five rows. */
    public void pageUp() {
        // Five rows against the six that scrollBy treats as visible, so one previously visible row
        // stays on screen after a page.
        scrollBy(-5);  // Approximate visible item count
    }

    /**
     * Page down by five rows.
     */
    public void pageDown() {
        scrollBy(5);
    }

    // ==================== Wall Category ====================

    /**
     * Returns wall category.
     */
    public WallCategory getWallCategory() {
        return wallCategory;
    }

    /**
     * Sets the wall category.
     */
    public void setWallCategory(WallCategory cat) {
        // The change check compares the raw argument, so passing null while already on ALL still
        // counts as a change and resets scroll and selection.
        if (this.wallCategory != cat) {
            this.wallCategory = cat != null ? cat : WallCategory.ALL;
            invalidateFilteredEntriesCache();
            scrollOffset = 0;
            // Persist reset scroll offset per-mode
            scrollOffsetPerMode.put(currentMode, scrollOffset);
            // Auto-select first matching item when category changes
            List<EditorCatalogEntry> entries = getFilteredEntries();
            if (!entries.isEmpty()) {
                // Same rule as setSearchFilter: the first row of the newly filtered list becomes
                // the selection, and an empty result keeps the old one.
                selectedId = entries.get(0).getId();
                // Persist new selection per-mode
                selectedIdPerMode.put(currentMode, selectedId);
            }
        }
    }

    public NpcCategory getNpcCategory() {
        return npcCategory;
    }

    /**
     * Mirrors setWallCategory for the NPC filter: null becomes ALL, the cache is dropped, scroll
     * resets to 0, and the first matching entry, if any, becomes the current mode's selection.
     */
    public void setNpcCategory(NpcCategory cat) {
        if (this.npcCategory != cat) {
            this.npcCategory = cat != null ? cat : NpcCategory.ALL;
            invalidateFilteredEntriesCache();
            scrollOffset = 0;
            scrollOffsetPerMode.put(currentMode, scrollOffset);
            List<EditorCatalogEntry> entries = getFilteredEntries();
            if (!entries.isEmpty()) {
                selectedId = entries.get(0).getId();
                selectedIdPerMode.put(currentMode, selectedId);
            }
        }
    }

    // ==================== Filtered Entries ====================

    /** Returns filtered entries for the current mode, search and category. */
    public List<EditorCatalogEntry> getFilteredEntries() {
        // Modes without a palette always get an empty list and never touch the cache.
        if (currentMode == EditorMode.MENU || currentMode == EditorMode.MOVE || currentMode == EditorMode.REMOVE || currentMode == EditorMode.PUBLISH || currentMode == EditorMode.TOOLS) {
            return java.util.Collections.emptyList();
        }
        // Cache hit - avoids rebuilding the filtered list every frame
        if (filteredEntriesCache != null && filteredCacheMode == currentMode) {
            String searchKey = filteredCacheSearch;
            // The setters never store a null searchFilter, so in practice this is a string
            // equality test; both category fields are compared even in modes that do not filter by
            // them.
            if (((searchKey == null && searchFilter == null) || (searchKey != null && searchKey.equals(searchFilter)))
                    && filteredCacheWallCategory == wallCategory && filteredCacheNpcCategory == npcCategory) {
                // The cached list itself is returned, so repeated calls share one instance until
                // the next invalidation.
                return filteredEntriesCache;
            }
        }
        // Wall and NPC modes filter by their own category plus search; every other palette mode
        // filters by search alone.
        List<EditorCatalogEntry> raw = currentMode == EditorMode.WALL
                ? EditorCatalog.getWallEntries(wallCategory, searchFilter)
                : (currentMode == EditorMode.NPC
                        ? EditorCatalog.getNpcEntries(npcCategory, searchFilter)
                        : EditorCatalog.getEntries(currentMode, searchFilter));
        // Pinning runs once per rebuild, so the favorite and recent order stays as it was at the
        // last invalidation.
        filteredEntriesCache = pinFavoritesAndRecents(raw, currentMode);
        filteredCacheMode = currentMode;
        filteredCacheSearch = searchFilter;
        filteredCacheWallCategory = wallCategory;
        filteredCacheNpcCategory = npcCategory;
        return filteredEntriesCache;
    }

    /** Invalidate the filtered entries cache when mode, search, or category changes. */
    private void invalidateFilteredEntriesCache() {
        // Clearing the key fields along with the list makes the next getFilteredEntries call a
        // certain miss.
        filteredEntriesCache = null;
        filteredCacheMode = null;
        filteredCacheSearch = null;
        filteredCacheWallCategory = null;
        filteredCacheNpcCategory = null;
        filteredCacheFavoriteEpoch = -1;
    }

    /**
     * Orders favorites first, then recents, then the rest of the filtered list.
     */
    private static List<EditorCatalogEntry> pinFavoritesAndRecents(
            List<EditorCatalogEntry> filtered, EditorMode mode) {
        // Null, empty or mode-less input is returned unchanged, with null turned into an empty
        // list.
        if (filtered == null || filtered.isEmpty() || mode == null) {
            return filtered != null ? filtered : java.util.Collections.<EditorCatalogEntry>emptyList();
        }
        List<Integer> favs = null;
        List<Integer> recents = null;
        // If the store cannot be read, the plain catalog order is used.
        try {
            favs = EditorPaletteStore.getInstance().favoriteIds(mode);
            recents = EditorPaletteStore.getInstance().recentIds(mode);
        } catch (Exception e) {
            return filtered;
        }
        if ((favs == null || favs.isEmpty()) && (recents == null || recents.isEmpty())) {
            return filtered;
        }
        // Indexed by id for the lookups below; with duplicate ids the later entry wins in this
        // map, while the final pass keeps only the first copy.
        java.util.Map<Integer, EditorCatalogEntry> byId =
                new java.util.LinkedHashMap<Integer, EditorCatalogEntry>();
        for (EditorCatalogEntry e : filtered) {
            byId.put(e.getId(), e);
        }
        java.util.List<EditorCatalogEntry> out =
                new java.util.ArrayList<EditorCatalogEntry>(filtered.size());
        // seen makes each id appear once even when it is both a favorite and a recent, or listed
        // twice.
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        if (favs != null) {
            // Ids missing from the filtered list are skipped, so a favorite hidden by the search
            // stays hidden. Example: filtered ids [5, 7, 9], favorites [9], recents [7, 42] give
            // [9, 7, 5], and 42 is dropped.
            for (Integer fid : favs) {
                EditorCatalogEntry e = byId.get(fid);
                if (e != null && seen.add(fid)) out.add(e);
            }
        }
        if (recents != null) {
            for (Integer rid : recents) {
                EditorCatalogEntry e = byId.get(rid);
                if (e != null && seen.add(rid)) out.add(e);
            }
        }
        // The remaining entries keep their catalog order after the pinned ones.
        for (EditorCatalogEntry e : filtered) {
            if (seen.add(e.getId())) out.add(e);
        }
        return out;
    }

    /**
     * Get selected entry.
     */
    public EditorCatalogEntry getSelectedEntry() {
        // Linear search of the filtered list; a selection missing from it, e.g. hidden by the
        // search, falls back to the first row, and an empty list gives null.
        List<EditorCatalogEntry> entries = getFilteredEntries();
        for (EditorCatalogEntry entry : entries) {
            if (entry.getId() == selectedId) return entry;
        }
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Returns selected name.
     */
    public String getSelectedName() {
        EditorCatalogEntry entry = getSelectedEntry();
        // Without an entry, the name is built from the id, e.g. "ID 0".
        return entry != null ? entry.getName() : "ID " + selectedId;
    }

    // ==================== Brush Size ====================

    /**
     * @return brush size: 1 = 1x1, 3 = 3x3, 5 = 5x5, 7 = 7x7, 9 = 9x9, 10 = 10x10, 20 = 20x20
     */
    public int getBrushSize() {
        return brushSize;
    }

    /**
     * Sets the brush size.
     */
    public void setBrushSize(int size) {
        int normalizedSize = 0;
        // Only the listed sizes are kept; any other value, e.g. 4 or 0, becomes 1.
        if (size == 3 || size == 5 || size == 7 || size == 9 || size == 10 || size == 20) {
            normalizedSize = size;
        } else {
            normalizedSize = 1;
        }
        this.brushSize = normalizedSize;
    }

    /**
     * Returns whether auto level enabled.
     */
    public boolean isAutoLevelEnabled() {
        return autoLevelEnabled;
    }

    /**
     * Sets the auto level enabled state.
     */
    public void setAutoLevelEnabled(boolean enabled) {
        this.autoLevelEnabled = enabled;
    }

    /**
     * Toggles auto level.
     */
    public void toggleAutoLevel() {
        // Only the enabled flag changes; a locked target height stays locked across toggles.
        this.autoLevelEnabled = !this.autoLevelEnabled;
    }

    /**
     * Returns auto level size (10 or 20).
     */
    public int getAutoLevelSize() {
        return autoLevelSize;
    }

    /**
     * Sets the auto level size.
     */
    public void setAutoLevelSize(int size) {
        // Any size other than 20 becomes 10.
        if (size == 20) {
            this.autoLevelSize = 20;
        } else {
            this.autoLevelSize = 10;
        }
    }

    /**
     * Returns auto level target height.
     */
    public int getAutoLevelTargetHeight() {
        return autoLevelTargetHeight;
    }

    /**
     * Sets the auto level target height.
     */
    public void setAutoLevelTargetHeight(int height) {
        // A negative height clears both the value and the lock.
        if (height < 0) {
            this.autoLevelTargetHeight = -1;
            this.autoLevelHeightLocked = false;
        } else {
            // Masked to 0..255, so 300 becomes 44 and 256 becomes 0; the lock is set together with
            // the value.
            this.autoLevelTargetHeight = height & 0xFF;
            this.autoLevelHeightLocked = true;
        }
    }

    /** True after an auto-level height has been picked and locked. */
    public boolean isAutoLevelHeightLocked() {
        return autoLevelHeightLocked;
    }

    /** Clears the explicit height lock before a fresh height pick. */
    public void clearAutoLevelHeightLock() {
        // Leaves the same state as setAutoLevelTargetHeight(-1).
        autoLevelHeightLocked = false;
        autoLevelTargetHeight = -1;
    }

    /** Whether the next pick should lock the auto-level height. */
    public boolean isAutoLevelPickHeightPending() {
        return autoLevelPickHeightPending;
    }

    /** Arm or disarm the next-click auto-level height picker. */
    public void setAutoLevelPickHeightPending(boolean pending) {
        this.autoLevelPickHeightPending = pending;
    }

    /** Commit-layer sentinel: -1 when the locked height is not armed. */
    public int getAutoLevelCommandTarget() {
        // Example: locked at 120 returns 120; when not locked, -1 is returned even if a height is
        // stored.
        return autoLevelHeightLocked ? (autoLevelTargetHeight & 0xFF) : -1;
    }

    /** @return Auto-Level paint mode controlling floor and repair writes. */
    public AutoLevelPaintMode getAutoLevelPaintMode() {
        return autoLevelPaintMode;
    }

    /**
     * Sets the auto level paint mode.
     */
    public void setAutoLevelPaintMode(AutoLevelPaintMode mode) {
        // Null falls back to paint-and-repair, so cycleAutoLevelPaintMode never sees a null field.
        this.autoLevelPaintMode = mode == null ? AutoLevelPaintMode.PAINT_AND_REPAIR : mode;
    }

    /** Cycle Auto-Level paint mode. */
    public void cycleAutoLevelPaintMode() {
        this.autoLevelPaintMode = this.autoLevelPaintMode.next();
    }

    /** Returns 1 in repair-only mode, otherwise 2; the argument is not used. */
    public int getAutoLevelFloorModeForPaint(int defaultFloorMode) {
        return autoLevelPaintMode == AutoLevelPaintMode.REPAIR_ONLY ? 1 : 2;
    }

    // === Stroke Packager ============================

    /**
     * Returns last known landscape revision.
     */
    public long getLastKnownLandscapeRevision() {
        return lastKnownLandscapeRevision;
    }

    /** Record a server-advanced landscape revision (monotonic). */
    public void setLastKnownLandscapeRevision(long rev) {
        // Only a higher revision is accepted, so an ack carrying an older number never moves the
        // guard back; e.g. at 12, a call with 10 leaves 12.
        if (rev > lastKnownLandscapeRevision) lastKnownLandscapeRevision = rev;
    }

    /** The stroke currently awaiting a server revision ack, or null. */
    public EditorStrokePackager.PendingStroke getPendingStrokeAck() {
        return pendingStrokeAck;
    }

    /** Sets the pending stroke awaiting a server ack. */
    public void setPendingStrokeAck(EditorStrokePackager.PendingStroke pending) {
        // Only one stroke is tracked; setting a new one replaces the old, and an ack for the old
        // one is then ignored if its op id differs.
        this.pendingStrokeAck = pending;
    }

    /** Clears the pending stroke. */
    public void clearPendingStrokeAck() {
        this.pendingStrokeAck = null;
    }

    /**
     * Handles a server ack for a stroke: advances the local revision guard and
     * clears the pending slot if the op id matches. When the stroke was not
     * accepted, custom floor, elevation and ground-texture overrides in its
     * bounds are cleared and a landscape preview reload is requested.
     */
    public void onStrokeServerAck(org.alredor.core.mudclient client,
                                  boolean accepted, String opId, long serverRevision) {
        // The revision advances before the pending check, so an ack still updates the guard when
        // no stroke is waiting; zero or negative revisions are ignored.
        if (serverRevision > 0L) setLastKnownLandscapeRevision(serverRevision);
        EditorStrokePackager.PendingStroke p = pendingStrokeAck;
        if (p == null) return;
        // Only a non-empty incoming op id that differs from the pending one counts as another
        // stroke's ack; a null or empty incoming id, or a pending stroke without an id, matches.
        if (opId != null && p.operationId != null && !p.operationId.equals(opId)
                && opId.length() > 0) {
            // A mismatched opId belongs to another stroke.
            return;
        }
        // The slot is cleared before the revert, so a failure in the revert loop still leaves no
        // stroke pending.
        pendingStrokeAck = null;
        // An accepted stroke keeps its local overrides; a rejection without a client clears the
        // slot but reverts nothing.
        if (!accepted && client != null) {
            // Revert: clear custom overrides within the stroke bounds and reload the preview.
            try {
                int plane = p.plane;
                // Both bounds are inclusive, and x is used directly as the tile x.
                for (int tx = p.minX; tx <= p.maxX; tx++) {
                    for (int wz = p.minZ; wz <= p.maxZ; wz++) {
                        // The stroke's z bounds are world z and are converted to plane-local z
                        // before building tile keys.
                        int lz = org.alredor.core.editor.CoordinateContract.toPlaneLocalZ(wz);
                        // Floor, elevation and ground-texture overrides are all removed for each
                        // tile, so the reloaded preview shows the landscape without them.
                        org.alredor.core.graphics.three.World.clearCustomFloorTile(tx, lz, plane);
                        org.alredor.core.graphics.three.World.CUSTOM_ELEVATIONS.remove(
                                Long.valueOf(org.alredor.core.graphics.three.World.getTileKey(tx, lz, plane)));
                        org.alredor.core.graphics.three.World.CUSTOM_GROUND_TEXTURES.remove(
                                Long.valueOf(org.alredor.core.graphics.three.World.getTileKey(tx, lz, plane)));
                    }
                }
                // The reload comes after all overrides are removed; an exception in the loop also
                // skips the reload, since both sit in the same try.
                client.requestLandscapePreviewReload();
            } catch (Exception ignored) {
                // Best-effort
            }
        }
    }

    /** Cycles through brush sizes: 1 -> 3 -> 5 -> 7 -> 9 -> 1 */
    public void cycleBrushSize() {
        // Cycles 1, 3, 5, 7, 9 and back to 1; sizes 10 and 20 set through setBrushSize fall into
        // the else branch and become 1.
        if (brushSize == 1) {
            brushSize = 3;
        } else if (brushSize == 3) {
            brushSize = 5;
        } else if (brushSize == 5) {
            brushSize = 7;
        } else if (brushSize == 7) {
            brushSize = 9;
        } else {
            brushSize = 1;
        }
    }

    // ==================== Elevation Tool Methods ====================

    /**
     * Returns elevation delta (elevation units per click: 1-10).
     */
    public int getElevationDelta() {
        return elevationDelta;
    }

    /**
     * Sets the elevation delta.
     */
    public void setElevationDelta(int delta) {
        // Clamped to 1..10, so each click changes the height by at least one unit.
        this.elevationDelta = Math.max(1, Math.min(10, delta));
    }

    /**
     * Returns elevation mode: 0 = Floor paint, 1 = Raise, 2 = Lower, 3 = Flatten, 4 = Smooth.
     */
    public int getElevationMode() {
        return elevationMode;
    }

    /**
     * Sets the elevation mode.
     */
    public void setElevationMode(int mode) {
        // Clamped to 0..4, e.g. -2 gives 0 and 7 gives 4.
        int clamped = (mode < 0) ? 0 : ((mode > 4) ? 4 : mode);
        // Mode 0, floor paint, has no tool-mode counterpart, so it leaves elevationToolMode as it
        // was; modes 1..4 set the matching tool mode.
        this.elevationMode = clamped;
        // Keep the advanced tool mode in sync.
        if (clamped == 1) elevationToolMode = ElevationMode.RAISE;
        else if (clamped == 2) elevationToolMode = ElevationMode.LOWER;
        else if (clamped == 3) elevationToolMode = ElevationMode.FLATTEN;
        else if (clamped == 4) elevationToolMode = ElevationMode.SMOOTH;
    }

    /**
     * Cycles through elevation modes: 0(Floor)->1(Raise)->2(Lower)->3(Flatten)->4(Smooth)->0(Floor)
     */
    public void cycleElevationMode() {
        // Goes through setElevationMode so the tool mode stays in step; 4 wraps to 0.
        setElevationMode((elevationMode + 1) % 5);
    }

    /**
     * Whether floor paint mode is active (elevationMode == 0).
     */
    public boolean isFloorPaintMode() {
        return elevationMode == 0;
    }

    /**
     * Get label for current floor/elevation mode.
     */
    public String getFloorToolLabel() {
        // Labels follow the 0..4 mapping of setElevationMode, and any other value shows as Paint.
        switch (elevationMode) {
            case 1:
                return "Raise";
            case 2:
                return "Lower";
            case 3:
                return "Flatten";
            case 4:
                return "Smooth";
            case 0:
            default:
                return "Paint";
        }
    }

    // ==================== Editor Flags (View/Render) ====================

    /**
     * Returns whether show grid.
     */
    public boolean isShowGrid() {
        return showGrid;
    }

    /**
     * Sets the show grid state.
     */
    public void setShowGrid(boolean enabled) {
        this.showGrid = enabled;
    }

    /**
     * Toggles the world grid overlay.
     */
    public void toggleGrid() {
        this.showGrid = !this.showGrid;
    }

    /**
     * Returns whether the collision wireframe overlay is enabled.
     */
    public boolean isShowCollisionWireframe() {
        return showCollisionWireframe;
    }

    /**
     * Sets the show collision wireframe state.
     */
    public void setShowCollisionWireframe(boolean enabled) {
        this.showCollisionWireframe = enabled;
    }

    /**
     * Toggles the collision wireframe overlay.
     */
    public void toggleCollisionWireframe() {
        this.showCollisionWireframe = !this.showCollisionWireframe;
    }

    /**
     * Returns whether show tile hud.
     */
    public boolean isShowTileHUD() {
        return showTileHUD;
    }

    /**
     * Sets the show tile hud state.
     */
    public void setShowTileHUD(boolean enabled) {
        this.showTileHUD = enabled;
    }

    /**
     * Toggles tile HUD overlay.
     */
    public void toggleTileHUD() {
        this.showTileHUD = !this.showTileHUD;
    }

    /**
     * Returns whether free-camera flight is active.
     */
    public boolean isFreeCamActive() {
        return freeCamActive;
    }

    /**
     * Sets the free cam active state.
     */
    public void setFreeCamActive(boolean active) {
        this.freeCamActive = active;
    }

    /**
     * Toggle free-camera flight mode.
     */
    public void toggleFreeCam() {
        this.freeCamActive = !this.freeCamActive;
    }

    /**
     * Returns whether roofs are drawn.
     */
    public boolean isShowRoofs() {
        return showRoofs;
    }

    /**
     * Sets the show roofs state.
     */
    public void setShowRoofs(boolean enabled) {
        this.showRoofs = enabled;
    }

    /**
     * Toggles roof rendering.
     */
    public void toggleRoofs() {
        this.showRoofs = !this.showRoofs;
    }

    /**
     * Returns whether the landscape draw distance is extended.
     */
    public boolean isExtendedDrawDistance() {
        return extendedDrawDistance;
    }

    /**
     * Sets the extended draw distance state.
     */
    public void setExtendedDrawDistance(boolean enabled) {
        this.extendedDrawDistance = enabled;
    }

    /**
     * Toggles extended draw distance.
     */
    public void toggleExtendedDrawDistance() {
        this.extendedDrawDistance = !this.extendedDrawDistance;
    }

    // ==================== Brush / Tool Parameters ====================

    /**
     * Returns brush radius (1..15).
     */
    public int getBrushRadius() {
        return brushRadius;
    }

    /**
     * Sets the brush radius.
     */
    public void setBrushRadius(int radius) {
        // Clamped to 1..15 as documented on the field.
        this.brushRadius = Math.max(1, Math.min(15, radius));
    }

    /**
     * Returns brush strength (1..100).
     */
    public int getBrushStrength() {
        return brushStrength;
    }

    /**
     * Sets the brush strength.
     */
    public void setBrushStrength(int strength) {
        // Clamped to 1..100; 0 is not accepted.
        this.brushStrength = Math.max(1, Math.min(100, strength));
    }

    /**
     * Returns brush shape.
     */
    public BrushShape getBrushShape() {
        return brushShape;
    }

    /** Records the height sampled by the Pick Height tool (read as an unsigned byte). */
    public void setPickedElevation(int elevation) {
        this.pickedElevation = elevation & 0xFF;
    }

    /**
     * Sets the brush shape.
     */
    public void setBrushShape(BrushShape shape) {
        this.brushShape = shape != null ? shape : BrushShape.SQUARE;
    }

    /**
     * Returns brush falloff.
     */
    public BrushFalloff getBrushFalloff() {
        return brushFalloff;
    }

    /**
     * Sets the brush falloff.
     */
    public void setBrushFalloff(BrushFalloff falloff) {
        this.brushFalloff = falloff != null ? falloff : BrushFalloff.FLAT;
    }

    /**
     * Returns selection mode.
     */
    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    /**
     * Sets the selection mode.
     */
    public void setSelectionMode(SelectionMode mode) {
        this.selectionMode = mode != null ? mode : SelectionMode.SINGLE_TILE;
    }

    /**
     * Returns the advanced elevation tool mode (Raise/Lower/Flatten/Smooth).
     * Distinct from the floor paint {@link #getElevationMode()} integer.
     */
    public ElevationMode getElevationToolMode() {
        return elevationToolMode;
    }

    /**
     * Sets the elevation tool mode.
     */
    public void setElevationToolMode(ElevationMode mode) {
        // Null becomes RAISE. This setter leaves the integer elevationMode unchanged, while
        // setElevationMode does update this field.
        this.elevationToolMode = mode != null ? mode : ElevationMode.RAISE;
    }

    /** Active plane (0..3). */
    public int getActivePlane() {
        return activePlane;
    }

    /**
     * Sets the active plane.
     */
    public void setActivePlane(int plane) {
        // Clamped to the four planes 0..3 that getPlaneLabel names.
        this.activePlane = Math.max(0, Math.min(3, plane));
    }

    /**
     * Returns ui state.
     */
    public UIEditorState getUiState() {
        return uiState;
    }

    /**
     * Sets the UI state.
     */
    public void setUiState(UIEditorState state) {
        // Null falls back to VIEWING.
        this.uiState = state != null ? state : UIEditorState.VIEWING;
    }

    /**
     * Marks the editor state as having unsaved changes.
     */
    public void markWorldEdited() {
        // Overwrites whatever state was set, without checking the current one.
        this.uiState = UIEditorState.UNSAVED_CHANGES;
    }

    // ==================== Workflow ====================

    /** Multi-select / batch operation set. */
    public EditorSelectionSet getSelectionSet() {
        return selectionSet;
    }

    /**
     * World undo / redo history.
     */
    public EditorHistory getHistory() {
        return history;
    }

    /** Command palette. */
    public EditorCommandPalette getCommandPalette() {
        return commandPalette;
    }

    /** Debug overlay: walkability. */
    public boolean isShowWalkability() {
        return showWalkability;
    }

    /**
     * Toggles walkability overlay.
     */
    public void toggleWalkability() {
        this.showWalkability = !this.showWalkability;
    }

    /** Debug overlay: height-heatmap visualization toggle. */
    public boolean isShowHeightHeatmap() {
        return showHeightHeatmap;
    }

    /**
     * Toggles height heatmap overlay.
     */
    public void toggleHeightHeatmap() {
        this.showHeightHeatmap = !this.showHeightHeatmap;
    }

    /** Smart snap toggle (off by default). */
    public boolean isSmartSnap() {
        return smartSnap;
    }

    /**
     * Toggles smart snap mode.
     */
    public void toggleSmartSnap() {
        this.smartSnap = !this.smartSnap;
    }

    /** Sector lock toggle. */
    public boolean isSectorLock() {
        return sectorLock;
    }

    /**
     * Toggles sector lock enforcement.
     */
    public void toggleSectorLock() {
        this.sectorLock = !this.sectorLock;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void toggleMultiSelect() {
        this.multiSelect = !this.multiSelect;
    }

    /**
     * Arms a whole-selection move for the next drag in Move mode.
     */
    public void setPendingSelectionMove(boolean pending) {
        this.pendingSelectionMove = pending;
    }

    /** See {@link #setPendingSelectionMove(boolean)}. */
    public boolean isPendingSelectionMove() {
        return pendingSelectionMove;
    }

    /** Rotate the paste preview by 90 degrees. */
    public void cyclePasteRotate() {
        // Wraps 3 back to 0; each step is a quarter-turn, so four calls bring the preview back to
        // its starting orientation.
        this.pasteRotateSteps = (this.pasteRotateSteps + 1) % 4;
    }

    /**
     * Returns paste rotate steps.
     */
    public int getPasteRotateSteps() {
        return pasteRotateSteps;
    }

    /** Last prefab name used for save/load in this session. */
    public String getPendingPrefabName() {
        return pendingPrefabName;
    }

    /**
     * Sets the pending prefab name.
     */
    public void setPendingPrefabName(String name) {
        // Stored as given, including null, which is also the initial value.
        this.pendingPrefabName = name;
    }

    /** Sets the local editor user; null becomes empty. */
    public void setLocalEditorUser(String user) {
        // Null becomes empty so getLocalEditorUser never returns null.
        this.localEditorUser = user != null ? user : "";
    }

    /** Gets local editor user. */
    public String getLocalEditorUser() {
        return localEditorUser;
    }

    /** True while a long-press / drag floor brush is painting. */
    public boolean isElevPaintDragging() {
        return elevPaintDragging;
    }

    /**
     * Sets the elev paint dragging state.
     */
    public void setElevPaintDragging(boolean on) {
        this.elevPaintDragging = on;
    }

    /** A long-press floor stroke is armed awaiting release. */
    public boolean hasElevStrokePending() {
        return elevStrokePending;
    }

    /**
     * Always 0; no pending elevation batch is tracked here.
     */
    public int getElevStrokePendingTileCount() {
        return 0;
    }

    /**
     * Always false.
     */
    public boolean hasElevStrokeBrushCommand() {
        return false;
    }

    /**
     * Sets the elev stroke pending state.
     */
    public void setElevStrokePending(boolean on) {
        this.elevStrokePending = on;
    }

    /** Arm flag for destructive actions. */
    public boolean isDestructiveArmed() {
        return destructiveArmed;
    }

    /**
     * Sets the destructive armed state.
     */
    public void setDestructiveArmed(boolean armed) {
        this.destructiveArmed = armed;
    }

    /** Editor drawer layout mode. */
    public EditorLayoutMode getLayoutMode() {
        return layoutMode;
    }

    /**
     * Cycles through layout modes in declaration order.
     */
    public void cycleLayoutMode() {
        // CLASSIC is the result if the current mode is not matched in the loop.
        EditorLayoutMode next = EditorLayoutMode.CLASSIC;
        for (EditorLayoutMode m : EditorLayoutMode.values()) {
            if (m == this.layoutMode) {
                // Next constant by ordinal, wrapping from the last declared mode to the first.
                next = EditorLayoutMode.values()[(m.ordinal() + 1) % EditorLayoutMode.values().length];
                break;
            }
        }
        this.layoutMode = next;
    }

    /** Sector name at world coords when sector lock is on, otherwise null. */
    public String getLockedSectorName(int worldX, int worldZ) {
        // With the lock off this returns null without computing a name; with it on,
        // CoordinateContract names the sector containing the given world coordinates.
        if (!sectorLock) return null;
        return CoordinateContract.toSectorName(worldX, worldZ);
    }

    /** Debug overlay: sector grid / boundaries. */
    public boolean isShowSectorBoundaries() {
        return showSectorBoundaries;
    }

    /**
     * Sets the show sector boundaries state.
     */
    public void setShowSectorBoundaries(boolean show) {
        this.showSectorBoundaries = show;
    }

    /**
     * Toggles sector boundary overlay.
     */
    public void toggleSectorBoundaries() {
        this.showSectorBoundaries = !this.showSectorBoundaries;
    }

    /** Debug overlay: elevation number labels. */
    public boolean isShowElevation() {
        return showElevation;
    }

    /**
     * Sets the show elevation state.
     */
    public void setShowElevation(boolean show) {
        this.showElevation = show;
    }

    /**
     * Toggles elevation label overlay.
     */
    public void toggleElevation() {
        this.showElevation = !this.showElevation;
    }

    /** Debug overlay: floor / roof tile ID labels. */
    public boolean isShowFloorRoofIds() {
        return showFloorRoofIds;
    }

    /**
     * Sets the show floor roof ids state.
     */
    public void setShowFloorRoofIds(boolean show) {
        this.showFloorRoofIds = show;
    }

    /**
     * Toggles floor and roof ID labels.
     */
    public void toggleFloorRoofIds() {
        this.showFloorRoofIds = !this.showFloorRoofIds;
    }

    /** Debug overlay: wall direction labels. */
    public boolean isShowWallsDirections() {
        return showWallsDirections;
    }

    /**
     * Sets the show walls directions state.
     */
    public void setShowWallsDirections(boolean show) {
        this.showWallsDirections = show;
    }

    /**
     * Toggles wall direction labels.
     */
    public void toggleWallsDirections() {
        this.showWallsDirections = !this.showWallsDirections;
    }

    /** Debug overlay: dirty / modified tiles. */
    public boolean isShowDirtyTiles() {
        return showDirtyTiles;
    }

    /**
     * Sets the show dirty tiles state.
     */
    public void setShowDirtyTiles(boolean show) {
        this.showDirtyTiles = show;
    }

    /**
     * Toggles dirty tile indicators.
     */
    public void toggleDirtyTiles() {
        this.showDirtyTiles = !this.showDirtyTiles;
    }

    /** Debug overlay: provenance markers. */
    public boolean isShowProvenance() {
        return showProvenance;
    }

    /**
     * Sets the show provenance state.
     */
    public void setShowProvenance(boolean show) {
        this.showProvenance = show;
    }

    /**
     * Toggles provenance overlay.
     */
    public void toggleProvenance() {
        this.showProvenance = !this.showProvenance;
    }

    /** Debug overlay: entity spawn points (NPC/object). */
    public boolean isShowEntitySpawns() {
        return showEntitySpawns;
    }

    /**
     * Sets the show entity spawns state.
     */
    public void setShowEntitySpawns(boolean show) {
        this.showEntitySpawns = show;
    }

    /**
     * Toggles entity spawn indicators.
     */
    public void toggleEntitySpawns() {
        this.showEntitySpawns = !this.showEntitySpawns;
    }

    // ==================== NPC / Object Side-Popout ====================

    /** True while the NPC / Object side-popout panel is open. */
    public boolean isSidePopoutVisible() {
        return sidePopoutVisible;
    }

    /**
     * Sets the side popout visible state.
     */
    public void setSidePopoutVisible(boolean visible) {
        this.sidePopoutVisible = visible;
    }

    /** Entity mode filter for the side-popout (NPC or OBJECT). */
    public EditorMode getSidePopoutMode() {
        return sidePopoutMode;
    }

    /**
     * Sets the side popout mode.
     */
    public void setSidePopoutMode(EditorMode mode) {
        // Null becomes NPC, and the scroll resets because the list now holds different entries.
        this.sidePopoutMode = mode != null ? mode : EditorMode.NPC;
        this.sidePopoutScrollOffset = 0;
    }

    public NpcCategory getSidePopoutNpcCategory() {
        return sidePopoutNpcCategory;
    }

    public void setSidePopoutNpcCategory(NpcCategory cat) {
        // Null becomes CHARACTERS, and the scroll resets to the top of the new list.
        this.sidePopoutNpcCategory = cat != null ? cat : NpcCategory.CHARACTERS;
        this.sidePopoutScrollOffset = 0;
    }

    /** Panel top-left screen x. */
    public int getSidePopoutX() {
        return sidePopoutX;
    }

    /**
     * Returns side popout y.
     */
    public int getSidePopoutY() {
        return sidePopoutY;
    }

    /** Browse-list scroll offset inside the popout. */
    public int getSidePopoutScrollOffset() {
        return sidePopoutScrollOffset;
    }

    /**
     * Sets the side popout scroll offset.
     */
    public void setSidePopoutScrollOffset(int offset) {
        // Only the lower bound is enforced; this method does not check the entry count, so there
        // is no upper bound here.
        this.sidePopoutScrollOffset = Math.max(0, offset);
    }

    /** Search filter inside the popout. */
    public String getSidePopoutSearch() {
        return sidePopoutSearch;
    }

    /**
     * Sets the side popout search.
     */
    public void setSidePopoutSearch(String s) {
        // Null becomes empty, and changing the search resets the scroll so the first matches are
        // visible.
        this.sidePopoutSearch = s == null ? "" : s;
        this.sidePopoutScrollOffset = 0;
    }

    /**
     * Opens the NPC/Object side-popout at the given screen position.
     * @param x Popout screen x
     * @param y Popout screen y
     * @param mode NPC or OBJECT
     */
    public void openSidePopout(int x, int y, EditorMode mode) {
        // Opening always clears search and scroll but keeps the NPC category; unlike
        // setSidePopoutMode, the mode is stored as given, null included.
        this.sidePopoutVisible = true;
        this.sidePopoutX = x;
        this.sidePopoutY = y;
        this.sidePopoutMode = mode;
        this.sidePopoutScrollOffset = 0;
        this.sidePopoutSearch = "";
    }

    /**
     * Closes side popout.
     */
    public void closeSidePopout() {
        // Only hides the popout; position, mode, search and scroll stay as they were.
        this.sidePopoutVisible = false;
    }

    /** Filtered entries for the popout's current mode + search. */
    public List<EditorCatalogEntry> getSidePopoutEntries() {
        // Built fresh on each call, with no cache and no favorite pinning, unlike the main
        // palette; any mode other than NPC or OBJECT, null included, gives an empty list.
        if (sidePopoutMode == EditorMode.NPC) {
            return EditorCatalog.getNpcEntries(sidePopoutNpcCategory, sidePopoutSearch);
        }
        if (sidePopoutMode == EditorMode.OBJECT) {
            return EditorCatalog.getEntries(EditorMode.OBJECT, sidePopoutSearch);
        }
        return java.util.Collections.emptyList();
    }
}
