/*
 * Draws a vertical scrollbar with arrow sprites at each end, a gradient track and a bevelled
 * thumb, and turns pointer input into a new scroll position. One family works in whole pages and
 * another in row offsets, and each has its own thumb size, thumb position and inverse-mapping
 * helpers. A draw call is meant to run every frame: it paints the bar and returns -1 unless the
 * user picked a different position, in which case it returns that value. Drag state is kept in
 * fields across frames. A desktop drag starts when the thumb is pressed, follows the mouse, and
 * commits on release. A touch drag is driven by the caller through the begin, update and finish
 * methods.
 */
package org.alredor.interfaces.misc;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.model.Sprite;
import org.alredor.core.Config;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/** Scrollbar that moves one page per arrow click. */
public final class PagedScrollBar {

    /**
     * Pixel height kept at each end for the arrow zones; a click within these 12 pixels steps by
     * one. The usable track is height minus 27, so a height of 100 leaves a 73-pixel track.
     */
    private static final int ARROW_SIZE = 12;
    /**
     * Widens the clickable area by 4 pixels on the left and right only; the vertical hit range
     * stays the bar's own height.
     */
    private static final int HIT_PADDING = 4;
    /**
     * Smallest thumb height, unless the track itself is shorter, because the thumb is always
     * capped at the track height.
     */
    private static final int MIN_THUMB = 6;

    // Grey track and thumb palette.
    private static final int TRACK_TOP = 0x00D8D8D8;
    private static final int TRACK_BOTTOM = 0x00686868;
    private static final int TRACK_BORDER = 0x00181818;
    /**
     * When disabled, this colour replaces the gradient, thumb and thumb edges, and the border uses
     * TRACK_BORDER instead of lineColor.
     */
    private static final int DISABLED_COLOR = 0x00555555;
    private static final int THUMB_EDGE_LIGHT = 0x00F2F2F2;
    private static final int THUMB_EDGE_DARK = 0x00303030;

    /**
     * Stays true across frames from the thumb press until release, finishRangeThumbDrag,
     * cancelThumbDrag or any reset.
     */
    private boolean dragging;
    /**
     * Marks a drag started by beginRangeThumbDrag; the draw methods then neither move the preview
     * nor end the drag on button release, leaving both to the caller.
     */
    private boolean touchOwnedDrag;
    /**
     * Distance from the thumb top to the grab point, so the thumb does not jump to the pointer
     * when a drag starts.
     */
    private int dragOffsetY;
    /**
     * Holds a page index in the page path and a row offset in the range path, so one instance
     * should serve only one kind of list at a time.
     */
    private int dragPreviewPage;

