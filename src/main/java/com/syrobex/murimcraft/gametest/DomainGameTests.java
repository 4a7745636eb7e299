/*
 * Runs in-game checks of domain behaviour: each entry opens a domain, either by casting a
 * technique as a mock player or by handing a built spec straight to DomainManager.open, then
 * schedules assertions at fixed tick delays through GameTestHelper.runAfterDelay or
 * CoreGameTests.later. The spec and open helpers at the bottom build those specs relative to the
 * test structure, and mine finds the live domain a given owner holds. Two pieces of static state
 * are shared across tests: the PROTECTED set, read by a block-break listener, and the Broadcast
 * recording flag and list, which the two bubble-sync tests switch on and count from. The budget
 * test chains its stages through callbacks (lay, after, measure), so each stage starts only when
 * the one before it has finished.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.domain.ActiveDomain;
import com.syrobex.murimcraft.domain.DomainArchetype;
import com.syrobex.murimcraft.domain.DomainBlocks;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.domain.DomainUnlocks;
import com.syrobex.murimcraft.fx.DomainState;
import com.syrobex.murimcraft.fx.MurimDomains;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.safety.RespawnGrace;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

/**
 * Game tests for domains.
 */
final class DomainGameTests {

    private DomainGameTests() {}

    /**
     * Adds every domain test to CoreGameTests and then installs one block-break listener; each
     * call adds another listener on the global bus.
     */
    static void register() {
        CoreGameTests.test("domain_tier1_effects", 140, 72, DomainGameTests::tier1);
        CoreGameTests.test("domain_tier2_restores", 300, 72, DomainGameTests::tier2);
        CoreGameTests.test("domain_tier3_permanent", 260, 72, DomainGameTests::tier3);
        CoreGameTests.test("domain_clash_push", 40, 72, DomainGameTests::clash);
        CoreGameTests.test("domain_realm8_slot_key", 120, 72, DomainGameTests::slotKey);
        CoreGameTests.test("domain_respects_protection", 40, 72, DomainGameTests::protection);
        CoreGameTests.test("domain_kills_mobs_not_players", 80, 72, DomainGameTests::killsMobs);
        CoreGameTests.test("domain_toggle_follow_linger", 340, 72, DomainGameTests::toggle);
        CoreGameTests.test("domain_zone_block_lifts_on_exit", 80, 72, DomainGameTests::blockLiftsOnExit);
        CoreGameTests.test("domain_hd_nether_creep", 80, 72, DomainGameTests::netherCreep);
        CoreGameTests.test("domain_hd_soul_absorb", 140, 72, DomainGameTests::soul);
        CoreGameTests.test("domain_permanence_setting", 200, 72, DomainGameTests::permanence);
        CoreGameTests.test("domain_qi_out_ends", 80, 72, DomainGameTests::qiOut);
        CoreGameTests.test("domain_failed_open_refunds_qi", 120, 72, DomainGameTests::failedOpenRefunds);
        CoreGameTests.test("domain_suppression", 220, 72, DomainGameTests::suppression);
        CoreGameTests.test("domain_budget_r50_r100_solo", 1600, 112, DomainGameTests::budget);
        CoreGameTests.test("domain_green_forest_zone", 180, 72, DomainGameTests::greenForest);
        CoreGameTests.test("domain_aura_view_distance", 200, 72, DomainGameTests::viewDistance);
        CoreGameTests.test("domain_bubble_inside_large_sphere", 40, 72, DomainGameTests::insideLargeSphere);
        // Blocks the tests mark as claimed cannot be broken.
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent event) -> {
            // The listener is on the global bus, so it sees breaks in any level, but it cancels
            // only positions that a test has put into PROTECTED, which are absolute world
            // positions.
            if (PROTECTED.contains(event.getPos())) event.setCanceled(true);
        });
    }

    /**
     * Absolute world positions that the break listener refuses to let go; tests add a position
     * before opening a domain and remove it when their check runs. The set is backed by
     * ConcurrentHashMap, so adds, removes and lookups can come from different threads without
     * extra locking.
     */
    static final Set<BlockPos> PROTECTED = ConcurrentHashMap.newKeySet();

    /**
     * A bubble is sent only to players who have it in view, and reaches a far player once he comes
     * into range.
     */
    private static void viewDistance(GameTestHelper helper) {
        var level = helper.getLevel();
        // The caster stands at the domain centre and is the player who should always receive the
        // bubble.
        ServerPlayer near = CombatGameTests.caster(helper, 6, CoreGameTests.id("plum_cleave"));
        ServerPlayer far = helper.makeMockServerPlayerInLevel();
        // Without gravity the teleported mock keeps the exact height it is given instead of
        // falling during the test.
        far.setNoGravity(true);
        // Both players need the domain channel on their connection, or a DomainState payload could
        // not be handed to them at all.
        listen(helper, near);
        listen(helper, far);
        CoreGameTests.settle(near);
        // The view distance is read from the server for this player, so the offset below scales
        // with whatever the test world is set to.
        int view = Broadcast.viewChunks(near);
        // Two chunks plus half a chunk past the view edge; with a view of 10 chunks this is (10 +
        // 2) × 16 + 8 = 200 blocks.
        double away = (view + 2) * 16.0 + 8;
        far.teleportTo(level, near.getX() + away, near.getY(), near.getZ(), java.util.Set.of(), 0f, 0f, true);
        CoreGameTests.settle(far);
        helper.assertFalse(Broadcast.inView(far, near.position()), "far player starts outside view "
                + view + " chunks, distance " + far.position().distanceTo(near.position()));

        // Closing id 910_001 first clears any bubble a previous run left under the same id, so the
        // open below is a fresh one.
        MurimDomains.close(level, 910_001);
        // Clearing before switching recording on means handed(…) counts only this test's
        // hand-offs, because it reads the list from index 0.
        Broadcast.recorded.clear();
        Broadcast.recording = true;
        try {
            // Radius 8 at the near player's feet: the near player sits at the centre, and the far
            // one is about 200 blocks away, far outside both the sphere and his view.
            MurimDomains.open(level, 910_001, DomainState.Style.FIRE, near.position(), 8f, 1f, near);
            helper.assertTrue(handed(near.getUUID(), true) >= 1,
                    "the near player is sent the open domain");
            helper.assertTrue(handed(far.getUUID(), true) == 0,
                    "the far player is not sent it: " + handed(far.getUUID(), true));
        } catch (RuntimeException e) {
            Broadcast.recording = false;
            MurimDomains.close(level, 910_001);
            throw e;
        }
        // Bring the far player into range and wait for the bubble to reach him.
        Broadcast.recorded.clear();
        // Teleporting onto the near player's exact position puts the far player inside the sphere
        // and at its centre.
        far.teleportTo(level, near.getX(), near.getY(), near.getZ(), java.util.Set.of(), 0f, 0f, true);
        CoreGameTests.settle(far);
        // Polled every tick: the update that carries the domain arrives on whichever tick he is back in range.
        CoreGameTests.later(helper, 1, () -> awaitDomain(helper, level, near, far, 0));
    }

    /**
     * A player inside a large sphere is sent the bubble even when its centre is out of his view; a
     * player past radius plus view distance is not.
     */
    private static void insideLargeSphere(GameTestHelper helper) {
        var level = helper.getLevel();
        // Radius 100 below relies on this caster, whom the test names as realm 8.
        ServerPlayer caster = CombatGameTests.caster(helper, 8, CoreGameTests.id("plum_cleave"));
        ServerPlayer inside = helper.makeMockServerPlayerInLevel();
        ServerPlayer outside = helper.makeMockServerPlayerInLevel();
        // Every participant gets no gravity and the domain channel, so any difference in what they
        // receive comes only from their positions.
        for (ServerPlayer p : java.util.List.of(caster, inside, outside)) {
            p.setNoGravity(true);
            listen(helper, p);
        }
        CoreGameTests.settle(caster);
        float radius = 100;
        // The inside player's view distance is read once and used again later to send him past
        // radius plus view.
        int view = Broadcast.viewChunks(inside);
        // Well outside the view of the centre, yet well inside the sphere.
        double in = 90;
        // Radius plus the outside player's view plus 40 blocks of margin; with a view of 10 chunks
        // this is 100 + 160 + 40 = 300 blocks.
        double out = radius + Broadcast.viewChunks(outside) * 16.0 + 40;
        inside.teleportTo(level, caster.getX() + in, caster.getY(), caster.getZ(), java.util.Set.of(), 0f, 0f, true);
        outside.teleportTo(level, caster.getX() - out, caster.getY(), caster.getZ(), java.util.Set.of(), 0f, 0f, true);
        CoreGameTests.settle(inside);
        CoreGameTests.settle(outside);

        net.minecraft.world.phys.Vec3 centre = caster.position();
        helper.assertFalse(Broadcast.inView(inside, centre), "the centre is outside the inside player's view ("
                + view + " chunks)");
        // seesSphere takes the radius into account, so standing inside the sphere counts even when
        // the centre is out of view.
        helper.assertTrue(Broadcast.seesSphere(inside, centre, radius), "but they stand inside the sphere");
        helper.assertFalse(Broadcast.seesSphere(outside, centre, radius), "the outside player cannot see any of it");

        MurimDomains.close(level, 910_002);
        // The previous recording flag is saved and restored in the finally block, and mark is the
        // list size now, so only hand-offs from this test's opens are counted and earlier entries
        // are left in place.
        boolean was = Broadcast.recording;
        int mark = Broadcast.recorded.size();
        Broadcast.recording = true;
        try {
            // Uses id 910_002 so its records can be told apart from the 910_001 bubble in the
            // shared list.
            MurimDomains.open(level, 910_002, DomainState.Style.FIRE, centre, radius, 1f, caster);
            helper.assertTrue(handed(mark, 910_002, caster.getUUID(), true) >= 1,
                    "the caster is sent the bubble");
            helper.assertTrue(handed(mark, 910_002, inside.getUUID(), true) >= 1,
                    "a player inside the radius-100 sphere is sent the bubble");
            helper.assertTrue(handed(mark, 910_002, outside.getUUID(), true) == 0,
                    "a player past radius + view is not");

            // Walking through the wall reaches him on the very next update, without waiting for anything to
            // change about the domain.
            mark = Broadcast.recorded.size();
            // 60 blocks from the centre on the other side puts the former outside player inside
            // the sphere.
            outside.teleportTo(level, caster.getX() - 60, caster.getY(), caster.getZ(), java.util.Set.of(), 0f, 0f, true);
            // The former inside player is sent past radius plus view plus 40; with a view of 10
            // chunks that is 300 blocks.
            inside.teleportTo(level, caster.getX() + radius + view * 16.0 + 40, caster.getY(), caster.getZ(),
                    java.util.Set.of(), 0f, 0f, true);
            CoreGameTests.settle(outside);
            CoreGameTests.settle(inside);

            // Re-opening the same id with the same centre and radius counts as the next update;
            // the only thing that changed is where the players stand.
            MurimDomains.open(level, 910_002, DomainState.Style.FIRE, centre, radius, 1f, caster);
            helper.assertTrue(handed(mark, 910_002, outside.getUUID(), true) >= 1,
                    "walking into the sphere: sent on the next update");
            // The player who left is expected to get an open=false hand-off for the bubble, not
            // just stop getting updates.
            helper.assertTrue(handed(mark, 910_002, inside.getUUID(), false) >= 1,
                    "walking out of it: sent open=false");
        } finally {
            // Restoring in finally keeps a failed assertion from leaving recording switched on for
            // later tests.
            Broadcast.recording = was;
            MurimDomains.close(level, 910_002);
        }
        // Reached only when no assertion inside the try has thrown.
        CombatGameTests.done(helper, caster, inside, outside);
    }

    private static void awaitDomain(GameTestHelper helper, ServerLevel level,
            ServerPlayer near, ServerPlayer far, int waited) {
        // Each call schedules one check a tick later and, if it is not done, calls itself again
        // with waited + 1. Checks therefore run for waited = 0 through 80, which is 81 checks at
        // most, before the test fails.
        helper.runAfterDelay(1L, () -> {
            boolean reached = handed(far.getUUID(), true) >= 1;
            // stop is decided before any assertion runs, so the finally block still turns
            // recording off even if the inView assertion throws.
            boolean stop = reached || waited >= 80;
            try {
                if (reached) {
                    // The bubble is closed before the assertion, so it does not stay open if the
                    // assertion fails.
                    MurimDomains.close(level, 910_001);
                    helper.assertTrue(Broadcast.inView(far, near.position()),
                            "the far player is in view when the bubble arrives");
                    CombatGameTests.done(helper, near, far);
                } else if (waited >= 80) {
                    MurimDomains.close(level, 910_001);
                    helper.fail("in-range player never received the domain (inView="
                            + Broadcast.inView(far, near.position()) + ")");
                }
            } finally {
                // Recording stays on while polling continues, because a hand-off arriving on a
                // later tick must still be captured.
                if (stop) Broadcast.recording = false;
            }
            // The recursion sits outside the try, and in both branches that can throw stop is
            // already true, so a failed assertion never schedules another poll.
            if (!stop) awaitDomain(helper, level, near, far, waited + 1);
        });
    }

    private static void listen(GameTestHelper helper, ServerPlayer player) {
        // A mock player without a connection could not have the channel added below.
        helper.assertTrue(player.connection != null && player.connection.getConnection() != null,
                "mock player has a connection");
        // Adds the DomainState payload id to the connection's ad-hoc channel set, which is what
        // makes hasChannel report the channel as available for this mock.
        ChannelAttributes.getOrCreateAdHocChannels(player.connection.getConnection())
                .add(DomainState.TYPE.id());
        // Confirms the payload type is now accepted on this connection, so a hand-off to this
        // player is not filtered out by channel.
        helper.assertTrue(player.connection.hasChannel(DomainState.TYPE),
                "the domain channel is negotiated");
    }

    /** How many recorded hand-offs sent the view-distance bubble to {@code player} with the given open state. */
    private static long handed(UUID player, boolean open) {
        // Fixed to bubble 910_001 and to the whole recorded list, which viewDistance clears before
        // each phase.
        return handed(0, 910_001, player, open);
    }

    /** Counts only the records from index {@code from} on, for bubble {@code id}. */
    private static long handed(int from, int id, UUID player, boolean open) {
        // Math.min keeps a mark past the end from throwing: with from = 5 and only 3 records, the
        // sublist is (3, 3), which is empty, and the count is 0. Only records marked handedOff,
        // addressed to the player, and carrying a DomainState with the matching id and open flag
        // are counted.
        return Broadcast.recorded.subList(Math.min(from, Broadcast.recorded.size()),
                Broadcast.recorded.size()).stream().filter(d ->
                d.handedOff() && d.player().equals(player)
                        && d.payload() instanceof DomainState s && s.id() == id && s.open() == open)
                .count();
    }

    private static void slotKey(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("plum_cleave"));
        // With godmode on, DomainUnlocks.check is expected to report at least six domains,
        // including Green Forest, as learned.
        AdminFlags.setGodmode(p, true); // hand the caster every domain to choose among
        var learned = DomainUnlocks.check(p);
        helper.assertTrue(learned.size() >= 6 && learned.contains(CoreGameTests.id("green_forest_domain")),
                "godmode awakens every domain: " + learned);

        // Takes the first slot, in the map's iteration order, whose bound technique is one of the
        // learned domains, or -1 when none is bound.
        int slot = MurimAttachments.get(p).slots().entrySet().stream()
                .filter(e -> learned.contains(e.getValue())).mapToInt(Map.Entry::getKey)
                .findFirst().orElse(-1);
        helper.assertTrue(slot >= 0, "a domain sits in a slot");
        // CombatInputs.slot is the same path a slot key press takes, so a result of OK means the
        // key started the cast.
        helper.assertTrue(CombatInputs.slot(p, slot) == TechniqueCaster.Result.OK, "the slot key opens it");
        // 70 ticks leaves room for the cast's windup before the domain counts as live.
        helper.runAfterDelay(70, () -> {
            long now = level.getGameTime();
            ActiveDomain d = DomainManager.get(level).live(now).stream()
                    .filter(x -> x.spec().owner().equals(p.getUUID())).findFirst().orElse(null);
            // The test expects a tier-3 domain with radius 100 from this caster, whom the test
            // names as realm 8.
            helper.assertTrue(d != null && d.spec().tier() == 3 && d.spec().maxRadius() == 100,
                    "a tier-3 radius-100 domain is live");
            // nearest finds the synced bubble state closest to the player; only an open one
            // counts.
            helper.assertTrue(MurimDomains.nearest(level, p.position()).filter(DomainState::open).isPresent(),
                    "the bubble is synced");
            // The domain is ended and godmode switched off before done, so neither carries over
            // into other tests.
            DomainManager.get(level).end(level, p.getUUID());
            AdminFlags.setGodmode(p, false);
            CombatGameTests.done(helper, p);
        });
    }

    private static void protection(GameTestHelper helper) {
        // Two dirt blocks in range: one flagged as claimed, one free.
        BlockPos free = new BlockPos(3, 1, 1);
        // Both blocks lie within the radius 5 of a domain centred at (1.5, 1, 1.5).
        BlockPos claimed = new BlockPos(1, 1, 3);
        helper.setBlock(free, net.minecraft.world.level.block.Blocks.DIRT);
        helper.setBlock(claimed, net.minecraft.world.level.block.Blocks.DIRT);
        // The break listener sees world positions, so the relative position is converted before it
        // is stored.
        BlockPos abs = helper.absolutePos(claimed);
        // Added before the domain opens, so even the first conversion pass cannot touch it.
        PROTECTED.add(abs);

        // A tier-2 wood domain with radius 5 that lasts 30 ticks; its technique and style are both
        // eternal_blossom_domain.
        open(helper, ElementTable.Element.WOOD, 2, 5f, 30, java.util.UUID.randomUUID());
        helper.runAfterDelay(20, () -> {
            // Removed before the assertions, so the position leaves the shared set even when an
            // assertion fails.
            PROTECTED.remove(abs);
            helper.assertTrue(helper.getBlockState(free).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK),
                    "unclaimed dirt converts");
            helper.assertTrue(helper.getBlockState(claimed).is(net.minecraft.world.level.block.Blocks.DIRT),
                    "claimed dirt is left alone");
            helper.succeed();
        });
    }

    /**
     * A domain kills a weak mob inside it but leaves a low-health player alive, even with PvP on, and
     * strengthens its owner.
     */
    private static void killsMobs(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("plum_cleave"));
        ServerPlayer victim = helper.makeMockServerPlayerInLevel();
        victim.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 1, 1.5)), 0, 0);
        victim.setNoGravity(true);
        victim.setHealth(3f); // low enough that a lethal drain would show
        // PvP is turned on so that the player surviving comes from the domain's own rule and not
        // from the game rule.
        level.getGameRules().set(net.minecraft.world.level.gamerules.GameRules.PVP, true, level.getServer());
        // Fireproof, so only the domain can account for the zombie's death; 4 health means a few
        // hits finish it.
        var z = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 0, 3));
        z.setHealth(4f);
        // Opened directly with a never-ending tier-1 spec whose centre is two blocks from the
        // victim and the zombie; the tick-40 check ends it by owner.
        helper.assertTrue(DomainManager.get(level).open(level,
                spec(helper, "water", UUID.randomUUID(), p.getUUID(), new net.minecraft.world.phys.Vec3(1.5, 1, 1.5),
                        8f, 1f, 1, -1),
                new ActiveDomain.Combat(500f, 5, 1.0f, 1.0f)) == DomainManager.Result.OPENED, "opens");
        // After 40 ticks the domain has had time to kill a 4-health mob.
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(!z.isAlive(), "the mob died");
            helper.assertTrue(victim.isAlive() && victim.getHealth() >= 1f,
                    "player kept " + victim.getHealth());
            helper.assertTrue(p.hasEffect(net.minecraft.world.effect.MobEffects.STRENGTH), "owner strengthened");
            DomainManager.get(level).end(level, p.getUUID());
            CombatGameTests.done(helper, p, victim);
        });
    }

    /**
     * The respawn-grace block on a domain's zone holds while the player stays inside and lifts once he
     * has stepped out.
     */
    private static void blockLiftsOnExit(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("plum_cleave"));
        ServerPlayer victim = helper.makeMockServerPlayerInLevel();
        victim.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 1, 1.5)), 0, 0);
        victim.setNoGravity(true);
        level.getGameRules().set(net.minecraft.world.level.gamerules.GameRules.PVP, true, level.getServer());

        var spec = spec(helper, "water", UUID.randomUUID(), p.getUUID(), new net.minecraft.world.phys.Vec3(1.5, 1, 1.5),
                6f, 1f, 1, -1);
        // The zone RespawnGrace is keyed on is the spec's technique id, which spec() always sets
        // to demonic_heavenly_demon_domain.
        Identifier zone = spec.technique();
        // Radius 6 around (1.5, 1, 1.5), with the victim two blocks away and therefore inside.
        helper.assertTrue(DomainManager.get(level).open(level, spec, new ActiveDomain.Combat(0, 5, 1, 1))
                == DomainManager.Result.OPENED, "opens");

        // Slowness on the victim shows that the domain has targeted him; only then is the death
        // recorded, so the block is tied to the zone he is standing in.
        helper.runAfterDelay(15, () -> {
            long now = level.getGameTime();
            helper.assertTrue(victim.hasEffect(net.minecraft.world.effect.MobEffects.SLOWNESS),
                    "the victim is targeted");
            RespawnGrace.died(victim, false, now); // arms the block for the zone he is standing in
        });
        // Fifteen ticks after the death the block must still hold. The victim is then moved to z
        // 16.5, 15 blocks from the centre, which is well past radius 6.
        helper.runAfterDelay(30, () -> {
            helper.assertFalse(RespawnGrace.mayApply(victim, zone, true, level.getGameTime()),
                    "still blocked while inside");
            victim.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1, 16.5)), 0, 0); // step out
        });
        // Back inside: the block stays lifted because he has left once.
        helper.runAfterDelay(45, () -> victim.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 1, 1.5)), 0, 0));
        // The victim was put back inside at tick 45; at tick 50 mayApply must allow the zone
        // again, because he has already left once.
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(RespawnGrace.mayApply(victim, zone, true, level.getGameTime()),
                    "re-armed after the exit");
            DomainManager.get(level).end(level, p.getUUID());
            CombatGameTests.done(helper, p, victim);
        });
    }

    /**
     * The Heavenly Demon domain follows its caster, is disbanded by a second press of the key, and then
     * fades at its last place.
     */
    private static void toggle(GameTestHelper helper) {
        var level = helper.getLevel();
        // This technique both opens the domain and, on a second cast while it is live, disbands
        // it.
        Identifier hd = CoreGameTests.id("demonic_heavenly_demon_domain");
        ServerPlayer p = CombatGameTests.caster(helper, 8, hd);
        // Godmode gives the caster what the cast needs, so the cast itself is not the thing being
        // tested.
        AdminFlags.setGodmode(p, true);

        helper.assertTrue(TechniqueCaster.cast(level, p, hd) == TechniqueCaster.Result.OK, "cast");

        // A one-element array lets the tick-72 callback hand the last centre to the tick-200 and
        // tick-300 callbacks.
        var last = new net.minecraft.world.phys.Vec3[1];
        // At tick 70 the windup is over. After the tier and radius checks, the caster is moved 4
        // blocks in x so that the next check can see whether the centre followed.
        helper.runAfterDelay(70, () -> {
            var d = mine(level, p.getUUID());
            helper.assertTrue(d != null && d.spec().tier() == 3 && d.spec().maxRadius() == 100,
                    "tier 3, radius 100");
            // Centred near the caster's feet.
            helper.assertTrue(Math.abs(d.spec().center().y - helper.absoluteVec(
                    new net.minecraft.world.phys.Vec3(0, 1, 0)).y) < 1.01,
                    "centred near the feet: " + d.spec().center());
            p.snapTo(p.getX() + 4, p.getY(), p.getZ(), 0, 0);
        });
        // Two ticks after the move, the centre's x must match the caster's within 0.01, so the
        // domain follows him tick by tick.
        helper.runAfterDelay(72, () -> {
            var d = mine(level, p.getUUID());
            helper.assertTrue(d != null && Math.abs(d.spec().center().x - p.getX()) < 0.01,
                    "it follows the caster");
            // Saved before disbanding, because the fade is expected to stay at this point.
            last[0] = d.spec().center();
            helper.assertTrue(TechniqueCaster.cast(level, p, hd) == TechniqueCaster.Result.OK,
                    "the key again disbands it");
            // The second cast must take the domain out of live() at once, even though its bubble
            // goes on fading.
            helper.assertTrue(mine(level, p.getUUID()) == null, "no longer live");
            p.snapTo(p.getX() + 6, p.getY(), p.getZ(), 0, 0); // must not drag it away
        });
        // A while after the disband: still fading where it was left.
        helper.runAfterDelay(200, () ->
                helper.assertTrue(MurimDomains.nearest(level, last[0])
                                .filter(s -> s.open() && s.centre().distanceTo(last[0]) < 0.01).isPresent(),
                        "still fading at its last place"));
        // Once the fade is over: gone entirely.
        helper.runAfterDelay(300, () -> {
            // The bubble was disbanded at tick 72, must still be fading at tick 200, and must be
            // gone by tick 300. Only a bubble at the exact last centre counts, so an unrelated
            // bubble nearby does not fail the check.
            helper.assertTrue(MurimDomains.nearest(level, last[0])
                            .filter(s -> s.centre().distanceTo(last[0]) < 0.01).isEmpty(), "gone after 10 s");
            AdminFlags.setGodmode(p, false);
            CombatGameTests.done(helper, p);
        });
    }

    /**
     * The permanence setting is read once when a domain opens; switching it later does not change that
     * domain, and the next one opened follows the new setting.
     */
    private static void permanence(GameTestHelper helper) {
        var level = helper.getLevel();
        Identifier hd = CoreGameTests.id("demonic_heavenly_demon_domain");
        ServerPlayer p = CombatGameTests.caster(helper, 8, hd);
        AdminFlags.setGodmode(p, true);

        // set returns true when the setting was applied; it must be On before the cast, because
        // the domain reads it when it opens.
        helper.assertTrue(PersistentDamage.set(p, true), "setting On");
        helper.assertTrue(TechniqueCaster.cast(level, p, hd) == TechniqueCaster.Result.OK, "cast");
        // At tick 70 the first domain is live. If it is not, the message says "not open", so a
        // missing domain can be told apart from one that is not permanent.
        helper.runAfterDelay(70, () -> {
            var d = mine(level, p.getUUID());
            helper.assertTrue(d != null && d.permanent(), "On: permanent: "
                    + (d == null ? "not open" : "off") + " isPermanent=" + PersistentDamage.isPermanent(p));

            // Switching it off now changes nothing: the setting was read when the domain opened.
            PersistentDamage.set(p, false);
            // Re-read after switching the setting, to show the live domain kept the value it read
            // when it opened.
            helper.assertTrue(mine(level, p.getUUID()).permanent(),
                    "read once: switching Off later changes nothing");

            // The key still toggles it off.
            helper.assertTrue(TechniqueCaster.cast(level, p, hd) == TechniqueCaster.Result.OK
                    && mine(level, p.getUUID()) == null, "toggled off");
            // The third cast opens a new domain under the Off setting, which the tick-142 check
            // inspects.
            helper.assertTrue(TechniqueCaster.cast(level, p, hd) == TechniqueCaster.Result.OK, "cast again, setting Off");
        });
        // 72 ticks after the new cast its windup is over, so its permanent flag reflects the Off
        // setting.
        helper.runAfterDelay(142, () -> {
            var d = mine(level, p.getUUID());
            helper.assertTrue(d != null && !d.permanent(), "Off: put back after the fade");
            DomainManager.get(level).end(level, p.getUUID());
            AdminFlags.setGodmode(p, false);
            CombatGameTests.done(helper, p);
        });
    }

    /**
     * A domain cast whose opening is crushed by a stronger domain is cancelled, and the opening qi paid
     * for it is refunded.
     */
    private static void failedOpenRefunds(GameTestHelper helper) {
        var level = helper.getLevel();
        Identifier hd = CoreGameTests.id("demonic_heavenly_demon_domain");
        ServerPlayer p = CombatGameTests.caster(helper, 6, hd);
        // The rival's owner id is random, so only its domain (fire, tier 3, radius 8, 400 ticks)
        // stands over the caster.
        UUID rival = UUID.randomUUID();
        // A stronger domain stands over the caster, so his own opening is crushed.
        helper.assertTrue(open(helper, ElementTable.Element.FIRE, 3, 8f, 400, rival)
                == DomainManager.Result.OPENED, "stronger domain opens");

        // A one-element array carries the qi spent at tick 12 into the tick-90 message.
        float[] spent = new float[1];
        // Twelve ticks give the rival domain time to be live before the cast starts inside it.
        helper.runAfterDelay(12, () -> {
            float before = MurimAttachments.get(p).qi();
            helper.assertTrue(TechniqueCaster.cast(level, p, hd) == TechniqueCaster.Result.OK,
                    "cast inside the stronger bubble");
            // The opening qi is paid up front.
            spent[0] = before - MurimAttachments.get(p).qi();
            // More than 1 qi must leave the meter at once, before the windup has finished.
            helper.assertTrue(spent[0] > 1f, "opening qi was spent, left " + MurimAttachments.get(p).qi());
            // busy means the cast is still in its windup, so the opening has not yet been decided.
            helper.assertTrue(ActiveCasts.busy(level, p), "the windup is still running");
        });
        // By tick 90 the windup has ended, so the crushed opening must have been cancelled and
        // refunded.
        helper.runAfterDelay(90, () -> {
            helper.assertTrue(mine(level, rival) != null, "the stronger domain still stands");
            helper.assertTrue(mine(level, p.getUUID()) == null, "crushed open left no domain");
            helper.assertFalse(ActiveCasts.busy(level, p), "the failed cast was cancelled");
            // A full meter means qi equals innerQi within 0.01, so the whole opening cost came
            // back.
            helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() -
                            MurimAttachments.get(p).innerQi()) < 0.01,
                    "opening qi refunded to a full meter, got " + MurimAttachments.get(p).qi()
                            + " after spending " + spent[0]);
            // The rival's domain is ended explicitly; the caster never held one.
            DomainManager.get(level).end(level, rival);
            CombatGameTests.done(helper, p);
        });
    }

    /** A domain whose owner runs out of qi ends and lingers. */
    private static void qiOut(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("demonic_heavenly_demon_domain"));
        // Qi starts at 15 out of 100, so the domain can be paid for only briefly before the meter
        // runs dry.
        MurimAttachments.update(p, c -> c.withInnerQi(100f).withQi(15f));
        helper.assertTrue(DomainManager.get(level).open(level,
                spec(helper, "water", UUID.randomUUID(), p.getUUID(), new net.minecraft.world.phys.Vec3(1.5, 1, 1.5),
                        6f, 1f, 1, -1),
                new ActiveDomain.Combat(0, 20, 1.0f, 1.0f, 10f)) == DomainManager.Result.OPENED, "opens");
        // Starting from 15, qi below 6 means at least 9 was drawn in the first 25 ticks while the
        // domain stayed live.
        helper.runAfterDelay(25, () -> helper.assertTrue(mine(level, p.getUUID()) != null
                && MurimAttachments.get(p).qi() < 6f, "paid one second"));
        // At tick 50 the owner no longer has a live domain, but all() still lists it as lingering:
        // live() leaves out lingering domains, all() keeps them.
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(mine(level, p.getUUID()) == null, "qi dry: the domain ended");
            long now = level.getGameTime();
            helper.assertTrue(DomainManager.get(level).all().stream()
                    .anyMatch(d -> d.spec().owner().equals(p.getUUID()) && d.lingering(now)), "and lingers");
            CombatGameTests.done(helper, p);
        });
    }

    /** The live domain this owner holds, or null. */
    static ActiveDomain mine(ServerLevel level, UUID owner) {
        // Takes the first live domain with this owner; when an owner somehow has more than one,
        // which one comes first depends on the order live() returns them.
        return DomainManager.get(level).live(level.getGameTime()).stream()
                .filter(x -> x.spec().owner().equals(owner)).findFirst().orElse(null);
    }

    private static final int VIEW_BUBBLE = 910_001;
    private static final int SPHERE_BUBBLE = 910_002;
    // Budget measurement limits.
    static final int SETTLE_TICKS = 10;
    /**
     * Steps 1 to 5 after the open are not sampled, so the domain's first ticks do not count.
     */
    static final int WARMUP_TICKS = 5;
    /**
     * Upper bound on the 95th-percentile domain tick time, in milliseconds, used by both the
     * budget and Green Forest tests.
     */
    static final double P95_LIMIT_MS = 6.0;
    /**
     * A single tick of 25 ms or more counts as a hitch: it raises the raw maximum but is left out
     * of the average and p95.
     */
    static final long HITCH_NANOS = 25_000_000L;
    /**
     * Steps run from 0 to 100; with the warmup skipped, steps 6 to 100 can be sampled, which is at
     * most 95 samples, and a pass needs at least 90 of them.
     */
    static final int SAMPLE_TICKS = 100;

    /**
     * The Heavenly Demon style creeps over the ground in veins and turns it into nether blocks, burns
     * trees to ash and dries up water, leaving claimed blocks alone.
     */
    private static void netherCreep(GameTestHelper helper) {
        // A floor to creep over and a claimed block to leave alone.
        for (int x = -9; x <= 11; x++) {
            // A 21 × 21 floor of stone under grass around the centre (1, 1), enough for radius 8
            // with room to spare.
            for (int z = -9; z <= 11; z++) {
                helper.setBlock(new BlockPos(x, -1, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 0, z), Blocks.GRASS_BLOCK);
            }
        }
        // Sand and red sand on either side of the centre check the two soul conversions.
        helper.setBlock(new BlockPos(2, 0, 1), Blocks.SAND);
        helper.setBlock(new BlockPos(0, 0, 1), Blocks.RED_SAND);
        // Water sits one block from the centre, so it lies well inside the radius.
        helper.setBlock(new BlockPos(1, 0, 2), Blocks.WATER); // near the centre
        // A tree to be burned to ash.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.OAK_LOG);
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.OAK_LEAVES);
        // The claimed block is at ground level next to the centre, where it would otherwise be
        // converted early.
        BlockPos claimed = new BlockPos(0, 0, 0);
        BlockPos abs = helper.absolutePos(claimed);
        PROTECTED.add(abs);

        var level = helper.getLevel();
        // Monochrome style, tier 3, radius 8, ending after 40 ticks; the fixed id and random owner
        // keep it apart from other tests' domains.
        DomainManager.get(level).open(level,
                spec(helper, "monochrome", new UUID(42, 7), UUID.randomUUID(),
                        new net.minecraft.world.phys.Vec3(1.5, 1, 1.5), 8f, 1f, 3, 40),
                new ActiveDomain.Combat(0, 20, 1.0f, 1.0f));

        // Sampled early: the nylium reaches out in veins instead of filling a disc.
        helper.runAfterDelay(12, () -> {
            // free counts ground cells within radius 7 of the centre, lived counts the nylium
            // among them, and veined counts nylium at least four blocks out.
            int free = 0, lived = 0, veined = 0;
            for (int x = -6; x <= 8; x++) {
                for (int z = -6; z <= 8; z++) {
                    int dx = x - 1; int dz = z - 1;
                    // Only cells inside a disc of radius 7 around (1, 1) count; for example x = 8,
                    // z = 1 gives 49 and is counted, while x = 8, z = 2 gives 50 and is skipped.
                    if (dx * dx + dz * dz > 49) continue;
                    free++;
                    if (helper.getBlockState(new BlockPos(x, 0, z)).is(Blocks.CRIMSON_NYLIUM)) {
                        lived++;
                        if (dx * dx + dz * dz >= 16) veined++; // at least four blocks from the centre
                    }
                }
            }
            // The disc holds 149 cells, so nylium must cover more than 7.45 and fewer than 89.4 of
            // them, with at least one cell four or more blocks out: spread, but not a filled disc.
            helper.assertTrue(veined > 0 && lived < free * 0.6f && lived > free * 0.05f,
                    "veins, not a disc: " + lived + "/" + free + ", far " + veined);
        });
        // By tick 30 the creep has had time to reach everything the assertions check.
        helper.runAfterDelay(30, () -> {
            // Removed before the assertions, so the position leaves the shared set even if one of
            // them fails.
            PROTECTED.remove(abs);
            // Fire's own palette: grass burns, stone cracks, sand turns to the soul kind.
            helper.assertTrue(helper.getBlockState(new BlockPos(1, 0, 1)).is(Blocks.CRIMSON_NYLIUM), "grass → crimson nylium");
            helper.assertTrue(helper.getBlockState(new BlockPos(1, -1, 1)).is(Blocks.NETHERRACK),
                    "stone → netherrack: " + helper.getBlockState(new BlockPos(1, -1, 1)));
            helper.assertTrue(helper.getBlockState(new BlockPos(2, 0, 1)).is(Blocks.SOUL_SAND), "sand → soul sand");
            helper.assertTrue(helper.getBlockState(new BlockPos(0, 0, 1)).is(Blocks.SOUL_SOIL), "red sand → soul soil");
            // Evaporated water leaves air, not a nether block.
            helper.assertTrue(helper.getBlockState(new BlockPos(1, 0, 2)).isAir(), "water evaporated");
            // Logs and leaves burn to ash.
            helper.assertTrue(helper.getBlockState(new BlockPos(2, 1, 2)).is(DomainBlocks.ASH.get()),
                    "log → ash");
            helper.assertTrue(helper.getBlockState(new BlockPos(2, 2, 2)).is(DomainBlocks.ASH.get()),
                    "leaves → ash");
            // The listener's cancel is what keeps this block as grass while everything around it
            // converts.
            helper.assertTrue(helper.getBlockState(claimed).is(Blocks.GRASS_BLOCK), "the claimed block stays");
            helper.succeed();
        });
    }

    /** A mob dying inside the Heavenly Demon domain pays its soul to the owner as qi. */
    private static void soul(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("demonic_heavenly_demon_domain"));
        // Qi starts at 10 out of 100, so any gain from the soul stays far from the cap.
        MurimAttachments.update(p, c -> c.withInnerQi(100f).withQi(10f));
        // Close enough to die inside the bubble.
        var z = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 4, 0));
        // A never-ending tier-1 domain with radius 10, centred four blocks from the zombie.
        helper.assertTrue(DomainManager.get(level).open(level,
                spec(helper, "monochrome", UUID.randomUUID(), p.getUUID(),
                        new net.minecraft.world.phys.Vec3(1.5, 1, 1.5), 10f, 1f, 1, -1),
                new ActiveDomain.Combat(0, 20, 1.0f, 1.0f)) == DomainManager.Result.OPENED, "opens");
        // 1000 generic damage kills the zombie outright at tick 12, while it stands inside the
        // domain.
        helper.runAfterDelay(12, () -> z.hurtServer(level, level.damageSources().generic(), 1000f));
        helper.runAfterDelay(110, () -> {
            helper.assertTrue(!z.isAlive(), "the zombie died");
            float qi = MurimAttachments.get(p).qi();
            // Qi must end more than 1.5 above the starting 10, whatever else changed it in
            // between.
            helper.assertTrue(qi > 11.5f, "the soul paid qi: " + qi);
            DomainManager.get(level).end(level, p.getUUID());
            CombatGameTests.done(helper, p);
        });
    }

    /** Mobs below realm 8 inside the domain are suppressed and take damage after 5 s; realm 8 is left
     *  untouched. */
    private static void suppression(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("demonic_heavenly_demon_domain"));
        var z5 = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 3, 0));
        var z7 = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 0, 3));
        var z8 = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, -3, 0));
        // Realms 5, 7 and 8 put one mob on each side of the realm-8 line, plus a second one below
        // it.
        MurimAttachments.update(z5, c -> c.withRealm(5));
        MurimAttachments.update(z7, c -> c.withRealm(7));
        MurimAttachments.update(z8, c -> c.withRealm(8));
        helper.assertTrue(DomainManager.get(level).open(level,
                spec(helper, "water", UUID.randomUUID(), p.getUUID(),
                        new net.minecraft.world.phys.Vec3(1.5, 1, 1.5), 10f, 1f, 1, -1),
                new ActiveDomain.Combat(0, 20, 1.0f, 1.0f)) == DomainManager.Result.OPENED, "opens");
        helper.runAfterDelay(30, () -> {
            // Both lower-realm zombies must have Darkness, Slowness at amplifier 2 and Mining
            // Fatigue at amplifier 4; the message lists the live domains' distances and radii to
            // help find the cause when this fails.
            for (var z : java.util.List.of(z5, z7)) {
                helper.assertTrue(z.hasEffect(net.minecraft.world.effect.MobEffects.DARKNESS)
                                && z.getEffect(net.minecraft.world.effect.MobEffects.SLOWNESS).getAmplifier() == 2
                                && z.getEffect(net.minecraft.world.effect.MobEffects.MINING_FATIGUE).getAmplifier() == 4,
                        "suppressed: " + z.getActiveEffects() + " realm " + MurimAttachments.get(z).realm() + " domain "
                                + mine(level, p.getUUID()) + " all " + DomainManager.get(level).live(level.getGameTime()).stream()
                                .map(x -> x.spec().center().distanceTo(p.position()) + "/" + x.radius(level.getGameTime())).toList());
            }
            // Mining Fatigue is the marker checked for the realm-8 zombie.
            helper.assertFalse(z8.hasEffect(net.minecraft.world.effect.MobEffects.MINING_FATIGUE), "realm 8 is not suppressed");
        });
        // At tick 110 the lower-realm zombies must still have full health: suppression alone does
        // no damage.
        helper.runAfterDelay(110, () -> helper.assertTrue(z5.getHealth() == z5.getMaxHealth()
                && z7.getHealth() == z7.getMaxHealth(), "no damage before 5 s"));
        // At tick 150 a lower-realm zombie passes if it is dead or has lost any health; the
        // realm-8 one must still be at full health.
        helper.runAfterDelay(150, () -> {
            helper.assertTrue(!z5.isAlive() || z5.getHealth() < z5.getMaxHealth(), "realm 5 hurt after 5 s");
            helper.assertTrue(!z7.isAlive() || z7.getHealth() < z7.getMaxHealth(), "realm 7 hurt after 5 s");
            helper.assertTrue(z8.getHealth() == z8.getMaxHealth(), "realm 8 untouched");
            DomainManager.get(level).end(level, p.getUUID());
            CombatGameTests.done(helper, p);
        });
    }

    /** Measures the domain tick time at radius 50 and then 100 over a laid-out field. */
    private static void budget(GameTestHelper helper) {
        var level = helper.getLevel();
        // The field's centre in world coordinates; every helper below works in absolute positions
        // from here.
        BlockPos o = helper.absolutePos(new BlockPos(1, 0, 1));
        // The field is always laid at radius 100, even for the radius-50 measurement.
        int r = 100;
        // Force-loads every chunk in the square around the field, so laying and measuring never
        // hit unloaded chunks.
        forceDisk(level, o, r, true);
        // Force-load and lay the field before each measurement, and clear it at the end.
        lay(helper, level, o, r, true, () -> after(helper, SETTLE_TICKS, () -> measure(helper, o, 50, 0, () ->
                lay(helper, level, o, r, true, () -> after(helper, SETTLE_TICKS, () -> measure(helper, o, 100, 0, () ->
                        lay(helper, level, o, r, false, () -> {
                            // Reached only after both measurements have passed, because measure
                            // runs its next step only on a pass.
                            forceDisk(level, o, r, false);
                            helper.succeed();
                        })))))));
    }

    private static void after(GameTestHelper helper, int delay, Runnable body) {
        // The flag makes body run at most once, even if the scheduled callback were invoked more
        // than once.
        boolean[] ran = {false};
        helper.runAfterDelay(delay, () -> {
            if (ran[0]) return;
            ran[0] = true;
            body.run();
        });
    }

    private static void measure(GameTestHelper helper, BlockPos field, int r, int attempt, Runnable next) {
        var level = helper.getLevel();
        // One-element arrays let the local Step class change these totals across the steps it
        // schedules.
        long[] keptSum = {0L}, rawMax = {0L};
        int[] hitches = {0}, step = {0};
        java.util.List<Long> samples = new java.util.ArrayList<>();
        ActiveDomain[] d = new ActiveDomain[1];
        // A fresh owner for each attempt, so end(level, owner) reaches only this measurement's
        // domain.
        UUID owner = UUID.randomUUID();
        // Set once the measurement has finished, so no late step runs again.
        boolean[] finished = {false};
        // Each tick gets a new Step instance: the step works, then schedules the next one a tick
        // later. The used flag keeps any one instance from acting twice.
        class Step implements Runnable {
            private boolean used;
            @Override public void run() {
                // Each step runs at most once.
                if (used || finished[0]) return;
                used = true;
                // t is the shared step counter; step 0 opens the domain and every later step may
                // take a sample.
                int t = step[0]++;
                if (t == 0) {
                    // Monochrome style, tier 3, speed 5, 400 ticks, with radius r, the size being
                    // measured.
                    DomainManager.get(level).open(level, spec(helper, "monochrome", UUID.randomUUID(), owner,
                            new net.minecraft.world.phys.Vec3(1.5, 1, 1.5), r, 5f, 3, 400),
                            new ActiveDomain.Combat(0, 20, 1.0f, 1.0f));
                    // The domain is looked up in all() rather than live(), and orElseThrow fails
                    // the step at once if the open did not add it.
                    d[0] = DomainManager.get(level).all().stream()
                            .filter(x -> x.spec().owner().equals(owner)).findFirst().orElseThrow();
                } else if (t > WARMUP_TICKS && d[0] != null && d[0].live(level.getGameTime())) {
                    // lastNanos is the time the domain's own latest tick took, so each step
                    // records one tick's cost.
                    long n = d[0].lastNanos();
                    rawMax[0] = Math.max(rawMax[0], n);
                    if (n >= HITCH_NANOS) hitches[0]++;
                    else { samples.add(n); keptSum[0] += n; }
                }
                // Steps with t below 100 only schedule the next step; the step with t = 100 takes
                // its sample and then goes on to the summary.
                if (t < SAMPLE_TICKS) {
                    CoreGameTests.later(helper, 1, new Step());
                    return;
                }
                finished[0] = true;
                // Sorted so that the percentile below can be read by index.
                java.util.Collections.sort(samples);
                // The average covers only the kept samples, in milliseconds, and is 0 when every
                // sample was a hitch.
                double avg = samples.isEmpty() ? 0 : keptSum[0] / 1_000_000.0 / samples.size();
                double max = rawMax[0] / 1_000_000.0;
                // The index is size × 95 / 100 in integer maths; with 95 samples that is 9025 /
                // 100 = 90, the 91st smallest value.
                double p95 = samples.isEmpty() ? 0 : samples.get(samples.size() * 95 / 100) / 1_000_000.0;
                int nylium = 0;
                // Counts nylium across the whole square of side 2r + 1 at ground level, which
                // shows the domain actually changed the field.
                for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++)
                    if (level.getBlockState(field.offset(x, 0, z)).is(Blocks.CRIMSON_NYLIUM)) nylium++;
                // Asks whether the domain was still live two ticks earlier, near the end of
                // sampling, rather than at this moment.
                boolean live = d[0] != null && d[0].live(level.getGameTime() - 2);
                Murimcraft.LOGGER.info("MURIM_DOMAIN_BUDGET r={} attempt={} nylium={} live={} avg={} ms p95={} ms max={} ms hitches={} ticks={}",
                        r, attempt + 1, nylium, live, String.format(java.util.Locale.ROOT, "%.3f", avg),
                        String.format(java.util.Locale.ROOT, "%.3f", p95), String.format(java.util.Locale.ROOT, "%.3f", max), hitches[0], samples.size());
                // The domain is ended before pass or fail is decided, so a retry or the next stage
                // starts without it.
                DomainManager.get(level).end(level, owner);
                // At most a tenth of the sample ticks may be lost to hitches or gaps.
                boolean pass = samples.size() >= SAMPLE_TICKS * 9 / 10
                        && avg < 3.0 && p95 < P95_LIMIT_MS
                        && nylium > 0 && live;
                if (pass) {
                    next.run();
                    return;
                }
                String why = "r=" + r + " domain tick avg " + avg + " ms, p95 " + p95
                        + " ms (hitches " + hitches[0] + ", kept " + samples.size() + ", nylium " + nylium
                        + ", live " + live + ", attempt " + (attempt + 1) + ")";
                // The first failure lays the whole radius-100 field again, waits the settle time,
                // and retries once as attempt 1; a second failure fails the test with the summary
                // message.
                if (attempt == 0) {
                    lay(helper, level, field, 100, true, () -> after(helper, SETTLE_TICKS,
                            () -> measure(helper, field, r, 1, next)));
                    return;
                }
                helper.assertTrue(false, why);
            }
        }
        // The first step runs at once and opens the domain; every later step is scheduled a tick
        // apart.
        new Step().run();
    }

    private static void forceDisk(ServerLevel level, BlockPos o, int r, boolean forced) {
        // Shifting right by 4 turns a block coordinate into its chunk coordinate, rounding down
        // for negatives: x = -100 gives chunk -7. The loops cover the square that bounds the disc.
        for (int cx = (o.getX() - r) >> 4; cx <= (o.getX() + r) >> 4; cx++)
            for (int cz = (o.getZ() - r) >> 4; cz <= (o.getZ() + r) >> 4; cz++)
                level.setChunkForced(cx, cz, forced);
    }

    private static void lay(GameTestHelper helper, ServerLevel level, BlockPos o, int r, boolean place, Runnable done) {
        // The next row to fill, shared between slices; it starts at the disc's west edge.
        int[] x = {-r};
        boolean[] fired = {false};
        Runnable[] slice = new Runnable[1];
        slice[0] = () -> {
            // Each slice fills rows for about 12 ms and then yields to the next tick. Because the
            // loop is a do-while, every slice fills at least one row.
            long deadline = System.nanoTime() + 12_000_000L;
            do {
                fillRow(level, o, r, x[0], place);
                x[0]++;
            } while (x[0] <= r && System.nanoTime() < deadline);
            // Unfinished rows continue next tick; done runs once, after the last row, and the
            // fired flag stops it from running a second time.
            if (x[0] <= r) CoreGameTests.later(helper, 1, slice[0]);
            else if (!fired[0]) {
                fired[0] = true;
                done.run();
            }
        };
        // The first slice runs straight away, on the caller's tick.
        slice[0].run();
    }

    private static void fillRow(ServerLevel level, BlockPos o, int r, int x, boolean lay) {
        var air = Blocks.AIR.defaultBlockState();
        for (int z = -r; z <= r; z++) {
            // Skips cells outside the circle of radius r; with r = 100, the cell (60, 80) is on
            // the edge and is kept.
            if (x * x + z * z > r * r) continue;
            BlockPos c = o.offset(x, 0, z);
            // Each column spans y from -2 to 6 around ground level at the field origin.
            for (int y = -2; y <= 6; y++) {
                // When clearing, every level becomes air. When laying, the three lowest levels are
                // stone, dirt and grass, and higher levels stay untouched (null) unless a tree
                // rule below sets them.
                BlockState s = !lay ? air : y == -2 ? Blocks.STONE.defaultBlockState()
                        : y == -1 ? Blocks.DIRT.defaultBlockState()
                        : y == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : null;
                // Trunks stand wherever x and z are both multiples of 9: log from y 1 to 4 and
                // leaves at y 5 and 6.
                if (lay && s == null && Math.floorMod(x, 9) == 0 && Math.floorMod(z, 9) == 0) {
                    s = y <= 4 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
                }
                // A 2 × 2 canopy at y 4 and above around each trunk, for example x = 9, z = 10.
                // The trunk column itself keeps its log, because s is already set there.
                if (lay && s == null && Math.floorMod(x, 9) <= 1 && Math.floorMod(z, 9) <= 1 && y >= 4) {
                    s = Blocks.OAK_LEAVES.defaultBlockState();
                }
                // Only the client-update flag is passed, so neighbouring blocks get no update from
                // these changes.
                if (s != null) level.setBlock(c.above(y), s, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Tier 1: the bubble cuts mobs inside it, changes no blocks, and casts inside it cost × 0.8. */
    private static void tier1(GameTestHelper helper) {
        var level = helper.getLevel();
        // This technique is both the domain cast and the caster's bound technique.
        Identifier id = CoreGameTests.id("eternal_blossom_domain");
        Identifier plum = CoreGameTests.id("plum_cleave");
        ServerPlayer p = CombatGameTests.caster(helper, 6, id);
        // Full qi, the plum cleave learned and the mount_hua sect give the later cast everything
        // it needs, so the only thing measured is its cost inside the domain.
        MurimAttachments.update(p, c -> c.withInnerQi(120).withQi(120).learn(plum)
                .withSect(Optional.of(CoreGameTests.id("mount_hua"))));
        // Tier 1 must not build anything: a block placed while it stands is left alone.
        helper.setBlock(new BlockPos(3, 0, 3), Blocks.DIRT);

        // Six blocks out is inside radius 10; the other zombie, 22 blocks out, is outside it.
        var inside = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 0, 6));
        var outside = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 0, 22));
        helper.assertTrue(TechniqueCaster.cast(level, p, id) == TechniqueCaster.Result.OK, "cast");

        // At tick 110 the domain has opened and had time to cut the inside zombie twice.
        helper.runAfterDelay(110, () -> {
            helper.assertTrue(DomainManager.get(level).live(level.getGameTime()).stream()
                            .anyMatch(d -> d.spec().owner().equals(p.getUUID()) && d.spec().tier() == 1
                                    && d.spec().maxRadius() == 10), "a tier-1 domain of radius 10 is live");
            helper.assertTrue(CombatGameTests.cut(inside), "the zombie inside is cut");
            helper.assertFalse(CombatGameTests.cut(outside), "22 blocks out is outside the bubble");
            helper.assertTrue(inside.isAlive(), "2 HP/s at tier 1 leaves a zombie standing after two cuts");
            helper.assertTrue(helper.getBlockState(new BlockPos(3, 0, 3)).is(Blocks.DIRT),
                    "tier 1 changes no blocks");

            // A cast inside the domain pays × 0.8.
            float before = MurimAttachments.get(p).qi();
            helper.assertTrue(TechniqueCaster.cast(level, p, plum) == TechniqueCaster.Result.OK, "cleave inside");
            float spent = before - MurimAttachments.get(p).qi();
            // The expected cost is 5.8 × 0.8 = 4.64 qi, within 0.01.
            helper.assertTrue(Math.abs(spent - 5.8f * 0.8f) < 0.01,
                    "5.8 years × 0.8 inside the domain, spent " + spent);
            DomainManager.get(level).end(level, p.getUUID());
            CombatGameTests.done(helper, p);
        });
    }

    /** Tier 2: it builds inside the bubble, journals every change and returns them when it ends. */
    private static void tier2(GameTestHelper helper) {
        var level = helper.getLevel();
        // Block centre (3.5, 1.5, 1.5) is 2 blocks from the domain centre; the out block at x 9 is
        // about 7.5 away, past radius 5.
        BlockPos in = new BlockPos(3, 1, 1);
        BlockPos out = new BlockPos(9, 1, 1);
        BlockPos log = new BlockPos(1, 2, 3);
        helper.setBlock(in, Blocks.DIRT);
        helper.setBlock(out, Blocks.DIRT);
        helper.setBlock(log, Blocks.OAK_LOG);

        UUID owner = UUID.randomUUID();
        // The same tier-2 wood domain as the protection test: radius 5, lasting 30 ticks.
        open(helper, ElementTable.Element.WOOD, 2, 5f, 30, owner);

        // At tick 20 the domain is still up and has already converted the blocks inside.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(helper.getBlockState(in).is(Blocks.GRASS_BLOCK), "dirt inside became grass");
            helper.assertTrue(helper.getBlockState(log).is(Blocks.CHERRY_LOG), "the log turned cherry");
            helper.assertTrue(helper.getBlockState(out).is(Blocks.DIRT), "outside the bubble nothing changes");

            // The pending restores survive a save and reload.
            DomainManager m = DomainManager.get(level);
            // The manager is round-tripped through NBT with registry-aware ops, and the parsed
            // copy must list the same number of pending restores for this owner.
            Tag saved = DomainManager.CODEC.encodeStart(level.registryAccess()
                    .createSerializationContext(NbtOps.INSTANCE), m).getOrThrow();
            DomainManager loaded = DomainManager.CODEC.parse(level.registryAccess()
                    .createSerializationContext(NbtOps.INSTANCE), saved).getOrThrow();
            int pending = m.all().stream().filter(d -> d.spec().owner().equals(owner)).findFirst()
                    .orElseThrow().restores().size();
            // At least two restores are expected here, one for the dirt and one for the log.
            helper.assertTrue(pending >= 2 && loaded.all().stream()
                    .anyMatch(d -> d.spec().owner().equals(owner) && d.restores().size() == pending),
                    "restores saved: " + pending);
        });

        // The domain's duration ended at tick 30, but the changed blocks must stay while its
        // bubble fades.
        helper.runAfterDelay(100, () -> helper.assertTrue(helper.getBlockState(in).is(Blocks.GRASS_BLOCK),
                "still changed while the bubble fades"));
        // By tick 260 the fade is over and both blocks are back to what they were.
        helper.runAfterDelay(260, () -> {
            helper.assertTrue(helper.getBlockState(in).is(Blocks.DIRT)
                    && helper.getBlockState(log).is(Blocks.OAK_LOG), "restored after the fade");
            helper.succeed();
        });
    }

    /** Tier 3: its changes stay after the end, the biome turns, and the growth schedule stays in SavedData. */
    private static void tier3(GameTestHelper helper) {
        var level = helper.getLevel();
        BlockPos in = new BlockPos(2, 1, 1);
        helper.setBlock(in, Blocks.DIRT);

        UUID owner = UUID.randomUUID();
        // A tier-3 wood domain with radius 5 that lasts 15 ticks.
        open(helper, ElementTable.Element.WOOD, 3, 5f, 15, owner);

        // Tick 240 is long after the end; the grass, the biome at the centre and the owner's entry
        // in all() must all still be there.
        helper.runAfterDelay(240, () -> {
            helper.assertTrue(helper.getBlockState(in).is(Blocks.GRASS_BLOCK), "permanent: still grass after the end");
            helper.assertTrue(level.getBiome(helper.absolutePos(new BlockPos(1, 1, 1)))
                    .is(net.minecraft.world.level.biome.Biomes.CHERRY_GROVE), "biome is cherry grove");
            helper.assertTrue(DomainManager.get(level).all().stream()
                    .anyMatch(d -> d.spec().owner().equals(owner)), "the growth schedule waits in SavedData");
            helper.succeed();
        });
    }

    /**
     * Two domains that meet push each other's borders back, and a weaker domain cannot open inside a
     * stronger one.
     */
    private static void clash(GameTestHelper helper) {
        var level = helper.getLevel();
        // Each owner's domain is looked up and ended by its owner id; c's domain is expected never
        // to open.
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        // Tier 2 against tier 1, twelve blocks apart with radius 8 each.
        helper.assertTrue(open(helper, ElementTable.Element.WATER, 2, 8f, 100, a,
                new net.minecraft.world.phys.Vec3(1.5, 1, 1.5)) == DomainManager.Result.OPENED, "strong opens");
        // The weak domain's centre is 12 blocks from the strong one's, so with radius 8 each they
        // overlap by 8 + 8 - 12 = 4 blocks.
        helper.assertTrue(open(helper, ElementTable.Element.WATER, 1, 8f, 100, b,
                new net.minecraft.world.phys.Vec3(13.5, 1, 1.5)) == DomainManager.Result.OPENED, "weak opens");
        // Fifteen ticks give the borders time to settle.
        helper.runAfterDelay(15, () -> {
            long now = level.getGameTime();
            DomainManager m = DomainManager.get(level);
            // radius(now) is the effective radius at this tick, after the push, not the spec's
            // maximum.
            float ra = m.live(now).stream().filter(d -> d.spec().owner().equals(a)).findFirst().orElseThrow().radius(now);
            float rb = m.live(now).stream().filter(d -> d.spec().owner().equals(b)).findFirst().orElseThrow().radius(now);
            // The stronger keeps its radius; the weaker gives up the overlap.
            helper.assertTrue(Math.abs(ra - 8f) < 0.01f && Math.abs(rb - 4f) < 0.01f,
                    "pushed border: " + ra + " / " + rb);

            // A weaker domain opening inside the stronger one is crushed.
            helper.assertTrue(open(helper, ElementTable.Element.WATER, 1, 5f, 100, c,
                    new net.minecraft.world.phys.Vec3(3.5, 1, 1.5)) == DomainManager.Result.CRUSHED,
                    "a weaker domain cannot open inside");
            // Only a and b are ended; c was crushed and never opened.
            m.end(level, a);
            m.end(level, b);
            helper.succeed();
        });
    }

    /** A fire domain spec with the given style, placed relative to the test; a negative duration never ends. */
    static ActiveDomain.Spec spec(GameTestHelper helper, String style, UUID id, UUID owner,
                                  net.minecraft.world.phys.Vec3 at, float radius, float speed, int tier, long duration) {
        // The start time is the current game time. With duration 40 at game time 1000 the domain
        // ends at 1040, and a negative duration sets the end to Long.MAX_VALUE.
        long now = helper.getLevel().getGameTime();
        // The element is always fire and the technique always demonic_heavenly_demon_domain,
        // whatever style is passed; the sect is empty and the position is converted to world
        // coordinates.
        return new ActiveDomain.Spec(id, CoreGameTests.id(style), CoreGameTests.id("demonic_heavenly_demon_domain"), owner, Optional.empty(), ElementTable.Element.FIRE,
                helper.absoluteVec(at), radius, speed, now, duration < 0 ? Long.MAX_VALUE : now + duration, tier, 1f, net.minecraft.world.phys.Vec3.ZERO);
    }

    static DomainManager.Result open(GameTestHelper helper, ElementTable.Element element, int tier, float radius,
                                     int duration, UUID owner) {
        // Uses the test's usual centre, (1.5, 1, 1.5) relative to the structure.
        return open(helper, element, tier, radius, duration, owner, new net.minecraft.world.phys.Vec3(1.5, 1, 1.5));
    }

    static DomainManager.Result open(GameTestHelper helper, ElementTable.Element element, int tier, float radius,
                                     int duration, UUID owner, net.minecraft.world.phys.Vec3 at) {
        var level = helper.getLevel();
        long now = level.getGameTime();
        // Wood maps to the eternal_blossom_domain style; any other element uses its lower-case
        // name, so WATER gives "water" and FIRE gives "fire".
        Identifier style = element == ElementTable.Element.WOOD
                ? CoreGameTests.id("eternal_blossom_domain")
                : CoreGameTests.id(element.name().toLowerCase(java.util.Locale.ROOT));

        // The technique is always eternal_blossom_domain, the speed 1 and the end time now +
        // duration, so a negative duration is not turned into a never-ending domain as it is in
        // spec().
        ActiveDomain.Spec spec = new ActiveDomain.Spec(UUID.randomUUID(), style,
                CoreGameTests.id("eternal_blossom_domain"), owner, Optional.empty(), element, helper.absoluteVec(at),
                radius, 1f, now, now + duration, tier, 0.5f, net.minecraft.world.phys.Vec3.ZERO);
        // The result is passed back unchanged, so callers can tell OPENED from CRUSHED.
        return DomainManager.get(level).open(level, spec, new ActiveDomain.Combat(0, 20, 1.0f, 1.0f));
    }

    /**
     * Green Forest is wired like any other sect: the data loads, the realm awakens it, the balance is
     * the archetype's own, and the first two tiers do what they do elsewhere.
     */
    private static void greenForest(GameTestHelper helper) {
        var level = helper.getLevel();
        Identifier id = CoreGameTests.id("green_forest_domain");
        Identifier powder = CoreGameTests.id("green_forest_lime_powder");

        // Reads the domain rules from the level's data registry, so this checks loaded data, not
        // constants in code.
        var domains = level.registryAccess().lookupOrThrow(MurimRegistries.DOMAIN);
        helper.assertTrue(domains.containsKey(id), "green forest domain loaded");
        Domain rules = domains.getValue(id);
        helper.assertTrue(rules.style() == DomainState.Style.GREEN_FOREST
                && rules.element() == ElementTable.Element.WOOD && rules.variant().isEmpty()
                && rules.snare() == 1 && rules.push() == 0f && rules.souls().isEmpty()
                && rules.biome().orElseThrow().equals(net.minecraft.world.level.biome.Biomes.DARK_FOREST),
                "wood thicket, snare, dark forest, no wind or souls");
        // Picking with 0.1 must give rooted dirt from a plain dirt block.
        helper.assertTrue(rules.rule(Blocks.DIRT.defaultBlockState()).pick(0.1f).is(Blocks.ROOTED_DIRT),
                "dirt becomes rooted dirt");

        // The technique of the same id carries the numbers behind the domain: damage per second,
        // radius and cost.
        Technique technique = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .getValue(id).base();
        helper.assertTrue(technique.sect().equals(CoreGameTests.id("green_forest")), "it belongs to Green Forest");
        // Damage per second doubles with each tier: 2, 4 and 8.
        helper.assertTrue(DomainArchetype.dps(technique, 1) == 2f
                && DomainArchetype.dps(technique, 2) == 4f && DomainArchetype.dps(technique, 3) == 8f,
                "same damage budget as the other domains");
        // The radius comes from the realm: 10 at realm 6, 50 at realm 7 and 100 at realm 8.
        helper.assertTrue(DomainArchetype.radius(technique, 6) == 10f
                && DomainArchetype.radius(technique, 7) == 50f && DomainArchetype.radius(technique, 8) == 100f,
                "radii 10/50/100");
        helper.assertTrue(technique.qiCost() == 25f && technique.param("drain_per_s", -1f) == 1.2f
                && technique.param("cost_mult", -1f) == 0.8f, "same opening cost, drain and discount");

        // Realm 6 in the sect awakens the domain.
        ServerPlayer p = CombatGameTests.caster(helper, 6, powder);
        // The sect and a full 200 qi let the realm-6 caster awaken and cast the domain.
        MurimAttachments.update(p, c -> c.withSect(Optional.of(CoreGameTests.id("green_forest")))
                .withInnerQi(200f).withQi(200f));
        helper.assertTrue(DomainUnlocks.check(p).contains(id), "realm 6 Green Forest awakens it");

        // Hands-on: cast it, fight inside, tend the forest, leave.
        ServerPlayer ally = helper.makeMockServerPlayerInLevel();
        // The ally stands two blocks from the centre, well inside radius 10.
        ally.snapTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 1, 1.5)), 0, 0);
        ally.setNoGravity(true);
        // Same sect and realm as the caster, so any buff he gets comes from being an ally inside
        // the domain.
        MurimAttachments.update(ally, c -> c.withRealm(6).withSect(Optional.of(CoreGameTests.id("green_forest"))));

        // The dirt block is inside the tier-1 radius, where it must stay dirt; the tier-2 domain
        // later must turn it into rooted dirt.
        BlockPos dirt = new BlockPos(2, 1, 1);
        helper.setBlock(dirt, Blocks.DIRT);
        // Four blocks out and realm 4, so the zombie is inside the thicket and below the caster.
        var inside = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 0, 4));
        MurimAttachments.update(inside, c -> c.withRealm(4));
        var outside = ArchetypeGameTests.fireproof(CombatGameTests.zombie(helper, 0, 22));

        helper.assertTrue(TechniqueCaster.cast(level, p, id) == TechniqueCaster.Result.OK, "cast");
        // The domain captured at tick 65 is reused by every sampling callback; sum, n and samples
        // collect its tick times.
        ActiveDomain[] live = new ActiveDomain[1];
        long[] sum = {0};
        int[] n = {0};
        java.util.List<Long> samples = new java.util.ArrayList<>();
        // Captured after the windup; if it is still null, every sample callback below returns
        // without counting.
        helper.runAfterDelay(65, () -> live[0] = mine(level, p.getUUID()));
        // Schedules one read per tick from 70 to 115, which is 46 reads, and at least 40 must land
        // for the budget check to pass.
        for (int tick = 70; tick <= 115; tick++) helper.runAfterDelay(tick, () -> {
            if (live[0] == null) return;
            long nanos = live[0].lastNanos();
            samples.add(nanos);
            sum[0] += nanos;
            n[0]++;
        });
        UUID[] roots = new UUID[1];
        // At tick 120 the sampling has finished and the domain should still be live for the combat
        // checks.
        helper.runAfterDelay(120, () -> {
            ActiveDomain d = mine(level, p.getUUID());
            helper.assertTrue(d != null && d.spec().tier() == 1 && d.spec().maxRadius() == 10f
                    && d.spec().sect().equals(Optional.of(CoreGameTests.id("green_forest")))
                    && d.spec().element() == ElementTable.Element.WOOD, "a tier-1 radius-10 Green Forest domain is live");

            helper.assertTrue(CombatGameTests.cut(inside), "the zombie inside is cut");
            helper.assertFalse(CombatGameTests.cut(outside), "22 blocks out is outside the thicket");
            helper.assertTrue(inside.hasEffect(MobEffects.SLOWNESS)
                    && inside.getEffect(MobEffects.SLOWNESS).getAmplifier() == 1
                    && inside.hasEffect(MobEffects.WEAKNESS), "vines root with Slowness II and Weakness: "
                    + inside.getActiveEffects());
            helper.assertFalse(outside.hasEffect(MobEffects.SLOWNESS), "the snare stops at the edge");
            helper.assertTrue(p.hasEffect(MobEffects.STRENGTH) && p.hasEffect(MobEffects.RESISTANCE),
                    "the owner is strengthened for the brawl");
            helper.assertTrue(ally.hasEffect(MobEffects.STRENGTH), "a sworn brother inside is strengthened too");
            // Tier 1 changes no blocks.
            helper.assertTrue(helper.getBlockState(dirt).is(Blocks.DIRT), "tier 1 changes no blocks");

            // Sorts in natural order so that the percentile can be read by index.
            samples.sort(null);
            // Math.max keeps the division defined when no sample landed; the n check below fails
            // that case anyway.
            double avg = sum[0] / 1_000_000.0 / Math.max(1, n[0]);
            // With no samples p95 is set to 99 ms, which is above the limit, so the check fails.
            double p95 = samples.isEmpty() ? 99 : samples.get(samples.size() * 95 / 100) / 1_000_000.0;
            helper.assertTrue(n[0] >= 40 && avg < 3.0 && p95 < P95_LIMIT_MS,
                    "tick budget avg " + avg + " ms, p95 " + p95 + " ms");

            // A second cast inside pays × 0.8.
            float before = MurimAttachments.get(p).qi();
            helper.assertTrue(TechniqueCaster.cast(level, p, powder) == TechniqueCaster.Result.OK, "powder inside");
            float spent = before - MurimAttachments.get(p).qi();
            // 0.9 years × 0.8 inside the domain
            float expect = 0.9f * 0.8f;
            helper.assertTrue(Math.abs(spent - expect) < 0.01, "0.9 years × 0.8 inside the domain, spent " + spent);

            // The tier-1 domain is ended here, so the tier-2 domain opened five ticks later stands
            // alone.
            DomainManager.get(level).end(level, p.getUUID());
        });

        // Tier 2 builds: dirt becomes rooted dirt.
        helper.runAfterDelay(125, () -> {
            // A fresh owner id for the tier-2 domain; roots holds it for the cleanup at tick 155.
            roots[0] = UUID.randomUUID();
            long now = level.getGameTime();
            // A tier-2 Green Forest spec with radius 6 that lasts 40 ticks, built by hand because
            // the open helper would set the eternal blossom technique and no sect.
            ActiveDomain.Spec p2 = new ActiveDomain.Spec(UUID.randomUUID(), id, id, roots[0],
                    Optional.of(CoreGameTests.id("green_forest")), ElementTable.Element.WOOD,
                    helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1, 1.5)), 6f, 1f,
                    now, now + 40, 2, 0.5f, net.minecraft.world.phys.Vec3.ZERO);
            helper.assertTrue(DomainManager.get(level).open(level, p2,
                    new ActiveDomain.Combat(0, 20, 1.0f, 1.0f)) == DomainManager.Result.OPENED, "tier 2 opens");
        });
        // Thirty ticks after the tier-2 open, the dirt must have become rooted dirt.
        helper.runAfterDelay(155, () -> {
            helper.assertTrue(helper.getBlockState(dirt).is(Blocks.ROOTED_DIRT), "roots erupt from the dirt: "
                    + helper.getBlockState(dirt));
            // The null check covers the case where the tick-125 callback did not set the owner.
            if (roots[0] != null) DomainManager.get(level).end(level, roots[0]);
            CombatGameTests.done(helper, p, ally);
        });
    }
}
