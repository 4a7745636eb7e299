package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.KaifengOuter;
import com.syrobex.murimcraft.village.city.TangCity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Street and district names for the great planted cities, Kaifeng and Chengdu:
 * banners for a single point, and name tables with street and district anchors
 * for a whole world seed.
 */
public final class GreatCityNames {

    public static final String KAIFENG = "kaifeng";
    public static final String CHENGDU = "chengdu";

    /** block spacing between street-name anchors. */
    static final int ANCHOR_EVERY = 300;

    private GreatCityNames() {
    }

    // ---- the namers (generation-local coordinates in, null = no such street) --

    /** A straight named road: ns runs north-south, at is the cross coordinate, a0..a1 the span. */
    record Line(String name, boolean ns, int at, int a0, int a1) {}
    @FunctionalInterface interface Namer { @Nullable String at(int x, int z); }

    /** Names of Kaifeng's outer avenues, by avenue id. */
    static final Map<String, String> AVENUE_NAMES = java.util.Map.of(
            "imperial_s", "Nanxun Gate Avenue",
            "imperial_n", "Fengqiu Gate Avenue",
            "west_n", "Wansheng Gate Avenue",
            "west_m", "Shuntian Gate Avenue",
            "east_n", "Cao Gate Avenue",
            "east_m", "Song Gate Avenue",
            "south_cross", "Longjin Bridge Street",
            "west_line", "Jinming Road",
            "east_line", "Xiangguo Road",
            "pan_tower", "Pan Tower Street");
    static final String IMPERIAL_WAY = "Imperial Way";

    static final String WALL_ROAD = "Outer Wall Road";
    static final String MOAT_ROAD = "Inner Moat Road";
    private static final int W = 626;
    private static final int WH = 30;
    private static final int SH = 4;
    private static final int PX0 = 435;
    private static final int PX1 = 792;
    private static final int PM = 14;
    private static final int X1 = 1236;
    private static final int Z1 = 1904;
    private static final int IH = 6;
    static final Line[] INNER = {
            new Line("Liang Gate Street", false, 498, IH, 421),
            new Line("Wangchun Gate Street", false, 674, 806, 1230),
            new Line("Yiqiu Gate Street", false, 932, IH, 596),
            new Line("Lijing Gate Street", false, 938, 656, 1230),
            new Line("Gaotou Street", true, 196, IH, 1280),
            new Line("Horse Trail Street", false, 898, 806, 1230),
            new Line("Fairground Lane", false, 1444, 1100, 1230),
            new Line("Artisans' Street", false, 1684, IH, 596),
    };

    /**
     * The street at a generation-local point of Kaifeng, or null where no
     * street is named.
     */
    public static @Nullable String kaifengStreet(int lx, int lz) {
        if (!KaifengLayout.road(lx, lz)) {
            return null;
        }
        if (KaifengOuter.pastInner(lx, lz)) {
            int out = KaifengOuter.outward(lx, lz);
            // Just past the inner wall no street is named.
            if (out > -5) {
                return null;
            }
            // The outer avenues take precedence over the wall and moat roads.
            for (KaifengOuter.Avenue a : KaifengOuter.AVENUES) {
                int across = a.ns() ? lx : lz;
                int along = a.ns() ? lz : lx;
                if (Math.abs(across - a.at()) <= a.half()
                        && along >= a.a0() && along <= a.a1()) {
                    return AVENUE_NAMES.get(a.id());
                }
            }
            // Otherwise only the wall road and the moat ring road are named.
            if (out >= -13) {
                return WALL_ROAD;
            }
            int inner = KaifengLayout.outward(lx, lz);
            if (inner >= 128
                    && inner <= 136) {
                return MOAT_ROAD;
            }
            return null;
        }
        // The imperial way is tested before the inner lines, so where they cross it wins.
        if (Math.abs(lx - W) <= WH) {
            return IMPERIAL_WAY;
        }
        for (Line l : INNER) {
            int across = l.ns ? lx : lz;
            int along = l.ns ? lz : lx;
            if (Math.abs(across - l.at) <= SH
                    && along >= l.a0 && along <= l.a1) {
                return l.name;
            }
        }
        return null;
    }

