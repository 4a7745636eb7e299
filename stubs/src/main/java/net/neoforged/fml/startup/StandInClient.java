// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml.startup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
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
 * screens the mods registered, the menus (and trade offers) the server opens for the player, the synced attachments
 * it is sent, the server's entities it tracks, and the packets it sends the server.
 */
public final class StandInClient {
    /** The server's player whose client this is, as it logged in. */
    private static ServerPlayer served;
    /** The client's copies of the server's entities it tracks, by id. */
    private static final Map<Integer, Entity> tracked = new HashMap<>();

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
        // The client's level data is the server level's (its respawn point; the stand-in's world is not hardcore).
        mc.level = new ClientLevel(player.level().dimension(), player.registryAccess(), player.level()::getRespawnData);
        tracked.clear();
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
     * A client tick, after the server's: the local player is as the server has it (place, inventory and held slot,
     * open menu, health, effects, abilities, attributes), the level keeps its time and the entities the server tracks
     * for the player, and the payloads the server sent since the last tick are handled; between the tick events the
     * client picks what the player looks at, the open screen ticks and the keys' clicks are handled.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && served != null) {
            ServerPlayer p = served();
            mirror(p, mc.player);
            mc.level.setGameTime(p.level().getGameTime());
            mc.level.setDayTime(p.level().getDayTime());
            track(p, mc.level);
        }
        NetworkRegistry.deliverSent();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.player != null) {
            pick(mc);
        }
        if (mc.screen != null) {
            mc.screen.tick();
        }
        mc.handleKeybinds();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The local player takes the server player's place, inventory and held slot, the stacks and data slots of its
     * open menu (the same menu: its id and slot count), health, effects, abilities and attributes.
     */
    private static void mirror(ServerPlayer from, LocalPlayer to) {
        to.snapTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
        Inventory items = from.getInventory();
        for (int slot = 0; slot < items.getContainerSize(); slot++) {
            if (!ItemStack.matches(items.getItem(slot), to.getInventory().getItem(slot))) {
                to.getInventory().setItem(slot, items.getItem(slot).copy());
            }
        }
        to.getInventory().setSelectedSlot(items.getSelectedSlot());
        AbstractContainerMenu menu = from.containerMenu;
        if (to.containerMenu.containerId == menu.containerId && to.containerMenu.slots.size() == menu.slots.size()) {
            for (int slot = 0; slot < menu.slots.size(); slot++) {
                if (!ItemStack.matches(menu.getSlot(slot).getItem(), to.containerMenu.getSlot(slot).getItem())) {
                    to.containerMenu.getSlot(slot).set(menu.getSlot(slot).getItem().copy());
                }
            }
            for (int id = 0; id < menu.dataSlots().size(); id++) {
                to.containerMenu.dataSlots().get(id).set(menu.dataSlots().get(id).get());
            }
        }
        to.setHealth(from.getHealth());
        for (MobEffectInstance effect : from.getActiveEffects()) {
            to.setEffectNoUpdate(new MobEffectInstance(effect));
        }
        for (MobEffectInstance effect : List.copyOf(to.getActiveEffects())) {
            if (!from.hasEffect(effect.getEffect())) {
                to.removeEffectNoUpdate(effect.getEffect());
            }
        }
        Abilities abilities = from.getAbilities();
        to.getAbilities().invulnerable = abilities.invulnerable;
        to.getAbilities().flying = abilities.flying;
        to.getAbilities().mayfly = abilities.mayfly;
        to.getAbilities().instabuild = abilities.instabuild;
        to.getAbilities().mayBuild = abilities.mayBuild;
        to.getAbilities().setFlyingSpeed(abilities.getFlyingSpeed());
        to.getAbilities().setWalkingSpeed(abilities.getWalkingSpeed());
        for (AttributeInstance attribute : from.getAttributes().getAttributesToSync()) {
            to.getAttributes().getInstance(attribute.getAttribute()).replaceFrom(attribute);
        }
    }

    /**
     * The client level holds a copy of each entity of the player's level within its type's tracking range (at most
     * the view distance) of the player, made as it comes in range, with the synced attachments the player may see,
     * moved as the server moves it, and removed as it goes (other players are not copied).
     */
    private static void track(ServerPlayer player, ClientLevel level) {
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : player.level().getAllEntities()) {
            double range = Math.min(entity.getType().clientTrackingRange(), player.requestedViewDistance()) * 16.0;
            double dx = entity.getX() - player.getX();
            double dz = entity.getZ() - player.getZ();
            if (entity instanceof Player || dx * dx + dz * dz > range * range) {
                continue;
            }
            seen.add(entity.getId());
            Entity copy = tracked.get(entity.getId());
            if (copy == null) {
                copy = entity.getType().create(level, EntitySpawnReason.LOAD);
                if (copy == null) {
                    continue;
                }
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                level.addFreshEntity(copy);
                tracked.put(entity.getId(), copy);
                AttachmentSync.syncInitialEntityAttachments(entity, player, player.connection::send);
            } else {
                copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            }
        }
        tracked.values().removeIf(copy -> {
            if (seen.contains(copy.getId())) {
                return false;
            }
            copy.setRemoved(Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    /**
     * What the player looks at: the nearest entity its view ray meets within its entity reach, before any block the
     * ray meets within its block reach; else that block, or a miss.
     */
    private static void pick(Minecraft mc) {
        Entity camera = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        double blockReach = mc.player.blockInteractionRange();
        double entityReach = mc.player.entityInteractionRange();
        HitResult block = camera.pick(Math.max(blockReach, entityReach), 1.0F, false);
        Vec3 eye = camera.getEyePosition(1.0F);
        double reach = Math.min(entityReach, block.getLocation().distanceTo(eye));
        Vec3 view = camera.getViewVector(1.0F).scale(reach);
        AABB box = camera.getBoundingBox().expandTowards(view).inflate(1.0);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, eye.add(view), box,
                e -> !e.isSpectator() && e.isPickable(), reach * reach);
        if (entity != null) {
            mc.hitResult = entity;
            mc.crosshairPickEntity = entity.getEntity();
        } else {
            mc.hitResult = block.getLocation().distanceTo(eye) <= blockReach ? block
                    : BlockHitResult.miss(block.getLocation(), Direction.getNearest(view),
                            BlockPos.containing(block.getLocation()));
            mc.crosshairPickEntity = null;
        }
    }

    /** A synced attachment payload: applied to the client's entity it names (its own player or a tracked copy). */
    private static void receive(SyncAttachmentsPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && payload.target().kind().equals("entity")) {
            Entity entity = mc.level.getEntity((int) payload.target().id());
            if (entity != null) {
                AttachmentSync.receive(entity, payload, mc.level.registryAccess());
            }
        }
    }

    /**
     * A packet the client sends: the server's listener of the client's player handles its swing, its abilities, its
     * menu's closing, its choice of a trade, its clicks on the menu's slots and buttons, its attacks and block hits.
     */
    private static void send(Packet<?> packet) {
        if (served == null) {
            return;
        }
        ServerGamePacketListenerImpl listener = served().connection;
        if (packet instanceof ServerboundSwingPacket swing) {
            listener.handleAnimate(swing);
        } else if (packet instanceof ServerboundPlayerAbilitiesPacket abilities) {
            listener.handlePlayerAbilities(abilities);
        } else if (packet instanceof ServerboundContainerClosePacket close) {
            listener.handleContainerClose(close);
        } else if (packet instanceof ServerboundSelectTradePacket trade) {
            listener.handleSelectTrade(trade);
        } else if (packet instanceof ServerboundContainerClickPacket click) {
            listener.handleContainerClick(click);
        } else if (packet instanceof ServerboundContainerButtonClickPacket button) {
            listener.handleContainerButtonClick(button);
        } else if (packet instanceof ServerboundAttackPacket attack) {
            listener.handleAttack(attack);
        } else if (packet instanceof ServerboundPlayerActionPacket action) {
            listener.handlePlayerAction(action);
        }
    }

    /** A packet the server sent one of its players: the client's player takes the menus opened for it and their offers. */
    private static void receive(ServerPlayer player, Packet<?> packet) {
        if (served == null || player != served()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (packet instanceof ClientboundOpenScreenPacket open) {
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()),
                    mc.level.registryAccess());
            MenuScreens.create(open.menuType(), mc, open.containerId(), open.title(), data);
        } else if (packet instanceof ClientboundMerchantOffersPacket offers
                && mc.player.containerMenu instanceof MerchantMenu menu && menu.containerId == offers.containerId()) {
            menu.setOffers(offers.offers());
        }
    }
}
