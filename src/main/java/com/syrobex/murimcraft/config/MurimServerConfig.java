/*
 * Declares the server-side settings on one shared ModConfigSpec.Builder: each static field defines
 * a key with a default and often a clamped range, and holds a typed handle (boolean, enum, int or
 * double) that the rest of the mod reads when it needs the value. Java runs static initializers in
 * textual order, so every define call happens before SPEC is built from the same builder. A field
 * placed after SPEC would never be part of the spec.
 */
package com.syrobex.murimcraft.config;

import com.syrobex.murimcraft.aftermath.BlockDamageMode;
import com.syrobex.murimcraft.data.Progression;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Murimcraft's server-side settings.
 */
public final class MurimServerConfig {
    /**
     * Shared by every field below and changed only while the class initializes, in declaration
     * order.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ALLOW_BLOCK_DESTRUCTION = BUILDER
            .comment("Older master switch: false forces maxBlockDamageMode to NONE (no technique changes any block).",
                    "Prefer maxBlockDamageMode; see BlockDamageMode.")
            .define("allowBlockDestruction", true);

    /**
     * defineEnum takes its enum type from the default, so the accepted values are the
     * BlockDamageMode constants.
     */
    public static final ModConfigSpec.EnumValue<BlockDamageMode> MAX_BLOCK_DAMAGE_MODE = BUILDER
            .comment("The most any technique or domain may do to blocks on this server: NONE (decals and FX only),",
                    "TEMPORARY (every change is restored after a timer) or PERMANENT (the data's tiered design).",
                    "The admin game rule murimcraft:murim_block_destruction picks a mode up to this; each player picks per technique up to that.",
                    "allowBlockDestruction = false still forces NONE.")
            .defineEnum("maxBlockDamageMode", BlockDamageMode.PERMANENT);

    /**
     * The value multiplies climb time, so 0.5 would cut the stated pace of about 40 h to about 20
     * h, and 2.0 would raise it to about 80 h.
     */
    public static final ModConfigSpec.DoubleValue CLIMB_LENGTH_MULTIPLIER = BUILDER
            .comment("Scales the time needed to climb every realm (1.0 = the progression data's pace, about 40 h to L8).")
            .defineInRange("climbLengthMultiplier", 1.0, 0.05, 20.0);

    public static final ModConfigSpec.EnumValue<Progression.Difficulty> BREAKTHROUGH_DIFFICULTY = BUILDER
            .comment("World difficulty of cultivation: LIGHT, MODERATE, HARD or HARDCORE (any death loses all cultivation).",
                    "Also sets what a failed breakthrough costs.",
                    "The presets themselves are data: data/murimcraft/murimcraft/progression/default.json.")
            .defineEnum("breakthroughDifficulty", Progression.Difficulty.MODERATE);

    /**
     * With the default of 2, a caster one realm above the attacker is interrupted, while one two
     * realms above is not. The upper bound of 9 is the "always interrupt" setting.
     */
    public static final ModConfigSpec.IntValue CINEMATIC_INTERRUPT_GAP = BUILDER
            .comment("A hit interrupts a cinematic (breakthrough, ultimate) unless the caster is at least this many realms",
                    "above the attacker (owner rule: the caster stays vulnerable unless clearly stronger). 9 = always interrupt.")
            .defineInRange("cinematicInterruptRealmGap", 2, 1, 9);

    /**
     * Shares the 1..9 range with the interrupt gap, where 9 means never.
     */
    public static final ModConfigSpec.IntValue BREAKTHROUGH_ANNOUNCE_REALM = BUILDER
            .comment("A breakthrough into this realm or above is announced to every player on the server",
                    "(5 = Transcendent; 9 = never). Nearby sect folk turn to watch any breakthrough regardless.")
            .defineInRange("breakthroughAnnounceRealm", 5, 1, 9);

    public static final ModConfigSpec.BooleanValue MOB_CULTIVATION = BUILDER
            .comment("Monsters get a cultivation realm when they first spawn (more health, damage and loot).",
                    "Mobs that already rolled keep their realm when this is turned off.")
            .define("mobCultivation", true);

    /**
     * The lower bound of 0 lets the cap sit at the lowest realm.
     */
    public static final ModConfigSpec.IntValue MOB_REALM_CAP = BUILDER
            .comment("Highest realm a monster can roll (0-8; the Natural Realm is never rolled); elites may go one above it.")
            .defineInRange("mobRealmCap", 6, 0, 8);

    /**
     * At the default of 0.3, about three harvests in ten would flee.
     */
    public static final ModConfigSpec.DoubleValue HERB_ROOT_FLEE_CHANCE = BUILDER
            .comment("Chance (0-1) that a Thousand-Year root harvested without a red string burrows away and refuses the harvest",
                    "(owner decision 6, docs/plan/ALCHEMY-HERBS.md). The red string and the flee itself arrive with slice H4.")
            .defineInRange("herbRootFleeChance", 0.3, 0.0, 1.0);

