package com.syrobex.murimcraft.cultivation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/**
 * What a cultivator has studied, per technique: how far it is understood, the mastery reached and
 * the body risk carried. A technique with no entry reads as {@link State#UNKNOWN}.
 */
public record BookStudies(Map<Identifier, Study> books) {

    /** How deeply a technique has been understood. */
    public enum State {
        /** Not studied — the default, and never stored. */
        UNKNOWN,
        /** Studied but not yet understood; its mastery is held at zero. */
        INCOMPLETE,
        /** Usable without full understanding. */
        ADAPTED,
        /** Fully studied; carries no risk. */
        UNDERSTOOD;

        /** Stored states only: the absence of a study is UNKNOWN, so UNKNOWN is refused both ways. */
        public static final Codec<State> STORED = DataCodecs.enumCodec(State.class).flatXmap(
                s -> s == UNKNOWN
                        ? DataResult.error(() -> "unknown is the absence of a study")
                        : DataResult.success(s),
                s -> s == UNKNOWN
                        ? DataResult.error(() -> "unknown is the absence of a study")
                        : DataResult.success(s));
    }

    /** One study: the state, the mastery 0–100 and the body risk 0–100. A missing or UNKNOWN state
     * becomes INCOMPLETE; INCOMPLETE forces mastery to zero and UNDERSTOOD forces risk to zero. */
    public record Study(State state, int mastery, int risk) {
        /**
         * A null or UNKNOWN state is turned into INCOMPLETE here, so a constructed Study never
         * holds UNKNOWN and the map filter below only matters for studies built some other way.
         */
        public Study {
            if (state == null || state == State.UNKNOWN) state = State.INCOMPLETE;
            // The state is normalised first because both clamps depend on it; INCOMPLETE discards
            // any mastery given, so (INCOMPLETE, 80, 30) becomes (INCOMPLETE, 0, 30).
            mastery = state == State.INCOMPLETE ? 0 : Math.clamp(mastery, 0, 100);
            // UNDERSTOOD discards risk whatever is passed, so (UNDERSTOOD, 70, 40) stores risk 0.
            risk = state == State.UNDERSTOOD ? 0 : Math.clamp(risk, 0, 100);
        }
        public Study(State state, int mastery) { this(state, mastery, 0); }

        /**
         * The field ranges reject out-of-range numbers when decoding instead of clamping them,
         * while the constructor clamps values built in code.
         */
        public static final Codec<Study> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        State.STORED.fieldOf("state").forGetter(Study::state),
                        Codec.intRange(0, 100).optionalFieldOf("mastery", 0).forGetter(Study::mastery),
                        Codec.intRange(0, 100).optionalFieldOf("risk", 0).forGetter(Study::risk)
                ).apply(i, Study::new)));
    }

    public static final BookStudies EMPTY = new BookStudies(Map.of());

    /**
     * The entries are copied into a sorted map and then made immutable, so iteration follows
     * identifier order and the record can never be changed through the map it was given.
     */
    public BookStudies {
        // UNKNOWN entries are dropped: an absent study already reads as UNKNOWN.
        Map<Identifier, Study> kept = new TreeMap<>();
        books.forEach((id, study) -> {
            if (study.state() != State.UNKNOWN) kept.put(id, study);
        });
        books = Map.copyOf(kept);
    }

    public static final MapCodec<BookStudies> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, Study.CODEC)
                    .optionalFieldOf("books", Map.of()).forGetter(BookStudies::books)
    ).apply(i, BookStudies::new));
    public static final Codec<BookStudies> CODEC = MAP_CODEC.codec();

    /** Never-studied techniques read as UNKNOWN. */
    public State state(Identifier technique) {
        Study s = books.get(technique);
        return s == null ? State.UNKNOWN : s.state();
    }

    public int risk(Identifier technique) {
        Study s = books.get(technique);
        return s == null ? 0 : s.risk();
    }

    public int mastery(Identifier technique) {
        Study s = books.get(technique);
        return s == null ? 0 : s.mastery();
    }

    /** True if any study is still INCOMPLETE or ADAPTED. */
    public boolean pending() {
        for (Study s : books.values()) {
            if (s.state() == State.INCOMPLETE || s.state() == State.ADAPTED) return true;
        }
        return false;
    }

    /** A copy with one study set; UNKNOWN removes it (absent = never studied). The current risk is
     * kept unless the new state is UNDERSTOOD. */
    public BookStudies with(Identifier technique, State state, int mastery) {
        // The copy starts from the current map so every other study stays as it was; the returned
        // value is always a new instance, even when nothing changed.
        Map<Identifier, Study> next = new TreeMap<>(books);
        if (state == State.UNKNOWN) {
            next.remove(technique);
        } else {
            // The risk is read from the old entry before the new one replaces it, so a change of
            // state or mastery keeps the risk that was carried.
            next.put(technique, new Study(state, mastery,
                    state == State.UNDERSTOOD ? 0 : risk(technique)));
        }
        return new BookStudies(next);
    }

    /** Same state, new risk. Only for studied techniques that are not yet understood. */
    public BookStudies withRisk(Identifier technique, int risk) {
        Study s = books.get(technique);
        if (s == null || s.state() == State.UNDERSTOOD) return this; // nothing at stake
        Map<Identifier, Study> next = new TreeMap<>(books);
        // The constructor clamps the new risk to 0–100, so passing 150 stores 100.
        next.put(technique, new Study(s.state(), s.mastery(), risk));
        return new BookStudies(next);
    }

    /** Same state, new mastery. */
    public BookStudies withMastery(Identifier technique, int mastery) {
        Study s = books.get(technique);
        // Mastery changes go through with() so risk handling stays in one place; because the state
        // is unchanged, the risk is kept.
        if (s == null || s.state() == State.INCOMPLETE) return this; // incomplete studies gain no mastery
        return with(technique, s.state(), mastery);
    }

    /** What a death does to the studies: all are wiped when {@code curtained}, otherwise kept. */
    public BookStudies afterDeath(boolean curtained) {
        // The shared empty instance is returned, so callers must not rely on getting a fresh
        // object.
        return curtained ? EMPTY : this;
    }
}
