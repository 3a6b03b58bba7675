/*
 * Keeps the item checklists that the quest guide shows and checks them against the player's
 * counts. When the class loads, a Registrar fills three static registries: whole-quest lists keyed
 * by quest id, and per-objective and per-stage lists keyed by strings such as "2:ds-traiborn". It
 * also records every quest that has step entries. forObjective first sends a few quest and stage
 * pairs to private builders that read live inventory through QuestGuideRuntime and flags through
 * QuestGuideDetailState, then falls back to the objective registry and then the stage registry.
 * evaluate turns one requirement plus inventory, equipped and bank counts into a Result whose
 * labels drive the display.
 */
package org.alredor.interfaces.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Quest item requirements, registered per quest, per objective and per stage.
 *
 * <p>Some quest steps compute their items from the player's inventory and
 * guide state instead of using the registered definitions.</p>
 */
public final class QuestItemChecklist {

	/**
	 * Status codes stored in Result; evaluate picks BANK_NOT_CHECKED only when a requirement may
	 * count the bank and no bank count was supplied.
	 */
	public static final int STATUS_FULFILLED = 0;
	public static final int STATUS_MISSING = 1;
	public static final int STATUS_BANK_NOT_CHECKED = 2;

	/**
	 * Shared zero-length result returned for every empty case; with no elements it can be handed
	 * out without copying.
	 */
	private static final QuestItemRequirement[] EMPTY = new QuestItemRequirement[0];

	/**
	 * Maps a quest id (as an Integer) to the full-quest requirement array.
	 */
	private static final Map BY_QUEST = new HashMap();
	/**
	 * Keys are the quest id, a colon and the objective id, so quest 2 with "ds-traiborn" gives
	 * "2:ds-traiborn".
	 */
	private static final Map BY_OBJECTIVE = new HashMap();
	/**
	 * Keys are the quest id, a colon and the stage number, so quest 36 at stage 4 gives "36:4".
	 */
	private static final Map BY_STAGE = new HashMap();
	/**
	 * Quests with at least one objective or stage entry; a quest registered only through quest()
	 * is not added here.
	 */
	private static final Set STEP_COVERED_QUESTS = new HashSet();

	static {
		// Runs once when the class is first used, so every lookup below sees the installed
		// definitions.
		QuestStepItemDefs.install(new Registrar());
	}

	private QuestItemChecklist() {}

	/**
	 * Write side of the registries; each call replaces any earlier array under the same key. The
	 * caller's varargs array is stored as is, and copies are made on read.
	 */
	public static final class Registrar {
		public void quest(int questId, QuestItemRequirement... items) {
			// An explicit null array is stored as EMPTY so lookups never hand back null; calling
			// with no items already yields a zero-length array.
			BY_QUEST.put(Integer.valueOf(questId), items == null ? EMPTY : items);
		}

		public void objective(int questId, String objectiveId, QuestItemRequirement... items) {
			// An empty id would give a key like "2:" that forObjective never looks up, since it
			// skips null and empty objective ids.
			if (objectiveId == null || objectiveId.length() == 0) {
				throw new IllegalArgumentException("objectiveId");
			}
			BY_OBJECTIVE.put(Integer.valueOf(questId) + ":" + objectiveId,
					items == null ? EMPTY : items);
			STEP_COVERED_QUESTS.add(Integer.valueOf(questId));
		}

		public void stage(int questId, int stage, QuestItemRequirement... items) {
			BY_STAGE.put(Integer.valueOf(questId) + ":" + stage, items == null ? EMPTY : items);
			STEP_COVERED_QUESTS.add(Integer.valueOf(questId));
		}
	}

	/**
	 * Returns a copy so callers can reorder or overwrite entries without touching the registry; an
	 * unregistered quest gives EMPTY.
	 */
	public static QuestItemRequirement[] forQuest(int questId) {
		QuestItemRequirement[] registered =
				(QuestItemRequirement[]) BY_QUEST.get(Integer.valueOf(questId));
		if (registered == null) return EMPTY;
		return registered.clone();
	}

