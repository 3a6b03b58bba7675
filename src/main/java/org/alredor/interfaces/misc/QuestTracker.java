/*
 * Holds the quest the player follows, plus a cached waypoint and up to two glow targets resolved
 * for its current objective. Tracking starts through bootstrapGuidanceIfNeeded once quest progress
 * is known, or through offerAutoTrack, track, or the fallback in onTrackedQuestInactive. untrack
 * records a manual opt-out that blocks automatic choices. refresh must run with current progress
 * to fill the cache, and invalidate or any tracking change empties it. Choices are written through
 * an optional PreferenceStore, and every public instance method synchronizes on the tracker so
 * threads see one consistent state.
 */
package org.alredor.interfaces.misc;

/**
 * Single tracked quest for the side map and in-world quest cues.
 */
public final class QuestTracker {
    /**
     * -1 means nothing is tracked; isTracking tests for zero or more.
     */
    private int trackedQuestId = -1;
    /**
     * Empty means use the current step; refresh replaces it whenever it no longer names a step in
     * progress.
     */
    private String preferredObjectiveId = "";
    /**
     * Hash of the inputs used for the last resolution; -1 makes the next refresh resolve again.
     */
    private int resolveRevision = -1;
    private QuestWaypoint activeWaypoint;
    private QuestTargetGlow activeGlow = QuestTargetGlow.none();
    private QuestTargetGlow secondaryGlow = QuestTargetGlow.none();
    /**
     * Stays false until bootstrap has run with real progress; offerAutoTrack refuses before then,
     * so automatic picks cannot pre-empt the saved choice.
     */
    private boolean guidanceBootstrapped;
    /**
     * Set by untrack and restored from the store; it blocks offerAutoTrack and the fallback pick,
     * and is saved as id "-1".
     */
    private boolean manualUntrack;
    private boolean cuesEnabled = true;
    private PreferenceStore preferenceStore;

    /**
     * Ids travel as strings: a decimal quest id, "-1" after a manual untrack, or empty when
     * nothing is tracked.
     */
    public interface PreferenceStore {
        String loadTrackedQuestId();
        boolean loadManualUntrack();
        boolean loadCuesEnabled();
        void saveTrackedQuestId(String questId);
        void saveManualUntrack(boolean manualUntrack);
        void saveCuesEnabled(boolean cuesEnabled);
    }

    public synchronized void setPreferenceStore(PreferenceStore store) {
        this.preferenceStore = store;
    }

    /**
     * Leaves manualUntrack, cuesEnabled and guidanceBootstrapped untouched and saves nothing.
     */
    public synchronized void clear() {
        this.trackedQuestId = -1;
        this.preferredObjectiveId = "";
        this.resolveRevision = -1;
        this.activeWaypoint = null;
        this.activeGlow = QuestTargetGlow.none();
        this.secondaryGlow = QuestTargetGlow.none();
    }

    /**
     * Clears tracking, manual-untrack state and the bootstrap flag so the next
     * {@link #bootstrapGuidanceIfNeeded} call restores saved tracking again.
     */
    public synchronized void resetSession() {
        clear();
        manualUntrack = false;
        cuesEnabled = true;
        guidanceBootstrapped = false;
    }

    public synchronized boolean isTracking() {
        return trackedQuestId >= 0;
    }

    public synchronized boolean isManualUntrack() {
        return manualUntrack;
    }

    public synchronized boolean areCuesEnabled() {
        return cuesEnabled;
    }

    public synchronized void setCuesEnabled(boolean enabled) {
        cuesEnabled = enabled;
        // cuesEnabled is also part of the refresh hash; invalidating makes the next refresh
        // rebuild the cache regardless.
        invalidate();
        persist();
    }

    public synchronized int getTrackedQuestId() {
        return trackedQuestId;
    }

    public synchronized String getPreferredObjectiveId() {
        return preferredObjectiveId;
    }

    public synchronized QuestWaypoint getActiveWaypoint() {
        // While cues are off the cache is hidden, not dropped.
        return cuesEnabled ? activeWaypoint : null;
    }

    public synchronized QuestTargetGlow getActiveGlow() {
        return cuesEnabled ? (activeGlow != null ? activeGlow : QuestTargetGlow.none()) : QuestTargetGlow.none();
    }

