/*
 * Turns one effect layer into mesh geometry and reports which atlas class it needs, or null when
 * nothing was built. emit reads the layer's primitive and hands the layer to one builder. Each
 * builder reads its tuning values through Layer.param with its own defaults, takes the visible
 * span from the clock phase's grow and fade, and adds ribbons or quads to the FxMesh. Seeded hash
 * noise keeps each particle's random traits the same from frame to frame. The projectile builders
 * share static state: one volume uniform, one flight, the current hits, the trail and line helpers
 * and the scratch vectors. Calls must therefore not overlap, and each projectile call reloads the
 * uniform before adding to it. trailLinks is written by projectileTrail and read and reset by
 * takeLinks.
 */
package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.client.fx.ParticleGate;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.fx.EffectsQuality;
import com.syrobex.murimcraft.fx.FxClock;
import com.syrobex.murimcraft.fx.FxLod;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Shape recipes. Each primitive turns a path, a style layer and a clock phase into mesh geometry
 * and reports which atlas class it wants.
 */
final class FxPrimitives {
    /**
     * Only static builders live here, so no instance is ever made.
     */
    private FxPrimitives() {
    }

    /**
     * Everything one builder call needs: the path to follow, the style layer, the clock phase, the
     * age, the detail level, the camera's right and up vectors for camera-facing quads, and the
     * cue flag that the quality scaling receives.
     */
    record Layer(
            FxPath path,
            FxStyle.Layer style,
            FxClock.Phase phase,
            float age,
            FxLod lod,
            Vector3f camRight,
            Vector3f camUp,
            String name,
            boolean cue
    ) {
        /**
         * Every tuning value is read through this lookup, so a key that is absent from the style
         * quietly takes the default each builder passes in.
         */
        float param(String key, float fallback) {
            return style.params().getOrDefault(key, fallback);
        }
    }

    /** Returns the atlas class the emitted geometry wants, or null when nothing was built. */
    static @Nullable FxKind emit(FxMesh mesh, Layer l) {
        // Buff layers build no geometry.
        if (l.param("buff", 0f) > 0f) {
            // A null result tells the caller that this layer built nothing.
            return null;
        }
        // A switch expression over the primitive enum with no default has to cover every constant,
        // so a new primitive will not compile until it gets a case here.
        return switch (l.style().primitive()) {
            // The three ribbon primitives share one flat-blade builder.
            case RIBBON, TRAIL_RIBBON, PLANE_RIBBON -> blade(mesh, l);
            case BLADE_ARC -> bladeArc(mesh, l);
            case SHEATH -> sheath(mesh, l);
            case LINE_DECAL -> line(mesh, l);
            case GROUND_WAVE -> groundWave(mesh, l);
            case FAN_STREAKS -> streaks(mesh, l);
            case BILLBOARD -> petals(mesh, l);
            case LIGHTNING -> lightning(mesh, l);
            // Haze, flash and disc primitives all become a single quad; plane itself separates the
            // disc case from the others.
            case HAZE_PLANE, FLASH_PLANE, DISC -> plane(mesh, l);
            case RING -> ring(mesh, l);
            case SHELL -> shell(mesh, l);
            case PALM -> palm(mesh, l);
            case SPIRAL -> spiral(mesh, l);
            case SIGIL -> sigil(mesh, l);
            // Shade adds no mesh geometry, so it is the only builder that is not given the mesh.
            case SHADE -> shade(l);
            case DRAIN_ORB -> drainOrb(mesh, l);
            case DRAIN_STREAM -> drainStream(mesh, l);
            case PROJECTILE -> projectile(mesh, l);
            case PROJECTILE_TRAIL -> projectileTrail(mesh, l);
            case PLUM -> FxPlum.emit(mesh, l);
        };
    }

    /** Seeded hash noise in [0, 1), keyed by index and channel. */
    static float rand(long seed, int i, int channel) {
        // Mixes the seed with an index-and-channel key using the SplitMix64 increment and
        // finalizer constants. The +1 keeps index 0 on channel 0 from reducing the key to the bare
        // seed.
        long z = seed + 0x9E3779B97F4A7C15L * (i * 31L + channel + 1);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 24 bits of the mixed value are divided by 2^24, so every result is an exact
        // float in [0, 1). The largest, 16777215, maps to just under 1.
        return (z >>> 40) / 16777216f;
    }

    /** Smooth 1-D value noise. */
    private static float fx(long seed, float x) {
        // Value noise on integer lattice points. The fraction is eased with the smoothstep curve
        // and then lerped between two neighbouring seeded values on channel 40. For x = 2.5 the
        // fraction 0.5 eases to 0.5, which gives the midpoint of the values at 2 and 3. Adjacent
        // cells share a lattice value, so the curve has no breaks.
        int i = Mth.floor(x);
        float f = x - i;
        f = f * f * (3f - 2f * f);
        return Mth.lerp(f, rand(seed, i, 40), rand(seed, i + 1, 40));
    }

    private static boolean cue(Layer l) {
        return l.cue();
    }

    private static int segments(Layer l) {
        // 64 segments scaled by the detail level, with a floor of 8, then scaled again by the
        // quality tier. A detail factor of 0.5 gives 32 segments; a factor of 0.1 gives 6, which
        // the floor raises to 8.
        int full = Math.max(8, Math.round(64f * l.lod().segments()));
        return EffectsQuality.current().scaleSegments(full, cue(l));
    }

    private static int particles(Layer l, int full) {
        boolean cue = cue(l);
        // Particle counts are scaled twice, first by the quality tier and then by the particle
        // gate. Both are told whether the layer is a cue.
        int scaled = EffectsQuality.current().scaleCount(full, cue);
        return ParticleGate.mesh(scaled, cue);
    }

    /**
     * Taper.tail() narrows the s = 0 end, easing out over the first 0.6 of the span, and
     * Taper.head() narrows the s = 1 end over the last 0.25. Between those zones the factor is 1.
     * With tail = 1 and head = 0 the width is 0 at s = 0 and full from s = 0.6 onward.
     */
    private static float taper(FxStyle.Taper t, float s) {
        float head = 1f - t.tail() * (1f - FxMesh.smoothstep(0f, 0.6f, s));
        float root = 1f - t.head() * (1f - FxMesh.smoothstep(0f, 0.25f, 1f - s));
        return head * root;
    }

    /**
     * Blends a flat width of 1 with a sine bulge raised to 0.7. With belly 0.6, the ends sit at
     * 0.4 and the middle (s = 0.5) at 1.0. The ends reach zero only when belly is 1.
     */
    private static float belly(float belly, float s) {
        return (1f - belly) + belly * (float) Math.pow(Mth.sin(Mth.PI * s), 0.7);
    }

    /** Widens a primitive when the layer is drawn with an outline. */
    static float inkScale(FxStyle.Layer style) {
        // An outlined layer gets about 1.43 times the width, which leaves room for the ink stroke
        // around it.
        return style.outline().isPresent() ? 10f / 7f : 1f;
    }

    private static float bladeWidth(Layer l) {
        // The default half-width depends on the archetype: WAVE 0.16, COUNTER 0.12, and 0.22 for
        // all others. A "width" param replaces all three.
        float fallback = l.path().archetype == Technique.Archetype.WAVE ? 0.16f
                : l.path().archetype == Technique.Archetype.COUNTER ? 0.12f : 0.22f;
        return l.param("width", fallback);
    }

    /** Flat ribbon blade along the path, with optional cross smear and peeling threads. */
    private static FxKind blade(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        // The visible span runs from tail to head along the path. Both grow with the phase, so the
        // blade first extends and is then eaten from behind.
        float head = ph.grow();
        // Scaling fade by 0.95 stops the tail at 0.95 of the path.
        float tail = ph.fade() * 0.95f;
        float age = l.age();
        float hw = bladeWidth(l) * inkScale(l.style());
        FxStyle.Taper tp = l.style().taper();
        int seg = segments(l);
        // COUNTER blades default to no belly, keeping their width even along the whole length.
        float belly = l.param("belly", p.archetype == Technique.Archetype.COUNTER ? 0f : 0.6f);

        // Only WAVE layers with a positive "cross" param sweep the cross blade; every other layer
        // draws the regular blade.
        boolean cross = p.archetype == Technique.Archetype.WAVE && l.param("cross", 0f) > 0f;
        // Time-lagged copies of the cross sweep, fainter and narrower the further back they are.
        int smear = cross && l.phase().fade() < 0.05f && EffectsQuality.current().smear()
                ? Math.round(l.param("smear", 0f)) : 0;
        // Copies are emitted from the oldest (largest i) to the newest. With smear = 2, copy 2
        // samples age - 0.3 at alpha weight 0.2, width 0.8 and last argument 0.7; copy 1 samples
        // age - 0.15 at weight 0.4 and width 0.9.
        for (int i = smear; i >= 1; i--) {
            float back = age - 0.15f * i;
            float k = 0.6f * (1f - i / (smear + 1f));
            float wide = 1f - 0.1f * i;
            // Skips a copy whose lagged age would fall before the effect started.
            if (back < 0f) {
                continue;
            }
            mesh.ribbon((s, o) -> p.crossBlade(s, back, o), tail, head, seg,
                    s -> wide * hw * taper(tp, s) * belly(belly, s),
                    s -> k * (0.55f + 0.45f * s), 0f, 1f - 0.15f * i, null);
        }

        // The cross sweep replaces the regular blade and returns before any threads are added.
        if (cross) {
            mesh.ribbon((s, o) -> p.crossBlade(s, age, o), tail, head, seg,
                    s -> hw * taper(tp, s) * belly(belly, s),
                    s -> 0.55f + 0.45f * s, 0f, 1f, null);
            return FxKind.RIBBON;
        }

        // The main blade; alpha rises from 0.55 at the tail end to 1 at the head end.
        mesh.ribbon((s, o) -> p.blade(s, age, o), tail, head, seg,
                s -> hw * taper(tp, s) * belly(belly, s),
                s -> 0.55f + 0.45f * s, 0f, 1f, null);

        // Thin offset ribbons peeling away from the blade.
        int threads = EffectsQuality.current().extraStrands()
                ? EffectsQuality.current().scaleCount(Math.round(l.param("threads", 0f)), cue(l)) : 0;
        // The peel distance ramps from 0.35 to 1.45 over the first 8 units of local phase time and
        // then holds.
        float peel = 0.35f + 1.1f * Math.min(1f, ph.local() / 8f);
        for (int i = 0; i < threads; i++) {
            // Each thread gets a seeded angle. Its offset direction mixes right and up by that
            // angle, plus half of the up weight along forward.
            float k = Mth.TWO_PI * rand(p.seed, i, 1);
            // Amplitude is 0.1 to 0.24 times peel, raised further on paths longer than 6.
            float amp = (0.1f + 0.14f * rand(p.seed, i, 2)) * peel
                    * Math.max(1f, p.length() / 6f);
            // A thread's head trails the blade's head by 0.05 to 0.17 of the path.
            float lag = 0.05f + 0.12f * rand(p.seed, i, 3);
            Vector3f off = new Vector3f(p.right).mul(Mth.cos(k));
            off.fma(Mth.sin(k), p.up);
            off.fma(Mth.sin(k) * 0.5f, p.fwd);
            float w = hw * (0.22f + 0.12f * rand(p.seed, i, 4));
            // The offset is scaled by sin(πs)(0.4 + s), which is zero at both ends, so a thread
            // leaves and rejoins the blade. The thread's head is clamped to at least the tail so
            // its span never inverts. It uses half the segments.
            mesh.ribbon((s, o) -> p.blade(s, age, o).fma(
                            amp * Mth.sin(Mth.PI * s) * (0.4f + s), off),
                    tail, Math.max(tail, head - lag), seg / 2,
                    s -> w * taper(tp, s) * belly(belly, s),
                    s -> 0.8f * s + 0.2f, (i + 1f) / (threads + 1f), 0.9f, null);
        }
        return FxKind.RIBBON;
    }

