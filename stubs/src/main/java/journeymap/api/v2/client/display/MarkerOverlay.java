// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapImage;
import net.minecraft.core.BlockPos;

/** An icon at a block position. */
public class MarkerOverlay extends Overlay {
    private BlockPos point;
    private MapImage icon;

    public MarkerOverlay(String modId, BlockPos point, MapImage icon) {
        super(modId);
        this.point = point;
        this.icon = icon;
    }

    public BlockPos getPoint() {
        return this.point;
    }

    public MapImage getIcon() {
        return this.icon;
    }
}
