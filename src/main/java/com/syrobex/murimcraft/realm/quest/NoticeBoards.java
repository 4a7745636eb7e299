package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.crime.CrimeRules;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.crime.WantedBoard;
import com.syrobex.murimcraft.crime.WantedPosters;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.mission.SectMissions;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.QuestGivers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/** Notice boards: a block whose slips offer quests from employers, the
 *  holding's own needs, wanted warrants and wanted posters. */
public final class NoticeBoards {

    /** Reach in blocks, distance to the block's centre. */
    static final double REACH = 6;

    /** How far a board looks for the holding it belongs to. */
    static final int HOLDING_REACH = 256;

    /** Seal colour of a holding's own need slip. */
    static final int NEED_SEAL = 0xFFC9A227;

    /** Employers that boards post for directly. */
    static final Identifier YAMEN = id("yamen");
    static final Identifier BEGGARS = id("beggars_union");
    static final Identifier BLACK_PATH = id("black_path");

    /** Who signs wanted slips: the blood pavilion in demonic holdings, the
     *  justice hall everywhere else. */
    static final Identifier JUSTICE_HALL = id("justice_hall");
    static final Identifier BLOOD_PAVILION = id("blood_pavilion");

    /** Seal colour of a wanted-poster slip. */
    static final int POSTER_SEAL = 0xFFA3241B;

    /** Template families a board draws from. */
    public static final String WANTED = "wanted";
    public static final String BOARD = "board";

    /** What fills a slot. */
    enum SlotKind { EMPLOYER, SEEDED, HIGH, NEED, WANTED, POSTER }

    record SlotDef(SlotKind kind, @Nullable Identifier employer, int seeded, int minRank) {}

    /** The slots each kind of board hangs. A counter board without an employer
     *  has none. */
    static List<SlotDef> layout(Kind kind, @Nullable Identifier counter) {
        return switch (kind) {
            case MARKET -> List.of(
                new SlotDef(SlotKind.EMPLOYER, YAMEN, 0, 0),
                new SlotDef(SlotKind.SEEDED, null, 0, 0),
                new SlotDef(SlotKind.SEEDED, null, 1, 0),
                new SlotDef(SlotKind.SEEDED, null, 2, 0),
                new SlotDef(SlotKind.HIGH, null, 0, 0));
            case YAMEN -> List.of(
                new SlotDef(SlotKind.WANTED, null, 0, 0),
                new SlotDef(SlotKind.WANTED, null, 1, 0),
                new SlotDef(SlotKind.WANTED, null, 2, 0),
                new SlotDef(SlotKind.POSTER, null, 0, 0),
                new SlotDef(SlotKind.NEED, null, 0, 0),
                new SlotDef(SlotKind.EMPLOYER, YAMEN, 0, 0),
                new SlotDef(SlotKind.EMPLOYER, YAMEN, 0, 0));
            case INN -> List.of(
                new SlotDef(SlotKind.NEED, null, 0, 0),
                new SlotDef(SlotKind.SEEDED, null, 0, 0),
                new SlotDef(SlotKind.SEEDED, null, 1, 0),
                new SlotDef(SlotKind.SEEDED, null, 2, 0));
            case COUNTER -> counter == null ? List.of() : List.of(
                new SlotDef(SlotKind.EMPLOYER, counter, 0, 0),
                new SlotDef(SlotKind.EMPLOYER, counter, 0, 0),
                new SlotDef(SlotKind.HIGH, counter, 0, 0));
            // Slum slots show only from rank 1 up.
            case SLUM -> List.of(
                new SlotDef(SlotKind.EMPLOYER, BEGGARS, 0, 1),
                new SlotDef(SlotKind.EMPLOYER, BEGGARS, 0, 1),
                new SlotDef(SlotKind.EMPLOYER, BLACK_PATH, 0, 1));
        };
    }

    private NoticeBoards() {}

