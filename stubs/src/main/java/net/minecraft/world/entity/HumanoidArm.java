// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
