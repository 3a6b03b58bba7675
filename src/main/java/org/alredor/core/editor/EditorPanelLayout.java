/*
 * Holds the geometry of one editor side-panel redraw: size metrics chosen from the layout mode,
 * clickable rectangles kept in the order they were added, and a running vertical cursor with the
 * lowest point reached. begin must run before add, addChip, hit or drawChip, since it builds the
 * Metrics they read. Rectangles are padded outward by pad on every side so hit-testing is more
 * forgiving than the drawn box, and drawChip removes that padding again when painting.
 */
package org.alredor.core.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;

/**
 * Classic/wide/touch layout manager for the editor side panel.
 * Owns the metrics (panel width, widget paddings, touch target heights),
 * widget rectangle registry, and hit-testing so the panel's draw and hit
 * paths share one source of truth.
 *
 * Usage per redraw:
 *   begin(panelX, panelY, startY, mode, panelW) — clear rectangles, recompute metrics
 *   add(id, x, y, w, h, label, enabled, active) — register clickable rect
 *   hit(x, y) — find widget under the cursor or null
 */
public final class EditorPanelLayout {

	/** Panel metrics per mode. */
	public static final class Metrics {
		public final int panelW;
		public final int rowH;
		public final int chipH;
		public final int pad;
		public final int gap;
		public final int modeTabW;
		public final int modeTabStride;
		public final int fontBaselinePad;
		/**
		 * Touch enlarges rows, chips, padding and gaps; wide only raises the row height to 18, and
		 * classic uses 16-high rows with 14-high chips.
		 */
		public Metrics(EditorLayoutMode mode, int panelW) {
			this.panelW = panelW;
			boolean touch = mode == EditorLayoutMode.TOUCH;
			boolean wide  = mode == EditorLayoutMode.WIDE;
			this.rowH           = touch ? 22 : wide ? 18 : 16;
			this.chipH          = touch ? 20 : 14;
			this.pad            = touch ?  4 :  2;
			this.gap            = touch ?  4 :  2;
			this.modeTabW       = touch ? 60 : 58;
			// The stride adds 2 px of spacing, giving 60 in classic and wide and 62 in touch.
			this.modeTabStride  = this.modeTabW + 2;
			this.fontBaselinePad = touch ? 5 : 3;
		}
	}

	public static final class Rect {
		public final int x;
		public final int y;
		public final int w;
		public final int h;
		public Rect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
		public boolean contains(int px, int py) {
			// Edges are half-open: a 10 wide rect at x 0 contains x 0 through 9 but not 10.
			return px >= x && px < x + w && py >= y && py < y + h;
		}
		public int baseline() {
			// The baseline is always 3 above the bottom, independent of fontBaselinePad.
			return y + h - 3;
		}
	}

	public static final class Widget {
		public final String id;
		public final Rect rect;
		public final String label;
		public final boolean enabled;
		public final boolean active;
		public Widget(String id, Rect rect, String label, boolean enabled, boolean active) {
			this.id = id;
			this.rect = rect;
			// A null label is stored as empty so drawChip never prints "null".
			this.label = label == null ? "" : label;
			this.enabled = enabled;
			this.active = active;
		}
	}

	/**
	 * Keyed by id; a repeated id replaces the map entry, but both widgets stay in drawOrder and
	 * remain hittable.
	 */
	private final Map<String, Widget> widgets = new HashMap<String, Widget>();
	private final List<Widget> drawOrder = new ArrayList<Widget>();
	private Metrics metrics;
	private int panelX;
	private int panelY;
	private int cursorY;
	/**
	 * The lowest y reached by the cursor or by any widget's bottom; it only grows until the next
	 * begin.
	 */
	private int contentBottom;

	public EditorPanelLayout() {
	}

	public void begin(int panelX, int panelY, int startY, EditorLayoutMode mode, int panelW) {
		this.widgets.clear();
		this.drawOrder.clear();
		this.panelX = panelX;
		this.panelY = panelY;
		// A null mode falls back to CLASSIC metrics.
		this.metrics = new Metrics(mode == null ? EditorLayoutMode.CLASSIC : mode, panelW);
		this.cursorY = startY;
		this.contentBottom = startY;
	}

	public Metrics metrics() {
		return this.metrics;
	}

	public int cursorY() {
		return this.cursorY;
	}

	/**
	 * Moving the cursor upward never lowers contentBottom.
	 */
	public void setCursorY(int y) {
		this.cursorY = y;
		if (y > this.contentBottom) {
			this.contentBottom = y;
		}
	}

	public int contentBottom() {
		return this.contentBottom;
	}

