/*
 * Tests BrewEvents, which plans timed events over a brew's phases from the elements present, a
 * count and a seed. It ticks the events against a FurnaceModel, takes player responses and reports
 * potency and purity bonuses. The element helpers for overcoming, clash, harmony and yin are
 * checked first. burn() then plays a whole three-phase schedule at a fixed heat so catches and
 * overheat can be compared. snapshot and restore round-trip the event states.
 */
package com.syrobex.murimcraft.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.alchemy.BrewEvents.Kind;
import com.syrobex.murimcraft.alchemy.BrewEvents.Response;
import com.syrobex.murimcraft.data.ElementTable.Element;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class BrewEventsTest {
    private static final AlchemyRules.Events R = new AlchemyRules.Events(3f, 4f, 2, 10f, 3f, 1.3f, 0.6f,
            15f, 2f, 3f, 2f, 0.5f, 1f);
    /**
     * Three phases with the same 50–60 band; the middle one lasts 20 seconds.
     */
    private static final List<FurnaceBrew.Phase> PHASES = List.of(new FurnaceBrew.Phase(50, 60, 10f),
            new FurnaceBrew.Phase(50, 60, 20f), new FurnaceBrew.Phase(50, 60, 10f));

    @Test
    void elementRelationsAndYinBalance() {
        // Wood overcomes earth and water overcomes fire, but wood does not overcome fire. A set
        // clashes when one member overcomes another.
        assertTrue(BrewEvents.overcomes(Element.WOOD, Element.EARTH));
        assertTrue(BrewEvents.overcomes(Element.WATER, Element.FIRE));
        assertFalse(BrewEvents.overcomes(Element.WOOD, Element.FIRE));
        assertTrue(BrewEvents.clash(Set.of(Element.WOOD, Element.EARTH)));
        assertFalse(BrewEvents.clash(Set.of(Element.WOOD, Element.FIRE)));
        // Metal, water and wood are in harmony; wood, fire and metal are not.
        assertTrue(BrewEvents.harmony(Set.of(Element.METAL, Element.WATER, Element.WOOD)));
        assertFalse(BrewEvents.harmony(Set.of(Element.WOOD, Element.FIRE, Element.METAL)));
        // Four elements including water and metal count as yin; water with fire alone does not.
        assertTrue(BrewEvents.yin(List.of(Element.WATER, Element.METAL, Element.FIRE, Element.EARTH)));
        assertFalse(BrewEvents.yin(List.of(Element.WATER, Element.FIRE)));
    }

    @Test
    void planPutsEssenceBeforeClashInTheSecondPhaseAndCondenseAtTheEnd() {
        // Wood and earth clash. With a count of 3 the plan is essence, clash, condense.
        BrewEvents b = BrewEvents.plan(R, PHASES, Set.of(Element.WOOD, Element.EARTH), 3, false, 9L);
        List<BrewEvents.Event> e = b.events();
        assertEquals(List.of(Kind.ESSENCE, Kind.CLASH, Kind.CONDENSE), e.stream().map(x -> x.kind).toList());
        // The clash starts at least 3.25 s after the essence and, lasting 2 s, ends inside the
        // 20-second middle phase.
        assertTrue(e.get(1).at >= e.get(0).at + 3.25f);
        assertTrue(e.get(1).at + 2f <= 20f);
        assertEquals(2, e.get(2).phase);
        // Condense sits in phase index 2 at second 7.
        assertEquals(7f, e.get(2).at);
        // With a count of 1, wood, fire and earth give no essence. They still report harmony and a
        // drift of 0.5.
        BrewEvents plain = BrewEvents.plan(R, PHASES, Set.of(Element.WOOD, Element.FIRE, Element.EARTH), 1, false, 9L);
        assertEquals(List.of(Kind.CLASH, Kind.CONDENSE), plain.events().stream().map(x -> x.kind).toList());
        assertTrue(plain.harmony());
        assertEquals(0.5f, plain.drift());
    }

    /** Runs the burn's three phases, holding the heat in the raised band and answering as told. */
    private static FurnaceModel burn(BrewEvents b, Response atClash, Response atCondense) {
        // Each burn uses a fresh model and samples every 0.25 s at 65, above the 50–60 band. A
        // response is given only on the tick where an event starts.
        FurnaceModel m = new FurnaceModel();
        for (int phase = 0; phase < 3; phase++) {
            for (float t = 0; t < PHASES.get(phase).seconds(); t += 0.25f) {
                Kind started = b.tick(phase, t, 65f, 50f, 60f, m);
                // Responding to a started clash reports CLASH as the event answered.
                if (started == Kind.CLASH && atClash != null) assertEquals(Kind.CLASH, b.respond(atClash));
                if (started == Kind.CONDENSE && atCondense != null) b.respond(atCondense);
            }
        }
        // finish is called once after the last phase, before results are read.
        b.finish(m);
        return m;
    }

    @Test
    void essenceIsCaughtByHeatUnansweredClashOverheatsAndCondenseWantsVentOnlyWhenYin() {
        BrewEvents b = BrewEvents.plan(R, PHASES, Set.of(Element.WOOD, Element.EARTH), 3, false, 9L);
        // Leaving the clash unanswered leaves overheat at 2. Essence is caught with no response,
        // by heat alone, and FAN catches condense.
        FurnaceModel m = burn(b, null, Response.FAN);
        assertEquals(2f, m.overheat);
        assertTrue(b.caught(Kind.ESSENCE));
        assertFalse(b.caught(Kind.CLASH));
        assertTrue(b.caught(Kind.CONDENSE));
        // The two catches give main potency 1.3 and a purity bonus of 4.
        assertEquals(1.3f, b.mainPotency());
        assertEquals(4f, b.purityBonus());

        // Planned as yin, venting the clash keeps overheat at 0. FAN no longer catches condense,
        // so the purity bonus is 3 and no event stays active.
        BrewEvents yin = BrewEvents.plan(R, PHASES, Set.of(Element.WOOD, Element.EARTH), 3, true, 9L);
        FurnaceModel calm = burn(yin, Response.VENT, Response.FAN);
        assertEquals(0f, calm.overheat);
        assertFalse(yin.caught(Kind.CONDENSE));
        assertEquals(3f, yin.purityBonus());
        assertNull(yin.active());
    }

    @Test
    void restoredScheduleKeepsEventStates() {
        BrewEvents b = BrewEvents.plan(R, PHASES, Set.of(Element.WOOD, Element.EARTH), 3, false, 9L);
        burn(b, null, Response.FAN);
        // A schedule restored from the snapshot keeps the caught condense and the same purity
        // bonus.
        BrewEvents back = BrewEvents.restore(R, b.snapshot());
        assertTrue(back.caught(Kind.CONDENSE));
        assertEquals(b.purityBonus(), back.purityBonus());
        // nineTurns over four equal phases yields essence, clash, condense, essence and reports no
        // harmony.
        BrewEvents nine = BrewEvents.nineTurns(R, List.of(PHASES.get(0), PHASES.get(0), PHASES.get(0), PHASES.get(0)), false, 1L);
        assertEquals(List.of(Kind.ESSENCE, Kind.CLASH, Kind.CONDENSE, Kind.ESSENCE), nine.events().stream().map(x -> x.kind).toList());
        assertFalse(nine.harmony());
    }
}
