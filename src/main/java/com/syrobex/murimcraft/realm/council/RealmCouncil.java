/*
 * Keeps at most one open council motion per faction as server-wide saved data and decides it by
 * vote. Motions open through proposeWar, or through review, the decree gate that install hands to
 * RealmDecrees. Opening notes the motion in the ledger, calls online members, then settles at
 * once. vote and the periodic tick also go through settle, which casts rule votes for absent
 * members, tallies the seated members' votes against the seat count and deadline, and once decided
 * removes the motion, announces it and may carry it out. The static approved marker and the
 * lastDeclare field carry state from carrying out back to review, proposeWar and refusal.
 */
package com.syrobex.murimcraft.realm.council;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.hierarchy.AllianceRanks;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.SeatRoll;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.hierarchy.TitleSeats;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.ai.RealmAi;
import com.syrobex.murimcraft.realm.decree.DecreeCommand;
import com.syrobex.murimcraft.realm.decree.DecreeRules;
import com.syrobex.murimcraft.realm.decree.RealmDecrees;
import com.syrobex.murimcraft.war.CasusBelli;
import com.syrobex.murimcraft.war.WarMath;
import com.syrobex.murimcraft.war.WarSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A faction's council and the motions it decides: a declaration of war or a decree the
 * faction's rules leave to the council. Open motions and their votes persist server-wide;
 * present members vote themselves, absent ones have their vote cast by rule.
 */
public final class RealmCouncil extends SavedData {

    /** What a council action did. */
    public enum Result {
        /** The vote was cast and the motion stays open. */
        OK,
        /** The player holds no seat in the council. */
        NOT_COUNCIL,
        /** The faction is no realm, or the player belongs to none. */
        NO_REALM,
        /** A motion is already before the council. */
        BUSY,
        /** No motion waits. */
        NO_MOTION,
        /** The enemy is the faction itself or no realm. */
        BAD_ENEMY,
        /** The motion is put before the council and stands open. */
        OPEN,
        /** The council approved it. */
        PASSED,
        /** The council refused it. */
        FAILED,
        /** Approved, but the declaration itself was refused. */
        REFUSED
    }

