package com.syrobex.murimcraft.sound;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Server-to-client description of one area where a music cue plays:
 *  a circle of radius {@code hx} when {@code round}, otherwise a box with
 *  half-extents {@code hx} and {@code hz}, centred on {@code cx, cz}. */
public record MusicRegion(String music, boolean round, int cx, int cz, int hx, int hz) {

    /**
     * Fields go on the wire in record order. A music name longer than 64 characters cannot be
     * encoded.
     */
    public static final StreamCodec<ByteBuf, MusicRegion> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64), MusicRegion::music,
                    ByteBufCodecs.BOOL, MusicRegion::round,
                    ByteBufCodecs.VAR_INT, MusicRegion::cx,
                    ByteBufCodecs.VAR_INT, MusicRegion::cz,
                    ByteBufCodecs.VAR_INT, MusicRegion::hx,
                    ByteBufCodecs.VAR_INT, MusicRegion::hz,
                    MusicRegion::new);

    /** Signed distance beyond the region's edge: zero or negative inside,
     *  positive outside. */
    public double outside(double x, double z) {
        double dx = Math.abs(x - cx);
        double dz = Math.abs(z - cz);
        // The box uses the larger per-axis overshoot, not the true corner distance. Box at 0,0
        // with hx 10, hz 5, probed at (12, 3): max(2, -2) = 2. Circle of radius 252 probed 300
        // blocks away: 48.
        return round ? Math.hypot(dx, dz) - hx : Math.max(dx - hx, dz - hz);
    }
}