    /**
     * Second glow target for the current step; {@link QuestTargetGlow#none()}
     * when cues are disabled or the step has none.
     */
    public synchronized QuestTargetGlow getSecondaryGlow() {
        return cuesEnabled ? (secondaryGlow != null ? secondaryGlow : QuestTargetGlow.none()) : QuestTargetGlow.none();
    }

    /**
     * Tracks the given in-progress quest when none is tracked yet.
     */
    public synchronized boolean offerAutoTrack(int questId, int stage) {
        // Requires bootstrap done, no opt-out, nothing tracked, a valid id and a started quest
        // (stage above zero).
        if (!guidanceBootstrapped || manualUntrack || trackedQuestId >= 0 || questId < 0 || stage <= 0) {
            return false;
        }
        trackedQuestId = questId;
        preferredObjectiveId = "";
        invalidate();
        persist();
        return true;
    }

    public synchronized void track(int questId) {
        if (questId < 0) {
            // A negative id counts as untrack, so it sets manualUntrack.
            untrack();
            return;
        }
        // An explicit choice lifts any earlier opt-out.
        manualUntrack = false;
        trackedQuestId = questId;
        preferredObjectiveId = "";
        invalidate();
        persist();
    }

    public synchronized void untrack() {
        clear();
        manualUntrack = true;
        persist();
    }

    /**
     * Called when the tracked quest finishes or leaves the log.
     */
    public synchronized void onTrackedQuestInactive(int[] questProgress) {
        clear();
        // After an opt-out nothing new is picked; persist then saves "-1".
        if (manualUntrack) {
            persist();
            return;
        }
        // Otherwise falls back to the lowest-numbered started quest; if none exists, persist saves
        // an empty id.
        int next = pickDefaultInProgress(questProgress);
        if (next >= 0) {
            trackedQuestId = next;
            preferredObjectiveId = "";
            invalidate();
        }
        persist();
    }

    public synchronized void preferObjective(String objectiveId) {
        this.preferredObjectiveId = objectiveId != null ? objectiveId : "";
        invalidate();
    }

    public synchronized void invalidate() {
        this.resolveRevision = -1;
        this.activeWaypoint = null;
        this.activeGlow = QuestTargetGlow.none();
        this.secondaryGlow = QuestTargetGlow.none();
    }

