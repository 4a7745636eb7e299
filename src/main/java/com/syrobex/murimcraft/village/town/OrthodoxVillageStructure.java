package com.syrobex.murimcraft.village.town;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * Wraps a jigsaw village so it only generates where no Orthodox town would and the
 * ground suits a village.
 */
public final class OrthodoxVillageStructure extends Structure {

    public static final MapCodec<OrthodoxVillageStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Structure.DIRECT_CODEC.fieldOf("village").forGetter(s -> s.village)
    ).apply(i, OrthodoxVillageStructure::new));

    /** The village itself; the wrapper just decides whether one stands here. */
    private final Structure village;

    public OrthodoxVillageStructure(StructureSettings settings, Structure village) {
        super(settings);
        this.village = village;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // The town is looked up through the registry at generation time; if it is not registered
        // the precedence check is skipped entirely.
        var town = context.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .get(OrthodoxSettlements.TOWN);
        if (town.isPresent()) {
            Structure t = town.get().value();
            // The context is rebuilt with the town's own biome filter so the check asks where the
            // town itself would place, not the village.
            GenerationContext asTown = new GenerationContext(
                    context.registryAccess(),
                    context.chunkGenerator(),
                    context.biomeSource(),
                    context.climateSampler(),
                    context.randomState(),
                    context.structureTemplateManager(),
                    context.seed(),
                    context.chunkPos(),
                    context.heightAccessor(),
                    t.biomes()::contains
            );
            // A town takes precedence over a village in the same chunk.
            if (t.findValidGenerationPoint(asTown).isPresent()) {
                return Optional.empty();
            }
        }

        // Ground is only checked once no town claims the chunk.
        if (!OrthodoxSettlements.villageGround(context.chunkGenerator(), context.heightAccessor(), context.randomState(), context.chunkPos())) {
            return Optional.empty();
        }
        // Only jigsaw villages can be placed; any other wrapped structure yields nothing, so a
        // misconfigured village silently never appears.
        return village instanceof JigsawStructure j
                ? j.findGenerationPoint(context)
                : Optional.empty();
    }

    /** The village itself; the wrapper just decides whether one stands here. */
    public Structure village() {
        return village;
    }

    @Override
    public StructureType<?> type() {
        return MurimTowns.ORTHODOX_VILLAGE.get();
    }
}
