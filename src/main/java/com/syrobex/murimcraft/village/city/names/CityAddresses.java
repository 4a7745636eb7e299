package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.quest.QuestAddresses;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;
import com.syrobex.murimcraft.village.city.CityPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SplittableRandom;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** {@link QuestAddresses} that draws named places from the numbered
 * street lots of the city the NPC stands in (or the city the wrapped
 * addresses pick a place in).
 *
 * Where no city lot fits it hands off to the wrapped addresses. A city
 * lot's kind and trades are matched to the building noun the requesting
 * slot asks for ({@link #MATCH}). Lots in districts not yet visited are
 * preferred. */
public final class CityAddresses implements QuestAddresses {

	/** building noun (the slot's wish) -> the city-lot predicate it may use.
	 * A noun absent from this map matches lots of the same
	 * {@link LotKinds} kind. */
	static final Map<String, Predicate<LotKinds.Info>> MATCH = Map.ofEntries(
		Map.entry("rice_shop", i -> i.trades().contains("rice") || i.trades().contains("flour")),
		Map.entry("tea_house", i -> i.kind().equals("teahouse") || i.trades().contains("tea")),
		Map.entry("pawnshop", i -> i.kind().equals("pawnshop")),
		Map.entry("apothecary", i -> i.kind().equals("apothecary") || i.trades().contains("medicine")),
		Map.entry("tailor", i -> i.trades().contains("tailor") || i.kind().equals("weaver")),
		Map.entry("inn", i -> i.kind().equals("inn")),
		Map.entry("wine_shop", i -> i.kind().equals("wine_shop") || i.kind().equals("wine_house") || i.trades().contains("wine")),
		Map.entry("bookseller", i -> i.trades().contains("books") || i.kind().equals("library")),
		Map.entry("butcher", i -> i.kind().equals("butcher") || i.trades().contains("meat")),
		Map.entry("smithy", i -> i.kind().equals("smithy") || i.trades().contains("iron")),
		Map.entry("noodle_stall", i -> i.kind().equals("noodles") || i.trades().contains("noodles")));

	/** Where a slot goes when no city lot fits. */
	private final QuestAddresses fallback;

	public CityAddresses(QuestAddresses fallback) {
		this.fallback = fallback;
	}

	@Override
	public Optional<QuestPlace> pick(ServerLevel level, Holding from,
			QuestTemplate.Slot slot, boolean resident, List<String> visited, long salt) {
		// The city the holding lies in first.
		Optional<CityPlaces.City> home = CityPlaces.at(level, from.x, from.z);
		if (home.isPresent()) {
			// A lot in the holding's own city wins. The wrapped addresses are asked only when that
			// city has no fitting lot.
			Optional<QuestPlace> inside = lot(home.get(), from.name, slot, resident, visited, salt);
			if (inside.isPresent()) return inside;
		}
		// Otherwise the wrapped addresses choose; if their place lies in a
		// city, a matching lot of that city replaces it.
		Optional<QuestPlace> base = fallback.pick(level, from, slot, resident, visited, salt);
		if (base.isEmpty()) return base;
		BlockPos at = base.get().pos();
		Optional<CityPlaces.City> city = CityPlaces.at(level, at.getX(), at.getZ());
		if (city.isEmpty()) return base;
		// The settlement name comes from the wrapped pick, not the city, so the place keeps the
		// wrapped addresses' naming.
		return lot(city.get(), base.get().settlement(), slot, resident, visited, salt)
			.or(() -> base);
	}

	/** One city lot for {@code slot} (empty if none on this plan). */
	public static Optional<QuestPlace> lot(CityPlaces.City city, String settlement,
			QuestTemplate.Slot slot, boolean resident, List<String> visited, long salt) {
		// Seeding from the salt makes the same salt pick the same lot. The constant only gives
		// this method its own random stream. The order of draws below also matters: adding or
		// reordering a draw changes which lot a given salt picks.
		SplittableRandom r = new SplittableRandom(salt ^ 0x5C17_ADD7_E55L);
		List<CityPlanner.Lot> lots = city.layout().lots();
		List<CityPlanner.Lot> pool = new ArrayList<>();
		List<String> kinds = new ArrayList<>();
		for (CityPlanner.Lot lot : lots) {
			// Only lots that front a street and carry a positive house number can be given as an
			// address.
			if (lot.street() < 0 || city.names().numbers()[lot.id()] <= 0) continue;
			LotKinds.Info info = LotKinds.of(lot.module());
			String kind = "";
			// Slot nouns are tried in order and the first match is recorded. A lot matching
			// several nouns is reported under the earliest one.
			for (String b : slot.buildings()) {
				Predicate<LotKinds.Info> m = MATCH.get(b);
				// A noun in MATCH uses its predicate. Any other noun must equal the lot's kind
				// exactly.
				if (m != null ? m.test(info) : info.kind().equals(b)) {
					kind = b;
					break;
				}
			}
			// With no building filter the slot takes any home or shop,
			// never other lots.
			if (!kind.isEmpty() || (slot.buildings().isEmpty()
					&& (info.home() || info.shop()))) {
				pool.add(lot);
				kinds.add(kind);
			}
		}
		// The second pass adds lots only when the first found none, so matched shops are never
		// mixed with plain homes.
		if (pool.isEmpty()) {
			// Nothing matched: fall back to any numbered home.
			for (CityPlanner.Lot lot : lots) {
				if (lot.street() >= 0 && city.names().numbers()[lot.id()] > 0
					&& LotKinds.of(lot.module()).home()) {
					pool.add(lot);
					kinds.add(""); // template text carries the noun
				}
			}
		}
		// Empty only when the city has no numbered home either; callers then use the wrapped
		// addresses' place.
		if (pool.isEmpty()) return Optional.empty();
		// notVisitedBias: prefer lots in districts not yet visited.
		List<Integer> fresh = new ArrayList<>();
		for (int i = 0; i < pool.size(); i++) {
			if (!visited.contains(visitKey(city, pool.get(i)))) fresh.add(i);
		}
		// If no lot is fresh, or every lot is, the draw is uniform over the pool and nextDouble is
		// not consumed. Otherwise a fresh lot is taken with probability notVisitedBias. With bias
		// 0.7, about 70% of picks come from unvisited districts and the rest from the whole pool.
		int pick = fresh.isEmpty() || (fresh.size() != pool.size()
				&& r.nextDouble() >= slot.notVisitedBias())
			? r.nextInt(pool.size())
			: fresh.get(r.nextInt(fresh.size()));
		CityPlanner.Lot lot = pool.get(pick);
		CityPlaces.Address addr = city.address(lot);
		CityNames.Names names = city.names();
		// Resident slots carry the lot's family name.
		String form = resident ? names.forms()[lot.id()] : "";
		String surname = resident ? names.surnames()[lot.id()] : "";
		return Optional.of(new QuestPlace(addr.door(), settlement,
			strip(addr.district()), addr.street(),
			kinds.get(pick), addr.building(), form, surname));
	}

	/** "the Inner City" -> "Inner City". */
	static String strip(String district) {
		// Removes exactly the four characters of "the " and leaves other names untouched.
		return district.startsWith("the ") ? district.substring(4) : district;
	}

	/** City-scoped visit identity: the district plus the city's key, so
	 * visiting one city's district never counts as visiting another's. */
	static String visitKey(CityPlaces.City city, CityPlanner.Lot lot) {
		// A ward index outside the layout maps to district -1, so all such lots share one visit
		// key per city.
		int d = lot.ward() >= 0 && lot.ward() < city.layout().wards().size()
			? city.layout().wards().get(lot.ward()).districtId() : -1;
		return city.key() + "#" + d;
	}

	@Override
	public Optional<String> visitKey(ServerLevel level, BlockPos at) {
		Optional<CityPlaces.City> city = CityPlaces.at(level, at.getX(), at.getZ());
		if (city.isPresent()) {
			int d = city.get().districtAt(at.getX(), at.getZ());
			// A point inside a city but in no district gets the wrapped addresses' key instead.
			if (d >= 0) return Optional.of(city.get().key() + "#" + d);
		}
		return fallback.visitKey(level, at);
	}
}
