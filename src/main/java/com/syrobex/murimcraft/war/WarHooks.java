package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.realm.WarGoals;
import com.syrobex.murimcraft.tang.TangGate;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/**
 * The one door into the ledger. Scoring acts come through {@link #apply}
 * via the named wrappers below, each passing its own score kind.
 *
 * A hook returns {@code true} only when the ledger accepted the change, so
 * callers can fall back to their own rules when no war applies.
 *
 * Scoring calls re-resolve the given sects to their sides before scoring.
 */
public final class WarHooks {

    private WarHooks() {}

    /** A cultivator of {@code actorSect} killed one of {@code enemySect}. */
    public static boolean kill(MinecraftServer server, Identifier actorSect, Identifier enemySect, double realm) {
        return apply(server, ScoreKind.KILL, actorSect, enemySect, realm);
    }

    /** A caravan owned by {@code ownerSect} was robbed by {@code robberSect}. */
    public static boolean caravanRobbed(MinecraftServer server, Identifier robberSect, Identifier ownerSect) {
        return apply(server, ScoreKind.CARAVAN_ROB, robberSect, ownerSect, 0);
    }

    /** {@code escortSect} escorted a caravan against {@code attackerSect}. */
    public static boolean caravanEscorted(MinecraftServer server, Identifier escortSect, Identifier attackerSect) {
        return apply(server, ScoreKind.CARAVAN_ESCORT, escortSect, attackerSect, 0);
    }

    /** {@code sect} captured a site from {@code fromSect}, worth {@code tierValue}. */
    public static boolean siteCaptured(MinecraftServer server, Identifier sect, Identifier fromSect, double tierValue) {
        return apply(server, ScoreKind.SITE, sect, fromSect, tierValue);
    }

    /** {@code sect} completed a front mission against {@code enemySect}. */
    public static boolean frontMission(MinecraftServer server, Identifier sect, Identifier enemySect, double value) {
        return apply(server, ScoreKind.MISSION, sect, enemySect, value);
    }

    /** {@code victimSect}'s commander fell to {@code killerSect}; scored for the killer's side. */
    public static boolean commanderDied(MinecraftServer server, Identifier victimSect, Identifier killerSect) {
        // Argument order is swapped here: the killer becomes the actor and the victim the enemy.
        return apply(server, ScoreKind.COMMANDER_DEATH, killerSect, victimSect, 0);
    }

    /** A {@code victimSect} soldier died to {@code killerSect}; scored with the victim's side as actor. */
    public static boolean soldierDied(MinecraftServer server, Identifier victimSect, Identifier killerSect) {
        // The victim's side is passed as actor, unlike commanderDied which passes the killer's
        // side; WarMath decides what a soldier death scores for whom.
        return apply(server, ScoreKind.SOLDIER_DEATH, victimSect, killerSect, 0);
    }

    /** Stamp a war goal as held (or not); logs only when the flag actually flips. */
    public static boolean setGoalHeld(MinecraftServer server, Identifier sect, Identifier other, boolean held) {
        WarLedger ledger = WarLedger.get(server);
        WarState before = ledger.state();
        var out = WarMath.setGoalHeld(before, sect, other, held);
        boolean ok = write(server, out);
        // The flip test reads the war from the state before the write, so a call that leaves the
        // flag unchanged still writes but logs nothing.
        if (ok) before.activeBetween(sect, other)
                .filter(w -> w.goalHeld() != held)
                .ifPresent(w -> WarLog.note(server, WarLog.Kind.GOAL, w.id(),
                        sect.toString(), other.toString(), held ? "held" : "lost",
                        0, 0, 0, 0, 0));
        return ok;
    }

    /** Overwrite a sect's war-power. */
    public static boolean setSectPower(MinecraftServer server, Identifier sect, double power) {
        return write(server, WarMath.setPower(WarLedger.get(server).state(), sect, power));
    }

    /** Declare a war; the returned outcome carries any failure. */
    public static WarMath.Outcome declare(MinecraftServer server, Identifier attacker, Identifier defender,
                                          WarSize size, CasusBelli casus, Optional<String> budget,
                                          boolean admin) {
        WarLedger ledger = WarLedger.get(server);
        // The outcome is persisted before anything is logged or announced, so a failed declaration
        // leaves no log entry and no announcement.
        var out = writeOutcome(server, WarMath.declare(ledger.state(), attacker, defender, size, casus, budget, admin,
                WarTicker.rules(server)));
        if (out.ok()) {
            out.state().activeBetween(attacker, defender).ifPresent(w ->
                    WarLog.note(server, WarLog.Kind.DECLARED, w.id(), attacker.toString(), defender.toString(),
                            size.name().toLowerCase(java.util.Locale.ROOT) + ":"
                                    + casus.name().toLowerCase(java.util.Locale.ROOT),
                            0, 0, 0, 0, 0));
            WarAnnounce.declared(server, attacker, defender, size, casus);
        }
        return out;
    }

