/*
 * Checks the cinematic command and the cutscenes that cultivation events send, all through the
 * start harness. An unknown cutscene id is refused, and stop reports how many players it stopped.
 * Cutscenes must reach a player's client both when the command asks for one and when a
 * breakthrough or tribulation happens. The played helper collects the payloads sent to one player
 * while a command line runs, and then while a given number of extra server ticks run. It keeps
 * only CinePlay packets and reduces each to its cutscene path, so the checks compare plain names.
 */
package com.syrobex.murimcraft.cine;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.net.CinePlay;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CinematicCommandTest {
    @Test
    void anUnknownCutsceneIsRefusedAndStopCountsThePlayers() {
        // run returns what was printed while the line ran, so each check looks for the "[to NAME]"
        // reply inside that text.
        assertTrue(run("Ci1", "murim cinematic murimcraft:nosuch").contains("[to Ci1] murim: unknown cutscene murimcraft:nosuch"));
        assertTrue(run("Ci1", "murim cinematic stop").contains("[to Ci1] murim: stopped 1 player(s)"));
    }

    /** The cutscenes sent to the player's client while the line (and then {@code ticks} more ticks) ran. */
    private static List<String> played(ServerPlayer p, String line, int ticks) {
        // Only payloads sent while this runnable executes are collected, so cutscenes that come
        // some ticks after the command are caught only if ticks is large enough.
        return BlockUse.payloads(p, () -> {
            run(p.getScoreboardName(), line);
            for (int i = 0; i < ticks; i++) {
                // tickServer is given a haveTime supplier that always answers true.
                StartHarness.server().tickServer(() -> true);
            }
        }).stream().filter(x -> x instanceof CinePlay).map(x -> ((CinePlay) x).cutscene().getPath()).toList();
    }

    @Test
    void aCutscenePlaysByCommandAndBreakthroughsAndTribulationsPlayTheirs() {
        ServerPlayer p = StartHarness.player("Ci2");
        assertTrue(played(p, "murim cinematic murimcraft:plum_tempest", 0).contains("plum_tempest"));
        assertTrue(played(p, "murim cultivation breakthrough success", 0).contains("breakthrough"));
        // Ci3 is raised to realm 2 before its tribulation command is run.
        run("Ci3", "murim cultivation realm 2");
        ServerPlayer q = StartHarness.player("Ci3");
        List<String> seen = played(q, "murim cultivation tribulation murimcraft:heavenly_lightning", 0);
        assertTrue(seen.contains("tribulation"), seen.toString());
        ServerPlayer r = StartHarness.player("Ci4");
        // The qi_deviation cutscene after a failed breakthrough is looked for only across 600
        // further server ticks, so it need not come in the same tick as the command.
        seen = played(r, "murim cultivation breakthrough fail", 600);
        assertTrue(seen.contains("qi_deviation"), seen.toString());
    }
}
