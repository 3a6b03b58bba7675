/*
 * Runs the in-game lottery window: it parses the server's lottery state replies, draws either a
 * player status view or a staff control view every frame, and turns clicks into lottery chat
 * commands. A reply enters through applyServerMessage, which overwrites the state fields and makes
 * the window visible. draw() then renders from those fields and handles the current click in the
 * same pass, so hit boxes always match what was just drawn. Commands go out through
 * sendAndRefresh, which remembers the command word so the next reply can set a matching status
 * line. When the game size or role changes, the window is resized and its text-entry panel is
 * rebuilt, carrying the typed values over.
 */
package org.alredor.interfaces.misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.Config;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.osConfig;
import org.alredor.core.util.LotteryAmountInput;
import org.alredor.core.util.LotteryHistoryPaging;
import org.alredor.core.util.StringUtil;

public final class LotteryInterface {
	/**
	 * The first row of every accepted reply must equal this marker after trimming; any other first
	 * row sends the reply to malformedReply.
	 */
	private static final String MARKER = "@@lottery:v1@@";
	/**
	 * Refund and recovery-draw buttons need a second tap within this many milliseconds of the
	 * first; a later tap only re-arms the window.
	 */
	private static final long CONFIRM_WINDOW_MS = 6000;
	/**
	 * Creation modes: item mode sends an inventory prize with the start command, paid GP mode
	 * sends only price and limits.
	 */
	private static final int CREATE_MODE_ITEM = 0;
	private static final int CREATE_MODE_PAID_GP = 1;
	private static final int PANEL = 0x24272d;
	private static final int ROW = 0x343942;
	private static final int GOLD = 0xf2c14e;
	private static final int GREEN = 0x3fae55;
	private static final int BLUE = 0x5876b8;
	private static final int RED = 0xa31616;
	private static final int MUTED = 0xb9c0cc;
	/**
	 * Preferred window sizes; rebuildLayout clamps them to the game area, uses the wide owner size
	 * only when the game is at least 640x460, and makes the player window 330 tall on the winners
	 * page.
	 */
	private static final int PLAYER_WIDTH = 460;
	private static final int PLAYER_HEIGHT = 246;
	private static final int COMPACT_WIDTH = 500;
	private static final int COMPACT_HEIGHT = 380;
	private static final int WIDE_WIDTH = 620;
	private static final int WIDE_HEIGHT = 440;
	private static final TimeZone EASTERN_TIME = TimeZone.getTimeZone("America/New_York");
	private final mudclient mc;
	/**
	 * Rebuilt on every layout change, so the control ids below are only valid for the current
	 * instance and stay -1 until the first build.
	 */
	private Panel ownerInputs;
	private boolean visible;
	private boolean active;
	private boolean owner;
	/**
	 * Comes from the optional "O" row and is reset to false on every reply; it gates the
	 * server-funded GP field and the rank-policy text.
	 */
	private boolean ownerAuthority;
	private boolean entered;
	private boolean rankBlocked;
	private boolean notices = true;
	/**
	 * 0 is the overview, 1 staff controls, 2 winners; applyServerMessage forces non-owners back to
	 * 0 unless they are on 2.
	 */
	private int page;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Sizes used for the last layout; -1 never matches a real size, so setting it forces
	 * ensureLayout to rebuild on the next frame.
	 */
	private int lastGameWidth = -1;
	private int lastGameHeight = -1;
	/**
	 * Control ids returned by Panel.addLeftTextEntry; -1 means the panel has not been built and
	 * inputValue treats it as empty.
	 */
	private int ticketInput = -1;
	private int maximumInput = -1;
	private int minimumInput = -1;
	private int countdownInput = -1;
	private int fundInput = -1;
	private long ticketPrice;
	private long serverPrize;
	private long pot;
	private int entries;
	private int minimumEntries = 2;
	private int countdownMinutes = 10;
	/**
	 * Epoch milliseconds compared against System.currentTimeMillis; drawAt of 0 means the
	 * countdown has not started yet.
	 */
	private long countdownStartedAt;
	private long drawAt;
	private long startedAt;
	private String startedBy = "";
	/**
	 * Per-player ticket limit; stays at 500 unless a "T" row supplies a smaller one.
	 */
	private int maximumTickets = 500;
	private int playerTickets;
	private int uniqueEntrants;
	private String blockedRanks = "";
	private String lastResult = "";
	private String lastWinner = "";
	private long lastResultPrize;
	private long lastResultAt;
	private int itemPrizeId = -1;
	private long itemPrizeAmount;
	private boolean itemPrizeNoted;
	private String itemPrizeName = "";
	private int itemClaimCount;
	private String firstItemClaimName = "";
	private long firstItemClaimAmount;
	private boolean itemDepositPending;
	private boolean itemDeliveryPending;
	private boolean ticketPaymentPending;
	private boolean coinDeliveryPending;
	private String lastResultItemName = "";
	private long lastResultItemAmount;
	/**
	 * One page of winner history, refilled from "W" rows on every reply and capped at 8 entries.
	 */
	private final List<PreviousWinner> previousWinners = new ArrayList<PreviousWinner>();
	private final PagedScrollBar winnerPageScrollBar = new PagedScrollBar();
	private final PagedScrollBar winnerRowScrollBar = new PagedScrollBar();
	/**
	 * Index of the first visible row within the current history page; reset whenever a new page is
	 * requested.
	 */
	private int winnerRowScroll;
	private int winnerRowMaxVisible = 1;
	/**
	 * Zero-based history page shown; only replaced when a reply carries a valid "H" row.
	 */
	private int winnerHistoryPage;
	private int winnerHistoryPages = 1;
	private int winnerHistoryTotal;
	/**
	 * Set when a history page is requested and cleared by the next reply; while set, further page
	 * requests and wheel scrolling are ignored.
	 */
	private boolean winnerHistoryLoading;
	private boolean itemPickerVisible;
	private int createMode = CREATE_MODE_ITEM;
	/**
	 * A prize choice is identified by slot plus catalog id plus noted flag, so if the inventory
	 * shifts under the slot the selection stops matching and is dropped.
	 */
	private int selectedInventorySlot = -1;
	private int selectedInventoryItemId = -1;
	private boolean selectedInventoryNoted;
	private boolean pickerWholeStack;
	/**
	 * GP this player can claim, taken from the state line; together with itemClaimCount it enables
	 * the Claim button.
	 */
	private long claimAmount;
	/**
	 * Deadlines for the two-tap confirmations; 0 means not armed, and every reply clears both.
	 */
	private long refundConfirmUntil;
	private long drawConfirmUntil;
	/**
	 * Last drawAt that triggered an automatic refresh, so each draw time causes exactly one
	 * refresh request.
	 */
	private long lastAutoRefreshDrawAt;
	private String status = "";
	/**
	 * Command word of the last request sent; consumed by the next reply to choose the status text.
	 */
	private String pendingNativeAction = "";

