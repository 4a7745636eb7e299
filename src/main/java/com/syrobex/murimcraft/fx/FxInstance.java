package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The client's live binding of one {@link FxStyle} to its {@link FxPlay}: the laid-out layers and
 * their clocks, the carrier it follows, windup and release timing, the cut-and-fade close, and its
 * cull tier.
 */
public final class FxInstance {

    /** The most ticks the instance's start may lie past the tick it was created at. */
    public static final int MAX_LEAD = 10;

    /** Ticks a cut instance fades over before it expires. */
    public static final int CUT_FADE = 4;

    /** One laid-out layer: its name, authored style, lifecycle clock and whether it is a cue. */
    public record Layer(String name, FxStyle.Layer style, FxClock clock, boolean cue) {}

    private FxPlay play;
    private final FxStyle style;
    /** The technique behind this effect, or {@code null} for a free cast. */
    private final @Nullable Technique technique;
    private List<Layer> layers;
    private final long start;
    private int end;
    /** The inflation {@link #bounds} applies. */
    private final double reach;
    /** The active ticks the layer clocks span. */
    private final int activeTicks;

    /**
     * The carried payload's pose: where it is, its direction, size and tilt, where and when it was
     * first seen, and the age it was lost at (NaN while still carried).
     */
    public record Carrier(Vec3 at, @Nullable Vec3 dir, float half, float tilt, Vec3 from, float seen, float lost) {
        /** Ticks flown since the carrier was first seen, frozen once it is lost. */
        public float flown(float age) {
            return Math.max(0f, (Float.isNaN(lost) ? age : lost) - seen);
        }
    }

    private @Nullable Carrier carrier;

    public @Nullable Carrier carrier() {
        return carrier;
    }

    /** Marks the carrier lost at {@code age}; does nothing without a carrier or once it is already lost. */
    public void carrierLost(float age) {
        if (carrier == null || !Float.isNaN(carrier.lost())) return;
        // Park the carrier one last step along its travel.
        Vec3 end = carrier.at().add(carrierStep);
        carrier = new Carrier(end, carrier.dir(), carrier.half(), carrier.tilt(), carrier.from(), carrier.seen(), age);
    }

    /** The carrier's last displacement, applied when it is lost. */
    private Vec3 carrierStep = Vec3.ZERO;
    /** Extra delay for stroke and flying layers when the carrier first appears late. */
    private int strokeDelay;
    private final boolean own;
    private final long serial;

    public void carrierStep(Vec3 v) {
        carrierStep = v;
    }

    /**
     * Updates the carrier, keeping the previous direction when {@code dir} is {@code null}. A first
     * sighting at age 1 or later delays the stroke and flying layers to it.
     */
    public void carrier(Vec3 at, @Nullable Vec3 dir, float half, float tilt, float age) {
        boolean first = carrier == null;
        carrier = new Carrier(at, dir != null ? dir : carrier != null ? carrier.dir() : null, half, tilt,
                first ? at : carrier.from(), first ? age : carrier.seen(), Float.NaN);
        // A first sighting at age 1 or later delays stroke and flying layers by the floor of that
        // age. For example, age 3.7 gives a delay of 3. Later sightings never change the delay.
        if (first && age >= 1f) {
            strokeDelay = (int) Math.floor(age);
            build();
        }
    }

    private static boolean stroke(FxStyle.Layer l) {
        return switch (l.primitive()) {
            case RIBBON, TRAIL_RIBBON, PLANE_RIBBON, BLADE_ARC, SHEATH -> true;
            default -> false;
        };
    }

    private int releaseDelay;
    private boolean released;
    private int windup;
    private float releaseAge;

    public FxInstance(FxPlay play, FxStyle style, @Nullable Technique technique, int activeTicks, double reach,
            boolean own, long now, long serial) {
        this.play = play;
        this.style = style;
        this.technique = technique;
        this.activeTicks = activeTicks;
        // The start is capped at MAX_LEAD ticks past the creation tick, so a far-future startTick
        // cannot keep the instance idle for long. Ages count from this start, not from startTick.
        start = Math.min(play.startTick(), now + MAX_LEAD);
        this.reach = reach;
        // build() reads front, strokeDelay and the release fields. Field initializers have already
        // run by the time the constructor body runs, so front is NaN here and the play's reach is
        // used.
        build();
        this.own = own;
        this.serial = serial;
    }

    /** Lays out the layers and their clocks against the current pose, front, carrier and release state. */
    private void build() {
        float r = play.reach();
        float f = Float.isNaN(front) ? r : front;
        layers = style.drawOrder().stream()
                .map(e -> new Layer(e.getKey(), e.getValue(),
                        delayed(FxClock.of(e.getValue(), activeTicks)
                                .stretched(FxReach.extraHold(technique, r, f, e.getValue())), e.getValue()),
                        EffectsQuality.cue(style, e.getKey(), technique == null ? null : technique.archetype())))
                .toList();
        // With no layers, end is 0, so expired() is true at once.
        end = layers.stream().mapToInt(l -> l.clock().end()).max().orElse(0);
    }

