// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.world.phys.Vec3;

/** The positions an entity passes through between two updates. */
public record PositionPath(List<Vec3> positions) {
    public Vec3 endPosition() {
        return positions.isEmpty() ? Vec3.ZERO : positions.get(positions.size() - 1);
    }
}
