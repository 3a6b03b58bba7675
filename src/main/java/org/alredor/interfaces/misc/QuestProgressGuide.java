/*
 * Holds a fixed table of quest walkthrough steps, along with three sets of plain int codes for
 * quest categories, quest statuses and per-step states. One static initializer passes each quest
 * key and that key's Step records to register, in the order 0 to 50, then 90 and 91, then 51 and
 * 52. After the last register call it fills three arrays that give the display order of step ids
 * sharing one saved stage in keys 30 and 52. Each Step pairs a saved stage number with a short
 * instruction and a longer hint. Some steps also carry an id, and steps for an alternative route
 * carry a route label. Everything is built during class initialization, and Step objects cannot
 * change after construction.
 *
 * Holds per-quest lists of guide steps and turns a quest's raw progress stage into a snapshot for
 * display, with a state code per step, the completed count, the current and next indexes, and an
 * instruction line. register fills DEFINITIONS with normalised copies of steps. snapshot handles
 * unknown quests, finished (negative) stages and unstarted (zero) stages first. It then gives
 * snapshotSpecial a chance to build a result from inventory, equipment, ground items or
 * QuestGuideDetailState flags. If that returns null, it falls back to a plain comparison of each
 * step's stage with the raw stage.
 *
 * Works out the current guide step for several quests. Each snapshot method maps a numeric quest
 * stage to a step id and an instruction text, using hasInv checks, QuestGuideRuntime.hasNpcVisible
 * and, for some quests, named flags from an optional QuestGuideDetailState. It then hands the id
 * and text to snapshotOrderedSameStage, together with the ordered ids of the sibling steps within
 * that stage. Step is an immutable holder for one step's id, stage, text, hint and branch. Nothing
 * is stored between calls, so each result depends only on the arguments and on the checks made at
 * call time.
 *
 * Works out which step of a quest guide a player is on and what hint to show for it. Each quest
 * has its own private method that takes the quest stage, the Step table and, for some quests, the
 * stored detail flags. It picks a step id and hint text from the stage, from item checks through
 * hasInv and QuestGuideRuntime.hasEquippedItem, and from named flags read with detail.isSet or
 * getInt. Every method then hands the stage, steps, chosen id, hint and an ordered list of step
 * ids to snapshotOrderedSameStage, which builds the returned Snapshot. When detail is null, every
 * flag reads as unset or zero.
 *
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
 *
 * All state here is static and is set during class initialization. The JVM runs that
 * initialization once, before first use, under its own class-init lock. Every thread that reads
 * the constants, the map or the order arrays afterwards therefore sees the table as the static
 * block left it.
 */
public final class QuestProgressGuide {
	/**
	 * Category codes run 0 to 4 as bare ints. Nothing in this table ties a quest key to a
	 * category, so these values exist only for callers to compare against. Because they are
	 * untyped ints, the compiler will not stop a status or state code from being passed where a
	 * category code is expected.
	 */
	public static final int CAT_ALL = 0;
	public static final int CAT_F2P = 1;
	public static final int CAT_MEMBERS = 2;
	public static final int CAT_MINIQUEST = 3;
	/**
	 * Highest category code. A new category would take 5, because 0 to 4 are already used and the
	 * codes are told apart only by value.
	 */
	public static final int CAT_CUSTOM = 4;

	/**
	 * Status codes reuse the same small numbers as the other two code sets. For example,
	 * STATUS_COMPLETED and CAT_MINIQUEST are both 3, and STATUS_IN_PROGRESS and CAT_MEMBERS are
	 * both 2. A lone int value therefore does not reveal which set it came from; the caller has to
	 * know that from context.
	 */
	public static final int STATUS_ALL = 0;
	public static final int STATUS_NOT_STARTED = 1;
	public static final int STATUS_IN_PROGRESS = 2;
	/**
	 * Last status code. Together with STATUS_ALL at 0, the status range is 0 to 3.
	 */
	public static final int STATUS_COMPLETED = 3;

	/**
	 * Per-step state codes. STATE_COMPLETED is 0, while STATUS_COMPLETED is 3, so the two
	 * "completed" codes are different numbers. A step state of 0 compared against the status set
	 * would match STATUS_ALL rather than STATUS_COMPLETED. Keep the two sets apart when comparing.
	 */
	public static final int STATE_COMPLETED = 0;
	/**
	 * State 1 sits between the completed value (0) and the future value (2). Ordering by these
	 * values therefore ranks steps as completed, then current, then future, then unavailable.
	 */
	public static final int STATE_CURRENT = 1;
	public static final int STATE_FUTURE = 2;
	/**
	 * Highest state code, 3. It coincides with STATUS_COMPLETED and CAT_MINIQUEST, so the
	 * cross-set caution above applies here as well.
	 */
	public static final int STATE_UNAVAILABLE = 3;

	/**
	 * Static table whose Integer key and Step[] value match register's arguments: a quest key
	 * followed by that quest's steps. It is declared above the static block, and Java runs static
	 * initializers in text order, so the map already exists when the block's register calls run. A
	 * HashMap keeps no key order, so a list of quests in key order cannot be taken from iterating
	 * it.
	 */
	private static final Map<Integer, Step[]> DEFINITIONS = new HashMap<>();
	// Display order of the step ids that share one saved stage.
	private static final String[] FA_STAGE2_ORDER;
	/**
	 * These three fields are final with no initializer. Java therefore requires each one to be
	 * assigned exactly once in a static initializer, and the lines at the end of the static block
	 * do that. Deleting one of those assignments, or adding a second one, is a compile error.
	 * While the register calls are running, all three fields are still null.
	 */
	private static final String[] KR_STAGE1_ORDER;
	/**
	 * Names the two stage-2 steps of key 52 in order: the seal step, then the crafting step.
	 */
	private static final String[] KR_STAGE2_ORDER;

	/**
	 * Immutable record of one guide instruction. All five fields are final, are set only in the
	 * constructor, and have getters but no setters. The constructor is private, but Java lets the
	 * enclosing class call it. New steps therefore come only from this class's own step and
	 * branchStep helpers used in the static block.
	 */
	public static final class Step {
		/**
		 * Step id, such as "ds-rovin". Ids are not unique within a quest. Key 2 lists seven of its
		 * stage-2 ids again at stage 3, and lists "ds-keys-prysin" at both stages, so the id
		 * together with the stage is what tells those entries apart. The order arrays refer to
		 * steps only by this string, so renaming an id means editing the matching array entry too.
		 */
		private final String id;
		/**
		 * Saved quest stage this step belongs to. Many steps can share one stage; key 30, for
		 * instance, has eight at stage 2. In the table, stages run from 0 up to 16 (key 39) and
		 * none is negative, even though hints for keys 12 and 27 talk about endings saved as -1
		 * and -2.
		 */
		private final int stage;
		/**
		 * One-sentence instruction. Most are imperative ("Speak with..."), but several of key 39's
		 * later steps are short labels instead.
		 */
		private final String text;
		/**
		 * Longer guidance shown with the instruction. A hint may open with a bracketed marker, as
		 * in key 0 at stage 2, which starts with "[Warning]".
		 */
		private final String hint;
		/**
		 * Route label given as branchStep's third argument, such as "Phoenix Gang" or "Lucien
		 * ending". In the table it appears only in key 12, where two labelled routes share stage
		 * 4, and in key 27, where one labelled step shares stage 1 with three plain steps.
		 */
		private final String branch;

		/**
		 * Stores each argument exactly as received, with no checks. Null or empty strings are kept
		 * unchanged, so what an id-less or unlabelled step holds depends entirely on what the
		 * helper passes in. The parameter order (id, stage, text, hint, branch) differs from
		 * branchStep's call order, which places the label before the text.
		 */
		private Step(String id, int stage, String text, String hint, String branch) {
			this.id = id;
			this.stage = stage;
			this.text = text;
			this.hint = hint;
			this.branch = branch;
		}

		/**
		 * Plain accessors. The fields are final and are either Strings or an int, so no caller can
		 * change a Step through what these return.
		 */
		public String getId() { return id; }
		public int getStage() { return stage; }
		public String getText() { return text; }
		public String getHint() { return hint; }
		public String getBranch() { return branch; }
	}

