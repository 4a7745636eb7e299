// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapPolygonWithHoles;
import journeymap.api.v2.client.model.ShapeProperties;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A filled, outlined area. */
public class PolygonOverlay extends Overlay {
    private final ShapeProperties shapeProperties;
    private final MapPolygonWithHoles outerArea;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties,
            MapPolygonWithHoles outerArea) {
        super(modId);
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
    }

    public ShapeProperties getShapeProperties() {
        return this.shapeProperties;
    }

    public MapPolygonWithHoles getOuterArea() {
        return this.outerArea;
    }
}
