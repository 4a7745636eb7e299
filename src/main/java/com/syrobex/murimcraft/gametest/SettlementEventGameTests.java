/*
 * Registers and runs game tests that drive the settlement-event code inside a live server level.
 * The covered areas are horde waves and mounts, marching, the giant's smash, defender rallying,
 * victory and defeat, background resolution, essential residents, start and replacement of events,
 * refusal of orphan actors, and non-lethal event fire. Some tests build an EventState directly
 * with its constructor, while others go through SettlementEvents.start and later stop it with
 * stopAt. Mobs are tied to an event by the horde tag plus HordeOrders.eventTag(state.id), and
 * HordeSpawner.horde and discard later find them by that link. Each test removes its mobs or stops
 * its event before calling succeed.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.settlement.event.DefenseOrders;
import com.syrobex.murimcraft.settlement.event.EventOutcome;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.FireBehavior;
import com.syrobex.murimcraft.settlement.event.HordeBehavior;
import com.syrobex.murimcraft.settlement.event.HordeOrders;
import com.syrobex.murimcraft.settlement.event.HordeRole;
import com.syrobex.murimcraft.settlement.event.HordeRoster;
import com.syrobex.murimcraft.settlement.event.HordeSpawner;
import com.syrobex.murimcraft.settlement.event.SettlementEventData;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.SettlementKind;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;

/**
 * The settlement-event kernel at runtime: wave spawning with mounts, the march,
 * the giant's smash order, defender rallying, victory and defeat, the
 * background resolution, essential residents, and the start gate of the event
 * (keep-far, replacement).
 */
final class SettlementEventGameTests {
    /**
     * Holds only static test bodies and helpers, so no instance is ever needed.
     */
    private SettlementEventGameTests() {
    }

    /**
     * Adds each test to CoreGameTests under a name with its numeric arguments, then hands off to
     * SettlementEventBatchGameTests.register, so one call registers both groups.
     */
    static void register() {
        CoreGameTests.test("horde_wave_spawns", 100, 8, SettlementEventGameTests::waveSpawns);
        CoreGameTests.test("horde_elites_and_giant", 80, 8, SettlementEventGameTests::elitesAndGiant);
        CoreGameTests.test("horde_marches", 80, 8, SettlementEventGameTests::marches);
        CoreGameTests.test("horde_giant_smashes", 80, 8, SettlementEventGameTests::giantSmashes);
        CoreGameTests.test("horde_defenders_engage", 60, 8, SettlementEventGameTests::defendersEngage);
        // Victory and defeat read level-wide event data, hasRunning and the notice list, which
        // another running event in the same level would also change. They are registered through
        // testOwnBatch instead of test.
        CoreGameTests.testOwnBatch("horde_event_victory", 40, SettlementEventGameTests::victory);
        CoreGameTests.testOwnBatch("horde_event_defeat", 40, SettlementEventGameTests::defeat);
        CoreGameTests.test("horde_background_counts_the_standing", 40, 8,
                SettlementEventGameTests::backgroundCountsStanding);
        CoreGameTests.testOwnBatch("horde_essential_survives", 40, 4, SettlementEventGameTests::essential);
        CoreGameTests.testOwnBatch("event_start_keeps_far_event", 40, SettlementEventGameTests::keepsFarEvent);
        CoreGameTests.testOwnBatch("event_orphan_actor_dropped", 40, SettlementEventGameTests::orphanDropped);
        CoreGameTests.testOwnBatch("event_fire_area_nonlethal", 40, 4, SettlementEventGameTests::fireNonLethal);
        SettlementEventBatchGameTests.register();
    }

    // -- spawning ------------------------------------------------------------

