/*
 * Structure processor that caps world fluid touching a template's air from outside.
 * finalizeProcessing first collects every processed position. For each air block it then checks
 * the five neighbours other than the one below, and queues those that hold fluid in the level, lie
 * outside the template and fall within the placement box when one is set. The queued positions are
 * appended to the processed list with the configured cap state, so they are placed along with the
 * template. CODEC reads and writes the cap state under the key "cap".
 */
package com.syrobex.murimcraft.village.road;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Закрывает блоком cap жидкость мира, которая граничит с воздухом шаблона снаружи от него,
 * чтобы она не затекала внутрь.
 */
public final class LavaCapProcessor implements StructureProcessor {
    /**
     * Map codec with one required field, "cap"; the cast gives the constructor reference the
     * function type that apply expects.
     */
    public static final MapCodec<LavaCapProcessor> CODEC = RecordCodecBuilder
            .mapCodec(instance -> instance.group(
                    BlockState.CODEC.fieldOf("cap").forGetter(p -> p.cap))
                    .apply(instance, (Function<BlockState, LavaCapProcessor>) LavaCapProcessor::new));

    /** Стороны, откуда может натечь жидкость (без низа). */
    private static final Direction[] OPEN = { Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST,
            Direction.WEST };

    /**
     * Block state written into every capped fluid position, shared by all placements that use this
     * processor instance.
     */
    private final BlockState cap;

    public LavaCapProcessor(BlockState cap) {
        this.cap = cap;
    }

    @Override
    public MapCodec<LavaCapProcessor> codec() {
        return CODEC;
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos position,
            BlockPos referencePos, List<StructureTemplate.StructureBlockInfo> original,
            List<StructureTemplate.StructureBlockInfo> processed, StructurePlaceSettings settings) {
        BoundingBox box = settings.getBoundingBox();
        // Positions the template fills itself, so a neighbour that the template covers is never
        // capped; the set makes each lookup constant time.
        Set<BlockPos> inside = new HashSet<>();
        for (StructureTemplate.StructureBlockInfo b : processed)
            inside.add(b.pos());
        // A set, so a fluid cell next to several air blocks is capped once; a lava cell north of
        // one air block and west of another is added a single time.
        Set<BlockPos> caps = new HashSet<>();
        // Only air entries can let fluid in, so solid template blocks are skipped.
        for (StructureTemplate.StructureBlockInfo b : processed) {
            if (!b.state().isAir())
                continue;
            for (Direction d : OPEN) {
                BlockPos q = b.pos().relative(d);
                // && binds tighter than ||, so the box test applies only when the settings carry a
                // box; with a null box every outside neighbour passes.
                if (inside.contains(q) || box != null && !box.isInside(q))
                    continue;
                // закрываем любую жидкость, не только лаву
                if (level.getFluidState(q).isEmpty())
                    continue;
                caps.add(q);
            }
        }
        // A copy, so the caller's processed list is not modified; the caps go after the template
        // blocks.
        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(processed);
        // Cap entries carry no block entity data, hence the null tag.
        for (BlockPos q : caps)
            out.add(new StructureTemplate.StructureBlockInfo(q, cap, null));
        return out;
    }
}
