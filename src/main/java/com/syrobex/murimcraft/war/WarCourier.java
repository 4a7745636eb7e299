package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * The war courier: when an order reaches a unit, an invulnerable sect villager is spawned
 * near the unit and sent toward it, and nearby members of the unit's sect are told the order.
 * Couriers are discarded once their lifetime has run out.
 */
public final class WarCourier {
    private WarCourier() {}

    /**
     * Persistent tag that marks couriers, so a courier reloaded after LIVE has been cleared is
     * caught by stray.
     */
    public static final String TAG = "MurimWarCourier";
    /** Ticks a courier lives before it is discarded. */
    static final int LIFETIME = 200;

    /** courier UUID -> overworld game time at which the courier is discarded. */
    private static final Map<UUID, Long> LIVE = new HashMap<>();

    /** Spawns a courier for this order and tells nearby sect members what it carries. */
    static void arrive(MinecraftServer server, WarLedger ledger, WarCampaign.Unit unit,
                       WarOrders.Pending order) {
        var level = server.overworld();
        // Target: the leader unit's first spawned entity, otherwise this unit's own.
        Entity guide = null;
        // Couriers steer toward the leader unit when one has spawned entities, so a unit falls in
        // behind its leader.
        var lead = WarSim.leaderOf(ledger.campaign().units(), unit);
        if (lead != null && !lead.spawned.isEmpty()) {
            guide = level.getEntity(lead.spawned.getFirst());
        }
        if (guide == null && !unit.spawned.isEmpty()) {
            guide = level.getEntity(unit.spawned.getFirst());
        }
        // When no spawned entity can be found, neither a courier nor a message is produced.
        if (guide == null) return;

        // Spawn 12 blocks back along the unit's heading on loaded ground; fall back to the guide's column.
        int[] h = WarSim.heading(unit);
        // A zero heading is treated as 0,1, so a unit with no heading puts its courier 12 blocks
        // north of the guide. A heading of 1,0 gives bx = guide x minus 12.
        int bx = guide.getBlockX() - (h[0] == 0 && h[1] == 0 ? 0 : h[0]) * 12;
        int bz = guide.getBlockZ() - (h[0] == 0 && h[1] == 0 ? 1 : h[1]) * 12;
        // getChunkNow does not load chunks, so the courier never forces a chunk to generate.
        var chunkNow = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunkNow == null) {
            bx = guide.getBlockX();
            bz = guide.getBlockZ();
            chunkNow = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
            if (chunkNow == null) return;
        }
        final var chunk = chunkNow;
        // Stands on the motion-blocking surface, clamped to at least one block above the chunk's
        // minimum height.
        int by = Math.max(chunk.getMinY() + 1,
                chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        bx & 15, bz & 15) + 1);

        var vt = MurimVillages.VILLAGER.get().create(level,
                net.minecraft.world.entity.EntitySpawnReason.EVENT);
        var sect = Identifier.tryParse(unit.sect);
        if (vt != null && sect != null) {
            vt.snapTo(bx + 0.5, by, bz + 0.5, 0, 0);
            vt.setSect(sect);
            vt.finalizeSpawn(level, level.getCurrentDifficultyAt(vt.blockPosition()),
                    net.minecraft.world.entity.EntitySpawnReason.EVENT, null);
            vt.setPermanentlyInvulnerable(true);
            vt.setCustomName(Component.literal("Transcendent Courier"));
            vt.setCustomNameVisible(true);
            vt.getPersistentData().putBoolean(TAG, true);
            // Tracked before addFreshEntity so the expiry is in place, and it is untracked again
            // if the add is refused.
            LIVE.put(vt.getUUID(), level.getGameTime() + LIFETIME);
            boolean added = level.addFreshEntity(vt);
            if (added) {
                // Head for the guide's position.
                WarCampaign.steer(vt, guide.blockPosition(), false);
            } else {
                LIVE.remove(vt.getUUID());
            }
        }

        String text = words(order.kind()) +
                ("hold".equals(order.kind()) ? "" : " toward cell " + order.x() + "," + order.z());
        BlockPos anchor = guide.blockPosition();
        for (var player : level.players()) {
            String holds = MurimAttachments.get(player).sect()
                    .map(Identifier::toString).orElse("");
            // Only players of the unit's own sect within 80 blocks of the guide are told; players
            // with no sect compare as "" and never match.
            if (holds.equals(unit.sect) && player.blockPosition().distSqr(anchor) <= 80.0 * 80.0) {
                player.sendSystemMessage(
                        Component.translatable("murimcraft.war.courier", order.issuer(), text), true);
            }
        }
    }

    /** Discards couriers whose lifetime has run out. */
    static void tick(MinecraftServer server) {
        if (LIVE.isEmpty()) return;
        var level = server.overworld();
        long now = level.getGameTime();
        var it = LIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Expiry is inclusive: a courier is discarded on the tick its deadline is reached.
            if (e.getValue() > now) continue;
            Entity lost = level.getEntity(e.getKey());
            // An entity that cannot be found, being unloaded or already gone, is still removed
            // from tracking.
            if (lost != null) lost.discard();
            it.remove();
        }
    }

    /** True for an entity tagged as a courier that is no longer tracked as live. */
    public static boolean stray(Entity entity) {
        return entity.getPersistentData().getBooleanOr(TAG, false) && !LIVE.containsKey(entity.getUUID());
    }

    /** Number of tracked couriers. */
    public static int live() {
        return LIVE.size();
    }

    private static String words(String kind) {
        // Capitalises only the first letter, so "hold" becomes "Hold"; an empty kind stays empty.
        return kind.isEmpty() ? kind : Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    }
}
