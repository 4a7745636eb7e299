/*
 * Feeds JourneyMap three things: quest goal markers, street and place name markers for the
 * fullscreen map, and up to two temporary waypoints (the tracked goal and the map mark). The
 * caller drives everything through update, which takes the API and a stale flag. It first moves
 * the quest compass clear of the minimap. It then compares each layer's signature with the last
 * one shown, and on a change removes the old overlays and shows freshly built ones. Waypoints are
 * compared by equality of the tracked goal and the mark instead. forget resets the cached state,
 * and the two icons are drawn once on first use and then reused.
 */
package com.syrobex.murimcraft.client.compat.journeymap;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.client.map.PlaceLayers;
import com.syrobex.murimcraft.client.map.QuestGoals;
import com.syrobex.murimcraft.client.province.MapMark;
import com.syrobex.murimcraft.client.quest.LedgerScreen;
import com.syrobex.murimcraft.client.realm.QuestCompassHud;
import com.syrobex.murimcraft.realm.quest.QuestNet;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.IOverlayListener;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/** Renders the quest layer (plus the road-name layer and the tracked waypoint / place mark) on the JourneyMap wall. */
final class JourneyMapQuests {
   private static final String QUEST_GROUP = "Murimcraft quests";
   private static final String LABEL_GROUP = "Murimcraft streets";
   private static final int VERMILION = 0xD9503A;
   private static final int PALE = 0xE8A070;
   private static final int ICON = 16;
   /**
    * Signatures of the quest and label layers last put on the map; update rebuilds a layer only
    * when the new signature differs from the one held here.
    */
   private static int questSig = 0;
   private static int labelSig = 0;
   /**
    * The overlays currently shown, kept so update can remove each of them before showing their
    * replacements.
    */
   private static List<Overlay> quests = List.of();
   private static List<Overlay> labels = List.of();
   /**
    * The goal and mark the current waypoints were built from; waypoints compares against these to
    * skip rebuilding.
    */
   private static PlaceLayers.@Nullable Goal waypointFor;
   private static @Nullable NativeImage goalIcon, dotIcon;
   /**
    * Set after the first bounds log, so the minimap bounds are logged once per run.
    */
   private static boolean loggedBounds;

   /** Pushes the quest compass below the JourneyMap minimap while the minimap is shown. */
   private static void clearMinimap(final IClientAPI api) {
      final Minecraft mc = Minecraft.getInstance();
      int below = 0;
      final UIState mini = api.getUIState(Context.UI.Minimap);
      if (mini != null && mini.active && mini.displayBounds != null) {
         final Window win = mc.getWindow();
         final Rectangle2D.Double b = mini.displayBounds;
         if (!loggedBounds) {
            loggedBounds = true;
            Murimcraft.LOGGER.info("JourneyMap minimap bounds {} (window {}x{}, gui scale {})", b, win.getWidth(), win.getHeight(), win.getGuiScale());
         }
         // The minimap height plus a 64-pixel margin, divided by the GUI scale and rounded up: a
         // 300-pixel minimap at scale 2 gives ceil(364 / 2) = 182.
         below = (int) Math.ceil((b.getHeight() + 64) / win.getGuiScale());
      }
      // When the minimap is hidden or reports no bounds, below stays 0 and the compass keeps its
      // top position.
      QuestCompassHud.topClear = below;
   }

   static void update(final IClientAPI api, final boolean stale) throws Exception {
      clearMinimap(api);
      // A stale update builds an empty quest layer, so the old markers are removed instead of left
      // showing outdated goals.
      final PlaceLayers.Quests q = stale ? PlaceLayers.quests(List.of()) : QuestGoals.now();
      if (q.signature() != questSig) {
         questSig = q.signature();
         for (final Overlay o : quests) api.remove(o);
         quests = questOverlays(q);
         for (final Overlay o : quests) api.show(o);
         Murimcraft.LOGGER.debug("JourneyMap quest layer: {} goals, tracked {}", q.goals().size(), q.tracked() == null ? "none" : q.tracked().label());
      }
      // Runs on every update; waypoints returns at once when neither the tracked goal nor the mark
      // has changed.
      waypoints(api, q.tracked(), MapMark.get());

      final PlaceLayers.Labels l  = stale ? PlaceLayers.labels(List.of()) : QuestGoals.labels();
      // The GUI scale is folded in because labelOverlays passes it to PlaceLayers.journeyMap to
      // pick zoom ranges, so a scale change rebuilds the names even when the labels are the same.
      final int sig = l.signature() * 31 + Double.hashCode(Minecraft.getInstance().getWindow().getGuiScale());
      if (sig != labelSig) {
         labelSig = sig;
         for (final Overlay o : labels) api.remove(o);
         labels = labelOverlays(l);
         for (final Overlay o : labels) api.show(o);
         Murimcraft.LOGGER.info("JourneyMap street layer: {} names, {} zoom ranges; shown at zoom 512/1024/2048/4096: {}/{}/{}/{}",
               l.labels().size(), labels.size(), at(512), at(1024), at(2048), at(4096));
      }
   }