    /**
     * At 20 ticks per second, the floor of 200 ticks is ten seconds and the ceiling of 240000 is
     * ten in-game days.
     */
    public static final ModConfigSpec.IntValue HERB_DRYING_TICKS = BUILDER
            .comment("Game ticks a herb hangs on a drying rack before it is dried (docs/plan/ALCHEMY-HERBS.md 5.1).",
                    "24000 is one in-game day.")
            .defineInRange("herbDryingTicks", 24000, 200, 240000);

    public static final ModConfigSpec.IntValue SPIRIT_FIELD_DAYS = BUILDER
            .comment("In-game days a ripe crop of a Divine Harvester III spirit field keeps aging before it harvests as a Wild herb",
                    "(docs/plan/ALCHEMY-HERBS.md 4.4).")
            .defineInRange("spiritFieldDays", 7, 1, 60);

    /**
     * The range tops out at its own default, so the file can only lower the cap. The floor of 4
     * blocks per second is 0.2 blocks a tick.
     */
    public static final ModConfigSpec.DoubleValue FLIGHT_TOP_SPEED = BUILDER
            .comment("Cap on free-flight speed in blocks per second. The qinggong datapack can set a lower top speed;",
                    "this value cannot raise it. 40 is two blocks a tick, under the vanilla moved-too-quickly check.")
            .defineInRange("flightTopSpeed", 40.0, 4.0, 40.0);

    public static final ModConfigSpec.BooleanValue FLIGHT_PVP_ALLOWED = BUILDER
            .comment("When false, free flight drops into a slow descent for a few seconds after the player is hurt.",
                    "Walking on air and air steps still follow their own rules. Default true.")
            .define("flightPvpAllowed", true);

    public static final ModConfigSpec.BooleanValue SETTLEMENT_EVENTS = BUILDER
            .comment("Natural settlement events, starting with the undead horde. Off: nothing starts on its own.",
                    "Admin /murim event horde still starts and stops a horde.")
            .define("settlementEvents", true);

    /**
     * The ceiling of 720 minutes is twelve hours between rolls.
     */
    public static final ModConfigSpec.IntValue SETTLEMENT_EVENT_MINUTES = BUILDER
            .comment("Minutes between event rolls at a settlement a player has already walked near.",
                    "With no player near, a due event is resolved numerically instead of spawning mobs.")
            .defineInRange("settlementEventMinutes", 40, 5, 720);

    /**
     * The field name differs from the file key: the config file stores this as
     * settlementFireGrief.
     */
    public static final ModConfigSpec.BooleanValue SETTLEMENT_FIRE = BUILDER
            .comment("Settlement fires may scorch flammable blocks inside a settlement.",
                    "Off, or the murimcraft:settlement_fire game rule off: the fire is only a count.",
                    "Blocks outside the settlement disc are never edited.")
            .define("settlementFireGrief", true);

    /**
     * The ceiling of 0.25 limits the set bonus to +25 % regeneration.
     */
    public static final ModConfigSpec.DoubleValue ROBE_SET_QI_REGEN = BUILDER
            .comment("Extra qi regeneration (0.05 = +5 %) for a member wearing the full four-piece garb of their own sect",
                    "(TAB-CONTENT M6). Added to the rank perk. 0 turns the set bonus off.")
            .defineInRange("robeSetQiRegen", 0.05, 0.0, 0.25);

    public static final ModConfigSpec.BooleanValue ROBE_RECOGNITION = BUILDER
            .comment("Sect folk read the robe: a wearer of a sect's robe who is not an enemy of it (and not distrusted below Wary)",
                    "is treated as friendly by that sect's villagers and guards. Off: robes are cosmetic plus the set bonus.")
            .define("robeRecognition", true);

    public static final ModConfigSpec.DoubleValue TOKEN_FORGERY_FIND_CHANCE = BUILDER
            .comment("Chance (0-1) that a gate guard finds out a sect token shown by someone who is not its owner.",
                    "Found out: the token is taken and the sect's standing falls by tokenForgeryPenalty.")
            .defineInRange("tokenForgeryFindChance", 0.35, 0.0, 1.0);

    /**
     * The maximum of 1000 is half the -1000..1000 standing span, so a single finding can drop
     * standing from neutral to the bottom.
     */
    public static final ModConfigSpec.IntValue TOKEN_FORGERY_PENALTY = BUILDER
            .comment("Standing lost with the sect's faction when a stolen token is found out (standing runs -1000..1000).")
            .defineInRange("tokenForgeryPenalty", 120, 0, 1000);

    /**
     * Must stay the last builder call, because a define placed after build() would not be in this
     * spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Never instantiated; the class only holds static handles.
     */
    private MurimServerConfig() {
    }
}