    static void register(IEventBus modBus) {
        NoticeBoardBlock.register(modBus);

        // Protocol version "1": both sides must agree on it, so a change to either payload's codec
        // must raise it.
        modBus.addListener((final RegisterPayloadHandlersEvent event) ->
            event.registrar("1")
                .playToClient(View.TYPE, View.STREAM_CODEC)
                .playToServer(Take.TYPE, Take.STREAM_CODEC,
                    (t, ctx) -> {
                        Player player = ctx.player();
                        // Only a server player can take; any other player from the context is
                        // ignored.
                        if (player instanceof ServerPlayer p) {
                            take(p, t.pos(), t.slot());
                        }
                    }));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    // --- identity ---

    /** One key per board block, from its holding and its position. */
    public static String boardKey(Holding h, BlockPos pos) {
        // The key joins the holding key and the block coordinates, so "k" at 1,64,-3 gives
        // "k@1,64,-3"; claims and givers build on it, so changing the format orphans existing
        // claims.
        return h.id.key() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /** The giver id a slot's quest is offered under. */
    static String giver(String boardKey, int slot) {
        // Slot i's giver is "board/" plus the board key plus "#i", so the giver changes whenever
        // the layout renumbers slots.
        return "board/" + boardKey + "#" + slot;
    }

    /** Days since the world began, by the overworld clock. */
    static long day(ServerLevel level) {
        // 24000 ticks to a day; floorDiv rounds down, so tick 23999 is still day 0.
        return Math.floorDiv(level.getServer().overworld().getGameTime(), 24000L);
    }

    /** The board at {@code pos}, or null when there is no notice board there,
     *  it is not in the overworld, or no holding is near. */
    static @Nullable Board board(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof NoticeBoardBlockEntity be)) return null;
        // A board outside the overworld yields null even when a notice board block is there.
        if (level.dimension() != Level.OVERWORLD) return null;
        Holding h = Rumours.giverNear(level, pos, HOLDING_REACH);
        if (h == null) return null;
        Kind kind = Kind.of(be.kind());
        // An empty employer string means no counter; an unparsable one also comes out null through
        // tryParse.
        Identifier counter = be.employer().isEmpty()
            ? null : Identifier.tryParse(be.employer());
        return new Board(pos.immutable(), be, kind, counter,
            layout(kind, counter), h);
    }

    // --- the slips, as the server tells them ---

    /** The market employers that suit the holding's side, rotated by where the
     *  board stands. */
    static List<Identifier> seeded(ServerLevel level, Board b) {
        Optional<Identifier> side = Optional.ofNullable(Identifier.tryParse(b.holding().faction()))
            .flatMap(f -> Factions.ofSect(level.registryAccess(), f));
        List<Identifier> pool = new ArrayList<>();
        level.registryAccess().lookup(MurimRegistries.EMPLOYER).ifPresent(reg ->
            reg.listElements().forEach(ref -> {
                Employer e = ref.value();
                if (!e.market() || !sideOk(e, side)) return;
                pool.add(ref.key().identifier());
            }));
        // Sorting by name first makes the rotation depend only on the salt, not on registry
        // iteration order.
        pool.sort(java.util.Comparator.comparing(Identifier::toString));
        if (pool.isEmpty()) return pool;
        // floorMod keeps the start in range even when the hash is negative; the salt is keyed by
        // position, so two boards in one holding start the rotation at different employers.
        int start = Math.floorMod(Long.hashCode(
            TownErrands.salt(b.holding(), 0, "seeded/" + b.pos().asLong())), pool.size());
        List<Identifier> out = new ArrayList<>();
        // The result holds every pooled employer once, starting at start: with pool [a,b,c] and
        // start 1 it is [b,c,a].
        for (int i = 0; i < pool.size(); i++) out.add(pool.get((start + i) % pool.size()));
        return out;
    }

    /** Whether an employer posts in a holding of the given side. */
    static boolean sideOk(Employer e, Optional<Identifier> side) {
        return switch (e.side()) {
            case ANY -> true;
            // With no resolved side an employer counts as righteous, while demonic employers need
            // the side proven.
            case RIGHTEOUS -> side.isEmpty() || !side.get().equals(Factions.DEMONIC);
            case DEMONIC -> side.isPresent() && side.get().equals(Factions.DEMONIC);
        };
    }

    /** Every employer that signs a slot on this board. */
    static Set<Identifier> employersAt(ServerLevel level, Board b) {
        Set<Identifier> out = new HashSet<>();
        if (b.counter() != null) out.add(b.counter());
        List<Identifier> seeded = seeded(level, b);
        for (SlotDef d : b.slots()) {
            Identifier e = employerOf(level, b, d, seeded);
            if (e != null) out.add(e);
        }
        return out;
    }

    /** Who signs a slot. */
    static @Nullable Identifier employerOf(ServerLevel level, Board b, SlotDef d,
                                           List<Identifier> seeded) {
        // Need and poster slots have no signer, so refresh and employersAt treat them apart from
        // employer slots.
        if (d.kind() == SlotKind.NEED || d.kind() == SlotKind.POSTER) return null; // not signed
        if (d.kind() == SlotKind.WANTED) return law(level, b.holding());
        if (d.employer() != null) return d.employer();
        // A seeded index past the list wraps, so a market with one suitable employer fills all
        // three seeded slots with that employer.
        return seeded.isEmpty() ? null : seeded.get(d.seeded() % seeded.size());
    }

