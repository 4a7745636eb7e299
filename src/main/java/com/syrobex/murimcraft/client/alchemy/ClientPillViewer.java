/*
 * Answers trait-visibility questions for the local client: a nature counts as known only while a
 * local player exists and its alchemy mastery has discovered that nature's identifier string, and
 * the shift check reads the client's live key state.
 */
package com.syrobex.murimcraft.client.alchemy;

import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.PillTraits;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

/** 客户端查看源：判断本地玩家是否已识得某药性，以及是否按住 Shift。 */
public final class ClientPillViewer implements PillTraits.Viewer {
    @Override
    public boolean knows(Identifier nature) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player (for example before joining a world), this returns false rather
        // than failing.
        return player != null && AlchemistAttachments.mastery(player).discovered(nature.toString());
    }

    @Override
    public boolean shift() {
        return Minecraft.getInstance().hasShiftDown();
    }
}
