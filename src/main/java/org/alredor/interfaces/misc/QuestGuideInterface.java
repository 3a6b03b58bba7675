/*
 * Builds and draws a scrollable, resizable quest-guide window over the game view: requirement
 * checks, current objectives with hints, item checklists, tracking controls, a walkthrough and
 * rewards for the quest the client has selected. onRender runs once per frame. It handles resize
 * and header input first, then calls refreshCache, which rebuilds the questItems rows only when
 * one of its inputs changes (quest, stage, revisions, inventory and bank hashes, panel size,
 * text). Click handlers then hit-test the rebuilt rows, and drawContent paints them. The row
 * indices saved during the build (itemsToggleRow, trackToggleRow, cuesToggleRow,
 * preferObjectiveId) link the rows to the clicks, so the build must finish before the click
 * handlers run.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.core.graphics.gui.Panel;
import org.alredor.core.graphics.two.GraphicsController;
import org.alredor.core.mudclient;

public final class QuestGuideInterface {
  /**
   * Settings key for the saved panel size, stored per account as a "WIDTHxHEIGHT" string such as
   * "420x300". "0x0" means the default size.
   */
  private static final String SIZE_SETTING = "quest_guide_size";
  private static final int MIN_WIDTH = 200;
  private static final int MIN_HEIGHT = 180;
  private static final int MAX_WIDTH = 360;
  private static final int MAX_HEIGHT = 290;
  /**
   * The header band takes the top 50 px. Content starts 2 px below it, and CONTENT_BOTTOM keeps
   * the bottom 24 px free for the resize handle text.
   */
  private static final int HEADER_HEIGHT = 50;
  private static final int CONTENT_TOP = 52;
  private static final int CONTENT_BOTTOM = 24;
  /**
   * Width at the right of the content area kept for the scroll list's bar. Text is clipped before
   * it and clicks inside it are ignored.
   */
  private static final int SCROLLBAR_GUTTER = 18;
  /**
   * Result states of the text requirement checks. They pick the "Met", "Not Met" or "Check
   * requirement" label.
   */
  private static final int REQUIREMENT_MET = 0;
  private static final int REQUIREMENT_MISSING = 1;
  private static final int REQUIREMENT_CHECK = 2;
  private static final int BODY_FONT = 1;
  /**
   * Upper limit on built rows. addItem and the wrapping loops stop adding rows once questItems
   * holds this many.
   */
  private static final int MAX_ROWS = 512;
  /**
   * The framed icon box drawn at the left of an item requirement row. Rows with an icon are at
   * least ITEM_ICON_H + 4 px tall.
   */
  private static final int ITEM_ICON_W = 36;
  private static final int ITEM_ICON_H = 24;
  private static final int ITEM_ROW_PAD = 4;

  private static final int BORDER_OUTER = 0xC8C8C8;
  private static final int PANEL_BG = 0x808080;
  private static final int HEADER_BG = 0x2020A0;
  private static final int TEXT_WHITE = 0xFFFFFF;
  private static final int TEXT_GOLD = 0xFFFF00;
  private static final int TEXT_MUTED = 0xD4D4D4;
  private static final int COLOR_YELLOW = 0xFFFF00;

  private final mudclient mc;
  /**
   * Rendered rows in display order. An index here is also the index of the matching blank entry in
   * the Panel scroll list, and the saved toggle rows point into this list.
   */
  private final ArrayList<QuestItem> questItems;

  private boolean visible = false;
  private boolean expanded = false;
  /**
   * True between a press on the resize handle and the release of the mouse button. While it is
   * set, resizeMouseX/Y and resizeWidth/Height hold the mouse position and panel size at the
   * press, which the drag is measured from.
   */
  private boolean resizing;
  private boolean itemsShowAll = false;
  /**
   * A value of 0 means no saved size, so panelWidth and panelHeight fall back to their computed
   * defaults.
   */
  private int preferredWidth;
  private int preferredHeight;
  private int resizeMouseX;
  private int resizeMouseY;
  private int resizeWidth;
  private int resizeHeight;
  private int x;
  private int y;

  /**
   * Cache keys for refreshCache. Integer.MIN_VALUE is a sentinel that no real quest id matches, so
   * setting a key to it forces a rebuild.
   */
  private int cachedQuestId = Integer.MIN_VALUE;
  private int cachedStage = Integer.MIN_VALUE;
  private int cachedDetailRevision = Integer.MIN_VALUE;
  private int cachedWorldStateRevision = Integer.MIN_VALUE;
  private String cachedResolvedObjectiveId = "";
  private int cachedContentWidth = -1;
  private int cachedPanelHeight = -1;
  private int cachedInventoryHash = 0;
  private int cachedItemStateHash = 0;
  private boolean cachedItemsShowAll = false;
  /**
   * Index in questItems of the first row of each clickable control, or -1 when that control was
   * not built. Only that first row reacts to clicks.
   */
  private int itemsToggleRow = -1;
  private int trackToggleRow = -1;
  private int cuesToggleRow = -1;

  private String cachedTitle;
  private String cachedStartWho;
  private String cachedStartWhere;
  private String[] cachedRequirements;
  private String[] cachedRewards;

  /**
   * Panel that owns the scroll list. The list only supplies the scrollbar and scroll position;
   * this class draws the row text itself.
   */
  public Panel questGuide;
  public int questGuideScroll;

  public QuestGuideInterface(final mudclient mc) {
    this.mc = mc;
    this.questGuide = new Panel(mc.getSurface(), 15);
    this.questItems = new ArrayList<QuestItem>();
    this.x = 8;
    // Places the panel 8 px from the left and roughly centres a minimum-height panel, clamped to
    // 4..36 px. For example, a game height of 346 gives (346-180)/2 = 83, which is clamped to 36.
    this.y = Math.min(36, Math.max(4, (mc.getGameHeight() - MIN_HEIGHT) / 2));
    // The scroll list is registered once with MAX_ROWS capacity. reposition later moves and
    // resizes it to follow the panel.
    this.questGuideScroll =
        this.questGuide.addScrollingList(
            contentX(), contentY(), contentWidth(), contentHeight(), MAX_ROWS, 1, true);
  }

  /**
   * Called every frame and after each size change, because the panel size depends on the game size
   * and the preferred size. This keeps the scroll list's bounds in step with the drawn frame.
   */
  public void reposition() {
    this.x = 8;
    this.y = Math.min(36, Math.max(4, (mc.getGameHeight() - MIN_HEIGHT) / 2));
    this.questGuide.reposition(
        this.questGuideScroll, contentX(), contentY(), contentWidth(), contentHeight());
  }

  /**
   * Returns true only when the key was consumed. A hidden guide never consumes keys.
   */
  public boolean keyDown(final int key) {
    if (!this.visible) {
      return false;
    }

    // Escape closes the guide.
    if (key == 27) {
      setVisible(false);
      return true;
    }

    return false;
  }

  public void onRender(final GraphicsController controller) {
    if (!this.visible) {
      return;
    }
    // Repositions before any hit test, so mouse checks this frame use the current panel bounds.
    reposition();
    // While a resize drag is active, all other mouse handling is skipped so the drag cannot also
    // press header or row controls.
    final boolean resizeActive = handleResize();
    if (!resizeActive) {
      handleHeaderClick();
    }
    // handleHeaderClick may have closed the window, so stop before building or drawing.
    if (!this.visible) {
      return;
    }
    // A rebuild can change content height through its inputs, so the list bounds are refreshed
    // again.
    if (refreshCache()) {
      reposition();
    }
    if (!resizeActive) {
      handleItemsToggleClick();
      handleTrackToggleClick();
      handleCuesToggleClick();
      handleObjectivePreferClick();
    }
    // Resizes the scroll list to the current row count before the Panel processes the mouse, so
    // the scrollbar range matches the rows just built.
    refreshScrollEntries();

    // Clicking outside the panel (but left of the side menus) closes the guide.
    if (!resizeActive && this.mc.getMouseClick() == 1) {
      final int mouseX = this.mc.getMouseX();
      final int mouseY = this.mc.getMouseY();
      final boolean inside =
          mouseX >= this.x
              && mouseX <= this.x + panelWidth()
              && mouseY >= this.y
              && mouseY <= this.y + panelHeight();
      // A click inside the right-hand 204 px strip of the game width does not close the guide. The
      // click is consumed so nothing under the panel receives it.
      if (!inside && mouseX < this.mc.getGameWidth() - 204) {
        setVisible(false);
        this.mc.setMouseClick(0);
        return;
      }
    }

    if (!resizeActive) {
      this.questGuide.handleMouse(
          this.mc.getMouseX(),
          this.mc.getMouseY(),
          this.mc.getMouseButtonDown(),
          this.mc.getLastMouseDown());
    }
    // drawHeader is followed by another visibility check before the content is drawn.
    drawFrame();
    drawHeader();
    if (!this.visible) {
      return;
    }
    drawContent();
    // The clip set by drawContent is cleared before the Panel draws its scrollbar, and again
    // before the resize label is drawn.
    resetClip();
    this.questGuide.drawPanel();
    resetClip();
    drawBoldOutlineText(
        "Resize /", this.x + panelWidth() - 58, this.y + panelHeight() - 7, TEXT_WHITE);
  }

  /**
   * Hash of inventory, equipment, stats and required quest stages used by Quest Guide.
   *
   * @return hash
   */
  private int computeInventoryHash() {
    // Mixes each inventory slot's item id and count with the usual multiply-by-31 rolling hash.
    // Integer overflow just wraps, which is acceptable for a change detector. Any change in the
    // value makes refreshCache rebuild the rows, so requirement statuses follow what the player
    // carries.
    int count = this.mc.getInventoryItemCount();
    int hash = 31 + count;
    for (int index = 0; index < count; index++) {
      int itemId = this.mc.getInventoryItemID(index);
      hash = (hash * 31 + itemId) * 31 + this.mc.getInventoryCount(itemId);
    }
    // Equipped gear also satisfies requirements.
    ItemDef[] equipped = this.mc.equippedItems;
    if (equipped != null) {
      for (ItemDef def : equipped) {
        // Empty slots add 0 and filled slots add id + 1. This way an item with id 0 still differs
        // from an empty slot.
        hash = hash * 31 + (def == null ? 0 : def.id + 1);
      }
    }
    hash = hash * 31 + this.mc.getQuestPoints();
    String[] skillNames = this.mc.getSkillNamesLong();
    if (skillNames != null) {
      for (int index = 0; index < skillNames.length; index++) {
        // Only the count of skill names is taken from the name array. Each index feeds its base
        // stat into the hash.
        hash = hash * 31 + this.mc.getPlayerStatBase(index);
      }
    }
    // Other-quest requirements use live quest stage, not only inventory counts.
    String[] requirements = this.mc.getQuestGuideRequirement();
    if (requirements != null) {
      for (String requirement : requirements) {
        // The prefix test matches the "completed " parsing in evaluateRequirement(String), so
        // exactly the quests those rows read are hashed.
        if (requirement == null
            || !requirement.toLowerCase(Locale.ROOT).startsWith("completed ")) {
          continue;
        }
        hash =
            hash * 31
                + this.mc.getQuestStageByName(requirement.substring("completed ".length()).trim());
      }
    }
    return hash;
  }

  /**
   * Only the quest, stage, revision and objective keys are reset. Because cachedQuestId no longer
   * matches any quest, the next refreshCache both rebuilds and treats the quest as new, which also
   * resets the scroll position and the items toggle.
   */
  public void invalidateCache() {
    this.cachedQuestId = Integer.MIN_VALUE;
    this.cachedStage = Integer.MIN_VALUE;
    this.cachedDetailRevision = Integer.MIN_VALUE;
    this.cachedWorldStateRevision = Integer.MIN_VALUE;
    this.cachedResolvedObjectiveId = "";
  }

  /**
   * Does nothing while the guide is hidden. setVisible(false) already forces a rebuild when the
   * guide is next shown.
   */
  public void onTrackedObjectiveChanged() {
    if (this.visible) {
      invalidateCache();
    }
  }

  /**
   * Reads every input first, then compares them all to the cached copies. It returns true only
   * after a full rebuild, so the caller knows to reposition. syncTrackedObjective runs before the
   * comparison because it may refresh the tracker and change the preferred objective that the
   * build reads.
   */
  private boolean refreshCache() {
    final int questId = this.mc.getQuestGuideId();
    final int stage = this.mc.getQuestGuideProgress();
    final int detailRevision = QuestGuideRuntime.DETAILS.getRevision();
    final int worldRevision = QuestGuideRuntime.worldStateRevision();
    final String resolvedObjectiveId = syncTrackedObjective(questId, stage, detailRevision);
    final int contentWidth = contentRowTextWidth();
    final int inventoryHash = computeInventoryHash();
    final int itemStateHash = computeItemStateHash(questId, stage);

    final String title = this.mc.getQuestGuideChosen();
    final String startWho = this.mc.getQuestGuideStartWho();
    final String startWhere = this.mc.getQuestGuideStartWhere();
    final String[] requirements = this.mc.getQuestGuideRequirement();
    final String[] rewards = this.mc.getQuestGuideReward();
    final int panelHeight = panelHeight();

    if (questId == this.cachedQuestId
        && stage == this.cachedStage
        && detailRevision == this.cachedDetailRevision
        && worldRevision == this.cachedWorldStateRevision
        && same(this.cachedResolvedObjectiveId, resolvedObjectiveId)
        && contentWidth == this.cachedContentWidth
        && panelHeight == this.cachedPanelHeight
        && inventoryHash == this.cachedInventoryHash
        && itemStateHash == this.cachedItemStateHash
        && this.itemsShowAll == this.cachedItemsShowAll
        && same(this.cachedTitle, title)
        && same(this.cachedStartWho, startWho)
        && same(this.cachedStartWhere, startWhere)
        && same(this.cachedRequirements, requirements)
        && same(this.cachedRewards, rewards)) {
      return false;
    }

    // The snapshot is taken only after a mismatch, so it is not rebuilt on frames where nothing
    // changed.
    final QuestProgressGuide.Snapshot snapshot =
        QuestProgressGuide.snapshot(questId, stage, QuestGuideRuntime.DETAILS);
    // The scroll position and the items toggle reset only when a different quest is shown. Stage
    // or inventory changes keep the reader's place.
    if (questId != this.cachedQuestId) {
      this.questGuide.resetScrollIndex(this.questGuideScroll);
      this.itemsShowAll = false;
    }
    this.questItems.clear();
    this.itemsToggleRow = -1;
    // cuesToggleRow is cleared here too, because a teaser build returns before addTrackControls.
    this.cuesToggleRow = -1;
    this.trackToggleRow = -1;
    buildBody(snapshot, questId, title, startWho, startWhere, requirements);
    // Teaser quests, whose title contains "[coming soon]" in any case, get no rewards section.
    if (title == null || !title.toLowerCase().contains("[coming soon]")) {
      addSection("");
      StringBuilder rewardText = new StringBuilder("@gre@Rewards: @whi@");
      if (rewards != null) {
        for (String reward : rewards) {
          String text = safe(reward);
          if (text.length() != 0) {
            // A separator is added only once something follows the fixed prefix. For rewards
            // {"Cape", null, "1 Quest Point"}, the result is "@gre@Rewards: @whi@Cape, 1 Quest
            // Point".
            if (rewardText.length() > "@gre@Rewards: @whi@".length()) {
              rewardText.append(", ");
            }
            // safe() has already ruled out null and blank values, so trimming the raw reward here
            // is valid.
            rewardText.append(reward.trim());
          }
        }
      }
      // When nothing was appended, for example with a null or all-blank array, the length still
      // equals the prefix length and a placeholder is shown.
      if (rewardText.length() == "@gre@Rewards: @whi@".length()) {
        rewardText.append("Details unavailable");
      }
      addWrapped(rewardText.toString(), TEXT_WHITE, false, false);
    }

    this.cachedQuestId = questId;
    this.cachedStage = stage;
    this.cachedDetailRevision = detailRevision;
    this.cachedWorldStateRevision = worldRevision;
    // A null objective id is stored as "".
    this.cachedResolvedObjectiveId = resolvedObjectiveId == null ? "" : resolvedObjectiveId;
    this.cachedContentWidth = contentWidth;
    this.cachedPanelHeight = panelHeight;
    this.cachedInventoryHash = inventoryHash;
    this.cachedItemStateHash = itemStateHash;
    this.cachedItemsShowAll = this.itemsShowAll;
    this.cachedTitle = title;
    this.cachedStartWho = startWho;
    this.cachedStartWhere = startWhere;
    // The arrays are cloned so that a later in-place change to the client's arrays shows up as a
    // difference instead of comparing an array with itself.
    this.cachedRequirements = copy(requirements);
    this.cachedRewards = copy(rewards);
    return true;
  }

  /**
   * Refreshes the tracker only when the guide shows the quest being tracked and that quest has
   * started (questId >= 0, stage > 0). In every case it returns the tracker's current preferred
   * objective id, which refreshCache uses as a cache key.
   */
  private String syncTrackedObjective(
      final int questId, final int stage, final int detailRevision) {
    final QuestTracker tracker = QuestGuideRuntime.TRACKER;
    if (questId < 0
        || stage <= 0
        || !tracker.isTracking()
        || tracker.getTrackedQuestId() != questId) {
      return tracker.getPreferredObjectiveId();
    }

    tracker.refresh(
        stage,
        QuestGuideRuntime.DETAILS,
        detailRevision,
        this.mc.getRequestedPlane(),
        QuestGuideRuntime.worldStateRevision());
    return tracker.getPreferredObjectiveId();
  }

  /**
   * Appends rows in a fixed order: requirements, then current objectives or a start line with an
   * item checklist, then tracking controls, then the walkthrough. The rows for a teaser title
   * replace all of these and return early.
   */
  private void buildBody(
      final QuestProgressGuide.Snapshot snapshot,
      final int questId,
      final String guideTitle,
      final String startWho,
      final String startWhere,
      final String[] requirements) {
    if (safe(guideTitle).toLowerCase().contains("[coming soon]")) {
      addSection("Coming soon");
      addWrapped("The Night Krampus Stole Xmas is coming soon.", TEXT_WHITE, false, false);
      addWrapped(
          "Krampus JR. will need your help when the Starbell is ready.", TEXT_MUTED, false, false);
      addWrapped(
          "This teaser does not count toward quest progress totals.", TEXT_MUTED, false, false);
      return;
    }
    addRequirements(requirements);

    final QuestProgressGuide.Step[] steps = snapshot.getSteps();
    // For quest 0, the first four current-objective rows use these fixed summaries instead of the
    // step text. The walkthrough section below still uses the step text.
    String[] dragonStageSummaries = {
      "Accept Sir Amik Varze's mission",
      "Listen at the grill (meeting intel)",
      "Sabotage the cauldron with cabbage",
      "Return to Sir Amik Varze"
    };
    // A quest that has not started shows its first step as the start instruction. A started quest
    // with no current step shows only the whole-quest item checklist.
    if (!snapshot.isStarted() || snapshot.getCurrentIndex() < 0) {
      if (!snapshot.isStarted()) {
        addSection("Not started");
        addWrapped(
            "@gre@Start: @whi@" + stepText(snapshot, 0),
            TEXT_WHITE,
            false,
            false);
        addSection("");
        addItemChecklist(questId);
      } else {
        // Started but no current step.
        addItemChecklist(questId);
      }
    } else {
      addSection("Current objectives");
      final String preferredObjective = QuestGuideRuntime.TRACKER.getPreferredObjectiveId();
      for (int stepIndex = 0; stepIndex < steps.length; stepIndex++) {
        // Only current (1) and unavailable (3) steps are listed here. The walkthrough later draws
        // state 0 steps as completed.
        int state = snapshot.getState(stepIndex);
        // 1 = current, 3 = status unavailable.
        if (state != 1 && state != 3) {
          continue;
        }
        String summary;
        if (questId == 0 && stepIndex < 4) {
          summary = dragonStageSummaries[stepIndex];
        } else {
          summary = stepText(snapshot, stepIndex);
        }
        final String objectiveId = safe(steps[stepIndex].getId());
        final boolean preferredOption =
            objectiveId.length() > 0 && objectiveId.equals(preferredObjective);
        String status;
        if (state == 1) {
          status =
              preferredOption ? "@yel@Current @cya@[cue]" : "@yel@Current @cya@[select cue]";
        } else {
          status = "@yel@Status unavailable";
        }
        // Every wrapped row of a current step carries its objective id, so a click on any of those
        // rows lets handleObjectivePreferClick pin that objective.
        final int optionsStart = this.questItems.size();
        addStageWrapped("@whi@" + summary + ": " + status, false);
        if (state == 1 && objectiveId.length() > 0) {
          for (int option = optionsStart; option < this.questItems.size(); option++) {
            this.questItems.get(option).preferObjectiveId = objectiveId;
          }
        }
        String hint = safe(steps[stepIndex].getHint());
        // Only the snapshot's current index can take the active hint, and the generic default hint
        // never replaces the step's own hint.
        if (state == 1 && stepIndex == snapshot.getCurrentIndex()) {
          String active = safe(snapshot.getActiveHint());
          if (active.length() > 0
              && !active.equals("Follow the current objective listed in the guide.")) {
            hint = active;
          }
        }
        // A hint is not repeated when it is identical to the step text.
        if (hint.length() > 0 && !hint.equals(safe(steps[stepIndex].getText()))) {
          addWrapped("@cya@Hint: @whi@" + hint, TEXT_MUTED, false, false);
        }
      }
      addSection("");
      addStepItemChecklist(snapshot, questId);
    }

    addTrackControls(questId, snapshot);

    addSection("Walkthrough");
    addSection("");
    if (!snapshot.isKnown()) {
      addWrapped(
          "A walkthrough is not available for this quest yet.",
          TEXT_MUTED,
          false,
          false);
    } else if (!snapshot.isMappingAvailable()) {
      addWrapped(
          "@yel@Live progress is unavailable for this quest stage.",
          TEXT_MUTED,
          false,
          false);
    }

    // Quests with no step data but a known starting contact get a single start line instead of an
    // empty walkthrough.
    if (steps.length == 0 && safe(startWho).length() > 0) {
      addWrapped(
          highlightWalkthroughText("Start: " + startWho + " " + safe(startWhere)),
          TEXT_WHITE,
          false,
          false);
    }

    for (int stepIndex = 0; stepIndex < steps.length; stepIndex++) {
      final QuestProgressGuide.Step step = steps[stepIndex];
      final String branch = safe(step.getBranch());
      final String instruction = walkthroughInstruction(questId, step);
      // Steps are numbered from 1, with an optional "[branch] " label. Steps whose state is 0 go
      // through addStageWrapped as complete, which greys them out, strips their colour tags and
      // strikes them through.
      addStageWrapped(
          highlightWalkthroughText(
              (stepIndex + 1)
                  + ". "
                  + (branch.length() == 0 ? "" : "[" + branch + "] ")
                  + instruction),
          snapshot.getState(stepIndex) == 0);
    }
  }

  /**
   * Built only for a valid, started quest with a current step. Otherwise both control rows stay at
   * -1 and their click handlers do nothing. Each row index is saved before its addWrapped call so
   * that it points at the control's first visual row.
   */
  private void addTrackControls(final int questId, final QuestProgressGuide.Snapshot snapshot) {
    this.trackToggleRow = -1;
    this.cuesToggleRow = -1;
    if (questId < 0 || !snapshot.isStarted() || snapshot.getCurrentIndex() < 0) {
      return;
    }
    final QuestTracker tracker = QuestGuideRuntime.TRACKER;
    final boolean tracked = tracker.isTracking() && tracker.getTrackedQuestId() == questId;
    this.trackToggleRow = this.questItems.size();
    if (tracked) {
      addWrapped(
          "@cya@[Untrack] @whi@Clears tracking. Progress stays in the journal.",
          TEXT_MUTED,
          false,
          false);
    } else if (tracker.isTracking()) {
      addWrapped(
          "@cya@[Track this quest] @whi@Replaces the currently tracked quest.",
          TEXT_MUTED,
          false,
          false);
    } else {
      addWrapped(
          "@cya@[Track this quest] @whi@Shows the next objective on the minimap and as a blue"
              + " glow.",
          TEXT_MUTED,
          false,
          false);
    }
    this.cuesToggleRow = this.questItems.size();
    if (tracker.areCuesEnabled()) {
      addWrapped(
          "@cya@[Quest cues: On] @whi@Click to hide aura and map markers. Tracking stays.",
          TEXT_MUTED,
          false,
          false);
    } else {
      addWrapped(
          "@cya@[Quest cues: Off] @whi@Click to show aura and map markers for the tracked quest.",
          TEXT_MUTED,
          false,
          false);
    }
    addSection("");
  }

  /**
   * Merges a step's text and hint into one walkthrough instruction. If the hint is empty or
   * identical, the text is used, or the hint when the text is empty. If the hint starts with the
   * first 24 characters of the text, ignoring case, the hint already restates the text and is used
   * alone. Otherwise the two are joined with a space, for example "Go north." + "Use the ladder."
   * gives "Go north. Use the ladder.".
   */
  private String walkthroughInstruction(
      final int questId,
      final QuestProgressGuide.Step step) {
    final String text = safe(step.getText());
    final String hint = safe(step.getHint());
    if (hint.length() == 0 || hint.equals(text)) {
      return text.length() == 0 ? hint : text;
    }

    final String prefix = text.substring(0, Math.min(text.length(), 24));
    if (hint.regionMatches(true, 0, text, 0, prefix.length())) {
      return hint;
    }
    return text + " " + hint;
  }

  /**
   * Called only when the snapshot has a current index of 0 or more. That index selects the step
   * whose objective id picks the step-specific item list. A recommended-supplies block follows,
   * and it can collapse.
   */
  private void addStepItemChecklist(
      final QuestProgressGuide.Snapshot snapshot, final int questId) {
    final int stage = snapshot.getCurrentIndex();
    final QuestProgressGuide.Step[] steps = snapshot.getSteps();
    final String objectiveId = stage >= 0 ? steps[stage].getId() : "";
    final QuestItemRequirement[] requirements =
        adjustSheepShearer(questId,
            QuestItemChecklist.forObjective(
                questId, objectiveId, snapshot.getStage(), QuestGuideRuntime.DETAILS));
    // Cleared here because the toggle row is set again only when the supplies list is collapsible.
    this.itemsToggleRow = -1;
    addWrapped("@yel@This step — items", COLOR_YELLOW, false, false);
    if (requirements.length == 0) {
      addWrapped("@whi@No items required for this step.", TEXT_MUTED, false, false);
    } else {
      // Bank counts take part only when the bank snapshot is known. Otherwise evaluateRequirement
      // passes 0 for them.
      final boolean bankKnown = isBankSnapshotKnown();
      int ready = 0;
      for (int index = 0; index < requirements.length; index++) {
        final QuestItemChecklist.Result result =
            evaluateRequirement(requirements[index], bankKnown);
        if (result.isFulfilled()) {
          ready++;
        }
        addItemRequirementRow(requirements[index], result);
      }
      addWrapped(
          "@cya@" + ready + "/" + requirements.length + " ready for this step. "
              + "Hand-in stays active until the server accepts it.",
          TEXT_MUTED,
          false,
          false);
    }
    addSection("");

    // Recommended supplies. Lists longer than four rows hide ready rows until toggled to All.
    final QuestItemRequirement[] recommended =
        QuestItemChecklist.forRecommendedSupplies(questId);
    if (recommended.length > 0) {
      final boolean collapsible = recommended.length > 4;
      final boolean collapsed = collapsible && !this.itemsShowAll;
      final String label =
          collapsible ? (this.itemsShowAll ? " [Missing]" : " [All]") : "";
      this.itemsToggleRow = collapsible ? this.questItems.size() : -1;
      final boolean bankKnown = isBankSnapshotKnown();
      int ready = 0;
      final QuestItemChecklist.Result[] recommendedResults =
          new QuestItemChecklist.Result[recommended.length];
      for (int index = 0; index < recommended.length; index++) {
        recommendedResults[index] = evaluateRequirement(recommended[index], bankKnown);
        if (recommendedResults[index].isFulfilled()) {
          ready++;
        }
      }
      final int missing = recommended.length - ready;
      addWrapped(
          "@yel@Recommended supplies " + ready + "/" + recommended.length + label,
          COLOR_YELLOW,
          false,
          false);
      // Fulfilled rows are hidden only while collapsed and while something is still missing. When
      // every row is ready, all of them show, so the block is never empty.
      final boolean showAll = this.itemsShowAll || !collapsed || missing == 0;
      for (int index = 0; index < recommended.length; index++) {
        if (!showAll && recommendedResults[index].isFulfilled()) {
          continue;
        }
        addItemRequirementRow(recommended[index], recommendedResults[index]);
      }
      // For 7 rows with 3 ready while collapsed, 4 missing rows are shown, followed by "3 ready
      // supply rows hidden".
      if (!showAll && ready > 0) {
        addWrapped(
            "@whi@" + ready + " ready supply row" + (ready == 1 ? "" : "s") + " hidden. Click header for All.",
            TEXT_MUTED,
            false,
            false);
      }
      addSection("");
    }
  }

  /**
   * Whole-quest item checklist used before the quest starts or when there is no current step. It
   * follows the same rule as recommended supplies: more than four rows hides the ready ones until
   * toggled, and does nothing for an empty list.
   */
  private void addItemChecklist(final int questId) {
    final QuestItemRequirement[] requirements =
        adjustSheepShearer(questId, QuestItemChecklist.forQuest(questId));
    if (requirements.length == 0) {
      return;
    }
    final QuestItemChecklist.Result[] results = new QuestItemChecklist.Result[requirements.length];
    final boolean bankKnown = isBankSnapshotKnown();
    int ready = 0;
    int missing = 0;
    for (int index = 0; index < requirements.length; index++) {
      results[index] = evaluateRequirement(requirements[index], bankKnown);
      if (results[index].isFulfilled()) {
        ready++;
      } else {
        missing++;
      }
    }
    // More than four rows collapse to the missing items (matches recommended supplies).
    final boolean collapsible = requirements.length > 4;
    final boolean collapsed = collapsible && !this.itemsShowAll;
    // For a collapsible list, showAll is true when the user toggled All or nothing is missing.
    final boolean showAll = this.itemsShowAll || !collapsible || !collapsed || missing == 0;
    final String label = collapsible ? (this.itemsShowAll ? " [Missing]" : " [All]") : "";
    this.itemsToggleRow = collapsible ? this.questItems.size() : -1;

    addWrapped("@yel@Items " + ready + "/" + requirements.length + " ready" + label, COLOR_YELLOW, false, false);
    for (int index = 0; index < requirements.length; index++) {
      final QuestItemChecklist.Result result = results[index];
      if (!showAll && result.isFulfilled()) {
        continue;
      }
      addItemRequirementRow(requirements[index], result);
    }
    if (!showAll && ready > 0) {
      addWrapped(
          "@whi@" + ready + " ready item" + (ready == 1 ? "" : "s") + " hidden. Click Items header for All.",
          TEXT_MUTED,
          false,
          false);
    }
    addSection("");
  }

  /**
   * Quest 11 tracks wool, not individual shears. Keep the total at a 20-wool target and expose
   * only wool still required so hand-ins visibly reduce the row.
   */
  private QuestItemRequirement[] adjustSheepShearer(
      final int questId, final QuestItemRequirement[] requirements) {
    if (questId != 11 || requirements == null || requirements.length == 0) {
      return requirements == null ? new QuestItemRequirement[0] : requirements;
    }
    final int collected = QuestGuideRuntime.DETAILS.getInt(11, "wool_count", 0);
    int remaining = Math.max(0, 20 - Math.max(0, collected));
    if (remaining == 0) {
      // The remaining amount never drops below 1, so the rebuilt hand-in row always asks for at
      // least one item.
      remaining = 1;
    }
    final QuestItemRequirement[] patched = new QuestItemRequirement[requirements.length];
    for (int index = 0; index < requirements.length; index++) {
      final QuestItemRequirement requirement = requirements[index];
      if (requirement.acceptsItemId(207)) {
        patched[index] = QuestItemRequirement.handIn(
            collected > 0 ? "Ball of wool (" + remaining + " more)" : requirement.getDisplayName(),
            remaining,
            requirement.getObtainHint().length() == 0
                ? "Shear sheep, spin on a wheel."
                : requirement.getObtainHint(),
            "Fred",
            requirement.getAcceptedItemIds());
      } else {
        patched[index] = requirement;
      }
    }
    return patched;
  }

  /**
   * Combines the three item sources for QuestItemChecklist.evaluate. Equipped items count only for
   * requirements that accept them, and bank items only when the bank snapshot is known and the
   * requirement counts the bank. The bank total is a long.
   */
  private QuestItemChecklist.Result evaluateRequirement(
      final QuestItemRequirement requirement, final boolean bankKnown) {
    return QuestItemChecklist.evaluate(
        requirement,
        countRequirementInventory(requirement),
        requirement.countsEquipped() ? countRequirementEquipped(requirement) : 0,
        bankKnown,
        bankKnown && requirement.countsBank() ? countRequirementBank(requirement) : 0L);
  }

  private boolean isBankSnapshotKnown() {
    return this.mc.getBank() != null && this.mc.getBank().isBankSnapshotKnown();
  }

  /** @return inventory count */
  private int countRequirementInventory(final QuestItemRequirement requirement) {
    // Adds the counts of every accepted item id, and negative counts from the client are clamped
    // to 0.
    final int[] itemIds = requirement.getAcceptedItemIds();
    int count = 0;
    for (int index = 0; index < itemIds.length; index++) {
      count += Math.max(0, this.mc.getInventoryCount(itemIds[index], false));
    }
    return count;
  }

  /**
   * Each equipped slot holding an accepted id adds exactly one, whatever its stack.
   */
  private int countRequirementEquipped(final QuestItemRequirement requirement) {
    if (this.mc.equippedItems == null) {
      return 0;
    }
    int count = 0;
    for (int index = 0; index < this.mc.equippedItems.length; index++) {
      final ItemDef def = this.mc.equippedItems[index];
      if (def != null && requirement.acceptsItemId(def.id)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Sums the known bank amounts of all accepted ids as a long, clamping negative values to 0. It
   * returns 0 when the bank snapshot is unknown.
   */
  private long countRequirementBank(final QuestItemRequirement requirement) {
    if (!isBankSnapshotKnown()) {
      return 0L;
    }
    final int[] itemIds = requirement.getAcceptedItemIds();
    long count = 0L;
    for (int index = 0; index < itemIds.length; index++) {
      count += Math.max(0L, this.mc.getBank().getKnownBankItemAmount(itemIds[index]));
    }
    return count;
  }

  /**
   * Second change detector, covering what the item checklists read. It hashes the quest id and
   * stage, inventory, equipment and the bank's known flag and snapshot revision, so a change to
   * the bank alone also triggers a rebuild.
   */
  private int computeItemStateHash(final int questId, final int stage) {
    int hash = 17;
    hash = hash * 31 + questId;
    hash = hash * 31 + stage;
    final int count = this.mc.getInventoryItemCount();
    hash = hash * 31 + count;
    for (int index = 0; index < count; index++) {
      final int itemId = this.mc.getInventoryItemID(index);
      hash = (hash * 31 + itemId) * 31 + this.mc.getInventoryCount(itemId);
    }
    if (this.mc.equippedItems != null) {
      for (int index = 0; index < this.mc.equippedItems.length; index++) {
        final ItemDef def = this.mc.equippedItems[index];
        hash = hash * 31 + (def == null ? 0 : def.id + 1);
      }
    }
    if (this.mc.getBank() != null) {
      hash = hash * 31 + (this.mc.getBank().isBankSnapshotKnown() ? 1 : 0);
      hash = hash * 31 + this.mc.getBank().getBankSnapshotRevision();
    } else {
      // Without a bank object, only the multiply step is applied, so the hash still differs from
      // the case where the bank is present.
      hash = hash * 31;
    }
    return hash;
  }

  private void addItemRequirementRow(
      final QuestItemRequirement requirement, final QuestItemChecklist.Result result) {
    // Builds "Nx Name  [status]  role → holder" and wraps it narrower than plain text to leave
    // room for the icon. Only the first wrapped row carries the item id, so the icon is drawn
    // once. An optional "Obtain:" hint row follows. Every row of the requirement shares the
    // complete flag, so a ready requirement is struck through as a whole.
    final String requiredText =
        requirement.getRequiredQuantity() + "x " + requirement.getDisplayName();
    final String role = requirement.roleLabel();
    final String status = result.playerStatusLabel();
    final String holder = safe(requirement.getUsageTarget());
    final String hint = safe(requirement.getObtainHint());
    final StringBuilder line = new StringBuilder();
    // Status 0 = ready, 2 = needs checking.
    if (result.getStatus() == 0) {
      line.append("@gre@");
    } else if (result.getStatus() == 2 || "Banked".equals(status)) {
      line.append("@yel@");
    } else {
      line.append("@red@");
    }
    line.append(requiredText)
        .append("  [")
        .append(status)
        .append("]  ")
        .append("@cya@")
        .append(role);
    if (holder.length() > 0) {
      line.append(" @whi@→ ").append(holder);
    }
    final boolean complete = result.getStatus() == 0;
    // Leave room for the item icon.
    final int rowWidth = Math.max(40, contentRowTextWidth() - 44);
    String remaining = line.toString().trim();
    String carryColor = "";
    boolean firstVisualRow = true;
    while (remaining.length() > 0 && this.questItems.size() < MAX_ROWS) {
      int breakAt = findFittingBreak(remaining, BODY_FONT, rowWidth);
      String chunk = remaining.substring(0, breakAt).trim();
      remaining = remaining.substring(breakAt).trim();
      String text = carryColor + chunk;
      // The colour active at the end of this row is carried into the next one, so a wrapped line
      // keeps its colour.
      carryColor = getActiveColorTag(text);
      QuestItem item = new QuestItem(text, false, !firstVisualRow, TEXT_WHITE,
          firstVisualRow ? requirement.getPrimaryItemId() : -1);
      item.completed = complete;
      addItem(item);
      firstVisualRow = false;
    }
    if (hint.length() > 0 && this.questItems.size() < MAX_ROWS) {
      QuestItem item =
          new QuestItem("@whi@  Obtain: " + hint, false, true, TEXT_MUTED, -1);
      item.completed = complete;
      addItem(item);
    }
  }

  /**
   * Toggles the collapsed item lists when the click lands on itemsToggleRow while that row is
   * visible. The visible window uses the same clamp as drawContent. For example, with 40 rows, 12
   * visible rows and a stored scroll of 35, firstVisible is min(35, 28) = 28 and lastVisible is
   * 40.
   */
  private void handleItemsToggleClick() {
    if (this.mc.getMouseClick() != 1 || this.itemsToggleRow < 0) {
      return;
    }
    final int scrollPos = this.questGuide.getScrollPosition(this.questGuideScroll);
    final int firstVisible = Math.max(0, Math.min(scrollPos, Math.max(0, this.questItems.size() - visibleRows())));
    final int lastVisible = Math.min(this.questItems.size(), firstVisible + visibleRows());
    if (this.itemsToggleRow < firstVisible || this.itemsToggleRow >= lastVisible) {
      return;
    }
    final int mouseX = this.mc.getMouseX();
    final int mouseY = this.mc.getMouseY();
    // Row tops follow drawContent, where rows with an item icon are taller.
    final int rowTop = rowTop(firstVisible, this.itemsToggleRow);
    // Clicks in the scrollbar gutter are left for the Panel.
    if (mouseX < contentX()
        || mouseX >= contentX() + contentWidth() - SCROLLBAR_GUTTER
        || mouseY < rowTop
        || mouseY >= rowTop + rowHeight()) {
      return;
    }
    this.itemsShowAll = !this.itemsShowAll;
    this.mc.setMouseClick(0);
    // Forces the cached flag to differ from the new flag, so the refreshCache call right after
    // this is sure to rebuild with the new collapse state.
    this.cachedItemsShowAll = !this.itemsShowAll;
    refreshCache();
    reposition();
  }

  private void handleTrackToggleClick() {
    if (this.mc.getMouseClick() != 1 || this.trackToggleRow < 0) {
      return;
    }
    final int scrollPos = this.questGuide.getScrollPosition(this.questGuideScroll);
    final int firstVisible =
        Math.max(0, Math.min(scrollPos, Math.max(0, this.questItems.size() - visibleRows())));
    final int lastVisible = Math.min(this.questItems.size(), firstVisible + visibleRows());
    if (this.trackToggleRow < firstVisible || this.trackToggleRow >= lastVisible) {
      return;
    }

    final int mouseX = this.mc.getMouseX();
    final int mouseY = this.mc.getMouseY();
    final int rowTop = rowTop(firstVisible, this.trackToggleRow);
    if (mouseX < contentX()
        || mouseX >= contentX() + contentWidth() - SCROLLBAR_GUTTER
        || mouseY < rowTop
        || mouseY >= rowTop + rowHeight()) {
      return;
    }

    // The same row untracks when this quest is already tracked, and otherwise starts tracking it.
    // A negative quest id does nothing beyond consuming the click.
    final int questId = this.mc.getQuestGuideId();
    final QuestTracker tracker = QuestGuideRuntime.TRACKER;
    if (tracker.isTracking() && tracker.getTrackedQuestId() == questId) {
      this.mc.untrackQuest();
    } else if (questId >= 0) {
      this.mc.trackQuest(questId);
    }

    // The click is consumed before the rebuild so the cues and objective handlers later in this
    // frame do not act on it too.
    this.mc.setMouseClick(0);
    invalidateCache();
    refreshCache();
    reposition();
  }

  private void handleCuesToggleClick() {
    if (this.mc.getMouseClick() != 1 || this.cuesToggleRow < 0) {
      return;
    }
    final int scrollPos = this.questGuide.getScrollPosition(this.questGuideScroll);
    final int firstVisible =
        Math.max(0, Math.min(scrollPos, Math.max(0, this.questItems.size() - visibleRows())));
    final int lastVisible = Math.min(this.questItems.size(), firstVisible + visibleRows());
    if (this.cuesToggleRow < firstVisible || this.cuesToggleRow >= lastVisible) {
      return;
    }
    final int mouseX = this.mc.getMouseX();
    final int mouseY = this.mc.getMouseY();
    final int rowTop = rowTop(firstVisible, this.cuesToggleRow);
    if (mouseX < contentX()
        || mouseX >= contentX() + contentWidth() - SCROLLBAR_GUTTER
        || mouseY < rowTop
        || mouseY >= rowTop + rowHeight()) {
      return;
    }
    QuestTracker tracker = QuestGuideRuntime.TRACKER;
    // Flips cue display for the tracker as a whole. Tracking itself is left as it is.
    tracker.setCuesEnabled(!tracker.areCuesEnabled());
    this.mc.setMouseClick(0);
    invalidateCache();
    refreshCache();
    reposition();
  }

  /** Click an objective option to track it and pin cues to that branch. */
  private void handleObjectivePreferClick() {
    if (this.mc.getMouseClick() != 1) {
      return;
    }
    final int scrollPos = this.questGuide.getScrollPosition(this.questGuideScroll);
    final int firstVisible =
        Math.max(0, Math.min(scrollPos, Math.max(0, this.questItems.size() - visibleRows())));
    final int lastVisible = Math.min(this.questItems.size(), firstVisible + visibleRows());
    final int mouseX = this.mc.getMouseX();
    final int mouseY = this.mc.getMouseY();
    if (mouseX < contentX() || mouseX >= contentX() + contentWidth() - SCROLLBAR_GUTTER) {
      return;
    }
    for (int index = firstVisible; index < lastVisible; index++) {
      final QuestItem item = this.questItems.get(index);
      if (item == null || item.preferObjectiveId == null || item.preferObjectiveId.length() == 0) {
        continue;
      }
      final int rowTop = rowTop(firstVisible, index);
      if (mouseY < rowTop || mouseY >= rowTop + rowHeight()) {
        continue;
      }
      final int questId = this.mc.getQuestGuideId();
      final QuestTracker tracker = QuestGuideRuntime.TRACKER;
      if (!tracker.isTracking() || tracker.getTrackedQuestId() != questId) {
        this.mc.trackQuest(questId);
      }
      tracker.preferObjective(item.preferObjectiveId);
      this.mc.setMouseClick(0);
      invalidateCache();
      refreshCache();
      reposition();
      return;
    }
  }

  /**
   * A null array adds nothing, and blank or "None" entries are skipped. Each remaining entry
   * becomes one wrapped row with its evaluated description and coloured status.
   */
  private void addRequirements(final String[] requirements) {
    if (requirements == null) {
      return;
    }

    for (String requirement : requirements) {
      final String text = safe(requirement);
      if (text.length() == 0 || "None".equalsIgnoreCase(text)) {
        continue;
      }

      final RequirementResult result = evaluateRequirement(text);
      final String status =
          result.state == REQUIREMENT_MET
              ? "@gre@Met"
              : result.state == REQUIREMENT_MISSING ? "@red@Not Met" : "@yel@Check requirement";
      addWrapped(
          "@whi@" + result.description + ": " + status,
          TEXT_WHITE,
          false,
          false);
    }
  }

  /**
   * Tries the formats in order: "completed <quest>", "<number> <skill or quest points>",
   * "<number>[x] <item>". Anything else returns CHECK with the raw text. Quest stages are read as
   * MIN_VALUE = unknown, negative = finished, positive = in progress and 0 = not started.
   */
  private RequirementResult evaluateRequirement(final String requirement) {
    String lower = requirement.toLowerCase();

    if (lower.startsWith("completed ")) {
      final String questName = requirement.substring("completed ".length()).trim();
      final int stage = this.mc.getQuestStageByName(questName);

      if (stage == Integer.MIN_VALUE) {
        return new RequirementResult(
            REQUIREMENT_CHECK, requirement + " (Quest Status Unknown)");
      }
      if (stage < 0) {
        return new RequirementResult(REQUIREMENT_MET, "Completed " + questName);
      }
      if (stage > 0) {
        return new RequirementResult(REQUIREMENT_MISSING, questName + " (In Progress)");
      }
      return new RequirementResult(REQUIREMENT_MISSING, questName + " (Not Started)");
    }

    // This pattern also accepts item text such as "2 Onion". When no skill name matches, control
    // falls through to the item pattern below.
    Matcher levelMatcher = LEVEL_REQUIREMENT.matcher(requirement);
    if (levelMatcher.matches()) {
      int required = -1;
      try {
        // A digit string too large for an int throws here. required stays -1, skill matching is
        // skipped, and the item branch then falls back to a quantity of 1.
        required = Integer.parseInt(levelMatcher.group(1));
      } catch (NumberFormatException ignored) {
        required = -1;
      }
      if (required >= 0) {
        String skillName = levelMatcher.group(2).trim().toLowerCase();

        // For example, "32 Quest Points" with 20 points gives "32 Quest Points (You have: 20 - 12
        // needed)".
        if (skillName.equals("quest points") || skillName.equals("quest point")) {
          int current = this.mc.getQuestPoints();
          if (current >= required) {
            return new RequirementResult(
                REQUIREMENT_MET, required + " Quest Points (You have: " + current + ")");
          }
          return new RequirementResult(
              REQUIREMENT_MISSING,
              required
                  + " Quest Points (You have: "
                  + current
                  + " - "
                  + (required - current)
                  + " needed)");
        }

        // "30 Attack level" is reduced to "attack" and compared, ignoring case, with each long
        // skill name. The shown name keeps the client's capitalisation.
        if (skillName.endsWith(" level")) {
          skillName = skillName.substring(0, skillName.length() - 6).trim();
        }
        String[] skillNames = this.mc.getSkillNamesLong();
        if (skillNames != null) {
          for (int i = 0; i < skillNames.length; i++) {
            if (skillNames[i] != null && skillNames[i].toLowerCase().equals(skillName)) {
              int current = this.mc.getPlayerStatBase(i);
              String displayName = skillNames[i];
              if (current >= required) {
                return new RequirementResult(
                    REQUIREMENT_MET,
                    required + " " + displayName + " (Your Level: " + current + ")");
              }
              return new RequirementResult(
                  REQUIREMENT_MISSING,
                  required
                      + " "
                      + displayName
                      + " (Your Level: "
                      + current
                      + " - "
                      + (required - current)
                      + " needed)");
            }
          }
        }
      }
    }

    // Accepts "3 Bones", "3x Bones" and "3 x Bones", and the name group is trimmed. The count
    // comes from getCarriedItemCount, which matches by display name.
    Matcher itemMatcher = ITEM_QTY_REQUIREMENT.matcher(requirement);
    if (itemMatcher.matches()) {
      int needed = 1;
      try {
        needed = Integer.parseInt(itemMatcher.group(1));
      } catch (NumberFormatException ignored) {
        needed = 1;
      }
      String itemName = itemMatcher.group(2).trim();
      int carried = getCarriedItemCount(itemName);
      if (carried >= needed) {
        return new RequirementResult(REQUIREMENT_MET, needed + "x " + itemName + " (Carried: " + carried + ")");
      }
      return new RequirementResult(
          REQUIREMENT_MISSING,
          needed
              + "x "
              + itemName
              + " (Carried: "
              + carried
              + " - "
              + (needed - carried)
              + " needed)");
    }

    return new RequirementResult(REQUIREMENT_CHECK, requirement);
  }

  /**
   * Matches inventory and equipped items by display name, ignoring case and outer spaces. The
   * HashSet makes each inventory id count once, because getInventoryCount is called per id and not
   * per slot. Each equipped item with that name adds one.
   */
  private int getCarriedItemCount(final String itemName) {
    if (itemName == null || itemName.trim().isEmpty()) {
      return 0;
    }

    String normalizedTarget = itemName.trim().toLowerCase();
    int count = 0;
    int size = this.mc.getInventoryItemCount();
    HashSet<Integer> counted = new HashSet<Integer>();
    for (int i = 0; i < size; i++) {
      int id = this.mc.getInventoryItemID(i);
      if (id < 0 || !counted.add(id)) {
        continue;
      }
      ItemDef def = EntityHandler.getItemDef(id);
      if (def != null
          && def.getName() != null
          && def.getName().trim().toLowerCase().equals(normalizedTarget)) {
        count += this.mc.getInventoryCount(id);
      }
    }

    if (this.mc.equippedItems != null) {
      for (ItemDef def : this.mc.equippedItems) {
        if (def != null
            && def.getName() != null
            && def.getName().trim().toLowerCase().equals(normalizedTarget)) {
          count++;
        }
      }
    }

    return count;
  }

  /**
   * Returns "" for an index out of range, which covers a snapshot with no steps. Otherwise it
   * returns the step text with a "[branch] " prefix when a branch is set.
   */
  private String stepText(final QuestProgressGuide.Snapshot snapshot, final int index) {
    QuestProgressGuide.Step[] steps = snapshot.getSteps();
    if (index < 0 || index >= steps.length) {
      return "";
    }
    QuestProgressGuide.Step step = steps[index];
    String text = "";
    if (step.getBranch() != null && step.getBranch().length() != 0) {
      text = "[" + step.getBranch() + "] ";
    }
    return text + step.getText();
  }

  private void drawFrame() {
    // Semi-transparent grey body with alpha 128. drawBoxBorder takes x, width, y, height in that
    // order.
    this.mc.getSurface().drawBoxAlpha(this.x, this.y, panelWidth(), panelHeight(), PANEL_BG, 128);
    this.mc.getSurface()
        .drawBoxBorder(this.x, panelWidth(), this.y, panelHeight(), BORDER_OUTER);
  }

  private void saveSize() {
    this.mc.saveAccountScopedClientSettingLocally(
        SIZE_SETTING, preferredWidth + "x" + preferredHeight);
  }

  /**
   * Falls back to "0x0" when nothing is saved. Only sizes from MIN_WIDTH/MIN_HEIGHT up to 4096 are
   * accepted, so "0x0", malformed text or out-of-range values all leave the default size. expanded
   * is derived from the accepted width alone.
   */
  private void loadSize() {
    preferredWidth = 0;
    preferredHeight = 0;
    final String parts[] =
        this.mc.loadAccountScopedClientSetting(SIZE_SETTING, "0x0").split("x");
    try {
      if (parts.length == 2) {
        final int width = Integer.parseInt(parts[0]);
        final int height = Integer.parseInt(parts[1]);
        if (width >= MIN_WIDTH
            && width <= 4096
            && height >= MIN_HEIGHT
            && height <= 4096) {
          preferredWidth = width;
          preferredHeight = height;
        }
      }
    } catch (final NumberFormatException ignored) {
    }
    expanded = preferredWidth > 0;
  }

  /** The panel, header included, covers this point while the guide is visible. */
  public boolean contains(final int mouseX, final int mouseY) {
    return this.visible
        && mouseX >= this.x
        && mouseX <= this.x + panelWidth()
        && mouseY >= this.y
        && mouseY <= this.y + panelHeight();
  }

  /**
   * The same 64x24 px strip at the bottom-right corner that handleResize uses to start a drag.
   * This lets callers ask whether the mouse is on it.
   */
  public boolean isResizeHandleHit(final int mouseX, final int mouseY) {
    return this.visible
        && mouseX >= this.x + panelWidth() - 64
        && mouseX < this.x + panelWidth()
        && mouseY >= this.y + panelHeight() - 24
        && mouseY < this.y + panelHeight();
  }

  /**
   * A press or click in the handle captures the start mouse position and panel size. Each frame
   * while resizing, the new size is the start size plus the drag distance, clamped between the
   * minimum and the space left in the game area. For example, a 300 px start width dragged 50 px
   * right becomes 350. Releasing the button ends the drag and saves the size.
   */
  private boolean handleResize() {
    final int mouseX = this.mc.getMouseX();
    final int mouseY = this.mc.getMouseY();
    if (!this.resizing
        && (this.mc.getMouseButtonDown() == 1 || this.mc.getMouseClick() == 1)
        && mouseX >= this.x + panelWidth() - 64
        && mouseX < this.x + panelWidth()
        && mouseY >= this.y + panelHeight() - 24
        && mouseY < this.y + panelHeight()) {
      this.resizing = true;
      this.resizeMouseX = mouseX;
      this.resizeMouseY = mouseY;
      this.resizeWidth = panelWidth();
      this.resizeHeight = panelHeight();
    }
    if (!this.resizing) {
      return false;
    }

    preferredWidth =
        Math.max(
            MIN_WIDTH,
            Math.min(
                this.mc.getGameWidth() - this.x - 8, this.resizeWidth + mouseX - this.resizeMouseX));
    preferredHeight =
        Math.max(
            MIN_HEIGHT,
            Math.min(
                this.mc.getGameHeight() - this.y - 16,
                this.resizeHeight + mouseY - this.resizeMouseY));
    expanded = true;
    // Clicks are consumed on every frame of the drag, so nothing else reacts to them.
    this.mc.setMouseClick(0);
    if (this.mc.getMouseButtonDown() != 1) {
      resizing = false;
      saveSize();
    }
    reposition();
    return true;
  }

  /**
   * Both header controls sit in the lower band of the header, 25 to 50 px below the top. The size
   * toggle covers x + 4 to x + 80, and the close control covers the 90 px before the right edge.
   */
  private boolean overHeaderControl(final boolean sizeToggle) {
    final int mouseX = this.mc.getMouseX();
    final int mouseY = this.mc.getMouseY();
    if (mouseY < this.y + 25 || mouseY >= this.y + HEADER_HEIGHT) {
      return false;
    }
    if (sizeToggle) {
      return mouseX >= this.x + 4 && mouseX < this.x + 80;
    }
    return mouseX >= this.x + panelWidth() - 94 && mouseX < this.x + panelWidth() - 4;
  }

  private void handleHeaderClick() {
    if (this.mc.getMouseClick() != 1) {
      return;
    }
    if (overHeaderControl(true)) {
      expanded = !expanded;
      // Expanding asks for up to 580x540, bounded by the game area. Collapsing stores 0x0, which
      // brings back the computed default size and is saved in that form.
      preferredWidth = expanded ? Math.min(580, this.mc.getGameWidth() - 16) : 0;
      preferredHeight = expanded ? Math.min(540, this.mc.getGameHeight() - this.y - 16) : 0;
      saveSize();
      this.mc.setMouseClick(0);
      reposition();
    } else if (overHeaderControl(false)) {
      setVisible(false);
      this.mc.setMouseClick(0);
    }
  }

  private void drawHeader() {
    this.mc.getSurface().drawBoxAlpha(this.x + 1, this.y + 1, panelWidth() - 2, HEADER_HEIGHT - 1, HEADER_BG, 230);
    String title = safe(this.mc.getQuestGuideChosen());
    // " Quest Guide" is appended unless the title already ends with it. The title is then
    // shortened with "..." to fit the panel and centred.
    if (!title.toLowerCase(Locale.ROOT).endsWith("quest guide")) {
      title += " Quest Guide";
    }
    title = fitText(title, BODY_FONT, panelWidth() - 16);
    drawBoldOutlineText(title, this.x + (panelWidth() - this.mc.getSurface().stringWidth(BODY_FONT, title)) / 2, this.y + 19, TEXT_WHITE);
    // Each header control turns gold while the mouse is over it, using the same bounds as the
    // click test.
    drawBoldOutlineText((expanded ? "Collapse [-]" : "Expand [+]"), this.x + 8, this.y + 43, overHeaderControl(true) ? TEXT_GOLD : TEXT_WHITE);
    drawBoldOutlineText("Close window", this.x + panelWidth() - this.mc.getSurface().stringWidth(BODY_FONT, "Close window") - 8, this.y + 43, overHeaderControl(false) ? TEXT_GOLD : TEXT_WHITE);
  }

  /**
   * Draws only the visible rows, clipped to the content area minus the scrollbar gutter. The
   * scroll index is clamped before it is read, so a list that shrank since the last frame cannot
   * start past its end. Icon rows move their text right and lower, section rows are centred, and
   * completed rows get a strike line a third of a line height above the baseline.
   */
  private void drawContent() {
    this.mc.getSurface().setClip(contentX(), contentX() + contentWidth() - SCROLLBAR_GUTTER, contentY() + contentHeight(), contentY());
    this.questGuide.clampListScroll(this.questGuideScroll);
    int scrollPos = this.questGuide.getScrollPosition(this.questGuideScroll);
    int firstVisible = Math.max(0, Math.min(scrollPos, Math.max(0, this.questItems.size() - visibleRows())));
    int lastVisible = Math.min(this.questItems.size(), firstVisible + visibleRows());
    int rowY = contentY();
    for (int index = firstVisible; index < lastVisible; index++) {
      QuestItem item = this.questItems.get(index);
      int itemRowHeight = rowHeightFor(item);
      int textX = contentX() + 3;
      if (item.itemId >= 0) {
        drawItemIcon(item.itemId, textX, rowY + 1, item.completed);
        textX = contentX() + ITEM_ICON_W + 7;
      }
      if (item.section) {
        int centeredX = contentX() + 3;
        int width = this.mc.getSurface().stringWidth(BODY_FONT, item.text);
        textX = centeredX + Math.max(0, (contentRowTextWidth() - width) / 2);
      }
      int textY = rowY + Math.min(itemRowHeight - 2, lineHeight() + (item.itemId >= 0 ? ITEM_ROW_PAD + 2 : 0));
      drawOutlineText(item.text, item.outline, textX, textY, item.color);
      if (item.completed) {
        int fontHalf = this.mc.getSurface().stringWidth(BODY_FONT, item.text);
        this.mc.getSurface().drawLineHoriz(textX, textY - lineHeight() / 3, fontHalf, item.color);
      }
      rowY += itemRowHeight;
    }
  }

  /** Draws the framed item sprite of a requirement row, dimmed when the row is complete. */
  private void drawItemIcon(final int itemId, final int x, final int y, final boolean complete) {
    final GraphicsController surface = this.mc.getSurface();
    surface.drawBoxAlpha(x, y, ITEM_ICON_W, ITEM_ICON_H, TEXT_WHITE, complete ? 0x5A : 0x80);
    surface.drawBoxBorder(x, ITEM_ICON_W, y, ITEM_ICON_H, 0x8F783A);
    if (itemId < 0) {
      return;
    }
    ItemDef def = EntityHandler.getItemDef(itemId);
    if (def == null) {
      return;
    }
    try {
      surface.drawSpriteClipping(this.mc.spriteSelect(def), x - 4, y - 2, 44, 28,
          def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
      if (complete) {
        surface.drawBoxAlpha(x, y, ITEM_ICON_W, ITEM_ICON_H, 0x000000, 0x5A);
      }
    } catch (Exception ignored) {
    }
  }

  private void drawBoldOutlineText(final String text, final int x, final int y, final int color) {
    if (text == null || text.isEmpty()) {
      return;
    }
    // The outline copy has every colour tag replaced by @bla@, so embedded colours cannot tint the
    // outline passes.
    drawOutlineText(text, toBlackTags(text), x, y, color);
  }

  /**
   * Draws the outline string in black at five offsets (left, right, up, down and down-right), then
   * the coloured text on top at the exact position.
   */
  private void drawOutlineText(
      final String raw,
      final String outline,
      final int x,
      final int y,
      final int color) {
    this.mc.getSurface().drawString(outline, x - 1, y, 0, BODY_FONT);
    this.mc.getSurface().drawString(outline, x + 1, y, 0, BODY_FONT);
    this.mc.getSurface().drawString(outline, x, y - 1, 0, BODY_FONT);
    this.mc.getSurface().drawString(outline, x, y + 1, 0, BODY_FONT);
    this.mc.getSurface().drawString(outline, x + 1, y + 1, 0, BODY_FONT);
    this.mc.getSurface().drawString(raw, x, y, color, BODY_FONT);
  }

  private static String toBlackTags(final String text) {
    if (text == null) {
      return "";
    }
    // Matches any @...@ tag made of letters, digits or '#'. For example, "@gre@Met" becomes
    // "@bla@Met".
    return text.replaceAll("@[a-zA-Z0-9#]+@", "@bla@");
  }

  /** @return trailing color */
  private static String getActiveColorTag(final String text) {
    if (text == null) {
      return "@whi@";
    }
    int tagStart = text.lastIndexOf('@');
    if (tagStart < 0) {
      return "";
    }
    int previousTagStart = text.lastIndexOf('@', tagStart - 1);
    if (previousTagStart >= 0 && tagStart - previousTagStart <= 5) {
      return text.substring(previousTagStart, tagStart + 1);
    }
    return "";
  }

  /**
   * Both patterns are anchored, so the whole requirement text must fit the pattern.
   */
  private static final Pattern LEVEL_REQUIREMENT =
      Pattern.compile("^(\\d+)\\s+(.+)$", Pattern.CASE_INSENSITIVE);

  private static final Pattern ITEM_QTY_REQUIREMENT =
      Pattern.compile("^(\\d+)\\s*x?\\s+(.+)$", Pattern.CASE_INSENSITIVE);

  private static String highlightWalkthroughText(final String text) {
    if (text == null || text.trim().isEmpty()) {
      return "";
    }
    if (text.contains("@")) {
      return text;
    }

    String[] locations = {
      "Sedridor",
      "Aubury",
      "Sir Amik Varze",
      "Kresh",
      "Cook",
      "Father Aereck",
      "Ned",
      "Doric",
      "Reldo",
      "Gypsy Aris",
      "Oziach",
      "Lady Keli",
      "Prince Ali",
      "Hassan",
      "Osman",
      "Leela",
      "Joe",
      "Aggie",
      "Witch",
      "Wizard",
      "Guildmaster",
      "Kaqemeex",
      "Sanfew",
      "Trufitus",
      "King Arthur",
      "Merlin",
      "Morgan",
      "Grum",
      "Gerrant",
      "Betty",
      "Brian",
      "Thurgo",
      "Gunnar",
      "Klarense",
      "Jenkins",
      "Oracle",
      "Wormbrain",
      "Melzar",
      "Johnny the Beard",
      "Baraek",
      "Haig Gallen",
      "King Roald",
      "Shantay",
      "Barnaby",
      "Lord Daquarius",
      "Sir Vyvin",
      "Sir Tiffy",
      "Sir Renitee",
      "Squire",
      "Delrith",
      "Elvarg",
      "Count Draynor",
      "Vampire",
      "Demon",
      "Black Knight",
      "White Knight",
      "Ghost",
      "Restless Ghost",
      "Duke of Lumbridge",
      "Fred the Farmer",
      "Hetman",
      "Captain Rovin",
      "Sir Prysin",
      "Verac",
      "Torag",
      "Dharok",
      "Guthan",
      "Karil",
      "Ahrim",
      "Zamorakian",
      "Saradominist",
      "Guthixian",
      "Wizards' Tower",
      "Varrock Rune Shop",
      "Varrock",
      "Falador Castle",
      "Falador",
      "Lumbridge",
      "Al Kharid",
      "Draynor Manor",
      "Draynor Village",
      "Port Sarim",
      "Edgeville",
      "Rimmington",
      "Taverley",
      "Burthorpe",
      "Catherby",
      "Seers' Village",
      "Ardougne",
      "Yanille",
      "Karamja",
      "Brimhaven",
      "Shilo Village",
      "Tree Gnome Stronghold",
      "Grand Tree",
      "Gnome Maze",
      "Wilderness",
      "Kandarin",
      "Asgarnia",
      "Misthalin",
      "Feldip Hills",
      "Morytania",
      "Entrana",
      "Crandor",
      "Champions' Guild",
      "Heroes' Guild",
      "Legends' Guild",
      "Mining Guild",
      "Crafting Guild",
      "Monastery",
      "Ice Mountain",
      "White Wolf Mountain",
      "Karamja Volcano",
      "Underground Pass",
      "Mage Arena",
      "Rune Essence Mine",
      "Barbarian Village",
      "Black Knights' Fortress",
      "White Knights' Castle",
      "Kolodion",
      "Barbarian Outpost",
      "Melzar's Maze"
    };

    String[] items = {
      "Research package",
      "Research notes",
      "Rune essence",
      "Air talisman",
      "Mind talisman",
      "Water talisman",
      "Earth talisman",
      "Fire talisman",
      "Body talisman",
      "Cosmic talisman",
      "Chaos talisman",
      "Nature talisman",
      "Law talisman",
      "Death talisman",
      "Blood talisman",
      "Onion",
      "Egg",
      "Flour",
      "Bucket of milk",
      "Pot of flour",
      "Clay",
      "Soft clay",
      "Woad leaf",
      "Redberries",
      "Iron chainbody",
      "Bronze med helm",
      "Cabbage",
      "Silver bar",
      "Gold bar",
      "Hammer",
      "Chisel",
      "Spade",
      "Rope",
      "Plank",
      "Nails",
      "Silk",
      "Karamjan rum",
      "Beer",
      "Lobster pot",
      "Fishing rod",
      "Bait",
      "Feather",
      "Pickaxe",
      "Axe",
      "Logs",
      "Raw beef",
      "Raw rat meat",
      "Raw bear meat",
      "Raw chicken",
      "Ghostspeak amulet",
      "Silverlight",
      "Excalibur",
      "Key",
      "Brass key",
      "Dusty key",
      "Maze key",
      "Jail key",
      "Door key",
      "Map piece",
      "Krandor map",
      "Bones",
      "Coins",
      "listen at the grill",
      "drop a regular cabbage"
    };

    Map<String, String> colors = new HashMap<String, String>();
    for (String item : items) {
      colors.put(item.toLowerCase(Locale.ROOT), "@ora@");
    }
    // Locations are entered after items, so a name present in both lists ends up yellow.
    for (String location : locations) {
      colors.put(location.toLowerCase(Locale.ROOT), "@yel@");
    }

    List<String> matchList = new ArrayList<String>(colors.keySet());
    // Longer names come first in the alternation. At any position the longest listed name wins, so
    // "Restless Ghost" is matched whole rather than as "Ghost".
    Collections.sort(
        matchList,
        new Comparator<String>() {
          @Override
          public int compare(final String first, final String second) {
            return second.length() - first.length();
          }
        });

    StringBuilder pattern = new StringBuilder();
    for (String match : matchList) {
      if (pattern.length() > 0) {
        pattern.append('|');
      }
      pattern.append(Pattern.quote(match));
    }

    // The \b boundaries stop a name from matching inside a longer word, and CASE_INSENSITIVE
    // matches any casing. The original casing is kept in the output because the colour is looked
    // up by the lowercased match.
    Pattern regex = Pattern.compile("\\b(?:" + pattern + ")\\b", Pattern.CASE_INSENSITIVE);
    Matcher matcher = regex.matcher(text);
    StringBuffer result = new StringBuffer("@whi@");

    while (matcher.find()) {
      String matched = matcher.group();
      String color = colors.get(matched.toLowerCase(Locale.ROOT));
      matcher.appendReplacement(
          result,
          Matcher.quoteReplacement(color + matched + "@whi@"));
    }
    matcher.appendTail(result);

    return result.toString();
  }

  /**
   * Fills the Panel list with one blank entry per row, so its scrollbar range and scroll position
   * follow questItems while drawContent does the actual painting.
   */
  private void refreshScrollEntries() {
    this.questGuide.setListVisibleLineCount(this.questGuideScroll, visibleRows());
    this.questGuide.clearList(this.questGuideScroll);
    for (int index = 0; index < this.questItems.size(); index++) {
      this.questGuide.setListEntry(this.questGuideScroll, index, "", 0, null, null);
    }
  }

  /**
   * Section rows are gold and centred. An empty title gives a blank spacer row, because it is
   * added directly and not through addWrapped.
   */
  private void addSection(final String title) {
    addItem(new QuestItem(title, true, false, TEXT_GOLD));
  }

  private int contentRowTextWidth() {
    // Leaves 26 px for padding and the scrollbar. For example, a 200 px panel has contentWidth 194
    // and a text width of 168.
    return Math.max(1, contentWidth() - 26);
  }

  /**
   * Completed stage text loses all colour tags and is drawn grey. Every wrapped row is marked
   * completed so each of them is struck through.
   */
  private void addStageWrapped(final String text, final boolean complete) {
    final int begin = this.questItems.size();
    String content = text;
    if (complete) {
      content = content.replaceAll("@[a-zA-Z0-9#]+@", "");
    }
    addWrapped(content, complete ? 0xA0A0A0 : TEXT_WHITE, false, false);
    for (int index = begin; index < this.questItems.size(); index++) {
      this.questItems.get(index).completed = complete;
    }
  }

  /**
   * Null or blank text adds no rows. Each wrapped row after the first is flagged as a
   * continuation, and the active colour is carried into the next row. indent and centered do not
   * change the rows built.
   */
  private void addWrapped(
      final String text,
      final int color,
      final boolean indent,
      final boolean centered) {
    if (text == null || text.trim().length() == 0) {
      return;
    }

    String remaining = text.trim();
    String carryColor = "";
    boolean firstVisualRow = true;
    while (remaining.length() > 0 && this.questItems.size() < MAX_ROWS) {
      int breakAt = findFittingBreak(remaining, BODY_FONT, contentRowTextWidth());
      String chunk = remaining.substring(0, breakAt).trim();
      remaining = remaining.substring(breakAt).trim();
      String rowText = carryColor + chunk;
      carryColor = getActiveColorTag(rowText);
      addItem(new QuestItem(rowText, false, !firstVisualRow, color));
      firstVisualRow = false;
    }
  }

  /**
   * Rows beyond MAX_ROWS are dropped without notice.
   */
  private void addItem(final QuestItem item) {
    if (this.questItems.size() < MAX_ROWS) {
      this.questItems.add(item);
    }
  }

  private int findFittingBreak(final String text, final int font, final int width) {
    if (this.mc.getSurface().stringWidth(font, text) <= width) {
      return text.length();
    }

    int best = -1;
    int visibleCharacters = 0;
    int index = 0;
    for (; index < text.length(); index++) {
      // Skip five-character color tags such as @whi@.
      if (text.charAt(index) == '@' && index + 4 < text.length() && text.charAt(index + 4) == '@') {
        index += 4;
        continue;
      }
      // The visibleCharacters test lets at least one visible character through even when it alone
      // is wider than width.
      if (this.mc.getSurface().stringWidth(font, text.substring(0, index + 1)) > width
          && visibleCharacters > 0) {
        break;
      }
      if (text.charAt(index) == ' ') {
        best = index;
      }
      visibleCharacters++;
    }

    if (best > 0) {
      return best;
    }
    return Math.max(1, index);
  }

  /**
   * Drops characters from the end until the text plus "..." fits, keeping at least one character.
   * Text that already fits is returned unchanged.
   */
  private String fitText(final String text, final int font, final int width) {
    if (text == null) {
      return "";
    }
    if (this.mc.getSurface().stringWidth(font, text) <= width) {
      return text;
    }
    int length = text.length();
    while (length > 1
        && this.mc.getSurface().stringWidth(font, text.substring(0, length) + "...") > width) {
      length--;
    }
    return text.substring(0, Math.max(1, length)).trim() + "...";
  }

  private String safe(final String value) {
    return value == null ? "" : value.trim();
  }

  private String[] copy(final String[] source) {
    // A shallow clone, with null kept as null.
    return source == null ? null : source.clone();
  }

  private boolean same(final String first, final String second) {
    return first == null ? second == null : first.equals(second);
  }

  /**
   * Null-safe comparison of arrays element by element. The same reference or two nulls count as
   * equal, and arrays of different length never do.
   */
  private boolean same(final String[] first, final String[] second) {
    if (first == second) {
      return true;
    }
    if (first == null || second == null || first.length != second.length) {
      return false;
    }
    for (int index = 0; index < first.length; index++) {
      if (!same(first[index], second[index])) {
        return false;
      }
    }
    return true;
  }

  private void resetClip() {
    // Restores a clip that covers the whole game area, 12 px taller than the game height.
    this.mc.getSurface().setClip(0, this.mc.getGameWidth(), this.mc.getGameHeight() + 12, 0);
  }

  private int lineHeight() {
    return Math.max(1, this.mc.getSurface().fontHeight(BODY_FONT));
  }

  private int rowHeight() {
    return lineHeight() + 3;
  }

  /**
   * Rows with an icon are at least ITEM_ICON_H + 4 = 28 px tall. All other rows use the font-based
   * rowHeight.
   */
  private int rowHeightFor(final QuestItem item) {
    if (item == null || item.itemId < 0) {
      return rowHeight();
    }
    return Math.max(rowHeight(), ITEM_ICON_H + 4);
  }

  /** Top of a visible row as drawContent lays the rows out from firstVisible. */
  private int rowTop(final int firstVisible, final int row) {
    int top = contentY();
    for (int index = firstVisible; index < row; index++) {
      top += rowHeightFor(this.questItems.get(index));
    }
    return top;
  }

  /**
   * Counts the rows at the uniform row height, at least 1. For example, a 290 px panel has 290 -
   * 52 - 24 = 214 px of content, which holds 14 rows of 15 px with a 12 px font.
   */
  private int visibleRows() {
    return Math.max(1, contentHeight() / rowHeight());
  }

  /**
   * A preferred width is bounded by the game width minus 16. Otherwise the width is half the game
   * width clamped to 200..360, but never more than the game width minus 216. For example, a 512 px
   * game width gives min(296, 256) = 256.
   */
  private int panelWidth() {
    if (preferredWidth > 0) {
      return Math.max(1, Math.min(preferredWidth, this.mc.getGameWidth() - 16));
    }
    int availableWidth = this.mc.getGameWidth() - 216;
    int defaultWidth = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, this.mc.getGameWidth() / 2));
    return Math.max(1, Math.min(availableWidth, defaultWidth));
  }

  /**
   * A preferred height is bounded by the space below the panel's top minus 16. Otherwise the
   * height is the game height minus 84, limited to 290. For example, a 346 px game height gives
   * 262.
   */
  private int panelHeight() {
    if (preferredHeight > 0) {
      return Math.max(1, Math.min(preferredHeight, this.mc.getGameHeight() - this.y - 16));
    }
    int availableHeight = this.mc.getGameHeight() - 84;
    int defaultHeight = Math.min(MAX_HEIGHT, Math.max(MIN_HEIGHT, this.mc.getGameHeight() - 84));
    return Math.max(1, Math.min(availableHeight, defaultHeight));
  }

  private int contentX() {
    return this.x + 3;
  }

  private int contentY() {
    return this.y + CONTENT_TOP;
  }

  private int contentWidth() {
    return panelWidth() - 6;
  }

  private int contentHeight() {
    return Math.max(1, panelHeight() - CONTENT_TOP - CONTENT_BOTTOM);
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Opening loads the saved size. Closing during a drag ends it and saves the size. Closing also
   * resets cachedQuestId, so the next opening rebuilds from the top with the items toggle
   * collapsed.
   */
  public void setVisible(final boolean visible) {
    if (visible && !this.visible) {
      loadSize();
    }
    if (!visible && resizing) {
      resizing = false;
      saveSize();
    }
    this.visible = visible;
    if (!visible) {
      this.cachedQuestId = Integer.MIN_VALUE;
      this.itemsToggleRow = -1;
    }
  }

  /**
   * One rendered row. The outline text is computed once in the constructor. itemId is -1 for rows
   * without an icon. completed and preferObjectiveId are set after construction by the builders
   * that group rows.
   */
  private static final class QuestItem {
    private final String text;
    private final String outline;
    private final boolean section;
    private final boolean continuation;
    private final int color;
    private final int itemId;
    private boolean completed;
    private String preferObjectiveId;

    private QuestItem(
        final String text,
        final boolean section,
        final boolean continuation,
        final int color) {
      this(text, section, continuation, color, -1);
    }

    private QuestItem(
        final String text,
        final boolean section,
        final boolean continuation,
        final int color,
        final int itemId) {
      this.text = text;
      this.outline = toBlackTags(text);
      this.section = section;
      this.continuation = continuation;
      this.color = color;
      this.itemId = itemId;
    }
  }

  /**
   * Pairs a REQUIREMENT_* state with the description shown before the status label.
   */
  private static final class RequirementResult {
    final int state;
    final String description;

    RequirementResult(final int state, final String description) {
      this.state = state;
      this.description = description;
    }
  }
}
