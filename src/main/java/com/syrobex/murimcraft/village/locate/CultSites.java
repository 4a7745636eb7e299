package com.syrobex.murimcraft.village.locate;

import com.syrobex.murimcraft.village.SectSpreadPlacement;
import com.syrobex.murimcraft.village.TwinPlacement;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.town.TownReservations;
import com.syrobex.murimcraft.village.town.TownReservedSpread;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Cult structure sites inside the cult territory, computed from the seed.
 */
public final class CultSites {
    private CultSites() {}

    public static boolean isCult(StructurePlacement placement) {
        // An orthodox_town cult is not counted as a cult site; any TwinPlacement always counts,
        // whatever its cult.
        return placement instanceof TownReservedSpread t && !t.cult().isEmpty()
                && !t.cult().equals("orthodox_town")
                || placement instanceof SectSpreadPlacement s && !s.cult().isEmpty()
                || placement instanceof TwinPlacement;
    }

    /** The twin placement of the structure set containing this structure, if there is one. */
    public static Optional<StructurePlacement> twinPlacement(RegistryAccess access, Holder<Structure> structure) {
        // Only the first twin set that lists the structure is returned; empty when none does.
        return access.lookupOrThrow(Registries.STRUCTURE_SET).listElements()
                .filter(s -> s.value().placement() instanceof TwinPlacement
                        && s.value().structures().stream().anyMatch(e -> e.structure().is(structure)))
                .map(s -> s.value().placement())
                .findFirst();
    }

    /** Circular test on the chunk's middle block. */
    public static boolean inTerritory(ChunkPos c, int centerX, int centerZ, int radius) {
        // Uses block distance from the chunk's middle block, so a chunk whose corner touches the
        // circle but whose middle lies outside is excluded. The edge is inclusive.
        return Math.hypot(c.getMiddleBlockX() - centerX, c.getMiddleBlockZ() - centerZ) <= radius;
    }

    /** Samples the biome at three heights; true if any of the structures accepts one of them. */
    public static boolean biomeMayAdmit(Iterable<Structure> structures, ChunkGenerator generator,
            RandomState random, ChunkPos chunk) {
        // Biomes are 4-block quarts, hence the shift by 2; a structure is admitted if any of the
        // three heights matches, so this can accept chunks the real start later rejects.
        for (int y : new int[] {64, 120, 200}) {
            // A fresh uncached resolver is built per height; no chunk is loaded.
            var biome = generator.getBiomeSource().createUncachedResolver(random)
                    .getNoiseBiome(chunk.getMiddleBlockX() >> 2, y >> 2, chunk.getMiddleBlockZ() >> 2);
            for (var s : structures) {
                if (s.biomes().contains(biome)) return true;
            }
        }
        return false;
    }

    /**
     * Cell chunks whose middle lies inside the radius, straight from spacing and salt. The scanned
     * bounds are padded by one spacing so no cell reaching into the circle is missed.
     */
    private static List<ChunkPos> cells(RandomSpreadStructurePlacement spread, long seed, int centerX, int centerZ,
            int radius) {
        int spacing = spread.spacing();
        // The bounds are in chunks, padded by one spacing because the chosen chunk of a cell can
        // sit anywhere inside it. With radius 320 around block 0 and spacing 32, chunks run from
        // -52 to 52.
        int minX = Math.floorDiv(centerX - radius, 16) - spacing;
        int maxX = Math.floorDiv(centerX + radius, 16) + spacing;
        int minZ = Math.floorDiv(centerZ - radius, 16) - spacing;
        int maxZ = Math.floorDiv(centerZ + radius, 16) + spacing;
        ArrayList<ChunkPos> out = new ArrayList<>();
        // floorDiv keeps cell indices correct for negative chunks: chunk -1 with spacing 32 is
        // cell -1, not 0.
        for (int cx = Math.floorDiv(minX, spacing); cx <= Math.floorDiv(maxX, spacing); cx++) {
            for (int cz = Math.floorDiv(minZ, spacing); cz <= Math.floorDiv(maxZ, spacing); cz++) {
                // The cell origin in chunks is passed, and the placement picks the candidate chunk
                // within that cell from seed and salt.
                var c = spread.getPotentialStructureChunk(seed, cx * spacing, cz * spacing);
                if (inTerritory(c, centerX, centerZ, radius)) out.add(c);
            }
        }
        return out;
    }