	static {
		// Each register call takes a quest key followed by its steps. Two step forms appear:
		// step(stage, text, hint), which has no id, and step(id, stage, text, hint). Throughout
		// the table, every stage holding more than one step gives each of those steps an id, and
		// id-less steps always stand alone in their stage. Follow that rule when adding steps so
		// that steps sharing a stage can be told apart. Key 0 has four single steps at stages 0 to
		// 3.
		register(0,
			step(0,
				"Speak with Sir Amik Varze on the 1st floor of the White Knights' Castle in Falador and accept the mission.",
				"Requires 12 Quest Points. Bring the disguise and cabbage listed under Items."),
			step(1,
				"Travel to the Black Knights' Fortress north of Ice Mountain. Equip the bronze med helm and iron chainbody, enter, and listen at the grill.",
				"Use the hidden wall inside, climb up, and listen for the potion plan."),
			step(2,
				"Climb to the top floor and drop a regular cabbage down the hole above the cauldron.",
				"[Warning] Do not use a Draynor Manor cabbage."),
			step(3,
				"Return to Sir Amik Varze in Falador Castle and report the sabotage.",
				"He is on the 1st floor of the White Knights' Castle."));

		// Key 1 is one stage-1 step with nothing registered at stage 0, so the whole quest is a
		// single entry.
		register(1,
			step(1,
				"Bring 1 egg, 1 bucket of milk, and 1 pot of flour to the Cook in the Lumbridge Castle kitchen.",
				"Egg: chicken coop north of Lumbridge. Milk: dairy cow. Flour: Lumbridge windmill."));

		// Stages 2 and 3 hold the same eight ids with identical texts: ds-rovin through
		// ds-traiborn, plus ds-keys-prysin. Both stages therefore list the same key-gathering
		// steps. The arguments are not grouped by stage: the two ds-keys-prysin entries come after
		// the whole stage-3 block. Stage 2's eight steps are therefore not next to each other in
		// the call. Stage 4 then has two steps, equip and fight.
		register(2,
			step(0,
				"Speak with Gypsy Aris in Varrock Square.",
				"Pay 1 coin for the prophecy and note the exact incantation order. Cues activate after you accept."),
			step("ds-prysin", 1,
				"Talk to Sir Prysin about Silverlight.",
				"Find Sir Prysin in the south-west room of Varrock Palace. Tell him Gypsy Aris sent you."),
			step("ds-rovin", 2,
				"Get Captain Rovin's Silverlight key.",
				"Climb the palace stairs to Captain Rovin on the roof and explain the demon threat."),
			step("ds-drain-bucket", 2,
				"Take or fill a bucket for the palace drain.",
				"Pick up the empty bucket near the palace kitchen, or bring a bucket of water to the drain."),
			step("ds-drain-sink", 2,
				"Fill the empty bucket at the palace sink.",
				"Use the empty bucket on the kitchen sink, then pour the water down the drain."),
			step("ds-drain-use", 2,
				"Pour water down the palace drain.",
				"Use a bucket of water on the kitchen drain to wash Silverlight key 3 into the sewers."),
			step("ds-sewer-entrance", 2,
				"Enter the Varrock sewers for the washed key.",
				"Open the manhole north of the palace kitchen and climb down to recover the key."),
			step("ds-sewer-key", 2,
				"Pick up Silverlight key 3 in the sewers.",
				"Take your quest-owned Silverlight key from the sewer floor near the drain outlet."),
			step("ds-traiborn", 2,
				"Bring 25 bones to Wizard Traiborn.",
				"Climb the Wizards' Tower and give Traiborn bones until he returns Silverlight key 1."),
			step("ds-rovin", 3,
				"Get Captain Rovin's Silverlight key.",
				"Climb the palace stairs to Captain Rovin on the roof and explain the demon threat."),
			step("ds-drain-bucket", 3,
				"Take or fill a bucket for the palace drain.",
				"Pick up the empty bucket near the palace kitchen, or bring a bucket of water to the drain."),
			step("ds-drain-sink", 3,
				"Fill the empty bucket at the palace sink.",
				"Use the empty bucket on the kitchen sink, then pour the water down the drain."),
			step("ds-drain-use", 3,
				"Pour water down the palace drain.",
				"Use a bucket of water on the kitchen drain to wash Silverlight key 3 into the sewers."),
			step("ds-sewer-entrance", 3,
				"Enter the Varrock sewers for the washed key.",
				"Open the manhole north of the palace kitchen and climb down to recover the key."),
			step("ds-sewer-key", 3,
				"Pick up Silverlight key 3 in the sewers.",
				"Take your quest-owned Silverlight key from the sewer floor near the drain outlet."),
			step("ds-traiborn", 3,
				"Bring 25 bones to Wizard Traiborn.",
				"Climb the Wizards' Tower and give Traiborn bones until he returns Silverlight key 1."),
			step("ds-keys-prysin", 2,
				"Return all 3 Silverlight keys to Sir Prysin.",
				"Hand Sir Prysin keys 1, 2, and 3 to receive Silverlight."),
			step("ds-keys-prysin", 3,
				"Return all 3 Silverlight keys to Sir Prysin.",
				"Hand Sir Prysin keys 1, 2, and 3 to receive Silverlight."),
			step("ds-equip", 4,
				"Equip Silverlight before fighting Delrith.",
				"Wield Silverlight from your inventory, then travel to the dark wizards' circle."),
			step("ds-delrith", 4,
				"Defeat Delrith and recite the Gypsy's incantation.",
				"Attack Delrith south of Varrock, then chant the exact word order Gypsy Aris gave you."));

		// Key 3 gives its only step an id even though the step is alone in stage 1. Ids are
		// required wherever a stage is shared, but they may also appear on lone steps.
		register(3,
			step("doric-1", 1,
				"Bring 6 clay, 4 copper ore, and 2 iron ore to Doric at his workshop north of Falador.",
				"His hut is on the road toward Goblin Village. Use unnoted ores."));

		// Stages 1 and 2 are id-less single steps. Stage 3 splits into two id'd steps, fetching
		// the skull and then placing it, listed in the order they are done.
		register(4,
			step(1,
				"Speak with Father Aereck in Lumbridge Church and Father Urhney in the swamp.",
				"Talk to Father Aereck in the Lumbridge Church, then visit Father Urhney in his hut in the south-west Lumbridge Swamp to obtain the Ghostspeak Amulet."),
			step(2,
				"Wear the Ghostspeak Amulet and speak with the Restless Ghost in the Lumbridge graveyard crypt.",
				"Equip the Ghostspeak Amulet, enter the crypt in Lumbridge church graveyard, and speak to the ghost to find out where his skull was lost."),
			step("rg-3-skull", 3,
				"Retrieve the ghost's skull from the Wizards' Tower basement.",
				"Go to the Wizards' Tower basement and take the skull from the altar (beware the skeleton)."),
			step("rg-3-coffin", 3,
				"Place the skull in the ghost's coffin in Lumbridge graveyard.",
				"With the skull in inventory, use it on the open coffin to finish."));

		// Key 5 has four single steps at stages 1 to 4. The digit in each id ("gd-1" to "gd-4")
		// matches the step's stage.
		register(5,
			step("gd-1", 1,
				"Speak with General Bentnoze and General Wartface in Goblin Village (or the Port Sarim bartender tip).",
				"Visit Goblin Village north of Falador and speak to the goblin generals about their armour colour dispute. The bartender at the Rusty Anchor in Port Sarim can also point you here."),
			step("gd-2", 2,
				"Bring the generals an orange dyed goblin chainmail.",
				"Dye a standard goblin mail with orange dye (red dye + yellow dye from Aggie in Draynor) and give it to the generals."),
			step("gd-3", 3,
				"Bring the generals a dark blue dyed goblin chainmail.",
				"Dye another goblin mail with blue dye (from Aggie using woad leaves) and give the dark blue armour to the generals."),
			step("gd-4", 4,
				"Give the generals a standard light blue / brown goblin chainmail.",
				"Give the generals a plain, undyed goblin chainmail to settle their argument once and for all."));

		// Stage 2 holds four steps: three part recoveries in any written order, then
		// "ern-2-return", the hand-in, listed last.
		register(6,
			step("ern-1", 1,
				"Find Professor Oddenstein on the top floor of Draynor Manor.",
				"Veronica already started the quest. Enter the manor and speak with Professor Oddenstein about Ernest."),
			step("ern-2-gauge", 2,
				"Recover the pressure gauge from the manor fountain.",
				"Poison the fountain fish with poisoned fish food, then search the fountain for the pressure gauge."),
			step("ern-2-tube", 2,
				"Recover the rubber tube from the locked closet.",
				"Dig the compost heap for the closet key, unlock the closet door, and take the rubber tube."),
			step("ern-2-oil", 2,
				"Recover the oil can from the basement lever puzzle.",
				"Climb into the manor basement and solve the lever puzzle to reach the oil can."),
			step("ern-2-return", 2,
				"Return all three machine parts to Professor Oddenstein.",
				"Hand the pressure gauge, rubber tube, and oil can to Oddenstein so he can reverse the pouletmorph."));

		// Single-step quest: all four beads and the delivery are folded into one stage-1 entry.
		register(7,
			step("imp-1", 1,
				"Collect all 4 colored beads and deliver them to Wizard Mizgog at the Wizards' Tower.",
				"Kill imps or trade with players to obtain 1 Red bead, 1 Yellow bead, 1 Black bead, and 1 White bead. Climb to the top floor of the Wizards' Tower to give them to Wizard Mizgog."));

		// Stage 1 holds three steps in delivery order (smuggle, retrieve, deliver), and stages 2
		// and 3 hold one each. The "pt-1-" prefix echoes the stage number. That is a naming habit,
		// not a rule: key 2's and key 34's ids contain no stage number at all.
		register(8,
			step("pt-1-smuggle", 1,
				"Smuggle Karamjan rum through Luthas' banana crate.",
				"Buy rum on Karamja, stash it in the plantation banana crate, fill the crate, and talk to Luthas so the shipment leaves."),
			step("pt-1-wydin", 1,
				"Retrieve the rum from Wydin's banana crate in Port Sarim.",
				"Wear a white apron, enter Wydin's back room, and search the banana crate for your rum."),
			step("pt-1-frank", 1,
				"Deliver the rum to Redbeard Frank for Hector's chest key.",
				"Bring the smuggled rum to Redbeard Frank at the Rusty Anchor in Port Sarim."),
			step("pt-2", 2,
				"Unlock Hector's chest upstairs in the Blue Moon Inn.",
				"Use Hector's chest key on the chest upstairs in the Blue Moon Inn in Varrock and read the pirate message."),
			step("pt-3", 3,
				"Dig up the treasure in Falador Park.",
				"Use a spade just behind the south bench / flowerbed crosshairs in Falador Park."));

		// Stage 2 has three steps, forge the key, gather the gear and do the rescue, between
		// single steps at stages 1 and 3.
		register(9,
			step("pa-1", 1,
				"Speak with Osman the spymaster outside Al Kharid Palace.",
				"Hassan already started the quest. Report to Osman for the rescue plan and Leela's help."),
			step("pa-2-key", 2,
				"Imprint Lady Keli's key and forge a bronze copy via Osman / Leela.",
				"Use soft clay on Keli's key, bring the print and a bronze bar to Osman, then collect the bronze key from Leela."),
			step("pa-2-gear", 2,
				"Gather the disguise, rope, and beers, then prepare with Leela.",
				"Get a blonde wig, skin paste, pink skirt, rope, and 3 beers. Talk to Leela when ready."),
			step("pa-2-rescue", 2,
				"Free Prince Ali from Draynor jail.",
				"Drunk-guard Joe with beers, tie Keli with rope, unlock the cell, and give Ali the disguise."),
			step("pa-3", 3,
				"Return to Chancellor Hassan for the reward.",
				"With the Prince freed, speak to Hassan in Al Kharid Palace to claim payment."));

		// Stages 1 to 7, one step each except stage 5, which has two: picking the berries and then
		// taking them to the Apothecary.
		register(10,
			step("rj-1", 1,
				"Deliver Romeo's message to Juliet in her mansion.",
				"Romeo already started the quest. Enter the west Varrock mansion and speak with Juliet on the balcony."),
			step("rj-2", 2,
				"Deliver Juliet's reply to Romeo in Varrock Square.",
				"Return to Romeo in Varrock Square and give him Juliet's letter."),
			step("rj-3", 3,
				"Consult Father Lawrence in the Varrock church.",
				"Visit Father Lawrence in the church in north-east Varrock to ask for a solution."),
			step("rj-4", 4,
				"Speak with the Apothecary in south-west Varrock about Cadava potion.",
				"Father Lawrence sends you to the Apothecary. Tell him about Romeo and Juliet so he asks for cadavaberries."),
			step("rj-5-berries", 5,
				"Pick cadavaberries south-east of Varrock.",
				"Gather cadavaberries (gloves help) from the bushes south-east of Varrock."),
			step("rj-5-apo", 5,
				"Bring cadavaberries to the Apothecary for Cadava potion.",
				"Hand the berries to the Apothecary; he shakes up the Cadava potion."),
			step("rj-6", 6,
				"Deliver the Cadava potion to Juliet in her mansion.",
				"Take the Cadava potion to Juliet on her balcony. She drinks it and sends you to Romeo."),
			step("rj-7", 7,
				"Tell Romeo Juliet has the cadava potion.",
				"Speak to Romeo in Varrock Square about Juliet and the potion to finish the quest."));

		// Single stage-1 step. The hint's wording on partial deliveries and the 20-ball total is
		// guide text only; nothing in this class counts balls.
		register(11,
			step("sheep-1", 1,
				"Shear sheep and spin balls of wool for Fred the Farmer.",
				"Use shears on sheep north of Lumbridge, spin wool upstairs in Lumbridge Castle, and hand balls to Fred. Partial deliveries count; he pays 60 coins when 20 balls have been handed in total."));

		// Stage 3 holds two plain steps. Stage 4 holds two branchStep entries whose third argument
		// is the route label. branchStep's argument order is id, stage, label, text, hint, so the
		// label sits between the stage and the text. Swapping it with the text would compile but
		// would show the label as the instruction. Stage 5 is one shared hand-in step.
		register(12,
			step("arrav-read-and-choose", 1,
				"Speak with Reldo in the Varrock Palace Library and choose a gang with your partner.",
				"Talk to Reldo in Varrock Palace Library, read the book on the shelf, and decide whether you will join the Phoenix Gang or Black Arm Gang (your partner must join the other)."),
			step("arrav-bribe-baraek", 2,
				"Pay Baraek 20 coins for Phoenix hideout directions",
				"Reldo has already sent you to Baraek. Pay the fur trader 20 coins; he describes the VTAM corporation door in south-east Varrock."),
			step("arrav-straven", 3,
				"Talk to Straven at the Phoenix / VTAM hideout",
				"The bribe is already paid. Enter the Phoenix hideout and speak to Straven to offer your services."),
			step("arrav-jonny", 3,
				"Kill Jonny the Beard for Straven's intelligence report",
				"After Straven gives the loyalty mission, kill Jonny the Beard in the Blue Moon Inn and return his report. The saved stage stays at 3 until that kill advances you."),
			branchStep("arrav-phoenix-route", 4, "Phoenix Gang",
				"Phoenix route: finish Straven's mission if needed, enter the hideout, and retrieve the Phoenix shield half.",
				"With Jonny's report delivered, enter the Phoenix hideout in south-east Varrock, open the chest for the Phoenix shield half, and take both halves to Curator Haig Halen."),
			branchStep("arrav-black-arm-route", 4, "Black Arm Gang",
				"Black Arm route: steal two Phoenix crossbows, talk to Katrine, and retrieve the Black Arm shield half.",
				"Talk to Charlie the Tramp and Katrine, use the weapon storehouse key from your partner to steal 2 Phoenix crossbows for Katrine, grab the Black Arm shield half upstairs, and take both halves to Curator Haig Halen."),
			step("arrav-king-hand-in", 5,
				"Give one whole certificate to King Roald (stage 5).",
				"The Curator issues two whole certificates for both shield halves. Each eligible player hands one certificate to King Roald. Phoenix finishes at -1; Black Arm receives the normal completion update followed by -2."));

		// Stages 1 to 6 are single steps except stage 5, which has two: gathering the materials,
		// then handing them to Thurgo.
		register(13,
			step("ks-1", 1,
				"Ask Reldo in Varrock Palace Library about the Imcando dwarves.",
				"The Squire already started the quest. Speak with Reldo about the Imcando dwarves."),
			step("ks-2", 2,
				"Give Thurgo a redberry pie at Mudskipper Point.",
				"Bring a redberry pie to Thurgo in his hut south of Port Sarim to gain his trust."),
			step("ks-3", 3,
				"Ask Thurgo to forge a knight's sword.",
				"After the pie, ask Thurgo about making a special sword so he requests a portrait."),
			step("ks-4", 4,
				"Steal Sir Vyvin's portrait from his cupboard.",
				"Have the Squire distract Sir Vyvin, then search the cupboard in Sir Vyvin's room for the portrait."),
			step("ks-5-materials", 5,
				"Mine blurite and gather two iron bars for Thurgo.",
				"Mine blurite in the Asgarnia Ice Dungeon and bring two iron bars with you."),
			step("ks-5-thurgo", 5,
				"Give blurite and two iron bars to Thurgo.",
				"Hand the materials to Thurgo so he forges the Faladian knight's sword."),
			step("ks-6", 6,
				"Deliver the replica sword to the Squire.",
				"Take the forged sword to the Squire in Falador Castle courtyard."));

		// One stage-1 step followed by three stage-2 steps (garlic, coffin, kill) in the order
		// they are done.
		register(14,
			step("vs-1", 1,
				"Buy Dr Harlow a beer and receive a wooden stake.",
				"Morgan already started the quest. Find Dr Harlow (Jolly Boar / Blue Moon), buy him a beer, and take the stake."),
			step("vs-2-garlic", 2,
				"Collect garlic from Morgan's cupboard.",
				"Search the cupboard upstairs in Morgan's house in Draynor for garlic."),
			step("vs-2-coffin", 2,
				"Open Count Draynor's coffin in the manor basement.",
				"Enter Draynor Manor basement and open the coffin to force Count Draynor out."),
			step("vs-2-count", 2,
				"Slay Count Draynor with a stake and hammer.",
				"Equip the stake, carry a hammer and garlic, and finish Count Draynor."));

		// Two single steps. The stage-2 hint says the hand-in itself moves the quest from stage 1
		// to stage 2.
		register(15,
			step("wp-1", 1,
				"Speak with Hetty in Rimmington and collect the 4 potion ingredients.",
				"Talk to Hetty in Rimmington. Gather: 1 Eye of Newt (from Betty in Port Sarim), 1 Onion (from the field north of Rimmington), 1 Rat's Tail (kill a rat in the house next door), and 1 Burnt Meat (cook raw meat twice)."),
			step("wp-2", 2,
				"Drink from Hetty's cauldron after she brews the potion.",
				"Hand all 4 ingredients to Hetty (advances to stage 2), then drink from her cauldron to finish."));

		// Stage 2 is the largest block here, with six steps from map pieces through sailing. Stage
		// 3 has two steps, equipping the shield and then fighting, so the shield instruction comes
		// before the fight.
		register(16,
			step("dsl-1", 1,
				"Ask Oziach in Edgeville about the Rune platebody.",
				"The Guildmaster already started the quest. Speak with Oziach in Edgeville to accept the dragon-slaying proof."),
			step("dsl-2-maps", 2,
				"Gather and combine the three Crandor map pieces.",
				"Ask the Guildmaster for Melzar / Wormbrain / Oracle routes. Combine the three map pieces into one map."),
			step("dsl-2-shield", 2,
				"Get the Anti-dragon shield from Duke Horacio.",
				"Ask Duke Horacio in Lumbridge Castle for a flameproof Anti-dragon shield."),
			step("dsl-2-buy", 2,
				"Buy the Lady Lumbridge from Klarense in Port Sarim.",
				"Pay Klarense 2000 coins for the damaged ship at Port Sarim docks."),
			step("dsl-2-repair", 2,
				"Repair the Lady Lumbridge hole with planks and nails.",
				"Use 3 planks and 12 steel nails (4 nails per plank) with a hammer on the ship hole."),
			step("dsl-2-ned", 2,
				"Hire Ned in Draynor Village to captain the ship.",
				"With the ship repaired, ask Ned in Draynor Village to sail the Lady Lumbridge."),
			step("dsl-2-sail", 2,
				"Sail to Crandor with Ned on the Lady Lumbridge.",
				"Board the ship in Port Sarim, show Ned the Crandor map, and set sail."),
			step("dsl-3-equip", 3,
				"Equip the Anti-dragon shield before fighting Elvarg.",
				"Wear the Anti-dragon shield. Without it Elvarg's breath is devastating."),
			step("dsl-3-elvarg", 3,
				"Defeat Elvarg in the Crandor volcano dungeon.",
				"Enter Elvarg's lair under Crandor and slay her to finish."));

		// Same shape as key 4: id-less single steps at stages 1 and 2, then three id'd steps
		// sharing stage 3 (ball, fight, return).
		register(17,
			step(1,
				"Speak with the boy outside the witch's house in Taverley to offer help.",
				"Talk to the crying boy outside the fenced garden in Taverley to learn that his ball was kicked into Nora T. Hagg's garden."),
			step(2,
				"Infiltrate the witch's house, retrieve the garden key, and enter the garden shed.",
				"Put on leather gloves, search the witch's house, use cheese on the mouse hole with a magnet to get the key, sneak past the witch in the garden, and unlock the shed."),
			step("wh-3-ball", 3,
				"Attempt to take the boy's ball from the shed.",
				"Trying to take the ball starts the shapeshifter fight if it is not already defeated."),
			step("wh-3-experiment", 3,
				"Defeat all four forms of the witch's experiment.",
				"Fight the human, spider, bear, and wolf forms. The aura follows the current form."),
			step("wh-3-boy", 3,
				"Return the ball to the boy in Taverley.",
				"With the ball in inventory, give it to the boy outside the witch's garden to finish."));

		// Stage 3 is a single id'd step. Stage 4 holds four steps: branch, carve, equip, enter the
		// shed.
		register(18,
			step("lc-1", 1,
				"Chop the marked tree to find Shamus the leprechaun.",
				"The adventurers already started the quest. Chop the marked tree near the Lumbridge Swamp camp to reveal Shamus."),
			step("lc-2", 2,
				"Travel to Entrana and find the Dramen tree in the dungeon.",
				"Bank weapons and armour, sail to Entrana, enter the dungeon cave, and locate the Dramen tree."),
			step("lc-3-spirit", 3,
				"Defeat the Tree Spirit guarding the Dramen tree.",
				"Chopping the Dramen tree spawns the Tree Spirit. Defeat it before taking a branch."),
			step("lc-4-branch", 4,
				"Cut a Dramen branch from the Dramen tree.",
				"With the Tree Spirit defeated, chop the Dramen tree again for a branch."),
			step("lc-4-carve", 4,
				"Carve the Dramen branch into a Dramen staff.",
				"Use a knife on the Dramen branch (Crafting 31) to make the staff."),
			step("lc-4-equip", 4,
				"Equip the Dramen staff.",
				"Wear the Dramen staff before entering the Zanaris shed."),
			step("lc-4-shed", 4,
				"Enter the shed in Lumbridge Swamp with the Dramen staff equipped.",
				"Equip the staff and enter the small shed door in Lumbridge Swamp to finish."));

		// Stages 1 and 2 list the same four tasks with near-identical texts but different ids
		// ("hq-1-*" versus "hq-2-*"). Key 2 instead repeats identical ids across its two stages.
		// Both patterns occur, so code that matches steps by id alone behaves differently for the
		// two quests.
		register(19,
			step("hq-1-armband", 1,
				"Obtain a Master Thief Armband.",
				"Achetties already started the trials. Use your opposite-gang Shield of Arrav contact for the thieves' armband."),
			step("hq-1-eel", 1,
				"Catch and cook a lava eel.",
				"Fish a raw lava eel and cook it for the fishing trial trophy."),
			step("hq-1-feather", 1,
				"Take a whole Entrana Firebird feather with ice gloves.",
				"Wear ice gloves and pluck one whole red Firebird feather on Entrana (do not split it)."),
			step("hq-1-achetties", 1,
				"Deliver all three trophies to Achetties.",
				"Hand the armband, cooked lava eel, and whole Firebird feather to Achetties together."),
			step("hq-2-armband", 2,
				"Obtain a Master Thief Armband.",
				"Finish the thieves' armband route if you still need it."),
			step("hq-2-eel", 2,
				"Catch and cook a lava eel.",
				"Fish and cook a lava eel if you still need it."),
			step("hq-2-feather", 2,
				"Take a whole Entrana Firebird feather with ice gloves.",
				"Wear ice gloves and pluck one whole red Firebird feather if you still need it."),
			step("hq-2-achetties", 2,
				"Deliver all three trophies to Achetties.",
				"Hand the armband, cooked lava eel, and whole Firebird feather to Achetties together."));

		// Stage 2 has two steps, dipping the meats in the cauldron and then returning them,
		// between single steps at stages 1 and 3.
		register(20,
			step("dr-1", 1,
				"Speak with Sanfew in Taverley about the purification meats.",
				"Kaqemeex already started the quest. Find Sanfew upstairs in the Taverley herbalist shop."),
			step("dr-2-cauldron", 2,
				"Dip raw beef, chicken, rat, and bear meat in the Cauldron of Thunder.",
				"Gather the four raw meats, enter Taverley Dungeon, and dip each into the Cauldron of Thunder."),
			step("dr-2-sanfew", 2,
				"Return the enchanted meats to Sanfew.",
				"Hand enchanted beef, chicken, rat, and bear meat to Sanfew."),
			step("dr-3", 3,
				"Return to Kaqemeex at the Stone Circle to unlock Herblaw.",
				"Speak with Kaqemeex north of Taverley to finish the ritual."));

		// Stages 1 to 5 are single steps, except stage 3, which pairs getting Excalibur with the
		// summoning ritual.
		register(21,
			step("mc-1", 1,
				"Ask Sir Gawain how to enter Morgan le Fay's keep.",
				"King Arthur already started the quest. Speak with Sir Gawain in Camelot about the keep."),
			step("mc-2", 2,
				"Ask Sir Lancelot about smuggling into Keep Le Faye.",
				"Talk to Sir Lancelot, then hide in an Ardougne docks crate to reach the keep and confront Morgan le Fay."),
			step("mc-3-excalibur", 3,
				"Obtain Excalibur from the Lady of the Lake.",
				"Visit the Lady of the Lake near Taverley, pass her purity test, and claim Excalibur."),
			step("mc-3-ritual", 3,
				"Summon Thrantax with a lit black candle and bat bones.",
				"At Camelot's pentagram, drop bat bones while holding a lit black candle and bind Thrantax with the correct words."),
			step("mc-4", 4,
				"Shatter Merlin's crystal with Excalibur.",
				"Use Excalibur on the giant crystal to free Merlin."),
			step("mc-5", 5,
				"Report Merlin's freedom to King Arthur.",
				"Return to King Arthur in Camelot Castle to be knighted."));

		// The stage-1 hint says speaking to the Seer moves the quest to stage 2. Stage 2 then
		// lists the three cage captures in no required order, followed by the hand-in.
		register(22,
			step("sc-1", 1,
				"Ask the Seer in Seers' Village where the scorpions fled.",
				"Thormac already gave you the cage. Speak with the Seer for the Taverley dungeon location (advances to stage 2)."),
			step("sc-2-tav", 2,
				"Cage the Kharid scorpion in Taverley Dungeon.",
				"Use the cage on the scorpion behind the wall crack in Taverley Dungeon."),
			step("sc-2-barb", 2,
				"Cage the Kharid scorpion at the Barbarian Outpost.",
				"Use the cage on the scorpion near the Barbarian Outpost agility area."),
			step("sc-2-monk", 2,
				"Cage the Kharid scorpion upstairs in the Monastery.",
				"Requires 31 Prayer. Use the cage on the upstairs Monastery scorpion."),
			step("sc-2-thormac", 2,
				"Return the full scorpion cage to Thormac.",
				"Hand the cage with all three scorpions to Thormac to finish."));

		// Stages 1 to 7 are id-less single steps. Stage 8 has two id'd steps: the fight, then the
		// hand-in.
		register(23,
			step(1,
				"Speak with Dimintheis in south-east Varrock about his family crest.",
				"Talk to Dimintheis in south-east Varrock to learn that his 3 estranged sons hold the fragments of the family crest."),
			step(2,
				"Find Caleb in Catherby and bring him a cooked fish salad for the 1st crest piece.",
				"Find Caleb in Catherby and cook him a salad of cooked swordfish, salmon, tuna, bass, and shrimp to obtain the first crest piece."),
			step(3,
				"Ask the Gem Trader in Al Kharid where to find Avan.",
				"After Caleb's crest piece, ask the Gem Trader about Adam Fitzharmon / Avan. He points you to the desert scorpion pit."),
			step(4,
				"Speak with Avan in the Al Kharid scorpion pit about the crest.",
				"Find Avan in the desert gold pit. He asks for perfect-gold ruby ring and necklace and names Boot the dwarf."),
			step(5,
				"Ask Boot the dwarf about high quality gold.",
				"Talk to Boot in the Dwarven Mine about perfect gold. He sends you to rocks east of Ardougne (advances to stage 6)."),
			step(6,
				"Mine perfect gold, craft Avan's jewelry, and trade it for the 2nd crest piece.",
				"Mine perfect gold, craft the ruby ring and necklace, and give both to Avan for crest fragment two (advances to stage 7)."),
			step(7,
				"Cure Johnathon with Antipoison at the Jolly Boar Inn.",
				"Use an Antipoison on Johnathon at the wilderness-edge inn. He sends you after Chronozon (advances to stage 8)."),
			step("fc-chronozon", 8,
				"Defeat Chronozon for the final crest fragment.",
				"In Chronozon's cave, hit him with all four elemental Blast death spells, then take crest fragment three."),
			step("fc-dimintheis", 8,
				"Combine the crest pieces and return the Family Crest to Dimintheis.",
				"Assemble the Family Crest and deliver it to Dimintheis in Varrock to finish and choose gauntlets."));

		// Stage 1 holds four steps (password, label, apply, delivery) in the order the hints
		// require. Stage 2 has two.
		register(24,
			step("tt-1-horacio", 1,
				"Learn the mansion password from Horacio the gardener.",
				"Kangai already started the quest. Ask Horacio outside Handelmort Mansion for the password (Kurt)."),
			step("tt-1-label", 1,
				"Take the Handelmort address label from the RPDT crate.",
				"At the Ardougne RPDT depot, search the labeled crate (329) for the address label."),
			step("tt-1-apply", 1,
				"Stick the address label on the teleport-block crate.",
				"Use the address label on RPDT crate 328 (Misthalin-bound teleport block)."),
			step("tt-1-rpdt", 1,
				"Ask the RPDT employee to deliver the labeled crate.",
				"With the label already stuck on crate 328, ask the RPDT employee to deliver it now (advances to stage 2)."),
			step("tt-2-chest", 2,
				"Enter Handelmort Mansion and take the tribal totem from the chest.",
				"Password Kurt at the door. Search the upstairs chest for the tribal totem."),
			step("tt-2-kangai", 2,
				"Return the tribal totem to Kangai Mau in Brimhaven.",
				"Hand the totem to Kangai Mau to finish the quest."));

		// Starts at stage 0 with an id'd step. Stage 1 pairs a conditional pass-recovery step with
		// the hint step. Stages 2 and 3 are single steps.
		register(25,
			step("fish-vestri-start", 0,
				"Speak with Vestri the dwarf at the White Wolf Mountain tunnel.",
				"Talk to Vestri at the mountain tunnel entrance to receive your fishing contest pass."),
			step("fish-vestri-pass", 1,
				"Recover your fishing contest pass from Vestri if you lost it.",
				"Vestri keeps spare passes. Recover one only when you no longer have the pass."),
			step("fish-jack", 1,
				"Ask Grandpa Jack for fishing contest hints.",
				"With the pass, talk to Grandpa Jack near Hemenster and ask for hints (red vine worms / outflow pipes). That advances you to stage 2."),
			step("fish-contest", 2,
				"Win the Hemenster fishing contest.",
				"Dig red vine worms in McGrubor's Wood, foul the champion's spot with garlic, catch the giant carp with the worm bait, and show it to Bonzo."),
			step("fish-vestri-trophy", 3,
				"Give the Hemenster fishing trophy to Vestri.",
				"After Bonzo awards the trophy, return to Vestri at the White Wolf Mountain tunnel to finish."));

		// Six stages, one id'd step each, so every stage from 1 to 6 has exactly one instruction.
		register(26,
			step("monk-blanket", 1,
				"Recover the stolen blanket and return it to Brother Omad.",
				"Under the ring of stones in the forest, take the blanket from the thieves' cave and bring it back to Brother Omad."),
			step("monk-find-cedric", 2,
				"Ask Brother Omad about the party, then look for Brother Cedric.",
				"Omad wants Cedric back with the wine. Agree to look for him in the forest near the monastery."),
			step("monk-cedric-drunk", 3,
				"Find drunk Brother Cedric in the forest.",
				"Talk to Brother Cedric until he admits he needs water before he can help with the wine cart."),
			step("monk-cedric-water", 4,
				"Give Brother Cedric a bucket of water.",
				"Use a bucket of water on Cedric. After he drinks, the server advances you to the cart-repair step."),
			step("monk-cedric-logs", 5,
				"Bring Brother Cedric some logs to fix his cart.",
				"Cedric already has water. Talk to him and give him logs so he can repair the cart."),
			step("monk-omad-finish", 6,
				"Return to Brother Omad and tell him Cedric is on his way.",
				"After Cedric accepts the logs, speak to Brother Omad at the monastery to finish the quest."));

		// Stage 1 mixes three plain steps with one branchStep labelled "Lucien ending". The other
		// outcome is a plain step at stage 2 with no label. A branch label therefore does not
		// imply a sibling labelled step in the same stage.
		register(27,
			step("ti-start", 1,
				"Speak with Lucien in the Flying Horse Inn in East Ardougne.",
				"Talk to Lucien in the Flying Horse Inn in East Ardougne to receive the Pendant of Lucien and your mission."),
			step("ti-lesarkus", 1,
				"Infiltrate the Temple of Ikov dungeon and defeat the Fire Warrior of Lesarkus.",
				"Cross with Boots of Lightness, then range Lesarkus with ice arrows and an equipped yew or magic bow."),
			step("ti-guardian", 1,
				"Decide inside the temple: Staff of Armadyl or the Guardians.",
				"After Lesarkus, confront the Guardians of Armadyl. Take the staff for Lucien's ending, or side with the Guardians for the Armadyl pendant."),
			branchStep("ikov-lucien-ending", 1, "Lucien ending",
				"Give the Staff of Armadyl to Lucien near Edge (quest ends at -2).",
				"With the staff in inventory, hand it to Edge Lucien for the Lucien ending (-2)."),
			step("ti-lucien", 2,
				"Equip the Armadyl pendant and defeat Lucien.",
				"After siding with the Guardians, wear the Pendant of Armadyl and defeat Lucien near Edge (quest ends at -1)."));

		// One stage-0 step, then five stage-1 steps: four cog placements and the final talk. The
		// hints name the stored values that mark each cog as placed, and state that the four
		// placements may be done in any order.
		register(28,
			step("clock-start", 0,
				"Speak with Brother Kojo in the Clock Tower south of Ardougne zoo.",
				"Talk to Brother Kojo in the Clock Tower to learn about the 4 displaced colored cogs."),
			step("clock-purple-1st", 1,
				"Place the purple cog on the top-floor purple spindle.",
				"Dungeon purple cog -> tower top purple pole (cache 1st_cog). Order with the other three cogs is free."),
			step("clock-black-2nd", 1,
				"Place the black cog on the ground-floor black spindle.",
				"Cool the burning black cog with ice gloves or water, then fit it on the ground floor pole (cache 2nd_cog)."),
			step("clock-blue-3rd", 1,
				"Place the blue cog on the blue spindle.",
				"Retrieve the blue cog from the rat dungeon and fit it on the matching pole (cache 3rd_cog)."),
			step("clock-red-4th", 1,
				"Place the red cog on the red spindle.",
				"Retrieve the red cog from the ogre room and fit it on the matching pole (cache 4th_cog)."),
			step("clock-kojo-finish", 1,
				"Speak with Brother Kojo after all four cogs are placed.",
				"Kojo only completes the quest once 1st_cog through 4th_cog are all set."));

		// Stage 3 has three steps (whistle, Titan, Fisher King) and stage 5 has two (take the
		// Grail, return it). Stages 1, 2 and 4 are single steps.
		register(29,
			step("hg-1", 1,
				"Ask Merlin in the Camelot library about the Holy Grail.",
				"King Arthur already started the quest. Speak with Merlin upstairs in the Camelot library."),
			step("hg-2", 2,
				"Ask the High Priest on Entrana about the Holy Grail.",
				"Travel to Entrana and speak with the High Priest; the crone will give the whistle clue."),
			step("hg-3-whistle", 3,
				"Obtain a Magic Whistle from Brother Galahad's house.",
				"Visit Brother Galahad west of McGrubor's Wood for the napkin, then take a Magic Whistle from his house."),
			step("hg-3-titan", 3,
				"Blow the whistle and defeat the Black Knight Titan with Excalibur.",
				"Blow the Magic Whistle where the six heads face near Draynor Manor, then defeat the Titan with Excalibur."),
			step("hg-3-fisher", 3,
				"Speak with the Fisher King inside the castle.",
				"Ring the bell to enter Fisher Castle and speak with the Fisher King about Percival."),
			step("hg-4", 4,
				"Free Sir Percival from the Goblin Village sack.",
				"Use the Magic Golden Feather to find the sack, free Percival, and give him a Magic Whistle."),
			step("hg-5-grail", 5,
				"Take the Holy Grail from the restored Fisher Castle.",
				"Whistle into the restored realm and collect the Holy Grail from the top floor."),
			step("hg-5-arthur", 5,
				"Return the Holy Grail to King Arthur.",
				"Bring the Holy Grail to King Arthur in Camelot Castle."));

		// Eight of the ten steps share stage 2. FA_STAGE2_ORDER at the end of the static block
		// names those eight ids in the same sequence they are passed here. "fa-3" alone makes up
		// stage 3.
		register(30,
			step("fa-1", 1,
				"Speak with Lady Servil outside Port Khazard about her captured family.",
				"Talk to Lady Servil near the entrance to Port Khazard to learn about Justin and Jeremy Servil."),
			step("fa-2-jeremy", 2,
				"Free Jeremy Servil from his cell in Khazard armour.",
				"Equip Khazard armour, unlock Jeremy's cell, then prepare for the arena fights."),
			step("fa-2-ogre", 2,
				"Defeat the owned Khazard Ogre in the arena.",
				"Fight the Khazard Ogre while the encounter substate is active."),
			step("fa-2-general", 2,
				"Speak with General Khazard after the ogre.",
				"After the ogre falls, talk to General Khazard for the jail sequence."),
			step("fa-2-hengrad", 2,
				"Speak with Hengrad in the jail cell.",
				"Talk to Hengrad while waiting for the next arena fight."),
			step("fa-2-scorpion", 2,
				"Defeat the Khazard Scorpion in the arena.",
				"Fight the owned Khazard Scorpion."),
			step("fa-2-bouncer", 2,
				"Defeat Bouncer in the arena.",
				"After the scorpion, fight Bouncer. The saved stage becomes 3 when he dies."),
			step("fa-2-general-opt", 2,
				"Optional: face General Khazard, or escape the arena.",
				"You may fight General Khazard or leave the arena to report to Lady Servil."),
			step("fa-2-servil", 2,
				"Return to Lady Servil outside Port Khazard.",
				"Escape complete \u2014 report back to Lady Servil (stage advances to 3 after Bouncer)."),
			step("fa-3", 3,
				"Escape and report back to Lady Servil for your reward.",
				"After Bouncer falls the saved stage becomes 3. Return to Lady Servil outside Port Khazard to finish."));

		// Stages 1 to 4 are single steps. Stages 5 and 6 each pair a recovery with a hand-in to
		// King Bolren.
		register(31,
			step("tgv-1", 1,
				"Speak with Commander Montai on the battlefield.",
				"King Bolren already started the quest. Find Commander Montai north of the maze."),
			step("tgv-2", 2,
				"Deliver 6 logs to Commander Montai.",
				"Bring 6 regular logs so the gnomes can repair their battlements."),
			step("tgv-3", 3,
				"Ask Commander Montai about the next phase of attack.",
				"Speak with Montai again once the battlements are ready."),
			step("tgv-4", 4,
				"Ask the tracker gnomes, then fire the ballista.",
				"Get height/x/y from the three tracker gnomes, then fire ballista 388 into the stronghold wall."),
			step("tgv-5-chest", 5,
				"Search the stronghold chest for the Orb of Protection.",
				"Climb the breached wall and search the upstairs chest for the orb."),
			step("tgv-5-bolren", 5,
				"Return the Orb of Protection to King Bolren.",
				"Hand the first orb to King Bolren in Tree Gnome Village."),
			step("tgv-6-warlord", 6,
				"Defeat the Khazard Warlord for the remaining orbs.",
				"Fight the Khazard Warlord north of the battlefield and take the Orbs of Protection."),
			step("tgv-6-bolren", 6,
				"Return the Orbs of Protection to King Bolren.",
				"Deliver the remaining orbs to King Bolren to finish the quest."));

		// The good and evil routes here are plain steps, with the route shown only in the id
		// suffix and the text, not in the branch field. Stages 3 and 4 each hold one step per
		// route. Stage 5 holds three steps: one good and two evil ("hz-5-key", "hz-5-script").
		// Stage 6 is evil-only.
		register(32,
			step("hz-1", 1,
				"Find Clivet in the cave south of the Carnillean house.",
				"Ceril already started the quest. Enter the forest cave and confront Clivet."),
			step("hz-2", 2,
				"Choose whether to help Clivet or refuse the cult.",
				"Finish talking with Clivet to pick the Carnillean (good) or cult (evil) path."),
			step("hz-3-good", 3,
				"Good path: recover the Carnillean armour from Alomone.",
				"Find the cult hideout via the sewer valves and defeat Alomone for the armour."),
			step("hz-3-evil", 3,
				"Evil path: poison the Carnillean family meal.",
				"Use Clivet's poison on the Carnillean range at 618,3453."),
			step("hz-4-good", 4,
				"Good path: return the armour to Ceril Carnillean.",
				"Hand Ceril the armour; when he sides with Jones, prove the butler next."),
			step("hz-4-evil", 4,
				"Evil path: return to Clivet for the Mark of Hazeel.",
				"Tell Clivet the poisoning is done, take the mark, then find Alomone."),
			step("hz-5-good", 5,
				"Good path: search Jones' cupboard with Ceril present.",
				"Find poison and the cult amulet in butler Jones' cupboard upstairs."),
			step("hz-5-key", 5,
				"Evil path: find the Carnillean key in the basement crate.",
				"Search the basement crate for the rusty Carnillean key."),
			step("hz-5-script", 5,
				"Evil path: open the secret chest for the Script of Hazeel.",
				"Use the key on the locked chest behind the study bookcase."),
			step("hz-6", 6,
				"Evil path: take the Script of Hazeel to Alomone.",
				"Return the sacred script so Lord Hazeel can be revived."));

		// One stage-1 step, then three stage-2 steps: herd, burn and report.
		register(33,
			step("sh-1", 1,
				"Buy protective clothing from Doctor Orbon in the East Ardougne chapel.",
				"Halgrive already started the quest and gave poisoned feed. Pay Doctor Orbon 100 coins for the protective jacket and trousers (advances to stage 2)."),
			step("sh-2-herd", 2,
				"Equip the suit, take a cattle prod, and herd the four plague sheep into Brumty's pen.",
				"Wear jacket and trousers. Prod each plague sheep into the northern enclosure."),
			step("sh-2-burn", 2,
				"Poison or kill the penned sheep and burn all four remains in the cattle furnace.",
				"Dispose of each sheep's remains in the furnace at the farm until all four burn flags are set."),
			step("sh-2-halgrive", 2,
				"Report to Councillor Halgrive that all four sheep are disposed of.",
				"With all four remains burned, speak to Halgrive in East Ardougne to finish."));

		// Stages 1 to 8 are id-less single steps. Stage 9 has four cure-crafting steps and stage
		// 10 has five rescue steps. Stage 11 goes back to an id-less single step. This is the rule
		// from the start of the block in practice: ids appear exactly where stages are shared.
		register(34,
			step(1,
				"Start with Edmond, gather dwellberries, and have Alrena finish the gas mask.",
				"Talk to Edmond in north-west East Ardougne to begin (he gives Elena's picture). Pick dwellberries in McGrubor's Wood, then give them to Alrena so she can finish the gas mask. Spare masks are later kept in her cupboard."),
			step(2,
				"Soften Edmond's garden soil and dig into the sewers.",
				"Pour 4 buckets of water on the muddy patch in Edmond's garden, then use a spade on the soft soil to fall into the sewers."),
			step(3,
				"Tie rope to the sewer grill blocking West Ardougne.",
				"In the sewer, use a rope on the iron grill. You cannot pull it off alone \u2014 talk to Edmond next."),
			step(4,
				"Talk to Edmond in the sewer to pull the grill free.",
				"You dig into the sewer at (621,3414). Speak to Edmond who followed you down (near 625,3417 on the sewer plane) so you both pull the rope and free the pipe into West Ardougne."),
			step(5,
				"Enter West Ardougne, get Jethick's book, and Open the Rehnison door.",
				"Equip the gas mask, climb through the sewer pipe, speak to Jethick while carrying Elena's picture, and take his book. Outside the far-north timbered Rehnison house, choose Open on the door while carrying the book (do not use the book on the door from the inventory)."),
			step(6,
				"Ask the Rehnison family where Elena was taken.",
				"Talk to Ted or Martha inside the Rehnison house, then speak to Milli upstairs. She saw Elena dragged into the mossy windowless building in the south-east."),
			step(7,
				"Find the plague house and ask how to get clearance.",
				"Go to the mossy windowless building in south-east West Ardougne. Speak to the mourner at the black-cross door and insist on checking for a kidnap victim until they point you to Bravek."),
			step(8,
				"Speak to Bravek and get Trudi's hangover-cure note.",
				"At the civic office, press the clerk that someone has been kidnapped until you are let in to Bravek. Ask about the hangover cure until he gives you the scruffy note."),
			step("plague-cure-grind", 9,
				"Grind a chocolate bar into chocolate dust.",
				"If you only have a chocolate bar, use a pestle and mortar on it. Banked supplies: withdraw chocolate, pestle, milk, and snape grass first."),
			step("plague-cure-milk", 9,
				"Mix chocolate dust into a bucket of milk.",
				"Use chocolate dust on an unnoted bucket of milk to make chocolaty milk. Do not use a whole chocolate bar on milk."),
			step("plague-cure-snape", 9,
				"Add snape grass to the chocolaty milk.",
				"Use snape grass on the chocolaty milk to finish the hangover cure."),
			step("plague-cure-bravek", 9,
				"Give the hangover cure to Bravek.",
				"Talk to Bravek while carrying the finished hangover cure. His accepted hand-in consumes it and advances the quest."),
			step("plague-warrant", 10,
				"Finish talking to Bravek for the search warrant.",
				"If you do not have the warrant yet, continue Bravek's dialogue until he gives it."),
			step("plague-house", 10,
				"Enter the plague house with the warrant.",
				"Open the black-cross plague-house door while carrying the warrant."),
			step("plague-barrel", 10,
				"Search the barrel for the little key.",
				"Inside the plague house, search the barrel for the little key."),
			step("plague-gate", 10,
				"Use the little key on the cellar gate.",
				"Use the little key on the locked cellar gate (do not only click open without the key)."),
			step("plague-elena", 10,
				"Talk to Elena to free her.",
				"Speak to Elena in the cellar. Her rescue dialogue advances you to return to Edmond."),
			step(11,
				"Return to Edmond in East Ardougne to finish the quest.",
				"Leave via the manhole/sewer route and speak to Edmond at his East Ardougne house for your reward (Ardougne teleport scroll)."));

		// Stages 1 to 4 are id-less single steps. Stage 5 has three steps (panel, Kennith, crane)
		// in the order the hints require. Stage 6 is a single id'd step.
		register(35,
			step(1,
				"Speak with Caroline on the coastline north of Ardougne.",
				"Talk to Caroline on the beach north of Ardougne to learn about her missing husband Kennith at the Fishing Platform."),
			step(2,
				"Sail with Holgart to the Fishing Platform and investigate the possessed fishermen.",
				"Board Holgart's boat to reach the Fishing Platform, explore the platform, and find Kennith hiding inside the cabin."),
			step(3,
				"Construct a dry beacon using swamp tar and a torch to signal Holgart for rescue.",
				"Gather dry wood, apply swamp tar, light the signal beacon with a torch/tinderbox to guide Holgart's rescue boat, and help Kennith escape."),
			step(4,
				"Find Kent on the island, then return toward Kennith's rescue.",
				"After the beacon, Kent helps you; the server advances to stage 5 for the platform rescue."),
			step("ss-5-panel", 5,
				"Kick the loose cabin panel on the Fishing Platform.",
				"Kick boundary panel 124 so Kennith has an opening. Keep a lit torch if you need the ladder."),
			step("ss-5-kennith", 5,
				"Tell Kennith the cabin opening is clear.",
				"Talk to Kennith after the panel crumbles so he will come out for the crane."),
			step("ss-5-crane", 5,
				"Operate the crane to lower Kennith to the rowboat.",
				"Rotate the platform crane (object 453) so Kennith can climb onto the net and reach the boat."),
			step("ss-6", 6,
				"Return to Caroline on the Ardougne coast.",
				"After the crane rescue, speak with Caroline to finish the quest."));

		// Stages 1 to 3 are id-less single steps. Stage 4 holds seven steps, the most any stage
		// has outside key 30, running from tomb items to the final chalice.
		register(36,
			step(1,
				"Speak with Almera above Baxtorian Falls and check on Hudon.",
				"Talk to Almera in the house above the falls, board the raft to the island, and speak with her son Hudon."),
			step(2,
				"Consult Hadley in the tourist house and retrieve Glarial's pebble from the Gnome maze.",
				"Visit Hadley downstream to learn the legend of Baxtorian and Glarial, then navigate the Tree Gnome Maze dungeon with rope to find Glarial's pebble."),
			step(3,
				"Enter Glarial's tomb without weapons or armor using Glarial's pebble.",
				"Bank all weapons/armour, then use Glarial's pebble on Glarial's tombstone north of Baxtorian Falls to open the ladder."),
			step("wf-4-amulet", 4,
				"Take Glarial's amulet from the tomb coffin.",
				"Search the elven coffin in Glarial's tomb for the amulet."),
			step("wf-4-urn", 4,
				"Take Glarial's urn from the tomb cupboard.",
				"Search the cupboard in Glarial's tomb for the metal urn."),
			step("wf-4-dungeon", 4,
				"Rope into the waterfall passage from the dead tree.",
				"Use rope on the dead tree above the falls to drop into the secret passage under the waterfall."),
			step("wf-4-door", 4,
				"Pass the dungeon door wearing Glarial's amulet.",
				"Equip Glarial's amulet and open door 471; without the amulet the corridor floods you out."),
			step("wf-4-pillars", 4,
				"Place air, water, and earth runes on each waterfall pillar.",
				"In the waterfall dungeon, place one air, one water, and one earth rune on pillars 473\u2013478. Placed runes clear as you go."),
			step("wf-4-statue", 4,
				"Use Glarial's amulet on the statue.",
				"After the pillars are ready, use Glarial's amulet on the statue to raise the treasure floor."),
			step("wf-4-chalice", 4,
				"Pour Glarial's urn into the chalice.",
				"Use Glarial's urn on the chalice to claim Baxtorian's treasure and finish."));

		// Nine stages, each with exactly one id'd step, "bio-1" to "bio-9".
		register(37,
			step("bio-1", 1,
				"Speak with Jerico next to the East Ardougne chapel.",
				"Elena already started the quest. Jerico can help you cross the wall."),
			step("bio-2", 2,
				"Distract the Mourner watch tower with pigeon feed.",
				"Get bird feed from Jerico's cupboard, throw it on the watch tower, then release the pigeons."),
			step("bio-3", 3,
				"Climb Omart's rope ladder over the wall.",
				"Meet Omart at the south wall while the Mourners are distracted."),
			step("bio-4", 4,
				"Recover Elena's distillator from the Mourner HQ.",
				"Poison the Mourner stew with rotten apples, get a doctor's gown, kill the sick Mourner for a key, and search the crate."),
			step("bio-5", 5,
				"Return the distillator to Elena.",
				"Hand Elena her distillator so she can prepare the plague sample vials."),
			step("bio-6", 6,
				"Get touch paper from the Rimmington chemist.",
				"Tell the chemist you need touch paper for Guidor and take his advice about the errand boys."),
			step("bio-7", 7,
				"Have Guidor analyse the plague sample.",
				"Smuggle the vials into Varrock via Chancy/Hops/Devinci, then give Guidor the sample, vials, and touch paper."),
			step("bio-8", 8,
				"Tell Elena what Guidor discovered.",
				"Return to Elena with the news that there is no plague."),
			step("bio-9", 9,
				"Report the plague hoax to King Lathas.",
				"Speak with King Lathas in East Ardougne Castle to finish."));

		// Starts at stage 0, like keys 0, 25 and 28, and has id-less single steps for stages 0 to
		// 5.
		register(38,
			step(0,
				"Speak with Trufitus in Tai Bwo Wannai on Karamja.",
				"Talk to Trufitus in his hut in Tai Bwo Wannai to accept the challenge. He starts you on Snake weed."),
			step(1,
				"Find, identify, and deliver Snake weed to Trufitus.",
				"Search soft marshy ground south-west of Tai Bwo Wannai for Snake weed, identify it, then hand the identified herb to Trufitus."),
			step(2,
				"Find, identify, and deliver Ardrigal to Trufitus.",
				"Search palm trees to the east for Ardrigal, identify it, then hand it to Trufitus."),
			step(3,
				"Find, identify, and deliver Sito foil to Trufitus.",
				"Search scorched / fire-blackened ground for Sito foil, identify it, then hand it to Trufitus."),
			step(4,
				"Find, identify, and deliver Volencia moss to Trufitus.",
				"Search rocks for hard-to-see Volencia moss, identify it, then hand it to Trufitus."),
			step(5,
				"Find, identify, and deliver Rogues purse to Trufitus.",
				"Enter the dark cavern under the northern cliffs, harvest Rogues purse, identify it, and hand it to Trufitus to finish."));

		// This key has the widest stage range in the table, 1 to 16. Stage 11 is the only stage
		// split in two, and it uses ids. From stage 6 on, several texts are short labels rather
		// than instructions, so text length varies widely from entry to entry.
		register(39,
			step(1,
				"Speak with King Narnode Shareen at the base of the Grand Tree.",
				"Talk to King Narnode Shareen at the ground level of the Grand Tree to learn about the dying tree roots."),
			step(2,
				"Investigate the root cellar, visit Hazelmere on the eastern island, and translate his scroll.",
				"Inspect the roots, travel to Hazelmere's island east of Yanille to get his warning scroll, and bring it back to King Narnode."),
			step(3,
				"Investigate Glough's home, find the invasion plans, and escape imprisonment.",
				"Search Glough's house in the Tree Gnome Stronghold to find his chest containing invasion plans and a Daconia rock, then escape prison with King Narnode's aid."),
			step(4,
				"Climb the watchtower, solve the puzzle box, and confront Glough in the roots.",
				"Solve the puzzle box to decode Glough's notes, follow Glough down into the Grand Tree roots, and defeat the Black Demon (level 172)."),
			step(5,
				"Find all 4 Daconia rocks in the roots with the gnome guards and report to King Narnode.",
				"Search the tree roots to locate all 4 Daconia rocks, then report to King Narnode Shareen to save the Grand Tree and unlock the Gnome Gliders."),
			step(6,
				"Charlie names Glough  -  search his home",
				"Top-floor prisoner Charlie says Glough paid him to move daconia stones; search Glough's house (cupboard gives journal next stage)."),
			step(7,
				"Glough's journal found",
				"Search Glough's cupboard while stage 6; receive Glough's journal. King Narnode dialogue: voice concern and speak to Glough."),
			step(8,
				"Arrested  -  flee via glider to Karamja",
				"Glough's guards arrest you; King Narnode frees you and warns Glough posted exit guards  -  use glider. Charlie named shipyard foreman south of Brimhaven; password ka-lu-min."),
			step(9,
				"Karamja shipyard foreman fooled or killed",
				"Pose as Glough's agent: answer wife died, favourite dish worm holes, girlfriend Anita; receive timber invoice OR kill foreman and loot invoice."),
			step(10,
				"Invoice proves battleship timber order",
				"Bring invoice to Glough/Narnode storyline; Charlie hints Glough's chest keys at girlfriend Anita west of Toad swamp."),
			step("gt-11-anita", 11,
				"Get Glough's key from Anita.",
				"Talk to Anita west of the toad swamp for Glough's chest key. The saved stage stays 11 until the chest is opened."),
			step("gt-11-chest", 11,
				"Use Glough's key on his chest.",
				"With the key in inventory, open Glough's locked chest for his notes and a translation book."),
			step(12,
				"Show Glough's notes to King Narnode.",
				"Hand the notes from the chest to King Narnode."),
			step(13,
				"King allows army  -  decode pebble stones",
				"Give King Narnode Glough's notes; he searches Glough's house and gives four pebbles. Place pebbles on watchtower stone stand in correct positions."),
			step(14,
				"Puzzle opens cavern  -  confront Glough",
				"Correct pebble placements open tree root cavern; find daconia rock hoard and fight Glough's demon (stage 13\u00e2\u2020\u201914)."),
			step(15,
				"Glough exposed underground",
				"After demon, speak underground King Narnode with proof; guards arrest Glough."),
			step(16,
				"Clear hidden daconia in roots",
				"King asks you to search Grand Tree roots for remaining daconia while guards clear Glough's stock; completing search finishes quest."));

		// Stages 1 to 6 are id-less single steps. Stage 7 holds two steps, taking the remains and
		// then placing them, and stage 8 repeats the placing action as its own id'd step.
		register(40,
			step(1,
				"Speak with Mosol Rei outside the barricaded gates of Shilo Village.",
				"Talk to Mosol Rei at the Shilo Village entrance to learn about the undead curse of Rashiliyia."),
			step(2,
				"Consult Trufitus in Tai Bwo Wannai and investigate the Ah Za Rhoon mound with spade and torch.",
				"Talk to Trufitus, dig open the mound at Ah Za Rhoon with a spade and light source, and recover the ancient scroll fragments."),
			step(3,
				"Craft the bone key and explore Rashiliyia's tomb.",
				"Use a chisel on the carved bone to craft the bone key, enter Rashiliyia's tomb, and retrieve the bronze necklace and beads of the dead."),
			step(4,
				"Defeat Nazastarool in all 3 undead forms (Zombie, Skeleton, Ghost) and lay Rashiliyia to rest.",
				"Defeat Nazastarool's three forms (levels 68, 68, 68), place Rashiliyia's remains onto the sacred dolmen with bone beads, and report back to Mosol Rei."),
			step(5,
				"Bervirius tomb clue  -  Cairn Isle",
				"Tell Trufitus the spirit said keys and kin; he sends you to Bervirius's tomb on Cairn Isle for an heirloom to fight Rashiliyia."),
			step(6,
				"Rashiliyia's tomb and nazastarool",
				"Explore tomb dungeons, fight nazastarool skeleton stages (ShiloVillageObjects advances stage at 6)."),
			step("sv-7-tomb", 7,
				"Search the Nazastarool dolmen for Rashiliyia's remains.",
				"In Rashiliyia's tomb, search dolmen 724: defeat Nazastarool's forms if needed, then take the remains from the dolmen."),
			step("sv-7-dolmen", 7,
				"Place Rashiliyia's remains on the sacred dolmen.",
				"Once you hold the remains, use them on hand-in dolmen 689 \u2014 the server advances and completes there."),
			step("sv-8-dolmen", 8,
				"Place Rashiliyia's remains on the sacred dolmen.",
				"Use Rashiliyia's remains on tomb dolmen 689 to release her spirit; the server completes the quest on that hand-in."));

		// Eight id-less single steps, one for each stage from 1 to 8. The stage-8 hint assumes the
		// boss is already beaten.
		register(41,
			step(1,
				"Speak with King Lathas in East Ardougne Castle to enter the Underground Pass.",
				"Talk to King Lathas in East Ardougne Castle, then enter the West Ardougne dungeon into the Underground Pass."),
			step(2,
				"Navigate traps and spiked pits to reach Koftik's camps.",
				"Cross the grid floor and spiked pits, consult Koftik, and solve the well puzzle using rope and arrows."),
			step(3,
				"Defeat the guardians and collect the 4 Orbs of Light.",
				"Defeat the underground demons and guardians to retrieve all 4 Orbs of Light, and throw them into the furnace to open the well to Iban's Temple."),
			step(4,
				"Forge the doll of Iban using Iban's shadow, flesh, and blood.",
				"Obtain Iban's shadow from the shadow spider cavern, flesh from the tomb, and blood from the dwarf witch's disciples to craft the effigy."),
			step(5,
				"Cast the doll of Iban smeared with dove blood into the well of voyage to destroy Iban.",
				"Smear the doll with dove blood, throw it into the well of voyage in the temple to banish Iban, and exit the pass into Tirannwn."),
			step(6,
				"Niloof  -  seek Kardia the witch",
				"Dwarf Niloof explains Iban corrupted the Well of Voyage; seek the witch above for how to destroy Iban; he gives food."),
			step(7,
				"Create and imbue doll of Iban",
				"Kardia's house: make doll; smear poison, shadow, furnace corruption, spider ashes (cache keys). Doll required before Iban."),
			step(8,
				"Return to King Lathas after defeating Iban",
				"Iban is already defeated at this stage. Leave the pass and report back to King Lathas in East Ardougne Castle to complete Underground Pass."));

		// Stages 4 and 5 each pair fetching or making an item with handing it in. The other four
		// stages are single steps.
		register(42,
			step("obs-1", 1,
				"Bring three planks to the Observatory Professor.",
				"The Professor already started the quest. Deliver 3 planks for the telescope tripod."),
			step("obs-2", 2,
				"Bring a bronze bar to the Observatory Professor.",
				"Hand over a bronze bar for the telescope tube."),
			step("obs-3", 3,
				"Bring molten glass to the Observatory Professor.",
				"Deliver molten glass; he then sends you after the lens mould."),
			step("obs-4-mould", 4,
				"Find the lens mould in the goblin dungeon.",
				"Enter the cavern under the reception house and recover the lens mould."),
			step("obs-4-return", 4,
				"Return the lens mould to the Observatory Professor.",
				"With the mould in inventory, speak to the Professor so he can ask you to craft the lens."),
			step("obs-5-craft", 5,
				"Craft a telescope lens from molten glass and the mould.",
				"Use the lens mould with molten glass (Crafting) to make the lens."),
			step("obs-5-handin", 5,
				"Deliver the finished lens to the Observatory Professor.",
				"Hand the lens to the Professor; he tells you to meet at the Observatory."),
			step("obs-6", 6,
				"Look through the repaired telescope with the Professor.",
				"Meet the Professor at the Observatory and use the telescope to finish."));

		// Ten id-less single steps, one for each stage from 1 to 10.
		register(43,
			step(1,
				"Speak with Irena at Shantay Pass about her captured daughter Ana.",
				"Talk to Irena at the entrance to the Kharidian Desert to learn that Ana was captured and taken to the mining camp."),
			step(2,
				"Help a mining slave outside the camp and plan a clothes trade.",
				"Talk to a chained mining slave near the camp. Unlock their chains and agree to trade desert clothes for a slave disguise."),
			step(3,
				"Bring a desert shirt, robe, and boots to finish the clothes trade.",
				"Gather desert shirt, desert robe, and desert boots, then speak to the mining slave again to receive slave robes."),
			step(4,
				"Wear both slave robe pieces and enter the mine tunnels.",
				"Equip the slave robe top and bottom (leave other armour/weapons off). Open the wooden doors into the mine and talk to the guards about pineapples."),
			step(5,
				"Ask Al Shabim in the Bedabin camp about a Tenti pineapple.",
				"Travel west to the Bedabin nomad tents and speak with Al Shabim about pineapples to receive a Bedobin copy key."),
			step(6,
				"Steal Captain Siad's sealed technical plans from his chest.",
				"Return to the mining camp, go upstairs to Captain Siad's room, and use the Bedobin copy key on the chest."),
			step(7,
				"Forge the prototype throwing dart and deliver it to Al Shabim.",
				"Show the plans to the tent guard, smith a bronze dart tip with feathers at the Bedabin forge, then hand the prototype to Al Shabim."),
			step(8,
				"Bribe the deep-cave guards with a Tenti pineapple.",
				"Use the Tenti pineapple on the mercenary guards blocking the deeper mining cavern so they let you past."),
			step(9,
				"Rescue Ana from the deep mine and get her out in a barrel.",
				"Find Ana, put her in a mining barrel, and get her out of the camp via the lift and cart."),
			step(10,
				"Return Ana to Irena at Shantay Pass for your reward.",
				"Bring Ana safely through the Shantay Pass stone gate and speak with Irena to finish the quest."));

		// Ten single steps with ids "wt-1" to "wt-10", where each id's digit equals its stage.
		register(44,
			step("wt-1", 1,
				"Follow the Watchtower Wizard's investigation around the tower.",
				"The Wizard already started the quest. Search the area and report clues back."),
			step("wt-2", 2,
				"Continue the Watchtower Wizard's ogre investigation.",
				"Follow the Wizard's next lead toward Gu'Tanoth."),
			step("wt-3", 3,
				"Progress the Watchtower crystal and cave puzzles.",
				"Keep recovering relics and keys for the tower mechanism."),
			step("wt-4", 4,
				"Advance the Watchtower mechanism with the Wizard.",
				"Speak with the Watchtower Wizard about the next relic or crystal step."),
			step("wt-5", 5,
				"Learn skavid words from a terrified skavid.",
				"Calm a skavid under Yanille so it teaches vocabulary for the mad skavid cave."),
			step("wt-6", 6,
				"Use the skavid password sequence on the cave gate.",
				"Speak the correct skavid phrases to open the ogre-city cave."),
			step("wt-7", 7,
				"Obtain the remaining ogre relic parts.",
				"Collect relic fragments from the ogre enclave (Gorad and chests)."),
			step("wt-8", 8,
				"Use the Magic ogre potion on the Ogre Shamans.",
				"Carry the Magic ogre potion into Gu'Tanoth and use it on each Ogre Shaman."),
			step("wt-9", 9,
				"Place the powering crystals in the Watchtower mechanism.",
				"Return to the Yanille Watchtower and place the powering crystals."),
			step("wt-10", 10,
				"Finish with the Watchtower Wizard.",
				"Talk to the Watchtower Wizard for the reward and spell unlock."));

		// Stages 1 to 4 are id-less single steps and stage 5 is a single id'd step. Stage 6 pairs
		// the hand-in with a conditional recovery step, listed after it.
		register(45,
			step(1,
				"Speak with Captain Lawgof at the Dwarf Black Guard camp.",
				"Talk to Captain Lawgof north-west of Seers' Village to offer help in defending the mining camp."),
			step(2,
				"Repair the 6 broken fence railings around the perimeter with a hammer.",
				"Inspect and repair all 6 bent fence railings around the camp with a hammer."),
			step(3,
				"Investigate the watchtower and rescue Gilob's son from the goblin cave.",
				"Search the remains at the watchtower, enter the goblin cave, find Gilob's lost son, and retrieve the cannon ammo mould."),
			step(4,
				"Repair the broken multicannon using the cannon toolkit.",
				"Use the toolkit on the broken cannon, solve the tool alignment puzzle, and fire a test shot for Captain Lawgof."),
			step("dc-5", 5,
				"Collect the ammo mould and notes from Nulodion.",
				"Captain Lawgof sent you to the Cannon engineer (Nulodion) near Ice Mountain for the mould and instructions."),
			step("dc-6-lawgof", 6,
				"Deliver Nulodion's notes and the ammo mould to Captain Lawgof.",
				"Hand both items to Lawgof at the Black Guard camp to finish the quest."),
			step("dc-6-nulodion", 6,
				"Recover missing mould or notes from Nulodion.",
				"If you lost either item, return to Nulodion for replacements before Lawgof will finish."));

		// All four steps share stage 1. The evidence steps are listed before "mm-1-guard", the
		// hand-in.
		register(46,
			step("mm-1-scene", 1,
				"Collect the dagger, pungent pot, and thread from the crime scene.",
				"The Guard already started the case. Take the silver dagger and pungent pot, and the colored thread from the study window."),
			step("mm-1-prints", 1,
				"Match a suspect fingerprint to the murder weapon.",
				"Dust the dagger with flour, lift prints with flypaper, then match a family silver-item print to get the murderer's fingerprint."),
			step("mm-1-poison", 1,
				"Prove the culprit bought poison from the Poison Salesman.",
				"Question the Poison Salesman in the Seers' Village pub, then gather the matching household poison evidence."),
			step("mm-1-guard", 1,
				"Present the complete case to the Guard.",
				"With thread, poison evidence, and the murderer's fingerprint, report to the Guard to finish."));

		// Stages 1 to 4 are id-less single steps. Stage 5 holds four steps (dig, expert, workman,
		// blast) and stage 6 holds two.
		register(47,
			step(1,
				"Speak with the Examiner at the Digsite Exam Centre east of Varrock.",
				"Talk to the Examiner at the Digsite Exam Centre to register as an archaeology student."),
			step(2,
				"Pass the first earth sciences exam with the Examiner.",
				"Help the students find their lost items for the answers, then take Exam 1 with the Examiner."),
			step(3,
				"Pass the second earth sciences exam.",
				"Use the student clues for Exam 2 and have the Examiner advance you after a perfect score."),
			step(4,
				"Pass the third earth sciences exam for level-3 dig permission.",
				"Complete Exam 3 with the Examiner. Level-3 dig areas unlock when this stage advances to 5."),
			step("dig-5-dig", 5,
				"Dig level 3 for a Talisman of Zaros",
				"At the Digsite, dig the level-3 soil until you recover a Talisman of Zaros."),
			step("dig-5-expert", 5,
				"Use the Talisman of Zaros on the Archaeological Expert",
				"Show the talisman to the Expert at the Exam Centre; he gives a letter for the private shaft."),
			step("dig-5-workman", 5,
				"Use the Expert's letter on a Digsite workman",
				"Give the letter to a Digsite workman to unlock the private mineshafts (digsite_winshaft)."),
			step("dig-5-blast", 5,
				"Descend the private shaft and blast the sealed bricks",
				"After shaft permission, rope a winch, climb down, prepare explosives, and blast the bricks (advances to stage 6)."),
			step("dig-6-tablet", 6,
				"Recover the Zarosian stone tablet in the chamber",
				"Inside the Zarosian chamber, pick up the stone tablet from the ground."),
			step("dig-6-expert", 6,
				"Deliver the stone tablet to the Archaeological Expert",
				"Take the tablet to the Expert at the Exam Centre to finish the quest."));

		// Stage 2 holds three steps listed in the feeding order the hints require: milk, then
		// sardine, then the crate item. Stages 1 and 3 are single steps.
		register(48,
			step("gert-start", 1,
				"Speak with Gertrude, then pay Shilop for Fluffs' location.",
				"Talk to Gertrude west of Varrock, then pay Shilop in Varrock Square (100 coins) to learn Fluffs is at the Lumber Yard."),
			step("gert-milk", 2,
				"Give Fluffs a bucket of milk at the Lumber Yard.",
				"Milk comes first. Use a bucket of milk on Fluffs (ground item) on the upper floor of the Lumber Yard."),
			step("gert-sardine", 2,
				"Give Fluffs a seasoned sardine after milk.",
				"Rub doogle leaves on a raw sardine, then feed the seasoned sardine to Fluffs after she has been milked."),
			step("gert-kittens", 2,
				"Search the correct crate for one KITTENS item and give it to Fluffs.",
				"The correct crate grants one KITTENS item. Giving it to Fluffs advances to stage 3."),
			step("gert-finish", 3,
				"Return to Gertrude for your rewards.",
				"Gertrude finishes the quest and gives a pet kitten, chocolate cake, and stew."));

		// Eleven id-less single steps, one for each stage from 1 to 11.
		register(49,
			step(1,
				"Speak with Sir Radimus Erkle outside the Legends' Guild.",
				"Talk to Sir Radimus Erkle. You need 107 Quest Points plus Hero's Quest, Family Crest, Shilo Village, Underground Pass, and Waterfall Quest."),
			step(2,
				"Map the Kharazi Jungle on southern Karamja with machete and papyrus.",
				"Travel to the dense Kharazi Jungle, cut through with a machete, and map the required territory."),
			step(3,
				"Free Ungadulu and use a cut reed to siphon water for sacred seeds.",
				"Douse the flame circle with pure water. Craft a hollow reed and use it to siphon water \u2014 do not dive with the reed."),
			step(4,
				"Work through the cave labyrinth and crystal challenges.",
				"Enter the dungeon labyrinth, defeat the Death Wing demons, and mine the glowing red crystal."),
			step(5,
				"Grow the Yommi tree, shape the totem with a rune axe, and plant it.",
				"Plant the germinated seed in fertile earth, water the Yommi tree, and shape the totem with a rune axe (not a golden axe)."),
			step(6,
				"Ask Gujuo where the source of the pure-water spring is.",
				"After the Yommi tree work, speak with Gujuo about the spring. He points you into the deeper catacombs (advances to stage 7)."),
			step(7,
				"Find the source of pure water in the catacombs.",
				"Deeper catacombs hold the undead-guarded spring source Gujuo described."),
			step(8,
				"Blessed bowl and Viyeldi companions",
				"Obtain blessed golden bowl with pure water; free Viyeldi's companions (Ranalph, Irvig, San Tojalon) at totem/boulder."),
			step(9,
				"Nezikchened at totem  -  holy force",
				"Use pure water on Yommi tree / totem; fight Nezikchened; advance 8\u00e2\u2020\u20199 at totem pole."),
			step(10,
				"Return to Legends' Guild",
				"After jungle finale, return to Sir Radimus Erkle with Radimus scrolls / proof."),
			step(11,
				"Claim cape and vote on reward skill",
				"Radimus offers Cape of Legends and lets you choose which skill receives the big XP lamp."));

		// Three single steps with ids "rm-1" to "rm-3".
		register(50,
			step("rm-1", 1,
				"Deliver the Air Talisman to Sedridor in the Wizards' Tower basement.",
				"Duke Horacio already started the quest and gave the Air Talisman. Take it to Head Wizard Sedridor under the Wizards' Tower."),
			step("rm-2", 2,
				"Deliver the research package to Aubury in Varrock.",
				"Give Sedridor's research package to Aubury in the south-east Varrock rune shop. He exchanges it for research notes."),
			step("rm-3", 3,
				"Take Aubury's research notes back to Sedridor.",
				"Return to Head Wizard Sedridor in the Wizards' Tower basement with Aubury's research notes to unlock Rune Essence / Runecrafting."));

		// The keys jump from 50 to 90 and 91, and then the block returns to 51 and 52. Keys are
		// therefore neither contiguous nor registered in key order, and a key between 53 and 89
		// gets nothing here. Callers must look quests up by key rather than count or index them.
		register(90,
			step("ma-1", 1,
				"Defeat Kolodion's five forms in the Mage Arena.",
				"Bank armour and weapons, then duel Kolodion. The aura follows his current form until the final demon falls."),
			step("ma-2", 2,
				"Talk to Kolodion, enter the pool, and choose a god cape.",
				"Speak to Kolodion in his cave, step into the sparkling pool, and pray at Saradomin, Guthix, or Zamorak."),
			step("ma-3", 3,
				"Claim your god staff from the Chamber Guardian.",
				"Speak to the Chamber Guardian for the staff matching your cape."));

		// All seven steps share stage 1: six signatures, then the hand-in to the guard. The hints
		// name a stored value for each signature (barone to barsix) and say that losing the card
		// resets all of them.
		register(91,
			step("bar-barone", 1,
				"Jolly Boar Inn - get the first signature.",
				"Carry your barcrawl card to the Jolly Boar Inn north-east of Varrock and drink for the bartender's signature (barone). Losing the card resets all signatures."),
			step("bar-bartwo", 1,
				"Blue Moon Inn - get the second signature.",
				"Drink at the Blue Moon Inn in Varrock for bartwo."),
			step("bar-barthree", 1,
				"Rising Sun - get the third signature.",
				"Drink at the Rising Sun in Falador for barthree."),
			step("bar-barfour", 1,
				"Dead Man's Chest - get the fourth signature.",
				"Drink at the Dead Man's Chest in Brimhaven for barfour."),
			step("bar-barfive", 1,
				"Forester's Arms - get the fifth signature.",
				"Drink at the Forester's Arms in Seers' Village for barfive."),
			step("bar-barsix", 1,
				"Rusty Anchor - get the sixth signature.",
				"Drink at the Rusty Anchor in Port Sarim for barsix."),
			step("bar-guard", 1,
				"Return the completed card to the Barbarian Guard.",
				"With all six signatures and the card carried, speak to the Barbarian Outpost guard. No Quest Points."));

		// Eleven id-less single steps, one for each stage from 1 to 11.
		register(51,
			step(1,
				"Speak with Head Wizard Sedridor in the Wizards' Tower basement.",
				"You met Kresh in Lumbridge Swamp. Speak to Head Wizard Sedridor in the Wizards' Tower basement about the swamp ogre."),
			step(2,
				"Speak with Kresh in Lumbridge Swamp.",
				"Sedridor asked you to visit the ogre living in Lumbridge Swamp. Go speak to Kresh."),
			step(3,
				"Confront Kresh in Lumbridge Swamp and report back to Sedridor.",
				"Return to Head Wizard Sedridor in the Wizards' Tower basement to discuss the ogre's aggressive response."),
			step(4,
				"Speak with Head Wizard Sedridor about a makeover solution.",
				"Talk to Head Wizard Sedridor to agree on disguising yourself as an ogre to befriend Kresh."),
			step(5,
				"Visit the Makeover Mage south-west of Falador.",
				"Speak with the Makeover Mage south-west of Falador to request an ogre transformation."),
			step(6,
				"Read and sign the Makeover Mage's waiver.",
				"Open and sign the Makeover Waiver in your inventory to proceed with the transformation."),
			step(7,
				"Speak with the Makeover Mage to complete your green skin makeover.",
				"Hand the signed waiver to the Makeover Mage and undergo the green skin transformation."),
			step(8,
				"Visit Aggie the witch in Draynor Village to craft Ogre Ears.",
				"Speak with Aggie in Draynor Village about crafting realistic Ogre Ears."),
			step(9,
				"Collect 1 Clay, 1 Onion, and 1 Burnt Bones for Aggie.",
				"Gather the required crafting materials (clay, onion, burnt bones) and bring them to Aggie in Draynor Village."),
			step(10,
				"Equip your Ogre Ears and Leather Vest, then speak to Kresh.",
				"Put on your Ogre Ears and Leather Vest (with green skin) and speak to Kresh in Lumbridge Swamp."),
			step(11,
				"Obtain ogre recipes from Sedridor and deliver them to Kresh.",
				"Retrieve the cooking recipes from Head Wizard Sedridor and bring them back to Kresh to finish the quest."));

		// Stage 1 holds four steps whose ids match KR_STAGE1_ORDER, and stage 2 holds two that
		// match KR_STAGE2_ORDER. Stages 3 and 4 are single id'd steps, so they need no order
		// array.
		register(52,
			step("kr-1-jr", 1,
				"Speak with Krampus JR. near the Lumbridge Christmas courtyard tree and accept the quest.",
				"He is at the edge of the Lumbridge Christmas courtyard near the tree."),
			step("kr-1-doric", 1,
				"Recruit Doric north of Falador for the court winch.",
				"Doric must be recruited before JR will send you to Starbell Court."),
			step("kr-1-praesens", 1,
				"Recruit Praesens at the cold brazier in Starbell Court.",
				"Ask JR for passage after Doric, then speak with Praesens."),
			step("kr-1-astra", 1,
				"Introduce yourself to Astra the Bellkeeper in Starbell Court.",
				"Speak with Astra so she counts as a recruited ally."),
			step("kr-2-seal", 2,
				"Speak with Astra again for the Starbell Seal.",
				"All three allies are ready. Talk to Astra for the Starbell Seal."),
			step("kr-2-starbell", 2,
				"Craft The Holy Wreath at the north Starbell with base 20 Runecrafting.",
				"Use the Starbell Seal with Unholy Symbol of Zamorak, cabbage, bronze wire, and a ball of wool."),
			step("kr-3-jr", 3,
				"Tell JR. you are ready and defeat Krampus through the three battle phases.",
				"After crafting the wreath, talk to JR to begin the fight. Break the chains, weather the dive, then ring the Starbell."),
			step("kr-4-reward", 4,
				"Claim 10,000 Runecrafting XP and the Krampus Resource Pouch from JR.",
				"Victory is recorded before rewards. Rematch Krampus kills unlock more pouch slots."));

		// Runs after every register call in the block. The array holds only strings, and nothing
		// checks them against the Step objects. Each entry must therefore equal one of key 30's
		// stage-2 ids exactly, and a misspelling would not be reported at compile time. The
		// sequence here repeats the order in which those eight steps are passed to register.
		FA_STAGE2_ORDER = new String[]{"fa-2-jeremy", "fa-2-ogre", "fa-2-general", "fa-2-hengrad", "fa-2-scorpion",
			"fa-2-bouncer", "fa-2-general-opt", "fa-2-servil"};
		// The four stage-1 ids of key 52, in recruitment order: JR first, then Doric, then
		// Praesens, then Astra. This matches the hints, which say Doric must come before passage
		// to the court.
		KR_STAGE1_ORDER = new String[]{"kr-1-jr", "kr-1-doric", "kr-1-praesens", "kr-1-astra"};
		// The two stage-2 ids of key 52. The seal comes first because the crafting step uses it.
		KR_STAGE2_ORDER = new String[]{"kr-2-seal", "kr-2-starbell"};
	}


