package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Reports deaths between sects at war: kills are credited to the killer,
 * player names and kills are recorded in the ledger, and the war hooks
 * learn of fallen soldiers and commanders.
 */
public final class WarCasualties {
    private WarCasualties() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WarCasualties::onDeath);
        // Runs last, so a death cancelled by another listener is skipped.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST,
                WarCasualties::onAnyDeath);
    }

    static void onAnyDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.getPersistentData().getBooleanOr("MurimWarUnit", false)) {
            WarCampaign.onUnitDied(level.getServer(), victim);
        }
    }

    static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // Deaths with no living killer and self-kills are ignored.
        if (!(event.getSource().getEntity() instanceof LivingEntity killer) || killer == event.getEntity()) {
            return;
        }
        MinecraftServer server = level.getServer();
        LivingEntity victim = event.getEntity();
        Identifier victimOwn = sectOf(victim, server);
        Identifier killerOwn = sectOf(killer, server);
        // Figures without a sect and fights within one sect are never war deaths.
        if (victimOwn == null || killerOwn == null || victimOwn.equals(killerOwn)) {
            return;
        }
        WarState now = WarLedger.get(server).state();
        // Each side is resolved against the other before looking for an active war.
        Identifier victimSect = WarSides.resolve(now, victimOwn, killerOwn);
        Identifier killerSect = WarSides.resolve(now, killerOwn, victimOwn);
        // Only sides already at war are credited; an unrelated fight between sects does nothing.
        if (WarLedger.get(server).state().activeBetween(killerSect, victimSect).isEmpty()) {
            return;
        }
        if (victim.getPersistentData().getBooleanOr("MurimWarUnit", false)) {
            WarCampaign.onUnitDied(server, victim);
        }
        WarCampaign.creditKill(server, killer);
        // Remember the names of players involved.
        WarLedger ledger = WarLedger.get(server);
        if (killer instanceof ServerPlayer k) {
            ledger.rememberName(k.getStringUUID(), k.getName().getString());
        }
        if (victim instanceof ServerPlayer v) {
            ledger.rememberName(v.getStringUUID(), v.getName().getString());
        }
        // Kills are counted only when a player is involved.
        if (killer instanceof ServerPlayer || victim instanceof ServerPlayer) {
            // Null stands for the side that is not a player.
            ledger.countKill(
                    killer instanceof ServerPlayer kp ? kp.getStringUUID() : null,
                    victim instanceof ServerPlayer vp ? vp.getStringUUID() : null);
        }
        // A commander's death goes only to commanderDied, never also to soldierDied; both paths
        // then report the kill.
        if (commander(victim)) {
            WarHooks.commanderDied(server, victimSect, killerSect);
        } else {
            WarHooks.soldierDied(server, victimSect, killerSect);
        }
        WarHooks.kill(server, killerSect, victimSect, 1.0);
    }

    /** A kill of a figure of the victim's sect without a death event —
     *  credited like a real death, with the same sect resolution and
     *  active-war test as {@link #onDeath}. */
    static void figureKilled(MinecraftServer server, LivingEntity killer, Identifier victimOwn) {
        Identifier killerOwn = sectOf(killer, server);
        if (victimOwn == null || killerOwn == null || victimOwn.equals(killerOwn)) {
            return;
        }
        WarState now = WarLedger.get(server).state();
        Identifier victimSect = WarSides.resolve(now, victimOwn, killerOwn);
        Identifier killerSect = WarSides.resolve(now, killerOwn, victimOwn);
        if (now.activeBetween(killerSect, victimSect).isEmpty()) {
            return;
        }
        WarCampaign.creditKill(server, killer);
        WarLedger ledger = WarLedger.get(server);
        if (killer instanceof ServerPlayer k) {
            ledger.rememberName(k.getStringUUID(), k.getName().getString());
            ledger.countKill(k.getStringUUID(), null);
        }
        WarHooks.soldierDied(server, victimSect, killerSect);
        WarHooks.kill(server, killerSect, victimSect, 1.0);
    }

    /** The sect a figure stands for: its attached sect, else a player's
     *  enlistment, else a sect master's or sect villager's sect. */
    public static Identifier sectOf(LivingEntity entity, MinecraftServer server) {
        // The attached sect wins over enlistment, so an enlisted player with a sect attachment
        // counts for that sect.
        java.util.Optional<Identifier> own = com.syrobex.murimcraft.cultivation.MurimAttachments.get(entity).sect();
        if (own.isPresent()) {
            return own.get();
        }
        if (entity instanceof ServerPlayer player) {
            return WarLedger.get(server).state().enlistment(player.getStringUUID()).orElse(null);
        }
        if (entity instanceof com.syrobex.murimcraft.site.SectMaster master) {
            return master.sect();
        }
        if (entity instanceof SectVillager villager) {
            return villager.sect();
        }
        return null;
    }

    /** Whether a fallen body counts as a commander: tagged as one, a sect
     *  master, or a player whose rank may command a small war. */
    static boolean commander(LivingEntity entity) {
        if (entity.getPersistentData().getBooleanOr("MurimWarCommander", false)) {
            return true;
        }
        if (entity instanceof com.syrobex.murimcraft.site.SectMaster master) {
            return master.isMaster();
        }
        // Any player rank allowed to command a small war counts, whatever size the war really is.
        if (entity instanceof ServerPlayer player) {
            return HierarchyCommanderGate.INSTANCE
                    .mayCommand(WarAuthority.rankId(player), WarSize.SMALL);
        }
        return false;
    }
}
