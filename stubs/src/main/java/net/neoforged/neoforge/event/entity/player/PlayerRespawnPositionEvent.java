// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private final boolean fromEndFight;
    private TeleportTransition teleportTransition;
    private boolean copyOriginalSpawnPosition;

    public PlayerRespawnPositionEvent(ServerPlayer player, TeleportTransition teleportTransition, boolean fromEndFight) {
        super(player);
        this.teleportTransition = teleportTransition;
        this.fromEndFight = fromEndFight;
    }

    public TeleportTransition getTeleportTransition() {
        return teleportTransition;
    }

    public void setTeleportTransition(TeleportTransition teleportTransition) {
        this.teleportTransition = teleportTransition;
    }

    public boolean isFromEndFight() {
        return fromEndFight;
    }

    public boolean copyOriginalSpawnPosition() {
        return copyOriginalSpawnPosition;
    }

    public void setCopyOriginalSpawnPosition(boolean copyOriginalSpawnPosition) {
        this.copyOriginalSpawnPosition = copyOriginalSpawnPosition;
    }
}
