// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The server side of a player's connection; packets go to the connection, chat is printed. */
public class ServerGamePacketListenerImpl {
    /** Runs a custom payload sent to a player on the client side; set by whoever runs the client (NeoForge's network). */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientPayloadHandler = (p, payload) -> {
    };
    /** Runs the other packets sent to a player on the client side; set by whoever runs the client (the start). */
    public static BiConsumer<ServerPlayer, Packet<?>> clientPacketHandler = (p, packet) -> {
    };

    public ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final CommonListenerCookie cookie;
    private int aboveGroundTickCount;
    private int aboveGroundVehicleTickCount;
    private boolean clientLoaded;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.cookie = cookie;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) {
            System.out.println((chat.overlay() ? "[overlay to " : "[to ") + player.getGameProfile().name() + "] "
                    + chat.content().getString());
        } else if (packet instanceof ClientboundCustomPayloadPacket custom) {
            clientPayloadHandler.accept(player, custom.payload());
        } else {
            clientPacketHandler.accept(player, packet);
        }
        connection.send(packet);
    }

    /** Sends a mod payload to this player's client side. */
    public void send(CustomPacketPayload payload) {
        send(new ClientboundCustomPayloadPacket(payload));
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public int latency() {
        return cookie == null ? 0 : cookie.latency();
    }

    /** Every channel is open: client and server run in one process. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return true;
    }

    public boolean hasChannel(Identifier id) {
        return true;
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public Set<String> enabledFeatures() {
        return Set.of("minecraft:vanilla");
    }

    public void resetFlyingTicks() {
        aboveGroundTickCount = 0;
        aboveGroundVehicleTickCount = 0;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }

    public void tick() {
        if (!player.onGround() && !player.mayFly()) aboveGroundTickCount++;
        else aboveGroundTickCount = 0;
    }

    /** A move the client asks for: taken as it is when within the allowed distance (100 blocks squared per tick). */
    public void handlePlayerPositionChange(double x, double y, double z, float yRot, float xRot) {
        double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
        float allowance = 100.0F;
        // A move beyond the allowance is dropped silently, unlike Minecraft, which sends the
        // player back to its old position.
        if (dx * dx + dy * dy + dz * dz - player.getDeltaMovement().lengthSqr() > allowance) return;
        player.snapTo(x, y, z, yRot, xRot);
    }

    public void handlePlayerAbilities(ServerboundPlayerAbilitiesPacket packet) {
        player.getAbilities().flying = packet.isFlying() && player.mayFly();
    }

    /** A swing the client sends (a left click): the player swings that hand with its item's attack animation. */
    public void handleAnimate(ServerboundSwingPacket packet) {
        InteractionHand hand = packet.getHand();
        player.swing(hand, player.getItemInHand(hand).getAttackAnimation(), false);
    }

    /** The client closed its menu's screen: the open menu is removed (a trade ends) and the inventory menu is open again. */
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.closeContainer();
    }

    /** The client clicked a slot of its menu: the player's open menu, when it is that one, runs the click. */
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) {
            player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        }
    }

    /** The client pressed a button of its menu: the player's open menu, when it is that one, runs it and, if it acted, broadcasts. */
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId()
                && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
            player.containerMenu.broadcastChanges();
        }
    }

    /** The client attacked an entity: the player attacks that entity of its level. */
    public void handleAttack(ServerboundAttackPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        if (target != null) {
            player.attack(target);
        }
    }

    /** The client started hitting a block: a left click on it, which the player's game mode handles. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        // The packet's own action is ignored and always taken as START, unlike Minecraft, which
        // also handles stop, abort, dropping and swapping hands.
        player.gameMode.handleBlockBreakAction(packet.pos(), PlayerInteractEvent.LeftClickBlock.Action.START, packet.direction());
    }

    /** The client picked an offer of its trade menu: its payment goes from the inventory into the payment slots. */
    public void handleSelectTrade(ServerboundSelectTradePacket packet) {
        if (player.containerMenu instanceof MerchantMenu menu) {
            menu.setSelectionHint(packet.item());
            menu.tryMoveItems(packet.item());
        }
    }

    public void handleAcceptPlayerLoad(ServerboundPlayerLoadedPacket packet) {
        clientLoaded = true;
    }

    public void disconnect(net.minecraft.network.chat.Component reason) {
        connection.disconnect(reason);
    }
}
