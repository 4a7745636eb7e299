/*
 * Sells a sect's alchemy recipes for emeralds, one at a time. entitled decides who may buy, and of
 * lists the sect's recipes in AlchemyRecipes.all order. teach picks the first recipe the player
 * does not know, charges price through HerbalistTeaching.take, and only then writes it into the
 * player's alchemist mastery. teachAndTell wraps teach and reports the outcome in chat.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * 宗门丹方授学:本门弟子,或丹师品阶够高的盟门弟子,才可花翠绿购学,一次一个方子。
 * <p>
 * 方子清单取自丹方的 {@code sect} 字段。
 */
public final class SectRecipes {
    /** 方子每级最低丹炉要价的翠绿数。 */
    public static final int PRICE_PER_TIER = 24;

    /**
     * Each value is one exit of teach, listed roughly in the order teach checks them.
     */
    public enum Result {LEARNED, OUTSIDER, NOTHING_TO_TEACH, ALL_KNOWN, NEED_EMERALDS}

    private SectRecipes() {
    }

    /** 本门可学;盟门须丹师品阶 ≥ 4。无宗门不可学。 */
    public static boolean entitled(Optional<Identifier> playerSect, int alchemistRank, Identifier recipeSect) {
        // With no sect the answer is false, whatever the alchemist rank.
        if (playerSect.isEmpty()) return false;
        Identifier mine = playerSect.get();
        if (mine.equals(recipeSect)) return true;
        // For an allied sect, rank 3 gives false and rank 4 gives true; an unallied foreign sect
        // is refused at any rank.
        return alchemistRank >= 4 && Factions.allied(mine, recipeSect);
    }

    public static boolean entitled(ServerPlayer player, Identifier recipeSect) {
        return entitled(MurimAttachments.get(player).sect(), AlchemistAttachments.mastery(player).rank(),
                recipeSect);
    }

    /** 该宗的方子清单(按 {@link AlchemyRecipes#all} 的顺序)。 */
    public static List<AlchemyRecipes.Known> of(HolderLookup.Provider registries, Identifier sect) {
        // Recipes whose sect field is empty never match any sect.
        return AlchemyRecipes.all(registries).stream()
                .filter(k -> k.recipe().sect().filter(sect::equals).isPresent())
                .toList();
    }

    public static int price(AlchemyRecipe recipe) {
        // Example: a recipe with minFurnace 3 costs 24 × 3 = 72 emeralds.
        return PRICE_PER_TIER * recipe.minFurnace();
    }

    /** 教下一个未会的方子:先验资格,再收翠绿,然后教会。 */
    public static Result teach(ServerPlayer player, Identifier sect) {
        List<AlchemyRecipes.Known> recipes = of(player.level().registryAccess(), sect);
        // Emptiness is checked before entitlement, so a sect without recipes reports
        // NOTHING_TO_TEACH even to outsiders.
        if (recipes.isEmpty()) return Result.NOTHING_TO_TEACH;
        if (!entitled(player, sect)) return Result.OUTSIDER;
        AlchemistMastery mastery = AlchemistAttachments.mastery(player);
        // Known recipes are matched by id path only, so two recipes that share a path count as
        // one.
        var next = recipes.stream().filter(k -> !mastery.knows(k.id().getPath()))
                .findFirst().orElse(null);
        if (next == null) return Result.ALL_KNOWN;
        // Payment comes before learning, so a failed take leaves the mastery unchanged.
        if (!HerbalistTeaching.take(player.getInventory(), price(next.recipe())))
            return Result.NEED_EMERALDS;
        AlchemistAttachments.update(player, m -> m.learn(next.id().getPath()));
        return Result.LEARNED;
    }

    /** 授学并把结果告知玩家。 */
    public static Result teachAndTell(ServerPlayer player, Identifier sect) {
        // 授学前第一个未会的方子:学成时报的是它,钱不够时报的也是它
        var next = of(player.level().registryAccess(), sect).stream()
                .filter(k -> !AlchemistAttachments.mastery(player).knows(k.id().getPath()))
                .findFirst().orElse(null);
        Result result = teach(player, sect);
        // With no unknown recipe left, the pill name is empty.
        Component pill = next == null ? Component.empty() : PillRecipeItem.pillName(next.id());
        player.sendSystemMessage(switch (result) {
            case LEARNED -> Component.translatable("murimcraft.alchemist.hall.learned", pill);
            case OUTSIDER -> Component.translatable("murimcraft.alchemist.hall.outsider");
            case NOTHING_TO_TEACH -> Component.translatable("murimcraft.alchemist.hall.nothing");
            case ALL_KNOWN -> Component.translatable("murimcraft.alchemist.hall.all_known");
            // The 0 fallback keeps the price argument defined when no unknown recipe was found.
            case NEED_EMERALDS -> Component.translatable("murimcraft.alchemist.hall.need_emeralds",
                    pill, next == null ? 0 : price(next.recipe()));
        });
        return result;
    }
}
