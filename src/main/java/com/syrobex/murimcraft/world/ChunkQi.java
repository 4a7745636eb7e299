/*
 * Immutable five-element qi pool for one chunk, read and written through MAP_CODEC. Every change
 * builds a new record through the canonical constructor. That constructor clamps capacity to [0,
 * MAX] and energy to [0, capacity], so at, drain and drainAll may overshoot and rely on it. Refill
 * is lazy: at(now) adds energy for the ticks since updated. A chunk starts as UNSURVEYED with zero
 * capacity, and surveyed sets real capacity.
 */
package com.syrobex.murimcraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.ElementTable;

import java.util.List;
import java.util.stream.IntStream;

/**
 * 一个区块的五行灵气，按五行顺序各五项。
 * <p>
 * 惰性结算：存量只在读取时按经过的刻数补回。
 *
 * @param energy   当前存量，夹在 [0, capacity] 内
 * @param capacity 各元素上限，亦为一个补给周期的补给量；不超过 {@link #MAX}
 * @param updated  上次结算的时刻
 * @param surveyed 上次勘测的时刻；{@link #NEVER} 为未勘测
 */
public record ChunkQi(
        List<Float> energy,
        List<Float> capacity, long updated, long surveyed) {

    /**
     * Sentinel for surveyed; updated is never compared with it.
     */
    public static final long NEVER = -1;

    /** 单个元素上限的最大值。 */
    public static final float MAX = 150;

    /**
     * Example: energy 200 with capacity 180 becomes capacity 150 and energy 150; NaN or infinity
     * becomes 0.
     */
    public ChunkQi(List<Float> energy, List<Float> capacity, long updated, long surveyed) {
        if (energy.size() != 5 || capacity.size() != 5)
            throw new IllegalArgumentException("five elements");

        capacity = capacity.stream().map(c -> clamp(c, MAX)).toList();

        var e = new Float[5];
        for (int i = 0; i < 5; i++)
            e[i] = clamp(energy.get(i), capacity.get(i));

        // List.of makes the stored energy list unmodifiable.
        this.energy = List.of(e);
        this.capacity = capacity;
        this.updated = updated;
        this.surveyed = surveyed;
    }

    /** 夹到 [0, max]；非有限值归零。 */
    private static float clamp(float v, float max) {
        return Float.isFinite(v) ? Math.clamp(v, 0, max) : 0;
    }

    /**
     * Exactly five floats per list; decoding goes through the constructor, so saved data is
     * clamped too.
     */
    public static final MapCodec<ChunkQi> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(
                    Codec.FLOAT.listOf(5, 5).fieldOf("energy").forGetter(ChunkQi::energy),
                    Codec.FLOAT.listOf(5, 5).fieldOf("capacity").forGetter(ChunkQi::capacity),
                    Codec.LONG.fieldOf("updated").forGetter(ChunkQi::updated),
                    Codec.LONG.fieldOf("surveyed").forGetter(ChunkQi::surveyed))
            .apply(i, ChunkQi::new));

    private static List<Float> zeros() {
        return List.of(0f, 0f, 0f, 0f, 0f);
    }

    /**
     * 新区块：全零且未勘测。须经 {@link #surveyed(List, long) surveyed} 赋值。
     */
    public static final ChunkQi UNSURVEYED = new ChunkQi(zeros(), zeros(), 0, NEVER);

    public float energy(ElementTable.Element e) {
        return energy.get(e.ordinal());
    }

    public float capacity(ElementTable.Element e) {
        return capacity.get(e.ordinal());
    }

    /**
     * 勘测：设置新上限，并把结算与勘测时刻都记为 now。
     */
    public ChunkQi surveyed(List<Float> newCapacity, long now) {
        // 首次勘测时存量直接填满；再次勘测保留原存量（超出新上限的部分被夹掉）。
        var e = surveyed == NEVER ? newCapacity : energy;
        return new ChunkQi(e, newCapacity, now, now);
    }

    /**
     * 从空补满所需的刻数。
     */
    public static final long REFILL_TICKS = 24000;

    /**
     * 结算补给至 now：按经过时间占 {@link #REFILL_TICKS} 的比例补充，至多补满一个周期。
     */
    public ChunkQi at(long now) {
        long dt = now - updated;
        if (dt <= 0)
            return this; // 时间未前进则不变
        // Example: 6000 ticks gives f = 0.25, adding a quarter of each capacity; 24000 ticks or
        // more gives f = 1, and clamping stops at full.
        float f = Math.min(1f, dt / (float) REFILL_TICKS);
        var e = IntStream.range(0, 5)
                .mapToObj(i -> energy.get(i) + capacity.get(i) * f)
                .toList();
        // updated moves to now so the same ticks are not counted twice; surveyed is kept.
        return new ChunkQi(e, capacity, now, surveyed);
    }

    /**
     * 抽取灵气；结果不低于零。
     *
     * @param element 主气，扣 amount
     * @param mother  相生母，扣一半
     */
    public ChunkQi drain(ElementTable.Element element, ElementTable.Element mother, float amount) {
        // Works on a copy; the constructor floors the results at zero. If element and mother are
        // the same, that element loses 1.5 × amount.
        var e = energy.toArray(Float[]::new);
        e[element.ordinal()] -= amount;
        e[mother.ordinal()] -= amount / 2;
        return new ChunkQi(List.of(e), capacity, updated, surveyed);
    }

    /** 五行均分扣除 amount。 */
    public ChunkQi drainAll(float amount) {
        // Each element loses amount/5 and is floored at zero, so less than amount may really be
        // removed.
        return new ChunkQi(
                energy.stream().map(v -> v - amount / 5).toList(),
                capacity,
                updated,
                surveyed);
    }

    /** 五行存量总和。 */
    public float total() {
        // Summed in double before narrowing back to float.
        return (float) energy.stream().mapToDouble(Float::doubleValue).sum();
    }

    public ElementTable.Element dominant() {
        // Strict comparison means ties go to the lowest ordinal, and an all-zero pool yields the
        // first element.
        int best = 0;
        for (int i = 1; i < 5; i++)
            if (energy.get(i) > energy.get(best))
                best = i;
        return ElementTable.Element.values()[best];
    }
}