    /** A wave spawns as rostered: thirty actors, every one tagged, with fodder variety. */
    private static void waveSpawns(GameTestHelper helper) {
        // pad is inclusive, so this lays a 7 by 7 stone floor at y=0, and every spawn row below
        // stands on it at y=1.
        pad(helper, 0, 0, 6, 6);
        ServerLevel level = helper.getLevel();
        // The state comes from event(), so it carries freezeSpawn and only the spawnAt calls below
        // put actors in the world.
        EventState state = event(level, helper.absolutePos(BlockPos.ZERO));
        // The assertions below expect exactly thirty roles here, including all six fodder roles.
        List<HordeRole> roster = HordeRoster.wave(1, 1L);

        Set<HordeRole> seen = new HashSet<>();
        int spawned = 0;
        for (int i = 0; i < roster.size(); i++) {
            // i % 6 and i / 6 lay the thirty actors out in six columns by five rows: x 0..5 and z
            // 0..4, all inside the pad.
            BlockPos at = helper.absolutePos(new BlockPos(i % 6, 1, i / 6));
            Mob mob = HordeSpawner.spawnAt(level, state, roster.get(i), at);
            helper.assertTrue(mob != null && mob.isAlive(), "spawned " + roster.get(i));
            helper.assertTrue(mob.entityTags().contains("murimcraft.horde"), "tagged horde");
            seen.add(roster.get(i));
            spawned++;
        }
        // spawned rises once per loop pass, so this really checks the roster length.
        helper.assertTrue(spawned == 30, "wave is thirty: " + spawned);
        helper.assertTrue(seen.contains(HordeRole.ZOMBIE)
                && seen.contains(HordeRole.BABY_ZOMBIE)
                && seen.contains(HordeRole.ZOMBIE_VILLAGER)
                && seen.contains(HordeRole.HUSK)
                && seen.contains(HordeRole.DROWNED)
                && seen.contains(HordeRole.SKELETON), "fodder variety " + seen);

        // Culls every mob tagged for this state before succeeding, so no horde actors outlive the
        // test.
        discard(level, state);
        helper.succeed();
    }

    /** Elites and the boss: riders are riders, the giant is a vanilla giant with smash goals. */
    private static void elitesAndGiant(GameTestHelper helper) {
        pad(helper, 0, 0, 8, 4);
        ServerLevel level = helper.getLevel();
        EventState state = event(level, helper.absolutePos(BlockPos.ZERO));
        // spawnAt is given the state, so the wave is set to 10 before spawning. Ten is the same
        // value the victory and background tests treat as the last wave.
        state.wave = 10;
        HordeRole[] roles = {
                HordeRole.CHICKEN_JOCKEY, HordeRole.STRAY, HordeRole.ZOMBIE_HORSE,
                HordeRole.BOGGED, HordeRole.SKELETON_HORSEMAN, HordeRole.WITHER_SKELETON,
                HordeRole.GIANT
        };
        for (int i = 0; i < roles.length; i++) {
            Mob mob = HordeSpawner.spawnAt(level, state, roles[i],
                    helper.absolutePos(new BlockPos(i, 1, 1)));
            helper.assertTrue(mob != null && mob.isAlive(), "spawned " + roles[i]);
            if (roles[i] == HordeRole.CHICKEN_JOCKEY) {
                // The pattern binding b exists only to call isBaby on the cast zombie.
                helper.assertTrue(mob instanceof Zombie b && b.isBaby(), "chicken jockey is a baby");
                helper.assertTrue(mob.getVehicle() != null
                        && mob.getVehicle().getType() == EntityType.CHICKEN, "rides a chicken");
            }
            if (roles[i] == HordeRole.ZOMBIE_HORSE) {
                helper.assertTrue(mob.getVehicle() != null
                        && mob.getVehicle().getType() == EntityType.ZOMBIE_HORSE, "zombie rider");
            }
            if (roles[i] == HordeRole.SKELETON_HORSEMAN) {
                helper.assertTrue(mob.getVehicle() != null
                        && mob.getVehicle().getType() == EntityType.SKELETON_HORSE, "skeleton horseman");
            }
            if (roles[i] == HordeRole.GIANT) {
                helper.assertTrue(mob.getType() == EntityType.GIANT, "vanilla giant");
                boolean smash = false;
                // The giant counts as armed if any registered goal wrapper holds a
                // HordeOrders.SmashGoal.
                for (WrappedGoal wg
                        : mob.goalSelector.getAvailableGoals()) {
                    if (wg.getGoal() instanceof HordeOrders.SmashGoal) smash = true;
                }
                helper.assertTrue(smash, "the giant has smash goals");
                // A lower bound only, so any max health of 260 or more passes.
                helper.assertTrue(mob.getMaxHealth() >= 260f, "boss health");
            }
        }
        discard(level, state);
        helper.succeed();
    }

