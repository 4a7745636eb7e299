package com.syrobex.murimcraft.gear;

import com.syrobex.murimcraft.compat.curios.CuriosGearSlots;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Facade over the two gear backends. Resolved once on first touch:
 * <ul>
 *   <li>Curios loaded: Curios owns the slots.</li>
 *   <li>Otherwise: the {@link TreasureSlots} attachment.</li>
 * </ul>
 */
public interface GearSlots {

    ItemStack get(Player player, GearSlot slot);

    void set(Player player, GearSlot slot, ItemStack stack);

    /** True when Curios backs this facade. */
    boolean curios();

    static GearSlots backend() {
        return Holder.BACKEND;
    }

    /** True when the Curios mod is loaded. */
    static boolean curiosLoaded() {
        return Holder.CURIOS;
    }

    /** Lazy holder: the backend is resolved on first use. */
    final class Holder {
        /**
         * Evaluated once when Holder first loads; a null ModList counts as Curios absent.
         */
        private static final boolean CURIOS =
                ModList.get() != null && ModList.get().isLoaded("curios");
        /**
         * Fixed for the rest of the run: later changes to loaded mods are not seen.
         */
        private static final GearSlots BACKEND =
                CURIOS ? CuriosGearSlots.create() : OwnGearSlots.INSTANCE;

        private Holder() {
        }
    }
}
