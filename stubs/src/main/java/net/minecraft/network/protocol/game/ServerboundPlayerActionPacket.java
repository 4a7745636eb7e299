// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/** The client acted on a block: started hitting the block at that place, on that face. */
public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet<Object> {
    /**
     * The game defines more actions.
     */
    public enum Action {
        START_DESTROY_BLOCK
    }
}
