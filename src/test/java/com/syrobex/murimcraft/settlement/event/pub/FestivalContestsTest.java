/*
 * Exercises how FestivalContests and PublicEvents read a festival EventState's string notes and
 * integer counters. The ARCH note carries the archery line and targets and changes the far
 * distance. The LAN note lists lantern positions. The RUN note names the running contest and its
 * runner. The WINDOW and CLOSED counters decide whether entries are open. Per-player points live
 * in counters keyed by POINTS plus a UUID. Each test builds its own state and writes raw notes and
 * counters directly.
 */
package com.syrobex.murimcraft.settlement.event.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementSite;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class FestivalContestsTest {

    /**
     * Each call returns a new town-kind state at the origin with empty notes and counters, so one
     * test's edits cannot reach another.
     */
    private static EventState state() {
        SettlementSite site = new SettlementSite(Identifier.fromNamespaceAndPath("minecraft", "overworld"),
                new BlockPos(0, 64, 0), SettlementKind.TOWN, 48, "town");
        return new EventState(new UUID(1, 1), Identifier.fromNamespaceAndPath("murimcraft", "festival"), site, 7L);
    }

    @Test
    void theArcheryNotesGiveTheLineItsTargetsAndTheFarDistance() {
        EventState s = state();
        // With no ARCH note, the far distance is 24 and archery does not count as laid.
        assertEquals(24, FestivalContests.far(s));
        assertFalse(FestivalContests.laid(s, ContestRules.Contest.ARCHERY));
        // The first ';' entry is the line, with five numbers. Later entries are x,y,z targets. The
        // unparsable "bad" entry is skipped, leaving two targets. Once laid, the far distance
        // becomes 22.
        s.notes.put(FestivalContests.ARCH, "0,64,0,1,0;5,64,0;bad;20,64,10");
        assertTrue(FestivalContests.laid(s, ContestRules.Contest.ARCHERY));
        assertEquals(List.of(new BlockPos(5, 64, 0), new BlockPos(20, 64, 10)), FestivalContests.targets(s));
        assertEquals(22, FestivalContests.far(s));
        s.notes.put(FestivalContests.LAN, "1,2,3;4,5,6");
        assertEquals(2, FestivalContests.lanterns(s).size());
        // A line entry with only two numbers makes line() null, and the far distance goes back to
        // 24.
        s.notes.put(FestivalContests.ARCH, "0,64;5,64,0");
        assertNull(FestivalContests.line(s));
        assertEquals(24, FestivalContests.far(s));
    }

    @Test
    void theRunNoteNamesTheContestAndItsRunnerAndTheWindowOpensUntilClosed() {
        EventState s = state();
        UUID p = new UUID(5, 6);
        assertNull(FestivalContests.running(s));
        // The RUN note has the form "CONTEST:uuid". Without the runner part, running() reads null.
        s.notes.put(FestivalContests.RUN, "LANTERNS:" + p);
        assertEquals(ContestRules.Contest.LANTERNS, FestivalContests.running(s));
        assertEquals(p, FestivalContests.runner(s));
        s.notes.put(FestivalContests.RUN, "LANTERNS");
        assertNull(FestivalContests.running(s));
        // Entries stay closed until a WINDOW counter exists, and a CLOSED counter shuts them
        // again.
        assertFalse(FestivalContests.open(s));
        s.counters.put(FestivalContests.WINDOW, 10);
        assertTrue(FestivalContests.open(s));
        s.counters.put(FestivalContests.CLOSED, 1);
        assertFalse(FestivalContests.open(s));
    }

    @Test
    void pointsAreReadFromParticipantCountersSkippingMalformedKeys() {
        EventState s = state();
        UUID p = new UUID(9, 9);
        // Only keys whose POINTS suffix parses as a UUID are read. "nobody" is skipped and the
        // unrelated "pub.tick" is ignored. A player with no key reads 0.
        s.counters.put(PublicEvents.POINTS + p, 12);
        s.counters.put(PublicEvents.POINTS + "nobody", 3);
        s.counters.put("pub.tick", 40);
        assertEquals(Map.of(p, 12), PublicEvents.points(s));
        assertEquals(12, PublicEvents.points(s, p));
        assertEquals(0, PublicEvents.points(s, new UUID(0, 0)));
    }
}
