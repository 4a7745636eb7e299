// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.network.payload;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.attachment.AttachmentType;

/** Carries the synced attachments of one holder to a client. */
public record SyncAttachmentsPayload(Target target, List<AttachmentType<?>> types, byte[] syncPayload)
        implements CustomPacketPayload {
    public static final Type<SyncAttachmentsPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neoforge", "sync_attachments"));

    /** Which holder the data belongs to: an entity by id, a level, or a chunk by position. */
    public record Target(String kind, long id) {
    }

    @Override
    public Type<SyncAttachmentsPayload> type() {
        return TYPE;
    }
}
