/*
 * Builds the fixed list of cape perk descriptions shown to the player, as immutable CapePerk rows
 * grouped by Category. allVisible assembles a fresh list on each call in a set order: featured
 * capes, then the other achievement capes, then the skill capes. Only featured rows are checked
 * against requiresMasteryEnabled. Skill rows come from the skill helper, which appends a shared
 * requirement paragraph and sets all their flags to false. All text lives in string literals;
 * nothing is loaded or saved.
 */
package org.alredor.client.android.playauth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Catalog of cape perks shown to the player. */
public final class PlayCapePerksCatalog {
    /**
     * Whether achievement-cape perk inheritance is enabled.
     */
    public static final boolean ACHIEVEMENT_CAPE_MASTERY_ENABLED = false;

    /**
     * No instances are made; every member is static.
     */
    private PlayCapePerksCatalog() {
    }

    /**
     * featuredCapes uses FEATURED, otherAchievementCapes uses ACHIEVEMENT, and skill uses SKILL,
     * so each row's category matches the list that built it.
     */
    public enum Category {
        FEATURED,
        ACHIEVEMENT,
        SKILL
    }

    /**
     * Immutable row. The constructor is package-private, so rows are built only within this
     * package.
     */
    public static final class CapePerk {
        /**
         * Display title, for example "Max Cape".
         */
        public final String name;
        /**
         * Short one-line description; the separator " · " joins several points in some rows.
         */
        public final String summary;
        /**
         * Longer text whose paragraphs are separated by "\n\n"; skill rows always end with the
         * shared requirement paragraph added by skill.
         */
        public final String detail;
        public final Category category;
        /**
         * True on exactly the four featured rows and false on every other row.
         */
        public final boolean featuredNew;
        /**
         * True on the 3.8B Maxed, Max 3 Legends, Max and 1881 capes, the rows whose detail
         * describes inheriting skill-cape perks. False on the Cape of Legends, the Quest Cape and
         * every skill row.
         */
        public final boolean masteryGated;
        /** When true, {@link #allVisible()} leaves this row out. */
        public final boolean requiresMasteryEnabled;

        /**
         * Stores the arguments as given, without trimming or null checks.
         */
        CapePerk(String name, String summary, String detail, Category category, boolean featuredNew, boolean masteryGated, boolean requiresMasteryEnabled) {
            this.name = name;
            this.summary = summary;
            this.detail = detail;
            this.category = category;
            this.featuredNew = featuredNew;
            this.masteryGated = masteryGated;
            this.requiresMasteryEnabled = requiresMasteryEnabled;
        }
    }

    /**
     * Each call builds a new list and wraps it as unmodifiable, so calling add on the result
     * throws UnsupportedOperationException. It holds 4 featured rows minus 1 filtered out, plus 2
     * achievement rows and 19 skill rows, for 24 rows in total.
     */
    public static List<CapePerk> allVisible() {
        List<CapePerk> out = new ArrayList<>();
        // Featured rows that require mastery are left out.
        for (CapePerk perk : featuredCapes()) {
            if (perk.requiresMasteryEnabled) {
                continue;
            }
            out.add(perk);
        }
        // The achievement and skill lists are added without the requiresMasteryEnabled check;
        // every row in them has that flag set to false.
        out.addAll(otherAchievementCapes());
        out.addAll(skillCapes());
        return Collections.unmodifiableList(out);
    }

    /**
     * Featured order is 3.8B Maxed, Max 3 Legends, Max, and Cape of Legends; all four have
     * featuredNew set.
     */
    private static List<CapePerk> featuredCapes() {
        List<CapePerk> list = new ArrayList<>();
        list.add(new CapePerk(
                "3.8B Maxed Cape",
                "200M XP in every counted skill · auto skill-cape perks when mastery is on",
                "Earn by reaching at least 200,000,000 XP in every counted skill.\n\n"
                        + "When achievement cape mastery is enabled: while worn, every eligible skill-cape percentage perk applies automatically (no Configure). "
                        + "Combat perks never affect players.\n\n"
                        + "Right-click Teleport opens the advanced safe town and guild menu. View perks when mastery is live. Untradable.",
                Category.FEATURED,
                true,
                true,
                false
        ));
        // The only row with requiresMasteryEnabled set, so allVisible leaves it out while keeping
        // the other three featured rows.
        list.add(new CapePerk(
                "Max 3 Legends Cape",
                "Attack/Defense/Strength at 3 · all other skills 99 · auto perks",
                "Earn with Attack, Defense, and Strength exactly level 3, and every other counted skill at 99.\n\n"
                        + "Shown when Max 3 / achievement cape mastery is enabled. "
                        + "While worn: every skill you have at 99 auto-inherits its skill-cape perk (Attack/Defense/Strength stay inactive at level 3). "
                        + "Combat perks never affect players.\n\nRight-click Teleport opens the advanced safe town and guild menu. Untradable.",
                Category.FEATURED,
                true,
                true,
                true
        ));
        list.add(new CapePerk(
                "Max Cape",
                "Level 99 in all counted skills except Runecraft · auto skill perks",
                "Earn by reaching level 99 in all counted skills except Runecrafting (18 skills).\n\n"
                        + "When achievement cape mastery is enabled: while worn, all matching skill-cape percentage perks apply automatically. "
                        + "Runecraft is not inherited on Max Cape. Combat perks never affect players.\n\n"
                        + "Right-click Teleport opens the advanced safe town and guild menu. Untradable.",
                Category.FEATURED,
                true,
                true,
                false
        ));
        // Featured, but with masteryGated false, matching its detail text that says it has no
        // skill-cape perk inheritance.
        list.add(new CapePerk(
                "Cape of Legends",
                "Complete Legends' Quest · safe town teleports",
                "Earn by completing Legends' Quest.\n\n"
                        + "Right-click Teleport opens the Legends-style safe town menu (no guild expansion list). "
                        + "No skill-cape perk inheritance. Untradable.",
                Category.FEATURED,
                true,
                false,
                false
        ));
        return list;
    }

