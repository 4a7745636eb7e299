// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec2;

/** A player on the server: its connection, game mode, respawn point, stats and advancements; what it is told is printed. */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private final Map<Stats.Stat<?>, Integer> stats = new HashMap<>();
    private RespawnConfig respawnConfig;
    private Input lastClientInput = Input.EMPTY;
    private boolean disconnected;
    private boolean changingDimension;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    // ---- messages ----

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Sent to the client as a chat packet (which prints it); printed directly without a connection. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, overlay));
        } else {
            System.out.println((overlay ? "[overlay to " : "[to ") + getGameProfile().name() + "] " + message.getString());
        }
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions(),
                getGameProfile().name(), getDisplayName(), server, this);
    }

    public PermissionSet permissions() {
        return server.getPlayerList().getPermissions(getGameProfile().id());
    }

    // ---- menus ----

    /** Closing the open menu on the server removes it (a trade hands its payment back), and the inventory menu is open again. */
    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        return openMenu(provider, buf -> {
        });
    }

    /** Opens the menu and tells the client, with the extra data its menu factory reads. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider,
            java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isEmpty() || connection == null) {
            return id;
        }
        net.minecraft.world.inventory.MenuType<?> type;
        try {
            type = containerMenu.getType();
        } catch (UnsupportedOperationException e) {
            return id; // a menu made without a type has no screen on the client
        }
        var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess());
        extraData.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(id.getAsInt(), type,
                provider.getDisplayName(), data));
        return id;
    }

    // ---- game mode ----

    public GameType gameMode() {
        return gameMode == null ? GameType.SURVIVAL : gameMode.getGameModeForPlayer();
    }

    /**
     * Unlike the real method, no game-event packet tells the client about the new mode. Here only
     * the stored mode and the abilities change.
     */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        getAbilities().mayBuild = !mode.isBlockPlacingRestricted();
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    // ---- respawn, dimension, teleport ----

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    /**
     * The sendMessage flag is ignored here, so this only stores the config. The real method also
     * tells the player that their respawn point was set when the flag asks for it.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }

    /** Takes over from this player's old body: its attachments (after a death only those kept on death), then Clone. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        copyAttachmentsFrom(old, !keepEverything);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }

    /**
     * The relatives and resetCamera arguments are ignored, and the result is always true. The real
     * method treats the listed coordinates as offsets from the current position.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean resetCamera) {
        if (level != level()) {
            changingDimension = true;
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
            changingDimension = false;
        }
        snapTo(x, y, z, yRot, xRot);
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot, true);
    }

    public boolean isChangingDimension() {
        return changingDimension;
    }

    public void hasChangedDimension() {
    }

    public boolean broadcastToPlayer(ServerPlayer viewer) {
        return !isSpectator() || viewer.isSpectator();
    }

    // ---- client side state ----

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    public int requestedViewDistance() {
        return clientInformation == null ? 8 : clientInformation.viewDistance();
    }

    public ChunkTrackingView getChunkTrackingView() {
        return ChunkTrackingView.of(getBlockX() >> 4, getBlockZ() >> 4, Math.max(requestedViewDistance(), 2));
    }

    /**
     * The body is empty here. The real method sends every player this player's updated tab list
     * entry.
     */
    public void refreshTabListName() {
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /**
     * This only marks the player as disconnected. The real method also ejects passengers and wakes
     * a sleeping player.
     */
    public void disconnect() {
        disconnected = true;
    }

    // ---- items, stats, advancements ----

    public void awardStat(Stats.Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stats.Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public void awardStat(net.minecraft.resources.Identifier custom) {
        awardStat(Stats.CUSTOM.get(custom), 1);
    }

    public void resetStat(Stats.Stat<?> stat) {
        stats.remove(stat);
    }

    public int getStat(Stats.Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** Where a player comes back to life, and whether it was set by force (not by a bed). */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
