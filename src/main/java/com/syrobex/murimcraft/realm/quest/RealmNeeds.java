package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmEconomy;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmRules;
import com.syrobex.murimcraft.realm.guild.MerchantGuild;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What a realm's own situation asks for as errands: a falling food store, hostile armies nearby, an unavenged raid,
 * war, or low loyalty.
 */
public final class RealmNeeds {
	private RealmNeeds() {
	}

	/** What a realm can be short of. */
	public enum Need {
		HUNGER,
		THREAT,
		REVENGE,
		REBELLION,
		WAR,
		UNREST;

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * What a need offers: how many items, which item, how many rations each item is worth, and the reward.
	 */
	public record Offer(int count, Optional<Identifier> item, double rationsPerItem, QuestReward reward) {
		static final Codec<Offer> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.intRange(1, 64).optionalFieldOf("count", 1).forGetter(Offer::count),
				Identifier.CODEC.optionalFieldOf("item").forGetter(Offer::item),
				Codec.doubleRange(0, 1000).optionalFieldOf("rations_per_item", 1.0).forGetter(Offer::rationsPerItem),
				QuestReward.MAP_CODEC.forGetter(Offer::reward))
				.apply(i, Offer::new));
	}

	/**
	 * The tuning of the needs. A need with no offer configured is never raised.
	 *
	 * @param storeDays     how many days of deficit the store should cover
	 * @param minStore      the store floor, in whole rations
	 * @param threatRadius  how near a hostile army counts as a threat
	 * @param unrestLoyalty the loyalty below which unrest is raised
	 * @param revengeDays   how many days back a raid still counts
	 */
	public record Rules(double storeDays, int minStore, int threatRadius, int unrestLoyalty, int frontReach,
			Optional<Offer> hunger, Optional<Offer> threat, Optional<Offer> warScout, Optional<Offer> warEscort,
			Optional<Offer> unrest, int revengeDays, Optional<Offer> revenge, Optional<Offer> rebellion) {
		public static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.doubleRange(0, 365).optionalFieldOf("store_days", 5.0).forGetter(Rules::storeDays),
				Codec.intRange(0, 1_000_000).optionalFieldOf("min_store", 100).forGetter(Rules::minStore),
				Codec.intRange(0, 30_000).optionalFieldOf("threat_radius", 320).forGetter(Rules::threatRadius),
				Codec.intRange(0, 100).optionalFieldOf("unrest_loyalty", 30).forGetter(Rules::unrestLoyalty),
				Codec.intRange(0, 30_000).optionalFieldOf("front_reach", 2000).forGetter(Rules::frontReach),
				Offer.CODEC.optionalFieldOf("hunger").forGetter(Rules::hunger),
				Offer.CODEC.optionalFieldOf("threat").forGetter(Rules::threat),
				Offer.CODEC.optionalFieldOf("war_scout").forGetter(Rules::warScout),
				Offer.CODEC.optionalFieldOf("war_escort").forGetter(Rules::warEscort),
				Offer.CODEC.optionalFieldOf("unrest").forGetter(Rules::unrest),
				Codec.intRange(0, 365).optionalFieldOf("revenge_days", 10).forGetter(Rules::revengeDays),
				Offer.CODEC.optionalFieldOf("revenge").forGetter(Rules::revenge),
				Offer.CODEC.optionalFieldOf("rebellion").forGetter(Rules::rebellion))
				.apply(i, Rules::new));

		public static final Rules NONE = new Rules(5.0, 100, 320, 30, 2000, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 10, Optional.empty(), Optional.empty());
	}

	/**
	 * A realm's situation as read for one holding.
	 *
	 * @param storeMilli         the faction's food store, in thousandths of a ration
	 * @param deficitMilliPerDay what its holdings eat less what they grow; negative when the store grows
	 * @param threatened         whether a hostile army is ordered at or near the holding
	 * @param atWar              whether the faction is in any active war
	 * @param loyalty            the holding's loyalty
	 * @param raided             an unavenged raid nearest to this holding, or {@code null}
	 */
	public record Situation(long storeMilli, long deficitMilliPerDay, boolean threatened, boolean atWar, int loyalty,
			@Nullable Raided raided) {
		public Situation(long storeMilli, long deficitMilliPerDay, boolean threatened, boolean atWar, int loyalty) {
			this(storeMilli, deficitMilliPerDay, threatened, atWar, loyalty, null);
		}
	}

	/** Where a raid happened and who made it. */
	public record Raided(int x, int z, String raider) {
	}

	/**
	 * Whether the store is short: under the floor, or, with a positive deficit, not covering the given days.
	 */
	public static boolean lowStore(long storeMilli, long deficitMilliPerDay, double days, int minStore) {
		// The floor is in whole rations and the store in thousandths, hence the times 1000; e.g.
		// minStore 100 means under 100000. With deficit 2000 per day and 5 days, a store under
		// 10000 is short.
		return storeMilli < minStore * 1000L || deficitMilliPerDay > 0 && storeMilli < deficitMilliPerDay * days;
	}

	/** The needs this situation raises, in a fixed order. */
	public static List<Need> needs(Rules rules, Situation s) {
		List<Need> out = new ArrayList<>();
		// Each need is raised only when its offer is configured, whatever the situation.
		if (rules.hunger().isPresent() && lowStore(s.storeMilli(), s.deficitMilliPerDay(), rules.storeDays(), rules.minStore()))
			out.add(Need.HUNGER);
		if (rules.threat().isPresent() && s.threatened())
			out.add(Need.THREAT);
		if (rules.revenge().isPresent() && s.raided() != null)
			out.add(Need.REVENGE);
		// War is raised when either war offer is configured.
		if ((rules.warScout().isPresent() || rules.warEscort().isPresent()) && s.atWar())
			out.add(Need.WAR);
		if (rules.unrest().isPresent() && s.loyalty() < rules.unrestLoyalty())
			out.add(Need.UNREST);
		return out;
	}

	/** Reads the situation of this holding from the realm and war ledgers. */
	public static Situation situation(MinecraftServer server, Holding h, Rules rules) {
		RealmLedger ledger = RealmLedger.get(server);
		RealmRules realmRules = RealmFactions.rules(h.faction());
		long store = ledger.treasury(h.faction(), realmRules).foodMilli();
		long deficit = 0L;
		for (Holding o : ledger.holdings())
			if (o.faction().equals(h.faction()))
				deficit += RealmEconomy.eatenMilli(o, realmRules) - RealmEconomy.grownMilli(o, realmRules);
		WarState state = WarLedger.get(server).state();
		// A hostile army ordered at this holding, or within the threat radius of it.
		boolean threatened = false;
		// Distances are compared squared to skip the square root; the double cast keeps a large
		// radius from overflowing int.
		double r2 = (double) rules.threatRadius() * rules.threatRadius();
		for (RealmArmy a : ledger.armies()) {
			// Own armies and armies of factions not at war with this one are never a threat.
			if (a.faction.equals(h.faction()) || !atWar(state, a.faction, h.faction()))
				continue;
			double dx = a.x() - h.x;
			double dz = a.z() - h.z;
			// An army ordered here counts at any distance.
			if (a.order().map(o -> o.dest().equals(h.id.key())).orElse(false) || dx * dx + dz * dz <= r2) {
				threatened = true;
				break;
			}
		}
		return new Situation(store, deficit, threatened, atWar(state, h.faction(), null), h.loyalty(), raided(server, ledger, h, rules));
	}

	/**
	 * The newest unavenged raid within {@code revengeDays} whose nearest confirmed overworld holding of the faction is
	 * this one, or {@code null}.
	 */
	static @Nullable Raided raided(MinecraftServer server, RealmLedger ledger, Holding h, Rules rules) {
		if (rules.revenge().isEmpty())
			return null;
		// The walk goes from the end so the newest matching raid is returned, assuming the list is
		// oldest first.
		List<MerchantGuild.Raid> open = MerchantGuild.get(server).unavenged(h.faction(), ledger.lastDay() - rules.revengeDays());
		for (int i = open.size() - 1; i >= 0; i--) {
			MerchantGuild.Raid r = open.get(i);
			Holding nearest = null;
			double best = Double.MAX_VALUE;
			for (Holding o : ledger.holdings()) {
				if (!o.faction().equals(h.faction()) || !o.confirmed() || !o.id.dimension().equals(Level.OVERWORLD.identifier()))
					continue;
				double dx = o.x - r.x(), dz = o.z - r.z();
				double d = dx * dx + dz * dz;
				if (d < best) {
					best = d;
					nearest = o;
				}
			}
			// Each raid belongs to one holding only, so only the nearest faction holding receives
			// the revenge errand; identity compare on purpose.
			if (nearest == h)
				return new Raided(r.x(), r.z(), r.raider());
		}
		return null;
	}

	/**
	 * Whether {@code a} and {@code b} are on opposite sides of an active war, or, when {@code b} is {@code null},
	 * whether {@code a} is in any active war. Sides are compared by the realm they belong to.
	 */
	public static boolean atWar(WarState state, String a, @Nullable String b) {
		for (WarState.War w : state.wars()) {
			if (w.end() != WarEnd.ACTIVE)
				continue;
			String x = realm(w.attacker());
			String y = realm(w.defender());
			// With b given, either side order counts as opposed; with b null, being on either side
			// counts.
			if (b == null ? a.equals(x) || a.equals(y) : a.equals(x) && b.equals(y) || a.equals(y) && b.equals(x))
				return true;
		}
		return false;
	}

	private static String realm(Identifier side) {
		// A side with no realm is compared by its own id.
		return WarSides.realmOf(side).orElse(side).toString();
	}
}
