/*
 * Supplies a city style's data: per-district spawn chances, layout rule values, anchor and key
 * hall names, fallback districts and weighted building pools. The building and compound tables are
 * built lazily on first request under a lock on the instance, then kept as immutable maps.
 * Building pools start from hand-set weighted entries, then take modules from
 * CityModules.catalogue, then rescale home weights so each district's housing share does not drop
 * below its hand-set share. The noble compound is built from catalogue estate parts, with base
 * buildings as fallback for the main and side halls.
 */
package com.syrobex.murimcraft.village.city;

/**
 * Cult city style: district chances, layout rules, anchors and building tables.
 */
public final class CultStylePack implements CityStylePack {

    /**
     * Single shared instance; 0.70 becomes the value returned by walledChance.
     */
    public static final CultStylePack CULT = new CultStylePack("cult", 0.70);

    private final String key;
    private final double walled;

        private CultStylePack(String key, double walled) {
        this.key = key;
        this.walled = walled;
    }

    @Override public String key() { return key; }
    @Override public double walledChance() { return walled; }

    /**
     * Chance for a district to appear; the switch covers every district, so no default is needed.
     * ENTERTAINMENT alone depends on walledWards, dropping from 0.9 to 0.4 when it is true, and
     * CANAL always gets 0.0.
     */
    @Override public double chance(CityDistrict d, boolean walledWards) {
        return switch (d) {
            case MARKET -> 1.0;
            case MIDDLE -> 1.0;
            case NOBLE -> 1.0;
            case SLUM -> 1.0;
            case GARRISON -> 1.0;
            case CRAFT -> 0.8;
            case TEMPLE -> 0.7;
            case ENTERTAINMENT -> walledWards ? 0.4 : 0.9;
            case CARAVANSERAI -> 0.6;
            case ACADEMY -> 0.3;
            case CANAL -> 0.0;
            case CORE -> 1.0;
        };
    }

    /**
     * Six layout values per district, returned as a fresh record on each call. GARRISON is the
     * only district with the fifth flag set and NOBLE the only one with the sixth.
     */
    @Override public CityDistrict.Rules rules(CityDistrict d) {
        return switch (d) {
            case CORE -> new CityDistrict.Rules(9, 17, 2, 3, false, false);
            case MARKET -> new CityDistrict.Rules(9, 15, 0, 3, false, false);
            case MIDDLE -> new CityDistrict.Rules(9, 13, 1, 3, false, false);
            case NOBLE -> new CityDistrict.Rules(13, 30, 2, 3, false, true);
            case CRAFT -> new CityDistrict.Rules(12, 17, 1, 3, false, false);
            case CANAL -> new CityDistrict.Rules(12, 17, 1, 3, false, false);
            case TEMPLE -> new CityDistrict.Rules(12, 20, 2, 3, false, false);
            case ENTERTAINMENT -> new CityDistrict.Rules(12, 15, 0, 3, false, false);
            case CARAVANSERAI -> new CityDistrict.Rules(12, 17, 1, 3, false, false);
            case ACADEMY -> new CityDistrict.Rules(12, 15, 2, 3, false, false);
            case GARRISON -> new CityDistrict.Rules(12, 35, 2, 3, true, false);
            case SLUM -> new CityDistrict.Rules(6, 10, 0, 2, false, false);
        };
    }

    /**
     * Buildings the district is anchored on. Most entries are short module names, but SLUM also
     * lists a full namespaced structure path, so callers must accept both forms.
     */
    @Override public java.util.List<String> anchors(CityDistrict d) {
        return switch (d) {
            case MARKET -> java.util.List.of(
                    "guild", "bank", "auction", "inn", "craft_physician", "craft_alchemist");
            case CORE -> java.util.List.of("magistrate", "jail");
            case TEMPLE -> java.util.List.of("temple", "shrine");
            case ENTERTAINMENT -> java.util.List.of("gambling", "bathhouse");
            case SLUM -> java.util.List.of("beggars", "waste_yard",
                    "murimcraft:city/slum/black_path_den_13x15");
            case CARAVANSERAI -> java.util.List.of("caravan", "warehouse");
            case GARRISON -> java.util.List.of("barracks", "granary");
            case NOBLE -> java.util.List.of("elder_a");
            case CRAFT -> java.util.List.of("craft_blacksmith", "craft_brewer", "craft_miller", "craft_carpenter");
            case MIDDLE -> java.util.List.of("craft_baker", "craft_butcher", "craft_weaver");
            case ACADEMY -> java.util.List.of("hanok", "shrine");
            case CANAL -> java.util.List.of("warehouse");
        };
    }

