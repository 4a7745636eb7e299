package com.syrobex.murimcraft.alchemy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A particle pillar rising over a bench for {@link #TICKS} ticks, redrawn on
 * the server tick.
 */
public final class PillarFx {

    /**
     * At 40 ticks the pillar thins out once 10 or fewer ticks remain.
     */
    public static final int TICKS = 40;
    public static final int HEIGHT = 9;

    private PillarFx() {
    }

    private static final DustColorTransitionOptions HALO =
            new DustColorTransitionOptions(0xFFD34E, 0xC070FF, 2.2f);
    private static final DustColorTransitionOptions CORE =
            new DustColorTransitionOptions(0xA23CFF, 0x7A1FE8, 3.6f);

    private record Pillar(ResourceKey<Level> level,
                          BlockPos pos, int[] left) {
    }

    /**
     * Shared static list touched only from server-thread events and calls.
     */
    private static final List<Pillar> ACTIVE = new ArrayList<>();

    /**
     * Counts every live pillar down each server tick, redrawing it on even
     * ticks and dropping it once it runs out or its level is gone; all
     * pillars are cleared when the server stops.
     */
    static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Most ticks have no pillar, so the iterator is skipped.
            if (ACTIVE.isEmpty()) {
                return;
            }
            Iterator<Pillar> it = ACTIVE.iterator();
            while (it.hasNext()) {
                Pillar p = it.next();
                ServerLevel level = event.getServer().getLevel(p.level());
                // Counts down before the check, so a pillar started at TICKS gets 40 ticks, the
                // last drawn at 0.
                p.left()[0]--;
                // A level unloaded or removed drops its pillars too.
                if (level == null || p.left()[0] < 0) {
                    it.remove();
                    continue;
                }
                // draw every other tick
                if ((p.left()[0] & 1) == 0) {
                    draw(level, p.pos(), p.left()[0]);
                }
            }
        });
        // Clears the list so pillars from a stopped world never carry into the next server start.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) ->
                ACTIVE.clear());
    }

    /** Starts a pillar over {@code pos} lasting {@link #TICKS} ticks. */
    public static void start(ServerLevel level, BlockPos pos) {
        // An immutable position keeps a mutable cursor passed in from moving the pillar.
        ACTIVE.add(new Pillar(level.dimension(), pos.immutable(), new int[]{TICKS}));
        // Draws once right away so the pillar shows on the tick it starts.
        draw(level, pos, TICKS);
    }

    /** Starts a pillar over {@code pos} that does not run out on its own. */
    public static void startForCapture(ServerLevel level, BlockPos pos) {
        // It lasts about Integer.MAX_VALUE ticks, so in practice it ends only when its level is
        // gone or the server stops.
        ACTIVE.add(new Pillar(level.dimension(), pos.immutable(), new int[]{Integer.MAX_VALUE}));
        // The first frame uses TICKS so it draws at full density.
        draw(level, pos, TICKS);
    }

    public static boolean active() {
        return !ACTIVE.isEmpty();
    }

    /**
     * One frame of the pillar: a halo and a core column {@link #HEIGHT}
     * blocks tall, plus a burst of end-rod sparks at its foot.
     */
    private static void draw(ServerLevel level, BlockPos pos, int left) {
        double x = pos.getX() + 0.5;
        double z = pos.getZ() + 0.5;
        // the last quarter of the pillar thins out
        boolean full = left > TICKS / 4;
        // Particles every 0.6 blocks over HEIGHT blocks give 15 layers starting one block above
        // pos.
        for (double y = pos.getY() + 1.0; y < pos.getY() + 1.0 + HEIGHT; y += 0.6) {
            level.sendParticles(HALO, x, y, z, full ? 2 : 1, 0.42, 0.15, 0.42, 0.0);
            level.sendParticles(CORE, x, y, z, full ? 3 : 1, 0.12, 0.2, 0.12, 0.0);
        }
        level.sendParticles(ParticleTypes.END_ROD, x, pos.getY() + 1.1, z,
                full ? 3 : 1, 0.3, 0.0, 0.3, 0.06);
    }
}
