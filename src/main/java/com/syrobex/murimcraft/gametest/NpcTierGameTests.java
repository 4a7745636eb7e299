/*
 * Game tests for the NPC tiers: essentials that come back after death, miscellaneous villagers
 * that stay dead, the summon item, growth capped by potential, realm-driven bodies, seat keying
 * per site, nameplates, duels and NPC domains. register hands every test to CoreGameTests.test
 * with a name and tick budget. Most tests share one pattern: create an entity, write an
 * NpcStanding into NpcTiers.STANDING, then add it to the level or call NpcTiers.present so the
 * tier logic applies the standing before the assertions read it. The master, duelist, placedMaster
 * and progression helpers build the common setups. Seats live in NpcSeats data stored on the
 * level, so several tests remove their seats at the end to leave that store as they found it.
 */
package com.syrobex.murimcraft.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.domain.ActiveDomain;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.item.EssentialSummonItem;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcBody;
import com.syrobex.murimcraft.npc.NpcCombat;
import com.syrobex.murimcraft.npc.NpcDuel;
import com.syrobex.murimcraft.npc.NpcGrowth;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.npc.PlayerBody;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sect-master / essential / miscellaneous NPC tiers: permanence, growth and the bodies. */
final class NpcTierGameTests {

    /**
     * Only static test bodies live here, so the constructor is private and nothing creates an
     * instance.
     */
    private NpcTierGameTests() {
    }

    /**
     * Each call passes CoreGameTests.test a test name, a tick budget and the body to run; the two
     * domain tests pass one extra argument, 72, straight through.
     */
    static void register() {
        // The respawn test gets 80 ticks, twice the usual 40.
        CoreGameTests.test("npc_essential_respawns", 80, NpcTierGameTests::essential);
        CoreGameTests.test("npc_misc_stays_dead", 40, NpcTierGameTests::misc);
        CoreGameTests.test("npc_essential_summon", 40, NpcTierGameTests::summon);
        CoreGameTests.test("npc_rank_nine_player_bodies", 40, NpcTierGameTests::rankNine);
        CoreGameTests.test("npc_potential_ceiling", 40, NpcTierGameTests::ceiling);
        CoreGameTests.test("npc_offline_growth", 40, NpcTierGameTests::offline);
        CoreGameTests.test("npc_technique_qi", 40, NpcTierGameTests::casts);
        // Both duel tests share duel(): the lambda fixes the NPC realm, the player realm and the
        // outcome the curves must predict, so realm 6 against 3 expects an NPC win and 3 against 3
        // expects an even result.
        CoreGameTests.test("npc_duel_higher_realm", 40,
                h -> duel(h, 6, 3, NpcDuel.Outcome.NPC_WINS, "sect_master/duel_higher"));
        CoreGameTests.test("npc_duel_even_realm", 40,
                h -> duel(h, 3, 3, NpcDuel.Outcome.EVEN, "sect_master/duel_even"));
        CoreGameTests.test("npc_master_seat_per_site", 40, NpcTierGameTests::perSite);
        CoreGameTests.test("npc_legacy_master_seat", 40, NpcTierGameTests::legacySeat);
        CoreGameTests.test("npc_unloaded_holder_kept", 40, NpcTierGameTests::unloadedHolder);
        CoreGameTests.test("npc_legacy_council_elder", 40, NpcTierGameTests::legacyElder);
        CoreGameTests.test("npc_nameplate_keeps_names", 40, NpcTierGameTests::nameplates);
        CoreGameTests.test("npc_guard_body_floor", 40, NpcTierGameTests::guardBody);
        CoreGameTests.test("npc_cult_body_single_source", 40, NpcTierGameTests::cultBody);
        // This test finishes through succeedWhen, which retries until the domain has closed, so it
        // has a 300-tick budget instead of 40.
        CoreGameTests.test("npc_domain_closes_after_fight", 300, 72, NpcTierGameTests::domainCloses);
        CoreGameTests.test("npc_domain_headroom_solo", 40, 72, NpcTierGameTests::domainHeadroom);
    }

    /** An essential dies, stays dead, and returns whole on the delay. */
    private static void essential(GameTestHelper helper) {
        // The master is built and given its standing before addFreshEntity, so the level first
        // sees it with a known realm and progress.
        ServerLevel level = helper.getLevel();
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        var master = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.COMMAND);
        // The seat identifier passed here is the "test_seat" used in the catalog key noted just
        // below.
        master.setup(Identifier.fromNamespaceAndPath("murimcraft", "test_seat"), true);
        master.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        master.setNoAi(true);
        // The key noted here is the bare form; the assertion further down expects the stored
        // identity to be EssentialCatalog.sited of this key at the spawn position.
        NpcTiers.note(master, "sect_master/test_seat");
        // Realm 4 and progress 0.35 are stamped so the returned body can be checked against known
        // numbers instead of whatever the default standing would be.
        var stamped = NpcTiers.standing(master).withProgress(4, 0.35f);
        master.setData(NpcTiers.STANDING, stamped);
        level.addFreshEntity(master);
        String name = master.getName().getString();
        String identity = NpcTiers.standing(master).identity();
        // Identity is per site: sited("sect_master/test_seat", pos) has to equal the identity the
        // standing carries once the master is in the level.
        helper.assertTrue(EssentialCatalog.sited("sect_master/test_seat", pos).equals(identity),
                "identity is per site: " + identity);

        // The UUID and game time are captured before death: the UUID proves the returned body is a
        // new entity, and the time anchors the delay check.
        UUID fallen = master.getUUID();
        long now = level.getGameTime();
        // Both conditions are checked because hurtServer returning true only says the hit landed;
        // the 10000 damage must also leave the master dead.
        helper.assertTrue(master.hurtServer(level, level.damageSources().generic(), 10000.0f) && !master.isAlive(),
                "the essential died");
        // existing(level) may return null when no seat data exists, so a non-null result already
        // shows the death wrote something.
        NpcSeats seats = NpcSeats.existing(level);
        helper.assertTrue(seats != null, "the wait was saved");
        var seat = seats.seat(identity);
        helper.assertTrue(seat != null && seat.pending(), "a return is waiting");
        // Subtracting one accepts any due tick from now + 5999 on; for example, with now at 1000 a
        // due of 7000 passes and one of 6998 fails.
        helper.assertTrue(seat.due() >= now + 6000L - 1,
                "the delay is the essential wait: " + (seat.due() - now));
        // Progress is a float, so it is compared within 0.0001 instead of with ==.
        helper.assertTrue(seat.realm() == 4 && Math.abs(seat.progress() - 0.35f) < 0.0001f,
                "realm and progress were copied");

        // Not a tick earlier, and the old body stays dead.
        helper.assertTrue(NpcSeats.reapOne(level, identity, now) == null, "they do not return early");
        Entity corpse = level.getEntity(fallen);
        helper.assertTrue(corpse == null || !corpse.isAlive(), "the body stays dead");

