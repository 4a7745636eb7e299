/*
 * Exercises the war's server tick and death handling on the harness server. Each test declares a
 * war through the command, then moves game time forward or deals a killing blow, and reads the
 * result from the war ledger. At the end each test removes its war again with forget.
 */
package com.syrobex.murimcraft.war;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** The war's server-event handlers: WarTicker's tick, WarCasualties' deaths. */
class WarHandlersJobTest {
    /**
     * Returns the first war whose attacker matches the given id, and throws if there is none.
     */
    private static WarState.War war(MinecraftServer server, String attacker) {
        return WarLedger.get(server).state().wars().stream()
                .filter(w -> w.attacker().equals(Identifier.parse(attacker)))
                .findFirst().orElseThrow();
    }

    /** Takes the test's war off the ledger again, so other tests meet the ledger as they left it. */
    private static void forget(MinecraftServer server, String attacker) {
        WarState s = WarLedger.get(server).state();
        // Rebuilds the state with every field copied and only the wars list filtered, so nextId
        // stays advanced and the powers, truces, fronts and enlistments are untouched.
        WarLedger.get(server).update(new WarState(s.lastTickMs(), s.lastMinuteIndex(), s.nextId(), s.power(),
                s.destroyed(), s.wars().stream().filter(w -> !w.attacker().equals(Identifier.parse(attacker))).toList(),
                s.truceMinutes(), s.fronts(), s.enlisted()));
    }

    @Test
    void eachServerTickAdvancesOpenWarsByTheWholeCoalescedMinutesPassedAndNeverBackwards() {
        String out = StartHarness.run("hd_war1",
                "murim war declare murimcraft:shaolin murimcraft:mount_hua small claim_site override");
        assertTrue(out.contains("Declared war-"), out);
        MinecraftServer server = StartHarness.server();
        ServerLevel overworld = server.overworld();
        // One coalesced step spans 1200 game ticks, one minute at 20 ticks per second, times the
        // rule's tick minutes, with at least one minute per step.
        long per = 1200L * Math.max(1, WarTicker.rules(server).tickMinutes());
        int elapsed = war(server, "murimcraft:shaolin").elapsedMinutes();
        long last = WarLedger.get(server).state().lastMinuteIndex();

        // Game time 5 ticks past the start of step last + 3 makes the handler owe three steps, so
        // elapsed minutes grow by 3 and the minute index lands on last + 3.
        overworld.setGameTime((last + 3) * per + 5);
        server.tickServer(() -> true);
        assertEquals(elapsed + 3, war(server, "murimcraft:shaolin").elapsedMinutes());
        assertEquals(last + 3, WarLedger.get(server).state().lastMinuteIndex());

        server.tickServer(() -> true); // still inside the same coalesced minute
        overworld.setGameTime(last * per); // time going back never rewinds or reruns
        // Neither the second tick in that step nor the rewind changes the war or the index.
        server.tickServer(() -> true);
        assertEquals(elapsed + 3, war(server, "murimcraft:shaolin").elapsedMinutes());
        assertEquals(last + 3, WarLedger.get(server).state().lastMinuteIndex());
        // Moves game time past the recorded index again before the war is removed.
        overworld.setGameTime((last + 3) * per + 10);
        forget(server, "murimcraft:shaolin");
    }

    @Test
    void aKillBetweenSectsAtWarIsCountedForTheKillerAndOneOutsideAWarIsNot() {
        StartHarness.run("hd_wk1", "murim sect set murimcraft:emei");
        StartHarness.run("hd_wk2", "murim sect set murimcraft:kunlun");
        StartHarness.run("hd_wk3", "murim sect set murimcraft:qingcheng");
        MinecraftServer server = StartHarness.server();
        var killer = StartHarness.player("hd_wk1");
        var neutral = StartHarness.player("hd_wk3");
        // A 1000-point player attack kills the neutral player outright, and the ledger's kill
        // count is keyed by the killer's UUID string.
        neutral.hurtServer(neutral.level(), killer.damageSources().playerAttack(killer), 1000f);
        assertTrue(neutral.isDeadOrDying());
        assertEquals(0, WarLedger.get(server).kills(killer.getStringUUID()), "no war with qingcheng");

        String out = StartHarness.run("hd_wk1",
                "murim war declare murimcraft:emei murimcraft:kunlun small claim_site override");
        assertTrue(out.contains("Declared war-"), out);
        var foe = StartHarness.player("hd_wk2");
        // Once emei and kunlun are at war, the same blow on the kunlun player counts exactly one
        // kill, so the earlier kill was never stored.
        foe.hurtServer(foe.level(), killer.damageSources().playerAttack(killer), 1000f);
        assertEquals(1, WarLedger.get(server).kills(killer.getStringUUID()));
        forget(server, "murimcraft:emei");
    }
}