    private FxClock delayed(FxClock c, FxStyle.Layer l) {
        int stroke = strokeDelay > 0 && (stroke(l) || FxReach.flies(l)) ? strokeDelay : 0;
        if (wave()) {
            // A wave waits for its release, or for the windup plus ten ticks before it.
            int at = Math.max(c.delay(), released ? releaseDelay : windup + 10) + stroke;
            return at != c.delay() ? new FxClock(at, c.in(), c.hold(), c.out()) : c;
        }
        // Non-wave layers move only for a released fan, and then by releaseDelay added to the
        // authored delay. Every other archetype keeps only the stroke delay.
        int d = (released && fan() ? releaseDelay : 0) + stroke;
        return d > 0 ? new FxClock(c.delay() + d, c.in(), c.hold(), c.out()) : c;
    }

    private boolean wave() {
        return technique != null && technique.archetype() == Technique.Archetype.WAVE;
    }

    private boolean fan() {
        return technique != null && technique.archetype() == Technique.Archetype.FAN;
    }

    /** Sets the windup length; an unreleased wave is laid out again. */
    public void windup(int ticks) {
        if (ticks == windup) return;
        windup = Math.max(0, ticks);
        // Once a wave is released its layout uses releaseDelay, so a windup change no longer needs
        // a rebuild.
        if (wave() && !released) build();
    }

    public int releaseDelay() {
        return !released && wave() ? windup + 10 : releaseDelay;
    }

    public float releaseAge() {
        return released && wave() ? releaseAge : releaseDelay();
    }

    /** Marks the technique released at {@code age}; only waves and fans released at age 1 or later keep a delay. */
    public void released(float age) {
        if (released || technique == null) return;
        // && binds tighter than ||, so a wave always rebuilds, while a fan rebuilds only when
        // released at age 1 or later.
        boolean rebuild = wave() || fan() && age >= 1f;
        released = true;
        // Releases before age 1 and non-wave, non-fan techniques store 0. The release still
        // latches, so a later call returns early.
        releaseDelay = (wave() || fan()) && age >= 1f ? (int) Math.floor(age) : 0;
        releaseAge = (wave() || fan()) && age >= 1f ? age : 0f;
        if (rebuild) build();
    }

    public FxPlay play() {
        return play;
    }

    /** Moves the instance's {@link FxPlay} to {@code origin}, keeping everything else. */
    public void moveTo(Vec3 origin) {
        play = new FxPlay(play.fx(), play.seed(), origin, play.direction(), play.caster(),
                play.tier(), play.startTick(), play.reach());
    }

    /** {@link #moveTo} plus a new aim direction; a set front is cleared and the layers laid out again. */
    public void aim(Vec3 origin, Vector3fc direction) {
        play = new FxPlay(play.fx(), play.seed(), origin, direction, play.caster(),
                play.tier(), play.startTick(), play.reach());
        if (!Float.isNaN(front)) {
            front = Float.NaN;
            build();
        }
    }

    /** Distance to the effect's front in blocks, or NaN to use the play's reach. */
    private float front = Float.NaN;

    public float front() {
        return front;
    }

    public void front(float blocks) {
        if (Float.compare(blocks, front) == 0) return;
        front = blocks;
        build();
    }

    public FxStyle style() {
        return style;
    }

    /** The technique behind this effect, else {@code null}. */
    public @Nullable Technique technique() {
        return technique;
    }

    public List<Layer> layers() {
        return layers;
    }

    public boolean own() {
        return own;
    }

    public long serial() {
        return serial;
    }

    /** The cull tier this instance draws at. */
    private FxLod lod = FxLod.L0;

    public FxLod lod() {
        return lod;
    }

    public void lod(FxLod lod) {
        this.lod = lod;
    }

    /** Age in ticks (fractional) at {@code gameTime}+{@code partialTick}. */
    public float age(long gameTime, float partialTick) {
        return (gameTime - start) + partialTick;
    }

    public int duration() {
        return end;
    }

    /** True once the instance has finished, or a cut has faded out, and can be removed. */
    public boolean expired(long gameTime) {
        if (gameTime - start >= end) return true;
        // The cut instance is removed CUT_FADE ticks after the cut age, matching the time cutAlpha
        // takes to reach 0.
        return !Float.isNaN(cutAt) && gameTime - start >= cutAt + CUT_FADE;
    }

    /** The age the instance was cut at, or NaN while running. */
    private float cutAt = Float.NaN;

