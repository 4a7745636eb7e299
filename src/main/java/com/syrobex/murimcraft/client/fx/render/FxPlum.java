package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.fx.FxClock;
import com.syrobex.murimcraft.fx.FxLod;
import com.syrobex.murimcraft.fx.PlumCrest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The plum family of ribbon shapes over FxMesh, selected by the layer's
 * {@code mode} param:
 *   MODE crest  — the plum crest drawn upright (default);
 *   MODE ground — the same crest laid flat along the floor;
 *   MODE bloom  — stamen strokes fanning out from a centre;
 *   MODE fall   — crest-shaped petals falling and settling;
 *   MODE grow   — a chain of strokes building whorls, ending in a bloom;
 *   MODE river  — strands trailing the caster's recorded path, with marks along it;
 *   MODE edge   — a blade drawn from the hand with wisps rising off it;
 *   MODE weave  — rosettes of five petal arcs;
 *   MODE toss   — small crests thrown out in a spread and falling.
 */
final class FxPlum {
    private FxPlum() {}

    static final int MODE_BLOOM = 0, MODE_TRACE = 1, MODE_GROUND = 2, MODE_FALL = 3,
            MODE_GROW = 4, MODE_RIVER = 5, MODE_EDGE = 6, MODE_WEAVE = 7, MODE_TOSS = 8;
    /** Segments for a fully drawn crest; partial strokes scale this down. */
    private static final int CREST_SEGMENTS = 150;
    /** Strokes in a complete grow chain. */
    static final int FORMS = 24;

    static FxKind emit(FxMesh mesh, FxPrimitives.Layer l) {
        // The mode defaults to 1, MODE_TRACE, which has no case of its own and falls through to
        // the upright crest.
        int mode = Math.round(l.param("mode", 1));
        FxPath p = l.path();
        // Anchor at the hand when asked to (never for the ground crest),
        // otherwise ahead of the feet.
        if (l.param("hand", 0f) > 0f && mode != MODE_GROUND) {
            hand(p, centre).fma(l.param("ahead", 0.35f), p.fwd)
                    .add(0, l.param("lift", 0f), 0);
        } else {
            float lift = mode == MODE_GROUND ? 0.06f : l.param("lift", 1.3f);
            centre.set(p.feet).fma(l.param("ahead", 1.8f), p.flat)
                    .fma(l.param("side", 0f) * (l.param("left", 0f) > 0 ? -1f : 1f), p.right)
                    .add(0, lift, 0);
        }
        switch (mode) {
            case MODE_BLOOM  -> bloom(mesh, l, centre, Math.round(l.param("count", 13)),
                    l.param("radius", 1.4f), l.phase().grow(), l.phase().alpha());
            case MODE_GROUND -> crest(mesh, l, true);
            case MODE_FALL   -> fall(mesh, l);
            case MODE_GROW   -> grow(mesh, l);
            case MODE_RIVER  -> river(mesh, l);
            case MODE_EDGE   -> edge(mesh, l);
            case MODE_WEAVE  -> weave(mesh, l);
            case MODE_TOSS   -> toss(mesh, l);
            default          -> crest(mesh, l, false);
        }
        return FxKind.RIBBON;
    }

    /** The path's hand position if it has one, else an estimate beside the feet. */
    private static Vector3f hand(FxPath p, Vector3f out) {
        if (p.hand != null) return out.set(p.hand);
        return out.set(p.feet).fma(0.35f, p.right).add(0, 1.1f, 0);
    }

    /**
     * Shared scratch vectors: centre is written in emit and read later by crest, grow, weave and
     * toss, so these calls all rely on running one at a time on a single thread.
     */
    private static final Vector3f centre = new Vector3f();
    private static final Vector3f uAxis  = new Vector3f();
    private static final Vector3f vAxis  = new Vector3f();

    // ── the crest ──────────────────────────────────────────────────────

    /** The crest stroke, upright in the right/up plane or laid flat on the
     *  right/forward plane; {@code keep} limits it to a moving segment. */
    private static void crest(FxMesh mesh, FxPrimitives.Layer l, boolean ground) {
        FxPath p = l.path();
        float r = l.param("radius", 1.6f);
        float hw = l.param("width", 0.06f) * FxPrimitives.inkScale(l.style());
        float turn = (float) Math.toRadians(l.param("turn", 0f)) + l.param("spin", 0f) * l.age();
        float head = drawn(l);
        float keep = l.param("keep", 0f);
        float tail = keep > 0 ? Math.max(0f, head - keep) : 0f;
        uAxis.set(p.right);
        if (ground) vAxis.set(p.flat);
        else vAxis.set(0, 1, 0);
        stroke(mesh, centre, uAxis, vAxis, r, turn, tail, head, hw,
                l.param("tip", 3f), l.phase().alpha(), keep > 0f, 0.5f, ground, CREST_SEGMENTS);
    }

