/*
 * Runs the in-client account panel, a modal overlay with several views: the player hub, website
 * shortcuts, the staff workspace that sends moderation commands, and the Owner editor for staff
 * ranks and permission policies. The host calls open(), then draw() every frame; draw() runs the
 * timed checks, recenters the panel, paints the active view, and that view's draw method hit-tests
 * the current click in the same pass. One text field (findPanel) is shared by every view that
 * needs input, and selectedPlayer carries the target between views. Owner lookups and saves go
 * through StaffAccessHttpSync callbacks, which pull fields out of the JSON replies by substring
 * search and update the shared selection and policy arrays. Staff commands go out as chat
 * commands, and their results come back through onStaffCommandFeed until an outcome line arrives
 * or 8 seconds pass. The status line's wording alone decides its colour and prefix.
 */
package org.alredor.interfaces.misc;

import org.alredor.core.Config;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.mudclient;
import org.alredor.core.multiclient.ClientPort;
import org.alredor.core.support.StaffAccessHttpSync;
import org.alredor.core.util.WelcomeNews;

/**
 * Account center panel: player hub with client/website actions, staff workspace
 * and the Owner staff-access editor.
 */
public final class AccountInterface {
  /**
   * Grace period in milliseconds after open(). Until it ends, clickCloseOrOutside swallows every
   * click, so the tap that opened the panel cannot close it or land on a row.
   */
  private static final long OPEN_CLICK_GRACE_MS = 650L;
  /**
   * Preferred panel size. recenter() shrinks panelW and panelH below these on small viewports, so
   * layout code must use panelW and panelH, not these constants.
   */
  private static final int WIDTH = 540;
  private static final int HEIGHT = 360;
  /**
   * Height kept free at the bottom of the game area for the message tab bar; recenter() subtracts
   * it before sizing and placing the panel.
   */
  private static final int TAB_BAR_CLEARANCE = 20;
  /**
   * Scrollbar width. drawScrollbar paints with it and handleScrollbarPress hit-tests with it, so
   * both stay aligned as long as they share this value.
   */
  private static final int SCROLLBAR_W = 10;
  private static final int SCROLLBAR_TRACK = 0x4A4A4A;
  private static final int SCROLLBAR_THUMB = 0xD0D0D0;
  private static final int SCROLLBAR_THUMB_HOVER = 0xFFFFFF;
  private static final int PANEL_BG = 0x1C1814;
  private static final int PANEL_ALPHA = 165;
  private static final int BORDER = 0xBBA478;
  private static final int HEADER_BLUE = 0x12238F;
  private static final int ROW_ALPHA = 145;
  private static final int ROW_BG = 0x302A24;
  private static final int ROW_HOVER = 0x526A7C;
  private static final int INPUT_BG = 0x0C0A08;
  private static final int INPUT_BORDER = 0x6A6358;
  /**
   * Sizes the Close hit area in isCloseHit: from x+panelW-56 to x+panelW-4 across the 22-pixel
   * header. This covers the drawn Close box, which runs from x+panelW-54 to x+panelW-6.
   */
  private static final int OPEN_BTN_W = 52;

  /**
   * Policy modes stored in policyModes. Each value is also the index of its Def/On/Off button in
   * drawModeToggle and in the toggle hit loop, so the order 0, 1, 2 must match the button order.
   */
  private static final int MODE_INHERIT = 0;
  private static final int MODE_ALLOW = 1;
  private static final int MODE_DENY = 2;

  /**
   * Capability keys sent to and matched in the staff-access API. CAP_LABELS is parallel by index,
   * and this length sizes policyModes, policyDirty and policyBaseline, so a new key needs a label
   * at the same position.
   */
  private static final String[] CAP_KEYS = new String[] {
    "staff_center", "forum_moderate", "view_accounts", "view_game_accounts", "view_game_logs",
    "view_site_logs", "view_online", "view_names", "view_launch_audit", "view_command_reference", "view_quality",
    "download_dev_client", "view_member_verifications", "view_moderation_ledger", "support_desk", "support_reply",
    "support_assign", "support_resolve"
  };
  /**
   * Display names parallel to CAP_KEYS. Row i of the permission list shows CAP_LABELS[i] and
   * toggles policyModes[i].
   */
  private static final String[] CAP_LABELS = new String[] {
    "Staff Center", "Forum Moderation", "Account Directory", "Game Accounts", "Game Evidence",
    "Website Logs", "Online Monitor", "Name Audit", "Launch Audit", "Command Reference",
    "Quality Guard", "Development Client", "Member Verification", "Moderation Ledger",
    "Support Case Desk", "Support Reply", "Support Assign", "Support Resolve"
  };

  /**
   * Rank keys in chip order, parallel to RANK_LABELS. Chip drawing and chip hit-testing both walk
   * this array with the same wrapping rule, and "owner" is skipped when editing a live baseline.
   */
  private static final String[] RANK_KEYS = new String[] {
    "event_mod", "moderator", "super_mod", "administrator", "developer", "co_owner", "owner"
  };
  private static final String[] RANK_LABELS = new String[] {
    "Event Mod", "Moderator", "Super Mod", "Admin", "Developer", "Co-Owner", "Owner"
  };

  /**
   * Host client. It supplies mouse state, the drawing surface, the local player, the support sync
   * token and the command sending used throughout.
   */
  private final mudclient mc;
  /**
   * Gates draw, keyDown, scrollBy and containsPoint; everything is inert while false.
   */
  private boolean visible;
  /**
   * Set by open(). While true, beginClick and clickCloseOrOutside consume the pointer instead of
   * acting. tickOpeningPointerGate clears it once no button is held and the grace time has passed.
   */
  private boolean blockOpeningPointerEdge;
  /**
   * Wall-clock time in milliseconds until which clicks are swallowed, set to open time plus
   * OPEN_CLICK_GRACE_MS.
   */
  private long ignoreOutsideCloseUntil;
  /** Local event roster cache; refreshed when opening the event roster. */
  private String[] rosterLines = new String[0];
  /**
   * First roster line shown. refreshEventRoster resets it to 0 and drawEventRoster clamps it to
   * the list length.
   */
  private int rosterScroll;
  /**
   * Title and body for the ACTION_RESULT view. showActionResult sets both, and onStaffCommandFeed
   * grows the body as server lines arrive.
   */
  private String actionResultTitle = "";
  private String actionResultBody = "";
  /**
   * Panel top-left corner, recomputed by recenter() on every frame so every hit test uses the
   * current position.
   */
  private int x;

  private int y;
  /**
   * Control id of the text entry inside findPanel; -1 until rebuildFindInput creates it, and
   * replaced each time the panel is rebuilt.
   */
  private int findControl = -1;
  /**
   * Each value has a draw method chosen in draw(), and that method also handles clicks for the
   * view.
   */
  private enum View { HUB, INFO, SUBSCRIPTIONS, SECURITY, STAFF, MUTE_DURATIONS, OWNER_ACCESS, EVENT_ROSTER, ACTION_RESULT, WARN_REASON }
  private View view = View.HUB;
  private String statusLine = "";
  /**
   * Target name chosen by Find, or the username returned by Owner Find. It is kept across view
   * switches and seeds the text field when findPanel is rebuilt.
   */
  private String selectedPlayer = "";
  private String selectedPresence = "";
  private String selectedRankLabel = "";
  private String selectedRankKey = "";
  /**
   * Website user id of the account loaded by Owner Find. Any value above 0 means an account is
   * loaded, and Save, Set rank, Enable and Disable all require it.
   */
  private int selectedUserId;
  private boolean selectedWebsiteActive;
  /**
   * True when the loaded account is the primary Owner. Chip clicks, toggles, Save, Set rank,
   * Enable and Disable are then refused.
   */
  private boolean selectedImmutableOwner;
  /**
   * Whether policyModes reflects a server reply. hasDirtyPolicies treats a selected but unloaded
   * target as unsaved, so Save stays possible before the load finishes.
   */
  private boolean policiesLoaded;
  /**
   * True while an Owner Find or rank-baseline load is in flight. It blocks new Owner Finds and
   * token-driven retries and shows "..." on the Find button.
   */
  private boolean findBusy;
  /**
   * True while a save, set-rank, enable or disable request is in flight, so only one mutating
   * request runs at a time.
   */
  private boolean saveBusy;
  /**
   * Incremented for each Owner Find dispatch. A callback whose captured generation no longer
   * matches is ignored, so only the newest lookup can change the selection.
   */
  private int ownerFindGeneration;
  /**
   * Name of the Owner Find in flight. Its reply must still match this name to apply, and typing
   * this name does not clear the selection.
   */
  private String ownerFindPendingName = "";
  /**
   * Query text that produced the current Owner selection. Keeping exactly this text in the field
   * does not count as an edit.
   */
  private String ownerFindLoadedQuery = "";
  /**
   * Name to look up again once onSupportSyncTokenUpdated reports a fresh token; empty when no
   * retry is waiting.
   */
  private String ownerFindRetryName = "";
  /**
   * Auth-failure retries already spent on the current Owner Find. A retry is made only while this
   * is below 1, so an expired token triggers at most one automatic retry.
   */
  private int ownerFindAuthRetries;
  /**
   * Set while a sent staff command waits for feed lines; cleared by finishStaffActionAwait on an
   * outcome line or on timeout.
   */
  private boolean staffActionAwaitingResult;
  /**
   * Deadline for the pending staff command, 8000 ms after sending; tickStaffActionAwait compares
   * it with the clock every frame.
   */
  private long staffActionAwaitUntil;
  /**
   * Feed lines collected for the pending staff command, joined by newlines; cleared when a new
   * command is sent.
   */
  private final StringBuilder staffActionResultBuffer = new StringBuilder();
  /**
   * Title of the pending staff action, reused to build the final result title such as "Kick player
   * result".
   */
  private String staffActionPendingLabel = "";
  private Panel findPanel;
  /**
   * One MODE_* value per capability, edited by the Def/On/Off toggles and sent whole by
   * buildPoliciesJsonBody.
   */
  private final int[] policyModes = new int[CAP_KEYS.length];
  /**
   * Per-capability unsaved flags, set when a toggle changes mode and cleared whenever a server
   * reply is applied.
   */
  private final boolean[] policyDirty = new boolean[CAP_KEYS.length];
  /**
   * Per-capability flags for permissions granted by the target's rank, parsed from rank_baseline
   * in replies; these rows draw with a leading * and highlighted text.
   */
  private final boolean[] policyBaseline = new boolean[CAP_KEYS.length];
  /**
   * First permission row shown. drawOwnerAccess clamps it to capMaxScroll every frame.
   */
  private int capScroll;
  /**
   * First staff action row shown. drawStaff clamps it to staffMaxScroll every frame.
   */
  private int staffScroll;
  /**
   * These values are cached by drawStaff and drawOwnerAccess so scrollBy, the click handlers and
   * drawStaffActionRows use the same row counts that were last painted.
   */
  private int staffMaxScroll;
  private int staffMenuTop;
  private int staffVisibleRows;
  private int capVisibleRows;
  private int capMaxScroll;
  private int draggingScrollbar; // 0 none, 1 owner perms, 2 staff actions
  /**
   * Mouse Y and scroll offset at the start of a thumb drag. updateScrollbarDrag converts movement
   * from this origin into a new offset.
   */
  private int scrollbarDragStartY;
  private int scrollbarDragStartOffset;
  /**
   * Rank chosen on a chip. For a loaded account it waits for Set rank; in baseline mode it names
   * the rank whose live baseline is being edited.
   */
  private String pendingRankKey = "";
  /** Editor mode: true = live rank baseline. */
  private boolean rankBaselineMode = true;
  /**
   * Current panel size after recenter(), never larger than WIDTH by HEIGHT.
   */
  private int panelW = WIDTH;
  private int panelH = HEIGHT;

