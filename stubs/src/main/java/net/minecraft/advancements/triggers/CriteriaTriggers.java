// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.advancements.triggers;

import net.minecraft.server.level.ServerPlayer;

public class CriteriaTriggers {
    public static final PlayerTrigger SLEPT_IN_BED = new PlayerTrigger();

    /** A trigger fired for a player; the stand-in has no advancements listening. */
    public static class PlayerTrigger {
        public void trigger(ServerPlayer player) {
        }
    }
}