	public int contentHeightFrom(int topY) {
		// The result is never less than one row, even when nothing lies below topY.
		return Math.max(this.metrics.rowH, this.contentBottom - topY);
	}

	/** Register a clickable widget with the supplied geometry; returns the new widget. */
	public Widget add(String id, int x, int y, int w, int h, String label, boolean enabled, boolean active) {
		// The stored rect grows by pad on each side; in classic, a 50 by 14 box at (10, 20)
		// becomes 54 by 18 at (8, 18).
		Rect r = new Rect(x - this.metrics.pad, y - this.metrics.pad, w + this.metrics.pad * 2, h + this.metrics.pad * 2);
		Widget widget = new Widget(id, r, label, enabled, active);
		this.widgets.put(id, widget);
		this.drawOrder.add(widget);
		if (y + h > this.contentBottom) {
			this.contentBottom = y + h;
		}
		return widget;
	}

	/** Register a chip whose text baseline sits at y. */
	public Widget addChip(String id, int x, int y, int w, String label, boolean enabled, boolean active) {
		// The top is placed so the text baseline lands on y; in classic, chipH 14 minus pad 3 puts
		// the box at y - 11, and drawChip's baseline ry + 14 - 3 returns to y.
		return this.add(id, x, y - (this.metrics.chipH - this.metrics.fontBaselinePad), w, this.metrics.chipH, label, enabled, active);
	}

	public void advanceRow() {
		this.cursorY += this.metrics.rowH;
		if (this.cursorY > this.contentBottom) {
			this.contentBottom = this.cursorY;
		}
	}

	public Widget hit(int mx, int my) {
		// Scans newest first so that when rects overlap, the widget drawn last (on top) wins.
		for (int i = this.drawOrder.size() - 1; i >= 0; i--) {
			Widget widget = this.drawOrder.get(i);
			if (widget.rect.contains(mx, my)) {
				return widget;
			}
		}
		return null;
	}

	public Widget get(String id) {
		return this.widgets.get(id);
	}

	public boolean has(String id) {
		return this.widgets.containsKey(id);
	}

	public java.util.List<Widget> all() {
		// Returns the internal list itself, not a copy.
		return this.drawOrder;
	}

	/** Standard chip drawing for a uniform button look. */
	public void drawChip(mudclient mc, Widget w, int mouseX, int mouseY, int activeBg, int idleBg, int activeBorder, int idleBorder, int disabledBg) {
		if (mc == null || w == null) {
			return;
		}
		boolean hover = w.rect.contains(mouseX, mouseY);
		// These undo the padding added in add, so the painted box matches the geometry the caller
		// passed in.
		int rx = w.rect.x + this.metrics.pad;
		int ry = w.rect.y + this.metrics.pad;
		int rw = w.rect.w - this.metrics.pad * 2;
		int rh = w.rect.h - this.metrics.pad * 2;
		int bg;
		int border;
		if (!w.enabled) {
			bg = disabledBg;
			border = 0x444444;
		} else if (w.active) {
			bg = activeBg;
			border = activeBorder;
		} else {
			// Hover changes only enabled, inactive chips; disabled and active chips ignore the
			// mouse.
			bg = hover ? 0x223344 : idleBg;
			border = hover ? 0xFFFF00 : idleBorder;
		}
		mc.getSurface().drawBoxAlpha(rx, ry, rw, rh, bg, 255);
		mc.getSurface().drawBoxBorder(rx, rw, ry, rh, border);
		String textColor = !w.enabled ? "@ora@" : w.active ? "@gre@" : hover ? "@yel@" : "@whi@";
		MudClientGraphics surface = mc.getSurface();
		surface.drawColoredString(rx + 3, ry + rh - this.metrics.fontBaselinePad, textColor + w.label, 1, 0xFFFFFF, 0);
	}

	/** Standard panel-width chooser per mode. */
	public static int panelWidthFor(EditorLayoutMode m) {
		if (m == EditorLayoutMode.WIDE) {
			return 360;
		}
		if (m == EditorLayoutMode.TOUCH) {
			return 340;
		}
		// CLASSIC, and any other value including null, gets 312.
		return 312;
	}

	/** Minimum panel height per mode given current content. */
	public static int minPanelHeightFor(EditorLayoutMode m, int contentH, int minimumH) {
		int touchOrWide = m == EditorLayoutMode.TOUCH ? 420 : 390;
		// For example, in wide mode with contentH 500 and minimumH 40, the result is max(390, 472)
		// = 472.
		return Math.max(touchOrWide, contentH - minimumH + 12);
	}
}