  public AccountInterface(mudclient mc) {
    this.mc = mc;
    // The text field is created before the first recenter so later layout calls always have a
    // control to position.
    rebuildFindInput();
    recenter();
    resetPoliciesToInherit();
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Half-open bounds test against the current panel rectangle. clickCloseOrOutside uses it to
   * treat clicks outside as consumed, and it always returns false while hidden.
   */
  public boolean containsPoint(int mx, int my) {
    return visible
        && mx >= x
        && mx < x + panelW
        && my >= y
        && my < y + panelH;
  }

  /**
   * True only when the shared text field exists and holds focus; the host uses this to route keys
   * and the soft keyboard.
   */
  public boolean hasTextFocus() {
    return visible
        && findPanel != null
        && findControl >= 0
        && findPanel.focusOn(findControl);
  }

  /**
   * Returns true when the key was consumed. Keys are taken only in views that show the text field,
   * and only while it is focused; any other case returns false so the host handles the key.
   */
  public boolean keyDown(int code) {
    if (!visible) {
      return false;
    }
    if (view == View.STAFF || view == View.MUTE_DURATIONS || view == View.OWNER_ACCESS
        || view == View.WARN_REASON) {
      if (findPanel != null && findPanel.focusOn(findControl)) {
        // Enter, as code 10 or 13, submits the current view's action instead of being typed: Owner
        // Find, Send warn, or a plain Find.
        if (code == 10 || code == 13) {
          if (view == View.OWNER_ACCESS) {
            runOwnerFind();
          } else if (view == View.WARN_REASON) {
            submitWarnReason();
          } else {
            runFind();
          }
        } else {
          findPanel.keyPress(code);
          if (view == View.OWNER_ACCESS) {
            // Each keystroke in the Owner view is checked against the loaded selection, so an
            // edited name cannot keep acting on the old account.
            invalidateOwnerSelectionIfFindChanged();
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Editing the Owner Find field after a successful lookup must drop the loaded player —
   * otherwise Save/Disable/Enable targets a stale user_id. Only applies
   * while a player is already selected; name-only Find flow is unchanged.
   */
  private void invalidateOwnerSelectionIfFindChanged() {
    // Nothing to invalidate without a loaded account.
    if (selectedUserId <= 0 || findPanel == null) {
      return;
    }
    String typed = findPanel.getControlText(findControl);
    typed = (typed == null ? "" : typed).trim();
    // Comparison ignores case. With "Bluefox" loaded, typing "bluefox" keeps the selection, while
    // deleting one letter to "Bluefo" clears it.
    if (typed.equalsIgnoreCase(selectedPlayer)
        || typed.equalsIgnoreCase(ownerFindPendingName)
        || typed.equalsIgnoreCase(ownerFindLoadedQuery)) {
      return;
    }
    // Clearing also returns the editor to baseline mode and resets every policy toggle to Def.
    clearOwnerSelection();
    statusLine = "Target cleared — Find again before Set rank / Save.";
  }

  /** Call each frame while Owner Access is open. */
  private void tickOwnerFindFieldMutation() {
    // Runs from draw() every frame, so the check applies however the field text changed, not only
    // through keyDown.
    if (view != View.OWNER_ACCESS || !visible) {
      return;
    }
    invalidateOwnerSelectionIfFindChanged();
  }

  /** For Android soft keyboard: show while Find field has focus. */
  public Panel androidTextPanel() {
    return hasTextFocus() ? findPanel : null;
  }

  public void open() {
    // The pointer that opened the panel is cleared first, so the same press is not read as a click
    // on a row in this frame.
    retireOpeningTouch();
    mc.releaseFightPrepOverlaysForModal();
    blockOpeningPointerEdge = true;
    // Grace time starts now; clicks are swallowed until it passes and the button has been
    // released.
    ignoreOutsideCloseUntil = System.currentTimeMillis() + OPEN_CLICK_GRACE_MS;
    // Account and Support panels must not be open together.
    if (mc.supportInterface != null) {
      mc.supportInterface.close();
    }
    visible = true;
    // The Owner always lands in the rank and permission editor with no target, no rank and all
    // toggles on Def, so nothing from a previous session can be saved by accident.
    if (isOwnerViewer()) {
      view = View.OWNER_ACCESS;
      statusLine = "Select a rank to edit its live baseline, or Find an account for personal overrides.";
      selectedPlayer = "";
      selectedRankLabel = "";
      selectedRankKey = "";
      pendingRankKey = "";
      rankBaselineMode = true;
      selectedUserId = 0;
      capScroll = 0;
      staffScroll = 0;
      policiesLoaded = false;
      resetPoliciesToInherit();
      // The text field is rebuilt after selectedPlayer is cleared, because rebuildFindInput seeds
      // the field from that name.
      rebuildFindInput();
      clearFindField();
      focusFindField();
      // Asks the host for the support sync token now, because Owner Find and rank-baseline loads
      // fail without it.
      mc.ensureSupportSyncTokenFromAccount();
      // Owner permissions live in this panel; keep Support closed.
      if (mc.supportInterface != null) {
        mc.supportInterface.close();
      }
    } else if (opensStaffWorkspace()) {
      view = View.STAFF;
      staffScroll = 0;
      statusLine = "Type an exact player name, press Find, then Open a tool.";
      rebuildFindInput();
      clearFindField();
      focusFindField();
    } else {
      view = View.HUB;
      // Developer-only accounts get a status note explaining the missing desk.
      statusLine = isDeveloperLimitedRole() ? "Developer — Support desk requires Owner policy grant." : "";
    }
    // Size and position are recomputed before the first draw, so hit tests in that frame use the
    // right rectangle.
    recenter();
    logAccountRuntime("open");
  }

  /**
   * Clears the click and both button-down states on the host so no other handler acts on this
   * press.
   */
  private void consumePointer() {
    mc.setMouseClick(0);
    mc.lastMouseButtonDown = 0;
    mc.currentMouseButtonDown = 0;
  }

  /**
   * On Android the client port also resets its pointer tracking, so a finger still down when the
   * modal appears is not replayed as a click.
   */
  private void retireOpeningTouch() {
    consumePointer();
    if (Config.isAndroid() && mudclient.clientPort != null) {
      mudclient.clientPort.resetPointerInputForModalTransition();
    }
  }

  /**
   * Each frame while the gate is up, any click or held button is swallowed. The gate lifts only on
   * a frame with no input after the grace time. Example: open at t, finger held until t+900 ms;
   * every frame until release is consumed, and the first idle frame lifts the gate because 900
   * exceeds 650.
   */
  private void tickOpeningPointerGate() {
    if (!blockOpeningPointerEdge) {
      return;
    }
    boolean fingerOrClickStillActive =
        mc.mouseButtonClick != 0 || mc.lastMouseButtonDown != 0 || mc.currentMouseButtonDown != 0;
    if (fingerOrClickStillActive) {
      consumePointer();
      return;
    }
    if (System.currentTimeMillis() >= ignoreOutsideCloseUntil) {
      blockOpeningPointerEdge = false;
    }
  }

  /** Logs client state plus any cached diag account/character ids from the support manager. */
  private void logAccountRuntime(String phase) {
    // All failures are swallowed, so logging can never interrupt open() or close().
    try {
      org.alredor.core.ORSCharacter lp =
          mc != null ? mc.getLocalPlayer() : null;
      String user = lp != null && lp.accountName != null ? lp.accountName : "?";
      int group = lp != null ? lp.groupID : -1;
      int diagAccountId = 0;
      int diagCharacterId = 0;
      // The support manager's diagnostic ids are optional; any failure leaves them at 0.
      try {
        if (mc != null
            && mc.supportInterface != null
            && mc.supportInterface.getManager() != null) {
          diagAccountId = mc.supportInterface.getManager().getLastDiagAccountId();
          diagCharacterId = mc.supportInterface.getManager().getLastDiagCharacterId();
        }
      } catch (Throwable ignored) {
      }
      String line =
          "[AccountUI] "
              + phase
              + " user="
              + user
              + " group="
              + group
              + " diagAccountId="
              + diagAccountId
              + " diagCharacterId="
              + diagCharacterId
              + " owner="
              + isOwnerViewer()
              + " admin="
              + isAdminViewer()
              + " staff="
              + isStaffViewer()
              + " view="
              + view
              + " visible="
              + visible
              + " blockOpenEdge="
              + blockOpeningPointerEdge
              + " mouseClick="
              + (mc != null ? mc.mouseButtonClick : -1)
              + " lastDown="
              + (mc != null ? mc.lastMouseButtonDown : -1);
      org.alredor.core.util.AlreDorClientLogger.info(line);
      // The same line goes to the client logger and to standard output.
      System.out.println(line);
    } catch (Throwable ignored) {
    }
  }

  public void close() {
    // Logging and pointer retirement happen only when the panel was actually open.
    if (visible) {
      logAccountRuntime("close");
      retireOpeningTouch();
    }
    visible = false;
    blockOpeningPointerEdge = false;
    // The view, scroll, drag and busy flags reset. The selected player, policy arrays and Owner
    // Find names stay, and callbacks still arriving later can write to them.
    view = View.HUB;
    staffScroll = 0;
    draggingScrollbar = 0;
    findBusy = false;
    saveBusy = false;
    if (findPanel != null) {
      // Focus is dropped so the host stops routing keys to the hidden field.
      findPanel.setFocus(-1);
    }
  }

  public void draw() {
    if (!visible) {
      return;
    }
    // The await tick runs first so a timed-out command switches to its result before painting. The
    // pointer gate tick runs before the view's click handler, so beginClick sees this frame's gate
    // state.
    tickStaffActionAwait();
    tickOwnerFindFieldMutation();
    tickOpeningPointerGate();
    // Recentering every frame keeps the panel fitted after the window or viewport is resized.
    recenter();
    MudClientGraphics g = mc.getSurface();
    g.drawBoxAlpha(x, y, panelW, panelH, PANEL_BG, PANEL_ALPHA);
    g.drawBoxBorder(x, panelW, y, panelH, BORDER);
    g.drawBoxAlpha(x, y, panelW, 22, HEADER_BLUE, 230);
    g.drawString(headerTitle(), x + 8, y + 15, 0xFFFFFF, 1);
    g.drawBoxAlpha(x + panelW - 54, y + 3, 48, 16, 0x5A1E1E, 220);
    g.drawString("Close", x + panelW - 46, y + 15, 0xFFAAAA, 1);
    int contentTop = y + 30;
    // When a status message exists it takes a 17-pixel strip and content starts at y+47 instead of
    // y+30.
    if (statusLine != null && statusLine.length() > 0) {
      // Error wins over success for colour. The prefix checks error, then busy, then success, so a
      // failed save reads ACCESS DENIED and never DONE.
      int statusBg =
          statusIsError()
              ? 0x7A2424
              : statusIsSuccess() ? 0x236B3A : 0x5E4B1B;
      int statusFg = (statusIsError() || statusIsSuccess()) ? 0xFFFFFF : 0xFFF2B2;
      g.drawBoxAlpha(x + 8, y + 25, panelW - 16, 17, statusBg, 235);
      // The message is cut to 58 characters so it fits the strip.
      g.drawString(
          (statusIsError()
                  ? "ACCESS DENIED  "
                  : statusIsBusy()
                      ? "WORKING  "
                      : statusIsSuccess() ? "DONE  " : "STATUS  ")
              + fit(statusLine, 58),
          x + 14,
          y + 37,
          statusFg,
          0);
      contentTop = y + 47;
    }
    // Each view method paints and then handles this frame's click with the same coordinates, so
    // drawing and hit-testing cannot drift apart within a frame.
    switch (view) {
      case HUB:
        drawHub(g, contentTop);
        break;
      case INFO:
        drawInfo(g, contentTop);
        break;
      case SUBSCRIPTIONS:
        drawSubscriptions(g, contentTop);
        break;
      case SECURITY:
        drawSecurity(g, contentTop);
        break;
      case OWNER_ACCESS:
        drawOwnerAccess(g, contentTop);
        break;
      case STAFF:
        drawStaff(g, contentTop);
        break;
      case MUTE_DURATIONS:
        drawMuteDurations(g, contentTop);
        break;
      case EVENT_ROSTER:
        drawEventRoster(g, contentTop);
        break;
      case ACTION_RESULT:
        drawActionResult(g, contentTop);
        break;
      case WARN_REASON:
        drawWarnReason(g, contentTop);
        break;
      default:
        drawHub(g, contentTop);
        break;
    }
  }

  /** Busy states are detected by their wording. */
  private boolean statusIsBusy() {
    if (statusLine == null) {
      return false;
    }
    // Example: "Looking up bluefox..." matches both "looking up" and "...", so it shows the
    // WORKING prefix.
    String s = statusLine.toLowerCase();
    return s.indexOf("...") >= 0
        || s.indexOf("working") >= 0
        || s.indexOf("refreshing") >= 0
        || s.indexOf("looking up") >= 0
        || s.indexOf("saving") >= 0
        || s.indexOf("setting rank") >= 0
        || s.indexOf("enabling") >= 0
        || s.indexOf("disabling") >= 0;
  }

  private boolean statusIsError() {
    if (statusLine == null) {
      return false;
    }
    String s = statusLine.toLowerCase();
    // "failed" also catches every "ACTION FAILED:" message and "cannot" catches "That rank
    // baseline cannot be edited.", so both show the ACCESS DENIED prefix and red background.
    return s.indexOf("access denied") >= 0
        || s.indexOf("not permitted") >= 0
        || s.indexOf("failed") >= 0
        || s.indexOf("cannot") >= 0
        || s.indexOf("could not") >= 0
        || s.indexOf("no account") >= 0
        || s.indexOf("invalid") >= 0
        || s.indexOf("not allowed") >= 0
        || s.indexOf("denied") >= 0;
  }

  private boolean statusIsSuccess() {
    // Success is only possible when the message is neither an error nor busy.
    if (statusLine == null || statusIsError() || statusIsBusy()) {
      return false;
    }
    String s = statusLine.toLowerCase();
    // These phrases are excluded because "unsaved" contains "saved". Example: "Unsaved: Support
    // Reply → On (this account)" would otherwise show as DONE.
    if (s.indexOf("rank selected") >= 0 || s.indexOf("press set rank") >= 0
        || s.indexOf("unsaved") >= 0) {
      return false;
    }
    // Example: "Loaded bluefox (Moderator)..." matches "loaded", and "Opened Forums in your
    // browser." matches "opened".
    return s.indexOf("saved") >= 0
        || s.indexOf("updated") >= 0
        || s.indexOf("enabled") >= 0
        || s.indexOf("opened") >= 0
        || s.indexOf("loaded") >= 0;
  }

  private String headerTitle() {
    // The Owner editor title is fixed regardless of rank checks.
    if (view == View.OWNER_ACCESS) {
      return "Account - Owner";
    }
    // Staff workspace tabs show the viewer's rank.
    if ((view == View.STAFF
            || view == View.MUTE_DURATIONS
            || view == View.EVENT_ROSTER
            || view == View.ACTION_RESULT
            || view == View.WARN_REASON)
        && isStaffViewer()) {
      return "Account - " + rankLabel();
    }
    switch (view) {
      case INFO:
        return "Account Information";
      case SUBSCRIPTIONS:
        return "Subscriptions";
      case SECURITY:
        return "Account Security";
      case STAFF:
      case MUTE_DURATIONS:
        return "Account - Staff";
      case EVENT_ROSTER:
        return "Event roster (local)";
      case ACTION_RESULT:
        return actionResultTitle.length() > 0 ? actionResultTitle : "Staff action";
      default:
        if (isStaffViewer()) {
          return "Account - " + rankLabel();
        }
        return "AlreDor Account";
    }
  }

  private boolean isStaffViewer() {
    // Developer-only accounts count as staff for titles even when they cannot open the workspace.
    return opensStaffWorkspace() || isDeveloperLimitedRole();
  }

  /** Developer may open Account to see what is locked; workspace only if Owner grants. */
  private boolean isDeveloperLimitedRole() {
    // A lookup failure is read as "not a limited developer".
    try {
      org.alredor.core.ORSCharacter lp = mc.getLocalPlayer();
      if (lp == null) {
        return false;
      }
      // Only a developer flag with none of mod, admin or owner qualifies.
      return lp.isDev() && !lp.isMod() && !lp.isAdmin() && !lp.isOwner();
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Mods and above open the staff workspace; a developer-only account needs loaded
   * website staff caps with desk access.
   */
  private boolean opensStaffWorkspace() {
    // Any failure while reading player flags means no workspace.
    try {
      if (mc == null || mc.getLocalPlayer() == null) {
        return false;
      }
      org.alredor.core.ORSCharacter lp = mc.getLocalPlayer();
      // Mods and above always get the workspace.
      if (lp.isOwner() || lp.isAdmin() || lp.isSuperMod() || lp.isMod()) {
        return true;
      }
      // The mod, admin and owner cases returned above, so this reduces to "not a developer"; those
      // accounts fall back to the plain staff flag, which covers event mods.
      if (!lp.isDev() || lp.isMod() || lp.isAdmin() || lp.isOwner()) {
        return lp.isStaff();
      }
      // A developer-only account needs website staff caps already loaded by the support manager,
      // including desk access.
      if (mc.supportInterface != null
          && mc.supportInterface.getManager() != null
          && mc.supportInterface.getManager().hasStaffCaps()
          && mc.supportInterface.getManager().hasStaffDesk()) {
        return true;
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * These role helpers each read one flag from the local player and report false when there is no
   * player or the lookup throws.
   */
  private boolean isOwnerViewer() {
    try {
      return mc != null && mc.getLocalPlayer() != null && mc.getLocalPlayer().isOwner();
    } catch (Throwable ignored) {
    }
    return false;
  }

  private boolean isAdminViewer() {
    try {
      return mc != null && mc.getLocalPlayer() != null && mc.getLocalPlayer().isAdmin();
    } catch (Throwable ignored) {
    }
    return false;
  }

  private boolean isSuperModViewer() {
    try {
      return mc != null && mc.getLocalPlayer() != null && mc.getLocalPlayer().isSuperMod();
    } catch (Throwable ignored) {
    }
    return false;
  }

  private boolean isModViewer() {
    try {
      return mc != null && mc.getLocalPlayer() != null && mc.getLocalPlayer().isMod();
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * Event mod here means the staff flag without mod, admin, owner or developer flags.
   */
  private boolean isEventModViewer() {
    try {
      org.alredor.core.ORSCharacter lp = mc.getLocalPlayer();
      return lp != null
          && lp.isStaff()
          && !lp.isMod()
          && !lp.isAdmin()
          && !lp.isOwner()
          && !lp.isDev();
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * The first matching flag from highest to lowest wins. "Staff" is the fallback for no player, no
   * flag or a failure.
   */
  private String rankLabel() {
    try {
      org.alredor.core.ORSCharacter lp = mc.getLocalPlayer();
      if (lp == null) {
        return "Staff";
      }
      if (lp.isOwner()) {
        return "Owner";
      }
      if (lp.isAdmin()) {
        return "Admin";
      }
      if (lp.isSuperMod()) {
        return "Super Mod";
      }
      if (lp.isMod()) {
        return "Moderator";
      }
      if (lp.isDev()) {
        return "Developer";
      }
      if (lp.isStaff()) {
        return "Event Mod";
      }
    } catch (Throwable ignored) {
    }
    return "Staff";
  }

  private void drawHub(MudClientGraphics g, int ty) {
    // Row order here must match the row numbers in applyPersonalHubChoice.
    String[] rows = regularAccountHubRows();
    // Elevated: personal tools are reached from the staff workspace, with a Back row.
    if (opensStaffWorkspace()) {
      drawBackRow(g, ty);
      g.drawString(
          "Personal account tools",
          x + 160,
          ty + 13,
          0xB9C0CC,
          0);
      drawCompactSummary(g, ty + 26);
      int rowsTop = ty + 78;
      drawMenuRows(g, rowsTop, rows);
      // Rows are 24 pixels apart and 20 high in both drawMenuRows and clickedRow, so the handler
      // needs only the top and the count.
      handlePlayerHubFromStaff(ty, rowsTop, rows.length);
      return;
    }
    drawCompactSummary(g, ty);
    if (isDeveloperLimitedRole()) {
      g.drawString("Limited role: no Support desk unless Owner grants it.", x + 12, ty + 42, 0xF2C14E, 0);
    }
    // The limited-role notice takes 10 extra pixels, so rows start 58 pixels below the content top
    // instead of 48.
    int rowsTop = ty + (isDeveloperLimitedRole() ? 58 : 48);
    drawMenuRows(g, rowsTop, rows);
    handleHubClick(rowsTop, rows.length);
  }

  /**
   * Index order matters: applyPersonalHubChoice maps row 0 to Information through row 11 to the
   * last website link, so inserting a row shifts every action after it.
   */
  private String[] regularAccountHubRows() {
    return new String[] {
      "Account Information",
      "Membership & benefits (in client)",
      "Security Center",
      "Privacy & Social settings",
      "My Tickets",
      "My Mutes / Appeals",
      "Support hub",
      "Logout",
      "Website: My Account",
      "Available commands",
      "Forums",
      "Discord"
    };
  }

  /**
   * Paints the Owner editor top to bottom: Find row, target summary, rank chips, permission rows
   * with toggles, and the button bar. The same coordinates are then handed to
   * handleOwnerAccessClick.
   */
  private void drawOwnerAccess(MudClientGraphics g, int ty) {
    g.drawString("Staff ranks & permissions — Owner", x + 12, ty + 10, 0xF2C14E, 0);
    int findRow = ty + 20;
    g.drawBoxAlpha(x + 10, findRow, panelW - 90, 18, INPUT_BG, 230);
    g.drawBoxBorder(x + 10, panelW - 90, findRow, 18, INPUT_BORDER);
    layoutFindInput(x + 16, findRow + 9, panelW - 102, 16);
    if (findPanel != null) {
      // The text panel takes mouse input for focus and caret before it is painted.
      findPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
      findPanel.drawPanel();
    }
    boolean findHover =
        mc.mouseX >= x + panelW - 72 && mc.mouseX <= x + panelW - 12 && mc.mouseY >= findRow && mc.mouseY <= findRow + 18;
    g.drawBoxAlpha(x + panelW - 72, findRow, 60, 18, findHover ? ROW_HOVER : 0x765321, 220);
    g.drawString(findBusy ? "..." : "Find", x + panelW - 56, findRow + 13, 0xFFFFFF, 0);
    // The account summary shows only when an account is loaded and the editor is in account mode;
    // otherwise a hint or the baseline rank appears.
    if (rankBaselineMode || selectedUserId <= 0 || selectedPlayer.length() <= 0) {
      if (!rankBaselineMode || pendingRankKey.length() <= 0) {
        g.drawString(
            "Click a rank to edit its live baseline, or Find a name for personal overrides.",
            x + 12, ty + 58, 0xB9C0CC, 0);
      } else {
        g.drawString(
            "Live RANK baseline: " + rankLabelForKey(pendingRankKey)
                + " — Save applies to every account on this rank.",
            x + 12, ty + 58, 0x55E56A, 0);
      }
    } else {
      String rk = selectedRankLabel.length() > 0 ? selectedRankLabel : "Player";
      g.drawString(
          "Account: " + selectedPlayer + " — " + rk + "  id=" + selectedUserId,
          x + 12, ty + 53, 0xFFFFFF, 1);
      g.drawString(
          (selectedWebsiteActive ? "Website staff: ACTIVE" : "Website staff: DISABLED")
              + (selectedImmutableOwner ? "  (immutable Owner)" : ""),
          x + 12, ty + 66,
          selectedWebsiteActive ? 0x55E56A : 0xFF6666, 0);
    }
    // Rank assignment chips (Set rank)
    g.drawString(rankBaselineMode ? "Edit:" : "Assign:", x + 12, ty + 87, 0xB9C0CC, 0);
    // Chips run left to right and wrap when the next chip would pass 12 pixels from the right
    // edge, with at most two rows. Example at panelW 540: with chips 71, 71, 71, 54, 71 and 64
    // wide plus 4-pixel gaps, Owner (54) would end at x+532, past x+528, so it wraps in account
    // mode; in baseline mode Owner is skipped and one row suffices.
    int chipX = x + 52;
    int chipY = ty + 76;
    // A staged rank takes the highlight over the loaded rank.
    String curRankKey = pendingRankKey.length() > 0 ? pendingRankKey : selectedRankKey;
    int rowN = 0;
    for (int i = 0; i < RANK_KEYS.length; i++) {
      // Live baseline editor: Owner is immutable — never offer it as editable.
      if ("owner".equals(RANK_KEYS[i]) && rankBaselineMode) {
        continue;
      }
      int cw = rankChipWidth(RANK_LABELS[i]);
      if (chipX + cw > x + panelW - 12) {
        chipX = x + 52;
        rowN++;
        if (rowN > 1) {
          break;
        }
      }
      int cy = chipY + rowN * 17;
      boolean active = RANK_KEYS[i].equals(curRankKey);
      boolean chipHover = hit(chipX, cy, cw, 15);
      g.drawBoxAlpha(chipX, cy, cw, 15,
          active ? 0x2E7D3A : chipHover ? ROW_HOVER : ROW_BG, active ? 230 : 170);
      g.drawString(RANK_LABELS[i], chipX + 4, cy + 11, active ? 0xFFFFFF : 0xDDDDDD, 0);
      chipX += cw + 4;
    }

    // Permissions start 13 pixels below the chips plus 17 per chip row used.
    int policyStart = chipY + 13 + (rowN + 1) * 17;
    boolean togglesArmed = ownerTogglesArmed();
    g.drawString(
        togglesArmed
            ? "Permissions  Def=catalog  On=force allow  Off=force deny"
            : "Permissions  (select a rank or Find an account first)",
        x + 12,
        policyStart,
        togglesArmed ? 0x8A8490 : 0xFF8866,
        0);
    // Rows are 16 pixels tall and must end 52 pixels above the panel bottom; at least 3 always
    // show. Example: panelH 360, no status, one chip row gives policyStart y+136 and
    // (y+308−y+139)/16 = 10 rows, so capMax = 18−10 = 8.
    int visibleRows = Math.max(3, ((y + panelH - 52) - (policyStart + 3)) / 16);
    int capMax = Math.max(0, CAP_KEYS.length - visibleRows);
    if (capScroll > capMax) {
      capScroll = capMax;
    }
    // Cached for scrollBy, which runs outside draw and needs the last painted limits.
    capVisibleRows = visibleRows;
    capMaxScroll = capMax;
    for (int i = 0; i < visibleRows; i++) {
      int idx = capScroll + i;
      if (idx >= CAP_KEYS.length) {
        break;
      }
      int ry = policyStart + 3 + i * 16;
      // Rank-granted permissions are marked with *.
      boolean lockedFromRank = policyBaseline[idx];
      // Toggles look disabled in grey until a rank or account is chosen; rank-granted rows stand
      // out from the rest.
      int labelColor = !togglesArmed ? 0x777777 : lockedFromRank ? 0xF2C14E : 0xDDDDDD;
      g.drawString(
          (lockedFromRank ? "*" : " ") + CAP_LABELS[idx],
          x + 10,
          ry + 11,
          labelColor,
          0);
      drawModeToggle(g, x + panelW - 168, ry, idx, togglesArmed);
    }
    // A scrollbar appears only when some capabilities do not fit.
    if (capMax > 0) {
      int barTop = policyStart + 3;
      int barH = Math.max(18, visibleRows * 16 - 2);
      drawScrollbar(g, x + panelW - SCROLLBAR_W - 12, barTop, barH, CAP_KEYS.length, visibleRows, capScroll, 1);
    }
    // These five button rectangles are repeated in handleOwnerAccessClick; changing one here needs
    // the same change there.
    int btnY = y + panelH - 22;
    boolean saveHover = hit(x + 8, btnY, 88, 16);
    boolean setRankHover = hit(x + 100, btnY, 78, 16);
    boolean enableHover = hit(x + 182, btnY, 70, 16);
    boolean disableHover = hit(x + 256, btnY, 78, 16);
    boolean staffHover = hit(x + 338, btnY, 88, 16);
    boolean dirty = hasDirtyPolicies();
    // Save changes colour while any policy is unsaved or a selected target is not yet loaded.
    g.drawBoxAlpha(x + 8, btnY, 88, 16, saveHover ? 0x3FAE55 : dirty ? 0x2E7D3A : 0x765321, 220);
    g.drawString(saveBusy ? "..." : "Save perms", x + 16, y + panelH - 10, 0xFFFFFF, 0);
    // Set rank, Enable and Disable act only on a found account, so they draw greyed in baseline
    // mode.
    g.drawBoxAlpha(x + 100, btnY, 78, 16,
        rankBaselineMode ? 0x3A3A3A : setRankHover ? 0x3FAE55 : 0x765321, 220);
    g.drawString("Set rank", x + 112, y + panelH - 10,
        rankBaselineMode ? 0x888888 : 0xFFFFFF, 0);
    g.drawBoxAlpha(x + 182, btnY, 70, 16, rankBaselineMode ? 0x3A3A3A : enableHover ? 0x3FAE55 : 0x2E7D3A, 220);
    g.drawString("Enable", x + 196, y + panelH - 10, rankBaselineMode ? 0x888888 : 0xFFFFFF, 0);
    g.drawBoxAlpha(x + 256, btnY, 78, 16,
        rankBaselineMode ? 0x3A3A3A : disableHover ? ROW_HOVER : 0x5A1E1E, 220);
    g.drawString("Disable", x + 270, y + panelH - 10, rankBaselineMode ? 0x888888 : 0xFFAAAA, 0);
    g.drawBoxAlpha(x + 338, btnY, 88, 16, staffHover ? ROW_HOVER : ROW_BG, 145);
    g.drawString("Staff tools", x + 348, y + panelH - 10, 0xFFFFFF, 0);

    handleOwnerAccessClick(findRow, chipY, policyStart + 3, 16, visibleRows, capMax, btnY);
  }

  /**
   * Toggles respond only when there is something to save against: an editable rank in baseline
   * mode, or a loaded account that is not the primary Owner.
   */
  private boolean ownerTogglesArmed() {
    if (rankBaselineMode) {
      return pendingRankKey.length() > 0 && isEditableBaselineRank(pendingRankKey);
    }
    return selectedUserId > 0 && !selectedImmutableOwner;
  }

  private static boolean isEditableBaselineRank(String rankKey) {
    // Empty, "owner" and "player" are refused; any other key must appear in RANK_KEYS.
    if (rankKey == null || rankKey.length() == 0) {
      return false;
    }
    if ("owner".equals(rankKey) || "player".equals(rankKey)) {
      return false;
    }
    for (int i = 0; i < RANK_KEYS.length; i++) {
      if (RANK_KEYS[i].equals(rankKey) && !"owner".equals(RANK_KEYS[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unknown keys are shown as the raw key, and null as an empty label.
   */
  private static String rankLabelForKey(String rankKey) {
    for (int i = 0; i < RANK_KEYS.length; i++) {
      if (RANK_KEYS[i].equals(rankKey)) {
        return RANK_LABELS[i];
      }
    }
    return rankKey == null ? "" : rankKey;
  }

  /**
   * Roughly 7 pixels per character plus 8 of padding, never under 54. Example: "Co-Owner" is 8
   * characters, giving 64. Drawing and hit-testing both call this, so chips land where they are
   * clicked.
   */
  private static int rankChipWidth(String label) {
    if (label == null) {
      return 54;
    }
    return Math.max(54, label.length() * 7 + 8);
  }

  private void drawModeToggle(MudClientGraphics g, int tx, int ty, int capIndex) {
    drawModeToggle(g, tx, ty, capIndex, true);
  }

  /**
   * Three 36-pixel buttons placed 38 pixels apart from tx; button m is policy mode m. When not
   * armed, no button is highlighted and all are greyed.
   */
  private void drawModeToggle(
      MudClientGraphics g, int tx, int ty, int capIndex, boolean armed) {
    String[] modeLabels = new String[] {"Def", "On", "Off"};
    int cur = policyModes[capIndex];
    int bx = tx;
    for (int m = 0; m < 3; m++) {
      boolean active = armed && cur == m;
      g.drawBoxAlpha(bx, ty, 36, 14, !armed ? 0x2A2A2A : active ? (m == 2 ? 0x8B1E1E : m == 1 ? 0x2E7D3A : 0x42586A) : ROW_BG, active ? 230 : 160);
      g.drawString(
          modeLabels[m],
          bx + 4, ty + 11, armed ? (active ? 0xFFFFFF : 0xB9C0CC) : 0x666666, 0);
      bx += 38;
    }
  }

  private void drawStaff(MudClientGraphics g, int ty) {
    // The Find input box spans x+90 to x+310 on the row at ty+24; handleStaffWorkspaceClick tests
    // the same rectangle.
    g.drawString(staffWorkspaceSubtitle(), x + 12, ty + 10, 0xF2C14E, 0);
    g.drawString("Find player:", x + 12, ty + 37, 0xB9C0CC, 0);
    g.drawBoxAlpha(x + 90, ty + 24, 220, 18, INPUT_BG, 230);
    g.drawBoxBorder(x + 90, 220, ty + 24, 18, INPUT_BORDER);
    layoutFindInput(x + 98, ty + 33, 204, 16);
    if (findPanel != null) {
      findPanel.handleMouse(mc.mouseX, mc.mouseY, mc.currentMouseButtonDown, mc.lastMouseButtonDown);
      findPanel.drawPanel();
    }
    boolean findHover =
        mc.mouseX >= x + panelW - 72 && mc.mouseX <= x + panelW - 12 && mc.mouseY >= ty + 24 && mc.mouseY <= ty + 42;
    g.drawBoxAlpha(x + panelW - 72, ty + 24, 60, 18, findHover ? ROW_HOVER : 0x765321, 220);
    g.drawString("Find", x + panelW - 56, ty + 37, 0xFFFFFF, 0);
    if (selectedPlayer.length() > 0) {
      // The status text comes from the host's presence lookup made at Find time and is not
      // refreshed while shown.
      g.drawString(selectedPlayer + " — Player", x + 12, ty + 60, 0xFFFFFF, 1);
      g.drawString("Status: " + selectedPresence, x + 12, ty + 74, 0xDDDDDD, 0);
      g.drawString("Available actions are set by Owner.", x + 12, ty + 88, 0xB9C0CC, 0);
    } else {
      g.drawString("No player selected. Enter a name and press Find.", x + 12, ty + 68, 0xB9C0CC, 0);
    }

    String[] labels = staffActionLabels();
    int menuTop = ty + 102;
    staffMenuTop = menuTop;
    // Action rows are 18 pixels apart and must end 4 pixels above the bottom. Example: panelH 360
    // with no status gives menuTop y+132 and (356−132)/18 = 12 visible rows.
    staffVisibleRows = Math.max(1, (y + panelH - 4 - menuTop) / 18);
    staffMaxScroll = Math.max(0, labels.length - staffVisibleRows);
    // The label list depends on the viewer's role, so the scroll is clamped in case it shrank.
    if (staffScroll > staffMaxScroll) {
      staffScroll = staffMaxScroll;
    }
    drawStaffActionRows(g, menuTop, labels);
    // ty+24 is the top of the Find row, used for both the Find button and field hit tests.
    handleStaffWorkspaceClick(ty + 24, menuTop, labels);
  }

  private String staffWorkspaceSubtitle() {
    if (isAdminViewer()) {
      return "Administrative tools - Owner managed";
    }
    if (isSuperModViewer()) {
      return "Review and assignment - Owner managed";
    }
    if (isEventModViewer()) {
      return "Event support only - Owner managed";
    }
    return "Moderator tools - Owner managed";
  }

  private void drawMuteDurations(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    g.drawString("Temporary mute — " + selectedPlayer, x + 160, ty + 13, 0xF2C14E, 0);
    g.drawString("Choose duration (existing mute service).", x + 12, ty + 34, 0xB9C0CC, 0);
    // Option order matches the row numbers in handleMuteDurationClick, which turn into minute
    // counts.
    String[] opts = new String[] {
      "Mute 5 minutes", "Mute 15 minutes", "Mute 60 minutes", "Mute 24 hours", "Mute permanent"
    };
    int rowsTop = ty + 52;
    drawStaffActionRows(g, rowsTop, opts);
    handleMuteDurationClick(ty, rowsTop, opts);
  }

  private void drawWarnReason(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    g.drawString("Warn — " + selectedPlayer, x + 160, ty + 13, 0xF2C14E, 0);
    g.drawString("Enter warn reason (required), then Send.", x + 12, ty + 34, 0xB9C0CC, 0);
    int inputY = ty + 54;
    g.drawBoxAlpha(x + 12, inputY, panelW - 24, 22, INPUT_BG, 230);
    g.drawBoxBorder(x + 12, panelW - 24, inputY, 22, INPUT_BORDER);
    // The shared text field is moved into a wider box here and holds the warn reason instead of a
    // player name.
    if (findPanel != null && findControl >= 0) {
      findPanel.reposition(findControl, x + 16, inputY + 11, panelW - 32, 18);
      findPanel.drawPanel();
    }
    boolean sendHover = hit(x + panelW - 120, y + panelH - 34, 108, 22);
    g.drawBoxAlpha(x + panelW - 120, y + panelH - 34, 108, 22, sendHover ? 0x3FAE55 : 0x2E7D3A, 230);
    g.drawString("Send warn", x + panelW - 100, y + panelH - 19, 0xFFFFFF, 1);
    handleWarnReasonClick(ty, inputY);
  }

  private void handleWarnReasonClick(int backY, int inputY) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    // Going back rebuilds the field and restores the selected name, because the warn reason
    // replaced the name in the same control.
    if (clickBack(backY)) {
      view = View.STAFF;
      statusLine = "";
      rebuildFindInput();
      if (findPanel != null && findControl >= 0 && selectedPlayer != null) {
        findPanel.setText(findControl, selectedPlayer);
      }
      mc.mouseButtonClick = 0;
      return;
    }
    // A click anywhere in the reason box focuses the field and raises the Android keyboard.
    if (hit(x + 12, inputY, panelW - 24, 22)) {
      focusFindField();
      mc.mouseButtonClick = 0;
      return;
    }
    if (hit(x + panelW - 120, y + panelH - 34, 108, 22)) {
      submitWarnReason();
      mc.mouseButtonClick = 0;
    }
  }

  private void submitWarnReason() {
    // Re-checks the target, because the name must still pass Find validation before a command is
    // built.
    if (!requireSelectedPlayer()) {
      showActionResult("Warn denied", "Find a player first, then Open Warn.");
      return;
    }
    String reason = findPanel != null ? findPanel.getControlText(findControl) : "";
    reason = (reason != null ? reason : "").trim();
    if (reason.length() == 0) {
      statusLine = "Enter a warn reason.";
      return;
    }
    // Reasons longer than 120 characters are cut, not refused.
    if (reason.length() > 120) {
      reason = reason.substring(0, 120);
    }
    // Sends "warn <name> <reason>" with spaces in the name turned to underscores, then waits for
    // the server's reply lines.
    beginStaffActionAwait("Warn player", "warn " + sanitizeName(selectedPlayer) + " " + reason);
  }

  private void drawEventRoster(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    g.drawString("Local event view (nearby players)", x + 160, ty + 13, 0xF2C14E, 0);
    int rowsTop = ty + 28;
    // The empty case still offers Back, through the same click handler.
    if (rosterLines == null || rosterLines.length == 0) {
      g.drawString("No players in local view.", x + 12, rowsTop, 0xB9C0CC, 0);
      g.drawString("Join an event area or wait for players to render.", x + 12, ty + 42, 0xB9C0CC, 0);
      handleSimpleBackClick(ty, View.STAFF);
      return;
    }
    // Lines are 16 pixels apart and must start 12 pixels above the bottom; the first shown line is
    // clamped so the list never scrolls past its end.
    int visibleRows = Math.max(1, (y + panelH - 12 - rowsTop) / 16);
    int first = Math.max(0, Math.min(rosterScroll, Math.max(0, rosterLines.length - visibleRows)));
    for (int i = 0; i < visibleRows && (first + i) < rosterLines.length; i++) {
      g.drawString(fit(rosterLines[first + i], 52), x + 12, rowsTop + i * 16, 0xFFFFFF, 0);
    }
    handleSimpleBackClick(ty, View.STAFF);
  }

  private void drawActionResult(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    // Titles are cut to 36 characters to fit beside the Back button.
    g.drawString(fit(actionResultTitle, 36), x + 160, ty + 13, 0xF2C14E, 0);
    int lineY = ty + 32;
    String body = actionResultBody != null ? actionResultBody : "";
    // Wraps the body at 52 characters, cutting at the last space past index 20 when the body is
    // longer. Example: a 70-character body with a space at index 45 draws 45 characters, then the
    // trimmed rest. Text below the panel bottom is dropped.
    while (body.length() > 0 && lineY < y + panelH - 20) {
      String line = body.length() <= 52 ? body : body.substring(0, 52);
      int nl = line.lastIndexOf(' ');
      if (body.length() > 52 && nl > 20) {
        line = body.substring(0, nl);
      }
      g.drawString(line, x + 12, lineY, 0xFFFFFF, 0);
      body = body.substring(line.length()).trim();
      lineY += 14;
    }
    handleSimpleBackClick(ty, View.STAFF);
  }

  /**
   * Shared Back handler for views whose only control is Back; outside and Close clicks are handled
   * first.
   */
  private void handleSimpleBackClick(int backY, View afterBack) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (clickBack(backY)) {
      view = afterBack;
      statusLine = "";
      mc.mouseButtonClick = 0;
    }
  }

  /**
   * Switches to the result view and clears the status strip so the result body has room. Null
   * arguments become defaults.
   */
  private void showActionResult(String title, String body) {
    actionResultTitle = title != null ? title : "Staff action";
    actionResultBody = body != null ? body : "";
    view = View.ACTION_RESULT;
    statusLine = "";
  }

  private void refreshEventRoster() {
    // Only players the client currently tracks are listed, with display name first and account
    // name as the fallback; unnamed entries are skipped.
    java.util.ArrayList<String> out = new java.util.ArrayList<String>();
    try {
      int count = mc.getPlayerCount();
      for (int i = 0; i < count; i++) {
        org.alredor.core.ORSCharacter p = mc.getPlayer(i);
        if (p == null) {
          continue;
        }
        String name = p.displayName != null && p.displayName.length() > 0
            ? p.displayName
            : p.accountName;
        if (name == null || name.length() == 0) {
          continue;
        }
        String line = name + " — local view";
        out.add(line);
      }
      // The local player is inserted at the top as "you".
      if (mc.getLocalPlayer() != null) {
        String me = mc.getLocalPlayer().displayName;
        if (me != null && me.length() > 0) {
          out.add(0, me + " — you");
        }
      }
    } catch (Throwable t) {
      // Any failure replaces the whole list with one line naming the exception class.
      out.clear();
      out.add("Roster unavailable: " + t.getClass().getSimpleName());
    }
    rosterLines = out.toArray(new String[out.size()]);
    rosterScroll = 0;
  }

  /**
   * Labels are matched verbatim by runStaffAction and requiredStaffCapability, so renaming one
   * needs the same change in both. Event mods get a short fixed list and return early; other roles
   * gain groups by flag, and every list ends with the desk, online players and personal entries.
   */
  private String[] staffActionLabels() {
    java.util.ArrayList<String> out = new java.util.ArrayList<String>();
    if (isEventModViewer() && !isModViewer() && !isAdminViewer() && !isOwnerViewer()) {
      out.add("Event participant lookup");
      out.add("Current event roster");
      out.add("Event entry history");
      out.add("Send event notice");
      out.add("Support staff desk");
      out.add("My account (personal)");
      return out.toArray(new String[out.size()]);
    }
    if (isModViewer() || isAdminViewer() || isOwnerViewer() || isSuperModViewer()) {
      out.add("Player lookup");
      out.add("Moderation history");
      out.add("Add staff note");
      out.add("Warn player");
      out.add("Temporary mute");
    }
    if (isSuperModViewer() || isAdminViewer() || isOwnerViewer()) {
      out.add("Review sanctions");
      out.add("Review appeals");
      out.add("Moderator activity");
    }
    if (isAdminViewer() || isOwnerViewer()) {
      out.add("Account investigation");
      out.add("Recovery review");
      out.add("Staff activity");
      out.add("Account action history");
    }
    if (isModViewer() || isAdminViewer() || isOwnerViewer() || isSuperModViewer()) {
      out.add("Kick player");
      out.add("Jail player");
      out.add("Summon player");
    }
    if (isSuperModViewer() || isAdminViewer() || isOwnerViewer()) {
      out.add("Ban player");
    }
    out.add("Support staff desk");
    out.add("Online players");
    if (isOwnerViewer()) {
      out.add("Staff access control");
      out.add("Command Grants");
      out.add("Owner policy (website)");
    }
    if (isAdminViewer() || isOwnerViewer()) {
      out.add("Account dossier (website)");
    }
    out.add("My account (personal)");
    return out.toArray(new String[out.size()]);
  }

  private void drawStaffActionRows(MudClientGraphics g, int rowsTop, String[] labels) {
    // In the staff workspace, scroll and row count come from drawStaff's cached values. Other
    // views, such as mute durations, compute their own rows and never scroll.
    int first = view == View.STAFF ? staffScroll : 0;
    int visibleRows = view == View.STAFF ? Math.max(1, staffVisibleRows) : Math.max(1, (y + panelH - 4 - rowsTop) / 18);
    int maxScroll = view == View.STAFF ? staffMaxScroll : 0;
    for (int i = 0; i < visibleRows; i++) {
      int idx = first + i;
      if (idx >= labels.length) {
        break;
      }
      int ry = rowsTop + i * 18;
      // Rows that would cross 4 pixels above the bottom are not drawn, even if the row count
      // allowed them.
      if (ry + 16 > y + panelH - 4) {
        break;
      }
      boolean hover = mc.mouseX >= x + 10 && mc.mouseX <= x + panelW - 10 && mc.mouseY >= ry && mc.mouseY <= ry + 16;
      g.drawBoxAlpha(x + 10, ry, panelW - 78, 16, hover ? ROW_HOVER : ROW_BG, ROW_ALPHA);
      g.drawString(labels[idx], x + 18, ry + 12, 0xFFFFFF, 0);
      boolean openHover = mc.mouseX >= x + panelW - 66 && mc.mouseX <= x + panelW - 12 && mc.mouseY >= ry && mc.mouseY <= ry + 16;
      g.drawBoxAlpha(x + panelW - 66, ry, 52, 16, openHover ? 0x3FAE55 : 0x765321, 220);
      g.drawString("Open", x + panelW - 48, ry + 12, 0xFFFFFF, 0);
    }
    // Scrollbar id 2 marks the staff list for drag tracking; the Owner permission list uses 1.
    if (maxScroll > 0) {
      drawScrollbar(g, x + panelW - SCROLLBAR_W - 2, rowsTop, Math.max(18, y + panelH - 4 - rowsTop), labels.length,
          visibleRows, staffScroll, 2);
    }
  }

  /**
   * Thumb height is proportional to the visible share, never under 18 pixels, and its position is
   * travel × offset / maxOffset. Example: track 160, 18 total, 10 visible gives thumb 88, travel
   * 72 and maxOffset 8; offset 4 puts the thumb at ty+36.
   */
  private void drawScrollbar(MudClientGraphics g, int tx, int ty, int trackH, int total, int visible, int offset, int id) {
    if (total <= visible || trackH <= 0) {
      return;
    }
    int thumbH = Math.max(18, trackH * visible / total);
    int travel = Math.max(1, trackH - thumbH);
    int maxOffset = Math.max(1, total - visible);
    int thumbY = ty + (travel * Math.max(0, Math.min(offset, maxOffset)) / maxOffset);
    boolean hover = hit(tx, ty, SCROLLBAR_W, trackH);
    g.drawBoxAlpha(tx, ty, SCROLLBAR_W, trackH, SCROLLBAR_TRACK, 220);
    g.drawBoxAlpha(tx + 1, thumbY, SCROLLBAR_W - 2, thumbH, hover || draggingScrollbar == id ? SCROLLBAR_THUMB_HOVER : SCROLLBAR_THUMB, 235);
  }

  private boolean updateScrollbarDrag(int id, int ty, int trackH, int total, int visible) {
    // Runs before click handling in each frame; returns false unless this bar is being dragged.
    if (draggingScrollbar != id) {
      return false;
    }
    // With no button held or clicked the drag ends. It still returns true, so the release frame is
    // not read as a click.
    if (mc.currentMouseButtonDown == 0 && mc.mouseButtonClick == 0) {
      draggingScrollbar = 0;
      return true;
    }
    int thumbH = Math.max(18, trackH * visible / Math.max(1, total));
    int travel = Math.max(1, trackH - thumbH);
    int maxOffset = Math.max(0, total - visible);
    // Offset follows mouse travel scaled to rows. Example: travel 72, maxOffset 8 and a 27-pixel
    // move give 27×8/72 = 3 rows past the start offset.
    int next = scrollbarDragStartOffset + ((mc.mouseY - scrollbarDragStartY) * maxOffset / travel);
    next = Math.max(0, Math.min(maxOffset, next));
    if (id == 1) {
      capScroll = next;
    } else {
      staffScroll = next;
    }
    // The click is consumed while dragging so rows under the cursor do not activate.
    mc.mouseButtonClick = 0;
    return true;
  }

  /**
   * A press on the thumb starts a drag from the current offset. A press elsewhere on the track
   * pages by one screen of rows toward the click, clamped to 0 to maxOffset.
   */
  private boolean handleScrollbarPress(int id, int tx, int ty, int trackH, int total, int visible, int maxOffset) {
    if (maxOffset <= 0 || !hit(tx, ty, SCROLLBAR_W, trackH)) {
      return false;
    }
    int thumbH = Math.max(18, trackH * visible / Math.max(1, total));
    int travel = Math.max(1, trackH - thumbH);
    int cur = id == 1 ? capScroll : staffScroll;
    // Thumb position is recomputed with the same formula as drawScrollbar, so the thumb test
    // matches what is on screen.
    int thumbY = ty + (travel * cur / Math.max(1, maxOffset));
    if (mc.mouseY >= thumbY && mc.mouseY <= thumbY + thumbH) {
      draggingScrollbar = id;
      scrollbarDragStartY = mc.mouseY;
      scrollbarDragStartOffset = cur;
      return true;
    }
    int next = mc.mouseY < thumbY ? cur - visible : cur + visible;
    next = Math.max(0, Math.min(maxOffset, next));
    if (id == 1) {
      capScroll = next;
    } else {
      staffScroll = next;
    }
    return true;
  }

  private void drawCompactSummary(MudClientGraphics g, int ty) {
    g.drawString(lastLoginLabel(), x + 12, ty, 0xFFFFFF, 0);
    g.drawString("Last IP: " + maskedLastIp(), x + 12, ty + 13, 0xDDDDDD, 0);
    String tier = WelcomeNews.subscriptionTierLabel(mc.getWelcomeSubscriptionStatus());
    // Free and Unavailable tiers show in red; every other tier label shows in green.
    int tierColor = ("Free".equals(tier) || "Unavailable".equals(tier))
        ? 0xFF6666
        : 0x55E56A;
    g.drawString("Subscription: " + tier, x + 12, ty + 26, tierColor, 0);
    g.drawString("Open a section below. Sensitive tools use the website.", x + 12, ty + 39, 0xB9C0CC, 0);
  }

  private void drawInfo(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    g.drawString(lastLoginLabel(), x + 12, ty + 26, 0xFFFFFF, 0);
    g.drawString("Last IP (masked): " + maskedLastIp(), x + 12, ty + 40, 0xDDDDDD, 0);
    String tier = WelcomeNews.subscriptionTierLabel(mc.getWelcomeSubscriptionStatus());
    int tierColor = ("Free".equals(tier) || "Unavailable".equals(tier))
        ? 0xFF6666
        : 0x55E56A;
    g.drawString("Subscription: " + tier, x + 12, ty + 54, tierColor, 0);
    g.drawString("Email / security details: website Security Center", x + 12, ty + 68, 0xB9C0CC, 0);
    // Order matches handleInfoClick: security, account, subscriptions.
    String[] rows = new String[] {
      "Open Security Center (website)",
      "Open My Account (website)",
      "Open Subscriptions (website)"
    };
    int rowsTop = ty + 96;
    drawMenuRows(g, rowsTop, rows);
    handleInfoClick(ty, rowsTop, rows.length);
  }

  private void drawSubscriptions(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    g.drawString(
        "Current tier: " + WelcomeNews.subscriptionTierLabel(mc.getWelcomeSubscriptionStatus()),
        x + 12,
        ty + 26,
        0xF2C14E,
        1);
    g.drawString("Buy Diamonds / cards on the website store.", x + 12, ty + 44, 0xB9C0CC, 0);
    String[] rows = new String[] {
      "Membership & benefits (in client)",
      "Open Diamonds / membership (website)",
      "Open My Account (website)"
    };
    int rowsTop = ty + 74;
    drawMenuRows(g, rowsTop, rows);
    handleSubscriptionsClick(ty, rowsTop, rows.length);
  }

  private void drawSecurity(MudClientGraphics g, int ty) {
    drawBackRow(g, ty);
    g.drawString("Secure website tools (login required):", x + 12, ty + 26, 0xB9C0CC, 0);
    // Order matches the switch cases in handleSecurityClick.
    String[] rows = new String[] {
      "Security overview",
      "Verify email / compliance",
      "Email & password",
      "Authenticator (TOTP)",
      "Security questions",
      "IP whitelist",
      "Trusted devices"
    };
    int rowsTop = ty + 42;
    drawMenuRows(g, rowsTop, rows);
    handleSecurityClick(ty, rowsTop, rows.length);
  }

  private void drawBackRow(MudClientGraphics g, int ty) {
    // Same 140 by 18 rectangle that clickBack tests.
    boolean hover = mc.mouseX >= x + 10 && mc.mouseX <= x + 150 && mc.mouseY >= ty && mc.mouseY <= ty + 18;
    g.drawBoxAlpha(x + 10, ty, 140, 18, hover ? ROW_HOVER : ROW_BG, ROW_ALPHA);
    g.drawString("< Back", x + 18, ty + 13, 0xFFFFFF, 0);
  }

  private void drawMenuRows(MudClientGraphics g, int rowsTop, String[] labels) {
    for (int i = 0; i < labels.length; i++) {
      int ry = rowsTop + i * 24;
      // Rows are drawn only while they end at least 6 pixels above the panel bottom.
      if (ry + 20 > y + panelH - 6) {
        break;
      }
      boolean hover = mc.mouseX >= x + 10 && mc.mouseX <= x + panelW - 10 && mc.mouseY >= ry && mc.mouseY <= ry + 20;
      g.drawBoxAlpha(x + 10, ry, panelW - 20, 20, hover ? ROW_HOVER : ROW_BG, ROW_ALPHA);
      g.drawString(labels[i], x + 18, ry + 14, 0xFFFFFF, 1);
    }
  }

  private void handleOwnerAccessClick(
      int findRow, int chipY, int permStart, int permRow, int visibleRows, int capMax, int btnY) {
    // The scrollbar rectangle is rebuilt with the same formula as drawOwnerAccess so drag and
    // press line up with the painted bar.
    int barTop = permStart;
    int barH = Math.max(18, visibleRows * permRow - 2);
    // An active thumb drag takes the whole frame, before any other control.
    if (updateScrollbarDrag(1, barTop, barH, CAP_KEYS.length, visibleRows)) {
      return;
    }
    // Clicks are blocked during the open gate, outside the panel, on the tab bar or on Close.
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    // The Find button is tested before the field, and both lie on the same 18-pixel row.
    if (mc.mouseY >= findRow
        && mc.mouseY <= findRow + 18
        && mc.mouseX >= x + panelW - 72
        && mc.mouseX <= x + panelW - 12) {
      runOwnerFind();
      mc.mouseButtonClick = 0;
      return;
    }
    if (mc.mouseY >= findRow
        && mc.mouseY <= findRow + 18
        && mc.mouseX >= x + 10
        && mc.mouseX <= x + panelW - 90) {
      focusFindField();
      mc.mouseButtonClick = 0;
      return;
    }
    // Rank chips: pending rank for a found account, or live baseline selection.
    int chipX = x + 52;
    int rowN = 0;
    for (int i = 0; i < RANK_KEYS.length; i++) {
      // Primary Owner is never selected as a baseline to edit.
      if ("owner".equals(RANK_KEYS[i]) && rankBaselineMode && selectedUserId <= 0) {
        continue;
      }
      int cw = rankChipWidth(RANK_LABELS[i]);
      if (chipX + cw > x + panelW - 12) {
        chipX = x + 52;
        rowN++;
        if (rowN > 1) {
          break;
        }
      }
      int cy = chipY + rowN * 17;
      if (hit(chipX, cy, cw, 15)) {
        // A loaded primary Owner refuses every chip.
        if (selectedImmutableOwner && selectedUserId > 0) {
          statusLine = "ACCESS DENIED: Primary Owner rank is immutable.";
          mc.mouseButtonClick = 0;
          return;
        }
        // For a loaded account a chip only stages the rank; nothing reaches the server until Set
        // rank.
        if (selectedUserId > 0 && !rankBaselineMode) {
          pendingRankKey = RANK_KEYS[i];
          statusLine = "Unsaved rank: " + RANK_LABELS[i] + " — press Set rank to apply.";
        } else if ("owner".equals(RANK_KEYS[i])) {
          // Live baseline: Owner is immutable.
          statusLine = "Owner baseline is immutable. Find an account to assign Owner rank.";
        } else {
          // Switch chip → live baseline for that rank.
          clearOwnerSelectionKeepingFind();
          rankBaselineMode = true;
          pendingRankKey = RANK_KEYS[i];
          selectedRankKey = RANK_KEYS[i];
          selectedRankLabel = RANK_LABELS[i];
          loadRankBaseline(selectedRankKey);
        }
        mc.mouseButtonClick = 0;
        return;
      }
      chipX += cw + 4;
    }
    if (handleScrollbarPress(1, x + panelW - SCROLLBAR_W - 12, barTop, barH, CAP_KEYS.length, visibleRows,
        capMax)) {
      mc.mouseButtonClick = 0;
      return;
    }
    // Clicking the mode already set changes nothing; any other mode marks the row dirty and shows
    // an "Unsaved" status naming the capability and the new mode.
    boolean armed = ownerTogglesArmed();
    if (armed) {
      for (int i = 0; i < visibleRows; i++) {
        int idx = capScroll + i;
        if (idx >= CAP_KEYS.length) {
          break;
        }
        int ry = permStart + i * permRow;
        int bx = x + panelW - 168;
        for (int m = 0; m < 3; m++) {
          if (hit(bx, ry, 36, 14)) {
            if (policyModes[idx] != m) {
              policyModes[idx] = m;
              policyDirty[idx] = true;
              statusLine = "Unsaved: " + CAP_LABELS[idx] + " → "
                  + (m == MODE_ALLOW ? "On" : m == MODE_DENY ? "Off" : "Default")
                  + (rankBaselineMode ? " (rank baseline)" : " (this account)");
            }
            mc.mouseButtonClick = 0;
            return;
          }
          bx += 38;
        }
      }
    } else {
      // Not armed: explain instead of toggling.
      for (int i = 0; i < visibleRows; i++) {
        int ry = permStart + i * permRow;
        int bx = x + panelW - 168;
        for (int m = 0; m < 3; m++) {
          if (hit(bx, ry, 36, 14)) {
            statusLine = "Select a rank chip first (live baseline), or Find an account.";
            mc.mouseButtonClick = 0;
            return;
          }
          bx += 38;
        }
      }
    }
    // The buttons are tested last and use the same rectangles that drawOwnerAccess painted.
    if (hit(x + 8, btnY, 88, 16)) {
      runOwnerSave();
      mc.mouseButtonClick = 0;
      return;
    }
    if (hit(x + 100, btnY, 78, 16)) {
      if (rankBaselineMode) {
        statusLine = "Set rank needs a Found account. Rank chips edit live baselines.";
      } else {
        runOwnerSetRank();
      }
      mc.mouseButtonClick = 0;
      return;
    }
    if (hit(x + 182, btnY, 70, 16)) {
      if (rankBaselineMode) {
        statusLine = "Enable needs a Found account.";
      } else {
        runOwnerEnable();
      }
      mc.mouseButtonClick = 0;
      return;
    }
    if (hit(x + 256, btnY, 78, 16)) {
      if (rankBaselineMode) {
        statusLine = "Disable needs a Found account.";
      } else {
        runOwnerDisable();
      }
      mc.mouseButtonClick = 0;
      return;
    }
    if (hit(x + 338, btnY, 88, 16)) {
      // Owner can switch to the staff workspace; the field is rebuilt with the current
      // selectedPlayer.
      view = View.STAFF;
      statusLine = "Staff tools — Owner managed.";
      rebuildFindInput();
      focusFindField();
      mc.mouseButtonClick = 0;
    } else {
      // Any other click inside the panel is still consumed so it does not reach the game behind.
      mc.mouseButtonClick = 0;
    }
  }

  private void handleHubClick(int rowsTop, int rows) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    int row = clickedRow(rowsTop, rows);
    // Clicks between or below rows are consumed without action.
    if (row < 0) {
      mc.mouseButtonClick = 0;
      return;
    }
    mc.mouseButtonClick = 0;
    applyPersonalHubChoice(row);
  }

  private void handlePlayerHubFromStaff(int backY, int rowsTop, int rows) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (clickBack(backY)) {
      // Back returns the Owner to the editor and other staff to the workspace.
      view = isOwnerViewer() ? View.OWNER_ACCESS : View.STAFF;
      statusLine = "";
      focusFindField();
      mc.mouseButtonClick = 0;
      return;
    }
    int row = clickedRow(rowsTop, rows);
    mc.mouseButtonClick = 0;
    if (row >= 0) {
      applyPersonalHubChoice(row);
    }
  }

  /**
   * Rows handing off to another client screen close this panel first. The website rows keep it
   * open and report through the status line.
   */
  private void applyPersonalHubChoice(int row) {
    if (row == 0) {
      view = View.INFO;
      statusLine = "";
    } else if (row == 1) {
      close();
      // Support entries do not call onAccountOrSupportPanelClosed here; their host calls open the
      // support panel instead.
      mc.onAccountOrSupportPanelClosed();
      mc.sendCommandString("membership");
    } else if (row == 2) {
      view = View.SECURITY;
      statusLine = "";
    } else if (row == 3) {
      close();
      mc.onAccountOrSupportPanelClosed();
      mc.openMoreSettingsFromAccountPanel();
    } else if (row == 4) {
      close();
      mc.openSupportMyTicketsFromAccount();
    } else if (row == 5) {
      close();
      mc.openSupportMyMutesFromAccount();
    } else if (row == 6) {
      close();
      mc.openSupportHubFromAccount();
    } else if (row == 7) {
      close();
      mc.onAccountOrSupportPanelClosed();
      mc.requestLogoutFromAccountPanel();
    } else if (row == 8) {
      openUrl("https://game.example/account.php", "My Account");
    } else if (row == 9) {
      close();
      mc.onAccountOrSupportPanelClosed();
      mc.sendCommandString("cmds");
    } else if (row == 10) {
      openUrl("https://game.example/forum.php", "Forums");
    } else if (row == 11) {
      openUrl("https://discord.gg/EXAMPLE", "Discord");
    }
  }

  private void handleStaffWorkspaceClick(int findRow, int menuTop, String[] labels) {
    // The drag check runs before beginClick, so a drag keeps working even though the held button
    // is not a fresh click.
    if (updateScrollbarDrag(2, menuTop, Math.max(18, y + panelH - 4 - menuTop), labels.length, staffVisibleRows)) {
      return;
    }
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (mc.mouseY >= findRow
        && mc.mouseY <= findRow + 18
        && mc.mouseX >= x + panelW - 72
        && mc.mouseX <= x + panelW - 12) {
      runFind();
      mc.mouseButtonClick = 0;
      return;
    }
    // This field rectangle matches the 220-pixel input box painted by drawStaff.
    if (mc.mouseY >= findRow
        && mc.mouseY <= findRow + 18
        && mc.mouseX >= x + 90
        && mc.mouseX <= x + 310) {
      focusFindField();
      mc.mouseButtonClick = 0;
      return;
    }
    if (handleScrollbarPress(2, x + panelW - SCROLLBAR_W - 2, menuTop, Math.max(18, y + panelH - 4 - menuTop),
        labels.length, staffVisibleRows, staffMaxScroll)) {
      mc.mouseButtonClick = 0;
      return;
    }
    // The returned index already includes staffScroll, so it selects directly from labels.
    int row = clickedOpenRow(menuTop, labels.length, staffScroll, staffVisibleRows);
    mc.mouseButtonClick = 0;
    if (row >= 0 && row < labels.length) {
      runStaffAction(labels[row]);
    }
  }

  private void handleMuteDurationClick(int backY, int rowsTop, String[] opts) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (clickBack(backY)) {
      view = View.STAFF;
      statusLine = "";
      mc.mouseButtonClick = 0;
      return;
    }
    // Duration rows never scroll, so the two-argument form counts from row 0.
    int row = clickedOpenRow(rowsTop, opts.length);
    mc.mouseButtonClick = 0;
    if (row < 0 || row >= opts.length || !requireSelectedPlayer()) {
      return;
    }
    // Minutes go as the last argument. Example: row 3 with target "Blue Fox" sends "mute Blue_Fox
    // 1440", and row 4 sends -1 for the permanent option.
    String name = sanitizeName(selectedPlayer);
    String cmd;
    if (row == 0) {
      cmd = "mute " + name + " 5";
    } else if (row == 1) {
      cmd = "mute " + name + " 15";
    } else if (row == 2) {
      cmd = "mute " + name + " 60";
    } else if (row == 3) {
      cmd = "mute " + name + " 1440";
    } else if (row == 4) {
      cmd = "mute " + name + " -1";
    } else {
      return;
    }
    beginStaffActionAwait("Temporary mute", cmd);
  }

  private void runStaffAction(String label) {
    // Deny early when loaded staff caps lack the required capability; the server still decides.
    String requiredCap = requiredStaffCapability(label);
    // The check blocks only when loaded caps prove a denial. With caps not loaded,
    // staffCapabilityDenied returns false and the server decides.
    if (requiredCap != null && staffCapabilityDenied(requiredCap)) {
      showActionResult(
          "Access denied",
          "Owner policy has not granted " + capabilityLabel(requiredCap)
              + " to this account. Ask the Owner to enable it in Staff access control.");
      return;
    }
    if ("Staff access control".equals(label)) {
      view = View.OWNER_ACCESS;
      statusLine = "Staff access control — Owner only.";
      mc.ensureSupportSyncTokenFromAccount();
      rebuildFindInput();
      focusFindField();
    } else if ("Player lookup".equals(label)
        || "Event participant lookup".equals(label)
        || "Account investigation".equals(label)) {
      // Lookup labels all send the same info command for the selected player.
      if (!requireSelectedPlayer()) {
        showActionResult("Lookup denied", "Find a player first, then Open lookup.");
        return;
      }
      beginStaffActionAwait(label, "info " + sanitizeName(selectedPlayer));
    } else if ("Moderation history".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("History denied", "Find a player first, then Open history.");
        return;
      }
      String player = sanitizeName(selectedPlayer);
      // Only the player name is URL-encoded; the type filters are already encoded in the fixed
      // text.
      openUrl(
          "https://game.example/admin_game_logs.php?target="
              + urlEncodeQuery(player)
              + "&types%5B0%5D=staff_command&types%5B1%5D=player_command",
          "Moderation history (website evidence)");
      showActionResult(
          "Moderation history",
          "Opened Game Event Tracker filtered to actions targeting "
              + selectedPlayer
              + ". Requires Moderation Ledger / Game Evidence access on the website.");
    } else if ("Account action history".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("History denied", "Find a player first, then Open history.");
        return;
      }
      String player = sanitizeName(selectedPlayer);
      openUrl(
          "https://game.example/admin_game_logs.php?player=" + urlEncodeQuery(player),
          "Account action history (website evidence)");
      showActionResult(
          "Account action history",
          "Opened Game Event Tracker filtered to actions performed by "
              + selectedPlayer
              + ".");
    } else if ("Event entry history".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("History denied", "Find a player first, then Open history.");
        return;
      }
      String player = sanitizeName(selectedPlayer);
      openUrl(
          "https://game.example/admin_game_logs.php?player="
              + urlEncodeQuery(player)
              + "&q=event",
          "Event entry history (website evidence)");
      showActionResult(
          "Event entry history",
          "Opened Game Event Tracker for " + selectedPlayer + " with event search.");
    } else if ("Staff activity".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Activity denied", "Find a staff member first, then Open activity.");
        return;
      }
      String player = sanitizeName(selectedPlayer);
      openUrl(
          "https://game.example/admin_game_logs.php?player="
              + urlEncodeQuery(player)
              + "&types%5B0%5D=staff_command",
          "Staff activity (website evidence)");
      showActionResult(
          label,
          "Opened staff-command evidence for " + selectedPlayer + ". This is not a player info dump.");
    } else if ("Moderator activity".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Activity denied", "Find a staff member first, then Open activity.");
        return;
      }
      String player = sanitizeName(selectedPlayer);
      openUrl(
          "https://game.example/admin_game_logs.php?player="
              + urlEncodeQuery(player)
              + "&types%5B0%5D=staff_command",
          "Staff activity (website evidence)");
      showActionResult(
          label,
          "Opened staff-command evidence for " + selectedPlayer + ". This is not a player info dump.");
    } else if ("Add staff note".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult(
            "Staff note unavailable",
            "Find a player first. Staff notes are attached to a support case, not sent as a warning.");
        return;
      }
      // The name is captured, the panel closed and the message tab switched to Support, then the
      // support panel opens its staff queue with that name for an internal note.
      String target = selectedPlayer;
      close();
      mc.messageTabSelected = org.alredor.core.enumerations.MessageTab.SUPPORT;
      if (mc.supportInterface != null) {
        mc.supportInterface.openStaffQueueForInternalNote(target);
      }
    } else if ("Warn player".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Warn denied", "Find a player first, then Open Warn.");
        return;
      }
      // The shared field is cleared and focused so it can take the warn reason.
      view = View.WARN_REASON;
      statusLine = "";
      rebuildFindInput();
      if (findPanel != null && findControl >= 0) {
        findPanel.setText(findControl, "");
        findPanel.setFocus(findControl);
      }
    } else if ("Temporary mute".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Mute denied", "Find a player first, then Open Temporary mute.");
        return;
      }
      view = View.MUTE_DURATIONS;
      statusLine = "";
    } else if ("Review sanctions".equals(label)
        || "Review appeals".equals(label)
        || "Recovery review".equals(label)) {
      close();
      mc.openSupportStaffQueueFromAccount();
    } else if ("Current event roster".equals(label)) {
      // The roster is a snapshot of locally tracked players taken now; it does not update while
      // shown.
      refreshEventRoster();
      view = View.EVENT_ROSTER;
      statusLine = rosterLines.length == 0 ? "Local roster empty." : "Showing " + rosterLines.length + " local player(s).";
    } else if ("Send event notice".equals(label)) {
      close();
      mc.onAccountOrSupportPanelClosed();
      // Closes the panel and leaves the announce command typed in chat for the user to finish.
      mc.prefillChatCommandFromAccount("announce ");
    } else if ("Kick player".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Kick denied", "Find a player first, then Open Kick.");
        return;
      }
      // Kick, jail, summon and ban each send one command with the underscored name and wait for
      // the result.
      beginStaffActionAwait(label, "kick " + sanitizeName(selectedPlayer));
    } else if ("Jail player".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Jail denied", "Find a player first, then Open Jail.");
        return;
      }
      beginStaffActionAwait(label, "jail " + sanitizeName(selectedPlayer));
    } else if ("Summon player".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Summon denied", "Find a player first, then Open Summon.");
        return;
      }
      beginStaffActionAwait(label, "summon " + sanitizeName(selectedPlayer));
    } else if ("Ban player".equals(label)) {
      if (!requireSelectedPlayer()) {
        showActionResult("Ban denied", "Find a player first, then Open Ban.");
        return;
      }
      beginStaffActionAwait(label, "ban " + sanitizeName(selectedPlayer));
    } else if ("Support staff desk".equals(label)) {
      close();
      mc.openSupportStaffQueueFromAccount();
    } else if ("Online players".equals(label)) {
      close();
      mc.onAccountOrSupportPanelClosed();
      mc.openOnlinePlayersFromAccount();
    } else if ("Command Grants".equals(label)) {
      close();
      mc.onAccountOrSupportPanelClosed();
      mc.openCommandGrantPanelFromAccount();
    } else if ("Owner policy (website)".equals(label)) {
      openUrl("https://game.example/admin_permissions.php", "Owner staff permissions");
    } else if ("Account dossier (website)".equals(label)) {
      openUrl("https://game.example/admin.php#accounts", "Account dossier");
    } else if ("My account (personal)".equals(label)) {
      view = View.HUB;
      staffScroll = 0;
      statusLine = "";
    }
  }

  /**
   * Labels not listed return null and get no client-side capability check.
   */
  private String requiredStaffCapability(String label) {
    if ("Support staff desk".equals(label) || "Add staff note".equals(label)) {
      return "support_desk";
    }
    if ("Review sanctions".equals(label)
        || "Review appeals".equals(label)
        || "Moderation history".equals(label)) {
      return "view_moderation_ledger";
    }
    if ("Moderator activity".equals(label)
        || "Staff activity".equals(label)
        || "Account action history".equals(label)
        || "Event entry history".equals(label)) {
      return "view_game_logs";
    }
    if ("Account investigation".equals(label) || "Account dossier (website)".equals(label)) {
      return "view_accounts";
    }
    return null;
  }

  private boolean staffCapabilityDenied(String capKey) {
    try {
      if (mc == null
          || mc.supportInterface == null
          || mc.supportInterface.getManager() == null) {
        return false;
      }
      org.alredor.core.support.ClientSupportManager m =
          mc.supportInterface.getManager();
      // Only enforce when website staff caps are loaded; otherwise leave to server.
      if (!m.hasStaffCaps()) {
        return false;
      }
      // A suspended staff account is denied every capability, whatever caps it holds.
      return m.isStaffSuspended() || !m.hasStaffCap(capKey);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Names match the CAP_LABELS entries for the four keys requiredStaffCapability can return; any
   * other key is shown raw.
   */
  private String capabilityLabel(String capKey) {
    if ("support_desk".equals(capKey)) {
      return "Support Case Desk";
    }
    if ("view_moderation_ledger".equals(capKey)) {
      return "Moderation Ledger";
    }
    if ("view_game_logs".equals(capKey)) {
      return "Game Evidence";
    }
    if ("view_accounts".equals(capKey)) {
      return "Account Directory";
    }
    return capKey;
  }

  private boolean requireSelectedPlayer() {
    // selectedPlayer can also come from an Owner Find reply, so it is checked again with the same
    // rules as typed names.
    if (selectedPlayer == null || selectedPlayer.trim().length() == 0) {
      statusLine = "Find a real player name first, then Open a tool.";
      return false;
    }
    String err = validateFindName(selectedPlayer.trim());
    if (err != null) {
      statusLine = "Find a real player name first, then Open a tool.";
      return false;
    }
    return true;
  }

  /** Exact in-game account/character name only — no wildcards or bare macros. */
  private static String validateFindName(String raw) {
    if (raw == null || raw.length() == 0) {
      return "Enter an exact account or character name to Find.";
    }
    if ("*".equals(raw) || "?".equals(raw) || "%".equals(raw)
        || raw.indexOf('*') >= 0 || raw.indexOf('?') >= 0 || raw.indexOf('%') >= 0) {
      return "Wildcards like * are not allowed — type the exact name (e.g. bluefox).";
    }
    if (raw.length() < 2) {
      return "Name is too short — type the full exact character/account name.";
    }
    for (int i = 0; i < raw.length(); i++) {
      char ch = raw.charAt(i);
      if (ch <= ' ' || ch == '/' || ch == '\\' || ch == '"' || ch == '\'') {
        return "Name has invalid characters — use the exact in-game name only.";
      }
    }
    return null;
  }

  private void clearFindField() {
    if (findPanel != null && findControl >= 0) {
      findPanel.setText(findControl, "");
    }
  }

  /**
   * Staff Find is local: it validates the text and asks the host for presence, with no network
   * request.
   */
  private void runFind() {
    String q = findPanel != null ? findPanel.getControlText(findControl) : "";
    q = (q != null ? q : "").trim();
    String err = validateFindName(q);
    if (err != null) {
      statusLine = err;
      // An invalid name clears any earlier target so tools cannot act on it.
      selectedPlayer = "";
      selectedPresence = "";
      return;
    }
    if (selectedUserId > 0 && !q.equalsIgnoreCase(selectedPlayer)) {
      clearOwnerSelection();
    }
    selectedPlayer = q;
    selectedPresence = mc.resolveStaffTargetPresence(q);
    statusLine = "Selected " + selectedPlayer + " (" + selectedPresence + "). Open a tool.";
  }

  /** Owner-only: load staff identity/policies by exact username (no wildcards). */
  private void runOwnerFind() {
    // A lookup already in flight ignores new requests.
    if (findBusy) {
      return;
    }
    String q = findPanel != null ? findPanel.getControlText(findControl) : "";
    q = (q != null ? q : "").trim();
    String err = validateFindName(q);
    if (err != null) {
      statusLine = err;
      clearOwnerSelection();
      return;
    }
    // The old selection is cleared before the lookup starts, so a stale user id cannot be saved
    // while the new one loads.
    clearOwnerSelection();
    selectedPlayer = q;
    String token = mc.getSupportSyncToken();
    // Without a token the name is parked for onSupportSyncTokenUpdated, with the retry count
    // reset, and a token refresh is requested.
    if (token == null || token.length() == 0) {
      ownerFindRetryName = q;
      ownerFindAuthRetries = 0;
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing Owner auth token...";
      return;
    }
    dispatchOwnerFind(q, token, false);
  }

  private void dispatchOwnerFind(final String queryName, String token, final boolean isAuthRetry) {
    // The generation is captured in a final local so the callback can prove it belongs to the
    // newest lookup.
    final int generation = ++ownerFindGeneration;
    ownerFindPendingName = queryName;
    findBusy = true;
    statusLine = "Looking up " + queryName + "...";
    StaffAccessHttpSync.findStaff(
        mudclient.clientPort,
        token,
        queryName,
        new ClientPort.HttpTextCallback() {
          public void done(String body) {
            applyOwnerFindResult(generation, queryName, body, isAuthRetry);
          }
        });
  }

  /**
   * Applies a Find reply. The apply methods are synchronized with each other so replies never
   * interleave their writes to the selection and policy fields.
   */
  private synchronized void applyOwnerFindResult(
      int generation, String queryName, String body, boolean isAuthRetry) {
    // A stale reply returns before clearing findBusy, leaving the flag to the newer lookup.
    if (generation != ownerFindGeneration) {
      return;
    }
    findBusy = false;
    if (!queryName.equals(ownerFindPendingName)) {
      return;
    }
    // Success is detected by substring, so "ok":true or "success":true must appear with no space
    // after the colon.
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      ownerFindAuthRetries = 0;
      ownerFindRetryName = "";
      ownerFindPendingName = "";
      ownerFindLoadedQuery = queryName;
      selectedUserId = extractInt(body, "user_id");
      selectedPlayer = extractString(body, "username");
      if (selectedPlayer.length() == 0) {
        selectedPlayer = queryName;
      }
      // A reply without a positive user_id is treated as malformed and clears everything.
      if (selectedUserId <= 0) {
        clearOwnerSelection();
        statusLine = "ACTION FAILED: Staff access response was malformed.";
        return;
      }
      selectedRankKey = extractString(body, "rank_key");
      selectedRankLabel = extractString(body, "rank_label");
      if (selectedRankLabel.length() == 0) {
        // The label falls back to the rank key, then to "Player".
        selectedRankLabel = selectedRankKey.length() > 0 ? selectedRankKey : "Player";
      }
      pendingRankKey = selectedRankKey;
      capScroll = 0;
      // A found account switches the editor to account mode with its current rank staged on the
      // chips.
      rankBaselineMode = false;
      // Both spacings after the colon are accepted for these flags.
      selectedWebsiteActive =
          body.indexOf("\"website_staff_active\":true") >= 0
              || body.indexOf("\"website_staff_active\": true") >= 0;
      selectedImmutableOwner =
          body.indexOf("\"is_primary_owner\":true") >= 0
              || body.indexOf("\"is_primary_owner\": true") >= 0;
      applyPoliciesFromJson(body);
      policiesLoaded = true;
      if (selectedImmutableOwner) {
        statusLine = selectedPlayer + " is primary Owner — access is immutable.";
      } else {
        statusLine =
            "Loaded "
                + selectedPlayer
                + " ("
                + selectedRankLabel
                + "). Account overrides — Set rank and/or Default/On/Off, then Save.";
      }
      return;
    }
    String classified = classifyOwnerFindFailure(body);
    // Auth errors get one automatic retry after a token refresh. A reply to a retry, or a second
    // failure, falls through to the error message.
    if (("unauthorized".equals(classified)
            || "token_expired".equals(classified)
            || "missing_token".equals(classified))
        && !isAuthRetry
        && ownerFindAuthRetries < 1) {
      ownerFindAuthRetries++;
      ownerFindRetryName = queryName;
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Owner auth expired — refreshing token...";
      return;
    }
    clearOwnerSelection();
    statusLine = ownerFindFailureMessage(queryName, body, classified);
    ownerFindPendingName = "";
    ownerFindRetryName = "";
  }

  /**
   * Full reset. The editor returns to baseline mode with no rank chosen and every toggle on Def.
   */
  private void clearOwnerSelection() {
    selectedUserId = 0;
    selectedPlayer = "";
    selectedRankLabel = "";
    selectedRankKey = "";
    pendingRankKey = "";
    ownerFindLoadedQuery = "";
    selectedWebsiteActive = false;
    selectedImmutableOwner = false;
    policiesLoaded = false;
    rankBaselineMode = true;
    resetPoliciesToInherit();
  }

  /**
   * Drops only the account. Rank fields, pendingRankKey and rankBaselineMode are left for the chip
   * handler to set next.
   */
  private void clearOwnerSelectionKeepingFind() {
    selectedUserId = 0;
    selectedPlayer = "";
    ownerFindLoadedQuery = "";
    selectedWebsiteActive = false;
    selectedImmutableOwner = false;
    policiesLoaded = false;
    resetPoliciesToInherit();
  }

  /** Load the live RANK baseline for the given rank. */
  private void loadRankBaseline(final String rankKey) {
    // Owner and unknown ranks are refused before any request.
    if (!isEditableBaselineRank(rankKey)) {
      statusLine = "That rank baseline cannot be edited.";
      return;
    }
    String token = mc.getSupportSyncToken();
    // No automatic retry here; the status asks for a second click once a token arrives.
    if (token == null || token.length() == 0) {
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing Owner auth token — click the rank again.";
      return;
    }
    findBusy = true;
    statusLine = "Loading live " + rankLabelForKey(rankKey) + " baseline...";
    StaffAccessHttpSync.getRankPolicies(
        mudclient.clientPort,
        token,
        rankKey,
        new ClientPort.HttpTextCallback() {
          public void done(String body) {
            applyRankBaselineLoadResult(rankKey, body);
          }
        });
  }

  /**
   * Applies a baseline load. findBusy is cleared first, but the reply is dropped if the editor
   * left baseline mode or another rank was picked in the meantime.
   */
  private synchronized void applyRankBaselineLoadResult(String rankKey, String body) {
    findBusy = false;
    if (!rankBaselineMode || !rankKey.equals(pendingRankKey)) {
      return;
    }
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      applyPoliciesFromJson(body);
      policiesLoaded = true;
      // The server's rank key and label win; the requested key and local label fill in when
      // absent.
      selectedRankKey = extractString(body, "rank_key");
      if (selectedRankKey.length() == 0) {
        selectedRankKey = rankKey;
      }
      selectedRankLabel = extractString(body, "rank_label");
      if (selectedRankLabel.length() == 0) {
        selectedRankLabel = rankLabelForKey(selectedRankKey);
      }
      pendingRankKey = selectedRankKey;
      statusLine = extractString(body, "message");
      if (statusLine.length() == 0) {
        statusLine =
            "Editing live " + selectedRankLabel + " baseline. Toggle Def/On/Off, then Save perms.";
      }
      return;
    }
    statusLine = ownerFailure(body, "Could not load rank baseline — check Owner auth.");
    policiesLoaded = false;
  }

  /**
   * Reduces a failed reply to one key. A null or empty body means network; an "error" field wins,
   * lowercased; otherwise keywords are searched in a fixed order. Example: a body containing both
   * "not_found" and "timeout" is classified not_found.
   */
  private static String classifyOwnerFindFailure(String body) {
    if (body == null || body.length() == 0) {
      return "network";
    }
    String err = extractString(body, "error").toLowerCase();
    if (err.length() > 0) {
      return err;
    }
    if (body.indexOf("not_found") >= 0) {
      return "not_found";
    }
    if (body.indexOf("unauthorized") >= 0) {
      return "unauthorized";
    }
    if (body.indexOf("token_expired") >= 0) {
      return "token_expired";
    }
    if (body.indexOf("forbidden") >= 0) {
      return "forbidden";
    }
    if (body.indexOf("timeout") >= 0) {
      return "timeout";
    }
    if (body.indexOf("transport") >= 0) {
      return "transport";
    }
    if (body.indexOf("network") >= 0) {
      return "network";
    }
    if (body.indexOf("server_error") >= 0) {
      return "server_error";
    }
    return "api_error";
  }

  private static String ownerFindFailureMessage(String query, String body, String classified) {
    if ("not_found".equals(classified)) {
      return "No account matched \"" + query + "\".";
    }
    if ("unauthorized".equals(classified)
        || "token_expired".equals(classified)
        || "missing_token".equals(classified)) {
      return "ACCESS DENIED: Owner authentication required or expired. Reopen Account after login.";
    }
    if ("forbidden".equals(classified) || "immutable_owner".equals(classified)) {
      return "ACCESS DENIED: This Owner account cannot manage that target.";
    }
    if ("timeout".equals(classified)) {
      return "ACTION FAILED: Find timed out — try again.";
    }
    if ("transport".equals(classified)) {
      return "ACTION FAILED: Secure connection to staff access API failed.";
    }
    if ("network".equals(classified)) {
      return "ACTION FAILED: Network unavailable for staff access Find.";
    }
    if ("server_error".equals(classified)) {
      return "ACTION FAILED: Staff access API server error.";
    }
    // Unclassified failures show the server's message, then its error, then a generic text.
    String api = extractString(body, "message");
    if (api.length() == 0) {
      api = extractString(body, "error");
    }
    if (api.length() > 0) {
      return "ACTION FAILED: " + api;
    }
    return "ACTION FAILED: Find could not load that account.";
  }

  /** Retries a pending Owner Find once a fresh sync token is available. */
  public void onSupportSyncTokenUpdated() {
    if (!visible
        || view != View.OWNER_ACCESS
        || ownerFindRetryName == null
        || ownerFindRetryName.length() == 0
        || findBusy) {
      return;
    }
    String token = mc.getSupportSyncToken();
    if (token == null || token.length() == 0) {
      return;
    }
    final String retryName = ownerFindRetryName;
    // The parked name is cleared before dispatch so a second token update cannot send it twice.
    ownerFindRetryName = "";
    dispatchOwnerFind(retryName, token, ownerFindAuthRetries > 0);
  }

  private void runOwnerSave() {
    if (saveBusy) {
      return;
    }
    // Baseline mode saves the rank's policies; the checks below apply only to account saves.
    if (rankBaselineMode) {
      runOwnerSaveRankBaseline();
      return;
    }
    if (selectedUserId <= 0) {
      statusLine = "ACCESS DENIED: Find a staff account before saving access.";
      return;
    }
    if (selectedImmutableOwner) {
      statusLine = "ACCESS DENIED: Primary Owner access cannot be edited.";
      return;
    }
    // A loaded target with no dirty rows sends nothing. An unloaded target counts as dirty and is
    // allowed through.
    if (!hasDirtyPolicies() && policiesLoaded) {
      statusLine = "No unsaved policy changes.";
      return;
    }
    String token = mc.getSupportSyncToken();
    if (token == null || token.length() == 0) {
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing auth token — Save again in a moment.";
      return;
    }
    // The body carries every capability, not only changed ones, so the server receives the full
    // set.
    final String body = buildPoliciesJsonBody();
    saveBusy = true;
    statusLine = "Saving staff access...";
    StaffAccessHttpSync.savePolicies(
        mudclient.clientPort,
        token,
        selectedUserId,
        body,
        new ClientPort.HttpTextCallback() {
          public void done(String responseBody) {
            applyOwnerSaveResult(responseBody);
          }
        });
  }

  /** Live global RANK baseline save — applies to every rank member. */
  private void runOwnerSaveRankBaseline() {
    // Uses the staged rank, falling back to the loaded one.
    String rankKey = pendingRankKey.length() > 0 ? pendingRankKey : selectedRankKey;
    if (!isEditableBaselineRank(rankKey)) {
      statusLine = "Select Event Mod / Moderator / Super Mod / Admin / Developer / Co-Owner first.";
      return;
    }
    if (!hasDirtyPolicies() && policiesLoaded) {
      statusLine = "No unsaved rank-baseline changes.";
      return;
    }
    String token = mc.getSupportSyncToken();
    if (token == null || token.length() == 0) {
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing auth token — Save again in a moment.";
      return;
    }
    final String body = buildPoliciesJsonBody();
    saveBusy = true;
    statusLine = "Saving live " + rankLabelForKey(rankKey) + " baseline...";
    StaffAccessHttpSync.saveRankPolicies(
        mudclient.clientPort,
        token,
        rankKey,
        body,
        new ClientPort.HttpTextCallback() {
          public void done(String responseBody) {
            applyOwnerRankBaselineSaveResult(responseBody);
          }
        });
  }

  /**
   * Builds a flat JSON object of capability key to mode word, e.g.
   * {"staff_center":"inherit","forum_moderate":"allow",...}. Every key and value comes from fixed
   * constants, so no escaping is applied.
   */
  private String buildPoliciesJsonBody() {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (int i = 0; i < CAP_KEYS.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append('"')
          .append(CAP_KEYS[i])
          .append("\":\"")
          .append(modeKey(policyModes[i]))
          .append('"');
    }
    sb.append('}');
    return sb.toString();
  }

  /**
   * Applies an account save reply. On success the server's echoed policies replace the local ones;
   * on failure local toggles and dirty flags are kept so the Owner can retry.
   */
  private synchronized void applyOwnerSaveResult(String body) {
    saveBusy = false;
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      applyPoliciesFromJson(body);
      for (int i = 0; i < policyDirty.length; i++) {
        policyDirty[i] = false;
      }
      statusLine = extractString(body, "message");
      if (statusLine.length() == 0) {
        statusLine = "Staff access policies saved.";
      }
      return;
    }
    statusLine = ownerFailure(body, "Save failed — check Owner authorization and the website API.");
  }

  /**
   * Same as applyOwnerSaveResult for a rank baseline, and it also marks the baseline as loaded.
   */
  private synchronized void applyOwnerRankBaselineSaveResult(String body) {
    saveBusy = false;
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      applyPoliciesFromJson(body);
      for (int i = 0; i < policyDirty.length; i++) {
        policyDirty[i] = false;
      }
      policiesLoaded = true;
      statusLine = extractString(body, "message");
      if (statusLine.length() == 0) {
        statusLine = "Live rank baseline saved. Changes apply immediately.";
      }
      return;
    }
    statusLine = ownerFailure(body, "Rank baseline save failed — check Owner authorization.");
  }

  private void runOwnerSetRank() {
    if (saveBusy) {
      return;
    }
    if (selectedUserId <= 0) {
      statusLine = "ACCESS DENIED: Find an account before changing its rank.";
      return;
    }
    if (selectedImmutableOwner) {
      statusLine = "ACCESS DENIED: Primary Owner rank cannot be changed.";
      return;
    }
    // Owner is allowed here for found accounts; only an empty key or "player" is refused.
    String rankKey = pendingRankKey.length() > 0 ? pendingRankKey : selectedRankKey;
    if (rankKey == null || rankKey.length() == 0 || "player".equals(rankKey)) {
      statusLine = "Select Event Mod / Moderator / Super Mod / Admin / Developer / Co-Owner / Owner.";
      return;
    }
    String token = mc.getSupportSyncToken();
    if (token == null || token.length() == 0) {
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing auth token — Set rank again.";
      return;
    }
    saveBusy = true;
    statusLine = "Setting rank to " + rankKey + "...";
    StaffAccessHttpSync.setRank(
        mudclient.clientPort,
        token,
        selectedUserId,
        rankKey,
        new ClientPort.HttpTextCallback() {
          public void done(String responseBody) {
            applyOwnerRankResult(responseBody);
          }
        });
  }

  /**
   * The rank and website-active state come from the reply, and the policy rows are reloaded
   * because a new rank can change its baseline grants.
   */
  private synchronized void applyOwnerRankResult(String body) {
    saveBusy = false;
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      selectedRankKey = extractString(body, "rank_key");
      selectedRankLabel = extractString(body, "rank_label");
      pendingRankKey = selectedRankKey;
      selectedWebsiteActive =
          body.indexOf("\"website_staff_active\":true") >= 0
              || body.indexOf("\"website_staff_active\": true") >= 0;
      applyPoliciesFromJson(body);
      policiesLoaded = true;
      statusLine = extractString(body, "message");
      if (statusLine.length() == 0) {
        statusLine = "Rank updated to " + selectedRankLabel + ".";
      }
      return;
    }
    statusLine = ownerFailure(body, "Set rank failed — check Owner authorization and the website API.");
  }

  private void runOwnerEnable() {
    if (saveBusy) {
      return;
    }
    if (selectedUserId <= 0) {
      statusLine = "ACCESS DENIED: Find an account before enabling staff access.";
      return;
    }
    if (selectedImmutableOwner) {
      statusLine = "ACCESS DENIED: Primary Owner is always enabled and immutable.";
      return;
    }
    String token = mc.getSupportSyncToken();
    if (token == null || token.length() == 0) {
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing auth token — try Enable again.";
      return;
    }
    saveBusy = true;
    statusLine = "Enabling staff access...";
    StaffAccessHttpSync.enableStaff(
        mudclient.clientPort,
        token,
        selectedUserId,
        new ClientPort.HttpTextCallback() {
          public void done(String responseBody) {
            applyOwnerEnableResult(responseBody);
          }
        });
  }

  /**
   * Enable marks the account active locally and reloads any policies the reply carries.
   */
  private synchronized void applyOwnerEnableResult(String body) {
    saveBusy = false;
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      selectedWebsiteActive = true;
      applyPoliciesFromJson(body);
      statusLine = extractString(body, "message");
      if (statusLine.length() == 0) {
        statusLine = "Staff access enabled.";
      }
      return;
    }
    statusLine = ownerFailure(body, "Enable failed — assign a rank first if needed.");
  }

