package com.syrobex.murimcraft.cultivation.qi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The built-in signature sources ({@link QiRules#signatures}), the rows {@link SignatureSources}
 * reads when the pack gives none: which sects each source belongs to, its seconds of cultivation
 * per second (cs) or its share of the realm's span per trigger, its impurity and cooldown, and the
 * params the sources read. Rows without a {@code type} pay in the sect's own type.
 */
final class SignatureTable {
    private SignatureTable() {}

    /**
     * Built once at class load. Map.copyOf makes it unmodifiable and does not keep the insertion
     * order of the LinkedHashMap, so nothing may rely on row order.
     */
    static final Map<String, QiRules.Signature> DEFAULT = build();

    private static Map<String, QiRules.Signature> build() {
        Map<String, QiRules.Signature> t = new LinkedHashMap<>();
        // Seated sources, paid per second in cs.
        t.put("dawn_east", seated(List.of("emei"), 1.5f, 0.02f, Map.of("yaw", 45f, "min_y", 100f, "refine", 1.25f)));
        t.put("moonlight", seated(List.of("emei"), 1.0f, 0.02f, Map.of("base", 0.5f)));
        t.put("spring_tide", seated(List.of("eastern_sea_palace"), 1.5f, 0.02f, Map.of()));
        t.put("balance_hour", seated(List.of("wudang"), 1.5f, 0.02f, Map.of("window", 1000f, "clash_scale", 0.5f)));
        t.put("ice_seat", seated(List.of("north_sea_ice_palace"), 1.5f, 0.02f, Map.of()));
        t.put("snow_peak", seated(List.of("kunlun"), 1.5f, 0.02f, Map.of("min_y", 140f)));
        t.put("old_forest", seated(List.of("green_forest"), 1.0f, 0.05f, Map.of()));
        t.put("bell", seated(List.of("shaolin"), 1.5f, 0.01f, Map.of("window", 1000f, "radius", 6f)));
        t.put("pine_rain", seated(List.of("qingcheng"), 1.5f, 0.02f, Map.of("radius", 6f)));
        t.put("pack_sit", seated(List.of("beast_palace"), 0.5f, 0.05f, Map.of("max", 3f, "radius", 4f)));
        // Storm air pays per second too, seated or not.
        t.put("storm_air", seated(List.of("namgung", "thunderbolt_hall"), 2.0f, 0.05f, Map.of("min_y", 80f)));
        // Modifiers read by other rows.
        t.put("fasting", row(List.of("shaolin"), 0f, 0f, 0, Map.of("food", 6f, "mult", 2f)));
        // Event sources, paid as a share of the span per trigger.
        t.put("heaven_call", row(List.of("namgung"), 0.03f, 0.05f, 0,
                Map.of("pitch", 60f, "hold", 3f, "high_y", 120f, "chance", 0.04f, "high_chance", 0.08f)));
        t.put("struck", row(List.of("namgung", "thunderbolt_hall"), 0.05f, 0.1f, 300,
                Map.of("damage_min", 0.3f, "damage_per_realm", 0.1f)));
        t.put("tribulation_bolt", row(List.of("namgung", "thunderbolt_hall"), 0.03f, 0.05f, 0, Map.of()));
        t.put("explosion", row(List.of("thunderbolt_hall"), 0.02f, 0.1f, 60, Map.of("radius", 8f)));
        t.put("plum_drill", row(List.of("mount_hua"), 0.02f, 0.02f, 60, Map.of("radius", 8f)));
        t.put("spear_drill", row(List.of("spear_master"), 0.02f, 0.02f, 600, Map.of("from", 23000f, "to", 3000f)));
        t.put("returned_art", row(List.of("moyong"), 0.03f, 0.05f, 30, Map.of("cost_share", 0.2f)));
        // Tea has no impurity, unlike every other paying row.
        t.put("tea", row(List.of("qingcheng"), 0.02f, 0f, 1200, Map.of()));
        t.put("victory_feast", row(List.of("green_forest"), 0.02f, 0.1f, 0, Map.of("window", 60f, "diminish", 0.5f)));
        t.put("venom_milk", row(List.of("five_poisons"), 0.02f, 0.1f, 0, Map.of()));
        t.put("poison_taken", row(List.of("tang", "five_poisons"), 0.01f, 0.1f, 0,
                Map.of("per_minute", 0.03f, "overdose", 0.5f, "max_tolerance", 0.95f, "realm_tolerance", 0.05f)));
        t.put("poison_eat", row(List.of("tang", "five_poisons"), 0f, 0.1f, 0, Map.of("diminish", 0.5f)));
        // Stored qi as an art's fuel: open to every sect.
        t.put("art_fuel", row(List.of(), 0f, 0f, 0, Map.of("discount", 0.1f, "domain_worth", 1.5f)));
        return Map.copyOf(t);
    }

    private static QiRules.Signature seated(List<String> sects, float cs, float impurity, Map<String, Float> params) {
        // A seated row pays only in cs, with share and cooldown at 0; no type is set, so it pays
        // in the sect's own type.
        return new QiRules.Signature(ids(sects), Optional.empty(), cs, 0f, impurity, 0, params);
    }

    private static QiRules.Signature row(List<String> sects, float share, float impurity, int cooldown,
                                         Map<String, Float> params) {
        // An event row pays only a share per trigger, with cs at 0.
        return new QiRules.Signature(ids(sects), Optional.empty(), 0f, share, impurity, cooldown, params);
    }

    private static List<Identifier> ids(List<String> sects) {
        // Sect names become ids through QiRules.sig.
        return sects.stream().map(QiRules::sig).toList();
    }
}
