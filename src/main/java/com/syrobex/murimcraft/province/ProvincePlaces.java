package com.syrobex.murimcraft.province;

import com.syrobex.murimcraft.province.ProvinceNet.Kind;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.OuterRealm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/**
 * The overworld's named places for the map's markers. Everything here is
 * deterministic from the world seed: the capital, the cult's mountain, the
 * sect seats, the cities, the supreme anchors and the outer-realm centres.
 */
public final class ProvincePlaces {
    private static final String CULT = "murimcraft:heavenly_demon";

    private ProvincePlaces() {
    }

    /**
     * Sites are added in a fixed order, capital first and outer realms last, and the result is
     * unmodifiable.
     */
    public static List<ProvinceNet.Site> of(long seed) {
        List<ProvinceNet.Site> out = new ArrayList<>();
        int mx = CultTerritory.centerX(seed);
        int mz = CultTerritory.centerZ(seed);

        // Kaifeng, the capital, with no flag.
        out.add(new ProvinceNet.Site("kaifeng", Kind.CAPITAL, "",
                KaifengLayout.centreX(seed), KaifengLayout.centreZ(seed)));

        // The cult's mountain, on the cult's flag.
        out.add(new ProvinceNet.Site("divine_mountain", Kind.CAPITAL,
                CULT, mx, mz));

        // The sect seats, each on its own sect's flag.
        int[][] seats = SectSeatSites.positions(seed);
        // SECTS is read by the same index as positions, so both must hold the seats in the same
        // order.
        for (int i = 0; i < seats.length; i++) {
            String sect = SectSeatSites.SECTS.get(i);
            out.add(new ProvinceNet.Site("seat_" + sect, Kind.SEAT,
                    "murimcraft:" + sect, seats[i][0], seats[i][1]));
        }

        // Chengdu — the Tang city, on the Tang flag.
        int[] tang = TangCity.centre(seed);
        out.add(new ProvinceNet.Site("chengdu", Kind.CITY,
                "murimcraft:tang", tang[0], tang[1]));

        // Wuhan — the alliance's city, on the alliance flag.
        int[] wuhan = CitySites.alliance(seed);
        out.add(new ProvinceNet.Site("wuhan", Kind.CITY,
                RealmFactions.ALLIANCE_ID, wuhan[0], wuhan[1]));

        // The cult's three cities, named by their bearing from the cult's centre.
        int[][] cult = CitySites.positions(seed);
        // Only the first three positions are read; positions must return at least three.
        for (int i = 0; i < 3; i++) {
            out.add(new ProvinceNet.Site("cult_city_" + direction(cult[i][0] - mx, cult[i][1] - mz),
                    Kind.CITY, CULT, cult[i][0], cult[i][1]));
        }

        // The supreme anchors, on the cult's flag.
        for (int i = 0; i < Geography.supremeCount(); i++) {
            var anchor = Geography.supremeAnchor(i);
            // Spaces become underscores so the name fits an id, e.g. "Iron Peak" gives
            // "supreme_iron_peak".
            String name = anchor.name.toLowerCase(Locale.ROOT).replace(' ', '_');
            out.add(new ProvinceNet.Site("supreme_" + name, Kind.SUPREME,
                    CULT,
                    Geography.supremeX(seed, i), Geography.supremeZ(seed, i)));
        }

        // The eight outer-realm centres, unflagged.
        for (int r = 0; r < 8; r++) {
            out.add(new ProvinceNet.Site("realm_" + r, Kind.REALM, "",
                    OuterRealm.centerX(seed, r), OuterRealm.centerZ(seed, r)));
        }
        return List.copyOf(out);
    }

    /** How far from a site a city or palace holding may re-flag it, in blocks. */
    static final int HOLDING_REACH = 200;

    /**
     * The seed's sites, re-flagged by the city and palace holdings in the
     * {@link RealmLedger}.
     */
    public static List<ProvinceNet.Site> of(MinecraftServer server) {
        List<ProvinceNet.Site> base = of(server.overworld().getSeed());
        List<Holding> held = new ArrayList<>();
        for (var h : RealmLedger.get(server).holdings()) {
            if (h.tier == HoldingTier.CITY
                    || h.tier == HoldingTier.PALACE) held.add(h);
        }
        // With no city or palace holdings the seed's sites are returned unchanged.
        if (held.isEmpty()) return base;
        List<ProvinceNet.Site> out = new ArrayList<>(base.size());
        for (var s : base) out.add(holder(s, held));
        return List.copyOf(out);
    }

    /** The flag a site flies given the holdings near it: the nearest holding within {@link #HOLDING_REACH} decides. Unflagged and realm sites never change. */
    static ProvinceNet.Site holder(ProvinceNet.Site site, List<Holding> held) {
        // Realm centres and the unflagged capital are never re-flagged.
        if (site.kind() == Kind.REALM || site.faction().isEmpty()) return site;
        Holding best = null;
        // Squared distances in long, so 200 blocks is 40000 and block coordinates cannot overflow
        // the sum.
        long bestD = (long) HOLDING_REACH * HOLDING_REACH;
        for (var h : held) {
            long dx = h.x - site.x(), dz = h.z - site.z();
            long d = dx * dx + dz * dz;
            // Uses <=, so among holdings at equal distance the later one in the list wins.
            if (d <= bestD) { best = h; bestD = d; }
        }
        // A nearest holding with no faction leaves the site as it is, and a farther one with a
        // faction is not tried.
        if (best == null || best.faction() == null) return site;
        boolean wasCult = CULT.equals(site.faction());
        boolean isCult = CULT.equals(best.faction());
        // Only a change between cult and non-cult hands re-flags the site.
        return wasCult == isCult ? site : new ProvinceNet.Site(site.id(), site.kind(), best.faction(), site.x(), site.z());
    }

    /** Named directions to bear a city from the centre, for the markers. */
    private static final String[] DIRS = {"east", "southeast", "south", "southwest",
            "west", "northwest", "north", "northeast"};

    /** The nearest of eight compass directions for (dx, dz), with +z as south. */
    public static String direction(int dx, int dz) {
        double a = Math.atan2(dz, dx); // 0 = east, π/2 = south
        // Each octant spans 45 degrees around its heading; floorMod maps a -4 to 4 result into
        // 0..7, so both ±π give index 4, "west".
        int octant = Math.floorMod((int) Math.round(a / (Math.PI / 4)), 8);
        return DIRS[octant];
    }
}
