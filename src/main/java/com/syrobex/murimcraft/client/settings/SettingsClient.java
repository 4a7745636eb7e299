package com.syrobex.murimcraft.client.settings;

import com.syrobex.murimcraft.settings.AdminSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SettingsClient {
  /**
   * The server's admin values; null until an answer arrives, cleared on logout and on each new
   * request.
   */
  static @Nullable Map<String, String> admin;

  /** The last outcome message and its setting id ("" when none). */
  static String outcome = "", outcomeId = "";

  /** Bumped on every request and reply. */
  static int version;

  private SettingsClient() {}

  @SubscribeEvent
  static void registerHandler(RegisterClientPayloadHandlersEvent event) {
    // Each snapshot replaces the cached map with a fresh copy, never merges, and bumps version so
    // screens watching it can redraw.
    event.register(
        AdminSettings.Snapshot.TYPE,
        (AdminSettings.Snapshot p, IPayloadContext ctx) -> {
          admin = new LinkedHashMap<>(p.values());
          outcome = p.outcome();
          outcomeId = p.id();
          version++;
        });
  }

  @SubscribeEvent
  static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    // Leaves version alone; only requests and replies bump it.
    admin = null;
    outcomeId = "";
    outcome = "";
  }

  /** Clears the cached values and asks the server for fresh ones when connected. */
  static void requestAdmin() {
    // Cleared before sending, so screens show the waiting state until the reply arrives rather
    // than stale values.
    admin = null;
    outcomeId = "";
    outcome = "";
    version++;
    // With no connection the cache stays null and nothing is sent.
    if (Minecraft.getInstance().getConnection() != null) {
      ClientPacketDistributor.sendToServer(AdminSettings.Request.INSTANCE);
    }
  }
}
