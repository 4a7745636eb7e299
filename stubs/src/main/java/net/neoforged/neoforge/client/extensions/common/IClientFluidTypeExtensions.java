// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.extensions.common;

import org.joml.Vector4f;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

/** How a fluid type looks on the client. */
public interface IClientFluidTypeExtensions {
    /** Changes the fog colour seen from inside the fluid. */
    default void modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
            float darkenWorldAmount, Vector4f fluidFogColor) {
    }
}
