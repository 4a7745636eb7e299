/*
 * Unit tests of FlareQueue, where the fourth argument of fire is the firing time. Responders in
 * range claim flares oldest first, up to MAX_RESPONDERS per flare, and skip their own. A held
 * claim survives leaving range, and cancel drops a firer's flares together with their claims.
 */
package com.syrobex.murimcraft.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FlareQueueTest {
    private static final UUID FIRER = new UUID(0, 1);
    private static final UUID ENEMY = new UUID(0, 2);

    /**
     * Responder ids, kept apart from FIRER and ENEMY by their high bits.
     */
    private static UUID r(int i) {
        return new UUID(1, i);
    }

    @Test
    void flareBurnsForLifeAndExpiryDropsItsClaims() {
        FlareQueue q = new FlareQueue();
        FlareQueue.Flare f = q.fire(0, 0, 0, 100, FIRER, ENEMY);
        assertTrue(q.claim(r(1), 0, 0, 0, 10, 100).isPresent());
        // Fired at time 100, the flare is still live at 699 and gone at 700, and its claim goes
        // with it.
        assertTrue(q.live(f.id(), 699));
        assertEquals(1, q.responders(f.id()));
        assertFalse(q.live(f.id(), 700));
        assertEquals(0, q.responders(f.id()));
    }

    @Test
    void claimPicksOldestInRangeSkippingOwnAndFullFlares() {
        FlareQueue q = new FlareQueue();
        FlareQueue.Flare own = q.fire(0, 0, 0, 0, r(0), ENEMY);
        FlareQueue.Flare far = q.fire(100, 0, 0, 1, FIRER, ENEMY);
        FlareQueue.Flare newer = q.fire(3, 4, 0, 5, FIRER, ENEMY);
        FlareQueue.Flare older = q.fire(0, 0, 5, 2, FIRER, ENEMY);
        // older, fired at time 2, and newer, fired at time 5, both lie exactly 5 away on the range
        // edge. far is out of range and own belongs to r(0), so older wins.
        assertEquals(Optional.of(older), q.claim(r(0), 0, 0, 0, 5, 10));
        q.cancel(r(0));
        // cancel(r(0)) removed r(0)'s own flare but left its claim on older. These
        // MAX_RESPONDERS-1 claims therefore fill older, and r(99) gets newer.
        for (int i = 1; i < FlareQueue.MAX_RESPONDERS; i++) assertEquals(Optional.of(older), q.claim(r(i), 0, 0, 0, 5, 10));
        assertEquals(Optional.of(newer), q.claim(r(99), 0, 0, 0, 5, 10));
        // FIRER fired both remaining flares in range, so nothing is left for it to claim.
        assertEquals(Optional.empty(), q.claim(FIRER, 0, 0, 0, 5, 10));
        assertEquals(0, q.responders(far.id()));
        assertEquals(FlareQueue.MAX_RESPONDERS, q.responders(older.id()));
    }

    @Test
    void heldClaimIsKeptOutOfRangeButDroppedWhenRefused() {
        FlareQueue q = new FlareQueue();
        FlareQueue.Flare a = q.fire(0, 0, 0, 0, FIRER, ENEMY);
        FlareQueue.Flare b = q.fire(1, 0, 0, 1, FIRER, ENEMY);
        assertEquals(Optional.of(a), q.claim(r(1), 0, 0, 0, 5, 10));
        assertEquals(Optional.of(a), q.claim(r(1), 500, 0, 0, 5, 10));
        // Refusing a moves the claim to b and leaves a with no responders.
        assertEquals(Optional.of(b), q.claim(r(1), 0, 0, 0, 5, 10, id -> id == a.id()));
        assertEquals(0, q.responders(a.id()));
        assertEquals(Optional.empty(), q.claim(r(1), 500, 0, 0, 5, 10, id -> id == b.id()));
        assertEquals(0, q.responders(b.id()));
    }

    @Test
    void cancelRemovesFirersFlaresAndTheirClaims() {
        FlareQueue q = new FlareQueue();
        FlareQueue.Flare f = q.fire(0, 0, 0, 0, FIRER, ENEMY);
        q.fire(0, 0, 0, 0, ENEMY, FIRER);
        q.claim(r(1), 0, 0, 0, 5, 0);
        q.cancel(FIRER);
        assertEquals(1, q.flares().size());
        assertEquals(0, q.responders(f.id()));
    }
}
