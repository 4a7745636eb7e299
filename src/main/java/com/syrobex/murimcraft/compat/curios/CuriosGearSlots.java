package com.syrobex.murimcraft.compat.curios;

import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearSlot;
import com.syrobex.murimcraft.gear.GearSlots;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * The Curios-backed {@link GearSlots}: gear slots are stored in the matching
 * Curios slots.
 */
public final class CuriosGearSlots implements GearSlots {

    private CuriosGearSlots() {
    }

    /** Creates the Curios backend. */
    public static GearSlots create() {
        return new CuriosGearSlots();
    }

    /**
     * Links Curios' equip-change event to the gear mirror, so a player's
     * mirror is rewritten whenever a curio changes.
     */
    public static void listen() {
        NeoForge.EVENT_BUS.addListener((CurioChangeEvent e) -> {
            LivingEntity entity = e.getEntity();
            // Only players carry a gear mirror; other living entities are ignored.
            if (entity instanceof Player p) Gear.writeMirror(p);
        });
    }

    /** The Curios stack handler for a slot's type, or {@code null} if absent. */
    private static ICurioStacksHandler handler(Player player, GearSlot slot) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(inv -> inv.getStacksHandler(slot.kind.curiosId))
                .orElse(null);
    }

    @Override
    public ItemStack get(Player player, GearSlot slot) {
        ICurioStacksHandler h = handler(player, slot);
        // An index past the handler's size reads as empty rather than throwing, so a slot type
        // with fewer Curios slots still works.
        if (h == null || slot.curiosIndex >= h.getSlots()) return ItemStack.EMPTY;
        return h.getStacks().getStackInSlot(slot.curiosIndex);
    }

    @Override
    public void set(Player player, GearSlot slot, ItemStack stack) {
        ICurioStacksHandler h = handler(player, slot);
        // Writes outside the handler's size are dropped.
        if (h == null || slot.curiosIndex >= h.getSlots()) return;
        // The stack is copied, so later changes to the caller's stack do not reach the stored
        // curio.
        h.getStacks().setStackInSlot(slot.curiosIndex, stack.copy());
    }

    @Override
    public boolean curios() {
        return true;
    }
}
