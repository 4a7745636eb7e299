package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;

/**
 * The Murim Alliance's city style: the cult city's districts and tables, always walled, with the
 * Alliance's own modules (its hall, drill yards and the member sects' embassies) added to the
 * districts they name.
 */
public final class AllianceStylePack implements CityStylePack {

    public static final AllianceStylePack INSTANCE = new AllianceStylePack();

    /** The tag or name prefix that marks a catalogue module as the Alliance's own. */
    private static final String TAG = "alliance";

    /**
     * Every table but the key, the wall chance and the buildings comes from the cult pack
     * unchanged.
     */
    private final CultStylePack base = CultStylePack.CULT;

    private AllianceStylePack() {
    }

    /** Whether a catalogue module belongs to the Alliance's cities alone. */
    public static boolean alliance(CityModules.Entry e) {
        // Any of three marks counts: the tag, an "alliance_" name or an "embassy_" name. Every
        // name embassy() makes is therefore an Alliance module.
        return e.has(TAG) || e.name().startsWith(TAG + "_") || e.name().startsWith("embassy_");
    }

    /** The embassy module of a member sect. */
    public static String embassy(String sect) {
        return "embassy_" + sect;
    }

    @Override public String key() { return "alliance"; }

    /** Alliance cities are always walled. */
    @Override public double walledChance() { return 1.0; }

    @Override public double chance(CityDistrict district, boolean walledWards) {
        return base.chance(district, walledWards);
    }

    @Override public CityDistrict.Rules rules(CityDistrict district) { return base.rules(district); }

    @Override public List<Building> buildings(CityDistrict district) {
        List<Building> out = new ArrayList<>(base.buildings(district));
        for (CityModules.Entry e : CityModules.catalogue()) {
            // Only whole modules, not parts of another, and only those naming this district are
            // added.
            if (!alliance(e) || !e.partOf().isEmpty() || !e.districts().contains(district.key())) continue;
            out.add(new Building(e.name(), 1, 1, e.name()));
        }
        // The cult pack's list is copied first so it stays unaltered, and the result is
        // unmodifiable.
        return List.copyOf(out);
    }

    @Override public List<String> anchors(CityDistrict district) { return base.anchors(district); }

    @Override public CityDistrict fallback(CityDistrict district) { return base.fallback(district); }

    @Override public Compound compound(CityDistrict district) { return base.compound(district); }

    @Override public List<String> required() { return base.required(); }

    @Override public List<String> keyHalls() { return base.keyHalls(); }
}