	/**
	 * Only static members exist, so instances are never created.
	 */
	private QuestProgressGuide() {
	}

	/**
	 * Any id other than 1 to 4, including 0 and negatives, falls to "All Quests".
	 */
	public static String getCategoryName(final int categoryId) {
		switch (categoryId) {
		case 1:
			return "Free to Play";
		case 2:
			return "Members";
		case 3:
			return "Miniquests";
		case 4:
			return "Custom Quests";
		default:
			return "All Quests";
		}
	}

	/**
	 * Uses the single string both as label and as instructions; the id stays null until register
	 * assigns a generated one.
	 */
	private static Step step(final int stage, final String hint) {
		return new Step(null, stage, hint, hint, "");
	}

	/**
	 * The third argument becomes the step's text and the fourth is stored in the hint field, which
	 * getHint later returns as the instructions.
	 */
	private static Step step(final String id, final int stage, final String hint, final String instructions) {
		return new Step(id, stage, hint, instructions, "");
	}

	private static Step branchStep(final String id, final int stage, final String branch, final String hint, final String instructions) {
		return new Step(id, stage, hint, instructions, branch);
	}

	private static Step step(final int stage, final String hint, final String instructions) {
		return new Step(null, stage, hint, instructions, "");
	}

	/**
	 * Rebuilds every step rather than storing the caller's array, so missing ids and empty
	 * instructions are filled in once here and never need checking in snapshot.
	 */
	private static void register(final int questId, final Step... steps) {
		final Step[] copy = new Step[steps.length];
		for (int i = 0; i < steps.length; i++) {
			final Step source = steps[i];
			// A null or empty id becomes a position-based one; for quest 7, a step at stage 3 and
			// index 4 gets "quest-7-stage-3-step-4". Including the index keeps ids distinct when
			// several steps share a stage.
			final String id = source.getId() == null || source.getId().length() == 0
					? "quest-" + questId + "-stage-" + source.getStage() + "-step-" + i
					: source.getId();
			// Empty or null instructions fall back to the label text, so getHint on a registered
			// step returns a non-empty value whenever its text is non-empty.
			final String instructions = source.getHint() == null || source.getHint().length() == 0
					? source.getText()
					: source.getHint();
			copy[i] = new Step(id, source.getStage(), source.getText(), instructions, source.getBranch());
		}
		DEFINITIONS.put(questId, copy);
	}

