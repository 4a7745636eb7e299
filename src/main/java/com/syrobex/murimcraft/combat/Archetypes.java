package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.domain.DomainArchetype;
import com.syrobex.murimcraft.realm.HoldingTotems;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-archetype resolution of a running cast, each tested against a
 * {@link HitShape}. STRIKE sweeps a short arc, WAVE walks a moving slab out
 * to its travel length, FAN delivers repeated volleys in a cone, BUFF/AVATAR
 * apply on their first tick. A new archetype is one enum value and a runner
 * registered here.
 */
public final class Archetypes {

    private Archetypes() {
    }

    /**
     * One archetype's per-tick resolution.
     */
    @FunctionalInterface
    public interface Runner {

        void tick(ActiveCast c);
    }

    private static final Map<Technique.Archetype, Runner> RUNNERS = new EnumMap<>(
            Technique.Archetype.class);

    /** Upper bound on the blocks a single cast may queue for cutting. */
    static final int MAX_CUT = 2048;

    /**
     * Archetypes whose blow is aimed along the line at release.
     */
    static boolean aimsAtRelease(Technique.Archetype a) {
        return switch (a) {
            case STRIKE, WAVE, FAN, COUNTER, PROJECTILE, DASH -> true;
            default -> false;
        };
    }

    static {
        RUNNERS.put(Technique.Archetype.STRIKE, Archetypes::strike);
        RUNNERS.put(Technique.Archetype.WAVE, Archetypes::wave);
        RUNNERS.put(Technique.Archetype.FAN, Archetypes::fan);
        RUNNERS.put(Technique.Archetype.BUFF, Archetypes::buff);
        RUNNERS.put(Technique.Archetype.AVATAR, Archetypes::avatar);
        RUNNERS.put(Technique.Archetype.BURST, AreaArchetypes::burst);
        RUNNERS.put(Technique.Archetype.COUNTER, AreaArchetypes::counter);
        RUNNERS.put(Technique.Archetype.PROJECTILE, MoveArchetypes::projectile);
        RUNNERS.put(Technique.Archetype.DASH, MoveArchetypes::dash);
        RUNNERS.put(Technique.Archetype.DOMAIN, DomainArchetype::tick);
        /* No effect of its own; registered so the archetype counts as supported. */
        RUNNERS.put(Technique.Archetype.TOUCH, Archetypes::touch);
    }

    static void touch(ActiveCast c) {}

    public static boolean supported(Technique.Archetype a) {
        return RUNNERS.containsKey(a);
    }

    static Runner runner(Technique.Archetype a) {
        return RUNNERS.get(a);
    }

    /**
     * A planted totem's hit volume.
     */
    public static AABB totemBox(BlockPos p) {
        return new AABB(p).expandTowards(0, 1.6, 0).inflate(0.3, 0, 0.3);
    }

    /**
     * STRIKE — an arc sweep in front, delivered on the first active tick.
     * Reach beyond the arc carries on as a projectile.
     */
    static void strike(ActiveCast c) {
        // Only active tick 0 resolves; later ticks and negative (pre-active) ticks return, so each
        // target takes this blow at most once from the sweep.
        if (c.activeTick() != 0) return; // the blow lands once; travel is the carrier's
        c.aim();
        // Example: range 3 with shapeScale 1.5 and reachBonus 0.5 gives 5 blocks.
        double range = c.param("range", 3f) * c.shapeScale + c.reachBonus;
        double arc = c.param("arc_deg", 90f);
        HitShape sweep = new HitShape.Arc(c.origin, c.eye, c.direction, range, arc);
        for (LivingEntity t : targets(c, range)) {
            if (c.hitsOn(t) != 0) continue; // already struck this blow
            if (sweep.hits(t.getBoundingBox())) c.hit(t, 1f);
        }
        /* Mass: formation members inside the arc. */
        CastMass.hit(c, sweep, 1, 0, box -> 1.0);
        /* Totems inside the arc. */
        for (BlockPos p : HoldingTotems.near(c.level, c.origin, range + 3)) {
            // The totem search radius is range + 3, so totems whose box pokes into the arc from
            // just outside the range are still found.
            if (c.totemHitsOn(p) == 0 && HitShapes.inArc(
                    c.origin, c.eye, c.direction, totemBox(p), range, arc)) c.hitTotem(p, 1f);
        }
        /* Reach over range carries on as a projectile launched just ahead of the pivot. */
        if (c.reach > range) {
            // The carrier starts 0.6 ahead of the pivot and its length is shortened by the same
            // 0.6, so it ends at the full reach. Launch itself refuses remainders under 1.5 and
            // launches once per cast.
            Carriers.launch(c, c.pivot().add(c.direction.scale(0.6)),
                    c.direction, c.reach - 0.6, 4.0,
                    Carriers.STRIKE_MARGIN, false);
        }
    }

