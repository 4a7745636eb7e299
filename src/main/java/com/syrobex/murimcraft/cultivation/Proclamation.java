package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Breakthrough proclamations: high enough breakthroughs are announced to the
 *  whole server, and nearby sect villagers stop and watch the player. */
public final class Proclamation {

    /** Folk pause and witness inside this radius for this long. */
    public static final double WITNESS_RADIUS = 32;
    /**
     * 80 ticks is four seconds at 20 ticks per second.
     */
    public static final int WITNESS_TICKS = 80;

    private record Watch(ServerPlayer subject, long until) {}

    /** Villagers currently frozen in witness, with whom they watch and until when. */
    private static final Map<Mob, Watch> WATCHING = new HashMap<>();

    private Proclamation() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(
                (CultivationEvents.BreakthroughSuccess e) -> success(e.player, e.target));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> WATCHING.clear());
    }

    /** A breakthrough is announced globally when its target realm reaches the
     *  configured threshold (a threshold above 8 disables it). */
    public static boolean announces(int target, int threshold) {
        // The threshold check comes first, so any threshold of 9 or more silences announcements
        // for every realm.
        return threshold <= 8 && target >= threshold;
    }

    /** The announcement key: realm 8 and above get the peak line, realm 7 the
     *  great line, lower realms the plain one. */
    public static String key(int target) {
        if (target >= 8) return "murimcraft.breakthrough.proclaim.peak";
        if (target >= 7) return "murimcraft.breakthrough.proclaim.great";
        return "murimcraft.breakthrough.proclaim";
    }

    /** True while the mob stands frozen in witness. */
    public static boolean watching(Mob mob) {
        return WATCHING.containsKey(mob);
    }

    static void success(ServerPlayer p, int target) {
        ServerLevel level = p.level();
        if (announces(target, MurimServerConfig.BREAKTHROUGH_ANNOUNCE_REALM.get())) {
            Progression prog = CultivationLoop.progression(level);
            Component realm = Component.translatable(
                    "realm.murimcraft." + prog.realms().get(target).id());
            // A player with an epithet is named with it.
            Component epithet = Renown.name(p);
            Component who = epithet == null ? p.getDisplayName()
                    : Component.translatable("murimcraft.renown.named",
                            p.getDisplayName(), epithet);
            Component line = Component.translatable(key(target), who, realm)
                    .withStyle(ChatFormatting.GOLD);
            for (ServerPlayer other : level.getServer().getPlayerList().getPlayers())
                other.sendSystemMessage(line);
        }
        // Villagers witness every success, whether or not it was announced.
        witness(p);
    }

    /** Every living, untargeted sect villager in witness range stops and
     *  watches the subject. */
    static void witness(ServerPlayer p) {
        ServerLevel level = p.level();
        long until = level.getGameTime() + WITNESS_TICKS;
        for (SectVillager v : level.getEntitiesOfClass(SectVillager.class,
                new AABB(p.blockPosition()).inflate(WITNESS_RADIUS),
                v -> v.isAlive() && v.getTarget() == null)) {
            v.getNavigation().stop();
            // A second breakthrough nearby overwrites the entry, switching subject and restarting
            // the 80 ticks.
            WATCHING.put(v, new Watch(p, until));
        }
    }

    static void tick() {
        if (WATCHING.isEmpty()) return;
        // Iterates over a copy so entries can be removed from the map during the loop.
        for (var e : new ArrayList<>(WATCHING.entrySet())) {
            Mob m = e.getKey();
            Watch w = e.getValue();
            if (!m.isAlive() || m.isRemoved() || m.getTarget() != null || !w.subject.isAlive()
                    || w.subject.level() != m.level() || m.level().getGameTime() >= w.until) {
                WATCHING.remove(m);
                continue;
            }
            // Navigation is stopped every tick, because the mob's AI would otherwise resume
            // walking while it watches.
            m.getNavigation().stop();
            m.getLookControl().setLookAt(w.subject, 30, 30);
        }
    }
}
