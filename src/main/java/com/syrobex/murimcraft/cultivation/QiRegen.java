/*
 * Runs once every 20 ticks for each living server player on the post-tick event, timing the work
 * under the cultivation section. It reads the player's cultivation data, returns early on any
 * blocking condition, then multiplies every regen factor into one rate and writes the new qi back,
 * never above the computed ceiling.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearStat;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.identity.SectGarb;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.settlement.event.SettlementStats;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Passive qi regeneration, once a second, up to the player's current ceiling.
 * None while crippled, under Turtle Breathing, deviating, or with sealed
 * meridians; otherwise the rate is the product of every regen factor.
 */
public final class QiRegen {
    private QiRegen() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Each player's own tickCount sets the phase, so players whose counts differ
            // regenerate on different ticks.
            if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 20 == 0 && p.isAlive()) {
                long t0 = TickTimings.open();
                tick(p);
                TickTimings.close(Section.CULTIVATION, t0);
            }
        });
    }

    public static void tick(ServerPlayer player) {
        long now = player.level().getGameTime();
        Cultivation c = MurimAttachments.get(player);
        // Crippled: the tank cannot hold anything — force it empty, never
        // regenerate.
        if (Dantian.crippled(player)) {
            // The write happens only when qi is above zero, so an already empty tank causes no
            // update.
            if (c.qi() > 0) MurimAttachments.update(player, x -> x.withQi(0));
            return;
        }
        // No regen while Turtle Breathing is active.
        if (TurtleBreathing.active(player)) return;
        // The physique turns the tank size into a ceiling, which InternalInjury then adjusts. The
        // result is also the clamp used in the final write.
        float ceiling = InternalInjury.ceiling(player, Physiques.qiCeiling(player, c.innerQi()));
        if (c.qi() >= ceiling || c.deviating(now)) return;
        // Sealed meridians refuse qi entirely.
        if (MeridianTouch.sealsQi(player)) return;
        // The sect bonuses add to 1 before anything multiplies, so a rank bonus of 0.1 and a garb
        // bonus of 0.05 give 1.15. Any factor of 0 zeroes the whole rate.
        float rate = (1
                + SectRanks.qiRegenBonus(player)
                + SectGarb.qiRegenBonus(player))
                * QiScale.cappedBuffRegen(BuffManager.get(player).regen())
                * HeartDemon.regenFactor(player, now)
                * FlightServer.regenFactor(player)
                * SettlementStats.qiFactor(player)
                * InternalInjury.regenFactor(player)
                * Insight.regenFactor(player)
                * (1 + Gear.stat(player, GearStat.QI_REGEN))
                * Physiques.regenFactor(player, now)
                * BodyEffects.qiRegenFactor(player)
                * QiPurity.regenFactor(player);
        // With innerQi 100 at realm 2 (100 seconds to full) and rate 1.15, this adds 1.15 qi,
        // capped at the ceiling.
        MurimAttachments.update(player, x -> x.withQi(Math.min(ceiling, x.qi()
                + QiScale.regenPerSecond(x.realm(), x.innerQi(), rate))));
    }
}
