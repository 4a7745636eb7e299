// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

/** A part of an entity model: its boxes, its named children and its pose, kept. Submitting draws nothing. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    /**
     * visible and skipDraw are only stored, since this stub has no render. Minecraft's render
     * skips a hidden part with its children, and skips a skipDraw part's own boxes but not its
     * children.
     */
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return new PartPose(this.x, this.y, this.z, this.xRot, this.yRot, this.zRot, this.xScale, this.yScale,
                this.zScale);
    }

    public PartPose getInitialPose() {
        return this.initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(this.initialPose);
    }

    public void loadPose(PartPose pose) {
        this.x = pose.x();
        this.y = pose.y();
        this.z = pose.z();
        this.xRot = pose.xRot();
        this.yRot = pose.yRot();
        this.zRot = pose.zRot();
        this.xScale = pose.xScale();
        this.yScale = pose.yScale();
        this.zScale = pose.zScale();
    }

    public void copyFrom(ModelPart other) {
        loadPose(other.storePose());
    }

    public boolean hasChild(String name) {
        return this.children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = this.children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public Map<String, ModelPart> children() {
        return this.children;
    }

    public List<Cube> cubes() {
        return this.cubes;
    }

    public boolean isEmpty() {
        return this.cubes.isEmpty();
    }

    /** This part and all below it, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : this.children.values()) {
            out.addAll(child.getAllParts());
        }
        return out;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void offsetPos(Vector3f offset) {
        this.x += offset.x();
        this.y += offset.y();
        this.z += offset.z();
    }

    public void offsetRotation(Vector3f offset) {
        this.xRot += offset.x();
        this.yRot += offset.y();
        this.zRot += offset.z();
    }

    public void offsetScale(Vector3f offset) {
        this.xScale += offset.x();
        this.yScale += offset.y();
        this.zScale += offset.z();
    }

    /** Moves the pose to this part: its offset (in 1/16 blocks), rotation (Z, Y, X) and scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(this.x / 16.0F, this.y / 16.0F, this.z / 16.0F);
        if (this.xRot != 0.0F || this.yRot != 0.0F || this.zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(this.zRot, this.yRot, this.xRot));
        }
        if (this.xScale != 1.0F || this.yScale != 1.0F || this.zScale != 1.0F) {
            pose.scale(this.xScale, this.yScale, this.zScale);
        }
    }

    /** Walks every box with the pose it is drawn at and its part path ("" for the root, "/body/head" below it). */
    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (this.cubes.isEmpty() && this.children.isEmpty()) {
            return;
        }
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < this.cubes.size(); i++) {
            visitor.visit(last, path, i, this.cubes.get(i));
        }
        for (Map.Entry<String, ModelPart> e : this.children.entrySet()) {
            e.getValue().visit(pose, visitor, path + "/" + e.getKey());
        }
        pose.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box of the model (in 1/16 blocks), as quads with their texture coordinates. */
    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float growX,
                float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                Set<Direction> visibleFaces) {
            this.minX = x;
            this.minY = y;
            this.minZ = z;
            this.maxX = x + w;
            this.maxY = y + h;
            this.maxZ = z + d;
            float x0 = x - growX;
            float y0 = y - growY;
            float z0 = z - growZ;
            float x1 = this.maxX + growX;
            float y1 = this.maxY + growY;
            float z1 = this.maxZ + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            // Every face gets this whole rectangle, the unwrapped box of 2d+2w by d+h texels,
            // where Minecraft gives each face its own region of that layout. For w, h and d of 8
            // at texU 0 and texV 0 on a 64 by 64 texture, each face spans u 0 to 0.5 and v 0 to
            // 0.25.
            float u0 = texU / texWidth;
            float v0 = texV / texHeight;
            float u1 = (texU + 2 * d + 2 * w) / texWidth;
            float v1 = (texV + d + h) / texHeight;
            List<Polygon> out = new ArrayList<>();
            for (Direction face : visibleFaces) {
                Vertex[] v = switch (face) {
                    case DOWN -> quad(x1, y0, z0, x0, y0, z0, x0, y0, z1, x1, y0, z1, u0, v0, u1, v1);
                    case UP -> quad(x1, y1, z1, x0, y1, z1, x0, y1, z0, x1, y1, z0, u0, v0, u1, v1);
                    case NORTH -> quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u0, v0, u1, v1);
                    case SOUTH -> quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u0, v0, u1, v1);
                    case WEST -> quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v0, u1, v1);
                    case EAST -> quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u0, v0, u1, v1);
                };
                Vector3f normal = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
                // Mirroring here swaps the x bounds and flips the normal's x but keeps each quad's
                // vertex order. Minecraft also reverses the vertices, so that the mirrored face
                // keeps its winding.
                if (mirror) {
                    normal.mul(-1.0F, 1.0F, 1.0F);
                }
                out.add(new Polygon(v, normal));
            }
            this.polygons = out.toArray(new Polygon[0]);
        }

        /** Writes the box's quads through the pose into the buffer. */
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            for (Polygon polygon : this.polygons) {
                Vector3f n = pose.transformNormal(new Vector3f(polygon.normal()), new Vector3f());
                for (Vertex v : polygon.vertices()) {
                    buffer.addVertex(pose, v.worldX(), v.worldY(), v.worldZ()).setColor(color).setUv(v.u(), v.v())
                            .setOverlay(overlay).setLight(light).setNormal(n.x(), n.y(), n.z());
                }
            }
        }

        private static Vertex[] quad(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy,
                float cz, float dx, float dy, float dz, float u0, float v0, float u1, float v1) {
            return new Vertex[] {
                new Vertex(ax, ay, az, u1, v0),
                new Vertex(bx, by, bz, u0, v0),
                new Vertex(cx, cy, cz, u0, v1),
                new Vertex(dx, dy, dz, u1, v1)
            };
        }
    }

    /** One face of a box: four vertices and the outward normal. */
    public record Polygon(Vertex[] vertices, Vector3fc normal) {
    }

    /** A corner of a face, in 1/16 blocks, with its texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public float worldX() {
            return this.x / 16.0F;
        }

        public float worldY() {
            return this.y / 16.0F;
        }

        public float worldZ() {
            return this.z / 16.0F;
        }
    }
}
