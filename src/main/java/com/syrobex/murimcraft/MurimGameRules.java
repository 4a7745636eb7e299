/*
 * Declares the mod's game rules on one deferred register under the "murimcraft" namespace, each
 * holder wrapping a supplier that builds its rule on demand. Every rule sits in the MISC category
 * with an empty feature flag set, and is built by either the bool or the integer helper at the
 * bottom. The exception is the block destruction rule, which takes its codec from BlockDamageMode
 * while its command argument is limited to 0 through 2.
 */
package com.syrobex.murimcraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.aftermath.BlockDamageMode;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The realm's tunable game rules.
 */
public final class MurimGameRules {
    /**
     * Must be declared before the holders, because static fields initialise in textual order and
     * every holder below calls register on it.
     */
    public static final DeferredRegister<GameRule<?>> GAME_RULES =
            DeferredRegister.create(Registries.GAME_RULE, "murimcraft");

    private MurimGameRules() {}

    /** Block damage mode, 0 to 2. */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> BLOCK_DESTRUCTION =
            GAME_RULES.register("murim_block_destruction", () -> new GameRule<>(
                    GameRuleCategory.MISC, GameRuleType.INT, (ArgumentType<Integer>) IntegerArgumentType.integer(0, 2),
                    GameRuleTypeVisitor::visitInteger, BlockDamageMode.RULE_CODEC, i -> i, 2, FeatureFlagSet.of()));
    /**
     * Starts enabled, as bool(true) sets the default.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> PERSISTENT_BLOCK_DAMAGE =
            GAME_RULES.register("murim_persistent_block_damage", () -> bool(true));
    /**
     * Defaults to 16. Both the command argument and the codec are limited to 1 through 150, so a
     * value of 0 or 151 is refused.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> BATTLE_SIZE = GAME_RULES.register(
            "murim_battle_size", () -> integer(16, 1, 150));
    /** Realm health percentage, 0 to 1000. */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> REALM_HEALTH_PERCENT =
            GAME_RULES.register("murim_realm_health_percent", () -> integer(100, 0, 1000));
    /** 0 to 9. */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> REALM_HEALTH_FROM =
            GAME_RULES.register("murim_realm_health_from", () -> integer(0, 0, 9));
    /**
     * Public so that code elsewhere can read the same default of 12 that the mass threshold rule
     * starts with, without looking up the rule.
     */
    public static final int MASS_THRESHOLD_DEFAULT = 12;
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> MASS_THRESHOLD =
            GAME_RULES.register("murim_mass_threshold", () -> integer(MASS_THRESHOLD_DEFAULT, 1, 100_000));
    /**
     * Defaults to 256 and may be set to 0, the bottom of its 0 to 4096 range.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> MASS_PUPPETS =
            GAME_RULES.register("murim_mass_puppets", () -> integer(256, 0, 4096));
    /**
     * Defaults to 1 within 0 to 3.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> WAR_TABLE_MIN_RANK =
            GAME_RULES.register("murim_war_table_min_rank", () -> integer(1, 0, 3));
    /** 0 to 2. */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> SECT_MAP_VISIBILITY =
            GAME_RULES.register("murim_sect_map_visibility", () -> integer(0, 0, 2));
    /** -1 to 3. */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> SPY_NETWORK_MIN_RANK =
            GAME_RULES.register("murim_spy_network_min_rank", () -> integer(-1, -1, 3));
    /**
     * The upper bound of 1440 minutes is 24 × 60, one day. The default is 20.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> SIGHTING_MINUTES =
            GAME_RULES.register("murim_sighting_minutes", () -> integer(20, 1, 1440));
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> WAR_COURIER_SECONDS =
            GAME_RULES.register("murim_war_courier_seconds", () -> integer(5, 0, 120));
    /**
     * The default of 300 seconds is five minutes, and the cap of 86,400 seconds is one day.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> MASTER_RESPAWN_SECONDS =
            GAME_RULES.register("murim_master_respawn_seconds", () -> integer(300, 0, 86_400));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> OFFLINE_SECT_DESTRUCTION =
            GAME_RULES.register("murim_offline_sect_destruction", () -> bool(true));

    /**
     * Unlike most rules here, the id has no "murim_" prefix, though it is still registered in the
     * murimcraft namespace.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> SETTLEMENT_FIRE =
            GAME_RULES.register("settlement_fire", () -> bool(true));

    /**
     * The upper bound of 720 hours is 30 days, and the lower bound of 1 means the window is never
     * zero.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> CHALLENGE_WINDOW_HOURS =
            GAME_RULES.register("challenge_window_hours", () -> integer(24, 1, 720));

    /** Default false. */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> KEEP_ARTIFACTS =
            GAME_RULES.register("murim_keep_artifacts", () -> bool(false));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> PLAYER_BOUNTIES =
            GAME_RULES.register("player_bounties", () -> bool(true));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> SECT_FOUNDING =
            GAME_RULES.register("murim_sect_founding", () -> bool(true));

    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> CIRCULATION_REQUIRED =
            GAME_RULES.register("murim_circulation_required", () -> bool(true));

    /**
     * Builds a boolean rule whose integer view maps true to 1 and false to 0.
     */
    private static GameRule<Boolean> bool(boolean def) {
        return new GameRule<>(GameRuleCategory.MISC, GameRuleType.BOOL, (ArgumentType<Boolean>) BoolArgumentType.bool(),
                GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, def, FeatureFlagSet.of());
    }

    /**
     * Passes min and max to both the command argument and Codec.intRange, so values typed in a
     * command and values decoded from saved data obey the same range. The integer view is the
     * value itself.
     */
    private static GameRule<Integer> integer(int def, int min, int max) {
        return new GameRule<>(GameRuleCategory.MISC, GameRuleType.INT,
                (ArgumentType<Integer>) IntegerArgumentType.integer(min, max), GameRuleTypeVisitor::visitInteger,
                Codec.intRange(min, max), i -> i, def, FeatureFlagSet.of());
    }
}