    /** Cuts the instance at {@code gameTime}; an earlier cut wins. */
    public void cut(long gameTime) {
        // A cut before the start clamps to age 0.
        float at = Math.max(0f, gameTime - start);
        if (Float.isNaN(cutAt) || at < cutAt) cutAt = at;
    }

    /** The age to draw at: frozen at the cut once cut, otherwise {@code age}. */
    public float drawAge(float age) {
        return Float.isNaN(cutAt) ? age : Math.min(age, cutAt);
    }

    /** 1 before a cut, then falling to 0 over {@link #CUT_FADE} ticks. */
    public float cutAlpha(float age) {
        return Float.isNaN(cutAt) ? 1f : Math.clamp(1f - (age - cutAt) / CUT_FADE, 0f, 1f);
    }

    /** {@code phase} with its alpha scaled by {@code k} and its remaining fade shortened to match; unchanged for {@code k >= 1}. */
    public static FxClock.Phase collapse(FxClock.Phase phase, float k) {
        if (k >= 1f) return phase;
        return new FxClock.Phase(phase.alpha() * k, phase.grow(),
                1f - (1f - phase.fade()) * k, phase.local());
    }

    /** The path length (blocks) the effect sweeps along its direction, {@code 0} when the reach doesn't apply. */
    public double path() {
        return technique != null && FxReach.applies(technique, play.reach()) ? play.reach() : 0.0;
    }

    /** The far end of {@link #path}. */
    public Vec3 pathEnd() {
        Vector3fc d = play.direction();
        double len = path();
        return play.origin().add(d.x() * len, d.y() * len, d.z() * len);
    }

    /** Distance (blocks) from {@code at} to the effect's path segment, or to its origin without a path. */
    public double distanceTo(Vec3 at) {
        return Math.sqrt(distanceToSqr(at));
    }

    /** The squared {@link #distanceTo}. */
    public double distanceToSqr(Vec3 at) {
        double len = path();
        Vec3 o = play.origin();
        if (len <= 0.0) return at.distanceToSqr(o);
        Vector3fc d = play.direction();
        // The projection onto the direction is clamped to [0, len]. The direction from FxAim is
        // unit length, so t is in blocks, and points beyond either end measure to the nearest
        // endpoint.
        double t = Math.clamp((at.x - o.x) * d.x() + (at.y - o.y) * d.y() + (at.z - o.z) * d.z(), 0.0, len);
        double x = o.x + d.x() * t - at.x;
        double y = o.y + d.y() * t - at.y;
        double z = o.z + d.z() * t - at.z;
        return x * x + y * y + z * z;
    }

    /** The world-space box around the origin and path, inflated by {@code reach}. */
    public AABB bounds() {
        double len = path();
        if (len <= 0.0) return new AABB(play.origin(), play.origin()).inflate(reach);
        // Shapes that grow along the path get at least the path length plus two blocks of inflation.
        double grown = FxReach.shapeGrows(technique) ? len + 2.0 : 0.0;
        // Inflation is the larger of reach and the grown length, applied on all sides. For a path
        // of 10 with reach 3, a growing shape inflates by 12.
        return new AABB(play.origin(), pathEnd()).inflate(Math.max(reach, grown));
    }

    /** Quads this instance draws at {@code tier}, summed over its layers. */
    public int quads(FxLod tier) {
        return layers.stream().mapToInt(l -> tier.quads(l.style())).sum();
    }

    /** The quad count at every tier below {@link FxLod#CULLED}, with the natural tier and distance. */
    public FxLod.Demand demand(FxLod natural, double distance) {
        // The array has one slot per tier before CULLED, so this relies on CULLED being declared
        // after every drawn tier.
        int[] q = new int[FxLod.CULLED.ordinal()];
        for (FxLod l : FxLod.values())
            if (l != FxLod.CULLED) q[l.ordinal()] = quads(l);
        return new FxLod.Demand(natural, distance, q);
    }

    /**
     * Adds {@code fx} to {@code list}, evicting to stay under {@code cap}: the first foreign instance
     * goes first, then, for an own {@code fx}, the first in the list. A foreign {@code fx} is refused
     * when only own instances could make room.
     */
    public static boolean admit(List<FxInstance> list, FxInstance fx, int cap) {
        // The isEmpty guard stops the loop when cap is 0 or less, so fx is still added to an empty
        // list.
        while (!list.isEmpty() && list.size() >= cap) {
            // Foreign instances are evicted oldest-first in list order before any own one. A
            // foreign fx is refused instead of evicting own instances.
            FxInstance victim = list.stream().filter(i -> !i.own())
                    .findFirst().orElse(fx.own() ? list.getFirst() : null);
            if (victim == null) return false;
            list.remove(victim);
        }
        list.add(fx);
        return true;
    }
}