    /** {@code blade} built as a solid swept volume through {@link BladeArc}. */
    private static FxKind bladeArc(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        float head = ph.grow();
        float tail = ph.fade() * 0.95f;
        float age = l.age();
        // Nothing to sweep while the visible span is empty.
        if (head - tail < 0.0001f) {
            return FxKind.BLADE;
        }
        // Unlike the flat blade, the half-width here is not multiplied by inkScale; the outline is
        // handled by the sweep's ink arguments instead.
        float hw = bladeWidth(l);
        // Thickness defaults to 0.55 of the half-width before BladeArc.thickness adjusts it.
        float ht = BladeArc.thickness(hw, l.param("thickness", hw * 0.55f));
        FxStyle.Taper tp = l.style().taper();
        float belly = l.param("belly", p.archetype == Technique.Archetype.COUNTER ? 0f : 0.6f);
        // The segment count follows only the detail level: 28 times its factor, with a floor of
        // 10. The quality tier does not scale it.
        int seg = Math.max(10, Math.round(28f * l.lod().segments()));
        int sides = BladeArc.sides(l.param("sides", 6f));
        // Maps the style's core width, clamped to [0, 1], onto 0.42 to 0.72; a core width of 0.5
        // gives 0.57.
        float core = Mth.lerp(Math.clamp(l.style().coreWidth(), 0f, 1f), 0.42f, 0.72f);
        // The outline pass widens the volume along with the stroke.
        boolean ink = l.style().outline().isPresent();
        // An outline of width 1 gives a factor of 1.12.
        float inkScale = ink ? 1.08f + 0.04f * l.style().outline().get().width() : 1f;
        // These three profiles are shared by the smear copies and the main sweep; the copies scale
        // them further.
        FxMesh.Profile width = s -> hw * taper(tp, s) * belly(belly, s);
        FxMesh.Profile thick = s -> ht * taper(tp, s) * belly(belly, s);
        FxMesh.Profile alpha = s -> 0.82f + 0.18f * s;

        boolean cross = p.archetype == Technique.Archetype.WAVE && l.param("cross", 0f) > 0f;
        // Smear copies are taken only while fade is under 0.05, before the tail starts eating the
        // blade.
        int smear = cross && l.phase().fade() < 0.05f ? Math.round(l.param("smear", 0f)) : 0;
        for (int i = smear; i >= 1; i--) {
            float back = age - 0.15f * i;
            if (back < 0f) {
                continue;
            }
            // The same falloff as the flat blade: older copies are fainter and narrower.
            float fade = 0.6f * (1f - i / (smear + 1f));
            float wide = 1f - 0.1f * i;
            FxMesh.Curve past = (s, o) -> p.crossBlade(s, back, o);
            BladeArc.sweep(mesh::bladeCorner, past, tail, head, seg, sides,
                    s -> wide * width.at(s), s -> wide * thick.at(s),
                    s -> fade * alpha.at(s), core, false, 1f);
        }

        // The main sweep follows the cross curve when cross is set and the regular blade
        // otherwise.
        FxMesh.Curve curve = cross
                ? (s, o) -> p.crossBlade(s, age, o)
                : (s, o) -> p.blade(s, age, o);
        // Only the main sweep gets the ink flag and scale; smear copies and threads pass false and
        // 1.
        BladeArc.sweep(mesh::bladeCorner, curve, tail, head, seg, sides,
                width, thick, alpha, core, ink, inkScale);
        // Cross sweeps return here without threads.
        if (cross) {
            return FxKind.BLADE;
        }

        // Peeling threads, swept as thin four-sided volumes.
        int threads = Math.round(l.param("threads", 0f));
        float peel = 0.35f + 1.1f * Math.min(1f, ph.local() / 8f);
        for (int i = 0; i < threads; i++) {
            float k = Mth.TWO_PI * rand(p.seed, i, 1);
            float amp = (0.1f + 0.14f * rand(p.seed, i, 2)) * peel
                    * Math.max(1f, p.length() / 6f);
            float lag = 0.05f + 0.12f * rand(p.seed, i, 3);
            Vector3f off = new Vector3f(p.right).mul(Mth.cos(k));
            off.fma(Mth.sin(k), p.up);
            off.fma(Mth.sin(k) * 0.5f, p.fwd);
            float w = hw * (0.22f + 0.12f * rand(p.seed, i, 4));
            // Clamped to the tail so a long lag cannot invert the thread's span.
            float threadHead = Math.max(tail, head - lag);
            // Threads use four sides, at least 4 segments, a core of 0.5, and thickness derived
            // from their own width.
            BladeArc.sweep(mesh::bladeCorner,
                    (s, o) -> p.blade(s, age, o).fma(
                            amp * Mth.sin(Mth.PI * s) * (0.4f + s), off),
                    tail, threadHead, Math.max(4, seg / 2), 4,
                    s -> w * taper(tp, s) * belly(belly, s),
                    s -> BladeArc.thickness(w, w * 0.55f) * taper(tp, s) * belly(belly, s),
                    alpha, 0.5f, false, 1f);
        }
        return FxKind.BLADE;
    }

    /** A wide wind sheath along the blade path. */
    private static FxKind sheath(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // WAVE layers with a positive "wake" param draw the upright wake sheet instead of the
        // sheath.
        if (p.archetype == Technique.Archetype.WAVE && l.param("wake", 0f) > 0f) {
            return wake(mesh, l);
        }
        FxClock.Phase ph = l.phase();
        float head = ph.grow();
        // The tail stays at 0 until fade passes about 0.056 and then trails the fade at 0.9 of its
        // rate.
        float tail = Math.max(0f, ph.fade() * 0.9f - 0.05f);
        float age = l.age();
        // Default half-width is 0.85 for WAVE and 0.7 otherwise, widened for outlined layers.
        float hw = l.param("width", p.archetype == Technique.Archetype.WAVE ? 0.85f : 0.7f)
                * inkScale(l.style());
        FxStyle.Taper tp = l.style().taper();
        int seg = segments(l);
        // The sheath tapers but has no belly, unlike the blade.
        FxMesh.Profile width = s -> hw * taper(tp, s);
        // Fades both ends to zero.
        FxMesh.Profile ends = s -> FxMesh.smoothstep(0f, 0.18f, s)
                * FxMesh.smoothstep(0f, 0.18f, 1f - s);
        // The first sheet follows the blade curve at 0.95 of the end fade.
        mesh.ribbon((s, o) -> p.blade(s, age, o), tail, head, seg,
                width, s -> 0.95f * ends.at(s), 0.1f, 1f, null);
        // A wider, fainter sheet behind the first one, skipped on cheap tiers.
        if (!EffectsQuality.current().cheapShapes()) {
            // The back sheet sits 0.45 of the half-width behind the blade plus 0.08 per unit of
            // age, so it drifts back over time. With hw 0.7 at age 10 it sits 1.115 behind.
            float back = 0.45f * hw + 0.08f * age;
            // Moved backward along forward, with half the segments, 1.5 times the width and half
            // the alpha.
            mesh.ribbon((s, o) -> p.blade(s, age, o).fma(-back, p.fwd), tail, head, seg / 2,
                    s -> 1.5f * hw * taper(tp, s), s -> 0.5f * ends.at(s), 0.6f, 0.8f, null);
        }
        return FxKind.WIND;
    }

    /** The WAVE wake: a vertical sheet from where the wake starts up to the travelling front. */
    private static FxKind wake(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        float age = l.age();
        // The sheet starts where the wake begins at this age and reaches the travelled front,
        // which is kept at least 0.6 long.
        float from = p.wakeStart(age);
        float front = Math.max(p.travel(age) - from, 0.6f);
        // Height follows the path's rise, scaled by the wake param.
        float h = p.rise(age) * l.param("wake", 1f);
        float tail = l.phase().fade() * 0.9f;
        // Head is held at or past the tail, so the span never inverts.
        float head = Math.max(tail, l.phase().grow());
        // Base point on the origin line, moved to the wake start.
        Vector3f o = new Vector3f(p.origin).fma(from, p.fwd);
        // The centre line sits at 0.42 of the height. Width is 0.5h times 0.6 to 1.0, so the sheet
        // spans about 0.3h to 0.8h at the front. Alpha fades in over the first 0.2 and is cut
        // sharply over the last 0.04 at the front. The direction callback supplies p.up for every
        // sample.
        mesh.ribbon((s, out) -> out.set(o).fma(s * front, p.fwd).fma(0.42f * h, p.up), tail, head,
                segments(l), s -> 0.5f * h * (0.6f + 0.4f * FxMesh.smoothstep(0f, 0.4f, s)),
                s -> FxMesh.smoothstep(0f, 0.2f, s) * FxMesh.smoothstep(0f, 0.04f, 1f - s),
                0.3f, 1f, (s, out) -> out.set(p.up));
        return FxKind.WIND;
    }

    /** An upright quad at the origin, turned toward the camera around the vertical axis. */
    private static FxKind shell(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // Width grows from 0.8 to 1.0 of the param as the phase grows; height stays fixed.
        float w = l.param("width", 1.8f) * (0.8f + 0.2f * l.phase().grow());
        float h = l.param("height", 2.8f);
        // Only the horizontal part of the camera's right is kept, so the quad stays upright while
        // turning toward the viewer.
        Vector3f du = new Vector3f(l.camRight().x, 0f, l.camRight().z);
        // When the camera looks almost straight up or down that part nearly vanishes, so the
        // path's right is used instead.
        if (du.lengthSquared() < 1e-4f) {
            du.set(p.right);
        }
        // Scales the side vector to length w.
        du.normalize(w);
        // The corner sits half a width to the left of the origin and 0.15 below it, so the quad is
        // centred on the origin.
        Vector3f c = new Vector3f(p.origin).fma(-0.5f, du).add(0f, -0.15f, 0f);
        mesh.quad(c, du, new Vector3f(0f, h, 0f), 0, 1f, 1f, 0f);
        return FxKind.SHELL;
    }

    /** Builds no geometry; requests a screen vignette around the path centre instead. */
    private static @Nullable FxKind shade(Layer l) {
        // The first palette colour's alpha scales the shade strength.
        int argb = l.style().palette().getFirst();
        // The top byte of the first palette colour, divided by 255, sets the strength; 0x80 gives
        // about 0.5 before the phase alpha and shadeScale multiply it.
        float s = ((argb >>> 24) / 255f) * l.phase().alpha() * FxRenderer.shadeScale;
        // A zero or negative strength requests nothing.
        if (s <= 0f) {
            return null;
        }
        Vector3f c = new Vector3f();
        l.path().centre(l.age(), c);
        // The vignette is requested at the path centre for this age, with a default radius of 6.
        // The method returns null either way because no mesh was built.
        FxVignette.request(c, l.param("radius", 6f), s);
        return null;
    }

    /** A thin line laid flat on the ground along the path. */
    private static FxKind line(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // WAVE uses the path's minor dimension as the line length; all other archetypes use the
        // full path length.
        float len = p.archetype == Technique.Archetype.WAVE ? p.minor : p.length();
        float hw = l.param("width", 0.05f) * inkScale(l.style());
        // Lifted 0.03 above the origin so the decal sits just above the ground.
        Vector3f start = new Vector3f(p.origin).add(0f, 0.03f, 0f);
        FxClock.Phase ph = l.phase();
        float head = ph.grow();
        float tail = ph.fade();
        // A fixed 8 segments, constant width and alpha. The direction callback gives p.right for
        // every sample.
        mesh.ribbon((s, o) -> o.set(start).fma(s * len, p.fwd),
                tail, head, 8, s -> hw, s -> 1f, 0f, 1f,
                (s, o) -> o.set(p.right));
        return FxKind.DECAL;
    }

