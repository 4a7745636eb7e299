package com.syrobex.murimcraft.identity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Facial concealment: a head item in the veil-hat tag hides the wearer's name beyond a set distance.
 *  Closer viewers always see the name. */
public final class Hats {
    private Hats() {}

    /** Head items that count as veils. */
    public static final TagKey<Item> VEIL_HATS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("murimcraft", "veil_hats"));

    /** Beyond this many blocks, names fall off veil-wearers (and only those). */
    public static final double VEIL_HIDE_DISTANCE = 8.0;

    /**
     * Only the tag decides. An empty stack is in no tag, so a bare head reads as not veiled.
     */
    public static boolean veiled(ItemStack head) {
        return head.is(VEIL_HATS);
    }

    /** The renderer's question: is this name-tag obscured at this distance? */
    public static boolean hidesName(LivingEntity wearer, double distance) {
        // Strictly greater: at exactly 8.0 blocks the name still shows. Both conditions must hold,
        // so distance alone never hides a name.
        return veiled(wearer.getItemBySlot(EquipmentSlot.HEAD))
                && distance > VEIL_HIDE_DISTANCE;
    }
}
