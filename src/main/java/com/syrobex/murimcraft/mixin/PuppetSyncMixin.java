package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.war.mass.WarPuppet;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Throttles position syncs for war puppets that are not {@link WarPuppet#free free}: most ticks only
 * their entity data is sent, and a full sync happens when position or velocity is flagged or on a
 * staggered 60-tick beat.
 */
@Mixin(ServerEntity.class)
public abstract class PuppetSyncMixin {

    @Shadow @Final private Entity entity;
    @Shadow @Final private InterpolationTracker interpolationTracker;
    /**
     * Incremented by hand when vanilla's method is skipped, since vanilla's own increment does not
     * run then.
     */
    @Shadow private int tickCount;

    /** Vanilla's dirty entity data broadcast, reused as is. */
    @Shadow
    private void sendDirtyEntityData() {
        throw new AssertionError("shadowed");
    }

    @Inject(method = "sendChanges", at = @At("HEAD"), cancellable = true)
    private void murimcraft$puppetSync(CallbackInfo ci) {
        // Non-puppets and free puppets keep vanilla syncing.
        if (!(entity instanceof WarPuppet p) || p.free()) {
            return;
        }

        // Reset each tick; true only on ticks that take the full sync path.
        p.needsSync = false;

        // Adding the entity id staggers the beat: ids 1 and 2 sync a tick apart, not on the same
        // tick.
        if (p.syncPosition || p.syncVelocity || (tickCount + p.getId()) % 60 == 0) {
            // Full sync, staggered across puppets by entity id.
            p.needsSync = true;
            return;
        }

        // Otherwise send only the entity data and skip vanilla's movement sync.
        p.updateDataBeforeSync();
        // Keeps the tracked position current, so the next full sync starts from where the puppet
        // now is.
        interpolationTracker.updateTracking(p.trackingPosition());
        sendDirtyEntityData();
        tickCount++;
        ci.cancel();
    }
}