    /** Make peace in a war; the returned outcome carries any failure. */
    public static WarMath.Outcome peace(MinecraftServer server, String warId, WarState.Term term, boolean mutual) {
        var out = writeOutcome(server, WarMath.peace(WarLedger.get(server).state(), warId, term, mutual,
                WarTicker.rules(server), WarTicker.view(server)));
        if (out.ok()) {
            out.state().war(warId).ifPresent(w ->
                    WarLog.note(server, WarLog.Kind.ENDED, w.id(), w.attacker().toString(), w.defender().toString(),
                            w.end().name().toLowerCase(java.util.Locale.ROOT) + ":" + w.peaceNote()
                                    + (mutual ? ":mutual" : ""),
                            0, 0, 0, 0, 0));
            // Runs after the ENDED note so the log records the end before goals are settled and
            // the campaign disbanded.
            ended(server, warId);
        }
        return out;
    }

    /** Move the front line between two sects to the given position. */
    public static WarMath.Outcome setFront(MinecraftServer server, Identifier sect, Identifier enemy, int x, int z) {
        var out = writeOutcome(server, WarMath.setFront(WarLedger.get(server).state(), sect, enemy, x, z));
        if (out.ok()) {
            // With no active war between the two sects after the move, the front entry is logged
            // under an empty war id.
            String warId = out.state().activeBetween(sect, enemy).map(WarState.War::id).orElse("");
            WarLog.note(server, WarLog.Kind.FRONT, warId, sect.toString(), enemy.toString(), "",
                    0, x, z, 0, 0);
        }
        return out;
    }

    /** A player enlists with {@code sect}. Not sect-keyed: no side resolution. */
    public static WarMath.Outcome enlist(MinecraftServer server, String playerId, Identifier sect) {
        var out = writeOutcome(server, WarMath.enlist(WarLedger.get(server).state(), playerId, sect));
        if (out.ok()) WarLog.note(server, WarLog.Kind.ENLISTED, "", sect.toString(), "", playerId, 0,
                0, 0, 0, 0);
        return out;
    }

    /** Returns true iff the ledger accepted the score. */
    private static boolean apply(MinecraftServer server, ScoreKind kind, Identifier actorSect, Identifier enemySect, double units) {
        WarLedger ledger = WarLedger.get(server);
        WarState before = ledger.state();
        // Both sides are resolved against the same pre-score state; each call passes the other
        // sect as context, so swapping arguments changes the result.
        Identifier actor = WarSides.resolve(before, actorSect, enemySect);
        Identifier enemy = WarSides.resolve(before, enemySect, actorSect);
        var out = WarMath.apply(before, kind, actor, enemy, units, WarTicker.rules(server), WarTicker.view(server));
        boolean ok = write(server, out);
        if (ok) {
            // The war is looked up in the pre-score state; a score that lands while no war is
            // active is written but never logged.
            before.activeBetween(actor, enemy).ifPresent(w -> {
                // The delta compares part sums before and after; if the war vanished from the new
                // state, now falls back to was and the logged delta is 0.
                long was = w.parts().sum(), now = ledger.state().war(w.id())
                        .map(x -> x.parts().sum()).orElse(was);
                WarLog.note(server, WarLog.Kind.SCORE, w.id(), actor.toString(), enemy.toString(),
                        kind.name().toLowerCase(java.util.Locale.ROOT), now - was, 0, 0, 0, 0);
                // A score can end a war — route the aftermath
                ledger.state().war(w.id()).filter(x -> x.end() != WarEnd.ACTIVE).ifPresent(x -> {
                    WarLog.note(server, WarLog.Kind.ENDED, x.id(), x.attacker().toString(),
                            x.defender().toString(),
                            x.end().name().toLowerCase(java.util.Locale.ROOT) + ":" + x.peaceNote(),
                            0, 0, 0, 0, 0);
                    ended(server, x.id());
                });
            });
        }
        return ok;
    }

    /**
     * Aftermath of a finished war: announce it, settle goals, notify the tang
     * gate, then disband the campaign.
     */
    static void ended(MinecraftServer server, String warId) {
        WarLedger ledger = WarLedger.get(server);
        // A war that is still active, or unknown, skips announce, goal settling and tang notice,
        // but the campaign is disbanded regardless.
        ledger.state().war(warId).filter(w -> w.end() != WarEnd.ACTIVE).ifPresent(w -> {
            WarAnnounce.ended(server, w);
            WarGoals.settle(server, w);
            TangGate.onEnded(server, w);
        });
        // Disbanding is unconditional, so calling this for an active war still tears down the
        // campaign.
        WarCampaign.disband(server);
    }

    private static boolean write(MinecraftServer server, WarMath.Outcome out) {
        return writeOutcome(server, out).ok();
    }

    /** Persist only on success — failures stay free of state changes. */
    private static WarMath.Outcome writeOutcome(MinecraftServer server, WarMath.Outcome out) {
        // The ledger is replaced only on success; a failed outcome is returned untouched and
        // nothing is marked dirty.
        if (out.ok()) WarLedger.get(server).update(out.state());
        return out;
    }
}
