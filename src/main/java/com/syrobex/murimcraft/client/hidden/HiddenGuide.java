package com.syrobex.murimcraft.client.hidden;

import com.syrobex.murimcraft.hidden.HiddenSects;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Client-side check whether a sect stays hidden: a hidden sect is kept from view until the
 * local player has heard of it.
 */
public final class HiddenGuide {

    private HiddenGuide() {}

    /** Whether the sect is hidden and the local player has not heard of it yet. */
    public static boolean hides(Identifier sect) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player there is nothing to check against, so nothing is hidden.
        if (minecraft.level == null || minecraft.player == null) {
            return false;
        }
        return HiddenSects.hidden(minecraft.level.registryAccess(), sect)
            && !HiddenSects.state(minecraft.player).heard(sect);
    }
}
