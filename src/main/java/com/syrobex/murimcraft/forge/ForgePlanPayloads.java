package com.syrobex.murimcraft.forge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.Broadcast;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Payloads for the forge plan screen, the ledger and naming a forged piece. Every Choice is
 *  checked on the server; these packets only carry what the player picked. */
public final class ForgePlanPayloads {
    /** Choice kinds that are handled without an anvil. */
    public static final int BLUEPRINT = 2;
    public static final int PART = 3;
    public static final int CONFIRM = 4;

    private ForgePlanPayloads() {}

    public static void openBlueprints(ServerPlayer player) {
        // Tab 1 is the tab both openBlueprints overloads open; only the second one carries a
        // hearth.
        PacketDistributor.sendToPlayer(player, new OpenLedger(1));
    }

    public static void openBlueprints(ServerPlayer player, BlockPos hearth) {
        PacketDistributor.sendToPlayer(player, new OpenLedger(1, Optional.of(hearth)));
    }

    public static void openNaming(ServerPlayer player, BlockPos anvil, ItemStack piece) {
        // The piece is copied before sending so later changes to the anvil's stack don't change
        // the payload.
        Broadcast.send(player, new OpenNaming(anvil, piece.copy()));
    }

    /** Opens the ledger at a tab; `hearth` is present when a hearth opened it. */
    public record OpenLedger(int tab, Optional<BlockPos> hearth) implements CustomPacketPayload {
        public OpenLedger(int tab) { this(tab, Optional.empty()); }