	/**
	 * Same as the three-argument form with no detail state. The handlers shown treat a null state
	 * as all flags unset and all counters zero.
	 */
	public static Snapshot snapshot(final int questId, final int rawStage) {
		return snapshot(questId, rawStage, null);
	}

	public static Snapshot snapshot(final int questId, final int rawStage, final QuestGuideDetailState state) {
		final Step[] steps = DEFINITIONS.get(questId);
		// An empty array is treated the same as a missing one, because the later branches index
		// steps[0].
		if (steps == null || steps.length == 0) {
			return new Snapshot(rawStage, new Step[0], new int[0], 0, -1, -1, false, false, rawStage != 0, "No guide registered for this quest.");
		}
		// Step states: 0 completed, 1 current, 2 open, 3 untracked
		final int[] states = new int[steps.length];
		// Negative stages mean the quest is done: every step is completed and no current or next
		// index is reported.
		if (rawStage < 0) {
			for (int i = 0; i < states.length; i++) {
				states[i] = 0;
			}
			return new Snapshot(rawStage, steps, states, steps.length, -1, -1, true, true, true, "You have completed this quest!");
		}
		// Only zero reaches here after the check above. Every step is open, index 0 is reported as
		// next, and the first step's instructions are shown.
		if (rawStage <= 0) {
			for (int i = 0; i < states.length; i++) {
				states[i] = 2;
			}
			return new Snapshot(rawStage, steps, states, 0, -1, 0, true, true, false, steps[0].getHint());
		}

		// Quest-specific handlers run before the generic mapping; a null result means no handler
		// applied or the handler declined, and the generic path continues.
		final Snapshot special = snapshotSpecial(questId, rawStage, steps, state);
		if (special != null) {
			return special;
		}

		// This outer loop only checks that at least one step has exactly rawStage; it returns on
		// the first match, so the index itself is never used.
		for (int specific = 0; specific < steps.length; specific++) {
			if (steps[specific].getStage() != rawStage) {
				continue;
			}
			int completed = 0;
			int current = -1;
			String instruction = "Follow the current objective listed in the guide.";
			// With step stages [1,1,2,3] and rawStage 2, the states become [0,0,1,2], completed is
			// 2 and current is 2. The next loop then finds index 3 as next.
			for (int i = 0; i < steps.length; i++) {
				if (steps[i].getStage() < rawStage) {
					states[i] = 0;
					completed++;
				} else if (steps[i].getStage() == rawStage) {
					states[i] = 1;
					// Several steps can share the stage and all are marked current, but only the
					// first supplies the index and the instruction text.
					if (current < 0) {
						current = i;
						instruction = steps[i].getHint();
					}
				} else {
					states[i] = 2;
				}
			}
			int next = -1;
			for (int i = 0; i < states.length; i++) {
				if (states[i] == 2) {
					next = i;
					break;
				}
			}
			return new Snapshot(rawStage, steps, states, completed, current, next, true, true, true, instruction);
		}

		// No step matches this stage exactly, for example rawStage 5 when steps only cover stages
		// 1 to 3. Every step is marked untracked (3) rather than guessing at progress.
		for (int i = 0; i < states.length; i++) {
			states[i] = 3;
		}
		return new Snapshot(rawStage, steps, states, 0, -1, -1, true, false, true, "Progress mapping unavailable for this stage; check your quest journal.");
	}