    /**
     * Returns the newly chosen page, or -1 if nothing changed. The bar is drawn disabled and
     * ignores input when it is not ready, has one page, or is under 32 pixels tall, which would
     * leave a track of under 5 pixels.
     */
    int drawVertical(MudClientGraphics g, mudclient client, int x, int y, int width, int height, int page, int pageCount, boolean ready, int lineColor) {
        int safePageCount = Math.max(1, pageCount);
        int maxPage = safePageCount - 1;
        int safePage = clamp(page, 0, maxPage);
        if (!ready || safePageCount <= 1 || height < 32) {
            // Cancels any drag in progress so stale drag state cannot carry over once the bar
            // becomes usable again.
            reset();
            drawTrack(g, x, y, width, height, safePage, safePageCount, false, lineColor);
            return -1;
        }

        if (dragging) {
            // A desktop drag commits once button 1 is no longer held: the previewed page becomes
            // the result, or -1 if it equals the current page.
            if (!touchOwnedDrag && client.currentMouseButtonDown != 1) {
                int chosen = dragPreviewPage;
                reset();
                drawTrack(g, x, y, width, height, safePage, safePageCount, true, lineColor);
                // Consuming the click each frame during a drag stops other widgets from reacting
                // to the same press.
                client.mouseButtonClick = 0;
                return chosen == safePage ? -1 : chosen;
            }
            if (!touchOwnedDrag) {
                dragPreviewPage = pageForThumbTop(client.mouseY - dragOffsetY, y, height, safePageCount);
            }
            // While a touch drag is active, the thumb is drawn at the caller's page, because the
            // caller applies preview values itself.
            drawTrack(g, x, y, width, height, touchOwnedDrag ? safePage : dragPreviewPage, safePageCount, true, lineColor);
            client.mouseButtonClick = 0;
            return -1;
        }

        drawTrack(g, x, y, width, height, safePage, safePageCount, true, lineColor);
        // Only a fresh click counts, not a held button, and it must fall inside the padded box.
        if (client.mouseButtonClick != 1 || !inBox(client.mouseX, client.mouseY, x - HIT_PADDING, y, width + HIT_PADDING * 2, height)) {
            return -1;
        }

        int target;
        // With y = 50 and height = 100, clicks at y 50 to 61 go back one page and clicks at 138 to
        // 149 go forward one page.
        if (client.mouseY < y + ARROW_SIZE) {
            target = safePage - 1;
        } else if (client.mouseY >= y + height - ARROW_SIZE) {
            target = safePage + 1;
        } else {
            int thumbY = thumbY(y, height, safePage, safePageCount);
            int thumbHeight = thumbHeight(height, safePageCount);
            if (client.mouseY >= thumbY && client.mouseY < thumbY + thumbHeight) {
                // A press on the thumb starts a drag only off Android and while the button is
                // still down. Either way the target stays on the current page, so no change is
                // returned.
                if (!Config.isAndroid() && client.currentMouseButtonDown == 1) {
                    dragging = true;
                    touchOwnedDrag = false;
                    dragOffsetY = client.mouseY - thumbY;
                    dragPreviewPage = safePage;
                }
                target = safePage;
            } else {
                // Any other track click jumps the thumb so that it is centred on the pointer.
                target = pageForPointer(client.mouseY, y, height, safePageCount);
            }
        }

        client.mouseButtonClick = 0;
        if (dragging) {
            // The frame that starts a drag returns nothing; the value arrives when the button is
            // released.
            return -1;
        }
        // Clamping turns an up-click on page 0 or a down-click on the last page into the current
        // page, which then yields -1.
        int result = clamp(target, 0, maxPage);
        return result == safePage ? -1 : result;
    }

    /** Scrollbar for variable row offsets where the track represents the full list, not page count. */
    public int drawVerticalRange(MudClientGraphics g, mudclient client, int x, int y, int width, int height, int scrollOffset, int totalRows, int visibleRows, boolean ready, int lineColor) {
        int safeTotalRows = Math.max(0, totalRows);
        int safeVisibleRows = Math.max(1, visibleRows);
        int maxOffset = Math.max(0, safeTotalRows - safeVisibleRows);
        int safeOffset = clamp(scrollOffset, 0, maxOffset);
        if (!ready || maxOffset <= 0 || height < 32) {
            reset();
            drawRangeTrack(g, x, y, width, height, safeOffset, safeTotalRows, safeVisibleRows, false, lineColor);
            return -1;
        }

        if (dragging) {
            if (!touchOwnedDrag && client.currentMouseButtonDown != 1) {
                int chosen = dragPreviewPage;
                reset();
                drawRangeTrack(g, x, y, width, height, safeOffset, safeTotalRows, safeVisibleRows, true, lineColor);
                client.mouseButtonClick = 0;
                return chosen == safeOffset ? -1 : chosen;
            }
            if (!touchOwnedDrag) {
                dragPreviewPage = offsetForThumbTop(client.mouseY - dragOffsetY, y, height, safeTotalRows, safeVisibleRows);
            }
            drawRangeTrack(g, x, y, width, height, touchOwnedDrag ? safeOffset : dragPreviewPage, safeTotalRows, safeVisibleRows, true, lineColor);
            client.mouseButtonClick = 0;
            return -1;
        }

        drawRangeTrack(g, x, y, width, height, safeOffset, safeTotalRows, safeVisibleRows, true, lineColor);
        if (client.mouseButtonClick != 1 || !inBox(client.mouseX, client.mouseY, x - HIT_PADDING, y, width + HIT_PADDING * 2, height)) {
            return -1;
        }

        int target;
        if (client.mouseY < y + ARROW_SIZE) {
            target = safeOffset - 1;
        } else if (client.mouseY >= y + height - ARROW_SIZE) {
            target = safeOffset + 1;
        } else {
            int thumbY = rangeThumbY(y, height, safeOffset, safeTotalRows, safeVisibleRows);
            int thumbHeight = rangeThumbHeight(height, safeTotalRows, safeVisibleRows);
            if (client.mouseY >= thumbY && client.mouseY < thumbY + thumbHeight) {
                if (!Config.isAndroid() && client.currentMouseButtonDown == 1) {
                    dragging = true;
                    touchOwnedDrag = false;
                    dragOffsetY = client.mouseY - thumbY;
                    dragPreviewPage = safeOffset;
                }
                target = safeOffset;
            } else {
                target = offsetForThumbTop(client.mouseY - thumbHeight / 2, y, height, safeTotalRows, safeVisibleRows);
            }
        }

        client.mouseButtonClick = 0;
        if (dragging) {
            return -1;
        }
        int result = clamp(target, 0, maxOffset);
        return result == safeOffset ? -1 : result;
    }

