package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.admin.MurimAdmin;
import com.syrobex.murimcraft.aftermath.MurimAftermath;
import com.syrobex.murimcraft.combat.motion.MotionRunner;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.SoundSet;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.npc.NpcStyleCombat;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Per-level state of the running technique casts ({@link ActiveCast}): ticking, chaining, queries and cancellation.
 */
public final class ActiveCasts {

    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    static final DeferredHolder<AttachmentType<?>, AttachmentType<ActiveCasts>> TYPE =
        TYPES.register("active_casts", () -> AttachmentType.builder(ActiveCasts::new).build());

    /**
     * Insertion order keeps the tick order of current casts stable; at most one current cast per
     * caster.
     */
    private final Map<UUID, ActiveCast> casts = new LinkedHashMap<>();
    /** Earlier casts of a caster that keep running after it started a new one. */
    private final List<ActiveCast> trailing = new java.util.ArrayList<>();
    /** Test hook: receives the caster and the aftermath point whenever a cast's aftermath is applied. */
    public static volatile @org.jspecify.annotations.Nullable BiConsumer<LivingEntity, Vec3> traceForTest;


    /** Mod-bus registration. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        MurimAdmin.registerStopper(ActiveCasts::cancel);
        // Ticks after the level has ticked, and only for levels that already hold the attachment,
        // so idle levels create no data.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                long t0 = TickTimings.open();
                level.getExistingData(TYPE).ifPresent(casts -> casts.tick(level));
                TickTimings.close(Section.OTHER, t0);
            }
        });
        // A projectile intercepted by any running cast (current or trailing) is cancelled.
        NeoForge.EVENT_BUS.addListener((ProjectileImpactEvent e) -> {
            if (!(e.getProjectile().level() instanceof ServerLevel level)) return;
            level.getExistingData(TYPE).ifPresent(ac -> {
                // The first cast to intercept cancels the impact and ends the search.
                for (ActiveCast c : ac.casts.values()) if (AreaArchetypes.intercept(c, e.getProjectile())) {e.setCanceled(true); return;}
                for (ActiveCast c : ac.trailing) if (AreaArchetypes.intercept(c, e.getProjectile())) {e.setCanceled(true); return;}
            });
        });
    }

    /** The level's casts; creates the (empty) attachment on first use. */
    static ActiveCasts of(ServerLevel level) {
        return level.getData(TYPE);
    }

    // ─── public query / control contract ───

    /** The caster's current cast, if any. */
    public static @org.jspecify.annotations.Nullable ActiveCast current(ServerLevel level, LivingEntity caster) {
        // Reads without creating the attachment, so queries on a level without casts allocate
        // nothing.
        return level.getExistingData(TYPE).map(casts -> casts.casts.get(caster.getUUID())).orElse(null);
    }

    /** Ends the caster's cast early if it is in motion recovery. No-op on anything not recovering. */
    public static void drop(ServerLevel level, LivingEntity caster) {
        level.getExistingData(TYPE).ifPresent(casts -> {
            ActiveCast c = casts.casts.get(caster.getUUID());
            if (c != null && c.recovering) {
                // Removed before the motion ends so the cast is not ticked again; no aftermath is
                // applied.
                casts.casts.remove(caster.getUUID());
                MotionRunner.end(c);
            }
        });
    }

    /** Whether the caster has a current cast (windup, release or recovery). */
    public static boolean busy(ServerLevel level, LivingEntity caster) {
        return level.getExistingData(TYPE).map(casts -> casts.casts.containsKey(caster.getUUID())).orElse(false);
    }

    /** Whether the caster may start {@code next} now: always when idle; during recovery when the motion's flow is open; otherwise only
     * between two chainable techniques that are not both ultimates, after the windup and within the last {@code window} share of the
     * active phase. */
    public static boolean chainAllowed(ServerLevel level, LivingEntity caster, Technique next, float window) {
        ActiveCast c = level.getExistingData(TYPE).map(casts -> casts.casts.get(caster.getUUID())).orElse(null);
        if (c == null) return true;
        // A recovering cast ignores the chainable, ultimate and window rules and asks only the
        // motion whether its flow is open.
        if (c.recovering) return !c.cancelled && MotionRunner.flowOpen(c);
        if (c.cancelled || window <= 0.0f || !c.technique.chainable() || !next.chainable()) return false;
        // Two ultimates never chain into each other.
        if (c.technique.ultimate() && next.ultimate()) return false;
        // The tick right at the end of windup still counts as windup for chaining.
        if (c.age <= c.timeline.windup()) return false;
        int left = c.timeline.windup() + c.timeline.active() - c.age;
        // With active 20 and window 0.25, chaining opens once 5 or fewer ticks remain.
        return left <= chainTicks(c.timeline.active(), window);
    }

    /** Ticks until the current cast's timeline ends; -1 when idle. */
    public static int ticksLeft(ServerLevel level, LivingEntity caster) {
        ActiveCast c = level.getExistingData(TYPE).map(casts -> casts.casts.get(caster.getUUID())).orElse(null);
        if (c == null) return -1;
        return c.timeline.windup() + c.timeline.active() - c.age;
    }

