/*
 * Checks the allow list for structure lint hits. Each line holds a file glob, a rule or *, an
 * optional x,y,z cell and a reason after #. allows matches a single hit, filter drops the allowed
 * hits from a list, and glob does the path matching.
 */
package com.syrobex.murimcraft.architecture.lint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class LintAllowTest {

    /**
     * Feeds the text in as UTF-8 bytes, the stream form that parse reads.
     */
    private static LintAllow parse(String text) throws IOException {
        return LintAllow.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void entriesMatchByGlobRuleAndOptionalPosition() throws IOException {
        LintAllow a = parse("""
                # comment

                data/murimcraft/structure/city/*.nbt floating # hangs on purpose
                data/murimcraft/structure/tomb.nbt * 1,2,3 # one odd cell
                """);
        StructureLint.Hit floating = new StructureLint.Hit("floating", 9, 9, 9, "");
        assertTrue(a.allows("data/murimcraft/structure/city/gate.nbt", floating));
        // The city entry allows only the floating rule.
        assertFalse(a.allows("data/murimcraft/structure/city/gate.nbt", new StructureLint.Hit("gravity", 9, 9, 9, "")));
        assertFalse(a.allows("data/murimcraft/structure/village/gate.nbt", floating));
        // The tomb entry allows any rule, but only at cell 1,2,3, so one step off at 1,2,4 is not
        // allowed.
        assertTrue(a.allows("data/murimcraft/structure/tomb.nbt", new StructureLint.Hit("gravity", 1, 2, 3, "")));
        assertFalse(a.allows("data/murimcraft/structure/tomb.nbt", new StructureLint.Hit("gravity", 1, 2, 4, "")));
        // Of the two tomb hits only the gravity hit at 1,2,3 is allowed, so filter keeps just the
        // floating one.
        assertEquals(1, a.filter("data/murimcraft/structure/tomb.nbt",
                List.of(floating, new StructureLint.Hit("gravity", 1, 2, 3, ""))).size());
        assertTrue(LintAllow.glob("a.b*", "a.bcd"));
        // A dot in a pattern is literal and matches only a dot.
        assertFalse(LintAllow.glob("a.b", "axb"));
    }

    @Test
    void anEntryWithoutAReasonIsRejected() {
        // A line with no # reason is refused outright with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parse("some/path floating\n"));
    }
}