    /**
     * Fixed list of thirteen hall names, most of which also appear among the MARKET, CORE, TEMPLE,
     * ENTERTAINMENT, SLUM or CARAVANSERAI anchors.
     */
    @Override public java.util.List<String> keyHalls() {
        return java.util.List.of(
                "inn", "bank", "magistrate", "temple", "craft_blacksmith",
                "craft_physician", "jail", "craft_alchemist", "auction",
                "guild", "gambling", "beggars", "caravan");
    }

    /**
     * Replacement district, one step only: CANAL gives CRAFT, not MIDDLE, even though CRAFT itself
     * falls back to MIDDLE. Districts not listed return themselves.
     */
    @Override public CityDistrict fallback(CityDistrict d) {
        return switch (d) {
            case CRAFT, TEMPLE -> CityDistrict.MIDDLE;
            case ENTERTAINMENT, CARAVANSERAI -> CityDistrict.MARKET;
            case ACADEMY -> CityDistrict.NOBLE;
            case CANAL -> CityDistrict.CRAFT;
            default -> d;
        };
    }

    /**
     * Starts from the shared pool's always-built list and drops six names; removeAll drops every
     * occurrence of each. Returns an unmodifiable copy, so callers cannot alter it.
     */
    @Override public java.util.List<String> required() {
        java.util.ArrayList<String> out = new java.util.ArrayList<>(
                CityBuildingPool.get().always());
        out.removeAll(java.util.Set.of("keep", "bell", "gate", "stall", "booth", "well"));
        return java.util.List.copyOf(out);
    }

    /**
     * Both maps start null and are filled once by the double-checked locking below; volatile makes
     * the fully built map visible to other threads.
     */
    private volatile java.util.Map<CityDistrict, java.util.List<Building>> buildings;
    private volatile java.util.Map<CityDistrict, Compound> compounds;

    @Override
    public java.util.List<Building> buildings(CityDistrict d) {
        // Reads the volatile field once into a local so the fast path does not read it a second
        // time.
        var m = buildings;
        if (m == null) {
            synchronized (this) {
                // Re-checks inside the lock so two threads racing past the first null check build
                // the tables only once.
                if (buildings == null) buildings = tables();
                m = buildings;
            }
        }
        // Every district gets an entry in tables(), so this returns a list, never null, for any
        // district.
        return m.get(d);
    }

    @Override
    public Compound compound(CityDistrict d) {
        var m = compounds;
        if (m == null) {
            synchronized (this) {
                if (compounds == null) compounds = compoundTables();
                m = compounds;
            }
        }
        // Only NOBLE has a compound; every other district gets Compound.NONE.
        return m.getOrDefault(d, Compound.NONE);
    }

    /**
     * Shorthand for a building capped at one copy within the named group.
     */
    private static Building one(String module, int weight, String group) {
        return new Building(module, weight, 1, group);
    }

