package com.syrobex.murimcraft.forge.artifact;

import com.syrobex.murimcraft.Murimcraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Checks that a carried or dropped Divine Artifact is still where the ledger
 * says it is, and marks it lost otherwise. Dropped copies are only checked
 * while their block is loaded; held copies only while the holder is online,
 * with a final check when the holder logs out.
 */
public final class ArtifactCarryAudit {

    /** Server ticks between audits (5 s). */
    public static final int PERIOD = 100;

    /** Consecutive audit misses per serial; lost on the second. */
    private static final Map<Long, Integer> MISSES = new HashMap<>();

    private ArtifactCarryAudit() {}

    static void register() {
        // Runs once every PERIOD server ticks. With 100, the audits fall on ticks 0, 100, 200 and
        // so on, so a copy that goes missing is marked lost after two audits, about 5 to 10
        // seconds.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            if (server.getTickCount() % PERIOD == 0) audit(server);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) auditLogout(p);
        });
    }

    /**
     * A copy is marked lost only after two audits in a row miss it. Counters for serials that were
     * found, skipped or not audited are dropped at the end, so a miss followed by a find starts
     * over from zero.
     */
    public static void audit(MinecraftServer server) {
        ArtifactLedger ledger = ArtifactLedger.get(server);
        List<ArtifactLedger.Row> rows = ledger.rows();
        if (rows.isEmpty()) return;          // no claim, nothing to keep
        // The ledger time comes from the overworld clock, so entries from every dimension share
        // one time base.
        long now = server.overworld().getGameTime();
        Set<Long> seen = new HashSet<>();
        for (ArtifactLedger.Row r : rows) {
            boolean present;
            if (r.state() == ArtifactLedger.State.HELD_PLAYER && r.holder().isPresent()) {
                // an offline holder is checked at logout instead
                ServerPlayer p = server.getPlayerList().getPlayer(r.holder().get());
                if (p == null) continue;
                present = carries(p, r.serial());
            } else if (r.state() == ArtifactLedger.State.DROPPED) {
                ServerLevel level = levelOf(server, r.dim());
                if (level == null || !level.isLoaded(r.blockPos())) continue;
                // Any item entity carrying this serial within 3 blocks of the recorded position
                // counts. A dropped stack can drift a little without being marked lost.
                present = !level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(r.blockPos()).inflate(3), e ->
                        serial(e.getItem()) == r.serial()).isEmpty();
            } else {
                continue;   // other states are not audited here
            }
            if (present) continue;
            // Only rows that missed in this audit are added, so the retainAll below keeps counters
            // just for serials that are still missing.
            seen.add(r.serial());
            int misses = MISSES.merge(r.serial(), 1, Integer::sum);
            if (misses < 2) continue;
            // The new row keeps the last known dimension and position, and its holder is cleared.
            ledger.move(r.serial(), ArtifactLedger.State.LOST, r.dim(), r.blockPos(), null, "", now);
            MISSES.remove(r.serial());
            Murimcraft.LOGGER.info("MURIM_ARTIFACT lost {} copy {} serial {}: no longer where the ledger put it (audit)",
                    r.id(), r.copy(), r.serial());
        }
        // Drops counters for serials found this pass, or skipped because the holder was offline or
        // the block unloaded.
        MISSES.keySet().retainAll(seen);
    }

    /** Marks every copy the logging-out player should hold but doesn't as lost, at once. */
    public static void auditLogout(ServerPlayer p) {
        // A dead player is skipped here, so copies that dropped on death stay in their ledger
        // state and are not marked lost at once.
        if (!p.isAlive()) return;   // dead players are skipped
        MinecraftServer server = p.level().getServer();
        ArtifactLedger ledger = ArtifactLedger.get(server);
        long now = server.overworld().getGameTime();
        for (ArtifactLedger.Row r : ledger.rows()) {
            // No miss counter applies at logout. A single failed check marks the copy lost,
            // because an offline holder is not audited again.
            if (!r.heldBy(p.getUUID())) continue;
            if (carries(p, r.serial())) continue;
            ledger.move(r.serial(), ArtifactLedger.State.LOST, r.dim(), r.blockPos(), null, "", now);
            MISSES.remove(r.serial());
            Murimcraft.LOGGER.info("MURIM_ARTIFACT lost {} copy {} serial {}: gone from {}'s inventory at logout",
                    r.id(), r.copy(), r.serial(), p.getName().getString());
        }
    }

    private static long serial(ItemStack stack) {
        ArtifactMark m = Artifacts.mark(stack);
        // An unmarked stack maps to -1. This only matches nothing if no ledger serial is ever -1.
        return m == null ? -1L : m.serial();
    }

    private static boolean carries(ServerPlayer p, long serial) {
        // A stack held on the cursor sits in none of the inventories checked below. It must be
        // checked first or it would count as missing mid-move.
        if (serial(p.containerMenu.getCarried()) == serial) return true;   // a held cursor is carrying
        if (p.getInventory().contains(s -> serial(s) == serial)) return true;
        // The ender chest counts as carried, so stashing a copy there never marks it lost.
        if (p.getEnderChestInventory().hasAnyMatching(s -> serial(s) == serial)) return true;
        // slots of whatever menu is open count as carried too
        for (Slot slot : p.containerMenu.slots) {
            if (serial(slot.getItem()) == serial) return true;
        }
        return false;
    }

    private static ServerLevel levelOf(MinecraftServer server, String dim) {
        for (ServerLevel l : server.getAllLevels()) {
            // Compares by the string form that ArtifactTracking.dim gives, the same form stored in
            // the ledger rows. Returns null when no loaded level matches.
            if (ArtifactTracking.dim(l).equals(dim)) return l;
        }
        return null;
    }

    /** Test seam: empty the miss counters. */
    public static void clearForTest() {
        MISSES.clear();
    }
}