    /** WAVE: a rising sheet along the travelled span. Otherwise: an expanding ground arc. */
    private static FxKind groundWave(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        if (p.archetype == Technique.Archetype.WAVE) {
            float from = p.wakeStart(l.age());
            float front = p.travel(l.age()) - from;
            // In the WAVE branch the sheet widens over the first 10 units of local time, from 0.5
            // to 1.7 times the width param.
            float grow = Math.min(1f, Math.max(0f, ph.local()) / 10f);
            float hw = l.param("width", 0.6f) * (0.5f + 1.2f * grow);
            Vector3f start = new Vector3f(p.origin).fma(from, p.fwd);
            // The sheet rises along its length. Alpha is sin(π·min(1, 1.15s)), so it peaks near s
            // = 0.43 and reaches zero at s ≈ 0.87; the last 13% toward the front is transparent.
            // The direction callback supplies p.up.
            mesh.ribbon((s, o) -> o.set(start)
                            .fma(s * front, p.fwd)
                            .fma(0.85f * hw * (0.4f + 0.6f * s), p.up),
                    0f, 1f, 12, s -> hw * (0.4f + 0.6f * s),
                    s -> Mth.sin(Mth.PI * Math.min(1f, s * 1.15f)), 0.3f, 1f,
                    (s, o) -> o.set(p.up));
            return FxKind.GROUND;
        }
        // The arc grows outward once over the hold and out phases.
        float life = Math.min(1f, ph.local()
                / Math.max(1f, l.style().lifetime().hold() + l.style().lifetime().out()));
        // Ease-out growth of up to 2.6 beyond the base radius. Life 0.5 gives 1 - 0.25 = 0.75, and
        // 0.6 + 1.95 = 2.55.
        float r = l.param("radius", 0.6f) + (1f - (1f - life) * (1f - life)) * 2.6f;
        // The band widens from 0.3 to 0.8 as it spreads.
        float hw = 0.3f + 0.5f * life;
        // Half-angle of the arc in radians.
        float span = p.archetype == Technique.Archetype.COUNTER ? 1.6f : 1.25f;
        Vector3f g = new Vector3f();
        p.ground(l.age(), g);
        // The circle's centre sits 0.6r behind the ground point, so the front of the arc lies 0.4r
        // ahead of it.
        Vector3f c = new Vector3f(g).fma(-0.6f * r, p.fwd);
        mesh.ribbon((s, o) -> {
                    // phi sweeps from -span to +span as s goes from 0 to 1.
                    float phi = span * (2f * s - 1f);
                    o.set(c)
                            .fma(r * Mth.cos(phi), p.fwd)
                            .fma(r * Mth.sin(phi), p.right);
                }, 0f, 1f, segments(l) / 2, s -> hw, s -> 0.9f * Mth.sin(Mth.PI * s), 0.3f, 1f,
                (s, o) -> {
                    float phi = span * (2f * s - 1f);
                    o.set(p.fwd).mul(Mth.cos(phi)).fma(Mth.sin(phi), p.right);
                });
        return FxKind.GROUND;
    }

    /**
     * A fan of streaks from a single apex. STRIKE and WAVE use speed lines instead; COUNTER
     * raises the fan from the ground.
     */
    private static FxKind streaks(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // Straight-moving archetypes get speed lines along the blade instead of a fan.
        if (p.archetype == Technique.Archetype.STRIKE || p.archetype == Technique.Archetype.WAVE) {
            return speedLines(mesh, l);
        }
        boolean wall = p.archetype == Technique.Archetype.COUNTER;
        // Detail levels below L0 halve the count before quality scaling.
        int count = particles(l, Math.round(l.param("count", 40f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)));
        float spread = (float) Math.toRadians(l.param("spread_deg", 110f));
        // reseed_every re-rolls the fan every that many ticks by folding the epoch into the seed.
        int reseed = Math.max(1, Math.round(l.param("reseed_every", 0f)));
        long epoch = l.param("reseed_every", 0f) > 0f ? (long) (l.age() / reseed) : 0L;
        long seed = p.seed * 31L + epoch;

        Vector3f apex = new Vector3f();
        if (wall) {
            p.ground(l.age(), apex);
        } else {
            // Non-wall fans start 1.1 above the origin and open along forward. Walls start at the
            // ground point and open upward.
            apex.set(p.origin).fma(1.1f, p.up);
        }
        Vector3f axis = wall ? p.up : p.fwd;
        Vector3f side = p.right;
        // Non-wall fans reach at least 3.
        float reach = wall ? p.minor : Math.max(p.minor, 3f);
        float hw = l.param("width", 0.035f) * inkScale(l.style());

        float grow = l.phase().grow();
        float fade = l.phase().fade();
        FxStyle.Taper tp = l.style().taper();

        for (int i = 0; i < count; i++) {
            // Each streak's angle is spread evenly at random within ±spread/2 of the axis.
            float ang = spread * (rand(seed, i, 0) - 0.5f);
            // Length is 0.45 to 1.0 of the reach.
            float len = reach * (0.45f + 0.55f * rand(seed, i, 1));
            // Each streak grows out from a seeded start and is cut away from the back as it fades.
            float from = 0.25f * rand(seed, i, 2);
            // With from = 0.2 and grow = 0.5, the streak extends to 0.6; with fade = 0.5, its back
            // is cut to 0.4.
            float to = from + (1f - from) * grow;
            float cut = from + (to - from) * fade;
            Vector3f dir = new Vector3f(axis).mul(Mth.cos(ang));
            dir.fma(Mth.sin(ang), side);
            if (wall) {
                // Walls lean each streak forward or back by up to ±0.075.
                dir.fma((0.15f * (rand(seed, i, 3) - 0.5f)), p.fwd);
            }
            float w = hw * (0.6f + 0.8f * rand(seed, i, 4));
            // Straight streaks need only 2 segments.
            mesh.ribbon((s, o) -> o.set(apex).fma(s * len, dir),
                    cut, to, 2, s -> w * taper(tp, s), s -> 1f,
                    rand(seed, i, 5), 0.7f + 0.3f * rand(seed, i, 6), null);
        }
        return FxKind.STREAK;
    }

    /** Short strokes around the blade path, drifting outward over time. */
    private static FxKind speedLines(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        int count = particles(l, Math.round(l.param("count", 24f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)));
        float spread = l.param("spread", 0.8f);
        float hw = l.param("width", 0.025f) * inkScale(l.style());
        float age = l.age();
        FxClock.Phase ph = l.phase();
        float head = ph.grow();
        float tail = ph.fade();
        float t = Math.max(0f, ph.local());

        for (int i = 0; i < count; i++) {
            float k = Mth.TWO_PI * rand(p.seed, i, 20);
            // The ring radius around the blade grows by 6% of the base per unit of local time, so
            // the lines drift outward.
            float r = spread * (0.25f + 0.75f * rand(p.seed, i, 21)) * (0.7f + 0.06f * t);
            Vector3f off = new Vector3f(p.right).mul(Mth.cos(k) * r);
            off.fma(Mth.sin(k) * r, p.fwd);
            off.fma(0.3f * Mth.sin(k * 2f) * r, p.up);
            float len = 0.2f + 0.45f * rand(p.seed, i, 22);
            // Each line's window along the path moves forward by 0.04 per unit of local time.
            float from = rand(p.seed, i, 23) * (1f - len) + 0.04f * t;
            // Each line is drawn only where its own window overlaps the visible span.
            float s0 = Math.max(from, tail);
            float s1 = Math.min(from + len, head);
            // Lines whose window lies entirely outside the visible span are skipped.
            if (s1 <= s0) {
                continue;
            }
            float w = hw * (0.5f + rand(p.seed, i, 24));
            // Width follows a sine over the line's own window and is clamped so it stays zero
            // outside it. Each line has 6 segments.
            mesh.ribbon((s, o) -> p.blade(s, age, o).add(off),
                    s0, s1, 6,
                    s -> w * Mth.sin(Mth.PI * Math.clamp((s - from) / len, 0f, 1f)),
                    s -> 1f, rand(p.seed, i, 25), 0.6f + 0.4f * rand(p.seed, i, 26), null);
        }
        return FxKind.STREAK;
    }

    /**
     * Camera-facing petals born along the blade path at staggered times, drifting and falling.
     * Delegates to {@link #debris} or {@link #inflow} when those params are set.
     */
    private static FxKind petals(FxMesh mesh, Layer l) {
        // Debris is checked before inflow, so a layer with both params draws only debris.
        if (l.param("debris", 0f) > 0f) {
            return debris(mesh, l);
        }
        if (l.param("inflow", 0f) > 0f) {
            return inflow(mesh, l);
        }
        FxPath p = l.path();
        int count = particles(l, Math.round(l.param("count", 12f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)));
        float size = l.param("size", 0.16f);
        float drift = l.param("drift", 1f);
        float blossom = l.param("blossom", 0f);
        float specks = l.param("specks", 0f);
        // Negative local time is treated as 0, so no petal appears before its birth.
        float t = Math.max(0f, l.phase().local());
        // Scratch vectors reused for every petal.
        Vector3f at = new Vector3f();
        Vector3f du = new Vector3f();
        Vector3f dv = new Vector3f();
        for (int i = 0; i < count; i++) {
            // Each petal picks a seeded spot along the path and a birth time between 0 and 3.
            float s = rand(p.seed, i, 10);
            float born = 3f * rand(p.seed, i, 11);
            float life = t - born;
            if (life < 0f) {
                continue;
            }
            // The start point is sampled at the birth time, so a petal keeps the blade position
            // where it was born.
            p.blade(s, born, at);
            float side = rand(p.seed, i, 12) * 2f - 1f;
            // Drift moves the petal forward and sideways linearly with its life. The up term adds
            // -0.0025·life² as gravity; at life 20 that term is -1.0.
            at.fma(drift * (0.05f + 0.06f * rand(p.seed, i, 13)) * life, p.fwd);
            at.fma(drift * 0.07f * side * life, p.right);
            at.fma(drift * (0.04f * rand(p.seed, i, 14) * life - 0.0025f * life * life), p.up);
            // Channel 18 also picks the shape below, so the specks that shrink to 0.35 are exactly
            // the petals drawn in the speck variant.
            float sz = size * (0.6f + 0.8f * rand(p.seed, i, 15))
                    * (rand(p.seed, i, 18) < specks ? 0.35f : 1f);
            // Each petal spins slowly over its life, turning one way or the other with its side.
            float rot = Mth.TWO_PI * rand(p.seed, i, 16) + 0.25f * life * side;
            // du and dv are the camera's right and up rotated by the same angle, so the quad stays
            // square and faces the camera.
            du.set(l.camRight());
            du.mul(Mth.cos(rot) * sz).fma(Mth.sin(rot) * sz, l.camUp());
            dv.set(l.camUp());
            dv.mul(Mth.cos(rot) * sz).fma(-Mth.sin(rot) * sz, l.camRight());
            // Moves from the centre to the quad's corner.
            at.fma(-0.5f, du).fma(-0.5f, dv);
            // Shape variant: speck, blossom or plain petal.
            float shape = rand(p.seed, i, 18);
            // Alpha ramps in over 2 units of life. The last value is 1 for specks, 0.5 for
            // blossoms and 0 for plain petals.
            mesh.quad(at, du, dv, rand(p.seed, i, 17), 1f, Math.min(1f, life / 2f),
                    shape < specks ? 1f : shape < specks + blossom ? 0.5f : 0f);
        }
        return FxKind.PETAL;
    }

