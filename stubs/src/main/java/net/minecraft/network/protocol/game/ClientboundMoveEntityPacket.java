// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity's small move and/or turn. */
public class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int entityId;
    protected final boolean hasPos;
    protected final boolean hasRot;

    /**
     * Carries no deltas or angles, unlike the game's packet.
     */
    protected ClientboundMoveEntityPacket(int entityId, boolean hasPos, boolean hasRot) {
        this.entityId = entityId;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public Entity getEntity(Level level) {
        return level.getEntity(entityId);
    }

    public boolean hasPosition() {
        return hasPos;
    }

    public boolean hasRotation() {
        return hasRot;
    }
}
