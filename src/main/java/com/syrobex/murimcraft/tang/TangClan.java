package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.BookStudies;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Forgetting;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Progress;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.Faction;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.MeritState;
import com.syrobex.murimcraft.hierarchy.SeatRoll;
import com.syrobex.murimcraft.hierarchy.SectSeats;
import com.syrobex.murimcraft.mission.SectMission;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.site.JoinSectEvent;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The Tang sect: membership through the naming sign-up, leaving properly
 * or by desertion, and the regard the sect keeps on each player.
 *
 * <p>Joining opens a naming invitation; the chosen given name is checked by
 * {@link TangNameRules} and claimed on the shared {@link TangNameRoll}, and
 * a {@link JoinSectEvent} listener may refuse the sign-up.
 */
public final class TangClan {

    /** The Tang sect's key. */
    public static final Identifier SECT = Identifier.fromNamespaceAndPath("murimcraft", "tang");
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TangState>> STATE =
            TYPES.register("tang_state", () -> AttachmentType
                    .builder(() -> TangState.NONE)
                    .serialize(TangState.MAP_CODEC)
                    // Keep it across death: dying once should not wipe the
                    // player's standing with the sect.
                    .copyOnDeath()
                    .sync(Broadcast::visibleTo, ByteBufCodecs.fromCodec(TangState.CODEC))
                    .build());

    /** Players holding an open naming invitation. */
    private static final Set<UUID> PENDING = new HashSet<>();

