package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** A settlement held by a faction: its ruler, people, buildings and build queue. */
public final class Holding {

  /**
   * Split from CODEC because the group already holds sixteen fields, the most one group can take.
   */
  private static final MapCodec<Holding> BASE = RecordCodecBuilder.mapCodec(i -> i.group(
    HoldingId.CODEC.fieldOf("id").forGetter(h -> h.id),
    Codec.STRING.fieldOf("name").forGetter(h -> h.name),
    HoldingTier.CODEC.fieldOf("tier").forGetter(h -> h.tier),
    Codec.INT.fieldOf("x").forGetter(h -> h.x),
    Codec.INT.fieldOf("z").forGetter(h -> h.z),
    Codec.STRING.fieldOf("faction").forGetter(h -> h.faction),
    UUIDUtil.CODEC.optionalFieldOf("ruler").forGetter(h -> Optional.ofNullable(h.ruler)),
    // The NPC leader; when absent and no player rules, the faction's leader for the tier is used.
    Codec.STRING.optionalFieldOf("leader").forGetter(h -> Optional.ofNullable(h.leaderNpc)),
    Codec.INT.fieldOf("population").forGetter(h -> h.population),
    Codec.INT.fieldOf("loyalty").forGetter(h -> h.loyalty),
    Codec.INT.optionalFieldOf("wealth", 0).forGetter(h -> h.wealth),
    Codec.INT.optionalFieldOf("garrison", 0).forGetter(h -> h.garrison),
    Slot.CODEC.listOf().optionalFieldOf("slots", List.of()).forGetter(h -> List.copyOf(h.slots)),
    Codec.BOOL.optionalFieldOf("confirmed", true).forGetter(h -> h.confirmed),
    Codec.STRING.optionalFieldOf("site", "").forGetter(h -> h.site),
    // Only a stake other than outright is written to the save.
    AllianceShare.Stake.CODEC.optionalFieldOf("stake").forGetter(h -> h.stake.equals(AllianceShare.OUTRIGHT) ? Optional.empty() : Optional.of(h.stake))
  ).apply(i, (id, name, tier, x, z, faction, ruler, leader, population, loyalty, wealth, garrison, slots, confirmed, site, stake) -> {
    final Holding h = new Holding(id, name, tier, x, z, faction);
    h.ruler = ruler.orElse(null);
    // A saved leader always wins. Without one, the faction's tier leader is used only when no
    // player rules.
    h.leaderNpc = leader.orElse(h.ruler == null ? RealmFactions.rules(faction).leader(tier) : null);
    h.site = site;
    h.stake = stake.orElse(AllianceShare.OUTRIGHT);
    h.population = population;
    h.loyalty = loyalty;
    h.wealth = wealth;
    h.garrison = garrison;
    // Fields the constructor does not take are set after construction, which overwrites the leader
    // the constructor derived.
    h.slots.addAll(slots);
    h.confirmed = confirmed;
    return h;
  }));

  public static final Codec<Holding> CODEC = RecordCodecBuilder.create(i -> i.group(
    BASE.forGetter(h -> h),
    Order.CODEC.listOf().optionalFieldOf("queue", List.of()).forGetter(h -> List.copyOf(h.queue))
  ).apply(i, (h, queue) -> {
    // The queue is decoded after the base, then appended to the holding the base built.
    h.queue.addAll(queue);
    return h;
  }));

  public final HoldingId id;
  public final String name;
  public final HoldingTier tier;
  public final int x, z;
  String faction;
  UUID ruler;
  // The NPC leader, or null when a player rules.
  String leaderNpc;
  int population;
  int loyalty;
  int wealth;
  /**
   * The saved count only. garrison() reports the live strength from RealmGarrison instead.
   */
  int garrison;
  // The built buildings and their levels.
  final List<Slot> slots = new ArrayList<>();
  // The pending build orders.
  final List<Order> queue = new ArrayList<>();
  boolean confirmed = true;
  String site = "";
  AllianceShare.Stake stake = AllianceShare.OUTRIGHT;
  /**
   * Neither roadLink nor roadPending is written to the save, so both start empty after loading.
   */
  RoadLink roadLink;
  boolean roadPending;

  public Holding(final HoldingId id, final String name, final HoldingTier tier, final int x, final int z, final String faction) {
    this.id = id;
    this.name = name;
    this.tier = tier;
    this.x = x;
    this.z = z;
    this.faction = faction;
    // A fresh holding has no ruler, so the faction's NPC leader for its tier is set up front.
    this.leaderNpc = RealmFactions.rules(faction).leader(tier);
  }

  public String faction() {
    return faction;
  }

  public String site() {
    return site;
  }

  public AllianceShare.Stake stake() {
    return stake;
  }

  public Optional<UUID> ruler() {
    return Optional.ofNullable(ruler);
  }

  public Optional<String> leaderNpc() {
    return Optional.ofNullable(leaderNpc);
  }

  /**
   * A player ruler and an NPC leader are exclusive: setting one clears the other.
   */
  void lead(final UUID player) {
    ruler = player;
    leaderNpc = null;
  }

