package com.syrobex.murimcraft.client.introspect;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.introspect.IntrospectInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client half: keybind, screen, and the server's opinion cache. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class IntrospectClient {

	static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
			Identifier.fromNamespaceAndPath("murimcraft", "introspection"));

	/**
	 * Key code 12 is the raw default key binding.
	 */
	public static final KeyMapping KEY = new KeyMapping(
			"key.murimcraft.introspection", InputConstants.Type.KEYBOARD, 12, CATEGORY);

	/** What the server last said about everything woven — NONE until first sync. */
	static IntrospectInfo info = IntrospectInfo.NONE;

	/** Persistent damage rule the server last sent. */
	static int damageRule = 0;

	/** Block cap the server last sent. */
	static int blockCap = 2;

	private IntrospectClient() {}

	public static int damageRule() {
		return damageRule;
	}

	public static int blockCap() {
		return blockCap;
	}

	@SubscribeEvent
	static void register(RegisterKeyMappingsEvent event) {
		event.registerCategory(CATEGORY);
		event.register(KEY);
	}

	@SubscribeEvent
	static void registerHandler(RegisterClientPayloadHandlersEvent event) {
		// Each handler just swaps in the latest value the server sent, with no merging.
		event.register(IntrospectInfo.TYPE, (IntrospectInfo payload, IPayloadContext ctx) -> info = payload);
		event.register(PersistentDamage.Rule.TYPE, (PersistentDamage.Rule payload, IPayloadContext ctx) -> damageRule = payload.rule());
		event.register(BlockModes.Cap.TYPE, (BlockModes.Cap payload, IPayloadContext ctx) -> blockCap = payload.cap());
	}

	/** A fresh cache per world. */
	@SubscribeEvent
	static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Resets must match the field initialisers so a new world never sees the last server's
		// values.
		info = IntrospectInfo.NONE;
		damageRule = 0;
		blockCap = 2;
	}

	/** Harness-only countdown: ticks until the queued forget prompt is captured. */
	private static int promptIn = -1;

	/** Harness-only tick counter that cycles the tabs, one every 20 ticks after a 50-tick wait. */
	private static int cycle = -1;

	@SubscribeEvent
	static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Only opens when no other screen is up; a press while a screen is open is never consumed
		// here.
		if (mc.player != null && mc.gui.screen() == null && KEY.consumeClick()) {
			mc.gui.setScreen(new IntrospectionScreen());
		}
		// Counts down only while an introspection screen is open; on reaching zero the prompt is
		// captured once.
		if (promptIn > 0 && mc.gui.screen() instanceof IntrospectionScreen s && --promptIn == 0) {
			s.captureForget();
		}
		if (cycle >= 0 && mc.gui.screen() instanceof IntrospectionScreen) {
			// Example: cycle 50 through 69 picks tab 0, 70 through 89 picks tab 1, wrapping around
			// the tab count. The first 50 ticks all stay on tab 0.
			IntrospectionScreen.last = IntrospectionScreen.Tab.values()[Math.max(0, cycle++ - 50) / 20 % IntrospectionScreen.Tab.values().length];
		}
	}

	/**
	 * Harness-only door: {@code MURIM_FXTEST id=intro-<tab>-<scale>} opens the
	 * screen on that tab at that GUI scale. Inert unless the harness property
	 * is set, and unreachable in production builds.
	 */
	@SubscribeEvent
	static void harness(ClientChatReceivedEvent.System event) {
		if (System.getProperty("murimcraft.harness") != null && !FMLEnvironment.isProduction()) {
			String prefix = "MURIM_FXTEST id=intro-";
			String text = event.getMessage().getString();
			if (!text.startsWith(prefix)) return;
			// For "intro-gather-2 extra", only the text before the first space is used, giving
			// parts ["gather", "2"].
			String[] parts = text.substring(prefix.length()).split(" ", 2)[0].split("-");
			Minecraft mc = Minecraft.getInstance();
			// Only scales 1 to 4 are applied; anything else leaves the current scale.
			if (parts.length > 1 && parts[1].matches("[1-4]")) {
				mc.options.guiScale().set(Integer.parseInt(parts[1]));
				mc.resizeGui();
			}
			cycle = parts[0].equals("all") ? 0 : -1;
			if (Set.of("forget", "setaside", "methodaside", "pathaside", "leave").contains(parts[0])) {
				promptIn = 30; // wait before the forget prompt is captured
			} else {
				promptIn = -1;
			}
			String tab = switch (parts[0]) {
				case "forget" -> "techniques";
				case "setaside" -> "move";
				case "methodaside" -> "gather";
				case "pathaside", "paths" -> "release";
				case "leave" -> "sect";
				default -> parts[0];
			};
			boolean page = Arrays.stream(ManualsTab.Page.values()).anyMatch(p -> p.name().equalsIgnoreCase(tab));
			for (IntrospectionScreen.Tab t : IntrospectionScreen.Tab.values()) {
				// Tab names are matched in upper case, so the message must use the lower-case form
				// of the enum name.
				if (t.name().equals(tab.toUpperCase(Locale.ROOT))) IntrospectionScreen.last = t;
			}
			// Opening the screen is deferred to the client main thread.
			mc.execute(() -> {
				// A manual page opens by name; any other tab opens a plain screen.
				IntrospectionScreen s = page ? IntrospectionScreen.named(tab) : new IntrospectionScreen();
				if (tab.equals("techniques") && mc.player != null) {
					s.captureSelectForgettable();
				}
				if (tab.equals("release")) {
					s.captureSelectPath(Identifier.fromNamespaceAndPath("murimcraft", "spear"));
				}
				if (tab.equals("gather")) {
					s.captureSelectMethod(Identifier.fromNamespaceAndPath("murimcraft", "wandering_cloud_breath"));
				}
				if (tab.equals("move")) {
					s.captureSelectArt(Identifier.fromNamespaceAndPath("murimcraft", "pine_wind_sword"));
				}
				mc.gui.setScreen(s);
			});
		}
	}
}
