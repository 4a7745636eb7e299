package com.syrobex.murimcraft.gear;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.forge.ArmourItems;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jspecify.annotations.Nullable;

/**
 * The authored slot and stat of a treasure item, kept in an item data map.
 * Absence means "not a treasure".
 *
 * <p>{@code value} is the item's strength; {@code also} is an optional second
 * stat line.</p>
 */
public record TreasureSlotItem(SlotKind slot, GearStat stat, float value, Optional<TreasureSlotItem.Line> also) {

    /** An extra stat line ({@code also}). */
    public record Line(GearStat stat, float value) {
        public static final Codec<Line> CODEC = RecordCodecBuilder.create(i -> i.group(
                GearStat.CODEC.fieldOf("stat").forGetter(Line::stat),
                Codec.floatRange(0F, 1F).fieldOf("value").forGetter(Line::value)
        ).apply(i, Line::new));
    }

    /** Single-stat builder. */
    public TreasureSlotItem(SlotKind slot, GearStat stat, float value) {
        this(slot, stat, value, Optional.empty());
    }

    public static final Codec<TreasureSlotItem> CODEC = RecordCodecBuilder.create(i -> i.group(
            SlotKind.CODEC.fieldOf("slot").forGetter(TreasureSlotItem::slot),
            GearStat.CODEC.fieldOf("stat").forGetter(TreasureSlotItem::stat),
            Codec.floatRange(0F, 1F).fieldOf("value").forGetter(TreasureSlotItem::value),
            Line.CODEC.optionalFieldOf("also").forGetter(TreasureSlotItem::also)
    ).apply(i, TreasureSlotItem::new));

    public static final DataMapType<Item, TreasureSlotItem> MAP = DataMapType.builder(
                    Identifier.fromNamespaceAndPath("murimcraft", "treasure_slot_item"),
                    Registries.ITEM,
                    CODEC)
            .synced(CODEC, false)
            .build();

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterDataMapTypesEvent.class, e -> e.register(MAP));
    }

    /** Strength factor stored on the stack; 1 when absent. */
    public static float factor(ItemStack stack) {
        Float f = stack.get(ArmourItems.GEAR_FACTOR.get());
        // Missing component means unscaled.
        return f == null ? 1F : f;
    }

    public static @Nullable TreasureSlotItem of(ItemStack stack) {
        // Empty stacks always report no treasure, even if the air item has a data map entry.
        return stack.isEmpty() ? null : stack.getItem().builtInRegistryHolder().getData(MAP);
    }

    /** True when {@code stack}'s data-authored slot is {@code kind}. */
    public static boolean fits(ItemStack stack, SlotKind kind) {
        TreasureSlotItem t = of(stack);
        return t != null && t.slot() == kind;
    }
}
