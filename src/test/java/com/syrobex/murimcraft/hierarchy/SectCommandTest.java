package com.syrobex.murimcraft.hierarchy;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SectCommandTest {
    @Test
    void ladderRefusesANonMemberAndLeaveWarnsThenRefusesANonMember() {
        assertTrue(run("Se1", "murim sect").contains("[to Se1] murimcraft.sect.refuse.not_member"));
        assertTrue(run("Se1", "murim sect leave").contains("[to Se1] murimcraft.sect.leave.warn"));
        assertTrue(run("Se1", "murim sect leave confirm").contains("[to Se1] murimcraft.sect.leave.no_sect"));
    }

    @Test
    void aMemberSeesTheLadderAndLeaveConfirmDropsTheSect() {
        run("Se2", "murim sect set murimcraft:mount_hua");
        String out = run("Se2", "murim sect");
        assertTrue(out.contains("[to Se2] murimcraft.sect.ladder.you["), out);
        out = run("Se2", "murim sect leave confirm");
        assertTrue(out.contains("[to Se2] murimcraft.sect.leave.left[sect.murimcraft.mount_hua]"), out);
        assertTrue(run("Se2", "murim sect").contains("[to Se2] murimcraft.sect.refuse.not_member"));
    }
}
