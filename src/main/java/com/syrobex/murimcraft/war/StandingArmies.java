package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.realm.ChainRules;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmArmies;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGarrison;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmMarch;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * Standing realm armies on the war board. Each standing war unit mirrors a {@code RealmArmy}:
 * the realm's strength, morale and position flow into the unit before the war's day, and the
 * war's losses, routs and sieges flow back into the realm army afterwards.
 */
public final class StandingArmies {
    private StandingArmies() {}

    /** The {@code realmArmy} marker a standing-army commander carries; never a real army id. */
    static final String SIDE = "*standing";

    static final int ORDER_CELLS = 1;

    /** Whether the side already has a standing-army commander in this war. */
    static boolean fields(WarLedger ledger, String warId, String side) {
        for (WarCampaign.Unit u : ledger.campaign().live()) {
            if (u.commander && u.warId.equals(warId) && u.sect.equals(side) && SIDE.equals(u.realmArmy))
                return true;
        }
        return false;
    }

    /** The active war this faction is party to, if any. */
    static com.syrobex.murimcraft.war.WarState.War warOf(
            com.syrobex.murimcraft.war.WarState state, String faction) {
        for (com.syrobex.murimcraft.war.WarState.War w : state.wars()) {
            if (w.end() != com.syrobex.murimcraft.war.WarEnd.ACTIVE) continue;
            if (w.attacker().toString().equals(faction) || w.defender().toString().equals(faction)) return w;
        }
        return null;
    }

    /**
     * Reconcile the war's units against the realm's armies: drop standing units whose army is gone
     * or changed faction, and raise a unit (plus a commander, if the side has none) for every
     * realm army with men whose faction is at war.
     */
    static void bind(MinecraftServer server, WarLedger ledger) {
        RealmLedger realm = RealmLedger.get(server);
        List<WarCampaign.Unit> units = ledger.campaign().live();
        List<RealmArmy> armies = realm.armies();
        boolean any = false;
        for (WarCampaign.Unit u : units) any |= u.standing();
        // With no realm armies and no standing units there is nothing to reconcile, so the war
        // state is never read.
        if (armies.isEmpty() && !any) return;
        com.syrobex.murimcraft.war.WarState state = ledger.state();

        // Ids of realm armies that already have a standing unit; only the rest get a new unit in
        // the second pass.
        Set<String> bound = new HashSet<>();
        for (Iterator<WarCampaign.Unit> it = units.iterator(); it.hasNext();) {
            WarCampaign.Unit u = it.next();
            if (!u.standing()) continue;
            RealmArmy a = realm.army(u.realmArmy).orElse(null);
            if (a == null || !a.faction.equals(u.sect)) {
                // The realm army is gone or no longer this side's: fold any spawned bodies and drop the unit.
                if (!u.spawned.isEmpty()) WarCampaign.fold(server.overworld(), ledger.campaign(), u);
                // Removal goes through the iterator because the list is walked here; removing from
                // it directly would throw.
                it.remove();
                ledger.setDirty();
                continue;
            }
            bound.add(a.id);
            place(u, a);
        }

        for (RealmArmy a : armies) {
            // Empty realm armies never take the field, and an army bound in the first pass is
            // never raised twice.
            if (bound.contains(a.id) || a.size() <= 0) continue;
            // Only armies of a faction in an active war take the field.
            com.syrobex.murimcraft.war.WarState.War war = warOf(state, a.faction);
            if (war == null) continue;
            WarCampaign.Unit u = new WarCampaign.Unit(war.id(), a.faction, false);
            u.realmArmy = a.id;
            int[] men = a.men();
            // The unit starts with exactly the realm army's men per type, and its pool is their
            // sum.
            for (int i = 0; i < UnitType.COUNT; i++) { u.types[i] = men[i]; u.pool += men[i]; }
            // Kept at least 1 so an army reported with no men still has a nonzero establishment.
            u.establishment = Math.max(1, u.pool);
            u.morale = a.morale();
            u.supply = a.supply();
            u.order = WarCampaign.OrderKind.HOLD;
            // Record what was seen of the realm army so later changes can be applied as deltas.
            u.realmSeen = men;
            u.realmMoraleSeen = a.morale();
            u.realmGear = gear(a);
            place(u, a);
            // A new unit's target is its own cell, so with a HOLD order it does not move.
            u.targetX = u.cellX; u.targetZ = u.cellZ;
            com.syrobex.murimcraft.war.WarSim.kit(u);
            units.add(u);
            // Runs after the unit is added so the commander can stand on the army's cell.
            commander(server, ledger, war, a.faction, u);
            ledger.setDirty();
        }
    }

