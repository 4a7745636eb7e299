package com.syrobex.murimcraft.data;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The moves an art can teach, and the techniques it names beyond them: forms, minor perks and a
 * domain.
 *
 * A move's native affinity is the art's unless the move carries its own.
 */
public record ArtManual(
        Identifier school,
        WeaponPath.Grade grade,
        Identifier nativePath,
        List<Move> moves,
        // each optionally parked at a rank
        List<Entry> forms,
        // minor perks
        List<Entry> minor,
        Optional<Identifier> domain,
        int rank) {

    public enum Role { STRIKE, PIERCE, SWEEP, RUSH, WAVE, VOLLEY, BURST, WARD, FINISHER;
        public static final Codec<Role> CODEC = DataCodecs.enumCodec(Role.class);
    }

    /** One move: its role, its realm floor (0..9), and its costs. */
    public record Move(String id, Role role, int realm,
            Optional<Identifier> technique,
            Optional<Float> power,
            // qi per practice
            Optional<Float> qi,
            // "any" or a weapon kind
            String weapon,
            // how far practice refines the move, 0 to 5
            int stage,
            Optional<Integer> rank,
            // this move's own native path, overriding the art's
            Optional<Identifier> nativePath) {
        public static final Codec<Move> CODEC = DataCodecs.strict(RecordCodecBuilder.<Move>mapCodec(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Move::id),
                Role.CODEC.fieldOf("role").forGetter(Move::role),
                Codec.intRange(0, 9).fieldOf("realm").forGetter(Move::realm),
                Identifier.CODEC.optionalFieldOf("technique").forGetter(Move::technique),
                Codec.floatRange(0.5f, 2f).optionalFieldOf("power").forGetter(Move::power),
                DataCodecs.NON_NEGATIVE.optionalFieldOf("qi").forGetter(Move::qi),
                Codec.STRING.optionalFieldOf("weapon", "any").forGetter(Move::weapon),
                Codec.intRange(0, 5).optionalFieldOf("stage", 0).forGetter(Move::stage),
                Codec.intRange(0, 16).optionalFieldOf("rank").forGetter(Move::rank),
                Identifier.CODEC.optionalFieldOf("native").forGetter(Move::nativePath)
        ).apply(i, Move::new)), m ->
                m.id().isEmpty() || !m.id().matches("[a-z0-9_]+") ? "move id must be [a-z0-9_]+: " + m.id() : null);
    }

    /** A reference to a technique, optionally parked at a rank of the path that holds it. */
    public record Entry(Identifier technique, Optional<Integer> rank) {
        private static final Codec<Entry> FULL = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("technique").forGetter(Entry::technique),
                Codec.intRange(0, 16).optionalFieldOf("rank").forGetter(Entry::rank)
        ).apply(i, Entry::new));
        /**
         * An entry without a rank is written back as a bare identifier, and either form is
         * accepted when reading.
         */
        public static final Codec<Entry> CODEC = Codec.either(Identifier.CODEC, FULL).xmap(
                e -> e.map(id -> new Entry(id, Optional.empty()), x -> x),
                e -> e.rank().isEmpty() ? Either.left(e.technique())
                        : Either.right(e));
    }

    /** How many minor arts a person may carry at once. */
    public static final int MINOR_SLOTS = 2;

    public static final Codec<ArtManual> CODEC = DataCodecs.strict(RecordCodecBuilder.<ArtManual>mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("school").forGetter(ArtManual::school),
            WeaponPath.Grade.CODEC.optionalFieldOf("grade", WeaponPath.Grade.SECT).forGetter(ArtManual::grade),
            Identifier.CODEC.fieldOf("native").forGetter(ArtManual::nativePath),
            Move.CODEC.listOf().optionalFieldOf("moves", List.of()).forGetter(ArtManual::moves),
            Entry.CODEC.listOf().optionalFieldOf("forms", List.of()).forGetter(ArtManual::forms),
            Entry.CODEC.listOf().optionalFieldOf("minor", List.of()).forGetter(ArtManual::minor),
            Identifier.CODEC.optionalFieldOf("domain").forGetter(ArtManual::domain),
            Codec.intRange(0, 16).optionalFieldOf("rank", 0).forGetter(ArtManual::rank)
    ).apply(i, ArtManual::new)), ArtManual::check);

    private static String check(ArtManual a) {
        Set<String> ids = new HashSet<>();
        for (var m : a.moves) {
            // Move ids must be unique within an art, since learnables builds technique ids from
            // them and move looks them up by id.
            if (!ids.add(m.id())) return "move " + m.id() + " is named twice";
        }
        if (a.grade == WeaponPath.Grade.COMMON) {
            // common arts teach only the roles up to rush, and no move above realm 4
            for (var m : a.moves) {
                // Relies on declaration order: strike, pierce, sweep and rush come first, so
                // reordering Role changes what a common art may teach.
                if (m.role().ordinal() > Role.RUSH.ordinal() || m.realm() > 4) {
                    return "a common art teaches strike, pierce, sweep and rush up to realm 4: " + m.id();
                }
            }
        }
        List<Identifier> all = a.techniques();
        // Duplicates are checked across moves, forms, minor perks and the domain together, so the
        // same technique may not appear in two of these lists.
        if (new HashSet<>(all).size() != all.size()) return "a technique is listed twice";
        return null;
    }

    public @Nullable Move move(String id) {
        // Returns the first match; check keeps ids unique, so there is at most one.
        for (var m : moves) if (m.id().equals(id)) return m;
        return null;
    }

    /** A move's native affinity: its own, or the art's. */
    public Identifier nativeOf(Move m) {
        return m.nativePath().orElse(nativePath);
    }

    /** An art that gives only minor perks: no moves, forms or domain. */
    public boolean minorOnly() {
        // Only moves, forms and the domain count; minor perks, whether present or not, do not
        // affect the result.
        return moves.isEmpty() && forms.isEmpty() && domain.isEmpty();
    }

    /** Every technique this art can teach; moves without a named technique get an id under this art's own. */
    public List<Identifier> learnables(Identifier self) {
        // Moves without a technique get ids of the form self's namespace and self's path, a slash,
        // then the move id; for example art "x:fist" with move "jab" gives "x:fist/jab".
        List<Identifier> out = techniques();
        for (var m : moves) {
            if (m.technique().isEmpty()) out.add(Identifier.fromNamespaceAndPath(
                    self.getNamespace(), self.getPath() + "/" + m.id()));
        }
        return out;
    }

    /** Every technique this art names, in order. */
    public List<Identifier> techniques() {
        List<Identifier> out = new ArrayList<>();
        for (var m : moves) m.technique().ifPresent(out::add);
        for (var e : forms) out.add(e.technique());
        for (var e : minor) out.add(e.technique());
        domain.ifPresent(out::add);
        return out;
    }
}
