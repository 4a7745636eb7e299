package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * 龟息诀: a timed stillness drill. Starting it stills the circulation and holds the breath for
 * {@link #SECONDS} seconds of game time.
 */
public final class TurtleBreathing {

    /**
     * Game time advances 20 ticks a second, so 40 seconds is 800 ticks.
     */
    public static final int SECONDS = 40;

    private TurtleBreathing() {
    }

    /** @param until the gameTime the breath ends at, 0 for none. */
    public record Breath(long until) {

        public static final Breath NONE = new Breath(0L);

        public static final MapCodec<Breath> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.LONG.optionalFieldOf("until", 0L).forGetter(Breath::until)
        ).apply(i, (Function<Long, Breath>) Breath::new));

        public static final Codec<Breath> CODEC = MAP_CODEC.codec();
    }

    public static boolean active(LivingEntity entity) {
        // Strictly greater: at the tick equal to until the breath is already over, and NONE (0) is
        // never active.
        return entity.getData(MurimAttachments.TURTLE_BREATHING).until() > entity.level().getGameTime();
    }

    public static long until(LivingEntity entity) {
        return entity.getData(MurimAttachments.TURTLE_BREATHING).until();
    }

    public static void start(ServerPlayer player) {
        // Circulation is stilled before the breath is stored, so starting again simply restarts
        // the timer from now.
        Circulation.still(player);
        // Multiplying by 20L keeps the sum in long arithmetic; at game time 1000 the breath ends
        // at 1800.
        long until = player.level().getGameTime() + SECONDS * 20L;
        player.setData(MurimAttachments.TURTLE_BREATHING, new Breath(until));
        player.sendSystemMessage(Component.translatable("murimcraft.turtle.start"));
    }

    /** Clears an active breath; does nothing otherwise. */
    public static void stop(ServerPlayer player) {
        // Skipping an expired breath leaves its old until in place; active() already reads it as
        // over.
        if (!active(player)) {
            return;
        }
        player.setData(MurimAttachments.TURTLE_BREATHING, Breath.NONE);
    }
}
