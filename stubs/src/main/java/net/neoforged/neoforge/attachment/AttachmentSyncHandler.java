// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.attachment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** How an attachment travels to clients: who receives it, and how it is written and read. */
public interface AttachmentSyncHandler<T> {
    default boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
        return true;
    }

    void write(RegistryFriendlyByteBuf buf, T attachment, boolean initialSync);

    T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue);
}
