package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmSpies;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarSides;
import com.syrobex.murimcraft.war.WarState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * The chase after an offender: whether a crime falls under an open war between the offender's sect
 * and the land's sect, the grievances a crime files between two realms, and the captains and elders
 * called onto a player once the debt owed is high enough.
 */
public final class Pursuit {

    private Pursuit() {}

    /** The sect id of a jurisdiction. */
    private static Identifier law(String jurisdiction) {
        return Identifier.fromNamespaceAndPath("murimcraft", jurisdiction);
    }

    /**
     * Is there an active war between the given sect and the sect that holds the jurisdiction? A sect
     * is never at war with its own ground, and a missing sect or jurisdiction means no war.
     */
    public static boolean frozen(WarState state, @Nullable Identifier sect, String jurisdiction) {
        // jurisdiction is not annotated nullable but is still checked, since atWar passes through
        // its own null check only.
        if (sect == null || jurisdiction == null || jurisdiction.isEmpty()) {
            return false;
        }
        Identifier land = law(jurisdiction);
        if (sect.equals(land)) {
            return false;   // own ground
        }
        // Each side is resolved with the other as context, so the war is looked up between the
        // resolved sides, not the raw ids.
        Identifier from = WarSides.resolve(state, sect, land);
        Identifier to = WarSides.resolve(state, land, sect);
        return state.activeBetween(from, to).isPresent();   // some war between you and that soil
    }

    /** {@link #frozen} for a player's own sect, read from the server's war ledger. */
    public static boolean atWar(ServerPlayer p, @Nullable String jurisdiction) {
        if (jurisdiction == null) {
            return false;
        }
        Identifier sect = MurimAttachments.get(p).sect().orElse(null);
        if (sect == null) {
            return false;
        }
        return frozen(WarLedger.get(p.level().getServer()).state(), sect, jurisdiction);
    }

    /** The realm a piece of ground belongs to, as a string id, or empty for free land. */
    static Optional<String> realmOfLand(String jurisdiction) {
        return WarSides.realmOf(law(jurisdiction)).map(Identifier::toString);
    }

    /**
     * Grieve the realm whose ground was just wronged, if the two realms differ: every
     * {@link CrimeRules.Pursuit#grievanceTaels} taels of offence is one grievance point for the
     * wronged realm against the offender's. Same-realm offences grieve no one.
     */
    static void grieve(ServerPlayer p, String jurisdiction, int taels) {
        MinecraftServer server = p.level().getServer();
        // Without a server there is no registry or spy ledger to write to, so nothing is grieved.
        if (server == null) {
            return;
        }
        Optional<String> victim = realmOfLand(jurisdiction);
        Optional<String> sender = RealmGovernance.realmOf(p);
        if (victim.isEmpty() || sender.isEmpty() || victim.get().equals(sender.get())) {
            return;
        }
        // Integer division drops the remainder: with grievanceTaels 50, 120 taels give 2 points
        // and 49 give none.
        int points = taels / CrimeRules.get(server.registryAccess()).pursuit().grievanceTaels();
        if (points > 0) {
            RealmSpies.get(server).grieve(victim.get(), sender.get(), points);
        }
    }

