package com.syrobex.murimcraft.create;

import com.syrobex.murimcraft.physique.Physiques;

import net.minecraft.server.level.ServerPlayer;

/** Baihui level as used by art creation. */
public final class Baihui {
    private Baihui() {}

    /** Baihui level for {@code player}: cultivated level plus any physique bonus, capped at 10. */
    public static int level(ServerPlayer player) {
        // The cap of 10 applies after the physique bonus is added, so a bonus cannot push the
        // level past 10.
        return Math.min(10, com.syrobex.murimcraft.cultivation.Baihui.effective(player)
                + Physiques.baihuiBonus(player));
    }

    /** Share of the budget available at {@code level}, with the level clamped to 0..10. */
    public static float budgetShare(int level) {
        // This runs from 0.85 at level 0 to 1.0 at level 10, for example 0.925 at level 5. Levels
        // outside 0..10 are clamped first.
        return 0.85f + 0.015f * Math.clamp(level, 0, 10);
    }
}