   /**
    * Counts the label overlays whose zoom range contains the given zoom; used only for the log
    * line above.
    */
   private static long at(final int zoom) {
      return labels.stream().filter(o -> o.getMinZoom() <= zoom && zoom <= o.getMaxZoom()).count();
   }

   /** Drops the waypoints and the overlay lists; zeroed signatures force a rebuild on the next update. */
   static void forget(final IClientAPI api) {
      // Only the waypoints are removed from JourneyMap here; the overlay lists are emptied without
      // calling api.remove on them.
      api.removeAllWaypoints("murimcraft");
      waypointFor = null;
      markFor = null;
      quests = List.of();
      labels = List.of();
      questSig = labelSig = 0;
   }

   /**
    * Gold colour shared by the map-mark waypoint and the text of place labels.
    */
   private static final int MARK = 0xF2D27A;
   private static MapMark.@Nullable Mark markFor;

   /** Keeps one waypoint on the tracked goal and one on the map mark, rebuilt only when either changes. */
   private static void waypoints(final IClientAPI api, final PlaceLayers.@Nullable Goal tracked, final MapMark.@Nullable Mark mark) {
      // Objects.equals treats two nulls as equal, so with no goal and no mark on either side
      // nothing is rebuilt.
      if (java.util.Objects.equals(tracked, waypointFor) && java.util.Objects.equals(mark, markFor)) return;
      waypointFor = tracked;
      markFor = mark;
      final String mod = "murimcraft";
      // Clears every waypoint under the mod id before adding at most two fresh ones, so old
      // waypoints never pile up.
      api.removeAllWaypoints(mod);
      if (tracked != null) api.addWaypoint(mod, waypoint(tracked.label(), tracked.x(), tracked.y(), tracked.z(), VERMILION, false));
      if (mark != null) {
         // A mark has no height of its own, so the waypoint takes the player's block Y, or 64 when
         // there is no player.
         final int y = Minecraft.getInstance().player == null ? 64 : Minecraft.getInstance().player.getBlockY();
         boolean onGoal = false;
         // A goal counts as under the mark when both x and z are within 2 blocks, with y ignored:
         // a goal at (100, 200) and a mark at (102, 199) match.
         for (final PlaceLayers.Goal g : QuestGoals.now().goals()) onGoal |= Math.abs(g.x() - mark.x()) <= 2 && Math.abs(g.z() - mark.z()) <= 2;
         // A mark sitting on a quest goal stays off the map; the goal's marker already shows that spot.
         api.addWaypoint(mod, waypoint(mark.name(), mark.x(), y, mark.z(), MARK, !onGoal));
      }
   }

   /** A temporary overworld waypoint with a beacon and a locator-bar entry. */
   private static Waypoint waypoint(final String name, final int x, final int y, final int z, final int colour, final boolean onMap) {
      // The last argument is false, and every waypoint is placed in the overworld.
      final Waypoint wp = WaypointFactory.createWaypoint("murimcraft", new BlockPos(x, y, z), name, Level.OVERWORLD, false);
      wp.setPersistent(false);    // a live overlay, not a book the map files away
      wp.setColor(colour);
      wp.setBeaconColor(colour);
      wp.setShowBeacon(true);
      wp.setShowInWorld(true);
      wp.setShowOnMap(onMap);
      wp.setShowOnLocatorBar(true);
      return wp;
   }

   private static List<Overlay> questOverlays(final PlaceLayers.Quests q) {
      final List<Overlay> out = new ArrayList<>();
      for (final PlaceLayers.Goal g : q.goals()) {
         // The tracked goal is vermilion at the full 16 pixels; every other goal is pale at 12.
         final int color = g.tracked() ? VERMILION : PALE;
         final int size = g.tracked() ? ICON : ICON - 4;
         // Every goal uses the same 16-pixel white diamond with its colour passed to MapImage, and
         // only the display size differs.
         final MapImage image = new MapImage(goalIcon(), 0, 0, ICON, ICON, color, 1f);
         image.setDisplayWidth(size).setDisplayHeight(size);
         // Centres the icon on the goal's block rather than hanging it from a corner.
         image.centerAnchors();
         final String title = Component
               .translatable(g.tracked() ? "murimcraft.journeymap.quest.tracked" : "murimcraft.journeymap.quest", g.label())
               .getString();
         final MarkerOverlay marker = new MarkerOverlay("murimcraft", new BlockPos(g.x(), g.y(), g.z()), image);
         // The tracked goal takes display order 11 against 10 for the rest, both above waypoints
         // (8–9) and labels (6–7).
         marker.setDimension(Level.OVERWORLD)
               .setOverlayGroupName(QUEST_GROUP)
               .setTitle(title)
               .setLabel(g.label())
               .setTextProperties(JourneyMapOverlays.text(color))
               .setDisplayOrder(g.tracked() ? 11 : 10);
         // Only goals that are not shared get a listener, keyed by their quest id, for clicks and
         // the popup menu.
         if (!g.shared()) marker.setOverlayListener(new Listener(g.questId()));
         out.add(marker);
      }
      return List.copyOf(out);
   }

