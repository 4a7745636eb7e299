package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.qinggong.FlightInput;
import com.syrobex.murimcraft.qinggong.FlightMotion;
import com.syrobex.murimcraft.qinggong.FlightServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Sends jump key edges to the server: a press, a press while airborne (an air jump), and a
 * release. Edges are only tracked while in game with no screen open.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FlightKeys {
    private static boolean jumpWasDown;
    private static boolean wasAirborne;
    private static boolean flyingBefore;

    static {
        // Lets shared flight motion read the local player's jump key.
        FlightMotion.clientJump = entity -> {
            Minecraft mc = Minecraft.getInstance();
            return mc.player == entity && mc.options.keyJump.isDown();
        };
    }

    private FlightKeys() {}

    @SubscribeEvent
    static void before(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Recorded before the tick so Post can tell whether this tick toggled creative flight.
        flyingBefore = mc.player != null && mc.player.getAbilities().flying;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Clearing state here means a key held while a screen closes counts as a fresh press.
        if (player == null || mc.gui.screen() != null || mc.getConnection() == null) {
            jumpWasDown = false;
            wasAirborne = false;
            return;
        }
        boolean jump = mc.options.keyJump.isDown();
        // A press that toggled creative flight this tick is not an air jump.
        boolean justToggled = player.getAbilities().flying != flyingBefore;
        // Only edges are sent, one packet per press or release, never one per held tick.
        if (jump && !jumpWasDown) {
            // Uses the previous tick's airborne state, so the jump that lifts off the ground is
            // sent as a plain press.
            if (wasAirborne && !justToggled) {
                send(FlightInput.Kind.AIR_JUMP_DOWN);
            } else {
                send(FlightInput.Kind.JUMP_DOWN);
            }
        }
        if (!jump && jumpWasDown) {
            send(FlightInput.Kind.JUMP_UP);
        }
        jumpWasDown = jump;
        // Airborne: off the ground and not in creative flight.
        wasAirborne = !FlightServer.grounded(player) && !player.getAbilities().flying;
    }

    private static void send(FlightInput.Kind kind) {
        ClientPacketDistributor.sendToServer(new FlightInput(kind));
    }
}
