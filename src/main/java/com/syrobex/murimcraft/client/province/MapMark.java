package com.syrobex.murimcraft.client.province;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The one spot the player is currently being pointed at. A new mark replaces the old one, and the
 * mark clears itself once the player comes within {@link #REACHED} blocks of it.
 */
public final class MapMark {

    /** Blocks from the mark at which the journey is judged over. */
    static final int REACHED = 32;

    /** {@code name} is what the map calls the spot. */
    public record Mark(String name, int x, int z) {}

    private static @Nullable Mark mark;

    private MapMark() {}

    public static @Nullable Mark get() {
        return mark;
    }

    public static void set(@Nullable Mark m) {
        mark = m;
    }

    /** Clears the mark and tells the player once they are close enough to it. */
    static void tick(Minecraft mc) {
        // The mark is read once into a local, so a set() from another handler during this tick
        // cannot swap it between the check and the clear.
        Mark m = mark;
        if (m == null || mc.player == null) {
            return;
        }
        // Distance is measured in the horizontal plane only, from the centre of the marked block.
        // Height never delays the clear.
        if (Math.hypot(m.x() + 0.5 - mc.player.getX(), m.z() + 0.5 - mc.player.getZ()) > REACHED) {
            return;
        }
        // The mark is cleared before the message, so the message is sent only once per mark.
        mark = null;
        mc.player.sendSystemMessage(Component.translatable("murimcraft.province.map.reached", m.name()));
    }
}
