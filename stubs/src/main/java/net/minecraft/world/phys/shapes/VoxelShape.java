// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape as a plain list of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public VoxelShape optimize() {
        return this;
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    public AABB bounds() {
        AABB out = null;
        for (AABB b : boxes) {
            out = out == null ? b : out.minmax(b);
        }
        // An empty shape gives a zero-size box at the origin here, whereas the game's
        // VoxelShape.bounds throws UnsupportedOperationException for an empty shape.
        return out == null ? new AABB(0, 0, 0, 0, 0, 0) : out;
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        if (isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        AABB b = bounds();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }

    public double min(net.minecraft.core.Direction.Axis axis) {
        if (isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        AABB b = bounds();
        return switch (axis) {
            case X -> b.minX;
            case Y -> b.minY;
            case Z -> b.minZ;
        };
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) {
            moved.add(b.move(x, y, z));
        }
        return new VoxelShape(moved);
    }
}
