package com.syrobex.murimcraft.realm.quest;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/** One errand somebody offered and somebody took. */
public record Quest(
    int id,
    QuestType type,
    String giver,     // whoever offered it
    String faction,
    BlockPos home,    // the giver's place
    String holdingName,
    BlockPos target,
    String targetName,
    int need,
    int done,
    Optional<Identifier> item,
    long expires,
    QuestReward reward,
    // The players acting on it; starts empty.
    List<UUID> actors,
    // Whether the quest has been started.
    boolean started,
    // The cause behind it, or "" for none.
    String cause,
    // The engine's state — template, stage, places and timer.
    QuestState state
) {
    /**
     * Normalises every instance, including loaded ones: need is at least 1, done lies in 0..need,
     * actors are an unmodifiable copy, and positions are immutable.
     */
    public Quest {
        need = Math.max(1, need);
        done = Math.clamp(done, 0, need);
        actors = List.copyOf(actors);
        home = home.immutable();
        target = target.immutable();
        // A null cause or state is replaced here, so later code can rely on both being present.
        cause = cause == null ? "" : cause;
        state = state == null ? QuestState.of(type) : state;
    }

    /** The saved fields besides the state; merged with the state's map codec
     *  into one object.
     */
    private record Head(int id, QuestType type, String giver, String faction,
            BlockPos home, String holdingName, BlockPos target, String targetName,
            int need, int done, Optional<Identifier> item, long expires,
            QuestReward reward, List<UUID> actors, boolean started, String cause) {
        /**
         * Optional fields default when absent, so older saves without them still load; id, type,
         * giver, faction, home, target and expires are required.
         */
        static final MapCodec<Head> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(Head::id),
            QuestType.CODEC.fieldOf("type").forGetter(Head::type),
            Codec.STRING.fieldOf("giver").forGetter(Head::giver),
            Codec.STRING.fieldOf("faction").forGetter(Head::faction),
            BlockPos.CODEC.fieldOf("home").forGetter(Head::home),
            Codec.STRING.optionalFieldOf("holding", "").forGetter(Head::holdingName),
            BlockPos.CODEC.fieldOf("target").forGetter(Head::target),
            Codec.STRING.optionalFieldOf("target_name", "").forGetter(Head::targetName),
            Codec.INT.optionalFieldOf("need", 1).forGetter(Head::need),
            Codec.INT.optionalFieldOf("done", 0).forGetter(Head::done),
            Identifier.CODEC.optionalFieldOf("item").forGetter(Head::item),
            Codec.LONG.fieldOf("expires").forGetter(Head::expires),
            QuestReward.CODEC.optionalFieldOf("reward", QuestReward.NONE).forGetter(Head::reward),
            UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("actors", List.of()).forGetter(Head::actors),
            Codec.BOOL.optionalFieldOf("started", false).forGetter(Head::started),
            Codec.STRING.optionalFieldOf("cause", "").forGetter(Head::cause)
        ).apply(i, Head::new));
    }

    /**
     * Head and state are read from the same object, so their field names must not collide.
     */
    public static final Codec<Quest> CODEC =
        Codec.mapPair(Head.MAP_CODEC, QuestState.MAP_CODEC).xmap(
            p -> {
                Head h = p.getFirst();
                return new Quest(h.id, h.type, h.giver, h.faction, h.home,
                    h.holdingName, h.target, h.targetName, h.need, h.done, h.item,
                    h.expires, h.reward, h.actors, h.started, h.cause, p.getSecond());
            },
            q -> Pair.of(new Head(q.id, q.type, q.giver, q.faction, q.home,
                q.holdingName, q.target, q.targetName, q.need, q.done, q.item,
                q.expires, q.reward, q.actors, q.started, q.cause), q.state)
        ).codec();

    /**
     * State note key holding the spec's original count.
     */
    static final String COUNT = "count";

    /** A fresh quest from {@code spec}. Kill, defend and supply quests need
     *  the spec's count; the rest need one.
     */
    static Quest of(int id, QuestSpec spec, long now, int lifetime) {
        // Only kill, defend and supply quests take the spec's count as need; every other type
        // needs one step.
        int need = spec.type() == QuestType.KILL || spec.type() == QuestType.DEFEND
            || spec.supply() ? spec.count() : 1;
        // Starts at stage 0 with the timer at -1.
        QuestState state = new QuestState(spec.template(), 0, spec.places(), -1L);
        // The count is noted only when above one, so readers must treat a missing note as one.
        if (spec.count() > 1) state = state.noted(COUNT, spec.count());
        return new Quest(id, spec.type(), spec.giver(), spec.faction(), spec.home(),
            spec.holdingName(), spec.target(), spec.targetName(), need, 0,
            spec.item(), now + lifetime, spec.reward(), List.of(), false,
            spec.cause(), state);
    }

    /** Whether this is a supply errand. */
    public boolean supply() {
        return QuestSpec.supply(type, cause);
    }

    public boolean finished() { return done >= need; }

    /** The path of the template that runs this quest. */
    public String key() {
        return state.template().getPath();
    }

    /** Which step of that template stands. */
    public int stage() {
        return state.stage();
    }

    /**
     * Progress above need is clamped by the constructor.
     */
    Quest withDone(int n) {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, n, item, expires, reward, actors, started, cause, state);
    }

    /**
     * The list is copied by the constructor, so callers may pass a mutable list.
     */
    Quest withActors(List<UUID> next) {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, done, item, expires, reward, next, started, cause, state);
    }

    /** Marks the quest started with the given actors. */
    Quest started(List<UUID> next) {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, done, item, expires, reward, next, true, cause, state);
    }

    /** Clears the started flag. */
    Quest restarted() {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, done, item, expires, reward, actors, false, cause, state);
    }

    Quest withState(QuestState next) {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, done, item, expires, reward, actors, started, cause, next);
    }

    /** Sets a new need, keeping the progress made up to it. */
    Quest withNeed(int n) {
        // Lowering the need cuts progress down to it; the constructor then floors need at one.
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            n, Math.min(done, n), item, expires, reward, actors, started, cause, state);
    }

    Quest withReward(QuestReward r) {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, done, item, expires, r, actors, started, cause, state);
    }

    /** The party recorded in the state. */
    public List<UUID> party() {
        return state.party();
    }

    Quest withExpires(long at) {
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            need, done, item, at, reward, actors, started, cause, state);
    }

    /** Moves to the given stage: need back to one, no progress, not started. */
    Quest advanced(int stage) {
        // Each new stage resets need to one and done to zero; a stage needing more must call
        // withNeed afterwards.
        return new Quest(id, type, giver, faction, home, holdingName, target, targetName,
            1, 0, item, expires, reward, actors, false, cause, state.atStage(stage));
    }

    /**
     * Removes only the first occurrence of the actor; an absent actor leaves the list unchanged.
     */
    Quest without(UUID actor) {
        List<UUID> next = new ArrayList<>(actors);
        next.remove(actor);
        return withActors(next);
    }

    /** Where a slot lies: the giver slot is home, a recorded slot its place,
     *  anything else the target.
     */
    public QuestPlace place(String at) {
        // The literal slot name giver always maps home and takes precedence over any recorded
        // place of that name.
        if ("giver".equals(at)) return QuestPlace.of(home, holdingName);
        QuestPlace p = state.places().get(at);
        if (p != null) return p;
        return QuestPlace.of(target, targetName);
    }

    /** Where to stand right now — a FIND stage points at its current clue when
     *  there is one; otherwise the stage's place.
     */
    public QuestPlace goal(QuestTemplate template) {
        QuestTemplate.Stage current = template.stage(state.stage());
        if (current.goal() == QuestGoal.FIND) {
            // The clue slot is chosen by current progress, so each completed find moves on to the
            // next clue.
            QuestPlace clue = state.places().get(Contracts.clueSlot(current.at(), done));
            if (clue != null) return clue;
        }
        return place(current.at());
    }
}