    /** Raise a commander for the side beside the army, unless the side already has one in this war. */
    private static void commander(MinecraftServer server, WarLedger ledger,
            com.syrobex.murimcraft.war.WarState.War war, String side, WarCampaign.Unit army) {

        // One commander per side per war, whichever army raised it.
        for (WarCampaign.Unit u : ledger.campaign().live())
            if (u.commander && u.warId.equals(war.id()) && u.sect.equals(side)) return;
        Doctrine doctrine = WarCampaign.doctrine(server, side);
        WarCampaign.Unit c = new WarCampaign.Unit(war.id(), side, true);
        c.realmArmy = SIDE;
        c.pool = 1;
        c.types[UnitType.ELITES.ordinal()] = 1;
        c.leader = WarCommander.generate(war.id(), side, war.size(), doctrine, 0);
        c.cellX = c.targetX = army.cellX;
        c.cellZ = c.targetZ = army.cellZ;
        ledger.campaign().live().add(c);
        // The side's war chest is funded only once, by the first commander raised for it.
        if (!ledger.campaign().livePurses().containsKey(side))
            ledger.campaign().livePurses().put(side, WarCampaign.fundChest(server, side,
                    com.syrobex.murimcraft.war.WarSim.chest(war.size(), doctrine, 0)));
    }

    /** The army's gear power, rated by its own faction's chain rules. */
    static double gear(RealmArmy a) {
        return ChainRules.of(a.faction).gearPower(a.gear());
    }

    /** Put a standing unit on the cell its realm army stands on; moving resets its dwell count. */
    private static void place(WarCampaign.Unit u, RealmArmy a) {
        int cx = com.syrobex.murimcraft.war.WarSurface.cellOf(a.x());
        int cz = com.syrobex.murimcraft.war.WarSurface.cellOf(a.z());
        // Dwell counts days on the same cell; any change of cell starts it again from zero.
        if (cx != u.cellX || cz != u.cellZ) u.dwell = 0;
        u.cellX = cx; u.cellZ = cz;
        // The realm army's position is authoritative, so any march or route planned on the table
        // is dropped.
        u.march = 0; u.route = null;
        u.realmX = a.x(); u.realmZ = a.z(); u.realmPlaced = true;
    }

    /**
     * Before the war's day: carry changes made to each realm army since it was last seen (men,
     * morale, supply, gear and position) into its standing unit.
     */
    static void before(MinecraftServer server, List<WarCampaign.Unit> units) {
        RealmLedger realm = RealmLedger.get(server);
        for (WarCampaign.Unit u : units) {
            if (!u.standing()) continue;
            RealmArmy a = realm.army(u.realmArmy).orElse(null);
            if (a == null) continue;
            // Apply the per-type change in the realm army's men since it was last seen.
            int[] men = a.men();
            // With nothing recorded yet, the unit's own totals act as the baseline, so the first
            // pass applies no change.
            int[] seen = u.realmSeen != null ? u.realmSeen : u.totals();
            for (int i = 0; i < UnitType.COUNT; i++) {
                int delta = men[i] - seen[i];
                if (delta == 0) continue;
                int was = u.types[i];
                // Losses can exceed what the unit holds; the count floors at zero and added then
                // reflects only the real change.
                u.types[i] = Math.max(0, was + delta);
                int added = u.types[i] - was;
                // New cavalry bring a horse each, new archers twelve arrows each.
                if (added > 0 && i == UnitType.CAVALRY.ordinal())
                    u.horses = Math.max(0, u.horses) + added;
                if (added > 0 && i == UnitType.ARCHERS.ordinal())
                    u.arrows = Math.max(0, u.arrows) + added * 12;
            }
            // The pool is rebuilt from the per-type counts after the deltas, before kit is re-run.
            int pool = 0; for (int n : u.types) pool += n; u.pool = pool;
            com.syrobex.murimcraft.war.WarSim.kit(u);
            // Morale moves by the realm's change since last seen; with nothing seen yet, it is taken as is.
            u.morale = u.realmMoraleSeen < 0 ? a.morale()
                    : com.syrobex.murimcraft.war.WarSim.clamp(u.morale + a.morale() - u.realmMoraleSeen, 0, 100);
            u.supply = a.supply();
            u.realmSeen = men; u.realmMoraleSeen = a.morale();
            u.realmGear = gear(a);
            int cx = u.cellX, cz = u.cellZ;
            place(u, a);
            // Dwell grows only when the army stayed on the same cell; place already reset it to
            // zero on a move.
            if (cx == u.cellX && cz == u.cellZ) u.dwell++;
        }
    }

