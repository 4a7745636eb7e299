/*
 * Mirrors the client's waypoint book onto the JourneyMap map as marker overlays. update compares
 * the current book with the one last shown, first by identity and then by list equality. Only when
 * they differ does it remove the previous overlays and show the new ones. forget resets to the
 * empty book and clears the list. The filled ring for active waypoints and the hollow ring for
 * inactive ones are drawn once and shared.
 */
package com.syrobex.murimcraft.client.compat.journeymap;

import com.mojang.blaze3d.platform.NativeImage;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.map.WaypointsClient;
import com.syrobex.murimcraft.map.Waypoints;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.model.MapImage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * The waypoint book as marker overlays on the JourneyMap map. Inactive waypoints show as hollow, faded pins
 * without a label.
 */
final class JourneyMapWaypoints {
   private static final String GROUP = "Murimcraft waypoints";
   private static final int ICON = 12;
   /**
    * The book last put on the map; starting at EMPTY means the first book with any waypoints is
    * laid.
    */
   private static Waypoints shownBook = Waypoints.EMPTY;
   private static List<Overlay> shown = List.of();
   private static NativeImage filled, hollow;

   static void update(final IClientAPI api) throws Exception {
      final Waypoints book = WaypointsClient.book();
      // An equal list still adopts the new book object, so the next call can return on the cheaper
      // identity check.
      if (book == shownBook || book.list().equals(shownBook.list())) {
         shownBook = book;
         return;
      }
      shownBook = book;
      for (final Overlay o : shown) api.remove(o);
      shown = overlays(book);
      for (final Overlay o : shown) api.show(o);
      Murimcraft.LOGGER.debug("JourneyMap waypoint layer: {} waypoints, {} active", book.list().size(), book.activeCount());
   }

   /** Forgets what was shown, so the next update lays the overlays again. */
   static void forget() {
      // The shown list is dropped without calling api.remove on its overlays.
      shownBook = Waypoints.EMPTY;
      shown = List.of();
   }

   private static List<Overlay> overlays(final Waypoints book) {
      final List<Overlay> out = new ArrayList<>();
      for (final Waypoints.Waypoint w : book.list()) {
         // Masks off the alpha byte, so a colour of 0xFF3366CC reaches the map as 0x3366CC.
         final int color = w.colour() & 0xFFFFFF;
         // Inactive waypoints use the hollow ring at opacity 0.55; active ones use the filled ring
         // at full opacity.
         final MapImage image = new MapImage(w.active() ? filled() : hollow(), 0, 0, ICON, ICON, color, w.active() ? 1f : 0.55f);
         image.centerAnchors();
         final MarkerOverlay marker = new MarkerOverlay("murimcraft", new BlockPos(w.x(), w.y(), w.z()), image);
         marker.setDimension(Level.OVERWORLD)
               .setOverlayGroupName(GROUP)
               .setTitle(w.active() ? w.name() : Component.translatable("murimcraft.journeymap.waypoint.inactive", w.name()).getString())
               .setDisplayOrder(w.active() ? 9 : 8);
         if (w.active()) marker.setLabel(w.name()).setTextProperties(JourneyMapOverlays.text(color));
         out.add(marker);
      }
      return List.copyOf(out);
   }

   private static NativeImage filled() {
      if (filled == null) filled = ring(true);
      return filled;
   }

   private static NativeImage hollow() {
      if (hollow == null) hollow = ring(false);
      return hollow;
   }

   /** A 12-pixel ring icon with a dark rim, solid or hollow in the middle. */
   private static NativeImage ring(final boolean filled) {
      final NativeImage image = new NativeImage(ICON, ICON, true);
      // For 12 pixels the centre is 5.5, between pixels 5 and 6, so the ring is symmetric.
      final double c = (ICON - 1) / 2.0;
      for (int y = 0; y < ICON; y++)
         for (int x = 0; x < ICON; x++) {
            // Pixel (0, 5) lies hypot(5.5, 0.5) ≈ 5.52 from the centre and falls in the dark rim,
            // while the corner (0, 0) at ≈ 7.78 stays transparent.
            final double d = Math.hypot(x - c, y - c);
            int px = 0;
            if (d <= 5.6 && d > 4.6) px = 0xFF1C140C;       // dark outer rim
            else if (d <= 4.6 && d > 3.0) px = 0xFFFFFFFF;   // white band
            else if (d <= 3.0 && d > 2.2) px = filled ? 0xFFFFFFFF : 0xFF1C140C;   // inner ring: white when filled, dark when hollow
            else if (d <= 2.2) px = filled ? (d <= 1.2 ? 0xFF1C140C : 0xFFFFFFFF) : 0;   // centre: dark dot when filled, empty when hollow
            // Every pixel is written, with px left at 0 outside 5.6, so the corners are
            // transparent rather than unset.
            image.setPixel(x, y, px);
         }
      return image;
   }
}
