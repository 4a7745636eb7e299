// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A position, a motion and a turn. */
public record PositionAndRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
