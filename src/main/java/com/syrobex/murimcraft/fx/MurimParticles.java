package com.syrobex.murimcraft.fx;

import com.syrobex.murimcraft.net.Broadcast;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Murim loose-particle primitives. Particles are sent as {@link MurimParticleBurst} payloads,
 * falling back to vanilla particle packets when no burst can be built.
 *
 * <p>Two common shapes:
 * <ul>
 *   <li><b>{@code cue(...)}</b> — particles marked as cues and always shown.</li>
 *   <li><b>{@code decor(...)}</b> — plain decoration particles; {@code decorShown(...)} also
 *       always shows them.</li>
 * </ul>
 *
 * <p>{@link #burst} builds single bursts for call sites that batch many of them into a
 * {@link MurimParticleGroup}.</p>
 */
public final class MurimParticles {

    private MurimParticles() {}

    public static void decor(ServerLevel level, ParticleOptions particle,
                              double x, double y, double z,
                              int count, double dx, double dy, double dz, double speed) {
        // Decoration with no source: not a cue, not forced, and not marked always-shown.
        send(level, particle, x, y, z, count, dx, dy, dz, speed, false, false, false, null);
    }

    public static void decor(ServerLevel level, ParticleOptions particle,
                              double x, double y, double z,
                              int count, double dx, double dy, double dz, double speed,
                              @Nullable Entity source) {
        send(level, particle, x, y, z, count, dx, dy, dz, speed, false, false, false, source);
    }

    public static void decorShown(ServerLevel level, ParticleOptions particle,
                                   double x, double y, double z,
                                   int count, double dx, double dy, double dz, double speed) {
        send(level, particle, x, y, z, count, dx, dy, dz, speed, false, false, true, null);
    }

    public static void cue(ServerLevel level, ParticleOptions particle,
                            double x, double y, double z,
                            int count, double dx, double dy, double dz, double speed) {
        // Cues are always marked always-shown, so the decorationAllowed flag is true here.
        send(level, particle, x, y, z, count, dx, dy, dz, speed, true, false, true, null);
    }

    public static void cue(ServerLevel level, ParticleOptions particle,
                            double x, double y, double z,
                            int count, double dx, double dy, double dz, double speed,
                            @Nullable Entity source) {
        send(level, particle, x, y, z, count, dx, dy, dz, speed, true, false, true, source);
    }

    public static void cue(ServerPlayer player, ParticleOptions particle, boolean force, boolean alwaysShow,
                            double x, double y, double z,
                            int count, double dx, double dy, double dz, double speed) {
        // The burst carries the player's own id as its source.
        MurimParticleBurst burst = MurimParticleBurst.of(particle, x, y, z, dx, dy, dz, speed, count,
                true, force, alwaysShow, player.getId());
        // No burst could be built, so only this player gets the vanilla packet with the caller's
        // force and alwaysShow flags.
        if (burst == null) {
            if (player.level() instanceof ServerLevel level) {
                level.sendParticles(player, particle, force, alwaysShow, x, y, z, count, dx, dy, dz, speed);
            }
            return;
        }
        Broadcast.send(player, burst);
    }

    /**
     * Build one {@link MurimParticleBurst} for call sites that batch many bursts into a
     * {@link MurimParticleGroup}. May return {@code null} when no burst can be built.
     */
    public static @Nullable MurimParticleBurst burst(ParticleOptions particle,
                                                      double x, double y, double z,
                                                      int count, double dx, double dy, double dz, double speed,
                                                      boolean cue,
                                                      @Nullable Entity source) {
        return MurimParticleBurst.of(particle, x, y, z, dx, dy, dz, speed, count,
                cue, false, cue, source == null ? -1 : source.getId());
    }

    /**
     * Send a {@link MurimParticleRing} to players near its front burst, within the burst's
     * range plus the ring radius.
     */
    public static void ring(ServerLevel level, MurimParticleRing ring) {
        MurimParticleBurst c = ring.front();
        // The radius is added because ring points lie up to radius away from the front burst's
        // center.
        Broadcast.near(level, new Vec3(c.x(), c.y(), c.z()),
                c.range() + ring.radius(), ring);
    }

    /**
     * Send a {@link MurimParticleGroup} to players within 32 blocks plus {@code spread} of
     * {@code at}. An empty list sends nothing.
     */
    public static void group(ServerLevel level, Vec3 at, double spread,
                              List<MurimParticleBurst> bursts) {
        if (bursts.isEmpty()) return;
        Broadcast.near(level, at, 32.0 + spread,
                new MurimParticleGroup(List.copyOf(bursts)));
    }

    private static void send(ServerLevel level, ParticleOptions particle,
                              double x, double y, double z, int count,
                              double dx, double dy, double dz, double speed,
                              boolean cue, boolean forceDraw, boolean decorationAllowed,
                              @Nullable Entity source) {
        // -1 stands for no source entity.
        int sourceId = source == null ? -1 : source.getId();
        MurimParticleBurst burst = MurimParticleBurst.of(particle, x, y, z, dx, dy, dz, speed, count,
                cue, forceDraw, decorationAllowed, sourceId);
        Vec3 at = new Vec3(x, y, z);
        if (burst == null) {
            // Fallback range is 512 blocks when forced and 32 otherwise; the burst's own range is
            // not available here.
            Broadcast.particles(level, source, at, forceDraw ? 512.0 : 32.0,
                    particle, x, y, z, count, dx, dy, dz, speed);
            return;
        }
        Broadcast.near(level, at, burst.range(), burst);
    }
}
