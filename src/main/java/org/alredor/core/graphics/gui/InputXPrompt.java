/*
 * The shared modal amount/text prompt ("X" buttons). A window asks mudclient.showItemModX with the
 * prompt lines and its InputXAction; mudclient shows this prompt, and OK or Cancel hands the result
 * back through mudclient (onInputXEntered / onInputXCancelled), which passes it to the window
 * that opened it. Amount text such as "1m" or "500k" is turned into a number by parseAmount.
 */
package org.alredor.core.graphics.gui;

import java.math.BigDecimal;
import java.util.Locale;

import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.util.ChatTextUnicode;
import org.alredor.core.util.LotteryAmountInput;

public class InputXPrompt {
	private static final String AMOUNT_HINT = "Type an amount (e.g. 250, 500k or 1m), then OK";

	public static final String[] bankDepositX = {"Deposit how many?", AMOUNT_HINT};
	public static final String[] bankWithdrawX = {"Withdraw how many?", AMOUNT_HINT};
	public static final String[] boxingPrizeAmountX = {"Boxing prize amount", AMOUNT_HINT};
	public static final String[] fightArenaPrizeAmountX = {"Fight arena prize amount", AMOUNT_HINT};
	public static final String[] fightArenaPrizeQtyX = {"How many of this item for the prize?",
		AMOUNT_HINT};

	private static final int MAX_AMOUNT_LENGTH = 16;
	private static final int MAX_TEXT_LENGTH = 80;
	private static final int FONT = 1;
	private static final int BUTTON_WIDTH = 72;
	private static final int BUTTON_HEIGHT = 20;
	private static final int FIELD_HEIGHT = 20;
	private static final int BACKGROUND = 0x16130F;
	private static final int FIELD_BACKGROUND = 0x070707;
	private static final int BORDER = 0xBBA478;
	private static final int BUTTON = 0x3E3B37;
	private static final int BUTTON_HOVER = 0x765321;
	private static final int TEXT = 0xFFFFFF;
	private static final int TITLE = 0xFFFF00;

	private final mudclient mc;
	private boolean visible;
	private InputXAction action = InputXAction.ACT_0;
	private boolean amountOnly;
	private String[] lines = new String[0];
	private String text = "";

	// Layout of the last draw, also used by handleClick.
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;

	public InputXPrompt(mudclient mc) {
		this.mc = mc;
	}

	/**
	 * Opens the prompt for action with the given lines (title first) and preset text. A numeric
	 * prompt accepts only amount characters; the event talisman form is always free text.
	 */
	public void show(String[] lines, InputXAction action, boolean numeric, String preset) {
		this.lines = lines == null ? new String[0] : lines.clone();
		this.action = action == null ? InputXAction.ACT_0 : action;
		this.amountOnly = numeric && action != InputXAction.EVENT_TALISMAN_FORM;
		this.text = "";
		insertText(preset);
		this.visible = true;
	}

	public boolean isVisible() {
		return visible;
	}

	public String getText() {
		return text;
	}

