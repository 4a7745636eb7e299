/*
 * Builds the title-book payload from live server data, sends it to a player, and carries out the
 * book's challenge and accept requests. register binds both payloads on network version "1":
 * TitleBookView goes to the client and TitleBookAction comes back to handle. open calls view,
 * which reads the hierarchy registry, the seat roll, the player's own hierarchy and any pending
 * title challenge, then sends the result if the client has the channel. capture resets and seeds
 * the Divine Cult roll before calling open.
 */
package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.challenge.ChallengeBook;
import com.syrobex.murimcraft.challenge.ChallengeClock;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.village.DivineCult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The title roll as a book ({@link TitleBookView}). Server-only — builds the view from live data. */
public final class TitleBook {
    private TitleBook() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            e.registrar("1")
                .playToClient(TitleBookView.TYPE, TitleBookView.STREAM_CODEC)
                .playToServer(TitleBookAction.TYPE, TitleBookAction.STREAM_CODEC,
                    (payload, ctx) -> {
                        // A request whose sender is not a ServerPlayer is dropped without a reply.
                        if (ctx.player() instanceof ServerPlayer sp) handle(sp, payload);
                    });
        });
    }

    /** Sends the view to the player — false when the connection has no channel for it. */
    public static boolean open(ServerPlayer player) {
        TitleBookView view = view(player);
        // A null connection, or a client that never registered this payload, gives false and
        // nothing is sent; capture logs that case.
        if (player.connection == null || !player.connection.hasChannel(view)) return false;
        Broadcast.send(player, view);
        return true;
    }

    /** Every hierarchy with titles or seated ranks, with their holders listed. */
    public static TitleBookView view(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        UUID me = player.getUUID();
        Optional<Identifier> mine = MurimAttachments.get(player).sect();

        // Hierarchies with no titles and no seated rank would give an empty page, so they are
        // dropped. The result is copied into an ArrayList because toList is unmodifiable and the
        // sort below works in place.
        List<Hierarchy> books = new ArrayList<>(
            server.registryAccess().lookupOrThrow(MurimRegistries.HIERARCHY).stream()
                .filter(h -> !h.titles().isEmpty() || h.ranks().stream().anyMatch(Hierarchy.Rank::seated))
                .toList());
        // The player's own sect first, then by id
        books.sort(Comparator.comparing((Hierarchy h) -> !mine.map(h.sect()::equals).orElse(false))
            .thenComparing(h -> h.sect().toString()));

        List<TitleBookView.Page> pages = new ArrayList<>();
        for (Hierarchy h : books) {
            List<TitleBookView.Seat> seats = new ArrayList<>();
            if (!h.titles().isEmpty()) {
                // One Seat per title index k, with holders from TitleSeats.seats for that index;
                // the examiner is the first holder listed in the title's definition, or "" when it
                // lists none.
                for (int k = 0; k < h.titles().size(); k++) {
                    Hierarchy.Rank t = h.titles().get(k);
                    List<TitleBookView.Holder> hs = TitleSeats.seats(server, h, k).stream()
                        .map(s -> holder(server, s, me)).toList();
                    seats.add(new TitleBookView.Seat(t.id(), t.seats(), t.merit(), realmKey(server, t.realm()),
                        hs, t.holders().isEmpty() ? "" : t.holders().getFirst().name()));
                }
            } else {
                // No titles: each seated rank with its listed holders plus unnamed NPC seats
                SeatRoll roll = SeatRoll.get(server);
                for (Hierarchy.Rank r : h.ranks()) {
                    if (!r.seated()) continue;
                    // Wrapped in an ArrayList because NPC entries are appended below.
                    List<TitleBookView.Holder> hs = new ArrayList<>(roll.holders(h.sect(), r.id()).stream()
                        .map(s -> holder(server, s, me)).toList());
                    // Adds one nameless MASTER entry per NPC-held seat; for example npcHeld 2 adds
                    // two entries with the rank's realm key. Zero adds none.
                    for (int n = roll.npcHeld(h.sect(), r); n > 0; n--)
                        hs.add(new TitleBookView.Holder("", realmKey(server, r.realm()), TitleBookView.MASTER));
                    seats.add(new TitleBookView.Seat(r.id(), r.seats(), r.merit(), realmKey(server, r.realm()),
                        hs, ""));
                }
            }
            // The flag records whether the seats came from titles or from seated ranks.
            pages.add(new TitleBookView.Page(h.sect(), !h.titles().isEmpty(), seats));
        }

        // Where the player stands: the title they could challenge for and its holder,
        // or why they can't challenge
        String next = "", foe = "", refusal = "";
        boolean foePlayer = false;
        List<String> args = List.of();
        // Without a titled hierarchy, next, foe and refusal stay "" and args stays empty.
        Optional<Hierarchy> own = CultMerit.hierarchy(player).filter(h -> !h.titles().isEmpty());
        if (own.isPresent()) {
            Hierarchy h = own.get();
            TitleSeats.Challenge c = TitleSeats.check(player, h, null);
            String unready = Arena.unready(player);
            // A refusal from TitleSeats wins over arena readiness, except when the only block is
            // unreadiness, which then becomes the refusal. ALREADY_HELD at index 0 or below
            // becomes "peak". Any other refusal is sent as its lowercase enum name, for example
            // ALREADY_HELD at index 2 as "already_held".
            if (c.refusal() == TitleSeats.Refusal.NONE && unready == null) {
                next = h.titles().get(c.title()).id();
                foe = c.foe().map(SeatRoll.Holder::name).orElse("");
                foePlayer = c.foe().map(x -> !x.npc()).orElse(false);
            } else if (unready != null && c.refusal() == TitleSeats.Refusal.NONE) {
                refusal = unready;
            } else if (c.refusal() == TitleSeats.Refusal.ALREADY_HELD && c.title() <= 0) {
                refusal = "peak";
            } else {
                refusal = c.refusal().name().toLowerCase(Locale.ROOT);
                // A negative index names no title, so args stay empty. Otherwise args are the
                // title, the title one index below it ("" when it is the last), its merit and its
                // realm key. With 3 titles and index 2, the second entry is "".
                if (c.title() >= 0) {
                    Hierarchy.Rank t = h.titles().get(c.title());
                    args = List.of(t.id(),
                        c.title() + 1 < h.titles().size() ? h.titles().get(c.title() + 1).id() : "",
                        Integer.toString(t.merit()), realmKey(server, t.realm()));
                }
            }
        }

        // A pending title challenge against the player, if any
        ChallengeBook.Pending in = TitleChallenges.incoming(server, me);
        // Minutes left is the clamped remaining time, floor-divided by 60000: 150000 ms left gives
        // "2". orElseThrow holds because TitleChallenges.incoming only returns entries with a
        // stake.
        List<String> incoming = in == null ? List.of()
            : List.of(in.challengerName(), in.stake().orElseThrow().title(),
                Long.toString(Math.max(0, in.deadline() - System.currentTimeMillis()) / 60_000));
        return new TitleBookView(List.copyOf(pages), next, foe, foePlayer, refusal, args, incoming);
    }

    /**
     * Test setup: puts the player in the Divine Cult at realm 6 with 4500 merit, seats them as elder,
     * fills the other elder seat and the grand elder seat with named holders, then opens the book.
     */
    public static void capture(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        MurimAttachments.update(player, c -> c.withRealm(6).withSect(Optional.of(DivineCult.SECT)));
        CultMerit.set(player, 4_500);
        Hierarchy h = SectRanks.of(server, DivineCult.SECT).orElseThrow();

        // Start from an empty roll and let it fill its seats
        SeatRoll roll = SeatRoll.get(server);
        // The sect's roll is emptied so that TitleSeats.roll refills it from scratch.
        roll.clear(h.sect());
        roll.cooldown(player.getUUID(), 0L);
        TitleSeats.roll(server, h);

        int elder = h.titleIndex("elder");
        int grand = h.titleIndex("grand_elder");
        // The player displaces the NPC holder with this derived id from the elder title.
        TitleSeats.take(roll, h, elder, TitleSeats.snapshot(player), TitleSeats.npcId(h.sect(), "Do Gwi-saeng"));
        // Name-based UUIDs from fixed strings give the same ids on every run.
        UUID rival = UUID.nameUUIDFromBytes(
            "murimcraft:capture/jin_seo_ha".getBytes(StandardCharsets.UTF_8));
        roll.seat(h.sect(), "elder", new SeatRoll.Holder(
            UUID.nameUUIDFromBytes("murimcraft:capture/ha_yun".getBytes(StandardCharsets.UTF_8)),
            "Ha Yun", 5, 1700, HierarchyData.now(server)));
        // The grand elder takes over the seat from its current holder
        TitleSeats.take(roll, h, grand,
            new SeatRoll.Holder(rival, "Jin Seo-ha", 6, 4800, HierarchyData.now(server)),
            roll.holders(h.sect(), "grand_elder").getFirst().id());

        if (!open(player))
            Murimcraft.LOGGER.warn("Title book capture had no channel for {}", player.getScoreboardName());
    }

    private static TitleBookView.Holder holder(MinecraftServer server, SeatRoll.Holder s, UUID me) {
        // An NPC flag outranks an id match; a non-NPC holder whose id is the viewer's becomes YOU.
        int kind = s.npc() ? TitleBookView.NPC
            : s.id().equals(me) ? TitleBookView.YOU : TitleBookView.PLAYER;
        return new TitleBookView.Holder(s.name(), realmKey(server, s.realm()), kind);
    }

    /** Translation key of the realm's name, or "" when it isn't translatable. */
    private static String realmKey(MinecraftServer server, int realm) {
        net.minecraft.network.chat.Component c = SectSeats.realmName(server, realm);
        // A realm name that is not translatable, such as a literal, sends an empty key.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    private static void handle(ServerPlayer player, TitleBookAction action) {
        switch (action.action()) {
            // An empty arg is passed as null, so no target is named.
            case "challenge" -> Arena.challenge(player, action.arg().isEmpty() ? null : action.arg());
            case "accept" -> {
                ChallengeClock.Result r = ChallengeClock.accept(player, action.arg().isEmpty() ? null : action.arg(),
                    System.currentTimeMillis());
                // Any result other than OK is reported in red under "refuse." plus its lowercase
                // name, for example GONE as "refuse.gone", with the arg as the message parameter.
                if (r != ChallengeClock.Result.OK)
                    player.sendSystemMessage(ChallengeClock.msg("refuse." + r.name().toLowerCase(Locale.ROOT),
                        action.arg()).withStyle(ChatFormatting.RED));
            }
            // Unknown action strings are ignored.
            default -> {}
        }
    }
}
