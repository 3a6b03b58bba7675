/*
 * Builds a fixed table of quest item requirements by pushing literal entries into a
 * QuestItemChecklist.Registrar; nothing is read back or returned. install is the one entry point.
 * It runs three private installers in a set order, covering quest numbers 0 to 16, then 17 to 49,
 * then 50 to 52, 90 and 91. For each quest, an installer makes one quest call with the quest-wide
 * list, then stage calls keyed by an int and objective calls keyed by a string, interleaved as
 * that quest needs. Every entry comes from a QuestItemRequirement factory (carry, equip, use,
 * handIn or supply), and the only shared state is the empty array NONE.
 */
package org.alredor.interfaces.misc;

/**
 * Per-step quest item definitions for item-bearing quests.
 */
final class QuestStepItemDefs {
    /**
     * Zero-length array passed wherever a stage or objective has no items. The calls take
     * QuestItemRequirement varargs, so handing over an array passes it as the whole argument list:
     * the registrar gets an empty list rather than a list holding one element. An empty array has
     * no slots that could be written, so this single instance is reused by every such call in all
     * three installers.
     */
    private static final QuestItemRequirement[] NONE = new QuestItemRequirement[0];

    /**
     * The empty private constructor stops instances from being made; every member is static and
     * the class is reached only through install.
     */
    private QuestStepItemDefs() {
    }

    /**
     * Sole entry point, visible within the package because neither the class nor the method is
     * public. It hands the same registrar to each installer in turn. Nothing is caught, so if any
     * registrar or factory call throws, the rest of that installer and every later installer are
     * skipped, and the registrar holds only the entries reached so far.
     */
    static void install(QuestItemChecklist.Registrar registrar) {
        // Quest numbers 0 through 16, each block opened by its own banner comment.
        installFree(registrar);
        // Quest numbers 17 through 49, in the same layout.
        installMembers(registrar);
        // Quest numbers 50, 51, 52, 90 and 91; the last two stand apart from the unbroken run that
        // ends at 52.
        installCustomAndMini(registrar);
    }

