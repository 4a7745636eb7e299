/*
 * Game tests for the standalone economic sites and how they are spaced from sect sites. Four
 * structures are first generated on a one-block flat world, once on stone and once on water: land
 * must be accepted, water rejected, and a saved piece must reload with the same bounds. Then, with
 * a fixed seed on the overworld generator, two known overlapping candidate chunks must be
 * rejected. Finally, for each of six sect sets, a real sect candidate near the origin is found and
 * the tavern placement must yield there.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.village.highland.GreenhousePiece;
import com.syrobex.murimcraft.village.highland.GreenhouseStructure;
import com.syrobex.murimcraft.village.town.TownReservedSpread;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

final class StandaloneSiteGameTests {
    static void register() {
        // h is the test helper; the whole check runs in a single tick.
        CoreGameTests.test("sites_surveyed_land_and_sect_exclusions", 300, h -> {
            ServerLevel level = h.getLevel();
            var structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            var biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
            // Eight generations in all: four sites, each on dry and on wet ground.
            for (String selected : new String[] {"great_farm", "tavern", "mine", "windmill"}) {
                for (boolean wet : new boolean[] {false, true}) {
                    var holder = structures.getOrThrow(ResourceKey.create(
                            Registries.STRUCTURE, CoreGameTests.id("demonic_" + selected)));
                    h.assertTrue(holder.value() instanceof GreenhouseStructure,
                            "standalone site uses saved full-footprint survey");
                    // Copies the level's flat settings but reports, for every column, a single
                    // block at y 80 that is stone when dry and water when wet.
                    FlatLevelSource gen = new FlatLevelSource(
                            ((FlatLevelSource) level.getChunkSource().getGenerator()).settings()) {
                        @Override
                        public NoiseColumn getBaseColumn(
                                int x, int z, LevelHeightAccessor heights, RandomState state) {
                            return new NoiseColumn(80, new BlockState[] {wet
                                            ? Blocks.WATER.defaultBlockState()
                                            : Blocks.STONE.defaultBlockState()});
                        }
                    };
                    // Only mine gets stony peaks; the other three are generated in plains.
                    Holder.Reference<Biome> biome = biomes.getOrThrow(
                            selected.equals("mine") ? Biomes.STONY_PEAKS
                                    : Biomes.PLAINS);
                    // Uses seed 42 at chunk (0, 0), with the biome source fixed to the one chosen
                    // above.
                    StructureStart start = holder.value().generate(holder, level.dimension(),
                            level.registryAccess(), gen, new FixedBiomeSource(biome),
                            level.getChunkSource().randomState(), level.getStructureManager(),
                            42L, new ChunkPos(0, 0), 0, level, b -> true);
                    // Passes only when validity is the opposite of wet: valid on stone, invalid on
                    // water.
                    h.assertTrue(start.isValid() != wet, "land accepts and water rejects: " + selected);
                    if (!wet) {
                        // Serializes the first piece to a tag and builds a GreenhousePiece from
                        // it, which must give back an equal bounding box.
                        StructurePiece piece = start.getPieces().getFirst();
                        GreenhousePiece saved = new GreenhousePiece(level.getStructureManager(),
                                piece.createTag(StructurePieceSerializationContext
                                        .fromLevel(level)));
                        h.assertTrue(saved.getBoundingBox().equals(piece.getBoundingBox()),
                                "site dimensions/template/survey survive reload: " + selected);
                    }
                }
            }

            long seed = -1339736506398280377L;
            var gen = RoadGameTests.overworldGenerator(level);
            var sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
            // Structure state built for this fixed seed, shared by every placement check below.
            var state = gen.createState(sets, RoadGameTests.overworldState(level, seed), seed);
            RandomSpreadStructurePlacement tavern = (RandomSpreadStructurePlacement)
                    sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET,
                            CoreGameTests.id("demonic_tavern"))).value().placement();
            RandomSpreadStructurePlacement farm = (RandomSpreadStructurePlacement)
                    sets.getOrThrow(ResourceKey.create(Registries.STRUCTURE_SET,
                            CoreGameTests.id("demonic_great_farm"))).value().placement();
            // Both checks take chunk coordinates, not block coordinates.
            h.assertFalse(farm.isStructureChunk(state, -15, 6),
                    "user seed: farm overlapping Green Forest camp [-14,5] is rejected");
            h.assertFalse(tavern.isStructureChunk(state, -11, 13),
                    "user seed: tavern overlapping Namgung [-14,10] is rejected");

            for (String sect : new String[] {
                    "namgung", "mount_hua", "shaolin", "wudang", "bandit_camp", "demonic_outpost"
            }) {
                Holder.Reference<StructureSet> sectSet =
                        sets.getOrThrow(ResourceKey.create(
                                Registries.STRUCTURE_SET, CoreGameTests.id(sect)));
                RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement)
                        sectSet.value().placement();
                boolean found = false;
                // Scans a 7 by 7 grid of spread cells and stops at the first occupied one.
                for (int gx = -3; gx <= 3 && !found; gx++) {
                    for (int gz = -3; gz <= 3 && !found; gz++) {
                        // Multiplying by spacing gives the origin of grid cell (gx, gz) in chunks,
                        // so this is the placement's one candidate chunk for that cell.
                        ChunkPos c = placement.getPotentialStructureChunk(
                                seed, gx * placement.spacing(), gz * placement.spacing());
                        // A candidate counts only when TownReservedSpread reports the sect set as
                        // occupying that chunk.
                        if (TownReservedSpread.occupied(state, sectSet, c.x(), c.z(), 0)) {
                            found = true;
                            h.assertFalse(tavern.applyInteractionsWithOtherStructures(
                                    state, c.x(), c.z()),
                                    "economic site yields to sect candidate " + sect);
                        }
                    }
                }
                // Fails when no cell in the grid held an occupied candidate, so each sect is
                // checked against a real site.
                h.assertTrue(found, "tested real candidate for " + sect);
            }
            h.succeed();
        });
    }
}
