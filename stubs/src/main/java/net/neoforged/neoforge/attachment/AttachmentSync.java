// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Builds the payloads that carry synced attachments to the players allowed to see them. */
public final class AttachmentSync {
    private AttachmentSync() {
    }

    /** Sends the current value of a synced type to every player its handler allows (a client's holders send nothing). */
    public static void syncUpdate(IAttachmentHolder holder, AttachmentType<?> type) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (type.syncHandler() == null || server == null || holder instanceof Entity e && e.level().isClientSide()
                || holder instanceof Level l && l.isClientSide()) {
            return;
        }
        // Every online player is offered the update here, not only those tracking the holder or in
        // its level as in NeoForge.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SyncAttachmentsPayload payload = payload(holder, List.of(type), player, false);
            if (payload != null) {
                send(player, payload);
            }
        }
    }

    /** What a player's client is sent about the player itself when it joins: every synced type the player holds. */
    public static void syncOwn(ServerPlayer player) {
        SyncAttachmentsPayload payload = payload(player, player.syncedTypes(), player, false);
        if (payload != null) {
            send(player, payload);
        }
    }

    /** The client side: reads each type's value with its handler and keeps it in the holder. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(IAttachmentHolder holder, SyncAttachmentsPayload payload, RegistryAccess registryAccess) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload.syncPayload()), registryAccess);
        for (AttachmentType type : payload.types()) {
            Object value = type.syncHandler().read(holder, buf, holder.getExistingDataOrNull(type));
            if (value == null) {
                holder.removeData(type);
            } else {
                holder.setData(type, value);
            }
        }
    }

    /** What a player is sent about an entity when it starts seeing it. */
    public static void syncInitialEntityAttachments(Entity entity, ServerPlayer to, Consumer<Packet<?>> packets) {
        if (!(entity instanceof AttachmentHolder holder)) {
            return;
        }
        SyncAttachmentsPayload payload = payload(entity, holder.syncedTypes(), to, true);
        if (payload != null) {
            packets.accept(new ClientboundCustomPayloadPacket(payload));
        }
    }

    /** The payload of the given types that this player may receive, or null when there is none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static SyncAttachmentsPayload payload(IAttachmentHolder holder, List<AttachmentType<?>> types, ServerPlayer to,
            boolean initialSync) {
        List<AttachmentType<?>> sent = new ArrayList<>();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), to.registryAccess());
        for (AttachmentType<?> type : types) {
            AttachmentSyncHandler handler = type.syncHandler();
            Object value = holder.getExistingDataOrNull(type);
            if (handler == null || value == null || !handler.sendToPlayer(holder, to)) {
                continue;
            }
            handler.write(buf, value, initialSync);
            sent.add(type);
        }
        if (sent.isEmpty()) {
            buf.release();
            return null;
        }
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        return new SyncAttachmentsPayload(target(holder), sent, bytes);
    }

    private static SyncAttachmentsPayload.Target target(IAttachmentHolder holder) {
        if (holder instanceof Entity e) {
            return new SyncAttachmentsPayload.Target("entity", e.getId());
        }
        if (holder instanceof ChunkAccess c) {
            return new SyncAttachmentsPayload.Target("chunk", c.getPos().pack());
        }
        if (holder instanceof Level) {
            return new SyncAttachmentsPayload.Target("level", 0);
        }
        return new SyncAttachmentsPayload.Target("other", 0);
    }

    /** Puts the payload on the player's connection, as the real sync does. */
    private static void send(ServerPlayer player, SyncAttachmentsPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