  private void runOwnerDisable() {
    if (saveBusy) {
      return;
    }
    if (selectedUserId <= 0) {
      statusLine = "ACCESS DENIED: Find an account before disabling staff access.";
      return;
    }
    if (selectedImmutableOwner) {
      statusLine = "ACCESS DENIED: Primary Owner cannot be disabled.";
      return;
    }
    String token = mc.getSupportSyncToken();
    if (token == null || token.length() == 0) {
      mc.ensureSupportSyncTokenFromAccount();
      statusLine = "Refreshing auth token — try Disable again.";
      return;
    }
    saveBusy = true;
    statusLine = "Disabling staff access...";
    StaffAccessHttpSync.disableStaff(
        mudclient.clientPort,
        token,
        selectedUserId,
        new ClientPort.HttpTextCallback() {
          public void done(String responseBody) {
            applyOwnerDisableResult(responseBody);
          }
        });
  }

  /**
   * Disable only flips the website flag; policy rows are left as they were.
   */
  private synchronized void applyOwnerDisableResult(String body) {
    saveBusy = false;
    if (body != null
        && (body.indexOf("\"ok\":true") >= 0 || body.indexOf("\"success\":true") >= 0)) {
      selectedWebsiteActive = false;
      statusLine = extractString(body, "message");
      if (statusLine.length() == 0) {
        statusLine = "Staff access disabled (game rank unchanged).";
      }
      return;
    }
    statusLine = ownerFailure(body, "Disable failed — check Owner authorization and the website API.");
  }

