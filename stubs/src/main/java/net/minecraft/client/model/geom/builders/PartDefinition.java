// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A model part being defined: its boxes, pose and children. */
public class PartDefinition {
    private final List<CubeListBuilder.Box> boxes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.Box> boxes, PartPose pose) {
        this.boxes = boxes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.boxes(), pose);
        // Minecraft carries a replaced child's own children over to the new child; here they are
        // dropped.
        this.children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        return this.children.get(name);
    }

    public PartDefinition clearChild(String name) {
        // Here the cleared child also loses its own children, which Minecraft keeps.
        PartDefinition cleared = new PartDefinition(new ArrayList<>(), this.children.get(name).pose);
        this.children.put(name, cleared);
        return cleared;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (CubeListBuilder.Box b : this.boxes) {
            cubes.add(new ModelPart.Cube(b.texU(), b.texV(), b.x(), b.y(), b.z(), b.w(), b.h(), b.d(),
                    b.grow().growX(), b.grow().growY(), b.grow().growZ(), b.mirror(), texWidth, texHeight,
                    CubeListBuilder.allFaces()));
        }
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> e : this.children.entrySet()) {
            baked.put(e.getKey(), e.getValue().bake(texWidth, texHeight));
        }
        ModelPart part = new ModelPart(cubes, baked);
        part.setInitialPose(this.pose);
        part.loadPose(this.pose);
        return part;
    }
}