    /** One stroke of the crest curve between {@code tail} and {@code head}.
     *  When {@code flat}, the ribbon's width direction follows the in-plane
     *  normal of the curve. {@code segments} is scaled to the drawn length. */
    private static void stroke(FxMesh mesh, Vector3f c0, Vector3f u0, Vector3f v0,
                               float r, float turn, float tail, float head,
                               float hw, float tip, float alpha, boolean ramp,
                               float strand, boolean flat, int segments) {
        if (head - tail < 0.001f || alpha <= 0.002f) return;
        final float[] uv = new float[2];
        final float[] uv2 = new float[2];
        final Vector3f c = new Vector3f(c0);
        final Vector3f u = new Vector3f(u0);
        final Vector3f v = new Vector3f(v0);
        // Segment count follows the drawn fraction with a floor of 6: a full crest gets 150
        // segments, a stroke covering 0.3 of the curve gets round(150 * 0.3) = 45, and one
        // covering 0.02 gets 6.
        int seg = Math.max(6, Math.round(segments * (head - tail)));
        FxMesh.Curve curve = (s, o) -> {
            PlumCrest.at(s, turn, uv);
            o.set(c).fma(uv[0] * r, u).fma(uv[1] * r, v);
        };
        // In-plane normal of the curve, from a finite-difference tangent.
        FxMesh.Curve across = null;
        if (flat) across = (s, o) -> {
            // The tangent is taken from two samples 0.002 either side of s, clamped to 0..1, so
            // the ends use a one-sided difference instead of sampling past the curve.
            PlumCrest.at(Math.max(0f, s - 0.002f), turn, uv);
            PlumCrest.at(Math.min(1f, s + 0.002f), turn, uv2);
            float du = uv2[0] - uv[0], dv = uv2[1] - uv[1];
            // Rotating the tangent (du, dv) a quarter turn in the u/v plane gives (-dv, du); if
            // the two samples coincide, u is used instead so the normalize below never divides by
            // zero.
            o.set(u).mul(-dv).fma(du, v);
            if (o.lengthSquared() < 1e-8f) o.set(u);
            o.normalize();
        };
        // A widened tip at the head while the stroke is still drawing,
        // and a short taper in at the tail.
        final float sharp = 0.012f;
        // The tip term is a Gaussian of width 0.012 centred on the head, so it only swells the
        // last few hundredths of the stroke. It is switched off once head reaches 0.999, so a
        // finished stroke carries no bulge. The smoothstep over the first 0.02 past the tail
        // tapers the start; the 0.004 offset keeps the width above zero right at the tail.
        mesh.ribbon(curve, tail, head, seg,
                s -> hw * (1f + tip * (float) Math.exp(-((head - s) * (head - s)) / (sharp * sharp))
                        * (head < 0.999f ? 1f : 0f))
                        * FxMesh.smoothstep(0f, 0.02f, s - tail + 0.004f),
                s -> alpha * (ramp ? 0.25f + 0.75f * FxMesh.smoothstep(tail, head, s) : 1f),
                strand, 1f, across);
    }

    // ── the bloom ──────────────────────────────────────────────────────

    /** Curling stamen strokes fanning out from {@code at}. */
    private static void bloom(FxMesh mesh, FxPrimitives.Layer l, Vector3f at, int stamens,
                              float r, float grow, float alpha) {
        FxPath p = l.path();
        // Detail levels other than L0 use 60% of the stamens, and the result is clamped to 3..40;
        // for example 13 stamens become round(7.8) = 8.
        int count = Math.clamp(Math.round(stamens
                * (l.lod() == FxLod.L0 ? 1f : 0.6f)), 3, 40);
        float curl = l.param("curl", 1.6f);
        float hw = l.param("width", 0.035f) * FxPrimitives.inkScale(l.style());
        float spin = l.param("spin", 0.04f) * l.age();
        if (alpha <= 0.002f || grow <= 0.01f) return;
        Vector3f c = new Vector3f(at);
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f right = new Vector3f(p.right);
        Vector3f fwd = new Vector3f(p.flat);
        for (int k = 0; k < count; k++) {
            float base = (float) (Math.PI * 2) * k / count + spin
                    + 0.35f * FxPrimitives.rand(p.seed, k, 41);
            float len = r * (0.55f + 0.45f * FxPrimitives.rand(p.seed, k, 42));
            float bend = curl * (0.7f + 0.6f * FxPrimitives.rand(p.seed, k, 43));
            // stamens lean in and out of the right/up plane
            float depth = (FxPrimitives.rand(p.seed, k, 44) - 0.5f) * 0.6f;
            float b0 = base, l0 = len, k0 = bend, d0 = depth;
            FxMesh.Curve curve = (s, o) -> {
                // each stamen curls: its angle swings by bend * s^2
                float ang = b0 + k0 * s * s;
                float rr = l0 * s;
                o.set(c).fma(rr * Mth.cos(ang), right)
                        .fma(rr * Mth.sin(ang), up)
                        .fma(rr * d0, fwd);
            };
            // each stamen grows at a slightly jittered rate
            float head = Math.min(1f, grow * (1.1f
                    - 0.2f * FxPrimitives.rand(p.seed, k, 45)));
            // the stamen widens just behind its head
            mesh.ribbon(curve, 0f, head, 14,
                    s -> hw * (0.5f + 0.5f * s)
                            * (1f + 2.6f * FxMesh.smoothstep(head - 0.12f, head - 0.02f, s)),
                    s -> alpha * (0.35f + 0.65f * s),
                    (k + 0.5f) / count, 1f, null);
        }
    }

    // ── the falling crest ──────────────────────────────────────────────