    /**
     * Registers quests 0 to 16. Each block opens with a quest call listing every item, then stage
     * and objective calls that repeat the subset needed at that point, often with a shorter or
     * more specific hint. The factory arity shows the kind of entry. carry, equip and supply take
     * a name, count, hint and one or more ints. use and handIn take an extra string between the
     * hint and the ints, naming a target or a recipient.
     */
    private static void installFree(QuestItemChecklist.Registrar registrar) {
        // ── 0 Black Knights' Fortress ────────────────────────────────────
        registrar.quest(0,
                QuestItemRequirement.equip("Bronze med helm", 1, "Smith or buy.", 104),
                QuestItemRequirement.equip("Iron chainbody", 1, "Smith or buy; top variant also accepted.", 7, 1531),
                QuestItemRequirement.use("Cabbage", 1, "Pick from a field.", "Cauldron hole", 18),
                QuestItemRequirement.supply("Lobster", 5, "Optional food for Black Knights.", 373));
        // Stages 0 and 3 are registered with empty lists, so they exist with nothing to show. The
        // optional Lobster supply, count 5, appears only at quest level and no stage repeats it.
        registrar.stage(0, 0, NONE);
        // Stage 1 repeats both armour pieces as equip entries with a shorter hint. The chainbody
        // entry still carries two ints, 7 and 1531, matching the quest-level hint that a top
        // variant is also accepted, so both ints belong to one requirement.
        registrar.stage(0, 1,
                QuestItemRequirement.equip("Bronze med helm", 1, "Required disguise.", 104),
                QuestItemRequirement.equip("Iron chainbody", 1, "Required disguise.", 7, 1531));
        // Stage 2 keeps only the cabbage use with target Cauldron hole and the same int 18 as at
        // quest level; its hint narrows the item to the regular cabbage.
        registrar.stage(0, 2,
                QuestItemRequirement.use("Cabbage", 1, "Regular cabbage only.", "Cauldron hole", 18));
        // Stage 3 closes quest 0 with nothing; no stage above 3 is registered for it.
        registrar.stage(0, 3, NONE);

        // ── 1 Cook's Assistant ───────────────────────────────────────────
        registrar.quest(1,
                QuestItemRequirement.carry("Egg", 1, "Chicken coop east of Lumbridge.", 19),
                QuestItemRequirement.carry("Bucket of milk", 1, "Milk a dairy cow.", 22),
                QuestItemRequirement.carry("Pot of flour", 1, "Windmill or shop.", 136),
                QuestItemRequirement.supply("Bucket", 1, "For milking.", 21),
                QuestItemRequirement.supply("Pot", 1, "For collecting flour.", 135));
        // Cook's Assistant registers only stage 1 and no objectives. The quest-level list holds
        // the three ingredients as carry entries plus Bucket and Pot as supply entries. This stage
        // drops the two containers and makes each ingredient a hand-in to the Cook, keeping the
        // same ints 19, 22 and 136.
        registrar.stage(1, 1,
                QuestItemRequirement.handIn("Egg", 1, "Chicken coop.", "Cook", 19),
                QuestItemRequirement.handIn("Bucket of milk", 1, "Dairy cow.", "Cook", 22),
                QuestItemRequirement.handIn("Pot of flour", 1, "Windmill.", "Cook", 136));

        // ── 2 Demon Slayer ───────────────────────────────────────────────
        registrar.quest(2,
                QuestItemRequirement.carry("Bones", 25, "For Traiborn's key.", 20),
                QuestItemRequirement.carry("Bucket of water", 1, "Wash key 3 down the palace drain.", 50),
                QuestItemRequirement.supply("Lobster", 10, "Food for Delrith.", 373));
        // Stage 0 asks for Coins, count 1, int 10. Coins is absent from the quest-level list
        // above, so a stage may name items that the quest-wide summary leaves out.
        registrar.stage(2, 0,
                QuestItemRequirement.carry("Coins", 1, "Gypsy Aris reading fee.", 10));
        // Stage 1 is empty. The rest of Demon Slayer is described through string-keyed objectives,
        // and the only later stage registered is 4, so stages 2 and 3 never get a call.
        registrar.stage(2, 1, NONE);
        // Objective keys are plain strings passed with the quest number 2, and every key here
        // shares the ds- prefix. This key and ds-rovin carry no items.
        registrar.objective(2, "ds-prysin", NONE);
        registrar.objective(2, "ds-rovin", NONE);
        // The drain keys form a chain in which the item changes between steps. First a Bucket with
        // int 21 is carried, then that Bucket is used on the Sink target, then a Bucket of water
        // with int 50 is used on the Drain target. The int changes from 21 to 50 along with the
        // name.
        registrar.objective(2, "ds-drain-bucket",
                QuestItemRequirement.carry("Bucket", 1, "Palace kitchen ground spawn or any empty bucket.", 21));
        // Same name and int 21 as the carry entry above, now a use entry whose target string is
        // Sink.
        registrar.objective(2, "ds-drain-sink",
                QuestItemRequirement.use("Bucket", 1, "Palace kitchen sink.", "Sink", 21));
        // The filled bucket, int 50, matches the quest-level Bucket of water carry entry.
        registrar.objective(2, "ds-drain-use",
                QuestItemRequirement.use("Bucket of water", 1, "Palace kitchen drain.", "Drain", 50));
        // The sewer entrance needs nothing; picking up the key is a separate objective that
        // follows.
        registrar.objective(2, "ds-sewer-entrance", NONE);
        // Key 3 uses int 51, the same int that ends the ds-keys-prysin hand-in list below, so both
        // entries name one item.
        registrar.objective(2, "ds-sewer-key",
                QuestItemRequirement.carry("Silverlight key 3", 1, "Quest-owned sewer floor spawn.", 51));
        // Count 25 matches the quest-level Bones carry entry and int 20 is unchanged; only the
        // kind changes, from carry to a hand-in to Traiborn. The hint notes that the 25 may be
        // delivered in batches.
        registrar.objective(2, "ds-traiborn",
                QuestItemRequirement.handIn("Bones", 25, "Deliver in batches; Traiborn tracks the count.", "Traiborn", 20));
        // All three keys go to Sir Prysin in one objective, with ints 25, 26 and 51. Each hint
        // names where that key comes from, and key 3 again carries 51.
        registrar.objective(2, "ds-keys-prysin",
                QuestItemRequirement.handIn("Silverlight key 1", 1, "From Wizard Traiborn.", "Sir Prysin", 25),
                QuestItemRequirement.handIn("Silverlight key 2", 1, "From Captain Rovin.", "Sir Prysin", 26),
                QuestItemRequirement.handIn("Silverlight key 3", 1, "From the palace drain / sewers.", "Sir Prysin", 51));
        // Silverlight, int 52, is an equip entry under two objectives with different hints, and
        // stage 4 repeats the first of them. One item can therefore sit under several keys and a
        // stage at the same time.
        registrar.objective(2, "ds-equip",
                QuestItemRequirement.equip("Silverlight", 1, "From Sir Prysin with all 3 keys.", 52));
        registrar.objective(2, "ds-delrith",
                QuestItemRequirement.equip("Silverlight", 1, "Must be equipped to banish Delrith.", 52));
        // Stage 4 mirrors ds-equip exactly, hint included.
        registrar.stage(2, 4,
                QuestItemRequirement.equip("Silverlight", 1, "From Sir Prysin with all 3 keys.", 52));

        // ── 3 Doric's Quest ──────────────────────────────────────────────
        registrar.quest(3,
                QuestItemRequirement.handIn("Clay", 6, "Mine or buy.", "Doric", 149),
                QuestItemRequirement.handIn("Copper ore", 4, "Mine or buy.", "Doric", 150),
                QuestItemRequirement.handIn("Iron ore", 2, "Mine (15 Mining) or buy.", "Doric", 151),
                QuestItemRequirement.supply("Bronze pickaxe", 1, "Any supported pickaxe for self-mining.",
                        156, 1258, 1259, 1260, 1261, 1262));
        // Doric's stage 1 repeats the three hand-ins to Doric with counts 6, 4 and 2. The pickaxe
        // supply entry, with six ints, stays only at quest level.
        registrar.stage(3, 1,
                QuestItemRequirement.handIn("Clay", 6, "Mine or buy.", "Doric", 149),
                QuestItemRequirement.handIn("Copper ore", 4, "Mine or buy.", "Doric", 150),
                QuestItemRequirement.handIn("Iron ore", 2, "Mine or buy.", "Doric", 151));
        // Objective doric-1 duplicates stage 1. The Iron ore hint here, as in stage 1, drops the
        // Mining level given in the quest-level hint.
        registrar.objective(3, "doric-1",
                QuestItemRequirement.handIn("Clay", 6, "Mine or buy.", "Doric", 149),
                QuestItemRequirement.handIn("Copper ore", 4, "Mine or buy.", "Doric", 150),
                QuestItemRequirement.handIn("Iron ore", 2, "Mine or buy.", "Doric", 151));

        // ── 4 The Restless Ghost ─────────────────────────────────────────
        registrar.quest(4,
                QuestItemRequirement.equip("Ghostspeak amulet", 1, "From Father Urhney.", 24));
        // The Restless Ghost starts at stage 1 with nothing; stage 0 is not registered for quest
        // 4.
        registrar.stage(4, 1, NONE);
        // Stage 2 equips the amulet with int 24, matching the only quest-level entry.
        registrar.stage(4, 2,
                QuestItemRequirement.equip("Ghostspeak amulet", 1, "Father Urhney.", 24));
        // Stage 3 adds the skull, int 27, which the quest-level list does not name.
        registrar.stage(4, 3,
                QuestItemRequirement.carry("Ghost's skull", 1, "Wizards' Tower basement.", 27));
        // The two skull objectives split stage 3 into getting the item and placing it: a carry
        // entry, then a use on the Coffin target, both with int 27.
        registrar.objective(4, "rg-3-skull",
                QuestItemRequirement.carry("Ghost's skull", 1, "Wizards' Tower basement.", 27));
        registrar.objective(4, "rg-3-coffin",
                QuestItemRequirement.use("Ghost's skull", 1, "From the altar room.", "Coffin", 27));

        // ── 5 Goblin Diplomacy ───────────────────────────────────────────
        registrar.quest(5,
                QuestItemRequirement.handIn("Orange goblin mail", 1, "Dye goblin mail orange.", "Generals", 274),
                QuestItemRequirement.handIn("Dark blue goblin mail", 1, "Dye goblin mail dark blue.", "Generals", 275),
                QuestItemRequirement.handIn("Goblin mail", 1, "Light blue/brown mail.", "Generals", 273));
        // Stage 1 and objective gd-1 are empty. From stage 2 on, each stage is paired with a gd-
        // objective whose number matches and whose entry is identical.
        registrar.stage(5, 1, NONE);
        registrar.objective(5, "gd-1", NONE);
        // Stages 2, 3 and 4 ask for one mail each, in the same order as the quest-level list:
        // orange (int 274), dark blue (int 275), then plain (int 273). All go to the recipient
        // string Generals.
        registrar.stage(5, 2,
                QuestItemRequirement.handIn("Orange goblin mail", 1, "Dye with red+yellow.", "Generals", 274));
        // Identical to stage 2, hint included.
        registrar.objective(5, "gd-2",
                QuestItemRequirement.handIn("Orange goblin mail", 1, "Dye with red+yellow.", "Generals", 274));
        // Dark blue mail, int 275, with a dye hint shorter than the quest-level one.
        registrar.stage(5, 3,
                QuestItemRequirement.handIn("Dark blue goblin mail", 1, "Dye with blue.", "Generals", 275));
        // Mirror of stage 3.
        registrar.objective(5, "gd-3",
                QuestItemRequirement.handIn("Dark blue goblin mail", 1, "Dye with blue.", "Generals", 275));
        // Plain mail, int 273. The hint here says undyed, where the quest-level hint names light
        // blue or brown.
        registrar.stage(5, 4,
                QuestItemRequirement.handIn("Goblin mail", 1, "Undyed mail.", "Generals", 273));
        // Mirror of stage 4.
        registrar.objective(5, "gd-4",
                QuestItemRequirement.handIn("Goblin mail", 1, "Undyed mail.", "Generals", 273));

        // ── 6 Ernest the Chicken ─────────────────────────────────────────
        registrar.quest(6,
                QuestItemRequirement.carry("Pressure gauge", 1, "Fish-filled fountain.", 175),
                QuestItemRequirement.carry("Rubber tube", 1, "Behind the closet.", 213),
                QuestItemRequirement.carry("Oil can", 1, "Lever puzzle basement.", 208));
        // Stage 1 and objective ern-1 are empty; all of the item work sits under stage 2.
        registrar.stage(6, 1, NONE);
        registrar.objective(6, "ern-1", NONE);
        // Stage 2 hands all three parts to Oddenstein with ints 175, 213 and 208, the same ints as
        // their quest-level carry entries.
        registrar.stage(6, 2,
                QuestItemRequirement.handIn("Pressure gauge", 1, "Fountain.", "Oddenstein", 175),
                QuestItemRequirement.handIn("Rubber tube", 1, "Closet.", "Oddenstein", 213),
                QuestItemRequirement.handIn("Oil can", 1, "Basement levers.", "Oddenstein", 208));
        // The per-part objectives break stage 2 into separate fetches. Each is a carry entry, and
        // only the tube objective adds a second item.
        registrar.objective(6, "ern-2-gauge",
                QuestItemRequirement.carry("Pressure gauge", 1, "Poison fish food → fountain.", 175));
        // The Closet key, int 212, appears only in this objective; neither the quest-level list
        // nor stage 2 names it.
        registrar.objective(6, "ern-2-tube",
                QuestItemRequirement.carry("Closet key", 1, "Dig compost heap.", 212),
                QuestItemRequirement.carry("Rubber tube", 1, "Locked closet room.", 213));
        // The oil can, int 208, is carried on its own.
        registrar.objective(6, "ern-2-oil",
                QuestItemRequirement.carry("Oil can", 1, "Basement lever puzzle.", 208));
        // The return objective repeats stage 2 word for word, so the hand-in list is the same
        // whether it is reached by stage number or by key.
        registrar.objective(6, "ern-2-return",
                QuestItemRequirement.handIn("Pressure gauge", 1, "Fountain.", "Oddenstein", 175),
                QuestItemRequirement.handIn("Rubber tube", 1, "Closet.", "Oddenstein", 213),
                QuestItemRequirement.handIn("Oil can", 1, "Basement levers.", "Oddenstein", 208));

        // ── 7 Imp Catcher ────────────────────────────────────────────────
        registrar.quest(7,
                QuestItemRequirement.handIn("Red bead", 1, "Imps.", "Mizgog", 231),
                QuestItemRequirement.handIn("Yellow bead", 1, "Imps.", "Mizgog", 232),
                QuestItemRequirement.handIn("Black bead", 1, "Imps.", "Mizgog", 233),
                QuestItemRequirement.handIn("White bead", 1, "Imps.", "Mizgog", 234));
        // Imp Catcher's stage 1 repeats the quest-level list exactly: four beads, count 1 each,
        // ints 231 to 234, all for Mizgog.
        registrar.stage(7, 1,
                QuestItemRequirement.handIn("Red bead", 1, "Imps.", "Mizgog", 231),
                QuestItemRequirement.handIn("Yellow bead", 1, "Imps.", "Mizgog", 232),
                QuestItemRequirement.handIn("Black bead", 1, "Imps.", "Mizgog", 233),
                QuestItemRequirement.handIn("White bead", 1, "Imps.", "Mizgog", 234));
        // Identical to stage 1; quest 7 registers no other stage or objective.
        registrar.objective(7, "imp-1",
                QuestItemRequirement.handIn("Red bead", 1, "Imps.", "Mizgog", 231),
                QuestItemRequirement.handIn("Yellow bead", 1, "Imps.", "Mizgog", 232),
                QuestItemRequirement.handIn("Black bead", 1, "Imps.", "Mizgog", 233),
                QuestItemRequirement.handIn("White bead", 1, "Imps.", "Mizgog", 234));

        // ── 8 Pirate's Treasure ──────────────────────────────────────────
        registrar.quest(8,
                QuestItemRequirement.carry("Karamjan rum", 1, "Smuggle in banana crate.", 318),
                QuestItemRequirement.carry("White apron", 1, "Wydin's store.", 191),
                QuestItemRequirement.carry("Chest key", 1, "From Redbeard.", 382),
                QuestItemRequirement.use("Spade", 1, "Falador Park dig.", "X marks the spot", 211));
        // Stage 1 differs from the quest-level list in two ways. White apron is an equip entry
        // here but a carry entry above, and Banana, count 10 and int 249, appears only here.
        registrar.stage(8, 1,
                QuestItemRequirement.carry("Karamjan rum", 1, "Buy on Karamja / retrieve from Wydin.", 318),
                QuestItemRequirement.equip("White apron", 1, "Wydin's employees.", 191),
                QuestItemRequirement.carry("Banana", 10, "Fill Luthas' crate.", 249));
        // The smuggling objective needs the rum and the 10 bananas. Its hints differ from stage 1,
        // but the counts and ints match.
        registrar.objective(8, "pt-1-smuggle",
                QuestItemRequirement.carry("Karamjan rum", 1, "Buy at the Karamja bar.", 318),
                QuestItemRequirement.carry("Banana", 10, "Fill the plantation crate.", 249));
        // The apron objective holds the equip entry for int 191 alone.
        registrar.objective(8, "pt-1-wydin",
                QuestItemRequirement.equip("White apron", 1, "Wydin's back room.", 191));
        // Frank receives the rum, int 318, as a hand-in. This is the only place the rum is a
        // hand-in rather than a carry entry.
        registrar.objective(8, "pt-1-frank",
                QuestItemRequirement.handIn("Karamjan rum", 1, "Smuggled rum.", "Redbeard Frank", 318));
        // Stages 2 and 3 each hold one use entry, and objectives pt-2 and pt-3 mirror them.
        registrar.stage(8, 2,
                QuestItemRequirement.use("Chest key", 1, "From Redbeard.", "Hector's chest", 382));
        // The same chest key use as stage 2: int 382, target Hector's chest.
        registrar.objective(8, "pt-2",
                QuestItemRequirement.use("Chest key", 1, "From Redbeard.", "Hector's chest", 382));
        // Spade, int 211. The target string Park dig differs from the quest-level target for the
        // same int.
        registrar.stage(8, 3,
                QuestItemRequirement.use("Spade", 1, "Dig in Falador Park.", "Park dig", 211));
        // Mirror of stage 3.
        registrar.objective(8, "pt-3",
                QuestItemRequirement.use("Spade", 1, "Dig in Falador Park.", "Park dig", 211));

        // ── 9 Prince Ali Rescue ──────────────────────────────────────────
        registrar.quest(9,
                QuestItemRequirement.carry("Soft clay", 1, "Key imprint.", 243),
                QuestItemRequirement.carry("Bronze key", 1, "Osman forges; Leela delivers.", 242),
                QuestItemRequirement.carry("Blonde wig", 1, "Ned wool + yellow dye.", 244),
                QuestItemRequirement.carry("Paste", 1, "Skin paste from Aggie.", 240),
                QuestItemRequirement.carry("Skirt", 1, "Pink skirt disguise.", 194),
                QuestItemRequirement.carry("Rope", 1, "Tie Lady Keli.", 237),
                QuestItemRequirement.carry("Beer", 3, "For Joe the guard.", 193));
        // Stage 1 and pa-1 are empty.
        registrar.stage(9, 1, NONE);
        registrar.objective(9, "pa-1", NONE);
        // Stage 2 gathers every item of the rescue in one list. That includes the Key print
        // hand-in to Osman, int 247, which the quest-level list leaves out. The three pa-2
        // objectives below divide this list between them.
        registrar.stage(9, 2,
                QuestItemRequirement.use("Soft clay", 1, "Mine clay + water.", "Lady Keli's key", 243),
                QuestItemRequirement.handIn("Key print", 1, "From the soft clay imprint.", "Osman", 247),
                QuestItemRequirement.carry("Bronze key", 1, "Pick up from Leela.", 242),
                QuestItemRequirement.carry("Blonde wig", 1, "Ned + dye.", 244),
                QuestItemRequirement.carry("Paste", 1, "Aggie.", 240),
                QuestItemRequirement.carry("Skirt", 1, "Clothes shop.", 194),
                QuestItemRequirement.carry("Rope", 1, "Tie Keli.", 237),
                QuestItemRequirement.carry("Beer", 3, "Joe.", 193));
        // The key objective follows the clay, print and key chain. It adds Bronze bar, int 169,
        // which neither stage 2 nor the quest-level list names.
        registrar.objective(9, "pa-2-key",
                QuestItemRequirement.use("Soft clay", 1, "Mine clay + water.", "Lady Keli's key", 243),
                QuestItemRequirement.handIn("Key print", 1, "Soft clay imprint.", "Osman", 247),
                QuestItemRequirement.carry("Bronze bar", 1, "Osman forge.", 169),
                QuestItemRequirement.carry("Bronze key", 1, "Collect from Leela.", 242));
        // The gear objective carries the disguise parts, the rope and the beer, with the Beer
        // count of 3 used everywhere in this quest.
        registrar.objective(9, "pa-2-gear",
                QuestItemRequirement.carry("Blonde wig", 1, "Ned wool + yellow dye.", 244),
                QuestItemRequirement.carry("Paste", 1, "Aggie skin paste.", 240),
                QuestItemRequirement.carry("Skirt", 1, "Pink skirt.", 194),
                QuestItemRequirement.carry("Rope", 1, "Tie Lady Keli.", 237),
                QuestItemRequirement.carry("Beer", 3, "Drunk-guard Joe.", 193));
        // The rescue objective turns most carry entries into use entries with targets: rope on
        // Lady Keli, key on Cell door, and wig, paste and skirt on Prince Ali. The beer stays a
        // carry entry with count 3.
        registrar.objective(9, "pa-2-rescue",
                QuestItemRequirement.carry("Beer", 3, "Joe.", 193),
                QuestItemRequirement.use("Rope", 1, "Tie Keli.", "Lady Keli", 237),
                QuestItemRequirement.use("Bronze key", 1, "Osman/Leela.", "Cell door", 242),
                QuestItemRequirement.use("Blonde wig", 1, "Disguise.", "Prince Ali", 244),
                QuestItemRequirement.use("Paste", 1, "Disguise.", "Prince Ali", 240),
                QuestItemRequirement.use("Skirt", 1, "Disguise.", "Prince Ali", 194));
        // Stage 3 and pa-3 close the quest with nothing.
        registrar.stage(9, 3, NONE);
        registrar.objective(9, "pa-3", NONE);

        // ── 10 Romeo & Juliet ────────────────────────────────────────────
        registrar.quest(10,
                QuestItemRequirement.handIn("Cadavaberries", 1, "SE of Varrock.", "Apothecary", 55),
                QuestItemRequirement.handIn("Cadava potion", 1, "From Apothecary.", "Juliet", 57));
        // Romeo & Juliet registers stages 1 to 7, each followed by an rj- objective with the same
        // number. Stages 1 to 4 and 7 hold nothing.
        registrar.stage(10, 1, NONE);
        // Empty, like its stage.
        registrar.objective(10, "rj-1", NONE);
        // Stage 2 and rj-2 carry no items.
        registrar.stage(10, 2, NONE);
        // Empty, like its stage.
        registrar.objective(10, "rj-2", NONE);
        // Stage 3 and rj-3 carry no items.
        registrar.stage(10, 3, NONE);
        registrar.objective(10, "rj-3", NONE);
        // Stage 4 and rj-4 carry no items.
        registrar.stage(10, 4, NONE);
        registrar.objective(10, "rj-4", NONE);
        // Stage 5 is the only stage with the berries: one hand-in to the Apothecary, int 55.
        registrar.stage(10, 5,
                QuestItemRequirement.handIn("Cadavaberries", 1, "Pick SE of Varrock.", "Apothecary", 55));
        // The berries objective is a carry entry, the pickup that precedes the hand-in under
        // rj-5-apo.
        registrar.objective(10, "rj-5-berries",
                QuestItemRequirement.carry("Cadavaberries", 1, "Bushes SE of Varrock.", 55));
        // Repeats stage 5 exactly.
        registrar.objective(10, "rj-5-apo",
                QuestItemRequirement.handIn("Cadavaberries", 1, "Pick SE of Varrock.", "Apothecary", 55));
        // Stage 6 hands the potion, int 57, to Juliet, matching the second quest-level entry.
        registrar.stage(10, 6,
                QuestItemRequirement.handIn("Cadava potion", 1, "Apothecary crafts it.", "Juliet", 57));
        // Mirror of stage 6.
        registrar.objective(10, "rj-6",
                QuestItemRequirement.handIn("Cadava potion", 1, "Apothecary crafts it.", "Juliet", 57));
        // The closing stage and its objective are both empty.
        registrar.stage(10, 7, NONE);
        registrar.objective(10, "rj-7", NONE);

        // ── 11 Sheep Shearer ─────────────────────────────────────────────
        registrar.quest(11,
                QuestItemRequirement.carry("Shears", 1, "Buy or take near sheep.", 144),
                QuestItemRequirement.handIn("Ball of wool", 20, "Shear + spin.", "Fred", 207));
        // Sheep Shearer's stage 1 repeats the quest-level list with a longer wool hint: the shears
        // carried (int 144) and 20 balls of wool handed to Fred (int 207).
        registrar.stage(11, 1,
                QuestItemRequirement.carry("Shears", 1, "Buy or take near sheep.", 144),
                QuestItemRequirement.handIn("Ball of wool", 20, "Shear sheep, spin on a wheel.", "Fred", 207));
        // Identical to stage 1; quest 11 registers nothing else.
        registrar.objective(11, "sheep-1",
                QuestItemRequirement.carry("Shears", 1, "Buy or take near sheep.", 144),
                QuestItemRequirement.handIn("Ball of wool", 20, "Shear sheep, spin on a wheel.", "Fred", 207));

        // ── 12 Shield of Arrav ───────────────────────────────────────────
        registrar.quest(12,
                QuestItemRequirement.carry("Coins", 20, "Baraek bribe.", 10),
                QuestItemRequirement.carry("Phoenix crossbow", 2, "Black Arm route.", 59),
                QuestItemRequirement.carry("Shield half", 1, "Gang weapon store.", 53));
        // Shield of Arrav registers stages 1 to 5 and no objectives. Stages 1 and 3 are empty.
        registrar.stage(12, 1, NONE);
        // Stage 2 carries 20 Coins, int 10, matching the quest-level entry.
        registrar.stage(12, 2,
                QuestItemRequirement.carry("Coins", 20, "Pay Baraek.", 10));
        // Stage 3 has nothing.
        registrar.stage(12, 3, NONE);
        // Stage 4 carries two Phoenix crossbows, int 59, with the same count as at quest level.
        registrar.stage(12, 4,
                QuestItemRequirement.carry("Phoenix crossbow", 2, "Black Arm store job.", 59));
        // Stage 5 names Broken shield with int 53, the same int as the quest-level Shield half
        // entry. Its recipient string holds two names separated by a slash.
        registrar.stage(12, 5,
                QuestItemRequirement.handIn("Broken shield", 1, "Combine halves if needed.", "Curator / King", 53));

        // ── 13 Knight's Sword ────────────────────────────────────────────
        registrar.quest(13,
                QuestItemRequirement.handIn("Redberry pie", 1, "Bake or buy.", "Thurgo", 258),
                QuestItemRequirement.handIn("Iron bar", 2, "Smith or buy.", "Thurgo", 170),
                QuestItemRequirement.handIn("Blurite ore", 1, "Ice dungeon.", "Thurgo", 266),
                QuestItemRequirement.supply("Bronze pickaxe", 1, "Any supported pickaxe for blurite.",
                        156, 1258, 1259, 1260, 1261, 1262));
        // Knight's Sword pairs each of stages 1 to 6 with a ks- objective of the same number.
        // Stages 1, 3 and 4 are empty. The pickaxe supply with six ints stays only at quest level.
        registrar.stage(13, 1, NONE);
        registrar.objective(13, "ks-1", NONE);
        // Stage 2 hands the pie, int 258, to Thurgo.
        registrar.stage(13, 2,
                QuestItemRequirement.handIn("Redberry pie", 1, "Bake or buy.", "Thurgo", 258));
        registrar.objective(13, "ks-2",
                QuestItemRequirement.handIn("Redberry pie", 1, "Bake or buy.", "Thurgo", 258));
        // Stage 3 and ks-3 are empty.
        registrar.stage(13, 3, NONE);
        registrar.objective(13, "ks-3", NONE);
        // Stage 4 and ks-4 are empty.
        registrar.stage(13, 4, NONE);
        registrar.objective(13, "ks-4", NONE);
        // Stage 5 hands in the ore and two iron bars, listed ore first, the reverse of their
        // quest-level order.
        registrar.stage(13, 5,
                QuestItemRequirement.handIn("Blurite ore", 1, "Ice mountain dungeon.", "Thurgo", 266),
                QuestItemRequirement.handIn("Iron bar", 2, "Smith or buy.", "Thurgo", 170));
        // The materials objective carries the same two items before ks-5-thurgo hands them in. The
        // counts 1 and 2 carry over unchanged.
        registrar.objective(13, "ks-5-materials",
                QuestItemRequirement.carry("Blurite ore", 1, "Ice mountain dungeon.", 266),
                QuestItemRequirement.carry("Iron bar", 2, "Smith or buy.", 170));
        // Matches stage 5 exactly.
        registrar.objective(13, "ks-5-thurgo",
                QuestItemRequirement.handIn("Blurite ore", 1, "Ice mountain dungeon.", "Thurgo", 266),
                QuestItemRequirement.handIn("Iron bar", 2, "Smith or buy.", "Thurgo", 170));
        // Stage 6 hands the Portrait sword, int 265, to the Squire; the quest-level list does not
        // name it.
        registrar.stage(13, 6,
                QuestItemRequirement.handIn("Portrait sword", 1, "Thurgo forges it.", "Squire", 265));
        // Mirror of stage 6.
        registrar.objective(13, "ks-6",
                QuestItemRequirement.handIn("Portrait sword", 1, "Thurgo forges it.", "Squire", 265));

        // ── 14 Vampire Slayer ────────────────────────────────────────────
        registrar.quest(14,
                QuestItemRequirement.carry("Garlic", 1, "Morgan's cupboard.", 218),
                QuestItemRequirement.carry("Stake", 1, "Dr Harlow.", 217),
                QuestItemRequirement.carry("Hammer", 1, "General store.", 168),
                QuestItemRequirement.supply("Lobster", 5, "Count Draynor fight.", 373));
        // Stage 1 carries one Beer, int 193, which the quest-level list does not name.
        registrar.stage(14, 1,
                QuestItemRequirement.carry("Beer", 1, "For Dr Harlow.", 193));
        // Mirror of stage 1.
        registrar.objective(14, "vs-1",
                QuestItemRequirement.carry("Beer", 1, "For Dr Harlow.", 193));
        // Stage 2 makes the Stake an equip entry, where the quest-level list has it as a carry
        // entry. The garlic and hammer stay carry entries.
        registrar.stage(14, 2,
                QuestItemRequirement.carry("Garlic", 1, "Weaken the Count.", 218),
                QuestItemRequirement.equip("Stake", 1, "From Dr Harlow.", 217),
                QuestItemRequirement.carry("Hammer", 1, "Drive the stake.", 168));
        // The garlic objective holds int 218 alone, with a location hint.
        registrar.objective(14, "vs-2-garlic",
                QuestItemRequirement.carry("Garlic", 1, "Morgan's house cupboard.", 218));
        // The coffin objective repeats stage 2's three entries unchanged.
        registrar.objective(14, "vs-2-coffin",
                QuestItemRequirement.carry("Garlic", 1, "Weaken the Count.", 218),
                QuestItemRequirement.equip("Stake", 1, "From Dr Harlow.", 217),
                QuestItemRequirement.carry("Hammer", 1, "Drive the stake.", 168));
        // Same three entries again. Only the Stake hint changes, stating that the killing blow
        // must come from the stake.
        registrar.objective(14, "vs-2-count",
                QuestItemRequirement.carry("Garlic", 1, "Weaken the Count.", 218),
                QuestItemRequirement.equip("Stake", 1, "Killing blow must be the stake.", 217),
                QuestItemRequirement.carry("Hammer", 1, "Drive the stake.", 168));

        // ── 15 Witch's Potion ────────────────────────────────────────────
        registrar.quest(15,
                QuestItemRequirement.handIn("Eye of newt", 1, "Magic shop / Betty.", "Hetty", 270),
                QuestItemRequirement.handIn("Onion", 1, "Field.", "Hetty", 241),
                QuestItemRequirement.handIn("Rat's tail", 1, "Kill a rat after starting.", "Hetty", 271),
                QuestItemRequirement.handIn("Burnt meat", 1, "Cook then burn meat.", "Hetty", 134));
        // Witch's Potion stage 1 repeats the four hand-ins to Hetty, with more specific hints than
        // at quest level and the same ints 270, 241, 271 and 134.
        registrar.stage(15, 1,
                QuestItemRequirement.handIn("Eye of newt", 1, "Betty in Port Sarim.", "Hetty", 270),
                QuestItemRequirement.handIn("Onion", 1, "Field west of Lumbridge.", "Hetty", 241),
                QuestItemRequirement.handIn("Rat's tail", 1, "Kill a rat after accepting.", "Hetty", 271),
                QuestItemRequirement.handIn("Burnt meat", 1, "Cook then burn.", "Hetty", 134));
        // Same as stage 1.
        registrar.objective(15, "wp-1",
                QuestItemRequirement.handIn("Eye of newt", 1, "Betty in Port Sarim.", "Hetty", 270),
                QuestItemRequirement.handIn("Onion", 1, "Field west of Lumbridge.", "Hetty", 241),
                QuestItemRequirement.handIn("Rat's tail", 1, "Kill a rat after accepting.", "Hetty", 271),
                QuestItemRequirement.handIn("Burnt meat", 1, "Cook then burn.", "Hetty", 134));
        // The closing stage and wp-2 are empty.
        registrar.stage(15, 2, NONE);
        registrar.objective(15, "wp-2", NONE);

        // ── 16 Dragon Slayer ─────────────────────────────────────────────
        registrar.quest(16,
                QuestItemRequirement.equip("Anti-dragon shield", 1, "Duke of Lumbridge.", 420),
                QuestItemRequirement.carry("Plank", 3, "Repair Lady Lumbridge.", 410),
                QuestItemRequirement.carry("Nails", 12, "Repair Lady Lumbridge.", 419),
                QuestItemRequirement.carry("Lobster pot", 1, "Map piece.", 375),
                QuestItemRequirement.carry("Silk", 1, "Map piece.", 200),
                QuestItemRequirement.carry("Unfired bowl", 1, "Map piece.", 340),
                QuestItemRequirement.carry("Wizard's Mind Bomb", 1, "Oracle.", 268),
                QuestItemRequirement.supply("Lobster", 20, "Elvarg fight.", 373),
                QuestItemRequirement.supply("Rune plate mail body", 1, "Optional melee armour vs Elvarg.", 401));
        // Dragon Slayer stage 1 and dsl-1 hold nothing. The quest-level list carries 20 lobsters,
        // while stage 3 below supplies 15. The rune body supply appears only at quest level.
        registrar.stage(16, 1, NONE);
        registrar.objective(16, "dsl-1", NONE);
        // Stage 2 bundles the shield, 3 planks, 12 nails and a Map piece entry. The map entry has
        // count 3 and three ints, 416 to 418, one int per piece.
        registrar.stage(16, 2,
                QuestItemRequirement.equip("Anti-dragon shield", 1, "Duke Horacio.", 420),
                QuestItemRequirement.carry("Plank", 3, "Buy from general stores.", 410),
                QuestItemRequirement.carry("Nails", 12, "Smith iron nails.", 419),
                QuestItemRequirement.carry("Map piece", 3, "Melzar / Oracle / Wormbrain routes.", 416, 417, 418));
        // The maps objective repeats the three-int map entry and adds the four Oracle items from
        // the quest-level list.
        registrar.objective(16, "dsl-2-maps",
                QuestItemRequirement.carry("Map piece", 3, "Melzar / Oracle / Wormbrain.", 416, 417, 418),
                QuestItemRequirement.carry("Lobster pot", 1, "Oracle door.", 375),
                QuestItemRequirement.carry("Silk", 1, "Oracle door.", 200),
                QuestItemRequirement.carry("Unfired bowl", 1, "Oracle door.", 340),
                QuestItemRequirement.carry("Wizard's Mind Bomb", 1, "Oracle.", 268));
        // The shield objective holds the equip entry for int 420 alone.
        registrar.objective(16, "dsl-2-shield",
                QuestItemRequirement.equip("Anti-dragon shield", 1, "Duke Horacio.", 420));
        // Coins, count 2000, int 10; no stage lists this amount.
        registrar.objective(16, "dsl-2-buy",
                QuestItemRequirement.carry("Coins", 2000, "Klarense ship price.", 10));
        // The repair counts agree. Three planks are used on Ship hole, and the nails hint gives 4
        // per plank, so 3 times 4 gives the 12 nails carried. The Hammer, int 168, is named
        // neither at quest level nor in stage 2.
        registrar.objective(16, "dsl-2-repair",
                QuestItemRequirement.use("Plank", 3, "Lady Lumbridge hold.", "Ship hole", 410),
                QuestItemRequirement.carry("Nails", 12, "4 nails per plank.", 419),
                QuestItemRequirement.carry("Hammer", 1, "Nail the planks.", 168));
        // The Ned objective carries nothing.
        registrar.objective(16, "dsl-2-ned", NONE);
        // The Map entry has count 1 and four ints. It puts 415 ahead of the three piece ints used
        // in stage 2.
        registrar.objective(16, "dsl-2-sail",
                QuestItemRequirement.carry("Map", 1, "Show Ned the Crandor map.", 415, 416, 417, 418));
        // Stage 3 equips the shield and supplies 15 lobsters.
        registrar.stage(16, 3,
                QuestItemRequirement.equip("Anti-dragon shield", 1, "Required vs Elvarg.", 420),
                QuestItemRequirement.supply("Lobster", 15, "Bring plenty for Elvarg.", 373));
        // Repeats the first entry of stage 3.
        registrar.objective(16, "dsl-3-equip",
                QuestItemRequirement.equip("Anti-dragon shield", 1, "Required vs Elvarg.", 420));
        // Repeats the whole of stage 3.
        registrar.objective(16, "dsl-3-elvarg",
                QuestItemRequirement.equip("Anti-dragon shield", 1, "Required vs Elvarg.", 420),
                QuestItemRequirement.supply("Lobster", 15, "Bring plenty for Elvarg.", 373));
    }

