package com.syrobex.murimcraft.client.onboarding;

import com.syrobex.murimcraft.onboarding.FirstQuest;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Where the first guide stands, as the server last told this client ({@link FirstQuest.GuideAt});
 * the compass and the map point at it until the player has chosen a path or joined a sect.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class GuideMarker {
    /** The guide's spot, or null while he is hidden or unknown. */
    private static @Nullable BlockPos spot;

    private GuideMarker() {}

    @SubscribeEvent
    static void handlers(RegisterClientPayloadHandlersEvent event) {
        // The spot is written on the client thread; a hidden guide clears it rather than keeping
        // the last one.
        event.register(FirstQuest.GuideAt.TYPE, (at, ctx) -> Minecraft.getInstance().execute(
                () -> spot = at.shown() ? new BlockPos(at.x(), at.y(), at.z()) : null));
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The spot belongs to this session's world.
        spot = null;
    }

    /** The guide's spot, or null when there is none to show. */
    public static @Nullable BlockPos spot() {
        // Written and read on the client thread only.
        return spot;
    }
}
