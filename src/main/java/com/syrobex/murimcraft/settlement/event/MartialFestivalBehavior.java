package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.cultivation.ManualDrops;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.npc.NpcBody;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.settlement.event.pub.FestivalContests;
import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * THE MARTIAL FESTIVAL. A tournament in the plaza, run over a number of rounds, while the
 * stalls and the crowd keep the promenade.
 *
 * <p>A player who steps up to the ring enters and bouts one opponent per round per
 * {@link TournamentRules}; defeated, they drop out. Rounds without a player bout are
 * filled by an exhibition spar between two disciples.</p>
 */
public final class MartialFestivalBehavior extends TunedBehavior {

    /**
     * Registry key for this behaviour; the tuning name passed to the constructor is the same path,
     * "martial_festival".
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "martial_festival");

    /** Tag on the player's bout opponent. */
    public static final String BOUT = "murimcraft.cast.bout";
    /**
     * The verdict tags are built on BOUT, so they share its prefix; over() reads only these two
     * tags.
     */
    public static final String YIELDED = BOUT + ".yielded";
    public static final String PREVAILED = BOUT + ".prevailed";
    /** Tag on the disciples sparring in an exhibition round. */
    public static final String EXHIBITION = "murimcraft.cast.exhibition";

    /** Radius of the fenced ring. */
    public static final int RING = 6;

    /** Players currently fighting a bout. */
    private static final Set<UUID> IN_BOUT = ConcurrentHashMap.newKeySet();

    /** Pulses the bout opponent may be missing before the bout is voided. */
    public static final int MISSING_PULSES = 3;

    private static boolean listening;

    public MartialFestivalBehavior() {
        super("martial_festival");
    }

    @Override
    public SettlementEventType type() {
        int rounds = rounds();
        return describe(ObjectiveKind.CONTEST,
                List.of(new EventPhase("gather", PhaseKind.ANNOUNCE, 0),
                        new EventPhase("bracket", PhaseKind.OBJECTIVE, rounds),
                        new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.BYSTANDER, ParticipantSide.DEFENDER), "defenderSects", "defenderSects");
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        factions(state, level);
        state.civilians = state.site.kind().backgroundCivilians;
        state.defenders = state.site.kind().backgroundDefenders;
        state.counters.put("round", 1);
        state.counters.put("rounds", rounds());
        state.counters.put("wait", 0);
        state.notes.put("merchant", tuning.s("merchant", "murimcraft:rare_stall"));
        state.notes.put("moment", "start");
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        if (!state.running()) {
            return;
        }
        // Scripted or captured stages hold the fair still.
        if (StageActors.scripted(state) || StageActors.capture(state)) {
            return;
        }
        // The fair is stamped lazily on the first physical pulse rather than in begin(), so the
        // site can be unloaded until a player is near.
        if (!"1".equals(state.notes.get("gathered"))) {
            gather(state, level);
        }

        // The crowd is gone: the fair scatters, at whatever round it had reached.
        if ("1".equals(state.notes.get("crowdSpawned"))
                && StageActors.count(level, state, "murimcraft.cast.bystander") == 0) {
            state.counters.put("scattered", 1);
            endBout(state, level);
            return;
        }
        if (state.counter("scattered") > 0) {
            return;
        }

        // The festival contests run whatever the bracket is doing.
        FestivalContests.tick(level, state);
        if (state.counter("done") > 0) {
            return;
        }

        offerEntry(state, level);

        // Mid-bout: the fight owns the round.
        if ("1".equals(state.notes.get("bout"))) {
            tickBout(state, level);
            return;
        }

        int round = state.counter("round");
        int wait = state.counter("wait") + 1;
        state.counters.put("wait", wait);

        ServerPlayer entrant = entrant(level, state);
        // A bout never starts over a running exhibition. An entrant who steps up mid-round waits
        // until the exhibition closes and the next round opens.
        if (entrant != null && !"1".equals(state.notes.get("exhibitionOn"))) {
            startBout(state, level, entrant, round);
            return;
        }
        if (wait == 1) {
            // Round opens: the exhibition begins once.
            startExhibition(state, level);
        } else {
            // Still fighting: the disciples trade flourishes. Cosmetic; the result is
            // struck when the round closes.
            for (var mob : StageActors.cast(level, state)) {
                if (mob.entityTags().contains(EXHIBITION)) {
                    mob.swingForAttack(InteractionHand.MAIN_HAND);
                }
            }
        }
        if (wait < tuning.i("roundPulses", 4)) {
            return;
        }

        state.counters.put("wait", 0);
        endExhibition(state, level, round);
        nextRound(state, round);
        if (state.counter("done") == 0) {
            state.notes.put("moment", "round:" + state.counter("round"));
        }
    }