    /**
     * A war crime on another sect's ground: scores a kill in the war for the land's sect against the
     * killer's sect (if he has one and the score is positive), grieves the land's realm by the
     * murder bounty, and tells the player.
     */
    static void warCrime(ServerPlayer p, String jurisdiction, @Nullable LivingEntity victim) {
        MinecraftServer server = p.level().getServer();
        // Unlike grieve, the server is not null-checked here.
        CrimeRules rules = CrimeRules.get(server.registryAccess());
        Identifier sect = MurimAttachments.get(p).sect().orElse(null);
        if (sect != null && rules.pursuit().warCrimeScore() > 0f) {
            WarHooks.kill(server, law(jurisdiction), sect, rules.pursuit().warCrimeScore());
        }
        // The grievance is sized by the murder bounty.
        grieve(p, jurisdiction, rules.bounty("murder", Jurisdictions.cultLaw(jurisdiction), 0));
        p.sendSystemMessage(Component.translatable("murimcraft.crime.war_crime",
                Jurisdictions.name(jurisdiction)).withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Calls enforcing captains (and, above the elder threshold, ranked elders) within reach onto a
     * player who owes at least the captain threshold. Throttled per player to once per
     * {@link CrimeRules.Pursuit.Escalate#every}. Those close enough attack, the rest walk over; each
     * one announces himself the first time he is called in a chase.
     */
    public static void escalate(ServerPlayer p, ServerLevel level, String here, int owed) {
        CrimeRules.Pursuit.Escalate rule = CrimeRules.get(level.registryAccess()).pursuit().escalate();
        if (owed < rule.captainFrom()) {
            return;
        }
        long now = level.getGameTime();
        Long next = NEXT_LOOK.get(p.getUUID());
        // Skips only while now lies in [next - every, next); a stored time more than one interval
        // ahead, e.g. from a reset game clock, no longer blocks the check.
        if (next != null && now < next && now >= next - rule.every()) {
            return;
        }
        // The next check is set before any villager is found, so a call that reaches no one still
        // spends the interval.
        NEXT_LOOK.put(p.getUUID(), now + rule.every());

        boolean elders = owed >= rule.elderFrom();
        // The set is created on first escalation and lives until forget or clear; a villager is
        // announced once per chase, not once per call.
        Set<UUID> called = CALLED.computeIfAbsent(p.getUUID(), k -> new HashSet<>());
        for (SectVillager v : level.getEntitiesOfClass(SectVillager.class,
                p.getBoundingBox().inflate(rule.reach()), c -> Guards.enforces(c, here)
                        && (captain(c) || (elders && elder(c))) && Crimes.inScene(p, c))) {
            // A villager keeps a living target other than this player; a dead target or no target
            // frees him to be called.
            if (v.getTarget() != null && v.getTarget() != p && v.getTarget().isAlive()) {
                continue;   // busy with someone else
            }
            // 144 is 12 squared, so villagers within twelve blocks attack and farther ones only
            // walk over.
            if (v.distanceToSqr(p) <= 144.0) {
                v.setTarget(p);
            } else if (!v.isNoAi()) {
                v.getNavigation().moveTo(p, 0.9);
            }
            if (called.add(v.getUUID())) {
                // A villager who is both ranked and a captain counts as a captain, matching
                // elder() excluding captains.
                String key = captain(v) ? "murimcraft.crime.escalate.captain"
                        : "murimcraft.crime.escalate.elder";
                p.sendSystemMessage(Component.translatable("murimcraft.master.say", v.getDisplayName(),
                        Component.translatable(key)).withStyle(ChatFormatting.RED));
            }
        }
    }

    static boolean captain(SectVillager v) {
        return "guard_captain".equals(v.cityRole());
    }

    /** A ranked villager who is not a guard captain. */
    static boolean elder(SectVillager v) {
        return !v.rank().isEmpty() && !captain(v);
    }

    /** Test-observable: has this villager been drawn into the player's chase yet? */
    public static boolean called(ServerPlayer player, SectVillager v) {
        Set<UUID> s = CALLED.get(player.getUUID());
        return s != null && s.contains(v.getUUID());
    }

    // --- per-player watchfulness state ---

    /** pursued-player UUID -> game time of the next escalation check */
    private static final Map<UUID, Long> NEXT_LOOK = new HashMap<>();
    /** pursued-player UUID -> the villagers already drawn into this chase */
    private static final Map<UUID, Set<UUID>> CALLED = new HashMap<>();

    /** Test-observable: forget a player's chase so each case stands alone. */
    public static void forgetForTest(UUID player) {
        forget(player);
    }

    /**
     * Both maps are keyed by player UUID and must be cleared together, or a stale throttle would
     * outlive the called set.
     */
    static void forget(UUID player) {
        NEXT_LOOK.remove(player);
        CALLED.remove(player);
    }

    static void clear() {
        NEXT_LOOK.clear();
        CALLED.clear();
    }
}
