package com.syrobex.murimcraft.stats;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Holds the player's health to a shrinking {@code maxHealth} ({@link #clamp}) and recognises a quiet
 * pool-loss fill ({@link #quiet}).
 */
public final class HealthClamp {

    private HealthClamp() {
    }

    /**
     * Keep {@code getHealth() <= getMaxHealth()}. After a {@code maxHealth} drop the health can be left
     * above the new max, so it is set back down here. Safe to call whenever health or maxHealth might
     * have moved.
     */
    public static void clamp(ServerPlayer player) {
        // Nothing to do while health is at or under the max, so the common case sends no packet.
        if (player.getHealth() <= player.getMaxHealth()) return;
        // Send the real max before the health is lowered, so the client never shows the old max.
        AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
        if (max != null && player.connection != null) {
            player.connection.send(new ClientboundUpdateAttributesPacket(player.getId(), List.of(max)));
        }
        // Reads max again after the packet; health is then exactly the max, never below it.
        player.setHealth(player.getMaxHealth());
    }

    /**
     * True for a quiet pool-loss fill: health started over the new max, the incoming value is lower
     * than the current health, but it lands at or above the max.
     */
    public static boolean quiet(float health, float max, float incoming) {
        // The 0.001 margins absorb float rounding, so a value a hair under the max still counts as
        // landing on it.
        return health > max + 0.001F && incoming < health && incoming >= max - 0.001F;
    }
}
