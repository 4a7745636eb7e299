/*
 * Carries the plan screen and canon book between server and client: OpenCanon and View go to the
 * client, and Choice comes back to the server. view() evaluates the ceremony twice, once with the
 * player's offerings and once without. It flattens both light sets, the ledger originals the
 * forger holds and notes for dark star and stream conditions into one View. onChoice() checks the
 * sender and routes pill furnace positions to PillConvergence; otherwise it edits the persisted
 * Convergence plan and sends a fresh View back. Enum ordinals cross the wire as plain ints, so
 * both sides must share the order of ConvergenceCondition, Light and Action.
 */
package com.syrobex.murimcraft.forge.convergence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.alchemy.divine.PillConvergence;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.artifact.ArtifactLedger;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Canon book and Divine Forge UI messages. */
public final class ConvergencePayloads {

    private ConvergencePayloads() {
    }

    /** Server tells the client to open the canon book at a chapter. */
    public record OpenCanon(int chapter, int read) implements CustomPacketPayload {
        /**
         * Channel id for this payload; both sides must use the same id for the packet to be
         * routed.
         */
        public static final Type<OpenCanon> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "canon_open"));
        /**
         * Two variable-length ints, written and read in the order listed.
         */
        public static final StreamCodec<ByteBuf, OpenCanon> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenCanon::chapter,
                ByteBufCodecs.VAR_INT, OpenCanon::read,
                OpenCanon::new);

        @Override
        public Type<OpenCanon> type() {
            return TYPE;
        }
    }

    /** Complete serializable plan view; rules never run on the client. */
    public record View(BlockPos pos, List<Integer> lights, List<Integer> world, List<Offering> offerings,
                       ConvergenceRules.Price price, java.util.Optional<Identifier> target, int copy, int d,
                       float jealousy, String element, java.util.Optional<Identifier> path, boolean longquan,
                       String reason, int about, List<Identifier> targets, int page,
                       /**
                        * Lines of {@code id=text} the client cannot compute itself.
                        */
                       String notes) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "smiths_eye"));

        /**
         * Price travels as four named fields; these names are the keys in the encoded form.
         */
        static final Codec<ConvergenceRules.Price> PRICE_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("m").forGetter(ConvergenceRules.Price::multiplier),
                Codec.INT.fieldOf("hearts").forGetter(ConvergenceRules.Price::hearts),
                Codec.FLOAT.fieldOf("leap").forGetter(ConvergenceRules.Price::leapStages),
                Codec.FLOAT.fieldOf("companion").forGetter(ConvergenceRules.Price::companionYears)
        ).apply(i, ConvergenceRules.Price::new));

        /**
         * Decoding rebuilds copy and d from positions 0 and 1 of copy_d, so that list must hold at
         * least two ints; page and notes fall back to 0 and an empty string when absent.
         */
        static final Codec<View> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(View::pos),
                Codec.INT.listOf().fieldOf("lights").forGetter(View::lights),
                Codec.INT.listOf().fieldOf("world").forGetter(View::world),
                Offering.CODEC.listOf().fieldOf("offerings").forGetter(View::offerings),
                PRICE_CODEC.fieldOf("price").forGetter(View::price),
                Identifier.CODEC.optionalFieldOf("target").forGetter(View::target),
                /*
                 * Two ints packed into one list: copy and d, unpacked again when the view is built.
                 */
                Codec.INT.listOf().fieldOf("copy_d").forGetter(v -> List.of(v.copy(), v.d())),
                Codec.FLOAT.fieldOf("jealousy").forGetter(View::jealousy),
                Codec.STRING.fieldOf("element").forGetter(View::element),
                Identifier.CODEC.optionalFieldOf("path").forGetter(View::path),
                Codec.BOOL.fieldOf("longquan").forGetter(View::longquan),
                Codec.STRING.fieldOf("reason").forGetter(View::reason),
                Codec.INT.fieldOf("about").forGetter(View::about),
                Identifier.CODEC.listOf().fieldOf("targets").forGetter(View::targets),
                /** 0 = divine smithing; 1 = pill convergence. */
                Codec.INT.optionalFieldOf("page", 0).forGetter(View::page),
                Codec.STRING.optionalFieldOf("notes", "").forGetter(View::notes)
        ).apply(i, (pos, lights, world, offerings, price, target, copyD, jealousy, element, path, longquan,
                    reason, about, targets, page, notes) ->
                new View(pos, lights, world, offerings, price, target, copyD.get(0), copyD.get(1), jealousy, element,
                        path, longquan, reason, about, targets, page, notes)));

        /**
         * The packet body goes through CODEC instead of a field-by-field stream codec, so the
         * field names above shape what is sent.
         */
        public static final StreamCodec<ByteBuf, View> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

        public static final int FORGE = 0;
        public static final int PILL = 1;

        /** Constructor without notes; notes default to empty. */
        public View(BlockPos pos, List<Integer> lights, List<Integer> world, List<Offering> offerings,
                    ConvergenceRules.Price price, java.util.Optional<Identifier> target, int copy, int d,
                    float jealousy, String element, java.util.Optional<Identifier> path, boolean longquan,
                    String reason, int about, List<Identifier> targets, int page) {
            // Builds a view with no dark-condition notes, so note() returns an empty string for
            // every condition.
            this(pos, lights, world, offerings, price, target, copy, d, jealousy, element, path, longquan, reason,
                    about, targets, page, "");
        }

        /**
         * lights holds one Light ordinal per condition, indexed by condition ordinal, so the list
         * must be as long as ConvergenceCondition.values() or this throws.
         */
        public Light light(ConvergenceCondition c) {
            return Light.values()[lights.get(c.ordinal())];
        }

        /**
         * Same lookup on the lights computed with no offerings, which show what the world alone
         * provides.
         */
        public Light worldLight(ConvergenceCondition c) {
            return Light.values()[world.get(c.ordinal())];
        }

        /** The condition's dark-mode note, present only where the server computed one. */
        public String note(ConvergenceCondition c) {
            // Returns the text after the first line that starts with the condition id plus '=';
            // e.g. notes "stars=abc\n" gives "abc" for a condition whose id is stars. The empty
            // piece after the trailing newline never matches.
            for (String line : notes.split("\n")) {
                if (line.startsWith(c.id() + "=")) return line.substring(c.id().length() + 1);
            }
            return "";
        }

        public boolean ready() {
            // An empty reason marks a passing verdict: Verdict.OK carries "" and Verdict.no always
            // prefixes a translation key.
            return reason.isEmpty();
        }

        public boolean pill() {
            return page == PILL;
        }

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    /** Stable numeric action carried by the choice payload. */
    public enum Action {
        /**
         * The wire carries these ordinals, so TARGET is 0, OFFER 1, BEGIN 2 and REFRESH 3;
         * reordering changes what every sent number means.
         */
        TARGET,
        OFFER,
        BEGIN,
        REFRESH
    }

    /** Minimal server command from the eye to the persisted request. */
    public record Choice(BlockPos pos, int action, String arg) implements CustomPacketPayload {
        public static final Type<Choice> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "smiths_eye_choice"));
        /**
         * arg is capped at 96 characters on the wire.
         */
        public static final StreamCodec<ByteBuf, Choice> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Choice::pos,
                ByteBufCodecs.VAR_INT, Choice::action,
                ByteBufCodecs.stringUtf8(96), Choice::arg,
                Choice::new);

        @Override
        public Type<Choice> type() {
            return TYPE;
        }
    }

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            // Protocol version "1"; only Choice gets a handler here, onChoice on the server side.
            PayloadRegistrar r = e.registrar("1");
            r.playToClient(OpenCanon.TYPE, OpenCanon.STREAM_CODEC);
            r.playToClient(View.TYPE, View.STREAM_CODEC);
            r.playToServer(Choice.TYPE, Choice.STREAM_CODEC, ConvergencePayloads::onChoice);
        });
    }

    /**
     * One {@code id=text} line for each of the stars and stream conditions that is dark.
     */
    private static String notes(ConvergenceState s, ServerLevel level, BlockPos anvil) {
        ConvergenceTuning t = Convergence.tuning(level);
        StringBuilder out = new StringBuilder();
        // Only STARS and STREAM get notes, and only while dark in the state with offerings; each
        // line ends in a newline, so an empty result means there is no note.
        if (s.light(ConvergenceCondition.STARS) == Light.DARK) {
            out.append("stars=").append(Convergence.starsNote(level, anvil, t)).append('\n');
        }
        if (s.light(ConvergenceCondition.STREAM) == Light.DARK) {
            out.append("stream=").append(Convergence.streamNote(level, anvil, t)).append('\n');
        }
        return out.toString();
    }

    public static View view(ServerPlayer forger, ServerLevel level, BlockPos anvil) {
        ConvergenceState s = Convergence.evaluate(forger, level, anvil);
        /*
         * The same investigation with no bill laid, for the lamp column. It costs one more pass over the
         * world and only runs when the player has offered at least once.
         */
        ConvergenceState bare = s.offerings().isEmpty()
                ? s : Convergence.evaluate(forger, level, anvil, s.targetId(), List.of());
        // Both lists follow ConvergenceCondition order and hold Light ordinals, matching
        // View.light() and View.worldLight().
        List<Integer> lights = new ArrayList<>();
        List<Integer> world = new ArrayList<>();
        for (ConvergenceCondition c : ConvergenceCondition.values()) {
            lights.add(s.light(c).ordinal());
            world.add(bare.light(c).ordinal());
        }
        /*
         * Originals the forger holds, excluding custom entries.
         */
        LinkedHashSet<Identifier> targets = new LinkedHashSet<>();
        // LinkedHashSet keeps ledger row order and drops repeated ids.
        for (ArtifactLedger.Row r : ArtifactLedger.get(level.getServer()).rows()) {
            if (!r.id().getPath().startsWith("custom/")
                    && Convergence.heldOriginal(ArtifactLedger.get(level.getServer()), r.id(), forger)) {
                targets.add(r.id());
            }
        }
        // A null target or path becomes an empty Optional, a verdict with no condition at fault
        // sends about as -1, and the page is FORGE.
        return new View(anvil, lights, world, s.offerings(), s.price(), Optional.ofNullable(s.targetId()),
                s.copy(), s.d(), s.terms().jealousy(), s.element().getSerializedName(),
                Optional.ofNullable(s.path()), s.longquan(), s.verdict().reason(),
                s.verdict().about() == null ? -1 : s.verdict().about().ordinal(), List.copyOf(targets),
                View.FORGE, notes(s, level, anvil));
    }

    public static void open(ServerPlayer forger, ServerLevel level, BlockPos anvil) {
        // Recomputes the view from scratch and sends it only to this player.
        PacketDistributor.sendToPlayer(forger, view(forger, level, anvil));
    }

    private static void onChoice(Choice c, IPayloadContext ctx) {
        // Ignores packets whose sender is not a server player in a server level.
        if (!(ctx.player() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        // distSqr is a squared distance, so 64 means the player must be within 8 blocks of the
        // position.
        if (p.blockPosition().distSqr(c.pos()) > 64.0) return;
        // Pill furnace positions are handed off before the anvil and smith-rank checks, so those
        // checks never apply to them; an out-of-range action number is treated as REFRESH.
        if (level.getBlockEntity(c.pos()) instanceof PillFurnaceBlockEntity) {
            PillConvergence.onChoice(p, level, c.pos(),
                    c.action() >= 0 && c.action() < Action.values().length
                            ? Action.values()[c.action()] : Action.REFRESH, c.arg());
            return;
        }
        if (!(level.getBlockEntity(c.pos()) instanceof MurimAnvilBlockEntity)) return;
        // Below smith rank 5, only creative players may drive the anvil.
        if (Smithing.rank(p) < 5 && !p.isCreative()) return;
        Action action = c.action() >= 0 && c.action() < Action.values().length
                ? Action.values()[c.action()] : Action.REFRESH;
        // The current plan is read first so OFFER toggles against the offerings already chosen.
        Convergence.Plan plan = Convergence.plan(p);
        switch (action) {
            case TARGET -> {
                // An empty arg clears the target; setting a target in either case also drops all
                // offerings.
                var id = c.arg().isEmpty() ? null : Identifier.tryParse(c.arg());
                Convergence.setPlan(p, new Convergence.Plan(id, List.of()));
            }
            // Keeps the target and replaces the offerings with the toggled list.
            case OFFER -> Convergence.setPlan(p, new Convergence.Plan(plan.target(),
                    toggle(plan.offerings(), c.arg())));
            case BEGIN -> {
                // Re-evaluates at the packet's position instead of relying on the client's view; a
                // refusal is sent as the verdict's translation key in red.
                ConvergenceState s = Convergence.evaluate(p, level, c.pos());
                if (!s.ready()) p.sendSystemMessage(Component.translatable(s.verdict().reason())
                        .withStyle(ChatFormatting.RED));
                else {
                    // The posted event decides whether the ceremony starts; if it reports begun,
                    // no view is sent, otherwise the player gets a gray not-yet message.
                    ConvergenceBeginEvent e = NeoForge.EVENT_BUS.post(new ConvergenceBeginEvent(p, level, c.pos(), s));
                    if (!e.begun()) p.sendSystemMessage(Component.translatable("murimcraft.smiths_eye.not_yet")
                            .withStyle(ChatFormatting.GRAY));
                    else return;
                }
            }
            default -> {
            }
        }
        // Every other path, including REFRESH, refusals and an unstarted BEGIN, ends by resending
        // the view so the screen shows the current plan.
        open(p, level, c.pos());
    }

    /**
     * Toggles one condition for one offering kind. {@code arg} is {@code KIND:CONDITION}; a malformed or
     * disallowed arg leaves the list unchanged.
     */
    public static List<Offering> toggle(List<Offering> offerings, String arg) {
        // Early exits return the same list unchanged; upper-casing with Locale.ROOT lets
        // lower-case names such as mo_ye_leap:stars parse.
        int colon = arg.indexOf(':');
        if (colon < 0) return offerings;
        Offering.Kind kind;
        ConvergenceCondition cond;
        try {
            kind = Offering.Kind.valueOf(arg.substring(0, colon).toUpperCase(Locale.ROOT));
            cond = ConvergenceCondition.valueOf(arg.substring(colon + 1).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return offerings;
        }
        // kind.may lists the conditions this kind may cover; any other condition is refused.
        if (!kind.may.contains(cond)) return offerings;

        /*
         * Drop the condition from every offering covering it; if one of the same kind covered it, the
         * click was a toggle off and nothing is added.
         */
        List<Offering> out = new java.util.ArrayList<>();
        // A condition covered by another kind is moved: it is taken off that offering, which is
        // dropped if left empty, and then added for the clicked kind. E.g. [MO_YE_LEAP{STREAM,
        // STARS}] with mo_ye_leap:stars gives [MO_YE_LEAP{STREAM}] and returns here.
        boolean removed = false;
        for (Offering o : offerings) {
            if (o.covers().contains(cond)) {
                removed |= o.kind() == kind;
                List<ConvergenceCondition> rest = new java.util.ArrayList<>(o.covers());
                rest.remove(cond);
                if (!rest.isEmpty()) out.add(new Offering(o.kind(), rest));
            } else out.add(o);
        }
        if (removed) return out;

        /*
         * A mo ye leap with room left takes the condition before a new offering is made.
         */
        if (kind == Offering.Kind.MO_YE_LEAP) {
            // E.g. [MO_YE_LEAP{STREAM}] with mo_ye_leap:stars, where the kind may cover STARS and
            // max is above 1, becomes [MO_YE_LEAP{STREAM, STARS}]; only the first leap with room
            // is extended.
            for (int i = 0; i < out.size(); i++) {
                Offering o = out.get(i);
                if (o.kind() == kind && o.covers().size() < kind.max) {
                    List<ConvergenceCondition> more = new java.util.ArrayList<>(o.covers());
                    more.add(cond);
                    out.set(i, new Offering(kind, more));
                    return out;
                }
            }
        }
        // Other kinds, or a leap with no room left, get a fresh single-condition offering.
        out.add(Offering.of(kind, cond));
        return out;
    }
}
