// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players logged in, and the operators with their permission levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, LevelBasedPermissionSet> ops = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Logs a player in: gives it a connection, puts it in its level and posts the login event. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        if (!player.level().players().contains(player)) player.level().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: posts the logout event and takes it out of its level. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.level().removeEntity(player);
        player.disconnect();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().name()).toArray(String[]::new);
    }

    public List<ServerPlayer> getPlayersWithAddress(String address) {
        return new ArrayList<>(players);
    }

    public void op(NameAndId player, Optional<LevelBasedPermissionSet> level, Optional<Boolean> bypassesPlayerLimit) {
        ops.put(player.id(), level.orElse(LevelBasedPermissionSet.OWNER));
    }

    public void op(NameAndId player) {
        op(player, Optional.empty(), Optional.empty());
    }

    public void deop(NameAndId player) {
        ops.remove(player.id());
    }

    public boolean isOp(NameAndId player) {
        return ops.containsKey(player.id());
    }

    public PermissionSet getPermissions(UUID id) {
        return ops.getOrDefault(id, LevelBasedPermissionSet.ALL);
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int distance) {
        this.viewDistance = distance;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : players) if (p.connection != null) p.connection.send(packet);
    }

    public void sendPlayerPermissionLevel(ServerPlayer player) {
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}
