/*
 * Defines the client cinematic options on a single config spec and reports three of them (play,
 * share and watch) to the server as a CineConsent packet. The packet goes out on login and again
 * whenever this spec is reloaded. The letterbox choice is not sent and is only read on the client.
 * Reads go through get, which falls back to defaults until the config has loaded.
 */
package com.syrobex.murimcraft.client.cine;

import com.syrobex.murimcraft.net.CineConsent;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client cinematic settings. The play, share and watch choices are sent to the server on login
 * and whenever the config is reloaded.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CineConfig {

    /**
     * Every option must be defined on this builder before SPEC is built, which is why SPEC comes
     * last among the static fields.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Play cinematics (breakthroughs, ultimates, domains). Off: you keep the normal"
                    + " camera; others still see the world effects.")
            .define("cinematics", true);

    public static final ModConfigSpec.BooleanValue SHARE = BUILDER
            .comment("Let nearby players who watch others' cinematics see yours (also your opponent"
                    + " in a duel).")
            .define("shareMyCinematics", false);

    public static final ModConfigSpec.BooleanValue WATCH = BUILDER
            .comment("Watch the cinematics of nearby players who share theirs. You can skip them at any time.")
            .define("watchOthersCinematics", false);

    public static final ModConfigSpec.BooleanValue LETTERBOX = BUILDER
            .comment("Black bars during cinematics.")
            .define("letterbox", true);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private CineConfig() {}

    /** The configured value, or its default before the config has loaded. */
    static boolean get(ModConfigSpec.BooleanValue v) {
        // Before loading, v.get() cannot be read, so the declared default stands in.
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /** Sends this player's cinematic choices to the server, if connected. */
    public static void send() {
        // Without a connection there is nowhere to send, so nothing happens.
        if (Minecraft.getInstance().getConnection() == null) return;
        ClientPacketDistributor.sendToServer(
                new CineConsent(get(ENABLED), get(SHARE), get(WATCH)));
    }

    @SubscribeEvent
    static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) { send(); }

    @SubscribeEvent
    static void onReload(ModConfigEvent.Reloading event) {
        // Reload events fire for every config, so only this spec counts; execute runs send on the
        // client thread, as the event need not arrive there.
        if (event.getConfig().getSpec() == SPEC) Minecraft.getInstance().execute(CineConfig::send);
    }
}
