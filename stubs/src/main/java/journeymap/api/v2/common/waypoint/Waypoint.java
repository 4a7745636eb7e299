// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A waypoint and its plain settings. */
public class Waypoint {
    private final String modId;
    private final BlockPos pos;
    private final String name;
    private final ResourceKey<Level> dimension;
    private boolean persistent;
    private int color = 0xFFFFFF;
    private int beaconColor = 0xFFFFFF;
    private boolean showBeacon;
    private boolean showInWorld = true;
    private boolean showOnMap = true;
    private boolean showOnLocatorBar;

    Waypoint(String modId, BlockPos pos, String name, ResourceKey<Level> dimension, boolean persistent) {
        this.modId = modId;
        this.pos = pos;
        this.name = name;
        this.dimension = dimension;
        this.persistent = persistent;
    }

    public String getModId() {
        return this.modId;
    }

    public BlockPos getBlockPos() {
        return this.pos;
    }

    public String getName() {
        return this.name;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return this.color;
    }

    public void setBeaconColor(int color) {
        this.beaconColor = color;
    }

    public void setShowBeacon(boolean show) {
        this.showBeacon = show;
    }

    public void setShowInWorld(boolean show) {
        this.showInWorld = show;
    }

    public void setShowOnMap(boolean show) {
        this.showOnMap = show;
    }

    public boolean isShowOnMap() {
        return this.showOnMap;
    }

    public void setShowOnLocatorBar(boolean show) {
        this.showOnLocatorBar = show;
    }
}
