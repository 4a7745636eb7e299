package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.palace.PalaceZone;
import com.syrobex.murimcraft.village.voice.NpcVoice;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * The Demonic Cult's voices: the palace answers by rank, the Cult hears its
 * own, named figures speak in their own words, and serving the Cult pays merit.
 */
@SuppressWarnings("null")
final class NpcLineGameTests {
    private NpcLineGameTests() {}

    private static final Identifier MOUNT_HUA =
            Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");

    static void register() {
        // The extra 32 is passed only for the palace test; its meaning rests in
        // CoreGameTests.test.
        CoreGameTests.test("npc_lines_palace_reason_solo", 60, 32, NpcLineGameTests::palace);
        CoreGameTests.test("npc_lines_member_and_enemy", 60, NpcLineGameTests::member);
        CoreGameTests.test("npc_lines_named_voice", 60, NpcLineGameTests::named);
        CoreGameTests.test("cult_merit_villager_and_monster_kills", 60, NpcLineGameTests::kills);
    }

    // ---- helpers ------------------------------------------------------------

    private static SectVillager npc(GameTestHelper h, BlockPos at, Identifier sect, boolean warrior) {
        ServerLevel level = h.getLevel();
        // The warrior flag picks the entity type, which the named test relies on to get a fighter.
        SectVillager v = (warrior ? MurimVillages.WARRIOR : MurimVillages.VILLAGER).get()
                .create(level, EntitySpawnReason.EVENT);
        v.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        v.setSect(sect);
        // Without AI the villager stays where it was placed, so distances to the players hold for
        // the whole test.
        v.setNoAi(true);
        level.addFreshEntity(v);
        return v;
    }

    private static ServerPlayer player(GameTestHelper h, Optional<Identifier> sect) {
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        // Realm 2 is the same for every player here, so only the sect differs between them.
        MurimAttachments.update(p, c -> c.withRealm(2).withSect(sect));
        return p;
    }

    /** Name the line by its key, so the test holds no strings of its own. */
    private static String key(Component c) {
        // A translatable line yields its key; anything else, including null, falls back to its
        // string form, so a missing line fails the assertion rather than throwing.
        return c != null && c.getContents() instanceof TranslatableContents t
                ? t.getKey() : String.valueOf(c);
    }

    // ---- proof --------------------------------------------------------------

