// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** A part of a structure: a box in the world that places its own blocks when a chunk asks. */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getIntOr("GD", 0), readBox(tag));
        String facing = tag.getStringOr("O", "");
        for (Direction d : Direction.values()) if (d.name().equals(facing)) this.orientation = d;
    }

    private static BoundingBox readBox(CompoundTag tag) {
        return new BoundingBox(tag.getIntOr("BBMinX", 0), tag.getIntOr("BBMinY", 0), tag.getIntOr("BBMinZ", 0),
                tag.getIntOr("BBMaxX", 0), tag.getIntOr("BBMaxY", 0), tag.getIntOr("BBMaxZ", 0));
    }

    /** The piece as a tag: its type, box and depth plus what the piece itself saves. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        // Tags from this stub carry no "id" entry. They keep the box in six separate int keys and
        // the orientation by its name. Minecraft writes the piece type's id, stores the box under
        // "BB" and stores the orientation as a number.
        CompoundTag tag = new CompoundTag();
        tag.putInt("BBMinX", boundingBox.minX());
        tag.putInt("BBMinY", boundingBox.minY());
        tag.putInt("BBMinZ", boundingBox.minZ());
        tag.putInt("BBMaxX", boundingBox.maxX());
        tag.putInt("BBMaxY", boundingBox.maxY());
        tag.putInt("BBMaxZ", boundingBox.maxZ());
        tag.putInt("GD", genDepth);
        if (orientation != null) tag.putString("O", orientation.name());
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePieceType getType() {
        return type;
    }

    public void move(int dx, int dy, int dz) {
        boundingBox.move(dx, dy, dz);
    }

    protected void setOrientation(Direction orientation) {
        this.orientation = orientation;
    }

    /** The world position of a piece-local position, turned by the piece's orientation. */
    protected BlockPos.MutableBlockPos getWorldPos(int x, int y, int z) {
        return new BlockPos.MutableBlockPos(getWorldX(x, z), getWorldY(y), getWorldZ(x, z));
    }

    protected int getWorldX(int x, int z) {
        if (orientation == null) return x;
        return switch (orientation) {
            case NORTH, SOUTH -> boundingBox.minX() + x;
            case WEST -> boundingBox.maxX() - z;
            case EAST -> boundingBox.minX() + z;
            default -> x;
        };
    }

    protected int getWorldY(int y) {
        return orientation == null ? y : y + boundingBox.minY();
    }

    protected int getWorldZ(int x, int z) {
        if (orientation == null) return z;
        return switch (orientation) {
            case NORTH -> boundingBox.maxZ() - z;
            case SOUTH -> boundingBox.minZ() + z;
            case WEST, EAST -> boundingBox.minZ() + x;
            default -> z;
        };
    }

    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox chunkBox) {
        BlockPos pos = getWorldPos(x, y, z);
        // The state is placed as given. Minecraft turns and mirrors it to match the piece's
        // orientation before setting it.
        if (chunkBox.isInside(pos)) level.setBlock(pos, state, 2);
    }

    protected BlockState getBlock(WorldGenLevel level, int x, int y, int z, BoundingBox chunkBox) {
        BlockPos pos = getWorldPos(x, y, z);
        // Outside the chunk box this stub gives null, while Minecraft gives the air state.
        return chunkBox.isInside(pos) ? level.getBlockState(pos) : null;
    }

    protected void generateBox(WorldGenLevel level, BoundingBox chunkBox, int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ, BlockState edge, BlockState inside, boolean skipAir) {
        for (int y = minY; y <= maxY; y++)
            for (int x = minX; x <= maxX; x++)
                for (int z = minZ; z <= maxZ; z++) {
                    if (skipAir && isAir(getBlock(level, x, y, z, chunkBox))) continue;
                    boolean shell = y == minY || y == maxY || x == minX || x == maxX || z == minZ || z == maxZ;
                    placeBlock(level, shell ? edge : inside, x, y, z, chunkBox);
                }
    }

    protected void generateAirBox(WorldGenLevel level, BoundingBox chunkBox, int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ) {
        for (int y = minY; y <= maxY; y++)
            for (int x = minX; x <= maxX; x++)
                for (int z = minZ; z <= maxZ; z++)
                    placeBlock(level, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), x, y, z, chunkBox);
    }

    /** Fills down from the local position until something that is not air or liquid is met. */
    protected void fillColumnDown(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox chunkBox) {
        BlockPos.MutableBlockPos pos = getWorldPos(x, y, z);
        if (!chunkBox.isInside(pos)) return;
        while (pos.getY() > level.getMinY() + 1 && isReplaceable(level.getBlockState(pos))) {
            level.setBlock(pos, state, 2);
            pos.move(Direction.DOWN);
        }
    }

    private static boolean isAir(BlockState state) {
        return state == null || state.isAir();
    }

    private static boolean isReplaceable(BlockState state) {
        // Only air counts here, so fillColumnDown stops at liquids. Minecraft also fills through
        // liquids and a few plants.
        return state == null || state.isAir();
    }
}