    private void nextRound(EventState state, int round) {
        if (round >= rounds()) {
            state.counters.put("done", 1);
        } else {
            state.counters.put("round", round + 1);
            state.counters.put("wait", 0);
        }
    }

    /**
     * Spawns the round's opponent across the ring from the entrant, at a realm matched to
     * the entrant's.
     */
    private void startBout(EventState state, ServerLevel level, ServerPlayer entrant, int round) {
        BlockPos center = center(state);
        double dx = entrant.getX() - (center.getX() + 0.5);
        double dz = entrant.getZ() - (center.getZ() + 0.5);
        // The floor of 0.001 keeps the division finite when the entrant stands exactly on the
        // ring's centre; the opponent then lands on the centre itself.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // The opponent is mirrored three blocks across the centre. An entrant 4 east and 3 south
        // gives len 5, so the opponent stands at about (-2.4, -1.8), rounded to (-2, -2).
        int x = center.getX() + (int) Math.round(-dx / len * 3.0);
        int z = center.getZ() + (int) Math.round(-dz / len * 3.0);
        BlockPos at = StageActors.ground(level, x, z);
        // The name is picked by seed plus round, so a replayed round gets the same opponent name.
        String name = tuning.pick("fighterNames", state.seed + round, "Iron Palm Guo");
        SectVillager fighter = StageActors.villager(level, state, at, sect(state), true, name,
                "murimcraft.cast.fighter", BOUT);
        if (fighter == null) {
            // Nowhere to stand: an exhibition fills the round instead.
            startExhibition(state, level);
            return;
        }
        // The opponent's realm comes from the entrant's current realm and this round's offset.
        // With the default offsets {-1, 0, 1}, rounds 1 to 3 face one realm below, the same realm
        // and one realm above.
        int realm = TournamentRules.opponentRealm(MurimAttachments.get(entrant).realm(), round, realmOffsets());
        NpcStanding standing = NpcTiers.standing(fighter);
        if (standing != null) {
            // A fighter with a standing: raise it to this round's realm and rebuild its body.
            fighter.setData(NpcTiers.STANDING, new NpcStanding(standing.tier(), standing.identity(), realm,
                    Math.max(standing.potential(), realm), 0, standing.homeX(), standing.homeY(), standing.homeZ(),
                    standing.homeDimension(), standing.grownAt()));
            NpcBody.apply(fighter);
        } else {
            // No standing: set the mob realm directly.
            MobCultivation.clearModifiers(fighter);
            // The old realm record is cleared first so the fresh one replaces it rather than
            // stacking modifiers.
            fighter.removeData(WorldContent.MOB_REALM);
            MobCultivation.apply(fighter, new MobRealm(realm, false));
        }
        // Healed after the realm change, because the rebuild may raise max health and leave the
        // fighter short.
        fighter.setHealth(fighter.getMaxHealth());
        fighter.setTarget(entrant);
        // IN_BOUT is what the damage and target listeners read, so it must be set before the
        // fighter's first swing.
        IN_BOUT.add(entrant.getUUID());

        state.notes.put("bout", "1");
        state.notes.put("opponent", name);
        state.counters.put("opponentRealm", realm);
        state.counters.put("boutWait", 0);
        state.notes.put("moment", "bout");
    }

