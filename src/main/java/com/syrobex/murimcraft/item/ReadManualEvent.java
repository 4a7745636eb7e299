package com.syrobex.murimcraft.item;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/**
 * Fired when a player reads a martial manual. A listener claims the read with
 * {@link #handle(boolean)}.
 */
public final class ReadManualEvent extends Event {

    private final ServerPlayer player;
    private final ItemStack stack;
    private final Identifier manual;
    private boolean handled;
    /**
     * Both flags start false, so an event nobody handles is neither claimed nor marked for
     * consumption.
     */
    private boolean consume;

    public ReadManualEvent(final ServerPlayer player, final ItemStack stack, final Identifier manual) {
        this.player = player;
        this.stack = stack;
        this.manual = manual;
    }

    public ServerPlayer player() { return player; }
    public ItemStack stack() { return stack; }
    public Identifier manual() { return manual; }

    /** Claim this read; the manual is marked for consumption if any handler asks for it. */
    public void handle(final boolean consume) {
        this.handled = true;
        // Consumption is ORed in, so once any handler asks for it, a later handle(false) does not
        // clear it.
        this.consume |= consume;
    }

    public boolean handled() { return handled; }
    public boolean consume() { return consume; }
}
