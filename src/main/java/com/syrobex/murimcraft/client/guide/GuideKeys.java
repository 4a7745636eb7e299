package com.syrobex.murimcraft.client.guide;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.client.quest.LedgerScreen;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * The Murim keybinds, plus the in-world hint for them.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class GuideKeys {

    /** The Murim keybind category. */
    public static final KeyMapping.Category CATEGORY =
        new KeyMapping.Category(Identifier.fromNamespaceAndPath("murimcraft", "general"));

    /** With JourneyMap loaded, the ledger bind gets a different default key. */
    public static final KeyMapping LEDGER = new KeyMapping("key.murimcraft.ledger",
        InputConstants.Type.KEYBOARD,
        ModList.get() != null && ModList.get().isLoaded("journeymap")
            ? 18 : 13,
        CATEGORY);

    /** Unbound by default. */
    public static final KeyMapping GUIDE = new KeyMapping("key.murimcraft.guide",
        InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), CATEGORY);

    /** Ticks spent in the world, with no screen open, before the hint shows. */
    static final int HINT_DELAY = 100;
    /** Ticks since joining; {@code -1} when no hint is pending. */
    private static int inWorldTicks = -1;

    private GuideKeys() {
    }

    @SubscribeEvent
    static void register(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(LEDGER);
        event.register(GUIDE);
    }

    /** Starts the hint countdown. */
    @SubscribeEvent
    static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        inWorldTicks = 0;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // The counter only advances while no screen is open, so time spent in menus does not count
        // toward the delay. Resetting it to -1 makes the hint fire at most once per login.
        if (inWorldTicks >= 0 && mc.gui.screen() == null && ++inWorldTicks >= HINT_DELAY) {
            inWorldTicks = -1;
            // The countdown is used up even when the hint is disabled, so turning the setting back
            // on mid-session does not bring the hint back until the next login.
            if (GuideConfig.SHOW_HINT.get()) {
                mc.gui.hud.setOverlayMessage(Component.translatable(
                    "murimcraft.guide.hint", Component.keybind(LEDGER.getName())), false);
            }
        }
        // Each bind opens its screen only when no other screen is showing. Once the ledger opens,
        // the guide check on the next line sees a screen and waits.
        if (mc.gui.screen() == null && LEDGER.consumeClick()) {
            mc.gui.setScreen(new LedgerScreen());
        }
        if (mc.gui.screen() == null && GUIDE.consumeClick()) {
            mc.gui.setScreen(new GuideScreen());
        }
    }

    /**
     * Test hook, not gameplay: a {@code MURIM_FXTEST id=guide-<section>} system chat line opens
     * that section. Only active with the {@code murimcraft.harness} property set outside production.
     */
    @SubscribeEvent
    static void harness(ClientChatReceivedEvent.System event) {
        // Both guards are needed: without the property, or in a production environment, system
        // chat is ignored entirely.
        if (System.getProperty("murimcraft.harness") == null || FMLEnvironment.isProduction()) {
            return;
        }
        String prefix = "MURIM_FXTEST id=guide-";
        String text = event.getMessage().getString();
        if (!text.startsWith(prefix)) {
            return;
        }
        // Only the first word after the prefix is used, upper-cased with the root locale so it
        // matches the enum constant names. A name that matches no section does nothing.
        String name = text.substring(prefix.length()).split(" ", 2)[0].toUpperCase(Locale.ROOT);
        for (GuidePages.Section s : GuidePages.Section.values()) {
            if (s.name().equals(name)) {
                // Setting last before opening the screen decides which section the new screen
                // starts on.
                GuideScreen.last = s;
                Minecraft.getInstance().gui.setScreen(new GuideScreen());
            }
        }
    }

    /** Reading the guide turns the hint off and saves the setting. */
    static void opened() {
        // The check stops the config from being saved again each time the guide opens once the
        // hint is already off.
        if (GuideConfig.SHOW_HINT.get()) {
            GuideConfig.SHOW_HINT.set(false);
            GuideConfig.SHOW_HINT.save();
        }
    }
}
