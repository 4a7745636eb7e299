// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

/**
 * Unlike Minecraft's record, this stub has no attachments component, so no attachment points are
 * kept or scaled.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(net.minecraft.world.phys.Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0F;
        return new net.minecraft.world.phys.AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) {
        return fixed ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }
}
