package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Tang–Hua twin technique, which only Mount Hua disciples can be granted.
 */
public final class TangTwin {
    /**
     * This id is the book key for both the understood-state check and the grant.
     */
    public static final Identifier TECHNIQUE = Identifier.fromNamespaceAndPath("murimcraft", "tang_hua_sky");
    public static final Identifier MOUNT_HUA = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");

    private TangTwin() {
    }

    /** Grants the technique as understood to a Mount Hua disciple; other sects are refused, and a
     * disciple who already understands it is only told so. */
    public static boolean honour(ServerPlayer player) {
        // A player without a sect maps to null here, which never equals MOUNT_HUA, so they are
        // refused.
        if (!MOUNT_HUA.equals(MurimAttachments.get(player).sect().orElse(null))) {
            player.sendSystemMessage(Component.translatable("murimcraft.tang.twin.refused"), true);
            return false;
        }
        if (MurimAttachments.books(player).state(TECHNIQUE) == BookStudies.State.UNDERSTOOD) {
            player.sendSystemMessage(Component.translatable("murimcraft.tang.twin.again"), true);
            // Returns true for an already-understood disciple without rewriting their book state.
            return true;
        }
        // The technique is set straight to UNDERSTOOD, skipping any study progress, with 0 as the
        // stored value.
        MurimAttachments.updateBooks(player, books -> books.with(TECHNIQUE, BookStudies.State.UNDERSTOOD, 0));
        player.sendSystemMessage(Component.translatable("murimcraft.tang.twin.honoured"), true);
        return true;
    }
}
