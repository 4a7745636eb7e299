/*
 * Tests the report shown to a ruler after time away. kind sorts a news phrase into a line kind.
 * Phrases already covered by snapshot changes give an empty string, and routine ones give null.
 * build compares two realm snapshots and adds war notes, battle counts and the sect's later news.
 * It then orders the lines by kind and folds overflow and routine news into one count line at the
 * end.
 */
package com.syrobex.murimcraft.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrobex.murimcraft.realm.AbsenceSummary.Battles;
import com.syrobex.murimcraft.realm.AbsenceSummary.Heard;
import com.syrobex.murimcraft.realm.AbsenceSummary.Line;
import com.syrobex.murimcraft.realm.AbsenceSummary.Place;
import com.syrobex.murimcraft.realm.AbsenceSummary.Snapshot;
import com.syrobex.murimcraft.realm.AbsenceSummary.Summary;
import com.syrobex.murimcraft.realm.AbsenceSummary.WarNote;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class AbsenceSummaryTest {
    private static final Place FORT = new Place("f", "Iron Fort", 1, 2);
    private static final Place TOWN = new Place("t", "Red Town", 3, 4);

    private static Snapshot snap(long day, long seq, long taels, List<Place> holdings, List<String> wars,
            List<Place> rebels, long tribute) {
        // The other snapshot fields, and the sect id cult, are the same in every test. Only day,
        // sequence, taels, holdings, wars, rebels and tribute vary.
        return new Snapshot(day, seq, 0, "cult", taels, 0, 10, 50, holdings, wars, rebels, tribute);
    }

    @Test
    void newsKindsByPhraseWithCoveredChangesEmptyAndRoutineNull() {
        // Captures and tribute give empty kinds because the snapshot comparison already reports
        // them. Matching ignores case, as the capitals in CAUGHT A SPY show.
        assertEquals("", AbsenceSummary.kind("Red Town now answers to the Cult"));
        assertEquals("", AbsenceSummary.kind("They paid the Cult its tribute"));
        assertEquals(AbsenceSummary.SPY, AbsenceSummary.kind("Guards CAUGHT A SPY"));
        assertEquals(AbsenceSummary.BATTLE, AbsenceSummary.kind("The host deserted"));
        assertEquals(AbsenceSummary.PEACE, AbsenceSummary.kind("Wudang asks for peace"));
        assertEquals(AbsenceSummary.VASSAL, AbsenceSummary.kind("The clan swore its fealty"));
        assertEquals(AbsenceSummary.EVENT, AbsenceSummary.kind("A caravan was raided"));
        assertEquals(AbsenceSummary.COUNCIL, AbsenceSummary.kind("The elders met"));
        assertNull(AbsenceSummary.kind("It rained"));
    }

    @Test
    void summaryComparesSnapshotsOrdersLinesByKindAndCountsRoutineNews() {
        Snapshot before = snap(10, 5, 1000, List.of(FORT), List.of("w1"), List.of(TOWN), 500);
        Snapshot now = snap(13, 9, 4000, List.of(TOWN), List.of(), List.of(), 200);
        // Only news after the earlier sequence 5 that names cult counts. Entry 4 is too old, 7
        // belongs to another sect, 6 is routine and becomes the one lesser entry, and 8 is a spy
        // line.
        List<Heard> heard = List.of(new Heard(4, 0, List.of("cult"), "The elders met", 0, 0),
                new Heard(6, 0, List.of("cult"), "It rained", 0, 0),
                new Heard(7, 0, List.of("wudang"), "The elders met", 0, 0),
                new Heard(8, 0, List.of("cult"), "Guards caught a spy", 5, 5));
        Summary s = AbsenceSummary.build(before, now,
                List.of(new WarNote("w1", "Wudang", true, "a truce"), new WarNote("w2", "Emei", false, "")),
                new Battles(1, 3, 7), heard);
        // From day 10 to day 13 is 3 days, and taels rose by 4000 - 1000 = 3000. Tribute fell from
        // 500 to 200 and shows as 0.
        assertEquals(3, s.days());
        assertEquals(3000, s.taelsMilli());
        assertEquals(0, s.tributeMilli());
        // w2 is a new war, so Emei's declaration leads, and w1 ended in a truce. Then come the
        // lost fort, the gained town, one clash and the rebel town regained under VASSAL, followed
        // by the spy and the count line.
        assertEquals(List.of(AbsenceSummary.WAR, AbsenceSummary.PEACE, AbsenceSummary.LOSS, AbsenceSummary.GAIN,
                AbsenceSummary.BATTLE, AbsenceSummary.VASSAL, AbsenceSummary.SPY, AbsenceSummary.NOTE),
                s.lines().stream().map(Line::kind).toList());
        assertEquals("The Emei declared war on us.", s.lines().get(0).text());
        assertEquals("1 clash in the field: we lost 3 men, the enemy 7.", s.lines().get(4).text());
        assertEquals("Red Town is ours again.", s.lines().get(5).text());
        assertEquals("1 lesser entry in the books.", s.lines().get(7).text());
    }

    @Test
    void overflowingLinesFoldIntoTheCountLine() {
        List<Place> gained = new ArrayList<>();
        for (int i = 0; i < 15; i++) gained.add(new Place("p" + i, "P" + i, 0, 0));
        Summary s = AbsenceSummary.build(snap(0, 0, 0, List.of(), List.of(), List.of(), 0),
                snap(1, 0, 0, gained, List.of(), List.of(), 0), List.of(), Battles.NONE, List.of());
        assertEquals(AbsenceSummary.MAX_LINES, s.lines().size());
        // Fifteen gains overflow MAX_LINES of 12: eleven are shown, and the last line counts the
        // four folded ones.
        assertEquals("4 lesser entries in the books.", s.lines().get(11).text());
    }
}
