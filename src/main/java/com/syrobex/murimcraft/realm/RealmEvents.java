/*
 * Routes settlement events, famine checks and caravan callbacks to the nearest realm holding, then
 * changes that holding or its faction's treasury and writes a dated note to the ledger. register
 * installs a caravan network adapter whose arrival and loss callbacks forward to caravanArrived
 * and caravanLost, which find their holding through destination; site events find theirs through
 * holdingAt, and both searches end in nearest. Event state notes carry flags between calls:
 * famineBegins writes "relief" and "forceEscort", and settled reads "relief" and "escort" and
 * writes "realm" so one event is applied once.
 */
package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.settlement.event.EventOutcome;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.FamineBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementSite;
import com.syrobex.murimcraft.village.network.CaravanLedger;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Ties settlement events and caravans to the realm's holdings.
 *
 * Settled events near a holding change its people, loyalty, stores and buildings. Famines
 * weigh on the faction's granaries and may send relief. Caravans pay tolls when they
 * arrive and cost loyalty when they are robbed.
 */
public final class RealmEvents {

    private RealmEvents() {}

    public static void register() {
        // Assigning the static field replaces any earlier network, so each call installs a fresh
        // adapter.
        CaravanLedger.network = new CaravanLedger.Network() {
            @Override public void arrived(MinecraftServer server, CaravanLedger.Kind kind, String dim, BlockPos to) {
                caravanArrived(server, kind, dim, to);
            }
            @Override public void lost(MinecraftServer server, CaravanLedger.Kind kind, String dim, BlockPos to) {
                caravanLost(server, kind, dim, to);
            }
        };
    }

    // ---- geography ----------------------------------------------------------------

    /** The holding nearest to a site, within the site's radius, if any. */
    public static Optional<Holding> holdingAt(MinecraftServer server, SettlementSite site) {
        return nearest(RealmLedger.get(server), site.dimension(), site.center().getX(), site.center().getZ(), site.radius());
    }

    static Optional<Holding> nearest(RealmLedger ledger, Identifier dimension, int x, int z, int radius) {
        Holding best = null;
        // Starting one above radius squared lets strict less-than still accept a holding exactly
        // on the radius: radius 10 gives 101, and a holding at dx 6, dz 8 gives 100, which is
        // accepted. The long cast keeps radius squared from overflowing int.
        long bestD = (long) radius * radius + 1;
        for (Holding h : ledger.holdings()) {
            if (!h.id.dimension().equals(dimension)) continue;
            // Squared distances are compared without a square root; on a tie the holding seen
            // first in ledger order is kept.
            long dx = h.x - x, dz = h.z - z, d = dx * dx + dz * dz;
            if (d < bestD) { bestD = d; best = h; }
        }
        return Optional.ofNullable(best);
    }

    // ---- site outcomes ------------------------------------------------------------

    public static void settled(ServerLevel level, EventState state, EventOutcome outcome) {
        // Aborted events never touch the realm, and the "realm" note stops a settled event from
        // being applied twice.
        if (outcome == EventOutcome.ABORTED || "1".equals(state.notes.get("realm"))) return;
        MinecraftServer server = level.getServer();
        Optional<Holding> at = holdingAt(server, state.site);
        if (at.isEmpty()) return; // no holding nearby
        // The flag is set only once a holding is found, so an event with no holding nearby stays
        // unmarked.
        state.notes.put("realm", "1");

        Holding h = at.get();
        RealmLedger ledger = RealmLedger.get(server);
        EventRules rules = EventRules.of(h.faction());
        Treasury t = ledger.treasury(h.faction(), RealmFactions.rules(h.faction()));
        String event = state.type.getPath();

        EventRules.Impact impact = rules.impact(event, outcome.name().toLowerCase(Locale.ROOT));
        // an escorted relief convoy offsets part of the famine's ration loss
        if (FamineBehavior.ID.equals(state.type) && "1".equals(state.notes.get("relief")) && "1".equals(state.notes.get("escort"))) {
            // The famine's reliefRations are subtracted from the impact's food only when both the
            // relief and escort notes are "1"; the other fields are copied unchanged.
            impact = new EventRules.Impact(impact.people(), impact.loyalty(), impact.food() - rules.famine().reliefRations(), impact.taels(), impact.setback());
        }
        // This return comes after the "realm" flag is set, so an event with no effect is still
        // consumed.
        if (impact.none()) return;

        // The note is built from the amounts apply returns, not from the requested impact.
        EventRules.Impact moved = EventRules.apply(h, t, impact);
        // A building delay is tried only for a positive setback, and the note mentions it only
        // when RealmBuilds.delay reports true.
        boolean setback = impact.setback() > 0 && RealmBuilds.delay(ledger, h, impact.setback());
        ledger.setDirty();
        // lastDay is clamped to zero so notes written before any realm day show day 0.
        ledger.note("Day " + Math.max(0, ledger.lastDay()) + ": " + name(event) + " at " + h.name + " ended in "
            + outcome.name().toLowerCase(Locale.ROOT) + describe(moved, setback) + ".");
    }

    // ---- famine -------------------------------------------------------------------

    /** Adjusts a famine's weight by the faction's food stores against what it eats. */
    public static int weight(ServerLevel level, SettlementSite site, Identifier event, int base) {
        // Non-famine events, a non-positive base, no holding nearby and no treasury all return the
        // base weight unchanged.
        if (!FamineBehavior.ID.equals(event) || base <= 0) return base;
        MinecraftServer server = level.getServer();
        Optional<Holding> at = holdingAt(server, site);
        if (at.isEmpty()) return base;
        RealmLedger ledger = RealmLedger.get(server);
        String faction = at.get().faction();
        Optional<Treasury> t = ledger.treasury(faction);
        if (t.isEmpty()) return base;
        // Weighs stored food in milli against one day of the faction's eating.
        return EventRules.of(faction).famineWeight(base, t.get().foodMilli(), eatenMilli(ledger, faction));
    }

