/*
 * Runs the in-game support panel, a modal overlay with a left navigation column and a content area
 * whose layout depends on the current View. The panel is drawn and hit-tested every frame from
 * draw(). Player and staff actions become text commands through send(). Server replies come back
 * through applyServerMessage(), which feeds ClientSupportManager and then picks the next view,
 * status line and outcome of any pending acknowledgement. tickWhileOpen() polls on a timer: it
 * uses HTTP list and case fetches when the manager holds a sync token, and game commands
 * otherwise. Flags such as awaitingSnapshot, awaitingCreateAck and staffQueueLoadPending, plus the
 * staff queue request sequence, tie each reply to the request that set them.
 */
package org.alredor.interfaces.misc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.alredor.core.Config;
import org.alredor.core.ORSCharacter;
import org.alredor.core.enumerations.MessageType;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.multiclient.ClientPort;
import org.alredor.core.support.ClientSupportManager;
import org.alredor.core.support.SupportHttpResult;
import org.alredor.core.support.SupportHttpSync;
import org.alredor.core.support.SupportTransportPolicy;
import org.alredor.core.util.ChatTextUnicode;
import org.alredor.core.util.EvidenceGif;
import org.alredor.core.util.AlreDorClientLogger;
import org.alredor.core.util.WelcomeNews;

public final class SupportInterface {
	private static final boolean DEBUG_SUPPORT_FOCUS = false;
	/**
	 * Colour constants for the panel body, navigation column, header and rows, each paired with
	 * the alpha argument passed to drawBoxAlpha alongside it.
	 */
	private static final int PANEL_BG = 0x1C1814;
	private static final int PANEL_ALPHA = 165;
	private static final int NAV_BG = 0x1C1814;
	private static final int ROW_BG = 0x302A24;
	private static final int ROW_ALPHA = 145;
	private static final int BORDER = 0xBBA478;
	private static final int HEADER_BLUE = 0x12238F;
	private static final int ROW_UNREAD = 0x3A2A12;

	/** Pixel width reserved for the unified left navigation column. */
	private static final int NAV_W = 112;
	/**
	 * Destinations of the two community navigation entries. When the browser cannot be opened,
	 * openCommunityLink shows the address in the status line and in chat instead.
	 */
	private static final String FORUM_URL = "https://game.example/forum.php";
	private static final String DISCORD_URL = "https://discord.gg/example";

	/**
	 * Row and input colours. INPUT_FOCUS_BORDER marks whichever text box currently holds the text
	 * panel focus.
	 */
	private static final int NAV_ACTIVE = 0x3A342C;
	private static final int ROW_HOVER = 0x526A7C;
	private static final int INPUT_BG = 0x0C0A08;
	private static final int INPUT_BORDER = 0x6A6358;
	private static final int INPUT_FOCUS_BORDER = 0xF2C14E;
	/**
	 * Subject limit, checked with supportCharCount before submit and also given to the subject
	 * text entry as its maximum length.
	 */
	private static final int SUBJECT_MAX = 80;
	/**
	 * Preferred panel size. recenter() only ever shrinks the panel from these values to fit the
	 * game area.
	 */
	private static final int PREF_W = 460;

	/** Space kept below the create-screen details box for the Submit row. */
	private static final int CREATE_DETAILS_BOTTOM_PAD = 52;
	/**
	 * Offsets from the content top. drawCreate, clickCreate and layoutInputs all read these, so
	 * changing one moves the drawn box, its hit area and the text entry together.
	 */
	private static final int CREATE_TITLE_Y = 22;
	private static final int CREATE_SUBJECT_LABEL_Y = 36;
	private static final int CREATE_SUBJECT_BOX_Y = 48;
	private static final int CREATE_SUBJECT_BOX_H = 20;
	private static final int CREATE_DETAILS_LABEL_Y = 78;
	private static final int CREATE_DETAILS_BOX_Y = 90;

	private static final int TAB_BAR_CLEARANCE = 20;
	
	/**
	 * Preferred height, which recenter() caps at the usable screen height.
	 */
	private static final int PREF_H = 312;

	/** Minimum duration to ignore accidental outside clicks after opening. */
	private static final long OPEN_CLICK_GRACE_MS = 650L;

	/** Button label options corresponding to left navigation layout. */
	private static final String[] NAV_LABELS_PLAYER = { "Report a Bug", "Suggestion", "Need Help?", "Report a Player", "My Tickets", "My Mutes", "Unread", "Forums", "Discord" };
	/**
	 * Used only when the server sends no staff navigation keys. These labels match what
	 * staffNavLabel produces, so activateNav and isNavActive handle both paths the same way.
	 */
	private static final String[] NAV_LABELS_STAFF_FALLBACK = { "Queue", "Bug Queue", "Idea Queue", "Help Queue", "Player Reports", "Appeals Queue", "Recent Tickets", "My tools" };
	/** Section header separating staff queue ops from ticket creation actions. */
	private static final String NAV_STAFF_CREATE_HEADER = "New Ticket";
	/**
	 * Appended below NAV_STAFF_CREATE_HEADER so staff can still file their own tickets from the
	 * desk.
	 */
	private static final String[] NAV_STAFF_CREATE_ACTIONS = { "Report a Bug", "Suggestion", "Need Help?", "Report a Player" };

	/**
	 * Limit for details and reply text, checked with supportCharCount and also given to the body
	 * text entry as its maximum length.
	 */
	private static final int BODY_MAX = 255;
	/** Minimum milliseconds between consecutive manual support action submissions. */
	private static final long SUBMIT_DEBOUNCE_MS = 1500L;
	/**
	 * How long tickWhileOpen waits after the last poll for a create or reply acknowledgement
	 * before giving up. Other outstanding snapshots time out after 12 seconds.
	 */
	private static final long CREATE_ACK_TIMEOUT_MS = 20000L;
	/**
	 * Poll spacing. Staff queue mode uses the shorter STAFF_POLL_INTERVAL_MS.
	 */
	private static final long POLL_INTERVAL_MS = 4000L;
	private static final long STAFF_POLL_INTERVAL_MS = 2000L;
	/**
	 * Window in which a second Delete click on a staff case confirms the delete.
	 */
	private static final long DELETE_CONFIRM_MS = 5000L;

	/** Main navigation screens representing different support items. */
	public enum View {
		HUB,
		LIST,
		MUTES,
		CREATE,
		REPORT,
		DETAIL,
		REPLY
	}

	private final mudclient mc;
	/**
	 * Holds the parsed server snapshot: cases, case detail, mutes, staff capabilities and the sync
	 * token. This class mostly reads it for drawing and passes server payloads to its apply
	 * methods.
	 */
	private final ClientSupportManager manager = new ClientSupportManager();
	/**
	 * Replaced wholesale by rebuildInputs, which clears any typed text. The same two entries serve
	 * as subject or player name and as body or details across CREATE, REPORT and REPLY.
	 */
	private Panel textPanel;
	/**
	 * Control ids returned by the panel. They stay -1 until rebuildInputs runs.
	 */
	private int subjectControl = -1;
	private int bodyControl = -1;

	/**
	 * Panel origin and size, recomputed by recenter() on every draw.
	 */
	private int x;
	private int y;
	private int panelW = PREF_W;
	private int panelH = PREF_H;
	private boolean visible;
	private View view = View.HUB;
	/**
	 * First visible row index in the list and mute views, counted in rows rather than pixels.
	 * Drawing clamps it to the last row.
	 */
	private int listScroll;
	/**
	 * Pixel offset into the conversation. drawDetail clamps it to the content height.
	 */
	private int detailScroll;
	/** When true, conversation scroll jumps to the newest message on next draw. */
	private boolean detailPinToLatest;
	/**
	 * Ticket type sent with the next create. It is also set to MUTE_APPEAL by the Appeal button,
	 * which makes clickReply send an appeal command.
	 */
	private String createType = "BUG_REPORT";
	private String statusLine = "";
	private String selectedUuid = "";
	private String reportName = "";
	/**
	 * Server reason code chosen in the report view, one of 1, 7, 4 or 6 as offered by drawReport.
	 * It starts at 1.
	 */
	private int reportReason = 1;
	/**
	 * True while a request is outstanding. It suppresses timed polls and is cleared by any
	 * accepted server message or by the timeout in tickWhileOpen.
	 */
	private boolean awaitingSnapshot;
	/**
	 * Set after a create or appeal submit. While true, applyServerMessage keeps the compose view
	 * until a detail snapshot or an error arrives.
	 */
	private boolean awaitingCreateAck;
	/**
	 * Set after a reply only when an image was queued, so the upload page can be opened once the
	 * reply is confirmed.
	 */
	private boolean awaitingReplyAck;
	private boolean awaitingCapabilitySnapshot;
	/**
	 * Set when the panel opens so that the first snapshot carrying staff capabilities can move a
	 * staff account straight to the desk.
	 */
	private boolean pendingStaffDeskOpen;
	/**
	 * Written only through setStaffQueueMode, so the manager's queue protection flag always
	 * matches it.
	 */
	private boolean staffQueueMode;
	/**
	 * Case type filter for the staff queue. Null means all permitted types, and MUTE_APPEAL stands
	 * for the combined appeals queue.
	 */
	private String staffTypeFilter;
	private boolean staffRecentMode;
	/** 0 = all tickets, 1 = open tickets only, 2 = unread tickets only. */
	private int ticketFilter;
	/**
	 * Image bytes chosen for a ticket or reply. They are not put into any command; they only
	 * decide whether the case upload page opens after the acknowledgement.
	 */
	private byte[] pendingAttachment;
	private String pendingAttachmentLabel = "";
	/**
	 * Remembers at submit time whether an image was queued, because the attachment fields are
	 * cleared before the acknowledgement is handled.
	 */
	private boolean pendingAttachmentAfterAck;
	/**
	 * Time of the last create, report or reply submit. It drives the debounce and the 60-second
	 * window for late create acknowledgements.
	 */
	private long lastSubmitAt;
	/**
	 * Time of the last poll or request. It also serves as the starting point for the
	 * acknowledgement timeout.
	 */
	private long lastPollAt;
	/**
	 * Staff reply and note modes pick the staffreply or note command in clickReply.
	 * staffPersonalTools shows the player menu to a staff account.
	 */
	private boolean staffReplyMode;
	private boolean preferBodyField;
	private boolean staffNoteMode;
	private boolean staffPersonalTools;

	/**
	 * A non-empty value means the success popup is showing; hasSuccessPopup checks only this text.
	 */
	private String successPopupText = "";
	private long successPopupUntil;
	private long deleteConfirmUntil;
	/**
	 * One of ready, loading, error, denied, offline or empty. It drives the empty-list messages
	 * and, together with keywords in statusLine, the status bar colour.
	 */
	private String connectionState = "ready";

	/** Cached flat staff inbox rows shown by SupportInterface. */
	private final ArrayList<ClientSupportManager.CaseSummary> staffDisplayCases = new ArrayList<ClientSupportManager.CaseSummary>();

	private String pendingStaffNoteTarget = "";
	/**
	 * Success text to show when the next snapshot confirms a claim, resolve, delete, staff reply
	 * or note. An empty value means no action is pending.
	 */
	private String pendingStaffActionResult = "";
	/**
	 * Clicks are swallowed until this time, set OPEN_CLICK_GRACE_MS after each open.
	 */
	private long ignoreOutsideCloseUntil;
	/**
	 * True from an open until tickOpeningPointerGate sees idle buttons after the grace time. It
	 * keeps the opening click or touch from also hitting the panel.
	 */
	private boolean blockOpeningPointerEdge;

	public SupportInterface(mudclient mc) {
		this.mc = mc;
		// The inputs are built first at the preferred width, and recenter then sizes the panel and
		// places them. Without this, hasTextFocus and the text views would have no panel to use.
		rebuildInputs();
		recenter();
	}

