// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class CommonHooks {
    /** Whether a crop may grow this tick; the stand-in posts no crop events, so the default decides. */
    public static boolean canCropGrow(ServerLevel level, BlockPos pos, BlockState state, boolean def) {
        return def;
    }

    /**
     * Posts nothing here, unlike NeoForge, which posts CropGrowEvent.Post.
     */
    public static void fireCropGrowPost(ServerLevel level, BlockPos pos, BlockState state) {
    }
}