    /**
     * Particles that spiral inward from a wide ring toward the feet, each on a repeating cycle
     * that is re-seeded every round.
     */
    private static FxKind inflow(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        int count = particles(l, Math.round(l.param("count", 40f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)));
        float out = l.param("inflow", 6f);
        float height = l.param("height", 2.5f);
        // The cycle length is at least 4.
        float travel = Math.max(4f, l.param("travel", 40f));
        float size = l.param("size", 0.14f);
        float swirl = l.param("swirl", 0.35f);
        float lift = l.param("lift", 1.1f);
        float specks = l.param("specks", 0f);
        float blossom = l.param("blossom", 0f);
        float t = Math.max(0f, l.phase().local());
        // Scratch vectors reused for every particle.
        Vector3f at = new Vector3f();
        Vector3f du = new Vector3f();
        Vector3f dv = new Vector3f();
        for (int i = 0; i < count; i++) {
            // A seeded start offset between 0 and one cycle staggers the particles so they do not
            // all begin together.
            float phase = rand(p.seed, i, 40) * travel;
            float local = t - phase;
            if (local < 0f) {
                continue;
            }
            // s is the position within the current cycle, from 0 to 1; round counts finished
            // cycles.
            float cycle = local / travel;
            int round = (int) cycle;
            float s = cycle - round;
            // Every new cycle rolls a fresh seed for this particle.
            long seed = p.seed + round * 7919L;
            // k is the share of the cycle still left.
            float k = 1f - s;
            float ang = Mth.TWO_PI * rand(seed, i, 41) + Mth.TWO_PI * swirl * s;
            // The smoothstep of k carries the radius from out times 0.7 to 1.0 at the start of a
            // cycle down to the 0.25 minimum at its end.
            float r = out * (0.7f + 0.3f * rand(seed, i, 42)) * k * k * (3f - 2f * k) + 0.25f;
            // Height moves from a seeded point below "height" to "lift" as the particle arrives.
            float y = lift + (height * rand(seed, i, 43) - lift) * k;
            // Placed around the feet in the flat-forward and right plane, then raised by y.
            at.set(p.feet).fma(r * Mth.cos(ang), p.flat).fma(r * Mth.sin(ang), p.right).add(0f, y, 0f);
            // Channel 45 both shrinks the particle to 0.4 and picks its shape below, so small
            // particles are the specks.
            float sz = size * (0.6f + 0.8f * rand(seed, i, 44)) * (rand(seed, i, 45) < specks ? 0.4f : 1f);
            float rot = Mth.TWO_PI * rand(seed, i, 46) + 0.3f * local;
            du.set(l.camRight());
            du.mul(Mth.cos(rot) * sz).fma(Mth.sin(rot) * sz, l.camUp());
            dv.set(l.camUp());
            dv.mul(Mth.cos(rot) * sz).fma(-Mth.sin(rot) * sz, l.camRight());
            at.fma(-0.5f, du).fma(-0.5f, dv);
            float shape = rand(seed, i, 45);
            // Fades in over the first sixth of the cycle and out over the last fifth.
            float a = Math.min(1f, s * 6f) * Math.min(1f, k * 5f);
            mesh.quad(at, du, dv, rand(seed, i, 47), 1f, a, shape < specks ? 1f : shape < specks + blossom ? 0.5f : 0f);
        }
        return FxKind.PETAL;
    }

    /**
     * Fragments scattering from each shot's impact point, along the surface normal when the shot
     * hit the ground, then falling.
     */
    private static @Nullable FxKind debris(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // flight(l) fills the shared flight and may replace the shared hits, which are read below,
        // so it must run first.
        ProjectileFlight f = flight(l);
        int count = particles(l, Math.round(l.param("count", 10f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)));
        float size = l.param("size", 0.18f);
        float drift = l.param("drift", 0.5f);
        float t = l.phase().local();
        Vector3f at = new Vector3f();
        Vector3f n = new Vector3f();
        Vector3f du = new Vector3f();
        Vector3f dv = new Vector3f();
        Vector3f o = new Vector3f();
        boolean any = false;
        for (int i = 0; i < f.count; i++) {
            // Time since the shot reached its clip point, measured as flown distance minus travel
            // times the clip fraction. It is negative before impact.
            float since = f.flown(i, t) - f.travel * f.clip[i];
            if (since < 0f) {
                continue;
            }
            // Ground hits scatter from the resolved hit point along its surface normal. Other
            // shots use the flight position at the clip fraction and scatter back against the
            // flight direction.
            if (hits != null && i < hits.ground.length && hits.ground[i]) {
                hits.point(i, p.camera, o);
                hits.normal(i, n);
            } else {
                f.at(i, f.clip[i]);
                o.set(f.pos);
                n.set(f.dir).negate();
            }
            for (int k = 0; k < count; k++) {
                // Each fragment starts 0 to 2 units late. The i·64 + k index keeps fragments of
                // different shots on separate noise for up to 64 per shot.
                float life = since - 2f * rand(p.seed, i * 64 + k, 31);
                if (life < 0f) {
                    continue;
                }
                float sp = drift * (0.4f + 0.6f * rand(p.seed, i * 64 + k, 32));
                float ax = rand(p.seed, i * 64 + k, 33) * 2f - 1f;
                float ay = rand(p.seed, i * 64 + k, 34) * 2f - 1f;
                // Fragments move along the normal at 0.8 of their speed, spread sideways in right
                // and forward, and fall by 0.022·life².
                at.set(o)
                        .fma(sp * life * 0.8f, n)
                        .fma(sp * life * ax, p.right).fma(sp * life * ay, p.fwd)
                        .add(0f, -0.022f * life * life, 0f);
                // Minimum size grows with distance from the camera.
                float sz = Math.max(size * (0.5f + rand(p.seed, i * 64 + k, 35)), 0.012f * at.length());
                float rot = Mth.TWO_PI * rand(p.seed, i * 64 + k, 36) + 0.3f * life;
                du.set(l.camRight()).mul(Mth.cos(rot) * sz).fma(Mth.sin(rot) * sz, l.camUp());
                dv.set(l.camUp()).mul(Mth.cos(rot) * sz).fma(-Mth.sin(rot) * sz, l.camRight());
                at.fma(-0.5f, du).fma(-0.5f, dv);
                mesh.quad(at, du, dv, rand(p.seed, i * 64 + k, 37),
                        1f, Math.min(1f, life / 1.5f), 1f);
                any = true;
            }
        }
        // A layer that produced no fragment yet reports nothing.
        return any ? FxKind.PETAL : null;
    }

    /**
     * A jagged bolt along the blade path, with optional extra strands and side branches. The
     * shape is re-rolled a few times a second rather than every frame.
     */
    private static FxKind lightning(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // The bolt shape changes only when the integer frame changes, about every 1.67 units of
        // age.
        int frame = (int) (l.age() * 0.6f);
        // Cheap tiers use 8 jag points instead of 24.
        int points = EffectsQuality.current().cheapShapes() ? 8 : 24;
        long seed = p.seed * 977L + frame;
        float jag = l.param("jag", 0.3f);
        float hw = l.param("width", 0.07f) * inkScale(l.style());
        float age = l.age();

        // Displacement is sampled once per point; the curve lerps between them.
        Vector3f[] off = new Vector3f[points + 1];
        for (int i = 0; i <= points; i++) {
            // Every third point gets full displacement and the rest 0.35, giving large kinks with
            // finer jitter between them.
            float octave = (i % 3 == 0) ? 1f : 0.35f;
            float k = Mth.TWO_PI * rand(seed, i, 0);
            // The first and last points get zero displacement, so the bolt starts and ends on the
            // blade path.
            float m = (i == 0 || i == points)
                    ? 0f : jag * octave * (0.3f + 0.7f * rand(seed, i, 1));
            // Offsets lie in the right and up plane at a seeded angle.
            off[i] = new Vector3f(p.right).mul(Mth.cos(k) * m).fma(Mth.sin(k) * m, p.up);
        }
        FxMesh.Curve bolt = (s, o) -> {
            float f = s * points;
            // The cap keeps i + 1 within the array at s = 1. With 8 points, s = 1 gives f = 8 and
            // i = 7, and the lerp factor 1 selects the last offset.
            int i = Math.min((int) f, points - 1);
            p.blade(s, age, o).add(new Vector3f(off[i]).lerp(off[i + 1], f - i));
        };

        float head = l.phase().grow();
        float tail = l.phase().fade();
        // The main bolt uses twice as many segments as jag points, with constant width and alpha.
        mesh.ribbon(bolt, tail, head, points * 2,
                s -> hw, s -> 1f, 0f, 1f, null);

        // At least one strand. Tiers without extra strands force exactly 1, so the extra-strand
        // loop does nothing.
        int strands = Math.max(1, Math.round(l.param("strands", 1f)));
        if (EffectsQuality.current().extraStrands()) {
            strands = Math.max(1, EffectsQuality.current().scaleCount(strands, cue(l)));
        } else {
            strands = 1;
        }
        float band = l.param("band", 0.6f);
        Vector3f centre = new Vector3f(p.origin).fma(1.4f, p.up);
        for (int k = 1; k < strands; k++) {
            // Shifts spread across ±band/2 and alternate in sign. With strands = 3 and band 0.6,
            // strand 1 gets 0 and strand 2 gets +0.3.
            float shift = band * ((float) k / (strands - 1) - 0.5f) * (k % 2 == 0 ? 1f : -1f);
            // Each strand has its own seed, derived from the frame seed, so strands re-roll
            // together with the bolt.
            long ks = seed * 31L + k;
            float w = hw * (0.35f + 0.4f * rand(ks, k, 2));
            // Each strand starts up to 0.15 after the tail and ends up to 0.1 before the head.
            float s0 = tail + 0.15f * rand(ks, k, 3);
            float s1 = head - 0.1f * rand(ks, k, 4);
            mesh.ribbon((s, o) -> {
                bolt.at(s, o);
                // Each extra strand gets its own wobble on top of the shared bolt.
                float wob = 0.35f * jag * (fx(ks, s * 9f) - 0.5f);
                // STRIKE spreads strands radially around the centre; others shift them vertically.
                if (p.archetype == Technique.Archetype.STRIKE) {
                    // For STRIKE the point is scaled away from the centre by 1 + offset/minor,
                    // with a minor of at least 0.5, so strands spread outward around it.
                    o.sub(centre).mul(1f + (shift + wob) / Math.max(p.minor, 0.5f)).add(centre);
                } else {
                    o.fma(shift + wob, p.up);
                }
            }, s0, s1, points, s -> w, s -> 0.8f, rand(ks, k, 5), 0.7f + 0.3f * rand(ks, k, 6), null);
        }
        // Short forks leaving the bolt at seeded points.
        int branches = EffectsQuality.current().extraStrands()
                ? EffectsQuality.current().scaleCount(Math.round(l.param("branches", 3f)), cue(l))
                : 0;
        for (int b = 0; b < branches; b++) {
            // Forks start between 0.15 and 0.85 along the bolt; those past the current head are
            // skipped.
            float s0 = 0.15f + 0.7f * rand(seed, b, 7);
            float blen = 0.6f + 0.9f * rand(seed, b, 8);
            if (s0 > head) {
                continue;
            }
            Vector3f start = new Vector3f();
            bolt.at(s0, start);
            // Forks head mostly forward, lean slightly sideways and tend downward, since the up
            // weight ranges from -0.7 to 0.3.
            Vector3f dir = new Vector3f(p.right).mul(rand(seed, b, 9) - 0.5f)
                    .fma(rand(seed, b, 10) - 0.7f, p.up).fma(0.5f, p.fwd).normalize();
            Vector3f kink = new Vector3f(p.up).mul(jag * (rand(seed, b, 11) - 0.5f));
            // Each fork bends once by a sine bump along up and narrows to zero width at its tip.
            mesh.ribbon((s, o) -> o.set(start).fma(s * blen, dir).fma(Mth.sin(Mth.PI * s), kink),
                    0f, 1f, 4, s -> hw * 0.55f * (1f - s),
                    s -> 0.8f, 0.5f, 0.8f, null);
        }
        return FxKind.LIGHTNING;
    }