	/** Centred box: the lines, the entry field with a caret, then OK and Cancel. */
	public void draw(MudClientGraphics g) {
		if (!visible) {
			return;
		}
		layout(g);
		int lineHeight = g.fontHeight(FONT) + 4;
		g.drawBoxAlpha(0, 0, mc.getGameWidth(), mc.getGameHeight(), 0x000000, 96);
		g.drawBoxAlpha(boxX, boxY, boxWidth, boxHeight, BACKGROUND, 235);
		g.drawBoxBorder(boxX, boxWidth, boxY, boxHeight, BORDER);
		int y = boxY + 8;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i] == null ? "" : lines[i];
			g.drawColoredStringCentered(boxX + boxWidth / 2, line, i == 0 ? TITLE : TEXT, 0, FONT,
				y + lineHeight - 4);
			y += lineHeight;
		}
		int fieldX = boxX + 12;
		int fieldY = fieldTop(g);
		int fieldWidth = boxWidth - 24;
		g.drawBox(fieldX, fieldY, fieldWidth, FIELD_HEIGHT, FIELD_BACKGROUND);
		g.drawBoxBorder(fieldX, fieldWidth, fieldY, FIELD_HEIGHT, BORDER);
		String shown = text;
		while (shown.length() > 0 && g.stringWidth(FONT, shown + "*") > fieldWidth - 8) {
			shown = shown.substring(ChatTextUnicode.nextGraphemeEnd(shown, 0));
		}
		boolean caret = (System.currentTimeMillis() / 500L) % 2L == 0L;
		g.drawString(shown + (caret ? "*" : ""), fieldX + 4,
			fieldY + FIELD_HEIGHT / 2 + g.fontHeight(FONT) / 3, TEXT, FONT);
		int mouseX = mc.getMouseX();
		int mouseY = mc.getMouseY();
		drawButton(g, "OK", okX(), buttonY(), inButton(okX(), mouseX, mouseY));
		drawButton(g, "Cancel", cancelX(), buttonY(), inButton(cancelX(), mouseX, mouseY));
	}

	/** While visible every click is taken: OK submits, Cancel cancels, anything else is ignored. */
	public boolean handleClick(int x, int y) {
		if (!visible) {
			return false;
		}
		if (boxWidth == 0) {
			layout(mc.getSurface());
		}
		if (inButton(okX(), x, y)) {
			submit();
		} else if (inButton(cancelX(), x, y)) {
			cancel();
		}
		return true;
	}

	/** 8 deletes, 10/13 submits, 27 cancels, printable characters are typed. */
	public void handleKey(int key) {
		if (!visible) {
			return;
		}
		if (key == 8) {
			text = ChatTextUnicode.deleteLastGrapheme(text);
		} else if (key == 10 || key == 13) {
			submit();
		} else if (key == 27) {
			cancel();
		} else if (key >= 32 && key != 127 && Character.isValidCodePoint(key)
				&& (key < Character.MIN_SURROGATE || key > Character.MAX_SURROGATE)) {
			insertText(new String(Character.toChars(key)));
		}
	}

	/**
	 * Appends typed or IME text; an amount prompt keeps only what LotteryAmountInput accepts.
	 * True when the text changed.
	 */
	public boolean insertText(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		String before = text;
		if (amountOnly) {
			text = LotteryAmountInput.clean(text + s, true, MAX_AMOUNT_LENGTH);
		} else {
			StringBuilder out = new StringBuilder(text);
			int count = ChatTextUnicode.graphemeCount(text);
			for (int i = 0; i < s.length() && count < MAX_TEXT_LENGTH;) {
				int end = ChatTextUnicode.nextGraphemeEnd(s, i);
				String cluster = s.substring(i, end);
				i = end;
				if (cluster.codePointAt(0) >= 32 && cluster.codePointAt(0) != 127) {
					out.append(cluster);
					count++;
				}
			}
			text = out.toString();
		}
		return !text.equals(before);
	}

	/**
	 * Amount typed into a prompt: digits with an optional fraction and one suffix k (thousand), m
	 * (million) or b (billion), case-insensitive; commas, underscores and spaces are ignored and a
	 * fraction left after the suffix is dropped ("1.5k" is 1500, "1.2345k" is 1234). Values past
	 * Long.MAX_VALUE give Long.MAX_VALUE. Blank, negative or malformed text gives -1.
	 */
	public static long parseAmount(String text) {
		if (text == null) {
			return -1L;
		}
		String s = text.trim().toLowerCase(Locale.ENGLISH).replace(",", "").replace("_", "")
			.replace(" ", "");
		if (s.isEmpty()) {
			return -1L;
		}
		long multiplier = 1L;
		char last = s.charAt(s.length() - 1);
		if (last == 'k' || last == 'm' || last == 'b') {
			multiplier = last == 'k' ? 1000L : last == 'm' ? 1000000L : 1000000000L;
			s = s.substring(0, s.length() - 1);
		}
		if (!s.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+")) {
			return -1L;
		}
		BigDecimal value = new BigDecimal(s.endsWith(".") ? s.substring(0, s.length() - 1) : s)
			.multiply(BigDecimal.valueOf(multiplier));
		if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) >= 0) {
			return Long.MAX_VALUE;
		}
		return value.longValue();
	}

	private void submit() {
		InputXAction done = action;
		String entered = text;
		close();
		// Closed first, so a window that opens the next prompt from its callback keeps it open.
		mc.onInputXEntered(done, entered);
	}

	private void cancel() {
		InputXAction done = action;
		close();
		mc.onInputXCancelled(done);
	}

	private void close() {
		visible = false;
		action = InputXAction.ACT_0;
		text = "";
	}

	private void layout(MudClientGraphics g) {
		int widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, g.stringWidth(FONT, line == null ? "" : line));
		}
		int gameWidth = mc.getGameWidth();
		int gameHeight = mc.getGameHeight();
		boxWidth = Math.max(Math.min(widest + 24, gameWidth - 8), Math.min(260, gameWidth - 8));
		boxHeight = 8 + lines.length * (g.fontHeight(FONT) + 4) + 6 + FIELD_HEIGHT + 10
			+ BUTTON_HEIGHT + 10;
		boxX = Math.max(0, (gameWidth - boxWidth) / 2);
		boxY = Math.max(0, (gameHeight - boxHeight) / 2);
	}

	private int fieldTop(MudClientGraphics g) {
		return boxY + 8 + lines.length * (g.fontHeight(FONT) + 4) + 6;
	}

	private int buttonY() {
		return boxY + boxHeight - 10 - BUTTON_HEIGHT;
	}

	private int okX() {
		return boxX + boxWidth / 2 - BUTTON_WIDTH - 8;
	}

	private int cancelX() {
		return boxX + boxWidth / 2 + 8;
	}

	private boolean inButton(int buttonX, int x, int y) {
		return x >= buttonX && x < buttonX + BUTTON_WIDTH && y >= buttonY()
			&& y < buttonY() + BUTTON_HEIGHT;
	}

	private void drawButton(MudClientGraphics g, String label, int x, int y, boolean hover) {
		g.drawBox(x, y, BUTTON_WIDTH, BUTTON_HEIGHT, hover ? BUTTON_HOVER : BUTTON);
		g.drawBoxBorder(x, BUTTON_WIDTH, y, BUTTON_HEIGHT, BORDER);
		g.drawColoredStringCentered(x + BUTTON_WIDTH / 2, label, TEXT, 0, FONT,
			y + BUTTON_HEIGHT / 2 + g.fontHeight(FONT) / 3);
	}
}
