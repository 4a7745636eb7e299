package com.syrobex.murimcraft.mixin;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.gametest.GameTestReadiness;

import java.util.function.BooleanSupplier;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.gametest.framework.MultipleTestTracker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once every gametest is done, exit the process with the failed-test count instead of going
 * through the normal stop and its world save.
 *
 * <p>Setting {@code MURIM_GAMETEST_SAVE=1} or the system property
 * {@code murimcraft.gametest.save} keeps the normal stop.
 */
@Mixin(GameTestServer.class)
public abstract class GameTestExitMixin {

    @Shadow
    private MultipleTestTracker testTracker;

    /**
     * Checked at the end of every server tick; the process exits on the first tick where all tests
     * are done.
     */
    @Inject(method = "tickServer", at = @At("TAIL"))
    private void murimcraft$exitWithoutSave(BooleanSupplier haveTime, CallbackInfo ci) {
        // The tracker is null until tests are set up, and keepSave leaves shutdown to the normal
        // stop path.
        if (testTracker == null || !testTracker.isDone() || keepSave()) {
            return;
        }

        int failed = testTracker.getFailedRequiredCount();
        ServerLevel overworld = ((GameTestServer) (Object) this).overworld();
        int entities = 0;
        // getAllEntities gives an iterable with no size, so it is counted by hand.
        for (Entity ignored : overworld.getAllEntities()) {
            entities++;
        }
        Murimcraft.LOGGER.info(
                "MURIM gametest exit {} without the shutdown world save (MURIM_GAMETEST_SAVE=1 keeps it);"
                        + " overworld at the end: {} loaded chunks, {} force-loaded, {} entities; {} tick-yield sleeps of 30 ms",
                failed,
                overworld.getChunkSource().getLoadedChunksCount(),
                overworld.getForceLoadedChunks().size(),
                entities,
                GameTestReadiness.yieldSleeps);

        // Flush the logs first: System.exit skips the normal shutdown that would do it.
        LogManager.shutdown();
        System.out.flush();
        System.err.flush();
        // The exit code is the failed required count: 0 when everything passed; a very large count
        // may be cut down by the operating system.
        System.exit(failed);
    }

    /**
     * Either switch is enough; the environment variable must be exactly "1".
     */
    private static boolean keepSave() {
        return Boolean.getBoolean("murimcraft.gametest.save") || "1".equals(System.getenv("MURIM_GAMETEST_SAVE"));
    }
}
