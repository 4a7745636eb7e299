// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** A single-box piece of a given size, turned to face one way. */
public abstract class ScatteredFeaturePiece extends StructurePiece {
    protected final int width;
    protected final int height;
    protected final int depth;

    protected ScatteredFeaturePiece(StructurePieceType type, int x, int y, int z, int width, int height, int depth,
            Direction orientation) {
        super(type, 0, box(x, y, z, width, height, depth, orientation));
        this.width = width;
        this.height = height;
        this.depth = depth;
        setOrientation(orientation);
    }

    /**
     * Only the three sizes are read back, and only they are saved below; the game's piece also
     * keeps and saves the ground height it found ("HPos").
     */
    protected ScatteredFeaturePiece(StructurePieceType type, CompoundTag tag) {
        super(type, tag);
        this.width = tag.getIntOr("Width", 0);
        this.height = tag.getIntOr("Height", 0);
        this.depth = tag.getIntOr("Depth", 0);
    }

    private static BoundingBox box(int x, int y, int z, int width, int height, int depth, Direction orientation) {
        boolean alongX = orientation == Direction.EAST || orientation == Direction.WEST;
        return alongX ? new BoundingBox(x, y, z, x + depth - 1, y + height - 1, z + width - 1)
                : new BoundingBox(x, y, z, x + width - 1, y + height - 1, z + depth - 1);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        tag.putInt("Depth", depth);
    }
}
