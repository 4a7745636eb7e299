// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) {
        return fixed ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }
}
