/*
 * A loot function that copies the bracket stored in a broken wild plant's block state onto the
 * dropped stack. A harvest that is not careful subtracts the herb's rough penalty, and a startled
 * one subtracts one more. Results are clamped at Cultivated, and a result of Wild is written by
 * removing the age component.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Carries a world plant's stored bracket onto the drop. A harvest that is not
 * careful costs the herb's rough penalty in brackets (one if the herb is
 * unknown), and a startled harvest costs one more.
 */
public final class HerbBracketFunction extends LootItemConditionalFunction {

    public static final MapCodec<HerbBracketFunction> CODEC = RecordCodecBuilder.mapCodec(i ->
            commonFields(i).apply(i, HerbBracketFunction::new));

    private HerbBracketFunction(Optional<Holder<LootItemCondition>> conditions) {
        super(conditions);
    }

    @Override
    public MapCodec<HerbBracketFunction> codec() {
        return CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.BLOCK_STATE);
    }

    @Override
    public ItemStack run(ItemStack stack, LootContext context) {
        BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
        // With no block state, or a block that has no BRACKET property, the stack is returned
        // untouched.
        if (state == null || !state.hasProperty(WildHerbBlock.BRACKET)) return stack;
        Entity actor = context.getOptional(LootContextParams.THIS_ENTITY);
        int bracket = state.getValue(WildHerbBlock.BRACKET);
        // The rough penalty is found by resolving the block through WildHerbs and then the dropped
        // item through Herbs; if either lookup is empty, the penalty is 1. Example: bracket 4,
        // penalty 2, startled gives 4-2=2, then 1, which is Wild.
        if (!HerbHarvest.isCareful(actor))
            bracket = Math.max(HerbAge.CULTIVATED, bracket - WildHerbs.of(state.getBlock())
                    .flatMap(s -> Herbs.of(context.getLevel().registryAccess(), stack.getItem()))
                    .map(h -> h.harvest().roughPenalty())
                    .orElse(1)); // unknown herb: one bracket
        if (HerbHarvest.isStartled(actor)) bracket = Math.max(HerbAge.CULTIVATED, bracket - 1);
        // HerbAge.of already reads a stack with no component as Wild, so removing it makes these
        // drops match stacks that never had an age.
        if (bracket == HerbAge.WILD) // Wild is the default: no component
            stack.remove(MurimItems.HERB_AGE.get());
        else
            HerbAge.with(stack, bracket);
        return stack;
    }
}
