/*
 * Serves the GearSlots facade from the player's own TreasureSlots attachment.
 */
package com.syrobex.murimcraft.gear;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Own-mode backend: delegates to the {@link TreasureSlots} attachment. */
public final class OwnGearSlots implements GearSlots {

    public static final OwnGearSlots INSTANCE = new OwnGearSlots();

    private OwnGearSlots() {
    }

    @Override
    public ItemStack get(Player player, GearSlot slot) {
        return GearAttachments.get(player).get(slot);
    }

    @Override
    public void set(Player player, GearSlot slot, ItemStack stack) {
        // Copy-on-write: with returns a new record holding a copy of stack, which
        // GearAttachments.set then stores.
        GearAttachments.set(player, GearAttachments.get(player).with(slot, stack));
    }

    @Override
    public boolean curios() {
        return false;
    }
}