    /** Who signs wanted slips in a holding: the blood pavilion on the demonic
     *  side, otherwise the justice hall. */
    static Identifier law(ServerLevel level, Holding h) {
        Optional<Identifier> side = Optional.ofNullable(Identifier.tryParse(h.faction()))
            .flatMap(f -> Factions.ofSect(level.registryAccess(), f));
        // An unparsable or unmapped faction falls to the justice hall.
        return side.isPresent() && side.get().equals(Factions.DEMONIC)
            ? BLOOD_PAVILION : JUSTICE_HALL;
    }

    /** The {@code wanted} templates of one employer. */
    static List<Map.Entry<Identifier, QuestTemplate>> wantedTemplates(
            ServerLevel level, Identifier employer) {
        List<Map.Entry<Identifier, QuestTemplate>> out = new ArrayList<>();
        for (Map.Entry<Identifier, QuestTemplate> e : TownErrands.templates(level, WANTED)) {
            if (e.getValue().employer().filter(employer::equals).isPresent()) out.add(e);
        }
        return out;
    }

    /** The {@code board} templates of one employer, in catalogue order. */
    static List<Map.Entry<Identifier, QuestTemplate>> templates(ServerLevel level, Identifier employer) {
        List<Map.Entry<Identifier, QuestTemplate>> out = new ArrayList<>();
        for (Map.Entry<Identifier, QuestTemplate> e : TownErrands.templates(level, BOARD)) {
            if (e.getValue().employer().filter(employer::equals).isPresent()) out.add(e);
        }
        return out;
    }