    /** The chain window in ticks: the window's share of the active phase, rounded, at least one; 0 when the window is not positive. */
    static int chainTicks(int active, float window) {
        // With active 3 and window 0.1, 0.3 rounds to 0 and is raised to 1, so any positive window
        // leaves at least one tick.
        return window <= 0.0f ? 0 : Math.max(1, Math.round(window * active));
    }

    /** Base power of the caster's current cast; empty when there is none, or it is cancelled or cosmetic. */
    public static java.util.Optional<Float> techniquePower(ServerLevel level, LivingEntity caster) {
        return level.getExistingData(TYPE).map(casts -> casts.casts.get(caster.getUUID()))
            .filter(c -> c != null && !c.cancelled && !c.visualsOnly).map(c -> c.base);
    }

    /** Element of the caster's current cast; empty when there is none. */
    public static java.util.Optional<ElementTable.Element> element(ServerLevel level, LivingEntity caster) {
        ActiveCast c = level.getExistingData(TYPE).map(casts -> casts.casts.get(caster.getUUID())).orElse(null);
        return c == null ? java.util.Optional.empty() : c.element;
    }

    /** Running casts of this caster (current + trailing). */
    public static int count(ServerLevel level, LivingEntity caster) {
        return level.getExistingData(TYPE).map(t ->
            (t.casts.containsKey(caster.getUUID()) ? 1 : 0) + (int) t.trailing.stream().filter(c -> c.caster == caster).count()).orElse(0);
    }

    /** Running casts across the whole level (current + trailing). */
    public static int count(ServerLevel level) {
        return level.getExistingData(TYPE).map(t -> t.casts.size() + t.trailing.size()).orElse(0);
    }

    /** Removes every cast whose caster is within {@code radius} of {@code center}. Returns how many were removed. */
    public static int cancel(ServerLevel level, Vec3 center, double radius) {
        ActiveCasts data = level.getExistingData(TYPE).orElse(null);
        if (data == null) return 0;
        int before = data.casts.size() + data.trailing.size();
        data.casts.values().removeIf(c -> {
            // The radius is compared squared to avoid a square root per cast.
            boolean stop = c.caster.position().distanceToSqr(center) <= radius * radius;
            if (stop) MotionRunner.end(c);
            return stop;
        });
        // Trailing casts are dropped without ending their motion, which was already ended when
        // they were replaced.
        data.trailing.removeIf(c -> c.caster.position().distanceToSqr(center) <= radius * radius);
        return before - data.casts.size() - data.trailing.size();
    }

    /** Marks the caster's current cast cancelled; returns whether there was one. */
    public static boolean cancel(ServerLevel level, LivingEntity caster) {
        ActiveCast c = level.getExistingData(TYPE).map(casts -> casts.casts.get(caster.getUUID())).orElse(null);
        if (c != null) {
            // Only marked here; the tick loop removes it, skipping the aftermath.
            c.cancelled = true; // removed on the next tick, without aftermath
        }
        return c != null;
    }

    // ─── engine ───

    /** Makes {@code cast} the caster's current cast. A live previous dash finishes at once; any other live previous cast keeps running as trailing. */
    void start(ActiveCast cast) {
        // The new cast replaces the old one in the map before the old one is ended, so each caster
        // has at most one current cast.
        ActiveCast previous = casts.put(cast.caster.getUUID(), cast);
        if (cast.motion != null && !cast.visualsOnly) {
            NpcStyleCombat.foeWindup(cast.level, cast.caster, cast.timeline.windup());
        }
        if (previous != null) {
            MotionRunner.end(previous);
        }
        // Cancelled or recovering previous casts are dropped with no aftermath and do not trail.
        if (previous != null && !previous.cancelled && !previous.recovering) {
            if (previous.technique.archetype() == Technique.Archetype.DASH) {
                // A dash being replaced applies its aftermath at once rather than trailing.
                finish(previous);
            } else {
                if (previous.motion != null) {
                    previous.chainedOver = true;
                    MotionRunner.chainedOver(previous);
                }
                trailing.add(previous);
            }
        }
    }

    private void tick(ServerLevel level) {
        tick(casts.values().iterator());
        // Trailing casts tick after the current casts, which keeps the order stable within a tick.
        if (!trailing.isEmpty()) tick(trailing.iterator());
        // Once every cast has ticked, wave clash runs over all of them.
        if (casts.isEmpty() && trailing.isEmpty()) return;
        // Wave clash sees current and trailing casts together, after all of them have moved this
        // tick.
        List<ActiveCast> all = new java.util.ArrayList<>(casts.values());
        all.addAll(trailing);
        WaveClash.run(level, all);
    }

