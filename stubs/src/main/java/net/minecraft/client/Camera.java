// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** The camera: position, rotation and the entity it follows, kept. */
public class Camera {
    private boolean detached;
    private float xRot;
    private float yRot;
    private float roll;
    private Entity entity;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);

    public Vec3 position() {
        return this.position;
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
        double y = Math.toRadians(yRot);
        double x = Math.toRadians(xRot);
        this.forwards.set((float) (-Math.sin(y) * Math.cos(x)), (float) -Math.sin(x), (float) (Math.cos(y) * Math.cos(x)));
    }

    /** Follows the entity: the start sets the entity, this places the camera at it. */
    public void alignWithEntity(float partialTicks) {
        if (this.entity != null) {
            setPosition(this.entity.getEyePosition(partialTicks));
            setRotation(this.entity.getYRot(), this.entity.getXRot(), 0.0F);
        }
    }

    public float calculateFov(float partialTicks) {
        return 70.0F;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity entity() {
        return this.entity;
    }

    /**
     * Never set here, so always false; the game sets it for the third-person views.
     */
    public boolean isDetached() {
        return this.detached;
    }

    public float xRot() {
        return this.xRot;
    }

    public float yRot() {
        return this.yRot;
    }

    /** The fluid the camera is in; the stand-in has no fluids at the camera. */
    public FogType getFluidInCamera() {
        return FogType.NONE;
    }

    /** The near plane for a field of view: a point on it from screen-relative x and y (-1 to 1). */
    public NearPlane getNearPlane(float fov) {
        double h = Math.tan(Math.toRadians(fov) / 2.0) * 0.05;
        // Fixed 16:9 aspect here; the game takes the ratio from the window's width and height.
        double w = h * 16.0 / 9.0;
        Vec3 forward = new Vec3(this.forwards.x(), this.forwards.y(), this.forwards.z()).scale(0.05);
        double yaw = Math.toRadians(this.yRot);
        Vec3 left = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw)).scale(w);
        Vec3 up = new Vec3(0.0, 1.0, 0.0).scale(h);
        return new NearPlane(forward, left, up);
    }

    /** The near plane: its centre (forward), and its half extents to the left and up. */
    public record NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
        public Vec3 getPointOnPlane(float x, float y) {
            return this.forward.add(this.left.scale(-x)).add(this.up.scale(y));
        }
    }

    public Vector3f forwardVector() {
        return this.forwards;
    }
}