    /**
     * Starts a touch-owned drag and returns the preview offset, or -1 when there is no scrollable
     * range or the press lands outside the track or on an arrow zone. A press on the thumb keeps
     * the grab point. A press elsewhere centres the thumb under the finger and jumps there at
     * once.
     */
    public int beginRangeThumbDrag(int mouseX, int mouseY, int x, int y, int width, int height, int scrollOffset, int totalRows, int visibleRows) {
        int safeTotalRows = Math.max(0, totalRows);
        int safeVisibleRows = Math.max(1, visibleRows);
        int maxOffset = Math.max(0, safeTotalRows - safeVisibleRows);
        int safeOffset = clamp(scrollOffset, 0, maxOffset);
        if (maxOffset <= 0 || height < 32 || !inBox(mouseX, mouseY, x - HIT_PADDING, y, width + HIT_PADDING * 2, height)) {
            return -1;
        }
        if (mouseY < y + ARROW_SIZE || mouseY >= y + height - ARROW_SIZE) {
            return -1;
        }

        int thumbHeight = rangeThumbHeight(height, safeTotalRows, safeVisibleRows);
        int thumbY = rangeThumbY(y, height, safeOffset, safeTotalRows, safeVisibleRows);
        dragging = true;
        touchOwnedDrag = true;
        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
            dragOffsetY = mouseY - thumbY;
            dragPreviewPage = safeOffset;
        } else {
            dragOffsetY = thumbHeight / 2;
            dragPreviewPage = offsetForThumbTop(mouseY - dragOffsetY, y, height, safeTotalRows, safeVisibleRows);
        }
        return dragPreviewPage;
    }

    /**
     * Moves the preview only during a touch-owned drag, keeping the grab offset from the begin
     * call; the caller must apply the returned offset itself.
     */
    public int updateRangeThumbDrag(int mouseY, int y, int height, int totalRows, int visibleRows) {
        if (!dragging || !touchOwnedDrag) {
            return -1;
        }
        dragPreviewPage = offsetForThumbTop(mouseY - dragOffsetY, y, height, totalRows, visibleRows);
        return dragPreviewPage;
    }

    /**
     * Always clears the drag; it returns true only if a touch drag was active, so the caller knows
     * whether to treat the release as its own.
     */
    public boolean finishRangeThumbDrag() {
        boolean wasTouchDrag = dragging && touchOwnedDrag;
        reset();
        return wasTouchDrag;
    }

    public void cancelThumbDrag() {
        reset();
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isTouchOwnedDrag() {
        return dragging && touchOwnedDrag;
    }

    /**
     * Zeroing the preview matters because a committed desktop drag reads it before reset, never
     * after.
     */
    public void reset() {
        dragging = false;
        touchOwnedDrag = false;
        dragOffsetY = 0;
        dragPreviewPage = 0;
    }

    /**
     * Same layout and colours as drawTrack, but the thumb is sized and placed from row counts
     * instead of the page count.
     */
    private void drawRangeTrack(MudClientGraphics g, int x, int y, int width, int height, int scrollOffset, int totalRows, int visibleRows, boolean enabled, int lineColor) {
        int border = enabled ? lineColor : TRACK_BORDER;
        g.drawBoxBorder(x, width, y, height, border);

        Sprite upSprite = g.spriteSelect(EntityHandler.GUIPARTS.MINIARROWUP.getDef());
        g.drawSprite(upSprite, x + 1, y + 1);
        Sprite downSprite = g.spriteSelect(EntityHandler.GUIPARTS.MINIARROWDOWN.getDef());
        g.drawSprite(downSprite, x + 1, y + height - ARROW_SIZE + 1);
        // Separator lines sit just below the top arrow zone and just above the bottom one; the
        // gradient fills the space between them.
        g.drawLineHoriz(x, y + ARROW_SIZE + 1, width, TRACK_BORDER);
        g.drawLineHoriz(x, y + height - ARROW_SIZE - 1, width, TRACK_BORDER);

        int innerTop = y + ARROW_SIZE + 2;
        int innerHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        g.drawVerticalGradient(x + 1, innerTop, Math.max(1, width - 1), innerHeight,
                enabled ? TRACK_TOP : DISABLED_COLOR, enabled ? TRACK_BOTTOM : DISABLED_COLOR);

        int thumbHeight = rangeThumbHeight(height, totalRows, visibleRows);
        int thumbY = rangeThumbY(y, height, scrollOffset, totalRows, visibleRows);
        // The thumb body is inset 3 pixels, with a light left edge and a dark right edge that give
        // a raised look.
        g.drawBox(x + 3, thumbY, Math.max(3, width - 5), thumbHeight, enabled ? lineColor : DISABLED_COLOR);
        g.drawLineVert(x + 2, thumbY, enabled ? THUMB_EDGE_LIGHT : DISABLED_COLOR, thumbHeight);
        g.drawLineVert(x + width - 2, thumbY, enabled ? THUMB_EDGE_DARK : DISABLED_COLOR, thumbHeight);
    }

    /**
     * Maps a thumb top linearly over the thumb's travel. With height 100, 50 rows and 10 visible,
     * the thumb is 15 pixels, travel is 58 and the largest offset is 40, so a thumb 29 pixels
     * below the track top gives round(29 * 40 / 58) = 20.
     */
    private int offsetForThumbTop(int thumbY, int y, int height, int totalRows, int visibleRows) {
        int maxOffset = Math.max(0, totalRows - visibleRows);
        int trackTop = y + ARROW_SIZE + 2;
        int trackHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        int travel = Math.max(0, trackHeight - rangeThumbHeight(height, totalRows, visibleRows));
        if (travel == 0 || maxOffset == 0) {
            return 0;
        }
        int clampedThumbOffset = clamp(thumbY - trackTop, 0, travel);
        return clamp((int) Math.round((double) (clampedThumbOffset * maxOffset) / travel), 0, maxOffset);
    }

    /**
     * The thumb height is proportional to the visible fraction, with a minimum of MIN_THUMB. With
     * a 73-pixel track and 10 of 50 rows visible, this gives round(14.6) = 15, and it is the full
     * track when every row fits.
     */
    private int rangeThumbHeight(int height, int totalRows, int visibleRows) {
        int trackHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        if (totalRows <= 0 || visibleRows >= totalRows) {
            return trackHeight;
        }
        return Math.min(trackHeight, Math.max(MIN_THUMB, (int) Math.round(trackHeight * (visibleRows / (double) totalRows))));
    }

    /**
     * This is the inverse of offsetForThumbTop. Offset 20 of 40 with 58 pixels of travel gives
     * round(29.0) = 29, so the thumb top lands at y + 14 + 29.
     */
    private int rangeThumbY(int y, int height, int scrollOffset, int totalRows, int visibleRows) {
        int trackHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        int thumbHeight = rangeThumbHeight(height, totalRows, visibleRows);
        int travel = Math.max(0, trackHeight - thumbHeight);
        int maxOffset = Math.max(0, totalRows - visibleRows);
        int thumbOffset = maxOffset == 0 ? 0 : (int) Math.round(travel * (scrollOffset / (double) maxOffset));
        return y + ARROW_SIZE + 2 + thumbOffset;
    }

    private void drawTrack(MudClientGraphics g, int x, int y, int width, int height, int page, int pageCount, boolean enabled, int lineColor) {
        int border = enabled ? lineColor : TRACK_BORDER;
        g.drawBoxBorder(x, width, y, height, border);

        Sprite upSprite = g.spriteSelect(EntityHandler.GUIPARTS.MINIARROWUP.getDef());
        g.drawSprite(upSprite, x + 1, y + 1);
        Sprite downSprite = g.spriteSelect(EntityHandler.GUIPARTS.MINIARROWDOWN.getDef());
        g.drawSprite(downSprite, x + 1, y + height - ARROW_SIZE + 1);
        g.drawLineHoriz(x, y + ARROW_SIZE + 1, width, TRACK_BORDER);
        g.drawLineHoriz(x, y + height - ARROW_SIZE - 1, width, TRACK_BORDER);

        int innerTop = y + ARROW_SIZE + 2;
        int innerHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        g.drawVerticalGradient(x + 1, innerTop, Math.max(1, width - 1), innerHeight,
                enabled ? TRACK_TOP : DISABLED_COLOR, enabled ? TRACK_BOTTOM : DISABLED_COLOR);

        int thumbHeight = thumbHeight(height, pageCount);
        int thumbY = thumbY(y, height, page, pageCount);
        g.drawBox(x + 3, thumbY, Math.max(3, width - 5), thumbHeight, enabled ? lineColor : DISABLED_COLOR);
        g.drawLineVert(x + 2, thumbY, enabled ? THUMB_EDGE_LIGHT : DISABLED_COLOR, thumbHeight);
        g.drawLineVert(x + width - 2, thumbY, enabled ? THUMB_EDGE_DARK : DISABLED_COLOR, thumbHeight);
    }

    private int pageForPointer(int mouseY, int y, int height, int pageCount) {
        // Half the thumb height is subtracted so the thumb centre, not its top, lands on the
        // pointer.
        return pageForThumbTop(mouseY - thumbHeight(height, pageCount) / 2, y, height, pageCount);
    }

    /**
     * With height 100 and 5 pages, the thumb is 14 pixels and travel is 59. A thumb top 30 pixels
     * into the track gives round(30 * 4 / 59) = 2.
     */
    private int pageForThumbTop(int thumbY, int y, int height, int pageCount) {
        int trackTop = y + ARROW_SIZE + 2;
        int trackHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        int thumbHeight = thumbHeight(height, pageCount);
        int travel = Math.max(0, trackHeight - thumbHeight);
        if (travel == 0 || pageCount <= 1) {
            return 0;
        }
        int clampedThumbOffset = clamp(thumbY - trackTop, 0, travel);
        return clamp((int) Math.round((double) (clampedThumbOffset * (pageCount - 1)) / travel), 0, pageCount - 1);
    }

    private int thumbHeight(int height, int pageCount) {
        int trackHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        // Integer division: a 73-pixel track over 5 pages gives a 14-pixel thumb, raised to at
        // least 6 and capped at the track height.
        return Math.min(trackHeight, Math.max(MIN_THUMB, trackHeight / Math.max(1, pageCount)));
    }

    private int thumbY(int y, int height, int page, int pageCount) {
        int trackHeight = Math.max(1, height - ARROW_SIZE * 2 - 3);
        int thumbHeight = thumbHeight(height, pageCount);
        int travel = Math.max(0, trackHeight - thumbHeight);
        // Page 2 of 5 with 59 pixels of travel gives round(29.5) = 30, since Math.round rounds
        // halves up, so the last page always rests at the track bottom.
        int thumbOffset = pageCount > 1 ? (int) Math.round(travel * (page / (double) (pageCount - 1))) : 0;
        return y + ARROW_SIZE + 2 + thumbOffset;
    }

    private int clamp(int value, int min, int max) {
        // When min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    private boolean inBox(int mouseX, int mouseY, int left, int top, int width, int height) {
        // Edges are half-open: left and top are inside, while left plus width and top plus height
        // are outside.
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }
}