  private void applyPoliciesFromJson(String body) {
    // Everything resets first, so capabilities missing from the reply read as Def, unchanged and
    // not rank-granted.
    resetPoliciesToInherit();
    if (body == null) {
      return;
    }
    for (int i = 0; i < CAP_KEYS.length; i++) {
      String mode = extractPolicyMode(body, CAP_KEYS[i]);
      policyModes[i] = modeValue(mode);
      policyDirty[i] = false;
      policyBaseline[i] =
          body.indexOf("\"capability\":\"" + CAP_KEYS[i] + "\"") >= 0
              && extractPolicyBaseline(body, CAP_KEYS[i]);
    }
  }

  /**
   * Looks for "rank_baseline":true within 220 characters after the capability's entry, accepting
   * one space after the colon.
   */
  private static boolean extractPolicyBaseline(String json, String capKey) {
    int idx = json.indexOf("\"capability\":\"" + capKey + "\"");
    if (idx < 0) {
      idx = json.indexOf("\"capability\": \"" + capKey + "\"");
    }
    if (idx < 0) {
      return false;
    }
    String slice = json.substring(idx, Math.min(json.length(), idx + 220));
    return slice.indexOf("\"rank_baseline\":true") >= 0
        || slice.indexOf("\"rank_baseline\": true") >= 0;
  }

