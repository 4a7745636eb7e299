/*
 * Registers one game test that checks the demonic cult seat on eight fixed seeds with the level's
 * overworld generator. For each seed it builds a structure state, asks CultSeat.find for the seat
 * chunk, and then checks that chunk against the seat's own placement and against four other
 * structure sets. It then samples the biome, generates a structure start and inspects the centre
 * column for dry ground. Per-seed results go into one log string, which is logged with the counts
 * before the final assertion.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.CultSeat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * The level's single demonic cult seat, checked on a fixed set of seeds: it
 * lies in its search box, is the only seat chunk nearby, keeps clear of other
 * structure sets, and generates a valid start on dry ground.
 */
final class CultSeatGameTests {

    /** Fixed seeds the seat is checked on. */
    private static final long[] SEEDS = {0, 1, 42, 11, 2027, 90210, 20261003, 20261005};

    /**
     * Uses the shared core batch with no padding, since it goes through the three-argument
     * CoreGameTests.test.
     */
    static void register() {
        CoreGameTests.test("cult_seat_singleton_natural", 1200, CultSeatGameTests::natural);
    }

    /** Places and generates the seat with the overworld generator for every seed. */
    private static void natural(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Holder.Reference<Structure> holder = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getOrThrow(ResourceKey.create(Registries.STRUCTURE, CoreGameTests.id("demonic_cult_seat")));
        Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        StructureSet set = sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET,
                CoreGameTests.id("demonic_cult_seat"))).value();
        h.assertTrue(set.placement() instanceof CultSeat,
                "cult seat uses the north-target placement");
        StructurePlacement placement = set.placement();
        // The cast requires the overworld generator to be noise-based; any other generator throws
        // ClassCastException and fails the test.
        NoiseBasedChunkGenerator gen = (NoiseBasedChunkGenerator) RoadGameTests.overworldGenerator(level);

        // valid counts good starts, mountain counts frost-mountain biomes, and accepted counts
        // seeds that also pass the dry-centre check.
        int accepted = 0;
        int mountain = 0;
        int valid = 0;
        StringBuilder log = new StringBuilder();
        for (long seed : SEEDS) {
            RandomState random = RoadGameTests.overworldState(level, seed);
            // A fresh structure state per seed makes placement answer for that seed rather than
            // for the running level's.
            ChunkGeneratorStructureState state = gen.createState(sets, random, seed);

            ChunkPos chunk = CultSeat.find(state);
            // Distance from the origin is only written to the log.
            double dist = Math.hypot(chunk.getMiddleBlockX(), chunk.getMiddleBlockZ());
            // The box is x in [-1600, 1600] and z in [-4600, 1400]; for example, a middle z of
            // -1300 gives |-1300 + 3000| = 1700 and fails.
            h.assertTrue(Math.abs(chunk.getMiddleBlockX()) <= 1600
                    && Math.abs(chunk.getMiddleBlockZ() + 3000) <= 1600,
                    "seat is within the search box of (0,-3000): " + chunk + " seed " + seed);
            h.assertTrue(placement.isStructureChunk(state, chunk.x(), chunk.z()),
                    "the seat chunk is the structure chunk");
            // No second seat chunk within 30 chunks
            int others = 0;
            // Probes a 61 by 61 square of chunks around the seat, skipping the seat chunk itself,
            // which makes 3720 checks per seed.
            for (int dx = -30; dx <= 30; dx++)
                for (int dz = -30; dz <= 30; dz++)
                    if ((dx != 0 || dz != 0)
                            && placement.isStructureChunk(state, chunk.x() + dx, chunk.z() + dz)) others++;
            h.assertTrue(others == 0, "no second seat chunk near the first (seed " + seed + ")");
            // Other structure sets keep clear of the seat
            for (String other : new String[] {"minecraft:pillager_outposts",
                    "minecraft:ruined_portals", "minecraft:villages", "murimcraft:demonic_outpost"}) {
                StructurePlacement o = sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET,
                        Identifier.parse(other))).value().placement();
                int near = 0;
                // This 47 by 47 square includes the seat chunk, so another set starting on the
                // seat chunk itself also counts.
                for (int dx = -23; dx <= 23; dx++)
                    for (int dz = -23; dz <= 23; dz++)
                        if (o.isStructureChunk(state, chunk.x() + dx, chunk.z() + dz)) near++;
                h.assertTrue(near == 0, other + " starts near the seat (seed " + seed + "): " + near);
            }

            // Biome at the seat chunk's centre.
            Holder<Biome> biome = gen.getBiomeSource().getNoiseBiome(
                    chunk.getMiddleBlockX() >> 2, 25, chunk.getMiddleBlockZ() >> 2, random.sampler());
            // Count seats that landed in a frost mountain biome.
            boolean preferred = CultSeat.frostMountain(biome);
            if (preferred) mountain++;
            // The start must be valid with at least two pieces.
            StructureStart start = holder.value().generate(holder, level.dimension(),
                    level.registryAccess(), gen, gen.getBiomeSource(), random, level.getStructureManager(),
                    seed, chunk, 0, level, b -> holder.value().biomes().contains(b));
            // A start with fewer than two pieces counts as not valid here.
            boolean ok = start.isValid() && start.getPieces().size() >= 2;
            if (ok) valid++;
            // The centre must be dry ground at or above y 62.
            if (ok) {
                // The y of 0 is unused; only x and z feed the column lookup.
                BlockPos c = new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
                NoiseColumn col = gen.getBaseColumn(c.getX(), c.getZ(), level, random);
                int y = level.getMaxY();
                // Walks down from the top until WORLD_SURFACE_WG counts the block as opaque,
                // stopping at the minimum y, so y ends on the highest solid block.
                while (y > level.getMinY()
                        && !Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(col.getBlock(y))) y--;
                // Any fluid on that block rejects the seat, as does a surface below y 62 or a
                // CultSeat.dry refusal.
                ok = col.getBlock(y).getFluidState().isEmpty() && y >= 62
                        && CultSeat.dry(random, c.getX(), c.getZ());
            }
            // Pieces are logged as 0 for an invalid start.
            log.append(" seed=").append(seed).append(" chunk=").append(chunk)
                    .append(" dist=").append((int) dist).append(" biome=")
                    .append(biome.unwrapKey().orElseThrow().identifier().getPath())
                    .append(" valid=").append(start.isValid()).append(" pieces=")
                    .append(start.isValid() ? start.getPieces().size() : 0)
                    .append(" preferred=").append(preferred).append(" accepted=").append(ok);
            if (ok) accepted++;
        }
        Murimcraft.LOGGER.info("Cult seat natural: mountain={} accepted={}{}", mountain, accepted, log);
        // Both counts must equal all eight seeds, so a single wet or invalid seed fails the test
        // with the full log.
        h.assertTrue(valid == SEEDS.length && accepted == SEEDS.length,
                "cult seat valid on every seed and dry-centred on most (lakes can still sit under a non-mountain fallback centre) ("
                + accepted + "/" + SEEDS.length + "):" + log);
        h.succeed();
    }

}