    /** Every named Kaifeng line in generation-local coordinates, for street anchors. */
    static List<Line> kaifengLines() {
        List<Line> out = new ArrayList<>();
        // The imperial way is split into two spans, leaving the stretch between them without
        // anchors.
        out.add(new Line(IMPERIAL_WAY, true, W, IH, 211));
        out.add(new Line(IMPERIAL_WAY, true, W, 851, 1898));
        out.addAll(List.of(INNER));
        for (KaifengOuter.Avenue a : KaifengOuter.AVENUES) {
            String name = AVENUE_NAMES.get(a.id());
            if (name == null) {
                continue;
            }
            out.add(new Line(name, a.ns(), a.at(), a.a0(), a.a1()));
        }
        // The outer-edge coordinates here must agree with the footprint margins used for district
        // anchors in kaifeng.
        int wall = 11; // inset of the wall roads from the outer edge
        out.add(new Line(WALL_ROAD, false, -880 + wall, -982, 2218));
        out.add(new Line(WALL_ROAD, false, 2980 - wall, -982, 2218));
        out.add(new Line(WALL_ROAD, true, -1182 + wall, -680, 2780));
        out.add(new Line(WALL_ROAD, true, 2418 - wall, -680, 2780));
        // The moat ring road, one line per side.
        int ring = 132;
        // Placed at 132 blocks out, the middle of the 128..136 band that kaifengStreet names as
        // the moat road.
        out.add(new Line(MOAT_ROAD, false, -ring, 0, X1));
        out.add(new Line(MOAT_ROAD, false, Z1 + ring, 0, X1));
        out.add(new Line(MOAT_ROAD, true, -ring, 0, Z1));
        out.add(new Line(MOAT_ROAD, true, X1 + ring, 0, Z1));
        return out;
    }

    /** The district at a generation-local point of Kaifeng. */
    public static @Nullable String kaifengDistrict(int lx, int lz) {
        return KaifengLayout.district(lx, lz);
    }

    /** Kaifeng's street + district in one shot for the hot path. */
    public static CityNamesNet.Banner kaifengBanner(long seed, int x, int z) {
        // footprint is read as {minX, minZ, maxX, maxZ}, inclusive; points outside get an empty
        // banner before any layout lookup.
        int[] footprint = KaifengLayout.footprint(seed);
        if (x < footprint[0] || x > footprint[2] || z < footprint[1] || z > footprint[3]) {
            return new CityNamesNet.Banner("", "");
        }
        int lx = x - KaifengLayout.originX(seed);
        int lz = z - KaifengLayout.originZ(seed);
        return banner(kaifengStreet(lx, lz), kaifengDistrict(lx, lz));
    }

    // ---- Chengdu: street = TangCity.streetAt; district = 3x3 compass sectors ---

    /** Per-ward district name pools. */
    private static final java.util.Map<TangCity.Ward, String[]> POOLS =
            new java.util.EnumMap<>(java.util.Map.of(
            TangCity.Ward.RESIDENCE, new String[]{"Hibiscus Ward", "Plum Rain Ward", "Willow Bank Ward", "Lotus Root Ward"},
            TangCity.Ward.CRAFT, new String[]{"Lacquer Ward", "Copper Pot Ward", "Kiln Ward", "Loom Ward"},
            TangCity.Ward.LEISURE, new String[]{"Teahouse Ward", "Opera Ward", "Lantern Ward", "Wine Shop Ward"},
            TangCity.Ward.MARKET, new String[]{"Brocade Market", "Pepper Market", "Salt Well Market", "Silk Market"},
            TangCity.Ward.GARDEN, new String[]{"Bamboo Grove", "Orchid Ward", "Peony Garden", "Cypress Grove"}));
    /** The name of the centre sector. */
    static final String TANG_ESTATE = "Tang Clan Estate";