    /** Crest-shaped petals dropping around a point ahead and settling.
     *  Each petal's progress is {@code t = (local - born) / fall}: at or below
     *  zero = not yet born, 0..1 = falling, > 1 = landed and fading. */
    private static void fall(FxMesh mesh, FxPrimitives.Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        FxStyle.Lifetime life = l.style().lifetime();
        int count = Math.clamp(Math.round(l.param("count", 18f)
                * (l.lod() == FxLod.L0 ? 1f : 0.5f)), 1, 60);
        float spread = l.param("spread", 5f);
        float height = l.param("height", 9f);
        float fallTicks = Math.max(4f, l.param("fall", 24f));
        float size = l.param("size", 0.45f);
        float hw = l.param("width", 0.04f) * FxPrimitives.inkScale(l.style());
        float local = Math.max(0f, ph.local());
        float alpha = ph.alpha();
        float window = Math.max(1f, life.in() + life.hold());
        if (alpha <= 0.002f) return;
        Vector3f ground = new Vector3f(p.feet).fma(l.param("ahead", 1.8f), p.flat).add(0, 0.1f, 0);
        final float[] uv = new float[2];
        for (int k = 0; k < count; k++) {
            // Births are spread at random over the in + hold window; a petal whose progress is
            // still at or below zero is skipped entirely.
            float born = window * FxPrimitives.rand(p.seed, k, 51);
            float t = (local - born) / fallTicks;
            if (t <= 0f) continue;
            float a = FxPrimitives.rand(p.seed, k, 52) * (float) (Math.PI * 2);
            // Taking the square root of the random value spreads petals evenly over the disc area
            // instead of bunching them at the centre.
            float d = spread * (float) Math.sqrt(FxPrimitives.rand(p.seed, k, 53));
            // smoothstep descent
            float landed = Math.min(1f, t);
            float eased = landed * landed * (3f - 2f * landed);
            float sz = size * (0.7f + 0.6f * FxPrimitives.rand(p.seed, k, 54));
            // The 0.05 keeps a landed petal just above the ground point instead of level with it.
            float y = height * (1f - eased) + 0.05f;
            float sway = 0.4f * Mth.sin(t * 5f + a);
            Vector3f at = new Vector3f(ground)
                    .fma(d * Mth.cos(a) + sway, p.flat)
                    .fma(d * Mth.sin(a), p.right)
                    .add(0, y, 0);
            // the petal spins about the vertical and tips over as it lands
            float tumble = landed * (float) (Math.PI * 0.5)
                    + 0.6f * FxPrimitives.rand(p.seed, k, 55);
            float spinA = t * 3f + a;
            Vector3f u = new Vector3f(p.right).mul(Mth.cos(spinA)).fma(Mth.sin(spinA), p.flat);
            // u is horizontal and non-zero, since it is a rotation of right toward flat, so its
            // cross product with up is a valid horizontal normal.
            Vector3f n = new Vector3f(u).cross(0, 1, 0).normalize();   // ⊥ u, horizontal
            Vector3f v = new Vector3f(0, 1, 0).mul(Mth.cos(tumble))
                    .fma(Mth.sin(tumble), n);
            // After landing, the petal fades over 1/1.5 of a fall time; for example at t = 1.4 it
            // is at 40% of alpha.
            float fade = alpha * (t > 1f ? Math.max(0f, 1f - (t - 1f) * 1.5f) : 1f);
            if (fade <= 0.01f) continue;
            float turn = a;
            mesh.ribbon((s, o) -> {
                PlumCrest.at(s, turn, uv);
                o.set(at).fma(uv[0] * sz, u).fma(uv[1] * sz, v);
            }, 0f, 1f, 60, s -> hw, s -> fade, (k + 0.5f) / count, 1f, null);
        }
    }

    // ── shared: the draw ramp ──────────────────────────────────────────

    /** Eased draw progress over the layer's local time. {@code draw} defaults
     *  to the style's in + hold window. */
    private static float drawn(FxPrimitives.Layer l) {
        FxStyle.Lifetime life = l.style().lifetime();
        float draw = l.param("draw", Math.max(1f, life.in() + life.hold()));
        // A negative local time is clamped to 0 before the division; draw is at least 1 by
        // default, but an explicit draw param is used as given.
        return ease(Math.max(0, l.phase().local()) / draw);
    }