    /**
     * Placed cult sites: each cell must pass the biome check and the placement's structure-chunk
     * test. Returns an empty list once cancelled.
     */
    public static List<ChunkPos> placed(Holder<Structure> structure, StructurePlacement placement,
            ChunkGeneratorStructureState state, ChunkGenerator generator, RandomState random,
            long seed, int centerX, int centerZ, int radius, BooleanSupplier cancelled) {
        ArrayList<ChunkPos> out = new ArrayList<>();
        if (placement instanceof TwinPlacement twin) {
            // A twin is tested against its overworld spread and the biomes of the twinned set's structures.
            var spread = twin.overworld();
            var structures = twin.twinOf().value().structures().stream()
                    .map(e -> e.structure().value()).toList();
            // Sites just outside the radius are gathered too, since they can shadow sites inside it.
            int pad = 480;
            var field = new ArrayList<ChunkPos>();
            for (var c : cells(spread, seed, centerX, centerZ, radius + pad)) {
                // Cancellation discards partial results rather than returning a short list.
                if (cancelled.getAsBoolean()) return List.of();
                if (spread.isStructureChunk(state, c.x(), c.z())
                        && biomeMayAdmit(structures, generator, random, c)) field.add(c);
            }
            // Shadowing is judged against the whole padded field, including sites outside the
            // territory.
            for (var c : field) {
                if (!inTerritory(c, centerX, centerZ, radius)) continue;
                // An earlier site (by z, then x) within 30 chunks shadows this one.
                boolean shadowed = field.stream().anyMatch(n -> n != c
                        && (n.z() < c.z() || n.z() == c.z() && n.x() < c.x())
                        && Math.max(Math.abs(n.x() - c.x()), Math.abs(n.z() - c.z())) <= 30);
                if (!shadowed) out.add(c);
            }
            return out;
        }
        var spread = (RandomSpreadStructurePlacement) placement;
        var structures = List.of(structure.value());
        for (var c : cells(spread, seed, centerX, centerZ, radius)) {
            if (cancelled.getAsBoolean()) return List.of();
            // Biome check before the cell test.
            if (!biomeMayAdmit(structures, generator, random, c)) continue;
            if (placement.isStructureChunk(state, c.x(), c.z())) out.add(c);
        }
        return out;
    }

    /**
     * Survey counts: cells in the radius, cells the cult territory accepts, accepted cells not
     * blocked by a reservation, placed sites, and placed sites whose start generates validly.
     */
    public record Count(int cells, int cult, int unreserved, int placed, int valid,
            List<ChunkPos> validChunks) {}

    /**
     * Non-twin placements must be TownReservedSpread or SectSpreadPlacement, or the casts throw.
     * Each count narrows the one before it, except placed, which comes from its own pass.
     */
    public static Count survey(Holder<Structure> structure, StructurePlacement placement,
            ResourceKey<Level> dimension, RegistryAccess access, ChunkGenerator generator,
            RandomState random, ChunkGeneratorStructureState state, StructureTemplateManager templates,
            long seed, LevelHeightAccessor heights, int centerX, int centerZ, int radius) {
        // Never cancelled: the survey always runs to completion.
        var sites = placed(structure, placement, state, generator, random, seed, centerX, centerZ, radius, () -> false);
        if (placement instanceof TwinPlacement) {
            // For twins the territory and reservation stages do not apply, so every count equals
            // the placed sites.
            return new Count(sites.size(), sites.size(), sites.size(), sites.size(), sites.size(), sites);
        }
        var spread = (RandomSpreadStructurePlacement) placement;
        var cells = cells(spread, seed, centerX, centerZ, radius);
        String cultKind = placement instanceof TownReservedSpread t ? t.cult()
                : ((SectSpreadPlacement) placement).cult();
        int reservation = placement instanceof TownReservedSpread t ? t.reservation()
                : ((SectSpreadPlacement) placement).reservation();
        int cult = 0, unreserved = 0;
        for (var c : cells) {
            if (!CultTerritory.accepts(cultKind, seed, c.x(), c.z())) continue;
            cult++;
            if (!TownReservations.blocks(state, c.x(), c.z(), reservation)) unreserved++;
        }
        var valid = new ArrayList<ChunkPos>();
        for (var c : sites) {
            // Every placed site is fully generated, which is the costly part of a survey.
            var start = structure.value().generate(structure, dimension, access, generator,
                    generator.getBiomeSource(), random.createClimateSampler(SamplerContext.EMPTY_UNCACHED),
                    random, templates, seed, c, 0, heights,
                    b -> structure.value().biomes().contains(b));
            if (start != null && start.isValid()) valid.add(c);
        }
        return new Count(cells.size(), cult, unreserved, sites.size(), valid.size(), valid);
    }

    /** Delegates to CultTerritory. */
    public static int centerX(long seed) { return CultTerritory.centerX(seed); }
    public static int centerZ(long seed) { return CultTerritory.centerZ(seed); }
    public static int radius() { return CultTerritory.RADIUS; }
}