	/**
	 * Checks quest id and stage ranges in order and calls the first handler that matches. Each
	 * condition names a different quest id, so at most one handler runs. Stages outside the listed
	 * ranges return null and use the generic mapping.
	 */
	private static Snapshot snapshotSpecial(final int questId, final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		if (questId == 28 && rawStage == 1) {
			return snapshotClockTower(rawStage, steps, state);
		}
		if (questId == 12) {
			return snapshotShieldOfArrav(rawStage, steps, state);
		}
		if (questId == 48 && rawStage == 2) {
			return snapshotGertrudesCat(rawStage, steps, state);
		}
		if (questId == 91 && rawStage == 1) {
			return snapshotBarCrawl(rawStage, steps, state);
		}
		if (questId == 34 && (rawStage == 9 || rawStage == 10)) {
			return snapshotPlagueCity(rawStage, steps);
		}
		if (questId == 47 && (rawStage == 5 || rawStage == 6)) {
			return snapshotDigsite(rawStage, steps, state);
		}
		if (questId == 23 && rawStage == 8) {
			return snapshotFamilyCrestStage8(rawStage, steps);
		}
		if (questId == 38 && rawStage >= 1 && rawStage <= 5) {
			return snapshotJunglePotion(rawStage, steps);
		}
		if (questId == 2 && rawStage >= 1 && rawStage <= 4) {
			return snapshotDemonSlayer(rawStage, steps, state);
		}
		if (questId == 30 && rawStage >= 1 && rawStage <= 3) {
			return snapshotFightArena(rawStage, steps, state);
		}
		if (questId == 52 && rawStage >= 1 && rawStage <= 4) {
			return snapshotKrampus(rawStage, steps, state);
		}
		if (questId == 39 && rawStage == 11) {
			return snapshotGrandTreeStage11(rawStage, steps);
		}
		if (questId == 27 && (rawStage == 1 || rawStage == 2)) {
			return snapshotTempleOfIkov(rawStage, steps, state);
		}
		if (questId == 17 && rawStage == 3) {
			return snapshotWitchesHouseStage3(rawStage, steps, state);
		}
		if (questId == 25 && (rawStage == 0 || rawStage == 1)) {
			return snapshotFishingContestEarly(rawStage, steps);
		}
		if (questId == 4 && rawStage == 3) {
			return snapshotRestlessGhostStage3(rawStage, steps);
		}
		if (questId == 35 && (rawStage == 5 || rawStage == 6)) {
			return snapshotSeaSlugLate(rawStage, steps, state);
		}
		if (questId == 36 && rawStage == 4) {
			return snapshotWaterfallStage4(rawStage, steps, state);
		}
		if (questId == 40 && (rawStage == 7 || rawStage == 8)) {
			return snapshotShiloFinale(rawStage, steps);
		}
		if (questId == 6 && (rawStage == 1 || rawStage == 2)) {
			return snapshotErnest(rawStage, steps);
		}
		if (questId == 45 && (rawStage == 5 || rawStage == 6)) {
			return snapshotDwarfCannonLate(rawStage, steps);
		}
		if (questId == 8 && rawStage >= 1 && rawStage <= 3) {
			return snapshotPiratesTreasure(rawStage, steps, state);
		}
		if (questId == 13 && rawStage >= 1 && rawStage <= 6) {
			return snapshotKnightsSword(rawStage, steps);
		}
		if (questId == 14 && (rawStage == 1 || rawStage == 2)) {
			return snapshotVampireSlayer(rawStage, steps);
		}
		if (questId == 20 && rawStage >= 1 && rawStage <= 3) {
			return snapshotDruidicRitual(rawStage, steps);
		}
		if (questId == 18 && rawStage >= 1 && rawStage <= 4) {
			return snapshotLostCity(rawStage, steps);
		}
		if (questId == 9 && rawStage >= 1 && rawStage <= 3) {
			return snapshotPrinceAli(rawStage, steps);
		}
		if (questId == 10 && rawStage >= 1 && rawStage <= 7) {
			return snapshotRomeoJuliet(rawStage, steps);
		}
		if (questId == 24 && rawStage >= 1 && rawStage <= 2) {
			return snapshotTribalTotem(rawStage, steps, state);
		}
		if (questId == 33 && rawStage >= 1 && rawStage <= 2) {
			return snapshotSheepHerder(rawStage, steps, state);
		}
		if (questId == 16 && rawStage >= 1 && rawStage <= 3) {
			return snapshotDragonSlayer(rawStage, steps, state);
		}
		if (questId == 22 && rawStage >= 1 && rawStage <= 2) {
			return snapshotScorpionCatcher(rawStage, steps);
		}
		if (questId == 90 && rawStage >= 1 && rawStage <= 3) {
			return snapshotMageArena(rawStage, steps, state);
		}
		if (questId == 46 && rawStage == 1) {
			return snapshotMurderMystery(rawStage, steps, state);
		}
		if (questId == 42 && rawStage >= 1 && rawStage <= 6) {
			return snapshotObservatory(rawStage, steps);
		}
		if (questId == 19 && (rawStage == 1 || rawStage == 2)) {
			return snapshotHeroesQuest(rawStage, steps);
		}
		if (questId == 21 && rawStage >= 1 && rawStage <= 5) {
			return snapshotMerlinsCrystal(rawStage, steps);
		}
		if (questId == 29 && rawStage >= 1 && rawStage <= 5) {
			return snapshotHolyGrail(rawStage, steps);
		}
		if (questId == 31 && rawStage >= 1 && rawStage <= 6) {
			return snapshotTreeGnomeVillage(rawStage, steps);
		}
		if (questId == 32 && rawStage >= 1 && rawStage <= 6) {
			return snapshotHazeelCult(rawStage, steps, state);
		}
		if (questId == 37 && rawStage >= 1 && rawStage <= 9) {
			return snapshotBiohazard(rawStage, steps);
		}
		if (questId == 44 && rawStage >= 1 && rawStage <= 10) {
			return snapshotWatchtower(rawStage, steps);
		}
		return null;
	}

