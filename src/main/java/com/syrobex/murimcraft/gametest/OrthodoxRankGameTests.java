/*
 * Game tests that drive orthodox sect rank end to end on mock players. Each test builds members
 * through member, which sets realm and sect on the cultivation attachment, then sets merit with
 * CultMerit and reads the resulting rank id through rank. realmAndMerit shows that rank needs both
 * enough realm and enough merit, seats runs challenges and settles against the server's SeatRoll
 * for one sect, tableGate ties war-table access to rank, saveSync round-trips merit and seat data
 * through their codecs, and killMerit checks which kills pay merit. The seat roll is shared server
 * state, so seats clears the rolls it touches both before and after its checks.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.MeritState;
import com.syrobex.murimcraft.hierarchy.SeatRoll;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.hierarchy.SectSeats;
import com.syrobex.murimcraft.introspect.IntrospectInfo;
import com.syrobex.murimcraft.introspect.Introspection;
import com.syrobex.murimcraft.war.WarSize;
import com.syrobex.murimcraft.war.WarTable;
import com.syrobex.murimcraft.war.WarTableAccess;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;

/** Orthodox merit, the per-sect ladder, seats and the table gate end to end. */
final class OrthodoxRankGameTests {
    private OrthodoxRankGameTests() {
    }

    /**
     * seats and tableGate are registered through testOwnBatch, while the other three use the plain
     * test registration.
     */
    static void register() {
        CoreGameTests.test("orthodox_rank_realm_and_merit", 40, OrthodoxRankGameTests::realmAndMerit);
        CoreGameTests.testOwnBatch("orthodox_rank_seats", 60, OrthodoxRankGameTests::seats);
        CoreGameTests.testOwnBatch("orthodox_rank_table_gate", 80, OrthodoxRankGameTests::tableGate);
        CoreGameTests.test("orthodox_rank_save_sync", 40, OrthodoxRankGameTests::saveSync);
        CoreGameTests.test("orthodox_rank_kill_merit", 40, OrthodoxRankGameTests::killMerit);
    }

    /**
     * Rank is capped by realm as well as merit: realm 3 with 900 merit stays core_disciple, and
     * the same 900 merit at realm 5 reads as elder.
     */
    private static void realmAndMerit(GameTestHelper helper) {
        ServerPlayer p = member(helper, "wudang", 3);
        CultMerit.set(p, 900);
        helper.assertTrue(rank(p).equals("core_disciple"), "First-Rate with Elder merit stays Core Disciple: " + rank(p));

        // Reaching Transcendent promotes at once and pays realm merit.
        MurimAttachments.update(p, c -> c.withRealm(5));
        // The test posts BreakthroughSuccess itself after raising the realm, because the checks
        // below expect the realm merit payout and the announced rank that follow the event, not
        // just the new realm.
        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughSuccess(p, 5));
        helper.assertTrue(rank(p).equals("elder"), "Transcendent with 900+ merit is an Elder: " + rank(p));
        // Merit was set to 900, so earning at least 1060 means the breakthrough paid at least 160.
        helper.assertTrue(CultMerit.earned(p) >= 1060, "Transcendent pays realm merit: " + CultMerit.earned(p));
        helper.assertTrue(CultMerit.state(p).shown().equals("elder"),
                "the promotion was announced once: " + CultMerit.state(p).shown());

        // A high realm with little merit ranks by its merit.
        ServerPlayer low = member(helper, "wudang", 6);
        CultMerit.set(low, 200);
        // Realm 6 alone does not lift the rank: with 200 merit the merit threshold caps it at
        // inner_disciple.
        helper.assertTrue(rank(low).equals("inner_disciple"), "Harmony with 200 merit is an Inner Disciple: " + rank(low));

        // An entry rank sits at its door.
        ServerPlayer hua = member(helper, "mount_hua", 2);
        CultMerit.set(hua, 0);
        helper.assertTrue(rank(hua).equals("third_class_disciple"), "Mount Hua's entry rank: " + rank(hua));

        // A Shaolin novice with a little merit is past the trial.
        ServerPlayer monk = member(helper, "shaolin", 1);
        CultMerit.set(monk, 20);
        helper.assertTrue(rank(monk).equals("third_generation_disciple"),
                "a Shaolin novice past the trial: " + rank(monk));

