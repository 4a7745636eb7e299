// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.Direction;

/** Builds the boxes of a model part. */
public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    /** One box, kept until the layer is baked. */
    record Box(int texU, int texV, float x, float y, float z, float w, float h, float d, CubeDeformation grow,
            boolean mirror) {
    }

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        this.boxes.add(new Box(this.texU, this.texV, x, y, z, w, h, d, grow, this.mirror));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        this.boxes.add(new Box(this.texU, this.texV, x, y, z, w, h, d, CubeDeformation.NONE, mirror));
        return this;
    }

    /**
     * Returns the live list, so boxes added after a child is defined still reach that child;
     * Minecraft's CubeListBuilder hands out an immutable copy instead.
     */
    List<Box> boxes() {
        return this.boxes;
    }

    static EnumSet<Direction> allFaces() {
        return EnumSet.allOf(Direction.class);
    }
}
