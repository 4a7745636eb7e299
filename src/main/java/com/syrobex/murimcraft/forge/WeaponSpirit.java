package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A weapon's spirit: its stage (0 dormant up to {@link #MAX_STAGE}), the growth points gathered
 * toward the next stage, whether it has slain a stronger foe, and the names of the bearers who
 * carried it, oldest first, at most {@link #MASTERS} of them.
 */
public record WeaponSpirit(int stage, float points, boolean slain, List<String> masters) {

    /** The highest stage a spirit can reach. */
    public static final int MAX_STAGE = 3;
    /** How many bearers' names the blade keeps. */
    public static final int MASTERS = 8;

    /** A fresh, dormant spirit: stage 0, no points, nothing slain, never carried. */
    public static final WeaponSpirit DORMANT = new WeaponSpirit(0, 0f, false, List.of());

    /**
     * Every field falls back to its dormant value when absent, so an empty saved component decodes
     * to DORMANT; a stage above MAX_STAGE, negative points or more than MASTERS names fail to
     * decode.
     */
    public static final Codec<WeaponSpirit> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, MAX_STAGE).optionalFieldOf("stage", 0).forGetter(WeaponSpirit::stage),
            Codec.floatRange(0f, Float.MAX_VALUE).optionalFieldOf("points", 0f)
                    .forGetter(WeaponSpirit::points),
            Codec.BOOL.optionalFieldOf("slain", false).forGetter(WeaponSpirit::slain),
            Codec.string(0, 64).listOf(0, MASTERS).optionalFieldOf("masters", List.of())
                    .forGetter(WeaponSpirit::masters)
    ).apply(i, WeaponSpirit::new));

    /**
     * The network form carries the same four fields in record order and caps the list at MASTERS
     * on read, but does not range-check stage or points.
     */
    public static final StreamCodec<ByteBuf, WeaponSpirit> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WeaponSpirit::stage,
            ByteBufCodecs.FLOAT, WeaponSpirit::points,
            ByteBufCodecs.BOOL, WeaponSpirit::slain,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(MASTERS)), WeaponSpirit::masters,
            WeaponSpirit::new
    );

    public WeaponSpirit withStage(int stage) { return new WeaponSpirit(stage, points, slain, masters); }

    public WeaponSpirit withPoints(float points) { return new WeaponSpirit(stage, points, slain, masters); }

    public WeaponSpirit withSlain(boolean slain) { return new WeaponSpirit(stage, points, slain, masters); }

    /**
     * Records that this bearer carried the blade, unless the name is empty or already the last one.
     * Keeps the most recent bearers; re-carrying moves a name to the end rather than repeating it.
     */
    public WeaponSpirit carriedBy(String name) {
        // An empty name is ignored so that a bearer with no name is never stored.
        if (name.isEmpty() || !masters.isEmpty() && masters.getLast().equals(name)) return this;
        List<String> next = new ArrayList<>(masters);
        // Removing first is what moves an existing name to the end instead of listing it twice.
        next.remove(name);
        next.add(name);
        while (next.size() > MASTERS) next.removeFirst();
        return new WeaponSpirit(stage, points, slain, List.copyOf(next));
    }

    /**
     * A new bearer takes over: stages above 1 drop by one, the points are capped at what the new
     * stage needs, and the slain mark survives only at stage 2 or above. The new bearer is recorded.
     */
    public WeaponSpirit newMaster(ArtifactRules.Spirit rules, String name) {
        // Stages 0 and 1 are kept; only stages 2 and 3 lose one, so a stage-3 spirit falls to 2.
        int next = stage <= 1 ? stage : stage - 1;
        // Capping at what the kept stage needs stops the old bearer's points from carrying the new
        // bearer straight back up.
        float carried = Math.min(points, rules.needs(next));
        // A spirit that falls to stage 1 forgets its kill, so it must slay again to reach stage 2.
        return new WeaponSpirit(next, carried, slain && next >= 2, masters).carriedBy(name);
    }
}
