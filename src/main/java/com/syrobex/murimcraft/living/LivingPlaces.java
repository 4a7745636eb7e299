package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.KaifengLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Maps a position to the city and lot keys the ledger uses.
 */
public final class LivingPlaces {
    private LivingPlaces() {}

    /**
     * The owning city: Kaifeng's key inside Kaifeng, else the indexed city's
     * centre coordinates, else the empty id.
     */
    public static String city(ServerLevel level, BlockPos pos) {
        // Kaifeng is checked first, so it wins over any indexed city at the same spot.
        if (KaifengLayout.inCity(level.getSeed(), pos.getX(), pos.getZ())) {
            return KaifengLayout.cityKey(level.getSeed());
        }
        CityIndex.Hit hit = CityIndex.at(level, pos.getX(), pos.getZ());
        // Indexed cities are keyed by their centre as "x,z"; the empty id means outside any city.
        return hit == null ? "" : hit.site().centreX() + "," + hit.site().centreZ();
    }

    /**
     * The lot covering {@code pos}: a named Kaifeng lot, else the indexed
     * city's lot number, else a key for the block column in this dimension.
     */
    public static String lot(ServerLevel level, BlockPos pos) {
        long seed = level.getSeed();
        if (KaifengLayout.inCity(seed, pos.getX(), pos.getZ())) {
            String named = KaifengLayout.lot(
                pos.getX() - KaifengLayout.originX(seed),
                pos.getZ() - KaifengLayout.originZ(seed)
            );
            if (named != null) {
                // City lots are keyed "city#lot", which incomeDays matches by city prefix.
                return KaifengLayout.cityKey(seed) + "#" + named;
            }
        }
        CityIndex.Hit hit = CityIndex.at(level, pos.getX(), pos.getZ());
        // A negative lot number means inside the city but on no lot, so it falls to the column
        // key.
        if (hit != null && hit.lot() >= 0) {
            return hit.site().centreX() + "," + hit.site().centreZ() + "#" + hit.lot();
        }
        // The dimension prefix keeps the same x,z in different dimensions apart; "@" never matches
        // a "city#" prefix.
        return level.dimension().identifier() + "@" + pos.getX() + "," + pos.getZ();
    }
}
