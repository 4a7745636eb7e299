package com.syrobex.murimcraft.client.cultivation;

import com.syrobex.murimcraft.net.CultivationMoment;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * The client half of the cultivation-moment packet: each received moment is resolved against
 * the client level and re-posted on the NeoForge event bus as a {@link Cue}, so presentation
 * code listens for the event rather than handling the packet itself.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CultivationMomentClient {
    private CultivationMomentClient() {
    }

    /** A moment's arrival on the client bus, already resolved to a live entity. */
    public static final class Cue extends Event {
        public final CultivationMoment moment;
        /** The subject, or null when it isn't loaded for this client yet. */
        public final @Nullable Entity entity;
        /** True when the subject is the local player. */
        public final boolean self;

        Cue(CultivationMoment moment, @Nullable Entity entity, boolean self) {
            this.moment = moment;
            this.entity = entity;
            this.self = self;
        }
    }

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        // The lambda runs on whatever thread the payload context delivers on.
        event.register(CultivationMoment.TYPE, ((m, context) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return; // no world to resolve the entity against
            }
            // Null when the subject isn't loaded here; the Cue is still posted so listeners can
            // react without a live entity.
            Entity e = mc.level.getEntity(m.entity());
            // self compares ids against the local player, so it holds even when getEntity found
            // nothing.
            NeoForge.EVENT_BUS.post(new Cue(m, e,
                    mc.player != null && mc.player.getId() == m.entity()));
        }));
    }
}