    /** A single flat quad: a ground disc, a COUNTER wall, or a haze plane ahead of the caster. */
    private static FxKind plane(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        Vector3f c = new Vector3f();
        Vector3f du;
        Vector3f dv;
        // A disc is centred on the ground point and lies flat, with sides of 2r along right and
        // forward.
        if (l.style().primitive() == FxStyle.Primitive.DISC) {
            // COUNTER discs default to half the path's major dimension; others to 2.
            float r = l.param("radius", p.archetype == Technique.Archetype.COUNTER ? p.major / 2f : 2f);
            p.ground(l.age(), c);
            c.fma(-r, p.fwd).fma(-r, p.right);
            du = new Vector3f(p.right).mul(2f * r);
            dv = new Vector3f(p.fwd).mul(2f * r);
        } else if (p.archetype == Technique.Archetype.COUNTER) {
            // COUNTER walls stand third + 0.3 ahead of the origin, major wide and minor tall,
            // centred on the path.
            c.set(p.origin).fma(p.third + 0.3f, p.fwd).fma(-p.major / 2f, p.right);
            du = new Vector3f(p.right).mul(p.major);
            dv = new Vector3f(p.up).mul(p.minor);
        } else {
            // Haze planes stand 0.8 ahead, at least 2 wide or 0.6 of the path length, with height
            // 0.6 of the width.
            float w = Math.max(2f, p.length() * 0.6f);
            c.set(p.origin).fma(0.8f, p.fwd).fma(-w / 2f, p.right);
            du = new Vector3f(p.right).mul(w);
            dv = new Vector3f(p.up).mul(w * 0.6f);
        }
        mesh.quad(c, du, dv, 0, 1f, 1f, 0f);
        return FxKind.HAZE;
    }

    /**
     * One point on the drain arc: a quadratic curve from chest height to the hand, its control
     * point raised and pushed to one side.
     */
    private static Vector3f drainAt(FxPath p, float s, Vector3f out) {
        // The arc starts 1.1 above the origin.
        Vector3f a = new Vector3f(p.origin).fma(1.1f, p.up);
        // Without a hand position, the arc ends 4 ahead of its start.
        Vector3f b = p.hand != null ? new Vector3f(p.hand) : new Vector3f(a).fma(4f, p.fwd);
        // The bow direction is perpendicular to both the arc and up; when the arc runs straight up
        // that cross product vanishes and the path's right is used.
        Vector3f side = new Vector3f(b).sub(a).cross(p.up);
        if (side.lengthSquared() < 1e-6f) {
            side.set(p.right);
        }
        // The seed picks which side the arc bows to.
        side.normalize((p.seed & 1L) == 0L ? 0.8f : -0.8f);
        // The control point sits halfway, raised by 1 and pushed sideways.
        Vector3f mid = new Vector3f(a).lerp(b, 0.5f).fma(1f, p.up).add(side);
        float u = 1f - s;
        // Quadratic Bézier: (1-s)²a + 2(1-s)s·mid + s²b.
        return out.set(a).mul(u * u).fma(2f * u * s, mid).fma(s * s, b);
    }

    private static float drainProgress(Layer l) {
        float t = Math.max(0f, l.phase().local());
        // Progress reaches 1 after "travel" units of local time (default 40) and then holds.
        return Math.clamp(t / l.param("travel", 40f), 0f, 1f);
    }

    /** An orb travelling along the drain arc, with motes rising around the origin. */
    private static FxKind drainOrb(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        float size = l.param("size", 0.45f);
        float t = Math.max(0f, l.phase().local());
        // The orb sits at the current progress point along the arc.
        Vector3f at = drainAt(p, drainProgress(l), new Vector3f());

        // The orb quad is 2.6 times the size param on each side and faces the camera.
        Vector3f du = new Vector3f(l.camRight()).mul(2.6f * size);
        Vector3f dv = new Vector3f(l.camUp()).mul(2.6f * size);
        mesh.quad(new Vector3f(at).fma(-0.5f, du).fma(-0.5f, dv), du, dv,
                rand(p.seed, 0, 50), 1f, 1f, 0f);

        int motes = particles(l, Math.round(l.param("motes", 10f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)));
        for (int i = 0; i < motes; i++) {
            // Each mote loops on its own cycle of 18 to 28 units, started at a seeded point within
            // it.
            float cycle = 18f + 10f * rand(p.seed, i, 51);
            float age = (t + cycle * rand(p.seed, i, 52)) % cycle;
            float k = age / cycle;
            float ang = Mth.TWO_PI * rand(p.seed, i, 53);
            // Motes close in from 0.35 to 0.14 around the origin and rise by 0.6 over each cycle,
            // with alpha following sin(πk).
            float r = 0.35f * (1f - 0.6f * k);
            Vector3f m = new Vector3f(p.origin)
                    .fma(r * Mth.cos(ang), p.right)
                    .fma(r * Mth.sin(ang), p.fwd)
                    .fma(0.2f + 1.5f * rand(p.seed, i, 54) + 0.6f * k, p.up);
            float sz = 0.07f + 0.05f * rand(p.seed, i, 55);
            Vector3f mu = new Vector3f(l.camRight()).mul(sz);
            Vector3f mv = new Vector3f(l.camUp()).mul(sz);
            // m is turned from the mote's centre into its quad corner here.
            mesh.quad(m.fma(-0.5f, mu).fma(-0.5f, mv), mu, mv,
                    rand(p.seed, i, 56), 1f, Mth.sin(Mth.PI * k), 1f);
        }
        return FxKind.ORB;
    }

    /** Thin wavering strands following the drain arc up to the current progress. */
    private static FxKind drainStream(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // One strand on cheap tiers.
        int count = EffectsQuality.current().scaleCount(Math.round(l.param("count", 3f)), cue(l));
        // Cheap tiers keep at most one strand.
        if (EffectsQuality.current().cheapShapes()) {
            count = Math.min(count, 1);
        }
        float hw = l.param("width", 0.025f) * inkScale(l.style());
        // At least 0.05 of the arc is drawn, so the stream is visible from the start.
        float head = Math.max(0.05f, drainProgress(l));
        float t = Math.max(0f, l.phase().local());

        for (int i = 0; i < count; i++) {
            float phase = Mth.TWO_PI * rand(p.seed, i, 60);
            float amp = 0.12f + 0.1f * rand(p.seed, i, 61);
            mesh.ribbon((s, o) -> {
                drainAt(p, s, o);
                // The wave vanishes at both ends of the drawn span.
                float w = amp * Mth.sin(Mth.PI * s / head) * Mth.sin(s * 18f - t * 0.5f + phase);
                // The same wave value moves the point along up and, scaled by the cosine of the
                // phase, along right.
                o.fma(w, p.up).fma(w * Mth.cos(phase), p.right);
            }, 0f, head, 24, s -> hw * (0.6f + 0.4f * Mth.sin(Mth.PI * s / head)),
                    s -> 0.9f, rand(p.seed, i, 62), 0.8f, null);
        }
        return FxKind.RIBBON;
    }

    /** A flat ring around the origin that can optionally sink and shrink over time. */
    private static FxKind ring(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        float sink = l.param("sink", 0f);
        // The sink eases in over "sink_ticks" (at least 1), starting at "sink_at". With sink_at
        // 10, sink_ticks 30 and local 25, the input is 0.5, and the smoothstep of 0.5 is 0.5.
        float down = sink > 0f
                ? FxMesh.smoothstep(0f, 1f,
                (Math.max(0f, l.phase().local()) - l.param("sink_at", 0f))
                        / Math.max(1f, l.param("sink_ticks", 30f)))
                : 0f;
        // Radius grows from 0.6 to 1.0 with the phase and shrinks toward "sink_radius" times
        // itself as the sink completes.
        float r = l.param("radius", 1.2f) * (0.6f + 0.4f * l.phase().grow())
                * (1f - down * (1f - l.param("sink_radius", 1f)));
        float hw = l.param("width", 0.08f) * inkScale(l.style());
        // Lifted by "lift" and lowered by sink times the sink progress.
        Vector3f c = new Vector3f(p.origin).add(0f, l.param("lift", 0.04f) - sink * down, 0f);
        // A full circle in the forward and right plane. The direction callback gives the outward
        // radius at each sample.
        mesh.ribbon((s, o) -> o.set(c)
                        .fma(r * Mth.cos(Mth.TWO_PI * s), p.fwd)
                        .fma(r * Mth.sin(Mth.TWO_PI * s), p.right),
                0f, 1f, segments(l), s -> hw, s -> 1f, 0f, 1f,
                (s, o) -> o.set(p.fwd).mul(Mth.cos(Mth.TWO_PI * s)).fma(Mth.sin(Mth.TWO_PI * s), p.right));
        return FxKind.RIBBON;
    }

    /** An upright palm quad on the ground; a non-zero {@code shape} param draws figures instead. */
    private static FxKind palm(FxMesh mesh, Layer l) {
        int shape = Math.round(l.param("shape", 0f));
        if (shape > 0) {
            // Positive shapes draw figures, clamped to the last entry of FIGURE_ASPECT.
            return figure(mesh, l, Math.min(shape, FIGURE_ASPECT.length - 1));
        }
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        Vector3f g = new Vector3f();
        // A non-negative "ahead" places it at a fixed distance from the feet; otherwise it follows
        // the path's ground point.
        float ahead = l.param("ahead", -1f);
        if (ahead >= 0f) {
            g.set(p.feet).fma(ahead, p.flat);
        } else {
            p.ground(Math.max(0f, ph.local()), g);
        }
        FxStyle.Lifetime life = l.style().lifetime();
        // The whole lifetime, at least 1, over which "push" slides the palm forward.
        float span = Math.max(1f,
                life.in() + life.hold() + life.out());
        float shove = l.param("push", 0f)
                * Math.min(1f, Math.max(0f, ph.local()) / span);
        g.fma(shove, p.flat);
        float size = l.param("size", 1.6f) * (0.7f + 0.3f * ph.grow());
        // 0.78 matches FIGURE_ASPECT[0], the palm's aspect.
        float w = size * 0.78f;
        // Horizontal camera right, so the palm stands upright and faces the viewer; straight-down
        // views fall back to the path's right.
        Vector3f du = new Vector3f(l.camRight().x, 0f, l.camRight().z);
        if (du.lengthSquared() < 1e-4f) {
            du.set(p.right);
        }
        du.normalize(w);
        Vector3f c = new Vector3f(g).fma(-0.5f, du).add(0f,
                l.param("lift", 0.1f) + l.param("drop", 0f) * (1f - ph.grow()), 0f);
        // Alpha follows the phase; the last value 0 marks the plain palm.
        mesh.quad(c, du, new Vector3f(0f, size, 0f), 0, 1f, ph.alpha(), 0f);
        return FxKind.SIGIL;
    }

    /** Width-to-height ratio of each figure shape, indexed by the {@code shape} param. */
    static final float[] FIGURE_ASPECT = {
            0.78f, 0.62f, 1.25f, 1.0f, 0.8f, 1.6f, 1.6f, 2.6f, 3.0f, 1.0f, 1.0f, 1.0f, 0.24f
    };

    // Scratch vectors shared by every figure instance.
    private static final Vector3f figG = new Vector3f();
    /**
     * Because these scratch vectors are static, figure() must not run for two layers at once.
     */
    private static final Vector3f figDu = new Vector3f();
    private static final Vector3f figDv = new Vector3f();
    private static final Vector3f figC = new Vector3f();
    private static final Vector3f figMove = new Vector3f();
    private static final Vector3f figRight = new Vector3f();

