package com.syrobex.murimcraft.forge.convergence;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Fired when a forger asks a ready convergence to begin at an anvil. The listener that begins the
 * night claims it with {@link #begin()}.
 */
public final class ConvergenceBeginEvent extends Event {

    private final ServerPlayer forger;
    private final ServerLevel level;
    private final BlockPos anvil;
    private final ConvergenceState state;
    /**
     * Starts false and nothing unsets it, so once a listener claims the night, later listeners see
     * begun() true.
     */
    private boolean begun;

    public ConvergenceBeginEvent(final ServerPlayer forger, final ServerLevel level, final BlockPos anvil,
                                 final ConvergenceState state) {
        this.forger = forger;
        this.level = level;
        this.anvil = anvil;
        this.state = state;
    }

    public ServerPlayer forger() { return forger; }
    public ServerLevel level() { return level; }
    public BlockPos anvil() { return anvil; }
    public ConvergenceState state() { return state; }

    /** Mark the night begun. */
    public void begin() {
        // Calling this more than once has no further effect.
        this.begun = true;
    }

    public boolean begun() { return begun; }
}
