package com.syrobex.murimcraft.config;

/**
 * Whether a technique may change blocks: both the admin game rule and the
 * server config have to allow it.
 */
public final class BlockDestructionPolicy {

    private BlockDestructionPolicy() {
    }

    /** A technique may act on the world only when the game rule and the config both allow it. */
    public static boolean allowed(final boolean gameRule, final boolean serverConfig) {
        // Either switch being false blocks block changes; neither can override the other.
        return gameRule && serverConfig;
    }
}
