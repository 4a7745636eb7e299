/*
 * One Structure class serves both artifact sites, and the codec it was decoded with fixes the
 * kind. findGenerationPoint takes the site column from the seed, reads the surface height there
 * from the generator as the floor, and hands the piece list from ArtifactSitePiece.pieces to the
 * builder. LongquanTown.seat makes the same height call, so the seat and the built floor match.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.MapCodec;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** An artifact site (Longquan or the armoury), built around the middle of its chunk on the ground there. */
public final class ArtifactSiteStructure extends Structure {
    /**
     * Neither codec reads a kind field, and each one always builds its own kind.
     */
    public static final MapCodec<ArtifactSiteStructure> LONGQUAN_CODEC =
            simpleCodec(s -> new ArtifactSiteStructure(s, ArtifactSites.Kind.LONGQUAN));
    public static final MapCodec<ArtifactSiteStructure> ARMOURY_CODEC =
            simpleCodec(s -> new ArtifactSiteStructure(s, ArtifactSites.Kind.ARMOURY));

    private final ArtifactSites.Kind kind;

    public ArtifactSiteStructure(StructureSettings settings, ArtifactSites.Kind kind) {
        super(settings);
        this.kind = kind;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The site's own centre, not the chunk's, so Longquan stands where its seat is reckoned.
        BlockPos site = ArtifactSites.site(context.seed(), kind);
        int x = site.getX(), z = site.getZ();
        // The WORLD_SURFACE_WG height is computed by the generator for the site column, so it can
        // be found before that chunk's blocks exist.
        int floor = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        return Optional.of(new GenerationStub(new BlockPos(x, floor, z),
                (Consumer<StructurePiecesBuilder>) builder -> ArtifactSitePiece
                        .pieces(context.structureTemplateManager(), kind, x, floor, z)
                        .forEach(builder::addPiece)));
    }

    @Override
    public StructureType<?> type() {
        // Any kind other than LONGQUAN maps to the armoury type.
        return kind == ArtifactSites.Kind.LONGQUAN ? Artifacts.LONGQUAN.get() : Artifacts.ARMOURY.get();
    }
}
