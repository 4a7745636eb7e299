package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.data.Faction;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Turns a committed act into a bounty. Witnesses are looked for; a guard of the jurisdiction who
 * saw it books the bounty at once, while bystanders raise a {@link Report} that is booked when one
 * of them reaches a guard or when it falls due ({@link #tick}). If every witness dies first, the
 * report is dropped.
 */
public final class Crimes {
    /** Crime ids, the keys the bounty rules are looked up by. */
    public static final String THEFT = "theft", GARDEN_THEFT = "garden_theft", ASSAULT = "assault", ASSAULT_GUARD = "assault_guard", POISONING = "poisoning", MURDER = "murder", MURDER_GUARD = "murder_guard", MURDER_NAMED = "murder_named",
            RESISTING = "resisting_arrest", JAILBREAK = "jailbreak", ROBBERY = "robbery";

    /** What came of an act. */
    public enum Outcome {
        /** No jurisdiction here, or its law does not protect the victim. */
        NO_LAW,
        /** The law here puts no bounty on this act. */
        NO_BOUNTY,
        /** Nobody saw it. */
        UNSEEN,
        /** A guard of the jurisdiction saw it; the bounty is booked now. */
        REPORTED,
        /** Bystanders saw it; their report has not been booked yet. */
        PENDING,
        /** Creative or spectator mode. */
        EXEMPT,
        /** The player is at war with this jurisdiction. */
        WAR
    }

    /** A report raised by bystanders and not yet booked. */
    static final class Report {
        final java.util.UUID player;
        final String jurisdiction, crime;
        final int taels;
        final long due;
        final java.util.List<java.util.UUID> witnesses;
        /** The guard the witnesses walk to, if one was near. */
        java.util.@Nullable UUID guard;

        Report(java.util.UUID player, String jurisdiction, String crime, int taels, long due,
                java.util.List<java.util.UUID> witnesses) {
            this.player = player;
            this.jurisdiction = jurisdiction;
            this.crime = crime;
            this.taels = taels;
            this.due = due;
            this.witnesses = witnesses;
        }
    }

    /**
     * Reports are kept in the order they were raised; tick, flush and witnessDied remove entries
     * only through an iterator while walking it.
     */
    private static final java.util.List<Report> PENDING = new java.util.ArrayList<>();

    /** Time spent in witness scans, and how many scans ran. */
    static long scans;
    static long scanNanos;

    /** Per player: the last witness scan and where it was made. */
    private record Scan(long tick, BlockPos at, java.util.List<AbstractVillager> seen) {
    }

    /**
     * Only the latest scan per player is kept, so a new scan always replaces the old one; clear()
     * empties this with the other tables.
     */
    private static final Map<java.util.UUID, Scan> LAST_SCAN = new HashMap<>();

    /** Per victim: when each player last assaulted it. */
    private static final Map<java.util.UUID, Map<java.util.UUID, Long>> ASSAULTED = new HashMap<>();

    private Crimes() {
    }

    /**
     * Call once the act has happened. {@code value} is passed on to the bounty rules.
     */
    public static Outcome commit(ServerPlayer player, BlockPos at, String crime, int value, @Nullable LivingEntity victim) {
        // Witnessing and booking need server entities, so an act on a client-side level is treated
        // as lawless.
        if (!(player.level() instanceof ServerLevel level))
            return Outcome.NO_LAW;
        if (player.gameMode.getGameModeForPlayer() == GameType.CREATIVE
                || player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR)
            return Outcome.EXEMPT;
        String jurisdiction = Jurisdictions.at(level, at.getX(), at.getZ());
        if (jurisdiction == null)
            return Outcome.NO_LAW;
        if (victim != null && !protects(level, jurisdiction, victim))
            return Outcome.NO_LAW;

        // At war, acts are not crimes; killings are handed to Pursuit instead.
        if (Pursuit.atWar(player, jurisdiction)) {
            // The && binds tighter than ||: any MURDER counts, while MURDER_NAMED counts only when
            // the victim is not a warrior. A null victim is not a warrior, so a named murder with
            // no victim still counts.
            if (MURDER.equals(crime) || MURDER_NAMED.equals(crime) && !guard(victim))
                Pursuit.warCrime(player, jurisdiction, victim);
            return Outcome.WAR;
        }
        CrimeRules rules = CrimeRules.get(level.registryAccess());
        var caught = Jurisdictions.cultLaw(jurisdiction);
        // A bounty of zero or less means the rules leave this act unpunished, whatever it is
        // worth.
        int taels = rules.bounty(crime, caught, value);
        if (taels <= 0)
            return Outcome.NO_BOUNTY;

        java.util.List<AbstractVillager> seen = witnesses(level, player, at, rules.witness());
        if (seen.isEmpty())
            return Outcome.UNSEEN;

        // A masked offender is booked under the masked line instead of the land itself.
        String line = Masks.worn(player) ? Masks.line(jurisdiction) : jurisdiction;
        AbstractVillager warrior = firstGuard(seen, jurisdiction);
        if (warrior != null) {
            say(level, warrior, Component.translatable("murimcraft.crime.guard_saw"));
            land(player, line, crime, taels, level.getGameTime());
            return Outcome.REPORTED;
        }

        // Only bystanders saw it: the nearest one cries out and the report waits.
        AbstractVillager crier = seen.get(0);
        shout(level, crier, crime);

        java.util.List<java.util.UUID> ids = new java.util.ArrayList<>(seen.size());
        for (AbstractVillager w : seen)
            ids.add(w.getUUID());
        Report r = new Report(player.getUUID(), line, crime, taels,
                level.getGameTime() + rules.witness().reportTicks(), ids);
        // The guard is sought around the crier, not the crime scene, because the crier is the one
        // who walks there.
        SectVillager guard = nearestGuard(level, crier, rules.witness().guardReach(), jurisdiction);
        if (guard != null) {
            // Without a guard the report is still queued and is booked only when it falls due.
            r.guard = guard.getUUID();
            for (AbstractVillager w : seen) {
                if (w.isAlive() && w != victim) // the victim does not walk to the guard
                    w.getNavigation().moveTo(guard, 0.75);
            }
        }
        PENDING.add(r);
        return Outcome.PENDING;
    }

    /** The first witness who is a guard serving {@code jurisdiction}'s law, if any. */
    private static @Nullable AbstractVillager firstGuard(java.util.List<AbstractVillager> seen, String jurisdiction) {
        for (AbstractVillager v : seen)
            if (guard(v) && servesLaw(v, jurisdiction))
                return v;
        return null;
    }

    /** Whether {@code e} enforces {@code jurisdiction}'s law. */
    public static boolean servesLaw(Entity e, String jurisdiction) {
        return e instanceof SectVillager v && Guards.enforces(v, jurisdiction);
    }

    /**
     * Does {@code jurisdiction}'s law protect {@code victim}? It protects anyone without a sect,
     * its own sect and allies, its guards, and members of factions not hostile to the land's.
     */
    static boolean protects(ServerLevel level, String jurisdiction, LivingEntity victim) {
        Identifier sect = victim instanceof SectVillager v ? v.sect()
                : victim instanceof SectMaster m ? m.sect() : null;
        if (sect == null)
            return true;
        Identifier land = Identifier.fromNamespaceAndPath("murimcraft", jurisdiction);
        if (sect.equals(land) || Factions.allied(sect, land))
            return true;
        if (victim instanceof SectVillager guard && Guards.enforces(guard, jurisdiction))
            return true;
        RegistryAccess access = level.registryAccess();
        Optional<Identifier> mine = Factions.ofSect(access, land);
        Optional<Identifier> theirs = Factions.ofSect(access, sect);
        if (mine.isPresent() && theirs.isPresent() && !mine.equals(theirs)) {
            Map<Identifier, Faction> factions = Factions.all(access);
            // A land faction with no entry for the other faction counts as neutral (0), which
            // keeps protection.
            float relation = factions.get(mine.get()).relations().getOrDefault(theirs.get(), 0f);
            // Only a hostile relation (at or below -0.5) withdraws protection.
            return relation > -0.5f;
        }
        return true;
    }

    /** Whether {@code e} is a warrior villager. */
    public static boolean guard(Entity e) {
        return e instanceof SectVillager v && v.isWarrior();
    }

    /**
     * Villagers who can see {@code player}: guards first, then by distance. A scan is reused for
     * acts within four blocks of it during the rule's scan gap, keeping only those still alive.
     */
    static java.util.List<AbstractVillager> witnesses(ServerLevel level, ServerPlayer player, BlockPos at,
            CrimeRules.Witness rule) {
        long now = level.getGameTime();
        Scan last = LAST_SCAN.get(player.getUUID());
        // The now >= last.tick test stops a reused scan when the game clock has gone backwards,
        // for example after a time reset. Example with a gap of 20: a scan at tick 100 serves acts
        // up to tick 119 within four blocks.
        if (last != null && now - last.tick < rule.scanGap() && now >= last.tick
                && last.at.closerThan(at, 4.0)) {
            // Cached villagers may have died since the scan, so the living are filtered again.
            // Sight and range are not checked again.
            return last.seen.stream().filter(LivingEntity::isAlive).toList();
        }
        long t0 = System.nanoTime();
        // The night range is used only when it is dark outside and the block light at the scene is
        // below the rule's threshold. Daytime or a lit spot uses the normal range.
        double r = level.isDarkOutside() && level.getMaxLocalRawBrightness(at) < rule.light()
                ? rule.nightRange() : rule.range();
        // A mask shrinks the range at which anyone notices.
        if (Masks.worn(player))
            r *= CrimeRules.get(level.registryAccess()).underworld().mask().witnessFactor();
        // The box is only a coarse filter; the squared distance keeps the witness area a sphere of
        // radius r around the player.
        double r2 = r * r;
        java.util.List<AbstractVillager> seen = level.getEntitiesOfClass(AbstractVillager.class,
                new AABB(at).inflate(r),
                // Cheap checks first; the line-of-sight ray last.
                v -> v.isAlive() && !v.entityTags().contains("murimcraft.black_market")
                        && v.distanceToSqr(player) <= r2
                        && inScene(player, v)
                        && v.hasLineOfSight(player));
        // getEntitiesOfClass may return a list that cannot be changed, so it is copied before
        // sorting.
        seen = new java.util.ArrayList<>(seen);
        seen.sort((a, b) -> guard(a) != guard(b)
                ? guard(a) ? -1 : 1
                : Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        scanNanos += System.nanoTime() - t0;
        scans++;
        // The cache stores an unmodifiable copy, so later changes to the returned list cannot
        // reach it.
        LAST_SCAN.put(player.getUUID(), new Scan(now, at.immutable(), java.util.List.copyOf(seen)));
        return seen;
    }

    /**
     * Mean cost of an uncached witness scan.
     * @param n how many scans to run
     * @return nanoseconds per scan
     */
    public static long measureScan(ServerLevel level, ServerPlayer player, BlockPos at, int n) {
        CrimeRules.Witness rule = CrimeRules.get(level.registryAccess()).witness();
        long t0 = System.nanoTime();
        for (int i = 0; i < n; i++) {
            // The cache entry is dropped each round so that every iteration runs a full scan.
            LAST_SCAN.remove(player.getUUID());
            witnesses(level, player, at, rule);
        }
        LAST_SCAN.remove(player.getUUID());
        // Math.max guards against dividing by zero when n is zero or negative.
        return (System.nanoTime() - t0) / Math.max(1, n);
    }

    private static @Nullable SectVillager nearestGuard(ServerLevel level, Entity from, double reach, String jurisdiction) {
        SectVillager best = null;
        double bestD = Double.MAX_VALUE;
        // The comparison with bestD is strict, so ties keep the first guard the level returned.
        for (SectVillager v : level.getEntitiesOfClass(SectVillager.class, from.getBoundingBox().inflate(reach),
                g -> g.isWarrior() && g.isAlive() && inScene(from, g)
                        && servesLaw(g, jurisdiction))) {
            double d = v.distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = v;
            }
        }
        return best;
    }

    /** Optional filter on who may witness or answer; when unset, everyone may. */
    public static volatile java.util.function.@Nullable BiPredicate<Entity, Entity> testScene;

    static boolean inScene(Entity from, Entity who) {
        // The field is read once into a local so that a concurrent change cannot null it between
        // the check and the call.
        var scene = testScene;
        return scene == null || scene.test(from, who);
    }

    private static void shout(ServerLevel level, AbstractVillager crier, String crime) {
        say(level, crier, Component.translatable("murimcraft.crime.shout." + crime));
    }

    /** Sends the speaker's line to every player within 32 blocks. */
    private static void say(ServerLevel level, Entity speaker, Component what) {
        Component line = Component.translatable("murimcraft.master.say", speaker.getName(), what);
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(speaker) < 32.0 * 32.0)
                p.sendSystemMessage(line);
    }

    /**
     * Books a reported crime on the player's record and tells them what they now owe, unless
     * they are at war with the land by then.
     */
    static void land(ServerPlayer player, String jurisdiction, String crime, int taels, long gameTime) {
        // Example: game time 50,000 falls on day 2.
        long day = gameTime / 24000L;
        // If war broke out between the act and its booking, the report is discarded without a
        // bounty.
        if (Pursuit.atWar(player, Masks.land(jurisdiction)))
            return;
        Crime.update(player, x -> x.add(jurisdiction, taels, day).noted(jurisdiction, crime));
        Pursuit.grieve(player, Masks.land(jurisdiction), taels);
        // A masked act costs no sect standing.
        if (!Masks.masked(jurisdiction))
            SectDiscipline.forfeit(player, jurisdiction, taels);
        int owed = Crime.owed(player, jurisdiction);
        CrimeRules.Tier tier = CrimeRules.get(player.level().registryAccess()).tier(owed);
        player.sendSystemMessage(Component.translatable("murimcraft.crime.reported",
                Component.translatable("murimcraft.crime.name." + crime), Jurisdictions.name(jurisdiction),
                owed, Component.translatable("murimcraft.crime.tier." + tier.id())).withStyle(ChatFormatting.RED));
    }

    /**
     * Books pending reports once a witness has reached the guard or the report is due. Reports
     * against a player who stays offline are dropped a day after they fall due.
     */
    static void tick(MinecraftServer server) {
        if (PENDING.isEmpty())
            return;
        // Reports are timed by the overworld clock.
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        java.util.Iterator<Report> it = PENDING.iterator();
        while (it.hasNext()) {
            Report r = it.next();
            // A report can lose all its witnesses without witnessDied running; an empty report is
            // dropped here as well.
            if (r.witnesses.isEmpty()) {
                it.remove();
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(r.player);
            boolean arrived = false;
            // A witness within 3.5 blocks of the guard has delivered the report.
            Entity guard = r.guard == null ? null : find(server, r.guard);
            if (guard != null)
                for (java.util.UUID id : r.witnesses) {
                    Entity w = find(server, id);
                    // The level check stops distances being measured across dimensions.
                    if (w != null && w.level() == guard.level() && w.distanceToSqr(guard) < 3.5 * 3.5) {
                        arrived = true;
                        break;
                    }
                }
            // Nothing is booked before the report is due unless a witness has reached the guard.
            if (!arrived && now < r.due)
                continue;
            if (player == null) {
                // An offline player keeps the report for 24,000 ticks past its due time, and it is
                // booked if they log in meanwhile.
                if (now - r.due > 24_000)
                    it.remove();
                continue;
            }
            land(player, r.jurisdiction, r.crime, r.taels, now);
            it.remove();
        }
    }

    /** Books every pending report against {@code player} that still has a living witness. */
    public static void flush(ServerPlayer player) {
        java.util.Iterator<Report> it = PENDING.iterator();
        while (it.hasNext()) {
            Report r = it.next();
            if (!r.player.equals(player.getUUID()))
                continue;
            // The report is removed before land() so it can never be booked twice.
            it.remove();
            if (!r.witnesses.isEmpty())
                land(player, r.jurisdiction, r.crime, r.taels, player.level().getGameTime());
        }
    }

    public static int pending(ServerPlayer player) {
        return (int) PENDING.stream().filter(r -> r.player.equals(player.getUUID())).count();
    }

    static @Nullable Entity find(MinecraftServer server, java.util.UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null)
                return e;
        }
        return null;
    }

    /** A dead witness reports nothing; a report left without witnesses is dropped. */
    static void witnessDied(java.util.UUID id) {
        if (PENDING.isEmpty())
            return;
        java.util.Iterator<Report> it = PENDING.iterator();
        while (it.hasNext()) {
            Report r = it.next();
            r.witnesses.remove(id);
            if (r.witnesses.isEmpty())
                it.remove();
        }
    }

    /** False if {@code player} already assaulted {@code victim} within the last {@code gap} ticks. */
    static boolean newAssault(ServerPlayer player, LivingEntity victim, int gap) {
        long now = player.level().getGameTime();
        // Once the table holds more than 512 victims it is wiped; recent assaults are then
        // forgotten and can be counted again.
        if (ASSAULTED.size() > 512)
            ASSAULTED.clear();
        Map<java.util.UUID, Long> by = ASSAULTED.computeIfAbsent(victim.getUUID(), k -> new HashMap<>());
        Long last = by.get(player.getUUID());
        // If the clock went backwards (now < last), the old entry is ignored and the assault
        // counts as new.
        if (last != null && now - last < gap && now >= last)
            return false;
        by.put(player.getUUID(), now);
        return true;
    }

    static void clear() {
        PENDING.clear();
        LAST_SCAN.clear();
        ASSAULTED.clear();
    }
}