    /**
     * Inside a palace zone, a rankless member hears the no-rank line and an
     * outsider the intruder line.
     */
    private static void palace(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The palace zone is shared by the whole level, so it is set here and always cleared in
        // the finally below, even when an assertion fails.
        PalaceZone zone = PalaceZone.get(level);
        BlockPos at = h.absolutePos(new BlockPos(2, 2, 2));
        try {
            // The zone is anchored on the test origin, with the fourth value one block below the
            // standing height.
            zone.set(at.getX(), at.getZ(), 0, at.getY() - 1);
            SectVillager guard = npc(h, at.offset(3, 0, 3), DivineCult.SECT, true);
            SectVillager folk = npc(h, at.offset(-3, 0, 3), DivineCult.SECT, false);

            ServerPlayer member = player(h, Optional.of(DivineCult.SECT));
            ServerPlayer outsider = player(h, Optional.empty());

            // Both stand in the outer court.
            member.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 20.5, 0f, 0f);
            outsider.snapTo(at.getX() + 1.5, at.getY(), at.getZ() + 20.5, 0f, 0f);
            // This must hold first: the rank and intruder reasons below apply only to a player who
            // trespasses.
            h.assertTrue(PalaceZone.trespasser(level, member), "a rankless member in the outer court trespasses");

            // Guard and villager alike answer a rankless member with the rank line.
            h.assertTrue(guard.reason(member) == NpcVoice.Reason.PALACE_RANK,
                    "member: palace_rank, got " + guard.reason(member));
            h.assertTrue(folk.reason(member) == NpcVoice.Reason.PALACE_RANK,
                    "villager too: " + folk.reason(member));
            // Only the reason segment of the key is checked for the guard, since a guard's voice
            // prefix may differ from a villager's.
            h.assertTrue(key(guard.line(member)).contains(".palace_rank."),
                    "the line is a no-rank line: " + key(guard.line(member)));
            h.assertTrue(key(folk.line(member))
                    .startsWith("murimcraft.voice.demonic_villager.palace_rank."),
                    key(folk.line(member)));

            // Outsiders meet the intruder line.
            h.assertTrue(guard.reason(outsider) == NpcVoice.Reason.PALACE_INTRUDER,
                    "outsider: " + guard.reason(outsider));
            h.succeed();
        } finally {
            // Clearing here keeps a leftover zone from turning later tests in the same level into
            // palace tests.
            zone.clear();
        }
    }

    /** Outside the palace: members by rank, enemies, outsiders and allies. */
    private static void member(GameTestHelper h) {
        BlockPos at = h.absolutePos(new BlockPos(2, 2, 2));
        SectVillager folk = npc(h, at, DivineCult.SECT, false);

        // A rankless member outside the palace is a novice.
        ServerPlayer novice = player(h, Optional.of(DivineCult.SECT));
        // No palace zone is set in this test, so the same rankless member who was a palace
        // trespasser now reads as a novice.
        h.assertTrue(folk.reason(novice) == NpcVoice.Reason.MEMBER_NOVICE,
                "rankless member outside the palace is a novice: " + folk.reason(novice));

        // An Elder is greeted as an Elder.
        ServerPlayer elder = player(h, Optional.of(DivineCult.SECT));
        // A member of the Cult always has a membership, so orElseThrow fails the test if sect
        // assignment broke.
        SectRanks.Membership m = SectRanks.membership(elder).orElseThrow();
        // Setting merit to exactly rank 5's threshold puts the elder at that rank, assuming rank 5
        // is the Elder tier.
        CultMerit.set(elder, m.hierarchy().rank(5).merit());
        h.assertTrue(folk.reason(elder) == NpcVoice.Reason.MEMBER_ELDER,
                "elder greeted as elder: " + folk.reason(elder));
        h.assertTrue(key(folk.line(elder))
                .startsWith("murimcraft.voice.demonic_villager.member_elder."), key(folk.line(elder)));

        // An orthodox sect at the Cult is an enemy; the sectless are outsiders.
        ServerPlayer hua = player(h, Optional.of(MOUNT_HUA));
        h.assertTrue(folk.reason(hua) == NpcVoice.Reason.ENEMY,
                "another banner at the Cult: " + folk.reason(hua));
        ServerPlayer nobody = player(h, Optional.empty());
        h.assertTrue(folk.reason(nobody) == NpcVoice.Reason.OUTSIDER,
                "sectless: " + folk.reason(nobody));

        // Alliance sects are allies to each other.
        SectVillager huaFolk = npc(h, at.offset(2, 0, 0), MOUNT_HUA, false);
        // Both sects must belong to the Alliance for this ally check to pass.
        ServerPlayer wudang = player(h, Optional.of(Identifier.fromNamespaceAndPath("murimcraft", "wudang")));
        h.assertTrue(huaFolk.reason(wudang) == NpcVoice.Reason.ALLY,
                "a fellow Alliance sect: " + huaFolk.reason(wudang));
        h.succeed();
    }

    /**
     * A named role speaks in its own words: a Demonic King has his own enemy
     * lines, and never the same line twice running.
     */
    private static void named(GameTestHelper h) {
        BlockPos at = h.absolutePos(new BlockPos(2, 2, 2));
        SectVillager king = npc(h, at, DivineCult.SECT, true);
        // The rank must be set before any line is drawn, or the first line comes from the plain
        // warrior pool.
        king.setRank("demonic_king");
        ServerPlayer hua = player(h, Optional.of(MOUNT_HUA));

        String a = key(king.line(hua));
        // Two draws in a row must differ, so the enemy pool for this rank needs at least two
        // lines.
        String b = key(king.line(hua));
        h.assertTrue(a.startsWith("murimcraft.voice.demonic_king.enemy."), "a Demonic King speaks for himself: " + a);
        h.assertTrue(!a.equals(b), "two lines in a row differ: " + a);

        // A named role has a line for being struck.
        h.assertTrue(king.line(NpcVoice.Reason.STRUCK) != null, "a named role answers a blow");
        // And a plain fighter of the same sect does NOT get the named tier.
        SectVillager plain = npc(h, at.offset(2, 0, 0), DivineCult.SECT, true);
        // Null here means a plain warrior has no struck line at all, not a blank one.
        h.assertTrue(plain.line(NpcVoice.Reason.STRUCK) == null, "a plain warrior does not");
        h.succeed();
    }

    // ---- the kill-merit proof -----------------------------------------------

    /** Cult merit for killing villagers and monsters. */
    private static void kills(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos at = h.absolutePos(new BlockPos(2, 2, 2));
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.EVENT);
        villager.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        villager.setNoAi(true);
        level.addFreshEntity(villager);

        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        zombie.snapTo(at.getX() + 2.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);

        ServerPlayer cult = player(h, Optional.of(DivineCult.SECT));
        ServerPlayer hua = player(h, Optional.of(MOUNT_HUA));

        // A Cult member earns merit for a villager, once.
        h.assertTrue(CultMerit.onKill(cult, villager) == 2, "a Cult member earns 2 merit for a villager");
        // A second kill of the same entity pays nothing, so repeat calls cannot farm merit.
        h.assertTrue(CultMerit.onKill(cult, villager) == 0, "not twice for the same villager");
        // An orthodox member earns no merit, and the kill still costs standing.
        h.assertTrue(CultMerit.onKill(hua, villager) == 0, "an orthodox member earns nothing");
        // Standing loss is checked through the deeds table directly, since onKill's return reports
        // merit only.
        h.assertTrue(Factions.killDeeds(villager).containsKey("kill_villager"),
                "orthodox standing still drops for a villager");

        // Monsters give merit on the Cult's ladder only.
        h.assertTrue(CultMerit.onKill(cult, zombie) == 1, "a monster of the night: 1 merit");
        // Zombie kills are checked after the villager calls, so the 1 merit is not affected by the
        // villager kill rule.
        h.assertTrue(CultMerit.onKill(hua, zombie) == 0, "no monster merit on the orthodox ladders");

        // The entities are discarded by hand because they were added straight to the level.
        villager.discard();
        zombie.discard();
        h.succeed();
    }
}
