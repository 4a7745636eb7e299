/*
 * Drives quest commands through StartHarness.run as named players and checks the translation keys,
 * with their arguments, sent back to each player. One test covers three refusals. The other walks
 * one member through a refused post, a merit grant, a successful post, and then accepting,
 * tracking and listing the errand at the holding's giver. Holdings are looked up by name in the
 * realm founded for the harness server.
 */
package com.syrobex.murimcraft.realm.quest;

import static com.syrobex.murimcraft.StartHarness.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class QuestCommandTest {
    @Test
    void acceptAwayFromAGiverTrackOfAnUnknownQuestAndAbandonWithoutAHuntAreRefused() {
        // A player who has just joined stands at no giver, holds no quest numbered 1 and has no
        // hunt, so each command is refused with its own key.
        assertTrue(run("Qu1", "murim quest accept 1").contains("[to Qu1] murimcraft.quest.refused.not_a_giver"));
        assertTrue(run("Qu1", "murim quest track 1").contains("[to Qu1] murimcraft.quest.no_such"));
        assertTrue(run("Qu1", "murim quest abandon hunt").contains("[to Qu1] murimcraft.mission.hunt.none"));
    }

    @Test
    void aRankedMemberPostsAnErrandAtAHoldingAndTheGiverThereHandsItOutToTrack() {
        ServerPlayer p = StartHarness.player("Qu2");
        Holding palace = holding("Divine Mountain Palace");
        p.snapTo(palace.x + 0.5, 64, palace.z + 0.5);
        run("Qu2", "murim sect set murimcraft:heavenly_demon");
        // Before merit is granted, the post is refused with the holding's name and 50 as
        // arguments.
        assertTrue(run("Qu2", "murim quest post").contains("[to Qu2] murimcraft.quest.post.not_ruler[Divine Mountain Palace, 50]"));
        run("Qu2", "murim merit Qu2 12000");
        assertTrue(run("Qu2", "murim quest post").contains("[to Qu2] murimcraft.quest.post.ok[Divine Mountain Palace, 50]"));
        // The giver is made at the palace's own block so the player can be moved next to it, since
        // accept is refused away from a giver.
        Mob giver = QuestGivers.ensure(p.level(), palace, new BlockPos(palace.x, 64, palace.z)).orElseThrow();
        p.snapTo(giver.getX() + 1, giver.getY(), giver.getZ());
        String out = run("Qu2", "murim quest accept 1");
        assertTrue(out.contains("[to Qu2] murimcraft.quest.accepted[murimcraft.quest.t.go.title[Divine Mountain Palace, 1], 1]"), out);
        assertTrue(run("Qu2", "murim quest track 1").contains("[to Qu2] murimcraft.quest.track.set[murimcraft.quest.t.go.title["));
        assertTrue(run("Qu2", "murim quest list").contains("[to Qu2] murimcraft.quest.status[1, murimcraft.quest.t.go.title["));
    }

    /**
     * Throws if no holding in the founded realm has exactly this name.
     */
    static Holding holding(String name) {
        return Realm.found(StartHarness.server()).holdings().stream().filter(h -> h.name.equals(name)).findFirst().orElseThrow();
    }
}
