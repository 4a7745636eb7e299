/*
 * Places a hidden sect site at the middle of a chunk, choosing the floor height and the piece from
 * the sect name. findGenerationPoint checks four cases in order. A fortress sect gets FortressTile
 * pieces at a surface height that FortressTile works out. A sect with a court style gets a
 * HiddenCourtPiece fed heights sampled around the site. The eastern_sea_palace sect sits on sea
 * level. Any other sect uses the median of nine surface samples. Pieces are only created inside
 * the GenerationStub's consumer, when the builder is filled.
 */
package com.syrobex.murimcraft.hidden;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public final class HiddenSiteStructure extends Structure {
    /**
     * Reads and writes the usual structure settings plus a required string field "sect", which
     * decides every branch below.
     */
    public static final MapCodec<HiddenSiteStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("sect").forGetter(HiddenSiteStructure::sect)).apply(i, HiddenSiteStructure::new));

    private final String sect;

    public HiddenSiteStructure(StructureSettings settings, String sect) {
        super(settings);
        this.sect = sect;
    }

    public String sect() {
        return sect;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // The checks run in this order, so a fortress sect never reaches the court or sea palace
        // branches, even if it also has a court style.
        if (FortressPlan.isFortress(this.sect)) {
            int floor = FortressTile.surface(context.chunkGenerator(), context.heightAccessor(),
                    context.randomState(), x, z);
            return Optional.of(new GenerationStub(new BlockPos(x, floor, z),
                    (Consumer<StructurePiecesBuilder>) builder ->
                            FortressTile.addNear(builder::addPiece, this.sect, x, floor, z)));
        }
        if (HiddenCourtPiece.style(this.sect) != null) {
            // The court works out its floor heights from surface samples at offsets around the site.
            int[] floors = HiddenCourtPiece.floors(context.chunkGenerator().getSeaLevel(),
                    (ox, oz) -> context.chunkGenerator().getFirstOccupiedHeight(
                            x + ox, z + oz, Heightmap.Types.WORLD_SURFACE_WG,
                            context.heightAccessor(), context.randomState()));
            // The stub takes floors[1] as its height, so the array from HiddenCourtPiece.floors
            // must hold at least two entries.
            return Optional.of(new GenerationStub(new BlockPos(x, floors[1], z),
                    (Consumer<StructurePiecesBuilder>) builder ->
                            builder.addPiece(new HiddenCourtPiece(this.sect, x, z, floors))));
        }
        if ("eastern_sea_palace".equals(this.sect)) {
            // Sits one block above sea level regardless of the terrain below.
            int floor = context.chunkGenerator().getSeaLevel() + 1;
            return Optional.of(new GenerationStub(new BlockPos(x, floor, z),
                    (Consumer<StructurePiecesBuilder>) builder ->
                            builder.addPiece(piece(this.sect, x, floor, z))));
        }
        // Fallback: samples the worldgen surface on a 3x3 grid of points 7 blocks apart, from
        // (x-7, z-7) to (x+7, z+7) around the chunk middle.
        int n = 0;
        int[] ys = new int[9];
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                ys[n++] = context.chunkGenerator().getFirstOccupiedHeight(
                        x + dx * 7, z + dz * 7, Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState());
        Arrays.sort(ys);
        // Takes the median, ys[4] after sorting, so a single very high or very low sample doesn't
        // move the floor, but never less than two above sea level. For example, a median of 64
        // with sea level 63 gives max(65, 64) = 65.
        int floor = Math.max(context.chunkGenerator().getSeaLevel() + 2, ys[ys.length / 2]);
        return Optional.of(new GenerationStub(new BlockPos(x, floor, z),
                (Consumer<StructurePiecesBuilder>) builder ->
                        builder.addPiece(piece(this.sect, x, floor, z))));
    }

    /**
     * Only the sea palace sect gets a SeaQuayPiece; every other sect reaching here, which is only
     * the fallback branch, gets a HermitagePiece.
     */
    private static StructurePiece piece(
            String sect, int x, int floor, int z) {
        return "eastern_sea_palace".equals(sect)
                ? new SeaQuayPiece(sect, x, floor, z)
                : new HermitagePiece(sect, x, floor, z);
    }

    @Override
    public StructureType<?> type() {
        // Links the structure to the type registered in HiddenWorldgen, whose codec is CODEC
        // above.
        return HiddenWorldgen.SITE.get();
    }
}
