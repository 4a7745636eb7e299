package com.syrobex.murimcraft.realm.quest;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.Treasury;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The lord's bounty board. A ruler pays from the faction treasury to put an errand before the
 * realm's seekers; the cost is taken when the posting goes up.
 *
 * <p>One open posting per holding. Posting again over an open offer replaces it and takes the cost
 * again; a seeker taking the listed kind spends it, and that kind only.
 *
 * <p>Only the holding's ruler, or a ranked member of the realm that owns it, may post. Postings
 * expire by game time.
 */
public final class QuestPostings extends SavedData {

  /**
   * Cost is whole taels, 0 to 1,000,000; ticks is at least 20, and the default 48,000 ticks is 40
   * minutes of game time at 20 ticks a second.
   */
  public record Rules(int cost, double reward, int ticks) {
    public static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.intRange(0, 1_000_000).optionalFieldOf("cost", 50).forGetter(Rules::cost),
        Codec.doubleRange(0, 100).optionalFieldOf("reward", 1.5).forGetter(Rules::reward),
        Codec.intRange(20, Integer.MAX_VALUE).optionalFieldOf("ticks", 48_000).forGetter(Rules::ticks)
    ).apply(i, Rules::new));
    public static final Rules DEFAULT = new Rules(50, 1.5, 48_000);
  }

  public record Posting(String holding, QuestType type, UUID by, long expires) {

    static final Codec<Posting> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("holding").forGetter(Posting::holding),
        QuestType.CODEC.fieldOf("type").forGetter(Posting::type),
        UUIDUtil.STRING_CODEC.fieldOf("by").forGetter(Posting::by),
        Codec.LONG.fieldOf("expires").forGetter(Posting::expires)
    ).apply(i, Posting::new));
  }

  public enum Post { OK, NO_HOLDING, NOT_RULER, NO_GIVER, NO_OFFER, NO_TAELS }

  public static final Codec<QuestPostings> CODEC = Posting.CODEC.listOf().xmap(QuestPostings::new, QuestPostings::list);
  public static final SavedDataType<QuestPostings> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath("murimcraft", "realm_quest_postings"), QuestPostings::new, CODEC);

  private final Map<String, Posting> byHolding = new HashMap<>();

  public QuestPostings() {
  }

  QuestPostings(List<Posting> list) {
    // If the saved list holds two postings for one holding, the later one wins.
    for (var p : list) {
      byHolding.put(p.holding(), p);
    }
  }

  public List<Posting> list() {
    // A copy, so callers cannot change the map through it; order follows the hash map and is not
    // fixed.
    return List.copyOf(byHolding.values());
  }

  public static QuestPostings get(MinecraftServer server) {
    return server.overworld().getDataStorage().computeIfAbsent(TYPE);
  }

  /** The open posting at an estate, while it has not expired. */
  public Optional<Posting> live(Holding h, long now) {
    var p = byHolding.get(h.id.key());
    // Expiry is exclusive: at tick equal to expires the posting is already gone. Expired entries
    // stay in the map until replaced or spent.
    return p != null && now < p.expires() ? Optional.of(p) : Optional.empty();
  }

  /**
   * An errand was accepted there. Only the listed kind spends it.
   */
  void done(String key, QuestType type) {
    var p = byHolding.get(key);
    // Taking a different kind leaves the posting open, so only the listed errand spends what was
    // paid.
    if (p != null && p.type() == type) {
      byHolding.remove(key);
      setDirty();
    }
  }

  public void clearForTest() {
    byHolding.clear();
    setDirty();
  }

  /** Whether this player may post an errand at this estate: its ruler, or a ranked member of the realm that owns it. */
  public static boolean mayPost(ServerPlayer player, Holding h) {
    // The ruler check comes first, so a holding's ruler may post without any realm rank.
    if (h.ruler().map(player.getUUID()::equals).orElse(false)) {
      return true;
    }
    return RealmGovernance.realmOf(player).map(h.faction()::equals).orElse(false)
        && RealmGovernance.holdsRealmRank(player);
  }

  /** Posts an errand at the estate, the first unposted offer when no type is given, paying from the treasury. */
  public static Post post(ServerPlayer player, Holding h, @Nullable QuestType type) {
    var server = player.level().getServer();
    if (!mayPost(player, h)) {
      return Post.NOT_RULER;
    }
    if (QuestGivers.identity(h) == null) {
      return Post.NO_GIVER;
    }
    var rules = QuestRules.of(h.faction());
    long now = server.overworld().getGameTime();
    var drafts = RealmQuestSource.drafts(server.overworld(), h, rules, now);
    // With no type given, the first draft not already posted is taken; if every draft is posted,
    // pick stays null and the call ends with NO_OFFER.
    QuestType pick = type != null ? type
        : drafts.stream().filter(d -> !d.posted()).findFirst().map(RealmQuestSource.Draft::type).orElse(null);
    // A named type must still match one of the current drafts, so a kind that parses but is not on
    // offer here gets NO_OFFER and nothing is charged.
    if (pick == null || drafts.stream().noneMatch(d -> d.type() == pick)) {
      return Post.NO_OFFER;
    }
    var ledger = RealmLedger.get(server);
    var t = ledger.treasury(h.faction(), RealmFactions.rules(h.faction()));
    // The configured cost is in whole taels and the treasury spends thousandths, so a cost of 50
    // takes 50,000 units; the long multiply keeps the top cost of 1,000,000 from overflowing int.
    if (!t.spendTaels(rules.posting().cost() * 1_000L)) {
      return Post.NO_TAELS;
    }
    get(server).byHolding.put(h.id.key(),
        new Posting(h.id.key(), pick, player.getUUID(), now + rules.posting().ticks()));
    get(server).setDirty();
    ledger.note(player.getGameProfile().name() + " posted a " + pick.id() + " errand at "
        + h.name + " for " + rules.posting().cost() + " taels.");
    ledger.setDirty();
    return Post.OK;
  }

  /** Posts at the holding on the given cell, with the named kind of errand if one is given. */
  public static Post atCell(ServerPlayer player, int cx, int cz, String kind) {
    var h = RealmGovernance.atCell(Realm.found(player.level().getServer()), cx, cz);
    if (h.isEmpty()) {
      return Post.NO_HOLDING;
    }
    QuestType type = null;
    if (!kind.isBlank()) {
      // Kinds are matched in lower case, so an upper-case name typed by a player still parses; an
      // unknown name gives NO_OFFER before any check or charge.
      type = QuestType.CODEC.parse(JsonOps.INSTANCE,
              new JsonPrimitive(kind.toLowerCase(java.util.Locale.ROOT)))
          .result().orElse(null);
      if (type == null) {
        return Post.NO_OFFER;
      }
    }
    return post(player, h.get(), type);
  }

  public static Component message(Post r, @Nullable Holding h, int cost) {
    String key = "murimcraft.quest.post." + r.name().toLowerCase(java.util.Locale.ROOT);
    // With no holding the name argument is an empty string, so the translation keeps the same two
    // arguments in every case.
    return h == null
        ? Component.translatable(key, "", cost)
        : Component.translatable(key, h.name, cost);
  }
}