    /** Smoothstep over 0..1. */
    private static float ease(float x) {
        x = Math.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // ── chains: successive grow layers continuing the same shape ──────

    /** One observed MODE_GROW layer: its stroke number in the chain and its
     *  birth tick. */
    private static final class Form {
        final int n;
        final long born;
        /** Birth tick of the form that replaced this one; it fades out after. */
        long superseded = Long.MAX_VALUE;
        Form(int n, long born) { this.n = n; this.born = born; }
    }
    /** Forms keyed by path serial; pruned once old. */
    private static final Map<Long, Form> forms = new HashMap<>();
    /** Per caster and shape, the serial of the chain's latest form. */
    private static final Map<Long, Long> chains = new HashMap<>();

    private static long clientTick() {
        ClientLevel cl = Minecraft.getInstance().level;
        return cl == null ? 0L : cl.getGameTime();
    }

    /** This layer's form, created on first render. It continues the previous
     *  form of the same caster and shape if that was born within {@code chain}
     *  ticks before it and the chain is not yet complete. */
    private static Form form(FxPrimitives.Layer l) {
        FxPath p = l.path();
        Form f = forms.get(p.serial);
        if (f != null) return f;
        long now = clientTick();
        // Birth is rebuilt from the current tick minus the layer's age, so a form first seen
        // part-way through its life still gets its true birth tick.
        long born = now - (long) l.age();
        // Pruning only starts after more than 64 forms and only drops forms born over 600 ticks
        // ago, so the map can keep growing while every form is recent.
        if (forms.size() > 64) forms.values().removeIf(o -> now - o.born > 600L);
        // Chains are dropped all at once when the map grows large. A later layer then starts again
        // at stroke 1 instead of continuing.
        if (chains.size() > 64) chains.clear();
        // The chain key puts the caster id in the high 32 bits and XORs in a hash of the layer
        // name and style params, so two layers with the same name but different params start
        // separate chains. Because this is a hash, unrelated shapes can share a key.
        long key = ((long) p.casterId << 32) ^ (l.name().hashCode() * 31L + l.style().params().hashCode());
        Long lastSerial = chains.get(key);
        Form last = lastSerial == null ? null : forms.get(lastSerial);
        // The chain only continues when the new form is born at or after the last one and no more
        // than chain ticks after it (default 40), and only while the last stroke number is below
        // 24. Otherwise a new chain starts at 1, so the flower never goes past 24 strokes.
        int n = (last != null && born - last.born <= l.param("chain", 40f)
                && born >= last.born && last.n < FORMS) ? last.n + 1 : 1;
        // the previous form is replaced from this form's birth on
        if (last != null) last.superseded = Math.min(last.superseded, born);
        f = new Form(n, born);
        forms.put(p.serial, f);
        chains.put(key, p.serial);
        return f;
    }

    // ── the growing crest ──

    /** Stroke count per whorl, innermost first (5 + 8 + 11 = 24). */
    private static final int[] WHORLS = { 5, 8, 11 };

    /** Draws the first n strokes of the whorled flower, n taken from the
     *  chain (or the {@code form} param). The newest stroke draws in; at
     *  n = 24 the flower opens and a full bloom grows at its centre. A
     *  superseded form fades out over three ticks. */
    private static void grow(FxMesh mesh, FxPrimitives.Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        Form f = form(l);
        // A positive form param overrides the chain count. Either way the count is clamped to
        // 1..24, the number of strokes in WHORLS.
        int n = Math.clamp(Math.round(l.param("form", 0f)) > 0 ? Math.round(l.param("form", 0f)) : f.n, 1, FORMS);
        float mine = f.born + l.age();
        // Fades linearly to zero over the 3 ticks after the replacement's birth; for example, 1.5
        // ticks after being superseded gone is 0.5.
        float gone = f.superseded == Long.MAX_VALUE ? 1f
                : 1f - Math.clamp((mine - f.superseded) / 3f, 0f, 1f);
        float alpha = ph.alpha() * gone;
        if (alpha <= 0.002f) return;
        boolean finish = n >= FORMS;
        float r = l.param("radius", 1.1f);
        float hw = l.param("width", 0.045f) * FxPrimitives.inkScale(l.style());
        float head = drawn(l);
        float local = Math.max(0, ph.local());
        // Once all 24 strokes are in, the petals scale from 1 up to bloom (default 1.5), easing in
        // over 6 ticks that start after the draw time.
        float open = finish ? 1f + (l.param("bloom", 1.5f) - 1f)
                * ease((local - l.param("draw", 4f)) / 6f) : 1f;
        float turn = (float) Math.toRadians(l.param("turn", 0f)) + l.param("spin", 0.01f)
                * l.age();
        Vector3f c = new Vector3f(centre);
        Vector3f right = new Vector3f(p.right), up = new Vector3f(0, 1, 0);
        Vector3f toward = new Vector3f(p.flat).negate();
        int idx = 0;
        // Strokes are handed out whorl by whorl, innermost first, and stop at n; for example n =
        // 10 gives all 5 inner strokes and 5 of the 8 in the middle whorl.
        for (int w = 0; w < WHORLS.length && idx < n; w++) {
            int count = WHORLS[w];
            // outer whorls are longer and relatively narrower
            float len = r * (0.42f + 0.29f * w) * open;
            float wide = len * (0.50f - 0.06f * w);
            for (int j = 0; j < count && idx < n; j++, idx++) {
                // Only stroke n - 1 follows the draw ramp. Every earlier stroke is drawn in full.
                boolean newest = idx == n - 1;     // only the newest stroke draws in
                float reveal = newest ? head : 1f;
                if (reveal < 0.001f) continue;
                // clockwise from 12 o'clock; odd whorls offset by half a step
                float theta = (float) (Math.PI * 0.5) - (float) (2 * Math.PI) * j / count
                        + (w % 2 == 1 ? (float) Math.PI / count : 0f)
                        + 0.21f * w + turn;
                float dc = Mth.cos(theta), ds = Mth.sin(theta);
                // inner whorls sit slightly closer to the caster
                float lift = 0.03f * (WHORLS.length - w);
                float pa = alpha * (newest ? 1f : finish ? 0.95f : 0.7f);
                FxMesh.Curve curve = (s, o) -> {
                    float phi = (float) (2 * Math.PI) * s;
                    float x = 0.5f * len * (1f - Mth.cos(phi));
                    // At phi = pi the outward distance x peaks at len, and there the half-width
                    // factor is 0.75 + 0.25 * 2 * 0.5 = 1.0.
                    float y = 0.5f * wide * Mth.sin(phi) * (0.75f + 0.25f * (1f - Mth.cos(phi)) * 0.5f);
                    // a small notch pulled in at the petal's outer end
                    x -= 0.08f * len * (float) Math.exp(-((s - 0.5f) * (s - 0.5f)) / 0.0036f);
                    o.set(c).fma(x * dc - y * ds, right).fma(x * ds + y * dc, up).fma(lift, toward);
                };
                // widened tip only while the newest stroke is still drawing
                float tip = newest && reveal < 0.999f ? 3f : 0f;
                mesh.ribbon(curve, 0f, reveal, 28,
                        s -> hw * (0.6f + 0.4f * FxMesh.smoothstep(0f, 0.25f, Math.min(s, 1f - s))
                                + tip * (float) Math.exp(-((reveal - s) * (reveal - s)) / 0.0004f)),
                        s -> pa, (idx + 0.5f) / 24f, !newest && !finish ? 0.75f : 1f, null);
            }
        }
        // stamens at the centre: a few small ones while growing, a full bloom when finished
        float grown = finish ? ease((local - l.param("draw", 4f)) / 5f)
                : Math.min(1f, head) * 0.6f;
        // While growing, the centre bloom has 3 + n / 4 stamens (for example 3 for n = 2 and 8 for
        // n = 20). When finished it uses the count param.
        bloom(mesh, l, c, finish ? Math.round(l.param("count", 16f)) : 3 + n / 4,
                r * (finish ? 0.9f : 0.3f) * open, grown, alpha);
    }

    // ── river / edge / weave / toss

    /** The caster's world position recorded once per tick for a river layer. */
    private static final class Trail {
        /** One world position per recorded tick. */
        final List<Vec3> at = new ArrayList<>();
        long touched;
    }
    private static final java.util.Map<Long, Trail> trails = new java.util.HashMap<>();

    private static Trail trail(FxPrimitives.Layer l) {
        FxPath p = l.path();
        long now = clientTick();
        Trail t = trails.get(p.serial);
        if (t == null) {
            if (trails.size() > 32) trails.values().removeIf(o -> now - o.touched > 200L);
            trails.put(p.serial, t = new Trail());
        }
        t.touched = now;
        int record = Math.round(l.param("record", 14f));
        // Recording stops after record ticks, default 14, so the list holds at most record + 1
        // positions, covering ticks 0 to record.
        int upTo = Math.min((int) l.age(), record);
        Entity e = caster(p);
        // Without the caster entity, the path is simulated from the start
        // position along the flat forward at the path's speed, up to the
        // technique's distance.
        Vec3 start = p.camera.add(p.feet.x, p.feet.y, p.feet.z);
        // The distance is read as a Float, so a distance param stored as another number
        // type would throw here.
        float dist = p.technique == null ? 12f
                : p.technique.params().getOrDefault("distance", 12f).floatValue();
        // Recording catches up on every tick missed since the last call, but a live caster gives
        // only its current position. Any skipped ticks therefore share that one position.
        while (t.at.size() <= upTo) {
            int tick = t.at.size();
            if (e != null && tick > 0) {
                t.at.add(e.position());
            } else if (e != null) {
                t.at.add(start);      // tick 0: the start position
            } else {
                // With no entity, the run distance is speed * tick, capped at the technique
                // distance (default 12).
                float run = Math.min(dist, p.speed * tick);
                t.at.add(start.add(p.flat.x * run, 0, p.flat.z * run));
            }
        }
        return t;
    }

    /** MODE_RIVER: strands stacked up the body, following the recorded path
     *  with their tails lagging behind, plus small crest marks placed along
     *  the path that draw in as the caster passes them. */
    private static void river(FxMesh mesh, FxPrimitives.Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        float alpha = ph.alpha();
        if (alpha <= 0.002f) return;
        Trail t = trail(l);
        Entity e = caster(p);
        float age = l.age();
        int record = Math.round(l.param("record", 14f));
        // Recorded points relative to the camera, plus the caster's
        // interpolated position as the head while still recording.
        java.util.List<Vector3f> pts = new java.util.ArrayList<>();
        java.util.List<Float> ticks = new java.util.ArrayList<>();
        for (int i = 0; i < t.at.size(); i++) {
            Vec3 w = t.at.get(i);
            pts.add(new Vector3f((float) (w.x - p.camera.x), (float) (w.y - p.camera.y),
                    (float) (w.z - p.camera.z)));
            ticks.add((float) i);
        }
        // While still recording, the interpolated position is added as the head, using the
        // fractional age so the head moves between ticks.
        if (e != null && age < record) {
            Vec3 w = e.getPosition(Minecraft.getInstance().getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false));
            pts.add(new Vector3f((float) (w.x - p.camera.x), (float) (w.y - p.camera.y),
                    (float) (w.z - p.camera.z)));
            ticks.add(age);
        }
        int n = pts.size();
        if (n < 2) return;
        float[] cum = new float[n];
        for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + pts.get(i).distance(pts.get(i - 1));
        float total = cum[n - 1];
        if (total < 0.3f) return;                  // barely moved: nothing to draw
        Vector3f side = new Vector3f(p.right);
        // the path parameterised by arc length (0..1 of the total)
        final FxMesh.Curve along = (s, o) -> {
            float d = Math.clamp(s, 0f, 1f) * total;
            int i = 1;
            while (i < n - 1 && cum[i] < d) i++;
            float span = cum[i] - cum[i - 1];
            // Zero-length spans (repeated positions) snap to the end point so the division never
            // hits zero.
            float f = span < 1e-5f ? 1f : (d - cum[i - 1]) / span;
            o.set(pts.get(i - 1)).lerp(pts.get(i), f);
        };
        // converts a tick to the arc length reached at that tick
        java.util.function.ToDoubleFunction<Float> arcAt = tick -> {
            // Arc length at a tick is found by interpolating cumulative length between the two
            // recorded ticks that bracket it. Ticks past the last sample return the full length.
            if (tick <= ticks.get(0)) return 0.0;
            for (int i = 1; i < n; i++) if (ticks.get(i) >= tick) {
                float span = ticks.get(i) - ticks.get(i - 1);
                float f = span < 1e-5f ? 1f : (tick - ticks.get(i - 1)) / span;
                return Mth.lerp(f, cum[i - 1], cum[i]);
            }
            return total;
        };
        // strands from feet to head, each tail lagging a few ticks behind
        int strands = Math.clamp(Math.round(l.param("count", 7f)
                * (l.lod() == FxLod.L0 ? 1f : 0.6f)), 2, 12);
        float body = Math.max(1f, p.eye * 1.1f);
        float hw = l.param("width", 0.05f) * FxPrimitives.inkScale(l.style());
        float trail = l.param("trail", 9f);
        float headS = 1f;
        Vector3f at = new Vector3f();
        for (int k = 0; k < strands; k++) {
            float hh = (k + 0.5f) / strands;
            float h = body * (0.06f + 0.94f * hh);
            // Strands near mid-height lag most. The envelope runs from 0.45 at the feet, peaks at
            // hh of about 0.43, and falls back toward 0.45 near the head.
            float env = 0.45f + 0.55f * Mth.sin((float) Math.PI * Math.min(1f, hh * 1.15f));
            float lag = trail * env * (0.8f + 0.4f * FxPrimitives.rand(p.seed, k, 61));
            // the tail sits where the path was lag ticks ago
            float tailS = (float) (arcAt.applyAsDouble(Math.max(0, age - lag)) / total);
            // The tail is never behind the phase fade value, so strands shorten from the back as
            // the layer fades out.
            tailS = Math.max(tailS, ph.fade());
            if (headS - tailS < 0.01f) continue;
            float ph0 = FxPrimitives.rand(p.seed, k, 62) * (float) (Math.PI * 2);
            float fs = tailS;
            // each strand waves sideways along the path
            mesh.ribbon((s, o) -> {
                along.at(s, o);
                float d = s * total;
                o.add(0, h, 0).fma(0.07f * Mth.sin(d * 1.4f + ph0 + age * 0.35f), side);
            }, tailS, headS, 32,
                    // width and alpha ramp over this strand's own span
                    s -> hw * env * (0.25f + 0.75f * FxMesh.smoothstep(fs, 1f, s)),
                    s -> alpha * 0.85f * FxMesh.smoothstep(fs, fs + (1f - fs) * 0.6f, s),
                    (k + 0.5f) / strands, 0.85f, null);
        }
        // crest marks every stride along the path, each drawing in from the
        // tick the caster reached it
        float stride = Math.max(0.6f, l.param("stride", 1.7f));
        float size = l.param("size", 0.38f);
        float draw = Math.max(1f, l.param("draw", 5f));
        float chw = l.param("step_width", 0.035f) * FxPrimitives.inkScale(l.style());
        Vector3f up2 = new Vector3f(0, 1, 0);
        Vector3f fl = new Vector3f(p.flat);
        int step = 0;
        // The first mark sits at 0.6 of a stride and the rest are spaced one stride apart. At most
        // 24 marks are drawn, and stride is at least 0.6, so the loop always ends.
        for (float d = stride * 0.6f; d < total && step < 24; d += stride, step++) {
            float s = d / total;
            // the tick at which the path reached this distance
            float tick = 0f;
            // The inverse of arcAt: if no cumulative length reaches d, tick stays 0 and the mark
            // draws in from the start.
            for (int i = 1; i < n; i++) if (cum[i] >= d) {
                float span = cum[i] - cum[i - 1];
                tick = Mth.lerp(span < 1e-5f ? 1f : (d - cum[i - 1]) / span,
                        ticks.get(i - 1), ticks.get(i));
                break;
            }
            float reveal = ease((age - tick) / draw);
            if (reveal <= 0.001f) continue;
            along.at(s, at);
            // alternate left and right, slightly raised
            at.add(0, 0.07f, 0).fma(step % 2 == 0 ? -0.22f : 0.22f, side);
            float turn = FxPrimitives.rand(p.seed, step, 63) * (float) (Math.PI * 2);
            stroke(mesh, at, side, fl, size * (0.85f + 0.3f * FxPrimitives.rand(p.seed, step, 64)),
                    turn, 0f, reveal, chw, 2f, alpha, false, (step + 0.5f) / 24f, true, 60);
        }
    }