    // -- marching and smashing -----------------------------------------------

    /** An armed zombie walks toward the settlement center on its own. */
    private static void marches(GameTestHelper helper) {
        // Lays a 13 by 4 floor covering the whole path from x=1 to x=10.
        pad(helper, 0, 0, 12, 3);
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(1, 1, 1));
        zombie.addTag("murimcraft.horde");
        BlockPos center = helper.absolutePos(new BlockPos(10, 1, 1));
        // The boolean is false for this zombie and true for the giant in giantSmashes.
        HordeOrders.arm(zombie, center, false);

        // Distances are squared and measured to the center column of the target block. With the
        // zombie nine blocks away on x, this is about 81.
        double before = zombie.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
        helper.runAfterDelay(50, () -> {
            double after = zombie.distanceToSqr(center.getX() + 0.5, center.getY(), center.getZ() + 0.5);
            // Passes if the squared distance fell by more than 0.25, for example from 81 to under
            // 80.75, or if a path is still being followed after 50 ticks.
            helper.assertTrue(after < before - 0.25 || zombie.getNavigation().isInProgress(),
                    "moved toward the settlement, before " + before + " after " + after);
            // The zombie has no event tag, so discard(level, state) could not find it. It is
            // removed directly.
            zombie.discard();
            helper.succeed();
        });
    }

    /** Smashing eats the settlement's own weak blocks and stops at the border. */
    private static void giantSmashes(GameTestHelper helper) {
        pad(helper, 0, 0, 8, 8);
        ServerLevel level = helper.getLevel();
        Giant giant = helper.spawn(EntityType.GIANT, new BlockPos(2, 1, 2));
        giant.addTag("murimcraft.horde");
        giant.addTag("murimcraft.horde_giant");
        // Yaw 0 faces positive z, where the dirt (z=4), the stone (z=5) and the center (z=8) all
        // lie.
        giant.setYRot(0);
        giant.setYHeadRot(0);
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 8));
        HordeOrders.arm(giant, center, true);

        helper.setBlock(new BlockPos(2, 1, 4), Blocks.DIRT);
        helper.setBlock(new BlockPos(2, 2, 4), Blocks.DIRT);
        helper.setBlock(new BlockPos(2, 1, 5), Blocks.STONE);

        // With no site to bind the giant to, smash must return a count of zero.
        helper.assertTrue(HordeOrders.smash(level, giant, null) == 0, "no settlement bound: nothing breaks");
        // This site's center lies 20 blocks past the square along z, so the blocks near the giant
        // fall outside it.
        helper.assertTrue(HordeOrders.smash(level, giant,
                new SettlementSite(level.dimension().identifier(),
                        center.offset(0, 0, 20), SettlementKind.OUTPOST, 4, "far")) == 0,
                "VS-021: outside the settlement nothing breaks");
        // Confirms that neither zero-count call broke the dirt at z=4.
        helper.assertTrue(helper.getBlockState(new BlockPos(2, 1, 4)).is(Blocks.DIRT), "the dirt outside still stands");

        SettlementSite yard = new SettlementSite(level.dimension().identifier(),
                center, SettlementKind.VILLAGE, 16, "test");
        // With a site centered at the square, smash returns how many blocks it broke. The test
        // only needs that count to be positive.
        int broken = HordeOrders.smash(level, giant, yard);
        helper.assertTrue(broken > 0, "broke a weak block");
        // The stone one step further on must survive, so smash takes only weak blocks.
        helper.assertTrue(helper.getBlockState(new BlockPos(2, 1, 5)).is(Blocks.STONE), "left the stone");

        // The giant's target, a resident in the path, takes the blow.
        SectVillager civilian = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 3));
        // Full health of 20 sets the baseline, so any drop shows that the smash reached the
        // target.
        civilian.setHealth(20f);
        giant.setTarget(civilian);
        HordeOrders.smash(level, giant, yard);
        helper.assertTrue(civilian.getHealth() < 20f, "smashed a resident, health " + civilian.getHealth());

        // It walks toward the square: polled each tick, for up to 60 ticks.
        double startZ = helper.absolutePos(new BlockPos(2, 1, 2)).getZ();
        // The counter and the runnable sit in one-element arrays so the lambda can change the
        // count and schedule itself, since captured locals must be effectively final.
        int[] ticks = {0};
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            // Any of position, an active path or a pending move-control target counts as walking.
            boolean walked = giant.getZ() > startZ || giant.getNavigation().isInProgress()
                    || giant.getMoveControl().hasWanted();
            // Re-polls one tick later until walking is seen or 60 polls pass. In that last case
            // the assertion below fails and reports tick 60.
            if (!walked && ++ticks[0] < 60) { CoreGameTests.later(helper, 1, poll[0]); return; }
            helper.assertTrue(walked, "the giant walked toward the square on tick " + ticks[0]);
            giant.discard();
            civilian.discard();
            helper.succeed();
        };
        // Starts the first poll one tick from now.
        CoreGameTests.later(helper, 1, poll[0]);
    }

    /** Warriors answer the alarm, civilians go indoors. */
    private static void defendersEngage(GameTestHelper helper) {
        pad(helper, 0, 0, 8, 4);
        ServerLevel level = helper.getLevel();
        // The event center sits between the villagers (x=2) and the zombie (x=5).
        EventState state = event(level, helper.absolutePos(new BlockPos(3, 1, 1)));

        SectVillager warrior = helper.spawn(MurimVillages.WARRIOR.get(), new BlockPos(2, 1, 1));
        warrior.setSect(DivineCult.SECT);
        SectVillager merchant = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 3));
        merchant.setSect(DivineCult.SECT);
        merchant.setProfession(VillageProfession.MERCHANT);
        helper.setBlock(new BlockPos(6, 3, 3), Blocks.OAK_PLANKS);

        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(5, 1, 1));
        zombie.addTag("murimcraft.horde");
        // Both the general horde tag and this event's own tag are set, the same pair that
        // backgroundCountsStanding uses for its mobs.
        zombie.addTag(HordeOrders.eventTag(state.id));

        // rally acts at once: the warrior's target and the merchant's goals are checked right
        // after, with no delay.
        DefenseOrders.rally(level, state);

        helper.assertTrue(warrior.getTarget() == zombie, "the warrior targets the horde");
        boolean shelter = false;
        // Sheltering is proven by a DefenseOrders.ShelterGoal among the merchant's goals, not by
        // movement.
        for (WrappedGoal wg : merchant.goalSelector.getAvailableGoals()) {
            if (wg.getGoal() instanceof DefenseOrders.ShelterGoal) shelter = true;
        }
        helper.assertTrue(shelter, "the civilian was told to flee indoors");

        helper.runAfterDelay(30, () -> {
            // After 30 ticks, either the target is still the zombie or the warrior is within 4
            // blocks of it (16 squared).
            helper.assertTrue(warrior.getTarget() == zombie || warrior.distanceToSqr(zombie) < 16d,
                    "the warrior stays on the horde");
            // Culls the tagged zombie through the event's horde lookup, then removes the villagers
            // directly.
            discard(level, state);
            warrior.discard();
            merchant.discard();
            helper.succeed();
        });
    }

    // -- end of the event ----------------------------------------------------

    /** Held at the last wave on a clear square: victory, recorded, state ended. */
    private static void victory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Far from the test structure, and different from defeat's center, so noticeAt's exact
        // center match cannot pick up the other test's notice.
        BlockPos center = new BlockPos(2_000_000, 80, 2_000_000);
        EventState state = SettlementEvents.start(level, site(level, center), HordeBehavior.ID, 5L);
        // pinned, wave 10, unspawned 0 and a living counter of 0 together set up the held last
        // wave on a clear square that the victory branch needs.
        state.pinned = true;
        state.wave = 10;
        state.unspawned = 0;
        state.counters.put("living", 0);

        // One pulse must both resolve the event and record its notice.
        SettlementEvents.pulse(level);

        helper.assertFalse(SettlementEvents.data(level).hasRunning(), "the horde event ended");
        helper.assertTrue(noticeAt(level, "VICTORY", center), "victory was recorded");
        helper.succeed();
    }

    /** Nobody left on the square: defeat. */
    private static void defeat(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos center = new BlockPos(2_000_000, 80, 2_100_000);
        EventState state = SettlementEvents.start(level, site(level, center), HordeBehavior.ID, 6L);
        // Forced background resolution with an empty defense and a full wave still to come.
        state.notes.put("forceBackground", "1");
        state.defenders = 0;
        state.civilians = 0;
        state.wave = 1;
        state.unspawned = 30;

        SettlementEvents.pulse(level);

        // The event must be gone from level data, not only marked as lost.
        helper.assertFalse(SettlementEvents.data(level).hasRunning(), "a held square with no defenders ends");
        helper.assertTrue(noticeAt(level, "DEFEAT", center), "the settlement fell");
        helper.succeed();
    }

    // -- background ----------------------------------------------------------

    /** The last wave counts the standing horde: it is folded into the outcome instead of a free win. */
    private static void backgroundCountsStanding(GameTestHelper helper) {
        pad(helper, 0, 0, 6, 6);
        ServerLevel level = helper.getLevel();
        // Built with event(), so the event is never started and the outcome comes only from the
        // direct resolveBackground call below.
        EventState state = event(level, helper.absolutePos(new BlockPos(3, 1, 3)));
        state.wave = 10;
        state.unspawned = 0;
        state.defenders = 0;
        state.civilians = 0;

        for (int i = 0; i < 3; i++) {
            Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(1 + i, 1, 1));
            zombie.addTag("murimcraft.horde");
            zombie.addTag(HordeOrders.eventTag(state.id));
        }
        // horde() finds the three zombies through their event tag.
        helper.assertTrue(HordeSpawner.horde(level, state).size() == 3, "three of the last wave stand");

        // Called on a fresh HordeBehavior, so the result depends only on the state and the level
        // passed in.
        EventOutcome outcome = new HordeBehavior().resolveBackground(state, level);
        helper.assertTrue(outcome != EventOutcome.VICTORY, "not a free victory: " + outcome);
        // After resolution the three tagged zombies must no longer be found.
        helper.assertTrue(HordeSpawner.horde(level, state).isEmpty(), "the standing horde was folded into the numbers");
        helper.succeed();
    }

    // -- essential residents --------------------------------------------------

    /** A ranked resident does not fall to a horde. Common folk do fall. */
    private static void essential(GameTestHelper helper) {
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        EventState state = SettlementEvents.start(level,
                site(level, helper.absolutePos(new BlockPos(1, 1, 1))), HordeBehavior.ID, 8L);
        state.pinned = true;
        // freezeSpawn stops the started event from adding its own actors.
        state.notes.put("freezeSpawn", "1");

        SectVillager ranked = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(1, 1, 1));
        ranked.setSect(DivineCult.SECT);
        ranked.setRank("elder");
        // Both residents start at 4 health and take 40 damage, so only the rank can explain who
        // survives.
        ranked.setHealth(4f);
        SectVillager plain = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 1));
        plain.setSect(DivineCult.SECT);
        plain.setProfession(VillageProfession.FARMER);
        plain.setHealth(4f);
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(3, 1, 1));

        DamageSource source = level.damageSources().mobAttack(zombie);
        ranked.hurtServer(level, source, 40f);
        helper.assertTrue(ranked.isAlive(), "a ranked resident gets back up");

        plain.hurtServer(level, source, 40f);
        helper.assertFalse(plain.isAlive(), "a miscellaneous resident can die");

        // plain is already dead, so only the ranked resident and the zombie are discarded after
        // the event stops.
        SettlementEvents.stopAt(level, state.site.center(), false);
        ranked.discard();
        zombie.discard();
        helper.succeed();
    }

    // -- start gates ----------------------------------------------------------

    /** Keep-far zones are parallel, one running event per zone. */
    private static void keepsFarEvent(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos here = helper.absolutePos(new BlockPos(1, 1, 1));

        EventState far = SettlementEvents.start(level,
                site(level, here.offset(4000, 0, 0)), HordeBehavior.ID, 3L);
        far.notes.put("freezeSpawn", "1");
        EventState near = SettlementEvents.start(level, site(level, here), HordeBehavior.ID, 4L);
        near.notes.put("freezeSpawn", "1");
        // far must survive the start at here, which shows that distant events run side by side.
        helper.assertTrue(far.running(), "an event 4000 blocks away keeps running");

        // A new start within the same zone replaces the old event.
        EventState again = SettlementEvents.start(level, site(level, here), HordeBehavior.ID, 5L);
        again.notes.put("freezeSpawn", "1");
        helper.assertFalse(near.running(), "an event in the same zone is replaced");

        // Stopping at here ends again, the current event there. far then needs its own stopAt at
        // its center.
        SettlementEvents.stopAt(level, here, false);
        SettlementEvents.stopAt(level, far.site.center(), false);
        helper.assertFalse(far.running() || again.running(), "both stop by their own zone");
        helper.succeed();
    }

    /** An actor spawned with no running event to own it never enters the world. */
    private static void orphanDropped(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The zombie is only created here and is not yet in the level.
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        helper.assertTrue(zombie != null, "zombie");
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        zombie.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
        // Its only tag names a random id, so no running event owns it.
        zombie.addTag(HordeOrders.eventTag(UUID.randomUUID()));

        // addFreshEntity returns false when the level refuses the entity.
        helper.assertFalse(level.addFreshEntity(zombie), "an actor of no running event is refused");
        helper.succeed();
    }

    // -- wildfire -------------------------------------------------------------

    /** During a fire event, fire leaves a resident alive at one health or more. */
    private static void fireNonLethal(GameTestHelper helper) {
        pad(helper, 0, 0, 4, 4);
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(2, 1, 2));
        // A fire event, not a horde, covers the residents this time.
        EventState state = SettlementEvents.start(level,
                site(level, center), FireBehavior.ID, 6L);
        state.pinned = true;

        // A plain resident: fire hurts them, it does not kill them.
        SectVillager plain = helper.spawn(MurimVillages.VILLAGER.get(), new BlockPos(2, 1, 2));
        plain.setSect(DivineCult.SECT);
        plain.setProfession(VillageProfession.FARMER);
        // Starts at 3 health, so 40 fire damage would kill without the event's protection.
        plain.setHealth(3f);

        plain.hurtServer(level, level.damageSources().inFire(), 40f);
        // The resident must be both alive and at 1 health or more.
        helper.assertTrue(plain.isAlive() && plain.getHealth() >= 1f,
                "the fire leaves a resident at 1 HP: " + plain.getHealth());

        // The same blow with no event running does kill, ordinary flames are flames.
        SettlementEvents.stopAt(level, center, false);
        plain.setHealth(3f);
        // After a hit an entity ignores further damage for a short time, so this is cleared to let
        // the second blow land.
        plain.invulnerableTime = 0;
        plain.hurtServer(level, level.damageSources().inFire(), 40f);
        helper.assertFalse(plain.isAlive(), "with no fire event the flames kill as usual");
        helper.succeed();
    }

    // -- helpers --------------------------------------------------------------

    private static EventState event(ServerLevel level, BlockPos center) {
        // Built with its constructor and a random id, not through SettlementEvents.start. Tests
        // that use it add event tags from this id by hand.
        EventState s = new EventState(UUID.randomUUID(), HordeBehavior.ID, site(level, center), 1L);
        s.notes.put("freezeSpawn", "1"); // no spawning on its own during the test
        return s;
    }

    private static SettlementSite site(ServerLevel level, BlockPos center) {
        // Every test site is a village in the helper level's dimension, with 16 and the name test
        // as fixed arguments.
        return new SettlementSite(level.dimension().identifier(), center, SettlementKind.VILLAGE, 16, "test");
    }

    private static boolean noticeAt(ServerLevel level, String outcome, BlockPos center) {
        // Scans every recorded notice. A match needs both the outcome string and an exactly equal
        // center, and an empty list returns false.
        for (SettlementEventData.Notice n : SettlementEvents.data(level).notices) {
            if (outcome.equals(n.outcome()) && center.equals(n.center())) return true;
        }
        return false;
    }

    /**
     * Both ranges are inclusive, so pad(helper, 0, 0, 6, 6) lays 49 stone blocks at y=0.
     */
    private static void pad(GameTestHelper helper, int x0, int z0, int x1, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    private static void discard(ServerLevel level, EventState state) {
        // Culls each mob that HordeSpawner.horde finds for the state, which is how tests built
        // with event() tidy up their spawned actors.
        for (Mob m : HordeSpawner.horde(level, state)) HordeOrders.cull(m);
    }
}
