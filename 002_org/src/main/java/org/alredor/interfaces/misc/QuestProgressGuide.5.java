/*
 * Builds quest guide progress views from per-quest step tables held in DEFINITIONS, which is keyed
 * by quest id. Each snapshot method walks a quest's steps once and gives each step a state code:
 * steps on an earlier stage are done and steps on a later stage wait. Steps on the current stage
 * are decided by quest-specific evidence, either hasInv checks or flags from a
 * QuestGuideDetailState. Each method then records the first active step as current, the first
 * waiting step as next, and the hint of the current step. All of this goes into an immutable
 * Snapshot.
 */
package org.alredor.interfaces.misc;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-quest step tables and the progress snapshots built from them for the
 * quest guide.
 *
 * Step states: 0 done, 1 active, 2 waiting, 3 not applicable.
 */
public final class QuestProgressGuide {

    /**
     * Quest id to its ordered step table. Readers only ever receive clones of these arrays, so
     * callers cannot reorder or replace the shared table.
     */
    private static final Map<Integer, Step[]> DEFINITIONS = new HashMap<>();

    /**
     * One immutable guide entry. Its stage is compared with the quest's current stage to decide
     * whether the entry is done, waiting or judged by quest-specific rules.
     */
    public static final class Step {
        private final String id;
        private final int stage;
        private final String text;
        private final String hint;
        private final String branch;

        private Step(String id, int stage, String text, String hint,
            String branch) {
            this.id = id;
            this.stage = stage;
            this.text = text;
            this.hint = hint;
            this.branch = branch;
        }

        public String getId() {
            return id;
        }

        public int getStage() {
            return stage;
        }

        public String getText() {
            return text;
        }

        public String getHint() {
            return hint;
        }

        public String getBranch() {
            return branch;
        }
    }

    /**
     * Result of one progress evaluation. Step states are read per index through getState,
     * currentIndex and nextIndex are -1 when no step matches, and the states array itself is never
     * exposed.
     */
    public static final class Snapshot {
        private final int stage;
        private final Step[] steps;
        /**
         * Per-step state codes, parallel to steps, using the 0 to 3 scheme from the class comment.
         */
        private final int[] states;
        private final int completedCount;
        /**
         * Index of the first active step, or -1 when none is active.
         */
        private final int currentIndex;
        /**
         * Index of the first waiting step, or -1 when nothing waits; the bar crawl snapshot always
         * leaves it at -1.
         */
        private final int nextIndex;
        private final boolean known;
        /**
         * False only for the Shield of Arrav case where no step belongs to the requested stage.
         */
        private final boolean mappingAvailable;
        private final boolean started;
        private final String activeHint;

        private Snapshot(int stage, Step[] steps, int[] states,
            int completedCount, int currentIndex, int nextIndex,
            boolean known, boolean mappingAvailable, boolean started,
            String activeHint) {
            this.stage = stage;
            this.steps = steps;
            this.states = states;
            this.completedCount = completedCount;
            this.currentIndex = currentIndex;
            this.nextIndex = nextIndex;
            this.known = known;
            this.mappingAvailable = mappingAvailable;
            this.started = started;
            this.activeHint = activeHint;
        }

        public int getStage() {
            return stage;
        }

        /**
         * Returns a copy so callers cannot rearrange the snapshot's steps; the Step objects
         * themselves are shared, which is harmless because they are immutable.
         */
        public Step[] getSteps() {
            return steps.clone();
        }

