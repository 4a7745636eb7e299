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

    public Vector3f forwardVector() {
        return this.forwards;
    }
}
