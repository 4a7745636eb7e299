/*
 * Loot modifier that, when its conditions pass, may append one item drawn from a configured list.
 * The list and the chance are read from data through the codec. On each application, one roll
 * against the chance decides whether anything is added, and a second roll picks a list entry, each
 * with the same probability.
 */
package com.syrobex.murimcraft.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds a random item from a configured list with a given probability each time
 * a relevant loot table is generated.
 */
public class AddWeightedItemLootModifier extends LootModifier {

    /**
     * Items are read as a list of registry names; fields from codecStart come first so the apply
     * call matches the constructor's parameter order.
     */
    public static final MapCodec<AddWeightedItemLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
                    .and(inst.group(
                            BuiltInRegistries.ITEM.byNameCodec().listOf()
                                    .fieldOf("items").forGetter(m -> m.items),
                            Codec.FLOAT.fieldOf("chance").forGetter(m -> m.chance)
                    ))
                    .apply(inst, AddWeightedItemLootModifier::new));

    private final List<Item> items;
    private final float chance;

    public AddWeightedItemLootModifier(LootItemCondition[] conditions,
                                       int priority, List<Item> items, float chance) {
        super(conditions, priority);
        // The list is stored as the codec hands it over; its order and any repeated entries feed
        // straight into the random pick.
        this.items = items;
        this.chance = chance;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // An empty list returns the loot unchanged and skips the roll.
        if (items.isEmpty()) return generatedLoot;
        if (context.getRandom().nextFloat() < chance) {
            // Each list entry has the same odds, so a repeated item counts more than once: the
            // list [a, a, b] gives a 2/3 and b 1/3.
            Item chosen = items.get(context.getRandom().nextInt(items.size()));
            // A single-count stack of the chosen item is added to the loot already generated.
            generatedLoot.add(new ItemStack(chosen));
        }
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
