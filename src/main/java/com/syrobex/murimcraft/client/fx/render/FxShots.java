package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.entity.QiProjectile;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** The client-side qi projectiles currently in the level. Read by the entity quad layer
 * ({@link FxRenderer#shots}), which draws every live shot at its own position. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxShots {
    /**
     * Filled and emptied from client join and leave events and read each frame on the render
     * thread.
     */
    static final List<QiProjectile> LIVE = new ArrayList<>();

    private FxShots() {
    }

    @SubscribeEvent
    static void join(EntityJoinLevelEvent event) {
        // Only client-side entities are tracked, so a server-side copy in an integrated server
        // never enters the list.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof QiProjectile p) LIVE.add(p);
    }

    @SubscribeEvent
    static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof QiProjectile p) LIVE.remove(p);
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout, since leave events may not arrive for every projectile when the level
        // is torn down.
        LIVE.clear();
    }

    /** The number of live shots. */
    public static int count() {
        return LIVE.size();
    }
}
