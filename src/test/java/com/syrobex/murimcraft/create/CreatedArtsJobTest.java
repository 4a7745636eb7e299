/*
 * Sets a player up by command, seats them in meditation, then sends two SealDraft packets. The
 * draft that names an unknown fx piece is refused, and the one naming a known piece is sealed into
 * exactly one original manual.
 */
package com.syrobex.murimcraft.create;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.BlockUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.CultivationInput;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CreatedArtsJobTest {
    @Test
    void aSittingPlayerSealsADraftOfAKnownTechniqueAndAnUnknownFxPieceIsRefused() {
        ServerPlayer p = StartHarness.player("ca1");
        Identifier cleave = Identifier.fromNamespaceAndPath("murimcraft", "plum_cleave");
        // Setup needed before sealing: a method, the plum_cleave technique the draft draws on, 100
        // qi, comprehension set to 100 and a Baihui grant of 4.
        run("ca1", "murim cultivation method murimcraft:orthodox_breathing");
        run("ca1", "murim technique learn murimcraft:plum_cleave");
        run("ca1", "murim cultivation qi 100");
        run("ca1", "murim cultivation comprehension ca1 set 100");
        com.syrobex.murimcraft.cultivation.Baihui.grant(p, 4);
        // The player is put on the ground before the CULTIVATE input, and Session must then report
        // meditating.
        p.setOnGround(true);
        send(p, new CultivationInput(CultivationInput.Kind.CULTIVATE));
        assertTrue(Session.of(p).meditating());

        // The first draft's piece list names cr_no_piece and is refused with the create.piece key.
        // The second draft differs only in naming "trail".
        String out = send(p, new SealDraft(List.of(cleave), "Cr One", "wave", "none", 0.5f, 1f, 0,
                List.of(Identifier.fromNamespaceAndPath("murimcraft", "cr_no_piece")), false));
        assertTrue(out.contains("[to ca1] murimcraft.create.piece"), out);
        out = send(p, new SealDraft(List.of(cleave), "Cr One", "wave", "none", 0.5f, 1f, 0,
                List.of(Identifier.fromNamespaceAndPath("murimcraft", "trail")), false));
        assertTrue(out.contains("[to ca1] murimcraft.create.sealed[Cr One]"), out);
        // Sealing must leave exactly one ORIGINAL_MANUAL stack counted on the player.
        assertEquals(1, BlockUse.count(p, s -> s.is(MurimItems.ORIGINAL_MANUAL.get())));
    }
}