	/**
	 * Short wrapper so the handlers can query the runtime inventory by item id.
	 */
	private static boolean hasInv(final int id) {
		return QuestGuideRuntime.hasInventoryItem(id);
	}

	/**
	 * Picks a pair of unidentified and identified item ids, a name and a default hint for stages 1
	 * to 5. Any other stage returns null, which sends snapshot back to the generic mapping.
	 */
	private static Snapshot snapshotJunglePotion(final int rawStage, final Step[] steps) {
		int unf;
		int f;
		String item;
		String hint;
		switch (rawStage) {
		case 2:
			unf = 817;
			f = 818;
			item = "Ardrigal";
			hint = "Search the eastern palm trees for unidentified Ardrigal.";
			break;
		case 3:
			unf = 819;
			f = 820;
			item = "Sito foil";
			hint = "Search scorched ground for unidentified Sito foil.";
			break;
		case 4:
			unf = 821;
			f = 822;
			item = "Volencia moss";
			hint = "Search rocks carefully for unidentified Volencia moss.";
			break;
		case 5:
			unf = 823;
			f = 824;
			item = "Rogues purse";
			hint = "Enter the northern cliff cavern and harvest unidentified Rogues purse.";
			break;
		case 1:
			unf = 815;
			f = 816;
			item = "Snake weed";
			hint = "Search soft marshy ground south-west of Tai Bwo Wannai for unidentified Snake weed.";
			break;
		default:
			return null;
		}
		// The identified item is checked first, so holding both forms gives the hand-in
		// instruction rather than the identify one.
		if (hasInv(f)) {
			hint = "Hand the identified " + item + " to Trufitus in Tai Bwo Wannai.";
		} else if (hasInv(unf)) {
			hint = "Identify the " + item + " in your inventory, then take it to Trufitus.";
		}
		final int[] states = new int[steps.length];
		// next starts at 0 and the scan below moves it to the first open step. It becomes -1 when
		// every step is completed or current.
		int done = 0, cur = -1, next = 0;
		for (int i = 0; i < steps.length; i++) {
			final int stage = steps[i].getStage();
			if (stage < rawStage) {
				states[i] = 0;
				done++;
			} else if (stage == rawStage) {
				states[i] = 1;
				if (cur < 0) {
					cur = i;
				}
			} else {
				states[i] = 2;
			}
		}
		while (next < steps.length && states[next] != 2) {
			next++;
		}
		if (next >= steps.length) {
			next = -1;
		}
		return new Snapshot(rawStage, steps, states, done, cur, next, true, true, true, hint);
	}