    /** This player's view of a board: one slip per slot, in order, then the
     *  commission if there is one. */
    static List<Slip> slips(ServerLevel level, ServerPlayer player, Board b, long day) {
        List<Identifier> seeded = seeded(level, b);
        QuestBoardClaims claims = QuestBoardClaims.get(level.getServer());
        EmployerStanding standing = EmployerStanding.get(player);
        QuestLog log = QuestLog.get(player);
        List<Slip> out = new ArrayList<>();
        for (int i = 0; i < b.slots().size(); i++) {
            SlotDef d = b.slots().get(i);
            String key = b.key() + "#" + i;
            Identifier employer = employerOf(level, b, d, seeded);
            QuestSpec spec = null;
            int seal = NEED_SEAL;
            State state = State.OPEN;
            Component note = Component.empty();

            if (d.kind() == SlotKind.POSTER) {
                out.add(poster(level, player, b, i));
                continue;
            }
            if (d.kind() == SlotKind.WANTED) {
                Employer e = employer == null ? null
                    : Employer.of(level.registryAccess(), employer).orElse(null);
                // The outlaw wanted in this holding for this slot and day picks
                // the template.
                String outlaw = Outlaws.get(level.getServer())
                    .wanted(b.holding().id.key(), d.seeded(), day);
                var pool = employer == null ? List.<Map.Entry<Identifier, QuestTemplate>>of()
                    : wantedTemplates(level, employer);
                if (e != null && outlaw != null && !pool.isEmpty()) {
                    // The template is chosen by the outlaw's name hash, so the same outlaw keeps
                    // the same template for as long as it is wanted in this slot.
                    Map.Entry<Identifier, QuestTemplate> pick = pool.get(Math.floorMod(
                        outlaw.hashCode(), pool.size()));
                    spec = TownErrands.spec(level, player, b.holding(), giver(b.key(), i),
                        pick.getKey(), pick.getValue(), day, key + "/", outlaw).orElse(null);
                }
                seal = e == null ? 0 : e.seal();
                if (spec == null) {
                    out.add(new Slip(i, employer, seal, State.EMPTY, null,
                        Component.translatable("murimcraft.board.wanted.none"), 0));
                    continue;
                }
            } else if (d.kind() == SlotKind.NEED) {
                // The holding's own need, if one is on offer.
                spec = RealmQuestSource.offers(level, player, b.holding(),
                        QuestGivers.giver(b.holding())).stream()
                    .filter(s -> Arrays.stream(RealmNeeds.Need.values())
                        .anyMatch(n -> n.id().equals(s.cause())))
                    .findFirst().orElse(null);
                if (spec == null) {
                    state = State.EMPTY;
                    note = Component.translatable("murimcraft.board.need.none",
                        b.holding().name);
                }
            } else {
                Employer e = employer == null ? null
                    : Employer.of(level.registryAccess(), employer).orElse(null);
                if (e == null) {
                    out.add(new Slip(i, null, 0, State.EMPTY, null,
                        Component.translatable("murimcraft.board.empty"), 0));
                    continue;
                }
                seal = e.seal();
                int rank = e.rank(standing.of(employer));
                // Below the slot's minimum rank the slip is hidden.
                if (rank < d.minRank()) {
                    out.add(new Slip(i, employer, seal, State.HIDDEN, null, Component.empty(), 0));
                    continue;
                }
                // Templates at or below the player's rank; a high slot takes only
                // rank 2 and up. The pick rotates by day, slot and rank.
                List<Map.Entry<Identifier, QuestTemplate>> all = templates(level, employer);
                boolean high = d.kind() == SlotKind.HIGH;
                var fit = all.stream()
                    .filter(t -> t.getValue().rank() <= rank && (!high || t.getValue().rank() >= 2))
                    .toList();
                if (fit.isEmpty()) {
                    // The lowest rank any eligible template needs; -1 when the employer has none,
                    // which never exceeds a rank and so yields EMPTY.
                    int need = all.stream().mapToInt(t -> t.getValue().rank())
                        .filter(r -> !high || r >= 2).min().orElse(-1);
                    // Only a high slot can be LOCKED; an ordinary slot with nothing at the
                    // player's rank shows as EMPTY.
                    state = high && need > rank ? State.LOCKED : State.EMPTY;
                    note = state == State.LOCKED
                        ? Component.translatable("murimcraft.board.locked", Employer.rankName(employer, need))
                        : Component.translatable("murimcraft.board.empty");
                } else {
                    Map.Entry<Identifier, QuestTemplate> pick = fit.get(Math.floorMod(
                        Long.hashCode(TownErrands.salt(b.holding(), day, key + "/" + rank)), fit.size()));
                    spec = TownErrands.spec(level, player, b.holding(), giver(b.key(), i),
                        pick.getKey(), pick.getValue(), day, key + "/").orElse(null);
                    if (spec == null) {
                        state = State.EMPTY;
                        note = Component.translatable("murimcraft.board.empty");
                    }
                }
            }

            if (spec != null) {
                // A claim on the slot decides first, then the player's own log,
                // then whether the quest is resting.
                UUID who = claims.taken(key, day).orElse(null);
                boolean mine = log.fromGiver(spec.giver()).isPresent();
                if (who != null) state = who.equals(player.getUUID())
                    ? State.YOURS : State.TAKEN;
                else if (mine) state = State.YOURS;
                else if (log.resting(spec.giver(), spec.key(), RealmQuests.now(player))) {
                    state = State.TAKEN;
                    note = Component.translatable("murimcraft.board.resting");
                }
            }
            out.add(new Slip(i, employer, seal, state, spec, note, 0));
        }
        commission(level, player, b, day).ifPresent(out::add);
        return out;
    }

    /** A poster slip for the first notorious outlaw in the holding's
     *  jurisdiction other than the player; empty when there is none. */
    static Slip poster(ServerLevel level, ServerPlayer player, Board b, int slot) {
        String law = Jurisdictions.at(level, b.holding().x, b.holding().z);
        if (law != null) {
            CrimeRules rules = CrimeRules.get(level.registryAccess());
            // Never the player's own poster.
            for (UUID u : WantedBoard.get(level.getServer()).notorious(law, rules)) {
                // The first notorious outlaw in the returned order who is not the viewer fills the
                // slot.
                if (!u.equals(player.getUUID())) {
                    return new Slip(slot, null, POSTER_SEAL, State.OPEN, null, Component.empty(),
                        0, u, law);
                }
            }
        }
        return new Slip(slot, null, POSTER_SEAL, State.EMPTY, null,
            Component.translatable("murimcraft.board.poster.none"), 0);
    }

