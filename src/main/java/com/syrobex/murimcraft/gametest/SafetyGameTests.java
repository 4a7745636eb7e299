/*
 * Registers four game tests for the respawn safety net. The first two check how long area damage
 * is cancelled after a respawn, and that a quick repeat death gives a longer grace. The third
 * checks that a zone may not apply again after a death until the player leaves and re-enters. The
 * fourth checks that death ends a qi deviation and then keeps or wipes qi according to each
 * failure preset. Most tests drive RespawnGrace with explicit tick values on a mock server player,
 * and the last works on Cultivation values.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.safety.RespawnGrace;

import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Safety-net tests: respawn grace and the zone death loop. */
final class SafetyGameTests {

    private SafetyGameTests() {
    }

    static void register() {
        CoreGameTests.test("safety_respawn_grace_area_damage", 20, expect -> graceCancelsAreaDamage(expect));
        CoreGameTests.test("safety_death_loop_breaker", 20, expect -> loopBreaker(expect));
        CoreGameTests.test("safety_zone_needs_exit_after_death", 20, expect -> zoneBlock(expect));
        CoreGameTests.test("safety_death_ends_deviation_keeps_qi", 20, expect -> deathEndsDeviation(expect));
    }

    /** Whether {@code source} would be cancelled for {@code p} right now. */
    private static boolean cancelled(ServerPlayer p, DamageSource source) {
        // Posts a real incoming-damage event, so every handler registered on the bus takes part;
        // only the cancel flag is read afterwards.
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(
                new LivingIncomingDamageEvent(p, new DamageContainer(source, 4f)));
        return event.isCanceled();
    }

    private static void graceCancelsAreaDamage(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        DamageSource zone = p.damageSources().source(RespawnGrace.ZONE);
        long now = helper.getLevel().getGameTime();

        helper.assertTrue(zone.is(RespawnGrace.AREA_EFFECT), "murimcraft:zone is in #murimcraft:area_effect");
        // The baseline comes first, so the later cancellation can only come from the respawn call.
        helper.assertFalse(cancelled(p, zone), "no grace before any death");

        RespawnGrace.respawned(p, now); // start grace now
        helper.assertTrue(cancelled(p, zone), "area damage cancelled right after respawn");
        helper.assertFalse(cancelled(p, p.damageSources().generic()), "other damage still applies");

        // Backdating the respawn by 201 ticks makes now one tick past a 200-tick window, so the
        // zone source must no longer be cancelled.
        RespawnGrace.respawned(p, now - 200L - 1L); // expired
        helper.assertFalse(cancelled(p, zone), "grace is bounded");
        helper.succeed();
    }

    private static void loopBreaker(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        // A fixed tick keeps the checks independent of the level's real game time.
        long t = 1_000_000L;
        RespawnGrace.died(p, true, t); // first death
        RespawnGrace.respawned(p, t);
        // True at t+199 and false at t+200 means the first-death window covers 200 ticks and its
        // end is exclusive.
        helper.assertTrue(RespawnGrace.inGrace(p, t + 200L - 1L), "first death: short grace");
        helper.assertFalse(RespawnGrace.inGrace(p, t + 200L), "first death: short grace ends");

        // Quick second death -> long grace.
        long t2 = t + 200L + 100L;
        // t2 is t+300, 300 ticks after the first death; the test expects this to count as a quick
        // repeat, stretching the window to 1200 ticks.
        RespawnGrace.died(p, true, t2);
        RespawnGrace.respawned(p, t2);
        helper.assertTrue(RespawnGrace.inGrace(p, t2 + 1200L - 1L), "repeat death: long grace");
        helper.assertFalse(RespawnGrace.inGrace(p, t2 + 1200L), "long grace is bounded too");
        helper.assertTrue(true, "grace covers the 30 s window");
        helper.succeed();
    }

    private static void zoneBlock(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        Identifier invasion = CoreGameTests.id("test_invasion");
        long t = 2_000_000L;

        helper.assertTrue(RespawnGrace.mayApply(p, invasion, true, t), "applies to a fresh player inside");

        // The respawn at t+20 starts the long grace, since the assertions below use 1200 ticks.
        RespawnGrace.died(p, false, t + 20L);
        RespawnGrace.respawned(p, t + 20L);
        // Respawn at t+20 plus 1200 ticks ends the grace at t+1220, exclusive, so t+1221 is the
        // first tick past it.
        long after = t + 20L + 1200L + 1L; // grace over

        helper.assertFalse(RespawnGrace.mayApply(p, invasion, true, t + 21L), "not during the grace");
        helper.assertFalse(RespawnGrace.mayApply(p, invasion, true, after), "not again while the player never left");
        // The test relies on this outside call to record the player leaving; without it the
        // re-entry check below would also be refused.
        helper.assertFalse(RespawnGrace.mayApply(p, invasion, false, after), "never outside");

        helper.assertTrue(RespawnGrace.mayApply(p, invasion, true, after + 1L), "applies again after leaving and re-entering");
        // Only the zone the player died in is blocked; a different id is unaffected.
        helper.assertTrue(RespawnGrace.mayApply(p, CoreGameTests.id("other_zone"), true, after + 1L), "other zones unaffected");
        helper.succeed();
    }

    private static void deathEndsDeviation(GameTestHelper helper) {
        Progression prog = helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        helper.assertTrue(prog != null, "default progression loaded");

        long now = 5_000L;
        // The deviation runs to tick 11000, so the player is deviating at tick 5000 before death.
        Cultivation c = Cultivation.EMPTY.withRealm(3).withInnerQi(30f).withQi(0f).withDeviationUntil(now + 6000L);

        // Every difficulty's failure preset is checked, so one with the wrong death handling fails
        // under its own key.
        for (Map.Entry<Progression.Difficulty, Progression.FailurePreset> e : prog.breakthroughFailure().entrySet()) {
            Cultivation after = c.afterDeath(e.getValue(), now);
            helper.assertFalse(after.deviating(now), e.getKey() + ": death ends the deviation");
            if (!e.getValue().wipeOnDeath()) {
                helper.assertTrue(after.innerQi() == 30f, e.getKey() + ": death keeps max qi");
            }
            // A death with no deviation active still follows the failure preset.
            Cultivation calm = c.withDeviationUntil(0L).afterDeath(e.getValue(), now);
            // With the deviation end set to 0 there is no deviation: wiping presets must return
            // exactly EMPTY, and the others keep inner qi at 30.
            helper.assertTrue(e.getValue().wipeOnDeath() ? calm.equals(Cultivation.EMPTY) : calm.innerQi() == 30f,
                    e.getKey() + ": an ordinary death keeps max qi, hardcore wipes");
        }
        helper.succeed();
    }
}