	/**
	 * Collects every inventory, equipment, ground and detail flag up front. It then picks a hint
	 * and a target step id (currentId) and finally marks the same-stage steps by id. Stages 2 and
	 * 3 share the key-gathering logic; stage 1 and stage 4 each have a fixed path.
	 */
	private static Snapshot snapshotDemonSlayer(final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		final boolean keyOne = hasInv(25);
		final boolean keyTwo = hasInv(26);
		final boolean keyThree = hasInv(51);
		final boolean water = hasInv(50);
		final boolean emptyBucket = hasInv(21);
		final boolean silver = hasInv(52);
		final boolean equippedSilver = QuestGuideRuntime.hasEquippedItem(52);
		final boolean bones = hasInv(20);
		// A key counts as visible either at one fixed ground tile or anywhere in view; the bucket
		// check below follows the same pattern.
		final boolean keyVisible = QuestGuideRuntime.hasGroundItemAt(51, 117, 3294)
				|| QuestGuideRuntime.hasGroundItemVisible(51);
		final boolean bucketVisible = QuestGuideRuntime.hasGroundItemAt(21, 120, 456)
				|| QuestGuideRuntime.hasGroundItemVisible(21);
		// With a null state the bone count is 0 and both task flags are false.
		final int boneCount = state == null ? 0 : state.getInt(2, "traiborn_bones", 0);
		final boolean boneTaskComplete = state != null && state.isSet(2, "done_bone_task");
		final boolean sewerKeyWashed = state != null && state.isSet(2, "ds_key3_washed");

		String hint;
		String currentId;
		if (rawStage == 1) {
			hint = "Talk to Sir Prysin in Varrock Palace about Silverlight.";
			currentId = "ds-prysin";
		} else if (rawStage == 4) {
			if (!silver) {
				hint = "Return to Sir Prysin if you still need Silverlight.";
				currentId = "ds-keys-prysin";
			} else if (!equippedSilver) {
				hint = "Equip Silverlight before fighting Delrith.";
				currentId = "ds-equip";
			} else {
				hint = "Defeat Delrith at the stone circle and recite the Gypsy's incantation.";
				currentId = "ds-delrith";
			}
		} else if (!keyOne || !keyTwo || !keyThree) {
			currentId = "ds-drain-bucket";
			// Any sign of progress on key 3 (key visible, key washed, water, empty bucket or
			// bucket in view) puts the drain or sewer path before the other keys.
			if (!keyThree && (keyVisible || sewerKeyWashed || water || emptyBucket || bucketVisible)) {
				if (keyVisible || sewerKeyWashed) {
					hint = keyVisible ? "Pick up your Silverlight key 3 from the sewer floor."
							: "Climb down the Varrock manhole north of the palace kitchen to recover Silverlight key 3.";
					currentId = "ds-sewer-key";
				} else if (water) {
					hint = "Use the bucket of water on the palace kitchen drain.";
					currentId = "ds-drain-use";
				} else if (emptyBucket) {
					hint = "Use the empty bucket on the palace sink, then pour it down the drain.";
					currentId = "ds-drain-sink";
				} else {
					hint = "Take the empty bucket near the palace kitchen.";
				}
			} else if (!keyTwo) {
				hint = "Talk to Captain Rovin on the palace roof for Silverlight key 2.";
				currentId = "ds-rovin";
			} else if (keyThree) {
				if (!keyOne) {
					if (boneTaskComplete) {
						hint = "Return to Traiborn if you still need Silverlight key 1.";
					} else if (boneCount > 0 && boneCount < 25) {
						hint = "Give Traiborn more bones (" + boneCount + "/25).";
					} else if (bones) {
						hint = "Hand bones to Wizard Traiborn (" + boneCount + "/25 delivered).";
					} else {
						hint = "Collect bones and give 25 sets to Wizard Traiborn for Silverlight key 1.";
					}
					currentId = "ds-traiborn";
				} else {
					hint = "Hand the remaining Silverlight keys to Sir Prysin.";
					currentId = "ds-keys-prysin";
				}
			} else {
				hint = "Get a bucket of water to the palace drain, or enter the sewers if the key is already washed down.";
			}
		} else {
			hint = "Hand all three Silverlight keys to Sir Prysin.";
			currentId = "ds-keys-prysin";
		}

		final int[] states = new int[steps.length];
		int completed = 0;
		int currentIndex = -1;
		for (int i = 0; i < steps.length; i++) {
			final int stepStage = steps[i].getStage();
			final String id = steps[i].getId();
			if (stepStage < rawStage) {
				states[i] = 0;
				completed++;
				continue;
			}
			if (stepStage > rawStage) {
				states[i] = 2;
				continue;
			}
			// Each same-stage step gets a done flag and a current flag from the keys it depends
			// on. Steps with no matching id stay open unless their id equals currentId.
			final boolean done;
			boolean current = false;
			if ("ds-prysin".equals(id)) {
				current = rawStage == 1;
				done = false;
			} else if ("ds-rovin".equals(id)) {
				done = keyTwo;
				current = !done && (rawStage == 2 || rawStage == 3);
			} else if ("ds-traiborn".equals(id)) {
				done = keyOne || boneTaskComplete;
				current = !done && (rawStage == 2 || rawStage == 3);
			} else if (id != null && (id.startsWith("ds-drain") || "ds-sewer-entrance".equals(id) || "ds-sewer-key".equals(id))) {
				done = keyThree;
				current = !done && currentId.equals(id);
			} else if ("ds-keys-prysin".equals(id)) {
				done = false;
				current = keyOne && keyTwo && keyThree && (rawStage == 2 || rawStage == 3);
			} else if ("ds-equip".equals(id)) {
				done = equippedSilver;
				current = silver && !equippedSilver && rawStage == 4;
			} else if ("ds-delrith".equals(id)) {
				done = false;
				current = equippedSilver && rawStage == 4;
			} else {
				done = false;
			}
			// Several steps may be marked current. currentIndex only takes a step whose id equals
			// currentId, so a step that is current only through its flag never sets the index.
			if (current || currentId.equals(id)) {
				states[i] = 1;
				if (currentIndex < 0 && currentId.equals(id)) {
					currentIndex = i;
				}
			} else if (done) {
				states[i] = 0;
				completed++;
			} else {
				states[i] = 2;
			}
		}
		// When no step carries currentId, the first step at this stage becomes current. Its
		// registered instructions then replace the computed hint so the text and the highlighted
		// step agree.
		if (currentIndex < 0) {
			for (int i = 0; i < steps.length; i++) {
				if (steps[i].getStage() == rawStage) {
					states[i] = 1;
					currentIndex = i;
					hint = steps[i].getHint();
					break;
				}
			}
		}
		int next = 0;
		while (next < states.length && states[next] != 2) {
			next++;
		}
		if (next >= states.length) {
			next = -1;
		}
		return new Snapshot(rawStage, steps, states, completed, currentIndex, next, true, true, true, hint);
	}

	/**
	 * Stage 6 has a single target step. Stage 5 orders three steps and chooses the target from the
	 * panel flag and the rescue flag. For example, panel set and rescue not ready targets
	 * "ss-5-kennith".
	 */
	private static Snapshot snapshotSeaSlugLate(final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		if (rawStage >= 6) {
			return snapshotOrderedSameStage(rawStage, steps, "ss-6",
					"Return to Caroline on the Ardougne coast.", new String[]{"ss-6"});
		}
		final boolean open = state != null && state.isSet(35, "loose_panel");
		final boolean freed = state != null && state.isSet(35, "kennith_rescue_ready");
		final String next = !open ? "ss-5-panel" : (freed ? "ss-5-crane" : "ss-5-kennith");
		final String hint;
		if (!open) {
			hint = "Kick the loose cabin panel so Kennith can climb through.";
		} else if (freed) {
			hint = "Operate the platform crane to lower Kennith to the rowboat.";
		} else {
			hint = "Tell Kennith the cabin opening is clear.";
		}
		// Passes the chosen id, its hint and the stage's step ids in order to the shared builder.
		return snapshotOrderedSameStage(rawStage, steps, next, hint,
				new String[]{"ss-5-panel", "ss-5-kennith", "ss-5-crane"});
	}

	/**
	 * Works from the end state backwards: the statue flag beats finished pillars, which beat
	 * missing tomb items. A later stage of progress therefore always wins over an earlier one that
	 * cannot be read back from inventory.
	 */
	private static Snapshot snapshotWaterfallStage4(final int rawStage, final Step[] steps, final QuestGuideDetailState state) {
		final boolean placed = state != null && state.isSet(36, "waterfall_statue");
		final boolean pillars = waterfallPillarsComplete(state);
		// Any rune placement implies the dungeon was entered and the door passed, so a count above
		// zero marks both as done even when their own flags are unset.
		final boolean placementStarted = waterfallPlacementCount(state) > 0;
		final boolean dungeon = state != null && (state.isSet(36, "waterfall_dungeon")
				|| placementStarted);
		final boolean door = state != null && (state.isSet(36, "waterfall_door")
				|| placementStarted);
		final boolean amulet = hasInv(782);
		final boolean urn = hasInv(805);
		final String next;
		final String hint;
		if (placed) {
			next = "wf-4-chalice";
			hint = "Pour Glarial's urn into the chalice.";
		} else if (pillars) {
			next = "wf-4-statue";
			hint = "Use Glarial's amulet on the statue.";
		} else if (!amulet) {
			next = "wf-4-amulet";
			hint = "Take Glarial's amulet from the tomb coffin.";
		} else if (!urn) {
			next = "wf-4-urn";
			hint = "Take Glarial's urn from the tomb cupboard.";
		} else if (!dungeon) {
			next = "wf-4-dungeon";
			hint = "Use rope on the dead tree to enter the waterfall passage.";
		} else if (!door) {
			next = "wf-4-door";
			hint = "Equip Glarial's amulet and pass the dungeon door.";
		} else {
			next = "wf-4-pillars";
			// The hint shows the placement count out of 18, for example "(6/18)".
			hint = "Place air, water, and earth runes on the pillars (" + waterfallPlacementCount(state) + "/18).";
		}
		return snapshotOrderedSameStage(rawStage, steps, next, hint,
				new String[]{"wf-4-amulet", "wf-4-urn", "wf-4-dungeon", "wf-4-door",
						"wf-4-pillars", "wf-4-statue", "wf-4-chalice"});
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

	private static Snapshot snapshotDragonSlayer(int stage, Step[] steps, QuestGuideDetailState detail) {
		// Stages 0 and 1 are treated alike, so a stage that has not started still points at the
		// first step.
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "dsl-1",
				"Ask Oziach in Edgeville about the Rune platebody.",
				new String[] { "dsl-1" });
		}
		if (stage >= 3) {
			String[] o = new String[] { "dsl-3-equip", "dsl-3-elvarg" };
			// At stage 3 or above only the equipped check counts, so item 420 sitting in the
			// inventory still leaves the player on the equip step.
			if (!QuestGuideRuntime.hasEquippedItem(420)) {
				return snapshotOrderedSameStage(stage, steps, "dsl-3-equip",
					"Equip the Anti-dragon shield before fighting Elvarg.", o);
			}
			return snapshotOrderedSameStage(stage, steps, "dsl-3-elvarg",
				"Defeat Elvarg in the Crandor volcano dungeon.", o);
		}
		String[] o = new String[] {
			"dsl-2-maps", "dsl-2-shield", "dsl-2-buy", "dsl-2-repair", "dsl-2-ned", "dsl-2-sail"
		};
		// The map counts as done with item 415 alone, or with all of 416, 417 and 418 together.
		// For example, holding only 416 and 417 gives false.
		boolean mapDone = hasInv(415) || (hasInv(416) && hasInv(417) && hasInv(418));
		// Unlike stage 3, stage 2 accepts item 420 either carried or equipped.
		boolean shieldDone = hasInv(420) || QuestGuideRuntime.hasEquippedItem(420);
		boolean boughtShip = detail != null && detail.isSet(16, "owns_ship");
		boolean fixedShip = detail != null && detail.isSet(16, "ship_fixed");
		boolean nedHired = detail != null && detail.isSet(16, "ned_hired");

