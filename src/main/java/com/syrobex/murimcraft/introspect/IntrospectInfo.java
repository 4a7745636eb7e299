/*
 * Carries one introspect read-out from server to client as a custom payload. Its nested Climb,
 * Alliance and Fusion records each have a map codec keyed by short field names. Each shorter
 * constructor passes to the next longer one and fills one trailing field with a default, until the
 * canonical constructor copies the fusion list. For the wire, STREAM_CODEC regroups the flat
 * fields into the private Sect and World records and encodes them, plus climb, alliance and
 * fusions, through ByteBufCodecs.fromCodec. On decode it feeds all five parts back into the
 * canonical constructor, and fusionOf then looks up a fusion by its result id.
 */
package com.syrobex.murimcraft.introspect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The whole introspect read-out as one payload, sent server to client in answer to an
 * {@link IntrospectRequest}.
 *
 * <p>Server-computed display facts: the breakthrough difficulty, the breakthrough-aid tier, the sect-rank
 * translation key built from the sect and the rank's id, alongside the int rank, rank count and merit,
 * and the live environment read. Environment fields travel as lowercase enum names (element, hour,
 * domain style) or as the pressure source's display name.
 */
public record IntrospectInfo(
        String difficulty, int aid,
        String rankKey, int rank, int ranks, int merit, String epithet,
        String chunkElement,
        float chunkQi,
        float chunkCapacity,
        float factor,
        String hour,
        String domain,
        float domainDist,
        String pressureFrom,
        float pressure,
        Climb climb,
        Alliance alliance,
        /** Distinct styles the soul has carried. */
        int styles,
        /** Id of the physique, or empty when there is none. */
        String physique,
        /** The discovered method fusions. */
        List<Fusion> fusions) implements CustomPacketPayload {

    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not reach
     * the payload; it throws NullPointerException for a null list or a null element.
     */
    public IntrospectInfo {
        fusions = List.copyOf(fusions);
    }

    /** Without alliance facts — the view reads as unaligned. */
    public IntrospectInfo(String difficulty, int aid, String rankKey, int rank, int ranks, int merit, String epithet,
                          String chunkElement, float chunkQi, float chunkCapacity, float factor,
                          String hour, String domain, float domainDist, String pressureFrom, float pressure,
                          Climb climb) {
        // Three more hops end in the canonical constructor, so the result has Alliance.NONE, zero
        // styles, an empty physique and an empty fusion list.
        this(difficulty, aid, rankKey, rank, ranks, merit, epithet, chunkElement, chunkQi, chunkCapacity,
                factor, hour, domain, domainDist, pressureFrom, pressure, climb, Alliance.NONE);
    }

    /** Without styles, physique or fusions. */
    public IntrospectInfo(String difficulty, int aid, String rankKey, int rank, int ranks, int merit, String epithet,
                          String chunkElement, float chunkQi, float chunkCapacity, float factor,
                          String hour, String domain, float domainDist, String pressureFrom, float pressure,
                          Climb climb, Alliance alliance) {
        // Supplies zero styles; the next constructors add the empty physique and the empty fusion
        // list.
        this(difficulty, aid, rankKey, rank, ranks, merit, epithet, chunkElement, chunkQi, chunkCapacity,
                factor, hour, domain, domainDist, pressureFrom, pressure, climb, alliance, 0);
    }

    /** Without physique or fusions. */
    public IntrospectInfo(String difficulty, int aid, String rankKey, int rank, int ranks, int merit, String epithet,
                          String chunkElement, float chunkQi, float chunkCapacity, float factor,
                          String hour, String domain, float domainDist, String pressureFrom, float pressure,
                          Climb climb, Alliance alliance, int styles) {
        // The empty string is the no-physique value.
        this(difficulty, aid, rankKey, rank, ranks, merit, epithet, chunkElement, chunkQi, chunkCapacity,
                factor, hour, domain, domainDist, pressureFrom, pressure, climb, alliance, styles, "");
    }

    /** Without fusions — none discovered yet. */
    public IntrospectInfo(String difficulty, int aid, String rankKey, int rank, int ranks, int merit, String epithet,
                          String chunkElement, float chunkQi, float chunkCapacity, float factor,
                          String hour, String domain, float domainDist, String pressureFrom, float pressure,
                          Climb climb, Alliance alliance, int styles, String physique) {
        // Hands List.of() to the compact constructor, so its copy never meets null here.
        this(difficulty, aid, rankKey, rank, ranks, merit, epithet, chunkElement, chunkQi, chunkCapacity,
                factor, hour, domain, domainDist, pressureFrom, pressure, climb, alliance, styles, physique, List.of());
    }

    /** The climb-to-next-rank facts: the merit standing against the receiver's next rung up. */
    public record Climb(int earned, String nextKey, int nextMerit, String nextRealmKey,
                        int seats, int held, boolean npc, boolean qualified) {
        /**
         * All zero, empty and false; it is the climb of NONE and of Alliance.NONE, and
         * Introspection.build starts from it when the player has no sect membership.
         */
        public static final Climb NONE = new Climb(0, "", 0, "", 0, 0, false, false);

        /**
         * Every key is required, so decoding fails when one is missing; the group order must match
         * Climb's component order because apply passes the decoded values to Climb::new by
         * position.
         */
        static final Codec<Climb> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("e").forGetter(Climb::earned),
                Codec.STRING.fieldOf("k").forGetter(Climb::nextKey),
                Codec.INT.fieldOf("m").forGetter(Climb::nextMerit),
                Codec.STRING.fieldOf("r").forGetter(Climb::nextRealmKey),
                Codec.INT.fieldOf("s").forGetter(Climb::seats),
                Codec.INT.fieldOf("h").forGetter(Climb::held),
                Codec.BOOL.fieldOf("n").forGetter(Climb::npc),
                Codec.BOOL.fieldOf("q").forGetter(Climb::qualified)
        ).apply(i, Climb::new));
    }

    /** The soul's alliance rank and climb; an empty rank key means no membership. */
    public record Alliance(String rankKey, Climb climb) {
        /**
         * Its empty rank key makes member() false, and its climb is Climb.NONE.
         */
        public static final Alliance NONE = new Alliance("", Climb.NONE);

        /**
         * Nests the full Climb codec under key c, so an alliance climb carries the same eight
         * required fields as the sect climb.
         */
        static final Codec<Alliance> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("k").forGetter(Alliance::rankKey),
                Climb.CODEC.fieldOf("c").forGetter(Alliance::climb)
        ).apply(i, Alliance::new));

        /**
         * Any non-empty key counts as membership; the key's content is not checked.
         */
        public boolean member() {
            return !rankKey.isEmpty();
        }
    }

    /** One discovered fusion: the result id, its input ids and the sea flag. */
    public record Fusion(String result, List<String> inputs, boolean sea) {
        /**
         * Inputs travel as a plain list of id strings; all three keys are required.
         */
        static final Codec<Fusion> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("r").forGetter(Fusion::result),
                Codec.STRING.listOf().fieldOf("i").forGetter(Fusion::inputs),
                Codec.BOOL.fieldOf("s").forGetter(Fusion::sea)
        ).apply(i, Fusion::new));
    }

    /** Wire groups: the payload's flat fields are split in two so they fit the composite stream codec. */
    private record Sect(String difficulty, int aid, String rankKey, int rank, int ranks, int merit,
                        String epithet, int styles, String physique) {}

    /**
     * Environment half of the wire split; its components follow the payload's environment fields
     * in the same order.
     */
    private record World(String chunkElement, float chunkQi, float chunkCapacity, float factor,
                         String hour, String domain, float domainDist, String pressureFrom, float pressure) {}

    /**
     * Fallback read-out: aid and rank are -1, the same values build uses when the effect or the
     * standing is absent, the factor is 1.0, and every text field except the difficulty is empty.
     * It goes through the shortest constructor, so it also has no alliance, zero styles, no
     * physique and no fusions.
     */
    public static final IntrospectInfo NONE = new IntrospectInfo(
            "moderate", -1, "", -1, 0, 0, "", "", 0.0F, 0.0F, 1.0F,
            "", "", 0.0F, "", 0.0F, Climb.NONE);

    /**
     * Payload id murimcraft:introspect_info, which Introspection registers as play-to-client with
     * STREAM_CODEC.
     */
    public static final CustomPacketPayload.Type<IntrospectInfo> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "introspect_info"));

    /**
     * Keys ep, st and ph are optional, with defaults of empty, zero and empty. These are the
     * values the shorter constructors fill in, so a missing key decodes as if the field was never
     * set; the other six keys are required.
     */
    private static final Codec<Sect> SECT = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("d").forGetter(Sect::difficulty),
            Codec.INT.fieldOf("a").forGetter(Sect::aid),
            Codec.STRING.fieldOf("k").forGetter(Sect::rankKey),
            Codec.INT.fieldOf("r").forGetter(Sect::rank),
            Codec.INT.fieldOf("n").forGetter(Sect::ranks),
            Codec.INT.fieldOf("m").forGetter(Sect::merit),
            Codec.STRING.optionalFieldOf("ep", "").forGetter(Sect::epithet),
            Codec.INT.optionalFieldOf("st", 0).forGetter(Sect::styles),
            Codec.STRING.optionalFieldOf("ph", "").forGetter(Sect::physique)
    ).apply(i, Sect::new));

    /**
     * All nine keys are required, so a missing environment field fails the decode.
     */
    private static final Codec<World> WORLD = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("e").forGetter(World::chunkElement),
            Codec.FLOAT.fieldOf("q").forGetter(World::chunkQi),
            Codec.FLOAT.fieldOf("c").forGetter(World::chunkCapacity),
            Codec.FLOAT.fieldOf("f").forGetter(World::factor),
            Codec.STRING.fieldOf("h").forGetter(World::hour),
            Codec.STRING.fieldOf("o").forGetter(World::domain),
            Codec.FLOAT.fieldOf("od").forGetter(World::domainDist),
            Codec.STRING.fieldOf("p").forGetter(World::pressureFrom),
            Codec.FLOAT.fieldOf("pv").forGetter(World::pressure)
    ).apply(i, World::new));

    /**
     * Encoding runs the five getters in order (Sect, World, climb, alliance, fusions), and
     * decoding reads them back in that order before calling the canonical constructor. The Sect
     * and World constructors take their arguments by position, so swapping two fields of the same
     * type, such as rank and ranks or chunkQi and chunkCapacity, still compiles but mixes their
     * values on the wire.
     */
    public static final StreamCodec<ByteBuf, IntrospectInfo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodec(SECT), x -> new Sect(x.difficulty, x.aid, x.rankKey, x.rank, x.ranks, x.merit,
                    x.epithet, x.styles, x.physique),
            ByteBufCodecs.fromCodec(WORLD), x -> new World(x.chunkElement, x.chunkQi, x.chunkCapacity,
                    x.factor, x.hour, x.domain, x.domainDist, x.pressureFrom, x.pressure),
            ByteBufCodecs.fromCodec(Climb.CODEC), IntrospectInfo::climb,
            ByteBufCodecs.fromCodec(Alliance.CODEC), IntrospectInfo::alliance,
            ByteBufCodecs.fromCodec(Fusion.CODEC.listOf()), IntrospectInfo::fusions,
            (s, w, climb, alliance, fusions) -> new IntrospectInfo(s.difficulty, s.aid, s.rankKey, s.rank, s.ranks, s.merit,
                    s.epithet, w.chunkElement, w.chunkQi, w.chunkCapacity, w.factor, w.hour, w.domain, w.domainDist,
                    w.pressureFrom, w.pressure, climb, alliance, s.styles, s.physique, fusions)
    );

    /** The discovered fusion whose result is {@code method}, if any. */
    public Optional<Fusion> fusionOf(String method) {
        // Scans in list order and returns the first match, so a duplicate result id later in the
        // list is never returned; an unknown method gives an empty Optional.
        return fusions.stream().filter(f -> f.result().equals(method)).findFirst();
    }

    @Override
    public CustomPacketPayload.Type<IntrospectInfo> type() {
        return TYPE;
    }
}
