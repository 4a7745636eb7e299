/*
 * Runs a sect resident's daily routine each tick, switching on the phase of the overworld clock.
 * Warriors spar with sect-mates in rotating turns during the day and otherwise patrol points
 * around home. Other residents sleep at night (or meditate on cushions in the Nether), gather at a
 * bell at dawn and dusk, and work their station by day, with miners and farmers doing field work
 * most of the day. A single target position and search cooldown are shared by every branch; they
 * are reset whenever the phase changes or the goal stops. Searches and path requests are staggered
 * by entity id, so most actions fire only on one tick in every 20 or 100.
 */
package com.syrobex.murimcraft.village;

import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.living.AnchorPosts;
import com.syrobex.murimcraft.living.CourtWork;
import com.syrobex.murimcraft.village.logistics.LocalPorterGoal;
import com.syrobex.murimcraft.village.market.BlackMarket;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SectRoutineGoal extends Goal {

    private final SectVillager resident;
    /**
     * Current destination for whichever branch is active: bed, ore, crop, cushion, bell/home or
     * patrol point.
     */
    private BlockPos target;
    /**
     * Game time before which a new search for target is skipped; 0 allows an immediate search.
     */
    private long nextSearch;
    /**
     * Starts at -1 so the first tick always counts as a phase change.
     */
    private int previousPhase = -1;
    public static final int DRILL_WINDOW = 600;
    static final double DRILL_REACH = 10.0;
    static final double DRILL_GAP = 2.4;

    public SectRoutineGoal(SectVillager resident) {
        this.resident = resident;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** `0` dawn, `1` day, `2` dusk, `3` night by overworld clocktime. */
    public static int phase(long time) {
        // floorMod keeps the result in 0..23999 even for negative times. So 25000 gives 1000,
        // which is dawn, and 13000 is the first night tick.
        int t = Math.floorMod(time, 24000);
        return t < 2000 ? 0 : t < 10000 ? 1 : t < 13000 ? 2 : 3;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        // canContinueToUse repeats this check, so the goal stops as soon as any condition fails,
        // for example when the resident gains a target.
        return !resident.atWar()
                // Residents held at court or at an anchor post stay out of the routine
                && !CourtWork.holds(resident)
                && !AnchorPosts.holds(resident)
                && resident.hasHome() && !resident.isTrading()
                && resident.getTarget() == null && !BlackMarket.member(resident);
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void stop() {
        // Leaves no half-finished state behind: navigation halts, the resident wakes or stops
        // meditating, and the next start searches at once.
        resident.getNavigation().stop();
        if (resident.isSleeping()) resident.stopSleeping();
        if (resident.isMeditating()) resident.endMeditation();
        target = null;
        partner = null;
        nextSearch = 0;
    }

    @Override
    public void tick() {
        if (!(resident.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        int phase = phase(level.getOverworldClockTime());

        // A new phase invalidates the previous branch's target, so it is cleared and the search
        // cooldown lifted.
        if (previousPhase != phase) {
            previousPhase = phase;
            target = null;
            nextSearch = 0;
        }

        // Warriors never reach the sleep or work branches below. Sparring is tried only by day on
        // their turn; patrol runs whenever spar declines.
        if (resident.isWarrior()) {
            if (phase == 1 && spars(resident, now) && spar(level, now)) return;
            patrol(level, now);
            return;
        }

        // Wakes or stands up anyone still sleeping or meditating once night is over.
        if (phase != 3 && resident.isSleeping()) resident.stopSleeping();
        if (phase != 3 && resident.isMeditating()) resident.endMeditation();

        // In the Nether, nights are spent meditating on a cushion.
        if (phase == 3 && level.dimension() == Level.NETHER) {
            meditate(level, now);
            return;
        }

        // Night at home.
        if (phase == 3) {
            if (resident.isSleeping()) return;
            // Drops a bed that has become occupied or was replaced before arrival.
            if (target != null && !isSleepSpot(level.getBlockState(target))) target = null;
            if (target == null && now >= nextSearch) {
                target = find(level, SectRoutineGoal::isSleepSpot, 32);
                // Even a failed search waits 400 ticks before the next one.
                nextSearch = now + 400;
            }
            if (target != null) {
                // Within 2 blocks of the bed centre (squared distance under 4).
                if (resident.distanceToSqr(Vec3.atCenterOf(target)) < 4) {
                    // The bed can be broken or taken while we walk over to it.
                    if (isSleepSpot(level.getBlockState(target))) {
                        resident.getNavigation().stop();
                        resident.startSleeping(target);
                    } else target = null;
                } else move(target, now);
            }
            return;
        }

        // Workday at the workplace.
        if (phase == 1) {
            // Porters are left to their own goal during the day.
            if (resident.profession() == VillageProfession.PORTER) return;
            // The workstation is gone; drop it so another can be claimed.
            BlockPos station = resident.workplace();
            // A held workplace whose block no longer matches the profession's workstation is
            // released here.
            if (station != null && !level.getBlockState(station).is(resident.profession().workstation)) {
                resident.setWorkplace(null);
            }
            // Claim the nearest workstation when none is held.
            if (resident.workplace() == null && now >= nextSearch) {
                // A failed claim leaves the workplace null, and the branch idles until the next
                // search 600 ticks later.
                resident.setWorkplace(find(level, s -> s.is(resident.profession().workstation), 24));
                nextSearch = now + 600;
            }
            BlockPos workstation = resident.workplace();
            if (workstation == null) return;
            // Miners spend most of the day mining exposed ore near home
            if (resident.profession() == VillageProfession.MINER
                    && (Math.floorMod(now + resident.getId() * 17L, 1200)) >= 100) {
                if (target != null && !VillageWork.exposedOre(level, target)) target = null;
                // Ore is searched only on this resident's slot in every 100 ticks, within 12
                // blocks horizontally and 6 vertically of home.
                if (target == null && now % 100L == resident.getId() % 100) {
                    target = closestMatch(resident.getHomePosition(), 12, 6, p -> VillageWork.exposedOre(level, p))
                            .map(BlockPos::immutable).orElse(null);
                }
                // If the target can't be mined, control falls through to the workstation instead
                // of returning.
                if (target != null && VillageWork.canMine(resident, target)) {
                    move(target, now);
                    if (resident.distanceToSqr(Vec3.atCenterOf(target)) < 9 && now % 100L == resident.getId() % 100) {
                        VillageWork.mine(resident, target);
                    }
                    return;
                }
            }
            // Farmers spend most of the day harvesting rather than at the workstation.
            if (resident.profession() == VillageProfession.FARMER
                    && (Math.floorMod(now + resident.getId() * 17L, 1200)) >= 100) {
                if (target != null && !VillageWork.canHarvest(resident, level.getBlockState(target))) target = null;
                if (target == null && now % 100L == resident.getId() % 100) {
                    target = find(level, s -> VillageWork.canHarvest(resident, s), 32);
                }
                if (target != null) {
                    move(target, now);
                    // Harvests every 20 ticks while within about 2.4 blocks (squared distance
                    // under 6).
                    if (resident.distanceToSqr(Vec3.atCenterOf(target)) < 6 && now % 20L == 0) {
                        VillageWork.harvest(resident, target);
                    }
                    return;
                }
            }
            move(workstation, now);
            // Within 4 blocks, and once per 100 ticks per resident, the work actions run in order:
            // eat, deposit, work, collect stock, restock, swing.
            if (resident.distanceToSqr(Vec3.atCenterOf(workstation)) < 16 && now % 100L == resident.getId() % 100) {
                VillageMeals.tryEatAtWork(resident, workstation);
                VillageWork.deposit(resident, workstation);
                VillageWork.work(resident, workstation);
                VillageWork.collectShopStock(resident, workstation);
                // Refill trades while at work
                resident.restockAtWork();
                // Nod over the bench now and then, just to read as busy.
                resident.swingForAttack(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            return;
        }

        // Dawn and dusk: gather at the bell, or at home.
        if (target == null && now >= nextSearch) {
            target = find(level, s -> s.is(Blocks.BELL), 32);
            if (target == null) target = resident.getHomePosition();
            nextSearch = now + 400;
        }
        if (target != null) move(target, now);
    }

    /** Warriors spar in turns: a third of them in each 600-tick window. */
    public static boolean spars(SectVillager warrior, long now) {
        // Example: at tick 1800 the window is 3, so id 0 gives 3 mod 3 = 0 and spars, while ids 1
        // and 2 wait. Each id gets one window in three.
        return Math.floorMod(now / DRILL_WINDOW + warrior.getId(), 3) == 0;
    }

    /** The nearest free warrior of the same sect whose turn it is to spar, or null. */
    public static SectVillager findPartner(ServerLevel level, SectVillager warrior, long now) {
        // The search box is the warrior's bounding box grown by 10 blocks. The candidate must be a
        // targetless warrior of the same sect whose own turn it is, and the nearest by squared
        // distance wins.
        return level.getEntitiesOfClass(SectVillager.class,
                        warrior.getBoundingBox().inflate(DRILL_REACH),
                        v -> v != warrior && v.isWarrior() && v.getTarget() == null
                                && v.sect().equals(warrior.sect()) && spars(v, now))
                .stream().min(Comparator.comparingDouble(warrior::distanceToSqr)).orElse(null);
    }

    /**
     * Current sparring partner; kept across ticks until it dies, gains a target or is more than 20
     * blocks away.
     */
    private SectVillager partner;

    /**
     * Returns true when the tick was spent sparring, which makes tick skip patrol. Returning false
     * lets patrol run this tick.
     */
    private boolean spar(ServerLevel level, long now) {
        if (partner == null || !partner.isAlive() || partner.getTarget() != null
                || resident.distanceToSqr(partner) > 400.0) {
            partner = null;
            // A new partner is searched only on this resident's slot in each 20 ticks; other ticks
            // fall back to patrol.
            if (now % 20L != resident.getId() % 20) {
                return false;
            }

            partner = findPartner(level, resident, now);

            // A partner standing on unsettled ground is rejected.
            if (partner != null && !Footing.settled(level, Footing.feet(partner))) {
                partner = null;
            }

            if (partner == null) return false;
        }
        resident.getLookControl().setLookAt(partner, 30.0F, 30.0F);
        double d = resident.distanceTo(partner);
        // Close in until within reach; without firm footing, close in further before settling.
        boolean firm = Footing.settled(level, Footing.feet(resident));
        // Chases until within 3 blocks, or within 1.6 blocks when its own footing isn't settled.
        // The path is refreshed every 10 ticks at half speed.
        if (d > 3.0 || (!firm && d > 1.6)) {
            if (now % 10L == resident.getId() % 10) resident.getNavigation().moveTo(partner, 0.5);
            return true;
        }
        if (!firm) {
            // Firm up without closing further on partner
            if (now % 20L == Math.floorMod(resident.getId(), 20)) {
                settle(level, now);
            }
            return true;
        }
        resident.getNavigation().stop();
        // Swings every 16 ticks, offset by id. Every third swing adds the sweep effect at the
        // midpoint 1.2 blocks up. Example: beat 48 gives 48 mod 16 = 0 and 48/16 = 3, and 3 mod 3
        // = 0, so that swing gets particles and sound.
        long beat = now + resident.getId() * 7L;
        if (Math.floorMod(beat, 16) == 0) {
            resident.swing(InteractionHand.MAIN_HAND, resident.getMainHandItem().getAttackAnimation(), true);
            // This is just a drill. No actual damage is dealt to his brothers
            if (Math.floorMod(beat / 16L, 3) == 0) {
                Vec3 mid = resident.position().add(partner.position()).scale(0.5).add(0.0, 1.2, 0.0);
                MurimParticles.decor(level, ParticleTypes.SWEEP_ATTACK, mid.x, mid.y, mid.z, 1, 0, 0, 0, 0, resident);
                level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.NEUTRAL, 0.35F, 0.9F + resident.getRandom().nextFloat() * 0.2F);
            }
        }
        return true;
    }

    private void patrol(ServerLevel level, long now) {
        // Stagger path work across residents
        if (now % 20L != Math.floorMod(resident.getId(), 20)) return;
        PathNavigation nav = resident.getNavigation();
        if (target == null && now >= nextSearch) {
            nextSearch = now + 200;
            target = patrolPoint(level, now);
            if (target != null) {
                nav.moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0.5);
                Path path = nav.getPath();
                // An unreachable patrol point is dropped at once. The next try waits for
                // nextSearch, which is 200 ticks on.
                if (path == null || !path.canReach()) {
                    nav.stop();
                    target = null;
                }
            }
        }
        // Drop the target once the path is done, then settle on firm ground
        if (target != null && nav.isDone()) target = null;
        // Between patrol legs the resident moves off unsettled ground, if it can.
        if (target == null && nav.isDone()) settle(level, now);
    }

    /** A point half the home radius (at most 24) out on one cardinal side, rotating every 200 ticks.
     *  Null if that chunk is unloaded or there is no footing. */
    private BlockPos patrolPoint(ServerLevel level, long now) {
        BlockPos home = resident.getHomePosition();
        int radius = Math.min(24, resident.getHomeRadius() / 2);
        // Index 0 is +x, 1 is +z, 2 is -x and 3 is -z. Example: home radius 30 gives radius 15; at
        // tick 400 with id 1, (2+1) mod 4 = 3, giving home offset (0, 0, -15).
        int index = (int) ((now / 200L + resident.getId()) % 4);
        BlockPos p = home.offset(index == 0 ? radius : index == 2 ? -radius : 0, 0,
                index == 1 ? radius : index == 3 ? -radius : 0);
        if (!level.hasChunkAt(p)) return null;
        // Starts from the surface, ignoring leaves, before looking for settled footing.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p);
        // Prefer settled footing near the surface.
        BlockPos spot = Footing.nearestSettled(level, top, 4, 2);
        if (spot != null) return spot;
        return Footing.standable(level, top) && !Footing.edgy(level, top) ? top : null;
    }

    /**
     * Game time before which settle does nothing after a failed attempt.
     */
    private long settleAfter;

    private void settle(ServerLevel level, long now) {
        // Only acts when standing on ground, dry, and neither sleeping nor meditating.
        if (now < settleAfter || !resident.onGround() || resident.isInWater() || resident.isSleeping()
                || resident.isMeditating()) return;
        BlockPos here = Footing.feet(resident);
        if (Footing.settled(level, here)) return;
        BlockPos to = Footing.nearestSettled(level, here, 3, 2);
        PathNavigation nav = resident.getNavigation();
        if (to != null) {
            nav.moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 0.5);
            Path path = nav.getPath();
            // A reachable path is left running, and settleAfter is not bumped, so the next call
            // can re-check.
            if (path != null && path.canReach()) return;
            nav.stop();
        }
        // Nowhere reachable to go, so wait 200 ticks before searching again.
        settleAfter = now + 200;
    }

    private void move(BlockPos target, long now) {
        // Stagger path requests across residents
        if (now % 20L != resident.getId() % 20) return;
        if (resident.profession() == VillageProfession.PORTER
                && resident.distanceToSqr(Vec3.atCenterOf(target)) > 3.0) {
            // Porters use their own navigation
            LocalPorterGoal.navigate(resident, target, now);
            return;
        }
        if (resident.distanceToSqr(Vec3.atCenterOf(target)) > 3.0) {
            resident.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 0.5);
        } else resident.getNavigation().stop();
    }

    /** Nether nights: sit on a free meditation cushion near home, staying while seated on it. */
    private void meditate(ServerLevel level, long now) {
        if (resident.isSleeping()) resident.stopSleeping();
        BlockPos seat = resident.meditationSeat();
        if (seat != null) {
            // A resident more than about 2.4 blocks from its seat, or whose seat is no longer a
            // cushion seat, stops meditating and searches again. Otherwise it stays put.
            if (resident.distanceToSqr(Vec3.atCenterOf(seat)) > 6 || !DemonicMeditationCushionBlock.isSeat(level.getBlockState(seat))) {
                resident.endMeditation();
            }
            else {
                resident.getNavigation().stop();
                return;
            }
        }

        if (target != null && !available(level, target)) target = null;
        if (target == null && now >= nextSearch) {
            // Checks the chunk is loaded before reading the block, searching 32 blocks
            // horizontally and 6 vertically around home.
            target = closestMatch(resident.getHomePosition(), 32, 6,
                    p -> level.hasChunkAt(p) && available(level, p)).map(BlockPos::immutable).orElse(null);
            nextSearch = now + 400;
        }
        if (target == null) return;
        if (resident.distanceToSqr(Vec3.atCenterOf(target)) < 4) {
            // The cushion may have been taken or broken on the way.
            if (!available(level, target)) {
                target = null;
                return;
            }
            resident.getNavigation().stop();
            resident.beginMeditation(target);
            // Cleared after seating, since meditationSeat tracks the cushion from here on.
            target = null;
        } else move(target, now);
    }

    /**
     * Whether the cushion at the position is a seat that is free, or that no resident nearby claims.
     */
    private boolean available(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!DemonicMeditationCushionBlock.isSeat(state)) {
            return false;
        }
        if (DemonicMeditationCushionBlock.isFree(state)) {
            return true;
        }
        // A cushion whose state reads as taken still counts as available when no resident within
        // 12 blocks has it as its meditation seat.
        return level.getEntitiesOfClass(SectVillager.class, new AABB(pos).inflate(12),
                v -> pos.equals(v.meditationSeat())).isEmpty();
    }

    public static boolean isSleepSpot(BlockState state) {
        // Only the head half of an unoccupied bed matches, so each bed is one target.
        return state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD
                && !state.getValue(BedBlock.OCCUPIED);
    }

    private BlockPos find(ServerLevel level, Predicate<BlockState> match, int radius) {
        // Skips unloaded chunks before reading block states.
        return closestMatch(resident.getHomePosition(), radius, 6,
                p -> level.hasChunkAt(p) && match.test(level.getBlockState(p))).map(BlockPos::immutable).orElse(null);
    }

    private static Optional<BlockPos> closestMatch(BlockPos start, int horizontal, int vertical,
                                                   Predicate<BlockPos> match) {
        // Positions come in order of growing Manhattan distance, so the first match is the nearest
        // by that measure. The iterator reuses one mutable position, which is why callers take
        // immutable().
        for (BlockPos p : BlockPos.withinBoxByManhattanDistance(start, horizontal, vertical, horizontal)) {
            if (match.test(p)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }
}
