package com.syrobex.murimcraft.faction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Remembers, for a short while, which player struck which NPC and which NPC
 * struck which player, so a killing can be judged as provoked (defence) or not.
 */
public final class SelfDefence {
    /** How long, in ticks, the memory of a blow survives (30 seconds). */
    public static final int WINDOW = 600;

    /** Prune the maps once they hold more than this many NPCs. */
    private static final int PRUNE_AT = 512;

    /**
     * The last time each player struck each NPC. The NPC is the outer key, so
     * one NPC's records are found without scanning them all.
     */
    private static final Map<UUID, Map<UUID, Long>> STARTED = new HashMap<>();
    /** The last time each NPC struck each player. */
    private static final Map<UUID, Map<UUID, Long>> HURT = new HashMap<>();

    private SelfDefence() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(SelfDefence::onIncoming);
        // Clearing on server stop keeps the static maps from carrying UUIDs and tick times from
        // one world into the next.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> { STARTED.clear(); HURT.clear(); });
    }

    /** Records every incoming blow between a player and a non-player. */
    private static void onIncoming(LivingIncomingDamageEvent e) {
        LivingEntity npc = e.getEntity();
        // Only the server keeps the record.
        if (npc.level().isClientSide()
                || !(e.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == npc) {
            return;
        }
        long now = npc.level().getGameTime();
        if (attacker instanceof Player p && !(npc instanceof Player)) {
            struck(p, npc, now);
        } else if (npc instanceof Player p && !(attacker instanceof Player)) {
            hurt(attacker, p, now);
        }
    }

    /** A player has landed a blow on an NPC. */
    public static void struck(Player player, LivingEntity npc, long now) {
        // A blow on an NPC already hostile to the player is defence and is not
        // recorded, unless the player had already started a fight with it.
        boolean ongoing = fresh(STARTED, npc.getUUID(), player.getUUID(), now);
        // Without the ongoing check, once the NPC fought back every later blow would be skipped,
        // and a fight the player started would stop counting.
        if (!ongoing && hostileTo(npc, player, now)) return;
        put(STARTED, npc.getUUID(), player.getUUID(), now);
    }

    /** An NPC has struck a player. */
    public static void hurt(LivingEntity npc, Player player, long now) {
        put(HURT, npc.getUUID(), player.getUUID(), now);
    }

    /**
     * Was this NPC provoked into its death: did it attack the killer, or another
     * player who had not started a fight with it, without the killer having
     * started one first?
     */
    public static boolean provoked(LivingEntity npc, Player killer) {
        if (npc instanceof Player) return false;
        long now = npc.level().getGameTime();
        UUID id = npc.getUUID();

        // The killer started this fight, so it was no defence.
        if (fresh(STARTED, id, killer.getUUID(), now)) return false;
        // Reached only if the killer did not start the fight, so an NPC that targeted or recently
        // hit the killer counts as provoked.
        if (hostileTo(npc, killer, now)) return true;

        // Defence extends to other players the NPC is attacking, unless they started it.
        if (npc instanceof Mob mob && mob.getTarget() instanceof Player t
                && t != killer && !fresh(STARTED, id, t.getUUID(), now)) {
            return true;
        }
        Map<UUID, Long> hurt = HURT.get(id);
        if (hurt != null) {
            for (var e : hurt.entrySet()) {
                // Any player the NPC hit inside the window who had not struck it first makes the
                // kill a defence.
                if (live(e.getValue(), now) && !fresh(STARTED, id, e.getKey(), now)) return true;
            }
        }
        return false;
    }

    /** Drops everything remembered about this NPC. */
    public static void forget(LivingEntity npc) {
        STARTED.remove(npc.getUUID());
        HURT.remove(npc.getUUID());
    }

    private static boolean hostileTo(LivingEntity npc, Player player, long now) {
        return npc instanceof Mob mob && mob.getTarget() == player
                || fresh(HURT, npc.getUUID(), player.getUUID(), now);
    }

    private static boolean fresh(Map<UUID, Map<UUID, Long>> map, UUID npc, UUID player, long now) {
        Map<UUID, Long> inner = map.get(npc);
        Long at = inner == null ? null : inner.get(player);
        return at != null && live(at, now);
    }

    private static boolean live(long at, long now) {
        // A timestamp later than now, for example after game time moves backwards, counts as stale
        // instead of live.
        return now >= at && now - at < WINDOW;
    }

    private static void put(Map<UUID, Map<UUID, Long>> map, UUID npc, UUID player, long now) {
        // Pruning runs only once more than PRUNE_AT NPCs are held, and only on a write; below
        // that, stale entries stay until forget() or server stop.
        if (map.size() > PRUNE_AT) {
            map.values().forEach(inner -> inner.values().removeIf(at -> !live(at, now)));
            // An NPC whose entries have all expired is removed completely, so the size check falls
            // back under the limit.
            map.values().removeIf(Map::isEmpty);
        }
        map.computeIfAbsent(npc, k -> new HashMap<>()).put(player, now);
    }
}
