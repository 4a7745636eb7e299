/*
 * Exposes the private listeners collection of a GameTestInfo. The accessor returns the field's own
 * collection, so other code can inspect the listeners registered on a test.
 */
package com.syrobex.murimcraft.mixin;

import java.util.Collection;

import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameTestInfo.class)
public interface GameTestInfoAccessor {

    @Accessor("listeners")
    Collection<GameTestListener> murimcraft$listeners();
}
