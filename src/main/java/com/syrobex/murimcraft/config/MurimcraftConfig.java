/*
 * Defines the mod's NeoForge config spec in one static initializer, grouping values into
 * cultivation, world, progression and alchemy sections. Each public field is a handle that other
 * code reads at runtime, and SPEC is built only after every define call has run. The min and max
 * passed to each defineInRange are the bounds the spec accepts for that key, and the second
 * argument is the default written when the key is missing.
 */
package com.syrobex.murimcraft.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class MurimcraftConfig {
    /**
     * Assigned last in the static block, so the spec it holds covers every handle declared below
     * it.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each handle's full key is its section name plus the key passed to define, for example
     * cultivation.meditation_ticks_per_qi.
     */
    public static final ModConfigSpec.IntValue MEDITATION_TICKS_PER_QI;
    public static final ModConfigSpec.IntValue BASE_MEDITATION_QI;
    public static final ModConfigSpec.IntValue MAT_MEDITATION_QI;
    /**
     * Held as a fraction of max health rather than a whole percentage: the default 0.2 means one
     * fifth of max health, and the range runs from 1% to 50%.
     */
    public static final ModConfigSpec.DoubleValue NEAR_DEATH_THRESHOLD;
    public static final ModConfigSpec.DoubleValue INNATE_QI_DAMAGE_MULT;

    public static final ModConfigSpec.BooleanValue BLOCK_DESTRUCTION;
    public static final ModConfigSpec.BooleanValue MOB_CULTIVATION;
    public static final ModConfigSpec.DoubleValue MOB_HEALTH_BONUS_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue MOB_DAMAGE_BONUS_PER_LEVEL;
    public static final ModConfigSpec.BooleanValue PVP_QI_CLASH;
    public static final ModConfigSpec.DoubleValue QI_CLASH_DAMAGE_PER_QI;
    public static final ModConfigSpec.BooleanValue DEMONIC_INVASION;
    public static final ModConfigSpec.IntValue DEMONIC_INVASION_RANGE;
    public static final ModConfigSpec.IntValue DEMONIC_INVASION_SECONDS;
    public static final ModConfigSpec.IntValue HEAVENLY_DEMON_INVASION_SECONDS;
    public static final ModConfigSpec.BooleanValue AURA_SKILLS;
    public static final ModConfigSpec.BooleanValue MOBILITY_FLIGHT;
    public static final ModConfigSpec.BooleanValue GRANT_STARTER_MANUAL;
    public static final ModConfigSpec.EnumValue<DeathPenalty> DEATH_PENALTY;

    public static final ModConfigSpec.IntValue FLUID_PROXIMITY_RANGE_TIER2;
    public static final ModConfigSpec.IntValue FLUID_PROXIMITY_RANGE_TIER3;
    public static final ModConfigSpec.IntValue FLUID_PROXIMITY_RANGE_LEGENDARY;
    public static final ModConfigSpec.DoubleValue CAULDRON_FAIL_DAMAGE;

    /**
     * defineEnum stores the constant's name, so renaming a constant changes which text a config
     * file must contain.
     */
    public enum DeathPenalty { NONE, NORMAL, HARDCORE }

    static {
        // Every push is matched by a pop before the next push, which keeps the four sections side
        // by side instead of nested inside one another.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("cultivation");
        // At the defaults, a meditating player gains 1 qi every 20 ticks, which is 1 qi per
        // second, or 2 qi per second on a mat.
        MEDITATION_TICKS_PER_QI = builder
                .comment("Ticks between each qi gain during meditation (20 = 1 second)")
                .defineInRange("meditation_ticks_per_qi", 20, 1, 200);
        BASE_MEDITATION_QI = builder
                .comment("Base qi gained per meditation tick")
                .defineInRange("base_meditation_qi", 1, 1, 100);
        MAT_MEDITATION_QI = builder
                .comment("Qi gained per meditation tick on a meditation mat")
                .defineInRange("mat_meditation_qi", 2, 1, 200);
        NEAR_DEATH_THRESHOLD = builder
                .comment("HP percentage for near-death innate qi gain")
                .defineInRange("near_death_threshold", 0.2, 0.01, 0.5);
        INNATE_QI_DAMAGE_MULT = builder
                .comment("Damage to innate qi conversion multiplier")
                .defineInRange("innate_qi_damage_mult", 0.1, 0.01, 5.0);
        builder.pop();

        builder.push("world");
        BLOCK_DESTRUCTION = builder
                .comment("Whether techniques can destroy blocks. The murim_block_destruction gamerule must also be true.")
                .define("block_destruction", true);
        MOB_CULTIVATION = builder
                .comment("Whether non-player living entities receive cultivation levels, qi, HP, and damage scaling.")
                .define("mob_cultivation", true);
        // At the default of 25, a mob at cultivation level 3 gets 75 extra max health.
        MOB_HEALTH_BONUS_PER_LEVEL = builder
                .comment("Additional max health granted to cultivating mobs per cultivation level.")
                .defineInRange("mob_health_bonus_per_level", 25.0, 0.0, 500.0);
        MOB_DAMAGE_BONUS_PER_LEVEL = builder
                .comment("Additional attack damage granted to cultivating mobs per cultivation level.")
                .defineInRange("mob_damage_bonus_per_level", 5.0, 0.0, 100.0);
        PVP_QI_CLASH = builder
                .comment("Whether Pure Inner Qi and Demonic Inner Qi clashes add backlash damage in combat.")
                .define("pvp_qi_clash", true);
        // At the default of 0.01, a clash between fighters whose inner qi differs by 500 adds 5
        // damage.
        QI_CLASH_DAMAGE_PER_QI = builder
                .comment("Damage added by qi clashes for each point of inner qi difference.")
                .defineInRange("qi_clash_damage_per_qi", 0.01, 0.0, 1.0);
        DEMONIC_INVASION = builder
                .comment("Whether stronger nearby demonic players can build Demonic Qi Invasion on orthodox players.")
                .define("demonic_invasion", true);
        DEMONIC_INVASION_RANGE = builder
                .comment("Block radius used when checking for demonic pressure sources.")
                .defineInRange("demonic_invasion_range", 16, 1, 128);
        // The default of 600 seconds is 12000 ticks at 20 ticks per second; the upper bound of
        // 7200 seconds is two hours.
        DEMONIC_INVASION_SECONDS = builder
                .comment("Seconds before normal demonic pressure applies Demonic Qi Invasion.")
                .defineInRange("demonic_invasion_seconds", 600, 10, 7200);
        // The lower bound here is 5 seconds, below the 10-second floor for normal pressure, so
        // Heavenly Demon pressure can be set to act faster.
        HEAVENLY_DEMON_INVASION_SECONDS = builder
                .comment("Seconds before Heavenly Demon pressure applies Demonic Qi Invasion.")
                .defineInRange("heavenly_demon_invasion_seconds", 60, 5, 7200);
        AURA_SKILLS = builder
                .comment("Whether King, Emperor, and Heavenly Demon aura support/suppression effects are active.")
                .define("aura_skills", true);
        MOBILITY_FLIGHT = builder
                .comment("Whether level 7+ mobility arts may grant temporary qi-powered flight.")
                .define("mobility_flight", true);
        // The default NORMAL is written as plain text in the file, and the comment lists the
        // effect described for each choice.
        DEATH_PENALTY = builder
                .comment("Death penalty: NONE, NORMAL (-10% qi, -10% purity), HARDCORE (full reset)")
                .defineEnum("death_penalty", DeathPenalty.NORMAL);
        builder.pop();

        builder.push("progression");
        // The default of true gives each new player a starting book, as the comment describes.
        GRANT_STARTER_MANUAL = builder
                .comment("Give each new player a Shaolin technique book once so alpha survival worlds can start cultivation without commands")
                .define("grant_starter_manual", true);
        builder.pop();

        // Alchemy config
        builder.push("alchemy");
        // All three radii accept 0, and their caps of 16, 32 and 48 grow with tier, like the
        // defaults of 2, 4 and 6.
        FLUID_PROXIMITY_RANGE_TIER2 = builder
                .comment("Block radius for Tier II fluid proximity effects (0 to disable)")
                .defineInRange("fluid_proximity_range_tier2", 2, 0, 16);
        FLUID_PROXIMITY_RANGE_TIER3 = builder
                .comment("Block radius for Tier III fluid proximity effects")
                .defineInRange("fluid_proximity_range_tier3", 4, 0, 32);
        FLUID_PROXIMITY_RANGE_LEGENDARY = builder
                .comment("Block radius for Legendary (Tier IV) fluid proximity effects")
                .defineInRange("fluid_proximity_range_legendary", 6, 0, 48);

        // The default of 8.0 equals four hearts, since each heart is 2 health points.
        CAULDRON_FAIL_DAMAGE = builder
                .comment("Damage dealt when adding a wrong ingredient to the alchemy cauldron")
                .defineInRange("cauldron_fail_damage", 8.0, 0.0, 100.0);
        builder.pop();

        SPEC = builder.build();
    }
}
