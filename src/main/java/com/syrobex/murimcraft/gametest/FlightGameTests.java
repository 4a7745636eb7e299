/*
 * Game tests for qinggong flight, each covering the boundaries between flight modes rather than
 * exact motion curves. register binds each scenario to a test name and a number through
 * CoreGameTests.test. The helpers player and flying build mock survival players carrying a realm
 * and qi. steps drives FlightServer's per-tick logic directly, so offline tests advance exactly as
 * many server ticks as they ask for, while the live tests schedule checks on real world ticks with
 * runAfterDelay or CoreGameTests.later. Domain scenarios open water domains through the level's
 * DomainManager and end them by owner UUID so that no domain outlives its test.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.domain.ActiveDomain;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.mixin.FlightKickAccessor;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightInput;
import com.syrobex.murimcraft.qinggong.FlightMode;
import com.syrobex.murimcraft.qinggong.FlightMotion;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.qinggong.FlightState;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;

/** Touching a flight mode has siblings: these pin the seams, not the curves. */
public final class FlightGameTests {

    /**
     * Holds only static test code and is never instantiated.
     */
    private FlightGameTests() {}

    /**
     * Registration order carries no dependency: every scenario builds its own players, mobs and
     * domains from scratch. The three crush-by-domain scenarios and the live mob crush pass an
     * extra argument of 12.
     */
    public static void register() {
        CoreGameTests.test("flight_air_step_cost", 40, FlightGameTests::airStep);
        CoreGameTests.test("flight_l7_upkeep_l8_free", 40, FlightGameTests::upkeep);
        CoreGameTests.test("flight_zero_qi_descent", 40, FlightGameTests::descent);
        CoreGameTests.test("flight_stronger_domain_crushes",
                40, 12, FlightGameTests::stronger);
        CoreGameTests.test("flight_crush_leaves_one_hp", 20, FlightGameTests::crushLeavesOneHp);
        CoreGameTests.test("flight_equal_or_weaker_domain_resisted",
                40, 12, FlightGameTests::resisted);
        CoreGameTests.test("flight_no_flying_kick", 40, FlightGameTests::noKick);
        CoreGameTests.test("flight_vanilla_toggle", 40, FlightGameTests::vanillaToggle);
        CoreGameTests.test("flight_sprint_accel_smooth", 40, FlightGameTests::sprintAccel);
        CoreGameTests.test("flight_vanilla_travel_reaches_cleared_speed",
                40, FlightGameTests::travelSpeed);
        CoreGameTests.test("flight_crush_revokes_and_returns",
                40, 12, FlightGameTests::crushRevokes);
        CoreGameTests.test("flight_relog_never_stuck", 40, FlightGameTests::relog);
        CoreGameTests.test("flight_creative_is_vanilla_and_mode_switch_clean",
                40, FlightGameTests::creativeSwitch);

        // Live-tick scenarios. In each one the registered number is larger than the test's last
        // scheduled delay; for example, hoverDescentLive gets 140 and its last check runs at 110.
        CoreGameTests.test("flight_air_walk_lift", 60, FlightGameTests::airWalkLift);
        CoreGameTests.test("flight_glide_land_live", 60, FlightGameTests::glideLandLive);
        CoreGameTests.test("flight_hover_descent_live", 140, FlightGameTests::hoverDescentLive);
        CoreGameTests.test("flight_toggle_land_live", 80, FlightGameTests::toggleLandLive);
        CoreGameTests.test("flight_keeps_foreign_no_gravity",
                60, FlightGameTests::foreignNoGravity);
        CoreGameTests.test("flight_crushed_mob_recovers_live_solo",
                800, 12, FlightGameTests::crushedMobLive);
        CoreGameTests.test("flight_air_step_lifts", 40, FlightGameTests::airStepLifts);
    }