    /**
     * Compass prefixes per sector, row by row from the north-west; used once a
     * ward's name pool runs out.
     */
    private static final String[] SECTOR_WAY = {
            "North-west", "North", "North-east",
            "West", "", "East",
            "South-west", "South", "South-east"};

    /** Splits an offset from the centre into one of three bands. */
    private static int band(int d) {
        return d < -222 ? 0 : (d > 222 ? 2 : 1);
    }

    private static final java.util.Map<Long, String[]> SECTORS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The nine sector names, each from its majority ward. The centre is the estate. */
    static String[] sectors(TangCity.Plan plan) {
        // Memoised per plan: the ward sweep is too costly to repeat per lookup.
        long key = plan.centreX() * 31L + plan.centreZ() ^ plan.diameter();
        String[] hit = SECTORS.get(key);
        if (hit != null) {
            return hit;
        }
        int[][] votes = new int[9][java.util.EnumSet.allOf(TangCity.Ward.class).size()];
        for (int wj = plan.wardMin(); wj < plan.wardMin() + plan.wardCount(); wj++) {
            for (int wi = plan.wardMin(); wi < plan.wardMin() + plan.wardCount(); wi++) {
                TangCity.Ward w = plan.ward(wi, wj);
                if (w != null) {
                    // Each ward cell is 64 blocks, so ward index times 64 is its offset from the
                    // centre; band splits that at ±222, e.g. ward -4 gives -256 and lands in the
                    // west or north band.
                    votes[band(wj * 64) * 3 + band(wi * 64)][w.ordinal()]++;
                }
            }
        }
        String[] out = new String[9];
        java.util.Map<TangCity.Ward, Integer> used =
                new java.util.EnumMap<>(TangCity.Ward.class);
        // Each sector takes the next unused name from its majority ward's pool;
        // past the pool, the compass direction is prefixed.
        for (int s : new int[]{1, 2, 5, 8, 7, 6, 3, 0}) {
            // A sector with no votes falls back to the residence pool; ties keep the ward that
            // comes first in declaration order, since only a strictly higher count replaces it.
            TangCity.Ward best = TangCity.Ward.RESIDENCE;
            int most = 0;
            for (TangCity.Ward w : TangCity.Ward.values()) {
                if (votes[s][w.ordinal()] > most) {
                    most = votes[s][w.ordinal()];
                    best = w;
                }
            }
            int k = used.merge(best, 1, Integer::sum) - 1;
            String[] pool = POOLS.get(best);
            // With four names per pool, the fifth sector of one ward reads e.g. "South-west
            // Hibiscus Ward", reusing the pool from its start.
            out[s] = k < pool.length ? pool[k] : SECTOR_WAY[s] + " " + pool[k % pool.length];
        }
        out[4] = TANG_ESTATE;
        // The cache is dropped whole once it holds more than four plans, so memory stays bounded
        // when many seeds are seen; concurrent callers may each build and store the same names.
        if (SECTORS.size() > 4) {
            SECTORS.clear();
        }
        SECTORS.put(key, out);
        return out;
    }

    public static @Nullable String chengduDistrict(TangCity.Plan plan, int x, int z) {
        int dx = x - plan.centreX(), dz = z - plan.centreZ();
        if (Math.max(Math.abs(dx), Math.abs(dz)) > plan.wallInner()) {
            return null; // outside the inner wall
        }
        return sectors(plan)[band(dz) * 3 + band(dx)];
    }

    public static CityNamesNet.Banner chengduBanner(long seed, int x, int z) {
        TangCity.Plan plan = TangCity.of(seed);
        String district = chengduDistrict(plan, x, z);
        if (district == null) {
            return new CityNamesNet.Banner("", "");
        }
        return banner(TangCity.streetAt(plan, x, z), district);
    }

    /** Either city's banner, chosen by city key. */
    public static CityNamesNet.Banner banner(long seed, String key, int x, int z) {
        if (CHENGDU.equals(key)) {
            return chengduBanner(seed, x, z);
        }
        if (KAIFENG.equals(key)) {
            return kaifengBanner(seed, x, z);
        }
        return new CityNamesNet.Banner("", "");
    }