    /**
     * WAVE — a slab advancing down the line, resolved over every span its
     * body overlaps this tick (not just where the front lands), so a fast
     * wave does not skip strips. Past the travel length the rest of the
     * caster's reach flies on as a carrier projectile.
     */
    static void wave(ActiveCast c) {
        int k = c.activeTick();
        if (k < 0) return;
        if (k == 0) c.aim();
        double length = c.param("length", 8f) + c.reachBonus;
        double step = c.param("speed", 20f) / 20.0;
        // The back edge trails the front by 0.5 so successive ticks overlap. Example: speed 20
        // gives step 1; at k=3 with length 8 the span is 2.5 to 4.
        double from = Math.max(0, Math.min(length, step * k) - 0.5);
        // The last active tick always extends to the full length, so a slow wave whose timeline
        // ends early still covers its whole travel.
        double to = k == c.timeline.active() - 1 ? length : Math.min(length, step * (k + 1));
        // Ticks past the travel length return before any hit or carrier launch; k=0 is exempt so a
        // zero-length wave still resolves once.
        if (step * k >= length && k > 0) return; // exhausted inside a release tail — nothing left to hit
        /* Unique-target waves stop harming once their budget is spent. */
        int max = Math.round(c.param("max_targets", 0f));
        double thick = c.param("width", 1f) / 2f;
        double height = c.param("height", 2f);
        /* Past the travel length the rest of the reach is a flying carrier. */
        if (to >= length && c.reach > length) {
            Vec3 end = c.pivot().add(c.direction.scale(length))
                    .subtract(0, Math.max(0, c.eye - height / 2), 0);
            Carriers.launch(c, end, c.direction, c.reach - length,
                    step, Math.min(Carriers.MAX_WAVE_MARGIN, Math.max(thick, height / 2)), true);
        }
        /* With a release offset the slab starts from the body origin and is shifted forward by it. */
        double off = c.releaseOffset;
        Vec3 body = off > 0 ? c.bodyOrigin() : c.origin;
        // On the first tick with an offset the slab reaches back to the body (0), covering the gap
        // between body and hand.
        double hitFrom = off > 0 && k == 0 ? 0 : from + off;
        double hitTo = to + off;
        HitShape slab = new HitShape.Slab(body, c.eye, c.direction, hitFrom, hitTo, thick, height);
        /* Cutting waves carve the blocks along their corridor. */
        if (c.param("cut", 0f) > 0f && !c.visualsOnly)
            sweep(c, from, to, c.param("cut", 0f), height);
        for (LivingEntity t : targets(c, slab.bounds())) {
            // Returns instead of continuing, so once the budget is spent the mass and totem passes
            // below are skipped as well.
            if (max > 0 && c.targets >= max) return;
            if (c.hitsOn(t) != 0) continue;
            if (slab.hits(t.getBoundingBox())) c.hit(t, 1f);
        }
        /* Formation members in the slab; a capped wave only takes what budget remains. */
        if (max <= 0 || c.targets < max) CastMass.hit(
                c, slab, 1, max > 0 ? max - c.targets : 0, box -> 1.0);
        /* Totems inside the slab. */
        for (BlockPos p : HoldingTotems.near(c.level, body, hitTo + 3)) {
            if (c.totemHitsOn(p) == 0 && HitShapes.inSlab(
                    body, c.eye, c.direction, totemBox(p), hitFrom, hitTo, thick, height))
                c.hitTotem(p, 1f);
        }
    }

    /**
     * Queues the block positions the wave's cut covers between {@code from}
     * and {@code to}: from the feet up to {@code height}, across the cut's
     * width, capped at {@link #MAX_CUT} blocks.
     */
    static void sweep(ActiveCast c, double from, double to, double thick, double height) {
        HitShapes.Frame f = HitShapes.Frame.of(c.pivot(), c.direction);
        Vec3 feet = c.pivot().subtract(f.up().scale(c.eye));
        // A cut 1 wide or narrower gives half 0, a single column; width 3 gives offsets -1, -0.5,
        // 0, 0.5, 1.
        double half = Math.max(0, (thick - 1) / 2);
        // Steps of 0.3 along and up and 0.5 across are finer than a block, so positions repeat;
        // the 1e-6 slack keeps the end value from being dropped by rounding.
        for (double a = from; a <= to + 1e-6; a += 0.3)
            for (double h = 0.05; h <= height; h += 0.3)
                for (double s = -half; s <= half + 1e-6; s += 0.5) {
                    // Checked inside the innermost loop so the cap holds across all ticks of the
                    // cast, not per call.
                    if (c.cut.size() >= MAX_CUT) return;
                    c.cut.add(BlockPos.containing(feet
                            .add(f.fwd().scale(a)).add(f.up().scale(h)).add(f.right().scale(s))));
                }
    }