        public int getCompletedCount() {
            return completedCount;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public int getNextIndex() {
            return nextIndex;
        }

        /**
         * Out-of-range indexes, including negatives, report 3 (not applicable) instead of
         * throwing.
         */
        public int getState(int index) {
            return index < 0 || index >= states.length
                ? 3 : states[index];
        }

        public boolean isKnown() {
            return known;
        }

        public boolean isMappingAvailable() {
            return mappingAvailable;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * A null or empty hint falls back to the generic instruction, so the guide never shows a
         * blank hint.
         */
        public String getActiveHint() {
            return activeHint == null || activeHint.length() <= 0
                ? "Follow the current objective listed in the guide."
                : activeHint;
        }
    }


    /**
     * Steps on the requested stage are ordered by their position in guards:
     * steps listed before the target count as done, the target is active,
     * and every other step on that stage waits.
     */
    private static Snapshot snapshotOrderedSameStage(int stage, Step[] steps,
        String targetId, String fallbackHint, String[] guards) {
        // Target position in guards, or -1 when the target is null or absent. Example: guards
        // {"a","b","c"} with target "b" gives 1, so a same-stage step "a" (guard 0) is done, "b"
        // is active and "c" (guard 2) waits.
        int target = indexOfId(guards, targetId);
        int[] states = new int[steps.length];
        int next = -1;
        int current = -1;
        String hint = fallbackHint;
        int completed = 0;
        for (int i = 0; i < steps.length; i++) {
            int stepStage = steps[i].getStage();
            String id = steps[i].getId();
            if (stepStage < stage) {
                states[i] = 0;
                completed++;
                continue;
            }
            if (stepStage > stage) {
                states[i] = 2;
                continue;
            }

            // Position of this step's id in guards; a step missing from guards cannot be marked
            // done through ordering.
            int guard = indexOfId(guards, id);
            // The target step is always active, whether or not it appears in guards.
            if (targetId != null && targetId.equals(id)) {
                states[i] = 1;
                if (current < 0) {
                    current = i;
                }
                continue;
            }

            if (guard >= 0 && target >= 0 && guard < target) {
                states[i] = 0;
                completed++;
            } else if (guard < 0 && target < 0
                && targetId != null && targetId.equals(id)) {
                states[i] = 1;
                if (current < 0) {
                    current = i;
                }
            } else {
                states[i] = 2;
            }
        }

        // No same-stage step matched the target, so the first step on this stage becomes active.
        // The hint comes from that step only when no fallback hint was supplied.
        if (current < 0) {
            for (int i = 0; i < steps.length; i++) {
                if (steps[i].getStage() == stage) {
                    states[i] = 1;
                    current = i;
                    hint = fallbackHint == null || fallbackHint.length() == 0
                        ? steps[i].getHint() : fallbackHint;
                    break;
                }
            }
        }

        // Next is the first waiting step in table order, which can be a step on a later stage.
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * Linear search by equals. Returns -1 for a null array, a null needle or no match, and the
     * first index when an id appears twice.
     */
    private static int indexOfId(String[] values, String needle) {
        if (values == null || needle == null) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            if (needle.equals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles two branching stages using items held. Stage 9 is a chain of cure steps and stage 10
     * is a warrant, house and barrel path leading to the gate and Elena. The hasInv results are
     * read once, before the loop, so every step is judged against the same holdings.
     */
    private static Snapshot snapshotPlagueCity(int stage, Step[] steps) {
        int[] states = new int[steps.length];
        int current = -1;
        int next = -1;
        String hint = "Follow the current Plague City objective.";
        int completed = 0;
        boolean cure = hasInv(771);
        boolean chocolateMilk = hasInv(770);
        boolean chocolateDust = hasInv(772);
        boolean warrant = hasInv(775);
        boolean key = hasInv(780);
        for (int i = 0; i < steps.length; i++) {
            int stepStage = steps[i].getStage();
            String id = steps[i].getId();
            boolean complete = false;
            boolean eligible = false;
            // Stages other than 9 and 10 fall through with neither flag set, so their same-stage
            // steps wait until the fallback below activates the first one.
            if (stepStage < stage) {
                complete = true;
            } else if (stepStage > stage) {
                eligible = false;
            } else if (stage == 9) {
                if ("plague-cure-grind".equals(id)) {
                    // Any later cure item implies grinding is done. Example: holding only the dust
                    // gives grind done, milk active, snape waiting and bravek waiting.
                    complete = cure || chocolateMilk || chocolateDust;
                    eligible = !complete;
                } else if ("plague-cure-milk".equals(id)) {
                    complete = cure || chocolateMilk;
                    eligible = chocolateDust && !complete;
                } else if ("plague-cure-snape".equals(id)) {
                    complete = cure;
                    eligible = chocolateMilk && !cure;
                } else if ("plague-cure-bravek".equals(id)) {
                    complete = false;
                    // Bravek is active at the very start, with no cure items, and again once the
                    // cure is held, so it brackets the chain; it is never marked done here.
                    eligible = !cure && !chocolateDust && !chocolateMilk || cure;
                }
            } else if (stage == 10) {
                if ("plague-warrant".equals(id)) {
                    // The house and barrel steps both open once the warrant is held, and the key
                    // closes all three; with the key, gate and Elena become active.
                    complete = warrant || key;
                    eligible = !warrant && !key;
                } else if ("plague-house".equals(id)) {
                    complete = key;
                    eligible = warrant && !key;
                } else if ("plague-barrel".equals(id)) {
                    complete = key;
                    eligible = warrant && !key;
                } else if ("plague-gate".equals(id)
                    || "plague-elena".equals(id)) {
                    eligible = key;
                }
            }
            if (complete) {
                states[i] = 0;
                completed++;
            } else if (eligible) {
                states[i] = 1;
                if (current < 0) {
                    current = i;
                    hint = steps[i].getHint();
                }
            } else {
                states[i] = 2;
            }
        }
        // If nothing on the stage was eligible, the first step of the stage is forced active so
        // the guide always has a current objective.
        if (current < 0) {
            for (int i = 0; i < steps.length; i++) {
                if (steps[i].getStage() == stage) {
                    states[i] = 1;
                    current = i;
                    hint = steps[i].getHint();
                    break;
                }
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * Ignores stage entirely and judges steps only by cog flags under quest id 28. detailedCog
     * says whether any cog flag exists at all, and ready means all four cogs are placed or
     * cogs_ready is set.
     */
    private static Snapshot snapshotClockTower(int stage, Step[] steps,
        QuestGuideDetailState detail) {
        int[] states = new int[steps.length];
        int current = -1;
        int next = -1;
        String hint = "Place the remaining coloured cogs on their matching spindles.";
        int completed = 0;
        boolean detailedCog = detail != null && (detail.hasFlag(28, "1st_cog")
            || detail.hasFlag(28, "2nd_cog")
            || detail.hasFlag(28, "3rd_cog")
            || detail.hasFlag(28, "4th_cog")
            || detail.hasFlag(28, "cogs_ready"));
        boolean p1 = detail != null && detail.isSet(28, "1st_cog");
        boolean p2 = detail != null && detail.isSet(28, "2nd_cog");
        boolean p3 = detail != null && detail.isSet(28, "3rd_cog");
        boolean p4 = detail != null && detail.isSet(28, "4th_cog");
        boolean ready = p1 && p2 && p3 && p4
            || detail != null && detail.isSet(28, "cogs_ready");
        for (int i = 0; i < steps.length; i++) {
            String id = steps[i].getId();
            // The opening step is always counted done, whatever flags are present.
            if ("clock-start".equals(id)) {
                states[i] = 0;
                completed++;
                continue;
            }
            // The finishing step waits until ready and then becomes active; it is never marked
            // done here.
            if ("clock-kojo-finish".equals(id)) {
                if (!ready) {
                    states[i] = 2;
                    continue;
                }
                states[i] = 1;
                if (current < 0) {
                    current = i;
                    hint = steps[i].getHint();
                }
                continue;
            }
            // Maps each cog step id to its placement flag; any other id counts as not placed.
            boolean placed = "clock-purple-1st".equals(id) ? p1
                : "clock-black-2nd".equals(id) ? p2
                : "clock-blue-3rd".equals(id) ? p3
                : "clock-red-4th".equals(id) ? p4 : false;
            if (!detailedCog) {
                // Without server flags every spindle stays open.
                states[i] = 1;
                if (current < 0) {
                    hint = "Server cog flags are not yet available; any unfinished spindle remains active.";
                    current = i;
                }
            } else if (placed || ready) {
                states[i] = 0;
                completed++;
            } else {
                states[i] = 1;
                if (current < 0) {
                    current = i;
                    hint = steps[i].getHint();
                }
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * First checks that some step belongs to the requested stage. If none does, it returns a
     * snapshot with every step not applicable, no current or next, and mappingAvailable false.
     */
    private static Snapshot snapshotShieldOfArrav(int stage, Step[] steps,
        QuestGuideDetailState detail) {
        boolean known = false;
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].stage == stage) {
                known = true;
                break;
            }
        }
        if (!known) {
            int[] states = new int[steps.length];
            for (int i = 0; i < states.length; i++) {
                states[i] = 3;
            }
            return new Snapshot(stage, steps, states, 0, -1, -1,
                true, false, true,
                "Progress mapping unavailable for this stage; check your quest journal.");
        }

        int[] states = new int[steps.length];
        // Gang choice under quest id 12, or -1 when the flag is absent or there is no detail
        // state; -1 keeps both gang routes in play.
        int gang = detail != null && detail.hasFlag(12, "arrav_gang")
            ? detail.getInt(12, "arrav_gang", -1) : -1;
        // Bit 2 of the mission flag marks the second mission. Example: a value of 3 gives 3 & 2 =
        // 2, so it is done, while a value of 1 gives 0, so it is not.
        boolean missionTwoDone = detail != null
            && detail.hasFlag(12, "arrav_mission")
            && (detail.getInt(12, "arrav_mission", 0) & 2) == 2;
        int completed = 0;
        int current = -1;
        int next = -1;
        String hint = "Follow the current Shield of Arrav objective.";
        for (int i = 0; i < steps.length; i++) {
            String id = steps[i].getId();
            // The route of the gang the player did not join does not apply.
            if (gang == 1 && "arrav-black-arm-route".equals(id)
                || gang == 0 && "arrav-phoenix-route".equals(id)) {
                states[i] = 3;
                continue;
            }
            if (steps[i].getStage() < stage) {
                states[i] = 0;
                completed++;
                continue;
            }
            if (steps[i].getStage() > stage) {
                states[i] = 2;
                continue;
            }
            // At stage 3 these two steps are exclusive: Straven is active until mission two is
            // done and then counts as done, while Jonny waits until then and becomes active after
            // it.
            if (stage == 3 && ("arrav-straven".equals(id)
                || "arrav-jonny".equals(id))) {
                boolean complete = "arrav-straven".equals(id)
                    && missionTwoDone;
                boolean eligible = "arrav-straven".equals(id)
                    ? !missionTwoDone : missionTwoDone;
                if (complete) {
                    states[i] = 0;
                    completed++;
                } else if (eligible) {
                    states[i] = 1;
                    if (current < 0) {
                        current = i;
                        hint = steps[i].getHint();
                    }
                } else {
                    states[i] = 2;
                }
            } else {
                // Every other step on the current stage is active at once; only the first one
                // supplies the hint.
                states[i] = 1;
                if (current < 0) {
                    current = i;
                    hint = steps[i].getHint();
                }
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * Stage 5 is a chain: digging, then the expert, then the workman, then the blast. Each later
     * piece of evidence implies the earlier steps, with the winshaft flag under quest id 47 taking
     * the place of items. Stage 6 orders the tablet step before the expert.
     */
    private static Snapshot snapshotDigsite(int stage, Step[] steps,
        QuestGuideDetailState detail) {
        int[] states = new int[steps.length];
        boolean winshaftDone = detail != null
            && detail.isSet(47, "digsite_winshaft");
        boolean tablet = hasInv(1174);
        boolean expertLetter = hasInv(1173);
        boolean digFind = hasInv(1175);
        int current = -1;
        int next = -1;
        String hint = "Follow the current Digsite objective.";
        int completed = 0;
        for (int i = 0; i < steps.length; i++) {
            String id = steps[i].getId();
            int stepStage = steps[i].getStage();
            boolean complete = false;
            boolean eligible = false;
            if (stepStage < stage) {
                complete = true;
            } else if (stepStage > stage) {
                eligible = false;
            } else if (stage == 5) {
                if ("dig-5-dig".equals(id)) {
                    // Example: holding only the dig find gives dig done, expert active, and
                    // workman and blast waiting.
                    complete = digFind || expertLetter || winshaftDone;
                    eligible = !complete;
                } else if ("dig-5-expert".equals(id)) {
                    complete = expertLetter || winshaftDone;
                    eligible = digFind && !complete;
                } else if ("dig-5-workman".equals(id)) {
                    complete = winshaftDone;
                    eligible = expertLetter && !winshaftDone;
                } else if ("dig-5-blast".equals(id)) {
                    complete = false;
                    // Blast is active once the winshaft flag is set and is never marked done here.
                    eligible = winshaftDone;
                }
            } else if (stage == 6) {
                if ("dig-6-tablet".equals(id)) {
                    complete = tablet;
                    eligible = !tablet;
                } else if ("dig-6-expert".equals(id)) {
                    complete = false;
                    eligible = tablet;
                }
            }
            // This method has no fallback, so a stage other than 5 or 6 can leave current at -1
            // while its steps wait.
            if (complete) {
                states[i] = 0;
                completed++;
            } else if (eligible) {
                states[i] = 1;
                if (current < 0) {
                    current = i;
                    hint = steps[i].getHint();
                }
            } else {
                states[i] = 2;
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * Either the crest piece or the whole crest counts as found. Finding it completes the
     * Chronozon step and makes the Dimintheis step active; other same-stage ids wait and there is
     * no fallback.
     */
    private static Snapshot snapshotFamilyCrestStage8(int stage, Step[] steps) {
        int[] states = new int[steps.length];
        boolean crestPiece = hasInv(694);
        boolean crest = hasInv(697);
        boolean crestFound = crestPiece || crest;
        int current = -1;
        int next = -1;
        int completed = 0;
        String hint = "Defeat Chronozon, then return the crest to Dimintheis.";
        for (int i = 0; i < steps.length; i++) {
            int stepStage = steps[i].getStage();
            String id = steps[i].getId();
            boolean complete = false;
            boolean eligible = false;
            if (stepStage < stage) {
                complete = true;
            } else if (stepStage > stage) {
                eligible = false;
            } else if ("fc-chronozon".equals(id)) {
                complete = crestFound;
                eligible = !crestFound;
            } else if ("fc-dimintheis".equals(id)) {
                complete = false;
                eligible = crestFound;
            }
            if (complete) {
                states[i] = 0;
                completed++;
            } else if (eligible) {
                states[i] = 1;
                if (current < 0) {
                    current = i;
                    hint = steps[i].getHint();
                }
            } else {
                states[i] = 2;
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * Ignores stage. The start step is always done and the finish step always waits. started is
     * true when either feeding flag exists under quest id 48, and only then are milk, sardine and
     * kittens chained by their flags.
     */
    private static Snapshot snapshotGertrudesCat(int stage, Step[] steps,
        QuestGuideDetailState detail) {
        int[] states = new int[steps.length];
        int current = -1;
        int next = -1;
        int completed = 0;
        String hint = "Feed Fluffs milk, then seasoned sardine, then return the kittens.";
        boolean milk = detail != null && detail.isSet(48, "cat_milk");
        boolean sardine = detail != null && detail.isSet(48, "cat_sardine");
        // Used only to swap the kittens hint; it does not change any state.
        boolean kittens = hasInv(1095);
        boolean started = detail != null && (detail.hasFlag(48, "cat_milk")
            || detail.hasFlag(48, "cat_sardine"));
        for (int i = 0; i < steps.length; i++) {
            String id = steps[i].getId();
            boolean complete = "gert-start".equals(id);
            boolean active = false;
            if ("gert-finish".equals(id)) {
                states[i] = 2;
            } else if (!started) {
                if (complete) {
                    states[i] = 0;
                    completed++;
                } else {
                    // Without server flags every remaining step stays open.
                    states[i] = 1;
                    if (current < 0) {
                        current = i;
                        hint = "Server cat flags are not yet available; milk precedes sardine.";
                    }
                }
            } else {
                if ("gert-milk".equals(id)) {
                    complete = milk;
                    active = !milk;
                } else if ("gert-sardine".equals(id)) {
                    complete = sardine;
                    // Sardine needs milk first, and kittens need both. Example: milk set and
                    // sardine unset gives milk done, sardine active and kittens waiting.
                    active = milk && !sardine;
                } else if ("gert-kittens".equals(id)) {
                    complete = false;
                    active = milk && sardine;
                }
                if (complete) {
                    states[i] = 0;
                    completed++;
                } else if (active) {
                    states[i] = 1;
                    if (current < 0) {
                        current = i;
                        hint = "gert-kittens".equals(id) && kittens
                            ? "Give the KITTENS to Fluffs at the Lumber Yard."
                            : steps[i].getHint();
                    }
                } else {
                    states[i] = 2;
                }
            }
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 2) {
                next = i;
                break;
            }
        }
        return new Snapshot(stage, steps, states, completed, current, next,
            true, true, true, hint);
    }

    /**
     * steps must hold at least one element, because steps[0] is read for the starting hint. The
     * guard step is active only once the ready flag under quest id 91 is set, and at that point
     * every bar step counts as done.
     */
    private static Snapshot snapshotBarCrawl(int stage, Step[] steps, QuestGuideDetailState detail) {
        int[] states = new int[steps.length];
        int current = -1;
        int completed = 0;
        boolean started = detail != null && detail.isSet(91, "barcrawl_ready");
        String hint = steps[0].getHint();
        for (int index = 0; index < steps.length; index++) {
            String objectiveId = steps[index].getId();
            if ("bar-guard".equals(objectiveId)) {
                if (started) {
                    states[index] = 1;
                    hint = steps[index].getHint();
                    current = index;
                } else {
                    states[index] = 2;
                }
                continue;
            }
            // Each bar step is tracked by the flag named after its id suffix.
            String flag = objectiveId != null && objectiveId.startsWith("bar-") ? objectiveId.substring(4) : null;
            if (flag != null && detail != null && detail.isSet(91, flag)) {
                states[index] = 0;
                completed++;
            } else if (started) {
                states[index] = 0;
                completed++;
            } else {
                states[index] = 1;
                if (current < 0) {
                    current = index;
                    hint = steps[index].getHint();
                }
            }
        }
        // Before the ready flag, if every bar step was already flagged, the first non-guard step
        // is forced active so the guide shows an objective; the completed count is left as it was.
        if (!started && current < 0) {
            for (int index = 0; index < steps.length; index++) {
                if (!"bar-guard".equals(steps[index].getId())) {
                    states[index] = 1;
                    current = index;
                    hint = steps[index].getHint();
                    break;
                }
            }
        }
        return new Snapshot(stage, steps, states, completed, current, -1,
            true, true, true, hint);
    }

    /**
     * Unknown quest ids yield an empty array instead of null, and known ids yield a copy of the
     * shared table.
     */
    public static Step[] getSteps(int questId) {
        Step[] source = DEFINITIONS.get(questId);
        return source == null ? new Step[0] : source.clone();
    }

    public static boolean hasDefinition(int questId) {
        return DEFINITIONS.containsKey(questId);
    }

    public static int getDefinitionCount() {
        return DEFINITIONS.size();
    }

    /**
     * Ranges are tested in order. Example: 10 gives 1, 51 gives 4, 30 gives 2, 91 gives 3, and
     * anything else, including negatives and 53, gives 2.
     */
    public static int getCategory(int questId) {
        if (questId >= 0 && questId <= 16) return 1;
        if (questId == 50 || questId == 51 || questId == 52) return 4;
        if (questId >= 17 && questId <= 49) return 2;
        if (questId == 90 || questId == 91)
            return 3;
        return 2;
    }
}
