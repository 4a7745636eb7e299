// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus. */
    public static final IEventBus EVENT_BUS = IEventBus.create();
}
