package com.syrobex.murimcraft.client.war.mass;

import net.minecraft.world.item.ItemStack;

/**
 * Per-figure cached render state: the last lightmap sample, the evaluated
 * pose and the held-item snapshot.
 */
final class FigureCache {
    /**
     * Light is resampled after this many ticks, counted from lightAt.
     */
    static final int LIGHT_TICKS = 20;

    /** Packed lightmap; {@link #lightPos} stays {@code Long.MIN_VALUE} until the first sample. */
    int light;
    long lightPos = Long.MIN_VALUE;
    /** Time at which {@link #light} was sampled. */
    long lightAt;
    /** Evaluated pose data. */
    final float[] pose = new float[48];
    /**
     * Visibility state captured alongside the pose.
     */
    int visible;
    /** Equipment snapshot; -1 until the first one is taken. */
    int kind = -1;
    boolean held;
    ItemStack item = ItemStack.EMPTY;
    /** Time at which {@link #pose} was evaluated, or NaN. */
    double posedAt = Double.NaN;

}
