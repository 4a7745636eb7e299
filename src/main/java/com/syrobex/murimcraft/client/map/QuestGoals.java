package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.client.city.CityNamesClient;
import com.syrobex.murimcraft.client.onboarding.GuideMarker;
import com.syrobex.murimcraft.realm.quest.Party;
import com.syrobex.murimcraft.realm.quest.Quest;
import com.syrobex.murimcraft.realm.quest.QuestLog;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.realm.quest.QuestText;
import com.syrobex.murimcraft.village.city.names.CityNamesNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Builds the quest-goal layer from the player's own active quests, the party quests they
 *  joined, and the first-time guide marker. */
public final class QuestGoals {
  private QuestGoals() {}

  /**
   * Returns an empty layer when no player or level is loaded, so callers never see null.
   */
  public static PlaceLayers.Quests now() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) return PlaceLayers.quests(List.of());

    QuestLog log = QuestLog.get(mc.player);
    List<PlaceLayers.Goal> goals = new ArrayList<>();
    for (Quest q : log.active()) {
      // At most one own quest is tracked, the one whose id matches the log's tracked id.
      goals.add(goal(mc, q, q.id() == log.tracked(), false));
    }
    // Joined quests too; one is marked tracked only when the player has no quest of their own.
    for (Party.Joined j : Party.links(mc.player).joined()) {
      // Once the first joined goal is added the list is no longer empty, so only the first joined
      // quest can be marked tracked, and only when the player has no quests of their own.
      goals.add(goal(mc, j.quest(), log.active().isEmpty() && goals.isEmpty(), true));
    }

    BlockPos guide = GuideMarker.spot();
    if (guide != null) {
      // The guide marker is tracked only when no quest goal is on the map.
      boolean winning = goals.isEmpty();
      // The guide goal uses id 0 and is always shared, so it is told apart from quest goals by
      // both.
      goals.add(new PlaceLayers.Goal(0,
          Component.translatable("murimcraft.first_guide.map").getString(),
          guide.getX(), guide.getY(), guide.getZ(), winning, true));
    }
    return PlaceLayers.quests(goals);
  }

  private static PlaceLayers.Goal goal(Minecraft mc, Quest q, boolean tracked, boolean shared) {
    QuestPlace p = q.goal(QuestTemplate.of(
        mc.level.registryAccess(), q.state().template(), q.type()));
    return new PlaceLayers.Goal(q.id(), QuestText.title(q).getString(),
        p.pos().getX(), p.pos().getY(), p.pos().getZ(), tracked, shared);
  }

  /** The cached district and street names as map labels, English only. */
  public static PlaceLayers.Labels labels() {
    List<PlaceLayers.Label> in = new ArrayList<>();
    for (CityNamesNet.Table t : CityNamesClient.tables()) {
      for (CityNamesNet.DistrictName d : t.districts()) {
        // Capitalise a leading "the" for the map.
        String n = d.en();
        // Only a lowercase "the " followed by a space is changed; a bare "the" or "There" is left
        // as it stands.
        if (n.startsWith("the ")) n = "The " + n.substring(4);
        in.add(new PlaceLayers.Label(n, d.x(), d.z(), false));
      }
      for (CityNamesNet.StreetName s : t.streets()) {
        // Streets are flagged true and districts false, which lets the renderer draw the two kinds
        // apart.
        in.add(new PlaceLayers.Label(s.en(), s.x(), s.z(), true));
      }
    }
    return PlaceLayers.labels(in);
  }
}