    /**
     * Restores saved tracking on first load after quest progress is known.
     */
    public synchronized boolean bootstrapGuidanceIfNeeded(int[] questProgress) {
        // Runs at most once per session; null progress leaves the flag unset, so a later call can
        // still restore.
        if (guidanceBootstrapped || questProgress == null) {
            return false;
        }
        guidanceBootstrapped = true;
        String saved = preferenceStore != null ? safe(preferenceStore.loadTrackedQuestId()) : "";
        boolean manual = preferenceStore != null && preferenceStore.loadManualUntrack();
        // Without a store, cues default to on.
        cuesEnabled = preferenceStore == null || preferenceStore.loadCuesEnabled();
        if (manual) {
            clear();
            manualUntrack = true;
            return true;
        }
        // A saved id is used only if it is numeric, in range and started; for example saved "7"
        // with progress[7] equal to 0 falls through to the default pick.
        if (saved.length() > 0) {
            try {
                int id = Integer.parseInt(saved.trim());
                if (id >= 0 && id < questProgress.length && questProgress[id] > 0) {
                    manualUntrack = false;
                    trackedQuestId = id;
                    preferredObjectiveId = "";
                    invalidate();
                    // Nothing is persisted here because the store already holds this id with no
                    // opt-out.
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        int next = pickDefaultInProgress(questProgress);
        if (next >= 0) {
            manualUntrack = false;
            trackedQuestId = next;
            preferredObjectiveId = "";
            invalidate();
            // Unlike a restored id, the fallback choice is written back.
            persist();
            return true;
        }
        // With no started quest it returns false, but the flag stays set, so only resetSession
        // allows another attempt.
        clear();
        manualUntrack = false;
        return false;
    }

    private void persist() {
        if (preferenceStore == null) {
            return;
        }
        // An opt-out takes precedence over any tracked id; cuesEnabled is saved in every case.
        if (manualUntrack) {
            preferenceStore.saveTrackedQuestId("-1");
            preferenceStore.saveManualUntrack(true);
        } else if (trackedQuestId >= 0) {
            preferenceStore.saveTrackedQuestId(Integer.toString(trackedQuestId));
            preferenceStore.saveManualUntrack(false);
        } else {
            preferenceStore.saveTrackedQuestId("");
            preferenceStore.saveManualUntrack(false);
        }
        preferenceStore.saveCuesEnabled(cuesEnabled);
    }

    /**
     * Returns the lowest index with progress above zero; for example {0, 0, 3, 1} gives 2, and a
     * null or all-zero array gives -1.
     */
    public static int pickDefaultInProgress(int[] questProgress) {
        if (questProgress == null) {
            return -1;
        }
        for (int i = 0; i < questProgress.length; i++) {
            if (questProgress[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    public synchronized void refresh(int tier, QuestGuideDetailState detailState,
                                     int extraInfo, int questStageProgress) {
        // Uses QuestGuideRuntime.worldStateRevision() as the world input.
        refresh(tier, detailState, extraInfo, questStageProgress, QuestGuideRuntime.worldStateRevision());
    }

    /** Re-resolves the waypoint and glows when any of the inputs changed. */
    public synchronized void refresh(int tier, QuestGuideDetailState detailState,
                                     int extraInfo, int questStageProgress, int worldStateRevision) {
        int tracked = trackedQuestId;
        if (tracked < 0) {
            activeWaypoint = null;
            activeGlow = QuestTargetGlow.none();
            secondaryGlow = QuestTargetGlow.none();
            return;
        }
        // A tier of zero or below ends tracking and persists the cleared state.
        if (tier < 0 || tier == 0) {
            clear();
            persist();
            return;
        }

        QuestProgressGuide.Snapshot snapshot = QuestProgressGuide.snapshot(tracked, tier, detailState);
        // When the guide cannot place the step, the quest stays tracked but all cues are dropped.
        if (!snapshot.isStarted() || !snapshot.isMappingAvailable() || snapshot.getCurrentIndex() < 0) {
            if (tier < 0) {
                clear();
                persist();
            } else {
                activeWaypoint = null;
                activeGlow = QuestTargetGlow.none();
                secondaryGlow = QuestTargetGlow.none();
            }
            return;
        }

        int currentIndex = snapshot.getCurrentIndex();
        QuestProgressGuide.Step[] steps = snapshot.getSteps();
        String objectiveId = preferredObjectiveId;
        // A preferred objective survives only while it names a step whose state is 1; otherwise
        // the current step's id replaces it and is remembered.
        if (objectiveId.length() == 0 || !isCurrentObjective(snapshot, objectiveId)) {
            objectiveId = steps[currentIndex].getId();
            preferredObjectiveId = objectiveId;
        }

        // Folds all inputs into one int, with overflow wrapping. For example extraInfo 2, tier 1,
        // progress 5, world revision 3 and cues on give the objective hash plus 124. An equal hash
        // with a waypoint present skips the lookups; a null waypoint forces them every call.
        int revision = extraInfo * 31 + tier * 17 + objectiveId.hashCode() + questStageProgress
                + worldStateRevision * 13 + (cuesEnabled ? 1 : 0);
        if (revision == resolveRevision && activeWaypoint != null) {
            return;
        }

        resolveRevision = revision;
        // All three catalog lookups take the same inputs, so the waypoint and glows always
        // describe the same objective.
        activeWaypoint = QuestWaypointCatalog.resolve(tracked, objectiveId, tier, detailState, questStageProgress);
        activeGlow = QuestWaypointCatalog.resolveGlow(tracked, objectiveId, tier, detailState, questStageProgress);
        secondaryGlow = QuestWaypointCatalog.resolveSecondaryGlow(tracked, objectiveId, tier, detailState,
                questStageProgress);
    }

    private static boolean isCurrentObjective(QuestProgressGuide.Snapshot snapshot, String objectiveId) {
        QuestProgressGuide.Step[] steps = snapshot.getSteps();
        for (int i = 0; i < steps.length; i++) {
            // state 1 marks the step currently in progress
            if (objectiveId.equals(steps[i].getId()) && snapshot.getState(i) == 1) {
                return true;
            }
        }
        return false;
    }
}
