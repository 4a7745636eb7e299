package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.map.Waypoints;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Thin sender of waypoint edits to the server. */
public final class WaypointsClient {
  private WaypointsClient() {}

  public static Waypoints book() {
    Minecraft mc = Minecraft.getInstance();
    return mc.player == null ? Waypoints.EMPTY : Waypoints.get(mc.player);
  }

  public static void add(String name, int x, int y, int z, int colour) {
    // The id is 0 for a new waypoint, and the rename and recolour fields are unused here.
    send(new Waypoints.Edit(Waypoints.Op.ADD, 0, name, x, y, z, colour));
  }

  public static void rename(int id, String name) {
    send(new Waypoints.Edit(Waypoints.Op.RENAME, id, name, 0, 0, 0, 0));
  }

  /** One step along the palette, wrapping; a colour not in the palette starts over at the
   *  first entry. */
  public static void cycleColour(Waypoints.Waypoint w) {
    int i = 0;
    // On duplicate palette entries, the last match wins.
    for (int k = 0; k < Waypoints.PALETTE.length; k++) if (Waypoints.PALETTE[k] == w.colour()) i = k + 1;
    // An unknown colour leaves i at 0, so the edit picks the first palette entry; the last entry
    // wraps to the first.
    send(new Waypoints.Edit(Waypoints.Op.RECOLOUR, w.id(), "", 0, 0, 0, Waypoints.PALETTE[i % Waypoints.PALETTE.length]));
  }

  /** Flips whether the waypoint is active. */
  public static void toggle(Waypoints.Waypoint w) {
    send(new Waypoints.Edit(w.active() ? Waypoints.Op.DEACTIVATE : Waypoints.Op.ACTIVATE, w.id(), "", 0, 0, 0, 0));
  }

  public static void delete(int id) {
    send(new Waypoints.Edit(Waypoints.Op.DELETE, id, "", 0, 0, 0, 0));
  }

  private static void send(Waypoints.Edit e) {
    // Edits made while disconnected are dropped, not queued.
    if (Minecraft.getInstance().getConnection() != null) {
      ClientPacketDistributor.sendToServer(e);
    }
  }
}
