/*
 * Keeps the latest trap positions and kinds sent by the server, and on every even game tick, while
 * a level is loaded and not paused, spawns one particle above each listed block. Each payload
 * replaces both lists wholesale, so an empty payload stops the shimmer.
 */
package com.syrobex.murimcraft.client.tang;

import com.syrobex.murimcraft.tang.TangTrapBlockEntity;
import com.syrobex.murimcraft.tang.TrapSight;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Particles above the trap positions the server sends by TrapSight: enchant particles over claw traps, end rods
    over the rest. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TrapShimmer {
    private TrapShimmer() {}

    /**
     * Positions are packed as longs in BlockPos form, and index i pairs with kind i.
     */
    private static List<Long> pos = List.of();
    private static List<Integer> kind = List.of();

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        event.register(TrapSight.TYPE, (sight, ctx) ->
                Minecraft.getInstance().execute(() -> { pos = sight.pos(); kind = sight.kind(); }));
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || pos.isEmpty()) return;
        if ((mc.level.getGameTime() & 1) != 0) return; // every other tick is enough shimmer
        // Taking the shorter length keeps a mismatched pair of lists from indexing past the end of
        // either one.
        int n = Math.min(pos.size(), kind.size());
        for (int i = 0; i < n; i++) {
            var at = BlockPos.of(pos.get(i));
            SimpleParticleType particle = kind.get(i) == TangTrapBlockEntity.Kind.CLAW.ordinal()
                    ? ParticleTypes.ENCHANT
                    : ParticleTypes.END_ROD;
            // The particle starts centred over the block, 0.05 above its top face, with a small
            // upward speed of 0.04.
            mc.level.addParticle(particle, at.getX() + 0.5, at.getY() + 1.05, at.getZ() + 0.5, 0, 0.04, 0);
        }
    }
}
