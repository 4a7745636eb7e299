/*
 * Turns a player's draft into a sealed created art, copies existing arts, and wires the network
 * payloads and the respawn refund. A SealDraft from the client reaches fromScroll, which parses
 * the form and effect names and screens the piece list, then hands a Draft to seal. seal runs
 * every check first and spends nothing until all pass; then it writes the ledger, adds the id to
 * the player's KNOWN attachment, deducts insight and qi and gives the manual. Two pieces of state
 * are shared: the overworld CreatedArtsLedger, which maps each id to its art, and the per-player
 * KNOWN list, which only ever holds ids already put in the ledger. offer builds what the forge
 * screen shows, and affinity with matches decides which effects a technique's element can carry.
 */
package com.syrobex.murimcraft.create;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 创法. Seals a new technique out of pieces of the maker's own arts, charged in power
 * points against a limit tiered by realm, and copies the resulting manuals. This class
 * holds the attachment, the assembly and the wiring.
 */
public final class CreatedArts {
    /** The insight a seal burns. */
    public static final float INSIGHT_COST = 40.0F;

    /** A copy may be copied once, and no more. */
    public static final int MAX_GENERATION = 2;

    /**
     * Attachment types under the "murimcraft" namespace; register must add this to the mod bus
     * before KNOWN can be resolved.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The player's known created-art ids — synced to the owner only. */
    public static final DeferredHolder<
            AttachmentType<?>, AttachmentType<Known>> KNOWN = TYPES.register(
            "created_arts", () -> OwnerOnlySync.owned(AttachmentType.<Known>builder(() -> Known.EMPTY)
                    .serialize(Known.MAP_CODEC)
                    .copyOnDeath(),
                    ByteBufCodecs.fromCodec(Known.CODEC)));

    private CreatedArts() {}

    /** Registers the attachment, the payloads and the refund hook. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // Payload protocol version "1". Offer and answer only go to the client, so only SealDraft
        // gets a handler, and it acts only when the sender is a ServerPlayer.
        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> e.registrar("1")
                .playToClient(CreateOffer.TYPE, CreateOffer.STREAM_CODEC)
                .playToClient(CreateAnswer.TYPE, CreateAnswer.STREAM_CODEC)
                .playToServer(SealDraft.TYPE, SealDraft.STREAM_CODEC, (SealDraft draft, IPayloadContext ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        fromScroll(player, draft);
                    }
                }));
        // Goes on the game event bus rather than the mod bus, so the refund check runs on each
        // respawn.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) refundLost(player);
        });
    }

    /**
     * Reads the attachment, which yields Known.EMPTY for a player who has never had it set.
     */
    public static Known known(ServerPlayer player) {
        return player.getData(KNOWN);
    }

    /**
     * An empty result means the name is rejected, as seal does when it checks the cleaned name.
     */
    public static String cleanName(String raw) {
        return CreationRules.cleanName(raw);
    }