	/**
	 * Items needed for the <b>current</b> step only (not the full-quest bundle).
	 * Registered definitions are returned as copies; some steps are computed
	 * from inventory and guide state.
	 */
	public static QuestItemRequirement[] forObjective(int questId, String objectiveId,
			int apiStage, QuestGuideDetailState details) {
		// Special cases come first and return directly; only quest 36 at stage 4 can fall through
		// to the registry lookups below.
		if (questId == 34 && apiStage == 9) {
			return plagueCityStage9(objectiveId);
		}
		if (questId == 34 && apiStage == 10) {
			return plagueCityStage10(objectiveId);
		}
		if (questId == 1 && apiStage == 1) {
			return cooksAssistantStep();
		}
		if (questId == 2
				&& apiStage >= 1 && apiStage <= 4) {
			return demonSlayerStep(objectiveId, apiStage, details);
		}
		if (questId == 48
				&& apiStage == 2) {
			return gertrudesStage2(objectiveId, details);
		}
		if (questId == 38
				&& apiStage >= 1 && apiStage <= 5) {
			return junglePotionHerbStep(apiStage);
		}
		// Quest 36 at stage 4 is computed only when the objective id contains "pillars", or when
		// it is null and both detail flags are set and items 782 and 805 are in inventory;
		// otherwise the registries decide.
		if (questId == 36
				&& apiStage == 4 && (objectiveId == null
						|| objectiveId.indexOf("pillars") >= 0)) {
			if (objectiveId != null && objectiveId.indexOf("pillars") >= 0) {
				return waterfallPillarsStep(details);
			}
			boolean crypt = details != null
					&& details.isSet(36,
							"waterfall_dungeon");
			boolean shielded = details != null
					&& details.isSet(36,
							"waterfall_door");
			if (crypt && shielded
					&& QuestGuideRuntime.hasInventoryItem(782)
					&& QuestGuideRuntime.hasInventoryItem(805)) {
				return waterfallPillarsStep(details);
			}
		}
		// Objective entries win over stage entries: quest 5 with objective "x" at stage 3 tries
		// "5:x" first and then "5:3".
		if (objectiveId != null && objectiveId.length() > 0) {
			QuestItemRequirement[] step =
					(QuestItemRequirement[]) BY_OBJECTIVE.get(Integer.valueOf(questId) + ":" + objectiveId);
			if (step != null) return step.clone();
		}
		QuestItemRequirement[] byStage =
				(QuestItemRequirement[]) BY_STAGE.get(Integer.valueOf(questId) + ":" + apiStage);
		if (byStage != null) return byStage.clone();
		return EMPTY;
	}