    /**
     * Holds the 1881 Cape and the Quest Cape, in that order, both with featuredNew false.
     */
    private static List<CapePerk> otherAchievementCapes() {
        List<CapePerk> list = new ArrayList<>();
        // The only ACHIEVEMENT row with masteryGated set.
        list.add(new CapePerk(
                "1881 Cape",
                "Total level 1881 · 99 in all 19 skills · auto skill perks",
                "Earn with level 99 in all 19 counted skills (total level exactly 1881).\n\n"
                        + "When achievement cape mastery is enabled: while worn, every skill-cape percentage perk applies automatically (including Runecraft). "
                        + "Combat perks never affect players.\n\n"
                        + "Right-click Teleport opens the advanced safe town and guild menu. Untradable.",
                Category.ACHIEVEMENT,
                false,
                true,
                false
        ));
        list.add(new CapePerk(
                "Quest Cape",
                "Complete every original quest · guild teleports & journal",
                "Earn by completing all configured original quests, including Legends' Quest.\n\n"
                        + "Right-click Teleport opens guild destinations plus Edgeville. Journal / status menus are available. "
                        + "No skill-cape perk inheritance. Untradable.",
                Category.ACHIEVEMENT,
                false,
                false,
                false
        ));
        return list;
    }

    /**
     * Nineteen skill rows in fixed display order, each built by skill, so they all share the SKILL
     * category and false flags.
     */
    private static List<CapePerk> skillCapes() {
        List<CapePerk> list = new ArrayList<>();
        list.add(skill("Attack Cape", "35% chance to reroll a missed melee accuracy roll", "Can turn an otherwise missed melee attack into a hit. Disabled in Wilderness, duels, and PvP."));
        list.add(skill("Defense Cape", "35% chance to halve successful incoming damage", "Applies to the classic combat formula. Disabled in Wilderness, duels, and PvP."));
        list.add(skill("Strength Cape", "35% chance to trigger its hit bonus", "On hits at least half of max damage, the bonus adds 20% of max damage. Disabled in Wilderness, duels, and PvP."));
        list.add(skill("Hits Cape", "Food can restore 0, 2, 4, or 6 extra hitpoints", "The bonus is capped at your maximum hitpoints."));
        list.add(skill("Ranged Cape", "10% chance for a double-shot effect", "Supported ranged attacks use the cape's extra-shot damage behavior. Disabled in Wilderness, duels, and PvP."));
        list.add(skill("Prayer Cape", "Bone burying restores extra prayer points", "Normal/bat bones +1, big bones +2, dragon bones +4, capped at maximum prayer."));
        list.add(skill("Magic Cape", "10% chance to cast without consuming runes", "Only the matching equipped Magic cape activates it."));
        list.add(skill("Cooking Cape", "Cooking action timer is about 30% faster", "It does not reduce the burn chance."));
        list.add(skill("Woodcutting Cape", "35% chance the tree does not fall or deplete", "Lets the current tree stay available on a successful cape roll."));
        list.add(skill("Fletching Cape", "20% chance to double supported output", "Applies to supported arrowhead and pearl-bolt recipes, with matching extra XP."));
        list.add(skill("Fishing Cape", "Fishing Trawler catch amount is multiplied by 1.5", "Operate the cape for a Fishing Guild-area teleport; it starts with 10 shark charges and can be recharged with raw sharks."));
        list.add(skill("Firemaking Cape", "Fires last longer", "Normal fires last twice as long; the custom path can use the right-click Combust option to light a temporary fire without logs where placement and sunlight allow."));
        list.add(skill("Crafting Cape", "Right-click Teleport to the Crafting Guild", "It can replace the brown apron for guild entry, but the level 40 Crafting requirement still applies."));
        list.add(skill("Smithing Cape", "25% chance to use half the usual coal", "Applies to coal-requiring smelts. Separate 20% chance for an extra cannonball when casting cannonballs."));
        list.add(skill("Mining Cape", "8% chance to receive a second ore or resource", "The successful extra-resource roll also applies the matching Mining XP bonus."));
        list.add(skill("Herblaw Cape", "10% chance to save an ingredient", "Supported mixes can save the herb or secondary ingredient."));
        list.add(skill("Agility Cape", "Supported shortcuts are guaranteed to succeed", "The cape's right-click teleport goes to the Yanille agility dungeon, but the teleport can still randomly trip for 1 damage."));
        list.add(skill("Thieving Cape", "15% chance to turn a failed pickpocket into a success", "Only failed pickpocket attempts are rerolled."));
        list.add(skill("Runecraft Cape", "Recall saved altar interiors · Examine lifetime runes", "Recall: choose one of up to three recently saved safe altar interiors (10-minute cooldown; blocked in combat, Wilderness, and private Wilderness sanctuaries; Chaos, Death, and Blood altars are never saved). Examine: view lifetime runes crafted and saved altars. Worn cape also gives +6 Armour."));
        return list;
    }

    /**
     * Adds the shared requirement paragraph to the given text. For example, Attack Cape's detail
     * becomes its reroll note, a blank line, then "Requires level 99 in the matching skill...".
     */
    private static CapePerk skill(String name, String summary, String detail) {
        return new CapePerk(
                name,
                summary,
                detail + "\n\nRequires level 99 in the matching skill. Perks activate only while this cape is equipped, custom sprites are enabled, and the account is not on OpenPK rules.",
                Category.SKILL,
                false,
                false,
                false
        );
    }
}