    /**
     * One or more figure quads, optionally arranged on a spinning ring around the feet, staggered
     * in time, billboarded, or mirrored to face their direction of movement.
     */
    private static FxKind figure(FxMesh mesh, Layer l, int shape) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        FxStyle.Lifetime life = l.style().lifetime();
        float local = Math.max(0f, ph.local());
        float span = Math.max(1f, life.in() + life.hold() + life.out());
        // Gather pulls the figures inward, shrinks and lowers them.
        float gatherTicks = l.param("gather", 0f);
        float pull = gatherTicks > 0f
                ? FxMesh.smoothstep(0f, 1f, (local - l.param("gather_at", 0f)) / gatherTicks) : 0f;
        // Size grows from 0.75 to 1.0 with the phase and shrinks toward "gather_size" as the
        // gather pulls in.
        float size = l.param("size", 2f) * (0.75f + 0.25f * ph.grow())
                * (1f - pull * (1f - l.param("gather_size", 1f)));
        float w = size * FIGURE_ASPECT[shape];
        // One to 24 figures.
        int count = Math.clamp(Math.round(l.param("count", 1f)), 1, 24);
        // The ring radius can grow from 0.3 to 1.0 with the phase and collapses to zero under a
        // full gather.
        float radius = l.param("radius", 0f)
                * (l.param("grow_radius", 0f) > 0f ? 0.3f + 0.7f * ph.grow() : 1f)
                * (1f - pull);
        float spin = l.param("spin", 0f);
        float phase = (float) Math.toRadians(l.param("phase", 0f));
        float stagger = l.param("stagger", 0f);
        boolean face = l.param("face", 0f) > 0f;
        boolean billboard = l.param("billboard", 0f) > 0f;
        // "behind" and "left" flip the sign of the forward and sideways offsets, and the gather
        // shrinks both.
        float ahead = l.param("ahead", 0f) * (l.param("behind", 0f) > 0f ? -1f : 1f) * (1f - pull);
        float side = l.param("side", 0f) * (l.param("left", 0f) > 0f ? -1f : 1f) * (1f - pull);
        // Height combines the base lift, a drop that eases away, a rise over the lifetime and a
        // gather drop.
        float lift = l.param("lift", 0.1f) + l.param("drop", 0f) * (1f - ph.grow())
                + l.param("rise", 0f) * Math.min(1f, local / span)
                - l.param("gather_drop", 0f) * pull;

        // Horizontal camera right, for upright, non-billboarded figures.
        figRight.set(l.camRight().x, 0f, l.camRight().z);
        if (figRight.lengthSquared() < 1e-4f) {
            figRight.set(p.right);
        }
        figRight.normalize();
        // Billboarded figures take their height along the camera's up; others stand straight up.
        if (billboard) {
            figDv.set(l.camUp()).normalize(size);
        } else {
            figDv.set(0f, size, 0f);
        }

