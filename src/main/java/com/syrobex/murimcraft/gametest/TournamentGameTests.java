/*
 * Runs five game tests of the martial festival by driving its behaviour one tick at a time. Each
 * test first calls entrant to lay a stone floor and place a survival player, then festival to
 * start a pinned festival event with its own seed. The first tickPhysical call must come after the
 * player is placed, because that tick is what enters them into the bracket. The tests then read
 * the event's notes and counters and the tagged cast members, using opponent to find the current
 * fighter. Each test stops the event at the site centre before calling succeed.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.settlement.event.EssentialResidents;
import com.syrobex.murimcraft.settlement.event.EventOutcome;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.MartialFestivalBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEventRegistry;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.settlement.event.StageActors;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Game tests for the martial festival: the bracket, yielding, void bouts, props and the crowd. */
final class TournamentGameTests {
    private TournamentGameTests() {}

    /**
     * All five tests go through CoreGameTests.test with the same two numeric arguments; only the
     * name and the test body differ.
     */
    static void register() {
        CoreGameTests.test("tournament_bracket_champion", 60, 16, TournamentGameTests::champion);
        CoreGameTests.test("tournament_entrant_yields", 60, 16, TournamentGameTests::yields);
        CoreGameTests.test("tournament_bout_void_and_outsider", 60, 16, TournamentGameTests::voidAndOutsider);
        CoreGameTests.test("tournament_props_never_unrecorded", 60, 16, TournamentGameTests::propsRecorded);
        CoreGameTests.test("festival_crowd_can_scatter", 60, 16, TournamentGameTests::crowdScatters);
    }

    /** The bracket through one hand: three rounds, the fighters rising in realm, the renown, and the prize. */
    private static void champion(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = entrant(h, 4);
        EventState state = festival(h, 21L);
        SettlementEventBehavior festival = SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow();
        // This first tick records the entrant: the player's UUID string is stored in the "entrant"
        // note.
        festival.tickPhysical(state, level);
        h.assertTrue(p.getUUID().toString().equals(state.notes.get("entrant")), "standing in the ring enters the bracket");
        // With the entrant at realm 4, the three fighters are expected at realms 3, 4 and 5: one
        // below, equal, then one above.
        int[] expected = {3, 4, 5};
        for (int round = 1; round <= 3; round++) {
            // The first round's fighter already came from the entering tick; later rounds need one
            // extra tick after the previous fighter has left the ring.
            if (round > 1) festival.tickPhysical(state, level); // the between-bouts tick
            Mob fighter = opponent(level, state);
            h.assertTrue(fighter != null, "round " + round + ": a fighter steps in");
            int realm = MurimAttachments.get(fighter).realm();
            h.assertTrue(realm == expected[round - 1],
                    "round " + round + " sends realm " + expected[round - 1] + ", got " + realm);
            // The "opponentRealm" counter must match the fighter's own realm, and the "bout" note
            // must be "1" while the bout is running.
            h.assertTrue(state.counter("opponentRealm") == realm && "1".equals(state.notes.get("bout")), "the bout is on");
            h.assertFalse(MartialFestivalBehavior.keepsOut(fighter, p), "the fighter may fight the entrant");
            if (round == 1) { // a town warrior of the fighter's sect is kept out of the bout
                // A warrior created with the fighter's sect, added near the ring and checked with
                // keepsOut, then discarded at once so it does not stay in the level for later
                // rounds.
                var mate = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
                mate.snapTo(h.absoluteVec(new Vec3(4.5, 1, 4.5)), 0f, 0f);
                mate.setSect(((SectVillager) fighter).sect());
                level.addFreshEntity(mate);
                h.assertTrue(MartialFestivalBehavior.keepsOut(mate, p), "the town's warriors stay out of a bout");
                mate.discard();
            }
            // The 1000 damage is meant to be far above the fighter's health; the assertion below
            // expects it to survive with the yielded tag instead of dying.
            fighter.hurtServer(level, level.damageSources().playerAttack(p), 1000f); // yields — it never dies
            h.assertTrue(fighter.isAlive() && fighter.entityTags().contains("murimcraft.cast.bout.yielded"),
                    "the fighter yields, not dies");
            // The tick after a yield must take the fighter out, either dead or removed.
            festival.tickPhysical(state, level);
            h.assertTrue(!fighter.isAlive() || fighter.isRemoved(), "and leaves the ring");
        }
        // After the third win the "playerWon" note is "1" and the "done" counter is above zero.
        h.assertTrue("1".equals(state.notes.get("playerWon")) && state.counter("done") > 0, "three bouts won: champion");
        Renown renown = Renown.get(p);
        // Three wins must give exactly three tournament_bout deeds and one tournament_champion
        // deed; the message prints all counts when this fails.
        h.assertTrue(renown.count("tournament_bout") == 3 && renown.count("tournament_champion") == 1,
                "renown counts " + renown.counts());
        h.assertTrue(renown.epithet().map(Identifier::getPath).orElse("").equals("champion_of_the_ring"),
                "the murim calls them Champion of the Ring: " + renown.epithet());
        // Only the VICTORY outcome is checked here, and its rewards must include at least one
        // foundation pill.
        h.assertTrue(festival.rewards(state, EventOutcome.VICTORY).stream()
                .anyMatch(s -> s.is(AlchemyItems.FOUNDATION_PILL.get())), "the champion's prize");
        SettlementEvents.stopAt(level, state.site.center(), false);
        h.succeed();
    }

