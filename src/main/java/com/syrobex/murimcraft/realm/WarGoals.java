package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.war.WarAnnounce;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarState;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * War-goal resolution: when a war with a holding as its goal ends in the attacker's
 * favor, that holding changes hands to the attacker.
 */
public final class WarGoals {
    private WarGoals() {}

    /**
     * Settle {@code war}'s goal, if it had one and its end favored the attacker.
     *
     * @return the captured holding, or empty (no goal, holding gone, already the
     *         attacker's, or no transfer happened)
     */
    public static Optional<Holding> settle(MinecraftServer server, WarState.War war) {
        // Looks the ledger up by itself rather than through Realm.found.
        RealmLedger ledger = RealmLedger.get(server);
        String key = ledger.warGoal(war.id());
        // An empty key means the war had no holding goal.
        if (key.isEmpty()) return Optional.empty();
        // The goal is cleared before checking the result, so it is settled once and dropped even
        // if nothing is taken.
        ledger.clearWarGoal(war.id());
        // An ACTIVE war has not ended and transfers nothing.
        if (war.end() == WarEnd.ACTIVE || !flips(war)) return Optional.empty();
        Holding goal = ledger.holdingByKey(key).orElse(null);
        // nothing to take if the attacker already holds it
        if (goal == null || goal.faction().equals(war.attacker().toString())) return Optional.empty();
        // Owners whose faction id does not parse cannot be named in the announcement and garrison
        // handover, so nothing is moved.
        Identifier loser = Identifier.tryParse(goal.faction());
        ServerLevel level = server.overworld();
        // Announcement and garrison handover happen only if the transfer succeeded.
        if (loser == null || HoldingTotems.transfer(level, ledger, goal, war.attacker(), null).isEmpty())
            return Optional.empty();
        WarAnnounce.captured(server, goal.name, war.attacker(), loser);
        // the loser's garrison is handed over with the holding
        RealmGarrison.handOver(server, goal, loser);
        return Optional.of(goal);
    }

    /** Whether the war's end transfers the goal: only with terms (parts sum > 0),
     *  and then by the kind of end and its peace note. */
    static boolean flips(WarState.War war) {
        // A war with no terms never moves the holding.
        if (war.parts().sum() <= 0) return false;
        String note = war.peaceNote();
        return switch (war.end()) {
            // An enforced peace moves the holding only when its note starts with "site".
            case ENFORCED -> note.startsWith("site");
            // surrender or exhaustion counts unless there was no note or a white peace
            case FORCED_SURRENDER, EXHAUSTED -> !note.isEmpty() && !note.startsWith("white");
            // Every other kind of end leaves the holding where it is.
            default -> false;
        };
    }
}