    /** MODE_EDGE: a blade drawn from the hand along the caster's view
     *  direction, raised by {@code raise} degrees, with wisps spiralling
     *  along it and rising off the tip. */
    private static void edge(FxMesh mesh, FxPrimitives.Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        float alpha = ph.alpha();
        if (alpha <= 0.002f) return;
        Entity e = caster(p);
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vector3f base = hand(p, new Vector3f());
        // the caster's view direction if known, else the path forward
        Vector3f look = e != null ? new Vector3f(e.getViewVector(partial).toVector3f()) : new Vector3f(p.fwd);
        float raise = (float) Math.toRadians(l.param("raise", 30f));
        // Tilts the look direction up by raise: the horizontal part is scaled by cos and sin is
        // added to y. For a level look at 30 degrees that gives a slope of about 0.5/0.87.
        Vector3f dir = new Vector3f(look).mul(Mth.cos(raise)).add(0, Mth.sin(raise), 0).normalize();
        float len = l.param("length", 1.3f);
        float hw = l.param("width", 0.06f) * FxPrimitives.inkScale(l.style());
        float age = l.age();
        float head = drawn(l);
        mesh.ribbon((s, o) -> o.set(base).fma(len * s, dir), 0f, head, 20,
                s -> hw * (0.35f + 0.65f * (float) Math.sqrt(Math.max(0, 1f - s)))
                        * (1f + 0.15f * Mth.sin(age * 0.6f + s * 9f))
                        // flare at the head while still drawing
                        * (1f + 1.5f * FxMesh.smoothstep(head - 0.10f, head, s) * (head < 0.999f ? 1f : 0f)),
                s -> alpha * (0.55f + 0.45f * s), 0.5f, 1f, null);
        // wisps spiralling round the blade and rising past its tip
        Vector3f a1 = new Vector3f(dir).cross(0f, 1f, 0f);
        // When the blade is near vertical, the cross product with up vanishes, so the path's right
        // is used as the first wisp axis.
        if (a1.lengthSquared() < 1e-4f) a1.set(p.right);
        a1.normalize();
        Vector3f a2 = new Vector3f(dir).cross(a1).normalize();
        int wisps = Math.clamp(Math.round(l.param("count", 5f)
                * (l.lod() == FxLod.L0 ? 1f : 0.6f)), 1, 12);
        float period = Math.max(4f, l.param("period", 22f));
        float wl = 0.4f;                     // wisp length in blade-length units
        for (int k = 0; k < wisps; k++) {
            float r0 = FxPrimitives.rand(p.seed, k, 71);
            // Each wisp loops over period ticks with its own random offset, so the wisps are
            // spread out along the blade instead of moving together.
            float phase = ((age / period) + r0) % 1f;
            float h = phase * (1.35f + wl) * head;
            // A wisp is a window wl = 0.4 long that slides from the hand to 1.35 blade lengths.
            // Its front is clipped at 1.35 and its back at 0, so it shrinks at both ends.
            float t0 = Math.max(0f, h - wl), t1 = Math.min(h, 1.35f);
            if (t1 - t0 < 0.02f) continue;
            float ang0 = FxPrimitives.rand(p.seed, k, 72) * (float) (Math.PI * 2);
            float turns = 2.2f + 1.2f * FxPrimitives.rand(p.seed, k, 73);
            float fa = alpha * 0.8f;
            mesh.ribbon((s, o) -> {
                float t = Mth.lerp(s, t0, t1);
                float ang = ang0 + turns * (float) Math.PI * t + age * 0.12f;
                float rr = 0.05f + 0.13f * t;
                // past the blade's length the wisp rises upward
                o.set(base).fma(len * Math.min(t, 1f), dir)
                        .fma(rr * Mth.cos(ang), a1).fma(rr * Mth.sin(ang), a2);
                // Past t = 1, progress along the blade stops at its length and the wisp climbs 0.9
                // per blade length instead. It fades out between 1.05 and 1.35.
                if (t > 1f) o.add(0, 0.9f * (t - 1f), 0);
            }, 0f, 1f, 16, s -> hw * 0.35f * (float) Math.sin((float) Math.PI * s),
               s -> fa * (1f - FxMesh.smoothstep(1.05f, 1.35f, Mth.lerp(s, t0, t1))),
               (k + 0.5f) / wisps, 0.7f, null);
        }
    }

