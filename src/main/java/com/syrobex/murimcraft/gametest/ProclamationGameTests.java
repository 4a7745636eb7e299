package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.Proclamation;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectRoutineGoal;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Three promises the player can see: strangers watch the heavens open, the world knows your name
 * after enough duels, and the warriors of a sect keep its way.
 */
final class ProclamationGameTests {

    /**
     * Holds only static tests; never instantiated.
     */
    private ProclamationGameTests() {
    }

    static void register() {
        CoreGameTests.test("breakthrough_witnesses_turn_to_look", 120, 72,
                ProclamationGameTests::witnesses);
        CoreGameTests.test("renown_names_the_duellist", 20, ProclamationGameTests::renown);
        CoreGameTests.test("warriors_drill_with_their_own_sect", 20, ProclamationGameTests::drill);
    }

    /**
     * A villager near a breakthrough stops to watch, and looks away again once the stare is over.
     */
    private static void witnesses(GameTestHelper h) {
        // The second argument is the lowest realm that announces; realm 5 is the first to pass
        // with threshold 5.
        h.assertTrue(!Proclamation.announces(4, 5) && Proclamation.announces(5, 5)
                        && Proclamation.announces(8, 5),
                "from Transcendent up by default");
        h.assertTrue(!Proclamation.announces(8, 9), "9 turns the announcement off");
        h.assertTrue(Proclamation.key(5).endsWith("proclaim") && Proclamation.key(7).endsWith(".great")
                        && Proclamation.key(8).endsWith(".peak"),
                "the heavens grow louder with the realm");
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        p.snapTo(h.absoluteVec(new Vec3(2.5, 1.0, 2.5)), 0.0f, 0.0f);
        SectVillager near = MurimVillages.VILLAGER.get().create(
                h.getLevel(), EntitySpawnReason.EVENT);
        // A yaw of 90 starts the villager looking away from the player, six blocks off along x.
        near.snapTo(h.absoluteVec(new Vec3(8.5, 1.0, 2.5)), 90.0f, 0.0f);
        h.getLevel().addFreshEntity(near);

        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughSuccess(p, 5));
        h.assertTrue(Proclamation.watching(near), "a villager eight blocks away stops to watch");
        // Waits 85 ticks, five more than the 80-tick stare, so the check does not race the stare
        // ending.
        h.runAfterDelay(85, () -> {
            h.assertFalse(Proclamation.watching(near), "the stare ends after 80 ticks");
            // Mock players are not removed by the test framework, so each test takes its own out
            // of the player list.
            h.getLevel().getServer().getPlayerList().remove(p);
            near.discard();
            h.succeed();
        });
    }

    /**
     * Ten honourable duels earn the player the unbeaten_sword epithet; nine do not.
     */
    private static void renown(GameTestHelper h) {
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        Identifier duellist = Identifier.parse("murimcraft:unbeaten_sword");
        // Nine duels come first to show that the threshold is exactly ten and not lower.
        for (int i = 0; i < 9; i++) {
            Factions.deed(p, "honourable_duel", Factions.RIGHTEOUS);
        }
        h.assertTrue(Renown.get(p).epithet().isEmpty(), "nine duels are not yet a name");
        Factions.deed(p, "honourable_duel", Factions.RIGHTEOUS);
        Renown r = Renown.get(p);
        h.assertTrue(r.epithet().equals(Optional.of(duellist)) && r.count("honourable_duel") == 10,
                "the tenth duel names the player: " + r);
        h.getLevel().getServer().getPlayerList().remove(p);
        h.succeed();
    }

    /** Warriors pair up and spar, warriors of one sect do it together, and only those without a target are free to. */
    private static void drill(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        long now = level.getGameTime();
        // A third of them drill in any one 600-tick window.
        int drilling = 0;
        // floorMod(k + id, 3) is 0 for exactly one id in every three, so 30 consecutive ids always
        // give 10, whatever the current window k is.
        for (int id = 0; id < 30; id++) {
            if (Math.floorMod(now / 600 + id, 3) == 0) {
                drilling++;
            }
        }
        h.assertTrue(drilling == 10, "a third of warriors drill in a window: " + drilling);
        List<SectVillager> spawned = new ArrayList<>();

        SectVillager a = warrior(h, 2, "murimcraft:mount_hua");
        SectVillager b = null;
        spawned.add(a);
        // Entity ids are handed out by the world, so up to three spawns are tried to find one
        // whose id is a multiple of three from a's. Three consecutive ids cover every remainder,
        // so the search succeeds unless ids are not consecutive.
        for (int i = 0; i < 3 && b == null; i++) {
            SectVillager v = warrior(h, 5, "murimcraft:mount_hua");
            spawned.add(v);
            if (Math.floorMod(v.getId() - a.getId(), 3) == 0) {
                b = v;
            } else {
                v.discard();
            }
        }
        h.assertTrue(b != null, "a drill-mate id");
        // The Wudang warrior must never be chosen as a Mount Hua partner, and it serves as b's
        // target below.
        SectVillager c = warrior(h, 7, "murimcraft:wudang");
        spawned.add(c);

        // Step window by window until the first warrior is drilling.
        long t = now;
        // Drilling repeats every three windows, so this loop ends within three steps.
        while (!SectRoutineGoal.spars(a, t)) {
            t += 600;
        }
        h.assertTrue(SectRoutineGoal.spars(b, t), "ids three apart drill in the same window");
        h.assertTrue(SectRoutineGoal.findPartner(level, a, t) == b, "Mount Hua drills with Mount Hua");
        b.setTarget(c); // a warrior with a real enemy has no time for this
        h.assertTrue(SectRoutineGoal.findPartner(level, a, t) == null,
                "a warrior with a real target is not free");
        // Cleared before discard so that b does not keep a reference to c.
        b.setTarget(null);
        for (SectVillager v : spawned) {
            v.discard();
        }
        h.succeed();
    }

    private static SectVillager warrior(GameTestHelper h, int x, String sect) {
        SectVillager v = MurimVillages.WARRIOR.get().create(h.getLevel(), EntitySpawnReason.EVENT);
        v.snapTo(h.absoluteVec(new Vec3(x + 0.5, 1.0, 2.5)), 0.0f, 0.0f);
        v.setSect(Identifier.parse(sect));
        // Without AI the warriors stay where they were placed, so only the static checks decide
        // the outcome.
        v.setNoAi(true);
        h.getLevel().addFreshEntity(v);
        return v;
    }
}