    /** The entrant can lose a bout; the bracket goes on as exhibitions. */
    private static void yields(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = entrant(h, 2);
        EventState state = festival(h, 22L);
        SettlementEventBehavior festival = SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow();
        festival.tickPhysical(state, level);
        Mob fighter = opponent(level, state);
        h.assertTrue(fighter != null, "a fighter steps in");
        // a blow on the entrant is capped at 35 % of max health; a finishing blow is stopped and the fighter prevails
        float max = p.getMaxHealth();
        h.assertTrue(Math.abs(MartialFestivalBehavior.hitOnEntrant(p, fighter, 1000f) - max * 0.35f) < 1e-3f,
                "a full-health entrant takes at most 35 %");
        h.assertTrue(MartialFestivalBehavior.hitOnEntrant(p, fighter, 1f) == 1f, "a small blow is not touched");
        // Health is set to 30 % of max, so a capped 35 % blow would finish the entrant;
        // hitOnEntrant must then return 0 and tag the fighter as prevailed.
        p.setHealth(max * 0.3f);
        h.assertTrue(MartialFestivalBehavior.hitOnEntrant(p, fighter, 1000f) == 0f, "the blade stops a finger short");
        h.assertTrue(fighter.entityTags().contains("murimcraft.cast.bout.prevailed"), "the fighter prevails");
        // Once the fighter has prevailed, even a small blow returns 0.
        h.assertTrue(MartialFestivalBehavior.hitOnEntrant(p, fighter, 1f) == 0f, "and strikes no more");
        // This tick turns the prevailed fighter into a loss: "playerOut" becomes "1", the moment
        // is "bout_lost", and the fighter is gone.
        festival.tickPhysical(state, level);
        h.assertTrue("1".equals(state.notes.get("playerOut")) && "bout_lost".equals(state.notes.get("moment")),
                "the entrant bows out");
        h.assertTrue(opponent(level, state) == null, "the fighter leaves the ring");
        // The tick after the loss must stage two exhibition actors, move to round 2, and leave
        // "done" at 0.
        festival.tickPhysical(state, level);
        h.assertTrue(StageActors.count(level, state, "murimcraft.cast.exhibition") == 2,
                "the bracket goes on as exhibitions");
        h.assertTrue(state.counter("round") == 2 && state.counter("done") == 0, "round two, programme still running");
        SettlementEvents.stopAt(level, state.site.center(), false);
        h.succeed();
    }