        public static final Type<OpenLedger> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "forge_ledger_open"));
        public static final StreamCodec<ByteBuf, OpenLedger> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, OpenLedger::tab,
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC), OpenLedger::hearth,
                OpenLedger::new);
        @Override public Type<OpenLedger> type() { return TYPE; }
    }

    /** Every shape the material can take, with whether this player has learned it, the book that
     *  teaches it and its parts. Unlearned shapes are sent too. */
    public record Shape(Identifier id, boolean known, Optional<Identifier> book,
                        List<ForgePattern.Part> parts) {
        /**
         * known defaults to true and parts to an empty list when missing.
         */
        static final Codec<Shape> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(Shape::id),
                Codec.BOOL.optionalFieldOf("known", true).forGetter(Shape::known),
                Identifier.CODEC.optionalFieldOf("book").forGetter(Shape::book),
                ForgePattern.Part.CODEC.listOf().optionalFieldOf("parts", List.of()).forGetter(Shape::parts)
        ).apply(i, Shape::new));
    }

    /** One modifier row of the plan. */
    public record Row(Identifier id, String family, int refusal, boolean chosen) {
        /** `refusal` is a ModifierRules.Refusal ordinal; 0 when the row is allowed. */
        static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(Row::id),
                Codec.STRING.fieldOf("family").forGetter(Row::family),
                Codec.INT.fieldOf("refusal").forGetter(Row::refusal),
                Codec.BOOL.fieldOf("chosen").forGetter(Row::chosen)
        ).apply(i, Row::new));
    }

    /** Plan for one anvil. `pattern` absent means no pattern is chosen yet; `patterns` then lists the
     *  choosable ones, sorted by id. `reforge` marks a plan built from a finished piece. */
    public record Plan(BlockPos pos, Identifier material, String grade, int slots, int rank,
                       Optional<Identifier> pattern, List<Identifier> patterns, List<Row> rows,
                       boolean reforge, List<Shape> shapes) implements CustomPacketPayload {
        public Plan(BlockPos pos, Identifier material, String grade, int slots, int rank,
                    Optional<Identifier> pattern, List<Identifier> patterns, List<Row> rows,
                    boolean reforge) {
            this(pos, material, grade, slots, rank, pattern, patterns, rows, reforge, List.of());
        }

        public static final Type<Plan> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "forge_plan"));
        static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Plan::pos),
                Identifier.CODEC.fieldOf("material").forGetter(Plan::material),
                Codec.STRING.fieldOf("grade").forGetter(Plan::grade),
                Codec.INT.fieldOf("slots").forGetter(Plan::slots),
                Codec.INT.fieldOf("rank").forGetter(Plan::rank),
                Identifier.CODEC.optionalFieldOf("pattern").forGetter(Plan::pattern),
                Identifier.CODEC.listOf().fieldOf("patterns").forGetter(Plan::patterns),
                Row.CODEC.listOf().fieldOf("rows").forGetter(Plan::rows),
                Codec.BOOL.optionalFieldOf("reforge", false).forGetter(Plan::reforge),
                Shape.CODEC.listOf().optionalFieldOf("shapes", List.of()).forGetter(Plan::shapes)
        ).apply(i, Plan::new));
        /**
         * Plan goes through its Codec rather than a field-by-field stream codec, so the optional
         * fields and defaults behave the same both ways.
         */
        public static final StreamCodec<ByteBuf, Plan> STREAM_CODEC =
                ByteBufCodecs.fromCodec(CODEC);
        @Override public Type<Plan> type() { return TYPE; }
    }

    /**
     * @param kind 0 = choose pattern (`id`), 1 = toggle modifier (`id`), 2 = choose blueprint `id`,
     *             3 = attach part `id` at `slot`, 4 = confirm the piece at the hearth.
     */
    public record Choice(BlockPos pos, int kind, Identifier id, String slot) implements CustomPacketPayload {
        /**
         * Kinds that need no part slot use an empty slot string.
         */
        public Choice(BlockPos pos, int kind, Identifier id) { this(pos, kind, id, ""); }
        public static final Type<Choice> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "forge_plan_choice"));
        public static final StreamCodec<ByteBuf, Choice> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Choice::pos,
                ByteBufCodecs.VAR_INT, Choice::kind,
                Identifier.STREAM_CODEC, Choice::id,
                ByteBufCodecs.stringUtf8(16), Choice::slot,
                Choice::new);
        @Override public Type<Choice> type() { return TYPE; }
    }

    /** Server → player: open the naming box for the piece on this anvil. */
    public record OpenNaming(BlockPos anvil, ItemStack piece) implements CustomPacketPayload {
        public static final Type<OpenNaming> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "forge_name_open"));
        /** RegistryFriendly: the item stack codec needs registry access. */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenNaming> STREAM_CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenNaming::anvil,
                        ItemStack.STREAM_CODEC, OpenNaming::piece, OpenNaming::new);
        @Override public Type<OpenNaming> type() { return TYPE; }
    }

    /** Client → server: the name chosen for the piece on this anvil. */
    public record Name(BlockPos anvil, String name) implements CustomPacketPayload {
        public static final Type<Name> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "forge_name"));
        public static final StreamCodec<ByteBuf, Name> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Name::anvil,
                ByteBufCodecs.stringUtf8(96), Name::name,
                Name::new);
        @Override public Type<Name> type() { return TYPE; }
    }

    /** Builds the plan for a work in progress; a stack without a work record gets a reforge plan. */
    public static Plan plan(ServerPlayer player, BlockPos pos, ItemStack stack) {
        // Chooses between the work plan and the reforge plan from whether a work record is
        // present.
        ForgeWork w = Smithing.work(stack);
        // No work record: treat the stack as a finished piece to reforge.
        if (w == null) return reforgePlan(player, pos, stack);

        RegistryAccess access = player.registryAccess();
        ForgeRules rules = ForgeGrades.rules(access);
        Map<Identifier, ForgeModifier> chosen = Smithing.chosen(access, w);
        List<Row> rows = new ArrayList<>();
        // Rows are ordered by family ordinal, then by id string, so the client gets the same order
        // every time.
        Smithing.modifiers(access).listElements()
                .sorted(Comparator.comparingInt((Holder.Reference<ForgeModifier> h) -> h.value().family().ordinal())
                        .thenComparing(h -> h.key().identifier().toString()))
                .forEach(h -> {
                    Identifier id = h.key().identifier();
                    boolean on = chosen.containsKey(id);
                    // Modifiers that don't fit the shape are hidden unless already chosen.
                    if (!on && !Smithing.fitsShape(access, w, h.value())) return;
                    // A row that is already chosen is always OK so it can be toggled off, even if
                    // it would now be refused.
                    ModifierRules.Refusal r = on ? ModifierRules.Refusal.OK
                            : Smithing.refusal(player, w, id, h.value());
                    // An otherwise allowed row the player can't pay for is refused for cost.
                    if (!on && r == ModifierRules.Refusal.OK
                            && !Smithing.canPay(player, w, h.value().cost())) r = ModifierRules.Refusal.COST;
                    rows.add(new Row(id, h.value().family().id(), r.ordinal(), on));
                });
        int rank = Smithing.rank(player);
        ForgeMaterial metal = Smithing.material(access, w.material());
        // Empty once a pattern is chosen; otherwise the known patterns this material and rank allow.
        List<Identifier> patterns = w.pattern().isPresent() ? List.of()
                : Smithing.patterns(access).listElements()
                .filter(h -> h.value().takes(w.material(), metal))
                .filter(h -> rank >= h.value().minRank())
                .filter(h -> PatternKnowledge.knows(player, h.value()))
                .map(h -> h.key().identifier())
                .sorted(Comparator.comparing(Identifier::toString))
                .toList();
        // Every shape this material can take, known or not.
        List<Shape> shapes = Smithing.patterns(access).listElements()
                .filter(h -> h.value().takes(w.material(), metal))
                .sorted(Comparator.comparing(h -> h.key().identifier().toString()))
                .map(h -> new Shape(h.key().identifier(), PatternKnowledge.knows(player, h.value()),
                        h.value().book(), h.value().parts()))
                .toList();
        // Slots are 0 when no forge rules are loaded in this registry access.
        return new Plan(pos, w.material(), w.grade().id(),
                rules == null ? 0 : rules.slots(w.grade()), rank, w.pattern(), patterns, rows, false,
                shapes);
    }

    /** Plan for a finished piece, built from the item itself. */
    static Plan reforgePlan(ServerPlayer player, BlockPos pos, ItemStack piece) {
        RegistryAccess access = player.registryAccess();
        ForgeRules rules = ForgeGrades.rules(access);
        ForgeGrade g = ForgeGrades.of(piece);
        Map<Identifier, ForgeModifier> on = ForgeRefining.onPiece(access, piece);
        List<Row> rows = new ArrayList<>();
        Smithing.modifiers(access).listElements()
                .sorted(Comparator.comparingInt((Holder.Reference<ForgeModifier> h) -> h.value().family().ordinal())
                        .thenComparing(h -> h.key().identifier().toString()))
                .forEach(h -> {
                    Identifier id = h.key().identifier();
                    boolean chosen = on.containsKey(id);
                    if (!chosen && !h.value().fits(piece)) return;
                    // Modifiers already on the piece are never refused.
                    int refusal = chosen ? 0
                            : ForgeRefining.refusal(player, piece, id, h.value()).ordinal();
                    rows.add(new Row(id, h.value().family().id(), refusal, chosen));
                });
        // An empty material string on the grade falls back to minecraft:iron; any other value is
        // parsed as an identifier.
        Identifier metal = g.material().isEmpty()
                ? Identifier.withDefaultNamespace("iron") : Identifier.parse(g.material());
        // The item's registry id is sent as the chosen pattern, so the client sees a pattern as
        // already set and patterns is empty.
        Identifier item = BuiltInRegistries.ITEM.getKey(piece.getItem());
        // The item id stands in for the pattern; there are no patterns to choose.
        return new Plan(pos, metal, g.grade().id(), rules == null ? 0 : rules.slots(g.grade()),
                Smithing.rank(player), Optional.of(item), List.of(), rows, true);
    }

    public static void open(ServerPlayer player, BlockPos pos, ItemStack stack) {
        // Only works in progress and finished pieces get a plan.
        if (Smithing.work(stack) == null && !ForgeRefining.isPiece(stack)) return;
        PacketDistributor.sendToPlayer(player, plan(player, pos, stack));
    }

    /**
     * Handles a plan choice from a client; kinds 2, 3 and 4 need no anvil, kinds 0 and 1 act on
     * the anvil at pos.
     */
    private static void onChoice(Choice c, IPayloadContext ctx) {
        // Drops the packet unless it came from a server-side player in a server level; the level
        // is needed for the loaded check, block entity lookup and block updates below.
        if (!(ctx.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        if (c.kind() == BLUEPRINT) {
            Smithing.chooseBlueprint(player, c.id());
            return;
        }
        if (c.kind() == CONFIRM) {
            Smithing.confirmAtHearth(player, c.pos(), c.id(), java.util.Map.of());
            return;
        }
        if (c.kind() == PART) {
            SmithAttachments.pickPart(player, c.slot(), c.id());
            return;
        }
        // The reach check, loaded check and anvil lookup below guard only kinds 0 and 1; kinds 2,
        // 3 and 4 return before them, so anything those need is checked inside the called methods.
        if (player.distanceToSqr(Vec3.atCenterOf(c.pos())) > 36.0) return; // 6-block reach
        // Never load a chunk for this.
        if (!level.isLoaded(c.pos())) return;
        if (!(level.getBlockEntity(c.pos()) instanceof MurimAnvilBlockEntity anvil)) return;
        if (anvil.work().isEmpty()) return;
        // The anvil's stack is handed to the Smithing calls below and then sent back out as the
        // plan.
        ItemStack w = anvil.work();
        // A stack with no work record goes through refining; kinds 0 and 2 to 4 never reach it,
        // and kind 0 does nothing here.
        if (Smithing.work(w) == null) {
            // A finished piece: only modifier toggles apply, through refining.
            if (c.kind() == 1) {
                ModifierRules.Refusal r = ForgeRefining.toggle(player, level, c.pos(), w, c.id());
                // ITEM refusals are not shown as an overlay message; every other refusal except OK
                // is shown.
                if (r != ModifierRules.Refusal.OK && r != ModifierRules.Refusal.ITEM)
                    player.sendOverlayMessage(Component.translatable(r.key()));
            }
            // The block update and setChanged run even when the toggle was refused or the kind was
            // ignored, so the client always gets the anvil's current state and a fresh plan.
            level.sendBlockUpdated(c.pos(), anvil.getBlockState(), anvil.getBlockState(), Block.UPDATE_ALL);
            anvil.setChanged();
            // Reopening rebuilds the plan from the anvil's stack, so the screen reflects whatever
            // the toggle changed or left alone.
            open(player, c.pos(), w);
            return;
        }
        if (c.kind() == 0) {
            // Unknown patterns are refused here so the player is told why.
            if (!PatternKnowledge.knows(player, c.id())) {
                player.sendOverlayMessage(Component.translatable("murimcraft.smithy.blueprint_unknown",
                        Smithing.patternName(c.id())));
            } else {
                Smithing.choosePattern(player, w, c.id());
            }
        } else {
            ModifierRules.Refusal r = Smithing.toggle(player, w, c.id());
            // Same message rule as refining: OK and ITEM stay silent.
            if (r != ModifierRules.Refusal.OK && r != ModifierRules.Refusal.ITEM) player.sendOverlayMessage(Component.translatable(r.key()));
        }
        level.sendBlockUpdated(c.pos(), anvil.getBlockState(), anvil.getBlockState(), Block.UPDATE_ALL);
        anvil.setChanged();
        open(player, c.pos(), w);
    }

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            // Protocol version "1"; both sides must register the same version to connect.
            PayloadRegistrar r = e.registrar("1");
            r.playToClient(Plan.TYPE, Plan.STREAM_CODEC);
            r.playToClient(OpenLedger.TYPE, OpenLedger.STREAM_CODEC);
            // Choice and Name are the only client-to-server payloads; the others only have a
            // client side and no server handler.
            r.playToServer(Choice.TYPE, Choice.STREAM_CODEC, ForgePlanPayloads::onChoice);
            r.playToClient(OpenNaming.TYPE, OpenNaming.STREAM_CODEC);
            r.playToServer(Name.TYPE, Name.STREAM_CODEC, (c, ctx) -> {
                // Names from anything other than a server player are ignored.
                if (ctx.player() instanceof ServerPlayer p) Smithing.name(p, c.anvil(), c.name());
            });
        });
    }
}
