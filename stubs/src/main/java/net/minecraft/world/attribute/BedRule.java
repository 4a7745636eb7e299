// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.attribute;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** Whether one may sleep and set spawn here. */
public record BedRule(boolean sleepAllowed, boolean setSpawnAllowed, Component errorMessage) {
    public static final BedRule CAN_SLEEP_WHEN_DARK = new BedRule(true, true, null);
    public static final BedRule NO_SLEEP = new BedRule(false, false, Component.translatable("block.minecraft.bed.no_sleep"));

    /**
     * Ignores the level; Minecraft also checks for darkness.
     */
    public boolean canSleep(ServerLevel level) {
        return sleepAllowed;
    }

    public boolean canSetSpawn(ServerLevel level) {
        return setSpawnAllowed;
    }

    public Player.BedSleepingProblem asProblem() {
        return errorMessage == null ? Player.BedSleepingProblem.OTHER_PROBLEM : new Player.BedSleepingProblem(errorMessage);
    }
}