    /** A bout whose fighter vanishes is void — not paid, not counted a loss. An outsider's blow does not count. */
    private static void voidAndOutsider(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ServerPlayer p = entrant(h, 2);
        EventState state = festival(h, 23L);
        SettlementEventBehavior festival = SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow();
        festival.tickPhysical(state, level);
        Mob fighter = opponent(level, state);
        h.assertTrue(fighter != null, "a fighter steps in");
        // an outsider's blow does not count in the entrant's bout
        ServerPlayer outsider = h.makeMockServerPlayerInLevel();
        outsider.snapTo(h.absoluteVec(new Vec3(20.5, 1, 20.5)), 0f, 0f);
        outsider.setGameMode(GameType.SURVIVAL);
        float before = fighter.getHealth();
        fighter.hurtServer(level, level.damageSources().playerAttack(outsider), 1000f);
        h.assertTrue(fighter.getHealth() == before && !fighter.entityTags().contains("murimcraft.cast.bout.yielded"),
                "a bystander's blow does not count in someone else's bout");
        // Discarding the fighter makes it vanish without a yield or a defeat.
        fighter.discard();
        // The loop runs twice (i = 1 and 2); across both ticks the bout stays on and the round
        // stays 1.
        for (int i = 1; i < 3; i++) { festival.tickPhysical(state, level); } // two ticks of grace
        h.assertTrue("1".equals(state.notes.get("bout")) && state.counter("round") == 1,
                "a missing fighter gets a grace (entities load late)");
        // The third tick without a fighter calls the bout void: the "bout" note is cleared and the
        // moment begins with "bout_void".
        festival.tickPhysical(state, level);
        h.assertTrue(state.notes.get("bout") == null && state.notes.getOrDefault("moment", "").startsWith("bout_void"),
                "the bout is called void: " + state.notes.get("moment"));
        h.assertTrue(Renown.get(p).count("tournament_bout") == 0, "no deed for a void bout");
        // A void bout advances the round to 2 but does not add a "playerOut" note.
        h.assertTrue(state.counter("round") == 2 && !state.notes.containsKey("playerOut"),
                "the entrant stays in, round two");
        // The next tick brings in round two's fighter, so a void bout does not stall the bracket.
        festival.tickPhysical(state, level);
        h.assertTrue(opponent(level, state) != null && "1".equals(state.notes.get("bout")), "round two's fighter steps in");
        // the keep-out ends with the festival
        SettlementEvents.stopAt(level, state.site.center(), false);
        // The warrior is created but never added to the level, and after the stop keepsOut must be
        // false for it.
        h.assertFalse(MartialFestivalBehavior.keepsOut(MurimVillages.WARRIOR.get()
                .create(level, EntitySpawnReason.EVENT), p), "the keep-out ends with the festival");
        h.succeed();
    }

    /** Every festival prop is on the record and taken back, even when the props note is over-long. */
    private static void propsRecorded(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        entrant(h, 2);
        EventState state = festival(h, 24L);
        // fill the props note past 2100 characters with one spare position repeated
        BlockPos spare = h.absolutePos(new BlockPos(0, 6, 0));
        String one = spare.getX() + "," + spare.getY() + "," + spare.getZ();
        // With an entry of length L, the count is 2100 / (L + 1) + 1 copies joined by ";"; for L =
        // 9 that is 211 copies and 2109 characters, and in general the note is always at least
        // 2100 characters long.
        state.notes.put("props", String.join(";", Collections.nCopies(2100 / (one.length() + 1) + 1, one)));
        // The filled note is kept to check that the tick leaves it unchanged.
        String full = state.notes.get("props");
        SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow().tickPhysical(state, level);
        int left = 0;
        // The scan covers the same 29 by 29 area as the floor, at heights 1 to 3, and counts
        // fences, lanterns, red banners and barrels.
        for (int x = -6; x <= 22; x++) {
            for (int z = -6; z <= 22; z++) {
                for (int y = 1; y <= 3; y++) {
                    BlockState b = level.getBlockState(h.absolutePos(new BlockPos(x, y, z)));
                    if (b.is(Blocks.DARK_OAK_FENCE) || b.is(Blocks.LANTERN) || b.is(Blocks.RED_BANNER)
                            || b.is(Blocks.BARREL)) {
                        left++;
                    }
                }
            }
        }
        // Both must hold: the props note is unchanged, and none of those block types remain in the
        // scanned area.
        h.assertTrue(full.equals(state.notes.get("props")) && left == 0,
                "no unrecorded prop stays in the town: " + left);
        SettlementEvents.stopAt(level, state.site.center(), false);
        h.succeed();
    }

