// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.util;

public class LightCoordsUtil {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    /** Full light: the stand-in has no lighting. */
    public static int getLightCoords(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return FULL_BRIGHT;
    }
}
