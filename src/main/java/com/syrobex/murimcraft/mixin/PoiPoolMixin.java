/*
 * After a template pool shuffles its elements, and only while BloodAltar reports an assembly in
 * progress, the shuffled list and the altar's placed state go to BloodAltar.order. Its result
 * replaces the return value when it is a different list.
 */
package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.village.road.BloodAltar;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a settlement is being assembled, lets the blood altar reorder a pool's shuffled templates.
 */
@Mixin(StructureTemplatePool.class)
public abstract class PoiPoolMixin {

    @Inject(method = "getShuffledTemplates", at = @At("RETURN"), cancellable = true)
    private void murimcraft$altarFirst(RandomSource random,
                                       CallbackInfoReturnable<List<StructurePoolElement>> cir) {
        // Outside an assembly, every pool's shuffle is returned as vanilla made it.
        if (!BloodAltar.assembling()) {
            return;
        }

        List<StructurePoolElement> shuffled = cir.getReturnValue();
        // The check below compares by identity, so order must return the same list instance when
        // nothing moves for vanilla's list to be kept.
        List<StructurePoolElement> ordered = BloodAltar.order(shuffled, BloodAltar.alreadyPlaced());

        // Only replace the list when the order actually changed.
        if (ordered != shuffled) {
            cir.setReturnValue(ordered);
        }
    }
}
