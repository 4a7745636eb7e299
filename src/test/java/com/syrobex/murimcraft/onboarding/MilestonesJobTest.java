/*
 * Checks on a live harness server that raising a player's realm earns the matching onboarding
 * advancement within a few ticks, and does not earn the next realm's.
 */
package com.syrobex.murimcraft.onboarding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class MilestonesJobTest {
    /**
     * An advancement that is not loaded counts as not done, so a wrong id fails the assertion
     * instead of throwing.
     */
    private static boolean done(ServerPlayer p, String step) {
        var a = p.level().getServer().getAdvancements().get(Identifier.fromNamespaceAndPath("murimcraft", "onboarding/" + step));
        return a != null && p.getAdvancements().getOrStartProgress(a).isDone();
    }

    @Test
    void reachingARealmAwardsItsMilestoneOnTheNextTicks() {
        ServerPlayer p = StartHarness.player("ob_realm");
        MurimAttachments.update(p, c -> c.withRealm(1));
        // The milestone is awarded on the ticks after the realm changes, so the server is ticked
        // four times before checking.
        for (int i = 0; i < 4; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertTrue(done(p, "realm_1"));
        assertFalse(done(p, "realm_2"));
    }
}
