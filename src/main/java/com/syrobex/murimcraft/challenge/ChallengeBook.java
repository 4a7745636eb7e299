/*
 * Keeps server-wide saved data in the overworld's storage: a list of pending challenges and a
 * win/loss tally per player. add, remove and score mark the data dirty so it is written back,
 * while queries return copies or filtered views. On save the tallies are written as a list, and on
 * load they are rebuilt into a map keyed by player.
 */
package com.syrobex.murimcraft.challenge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.hierarchy.TitleStake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Pending challenges and each player's win/loss record — worldwide. */
public final class ChallengeBook extends SavedData {
    /**
     * A challenge that is waiting; the stake is optional, and the five-argument constructor leaves
     * it empty.
     */
    public record Pending(UUID challenger, String challengerName, UUID target, String targetName, long deadline,
                          Optional<TitleStake> stake) {
        public Pending(UUID challenger, String challengerName, UUID target, String targetName, long deadline) {
            this(challenger, challengerName, target, targetName, deadline, Optional.empty());
        }

        static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("challenger").forGetter(Pending::challenger),
                Codec.STRING.fieldOf("challenger_name").forGetter(Pending::challengerName),
                UUIDUtil.CODEC.fieldOf("target").forGetter(Pending::target),
                Codec.STRING.fieldOf("target_name").forGetter(Pending::targetName),
                Codec.LONG.fieldOf("deadline").forGetter(Pending::deadline),
                TitleStake.CODEC.optionalFieldOf("stake").forGetter(Pending::stake)
        ).apply(i, Pending::new));

        /**
         * Symmetric: it matches whichever of the two players issued the challenge.
         */
        boolean between(UUID a, UUID b) {
            return (challenger.equals(a) && target.equals(b)) || (challenger.equals(b) && target.equals(a));
        }
    }

    public record Tally(UUID player, int wins, int losses) {
        static final Codec<Tally> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Tally::player),
                Codec.INT.fieldOf("wins").forGetter(Tally::wins),
                Codec.INT.fieldOf("losses").forGetter(Tally::losses)
        ).apply(i, Tally::new));
    }

    /**
     * Getters hand out copies; absent lists load as empty.
     */
    public static final Codec<ChallengeBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pending.CODEC.listOf().optionalFieldOf("pending", List.of())
                    .forGetter(b -> List.copyOf(b.pending)),
            Tally.CODEC.listOf().optionalFieldOf("records", List.of())
                    .forGetter(b -> List.copyOf(b.records.values()))
    ).apply(i, ChallengeBook::new));

    /**
     * The no-argument constructor supplies a fresh, empty book when none is stored yet.
     */
    public static final SavedDataType<ChallengeBook> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "challenges"), ChallengeBook::new, CODEC);

    private final List<Pending> pending = new ArrayList<>();
    private final Map<UUID, Tally> records = new HashMap<>();

    public ChallengeBook() {}

    public ChallengeBook(List<Pending> pending, List<Tally> records) {
        this.pending.addAll(pending);
        // Keyed by player; if a loaded list holds the same player twice, the later tally
        // overwrites the earlier one.
        for (Tally t : records) this.records.put(t.player(), t);
    }

    public static ChallengeBook get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public List<Pending> pending() {
        // A copy, so callers cannot change the stored list without add or remove.
        return List.copyOf(pending);
    }

    /** Lifetime record; all zero for a player who has none yet. */
    public Tally record(UUID player) {
        // The zero tally is not stored; a player enters the map only through score.
        return records.getOrDefault(player, new Tally(player, 0, 0));
    }

    public Optional<Pending> between(UUID a, UUID b) {
        return pending.stream().filter(p -> p.between(a, b)).findFirst();
    }

    public Optional<Pending> outgoing(UUID challenger) {
        // Returns only the first match, even if the player has issued several challenges.
        return pending.stream().filter(p -> p.challenger().equals(challenger)).findFirst();
    }

    public List<Pending> incoming(UUID target) {
        return pending.stream().filter(p -> p.target().equals(target)).toList();
    }

    public void add(Pending p) {
        pending.add(p);
        setDirty();
    }

    public void remove(Pending p) {
        // Matching uses record equality on all fields, and the data is marked dirty only when an
        // entry was actually removed.
        if (pending.remove(p)) setDirty();
    }

    public void score(UUID winner, UUID loser) {
        Tally w = record(winner);
        // Both tallies are read before either is written; if winner and loser are the same UUID,
        // the second put overwrites the first, leaving only the added loss.
        Tally l = record(loser);
        records.put(winner, new Tally(winner, w.wins() + 1, w.losses()));
        records.put(loser, new Tally(loser, l.wins(), l.losses() + 1));
        setDirty();
    }
}
