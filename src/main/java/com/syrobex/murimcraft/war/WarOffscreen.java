package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.offscreen.OffscreenSystem;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * War's hooks into the shared offscreen system:
 * <ul>
 *   <li>{@link #foldAll}: folds every campaign.</li>
 *   <li>{@link #onUnloaded}: tells the campaign a body left the loaded world.</li>
 *   <li>{@link #orphan}: whether an entity belongs to no campaign, courier,
 *       war horse or spy any more.</li>
 *   <li>{@link #catchUp}: advances campaigns by the missed minutes.</li>
 * </ul>
 */
final class WarOffscreen implements OffscreenSystem {

    @Override public String id() { return "war"; }

    @Override public void foldAll(MinecraftServer server) { WarCampaign.foldAll(server); }

    @Override public void onUnloaded(MinecraftServer server, Entity entity) {
        WarCampaign.onBodyLeft(server, entity);
    }

    @Override public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
        // The entity is an orphan as soon as any one check claims it; the checks stop at the first
        // that returns true.
        return WarCampaign.orphan(server, entity)
                || WarCourier.stray(entity)
                || WarKit.strayHorse(entity)
                || WarCampaign.straySpy(entity);
    }

    /**
     * The minute count is passed through unchanged; any clamping belongs to the campaign.
     */
    @Override public void catchUp(MinecraftServer server, int minutes) {
        WarCampaign.catchUp(server, minutes);
    }
}
