/*
 * Loot modifier that, when its conditions pass, may append one recipe page to the generated loot.
 * The pool of eligible recipes is fixed when the modifier is built: every RecipeId whose tier
 * matches the configured tier. Each time the modifier applies, one random roll against the chance
 * decides whether a page is added. A second roll picks which recipe from that pool goes into the
 * page stack.
 */
package com.syrobex.murimcraft.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.RecipeId;
import com.syrobex.murimcraft.item.RecipePageItem;
import com.syrobex.murimcraft.registry.HPItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds a random recipe page of the given {@link RecipeId.RecipeTier} to the
 * loot with configurable probability. Any recipe of that tier may be chosen.
 */
public class AddRecipePageLootModifier extends LootModifier {

    /**
     * The fields read by codecStart come first, then "tier" and "chance", so the apply call can
     * hand all four values to the constructor in parameter order.
     */
    public static final MapCodec<AddRecipePageLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
                    .and(inst.group(
                            RecipeId.RecipeTier.CODEC.fieldOf("tier").forGetter(m -> m.tier),
                            Codec.FLOAT.fieldOf("chance").forGetter(m -> m.chance)
                    ))
                    .apply(inst, AddRecipePageLootModifier::new));

    private final RecipeId.RecipeTier tier;
    private final float chance;
    private final List<RecipeId> candidates;

    public AddRecipePageLootModifier(LootItemCondition[] conditions,
                                     int priority, RecipeId.RecipeTier tier,
                                     float chance) {
        super(conditions, priority);
        this.tier = tier;
        this.chance = chance;
        // Filtering happens once per modifier instance, so doApply never rescans
        // RecipeId.values(); a tier with no recipes leaves this list empty.
        this.candidates = Arrays.stream(RecipeId.values())
                .filter(r -> r.getTier() == tier)
                .toList();
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // If no recipe has this tier, the loot is returned untouched and no random value is drawn.
        if (candidates.isEmpty()) return generatedLoot;
        // nextFloat() is in [0, 1), so a chance of 0 never adds a page and a chance of 1 or more
        // always does; with chance 0.25, a roll of 0.2 adds one and a roll of 0.3 does not.
        if (context.getRandom().nextFloat() < chance) {
            // Every candidate is equally likely; with 4 candidates, nextInt(4) returns an index
            // from 0 to 3.
            RecipeId chosen = candidates.get(
                    context.getRandom().nextInt(candidates.size()));
            // The page is appended to the existing loot list, which is then returned, so earlier
            // entries are kept.
            generatedLoot.add(RecipePageItem.createStack((Item) HPItems.RECIPE_PAGE.get(), chosen));
        }
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
