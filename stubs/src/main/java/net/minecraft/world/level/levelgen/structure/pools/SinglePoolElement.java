// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonNull;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A pool element that places one template. */
public class SinglePoolElement extends StructurePoolElement {
    /** Its template's id, its processors (read, not applied) and its projection. */
    public static final MapCodec<SinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("location").forGetter(SinglePoolElement::getTemplateLocation),
            Codec.PASSTHROUGH.fieldOf("processors").forGetter(e -> new Dynamic<>(JsonOps.INSTANCE, JsonNull.INSTANCE)),
            StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection)
    ).apply(i, (location, processors, projection) -> new SinglePoolElement(location, projection)));
    public static final StructurePoolElementType<SinglePoolElement> TYPE = () -> CODEC;

    private final Identifier template;

    protected SinglePoolElement(Identifier template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }

    private StructurePlaceSettings settings(Rotation rotation, BoundingBox box) {
        return new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box);
    }

    @Override
    public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) {
        // Rotation is ignored; vanilla returns the turned size, with x and z swapped for quarter
        // turns.
        return manager.getOrCreate(template).getSize();
    }

    @Override
    public List<StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager manager, BlockPos pos,
            Rotation rotation, RandomSource random) {
        // The template's jigsaw blocks where it stands turned, each facing as turned, with the pool, name and target
        // its block data names; shuffled, then the higher selection priority first.
        List<StructureTemplate.JigsawBlockInfo> out = new ArrayList<>();
        for (StructureTemplate.StructureBlockInfo block : manager.getOrCreate(template)
                .filterBlocks(pos, settings(rotation, null), Blocks.JIGSAW)) {
            CompoundTag data = block.nbt() == null ? new CompoundTag() : block.nbt();
            FrontAndTop facing = block.state().getValue(JigsawBlock.ORIENTATION);
            out.add(new StructureTemplate.JigsawBlockInfo(block.pos(), block.state().setValue(JigsawBlock.ORIENTATION,
                    FrontAndTop.fromFrontAndTop(rotation.rotate(facing.front()), rotation.rotate(facing.top()))),
                    data.getStringOr("joint", "").equals("aligned") ? JigsawBlockEntity.JointType.ALIGNED
                            : JigsawBlockEntity.JointType.ROLLABLE,
                    Identifier.parse(data.getStringOr("name", "minecraft:empty")),
                    ResourceKey.create(Registries.TEMPLATE_POOL, Identifier.parse(data.getStringOr("pool", "minecraft:empty"))),
                    Identifier.parse(data.getStringOr("target", "minecraft:empty")),
                    data.getIntOr("placement_priority", 0), data.getIntOr("selection_priority", 0)));
        }
        Collections.shuffle(out, new java.util.Random(random.nextLong()));
        out.sort(Comparator.comparingInt(StructureTemplate.JigsawBlockInfo::selectionPriority).reversed());
        return out;
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return manager.getOrCreate(template).getBoundingBox(settings(rotation, null), pos);
    }

    @Override
    public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, BlockPos pos, BlockPos reference, Rotation rotation, BoundingBox chunkBox,
            RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) {
        // Processors, liquid settings and keepJigsaws are ignored; vanilla applies the element's
        // processors and, unless told to keep them, turns jigsaw blocks into their final blocks.
        return manager.getOrCreate(template).placeInWorld(level, pos, reference, settings(rotation, chunkBox), random, 18);
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
