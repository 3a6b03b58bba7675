package org.alredor.interfaces.misc;

import java.util.Locale;

/**
 * The colour themes a window can cycle through with its Theme button (the command center, the
 * ground item filter). A theme is saved by its name; an unknown or empty name falls back to the
 * first theme, "arctic".
 */
public final class InterfaceThemePalette {

	/** Colours and alphas of one theme. */
	static final class Palette {
		final int surfaceColor;
		final int panelColor;
		final int headerColor;
		final int rowColorA;
		final int rowColorB;
		final int selectedColor;
		final int hoverColor;
		final int mainAlpha;
		final int headerAlpha;
		final int panelAlpha;
		final int rowAlphaA;
		final int selectedAlpha;
		final int hoverAlpha;
		final int footerAlpha;

		Palette(int surfaceColor, int panelColor, int headerColor, int rowColorA, int rowColorB,
				int selectedColor, int hoverColor, int mainAlpha, int headerAlpha, int panelAlpha,
				int rowAlphaA, int selectedAlpha, int hoverAlpha, int footerAlpha) {
			this.surfaceColor = surfaceColor;
			this.panelColor = panelColor;
			this.headerColor = headerColor;
			this.rowColorA = rowColorA;
			this.rowColorB = rowColorB;
			this.selectedColor = selectedColor;
			this.hoverColor = hoverColor;
			this.mainAlpha = mainAlpha;
			this.headerAlpha = headerAlpha;
			this.panelAlpha = panelAlpha;
			this.rowAlphaA = rowAlphaA;
			this.selectedAlpha = selectedAlpha;
			this.hoverAlpha = hoverAlpha;
			this.footerAlpha = footerAlpha;
		}
	}

	private static final String[] NAMES = {"arctic", "classic", "ember", "forest"};

	private static final Palette[] PALETTES = {
		new Palette(0x0f1820, 0x1f3040, 0x1c4f7a, 0x2e4456, 0x263a4a, 0x2f6f9a, 0x3d5f78,
			110, 220, 130, 120, 190, 160, 200),
		new Palette(0x16130f, 0x302a24, 0x12238f, 0x4a4742, 0x3e3b37, 0x765321, 0x42586a,
			104, 220, 126, 116, 190, 160, 200),
		new Palette(0x1c0e0a, 0x3a1f16, 0x7a2a14, 0x4d2a1f, 0x40231a, 0x9a4a1c, 0x6a3a2a,
			110, 220, 130, 120, 190, 160, 200),
		new Palette(0x0e170e, 0x1f2f1f, 0x2a5a2a, 0x304830, 0x283d28, 0x4f7a2f, 0x3f5f44,
			110, 220, 130, 120, 190, 160, 200)
	};

	/** Accent colours by theme; the variant picks the window (1 ground filter, 3 command center). */
	private static final int[][] ACCENTS = {
		{0x9fd3f0, 0x7fc0e8, 0xb8e2f8, 0x8fcaf0},
		{0xbba478, 0xa08a5c, 0xd0bc90, 0xbba478},
		{0xf0a070, 0xe08050, 0xf8c0a0, 0xf09a60},
		{0xa8d890, 0x88c070, 0xc0e8b0, 0x98d080}
	};

	private InterfaceThemePalette() {
	}

	/** The index of a saved theme name (or index), within the first n themes; else 0. */
	static int loadIndex(String saved, int n) {
		int count = Math.max(1, Math.min(n, NAMES.length));
		String value = saved == null ? "" : saved.trim().toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < count; i++) {
			if (NAMES[i].equals(value)) {
				return i;
			}
		}
		try {
			int index = Integer.parseInt(value);
			if (index >= 0 && index < count) {
				return index;
			}
		} catch (NumberFormatException ignored) {
		}
		return 0;
	}

	static Palette palette(int index) {
		return PALETTES[clamp(index)];
	}

	static int accent(int index, int variant) {
		int[] row = ACCENTS[clamp(index)];
		return row[Math.max(0, Math.min(row.length - 1, variant))];
	}

	/** The theme after this one, wrapping to the first. */
	static int next(int index) {
		return (clamp(index) + 1) % NAMES.length;
	}

	static String buttonLabel(int index) {
		String name = NAMES[clamp(index)];
		return "Theme: " + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	static String savedValue(int index) {
		return NAMES[clamp(index)];
	}

	private static int clamp(int index) {
		return index < 0 || index >= NAMES.length ? 0 : index;
	}
}