	public ClientSupportManager getManager() {
		return manager;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Half-open bounds: the right and bottom edge pixels fall outside, and a hidden panel never
	 * contains a point.
	 */
	public boolean containsPoint(int mouseX, int mouseY) {
		return visible && mouseX >= x && mouseX < x + panelW && mouseY >= y && mouseY < y + panelH;
	}

	/**
	 * Only the two support controls count, so focus elsewhere in the panel does not capture
	 * typing.
	 */
	public boolean hasTextFocus() {
		return visible
			&& textPanel != null
			&& (textPanel.focusOn(subjectControl) || textPanel.focusOn(bodyControl));
	}

	public boolean isTextEntryView() {
		return visible && (view == View.CREATE || view == View.REPLY || view == View.REPORT);
	}

	/**
	 * Chat is blocked for as long as the panel is open, whether or not a text field has focus.
	 */
	public boolean blocksChatInput() {
		return visible;
	}

	/** Text panel for Android IME input while a Support field has focus, otherwise null. */
	public Panel androidTextPanel() {
		return hasTextFocus() ? textPanel : null;
	}

	private int contentX() {
		return x + NAV_W;
	}

	/**
	 * Floors the width at 180 even if the panel is narrower than NAV_W plus 180.
	 */
	private int contentW() {
		return Math.max(180, panelW - NAV_W);
	}

	/**
	 * The status bar occupies y+25 to y+42, so content starts at y+47 when a status line is shown
	 * and at y+30 otherwise.
	 */
	private int computeContentTop() {
		int top = y + 30;
		if (statusLine != null && statusLine.length() > 0) {
			top = y + 47;
		}
		return top;
	}

	private boolean isCloseHit(int mouseX, int mouseY) {
		// The hit area spans the header height and a little more than the 48-pixel Close box drawn
		// at panelW-54.
		return mouseY >= y && mouseY <= y + 22 && mouseX >= x + panelW - 56 && mouseX <= x + panelW - 4;
	}

	private boolean isStaffViewer() {
		// Suspended staff still count as viewers, so the title and navigation row height stay in
		// staff style while the desk itself stays closed.
		return hasEffectiveStaffDesk() || (manager.hasStaffCaps() && manager.isStaffSuspended());
	}

	/** Trusted server authorization is required; rank badges do not grant staff desks. */
	private boolean hasEffectiveStaffDesk() {
		return manager.hasStaffCaps() && manager.hasStaffDesk();
	}

	/**
	 * Used only to word status lines and diagnostics. Access decisions rely on the server
	 * capabilities in manager, never on this check.
	 */
	private boolean localGameRankLooksStaff() {
		try {
			ORSCharacter self = mc.getLocalPlayer();
			if (self == null) {
				return false;
			}
			// A developer flag without a moderator, admin or owner flag still counts. Any
			// exception from the player lookup yields false.
			if (self.isDev() && !self.isMod() && !self.isAdmin() && !self.isOwner()) {
				return true;
			}
			return self.isOwner() || self.isAdmin() || self.isSuperMod() || self.isMod() || self.isStaff();
		} catch (Throwable ignored) {
		}
		return false;
	}

	private String staffRankLabel() {
		// A null or empty key shows as "Staff", and unknown keys are shown exactly as received.
		String key = manager.getStaffRankKey();
		if (key == null || key.length() <= 0) {
			return "Staff";
		}
		if ("owner".equals(key) || "co_owner".equals(key)) {
			return "Owner";
		}
		if ("administrator".equals(key)) {
			return "Admin";
		}
		if ("super_mod".equals(key)) {
			return "Super Mod";
		}
		if ("moderator".equals(key)) {
			return "Moderator";
		}
		if ("event_mod".equals(key)) {
			return "Event Mod";
		}
		if ("developer".equals(key)) {
			return "Developer";
		}
		return key;
	}

	private boolean canDeleteStaffCase() {
		// Delete is decided by the rank key alone, not by a capability, so only these three keys
		// show the Delete button.
		String key = manager.getStaffRankKey();
		return "administrator".equals(key) || "owner".equals(key) || "co_owner".equals(key);
	}

	private boolean canStaffClaimCase() {
		// Claim, reply or note, and resolve each depend on one named server capability. drawDetail
		// hides the buttons that fail their check, and clickDetail rejects them again.
		return manager.hasStaffCap("support_assign");
	}

	private boolean canStaffReplyOrNote() {
		return manager.hasStaffCap("support_reply");
	}

	private boolean canStaffResolveCase() {
		return manager.hasStaffCap("support_resolve");
	}

	/**
	 * A staff desk gets the server's navigation keys mapped through staffNavLabel, followed by the
	 * New Ticket header and the create actions. For example, keys queue and bugs give Queue, Bug
	 * Queue, New Ticket, Report a Bug, Suggestion, Need Help?, Report a Player.
	 */
	private String[] navLabels() {
		if (hasEffectiveStaffDesk() && !staffPersonalTools) {
			ArrayList<String> labels = new ArrayList<String>();
			String[] nav = manager.getStaffNavKeys();
			if (nav == null || nav.length <= 0) {
				for (int i = 0; i < NAV_LABELS_STAFF_FALLBACK.length; i++) {
					labels.add(NAV_LABELS_STAFF_FALLBACK[i]);
				}
			} else {
				// Only null keys map to empty labels and get dropped. Unknown keys pass through
				// unchanged and then match nothing in activateNav.
				for (int i = 0; i < nav.length; i++) {
					String label = staffNavLabel(nav[i]);
					if (label != null && label.length() > 0) {
						labels.add(label);
					}
				}
			}
			labels.add(NAV_STAFF_CREATE_HEADER);
			for (int i = 0; i < NAV_STAFF_CREATE_ACTIONS.length; i++) {
				labels.add(NAV_STAFF_CREATE_ACTIONS[i]);
			}
			return labels.toArray(new String[labels.size()]);
		}
		// Returns the shared constant array, so callers must not modify it.
		return NAV_LABELS_PLAYER;
	}

	/**
	 * Maps a server navigation key to the label that activateNav and isNavActive recognise. A null
	 * key gives an empty string.
	 */
	private static String staffNavLabel(String key) {
		if (key == null) {
			return "";
		}
		if ("queue".equals(key)) {
			return "Queue";
		}
		if ("bugs".equals(key)) {
			return "Bug Queue";
		}
		if ("suggestions".equals(key)) {
			return "Idea Queue";
		}
		if ("support".equals(key)) {
			return "Help Queue";
		}
		if ("reports".equals(key)) {
			return "Player Reports";
		}
		if ("appeals".equals(key)) {
			return "Appeals Queue";
		}
		if ("recent".equals(key)) {
			return "Recent Tickets";
		}
		if ("personal".equals(key)) {
			return "My tools";
		}
		return key;
	}

	private int navRowHeight() {
		// Staff rows are 20 pixels high so more entries fit. drawLeftNav and clickLeftNav must
		// both use this value or clicks will land on the wrong row.
		return (isStaffViewer() && !staffPersonalTools) ? 20 : 28;
	}

	private static boolean isStaffCreateSectionHeader(String label) {
		return NAV_STAFF_CREATE_HEADER.equals(label);
	}

	public void openHub() {
		// The gesture that opened the panel is retired before the gate is armed, so that press
		// cannot close or click the panel as soon as it appears.
		retireOpeningTouch();
		mc.releaseFightPrepOverlaysForModal();
		blockOpeningPointerEdge = true;
		ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
		visible = true;
		view = View.HUB;
		awaitingCreateAck = false;
		awaitingReplyAck = false;
		pendingAttachmentAfterAck = false;
		successPopupText = "";
		successPopupUntil = 0L;
		deleteConfirmUntil = 0L;
		// Also clears any cached staff rows and the queue-pending flag.
		setStaffQueueMode(false);
		staffReplyMode = false;
		staffNoteMode = false;
		staffPersonalTools = false;
		staffTypeFilter = null;
		staffRecentMode = false;
		ticketFilter = 0;
		// Together with the cleared authorization snapshot, these flags let the next server reply
		// decide whether this account goes to the staff desk or stays on the player hub.
		pendingStaffDeskOpen = true;
		manager.clearStaffAuthorizationSnapshot();
		awaitingCapabilitySnapshot = true;
		connectionState = "ready";
		recenter();
		logSupportRuntime("openHub");
		statusLine = localGameRankLooksStaff()
				? "Checking staff authorization with the server..."
				: "Support menu ready. Checking authorization...";
		// The hub reply later runs through applyServerMessage, which applies the capability
		// decision.
		requestHub();
	}

	public void openStaffQueue() {
		// Without a desk this behaves like openHub and waits for capabilities. When a reply grants
		// the desk, applyServerMessage calls this method again and takes the second branch.
		if (!hasEffectiveStaffDesk()) {
			retireOpeningTouch();
			blockOpeningPointerEdge = true;
			ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
			visible = true;
			view = View.HUB;
			awaitingCreateAck = false;
			successPopupText = "";
			successPopupUntil = 0L;
			setStaffQueueMode(false);
			staffPersonalTools = false;
			pendingStaffDeskOpen = true;
			manager.clearStaffAuthorizationSnapshot();
			awaitingCapabilitySnapshot = true;
			connectionState = "ready";
			recenter();
			statusLine = "Checking staff authorization with the server...";
			logSupportRuntime("openStaffQueue-pending");
			requestHub();
			return;
		}
		retireOpeningTouch();
		blockOpeningPointerEdge = true;
		ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
		visible = true;
		awaitingCreateAck = false;
		awaitingReplyAck = false;
		pendingAttachmentAfterAck = false;
		successPopupText = "";
		successPopupUntil = 0L;
		deleteConfirmUntil = 0L;
		staffReplyMode = false;
		staffNoteMode = false;
		staffPersonalTools = false;
		setStaffQueueMode(true);
		staffTypeFilter = null;
		staffRecentMode = false;
		pendingStaffDeskOpen = false;
		awaitingCapabilitySnapshot = false;
		view = View.LIST;
		// The rows are cleared and the load is marked pending so drawList shows a loading message
		// instead of a confirmed empty queue.
		listScroll = 0;
		connectionState = "loading";
		staffQueueLoadPending = true;
		staffDisplayCases.clear();
		statusLine = "Staff desk \u2014 " + staffRankLabel() + ". Queue refreshes live.";
		recenter();
		logSupportRuntime("openStaffQueue");
		requestStaffQueue();
	}

	private void consumePointer() {
		// Zeroes the click and both button states on the client, so the same press is not handled
		// again this frame or by the game beneath the panel.
		mc.setMouseClick(0);
		mc.lastMouseButtonDown = 0;
		mc.currentMouseButtonDown = 0;
	}

	private void retireOpeningTouch() {
		consumePointer();
		if (Config.isAndroid() && mudclient.clientPort != null) {
			// On Android, pointer input is also reset so a touch still held across the modal
			// change does not carry into the panel.
			mudclient.clientPort.resetPointerInputForModalTransition();
		}
	}

	/**
	 * Swallows the input gesture that opened Support until all pointer state is idle
	 * and the opening grace period has passed.
	 */
	private void tickOpeningPointerGate() {
		if (!blockOpeningPointerEdge) {
			return;
		}
		// Any button activity, even after the grace time, keeps the gate closed and is swallowed.
		// For example, a touch held for a second after opening lifts the gate on the first idle
		// frame after release.
		if (mc.mouseButtonClick != 0 || mc.lastMouseButtonDown != 0 || mc.currentMouseButtonDown != 0) {
			consumePointer();
			return;
		}
		if (System.currentTimeMillis() >= ignoreOutsideCloseUntil) {
			blockOpeningPointerEdge = false;
		}
	}

	/**
	 * Writes one diagnostic line to the client logger and to stdout. All exceptions are swallowed,
	 * so logging can never interrupt a UI transition.
	 */
	private void logSupportRuntime(String reason) {
		try {
			ORSCharacter self = mc != null ? mc.getLocalPlayer() : null;
			String line = "[SupportUI] " + reason
				+ " user=" + ((self != null && self.accountName != null) ? self.accountName : "?")
				+ " group=" + (self != null ? self.groupID : -1)
				+ " diagAccountId=" + manager.getLastDiagAccountId()
				+ " diagCharacterId=" + manager.getLastDiagCharacterId()
				+ " hasStaffCaps=" + manager.hasStaffCaps()
				+ " hasStaffDesk=" + manager.hasStaffDesk()
				+ " suspended=" + manager.isStaffSuspended()
				+ " rank=" + manager.getStaffRankKey()
				+ " nav=" + manager.getStaffNavCsv()
				+ " pendingDesk=" + pendingStaffDeskOpen
				+ " awaitingCaps=" + awaitingCapabilitySnapshot
				+ " staffQueueMode=" + staffQueueMode
				+ " state=" + connectionState
				+ " view=" + view;
			AlreDorClientLogger.info(line);
			System.out.println(line);
		} catch (Throwable ignored) {
		}
	}

	private void requestAndroidKeyboard() {
		// On non-Android clients this does nothing. On Android it asks the client port to show the
		// soft keyboard.
		if (!Config.isAndroid()) {
			return;
		}
		if (mudclient.clientPort != null) {
			mudclient.clientPort.drawKeyboard();
		}
	}

	/** Rebuilds the inputs, focuses the subject or reply body and opens the Android IME. */
	private void focusCreateOrReplyInputs() {
		// Rebuilding first clears any earlier draft, so every compose or reply starts empty.
		rebuildInputs();
		if (textPanel == null) {
			return;
		}
		// Reply has no visible subject field, so it focuses the body. preferBodyField makes a
		// later keypress with no focus go back to the same field.
		if (view == View.REPLY) {
			preferBodyField = true;
			textPanel.setFocus(bodyControl);
		} else {
			preferBodyField = false;
			textPanel.setFocus(subjectControl);
		}
		requestAndroidKeyboard();
	}

	private void logFocusDebug(String event) {
	}

	/** Player in-game Report: compose subject from target and reason, without an extra hub step. */
	public void openPlayerReport(String targetPlayer) {
		// Opens the report view directly without a hub request. No server round trip happens until
		// Submit.
		retireOpeningTouch();
		blockOpeningPointerEdge = true;
		ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
		visible = true;
		view = View.REPORT;
		createType = "PLAYER_REPORT";
		awaitingCreateAck = false;
		awaitingReplyAck = false;
		pendingAttachmentAfterAck = false;
		pendingStaffDeskOpen = false;
		awaitingCapabilitySnapshot = false;
		successPopupText = "";
		successPopupUntil = 0L;
		deleteConfirmUntil = 0L;
		// The given name, trimmed, is put into the subject control, which acts as the player name
		// field in this view. A null name gives an empty field.
		reportName = targetPlayer == null ? "" : targetPlayer.trim();
		reportReason = 1;
		statusLine = "Report a Player \u2014 evidence stays private to staff.";
		logSupportCreateDiag("open-report", "PLAYER_REPORT", "staffDesk=" + hasEffectiveStaffDesk()
			+ " nameLen=" + reportName.length());
		// Inputs are rebuilt before recenter so layoutInputs places them with the REPORT geometry.
		rebuildInputs();
		recenter();
		if (textPanel != null && subjectControl >= 0) {
			textPanel.setText(subjectControl, reportName);
			textPanel.setFocus(subjectControl);
		}
		requestAndroidKeyboard();
	}

	public void close() {
		if (visible) {
			logSupportRuntime("close");
			retireOpeningTouch();
		}
		// The wait flags must be cleared here. applyServerMessage brings a hidden panel back into
		// view while pendingStaffDeskOpen, awaitingCreateAck or awaitingReplyAck is set, so a late
		// reply could otherwise reopen it.
		visible = false;
		blockOpeningPointerEdge = false;
		awaitingSnapshot = false;
		staffQueueLoadPending = false;
		awaitingCreateAck = false;
		awaitingReplyAck = false;
		pendingAttachmentAfterAck = false;
		awaitingCapabilitySnapshot = false;
		pendingStaffDeskOpen = false;
		preferBodyField = false;
		successPopupText = "";
		successPopupUntil = 0L;
		deleteConfirmUntil = 0L;
		if (textPanel != null) {
			// Focus -1 leaves no control focused, so hasTextFocus turns false and keys stop going
			// to the hidden fields.
			textPanel.setFocus(-1);
		}
	}

	/** Applies one server support message to the session snapshot and updates the current view. */
	public boolean applyServerMessage(String payload) {
		// State is captured before the manager applies the payload, so the code below can compare
		// selection, view, visibility, capabilities and sync token before and after.
		final String selectedBeforeApply = selectedUuid;
		final View viewBeforeApply = view;
		final boolean wasVisible = visible;
		final boolean hadStaffCaps = manager.hasStaffCaps();
		final String syncTokenBefore = manager.getSyncToken();
		// A payload the manager rejects changes nothing here and returns false to the caller.
		if (!manager.applyServerMessage(payload)) {
			return false;
		}
		final String syncTokenAfter = manager.getSyncToken();
		// A new or changed non-empty sync token is passed on to the account interface. Failures
		// there are ignored so they cannot block the snapshot handling.
		if (syncTokenAfter != null && syncTokenAfter.length() > 0
			&& (syncTokenBefore == null || !syncTokenAfter.equals(syncTokenBefore))) {
			try {
				if (mc != null && mc.accountInterface != null) {
					mc.accountInterface.onSupportSyncTokenUpdated();
				}
			} catch (Throwable ignored) {
			}
		}
		// Any accepted message ends the current wait, including an HTTP poll, and restarts the
		// poll timer.
		awaitingSnapshot = false;
		httpPollInFlight = false;
		lastPollAt = System.currentTimeMillis();
		final boolean staffCapsJustArrived = !hadStaffCaps && manager.hasStaffCaps();
		final boolean accountOpen = mc != null && mc.accountInterface != null
			&& mc.accountInterface.isVisible();
		// A manager error while a staff queue load is pending clears the rows, so the error
		// message shows instead of stale cases.
		final boolean staffQueueFailed = staffQueueMode
			&& staffQueueLoadPending
			&& manager.getLastError() != null
			&& manager.getLastError().length() > 0;
		// The queue rows are replaced only when the reply comes from a staff source and matches
		// the newest queue request, so a player list or an older queue reply cannot overwrite
		// them.
		final boolean staffQueueAccepted = staffQueueMode
			&& staffQueueLoadPending
			&& isStaffScopedDiagSource()
			&& staffQueueResponseMatchesPendingRequest();
		if (staffQueueFailed) {
			staffQueueLoadPending = false;
			staffDisplayCases.clear();
		} else if (staffQueueAccepted) {
			acceptStaffQueueSnapshot();
		} else if (staffQueueMode && staffQueueLoadPending
			&& (manager.getLastError() == null || manager.getLastError().length() == 0)
			&& !manager.isDetailMode() && !manager.isMuteMode()) {
			connectionState = "loading";
		}
		// While hidden, only replies the panel is waiting on continue past this point. If the
		// account panel is open, every reply stops here and drops the pending desk open.
		if (!wasVisible && (accountOpen || !pendingStaffDeskOpen && !awaitingCreateAck && !awaitingReplyAck)) {
			if (accountOpen) {
				pendingStaffDeskOpen = false;
				awaitingCapabilitySnapshot = false;
			}
			if (staffCapsJustArrived) {
				logSupportRuntime("caps-background");
			}
			return true;
		}
		// A manager error takes priority over every other status and ends any pending queue load.
		if (manager.getLastError() != null && manager.getLastError().length() > 0) {
			connectionState = "error";
			statusLine = manager.getLastError();
			staffQueueLoadPending = false;
		} else if (staffQueueMode && staffQueueLoadPending && !staffQueueAccepted) {
			connectionState = "loading";
		} else if (awaitingCapabilitySnapshot && !manager.hasStaffCaps()) {
			awaitingCapabilitySnapshot = false;
			pendingStaffDeskOpen = false;
			connectionState = "ready";
			if (localGameRankLooksStaff()) {
				statusLine = "Staff authorization unavailable; reconnect or update the server.";
				logSupportRuntime("caps-missing-staff-diagnostic");
			} else {
				statusLine = "Player Support ready.";
				logSupportRuntime("caps-missing-player-menu");
			}
		} else {
			// Transient sync-retry and loading lines are cleared once a normal snapshot arrives,
			// while other messages stay on screen.
			if (statusLine != null && statusLine.toLowerCase().startsWith("sync retry")) {
				statusLine = "";
				connectionState = "ready";
			} else if (statusLine != null && statusLine.toLowerCase().contains("loading")) {
				statusLine = "";
				connectionState = "ready";
			} else {
				connectionState = "ready";
			}
		}
		if (pendingStaffDeskOpen && manager.hasStaffCaps()) {
			// A player midway through composing or viewing the success popup is not pulled onto
			// the staff desk. The decision is logged and dropped, because pendingStaffDeskOpen is
			// cleared either way.
			final boolean composeBusy = awaitingCreateAck || awaitingReplyAck
				|| view == View.CREATE || view == View.REPORT || view == View.REPLY
				|| hasSuccessPopup();
			pendingStaffDeskOpen = false;
			awaitingCapabilitySnapshot = false;
			logSupportRuntime(staffCapsJustArrived ? "caps-arrived" : "caps-present");
			if (accountOpen) {
				return true;
			}
			if (!composeBusy) {
				// A suspended account stays on the hub with the denied state, which colours the
				// status bar as an error.
				if (manager.isStaffSuspended()) {
					connectionState = "denied";
					statusLine = "Staff support access is disabled for this account.";
					setStaffQueueMode(false);
					view = View.HUB;
					visible = true;
					return true;
				}
				if (manager.hasStaffDesk()) {
					openStaffQueue();
					return true;
				}
				connectionState = "ready";
				statusLine = "";
				setStaffQueueMode(false);
				view = View.HUB;
				visible = true;
				return true;
			}
			logSupportRuntime("caps-deferred-player-compose");
		}
		// While a create is pending, only an error or a detail snapshot ends the wait. Hub, list
		// and mute snapshots from polling are ignored so the compose view is not replaced.
		if (awaitingCreateAck) {
			if (manager.getLastError() != null && manager.getLastError().length() > 0) {
				awaitingCreateAck = false;
				connectionState = "error";
				logSupportCreateDiag("ack-error", createType, "errLen=" + manager.getLastError().length());
				// An error keeps the user in a compose view with their text, moving to CREATE only
				// if the view had already changed.
				if (view != View.CREATE && view != View.REPORT && view != View.REPLY) {
					view = View.CREATE;
				}
				if (!accountOpen) {
					visible = true;
				}
				return true;
			}
			if (manager.isDetailMode()) {
				awaitingCreateAck = false;
				if (manager.getDetailUuid() != null && manager.getDetailUuid().length() > 0) {
					selectedUuid = manager.getDetailUuid();
				}
				logSupportCreateDiag("ack-received", manager.getDetailType(),
					"caseId=" + manager.getDetailId() + " uuidLen=" + (selectedUuid == null ? 0 : selectedUuid.length())
					+ " src=" + safeDiagToken(manager.getLastDiagSource()));
				// The upload page is offered only when an image was queued at submit and the new
				// case has an id to link to.
				final boolean offerCaseUpload = pendingAttachmentAfterAck
					&& selectedUuid != null && selectedUuid.length() > 0;
				pendingAttachmentAfterAck = false;
				pendingAttachment = null;
				pendingAttachmentLabel = "";
				completePlayerSubmissionSuccess(manager.getDetailId(), manager.getDetailType(), offerCaseUpload);
				return true;
			}
			logSupportCreateDiag("ack-wait-preserve", createType,
				"hub=" + manager.isHubMode() + " list=" + manager.isListMode()
				+ " mute=" + manager.isMuteMode());
			return true;
		}
		// A create acknowledgement that arrives after the wait timed out still completes the submission.
		if (manager.isDetailMode() && (view == View.CREATE || view == View.REPORT)
			&& lastSubmitAt > 0L && System.currentTimeMillis() - lastSubmitAt < 60000L) {
			if (manager.getDetailUuid() != null && manager.getDetailUuid().length() > 0) {
				selectedUuid = manager.getDetailUuid();
			}
			logSupportCreateDiag("ack-received-late", manager.getDetailType(), "caseId=" + manager.getDetailId());
			final boolean offerCaseUpload = pendingAttachmentAfterAck
				&& selectedUuid != null && selectedUuid.length() > 0;
			pendingAttachmentAfterAck = false;
			pendingAttachment = null;
			pendingAttachmentLabel = "";
			completePlayerSubmissionSuccess(manager.getDetailId(), manager.getDetailType(), offerCaseUpload);
			return true;
		}
		// awaitingReplyAck is only set when an image was queued. Plain replies skip this branch
		// and are handled by the detail branch further down.
		if (awaitingReplyAck) {
			if (manager.getLastError() != null && manager.getLastError().length() > 0) {
				awaitingReplyAck = false;
				statusLine = manager.getLastError();
				view = View.REPLY;
				if (!accountOpen) {
					visible = true;
				}
				return true;
			}
			if (manager.isDetailMode()) {
				awaitingReplyAck = false;
				if (manager.getDetailUuid() != null && manager.getDetailUuid().length() > 0) {
					selectedUuid = manager.getDetailUuid();
				}
				view = View.DETAIL;
				detailPinToLatest = true;
				final boolean offerCaseUpload = selectedUuid != null && selectedUuid.length() > 0
					&& pendingAttachment != null && pendingAttachment.length > 0;
				pendingAttachment = null;
				pendingAttachmentLabel = "";
				final String staffResult = pendingStaffActionResult;
				pendingStaffActionResult = "";
				// With a staff result of "Successfully sent staff reply" and case 42, this gives
				// "Successfully sent staff reply on Case #42". A null or empty result falls back
				// to the generic reply line.
				final String doneLine = ((staffResult == null)
					? "Successfully recorded reply on Case #" + manager.getDetailId()
					: (staffResult.length() > 0 ? staffResult + " on Case #" + manager.getDetailId()
						: "Successfully recorded reply on Case #" + manager.getDetailId()));
				statusLine = (offerCaseUpload) ? "Reply sent. Finish image upload on the case page." : doneLine;
				if (offerCaseUpload) {
					openCaseUploadPage();
				}
				return true;
			}
			return true;
		}
		// Compose views and the success popup are kept when a snapshot arrives. Only an error is
		// shown, so polling cannot discard a draft.
		if (view == View.CREATE || view == View.REPORT || view == View.REPLY || hasSuccessPopup()) {
			if (manager.getLastError() != null && manager.getLastError().length() > 0) {
				connectionState = "error";
				statusLine = manager.getLastError();
				logSupportCreateDiag("compose-error-visible", createType,
					"errLen=" + manager.getLastError().length());
			} else {
				logSupportCreateDiag("compose-preserved", createType,
					"view=" + view + " hub=" + manager.isHubMode() + " list=" + manager.isListMode()
					+ " mute=" + manager.isMuteMode());
			}
			if (wasVisible) {
				visible = true;
			}
			return true;
		}
		if (manager.isDetailMode()) {
			view = View.DETAIL;
			selectedUuid = manager.getDetailUuid();
			// Coming back from a reply pins the conversation to the newest message so the sent
			// text is visible.
			if (viewBeforeApply == View.REPLY) {
				detailPinToLatest = true;
			}
			// A pending staff action result replaces the status line once, then is cleared so the
			// next poll does not repeat it.
			if (pendingStaffActionResult != null && pendingStaffActionResult.length() > 0) {
				statusLine = pendingStaffActionResult;
				pendingStaffActionResult = "";
				detailPinToLatest = true;
			} else if (statusLine == null || statusLine.length() == 0) {
				statusLine = "Ticket #" + manager.getDetailId() + " updated.";
			}
		} else if (manager.isMuteMode()) {
			view = View.MUTES;
		} else if (manager.isListMode()) {
			// Keeps the earlier selection when a list snapshot leaves no selected case.
			if (selectedBeforeApply != null && selectedBeforeApply.length() > 0 && selectedUuid.length() == 0) {
				selectedUuid = selectedBeforeApply;
			}
			// While a staff queue load is pending, the view is left alone so the user is not moved
			// before the matching reply arrives.
			if (!staffQueueMode || !staffQueueLoadPending) {
				view = View.LIST;
			}
			if (statusLine == null || statusLine.length() == 0
				|| (staffQueueMode && statusLine.toLowerCase().contains("loading"))) {
				int n = visibleCases().size();
				if (staffQueueMode && staffQueueLoadPending) {
					connectionState = "loading";
					if (statusLine == null || statusLine.length() == 0) {
						statusLine = "Loading staff queue...";
					}
				} else {
					// For example, three visible cases give "3 ticket(s)." and the ready state.
					// Zero cases give the empty message and the empty state, unless the state is
					// already error, denied or offline.
					statusLine = (n == 0)
						? (connectionStateEquals("error") ? statusLine
							: (staffQueueMode ? "No open cases in this staff filter right now."
								: "No tickets on this account yet."))
						: n + " ticket(s).";
					if (n == 0 && !"error".equals(connectionState) && !"denied".equals(connectionState)
						&& !"offline".equals(connectionState)) {
						connectionState = "empty";
					} else if (n > 0) {
						connectionState = "ready";
					}
				}
			}
		} else if (manager.isHubMode()) {
			view = View.HUB;
		}
		if (wasVisible) {
			visible = true;
		}
		return true;
	}

	private boolean connectionStateEquals(String value) {
		return connectionState != null && connectionState.equals(value);
	}

	private void completePlayerSubmissionSuccess(long caseId, String caseType, boolean attachmentQueued) {
		// The popup text includes the case number only when caseId is positive. The popup stays
		// until OK is clicked, because hasSuccessPopup checks only the text.
		final String shortType = shortType(caseType);
		if ("Bug".equals(shortType)) {
			successPopupText = (caseId > 0L)
				? "Ticket #" + caseId + " submitted successfully. Click OK to close or open My Tickets."
				: "Ticket submitted successfully. Click OK to close or open My Tickets.";
		} else if ("Idea".equals(shortType)) {
			successPopupText = (caseId > 0L)
				? "Ticket #" + caseId + " submitted successfully. Click OK to close or open My Tickets."
				: "Ticket submitted successfully. Click OK to close or open My Tickets.";
		} else if ("Support".equals(shortType)) {
			successPopupText = (caseId > 0L)
				? "Ticket #" + caseId + " submitted successfully. Click OK to close or open My Tickets."
				: "Ticket submitted successfully. Click OK to close or open My Tickets.";
		} else if ("Report".equals(shortType)) {
			successPopupText = (caseId > 0L)
				? "Ticket #" + caseId + " submitted successfully. Click OK to close or open My Tickets."
				: "Ticket submitted successfully. Click OK to close or open My Tickets.";
		} else if ("Mute".equals(shortType)) {
			successPopupText = (caseId > 0L)
				? "Ticket #" + caseId + " submitted successfully. Click OK to close or open My Tickets."
				: "Ticket submitted successfully. Click OK to close or open My Tickets.";
		} else {
			successPopupText = (caseId > 0L)
				? "Ticket #" + caseId + " submitted successfully. Click OK to close or open My Tickets."
				: "Ticket submitted successfully. Click OK to close or open My Tickets.";
		}
		successPopupUntil = Long.MAX_VALUE;
		statusLine = "";
		logSupportCreateDiag("success-popup", caseType, "caseId=" + caseId);
		// Focus is cleared so typing does not go into the hidden compose fields while the popup
		// shows.
		if (textPanel != null) {
			textPanel.setFocus(-1);
		}
		if (attachmentQueued) {
			openCaseUploadPage();
		}
	}

	private boolean hasSuccessPopup() {
		return visible && successPopupText != null && successPopupText.length() > 0;
	}

	private void finishSuccessPopup() {
		// Closing the popup always lands on the player's own ticket list, leaving staff queue mode
		// and clearing filters, then asks the server for a fresh list.
		successPopupText = "";
		successPopupUntil = 0L;
		setStaffQueueMode(false);
		staffPersonalTools = false;
		ticketFilter = 0;
		view = View.LIST;
		listScroll = 0;
		connectionState = "loading";
		statusLine = "Refreshing My Tickets...";
		requestList();
	}

	public void tickWhileOpen() {
		if (!visible) {
			return;
		}
		final long now = System.currentTimeMillis();
		// A pending create or reply gets CREATE_ACK_TIMEOUT_MS and other snapshots get 12 seconds,
		// both measured from lastPollAt. For example, a submit with no reply after 20 seconds
		// clears the wait and asks the user to submit again.
		final long submitWait = (awaitingCreateAck || awaitingReplyAck)
			? CREATE_ACK_TIMEOUT_MS : 12000L;
		if (awaitingSnapshot && now - lastPollAt > submitWait) {
			awaitingSnapshot = false;
			httpPollInFlight = false;
			if (awaitingCreateAck) {
				awaitingCreateAck = false;
				pendingAttachmentAfterAck = false;
				statusLine = "Still confirming your ticket. Tap Submit once more if it does not close.";
			} else if (awaitingReplyAck) {
				awaitingReplyAck = false;
				statusLine = "Still confirming your reply. Tap Send once more if needed.";
			} else if (statusLine != null && statusLine.toLowerCase().contains("loading")) {
				statusLine = "No response from server yet. Try again shortly.";
			}
		}
		final long pollInterval = staffQueueMode ? STAFF_POLL_INTERVAL_MS : POLL_INTERVAL_MS;
		// No poll is sent while a request or HTTP poll is outstanding, or before the interval has
		// passed since the last request.
		if (now - lastPollAt < pollInterval || awaitingSnapshot || httpPollInFlight) {
			return;
		}
		lastPollAt = now;
		// The staff queue refreshes every two seconds in the list or hub view, repeating the same
		// request type the current filter used.
		if (staffQueueMode && (view == View.LIST || view == View.HUB)) {
			if ("MUTE_APPEAL".equals(staffTypeFilter) || "BAN_APPEAL".equals(staffTypeFilter)) {
				requestStaffAppealsQueue();
			} else {
				requestStaffQueue();
			}
			return;
		}
		final String syncToken = manager.getSyncToken();
		// With a sync token, player list and hub polls go over HTTP first. The fallback to game
		// commands is decided in startHttpListPoll.
		if (syncToken != null && syncToken.length() > 0
			&& (view == View.LIST || view == View.HUB) && !staffQueueMode) {
			startHttpListPoll(syncToken, view == View.LIST);
			return;
		}
		// An open case is refreshed without a loading message, so the view does not flicker.
		if (view == View.DETAIL && selectedUuid.length() > 0) {
			requestDetail(selectedUuid, false);
			return;
		}
		if (view == View.MUTES) {
			send("support mutes native");
		} else if (view == View.LIST || view == View.HUB) {
			send("support list native");
		}
		awaitingSnapshot = true;
	}

	/**
	 * staffQueueRequestSeq counts queue requests sent, and staffQueueAppliedSeq records the
	 * sequence of the last accepted queue reply. staffQueueResponseMatchesPendingRequest compares
	 * them.
	 */
	private int staffQueueAppliedSeq;
	private int staffQueueRequestSeq;
	private boolean staffQueueLoadPending;
	/**
	 * Volatile because the HTTP completion callback also writes it.
	 */
	private volatile boolean httpPollInFlight;

	private void startHttpListPoll(final String syncToken, final boolean listView) {
		awaitingSnapshot = true;
		httpPollInFlight = true;
		// The version, apply generation and case count are captured before the request so the
		// transport policy can judge the result against the state it was based on.
		final int since = manager.getMaxVersionSeen();
		final long gen = manager.getApplyGeneration();
		final int localCasesBefore = manager.getCases().size();
		SupportHttpSync.pollList(mudclient.clientPort, syncToken, since, 0, new SupportHttpSync.SupportHttpCallback() {
			@Override
			public void done(SupportHttpResult result) {
				boolean applied = false;
				// JSON is applied only for an OK result whose body mentions a cases key. Anything
				// else counts as not applied when the policy decides.
				if (result != null && result.isOk() && result.body != null
					&& result.body.indexOf("\"cases\"") >= 0) {
					applied = manager.applyHttpListJson(result.body, since, gen);
				}
				SupportTransportPolicy.ListPollDecision decision = SupportTransportPolicy.decideListPoll(
					result,
					applied,
					manager.getCases().size(),
					0,
					since);
				manager.setLastTransportDiag(decision.transportDiag);
				httpPollInFlight = false;
				// When the policy asks for the game bridge, the same list or hub request is sent
				// as a command. The wait stays set until that reply arrives.
				if (decision.fallbackBridge) {
					awaitingSnapshot = true;
					String line = decision.statusLine;
					// Policy diagnostics it does not accept are replaced with a fixed retry line
					// before being shown.
					if (!SupportTransportPolicy.isSafeStatusDiagnostic(line)) {
						line = "Sync retry via game (auth)";
					}
					statusLine = line;
					if (listView) {
						send("support list native");
					} else {
						send("support native");
					}
					return;
				}
				awaitingSnapshot = false;
				// After a good HTTP poll, unread updates take priority in the status line.
				// Otherwise a loading line becomes the case count.
				if (manager.getUnreadCount() > 0 && (statusLine == null || statusLine.length() == 0
					|| statusLine.toLowerCase().contains("loading")
					|| statusLine.toLowerCase().startsWith("sync retry"))) {
					statusLine = manager.getUnreadCount() + " staff update(s) waiting.";
				} else if (listView && manager.getCases().size() > 0
					&& statusLine != null && statusLine.toLowerCase().contains("loading")) {
					statusLine = manager.getCases().size() + " ticket(s).";
				}
			}
		});
	}

	private static String shortDiag(String line) {
		if (line == null || line.length() == 0) {
			return "error";
		}
		return (line.length() > 42 ? line.substring(0, 42) : line).replace('\n', ' ');
	}

	public void draw() {
		if (!visible) {
			return;
		}
		// The opening gate runs before anything reads the mouse, so a held opening press never
		// reaches the widgets below.
		tickOpeningPointerGate();
		// recenter runs every frame so screen resizes and Android keyboard changes move the panel
		// right away.
		recenter();
		final MudClientGraphics g = mc.getSurface();
		g.drawBoxAlpha(x, y, panelW, panelH, PANEL_BG, PANEL_ALPHA);
		g.drawBoxBorder(x, panelW, y, panelH, BORDER);
		g.drawBoxAlpha(x, y, panelW, 22, HEADER_BLUE, 230);
		String title = (isStaffViewer() && !staffPersonalTools)
			? "Support - " + staffRankLabel()
			: "AlreDor Support";
		g.drawString(title, x + 8, y + 15, 0xFFFFFF, 1);
		int unread = manager.getUnreadCount();
		// The unread badge is shown only to players and only when the panel is at least 400 pixels
		// wide, so it does not overlap the title.
		if (unread > 0 && panelW >= 400 && !isStaffViewer()) {
			g.drawString(unread + " unread", x + panelW - 118, y + 15, 0xFF6666, 1);
		}
		g.drawBoxAlpha(x + panelW - 54, y + 3, 48, 16, 0x5A1E1E, 220);
		g.drawString("Close", x + panelW - 46, y + 15, 0xFFAAAA, 1);

		// The success popup replaces the navigation and content for the frame and handles its own
		// click, so nothing behind it can be clicked.
		if (hasSuccessPopup()) {
			drawSuccessPopup(g);
			handleSuccessPopupClick();
			return;
		}

		drawLeftNav(g);
		final int contentTop = computeContentTop();
		if (statusLine != null && statusLine.length() > 0) {
			// Error takes priority over busy. Any error state or matching keyword shows the
			// "ACCESS DENIED" prefix, even for ordinary failures.
			final int statusBg = supportStatusIsError() ? 0x7A2424
				: supportStatusIsBusy() ? 0x5E4B1B : 0x236B3A;
			final int statusFg = supportStatusIsError() ? 0xFFFFFF
				: supportStatusIsBusy() ? 0xFFF2B2 : 0xFFFFFF;
			final String prefix = supportStatusIsError() ? "ACCESS DENIED  "
				: supportStatusIsBusy() ? "WORKING  " : "STATUS  ";
			g.drawBoxAlpha(contentX() + 4, y + 25, contentW() - 8, 17, statusBg, 235);
			g.drawString(prefix + fit(g, statusLine, contentW() - 30), contentX() + 10, y + 37,
				statusFg, 0);
		}

		// Caches the content top for layoutInputs, which is also called from recenter and
		// rebuildInputs outside draw.
		layoutContentTop = contentTop;
		layoutInputs();
		switch (view) {
			case HUB:
				drawHub(g, contentTop);
				break;
			case LIST:
				drawList(g, contentTop);
				break;
			case MUTES:
				drawMutes(g, contentTop);
				break;
			case CREATE:
				drawCreate(g, contentTop);
				break;
			case REPORT:
				drawReport(g, contentTop);
				break;
			case DETAIL:
				drawDetail(g, contentTop);
				break;
			case REPLY:
				drawReply(g, contentTop);
				break;
		}
		// The text panel draws over the boxes drawn by the view and only exists on screen in the
		// text-entry views.
		if (view == View.CREATE || view == View.REPLY || view == View.REPORT) {
			if (textPanel != null) {
				textPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
				textPanel.drawPanel();
			}
		}

		// Clicks are handled after drawing so hit areas match this frame's layout. The poll tick
		// runs last.
		handleClick();
		tickWhileOpen();
	}

	private void drawSuccessPopup(MudClientGraphics g) {
		// The popup is at most 340 pixels wide and is centred in the panel, with a dimmed backdrop
		// underneath.
		final int w = Math.min(340, panelW - 40);
		final int h = 124;
		final int px = x + (panelW - w) / 2;
		final int py = y + (panelH - h) / 2;
		g.drawBoxAlpha(x + 8, y + 26, panelW - 16, panelH - 34, 0x000000, 160);
		g.drawBoxAlpha(px, py, w, h, PANEL_BG, 240);
		g.drawBoxBorder(px, w, py, h, 0x3FAE55);
		g.drawString("Ticket submitted successfully.", px + 16, py + 22, 0x55E56A, 1);
		String body = successPopupText;
		String firstLine = body;
		String secondLine = "";
		// Text too wide for one line splits at the last space at or before the middle plus 12. For
		// an 80-character text that is the last space up to index 52. If that space falls before
		// index 10, the split is at the middle.
		if (g.stringWidth(0, body) > w - 28) {
			int mid = body.length() / 2;
			int split = body.lastIndexOf(' ', mid + 12);
			if (split < 10) {
				split = mid;
			}
			firstLine = body.substring(0, split).trim();
			secondLine = body.substring(split).trim();
		}
		g.drawString(fit(g, firstLine, w - 28), px + 14, py + 44, 0xFFFFFF, 0);
		if (secondLine.length() > 0) {
			g.drawString(fit(g, secondLine, w - 28), px + 14, py + 58, 0xFFFFFF, 0);
		}
		g.drawString("Click OK to close", px + 14, py + 78, 0xB9C0CC, 0);
		final int bx = px + w - 90;
		final int by = py + 94;
		boolean hover = mc.mouseX >= bx && mc.mouseX <= px + w - 14
			&& mc.mouseY >= by && mc.mouseY <= by + 20;
		g.drawBoxAlpha(bx, by, 76, 20, hover ? 0x3FAE55 : 0x2E7D3A, 230);
		g.drawString("OK", px + w - 62, py + 108, 0xFFFFFF, 1);
	}

	private void handleSuccessPopupClick() {
		// Only click code 1 is handled. The geometry below must stay the same as in
		// drawSuccessPopup.
		if (mc.mouseButtonClick != 1) {
			return;
		}
		final int w = Math.min(340, panelW - 40);
		final int h = 124;
		final int px = x + (panelW - w) / 2;
		final int py = y + (panelH - h) / 2;
		final int bx = px + w - 90;
		final int by = py + 94;
		boolean hit = mc.mouseX >= bx && mc.mouseX <= px + w - 14
			&& mc.mouseY >= by && mc.mouseY <= by + 20;
		// Every click is consumed, even one outside OK, so the popup is the only thing that can be
		// clicked.
		consumePointer();
		if (hit) {
			finishSuccessPopup();
		}
	}

	/**
	 * True when the state is loading or the status text contains a busy keyword, so a plain status
	 * line can turn the bar amber on its own.
	 */
	private boolean supportStatusIsBusy() {
		if (statusLine == null) {
			return false;
		}
		String s = statusLine.toLowerCase();
		return connectionState != null && connectionState.equals("loading")
			|| s.indexOf("loading") >= 0 || s.indexOf("refreshing") >= 0
			|| s.indexOf("sync retry") >= 0 || s.indexOf("confirming") >= 0;
	}

	/**
	 * The denied, error and offline states, or failure keywords in the text, turn the status bar
	 * red.
	 */
	private boolean supportStatusIsError() {
		if (statusLine == null) {
			return false;
		}
		String s = statusLine.toLowerCase();
		return (connectionState != null && (connectionState.equals("denied")
				|| connectionState.equals("error") || connectionState.equals("offline")))
			|| s.indexOf("denied") >= 0 || s.indexOf("not permitted") >= 0
			|| s.indexOf("failed") >= 0 || s.indexOf("could not") >= 0
			|| s.indexOf("no response") >= 0;
	}

	/** Draws the left navigation column. */
	private void drawLeftNav(MudClientGraphics g) {
		final int navX = x;
		final int navY = y + 22;
		final int navH = panelH - 22;
		g.drawBoxAlpha(navX, navY, NAV_W, navH, NAV_BG, 230);
		g.drawBoxBorder(navX, NAV_W, navY, navH, 0x4A433A);

		final String[] labels = navLabels();
		int yy = y + 26;
		final int rowH = navRowHeight();
		for (int i = 0; i < labels.length; i++) {
			// Rows that would cross the panel bottom are not drawn, so on short panels the last
			// entries can disappear.
			if (yy + rowH > y + panelH - 2) {
				break;
			}
			final String label = labels[i];
			final boolean header = isStaffCreateSectionHeader(label);
			// The section header is drawn in its own colour and never shows as active or hovered.
			final boolean active = !header && isNavActive(label);
			final boolean hover = !header && mc.mouseX >= navX + 4 && mc.mouseX <= navX + NAV_W - 4
				&& mc.mouseY >= yy && mc.mouseY <= yy + rowH - 4;
			final int bg = header ? 0x241E18 : (active ? NAV_ACTIVE : (hover ? ROW_HOVER : ROW_BG));
			g.drawBoxAlpha(navX + 4, yy, NAV_W - 8, rowH - 4, bg, ROW_ALPHA);
			String show = label;
			// For players, My Tickets shows the unread count in its label.
			if ("My Tickets".equals(label)) {
				final int unread = manager.getUnreadCount();
				if (unread > 0 && !staffQueueMode) {
					show = "Tickets (" + unread + ")";
				}
			}
			final int fg = header ? 0xF2C14E : (active ? 0xF2C14E : 0xFFFFFF);
			g.drawString(fit(g, show, NAV_W - 16), navX + 10, yy + rowH / 2 + 2, fg, header ? 1 : 0);
			yy += rowH;
		}
	}

	private boolean isNavActive(String label) {
		// Short aliases such as Bugs or Reports are accepted too, so both fallback and
		// server-keyed labels can highlight.
		if ("Report a Bug".equals(label)) {
			return view == View.CREATE && "BUG_REPORT".equals(createType);
		}
		if ("Suggestion".equals(label)) {
			return view == View.CREATE && "SUGGESTION".equals(createType);
		}
		if ("Need Help?".equals(label)) {
			return view == View.CREATE && "SUPPORT_REQUEST".equals(createType);
		}
		if ("My Tickets".equals(label)) {
			return !staffQueueMode && ticketFilter != 2
				&& (view == View.LIST || view == View.DETAIL || view == View.REPLY);
		}
		if ("Unread".equals(label)) {
			return !staffQueueMode && ticketFilter == 2 && view == View.LIST;
		}
		if ("My Mutes".equals(label)) {
			return view == View.MUTES;
		}
		if ("Report a Player".equals(label)) {
			return view == View.REPORT;
		}
		if ("Queue".equals(label)) {
			return staffQueueMode && !staffRecentMode && staffTypeFilter == null
				&& (view == View.LIST || view == View.DETAIL || view == View.REPLY);
		}
		if ("Bug Queue".equals(label) || "Bugs".equals(label)) {
			return staffQueueMode && "BUG_REPORT".equals(staffTypeFilter);
		}
		if ("Idea Queue".equals(label) || "Ideas".equals(label)) {
			return staffQueueMode && "SUGGESTION".equals(staffTypeFilter);
		}
		if ("Help Queue".equals(label) || "Help".equals(label)) {
			return staffQueueMode && "SUPPORT_REQUEST".equals(staffTypeFilter);
		}
		if ("Player Reports".equals(label) || "Report Queue".equals(label) || "Reports".equals(label)) {
			return staffQueueMode && "PLAYER_REPORT".equals(staffTypeFilter);
		}
		if ("Appeals Queue".equals(label) || "Appeals".equals(label)) {
			return staffQueueMode
				&& ("MUTE_APPEAL".equals(staffTypeFilter)
					|| "BAN_APPEAL".equals(staffTypeFilter));
		}
		if ("Recent Tickets".equals(label) || "Recent".equals(label)) {
			return staffQueueMode && staffRecentMode;
		}
		if ("My tools".equals(label)) {
			return staffPersonalTools;
		}
		if (isStaffCreateSectionHeader(label)) {
			return false;
		}
		return false;
	}

	private boolean clickLeftNav(int mouseX, int mouseY) {
		// Row geometry matches drawLeftNav: the first row starts at y+26 and rows step by
		// navRowHeight. A click on the header reaches activateNav, which ignores it.
		final int navY = y + 22;
		final String[] labels = navLabels();
		int yy = navY + 4;
		final int rowH = navRowHeight();
		for (int i = 0; i < labels.length; i++) {
			if (mouseX >= x + 4 && mouseX <= x + NAV_W - 4
				&& mouseY >= yy && mouseY <= yy + rowH - 4) {
				activateNav(labels[i]);
				return true;
			}
			yy += rowH;
		}
		return false;
	}

	private void activateNav(String label) {
		if (isStaffCreateSectionHeader(label)) {
			return;
		}
		// Any navigation abandons pending acknowledgements and the queued image, so a late
		// acknowledgement cannot pull the user back to an old compose screen.
		awaitingCreateAck = false;
		awaitingReplyAck = false;
		pendingAttachment = null;
		pendingAttachmentLabel = "";
		staffReplyMode = false;
		staffNoteMode = false;
		if ("Queue".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "ALL", "staff-queue");
			openStaffFilter(null, false, "All permitted open cases.");
			return;
		}
		if ("Bug Queue".equals(label) || "Bugs".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "BUG_REPORT", "staff-queue");
			openStaffFilter("BUG_REPORT", false, "Bug reports.");
			return;
		}
		if ("Idea Queue".equals(label) || "Ideas".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "SUGGESTION", "staff-queue");
			openStaffFilter("SUGGESTION", false, "Suggestions.");
			return;
		}
		if ("Help Queue".equals(label) || "Help".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "SUPPORT_REQUEST", "staff-queue");
			openStaffFilter("SUPPORT_REQUEST", false, "Support requests.");
			return;
		}
		if ("Player Reports".equals(label) || "Report Queue".equals(label) || "Reports".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "PLAYER_REPORT", "staff-queue");
			openStaffFilter("PLAYER_REPORT", false, "Player reports.");
			return;
		}
		if ("Appeals Queue".equals(label) || "Appeals".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "MUTE_APPEAL", "staff-queue");
			openStaffAppealsFilter("Mute / ban appeals.");
			return;
		}
		if ("Recent Tickets".equals(label) || "Recent".equals(label)) {
			logSupportCreateDiag("nav-queue-filter", "RECENT", "staff-queue");
			// Recent mode ignores the type filter and sends the recent variant of the queue
			// command.
			openStaffFilter(null, true, "Recent 50 tickets (server feed).");
			return;
		}
		if ("My tools".equals(label)) {
			// Personal tools switch a staff account to the player menu and hub until Support is
			// reopened.
			staffPersonalTools = true;
			setStaffQueueMode(false);
			staffTypeFilter = null;
			staffRecentMode = false;
			view = View.HUB;
			statusLine = "Personal Support tools. Use left nav, or reopen Support for staff desk.";
			requestHub();
			return;
		}
		if ("Web".equals(label) || "Web Portal".equals(label)) {
			openWebSupportPortal();
			return;
		}
		if ("Report a Bug".equals(label)) {
			logSupportCreateDiag("nav-create", "BUG_REPORT", "open-compose");
			setStaffQueueMode(false);
			// Queue mode is turned off before composing so the create view and its replies are not
			// treated as queue traffic.
			openCreate("BUG_REPORT", "Describe the bug clearly so staff can reproduce it.");
			return;
		}
		if ("Suggestion".equals(label)) {
			logSupportCreateDiag("nav-create", "SUGGESTION", "open-compose");
			setStaffQueueMode(false);
			openCreate("SUGGESTION", "We appreciate feedback. Share your suggestion below.");
			return;
		}
		if ("Need Help?".equals(label)) {
			logSupportCreateDiag("nav-create", "SUPPORT_REQUEST", "open-compose");
			setStaffQueueMode(false);
			openCreate("SUPPORT_REQUEST", "Tell us what you need help with.");
			return;
		}
		if ("My Tickets".equals(label)) {
			setStaffQueueMode(false);
			ticketFilter = 0;
			view = View.LIST;
			listScroll = 0;
			connectionState = "loading";
			statusLine = "Loading tickets...";
			requestList();
			return;
		}
		if ("My Mutes".equals(label)) {
			setStaffQueueMode(false);
			view = View.MUTES;
			listScroll = 0;
			requestMutes();
			return;
		}
		if ("Unread".equals(label)) {
			setStaffQueueMode(false);
			// Filter 2 shows only unread cases, computed locally in visibleCases after the list
			// arrives.
			ticketFilter = 2;
			view = View.LIST;
			listScroll = 0;
			connectionState = "loading";
			statusLine = "Unread public replies...";
			requestList();
			return;
		}
		if ("Forums".equals(label)) {
			openCommunityLink(FORUM_URL, "Forums");
			return;
		}
		if ("Discord".equals(label)) {
			openCommunityLink(DISCORD_URL, "Discord");
			return;
		}
		if ("Report a Player".equals(label)) {
			logSupportCreateDiag("nav-create", "PLAYER_REPORT", "open-compose");
			setStaffQueueMode(false);
			// An empty name opens the report form with a blank player field.
			openPlayerReport("");
		}
	}

	private void openStaffFilter(String typeFilter, boolean recent, String statusText) {
		staffPersonalTools = false;
		// Reopening the same non-appeal filter keeps the current rows during the refresh, so
		// drawList shows "Refreshing" instead of an empty loading screen. Switching filters clears
		// them.
		boolean sameFilter = staffQueueMode
			&& (typeFilter == null ? staffTypeFilter == null : typeFilter.equals(staffTypeFilter))
			&& staffRecentMode == recent
			&& !"MUTE_APPEAL".equals(staffTypeFilter)
			&& !"BAN_APPEAL".equals(staffTypeFilter);
		setStaffQueueMode(true);
		staffTypeFilter = typeFilter;
		staffRecentMode = recent;
		view = View.LIST;
		listScroll = 0;
		connectionState = "loading";
		staffQueueLoadPending = true;
		if (!sameFilter) {
			staffDisplayCases.clear();
		}
		statusLine = statusText == null ? "Loading staff queue..." : statusText;
		requestStaffQueue();
	}

	private void openStaffAppealsFilter(String statusText) {
		staffPersonalTools = false;
		// All appeals share one filter value, so reopening the appeals queue keeps its rows while
		// it refreshes.
		boolean sameFilter = staffQueueMode
			&& ("MUTE_APPEAL".equals(staffTypeFilter)
				|| "BAN_APPEAL".equals(staffTypeFilter))
			&& !staffRecentMode;
		setStaffQueueMode(true);
		staffTypeFilter = "MUTE_APPEAL";
		staffRecentMode = false;
		view = View.LIST;
		listScroll = 0;
		connectionState = "loading";
		staffQueueLoadPending = true;
		if (!sameFilter) {
			staffDisplayCases.clear();
		}
		statusLine = statusText == null ? "Mute / ban appeals." : statusText;
		requestStaffAppealsQueue();
	}

	/**
	 * Opens the staff desk with a hint to add an internal note for the given target.
	 * Notes are staff-only.
	 */
	public void openStaffQueueForInternalNote(String target) {
		// A null target becomes empty, and an empty target leaves openStaffQueue's status line
		// unchanged.
		pendingStaffNoteTarget = target == null ? "" : target.trim();
		openStaffQueue();
		if (pendingStaffNoteTarget.length() > 0) {
			statusLine = "Internal note for " + pendingStaffNoteTarget
				+ " \u2014 open their case, then Note. Players never see notes.";
		}
	}

	private void setStaffQueueMode(boolean enabled) {
		staffQueueMode = enabled;
		// The manager's queue protection flag always follows this mode. Turning the mode off also
		// drops cached rows, any pending load and the note target.
		manager.setProtectStaffQueue(enabled);
		if (!enabled) {
			staffDisplayCases.clear();
			staffQueueLoadPending = false;
			pendingStaffNoteTarget = "";
		}
	}

	private List<ClientSupportManager.CaseSummary> visibleCases() {
		// In staff mode the accepted snapshot copy is used, not the manager's live list.
		if (staffQueueMode) {
			return staffDisplayCases;
		}
		List<ClientSupportManager.CaseSummary> all = manager.getCases();
		// Filter 0 returns the manager's own list. Other filters build a new list on every call,
		// skipping null entries.
		if (ticketFilter == 0) {
			return all;
		}
		ArrayList<ClientSupportManager.CaseSummary> filtered = new ArrayList<ClientSupportManager.CaseSummary>();
		for (int i = 0; i < all.size(); i++) {
			ClientSupportManager.CaseSummary cs = all.get(i);
			if (cs == null) {
				continue;
			}
			if (ticketFilter == 2) {
				if (cs.unread) {
					filtered.add(cs);
				}
			} else if (ticketFilter == 1) {
				// Filter 1 keeps every case whose status is not RESOLVED, CLOSED, DENIED or
				// MERGED, and treats a null status as open.
				String st = cs.status != null ? cs.status : "";
				if (!"RESOLVED".equals(st)
					&& !"CLOSED".equals(st)
					&& !"DENIED".equals(st)
					&& !"MERGED".equals(st)) {
					filtered.add(cs);
				}
			}
		}
		return filtered;
	}

	private void requestStaffQueue() {
		// Each staff queue request increments the request seq so replies can be matched to it.
		staffQueueRequestSeq++;
		// For example, the Bug Queue filter with sequence 5 sends "support staffqueue BUG_REPORT
		// req:5 native". Recent mode replaces the type with recent.
		StringBuilder command = new StringBuilder();
		command.append("support staffqueue");
		if (staffRecentMode) {
			command.append(" recent");
		} else if (staffTypeFilter != null && staffTypeFilter.length() > 0) {
			command.append(' ').append(staffTypeFilter);
		}
		command.append(" req:").append(staffQueueRequestSeq);
		send(command.append(" native").toString());
		awaitingSnapshot = true;
		staffQueueLoadPending = true;
		// An error or denied state is kept so a failed desk does not flip back to loading on the
		// next poll.
		if (!"error".equals(connectionState) && !"denied".equals(connectionState)) {
			connectionState = "loading";
		}
		lastPollAt = System.currentTimeMillis();
	}

	private void requestStaffAppealsQueue() {
		staffQueueRequestSeq++;
		// Appeals use their own keyword but the same sequence counter, so reply matching works the
		// same way.
		send("support staffqueue appeals req:" + staffQueueRequestSeq + " native");
		awaitingSnapshot = true;
		staffQueueLoadPending = true;
		if (!"error".equals(connectionState) && !"denied".equals(connectionState)) {
			connectionState = "loading";
		}
		lastPollAt = System.currentTimeMillis();
	}

	private boolean staffQueueResponseMatchesPendingRequest() {
		if (!staffQueueLoadPending) {
			return false;
		}
		final String source = manager.getLastDiagSource();
		if (source == null || source.length() == 0) {
			return false;
		}
		// A reply tagged with this exact request's sequence is accepted. A reply tagged with
		// another sequence is stale. An untagged reply is accepted only when exactly one request
		// is outstanding: sequence 7 after 6 was applied passes, sequence 8 does not.
		final int reqMarker = source.indexOf("_r" + staffQueueRequestSeq);
		if (reqMarker >= 0) {
			return true;
		}
		if (source.indexOf("_r") >= 0) {
			return false;
		}
		return staffQueueRequestSeq == staffQueueAppliedSeq + 1;
	}

	private void acceptStaffQueueSnapshot() {
		// Copies the non-null cases from the manager and marks this request's sequence as applied.
		staffDisplayCases.clear();
		final List<ClientSupportManager.CaseSummary> source = manager.getCases();
		if (source != null) {
			for (int i = 0; i < source.size(); i++) {
				ClientSupportManager.CaseSummary cs = source.get(i);
				if (cs != null) {
					staffDisplayCases.add(cs);
				}
			}
		}
		staffQueueAppliedSeq = staffQueueRequestSeq;
		staffQueueLoadPending = false;
	}

	private boolean isStaffScopedDiagSource() {
		final String source = manager.getLastDiagSource();
		if (source == null || source.length() == 0) {
			return false;
		}
		// Only sources from staff bridges or staff queue, recent, appeals and detail feeds count
		// as staff-scoped.
		return source.startsWith("bridge-staff")
			|| source.indexOf("staff-queue") >= 0
			|| source.indexOf("staff-recent") >= 0
			|| source.indexOf("staff-appeals") >= 0
			|| source.indexOf("staff-detail") >= 0;
	}

	private void requestDetail(String uuid, boolean showLoading) {
		// A null or empty id does nothing. Otherwise the selection, wait flag and poll time are
		// set before any request is sent.
		if (uuid == null || uuid.length() == 0) {
			return;
		}
		selectedUuid = uuid;
		// A user-opened case resets the scroll and pins to the newest message. Background
		// refreshes keep the reader's scroll position.
		if (showLoading) {
			statusLine = "Loading case...";
			detailScroll = 0;
			detailPinToLatest = true;
		}
		awaitingSnapshot = true;
		lastPollAt = System.currentTimeMillis();
		final String syncToken = manager.getSyncToken();
		// Players with a sync token fetch over HTTP first, and the callback falls back to a game
		// command. Staff queue mode always uses the game command.
		if (!staffQueueMode && syncToken != null && syncToken.length() > 0) {
			SupportHttpSync.getCase(mudclient.clientPort, syncToken, uuid, new SupportHttpSync.SupportHttpCallback() {
				@Override
				public void done(SupportHttpResult result) {
					boolean applied = result != null && result.isOk() && result.body != null
						&& manager.applyHttpDetailJson(result.body);
					SupportTransportPolicy.ListPollDecision decision = SupportTransportPolicy.decideDetailPoll(result, applied);
					manager.setLastTransportDiag(decision.transportDiag);
					// A successful HTTP detail clears the wait and any loading line. Every other
					// outcome shows a diagnostic and asks the game for the case.
					if (decision.applyHttp && !decision.fallbackBridge) {
						awaitingSnapshot = false;
						view = View.DETAIL;
						if (statusLine != null && statusLine.toLowerCase().contains("loading")) {
							statusLine = "";
						}
						return;
					}
					String line = decision.statusLine;
					if (!SupportTransportPolicy.isSafeStatusDiagnostic(line)) {
						line = "Detail via game (auth)";
					}
					statusLine = line;
					send("support get " + uuid + " native");
				}
			});
			return;
		}
		send("support get " + uuid + " native");
	}

	private void handleClick() {
		tickOpeningPointerGate();
		// While the opening gate is closed, every click is eaten before any hit test.
		if (blockOpeningPointerEdge) {
			consumePointer();
			return;
		}
		if (mc.mouseButtonClick != 1) {
			return;
		}
		final int cx = mc.mouseX;
		final int cy = mc.mouseY;
		// Clicks inside the grace time after opening are dropped, even when the gate has already
		// lifted.
		if (System.currentTimeMillis() < ignoreOutsideCloseUntil) {
			consumePointer();
			return;
		}
		// Clicks on the message tab bar and outside the panel are consumed without closing the
		// panel, so only Close or key code 27 dismisses it.
		if (mc.isMessageTabBarHit(cx, cy)) {
			consumePointer();
			return;
		}
		if (!containsPoint(cx, cy)) {
			consumePointer();
			return;
		}
		if (isCloseHit(cx, cy)) {
			close();
			mc.onAccountOrSupportPanelClosed();
			consumePointer();
			return;
		}
		// Below the header, anything left of the content area belongs to the navigation column.
		if (cx < contentX() && cy > y + 22) {
			clickLeftNav(cx, cy);
			consumePointer();
			return;
		}

		final int contentTop = computeContentTop();
		if (view == View.HUB) {
			clickHub(cx, cy, contentTop);
		} else if (view == View.LIST) {
			clickList(cx, cy, contentTop);
		} else if (view == View.MUTES) {
			clickMutes(cx, cy, contentTop);
		} else if (view == View.CREATE) {
			clickCreate(cx, cy, contentTop);
		} else if (view == View.REPORT) {
			clickReport(cx, cy, contentTop);
		} else if (view == View.DETAIL) {
			clickDetail(cx, cy, contentTop);
		} else if (view == View.REPLY) {
			clickReply(cx, cy, contentTop);
		}
		// The click is consumed after every view handler, so it never reaches the game world.
		consumePointer();
	}

	public boolean keyDown(int key) {
		if (!visible) {
			return false;
		}
		// Key code 27 closes the panel and tells the client the panel closed.
		if (key == 27) {
			close();
			mc.onAccountOrSupportPanelClosed();
			return true;
		}
		if (isTextEntryView() && textPanel != null) {
			// Typing with no field focused first moves focus to the likely field, then delivers
			// the key.
			if (!hasTextFocus()) {
				ensureTextFocusForTyping(key);
			}
			logFocusDebug("keyDown key=" + key);
			if (hasTextFocus()) {
				textPanel.keyPress(key);
			}
		}
		// Returns true whenever visible, so the game never receives keys while the panel is open.
		return true;
	}

	/**
	 * Routes IME character input into the focused Support text field.
	 *
	 * @return true when the focused control accepted the text.
	 */
	public boolean insertUnicodeText(String text) {
		if (!visible || !isTextEntryView() || textPanel == null) {
			return false;
		}
		if (text == null || text.isEmpty()) {
			return false;
		}
		if (!hasTextFocus()) {
			// A printable character is passed so the focus filter in ensureTextFocusForTyping lets
			// the IME text through.
			ensureTextFocusForTyping('a');
		}
		if (!hasTextFocus()) {
			return false;
		}
		return textPanel.insertUnicodeText(text);
	}

	private void ensureTextFocusForTyping(int key) {
		if (textPanel == null) {
			return;
		}
		// Codes 32 and up other than 127, plus 8, 10 and 13, count as typing. Any other key leaves
		// focus unchanged.
		final boolean printable = (key >= 32 && key != 127)
			|| key == 8 || key == 10 || key == 13;
		if (!printable) {
			return;
		}
		// Reply, or a body field chosen last, gets the body. Otherwise the subject or name field
		// gets focus.
		if ((view == View.REPLY) || preferBodyField) {
			textPanel.setFocus(bodyControl);
		} else {
			textPanel.setFocus(subjectControl);
		}
		// Bring up the soft keyboard whenever a text field gains focus.
		requestAndroidKeyboard();
		logFocusDebug("ensureTextFocusForTyping");
	}

	public void scrollBy(int delta) {
		if (!visible) {
			return;
		}
		if (delta == 0) {
			return;
		}
		// The detail view scrolls 28 pixels per step and stops following new messages. List views
		// move one row. The list lower bound is 0, and drawing clamps the upper bound.
		if (view == View.DETAIL) {
			detailPinToLatest = false;
			detailScroll = Math.max(0, detailScroll + (delta > 0 ? 28 : -28));
			return;
		}
		listScroll = Math.max(0, listScroll + (delta > 0 ? 1 : -1));
	}

	private void drawHub(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		// Staff in personal tools get their own heading. Everyone else sees the plain home text.
		if (isStaffViewer() && staffPersonalTools) {
			g.drawString("My Support tools", left + 12, top + 14, 0xF2C14E, 1);
			g.drawString("Personal tickets only. Reopen Support tab for staff desk.", left + 12, top + 32, 0xB9C0CC, 0);
		} else {
			g.drawString("Home", left + 12, top + 14, 0xF2C14E, 1);
			g.drawString("Use the left menu to submit a ticket or open My Tickets.", left + 12, top + 32, 0xB9C0CC, 0);
		}

		List<ClientSupportManager.CaseSummary> cases = manager.getCases();
		g.drawString("Recent cases:", left + 12, top + 54, 0xB9C0CC, 0);
		int row = 0;
		// Up to six cases from the manager's unfiltered list, 18 pixels apart starting 68 below
		// the top. clickHub must keep the same geometry.
		for (ClientSupportManager.CaseSummary cs : cases) {
			if (row >= 6) {
				break;
			}
			int yy = top + 68 + row * 18;
			boolean hover = mc.mouseX >= left + 10 && mc.mouseX <= left + width - 10
				&& mc.mouseY >= yy && mc.mouseY <= yy + 16;
			int bg = hover ? ROW_HOVER : (cs.unread ? ROW_UNREAD : ROW_BG);
			g.drawBoxAlpha(left + 10, yy, width - 20, 16, bg, ROW_ALPHA);
			g.drawString(fit(g, (cs.unread ? "* " : "  ") + shortType(cs.type) + " #" + cs.id
				+ " [" + cs.status + "] " + cs.subject, width - 28), left + 16, yy + 12,
				cs.unread ? 0xF2C14E : 0xDDDDDD, 0);
			row++;
		}
		if (row == 0) {
			g.drawString("No tickets yet \u2014 choose Report a Bug, Suggestion, or Need Help?.", left + 12, top + 68, 0xB9C0CC, 0);
		}
	}

	private boolean clickHub(int mouseX, int mouseY, int top) {
		final int left = contentX();
		final int width = contentW();
		int row = 0;
		// Opens the clicked recent case with a loading message. Clicks elsewhere in the hub do
		// nothing but still count as handled.
		for (ClientSupportManager.CaseSummary cs : manager.getCases()) {
			if (row >= 6) {
				break;
			}
			int yy = top + 68 + row * 18;
			if (mouseY >= yy && mouseY <= yy + 16 && mouseX >= left + 10 && mouseX <= left + width - 10) {
				requestDetail(cs.uuid, true);
				return true;
			}
			row++;
		}
		return true;
	}

	private void openCreate(String type, String statusText) {
		// Clears every pending wait and any queued image before focusing the fresh inputs, so a
		// new compose never inherits an earlier submit's state.
		view = View.CREATE;
		createType = type;
		awaitingCreateAck = false;
		awaitingReplyAck = false;
		pendingStaffDeskOpen = false;
		awaitingCapabilitySnapshot = false;
		pendingAttachment = null;
		pendingAttachmentLabel = "";
		statusLine = statusText == null ? "" : statusText;
		logSupportCreateDiag("open-create", type, "staffDesk=" + hasEffectiveStaffDesk()
			+ " personalTools=" + staffPersonalTools);
		focusCreateOrReplyInputs();
	}

	private void openWebSupportPortal() {
		final String url = "https://game.example/support.php#support-portal";
		// The browser open is tried first. If it throws, the address is shown in the status line
		// and in chat.
		try {
			WelcomeNews.openFixed(url);
			statusLine = "Opened Web Support Portal in your browser.";
		} catch (Throwable ignored) {
			statusLine = "Visit https://game.example/support.php while logged in.";
			mc.showMessage(false, null, "@cya@Open https://game.example/support.php in your browser.",
				MessageType.GAME, 0, null);
		}
	}

	private void openCommunityLink(String url, String label) {
		try {
			WelcomeNews.openFixed(url);
			statusLine = "Opened " + label + " in your browser.";
		} catch (Throwable ignored) {
			statusLine = "Open " + url + " in your browser.";
			mc.showMessage(false, null, "@cya@" + statusLine, MessageType.GAME, 0, null);
		}
	}

	public void openUnreadReplies() {
		// The account panel is closed so both modals are never open at once. This path does not
		// arm the opening gate.
		if (mc != null && mc.accountInterface != null && mc.accountInterface.isVisible()) {
			mc.accountInterface.close();
		}
		visible = true;
		view = View.LIST;
		awaitingCreateAck = false;
		listScroll = 0;
		int unread = manager.getUnreadCount();
		// Reports the unread count the manager holds right now. The list refresh requested below
		// may change it.
		statusLine = unread > 0
			? unread + " unread staff reply(ies). Open a starred ticket."
			: "No unread replies right now.";
		recenter();
		requestList();
	}

	public void openMyTickets() {
		// Opens directly on the player's own list with all filters cleared, arming the opening
		// gate like the other entry points.
		retireOpeningTouch();
		mc.releaseFightPrepOverlaysForModal();
		blockOpeningPointerEdge = true;
		ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
		if (mc != null && mc.accountInterface != null && mc.accountInterface.isVisible()) {
			mc.accountInterface.close();
		}
		visible = true;
		setStaffQueueMode(false);
		staffPersonalTools = false;
		pendingStaffDeskOpen = false;
		awaitingCapabilitySnapshot = false;
		ticketFilter = 0;
		view = View.LIST;
		listScroll = 0;
		awaitingCreateAck = false;
		connectionState = "loading";
		statusLine = "Loading tickets...";
		recenter();
		logSupportRuntime("openMyTickets");
		requestList();
	}

	public void openMyMutes() {
		// Same opening sequence as openMyTickets, but for the mute list, which requestMutes fills.
		retireOpeningTouch();
		mc.releaseFightPrepOverlaysForModal();
		blockOpeningPointerEdge = true;
		ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
		if (mc != null && mc.accountInterface != null && mc.accountInterface.isVisible()) {
			mc.accountInterface.close();
		}
		visible = true;
		setStaffQueueMode(false);
		staffPersonalTools = false;
		pendingStaffDeskOpen = false;
		awaitingCapabilitySnapshot = false;
		view = View.MUTES;
		listScroll = 0;
		awaitingCreateAck = false;
		statusLine = "Loading mutes / appeals...";
		recenter();
		logSupportRuntime("openMyMutes");
		requestMutes();
	}

	private void drawList(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		drawBackButton(g, top, staffQueueMode ? "Desk" : "Home");
		if (staffQueueMode) {
			// The filter name shown beside the back button reflects recent mode, all types, player
			// reports or the short type name.
			String filterLabel = staffRecentMode ? "Recent 50"
				: (staffTypeFilter == null ? "Queue"
					: ("PLAYER_REPORT".equals(staffTypeFilter) ? "Player Reports"
						: shortType(staffTypeFilter)));
			g.drawString(filterLabel, left + 160, top + 13, 0xF2C14E, 0);
		}
		List<ClientSupportManager.CaseSummary> cases = visibleCases();
		final boolean staffLoading = staffQueueMode && (staffQueueLoadPending || awaitingSnapshot
			|| (connectionState != null && connectionState.equals("loading")));
		// Staff with no rows yet see a loading message instead of an empty queue until a matching
		// reply is accepted.
		if (staffLoading && staffDisplayCases.isEmpty()) {
			g.drawString("Loading staff queue from the live world...", left + 16, top + 48, 0xFFFFFF, 1);
			g.drawString("Waiting for the live desk answer \u2014 not an empty queue yet.", left + 16, top + 66, 0xB9C0CC, 0);
			return;
		}
		if (staffLoading && staffDisplayCases.size() > 0) {
			g.drawString("Refreshing this filter...", left + 160, top + 13, 0xB9C0CC, 0);
		}
		// Up to nine rows of 24 pixels. The start index is clamped so a scroll past the end still
		// shows the last row: with four cases and listScroll 10, only case index 3 is drawn.
		int idx = Math.min(listScroll, Math.max(0, cases.size() - 1));
		int row = 0;
		while (idx < cases.size() && row < 9) {
			ClientSupportManager.CaseSummary cs = cases.get(idx);
			int yy = top + 24 + row * 24;
			// Hover highlighting is turned off while a staff refresh is pending.
			boolean hover = !staffLoading && mc.mouseX >= left + 10 && mc.mouseX <= left + width - 10
				&& mc.mouseY >= yy && mc.mouseY <= yy + 20;
			g.drawBoxAlpha(left + 10, yy, width - 20, 20, hover ? ROW_HOVER : (cs.unread ? ROW_UNREAD : ROW_BG), ROW_ALPHA);
			g.drawString(fit(g, (cs.unread ? "*" : " ") + shortType(cs.type) + " #" + cs.id
				+ " [" + cs.status + "] " + cs.subject, width - 28), left + 16, yy + 14, 0xFFFFFF, 0);
			idx++;
			row++;
		}
		if (cases.isEmpty()) {
			if (staffQueueMode) {
				if (staffLoading) {
					g.drawString("Loading staff queue from the live world...", left + 16, top + 48, 0xFFFFFF, 1);
					g.drawString("Waiting for the live desk answer \u2014 not an empty queue yet.", left + 16, top + 66, 0xB9C0CC, 0);
					return;
				}
				if ("error".equals(connectionState) || "denied".equals(connectionState)
					|| "offline".equals(connectionState)) {
					String err = "error".equals(connectionState) ? "Staff queue request failed."
						: ("denied".equals(connectionState) ? "Staff desk access denied for this account."
							: "Staff queue offline \u2014 try again in a moment.");
					if (statusLine != null && statusLine.length() > 0) {
						err = fit(g, statusLine, width - 28);
					}
					g.drawString(err, left + 16, top + 48, 0xFFAAAA, 1);
					g.drawString("Try another filter, or reopen Support.", left + 16, top + 66, 0xB9C0CC, 0);
					return;
				}
				g.drawString("No open cases in this staff filter right now.", left + 16, top + 48, 0xFFFFFF, 1);
				g.drawString("Confirmed empty after a live desk response.", left + 16, top + 66, 0xB9C0CC, 0);
				return;
			}
			// An empty player list reads as loading while a request is outstanding, and as an
			// error only in the error or offline state.
			if (connectionState != null && connectionState.equals("loading")
				|| awaitingSnapshot) {
				g.drawString("Loading your tickets...", left + 16, top + 48, 0xFFFFFF, 1);
				return;
			}
			if ("error".equals(connectionState) || "offline".equals(connectionState)) {
				String err = (statusLine != null && statusLine.length() > 0)
					? fit(g, statusLine, width - 28) : "Ticket list unavailable.";
				g.drawString(err, left + 16, top + 48, 0xFFAAAA, 1);
				return;
			}
			g.drawString("You have no active tickets.", left + 16, top + 48, 0xFFFFFF, 1);
			g.drawString("Use Report a Bug, Suggestion, or Need Help? on the left to create one.", left + 16, top + 66, 0xB9C0CC, 0);
		}
	}

	private boolean clickList(int mouseX, int mouseY, int top) {
		if (clickBack(mouseX, mouseY, top)) {
			// Back from a staff list, or for any staff viewer, reopens the full desk queue.
			// Players go back to the hub.
			if (staffQueueMode || isStaffViewer()) {
				openStaffFilter(null, false, "Staff desk \u2014 " + staffRankLabel() + ".");
			} else {
				view = View.HUB;
				setStaffQueueMode(false);
				requestHub();
			}
			return true;
		}
		// Clicks are ignored while an empty staff queue is still loading, because the rows are not
		// real yet.
		if (staffQueueMode && staffQueueLoadPending && staffDisplayCases.isEmpty()) {
			return true;
		}
		final int left = contentX();
		List<ClientSupportManager.CaseSummary> cases = visibleCases();
		int idx = Math.min(listScroll, Math.max(0, cases.size() - 1));
		int row = 0;
		while (idx < cases.size() && row < 9) {
			int yy = top + 24 + row * 24;
			// Row geometry matches drawList. The right edge is not checked, so any click right of
			// the row start on a row line opens that case.
			if (mouseY >= yy && mouseY <= yy + 20 && mouseX >= left + 10) {
				requestDetail(cases.get(idx).uuid, true);
				return true;
			}
			idx++;
			row++;
		}
		return true;
	}

	private void drawMutes(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		drawBackButton(g, top, "Home");
		List<ClientSupportManager.MuteSummary> mutes = manager.getMutes();
		int idx = Math.min(listScroll, Math.max(0, mutes.size() - 1));
		int row = 0;
		while (idx < mutes.size() && row < 9) {
			ClientSupportManager.MuteSummary mute = mutes.get(idx);
			int yy = top + 24 + row * 26;
			boolean hover = mc.mouseX >= left + 10 && mc.mouseX <= left + width - 10
				&& mc.mouseY >= yy && mc.mouseY <= yy + 22;
			g.drawBoxAlpha(left + 10, yy, width - 20, 22, hover ? ROW_HOVER : ROW_BG, ROW_ALPHA);
			// A negative duration shows as Permanent. Otherwise the minutes get an "m" suffix.
			String dur = mute.durationMinutes < 0 ? "Permanent" : mute.durationMinutes + "m";
			g.drawString(fit(g, "Mute #" + mute.caseId + " [" + mute.appealStatus + "] "
				+ dur + " by " + mute.staffName, width - 28), left + 16, yy + 15, 0xFFFFFF, 0);
			idx++;
			row++;
		}
		if (mutes.isEmpty()) {
			g.drawString("You have no mute cases on this character.", left + 16, top + 48, 0xFFFFFF, 1);
			g.drawString("If you are muted, an appeal option will appear on the case.", left + 16, top + 66, 0xB9C0CC, 0);
		}
	}

	private boolean clickMutes(int mouseX, int mouseY, int top) {
		if (clickBack(mouseX, mouseY, top)) {
			view = View.HUB;
			requestHub();
			return true;
		}
		final int left = contentX();
		List<ClientSupportManager.MuteSummary> mutes = manager.getMutes();
		int idx = Math.min(listScroll, Math.max(0, mutes.size() - 1));
		int row = 0;
		while (idx < mutes.size() && row < 9) {
			int yy = top + 24 + row * 26;
			if (mouseY >= yy && mouseY <= yy + 22 && mouseX >= left + 10) {
				ClientSupportManager.MuteSummary mute = mutes.get(idx);
				// A mute without a linked case only sets a status line and opens nothing.
				if (mute.caseUuid != null && mute.caseUuid.length() > 0) {
					requestDetail(mute.caseUuid, true);
				} else {
					statusLine = "Mute case link missing.";
				}
				return true;
			}
			idx++;
			row++;
		}
		return true;
	}

	private int createDetailsBoxHeight(int top) {
		// The box stretches from its top offset down to CREATE_DETAILS_BOTTOM_PAD above the panel
		// bottom, never below 48 pixels. For example, panelH 312 with a status line gives top
		// y+47, so the box spans y+137 to y+260, a height of 123.
		final int detailsTop = top + CREATE_DETAILS_BOX_Y;
		final int bottomLimit = y + panelH - CREATE_DETAILS_BOTTOM_PAD;
		return Math.max(48, bottomLimit - detailsTop);
	}

	private void drawCreate(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		drawBackButton(g, top, "Home");
		final String heading = createScreenTitle();
		g.drawString(heading, left + 12, top + CREATE_TITLE_Y, 0xF2C14E, 1);
		final int subjectLabelY = top + CREATE_SUBJECT_LABEL_Y;
		final int subjectBoxY = top + CREATE_SUBJECT_BOX_Y;
		final int detailsLabelY = top + CREATE_DETAILS_LABEL_Y;
		final int detailsBoxY = top + CREATE_DETAILS_BOX_Y;
		final int detailsBoxH = createDetailsBoxHeight(top);
		// The counts read the live control text each frame, so the counters update while typing.
		// The text itself is drawn later by the text panel in draw().
		final String subjectText = textPanel != null ? textPanel.getControlText(subjectControl) : "";
		final String detailsText = textPanel != null ? textPanel.getControlText(bodyControl) : "";
		final int subjectLen = supportCharCount(subjectText);
		final int detailsLen = supportCharCount(detailsText);
		final boolean subjectFocused = textPanel != null && textPanel.focusOn(subjectControl);
		final boolean detailsFocused = textPanel != null && textPanel.focusOn(bodyControl);
		g.drawString("Subject:", left + 12, subjectLabelY, 0xB9C0CC, 0);
		g.drawString(subjectLen + "/" + SUBJECT_MAX, left + width - 70, subjectLabelY, 0xB9C0CC, 0);
		g.drawBoxAlpha(left + 12, subjectBoxY, width - 24, CREATE_SUBJECT_BOX_H, INPUT_BG, 230);
		g.drawBoxBorder(left + 12, width - 24, subjectBoxY, CREATE_SUBJECT_BOX_H,
			subjectFocused ? INPUT_FOCUS_BORDER : INPUT_BORDER);
		g.drawString("Details:", left + 12, detailsLabelY, 0xB9C0CC, 0);
		g.drawString(detailsLen + "/" + BODY_MAX, left + width - 70, detailsLabelY, 0xB9C0CC, 0);
		g.drawBoxAlpha(left + 12, detailsBoxY, width - 24, detailsBoxH, INPUT_BG, 230);
		g.drawBoxBorder(left + 12, width - 24, detailsBoxY, detailsBoxH,
			detailsFocused ? INPUT_FOCUS_BORDER : INPUT_BORDER);
		if (pendingAttachmentLabel != null && pendingAttachmentLabel.length() > 0) {
			g.drawString(fit(g, "Image: " + pendingAttachmentLabel, width - 24), left + 12, y + panelH - 48, 0xF2C14E, 0);
		}
		drawInsertImageButton(g);
		// The Submit box turns grey while a create acknowledgement is pending. clickCreate also
		// refuses a resubmit during that time.
		final boolean sendBusy = awaitingCreateAck;
		g.drawBoxAlpha(x + panelW - 120, y + panelH - 34, 100, 22, sendBusy ? 0x555555 : 0x3FAE55, 220);
		g.drawString("Submit", x + panelW - 90, y + panelH - 19, 0xFFFFFF, 1);
	}

	/** Header title for the ticket compose screen based on selected type. */
	private String createScreenTitle() {
		// Any type other than SUGGESTION or SUPPORT_REQUEST shows the bug title.
		if ("SUGGESTION".equals(createType)) {
			return "Suggestion";
		}
		if ("SUPPORT_REQUEST".equals(createType)) {
			return "Need Help?";
		}
		return "Report a Bug";
	}

	private boolean clickCreate(int mouseX, int mouseY, int top) {
		if (clickBack(mouseX, mouseY, top)) {
			// Leaving the compose screen drops the pending acknowledgement and any queued image.
			// The typed text stays in the panel until the next rebuild.
			view = View.HUB;
			awaitingCreateAck = false;
			pendingAttachment = null;
			pendingAttachmentLabel = "";
			return true;
		}
		if (clickInsertImageButton(mouseX, mouseY)) {
			openInsertImagePicker();
			return true;
		}
		if (mouseX >= x + panelW - 120 && mouseX <= x + panelW - 20
			&& mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12) {
			final long now = System.currentTimeMillis();
			// The submit runs only when no create is pending and at least SUBMIT_DEBOUNCE_MS has
			// passed since the last submit. A blocked click is still consumed.
			if (!awaitingCreateAck && now - lastSubmitAt >= SUBMIT_DEBOUNCE_MS) {
				String s = textPanel != null ? textPanel.getControlText(subjectControl) : "";
				String b = textPanel != null ? textPanel.getControlText(bodyControl) : "";
				final String subject = s == null ? "" : s.trim();
				final String body = b == null ? "" : b.trim();
				if (subject.length() == 0) {
					statusLine = "Enter a subject.";
					return true;
				}
				if (supportCharCount(subject) > SUBJECT_MAX) {
					statusLine = "Subject max is " + SUBJECT_MAX + " characters (" + supportCharCount(subject) + "/" + SUBJECT_MAX + ").";
					return true;
				}
				String submitDetails = body;
				// Empty details fall back to the subject, so the server always gets a non-empty
				// body. The length check then applies to that value.
				if (submitDetails.length() == 0) {
					submitDetails = subject;
				}
				if (supportCharCount(submitDetails) > BODY_MAX) {
					statusLine = "Details max is " + BODY_MAX + " characters (" + supportCharCount(submitDetails) + "/" + BODY_MAX + ").";
					return true;
				}
				lastSubmitAt = now;
				lastPollAt = now;
				awaitingCreateAck = true;
				pendingAttachmentAfterAck = pendingAttachment != null && pendingAttachment.length > 0;
				logSupportCreateDiag("submit-create", createType, "subjectLen=" + supportCharCount(subject)
					+ " bodyLen=" + supportCharCount(submitDetails) + " attach=" + pendingAttachmentAfterAck);
				// The '|' character separates subject from details in the command, so any '|' in
				// user text becomes '/'. For example: "support create BUG_REPORT Stuck/door|Cannot
				// exit native".
				send("support create " + createType + " "
					+ subject.replace('|', '/') + "|" + submitDetails.replace('|', '/') + " native");
				awaitingSnapshot = true;
				statusLine = "Creating your ticket...";
				if (textPanel != null) {
					// Focus is cleared so further keys do not change the text that was just sent.
					textPanel.setFocus(-1);
				}
			}
			return true;
		}
		final int left = contentX();
		final int width = contentW();
		final int detailsBoxY = top + CREATE_DETAILS_BOX_Y;
		final int detailsBoxH = createDetailsBoxHeight(top);
		// Clicking the subject or details box focuses it and shows the Android keyboard. Clicking
		// elsewhere removes focus.
		if (textPanel != null && mouseX >= left + 12 && mouseX <= left + width - 12
			&& mouseY >= top + CREATE_SUBJECT_BOX_Y && mouseY <= top + CREATE_SUBJECT_BOX_Y + CREATE_SUBJECT_BOX_H) {
			preferBodyField = false;
			textPanel.setFocus(subjectControl);
			requestAndroidKeyboard();
			logFocusDebug("clickCreate-subject");
			return true;
		}
		if (textPanel != null && mouseX >= left + 12 && mouseX <= left + width - 12
			&& mouseY >= detailsBoxY && mouseY <= detailsBoxY + detailsBoxH) {
			preferBodyField = true;
			textPanel.setFocus(bodyControl);
			requestAndroidKeyboard();
			logFocusDebug("clickCreate-details");
			return true;
		}
		if (textPanel != null) {
			textPanel.setFocus(-1);
			logFocusDebug("clickCreate-clear");
		}
		return true;
	}

	private void drawReport(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		drawBackButton(g, top, "Home");
		g.drawString("Report a Player", left + 12, top + 24, 0xFFFFFF, 1);
		g.drawString("Player name:", left + 12, top + 42, 0xB9C0CC, 0);
		final boolean nameFocused = textPanel != null && textPanel.focusOn(subjectControl);
		g.drawBoxAlpha(left + 12, top + 52, width - 24, 20, INPUT_BG, 230);
		g.drawBoxBorder(left + 12, width - 24, top + 52, 20, nameFocused ? INPUT_FOCUS_BORDER : INPUT_BORDER);
		// The labels and codes arrays are parallel, and clickReport repeats the codes array and
		// the same 18-pixel row spacing.
		String[] reasons = { "Language", "Spam / Ads", "Cheating", "Other" };
		int[] codes = { 1, 7, 4, 6 };
		int ry = top + 78;
		for (int i = 0; i < reasons.length; i++) {
			boolean selected = reportReason == codes[i];
			int bg = selected ? 0xA31616 : ROW_BG;
			g.drawBoxAlpha(left + 12, ry, width - 24, 16, bg, 200);
			g.drawString(reasons[i], left + 20, ry + 12, 0xFFFFFF, 0);
			ry += 18;
		}
		String guidance = "Other: include evidence staff can verify.";
		if (reportReason == 1) {
			guidance = "Language: include exact words when possible.";
		} else if (reportReason == 7) {
			guidance = "Spam/Ads: note where it appeared.";
		} else if (reportReason == 4) {
			guidance = "Cheating: describe what looked automated.";
		}
		g.drawString(fit(g, guidance, width - 24), left + 12, top + 161, 0xB9C0CC, 0);
		final String details = textPanel != null ? textPanel.getControlText(bodyControl) : "";
		final int detailsLen = supportCharCount(details);
		final boolean detailsFocused = textPanel != null && textPanel.focusOn(bodyControl);
		g.drawString("Details:", left + 12, top + 175, 0xB9C0CC, 0);
		g.drawString(detailsLen + "/" + BODY_MAX, left + width - 70, top + 175, 0xB9C0CC, 0);
		final int detailsY = top + 180;
		// The details box fills down to 42 pixels above the panel bottom, at least 36 pixels tall.
		// layoutInputs and clickReport use the same formula.
		final int detailsHeight = Math.max(36, y + panelH - 42 - detailsY);
		g.drawBoxAlpha(left + 12, detailsY, width - 24, detailsHeight, INPUT_BG, 230);
		g.drawBoxBorder(left + 12, width - 24, detailsY, detailsHeight, detailsFocused ? INPUT_FOCUS_BORDER : INPUT_BORDER);
		final boolean sendBusy = awaitingCreateAck;
		g.drawBoxAlpha(x + panelW - 140, y + panelH - 34, 120, 22, sendBusy ? 0x555555 : 0xA31616, 220);
		g.drawString("Submit Report", x + panelW - 128, y + panelH - 19, 0xFFFFFF, 1);
	}

	private String reportReasonLabel(int reason) {
		// Codes outside the four offered choices get a generic label.
		if (reason == 1) {
			return "Language";
		}
		if (reason == 7) {
			return "Spam / Advertising";
		}
		if (reason == 4) {
			return "Cheating / Botting";
		}
		if (reason == 6) {
			return "Other / Staff Impersonation";
		}
		return "Rule Breaking";
	}

	private boolean clickReport(int mouseX, int mouseY, int top) {
		if (clickBack(mouseX, mouseY, top)) {
			view = View.HUB;
			return true;
		}
		final int left = contentX();
		final int width = contentW();
		int ry = top + 78;
		// Picks the reason whose 16-pixel row contains the click, using the same four codes as
		// drawReport.
		int[] codes = { 1, 7, 4, 6 };
		for (int i = 0; i < 4; i++) {
			if (mouseY >= ry && mouseY <= ry + 16 && mouseX >= left + 12) {
				reportReason = codes[i];
				return true;
			}
			ry += 18;
		}
		if (textPanel != null && mouseX >= left + 12 && mouseX <= left + width - 12
			&& mouseY >= top + 52 && mouseY <= top + 72) {
			preferBodyField = false;
			textPanel.setFocus(subjectControl);
			requestAndroidKeyboard();
			return true;
		}
		final int detailsY = top + 180;
		final int detailsHeight = Math.max(36, y + panelH - 42 - detailsY);
		if (textPanel != null && mouseX >= left + 12 && mouseX <= left + width - 12
			&& mouseY >= detailsY && mouseY <= detailsY + detailsHeight) {
			preferBodyField = true;
			textPanel.setFocus(bodyControl);
			requestAndroidKeyboard();
			return true;
		}
		if (mouseX >= x + panelW - 140 && mouseX <= x + panelW - 20
			&& mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12) {
			final long now = System.currentTimeMillis();
			if (!awaitingCreateAck && now - lastSubmitAt >= SUBMIT_DEBOUNCE_MS) {
				// The subject control holds the target player name in this view.
				String nm = textPanel != null ? textPanel.getControlText(subjectControl) : reportName;
				final String targetName = nm == null ? "" : nm.trim();
				if (targetName.length() == 0) {
					statusLine = "Enter the player name to report.";
					return true;
				}
				try {
					ORSCharacter self = mc.getLocalPlayer();
					// A name matching the player's own account name, ignoring case, is refused.
					// Lookup errors skip this check.
					if (self != null && self.accountName != null
						&& targetName.equalsIgnoreCase(self.accountName.trim())) {
						statusLine = "You cannot report yourself.";
						return true;
					}
				} catch (Throwable ignored) {
				}
				String dt = textPanel != null ? textPanel.getControlText(bodyControl) : "";
				final String details = dt == null ? "" : dt.trim();
				if (details.length() == 0) {
					statusLine = "Enter report details (up to " + BODY_MAX + " characters).";
					return true;
				}
				if (reportReason <= 0) {
					statusLine = "Select a report reason.";
					return true;
				}
				if (supportCharCount(details) > BODY_MAX) {
					statusLine = "Details max is " + BODY_MAX + " characters (" + supportCharCount(details) + "/" + BODY_MAX + ").";
					return true;
				}
				final String reasonLabel = reportReasonLabel(reportReason);
				// For example, target Player1 with reason 4 gives the subject "Player Report:
				// Player1 (Cheating / Botting)". If that is too long, the shorter "Report: name"
				// form is used, cut to SUBJECT_MAX characters.
				String subject = "Player Report: " + targetName + " (" + reasonLabel + ")";
				if (supportCharCount(subject) > SUBJECT_MAX) {
					String shortSub = "Report: " + targetName;
					if (shortSub.length() > SUBJECT_MAX) {
						shortSub = shortSub.substring(0, SUBJECT_MAX);
					}
					subject = shortSub;
				}
				// The details carry the target and reason as prefixed fields joined by '|', so the
				// final length check covers the prefixes as well as the user's text.
				String detailsLine = "target:" + targetName.replace('|', '/')
					+ "|reason:" + reasonLabel
					+ "|details:" + details.replace('|', '/');
				if (supportCharCount(detailsLine) > BODY_MAX) {
					statusLine = "Details too long with reason prefix. Shorten details.";
					return true;
				}
				lastSubmitAt = now;
				lastPollAt = now;
				awaitingCreateAck = true;
				// Reports never offer an image upload, so this flag is always false for them.
				pendingAttachmentAfterAck = false;
				awaitingSnapshot = true;
				statusLine = "Submitting your report...";
				logSupportCreateDiag("submit-create", "PLAYER_REPORT", "subjectLen=" + supportCharCount(subject)
					+ " bodyLen=" + supportCharCount(detailsLine) + " reason=" + reportReason);
				send("support create PLAYER_REPORT "
					+ subject.replace('|', '/') + "|" + detailsLine + " native");
				if (textPanel != null) {
					textPanel.setFocus(-1);
				}
			}
			return true;
		}
		if (textPanel != null) {
			// Any other click inside the report view goes to the text panel for cursor handling.
			textPanel.handleMouse(mouseX, mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
		}
		return true;
	}

	private void drawDetail(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		drawBackButton(g, top, staffQueueMode ? "Queue" : "My Tickets");
		final String header = shortType(manager.getDetailType()) + " #" + manager.getDetailId()
			+ "  [" + manager.getDetailStatus() + "]";
		g.drawBoxAlpha(left + 12, top + 23, width - 24, 18, 0x2A3148, 230);
		g.drawString(fit(g, header, width - 36), left + 20, top + 36, 0xF2C14E, 1);

		// The appeal status line appears only when the case has one, and pushes the subject and
		// conversation down 16 pixels.
		int y2 = top + 56;
		if (manager.getDetailAppealStatus() != null && manager.getDetailAppealStatus().length() > 0) {
			g.drawString(fit(g, "Appeal: " + manager.getDetailAppealStatus(), width - 24),
				left + 12, y2, 0x87CEEB, 0);
			y2 += 16;
		}

		final int subjectLabelY = y2;
		final int subjectY = subjectLabelY + 8;
		g.drawString("Subject", left + 12, subjectLabelY, 0xB9C0CC, 0);
		g.drawBoxAlpha(left + 12, subjectY, width - 24, 28, INPUT_BG, 235);
		g.drawBoxBorder(left + 12, width - 24, subjectY, 28, INPUT_BORDER);
		drawWrapped(g, manager.getDetailSubject(), left + 20, subjectY + 12,
			width - 40, 0xFFFFFF, 0, 2, 12);

		final int conversationLabelY = subjectY + 38;
		g.drawString("Conversation", left + 12, conversationLabelY, 0xB9C0CC, 0);
		final int listY = conversationLabelY + 10;
		// The conversation box fills down to 46 pixels above the panel bottom, at least 72 pixels
		// tall. The bottom 14 pixels are kept for the scroll hint.
		final int listH = Math.max(72, y + panelH - 46 - listY);
		g.drawBoxAlpha(left + 12, listY, width - 24, listH, INPUT_BG, 220);
		g.drawBoxBorder(left + 12, width - 24, listY, listH, 0x4A433A);

		List<ClientSupportManager.CaseMessageView> messages = manager.getDetailMessages();
		final int msgPad = 6;
		final int headerHeight = 11;
		final int msgGap = 6;
		final int lineHeight = 13;
		int msgW = width - 48;
		int contentStartY = listY + 5;
		int viewBottomY = listY + listH - 14;
		int viewHeight = Math.max(0, viewBottomY - contentStartY);
		int totalHeight = 0;
		// First pass: total content height. Each block is header, padding, gap, body lines and
		// padding, plus an 8-pixel gap. For example, a two-line message is 11+6+6+26+6 = 55
		// pixels, 63 including the gap.
		for (int i = 0; i < messages.size(); i++) {
			ClientSupportManager.CaseMessageView msg = messages.get(i);
			String bodyText = msg.body != null ? msg.body : "";
			int bodyLines = Math.max(1, countWrappedLines(g, bodyText, msgW, 0));
			int blockH = messageBlockHeight(msgPad, headerHeight, msgGap, bodyLines, lineHeight);
			totalHeight += blockH + 8;
		}
		int maxScroll = Math.max(0, totalHeight - viewHeight);
		// Pinning jumps to the bottom once, then stops, so later scrolling by the reader is kept.
		if (detailPinToLatest) {
			detailScroll = maxScroll;
			detailPinToLatest = false;
		} else if (detailScroll > maxScroll) {
			detailScroll = maxScroll;
		}
		int messageY = contentStartY - detailScroll;
		for (int i = 0; i < messages.size(); i++) {
			ClientSupportManager.CaseMessageView msg = messages.get(i);
			String bodyText = msg.body != null ? msg.body : "";
			int bodyLines = Math.max(1, countWrappedLines(g, bodyText, msgW, 0));
			int blockH = messageBlockHeight(msgPad, headerHeight, msgGap, bodyLines, lineHeight);
			int blockTop = messageY;
			int blockBottom = messageY + blockH;
			boolean staffMsg = "STAFF".equals(msg.senderType);
			boolean noteMsg = msg.senderName != null && msg.senderName.startsWith("[Note]");
			// Second pass: only blocks that overlap the view are drawn. Their backgrounds are cut
			// at the view edges, and body lines outside it are skipped.
			if (blockBottom > contentStartY && blockTop < viewBottomY) {
				int visibleTop = Math.max(blockTop, contentStartY);
				int visibleBottom = Math.min(blockBottom, viewBottomY);
				if (visibleBottom > visibleTop) {
					final int bg = noteMsg ? 0x1A2430 : (staffMsg ? 0x17291B : 0x211C17);
					g.drawBoxAlpha(left + 18, visibleTop, width - 36, visibleBottom - visibleTop, bg, 215);
				}
				// The header is drawn 17 pixels into the block and only when its baseline lies
				// inside the view. The body starts 36 pixels in.
				final int headerY = messageY + 17;
				if (headerY >= contentStartY && headerY <= viewBottomY) {
					String who = conversationWhoLabel(msg, staffMsg, noteMsg);
					int whoColor = noteMsg ? 0x87CEEB : (staffMsg ? 0x7CFC00 : 0xF2C14E);
					g.drawString(fit(g, who, msgW), left + 24, headerY, whoColor, 1);
				}
				final int displayBodyY = messageY + 36;
				int bodyColor = staffMsg ? 0xC8F5C8 : 0xDDDDDD;
				if (noteMsg) {
					bodyColor = 0xC5D6E8;
				}
				drawWrappedClipped(g, bodyText, left + 24, displayBodyY, msgW,
					bodyColor, 0, lineHeight, contentStartY, viewBottomY);
			}
			messageY += blockH + 8;
		}
		if (messages.isEmpty()) {
			g.drawString("No messages yet.", left + 24, subjectY + 70, 0xB9C0CC, 0);
		} else if (maxScroll > 0) {
			// The hint shows only when the content overflows. It names the end when scrolled fully
			// down.
			String hint = detailScroll >= maxScroll
				? "(end of conversation)"
				: (messages.size() > 1 ? "Scroll for more messages" : "Scroll for full message");
			g.drawString(hint, left + 20, listY + listH - 4, 0x7A8070, 0);
		}

		if (staffQueueMode && isStaffViewer()) {
			final int claimW = 58;
			final int replyW = 58;
			final int noteW = 54;
			final int resolveW = 66;
			final int deleteW = 66;
			final int gap = 6;
			// The x position moves past each button slot even when the button is hidden, so the
			// hit ranges in clickDetail stay fixed: claim 12-70, reply 76-134, note 140-194,
			// resolve 200-266, delete 272-338.
			int sx = left + 12;
			int sy = y + panelH - 34;
			if (canStaffClaimCase()) {
				g.drawBoxAlpha(sx, sy, claimW, 22, 0x765321, 220);
				g.drawString("Claim", sx + 11, y + panelH - 19, 0xFFFFFF, 1);
			}
			sx += claimW + gap;
			if (canStaffReplyOrNote()) {
				g.drawBoxAlpha(sx, sy, replyW, 22, 0x5876B8, 220);
				g.drawString("Reply", sx + 11, y + panelH - 19, 0xFFFFFF, 1);
			}
			sx += replyW + gap;
			if (canStaffReplyOrNote()) {
				g.drawBoxAlpha(sx, sy, noteW, 22, 0x42586A, 220);
				g.drawString("Note", sx + 11, y + panelH - 19, 0xFFFFFF, 1);
			}
			sx += noteW + gap;
			if (canStaffResolveCase()) {
				g.drawBoxAlpha(sx, sy, resolveW, 22, 0x3FAE55, 220);
				g.drawString("Resolve", sx + 9, y + panelH - 19, 0xFFFFFF, 1);
			}
			sx += resolveW + gap;
			if (canDeleteStaffCase()) {
				// Inside the confirm window the Delete button turns into Confirm.
				boolean confirming = System.currentTimeMillis() < deleteConfirmUntil;
				g.drawBoxAlpha(sx, sy, deleteW, 22, confirming ? 0x9B332C : 0x7A2525, 230);
				g.drawString(confirming ? "Confirm" : "Delete", sx + (confirming ? 6 : 8), y + panelH - 19, 0xFFFFFF, 1);
			}
		} else {
			g.drawBoxAlpha(left + 12, y + panelH - 34, 90, 22, 0x5876B8, 220);
			g.drawString("Reply", left + 38, y + panelH - 19, 0xFFFFFF, 1);
			// Players see Appeal Mute only on mute cases whose appeal status is NONE or empty.
			if ("MUTE_APPEAL".equals(manager.getDetailType())
				&& ("NONE".equals(manager.getDetailAppealStatus())
					|| manager.getDetailAppealStatus().length() == 0)) {
				g.drawBoxAlpha(left + 112, y + panelH - 34, 110, 22, 0x3FAE55, 220);
				g.drawString("Appeal Mute", left + 124, y + panelH - 19, 0xFFFFFF, 1);
			}
		}
	}

	private boolean clickDetail(int mouseX, int mouseY, int top) {
		final int left = contentX();
		if (clickBack(mouseX, mouseY, top)) {
			// Back refreshes whichever list the case came from: the appeals or general staff
			// queue, or the player's own tickets.
			view = View.LIST;
			if (staffQueueMode) {
				if ("MUTE_APPEAL".equals(staffTypeFilter)
					|| "BAN_APPEAL".equals(staffTypeFilter)) {
					requestStaffAppealsQueue();
				} else {
					requestStaffQueue();
				}
			} else {
				requestList();
			}
			return true;
		}
		// Staff buttons share one row 34 pixels above the panel bottom. Each action checks its
		// capability again so a hidden button's area cannot be used.
		if (staffQueueMode && isStaffViewer() && mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12) {
			if (mouseX >= left + 12 && mouseX <= left + 70) {
				if (!canStaffClaimCase()) {
					statusLine = "ACCESS DENIED: Claim requires the Support Assign capability.";
					return true;
				}
				send("support claim " + selectedUuid + " native");
				awaitingSnapshot = true;
				// The success text is stored now and shown by applyServerMessage when the detail
				// snapshot confirms the action.
				pendingStaffActionResult = "Successfully assigned Case #" + manager.getDetailId();
				statusLine = "Claiming case...";
				return true;
			}
			if (mouseX >= left + 76 && mouseX <= left + 134) {
				if (!canStaffReplyOrNote()) {
					statusLine = "ACCESS DENIED: Reply requires the Support Reply capability.";
					return true;
				}
				staffReplyMode = true;
				staffNoteMode = false;
				pendingStaffActionResult = "Successfully sent staff reply";
				openReply("Staff reply to player (public). Desk stays open after send.");
				return true;
			}
			if (mouseX >= left + 140 && mouseX <= left + 194) {
				if (!canStaffReplyOrNote()) {
					statusLine = "ACCESS DENIED: Notes require the Support Reply capability.";
					return true;
				}
				staffReplyMode = true;
				staffNoteMode = true;
				pendingStaffActionResult = "Successfully added internal note";
				openReply("Internal staff note \u2014 players never see this.");
				return true;
			}
			if (mouseX >= left + 200 && mouseX <= left + 266) {
				if (!canStaffResolveCase()) {
					statusLine = "ACCESS DENIED: Resolve requires the Support Resolve capability.";
					return true;
				}
				send("support resolve " + selectedUuid + " native");
				awaitingSnapshot = true;
				pendingStaffActionResult = "Successfully resolved Case #" + manager.getDetailId();
				statusLine = "Resolving case...";
				return true;
			}
			if (mouseX >= left + 272 && mouseX <= left + 338) {
				if (!canDeleteStaffCase()) {
					statusLine = "ACCESS DENIED: Delete is reserved for Admin/Owner.";
					return true;
				}
				long now = System.currentTimeMillis();
				// The first click arms a five-second confirm window. A second click within it
				// sends the delete and returns to the list, marking a queue load as pending.
				if (now < deleteConfirmUntil) {
					deleteConfirmUntil = 0L;
					send("support delete " + selectedUuid + " native");
					awaitingSnapshot = true;
					pendingStaffActionResult = "Deleted Case #" + manager.getDetailId();
					statusLine = "Deleting case...";
					view = View.LIST;
					staffQueueLoadPending = true;
				} else {
					deleteConfirmUntil = now + DELETE_CONFIRM_MS;
					statusLine = "Click Delete again within 5 seconds to confirm.";
				}
				return true;
			}
		}
		// The player Reply button covers 90 pixels from left+12, matching drawDetail.
		if (!staffQueueMode && mouseX >= left + 12 && mouseX <= left + 102
			&& mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12) {
			staffReplyMode = false;
			staffNoteMode = false;
			openReply("Type your reply. Attach a screenshot below if needed.");
			return true;
		}
		if (!staffQueueMode && "MUTE_APPEAL".equals(manager.getDetailType())
			&& mouseX >= left + 112 && mouseX <= left + 222
			&& mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12) {
			// MUTE_APPEAL here makes the next Send in clickReply go out as an appeal command.
			createType = "MUTE_APPEAL";
			staffReplyMode = false;
			staffNoteMode = false;
			openReply("Enter your mute appeal explanation, then submit.");
			return true;
		}
		return true;
	}

	private void openReply(String statusText) {
		view = View.REPLY;
		awaitingCreateAck = false;
		pendingAttachment = null;
		pendingAttachmentLabel = "";
		// A null text falls back to the default prompt. Focusing rebuilds the inputs, so any
		// earlier reply draft is cleared.
		statusLine = statusText == null ? "Type your reply to staff." : statusText;
		focusCreateOrReplyInputs();
	}

	private void drawReply(MudClientGraphics g, int top) {
		final int left = contentX();
		final int width = contentW();
		drawBackButton(g, top, "Back");
		final String body = textPanel != null ? textPanel.getControlText(bodyControl) : "";
		final int bodyLen = supportCharCount(body);
		final boolean bodyFocused = textPanel != null && textPanel.focusOn(bodyControl);
		g.drawString("Message:", left + 12, top + 28, 0xB9C0CC, 0);
		g.drawString(bodyLen + "/" + BODY_MAX, left + width - 70, top + 28, 0xB9C0CC, 0);
		// The 78-pixel message box lines up with the body control placed by layoutInputs at
		// top+79, the box's vertical midpoint.
		g.drawBoxAlpha(left + 12, top + 40, width - 24, 78, INPUT_BG, 230);
		g.drawBoxBorder(left + 12, width - 24, top + 40, 78, bodyFocused ? INPUT_FOCUS_BORDER : INPUT_BORDER);
		g.drawString("Attachment for this ticket:", left + 12, top + 130, 0xB9C0CC, 0);
		if (pendingAttachmentLabel != null && pendingAttachmentLabel.length() > 0) {
			g.drawString(fit(g, pendingAttachmentLabel, width - 24), left + 12, top + 144, 0xF2C14E, 0);
		} else {
			g.drawString("None yet \u2014 capture, paste, or choose a file.", left + 12, top + 144, 0x888888, 0);
		}
		g.drawBoxAlpha(left + 12, y + panelH - 60, 110, 20, 0x765321, 220);
		g.drawString("Capture", left + 40, y + panelH - 46, 0xFFFFFF, 0);
		g.drawBoxAlpha(left + 132, y + panelH - 60, 110, 20, 0x765321, 220);
		g.drawString("Paste", left + 168, y + panelH - 46, 0xFFFFFF, 0);
		drawInsertImageButton(g);
		// Send turns grey while either a create or a reply acknowledgement is pending.
		final boolean sendBusy = awaitingCreateAck || awaitingReplyAck;
		g.drawBoxAlpha(x + panelW - 120, y + panelH - 34, 100, 22, sendBusy ? 0x555555 : 0x3FAE55, 220);
		g.drawString("Send", x + panelW - 88, y + panelH - 19, 0xFFFFFF, 1);
	}

	private boolean clickReply(int mouseX, int mouseY, int top) {
		final int left = contentX();
		final int width = contentW();
		if (clickBack(mouseX, mouseY, top)) {
			// Back returns to the case and drops any queued image. The typed text stays in the
			// body control.
			view = View.DETAIL;
			pendingAttachment = null;
			pendingAttachmentLabel = "";
			return true;
		}
		if (mouseY >= y + panelH - 60 && mouseY <= y + panelH - 40) {
			if (mouseX >= left + 12 && mouseX <= left + 122) {
				attachCaptureFromGame();
				return true;
			}
			if (mouseX >= left + 132 && mouseX <= left + 242) {
				attachFromClipboardImage();
				return true;
			}
		}
		if (clickInsertImageButton(mouseX, mouseY)) {
			openInsertImagePicker();
			return true;
		}
		if (textPanel != null && mouseX >= left + 12 && mouseX <= left + width - 12
			&& mouseY >= top + 40 && mouseY <= top + 118) {
			preferBodyField = true;
			textPanel.setFocus(bodyControl);
			requestAndroidKeyboard();
			return true;
		}
		if (mouseX >= x + panelW - 120 && mouseX <= x + panelW - 20
			&& mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12) {
			final long now = System.currentTimeMillis();
			// The same pending-ack and debounce gate as create. The body must be non-empty and
			// within BODY_MAX after trimming.
			if (!awaitingCreateAck && !awaitingReplyAck && now - lastSubmitAt >= SUBMIT_DEBOUNCE_MS) {
				String bodyText = textPanel != null ? textPanel.getControlText(bodyControl) : "";
				String b = bodyText == null ? "" : bodyText.trim();
				if (b.length() == 0) {
					statusLine = "Enter a message.";
					return true;
				}
				if (supportCharCount(b) > BODY_MAX) {
					statusLine = "Message max is " + BODY_MAX + " characters (" + supportCharCount(b) + "/" + BODY_MAX + ").";
					return true;
				}
				lastSubmitAt = now;
				lastPollAt = now;
				boolean appealReply = false;
				// Staff in queue mode send a note or staff reply. Mute cases send an appeal when
				// none is filed yet or when the Appeal button set MUTE_APPEAL. Everything else is
				// a plain reply. For example: "support note <uuid> text native".
				if (staffReplyMode && staffQueueMode) {
					if (staffNoteMode) {
						send("support note " + selectedUuid + " " + b + " native");
					} else {
						send("support staffreply " + selectedUuid + " " + b + " native");
					}
				} else if ("MUTE_APPEAL".equals(createType)
					|| "MUTE_APPEAL".equals(manager.getDetailType())) {
					if ("NONE".equals(manager.getDetailAppealStatus())
						|| manager.getDetailAppealStatus().length() == 0
						|| "MUTE_APPEAL".equals(createType)) {
						send("support appeal " + selectedUuid + " " + b + " native");
						appealReply = true;
					} else {
						send("support reply " + selectedUuid + " " + b + " native");
					}
				} else {
					send("support reply " + selectedUuid + " " + b + " native");
				}
				awaitingSnapshot = true;
				statusLine = "Sending...";
				final boolean attachmentQueued = pendingAttachment != null && pendingAttachment.length > 0;
				// An appeal waits like a create, for the success popup. A plain reply waits only
				// when an image needs the upload page, and otherwise clears the image right away.
				if (appealReply) {
					awaitingCreateAck = true;
					pendingAttachmentAfterAck = attachmentQueued;
					awaitingReplyAck = false;
				} else {
					awaitingReplyAck = attachmentQueued;
					if (!attachmentQueued) {
						pendingAttachment = null;
						pendingAttachmentLabel = "";
					}
				}
				// After a plain player reply, createType returns to its default so the appeal path
				// is not taken again by accident.
				if (!staffReplyMode && !appealReply) {
					createType = "BUG_REPORT";
				}
				staffNoteMode = false;
			}
			return true;
		}
		if (textPanel != null) {
			textPanel.handleMouse(mouseX, mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
		}
		return true;
	}

	private void attachCaptureFromGame() {
		try {
			if (mc.getSurface() == null || mc.getSurface().pixelData == null) {
				statusLine = "Framebuffer unavailable.";
				return;
			}
			// Encodes the current surface pixels, using the surface's width2 and the game height,
			// into GIF bytes.
			byte[] gif = EvidenceGif.frame(mc.getSurface().pixelData, mc.getSurface().width2, mc.getGameHeight());
			if (gif == null || gif.length == 0) {
				statusLine = "Could not capture screenshot.";
				return;
			}
			// The label shows the size in whole kilobytes, rounded down, so a 900-byte image shows
			// 0 KB.
			setPendingAttachment(gif, "Captured game frame (" + (gif.length / 1024) + " KB)");
		} catch (Exception e) {
			statusLine = "Screenshot capture failed.";
		}
	}

	private void attachFromClipboardImage() {
		try {
			// Any failure, including no AWT on the client, ends in a status message instead of an
			// exception.
			Object image = readClipboardImage();
			if (image == null) {
				statusLine = "No image on clipboard. Copy a screenshot, then Paste.";
				return;
			}
			byte[] gif = encodeImageObjectToGif(image);
			if (gif == null || gif.length == 0) {
				statusLine = "Clipboard image could not be read.";
				return;
			}
			setPendingAttachment(gif, "Pasted image (" + (gif.length / 1024) + " KB)");
		} catch (Throwable ignored) {
			statusLine = "Paste image is not available on this client.";
		}
	}

	private void drawInsertImageButton(MudClientGraphics g) {
		// The Insert Image box sits left of Submit or Send. clickInsertImageButton must use the
		// same rectangle.
		g.drawBoxAlpha(x + panelW - 250, y + panelH - 34, 120, 22, 0x765321, 220);
		g.drawString("Insert Image", x + panelW - 242, y + panelH - 19, 0xFFFFFF, 0);
	}

	private boolean clickInsertImageButton(int mouseX, int mouseY) {
		return mouseX >= x + panelW - 250 && mouseX <= x + panelW - 130
			&& mouseY >= y + panelH - 34 && mouseY <= y + panelH - 12;
	}

	private void openInsertImagePicker() {
		statusLine = "Opening image picker...";
		// A client without a port reports that the picker is unavailable. Otherwise the callbacks
		// below update the status line, whenever the picker finishes.
		if (mudclient.clientPort == null) {
			statusLine = "Image picker is not available on this client.";
			return;
		}
		mudclient.clientPort.pickSupportImage(new ClientPort.SupportImageCallback() {
			@Override
			public void onImageReady(byte[] gif, String label) {
				// A picked image replaces any earlier attachment.
				setPendingAttachment(gif, label);
			}

			@Override
			public void onCancelled() {
				statusLine = "Image insert cancelled.";
			}

			@Override
			public void onFailed(String message) {
				statusLine = (message != null && message.length() > 0)
					? message : "Image picker is not available on this client.";
			}
		});
	}

	private void setPendingAttachment(byte[] gif, String label) {
		// A null label is shown as "Attachment ready". Every attachment path ends here, so the
		// status line always confirms the image.
		pendingAttachment = gif;
		pendingAttachmentLabel = label == null ? "Attachment ready" : label;
		statusLine = "Image ready: " + pendingAttachmentLabel;
	}

	private void openCaseUploadPage() {
		// Links to the selected case when there is one, otherwise to the portal. If the browser
		// cannot be opened, the address is posted to chat.
		final String uuid = selectedUuid != null ? selectedUuid.trim() : "";
		String url;
		if (uuid.length() > 0) {
			url = "https://game.example/support.php?case_uuid=" + uuid;
		} else {
			url = "https://game.example/support.php#support-portal";
		}
		try {
			WelcomeNews.openFixed(url);
		} catch (Throwable ignored) {
			mc.showMessage(false, null, "@cya@Open " + url + " to upload your screenshot.",
				MessageType.GAME, 0, null);
		}
	}

	/** @return java.awt.Image from the system clipboard, or null. */
	private static Object readClipboardImage() {
		// Reflection keeps this class free of a compile-time java.awt dependency. Any failure,
		// including missing classes or an empty clipboard, returns null.
		try {
			Class<?> toolkitClass = Class.forName("java.awt.Toolkit");
			Object toolkit = toolkitClass.getMethod("getDefaultToolkit").invoke(null);
			Object clipboard = toolkitClass.getMethod("getSystemClipboard").invoke(toolkit);
			Object transferable = clipboard.getClass().getMethod("getContents", Object.class)
				.invoke(clipboard, new Object[] { null });
			if (transferable == null) {
				return null;
			}
			Class<?> flavorClass = Class.forName("java.awt.datatransfer.DataFlavor");
			Object imageFlavor = flavorClass.getField("imageFlavor").get(null);
			Boolean supported = (Boolean) transferable.getClass()
				.getMethod("isDataFlavorSupported", flavorClass).invoke(transferable, new Object[] { imageFlavor });
			if (supported == null || !supported.booleanValue()) {
				return null;
			}
			return transferable.getClass().getMethod("getTransferData", flavorClass)
				.invoke(transferable, new Object[] { imageFlavor });
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** Encodes an image object that offers getRGB into a GIF frame using reflection. */
	private static byte[] encodeImageObjectToGif(Object image) {
		// Only objects with no-argument getWidth and getHeight and the seven-argument getRGB work.
		// Anything else, or a non-positive size, returns null.
		try {
			int width = ((Integer) image.getClass().getMethod("getWidth").invoke(image)).intValue();
			int height = ((Integer) image.getClass().getMethod("getHeight").invoke(image)).intValue();
			if (width <= 0 || height <= 0) {
				return null;
			}
			int[] pixels = new int[width * height];
			Method getRgb = image.getClass().getMethod("getRGB", Integer.TYPE, Integer.TYPE,
				Integer.TYPE, Integer.TYPE, pixels.getClass(), Integer.TYPE, Integer.TYPE);
			// Reads every pixel into one array with the row stride equal to the width, then
			// encodes the array as one GIF frame.
			getRgb.invoke(image, new Object[] {
				Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(width), Integer.valueOf(height),
				pixels, Integer.valueOf(0), Integer.valueOf(width)
			});
			return EvidenceGif.frame(pixels, width, height);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private void requestHub() {
		// Each request helper marks a wait and restarts the poll timer, so tickWhileOpen does not
		// send a duplicate before the reply arrives.
		send("support native");
		awaitingSnapshot = true;
		lastPollAt = System.currentTimeMillis();
	}

	private void requestList() {
		send("support list native");
		awaitingSnapshot = true;
		lastPollAt = System.currentTimeMillis();
	}

	private void requestMutes() {
		send("support mutes native");
		awaitingSnapshot = true;
		lastPollAt = System.currentTimeMillis();
	}

	private void send(String command) {
		try {
			// For logging only, the type is taken from the word after "support create". For
			// example, "support create BUG_REPORT a|b native" logs BUG_REPORT.
			if (command != null && command.startsWith("support create")) {
				String type = createType;
				int typeStart = command.indexOf(' ', "support create".length());
				if (typeStart > 0) {
					int typeEnd = command.indexOf(' ', typeStart + 1);
					type = typeEnd > typeStart ? command.substring(typeStart + 1, typeEnd) : command.substring(typeStart + 1);
				}
				logSupportCreateDiag("command-send", type, "cmdLen=" + command.length());
			}
			mc.sendCommandString(command);
		} catch (Throwable t) {
			logSupportCreateDiag("command-send-fail", createType, t.getClass().getSimpleName());
			// Only failed create commands reset the UI. Other failed sends simply leave their wait
			// to time out in tickWhileOpen.
			if (command != null && command.startsWith("support create")) {
				awaitingCreateAck = false;
				awaitingSnapshot = false;
				connectionState = "error";
				statusLine = "Could not send support command. Try again.";
			}
		}
	}

	private void logSupportCreateDiag(String step, String type, String detail) {
		// Logs one create-flow line with the current view and wait flags, to the client logger and
		// to stdout. Errors are swallowed.
		try {
			String line = "[SupportCreate] " + step
				+ " type=" + (type != null ? type : "-")
				+ " view=" + view
				+ " awaitingAck=" + awaitingCreateAck
				+ " pendingDesk=" + pendingStaffDeskOpen
				+ " awaitingCaps=" + awaitingCapabilitySnapshot
				+ " staffQueue=" + staffQueueMode
				+ ((detail != null && detail.length() > 0) ? (" " + detail) : "");
			AlreDorClientLogger.info(line);
			System.out.println(line);
		} catch (Throwable ignored) {
		}
	}

	private static String safeDiagToken(String text) {
		if (text == null || text.length() == 0) {
			return "-";
		}
		String t = text.trim();
		// Values over 48 characters, or containing the marker checked here, are replaced with
		// "redacted". Newlines become spaces and '%' becomes '/'.
		if (t.length() > 48 || t.indexOf("rsc1.") >= 0) {
			return "redacted";
		}
		return t.replace('\n', ' ').replace('%', '/');
	}

	/** Recreates the text panel with empty subject and body fields. */
	private void rebuildInputs() {
		// Both entries are created at 0,0 and only placed by layoutInputs, which must run before
		// the panel draws.
		textPanel = new Panel(mc.getSurface(), 4);
		subjectControl = textPanel.addLeftTextEntry(0, 0, contentW() - 40, 18, 0, SUBJECT_MAX, false, true);
		bodyControl = textPanel.addLeftTextEntry(0, 0, contentW() - 40, 18, 0, BODY_MAX, false, true);
		textPanel.setText(subjectControl, "");
		textPanel.setText(bodyControl, "");
		layoutInputs();
	}

	private void layoutInputs() {
		if (textPanel == null) {
			return;
		}
		// Falls back to y+30 before draw() has cached a content top.
		final int top = layoutContentTop > 0 ? layoutContentTop : y + 30;
		final int left = contentX();
		final int width = contentW();
		// The y given to reposition is the box's vertical midpoint; for example, the create
		// subject box at top+48 with height 20 gets top+58. Only the text-entry views move the
		// inputs, and other views leave them where they were.
		if (view == View.REPORT) {
			final int bodyY = top + 180;
			final int bodyH = Math.max(36, y + panelH - 42 - bodyY);
			textPanel.reposition(subjectControl, left + 12, top + 62, width - 24, 20);
			textPanel.reposition(bodyControl, left + 12, bodyY + bodyH / 2, width - 24, bodyH);
		} else if (view == View.CREATE) {
			final int detailsBoxH = createDetailsBoxHeight(top);
			final int detailsBoxY = top + CREATE_DETAILS_BOX_Y;
			textPanel.reposition(subjectControl, left + 12, top + CREATE_SUBJECT_BOX_Y + CREATE_SUBJECT_BOX_H / 2,
				width - 24, CREATE_SUBJECT_BOX_H);
			textPanel.reposition(bodyControl, left + 12, detailsBoxY + detailsBoxH / 2,
				width - 24, detailsBoxH);
		} else if (view == View.REPLY) {
			// Reply has no subject, so that control is parked below the panel where it cannot be
			// seen or clicked.
			textPanel.reposition(subjectControl, left + 12, y + panelH + 40, width - 24, 16);
			textPanel.reposition(bodyControl, left + 12, top + 79, width - 24, 78);
		}
	}

	private static int messageBlockHeight(int padding, int headerHeight, int gap, int bodyLines, int lineHeight) {
		// The body always counts as at least one line, so an empty message still gets a full
		// block.
		return headerHeight + padding + gap + Math.max(1, bodyLines) * lineHeight + padding;
	}

	private String conversationWhoLabel(ClientSupportManager.CaseMessageView msg, boolean staffMsg, boolean noteMsg) {
		// Notes keep or gain the [Note] prefix. Staff messages get "Staff:". Other messages read
		// "Player:" on the staff desk and "You:" for players.
		String name = msg.senderName != null ? msg.senderName : "";
		if (noteMsg) {
			return name.startsWith("[Note]") ? name : "[Note] " + name;
		}
		if (staffMsg) {
			return "Staff: " + name;
		}
		if (staffQueueMode) {
			return "Player: " + name;
		}
		return "You: " + name;
	}

	/** Content top cached by draw() for input layout. */
	private int layoutContentTop;
	/**
	 * Pixels between the screen bottom and the usable bottom on Android while the keyboard is up,
	 * and 0 otherwise.
	 */
	private int imeBottomInset;

	private void recenter() {
		// For example, a 512x346 desktop screen gives an effective bottom of 326 and a usable
		// height of 318, so the panel is 460x312 at x=26. y comes out as min((326-312)/2-4, 14) =
		// 3, then max(4, 3) = 4.
		final int screenW = Math.max(320, mc.getGameWidth());
		final int screenH = Math.max(200, mc.getGameHeight());
		imeBottomInset = 0;
		int margin = 20;
		int effectiveBottom = screenH - margin;
		if (Config.isAndroid()) {
			try {
				// On Android a reported keyboard-safe bottom shortens the usable area, leaving 6
				// pixels spare. Errors from that lookup are ignored.
				int imeReported = mc.androidGetKeyboardSafeBottom();
				if (imeReported > 0 && imeReported < screenH - 8) {
					effectiveBottom = Math.min(effectiveBottom, imeReported - 6);
					imeBottomInset = Math.max(0, screenH - effectiveBottom);
				}
			} catch (Throwable ignored) {
			}
		}
		final int horizMargin = 12;
		final int minH = 180;
		final int usableH = Math.max(minH, (effectiveBottom - 8));
		panelW = Math.min(PREF_W, screenW - horizMargin);
		panelH = Math.min(PREF_H, usableH);
		// Narrow screens get at least 300 pixels of width, even if that is wider than the screen
		// minus the margin.
		if (panelW < 340) {
			panelW = Math.min(PREF_W, Math.max(300, screenW - 8));
		}
		// With the keyboard up on Android, the minimum height drops to 168 so the panel can fit
		// above the keyboard. The usable height still caps it afterwards.
		final int absoluteMinH = Config.isAndroid() && imeBottomInset > 0
			? 168
			: 200;
		if (panelH < absoluteMinH) {
			panelH = Math.min(PREF_H, Math.max(absoluteMinH, Math.min(usableH, PREF_H)));
		}
		if (panelH > usableH) {
			panelH = usableH;
		}
		x = Math.max(4, (screenW - panelW) / 2);
		y = Math.max(4, Math.min((effectiveBottom - panelH) / 2 - 4, Math.max(4, effectiveBottom - panelH)));
		// With a keyboard taller than 40 pixels in a text-entry view, the panel moves to at most
		// 10 pixels from the top so the fields stay visible.
		final boolean keyboardUp = imeBottomInset > 40
			&& (view == View.CREATE || view == View.REPLY || view == View.REPORT);
		if (keyboardUp) {
			y = Math.max(4, Math.min(y, 10));
		}
		if (layoutContentTop <= 0) {
			layoutContentTop = y + 30;
		}
		layoutInputs();
	}

	private void drawBackButton(MudClientGraphics g, int top, String label) {
		// The back button is 140 by 18 pixels at the content top. clickBack tests the same
		// rectangle, edges included.
		final int left = contentX();
		g.drawBoxAlpha(left + 10, top, 140, 18, ROW_BG, ROW_ALPHA);
		g.drawString("< " + label, left + 18, top + 13, 0xFFFFFF, 0);
	}

	private boolean clickBack(int mouseX, int mouseY, int top) {
		final int left = contentX();
		return mouseX >= left + 10 && mouseX <= left + 150 && mouseY >= top && mouseY <= top + 18;
	}

	private static int supportCharCount(String text) {
		// A null text counts as empty, so every length check and counter treats missing text as 0.
		return ChatTextUnicode.graphemeCount(text == null ? "" : text);
	}

	private static String shortType(String type) {
		// Unknown type strings are shown as received, and null shows as "?".
		if ("BUG_REPORT".equals(type)) {
			return "Bug";
		}
		if ("SUGGESTION".equals(type)) {
			return "Idea";
		}
		if ("SUPPORT_REQUEST".equals(type)) {
			return "Support";
		}
		if ("PLAYER_REPORT".equals(type)) {
			return "Report";
		}
		if ("MUTE_APPEAL".equals(type)) {
			return "Mute";
		}
		return type == null ? "?" : type;
	}

	private static int drawWrapped(MudClientGraphics g, String text, int x, int y,
		int maxWidth, int color, int font, int maxLines, int lineHeight) {
		// Draws at most maxLines lines. When more text remains, the last drawn line gets "..."
		// within the width. Returns the y just below the last drawn line, or the given y when
		// nothing is drawn.
		if (text == null || text.length() == 0 || maxLines <= 0) {
			return y;
		}
		List<String> lines = wrapLines(g, text, maxWidth, font);
		int drawn = 0;
		for (int i = 0; i < lines.size() && drawn < maxLines; i++) {
			boolean truncated = drawn == maxLines - 1 && i < lines.size() - 1;
			String line = truncated ? fit(g, lines.get(i) + "...", maxWidth) : lines.get(i);
			g.drawString(line, x, y + drawn * lineHeight, color, font);
			drawn++;
			if (truncated) {
				break;
			}
		}
		return y + drawn * lineHeight;
	}

	private static void drawWrappedClipped(MudClientGraphics g, String text, int x, int y,
		int maxWidth, int color, int font, int lineHeight, int clipTop, int clipBottom) {
		// Lines whose baseline lies outside the clip range are skipped, so partly scrolled
		// messages only draw their visible lines.
		if (text == null || text.length() == 0) {
			return;
		}
		List<String> lines = wrapLines(g, text, maxWidth, font);
		for (int i = 0; i < lines.size(); i++) {
			int lineY = y + i * lineHeight;
			if (lineY < clipTop || lineY > clipBottom) {
				continue;
			}
			g.drawString(lines.get(i), x, lineY, color, font);
		}
	}

	private static int countWrappedLines(MudClientGraphics g, String text, int maxWidth, int font) {
		// Empty or null text counts as zero lines. Callers raise this to one when sizing blocks.
		if (text == null || text.length() == 0) {
			return 0;
		}
		return wrapLines(g, text, maxWidth, font).size();
	}

	private static List<String> wrapLines(MudClientGraphics g, String text, int maxWidth, int font) {
		List<String> lines = new ArrayList<String>();
		if (text == null || text.length() == 0) {
			return lines;
		}
		// Carriage returns become line breaks, and blank paragraphs are kept as empty lines so
		// spacing is preserved.
		String input = text.replace('\r', '\n');
		String[] paragraphs = input.split("\\n", -1);
		for (String paragraph : paragraphs) {
			if (paragraph.trim().length() == 0) {
				lines.add("");
				continue;
			}
			String[] words = paragraph.trim().split("\\s+");
			String current = "";
			for (String word : words) {
				String test = current.length() == 0 ? word : (current + " " + word);
				// Words are added greedily. The first word of a line is always taken, even when it
				// alone is too wide.
				if (g.stringWidth(font, test) <= maxWidth || current.length() == 0) {
					current = test;
					continue;
				}
				lines.add(current);
				current = word;
				// A word wider than the line is cut by starting at half its length and shrinking
				// until the piece fits, leaving at least one character per piece. For example, a
				// long link-like token becomes several width-sized pieces.
				while (g.stringWidth(font, current) > maxWidth && current.length() > 1) {
					int split = Math.max(1, current.length() / 2);
					while (split > 1 && g.stringWidth(font, current.substring(0, split)) > maxWidth) {
						split--;
					}
					lines.add(current.substring(0, split));
					current = current.substring(split);
				}
			}
			if (current.length() > 0) {
				// The leftover text of a paragraph is split the same way before being added.
				while (g.stringWidth(font, current) > maxWidth && current.length() > 1) {
					int split = Math.max(1, current.length() / 2);
					while (split > 1 && g.stringWidth(font, current.substring(0, split)) > maxWidth) {
						split--;
					}
					lines.add(current.substring(0, split));
					current = current.substring(split);
				}
				if (current.length() > 0) {
					lines.add(current);
				}
			}
		}
		return lines;
	}

	private static String fit(MudClientGraphics g, String text, int maxWidth) {
		if (text == null) {
			return "";
		}
		// Width is always measured in font 0, whatever font the caller then draws with.
		if (g.stringWidth(0, text) <= maxWidth) {
			return text;
		}
		// Removes one character at a time until the text plus "..." fits, always keeping at least
		// three characters, so very narrow widths can still overflow.
		while (text.length() > 3 && g.stringWidth(0, text + "...") > maxWidth) {
			text = text.substring(0, text.length() - 1);
		}
		return text + "...";
	}
}
