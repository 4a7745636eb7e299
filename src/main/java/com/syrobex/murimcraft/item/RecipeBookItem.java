/*
 * Makes a manual item tied to one RecipeCategory. On the server, using it passes the player's
 * QiData and that category to RecipeKnowledgeManager.unlockCategory. It then reports how many
 * recipes were newly learned and lists each one, or says that all of them were already known. The
 * tooltip lists every recipe id in the category in the form produced by formatRecipeId. The enum
 * is where each category's recipe ids and display name are kept.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.RecipeKnowledgeManager;
import com.syrobex.murimcraft.registry.HPAttachments;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class RecipeBookItem extends Item {

    private final RecipeCategory category;

    public RecipeBookItem(Properties properties, RecipeCategory category) {
        super(properties);
        this.category = category;
    }

    /**
     * Each constant pairs the name used in chat messages with the recipe ids it unlocks; List.of
     * makes each list fixed.
     */
    public enum RecipeCategory {
        ORTHODOX("orthodox alchemy", List.of(
                "qi_restoration_potion",
                "qi_purification_potion",
                "marrow_cleansing_potion",
                "frost_meridian_potion"
        )),
        /**
         * "qi_scattering_powder_vial" appears here and also under POISON, so both manuals list it.
         */
        DEMONIC("demonic alchemy", List.of(
                "inner_fire_potion",
                "blood_qi_potion",
                "qi_scattering_powder_vial"
        )),
        INDEPENDENT("independent alchemy", List.of(
                "spirit_sight_potion",
                "heavenly_breakthrough_potion"
        )),
        POISON("poison", List.of(
                "numbing_powder_vial",
                "bone_softening_poison_vial",
                "meridian_blocking_venom_vial",
                "heart_piercing_toxin_vial",
                "shadow_sleep_dust_vial",
                "five_step_snake_venom_vial",
                "iron_corpse_poison_vial",
                "blood_rot_poison_vial",
                "qi_scattering_powder_vial",
                "soul_chill_venom_vial",
                "black_lotus_toxin_vial",
                "crimson_mist_poison_vial",
                "jade_frost_poison_vial",
                "thousand_ant_venom_vial",
                "heaven_severing_poison",
                "nine_hells_venom",
                "immortal_falling_dust"
        )),
        ANTIDOTE("antidote", List.of(
                "minor_antidote",
                "major_antidote",
                "supreme_antidote"
        )),
        FORMATION("formation", List.of(
                "qi_gathering_array",
                "purification_array",
                "barrier_array",
                "seven_star_battle_array",
                "heavenly_pressure_array"
        ));

        private final String displayName;
        private final List<String> recipeIds;

        RecipeCategory(String displayName, List<String> recipeIds) {
            this.displayName = displayName;
            this.recipeIds = recipeIds;
        }

        public String getDisplayName() { return displayName; }
        /**
         * Returns the fixed list itself, so callers can read it but not change it.
         */
        public List<String> recipeIds() { return recipeIds; }
        /**
         * An exact, case-sensitive string match against the listed ids.
         */
        public boolean containsRecipe(String recipeId) { return recipeIds.contains(recipeId); }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; unlocking and messages happen only on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        // Which ids count as new is decided by the result that RecipeKnowledgeManager returns;
        // this method only reports it.
        RecipeKnowledgeManager.UnlockResult result = RecipeKnowledgeManager.unlockCategory(data, category);

        if (result.unlockedAnything()) {
            player.sendSystemMessage(Component.literal(
                    "You study the " + category.getDisplayName() + " manual and learn "
                            + result.newCount() + " new recipe(s)."));
            // One chat line per newly learned recipe, after the summary line.
            for (String recipeId : result.newlyUnlocked()) {
                player.sendSystemMessage(Component.literal("+ " + RecipeKnowledgeManager.formatRecipeId(recipeId)));
            }
        } else {
            player.sendSystemMessage(Component.literal(
                    "You already know every recipe in this " + category.getDisplayName() + " manual."));
        }
        // The held stack is never shrunk, so the manual stays in the inventory after each use, and
        // a repeat use gives the "already know" message when the result has nothing new.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.literal("Use to permanently learn this manual's recipe set."));
        tooltip.accept(Component.literal("Known cauldron recipes are required before mixing."));
        // Lists the whole category whether or not the viewer already knows the recipes.
        for (String recipeId : category.recipeIds()) {
            tooltip.accept(Component.literal("- " + RecipeKnowledgeManager.formatRecipeId(recipeId)));
        }
    }
}
