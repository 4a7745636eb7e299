package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A body's trained resistance to poisons: its points (0..300), the last day
 * each poison trained it, and the tick an antidote lasts until.
 */
public record PoisonBody(int points, Map<String, Long> trained, long antidoteUntil) {

    public static final PoisonBody EMPTY = new PoisonBody(0, Map.of(), 0L);

    /**
     * Any constructor or decode clamps points, so 500 becomes 300 and -4 becomes 0.
     */
    public PoisonBody {
        points = Math.clamp(points, 0, 300);
        // Copied so a caller's map cannot change the record later; null keys or values would
        // throw.
        trained = Map.copyOf(trained);
    }

    /** A copy whose antidote lasts until {@code tick}. */
    public PoisonBody withAntidoteUntil(long tick) {
        return new PoisonBody(points, trained, tick);
    }

    /** Whether {@code poison} has not yet trained the body on {@code day}. */
    public boolean fresh(String poison, long day) {
        Long last = trained.get(poison);
        // Training on the same day is not fresh, so each poison trains at most once per day.
        return last == null || last < day;
    }

    /** Records training by {@code poison} on {@code day} and adds a point. */
    public PoisonBody trainedBy(String poison, long day) {
        // Copies the map because the stored one is immutable.
        Map<String, Long> next = new HashMap<>(trained);
        next.put(poison, day);
        // Past 300 the clamp holds points at 300 while the day is still recorded.
        return new PoisonBody(points + 1, next, antidoteUntil);
    }

    /** The wire form leaves out the per-poison training days. */
    public static final StreamCodec<ByteBuf, PoisonBody> STREAM = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PoisonBody::points,
            ByteBufCodecs.VAR_LONG, PoisonBody::antidoteUntil,
            (points, until) -> new PoisonBody(points, Map.of(), until));

    /** The saved form, with every field. */
    public static final MapCodec<PoisonBody> MAP_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.INT.optionalFieldOf("points", 0).forGetter(PoisonBody::points),
                    Codec.unboundedMap(Codec.STRING,
                            Codec.LONG).optionalFieldOf("trained", Map.of()).forGetter(PoisonBody::trained),
                    Codec.LONG.optionalFieldOf("antidote_until", 0L).forGetter(PoisonBody::antidoteUntil))
                    .apply(i, PoisonBody::new));
}