        for (int k = 0; k < count; k++) {
            float a = ph.alpha();
            // Figure k starts fading in k·stagger after the first, easing over the in phase. With
            // stagger 5, figure 2 starts at local 10.
            if (stagger > 0f) {
                float since = local - k * stagger;
                a *= FxMesh.smoothstep(0f, Math.max(1f, life.in()), since);
            }
            // Figures that are all but invisible are skipped.
            if (a <= 0.002f) {
                continue;
            }
            // Each figure's ground point before the ring offset.
            figG.set(p.feet)
                    .fma(ahead + l.param("push", 0f) * Math.min(1f, local / span), p.flat)
                    .fma(side, p.right);
            // Figures are evenly spaced around the ring, turned by "phase" and by the spin rate
            // times age.
            float ang = phase + Mth.TWO_PI * k / count + spin * l.age();
            if (radius > 0f) {
                figG.fma(radius * Mth.cos(ang), p.flat).fma(radius * Mth.sin(ang), p.right);
            }
            // Direction of movement: tangent to the ring when spinning, forward otherwise.
            if (radius > 0f && spin != 0f) {
                // The tangent of (cos, sin) is (-sin, cos), flipped by the sign of the spin so it
                // points the way the figure moves.
                figMove.set(p.flat).mul(-Mth.sin(ang)).fma(Mth.cos(ang), p.right)
                        .mul(Math.signum(spin));
            } else {
                figMove.set(p.flat);
            }
            if (billboard) {
                figDu.set(l.camRight()).normalize(w);
            } else {
                figDu.set(figRight).mul(w);
            }
            // Mirror the quad when it moves away from the camera's right.
            boolean mirror = face && figMove.dot(l.camRight()) < 0f;
            figC.set(figG).add(0f, lift, 0f)
                    .fma(mirror ? 0.5f : -0.5f, figDu);
            if (billboard) {
                // Centres the billboard vertically on its own axis, then raises it by half its
                // size.
                figC.fma(-0.5f, figDv).add(0f, size * 0.5f, 0f);
            }
            if (mirror) {
                figDu.negate();
            }
            // The first value spreads the figures over 0 to 1; the shape index is passed as
            // shape/255.
            mesh.quad(figC, figDu, figDv, (k + 0.5f) / count, 1f, a, shape / 255f);
        }
        return FxKind.SIGIL;
    }

    /**
     * A helix along the path, or a flat spiral on the ground when {@code flat} is set; delegates
     * to {@link #serpent} when {@code orbit} is set.
     */
    private static FxKind spiral(FxMesh mesh, Layer l) {
        // An "orbit" param draws the serpent instead.
        if (l.param("orbit", 0f) > 0f) {
            return serpent(mesh, l);
        }
        FxPath p = l.path();
        float age = l.age();
        boolean flat = l.param("flat", 0f) > 0f;
        // WAVE spirals follow the travelled span at local time; other archetypes use time 0.
        float axis = p.archetype == Technique.Archetype.WAVE ? Math.max(0f, l.phase().local()) : 0f;
        float from = p.wakeStart(axis);
        // WAVE spirals are at least 0.8 long. Others use "length", by default the minor dimension
        // but at least 3.
        float len = p.archetype == Technique.Archetype.WAVE
                ? Math.max(p.travel(axis) - from, 0.8f)
                : l.param("length", Math.max(p.minor, 3f));
        float r = l.param("radius", 0.6f);
        float spin = l.param("spin", 0.25f);
        float flare = l.param("flare", 1f);
        // With a pitch set, the turn count follows the length.
        float pitch = l.param("pitch", 0f);
        // With a pitch on a non-flat spiral, turns are length divided by pitch; length 6 with
        // pitch 1.5 gives 4 turns.
        float turns = pitch > 0f && !flat ? len / pitch : l.param("turns", 2f);
        // Flat spirals sit 0.05 above the ground. Helices default to 1.2 high, or to 0.45 of the
        // rise for WAVE.
        float lift = flat ? 0.05f
                : l.param("lift", p.archetype == Technique.Archetype.WAVE ? 0.45f * p.rise(age) : 1.2f);
        float hw = l.param("width", 0.12f) * inkScale(l.style());
        float head = l.phase().grow();
        float tail = l.phase().fade() * 0.95f;
        FxStyle.Taper tp = l.style().taper();

        Vector3f base = new Vector3f(p.origin).fma(lift, p.up).fma(from, p.fwd);
        // At least one strand; tiers without extra strands force exactly 1.
        int strands = Math.max(1, Math.round(l.param("strands", 1f)));
        if (EffectsQuality.current().extraStrands()) {
            strands = Math.max(1, EffectsQuality.current().scaleCount(strands, cue(l)));
        } else {
            strands = 1;
        }
        // Spirals use twice the usual segment count.
        int seg = segments(l) * 2;
        for (int k = 0; k < strands; k++) {
            // Strands are spaced evenly around the turn.
            float ph0 = Mth.TWO_PI * k / strands;
            mesh.ribbon((s, o) -> {
                // The whole shape turns backward over time at the "spin" rate.
                float ang = ph0 + Mth.TWO_PI * turns * s - spin * age;
                if (flat) {
                    // The flat spiral's radius grows from 0.12r at the centre to r at the rim.
                    float rr = r * (0.12f + 0.88f * s);
                    o.set(base).fma(rr * Mth.cos(ang), p.fwd).fma(rr * Mth.sin(ang), p.right);
                } else {
                    // The helix radius goes from r to flare·r along its length.
                    float rr = r * (1f + (flare - 1f) * s);
                    o.set(base)
                            .fma(s * len, p.fwd)
                            .fma(rr * Mth.cos(ang), p.right)
                            .fma(rr * Mth.sin(ang), p.up);
                }
            }, tail, head, seg, s -> hw * taper(tp, s),
                    s -> 0.45f + 0.55f * s, (k + 0.5f) / strands, 1f, null);
        }
        return FxKind.RIBBON;
    }

    /** A serpentine arc orbiting the feet, undulating vertically and tapering toward its tail. */
    private static FxKind serpent(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        float age = l.age();
        // The orbit radius can grow from 0.3 to 1.0 of the param as the phase grows.
        float r = l.param("orbit", 6f) * (l.param("grow_radius", 0f) > 0f ? 0.3f + 0.7f * ph.grow() : 1f);
        float spin = l.param("spin", 0.15f);
        // The head angle starts at "phase" degrees and advances at the spin rate.
        float head = (float) Math.toRadians(l.param("phase", 0f)) + spin * age;
        // The body covers "arc" radians, growing from 0.35 to 1.0 of it with the phase.
        float arc = l.param("arc", 4f) * (0.35f + 0.65f * ph.grow());
        // A zero spin counts as positive, so the body still trails in one direction.
        float dirSign = Math.signum(spin == 0f ? 1f : spin);
        float lift = l.param("lift", 2f);
        float wave = l.param("wave", 0.6f);
        float waves = l.param("waves", 3f);
        float climb = l.param("climb", 0f);
        float hw = l.param("width", 0.5f) * inkScale(l.style());
        Vector3f c = new Vector3f(p.feet).fma(l.param("ahead", 0f), p.flat);
        int strands = Math.max(1, Math.round(l.param("strands", 1f)));
        if (!EffectsQuality.current().extraStrands()) {
            strands = 1;
        }
        int seg = segments(l) * 3;
        for (int k = 0; k < strands; k++) {
            // Strand 0 is the body; later strands are narrower copies shifted alternately up and
            // down by 0.9 of the half-width.
            float off = k == 0 ? 0f : (k % 2 == 1 ? 1f : -1f) * hw * 0.9f;
            float kw = k == 0 ? 1f : 0.35f;
            mesh.ribbon((s, o) -> {
                        // The tail trails the head by the full arc, on the side opposite the spin.
                        float ang = head - dirSign * arc * (1f - s);
                        // No undulation near the head.
                        float env = FxMesh.smoothstep(0f, 0.25f, 1f - s);
                        // Height adds the climb toward the tail and a travelling vertical wave,
                        // scaled by the head envelope.
                        float y = lift + climb * (1f - s) + env * wave * Mth.sin(Mth.TWO_PI * (waves * (1f - s)) - age * 0.35f) + off;
                        // The radius wobbles with the same wave, 90 degrees out of phase and at
                        // 0.4 of its amplitude.
                        float rr = r + env * wave * 0.4f * Mth.cos(Mth.TWO_PI * (waves * (1f - s)) - age * 0.35f);
                        o.set(c)
                                .fma(rr * Mth.cos(ang), p.flat)
                                .fma(rr * Mth.sin(ang), p.right)
                                .add(0f, y, 0f);
                    }, 0f, 1f, seg,
                    s -> hw * kw * (0.18f + 0.82f * (float) Math.pow(s, 0.6)),
                    s -> ph.alpha() * FxMesh.smoothstep(0f, 0.15f, s),
                    (k + 0.5f) / strands, 1f, null);
        }
        return FxKind.RIBBON;
    }

    /** A rotating circular sigil quad laid flat at the feet. */
    private static FxKind sigil(FxMesh mesh, Layer l) {
        FxPath p = l.path();
        // Radius grows from 0.6 to 1.0 of the param with the phase.
        float r = l.param("radius", 2f) * (0.6f + 0.4f * l.phase().grow());
        float ang = l.param("spin", 0.05f) * l.age();
        Vector3f c = new Vector3f(p.feet).fma(l.param("ahead", 0f), p.flat).add(0f, 0.04f, 0f);
        // du and dv are the flat-forward and right axes rotated by the same angle, so the square
        // stays square as it turns.
        Vector3f du = new Vector3f(p.flat).mul(Mth.cos(ang)).fma(Mth.sin(ang), p.right).mul(2f * r);
        Vector3f dv = new Vector3f(p.right).mul(Mth.cos(ang)).fma(-Mth.sin(ang), p.flat).mul(2f * r);
        // Moves from the centre to the quad's corner.
        c.fma(-0.5f, du).fma(-0.5f, dv);
        // The shape value is clamped to [0.26, 1].
        mesh.quad(c, du, dv, 0f, 1f, l.phase().alpha(),
                Math.clamp(l.param("shape", 0.5f), 0.26f, 1f));
        return FxKind.SIGIL;
    }

    // Shared volume uniform and flight scratch, reused by every projectile layer.
    static final FxVolumeUniform volume = new FxVolumeUniform();
    /**
     * One flight is refilled by every call to flight(); its contents belong to the most recent
     * layer.
     */
    private static final ProjectileFlight flight = new ProjectileFlight();

    private static final Vector3f volCentre = new Vector3f();
    private static final Vector3f volN = new Vector3f();
    private static final Vector3f volA = new Vector3f();
    private static final Vector3f volB = new Vector3f();
    private static final Vector3f volCorner = new Vector3f();
    /**
     * Reference up vector used to build bases in bounds and in ridesCarrier.
     */
    private static final Vector3f WORLD_UP = new Vector3f(0f, 1f, 0f);

    /**
     * head() clamps the "shape" param to 0..7, which covers these eight values.
     */
    static final int SHAPE_ORB = 0;
    static final int SHAPE_PALM = 1;
    static final int SHAPE_FIST = 2;
    static final int SHAPE_BOLT = 3;
    static final int SHAPE_BLOSSOM = 4;
    static final int SHAPE_CRESCENT = 5;
    static final int SHAPE_SLASH = 6;
    static final int SHAPE_AURA = 7;

    /**
     * Set by flight() and cleared for carried shots; debris and projectile read it straight after
     * calling flight().
     */
    private static @Nullable ShotHits hits;

    /** Fills the shared flight from the layer's path and style, and resolves its hits. */
    private static ProjectileFlight flight(Layer l) {
        FxPath p = l.path();
        FxStyle.Lifetime lt = l.style().lifetime();
        ProjectileFlight f = flight;
        // Loads the layer's params and lifetimes, then copies the path's seed and axes into the
        // shared flight.
        f.params(l.style().params(), p.technique, p.packetReach,
                lt.in(), lt.hold(), lt.out());
        f.seed = p.seed;
        f.fwd.set(p.fwd);
        f.up.set(p.up);
        f.right.set(p.right);
        f.wave = p;

        // Shots launch 0.35 below eye height, "ahead" forward (default 0.9) and "side" to the
        // right.
        f.launch.set(p.origin).fma(p.eye - 0.35f, p.up).fma(l.param("ahead", 0.9f), p.fwd)
                .fma(l.param("side", 0f), p.right);

        // Carried shots follow their carrier instead of flying their own path.
        if (p.carried && f.sky <= 0f && !f.upright) {
            return ridesCarrier(p, f, l.phase().local());
        }

        // Hits are resolved only when "clip" is positive (the default). They are keyed by the
        // path's serial and seed.
        hits = l.param("clip", 1f) > 0f
                ? ShotHits.of(p.serial * 31L + p.seed, f, p.camera, 0.5f, p.casterId) : null;
        if (hits != null) {
            // Copies the resolved clip fractions into the flight, for as many shots as both arrays
            // cover.
            System.arraycopy(hits.clip, 0, f.clip, 0, Math.min(f.count, hits.clip.length));
        }
        return f;
    }

    /** Aligns the flight with the carrier's known flight; with no carrier data, no shots fly. */
    private static ProjectileFlight ridesCarrier(FxPath p, ProjectileFlight f, float t) {
        // Clearing hits makes debris and projectile skip their ground-hit handling for carried
        // shots.
        hits = null;
        if (p.carrierFrom == null || p.carrierAt == null) {
            // A zero count makes every shot loop do nothing.
            f.count = 0;
            return f;
        }
        f.launch.set(p.carrierFrom);
        f.fwd.set(p.carrierFlight);
        // Rebuilds an orthonormal basis around the carrier's direction; a vertical flight falls
        // back to the path's right.
        f.right.set(f.fwd).cross(WORLD_UP);
        if (f.right.lengthSquared() < 1e-6f) {
            f.right.set(p.right);
        }
        f.right.normalize();
        f.up.set(f.right).cross(f.fwd).normalize();
        f.distance = p.carrierFrom.distance(p.carrierAt);
        f.stagger = 0f;
        f.weave = 0f;
        // Travel is kept above zero, since other code divides by it.
        f.travel = Math.max(0.001f, p.carrierFlown);
        // The charge is set from the local time minus the carrier's flown and gone times.
        f.charge = t - p.carrierFlown - Math.max(0f, p.carrierGone);
        return f;
    }

    // Scratch for impact points.
    private static final Vector3f hitAt = new Vector3f();
    private static final Vector3f hitN = new Vector3f();
    private static final Vector3f hitUp = new Vector3f();

    /**
     * Volumetric shots along the flight, with optional gather, muzzle flash, impact print and
     * ground scorch. Entity and aura layers are drawn elsewhere.
     */
    private static @Nullable FxKind projectile(FxMesh mesh, Layer l) {
        if (l.param("entity", 0f) > 0f || l.param("aura", 0f) > 0f) {
            return null;
        }
        ProjectileFlight f = flight(l);
        FxVolumeUniform v = volume;
        // Clears the shared uniform and loads this style, so it must come before any entry is
        // added.
        head(v, l.style());
        float size = l.param("size", 0.8f);
        float burstGrow = l.param("burst_grow", 0.35f);
        float expand = l.param("expand", 0f);
        float t = l.phase().local();
        float in = Math.max(1f, l.style().lifetime().in());
        float gather = l.param("gather", 0f);
        float flash = l.param("flash", 0f);
        boolean front = l.param("front", 0f) > 0f;
        // Halo is capped at 0.4/size, so large shots keep a small halo; size 0.8 caps it at 0.5.
        v.head[1] = Math.min(v.head[1], 0.4f / Math.max(size, 0.1f));
        float print = l.param("print", 0f);
        // Scorch defaults to on, except when no print is set and more than 3 shots fly.
        float scorch = l.param("scorch", !(print > 0f) && f.count > 3 ? 0f : 1f);
        // The scorch size reads the "print" param, defaulting to the ring value or 1.5, whichever
        // is larger.
        float scorchSize = l.param("print", Math.max(v.look[3], 1.5f));
        // The loop stops once the uniform is full.
        for (int i = 0; i < f.count && !v.full(); i++) {
            float flown = f.flown(i, t);
            // The per-shot values read below (pos, dir, age, impact, progress) are taken from f
            // after this check.
            if (!f.shot(i, t)) {
                continue;
            }
            // Negative flown means the shot is still charging at the launch point.
            float g = flown < 0f ? Math.min(1f, f.age / Math.max(1f, f.charge))
                    : Math.min(1f, flown / 2f);
            // Charging shots grow from 0.25 to 0.55; flying shots ease from 0.55 to 1.0.
            float grow = flown < 0f ? 0.25f + 0.3f * g * g : 0.55f + 0.45f * (1f - (1f - g) * (1f - g));
            // A brief swell just after launch: 1.3 at flown 0, easing back to 1 by flown 3. Flown
            // 1.5 gives 1.15.
            float pop = flown >= 0f && flown < 3f ? 1f + 0.3f * (1f - flown / 3f) : 1f;
            // Size also swells with the impact burst and with flight progress.
            float sz = size * grow * (1f + burstGrow * f.impact) * pop * (1f + expand * f.progress);
            // Fades in over the in or charge time, whichever is longer, and out as the square of
            // impact.
            float alpha = Math.min(1f, 0.35f + f.age / Math.max(in, f.charge)) * (1f - f.impact * f.impact);
            float seed = rand(f.seed, i, 94);
            // While charging, a gather ring closes in as k grows toward 1 and becomes more opaque.
            if (gather > 0f && flown < 0f && f.charge > 0f) {
                float k = Math.clamp(f.age / f.charge, 0f, 1f);
                ring(mesh, v, f.launch, f.dir, f.shotUp, size * gather / Math.max(v.look[3], 0.5f), 1f - k,
                        0.35f + 0.65f * k, seed, 1f);
            }
            // The muzzle flash shows during the first 4 units of flight, for the first shot only
            // unless there are 3 shots or fewer.
            if (flash > 0f && flown >= 0f && flown < 4f && (i == 0 || f.count <= 3)) {
                float k = flown / 4f;
                ring(mesh, v, f.launch, f.dir, f.shotUp, size * flash / Math.max(v.look[3], 0.5f),
                        0.15f + 0.85f * k, 1f - k * k, seed, 1f);
            }
            // "front" draws each shot as a ring that widens with progress instead of a body.
            if (front) {
                ring(mesh, v, f.pos, f.dir, f.shotUp, sz, 0.25f + 0.75f * Math.max(f.progress, 0.02f), alpha,
                        seed, 1f);
            } else {
                shot(mesh, v, f.pos, f.dir, f.shotUp, sz, f.impact, alpha, seed);
            }
            // Prints and scorches are only for ground hits that have reached impact.
            if ((print > 0f || scorch > 0f) && f.impact > 0f && hits != null && i < hits.ground.length
                    && hits.ground[i]) {
                hits.point(i, l.path().camera, hitAt);
                hits.normal(i, hitN);
                if (print > 0f) {
                    // Orient the print along the shot direction projected onto the surface.
                    hitUp.set(f.dir).fma(-f.dir.dot(hitN), hitN);
                    if (hitUp.lengthSquared() < 1e-4f) {
                        // A shot straight into the surface falls back to the x axis projected onto
                        // it.
                        hitUp.set(1f, 0f, 0f).fma(-hitN.x, hitN);
                    }
                    hitUp.normalize();
                    float k = Math.min(1f, f.impact * 1.25f);
                    // Prints use mode 2; the gather, flash and front rings use mode 1.
                    ring(mesh, v, hitAt, hitN, hitUp, size * print / Math.max(v.look[3], 0.5f), k,
                            1f - f.impact * f.impact, seed, 2f);
                }
                // Scorch each upward-facing hit once.
                if (scorch > 0f && !hits.scorched[i] && hitN.y > 0.5f) {
                    hits.scorched[i] = true;
                    ClientLevel level = Minecraft.getInstance().level;
                    Vec3 at = hits.world(i);
                    if (level != null && at != null) {
                        // The decal size is clamped to 0.6 to 4 and seeded per shot.
                        FxDecals.scorch(level, at, Math.clamp(size * scorchSize * 0.55f * scorch, 0.6f, 4f),
                                f.seed * 31L + i);
                    }
                }
            }
        }
        // Null when nothing was added to the uniform.
        return v.count == 0 ? null : FxKind.VOLUME;
    }

    /** Adds a ring-mode volume entry when it is visible and the uniform has room. */
    private static void ring(FxMesh mesh, FxVolumeUniform v, Vector3f pos, Vector3f dir, Vector3f up, float sz,
            float burst, float alpha, float seed, float mode) {
        if (alpha <= 0.003f || v.full()) {
            return;
        }
        // The bounding radius grows as the burst eases out. With ring 1 and burst 0.5 it is sz
        // times (0.75 + 0.35), or 1.1·sz.
        float r = sz * (Math.max(v.look[3], 0.5f) * (1f - (1f - burst) * (1f - burst)) + 0.35f);
        // bounds draws the covering quad tagged with the current entry count, and only then is the
        // entry added, so each quad lines up with its entry.
        if (bounds(mesh, v, pos, r)) {
            // Burst is kept above zero.
            v.add(pos, sz, dir, Math.max(burst, 0.001f), up, alpha, r, 0f, seed, mode);
        }
    }

    /** Clears the uniform and loads the style's shape and look parameters. */
    private static void head(FxVolumeUniform v, FxStyle.Layer s) {
        v.clear();
        Map<String, Float> p = s.params();
        // The shape index is rounded and clamped to the eight SHAPE values.
        v.head[0] = Math.clamp(Math.round(p.getOrDefault("shape", 0f)), 0, 7);
        v.head[1] = p.getOrDefault("halo", 0.25f);
        boolean cheap = EffectsQuality.current().cheapShapes();
        // Cheap tiers turn veins off and cut the halo to 0.6.
        v.head[2] = cheap ? 0f : p.getOrDefault("veins", 0f);
        if (cheap) {
            v.head[1] *= 0.6f;
        }
        // An outline adds edge width scaled by the outline's width.
        v.head[3] = s.outline().isPresent() ? 0.035f + 0.03f * s.outline().get().width() : 0f;
        v.look[0] = p.getOrDefault("stretch", 0.6f);
        v.look[1] = p.getOrDefault("thickness", 0.14f);
        v.look[2] = p.getOrDefault("flow", 1f);
        v.look[3] = p.getOrDefault("ring", 0f);
    }

    /** Adds one shot volume, with bounds sized to cover its body or its impact burst. */
    private static void shot(FxMesh mesh, FxVolumeUniform v, Vector3f pos, Vector3f dir, Vector3f up, float sz,
            float impact, float alpha, float seed) {
        if (alpha <= 0.003f || v.full()) {
            return;
        }
        float stretch = v.look[0];
        float halo = v.head[1];
        float ring = v.look[3];
        // Body extent in shot sizes: a base of 1.3, plus stretch, plus three times the halo.
        float body = 1.3f + 0.5f * stretch + 3f * halo;
        // Impact extent, which grows with the ring param as impact rises.
        float burst = ring * impact + 0.4f;
        // While the body dominates, the centre moves back along the direction by half the stretch,
        // so a trailing body stays covered.
        float offset = burst > body ? 0f : 0.5f * stretch;
        // The radius covers whichever extent is larger.
        float radius = sz * Math.max(body, burst);
        volCentre.set(pos).fma(-offset * sz, dir);
        // Shots whose centre lies on the camera add nothing.
        if (!bounds(mesh, v, volCentre, radius)) {
            return;
        }
        v.add(pos, sz, dir, impact, up, alpha, radius, offset, seed);
    }

    /**
     * Emits a camera-facing quad covering a sphere of the given radius around a camera-relative
     * centre. Returns false when the centre is at the camera.
     */
    private static boolean bounds(FxMesh mesh, FxVolumeUniform v, Vector3f centre, float radius) {
        volCentre.set(centre);
        // The centre is relative to the camera, so its length is the viewing distance.
        float d = volCentre.length();
        if (d < 0.0001f) {
            return false;
        }
        volN.set(volCentre).div(d);
        float q;
        float half;
        // With the camera inside the sphere, or within 2% of its edge, a 12-wide quad is placed
        // 0.1 in front.
        if (d <= radius * 1.02f) {
            // Camera is inside the sphere: a large quad just in front of it.
            q = 0.1f;
            half = 6f;
        } else {
            q = d - radius;
            // The quad sits at the sphere's near point, with a half-size matching the tangent cone
            // plus 4%. With d = 10 and r = 6: q = 4 and sqrt(64) = 8, so half = 4·6/8·1.04 = 3.12.
            half = q * radius / (float) Math.sqrt(d * d - radius * radius) * 1.04f;
        }
        // A basis perpendicular to the view; looking straight up or down falls back to the x axis.
        volA.set(volN).cross(WORLD_UP);
        if (volA.lengthSquared() < 1e-6f) {
            volA.set(1f, 0f, 0f);
        }
        volA.normalize();
        volB.set(volA).cross(volN).normalize();
        // Corner at distance q along the view, offset by half the size along both axes.
        volCorner.set(volN).mul(q).fma(-half, volA).fma(-half, volB);
        volA.mul(2f * half);
        volB.mul(2f * half);
        // The quad is tagged with the entry count divided by 15.
        mesh.quad(volCorner, volA, volB, v.count / 15f, 1f, 1f, 0f);
        return true;
    }

    private static final Vector3f entUp = new Vector3f();
    /**
     * Shared line reused by every entity trail.
     */
    private static final Line line = new Line();

    /** Straight trail from a to b, widening toward b. */
    private static final class Line implements FxMesh.Curve, FxMesh.Profile {
        final Vector3f a = new Vector3f();
        final Vector3f b = new Vector3f();
        float width;
        /**
         * Alpha rises as s², so the trail fades toward a.
         */
        final FxMesh.Profile alpha = s -> s * s;

        @Override
        public void at(float s, Vector3f out) {
            out.set(a).lerp(b, s);
        }

        @Override
        public float at(float s) {
            // Width runs from 0.15 at a to full at b, easing with s^0.6.
            return width * (0.15f + 0.85f * (float) Math.pow(s, 0.6));
        }
    }

    /** Draws a projectile or its trail for an entity-backed shot at the given position. */
    static @Nullable FxKind entityShot(FxMesh mesh, FxStyle.Layer s, Vector3f pos, Vector3f dir, long seed, float age) {
        Map<String, Float> p = s.params();
        if (s.primitive() == FxStyle.Primitive.PROJECTILE_TRAIL) {
            // Trail length starts at 0.5, grows by 0.6 per unit of age and stops at "trail".
            float len = Math.min(p.getOrDefault("trail", 4f), 0.6f * age + 0.5f);
            line.b.set(pos);
            line.a.set(pos).fma(-len, dir);
            line.width = p.getOrDefault("width", 0.15f) * inkScale(s);
            // The line serves as both curve and width profile; segments come from 8 scaled by the
            // quality tier.
            mesh.ribbon(line, 0f, 1f, EffectsQuality.current().scaleSegments(8, false), line, line.alpha,
                    rand(seed, 0, 95), 1f, null);
            return FxKind.RIBBON;
        }
        if (s.primitive() != FxStyle.Primitive.PROJECTILE) {
            return null;
        }
        FxVolumeUniform v = volume;
        head(v, s);
        // Takes world up and removes its component along the shot direction.
        entUp.set(0f, 1f, 0f).fma(-dir.y, dir);
        if (entUp.lengthSquared() < 1e-6f) {
            // A shot pointing straight up or down falls back to the x axis.
            entUp.set(1f, 0f, 0f).fma(-dir.x, dir);
        }
        entUp.normalize();
        // Spin is in degrees per unit of age, starting from a seeded angle.
        float spin = (float) Math.toRadians(p.getOrDefault("spin", 0f)) * age
                + Mth.TWO_PI * rand(seed, 0, 96);
        // Rolls the up vector around the shot direction.
        entUp.rotateAxis(spin, dir.x, dir.y, dir.z);
        // Grows over the in phase with an ease-out curve.
        float g = Math.min(1f, age / Math.max(1f, s.lifetime().in()));
        float grow = 1f - (1f - g) * (1f - g);
        // Size grows from 0.45 to 1.0; alpha starts at 0.35. Impact is 0 for entity shots.
        shot(mesh, v, pos, dir, entUp, p.getOrDefault("size", 0.8f) * (0.45f + 0.55f * grow), 0f,
                Math.min(1f, 0.35f + g), rand(seed, 0, 94));
        return v.count == 0 ? null : FxKind.VOLUME;
    }

    /** Trail curve and width profile for one shot of a flight, with optional wobble. */
    private static final class Trail implements FxMesh.Curve, FxMesh.Profile {
        /**
         * projectileTrail sets these fields for each shot before its ribbon is drawn, so one
         * instance serves every shot.
         */
        ProjectileFlight f;
        int shot;
        float tail;
        float head;
        float width;
        float wobble;
        float age;
        final Alpha alpha = new Alpha();

        @Override
        public void at(float s, Vector3f out) {
            // f.at writes the sampled point into f.pos, which is copied out straight away.
            f.at(shot, s);
            out.set(f.pos);
            if (wobble > 0f) {
                // The wobble phase depends on distance from the head and on age, so it travels
                // along the trail.
                float k = (head - s) * 18f - age * 0.8f;
                // Amplitude is zero at the head and full at the tail. With head 0.8 and tail 0.4,
                // s = 0.4 gives the full wobble.
                float w = wobble * (head - s) / Math.max(head - tail, 0.001f);
                out.fma(w * Mth.sin(k), f.right).fma(w * 0.7f * Mth.cos(k * 1.3f), f.up);
            }
        }

        @Override
        public float at(float s) {
            // Position within the visible span, normalised to [0, 1]; width eases from 0.15 at the
            // tail to full at the head.
            float x = Math.clamp((s - tail) / Math.max(head - tail, 0.0001f), 0f, 1f);
            return width * (0.15f + 0.85f * (float) Math.pow(x, 0.6));
        }

        final class Alpha implements FxMesh.Profile {
            float k;

            @Override
            public float at(float s) {
                float x = Math.clamp((s - Trail.this.tail) / Math.max(Trail.this.head - Trail.this.tail, 0.0001f), 0f,
                        1f);
                // Alpha is zero at the tail and k at the head, rising as the square of the
                // position.
                return k * x * x;
            }
        }
    }

    private static final Trail trail = new Trail();
    /**
     * The link length from the latest projectileTrail with "links" set; it stays until takeLinks
     * reads it.
     */
    private static float trailLinks;

    /** Returns the link length measured by the last trail and resets it. */
    static float takeLinks() {
        // Read and reset together, so each measurement is taken once.
        float k = trailLinks;
        trailLinks = 0f;
        return k;
    }

    /** Ribbon trails behind each shot of the flight. Entity and aura layers are drawn elsewhere. */
    private static @Nullable FxKind projectileTrail(FxMesh mesh, Layer l) {
        if (l.param("entity", 0f) > 0f || l.param("aura", 0f) > 0f) {
            return null;
        }
        ProjectileFlight f = flight(l);
        Trail tr = trail;
        tr.f = f;
        tr.width = l.param("width", 0.15f) * inkScale(l.style());
        tr.wobble = l.param("wobble", 0f);
        float len = l.param("trail", 4f);
        float t = l.phase().local();
        // 24 segments at L0 and 12 below it, before quality scaling.
        int seg = EffectsQuality.current().scaleSegments(l.lod() == FxLod.L0 ? 24 : 12, false);
        float links = l.param("links", 0f);
        if (links > 0f) {
            // Full flight length of the first shot, scaled by the links param.
            f.at(0, 0f);
            float x0 = f.pos.x;
            float y0 = f.pos.y;
            float z0 = f.pos.z;
            f.at(0, 1f);
            // The straight distance from start to end times "links"; links 0.5 over a 20-long
            // flight gives 10.
            trailLinks = links * (float) Math.sqrt((f.pos.x - x0) * (f.pos.x - x0) + (f.pos.y - y0) * (f.pos.y - y0)
                    + (f.pos.z - z0) * (f.pos.z - z0));
        }
        boolean any = false;
        for (int i = 0; i < f.count; i++) {
            if (!f.shot(i, t)) {
                continue;
            }
            float head = f.progress;
            // Trail length is turned into a fraction of the flight distance, with a distance of at
            // least 1. Length 4 over distance 20 puts the tail 0.2 behind the head.
            float tail = Math.max(0f, head - len / Math.max(f.distance, 1f));
            // The trail collapses into the head on impact.
            tail += (head - tail) * f.impact;
            // Collapsed trails are skipped.
            if (head - tail < 0.001f) {
                continue;
            }
            tr.shot = i;
            tr.head = head;
            tr.tail = tail;
            tr.age = f.age;
            // Trail alpha fades out as impact rises.
            tr.alpha.k = 1f - f.impact;
            mesh.ribbon(tr, tail, head, seg, tr, tr.alpha, rand(f.seed, i, 95), 1f, null);
            any = true;
        }
        return any ? FxKind.RIBBON : null;
    }
}