    /** Seals a draft into a {@link CreatedArt}: checks everything first, then pays insight
     *  and qi, writes the ledger and hands back the manual. */
    public static Result seal(ServerPlayer player, CreatedArt.Draft draft) {
        // The cheap refusals come first. Each one sends its own message and returns its own
        // Result, and nothing is spent before the baking step.
        if (!Session.of(player).meditating()) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.meditate"));
            return Result.REFUSED;
        }
        // The Baihui level gates three things: 1 to seal at all, 4 to add fx pieces and 7 for the
        // DOMAIN form.
        int baihui = Baihui.level(player);
        if (baihui < 1) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.baihui"));
            return Result.REALM;
        }
        String name = cleanName(draft.name());
        if (name.isEmpty()) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.name"));
            return Result.NAME;
        }
        // Names must be unique across every art in the ledger, ignoring case, so lost arts still
        // hold their names.
        var ledger = CreatedArtsLedger.get(player.level().getServer());
        if (ledger.nameTaken(name)) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.name_taken"));
            return Result.NAME;
        }

        // every piece must be known and resolve to a technique
        if (draft.pieces().isEmpty()) return piece(player);
        List<Technique> sources = new ArrayList<>();
        for (Identifier id : draft.pieces()) {
            // Each piece must be a technique the player knows and must resolve in the TECHNIQUE
            // registry; technique returns null otherwise.
            if (!MurimAttachments.get(player).knows(id)) return piece(player);
            Technique it = technique(player, id);
            if (it == null) return piece(player);
            sources.add(it);
        }
        if (draft.form() == Technique.Archetype.DOMAIN && baihui < 7) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.domain"));
            return Result.REALM;
        }
        // the pieces of the chosen form set the size and qi floors
        float base = 1.0F;
        float maxSize = 1.0F;
        boolean formMatches = false;
        for (Technique it : sources) {
            if (it.archetype() == draft.form()) {
                formMatches = true;
                maxSize = Math.max(maxSize, sizeOf(it));
                base = Math.max(base, it.qiCost());
            }
        }
        // At least one piece must share the chosen form.
        if (!formMatches) return piece(player);
        // Any piece may supply the effect's element, not only the pieces that match the form.
        if (!effectAllowed(player.level().registryAccess(), sources, draft.effect())) {
            return piece(player); // an effect no piece's element could load
        }
        // Writing the test as !(size >= 0) also refuses NaN, because every comparison with NaN is
        // false. The 0.01 margin lets a size equal to the widened bound pass despite float error.
        if (!(draft.size() >= 0) || draft.size() > CreationRules.widen(maxSize, baihui) + 0.01F) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.slider"));
            return Result.BUDGET;
        }
        if (!draft.fx().isEmpty() && baihui < 4) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.fx"));
            return Result.REALM;
        }
        // Every fx id must exist in the FX_PIECE registry.
        var fx = player.level().registryAccess().lookupOrThrow(MurimRegistries.FX_PIECE);
        for (Identifier id : draft.fx()) {
            if (!fx.containsKey(id)) return piece(player);
        }

        // the power budget
        int realm = MurimAttachments.get(player).realm();
        // Power is derived from damage scale, size and effect, and the limit from realm and Baihui
        // level. The negated <= refuses a NaN power, and the 0.001 margin absorbs float error at
        // the limit.
        float power = PowerBudget.power(draft.damageScale(), draft.size(), draft.effect());
        float limit = PowerBudget.limit(player.level().registryAccess(), realm, baihui);
        if (!(power <= limit + 0.001F)) {
            // The limit is passed so the message can show it.
            player.sendSystemMessage(Component.translatable("murimcraft.create.budget",
                    limit));
            return Result.BUDGET;
        }

        // Insight is only checked here. It is deducted after every other check has passed.
        var comprehension = MurimAttachments.comprehension(player);
        if (comprehension.points() < INSIGHT_COST) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.insight"));
            return Result.INSIGHT;
        }
        float trueCost = CreationRules.qiCost(base);
        // On failure no message is sent from here, unlike the other refusals.
        if (!Circulation.require(player, Circulation.Use.CREATE)) {
            return Result.STILL;
        }
        var culti = MurimAttachments.get(player);
        if (culti.qi() < trueCost) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.qi"));
            return Result.QI;
        }

        // all checks passed — bake, write, hand over the book
        Identifier id = freshId(ledger);
        // Masking keeps the low 24 bits and drops alpha: 0xFF336699 becomes 0x336699.
        int colour = draft.qiColour() & 0x00FFFFFF;
        // A new art has generation 0 and fidelity 1.0. Damage scale and size are clamped to at
        // least 0. The insight spent is recorded as INSIGHT_COST so refundLost can return it
        // later.
        CreatedArt art = new CreatedArt(id, name, player.getUUID(), player.getName().getString(),
                draft.form(), List.copyOf(draft.pieces()), draft.effect(),
                Math.max(0, draft.damageScale()), Math.max(0, draft.size()), colour,
                List.copyOf(draft.fx()), draft.secret(),
                0, 1.0F, trueCost, INSIGHT_COST, false, false, realm, power);
        ledger.put(art);
        // Known.with leaves the list unchanged if the id is already there.
        player.setData(KNOWN, known(player).with(id));
        MurimAttachments.updateComprehension(
                player, c -> c.withPoints(c.points() - INSIGHT_COST));
        MurimAttachments.update(player, c -> c.withQi(c.qi() - trueCost));
        giveBook(player, art);
        player.sendSystemMessage(Component.translatable("murimcraft.create.sealed", name));
        return Result.SEALED;
    }

    /** Copies a carried manual — needs the manual and a book; the fidelity falls with
     *  generation, and a copy past the last generation is refused. */
    public static Result copy(ServerPlayer player, Identifier artId) {
        // A missing art and a lost one both give LOST.
        var ledger = CreatedArtsLedger.get(player.level().getServer());
        CreatedArt original = ledger.get(artId).orElse(null);
        if (original == null || original.lost()) return Result.LOST;
        // Only the creator may copy a secret art.
        if (original.secret() && !original.creator().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.secret"));
            return Result.SECRET;
        }
        // With MAX_GENERATION 2, originals (generation 0) and first copies (generation 1) can be
        // copied, but a second-generation copy cannot.
        if (original.generation() >= MAX_GENERATION) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.copy_faint"));
            return Result.REFUSED;
        }
        // The manual may sit in either hand or in any inventory slot.
        if (!carrying(player, artId)) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.need_book"));
            return Result.REFUSED;
        }
        // Fidelity drops to 0.9 from an original and to 0.8 from a copy. The qi cost is half the
        // stored art cost, for example 20 costs 10.
        float fidelity = original.generation() == 0 ? 0.9F : 0.8F;
        float cost = original.qiCost() * 0.5F; // half the art's qi cost
        if (!Circulation.require(player, Circulation.Use.CREATE)) {
            return Result.STILL;
        }
        var culti = MurimAttachments.get(player);
        if (culti.qi() < cost) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.qi"));
            return Result.QI;
        }
        // The book is taken only after the qi check, and nothing after this step can refuse, so
        // the book is never lost on a failed copy.
        if (!consume(player, new ItemStack(Items.BOOK))) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.need_paper"));
            return Result.REFUSED;
        }
        Identifier id = freshId(ledger);
        String name = cleanName(original.name() + " copy");
        // The derived name is replaced when cleaning empties it or another art already uses it.
        if (name.isEmpty() || ledger.nameTaken(name)) {
            name = cleanName("Copy " + id.getPath().substring(0, 4));
        }
        // The copier becomes the creator, and secret is cleared. Insight spent is 0, so refundLost
        // returns nothing for copies. Power scales by fidelity at each step: 50 becomes 45 in the
        // first copy and 36 in the next.
        CreatedArt copy = new CreatedArt(id, name, player.getUUID(), player.getName().getString(),
                original.form(), original.pieces(), original.effect(), original.damageScale(),
                original.size(), original.qiColour(), original.fx(), false,
                original.generation() + 1, fidelity, original.qiCost(), 0,
                false, false, original.realm(), original.power() * fidelity);
        ledger.put(copy);
        player.setData(KNOWN, known(player).with(id));
        MurimAttachments.update(player, c -> c.withQi(c.qi() - cost));
        giveBook(player, copy);
        player.sendSystemMessage(Component.translatable("murimcraft.create.copied", name));
        return Result.COPIED;
    }

    /** Grants an art to a player directly, writing the ledger before the known set. */
    public static void install(ServerPlayer player, CreatedArt art) {
        // Skips every check and cost, and no book is given.
        CreatedArtsLedger.get(player.level().getServer()).put(art);
        player.setData(KNOWN, known(player).with(art.id()));
    }

    /** Opens the forge UI — requires meditating. */
    public static void open(ServerPlayer player) {
        if (!Session.of(player).meditating()) {
            player.sendSystemMessage(Component.translatable("murimcraft.create.meditate"));
            return;
        }
        // The forge screen opens only while meditating.
        send(player, offer(player));
    }

    /** Sends the forge offer; a client without the channel gets a plain message instead. */
    public static void send(ServerPlayer player, CreateOffer offer) {
        // A missing connection or a client that lacks the payload channel gets a chat message
        // instead of the screen.
        if (player.connection != null && player.connection.hasChannel(offer)) {
            Broadcast.send(player, offer);
        } else {
            player.sendSystemMessage(Component.translatable("murimcraft.create.no_screen"));
        }
    }

    /**
     * Builds the forge screen's view of the player's learned techniques, the registered fx pieces,
     * the power limit, the Baihui level, the realm and the insight points.
     */
    public static CreateOffer offer(ServerPlayer player) {
        RegistryAccess access = player.level().registryAccess();
        List<CreateOffer.Piece> pieces = new ArrayList<>();
        for (Identifier id : MurimAttachments.get(player).learned()) {
            Technique it = technique(player, id);
            // Learned ids that no longer resolve to a technique are left out without notice.
            if (it == null) continue;
            // With no affinity, the element and variant are sent as empty strings.
            var aff = affinity(access, it);
            List<String> allowed = new ArrayList<>();
            // Lists each effect this piece could carry on its own, using the same test seal uses.
            for (CreatedArt.Effect effect : CreatedArt.Effect.values()) {
                if (effectAllowed(access, List.of(it), effect)) allowed.add(effect.name());
            }
            pieces.add(new CreateOffer.Piece(id, it.archetype().name(), sizeOf(it),
                    it.param("damage_scale", 1.0f), it.qiCost(),
                    aff == null ? "" : aff.element().name(),
                    aff == null ? "" : aff.variant().map(Enum::name)
                            .orElse(""), List.copyOf(allowed)));
        }
        // Sorting by id string keeps the fx list in the same order on every call.
        List<CreateOffer.Fx> fx = access.lookupOrThrow(MurimRegistries.FX_PIECE).entrySet().stream()
                .map(e -> new CreateOffer.Fx(e.getKey().identifier(), e.getValue().kind()))
                .sorted(Comparator.comparing(f -> f.id().toString()))
                .toList();
        int baihui = Baihui.level(player);
        int realm = MurimAttachments.get(player).realm();
        // The limit is 0 below Baihui 1, where seal refuses anyway.
        float limit = baihui < 1 ? 0 : PowerBudget.limit(access, realm, baihui);
        return new CreateOffer(pieces, fx, limit, baihui, realm,
                MurimAttachments.comprehension(player).points());
    }

    /** Runs a seal out of a read scroll. A sealed result consumes one blank scroll;
     *  anything else consumes nothing. The verdict is answered to the client. */
    public static Result fromScroll(ServerPlayer player, SealDraft ask) {
        CreatedArt.Draft draft = null;
        Technique.Archetype form = parse(Technique.Archetype.class, ask.form());
        CreatedArt.Effect effect = parse(CreatedArt.Effect.class, ask.effect());
        // At most five pieces, all distinct, are allowed, and the form and effect must both parse;
        // otherwise the result is PIECE without calling seal. Fx ids are deduplicated in their
        // first-seen order.
        if (form != null && effect != null && ask.pieces().size() <= 5
                && ask.pieces().stream().distinct().count() == ask.pieces().size()) {
            draft = new CreatedArt.Draft(ask.name(), form, List.copyOf(ask.pieces()), effect,
                    ask.damage(), ask.size(), ask.colour(),
                    ask.fx().stream().distinct().toList(), ask.secret());
        }
        Result result = draft == null ? piece(player) : seal(player, draft);
        if (result == Result.SEALED) {
            // Only a SEALED result takes a blank scroll.
            consume(player, new ItemStack(MurimItems.EMPTY_SCROLL.get()));
        }
        // The answer carries the result name, plus the cleaned art name only on success.
        CreateAnswer ready = new CreateAnswer(result.name(),
                result == Result.SEALED ? cleanName(ask.name()) : "");
        // Unlike send, a client without the channel gets no fallback message here.
        if (player.connection != null && player.connection.hasChannel(ready)) {
            Broadcast.send(player, ready);
        }
        return result;
    }

    /**
     * Trims and upper-cases before lookup, so " domain " parses to DOMAIN. An unknown name throws
     * IllegalArgumentException, a null name throws NullPointerException at trim, and both return
     * null.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException nope) {
            return null;
        }
    }

    /** Refunds the insight spent on the player's own lost, unrefunded arts. */
    static void refundLost(ServerPlayer player) {
        var ledger = CreatedArtsLedger.get(player.level().getServer());
        UUID me = player.getUUID();
        // Sums insightSpent over the player's own lost arts not yet marked refunded; copies add
        // nothing because they record 0.
        float back = 0;
        for (CreatedArt art : ledger.arts().values()) {
            if (!art.lost() || art.refunded() || !art.creator().equals(me)) continue;
            back += art.insightSpent();
            ledger.put(art.lost(true));
        }
        if (back > 0) {
            // back is reassigned in the loop, so the lambda needs this effectively final copy.
            float refund = back;
            MurimAttachments.updateComprehension(
                    player, c -> c.withPoints(c.points() + refund));
            player.sendSystemMessage(Component.translatable("murimcraft.create.refund"));
        }
    }

    /**
     * One shared refusal for a bad piece, form mismatch, effect or fx id.
     */
    private static Result piece(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("murimcraft.create.piece"));
        return Result.PIECE;
    }

    /**
     * The manual holds only the art id as a component, and its stats are read from the ledger; a
     * full inventory drops the book at the player.
     */
    private static void giveBook(ServerPlayer player, CreatedArt art) {
        ItemStack book = new ItemStack(MurimItems.ORIGINAL_MANUAL.get());
        book.set(MurimItems.CREATED_ART.get(), art.id());
        book.set(DataComponents.CUSTOM_NAME, Component.literal(art.name()));
        if (!player.getInventory().add(book)) player.drop(book, false, Prediction.PREDICTED);
    }

    /** Whether a stack in either hand is this created manual — mainhand or offhand. */
    static boolean holding(ServerPlayer player, Identifier id) {
        // A stack without the component gives null, which id.equals treats as no match.
        Identifier main = player.getMainHandItem().get(MurimItems.CREATED_ART.get());
        Identifier off = player.getOffhandItem().get(MurimItems.CREATED_ART.get());
        return id.equals(main) || id.equals(off);
    }

    /**
     * Checks the hands first, then every inventory slot.
     */
    private static boolean carrying(ServerPlayer player, Identifier id) {
        if (holding(player, id)) return true;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (id.equals(inv.getItem(i).get(MurimItems.CREATED_ART.get()))) return true;
        }
        return false;
    }

    /** Removes one item of a matching stack from the inventory. */
    private static boolean consume(ServerPlayer player, ItemStack want) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(want.getItem())) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first 8 characters of a random UUID and draws again on a collision with the ledger,
     * so ids are never reused.
     */
    private static Identifier freshId(CreatedArtsLedger ledger) {
        Identifier id;
        do {
            id = Identifier.fromNamespaceAndPath("murimcraft",
                    "created_" + UUID.randomUUID().toString().substring(0, 8));
        } while (ledger.get(id).isPresent());
        return id;
    }

    /**
     * Returns the base technique of the tiered registry entry, or null when the id is absent.
     */
    static Technique technique(ServerPlayer player, Identifier id) {
        var reg = player.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        if (!reg.containsKey(id)) return null;
        var tiered = reg.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, id));
        return tiered == null ? null : tiered.base();
    }

    /** A piece's reach — the widest geometry param it carries, or the floor. */
    static float sizeOf(Technique it) {
        float largest = 0;
        for (String key : List.of("radius", "range", "length", "distance")) {
            largest = Math.max(largest, it.param(key, 0f));
        }
        return largest > 0 ? largest : 8.0F;
    }

    /** An effect is baked only if one of the pieces can actually deliver it. */
    static boolean effectAllowed(RegistryAccess access,
            List<Technique> pieces, CreatedArt.Effect effect) {
        if (effect == CreatedArt.Effect.NONE) return true;
        for (Technique it : pieces) {
            var aff = affinity(access, it);
            if (matches(aff, effect)) return true;
        }
        return false;
    }

    /** The element profile a technique's combat effect would read — technique's own
     *  element, else its sect's, else none. */
    static ElementTable.Affinity affinity(RegistryAccess access, Technique it) {
        ElementTable table = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        ElementTable.Affinity sect = table == null ? null : table.sects().get(it.sect());
        Optional<ElementTable.Element> element = it.element()
                .or(() -> Optional.ofNullable(sect).map(ElementTable.Affinity::element));
        if (element.isEmpty()) return null;
        Optional<ElementTable.Variant> variant = it.variant()
                .or(() -> it.element().isEmpty()
                        && sect != null ? sect.variant() : Optional.empty());
        return new ElementTable.Affinity(element.get(), variant, Optional.empty());
    }

    /**
     * POISON, CHAIN and PULL need a particular variant. HEAL, PIERCE, STUN and SILENCE need a
     * particular element. FREEZE accepts the ICE variant or the WATER element.
     */
    private static boolean matches(ElementTable.Affinity a, CreatedArt.Effect effect) {
        if (effect == CreatedArt.Effect.NONE) return true;
        if (a == null) return false;
        var e = Optional.of(a.element());
        var v = a.variant();
        return switch (effect) {
            case NONE -> true;
            case POISON -> v.filter(x -> x == ElementTable.Variant.POISON).isPresent();
            case FREEZE -> v.filter(x -> x == ElementTable.Variant.ICE).isPresent()
                    || e.filter(x -> x == ElementTable.Element.WATER).isPresent();
            case CHAIN -> v.filter(x -> x == ElementTable.Variant.LIGHTNING).isPresent();
            case PULL -> v.filter(x -> x == ElementTable.Variant.WIND).isPresent();
            case HEAL -> e.filter(x -> x == ElementTable.Element.WOOD).isPresent();
            case PIERCE -> e.filter(x -> x == ElementTable.Element.METAL).isPresent();
            case STUN -> e.filter(x -> x == ElementTable.Element.EARTH).isPresent();
            case SILENCE -> e.filter(x -> x == ElementTable.Element.FIRE).isPresent();
        };
    }

    /** Starts meditation unless the player is already meditating. */
    public static boolean sit(ServerPlayer player) {
        if (Session.of(player).meditating()) return true;
        return CultivationLoop.startMeditation(player);
    }

    /**
     * The result name is sent to the client in CreateAnswer.
     */
    public enum Result { SEALED, COPIED, CAST, REFUSED, REALM, BUDGET, NAME, PIECE, QI, INSIGHT, SECRET, LOST, STILL }

    /** The learned created-art ids. */
    public record Known(List<Identifier> ids) {
        public static final Known EMPTY = new Known(List.of());
        /**
         * A missing "ids" field decodes to an empty list.
         */
        public static final MapCodec<Known> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.listOf().optionalFieldOf("ids", List.of()).forGetter(Known::ids))
                .apply(i, Known::new));
        public static final Codec<Known> CODEC = MAP_CODEC.codec();

        public boolean has(Identifier id) { return ids.contains(id); }

        /**
         * Returns this when the id is present; otherwise a new immutable list with the id
         * appended, so insertion order is kept.
         */
        public Known with(Identifier id) {
            if (has(id)) return this;
            List<Identifier> next = new ArrayList<>(ids);
            next.add(id);
            return new Known(List.copyOf(next));
        }
    }
}