  /**
   * Finds the "mode" key within 180 characters after the capability and returns its quoted value
   * lowercased. Example: {"capability":"view_online","mode":"allow"} gives "allow"; anything
   * missing gives "inherit".
   */
  private static String extractPolicyMode(String json, String capKey) {
    int idx = json.indexOf("\"capability\":\"" + capKey + "\"");
    if (idx < 0) {
      idx = json.indexOf("\"capability\": \"" + capKey + "\"");
    }
    if (idx < 0) {
      return "inherit";
    }
    int modeIdx = json.indexOf("\"mode\"", idx);
    if (modeIdx < 0 || modeIdx > idx + 180) {
      return "inherit";
    }
    // The value is taken between the first two quotes after the colon following "mode".
    int q1 = json.indexOf('"', json.indexOf(':', modeIdx) + 1);
    int q2 = q1 < 0 ? -1 : json.indexOf('"', q1 + 1);
    if (q1 < 0 || q2 < 0) {
      return "inherit";
    }
    return json.substring(q1 + 1, q2).toLowerCase();
  }

  /**
   * Chooses the prefix by wording: denied, forbidden, not permitted, or owner with required give
   * ACCESS DENIED, and everything else ACTION FAILED. With no message or error, the fallback text
   * is used.
   */
  private static String ownerFailure(String body, String fallback) {
    if (body == null || body.length() == 0) {
      return "ACTION FAILED: " + fallback;
    }
    String msg = extractString(body, "message");
    if (msg.length() == 0) {
      msg = extractString(body, "error");
    }
    if (msg.length() == 0) {
      return "ACTION FAILED: " + fallback;
    }
    String lower = msg.toLowerCase();
    if (lower.indexOf("denied") >= 0
        || lower.indexOf("forbidden") >= 0
        || lower.indexOf("not permitted") >= 0
        || (lower.indexOf("owner") >= 0 && lower.indexOf("required") >= 0)) {
      return "ACCESS DENIED: " + msg;
    }
    return "ACTION FAILED: " + msg;
  }

