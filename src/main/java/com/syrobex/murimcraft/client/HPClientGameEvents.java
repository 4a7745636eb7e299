/*
 * Each client tick turns queued key presses into actions: most keys send a payload to the server,
 * two open local screens, and the five technique keys send a cast payload carrying their slot
 * index. The payloads other than casts are built with no arguments, so each press is only a
 * signal, and nothing here changes client state apart from opening screens.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.network.BattleStancePayload;
import com.syrobex.murimcraft.network.BreakthroughPayload;
import com.syrobex.murimcraft.network.CastTechniquePayload;
import com.syrobex.murimcraft.network.JumpControlPayload;
import com.syrobex.murimcraft.network.MeditationPayload;
import com.syrobex.murimcraft.network.MobilityModePayload;
import com.syrobex.murimcraft.network.SpeedControlPayload;
import com.syrobex.murimcraft.network.ThrowHiddenWeaponPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HPClientGameEvents {
    private HPClientGameEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The while loop drains every click queued since the last tick, so two quick presses send
        // two payloads rather than one.
        while (HPKeyMappings.BATTLE_STANCE.consumeClick()) {
            ClientPacketDistributor.sendToServer(new BattleStancePayload());
        }
        while (HPKeyMappings.MEDITATION.consumeClick()) {
            ClientPacketDistributor.sendToServer(new MeditationPayload());
        }
        while (HPKeyMappings.BREAKTHROUGH.consumeClick()) {
            ClientPacketDistributor.sendToServer(new BreakthroughPayload());
        }
        while (HPKeyMappings.MOBILITY_MODE.consumeClick()) {
            ClientPacketDistributor.sendToServer(new MobilityModePayload());
        }
        while (HPKeyMappings.SPEED_CONTROL.consumeClick()) {
            ClientPacketDistributor.sendToServer(new SpeedControlPayload());
        }
        while (HPKeyMappings.JUMP_CONTROL.consumeClick()) {
            ClientPacketDistributor.sendToServer(new JumpControlPayload());
        }
        while (HPKeyMappings.HIDDEN_WEAPON.consumeClick()) {
            ClientPacketDistributor.sendToServer(new ThrowHiddenWeaponPayload());
        }
        while (HPKeyMappings.INTROSPECTION.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            // A screen opens only when none is showing; further clicks are still consumed, so they
            // do not stay queued and open a screen later.
            if (minecraft.screen == null) {
                minecraft.setScreen(new HPIntrospectionScreen());
            }
        }
        while (HPKeyMappings.SKILLS_SCREEN.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.screen == null) {
                minecraft.setScreen(new HPSkillsScreen());
            }
        }
        // Runs after the other keys on the same tick, so within one tick casts are sent after the
        // other payloads.
        sendTechniqueCasts();
    }

    private static void sendTechniqueCasts() {
        // Key N sends slot index N-1, the same 0 to 4 indexing as the five-slot arrays in
        // ClientQiData.
        while (HPKeyMappings.TECHNIQUE_1.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CastTechniquePayload(0));
        }
        while (HPKeyMappings.TECHNIQUE_2.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CastTechniquePayload(1));
        }
        while (HPKeyMappings.TECHNIQUE_3.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CastTechniquePayload(2));
        }
        while (HPKeyMappings.TECHNIQUE_4.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CastTechniquePayload(3));
        }
        while (HPKeyMappings.TECHNIQUE_5.consumeClick()) {
            ClientPacketDistributor.sendToServer(new CastTechniquePayload(4));
        }
    }
}