   /** Street and place names for the fullscreen map, each shown only within the zoom range PlaceLayers picks for it. */
   private static List<Overlay> labelOverlays(final PlaceLayers.Labels l) {
      final List<Overlay> out = new ArrayList<>();
      final Font font = Minecraft.getInstance().font;
      // PlaceLayers.journeyMap measures the text with the font width and uses the GUI scale to
      // choose which labels to show and over what zoom range each appears.
      for (final PlaceLayers.Shown shown : PlaceLayers.journeyMap(l, font::width, Minecraft.getInstance().getWindow().getGuiScale())) {
         final PlaceLayers.Label label = shown.label();
         // Streets get an invisible dot, places a faint one.
         final MapImage image = new MapImage(dotIcon(), 0, 0, 4, 4, 0x00F2E6C0, label.street() ? 0f : 0.6f);
         image.centerAnchors();
         // Labels carry only x and z, so every name marker sits at y 64.
         final MarkerOverlay marker = new MarkerOverlay("murimcraft", new BlockPos(label.x(), 64, label.z()), image);
         marker.setDimension(Level.OVERWORLD)
               .setOverlayGroupName(LABEL_GROUP)
               .setLabel(label.text())
               .setTitle(label.text())
               // Names are shown on the fullscreen map only.
               .setTextProperties(JourneyMapOverlays.text(label.street() ? 0xE8DDBF : MARK))
               .setActiveUIs(new Context.UI[] {Context.UI.Fullscreen})
               .setMinZoom(shown.minZoom())
               .setMaxZoom(shown.maxZoom())
               .setDisplayOrder(label.street() ? 6 : 7);
         out.add(marker);
      }
      return List.copyOf(out);
   }

   /** Left click opens the quest in the ledger; the popup menu offers tracking it or opening it. */
   private record Listener(int questId) implements IOverlayListener {
      @Override
      public boolean onMouseClick(final UIState state, final Point2D.Double point, final BlockPos pos, final int button, final boolean doubleClick) {
         // Only the left button (0) is handled; any other button returns false.
         if (button != 0) return false;
         final Minecraft mc = Minecraft.getInstance();
         // The screen change is queued with execute so it runs on the client thread rather than
         // inside JourneyMap's click handler.
         mc.execute(() -> mc.gui.setScreen(LedgerScreen.at(this.questId)));
         return true;                           // an icon click is ours, not a wall one
      }

      @Override
      public void onOverlayMenuPopup(final UIState state, final Point2D.Double point, final BlockPos pos, final ModPopupMenu menu) {
         // Tracking is asked of the server by sending a QuestNet action with the TRACK verb;
         // nothing changes locally here.
         menu.addMenuItem(Component.translatable("murimcraft.journeymap.quest.track").getString(),
               p -> ClientPacketDistributor.sendToServer(new QuestNet.Action(this.questId, QuestNet.Verb.TRACK)));
         menu.addMenuItem(Component.translatable("murimcraft.journeymap.quest.open").getString(),
               p -> Minecraft.getInstance().execute(() -> Minecraft.getInstance().gui.setScreen(LedgerScreen.at(this.questId))));
      }
   }

   private static NativeImage goalIcon() {
      if (goalIcon == null) {
         final NativeImage image = new NativeImage(ICON, ICON, true);
         for (int y = 0; y < ICON; y++)
            for (int x = 0; x < ICON; x++) {
               // Manhattan distance from (7, 7): d up to 1 is the dark core, 2 to 5 white, 6 to 7
               // the dark rim, and pixels beyond 7 are left unset.
               final int d = Math.abs(x - 7) + Math.abs(y - 7);    // diamond: dark core, white body, dark rim
               if (d <= 1) image.setPixel(x, y, 0xFF1C140C);
               else if (d <= 5) image.setPixel(x, y, 0xFFFFFFFF);
               else if (d <= 7) image.setPixel(x, y, 0xFF1C140C);
            }
         goalIcon = image;
      }
      return goalIcon;
   }

   private static NativeImage dotIcon() {
      if (dotIcon == null) {
         // A 4-by-4 image of which only the central 2-by-2 square is set white.
         final NativeImage image = new NativeImage(4, 4, true);
         for (int y = 1; y < 3; y++)
            for (int x = 1; x < 3; x++)
               image.setPixel(x, y, 0xFFFFFFFF);
         dotIcon = image;
      }
      return dotIcon;
   }

   private JourneyMapQuests() {}
}