    /** A counter board's commission: the employer's top-rank quest the player
     *  may take, sold for taels once a day. Empty when the board is not a
     *  counter, the employer sells none, or no quest fits. */
    static Optional<Slip> commission(ServerLevel level, ServerPlayer player, Board b, long day) {
        if (b.kind() != Kind.COUNTER || b.counter() == null) return Optional.empty();
        Identifier employer = b.counter();
        Employer e = Employer.of(level.registryAccess(), employer).orElse(null);
        if (e == null || e.commission().isEmpty()) return Optional.empty();
        Employer.Commission c = e.commission().get();
        // The commission takes the index just past the last slot, so its giver id and slot number
        // never clash with a board slot.
        int slot = b.slots().size(); // after the board's own slots
        EmployerStanding standing = EmployerStanding.get(player);
        int rank = e.rank(standing.of(employer));
        if (rank < c.rank()) {
            // Shown but shut below the commission's rank.
            return Optional.of(new Slip(slot, employer, e.seal(), State.COMMISSION_SHUT, null,
                Component.translatable("murimcraft.board.commission.rank",
                    Employer.rankName(employer, c.rank())), 0));
        }
        List<Map.Entry<Identifier, QuestTemplate>> fit = templates(level, employer).stream()
            .filter(t -> t.getValue().rank() <= rank).toList();
        if (fit.isEmpty()) return Optional.empty();
        // Only templates at the highest rank the player reaches compete; fit is non-empty here, so
        // the orElse default is never used.
        int top = fit.stream().mapToInt(t -> t.getValue().rank()).max().orElse(0);
        var best = fit.stream().filter(t -> t.getValue().rank() == top).toList();
        // Keyed by player, so each patron gets their own pick.
        String where = b.key() + "#commission/" + player.getUUID() + "/";
        Map.Entry<Identifier, QuestTemplate> pick = best.get(Math.floorMod(
            Long.hashCode(TownErrands.salt(b.holding(), day, where)), best.size()));
        QuestSpec base = TownErrands.spec(level, player, b.holding(), giver(b.key(), slot),
            pick.getKey(), pick.getValue(), day, where).orElse(null);
        if (base == null) return Optional.empty();
        QuestReward r = base.reward();
        // The price is at least 1 tael even when silver times the price factor rounds to 0.
        int price = Math.max(1, (int) Math.round(r.silver() * c.price()));
        // The price and the paid-out silver both scale the quest's own silver.
        QuestSpec spec = base.sized(base.count(), new QuestReward(r.merit(), r.emeralds(),
            r.taels(), (int) Math.round(r.silver() * c.pay())));
        QuestLog log = QuestLog.get(player);
        // A quest already taken from this giver shuts the commission just as a purchase today
        // does, so one patron cannot hold two at once.
        if (standing.boughtToday(employer, day) || log.fromGiver(spec.giver()).isPresent()) {
            return Optional.of(new Slip(slot, employer, e.seal(), State.COMMISSION_SHUT, spec,
                Component.translatable("murimcraft.board.commission.today"), price));
        }
        long purse = OuYezi.taels(player);
        // The purse is read in full as a long; the price check here only decides the shown state,
        // while buy makes the real payment.
        Component note = purse < price ? Component.translatable("murimcraft.board.commission.purse", price)
            : Component.empty();
        // A short purse still shows the commission, shut.
        return Optional.of(new Slip(slot, employer, e.seal(),
            purse < price ? State.COMMISSION_SHUT : State.COMMISSION, spec, note, price));
    }

    // --- for tests ---

    public static List<State> statesForTest(ServerPlayer player, BlockPos pos) {
        Board b = board(player.level(), pos);
        return b == null ? List.of() : slips(player.level(), player, b, day(player.level())).stream()
            .map(Slip::state).toList();
    }

    public static @Nullable QuestSpec specForTest(ServerPlayer player, BlockPos pos, int slot) {
        Board b = board(player.level(), pos);
        if (b == null) return null;
        return slips(player.level(), player, b, day(player.level())).stream()
            .filter(s -> s.slot() == slot).findFirst().map(Slip::spec).orElse(null);
    }

    public static @Nullable Holding holdingForTest(ServerLevel level, BlockPos pos) {
        Board b = board(level, pos);
        return b == null ? null : b.holding();
    }

    /** Claims a slot for a placeholder owner and refreshes the board. */
    public static void claimForCapture(ServerLevel level, BlockPos pos, int slot) {
        Board b = board(level, pos);
        if (b == null) return;
        QuestBoardClaims.get(level.getServer()).claim(b.key() + "#" + slot,
            new UUID(0, 1), day(level));
        refresh(level, b, day(level));
    }

    // --- using the board ---

