// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.color.block.BlockTintSource;

public final class FluidTintSources {
    private FluidTintSources() {
    }

    /** A tint that is the same colour everywhere. */
    public static BlockTintSource constant(int argb) {
        return state -> argb;
    }
}
