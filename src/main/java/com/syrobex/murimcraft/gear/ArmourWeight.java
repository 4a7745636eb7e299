package com.syrobex.murimcraft.gear;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * The armour-weight model, data-driven.
 *
 * <p>Per-piece weight comes from the {@link #MAP} data map on the Item. The
 * {@link #factor} math applies the slot multipliers (H 0.5 / C 1.0 / L 0.75 /
 * F 0.5, +0.5 offhand when it blocks attacks) with a {@value #MIN_FACTOR} floor.
 *
 * <p>Weight is {@code -0.5..+1.0}: a negative value <em>lightens</em> the wearer
 * and can push the total below 1, down to the floor.
 */
public final class ArmourWeight {

    private ArmourWeight() {
    }

    /*── Data map ────────────────────────────────────────────────────────── */

    public record Entry(float weight) {
        /**
         * The codec rejects weights outside -0.5..1.0, so a data map entry with weight 1.5 fails
         * to load instead of being clamped.
         */
        public static final com.mojang.serialization.Codec<Entry> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                com.mojang.serialization.Codec.floatRange(-0.5F, 1.0F)
                    .fieldOf("weight").forGetter(Entry::weight)
            ).apply(i, Entry::new));
    }

    /**
     * Keyed by item, so every stack of an item shares one data weight; per-stack overrides go
     * through the baked component read in weight(ItemStack).
     */
    public static final DataMapType<Item, Entry> MAP = DataMapType
        .builder(Identifier.fromNamespaceAndPath("murimcraft", "armour_weight"),
            net.minecraft.core.registries.Registries.ITEM, Entry.CODEC)
        // Synced to clients, but not required to be present on them.
        .synced(Entry.CODEC, false)
        .build();

    public static void register(IEventBus modBus) {
        // The map type must be registered on the mod bus before data maps load, or MAP lookups
        // find nothing.
        modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(MAP));
    }

    /*── Constants ────────────────────────────────────────────────────────── */

    public static final float HEAD = 0.5F;
    /**
     * Chest counts fully, so a chest piece of weight 1.0 alone moves the factor from 1.0 to 2.0.
     */
    public static final float CHEST = 1.0F;
    /**
     * Example: a full weight 1.0 set gives 1 + 0.5 + 1.0 + 0.75 + 0.5 = 3.75.
     */
    public static final float LEGS = 0.75F;
    public static final float FEET = 0.5F;
    /** Offhand multiplier — counted only for an offhand that blocks attacks. */
    public static final float OFFHAND = 0.5F;
    /** Hard floor — no outfit can push below this multiplier. */
    public static final float MIN_FACTOR = 0.8F;

    /*── Pure math ────────────────────────────────────────────────────────── */

    /** Four-slot weight factor (no shield), floored at {@link #MIN_FACTOR}. */
    public static float factor(float head, float chest, float legs, float feet) {
        // Passing 0 for the shield keeps the four-slot form identical to the five-slot one with an
        // empty offhand.
        return factor(head, chest, legs, feet, 0.0F);
    }

    /** Weight factor with the shield (offhand) contribution, floored. */
    public static float factor(float head, float chest, float legs, float feet, float shield) {
        // Example: a full -0.5 set gives 1 - 1.375 = -0.375, which the floor lifts to 0.8, so
        // lightening never goes below 0.8.
        return Math.max(MIN_FACTOR, 1.0F
            + head * HEAD
            + chest * CHEST
            + legs * LEGS
            + feet * FEET
            + shield * OFFHAND);
    }

    /** A full {@code weight}-weight outfit (all four slots, then floored). */
    public static float fullSet(float weight) {
        // fullSet(0.2) is 1 + 0.2 * 2.75 = 1.55; fullSet(-0.1) is 0.725, floored to 0.8.
        return factor(weight, weight, weight, weight);
    }

    /*── Live resolution ──────────────────────────────────────────────────── */

    /**
     * The <em>effective</em> weight of a piece: the baked {@code armour_weight}
     * component when the stack carries one, else straight from the data map.
     */
    public static float weight(ItemStack stack) {
        if (stack.isEmpty()) return 0.0F;
        // A baked component wins even when it is 0, so a stack can be made weightless regardless
        // of its item's data entry.
        Float baked = stack.get(com.syrobex.murimcraft.forge.ArmourItems.ARMOUR_WEIGHT.get());
        return baked != null ? baked : dataWeight(stack);
    }

    /** A piece's data-map {@code armour_weight}, {@code 0} if the item has no entry. */
    public static float dataWeight(ItemStack stack) {
        if (stack.isEmpty()) return 0.0F;
        // Looked up through the item's built-in holder, so items without an entry fall through to
        // 0.
        Entry e = stack.getItem().builtInRegistryHolder().getData(MAP);
        return e == null ? 0.0F : e.weight();
    }

    /** Live weight factor for a living entity, derived from its worn armour. */
    public static float factor(LivingEntity entity) {
        // Armour slots read whatever is worn, including items with no data entry, which contribute
        // 0.
        return factor(
            weight(entity.getItemBySlot(EquipmentSlot.HEAD)),
            weight(entity.getItemBySlot(EquipmentSlot.CHEST)),
            weight(entity.getItemBySlot(EquipmentSlot.LEGS)),
            weight(entity.getItemBySlot(EquipmentSlot.FEET)),
            shield(entity.getOffhandItem()));
    }

    /** Offhand weight only when it blocks attacks (the "shield"). */
    private static float shield(ItemStack offhand) {
        // Only a stack with the blocks-attacks component counts, so an offhand weapon or tool adds
        // no weight.
        return offhand.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS)
            ? weight(offhand) : 0.0F;
    }
}
