/*
 * Works out the current guide step for several quests. Each snapshot method maps a numeric quest
 * stage to a step id and an instruction text, using hasInv checks, QuestGuideRuntime.hasNpcVisible
 * and, for some quests, named flags from an optional QuestGuideDetailState. It then hands the id
 * and text to snapshotOrderedSameStage, together with the ordered ids of the sibling steps within
 * that stage. Step is an immutable holder for one step's id, stage, text, hint and branch. Nothing
 * is stored between calls, so each result depends only on the arguments and on the checks made at
 * call time.
 */
package org.alredor.interfaces.misc;

public final class QuestProgressGuide {

    /**
     * Immutable record of one guide step. The constructor is private, so only code inside
     * QuestProgressGuide can create one, and every field is final and exposed only through a
     * getter.
     */
    public static final class Step {
        private final String id;
        private final int stage;
        private final String text;
        private final String hint;
        private final String branch;

        /**
         * Stores the arguments as given, with no null or range checks, so the getters return
         * exactly what was passed in.
         */
        private Step(String id, int stage, String text, String hint, String branch) {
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
     * Stage 2 and every stage from 3 up each give a single fixed step. Any stage below 2,
     * including 0 and negatives, chooses among three stage-1 sub-steps using two flags under quest
     * key 8 and a hasInv check. A null detail counts as both flags being unset.
     */
    private static Snapshot snapshotPiratesTreasure(final int stage, final Step[] steps, final QuestGuideDetailState detail) {
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "pt-2", "Unlock Hector's chest upstairs in the Blue Moon Inn.", new String[]{"pt-2"});
        if (stage >= 3) return snapshotOrderedSameStage(stage, steps, "pt-3", "Dig up the treasure in Falador Park.", new String[]{"pt-3"});
        // The flags are held as 0 or 1 ints and are only compared against 0 below, so they behave
        // like booleans.
        int wydinDone = detail != null && detail.isSet(8, "rum_delivered") ? 1 : 0;
        int crateFilled = detail != null && detail.isSet(8, "rum_in_crate") ? 1 : 0;
        boolean franked = hasInv(318);
        String text;
        String id;
        // The order of the checks sets precedence: when rum_delivered is set, the result is
        // pt-1-wydin even if hasInv(318) is also true. The frank step is chosen only when
        // rum_delivered is unset and hasInv(318) is true.
        if (wydinDone != 0) {
            text = "Retrieve the rum from Wydin's banana crate in Port Sarim.";
            id = "pt-1-wydin";
        } else if (franked) {
            text = "Deliver the rum to Redbeard Frank for Hector's chest key.";
            id = "pt-1-frank";
        } else {
            // The rum_in_crate flag only switches between two texts; the id stays pt-1-smuggle
            // either way.
            text = crateFilled != 0 ? "Fill Luthas' banana crate and talk to him so the shipment leaves."
                : "Smuggle Karamjan rum through Luthas' banana crate.";
            id = "pt-1-smuggle";
        }
        // This array is the fixed order of the three stage-1 sub-steps, passed unchanged whichever
        // of them is current.
        return snapshotOrderedSameStage(stage, steps, id, text, new String[]{"pt-1-smuggle", "pt-1-wydin", "pt-1-frank"});
    }

