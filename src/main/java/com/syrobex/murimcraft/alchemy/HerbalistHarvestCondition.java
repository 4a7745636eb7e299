/*
 * A loot condition that passes only when the loot context's THIS_ENTITY is a living entity whose
 * herbalist mastery tier, read from its attachment, reaches the configured tier. The codec reads
 * that tier from data, and getReferencedContextParams declares the single parameter that test
 * reads.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Passes when the harvester is a herbalist of at least {@code tier}. */
public record HerbalistHarvestCondition(int tier) implements LootItemCondition {

    /**
     * The tier may be left out and then defaults to 1, while values outside 0 to MAX_TIER (3) fail
     * to decode; for example {"tier": 2} passes a harvester with 300 points or more.
     */
    public static final MapCodec<HerbalistHarvestCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, HerbalistMastery.MAX_TIER).optionalFieldOf("tier", 1)
                    .forGetter(HerbalistHarvestCondition::tier)
    ).apply(i, HerbalistHarvestCondition::new));

    @Override
    public MapCodec<HerbalistHarvestCondition> codec() {
        return CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        Entity actor = context.getOptional(LootContextParams.THIS_ENTITY);
        // A missing or non-living entity fails the condition even when tier is 0.
        return actor instanceof LivingEntity e && HerbalistAttachments.mastery(e).tier() >= tier;
    }
}
