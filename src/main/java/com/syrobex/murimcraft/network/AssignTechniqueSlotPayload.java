/*
 * Client-to-server request to put a technique into one of the player's five technique slots, or to
 * clear a slot. The stream codec carries the slot index and the technique id. The handler runs on
 * the server thread and checks the slot range, then looks up the technique and checks that the
 * player has learned it. Only after those checks does it change the slot in the player's QiData.
 * Any rejection returns early without sending a sync, while a change ends with a QiSyncPayload so
 * the client sees the new slot state.
 */
package com.syrobex.murimcraft.network;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueRegistry;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AssignTechniqueSlotPayload(int slot, String techniqueId) implements CustomPacketPayload {
    public static final Type<AssignTechniqueSlotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "assign_technique_slot"));

    /**
     * Encoding writes a fixed 4-byte int and then a UTF string; decode must read them in that same
     * order.
     */
    public static final StreamCodec<FriendlyByteBuf, AssignTechniqueSlotPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AssignTechniqueSlotPayload decode(FriendlyByteBuf buffer) {
                    return new AssignTechniqueSlotPayload(buffer.readInt(), buffer.readUtf());
                }

                @Override
                public void encode(FriendlyByteBuf buffer, AssignTechniqueSlotPayload payload) {
                    buffer.writeInt(payload.slot());
                    buffer.writeUtf(payload.techniqueId());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AssignTechniqueSlotPayload payload, IPayloadContext context) {
        // Player data is read and changed only inside enqueued work, which runs on the main thread
        // and not on the network thread that decoded the packet.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Valid slots are 0 through 4. Any other index disconnects the sender instead of just
            // ignoring the request.
            if (payload.slot() < 0 || payload.slot() > 4) {
                context.disconnect(Component.literal("Invalid technique slot."));
                return;
            }

            QiData data = player.getData(HPAttachments.QI_DATA.get());

            // Allow clearing by sending empty string, or validate if assigning
            if (payload.techniqueId() != null && !payload.techniqueId().isEmpty()) {
                // The lookup is a linear scan of every registered technique, comparing ids
                // exactly.
                Optional<MartialTechnique> technique = TechniqueRegistry.getAll().stream()
                        .filter(t -> t.id().equals(payload.techniqueId()))
                        .findFirst();

                if (technique.isEmpty()) {
                    player.sendSystemMessage(Component.literal("Unknown technique."), true);
                    return;
                }

                // Validate the player knows this technique
                boolean hasComprehension = data.getComprehension(payload.techniqueId()) > 0;
                // With no organization, only comprehension can qualify the technique.
                boolean isOrgTechnique = data.getOrganization() != null &&
                        TechniqueRegistry.getTechniques(data.getOrganization()).stream()
                        .anyMatch(t -> t.id().equals(payload.techniqueId()));

                if (!hasComprehension && !isOrgTechnique) {
                    player.sendSystemMessage(Component.literal("You have not learned this technique."), true);
                    return;
                }

                // Assigning overwrites whatever id the slot held before; the same technique may
                // also sit in other slots.
                data.setSlotAssignment(payload.slot(), payload.techniqueId());
                player.sendSystemMessage(
                        Component.literal("Assigned " + technique.get().displayName() + " to slot " + (payload.slot() + 1) + "."),
                        true
                );
            } else {
                // A cleared slot is stored as an empty string; a null id from the buffer would
                // also take this branch.
                data.setSlotAssignment(payload.slot(), "");
                player.sendSystemMessage(Component.literal("Cleared technique slot " + (payload.slot() + 1) + "."), true);
            }

            // The sync is reached only after an assign or a clear, so rejected requests leave the
            // client's view as it was.
            PacketDistributor.sendToPlayer(player, QiSyncPayload.from(player, data));
        });
    }
}
