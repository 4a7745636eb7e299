/*
 * Holds the state of one piece being forged as an immutable record, with a saved form and a
 * network form built from the same codec. Heat is kept as a value plus the tick it was set, and
 * heatAt cools it lazily to any later tick through cooled, so nothing has to update it every tick.
 * Each with-method returns a new record that differs in one field, so callers must keep the
 * returned value.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A piece being forged: its material, optional pattern, grade, smith, heat, sequence
 * progress and fitted parts. Heat is stored with the time it was last set, so it can be
 * cooled to any later moment.
 */
public record ForgeWork(
        Identifier material,
        Optional<Identifier> pattern,
        ForgeGrade.Grade grade,
        UUID smith,
        String smithName,
        float heat,
        long heatAt,
        ForgeSequence.Snapshot progress,
        List<Part> parts,
        boolean rough
) {

    /** Model name used for a rough piece. */
    public static final String ROUGH_MODEL = "rough";

    /**
     * A new work starts with no fitted parts and is not rough.
     */
    public ForgeWork(Identifier material, Optional<Identifier> pattern,
                     ForgeGrade.Grade grade, UUID smith, String smithName, float heat,
                     long heatAt, ForgeSequence.Snapshot progress) {
        this(material, pattern, grade, smith, smithName, heat, heatAt, progress,
                List.of(), false);
    }

    /**
     * An item fitted to the piece in a named slot, e.g. a robe or a tassel.
     */
    public record Part(String slot, Identifier item, int count) {
        /**
         * count may be left out and then reads as 1; a count outside 1 to 64 fails to decode.
         */
        public static final Codec<Part> CODEC = RecordCodecBuilder.create(i -> i.group(
                ForgePart.SLOT_CODEC.fieldOf("slot").forGetter(Part::slot),
                Identifier.CODEC.fieldOf("item").forGetter(Part::item),
                Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(Part::count)
        ).apply(i, Part::new));
    }

    /**
     * Only material and smith are required, so decoding just those gives grade COMMON, an empty
     * smith name, heat 20 set at tick 0, FRESH progress, no parts and not rough. A smith name over
     * 64 characters or more than 16 parts fails to decode.
     */
    public static final Codec<ForgeWork> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("material").forGetter(ForgeWork::material),
            Identifier.CODEC.optionalFieldOf("pattern").forGetter(ForgeWork::pattern),
            ForgeGrade.Grade.CODEC.optionalFieldOf("grade", ForgeGrade.Grade.COMMON)
                    .forGetter(ForgeWork::grade),
            UUIDUtil.CODEC.fieldOf("smith").forGetter(ForgeWork::smith),
            Codec.string(0, 64).optionalFieldOf("smith_name", "")
                    .forGetter(ForgeWork::smithName),
            Codec.FLOAT.optionalFieldOf("heat", 20f).forGetter(ForgeWork::heat),
            Codec.LONG.optionalFieldOf("heat_at", 0L).forGetter(ForgeWork::heatAt),
            ForgeSequence.Snapshot.CODEC.optionalFieldOf("progress",
                            ForgeSequence.Snapshot.FRESH)
                    .forGetter(ForgeWork::progress),
            Part.CODEC.listOf(0, 16).optionalFieldOf("parts", List.of())
                    .forGetter(ForgeWork::parts),
            Codec.BOOL.optionalFieldOf("rough", false).forGetter(ForgeWork::rough)
    ).apply(i, ForgeWork::new));

    /**
     * The network form reuses the saved codec, so both carry the same fields and defaults.
     */
    public static final StreamCodec<ByteBuf, ForgeWork> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /** Exponential cooling toward an ambient 20 over {@code dt} ticks at rate {@code k}. */
    public static float cooled(float heat, long dt, float k) {
        // A zero or negative elapsed time, or heat at or below ambient, returns the heat
        // unchanged, so cooling never pushes a value below 20.
        if (dt <= 0 || heat <= 20f) return heat;
        // For example, heat 120 with k 0.01 over 100 ticks gives 20 + 100 × e^-1, about 56.8.
        return 20f + (heat - 20f) * (float) Math.exp(-k * dt);
    }

    public float heatAt(long now, float k) {
        // A now earlier than heatAt gives a negative span, which returns the stored heat.
        return cooled(heat, now - heatAt, k);
    }

    public ForgeWork withHeat(float value, long now) {
        // Both heat and its tick are replaced, so cooling restarts from now.
        return new ForgeWork(material, pattern, grade, smith, smithName, value, now,
                progress, parts, rough);
    }

    public ForgeWork withProgress(ForgeSequence.Snapshot next) {
        return new ForgeWork(material, pattern, grade, smith, smithName, heat, heatAt,
                next, parts, rough);
    }

    public ForgeWork withPattern(Optional<Identifier> next) {
        return new ForgeWork(material, next, grade, smith, smithName, heat, heatAt,
                progress, parts, rough);
    }

    public ForgeWork withParts(List<Part> next) {
        // The list is copied into an immutable list, so later changes to the caller's list do not
        // reach the record.
        return new ForgeWork(material, pattern, grade, smith, smithName, heat, heatAt,
                progress, List.copyOf(next), rough);
    }

    public ForgeWork withRough(boolean next) {
        return new ForgeWork(material, pattern, grade, smith, smithName, heat, heatAt,
                progress, parts, next);
    }
}
