package com.syrobex.murimcraft.forge;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A billet whose name reads as a blade from fitting onwards, and as a lump of its metal before that. */
public final class BilletItem extends Item {
    public BilletItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // A billet with no forge work data is named by the item's plain translation.
        ForgeWork w = Smithing.work(stack);
        if (w == null) return super.getName(stack);
        var st = w.progress().stage();
        // FIT, POLISH and DONE are the stages that read as a blade. Any new stage after fitting
        // has to be added here, or the billet falls back to the "of metal" name.
        boolean blade = st == ForgeSequence.Stage.FIT
                || st == ForgeSequence.Stage.POLISH || st == ForgeSequence.Stage.DONE;
        return Component.translatable(
                blade ? "item.murimcraft.billet.blade" : "item.murimcraft.billet.of",
                Smithing.metalName(w.material()));
    }
}