    /** Builds the per-district pools from the hand-set tables and the
     *  {@link CityModules#catalogue} modules. */
    private static java.util.Map<CityDistrict, java.util.List<Building>> tables() {
        // Seeds an empty list for every district so add and the catalogue loop can call m.get(d)
        // without null checks.
        var m = new java.util.EnumMap<CityDistrict, java.util.List<Building>>(CityDistrict.class);
        for (var d : CityDistrict.values()) m.put(d, new java.util.ArrayList<>());

        // Hand-set weights per district.
        add(m, CityDistrict.MARKET,
                weighted("shop_a", 4), weighted("shop_b", 4), weighted("shop_c", 4),
                weighted("craft_herbalist", 1), weighted("craft_alchemist", 1), weighted("craft_physician", 1),
                one("bank", 1, "bank"), one("auction", 1, "auction"), one("guild", 1, "guild"),
                one("inn", 1, "inn"), weighted("townhouse", 1));
        // MIDDLE and NOBLE give the shrine a cap of 2 in group "shrine", while TEMPLE and ACADEMY
        // list it as a plain weighted entry.
        add(m, CityDistrict.MIDDLE,
                weighted("house_s", 6), weighted("house_w", 5), weighted("house_xs", 3),
                weighted("townhouse", 4), weighted("hanok", 2), new Building("shrine", 1, 2, "shrine"),
                weighted("craft_baker", 1), weighted("craft_butcher", 1), weighted("craft_weaver", 1),
                weighted("bathhouse", 1),
                weighted("shop_b", 1));
        add(m, CityDistrict.NOBLE,
                weighted("hanok", 4), weighted("townhouse", 2), weighted("elder_b", 1),
                weighted("bathhouse", 1),
                new Building("shrine", 1, 2, "shrine"));
        add(m, CityDistrict.SLUM,
                weighted("house_xs", 6), weighted("house_s", 3), weighted("house_w", 1),
                new Building("beggars", 2, 2, "beggars"), weighted("gambling", 2),
                one("waste_yard", 1, "waste_yard"));
        add(m, CityDistrict.GARRISON,
                weighted("house_s", 3), weighted("house_w", 3), weighted("warehouse", 1),
                weighted("granary", 1), weighted("craft_blacksmith", 1));

        add(m, CityDistrict.CRAFT,
                weighted("craft_blacksmith", 3), weighted("craft_carpenter", 3),
                weighted("craft_weaver", 2), weighted("craft_miller", 2),
                weighted("craft_brewer", 2), weighted("craft_butcher", 1),
                weighted("warehouse", 2), weighted("granary", 1),
                weighted("house_s", 2), weighted("house_w", 2));
        add(m, CityDistrict.CANAL,
                weighted("warehouse", 3), weighted("granary", 2), weighted("house_w", 2));
        add(m, CityDistrict.TEMPLE,
                weighted("shrine", 3), weighted("hanok", 2), weighted("house_w", 1));
        add(m, CityDistrict.ENTERTAINMENT,
                weighted("gambling", 3), weighted("bathhouse", 2), weighted("shop_c", 2),
                weighted("craft_brewer", 2), weighted("townhouse", 2), weighted("shop_a", 1));
        add(m, CityDistrict.CARAVANSERAI,
                weighted("warehouse", 3), weighted("granary", 2), weighted("shop_b", 2),
                weighted("house_w", 2), weighted("craft_carpenter", 1), weighted("townhouse", 1));
        add(m, CityDistrict.ACADEMY,
                weighted("hanok", 3), weighted("shrine", 2), weighted("townhouse", 2),
                weighted("house_w", 1));
        add(m, CityDistrict.CORE,
                weighted("granary", 1), weighted("warehouse", 1), weighted("hanok", 2),
                weighted("townhouse", 1));

        // Snapshot the hand-set home share before any catalogue module
        // joins the pool.
        var baseShare = new java.util.EnumMap<CityDistrict, Double>(CityDistrict.class);
        // Home share here is weight-based: MIDDLE homes are house_s, house_w, house_xs, townhouse
        // and hanok, 20 of 26 weight, about 0.77.
        m.forEach((d, list) -> baseShare.put(d, homeShare(list)));

        for (var e : CityModules.catalogue()) {
            // Skips compound parts (any non-empty partOf), stalls and modules the alliance style
            // claims; estate parts are used in compoundTables instead.
            if (!e.partOf().isEmpty() || e.kind().equals("stall")
                    || AllianceStylePack.alliance(e)) continue;
            var cap = cap(e);
            for (int i = 0; i < e.districts().size(); i++) {
                var d = CityDistrict.byKey(e.districts().get(i));
                // District keys that byKey does not recognise are ignored.
                if (d == null) continue;
                // The first listed district weighs 3, later ones 1. These appends bypass add, so
                // names are not checked against the hand-set entries.
                m.get(d).add(new Building(e.name(), i == 0 ? 3 : 1, cap.max(), cap.group()));
            }
        }

        // Scale the home weights up so each district keeps at least its
        // hand-set home share after the catalogue modules were added.
        m.forEach((d, list) -> {
            double s0 = baseShare.get(d);
            long home = 0, other = 0;
            for (var b : list)
                if (isHome(b.module())) home += b.weight();
                    else other += b.weight();
            // No scaling when the district has no homes, when its base share is 0 or 1 (the
            // formula would divide by zero), or when the share already holds.
            if (home == 0 || s0 <= 0 || s0 >= 1
                    || (double) home / (home + other) >= s0) return;
            // Solves k*home/(k*home+other) >= s0 for the smallest whole k. Example: s0 0.5, home
            // 2, other 6 gives ceil(3.0/1.0) = 3, so homes weigh 6 of 12, exactly 0.5.
            int k = (int) Math.ceil(s0 * other / ((1 - s0) * home));
            // Only home weights are multiplied; max and group are kept.
            list.replaceAll(b -> isHome(b.module())
                    ? new Building(b.module(), b.weight() * k, b.max(), b.group()) : b);
        });

        var out = new java.util.EnumMap<CityDistrict, java.util.List<Building>>(CityDistrict.class);
        // Freezes each list so shared callers cannot change the pools.
        m.forEach((d, list) -> out.put(d, java.util.List.copyOf(list)));
        return out;
    }

    /** Catalogue module kinds that count as homes. */
    private static final java.util.Set<String> HOME_KINDS = java.util.Set.of(
            "house", "hanok", "townhouse", "shack", "tenement", "siheyuan", "shophouse");

