/*
 * Registers five game tests with CoreGameTests and runs each one against mock server players whose
 * realm and sect are set through MurimAttachments by the member helper. The tests call
 * AllianceRanks, CultMerit, the server-wide SeatRoll, the codecs and AllianceSignal directly, then
 * assert on the ranks, seats, attribute values and decoded data they return. The seats test clears
 * the Alliance branch of the shared roll before and after its checks, so tests in other batches
 * never see its chairs filled. Each test calls succeed only after its last assertion; a false
 * assertTrue throws and ends the test first.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.village.MurimVillages;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The Alliance hierarchy end to end: membership and the halved merit pool, the council seats
 * shared on the seat roll, saving and syncing, the Alliance Leader NPC, and player cohesion.
 */
final class AllianceRankGameTests {
    private AllianceRankGameTests() {}

    /**
     * Each entry pairs a test name with its method, and the numeric arguments go to CoreGameTests
     * unchanged; cohesion is the only one that passes a second number.
     */
    static void register() {
        CoreGameTests.test("alliance_membership", 40, AllianceRankGameTests::membership);
        // fills and clears the Alliance's seats on the shared roll, so it runs in a batch of its own
        CoreGameTests.testOwnBatch("alliance_rank_seats", 60, AllianceRankGameTests::seats);
        CoreGameTests.test("alliance_save_sync", 40, AllianceRankGameTests::saveSync);
        CoreGameTests.test("alliance_leader_in_the_alliance", 40, AllianceRankGameTests::leader);
        CoreGameTests.test("alliance_player_cohesion", 60, 32, AllianceRankGameTests::cohesion);
    }

    /** Membership, the rank shown, and the double award from one grant of merit. */
    private static void membership(GameTestHelper helper) {
        // Zeroing both merit pools gives a known baseline, so the award below is the only merit
        // either pool holds; at zero Alliance merit the shown rank is alliance_warrior.
        ServerPlayer hua = member(helper, "mount_hua", 2);
        CultMerit.set(hua, 0);
        AllianceRanks.set(hua, 0);
        helper.assertTrue(AllianceRanks.member(hua), "a Mount Hua disciple is in the Alliance");
        helper.assertTrue(AllianceRanks.rankId(hua).equals(java.util.Optional.of("alliance_warrior")),
                "Alliance Warrior: " + AllianceRanks.rankId(hua));

        // the Sect pool gets all of it, the Alliance pool gets half
        int sect = CultMerit.award(hua, 100, CultMerit.REASON_ADMIN);
        helper.assertTrue(sect == 100 && AllianceRanks.earned(hua) == 50,
                "half of sect merit counts for the Alliance: " + AllianceRanks.earned(hua));

        // a sectless wanderer is not in the Alliance at all
        ServerPlayer lone = helper.makeMockServerPlayerInLevel();
        // Clearing the sect with Optional.empty is what removes the player from the Alliance;
        // realm 5 is set so that a low realm cannot be the reason.
        MurimAttachments.update(lone, c -> c.withRealm(5).withSect(java.util.Optional.empty()));
        helper.assertTrue(!AllianceRanks.member(lone) && AllianceRanks.rankId(lone).isEmpty(),
                "a sectless wanderer is not in the Alliance");

        // and the Cult stands outside the ladder entirely
        ServerPlayer cultist = member(helper, "heavenly_demon", 3);
        CultMerit.award(cultist, 100, CultMerit.REASON_ADMIN);
        helper.assertTrue(AllianceRanks.rankId(cultist).isEmpty() && AllianceRanks.earned(cultist) == 0,
                "the Cult earns nothing for the Alliance");

        // Factions: fellow members only
        helper.assertTrue(Factions.allied(CoreGameTests.id("wudang"), CoreGameTests.id("namgung"))
                && !Factions.allied(CoreGameTests.id("wudang"), CoreGameTests.id("heavenly_demon")),
                "Factions.allied: fellow members only");
        // MurimAlliance.ID is passed where a sect id goes, so the Alliance itself resolves to the
        // righteous faction.
        helper.assertTrue(Factions.ofSect(helper.getLevel().registryAccess(), MurimAlliance.ID)
                .equals(java.util.Optional.of(Factions.RIGHTEOUS)), "the Alliance is righteous");

        // Introspection.build takes a snapshot of the player; its Alliance part carries the
        // translation key of the current rank and of the next step up the ladder.
        com.syrobex.murimcraft.introspect.IntrospectInfo info = com.syrobex.murimcraft.introspect.Introspection.build(hua);
        helper.assertTrue(info.alliance().rankKey().equals("hierarchy.murimcraft.alliance_warrior")
                && info.alliance().climb().nextKey().equals("hierarchy.murimcraft.alliance_officer"),
                "the Sect tab shows the Alliance: " + info.alliance());
        // A non-member must get exactly the NONE constant, not an Alliance part with empty fields.
        helper.assertTrue(com.syrobex.murimcraft.introspect.Introspection.build(lone).alliance()
                .equals(com.syrobex.murimcraft.introspect.IntrospectInfo.Alliance.NONE),
                "nothing for the sectless");
        helper.succeed();
    }