    /**
     * A famine just began. Decides from the faction's food stores whether a relief convoy
     * sets out; if it does, an escort is forced.
     */
    public static void famineBegins(ServerLevel level, EventState state) {
        Optional<Holding> at = holdingAt(level.getServer(), state.site);
        if (at.isEmpty()) return;
        String faction = at.get().faction();
        Optional<Treasury> t = RealmLedger.get(level.getServer()).treasury(faction);
        if (t.isEmpty()) return;
        boolean relief = EventRules.of(faction).relief(t.get().foodMilli());
        // Both notes are written every time, "0" when no convoy sets out, so later reads see an
        // explicit value.
        state.notes.put("relief", relief ? "1" : "0");
        state.notes.put("forceEscort", relief ? "1" : "0");
    }

    static long eatenMilli(RealmLedger ledger, String faction) {
        RealmRules rules = RealmFactions.rules(faction);
        long eaten = 0;
        // Sums raw consumption with the faction's rules; unlike RealmEconomy.day, no decree
        // rations scaling is applied.
        for (Holding h : ledger.holdings()) if (h.faction().equals(faction)) eaten += RealmEconomy.eatenMilli(h, rules);
        return eaten;
    }

    // ---- caravans -----------------------------------------------------------------

    /** The overworld holding nearest to a caravan's destination, within caravan reach. */
    static Optional<Holding> destination(MinecraftServer server, String dim, BlockPos to) {
        if (to == null) return Optional.empty();
        RealmLedger ledger = RealmLedger.get(server);
        // nether coordinates are scaled to the overworld
        boolean nether = "minecraft:the_nether".equals(dim);
        // Only the nether is rescaled, by eight: a nether x of 100 becomes 800. Any other
        // dimension keeps its coordinates, and the search always runs in the overworld.
        int x = nether ? to.getX() * 8 : to.getX(), z = nether ? to.getZ() * 8 : to.getZ();
        // The caravan reach always comes from the cult faction's event rules, whichever faction
        // owns the destination.
        int reach = EventRules.of(RealmFactions.CULT_ID).caravans().reach();
        return nearest(ledger, Level.OVERWORLD.identifier(), x, z, reach);
    }

    static void caravanArrived(MinecraftServer server, CaravanLedger.Kind kind, String dim, BlockPos to) {
        Optional<Holding> at = destination(server, dim, to);
        // guild caravans pay no toll
        if (at.isEmpty() || kind == CaravanLedger.Kind.GUILD) return;
        Holding h = at.get();
        RealmLedger ledger = RealmLedger.get(server);
        EventRules.Caravans c = EventRules.of(h.faction()).caravans();
        // Premium caravans pay the premium toll; every other non-guild kind pays the supply toll.
        int toll = kind == CaravanLedger.Kind.PREMIUM ? c.premiumTaels() : c.supplyTaels();
        // A zero or negative toll leaves both the treasury and the ledger notes untouched.
        if (toll <= 0) return;
        // Whole taels are turned into milli with a long multiply, so a large toll cannot overflow
        // int.
        ledger.treasury(h.faction(), RealmFactions.rules(h.faction())).addTaels(toll * 1000L);
        ledger.note("Day " + Math.max(0, ledger.lastDay()) + ": a " + kind.name().toLowerCase(Locale.ROOT)
            + " caravan reached " + h.name + " and paid " + toll + " taels in toll.");
    }

    static void caravanLost(MinecraftServer server, CaravanLedger.Kind kind, String dim, BlockPos to) {
        Optional<Holding> at = destination(server, dim, to);
        if (at.isEmpty() || kind == CaravanLedger.Kind.GUILD) return;
        Holding h = at.get();
        RealmLedger ledger = RealmLedger.get(server);
        int loss = EventRules.of(h.faction()).caravans().robbedLoyalty();
        // A non-positive loss leaves the holding's loyalty and the ledger notes untouched.
        if (loss <= 0) return;
        h.shaken(loss);
        ledger.note("Day " + Math.max(0, ledger.lastDay()) + ": the " + kind.name().toLowerCase(Locale.ROOT)
            + " caravan bound for " + h.name + " was robbed on the road; loyalty there fell by " + loss + ".");
    }

    // ---- prose --------------------------------------------------------------------

    private static String name(String event) {
        String s = event.replace('_', ' ');
        // Underscores become spaces and the first letter is capitalised, so "bandit_raid" reads
        // "Bandit raid"; the empty check keeps charAt from failing.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String describe(EventRules.Impact m, boolean setback) {
        StringBuilder b = new StringBuilder();
        Map<String, Integer> parts = new LinkedHashMap<>();
        parts.put("people", m.people()); parts.put("loyalty", m.loyalty());
        parts.put("rations", m.food()); parts.put("taels", m.taels());
        // The linked map keeps the order people, loyalty, rations, taels. Zero values are skipped
        // and positive ones get a plus sign, so people -3 and taels 5 give ": people -3, taels
        // +5".
        parts.forEach((k, v) -> { if (v != 0) b.append(b.isEmpty() ? ": " : ", ").append(k).append(' ').append(v > 0 ? "+" : "").append(v); });
        // An empty result means nothing moved, and the note then ends right after the outcome; a
        // setback of one reads "1 day", more reads "days".
        if (setback) b.append(b.isEmpty() ? ": " : ", ").append("building delayed ").append(m.setback()).append(m.setback() == 1 ? " day" : " days");
        return b.toString();
    }
}
