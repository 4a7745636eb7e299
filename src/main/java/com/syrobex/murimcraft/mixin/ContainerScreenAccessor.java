package com.syrobex.murimcraft.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes where a container screen's panel stands on the screen. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {

    /**
     * Left edge of the panel in screen pixels, as set by the screen's own layout.
     */
    @Accessor("leftPos")
    int murim$leftPos();

    /**
     * Top edge of the panel in screen pixels; read it only after the screen has been laid out.
     */
    @Accessor("topPos")
    int murim$topPos();
}
