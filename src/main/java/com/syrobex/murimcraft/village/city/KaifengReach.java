package com.syrobex.murimcraft.village.city;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Entry point that paints the city into a chunk, in the overworld only. */
public final class KaifengReach {

    private KaifengReach() {}

    public static void build(WorldGenLevel level, ChunkAccess chunk) {
        // The test is made per chunk, so the painter sees overworld chunks only.
        if (level.getLevel().dimension() != Level.OVERWORLD) return;
        KaifengPaint.paint(level, chunk);
    }
}
