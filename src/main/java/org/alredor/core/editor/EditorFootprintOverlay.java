/*
 * Draws the floor-mode brush footprint as a diamond outline with a centre dot and a size label,
 * either at the mouse pointer (draw) or at a given screen point for a world tile (drawAtWorld).
 * Both take the size from the auto-level size when auto-level is on and from the brush size
 * otherwise, and pick cyan or yellow to match. Outlines are plotted pixel by pixel through
 * drawLine as 1x1 alpha boxes on the client's surface. In auto-level mode the label shows the
 * target height, either the locked value masked to 0..255 or a preview from FloorAutoLevelSupport.
 */
package org.alredor.core.editor;

import org.alredor.core.mudclient;

/**
 * Compact screen-space overlay for the active drawing footprint.
 */
public final class EditorFootprintOverlay {
    private EditorFootprintOverlay() {
    }

    /**
     * Skips drawing when the editor is inactive, the mode is not FLOOR, or the pointer is over the
     * editor panel. The height preview uses the player's world position, not the tile under the
     * pointer.
     */
    public static void draw(mudclient client, LandscapeEditorManager manager, int mouseX, int mouseY) {
        if (client == null || manager == null || !manager.isEditorActive() || manager.getCurrentMode() != EditorMode.FLOOR) {
            return;
        }
        if (LandscapeEditorUI.getInstance().isMouseOverPanel(mouseX, mouseY)) {
            return;
        }

        boolean autoLevel = manager.isAutoLevelEnabled();
        int size = Math.max(1, autoLevel ? manager.getAutoLevelSize() : manager.getBrushSize());
        int color = autoLevel ? 0x00DDFF : 0xFFFF00;

        // The horizontal half-width is size*4 clamped to 10..96, and the vertical half is half of
        // that, giving a 2:1 diamond. Example: size 5 gives 20 px sideways and 10 px up and down;
        // size 1 is clamped to 10 and 5.
        int diamond = Math.max(10, Math.min(96, size * 4));
        int cx = mouseX;
        int cy = mouseY + 8;
        int half = diamond / 2;

        drawLine(client, cx, cy - half, cx + diamond, cy, color);
        drawLine(client, cx + diamond, cy, cx, cy + half, color);
        drawLine(client, cx, cy + half, cx - diamond, cy, color);
        drawLine(client, cx - diamond, cy, cx, cy - half, color);
        client.getSurface().drawBoxAlpha(cx - 2, cy - 2, 4, 4, color, 220);

        String label = size + "x" + size;
        if (autoLevel) {
            int worldX = client.getOurPlayerWorldX();
            int worldZ = client.getOurPlayerWorldZ();
            int targetHeight = manager.isAutoLevelHeightLocked()
                ? (manager.getAutoLevelTargetHeight() & 0xFF)
                : FloorAutoLevelSupport.previewTargetHeight(client, manager, worldX, worldZ);
            String modeName = manager.getAutoLevelPaintMode().getDisplayName();
            String details = "@cya@" + label + " AutoLvl H=" + targetHeight + " @yel@" + modeName;
            client.getSurface().drawBoxAlpha(cx - 70, cy + half + 6, 160, 14, 0x000000, 180);
            client.getSurface().drawColoredString(cx - 66, cy + half + 17, details, 1, 0xFFFFFF, 0);
        } else {
            client.getSurface().drawColoredString(cx - 20, cy + half + 14, "@yel@" + label, 1, 0xFFFFFF, 0);
        }
    }

    /**
     * Has no editor-active or panel check, and draws a text label only in auto-level mode, where
     * it adds the tile's world coordinates; a plain brush gets only the diamond and dot.
     */
    public static void drawAtWorld(mudclient client, LandscapeEditorManager manager, int screenX, int screenY, int worldX, int worldZ) {
        if (client == null || manager == null || manager.getCurrentMode() != EditorMode.FLOOR) {
            return;
        }

        int mouseX = screenX;
        int mouseY = screenY;

        boolean autoLevel = manager.isAutoLevelEnabled();
        int size = Math.max(1, autoLevel ? manager.getAutoLevelSize() : manager.getBrushSize());
        int color = autoLevel ? 0x00DDFF : 0xFFFF00;

        int diamond = Math.max(10, Math.min(96, size * 4));
        int cx = mouseX;
        int cy = mouseY + 8;
        int half = diamond / 2;

        drawLine(client, cx, cy - half, cx + diamond, cy, color);
        drawLine(client, cx + diamond, cy, cx, cy + half, color);
        drawLine(client, cx, cy + half, cx - diamond, cy, color);
        drawLine(client, cx - diamond, cy, cx, cy - half, color);
        client.getSurface().drawBoxAlpha(cx - 2, cy - 2, 4, 4, color, 220);

        if (autoLevel) {
            int targetHeight = manager.isAutoLevelHeightLocked()
                ? (manager.getAutoLevelTargetHeight() & 0xFF)
                : FloorAutoLevelSupport.previewTargetHeight(client, manager, worldX, worldZ);
            String modeName = manager.getAutoLevelPaintMode().getDisplayName();
            String details = "@cya@" + size + "x" + size + " @ " + worldX + "," + worldZ + " H=" + targetHeight + " @yel@" + modeName;
            // Estimates text width at 5 px per character plus 8 px padding, capped at 280, and
            // centres the box on cx.
            int textW = Math.min(280, details.length() * 5 + 8);
            client.getSurface().drawBoxAlpha(cx - (textW / 2), cy + half + 6, textW, 14, 0x000000, 180);
            client.getSurface().drawColoredString(cx - (textW / 2) + 4, cy + half + 17, details, 1, 0xFFFFFF, 0);
        }
    }

    /**
     * Integer Bresenham line that includes both end points, stepping x, y or both per pixel
     * according to the error term. Each step moves at least one axis, so the dx+dy+2 bound can
     * only end a run that has failed to reach the end point.
     */
    private static void drawLine(mudclient client, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        int maxSteps = dx + dy + 2;
        int steps = 0;
        while (steps++ <= maxSteps) {
            client.getSurface().drawBoxAlpha(x0, y0, 1, 1, color, 230);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }
}
