package com.syrobex.murimcraft.client.innerworld;

import com.syrobex.murimcraft.net.InnerWorldSky;

import net.minecraft.util.ARGB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

import org.joml.Vector3fc;

/**
 * Client side of the inner world's sky tone: the colour the server sends replaces the sky
 * colour and, slightly darkened, the fog colour. The tone clears on logout; without one the
 * given fallback colours are used.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class InnerWorldSkyClient {

    /** The received tone, packed 0xRRGGBB, or {@code -1} when nothing is heard. */
    private static volatile int rgb = -1;

    private InnerWorldSkyClient() {}

    @SubscribeEvent
    static void registerHandler(RegisterClientPayloadHandlersEvent event) {
        event.register(InnerWorldSky.TYPE, (sky, context) -> {
            // This overwrites any earlier tone. A negative value sent here makes the sky fall
            // back, exactly as if none had been heard.
            rgb = sky.rgb();
        });
    }

    @SubscribeEvent
    static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset so the tone from one session does not tint the sky after joining another world.
        rgb = -1;
    }

    /** The sky tone, or {@code fallback} when nothing is heard. */
    public static Vector3fc sky(Vector3fc fallback) {
        // Read once into a local so the check and the conversion use the same value, even if the
        // handler writes in between.
        int c = rgb;
        return c < 0 ? fallback : ARGB.vector3fFromRGB24(c);
    }

    /** The fog tone, or {@code fallback} when nothing is heard. */
    public static Vector3fc fog(Vector3fc fallback) {
        int c = rgb;
        // The fog uses the sky tone with each channel scaled to 82 percent, so it is slightly
        // darker.
        return c < 0 ? fallback : ARGB.vector3fFromRGB24(ARGB.scaleRGB(c, 0.82f));
    }
}