        // The sect tab shows the title and what is next.
        IntrospectInfo info = Introspection.build(p);
        helper.assertTrue(info.rankKey().equals("hierarchy.murimcraft.elder"),
                "the sect tab names the title: " + info.rankKey());
        // From elder the next step is grand_elder at 2500 merit with 3 seats, the same seat count
        // the seats test fills.
        helper.assertTrue(info.climb().nextKey().equals("hierarchy.murimcraft.grand_elder")
                && info.climb().nextMerit() == 2500 && info.climb().seats() == 3,
                "the sect tab shows the next step: " + info.climb());
        helper.succeed();
    }

    private static void seats(GameTestHelper helper) {
        Identifier sect = CoreGameTests.id("namgung");
        // The roll comes from the server, so earlier runs may have left holders; clearing the sect
        // first makes the seat counts below exact.
        SeatRoll roll = SeatRoll.get(helper.getLevel().getServer());
        roll.clear(sect);

        // Four Namgung elders qualify; there are three seats.
        ServerPlayer[] elders = new ServerPlayer[4];
        // Each of the four sits at realm 6 with 2500 merit, enough for grand_elder, but only three
        // seats exist.
        for (int k = 0; k < 4; k++) {
            elders[k] = member(helper, "namgung", 6);
            CultMerit.set(elders[k], 2500);
        }
        // Per these assertions the first three members created hold the seats, and the fourth is
        // left on the bench.
        for (int k = 0; k < 3; k++) {
            helper.assertTrue(rank(elders[k]).equals("grand_elder"), "seat " + k + " is taken: " + rank(elders[k]));
        }
        // The fourth waits as Clan Elder.
        helper.assertTrue(rank(elders[3]).equals("clan_elder"), "the fourth waits as Clan Elder: " + rank(elders[3]));
        helper.assertTrue(roll.holders(sect, "grand_elder").size() == 3, "three holders");

        // An even bout keeps the incumbent; the loser scores the cooldown.
        helper.assertTrue(SectSeats.challenge(elders[3]) == SectSeats.Challenge.LOST,
                "an even bout with equal merit keeps the holder");
        // A second challenge right after a lost bout returns COOLDOWN instead of fighting again.
        helper.assertTrue(SectSeats.challenge(elders[3]) == SectSeats.Challenge.COOLDOWN,
                "a second challenge waits a day");

        // A higher realm with more merit than the holders takes a seat.
        ServerPlayer strong = member(helper, "namgung", 7);
        // Realm 7 and 3000 merit beat the holders' realm 6 and 2500, yet the rank stays clan_elder
        // until a challenge is won.
        CultMerit.set(strong, 3000);
        helper.assertTrue(rank(strong).equals("clan_elder"), "seats full: Clan Elder");
        helper.assertTrue(SectSeats.challenge(strong) == SectSeats.Challenge.WON,
                "Profound with more merit wins a seat");
        helper.assertTrue(rank(strong).equals("grand_elder"), "the winner is Grand Elder: " + rank(strong));
        // Any of the three original holders could be the one displaced, so the test counts them
        // rather than checking a fixed index.
        int unseated = 0;
        for (int k = 0; k < 3; k++) {
            if (rank(elders[k]).equals("clan_elder")) {
                unseated++;
            }
        }
        helper.assertTrue(unseated == 1, "exactly one holder lost the seat: " + unseated);

        // Enough for Clan Master still waits until the master names a successor.
        MurimAttachments.update(strong, c -> c.withRealm(8));
        // Realm 8 with 6000 merit qualifies for clan_master, but the rank holds at grand_elder
        // until the challenge returns SUCCEEDED.
        CultMerit.set(strong, 6000);
        helper.assertTrue(rank(strong).equals("grand_elder"), "Life and Death with 6000 merit still waits on the master: " + rank(strong));
        helper.assertTrue(SectSeats.challenge(strong) == SectSeats.Challenge.SUCCEEDED,
                "the master names a successor");
        helper.assertTrue(rank(strong).equals("clan_master"), "Clan Master: " + rank(strong));
        // Moving up to clan_master must release the holder's grand_elder seat rather than keep
        // both.
        helper.assertTrue(roll.holders(sect, "grand_elder").stream().noneMatch(h -> h.id().equals(strong.getUUID())),
                "the old Grand Elder seat is freed");

        // One master only: a rival with more merit cannot take the held seat.
        ServerPlayer rival = member(helper, "namgung", 8);
        // The rival outranks the master in merit, 9000 against 6000, and still cannot become
        // clan_master while the seat is held.
        CultMerit.set(rival, 9000);
        helper.assertTrue(!rank(rival).equals("clan_master"), "one master only: " + rank(rival));

        // Settling fills the freed Grand Elder seat.
        ServerPlayer waiting = null;
        // The loop keeps the last original elder still on the bench.
        for (ServerPlayer e : elders) {
            if (rank(e).equals("clan_elder")) {
                waiting = e;
            }
        }
        helper.assertTrue(waiting != null, "someone was waiting");
        SectSeats.settle(waiting);
        // Either the waiting elder or the rival, who also qualifies at realm 8 and 9000 merit, may
        // take the freed seat, so both outcomes pass.
        helper.assertTrue(rank(waiting).equals("grand_elder") || rank(rival).equals("grand_elder"),
                "the freed seat is filled");

        // A realm demand drops a seat to the bench at the next settle.
        ServerPlayer holder = elders[0];
        // elders[0] may be the holder strong displaced, so the realm-demand check runs only if it
        // still holds a seat.
        if (rank(holder).equals("grand_elder")) {
            // Dropping to realm 5 and settling sends the seated holder back to clan_elder.
            MurimAttachments.update(holder, c -> c.withRealm(5));
            SectSeats.settle(holder);
            helper.assertTrue(rank(holder).equals("clan_elder"),
                    "Transcendent cannot keep a Grand Elder seat: " + rank(holder));
        }
        // The master leaving empties the Clan Master seat.
        MurimAttachments.update(strong, c -> c.withSect(Optional.of(CoreGameTests.id("wudang"))));
        // Settling after strong's sect changes to wudang leaves the Namgung clan_master seat with
        // no holder.
        SectSeats.settle(strong);
        helper.assertTrue(roll.holders(sect, "clan_master").isEmpty(), "a master who left frees the seat");

        // Both rolls are cleared, including wudang's, since strong is now a wudang member and its
        // settle may have touched that roll.
        roll.clear(sect);
        roll.clear(CoreGameTests.id("wudang"));
        helper.succeed();
    }

    private static void tableGate(GameTestHelper helper) {
        // TableFixture.form builds the table in the test area and returns its position, which
        // every open below uses.
        BlockPos table = TableFixture.form(helper);

        // A Mount Hua Elder opens the table.
        ServerPlayer elder = member(helper, "mount_hua", 5);
        CultMerit.set(elder, 900);
        helper.assertTrue(rank(elder).equals("elder"), "a Mount Hua Elder: " + rank(elder));
        // Each player is moved to the table before WarTable.open is tried.
        TableFixture.stand(elder, table);
        helper.assertTrue(WarTable.open(elder, table) == WarTable.Result.OPENED,
                "an orthodox Elder opens the table");
        // Elder rank permits a SMALL war order but not a MEDIUM one.
        helper.assertTrue(WarTableAccess.mayOrder(elder, WarSize.SMALL), "an Elder may order a small war");
        helper.assertTrue(!WarTableAccess.mayOrder(elder, WarSize.MEDIUM), "an Elder may not order a medium war");

        // A Peak First-Class Disciple, refused.
        ServerPlayer core = member(helper, "mount_hua", 4);
        CultMerit.set(core, 900);
        // Realm 4 caps Mount Hua rank at first_class_disciple even with the 900 merit that made
        // the realm 5 member an elder.
        helper.assertTrue(rank(core).equals("first_class_disciple"), "Peak stays a First-Class Disciple: " + rank(core));
        TableFixture.stand(core, table);
        // Under the default rule this rank is refused at the table and barred from the desk.
        helper.assertTrue(WarTable.open(core, table) == WarTable.Result.DENIED,
                "a core disciple is refused at the default rule");
        helper.assertTrue(!WarTableAccess.mayUse(core), "and cannot use the desk");

        // A Shaolin Hall Master counts as an Elder.
        ServerPlayer monk = member(helper, "shaolin", 5);
        CultMerit.set(monk, 900);
        // The Shaolin title differs, but realm 5 with 900 merit gives temple_hall_master, which
        // the table treats like an elder.
        helper.assertTrue(rank(monk).equals("temple_hall_master") && WarTableAccess.mayUse(monk),
                "a Shaolin Hall Master counts as an Elder");
        helper.succeed();
    }

    private static void saveSync(GameTestHelper helper) {
        MeritState state = new MeritState(1200, 700, 6, Map.of(), "elder");
        // The state is encoded to JSON and parsed back, and the result must equal the original.
        MeritState back = MeritState.CODEC.parse(JsonOps.INSTANCE,
                        MeritState.CODEC.encodeStart(JsonOps.INSTANCE, state).getOrThrow())
                .getOrThrow();
        helper.assertTrue(back.equals(state), "merit round-trips: " + back);

        // A fresh SeatRoll built here does not touch the server's live roll.
        SeatRoll roll = new SeatRoll();
        UUID a = UUID.randomUUID();
        roll.seat(CoreGameTests.id("wudang"), "grand_elder", new SeatRoll.Holder(a, "A", 6, 2600, 5L));
        // The cooldown value 99 must survive the codec round trip along with the seat.
        roll.cooldown(a, 99L);
        SeatRoll loaded = SeatRoll.CODEC.parse(JsonOps.INSTANCE,
                        SeatRoll.CODEC.encodeStart(JsonOps.INSTANCE, roll).getOrThrow())
                .getOrThrow();
        helper.assertTrue(loaded.holds(CoreGameTests.id("wudang"), "grand_elder", a) && loaded.cooldown(a) == 99L,
                "seats round-trip");

        // The merit attachment has no sync handler, so it is never sent to clients as an attachment.
        helper.assertTrue(syncHandler(MurimAttachments.CULT_MERIT.get()) == null,
                "merit is never synced as an attachment; only the owner's sect tab packet and the visible tab-list title carry it");
        helper.succeed();
    }

    private static void killMerit(GameTestHelper helper) {
        ServerPlayer p = member(helper, "wudang", 3);
        // Starting from zero merit lets the kill payout and the earned total be compared directly.
        CultMerit.set(p, 0);
        ServerPlayer cultist = helper.makeMockServerPlayerInLevel();
        // The victim is a realm 3 member of heavenly_demon, which must pay merit.
        MurimAttachments.update(cultist, c -> c.withRealm(3).withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        helper.assertTrue(CultMerit.onKill(p, cultist) > 0, "a demonic cultist pays");
        int after = CultMerit.earned(p);
        ServerPlayer ally = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(ally, c -> c.withRealm(3).withSect(Optional.of(CoreGameTests.id("shaolin"))));
        // Killing a realm 3 shaolin member must return zero and leave the earned total unchanged.
        helper.assertTrue(CultMerit.onKill(p, ally) == 0 && CultMerit.earned(p) == after,
                "an orthodox ally pays nothing");
        // Wudang's ladder is expected to list the demonic id among its enemies and to have a
        // positive service value.
        Hierarchy h = SectRanks.of(helper.getLevel().getServer(), CoreGameTests.id("wudang")).orElseThrow();
        helper.assertTrue(h.enemies().contains(CoreGameTests.id("demonic")) && h.service() > 0,
                "the ladder counts the demonic and pays service");
        helper.succeed();
    }

    /**
     * Each call makes a new mock player, so members never share attachment state.
     */
    private static ServerPlayer member(GameTestHelper helper, String sect, int realm) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(p, c -> c.withRealm(realm).withSect(Optional.of(CoreGameTests.id(sect))));
        return p;
    }

    // Test-only read of the attachment's private sync handler (null = never synced).
    private static Object syncHandler(AttachmentType<?> type) {
        // Any reflective or runtime failure is rethrown, so the test fails instead of passing on a
        // null it could not actually read.
        try {
            Field f = AttachmentType.class.getDeclaredField("syncHandler");
            f.setAccessible(true);
            return f.get(type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot read the sync handler", e);
        }
    }

    /**
     * An empty rank id maps to "none", so the string comparisons in the tests always have a value.
     */
    private static String rank(ServerPlayer p) {
        return CultMerit.rankId(p).orElse("none");
    }
}
