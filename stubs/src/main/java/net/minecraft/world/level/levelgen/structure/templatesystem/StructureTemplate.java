// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.phys.Vec3;

/** A block layout that can be placed turned and mirrored: its size and its blocks, relative to its corner. */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    /** The box the template covers when placed at the position with these settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        BlockPos a = calculateRelativePosition(settings, BlockPos.ZERO);
        BlockPos b = calculateRelativePosition(settings, new BlockPos(Math.max(0, size.getX() - 1),
                Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1)));
        return BoundingBox.fromCorners(pos.offset(a), pos.offset(b));
    }

    /** The template-relative position turned and mirrored as the settings say. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        // The rotation pivot is fixed at the origin here and the settings' own pivot is ignored,
        // unlike Minecraft, which turns and mirrors around the settings' pivot.
        return transform(pos, settings.getMirror(), settings.getRotation(), BlockPos.ZERO);
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX();
        int pz = pivot.getZ();
        if (rotation == Rotation.CLOCKWISE_90) return new BlockPos(px + pz - z, y, pz - px + x);
        if (rotation == Rotation.COUNTERCLOCKWISE_90) return new BlockPos(px - pz + z, y, px + pz - x);
        if (rotation == Rotation.CLOCKWISE_180) return new BlockPos(px + px - x, y, pz + pz - z);
        return new BlockPos(x, y, z);
    }

    /** The template's blocks of one kind, at their placed positions. */
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state() != null && info.state().is(block)) {
                out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(pos),
                        info.state(), info.nbt()));
            }
        }
        return out;
    }

    /** Places the processed blocks inside the settings' box (all of them when there is none). */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        List<StructureBlockInfo> processed = new ArrayList<>();
        for (StructureBlockInfo raw : blocks) {
            BlockPos at = calculateRelativePosition(settings, raw.pos()).offset(pos);
            StructureBlockInfo info = new StructureBlockInfo(at, raw.state(), raw.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (info == null) break;
                info = processor.processBlock(level, pos, pivot, raw, info, settings);
            }
            if (info != null) processed.add(info);
        }
        List<StructureBlockInfo> finished = processed;
        for (StructureProcessor processor : settings.getProcessors()) {
            finished = processor.finalizeProcessing(level, pos, pivot, blocks, finished, settings);
        }
        BoundingBox box = settings.getBoundingBox();
        // Only block states are set: each block's nbt never reaches a block entity, and the
        // entities list is never filled, so no entities are placed, unlike Minecraft, which loads
        // both.
        for (StructureBlockInfo info : finished) {
            if (info.state() == null || (box != null && !box.isInside(info.pos()))) continue;
            level.setBlock(info.pos(), info.state(), flags);
        }
        return true;
    }

    /** Reads a template file: its size, its palette of block states and its blocks by palette index. */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        // Only the single palette list is read and entities are skipped, whereas Minecraft also
        // reads several palettes and the template's entities.
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        blocks.clear();
        ListTag paletteTag = tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompoundOrEmpty(i)));
        }
        ListTag blockTags = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag block = blockTags.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    palette.get(block.getIntOr("state", 0)), block.getCompound("nbt").orElse(null)));
        }
    }

    public CompoundTag save(CompoundTag tag) {
        // Writes only SizeX, SizeY and SizeZ, which load() does not read back; Minecraft writes
        // the size list, palette, blocks and entities.
        tag.putInt("SizeX", size.getX());
        tag.putInt("SizeY", size.getY());
        tag.putInt("SizeZ", size.getZ());
        return tag;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public static class StructureEntityInfo {
        public final Vec3 pos;
        public final BlockPos blockPos;
        public final CompoundTag nbt;

        public StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
            this.pos = pos;
            this.blockPos = blockPos;
            this.nbt = nbt;
        }
    }

    public record JigsawBlockInfo(StructureBlockInfo info, JigsawBlockEntity.JointType jointType, Identifier name,
            ResourceKey<StructureTemplatePool> pool, Identifier target, int placementPriority, int selectionPriority) {
        public JigsawBlockInfo(BlockPos pos, BlockState state, JigsawBlockEntity.JointType jointType, Identifier name,
                ResourceKey<StructureTemplatePool> pool, Identifier target, int placementPriority, int selectionPriority) {
            this(new StructureBlockInfo(pos, state, null), jointType, name, pool, target, placementPriority, selectionPriority);
        }
    }
}
