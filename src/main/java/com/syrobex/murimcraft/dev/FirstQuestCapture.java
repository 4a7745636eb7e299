package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.hidden.HiddenSects;
import com.syrobex.murimcraft.onboarding.FirstQuest;
import com.syrobex.murimcraft.realm.quest.RealmQuests;
import com.syrobex.murimcraft.realm.quest.SeekQuests;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The first-session UI captures: the player's quest state is cleared, a guide is
 * placed, and either the path picker is opened or a pick is made for the HUD shot.
 */
final class FirstQuestCapture {
    private FirstQuestCapture() { }

    /** Camera z for these captures. */
    static final double CAMERA_Z = 13.5;

    /** Z at which the guide is placed. */
    private static final double GUIDE_Z = 7.5;

    static void arm(ServerLevel level, ServerPlayer player, String id, int floor) {
        // Any held seek quest is abandoned and the first-quest state forgotten, so each capture
        // starts from a new player.
        SeekQuests.held(player).ifPresent(q -> RealmQuests.abandon(player, q.id()));
        FirstQuest.forget(player);
        // The guide stands at block z 7, six blocks in front of the camera at 13.5.
        SectVillager guide = FirstQuest.placeHere(level, new BlockPos(0, floor, (int) Math.floor(GUIDE_Z)), 0f);
        // Without a guide neither the picker nor the pick can run.
        if (guide == null) return;
        if (id.equals("ui_first_path")) {
            // Two hidden sects are marked as heard before the picker opens.
            for (String heard : new String[]{"spear_master", "north_sea_ice_palace"})
                HiddenSects.update(player, st -> st.hear(Identifier.fromNamespaceAndPath("murimcraft", heard)));
            // Only the opening of the picker is timed, after the sects are heard.
            long t0 = System.nanoTime();
            FirstQuest.openFor(player, guide);
            Murimcraft.LOGGER.info("MURIM_FIRST_PATHS opened in {} ms", (System.nanoTime() - t0) / 1_000_000);
        }
        if (id.equals("ui_first_quest_hud")) FirstQuest.pickFor(player, guide, "tang");
    }
}