    /** The caster entity from its id, or null if unknown or not loaded. */
    private static @Nullable Entity caster(FxPath p) {
        ClientLevel lvl = Minecraft.getInstance().level;
        return lvl != null && p.casterId >= 0 ? lvl.getEntity(p.casterId) : null;
    }

    /** Rosette offsets {x, y, radius scale}, x and y in units of the ward's
     *  width and height. */
    private static final float[][] ROSETTES = {
            {  0.00f, 0.55f, 1.00f }, {  -0.30f, 0.34f, 0.72f },
            {  0.30f, 0.34f, 0.72f }, { -0.22f, 0.80f, 0.62f },
            {  0.22f, 0.80f, 0.62f }, {  -0.42f, 0.62f, 0.50f },
            {  0.42f, 0.62f, 0.50f } };

    /** MODE_WEAVE: rosettes of five petal arcs, drawn one petal after another.
     *  At the hand only one rosette is drawn; a COUNTER spreads them across
     *  its ward plane. With {@code cycle} > 0 each petal is a moving segment
     *  of length {@code keep} instead of drawing in once. */
    private static void weave(FxMesh mesh, FxPrimitives.Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        float alpha = ph.alpha();
        if (alpha <= 0.002f) return;
        boolean atHand = l.param("hand", 0f) > 0f;
        boolean ward = p.archetype == Technique.Archetype.COUNTER && !atHand;
        // Only a COUNTER drawn away from the hand takes its ward width, height and distance from
        // the path's a, b and c. Otherwise a 4 by 4 area ahead of the feet is used.
        float wardW = ward ? p.major : 4f, wardH = ward ? p.minor : 4f;
        Vector3f plane = atHand ? new Vector3f(centre)
                : new Vector3f(p.feet).fma(ward ? p.third : l.param("ahead", 1.8f), p.flat);
        // The upper bound is 1 at the hand and the table length elsewhere, so b never indexes past
        // ROSETTES.
        int blossoms = Math.clamp(Math.round(l.param("blossoms", 3f)), 1,
                atHand ? 1 : ROSETTES.length);
        float radius = l.param("radius", 1.5f);
        float hw = l.param("width", 0.05f) * FxPrimitives.inkScale(l.style());
        float stagger = l.param("stagger", 1.2f);
        float draw = Math.max(1f, l.param("draw", 5f));
        float cycle = l.param("cycle", 0f);      // 0 = draw once
        float keep = l.param("keep", 0.35f);
        float local = Math.max(0f, ph.local());
        float spin = l.param("spin", 0.004f) * l.age();
        float gap = 0.55f;                       // angle left open at each end of a drawn-once petal (radians)
        Vector3f right = new Vector3f(p.right);
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f toward = new Vector3f(p.flat).negate();
        for (int b = 0; b < blossoms; b++) {
            float[] at = ROSETTES[b];
            Vector3f c = atHand ? new Vector3f(plane)
                    : new Vector3f(plane).fma(at[0] * wardW, right)
                            .add(0, at[1] * wardH, 0);
            float r = radius * (atHand ? 1f : at[2]);
            // alternate rosettes turn in opposite directions
            float dir = spin * (b % 2 == 0 ? 1f : -1f) + 0.4f * b;
            for (int k = 0; k < 5; k++) {
                int idx = b * 5 + k;
                // Petals start one after another across all rosettes, each stagger ticks after the
                // previous one; petal 7 (rosette 1, petal 2) starts at 8.4 ticks with the default
                // 1.2.
                float start = idx * stagger;
                float x = (local - start) / (cycle > 0 ? cycle : draw);
                if (x <= 0f) continue;
                // petal circle centre, clockwise from 12 o'clock
                float theta = (float) (Math.PI * 0.5) - (float) (2 * Math.PI) * k / 5 + dir;
                float pcx = 0.55f * r * Mth.cos(theta), pcy = 0.55f * r * Mth.sin(theta);
                float pr  = 0.45f * r;
                float t0, t1, a0, span;
                if (cycle > 0f) {                // a segment of length keep running round the full circle
                    // In cycle mode x keeps growing past 1, so the segment x - keep .. x runs past
                    // the first turn and keeps circling the petal.
                    t0 = x - keep; t1 = x;
                    a0 = theta + (float) Math.PI;
                    span = (float) (2 * Math.PI);
                } else {                         // drawn in once, leaving a gap at the inner side
                    t0 = 0f; t1 = ease(x);
                    // The drawn-once arc starts half a turn from theta, on the side toward the
                    // rosette centre, and leaves a gap of 0.55 radians at each end, so it covers
                    // 2pi - 1.1 radians.
                    a0 = theta + (float) Math.PI + gap;
                    span = (float) (2 * Math.PI) - 2 * gap;
                }
                if (t1 - t0 < 0.001f) continue;
                float depth = (k % 2 == 0) ? 0.035f : -0.035f;
                float ft0 = t0, ft1 = t1, fa0 = a0, fspan = span;
                boolean moving = cycle > 0f || t1 < 0.999f;
                mesh.ribbon((s, o) -> {
                    float ang = fa0 + fspan * Mth.lerp(s, ft0, ft1);
                    o.set(c).fma(pcx + pr * Mth.cos(ang), right)
                            .fma(pcy + pr * Mth.sin(ang), up)
                            .fma(depth, toward);
                }, 0f, 1f, 30,
                        // a widened head while the petal is still moving
                        s -> hw * (1f + (moving ? 2.4f * (float) Math.exp(-((1f - s) * (1f - s)) / 0.002f) : 0f))
                                * FxMesh.smoothstep(0f, 0.04f, s + 0.01f),
                        s -> alpha * (cycle > 0f ? 0.2f + 0.8f * s : 1f), (idx + 0.5f) / (blossoms * 5), 1f, null);
            }
        }
    }

