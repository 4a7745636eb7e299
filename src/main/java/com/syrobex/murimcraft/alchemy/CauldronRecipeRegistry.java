/*
 * Builds, once when the class loads, an ordered list of cauldron recipes, each pairing a
 * PotionFluidType output with an ordered ingredient list and one step color per ingredient.
 * findMatch and hasLongerMatch both walk that list in registration order and leave the per-recipe
 * test to CauldronRecipe.matches. Reordering the register calls below therefore changes which
 * recipe wins when several accept the same stacks. getRecipes hands out the backing list itself.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.registry.HPItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class CauldronRecipeRegistry {

    /**
     * Filled only by register from the static block and never cleared here. In every entry, the
     * color array is as long as the ingredient list, and its last value equals the output type's
     * getColor; MARROW_CLEANSING, for example, ends in 0xFFF8E1, its own color.
     */
    private static final List<CauldronRecipe> RECIPES = new ArrayList<>();

    static {
        // ──────────────────────────────────────────────
        // Food potion recipes (8)
        // ──────────────────────────────────────────────
        register(PotionFluidType.QI_RESTORATION,
                List.of(CauldronRecipe.item(HPItems.GINSENG_ROOT)),
                new int[]{0x42A5F5});  // Blue

        register(PotionFluidType.QI_PURIFICATION,
                List.of(CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM)),
                new int[]{0xE0F7FA});  // Spirit white

        // Where the first ingredients of one recipe form a shorter recipe, the leading colors
        // repeat that recipe's color. Here 0x42A5F5 is QI_RESTORATION's color for the GINSENG_ROOT
        // step, and 0xFFF8E1 is this output's own.
        register(PotionFluidType.MARROW_CLEANSING,
                List.of(CauldronRecipe.item(HPItems.GINSENG_ROOT),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS)),
                new int[]{0x42A5F5, 0xFFF8E1});  // Blue→Cream

        // Starts from BLOOD_ROOT like BLOOD_QI, and its first color 0xD50000 is BLOOD_QI's. For a
        // lone BLOOD_ROOT, findMatch may store this recipe first as a prefix candidate, but it
        // still returns BLOOD_QI further down, because an exact-size hit overrides the stored
        // prefix.
        register(PotionFluidType.INNER_FIRE,
                List.of(CauldronRecipe.item(HPItems.BLOOD_ROOT),
                        CauldronRecipe.item(HPItems.PHOENIX_FLOWER)),
                new int[]{0xD50000, 0xFF6D00});  // Red→Orange

        register(PotionFluidType.FROST_MERIDIAN,
                List.of(CauldronRecipe.item(HPItems.FROST_DEW_HERB)),
                new int[]{0x00E5FF});  // Ice blue

        register(PotionFluidType.BLOOD_QI,
                List.of(CauldronRecipe.item(HPItems.BLOOD_ROOT)),
                new int[]{0xD50000});  // Blood red

        register(PotionFluidType.SPIRIT_SIGHT,
                List.of(CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.SPIRIT_LOTUS)),
                new int[]{0xE0F7FA, 0xAA00FF});  // White→Purple

        // Extends MARROW_CLEANSING by one ingredient. Given ginseng root and dragon tongue grass,
        // findMatch returns MARROW_CLEANSING, while hasLongerMatch is true if this recipe's
        // matches also accepts those two stacks.
        register(PotionFluidType.HEAVENLY_BREAKTHROUGH,
                List.of(CauldronRecipe.item(HPItems.GINSENG_ROOT),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS),
                        CauldronRecipe.item(HPItems.HEAVENLY_TEAR_PETAL)),
                new int[]{0x42A5F5, 0xFFF8E1, 0xFFD700});  // Blue→Cream→Gold

        // ──────────────────────────────────────────────
        // Antidote recipes (3)
        // ──────────────────────────────────────────────
        register(PotionFluidType.MINOR_ANTIDOTE,
                List.of(CauldronRecipe.item(HPItems.SPIRIT_LOTUS)),
                new int[]{0x81C784});  // Green

        register(PotionFluidType.MAJOR_ANTIDOTE,
                List.of(CauldronRecipe.item(HPItems.SPIRIT_LOTUS),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM)),
                new int[]{0x81C784, 0x2E7D32});  // Green→Darkgreen

        register(PotionFluidType.SUPREME_ANTIDOTE,
                List.of(CauldronRecipe.item(HPItems.SPIRIT_LOTUS),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.HEAVENLY_TEAR_PETAL),
                        CauldronRecipe.item(HPItems.PHOENIX_FLOWER)),
                new int[]{0x81C784, 0x2E7D32, 0xE8F5E9, 0xFFF9C4});  // Mixed

        // ──────────────────────────────────────────────
        // Poison powder recipes (17)
        // ──────────────────────────────────────────────
        register(PotionFluidType.NUMBING_POWDER,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE)),
                new int[]{0x8A8F96});  // Gray

        // Every poison recipe starts with POISON_NEEDLE and color 0x8A8F96, which is
        // NUMBING_POWDER's own color, so this one-item recipe is the common head of all seventeen
        // poison lists.
        register(PotionFluidType.BONE_SOFTENING,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM)),
                new int[]{0x8A8F96, 0xD5D7C6});  // Gray→Pale gray

        register(PotionFluidType.MERIDIAN_BLOCKING,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS)),
                new int[]{0x8A8F96, 0x313E8F});  // Gray→Dark blue

        register(PotionFluidType.SHADOW_SLEEP,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB)),
                new int[]{0x8A8F96, 0x382D4E});  // Gray→Dark purple

        // The colors follow the chain from NUMBING_POWDER to BONE_SOFTENING to this recipe:
        // 0x8A8F96 and 0xD5D7C6 are the first two outputs' colors, and 0x7B1010 is
        // HEART_PIERCING's.
        register(PotionFluidType.HEART_PIERCING,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x7B1010});  // Gray→Pale gray→Blood

        // With needle, mushroom and blood root given, findMatch finds HEART_PIERCING by exact
        // size, while hasLongerMatch can be true through this recipe, BLOOD_ROT, CRIMSON_MIST,
        // THOUSAND_ANT or NINE_HELLS. The cast gives the spider eye lambda its Supplier<Item>
        // target type.
        register(PotionFluidType.FIVE_STEP_SNAKE,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT),
                        CauldronRecipe.item((Supplier<Item>) () -> Items.SPIDER_EYE)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x7B1010, 0x47611F});  // Gray→Pale gray→Blood→Olive

        register(PotionFluidType.IRON_CORPSE,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item((Supplier<Item>) () -> Items.ROTTEN_FLESH)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x4D4F4A});  // Gray→Pale gray→Dark gray

        register(PotionFluidType.BLOOD_ROT,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x7B1010, 0xA10B27});  // Gray→Pale gray→Blood→Dark red

        register(PotionFluidType.QI_SCATTERING,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS),
                        CauldronRecipe.item(HPItems.SPIRIT_LOTUS)),
                new int[]{0x8A8F96, 0x313E8F, 0x6DD6E8});  // Gray→Dark blue→Cyan

        // Ingredients may repeat, as FROST_DEW_HERB does twice in a row here. SOUL_CHILL,
        // BLACK_LOTUS and JADE_FROST all extend SHADOW_SLEEP, and each carries SHADOW_SLEEP's
        // 0x382D4E as its second color.
        register(PotionFluidType.SOUL_CHILL,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB)),
                new int[]{0x8A8F96, 0x382D4E, 0xB7E4FF});  // Gray→Dark purple→Ice

        register(PotionFluidType.BLACK_LOTUS,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB),
                        CauldronRecipe.item(HPItems.PHOENIX_FLOWER)),
                new int[]{0x8A8F96, 0x382D4E, 0x1D0F2B});  // Gray→Dark purple→Near black

        register(PotionFluidType.CRIMSON_MIST,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x7B1010, 0xC9303D});  // Gray→Pale gray→Blood→Crimson

        register(PotionFluidType.JADE_FROST,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB),
                        CauldronRecipe.item(HPItems.HEAVENLY_TEAR_PETAL)),
                new int[]{0x8A8F96, 0x382D4E, 0x80FFD4});  // Gray→Dark purple→Jade

        // Extends FIVE_STEP_SNAKE by one step, and its fourth color 0x47611F is FIVE_STEP_SNAKE's.
        // NINE_HELLS extends this list by one more BLOOD_ROOT.
        register(PotionFluidType.THOUSAND_ANT,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT),
                        CauldronRecipe.item((Supplier<Item>) () -> Items.SPIDER_EYE),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x7B1010, 0x47611F, 0x7A4D25});  // Ends in ant brown

        // The second and third colors are those of MERIDIAN_BLOCKING and QI_SCATTERING. The
        // fourth, 0xDDC870, belongs to no registered output, since no recipe ends after
        // PHOENIX_FLOWER on this path.
        register(PotionFluidType.HEAVEN_SEVERING,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS),
                        CauldronRecipe.item(HPItems.SPIRIT_LOTUS),
                        CauldronRecipe.item(HPItems.PHOENIX_FLOWER),
                        CauldronRecipe.item(HPItems.HEAVENLY_TEAR_PETAL)),
                new int[]{0x8A8F96, 0x313E8F, 0x6DD6E8, 0xDDC870, 0xEEE6A8});  // Mixed strong

        // At six ingredients this is the longest recipe, so hasLongerMatch is false for six or
        // more stacks. Its fifth color 0x7A4D25 is THOUSAND_ANT's.
        register(PotionFluidType.NINE_HELLS,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.LINGZHI_MUSHROOM),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT),
                        CauldronRecipe.item((Supplier<Item>) () -> Items.SPIDER_EYE),
                        CauldronRecipe.item(HPItems.DRAGON_TONGUE_GRASS),
                        CauldronRecipe.item(HPItems.BLOOD_ROOT)),
                new int[]{0x8A8F96, 0xD5D7C6, 0x7B1010, 0x47611F, 0x7A4D25, 0x260000});  // Ends in near-black red

        register(PotionFluidType.IMMORTAL_FALLING,
                List.of(CauldronRecipe.item(HPItems.POISON_NEEDLE),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB),
                        CauldronRecipe.item(HPItems.HEAVENLY_TEAR_PETAL),
                        CauldronRecipe.item(HPItems.SPIRIT_LOTUS),
                        CauldronRecipe.item(HPItems.FROST_DEW_HERB)),
                new int[]{0x8A8F96, 0x382D4E, 0x80FFD4, 0xAA88DD, 0xCDA6FF});  // Ends in pale purple
    }

    private CauldronRecipeRegistry() {}

    /**
     * Returns the backing ArrayList itself, so a caller that adds or removes entries changes what
     * findMatch and hasLongerMatch see.
     */
    public static List<CauldronRecipe> getRecipes() {
        return RECIPES;
    }

    /**
     * Returns the first recipe in registration order with exactly as many ingredients as stacks
     * whose matches accepts the stacks, else the first whose matches accepts them as a prefix, or
     * empty when none does.
     */
    public static Optional<CauldronRecipe> findMatch(List<ItemStack> ingredients) {
        // Holds the earliest recipe that accepted the stacks but has a longer ingredient list; any
        // later exact-size hit is still returned ahead of it.
        Optional<CauldronRecipe> prefix = Optional.empty();
        for (CauldronRecipe recipe : RECIPES) {
            if (recipe.matches(ingredients)) {
                // Given one POISON_NEEDLE, NUMBING_POWDER has size 1 and returns here at once if
                // its matches accepts the stack, so no later recipe is tested.
                if (recipe.ingredients().size() == ingredients.size()) return Optional.of(recipe);
                if (prefix.isEmpty()) prefix = Optional.of(recipe);
            }
        }
        return prefix;
    }

    /**
     * Reports whether any recipe with more ingredients than stacks given also passes matches. For
     * an empty list every recipe is longer, so the result depends only on what matches does with
     * no stacks.
     */
    public static boolean hasLongerMatch(List<ItemStack> ingredients) {
        int count = ingredients.size();
        for (CauldronRecipe recipe : RECIPES) {
            // The size check runs first, so matches is called only on recipes longer than the
            // given list.
            if (recipe.ingredients().size() > count && recipe.matches(ingredients)) {
                return true;
            }
        }
        return false;
    }

    private static void register(PotionFluidType output, List<CauldronRecipe.Ingredient> ingredients,
                                  int[] stepColors) {
        // Appends at the end, so order in the static block is the search order for findMatch and
        // hasLongerMatch.
        RECIPES.add(new CauldronRecipe(output, ingredients, stepColors));
    }
}