    private static void tick(Iterator<ActiveCast> it) {
        while (it.hasNext()) {
            ActiveCast c = it.next();
            // A cast whose caster died, was removed or changed level is dropped without aftermath.
            if (c.cancelled || !c.caster.isAlive() || c.caster.isRemoved() || c.caster.level() != c.level) {
                it.remove();
                MotionRunner.end(c);
                continue;
            }
            // Recovering casts only run the motion recovery until it reports done.
            if (c.recovering) {
                // Recovery runs only the motion: no age, archetype, sound or aftermath.
                if (MotionRunner.recover(c)) it.remove();
                continue;
            }
            // The active sound plays once, on the first tick after windup.
            if (c.age == c.timeline.windup()) c.sound(SoundSet.Layer.ACTIVE, c.caster.position());
            if (c.motion != null) MotionRunner.tick(c);
            // The archetype runs for plain casts, or once the motion releases it.
            if (c.motion == null || c.motion.releases(c.technique.archetype())) {
                Archetypes.runner(c.technique.archetype()).tick(c);
            }
            // A deferred effect runs once the windup is over.
            if (c.pendingFx != null && c.age >= c.timeline.windup()) {
                // The field is cleared before running so an effect that sets a new pendingFx is
                // not lost and none runs twice.
                Runnable send = c.pendingFx; c.pendingFx = null; send.run();
            }
            // Age advances after the archetype ran, so the archetype sees age 0 on the first tick.
            c.age++;
            // A cancel during this tick is honoured before finishing, so it skips the aftermath.
            if (c.cancelled) {
                it.remove();
                MotionRunner.end(c);
            } else if (c.done()) {
                finish(c);
                // A motion cast that was not chained over enters recovery and stays until it is over.
                if (c.motion != null && !c.chainedOver) {
                    MotionRunner.startRecovery(c);
                }
                // A cast that entered recovery stays in the collection until recovery reports
                // done.
                if (!c.recovering) it.remove();
            }
        }
    }

    /** Where the cast's aftermath lands: the origin for plain casts; for a qi-form motion the origin once the archetype is released (strikes
     * excepted); otherwise the landing point of plunges, the origin for stomps, and null for every other motion. */
    static @org.jspecify.annotations.Nullable Vec3 legacyAftermath(ActiveCast c) {
        MotionRunner.Run r = c.motion;
        if (r == null) return c.origin;
        Technique.Archetype arch = c.technique.archetype();
        // A qi-form STRIKE never lands an aftermath, and a qi-form motion that has not released
        // the archetype gives none.
        if (r.qiForm) return arch != Technique.Archetype.STRIKE && r.releases(arch) ? c.origin : null;
        return switch (r.kind()) {
            case PLUNGE, LEAP_PLUNGE -> r.landedAt;
            case STOMP -> c.origin;
            default -> null;
        };
    }

    /** Limits which blocks the aftermath may touch: BURST spares the disc around its centre, FAN keeps a widened forward sector;
     * every other archetype is unmasked (null). */
    static @org.jspecify.annotations.Nullable Predicate<BlockPos> traceMask(ActiveCast c, Vec3 at) {
        // Blocks whose centre lies closer than BURST_SPARE horizontally to the burst centre are
        // left out.
        if (c.technique.archetype() == Technique.Archetype.BURST) return p -> Math.hypot(p.getX() + 0.5 - at.x, p.getZ() + 0.5 - at.z) >= BURST_SPARE;
        if (c.technique.archetype() != Technique.Archetype.FAN) return null;
        Vec3 d = HitShapes.flat(c.direction);
        // With range 6, scale 1 and no reach bonus, the mask reaches 7 blocks.
        double range = c.param("range", 6.0f) * c.shapeScale + c.reachBonus + 1.0f;   // one block of slack past the range
        // With the default 60 degree cone, the half-angle becomes 45 degrees.
        double cos = Math.cos(Math.toRadians(c.param("cone_deg", 60.0f) / 2.0f + 15.0f));   // 15 degrees of slack on each side
        return p -> {
            double x = p.getX() + 0.5 - at.x, z = p.getZ() + 0.5 - at.z, dist = Math.hypot(x, z);
            // Blocks closer than one block are left out, which also keeps dist off zero in the
            // division.
            return dist >= 1.0 && dist <= range && (x * d.x + z * d.z) / dist >= cos;
        };
    }

    /** Applies the aftermath and the cut blocks at the end of a cast; cosmetic casts skip both. */
    private static void finish(ActiveCast c) {
        @org.jspecify.annotations.Nullable Vec3 at = c.visualsOnly ? null : legacyAftermath(c);
        // A null point, from a cosmetic cast or a motion that lands none, skips the aftermath and
        // the test hook.
        if (at != null) MurimAftermath.apply(c.level, c.id, c.tier, at, HitShapes.flat(c.direction), c.caster, c.finisher, c.seed, traceMask(c, at));
        BiConsumer<LivingEntity, Vec3> seen = traceForTest;
        if (seen != null && at != null) seen.accept(c.caster, at);
        // Cut blocks are applied even when there is no aftermath point.
        if (!c.visualsOnly && !c.cut.isEmpty()) {
            MurimAftermath.cut(c.level, c.id, c.tier, c.cut, c.caster, c.finisher);
        }
    }

    /** Radius around a burst's centre that its aftermath leaves untouched. */
    static final double BURST_SPARE = 3.5;
}
