/*
 * Holds a fixed table of quest walkthrough steps, along with three sets of plain int codes for
 * quest categories, quest statuses and per-step states. One static initializer passes each quest
 * key and that key's Step records to register, in the order 0 to 50, then 90 and 91, then 51 and
 * 52. After the last register call it fills three arrays that give the display order of step ids
 * sharing one saved stage in keys 30 and 52. Each Step pairs a saved stage number with a short
 * instruction and a longer hint. Some steps also carry an id, and steps for an alternative route
 * carry a route label. Everything is built during class initialization, and Step objects cannot
 * change after construction.
 */
package org.alredor.interfaces.misc;

import java.util.HashMap;
import java.util.Map;

/**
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

}
