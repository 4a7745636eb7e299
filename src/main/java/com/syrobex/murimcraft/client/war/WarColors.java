package com.syrobex.murimcraft.client.war;

import com.syrobex.murimcraft.client.map.MapUi;

/** Colours shared by the war map. */
final class WarColors {
    /** Near-black outline colour. */
    static final int OUTLINE = 0xFF050407;
    /**
     * Front line colour.
     */
    static final int FRONT = 0xFFE0302A;

    private WarColors() {
    }

    /** Faction colour of the given sect. */
    static int faction(String sect) {
        // Uses the same sect colours as MapUi.
        return MapUi.faction(sect);
    }
}
