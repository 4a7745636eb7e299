/*
 * Lets MurimLocate answer the locate command's structure search first: a non-null result becomes
 * the command's return value and the normal search is skipped, while null lets the normal search
 * run.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.village.locate.MurimLocate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.server.commands.LocateCommand;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocateCommand.class)
public abstract class TownLocateMixin {
    /**
     * It runs at the head of every structure lookup, so MurimLocate must return null for any
     * target it does not handle.
     */
    @Inject(method = "locateStructure", at = @At("HEAD"), cancellable = true)
    private static void murimcraft$town(CommandSourceStack source, ResourceOrTagKeyArgument.Result<Structure> target, CallbackInfoReturnable<Integer> ci) {
        Integer result = MurimLocate.locate(source, target);
        if (result != null) ci.setReturnValue(result);
    }
}
