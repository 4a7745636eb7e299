/*
 * Registers four cultivation key mappings under one shared Controls category, then drains their
 * queued presses on each client tick. Cultivate and killing-intent presses each send a
 * CultivationInput packet to the server, circulate toggles locally, and environment-damage sends
 * the flipped current setting. Nothing is drained while there is no player or a screen is open.
 */
package com.syrobex.murimcraft.client.cultivation;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.aftermath.EnvironmentDamage;
import com.syrobex.murimcraft.net.CultivationInput;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The cultivation hotkeys (rebindable in Controls). */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CultivationKeys {
    private CultivationKeys() {}

    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
        Identifier.fromNamespaceAndPath("murimcraft", "cultivation"));

    /** Asks the server to cultivate. */
    public static final KeyMapping CULTIVATE = new KeyMapping("key.murimcraft.cultivate",
        InputConstants.Type.KEYBOARD, 11, CATEGORY);

    /** Toggles circulation on the client. */
    public static final KeyMapping CIRCULATE = new KeyMapping("key.murimcraft.circulate",
        InputConstants.Type.KEYBOARD, 21, CATEGORY);

    /** The killing-intent key. Unbound by default. */
    static final KeyMapping KILLING_INTENT = new KeyMapping("key.murimcraft.killing_intent",
        InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * Flips the player's environment-damage setting — see {@link EnvironmentDamage}.
     * Unbound by default.
     */
    static final KeyMapping ENVIRONMENT_DAMAGE = new KeyMapping("key.murimcraft.environment_damage",
        InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), CATEGORY);

    @SubscribeEvent
    static void register(RegisterKeyMappingsEvent event) {
        // The category the four mappings reference is registered in the same event, so Controls
        // can group them.
        event.registerCategory(CATEGORY);
        event.register(CULTIVATE);
        event.register(CIRCULATE);
        event.register(KILLING_INTENT);
        event.register(ENVIRONMENT_DAMAGE);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Returning here skips every consumeClick call, so presses are not drained this tick.
        if (mc.player == null || mc.gui.screen() != null) return;
        // A while loop rather than an if, so each press queued since the last tick sends its own
        // packet and none are dropped.
        while (CULTIVATE.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CultivationInput(
                CultivationInput.Kind.CULTIVATE));
        }
        // Circulation is toggled locally; no packet per keypress.
        while (CIRCULATE.consumeClick()) CirculationClient.toggle();
        while (KILLING_INTENT.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CultivationInput(
                CultivationInput.Kind.KILLING_INTENT));
        }
        while (ENVIRONMENT_DAMAGE.consumeClick()) {
            // Sends an absolute value, the negation of the setting as the client currently reads
            // it, rather than a bare toggle request.
            ClientPacketDistributor.sendToServer(new EnvironmentDamage.Set(
                !EnvironmentDamage.setting(mc.player)));
        }
    }
}