    /** Builds a banner, blanking the street line when it repeats the district. */
    private static CityNamesNet.Banner banner(@Nullable String street, @Nullable String district) {
        String place = street == null ? "" : street;
        String d = district == null ? "" : district;
        // A street that repeats the district would show the same text twice, so only the district
        // line is kept.
        if (place.equals(d)) {
            place = "";
        }
        return new CityNamesNet.Banner(place, d);
    }

    // ---- name tables ------------------------------------------------------------

    private static final Map<Long, List<CityNamesNet.Table>> TABLES = new java.util.concurrent.ConcurrentHashMap<>();

    // Kaifeng's anchors in generation-local coordinates, computed once and
    // shifted to each seed's city origin.
    private static volatile @Nullable List<CityNamesNet.StreetName> kaifengStreets;
    private static volatile @Nullable List<CityNamesNet.DistrictName> kaifengDistricts;

    /** Both cities' name tables for one world seed, cached. */
    public static List<CityNamesNet.Table> tables(long seed) {
        List<CityNamesNet.Table> hit = TABLES.get(seed);
        if (hit != null) {
            return hit;
        }
        List<CityNamesNet.Table> built = List.of(kaifeng(seed), chengdu(seed));
        // The table cache is cleared whole past four seeds; putIfAbsent then lets a racing
        // caller's table win, so all callers of one seed share one list.
        if (TABLES.size() > 4) {
            TABLES.clear();
        }
        List<CityNamesNet.Table> raced = TABLES.putIfAbsent(seed, built);
        return raced == null ? built : raced;
    }

    /** True when any district anchor of the table lies within 640 blocks. */
    public static boolean near(CityNamesNet.Table t, int x, int z) {
        // Compared squared in long so no square root is needed and large coordinates cannot
        // overflow int.
        long r2 = 640L * 640;
        for (CityNamesNet.DistrictName d : t.districts()) {
            long dx = d.x() - x, dz = d.z() - z;
            if (dx * dx + dz * dz <= r2) {
                return true;
            }
        }
        return false;
    }

    static CityNamesNet.Table kaifeng(long seed) {
        // Built lazily without a lock; concurrent first calls may both build, which gives equal
        // lists. Streets are published after districts, so a non-null street list implies
        // districts are set.
        if (kaifengStreets == null) {
            List<CityNamesNet.StreetName> streets = new ArrayList<>();
            for (Line l : kaifengLines()) {
                anchors(l.name, l.ns, l.at, l.a0, l.a1, GreatCityNames::kaifengStreet, streets);
            }
            // District anchors over the whole footprint plus a margin; the outer
            // fields are left unnamed.
            int margin = 204;
            // Both anchor lists are computed in generation-local coordinates once; each seed only
            // shifts them by the city origin.
            kaifengDistricts = districts(
                    -1182 - margin, -880 - margin,
                    2418 + margin, 2980 + margin, 40,
                    (a, b) -> {
                        String d = kaifengDistrict(a, b);
                        // The outer fields cover most of the margin and would get a single anchor
                        // far from any town, so they are dropped.
                        return "Outer Fields".equals(d) ? null : d;
                    });
            kaifengStreets = List.copyOf(streets);
        }
        int ox = KaifengLayout.originX(seed), oz = KaifengLayout.originZ(seed);
        List<CityNamesNet.StreetName> s = new ArrayList<>();
        for (CityNamesNet.StreetName n : kaifengStreets) {
            s.add(new CityNamesNet.StreetName(n.en(), "", n.x() + ox, n.z() + oz, n.alongX()));
        }
        List<CityNamesNet.DistrictName> d = new ArrayList<>();
        for (CityNamesNet.DistrictName n : kaifengDistricts) {
            d.add(new CityNamesNet.DistrictName(n.en(), n.x() + ox, n.z() + oz));
        }
        return new CityNamesNet.Table("kaifeng", "kaifeng", List.copyOf(s), List.copyOf(d));
    }