	public LotteryInterface(mudclient mc) {
		this.mc = mc;
		// Builds the panel once up front with default field texts (50, 2, 10); owner is still
		// false here, so the first size is the player size.
		rebuildLayout();
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean areNoticesEnabled() {
		return notices;
	}

	/**
	 * True only while one of the staff amount fields has focus on the staff page; other input then
	 * goes to the panel instead of the game.
	 */
	public boolean hasTextFocus() {
		return focusedOwnerInputControl() >= 0;
	}

	public long androidEditorFieldIdentity() {
		// Packs the panel's identity hash into the high 32 bits and mixes in the focused control
		// id, so the value changes when the panel is rebuilt or focus moves to another field.
		return ((long) System.identityHashCode(ownerInputs) << 32) ^ focusedOwnerInputControl();
	}

	public boolean hasAmountTextFocus() {
		return focusedOwnerInputControl() >= 0;
	}

	public String getFocusedAmountText() {
		int control = focusedOwnerInputControl();
		return control < 0 ? "" : inputValue(control);
	}

	/**
	 * Replaces the focused field's text with the cleaned form of raw; returns false and changes
	 * nothing when no staff field has focus.
	 */
	public boolean replaceFocusedAmountText(CharSequence raw) {
		int control = focusedOwnerInputControl();
		if (control < 0) {
			return false;
		}
		ownerInputs.setText(control, cleanFocusedAmountText(raw));
		return true;
	}

	public String cleanFocusedAmountText(CharSequence raw) {
		int control = focusedOwnerInputControl();
		if (control < 0 || raw == null) {
			return "";
		}
		// Ticket price and fund amount are GP fields with up to 19 characters; the maximum field
		// allows 3, the minimum 6 and the countdown 5, the same limits the fields are created with
		// in rebuildLayout.
		boolean gp = control == ticketInput || control == fundInput;
		int maximumCharacters = gp ? 19
				: control == maximumInput ? 3
				: control == minimumInput ? 6 : 5;
		return LotteryAmountInput.clean(raw, gp, maximumCharacters);
	}

	/**
	 * Resolves which staff field currently has focus, or -1; only the staff page of a visible
	 * owner window can have one.
	 */
	private int focusedOwnerInputControl() {
		if (!visible || !owner || page != 1 || ownerInputs == null) {
			return -1;
		}
		// During an open drawing the creation fields are hidden, so only the fund field can count
		// as focused.
		if (active) {
			return ownerInputs.focusOn(fundInput) ? fundInput : -1;
		}
		if (ownerInputs.focusOn(ticketInput)) {
			return ticketInput;
		}
		if (ownerInputs.focusOn(maximumInput)) {
			return maximumInput;
		}
		if (ownerInputs.focusOn(minimumInput)) {
			return minimumInput;
		}
		if (ownerInputs.focusOn(countdownInput)) {
			return countdownInput;
		}
		return -1;
	}

	/**
	 * Hides the window and clears transient UI state but keeps the parsed lottery data; only a new
	 * server reply or malformedReply can make it visible again.
	 */
	public void close() {
		visible = false;
		winnerHistoryLoading = false;
		winnerPageScrollBar.reset();
		winnerRowScrollBar.reset();
		winnerRowScroll = 0;
		itemPickerVisible = false;
		clearItemSelection();
		clearConfirmations();
		if (ownerInputs != null) {
			ownerInputs.setFocus(-1);
		}
		// On Android an open soft keyboard is dismissed together with the window.
		if (Config.isAndroid() && osConfig.F_SHOWING_KEYBOARD && mudclient.clientPort != null) {
			mudclient.clientPort.closeKeyboard();
		}
	}

	/**
	 * Returns true when the key was consumed here, so the caller should not also pass it to the
	 * game.
	 */
	public boolean keyDown(int keyCode) {
		if (!visible) {
			return false;
		}
		// Escape closes the item picker first, then the whole center.
		if (keyCode == 27) {
			if (itemPickerVisible) {
				itemPickerVisible = false;
				clearItemSelection();
			} else {
				close();
			}
			return true;
		}
		// Keys other than Escape are captured only while a staff field has focus; otherwise they
		// fall through to the game.
		if (hasTextFocus()) {
			ownerInputs.keyPress(keyCode);
			return true;
		}
		return false;
	}

	/**
	 * Reply layout: row 0 is the marker, row 1 the tab-separated "S" state line with 17 fields
	 * (five 0/1 flags for open, owner, notices, entered and rank-blocked, then ticket price,
	 * server prize, pot, entries, minimum, countdown minutes, countdown start, draw time, start
	 * time, claim amount and starter name), and later rows are optional tagged sections.
	 */
	public void applyServerMessage(String message) {
		if (message == null) {
			return;
		}
		// Percent signs, CRLF and lone CR all count as row breaks; the -1 limit keeps trailing
		// empty fields, so field counts below are checked exactly.
		String[] rows = message.replace('%', '\n')
				.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		if (rows.length < 2 || !MARKER.equals(rows[0].trim())) {
			malformedReply();
			return;
		}
		String[] state = rows[1].split("\t", -1);
		if (state.length != 17 || !"S".equals(state[0])) {
			malformedReply();
			return;
		}
		// Remembered so a change between owner and player view forces a relayout, since the two
		// windows have different sizes.
		boolean previousOwner = owner;
		// Any bad field aborts through malformedReply, which forces the closed, non-owner view
		// whatever was parsed before it.
		try {
			active = parseFlag(state[1]);
			owner = parseFlag(state[2]);
			notices = parseFlag(state[3]);
			entered = parseFlag(state[4]);
			rankBlocked = parseFlag(state[5]);
			ticketPrice = parseNonNegativeLong(state[6]);
			serverPrize = parseNonNegativeLong(state[7]);
			pot = parseNonNegativeLong(state[8]);
			// Accepted ranges: entries 0-500, minimum entries 1-500, countdown 1-1440 minutes; a
			// value outside them rejects the whole reply.
			entries = parseBoundedInt(state[9], 0, 500);
			minimumEntries = parseBoundedInt(state[10], 1, 500);
			countdownMinutes = parseBoundedInt(state[11], 1, 1440);
			countdownStartedAt = parseNonNegativeLong(state[12]);
			drawAt = parseNonNegativeLong(state[13]);
			startedAt = parseNonNegativeLong(state[14]);
			claimAmount = parseNonNegativeLong(state[15]);
			startedBy = cleanPlayerName(state[16]);
		} catch (IllegalArgumentException e) {
			malformedReply();
			return;
		}
		// Every value that optional rows can set is reset first, so a section missing from this
		// reply cannot keep a value from the previous one.
		blockedRanks = "";
		ownerAuthority = false;
		lastResult = "";
		lastWinner = "";
		lastResultPrize = 0;
		lastResultAt = 0;
		lastResultItemName = "";
		lastResultItemAmount = 0;
		previousWinners.clear();
		itemPrizeId = -1;
		itemPrizeAmount = 0;
		itemPrizeNoted = false;
		itemPrizeName = "";
		itemClaimCount = 0;
		firstItemClaimName = "";
		firstItemClaimAmount = 0;
		itemDepositPending = false;
		itemDeliveryPending = false;
		ticketPaymentPending = false;
		coinDeliveryPending = false;
		maximumTickets = 500;
		// Without a "T" row the player is assumed to hold one ticket if the entered flag is set,
		// and unique entrants mirrors that.
		playerTickets = entered ? 1 : 0;
		uniqueEntrants = playerTickets;
		boolean winnerPageReceived = false;
		int receivedWinnerPage = 0;
		int receivedWinnerPages = 1;
		int receivedWinnerTotal = 0;
		// Rows after the state line are optional tagged sections.
		for (int i = 2; i < rows.length; i++) {
			String[] fields = rows[i].split("\t", -1);
			// "T" row: per-player maximum, this player's tickets and unique entrants; the maximum
			// is parsed first because it bounds the player's count on the next line.
			if (fields.length == 4 && "T".equals(fields[0])) {
				try {
					maximumTickets = parseBoundedInt(fields[1], 1, 500);
					playerTickets = parseBoundedInt(fields[2], 0, maximumTickets);
					uniqueEntrants = parseBoundedInt(fields[3], 0, 500);
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 2 && "O".equals(fields[0])) {
				try {
					ownerAuthority = parseFlag(fields[1]);
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 2 && "B".equals(fields[0])) {
				blockedRanks = cleanText(fields[1], 180);
			} else if (fields.length == 5 && "R".equals(fields[0])) {
				try {
					String resultType = cleanText(fields[1], 12).toLowerCase(Locale.ENGLISH);
					if ("winner".equals(resultType)
							|| "refunded".equals(resultType)
							|| "empty".equals(resultType)) {
						lastResult = resultType;
						lastWinner = cleanPlayerName(fields[2]);
						lastResultPrize = parseNonNegativeLong(fields[3]);
						lastResultAt = parseNonNegativeLong(fields[4]);
					}
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 5 && "I".equals(fields[0])) {
				try {
					int parsedItemId = Integer.parseInt(fields[1]);
					if (parsedItemId < -1 || parsedItemId > 100000) {
						throw new IllegalArgumentException("Invalid item ID");
					}
					itemPrizeId = parsedItemId;
					itemPrizeAmount = parseNonNegativeLong(fields[2]);
					itemPrizeNoted = parseFlag(fields[3]);
					itemPrizeName = cleanText(fields[4], 80);
					if (itemPrizeId < 0) {
						itemPrizeAmount = 0;
						itemPrizeName = "";
					}
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 4 && "C".equals(fields[0])) {
				try {
					itemClaimCount = parseBoundedInt(fields[1], 0, 100000);
					firstItemClaimName = cleanText(fields[2], 80);
					firstItemClaimAmount = parseNonNegativeLong(fields[3]);
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 3 && "P".equals(fields[0])) {
				try {
					itemDepositPending = parseFlag(fields[1]);
					itemDeliveryPending = parseFlag(fields[2]);
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 3 && "G".equals(fields[0])) {
				try {
					ticketPaymentPending = parseFlag(fields[1]);
					coinDeliveryPending = parseFlag(fields[2]);
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 3 && "L".equals(fields[0])) {
				try {
					lastResultItemName = cleanText(fields[1], 80);
					lastResultItemAmount = parseNonNegativeLong(fields[2]);
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 5 && "H".equals(fields[0])) {
				try {
					receivedWinnerPage = parseBoundedInt(fields[1], 0, 12499);
					receivedWinnerPages = parseBoundedInt(fields[2], 1, 12500);
					receivedWinnerTotal = parseBoundedInt(fields[3], 0, 100000);
					int pageSize = parseBoundedInt(fields[4], 1, 50);
					if (!LotteryHistoryPaging.validMetadata(receivedWinnerPage, receivedWinnerPages,
							receivedWinnerTotal, pageSize)) {
						throw new IllegalArgumentException("Invalid winner history page");
					}
					winnerPageReceived = true;
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			} else if (fields.length == 6 && "W".equals(fields[0])) {
				try {
					String winnerName = cleanPlayerName(fields[1]);
					long winnerGp = parseNonNegativeLong(fields[2]);
					String winnerItem = cleanText(fields[3], 80);
					long winnerAmount = parseNonNegativeLong(fields[4]);
					long winnerAt = parseNonNegativeLong(fields[5]);
					if (!winnerName.isEmpty() && winnerAt > 0 && previousWinners.size() < 8) {
						previousWinners.add(new PreviousWinner(
								winnerName, winnerGp, winnerItem, winnerAmount, winnerAt));
					}
				} catch (IllegalArgumentException e) {
					malformedReply();
					return;
				}
			}
		}
		// With page metadata, the kept winner rows must equal the count the paging helper expects
		// for that page, or the reply is rejected; without it the received rows count as the whole
		// history on one page.
		if (winnerPageReceived) {
			if (previousWinners.size() != LotteryHistoryPaging.expectedRows(
					receivedWinnerPage, receivedWinnerTotal)) {
				malformedReply();
				return;
			}
			winnerHistoryPage = receivedWinnerPage;
			winnerHistoryPages = receivedWinnerPages;
			winnerHistoryTotal = receivedWinnerTotal;
		} else {
			winnerHistoryPage = 0;
			winnerHistoryPages = 1;
			winnerHistoryTotal = previousWinners.size();
		}
		winnerHistoryLoading = false;
		// Cross-section checks after all rows: this player's tickets and unique entrants may not
		// exceed total entries; for example entries 3 with playerTickets 4 is rejected.
		if (playerTickets > entries || uniqueEntrants > entries) {
			malformedReply();
			return;
		}
		// Any valid reply opens the window, even after close().
		visible = true;
		mc.releaseFightPrepOverlaysForModal();
		// Non-owners cannot stay on the staff page, but a player looking at winners stays there.
		if (!owner && page != 2) {
			page = 0;
		}
		// The pending action is consumed exactly once, so a later unrelated reply shows no outcome
		// message.
		String action = pendingNativeAction;
		pendingNativeAction = "";
		status = nativeResultStatus(action);
		// Recovery states override the outcome message; if several are pending, ticket payment
		// wins, then coin delivery, item deposit and item delivery.
		if (ticketPaymentPending) {
			status = "Ticket recovery is pending; new entries and drawing are safely paused.";
		} else if (coinDeliveryPending) {
			status = "A GP claim recovery is pending; duplicate payout is locked.";
		} else if (itemDepositPending) {
			status = "Item escrow recovery is pending; drawing is safely paused.";
		} else if (itemDeliveryPending) {
			status = "Item delivery recovery is pending; relog before retrying.";
		}
		// The picker is closed when the viewer is no longer staff or when an open drawing already
		// holds an item prize.
		if (!owner || (active && itemPrizeId >= 0)) {
			itemPickerVisible = false;
		}
		// After a successful open the chosen inventory slot has been taken, so the selection is
		// dropped and cannot be sent again.
		if (active && "startlottery".equals(action)) {
			clearItemSelection();
		}
		clearConfirmations();
		if (previousOwner != owner) {
			lastGameWidth = -1;
		}
		// Layout first, then field visibility, because visibility depends on the freshly parsed
		// owner, active and authority values.
		ensureLayout();
		setOwnerInputVisibility();
	}

	/**
	 * Called every frame; does nothing while hidden, otherwise renders and then processes the
	 * current mouse click in the same pass.
	 */
	public void draw() {
		if (!visible) {
			return;
		}
		ensureLayout();
		// Once the draw time is 1.5 seconds past, one refresh is requested to fetch the result;
		// recording drawAt stops it from repeating every frame until a reply brings a new draw
		// time.
		if (active && drawAt > 0
				&& System.currentTimeMillis() >= drawAt + 1500L
				&& lastAutoRefreshDrawAt != drawAt) {
			lastAutoRefreshDrawAt = drawAt;
			refresh();
		}
		if (!owner) {
			if (page == 2) {
				drawPlayerWinners();
			} else {
				drawPlayerStatus();
			}
			return;
		}
		MudClientGraphics g = mc.getSurface();
		g.drawBoxAlpha(x, y, width, height, 0x111820, 112);
		g.drawBoxBorder(x, width, y, height, BLUE);
		g.drawBoxAlpha(x, y, width, 24, 0x1c2531, 185);
		g.drawLineHoriz(x, y + 23, width, GOLD);
		drawCoinMark(g, x + 7, y + 4);
		g.drawString("AlreDor Lottery Center", x + 31, y + 17, 0xffffff, 1);
		boolean closeHover = inBox(x + width - 78, y + 2, 74, 20);
		drawButton(g, x + width - 78, y + 2, 74, 20, "Close",
				closeHover, true, RED);
		// The item picker replaces tabs and pages and returns before handleClick, so the staff
		// text fields are neither drawn nor given mouse input while it is open.
		if (itemPickerVisible && owner) {
			drawItemPicker(g);
			handleItemPickerClick(closeHover);
			return;
		}
		drawTabs(g);
		if (page == 1) {
			drawOwnerPage(g);
		} else if (page == 2) {
			drawPreviousWinnersPage(g, false);
		} else {
			drawOverview(g);
		}
		// handleClick also draws the panel's text fields, after the page so they appear on top of
		// their frames.
		handleClick(closeHover);
	}

	/**
	 * Simplified view for non-staff: prize tile on the left, open or closed status on the right,
	 * an instructions box and four buttons.
	 */
	private void drawPlayerStatus() {
		MudClientGraphics g = mc.getSurface();
		boolean hover = inBox(x + width - 66, y + 3, 61, 20);
		g.drawBoxAlpha(x, y, width, height, 0x111820, 172);
		g.drawBoxBorder(x, width, y, height, active ? GREEN : BLUE);
		g.drawBoxAlpha(x, y, width, 26, 0x1c2531, 205);
		g.drawLineHoriz(x, y + 25, width, GOLD);
		drawCoinMark(g, x + 7, y + 5);
		g.drawString("Lottery Status", x + 31, y + 18, 0xffffff, 1);
		drawButton(g, x + width - 66, y + 3, 61, 20, "Close",
				hover, true, RED);

		drawPlayerPrize(g, x + 12, y + 37, 106, 105);
		int panelX = x + 130;
		int panelWidth = x + width - 12 - panelX;
		g.drawString(active ? "LOTTERY OPEN" : "LOTTERY CLOSED", panelX, y + 54,
				active ? 0x6dff82 : 0xff7777, 1);

		if (active) {
			g.drawString("Ticket price: " + formatTicketPrice(ticketPrice)
					+ (ticketPrice > 0 ? " (1.5% tax on pot)" : ""),
					panelX, y + 76, 0xffffff, 0);
			g.drawString("Tickets sold: " + entries + " total (max "
					+ maximumTickets + " per player)",
					panelX, y + 94, GOLD, 0);
			String status;
			// Example: with drawAt 90.5 s away, formatDuration rounds up to 91 s and shows "Draw
			// in 1m 31s"; once the time passes it shows "Drawing now" until a refresh arrives.
			if (drawAt > 0) {
				long liveNow = System.currentTimeMillis();
				status = drawAt <= liveNow ? "Drawing now"
						: "Draw in " + formatDuration(drawAt - liveNow);
			} else {
				// Before the countdown starts, shows how many more tickets start it, for example
				// minimum 5 and entries 3 gives "2 tickets until countdown", never below 0.
				status = Math.max(0, minimumEntries - entries)
						+ " tickets until countdown";
			}
			g.drawString(fitText(g, status, panelWidth, 0), panelX, y + 112,
					drawAt > 0 ? 0x6dff82 : MUTED, 0);
			g.drawString("Your tickets: " + playerTickets, panelX, y + 130,
					playerTickets > 0 ? 0x6dff82 : MUTED, 0);
		} else {
			String last = previousResultText();
			String result = last.isEmpty() ? "No drawing is accepting tickets right now." : last;
			g.drawWrappedCenteredString(result, panelX + panelWidth / 2,
					y + 80, panelWidth, 0,
					last.isEmpty() ? 0xffffff : GOLD, true);
		}

		g.drawBoxAlpha(x + 12, y + 153, width - 24, 44, 0x17202a, 155);
		g.drawBoxBorder(x + 12, width - 24, y + 153, 44, BLUE);
		String info = active
				? (ticketPrice == 0
						? "Free drawing: ::buyticket 1 - one ticket per player."
						: "Join with ::buyticket <quantity> - for example ::buyticket 1 or ::buyticket 50. Payment comes from inventory.")
				: "Claims remain secured after logout and server restarts.";
		g.drawWrappedCenteredString(info, x + width / 2, y + 163,
				width - 40, 0, 0xffffff, true);

		drawPlayerStatusButtons(g);
		// Passes the same geometry drawPlayerStatusButtons uses; for width 460 each button is 105
		// wide at x+12, x+122 and x+232, and Refresh fills x+342 to x+448.
		handlePlayerStatusClick(hover, y + height - 30, (width - 39) / 4, 5);
	}

	/**
	 * Shows the escrowed item's sprite and name when an item prize exists, otherwise the GP pot;
	 * the border turns gold for an item prize.
	 */
	private void drawPlayerPrize(MudClientGraphics g, int px, int py,
			int pw, int ph) {
		g.drawBoxAlpha(px, py, pw, ph, ROW, 155);
		g.drawBoxBorder(px, pw, py, ph, itemPrizeId >= 0 ? GOLD : BLUE);
		int cx = px + pw / 2;
		g.drawColoredStringCentered(cx, "CURRENT PRIZE", itemPrizeId >= 0
				? GOLD : MUTED, 0, 0, py + 15);
		if (itemPrizeId >= 0) {
			// Definition lookup or sprite selection can throw for an id the client cannot render;
			// a "?" is drawn instead so the window keeps working.
			try {
				ItemDef def = EntityHandler.getItemDef(itemPrizeId);
				g.drawSpriteClipping(mc.spriteSelect(def),
						px + (pw - 48) / 2, py + 22, 48, 40,
						def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			} catch (RuntimeException ignored) {
				g.drawColoredStringCentered(cx, "?", 0xffffff, 0, 1, py + 50);
			}
			g.drawColoredStringCentered(cx, fitText(g, itemPrizeDisplay(),
					pw - 8, 0), GOLD, 0, 0, py + 84);
		} else {
			g.drawColoredStringCentered(cx, "GP POT",
					0xffffff, 0, 1, py + 52);
			g.drawColoredStringCentered(cx, fitText(g, formatGp(pot),
					pw - 8, 0), GOLD, 0, 0, py + 82);
		}
	}

	private void drawPlayerStatusButtons(MudClientGraphics g) {
		int by = y + height - 30;
		int bw = (width - 39) / 4;
		int gap = 5;
		int bx = x + 12;
		// Claim is enabled only when there is GP or an item to claim and no coin delivery recovery
		// is pending; handlePlayerStatusClick tests the same condition.
		drawButton(g, bx, by, bw, 22,
				itemClaimCount > 0 ? "Claim (" + itemClaimCount + ")" : "Claim",
				inBox(bx, by, bw, 22),
				!coinDeliveryPending
				&& (claimAmount > 0 || itemClaimCount > 0), GOLD);
		drawButton(g, bx + bw + gap, by, bw, 22, "Winners",
				inBox(bx + bw + gap, by, bw, 22), true, GOLD);
		drawButton(g, bx + (bw + gap) * 2, by, bw, 22,
				notices ? "Notices: On" : "Notices: Off",
				inBox(bx + (bw + gap) * 2, by, bw, 22), true, BLUE);
		int refreshX = bx + (bw + gap) * 3;
		// Refresh takes the remaining width, so rounding left over from the division goes to the
		// last button.
		drawButton(g, refreshX, by, x + width - 12 - refreshX, 22, "Refresh",
				inBox(refreshX, by, x + width - 12 - refreshX, 22),
				true, BLUE);
	}

	/**
	 * mouseButtonClick 1 is a fresh left click; every path resets it to 0, so the click is
	 * consumed whether or not a button was hit.
	 */
	private void handlePlayerStatusClick(boolean closeHit, int by, int bw, int gap) {
		if (mc.mouseButtonClick != 1) {
			return;
		}
		if (closeHit) {
			close();
		} else if (inBox(x + 12, by, bw, 22) && !coinDeliveryPending
				&& (claimAmount > 0 || itemClaimCount > 0)) {
			sendAndRefresh("lotteryclaim");
		} else if (inBox(x + 12 + bw + gap, by, bw, 22)) {
			showPage(2);
		} else if (inBox(x + 12 + (bw + gap) * 2, by, bw, 22)) {
			// The notice setting flips locally at once for feedback; the next reply's notices flag
			// then overwrites it.
			notices = !notices;
			sendAndRefresh("lotterymsg " + (notices ? "on" : "off"));
		} else if (inBox(x + 12 + (bw + gap) * 3, by,
				x + width - 12 - (x + 12 + (bw + gap) * 3), 22)) {
			refresh();
		} else {
			mc.mouseButtonClick = 0;
			return;
		}
		mc.mouseButtonClick = 0;
	}

	/**
	 * Draws a 16x16 coin icon with its top-left corner at px, py.
	 */
	private void drawCoinMark(MudClientGraphics g, int px, int py) {
		int cx = px + 8;
		int cy = py + 8;
		g.drawCircle(cx, cy, 8, 0x7a5711, 255, 0);
		g.drawCircle(cx, cy, 6, GOLD, 255, 0);
		g.drawColoredStringCentered(cx, "$", 0x2a2108, 0, 1, py + 13);
	}

	/**
	 * Tabs are 112 wide at x+8, x+124 and x+240 for staff; handleClick tests those same offsets.
	 */
	private void drawTabs(MudClientGraphics g) {
		int tabWidth = owner ? 112 : 160;
		int tabY = y + 27;
		drawTab(g, x + 8, tabY, tabWidth, "Overview", page == 0);
		if (owner) {
			drawTab(g, x + 8 + tabWidth + 4, tabY, tabWidth, "Staff Controls", page == 1);
			drawTab(g, x + 8 + (tabWidth + 4) * 2, tabY, tabWidth,
					"Winners", page == 2);
		}
	}

	/**
	 * Non-staff winners view: the shared winners list plus Back and Refresh buttons, each roughly
	 * half the width, with clicks handled right here.
	 */
	private void drawPlayerWinners() {
		MudClientGraphics g = mc.getSurface();
		boolean closeHover = inBox(x + width - 66, y + 3, 61, 20);
		g.drawBoxAlpha(x, y, width, height, 0x111820, 172);
		g.drawBoxBorder(x, width, y, height, BLUE);
		g.drawBoxAlpha(x, y, width, 26, 0x1c2531, 205);
		g.drawLineHoriz(x, y + 25, width, GOLD);
		drawCoinMark(g, x + 7, y + 5);
		g.drawString("Previous Winners", x + 31, y + 18, 0xffffff, 1);
		drawButton(g, x + width - 66, y + 3, 61, 20, "Close",
				closeHover, true, RED);
		drawPreviousWinnersPage(g, true);
		if (mc.mouseButtonClick != 1) {
			return;
		}
		if (closeHover) {
			close();
		} else if (inBox(x + 12, y + height - 30, (width - 29) / 2, 22)) {
			showPage(0);
		} else if (inBox(x + 17 + (width - 29) / 2, y + height - 30,
				x + width - 12 - (x + 17 + (width - 29) / 2), 22)) {
			refresh();
		} else {
			mc.mouseButtonClick = 0;
			return;
		}
		mc.mouseButtonClick = 0;
	}

	/**
	 * Draws one history page of up to 8 rows, 22 pixels each; more server pages get a page scroll
	 * bar, and a single page that overflows the box gets a row scroll bar.
	 */
	private void drawPreviousWinnersPage(MudClientGraphics g, boolean playerView) {
		int listX = x + (playerView ? 12 : 9);
		int listY = y + (playerView ? 37 : 53);
		int listWidth = width - (playerView ? 24 : 18);
		// The list box is at least 80 tall even when the window is too short to fit it.
		int listHeight = Math.max(80, y + height - 38 - listY);
		g.drawBoxAlpha(listX, listY, listWidth, listHeight, PANEL,
				playerView ? 155 : 112);
		g.drawBoxBorder(listX, listWidth, listY, listHeight, GOLD);
		int titleX = listX + 10;
		g.drawString("ALL-TIME LOTTERY WINNERS", titleX, listY + 18, GOLD, 1);
		String subtitle = winnerHistoryTotal + " winner"
				+ (winnerHistoryTotal == 1 ? "" : "s") + " - page "
				+ (winnerHistoryPage + 1) + " / " + winnerHistoryPages
				+ " - Eastern Time (EST/EDT).";
		g.drawString(fitText(g, subtitle, listWidth - 38, 0), titleX,
				listY + 36, MUTED, 0);
		int rowsY = listY + 44;
		int rowsHeight = Math.max(36, listY + listHeight - rowsY - 5);
		// The page bar is shown only when more than one page exists and no request is in flight.
		boolean partialHistory = winnerHistoryPages > 1 && !winnerHistoryLoading;
		if (previousWinners.isEmpty()) {
			String emptyText = winnerHistoryLoading
					? "Loading winner history..."
					: "No successful lottery drawing has been recorded yet.";
			g.drawWrappedCenteredString(emptyText, listX + listWidth / 2,
					listY + 70, listWidth - 30, 0, 0xffffff, true);
			winnerRowMaxVisible = 1;
			winnerRowScroll = 0;
		} else {
			// Example: rowsHeight 200 fits 9 rows, so 8 winners need no row slider.
			winnerRowMaxVisible = Math.max(1, rowsHeight / 22);
			int maxRowScroll = Math.max(0,
					previousWinners.size() - winnerRowMaxVisible);
			// Clamped every frame because the window or the list may have shrunk since the last
			// scroll.
			winnerRowScroll = Math.max(0, Math.min(winnerRowScroll, maxRowScroll));
			boolean rowSlider = maxRowScroll > 0;
			// 18 pixels are reserved on the right for whichever scroll bar is shown.
			int rowsWidth = listWidth - 12
					- (partialHistory || rowSlider ? 18 : 0);
			// Clips drawing to the rows so long names or prizes cannot spill outside the list;
			// full-screen clipping is restored right after the loop.
			g.setClip(listX + 6, listX + 6 + rowsWidth, rowsY + rowsHeight, rowsY);
			int rows = Math.min(previousWinners.size() - winnerRowScroll,
					winnerRowMaxVisible);
			for (int index = 0; index < rows; index++) {
				int winnerIndex = winnerRowScroll + index;
				PreviousWinner winner = previousWinners.get(winnerIndex);
				int rowY = rowsY + index * 22;
				g.drawBoxAlpha(listX + 6, rowY, rowsWidth, 20,
						winnerIndex % 2 == 0 ? ROW : 0x2c3139, 145);
				// Date and prize columns each take at most a third of the row; the name column
				// gets the rest.
				int dateWidth = Math.min(128, rowsWidth / 3);
				int prizeWidth = Math.min(126, rowsWidth / 3);
				// Numbering assumes 8 rows per page: page 2, row 3 shows as entry 20.
				g.drawString(fitText(g, (winnerHistoryPage * 8 + winnerIndex + 1) + ". "
						+ winner.name, prizeWidth - 8, 0),
						titleX, rowY + 15, 0xffffff, 0);
				g.drawString(fitText(g, winnerPrizeDisplay(winner),
						rowsWidth - prizeWidth - dateWidth - 8, 0),
						listX + 8 + prizeWidth, rowY + 15, GOLD, 0);
				g.drawString(fitText(g, formatEasternDrawingTime(
						winner.drawnAt), dateWidth - 6, 0),
						listX + 6 + rowsWidth - dateWidth, rowY + 15,
						MUTED, 0);
			}
			g.setClip(0, mc.getGameWidth(), mc.getGameHeight() + 12, 0);
			if (partialHistory) {
				int clicked = winnerPageScrollBar.drawVertical(g, mc,
						listX + listWidth - 17, rowsY, 12, rowsHeight,
						winnerHistoryPage, winnerHistoryPages, true, BLUE);
				// A non-negative result is the page the user picked; the row scroll resets and
				// that page is requested.
				if (clicked >= 0) {
					winnerRowScroll = 0;
					requestWinnerHistoryPage(clicked, false);
				}
			} else if (rowSlider) {
				int clickedRow = winnerRowScrollBar.drawVerticalRange(g, mc,
						listX + listWidth - 17, rowsY, 12, rowsHeight,
						winnerRowScroll, previousWinners.size(), winnerRowMaxVisible,
						true, BLUE);
				if (clickedRow >= 0) {
					winnerRowScroll = clickedRow;
				}
			}
		}
		// An empty page still gets the page bar when more pages exist, so the user can move away
		// from it.
		if (previousWinners.isEmpty() && partialHistory) {
			int clicked = winnerPageScrollBar.drawVertical(g, mc,
					listX + listWidth - 17, rowsY, 12, rowsHeight,
					winnerHistoryPage, winnerHistoryPages, true, BLUE);
			if (clicked >= 0) {
				requestWinnerHistoryPage(clicked, false);
			}
		}
		int by = y + height - 30;
		if (playerView) {
			int bw = (width - 29) / 2;
			int bx = x + 12;
			drawButton(g, bx, by, bw, 22, "Back",
					inBox(bx, by, bw, 22), true, BLUE);
			drawButton(g, x + 17 + bw, by, x + width - 12 - (x + 17 + bw), 22,
					"Refresh", inBox(x + 17 + bw, by, x + width - 12 - (x + 17 + bw), 22),
					true, BLUE);
		} else {
			// Staff winners view has only Refresh, at the box handleClick checks for page 2.
			drawButton(g, x + width - 112, by, 103, 22, "Refresh",
					inBox(x + width - 112, by, 103, 22), true, BLUE);
		}
	}

	private void drawTab(MudClientGraphics g, int tx, int ty, int tw,
			String label, boolean selected) {
		boolean hover = inBox(tx, ty, tw, 21);
		g.drawBoxAlpha(tx, ty, tw, 21, selected ? 0x42567e : (hover ? 0x394453 : PANEL), 180);
		g.drawBoxBorder(tx, tw, ty, 21, selected ? GOLD : BLUE);
		g.drawColoredStringCentered(tx + tw / 2, label, selected ? 0xffff00 : 0xffffff, 0, 0, ty + 15);
	}

	/**
	 * Full-window inventory picker; field focus is cleared so typing cannot reach the hidden
	 * fields, and a selection that no longer matches the inventory is dropped every frame.
	 */
	private void drawItemPicker(MudClientGraphics g) {
		if (ownerInputs != null) {
			ownerInputs.setFocus(-1);
		}
		if (!inventorySelectionStillValid()) {
			clearItemSelection();
		}
		String title = selectedInventorySlot < 0
				? "Choose a prize from your inventory"
				: "Selected: " + selectedInventoryDisplay();
		g.drawColoredStringCentered(x + width / 2, fitText(g, title, width - 24, 1), GOLD, 0, 1, y + 44);
		ItemPickerLayout layout = itemPickerLayout();
		// Always draws 30 slots in the grid, filling only those the inventory actually has.
		for (int i = 0; i < 30; i++) {
			int cx = layout.gridX + (i % layout.columns) * layout.slotWidth;
			int cy = layout.gridY + (i / layout.columns) * layout.slotHeight;
			boolean hover = inBox(cx, cy, layout.slotWidth, layout.slotHeight);
			boolean selected = i == selectedInventorySlot;
			g.drawBoxAlpha(cx, cy, layout.slotWidth, layout.slotHeight,
					selected ? 0x596b42 : (hover ? 0x454c57 : 0x30343b), 150);
			g.drawBoxBorder(cx, layout.slotWidth, cy, layout.slotHeight,
					selected ? GOLD : BLUE);
			if (i >= mc.getInventoryItemCount()) {
				continue;
			}
			Item item = mc.getInventoryItem(i);
			if (item == null || item.getItemDef() == null) {
				continue;
			}
			ItemDef def = item.getItemDef();
			try {
				g.drawSpriteClipping(mc.spriteSelect(def), cx, cy, 48, 32,
						def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			} catch (RuntimeException ignored) {
				g.drawColoredStringCentered(cx + layout.slotWidth / 2, "?", 0xffffff, 0, 1, cy + 21);
			}
			if (def.isStackable() || item.getNoted()) {
				g.drawString(StringUtil.formatCompactAmount(Math.max(0L, item.getAmount())),
						cx + 2, cy + 11, 0xffff00, 0);
			}
			if (item.getNoted()) {
				g.drawString("N", cx + layout.slotWidth - 10, cy + 11, 0x67c8ff, 1);
			}
			// Ineligible items stay visible but get a red tint, and clicking them clears the
			// selection.
			if (!isClientEligiblePrize(item)) {
				g.drawBoxAlpha(cx, cy, layout.slotWidth, layout.slotHeight, 0x6d1010, 105);
			}
		}
		// The explanation panel appears only in the wide layout; the narrow layout has only the
		// grid and buttons.
		if (layout.wide) {
			g.drawBoxAlpha(layout.infoX, layout.gridY, layout.infoWidth, layout.gridHeight, ROW, 135);
			g.drawBoxBorder(layout.infoX, layout.infoWidth, layout.gridY, layout.gridHeight, BLUE);
			g.drawString("SERVER ESCROW", layout.infoX + 10, layout.gridY + 20, GOLD, 1);
			g.drawString(fitText(g, selectedInventorySlot < 0
					? "Tap an inventory slot." : selectedInventoryDisplay(),
					layout.infoWidth - 20, 0), layout.infoX + 10, layout.gridY + 48, 0xffffff, 0);
			g.drawString("Amount mode", layout.infoX + 10, layout.gridY + 76, MUTED, 0);
			g.drawString(pickerWholeStack ? "WHOLE STACK" : "ONE ITEM",
					layout.infoX + 10, layout.gridY + 96, GOLD, 1);
			g.drawString(fitText(g, active
							? "The server removes and saves the exact selected item immediately."
							: "It stays in inventory while configuring; Open Lottery removes it immediately.",
					layout.infoWidth - 20, 0), layout.infoX + 10, layout.gridY + 126, MUTED, 0);
			g.drawString(fitText(g, active
							? "The winner claims it from persistent server escrow."
							: "If escrow cannot save, the lottery remains closed and your item stays safe.",
					layout.infoWidth - 20, 0), layout.infoX + 10, layout.gridY + 154, MUTED, 0);
		}
		// Confirm is enabled only for a selection that still matches the inventory and passes the
		// eligibility check.
		boolean hasSelection = selectedInventorySlot >= 0
				&& inventorySelectionStillValid()
				&& isClientEligiblePrize(mc.getInventoryItem(selectedInventorySlot));
		drawButton(g, layout.backX, layout.controlsY, layout.backWidth, layout.controlsH, "Back",
				inBox(layout.backX, layout.controlsY, layout.backWidth, layout.controlsH),
				true, BLUE);
		drawButton(g, layout.modeX, layout.controlsY, layout.modeWidth, layout.controlsH,
				pickerWholeStack ? "Amount: Stack" : "Amount: One",
				inBox(layout.modeX, layout.controlsY, layout.modeWidth, layout.controlsH),
				true, BLUE);
		drawButton(g, layout.confirmX, layout.controlsY, layout.confirmWidth, layout.controlsH,
				hasSelection
						? ((active ? "Deposit " : "Use ") + selectedInventoryDisplay())
						: "Select an eligible item",
				inBox(layout.confirmX, layout.controlsY, layout.confirmWidth, layout.controlsH),
				hasSelection, GREEN);
	}

	/**
	 * Handles one click in the picker; grid clicks select or clear, and the three buttons below go
	 * back, toggle the amount, or confirm.
	 */
	private void handleItemPickerClick(boolean closeHover) {
		if (mc.mouseButtonClick != 1) {
			return;
		}
		if (closeHover) {
			close();
			mc.mouseButtonClick = 0;
			return;
		}
		ItemPickerLayout layout = itemPickerLayout();
		if (inBox(layout.gridX, layout.gridY, layout.gridWidth, layout.gridHeight)) {
			// Slot from the mouse position: with gridX 100 and mouse x 160, column is 60/49 = 1;
			// row uses the 34-pixel slot height, and slot = row * 5 + column.
			int column = (mc.mouseX - layout.gridX) / layout.slotWidth;
			int row = (mc.mouseY - layout.gridY) / layout.slotHeight;
			int slot = row * layout.columns + column;
			// Clicks on empty grid slots are consumed without changing the selection.
			if (slot >= 0 && slot < mc.getInventoryItemCount()) {
				Item item = mc.getInventoryItem(slot);
				if (isClientEligiblePrize(item)) {
					selectedInventorySlot = slot;
					selectedInventoryItemId = item.getCatalogID();
					selectedInventoryNoted = item.getNoted();
					status = active ? "Review the amount, then press Deposit Prize."
							: "Review the amount, then press Use This Prize.";
				} else {
					clearItemSelection();
					status = "Equipped, staff, and non-transferable items are not eligible.";
				}
			}
			mc.mouseButtonClick = 0;
			return;
		}
		// Back keeps the current selection so the creation page can still use it.
		if (inBox(layout.backX, layout.controlsY, layout.backWidth, layout.controlsH)) {
			itemPickerVisible = false;
			status = selectedInventorySlot >= 0 && inventorySelectionStillValid()
					? "Kept " + selectedInventoryDisplay() + " selected; no item has been taken yet."
					: "Item selection closed; no item was taken.";
		} else if (inBox(layout.modeX, layout.controlsY, layout.modeWidth, layout.controlsH)) {
			pickerWholeStack = !pickerWholeStack;
		} else if (inBox(layout.confirmX, layout.controlsY, layout.confirmWidth, layout.controlsH)
				&& inventorySelectionStillValid()) {
			Item item = mc.getInventoryItem(selectedInventorySlot);
			if (isClientEligiblePrize(item)) {
				long amount = selectedPrizeAmount(item);
				if (active) {
					status = "Securing " + selectedInventoryDisplay() + " in server escrow...";
					sendAndRefresh("lotteryitem " + selectedInventorySlot + " "
							+ selectedInventoryItemId + " "
							+ (selectedInventoryNoted ? 1 : 0) + " " + amount);
					itemPickerVisible = false;
					clearItemSelection();
				} else {
					itemPickerVisible = false;
					status = "Selected " + selectedInventoryDisplay()
							+ ". Open Lottery will remove it from inventory immediately.";
				}
			}
		}
		mc.mouseButtonClick = 0;
	}

	private ItemPickerLayout itemPickerLayout() {
		return new ItemPickerLayout(x, y, width, height);
	}

	/**
	 * Overview page: a status box whose height is height/3 held between 94 and 118 (height 320
	 * gives 106), an item and claims box filling the rest, then three buttons.
	 */
	private void drawOverview(MudClientGraphics g) {
		int boxY = y + 53;
		int boxWidth = width;
		int boxHeight = Math.min(118, Math.max(94, height / 3));
		g.drawBoxAlpha(x + 9, boxY, boxWidth - 18, boxHeight, PANEL, 112);
		g.drawBoxBorder(x + 9, boxWidth - 18, boxY, boxHeight,
				active ? GREEN : RED);
		g.drawString(active ? "LOTTERY OPEN" : "LOTTERY CLOSED", x + 21, y + 73,
				active ? 0x6dff82 : 0xff7777, 1);
		if (active) {
			int column = x + 21;
			int secondColumn = x + 21 + (width - 42) / 2;
			g.drawString("Ticket price", column, y + 93, MUTED, 0);
			g.drawString(formatTicketPrice(ticketPrice),
					column + 80, y + 93, 0xffffff, 1);
			g.drawString("Prize pot", secondColumn, y + 93, MUTED, 0);
			g.drawString(formatGp(pot), secondColumn + 67, y + 93, GOLD, 1);
			g.drawString("Tickets sold", column, y + 114, MUTED, 0);
			g.drawString(entries + " total; max " + maximumTickets + " each",
					column + 80, y + 114, 0xffffff, 1);
			String overviewCountdown;
			if (drawAt > 0) {
				long now = System.currentTimeMillis();
				overviewCountdown = drawAt <= now ? "Drawing now..."
						: formatDuration(drawAt - now);
			} else {
				overviewCountdown = Math.max(0, minimumEntries - entries) + " more needed";
			}
			g.drawString("Automatic draw", secondColumn, y + 114,
					MUTED, 0);
			g.drawString(overviewCountdown, secondColumn + 87, y + 114,
					drawAt > 0 ? 0x6dff82 : 0xffffff, 1);
			drawEntryProgress(g, column, y + 127, width - 42, 17);
			// The denominator is at least 1, so the odds never read "in 0".
			String odds = playerTickets > 0
					? "Your winning chance: " + playerTickets + " in "
					+ Math.max(1, entries) + "."
					: rankBlocked ? "Your rank is currently blocked from entering."
					: "Free drawings allow one ticket per player. Paid drawings allow up to the configured per-player maximum (50 by default, up to 500).";
			g.drawString(fitText(g, odds,
					width - 42, 0), x + 21, boxY + boxHeight - 9,
					playerTickets > 0 ? 0x6dff82
							: (rankBlocked ? 0xff7777 : MUTED), 0);
		} else {
			g.drawString("No drawing is accepting entries right now.",
					x + 21, y + 101, 0xffffff, 1);
			String last = previousResultText();
			String hint = last.isEmpty()
					? "Owner sets ticket price, per-player ticket maximum, countdown threshold, and duration."
					: last;
			g.drawString(fitText(g, hint, width - 42, 0), x + 21, y + 123,
					last.isEmpty() ? MUTED : GOLD, 0);
			g.drawString(fitText(g, last.isEmpty()
							? "Winnings and cancellation refunds stay secured until claimed."
							: "Result recorded " + formatResultAge()
							+ "; secured claims remain available after logout.",
					width - 42, 0), x + 21, y + 143, MUTED, 0);
		}
		int itemY = boxY + boxHeight + 8;
		// The item box is at least 55 tall; the two explanation lines appear only when it reaches
		// 72.
		int itemHeight = Math.max(55, y + height - 43 - itemY);
		g.drawBoxAlpha(x + 9, itemY, width - 18, itemHeight, ROW, 125);
		g.drawBoxBorder(x + 9, width - 18, itemY, itemHeight, BLUE);
		int itemColumn = x + 21;
		int itemSecondColumn = x + 21 + (width - 42) / 2;
		g.drawString("Item prize", itemColumn, itemY + 20, MUTED, 0);
		g.drawString(fitText(g, itemPrizeDisplay(), (width - 18) / 2 - 82, 1),
				itemColumn + 63, itemY + 20,
				itemPrizeId >= 0 ? GOLD : 0xffffff, 1);
		g.drawString("Your claims", itemSecondColumn, itemY + 20,
				MUTED, 0);
		g.drawString(fitText(g, personalClaimDisplay(), (width - 18) / 2 - 88, 1),
				itemSecondColumn + 78, itemY + 20,
				claimAmount > 0 || itemClaimCount > 0 ? GOLD : 0xffffff, 1);
		if (itemHeight >= 72) {
			g.drawString(fitText(g, "The threshold starts the timer; ticket sales stay open until draw time.",
					width - 42, 0), itemColumn, itemY + 43,
					0xffffff, 0);
			g.drawString(fitText(g, "Logging out keeps every ticket; prizes survive restarts and remain claimable.",
					width - 42, 0), itemColumn, itemY + 61,
					MUTED, 0);
		}
		drawOverviewButtons(g);
		if (!status.isEmpty()) {
			g.drawColoredStringCentered(x + width / 2, fitText(g, status,
					width - 24, 0), GOLD, 0, 0, y + height - 42);
		}
	}

	/**
	 * Fills the bar by entries over the minimum, capped at full; for width 458 the inner width is
	 * 456, so 1 of 2 entries fills 228 pixels.
	 */
	private void drawEntryProgress(MudClientGraphics g, int px, int py,
			int pw, int ph) {
		g.drawBox(px, py, pw, ph, 0x111318);
		g.drawBoxBorder(px, pw, py, ph, BLUE);
		int threshold = minimumEntries;
		int fill = threshold <= 0 ? 0 : (int) Math.min(pw - 2L,
				Math.round((pw - 2) * Math.min(1D, (double) entries / threshold)));
		if (fill > 0) {
			g.drawBox(px + 1, py + 1, fill, ph - 2,
					drawAt > 0 ? GREEN : BLUE);
		}
		String label = drawAt > 0 ? "COUNTDOWN ACTIVE"
				: entries + " OF " + minimumEntries + " TICKETS TO START";
		g.drawColoredStringCentered(px + pw / 2, label, 0xffffff, 0, 0, py + 12);
	}

	/**
	 * Three buttons of (width - 28) / 3 with 5-pixel gaps, the same geometry handleOverviewClick
	 * tests.
	 */
	private void drawOverviewButtons(MudClientGraphics g) {
		int by = y + height - 32;
		int bw = (width - 28) / 3;
		String claimLabel = itemClaimCount > 0
				? "Claim (" + itemClaimCount + " item"
				+ (itemClaimCount == 1 ? "" : "s") + ")"
				: "Claim";
		drawButton(g, x + 9, by, bw, 22, claimLabel,
				inBox(x + 9, by, bw, 22),
				!coinDeliveryPending
				&& (claimAmount > 0 || itemClaimCount > 0), GOLD);
		drawButton(g, x + 9 + bw + 5, by, bw, 22,
				notices ? "Notices: On" : "Notices: Off",
				inBox(x + 9 + bw + 5, by, bw, 22), true, BLUE);
		int refreshX = x + 9 + (bw + 5) * 2;
		drawButton(g, refreshX, by, x + width - 9 - refreshX, 22,
				"Refresh",
				inBox(refreshX, by, x + width - 9 - refreshX, 22),
				true, BLUE);
	}

	/**
	 * Staff page: creation form while closed, controls for the open drawing while active; the
	 * status line sits lower on the active page.
	 */
	private void drawOwnerPage(MudClientGraphics g) {
		int contentX = x + 9;
		int contentY = y + 53;
		int contentWidth = width - 18;
		int contentHeight = height - 62;
		g.drawBoxAlpha(contentX, contentY, contentWidth, contentHeight, PANEL, 112);
		g.drawBoxBorder(contentX, contentWidth, contentY, contentHeight, GOLD);
		g.drawString("STAFF LOTTERY CONTROL", x + 21, y + 73, GOLD, 1);
		g.drawString(fitText(g, "Moderators use inventory escrow; server GP and rank policy stay Owner-only.",
				width - 42, 0), x + 21, y + 91, MUTED, 0);
		if (!active) {
			StaffCreateLayout layout = staffCreateLayout(contentY, contentWidth, contentHeight);
			drawOwnerStart(g, contentX, contentY, contentWidth, layout);
			if (!status.isEmpty()) {
				g.drawColoredStringCentered(x + width / 2, fitText(g, status, width - 24, 0),
						GOLD, 0, 0, layout.statusY);
			}
		} else {
			drawOwnerActive(g, contentX, contentY, contentWidth);
			if (!status.isEmpty()) {
				g.drawColoredStringCentered(x + width / 2, fitText(g, status, width - 24, 0),
						GOLD, 0, 0, y + height - 16);
			}
		}
	}

	/**
	 * Shared by drawing, tap testing and rebuildLayout so field frames, hit boxes and panel
	 * entries stay aligned.
	 */
	private StaffCreateLayout staffCreateLayout(int contentY, int contentWidth, int contentHeight) {
		return new StaffCreateLayout(contentY, contentWidth, contentHeight);
	}

	/**
	 * Draws labels, frames and buttons only; the typed text comes from the panel, which
	 * handleClick draws on top.
	 */
	private void drawOwnerStart(MudClientGraphics g, int contentX, int contentY,
			int contentWidth, StaffCreateLayout layout) {
		g.drawString("Create a drawing", contentX + 12, contentY + 58, 0xffffff, 1);
		boolean paid = createMode == CREATE_MODE_PAID_GP;
		drawButton(g, contentX + 12, layout.modeY, layout.modeWidth, 22,
				"Mode: Item prize", inBox(contentX + 12, layout.modeY, layout.modeWidth, 22),
				true, paid ? BLUE : GREEN);
		drawButton(g, contentX + 20 + layout.modeWidth, layout.modeY,
				layout.modeWidth, 22,
				"Mode: Paid GP tickets",
				inBox(contentX + 20 + layout.modeWidth, layout.modeY, layout.modeWidth, 22),
				true, paid ? GREEN : BLUE);
		drawInput(g, contentX + 12, layout.fieldY1, layout.fieldWidth,
				"Price per ticket (GP)", ticketInput,
				paid ? "required; for example 1m" : "0 = FREE; for example 1m");
		drawInput(g, contentX + 20 + layout.fieldWidth, layout.fieldY1,
				layout.fieldWidth, "Maximum tickets/player", maximumInput,
				paid ? "default 50; up to 500" : "paid default 50; FREE = 1");
		drawInput(g, contentX + 12, layout.fieldY2, layout.fieldWidth,
				paid ? "Min tickets (sales open)" : "Countdown starts at tickets",
				minimumInput, paid
				? "sales stay open for whole timer"
				: "total tickets to start timer");
		drawInput(g, contentX + 20 + layout.fieldWidth, layout.fieldY2,
				layout.fieldWidth,
				paid ? "Event end timer (minutes)" : "Countdown minutes (manual)",
				countdownInput,
				paid ? "starts on open; draws winner"
						: "1-1440; default 10");

		int presetY = layout.presetY;
		g.drawString(paid ? "End timer" : "Quick timer", contentX + 12, presetY + 15, MUTED, 0);
		// A preset is highlighted only when the countdown text is exactly "5", "10" or "15"; any
		// other text highlights Manual.
		String selectedCountdown = inputValue(countdownInput);
		// Presets begin at contentX + 94, which is x + 103, the start handleOwnerClick uses when
		// hit-testing them.
		int presetX = contentX + 94;
		int[] presets = {5, 10, 15};
		for (int minutes : presets) {
			String label = Integer.toString(minutes);
			boolean selected = label.equals(selectedCountdown);
			drawButton(g, presetX, presetY, 54, 21, label + " min",
					inBox(presetX, presetY, 54, 21), true,
					selected ? GREEN : BLUE);
			presetX += 59;
		}
		boolean manual = !"5".equals(selectedCountdown) && !"10".equals(selectedCountdown)
				&& !"15".equals(selectedCountdown);
		drawButton(g, presetX, presetY, 72, 21, "Manual",
				inBox(presetX, presetY, 72, 21), true,
				manual ? GOLD : BLUE);

		// Drawing also checks the stored selection each frame, and drops it with a status message
		// if the inventory no longer matches.
		if (selectedInventorySlot >= 0 && (!inventorySelectionStillValid()
				|| !isClientEligiblePrize(mc.getInventoryItem(selectedInventorySlot)))) {
			clearItemSelection();
			status = "The selected inventory item changed. Choose the prize again.";
		}
		boolean selectedValid = selectedInventorySlot >= 0
				&& inventorySelectionStillValid()
				&& isClientEligiblePrize(mc.getInventoryItem(selectedInventorySlot));
		// Paid mode can open only with a non-free price, item mode only with a valid selection;
		// handleOwnerClick recomputes the same rule.
		boolean canOpen = paid ? !isFreeTicketPriceInput() : selectedValid;
		int prizeBoxY = layout.prizeY;
		g.drawBoxAlpha(contentX + 12, prizeBoxY, contentWidth - 24, 25, ROW, 135);
		g.drawBoxBorder(contentX + 12, contentWidth - 24, prizeBoxY, 25,
				paid ? MUTED : (selectedValid ? GOLD : BLUE));
		String selectionLabel = paid
				? "Item prize: not used in Paid GP tickets mode"
				: "Prize item (required): "
				+ (selectedValid ? selectedInventoryDisplay() : "none selected");
		g.drawString(fitText(g, selectionLabel, contentWidth - 166, 0),
				contentX + 20, prizeBoxY + 17,
				!paid && selectedValid ? GOLD : MUTED, 0);
		if (!paid) {
			drawButton(g, contentX + contentWidth - 130, prizeBoxY + 1, 118, 23,
					selectedValid ? "Change Item" : "Choose Item",
					inBox(contentX + contentWidth - 130, prizeBoxY + 1, 118, 23),
					true, GREEN);
		}
		drawButton(g, contentX + 12, layout.startY, contentWidth - 24, layout.startH,
				paid ? (canOpen ? "Open Paid GP Lottery" : "Set a paid ticket price first")
						: (canOpen ? "Open Item Lottery - Lock Prize Now"
						: "Choose a Prize Item First"),
				canOpen && inBox(contentX + 12, layout.startY, contentWidth - 24, layout.startH),
				canOpen, GREEN);
		// helpY of 0 means the layout found no room under the start button.
		if (layout.helpY > 0) {
			g.drawString(fitText(g, paid
							? "End timer starts when you open. At zero the server draws and announces the winner (1.5% tax)."
							: "The selected stack is removed only when this button safely opens the lottery.",
					contentWidth - 24, 0), contentX + 12, layout.helpY, MUTED, 0);
		}
	}

	/**
	 * Open-drawing controls: pot summary, funding for staff with authority, item prize row, and
	 * the two-tap Refund and Recovery Draw buttons.
	 */
	private void drawOwnerActive(MudClientGraphics g, int contentX, int contentY,
			int contentWidth) {
		g.drawString("Active drawing", contentX + 12, contentY + 62, 0xffffff, 1);
		String drawText = drawAt > 0
				? formatDuration(Math.max(0, drawAt - System.currentTimeMillis()))
				: "waiting for entries";
		g.drawString(fitText(g, "Pot: " + formatGp(pot) + "  |  Tickets: " + entries
				+ " total; max " + maximumTickets + " each  |  Draw: "
				+ drawText, contentWidth - 24, 1), contentX + 12, contentY + 83, GOLD, 1);
		String starter = startedBy.isEmpty() ? "Staff" : startedBy;
		g.drawString(fitText(g, "Started by " + starter
				+ "  |  Server-funded: " + formatGp(serverPrize),
				contentWidth - 24, 0), contentX + 12, contentY + 103, MUTED, 0);
		// Same width rule as the click handler and the panel entry, since contentWidth - 142
		// equals width - 160.
		int fundWidth = Math.min(250, contentWidth - 142);
		if (ownerAuthority) {
			drawInput(g, contentX + 12, contentY + 121, fundWidth,
					"Add server-funded GP", fundInput, "for example 500k");
			drawButton(g, contentX + 22 + fundWidth, contentY + 138, 108, 22,
					"Add to Pot",
					inBox(contentX + 22 + fundWidth, contentY + 138, 108, 22),
					true, GOLD);
		} else {
			g.drawBoxAlpha(contentX + 12, contentY + 130, contentWidth - 24, 30, ROW, 135);
			g.drawString("Server-funded GP can only be changed by the Owner.",
					contentX + 20, contentY + 150, MUTED, 0);
		}
		int prizeRowY = contentY + 166;
		String prizeText = itemDepositPending || itemDeliveryPending
				? "Escrow recovery pending"
				: (itemPrizeId >= 0 ? itemPrizeDisplay() : "No item prize escrowed");
		g.drawString(fitText(g, "Item prize: " + prizeText, contentWidth - 156, 0),
				contentX + 12, prizeRowY + 15, itemPrizeId >= 0 ? GOLD : MUTED, 0);
		String prizeLabel = itemDepositPending || itemDeliveryPending
				? "Recovery Pending"
				: (itemPrizeId >= 0 ? "Prize Locked" : "Add Item Prize");
		drawButton(g, contentX + contentWidth - 136, prizeRowY, 124, 22, prizeLabel,
				inBox(contentX + contentWidth - 136, prizeRowY, 124, 22),
				itemPrizeId < 0 && !itemDepositPending && !itemDeliveryPending, GREEN);

		int controlsY = contentY + 195;
		int controlWidth = (contentWidth - 32) / 2;
		drawButton(g, contentX + 12, controlsY, controlWidth, 28,
				refundConfirmUntil > System.currentTimeMillis() ? "Confirm Refund & Close"
						: "Cancel + Refund Tickets",
				inBox(contentX + 12, controlsY, controlWidth, 28), true, RED);
		// Recovery draw unlocks only after the draw time has passed with at least the minimum
		// entries; the click handler checks the same three conditions.
		boolean recoveryDraw = drawAt > 0
				&& System.currentTimeMillis() >= drawAt && entries >= minimumEntries;
		String drawLabel = drawConfirmUntil > System.currentTimeMillis()
				? "Confirm Recovery Draw"
				: (recoveryDraw ? "Recovery Draw Now"
						: "Automatic Draw Protected");
		drawButton(g, contentX + 20 + controlWidth, controlsY, controlWidth, 28,
				drawLabel,
				inBox(contentX + 20 + controlWidth, controlsY, controlWidth, 28),
				recoveryDraw, BLUE);
		// On short windows these hints are hidden while a status message is shown, so the two do
		// not overlap.
		if (height >= 360 || status.isEmpty()) {
			g.drawString(fitText(g, "Refund cancels safely. Recovery Draw unlocks only after the countdown.",
					contentWidth - 24, 0), contentX + 12, contentY + 240, MUTED, 0);
		}
		if (height >= 360 || status.isEmpty()) {
			g.drawString(fitText(g, ownerAuthority
					? "Blocked entry ranks: " + (blockedRanks.isEmpty()
							? "none" : blockedRanks)
					: "Entry-rank policy is managed by the Owner.",
					contentWidth - 24, 0), contentX + 12, contentY + 258, 0xffffff, 0);
		}
	}

	/**
	 * Draws a field's label and frame; the border is gold while focused, and the grey hint shows
	 * only when the field is empty and unfocused.
	 */
	private void drawInput(MudClientGraphics g, int px, int py, int pw,
			String label, int control, String hint) {
		g.drawString(label, px, py + 12, MUTED, 0);
		g.drawBoxAlpha(px, py + 17, pw, 22, 0x111318, 160);
		g.drawBoxBorder(px, pw, py + 17, 22,
				ownerInputs != null && ownerInputs.focusOn(control) ? GOLD : BLUE);
		if (ownerInputs != null && control >= 0
				&& inputValue(control).isEmpty()
				&& !ownerInputs.focusOn(control)) {
			g.drawString(hint, px + 5, py + 32, 0x777f8c, 0);
		}
	}

	/**
	 * On the staff page the panel gets mouse input and is drawn every frame, before the click
	 * check; a tap on a field then takes priority over all buttons.
	 */
	private void handleClick(boolean closeHover) {
		if (ownerInputs != null && page == 1 && owner) {
			ownerInputs.handleMouse(mc.mouseX, mc.mouseY,
					mc.currentMouseButtonDown, mc.lastMouseButtonDown);
			ownerInputs.drawPanel();
		}
		if (mc.mouseButtonClick != 1) {
			return;
		}
		if (page == 1 && owner && focusTappedOwnerInput()) {
			mc.mouseButtonClick = 0;
			return;
		}
		if (closeHover) {
			close();
			mc.mouseButtonClick = 0;
			return;
		}
		int tabY = y + 27;
		int tabWidth = owner ? 112 : 160;
		// The Overview tab sets page directly rather than using showPage, so it neither relayouts
		// nor requests history.
		if (inBox(x + 8, tabY, tabWidth, 21)) {
			page = 0;
			setOwnerInputVisibility();
			mc.mouseButtonClick = 0;
			return;
		}
		if (owner && inBox(x + 124, tabY, 112, 21)) {
			showPage(1);
			mc.mouseButtonClick = 0;
			return;
		}
		if (owner && inBox(x + 240, tabY, 112, 21)) {
			showPage(2);
			mc.mouseButtonClick = 0;
			return;
		}
		if (page == 1 && owner) {
			handleOwnerClick();
			return;
		}
		if (page == 2 && owner) {
			if (inBox(x + width - 112, y + height - 30, 103, 22)) {
				refresh();
			}
			mc.mouseButtonClick = 0;
			return;
		}
		handleOverviewClick();
	}

	/**
	 * Requests history only when the server reports more than 8 winners but no rows are held; the
	 * forced relayout covers the player window growing taller on page 2.
	 */
	private void showPage(int newPage) {
		page = newPage;
		if (newPage == 2 && winnerHistoryTotal > 8 && previousWinners.isEmpty()) {
			requestWinnerHistoryPage(winnerHistoryPage, true);
		}
		setOwnerInputVisibility();
		lastGameWidth = -1;
	}

	/**
	 * Field hit boxes sit 17 pixels below each field's label line and are 22 tall, matching
	 * drawInput; x + 21 equals contentX + 12, and y + 191 equals contentY + 138 for the fund
	 * field.
	 */
	private boolean focusTappedOwnerInput() {
		int contentX = x + 9;
		int contentY = y + 53;
		int contentWidth = width - 18;
		int target = -1;
		if (!active) {
			StaffCreateLayout layout = staffCreateLayout(contentY, contentWidth, height - 62);
			int fieldWidth = layout.fieldWidth;
			if (inBox(x + 21, layout.fieldY1 + 17, fieldWidth, 22)) {
				target = ticketInput;
			} else if (inBox(x + 21 + fieldWidth + 8, layout.fieldY1 + 17, fieldWidth, 22)) {
				target = maximumInput;
			} else if (inBox(x + 21, layout.fieldY2 + 17, fieldWidth, 22)) {
				target = minimumInput;
			} else if (inBox(x + 21 + fieldWidth + 8, layout.fieldY2 + 17, fieldWidth, 22)) {
				target = countdownInput;
			}
		} else {
			if (ownerAuthority && inBox(contentX + 12, y + 191,
					Math.min(250, contentWidth - 142), 22)) {
				target = fundInput;
			}
		}
		if (target < 0) {
			return false;
		}
		ownerInputs.setFocus(target);
		// On Android, focusing a field also brings up the soft keyboard.
		if (Config.isAndroid() && mudclient.clientPort != null) {
			mudclient.clientPort.drawKeyboard();
		}
		return true;
	}

	private void handleOverviewClick() {
		int by = y + height - 32;
		int bw = (width - 28) / 3;
		if (inBox(x + 9, by, bw, 22) && !coinDeliveryPending
				&& (claimAmount > 0 || itemClaimCount > 0)) {
			sendAndRefresh("lotteryclaim");
		} else if (inBox(x + 9 + bw + 5, by, bw, 22)) {
			notices = !notices;
			sendAndRefresh("lotterymsg " + (notices ? "on" : "off"));
		} else if (inBox(x + 9 + (bw + 5) * 2, by,
				x + width - 9 - (x + 9 + (bw + 5) * 2), 22)) {
			refresh();
		} else {
			mc.mouseButtonClick = 0;
			return;
		}
		mc.mouseButtonClick = 0;
	}

	/**
	 * Staff page clicks; each branch clears mouseButtonClick once it acts, and a click that hits
	 * nothing is still consumed at the end.
	 */
	private void handleOwnerClick() {
		int contentX = x + 9;
		int contentY = y + 53;
		int contentWidth = width - 18;
		if (!active) {
			StaffCreateLayout layout = staffCreateLayout(contentY, contentWidth, height - 62);
			int modeWidth = layout.modeWidth;
			if (inBox(x + 21, layout.modeY, modeWidth, 22)) {
				setCreateMode(CREATE_MODE_ITEM);
				mc.mouseButtonClick = 0;
				return;
			}
			if (inBox(x + 29 + modeWidth, layout.modeY, modeWidth, 22)) {
				setCreateMode(CREATE_MODE_PAID_GP);
				mc.mouseButtonClick = 0;
				return;
			}

			int tapPresetX = x + 103;
			int tapPresetY = layout.presetY;
			int[] presets = {5, 10, 15};
			// Presets write the minutes into the countdown field and clear focus; Manual focuses
			// the field for typing instead.
			for (int minutes : presets) {
				if (inBox(tapPresetX, tapPresetY, 54, 21)) {
					ownerInputs.setText(countdownInput, Integer.toString(minutes));
					ownerInputs.setFocus(-1);
					status = "Countdown set to " + minutes + " minutes.";
					mc.mouseButtonClick = 0;
					return;
				}
				tapPresetX += 59;
			}
			if (inBox(tapPresetX, tapPresetY, 72, 21)) {
				ownerInputs.setFocus(countdownInput);
				status = "Type the countdown duration in minutes.";
				if (Config.isAndroid() && mudclient.clientPort != null) {
					mudclient.clientPort.drawKeyboard();
				}
				mc.mouseButtonClick = 0;
				return;
			}

			int pickerY = layout.prizeY;
			// The Choose or Change Item button exists only in item mode; whole-stack mode resets
			// only when nothing was selected yet.
			if (createMode == CREATE_MODE_ITEM && inBox(contentX + contentWidth - 130, pickerY + 1, 118, 23)) {
				if (!inventorySelectionStillValid()) {
					clearItemSelection();
				}
				itemPickerVisible = true;
				if (selectedInventorySlot < 0) {
					pickerWholeStack = false;
				}
				status = "Choose the exact prize and amount. Nothing is removed until Open Lottery.";
				ownerInputs.setFocus(-1);
				mc.mouseButtonClick = 0;
				return;
			}
			int startY = layout.startY;
			boolean selectedValid = selectedInventorySlot >= 0
					&& inventorySelectionStillValid()
					&& isClientEligiblePrize(mc.getInventoryItem(selectedInventorySlot));
			boolean canOpen = createMode == CREATE_MODE_PAID_GP
					? !isFreeTicketPriceInput() : selectedValid;
			// Tapping a disabled start button still explains what is missing.
			if (inBox(contentX + 12, startY, contentWidth - 24, layout.startH)) {
				if (canOpen) {
					startLottery();
				} else {
					status = createMode == CREATE_MODE_PAID_GP
							? "Set a paid ticket price (for example 1m) before opening."
							: "Choose an eligible inventory prize before opening.";
				}
			}
		} else {
			int fundWidth = Math.min(250, contentWidth - 142);
			// Funding falls through to the checks below, which use other boxes, so one click
			// triggers at most one action.
			if (ownerAuthority && inBox(contentX + 22 + fundWidth, contentY + 138, 108, 22)) {
				fundLottery();
			}
			if (itemPrizeId < 0 && !itemDepositPending && !itemDeliveryPending
					&& inBox(contentX + contentWidth - 136, contentY + 166, 124, 22)) {
				itemPickerVisible = true;
				clearItemSelection();
				pickerWholeStack = false;
				status = "Choose an inventory item, then confirm the amount.";
				mc.mouseButtonClick = 0;
				return;
			}
			int controlsY = contentY + 195;
			int controlWidth = (contentWidth - 32) / 2;
			// Two-tap refund: a tap at time 0 arms until 6000, a second tap at 4000 sends the
			// refund command, while a tap at 7000 only re-arms.
			if (inBox(contentX + 12, controlsY, controlWidth, 28)) {
				if (refundConfirmUntil > System.currentTimeMillis()) {
					sendAndRefresh("stoplottery refund");
					refundConfirmUntil = 0;
				} else {
					refundConfirmUntil = System.currentTimeMillis() + CONFIRM_WINDOW_MS;
					status = "Tap Confirm Refund & Close to cancel safely.";
				}
			} else if (inBox(contentX + 20 + controlWidth, controlsY, controlWidth, 28)
					&& drawAt > 0 && System.currentTimeMillis() >= drawAt
					&& entries >= minimumEntries) {
				if (drawConfirmUntil > System.currentTimeMillis()) {
					sendAndRefresh("stoplottery draw");
					drawConfirmUntil = 0;
				} else {
					drawConfirmUntil = System.currentTimeMillis() + CONFIRM_WINDOW_MS;
					status = "Tap Confirm Recovery Draw; normal drawings are automatic.";
				}
			} else {
				mc.mouseButtonClick = 0;
				return;
			}
		}
		mc.mouseButtonClick = 0;
	}

	/**
	 * Validates the form and sends startlottery; in item mode an empty price becomes "0" and is
	 * written back into the field.
	 */
	private void startLottery() {
		String rawPrice = inputValue(ticketInput);
		if (createMode == CREATE_MODE_ITEM && (rawPrice == null || rawPrice.trim().isEmpty())) {
			if (ownerInputs != null && ticketInput >= 0) {
				ownerInputs.setText(ticketInput, "0");
			}
			rawPrice = "0";
		}
		String price = normalizedGpInput(rawPrice, null);
		String maximum = normalizedIntegerInput(inputValue(maximumInput), "50", 500);
		String minimum = normalizedIntegerInput(inputValue(minimumInput), "2", 500);
		String countdown = normalizedIntegerInput(inputValue(countdownInput), "10", 1440);
		if (price == null || maximum == null || minimum == null || countdown == null) {
			status = createMode == CREATE_MODE_PAID_GP
					? "Paid GP mode needs a ticket price such as 1m, 1-500 per-player maximum, threshold, and countdown."
					: "Enter 0 for FREE or a paid price, 1-500 per-player maximum, a valid threshold, and countdown.";
			return;
		}
		// "0", "0.0" and "0.00" all count as a free price.
		boolean freePrice = price.matches("0(?:\\.0{1,2})?");
		if (createMode == CREATE_MODE_PAID_GP) {
			if (freePrice) {
				status = "Paid GP tickets mode requires a ticket price above 0 (for example 1m).";
				return;
			}
			clearItemSelection();
			status = "Opening Paid GP lottery with " + countdown
					+ "-minute end timer. Winner announced at draw after 1.5% tax.";
			sendAndRefresh("startlottery " + price + " " + maximum
					+ " " + minimum + " " + countdown);
			return;
		}
		// A free item drawing always sends a per-player maximum of 1, whatever was typed.
		if (freePrice) {
			maximum = "1";
		}
		if (!inventorySelectionStillValid() || !isClientEligiblePrize(
				mc.getInventoryItem(selectedInventorySlot))) {
			clearItemSelection();
			status = "Item prize mode requires an eligible inventory prize (stackable items and GP are allowed).";
			return;
		}
		// The amount is 1 unless whole-stack mode applies to a stackable or noted item.
		long selectedAmount = selectedPrizeAmount(mc.getInventoryItem(selectedInventorySlot));
		status = "Removing and securing " + selectedInventoryDisplay() + "...";
		// Argument order: price, maximum, minimum, countdown, then slot, catalog id, noted flag
		// and amount.
		sendAndRefresh("startlottery " + price + " " + maximum
				+ " " + minimum + " " + countdown + " "
				+ selectedInventorySlot + " " + selectedInventoryItemId + " "
				+ (selectedInventoryNoted ? 1 : 0) + " " + selectedAmount);
	}

	/**
	 * Ignores unknown modes; switching to paid mode drops any item selection and replaces a free
	 * or unparseable price with "1m".
	 */
	private void setCreateMode(int mode) {
		if (mode != CREATE_MODE_ITEM && mode != CREATE_MODE_PAID_GP) {
			return;
		}
		createMode = mode;
		if (ownerInputs != null) {
			ownerInputs.setFocus(-1);
		}
		if (mode == CREATE_MODE_PAID_GP) {
			clearItemSelection();
			itemPickerVisible = false;
			if (ownerInputs != null && ticketInput >= 0 && isFreeTicketPriceInput()) {
				ownerInputs.setText(ticketInput, "1m");
			}
			status = "Paid GP tickets mode: set price and event end timer. Timer starts on open; winner announced at draw.";
		} else {
			status = "Item prize mode: choose an inventory prize, then open the drawing.";
		}
	}

	/**
	 * Sends lotteryfund with the amount as typed, lowercased and suffix included (for example
	 * 500k); a missing, malformed or literal "0" amount is refused locally.
	 */
	private void fundLottery() {
		if (!ownerAuthority) {
			status = "Server-funded GP is Owner-only.";
			return;
		}
		String amount = normalizedGpInput(inputValue(fundInput), null);
		if (amount == null || "0".equals(amount)) {
			status = "Enter a server-funded GP amount above zero.";
			return;
		}
		sendAndRefresh("lotteryfund " + amount);
	}

	/**
	 * Appends " native" to every command and keeps only the first word as the pending action, for
	 * example "stoplottery refund" records "stoplottery".
	 */
	private void sendAndRefresh(String command) {
		status = "Updating lottery...";
		int space = command.indexOf(' ');
		// Remember the command word so the next state reply can report its outcome.
		pendingNativeAction = space < 0 ? command : command.substring(0, space);
		mc.sendCommandString(command + " native");
	}

	/**
	 * Reads the outcome from the state just parsed: startlottery counts as a success only if the
	 * lottery is now open, and lotteryitem only if an item prize is now held.
	 */
	private String nativeResultStatus(String action) {
		if (action == null || action.isEmpty()) {
			return "";
		}
		if ("lotteryitem".equals(action)) {
			return itemPrizeId >= 0
					? "Item prize secured in the lottery pot."
					: "Item prize was not accepted; no item was taken. See chat for the reason.";
		}
		if ("startlottery".equals(action)) {
			if (active) {
				return itemPrizeId >= 0
						? "Lottery opened; the selected item was removed and locked in server escrow."
						: "Lottery opened successfully.";
			}
			return "Lottery stayed closed. No item was taken unless chat reports recovery-locking.";
		}
		if ("stoplottery".equals(action)) {
			return !active
					? "Lottery closed and the result was secured."
					: "Lottery remains open. See chat for the reason.";
		}
		if ("lotteryclaim".equals(action)) {
			return "Claim request processed; remaining claims are shown above.";
		}
		if ("lotteryfund".equals(action)) {
			return "Funding request processed; the authoritative pot is shown above.";
		}
		if ("lotterymsg".equals(action)) {
			return "Lottery notice preference updated.";
		}
		return "Lottery request processed.";
	}

	/**
	 * Each wheel event moves one row whatever its size; going past either end of the page asks for
	 * the neighbouring server page. Example: 8 rows with 5 visible gives a maximum of 3, so
	 * scrolling past row 3 requests the next page.
	 */
	public void scrollBy(int notches) {
		if (!visible || page != 2 || notches == 0 || winnerHistoryLoading) {
			return;
		}
		int maximum = Math.max(0, previousWinners.size()
				- Math.max(1, winnerRowMaxVisible));
		if (maximum > 0) {
			int target = winnerRowScroll + (notches > 0 ? 1 : -1);
			if (target < 0) {
				if (winnerHistoryPages > 1 && winnerHistoryPage > 0) {
					winnerRowScroll = 0;
					requestWinnerHistoryPage(winnerHistoryPage - 1, false);
				} else {
					winnerRowScroll = 0;
				}
			} else if (target > maximum) {
				if (winnerHistoryPages > 1 && winnerHistoryPage + 1 < winnerHistoryPages) {
					winnerRowScroll = 0;
					requestWinnerHistoryPage(winnerHistoryPage + 1, false);
				} else {
					winnerRowScroll = maximum;
				}
			} else {
				winnerRowScroll = target;
			}
			return;
		}
		// When the whole page fits, the wheel turns pages directly; requestWinnerHistoryPage
		// clamps out-of-range pages.
		if (winnerHistoryPages > 1) {
			requestWinnerHistoryPage(winnerHistoryPage + (notches > 0 ? 1 : -1), false);
		}
	}

	/**
	 * The page is clamped to the valid range; requests are dropped while one is in flight, and a
	 * request for the page already shown goes out only when forced.
	 */
	private void requestWinnerHistoryPage(int page, boolean force) {
		int requested = LotteryHistoryPaging.clampPage(page, winnerHistoryTotal);
		if (winnerHistoryLoading || (!force && requested == winnerHistoryPage)) {
			return;
		}
		winnerHistoryLoading = true;
		winnerPageScrollBar.reset();
		winnerRowScrollBar.reset();
		winnerRowScroll = 0;
		status = "Loading winner history...";
		mc.sendCommandString("lotteryhelp native " + requested);
	}

	/**
	 * On the winners page a refresh reloads the current history page, elsewhere it asks for plain
	 * state.
	 */
	private void refresh() {
		status = "Refreshing...";
		if (page == 2) {
			requestWinnerHistoryPage(winnerHistoryPage, true);
		} else {
			mc.sendCommandString("lotteryhelp native");
		}
	}

	/**
	 * Disabled buttons use grey fill, border and text, and ignore hover; labels are shortened to
	 * fit the width minus 6.
	 */
	private void drawButton(MudClientGraphics g, int bx, int by, int bw, int bh,
			String label, boolean hover, boolean enabled, int color) {
		g.drawBoxAlpha(bx, by, bw, bh, enabled
				? (hover ? 0x505966 : 0x303741) : 0x26292f, 198);
		g.drawBoxBorder(bx, bw, by, bh, enabled ? color : 0x555a63);
		g.drawColoredStringCentered(bx + bw / 2, fitText(g, label, bw - 6, 0),
				enabled ? 0xffffff : 0x777b82, 0, 0, by + bh / 2 + 4);
	}

	/**
	 * Shortens text one character at a time until the trimmed prefix plus "..." fits; returns ""
	 * if even that cannot fit, and the text unchanged when maxWidth is 0 or less.
	 */
	private String fitText(MudClientGraphics g, String label, int maxWidth, int font) {
		String text = label == null ? "" : label;
		if (maxWidth <= 0 || g.stringWidth(font, text) <= maxWidth) {
			return text;
		}
		int end = text.length();
		while (end > 0
				&& g.stringWidth(font, text.substring(0, end).trim() + "...") > maxWidth) {
			end--;
		}
		return end <= 0 ? "" : text.substring(0, end).trim() + "...";
	}

	/**
	 * Rebuilds only when the game area size differs from the last layout, or when lastGameWidth
	 * was reset to -1.
	 */
	private void ensureLayout() {
		if (lastGameWidth == mc.getGameWidth() && lastGameHeight == mc.getGameHeight()) {
			return;
		}
		rebuildLayout();
	}

	/**
	 * Saves the typed values, recomputes size and position, builds a new panel and restores the
	 * values, filling empty numeric fields with 50, 2 and 10. Example: a 512x346 game for staff is
	 * not wide, so 500x380 is clamped to 500x334 at x 6, y 6.
	 */
	private void rebuildLayout() {
		String ticketValue = inputValue(ticketInput);
		String maximumValue = inputValue(maximumInput);
		String minimumValue = inputValue(minimumInput);
		String countdownValue = inputValue(countdownInput);
		String fundValue = inputValue(fundInput);
		lastGameWidth = mc.getGameWidth();
		lastGameHeight = mc.getGameHeight();
		boolean wide = lastGameWidth >= 640 && lastGameHeight >= 460;
		int preferredWidth = owner ? (wide ? WIDE_WIDTH : COMPACT_WIDTH) : PLAYER_WIDTH;
		int preferredHeight = owner ? (wide ? WIDE_HEIGHT : COMPACT_HEIGHT)
				: (page == 2 ? 330 : PLAYER_HEIGHT);
		int availableWidth = Math.max(300, lastGameWidth - 12);
		int availableHeight = Math.max(200, lastGameHeight - 12);
		int minimumWidth = Math.min(owner ? 360 : 300, availableWidth);
		int minimumHeight = Math.min(owner ? 320 : 220, availableHeight);
		width = Math.max(minimumWidth, Math.min(preferredWidth, availableWidth));
		height = Math.max(minimumHeight, Math.min(preferredHeight, availableHeight));
		x = Math.max(0, (lastGameWidth - width) / 2);
		y = Math.max(0, (lastGameHeight - height) / 2);
		ownerInputs = new Panel(mc.getSurface(), 8);
		StaffCreateLayout layout = staffCreateLayout(y + 53, width - 18, height - 62);
		int fieldWidth = layout.fieldWidth;
		// Entries sit inside the frames drawInput draws at fieldY + 17; their character limits of
		// 19, 3, 6 and 5 match cleanFocusedAmountText.
		ticketInput = ownerInputs.addLeftTextEntry(x + 25, layout.fieldY1 + 28, fieldWidth - 8, 18,
				1, 19, false, true);
		maximumInput = ownerInputs.addLeftTextEntry(x + 33 + fieldWidth, layout.fieldY1 + 28,
				fieldWidth - 8, 18, 1, 3, false, true);
		minimumInput = ownerInputs.addLeftTextEntry(x + 25, layout.fieldY2 + 28, fieldWidth - 8, 18,
				1, 6, false, true);
		countdownInput = ownerInputs.addLeftTextEntry(x + 33 + fieldWidth, layout.fieldY2 + 28,
				fieldWidth - 8, 18, 1, 5, false, true);
		// y + 202 is contentY + 149, inside the fund frame drawn from contentY + 138.
		fundInput = ownerInputs.addLeftTextEntry(x + 25, y + 202,
				Math.min(250, width - 160) - 8, 18, 1, 19, false, true);
		ownerInputs.setText(ticketInput, ticketValue);
		ownerInputs.setText(maximumInput, maximumValue.isEmpty() ? "50" : maximumValue);
		ownerInputs.setText(minimumInput, minimumValue.isEmpty() ? "2" : minimumValue);
		ownerInputs.setText(countdownInput, countdownValue.isEmpty() ? "10" : countdownValue);
		ownerInputs.setText(fundInput, fundValue);
		setOwnerInputVisibility();
	}

	/**
	 * Creation fields are shown only on the staff page while closed, and the fund field only
	 * during an open drawing for staff with authority; focus is removed from any field that is
	 * hidden.
	 */
	private void setOwnerInputVisibility() {
		if (ownerInputs == null) {
			return;
		}
		boolean createPage = visible && owner && page == 1 && !active;
		setVisible(ticketInput, createPage);
		setVisible(maximumInput, createPage);
		setVisible(minimumInput, createPage);
		setVisible(countdownInput, createPage);
		boolean activePage = visible && owner && ownerAuthority && page == 1 && active;
		setVisible(fundInput, activePage);
		if (!createPage && (ownerInputs.focusOn(ticketInput) || ownerInputs.focusOn(maximumInput)
				|| ownerInputs.focusOn(minimumInput) || ownerInputs.focusOn(countdownInput))) {
			ownerInputs.setFocus(-1);
		}
		if (!activePage && ownerInputs.focusOn(fundInput)) {
			ownerInputs.setFocus(-1);
		}
		if (!visible || page != 1) {
			ownerInputs.setFocus(-1);
		}
	}

	private void setVisible(int control, boolean visible) {
		if (control < 0) {
			return;
		}
		if (visible) {
			ownerInputs.show(control);
		} else {
			ownerInputs.hide(control);
		}
	}

	/**
	 * Treats a missing control, null text or the literal text "null" as empty, and trims the rest.
	 */
	private String inputValue(int control) {
		if (ownerInputs == null || control < 0) {
			return "";
		}
		String text = ownerInputs.getControlText(control);
		return text == null || "null".equals(text) ? "" : text.trim();
	}

	/**
	 * Accepts "0" or digits with up to two decimals and an optional k, m or b suffix, such as
	 * "1.5m" or "500k"; "1,000" or "1.234m" give null, and empty input uses the fallback.
	 */
	private String normalizedGpInput(String input, String fallback) {
		String value = input != null && !input.trim().isEmpty()
				? input.trim().toLowerCase(Locale.ENGLISH) : fallback;
		return value != null && value.matches("(?:0|[0-9]+(?:\\.[0-9]{1,2})?[kmb]?)") ? value : null;
	}

	/**
	 * Digits only, 1 to maximum, returned in canonical form so "010" becomes "10"; digit strings
	 * too long for an int fail parsing and give null.
	 */
	private String normalizedIntegerInput(String input, String fallback, int maximum) {
		String value = input != null && !input.trim().isEmpty() ? input.trim() : fallback;
		if (value == null || !value.matches("[0-9]+")) {
			return null;
		}
		try {
			int parsed = Integer.parseInt(value);
			return parsed >= 1 && parsed <= maximum ? String.valueOf(parsed) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Vertical positions of the creation form, measured from the content top.
	 */
	private static final class StaffCreateLayout {
		private final int modeWidth;
		private final int fieldWidth;
		private final int modeY;
		private final int fieldY1;
		private final int fieldY2;
		private final int presetY;
		private final int prizeY;
		private final int startY;
		private final int startH;
		private final int statusY;
		private final int helpY;

		private StaffCreateLayout(int contentY, int contentWidth, int contentHeight) {
			modeWidth = (contentWidth - 32) / 2;
			fieldWidth = (contentWidth - 36) / 2;
			modeY = contentY + 70;
			fieldY1 = contentY + 98;
			fieldY2 = contentY + 146;
			presetY = contentY + 186;
			prizeY = contentY + 212;
			startH = 30;
			int contentBottom = contentY + contentHeight;
			// startY stays between contentY + 238 and + 240; with contentHeight 318 it is contentY
			// + 240, with 272 it is contentY + 238.
			startY = Math.min(contentY + 240, Math.max(contentY + 238, contentBottom - 58));
			statusY = contentBottom - 8;
			// Help text needs 14 pixels under the start button: contentHeight 318 leaves 26 and
			// puts it at startY + 44, while 272 leaves none and gives 0.
			helpY = contentBottom - 22 - (startY + startH) >= 14 ? startY + 44 : 0;
		}
	}

	/**
	 * Immutable row of winner history built from a "W" row; drawnAt is in epoch milliseconds.
	 */
	private static final class PreviousWinner {
		private final String name;
		private final long gpPrize;
		private final String itemName;
		private final long itemAmount;
		private final long drawnAt;

		private PreviousWinner(String name, long gpPrize, String itemName, long itemAmount, long drawnAt) {
			this.name = name;
			this.gpPrize = gpPrize;
			this.itemName = itemName;
			this.itemAmount = itemAmount;
			this.drawnAt = drawnAt;
		}
	}

	/**
	 * Picker geometry: a 5x6 grid of 49x34 slots (245x204). At width 480 or more the grid sits
	 * left with the info panel and buttons on the right; narrower windows center the grid and
	 * place the buttons below it, never below height - 32.
	 */
	private static final class ItemPickerLayout {
		private final int columns = 5;
		private final int slotWidth = 49;
		private final int slotHeight = 34;
		private final int gridWidth = slotWidth * columns;
		private final int gridHeight = slotHeight * 6;
		private final boolean wide;
		private final int gridX;
		private final int gridY;
		private final int infoX;
		private final int infoWidth;
		private final int controlsY;
		private final int controlsH = 26;
		private final int backX;
		private final int backWidth = 64;
		private final int modeX;
		private final int modeWidth;
		private final int confirmX;
		private final int confirmWidth;

		private ItemPickerLayout(int x, int y, int width, int height) {
			wide = width >= 480;
			gridX = wide ? x + 10 : x + (width - gridWidth) / 2;
			gridY = y + 50;
			infoX = gridX + gridWidth + 8;
			infoWidth = Math.max(120, x + width - 10 - infoX);
			if (wide) {
				controlsY = gridY + gridHeight - 34;
				modeWidth = Math.min(118, Math.max(96, (infoWidth - 98) / 3));
				confirmWidth = Math.max(110, infoWidth - 84 - modeWidth - 10);
				backX = gridX + gridWidth + 18;
				modeX = gridX + gridWidth + 87;
				confirmX = modeX + modeWidth + 5;
			} else {
				controlsY = Math.min(y + height - 32, gridY + gridHeight + 8);
				modeWidth = width < 420 ? 92 : 112;
				confirmWidth = Math.max(110, width - backWidth - 28 - modeWidth);
				backX = x + 9;
				modeX = x + 78;
				confirmX = modeX + modeWidth + 5;
			}
		}
	}

	/**
	 * Half-open hit test: the left and top edges are inside, the right and bottom edges are not.
	 */
	private boolean inBox(int px, int py, int pw, int ph) {
		return mc.mouseX >= px && mc.mouseX < px + pw
				&& mc.mouseY >= py && mc.mouseY < py + ph;
	}

	/**
	 * Only the exact tokens "1" and "0" are flags; anything else throws, which rejects the reply.
	 */
	private boolean parseFlag(String token) {
		if ("1".equals(token)) {
			return true;
		}
		if ("0".equals(token)) {
			return false;
		}
		throw new IllegalArgumentException("Invalid flag");
	}

	/**
	 * Rejects negatives and non-numbers with IllegalArgumentException, which every parse site in
	 * applyServerMessage catches.
	 */
	private long parseNonNegativeLong(String token) {
		try {
			long value = Long.parseLong(token);
			if (value < 0) {
				throw new IllegalArgumentException("Negative value");
			}
			return value;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid number");
		}
	}

	/**
	 * Parsed as a long first, so a huge value fails the range check instead of overflowing the int
	 * cast.
	 */
	private int parseBoundedInt(String token, int minimum, int maximum) {
		long value = parseNonNegativeLong(token);
		if (value < minimum || value > maximum) {
			throw new IllegalArgumentException("Out of range");
		}
		return (int) value;
	}

	/**
	 * Replaces the reply's separators (tab, CR, LF and percent) with spaces so shown text cannot
	 * contain them, then cuts it to maximumLength.
	 */
	private String cleanText(String input, int maximumLength) {
		String text = input == null ? "" : input.replace('\t', ' ')
				.replace('\r', ' ').replace('\n', ' ').replace('%', ' ').trim();
		return text.length() <= maximumLength ? text : text.substring(0, maximumLength);
	}

	/**
	 * Cuts names to 32 characters before StringUtil applies display capitalisation.
	 */
	private String cleanPlayerName(String input) {
		return StringUtil.formatDisplayNameCaps(cleanText(input, 32));
	}

	/**
	 * Keeps the window open with an error message and forces the closed, non-owner overview, so
	 * staff controls are not shown for a rejected reply.
	 */
	private void malformedReply() {
		visible = true;
		status = "Lottery data was incomplete. Close and reopen the center.";
		active = false;
		owner = false;
		page = 0;
		ensureLayout();
	}

	private void clearConfirmations() {
		refundConfirmUntil = 0;
		drawConfirmUntil = 0;
	}

	/**
	 * US digit grouping; negatives show as 0, for example 1234567 gives "1,234,567 GP".
	 */
	private String formatGp(long amount) {
		return String.format(Locale.US, "%,d GP", Math.max(0L, amount));
	}

	private String formatTicketPrice(long amount) {
		return amount == 0 ? "FREE" : formatGp(amount);
	}

	/**
	 * Compact GP: 1500000 gives "1.50M", 2500 gives "2.5K", and values under 1000 are shown as
	 * they are.
	 */
	private String formatCompactGp(long amount) {
		if (amount >= 1000000000L) {
			return String.format(Locale.ENGLISH, "%.2fB", amount / 1e9);
		}
		if (amount >= 1000000L) {
			return String.format(Locale.ENGLISH, "%.2fM", amount / 1e6);
		}
		if (amount >= 1000L) {
			return String.format(Locale.ENGLISH, "%.1fK", amount / 1e3);
		}
		return String.valueOf(amount);
	}

	private String itemPrizeDisplay() {
		if (itemPrizeId < 0) {
			return "None";
		}
		return formatItemDisplay(itemPrizeName, itemPrizeAmount);
	}

	/**
	 * Combines GP and item claims; for example 2500 GP and 2 items gives "2.5K GP + 2 items".
	 */
	private String personalClaimDisplay() {
		if (claimAmount <= 0 && itemClaimCount <= 0) {
			return "None";
		}
		String gp = claimAmount > 0 ? formatCompactGp(claimAmount) + " GP" : "";
		String items = itemClaimCount > 0
				? itemClaimCount + " item" + (itemClaimCount == 1 ? "" : "s")
				: "";
		return gp + (gp.isEmpty() || items.isEmpty() ? "" : " + ") + items;
	}

	/**
	 * Amounts of 1 or less show only the name; a blank name becomes "Item".
	 */
	private String formatItemDisplay(String name, long amount) {
		String safe = name == null || name.trim().isEmpty() ? "Item" : name.trim();
		return amount > 1 ? StringUtil.formatCompactAmount(amount) + " x " + safe
				: safe;
	}

	/**
	 * Rejects missing or empty items, equipped or untradeable items, and anything whose name
	 * contains one of the staff cape names.
	 */
	private boolean isClientEligiblePrize(Item item) {
		if (item == null || item.getItemDef() == null || item.getAmount() <= 0) {
			return false;
		}
		ItemDef def = item.getItemDef();
		if (item.getEquipped() || def.untradeable) {
			return false;
		}
		String name = def.getName() == null ? "" : def.getName().toLowerCase(Locale.ENGLISH);
		return !(name.contains("moderator cape") || name.contains("administrator cape")
				|| name.contains("admin cape") || name.contains("owner cape"));
	}

	/**
	 * An empty field counts as "0", and unparseable text also counts as free, so paid mode cannot
	 * open with a price that fails validation.
	 */
	private boolean isFreeTicketPriceInput() {
		String value = normalizedGpInput(inputValue(ticketInput), "0");
		return value == null || value.matches("0(?:\\.0{1,2})?");
	}

	/**
	 * True only while the stored slot still holds the same catalog id, with the same noted flag
	 * and a positive amount.
	 */
	private boolean inventorySelectionStillValid() {
		if (selectedInventorySlot < 0 || selectedInventorySlot >= mc.getInventoryItemCount()) {
			return false;
		}
		Item item = mc.getInventoryItem(selectedInventorySlot);
		return item != null && item.getCatalogID() == selectedInventoryItemId
				&& item.getNoted() == selectedInventoryNoted
				&& item.getAmount() > 0;
	}

	/**
	 * Whole-stack mode sends the full amount only for stackable or noted items, never less than 1;
	 * all other cases send 1, and a missing definition gives 0.
	 */
	private long selectedPrizeAmount(Item item) {
		if (item == null || item.getItemDef() == null) {
			return 0;
		}
		return pickerWholeStack && (item.getItemDef().isStackable() || item.getNoted())
				? Math.max(1, Math.min(Long.MAX_VALUE, item.getAmount())) : 1;
	}

	/**
	 * Falls back to "No item selected" whenever the selection no longer matches the inventory.
	 */
	private String selectedInventoryDisplay() {
		if (!inventorySelectionStillValid()) {
			return "No item selected";
		}
		Item item = mc.getInventoryItem(selectedInventorySlot);
		return formatItemDisplay(item.getItemDef().getName(), selectedPrizeAmount(item));
	}

	private void clearItemSelection() {
		selectedInventorySlot = -1;
		selectedInventoryItemId = -1;
		selectedInventoryNoted = false;
	}

	/**
	 * Rounds partial seconds up, so 1 ms shows "1s" and 3661000 ms shows "1h 1m 1s"; zero units at
	 * the front are left out.
	 */
	private String formatDuration(long milliseconds) {
		long seconds = Math.max(0L, (milliseconds + 999L) / 1000L);
		long hours = seconds / 3600L;
		long minutes = (seconds % 3600L) / 60L;
		long remainingSeconds = seconds % 60L;
		if (hours > 0) {
			return hours + "h " + minutes + "m " + remainingSeconds + "s";
		}
		if (minutes > 0) {
			return minutes + "m " + remainingSeconds + "s";
		}
		return remainingSeconds + "s";
	}

	/**
	 * Builds the last-result sentence for winner, refunded and empty results, joining GP and item
	 * parts with " + " when both exist.
	 */
	private String previousResultText() {
		if ("winner".equals(lastResult)) {
			String prize = (lastResultPrize > 0 ? formatGp(lastResultPrize) : "")
					+ (lastResultPrize > 0 && lastResultItemAmount > 0 ? " + " : "")
					+ (lastResultItemAmount > 0
							? formatItemDisplay(lastResultItemName, lastResultItemAmount) : "");
			return "Last winner: " + (lastWinner.isEmpty() ? "Player" : lastWinner)
					+ " - " + (prize.isEmpty() ? "prize recorded" : prize) + ".";
		}
		if ("refunded".equals(lastResult)) {
			return "Last event was cancelled safely; paid tickets"
					+ (lastResultItemAmount > 0
							? " and " + formatItemDisplay(lastResultItemName, lastResultItemAmount) : "")
					+ " were returned.";
		}
		if ("empty".equals(lastResult)) {
			return "The last event closed without a valid entry or award.";
		}
		return "";
	}

	/**
	 * Uses compact GP, so a row reads for example "1.50M GP + 3 x Name", or "Prize recorded" when
	 * both parts are zero.
	 */
	private String winnerPrizeDisplay(PreviousWinner winner) {
		String prize = (winner.gpPrize > 0 ? formatCompactGp(winner.gpPrize) + " GP" : "")
				+ (winner.gpPrize > 0 && winner.itemAmount > 0 ? " + " : "")
				+ (winner.itemAmount > 0
						? formatItemDisplay(winner.itemName, winner.itemAmount) : "");
		return prize.isEmpty() ? "Prize recorded" : prize;
	}

	/**
	 * A new formatter is created on each call and set to Eastern Time, so the zone abbreviation
	 * follows the date, EST or EDT.
	 */
	private String formatEasternDrawingTime(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("M/d/yy h:mm a z", Locale.US);
		format.setTimeZone(EASTERN_TIME);
		return format.format(new Date(timestamp));
	}

	/**
	 * Shown as a duration before now, or "previously" when no result time was received.
	 */
	private String formatResultAge() {
		if (lastResultAt <= 0) {
			return "previously";
		}
		return formatDuration(Math.max(0L, System.currentTimeMillis() - lastResultAt))
				+ " ago";
	}
}