	/**
	 * Filters only the quest-level list, keeping the registered order; objective and stage entries
	 * are never included.
	 */
	public static QuestItemRequirement[] forRecommendedSupplies(int questId) {
		QuestItemRequirement[] all = forQuest(questId);
		if (all.length == 0) return EMPTY;
		ArrayList supplies = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			if (all[i].isRecommendedSupply()) supplies.add(all[i]);
		}
		return (QuestItemRequirement[]) supplies.toArray(new QuestItemRequirement[supplies.size()]);
	}

	/**
	 * True if the quest has a quest-level entry, even an empty one, or any step entry.
	 */
	public static boolean hasDefinitions(int questId) {
		return BY_QUEST.containsKey(Integer.valueOf(questId))
				|| STEP_COVERED_QUESTS.contains(Integer.valueOf(questId));
	}

	public static boolean hasStepCoverage(int questId) {
		return STEP_COVERED_QUESTS.contains(Integer.valueOf(questId));
	}

	/**
	 * Counts distinct quest ids across both sources; a quest with both kinds of entry is counted
	 * once because the set drops the duplicate Integer.
	 */
	public static int getDefinedQuestCount() {
		Set all = new HashSet();
		all.addAll(BY_QUEST.keySet());
		all.addAll(STEP_COVERED_QUESTS);
		return all.size();
	}

	public static int getStepCoveredQuestCount() {
		return STEP_COVERED_QUESTS.size();
	}

	/**
	 * Subtracts 32 and never returns less than 1, so 200 gives 168 and 20 gives 1.
	 */
	public static int guideContentTextWidth(int contentWidth) {
		return Math.max(1, contentWidth - 32);
	}

	/**
	 * Takes another 44 off the content text width with a floor of 40: 200 gives 168 - 44 = 124,
	 * while 100 gives 68 - 44 = 24, which is raised to 40.
	 */
	public static int guideItemTextWidth(int contentWidth) {
		return Math.max(40, guideContentTextWidth(contentWidth) - 44);
	}

	/**
	 * Builds the hangover-cure crafting chain from what is in inventory right now; the objective
	 * id can force a later stage even when its item is not held.
	 */
	private static QuestItemRequirement[] plagueCityStage9(String obj) {
		boolean hasCure = QuestGuideRuntime.hasInventoryItem(771);
		boolean hasChoc = QuestGuideRuntime.hasInventoryItem(770);
		boolean hasDust = QuestGuideRuntime.hasInventoryItem(772);
		boolean hasSnape = QuestGuideRuntime.hasInventoryItem(469);
		boolean hasMilk = QuestGuideRuntime.hasInventoryItem(22);
		boolean hasBar = QuestGuideRuntime.hasInventoryItem(337);
		boolean hasMortar = QuestGuideRuntime.hasInventoryItem(468);

		// Show the furthest crafting stage of the hangover cure reached so far.
		if (hasCure || "plague-cure-bravek".equals(obj)) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.handIn("Hangover cure", 1,
							"Craft from chocolate dust + milk + snape grass.", "Bravek",
							771)
			};
		}
		if (hasChoc || "plague-cure-snape".equals(obj)) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.use("Chocolaty milk", 1,
							"Mix chocolate dust into a bucket of milk.", "Add snape grass",
							770),
					QuestItemRequirement.use("Snape grass", 1,
							"Pick near water / buy from herblaw shops.", "Use on chocolaty milk",
							469),
			};
		}
		if (hasDust || "plague-cure-milk".equals(obj)) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.use("Chocolate dust", 1,
							"Grind a chocolate bar with a pestle and mortar.",
							"Use on bucket of milk", 772),
					QuestItemRequirement.use("Bucket of milk", 1,
							"Milk a dairy cow with an empty bucket.", "Receive chocolate dust",
							22),
			};
		}
		if (!"plague-cure-grind".equals(obj) && !hasBar && !hasMortar
				&& (hasDust || hasChoc || hasCure)) {
			return EMPTY;
		}
		// Start of the chain: the grinding items are always listed, and milk and snape grass are
		// added as carry rows only when not held, so a player with milk but no snape grass sees
		// three rows.
		ArrayList supplies = new ArrayList();
		supplies.add(QuestItemRequirement.use("Chocolate bar", 1,
				"Buy from a general store or food shop.", "Use with pestle and mortar",
				337));
		supplies.add(QuestItemRequirement.use("Pestle and mortar", 1,
				"Buy from a herblaw shop.", "Use on chocolate bar",
				468));
		if (!hasMilk) {
			supplies.add(QuestItemRequirement.carry("Bucket of milk", 1,
					"Milk a dairy cow; needed after grinding.",
					22));
		}
		if (!hasSnape) {
			supplies.add(QuestItemRequirement.carry("Snape grass", 1,
					"Needed after mixing chocolaty milk.",
					469));
		}
		return (QuestItemRequirement[]) supplies.toArray(new QuestItemRequirement[supplies.size()]);
	}

	/**
	 * Picks the step from the warrant and the little key in inventory: holding neither shows the
	 * cure hand-in, the warrant alone shows the warrant, and holding the key, with or without the
	 * warrant, shows the key.
	 */
	private static QuestItemRequirement[] plagueCityStage10(String obj) {
		boolean hasWarrant = QuestGuideRuntime.hasInventoryItem(775);
		boolean hasLittleKey = QuestGuideRuntime.hasInventoryItem(780);
		if (!hasWarrant && !hasLittleKey) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.handIn("Hangover cure", 1,
							"Finish Bravek's cure dialogue if the warrant is missing.", "Bravek",
							771)
			};
		}
		if (hasWarrant && !hasLittleKey) {
			// At the barrel objective the warrant row is hidden and nothing is listed.
			if ("plague-barrel".equals(obj)) return EMPTY;
			return new QuestItemRequirement[] {
					QuestItemRequirement.carry("Search warrant", 1,
							"Received from Bravek after the hangover cure.",
							775)
			};
		}
		// At the Elena objective nothing is listed, even though the key is held.
		if ("plague-elena".equals(obj)) return EMPTY;
		return new QuestItemRequirement[] {
				QuestItemRequirement.use("Little key", 1,
						"Search the plague-house barrel.", "Cellar gate",
						780)
		};
	}

	private static QuestItemRequirement[] waterfallPillarsStep(QuestGuideDetailState details) {
		// Counters go up once per pillar whose flag for that rune is missing; the loop checks six
		// pillar ids, so each count ends between 0 and 6, and null details give 6 of each.
		int earth = 0;
		int water = 0;
		int air = 0;
		// Each pillar has one flag per rune id: 32 water, 33 air, 34 earth.
		for (int rev = 473; rev <= 478; rev++) {
			if (details == null || !details.isSet(36,
					"waterfall_" + rev + "_32")) {
				water++;
			}
			if (details == null || !details.isSet(36,
					"waterfall_" + rev + "_33")) {
				air++;
			}
			if (details == null || !details.isSet(36,
					"waterfall_" + rev + "_34")) {
				earth++;
			}
		}
		// Rows appear in air, water, earth order and only for runes still needed; if every flag is
		// set the result is EMPTY.
		ArrayList out = new ArrayList();
		if (air > 0) {
			out.add(QuestItemRequirement.carry("Air rune", air,
					"One per unfinished pillar (" + air + " left).",
					33));
		}
		if (water > 0) {
			out.add(QuestItemRequirement.carry("Water rune", water,
					"One per unfinished pillar (" + water + " left).",
					32));
		}
		if (earth > 0) {
			out.add(QuestItemRequirement.carry("Earth rune", earth,
					"One per unfinished pillar (" + earth + " left).",
					34));
		}
		if (out.isEmpty()) return EMPTY;
		return (QuestItemRequirement[]) out.toArray(new QuestItemRequirement[out.size()]);
	}

	/**
	 * Each stage from 1 to 5 maps to one herb with a raw item id and an identified item id.
	 */
	private static QuestItemRequirement[] junglePotionHerbStep(int apiStage) {
		int raw;
		int identified;
		String rawName;
		String herbName;
		String hint;
		switch (apiStage) {
		case 1:
			raw = 815;
			identified = 816;
			rawName = "Unidentified snake weed";
			herbName = "Snake weed";
			hint = "Pick from soft marsh south-west of Tai Bwo Wannai.";
			break;
		case 2:
			raw = 817;
			identified = 818;
			rawName = "Unidentified ardrigal";
			herbName = "Ardrigal";
			hint = "Pick from eastern palm trees.";
			break;
		case 3:
			raw = 819;
			identified = 820;
			rawName = "Unidentified sito foil";
			herbName = "Sito foil";
			hint = "Search scorched ground.";
			break;
		case 4:
			raw = 821;
			identified = 822;
			rawName = "Unidentified volencia moss";
			herbName = "Volencia moss";
			hint = "Search rocks carefully.";
			break;
		case 5:
			raw = 823;
			identified = 824;
			rawName = "Unidentified rogues purse";
			herbName = "Rogues purse";
			hint = "Harvest in the northern cliff cavern.";
			break;
		default:
			return EMPTY;
		}
		// The identified herb takes precedence, so holding both forms shows the hand-in row.
		if (QuestGuideRuntime.hasInventoryItem(identified)) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.handIn(herbName, 1,
							"Identify first if you still have the raw herb.", "Trufitus",
							identified)
			};
		}
		if (QuestGuideRuntime.hasInventoryItem(raw)) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.carry(rawName, 1,
							"Identify this herb, then hand the cleaned herb to Trufitus.", raw)
			};
		}
		return new QuestItemRequirement[] {
				QuestItemRequirement.carry(rawName, 1, hint, raw)
		};
	}

	/**
	 * Mirrors the general objective-then-stage lookup for quest 2, with one live adjustment for
	 * Traiborn's bone count.
	 */
	private static QuestItemRequirement[] demonSlayerStep(String obj, int apiStage,
			QuestGuideDetailState details) {
		if (obj != null && obj.length() > 0) {
			QuestItemRequirement[] step =
					(QuestItemRequirement[]) BY_OBJECTIVE.get("2:" + obj);
			if (step != null) {
				if ("ds-traiborn".equals(obj) && details != null) {
					int wire = details.getInt(2,
							"traiborn_bones", 0);
					// With 10 bones already given the row asks for 25 - 10 = 15; a count of 0, or
					// 25 and above, keeps the registered definition.
					if (wire > 0 && wire < 25) {
						return new QuestItemRequirement[] {
								QuestItemRequirement.handIn("Bones", 25 - wire,
										"Traiborn already has " + wire + "/25.", "Traiborn",
										20)
						};
					}
				}
				return step.clone();
			}
		}
		QuestItemRequirement[] byStage =
				(QuestItemRequirement[]) BY_STAGE.get("2:" + apiStage);
		if (byStage != null) return byStage.clone();
		return EMPTY;
	}

	/**
	 * Lists only what is still missing, adding an empty bucket or pot when the matching ingredient
	 * and its container are both absent. For example, holding egg and milk but no flour or pot
	 * gives Pot of flour and Pot. Once all three ingredients are held, the list switches to three
	 * hand-in rows for the Cook.
	 */
	private static QuestItemRequirement[] cooksAssistantStep() {
		boolean hasEgg = QuestGuideRuntime.hasInventoryItem(19);
		boolean hasMilk = QuestGuideRuntime.hasInventoryItem(22);
		boolean hasFlour = QuestGuideRuntime.hasInventoryItem(136);
		ArrayList out = new ArrayList();
		if (!hasEgg) {
			out.add(QuestItemRequirement.carry("Egg", 1,
					"Take from the chicken coop east of Lumbridge.",
					19));
		}
		if (!hasMilk) {
			out.add(QuestItemRequirement.carry("Bucket of milk", 1,
					"Use an empty bucket on a dairy cow.",
					22));
			if (!QuestGuideRuntime.hasInventoryItem(21)) {
				out.add(QuestItemRequirement.carry("Bucket", 1,
						"Buy or find an empty bucket for milking.",
						21));
			}
		}
		if (!hasFlour) {
			out.add(QuestItemRequirement.carry("Pot of flour", 1,
					"Mill grain at the windmill or buy flour.",
					136));
			if (!QuestGuideRuntime.hasInventoryItem(135)) {
				out.add(QuestItemRequirement.carry("Pot", 1,
						"Empty pot needed to collect milled flour.",
						135));
			}
		}
		if (hasEgg && hasMilk && hasFlour) {
			out.add(QuestItemRequirement.handIn("Egg", 1,
					"Cook's kitchen turn-in.", "Cook",
					19));
			out.add(QuestItemRequirement.handIn("Bucket of milk", 1,
					"Cook's kitchen turn-in.", "Cook",
					22));
			out.add(QuestItemRequirement.handIn("Pot of flour", 1,
					"Cook's kitchen turn-in.", "Cook",
					136));
		}
		return (QuestItemRequirement[]) out.toArray(new QuestItemRequirement[out.size()]);
	}

	/**
	 * Null details count both flags as not yet done, so the milk row is shown.
	 */
	private static QuestItemRequirement[] gertrudesStage2(String obj, QuestGuideDetailState details) {
		boolean needMilk = details == null
				|| !details.isSet(48, "cat_milk");
		boolean needSardine = details == null
				|| !details.isSet(48, "cat_sardine");
		boolean hasKittens = QuestGuideRuntime.hasInventoryItem(1095);
		// Both fed: show the kittens only while they are in inventory.
		if (!needMilk && !needSardine) {
			if (hasKittens) {
				return new QuestItemRequirement[] {
						QuestItemRequirement.use("Kittens", 1,
								"Search the correct lumber-yard crate (64,445).", "Fluffs",
								1095)
				};
			}
			return EMPTY;
		}
		// Milk given but sardine not: show the sardine. Every case where milk is still needed
		// falls to the milk row below.
		if (!needMilk && needSardine) {
			return new QuestItemRequirement[] {
					QuestItemRequirement.use("Seasoned sardine", 1,
							"Rub doogle leaves on a raw sardine.", "Fluffs",
							1094)
			};
		}
		return new QuestItemRequirement[] {
				QuestItemRequirement.use("Bucket of milk", 1, "Milk a dairy cow.", "Fluffs",
						22)
		};
	}

	/**
	 * Negative counts are clamped to zero, and equipped copies count only when the requirement
	 * allows it. The bank count is used only when the requirement counts the bank and a bank check
	 * is ready. The sum is taken as a long and capped at Integer.MAX_VALUE so large bank counts
	 * cannot wrap.
	 */
	public static Result evaluate(QuestItemRequirement requirement, int inventoryCount,
			int equippedCount, boolean bankCheckReady, long bankCountAtCheck) {
		if (requirement == null) throw new IllegalArgumentException("requirement");
		int inv = Math.max(0, inventoryCount);
		int equip = requirement.countsEquipped() ? Math.max(0, equippedCount) : 0;
		boolean allowBank = requirement.countsBank();
		// Requirements that ignore the bank are treated as having a known bank, so they can never
		// be reported as BANK_NOT_CHECKED.
		boolean bankKnown = allowBank ? bankCheckReady : true;
		long bank = allowBank && bankCheckReady ? Math.max(0L, bankCountAtCheck) : 0L;
		long total = (long) inv + (long) equip + bank;
		int total32 = total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
		int required = requirement.getRequiredQuantity();

		StringBuilder sources = new StringBuilder();
		appendSource(sources, "INV", inv);
		appendSource(sources, "EQUIPPED", equip);
		// An unchecked bank adds no label; 2 carried, 0 equipped and 3 banked gives "INV + BANK".
		if (bankKnown && allowBank) {
			int bank32 = bank > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bank;
			appendSource(sources, "BANK", bank32);
		}

		// Required 3 with inventory 1 and an unchecked bank gives total 1 and BANK_NOT_CHECKED;
		// the same with a checked bank holding 1 gives total 2 and MISSING.
		int status = total32 >= required
				? STATUS_FULFILLED
				: (allowBank && !bankKnown ? STATUS_BANK_NOT_CHECKED : STATUS_MISSING);

		return new Result(required, total32,
				sources.length() == 0 ? "" : sources.toString(),
				status, inv, equip, bankKnown, bank);
	}

	/**
	 * Skips zero counts and puts " + " only between labels.
	 */
	private static void appendSource(StringBuilder out, String label, int count) {
		if (count <= 0) return;
		if (out.length() > 0) out.append(" + ");
		out.append(label);
	}

	/**
	 * Immutable outcome of evaluate; counts are stored clamped to zero and sources is never null.
	 */
	public static final class Result {
		private final int requiredQuantity;
		private final int verifiedQuantity;
		private final String sources;
		private final int status;
		private final int inventoryCount;
		private final int equippedCount;
		private final boolean bankKnown;
		private final long bankCount;

		/**
		 * Leaves the per-source counts at zero and the bank unknown, so playerStatusLabel can only
		 * go by the status.
		 */
		public Result(int requiredQuantity, int verifiedQuantity, String sources, int status) {
			this(requiredQuantity, verifiedQuantity, sources, status, 0, 0, false, 0L);
		}

		public Result(int requiredQuantity, int verifiedQuantity, String sources, int status,
				int inventoryCount, int equippedCount, boolean bankKnown, long bankCount) {
			this.requiredQuantity = requiredQuantity;
			this.verifiedQuantity = verifiedQuantity;
			this.sources = sources == null ? "" : sources;
			this.status = status;
			this.inventoryCount = Math.max(0, inventoryCount);
			this.equippedCount = Math.max(0, equippedCount);
			this.bankKnown = bankKnown;
			this.bankCount = Math.max(0L, bankCount);
		}

		public int getRequiredQuantity() { return requiredQuantity; }
		public int getVerifiedQuantity() { return verifiedQuantity; }
		public String getSources() { return sources; }
		public int getStatus() { return status; }
		public boolean isFulfilled() { return status == STATUS_FULFILLED; }

		/**
		 * A fulfilled result shows its source list, such as "INV + EQUIPPED", or READY when no
		 * source had any copies.
		 */
		public String statusLabel() {
			if (status == STATUS_FULFILLED) {
				return sources.length() == 0 ? "READY" : sources;
			}
			if (status == STATUS_BANK_NOT_CHECKED) return "BANK NOT CHECKED";
			return "MISSING";
		}

		/**
		 * Fulfilled results name the first source holding copies, in the order inventory,
		 * equipped, bank, and fall back to Carried. A missing result reads Banked when only a
		 * checked bank holds copies, for example 2 banked of 5 required.
		 */
		public String playerStatusLabel() {
			if (status == STATUS_FULFILLED) {
				if (inventoryCount > 0) return "Carried";
				if (equippedCount > 0) return "Equipped";
				if (bankKnown && bankCount > 0) return "Banked";
				return "Carried";
			}
			if (status == STATUS_BANK_NOT_CHECKED) {
				if (inventoryCount > 0 || equippedCount > 0) {
					return inventoryCount > 0 ? "Carried" : "Equipped";
				}
				return "Bank?";
			}
			if (bankKnown && bankCount > 0 && inventoryCount <= 0 && equippedCount <= 0) {
				return "Banked";
			}
			return "Missing";
		}
	}
}