    /**
     * After the war's day: write each standing unit's strength and morale back to its realm army,
     * strike armies that were wiped out, halt or resume marches after fighting, send routed armies
     * back to the nearest friendly holding, and advance sieges.
     */
    static void after(MinecraftServer server, WarLedger ledger, int minutes) {
        RealmLedger realm = RealmLedger.get(server);
        List<WarCampaign.Unit> units = ledger.campaign().live();
        com.syrobex.murimcraft.war.WarState state = ledger.state();
        boolean changed = false;
        // Iterates over a copy because wiped-out units are removed from the live list inside the
        // loop.
        for (WarCampaign.Unit u : List.copyOf(units)) {
            if (!u.standing()) continue;
            RealmArmy a = realm.army(u.realmArmy).orElse(null);
            if (a == null) continue;
            int[] now = u.totals();
            a.fought(now, u.morale);
            // Recording what was just written back makes the next before pass see no change unless
            // the realm moves the army.
            u.realmSeen = now; u.realmMoraleSeen = u.morale; changed = true;
            String name = "Army " + a.id + " of the " + Realm.factionName(a.faction);

            // A unit with no troops left strikes its realm army; the removal here keeps a dead
            // unit off the board.
            if (u.troops() <= 0) {
                RealmArmies.strike(realm, a.id, name + " fell in battle near " + a.x() + ", " + a.z() + ".");
                units.remove(u);
                continue;
            }
            // Remember that the army fought, so its march can resume once the field is clear.
            if (u.contact > 0) u.realmFought = true;
            if (u.skirmishHeld && !u.routed) { u.realmFought = true; RealmMarch.halt(realm, a); }
            boolean foe = com.syrobex.murimcraft.war.WarSim.hostileArmyAt(state, units, u.sect, u.cellX, u.cellZ);
            // A routed army falls back and neither resumes its march nor besieges.
            if (u.routed) {
                fallBack(server, realm, a, name);
                continue;
            }
            // Checked before the march resumes, so realmFought stays set until the cell is clear
            // of foes.
            if (foe || u.skirmishHeld) continue; // still engaged: no march, no siege
            if (u.realmFought) {
                u.realmFought = false;
                if (RealmMarch.resume(realm, a))
                    realm.note(name + " holds the field and marches on.");
            }
            siege(server, realm, state, u, a, name, minutes);
        }
        if (changed) realm.setDirty();
    }

    /** Order a routed army to the nearest other holding of its own faction. */
    private static void fallBack(MinecraftServer server, RealmLedger realm, RealmArmy a, String name) {
        com.syrobex.murimcraft.realm.Holding home = null;
        double best = Double.MAX_VALUE;
        for (com.syrobex.murimcraft.realm.Holding h : realm.holdings()) {
            // The holding the army already stands at is skipped, so a rout always moves it
            // elsewhere.
            if (!h.faction().equals(a.faction) || h.id.key().equals(a.at())) continue;
            double d = Math.hypot(h.x - a.x(), h.z - a.z());
            if (d < best) { best = d; home = h; }
        }
        if (home == null) return;
        // Already marching there: don't repeat the order or the note.
        String key = home.id.key();
        // True only when the current order goes to this holding and is not halted; a halted order
        // is issued again.
        if (a.order().map(o -> o.dest().equals(key) && !o.halted()).orElse(false)) return;
        if (RealmMarch.order(server, a, home))
            realm.note(name + " was routed and falls back to " + home.name + ".");
    }