    /**
     * FAN — a cone delivered over the last {@code max_hits} active ticks
     * (no more than the timeline has), each volley dealing a
     * {@code 1/max_hits} share.
     */
    static void fan(ActiveCast c) {
        int k = c.activeTick();
        if (k < 0) return;
        if (k == 0) c.aim();
        // n is at least 1 and at most the active tick count. Example: max_hits 3 over 10 active
        // ticks fires on ticks 7, 8 and 9 for a third each.
        int n = Math.max(1, Math.min(Math.round(c.param("max_hits", 1f)), c.timeline.active()));
        if (k < c.timeline.active() - n) return; // only the last n ticks fire
        double range = c.param("range", 6f) * c.shapeScale + c.reachBonus;
        double cone = c.param("cone_deg", 60f);
        /* With a release offset, a short cone from the body covers the gap up to the hand. */
        double off = c.releaseOffset;
        HitShape spray = new HitShape.Arc(c.origin, c.eye, c.direction, range, cone);
        // The short body cone reaches 0.6 past the offset so it overlaps the main cone starting at
        // the hand.
        if (off > 0) spray = new HitShape.Union(spray, new HitShape.Arc(
                c.bodyOrigin(), c.eye, c.direction, off + 0.6, cone));
        for (LivingEntity t : targets(c, spray.bounds())) {
            // Uses a count instead of a zero check, so each target can take up to n shares across
            // the volleys.
            if (c.hitsOn(t) >= n) continue; // struck max_hits times already
            if (spray.hits(t.getBoundingBox())) c.hit(t, 1f / n);
        }
        /* Formation members in the cone, each volley a share of the blow. */
        float share = 1f / n;
        CastMass.hit(c, spray, n, 0, box -> share);
        /* Totems in the cone. */
        for (BlockPos p : HoldingTotems.near(c.level, c.origin, range + off + 3)) {
            if (c.totemHitsOn(p) < n && spray.hits(totemBox(p))) c.hitTotem(p, 1f / n);
        }
    }

    /**
     * BUFF — installs the cast's buff on the caster once, on the first active tick.
     */
    static void buff(ActiveCast c) {
        // Visuals-only casts install nothing; the buff starts only on active tick 0.
        if (c.activeTick() == 0 && !c.visualsOnly)
            BuffManager.start(c.caster, c.id, c.technique, c.level.getGameTime());
    }

    /** AVATAR — starts the avatar buff on the first active tick. */
    static void avatar(ActiveCast c) {
        if (c.activeTick() == 0 && !c.visualsOnly)
            BuffManager.avatar(c.caster, c.id, c.technique, c.level.getGameTime());
    }

    /**
     * Target lookup for composed motions, sharing this file's guards
     * (alive, not spectator, not allied).
     */
    public static List<LivingEntity> motionTargets(ActiveCast c, AABB box) {
        return targets(c, box);
    }

    /**
     * Mass hit for composed motions: each of {@code passes} passes deals an
     * equal share.
     */
    public static void motionMass(ActiveCast c, HitShape shape, int passes) {
        int n = Math.max(1, passes);
        CastMass.hit(c, shape, n, 0, box -> 1f / n);
    }

    /**
     * Totem hits for composed motions, split over {@code passes} passes.
     */
    public static void motionTotems(ActiveCast c, HitShape shape, int passes) {
        if (c.visualsOnly) return;
        /* Search totems within the bounds' half-diagonal of its center. */
        AABB bb = shape.bounds();
        // Half the box diagonal is the radius of a sphere around the center that holds the whole
        // box; the extra 3 reaches totems near the edge.
        double r = Math.sqrt(bb.getXsize() * bb.getXsize()
                + bb.getYsize() * bb.getYsize() + bb.getZsize() * bb.getZsize()) / 2;
        int shares = Math.max(1, passes);
        for (BlockPos p : HoldingTotems.near(c.level, bb.getCenter(), r + 3)) {
            if (c.totemHitsOn(p) < shares && shape.hits(totemBox(p)))
                c.hitTotem(p, 1f / shares);
        }
    }

    /**
     * Carrier launch for composed motions; spans of half a block or less launch nothing.
     */
    public static void motionCarrier(ActiveCast c, Vec3 from, Vec3 dir, double length) {
        if (length > 0.5) Carriers.launch(c, from, dir, length, 4.0,
                Carriers.STRIKE_MARGIN, false);
    }

    /** Valid, unallied entities within {@code radius} (plus margin) of the pivot. */
    static List<LivingEntity> targets(ActiveCast c, double radius) {
        Vec3 eye = c.pivot();
        // The margin of 2 lets entities whose box overlaps the shape from outside the radius still
        // be tested.
        return targets(c, new AABB(eye, eye).inflate(radius + 2));
    }

    /**
     * Valid, unallied entities inside the given bounds.
     */
    static List<LivingEntity> targets(ActiveCast c, AABB bound) {
        // Every runner's entity hits go through here, so this check alone keeps a visuals-only
        // cast from touching entities.
        if (c.visualsOnly) return List.of(); // a visuals-only cast hits nothing
        return c.level.getEntitiesOfClass(LivingEntity.class, bound,
                t -> t != c.caster && t.isAlive() && !t.isSpectator() && !c.caster.isAlliedTo(t));
    }
}