    /** The nine council seats, the tenth left waiting, and the titles above them. */
    private static void seats(GameTestHelper helper) {
        // The roll is fetched from the server, so it is the same object every test in the world
        // reads; clearing the Alliance branch first removes chairs left over from an earlier run.
        com.syrobex.murimcraft.hierarchy.SeatRoll roll =
                com.syrobex.murimcraft.hierarchy.SeatRoll.get(helper.getLevel().getServer());
        roll.clear(MurimAlliance.ID);

        // merit alone is not enough: a First-Rate warrior stays a Warrior
        ServerPlayer officer = member(helper, "wudang", 4);
        AllianceRanks.set(officer, 300);
        helper.assertTrue(AllianceRanks.rankId(officer).equals(java.util.Optional.of("alliance_officer")),
                "Officer: " + AllianceRanks.rankId(officer));
        ServerPlayer weak = member(helper, "wudang", 3);
        AllianceRanks.set(weak, 5000);
        helper.assertTrue(AllianceRanks.rankId(weak).equals(java.util.Optional.of("alliance_warrior")),
                "merit alone does not lift a First-Rate");

        // ten elders from two sects with equal merit for nine council seats
        int seats = 9;
        // Ten elders are made at realm 6 with 1,200 merit each; even indices are namgung and odd
        // are shaolin, five of each, so the council is not limited by sect.
        ServerPlayer[] elders = new ServerPlayer[seats + 1];
        for (int k = 0; k <= seats; k++) {
            elders[k] = member(helper, k % 2 == 0 ? "namgung" : "shaolin", 6);
            AllianceRanks.set(elders[k], 1_200);
        }
        // The checks expect the first nine set to hold elder chairs and the last one to wait,
        // because realm and merit are identical across all ten.
        for (int k = 0; k < seats; k++) {
            helper.assertTrue(AllianceRanks.rankId(elders[k]).equals(java.util.Optional.of("alliance_elder")),
                    "council seat " + k + ": " + AllianceRanks.rankId(elders[k]));
        }
        // the tenth has the merit but finds no free seat
        helper.assertTrue(AllianceRanks.rankId(elders[seats]).equals(java.util.Optional.of("alliance_officer")),
                "the tenth waits as Officer");
        // With equal merit the challenge from the tenth comes back LOST, so a tie leaves the
        // current holder seated.
        helper.assertTrue(AllianceRanks.challenge(elders[seats]) == AllianceRanks.Challenge.LOST,
                "an even bout with equal merit keeps the holder");
        // The roll must hold exactly nine elder entries, which confirms the rank ids above come
        // from real seats on the roll.
        helper.assertTrue(roll.holders(MurimAlliance.ID, "alliance_elder").size() == seats, "nine on the council");

        // settling the sect does not take the Alliance chair
        helper.assertTrue(CultMerit.rankId(elders[0]).isPresent(), "still ranked in the sect");
        // SectSeats.settle reworks the sect ranking; the Alliance chair is stored under
        // MurimAlliance.ID, so it must survive that.
        com.syrobex.murimcraft.hierarchy.SectSeats.settle(elders[0]);
        helper.assertTrue(roll.holds(MurimAlliance.ID, "alliance_elder", elders[0].getUUID()),
                "settling the sect keeps the Alliance chair");

        // war authority follows the Alliance title
        ServerPlayer vice = member(helper, "mount_hua", 7);
        CultMerit.set(vice, 900);
        AllianceRanks.set(vice, 3_000);
        helper.assertTrue(AllianceRanks.rankId(vice).equals(java.util.Optional.of("vice_leader")),
                "Vice Leader: " + AllianceRanks.rankId(vice));
        // WarAuthority reports the same Alliance id, so war permission reads the Alliance title as
        // well as sect rank.
        helper.assertTrue(com.syrobex.murimcraft.war.WarAuthority.rankId(vice).equals(java.util.Optional.of("vice_leader")),
                "the Alliance title counts for war");
        helper.assertTrue(com.syrobex.murimcraft.war.WarTableAccess.mayOrder(vice,
                com.syrobex.murimcraft.war.WarSize.LARGE), "a Vice Leader may order a large war");
        // The Officer from above is refused even a small war, so only ranks above Officer may
        // order one.
        helper.assertTrue(!com.syrobex.murimcraft.war.WarTableAccess.mayOrder(officer,
                com.syrobex.murimcraft.war.WarSize.SMALL), "an Officer may not");

        // the top seat is held by the Leader NPC; no player challenges for it
        MurimAttachments.update(vice, c -> c.withRealm(8));
        AllianceRanks.set(vice, 99_999);
        helper.assertTrue(AllianceRanks.challenge(vice) == AllianceRanks.Challenge.NOTHING,
                "no player takes the Alliance Leader's seat");
        helper.assertTrue(roll.npcHeld(MurimAlliance.ID,
                AllianceRanks.ladder(helper.getLevel().getServer()).orElseThrow()
                        .rank(0)) == 1, "the Leader holds his seat");

        // leaving the Alliance releases the chair
        MurimAttachments.update(vice, c -> c.withSect(java.util.Optional.of(CoreGameTests.id("heavenly_demon"))));
        com.syrobex.murimcraft.hierarchy.SectSeats.settle(vice);
        helper.assertTrue(roll.seatOf(MurimAlliance.ID, vice.getUUID()).isEmpty()
                && AllianceRanks.rankId(vice).isEmpty(), "leaving the Alliance frees the chair");
        // settling the waiting tenth keeps the council full
        AllianceRanks.settle(elders[seats]);
        helper.assertTrue(AllianceRanks.rankId(elders[seats]).equals(java.util.Optional.of("alliance_elder"))
                || roll.holders(MurimAlliance.ID, "alliance_elder").size() == seats, "the council stays full");
        // Clearing again at the end leaves no Alliance chairs on the shared roll for later
        // batches.
        roll.clear(MurimAlliance.ID);
        helper.succeed();
    }

