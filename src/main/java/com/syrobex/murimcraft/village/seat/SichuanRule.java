package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.Set;

/** In Sichuan, sects other than the tolerated ones refuse a big hold. */
public final class SichuanRule {

    private SichuanRule() {}

    /** Sects exempt from the rule, by sect path ('emei', 'qingcheng'). */
    public static final Set<String> TOLERATED = Set.of("emei", "qingcheng");

    /** Whether the named sect refuses a big hold at this position: true in Sichuan for
     *  every sect not tolerated there. */
    public static boolean refusesBig(long seed, int x, int z, String sectId) {
        // Compares against the bare sect path such as "emei", not a "murimcraft:" id, and is
        // case-sensitive.
        return !TOLERATED.contains(sectId)
            && Geography.province(seed, x, z) == Province.SICHUAN;
    }
}
