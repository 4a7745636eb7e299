package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.village.city.CityIndex;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.seat.SectTerritory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * Maps a block column to its jurisdiction id.
 *
 * <p>{@link #map} is the seam the rest of the crime system reads through; {@link #test} is consulted before it when
 * set.
 */
public final class Jurisdictions {
    /** The cult's jurisdiction. */
    public static final String CULT = "heavenly_demon";
    /** The alliance's jurisdiction. */
    public static final String ALLIANCE = MurimAlliance.ID.getPath();

    /** Half-width of the square alliance city around its seeded centre. */
    public static final int CITY_HALF = 244;

    /** Classifies a column to its jurisdiction id. */
    @FunctionalInterface
    public interface Map {
        /** The jurisdiction at this column, or null where no law applies. */
        @Nullable
        String at(ServerLevel level, int x, int z);
    }

    /** Overworld only: the seeded cities and the sect territory claims. */
    public static final Map SITES = (level, x, z) -> {
        // Sites are only seeded in the overworld, so every other dimension has no law from this
        // map.
        if (level.dimension() != Level.OVERWORLD) return null;
        // Without a claim here, test claims or a seat in this level, no jurisdiction applies.
        SectTerritory.Claim claim = SectTerritory.live(level, x, z);
        // Test claims or a seated sect keep the seed lookup running even where the column holds no
        // claim; with none of them, the seeded cities are skipped entirely.
        if (claim == SectTerritory.Claim.NONE && SectTerritory.testClaims == null && !SectTerritory.seated(level))
            return null;
        return of(level.getSeed(), x, z, claim);
    };

    /**
     * The live classifier: in the Nether the cult's structures, elsewhere an indexed city decides inside its walls,
     * and everything else falls to {@link #SITES}.
     */
    public static final Map CITIES = (level, x, z) -> {
        // The Nether never reaches the city index or the seeded sites; only cult structures give
        // it law.
        if (level.dimension() == Level.NETHER) return cultColumn(level, x, z);
        CityIndex.Hit city = CityIndex.at(level, x, z);
        // A hit outside the walls falls through to the seeded sites rather than returning null.
        if (city != null && city.inside())
            return city.style() == CityStyle.ALLIANCE
                    ? CityStyle.sect(city.dx(), city.dz()).getPath() : CULT;
        return SITES.at(level, x, z);
    };

    /** The classifier in use; defaults to {@link #CITIES}. */
    public static volatile Map map = CITIES;

    /** Consulted before {@link #map}; a null answer falls through to it. */
    public static volatile @Nullable Map test;

    private Jurisdictions() {}

    /**
     * A test map answering null defers to the live map, so a test can override some columns and
     * leave the rest alone.
     */
    public static @Nullable String at(ServerLevel level, int x, int z) {
        // Read once into a local so a concurrent reset of the volatile field cannot turn the call
        // into a null dereference.
        Map t = test;
        if (t != null) {
            String j = t.at(level, x, z);
            if (j != null) return j;
        }
        return map.at(level, x, z);
    }

    /**
     * The overworld classification from the seed: the alliance city's sects, then the Tang city, then the territory
     * claim.
     */
    public static @Nullable String of(long seed, int x, int z, SectTerritory.Claim reg) {
        // Checked first, so where the alliance square and the Tang city overlap, the alliance sect
        // wins; both beat any territory claim.
        int[] alliance = CitySites.alliance(seed);
        int adx = x - alliance[0];
        int adz = z - alliance[1];
        // Inclusive square: with CITY_HALF 244 the city spans 489 columns on each axis, from
        // centre minus 244 to centre plus 244.
        if (Math.abs(adx) <= CITY_HALF && Math.abs(adz) <= CITY_HALF)
            return CityStyle.sect(adx, adz).getPath();

        TangCity.Plan tang = TangCity.of(seed);
        // Chebyshev distance, so the Tang city is a square of side 2 * half + 1 around its centre.
        if (Math.max(Math.abs(x - tang.centreX()), Math.abs(z - tang.centreZ())) <= tang.half())
            return "tang";

        // A cult claim is checked before ownership, so it wins even if the claim also reports an
        // owner.
        if (reg.cult()) return CULT;
        if (reg.owned()) return reg.sect();
        return null;
    }

    /**
     * The cult's jurisdiction inside its Nether structures. Only already loaded chunks are checked; the column is
     * tested at the height of the structure's centre.
     */
    static @Nullable String cultColumn(ServerLevel level, int x, int z) {
        // getChunkNow never loads or generates; an unloaded column reads as lawless rather than
        // forcing a chunk load.
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return null;
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Only starts whose structure id passes cultNether are returned; ids missing from the
        // registry are rejected.
        for (StructureStart s : level.structureManager().startsForStructure(x >> 4, z >> 4, b -> {
                    var key = structures.getKey(b);
                    return key != null && cultNether(key);
                })) {
            if (!s.isValid()) continue;
            // Using the box's centre height makes the test two-dimensional in effect: a column
            // inside the box's footprint counts at any player height.
            BlockPos at = new BlockPos(x, s.getBoundingBox().getCenter().getY(), z);
            if (s.getBoundingBox().isInside(at)) return CULT;
        }
        return null;
    }

    /** A cult structure: in the murimcraft namespace with a path starting with {@code demonic_}. */
    public static boolean cultNether(@Nullable Identifier id) {
        return id != null && "murimcraft".equals(id.getNamespace()) && id.getPath().startsWith("demonic_");
    }

    /** Whether this jurisdiction is the cult's. */
    public static boolean cultLaw(@Nullable String jurisdiction) {
        return CULT.equals(jurisdiction);
    }

    /** The jurisdiction's display name; a masked line wraps the name of its land. */
    public static Component name(String jurisdiction) {
        // Recurses once on the land; a land that itself started with the prefix would be unwrapped
        // again.
        if (Masks.masked(jurisdiction))
            return Component.translatable("murimcraft.crime.masked.line",
                    name(Masks.land(jurisdiction)));
        // The cult's key gets a ".self" suffix; every other jurisdiction uses sect.murimcraft.<id>
        // directly.
        return Component.translatable("sect.murimcraft."
                + jurisdiction + (CULT.equals(jurisdiction) ? ".self" : ""));
    }
}
