/*
 * Defines the identifiers of the mod's advancements in the "murimcraft" namespace and grants them
 * to players from server code. Callers pass one of the constants to award, or a realm level to
 * awardRealmLevel, which maps it to a constant. Each grant looks the advancement up on the running
 * server and completes only its single criterion named "done". When the advancement cannot be
 * found, or the player is not in a server level, nothing happens and no error is raised.
 */
package com.syrobex.murimcraft.advancement;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Murimcraft advancement/achievement definitions.
 */
public final class HPAdvancements {

    /**
     * Each identifier resolves to "murimcraft:murimcraft/<name>" through id, so the path segment
     * repeats the namespace.
     */
    public static final Identifier ROOT = id("murimcraft/root");
    public static final Identifier JOIN_ORGANIZATION = id("murimcraft/join_organization");
    public static final Identifier MEDITATE = id("murimcraft/meditate");
    public static final Identifier FIRST_QI = id("murimcraft/first_qi");
    public static final Identifier ATTEMPT_BREAKTHROUGH = id("murimcraft/attempt_breakthrough");
    public static final Identifier FIRST_REALM = id("murimcraft/first_realm");
    public static final Identifier CAST_TECHNIQUE = id("murimcraft/cast_technique");
    public static final Identifier ORTHODOX_PATH = id("murimcraft/orthodox_path");
    public static final Identifier DEMONIC_PATH = id("murimcraft/demonic_path");
    public static final Identifier INDEPENDENT_PATH = id("murimcraft/independent_path");
    public static final Identifier REACH_LEVEL_2 = id("murimcraft/reach_level_2");
    public static final Identifier REACH_LEVEL_3 = id("murimcraft/reach_level_3");
    public static final Identifier REACH_LEVEL_4 = id("murimcraft/reach_level_4");
    public static final Identifier REACH_LEVEL_5 = id("murimcraft/reach_level_5");
    public static final Identifier REACH_LEVEL_6 = id("murimcraft/reach_level_6");
    public static final Identifier REACH_LEVEL_7 = id("murimcraft/reach_level_7");
    public static final Identifier REACH_LEVEL_8 = id("murimcraft/reach_level_8");
    public static final Identifier FIRST_HERB = id("murimcraft/first_herb");
    public static final Identifier FIRST_SEED = id("murimcraft/first_seed");
    public static final Identifier FIRST_HARVEST = id("murimcraft/first_harvest");
    public static final Identifier FIRST_RECIPE = id("murimcraft/first_recipe");
    public static final Identifier RECIPE_COLLECTOR = id("murimcraft/recipe_collector");
    public static final Identifier RECIPE_MASTER = id("murimcraft/recipe_master");
    public static final Identifier FIRST_POTION = id("murimcraft/first_potion");
    public static final Identifier FIRST_POISON = id("murimcraft/first_poison");
    public static final Identifier FIRST_ANTIDOTE = id("murimcraft/first_antidote");
    public static final Identifier CRAFT_WEAPON = id("murimcraft/craft_weapon");
    public static final Identifier CRAFT_ADVANCED_WEAPON = id("murimcraft/craft_advanced_weapon");
    public static final Identifier MASTER_TECHNIQUE = id("murimcraft/master_technique");
    public static final Identifier DOMAIN_ACTIVATION = id("murimcraft/domain_activation");

    /**
     * The one criterion name award completes; an advancement is granted this way only if it
     * declares a criterion with this exact name.
     */
    private static final String CRITERION = "done";

    private HPAdvancements() {
    }

    public static void awardRoot(ServerPlayer player) {
        award(player, ROOT);
    }

    public static void award(ServerPlayer player, Identifier advancementId) {
        // The pattern both guards and binds serverLevel, which is needed to reach the server's
        // advancement manager.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The lookup is by full identifier against the advancements currently loaded on the
        // server.
        AdvancementHolder advancement = serverLevel.getServer().getAdvancements().get(advancementId);
        // A missing advancement, for example one absent from the loaded data, returns silently
        // rather than throwing.
        if (advancement == null) {
            return;
        }

        // Completing the criterion on an already granted advancement leaves the player's progress
        // as it was.
        player.getAdvancements().award(advancement, CRITERION);
    }

    /**
     * Levels 1 to 8 map one-to-one, with level 1 granting FIRST_REALM rather than a REACH_LEVEL
     * constant; for example, 5 grants REACH_LEVEL_5. Zero, negative values and anything above 8
     * fall to the empty default and grant nothing.
     */
    public static void awardRealmLevel(ServerPlayer player, int level) {
        switch (level) {
            case 1 -> award(player, FIRST_REALM);
            case 2 -> award(player, REACH_LEVEL_2);
            case 3 -> award(player, REACH_LEVEL_3);
            case 4 -> award(player, REACH_LEVEL_4);
            case 5 -> award(player, REACH_LEVEL_5);
            case 6 -> award(player, REACH_LEVEL_6);
            case 7 -> award(player, REACH_LEVEL_7);
            case 8 -> award(player, REACH_LEVEL_8);
            default -> {
            }
        }
    }

    /**
     * For example, id("murimcraft/meditate") builds namespace "murimcraft" with path
     * "murimcraft/meditate".
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
