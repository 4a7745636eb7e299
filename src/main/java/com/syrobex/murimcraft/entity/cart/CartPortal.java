/*
 * Brings the carts a traveller pulls, and the other pullers of those carts, into the level the
 * traveller enters. When a living entity changes dimension, depart stores the cart and team ids
 * under the traveller's id. When that traveller joins a server level, arrive takes the record out
 * and sends each entity it can find across, to a spot three blocks behind the traveller, or to the
 * traveller's own spot if that chunk is not loaded. follow does the same for one cart whose lead
 * is already in another level.
 */
package com.syrobex.murimcraft.entity.cart;

import com.syrobex.murimcraft.village.network.PortalTransit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Carries the carts a traveller pulls, and the rest of their team, across a dimension change,
 * finding them again by their ids.
 */
public final class CartPortal {
    private record Pending(ResourceKey<Level> from, List<UUID> carts, List<UUID> team) {}
    /**
     * Keyed by traveller UUID; a later departure replaces an earlier record, and arrive removes
     * the record before any check, so each record is used at most once.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private CartPortal() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CartPortal::onTravel);
        NeoForge.EVENT_BUS.addListener(CartPortal::onJoin);
        // Dropping the record on logout means the join on a later login finds nothing to bring.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent event) -> PENDING.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PENDING.clear());
    }

    private static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof LivingEntity living) {
            depart(living);
        }
    }

    /** Remembers the carts and team mates to bring along once the traveller arrives. */
    public static void depart(LivingEntity living) {
        if (!(living.level() instanceof ServerLevel from)) return;
        // Entities tagged as caravan members or mounts leave no record.
        if (living.entityTags().contains("murimcraft.caravan_member")
                || living.entityTags().contains("murimcraft.caravan_mount")) return;
        List<CartEntity> carts = CartHitch.pullingAll(living);
        if (carts.isEmpty()) return;
        List<UUID> ids = new ArrayList<>();
        List<UUID> team = new ArrayList<>();
        for (CartEntity cart : carts) {
            // A cart with this persistent key is skipped, and its pullers are not added for it.
            if (cart.getPersistentData().contains("MurimCaravanHaul")) continue;
            ids.add(cart.getUUID());
            for (Entity puller : cart.pullers()) {
                // A puller that draws several of these carts is added once per cart, so team ids
                // can repeat.
                if (puller != living) team.add(puller.getUUID());
            }
        }
        // If every cart was skipped, no record is stored.
        if (!ids.isEmpty()) PENDING.put(living.getUUID(), new Pending(from.dimension(), ids, team));
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel dest) arrive(event.getEntity(), dest);
    }

    public static void arrive(Entity traveller, ServerLevel dest) {
        Pending pending = PENDING.remove(traveller.getUUID());
        // A join in the same dimension the record was made in uses up the record without moving
        // anything.
        if (pending == null || dest.dimension().equals(pending.from())) return;
        Vec3 at = behind(traveller);
        BlockPos spot = BlockPos.containing(at);
        // getChunkNow gives null for a chunk that is not loaded; the shift by 4 turns block
        // coordinates into chunk coordinates.
        if (dest.getChunkSource().getChunkNow(spot.getX() >> 4, spot.getZ() >> 4) == null) {
            at = traveller.position();
        }
        // If the fallback chunk is not loaded either, nothing crosses, and the record is already
        // gone.
        if (dest.getChunkSource().getChunkNow(BlockPos.containing(at).getX() >> 4, BlockPos.containing(at).getZ() >> 4) == null) {
            return;
        }
        MinecraftServer server = dest.getServer();
        // Team mates cross before the carts. The level check skips anyone already in dest, so a
        // repeated id moves its entity only once.
        for (UUID id : pending.team()) {
            Entity mate = PortalTransit.find(server, id);
            if (mate != null && mate.level() != dest) PortalTransit.cross(mate, dest, at);
        }
        for (UUID id : pending.carts()) {
            Entity cart = PortalTransit.find(server, id);
            if (cart != null && cart.level() != dest) PortalTransit.cross(cart, dest, at);
        }
    }

    /** Brings a cart and its other pullers to the level its lead is in. */
    static void follow(CartEntity cart, Entity lead) {
        if (!(lead.level() instanceof ServerLevel dest) || cart.level() == dest) return;
        if (cart.getPersistentData().contains("MurimCaravanHaul")) return;
        Vec3 at = behind(lead);
        if (dest.getChunkSource().getChunkNow(BlockPos.containing(at).getX() >> 4, BlockPos.containing(at).getZ() >> 4) == null) {
            at = lead.position();
        }
        if (dest.getChunkSource().getChunkNow(BlockPos.containing(at).getX() >> 4, BlockPos.containing(at).getZ() >> 4) == null) {
            return;
        }
        for (Entity puller : cart.pullers()) {
            if (puller != lead && puller.level() != dest) PortalTransit.cross(puller, dest, at);
        }
        // The cart crosses last, after its pullers.
        PortalTransit.cross(cart, dest, at);
    }

    /** Three blocks behind the entity, by its yaw. */
    private static Vec3 behind(Entity entity) {
        // Example: at yaw 0, sin is 0 and -cos is -1, so the point is 3 blocks toward negative z.
        float yaw = entity.getYRot() * (float) (Math.PI / 180.0);
        return entity.position().add(Mth.sin(yaw) * 3.0, 0.0, -Mth.cos(yaw) * 3.0);
    }
}
