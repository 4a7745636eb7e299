/*
 * Builds attachment types whose sync reaches only the player holding them, and keeps a list of
 * every such type. owned() gives a builder a sync handler that accepts only the holder as
 * recipient, then records the built type. A static block listens for login, respawn and dimension
 * change, and on each of them resend() syncs every recorded type the player holds back to that
 * player.
 */
package com.syrobex.murimcraft.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Owner-only delivery for attachments.
 *
 * <p>A player sees their own attachments of these types, and nobody else's.
 */
public final class OwnerOnlySync {

    /**
     * Copy-on-write, so types can be added through owned() while resend() is iterating without a
     * ConcurrentModificationException.
     */
    private static final List<AttachmentType<?>> TYPES = new CopyOnWriteArrayList<>();

    static {
        // Re-send the owner's own store whenever the client may have lost it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (PlayerEvent.PlayerLoggedInEvent e) -> resend(e.getEntity()));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (PlayerEvent.PlayerRespawnEvent e) -> resend(e.getEntity()));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (PlayerEvent.PlayerChangedDimensionEvent e) -> resend(e.getEntity()));
    }

    public static <T> AttachmentType<T> owned(AttachmentType.Builder<T> builder,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // The type is recorded only after build() returns, so a builder that throws leaves TYPES
        // unchanged.
        AttachmentType<T> type = builder.sync(handler(codec)).build();
        TYPES.add(type);
        return type;
    }

    public static List<AttachmentType<?>> types() {
        // Returns an immutable snapshot, so callers cannot add or remove registered types through
        // it.
        return List.copyOf(TYPES);
    }

    private static <T> AttachmentSyncHandler<T> handler(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return new AttachmentSyncHandler<T>() {
            @Override
            public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
                // An identity check, so a holder's data is delivered only to that same player and
                // never to other players who track it.
                return holder == to;
            }

            @Override
            public void write(RegistryFriendlyByteBuf buf, T attachment, boolean initialSync) {
                // Only non-initial syncs carry a payload.
                if (!initialSync) {
                    // For an initial sync nothing is written, so the buffer stays empty in that
                    // case.
                    codec.encode(buf, attachment);
                }
            }

            @Override
            public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable T previousValue) {
                // Decodes a complete value each time and ignores previousValue.
                return codec.decode(buf);
            }
        };
    }

    /**
     * Re-sends every registered attachment the player holds to that player.
     */
    public static void resend(Player player) {
        // Non-server players are ignored, because syncData is only called on a ServerPlayer.
        if (!(player instanceof ServerPlayer p)) return;
        for (AttachmentType<?> type : TYPES) {
            // Types the player holds no data for are skipped.
            if (p.hasData(type)) p.syncData(type);
        }
    }

    private OwnerOnlySync() {
    }
}
