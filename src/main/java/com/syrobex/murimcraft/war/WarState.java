/*
 * Holds every persisted fact of the war system as one immutable value. The codec reads each
 * optional field with a default equal to the matching value in EMPTY. Each change goes through a
 * method that builds a new WarState, and the compact constructor copies every collection into an
 * unmodifiable one. Truces are keyed by the sorted string from pair(), fronts are matched by their
 * x,z cell, and wars are found by their id. nextId advances only in add().
 */
package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Everything the war system remembers: clocks, sect power, destroyed sects,
 * wars, truces, fronts and enlistments. This is the unit of persistence.
 */
public record WarState(long lastTickMs,
                       long lastMinuteIndex,
                       int nextId,
                       Map<Identifier, Double> power,
                       Map<Identifier, Boolean> destroyed,
                       List<War> wars,
                       Map<String, Integer> truceMinutes,
                       List<Front> fronts,
                       Map<String, Identifier> enlisted) {

    /**
     * The starting state, with nextId at 1, which is also the lowest value the codec accepts and
     * its default.
     */
    public static final WarState EMPTY =
            new WarState(0L, 0L, 1, Map.of(), Map.of(), List.of(), Map.of(), List.of(), Map.of());

    /**
     * The field "truces" feeds truceMinutes. next_id is limited to 1 through Integer.MAX_VALUE, so
     * a stored zero or negative id fails to decode rather than loading.
     */
    public static final Codec<WarState> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.LONG.optionalFieldOf("last_tick_ms", 0L).forGetter(WarState::lastTickMs),
                    Codec.LONG.optionalFieldOf("last_minute_index", 0L).forGetter(WarState::lastMinuteIndex),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("next_id", 1).forGetter(WarState::nextId),
                    Codec.unboundedMap(Identifier.CODEC, Codec.DOUBLE).optionalFieldOf("power", Map.of()).forGetter(WarState::power),
                    Codec.unboundedMap(Identifier.CODEC, Codec.BOOL).optionalFieldOf("destroyed", Map.of()).forGetter(WarState::destroyed),
                    War.CODEC.listOf().optionalFieldOf("wars", List.of()).forGetter(WarState::wars),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("truces", Map.of()).forGetter(WarState::truceMinutes),
                    // Optional on read, so a save without these fields still loads.
                    Front.CODEC.listOf().optionalFieldOf("fronts", List.of()).forGetter(WarState::fronts),
                    Codec.unboundedMap(Codec.STRING, Identifier.CODEC).optionalFieldOf("enlisted", Map.of()).forGetter(WarState::enlisted)
            ).apply(instance, WarState::new)));

    /**
     * Map.copyOf and List.copyOf give unmodifiable copies and throw NullPointerException on a null
     * collection, key or element. So the HashMaps and ArrayLists built by the methods below cannot
     * be changed through this state afterwards, and callers cannot mutate the maps or lists they
     * get back.
     */
    public WarState {
        power = Map.copyOf(power);
        destroyed = Map.copyOf(destroyed);
        wars = List.copyOf(wars);
        truceMinutes = Map.copyOf(truceMinutes);
        fronts = List.copyOf(fronts);
        enlisted = Map.copyOf(enlisted);
    }

    /**
     * One front cell, owned by a sect.
     */
    public record Front(int x, int z, Identifier owner, boolean contested, String label) {
        /**
         * A front read without "contested" counts as contested, and one without "label" gets an
         * empty label.
         */
        public static final Codec<Front> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance ->
                instance.group(
                        Codec.INT.fieldOf("x").forGetter(Front::x),
                        Codec.INT.fieldOf("z").forGetter(Front::z),
                        Identifier.CODEC.fieldOf("owner").forGetter(Front::owner),
                        Codec.BOOL.optionalFieldOf("contested", true).forGetter(Front::contested),
                        Codec.STRING.optionalFieldOf("label", "").forGetter(Front::label)
                ).apply(instance, Front::new)));
    }

    /**
     * The sect pair used as the truce key.
     *
     * <p>Sorted, so A/B and B/A give the same key.
     */
    public static String pair(Identifier a, Identifier b) {
        // Orders the two ids by their string form, so the key does not depend on argument order.
        // For example, a = "b:x" and b = "a:y" give "a:y|b:x", and so does swapping them. Two
        // equal ids give "a|a".
        String left = a.toString();
        String right = b.toString();
        return left.compareTo(right) <= 0 ? left + "|" + right : right + "|" + left;
    }

    /**
     * Gives 0 for any pair with no truce entry, whichever order the sects are passed in.
     */
    public int truce(Identifier a, Identifier b) {
        return truceMinutes.getOrDefault(pair(a, b), 0);
    }

    /**
     * A sect with no entry counts as not destroyed.
     */
    public boolean isDestroyed(Identifier sect) {
        return destroyed.getOrDefault(sect, false);
    }

    /**
     * The fallback is used only when the sect has no stored power. A stored value is always
     * returned as it is.
     */
    public double powerOf(Identifier sect, double fallback) {
        return power.getOrDefault(sect, fallback);
    }

    /**
     * Scans wars in list order and returns the first whose id matches, finished or not.
     */
    public Optional<War> war(String id) {
        for (War war : wars) {
            if (war.id.equals(id)) return Optional.of(war);
        }
        return Optional.empty();
    }

    /** The sect a named player fights for, if any. */
    public Optional<Identifier> enlistment(String playerId) {
        // Map.get gives null for a player who is not enlisted, and ofNullable turns that into an
        // empty Optional.
        return Optional.ofNullable(enlisted.get(playerId));
    }

    /**
     * Counts the players whose enlistment equals sect by scanning every entry. sect must not be
     * null, because equals is called on it.
     */
    public int enlistedCount(Identifier sect) {
        int n = 0;
        for (Identifier value : enlisted.values()) {
            if (sect.equals(value)) n += 1;
        }
        return n;
    }

    /**
     * The first active war between two sects, in either order.
     */
    public Optional<War> activeBetween(Identifier a, Identifier b) {
        // Finished wars are skipped, so an old war between the same pair never hides an active
        // one. The result is the first match in list order.
        for (War war : wars) {
            if (war.end != WarEnd.ACTIVE) continue;
            boolean match = (war.attacker.equals(a) && war.defender.equals(b))
                    || (war.attacker.equals(b) && war.defender.equals(a));
            if (match) return Optional.of(war);
        }
        return Optional.empty();
    }

    /** Sets both persisted clock fields. */
    public WarState withClock(long nowMillis, long minuteIndex) {
        // Unlike withLastTick and withLastMinute, this sets both clock fields in one new state.
        return new WarState(nowMillis, minuteIndex, nextId, power, destroyed, wars, truceMinutes, fronts, enlisted);
    }

    public WarState withLastTick(long nowMillis) {
        return new WarState(nowMillis, lastMinuteIndex, nextId, power, destroyed, wars, truceMinutes, fronts, enlisted);
    }

    public WarState withLastMinute(long minuteIndex) {
        return new WarState(lastTickMs, minuteIndex, nextId, power, destroyed, wars, truceMinutes, fronts, enlisted);
    }

    public WarState withPower(Identifier sect, double value) {
        // The put overwrites any earlier value for the sect. The constructor then makes the copy
        // unmodifiable.
        java.util.HashMap<Identifier, Double> next = new java.util.HashMap<>(power);
        next.put(sect, value);
        return new WarState(lastTickMs, lastMinuteIndex, nextId, next, destroyed, wars, truceMinutes, fronts, enlisted);
    }

    public WarState withEnlisted(String playerId, Identifier sect) {
        // Enlisting a player again replaces their earlier sect, because one map entry is kept per
        // player.
        java.util.HashMap<String, Identifier> next = new java.util.HashMap<>(enlisted);
        next.put(playerId, sect);
        return new WarState(lastTickMs, lastMinuteIndex, nextId, power, destroyed, wars, truceMinutes, fronts, next);
    }

    /** Add or replace one front. Replacing keeps its place so the list stays stable. */
    public WarState putFront(Front front) {
        // A front's identity is only its x,z cell. Owner, contested flag and label do not count,
        // so a new owner at the same cell replaces the old entry where it stands. Every existing
        // entry at that cell is replaced. A cell not yet present is added at the end.
        List<Front> next = new ArrayList<>();
        boolean replaced = false;
        for (Front existing : fronts) {
            if (existing.x() == front.x() && existing.z() == front.z()) {
                next.add(front);
                replaced = true;
            } else {
                next.add(existing);
            }
        }
        if (!replaced) next.add(front);
        return new WarState(lastTickMs, lastMinuteIndex, nextId, power, destroyed, wars, truceMinutes, next, enlisted);
    }

    /**
     * Drop every front whose owner is not in an active war. Returns this
     * state unchanged when nothing is dropped.
     */
    public WarState withoutIdleFronts() {
        // Keeps a front when its owner is attacker or defender in at least one ACTIVE war. For
        // example, with fronts owned by A and C and one active war of A against B, only A's front
        // stays. The loop checks each front against every war.
        List<Front> next = new ArrayList<>();
        for (Front front : fronts) {
            boolean fighting = false;
            for (War war : wars) {
                if (war.end != WarEnd.ACTIVE) continue;
                if (war.attacker.equals(front.owner()) || war.defender.equals(front.owner())) {
                    fighting = true;
                    break;
                }
            }
            if (fighting) next.add(front);
        }
        // Fronts can only be dropped here, so an equal size means none were, and the same instance
        // is returned.
        if (next.size() == fronts.size()) return this;
        return new WarState(lastTickMs, lastMinuteIndex, nextId, power, destroyed, wars, truceMinutes, next, enlisted);
    }

    /**
     * nextId goes up by one for each added war, whatever id the war carries. A truceForMinutes of
     * zero or less leaves truces as they are. A positive value sets or overwrites the entry for
     * the war's attacker and defender under the sorted pair key.
     */
    public WarState add(War war, int truceForMinutes) {
        List<War> nextWars = new ArrayList<>(wars);
        nextWars.add(war);
        Map<String, Integer> truces = truceMinutes;
        if (truceForMinutes > 0) {
            java.util.HashMap<String, Integer> next = new java.util.HashMap<>(truceMinutes);
            next.put(pair(war.attacker, war.defender), truceForMinutes);
            truces = next;
        }
        return new WarState(lastTickMs, lastMinuteIndex, nextId + 1, power, destroyed, nextWars, truces, fronts, enlisted);
    }

    /**
     * Every war with the same id as updated is swapped in place, so the list order stays the same.
     * If no id matches, the wars are unchanged, but destroyed and truces are still replaced
     * wholesale by the maps passed in.
     */
    public WarState replace(War updated, Map<Identifier, Boolean> nextDestroyed,
                            Map<String, Integer> nextTruces) {
        List<War> next = new ArrayList<>(wars.size());
        for (War war : wars) {
            next.add(war.id.equals(updated.id) ? updated : war);
        }
        return new WarState(lastTickMs, lastMinuteIndex, nextId, power, nextDestroyed, next, nextTruces, fronts, enlisted);
    }

    /** Why each parcel of score moved. */
    public record ScoreParts(long battles,
                             long sites,
                             long caravans,
                             long missions,
                             long captains,
                             long goal) {

        /**
         * All six parts at zero, so sum() is 0.
         */
        public static final ScoreParts ZERO = new ScoreParts(0L, 0L, 0L, 0L, 0L, 0L);

        /**
         * Each part that is missing from the saved data reads as 0.
         */
        public static final Codec<ScoreParts> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance ->
                instance.group(
                        Codec.LONG.optionalFieldOf("battles", 0L).forGetter(ScoreParts::battles),
                        Codec.LONG.optionalFieldOf("sites", 0L).forGetter(ScoreParts::sites),
                        Codec.LONG.optionalFieldOf("caravans", 0L).forGetter(ScoreParts::caravans),
                        Codec.LONG.optionalFieldOf("missions", 0L).forGetter(ScoreParts::missions),
                        Codec.LONG.optionalFieldOf("captains", 0L).forGetter(ScoreParts::captains),
                        Codec.LONG.optionalFieldOf("goal", 0L).forGetter(ScoreParts::goal)
                ).apply(instance, ScoreParts::new)));

        /**
         * The raw total before the rules' clamp is applied in War.score. For example, battles 1500
         * and sites -500 with the rest at 0 give 1000.
         */
        public long sum() {
            return battles + sites + caravans + missions + captains + goal;
        }

        /**
         * Each with-method replaces exactly one part and copies the other five.
         */
        public ScoreParts withBattles(long value) {
            return new ScoreParts(value, sites, caravans, missions, captains, goal);
        }

        public ScoreParts withSites(long value) {
            return new ScoreParts(battles, value, caravans, missions, captains, goal);
        }

        public ScoreParts withCaravans(long value) {
            return new ScoreParts(battles, sites, value, missions, captains, goal);
        }

        public ScoreParts withMissions(long value) {
            return new ScoreParts(battles, sites, caravans, value, captains, goal);
        }

        public ScoreParts withCaptains(long value) {
            return new ScoreParts(battles, sites, caravans, missions, value, goal);
        }

        public ScoreParts withGoal(long value) {
            return new ScoreParts(battles, sites, caravans, missions, captains, value);
        }
    }

    /** A peace term. Only {@link TermKind#SITE} carries a site value. */
    public record Term(TermKind kind, int siteValue) {
        /**
         * The fixed terms always carry a site value of 0.
         */
        public static final Term WHITE = new Term(TermKind.WHITE, 0);
        public static final Term REPARATIONS = new Term(TermKind.REPARATIONS, 0);
        public static final Term HUMILIATION = new Term(TermKind.HUMILIATION, 0);
        public static final Term DESTROY = new Term(TermKind.DESTROY, 0);

        /**
         * The only factory that sets a site value.
         */
        public static Term site(int value) {
            return new Term(TermKind.SITE, value);
        }
    }

    /**
     * One war. An ongoing war and a finished record are the same shape.
     */
    public record War(String id,
                      Identifier attacker,
                      Identifier defender,
                      WarSize size,
                      CasusBelli casus,
                      ScoreParts parts,
                      long goalRemainder,
                      int elapsedMinutes,
                      boolean goalHeld,
                      // Stored per side, as a magnitude.
                      long attackerExhaustionMilli,
                      long defenderExhaustionMilli,
                      long exhaustionRemainder,
                      WarEnd end,
                      String peaceNote) {

        /**
         * id, attacker, defender, size, casus, parts and end are required. The other fields
         * default to zero, false or an empty note when absent.
         */
        public static final Codec<War> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(instance ->
                instance.group(
                        Codec.STRING.fieldOf("id").forGetter(War::id),
                        Identifier.CODEC.fieldOf("attacker").forGetter(War::attacker),
                        Identifier.CODEC.fieldOf("defender").forGetter(War::defender),
                        DataCodecs.enumCodec(WarSize.class).fieldOf("size").forGetter(War::size),
                        DataCodecs.enumCodec(CasusBelli.class).fieldOf("casus").forGetter(War::casus),
                        ScoreParts.CODEC.fieldOf("parts").forGetter(War::parts),
                        Codec.LONG.optionalFieldOf("goal_remainder", 0L).forGetter(War::goalRemainder),
                        Codec.INT.optionalFieldOf("elapsed_minutes", 0).forGetter(War::elapsedMinutes),
                        Codec.BOOL.optionalFieldOf("goal_held", false).forGetter(War::goalHeld),
                        Codec.LONG.optionalFieldOf("attacker_exhaustion", 0L).forGetter(War::attackerExhaustionMilli),
                        Codec.LONG.optionalFieldOf("defender_exhaustion", 0L).forGetter(War::defenderExhaustionMilli),
                        Codec.LONG.optionalFieldOf("exhaustion_remainder", 0L).forGetter(War::exhaustionRemainder),
                        DataCodecs.enumCodec(WarEnd.class).fieldOf("end").forGetter(War::end),
                        Codec.STRING.optionalFieldOf("peace_note", "").forGetter(War::peaceNote)
                ).apply(instance, War::new)));

        /** Signed, positive meaning the attacker is ahead, inside the rules' clamp. */
        public long score(WarRules rules) {
            // Passes the raw sum of the parts to Milli.clamp together with the rules' minimum and
            // maximum, so the score is never read without those bounds.
            return Milli.clamp(parts.sum(), rules.scoreMinMilli(), rules.scoreMaxMilli());
        }

        /**
         * False when the score is level or negative.
         */
        public boolean attackerAhead(WarRules rules) {
            return score(rules) > 0;
        }

        /** Exhaustion of the side that is behind on score; zero when level. */
        public long loserExhaustion(WarRules rules) {
            // A positive score puts the defender behind, so the defender's exhaustion is returned.
            // For example, a score of -200 returns attackerExhaustionMilli. A score of 0 returns
            // 0, whatever either side's exhaustion is.
            long s = score(rules);
            if (s > 0) return defenderExhaustionMilli;
            if (s < 0) return attackerExhaustionMilli;
            return 0L;
        }

        /**
         * parts and goalRemainder are replaced together, and every other field is copied.
         */
        public War withParts(ScoreParts nextParts, long nextRemainder) {
            return new War(id, attacker, defender, size, casus, nextParts, nextRemainder,
                    elapsedMinutes, goalHeld, attackerExhaustionMilli, defenderExhaustionMilli,
                    exhaustionRemainder, end, peaceNote);
        }

        /**
         * Clearing the hold also resets goalRemainder to 0. Setting it keeps the current
         * remainder.
         */
        public War withGoalHeld(boolean held) {
            return new War(id, attacker, defender, size, casus, parts,
                    held ? goalRemainder : 0L, elapsedMinutes, held,
                    attackerExhaustionMilli, defenderExhaustionMilli, exhaustionRemainder, end, peaceNote);
        }

        /** Exhaustion lives beside the score, not inside it. */
        public War withExhaustion(long nextAttacker, long nextDefender) {
            // Replaces only the two side magnitudes. exhaustionRemainder is kept as it was.
            return new War(id, attacker, defender, size, casus, parts, goalRemainder,
                    elapsedMinutes, goalHeld, nextAttacker, nextDefender, exhaustionRemainder, end, peaceNote);
        }

        /**
         * Changes only end and peaceNote, so a finished war keeps its score, exhaustion and
         * elapsed time.
         */
        public War ended(WarEnd newEnd, String note) {
            return new War(id, attacker, defender, size, casus, parts, goalRemainder,
                    elapsedMinutes, goalHeld, attackerExhaustionMilli, defenderExhaustionMilli,
                    exhaustionRemainder, newEnd, note);
        }
    }
}
