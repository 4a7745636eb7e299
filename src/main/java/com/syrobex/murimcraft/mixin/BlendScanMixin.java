package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.world.FreshRegions;

import java.util.BitSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fresh regions skip blend scanning.
 *
 * <p>When the region storage reports that a region has no old chunks, the old-data scan answers an
 * empty set at once instead of reading the region. The system property
 * {@code murimcraft.vanillaBlendScan} turns this off and keeps vanilla's scan.
 */
@Mixin(IOWorker.class)
public abstract class BlendScanMixin {

	/**
	 * This is the storage whose mixin supplies the fresh-region check through the FreshRegions
	 * cast.
	 */
	@Shadow @Final private RegionFileStorage storage;

	/**
	 * The property is read once at class load, so changing it afterwards has no effect until
	 * restart.
	 */
	@Unique
	private static final boolean VANILLA =
			Boolean.getBoolean("murimcraft.vanillaBlendScan");

	/**
	 * This runs at HEAD; when a return value is set the vanilla region read is skipped, otherwise
	 * vanilla goes on as usual.
	 */
	@Inject(method = "createOldDataForRegion", at = @At("HEAD"), cancellable = true)
	private void murimcraft$freshRegionHasNoOldChunks(
			int regionX, int regionZ,
			CallbackInfoReturnable<CompletableFuture<BitSet>> cir) {
		if (VANILLA) {
			return;
		}
		if (((FreshRegions) this.storage).murimcraft$noOldChunks(regionX, regionZ)) {
			// An empty BitSet means no chunk in the region holds old data, so nothing is blended.
			cir.setReturnValue(CompletableFuture.completedFuture(new BitSet()));
		}
	}
}