    /** Everything the Alliance adds to storage and to the wire. */
    private static void saveSync(GameTestHelper helper) {
        // At realm 4, 450 merit shows as alliance_officer, so the round trip must keep the shown
        // rank along with earned.
        ServerPlayer p = member(helper, "namgung", 4);
        AllianceRanks.set(p, 450);
        com.syrobex.murimcraft.hierarchy.MeritState state = AllianceRanks.state(p);
        // State is encoded to JSON and parsed back; both getOrThrow calls throw if either step
        // fails, and the decoded value must equal the original.
        com.syrobex.murimcraft.hierarchy.MeritState back = com.syrobex.murimcraft.hierarchy.MeritState.CODEC
                .parse(com.mojang.serialization.JsonOps.INSTANCE,
                        com.syrobex.murimcraft.hierarchy.MeritState.CODEC
                                .encodeStart(com.mojang.serialization.JsonOps.INSTANCE, state).getOrThrow())
                .getOrThrow();
        helper.assertTrue(back.equals(state) && back.earned() == 450 && back.shown().equals("alliance_officer"),
                "Alliance merit round-trips: " + back);

        // the roll carries the Alliance branch to disk beside the sect seats
        com.syrobex.murimcraft.hierarchy.SeatRoll roll = new com.syrobex.murimcraft.hierarchy.SeatRoll();
        UUID a = UUID.randomUUID();
        // The same UUID holds one Alliance chair and one wudang seat, and the loaded roll must
        // keep both branches side by side.
        roll.seat(MurimAlliance.ID, "vice_leader", new com.syrobex.murimcraft.hierarchy.SeatRoll.Holder(a, "A", 7, 3_100, 5L));
        roll.seat(CoreGameTests.id("wudang"), "grand_elder", new com.syrobex.murimcraft.hierarchy.SeatRoll.Holder(a, "A", 7, 2_600, 5L));
        com.syrobex.murimcraft.hierarchy.SeatRoll loaded = com.syrobex.murimcraft.hierarchy.SeatRoll.CODEC.parse(
                com.mojang.serialization.JsonOps.INSTANCE,
                com.syrobex.murimcraft.hierarchy.SeatRoll.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, roll)
                        .getOrThrow()).getOrThrow();
        helper.assertTrue(loaded.holds(MurimAlliance.ID, "vice_leader", a)
                && loaded.holds(CoreGameTests.id("wudang"), "grand_elder", a),
                "an Alliance chair and a sect seat side by side");
        // The Alliance and Cult merit attachment types must be different objects, or the two pools
        // would share storage.
        helper.assertTrue(!com.syrobex.murimcraft.cultivation.MurimAttachments.ALLIANCE_MERIT.get()
                .equals(com.syrobex.murimcraft.cultivation.MurimAttachments.CULT_MERIT.get()),
                "a separate attachment");

