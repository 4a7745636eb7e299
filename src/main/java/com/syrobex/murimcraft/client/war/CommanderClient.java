package com.syrobex.murimcraft.client.war;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.gui.UiFx;
import com.syrobex.murimcraft.client.guide.GuideKeys;
import com.syrobex.murimcraft.war.CommandOrder;
import com.syrobex.murimcraft.war.CommandView;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client side of army command: the key bindings for the plan step and the
 * command wheel, and the receiver for the server's command view. The radial
 * wheel is {@link CommandWheelScreen}; the table is {@link CommanderScreen}.
 *
 * This class only renders and asks; every order is checked on the server.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CommanderClient {

    /** Executes the army plan's next step. */
    public static final KeyMapping NEXT = new KeyMapping("key.murimcraft.next_plan_step",
            InputConstants.Type.KEYBOARD, 10, GuideKeys.CATEGORY);

    /**
     * Hold to open the command wheel; releasing the key sends the hovered order.
     */
    public static final KeyMapping WHEEL = new KeyMapping("key.murimcraft.command_wheel",
            InputConstants.Type.KEYBOARD, 28, GuideKeys.CATEGORY);

    /** The last state the server described, kept between screens. */
    static CommandView last;

    /** The army the player last commanded. Kept until the server no longer
     *  lists it. */
    static String army = "";

    private CommanderClient() {
    }

    @SubscribeEvent
    static void keys(RegisterKeyMappingsEvent event) {
        event.register(NEXT);
        event.register(WHEEL);
    }

    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // Payloads arrive off the main thread, so handling is moved onto the client thread before
        // screens are touched.
        event.register(CommandView.TYPE,
                (payload, context) -> Minecraft.getInstance().execute(() -> receive(payload)));
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // `while`, not `if`, so no queued press is dropped.
        while (NEXT.consumeClick()) {
            if (mc.gui.screen() == null) {
                next();
            }
        }
        while (WHEEL.consumeClick()) {
            if (mc.gui.screen() == null) {
                mc.gui.setScreen(new CommandWheelScreen(WHEEL));
            }
        }
    }

    /** Asks the server to execute the current plan step for the remembered army. */
    static void next() {
        ClientPacketDistributor.sendToServer(CommandOrder.of("next", army));
    }

    private static void receive(CommandView view) {
        last = view;
        Minecraft mc = Minecraft.getInstance();
        // The remembered army changes only when none is set or the server no longer lists it, so a
        // chosen army survives updates about others.
        if (!view.selected().isEmpty() && (army.isEmpty() || view.army(army) == null)) {
            army = view.selected();
        }
        if (mc.gui.screen() instanceof CommanderScreen screen) {
            screen.show(view);
        }
        if (mc.gui.screen() instanceof CommandWheelScreen wheel) {
            wheel.show(view);
        }
        // Acknowledgements go to the overlay unless the command table is open.
        if (!view.ack()) {
            return;
        }
        if (view.rejected()) {
            UiFx.cancel();
        }
        // The command table shows acknowledgements itself, so the overlay would duplicate them.
        if (!(mc.gui.screen() instanceof CommanderScreen)) {
            mc.gui.hud.setOverlayMessage(view.text(), false);
        }
    }
}
