/*
 * Progress of absorbing a beast core, as a record with a codec for saving. NONE, all zeros, is the
 * inactive state.
 */
package com.syrobex.murimcraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * 兽核吸收的进度状态。
 */
public record CoreAbsorption(float left, float total, int quality, int ticksLeft, int burnTicks) {
    public static final CoreAbsorption NONE = new CoreAbsorption(0, 0, 0, 0, 0);
    public static final MapCodec<CoreAbsorption> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("left").forGetter(CoreAbsorption::left),
            Codec.FLOAT.fieldOf("total").forGetter(CoreAbsorption::total),
            Codec.INT.fieldOf("quality").forGetter(CoreAbsorption::quality),
            Codec.INT.fieldOf("ticks_left").forGetter(CoreAbsorption::ticksLeft),
            Codec.INT.fieldOf("burn_ticks").forGetter(CoreAbsorption::burnTicks))
            .apply(i, CoreAbsorption::new));

    public boolean active() {
        // Activity depends only on total, so a record with left at 0 but total above 0 still
        // counts as active.
        return total > 0;
    }

    /**
     * 正在吸收且仍有燃烧刻数。
     */
    public boolean burning() {
        // Needs both an active absorption and burn ticks left; NONE is neither.
        return active() && burnTicks > 0;
    }
}
