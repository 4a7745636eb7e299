package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.settings.AdminSettings;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server half of the {@code ui_settings} capture: the admin values are sent ahead of the reel, so
 * its admin page is filled from the first frame. A player who is not an admin gets none, as
 * anywhere else, and the page shows its waiting state.
 */
public final class SettingsCapture {
    private SettingsCapture() { }

    static final String ID = "ui_settings";

    public static void register() {
        FxTestCommand.stage(SettingsCapture::stage);
    }

    /**
     * The capture is claimed even for a non-admin, who is sent nothing, so the page shows its
     * waiting state.
     */
    private static boolean stage(ServerLevel level, ServerPlayer player, String id, int floor) {
        if (!id.equals(ID)) return false;
        // The snapshot is empty for a player who is not an admin, and then nothing is sent.
        var snapshot = AdminSettings.snapshotFor(player, AdminSettings.Outcome.OK, "");
        snapshot.ifPresent(s -> PacketDistributor.sendToPlayer(player, s));
        // The log records whether the admin values were sent.
        Murimcraft.LOGGER.info("MURIM_CAPTURE settings admin={}", snapshot.isPresent());
        return true;
    }
}
