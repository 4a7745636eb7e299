// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public record ClientboundRotateHeadPacket(int entityId, byte yHeadRot) implements Packet<ClientGamePacketListener> {
    public ClientboundRotateHeadPacket(Entity entity, byte yHeadRot) {
        this(entity.getId(), yHeadRot);
    }

    public Entity getEntity(Level level) {
        return level.getEntity(entityId);
    }
}