		// The checks run in the same order as o, and the first unmet one wins. For example, maps
		// and shield done with no owns_ship flag gives dsl-2-buy, even if ship_fixed is set.
		if (!mapDone) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-maps",
				"Gather and combine the three Crandor map pieces.", o);
		}
		if (!shieldDone) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-shield",
				"Get the Anti-dragon shield from Duke Horacio.", o);
		}
		if (!boughtShip) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-buy",
				"Buy the Lady Lumbridge from Klarense in Port Sarim.", o);
		}
		if (!fixedShip) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-repair",
				"Repair the Lady Lumbridge hole with planks and nails.", o);
		}
		if (!nedHired) {
			return snapshotOrderedSameStage(stage, steps, "dsl-2-ned",
				"Hire Ned in Draynor Village to captain the ship.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "dsl-2-sail",
			"Sail to Crandor with Ned on the Lady Lumbridge.", o);
	}

	private static Snapshot snapshotSheepHerder(int stage, Step[] steps, QuestGuideDetailState detail) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "sh-1",
				"Buy protective clothing from Doctor Orbon in the East Ardougne chapel.",
				new String[] { "sh-1" });
		}
		String[] o = new String[] { "sh-2-herd", "sh-2-burn", "sh-2-halgrive" };
		// All four remains flags under key 33 must be set. This is checked first, so a finished
		// herd goes to sh-2-halgrive whatever the inventory holds.
		boolean herdDone = detail != null
			&& detail.isSet(33, "plagueremain1st") && detail.isSet(33, "plagueremain2nd")
			&& detail.isSet(33, "plagueremain3th") && detail.isSet(33, "plagueremain4th");
		if (herdDone) {
			return snapshotOrderedSameStage(stage, steps, "sh-2-halgrive",
				"Report to Councillor Halgrive that all four sheep are disposed of.", o);
		}
		// Any one of items 758, 762, 763 or 764 counts.
		boolean hasSuit = hasInv(758) || hasInv(762) || hasInv(763) || hasInv(764);
		boolean hasRemains = detail != null && (detail.isSet(33, "plagueremain1st") || detail.isSet(33, "plagueremain2nd")
			|| detail.isSet(33, "plagueremain3th") || detail.isSet(33, "plagueremain4th"));
		// Holding a suit item, or having set at least one remains flag, moves the player past
		// herding to the burn step. With only plagueremain2nd set and no suit, the result is
		// sh-2-burn.
		if (hasSuit || hasRemains) {
			return snapshotOrderedSameStage(stage, steps, "sh-2-burn",
				"Poison or kill the penned sheep and burn all four remains in the cattle furnace.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "sh-2-herd",
			"Equip the suit, take a cattle prod, and herd the four plague sheep into Brumty's pen.", o);
	}

	private static Snapshot snapshotTribalTotem(int stage, Step[] steps, QuestGuideDetailState detail) {
		if (stage <= 1) {
			String[] o = new String[] { "tt-1-horacio", "tt-1-label", "tt-1-apply", "tt-1-rpdt" };
			// The label flag is checked before item 704, so once the flag is set the rpdt step is
			// shown even if 704 is still carried.
			if (detail != null && detail.isSet(24, "label")) {
				return snapshotOrderedSameStage(stage, steps, "tt-1-rpdt",
					"Ask the RPDT employee to deliver the labeled crate.", o);
			}
			if (hasInv(704)) {
				return snapshotOrderedSameStage(stage, steps, "tt-1-apply",
					"Stick the address label on the teleport-block crate.", o);
			}
			return snapshotOrderedSameStage(stage, steps, "tt-1-label",
				"Take the Handelmort address label from the RPDT crate.", o);
		}
		String[] o = new String[] { "tt-2-chest", "tt-2-kangai" };
		// At stage 2 or above, holding item 705 is the only thing that picks kangai over chest.
		if (hasInv(705)) {
			return snapshotOrderedSameStage(stage, steps, "tt-2-kangai",
				"Return the tribal totem to Kangai Mau in Brimhaven.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "tt-2-chest",
			"Enter Handelmort Mansion and take the tribal totem from the chest.", o);
	}

	private static Snapshot snapshotPrinceAli(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "pa-1",
				"Speak with Osman the spymaster outside Al Kharid Palace.",
				new String[] { "pa-1" });
		}
		// Stages 3 and above all map to pa-3. Only stage 2 looks at items.
		if (stage >= 3) {
			return snapshotOrderedSameStage(stage, steps, "pa-3",
				"Return to Chancellor Hassan for the reward.",
				new String[] { "pa-3" });
		}
		String[] o = new String[] { "pa-2-key", "pa-2-gear", "pa-2-rescue" };
		boolean key = hasInv(242);
		boolean disguise = hasInv(244) || hasInv(245);
		boolean rope = hasInv(240);
		boolean beers = hasInv(194);
		boolean guard = hasInv(237);
		boolean lockpick = hasInv(193);
		// The key is checked before the other items, so without item 242 the key step shows
		// however much else is carried.
		if (!key) {
			return snapshotOrderedSameStage(stage, steps, "pa-2-key",
				"Imprint Lady Keli's key and forge a bronze copy via Osman / Leela.", o);
		}
		// Any one of the five item checks failing keeps the player on pa-2-gear. Either 244 or 245
		// satisfies the disguise check.
		if (!disguise || !rope || !beers || !guard || !lockpick) {
			return snapshotOrderedSameStage(stage, steps, "pa-2-gear",
				"Gather the disguise, rope, and beers, then prepare with Leela.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "pa-2-rescue",
			"Free Prince Ali from Draynor jail.", o);
	}

	private static Snapshot snapshotRomeoJuliet(int stage, Step[] steps) {
		// Each stage from 1 to 6 has its own step. Any stage of 7 or above falls through to rj-7
		// at the end.
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "rj-1",
				"Deliver Romeo's message to Juliet in her mansion.",
				new String[] { "rj-1" });
		}
		if (stage == 2) {
			return snapshotOrderedSameStage(stage, steps, "rj-2",
				"Deliver Juliet's reply to Romeo in Varrock Square.",
				new String[] { "rj-2" });
		}
		if (stage == 3) {
			return snapshotOrderedSameStage(stage, steps, "rj-3",
				"Consult Father Lawrence in the Varrock church.",
				new String[] { "rj-3" });
		}
		if (stage == 4) {
			return snapshotOrderedSameStage(stage, steps, "rj-4",
				"Speak with the Apothecary in south-west Varrock about Cadava potion.",
				new String[] { "rj-4" });
		}
		if (stage == 5) {
			String[] o = new String[] { "rj-5-berries", "rj-5-apo" };
			// Inside stage 5, item 55 in the inventory moves the step from berries to the
			// apothecary.
			if (hasInv(55)) {
				return snapshotOrderedSameStage(stage, steps, "rj-5-apo",
					"Bring cadavaberries to the Apothecary for Cadava potion.", o);
			}
			return snapshotOrderedSameStage(stage, steps, "rj-5-berries",
				"Pick cadavaberries south-east of Varrock.", o);
		}
		if (stage == 6) {
			return snapshotOrderedSameStage(stage, steps, "rj-6",
				"Deliver the Cadava potion to Juliet in her mansion.",
				new String[] { "rj-6" });
		}
		return snapshotOrderedSameStage(stage, steps, "rj-7",
			"Tell Romeo Juliet has the cadava potion.",
			new String[] { "rj-7" });
	}

	private static Snapshot snapshotLostCity(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "lc-1",
				"Chop the marked tree to find Shamus the leprechaun.",
				new String[] { "lc-1" });
		}
		if (stage == 2) {
			return snapshotOrderedSameStage(stage, steps, "lc-2",
				"Travel to Entrana and find the Dramen tree in the dungeon.",
				new String[] { "lc-2" });
		}
		if (stage == 3) {
			return snapshotOrderedSameStage(stage, steps, "lc-3-spirit",
				"Defeat the Tree Spirit guarding the Dramen tree.",
				new String[] { "lc-3-spirit" });
		}
		String[] o = new String[] { "lc-4-branch", "lc-4-carve", "lc-4-equip", "lc-4-shed" };
		// The checks run from the furthest step back. An equipped 509 wins first, then 509
		// carried, then 510 carried, otherwise the branch step. Holding both 509 and 510
		// unequipped gives lc-4-equip.
		if (QuestGuideRuntime.hasEquippedItem(509)) {
			return snapshotOrderedSameStage(stage, steps, "lc-4-shed",
				"Enter the shed in Lumbridge Swamp with the Dramen staff equipped.", o);
		}
		if (hasInv(509)) {
			return snapshotOrderedSameStage(stage, steps, "lc-4-equip",
				"Equip the Dramen staff.", o);
		}
		if (hasInv(510)) {
			return snapshotOrderedSameStage(stage, steps, "lc-4-carve",
				"Carve the Dramen branch into a Dramen staff.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "lc-4-branch",
			"Cut a Dramen branch from the Dramen tree.", o);
	}

	private static Snapshot snapshotDruidicRitual(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "dr-1",
				"Speak with Sanfew in Taverley about the purification meats.",
				new String[] { "dr-1" });
		}
		if (stage >= 3) {
			return snapshotOrderedSameStage(stage, steps, "dr-3",
				"Return to Kaqemeex at the Stone Circle to unlock Herblaw.",
				new String[] { "dr-3" });
		}
		String[] o = new String[] { "dr-2-cauldron", "dr-2-sanfew" };
		// All four items 505 to 508 must be held. Missing any one, for example 506, leaves the
		// player on the cauldron step.
		if (hasInv(507) && hasInv(508) && hasInv(506) && hasInv(505)) {
			return snapshotOrderedSameStage(stage, steps, "dr-2-sanfew",
				"Return the enchanted meats to Sanfew.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "dr-2-cauldron",
			"Dip raw beef, chicken, rat, and bear meat in the Cauldron of Thunder.", o);
	}

	private static Snapshot snapshotErnest(int stage, Step[] steps) {
		if (stage <= 1) {
			return snapshotOrderedSameStage(stage, steps, "ern-1",
				"Find Professor Oddenstein on the top floor of Draynor Manor.",
				new String[] { "ern-1" });
		}
		boolean gauge = hasInv(175);
		boolean tube = hasInv(213);
		boolean oil = hasInv(208);
		String[] o = new String[] { "ern-2-gauge", "ern-2-tube", "ern-2-oil", "ern-2-return" };
		// When all three parts are held the method returns early. Otherwise the first missing part
		// in gauge, tube, oil order is chosen. For example, a gauge with no tube gives ern-2-tube
		// even if oil is held.
		if (gauge && tube && oil) {
			return snapshotOrderedSameStage(stage, steps, "ern-2-return",
				"Return all three machine parts to Professor Oddenstein.", o);
		}
		if (!gauge) {
			return snapshotOrderedSameStage(stage, steps, "ern-2-gauge",
				"Recover the pressure gauge from the manor fountain.", o);
		}
		if (!tube) {
			return snapshotOrderedSameStage(stage, steps, "ern-2-tube",
				"Recover the rubber tube from the locked closet.", o);
		}
		return snapshotOrderedSameStage(stage, steps, "ern-2-oil",
			"Recover the oil can from the basement lever puzzle.", o);
	}

	private static Snapshot snapshotDwarfCannonLate(int stage, Step[] steps) {
		// Stages up to 5 all give dc-5. Any later stage is treated as stage 6.
		if (stage <= 5) {
			return snapshotOrderedSameStage(stage, steps, "dc-5",
				"Collect the ammo mould and notes from Nulodion.",
				new String[] { "dc-5" });
		}
		boolean mould = hasInv(1056);
		boolean notes = hasInv(1057);
		// Both items are needed for the lawgof step. Missing either one points back to nulodion,
		// and both branches pass the same two-entry order.
		if (mould && notes) {
			return snapshotOrderedSameStage(stage, steps, "dc-6-lawgof",
				"Deliver Nulodion's notes and the ammo mould to Captain Lawgof.",
				new String[] { "dc-6-nulodion", "dc-6-lawgof" });
		}
		return snapshotOrderedSameStage(stage, steps, "dc-6-nulodion",
			"Recover missing mould or notes from Nulodion.",
			new String[] { "dc-6-nulodion", "dc-6-lawgof" });
	}

	private static Snapshot snapshotShiloFinale(int stage, Step[] steps) {
		boolean dolmen = hasInv(977);
		// Stage 8 or above returns sv-8-dolmen whatever item 977 shows. The item only matters
		// below stage 8.
		if (stage >= 8) {
			return snapshotOrderedSameStage(stage, steps, "sv-8-dolmen",
				"Place Rashiliyia's remains on the sacred dolmen.",
				new String[] { "sv-8-dolmen" });
		}
		if (dolmen) {
			return snapshotOrderedSameStage(stage, steps, "sv-7-dolmen",
				"Place Rashiliyia's remains on the sacred dolmen.",
				new String[] { "sv-7-tomb", "sv-7-dolmen" });
		}
		return snapshotOrderedSameStage(stage, steps, "sv-7-tomb",
			"Search the Nazastarool dolmen for Rashiliyia's remains.",
			new String[] { "sv-7-tomb", "sv-7-dolmen" });
	}

	private static boolean waterfallPillarsComplete(QuestGuideDetailState detail) {
		// The loop in waterfallPlacementCount can count at most 18, from 6 block ids times 3
		// suffixes. A result of 18 therefore means every flag is set.
		return waterfallPlacementCount(detail) >= 18;
	}

	/**
	 * Counts the set flags under key 36 named "waterfall_<block>_<suffix>", for block ids 473 to
	 * 478 and suffixes 32, 33 and 34. For example, block 473 builds "waterfall_473_32". Returns 0
	 * when detail is null.
	 */
	private static int waterfallPlacementCount(QuestGuideDetailState detail) {
		if (detail == null) {
			return 0;
		}
		int n = 0;
		for (int blockId = 473; blockId <= 478; blockId++) {
			if (detail.isSet(36, "waterfall_" + blockId + "_32")) {
				n++;
			}
			if (detail.isSet(36, "waterfall_" + blockId + "_33")) {
				n++;
			}
			if (detail.isSet(36, "waterfall_" + blockId + "_34")) {
				n++;
			}
		}
		return n;
	}

	private static Snapshot snapshotRestlessGhostStage3(int stage, Step[] steps) {
		// Item 27 alone decides the step here. The stage is passed through without being checked.
		boolean hasSkull = hasInv(27);
		return snapshotOrderedSameStage(stage, steps,
			hasSkull ? "rg-3-coffin" : "rg-3-skull",
			hasSkull
				? "Use the ghost's skull on the open coffin in Lumbridge graveyard."
				: "Take the ghost's skull from the Wizards' Tower basement altar.",
			new String[] { "rg-3-skull", "rg-3-coffin" });
	}

	private static Snapshot snapshotWitchesHouseStage3(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		boolean boyBall = hasInv(539);
		boolean shape = detail != null && detail.isSet(17, "shapeshifter");
		// The value of witch_experiment_npc is only tested for being above zero, and defaults to
		// 0.
		int exp = detail == null ? 0 : detail.getInt(17, "witch_experiment_npc", 0);
		String stepId;
		String hint;
		// The ball in the inventory comes first. Next, a nonzero experiment value without the
		// shapeshifter flag means a fight is under way. Both remaining branches pick wh-3-ball and
		// differ only in the hint, split on whether shapeshifter is set.
		if (boyBall) {
			stepId = "wh-3-boy";
			hint = "Give the boy's ball back to him outside the witch's garden.";
		} else if (exp > 0 && !shape) {
			stepId = "wh-3-experiment";
			hint = "Defeat the current form of the witch's experiment.";
		} else if (shape) {
			stepId = "wh-3-ball";
			hint = "Take the boy's ball from the shed now that the experiment is defeated.";
		} else {
			stepId = "wh-3-ball";
			hint = "Attempt to take the boy's ball — that starts the experiment fight.";
		}
		return snapshotOrderedSameStage(stage, steps, stepId, hint,
			new String[] { "wh-3-ball", "wh-3-experiment", "wh-3-boy" });
	}

	private static Snapshot snapshotFishingContestEarly(int stage, Step[] steps) {
		boolean pass = hasInv(719);
		String stepId;
		String hint;
		// A stage of 0 or less always gives the start step and a one-entry order. Above that, item
		// 719 decides between getting the pass again and moving on to Jack.
		if (stage <= 0) {
			stepId = "fish-vestri-start";
			hint = "Talk to Vestri for a fishing contest pass.";
		} else if (!pass) {
			stepId = "fish-vestri-pass";
			hint = "Recover a spare fishing contest pass from Vestri.";
		} else {
			stepId = "fish-jack";
			hint = "Ask Grandpa Jack for fishing contest hints.";
		}
		// The order list is chosen on the same stage test as the step, so the start id is never
		// paired with the two-entry list.
		if (stage <= 0) {
			return snapshotOrderedSameStage(stage, steps, stepId, hint,
				new String[] { "fish-vestri-start" });
		}
		return snapshotOrderedSameStage(stage, steps, stepId, hint,
			new String[] { "fish-vestri-pass", "fish-jack" });
	}

	private static Snapshot snapshotGrandTreeStage11(int stage, Step[] steps) {
		// Item 925 alone picks the chest step. The stage is passed through without being checked.
		boolean chestKey = hasInv(925);
		String stepId = chestKey ? "gt-11-chest" : "gt-11-anita";
		String hint = chestKey
			? "Use Glough's key on his locked chest for the notes."
			: "Talk to Anita for Glough's chest key.";
		return snapshotOrderedSameStage(stage, steps, stepId, hint,
			new String[] { "gt-11-anita", "gt-11-chest" });
	}

	private static Snapshot snapshotTempleOfIkov(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		// Stage 2 or above skips every flag and item check.
		if (stage >= 2) {
			return snapshotOrderedSameStage(stage, steps, "ti-lucien",
				"Equip the Pendant of Armadyl and defeat Lucien near Edge.",
				new String[] { "ti-lucien" });
		}
		boolean lesarkusDead = detail != null && detail.isSet(27, "killedLesarkus");
		boolean hasStaff = hasInv(725);
		String stepId;
		// Below stage 2, the start step shows only while Lesarkus is alive and item 721 is not
		// held. With 721 held and no killedLesarkus flag, the result is ti-lesarkus. After the
		// kill, item 725 decides between ti-guardian and ikov-lucien-ending.
		if (!lesarkusDead && !hasInv(721)) {
			stepId = "ti-start";
		} else if (!lesarkusDead) {
			stepId = "ti-lesarkus";
		} else if (!hasStaff) {
			stepId = "ti-guardian";
		} else {
			stepId = "ikov-lucien-ending";
		}
		return snapshotOrderedSameStage(stage, steps, stepId,
			"ti-start".equals(stepId) ? "Talk to Lucien in the Flying Horse Inn in East Ardougne."
				: "ti-lesarkus".equals(stepId) ? "Defeat the Fire Warrior of Lesarkus with ice arrows."
				: "ti-guardian".equals(stepId) ? "Talk to the Guardians of Armadyl or take the Staff of Armadyl."
				: "Give the Staff of Armadyl to Lucien near Edge.",
			new String[] { "ti-start", "ti-lesarkus", "ti-guardian", "ikov-lucien-ending" });
	}

	private static Snapshot snapshotFightArena(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		String stepId;
		String hint;
		if (stage <= 1) {
			stepId = "fa-1";
			hint = "Talk to Lady Servil near Port Khazard about her captured family.";
		} else if (stage >= 3) {
			stepId = "fa-3";
			hint = "Return to Lady Servil outside Port Khazard for your reward.";
		} else {
			// Inside stage 2 the substate under key 30 picks the step, defaulting to 0 when detail
			// is null. Several values share a step, so for example 8 gives fa-2-bouncer. Any value
			// outside 1 to 14, including negatives, falls to the default jeremy step.
			int ss = detail != null ? detail.getInt(30, "fight_arena_substate", 0) : 0;
			switch (ss) {
			case 1:
				stepId = "fa-2-ogre";
				hint = "Defeat the owned Khazard Ogre in the arena.";
				break;
			case 2:
			case 3:
				stepId = "fa-2-general";
				hint = "Speak with General Khazard after defeating the ogre.";
				break;
			case 4:
				stepId = "fa-2-hengrad";
				hint = "Speak with Hengrad in the jail cell.";
				break;
			case 5:
			case 6:
				stepId = "fa-2-scorpion";
				hint = "Defeat the Khazard Scorpion in the arena.";
				break;
			case 7:
			case 8:
			case 9:
				stepId = "fa-2-bouncer";
				hint = "Defeat Bouncer in the arena.";
				break;
			case 10:
			case 11:
			case 12:
				stepId = "fa-2-general-opt";
				hint = "Optional: fight General Khazard, or escape and report to Lady Servil.";
				break;
			case 13:
			case 14:
				stepId = "fa-2-servil";
				hint = "Return to Lady Servil outside Port Khazard.";
				break;
			case 0:
			default:
				stepId = "fa-2-jeremy";
				hint = "Free Jeremy Servil from his cell in Khazard armour.";
				break;
			}
		}
		return snapshotOrderedSameStage(stage, steps, stepId, hint, FA_STAGE2_ORDER);
	}

	private static Snapshot snapshotKrampus(int stage, Step[] steps,
		QuestGuideDetailState detail) {
		// The three recruit flags under key 52 are read up front and used only at stage 1 or
		// below.
		boolean d1 = detail != null && detail.isSet(52, "krampus_doric");
		boolean d2 = detail != null && detail.isSet(52, "krampus_praesens");
		boolean d3 = detail != null && detail.isSet(52, "krampus_astra");
		boolean hasSeal = hasInv(1834);
		boolean hasWreathParts = hasInv(1835);

		String stepId;
		String hint;
		// The order is set only in the stage 1 and stage 2 branches, so stage 3 and above pass
		// null.
		String[] order = null;

		if (stage <= 1) {
			// The recruits are checked in order doric, praesens, astra. With all three set, the
			// step falls back to kr-1-jr.
			if (!d1) {
				stepId = "kr-1-doric";
				hint = "Recruit Doric north of Falador for the court winch.";
			} else if (!d2) {
				stepId = "kr-1-praesens";
				hint = "Ask JR for passage, then recruit Praesens at the cold brazier.";
			} else if (!d3) {
				stepId = "kr-1-astra";
				hint = "Speak with Astra the Bellkeeper in Starbell Court.";
			} else {
				stepId = "kr-1-jr";
				hint = "Return to JR if you still need Starbell Court passage.";
			}
			order = KR_STAGE1_ORDER;
		} else if (stage == 2) {
			// The seal step shows only when neither item 1834 nor item 1835 is held. Holding
			// either one moves the player on to the starbell step.
			if (!hasSeal && !hasWreathParts) {
				stepId = "kr-2-seal";
				hint = "Talk to Astra for the Starbell Seal.";
			} else {
				stepId = "kr-2-starbell";
				hint = "Craft The Holy Wreath at the north Starbell (886, 786).";
			}
			order = KR_STAGE2_ORDER;
		} else if (stage == 3) {
			stepId = "kr-3-jr";
			hint = "Tell JR you are ready and defeat Krampus.";
		} else {
			stepId = "kr-4-reward";
			hint = "Claim your Runecrafting XP and Krampus Resource Pouch from JR.";
		}

		return snapshotOrderedSameStage(stage, steps, stepId, hint, order);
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