    /** Opens the board for a player: the screen when the client has the
     *  channel, the slips in chat otherwise. */
    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        Board b = board(level, pos);
        if (b == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.board.bare")
                .withStyle(ChatFormatting.GRAY));
            return;
        }
        long day = day(level);
        List<Slip> slips = slips(level, player, b, day);
        refresh(level, b, day);

        // Players without the channel get the chat listing; connection is checked for null before
        // the channel is asked.
        if (player.connection != null && player.connection.hasChannel(View.TYPE)) {
            PacketDistributor.sendToPlayer(player, view(player, b, slips));
            return;
        }
        // No client channel: list the board in chat.
        player.sendSystemMessage(Component.translatable("murimcraft.board.kind." + b.kind().id())
            .append(" · " + b.holding().name).withStyle(ChatFormatting.GOLD));
        for (Slip s : slips) {
            if (s.state() == State.HIDDEN) continue;
            player.sendSystemMessage(chatLine(level, s));
        }
    }

    /** Takes a slip: a poster is printed, a commission is bought, any other
     *  open quest is accepted and the slot claimed. */
    public static RealmQuests.Accept take(ServerPlayer player, BlockPos pos, int slot) {
        ServerLevel level = player.level();
        // Reach is compared squared against the squared distance to the block's centre, so no
        // square root is taken: 6 blocks gives a limit of 36.
        if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > REACH * REACH) {
            return RealmQuests.Accept.NOT_A_GIVER;
        }
        Board b = board(level, pos);
        if (b == null) return RealmQuests.Accept.NOT_A_GIVER;
        long day = day(level);
        Slip s = slips(level, player, b, day).stream().filter(x -> x.slot() == slot)
            .findFirst().orElse(null);
        RealmQuests.Accept r;
        // A poster is checked before the spec test because poster slips never carry a spec and
        // would otherwise fall into the not-open branch.
        if (s != null && s.poster() != null && s.state() == State.OPEN) {
            SectMissions.giveBesideHand(player,
                WantedPosters.print(level.getServer(), s.poster(), s.law()));
            player.sendSystemMessage(Component.translatable("murimcraft.board.poster.taken")
                .withStyle(ChatFormatting.GOLD));
            r = RealmQuests.Accept.ACCEPTED;
        } else if (s == null || s.spec() == null
            || (s.state() != State.OPEN && s.state() != State.COMMISSION)) {
            player.sendSystemMessage(
                Component.translatable("murimcraft.board.not_open").withStyle(ChatFormatting.GRAY));
            r = RealmQuests.Accept.NO_OFFER;
        } else if (s.state() == State.COMMISSION) {
            r = buy(player, b, s, day);
        } else {
            // Accepted in front of the board's face.
            net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3
                .atBottomCenterOf(pos.relative(level.getBlockState(pos)
                    .getValue(NoticeBoardBlock.FACING)));
            r = RealmQuests.accept(player, b.holding(), at, 0f, s.spec());
            if (r == RealmQuests.Accept.ACCEPTED) {
                QuestBoardClaims.get(level.getServer()).claim(
                    b.key() + "#" + slot, player.getUUID(), day);
            }
        }
        refresh(level, b, day);
        // The view is rebuilt after the take so the client sees the new claim and state; the slips
        // from before the take are stale.
        if (player.connection != null && player.connection.hasChannel(View.TYPE)) {
            PacketDistributor.sendToPlayer(player, view(player, b, slips(level, player, b, day)));
        }
        return r;
    }

    /** Buys a commission: pays the price, accepts the quest and marks it as a
     *  commission. The taels are given back when the quest is not accepted. */
    private static RealmQuests.Accept buy(ServerPlayer player, Board b, Slip s, long day) {
        // The price is paid before accepting, so a failed payment leaves the log untouched; a
        // failed accept afterwards is met by the refund below.
        if (!OuYezi.pay(player, s.price())) return RealmQuests.Accept.NO_OFFER;
        // The id is read before accept, on the rule that accept gives the new quest the log's next
        // id; if accept assigns ids some other way, the commission mark lands on the wrong quest
        // or none.
        int id = QuestLog.get(player).nextId();
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.atBottomCenterOf(b.pos());
        RealmQuests.Accept r = RealmQuests.accept(player, b.holding(), at, 0f, s.spec());
        if (r != RealmQuests.Accept.ACCEPTED) {
            // Refund in stacks of 64.
            for (int left = s.price(); left > 0; left -= 64) {
                SectMissions.giveBesideHand(player,
                    new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
            }
            return r;
        }
        // The accepted quest took the id read before accepting.
        QuestLog.update(player, l -> l.quest(id).map(q -> l.with(q.withState(q.state().asCommission())))
            .orElse(l));
        // The bought-today mark is written only after a successful accept, so a refunded purchase
        // can be retried the same day.
        player.setData(EmployerStanding.TYPE, EmployerStanding.get(player).boughtOn(s.employer(), day));
        player.sendSystemMessage(Component.translatable("murimcraft.board.commission.bought",
            Employer.name(s.employer()), s.price()).withStyle(ChatFormatting.GOLD));
        return r;
    }

    // --- reacting to the world ---

    /** Writes each slot's seal and the mask of claimed slots into the block
     *  entity. */
    static void refresh(ServerLevel level, Board b, long day) {
        List<Identifier> seeded = seeded(level, b);
        QuestBoardClaims claims = QuestBoardClaims.get(level.getServer());
        // Seals are indexed by slot and hold only the board's own slots; the commission slip,
        // which sits after them, gets no seal here.
        int[] seals = new int[b.slots().size()];
        int mask = 0;
        for (int i = 0; i < seals.length; i++) {
            SlotDef d = b.slots().get(i);
            Identifier e = employerOf(level, b, d, seeded);
            seals[i] = d.kind() == SlotKind.NEED ? NEED_SEAL
                : d.kind() == SlotKind.POSTER ? 0
                : e == null ? 0 : Employer.of(level.registryAccess(), e).map(Employer::seal).orElse(0);
            // One bit per slot, so only slots 0 to 31 fit in the int mask; every layout here has
            // at most seven slots.
            if (claims.taken(b.key() + "#" + i, day).isPresent()) mask |= 1 << i;
        }
        // The day goes with the seals and mask, so the block entity holds a snapshot for that day.
        b.be().show(seals, day, mask);
    }

    /** Refreshes a board on the server's next task, if its position is still
     *  loaded. */
    static void loaded(ServerLevel level, BlockPos pos) {
        level.getServer().execute(() -> {
            if (!level.isLoaded(pos)) return;
            Board b = board(level, pos);
            if (b != null) refresh(level, b, day(level));
        });
    }

    // --- the words, shared by the screen and the chat fallback ---

    static Component title(ServerLevel level, Slip s) {
        if (s.poster() != null) {
            WantedBoard.Entry e = WantedBoard.get(level.getServer()).entry(s.poster());
            return Component.translatable("murimcraft.board.poster.title",
                e == null ? "?" : e.name());
        }
        return s.spec() == null ? Component.translatable("murimcraft.board.slip.blank")
            : s.spec().offer().title();
    }

    static Component detail(ServerLevel level, Slip s) {
        if (s.poster() != null) {
            WantedBoard.Entry e = WantedBoard.get(level.getServer()).entry(s.poster());
            CrimeRules rules = CrimeRules.get(level.registryAccess());
            // A missing entry shows 0 owed rather than failing.
            int owed = e == null ? 0
                : e.bounty().owed(s.law(), rules.pursuit().allianceWide());
            // The poster text depends on whether poster contracts are on.
            var form = WantedPosters.contracts(level)
                ? "murimcraft.board.poster.detail" : "murimcraft.board.poster.detail_off";
            return Component.translatable(form, owed, Jurisdictions.name(s.law()));
        }
        if (s.spec() == null) return Component.empty();
        // Quests with a cause are described as contracts.
        return s.spec().cause().isEmpty() ? s.spec().offer().detail()
            : Contracts.offerDetail(level, s.spec());
    }

    /** One slip as a chat line, for the fallback without a client channel. */
    private static Component chatLine(ServerLevel level, Slip s) {
        Component head = title(level, s);
        Component state = Component.translatable(
            "murimcraft.board.state." + s.state().name().toLowerCase(Locale.ROOT));
        MutableComponent line = Component.translatable("murimcraft.board.chat",
            s.slot() + 1, head, state);
        if (s.spec() != null || s.poster() != null) line.append(" ").append(detail(level, s));
        // An empty note string adds nothing, so blank notes leave no trailing space.
        if (!s.note().getString().isEmpty()) {
            line.append(" ").append(s.note().copy().withStyle(ChatFormatting.GRAY));
        }
        return line;
    }

    /** The screen's payload for a player, leaving hidden slips out. */
    static View view(ServerPlayer player, Board b, List<Slip> slips) {
        List<SlipView> rows = new ArrayList<>();
        EmployerStanding standing = EmployerStanding.get(player);
        for (Slip s : slips) {
            if (s.state() == State.HIDDEN) continue;
            Component who = s.poster() != null ? Component.translatable("murimcraft.board.poster.who")
                : s.employer() == null
                    ? Component.translatable("murimcraft.board.need", b.holding().name)
                    : employerLine(player, s.employer(), standing);
            rows.add(new SlipView(s.slot(), s.seal(), who, title(player.level(), s),
                detail(player.level(), s), s.state().ordinal(), s.note(), s.price(), s.wanted()));
        }
        Component title = Component.translatable("murimcraft.board.kind." + b.kind().id());
        Component place = b.counter() != null
            ? Employer.name(b.counter()).append(" · " + b.holding().name)
            : Component.literal(b.holding().name);
        // The purse is clamped to Integer.MAX_VALUE because the wire sends an int.
        return new View(b.pos(), title, place, rows,
            (int) Math.min(Integer.MAX_VALUE, OuYezi.taels(player)));
    }

    /** An employer's name and the player's rank with them. */
    static Component employerLine(ServerPlayer player, Identifier employer, EmployerStanding standing) {
        int rank = Employer.of(player.level().registryAccess(), employer)
            .map(e -> e.rank(standing.of(employer))).orElse(0);
        return Employer.name(employer).append(" · ").append(Employer.rankName(employer, rank));
    }

    // --- the wire ---

    record Slip(int slot, @Nullable Identifier employer, int seal, State state,
                @Nullable QuestSpec spec, Component note, int price,
                java.util.@Nullable UUID poster, String law) {
        /** A slip with no poster. */
        Slip(int slot, @Nullable Identifier employer, int seal, State state,
             @Nullable QuestSpec spec, Component note, int price) {
            this(slot, employer, seal, state, spec, note, price, null, "");
        }

        /** Whether the slip shows as a warrant: a poster, or an outlaw quest
         *  that is not a beast hunt. */
        boolean wanted() {
            // Beast hunts on outlaw slots carry "#beast" in their cause and are not shown as
            // warrants.
            return poster != null || (spec != null && !spec.cause().isEmpty()
                && Outlaws.slotOf(spec.cause()) >= 0
                && !spec.cause().contains("#beast"));
        }
    }

    record Board(BlockPos pos, NoticeBoardBlockEntity be, Kind kind,
                 @Nullable Identifier counter, List<SlotDef> slots, Holding holding) {
        String key() { return boardKey(holding, pos); }
    }

    /** A slip as the client draws it. */
    public record SlipView(int slot, int seal, Component employer, Component title,
                           Component detail, int state, Component note, int price,
                           boolean wanted) {
        static final StreamCodec<RegistryFriendlyByteBuf, SlipView> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SlipView::slot,
                ByteBufCodecs.INT, SlipView::seal,
                ComponentSerialization.STREAM_CODEC, SlipView::employer,
                ComponentSerialization.STREAM_CODEC, SlipView::title,
                ComponentSerialization.STREAM_CODEC, SlipView::detail,
                ByteBufCodecs.VAR_INT, SlipView::state,
                ComponentSerialization.STREAM_CODEC, SlipView::note,
                ByteBufCodecs.VAR_INT, SlipView::price,
                ByteBufCodecs.BOOL, SlipView::wanted,
                SlipView::new);

        /**
         * floorMod keeps a bad ordinal from the wire inside the enum rather than throwing.
         */
        public State stateEnum() { return State.values()[Math.floorMod(state, State.values().length)]; }
    }

    /** A slip's state; sent to the client by ordinal. */
    public enum State { OPEN, TAKEN, YOURS, LOCKED, EMPTY, HIDDEN, COMMISSION, COMMISSION_SHUT }

    /** What a board is, read from its block entity; unknown names are
     *  {@code MARKET}. */
    public enum Kind {
        MARKET,
        YAMEN,
        INN,
        COUNTER,
        SLUM;

        public static Kind of(String name) {
            for (Kind k : values()) if (k.name().equalsIgnoreCase(name)) return k;
            // Any unknown or empty kind name falls back to a market board.
            return MARKET;
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    public record View(BlockPos pos, Component title, Component place,
                       List<SlipView> slips, int purse)
            implements CustomPacketPayload {
        public static final Type<View> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "notice_board"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC =
            StreamCodec.composite(
                BlockPos.STREAM_CODEC, View::pos,
                ComponentSerialization.STREAM_CODEC, View::title,
                ComponentSerialization.STREAM_CODEC, View::place,
                SlipView.STREAM_CODEC.apply(ByteBufCodecs.list(16)), View::slips,
                ByteBufCodecs.VAR_INT, View::purse,
                View::new);

        @Override public Type<View> type() { return TYPE; }
    }

    public record Take(BlockPos pos, int slot) implements CustomPacketPayload {
        public static final Type<Take> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "notice_board_take"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Take> STREAM_CODEC =
            StreamCodec.composite(
                BlockPos.STREAM_CODEC, Take::pos,
                ByteBufCodecs.VAR_INT, Take::slot,
                Take::new);

        @Override public Type<Take> type() { return TYPE; }
    }
}