  private void resetPoliciesToInherit() {
    for (int i = 0; i < policyModes.length; i++) {
      policyModes[i] = MODE_INHERIT;
      policyDirty[i] = false;
      policyBaseline[i] = false;
    }
  }

  /** Wheel scroll for Account lists (Owner perms + staff actions). */
  public void scrollBy(int delta) {
    if (!visible || delta == 0) {
      return;
    }
    if (view == View.STAFF && staffMaxScroll > 0) {
      int next = staffScroll + (delta > 0 ? 1 : -1);
      if (next < 0) {
        next = 0;
      } else if (next > staffMaxScroll) {
        next = staffMaxScroll;
      }
      staffScroll = next;
    } else if (view == View.OWNER_ACCESS) {
      if (delta > 0) {
        capScroll++;
      } else if (capScroll > 0) {
        capScroll--;
      }
      if (capScroll < 0) {
        capScroll = 0;
      } else if (capScroll > capMaxScroll) {
        capScroll = capMaxScroll;
      }
    }
  }

  /**
   * Any dirty row counts. With none, a selected target that is not yet loaded still counts, so
   * Save colours and accepts it.
   */
  private boolean hasDirtyPolicies() {
    for (int i = 0; i < policyDirty.length; i++) {
      if (policyDirty[i]) {
        return true;
      }
    }
    if (rankBaselineMode) {
      // A selected rank whose baseline is not loaded yet still counts as unsaved.
      return !policiesLoaded && isEditableBaselineRank(pendingRankKey);
    }
    return !policiesLoaded && selectedUserId > 0;
  }

