/*
 * Exercises Standing, a per-faction standing map whose constructor clamps and drops entries, whose
 * static step moves a value toward a cap, and whose apply spreads a deed's change through faction
 * relations. FACTIONS is shared by the deed and attitude tests: orthodox and cult each define a
 * slay_demon deed and weigh each other at -0.5, while ghost appears only as an orthodox relation
 * and has no Faction row of its own.
 */
package com.syrobex.murimcraft.faction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.data.Faction;
import com.syrobex.murimcraft.faction.Standing.Attitude;
import com.syrobex.murimcraft.faction.Standing.Tier;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class StandingTest {
    private static final Identifier ORTHO = Identifier.fromNamespaceAndPath("murimcraft", "orthodox");
    private static final Identifier CULT = Identifier.fromNamespaceAndPath("murimcraft", "cult");
    private static final Identifier GHOST = Identifier.fromNamespaceAndPath("murimcraft", "ghost");
    /**
     * Each Faction carries relation weights keyed by faction id and deeds keyed by name; the tests
     * treat a Deed's first number as the change and its second as the cap on it.
     */
    private static final Map<Identifier, Faction> FACTIONS = Map.of(
            ORTHO, new Faction(List.of(), 0, Map.of(CULT, -0.5f, ORTHO, 1f, GHOST, 1f),
                    Map.of("slay_demon", new Faction.Deed(50, 500))),
            CULT, new Faction(List.of(), 0, Map.of(ORTHO, -0.5f),
                    Map.of("slay_demon", new Faction.Deed(-100, 1000))));

    @Test
    void valuesClampDropZerosAndTiersHaveInclusiveLowerEdges() {
        // 5000 comes back as 1000, and the zero cult entry is dropped from values rather than
        // kept.
        Standing s = new Standing(Map.of(ORTHO, 5000, CULT, 0));
        assertEquals(1000, s.get(ORTHO));
        assertEquals(Map.of(ORTHO, 1000), s.values());
        // -100 lands in DISTRUSTED while -99 stays NEUTRAL, so each tier owns its lower edge.
        assertEquals(Tier.DISTRUSTED, Tier.of(-100));
        assertEquals(Tier.NEUTRAL, Tier.of(-99));
        assertEquals(Tier.KNOWN, Tier.of(100));
        assertEquals(Tier.NEMESIS, Tier.of(-5000));
        assertEquals(Tier.REVERED, s.tier(ORTHO));
    }

    @Test
    void stepLiftsToCapWithoutLoweringAndFallsToNegativeCapWithoutRaising() {
        // 480 + 50 stops at the cap of 500, and 700, already above it, is not pulled down; the
        // negative cases mirror this, and a zero change leaves 3 as it is.
        assertEquals(500, Standing.step(480, 50, 500));
        assertEquals(700, Standing.step(700, 50, 500));
        assertEquals(-500, Standing.step(-480, -50, 500));
        assertEquals(-700, Standing.step(-700, -50, 500));
        assertEquals(3, Standing.step(3, 0, 500));
    }

    @Test
    void deedMovesDefiningFactionsThenSpreadsTheRealChangeByRelation() {
        Standing s = Standing.EMPTY.with(ORTHO, 480).apply(FACTIONS, "slay_demon", null);
        // orthodox +20 (cap 500), cult -100; orthodox's +20 spreads -10 to cult, and cult's -100 would spread
        // +50 to orthodox, but the spread cap of 250 never lifts a value already above it
        assertEquals(500, s.get(ORTHO));
        assertEquals(-110, s.get(CULT));
        // With cult as the target only cult's deed runs: cult falls by 100, and that -100 spreads
        // at the -0.5 relation to lift orthodox by 50.
        Standing targeted = Standing.EMPTY.apply(FACTIONS, "slay_demon", CULT);
        assertEquals(-100, targeted.get(CULT));
        assertEquals(50, targeted.get(ORTHO));
        // An unknown deed name returns a standing equal to EMPTY.
        assertEquals(Standing.EMPTY, Standing.EMPTY.apply(FACTIONS, "unknown", null));
    }

    @Test
    void affiliationAndAttitude() {
        // With no affiliation given, orthodox at 400 wins over cult at 350; an affiliation passed
        // in is returned as is, and 299 alone yields none.
        Standing s = new Standing(Map.of(ORTHO, 400, CULT, 350));
        assertEquals(Optional.of(ORTHO), s.affiliation(Optional.empty()));
        assertEquals(Optional.of(CULT), s.affiliation(Optional.of(CULT)));
        assertEquals(Optional.empty(), new Standing(Map.of(ORTHO, 299)).affiliation(Optional.empty()));
        Standing p = new Standing(Map.of(CULT, -600, GHOST, -200, ORTHO, 50));
        // The attitude also depends on the affiliation passed: orthodox at 50 is FRIENDLY to
        // orthodox, WARY to cult, which weighs orthodox at -0.5, and NEUTRAL with no affiliation,
        // while cult at -600 is HOSTILE.
        assertEquals(Attitude.HOSTILE, p.attitude(CULT, FACTIONS, Optional.empty()));
        assertEquals(Attitude.WARY, p.attitude(GHOST, FACTIONS, Optional.of(GHOST)));
        assertEquals(Attitude.FRIENDLY, p.attitude(ORTHO, FACTIONS, Optional.of(ORTHO)));
        assertEquals(Attitude.WARY, p.attitude(ORTHO, FACTIONS, Optional.of(CULT)));
        assertEquals(Attitude.NEUTRAL, p.attitude(ORTHO, FACTIONS, Optional.empty()));
    }
}
