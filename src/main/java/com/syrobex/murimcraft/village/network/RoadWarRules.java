package com.syrobex.murimcraft.village.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.realm.RealmRules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The odds the road war rolls on, read from the {@code road_war} section of a
 * faction's {@code realm_rules}, falling back to {@link #DEFAULT}.
 */
public record RoadWarRules(
		int soldierFalls, int soldierCap,
		int patrolFalls, int patrolCap,
		int courierCaught,
		int patrolReach,
		int patrolPerSect,
		int patrolReplenishTicks
) {
	public static final RoadWarRules DEFAULT = new RoadWarRules(190, 900, 1, 600, 4, 192, 1, 6000);

	static final Codec<RoadWarRules> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.intRange(0, 1000).optionalFieldOf("soldier_falls", DEFAULT.soldierFalls).forGetter(RoadWarRules::soldierFalls),
			Codec.intRange(0, 1000).optionalFieldOf("soldier_cap", DEFAULT.soldierCap).forGetter(RoadWarRules::soldierCap),
			Codec.intRange(0, 1000).optionalFieldOf("patrol_falls", DEFAULT.patrolFalls).forGetter(RoadWarRules::patrolFalls),
			Codec.intRange(0, 1000).optionalFieldOf("patrol_cap", DEFAULT.patrolCap).forGetter(RoadWarRules::patrolCap),
			Codec.intRange(0, 1000).optionalFieldOf("courier_caught", DEFAULT.courierCaught).forGetter(RoadWarRules::courierCaught),
			Codec.intRange(16, 4096).optionalFieldOf("patrol_reach", DEFAULT.patrolReach).forGetter(RoadWarRules::patrolReach),
			Codec.intRange(0, 8).optionalFieldOf("patrol_per_sect", DEFAULT.patrolPerSect).forGetter(RoadWarRules::patrolPerSect),
			Codec.intRange(0, 1_000_000).optionalFieldOf("patrol_replenish_ticks", DEFAULT.patrolReplenishTicks).forGetter(RoadWarRules::patrolReplenishTicks)
	).apply(i, RoadWarRules::new));

	private static final Map<String, RoadWarRules> CACHE = new ConcurrentHashMap<>();

	public static RoadWarRules of(String faction) {
		// A parse error throws and nothing is cached, so every call for that faction throws again;
		// factions with no section cache DEFAULT.
		return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "road_war")
				.map(json -> CODEC.parse(JsonOps.INSTANCE, json)
						.getOrThrow(m -> new IllegalStateException("realm_rules road_war: " + m)))
				.orElse(DEFAULT));
	}

	/**
	 * The rules a sect holds its roads to. Alliance members all answer to the
	 * alliance's rules rather than their own.
	 */
	public static RoadWarRules forSect(Identifier sect) {
		// Alliance members share one cache entry under the alliance's id.
		return of(MurimAlliance.MEMBERS.contains(sect) ? MurimAlliance.ID.toString() : sect.toString());
	}

	/**
	 * The losses of each side of an encounter, soldiers first, each capped.
	 * Zero for both when either side is empty.
	 */
	public long[] odds(int fighters, int soldiers) {
		if (fighters <= 0 || soldiers <= 0) {
			return new long[]{0, 0};
		}
		// Losses scale with the ratio of the sides; with defaults, 10 fighters against 5 soldiers
		// lose min(900, 190 * 10 / 5) = 380 soldiers. The long cast keeps the product from
		// overflowing.
		long soldierLoss = Math.min(soldierCap, (long) soldierFalls * fighters / soldiers);
		long patrolLoss = Math.min(patrolCap, (long) patrolFalls * soldiers / fighters);
		return new long[]{soldierLoss, patrolLoss};
	}

	/** Couriers caught by this many soldiers, capped at {@code patrolCap}. */
	public long caught(int soldiers) {
		// A negative soldier count counts as zero.
		return Math.min(patrolCap, (long) courierCaught * Math.max(0, soldiers));
	}
}
