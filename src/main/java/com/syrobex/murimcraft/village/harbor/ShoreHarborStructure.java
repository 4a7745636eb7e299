/*
 * Decides where a shore harbor may start in a chunk and supplies one HarborPiece there.
 * findGenerationPoint first rejects chunks lacking both matching water and land nearby, or
 * touching a reserved town site, then builds a per-column terrain reader and hands it to
 * ShoreLayout.find, which chooses the placement. The plan's origin, rotation and entrance become
 * the generation stub, whose callback adds the single piece. The large flag, read through the
 * codec, selects ocean and sea harbor rather than river and river dock throughout.
 */
package com.syrobex.murimcraft.village.harbor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.town.TownReservations;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public final class ShoreHarborStructure extends Structure {

    public static final MapCodec<ShoreHarborStructure> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    settingsCodec(i),
                    Codec.BOOL.fieldOf("large").forGetter(s -> s.large)
            ).apply(i, ShoreHarborStructure::new));

    private final boolean large; // sea harbor when true, river dock otherwise

    public ShoreHarborStructure(Structure.StructureSettings settings, boolean large) {
        super(settings);
        this.large = large;
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        int sea = context.chunkGenerator().getSeaLevel();
        int cx = context.chunkPos().getMiddleBlockX(), cz = context.chunkPos().getMiddleBlockZ();
        // Sample a 3x3 grid of biomes: the site needs both the matching water
        // (ocean or river) and land nearby.
        boolean water = false, land = false;
        // Samples at -32, 0 and +32 blocks on each axis from the chunk middle, at sea level; for a
        // sea harbor, nine ocean samples set water but never land, so the chunk is skipped.
        for (int dx : new int[]{-32, 0, 32}) {
            for (int dz : new int[]{-32, 0, 32}) {
                var biome = context.biomeResolver().getNoiseBiome(
                        QuartPos.fromBlock(cx + dx), QuartPos.fromBlock(sea),
                        QuartPos.fromBlock(cz + dz));
                if (biome.is(large ? BiomeTags.IS_OCEAN : BiomeTags.IS_RIVER)) water = true;
                else land = true;
            }
        }
        if (!water || !land) return Optional.empty();
        // keep clear of reserved town sites
        if (TownReservations.blocks(context, 80)) return Optional.empty();

        // Scans one column downward: land2 is one above the first block the world-surface
        // heightmap counts (water included), bed is one above the first the ocean-floor heightmap
        // counts, where the scan stops. Water up to y 62 over stone at y 50 gives land2 63 and bed
        // 51; a column with neither leaves both at the minimum height.
        ShoreLayout.Terrain terrain = (x, z) -> {
            NoiseColumn column = context.chunkGenerator()
                    .getBaseColumn(x, z, context.heightAccessor(), context.randomState());
            int land2 = context.heightAccessor().getMinY();
            int bed = land2;
            boolean sawLand = false;
            for (int y = context.heightAccessor().getMaxY(); y >= context.heightAccessor().getMinY(); y--) {
                BlockState state = column.getBlock(y);
                if (!sawLand && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                    land2 = y + 1; sawLand = true;
                }
                if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
                    bed = y + 1;
                    break;
                }
            }
            var columnBiome = context.biomeResolver().getNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(sea), QuartPos.fromBlock(z));
            // marine needs water just below sea level and this column's own biome to match the
            // wanted tag; anyWater checks only the water.
            boolean marine = column.getBlock(sea - 1).getFluidState().is(FluidTags.WATER)
                    && columnBiome.is(large ? BiomeTags.IS_OCEAN : BiomeTags.IS_RIVER);
            boolean anyWater = column.getBlock(sea - 1).getFluidState().is(FluidTags.WATER);
            return new ShoreLayout.Column(land2, bed, marine, anyWater);
        };
        var plan = ShoreLayout.find(context.chunkPos().getMiddleBlockX(),
                context.chunkPos().getMiddleBlockZ(), sea, large,
                context.random().nextInt(4), terrain);
        if (plan.isEmpty()) return Optional.empty();
        var p = plan.get();
        // The template width, 37 for the sea harbor and 19 for the river dock, lets the plan map
        // template-local (0, 0) to world coordinates; the origin sits 5 below sea level.
        int width = large ? 37 : 19;
        BlockPos origin = new BlockPos(
                p.worldX(0, 0, width), sea - 5, p.worldZ(0, 0, width));
        // quarterTurns indexes Rotation's constants in order NONE, CLOCKWISE_90, CLOCKWISE_180,
        // COUNTERCLOCKWISE_90, so it must lie in 0 to 3.
        Rotation rotation = Rotation.values()[p.quarterTurns()];
        return Optional.of(new Structure.GenerationStub(
                new BlockPos(p.entranceX(), sea, p.entranceZ()),
                (Consumer<StructurePiecesBuilder>) pieces ->
                        pieces.addPiece(new HarborPiece(context.structureTemplateManager(),
                                origin, rotation, large))));
    }

    @Override public StructureType<?> type() { return MurimHarbors.SHORE.get(); }
}
