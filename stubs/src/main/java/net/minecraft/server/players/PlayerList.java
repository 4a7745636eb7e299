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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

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

    /** Logs a player out: posts the logout event and takes it out of its level (the player counts as removed). */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        // Nothing is saved on logout here, unlike the game, which writes the player's data before
        // removing it.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.level().removeEntity(player);
        player.disconnect();
    }

    /**
     * Brings a player back as a new player object for the same profile: it takes the old one's connection and data
     * (restoreFrom, which posts Clone), stands where PlayerRespawnPositionEvent leaves the respawn point, joins that
     * level, and PlayerRespawnEvent is posted.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        player.remove(keepAllPlayerData ? Entity.RemovalReason.CHANGED_DIMENSION : Entity.RemovalReason.KILLED);
        player.level().removeEntity(player);
        TeleportTransition spawn = respawnPoint(player);
        PlayerRespawnPositionEvent where = new PlayerRespawnPositionEvent(player, spawn, keepAllPlayerData);
        where.setCopyOriginalSpawnPosition(!spawn.missingRespawnBlock());
        NeoForge.EVENT_BUS.post(where);
        TeleportTransition to = where.getTeleportTransition();
        ServerPlayer fresh = new ServerPlayer(server, to.newLevel(), player.getGameProfile(), player.clientInformation());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.setId(player.getId());
        fresh.restoreFrom(player, keepAllPlayerData);
        if (where.copyOriginalSpawnPosition()) fresh.setRespawnPosition(player.getRespawnConfig(), false);
        fresh.snapTo(to.position(), to.yRot(), to.xRot());
        to.newLevel().addFreshEntity(fresh);
        players.add(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    /** The player's respawn point when it has one in a known level, else the level's default one. */
    private TeleportTransition respawnPoint(ServerPlayer player) {
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        ServerLevel level = config == null ? null : server.getLevel(config.respawnData().dimension());
        if (level == null) return TeleportTransition.createDefault(player, TeleportTransition.DO_NOTHING);
        LevelData.RespawnData at = config.respawnData();
        return new TeleportTransition(level, Vec3.atBottomCenterOf(at.pos()), Vec3.ZERO, at.yaw(), at.pitch(),
                TeleportTransition.DO_NOTHING);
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

    /**
     * The address is ignored and every logged-in player is returned, unlike the game, which keeps
     * only players connected from that address.
     */
    public List<ServerPlayer> getPlayersWithAddress(String address) {
        return new ArrayList<>(players);
    }

    /**
     * The bypassesPlayerLimit flag is ignored and ops live only in memory, unlike the game, which
     * keeps both values in its saved operator list.
     */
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

    /**
     * Only the stored number changes here; the game also sends the new distance to players and its
     * levels.
     */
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

    /**
     * Empty in this stub; the game sends the player its permission level and refreshes its
     * commands.
     */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }
}