    /**
     * Stages 1 to 4 map one-to-one to single steps, and any stage at or below 1 is treated as
     * stage 1. Stage 5 and any stage above 6 fall through to the hasInv checks below.
     */
    private static Snapshot snapshotKnightsSword(int stage, Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "ks-1", "Ask Reldo in Varrock Palace Library about the Imcando dwarves.", new String[]{"ks-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "ks-2", "Give Thurgo a redberry pie at Mudskipper Point.", new String[]{"ks-2"});
        if (stage == 3) return snapshotOrderedSameStage(stage, steps, "ks-3", "Ask Thurgo to forge a knight's sword.", new String[]{"ks-3"});
        if (stage == 4) return snapshotOrderedSameStage(stage, steps, "ks-4", "Steal Sir Vyvin's portrait from his cupboard.", new String[]{"ks-4"});
        // The hasInv(265) check applies at any stage that reaches this line. For example, at stage
        // 5 with 265 held the result jumps straight to ks-6, and stage 6 returns ks-6 without any
        // item check.
        if (stage == 6 || hasInv(265)) return snapshotOrderedSameStage(stage, steps, "ks-6", "Deliver the replica sword to the Squire.", new String[]{"ks-5-materials", "ks-5-thurgo", "ks-6"});

        boolean blurite = hasInv(266);
        boolean ironBars = hasInv(170);
        // Both hasInv(266) and hasInv(170) must be true to reach the ks-5-thurgo step; if either
        // is false the materials step is returned. All three stage-5 and stage-6 results share the
        // same ordered id array.
        if (!blurite || !ironBars) {
            return snapshotOrderedSameStage(stage, steps, "ks-5-materials", "Mine blurite and gather two iron bars for Thurgo.", new String[]{"ks-5-materials", "ks-5-thurgo", "ks-6"});
        }
        return snapshotOrderedSameStage(stage, steps, "ks-5-thurgo", "Give blurite and two iron bars to Thurgo.", new String[]{"ks-5-materials", "ks-5-thurgo", "ks-6"});
    }

    /**
     * Stage 0 and below count as stage 1. Every stage from 2 up shares the same three sub-steps:
     * first a missing hasInv(218) gives the garlic step, then whether NPC 96 is visible decides
     * between the count and the coffin steps.
     */
    private static Snapshot snapshotVampireSlayer(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "vs-1", "Buy Dr Harlow a beer and receive a wooden stake.", new String[]{"vs-1"});
        final String[] ids = new String[]{"vs-2-garlic", "vs-2-coffin", "vs-2-count"};
        if (!hasInv(218)) return snapshotOrderedSameStage(stage, steps, "vs-2-garlic", "Collect garlic from Morgan's cupboard.", ids);
        // hasNpcVisible is read at call time, so the result can switch from vs-2-coffin to
        // vs-2-count while the stage stays the same.
        if (QuestGuideRuntime.hasNpcVisible(96)) return snapshotOrderedSameStage(stage, steps, "vs-2-count", "Slay Count Draynor with a stake and hammer.", ids);
        return snapshotOrderedSameStage(stage, steps, "vs-2-coffin", "Open Count Draynor's coffin in the manor basement.", ids);
    }

    /**
     * The id is built by string concatenation, so it always follows the stage number, even outside
     * 1 to 9. For example, stage 12 gives "wt-12" and stage 0 gives "wt-0", both with the default
     * text. Each result's id array holds only its own id.
     */
    private static Snapshot snapshotWatchtower(final int stage, final Step[] steps) {
        String id = "wt-" + stage;
        String text;
        switch (stage) {
            case 1: text = "Follow the Watchtower Wizard's investigation around the tower."; break;
            case 2: text = "Continue the Watchtower Wizard's ogre investigation."; break;
            case 3: text = "Progress the Watchtower crystal and cave puzzles."; break;
            case 4: text = "Advance the Watchtower mechanism with the Wizard."; break;
            case 5: text = "Learn skavid words from a terrified skavid."; break;
            case 6: text = "Use the skavid password sequence on the cave gate."; break;
            case 7: text = "Obtain the remaining ogre relic parts."; break;
            case 8: text = "Use the Magic ogre potion on the Ogre Shamans."; break;
            case 9: text = "Place the powering crystals in the Watchtower mechanism."; break;
            default: text = "Finish with the Watchtower Wizard."; break;
        }
        return snapshotOrderedSameStage(stage, steps, id, text, new String[]{id});
    }