    private void tickBout(EventState state, ServerLevel level) {
        int boutWait = state.counter("boutWait") + 1;
        state.counters.put("boutWait", boutWait);
        Mob opponent = opponent(level, state);
        ServerPlayer entrant = entrant(level, state);
        if (entrant != null) {
            // Re-added each pulse so the entrant stays shielded even if the set was cleared, for
            // example on server stop.
            IN_BOUT.add(entrant.getUUID());
        }
        // The opponent may be briefly unloaded or out of reach, so the bout is voided only after
        // MISSING_PULSES pulses in a row without it; one sighting resets the count.
        if (opponent == null) {
            int missing = state.counter("boutMissing") + 1;
            state.counters.put("boutMissing", missing);
            if (missing >= MISSING_PULSES) {
                boutVoid(state, level);
            }
            return;
        }
        state.counters.put("boutMissing", 0);
        // Yielding is checked before the entrant's absence, so a yield already struck still counts
        // as a win even if the entrant has since left.
        if (opponent.entityTags().contains(YIELDED)) {
            boutOver(state, level, entrant, true, false);
        } else if (entrant == null || opponent.entityTags().contains(PREVAILED)) {
            boutOver(state, level, entrant, false, false);
        } else if (boutWait >= tuning.i("boutPulses", 45)) {
            // Time's up with no one yielded: decided on points.
            boutOver(state, level, entrant,
                    TournamentRules.entrantWinsOnPoints(entrant.getHealth(), entrant.getMaxHealth(),
                            opponent.getHealth(), opponent.getMaxHealth()), true);
        } else if (opponent.getTarget() != entrant) {
            // The target is re-asserted each pulse, since the fighter's own AI may drop or switch
            // it.
            opponent.setTarget(entrant);
        }
    }

    /** The opponent vanished: the round is void and the fair moves on. */
    private void boutVoid(EventState state, ServerLevel level) {
        int round = state.counter("round");
        endBout(state, level);
        state.notes.put("moment", "bout_void:" + round);
        nextRound(state, round);
    }

    private void boutOver(EventState state, ServerLevel level, ServerPlayer entrant, boolean won, boolean onPoints) {
        int round = state.counter("round");
        endBout(state, level);
        if (won && entrant != null) {
            // The experience reward grows with realm: 10 plus 5 per realm, so a realm-2 entrant
            // gets 20.
            ExperienceOrb.award(level, entrant.position(), 10 + MurimAttachments.get(entrant).realm() * 5);
            Identifier faction = Identifier.tryParse(state.notes.getOrDefault("defenderFaction", ""));
            Factions.deed(entrant, "tournament_bout", faction);
            PublicEvents.credit(state, entrant, "contest", 20);
            // The final round is the same rounds() bound that nextRound uses, so the champion
            // round is the one that also sets "done".
            if (round >= rounds()) {
                // Final round won: the entrant is champion.
                state.notes.put("playerWon", "1");
                Factions.deed(entrant, "tournament_champion", faction);
                ManualDrops.champion(entrant);
            } else {
                state.notes.put("moment", onPoints ? "bout_points_won" : "bout_won");
            }
        } else {
            // A loss is permanent: playerOut stops offerEntry and entrant() for the rest of the
            // fair.
            state.notes.put("playerOut", "1");
            state.notes.put("moment", entrant == null ? "bout_forfeit"
                    : onPoints ? "bout_points_lost" : "bout_lost");
        }
        // Every bout result, whether won, lost or void, uses up a round.
        nextRound(state, round);
    }