    /** One member's stand; {@code rule} marks a vote cast by rule for an absent member. */
    public record Vote(boolean yes, boolean rule) {
        /**
         * A saved vote without the rule field reads as the member's own vote, not one cast by
         * rule.
         */
        static final Codec<Vote> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("yes").forGetter(Vote::yes),
                Codec.BOOL.optionalFieldOf("rule", false).forGetter(Vote::rule)
        ).apply(i, Vote::new));
    }

    /** An open motion, as persisted. */
    public record Motion(String kind, String subject, String size, String casus, String goalKey,
                         String goalName, String mover, String moverName, int moverMerit,
                         Map<String, Vote> votes, long until, long day) {
        /**
         * Only kind, subject and until are required; every other field falls back to an empty
         * string, zero or an empty vote map. Votes are keyed by the voter's UUID string.
         */
        static final Codec<Motion> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("kind").forGetter(Motion::kind),
                Codec.STRING.fieldOf("subject").forGetter(Motion::subject),
                Codec.STRING.optionalFieldOf("size", "").forGetter(Motion::size),
                Codec.STRING.optionalFieldOf("casus", "").forGetter(Motion::casus),
                Codec.STRING.optionalFieldOf("goal", "").forGetter(Motion::goalKey),
                Codec.STRING.optionalFieldOf("goal_name", "").forGetter(Motion::goalName),
                Codec.STRING.optionalFieldOf("mover", "").forGetter(Motion::mover),
                Codec.STRING.optionalFieldOf("mover_name", "").forGetter(Motion::moverName),
                Codec.INT.optionalFieldOf("mover_merit", 0).forGetter(Motion::moverMerit),
                Codec.unboundedMap(Codec.STRING, Vote.CODEC).optionalFieldOf("votes", Map.of())
                        .forGetter(Motion::votes),
                Codec.LONG.fieldOf("until").forGetter(Motion::until),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(Motion::day)
        ).apply(i, Motion::new));

        /**
         * Map.copyOf leaves the stored votes unmodifiable, so every change goes through with,
         * which builds a fresh map and a new Motion.
         */
        public Motion { votes = Map.copyOf(votes); }

        /**
         * Any kind other than "war" is handled as a decree; review opens its motions with kind
         * "decree".
         */
        public boolean war() { return kind.equals("war"); }

        /**
         * Counts every stored vote, including votes from members who no longer hold a seat. settle
         * counts only current seat holders, so these totals, which status prints, can differ from
         * the tally that decides.
         */
        public int yes() { return (int) votes.values().stream().filter(Vote::yes).count(); }

        public int no() { return votes.size() - yes(); }

        /**
         * Counts the votes cast by castRuleVotes, whether yes or no.
         */
        public int byRule() { return (int) votes.values().stream().filter(Vote::rule).count(); }

        /**
         * Returns a copy with the voter's vote set; a second vote from the same key replaces the
         * first. The caller must store the result in motions and mark the data dirty, because this
         * motion is left unchanged.
         */
        Motion with(String voter, Vote vote) {
            Map<String, Vote> next = new HashMap<>(votes);
            next.put(voter, vote);
            return new Motion(kind, subject, size, casus, goalKey, goalName, mover, moverName,
                    moverMerit, next, until, day);
        }
    }

    /** A council seat and the one who holds it. */
    public record Member(UUID id, String name, String seat, boolean npc) {}

    // Faction id -> open motion, one per faction.
    public static final Codec<RealmCouncil> CODEC =
            Codec.unboundedMap(Codec.STRING, Motion.CODEC)
                    .xmap(RealmCouncil::new, c -> Map.copyOf(c.motions));

    /**
     * get loads this type from the overworld's data storage, and the no-argument constructor
     * supplies an empty council when nothing is saved yet.
     */
    public static final SavedDataType<RealmCouncil> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "realm_council"),
                    RealmCouncil::new, CODEC);

    /**
     * Insertion order is kept, so tick settles factions in the order their motions were first
     * opened.
     */
    private final Map<String, Motion> motions = new LinkedHashMap<>();

    public RealmCouncil() {}

    /**
     * Used by CODEC when decoding saved data.
     */
    private RealmCouncil(Map<String, Motion> saved) { motions.putAll(saved); }

    public static RealmCouncil get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one council record.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<Motion> motion(String faction) {
        return Optional.ofNullable(motions.get(faction));
    }

    /** Drops every open motion. */
    public void clear() {
        // Only marks the data dirty when there was something to drop, so clearing an empty council
        // does not trigger a save.
        if (!motions.isEmpty()) setDirty();
        motions.clear();
    }

    /** The council as it stands: the roll's seat holders, then named NPCs filling the bench up
     * to the rules' count. */
    public static List<Member> members(MinecraftServer server, String faction) {
        // Holders are listed seat by seat in the rules' order, then bench NPCs are added.
        CouncilRules rules = CouncilRules.of(faction);
        List<Member> out = new ArrayList<>();
        // No roll means the faction has no council: the list is empty, and status checks the same
        // condition.
        if (rules.roll().isEmpty()) return out;
        Identifier roll = Identifier.parse(rules.roll());
        // Runs before SeatRoll is read, so any seat changes it makes are seen by the loop below.
        // It only runs when the holder has titles.
        SectRanks.of(server, roll).filter(h -> !h.titles().isEmpty())
                .ifPresent(h -> TitleSeats.roll(server, h));
        SeatRoll seats = SeatRoll.get(server);
        for (String seat : rules.seats())
            for (SeatRoll.Holder h : seats.holders(roll, seat))
                out.add(new Member(h.id(), h.name(), seat, h.npc()));
        int k = 0;
        // Fills the bench up to npcFill with names taken in order. For example, with 2 seat
        // holders and npcFill 5, npcNames entries 0, 1 and 2 are added as "bench". Once the
        // holders reach npcFill, no NPCs are added, and npcNames needs at least npcFill minus the
        // holder count entries.
        while (out.size() < rules.npcFill()) {
            String name = rules.npcNames().get(k);
            // Bench votes are stored under this id, so settle and status find them only while
            // npcId returns the same id for the same roll and name.
            out.add(new Member(CouncilMath.npcId(rules.roll(), name), name, "bench", true));
            k++;
        }
        return out;
    }

    /** A member is present: an online player whom governance does not count as absent. */
    public static boolean present(MinecraftServer server, String faction, Member m) {
        // NPCs and offline players are never present, so castRuleVotes always casts their votes.
        if (m.npc() || server.getPlayerList().getPlayer(m.id()) == null) return false;
        RealmLedger ledger = Realm.found(server);
        // An online member still counts as absent if governance judges them so against the
        // ledger's last day and the faction's absentDays threshold.
        return RealmGovernance.present(ledger, m.id(), ledger.lastDay(),
                RealmAi.rules(ledger, faction).absentDays());
    }

    /** Where the player sits in the faction's council, if anywhere. */
    public static Optional<Member> seatOf(ServerPlayer player, String faction) {
        // Returns the first seat that matches the player; bench NPCs are skipped, so a player
        // never matches one.
        MinecraftServer server = player.level().getServer();
        for (var m : members(server, faction))
            if (!m.npc() && m.id().equals(player.getUUID())) return Optional.of(m);
        return Optional.empty();
    }

    /** The realm's standing that rule votes read: war, loyalty, treasury, the decree's price and
     * need, and the mover's merit. */
    static CouncilMath.Mood mood(MinecraftServer server, RealmLedger ledger, String faction,
                                 Motion motion) {
        // Computed once per rule-vote pass and passed to CouncilMath.ruleVote for each absent
        // member.
        boolean atWar = RealmAi.hasWar(server, faction);
        long loyalty = 0;
        int n = 0;
        // Averages loyalty over the faction's holdings. For example, holdings at 40 and 70 give
        // 55.0, and a faction with no holdings reads as 50.
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            loyalty += h.loyalty();
            n++;
        }
        // A faction with no treasury counts as holding 0 taels.
        long taels = ledger.treasury(faction).map(t -> t.taels()).orElse(0L);
        long price = 0;
        boolean needed = false;
        // War motions leave price at 0 and needed at false; only decrees read the decree's cost
        // and the steward's suggestion.
        if (!motion.war()) {
            price = DecreeRules.of(faction).decree(motion.subject())
                    .map(d -> (long) d.taels()).orElse(0L);
            // The decree counts as needed only when it is exactly the one RealmDecrees would
            // suggest for the faction right now.
            needed = RealmDecrees.suggestion(ledger, faction, atWar).equals(motion.subject());
        }
        return new CouncilMath.Mood(atWar, n == 0 ? 50 : (double) loyalty / n, taels, price,
                needed, motion.moverMerit());
    }

    /** Puts a motion before the council, notes it in the chronicle and calls the online members
     * who have not voted yet. */
    private Motion open(MinecraftServer server, String faction, Motion motion) {
        // Overwrites any motion already held for the faction. Both callers return BUSY or PENDING
        // before reaching this point if one is open.
        motions.put(faction, motion);
        setDirty();
        RealmLedger ledger = Realm.found(server);
        CouncilRules rules = CouncilRules.of(faction);
        // Uses the motion's own day, which is the day passed to review for decrees, not
        // necessarily the ledger's last day.
        ledger.note("Day " + motion.day() + ": " + who(motion, faction) + " put "
                + RealmCouncil.subject(faction, motion) + " before the " + rules.name() + ".");
        Component call = Component.literal("The " + rules.name() + " sits on "
                + RealmCouncil.subject(faction, motion) + ": /murim realm council vote yes|no ("
                + rules.voteMinutes() + " min).");
        // Only online, non-NPC members who have not yet voted are called, so a seated mover whose
        // yes was already recorded is skipped.
        for (Member m : members(server, faction)) {
            ServerPlayer p = m.npc() ? null : server.getPlayerList().getPlayer(m.id());
            if (p != null && !motion.votes().containsKey(m.id().toString()))
                p.sendSystemMessage(call);
        }
        return motion;
    }

    /** Casts a vote by rule for every absent member who has none yet. */
    private void castRuleVotes(MinecraftServer server, String faction) {
        Motion motion = motions.get(faction);
        if (motion == null) return;
        RealmLedger ledger = Realm.found(server);
        CouncilRules rules = CouncilRules.of(faction);
        // Built lazily, so the treasury and holdings are read only when at least one absent member
        // still lacks a vote.
        CouncilMath.Mood mood = null;
        Motion next = motion;
        for (Member m : members(server, faction)) {
            String key = m.id().toString();
            // Existing votes are never overwritten here. A member who comes back online can still
            // replace a rule vote through vote while the motion stays open.
            if (next.votes().containsKey(key) || present(server, faction, m)) continue;
            if (mood == null) mood = mood(server, ledger, faction, motion);
            next = next.with(key, new Vote(CouncilMath.ruleVote(
                    motion.war(), mood, m.id(), rules.ai()), true));
        }
        // A reference comparison: next differs from motion only if with was called, so an
        // unchanged motion causes no save.
        if (next != motion) {
            motions.put(faction, next);
            setDirty();
        }
    }

    /** Casts rule votes and tallies the seated members' votes; once decided, closes the motion,
     * announces the result and, if it passed and {@code execute} is set, carries it out. */
    CouncilMath.Verdict settle(MinecraftServer server, String faction, boolean execute) {
        // Rule votes come first, so every absent member, every bench NPC included, has voted
        // before the tally.
        castRuleVotes(server, faction);
        Motion motion = motions.get(faction);
        // A faction with no open motion reports FAILED; nothing is announced or removed.
        if (motion == null) return CouncilMath.Verdict.FAILED;
        List<Member> seated = members(server, faction);
        int yes = 0, no = 0, rule = 0;
        // Only members seated right now count. Votes from former seat holders stay in the map but
        // are ignored, while the seat count includes every current member.
        for (Member m : seated) {
            Vote v = motion.votes().get(m.id().toString());
            if (v == null) continue;
            if (v.yes()) yes++; else no++;
            if (v.rule()) rule++;
        }
        // The last argument tells the tally whether the deadline has passed: true once game time
        // reaches until.
        CouncilMath.Verdict verdict = CouncilMath.tally(yes, no, seated.size(),
                server.overworld().getGameTime() >= motion.until());
        // An undecided motion stays open, with any rule votes just cast already saved.
        if (verdict == CouncilMath.Verdict.OPEN) return verdict;
        // The motion is removed before carryOut, so review finds no open motion while a passed
        // decree is issued.
        motions.remove(faction);
        setDirty();
        RealmLedger ledger = Realm.found(server);
        CouncilRules rules = CouncilRules.of(faction);
        // Reads like "3 to 2 (1 by rule)"; the part in brackets only appears when some votes were
        // cast by rule.
        String count = yes + " to " + no + (rule > 0 ? " (" + rule + " by rule)" : "");
        ledger.note("Day " + ledger.lastDay() + ": the " + rules.name() + " "
                + (verdict == CouncilMath.Verdict.PASSED ? "approved " : "refused ")
                + RealmCouncil.subject(faction, motion) + ", " + count + ".");
        tell(server, faction, motion, "The " + rules.name()
                + (verdict == CouncilMath.Verdict.PASSED ? " approved " : " refused ")
                + RealmCouncil.subject(faction, motion) + ", " + count + ".");
        // review passes execute as false and answers APPROVED to the decree gate instead, so the
        // decree is not issued from here.
        if (verdict == CouncilMath.Verdict.PASSED && execute) carryOut(server, ledger, faction, motion);
        return verdict;
    }

    // "faction|decree" being carried out after a passed vote; review lets it through.
    private static String approved = "";

    // The outcome of the last declaration carried out, read by refusal.
    private WarMath.Outcome lastDeclare;

    /**
     * War outcomes are kept in lastDeclare. Refusals are only noted in the ledger here, because
     * tell has already announced the vote.
     */
    private void carryOut(MinecraftServer server, RealmLedger ledger, String faction, Motion motion) {
        if (motion.war()) {
            lastDeclare = declare(server, ledger, faction, motion);
            if (!lastDeclare.ok()) ledger.note("The " + Realm.factionName(faction)
                    + "'s declaration on the " + Realm.factionName(motion.subject())
                    + " was refused: " + lastDeclare.message() + ".");
            return;
        }
        // A decree is issued in the mover's name when they are online; otherwise the steward
        // issues it.
        ServerPlayer mover = motion.mover().isEmpty() ? null
                : server.getPlayerList().getPlayer(UUID.fromString(motion.mover()));
        RealmDecrees.Issuer issuer = mover == null ? RealmDecrees.Issuer.STEWARD
                : new RealmDecrees.Issuer(mover.getGameProfile().name(), mover.getUUID(),
                        merit(mover));
        // Names this faction's decree while RealmDecrees.decree runs, so a review reached during
        // that call answers APPROVED. The finally block clears the marker even if the call throws,
        // so it cannot approve a later decree.
        approved = faction + "|" + motion.subject();
        RealmDecrees.Result r;
        try {
            r = RealmDecrees.decree(ledger, faction, motion.subject(), issuer, ledger.lastDay());
        } finally { approved = ""; }
        // A passed decree can still fail when issued; the result's name, in lower case, is noted
        // in the ledger.
        if (r != RealmDecrees.Result.OK) ledger.note("The " + Realm.factionName(faction)
                + " could not decree " + RealmDecrees.name(faction, motion.subject())
                + " after all (" + r.name().toLowerCase(Locale.ROOT) + ").");
        // Only an online mover hears the result of issuing the decree.
        if (mover != null) mover.sendSystemMessage(DecreeCommand.message(r, faction, motion.subject()));
    }

    /**
     * size and casus were stored as enum names by proposeWar and are turned back into enums with
     * valueOf, which throws on a name it does not know.
     */
    private static WarMath.Outcome declare(MinecraftServer server, RealmLedger ledger, String faction,
                                           Motion motion) {
        return RealmAi.declare(server, ledger, faction, motion.subject(),
                WarSize.valueOf(motion.size()), CasusBelli.valueOf(motion.casus()),
                motion.goalKey(), motion.goalName());
    }

    /** Puts a declaration of war before the council, or declares it outright where the council
     * has no say over war. A seated mover's motion counts as their yes vote. */
    public static Result proposeWar(MinecraftServer server, String faction, String enemy, WarSize size,
                                    CasusBelli casus, String goalKey, String goalName, ServerPlayer mover) {
        // Both factions must be known realms, and a faction cannot move war on itself.
        if (RealmFactions.get(faction).isEmpty()) return Result.NO_REALM;
        if (enemy.equals(faction) || RealmFactions.get(enemy).isEmpty()) return Result.BAD_ENEMY;
        RealmCouncil council = get(server);
        RealmLedger ledger = Realm.found(server);
        CouncilRules rules = CouncilRules.of(faction);
        // Cleared first, so an outcome from an earlier declaration is not mistaken for this one.
        council.lastDeclare = null;
        // Built before the rules check, so the same record serves an outright declaration. The
        // deadline is the current game time plus voteTicks, and the mover's merit is taken from
        // earned.
        Motion motion = new Motion("war", enemy, size.name(), casus.name(), goalKey, goalName,
                mover == null ? "" : mover.getStringUUID(),
                mover == null ? "" : mover.getGameProfile().name(),
                mover == null ? 0 : earned(mover, faction), Map.of(),
                server.overworld().getGameTime() + rules.voteTicks(), ledger.lastDay());
        // When the council has no say over war, the declaration is made at once and no motion is
        // opened.
        if (!rules.wars()) {
            council.lastDeclare = declare(server, ledger, faction, motion);
            return council.lastDeclare.ok() ? Result.PASSED : Result.REFUSED;
        }
        // Any open motion, war or decree, blocks a new one for the faction.
        if (council.motions.containsKey(faction)) return Result.BUSY;
        // A mover who holds a seat has their motion counted as their own yes vote.
        if (mover != null && seatOf(mover, faction).isPresent())
            motion = motion.with(mover.getStringUUID(), new Vote(true, false));
        council.open(server, faction, motion);
        // Settled at once, so a council whose other members are all absent or bench NPCs can
        // decide within this call.
        CouncilMath.Verdict v = council.settle(server, faction, true);
        if (v == CouncilMath.Verdict.OPEN) return Result.OPEN;
        if (v == CouncilMath.Verdict.FAILED) return Result.FAILED;
        // A vote that passed but whose declaration was refused reports REFUSED; refusal gives the
        // reason.
        return council.lastDeclare != null && council.lastDeclare.ok() ? Result.PASSED : Result.REFUSED;
    }

    /** Why the last declaration was refused, or empty if it was not. */
    public static String refusal(MinecraftServer server) {
        // lastDeclare is a single field, so this reflects the most recent declaration made for any
        // faction, including those carried out by tick.
        WarMath.Outcome o = get(server).lastDeclare;
        return o == null || o.ok() ? "" : o.message();
    }

    /** Casts the player's vote in their realm's open motion. */
    public static Result vote(ServerPlayer player, boolean yes) {
        // The player's realm is resolved by governance; the caller names no faction.
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) return Result.NO_REALM;
        // The seat check comes before the motion lookup, so a player without a seat gets
        // NOT_COUNCIL even when no motion is open.
        if (seatOf(player, realm.get()).isEmpty()) return Result.NOT_COUNCIL;
        MinecraftServer server = player.level().getServer();
        RealmCouncil council = get(server);
        Motion motion = council.motions.get(realm.get());
        if (motion == null) return Result.NO_MOTION;
        // Replaces any earlier vote from this player, including one cast by rule while they were
        // absent.
        council.motions.put(realm.get(), motion.with(player.getStringUUID(), new Vote(yes, false)));
        council.setDirty();
        // A passed war whose declaration was then refused still reports PASSED here; refusal tells
        // why it was refused.
        return switch (council.settle(server, realm.get(), true)) {
            case OPEN -> Result.OK;
            case PASSED -> Result.PASSED;
            case FAILED -> Result.FAILED;
        };
    }

    /** Every 100 ticks, tries to settle every open motion. */
    public static void tick(MinecraftServer server) {
        // Runs once every 100 server ticks, on ticks 47, 147, 247 and so on.
        if (server.getTickCount() % 100 != 47) return;
        RealmCouncil council = get(server);
        if (council.motions.isEmpty()) return;
        // The keys are copied because settle removes decided motions from the map while this loop
        // runs.
        for (String faction : List.copyOf(council.motions.keySet()))
            council.settle(server, faction, true);
    }

    /** The decree gate: a decree is approved once the council's review passes it. */
    public static final RealmDecrees.Council DECREES = new RealmDecrees.Council() {
        // PENDING, BUSY and REJECTED all count as not approved.
        @Override
        public boolean approves(RealmLedger ledger, String faction, DecreeRules.Decree decree,
                                RealmDecrees.Issuer issuer, long day) {
            return review(ledger, faction, decree, issuer, day) == RealmDecrees.Review.APPROVED;
        }

        @Override
        public RealmDecrees.Review review(RealmLedger ledger, String faction,
                                          DecreeRules.Decree decree, RealmDecrees.Issuer issuer,
                                          long day) {
            return RealmCouncil.review(faction, decree, issuer, day);
        }
    };

    /** Installs the council as the gate on decrees. */
    public static void install() { RealmDecrees.council(DECREES); }

    // A decree being carried out after its vote passes; a council with no say over decrees, or
    // no running server, approves; an open motion makes the decree wait or turns it away as busy;
    // otherwise a motion is opened and its settlement answers.
    static RealmDecrees.Review review(String faction, DecreeRules.Decree decree, RealmDecrees.Issuer issuer,
                              long day) {
        // Checked first, so the decree being carried out after a passed vote goes through without
        // opening a motion of its own.
        if (approved.equals(faction + "|" + decree.id())) return RealmDecrees.Review.APPROVED;
        CouncilRules rules = CouncilRules.of(faction);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server there is no council to sit, so the decree is approved.
        if (!rules.decrees() || server == null) return RealmDecrees.Review.APPROVED;
        RealmCouncil council = get(server);
        Motion open = council.motions.get(faction);
        // A decree already before the council waits as PENDING; any other open motion turns it
        // away as BUSY.
        if (open != null)
            return !open.war() && open.subject().equals(decree.id())
                    ? RealmDecrees.Review.PENDING : RealmDecrees.Review.BUSY;
        // An issuer who is offline, or a steward, records zero merit because there is no player to
        // read it from.
        ServerPlayer mover = issuer.player() == null ? null
                : server.getPlayerList().getPlayer(issuer.player());
        Motion motion = new Motion("decree", decree.id(), "", "", "", "",
                issuer.player() == null ? "" : issuer.player().toString(),
                issuer.steward() ? "" : issuer.name(),
                mover == null ? 0 : earned(mover, faction), Map.of(),
                server.overworld().getGameTime() + rules.voteTicks(), day);
        if (mover != null && seatOf(mover, faction).isPresent())
            motion = motion.with(mover.getStringUUID(), new Vote(true, false));
        council.open(server, faction, motion);
        // settle runs with execute set to false, so a pass returns APPROVED and the decree is not
        // issued from here.
        return switch (council.settle(server, faction, false)) {
            case OPEN -> RealmDecrees.Review.PENDING;
            case PASSED -> RealmDecrees.Review.APPROVED;
            case FAILED -> RealmDecrees.Review.REJECTED;
        };
    }

    /**
     * Names the motion in messages: "war on the" plus the enemy faction's name, or the decree's
     * display name.
     */
    public static String subject(String faction, Motion motion) {
        return motion.war() ? "war on the " + Realm.factionName(motion.subject())
                : RealmDecrees.name(faction, motion.subject());
    }

    /**
     * Without a mover name, the motion is credited to the steward of the faction's title.
     */
    private static String who(Motion motion, String faction) {
        return motion.moverName().isEmpty()
                ? "the " + DecreeRules.of(faction).title() + "'s steward" : motion.moverName();
    }

    /**
     * Tells every online seated member except the mover, then tells the mover separately, so the
     * mover hears it once even without a seat.
     */
    private static void tell(MinecraftServer server, String faction, Motion motion, String line) {
        Component c = Component.literal(line);
        for (Member m : members(server, faction)) {
            ServerPlayer p = m.npc() ? null : server.getPlayerList().getPlayer(m.id());
            if (p != null && !m.id().toString().equals(motion.mover())) p.sendSystemMessage(c);
        }
        if (!motion.mover().isEmpty() && server.getPlayerList().getPlayer(UUID.fromString(motion.mover()))
                instanceof ServerPlayer p) p.sendSystemMessage(c);
    }

    /** The council's seats, votes and open motion as status lines. */
    public static List<String> status(MinecraftServer server, String faction) {
        // Lists a header, one line per member with their vote if any, then the open motion or a
        // note that none is open.
        CouncilRules rules = CouncilRules.of(faction);
        List<String> out = new ArrayList<>();
        if (rules.roll().isEmpty()) {
            out.add("The " + Realm.factionName(faction) + " has no council.");
            return out;
        }
        Optional<Motion> motion = get(server).motion(faction);
        List<Member> seated = members(server, faction);
        out.add("The " + rules.name() + " of the " + Realm.factionName(faction) + ": "
                + seated.size() + " seats.");
        for (Member m : seated) {
            // Shows a member's vote only while a motion is open and they have voted.
            String vote = motion.map(mo -> mo.votes().get(m.id().toString())).map(v ->
                    " - " + (v.yes() ? "yes" : "no") + (v.rule() ? " (by rule)" : "")).orElse("");
            out.add("  " + m.name() + " (" + m.seat().replace('_', ' ') + ", "
                    + (m.npc() ? "NPC" : present(server, faction, m)
                        ? "present" : "absent") + ")" + vote);
        }
        motion.ifPresentOrElse(mo -> {
            // Remaining ticks are clamped at zero and divided by 1200 ticks per minute, rounding
            // down; for example, 2500 ticks left shows as 2 min.
            long left = Math.max(0, mo.until() - server.overworld().getGameTime()) / 1200;
            out.add("Motion: " + subject(faction, mo) + ", moved by " + who(mo, faction)
                    + "; " + mo.yes() + " yes, " + mo.no() + " no, " + left + " min left.");
        }, () -> out.add("No motion is open."));
        return out;
    }

    /**
     * The cult's members read their merit from CultMerit; every other faction reads it from
     * AllianceRanks.
     */
    static int earned(ServerPlayer player, String faction) {
        return faction.equals(RealmFactions.CULT_ID)
                ? CultMerit.earned(player) : AllianceRanks.earned(player);
    }

    /**
     * Wraps the player's CultMerit balance and spending so the decree issuer can read and spend it
     * when the decree is made.
     */
    private static RealmDecrees.Merit merit(ServerPlayer player) {
        return new RealmDecrees.Merit() {
            @Override public int balance() { return CultMerit.merit(player); }
            @Override public boolean spend(int amount) { return CultMerit.spend(player, amount); }
        };
    }
}
