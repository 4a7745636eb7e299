package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.gametest.GameTestReadiness;

import net.minecraft.gametest.framework.GameTestException;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hold a gametest's start until its area is ready, and keep the first error a test meets. */
@Mixin(GameTestInfo.class)
public abstract class GameTestStartMixin {

    @Shadow
    private boolean chunksLoaded;

    @Shadow
    private TestInstanceBlockEntity testInstanceBlockEntity;

    @Shadow
    private GameTestException error;

    /**
     * A cancelled tick leaves chunksLoaded false, so the wait is asked again next tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void murimcraft$awaitArea(GameTestRunner runner, CallbackInfo ci) {
        GameTestInfo self = (GameTestInfo) (Object) this;
        // Once the chunks are loaded, with no block entity yet, or when the test is done, vanilla
        // ticks as usual.
        if (chunksLoaded || testInstanceBlockEntity == null || self.isDone()) {
            return;
        }
        // Skip this tick while the test's area is not ready to start.
        if (!GameTestReadiness.mayStart(self, testInstanceBlockEntity.getStartCorner())) {
            ci.cancel();
        }
    }

    /** Once an error is recorded, later failures are ignored so the first one is reported. */
    @Inject(method = "fail(Lnet/minecraft/gametest/framework/GameTestException;)V",
            at = @At("HEAD"), cancellable = true)
    private void murimcraft$keepFirstError(GameTestException next, CallbackInfo ci) {
        // Cancelling before vanilla runs leaves the first error stored, so later calls cannot
        // overwrite it.
        if (error != null) {
            ci.cancel();
        }
    }
}
