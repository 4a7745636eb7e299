package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The garrison rules of a faction: what a holding starts with per tier, the body count a
 * tier is judged by, how fast it re-mans, and what it costs to keep.
 *
 * Unpaid, a garrison loses morale first; below a threshold a share of it deserts.
 * A faction may override the defaults through its "garrison" realm rules section.
 */
public record GarrisonRules(
  Map<String, Map<String, Integer>> start,
  Map<String, Integer> bodies,
  int perSecond,
  int heal,
  Map<String, Map<String, Integer>> target,
  Map<String, Integer> perDay,
  double costScale,
  double wageScale,
  double foodScale,
  int unpaidMorale,
  int moraleDrift,
  int desertBelow,
  int desertPercent
) {

  /** A fresh garrison, by tier. */
  static final Map<String, Map<String, Integer>> START = Map.of(
    "outpost", Map.of("infantry", 4),
    "village", Map.of("infantry", 6, "archers", 2),
    "town", Map.of("infantry", 12, "archers", 4, "elites", 1),
    "city", Map.of("infantry", 24, "archers", 8, "cavalry", 4, "elites", 2),
    "palace", Map.of("infantry", 40, "archers", 12, "cavalry", 6, "elites", 4)
  );

  /** The body count each tier is judged by. */
  static final Map<String, Integer> BODIES = Map.of("outpost", 4, "village", 8, "town", 12, "city", 20, "palace", 24);

  /** How many men a holding re-mans per day, by tier. */
  static final Map<String, Integer> PER_DAY = Map.of("outpost", 1, "village", 2, "town", 3, "city", 4, "palace", 6);

  /**
   * Positional order follows the record components: per second 4, heal 2, morale drop 20 when
   * unpaid, drift 10 when paid, desertion below 50, and 20 percent deserting.
   */
  public static final GarrisonRules DEFAULT = new GarrisonRules(START, BODIES, 4, 2, Map.of(), PER_DAY, 1.0, 0.5, 0.5, 20, 10, 50, 20);

  /** Morale runs 0–100. */
  public static final int MAX_MORALE = 100;

  /**
   * Every key is optional and falls back to the same value as DEFAULT, so an empty section parses
   * to rules equal to DEFAULT. Out-of-range numbers fail the parse and never get clamped.
   */
  static final Codec<GarrisonRules> CODEC = RecordCodecBuilder.create(i -> i.group(
    Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 10_000))).optionalFieldOf("start", START).forGetter(GarrisonRules::start),
    Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 256)).optionalFieldOf("bodies", BODIES).forGetter(GarrisonRules::bodies),
    Codec.intRange(1, 64).optionalFieldOf("per_second", 4).forGetter(GarrisonRules::perSecond),
    Codec.intRange(0, 1000).optionalFieldOf("heal", 2).forGetter(GarrisonRules::heal),
    Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 10_000))).optionalFieldOf("target", Map.of()).forGetter(GarrisonRules::target),
    Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 1000)).optionalFieldOf("per_day", PER_DAY).forGetter(GarrisonRules::perDay),
    Codec.doubleRange(0, 100).optionalFieldOf("cost_scale", 1.0).forGetter(GarrisonRules::costScale),
    Codec.doubleRange(0, 100).optionalFieldOf("wage_scale", 0.5).forGetter(GarrisonRules::wageScale),
    Codec.doubleRange(0, 100).optionalFieldOf("food_scale", 0.5).forGetter(GarrisonRules::foodScale),
    Codec.intRange(0, 100).optionalFieldOf("unpaid_morale", 20).forGetter(GarrisonRules::unpaidMorale),
    Codec.intRange(0, 100).optionalFieldOf("morale_drift", 10).forGetter(GarrisonRules::moraleDrift),
    Codec.intRange(0, 101).optionalFieldOf("desert_below", 50).forGetter(GarrisonRules::desertBelow),
    Codec.intRange(0, 100).optionalFieldOf("desert_percent", 20).forGetter(GarrisonRules::desertPercent)
  ).apply(i, GarrisonRules::new));

  /**
   * Keyed by faction and never cleared, so edits to a faction's realm rules are not seen after its
   * first lookup.
   */
  private static final Map<String, GarrisonRules> CACHE = new ConcurrentHashMap<>();

  /** The garrison rules of {@code faction}, or the defaults. */
  public static GarrisonRules of(final String faction) {
    // A malformed section throws here on every call, because computeIfAbsent stores nothing when
    // the function throws.
    return CACHE.computeIfAbsent(faction,
      f -> RealmRules.section(f, "garrison").map(j -> CODEC.parse(JsonOps.INSTANCE, j).getOrThrow(m -> new IllegalStateException("realm_rules garrison: " + m))).orElse(DEFAULT));
  }

  public Map<String, Integer> start(final HoldingTier tier) {
    // A tier missing from an overriding start map falls back to the built-in table, then to an
    // empty map.
    return start.getOrDefault(tier.getSerializedName(), START.getOrDefault(tier.getSerializedName(), Map.of()));
  }

  public int bodies(final HoldingTier tier) {
    // A tier missing from both tables counts as 8 bodies.
    return bodies.getOrDefault(tier.getSerializedName(), BODIES.getOrDefault(tier.getSerializedName(), 8));
  }

  /** The complement a tier's ranks are filled toward; falls back to the start table. */
  public Map<String, Integer> target(final HoldingTier tier) {
    // An empty map given for a tier is still used, so that tier has a zero complement and does not
    // fall back to the start table.
    final Map<String, Integer> t = target.get(tier.getSerializedName());
    return t != null ? t : start(tier);
  }

  public int perDay(final HoldingTier tier) {
    // A tier missing from both tables re-mans 1 per day.
    return perDay.getOrDefault(tier.getSerializedName(), PER_DAY.getOrDefault(tier.getSerializedName(), 1));
  }
}