    /** Is {@code module} part of the housing pool? Base homes are
     *  recognised by name, catalogue modules by their kind. */
    static boolean isHome(String module) {
        // Any name starting with "house" counts, covering house_s, house_w and house_xs.
        if (module.startsWith("house") || module.equals("townhouse") || module.equals("hanok"))
            return true;
        // Linear scan; the first catalogue entry with a matching name decides, and unknown names
        // are not homes.
        for (var e : CityModules.catalogue())
            if (e.name().equals(module)) return HOME_KINDS.contains(e.kind());
        return false;
    }

    /**
     * Weight-weighted share of homes; an empty or zero-weight list yields 0, which later disables
     * scaling for that district.
     */
    private static double homeShare(java.util.List<Building> list) {
        long home = 0, all = 0;
        for (var b : list) {
            all += b.weight();
            if (isHome(b.module())) home += b.weight();
        }
        return all == 0 ? 0 : (double) home / all;
    }

    /** {@code max} count and {@code group} for a catalogue module. */
    record Cap(int max, String group) {}

    /** Cap for a catalogue module, chosen by its kind. */
    static Cap cap(CityModules.Entry e) {
        // The first four kinds map onto the same groups used by the hand-set one(...) MARKET
        // entries, so catalogue and base inns, banks, auctions and guilds share a group. Other
        // listed kinds group by kind, so for example every pawnshop module shares one cap of 2.
        return switch (e.kind()) {
            case "inn"           -> new Cap(1, "inn");
            case "money_house"   -> new Cap(1, "bank");
            case "auction"       -> new Cap(1, "auction");
            case "guild_hall"    -> new Cap(1, "guild");
            case "ward_gate"     -> new Cap(2, e.kind());
            case "garden_villa"  -> new Cap(2, e.kind());
            case "pawnshop"      -> new Cap(2, e.kind());
            case "notice_kiosk"  -> new Cap(2, e.kind());
            case "guard_post"    -> new Cap(4, e.kind());
            case "watch_tower"   -> new Cap(2, e.kind());
            case "paifang"       -> new Cap(2, e.kind());
            case "bridge"        -> new Cap(2, e.kind());
            case "restaurant"    -> new Cap(2, e.kind());
            case "ruined_temple" -> new Cap(1, e.kind());
            case "black_path_den" -> new Cap(1, e.kind());
            // Unlisted kinds get max 0 and a group named after the module itself.
            default -> new Cap(0, e.name());
        };
    }

    /** The noble-district estate compound, built from the catalogue's estate
     *  parts with base buildings as fallback for main and side halls. */
    private static java.util.Map<CityDistrict, Compound> compoundTables() {
        var mains = new java.util.ArrayList<String>();
        var sides = new java.util.ArrayList<String>();
        var gates = new java.util.ArrayList<String>();
        var rears = new java.util.ArrayList<String>();
        for (var e : CityModules.catalogue()) {
            // Takes only estate parts that the alliance style does not claim; other estate kinds
            // are ignored.
            if (!e.partOf().equals("estate") || AllianceStylePack.alliance(e)) continue;
            switch (e.kind()) {
                case "estate_main_hall" -> mains.add(e.name());
                case "estate_side_hall" -> sides.add(e.name());
                case "estate_gatehouse" -> gates.add(e.name());
                case "estate_rear_row"  -> rears.add(e.name());
                default -> { }
            }
        }
        // Only main and side halls get base fallbacks; gates and rears may stay empty.
        if (mains.isEmpty()) mains.addAll(java.util.List.of("elder_b", "hanok", "elder_a"));
        if (sides.isEmpty()) sides.addAll(java.util.List.of("house_w", "townhouse", "house_s"));
        var noble = new Compound(
                java.util.List.copyOf(mains), java.util.List.copyOf(sides),
                java.util.List.copyOf(gates), java.util.List.copyOf(rears));
        var m = new java.util.EnumMap<CityDistrict, Compound>(CityDistrict.class);
        m.put(CityDistrict.NOBLE, noble);
        return m;
    }

    /**
     * Uses the two-argument Building constructor, whose max and group defaults are set by
     * Building.
     */
    private static Building weighted(String module, int weight) {
        return new Building(module, weight);
    }

    /** Appends to {@code d}'s pool, skipping modules already in it. */
    private static void add(java.util.Map<CityDistrict, java.util.List<Building>> m,
                            CityDistrict d, Building... list) {
        // Seeded with the names already in the pool; seen.add returns false for a repeat, so the
        // first entry for a name wins and later ones with other weights are dropped.
        var seen = new java.util.LinkedHashSet<String>();
        for (var b : m.get(d)) seen.add(b.module());
        for (var b : list) if (seen.add(b.module())) m.get(d).add(b);
    }
}