    /**
     * Maps stages one-to-one to single steps. Any stage at or below 1 gives bio-1, and any stage
     * from 9 up gives bio-9.
     */
    private static Snapshot snapshotBiohazard(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "bio-1", "Speak with Jerico next to the East Ardougne chapel.", new String[]{"bio-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "bio-2", "Distract the Mourner watch tower with pigeon feed.", new String[]{"bio-2"});
        if (stage == 3) return snapshotOrderedSameStage(stage, steps, "bio-3", "Climb Omart's rope ladder over the wall.", new String[]{"bio-3"});
        if (stage == 4) return snapshotOrderedSameStage(stage, steps, "bio-4", "Recover Elena's distillator from the Mourner HQ.", new String[]{"bio-4"});
        if (stage == 5) return snapshotOrderedSameStage(stage, steps, "bio-5", "Return the distillator to Elena.", new String[]{"bio-5"});
        if (stage == 6) return snapshotOrderedSameStage(stage, steps, "bio-6", "Get touch paper from the Rimmington chemist.", new String[]{"bio-6"});
        if (stage == 7) return snapshotOrderedSameStage(stage, steps, "bio-7", "Have Guidor analyse the plague sample.", new String[]{"bio-7"});
        if (stage == 8) return snapshotOrderedSameStage(stage, steps, "bio-8", "Tell Elena what Guidor discovered.", new String[]{"bio-8"});
        return snapshotOrderedSameStage(stage, steps, "bio-9", "Report the plague hoax to King Lathas.", new String[]{"bio-9"});
    }

    private static Snapshot snapshotHazeelCult(final int stage, final Step[] steps, final QuestGuideDetailState detail) {
        // Read once, from the flag under quest key 32. A null detail means evilSide is false, so
        // the good-path texts are shown at stages 3 to 5. Stages 1 and 2 ignore this value.
        final boolean evilSide = detail != null && detail.isSet(32, "evil_side");
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "hz-1", "Find Clivet in the cave south of the Carnillean house.", new String[]{"hz-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "hz-2", "Choose whether to help Clivet or refuse the cult.", new String[]{"hz-2"});
        if (stage == 3) return evilSide
            ? snapshotOrderedSameStage(stage, steps, "hz-3-evil", "Evil path: poison the Carnillean family meal.", new String[]{"hz-3-evil"})
            : snapshotOrderedSameStage(stage, steps, "hz-3-good", "Good path: recover the Carnillean armour from Alomone.", new String[]{"hz-3-good"});
        if (stage == 4) return evilSide
            ? snapshotOrderedSameStage(stage, steps, "hz-4-evil", "Evil path: return to Clivet for the Mark of Hazeel.", new String[]{"hz-4-evil"})
            : snapshotOrderedSameStage(stage, steps, "hz-4-good", "Good path: return the armour to Ceril Carnillean.", new String[]{"hz-4-good"});
        // On the good path, stage 5 is one fixed step. On the evil path it splits on hasInv(756):
        // true gives the script step, false gives the key step, and both share one ordered id
        // array.
        if (stage == 5) {
            if (!evilSide) return snapshotOrderedSameStage(stage, steps, "hz-5-good", "Good path: search Jones' cupboard with Ceril present.", new String[]{"hz-5-good"});
            boolean keyFound = hasInv(756);
            final String[] ids = new String[]{"hz-5-key", "hz-5-script"};
            return keyFound
                ? snapshotOrderedSameStage(stage, steps, "hz-5-script", "Evil path: open the secret chest for the Script of Hazeel.", ids)
                : snapshotOrderedSameStage(stage, steps, "hz-5-key", "Evil path: find the Carnillean key in the basement crate.", ids);
        }
        // Every stage from 6 up lands here with no evilSide check, so hz-6 is returned on either
        // path.
        return snapshotOrderedSameStage(stage, steps, "hz-6", "Evil path: take the Script of Hazeel to Alomone.", new String[]{"hz-6"});
    }

    /**
     * Stages at or below 1 through 4 map to single steps. Stage 5 splits on hasInv(740), and every
     * stage from 6 up splits on hasInv(741); in each pair, holding the item moves the result to
     * the Bolren step.
     */
    private static Snapshot snapshotTreeGnomeVillage(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "tgv-1", "Speak with Commander Montai on the battlefield.", new String[]{"tgv-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "tgv-2", "Deliver 6 logs to Commander Montai.", new String[]{"tgv-2"});
        if (stage == 3) return snapshotOrderedSameStage(stage, steps, "tgv-3", "Ask Commander Montai about the next phase of attack.", new String[]{"tgv-3"});
        if (stage == 4) return snapshotOrderedSameStage(stage, steps, "tgv-4", "Ask the tracker gnomes, then fire the ballista.", new String[]{"tgv-4"});
        if (stage == 5) {
            final boolean orbFound = hasInv(740);
            final String[] ids = new String[]{"tgv-5-chest", "tgv-5-bolren"};
            return orbFound
                ? snapshotOrderedSameStage(stage, steps, "tgv-5-bolren", "Return the Orb of Protection to King Bolren.", ids)
                : snapshotOrderedSameStage(stage, steps, "tgv-5-chest", "Search the stronghold chest for the Orb of Protection.", ids);
        }
        final boolean secondOrbFound = hasInv(741);
        final String[] ids = new String[]{"tgv-6-warlord", "tgv-6-bolren"};
        return secondOrbFound
            ? snapshotOrderedSameStage(stage, steps, "tgv-6-bolren", "Return the Orbs of Protection to King Bolren.", ids)
            : snapshotOrderedSameStage(stage, steps, "tgv-6-warlord", "Defeat the Khazard Warlord for the remaining orbs.", ids);
    }

    /**
     * Stage 3 has three ordered sub-steps. A false hasInv(738) gives the whistle step first;
     * otherwise a visible NPC 412 gives hg-3-fisher, and a non-visible one gives hg-3-titan.
     */
    private static Snapshot snapshotHolyGrail(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "hg-1", "Ask Merlin in the Camelot library about the Holy Grail.", new String[]{"hg-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "hg-2", "Ask the High Priest on Entrana about the Holy Grail.", new String[]{"hg-2"});
        if (stage == 3) {
            final boolean whistleFound = hasInv(738);
            final String[] ids = new String[]{"hg-3-whistle", "hg-3-titan", "hg-3-fisher"};
            if (!whistleFound) return snapshotOrderedSameStage(stage, steps, "hg-3-whistle", "Obtain a Magic Whistle from Brother Galahad's house.", ids);
            final boolean titanSlain = QuestGuideRuntime.hasNpcVisible(412);
            return titanSlain
                ? snapshotOrderedSameStage(stage, steps, "hg-3-fisher", "Speak with the Fisher King inside the castle.", ids)
                : snapshotOrderedSameStage(stage, steps, "hg-3-titan", "Blow the whistle and defeat the Black Knight Titan with Excalibur.", ids);
        }
        if (stage == 4) return snapshotOrderedSameStage(stage, steps, "hg-4", "Free Sir Percival from the Goblin Village sack.", new String[]{"hg-4"});
        // Every stage from 5 up reaches this line. hasInv(746) decides between the two stage-5
        // sub-steps.
        final boolean grailFound = hasInv(746);
        final String[] ids = new String[]{"hg-5-grail", "hg-5-arthur"};
        return grailFound
            ? snapshotOrderedSameStage(stage, steps, "hg-5-arthur", "Return the Holy Grail to King Arthur.", ids)
            : snapshotOrderedSameStage(stage, steps, "hg-5-grail", "Take the Holy Grail from the restored Fisher Castle.", ids);
    }

    /**
     * Only stage 3 branches, on hasInv(606): true gives the ritual step and false gives the
     * Excalibur step. Stages at or below 1 and stage 5 and up collapse into mc-1 and mc-5.
     */
    private static Snapshot snapshotMerlinsCrystal(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "mc-1", "Ask Sir Gawain how to enter Morgan le Fay's keep.", new String[]{"mc-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "mc-2", "Ask Sir Lancelot about smuggling into Keep Le Faye.", new String[]{"mc-2"});
        if (stage == 3) {
            final boolean excaliburFound = hasInv(606);
            final String[] ids = new String[]{"mc-3-excalibur", "mc-3-ritual"};
            return excaliburFound
                ? snapshotOrderedSameStage(stage, steps, "mc-3-ritual", "Summon Thrantax with a lit black candle and bat bones.", ids)
                : snapshotOrderedSameStage(stage, steps, "mc-3-excalibur", "Obtain Excalibur from the Lady of the Lake.", ids);
        }
        if (stage == 4) return snapshotOrderedSameStage(stage, steps, "mc-4", "Shatter Merlin's crystal with Excalibur.", new String[]{"mc-4"});
        return snapshotOrderedSameStage(stage, steps, "mc-5", "Report Merlin's freedom to King Arthur.", new String[]{"mc-5"});
    }

    private static Snapshot snapshotHeroesQuest(final int stage, final Step[] steps) {
        // The id prefix is "hq-1-" for stages below 2 and "hq-2-" otherwise. For example, stage 3
        // with everything except hasInv(590) gives "hq-2-eel".
        final String p = stage >= 2 ? "hq-2-" : "hq-1-";
        final boolean hasArmband = hasInv(586);
        final boolean hasEel = hasInv(590);
        final boolean hasFirebird = hasInv(557);
        final String[] ids = new String[]{p + "armband", p + "eel", p + "feather", p + "achetties"};
        // The delivery step needs all three items and is tested first. Otherwise the first missing
        // item, in the order armband, eel, feather, decides the step, so the feather step is
        // reached only when the armband and eel checks both pass.
        if (hasArmband && hasEel && hasFirebird) return snapshotOrderedSameStage(stage, steps, p + "achetties", "Deliver all three trophies to Achetties.", ids);
        if (!hasArmband) return snapshotOrderedSameStage(stage, steps, p + "armband", "Obtain a Master Thief Armband.", ids);
        if (!hasEel) return snapshotOrderedSameStage(stage, steps, p + "eel", "Catch and cook a lava eel.", ids);
        return snapshotOrderedSameStage(stage, steps, p + "feather", "Take a whole Entrana Firebird feather with ice gloves.", ids);
    }

    /**
     * Stages at or below 1 through 3 are fixed single steps. Stage 4 splits on hasInv(1017) and
     * stage 5 on hasInv(1018), and in each pair holding the item moves the result to the hand-in
     * step. Every stage from 6 up gives obs-6.
     */
    private static Snapshot snapshotObservatory(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "obs-1", "Bring three planks to the Observatory Professor.", new String[]{"obs-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "obs-2", "Bring a bronze bar to the Observatory Professor.", new String[]{"obs-2"});
        if (stage == 3) return snapshotOrderedSameStage(stage, steps, "obs-3", "Bring molten glass to the Observatory Professor.", new String[]{"obs-3"});
        if (stage == 4) {
            final boolean mouldFound = hasInv(1017);
            final String[] ids = new String[]{"obs-4-mould", "obs-4-return"};
            return mouldFound
                ? snapshotOrderedSameStage(stage, steps, "obs-4-return", "Return the lens mould to the Observatory Professor.", ids)
                : snapshotOrderedSameStage(stage, steps, "obs-4-mould", "Find the lens mould in the goblin dungeon.", ids);
        }
        if (stage == 5) {
            final boolean lensFound = hasInv(1018);
            final String[] ids = new String[]{"obs-5-craft", "obs-5-handin"};
            return lensFound
                ? snapshotOrderedSameStage(stage, steps, "obs-5-handin", "Deliver the finished lens to the Observatory Professor.", ids)
                : snapshotOrderedSameStage(stage, steps, "obs-5-craft", "Craft a telescope lens from molten glass and the mould.", ids);
        }
        return snapshotOrderedSameStage(stage, steps, "obs-6", "Look through the repaired telescope with the Professor.", new String[]{"obs-6"});
    }

    private static Snapshot snapshotMurderMystery(final int stage, final Step[] steps, final QuestGuideDetailState detail) {
        // Needs three things together: one of four scene items, hasInv(1204), and one of three
        // items or the "thread" flag under quest key 46. A null detail leaves only the item
        // checks. Item 1206 also satisfies culpritIdentified below.
        final boolean sceneEvidence = (hasInv(1205) || hasInv(1230) || hasInv(1223) || hasInv(1206))
            && hasInv(1204)
            && (hasInv(1200) || hasInv(1201) || hasInv(1202) || (detail != null && detail.isSet(46, "thread")));
        final boolean culpritIdentified = hasInv(1206) || (detail != null && detail.isSet(46, "culprit"));
        final boolean caseComplete = detail != null && detail.isSet(46, "evidence");
        // Stage is only passed through; the choice here ignores it, and the ids always use the
        // mm-1 prefix.
        final String[] ids = new String[]{"mm-1-scene", "mm-1-prints", "mm-1-poison", "mm-1-guard"};
        // The guard step needs all three conditions. Otherwise the first false one, in the order
        // scene, prints, poison, picks the step. For example, with scene evidence and a culprit
        // but no "evidence" flag, the result is mm-1-poison.
        if (sceneEvidence && culpritIdentified && caseComplete) return snapshotOrderedSameStage(stage, steps, "mm-1-guard", "Present the complete case to the Guard.", ids);
        if (!sceneEvidence) return snapshotOrderedSameStage(stage, steps, "mm-1-scene", "Collect the dagger, pungent pot, and thread from the crime scene.", ids);
        if (!culpritIdentified) return snapshotOrderedSameStage(stage, steps, "mm-1-prints", "Match a suspect fingerprint to the murder weapon.", ids);
        return snapshotOrderedSameStage(stage, steps, "mm-1-poison", "Prove the culprit bought poison from the Poison Salesman.", ids);
    }

    /**
     * Stages at or below 1, stage 2, and every stage from 3 up map to three single steps.
     */
    private static Snapshot snapshotMageArena(final int stage, final Step[] steps, final QuestGuideDetailState detail) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "ma-1", "Defeat Kolodion's five forms in the Mage Arena.", new String[]{"ma-1"});
        if (stage == 2) return snapshotOrderedSameStage(stage, steps, "ma-2", "Talk to Kolodion, enter the pool, and choose a god cape.", new String[]{"ma-2"});
        return snapshotOrderedSameStage(stage, steps, "ma-3", "Claim your god staff from the Chamber Guardian.", new String[]{"ma-3"});
    }

    // Whether any carried cage variant already holds the given scorpion (1, 2 or 3).
    private static boolean scorpionCageHas(int idx) {
        // Several variants count for more than one scorpion: 681 satisfies all three indices, 680
        // satisfies 1 and 2, 688 satisfies 1 and 3, and 689 satisfies 2 and 3. Any idx other than
        // 1, 2 or 3 returns false.
        if (idx == 1) return hasInv(679) || hasInv(680) || hasInv(681) || hasInv(688);
        if (idx == 2) return hasInv(686) || hasInv(680) || hasInv(681) || hasInv(689);
        if (idx == 3) return hasInv(687) || hasInv(681) || hasInv(688) || hasInv(689);
        return false;
    }

    /**
     * Every stage from 2 up shares four ordered sub-steps. Having all three scorpions gives the
     * Thormac step; otherwise the first missing one, in the order 1, 2, 3, picks the location
     * step. For example, with c1 true and c2 false, the result is sc-2-barb even if c3 is also
     * false.
     */
    private static Snapshot snapshotScorpionCatcher(final int stage, final Step[] steps) {
        if (stage <= 1) return snapshotOrderedSameStage(stage, steps, "sc-1", "Ask the Seer in Seers' Village where the scorpions fled.", new String[]{"sc-1"});
        final String[] ids = new String[]{"sc-2-tav", "sc-2-barb", "sc-2-monk", "sc-2-thormac"};
        final boolean c1 = scorpionCageHas(1);
        final boolean c2 = scorpionCageHas(2);
        final boolean c3 = scorpionCageHas(3);
        if (c1 && c2 && c3) return snapshotOrderedSameStage(stage, steps, "sc-2-thormac", "Return the full scorpion cage to Thormac.", ids);
        if (!c1) return snapshotOrderedSameStage(stage, steps, "sc-2-tav", "Cage the Kharid scorpion in Taverley Dungeon.", ids);
        if (!c2) return snapshotOrderedSameStage(stage, steps, "sc-2-barb", "Cage the Kharid scorpion at the Barbarian Outpost.", ids);
        return snapshotOrderedSameStage(stage, steps, "sc-2-monk", "Cage the Kharid scorpion upstairs in the Monastery.", ids);
    }
}