    /** A healthy player standing still in the air. */
    static ServerPlayer player(GameTestHelper helper, int realm,
            float innerQi, float qi, Vec3 localPos) {
        // Starts from a known baseline, because a mock player's defaults are not relied on:
        // gravity on, airborne, survival, and not flying. Flight is not granted here. Only a later
        // FlightServer step decides mayFly from the realm and qi written on the last line.
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(localPos), 0, 0);
        p.setNoGravity(false);
        p.setOnGround(false);
        p.setGameMode(GameType.SURVIVAL);
        p.getAbilities().flying = false;
        MurimAttachments.update(p, c -> c.withRealm(realm).withInnerQi(innerQi).withQi(qi));
        return p;
    }

    /** A player already granted flight as the observer authors it. */
    private static ServerPlayer flying(GameTestHelper helper, int realm,
            float innerQi, float qi, Vec3 localPos) {
        // Fails the test at once if the realm cannot earn flight. In this file realm 7 and above
        // pass, and the vanillaToggle test expects realm 6 to fail.
        ServerPlayer p = player(helper, realm, innerQi, qi, localPos);
        steps(p, 1); // primes the tick counter and grants the ability
        helper.assertTrue(p.mayFly(), "realm " + realm + " may fly");
        // Setting the flag stands in for the player's double-tap. The mode change to HOVER only
        // appears after the caller's next step.
        p.getAbilities().flying = true;
        return p;
    }

    /** Server steps only: the client follows on its own tick cadence. */
    static void steps(LivingEntity entity, int n) {
        // beginSample runs once per batch, not once per tick. A call with n = 20 therefore samples
        // once and then simulates 20 server ticks back to back without moving the world clock.
        FlightServer.beginSample(entity);
        for (int i = 0; i < n; i++) {
            FlightServer.simulate(entity);
        }
    }

    /** An air step costs qi; landing clears the chain. */
    private static void airStep(GameTestHelper helper) {
        // Realm 3 with 10 qi. One JUMP_DOWN in the air should take 0.5, leaving 9.5.
        ServerPlayer p = player(helper, 3, 20, 10, new Vec3(1.5, 5, 1.5));
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 9.5f) < 1e-3, "one step costs 0.5");
        helper.assertTrue(FlightAttachments.get(p).airSteps() == 1, "one step recorded");
        // A second press must change nothing. Qi stays at 9.5 because realm 3 allows a chain of
        // only one air step, and a refused step costs nothing.
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 9.5f) < 1e-3,
                "L3 has only one air step");

        // Landing is noticed only on a simulated tick, which is why the airStep count is checked
        // after steps rather than right after setOnGround.
        p.setOnGround(true);
        steps(p, 1);
        helper.assertTrue(FlightAttachments.get(p).airSteps() == 0, "landing clears the chain");
        helper.succeed();
    }

    /** The authored drain is preserved; realm 8 is wholly off the graph. */
    private static void upkeep(GameTestHelper helper) {
        // Realm 7: 4 years a second.
        ServerPlayer p = flying(helper, 7, 100, 40, new Vec3(1.5, 6, 1.5));
        // Twenty steps make one second. Starting from 40 qi, realm 7 hover must end at exactly 36,
        // a drain of 0.2 per tick, with the mode still HOVER.
        steps(p, 20);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.HOVER, "still hovering");
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 36f) < 1e-3,
                "realm 7 flight is 4 years a second");

        // Realm 8: flies on empty qi, free, and keeps regenerating.
        ServerPlayer free = flying(helper, 8, 100, 0, new Vec3(3.5, 6, 3.5));
        // Sprinting moves realm 8 into CRUISE. Sixty ticks at zero qi prove that neither hover nor
        // cruise charges it, since a charge would either go negative or end the flight.
        free.setSprinting(true);
        steps(free, 60);
        helper.assertTrue(FlightAttachments.get(free).mode() == FlightMode.CRUISE
                && free.getAbilities().flying, "realm 8 flies on empty qi");
        helper.assertTrue(MurimAttachments.get(free).qi() == 0f, "realm 8 flight costs nothing");
        helper.assertTrue(FlightServer.regenFactor(free) == 1.0f,
                "and does not slow regeneration");
        helper.succeed();
    }

    /** Empty qi ends flight in a slow descent. */
    private static void descent(GameTestHelper helper) {
        // Realm 7 with zero qi cannot pay the 0.2 per-tick hover cost, so within twenty ticks
        // flight drops to DESCENT.
        ServerPlayer p = flying(helper, 7, 50, 0, new Vec3(1.5, 8, 1.5));
        steps(p, 20);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.DESCENT, "empty qi descends, was " + FlightAttachments.get(p).mode());
        helper.assertTrue(!p.getAbilities().flying && !p.mayFly(),
                "the right to fly is withdrawn");
        double vy = p.getDeltaMovement().y;
        // The window (-0.3, 0) separates a controlled sink from free fall; without a cap, twenty
        // ticks of gravity would pull y velocity well below -0.3.
        helper.assertTrue(vy < 0 && vy > -0.3, "slow descent, not a crash: " + vy);

        // With the player still airborne, eight more ticks must not end the descent. Only ground
        // contact does.
        steps(p, 8);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.DESCENT, "the descent lasts until the ground");

        p.setOnGround(true);
        steps(p, 1);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "landing ends the descent");

        // Landed with no qi: no instant take-off from a second's hover cost.
        steps(p, 1);
        helper.assertTrue(!p.mayFly(), "no qi, no flight");
        // Ten qi covers more than the 4 qi a second of realm 7 hover costs, and one step is enough
        // to grant flight again.
        MurimAttachments.update(p, c -> c.withQi(10f));
        steps(p, 1);
        helper.assertTrue(p.mayFly(), "flight returns with a second of hover qi");
        helper.succeed();
    }

    /**
     * Builds a diagnostic string for assertion messages, not for logic. Domains that are neither
     * live nor lingering are skipped. Offsets are taken relative to the given entity. Locale.ROOT
     * keeps decimal points fixed whatever the JVM's default locale, and an owner the level cannot
     * find prints as "unloaded".
     */
    static String domains(ServerLevel level, net.minecraft.world.entity.Entity at) {
        long now = level.getGameTime();
        StringBuilder b = new StringBuilder("domains[");
        for (var d : DomainManager.get(level).all()) {
            if (!d.live(now) && !d.lingering(now)) {
                continue;
            }
            var owner = level.getEntity(d.spec().owner());
            b.append(String.format(java.util.Locale.ROOT,
                    " {%s owner=%s d=(%.1f %.1f %.1f) dist=%.1f r=%.1f max=%.1f tier=%d str=%.2f until=+%d}",
                    d.live(now) ? "live" : "ended",
                    owner == null ? "unloaded" : owner.getType().toShortString(),
                    d.spec().center().x - at.getX(),
                    d.spec().center().y - at.getY(),
                    d.spec().center().z - at.getZ(),
                    Math.sqrt(at.position().distanceToSqr(d.spec().center())),
                    d.radius(now), d.spec().maxRadius(), d.spec().tier(),
                    d.spec().strength(), d.spec().liveUntil() - now));
        }
        return b.append(" ]").toString();
    }

    /** Strictly higher realm overrides: crushed to the ground, never killed. */
    private static void stronger(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        floor(helper);

        // A realm 8 owner against a realm 6 flier and a realm 0 zombie gives both targets a
        // strictly lower realm. The owner stands at z 6.5, away from the column being tested.
        ServerPlayer owner = player(helper, 8, 400, 400, new Vec3(1.5, 2, 6.5));
        ServerPlayer flier = player(helper, 6, 100, 80, new Vec3(1.5, 8, 1.5));
        // Realm 6 cannot earn flight, so HOVER is written into the attachment directly. This tests
        // the crush's effect on a body already in a flight mode, not how it got there.
        FlightAttachments.set(flier, FlightState.EMPTY.withMode(FlightMode.HOVER));
        Zombie mob = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(2, 6, 1.5));
        MurimAttachments.update(mob, c -> c.withRealm(0).withInnerQi(1f).withQi(1f));

        double y0 = flier.getY();
        // The domain uses the default radius of 8, so a centre at y 4 puts the flier at y 8 four
        // blocks inside it and the mob at y 6 two blocks inside it.
        open(helper, owner, new Vec3(1.5, 4, 1.5)); // centre 4 below the flier
        try {
            // Each entity is stepped separately, because steps only advances the entity it is
            // given.
            steps(flier, 12);
            steps(mob, 12);

            helper.assertTrue(FlightAttachments.get(flier).mode() == FlightMode.CRUSH, "flier is crushed");
            helper.assertTrue(flier.getPose() == Pose.SWIMMING, "flier lies flat");
            // A drop of more than two blocks from y0, or ground contact, counts as a slam. Either
            // one separates the crush from the slow DESCENT, which twelve ticks could not cover
            // that far.
            helper.assertTrue(flier.getY() < y0 - 2 || flier.onGround(), "slammed down");
            helper.assertTrue(FlightAttachments.get(flier).mode() != FlightMode.DESCENT, "no slow descent");

            helper.assertTrue(FlightAttachments.get(mob).mode() == FlightMode.CRUSH, "mob is crushed");
            helper.assertTrue(mob.getPose() == Pose.SWIMMING, "mob lies flat");
            helper.assertTrue(mob.isAlive(), "fall cap leaves the mob alive");
        } finally {
            // Ending the domain in finally stops a failed assertion from leaving a live domain in
            // the shared level for the next test.
            DomainManager.get(level).end(level, owner.getUUID());
        }
        helper.succeed();
    }

    /** A crushed body cannot die to one slam: the landing tops out one HP. */
    private static void crushLeavesOneHp(GameTestHelper helper) {
        // The zombie is placed on the test's ground level with no floor built. The fall is posted
        // as an event and applied by hand rather than simulated.
        Zombie mob = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(1.5, 2, 1.5));
        try {
            mob.setHealth(3f);
            // The CRUSH mode is what any cap on fall distance keys on. Without it, a 20-block fall
            // at multiplier 1 would reach the damage step uncapped.
            FlightAttachments.set(mob, FlightState.EMPTY.withMode(FlightMode.CRUSH));

            // Post the fall event, then compute the damage from its capped result.
            net.neoforged.neoforge.event.entity.living.LivingFallEvent event =
                    new net.neoforged.neoforge.event.entity.living.LivingFallEvent(mob, 20.0, 1.0f);
            NeoForge.EVENT_BUS.post(event);
            double safe = mob.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
            // Mirrors vanilla fall damage: ceil((distance - safe) * multiplier). For example, with
            // a safe distance of 3, a capped distance of 5 gives ceil(2 * 1) = 2, which leaves a 3
            // HP mob at 1 HP.
            double damage = Math.ceil((event.getDistance() - safe) * event.getDamageMultiplier());
            helper.assertTrue(damage <= 2,
                    "a crushed body at 3 HP takes at most 2: distance "
                    + event.getDistance() + ", damage " + damage);

            // And the slam itself does not finish the job.
            mob.causeFallDamage((float) event.getDistance(), event.getDamageMultiplier(),
                    helper.getLevel().damageSources().fall());
            helper.assertTrue(mob.isAlive() && mob.getHealth() >= 1f,
                    "the slam leaves the mob alive: " + mob.getHealth());
        } finally {
            // Clear the crush before discarding the mob.
            FlightAttachments.set(mob, FlightState.EMPTY);
            mob.discard();
        }
        helper.succeed();
    }

    /** An equal or weaker domain leaves the flier utterly unaffected. */
    private static void resisted(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The flier is realm 7. Phase one faces a realm 5 domain, which is weaker; phase two faces
        // a realm 7 domain, which is equal. Neither may touch the flier.
        ServerPlayer flier = flying(helper, 7, 100, 40, new Vec3(1.5, 6, 1.5));
        // Let resting apply first, then restock so each phase is isolated.
        steps(flier, 1);
        // One step has already run, so qi is set back to 40. hold can then expect exactly 36, with
        // no leftover from the first tick mixed into the hover cost.
        MurimAttachments.update(flier, c -> c.withQi(40f));
        flier.setPose(Pose.STANDING);
        ServerPlayer weaker = player(helper, 5, 500, 500, new Vec3(1.5, 2, 6.5));
        // The domain is centred on the flier's own position, so the flier is as deep inside it as
        // it can be.
        open(helper, weaker, new Vec3(1.5, 6, 1.5));
        java.util.UUID equalOwner = null;
        try {
            hold(helper, flier, 40f);

            ServerPlayer equal = player(helper, 7, 100, 100, new Vec3(4.5, 2, 6.5));
            equalOwner = equal.getUUID();
            // The weaker domain ends before the equal one opens, so only one domain acts on the
            // flier during the second hold.
            DomainManager.get(level).end(level, weaker.getUUID());
            MurimAttachments.update(flier, c -> c.withQi(40f));
            // The resisting flag is cleared between phases. The second hold's final check then
            // proves that the equal domain re-armed it, rather than it carrying over from the
            // weaker one.
            FlightAttachments.set(flier, FlightAttachments.get(flier).withResisting(false));
            open(helper, equal, new Vec3(1.5, 6, 1.5));
            hold(helper, flier, 40f);
        } finally {
            // Both owners are ended whichever phase fails. equalOwner stays null if the failure
            // comes before the equal player exists.
            DomainManager.get(level).end(level, weaker.getUUID());
            if (equalOwner != null) {
                DomainManager.get(level).end(level, equalOwner);
            }
        }
        helper.succeed();
    }

    /**
     * Checks twenty ticks of untouched realm 7 hover: mode, vanilla flag, pose and height all
     * unchanged (height within 0.2). Qi must fall by exactly 4 (for example 40 to 36), so any
     * extra charge from the domain shows up as a mismatch.
     */
    private static void hold(GameTestHelper helper, ServerPlayer flier, float qi) {
        double y = flier.getY();
        flier.setPose(Pose.STANDING);
        steps(flier, 20);
        helper.assertTrue(FlightAttachments.get(flier).mode() == FlightMode.HOVER, "keeps flying");
        helper.assertTrue(flier.getAbilities().flying && flier.mayFly(), "vanilla flight untouched");
        helper.assertTrue(flier.getPose() != Pose.SWIMMING, "pose unchanged");
        helper.assertTrue(Math.abs(flier.getY() - y) < 0.2, "no slam and no slow descent");
        helper.assertTrue(Math.abs(MurimAttachments.get(flier).qi() - (qi - 4f)) < 1e-3,
                "qi change is the hover cost only, was " + MurimAttachments.get(flier).qi());
        helper.assertTrue(FlightAttachments.get(flier).resisting(), "resist message armed");
    }

    /** 80 silent ticks would have kicked; holding flight makes it legal. */
    private static void noKick(GameTestHelper helper) {
        // Realm 8 with 40 qi is able to fly, and the checks here are about the kick counter, not
        // about cost.
        ServerPlayer p = player(helper, 8, 40, 40, new Vec3(1.5, 6, 1.5));
        helper.assertTrue(p.connection instanceof FlightKickAccessor, "mock connection is the play listener");
        // The accessor exposes the play listener's count of ticks spent above ground, which is
        // what vanilla's flying-kick check reads.
        FlightKickAccessor conn = (FlightKickAccessor) p.connection;

        // Hovering well past the threshold with no qi events to mask it.
        conn.murimcraft$setAboveGroundTickCount(80);
        steps(p, 1); // enters hover
        p.getAbilities().flying = true;
        steps(p, 5);
        helper.assertTrue(p.mayFly(), "vanilla flight right, which the kick check honours");
        // The counter must be reset to zero while hovering, not just left alone. A frozen 80 would
        // still be past the kick point the moment flight ended.
        helper.assertTrue(conn.murimcraft$getAboveGroundTickCount() == 0, "counter cleared while hovering");
        helper.assertTrue(!p.isRemoved(), "not kicked");
        helper.succeed();
    }

    /** A glide moves down on live ticks and ends cleanly on landing. */
    private static void glideLandLive(GameTestHelper helper) {
        // The 5x5 stone floor at local y 1 gives a landing surface with its top at y 2, one block
        // below the player's start at y 3.
        floor(helper);
        ServerPlayer p = player(helper, 6, 60, 10, new Vec3(1.5, 3, 1.5));
        // Pitch 90 looks straight down. The JUMP_DOWN below is pressed while on the ground, where
        // it cannot become an air step.
        p.setXRot(90f);
        p.setOnGround(true);
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        p.setOnGround(false);
        // GLIDE is forced through the attachment after the player leaves the ground, so the test
        // covers how a glide lands, not how it starts.
        FlightAttachments.set(p, FlightState.EMPTY.withMode(FlightMode.GLIDE));
        double y0 = p.getY();
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.GLIDE,
                    "gliding on live ticks, was " + FlightAttachments.get(p).mode());
            // Five live ticks must lower the body by more than 0.2 blocks, which shows that real
            // entity ticks, not just steps, drive the glide.
            helper.assertTrue(p.getY() < y0 - 0.2, "live ticks move the glide down");
        });
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(p.onGround(), "landed");
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "landing ends the glide");
            // Landing has to leave gravity on. A NoGravity flag left behind would keep the player
            // floating once vanilla took the body back.
            helper.assertTrue(!p.isNoGravity(), "no NoGravity left after the glide");
            helper.succeed();
        });
    }

    /** The qi-zero descent really reaches the floor on live ticks, lands there,
     *  and leaves no NoGravity behind. */
    private static void hoverDescentLive(GameTestHelper helper) {
        floor(helper);
        // Realm 7 with zero qi. flying() has already run one step, so the descent starts from a
        // state that was granted flight.
        ServerPlayer p = flying(helper, 7, 50, 0, new Vec3(1.5, 8, 1.5));
        // Two ticks in, gravity must still be on: hover at this stage holds the body up without
        // the NoGravity flag.
        CoreGameTests.later(helper, 2, () -> helper.assertTrue(!p.isNoGravity(), "flying does not need NoGravity"));
        CoreGameTests.later(helper, 35,
                () -> helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.DESCENT
                        && !p.getAbilities().flying,
                        "empty qi descends on live ticks, was " + FlightAttachments.get(p).mode()));
        // By tick 110 the body must have sunk from y 8 to the floor at y 2 and left DESCENT. The y
        // in the message shows where it stalled if it did not.
        CoreGameTests.later(helper, 110, () -> {
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE,
                    "descent ends on the floor, was " + FlightAttachments.get(p).mode()
                    + " y=" + p.getY());
            helper.assertTrue(!p.isNoGravity(), "no NoGravity left after the descent");
            helper.succeed();
        });
    }

    /** Toggling flight off mid-cruise is plain falling, and landing hands the
     *  body back to vanilla. */
    private static void toggleLandLive(GameTestHelper helper) {
        floor(helper);
        // Realm 8 with 100 qi can afford to cruise. Sprinting decides between CRUISE and HOVER.
        ServerPlayer p = flying(helper, 8, 200, 100, new Vec3(1.5, 6, 1.5));
        p.setSprinting(true);
        CoreGameTests.later(helper, 10, () -> {
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.CRUISE,
                    "sprinting flight cruises, was " + FlightAttachments.get(p).mode());
            // Turning off sprint and flying in the same tick matches a player toggling flight
            // mid-cruise.
            p.setSprinting(false);
            p.getAbilities().flying = false;
        });
        CoreGameTests.later(helper, 12, () -> {
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE,
                    "toggling off is plain falling, no descent mode: " + FlightAttachments.get(p).mode());
            // Turning flight off by choice keeps the grant. Only running out of qi or a crush
            // takes mayFly away.
            helper.assertTrue(p.mayFly(), "still allowed to fly again");
            p.setOnGround(true);
        });
        CoreGameTests.later(helper, 20, () -> {
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE && !p.getAbilities().flying,
                    "landed and walking");
            // Once landed, FlightMotion must no longer own the body, so vanilla physics handle
            // walking.
            helper.assertTrue(!FlightMotion.owns(p), "vanilla moves the body");
            helper.succeed();
        });
    }

    /** Ending flight must not clear a NoGravity flag that something else set. */
    private static void foreignNoGravity(GameTestHelper helper) {
        ServerPlayer p = player(helper, 8, 50, 40, new Vec3(1.5, 6, 1.5));
        // NoGravity is set before any flight state exists, so the flag belongs to something other
        // than flight.
        p.setNoGravity(true);
        FlightAttachments.set(p, FlightState.EMPTY.withMode(FlightMode.HOVER));
        // Flight ends by resetting the attachment, not by landing or running out of qi. That makes
        // it the most direct way to trigger the cleanup.
        helper.runAfterDelay(10, () -> FlightAttachments.set(p, FlightState.EMPTY));
        helper.runAfterDelay(25, () -> {
            helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "flight over");
            helper.assertTrue(p.isNoGravity(), "a NoGravity set elsewhere survives flight");
            helper.succeed();
        });
    }

    /** Waits until the test's chunks tick entities, then runs the live crush. */
    private static void crushedMobLive(GameTestHelper helper) {
        // These two chunks hold the positions that matter: the mob's snapped spot (2, 5, 3) and
        // the owner's spot (1, 2, 6). distinct collapses them if both fall in one chunk, so each
        // chunk is waited on only once.
        List<ChunkPos> chunks = Stream.of(new BlockPos(2, 5, 3), new BlockPos(1, 2, 6))
                .map(pos -> ChunkPos.containing(helper.absolutePos(pos)))
                .distinct()
                .toList();
        // The wait is limited by wall-clock time, not game ticks, because ticks may be slow or
        // stalled while chunks load. 20,000,000,000 ns is 20 seconds.
        long t0 = System.nanoTime();
        // Give the chunks at most 20 seconds of wall time to start ticking.
        awaitTicking(helper, chunks, t0 + 20_000_000_000L, () -> {
            // Logs how many ticks and milliseconds the chunks needed before the crush scenario
            // started.
            Murimcraft.LOGGER.info("gametest flight_crushed_mob_recovers_live_solo chunks={} ticking after tick={} ms={}",
                    chunks.size(), helper.getTick(), (System.nanoTime() - t0) / 1_000_000L);
            crushedMobLiveReady(helper);
        });
    }

    /**
     * Polls once per scheduled tick. It runs the continuation as soon as every chunk reports
     * entities loaded and ticking, and fails with the count still waiting once the deadline
     * passes. For example, one chunk out of two not ticking leaves waiting at 1, and the poll is
     * scheduled again.
     */
    private static void awaitTicking(GameTestHelper helper, List<ChunkPos> chunks, long deadline, Runnable then) {
        ServerLevel level = helper.getLevel();
        long waiting = chunks.stream().filter(c -> !level.areEntitiesActuallyLoadedAndTicking(c)).count();
        if (waiting == 0) {
            then.run();
            return;
        }
        helper.assertTrue(System.nanoTime() < deadline,
                "test chunks reach entity ticking: " + waiting + " of " + chunks.size() + " waiting");
        // Called before the next poll is scheduled, on each pass where chunks are still waiting.
        RoadGameTests.yieldTick();
        CoreGameTests.later(helper, 1, () -> awaitTicking(helper, chunks, deadline, then));
    }

    /** A mob crushed on live ticks stands back up, alive, when the domain ends. */
    private static void crushedMobLiveReady(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        floor(helper);
        ServerPlayer owner = player(helper, 8, 400, 400, new Vec3(1.5, 2, 6.5));
        // The mob spawns at (2, 6, 1.5) and is then snapped to (2, 5, 3.5). That puts it at a
        // position inside the chunks the earlier wait confirmed were ticking.
        Zombie mob = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new Vec3(2, 6, 1.5));
        MurimAttachments.update(mob, c -> c.withRealm(0).withInnerQi(1f).withQi(1f));
        mob.snapTo(helper.absoluteVec(new Vec3(2, 5, 3.5)), 0, 0);
        // Invulnerability rules out death from the slam. The test is about recovery when the
        // domain ends, not about the fall cap, which crushLeavesOneHp covers.
        mob.setInvulnerable(true);
        helper.assertTrue(!mob.isNoGravity(), "mob starts with gravity");
        // A radius of 24, against the default of 8, keeps the snapped mob well inside the domain
        // as it grows and while it falls.
        open(helper, owner, new Vec3(1.5, 4, 1.5), 24f);
        helper.runAfterDelay(15, () -> {
            helper.assertTrue(FlightAttachments.get(mob).mode() == FlightMode.CRUSH,
                    "mob is crushed on live ticks, was " + FlightAttachments.get(mob).mode()
                    + " alive=" + mob.isAlive() + " tick=" + mob.tickCount + " " + domains(level, mob));
            helper.assertTrue(mob.getPose() == Pose.SWIMMING, "mob lies flat");
            // The domain is ended from inside the fifteen-tick check, so the recovery checks at
            // tick 35 see twenty ticks without it.
            DomainManager.get(level).end(level, owner.getUUID());
        });
        helper.runAfterDelay(35, () -> {
            helper.assertTrue(FlightAttachments.get(mob).mode() == FlightMode.NONE, "crush ends with the domain");
            helper.assertTrue(!mob.isNoGravity(), "no NoGravity left on the mob");
            helper.assertTrue(mob.getPose() == Pose.STANDING, "mob stands up, was " + mob.getPose());
            helper.assertTrue(mob.isAlive(), "still alive");
            helper.succeed();
        });
    }

    /**
     * Lays a 5x5 stone slab at local y 1, covering x and z from 0 to 4. Every spawn in this file
     * at x and z between 1.5 and 3.5 lands on it.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }

    /**
     * Builds a 4x4 basin over x and z from 1 to 4: a stone base at surfaceY - 1, and at surfaceY a
     * stone rim wherever x or z is 1 or 4. For example (1, 3) is stone, while (2, 3) is water, so
     * only the inner 2x2 holds water.
     */
    static void pool(GameTestHelper helper, int surfaceY) {
        for (int x = 1; x <= 4; x++) {
            for (int z = 1; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, surfaceY - 1, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, surfaceY, z),
                        x == 1 || z == 1 || x == 4 || z == 4 ? Blocks.STONE : Blocks.WATER);
            }
        }
    }

    /**
     * Opens a domain with the default radius of 8, which is enough for tests whose entities stand
     * within a few blocks of the centre.
     */
    private static void open(GameTestHelper helper, ServerPlayer owner, Vec3 localPos) {
        open(helper, owner, localPos, 8f);
    }

    /** Opens a water domain for the owner, already live and lasting 400 ticks. */
    private static void open(GameTestHelper helper, ServerPlayer owner, Vec3 localPos, float radius) {
        // The start is one tick before the current game time and the end 400 ticks after it, so
        // the domain is live at once and outlasts every test that opens it. The radius is passed
        // in both radius positions. The result must be OPENED, so a refused domain fails here
        // instead of later as a confusing crush failure.
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        ActiveDomain.Spec spec = new ActiveDomain.Spec(UUID.randomUUID(), CoreGameTests.id("water"),
                CoreGameTests.id("water"), owner.getUUID(), Optional.empty(), ElementTable.Element.WATER,
                helper.absoluteVec(localPos), radius, radius, now - 1, now + 400, 1, 0.5f, Vec3.ZERO);
        DomainManager.Result result = DomainManager.get(level)
                .open(level, spec, new ActiveDomain.Combat(0f, 1000, 1f, 1f));
        helper.assertTrue(result == DomainManager.Result.OPENED, "domain opens: " + result);
    }

    /** airStep lifts from any fall speed: the mid-run second air step feels the
     *  same as the first. */
    private static void airStepLifts(GameTestHelper helper) {
        // Realm 5 with 10 qi, set up in the middle of a wall-run fall: falling at -1.2 blocks per
        // tick, with 20 left on the wall counter.
        ServerPlayer p = player(helper, 5, 40, 10, new Vec3(1.5, 6, 1.5));
        p.setKnownMovement(new Vec3(0.1, -1.2, 0.0)); // mid wall-run fall
        FlightAttachments.set(p, FlightState.EMPTY.withMode(FlightMode.WALL).withWallLeft(20));
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        helper.assertTrue(FlightAttachments.get(p).airSteps() == 1, "step taken");
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "step leaves the wall run");
        // The lift replaces the fall speed instead of adding to it. Added, -1.2 + 0.42 would give
        // -0.78; replaced, it gives exactly 0.42, the vanilla jump velocity.
        helper.assertTrue(Math.abs(p.getDeltaMovement().y - 0.42) < 1e-6,
                "lift from a fall is a full jump: " + p.getDeltaMovement().y);
        // The x of 0.1 comes from the known movement, so the step keeps the client's horizontal
        // speed instead of zeroing it.
        helper.assertTrue(Math.abs(p.getDeltaMovement().x - 0.1) < 1e-6,
                "keeps the client's horizontal motion");
        helper.succeed();
    }

    /** At a flight realm, flight is vanilla's own toggle: no launch, no air
     *  step, no lock; below it, no flight at all. */
    private static void vanillaToggle(GameTestHelper helper) {
        // Realm 8 on the ground. One step must grant flight without putting the player into any
        // flight mode.
        ServerPlayer p = player(helper, 8, 200, 100, new Vec3(1.5, 3, 1.5));
        p.setOnGround(true);
        steps(p, 1);
        helper.assertTrue(p.mayFly(), "Life and Death may fly");
        // The grant works through a transient modifier on NeoForge's CREATIVE_FLIGHT attribute
        // rather than by setting mayfly directly. The creative-mode test depends on this when it
        // checks the modifier's removal.
        helper.assertTrue(p.getAttribute(NeoForgeMod.CREATIVE_FLIGHT).hasModifier(FlightServer.FLIGHT_GRANT),
                "through the transient creative_flight modifier");
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE,
                "not flying until the tap");

        // The disabled jump: no launch, no double jump, no air step here.
        Vec3 before = p.getDeltaMovement();
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        // One press on the ground, one in the air, then a release. This covers launch, double jump
        // and air step in a single sequence.
        p.setOnGround(false);
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        FlightServer.handle(p, FlightInput.Kind.JUMP_UP);
        helper.assertTrue(p.getDeltaMovement().equals(before), "no launch impulse");
        helper.assertTrue(FlightAttachments.get(p).airSteps() == 0, "no air step at a flight realm");

        // Setting the flag is what the client's second tap does; one step turns it into HOVER.
        p.getAbilities().flying = true; // the second tap is vanilla's own
        steps(p, 1);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.HOVER,
                "vanilla flying is hover");
        helper.assertTrue(!FlightMotion.owns(p), "vanilla moves a flying player");

        // Sneaking is plain descent: no lock.
        p.setShiftKeyDown(true);
        steps(p, 3);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.HOVER
                && !FlightAttachments.get(p).locked(), "sneak is just down: no lock");
        p.setShiftKeyDown(false);

        // Clearing the vanilla flag plus one step must end the mode entirely.
        p.getAbilities().flying = false;
        steps(p, 1);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "tap again and it ends");

        // Below the flight realm: no grant, no flying however you ask.
        ServerPlayer low = player(helper, 6, 200, 100, new Vec3(3.5, 3, 3.5));
        steps(low, 1);
        helper.assertTrue(!low.mayFly(), "Harmony may not fly");
        helper.succeed();
    }

    /** Sprinting in flight eases up to cruise; stopping eases back down, with
     *  no lurch, boom or ring. */
    private static void sprintAccel(GameTestHelper helper) {
        ServerPlayer p = flying(helper, 8, 400, 400, new Vec3(1.5, 6, 1.5));
        // The extra step after flying() turns the vanilla flag into HOVER before the base speed is
        // read.
        steps(p, 1);
        float cruise = FlightServer.flySpeed(p);
        // Vanilla creative speed, asserted — not "something sane".
        helper.assertTrue(Math.abs(cruise - 11.0f) < 0.01f,
                "plain flight is about vanilla creative speed: " + cruise);

        // Speed is read right after setSprinting, before any step, so 22 is the value sprinting
        // gives at once with no ramp.
        p.setSprinting(true);
        float last = FlightServer.flySpeed(p);
        helper.assertTrue(Math.abs(last - 22.0f) < 0.01f,
                "sprint starts at vanilla sprint-flight speed: " + last);
        // Each tick the speed must not fall, and must rise by less than 0.5. Going from 22 to 40
        // at under 0.5 a tick needs at least 36 ticks, which fits inside the 100 allowed.
        for (int i = 0; i < 100; i++) {
            steps(p, 1);
            FlightState s = FlightAttachments.get(p);
            float speed = FlightServer.flySpeed(p);
            helper.assertTrue(speed >= last - 1e-4f && speed - last < 0.5f,
                    "smooth rise at tick " + i + ": " + last + " -> " + speed);
            last = speed;
            // No one-shot burst on the way up.
            helper.assertTrue(s.sonicArmed() == 0 && s.pangTicks() == 0,
                    "no boom and no ring at tick " + i);
        }
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.CRUISE, "cruising");
        helper.assertTrue(Math.abs(last - 40.0f) < 0.01f, "holds top speed: " + last);

        // Let go: the same curve comes back down.
        p.setSprinting(false);
        // Slowing down follows the same rule in reverse: no rise, and a drop of less than 0.9 per
        // tick over sixty ticks, ending back in HOVER.
        for (int i = 0; i < 60; i++) {
            steps(p, 1);
            float speed = FlightServer.flySpeed(p);
            helper.assertTrue(speed <= last + 1e-4f && last - speed < 0.9f,
                    "smooth slow-down at tick " + i + ": " + last + " -> " + speed);
            last = speed;
        }
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.HOVER, "back to plain flight");
        helper.succeed();
    }

    /** The speed the cleared vanilla motion converges to, measured through real
     *  {@code travel()} calls along a known-flat path. */
    private static void travelSpeed(GameTestHelper helper) {
        ServerPlayer p = flying(helper, 8, 400, 400, new Vec3(1.5, 8, 1.5));
        p.setSprinting(true);
        // CRUISE and full throttle are written directly, so the measurement starts at top speed
        // instead of depending on the ramp.
        FlightAttachments.set(p, FlightAttachments.get(p).withMode(FlightMode.CRUISE)
                .withThrottle(1.0f));

        Vec3 at = p.position();
        // Velocity starts from zero, so the result after 80 calls is where travel settles, not
        // speed carried in from setup.
        p.setDeltaMovement(Vec3.ZERO);
        for (int i = 0; i < 80; i++) {
            // A forward input of 0.98 matches vanilla's scaled forward key. Resetting the position
            // after each call stops collisions or drift in height from feeding back into the
            // speed.
            p.travel(new Vec3(0, 0, 0.98));
            p.setPos(at); // hold the path flat so the measurement is clean
        }
        // Horizontal blocks per tick times 20 ticks per second. For example, 2.0 blocks a tick
        // reads as 40 b/s.
        double bps = p.getDeltaMovement().horizontalDistance() * 20;
        helper.assertTrue(Math.abs(bps - 40.0) < 2.0, "settles near the 40 b/s top, was " + bps);

        // With HOVER and zero throttle the same loop must settle near 11 b/s, about 0.55 blocks a
        // tick.
        FlightAttachments.set(p, FlightAttachments.get(p).withMode(FlightMode.HOVER).withThrottle(0f));
        p.setSprinting(false);
        for (int i = 0; i < 80; i++) {
            p.travel(new Vec3(0, 0, 0.98));
            p.setPos(at);
        }
        bps = p.getDeltaMovement().horizontalDistance() * 20;
        helper.assertTrue(Math.abs(bps - 11.0) < 1.0, "plain flight settles near 11 b/s, was " + bps);
        helper.succeed();
    }

    /** The crush must give the vanilla flight back: a big domain slams you to the
     *  ground, and leaving it must not strand you hovering in the air. */
    private static void crushRevokes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        floor(helper);

        // Realm 9 against a realm 8 flier keeps the domain strictly stronger, so it crushes even
        // though the flier has earned flight.
        ServerPlayer owner = player(helper, 9, 400, 400, new Vec3(1.5, 2, 6.5));
        ServerPlayer flier = flying(helper, 8, 100, 80, new Vec3(1.5, 8, 1.5));
        steps(flier, 1);
        helper.assertTrue(FlightAttachments.get(flier).mode() == FlightMode.HOVER, "flying before the domain");

        open(helper, owner, new Vec3(1.5, 4, 1.5));
        try {
            // Three steps give one tick for the crush to take effect and room for the flier,
            // starting at y 8, to hit the floor.
            steps(flier, 3); // one verdict-apply tick, then it lands
            helper.assertTrue(FlightAttachments.get(flier).mode() == FlightMode.CRUSH, "crushed");
            helper.assertTrue(!flier.getAbilities().flying && !flier.mayFly(),
                    "the crush takes vanilla flight away");
        } finally {
            DomainManager.get(level).end(level, owner.getUUID());
        }

        // Two steps after the domain ends, both the flight grant and the standing pose must be
        // back. Without this the body would be stuck in the air or left lying flat.
        steps(flier, 2); // verdict gone: right returned
        helper.assertTrue(FlightAttachments.get(flier).mode() == FlightMode.NONE, "crush over");
        helper.assertTrue(flier.mayFly(), "flight allowed again");
        helper.assertTrue(flier.getPose() != Pose.SWIMMING, "stood back up");
        helper.succeed();
    }

    /** After a relog, Life and Death keeps flying, and a realm that cannot fly
     *  has its stale flying flag cleared with nothing holding it up. */
    private static void relog(GameTestHelper helper) {
        // Realm 8 with 50 qi, set up as a player reloading with the flying flag already true.
        ServerPlayer kept = player(helper, 8, 100, 50, new Vec3(1.5, 6, 1.5));
        kept.getAbilities().flying = true; // restored from the save's own abilities
        steps(kept, 1);
        helper.assertTrue(kept.getAbilities().flying && kept.mayFly(),
                "Life and Death keeps flying after a relog");
        helper.assertTrue(FlightAttachments.get(kept).mode() == FlightMode.HOVER,
                "and the mode follows");

        // Realm 6 cannot earn flight, so the same restored flag must be cleared on the first step
        // instead of holding the body up.
        ServerPlayer lost = player(helper, 6, 100, 50, new Vec3(3.5, 6, 3.5));
        lost.getAbilities().flying = true; // a stale flag from a higher realm
        steps(lost, 1);
        helper.assertTrue(!lost.getAbilities().flying, "a stale flying flag is cleared");
        helper.assertTrue(FlightAttachments.get(lost).mode() == FlightMode.NONE,
                "nothing holds the body up");
        helper.succeed();
    }

    /** Creative is vanilla: the realm's qinggong must neither drive nor follow
     *  the GameType, cost nothing, and hand back a clean ramp when it returns. */
    private static void creativeSwitch(GameTestHelper helper) {
        ServerPlayer p = flying(helper, 8, 200, 100, new Vec3(1.5, 6, 1.5));
        p.setSprinting(true);
        // Ten sprinting steps take realm 8 into CRUISE, so the switch to creative happens in the
        // middle of a qinggong flight.
        steps(p, 10); // qinggong cruise
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.CRUISE, "survival: qinggong cruise");
        net.minecraft.world.entity.ai.attributes.AttributeInstance attr =
                p.getAttribute(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT);
        helper.assertTrue(attr.hasModifier(FlightServer.FLIGHT_GRANT), "survival: granted");

        // Flip to creative: the world must collapse to vanilla creative.
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true; // vanilla's own, set client-side by the toggle
        // Qi is recorded before creative so that the check afterwards can allow regeneration (qi
        // at or above this value) while ruling out any flight charge.
        float qi = MurimAttachments.get(p).qi();
        steps(p, 40); // ~2s of creative flight
        // qinggongRules reports whether the mod's flight rules apply at all. In creative it must
        // be false, so none of them run.
        helper.assertTrue(!FlightServer.qinggongRules(p), "creative is vanilla");
        helper.assertTrue(!attr.hasModifier(FlightServer.FLIGHT_GRANT), "no qinggong modifier in creative");
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE
                && FlightAttachments.get(p).throttle() == 0f, "no qinggong mode or ramp");
        helper.assertTrue(p.getAbilities().flying && p.mayFly(), "still flying, on creative's own right");
        helper.assertTrue(MurimAttachments.get(p).qi() >= qi,
                "no qi cost in creative");
        helper.assertTrue(!FlightMotion.owns(p), "vanilla moves the body");

        // Its jump belongs to vanilla.
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN);
        helper.assertTrue(FlightAttachments.get(p).airSteps() == 0, "no qinggong jump handling in creative");

        // Spectator is creative for our purposes, never survival.
        p.setGameMode(GameType.SPECTATOR);
        // Two steps in spectator must also remove the modifier and leave no mode.
        steps(p, 2);
        helper.assertTrue(!attr.hasModifier(FlightServer.FLIGHT_GRANT)
                && FlightAttachments.get(p).mode() == FlightMode.NONE, "spectator is vanilla too");

        // Back to survival: the grant comes back, and whatever the body was
        // doing — plain falling, or the flight it still had from creative —
        // keeps doing it.
        p.setSprinting(false);
        p.setGameMode(GameType.SURVIVAL);
        steps(p, 1);
        helper.assertTrue(attr.hasModifier(FlightServer.FLIGHT_GRANT) && p.mayFly(),
                "back in survival the realm grants flight again");
        // Either outcome is accepted: falling, or HOVER if creative's flying flag carried over.
        // Vanilla flying with no qinggong mode is never allowed.
        helper.assertTrue(!p.getAbilities().flying
                || FlightAttachments.get(p).mode() == FlightMode.HOVER,
                "either falling or in qinggong flight, never flying outside it: "
                + FlightAttachments.get(p).mode());
        // Flying again starts from a clean ramp.
        p.getAbilities().flying = true;
        // Going back into flight must start with throttle at zero, not at the top-of-ramp value
        // from the earlier cruise.
        steps(p, 1);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.HOVER
                && FlightAttachments.get(p).throttle() == 0f, "the ramp starts clean");

        // A creative player below the flight realm loses flight on returning
        // to survival.
        ServerPlayer low = player(helper, 6, 100, 50, new Vec3(3.5, 6, 3.5));
        // Realm 6 flies under creative's own rules, and losing creative must take that away,
        // because the realm gives no grant.
        low.setGameMode(GameType.CREATIVE);
        low.getAbilities().flying = true;
        steps(low, 2);
        low.setGameMode(GameType.SURVIVAL);
        steps(low, 1);
        helper.assertTrue(!low.getAbilities().flying && !low.mayFly(),
                "below the flight realm, survival lands the body");
        helper.succeed();
    }

    /** A jump held at the apex lifts once, for a fixed budget, and letting go
     *  ends the lift. */
    private static void airWalkLift(GameTestHelper helper) {
        // Realm 5 with 30 qi. The floor-level jump is spent on the ground, and the air state is
        // then set by hand, rising at 0.05 a tick, to stand in for the top of the jump.
        ServerPlayer p = player(helper, 5, 100, 30, new Vec3(1.5, 3, 1.5));
        p.setOnGround(true);
        steps(p, 1); // prime
        FlightServer.handle(p, FlightInput.Kind.JUMP_DOWN); // jump #1, spent on the floor
        p.setOnGround(false);
        p.setKnownMovement(new Vec3(0, 0.05, 0)); // jumped, velocity rising
        p.setDeltaMovement(new Vec3(0, 0.05, 0));
        // A GROUNDED press was spent, not stored for the air.
        helper.assertTrue(FlightAttachments.get(p).airSteps() == 0, "a grounded press is not an air step");
        double y0 = p.getY();

        steps(p, 1); // the very next tick — airborne, jump still held
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.TREAD,
                "held at the apex: lifting, was " + FlightAttachments.get(p).mode());
        int lifted;
        // lifted starts at 1, counting the step that entered TREAD. simulate is called on its own
        // here, without a new sample. The cap of 60 stops the loop if TREAD never ends.
        for (lifted = 1; FlightAttachments.get(p).mode() == FlightMode.TREAD && lifted < 60; lifted++) {
            FlightServer.simulate(p);
        }
        // Pin the budget.
        helper.assertTrue(lifted >= 18 && lifted <= 22, "the lift lasts its budget, " + lifted + " ticks");
        double rise = p.getY() - y0;
        helper.assertTrue(rise > 4.5 && rise < 7.0,
                "about tread_climb_blocks higher: " + rise);
        helper.assertTrue(MurimAttachments.get(p).qi() < 30f && MurimAttachments.get(p).qi() >= 26.999f,
                "the lift costs qi");

        // Released: the charge is spent for good — no second lift, same air.
        FlightServer.handle(p, FlightInput.Kind.JUMP_UP);
        steps(p, 3);
        helper.assertTrue(FlightAttachments.get(p).mode() != FlightMode.TREAD, "spent: no more lift");

        // Letting go of jump before dry qi simply ends the lift.
        ServerPlayer q = player(helper, 5, 100, 30, new Vec3(3.5, 3, 3.5));
        q.setOnGround(true);
        steps(q, 1);
        // The second player repeats the same setup but releases jump five ticks into the lift,
        // well within the budget, to show that letting go ends TREAD on the very next step.
        FlightServer.handle(q, FlightInput.Kind.JUMP_DOWN);
        q.setOnGround(false);
        q.setKnownMovement(new Vec3(0, 0.05, 0));
        steps(q, 5);
        helper.assertTrue(FlightAttachments.get(q).mode() == FlightMode.TREAD, "lifting");
        FlightServer.handle(q, FlightInput.Kind.JUMP_UP);
        steps(q, 1);
        helper.assertTrue(FlightAttachments.get(q).mode() == FlightMode.NONE, "letting go ends the lift at once");
        // Passes if FlightMotion no longer owns the body, or if its current y velocity is above
        // what the tread motion would give.
        helper.assertTrue(FlightMotion.tread(q).y < q.getDeltaMovement().y || !FlightMotion.owns(q),
                "and gravity is back");
        helper.succeed();
    }
}