    private TangClan() {}

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);

        // Registered under protocol version "1"; changing the wire format of any of these three
        // payloads calls for a new version string so mismatched clients are turned away.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            PayloadRegistrar registrar = event.registrar("1");
            registrar.playToClient(Open.TYPE, Open.STREAM_CODEC);
            registrar.playToServer(Submit.TYPE, Submit.STREAM_CODEC,
                    (incoming, ctx) -> ctx.enqueueWork(() -> {
                        if (ctx.player() instanceof ServerPlayer player)
                            accept(player, incoming.given());
                    }));
            registrar.playToServer(Close.TYPE, Close.STREAM_CODEC,
                    (incoming, ctx) -> ctx.enqueueWork(() -> {
                        // Dismissing the screen withdraws the invitation, so a later Submit
                        // answers CLOSED until offer runs again.
                        if (ctx.player() instanceof ServerPlayer player) PENDING.remove(player.getUUID());
                    }));
        });

        TangStory.register(modBus);
        MedicineHall.register();
        TangSeats.register();
        TangInnerHall.register();
        TangRivals.register();
        TangBoTabletBlock.register(modBus);
        TangHunt.register();
        TangArts.register();
        MechanismKit.register(modBus);
        Mancheonhwau.register(modBus);

        // Killing a Tang member costs the killer regard.
        NeoForge.EVENT_BUS.addListener(TangClan::onKill);
        // A player who logs out loses any open naming invitation.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                PENDING.remove(event.getEntity().getUUID()));
    }

    // ---- Standing ----

    /** The state of {@code player}; never null, just empty. */
    public static TangState state(Player player) {
        // Falls back to NONE so callers never handle null, even for a player the attachment was
        // never set on.
        return player.hasData(STATE) ? player.getData(STATE) : TangState.NONE;
    }

    public static void set(ServerPlayer player, TangState state) {
        player.setData(STATE, state);
    }

    /** Whether {@code player} is currently Tang. */
    public static boolean member(Player player) {
        return MurimAttachments.get(player).sect().filter(SECT::equals).isPresent();
    }

    /**
     * The name Tang sets on {@code player}, or {@code null} where there
     * is none.
     */
    public static Component spoken(Player player) {
        TangState state = state(player);
        // A player who is not named gets null, never an empty literal, so label can fall back to
        // the player's own name.
        return state.named() ? Component.literal(state.spoken()) : null;
    }

    /**
     * The name to put on a name tag or over a head: the spoken name, or
     * the player's own name where he has none.
     */
    public static Component label(Player player) {
        return Objects.requireNonNullElse(spoken(player), player.getName());
    }

    /**
     * The disciple {@code query} answers to, among {@code players}, or
     * {@code null}.
     */
    public static ServerPlayer bySpokenName(Iterable<? extends ServerPlayer> players, String query) {
        if (query == null || query.isBlank()) return null;
        for (ServerPlayer player : players) {
            // The first match in iteration order wins; where two players would both answer the
            // query, the other is never returned.
            if (state(player).answers(query)) return player;
        }
        return null;
    }

    /**
     * How the Tang stand toward {@code player}.
     *
     * <p>A player is NEUTRAL until he has been named or has any regard.
     */
    public static Standing.Attitude attitude(Player player) {
        TangState state = state(player);
        // A fresh player with no name and zero regard stays NEUTRAL whatever TangState.attitude
        // would say for its default values.
        if (!state.named() && state.regard() == 0) return Standing.Attitude.NEUTRAL;
        return state.attitude();
    }

    /** Whether {@code player}'s Tang state is marked erased. */
    public static boolean unseen(Player player) {
        return state(player).erased();
    }

    // ---- Joining ----

    /**
     * Open a naming invitation for {@code player}, the sign-up. A
     * {@link JoinSectEvent} listener may refuse it.
     */
    public static Join offer(ServerPlayer player) {
        // Any sect at all blocks the offer, not only the Tang, so a player must leave his current
        // sect before he can be called.
        if (MurimAttachments.get(player).sect().isPresent()) {
            say(player, Component.translatable("murimcraft.tang.join.has_sect"));
            return Join.HAS_SECT;
        }
        JoinSectEvent event =
                NeoForge.EVENT_BUS.post(new JoinSectEvent(player, SECT, null));
        if (event.isCanceled()) {
            say(player, event.refusal());
            return Join.REFUSED;
        }
        PENDING.add(player.getUUID());
        // Empty given name and empty error open a blank naming screen.
        Broadcast.send(player, new Open("", ""));
        return Join.OPENED;
    }

    /**
     * Take {@code raw} as the given name of {@code player}'s open
     * invitation and, if it is valid and free, make him Tang.
     */
    public static Name accept(ServerPlayer player, String raw) {
        // Only a player holding an invitation from offer may submit; this check keeps a client
        // from joining by sending Submit unprompted.
        if (!PENDING.contains(player.getUUID())) {
            say(player, Component.translatable("murimcraft.tang.name.closed"));
            return Name.CLOSED;
        }
        // He may have joined another sect while the screen was open; the invitation is dropped so
        // that he cannot retry.
        if (MurimAttachments.get(player).sect().isPresent()) {
            PENDING.remove(player.getUUID());
            say(player, Component.translatable("murimcraft.tang.join.has_sect"));
            return Name.REFUSED;
        }

        // TangNameRules.given returns null for a name it rejects; on a rejection the invitation
        // stays open so he can try again.
        String given = TangNameRules.given(raw);
        if (given == null) {
            String why = TangNameRules.problem(raw);
            say(player, Component.translatable(why));
            // Re-open with the raw text so the rejection is never silent.
            Broadcast.send(player, new Open(raw == null ? "" : raw, why));
            return Name.BAD;
        }

        String full = TangNameRules.full(given);
        TangNameRoll roll = TangNameRoll.get(player.level().getServer());
        // The player's own UUID is passed so that a name already claimed by him does not count as
        // taken.
        if (roll.taken(full, player.getUUID())) {
            say(player, Component.translatable("murimcraft.tang.name.taken"));
            // The cleaned given name is echoed here, not the raw text, since it already passed the
            // rules.
            Broadcast.send(player, new Open(given, "murimcraft.tang.name.taken"));
            return Name.TAKEN;
        }

        // Listeners get a last chance to refuse the join.
        JoinSectEvent event =
                NeoForge.EVENT_BUS.post(new JoinSectEvent(player, SECT, null));
        if (event.isCanceled()) {
            PENDING.remove(player.getUUID());
            say(player, event.refusal());
            return Name.REFUSED;
        }

        // The invitation is consumed before any state changes, so one invitation yields at most
        // one join.
        PENDING.remove(player.getUUID());
        // Joining ends any hunt on him.
        TangHunt.stop(player);

        // The claim happens only after every refusal check, so a refused or invalid sign-up never
        // holds a name on the roll.
        roll.claim(player.getUUID(), full);

        // Keep the regard and received state he walked in with.
        TangState prev = state(player);
        set(player, new TangState(given, false, prev.regard(), 0,
                List.of(), false, false, prev.received()));
        MurimAttachments.update(player, c -> c.withSect(Optional.of(SECT)));

        say(player, Component.translatable("murimcraft.master.welcome.tang"));
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.NEUTRAL, 1.0F, 0.7F);
        player.refreshTabListName();
        Murimcraft.LOGGER.info("{} joined the Tang as {}",
                player.getScoreboardName(), full);
        return Name.JOINED;
    }

    /**
     * Leave the Tang properly: the sect's arts are given back, the name
     * goes back into the roll, and the sect's marks are cleared without
     * recording a desertion.
     */
    public static boolean properLeave(ServerPlayer player) {
        // Returns false, changing nothing, for a non-member or during an arena duel.
        if (!member(player)) return false;
        // Not while in an arena duel.
        if (player.getData(MurimAttachments.ARENA_DUEL).active()) {
            player.sendSystemMessage(Component.translatable("murimcraft.sect.leave.in_duel"));
            return false;
        }
        // Arts are taken back while the player is still Tang; strip clears the sect only
        // afterward.
        returnArts(player);
        // Leaving the clan stops the hunt too.
        TangHunt.stop(player);
        TangState prev = state(player);
        // Free the roll name so the sect doesn't retain a departed disciple.
        TangNameRoll.get(player.level().getServer()).release(player.getUUID());
        set(player, new TangState("", false, prev.regard(), 0, List.of(), false, false));
        strip(player, false);
        say(player, Component.translatable("murimcraft.tang.leave.proper"));
        player.refreshTabListName();
        return true;
    }

    /**
     * Desert the Tang: regard drops by the desertion deed, the sect's marks
     * are cleared with the desertion recorded, and the {@link TangHunt}
     * begins.
     */
    public static void desert(ServerPlayer player) {
        if (player.getData(MurimAttachments.ARENA_DUEL).active()) {
            player.sendSystemMessage(Component.translatable("murimcraft.sect.leave.in_duel"));
            return;
        }
        TangState prev = state(player);
        // Regard is kept within -1000 to 1000; for example, at -950 a scaled delta of -200 lands
        // on -1000.
        int regard = Math.clamp(prev.regard() + TangNameRules.scale(deedDelta(player, "desert_sect")), -1000, 1000);
        // Unlike properLeave, desertion does not return arts and does not check membership.
        strip(player, true);
        set(player, new TangState(prev.given(), true, regard, 0, List.of(), false, false));
        // The message reads the state just set, so it shows the deserter's spoken name after the
        // desertion mark.
        player.sendSystemMessage(Component.translatable("murimcraft.tang.leave.desert",
                Component.literal(state(player).spoken())));
        player.refreshTabListName();
        // The hunt begins last, after the sect and seats are cleared and the state is saved.
        TangHunt.begin(player);
    }

    /**
     * Release his seats, clear merit, mission and sect, and on a desertion
     * record when and from which sect he left.
     */
    private static void strip(ServerPlayer player, boolean desert) {
        SeatRoll rolls = SeatRoll.get(player.level().getServer());
        // Every seat he holds in any sect is released, not only Tang seats.
        for (Identifier held : rolls.sectsHeldBy(player.getUUID()))
            rolls.release(held, player.getUUID());

        CultMerit.set(player, 0);
        player.setData(MurimAttachments.ALLIANCE_MERIT, MeritState.EMPTY);
        player.setData(MurimAttachments.SECT_MISSION, SectMission.NONE);
        MurimAttachments.update(player, c -> c.withSect(Optional.empty()));

        if (desert) {
            // The time is read from the overworld game clock, so it is consistent whichever
            // dimension the player is in.
            long now = player.level().getServer().overworld().getGameTime();
            // Only a desertion is recorded.
            MurimAttachments.updateProgress(player, x -> x.withSectLeft(now));
            player.setData(MurimAttachments.DESERTED,
                    player.getData(MurimAttachments.DESERTED).with(SECT));
        }
        // Runs after the sect is cleared, so seat settlement sees him sectless.
        SectSeats.settle(player);
    }

    /**
     * Take back the Tang's arts: its techniques and art manuals are
     * forgotten along with their picks, its cultivation methods removed,
     * and book studies of its techniques reset.
     */
    public static void returnArts(ServerPlayer player) {
        RegistryAccess access = player.level().registryAccess();

        // Techniques and art manuals of the Tang.
        Cultivation cultivation = MurimAttachments.get(player);
        List<Identifier> techniques = new ArrayList<>();
        for (Identifier id : cultivation.learned()) {
            if (tangTechnique(access, id)) techniques.add(id);
        }
        ArtManuals.Index index = ArtManuals.index(player);
        List<Identifier> arts = new ArrayList<>();
        for (Identifier id : MurimAttachments.arts(player).arts()) {
            ArtManual art = index.arts().get(id);
            if (art != null && SECT.equals(art.school())) arts.add(id);
        }
        if (!techniques.isEmpty() || !arts.isEmpty()) {
            // A forgotten art takes its picks with it.
            Forgetting.State state = new Forgetting.State(
                    cultivation, MurimAttachments.arts(player), player.getData(BlockModes.PICKS));
            // Techniques go in one pass; each art manual is then removed in its own pass,
            // threading the state through so picks stay consistent.
            state = Forgetting.without(state, techniques, null, ArtManuals::moveKey,
                    id -> index.arts().containsKey(id) && !index.arts().get(id).minorOnly());
            for (Identifier art : arts) {
                state = Forgetting.without(state, List.of(), art, ArtManuals::moveKey,
                        id -> index.arts().containsKey(id) && !index.arts().get(id).minorOnly());
            }
            // A final copy is needed because the lambdas below can capture only effectively final
            // locals.
            Forgetting.State done = state;
            MurimAttachments.update(player, x -> done.cultivation());
            MurimAttachments.updateArts(player, x -> done.arts());
            player.setData(BlockModes.PICKS, new HashMap<>(done.picks()));
        }

        // Cultivation methods of the Tang.
        Progress progress = MurimAttachments.progress(player);
        // Each removal is written straight away; the list is read from the Progress snapshot taken
        // before, not from the updated data.
        for (Identifier method : progress.learnedMethods()) {
            if (tangMethod(access, method))
                MurimAttachments.updateProgress(player, x -> x.withoutMethod(method));
        }

        // Book studies of Tang techniques are reset.
        BookStudies studies = MurimAttachments.books(player);
        BookStudies cleared = studies;
        for (Identifier book : studies.books().keySet()) {
            if (tangTechnique(access, book)) cleared = cleared.with(book, BookStudies.State.UNKNOWN, 0);
        }
        // The check is by reference: with() produced a new object only when some Tang book was
        // found.
        if (cleared != studies) {
            BookStudies done = cleared;
            MurimAttachments.updateBooks(player, x -> done);
        }
    }

    /**
     * Whether {@code id} is a Tang technique: by its registered sect, or,
     * when it is not registered, by a {@code murimcraft:tang_} id.
     */
    static boolean tangTechnique(RegistryAccess access, Identifier id) {
        Tiered<Technique> technique = Moves.technique(access, id);
        if (technique != null) return SECT.equals(technique.base().sect());
        // An unregistered id counts as Tang only by its namespace and "tang_" prefix, so arts left
        // from a removed datapack are still taken back.
        return "murimcraft".equals(id.getNamespace()) && id.getPath().startsWith("tang_");
    }

    /**
     * Whether {@code id} is a Tang cultivation method: by its registered
     * sect, or, when it is not registered, by a {@code murimcraft:tang_} id.
     */
    static boolean tangMethod(RegistryAccess access, Identifier id) {
        Registry<CultivationMethod> method = access.lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        if (method.containsKey(id)) {
            CultivationMethod value = method.getValue(id);
            return value != null && value.sect().filter(SECT::equals).isPresent();
        }
        return "murimcraft".equals(id.getNamespace()) && id.getPath().startsWith("tang_");
    }

    // ---- Regard ----

    /** Move his regard by the raw delta {@code rawDelta}. */
    public static void note(ServerPlayer player, int rawDelta) {
        // A zero delta is skipped so nothing is written and no sync is sent.
        if (rawDelta == 0) return;
        set(player, state(player).note(rawDelta));
    }

    /** Apply the Righteous faction's delta for the named {@code deed}, if the pack has it. */
    public static void noteDeed(ServerPlayer player, String deed) {
        note(player, deedDelta(player, deed));
    }

    /** How much {@code deed} moves his regard per the Righteous faction; zero where it has no such deed. */
    private static int deedDelta(ServerPlayer player, String deed) {
        Faction faction = Factions.all(player.level().registryAccess()).get(Factions.RIGHTEOUS);
        // Zero when the Righteous faction or the deed is absent from the datapack, so regard
        // simply does not move.
        if (faction == null) return 0;
        Faction.Deed found = faction.deeds().get(deed);
        return found != null ? found.delta() : 0;
    }

    private static void onKill(LivingDeathEvent event) {
        // A cancelled death means nobody died, so no regard is charged.
        if (event.isCanceled()) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        LivingEntity dead = event.getEntity();
        // Killing oneself or a hunted deserter costs nothing here.
        if (dead == killer || TangHunt.member(dead)) return;
        if (SECT.equals(sectOf(dead))) noteDeed(killer, "kill_member");
    }

    /**
     * The sect of a sect NPC or player, or {@code null}.
     */
    private static Identifier sectOf(LivingEntity entity) {
        if (entity instanceof SectVillager villager) return villager.sect();
        if (entity instanceof SectMaster master) return master.sect();
        if (entity instanceof Player player) return MurimAttachments.get(player).sect().orElse(null);
        return null;
    }

    private static void say(ServerPlayer player, Component line) {
        // Every Tang line is framed as spoken by the sect head.
        player.sendSystemMessage(Component.translatable("murimcraft.master.say",
                Component.translatable("murimcraft.tang.head"), line));
    }

    /** How a join offer ended. */
    public enum Join {
        /** The naming invitation is open. */
        OPENED,
        /** Already a member of some sect. */
        HAS_SECT,
        /** A registered {@link JoinSectEvent} objection refused the sign-up. */
        REFUSED
    }

    /** How a submitted name was answered. */
    public enum Name {
        /** The name is accepted; the new Tang disciple stands in the roll. */
        JOINED,
        /** It is no name: see {@link TangNameRules}. */
        BAD,
        /** Another disciple holds it on the shared roll. */
        TAKEN,
        /** No invitation is open — he was not called, or it was answered already. */
        CLOSED,
        /** A registered {@link JoinSectEvent} objection refused the sign-up. */
        REFUSED
    }

    /** Server → client: open a naming invitation. */
    public record Open(String given, String error) implements CustomPacketPayload {
        public static final Type<Open> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "tang_name_open"));
        public static final StreamCodec<ByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Open::given,
                ByteBufCodecs.stringUtf8(96), Open::error,
                Open::new);

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    /** Client → server: here is the given name I chose. */
    public record Submit(String given) implements CustomPacketPayload {
        public static final Type<Submit> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "tang_name_submit"));
        public static final StreamCodec<ByteBuf, Submit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Submit::given,
                Submit::new);

        @Override
        public Type<Submit> type() {
            return TYPE;
        }
    }

    /** Client → server: dismiss the invitation without answering. */
    public record Close() implements CustomPacketPayload {
        public static final Close INSTANCE = new Close();
        public static final Type<Close> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "tang_name_close"));
        public static final StreamCodec<ByteBuf, Close> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<Close> type() {
            return TYPE;
        }
    }
}
