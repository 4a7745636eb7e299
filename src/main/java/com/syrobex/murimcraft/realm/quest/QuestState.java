package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * Where a {@link Quest} stands — bookkeeping that lives in the {@link QuestLog} while the quest is active.
 *
 * <p>{@code stage} is the engine's "how far along am I"; places, party and notes are kept alongside it.
 */
public record QuestState(Identifier template, int stage, Map<String, QuestPlace> places, long pausedAt,
                         boolean commission, List<UUID> party, Map<String, Integer> notes) {

    /** {@code template} — the acceptance program this quest resumes ({@link QuestTemplate#portId} for daily
     *  quests). Records without one default to the {@code GO} template on read. */
    public static final MapCodec<QuestState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("template").forGetter(s -> Optional.of(s.template)),
            Codec.INT.optionalFieldOf("stage", 0).forGetter(QuestState::stage),
            Codec.unboundedMap(Codec.STRING, QuestPlace.CODEC).optionalFieldOf("places", Map.of()).forGetter(QuestState::places),
            Codec.LONG.optionalFieldOf("paused_at", -1L).forGetter(QuestState::pausedAt),
            Codec.BOOL.optionalFieldOf("commission", false).forGetter(QuestState::commission),
            UUIDUtil.STRING_CODEC.listOf().optionalFieldOf("party", List.of()).forGetter(QuestState::party),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("notes", Map.of()).forGetter(QuestState::notes)
    ).apply(i, (t, s, p, pa, c, pt, n) -> new QuestState(
            t.orElse(QuestTemplate.portId(QuestType.GO)), s, p, pa, c, pt, n)));

    /** Plain entry: not a commission, no party, no notes. */
    public QuestState(Identifier template, int stage, Map<String, QuestPlace> places, long pausedAt) {
        // pausedAt −1 means not paused; see paused().
        this(template, stage, places, pausedAt, false, List.of(), Map.of());
    }

    /** No party, no notes. */
    public QuestState(Identifier template, int stage, Map<String, QuestPlace> places, long pausedAt, boolean commission) {
        this(template, stage, places, pausedAt, commission, List.of(), Map.of());
    }

    /**
     * Negative stages become 0; copies also reject null party members, note keys or values.
     */
    public QuestState {
        stage = Math.max(0, stage);
        places = Map.copyOf(places);
        party = List.copyOf(party);
        notes = Map.copyOf(notes);
    }

    /** A fresh, unpaused state on the type's daily template. */
    public static QuestState of(QuestType type) {
        // Stage 0, no places, −1 for unpaused.
        return new QuestState(QuestTemplate.portId(type), 0, Map.of(), -1L);
    }

    public boolean paused() {
        // Any pausedAt from 0 upward counts as paused, so a time of 0 is still a pause.
        return pausedAt >= 0L; // -1 = not paused
    }

    /**
     * Package-private withers: only the quest package can move state, and each returns a new
     * record.
     */
    QuestState atStage(int next) {
        return new QuestState(template, next, places, pausedAt, commission, party, notes);
    }

    QuestState pausedAt(long at) {
        return new QuestState(template, stage, places, at, commission, party, notes);
    }

    QuestState with(String slot, QuestPlace place) {
        var next = new HashMap<>(places);
        next.put(slot, place);
        return new QuestState(template, stage, next, pausedAt, commission, party, notes);
    }

    QuestState withParty(List<UUID> members) {
        return new QuestState(template, stage, places, pausedAt, commission, members, notes);
    }

    QuestState asCommission() {
        return new QuestState(template, stage, places, pausedAt, true, party, notes);
    }

    /** An explicit zero DELETES the note — counters read truly-empty after a reset, never stale. */
    QuestState noted(String key, int value) {
        var next = new HashMap<>(notes);
        // Keeps zero counters out of the saved map; note() still reads them as 0.
        if (value == 0) next.remove(key);
        else next.put(key, value);
        return new QuestState(template, stage, places, pausedAt, commission, party, next);
    }

    /** A named counter the template's own handlers keep — 0 when unseen. */
    public int note(String key) {
        return notes.getOrDefault(key, 0);
    }
}
