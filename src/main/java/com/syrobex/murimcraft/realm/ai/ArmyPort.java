package com.syrobex.murimcraft.realm.ai;

import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Army access for the AI executor.
 */
public interface ArmyPort {
    /** The faction's armies. */
    List<Snapshot.ArmyView> armies(MinecraftServer server, String faction);

    /** True while a player-given order on this war may not be overruled by the AI,
     *  within the given grace period. */
    default boolean playerHeld(MinecraftServer server, String faction, String warId, int graceMinutes) {
        // By default no order counts as player-held, so the AI may overrule any order.
        return false;
    }

    /** Issue an order on an army; true if the order was accepted. */
    boolean order(MinecraftServer server, String faction, Intent.Order order);
}
