package com.syrobex.murimcraft.offscreen;

import com.syrobex.murimcraft.war.WarClock;
import com.syrobex.murimcraft.war.WarTicker;

import net.minecraft.server.MinecraftServer;

/**
 * The clock an offscreen system reads: the in-game minute, and the clock mode of this server.
 */
public final class OffscreenClock {
    private OffscreenClock() {}

    /** The in-game minute index. */
    public static long minute(MinecraftServer server) {
        // Delegates to the war ticker so offscreen systems and wars share one minute count.
        return WarTicker.minuteIndex(server);
    }

    public static WarClock.Mode mode(MinecraftServer server) {
        // The mode depends on whether the server is dedicated, so integrated and dedicated servers
        // may run different clocks.
        return WarClock.mode(WarTicker.dedicated(server));
    }
}
