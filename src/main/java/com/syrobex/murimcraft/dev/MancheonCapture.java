/*
 * Runs a timed particle show for a capture. arm stores the capture id and floor height, sets a
 * deadline 400 game ticks ahead and fires one burst. tick, called with the server, bursts on every
 * tenth overworld game tick until the deadline, then clears the id, which disarms it. burst
 * chooses particle kinds from words in the id and draws at fixed world coordinates above the
 * floor.
 */
package com.syrobex.murimcraft.dev;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Particle staging for sky-mark reference captures, repeated every ten ticks while armed.
 */
public final class MancheonCapture {
    private static String id = "";
    private static long until;
    private static int floor;

    private MancheonCapture() {}

    public static void arm(ServerLevel level, ServerPlayer player, String capture, int floorY) {
        id = capture;
        floor = floorY;
        until = level.getGameTime() + 400;
        burst(level);
    }

    public static void tick(MinecraftServer server) {
        if (id.isEmpty()) return;
        ServerLevel level = server.overworld();
        if (level.getGameTime() > until) { id = ""; return; }
        if (level.getGameTime() % 10 == 0) burst(level);
    }

    private static void burst(ServerLevel level) {
        boolean thunder = id.contains("thunder");
        boolean senses = id.contains("senses");
        // Each row holds eight particles 1.1 apart, so 16 makes two rows 1.2 apart in z and
        // thunder makes one. Heights cycle through 0, 0.4 and 0.8 above floor plus 6.5.
        int n = thunder ? 8 : 16;
        double y = floor + 6.5;
        SimpleParticleType hang = thunder ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD;
        for (int i = 0; i < n; i++) {
            double x = -4.0 + (i % 8) * 1.1;
            double z = 6.0 + (i / 8) * 1.2;
            level.sendParticles(hang, x, y + (i % 3) * 0.4, z, thunder ? 3 : 2,
                    0.15, 0.30, 0.15, 0.01);
        }
        if (senses) {
            level.sendParticles(ParticleTypes.WITCH, 0.5, floor + 3.2, 8.0,
                    12, 0.6, 0.4, 0.4, 0.02);
        }
        // Every fourth ten-tick beat adds a row of flames.
        if ((level.getGameTime() / 10) % 4 == 3) {
            for (int i = 0; i < n; i++) {
                level.sendParticles(ParticleTypes.FLAME, -4.0 + (i % 8) * 1.1, floor + 2.2, 8.0,
                        2, 0.10, 0.05, 0.10, 0.01);
            }
        }
    }
}