  void unlead() {
    ruler = null;
    leaderNpc = RealmFactions.rules(faction).leader(tier);
  }

  public int population() {
    return population;
  }

  public int loyalty() {
    return loyalty;
  }

  public void loyaltyForTest(final int value) {
    // Clamped to the same 0–100 range that shaken and reassured keep.
    loyalty = Math.clamp(value, 0, 100);
  }

  public int wealth() {
    return wealth;
  }

  /** The garrison's current strength. */
  public int garrison() {
    return RealmGarrison.strength(this);
  }

  public List<Slot> slots() {
    return List.copyOf(slots);
  }

  public List<Order> queue() {
    return List.copyOf(queue);
  }

  /** The road link of this holding, if one has been recorded. */
  public Optional<RoadLink> roadLink() {
    return Optional.ofNullable(roadLink);
  }

  public void roadLinkForTest(final RoadLink link) {
    roadLink = link;
  }

  /** Orders for one building already in the queue. */
  public int queued(final String building) {
    int n = 0;
    for (final Order o : queue) if (o.building().equals(building)) n++;
    return n;
  }

  public boolean confirmed() {
    return confirmed;
  }

  /** Lowers loyalty by {@code n}, not below 0. */
  public void shaken(final int n) {
    // Negative amounts are treated as 0, so this never raises loyalty.
    loyalty = Math.max(0, loyalty - Math.max(0, n));
  }

  /** Raises loyalty by {@code n}, not above 100. */
  public void reassured(final int n) {
    // Negative amounts are treated as 0, so this never lowers loyalty.
    loyalty = Math.min(100, loyalty + Math.max(0, n));
  }

  /** How many of one building stand here. */
  public int count(final String building) {
    int n = 0;
    for (final Slot s : slots) if (s.building().equals(building)) n++;
    return n;
  }

  /** A built building and its level. {@code stamped} is a recorded level, {@code anchor} the packed x/z where it stands, or {@link #NO_ANCHOR}. */
  public record Slot(String building, int level, int stamped, long anchor) {
    /**
     * Long.MIN_VALUE packs x = Integer.MIN_VALUE and z = 0, so that one position cannot be
     * anchored.
     */
    public static final long NO_ANCHOR = Long.MIN_VALUE;

    public static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
      Codec.STRING.fieldOf("building").forGetter(Slot::building),
      Codec.INT.fieldOf("level").forGetter(Slot::level),
      // Defaults to the level when absent.
      Codec.INT.optionalFieldOf("stamped").forGetter(s -> Optional.of(s.stamped)),
      // Omitted when there is no anchor.
      Codec.LONG.optionalFieldOf("anchor").forGetter(s -> s.anchor == NO_ANCHOR ? Optional.empty() : Optional.of(s.anchor))
    ).apply(i, (building, level, stamped, anchor) -> new Slot(building, level, stamped.orElse(level), anchor.orElse(NO_ANCHOR))));

    public Slot(final String building, final int level) {
      // This constructor starts stamped at 0, whereas a decoded slot with no stamped field takes
      // its level.
      this(building, level, 0, NO_ANCHOR);
    }

    Slot withLevel(final int next) {
      return new Slot(building, next, stamped, anchor);
    }

    Slot stampedAt(final int shown, final long at) {
      return new Slot(building, level, shown, at);
    }

    public boolean anchored() {
      return anchor != NO_ANCHOR;
    }

    public int anchorX() {
      // The arithmetic shift restores a negative x.
      return (int) (anchor >> 32);
    }

    public int anchorZ() {
      // The cast keeps the low 32 bits, which restores z with its sign.
      return (int) anchor;
    }

    static long pack(final int x, final int z) {
      // Masking z stops its sign extension from overwriting x. For example, pack(1, -1) gives
      // 0x1_FFFF_FFFF.
      return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }
  }

  /** A build order worked off day by day. {@code slot} is a sited slot to raise, or -1 to build new. */
  public record Order(String building, int level, int slot, long paidMilli, int days, int done) {

    public static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
      Codec.STRING.fieldOf("building").forGetter(Order::building),
      Codec.INT.fieldOf("level").forGetter(Order::level),
      Codec.INT.optionalFieldOf("slot", -1).forGetter(Order::slot),
      Codec.LONG.fieldOf("paid_milli").forGetter(Order::paidMilli),
      Codec.INT.fieldOf("days").forGetter(Order::days),
      Codec.INT.optionalFieldOf("done", 0).forGetter(Order::done)
    ).apply(i, Order::new));

    Order worked() {
      // done is not capped at days. daysLeft floors the remainder at 0 instead.
      return new Order(building, level, slot, paidMilli, days, done + 1);
    }

    public boolean upgrade() {
      return slot >= 0;
    }

    public int daysLeft() {
      return Math.max(0, days - done);
    }
  }

  /** The road link of a holding to a seat: whether it is linked, the day it was recorded and the road's points. */
  public record RoadLink(String seat, boolean linked, long day, List<Integer> road) {
    /** A link with no recorded road. */
    public RoadLink(final String seat, final boolean linked, final long day) {
      // The no-road form carries an empty list and never null.
      this(seat, linked, day, List.of());
    }
  }
}