        // It survives a save and a load.
        JsonElement json = NpcSeats.CODEC.encodeStart(JsonOps.INSTANCE, NpcSeats.existing(level)).getOrThrow();
        NpcSeats loaded = NpcSeats.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        level.getDataStorage().set(NpcSeats.TYPE, loaded);
        helper.assertTrue(NpcSeats.existing(level).seat(identity).pending(), "the wait survives a save and load");

        // seat.due() is read from the seat fetched before the reload; reaping exactly at that tick
        // is the earliest moment the return may happen.
        Mob back = NpcSeats.reapOne(level, identity, seat.due());
        // A different UUID shows a fresh entity was spawned instead of the old one being revived.
        helper.assertTrue(back != null && back.isAlive() && !back.getUUID().equals(fallen), "a new body stands");
        var stood = NpcTiers.standing(back);
        helper.assertTrue(stood != null && identity.equals(stood.identity())
                && stood.tier() == NpcTier.ESSENTIAL, "same identity");
        // Potential is compared with the stamped standing, so the ceiling must survive death,
        // saving, loading and respawn.
        helper.assertTrue(stood.realm() == 4 && Math.abs(stood.progress() - 0.35f) < 0.0001f
                        && stood.potential() == stamped.potential(),
                "realm, progress and ceiling came back: " + stood);
        helper.assertTrue(name.equals(back.getName().getString()),
                "name came back: " + back.getName().getString() + " vs " + name);
        // home() in the stamped standing is the spawn block, so the new body must stand on exactly
        // that block.
        helper.assertTrue(back.blockPosition().equals(stamped.home()),
                "they returned to the home seat " + back.blockPosition());
        helper.succeed();
    }

    /** An ordinary villager leaves no seat behind and is gone for good. */
    private static void misc(GameTestHelper helper) {
        // Same spawn pattern as the essential test, but with no standing written: the tier is
        // whatever the level assigns to a sect villager.
        ServerLevel level = helper.getLevel();
        var villager = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        villager.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        villager.setNoAi(true);
        // The seat count is taken before spawning so the comparison after death shows whether
        // dying opened a seat.
        int stored = NpcSeats.stored(level);
        level.addFreshEntity(villager);

        NpcStanding standing = NpcTiers.standing(villager);
        helper.assertTrue(standing != null && standing.tier() == NpcTier.MISCELLANEOUS
                && standing.identity().isEmpty(), "a villager is miscellaneous");
        // The assigned ceiling must be at least the current realm and no more than 8.
        helper.assertTrue(standing.potential() >= standing.realm() && standing.potential() <= 8,
                "their ceiling is an existing player realm: " + standing.potential());

        UUID id = villager.getUUID();
        villager.hurtServer(level, level.damageSources().generic(), 10000.0f);
        helper.assertTrue(!villager.isAlive(), "the villager died");
        helper.assertTrue(NpcSeats.stored(level) == stored, "no seat was opened for them");
        // reap processes the whole queue at the current tick; even then nothing may bring this
        // villager back.
        NpcSeats.reap(level, level.getGameTime());
        Entity still = level.getEntity(id);
        // getEntity may return null once the entity is removed, so both null and a dead entity
        // count as staying dead.
        helper.assertTrue(still == null || !still.isAlive(), "they stay dead");
        helper.succeed();
    }

    /** The summon item places a named essential, and withholds it from a survival player without permission. */
    private static void summon(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The mock player stands inside the test area so any summoned NPC is placed there too.
        var player = helper.makeMockServerPlayerInLevel();
        player.snapTo(helper.absoluteVec(new Vec3(2.5, 2, 2.5)), 0, 0);
        var stack = new ItemStack(MurimItems.ESSENTIAL_SUMMON.get());
        // The ESSENTIAL_ID component on the stack selects which essential a use would summon.
        stack.set(MurimItems.ESSENTIAL_ID.get(), "alchemist");
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);

        player.setGameMode(GameType.SURVIVAL);
        // The denial path is only checked when allowed() says the survival player has no
        // permission; if the mock player does have it, this block is skipped and the test goes
        // straight to creative.
        if (!EssentialSummonItem.allowed(player)) {
            // If the item ignored permission it would place here and this would catch it.
            InteractionResult denied = stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
            helper.assertTrue(denied == InteractionResult.FAIL,
                    "a survival player without permission cannot summon");
            helper.assertTrue(NpcSeats.living(level, "alchemist") == null, "nothing was placed");
        }

        player.setGameMode(GameType.CREATIVE);
        // A sneaking use changes the selection instead of summoning; starting from "alchemist",
        // one use must land on "blacksmith".
        player.setShiftKeyDown(true);
        stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        helper.assertTrue("blacksmith".equals(EssentialSummonItem.selected(stack)),
                "sneak-use cycles: " + EssentialSummonItem.selected(stack));
        player.setShiftKeyDown(false);
        // The selection is reset to "alchemist" so the plain use below summons a known identity.
        stack.set(MurimItems.ESSENTIAL_ID.get(), "alchemist");

        InteractionResult used = stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        helper.assertTrue(used == InteractionResult.SUCCESS, "use summons");
        // living() looks up the currently living mob for an identity, so the summon is found
        // through the seat store instead of by searching the area.
        Mob mob = NpcSeats.living(level, "alchemist");
        helper.assertTrue(mob != null && mob.isAlive(), "the alchemist stands");
        NpcStanding standing = NpcTiers.standing(mob);
        helper.assertTrue(standing != null && standing.tier() == NpcTier.ESSENTIAL
                && "alchemist".equals(standing.identity()), "they are the named essential");
        // Summoning must not start the NPC above its own potential.
        helper.assertTrue(standing.realm() <= standing.potential(), "spawn does not start above the ceiling");
        helper.assertTrue(mob.isCustomNameVisible() && !mob.getName().getString().isEmpty(),
                "the nameplate name is set");
        helper.succeed();
    }

    /**
     * The two rank-nine entries summon the usual sect-warrior entity at realm 9
     * and wear the matching body skin.
     */
    private static void rankNine(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // ids and skins are parallel arrays: the entry at index i must wear the skin at the same
        // index.
        String[] ids = {"alliance_leader", "heavenly_demon"};
        PlayerBody.Skin[] skins = {PlayerBody.Skin.STEVE, PlayerBody.Skin.HEROBRINE};
        for (int i = 0; i < ids.length; i++) {
            String key = EssentialCatalog.summonKey(ids[i]);
            // The summon key is cleared from the seat data of every loaded level so a seat left by
            // an earlier run does not block or redirect this summon.
            for (ServerLevel l : level.getServer().getAllLevels()) {
                NpcSeats d = NpcSeats.existing(l);
                if (d != null) d.remove(key);
            }
            // Distinct offsets, both inside the test area.
            var summoned = NpcSeats.summonSeat(level, ids[i], helper.absolutePos(new BlockPos(1 + 2 * i, 2, 2)));
            Mob mob = summoned.mob();
            helper.assertTrue(mob instanceof SectVillager, ids[i] + " stands: " + mob);
            SectVillager v = (SectVillager) mob;
            helper.assertTrue(v.getType() == MurimVillages.WARRIOR.get() && v.isWarrior(),
                    ids[i] + " is the usual warrior entity");
            // PlayerBody.of maps the villager's rank to a skin; each rank-nine entry must map to
            // its own skin.
            helper.assertTrue(PlayerBody.of(v.rank()) == skins[i],
                    ids[i] + " wears " + skins[i] + ": rank " + v.rank());
            // Realm 9 is read from the cultivation attachment, not from the standing, so both
            // stores must agree on the summon.
            helper.assertTrue(MurimAttachments.get(v).realm() == 9,
                    ids[i] + " is Natural Realm: " + MurimAttachments.get(v).realm());
            NpcStanding standing = NpcTiers.standing(v);
            helper.assertTrue(standing != null && standing.tier() == NpcTier.ESSENTIAL
                    && ids[i].equals(standing.identity()), ids[i] + " is essential");
            // The realm plate is on like every cultivator's.
            helper.assertTrue(v.isCustomNameVisible() && v.getName().getString().contains("\u00b7"),
                    ids[i] + " has a name \u00b7 realm plate: " + v.getName().getString());
            v.discard();
            // Cleanup discards the mob and removes the seat so later runs start clean.
            NpcSeats.get(level).remove(ids[i]);
        }
        helper.succeed();
    }

    /** A living NPC cannot grow past its potential, whatever it is given. */
    private static void ceiling(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The villager is added first and then overwritten with a fixed standing, replacing
        // whatever tier and ceiling the spawn assigned.
        var villager = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        villager.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        villager.setNoAi(true);
        level.addFreshEntity(villager);
        String dimension = level.dimension().identifier().toString();
        // Arguments are realm 2, potential 3, progress 0.99 plus home and dimension, so a single
        // pulse has enough progress to reach the ceiling.
        villager.setData(NpcTiers.STANDING,
                NpcStanding.miscellaneous(2, 3, 0.99f, pos, dimension));

        NpcStanding end = NpcTiers.standing(villager);
        // Each of the 80 pulses is checked, not only the last, so a realm that overshoots the
        // ceiling and falls back would still fail.
        for (int i = 0; i < 80; i++) {
            NpcTiers.pulse(villager);
            end = NpcTiers.standing(villager);
            helper.assertTrue(end.realm() <= end.potential(),
                    "pulse " + i + " reached " + end.realm() + " / " + end.potential());
        }
        // The ceiling was the vessel: the realm stopped, the leftover did not carry.
        helper.assertTrue(end.realm() == 3 && end.progress() == 0.0f, "they stop on the ceiling: " + end);

        // At the ceiling, even progress does not build.
        villager.setData(NpcTiers.STANDING, end.withProgress(3, 0.5f));
        NpcTiers.pulse(villager);
        NpcStanding capped = NpcTiers.standing(villager);
        helper.assertTrue(capped.realm() == capped.potential() && capped.progress() == 0.0f,
                "a full ceiling does not move: " + capped);
        helper.succeed();
    }

    /** Growth waits for the world - offline time climbs no further - and only an essential climbs it at all. */
    private static void offline(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        String dimension = level.dimension().identifier().toString();
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));

        var essential = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        essential.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        essential.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        essential.setNoAi(true);
        // One growth span unloaded, starting one realm below the ceiling.
        int span = NpcGrowth.span(NpcTier.ESSENTIAL);
        // When game time has not yet passed one span, it cannot be set a span back, so grownAt
        // falls to 1 and the branch below handles catch-up.
        long grownAt = now > span ? now - span : 1;
        NpcStanding staged = NpcStanding.essential("blacksmith", 2, 3, 0.99f, pos, dimension).withGrownAt(grownAt);
        // Fallback for a young world: start at realm 1, progress 0 from tick 1 and catch up to
        // tick 1 + 400 spans, more than enough to reach the ceiling; then grownAt moves to now, at
        // least 1, so the level finds nothing more to add.
        if (now <= span) {
            // The clock has not been up long enough to carry a span back - catch up from tick one instead.
            staged = NpcGrowth.catchUp(staged.withProgress(1, 0.0f).withGrownAt(1), 1 + 400L * span)
                    .withGrownAt(Math.max(now, 1L));
        }
        essential.setData(NpcTiers.STANDING, staged);
        // Adding the entity is what applies the elapsed time; the standing read straight after
        // must already be on realm 3 with progress cleared.
        level.addFreshEntity(essential);
        NpcStanding grown = NpcTiers.standing(essential);
        helper.assertTrue(grown != null && grown.realm() == 3 && grown.progress() == 0.0f,
                "offline time stops on the ceiling: " + grown);
        // The stopped standing reaches the nameplate: the name carries the realm.
        String plate = essential.getName().getString();
        // Three forms are accepted: a plate with the middle dot, one showing "Peak", or a
        // translatable realm key left unresolved in the custom name component.
        helper.assertTrue(essential.isCustomNameVisible()
                        && (plate.contains("\u00b7") || plate.contains("Peak")
                        || essential.getCustomName().toString().contains("realm.murimcraft")),
                "the nameplate carries the realm: " + plate + " / " + essential.getCustomName());
        // And time has no reason to keep counting for them.
        long clock = grown.grownAt();
        NpcTiers.present(essential);
        NpcStanding again = NpcTiers.standing(essential);
        helper.assertTrue(again.realm() == 3 && again.progress() == 0.0f && again.grownAt() == clock,
                "a second look does not pass the ceiling: " + again);

        // Unloaded time does not cultivate a miscellaneous villager.
        var misc = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        var otherPos = helper.absolutePos(new BlockPos(4, 2, 2));
        misc.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        misc.snapTo(otherPos.getX() + 0.5, otherPos.getY(), otherPos.getZ() + 0.5, 0, 0);
        misc.setNoAi(true);
        level.addFreshEntity(misc);
        NpcStanding before = NpcTiers.standing(misc);
        // grownAt is set a million ticks back, far more than any span, so any offline growth for
        // this tier would show as a realm or progress change.
        misc.setData(NpcTiers.STANDING, before.withGrownAt(now - 1_000_000));
        NpcTiers.present(misc);
        NpcStanding after = NpcTiers.standing(misc);
        // Progress is compared within 1e-4 because it is a float.
        helper.assertTrue(after.tier() == NpcTier.MISCELLANEOUS
                        && after.realm() == before.realm()
                        && Math.abs(after.progress() - before.progress()) < 1.0e-4f,
                "unloaded miscellaneous time does not cultivate: " + before + " -> " + after);
        helper.succeed();
    }

    /**
     * An NPC casts through TechniqueCaster and pays the art's qi_cost times the
     * cost factor; its body follows its realm.
     */
    private static void casts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every body check in this test is measured against the default progression curve.
        Progression progression = progression(level);

        // The realm is the body: an L6 master swings on the L6 curve.
        SectMaster master = master(helper, "sect_master/cast_probe", 6);
        // forMob gives this master's actual body at realm 6; NpcBody.of gives the bare curve value
        // for the realm.
        NpcBody body = NpcBody.forMob(progression, master, 6);
        // Attack damage must match the bare curve within 0.05, while max health may be equal to or
        // above it.
        helper.assertTrue(Math.abs(body.attackDamage() - NpcBody.of(progression, 6).attackDamage()) < 0.05f
                        && body.maxHealth() >= NpcBody.of(progression, 6).maxHealth(),
                "the realm curve lifts the master's own body: " + body);
        helper.assertTrue(Math.abs(master.getMaxHealth() - body.maxHealth()) < 0.05f,
                "health follows the realm: " + master.getMaxHealth());
        helper.assertTrue(Math.abs(master.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() - body.attackDamage()) < 0.05,
                "damage follows the realm: " + master.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue());
        // The starting qi pool is saved so the cost of one cast can be measured by subtraction.
        float pool = MurimAttachments.get(master).qi();
        helper.assertTrue(Math.abs(pool - body.qi()) < 0.05f, "qi pool follows the realm: " + pool);
        // Cultivators.realm and CombatDamage.realm are the same realm read by two paths; both must
        // give 6 for the master.
        helper.assertTrue(Cultivators.realm(master) == 6 && CombatDamage.realm(master) == 6,
                "players and NPCs share the realm read");

        float health = master.getHealth();
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.snapTo(helper.absoluteVec(new Vec3(2.5, 2, 6.5)), 0, 0);
        // Zeroing tickCount puts the master outside its usual combat timing, so the cast below
        // runs only because it is called directly.
        master.tickCount = 0; // off the brain's clock - the cast is driven by hand
        // Ask which art comes next rather than assuming a loadout.
        Identifier art = NpcCombat.nextArt(master);
        helper.assertTrue(art != null, "the master has a sect art");
        Cultivation learned = MurimAttachments.get(master);
        // The technique's tier comes from progression.swordTier of the master's realm and its
        // mastery of that art, the same inputs a cast would use.
        Technique technique = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .getValue(art).at(progression.swordTier(learned.realm(), learned.mastery(art)));
        // Expected cost is qiCost times costFactor; for example a cost of 10 with a factor of 1.5
        // must drain exactly 15 qi, within 0.001.
        float expected = technique.qiCost() * TechniqueCaster.costFactor(level, master, technique);
        helper.assertTrue(expected > 0.0f, "the art has a price: " + art + " " + technique.qiCost());
        TechniqueCaster.Result result = NpcCombat.cast(master, player);
        helper.assertTrue(result == TechniqueCaster.Result.OK, "the sect art cast: " + result);
        float left = MurimAttachments.get(master).qi();
        helper.assertTrue(Math.abs((pool - left) - expected) < 1.0e-3f,
                "spent qi_cost \u00d7 costFactor: " + (pool - left) + " vs " + expected + " (" + art + ")");
        // The cast must be paid from qi alone, so health stays within 0.05 of its value before the
        // cast.
        helper.assertTrue(Math.abs(master.getHealth() - health) < 0.05f,
                "the cast did not spend health: " + master.getHealth());

        // A non-cultivator has no realm to read.
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setNoAi(true);
        var zombiePos = helper.absolutePos(new BlockPos(6, 2, 2));
        zombie.snapTo(zombiePos.getX() + 0.5, zombiePos.getY(), zombiePos.getZ() + 0.5, 0, 0);
        level.addFreshEntity(zombie);
        // CombatDamage.realm returns -1 for a mob with no cultivation, which is how the realm gap
        // is skipped.
        helper.assertTrue(CombatDamage.realm(zombie) == -1,
                "a non-cultivator still skips the realm gap: " + CombatDamage.realm(zombie));
        helper.succeed();
    }

    /** NpcDuel's curves, played out between a real NPC and a real player. */
    private static void duel(GameTestHelper helper, int npcRealm, int playerRealm,
                             NpcDuel.Outcome expected, String identity) {
        ServerLevel level = helper.getLevel();
        Progression progression = progression(level);
        // The simulation predicts both the outcome and the exact number of rounds the live
        // exchange below must take.
        NpcDuel.Result sim = NpcDuel.fight(progression, npcRealm, playerRealm);
        helper.assertTrue(sim.outcome() == expected, "the curves say " + sim);

        var master = duelist(helper, npcRealm);
        // The bare realm body, nothing added.
        helper.assertTrue(NpcBody.forMob(progression, master, npcRealm).equals(NpcBody.of(progression, npcRealm)),
                "the duellist is the bare realm body");
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.snapTo(helper.absoluteVec(new Vec3(4.5, 2, 2.5)), 0, 0);
        // The player's realm is set on the cultivation attachment only; the health check below
        // shows that raising it leaves the player's max health at 20.
        MurimAttachments.update(player, c -> c.withRealm(playerRealm));
        // Start from full health.
        player.setHealth(player.getMaxHealth());
        helper.assertTrue(Math.abs(player.getMaxHealth() - 20.0f) < 0.1f,
                "a player's health is not scaled: " + player.getMaxHealth());
        helper.assertTrue(Cultivators.realm(player) == playerRealm && Cultivators.realm(master) == npcRealm,
                "both realms are readable");

        // Trade NpcDuel's blows until one side falls or 64 rounds pass.
        NpcDuel.Exchange blow = NpcDuel.exchange(progression, npcRealm, playerRealm);
        float npcHp = master.getHealth();
        float playerHp = player.getHealth();
        int rounds = 0;
        // Both sides strike in the same round, so both may reach zero together; the 64-round cap
        // stops a loop in which neither side falls.
        while (rounds < 64 && npcHp > 0.0f && playerHp > 0.0f) {
            rounds++;
            npcHp -= blow.playerToNpc();
            playerHp -= blow.npcToPlayer();
            // Health is clamped at 0 before being written back to the entities, while the loop
            // keeps the unclamped values for its checks.
            master.setHealth(Math.max(0.0f, npcHp));
            player.setHealth(Math.max(0.0f, playerHp));
        }
        NpcDuel.Outcome got = outcome(master, player);
        // The live result must match the expected outcome and take as many rounds as the
        // simulation; for example, 5 damage a round against 40 health ends in 8 rounds.
        helper.assertTrue(got == expected && rounds == sim.rounds(),
                "duel " + got + " in " + rounds + " rounds (sim " + sim.rounds() + "); npc "
                        + master.getHealth() + "/" + master.getMaxHealth() + " player "
                        + (player.isAlive() ? player.getHealth() : 0.0f));
        helper.succeed();
    }

    /**
     * An entity counts as up only when it is living, alive and above zero health, so a dead or
     * zero-health body is down.
     */
    private static boolean up(Entity entity) {
        return entity instanceof LivingEntity living && living.isAlive() && living.getHealth() > 0.0f;
    }

    /** Read the result from the bodies, with the duel's margin. */
    private static NpcDuel.Outcome outcome(Mob npc, ServerPlayer player) {
        // If both are up or both are down the duel is even, whichever body lost more.
        boolean npcUp = up(npc);
        boolean playerUp = up(player);
        if (npcUp == playerUp) {
            return NpcDuel.Outcome.EVEN;
        }
        // The survivor's health fraction sets the margin; with only one side up, that side is the
        // one measured.
        float left = npcUp
                ? npc.getHealth() / npc.getMaxHealth()
                : player.getHealth() / player.getMaxHealth();
        // A close win is scored even: a survivor at 10/40 = 0.25 gives EVEN, while one at 20/40 =
        // 0.5 gives a clear win.
        if (left <= 0.35f) {
            return NpcDuel.Outcome.EVEN;
        }
        return npcUp ? NpcDuel.Outcome.NPC_WINS : NpcDuel.Outcome.PLAYER_WINS;
    }

    /** A named essential master at the given realm, with ceiling 8. */
    private static SectMaster master(GameTestHelper helper, String identity, int realm) {
        ServerLevel level = helper.getLevel();
        SectMaster master = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.COMMAND);
        // The master is set up for mount_hua whatever identity string the caller passes, so sect
        // data comes from that sect.
        master.setup(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"), true);
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        master.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        master.setNoAi(true);
        String dimension = level.dimension().identifier().toString();
        // grownAt is set to the current tick so adding the entity finds no elapsed time and the
        // realm stays exactly as given.
        master.setData(NpcTiers.STANDING,
                NpcStanding.essential(identity, realm, 8, 0.0f, pos, dimension)
                        .withGrownAt(level.getGameTime()));
        level.addFreshEntity(master);
        // present runs after the entity enters the level; the casts test relies on the master's
        // health, damage and qi matching the realm once this returns.
        NpcTiers.present(master);
        return master;
    }

    /** A miscellaneous sect villager at the given realm, with ceiling 8. */
    private static SectVillager duelist(GameTestHelper helper, int realm) {
        ServerLevel level = helper.getLevel();
        // Like master(), but miscellaneous, so the duellist's body has only the bare realm curve.
        SectVillager v = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        v.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        v.setNoAi(true);
        String dimension = level.dimension().identifier().toString();
        // Realm as given, ceiling 8, no progress, home at the spawn block.
        v.setData(NpcTiers.STANDING,
                NpcStanding.miscellaneous(realm, 8, 0.0f, pos, dimension)
                        .withGrownAt(level.getGameTime()));
        level.addFreshEntity(v);
        NpcTiers.present(v);
        return v;
    }

    /** Builds a placed master of `sect`, not yet added to the level. */
    private static SectMaster placedMaster(GameTestHelper helper, String sect, BlockPos rel) {
        ServerLevel level = helper.getLevel();
        // The master is returned before addFreshEntity so callers can write a standing or seats
        // first and control what the level sees on load.
        SectMaster master = MurimSites.SECT_MASTER.get().create(level, EntitySpawnReason.COMMAND);
        master.setup(Identifier.fromNamespaceAndPath("murimcraft", sect), true);
        var pos = helper.absolutePos(rel);
        master.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        master.setNoAi(true);
        return master;
    }

    /**
     * Two placed masters of the SAME sect resolve to two DISTINCT seats - the
     * site is the identity, so neither steals the other's seat - and each
     * returns to the right home on death. This is the per-site keying.
     */
    private static void perSite(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Both masters share one sect and differ only in position, so any difference in identity
        // can only come from the site.
        SectMaster a = placedMaster(helper, "site_probe", new BlockPos(1, 2, 1));
        SectMaster b = placedMaster(helper, "site_probe", new BlockPos(4, 2, 4));
        level.addFreshEntity(a);
        level.addFreshEntity(b);

        String ia = NpcTiers.standing(a).identity();
        String ib = NpcTiers.standing(b).identity();
        // Both identities must start with the bare key followed by "@" and still differ, one per
        // site.
        helper.assertTrue(ia.startsWith("sect_master/site_probe@") && ib.startsWith("sect_master/site_probe@")
                        && !ia.equals(ib), "one seat per site: " + ia + " / " + ib);
        // resolve must map a sited id back to its catalog entry, whose kind is SECT_MASTER.
        helper.assertTrue(EssentialCatalog.resolve(ia) != null
                        && EssentialCatalog.resolve(ia).kind() == EssentialCatalog.Kind.SECT_MASTER,
                "a sited id resolves to its catalog shape");
        // Per-site keying changes the identity only; the displayed title stays the same for both.
        helper.assertTrue(a.getName().getString().equals(b.getName().getString()),
                "both carry the same title");

        a.hurtServer(level, level.damageSources().generic(), 10000.0f);
        b.hurtServer(level, level.damageSources().generic(), 10000.0f);
        NpcSeats seats = NpcSeats.existing(level);
        helper.assertTrue(seats.seat(ia).pending() && seats.seat(ib).pending(), "both deaths queued a return");

        // Reaping at the later of the two due ticks makes sure both seats are ready when each is
        // reaped.
        long due = Math.max(seats.seat(ia).due(), seats.seat(ib).due());
        Mob backA = NpcSeats.reapOne(level, ia, due);
        Mob backB = NpcSeats.reapOne(level, ib, due);
        // The two returned mobs must be different objects, so one seat did not answer for both.
        helper.assertTrue(backA != null && backB != null && backA != backB, "two masters stand again");
        helper.assertTrue(ia.equals(NpcTiers.standing(backA).identity())
                        && ib.equals(NpcTiers.standing(backB).identity()), "same identities");
        // Each body must come back to the block it was first placed on, which shows the home
        // stayed tied to its own seat.
        helper.assertTrue(backA.blockPosition().equals(helper.absolutePos(new BlockPos(1, 2, 1)))
                && backB.blockPosition().equals(helper.absolutePos(new BlockPos(4, 2, 4))),
                "each at its own site");
        backA.discard();
        backB.discard();
        // Both sited seats are removed so a later run does not find them pending or taken.
        NpcSeats.get(level).remove(ia); // tidy so a re-run is clean
        NpcSeats.get(level).remove(ib);
        helper.succeed();
    }

    /**
     * A master saved before per-site keying - still on the shared
     * "sect_master/&lt;sect&gt;" key - is RE-KEYED in place when its chunk
     * next loads (its seat is not doubled), and a pending return on the
     * shared key comes back under its own site's key.
     */
    private static void legacySeat(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // bare is the shared key without a site, the form that per-site keying replaces.
        String bare = "sect_master/legacy_probe";
        String dimension = level.dimension().identifier().toString();
        BlockPos homeA = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos homeB = helper.absolutePos(new BlockPos(5, 2, 5));

        // Recreate an old save: a live master on the bare id + a seat on it.
        SectMaster a = placedMaster(helper, "legacy_probe", new BlockPos(1, 2, 1));
        // The master's standing carries the bare identity, as a master saved before sited keys
        // would.
        a.setData(NpcTiers.STANDING,
                NpcStanding.essential(bare, 3, 8, 0.0f, homeA, dimension)
                        .withGrownAt(level.getGameTime()));
        NpcSeats data = NpcSeats.get(level);
        // A seat under the bare key holding a's UUID and not pending stands in for an old saved
        // seat.
        data.put(new NpcSeats.Seat(bare, Optional.of(a.getUUID()), false, 0L,
                3, 8, 0.0f, homeA, dimension,
                "sect_master", "murimcraft:legacy_probe", true, "", "", false, false,
                level.getGameTime()));
        // Adding the entity is the load moment: the re-keying must happen here, before any
        // assertion below runs.
        level.addFreshEntity(a); // its chunk now loads

        // sitedA is the key the catalog builds from the bare key and a's home.
        String sitedA = EssentialCatalog.sited(bare, homeA);
        helper.assertTrue(sitedA.equals(NpcTiers.standing(a).identity()),
                "the loaded master took its site: " + NpcTiers.standing(a).identity());
        // After re-keying, the bare seat is gone instead of being left beside the sited one.
        helper.assertTrue(data.seat(bare) == null, "the shared seat it held is gone");
        // The sited seat must hold a's UUID, so the holder moved to the new key.
        helper.assertTrue(data.seat(sitedA) != null
                        && a.getUUID().equals(data.seat(sitedA).entity().orElse(null)),
                "its own seat holds it");

        // A return still waiting on the shared key comes back under its own site's key.
        long now = level.getGameTime();
        // A second bare seat, pending with no holder and due now, at homeB and realm 4, models a
        // return waiting under the old key.
        data.put(new NpcSeats.Seat(bare, Optional.empty(), true, now,
                4, 8, 0.0f, homeB, dimension,
                "sect_master", "murimcraft:legacy_probe", true, "", "", false, false,
                now));
        // Reaping the bare key at its due tick must spawn the NPC under the key built from homeB.
        Mob b = NpcSeats.reapOne(level, bare, now);
        String sitedB = EssentialCatalog.sited(bare, homeB);
        helper.assertTrue(b != null && sitedB.equals(NpcTiers.standing(b).identity()),
                "the pending return came back sited");
        // After the reap the bare key is empty and the sited key holds a non-pending seat, so the
        // return was moved and not copied.
        helper.assertTrue(data.seat(bare) == null && data.seat(sitedB) != null
                        && !data.seat(sitedB).pending(),
                "re-keyed, not doubled");
        helper.assertTrue(b.blockPosition().equals(homeB), "at its own home");

        a.discard();
        b.discard();
        // Both sited keys are removed because the re-keying moved the seats off the bare key.
        data.remove(sitedA);
        data.remove(sitedB);
        helper.succeed();
    }

    /**
     * A second loaded body of a sited master must NOT take a seat that an
     * UNLOADED holder still owns. The unloaded holder stays sole occupant, and
     * the loaded body's death does not queue its seat. Also: the summon item
     * makes no twin beside an unloaded holder.
     */
    private static void unloadedHolder(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        String dimension = level.dimension().identifier().toString();
        // A random UUID that no entity in this level carries stands for a holder whose chunk is
        // not loaded.
        UUID away = UUID.randomUUID(); // an entity that is not in this level
        var home = helper.absolutePos(new BlockPos(1, 2, 1));

        // Seat one, held by a UUID no loaded entity carries.
        SectMaster body = placedMaster(helper, "unloaded_probe",
                new BlockPos(1, 2, 1));
        // The identity is the sited form for the home block, the same key a placed master there
        // would resolve to.
        String identity = EssentialCatalog.sited("sect_master/unloaded_probe", home);
        NpcSeats data = NpcSeats.get(level);
        // The seat is held by the away UUID and not pending, so it is occupied, though its holder
        // is not loaded.
        data.put(new NpcSeats.Seat(identity, Optional.of(away), false, 0L,
                5, 8, 0.0f, home, dimension,
                "sect_master", "murimcraft:unloaded_probe", true, "", "", false, false,
                level.getGameTime()));

        // A body of that master loads: it must NOT take the occupied seat.
        body.setData(NpcTiers.STANDING,
                NpcStanding.essential(identity, 5, 8, 0.0f, home, dimension)
                        .withGrownAt(level.getGameTime()));
        level.addFreshEntity(body);
        // The seat must still name the away UUID after the second body loads.
        helper.assertTrue(away.equals(data.seat(identity).entity().orElse(null)),
                "a second body does not take a seat held by an unloaded one");

        // The loaded body dying (with the holder still unloaded) must not
        // overwrite that seat with a pending return.
        body.hurtServer(level, level.damageSources().generic(), 10000.0f);
        helper.assertTrue(!data.seat(identity).pending()
                        && away.equals(data.seat(identity).entity().orElse(null)),
                "its death does not queue the unloaded holder's seat");

        // Summoning a seat held by an unloaded holder places nothing.
        data.put(new NpcSeats.Seat("guard_captain", Optional.of(away), false, 0L,
                5, 6, 0.0f, home, dimension,
                "warrior", "murimcraft:mount_hua", false, "", "soldier", false, false,
                level.getGameTime()));
        // Counting sect villagers within 8 blocks of home before and after the summon catches a
        // twin even if summonSeat returned no mob.
        int before = level.getEntitiesOfClass(SectVillager.class,
                new AABB(home).inflate(8.0)).size();
        var summoned = NpcSeats.summonSeat(level, "guard_captain", home);
        int after = level.getEntitiesOfClass(SectVillager.class,
                new AABB(home).inflate(8.0)).size();
        // summonSeat must report no mob and flag the holder as unloaded, with the villager count
        // unchanged.
        helper.assertTrue(summoned.mob() == null && summoned.unloaded() && before == after,
                "the debug item makes no twin: " + summoned);

        data.remove("guard_captain");
        data.remove(identity);
        // Both seats written here are removed before finishing.
        helper.substituteSucceed();
    }

    /** A cult council elder takes a free council seat if one is left, else stays miscellaneous. */
    private static void legacyElder(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        SectVillager elder = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        elder.setSect(DivineCult.SECT);
        // The warrior gets the council_elder rank in the divine cult, the case the council-seat
        // assignment handles.
        elder.setRank("council_elder");
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        elder.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        elder.setNoAi(true);

        // The free seat is read before spawning because adding the elder may claim it, after which
        // it would no longer be free.
        String free = NpcSeats.freeCouncilSeat(level);
        level.addFreshEntity(elder);

        NpcStanding standing = NpcTiers.standing(elder);
        helper.assertTrue(standing != null, "the elder has a standing");
        // The test covers both states: with a free seat the elder must take exactly that one and
        // be essential, and with none it stays miscellaneous.
        if (free != null) {
            helper.assertTrue(standing.tier() == NpcTier.ESSENTIAL
                            && free.equals(standing.identity()), "took " + free + ": " + standing);
            helper.assertTrue(NpcSeats.existing(level).seat(free) != null, "and claimed it");
            // Only the claimed seat is removed; in the miscellaneous branch no seat was written.
            NpcSeats.get(level).remove(free);
        } else {
            // No free council seat: a plain miscellaneous elder.
            helper.assertTrue(standing.tier() == NpcTier.MISCELLANEOUS,
                    "all seats taken: miscellaneous " + standing);
        }
        // Whatever tier results, the elder's realm must stay at 6 or above.
        helper.assertTrue(Cultivators.realm(elder) >= 6, "the elder keeps the elder realm: "
                + Cultivators.realm(elder));
        elder.discard();
        helper.succeed();
    }

    /**
     * A saved nameplate is still recognised after a save and load, while a
     * typed lookalike is not; name tags stay, and a stale plate is taken off.
     */
    private static void nameplates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Identifier hua = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));

        // A miscellaneous villager gets no written name.
        SectVillager plain = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        plain.setSect(hua);
        plain.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        plain.setNoAi(true);
        level.addFreshEntity(plain);
        // A miscellaneous villager is left with no custom name at all, so no plate is written for
        // it.
        helper.assertTrue(plain.getCustomName() == null,
                "a miscellaneous villager gets no written name: " + plain.getCustomName());

        // A player's name tag stays.
        SectVillager named = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        named.setSect(hua);
        named.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0, 0);
        named.setNoAi(true);
        // This name is set before spawning, as a name tag would be, and neither spawning nor
        // present may replace it.
        named.setCustomName(Component.literal("Old Wang"));
        level.addFreshEntity(named);
        NpcTiers.present(named);
        helper.assertTrue("Old Wang".equals(named.getCustomName().getString()),
                "a player's name tag stays: " + named.getCustomName());

        // A stale plate is removed, not renamed.
        SectVillager stale = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        stale.setSect(hua);
        stale.snapTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        stale.setNoAi(true);
        // The plate is built with NpcTiers.nameplate from the entity type's description and the
        // mortal realm translation, the form the tier code writes itself.
        Component written = NpcTiers.nameplate(stale.getType().getDescription(),
                Component.translatable("realm.murimcraft.mortal"));
        // Encoding and parsing through the registry-aware serialization context reproduces what a
        // saved and loaded custom name looks like.
        JsonElement json = ComponentSerialization.CODEC.encodeStart(level.registryAccess()
                .createSerializationContext(JsonOps.INSTANCE), written).getOrThrow();
        Component reloaded = ComponentSerialization.CODEC.parse(level.registryAccess()
                .createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
        // isNameplate must still recognise the reloaded plate, while a literal string of the same
        // look is not treated as a plate.
        helper.assertTrue(NpcTiers.isNameplate(reloaded)
                        && !NpcTiers.isNameplate(Component.literal("Sect Villager \u00b7 Mortal")),
                "a saved plate is recognised, a typed one is not: " + json);
        // The stale plate is set before the entity is added, so spawning a miscellaneous villager
        // has to take it off and hide the name.
        stale.setCustomName(reloaded);
        stale.setCustomNameVisible(true);
        level.addFreshEntity(stale);
        helper.assertTrue(stale.getCustomName() == null && !stale.isCustomNameVisible(),
                "the old plate is taken off: " + stale.getCustomName());

        // An essential carries the plate, and a name tag on it stays.
        SectVillager smith = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.COMMAND);
        smith.setSect(hua);
        smith.snapTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 1.5, 0, 0);
        smith.setNoAi(true);
        String dimension = level.dimension().identifier().toString();
        // A blacksmith essential at realm 3 with potential 5 should get the plate.
        smith.setData(NpcTiers.STANDING,
                NpcStanding.essential("blacksmith", 3, 5, 0.0f, pos, dimension)
                        .withGrownAt(level.getGameTime()));
        // The smith is never added to the level; calling present alone is enough to write its
        // plate.
        NpcTiers.present(smith);
        helper.assertTrue(NpcTiers.isNameplate(smith.getCustomName()),
                "an essential carries the plate: " + smith.getCustomName());
        // A name that is not a plate replaces it, and a second present must leave that name in
        // place.
        smith.setCustomName(Component.literal("Smithy"));
        NpcTiers.present(smith);
        helper.assertTrue("Smithy".equals(smith.getCustomName().getString()),
                "an essential's name tag stays: " + smith.getCustomName());

        // All four villagers are discarded, including the smith, which was never added.
        plain.discard();
        named.discard();
        stale.discard();
        smith.discard();
        helper.succeed();
    }

    /** A mortal guard stands on the guard body; past mortal it adds the realm on top. */
    private static void guardBody(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var guard = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        guard.setSect(Identifier.fromNamespaceAndPath("murimcraft", "mount_hua"));
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        guard.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        guard.setNoAi(true);
        String dimension = level.dimension().identifier().toString();
        // Realm 0 and potential 0 make this a mortal guard, so only the guard body applies.
        guard.setData(NpcTiers.STANDING,
                NpcStanding.miscellaneous(0, 0, 0.0f, pos, dimension)
                        .withGrownAt(level.getGameTime()));
        level.addFreshEntity(guard);

        // A mortal guard has the guard body: 40 health, 7 damage, 6 armour.
        helper.assertTrue(Math.abs(guard.getMaxHealth() - 40.0f) < 0.05f
                        && Math.abs(guard.getHealth() - 40.0f) < 0.05f,
                "guard health: " + guard.getHealth() + "/" + guard.getMaxHealth());
        helper.assertTrue(Math.abs(guard.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) - 7.0) < 0.05,
                "guard damage");
        helper.assertTrue(Math.abs(guard.getAttributeBaseValue(Attributes.ARMOR) - 6.0) < 0.05,
                "guard armour");

        // Past mortal he ADDS the realm.
        guard.setData(NpcTiers.STANDING,
                NpcStanding.miscellaneous(8, 8, 0.0f, pos, dimension)
                        .withGrownAt(level.getGameTime()));
        NpcTiers.present(guard);
        Progression progression = progression(level);
        // Past mortal, attack damage equals the realm 8 curve value, while armour goes from 6 to
        // 14 and max health from 40 to 56.
        helper.assertTrue(Math.abs(guard.getAttributeBaseValue(Attributes.ATTACK_DAMAGE)
                        - NpcBody.of(progression, 8).attackDamage()) < 0.05
                        && Math.abs(guard.getAttributeBaseValue(Attributes.ARMOR) - 14.0) < 0.05
                        && Math.abs(guard.getMaxHealth() - 56.0f) < 0.05f,
                "a strong guard adds the realm on its guard body: " + guard.getMaxHealth() + " hp, "
                        + guard.getAttributeBaseValue(Attributes.ARMOR) + " armour");
        guard.discard();
        helper.succeed();
    }

    /** A cultist's body comes from its realm alone, and follows its growth. */
    private static void cultBody(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Progression progression = progression(level);
        var cultist = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.COMMAND);
        cultist.setSect(DivineCult.SECT);
        var pos = helper.absolutePos(new BlockPos(2, 2, 2));
        cultist.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        cultist.setNoAi(true);
        // The cultist is added with no standing written, so its realm comes from whatever the
        // level assigns to a divine cult warrior.
        level.addFreshEntity(cultist);
        // The MOB_REALM attachment being present shows the spawn path gave the cultist its realm.
        helper.assertTrue(cultist.hasData(WorldContent.MOB_REALM),
                "the cultist was ordained");
        // The realm is read back from the standing so the check works for any realm the spawn
        // picked.
        int realm = NpcTiers.standing(cultist).realm();
        // The exact realm body, no multiplier.
        var body = NpcBody.forMob(progression, cultist, realm);
        // Max health and attack damage must equal forMob at that realm within 0.05, with no extra
        // multiplier.
        helper.assertTrue(Math.abs(cultist.getMaxHealth() - body.maxHealth()) < 0.05f
                        && Math.abs(cultist.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - body.attackDamage()) < 0.05,
                "no multiplier on the realm body at L" + realm + ": " + cultist.getMaxHealth()
                        + " hp, " + cultist.getAttributeValue(Attributes.ATTACK_DAMAGE) + " dmg vs " + body);
        // Growth moves the body and the saved mob realm.
        String dimension = level.dimension().identifier().toString();
        // A new standing at realm 7 with grownAt now is written and applied with present, just as
        // growth would do.
        cultist.setData(NpcTiers.STANDING,
                NpcStanding.miscellaneous(7, 7, 0.0f, pos, dimension).withGrownAt(level.getGameTime()));
        NpcTiers.present(cultist);
        var grown = NpcBody.forMob(progression, cultist, 7);
        // Both the body and the saved MOB_REALM attachment must move to realm 7, so the two stay
        // in step.
        helper.assertTrue(Math.abs(cultist.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - grown.attackDamage()) < 0.05
                        && cultist.getData(WorldContent.MOB_REALM).realm() == 7,
                "the body and the saved mob realm follow growth: "
                        + cultist.getAttributeValue(Attributes.ATTACK_DAMAGE));
        cultist.discard();
        helper.succeed();
    }

    /**
     * An NPC's domain closes once the fight is calm: while a foe stands it stays
     * open, and after the calm it closes. Only hostiles count as foes, never
     * livestock.
     */
    private static void domainCloses(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The master is realm 6 and essential, ceiling 8, at the usual spawn block.
        SectMaster master = master(helper, "sect_master/domain_probe", 6);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // The zombie comes from the shared combat test helper, placed by the offsets 3.0 and 0.0.
        var zombie = CombatGameTests.zombie(helper, 3.0, 0.0);
        // The cow spawns without AI so it cannot wander off during the checks.
        Cow cow = helper.spawnWithNoFreeWill(EntityType.COW, new Vec3(1.5, 1, 4.5));

        // The roster's hostility gate.
        helper.assertTrue(NpcCombat.hostile(master, zombie) && !NpcCombat.worthy(master, zombie),
                "a zombie is a foe, not a domain's");
        helper.assertTrue(!NpcCombat.hostile(master, cow), "livestock is not a foe");
        helper.assertTrue(NpcCombat.worthy(master, player), "a player is worth a domain");
        // Recording the cow as the last attacker checks that being hurt by livestock does not make
        // it a foe.
        master.setLastHurtByMob(cow); // bumped by a cow: not a foe
        helper.assertTrue(NpcCombat.foe(master) == null, "a cow that bumped it is no foe");

        // Accepting the cast does not open the domain at once; the succeedWhen block waits for it
        // to show as open.
        helper.assertTrue(NpcCombat.domain(master) == TechniqueCaster.Result.OK, "the domain cast is accepted");
        // The stage sits in a one-element array because the lambda cannot reassign a local
        // variable; it makes the opening checks run only once.
        int[] stage = {0};
        // succeedWhen runs the block again on later ticks until it completes without a failed
        // assertion, so both waiting for the open and waiting for the close use the same retry.
        helper.succeedWhen(() -> {
            if (stage[0] == 0) {
                // If the domain is not open yet this assertion fails, stage stays 0, and the whole
                // block is tried again next tick.
                helper.assertTrue(NpcCombat.domainOpen(master), "waiting for the domain to open");
                long now = level.getGameTime();
                // At most four NPC domains live at once.
                helper.assertTrue(DomainManager.get(level)
                        .npcLive(level, now) <= 4, "inside the NPC share");
                // A foe keeps it open.
                helper.assertTrue(!NpcCombat.calm(master, player, now),
                        "a foe keeps it");
                // The calm is measured in ticks: one tick after the zombie is the foe it is not
                // calm yet, while 200 ticks later it is.
                helper.assertTrue(!NpcCombat.calm(master, zombie, now + 1), "the calm starts");
                helper.assertTrue(NpcCombat.domainOpen(master), "still open inside the calm");
                helper.assertTrue(NpcCombat.calm(master, zombie, now + 200), "closes after the calm");
                stage[0] = 1;
            }
            // Once stage is 1, each retry only waits for the domain to close; cleanup runs only on
            // the pass where that check succeeds.
            helper.assertTrue(!NpcCombat.domainOpen(master), "the domain is closed");
            master.discard();
            zombie.discard();
            cow.discard();
        });
    }

    /**
     * NPC domains fill only the NPC share: once it is full another NPC is
     * refused, while a player still opens one.
     */
    private static void domainHeadroom(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DomainManager manager = DomainManager.get(level);
        long now = level.getGameTime();

        // Fill the NPC share to whatever room is left.
        int room = 4 - manager.npcLive(level, now);
        // room + 1 zombies are made: room to fill the share and one more to be refused.
        List<Mob> owners = new ArrayList<>();
        for (int i = 0; i <= room; i++) {
            owners.add(CombatGameTests.zombie(helper, i, 0.0));
        }
        // Each zombie's UUID is the domain owner, so each open counts toward the NPC share and
        // must return OPENED.
        for (int i = 0; i < room; i++) {
            helper.assertTrue(manager.open(level, DomainGameTests.spec(helper, "water", UUID.randomUUID(),
                            owners.get(i).getUUID(), new Vec3(1.5, 1, 1.5), 3, 1, 1, 40),
                            new ActiveDomain.Combat(0, 20, 1, 1))
                    == DomainManager.Result.OPENED, "NPC domain " + i);
        }
        // The zombie at index room is one past the full share and must get CAP.
        helper.assertTrue(manager.open(level, DomainGameTests.spec(helper, "water", UUID.randomUUID(),
                        owners.get(room).getUUID(), new Vec3(1.5, 1, 1.5), 3, 1, 1, 40),
                        new ActiveDomain.Combat(0, 20, 1, 1))
                == DomainManager.Result.CAP, "the NPC share is full");

        // A player still opens one beside the full NPC share.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        long at = level.getGameTime();
        // Domains not owned by NPCs are all live domains minus the NPC ones; that count must be
        // below 12 so a refused player open is not blamed on the NPC share.
        int others = manager.live(at).size() - manager.npcLive(level, at);
        helper.assertTrue(others < 12,
                "the players' share is free before the check (" + others + " non-NPC domains live elsewhere)");
        // The player's open uses the same spec shape as the NPC opens, so only the owner differs
        // and the result must still be OPENED.
        DomainManager.Result playerResult = manager.open(level, DomainGameTests.spec(helper, "water",
                        UUID.randomUUID(), player.getUUID(), new Vec3(1.5, 1, 1.5), 3, 1, 1, 40),
                new ActiveDomain.Combat(0, 20, 1, 1));
        helper.assertTrue(playerResult == DomainManager.Result.OPENED, "a player still opens: " + playerResult);

        // Every domain opened here is ended before the owners are discarded, including the
        // player's.
        for (Mob owner : owners) {
            manager.end(level, owner.getUUID());
        }
        manager.end(level, player.getUUID());
        for (Mob owner : owners) {
            owner.discard();
        }
        helper.succeed();
    }

    /**
     * Shared lookup of the default progression from the registry; every body, duel and cost check
     * in this file measures against it.
     */
    private static Progression progression(ServerLevel level) {
        return level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }
}
