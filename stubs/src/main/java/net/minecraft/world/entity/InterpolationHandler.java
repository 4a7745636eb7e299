// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;

/** Smooths an entity's position on the client; the stand-in only keeps the interface. */
public interface InterpolationHandler {
    PositionAndRotation target();

    void interpolate();

    default boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean collision) {
        return false;
    }

    default void applyPredictedMovement(net.minecraft.world.phys.Vec3 delta) {
    }

    default boolean hasActiveInterpolation() {
        return false;
    }

    default void cancel() {
    }

    static InterpolationHandler none() {
        return new InterpolationHandler() {
            @Override
            public PositionAndRotation target() {
                return null;
            }

            @Override
            public void interpolate() {
            }
        };
    }
}
