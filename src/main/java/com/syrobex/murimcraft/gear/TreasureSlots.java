package com.syrobex.murimcraft.gear;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The own-mode slot state as an attachment: one {@link ItemStack} per
 * {@link GearSlot}, indexed by ordinal, plus a {@code mirror} list of the same
 * size. Both lists are padded or cut to {@link GearSlot#COUNT} and their stacks
 * copied on construction.
 */
public record TreasureSlots(List<ItemStack> slots, List<ItemStack> mirror) {

    public static final MapCodec<TreasureSlots> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("slots", List.of()).forGetter(TreasureSlots::slots),
            ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("mirror", List.of()).forGetter(TreasureSlots::mirror)
    ).apply(i, TreasureSlots::new));

    public static final Codec<TreasureSlots> CODEC = MAP_CODEC.codec();

    public TreasureSlots {
        // Normalises lists: short or missing data is padded with EMPTY, extra entries dropped,
        // nulls replaced.
        slots = sized(slots);
        mirror = sized(mirror);
    }

    public static TreasureSlots empty() {
        return new TreasureSlots(List.of(), List.of());
    }

    private static List<ItemStack> sized(List<ItemStack> in) {
        List<ItemStack> out = new ArrayList<>(GearSlot.COUNT);
        for (int i = 0; i < GearSlot.COUNT; i++) {
            out.add(i < in.size() && in.get(i) != null ? in.get(i).copy() : ItemStack.EMPTY);
        }
        // Immutable result; all changes go through with or withMirror, which build a new record.
        return List.copyOf(out);
    }

    public ItemStack get(GearSlot slot) {
        return slots.get(slot.ordinal());
    }

    public TreasureSlots with(GearSlot slot, ItemStack stack) {
        List<ItemStack> next = new ArrayList<>(slots);
        // Copied so later changes to the caller's stack do not reach stored state.
        next.set(slot.ordinal(), stack.copy());
        // The mirror list is carried over unchanged.
        return new TreasureSlots(next, mirror);
    }

    /** Copy with a new mirror set (stacks are copied in the constructor). */
    public TreasureSlots withMirror(List<ItemStack> next) {
        return new TreasureSlots(slots, next);
    }

    public boolean mirrorEmpty() {
        // Also true when every mirror entry was padded to EMPTY.
        return mirror.stream().allMatch(ItemStack::isEmpty);
    }
}