    /** MODE_TOSS: small crests thrown out from the centre one after another,
     *  spread by yaw, flying out to {@code distance}, dropping a little and
     *  fluttering as they go. */
    private static void toss(FxMesh mesh, FxPrimitives.Layer l) {
        FxPath p = l.path();
        FxClock.Phase ph = l.phase();
        float alpha = ph.alpha();
        if (alpha <= 0.002f) return;
        int count = Math.clamp(Math.round(l.param("count", 6f)
                * (l.lod() == FxLod.L0 ? 1f : 0.6f)), 1, 24);
        float size = l.param("size", 0.26f);
        float fly = Math.max(2f, l.param("fly", 7f));
        float stagger = l.param("stagger", 0.8f);
        // A STRIKE takes its spread and default distance from the path.
        boolean strike = p.archetype == Technique.Archetype.STRIKE;
        // For a STRIKE, p.major is used as the spread as it stands, with no degree conversion, while
        // the spread_deg param is converted from degrees.
        float spread = strike ? p.major : (float) Math.toRadians(l.param("spread_deg", 60f));
        float dist = l.param("distance", strike ? p.minor : 5f);
        float stretch = l.param("stretch", 1.4f);   // crest length along the flight direction
        float hw = l.param("width", 0.028f) * FxPrimitives.inkScale(l.style());
        float local = Math.max(0f, ph.local());
        Vector3f from = new Vector3f(centre);
        final float[] uv = new float[2];
        for (int k = 0; k < count; k++) {
            float t = (local - k * stagger) / fly;
            if (t <= 0f) continue;                       // not yet thrown
            float tt = Math.min(1f, t);
            // Ease-out: go = 1 - (1 - t)^2, so at t = 0.5 a crest has already covered 75% of its
            // reach.
            float go = 1f - (1f - tt) * (1f - tt);       // fast out, slowing down
            float yaw = (FxPrimitives.rand(p.seed, k, 81) - 0.5f) * spread;
            float pitch = (FxPrimitives.rand(p.seed, k, 82) - 0.5f) * 0.25f;
            Vector3f dir = new Vector3f(p.fwd).mul(Mth.cos(yaw)).fma(Mth.sin(yaw), p.right)
                    .fma(pitch, p.up).normalize();
            float reach = dist * (0.7f + 0.3f * FxPrimitives.rand(p.seed, k, 83));
            // The drop grows with the square of progress, up to 0.25 at the end of the flight.
            Vector3f at = new Vector3f(from).fma(reach * go, dir).add(0, -0.25f * tt * tt, 0);
            // each crest flutters about its flight direction
            float spin = FxPrimitives.rand(p.seed, k, 84) * (float) (Math.PI * 2) + t * 9f;
            Vector3f side = new Vector3f(dir).cross(0f, 1f, 0f);
            if (side.lengthSquared() < 1e-4f) side.set(p.right);
            side.normalize();
            Vector3f upish = new Vector3f(side).cross(dir).normalize();
            Vector3f w = new Vector3f(side).mul(Mth.cos(spin)).fma(Mth.sin(spin), upish);
            // Crests dim to 60% of alpha by the end of the flight, then fade out over 0.4 of a
            // flight time; for example at t = 1.2 the fade is 0.6 * 0.5 = 0.3 of alpha.
            float fade = alpha * (t > 1f ? Math.max(0f, 1f - (t - 1f) * 2.5f) : 1f)
                    * (0.6f + 0.4f * (1f - tt));
            if (fade <= 0.01f) continue;
            float sz = size * (0.8f + 0.4f * FxPrimitives.rand(p.seed, k, 85));
            final float turn = FxPrimitives.rand(p.seed, k, 86) * (float) (Math.PI * 2);
            mesh.ribbon((s, o) -> {
                PlumCrest.at(s, turn, uv);
                o.set(at).fma(uv[0] * sz, w).fma(uv[1] * sz * stretch, dir);
            }, 0f, 1f, 48, s -> hw, s -> fade, (k + 0.5f) / count, 1f, null);
        }
    }
}