    /** Culls the bout opponent and releases the entrant. */
    private static void endBout(EventState state, ServerLevel level) {
        // Culls every BOUT-tagged mob, not only the first one found, so no stray opponent outlives
        // its bout.
        for (var mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains(BOUT)) {
                HordeOrders.cull(mob);
            }
        }
        String who = state.notes.get("entrant");
        if (who != null) {
            try {
                // A malformed stored UUID is ignored here; entrant() treats the same note as no
                // entrant.
                IN_BOUT.remove(UUID.fromString(who));
            } catch (IllegalArgumentException ignored) {
            }
        }
        state.notes.remove("bout");
        // The missing count is reset so the next bout starts with a full allowance.
        state.counters.remove("boutMissing");
    }

    private void startExhibition(EventState state, ServerLevel level) {
        // Between bouts: two disciples face off and trade blows.
        BlockPos center = center(state);
        int round = state.counter("round");
        String left = tuning.pick("fighterNames", state.seed + round * 2L, "Disciple Lin");
        // The right fighter falls back to the left fighter's name, so a short name list can give
        // both sides the same name.
        String right = tuning.pick("fighterNames", state.seed + round * 2L + 1L, left);
        BlockPos l = StageActors.ground(level, center.getX() - 1, center.getZ());
        BlockPos r = StageActors.ground(level, center.getX() + 1, center.getZ());
        var a = StageActors.villager(level, state, l, sect(state), true, left,
                "murimcraft.cast.mortal", "murimcraft.cast.fighter", EXHIBITION);
        var b = StageActors.villager(level, state, r, sect(state), true, right,
                "murimcraft.cast.mortal", "murimcraft.cast.fighter", EXHIBITION);
        // They face each other.
        StageActors.pose(a, l, -90.0f, true);
        StageActors.pose(b, r, 90.0f, true);
        // The winner is decided when the round closes, in endExhibition.
        state.notes.put("exhibitionOn", "1");
        state.notes.put("left", left);
        state.notes.put("right", right);
    }

    private void endExhibition(EventState state, ServerLevel level, int round) {
        for (var mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains(EXHIBITION)) {
                HordeOrders.cull(mob);
            }
        }
        // Name the exhibition's winner and loser from the seed, for the round announcement.
        state.notes.remove("winner");
        state.notes.remove("loser");
        // remove() both reads and clears the flag, so a round that never opened an exhibition (a
        // bout round) names no winner, and the announcement falls back to the plain round line.
        if ("1".equals(state.notes.remove("exhibitionOn")) && state.notes.containsKey("left")) {
            // The winner comes from one seed bit per round, so the same seed always gives the same
            // results. Round 1 reads bit 1 and round 3 reads bit 3; a seed of 0b0100 gives the
            // left fighter round 1 and the right fighter round 2.
            boolean leftWins = ((state.seed >>> round) & 1L) == 0L;
            state.notes.put("winner", state.notes.get(leftWins ? "left" : "right"));
            state.notes.put("loser", state.notes.get(leftWins ? "right" : "left"));
        }
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // Unloaded site: clear the cast and settle the fair abstractly.
        endBout(state, level);
        for (var mob : StageActors.cast(level, state)) {
            HordeOrders.cull(mob);
        }
        // Settled abstractly, the bracket is treated as finished, so the progress bar and outcome
        // read it as complete.
        state.counters.put("round", rounds());
        // With no civilians left the fair cannot be settled as held, so it ends as scattered.
        if (state.civilians <= 0) {
            state.counters.put("scattered", 1);
            return EventOutcome.DEFEAT;
        }
        state.counters.put("done", 1);
        state.notes.put("abstractWinner", tuning.pick("fighterNames", state.seed, "Disciple Lin"));
        return EventOutcome.VICTORY;
    }

    @Override
    public void cleanup(EventState state, ServerLevel level) {
        endBout(state, level);
        FestivalContests.cleanup(level, state);
        super.cleanup(state, level);
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        if (state.counter("scattered") > 0) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        // Victory waits for the festival contests to close even after the bracket is done.
        if (state.counter("done") > 0 && !FestivalContests.open(state)) {
            return Optional.of(EventOutcome.VICTORY);
        }
        return Optional.empty();
    }

    @Override
    public Component barTitle(EventState state) {
        // Once the bracket is done the bar shows the contests if any remain, and otherwise the
        // final round count.
        var contests = state.counter("done") > 0 ? FestivalContests.bar(state) : null;
        return contests != null ? contests
                : line("murimcraft.event.martial_festival.bar", state.counter("round"), rounds());
    }

    @Override
    public float barProgress(EventState state) {
        if (state.counter("done") > 0) {
            return 1.0f;
        }
        // Progress counts completed rounds, so round 1 of 3 shows 0 and round 3 shows two thirds;
        // the max of 1 guards the division.
        return Mth.clamp((float) (state.counter("round") - 1) / Math.max(1, rounds()), 0.0f, 1.0f);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        if ("start".equals(moment)) {
            return line("murimcraft.event.martial_festival.start", place);
        }
        if ("entered".equals(moment)) {
            return line("murimcraft.event.martial_festival.entered");
        }
        String opponent = state.notes.getOrDefault("opponent", "the fighter");
        if ("bout".equals(moment)) {
            return line("murimcraft.event.martial_festival.bout", state.counter("round"), rounds(), opponent);
        }
        if ("bout_won".equals(moment)) {
            return line("murimcraft.event.martial_festival.bout_won", opponent);
        }
        if ("bout_lost".equals(moment)) {
            return line("murimcraft.event.martial_festival.bout_lost", opponent);
        }
        if ("bout_forfeit".equals(moment)) {
            return line("murimcraft.event.martial_festival.bout_forfeit", opponent);
        }
        // Won or lost on points: the clock ran out with neither side yielding.
        if ("bout_points_won".equals(moment)) {
            return line("murimcraft.event.martial_festival.bout_points_won", opponent);
        }
        if ("bout_points_lost".equals(moment)) {
            return line("murimcraft.event.martial_festival.bout_points_lost", opponent);
        }
        if (moment != null && moment.startsWith("bout_void:")) {
            return line("murimcraft.event.martial_festival.bout_void", opponent);
        }
        if (moment != null && moment.startsWith("round:")) {
            if (state.notes.containsKey("winner")) {
                return line("murimcraft.event.martial_festival.exhibition", state.notes.get("winner"),
                        state.notes.get("loser"), state.counter("round"), rounds());
            }
            return line("murimcraft.event.martial_festival.round", state.counter("round"), rounds(), place);
        }
        if ("victory".equals(moment)) {
            if ("1".equals(state.notes.get("playerWon"))) {
                return line("murimcraft.event.martial_festival.champion", place);
            }
            return line("murimcraft.event.martial_festival.victory", place);
        }
        if ("defeat".equals(moment)) {
            return line("murimcraft.event.martial_festival.defeat", place);
        }
        // Returns null for a moment this event does not announce.
        return null;
    }

    /**
     * Dress the plaza for a competition WITHOUT running it: the ring, the promenade and
     * two fighters posed at their marks.
     */
    public void dress(EventState state, ServerLevel level) {
        // Round 2 is set so the dressed scene reads as a tournament in progress; no bracket or
        // bout state is created.
        state.counters.put("round", 2);
        state.counters.put("rounds", rounds());
        gather(state, level);
        BlockPos center = center(state);
        Identifier sect = sect(state);
        BlockPos l = StageActors.ground(level, center.getX() - 1, center.getZ());
        BlockPos r = StageActors.ground(level, center.getX() + 1, center.getZ());
        SectVillager left = StageActors.villager(level, state, l, sect, true, "Disciple Lin",
                "murimcraft.cast.mortal", "murimcraft.cast.fighter");
        SectVillager right = StageActors.villager(level, state, r, sect, true, "Iron Palm Guo",
                "murimcraft.cast.mortal", "murimcraft.cast.fighter");
        StageActors.pose(left, l, -90.0f, true);
        StageActors.pose(right, r, 90.0f, true);
    }

    /**
     * Stamp the fair into the square: the ring, four stalls with their keepers, and a
     * small crowd; then lay the festival contests unless capturing.
     */
    private void gather(EventState state, ServerLevel level) {
        state.notes.put("gathered", "1");
        // The contests may choose the ring's spot; it is kept as "x,y,z" for center() to read
        // back.
        BlockPos spot = FestivalContests.ringSpot(level, state);
        if (spot != null) {
            state.notes.put("ring", spot.getX() + "," + spot.getY() + "," + spot.getZ());
        }
        BlockPos center = center(state);

        ring(level, state, center);

        Identifier sect = sect(state);
        VillageProfession[] stalls = {
                VillageProfession.MERCHANT, VillageProfession.BAKER,
                VillageProfession.HERBALIST, VillageProfession.BREWER};
        Block[] props = {Blocks.BARREL, Blocks.HAY_BLOCK, Blocks.LECTERN, Blocks.SMOKER};
        String[] names = {"Vendor Qiu", "Auntie Zhou", "Herbalist Wen", "Brewer Tao", "Porter Ma", "Old Wei"};

        // The stalls, spaced around the ring, each with its keeper.
        for (int i = 0; i < 4; i++) {
            // Stalls sit 9 blocks out at quarter turns, offset by 0.4 radians so they fall between
            // the ring's posts, which stand at multiples of pi/6.
            double angle = i * Math.PI / 2.0 + 0.4;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * 9.0);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * 9.0);
            BlockPos at = StageActors.ground(level, x, z);
            // Props are placed only near the ring's height, so they do not float on slopes or sink
            // into them. The keeper is still spawned either way.
            if (at != null && onFloor(at, center)) {
                prop(level, state, at, props[i]);
                prop(level, state, at.above(), Blocks.LANTERN);
            }
            BlockPos who = StageActors.ground(level, x, z + 1);
            SectVillager mob = StageActors.villager(level, state, who, sect, false, names[i],
                    "murimcraft.cast.bystander", "murimcraft.cast.mortal");
            if (mob != null) {
                mob.setProfession(stalls[i]);
            }
            // The pose is applied even when the villager is null, so StageActors.pose must accept
            // null.
            StageActors.pose(mob, who, 0.0f, StageActors.capture(state));
        }
        // The rest of the crowd stands in a row just off the ring.
        for (int i = 4; i < names.length; i++) {
            // The extra names stand in a row eight blocks north of the centre, two blocks outside
            // the ring's radius of 6; with six names, x runs from centre+1 to centre+2.
            BlockPos at = StageActors.ground(level, center.getX() - 3 + i, center.getZ() - RING - 2);
            var mob = StageActors.villager(level, state, at, sect, false, names[i],
                    "murimcraft.cast.bystander", "murimcraft.cast.mortal");
            StageActors.pose(mob, at, 180.0f, StageActors.capture(state));
        }
        // This flag arms the scatter check in tickPhysical. A fair that spawned no bystanders
        // records "0" and never scatters for lack of a crowd.
        state.notes.put("crowdSpawned",
                StageActors.count(level, state, "murimcraft.cast.bystander") > 0 ? "1" : "0");
        if (!StageActors.capture(state)) {
            FestivalContests.lay(level, state);
        }
    }

    /**
     * Stamp one piece of dressing through {@link StageActors#prop}. If the spot was free
     * but the ledger did not record the placement, the block is cleared again, so no prop
     * is left that the event does not know it made.
     */
    public static void prop(ServerLevel level, EventState state, BlockPos pos, Block block) {
        // Free is checked before placing, so a block that was already there is never removed
        // below.
        boolean free = pos != null && level.hasChunkAt(pos)
                && level.getBlockState(pos).isAir()
                && level.getFluidState(pos).isEmpty();
        String before = state.notes.getOrDefault("props", "");
        StageActors.prop(level, state, pos, block);
        // If the notes ledger is unchanged, the placement was not recorded, so the block is taken
        // back out. Flag 3 updates neighbours and clients.
        if (free && before.equals(state.notes.getOrDefault("props", ""))
                && level.getBlockState(pos).is(block)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public static BlockPos center(EventState state) {
        String raw = state.notes.get("ring");
        if (raw != null) {
            String[] n = raw.split(",");
            try {
                // A short or non-numeric note throws here and falls through to the site's centre.
                return new BlockPos(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]));
            } catch (RuntimeException ignored) {
                // Recorded but unreadable: fall back to the site's own centre.
            }
        }
        return state.site.center();
    }

    /** Whether a spot lies within a block of the ring's height. */
    private static boolean onFloor(BlockPos at, BlockPos center) {
        return Math.abs(at.getY() - center.getY()) <= 1;
    }

    /** The fenced ring, topped with lanterns and red banners in turn. */
    private static void ring(ServerLevel level, EventState state, BlockPos center) {
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0;
            BlockPos at = StageActors.ground(level, center.getX() + (int) Math.round(Math.cos(angle) * RING),
                    center.getZ() + (int) Math.round(Math.sin(angle) * RING));
            if (at != null && onFloor(at, center)) {
                prop(level, state, at, Blocks.DARK_OAK_FENCE);
                prop(level, state, at.above(), (i & 1) == 0 ? Blocks.LANTERN : Blocks.BANNER.red());
            }
        }
    }

    /** The first player to step up to the ring's centre enters the tournament. */
    private void offerEntry(EventState state, ServerLevel level) {
        if (state.notes.containsKey("entrant") || "1".equals(state.notes.get("playerOut"))) {
            return;
        }
        BlockPos center = center(state);
        for (ServerPlayer player : level.players()) {
            // A player more than 3 blocks above or below the ring's height cannot enter, even when
            // standing over the centre.
            if (player.isSpectator() || !player.isAlive() || Math.abs(player.getY() - center.getY()) > 3.0) {
                continue;
            }
            // Entry range is a 5-block horizontal radius, since 25 is 5 squared.
            if (player.distanceToSqr(center.getX() + 0.5, player.getY(), center.getZ() + 0.5) <= 25.0) {
                state.notes.put("entrant", player.getUUID().toString());
                state.notes.put("entered", "1");
                state.notes.put("moment", "entered");
                return;
            }
        }
    }

    private static ServerPlayer entrant(ServerLevel level, EventState state) {
        if ("1".equals(state.notes.get("playerOut")) || state.notes.get("entrant") == null) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(state.notes.get("entrant"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(level.getPlayerByUUID(id) instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) {
            return null;
        }
        BlockPos c = center(state);
        // An entrant counts only within 32 blocks of the centre, since 1024 is 32 squared; beyond
        // that, tickBout treats them as gone.
        return p.distanceToSqr(c.getX() + 0.5, c.getY(), c.getZ() + 0.5) <= 1024.0
                ? p : null;
    }

    private static Mob opponent(ServerLevel level, EventState state) {
        for (var mob : StageActors.cast(level, state)) {
            if (mob.entityTags().contains(BOUT)) {
                return mob;
            }
        }
        return null;
    }

    public static void registerListeners() {
        // Guard against registering twice; the listeners are static and shared by every festival.
        if (listening) {
            return;
        }
        listening = true;
        NeoForge.EVENT_BUS.addListener(MartialFestivalBehavior::onDamage);
        // The bout set is cleared on server stop so stale UUIDs do not carry into the next server
        // start.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> IN_BOUT.clear());
        // Other sect villagers may not turn on a player who is in a bout.
        NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent e) -> {
            // Canceling the target change stops bystander sect villagers from joining a bout. The
            // bout opponent itself is exempt.
            if (keepsOut(e.getEntity(), e.getNewAboutToBeSetTarget())) {
                e.setCanceled(true);
            }
        });
    }

    /** Whether {@code mob} must stay out of a bout {@code target} is fighting. */
    public static boolean keepsOut(Entity mob, @Nullable LivingEntity target) {
        return target instanceof ServerPlayer p && IN_BOUT.contains(p.getUUID()) && mob instanceof SectVillager
                && !mob.entityTags().contains(BOUT);
    }

    static void onDamage(LivingIncomingDamageEvent e) {
        LivingEntity victim = e.getEntity();
        Entity source = e.getSource().getEntity();
        // The bout opponent taking a blow.
        if (victim instanceof Mob fighter && fighter.entityTags().contains(BOUT)) {
            // Once the bout is decided, further blows on the fighter are dropped.
            if (over(fighter)) {
                // The outcome is settled: the fighter stands down.
                e.setCanceled(true);
            } else if (source instanceof ServerPlayer sp && !IN_BOUT.contains(sp.getUUID())) {
                // Only the entrant may strike the opponent.
                e.setCanceled(true);
            } else if (source instanceof ServerPlayer
                    && TournamentRules.yields(fighter.getHealth(), fighter.getMaxHealth(), e.getAmount(), 0.3F)) {
                // The blow would take it too low: the opponent yields instead.
                e.setCanceled(true);
                stand(fighter, YIELDED);
            }
            return;
        }
        // The entrant taking a blow from the bout opponent.
        if (victim instanceof ServerPlayer p && source instanceof Mob fighter
                && fighter.entityTags().contains(BOUT)) {
            float amount = hitOnEntrant(p, fighter, e.getAmount());
            // A blow reduced to zero is canceled outright rather than set to zero damage.
            if (amount <= 0) {
                e.setCanceled(true);
            } else {
                e.setAmount(amount);
            }
        }
    }

    /**
     * The rule applied to a blow as the ENTRANT takes it: the damage is capped, and if it
     * would take the entrant too low the opponent prevails and nothing lands.
     */
    public static float hitOnEntrant(ServerPlayer p, Mob fighter, float amount) {
        // After a verdict the fighter deals no further damage.
        if (over(fighter)) {
            return 0.0f;
        }
        float capped = TournamentRules.capped(amount, p.getMaxHealth());
        // The entrant's threshold is 0.25, lower than the fighter's 0.3, and is tested against the
        // capped damage.
        if (TournamentRules.yields(p.getHealth(), p.getMaxHealth(), capped, 0.25F)) {
            stand(fighter, PREVAILED);
            return 0.0f;
        }
        return capped;
    }

    /** Whether the bout is already decided. */
    private static boolean over(Mob fighter) {
        return fighter.entityTags().contains(YIELDED) || fighter.entityTags().contains(PREVAILED);
    }

    private static void stand(Mob fighter, String verdict) {
        // Freezing the AI keeps a decided fighter still until endBout culls it.
        fighter.addTag(verdict);
        fighter.setTarget(null);
        fighter.getNavigation().stop();
        fighter.setNoAi(true);
    }

    private int[] realmOffsets() {
        List<String> raw = tuning.list("roundRealmOffsets");
        if (raw.isEmpty()) {
            return new int[] {-1, 0, 1};
        }
        int[] out = new int[raw.size()];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = Integer.parseInt(raw.get(i).trim());
            } catch (NumberFormatException e) {
                // An unreadable entry becomes offset 0 (same realm) rather than failing the whole
                // list.
                out[i] = 0;
            }
        }
        return out;
    }

    private int rounds() {
        // At least one round is always run, whatever the tuning says.
        return Math.max(1, tuning.i("rounds", 3));
    }

    private Identifier sect(EventState state) {
        Identifier id = Identifier.tryParse(state.notes.getOrDefault("defenderSect", ""));
        // With no readable defender sect, Mount Hua hosts.
        return id == null ? Identifier.fromNamespaceAndPath("murimcraft", "mount_hua") : id;
    }
}
