// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Makes waypoints. */
public final class WaypointFactory {
    private WaypointFactory() {
    }

    public static Waypoint createWaypoint(String modId, BlockPos pos, String name, ResourceKey<Level> dimension,
            boolean persistent) {
        return new Waypoint(modId, pos, name, dimension, persistent);
    }
}
