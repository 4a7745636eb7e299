package com.syrobex.murimcraft.alchemy;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * A single cauldron mixing recipe — an ordered sequence of ingredients that,
 * if added in this order, produces a specific potion.
 *
 * <p>Recipe ordering matters: longer recipes win over shorter ones that share
 * a prefix. For example, a recipe of {A, B, C} overrides the intermediate
 * state of a recipe {A, B} when a third ingredient C is added after B.</p>
 *
 * @param output      the potion produced when this recipe is complete
 * @param ingredients the ordered sequence of ingredients
 * @param stepColors  one RGB color per ingredient step, the last one
 *                    repeating for extra steps
 */
public record CauldronRecipe(
        PotionFluidType output,
        List<Ingredient> ingredients,
        int[] stepColors) {

    /**
     * Returns true if the given sequence of item stacks matches the
     * prefix of this recipe's ingredients (lenient — allows partial matches).
     */
    public boolean matches(List<ItemStack> added) {
        // An empty list matches every recipe. An over-long sequence never matches this recipe.
        if (added.size() > ingredients.size()) return false;
        for (int i = 0; i < added.size(); i++) {
            if (!ingredients.get(i).matches(added.get(i))) return false;
        }
        return true;
    }

    /**
     * Returns true if at least as many ingredients as this recipe needs
     * have been added (i.e. all ingredients used).
     */
    public boolean isComplete(int stepCount) {
        // A greater-than-or-equal comparison is used, so a count beyond the length still reads as
        // complete.
        return stepCount >= ingredients.size();
    }

    /**
     * Returns the step color for a given step, falling back to the last
     * defined color if the step exceeds the array.
     */
    public int getStepColor(int step) {
        // With colors {c0, c1} and step 5, this returns c1. A negative step or an empty array
        // gives the default color.
        if (step < 0 || stepColors.length == 0) return 0x385DC6; // default blue
        return stepColors[Math.min(step, stepColors.length - 1)];
    }

    /**
     * Matches either a specific item or a potion of a specific type.
     */
    public sealed interface Ingredient permits ItemIngredient, PotionIngredient {
        boolean matches(ItemStack stack);
        String displayName();
    }

    public record ItemIngredient(Supplier<? extends Item> item) implements Ingredient {
        @Override
        public boolean matches(ItemStack stack) {
            return stack.is(item.get());
        }

        @Override
        public String displayName() {
            return new ItemStack(item.get()).getHoverName().getString();
        }
    }

    public record PotionIngredient(Supplier<? extends Holder<Potion>> potion) implements Ingredient {
        @Override
        public boolean matches(ItemStack stack) {
            // Only drinkable potions match. Splash and lingering variants with the same contents
            // are rejected.
            if (!stack.is(Items.POTION)) return false;
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents == null) return false;
            var held = contents.potion();
            // Potions are compared by identity of the registry value, not by their effects.
            return held.isPresent() && held.get().value() == potion.get().value();
        }

        @Override
        public String displayName() {
            return PotionContents.createItemStack(Items.POTION, potion.get()).getHoverName().getString();
        }
    }

    /**
     * Creates an item ingredient from a supplier.
     */
    public static Ingredient item(Supplier<? extends Item> item) {
        return new ItemIngredient(item);
    }

    /**
     * Creates an item ingredient from a DeferredItem.
     */
    public static Ingredient item(DeferredItem<? extends Item> item) {
        return new ItemIngredient(item::get);
    }

    /**
     * Creates a potion ingredient from a supplier.
     */
    public static Ingredient potion(Supplier<? extends Holder<Potion>> potion) {
        return new PotionIngredient(potion);
    }

    /**
     * Creates a potion ingredient from a DeferredHolder.
     */
    public static Ingredient potion(DeferredHolder<Potion, Potion> holder) {
        // The holder is captured directly, so resolving it is deferred until a match or display is
        // needed.
        return new PotionIngredient(() -> holder);
    }
}