    /**
     * Advance the siege of the hostile holding the army stands at, taking it once the siege has run
     * long enough; otherwise reset any siege in progress.
     */
    private static void siege(MinecraftServer server, RealmLedger realm,
            com.syrobex.murimcraft.war.WarState state, WarCampaign.Unit u, RealmArmy a, String name,
            int minutes) {
        com.syrobex.murimcraft.realm.Holding h = realm.holdingByKey(a.at()).orElse(null);
        if (h == null || h.faction().equals(a.faction)
                || !com.syrobex.murimcraft.war.WarSim.hostile(state, a.faction, h.faction())) {
            // Leaving a holding that is not hostile clears any siege clock.
            if (a.siege() > 0) a.besiege(0);
            return;
        }
        // While u.present is set the siege clock neither advances nor resets.
        if (u.present) return;
        // A garrisoned holding stops the siege clock.
        if (RealmGarrison.holds(server, h)) {
            if (a.siege() > 0) a.besiege(0);
            return;
        }
        // Captured before besiege so the siege note is written only on the siege's first day.
        boolean first = a.siege() == 0;
        // At least one minute is added, so a zero-length day still advances the siege.
        a.besiege(Math.max(1, minutes));
        int need = RealmFactions.rules(a.faction).army().siege().minutes(h.tier);
        if (a.siege() < need) {
            if (first)
                realm.note(name + " lays siege to " + h.name + " of the "
                        + Realm.factionName(h.faction()) + ".");
            return;
        }
        Identifier taker = Identifier.tryParse(a.faction);
        // The clock is reset before conquering, so a failed conquest starts the siege over.
        a.besiege(0);
        // A faction id that does not parse can never take the holding.
        if (taker != null
                && HoldingTotems.conquer(server.overworld(), realm, h, taker, true).isPresent())
            realm.note(name + " took " + h.name + ".");
    }

    /**
     * Hand a standing unit back to its realm army: strike the army if no men are left, otherwise
     * write back its strength and morale and resume its march.
     */
    static void release(MinecraftServer server, WarCampaign.Unit u) {
        RealmArmy a = RealmLedger.get(server).army(u.realmArmy).orElse(null);
        if (a == null) return;
        int[] now = u.totals();
        int size = 0; for (int n : now) size += n;
        // An army with no men left is struck with an empty note instead of written back.
        if (size <= 0) { RealmArmies.strike(RealmLedger.get(server), a.id, ""); return; }
        a.fought(now, u.morale);
        RealmMarch.resume(RealmLedger.get(server), a);
        RealmLedger.get(server).setDirty();
    }

    /** Pass a table order to the realm army: hold stops it, retreat falls back, anything else marches. */
    static void ordered(MinecraftServer server, WarCampaign.Unit u, WarCampaign.OrderKind order) {
        RealmLedger realm = RealmLedger.get(server);
        RealmArmy a = realm.army(u.realmArmy).orElse(null);
        if (a == null) return;
        switch (order) {
            case HOLD -> RealmMarch.stop(realm, a);
            case RETREAT -> fallBack(server, realm, a, "Army " + a.id + " of the "
                    + Realm.factionName(a.faction));
            default -> {
                // March to the holding at or next to the target cell, if there is one.
                Holding dest = holdingNear(realm, u.targetX, u.targetZ);
                if (dest != null) RealmMarch.order(server, a, dest);
            }
        }
    }

    /** The holding within one cell of the given table cell, preferring the nearest cell, then the nearest holding. */
    static com.syrobex.murimcraft.realm.Holding holdingNear(RealmLedger realm, int x, int z) {
        Holding best = null;
        long bestD = Long.MAX_VALUE;
        // Centre of the table cell in blocks, with 64-block cells: cell 2 gives 160.0.
        double cx = (x + 0.5) * 64.0;
        double cz = (z + 0.5) * 64.0;
        for (com.syrobex.murimcraft.realm.Holding h : realm.holdings()) {
            int hx = WarSurface.cellOf(h.x), hz = WarSurface.cellOf(h.z);
            // Cell distance dominates; block distance from the cell centre breaks ties.
            int cells = Math.max(Math.abs(hx - x), Math.abs(hz - z));
            if (cells > 1) continue;
            // Cells weigh a million blocks each, so any holding one cell off ranks behind every
            // holding in the target cell.
            long d = cells * 1_000_000L + Math.round(Math.hypot(h.x - cx, h.z - cz));
            if (d < bestD) { bestD = d; best = h; }
        }
        return best;
    }
}