    /**
     * Registers quests 17 to 49 in the same pattern as installFree. Some quests register only
     * stages, some only objectives, and some register objectives before the stage whose number
     * they carry. Two blocks build a local int array that several entries pass along.
     */
    private static void installMembers(QuestItemChecklist.Registrar registrar) {
        // ── 17 The Witch's House ─────────────────────────────────────────
        registrar.quest(17,
                QuestItemRequirement.carry("Cheese", 1, "Lure the mouse.", 319));
        // Stage 1 is empty, and stage 0 is not registered for quest 17.
        registrar.stage(17, 1, NONE);
        // Stage 2 uses the Cheese, int 319, on the Mouse hole target.
        registrar.stage(17, 2,
                QuestItemRequirement.use("Cheese", 1, "Kitchen.", "Mouse hole", 319));
        // Stage 3 supplies the rune scimitar, int 398. Of the three objectives that follow, only
        // the experiment one repeats it.
        registrar.stage(17, 3,
                QuestItemRequirement.supply("Rune scimitar", 1, "Experiment fight.", 398));
        // The ball objective is empty; the Ball itself appears in wh-3-boy.
        registrar.objective(17, "wh-3-ball", NONE);
        // Same supply entry as stage 3.
        registrar.objective(17, "wh-3-experiment",
                QuestItemRequirement.supply("Rune scimitar", 1, "Experiment fight.", 398));
        // The Ball, int 539, goes to the Boy; the quest-level list does not name it.
        registrar.objective(17, "wh-3-boy",
                QuestItemRequirement.handIn("Ball", 1, "From the shed.", "Boy", 539));

        // ── 18 Lost City ─────────────────────────────────────────────────
        registrar.quest(18,
                QuestItemRequirement.carry("Dramen staff", 1, "Fletch Dramen branch.", 509));
        // Lost City stages 1 to 3 and their objectives are empty. The objective under stage 3 ends
        // in spirit rather than a bare number.
        registrar.stage(18, 1, NONE);
        registrar.objective(18, "lc-1", NONE);
        registrar.stage(18, 2, NONE);
        registrar.objective(18, "lc-2", NONE);
        registrar.stage(18, 3, NONE);
        registrar.objective(18, "lc-3-spirit", NONE);
        // Stage 4 lists the branch, the knife and the staff. The staff is an equip entry here,
        // while the quest-level list has it as a carry entry.
        registrar.stage(18, 4,
                QuestItemRequirement.carry("Dramen branch", 1, "Chop Dramen tree.", 510),
                QuestItemRequirement.carry("Knife", 1, "Carve the branch.", 13),
                QuestItemRequirement.equip("Dramen staff", 1, "Enter the shed.", 509));
        // The branch objective carries int 510 alone.
        registrar.objective(18, "lc-4-branch",
                QuestItemRequirement.carry("Dramen branch", 1, "Chop Dramen tree after Tree Spirit.", 510));
        // The carve objective carries the branch and the knife. The number inside the knife hint
        // is plain text and is passed as part of the string.
        registrar.objective(18, "lc-4-carve",
                QuestItemRequirement.carry("Dramen branch", 1, "Use knife on branch.", 510),
                QuestItemRequirement.carry("Knife", 1, "Crafting 31.", 13));
        // The equip and shed objectives hold the same staff equip entry with different hints.
        registrar.objective(18, "lc-4-equip",
                QuestItemRequirement.equip("Dramen staff", 1, "Wear before the shed.", 509));
        registrar.objective(18, "lc-4-shed",
                QuestItemRequirement.equip("Dramen staff", 1, "Enter the shed.", 509));

        // ── 19 Heroes' Quest ─────────────────────────────────────────────
        registrar.quest(19,
                QuestItemRequirement.handIn("Master thief armband", 1, "Thieving trial.", "Achetties", 586),
                QuestItemRequirement.handIn("Cooked lava eel", 1, "Fishing trial.", "Achetties", 590),
                QuestItemRequirement.handIn("Firebird feather", 1, "Ice gloves route.", "Achetties", 557));
        // Heroes' Quest stage 1 carries the three trophies plus Ice gloves equipped (int 556). It
        // is followed by four objectives suffixed armband, eel, feather and achetties, and stage 2
        // repeats the same four suffixes.
        registrar.stage(19, 1,
                QuestItemRequirement.carry("Master thief armband", 1, "Opposite-gang thieves.", 586),
                QuestItemRequirement.carry("Cooked lava eel", 1, "Lava eel fishing.", 590),
                QuestItemRequirement.carry("Firebird feather", 1, "Ice gloves on Entrana.", 557),
                QuestItemRequirement.equip("Ice gloves", 1, "Pluck Firebird safely.", 556));
        // Armband, int 586, carried.
        registrar.objective(19, "hq-1-armband",
                QuestItemRequirement.carry("Master thief armband", 1, "Opposite-gang thieves.", 586));
        // The stage 1 eel objective carries both cooked (int 590) and raw (int 591) eel. The stage
        // 2 version lists only the cooked eel.
        registrar.objective(19, "hq-1-eel",
                QuestItemRequirement.carry("Cooked lava eel", 1, "Cook raw lava eel.", 590),
                QuestItemRequirement.carry("Raw lava eel", 1, "Fish in lava.", 591));
        // The feather objective pairs the gloves equip entry with the feather carry entry.
        registrar.objective(19, "hq-1-feather",
                QuestItemRequirement.equip("Ice gloves", 1, "Pluck Firebird safely.", 556),
                QuestItemRequirement.carry("Firebird feather", 1, "Whole red feather.", 557));
        // The hand-in objective moves all three trophies to Achetties with the same ints.
        registrar.objective(19, "hq-1-achetties",
                QuestItemRequirement.handIn("Master thief armband", 1, "Trial trophy.", "Achetties", 586),
                QuestItemRequirement.handIn("Cooked lava eel", 1, "Trial trophy.", "Achetties", 590),
                QuestItemRequirement.handIn("Firebird feather", 1, "Trial trophy.", "Achetties", 557));
        // Stage 2 repeats stage 1 without the Ice gloves entry, although hq-2-feather below still
        // lists them.
        registrar.stage(19, 2,
                QuestItemRequirement.carry("Master thief armband", 1, "Opposite-gang thieves.", 586),
                QuestItemRequirement.carry("Cooked lava eel", 1, "Lava eel fishing.", 590),
                QuestItemRequirement.carry("Firebird feather", 1, "Ice gloves on Entrana.", 557));
        registrar.objective(19, "hq-2-armband",
                QuestItemRequirement.carry("Master thief armband", 1, "Opposite-gang thieves.", 586));
        // Cooked eel only, with no raw entry, unlike hq-1-eel.
        registrar.objective(19, "hq-2-eel",
                QuestItemRequirement.carry("Cooked lava eel", 1, "Cook raw lava eel.", 590));
        // Same two entries as hq-1-feather.
        registrar.objective(19, "hq-2-feather",
                QuestItemRequirement.equip("Ice gloves", 1, "Pluck Firebird safely.", 556),
                QuestItemRequirement.carry("Firebird feather", 1, "Whole red feather.", 557));
        // Same as hq-1-achetties.
        registrar.objective(19, "hq-2-achetties",
                QuestItemRequirement.handIn("Master thief armband", 1, "Trial trophy.", "Achetties", 586),
                QuestItemRequirement.handIn("Cooked lava eel", 1, "Trial trophy.", "Achetties", 590),
                QuestItemRequirement.handIn("Firebird feather", 1, "Trial trophy.", "Achetties", 557));

        // ── 20 Druidic Ritual ────────────────────────────────────────────
        registrar.quest(20,
                QuestItemRequirement.handIn("Enchanted chicken meat", 1, "Sanfew.", "Cauldron", 508),
                QuestItemRequirement.handIn("Enchanted beef", 1, "Sanfew.", "Cauldron", 507),
                QuestItemRequirement.handIn("Enchanted rat meat", 1, "Sanfew.", "Cauldron", 506),
                QuestItemRequirement.handIn("Enchanted bear meat", 1, "Sanfew.", "Cauldron", 505));
        // Druidic Ritual stage 1 and dr-1 are empty.
        registrar.stage(20, 1, NONE);
        registrar.objective(20, "dr-1", NONE);
        // Stage 2 carries four raw meats with ints 133, 504, 503 and 502, while the quest-level
        // hand-ins use 508, 507, 506 and 505. Except for chicken, each enchanted int is its raw
        // int plus 3, so beef goes from 504 to 507.
        registrar.stage(20, 2,
                QuestItemRequirement.carry("Raw chicken", 1, "Before enchanting.", 133),
                QuestItemRequirement.carry("Raw beef", 1, "Before enchanting.", 504),
                QuestItemRequirement.carry("Raw rat meat", 1, "Before enchanting.", 503),
                QuestItemRequirement.carry("Raw bear meat", 1, "Before enchanting.", 502));
        // The cauldron objective repeats the four carry entries with a cauldron hint.
        registrar.objective(20, "dr-2-cauldron",
                QuestItemRequirement.carry("Raw chicken", 1, "Dip in Cauldron of Thunder.", 133),
                QuestItemRequirement.carry("Raw beef", 1, "Dip in Cauldron of Thunder.", 504),
                QuestItemRequirement.carry("Raw rat meat", 1, "Dip in Cauldron of Thunder.", 503),
                QuestItemRequirement.carry("Raw bear meat", 1, "Dip in Cauldron of Thunder.", 502));
        // Here the recipient string is Sanfew, where the quest-level entries name Cauldron; the
        // ints are unchanged.
        registrar.objective(20, "dr-2-sanfew",
                QuestItemRequirement.handIn("Enchanted chicken meat", 1, "Cauldron.", "Sanfew", 508),
                QuestItemRequirement.handIn("Enchanted beef", 1, "Cauldron.", "Sanfew", 507),
                QuestItemRequirement.handIn("Enchanted rat meat", 1, "Cauldron.", "Sanfew", 506),
                QuestItemRequirement.handIn("Enchanted bear meat", 1, "Cauldron.", "Sanfew", 505));
        // The closing stage and dr-3 are empty.
        registrar.stage(20, 3, NONE);
        registrar.objective(20, "dr-3", NONE);

        // ── 21 Merlin's Crystal ──────────────────────────────────────────
        registrar.quest(21,
                QuestItemRequirement.carry("Bat bones", 1, "Excalibur ritual.", 604),
                QuestItemRequirement.equip("Excalibur", 1, "Lady of the Lake.", 606),
                QuestItemRequirement.carry("Lit black candle", 1, "Keep Le Fay.", 602));
        // Merlin's Crystal stages 1 and 2 and their mc- objectives are empty.
        registrar.stage(21, 1, NONE);
        registrar.objective(21, "mc-1", NONE);
        registrar.stage(21, 2, NONE);
        registrar.objective(21, "mc-2", NONE);
        // Stage 3 lists Excalibur equipped, the lit candle and the bat bones. Two objectives below
        // split this list.
        registrar.stage(21, 3,
                QuestItemRequirement.equip("Excalibur", 1, "Lady of the Lake.", 606),
                QuestItemRequirement.carry("Lit black candle", 1, "Black candle + tinderbox.", 602),
                QuestItemRequirement.carry("Bat bones", 1, "Kill a bat.", 604));
        // Excalibur, int 606, as an equip entry with a purity-test hint.
        registrar.objective(21, "mc-3-excalibur",
                QuestItemRequirement.equip("Excalibur", 1, "Lady of the Lake purity test.", 606));
        // The ritual objective carries the candle and turns the bones into a use entry with target
        // Camelot pentagram.
        registrar.objective(21, "mc-3-ritual",
                QuestItemRequirement.carry("Lit black candle", 1, "Black candle + tinderbox.", 602),
                QuestItemRequirement.use("Bat bones", 1, "Kill a bat.", "Camelot pentagram", 604));
        // Stage 4 uses Excalibur on Merlin's crystal. It is a use entry here, while stage 3 and
        // the quest list have it as an equip entry.
        registrar.stage(21, 4,
                QuestItemRequirement.use("Excalibur", 1, "Lady of the Lake.", "Merlin's crystal", 606));
        // Mirror of stage 4.
        registrar.objective(21, "mc-4",
                QuestItemRequirement.use("Excalibur", 1, "Lady of the Lake.", "Merlin's crystal", 606));
        // The closing stage and mc-5 are empty.
        registrar.stage(21, 5, NONE);
        registrar.objective(21, "mc-5", NONE);

        // ── 22 Scorpion Catcher ──────────────────────────────────────────
        int[] cageIds = {678, 679, 680, 681, 686, 687, 688, 689};
        // Scorpion Catcher passes the local array cageIds, eight ints, to seven entries, so all of
        // them carry the same list. Only the full-cage hand-in at the end has a single int, 681,
        // which is also one of the eight.
        registrar.quest(22,
                QuestItemRequirement.carry("Scorpion cage", 1, "From Thormac.", cageIds));
        // Stage 1 and sc-1 carry the cage with the shared int list.
        registrar.stage(22, 1,
                QuestItemRequirement.carry("Scorpion cage", 1, "Thormac.", cageIds));
        registrar.objective(22, "sc-1",
                QuestItemRequirement.carry("Scorpion cage", 1, "From Thormac.", cageIds));
        // Stage 2 repeats the carry entry; the three objectives below turn it into use entries.
        registrar.stage(22, 2,
                QuestItemRequirement.carry("Scorpion cage", 1, "Capture Kharid scorpions.", cageIds));
        // Three use entries with target Kharid scorpion that differ only in their location hint.
        registrar.objective(22, "sc-2-tav",
                QuestItemRequirement.use("Scorpion cage", 1, "Taverley Dungeon.", "Kharid scorpion", cageIds));
        registrar.objective(22, "sc-2-barb",
                QuestItemRequirement.use("Scorpion cage", 1, "Barbarian Outpost.", "Kharid scorpion", cageIds));
        registrar.objective(22, "sc-2-monk",
                QuestItemRequirement.use("Scorpion cage", 1, "Monastery upstairs.", "Kharid scorpion", cageIds));
        // The full cage goes to Thormac as a single-int hand-in; this entry is not in the
        // quest-level list.
        registrar.objective(22, "sc-2-thormac",
                QuestItemRequirement.handIn("Full scorpion cage", 1, "All three caught.", "Thormac", 681));

        // ── 23 Family Crest ──────────────────────────────────────────────
        registrar.quest(23,
                QuestItemRequirement.handIn("Cooked swordfish", 1, "Caleb salad.", "Caleb", 370),
                QuestItemRequirement.handIn("Cooked salmon", 1, "Caleb salad.", "Caleb", 357),
                QuestItemRequirement.handIn("Cooked tuna", 1, "Caleb salad.", "Caleb", 367),
                QuestItemRequirement.handIn("Cooked bass", 1, "Caleb salad.", "Caleb", 555),
                QuestItemRequirement.handIn("Cooked shrimp", 1, "Caleb salad.", "Caleb", 350),
                QuestItemRequirement.handIn("Ruby ring (perfect)", 1, "Perfect gold.", "Avan", 692),
                QuestItemRequirement.handIn("Ruby necklace (perfect)", 1, "Perfect gold.", "Avan", 693),
                QuestItemRequirement.use("Antipoison", 1, "Cure Johnathon.", "Johnathon", 571),
                QuestItemRequirement.supply("Death rune", 40, "Chronozon elemental Blast spells.", 38));
        // Family Crest stages 1, 3, 4 and 5 are empty. The only objectives, fc-chronozon and
        // fc-dimintheis, come after all the stages.
        registrar.stage(23, 1, NONE);
        // Stage 2 repeats the five cooked-fish hand-ins to Caleb, with a shorter hint.
        registrar.stage(23, 2,
                QuestItemRequirement.handIn("Cooked swordfish", 1, "Fish salad.", "Caleb", 370),
                QuestItemRequirement.handIn("Cooked salmon", 1, "Fish salad.", "Caleb", 357),
                QuestItemRequirement.handIn("Cooked tuna", 1, "Fish salad.", "Caleb", 367),
                QuestItemRequirement.handIn("Cooked bass", 1, "Fish salad.", "Caleb", 555),
                QuestItemRequirement.handIn("Cooked shrimp", 1, "Fish salad.", "Caleb", 350));
        // Stages 3, 4 and 5 hold nothing.
        registrar.stage(23, 3, NONE);
        registrar.stage(23, 4, NONE);
        registrar.stage(23, 5, NONE);
        // Stage 6 hands the ring and the necklace to Avan, ints 692 and 693.
        registrar.stage(23, 6,
                QuestItemRequirement.handIn("Ruby ring (perfect)", 1, "Perfect gold jewelry.", "Avan", 692),
                QuestItemRequirement.handIn("Ruby necklace (perfect)", 1, "Perfect gold jewelry.", "Avan", 693));
        // Stage 7 names Antipoison potion with four ints, 571, 566, 567 and 568. The quest-level
        // entry, named Antipoison, has only 571.
        registrar.stage(23, 7,
                QuestItemRequirement.use("Antipoison potion", 1, "Any antipoison.", "Johnathon", 571, 566, 567, 568));
        // Stage 8 hands in the Family crest, int 694, which the quest-level list does not name.
        registrar.stage(23, 8,
                QuestItemRequirement.handIn("Family crest", 1, "Combine three fragments.", "Dimintheis", 694));
        // The 40 Death runes, int 38, are repeated only in this objective; no stage supplies them.
        registrar.objective(23, "fc-chronozon",
                QuestItemRequirement.supply("Death rune", 40, "Elemental Blast finishers on Chronozon.", 38));
        // Mirror of stage 8.
        registrar.objective(23, "fc-dimintheis",
                QuestItemRequirement.handIn("Family crest", 1, "Combine three fragments.", "Dimintheis", 694));

        // ── 24 Tribal Totem ──────────────────────────────────────────────
        registrar.quest(24,
                QuestItemRequirement.carry("Tribal totem", 1, "Handelmort chest.", 705));
        // Tribal Totem stage 1 uses the Address label, int 704, on the Teleport-block crate
        // target; the label is not in the quest-level list.
        registrar.stage(24, 1,
                QuestItemRequirement.use("Address label", 1, "RPDT crate 328.", "Teleport-block crate", 704));
        // The first and last stage 1 objectives are empty; the label pickup and apply steps sit
        // between them.
        registrar.objective(24, "tt-1-horacio", NONE);
        // The label as a carry entry, the pickup before the use.
        registrar.objective(24, "tt-1-label",
                QuestItemRequirement.carry("Address label", 1, "Search RPDT Handelmort crate 329.", 704));
        // Same use entry as stage 1.
        registrar.objective(24, "tt-1-apply",
                QuestItemRequirement.use("Address label", 1, "Stick on crate 328.", "Teleport-block crate", 704));
        registrar.objective(24, "tt-1-rpdt", NONE);
        // Stage 2 hands the totem to Kangai Mau; the quest-level entry for int 705 is a carry
        // entry.
        registrar.stage(24, 2,
                QuestItemRequirement.handIn("Tribal totem", 1, "Mansion chest.", "Kangai Mau", 705));
        // Carry entry for the totem, before the hand-in.
        registrar.objective(24, "tt-2-chest",
                QuestItemRequirement.carry("Tribal totem", 1, "Handelmort upstairs chest.", 705));
        // Mirror of stage 2.
        registrar.objective(24, "tt-2-kangai",
                QuestItemRequirement.handIn("Tribal totem", 1, "Mansion chest.", "Kangai Mau", 705));

        // ── 25 Fishing Contest ───────────────────────────────────────────
        registrar.quest(25,
                QuestItemRequirement.carry("Fishing contest pass", 1, "From Vestri.", 719),
                QuestItemRequirement.carry("Red vine worms", 1, "McGrubor's Wood.", 715),
                QuestItemRequirement.carry("Garlic", 1, "Pipe sabotage.", 218),
                QuestItemRequirement.carry("Fishing rod", 1, "Champion spot.", 377));
        // Stage 0 is registered explicitly here with an empty list, and so is its start objective.
        registrar.stage(25, 0, NONE);
        registrar.objective(25, "fish-vestri-start", NONE);
        // Stage 1 names the pass Fishing competition pass with int 719, while the quest-level
        // entry uses another name for the same int.
        registrar.stage(25, 1,
                QuestItemRequirement.carry("Fishing competition pass", 1, "From Vestri.", 719));
        // The pass objective is empty; the pass itself first appears under fish-jack.
        registrar.objective(25, "fish-vestri-pass", NONE);
        // Same carry entry as stage 1.
        registrar.objective(25, "fish-jack",
                QuestItemRequirement.carry("Fishing competition pass", 1, "From Vestri.", 719));
        // Stage 2 uses the spade on Red vines and the garlic on the Pipe, carries the worms and
        // rod, and hands the carp (int 717) to Bonzo. The carp is not in the quest-level list.
        registrar.stage(25, 2,
                QuestItemRequirement.use("Spade", 1, "McGrubor's Wood.", "Red vines", 211),
                QuestItemRequirement.use("Garlic", 1, "Sin Seer pipe.", "Pipe", 218),
                QuestItemRequirement.carry("Red vine worms", 1, "Bait.", 715),
                QuestItemRequirement.carry("Fishing rod", 1, "Champion spot.", 377),
                QuestItemRequirement.handIn("Raw giant carp", 1, "Catch at the vacated spot.", "Bonzo", 717));
        // Repeats stage 2 exactly.
        registrar.objective(25, "fish-contest",
                QuestItemRequirement.use("Spade", 1, "McGrubor's Wood.", "Red vines", 211),
                QuestItemRequirement.use("Garlic", 1, "Sin Seer pipe.", "Pipe", 218),
                QuestItemRequirement.carry("Red vine worms", 1, "Bait.", 715),
                QuestItemRequirement.carry("Fishing rod", 1, "Champion spot.", 377),
                QuestItemRequirement.handIn("Raw giant carp", 1, "Catch at the vacated spot.", "Bonzo", 717));
        // Stage 3 hands the trophy, int 720, to Vestri.
        registrar.stage(25, 3,
                QuestItemRequirement.handIn("Hemenster fishing trophy", 1, "From Bonzo.", "Vestri", 720));
        // Mirror of stage 3.
        registrar.objective(25, "fish-vestri-trophy",
                QuestItemRequirement.handIn("Hemenster fishing trophy", 1, "From Bonzo.", "Vestri", 720));

        // ── 26 Monk's Friend ─────────────────────────────────────────────
        registrar.quest(26,
                QuestItemRequirement.handIn("Child's blanket", 1, "Thieves' cave.", "Omad", 716),
                QuestItemRequirement.use("Bucket of water", 1, "Sober Cedric.", "Brother Cedric", 50),
                QuestItemRequirement.handIn("Logs", 1, "Fix Cedric's cart.", "Brother Cedric", 14));
        // Monk's Friend registers objectives only and no stage calls, so quest 26 has entries only
        // under string keys.
        registrar.objective(26, "monk-blanket",
                QuestItemRequirement.handIn("Child's blanket", 1, "Thieves' cave under stones.", "Omad", 716));
        // These two keys and the finishing one carry nothing.
        registrar.objective(26, "monk-find-cedric", NONE);
        registrar.objective(26, "monk-cedric-drunk", NONE);
        // Bucket of water, int 50, used on Brother Cedric, matching the quest-level entry.
        registrar.objective(26, "monk-cedric-water",
                QuestItemRequirement.use("Bucket of water", 1, "Fill from a water source.", "Brother Cedric", 50));
        // Logs, int 14, as a hand-in to the same recipient.
        registrar.objective(26, "monk-cedric-logs",
                QuestItemRequirement.handIn("Logs", 1, "Chop nearby trees.", "Brother Cedric", 14));
        registrar.objective(26, "monk-omad-finish", NONE);

        // ── 27 Temple Of Ikov ────────────────────────────────────────────
        registrar.quest(27,
                QuestItemRequirement.equip("Boots of lightness", 1, "Temple basement.", 722),
                QuestItemRequirement.carry("Yew or Magic bow", 1, "Lesarkus.", 654, 655, 656, 657),
                QuestItemRequirement.carry("Ice arrows", 1, "Lesarkus.", 723));
        // Temple of Ikov stage 1 equips the boots, int 722. Stage 1's items are spread over the
        // objectives that follow.
        registrar.stage(27, 1,
                QuestItemRequirement.equip("Boots of lightness", 1, "Weight.", 722));
        registrar.objective(27, "ti-start", NONE);
        // This objective lists Ice arrows with count 20, where the quest-level count is 1. The bow
        // entry keeps the four ints 654 to 657.
        registrar.objective(27, "ti-lesarkus",
                QuestItemRequirement.equip("Boots of lightness", 1, "Weight.", 722),
                QuestItemRequirement.carry("Yew or Magic bow", 1, "Lesarkus.", 654, 655, 656, 657),
                QuestItemRequirement.carry("Ice arrows", 20, "Ice chamber.", 723));
        // The guardian objective carries nothing.
        registrar.objective(27, "ti-guardian", NONE);
        // This key does not share the ti- prefix. It hands the Staff of Armadyl, int 725, to
        // Lucien; the staff is not in the quest-level list.
        registrar.objective(27, "ikov-lucien-ending",
                QuestItemRequirement.handIn("Staff of Armadyl", 1, "Temple chamber.", "Lucien", 725));
        // Stage 2 equips the pendant, int 726.
        registrar.stage(27, 2,
                QuestItemRequirement.equip("Pendant of Armadyl", 1, "From the Guardians.", 726));
        // Mirror of stage 2.
        registrar.objective(27, "ti-lucien",
                QuestItemRequirement.equip("Pendant of Armadyl", 1, "From the Guardians.", 726));

        // ── 28 Clock Tower ───────────────────────────────────────────────
        registrar.quest(28,
                QuestItemRequirement.carry("Purple cog", 1, "Dungeon.", 730),
                QuestItemRequirement.carry("Black cog", 1, "Cool with ice gloves/water.", 728),
                QuestItemRequirement.carry("Blue cog", 1, "Rat dungeon.", 727),
                QuestItemRequirement.carry("Red cog", 1, "Ogre room.", 729));
        // Clock Tower registers objectives only. The four cog keys name a colour and a place from
        // 1st to 4th, and they are registered in that order.
        registrar.objective(28, "clock-start", NONE);
        // Purple cog, int 730, used on the matching spindle target.
        registrar.objective(28, "clock-purple-1st",
                QuestItemRequirement.use("Purple cog", 1, "Dungeon.", "Purple spindle", 730));
        // Black cog, int 728, whose hint asks for cooling first.
        registrar.objective(28, "clock-black-2nd",
                QuestItemRequirement.use("Black cog", 1, "Cool first.", "Black spindle", 728));
        // Blue cog, int 727.
        registrar.objective(28, "clock-blue-3rd",
                QuestItemRequirement.use("Blue cog", 1, "Rat dungeon.", "Blue spindle", 727));
        // Red cog, int 729.
        registrar.objective(28, "clock-red-4th",
                QuestItemRequirement.use("Red cog", 1, "Ogre room.", "Red spindle", 729));
        // The finishing objective carries nothing.
        registrar.objective(28, "clock-kojo-finish", NONE);

        // ── 29 Holy Grail ────────────────────────────────────────────────
        registrar.quest(29,
                QuestItemRequirement.carry("Magic whistle", 1, "Sir Galahad.", 738),
                QuestItemRequirement.equip("Excalibur", 1, "Black Knight Titan.", 606),
                QuestItemRequirement.handIn("Holy grail", 1, "Fisher Castle.", "King Arthur", 746));
        // Holy Grail stages 1 and 2 and their hg- objectives are empty.
        registrar.stage(29, 1, NONE);
        registrar.objective(29, "hg-1", NONE);
        registrar.stage(29, 2, NONE);
        registrar.objective(29, "hg-2", NONE);
        // Stage 3 uses the whistle on Tor trees and equips Excalibur, int 606.
        registrar.stage(29, 3,
                QuestItemRequirement.use("Magic whistle", 1, "Galahad house.", "Tor trees", 738),
                QuestItemRequirement.equip("Excalibur", 1, "Titan.", 606));
        // The whistle as a carry entry, before its use.
        registrar.objective(29, "hg-3-whistle",
                QuestItemRequirement.carry("Magic whistle", 1, "Galahad napkin then house door.", 738));
        // The same pair as stage 3 with different hints.
        registrar.objective(29, "hg-3-titan",
                QuestItemRequirement.use("Magic whistle", 1, "Galahad.", "Tor trees", 738),
                QuestItemRequirement.equip("Excalibur", 1, "Lady of the Lake.", 606));
        // The fisher objective carries nothing.
        registrar.objective(29, "hg-3-fisher", NONE);
        // Stage 4 carries the whistle, with a hint about giving one away, and uses the golden
        // feather (int 745) on the sack. The feather is not in the quest-level list.
        registrar.stage(29, 4,
                QuestItemRequirement.carry("Magic whistle", 1, "Give one to Percival.", 738),
                QuestItemRequirement.use("Magic golden feather", 1, "Merlin.", "Goblin Village sack", 745));
        // Mirror of stage 4.
        registrar.objective(29, "hg-4",
                QuestItemRequirement.carry("Magic whistle", 1, "Give one to Percival.", 738),
                QuestItemRequirement.use("Magic golden feather", 1, "Merlin.", "Goblin Village sack", 745));
        // Stage 5 hands the grail, int 746, to King Arthur.
        registrar.stage(29, 5,
                QuestItemRequirement.handIn("Holy grail", 1, "Restored Fisher Castle.", "King Arthur", 746));
        // Carry entry before the hand-in.
        registrar.objective(29, "hg-5-grail",
                QuestItemRequirement.carry("Holy grail", 1, "Top floor of restored castle.", 746));
        // Mirror of stage 5.
        registrar.objective(29, "hg-5-arthur",
                QuestItemRequirement.handIn("Holy grail", 1, "Restored Fisher Castle.", "King Arthur", 746));

        // ── 30 Fight Arena ───────────────────────────────────────────────
        registrar.quest(30,
                QuestItemRequirement.equip("Khazard helmet", 1, "Port Khazard armour shop / chest.", 733),
                QuestItemRequirement.equip("Khazard chainmail", 1, "Port Khazard armour shop / chest.", 734),
                QuestItemRequirement.carry("Khali brew", 1, "Bartender — bribe the cell guard.", 735),
                QuestItemRequirement.carry("Khazard cell keys", 1, "From the sleeping guard.", 736),
                QuestItemRequirement.supply("Rune scimitar", 1, "Arena fights.", 398));
        // Fight Arena stage 1 and fa-1 are empty. The fa-2 objectives are registered even though
        // no stage 2 call exists for quest 30.
        registrar.stage(30, 1, NONE);
        registrar.objective(30, "fa-1", NONE);
        // The cell objective lists the armour as equip entries and the brew as a carry entry, and
        // turns the cell keys into a use on Jeremy's cell.
        registrar.objective(30, "fa-2-jeremy",
                QuestItemRequirement.equip("Khazard helmet", 1, "Wear to enter the prison.", 733),
                QuestItemRequirement.equip("Khazard chainmail", 1, "Wear to enter the prison.", 734),
                QuestItemRequirement.carry("Khali brew", 1, "Bribe the bored cell guard.", 735),
                QuestItemRequirement.use("Khazard cell keys", 1, "From the sleeping guard.", "Jeremy's cell", 736));
        // Seven fight objectives in a row, all empty.
        registrar.objective(30, "fa-2-ogre", NONE);
        registrar.objective(30, "fa-2-general", NONE);
        registrar.objective(30, "fa-2-hengrad", NONE);
        registrar.objective(30, "fa-2-scorpion", NONE);
        registrar.objective(30, "fa-2-bouncer", NONE);
        registrar.objective(30, "fa-2-general-opt", NONE);
        registrar.objective(30, "fa-2-servil", NONE);
        // fa-3 is registered before stage 3.
        registrar.objective(30, "fa-3", NONE);
        // Stage 3 supplies the rune scimitar, int 398, as at quest level.
        registrar.stage(30, 3,
                QuestItemRequirement.supply("Rune scimitar", 1, "Arena fights.", 398));
        // The closing stage is empty.
        registrar.stage(30, 4, NONE);

        // ── 31 Tree Gnome Village ────────────────────────────────────────
        registrar.quest(31,
                QuestItemRequirement.carry("Orb of protection", 1, "Stronghold chest.", 740),
                QuestItemRequirement.handIn("Orbs of protection", 1, "Warlord.", "King Bolren", 741));
        // Tree Gnome Village stage 1 and tgv-1 are empty.
        registrar.stage(31, 1, NONE);
        registrar.objective(31, "tgv-1", NONE);
        // Stage 2 hands 6 Logs, int 14, to Commander Montai; the logs are not in the quest-level
        // list.
        registrar.stage(31, 2,
                QuestItemRequirement.handIn("Logs", 6, "Chop trees.", "Commander Montai", 14));
        // Mirror of stage 2.
        registrar.objective(31, "tgv-2",
                QuestItemRequirement.handIn("Logs", 6, "Chop trees.", "Commander Montai", 14));
        // Stages 3 and 4 and their objectives are empty.
        registrar.stage(31, 3, NONE);
        registrar.objective(31, "tgv-3", NONE);
        registrar.stage(31, 4, NONE);
        registrar.objective(31, "tgv-4", NONE);
        // Stage 5 hands the single orb, int 740, to King Bolren; the quest-level entry for 740 is
        // a carry entry.
        registrar.stage(31, 5,
                QuestItemRequirement.handIn("Orb of protection", 1, "Stronghold chest.", "King Bolren", 740));
        // Carry entry for the orb, before the hand-in.
        registrar.objective(31, "tgv-5-chest",
                QuestItemRequirement.carry("Orb of protection", 1, "Search upstairs chest.", 740));
        // Mirror of stage 5.
        registrar.objective(31, "tgv-5-bolren",
                QuestItemRequirement.handIn("Orb of protection", 1, "Stronghold chest.", "King Bolren", 740));
        // Stage 6 uses a different item, Orbs of protection with int 741, distinct from the single
        // orb's 740.
        registrar.stage(31, 6,
                QuestItemRequirement.handIn("Orbs of protection", 1, "Khazard Warlord.", "King Bolren", 741));
        // Carry entry for int 741.
        registrar.objective(31, "tgv-6-warlord",
                QuestItemRequirement.carry("Orbs of protection", 1, "Defeat Khazard Warlord.", 741));
        // Mirror of stage 6.
        registrar.objective(31, "tgv-6-bolren",
                QuestItemRequirement.handIn("Orbs of protection", 1, "Khazard Warlord.", "King Bolren", 741));

        // ── 32 Hazeel Cult ───────────────────────────────────────────────
        registrar.quest(32,
                QuestItemRequirement.carry("Mark of Hazeel", 1, "Cult or Carnillean path.", 753));
        // Hazeel Cult stages 1 and 2 and their objectives are empty.
        registrar.stage(32, 1, NONE);
        registrar.objective(32, "hz-1", NONE);
        registrar.stage(32, 2, NONE);
        registrar.objective(32, "hz-2", NONE);
        // Stage 3 itself is empty, but its two objectives, suffixed good and evil, carry items.
        registrar.stage(32, 3, NONE);
        // The good branch carries the armour, int 755.
        registrar.objective(32, "hz-3-good",
                QuestItemRequirement.carry("Carnillean armour", 1, "Defeat Alomone.", 755));
        // The evil branch uses Poison, int 177, on the Carnillean range target.
        registrar.objective(32, "hz-3-evil",
                QuestItemRequirement.use("Poison", 1, "From Clivet.", "Carnillean range", 177));
        // Stage 4 is empty as well, and its objectives split the same way.
        registrar.stage(32, 4, NONE);
        // The armour, int 755, as a hand-in.
        registrar.objective(32, "hz-4-good",
                QuestItemRequirement.handIn("Carnillean armour", 1, "Alomone.", "Ceril Carnillean", 755));
        // The mark, int 753, the quest-level item, carried on the evil branch.
        registrar.objective(32, "hz-4-evil",
                QuestItemRequirement.carry("Mark of Hazeel", 1, "From Clivet after poisoning.", 753));
        // Stage 5 and its good objective are empty. The key and script objectives carry the items.
        registrar.stage(32, 5, NONE);
        registrar.objective(32, "hz-5-good", NONE);
        // The key, int 756, carried.
        registrar.objective(32, "hz-5-key",
                QuestItemRequirement.carry("Carnillean key", 1, "Basement crate.", 756));
        // The same key is then used on the Secret chest, and the script (int 747) is carried out.
        registrar.objective(32, "hz-5-script",
                QuestItemRequirement.use("Carnillean key", 1, "Basement crate.", "Secret chest", 756),
                QuestItemRequirement.carry("Script of Hazeel", 1, "Secret chest.", 747));
        // Stage 6 hands the script to Alomone.
        registrar.stage(32, 6,
                QuestItemRequirement.handIn("Script of Hazeel", 1, "Secret chest.", "Alomone", 747));
        // Mirror of stage 6.
        registrar.objective(32, "hz-6",
                QuestItemRequirement.handIn("Script of Hazeel", 1, "Secret chest.", "Alomone", 747));

        // ── 33 Sheep Herder ──────────────────────────────────────────────
        int[] remains = {758, 762, 763, 764};
        // Sheep Herder's local array remains holds four ints and is passed to three entries: this
        // carry entry, the stage 2 use and the sh-2-burn use.
        registrar.quest(33,
                QuestItemRequirement.equip("Protective jacket", 1, "From Doctor Orbon.", 760),
                QuestItemRequirement.equip("Protective trousers", 1, "From Doctor Orbon.", 761),
                QuestItemRequirement.carry("Cattle prod", 1, "Herd sheep.", 757),
                QuestItemRequirement.carry("Poisoned sheep remains", 1, "Burn in incinerator.", remains));
        // Stage 1 carries 100 Coins, int 10, which the quest-level list does not name.
        registrar.stage(33, 1,
                QuestItemRequirement.carry("Coins", 100, "Doctor Orbon suit.", 10));
        // Mirror of stage 1 with a longer hint.
        registrar.objective(33, "sh-1",
                QuestItemRequirement.carry("Coins", 100, "Buy Orbon's protective suit.", 10));
        // Stage 2 equips the suit, uses the prod on Plague sheep and uses the remains on
        // Incinerator; the two objectives below split this list.
        registrar.stage(33, 2,
                QuestItemRequirement.equip("Protective jacket", 1, "Doctor Orbon.", 760),
                QuestItemRequirement.equip("Protective trousers", 1, "Doctor Orbon.", 761),
                QuestItemRequirement.use("Cattle prod", 1, "Barn near Brumty.", "Plague sheep", 757),
                QuestItemRequirement.use("Poisoned sheep remains", 1, "Each colour.", "Incinerator", remains));
        // The first three entries of stage 2.
        registrar.objective(33, "sh-2-herd",
                QuestItemRequirement.equip("Protective jacket", 1, "Doctor Orbon.", 760),
                QuestItemRequirement.equip("Protective trousers", 1, "Doctor Orbon.", 761),
                QuestItemRequirement.use("Cattle prod", 1, "Barn near Brumty.", "Plague sheep", 757));
        // The last entry of stage 2.
        registrar.objective(33, "sh-2-burn",
                QuestItemRequirement.use("Poisoned sheep remains", 1, "Each colour.", "Incinerator", remains));
        // This key carries nothing.
        registrar.objective(33, "sh-2-halgrive", NONE);

        // ── 34 Plague City ───────────────────────────────────────────────
        registrar.quest(34,
                QuestItemRequirement.handIn("Dwellberries", 1, "McGrubor's Wood.", "Alrena", 765),
                QuestItemRequirement.equip("Gas mask", 1, "Alrena / cupboard.", 766),
                QuestItemRequirement.use("Bucket of water", 4, "Edmond's garden.", "Mud patch", 50),
                QuestItemRequirement.use("Spade", 1, "Soft soil.", "Mud patch", 211),
                QuestItemRequirement.use("Rope", 1, "Sewer grill.", "Grill", 237),
                QuestItemRequirement.carry("Picture of Elena", 1, "From Edmond.", 767),
                QuestItemRequirement.carry("Chocolate bar", 1, "Hangover cure.", 337),
                QuestItemRequirement.carry("Pestle and mortar", 1, "Grind chocolate.", 468),
                QuestItemRequirement.carry("Bucket of milk", 1, "Hangover cure.", 22),
                QuestItemRequirement.carry("Snape grass", 1, "Hangover cure.", 469),
                QuestItemRequirement.supply("Lobster", 5, "Optional travel food.", 373));
        // Plague City registers stages 1 to 11 and no objectives. Stage 1 holds only the
        // dwellberry hand-in to Alrena.
        registrar.stage(34, 1,
                QuestItemRequirement.handIn("Dwellberries", 1, "McGrubor's Wood.", "Alrena", 765));
        // Stage 2 uses four buckets of water (count 4, int 50) and the spade, both on the Mud
        // patch target, matching the quest-level counts.
        registrar.stage(34, 2,
                QuestItemRequirement.use("Bucket of water", 4, "Fill from a water source.", "Mud patch", 50),
                QuestItemRequirement.use("Spade", 1, "After softening the soil.", "Mud patch", 211));
        // Stage 3 uses the rope on Sewer grill. The quest-level target string for the same int is
        // Grill.
        registrar.stage(34, 3,
                QuestItemRequirement.use("Rope", 1, "General store / crafting.", "Sewer grill", 237));
        // Stage 4 holds nothing.
        registrar.stage(34, 4, NONE);
        // Stage 5 equips the mask and carries the picture and a Book (int 768); the quest-level
        // list does not name the book.
        registrar.stage(34, 5,
                QuestItemRequirement.equip("Gas mask", 1, "Alrena finishes it.", 766),
                QuestItemRequirement.carry("Picture of Elena", 1, "From Edmond.", 767),
                QuestItemRequirement.carry("Book", 1, "From Jethick.", 768));
        // Stages 6, 7 and 8 hold nothing.
        registrar.stage(34, 6, NONE);
        registrar.stage(34, 7, NONE);
        registrar.stage(34, 8, NONE);
        // Stage 9 carries the four quest-level hangover-cure items with new hints.
        registrar.stage(34, 9,
                QuestItemRequirement.carry("Chocolate bar", 1, "General store.", 337),
                QuestItemRequirement.carry("Pestle and mortar", 1, "Herblaw shop.", 468),
                QuestItemRequirement.carry("Bucket of milk", 1, "Dairy cow.", 22),
                QuestItemRequirement.carry("Snape grass", 1, "Water / herblaw.", 469));
        // Stage 10 carries a Search warrant (int 775) and uses a Little key (int 780) on the
        // Cellar gate. Neither item is in the quest-level list.
        registrar.stage(34, 10,
                QuestItemRequirement.carry("Search warrant", 1, "Bravek.", 775),
                QuestItemRequirement.use("Little key", 1, "Barrel.", "Cellar gate", 780));
        // The closing stage is empty.
        registrar.stage(34, 11, NONE);

        // ── 35 Sea Slug ──────────────────────────────────────────────────
        registrar.quest(35,
                QuestItemRequirement.carry("Swamp paste", 1, "Holgart boat / beacon.", 785),
                QuestItemRequirement.carry("Unlit torch", 1, "Light for the beacon.", 773),
                QuestItemRequirement.carry("Tinderbox", 1, "Light tar.", 166));
        // Sea Slug stages 1 and 2 are empty. The quest-level list has an Unlit torch with int 773,
        // while every stage entry uses a Lit torch with int 774.
        registrar.stage(35, 1, NONE);
        registrar.stage(35, 2, NONE);
        // Stage 3 uses the swamp paste on Dry wood and the lit torch on the Beacon.
        registrar.stage(35, 3,
                QuestItemRequirement.use("Swamp paste", 1, "Swamp.", "Dry wood", 785),
                QuestItemRequirement.use("Lit torch", 1, "Light the beacon.", "Beacon", 774));
        // Stage 4 holds nothing.
        registrar.stage(35, 4, NONE);
        // Stage 5 carries the lit torch; two objectives repeat the same entry with different
        // hints.
        registrar.stage(35, 5,
                QuestItemRequirement.carry("Lit torch", 1, "Ladder / Kennith cabin.", 774));
        // Same item and int as stage 5.
        registrar.objective(35, "ss-5-panel",
                QuestItemRequirement.carry("Lit torch", 1, "Needed to climb the cabin ladder.", 774));
        // Same entry again.
        registrar.objective(35, "ss-5-kennith",
                QuestItemRequirement.carry("Lit torch", 1, "Keep fishermen off the ladder.", 774));
        // The crane objective carries nothing.
        registrar.objective(35, "ss-5-crane", NONE);
        // The closing stage and its objective are empty.
        registrar.stage(35, 6, NONE);
        registrar.objective(35, "ss-6", NONE);

        // ── 36 Waterfall Quest ───────────────────────────────────────────
        registrar.quest(36,
                QuestItemRequirement.carry("Glarial's pebble", 1, "Gnome maze.", 787),
                QuestItemRequirement.equip("Glarial's amulet", 1, "Tomb.", 782),
                QuestItemRequirement.carry("Glarial's urn", 1, "Tomb.", 805),
                QuestItemRequirement.carry("Rope", 1, "Waterfall island.", 237),
                QuestItemRequirement.carry("Air rune", 6, "Pillars.", 33),
                QuestItemRequirement.carry("Water rune", 6, "Pillars.", 32),
                QuestItemRequirement.carry("Earth rune", 6, "Pillars.", 34));
        // Waterfall stage 1 is empty.
        registrar.stage(36, 1, NONE);
        // Stage 2 carries the rope, int 237.
        registrar.stage(36, 2,
                QuestItemRequirement.carry("Rope", 1, "Gnome maze.", 237));
        // Stage 3 uses the pebble on the Tombstone and carries the amulet and urn out of the tomb.
        registrar.stage(36, 3,
                QuestItemRequirement.use("Glarial's pebble", 1, "Gnome maze.", "Tombstone", 787),
                QuestItemRequirement.carry("Glarial's amulet", 1, "Tomb chest.", 782),
                QuestItemRequirement.carry("Glarial's urn", 1, "Tomb chest.", 805));
        // Stage 4 collects the rest. The rope is used on Waterfall rock, the amulet equipped, six
        // of each rune carried, and the urn used on the Chalice.
        registrar.stage(36, 4,
                QuestItemRequirement.use("Rope", 1, "Island rock.", "Waterfall rock", 237),
                QuestItemRequirement.equip("Glarial's amulet", 1, "Dungeon entry.", 782),
                QuestItemRequirement.carry("Air rune", 6, "Pillars.", 33),
                QuestItemRequirement.carry("Water rune", 6, "Pillars.", 32),
                QuestItemRequirement.carry("Earth rune", 6, "Pillars.", 34),
                QuestItemRequirement.use("Glarial's urn", 1, "Chalice.", "Chalice", 805));
        // Carry entry for the amulet.
        registrar.objective(36, "wf-4-amulet",
                QuestItemRequirement.carry("Glarial's amulet", 1, "Search the tomb coffin.", 782));
        // Carry entry for the urn.
        registrar.objective(36, "wf-4-urn",
                QuestItemRequirement.carry("Glarial's urn", 1, "Search the tomb cupboard.", 805));
        // The rope target here is Dead tree, where stage 4 names Waterfall rock for the same int
        // 237.
        registrar.objective(36, "wf-4-dungeon",
                QuestItemRequirement.use("Rope", 1, "Island / falls rock.", "Dead tree", 237),
                QuestItemRequirement.carry("Glarial's amulet", 1, "Needed at the next door.", 782),
                QuestItemRequirement.carry("Glarial's urn", 1, "Keep for the chalice.", 805));
        // The amulet becomes an equip entry at the door, with a hint about flooding.
        registrar.objective(36, "wf-4-door",
                QuestItemRequirement.equip("Glarial's amulet", 1, "Wear it or the corridor floods.", 782));
        // Six of each rune, matching stage 4. The hint gives one of each per unfinished pillar, so
        // a count of 6 covers six such pillars.
        registrar.objective(36, "wf-4-pillars",
                QuestItemRequirement.carry("Air rune", 6, "One per unfinished pillar.", 33),
                QuestItemRequirement.carry("Water rune", 6, "One per unfinished pillar.", 32),
                QuestItemRequirement.carry("Earth rune", 6, "One per unfinished pillar.", 34));
        // The amulet used on the Statue target.
        registrar.objective(36, "wf-4-statue",
                QuestItemRequirement.use("Glarial's amulet", 1, "From the tomb.", "Statue", 782));
        // The urn used on the Chalice target, matching the last entry of stage 4.
        registrar.objective(36, "wf-4-chalice",
                QuestItemRequirement.use("Glarial's urn", 1, "From the tomb.", "Chalice", 805));

        // ── 37 Biohazard ─────────────────────────────────────────────────
        registrar.quest(37,
                QuestItemRequirement.carry("Touch paper", 1, "Chemist.", 813),
                QuestItemRequirement.carry("Plague sample", 1, "Elena.", 812),
                QuestItemRequirement.carry("Distillator", 1, "Mourner crate.", 804));
        // Biohazard registers stages 1 to 9, each followed by a bio- objective of the same number
        // carrying the same list.
        registrar.stage(37, 1, NONE);
        registrar.objective(37, "bio-1", NONE);
        // Stage 2 uses the bird feed, int 800, on the Watch tower; the feed is not in the
        // quest-level list.
        registrar.stage(37, 2,
                QuestItemRequirement.use("Bird feed", 1, "Jerico cupboard.", "Watch tower", 800));
        // Mirror of stage 2.
        registrar.objective(37, "bio-2",
                QuestItemRequirement.use("Bird feed", 1, "Jerico cupboard.", "Watch tower", 800));
        // Stage 3 and bio-3 are empty.
        registrar.stage(37, 3, NONE);
        registrar.objective(37, "bio-3", NONE);
        // Stage 4 carries the distillator, int 804.
        registrar.stage(37, 4,
                QuestItemRequirement.carry("Distillator", 1, "Mourner HQ crate.", 804));
        // Mirror of stage 4.
        registrar.objective(37, "bio-4",
                QuestItemRequirement.carry("Distillator", 1, "Mourner HQ crate.", 804));
        // Stage 5 turns the same distillator into a hand-in to Elena.
        registrar.stage(37, 5,
                QuestItemRequirement.handIn("Distillator", 1, "Mourner HQ.", "Elena", 804));
        // Mirror of stage 5.
        registrar.objective(37, "bio-5",
                QuestItemRequirement.handIn("Distillator", 1, "Mourner HQ.", "Elena", 804));
        // Stage 6 and bio-6 are empty.
        registrar.stage(37, 6, NONE);
        registrar.objective(37, "bio-6", NONE);
        // Stage 7 carries the touch paper and hands the plague sample to Guidor.
        registrar.stage(37, 7,
                QuestItemRequirement.carry("Touch paper", 1, "Chemist.", 813),
                QuestItemRequirement.handIn("Plague sample", 1, "Elena.", "Guidor", 812));
        // Mirror of stage 7.
        registrar.objective(37, "bio-7",
                QuestItemRequirement.carry("Touch paper", 1, "Chemist.", 813),
                QuestItemRequirement.handIn("Plague sample", 1, "Elena.", "Guidor", 812));
        // Stages 8 and 9 and their objectives are empty.
        registrar.stage(37, 8, NONE);
        registrar.objective(37, "bio-8", NONE);
        registrar.stage(37, 9, NONE);
        registrar.objective(37, "bio-9", NONE);

        // ── 38 Jungle Potion ─────────────────────────────────────────────
        registrar.quest(38,
                QuestItemRequirement.handIn("Snake weed", 1, "Jungle Potion layer.", "Trufitus", 816),
                QuestItemRequirement.handIn("Ardrigal", 1, "Jungle Potion layer.", "Trufitus", 818),
                QuestItemRequirement.handIn("Sito foil", 1, "Jungle Potion layer.", "Trufitus", 820),
                QuestItemRequirement.handIn("Volencia moss", 1, "Jungle Potion layer.", "Trufitus", 822),
                QuestItemRequirement.handIn("Rogues purse", 1, "Jungle Potion layer.", "Trufitus", 824));
        // Jungle Potion gives each of stages 1 to 5 one unidentified herb and registers no
        // objectives. Stage n carries int 813 + 2n, so stage 1 gives 815 and stage 5 gives 823.
        // Each quest-level hand-in int is one higher, for example 815 and 816 for snake weed.
        registrar.stage(38, 1, QuestItemRequirement.carry("Unidentified snake weed", 1, "Pick then identify.", 815));
        // Stage 2: 813 + 4 = 817.
        registrar.stage(38, 2, QuestItemRequirement.carry("Unidentified ardrigal", 1, "Pick then identify.", 817));
        // Stage 3: 813 + 6 = 819.
        registrar.stage(38, 3, QuestItemRequirement.carry("Unidentified sito foil", 1, "Pick then identify.", 819));
        // Stage 4: 813 + 8 = 821.
        registrar.stage(38, 4, QuestItemRequirement.carry("Unidentified volencia moss", 1, "Pick then identify.", 821));
        // Stage 5: 813 + 10 = 823.
        registrar.stage(38, 5, QuestItemRequirement.carry("Unidentified rogues purse", 1, "Pick then identify.", 823));
        // Stage 6 closes the quest with nothing.
        registrar.stage(38, 6, NONE);

        // ── 39 Grand Tree ────────────────────────────────────────────────
        registrar.quest(39,
                QuestItemRequirement.carry("Tree gnome translation", 1, "From King Narnode.", 918),
                QuestItemRequirement.carry("Bark sample", 1, "From King Narnode.", 919),
                QuestItemRequirement.carry("Glough's notes", 1, "Glough's chest.", 926),
                QuestItemRequirement.carry("Daconia rock", 1, "Root cavern.", 931));
        // Grand Tree stage 1 is empty.
        registrar.stage(39, 1, NONE);
        // Stages 2 and 3 carry the same two items with different hints.
        registrar.stage(39, 2,
                QuestItemRequirement.carry("Tree gnome translation", 1, "King Narnode.", 918),
                QuestItemRequirement.carry("Bark sample", 1, "King Narnode.", 919));
        registrar.stage(39, 3,
                QuestItemRequirement.carry("Tree gnome translation", 1, "Take to Hazelmere.", 918),
                QuestItemRequirement.carry("Bark sample", 1, "Take to Hazelmere.", 919));
        // Stages 4 to 10 all hold nothing.
        registrar.stage(39, 4, NONE);
        registrar.stage(39, 5, NONE);
        registrar.stage(39, 6, NONE);
        registrar.stage(39, 7, NONE);
        registrar.stage(39, 8, NONE);
        registrar.stage(39, 9, NONE);
        registrar.stage(39, 10, NONE);
        // Both gt-11 objectives are registered before stage 11 itself.
        registrar.objective(39, "gt-11-anita", NONE);
        // Glough's key, int 925, used on Glough's chest.
        registrar.objective(39, "gt-11-chest",
                QuestItemRequirement.use("Glough's key", 1, "From Anita.", "Glough's chest", 925));
        // Stage 11 carries the key, the item the chest objective above uses.
        registrar.stage(39, 11,
                QuestItemRequirement.carry("Glough's key", 1, "From Anita.", 925));
        // Stage 12 hands the notes, int 926, to King Narnode.
        registrar.stage(39, 12,
                QuestItemRequirement.handIn("Glough's notes", 1, "Glough's chest.", "King Narnode", 926));
        // Stage 13 carries four pebbles with four ints, 927 to 930; the count of 4 matches the
        // number of ints.
        registrar.stage(39, 13,
                QuestItemRequirement.carry("Pebble", 4, "From King Narnode after the notes.", 927, 928, 929, 930));
        // Stage 14 carries the daconia rock, int 931.
        registrar.stage(39, 14,
                QuestItemRequirement.carry("Daconia rock", 1, "Root cavern fight aftermath.", 931));
        // Stage 15 holds nothing.
        registrar.stage(39, 15, NONE);
        // Stage 16 carries the same rock again with a new hint.
        registrar.stage(39, 16,
                QuestItemRequirement.carry("Daconia rock", 1, "Search remaining roots.", 931));

        // ── 40 Shilo Village ─────────────────────────────────────────────
        registrar.quest(40,
                QuestItemRequirement.carry("Beads of the dead", 1, "Rashiliyia.", 852),
                QuestItemRequirement.carry("Bone key", 1, "Tomb.", 835),
                QuestItemRequirement.carry("Spade", 1, "Ah Za Rhoon mound.", 211),
                QuestItemRequirement.carry("Lit torch", 1, "Tomb light source.", 774));
        // Shilo Village stage 1 is empty.
        registrar.stage(40, 1, NONE);
        // Stage 2 uses the spade on the Mound and carries the lit torch.
        registrar.stage(40, 2,
                QuestItemRequirement.use("Spade", 1, "Ah Za Rhoon.", "Mound", 211),
                QuestItemRequirement.carry("Lit torch", 1, "Light source for the mound.", 774));
        // Stage 3 carries the bone key, int 835.
        registrar.stage(40, 3,
                QuestItemRequirement.carry("Bone key", 1, "Craft from carved bone.", 835));
        // Stage 4 equips the beads, int 852; the quest-level entry is a carry entry.
        registrar.stage(40, 4,
                QuestItemRequirement.equip("Beads of the dead", 1, "Nazastarool / dolmen.", 852));
        // Stage 5 holds nothing.
        registrar.stage(40, 5, NONE);
        // Stages 6 and 7 both equip the beads again, with different hints.
        registrar.stage(40, 6,
                QuestItemRequirement.equip("Beads of the dead", 1, "Tomb fights.", 852));
        registrar.stage(40, 7,
                QuestItemRequirement.equip("Beads of the dead", 1, "Nazastarool dolmen.", 852));
        // The number inside this hint is plain text and is passed with the string.
        registrar.objective(40, "sv-7-tomb",
                QuestItemRequirement.equip("Beads of the dead", 1, "Search dolmen 724 safely.", 852));
        // The corpse, int 977, is used on a target string that includes a number as text; the
        // corpse is not in the quest-level list.
        registrar.objective(40, "sv-7-dolmen",
                QuestItemRequirement.use("Rashiliyia corpse", 1, "From Nazastarool dolmen 724.",
                "Hand-in dolmen 689", 977));
        // Stage 8 uses the same corpse on a different target string, Tomb dolmen.
        registrar.stage(40, 8,
                QuestItemRequirement.use("Rashiliyia corpse", 1, "From Nazastarool.", "Tomb dolmen", 977));
        // Mirror of stage 8.
        registrar.objective(40, "sv-8-dolmen",
                QuestItemRequirement.use("Rashiliyia corpse", 1, "From Nazastarool.", "Tomb dolmen", 977));

        // ── 41 Underground Pass ──────────────────────────────────────────
        registrar.quest(41,
                QuestItemRequirement.carry("Rope", 3, "Agility shortcuts.", 237),
                QuestItemRequirement.carry("Plank", 1, "Bridge gaps.", 410),
                QuestItemRequirement.carry("Bow", 1, "Iban.", 188, 654, 655, 656, 657),
                QuestItemRequirement.supply("Lobster", 20, "Long dungeon.", 373));
        // Underground Pass registers stages 1 to 8 and no objectives.
        registrar.stage(41, 1, NONE);
        // Stage 2 is the only one with an item: Rope with count 1, where the quest-level count is
        // 3.
        registrar.stage(41, 2,
                QuestItemRequirement.carry("Rope", 1, "Well / grid routes.", 237));
        // Stages 3 to 8 hold nothing.
        registrar.stage(41, 3, NONE);
        registrar.stage(41, 4, NONE);
        registrar.stage(41, 5, NONE);
        registrar.stage(41, 6, NONE);
        registrar.stage(41, 7, NONE);
        registrar.stage(41, 8, NONE);

        // ── 42 Observatory Quest ─────────────────────────────────────────
        registrar.quest(42,
                QuestItemRequirement.carry("Lens mould", 1, "Dungeon.", 1017),
                QuestItemRequirement.carry("Molten glass", 1, "Lens craft.", 623),
                QuestItemRequirement.carry("Bronze bar", 1, "Telescope tube.", 169),
                QuestItemRequirement.carry("Plank", 3, "Tripod.", 410));
        // Observatory stages 1 to 6 each have an obs- objective. Stage 1 carries the 3 planks.
        registrar.stage(42, 1,
                QuestItemRequirement.carry("Plank", 3, "Tripod.", 410));
        registrar.objective(42, "obs-1",
                QuestItemRequirement.carry("Plank", 3, "Tripod.", 410));
        // Stage 2 carries the bronze bar, int 169.
        registrar.stage(42, 2,
                QuestItemRequirement.carry("Bronze bar", 1, "Telescope tube.", 169));
        registrar.objective(42, "obs-2",
                QuestItemRequirement.carry("Bronze bar", 1, "Telescope tube.", 169));
        // Stage 3 carries the molten glass, int 623.
        registrar.stage(42, 3,
                QuestItemRequirement.carry("Molten glass", 1, "For the lens.", 623));
        registrar.objective(42, "obs-3",
                QuestItemRequirement.carry("Molten glass", 1, "For the lens.", 623));
        // Stage 4 carries the lens mould, int 1017.
        registrar.stage(42, 4,
                QuestItemRequirement.carry("Lens mould", 1, "Goblin dungeon.", 1017));
        // This objective is empty even though stage 4 carries the mould.
        registrar.objective(42, "obs-4-mould", NONE);
        // The mould becomes a hand-in to the Professor.
        registrar.objective(42, "obs-4-return",
                QuestItemRequirement.handIn("Lens mould", 1, "Goblin dungeon.", "Professor", 1017));
        // Stage 5 carries the mould and glass together.
        registrar.stage(42, 5,
                QuestItemRequirement.carry("Lens mould", 1, "Craft the lens.", 1017),
                QuestItemRequirement.carry("Molten glass", 1, "With the mould.", 623));
        // The craft objective uses the mould with the target string Molten glass, and also carries
        // the glass.
        registrar.objective(42, "obs-5-craft",
                QuestItemRequirement.use("Lens mould", 1, "With molten glass.", "Molten glass", 1017),
                QuestItemRequirement.carry("Molten glass", 1, "Craft the lens.", 623));
        // The finished Lens, int 1018, goes to the Professor; the lens is not in the quest-level
        // list.
        registrar.objective(42, "obs-5-handin",
                QuestItemRequirement.handIn("Lens", 1, "Crafted lens.", "Professor", 1018));
        // The closing stage and obs-6 are empty.
        registrar.stage(42, 6, NONE);
        registrar.objective(42, "obs-6", NONE);

        // ── 43 Tourist Trap ──────────────────────────────────────────────
        registrar.quest(43,
                QuestItemRequirement.carry("Desert robe", 1, "Heat.", 1019),
                QuestItemRequirement.carry("Desert shirt", 1, "Slave clothes trade.", 1020),
                QuestItemRequirement.carry("Desert boots", 1, "Slave clothes trade.", 990),
                QuestItemRequirement.carry("Full waterskin", 1, "Desert travel.", 1016, 1082, 1083, 1084),
                QuestItemRequirement.carry("Bedobin copy key", 1, "From Al Shabim.", 1059));
        // Tourist Trap registers stages 1 to 10 and no objectives. Putting NONE on its own line
        // changes nothing about the call.
        registrar.stage(43, 1,
                NONE);
        registrar.stage(43, 2,
                NONE);
        // Stage 3 hands the three clothes to the Mining slave, in a different order from the
        // quest-level list, with the same ints.
        registrar.stage(43, 3,
                QuestItemRequirement.handIn("Desert shirt", 1, "Clothes trade.", "Mining slave", 1020),
                QuestItemRequirement.handIn("Desert robe", 1, "Clothes trade.", "Mining slave", 1019),
                QuestItemRequirement.handIn("Desert boots", 1, "Clothes trade.", "Mining slave", 990));
        registrar.stage(43, 4,
                NONE);
        registrar.stage(43, 5,
                NONE);
        // Stage 6 uses the copy key, int 1059, on the Siad chest.
        registrar.stage(43, 6,
                QuestItemRequirement.use("Bedobin copy key", 1, "From Al Shabim.", "Siad chest", 1059));
        registrar.stage(43, 7,
                NONE);
        // Stage 8 uses the pineapple, int 1058, on the Mine guard; the pineapple is not in the
        // quest-level list.
        registrar.stage(43, 8,
                QuestItemRequirement.use("Tenti pineapple", 1, "From Al Shabim / Bedabin.", "Mine guard", 1058));
        registrar.stage(43, 9,
                NONE);
        registrar.stage(43, 10,
                NONE);

        // ── 44 Watchtower ────────────────────────────────────────────────
        registrar.quest(44,
                QuestItemRequirement.carry("Powering crystal 1", 1, "Watchtower relic.", 1037),
                QuestItemRequirement.carry("Powering crystal 2", 1, "Watchtower relic.", 1152),
                QuestItemRequirement.carry("Powering crystal 3", 1, "Ogre shaman reward.", 1153),
                QuestItemRequirement.carry("Powering crystal 4", 1, "Watchtower relic.", 1154));
        // Watchtower registers stages 1 to 10, each with a matching wt- objective. Only stages 8
        // and 9 carry items.
        registrar.stage(44, 1, NONE);
        registrar.objective(44, "wt-1", NONE);
        registrar.stage(44, 2, NONE);
        registrar.objective(44, "wt-2", NONE);
        registrar.stage(44, 3, NONE);
        registrar.objective(44, "wt-3", NONE);
        registrar.stage(44, 4, NONE);
        registrar.objective(44, "wt-4", NONE);
        registrar.stage(44, 5, NONE);
        registrar.objective(44, "wt-5", NONE);
        registrar.stage(44, 6, NONE);
        registrar.objective(44, "wt-6", NONE);
        registrar.stage(44, 7, NONE);
        registrar.objective(44, "wt-7", NONE);
        // Stage 8 uses the potion, int 1054, on the Ogre Shaman target; the potion is not in the
        // quest-level list.
        registrar.stage(44, 8,
                QuestItemRequirement.use("Magic ogre potion", 1, "Use on each Ogre Shaman in Gu'Tanoth.",
                "Ogre Shaman", 1054));
        // Mirror of stage 8.
        registrar.objective(44, "wt-8",
                QuestItemRequirement.use("Magic ogre potion", 1, "Use on each Ogre Shaman in Gu'Tanoth.",
                "Ogre Shaman", 1054));
        // Stage 9 carries the four crystals with the quest-level ints 1037, 1152, 1153 and 1154
        // and a shared placement hint.
        registrar.stage(44, 9,
                QuestItemRequirement.carry("Powering crystal 1", 1, "Place in the mechanism.", 1037),
                QuestItemRequirement.carry("Powering crystal 2", 1, "Place in the mechanism.", 1152),
                QuestItemRequirement.carry("Powering crystal 3", 1, "Place in the mechanism.", 1153),
                QuestItemRequirement.carry("Powering crystal 4", 1, "Place in the mechanism.", 1154));
        // Mirror of stage 9.
        registrar.objective(44, "wt-9",
                QuestItemRequirement.carry("Powering crystal 1", 1, "Place in the mechanism.", 1037),
                QuestItemRequirement.carry("Powering crystal 2", 1, "Place in the mechanism.", 1152),
                QuestItemRequirement.carry("Powering crystal 3", 1, "Place in the mechanism.", 1153),
                QuestItemRequirement.carry("Powering crystal 4", 1, "Place in the mechanism.", 1154));
        // The closing stage and wt-10 are empty.
        registrar.stage(44, 10, NONE);
        registrar.objective(44, "wt-10", NONE);

        // ── 45 Dwarf Cannon ──────────────────────────────────────────────
        registrar.quest(45,
                QuestItemRequirement.carry("Railing", 6, "Dwarf camp.", 1042),
                QuestItemRequirement.carry("Cannon ammo mould", 1, "Nulodion.", 1057));
        // Dwarf Cannon stage 1 is empty.
        registrar.stage(45, 1, NONE);
        // Stage 2 carries six railings, int 1042, the quest-level count.
        registrar.stage(45, 2,
                QuestItemRequirement.carry("Railing", 6, "Repair the railing.", 1042));
        // Stages 3 to 5 hold nothing, and dc-5 is empty too.
        registrar.stage(45, 3, NONE);
        registrar.stage(45, 4, NONE);
        registrar.stage(45, 5, NONE);
        registrar.objective(45, "dc-5", NONE);
        // Stage 6 hands the notes (int 1056) and the mould (int 1057) to Captain Lawgof. The notes
        // are not in the quest-level list.
        registrar.stage(45, 6,
                QuestItemRequirement.handIn("Nulodion's notes", 1, "From Nulodion.", "Captain Lawgof", 1056),
                QuestItemRequirement.handIn("Cannon ammo mould", 1, "From Nulodion.", "Captain Lawgof", 1057));
        // Mirror of stage 6.
        registrar.objective(45, "dc-6-lawgof",
                QuestItemRequirement.handIn("Nulodion's notes", 1, "From Nulodion.", "Captain Lawgof", 1056),
                QuestItemRequirement.handIn("Cannon ammo mould", 1, "From Nulodion.", "Captain Lawgof", 1057));
        // Carry entries for the same two items, with a replacement hint.
        registrar.objective(45, "dc-6-nulodion",
                QuestItemRequirement.carry("Nulodion's notes", 1, "Ask Nulodion for replacements.", 1056),
                QuestItemRequirement.carry("Cannon ammo mould", 1, "Ask Nulodion for replacements.", 1057));

        // ── 46 Murder Mystery ────────────────────────────────────────────
        registrar.quest(46,
                QuestItemRequirement.carry("Flypaper", 1, "Fingerprint.", 1203));
        // Murder Mystery registers only stage 1 and four objectives. The Silver dagger has two
        // ints, 1205 and 1230, and the Thread has three, 1200 to 1202.
        registrar.stage(46, 1,
                QuestItemRequirement.carry("Silver dagger", 1, "Crime scene.", 1205, 1230),
                QuestItemRequirement.carry("Pungent pot", 1, "Crime scene.", 1204),
                QuestItemRequirement.carry("Thread", 1, "Study window.", 1200, 1201, 1202),
                QuestItemRequirement.carry("Flypaper", 1, "Lift prints.", 1203),
                QuestItemRequirement.carry("Pot of flour", 1, "Dust dagger and silver.", 136));
        // The first three entries of stage 1.
        registrar.objective(46, "mm-1-scene",
                QuestItemRequirement.carry("Silver dagger", 1, "Crime scene.", 1205, 1230),
                QuestItemRequirement.carry("Pungent pot", 1, "Crime scene.", 1204),
                QuestItemRequirement.carry("Thread", 1, "Study window.", 1200, 1201, 1202));
        // Adds the fingerprint, int 1206, which stage 1 does not list.
        registrar.objective(46, "mm-1-prints",
                QuestItemRequirement.carry("Flypaper", 1, "Lift prints.", 1203),
                QuestItemRequirement.carry("Pot of flour", 1, "Dust dagger and silver.", 136),
                QuestItemRequirement.carry("Murderer's fingerprint", 1, "Match to dagger.", 1206));
        // The poison objective carries nothing.
        registrar.objective(46, "mm-1-poison", NONE);
        // The fingerprint becomes a hand-in to the Guard.
        registrar.objective(46, "mm-1-guard",
                QuestItemRequirement.handIn("Murderer's fingerprint", 1, "With poison evidence.",
                "Guard", 1206));

        // ── 47 Digsite ───────────────────────────────────────────────────
        registrar.quest(47,
                QuestItemRequirement.carry("Trowel", 1, "Digsite tool.", 1145),
                QuestItemRequirement.carry("Specimen jar", 1, "Samples.", 1116),
                QuestItemRequirement.carry("Rock pick", 1, "Level-3 digs.", 1114),
                QuestItemRequirement.carry("Specimen brush", 1, "Cleaning finds.", 1115),
                QuestItemRequirement.carry("Special talisman", 1, "Winshaft permission.", 1175),
                QuestItemRequirement.carry("Invitation letter", 1, "Workman.", 1173),
                QuestItemRequirement.carry("Stone tablet", 1, "Chamber.", 1174));
        // Digsite registers stages 1 to 6 and no objectives. Stage 1 is empty.
        registrar.stage(47, 1, NONE);
        // Stage 2 carries the three tools with source hints.
        registrar.stage(47, 2,
                QuestItemRequirement.carry("Trowel", 1, "Exam tools.", 1145),
                QuestItemRequirement.carry("Specimen jar", 1, "From digsite sacks.", 1116),
                QuestItemRequirement.carry("Rock pick", 1, "From the digsite tent.", 1114));
        // Stages 3 and 4 hold nothing.
        registrar.stage(47, 3, NONE);
        registrar.stage(47, 4, NONE);
        // Stage 5 carries the talisman and the letter.
        registrar.stage(47, 5,
                QuestItemRequirement.carry("Special talisman", 1, "Expert / workman path.", 1175),
                QuestItemRequirement.carry("Invitation letter", 1, "Workman.", 1173));
        // Stage 6 hands the tablet, int 1174, to the expert.
        registrar.stage(47, 6,
                QuestItemRequirement.handIn("Stone tablet", 1, "Chamber under the winch.",
                "Archaeological expert", 1174));

        // ── 48 Gertrude's Cat ────────────────────────────────────────────
        registrar.quest(48,
                QuestItemRequirement.use("Bucket of milk", 1, "Dairy cow.", "Fluffs", 22),
                QuestItemRequirement.carry("Raw sardine", 1, "Season with doogle.", 354),
                QuestItemRequirement.carry("Doogle leaves", 1, "Near Gertrude.", 1100),
                QuestItemRequirement.use("Kittens", 1, "Lumber yard crate.", "Fluffs", 1095));
        // Gertrude's Cat registers objectives only. The start objective carries 100 Coins, int 10,
        // which the quest-level list does not name.
        registrar.objective(48, "gert-start",
                QuestItemRequirement.carry("Coins", 100, "Pay Shilop.", 10));
        // Same use entry as at quest level.
        registrar.objective(48, "gert-milk",
                QuestItemRequirement.use("Bucket of milk", 1, "Dairy cow.", "Fluffs", 22));
        // This objective uses Seasoned sardine with int 1094, while the quest-level list carries
        // Raw sardine with 354.
        registrar.objective(48, "gert-sardine",
                QuestItemRequirement.use("Seasoned sardine", 1, "Doogle + raw sardine.", "Fluffs", 1094),
                QuestItemRequirement.carry("Doogle leaves", 1, "Near Gertrude's house.", 1100));
        // The numbers inside this hint are plain text.
        registrar.objective(48, "gert-kittens",
                QuestItemRequirement.use("Kittens", 1, "Crate (64,445).", "Fluffs", 1095));
        // The finishing objective carries nothing.
        registrar.objective(48, "gert-finish", NONE);

        // ── 49 Legends' Quest ────────────────────────────────────────────
        registrar.quest(49,
                QuestItemRequirement.carry("Machete", 1, "Kharazi Jungle.", 1172),
                QuestItemRequirement.carry("Papyrus", 3, "Mapping.", 982),
                QuestItemRequirement.carry("Lump of charcoal", 1, "Mapping.", 983),
                QuestItemRequirement.carry("Radimus scrolls", 1, "From Sir Radimus Erkle.", 1163),
                QuestItemRequirement.carry("Bull roarer", 1, "Call Gujuo.", 1177),
                QuestItemRequirement.carry("Yommi tree seed", 1, "Sacred seeds.", 1182, 1254),
                QuestItemRequirement.carry("Gilded totem pole", 1, "Hand in to Erkle.", 1265),
                QuestItemRequirement.supply("Lobster", 20, "Jungle combat.", 373));
        // Legends' Quest stage 1 is empty.
        registrar.stage(49, 1, NONE);
        // Stage 2 carries the scrolls, machete, 3 papyrus and charcoal, matching the quest-level
        // counts.
        registrar.stage(49, 2,
                QuestItemRequirement.carry("Radimus scrolls", 1, "Map the jungle.", 1163),
                QuestItemRequirement.carry("Machete", 1, "Cut Kharazi vegetation.", 1172),
                QuestItemRequirement.carry("Papyrus", 3, "Copy map sections.", 982),
                QuestItemRequirement.carry("Lump of charcoal", 1, "Draw the map.", 983));
        // Stage 3 carries the reed and a golden bowl with four ints: 1188, 1189, 1266 and 1267.
        registrar.stage(49, 3,
                QuestItemRequirement.carry("Cut reed plant", 1, "Siphon pure water.", 1249),
                QuestItemRequirement.carry("Golden bowl", 1, "Hold pure water.", 1188, 1189, 1266, 1267));
        // Stage 4 carries the bull roarer, int 1177.
        registrar.stage(49, 4,
                QuestItemRequirement.carry("Bull roarer", 1, "Call Gujuo as needed.", 1177));
        // Stage 5 carries the seed with two ints and uses the Rune axe (int 405) on the Yommi
        // tree; the axe is not in the quest-level list.
        registrar.stage(49, 5,
                QuestItemRequirement.carry("Yommi tree seed", 1, "Germinate then plant.", 1182, 1254),
                QuestItemRequirement.use("Rune axe", 1, "Shape the totem.", "Yommi tree", 405));
        // Stage 6 hands in the completed scrolls (int 1233, not the 1163 of the unfinished
        // scrolls) and the totem.
        registrar.stage(49, 6,
                QuestItemRequirement.handIn("Radimus scrolls (complete)", 1, "Finished jungle map.",
                "Sir Radimus Erkle", 1233),
                QuestItemRequirement.handIn("Gilded totem pole", 1, "Finished totem.", "Sir Radimus Erkle", 1265));
        // Stage 7 keeps only 1266 and 1267, the last two of stage 3's four bowl ints.
        registrar.stage(49, 7,
                QuestItemRequirement.carry("Blessed golden bowl", 1, "Collect pure spring water.", 1266, 1267));
        // Stage 8 narrows the bowl to 1267 alone, so the bowl's ints go from four to two to one
        // across stages 3, 7 and 8.
        registrar.stage(49, 8,
                QuestItemRequirement.carry("Blessed golden bowl with pure water", 1, "Free companions / water totem.",
                1267));
        // Stage 9 carries holy water, int 1239.
        registrar.stage(49, 9,
                QuestItemRequirement.carry("Holy water", 1, "Nezikchened fight.", 1239));
        // Stage 10 hands in the totem again and carries the completed scrolls rather than handing
        // them in.
        registrar.stage(49, 10,
                QuestItemRequirement.handIn("Gilded totem pole", 1, "Use on Sir Radimus Erkle.",
                "Sir Radimus Erkle", 1265),
                QuestItemRequirement.carry("Radimus scrolls (complete)", 1,
                "Erkle requires the finished map with the totem.", 1233));
        // The closing stage is empty.
        registrar.stage(49, 11, NONE);
    }

