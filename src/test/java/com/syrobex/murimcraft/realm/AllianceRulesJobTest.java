package com.syrobex.murimcraft.realm;

import static com.syrobex.murimcraft.StartHarness.player;
import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.junit.jupiter.api.Test;

/** The alliance's own realm rules, met from the start: its ruling rank decrees and sets a vassal's tribute. */
class AllianceRulesJobTest {
    @Test
    void theAlliancesViceLeaderDecreesAndSetsAVassalsTribute() {
        // Realm 9 and 3000 merit are set before the challenge so this player is strong enough to
        // take the vice leader seat from an earlier holder.
        ServerPlayer p = player("ar_vice");
        run("ar_vice", "murim sect set murimcraft:wudang");
        run("ar_vice", "murim cultivation realm 9");
        run("ar_vice", "murim sect alliance merit ar_vice 3000");
        // The one vice leader seat may be held by an earlier player: a stronger challenger takes it.
        run("ar_vice", "murim sect alliance challenge");
        // The id is kept so the finally block can op the same profile again; a later test would
        // otherwise meet a harness player with no admin rights.
        NameAndId id = new NameAndId(p.getGameProfile());
        // Not an admin: only the alliance's rules let this rank speak for its realm.
        p.level().getServer().getPlayerList().deop(id);
        // The try/finally gives back op and the seat even when an assertion fails.
        try {
            String out = run("ar_vice", "murim realm decree issue levy");
            assertTrue(out.contains("[to ar_vice] Decreed: murimcraft.decree.levy."), out);
            assertTrue(run("ar_vice", "murim realm decree").contains("Murim Alliance: murimcraft.decree.levy in force"));
            out = run("ar_vice", "murim realm vassal tax 1 heavy");
            assertTrue(out.contains("now pays heavy tribute."), out);
            assertTrue(run("ar_vice", "murim realm decree lift").contains("The decree is lifted."));
        } finally {
            p.level().getServer().getPlayerList().op(id);
            // The seat goes back for the other tests' players.
            run("ar_vice", "murim sect alliance merit ar_vice 0");
            run("ar_vice", "murim sect alliance");
        }
    }
}
