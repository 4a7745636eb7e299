/*
 * Registers all fourteen HPKeyMappings key bindings through RegisterKeyMappingsEvent, the same set
 * that HPClientGameEvents drains each client tick, so every polled key is known to the game and
 * can be rebound in its controls.
 */
package com.syrobex.murimcraft.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HPClientModEvents {
    private HPClientModEvents() {
    }

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(HPKeyMappings.BATTLE_STANCE);
        event.register(HPKeyMappings.MEDITATION);
        event.register(HPKeyMappings.BREAKTHROUGH);
        // Technique keys 1 to 5 correspond to the cast slot indices 0 to 4 sent by
        // HPClientGameEvents.
        event.register(HPKeyMappings.TECHNIQUE_1);
        event.register(HPKeyMappings.TECHNIQUE_2);
        event.register(HPKeyMappings.TECHNIQUE_3);
        event.register(HPKeyMappings.TECHNIQUE_4);
        event.register(HPKeyMappings.TECHNIQUE_5);
        event.register(HPKeyMappings.MOBILITY_MODE);
        event.register(HPKeyMappings.SPEED_CONTROL);
        event.register(HPKeyMappings.JUMP_CONTROL);
        event.register(HPKeyMappings.HIDDEN_WEAPON);
        event.register(HPKeyMappings.INTROSPECTION);
        event.register(HPKeyMappings.SKILLS_SCREEN);
    }
}
