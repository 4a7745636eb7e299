package com.syrobex.murimcraft.village.city.names;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a named building lot is: its kind, trades, landmark and whether it
 * reads as a home or a shop. Resolved from a fixed table of module names, then
 * from the planner catalogue, then by module name prefix.
 *
 * <p>A module no source knows reads as its own name, with no trades.
 */
public final class LotKinds {

    /**
     * @param kind the building kind
     * @param trades trade commodities the lot sells
     * @param landmark a landmark quality ("pagoda", "temple", "lion", …), or empty
     * @param home reads as a home
     * @param shop reads as a shop
     */
    public record Info(String kind, List<String> trades, String landmark,
                       boolean home, boolean shop) {}

    /**
     * The fixed table wins over the catalogue, so entries here override whatever the planner
     * catalogue says for the same module name.
     */
    private static final Map<String, Info> CULT = new HashMap<>();
    private static void cult(String name, String kind, List<String> trades,
                             String landmark, boolean home, boolean shop) {
        CULT.put(name, new Info(kind, trades, landmark, home, shop));
    }

    private static final java.util.Set<String> HOMES = java.util.Set.of(
            "townhouse", "siheyuan", "hanok", "house", "shack", "tenement",
            "estate", "garden_villa", "waterside_house", "estate_main_hall",
            "estate_rear_row", "estate_side_hall");
    /** The trade sold by each catalogue kind. */
    private static final Map<String, String> KIND_TRADE = Map.of(
            "smithy", "iron", "dye_works", "dye", "pottery", "pottery",
            "weaver", "silk", "carpenter", "wood", "brewery", "wine",
            "tannery", "leather", "paper_mill", "paper", "rope_walk", "rope",
            "wine_shop", "wine");
    private static final Map<String, String> KIND_LANDMARK = Map.of(
            "pagoda", "pagoda", "drum_tower", "drum_tower", "bell_tower", "bell_tower",
            "buddhist_temple", "temple", "taoist_shrine", "shrine",
            "yamen", "lion", "estate", "lion", "bridge", "bridge", "academy", "school");

    static {
        // halls and public buildings
        cult("inn", "inn", List.of(), "", false, false);
        cult("bank", "money_house", List.of(), "", false, false);
        cult("auction", "auction", List.of(), "", false, false);
        cult("guild", "guild_hall", List.of(), "", false, false);
        cult("magistrate", "yamen", List.of(), "lion", false, false);
        cult("jail", "jail", List.of(), "", false, false);
        cult("temple", "buddhist_temple", List.of(), "temple", false, false);
        cult("shrine", "taoist_shrine", List.of(), "shrine", false, false);
        cult("gambling", "gambling_den", List.of(), "", false, false);
        cult("bathhouse", "bathhouse", List.of(), "", false, false);
        cult("caravan", "caravanserai", List.of(), "", false, false);
        cult("warehouse", "warehouse", List.of(), "", false, false);
        cult("barracks", "barracks", List.of(), "", false, false);
        cult("granary", "granary", List.of(), "", false, false);
        cult("beggars", "ruined_temple", List.of(), "", false, false);
        cult("bell", "bell_tower", List.of(), "bell_tower", false, false);
        cult("well", "well", List.of(), "well", false, false);
        // craft workshops and their trades, then the home styles
        cult("craft_blacksmith", "smithy", List.of("iron"), "", false, true);
        cult("craft_brewer", "wine_shop", List.of("wine"), "", false, true);
        cult("craft_miller", "mill", List.of("flour"), "", false, true);
        cult("craft_carpenter", "carpenter", List.of("wood"), "", false, true);
        cult("craft_physician", "apothecary", List.of("medicine"), "", false, true);
        cult("craft_alchemist", "apothecary", List.of("medicine"), "", false, true);
        cult("craft_baker", "bakery", List.of("cakes"), "", true, true);
        cult("craft_butcher", "butcher", List.of("meat"), "", true, true);
        cult("craft_weaver", "weaver", List.of("silk"), "", true, true);
        cult("hanok", "home", List.of(), "", true, false);
        cult("townhouse", "home", List.of(), "", true, false);
    }

    private LotKinds() {
    }

    /** Resolves a module name to its lot info. */
    public static Info of(String module) {
        // Lookup order is fixed table, then catalogue, then name prefix; the last fallback uses
        // the module name itself as the kind.
        Info c = CULT.get(module);
        if (c != null) {
            return c;
        }
        Info cat = catalogue().get(module);
        if (cat != null) {
            return cat;
        }
        // Unknown house and elder modules read as homes.
        if (module.startsWith("house") || module.startsWith("elder")) {
            return new Info("home", List.of(), "", true, false);
        }
        return new Info(module, List.of(), "", false, false);
    }

    private static volatile Map<String, Info> catalogue;

    private static Map<String, Info> catalogue() {
        // Built lazily and unsynchronised; racing first calls each build an equal map and the last
        // write wins, which is harmless because the map is immutable.
        Map<String, Info> m = catalogue;
        if (m != null) {
            return m;
        }
        java.util.HashMap<String, Info> out = new java.util.HashMap<>();
        for (com.syrobex.murimcraft.village.city.CityModules.Entry e
                : com.syrobex.murimcraft.village.city.CityModules.catalogue()) {
            List<String> trades = new java.util.ArrayList<>();
            for (String t : e.tags()) {
                if (t.startsWith("trade:")) {
                    // Strips the six-character "trade:" prefix, so "trade:tea" gives "tea".
                    trades.add(t.substring(6));
                }
            }
            String kt = KIND_TRADE.get(e.kind());
            // The kind's own trade is added unless a tag already listed it, keeping trades free of
            // that duplicate.
            if (kt != null && !trades.contains(kt)) {
                trades.add(kt);
            }
            // Noodle shops sell noodles.
            if (e.function().equals("food:noodles")) {
                trades.add("noodles");
            }
            // A kind in the landmark table always wins; the bridge default only applies when that
            // table has no entry for the kind.
            String landmark = KIND_LANDMARK.getOrDefault(e.kind(),
                    e.has("landmark") && e.kind().equals("bridge") ? "bridge" : "");
            boolean home = HOMES.contains(e.kind()) || e.has("home");
            // Any kind with a trade counts as a shop even without the shop tag.
            boolean shop = e.has("shop") || kt != null;
            // Estates and garden villas keep their own kind; other homes read as "home".
            String kind = HOMES.contains(e.kind())
                    ? (e.kind().equals("estate") || e.kind().equals("garden_villa")
                        ? e.kind() : "home") : e.kind();
            // Noodle shops override every other kind, home styles included.
            if (e.function().equals("food:noodles")) {
                kind = "noodles";
            }
            out.put(e.name(), new Info(kind, List.copyOf(trades), landmark, home, shop));
        }
        return catalogue = Map.copyOf(out);
    }
}
