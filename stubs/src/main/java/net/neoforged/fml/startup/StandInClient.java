// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml.startup;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client half of the single-player game, beside the server in the same process: at log-in the client's level
 * (with the server's registries) and local player, a client tick after each server tick, the HUD layers and menu
 * screens the mods registered, the menus the server opens for the player, the synced attachments it is sent, and the
 * swings it sends the server.
 */
public final class StandInClient {
    /** The server's player whose client this is, as it logged in. */
    private static ServerPlayer served;

    private StandInClient() {
    }

    /** Takes the mods' HUD layers and menu screens, and listens for what the server sends the client. */
    static void registered(RegisterGuiLayersEvent layers, RegisterMenuScreensEvent screens) {
        Minecraft.getInstance().gui.addLayers(layers.getLayers());
        MenuScreens.register(screens.getScreens());
        IPayloadHandler<SyncAttachmentsPayload> sync = (payload, context) -> receive(payload);
        NetworkRegistry.registerClientHandler(SyncAttachmentsPayload.TYPE, sync);
        ServerGamePacketListenerImpl.clientPacketHandler = StandInClient::receive;
        ClientPacketListener.serverPacketHandler = StandInClient::send;
    }

    /**
     * Makes the player this process's client: its level, with the server's registries, and its local player,
     * which has the player's id, profile and place; posts {@link ClientPlayerNetworkEvent.LoggingIn} and sends the
     * client what it holds of the player's synced attachments.
     */
    public static void logIn(ServerPlayer player) {
        served = player;
        ClientPacketDistributor.serverPlayer = StandInClient::served;
        NetworkRegistry.clientPlayer = StandInClient::served;
        Minecraft mc = Minecraft.getInstance();
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        mc.connection = new ClientPacketListener(connection, player.registryAccess(), FeatureFlagSet.of());
        mc.gameMode = new MultiPlayerGameMode();
        mc.gameMode.setLocalMode(player.gameMode());
        mc.level = new ClientLevel(player.level().dimension(), player.registryAccess());
        mc.player = new LocalPlayer(mc.level, player.getGameProfile(), mc.connection);
        mc.player.setId(player.getId());
        mc.player.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        mc.level.addFreshEntity(mc.player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.gameMode, mc.player, connection));
        AttachmentSync.syncOwn(player);
    }

    /** The client's player on the server now (after a respawn, the new player object holds the connection). */
    private static ServerPlayer served() {
        return served.connection != null ? served.connection.player : served;
    }

    /**
     * A client tick, after the server's: the local player stands where the server has it, the level keeps its time,
     * the keys' clicks are handled between the tick events.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && served != null) {
            ServerPlayer p = served();
            mc.player.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            mc.level.setGameTime(p.level().getGameTime());
            mc.level.setDayTime(p.level().getDayTime());
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.handleKeybinds();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** A synced attachment payload: applied to the client's own entity it names (the client sees no others). */
    private static void receive(SyncAttachmentsPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && payload.target().kind().equals("entity")) {
            Entity entity = mc.level.getEntity((int) payload.target().id());
            if (entity != null) {
                AttachmentSync.receive(entity, payload, mc.level.registryAccess());
            }
        }
    }

    /** A packet the client sends: the server's listener of the client's player handles its swing. */
    private static void send(Packet<?> packet) {
        if (served != null && packet instanceof ServerboundSwingPacket swing) {
            served().connection.handleAnimate(swing);
        }
    }

    /** A packet the server sent one of its players: the client's player takes the menus opened for it. */
    private static void receive(ServerPlayer player, Packet<?> packet) {
        if (served != null && player == served() && packet instanceof ClientboundOpenScreenPacket open) {
            Minecraft mc = Minecraft.getInstance();
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()),
                    mc.level.registryAccess());
            MenuScreens.create(open.menuType(), mc, open.containerId(), open.title(), data);
        }
    }
}