  /**
   * Wire words for the three modes; any unexpected value is sent as inherit.
   */
  private static String modeKey(int mode) {
    if (mode == MODE_ALLOW) {
      return "allow";
    }
    if (mode == MODE_DENY) {
      return "deny";
    }
    return "inherit";
  }

  /**
   * Accepts on/off as aliases; anything else, including null, reads as inherit.
   */
  private static int modeValue(String mode) {
    if ("allow".equals(mode) || "on".equals(mode)) {
      return MODE_ALLOW;
    }
    if ("deny".equals(mode) || "off".equals(mode)) {
      return MODE_DENY;
    }
    return MODE_INHERIT;
  }

  /**
   * Finds the first occurrence of the key, skips spaces and an opening quote so both 42 and "42"
   * parse, and reads digits only. Example: "user_id": 42 gives 42. A missing key, no digits or an
   * overflowing number gives 0.
   */
  private static int extractInt(String json, String key) {
    String needle = "\"" + key + "\":";
    int idx = json.indexOf(needle);
    if (idx < 0) {
      return 0;
    }
    int start = idx + needle.length();
    while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '"')) {
      start++;
    }
    int end = start;
    while (end < json.length() && json.charAt(end) >= '0' && json.charAt(end) <= '9') {
      end++;
    }
    if (end <= start) {
      return 0;
    }
    try {
      return Integer.parseInt(json.substring(start, end));
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Returns the first quoted value for the key, with zero or one space after the colon. It ends at
   * the first quote not preceded by a backslash and leaves escape sequences as they are. An empty
   * or missing value gives "".
   */
  private static String extractString(String json, String key) {
    String needle = "\"" + key + "\":\"";
    int idx = json.indexOf(needle);
    if (idx < 0) {
      needle = "\"" + key + "\": \"";
      idx = json.indexOf(needle);
    }
    if (idx < 0) {
      return "";
    }
    int start = idx + needle.length();
    int end = start;
    while (end < json.length()) {
      if (json.charAt(end) == '"' && json.charAt(end - 1) != '\\') {
        break;
      }
      end++;
    }
    if (end <= start) {
      return "";
    }
    return json.substring(start, end);
  }

  private void runStaffCommand(String command) {
    try {
      // A failure while sending is reported on the status line instead of being thrown to the draw
      // loop.
      mc.sendCommandString(command);
    } catch (Throwable ignored) {
      statusLine = "Could not send staff command.";
    }
  }

  /** Sends a staff command and waits for its result lines; never assumes success. */
  private void beginStaffActionAwait(String pendingTitle, String command) {
    // The wait state is armed before the command goes out, so feed lines that follow the send are
    // collected.
    staffActionAwaitingResult = true;
    staffActionAwaitUntil = System.currentTimeMillis() + 8000L;
    staffActionResultBuffer.setLength(0);
    staffActionPendingLabel = pendingTitle != null ? pendingTitle : "Staff action";
    // The result view opens at once with a working note naming the target and its presence.
    showActionResult(
        staffActionPendingLabel,
        "Working — waiting for live server result for "
            + selectedPlayer
            + " ("
            + selectedPresence
            + ")...");
    runStaffCommand(command);
  }

  /** Collects server feed lines while a staff action awaits its result. */
  public void onStaffCommandFeed(String feedLine) {
    if (!staffActionAwaitingResult || feedLine == null) {
      return;
    }
    // '@' characters become spaces and runs of spaces collapse to one, so lines compare and
    // display as plain text.
    String clean = feedLine.replace('@', ' ').trim();
    while (clean.indexOf("  ") >= 0) {
      clean = clean.replace("  ", " ");
    }
    if (clean.length() == 0) {
      return;
    }
    if (staffActionResultBuffer.length() > 0) {
      staffActionResultBuffer.append('\n');
    }
    staffActionResultBuffer.append(clean);
    String lower = clean.toLowerCase();
    // Outcome lines end the wait immediately.
    if (lower.indexOf("->") >= 0
        || lower.indexOf("denied") >= 0
        || lower.indexOf("not permitted") >= 0
        || lower.indexOf("invalid") >= 0
        || lower.indexOf("offline") >= 0
        || lower.indexOf("cannot") >= 0
        || lower.indexOf("failed") >= 0
        || lower.indexOf("command processed") >= 0) {
      finishStaffActionAwait(false);
      return;
    }
    // Results may span several feed lines; keep showing what arrived.
    actionResultBody = staffActionResultBuffer.toString();
    view = View.ACTION_RESULT;
  }

  private void tickStaffActionAwait() {
    if (!staffActionAwaitingResult) {
      return;
    }
    // Checked each frame from draw(); once the deadline passes, the wait ends as timed out.
    if (System.currentTimeMillis() >= staffActionAwaitUntil) {
      finishStaffActionAwait(true);
    }
  }

  private void finishStaffActionAwait(boolean timedOut) {
    staffActionAwaitingResult = false;
    String body = staffActionResultBuffer.toString().trim();
    // An empty buffer gets a fixed explanation; a timed-out but non-empty result gets a note that
    // more lines may follow.
    if (body.length() == 0) {
      body =
          timedOut
              ? "No server result within 8s. The command may still have run — check chat and do not assume success."
              : "No staff-command result lines were returned.";
    } else if (timedOut) {
      body = body + "\n(Timed out waiting for more lines.)";
    }
    String lower = body.toLowerCase();
    // Denial wording in any collected line marks the whole action denied, whether or not it timed
    // out.
    boolean denied =
        lower.indexOf("denied") >= 0
            || lower.indexOf("not permitted") >= 0
            || lower.indexOf("access denied") >= 0;
    String title =
        denied
            ? staffActionPendingLabel + " denied"
            : timedOut ? staffActionPendingLabel + " — incomplete" : staffActionPendingLabel + " result";
    showActionResult(title, body);
    statusLine =
        denied
            ? "ACCESS DENIED: staff command rejected."
            : timedOut ? "Staff command result incomplete." : "Staff command result received.";
  }

  private static String sanitizeName(String name) {
    if (name == null) {
      return "";
    }
    // Spaces become underscores so a multi-word name stays one command argument: "Blue Fox"
    // becomes "Blue_Fox".
    return name.trim().replace(' ', '_');
  }

  private static String urlEncodeQuery(String raw) {
    if (raw == null) {
      return "";
    }
    try {
      // Form encoding turns spaces into '+'; if encoding throws, the raw text is used.
      return java.net.URLEncoder.encode(raw, "UTF-8");
    } catch (Exception e) {
      return raw;
    }
  }

  private void handleInfoClick(int backY, int rowsTop, int rows) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (clickBack(backY)) {
      view = View.HUB;
      statusLine = "";
      mc.mouseButtonClick = 0;
      return;
    }
    int row = clickedRow(rowsTop, rows);
    mc.mouseButtonClick = 0;
    // Row numbers follow the rows array built in drawInfo.
    if (row == 0) {
      openUrl("https://game.example/account_security.php", "Security Center");
    } else if (row == 1) {
      openUrl("https://game.example/account.php", "My Account");
    } else if (row == 2) {
      openUrl("https://game.example/subscription.php", "Subscriptions");
    }
  }

  private void handleSubscriptionsClick(int backY, int rowsTop, int rows) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (clickBack(backY)) {
      view = View.HUB;
      statusLine = "";
      mc.mouseButtonClick = 0;
      return;
    }
    int row = clickedRow(rowsTop, rows);
    mc.mouseButtonClick = 0;
    // Row 0 leaves the panel and runs the in-client membership command; the others open website
    // pages.
    if (row == 0) {
      close();
      mc.onAccountOrSupportPanelClosed();
      mc.sendCommandString("membership");
    } else if (row == 1) {
      openUrl("https://game.example/subscription.php", "Diamonds / membership");
    } else if (row == 2) {
      openUrl("https://game.example/account.php", "My Account");
    }
  }

  private void handleSecurityClick(int backY, int rowsTop, int rows) {
    if (!beginClick() || clickCloseOrOutside()) {
      return;
    }
    if (clickBack(backY)) {
      view = View.HUB;
      statusLine = "";
      mc.mouseButtonClick = 0;
      return;
    }
    int row = clickedRow(rowsTop, rows);
    mc.mouseButtonClick = 0;
    switch (row) {
      case 0:
        openUrl("https://game.example/account_security.php", "Security overview");
        break;
      case 1:
        openUrl("https://game.example/account_compliance.php", "Verify email");
        break;
      case 2:
        openUrl("https://game.example/account_settings.php", "Email & password");
        break;
      case 3:
        openUrl("https://game.example/account_authenticator.php", "Authenticator");
        break;
      case 4:
        openUrl("https://game.example/account_security_questions.php", "Security questions");
        break;
      case 5:
        openUrl("https://game.example/account_ip_whitelist.php", "IP whitelist");
        break;
      case 6:
        openUrl("https://game.example/account_trusted_devices.php", "Trusted devices");
        break;
      default:
        break;
    }
  }

  private boolean beginClick() {
    // While the open gate is up, every press is eaten here. Otherwise only a left-button click,
    // value 1, counts.
    if (blockOpeningPointerEdge) {
      consumePointer();
      return false;
    }
    return mc.mouseButtonClick == 1;
  }

  private boolean hit(int tx, int ty, int w, int h) {
    // Bounds are inclusive on both ends, so a box of width w accepts w+1 pixel columns.
    return mc.mouseX >= tx && mc.mouseX <= tx + w && mc.mouseY >= ty && mc.mouseY <= ty + h;
  }

  private boolean isCloseHit(int mx, int my) {
    return my >= y
        && my <= y + 22
        && mx >= x + panelW - OPEN_BTN_W - 4
        && mx <= x + panelW - 4;
  }

  /**
   * Returns true when the click was used up here and the caller must stop. Order: grace gate,
   * message tab bar, outside the panel, then Close, which also tells the host the panel closed.
   */
  private boolean clickCloseOrOutside() {
    int sx = mc.mouseX;
    int sy = mc.mouseY;
    long now = System.currentTimeMillis();
    // During the grace period any click is eaten, including one on Close.
    if (blockOpeningPointerEdge || now < ignoreOutsideCloseUntil) {
      consumePointer();
      return true;
    }
    if (mc.isMessageTabBarHit(sx, sy)) {
      // Leave the message tab bar to the shared tab handling.
      consumePointer();
      return true;
    }
    // Outside clicks are eaten without closing the panel.
    if (!containsPoint(sx, sy)) {
      consumePointer();
      return true;
    }
    if (isCloseHit(sx, sy)) {
      close();
      mc.onAccountOrSupportPanelClosed();
      consumePointer();
      return true;
    }
    return false;
  }

  private boolean clickBack(int backY) {
    return mc.mouseX >= x + 10
        && mc.mouseX <= x + 150
        && mc.mouseY >= backY
        && mc.mouseY <= backY + 18;
  }

  private int clickedRow(int rowsTop, int rows) {
    return clickedRow(rowsTop, rows, 24, 20);
  }

  /**
   * Returns the first row whose band contains the cursor, or -1. Rows are tested at full panel
   * width less 10 pixels per side.
   */
  private int clickedRow(int rowsTop, int rows, int step, int height) {
    int mx = mc.mouseX;
    int my = mc.mouseY;
    for (int i = 0; i < rows; i++) {
      int ry = rowsTop + i * step;
      if (my >= ry && my <= ry + height && mx >= x + 10 && mx <= x + panelW - 10) {
        return i;
      }
    }
    return -1;
  }

  private int clickedOpenRow(int rowsTop, int rows) {
    return clickedOpenRow(rowsTop, rows, 0, Integer.MAX_VALUE);
  }

  /**
   * Returns the absolute row index i, not the on-screen row, so callers can index their label
   * array directly. The whole row width counts, not only the Open button.
   */
  private int clickedOpenRow(int rowsTop, int rows, int first, int visible) {
    int mx = mc.mouseX;
    int my = mc.mouseY;
    int end = Math.min(rows, first + Math.max(0, visible));
    for (int i = first; i < end; i++) {
      int ry = rowsTop + (i - first) * 18;
      // Rows that would not be drawn are not clickable either.
      if (ry + 16 > y + panelH - 4) {
        break;
      }
      if (my >= ry && my <= ry + 16 && mx >= x + 10 && mx <= x + panelW - 10) {
        return i;
      }
    }
    return -1;
  }


  private String maskedLastIp() {
    String raw = mc.getWelcomeLastLoggedInIp();
    if (raw == null || raw.length() == 0) {
      return "unavailable";
    }
    String trimmed = raw.trim();
    int colon = trimmed.indexOf(':');
    if (colon >= 0) {
      return trimmed.substring(0, Math.min(colon + 1, trimmed.length())) + "****";
    }
    String[] parts = trimmed.split("\\.");
    if (parts.length == 4) {
      return parts[0] + "." + parts[1] + ".*.*";
    }
    if (trimmed.length() <= 4) {
      return "****";
    }
    return trimmed.substring(0, 2) + "****";
  }

  private String lastLoginLabel() {
    int days = mc.getWelcomeLastLoggedInDays();
    // Negative days mean no earlier login; 0 means earlier today.
    if (days < 0) {
      return "Last login: first login";
    }
    if (days <= 0) {
      return "Last login: earlier today";
    }
    if (days == 1) {
      return "Last login: yesterday";
    }
    return "Last login: " + days + " days ago";
  }

  private void openUrl(String url, String label) {
    try {
      // When the browser cannot be opened, the URL is shown in the status line and posted to chat
      // so the user can open it by hand.
      WelcomeNews.openFixed(url);
      statusLine = "Opened " + label + " in your browser.";
    } catch (Throwable ignored) {
      statusLine = "Open " + url + " in your browser.";
      mc.showMessage(false, null, "@cya@" + statusLine, org.alredor.core.enumerations.MessageType.GAME, 0, null);
    }
  }

  /**
   * Cuts to max characters including a trailing ellipsis: fit("abcdef", 4) gives "abc…".
   */
  private static String fit(String text, int max) {
    if (text == null) {
      return "";
    }
    if (text.length() <= max) {
      return text;
    }
    return text.substring(0, Math.max(0, max - 1)) + "…";
  }

  private void rebuildFindInput() {
    // A new Panel replaces the old one each time, so focus and typed text are lost and findControl
    // gets a new id. The field is seeded with selectedPlayer.
    findPanel = new Panel(mc.getSurface(), 2);
    findControl =
        findPanel.addLeftTextEntry(0, 0, 200, 16, 0, 16, false, true);
    findPanel.setText(findControl, selectedPlayer != null ? selectedPlayer : "");
  }

  private void layoutFindInput(int tx, int ty, int w, int h) {
    if (findPanel != null && findControl >= 0) {
      findPanel.reposition(findControl, tx, ty, w, h);
    }
  }

  private void focusFindField() {
    // Rebuilds the panel if it does not exist yet, then focuses the field; on Android the soft
    // keyboard is also requested.
    if (findPanel == null) {
      rebuildFindInput();
    }
    if (findPanel != null && findControl >= 0) {
      findPanel.setFocus(findControl);
      if (Config.isAndroid() && mudclient.clientPort != null) {
        mudclient.clientPort.drawKeyboard();
      }
    }
  }

  /**
   * Fits the panel to the game area above the tab bar strip. Example: a 512×346 game gives usableH
   * 326, panel 500×318, x = 6 and y = 4; at 1024×768 the panel is 540×360 at x 242, y 194.
   */
  private void recenter() {
    int gameW = Math.max(320, mc.getGameWidth());
    int gameH = Math.max(200, mc.getGameHeight());
    // Reserve the message tab bar strip so Close / action buttons stay tappable.
    int usableH = gameH - TAB_BAR_CLEARANCE;
    // Mobile viewports can be smaller than WIDTH/HEIGHT.
    // Fit inside the visible client instead of letting Owner rows draw off-screen.
    panelW = Math.min(WIDTH, gameW - 12);
    panelH = Math.min(HEIGHT, Math.max(200, usableH - 8));
    // Very narrow screens use almost the full width instead, never under 300. Example: width 320
    // gives 308 first, then max(300, 312) = 312.
    if (panelW < 340) {
      panelW = Math.min(WIDTH, Math.max(300, gameW - 8));
    }
    x = Math.max(4, (gameW - panelW) / 2);
    // Keep the panel above the tab bar strip.
    y = Math.max(4, Math.min((gameH - panelH) / 2 - 10, Math.max(4, usableH - panelH)));
  }
}
