package com.syrobex.murimcraft.realm.quest;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** An operator starts a quest by a template that is no town errand, at the nearest holding offering its type. */
class QuestStartJobTest {
    @Test
    void startingTheSeekPathTemplateStartsItAtTheNearestHolding() {
        // seek_path is no town errand, so it is started by its template. It becomes quest 1, whose
        // stages list its gate stage.
        String out = run("qs1", "murim quest start qs1 murimcraft:seek_path");
        assertTrue(out.contains("[to qs1] murimcraft.quest.op.done"), out);
        out = run("qs1", "murim quest stages 1");
        assertTrue(out.contains(", murimcraft:seek_path]") && out.contains("murimcraft.quest.t.seek_path.stage.gate"), out);
    }
}
