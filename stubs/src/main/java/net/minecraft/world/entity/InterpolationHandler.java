// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;

/** Smooths an entity's position on the client; the stand-in only keeps the interface. */
public interface InterpolationHandler {
    PositionAndRotation target();

    void interpolate();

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
