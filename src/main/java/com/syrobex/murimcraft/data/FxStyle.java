/*
 * Describes a layered visual effect as data and decodes it. DIRECT_CODEC reads a map of named
 * layers, per-key particle counts, an optional telegraph, a first-person alpha and a dantian lock
 * flag, and passes problem() as its check. Each nested record carries its own codec with field
 * ranges and defaults, so most of a layer can be left out of the data. CODEC wraps DIRECT_CODEC
 * with Tiered.codec, and once a style is loaded, drawOrder() gives its layers sorted for drawing.
 */
package com.syrobex.murimcraft.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The declarative half of a method's look: which layers draw, in which
 * order, with what geometry and palette.
 */
public record FxStyle(
        Map<String, Layer> layers,
        Map<String, Integer> particles,
        Optional<Telegraph> telegraph,
        float firstPersonAlpha,
        boolean dantianLock
) {

    /**
     * For callers that don't set the lock: dantianLock becomes false, the same default the codec
     * uses when dantian_lock is absent.
     */
    public FxStyle(Map<String, Layer> layers, Map<String, Integer> particles, Optional<Telegraph> telegraph,
            float firstPersonAlpha) {
        this(layers, particles, telegraph, firstPersonAlpha, false);
    }

    /** The fixed set of visual primitives a layer can draw. */
    public enum Primitive {
        RIBBON, TRAIL_RIBBON, PLANE_RIBBON, SHEATH, FAN_STREAKS,
        HAZE_PLANE, GROUND_WAVE, LINE_DECAL,
        BILLBOARD, DISC, RING, SHELL,
        LIGHTNING, FLASH_PLANE, SHADE, DRAIN_ORB, DRAIN_STREAM, PALM,
        SPIRAL, SIGIL,
        BLADE_ARC, PROJECTILE, PROJECTILE_TRAIL,
        PLUM;

        /**
         * Shared by Layer.CODEC for its one required enum field, primitive.
         */
        static final Codec<Primitive> CODEC = DataCodecs.enumCodec(Primitive.class);
    }

    public enum Pipeline { ADDITIVE, SOFT }

    public enum Trigger { CAST, HIT, PERFECT }

    public enum Shape { LINE, CIRCLE, CONE, RING, WALL }

    /** Dantian slot a layer is bound to. */
    public enum DantianSlot { PRIMARY, ACCENT1, ACCENT2 }

    /**
     * width must be 1-4 and flash_ticks 0-4 (default 0); a layer with no outline keeps
     * Optional.empty().
     */
    public record Outline(int width, int color, int flashTicks) {
        static final Codec<Outline> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 4).fieldOf("width").forGetter(Outline::width),
                DataCodecs.COLOR.fieldOf("color").forGetter(Outline::color),
                Codec.intRange(0, 4).optionalFieldOf("flash_ticks", 0).forGetter(Outline::flashTicks)
        ).apply(i, Outline::new)));
    }

    public record Noise(float scale, float speed, float turbulence) {
        /**
         * Used by Layer.CODEC when a layer omits noise.
         */
        static final Noise DEFAULT = new Noise(1.0f, 0.5f, 0.3f);
        static final Codec<Noise> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.NON_NEGATIVE.fieldOf("scale").forGetter(Noise::scale),
                DataCodecs.NON_NEGATIVE.fieldOf("speed").forGetter(Noise::speed),
                DataCodecs.NON_NEGATIVE.fieldOf("turbulence").forGetter(Noise::turbulence)
        ).apply(i, Noise::new)));
    }

    public record Taper(float head, float tail) {
        static final Codec<Taper> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.UNIT.fieldOf("head").forGetter(Taper::head),
                DataCodecs.UNIT.fieldOf("tail").forGetter(Taper::tail)
        ).apply(i, Taper::new)));
    }

    /**
     * Each phase is 0-200 ticks, so a layer lasts 1 to 600 ticks: the check returns a message only
     * when all three are 0, so 0/0/1 passes but 0/0/0 does not.
     */
    public record Lifetime(int in, int hold, int out) {
        static final Codec<Lifetime> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 200).fieldOf("in").forGetter(Lifetime::in),
                Codec.intRange(0, 200).fieldOf("hold").forGetter(Lifetime::hold),
                Codec.intRange(0, 200).fieldOf("out").forGetter(Lifetime::out)
        ).apply(i, Lifetime::new)), l -> l.in + l.hold + l.out == 0 ? "lifetime must be at least 1 tick" : null);
    }

    public record Layer(
            Primitive primitive,
            Pipeline pipeline,
            int order,
            Trigger trigger,
            int delay,
            boolean spanActive,
            float edgeHardness,
            float coreWidth,
            Optional<Outline> outline,
            Noise noise,
            Taper taper,
            Lifetime lifetime,
            List<Integer> palette,
            Map<String, Float> params,
            Optional<DantianSlot> dantianSlot
    ) {
        /**
         * Only primitive and palette are required; omitted fields become ADDITIVE, order 0 (range
         * -100..100), CAST, delay 0, no span, edge hardness 0.5, core width 0.3, Noise.DEFAULT, a
         * 0-to-1 taper, a 2/2/4 lifetime (8 ticks) and no params. The check needs 1-4 palette
         * colours, so an empty list or five colours yields a message.
         */
        static final Codec<Layer> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Primitive.CODEC.fieldOf("primitive").forGetter(Layer::primitive),
                DataCodecs.enumCodec(Pipeline.class).optionalFieldOf("pipeline", Pipeline.ADDITIVE).forGetter(Layer::pipeline),
                Codec.intRange(-100, 100).optionalFieldOf("order", 0).forGetter(Layer::order),
                DataCodecs.enumCodec(Trigger.class).optionalFieldOf("trigger", Trigger.CAST).forGetter(Layer::trigger),
                Codec.intRange(0, 200).optionalFieldOf("delay", 0).forGetter(Layer::delay),
                Codec.BOOL.optionalFieldOf("span_active", false).forGetter(Layer::spanActive),
                DataCodecs.UNIT.optionalFieldOf("edge_hardness", 0.5f).forGetter(Layer::edgeHardness),
                DataCodecs.UNIT.optionalFieldOf("core_width", 0.3f).forGetter(Layer::coreWidth),
                Outline.CODEC.optionalFieldOf("outline").forGetter(Layer::outline),
                Noise.CODEC.optionalFieldOf("noise", Noise.DEFAULT).forGetter(Layer::noise),
                Taper.CODEC.optionalFieldOf("taper", new Taper(0.0f, 1.0f)).forGetter(Layer::taper),
                Lifetime.CODEC.optionalFieldOf("lifetime", new Lifetime(2, 2, 4)).forGetter(Layer::lifetime),
                DataCodecs.COLOR.listOf().fieldOf("palette").forGetter(Layer::palette),
                Codec.unboundedMap(Codec.STRING, DataCodecs.NON_NEGATIVE).optionalFieldOf("params", Map.of()).forGetter(Layer::params),
                DataCodecs.enumCodec(DantianSlot.class).optionalFieldOf("dantian_slot").forGetter(Layer::dantianSlot)
        ).apply(i, Layer::new)), l -> l.palette.isEmpty() || l.palette.size() > 4 ? "palette needs 1-4 colours" : null);
    }

    public record Telegraph(Shape shape, float alpha) {
        static final Codec<Telegraph> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                DataCodecs.enumCodec(Shape.class).fieldOf("shape").forGetter(Telegraph::shape),
                DataCodecs.UNIT.fieldOf("alpha").forGetter(Telegraph::alpha)
        ).apply(i, Telegraph::new)));
    }

    /**
     * Caps each particles entry (0..64 in the codec) and, in problem(), their total.
     */
    public static final int PARTICLE_BUDGET = 64;

    /**
     * The lambda calls the canonical five-argument constructor; problem() is the check handed to
     * strict alongside it.
     */
    public static final Codec<FxStyle> DIRECT_CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Layer.CODEC).fieldOf("layers").forGetter(FxStyle::layers),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, PARTICLE_BUDGET)).optionalFieldOf("particles", Map.of()).forGetter(FxStyle::particles),
            Telegraph.CODEC.optionalFieldOf("telegraph").forGetter(FxStyle::telegraph),
            DataCodecs.UNIT.optionalFieldOf("first_person_alpha", 1.0f).forGetter(FxStyle::firstPersonAlpha),
            Codec.BOOL.optionalFieldOf("dantian_lock", false).forGetter(FxStyle::dantianLock)
    ).apply(i, (layers, particles, telegraph, first, lock) -> new FxStyle(layers, particles, telegraph, first, lock))), FxStyle::problem);

    public static final Codec<Tiered<FxStyle>> CODEC = Tiered.codec(DIRECT_CODEC);

    /**
     * Returns the first problem found, or null, testing in this order: no layers, then a bad layer
     * name, then the particle total.
     */
    private String problem() {
        if (layers.isEmpty()) return "fx needs at least one layer";
        for (String id : layers.keySet()) {
            // Only lowercase letters and underscores, so "core_glow" passes while "Core1" or
            // "glow-2" returns a message.
            if (!id.matches("[a-z_]+")) return "Layer name must be [a-z_]+: " + id;
        }
        int budget = particles.values().stream().mapToInt(Integer::intValue).sum();
        // Per-entry ranges alone don't catch this: {a: 40, b: 30} keeps each value within 0..64,
        // yet the total of 70 exceeds 64.
        if (budget > PARTICLE_BUDGET) return "particles " + budget + " exceed the budget of " + PARTICLE_BUDGET;
        return null;
    }

    /** Layers in draw order: by `order`, then by id for stability. */
    public List<Map.Entry<String, Layer>> drawOrder() {
        // Ties on order break by key, so the result doesn't depend on the map's iteration order:
        // aura(-5), core(0), glow(0) draw in that order. Stream.toList gives an unmodifiable list.
        return layers.entrySet().stream()
                .sorted(Comparator.<Map.Entry<String, Layer>>comparingInt(e -> e.getValue().order())
                        .thenComparing(Map.Entry::getKey))
                .toList();
    }
}