        // the wire: the Alliance part decodes to what was sent
        com.syrobex.murimcraft.introspect.IntrospectInfo info = com.syrobex.murimcraft.introspect.Introspection.build(p);
        // An unpooled heap buffer (preferDirect false) is encoded and then decoded from the same
        // buffer, so the reader picks up exactly what the writer left.
        io.netty.buffer.ByteBuf buf = new io.netty.buffer.UnpooledByteBufAllocator(false).buffer();
        com.syrobex.murimcraft.introspect.IntrospectInfo.STREAM_CODEC.encode(buf, info);
        com.syrobex.murimcraft.introspect.IntrospectInfo decoded =
                com.syrobex.murimcraft.introspect.IntrospectInfo.STREAM_CODEC.decode(buf);
        helper.assertTrue(decoded.alliance().equals(info.alliance()),
                "the Alliance part reaches the client: " + decoded.alliance());
        helper.succeed();
    }

    /** The Alliance Leader himself: in the Alliance, standing beside its own. */
    private static void leader(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The catalog entry for the Alliance Leader is tied to MurimAlliance.ID, not to any single
        // sect.
        helper.assertTrue(com.syrobex.murimcraft.npc.EssentialCatalog.ALLIANCE_LEADER.sect().equals(MurimAlliance.ID),
                "the catalog seat is the Alliance's");
        // The seat is summoned at relative position (1,2,1); the returned mob is then cast to
        // SectVillager.
        com.syrobex.murimcraft.npc.NpcSeats.Summoned summoned = com.syrobex.murimcraft.npc.NpcSeats.summonSeat(
                level, com.syrobex.murimcraft.npc.EssentialCatalog.ALLIANCE_LEADER.id(),
                helper.absolutePos(new BlockPos(1, 2, 1)));
        helper.assertTrue(summoned.mob() instanceof com.syrobex.murimcraft.village.SectVillager, "he stands: " + summoned.mob());
        com.syrobex.murimcraft.village.SectVillager leader = (com.syrobex.murimcraft.village.SectVillager) summoned.mob();
        helper.assertTrue(leader.sect().equals(MurimAlliance.ID), "sect " + leader.sect());
        helper.assertTrue(leader.faction().equals(java.util.Optional.of(Factions.RIGHTEOUS)),
                "righteous: " + leader.faction());
        // the same signal cohesion reads for a player
        helper.assertTrue(com.syrobex.murimcraft.faction.AllianceSignal.alliance(leader),
                "an Alliance warrior for cohesion and flares");
        // A realm of 9 is expected for the summoned Leader, and the same value is passed to
        // NpcArts below.
        helper.assertTrue(com.syrobex.murimcraft.cultivation.MurimAttachments.get(leader).realm() == 9,
                "Natural Realm");
        // a name, not only the bare role
        helper.assertTrue(leader.getName().getString().contains("Alliance Leader")
                || leader.getName().getString().contains("·"), "named: " + leader.getName().getString());

        // and stands with the warriors of another Alliance sect
        com.syrobex.murimcraft.village.SectVillager monk =
                MurimVillages.WARRIOR.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        BlockPos at = helper.absolutePos(new BlockPos(3, 2, 1));
        monk.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        monk.setSect(CoreGameTests.id("shaolin"));
        monk.setNoAi(true);
        level.addFreshEntity(monk);
        // Alliance is checked in both directions, because isAlliedTo is called on each entity
        // separately.
        helper.assertTrue(leader.isAlliedTo(monk) && monk.isAlliedTo(leader),
                "the Leader and a Shaolin warrior stand together");

        // and has arts to fight with
        net.minecraft.core.Registry<com.syrobex.murimcraft.data.Tiered<com.syrobex.murimcraft.data.Technique>> techniques =
                level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        com.syrobex.murimcraft.data.Progression progression = level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // artsSect maps the Leader's sect to the sect whose techniques he draws on; a non-empty
        // list at realm 9 means he has attacks.
        helper.assertTrue(!com.syrobex.murimcraft.npc.NpcArts.attacks(techniques, progression,
                MurimAlliance.artsSect(leader.sect()), com.syrobex.murimcraft.cultivation.CultivationMethods.id(leader), 9).isEmpty(),
                "he has arts to fight with");

        // no Alliance city yet means no seat
        helper.assertTrue(com.syrobex.murimcraft.hierarchy.AllianceRanks.leaderSeat(level.getServer()).isEmpty(),
                "no Alliance city yet, so no seat");
        // Both mobs are discarded and the catalog id is removed from NpcSeats, so later tests in
        // the same level do not find a summoned Leader already present.
        leader.discard();
        monk.discard();
        com.syrobex.murimcraft.npc.NpcSeats.get(level).remove(
                com.syrobex.murimcraft.npc.EssentialCatalog.ALLIANCE_LEADER.id());
        helper.succeed();
    }

    /** Nearby Alliance allies raise a player's attack damage, and leaving the Alliance clears it. */
    private static void cohesion(GameTestHelper helper) {
        // Player a stands at (2,2,2); the allies added later sit 2 blocks away along x and along
        // z.
        ServerPlayer a = member(helper, "wudang", 3);
        // a warrior standing alone gets nothing and loses nothing — cohesion is an ally's
        a.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.0, 2.0, 2.0)), 0, 0);
        // base is the attribute's base value, and getAttributeValue includes modifiers, so
        // equality with base means no cohesion modifier is in effect.
        double base = a.getAttributeBaseValue(Attributes.ATTACK_DAMAGE);
        com.syrobex.murimcraft.faction.AllianceSignal.tickPlayer(a);
        helper.assertTrue(a.getAttributeValue(Attributes.ATTACK_DAMAGE) == base,
                "alone: no bonus and no penalty for a player");
        // now two Alliance allies come close
        ServerPlayer b = member(helper, "mount_hua", 3);
        b.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.0, 2.0, 2.0)), 0, 0);
        ServerPlayer c = member(helper, "namgung", 3);
        c.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.0, 2.0, 4.0)), 0, 0);
        com.syrobex.murimcraft.faction.AllianceSignal.tickPlayer(a);
        // The bonus multiplies the base value by 1 plus cohesion(2), so two allies scale damage
        // rather than add a flat amount; the 1e-6 tolerance absorbs floating-point rounding.
        double expected = base * (1.0 + com.syrobex.murimcraft.faction.AllianceSignal.cohesion(2));
        helper.assertTrue(Math.abs(a.getAttributeValue(Attributes.ATTACK_DAMAGE) - expected) < 1e-6,
                "two allies: " + a.getAttributeValue(Attributes.ATTACK_DAMAGE) + " vs " + expected);
        // and leaving the Alliance returns them to exactly what they were
        MurimAttachments.update(a, x -> x.withSect(java.util.Optional.of(CoreGameTests.id("heavenly_demon"))));
        com.syrobex.murimcraft.faction.AllianceSignal.tickPlayer(a);
        helper.assertTrue(a.getAttributeValue(Attributes.ATTACK_DAMAGE) == base,
                "leaving the Alliance clears the bonus");
        // With 99 allies playerCohesion still returns 0.3, the ceiling on a player's bonus however
        // many allies are near.
        helper.assertTrue(com.syrobex.murimcraft.faction.AllianceSignal.playerCohesion(99) == 0.3, "capped");
        helper.succeed();
    }

    /**
     * Creates a mock player in the test level and sets realm and sect in a single attachment
     * update; every test builds its members through this helper.
     */
    private static ServerPlayer member(GameTestHelper helper, String sect, int realm) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(p, c -> c.withRealm(realm).withSect(java.util.Optional.of(CoreGameTests.id(sect))));
        return p;
    }
}