    /**
     * Registers quests 50, 51, 52, 90 and 91 in the same pattern. Quest 51 uses a loop instead of
     * literal stage calls.
     */
    private static void installCustomAndMini(QuestItemChecklist.Registrar registrar) {
        // ── 50 Rune Mysteries ────────────────────────────────────────────
        registrar.quest(50,
                QuestItemRequirement.handIn("Air talisman", 1, "Duke Horacio.", "Sedridor", 1300),
                QuestItemRequirement.handIn("Research package", 1, "Sedridor.", "Aubury", 1312),
                QuestItemRequirement.handIn("Research notes", 1, "Aubury.", "Sedridor", 1313));
        // Rune Mysteries gives each of stages 1 to 3 one hand-in, in quest-level order, and pairs
        // each with an rm- objective holding the same entry.
        registrar.stage(50, 1,
                QuestItemRequirement.handIn("Air talisman", 1, "Duke Horacio.", "Sedridor", 1300));
        // Mirror of stage 1.
        registrar.objective(50, "rm-1",
                QuestItemRequirement.handIn("Air talisman", 1, "Duke Horacio.", "Sedridor", 1300));
        // Stage 2: the package, int 1312, to Aubury.
        registrar.stage(50, 2,
                QuestItemRequirement.handIn("Research package", 1, "Sedridor.", "Aubury", 1312));
        // Mirror of stage 2.
        registrar.objective(50, "rm-2",
                QuestItemRequirement.handIn("Research package", 1, "Sedridor.", "Aubury", 1312));
        // Stage 3: the notes, int 1313, back to Sedridor.
        registrar.stage(50, 3,
                QuestItemRequirement.handIn("Research notes", 1, "Aubury.", "Sedridor", 1313));
        // Mirror of stage 3.
        registrar.objective(50, "rm-3",
                QuestItemRequirement.handIn("Research notes", 1, "Aubury.", "Sedridor", 1313));

        // ── 51 Custom quest ──────────────────────────────────────────────
        registrar.quest(51,
                QuestItemRequirement.supply("Lobster", 5, "Custom route food.", 373));
        // Registers stages 1 to 11 inclusive for quest 51, eleven calls in all, each with NONE;
        // stage 0 is not registered. Changing the bound changes how many empty stages exist.
        for (int stage = 1; stage <= 11; stage++) {
            // Every iteration passes the same shared empty array.
            registrar.stage(51, stage, NONE);
        }

        // ── 52 Custom quest ──────────────────────────────────────────────
        registrar.quest(52,
                QuestItemRequirement.supply("Lobster", 5, "Seasonal route food.", 373),
                QuestItemRequirement.carry("Starbell Seal", 1, "From Astra after allies are ready.", 1834),
                QuestItemRequirement.carry("Unholy Symbol of Zamorak", 1, "Crafting / prayer shops.", 1029),
                QuestItemRequirement.carry("Cabbage", 1, "Farming / shops.", 18),
                QuestItemRequirement.carry("Bronze wire", 1, "Crafting.", 979),
                QuestItemRequirement.carry("Ball of wool", 1, "Crafting / sheep.", 207),
                QuestItemRequirement.carry("The Holy Wreath", 1, "Craft at the Starbell.", 1835));
        // Quest 52 registers all its objectives before any stage. The four kr-1 keys and kr-2-seal
        // carry nothing.
        registrar.objective(52, "kr-1-jr", NONE);
        registrar.objective(52, "kr-1-doric", NONE);
        registrar.objective(52, "kr-1-praesens", NONE);
        registrar.objective(52, "kr-1-astra", NONE);
        registrar.objective(52, "kr-2-seal", NONE);
        // The Seal, int 1834, is used on the Starbell, and four ingredients are carried, each with
        // count 1.
        registrar.objective(52, "kr-2-starbell",
                QuestItemRequirement.use("Starbell Seal", 1, "From Astra.", "Starbell", 1834),
                QuestItemRequirement.carry("Unholy Symbol of Zamorak", 1, "Crafting / prayer shops.", 1029),
                QuestItemRequirement.carry("Cabbage", 1, "Farming / shops.", 18),
                QuestItemRequirement.carry("Bronze wire", 1, "Crafting.", 979),
                QuestItemRequirement.carry("Ball of wool", 1, "Crafting / sheep.", 207));
        // The wreath, int 1835, carried; stage 3 repeats this entry.
        registrar.objective(52, "kr-3-jr",
                QuestItemRequirement.carry("The Holy Wreath", 1, "Crafted at the Starbell.", 1835));
        // The reward objective carries nothing.
        registrar.objective(52, "kr-4-reward", NONE);
        // Stages 1 and 2 hold nothing.
        registrar.stage(52, 1, NONE);
        registrar.stage(52, 2, NONE);
        // Stage 3 is the only stage with an item, the same wreath entry as kr-3-jr.
        registrar.stage(52, 3,
                QuestItemRequirement.carry("The Holy Wreath", 1, "Crafted at the Starbell.", 1835));
        // Stage 4 holds nothing.
        registrar.stage(52, 4, NONE);

        // ── 90 Mage Arena ────────────────────────────────────────────────
        registrar.quest(90,
                QuestItemRequirement.supply("Death rune", 100,
                        "Kolodion forms — no armour/weapons in arena.", 38));
        // Mage Arena stage 1 supplies 100 Death runes, int 38, with a hint about banking gear
        // first.
        registrar.stage(90, 1,
                QuestItemRequirement.supply("Death rune", 100, "Bank gear before entering.", 38));
        // Mirror of stage 1.
        registrar.objective(90, "ma-1",
                QuestItemRequirement.supply("Death rune", 100, "Bank gear before entering.", 38));
        // Stages 2 and 3 and their objectives are empty.
        registrar.stage(90, 2, NONE);
        registrar.objective(90, "ma-2", NONE);
        registrar.stage(90, 3, NONE);
        registrar.objective(90, "ma-3", NONE);

        // ── 91 Barcrawl ──────────────────────────────────────────────────
        registrar.quest(91,
                QuestItemRequirement.carry("Barcrawl card", 1, "From Barbarian guard.", 668));
        // Barcrawl's only stage carries the card, int 668, the same int as the quest-level entry.
        registrar.stage(91, 1,
                QuestItemRequirement.carry("Barcrawl card", 1, "Collect pub signatures.", 668));
    }
}
