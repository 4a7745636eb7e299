// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;

/** Rewrites a template's blocks and entities as the template is placed. */
public interface StructureProcessor {
    /** Called by the template for each block; by default hands over to the other form. */
    default StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings) {
        return processBlock(level, offset, pos, blockInfo.pos(), relativeBlockInfo, settings);
    }

    default StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos targetPosition,
            BlockPos referencePos, BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        return processed;
    }

    default StructureTemplate.StructureEntityInfo processEntity(LevelReader level, BlockPos seedPos,
            StructureTemplate.StructureEntityInfo rawEntityInfo, StructureTemplate.StructureEntityInfo entityInfo,
            StructurePlaceSettings settings, StructureTemplate template) {
        return entityInfo;
    }

    default List<StructureTemplate.StructureBlockInfo> finalizeProcessing(ServerLevelAccessor level, BlockPos pos,
            BlockPos pivot, List<StructureTemplate.StructureBlockInfo> original,
            List<StructureTemplate.StructureBlockInfo> processed, StructurePlaceSettings settings) {
        return processed;
    }

    default boolean evaluatesEntirePieceState() {
        return false;
    }

    MapCodec<? extends StructureProcessor> codec();
}
