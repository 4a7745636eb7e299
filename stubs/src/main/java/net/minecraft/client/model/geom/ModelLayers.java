// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/** The vanilla model layers the mod names. */
public class ModelLayers {
    public static final ModelLayerLocation ARROW = main("arrow");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ModelLayerLocation PLAYER_SPIN_ATTACK = main("spin_attack");
    public static final ModelLayerLocation ZOMBIE = main("zombie");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = armor("player");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_SLIM_ARMOR = armor("player_slim");

    /**
     * Unlike Minecraft, which adds each location to a set of all layers and throws on a duplicate,
     * this only builds the location.
     */
    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), "main");
    }

    private static ArmorModelSet<ModelLayerLocation> armor(String model) {
        Identifier id = Identifier.withDefaultNamespace(model);
        return new ArmorModelSet<>(new ModelLayerLocation(id, "helmet"), new ModelLayerLocation(id, "chestplate"),
                new ModelLayerLocation(id, "leggings"), new ModelLayerLocation(id, "boots"));
    }
}