    static CityNamesNet.Table chengdu(long seed) {
        TangCity.Plan plan = TangCity.of(seed);
        List<CityNamesNet.StreetName> streets = new ArrayList<>();
        for (TangCity.Street st : plan.streets()) {
            boolean ns = st.northSouth();
            anchors(st.name(), ns, ns ? st.x() : st.z(),
                    ns ? st.z() : st.x(), (ns ? st.z() : st.x()) + st.length(),
                    (x, z) -> TangCity.streetAt(plan, x, z), streets);
        }
        int w = plan.wallInner();
        // Chengdu's districts are sampled every 16 blocks over the inner-wall square, finer than
        // Kaifeng's 40, since the city is smaller.
        List<CityNamesNet.DistrictName> districts = districts(
                plan.centreX() - w, plan.centreZ() - w,
                plan.centreX() + w, plan.centreZ() + w, 16,
                (x, z) -> chengduDistrict(plan, x, z));
        return new CityNamesNet.Table("chengdu", "chengdu", List.copyOf(streets), districts);
    }

    /** Places about one street-name anchor per ANCHOR_EVERY blocks of a line. */
    static void anchors(String name, boolean ns, int at, int a0, int a1, Namer namer,
                        List<CityNamesNet.StreetName> out) {
        int len = a1 - a0;
        if (len <= 0) {
            return;
        }
        // Rounds to the nearest count, at least one: a 750-block span gives round(2.5)=3 anchors,
        // a 100-block span gives 1.
        int count = Math.max(1, Math.round(len / (float) ANCHOR_EVERY));
        for (int k = 0; k < count; k++) {
            // Walk outward from the span's middle, both ways, until the namer
            // confirms the street there.
            int mid = a0 + (int) ((k + 0.5) * len / count);
            // Searches up to 96 blocks either way in 8-block steps, trying the far side first at
            // each step; if the namer never confirms the name, that anchor is skipped.
            for (int step = 0; step <= 96; step += 8) {
                int found = Integer.MIN_VALUE;
                for (int along : new int[]{mid + step, mid - step}) {
                    if (along >= a0 && along <= a1) {
                        int x = ns ? at : along, z = ns ? along : at;
                        if (name.equals(namer.at(x, z))) {
                            found = along;
                            break;
                        }
                    }
                }
                if (found != Integer.MIN_VALUE) {
                    // The label runs across the road's direction flag: alongX is true for
                    // east-west lines.
                    out.add(new CityNamesNet.StreetName(name, "", ns ? at : found, ns ? found : at, !ns));
                    break;
                }
            }
        }
    }

    /** District anchors: centroid-nearest named cell. */
    static List<CityNamesNet.DistrictName> districts(int x0, int z0, int x1, int z1, int step, Namer namer) {
        // Insertion order keeps the anchor list in first-seen scan order, north to south then west
        // to east.
        Map<String, List<int[]>> cells = new LinkedHashMap<>();
        for (int z = z0; z <= z1; z += step) {
            for (int x = x0; x <= x1; x += step) {
                String d = namer.at(x, z);
                if (d != null && !d.isEmpty()) {
                    cells.computeIfAbsent(d, k -> new ArrayList<>()).add(new int[]{x, z});
                }
            }
        }
        List<CityNamesNet.DistrictName> out = new ArrayList<>();
        for (Map.Entry<String, List<int[]>> e : cells.entrySet()) {
            long sx = 0, sz = 0;
            for (int[] c : e.getValue()) {
                sx += c[0];
                sz += c[1];
            }
            int count = e.getValue().size();
            // The centroid may fall outside an irregular district, so the anchor is the sampled
            // cell nearest to it, which always carries the district's name.
            double mx = (double) sx / count, mz = (double) sz / count;
            int[] best = e.getValue().getFirst();
            double bd = Double.MAX_VALUE;
            for (int[] c : e.getValue()) {
                double d = (c[0] - mx) * (c[0] - mx) + (c[1] - mz) * (c[1] - mz);
                if (d < bd) {
                    bd = d;
                    best = c;
                }
            }
            out.add(new CityNamesNet.DistrictName(e.getKey(), best[0], best[1]));
        }
        return List.copyOf(out);
    }
}
