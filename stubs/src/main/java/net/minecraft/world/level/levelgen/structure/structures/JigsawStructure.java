// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

/**
 * A structure assembled from template pools: its start pool's element at the chunk's corner, at the start height
 * (raised by the heightmap when the data asks), then the pieces its jigsaws join, up to its size in steps.
 */
public class JigsawStructure extends Structure {
    private static final Codec<Heightmap.Types> HEIGHTMAP = Codec.STRING.xmap(
            s -> Heightmap.Types.valueOf(s.toUpperCase(Locale.ROOT)), Heightmap.Types::name);
    /**
     * Only the absolute start_height form is read, and there are no start jigsaw name, max
     * distance, pool alias, padding or liquid settings fields. Minecraft's codec takes a height
     * provider and those fields.
     */
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(s -> s.startPool),
            Codec.intRange(0, 20).fieldOf("size").forGetter(s -> s.size),
            Codec.INT.fieldOf("absolute").codec().optionalFieldOf("start_height", 0).forGetter(s -> s.startHeight),
            HEIGHTMAP.optionalFieldOf("project_start_to_heightmap").forGetter(s -> s.projectStartToHeightmap),
            Codec.BOOL.optionalFieldOf("use_expansion_hack", false).forGetter(s -> s.useExpansionHack)
    ).apply(i, JigsawStructure::new));
    public static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    private final Holder<StructureTemplatePool> startPool;
    private final int size;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;
    private final boolean useExpansionHack;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int size, int startHeight,
            Optional<Heightmap.Types> projectStartToHeightmap, boolean useExpansionHack) {
        super(settings);
        this.startPool = startPool;
        this.size = size;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
        this.useExpansionHack = useExpansionHack;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // The alias lookup and liquid settings are fixed here. Minecraft takes both from the
        // structure's data.
        return JigsawPlacement.addPieces(context, startPool, size,
                new BlockPos(chunk.getMinBlockX(), startHeight, chunk.getMinBlockZ()), useExpansionHack,
                projectStartToHeightmap, PoolAliasLookup.EMPTY, LiquidSettings.APPLY_WATERLOGGING);
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }
}
