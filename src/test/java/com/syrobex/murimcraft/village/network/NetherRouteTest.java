/*
 * Covers the nether route planner as pure functions. It tests leg costs in ticks, how cargo is
 * classed, whether a trip goes through the Nether, how elapsed ticks advance along legs, and how
 * supply carts deposit into a granary or lose their load. Itineraries, progress and stock steps
 * are values, so each step returns a new state, or the same one when nothing changes.
 */
package com.syrobex.murimcraft.village.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.village.network.NetherRoute.Cargo;
import com.syrobex.murimcraft.village.network.NetherRoute.Leg;
import com.syrobex.murimcraft.village.network.NetherRoute.LegKind;
import com.syrobex.murimcraft.village.network.NetherRoute.Progress;
import com.syrobex.murimcraft.village.network.NetherRoute.StockStep;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NetherRouteTest {

    @Test
    void legsCostRoundedUpTicksAndPortalsAFixedCrossing() {
        // An overworld leg of 100 costs 1250 ticks, 12.5 a block; a nether leg of 1 costs 13,
        // rounding 12.5 up.
        assertEquals(1250, new Leg(LegKind.OVERWORLD, 100).ticks());
        assertEquals(13, new Leg(LegKind.NETHER, 1).ticks());
        // A negative length costs nothing, and a portal leg costs PORTAL_TICKS whatever its
        // length.
        assertEquals(0, new Leg(LegKind.OVERWORLD, -5).ticks());
        assertEquals(NetherRoute.PORTAL_TICKS, new Leg(LegKind.PORTAL, 500).ticks());
        // The values fit dividing by eight and rounding up: 17 gives 3, 1 gives 1, 0 gives 0.
        assertEquals(3, NetherRoute.shortcut(17));
        assertEquals(1, NetherRoute.shortcut(1));
        assertEquals(0, NetherRoute.shortcut(0));
    }

    @Test
    void cargoIsValuableOnAnyValuableEntryAndSupplyOnlyWhenAllFood() {
        // Any valuable entry makes the load VALUABLE; only all-food loads, including un-namespaced
        // "wheat", are SUPPLY, and an empty map is ORDINARY.
        assertEquals(Cargo.VALUABLE, NetherRoute.classify(Map.of("minecraft:bread", 5, "murimcraft:sword_manual", 1)));
        assertEquals(Cargo.SUPPLY, NetherRoute.classify(Map.of("minecraft:bread", 5, "wheat", 3)));
        assertEquals(Cargo.ORDINARY, NetherRoute.classify(Map.of("minecraft:bread", 5, "minecraft:cobblestone", 3)));
        assertEquals(Cargo.ORDINARY, NetherRoute.classify(Map.of()));
        Map<String, Integer> zero = new HashMap<>();
        zero.put("murimcraft:spirit_stone", 0);
        zero.put("bread", 2);
        // An entry with a count of 0 is ignored, so the zero spirit stones leave bread alone and
        // the load counts as SUPPLY.
        assertEquals(Cargo.SUPPLY, NetherRoute.classify(zero));
        // A robbed valuable load adds 4 scrap; a supply load adds none.
        assertEquals(4, NetherRoute.robberyBonusScrap(Cargo.VALUABLE));
        assertEquals(0, NetherRoute.robberyBonusScrap(Cargo.SUPPLY));
    }

    @Test
    void supplyAlwaysTakesTheNetherAndValuablesOnlyWhenItIsFaster() {
        // Supply goes through the Nether even on a 0-distance trip, and its final leg is one
        // nether block.
        NetherRoute.Itinerary supply = NetherRoute.choose(0, 10, 10, Cargo.SUPPLY);
        assertTrue(supply.nether());
        assertEquals(new Leg(LegKind.NETHER, 1), supply.legs().getLast());
        NetherRoute.Itinerary valuable = NetherRoute.choose(1000, 100, 100, Cargo.VALUABLE);
        assertTrue(valuable.nether());
        // At distance 1000 with approaches of 100, the nether leg is 100 blocks; the total of 3910
        // is 2500 for the approaches, 1250 for the nether leg and 160 for the crossings.
        assertEquals(3910, valuable.ticks());
        assertEquals(new Leg(LegKind.NETHER, 100), valuable.legs().get(2));
        assertFalse(NetherRoute.choose(1000, 100, 100, Cargo.ORDINARY).nether());
        // The ordinary route stays overworld at 1000 × 12.5 = 12500 ticks.
        assertEquals(12500, NetherRoute.choose(1000, 100, 100, Cargo.ORDINARY).ticks());
        // approaches that cover the way leave nothing to shorten; a short gap is slower through portals
        assertFalse(NetherRoute.choose(200, 100, 100, Cargo.VALUABLE).nether());
        assertFalse(NetherRoute.choose(205, 100, 100, Cargo.VALUABLE).nether());
        assertTrue(NetherRoute.choose(220, 100, 100, Cargo.VALUABLE).nether());
    }

    @Test
    void advanceCarriesLeftoverTicksAcrossLegsAndSkipsEmptyOnes() {
        List<Leg> path = List.of(new Leg(LegKind.OVERWORLD, 100), new Leg(LegKind.OVERWORLD, 0), new Leg(LegKind.PORTAL, 0));
        // The legs cost 1250, 0 and PORTAL_TICKS; 1200 + 100 passes the first leg by 50, skips the
        // empty second leg and lands 50 into the portal.
        assertEquals(new Progress(2, 50, false), NetherRoute.advance(path, new Progress(0, 1200, false), 100));
        assertEquals(new Progress(0, 10, false), NetherRoute.advance(path, Progress.START, 10));
        // Advancing far past the end stops at index 3, the path's size, with done set.
        assertEquals(new Progress(3, 0, true), NetherRoute.advance(path, Progress.START, 99_999));
        // Even with zero ticks the empty leg at index 1 is skipped onto index 2.
        assertEquals(new Progress(2, 0, false), NetherRoute.advance(path, new Progress(1, 0, false), 0));
        assertTrue(NetherRoute.advance(List.of(), Progress.START, 1).done());
        // A negative index and negative elapsed ticks are treated as the start.
        assertEquals(new Progress(0, 5, false), NetherRoute.advance(path, new Progress(-3, -9, false), 5));
    }

    @Test
    void supplyCartsDepositOnArrivalOnceAndLoseTheirLoadWhenRobbed() {
        List<Leg> path = List.of(new Leg(LegKind.NETHER, 1));
        // The first map is the cart's load and the second is the granary's stock.
        StockStep start = new StockStep(Progress.START, Map.of("bread", 4), Map.of("bread", 10, "wheat", 1), false);
        // Five ticks fall short of the 13-tick nether leg, so the load stays aboard.
        StockStep midway = NetherRoute.stepSupply(path, start, 5);
        assertFalse(midway.deposited());
        assertEquals(Map.of("bread", 4), midway.cargo());
        StockStep there = NetherRoute.stepSupply(path, midway, 100);
        assertTrue(there.deposited());
        // On arrival the load is added into the granary per key (10 + 4 bread), the untouched
        // wheat stays, and the cart is emptied.
        assertEquals(Map.of("bread", 14, "wheat", 1), there.granary());
        assertEquals(Map.of(), there.cargo());
        // Once deposited the same instance comes back, so a cart never deposits twice.
        assertSame(there, NetherRoute.stepSupply(path, there, 100));
        // Robbing ends the trip with no deposit and no load, so later steps leave the granary at
        // its starting stock.
        StockStep robbed = NetherRoute.rob(midway);
        assertTrue(robbed.progress().done());
        assertFalse(robbed.deposited());
        assertEquals(Map.of(), robbed.cargo());
        assertEquals(start.granary(), NetherRoute.stepSupply(path, robbed, 100).granary());
        // Only these three outcomes are pinned: both flags set with 10 and 10 gives true, clearing
        // the second flag gives false, and 9 against 10 gives false.
        assertTrue(NetherRoute.materialize(true, true, 10, 10));
        assertFalse(NetherRoute.materialize(true, false, 10, 0));
        assertFalse(NetherRoute.materialize(true, true, 9, 10));
    }
}