    /** The crowd can be killed, and a scattered crowd ends the festival. */
    private static void crowdScatters(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        entrant(h, 2);
        EventState state = festival(h, 25L);
        var tournament = SettlementEventRegistry.get(MartialFestivalBehavior.ID).orElseThrow();
        tournament.tickPhysical(state, level);
        // Only cast members tagged as bystanders are taken as the crowd; the assertion below needs
        // at least one.
        var crowd = StageActors.cast(level, state).stream()
                .filter(m -> m.entityTags().contains("murimcraft.cast.bystander")).toList();
        h.assertTrue(!crowd.isEmpty(), "the crowd gathered");
        // If any bystander were essential, the kill loop below could not be relied on, so this
        // check comes first.
        h.assertTrue(crowd.stream().noneMatch(EssentialResidents::essential), "no bystander is essential");
        for (var m : crowd) {
            // A generic 1000 damage hit is applied to each bystander, and every one of them must
            // be dead afterwards.
            m.hurtServer(level, level.damageSources().generic(), 1000f);
        }
        h.assertTrue(crowd.stream().noneMatch(LivingEntity::isAlive), "the crowd can be killed");
        // The tick after the crowd is dead must set the "scattered" counter to exactly 1.
        tournament.tickPhysical(state, level);
        h.assertTrue(state.counter("scattered") == 1, "a scattered crowd ends the festival");
        SettlementEvents.stopAt(level, state.site.center(), false);
        h.succeed();
    }

    /** A stone floor and a survival player of the given realm standing on it. */
    private static ServerPlayer entrant(GameTestHelper h, int realm) {
        // The floor covers relative x and z from -6 to 22 at y 0, giving a 29 by 29 block area.
        for (int x = -6; x <= 22; x++) {
            for (int z = -6; z <= 22; z++) {
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        // The player stands at relative (10.5, 1, 8.5), on the floor near the site centre used by
        // festival.
        p.snapTo(h.absoluteVec(new Vec3(10.5, 1, 8.5)), 0f, 0f);
        p.setGameMode(GameType.SURVIVAL);
        // The realm is written into the player's cultivation attachment, and the bracket's
        // fighters are checked against it.
        MurimAttachments.update(p, c -> c.withRealm(realm));
        return p;
    }

    private static EventState festival(GameTestHelper h, long seed) {
        ServerLevel level = h.getLevel();
        // The site centre is relative (8, 1, 8), of kind VILLAGE, in the test level's dimension.
        var site = new SettlementSite(level.dimension().identifier(),
                h.absolutePos(new BlockPos(8, 1, 8)), SettlementKind.VILLAGE, 16, "test");
        EventState state = SettlementEvents.start(level, site, MartialFestivalBehavior.ID, seed);
        // The helper fails at once if the event did not start running.
        h.assertTrue(state.running(), "festival started");
        state.pinned = true;
        return state;
    }

    /** The living fighter of the current bout, or null. */
    private static Mob opponent(ServerLevel level, EventState state) {
        // Returns the first cast member tagged for a bout that is still alive and not removed;
        // null means no fighter is in the ring.
        for (var mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains("murimcraft.cast.bout") && mob.isAlive() && !mob.isRemoved()) {
                return mob;
            }
        }
        return null;
    }
}
