// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar shown to some players. */
public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this(UUID.randomUUID(), name, color, overlay);
    }

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    /**
     * Only records the player, while the game's class also sends the bar to that player when
     * visible.
     */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public void removeAllPlayers() {
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
