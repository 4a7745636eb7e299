/*
 * Generates a sect's seat as a group of template pieces around the sect's seed-derived site.
 * findGenerationPoint resolves the sect's index, reads the floor height for that index from
 * SectMountain.levels, and returns a stub anchored at site x, floor, site z. The stub's builder
 * adds one SeatPiece per module of the sect's SeatPlan, each offset from that anchor. An unknown
 * sect name or absent mountain levels give no generation point.
 */
package com.syrobex.murimcraft.village.seat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * <p>A sect's seat: the modules of the sect's {@link SeatPlan}, placed around its site from
 * {@link SectSeatSites} at the floor level {@link SectMountain} gives for it.
 */
public final class SectSeatStructure extends Structure {

    public static final MapCodec<SectSeatStructure> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    settingsCodec(i),
                    Codec.STRING.fieldOf("sect").forGetter(SectSeatStructure::sect))
                    .apply(i, SectSeatStructure::new));

    private final String sect;

    public SectSeatStructure(StructureSettings settings, String sect) {
        super(settings);
        this.sect = sect;
    }

    public String sect() {
        return sect;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        int i = SectSeatSites.index(sect);
        if (i < 0) return Optional.empty();
        int[][] levels = SectMountain.levels(context.seed(), context.randomState());
        // No mountain levels, no seat.
        if (levels == null) return Optional.empty();
        int[] p = SectSeatSites.positions(context.seed())[i];
        // The floor is the first entry of this seat's row, so levels must hold a row for each
        // seat, in SectSeatSites order.
        int floor = levels[i][0];
        StructureTemplateManager templates = context.structureTemplateManager();
        RegistryAccess regs = context.registryAccess();
        return Optional.of(new GenerationStub(new BlockPos(p[0], floor, p[1]),
                builder -> {
                    // Each module is offset from the site in x and z and from the floor in y: a
                    // module with originX 8 and y 2, on a site at x 100 with floor 70, lands at x
                    // 108, y 72.
                    for (SeatPlan.Module m : SeatPlan.of(sect).modules()) {
                        builder.addPiece(new SeatPiece(templates, regs, sect, m.name(), m.template(),
                                m.rot(), new BlockPos(p[0] + m.originX(), floor + m.y(), p[1] + m.originZ())));
                    }
                }));
    }

    @Override
    public StructureType<?> type() {
        return SeatPieces.SEAT.get();
    }
}
