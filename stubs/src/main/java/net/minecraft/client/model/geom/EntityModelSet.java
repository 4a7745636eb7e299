// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The model layer definitions by id, baked on request (an unknown layer bakes to an empty part). */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();

    public void register(ModelLayerLocation layer, LayerDefinition definition) {
        this.layers.put(layer, definition);
    }

    /**
     * An unknown layer gives an empty part in this stub. Minecraft throws
     * IllegalArgumentException.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        LayerDefinition definition = this.layers.get(layer);
        return definition == null ? new ModelPart(List.of(), Map.of()) : definition.bakeRoot();
    }
}
