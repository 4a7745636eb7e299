/*
 * Times game tests: started reads the GameTestInfo out of the helper by reflection and records it
 * with the name, the body time passed in and the start tick. On the first call it also adds a
 * server tick listener that calls poll, and it polls once itself. poll drops each finished test
 * from the list and logs its run time, body milliseconds and ticks elapsed; the list and the
 * hooked flag are guarded by locking RUNNING.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks started game tests and, once each is done, logs its run time, body
 * time and tick count as {@code MURIM_PERF}. Polled from a server-tick listener.
 */
final class PerfTiming {
    private record Running(String name, GameTestInfo info, long bodyNanos, long startTick, GameTestHelper helper) {
    }

    private static final List<Running> RUNNING = new ArrayList<>();
    private static Field infoField;
    private static boolean hooked;

    private PerfTiming() {
    }

    static void started(String name, GameTestHelper helper, long bodyNanos) {
        try {
            if (infoField == null) {
                // The field lookup is cached after it first succeeds, so later starts reuse it.
                infoField = GameTestHelper.class.getDeclaredField("testInfo");
                infoField.setAccessible(true);
            }
            GameTestInfo info = (GameTestInfo) infoField.get(helper);
            synchronized (RUNNING) {
                RUNNING.add(new Running(name, info, bodyNanos, helper.getTick(), helper));
                // hooked is set under the same lock as the add, so the tick listener is registered
                // only once.
                if (!hooked) {
                    hooked = true;
                    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> poll());
                }
            }
            // Polling right away logs a test that has already finished without waiting for the
            // next tick.
            poll();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failure only logs a warning, so that test goes untimed while the test itself keeps
            // running.
            Murimcraft.LOGGER.warn("perf timing unavailable for {}: {}", name, e.toString());
        }
    }

    private static void poll() {
        synchronized (RUNNING) {
            RUNNING.removeIf(r -> {
                if (!r.info.isDone()) {
                    return false;
                }
                // body_ms truncates by integer division, and ticks is the helper's tick count now
                // minus the count when the test started.
                Murimcraft.LOGGER.info(
                        "MURIM_PERF gametest name={} run_ms={} body_ms={} ticks={}",
                        r.name, r.info.getRunTime(),
                        r.bodyNanos / 1_000_000, r.helper.getTick() - r.startTick);
                return true;
            });
        }
    }
}
