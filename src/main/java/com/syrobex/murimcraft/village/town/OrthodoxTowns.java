package com.syrobex.murimcraft.village.town;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.network.WorldRoads;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * Orthodox town placement helpers: which quarter around the alliance city a position
 * lies in, which member sect holds it, and where its style centre is.
 */
public final class OrthodoxTowns {

    private OrthodoxTowns() {
    }

    /** Which quarter around the alliance city. Ties go to the east and south. */
    public static int quarter(long seed, int x, int z) {
        int[] city = CitySites.alliance(seed);
        int dx = x - city[0];
        int dz = z - city[1];
        // Signs are taken from the offset to the city: 0 is dx>=0,dz<0; 1 is dx>=0,dz>=0; 2 is
        // dx<0,dz>=0; 3 is dx<0,dz<0. A point exactly on an axis counts as the non-negative side.
        if (dx >= 0) {
            return dz < 0 ? 0 : 1;
        }
        return dz < 0 ? 3 : 2;
    }

    /** The alliance member sect holding the quarter. */
    public static Identifier member(long seed, int x, int z) {
        // MEMBERS is indexed by quarter, so it needs at least four entries in quarter order.
        return MurimAlliance.MEMBERS.get(quarter(seed, x, z));
    }

    public static boolean inRing(long seed, int x, int z) {
        return CultTerritory.orthodoxWeight(seed, x, z) > 0;
    }

    public static boolean town(long seed, WorldRoads.Kind kind, int x, int z) {
        return kind == WorldRoads.Kind.TOWN && inRing(seed, x, z);
    }

    /**
     * The style centre of a settlement whose {@code home} sits in {@code quarter}: a point
     * 100000 blocks out along a diagonal chosen per quarter.
     */
    public static BlockPos styleCentre(BlockPos home, int quarter) {
        // Quarter must be 0 to 3; any other value throws out of bounds. Quarter 0 maps to (-1, 1),
        // so home (5, 7) becomes (-99995, 100007).
        int[][] dir = { { -1, 1 }, { -1, -1 }, { 1, -1 }, { 1, 1 } };
        return home.offset(dir[quarter][0] * 100_000, 0, dir[quarter][1] * 100_000);
    }

    /**
     * The style centre for a position, using the quarter of the nearest Orthodox site
     * from {@link StrategySites#orthodoxSiteNear}.
     */
    public static BlockPos styleCentre(long seed, BlockPos at) {
        var site = StrategySites.orthodoxSiteNear(seed, at.getX(), at.getZ());
        // The quarter comes from the nearest site, while the offset is applied to the position
        // itself, so every block near one site shares the same direction.
        return styleCentre(at, quarter(seed, site.x(), site.z()));
    }
}
