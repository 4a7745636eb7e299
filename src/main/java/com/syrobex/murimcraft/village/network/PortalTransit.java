/*
 * Moves a convoy entity and its riders to a position in a destination level, and returns the
 * entity that ends up there. Within one level it is a plain teleport. Across levels, the riders
 * are dismounted and the mount goes through TeleportTransition. Tags and the MurimCaravanHaul
 * string are copied onto the result, and any leftover original is emptied and discarded. Each
 * rider is then found again by UUID and remounted. A rider that did not arrive is sent through
 * cross itself.
 */
package com.syrobex.murimcraft.village.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * 호위대 엔티티의 차원 간 이동.
 * 공식 {@code teleport(TeleportTransition)} API로 넘기고, 태운 승객도 함께 옮겨 다시 태운다.
 */
public final class PortalTransit {

    private PortalTransit() {
    }

    /** 엔티티를 목적지로 옮긴다. 옮겨진 엔티티를 돌려주고, 실패하면 {@code null}. */
    public static Entity cross(Entity convoy, ServerLevel destination, Vec3 destinationPos) {
        // Null means nothing moved: a removed or null convoy, or a null level, is refused before
        // any rider is touched.
        if (convoy == null || convoy.isRemoved() || destination == null) return null;
        if (convoy.level() == destination) {
            // 같은 차원이면 그 자리에서 텔레포트하고 쿨다운만 건다.
            convoy.teleportTo(destinationPos.x, destinationPos.y, destinationPos.z);
            cooldown(convoy);
            return convoy;
        }

        // The list is copied first because stopRiding changes the convoy's own passenger list
        // while it is being walked.
        List<Entity> mounted = new ArrayList<>(convoy.getPassengers());
        for (Entity passenger : mounted) passenger.stopRiding();

        TeleportTransition transition = new TeleportTransition(destination, destinationPos,
                Vec3.ZERO, convoy.getYRot(), convoy.getXRot(),
                TeleportTransition.PLAY_PORTAL_SOUND);
        Entity lead = convoy.teleport(transition);
        if (lead == null) {
            // 이동이 실패했으면 방금 내린 승객을 다시 태운다.
            for (Entity passenger : mounted) {
                if (!passenger.isRemoved()) passenger.startRiding(convoy, true, true);
            }
            return null;
        }
        // This runs before the discard below, so the tags and haul data are still read from the
        // live original.
        keep(convoy, lead);

        if (lead != convoy && !convoy.isRemoved()) {
            clearCargo(convoy); // 새 엔티티가 만들어졌으므로 남은 옛 엔티티는 짐을 비우고 지운다
            convoy.discard();
        }
        if (destination.getEntity(lead.getUUID()) == null && !lead.isRemoved()) {
            destination.addFreshEntity(lead); // 목적지에 아직 없으면 직접 넣는다
        }
        cooldown(lead);

        MinecraftServer server = destination.getServer();
        for (Entity passenger : mounted) {
            Entity arrived = find(server, passenger.getUUID());
            if (arrived == null || arrived.level() != destination) {
                // 아직 목적지에 없는 승객은 따로 넘겨서 다시 태운다.
                if (!passenger.isRemoved()) {
                    Entity late = cross(passenger, destination, destinationPos);
                    if (late != null && !late.isPassenger()) late.startRiding(lead, true, true);
                }
                continue;
            }
            // A rider that arrived as a different object leaves its old self behind, and that copy
            // is emptied and removed like the convoy above.
            if (arrived != passenger && !passenger.isRemoved()) {
                clearCargo(passenger);
                passenger.discard();
            }
            if (!arrived.isPassenger()) arrived.startRiding(lead, true, true);
            cooldown(arrived);
        }
        return lead;
    }

    /**
     * Searches each server level in turn and returns the first entity with that UUID, or null if
     * none has it.
     */
    public static Entity find(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * An empty haul string counts as absent, so a value already on the target is never overwritten
     * with an empty one.
     */
    private static void keep(Entity from, Entity to) {
        if (from == null || to == null || from == to) return;
        for (String tag : from.entityTags()) to.addTag(tag);
        String haul = from.getPersistentData().getStringOr("MurimCaravanHaul", "");
        if (!haul.isEmpty()) to.getPersistentData().putString("MurimCaravanHaul", haul);
    }

    /**
     * Only a donkey's container is emptied, slot by slot; any other entity is left as it is.
     */
    public static void clearCargo(Entity entity) {
        if (entity instanceof Donkey donkey) {
            Container inventory = donkey.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                inventory.setItem(i, ItemStack.EMPTY);
            }
            inventory.setChanged();
        }
    }

    /**
     * Every entity this class moves gets 200 ticks of portal cooldown, set after its move.
     */
    private static void cooldown(Entity entity) {
        entity.setPortalCooldown(200);
    }
}
