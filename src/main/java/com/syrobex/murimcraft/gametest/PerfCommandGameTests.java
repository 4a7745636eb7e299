/*
 * Checks the /murim perf report against live load: a meditating cultivator is ticked by hand and a
 * fire domain is opened, timings are reset, and after 45 ticks the command runs. The plain report
 * text is searched for the cultivation and domains sections, each of which must show a nonzero
 * mean time and call count. The report and the timing probe's overhead are logged, then the domain
 * is ended and the test finished.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.PerfCommand;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.Locale;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /murim perf} against live data: a sitting cultivator and an open domain
 * must show up inside their sections of the report.
 */
final class PerfCommandGameTests {
    private PerfCommandGameTests() {
    }

    static void register() {
        CoreGameTests.testOwnBatch("perf_command_sections", 80, 16, PerfCommandGameTests::sections);
    }

    private static void sections(GameTestHelper helper) {
        ServerPlayer player = CultivationGameTests.cultivator(helper, 2, 40.0F);
        player.setOnGround(true);
        helper.assertTrue(CultivationLoop.startMeditation(player), "the cultivator sits");
        // Before each manual doTick the player is held grounded and motionless with a fixed
        // tickCount, so cultivation work runs and is timed on every tick.
        helper.onEachTick(() -> {
            player.setOnGround(true);
            player.setDeltaMovement(Vec3.ZERO);
            player.tickCount = 20;
            player.doTick();
        });
        helper.assertTrue(DomainGameTests.open(helper, ElementTable.Element.FIRE, 1, 6.0F, 200, player.getUUID())
                == DomainManager.Result.OPENED, "a domain opens");
        // Resetting right before the delay makes the report cover only the ticks after the
        // cultivator and domain are set up.
        TickTimings.reset();
        helper.runAfterDelay(45, () -> {
            int ran = AdminGameTests.murim(helper, player, "perf");
            helper.assertTrue(ran > 0, "/murim perf ran");
            String text = String.join("\n", PerfCommand.lastPlain());
            Murimcraft.LOGGER.info("MURIM_PERF sample\n{}", text);
            helper.assertTrue(reported(text, "cultivation"), "cultivation section was zero:\n" + text);
            helper.assertTrue(reported(text, "domains"), "domain section was zero:\n" + text);
            // Log the timing probe's own overhead for reference.
            double micros = TickTimings.probeOverheadMicros(50_000);
            Murimcraft.LOGGER.info("MURIM_PERF overhead_us={}", String.format(
                    Locale.ROOT, "%.4f", micros));
            // The domain is ended by its owner's id before the test is finished.
            DomainManager.get(helper.getLevel()).end(helper.getLevel(), player.getUUID());
            CombatGameTests.done(helper, player);
        });
    }

    /** True when the section's line reports nonzero mean time and calls. */
    private static boolean reported(String text, String id) {
        // The section id is matched in parentheses; a line such as "(cultivation) mean 0.012 ms,
        // calls 45," yields mean 0.012 and calls 45.
        String token = "(" + id + ")";
        for (String line : text.split("\n")) {
            if (!line.contains(token)) {
                continue;
            }
            int meanAt = line.indexOf("mean ");
            int meanEnd = line.indexOf(" ms", meanAt);
            int callsAt = line.indexOf("calls ");
            int callsEnd = line.indexOf(',', callsAt);
            // Only the first line holding the token is checked; if any marker is missing it
            // returns false instead of throwing while parsing.
            if (meanAt < 0 || meanEnd < 0 || callsAt < 0 || callsEnd < 0) {
                return false;
            }
            double mean = Double.parseDouble(line.substring(meanAt + "mean ".length(), meanEnd).trim());
            int calls = Integer.parseInt(line.substring(callsAt + "calls ".length(), callsEnd).trim());
            return mean > 0.0 && calls > 0;
        }
        return false;
    }
}
