package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.realm.PeaceOffers;
import com.syrobex.murimcraft.realm.RealmTableMarch;
import com.syrobex.murimcraft.realm.RealmViewService;
import com.syrobex.murimcraft.village.seat.TerritorySync;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The war table: the block through which a player reads the war map and
 * sends declare / peace / offer / command orders. Access is checked on
 * opening and again on every order; the server decides, the client only asks.
 */
public final class WarTable {
    /** Shown when the player is not seated at a table. */
    public static final String AWAY = "murimcraft.war.table.away";
    public static final String DENIED = "murimcraft.war.table.denied";
    public static final String REFUSED = "murimcraft.war.table.refused";
    public static final String UNKNOWN = "murimcraft.war.table.unknown";
    public static final String PICK = "murimcraft.war.table.pick";
    public static final String PICK_ENEMY = "murimcraft.war.table.pick_enemy";
    public static final String NO_SIDE = "murimcraft.war.table.no_side";
    public static final String NO_OFFER = "murimcraft.war.table.no_offer";
    public static final String NO_WAR = "murimcraft.war.table.no_war";
    public static final String RANK = "murimcraft.war.table.rank";
    public static final String NOT_MEMBER = "murimcraft.war.table.not_member";
    public static final String OK = "murimcraft.war.table.ok.";

    private WarTable() {
    }

    public static void register(IEventBus modBus) {
        // Protocol version "2" for the war table payloads.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("2")
                .playToClient(WarTableView.TYPE, WarTableView.STREAM_CODEC)
                .playToClient(WarTableQuiet.TYPE, WarTableQuiet.STREAM_CODEC)
                .playToClient(WarMapSync.TYPE, WarMapSync.STREAM_CODEC)
                .playToClient(WarTableClose.TYPE, WarTableClose.STREAM_CODEC)
                .playToClient(WarTableNotice.TYPE, WarTableNotice.STREAM_CODEC)
                .playToClient(WarRouteOptions.TYPE, WarRouteOptions.STREAM_CODEC)
                .playToServer(WarTableOrder.TYPE, WarTableOrder.STREAM_CODEC,
                        (WarTableOrder order, IPayloadContext ctx) -> {
                            // Orders from a context without a server player are dropped.
                            if (ctx.player() instanceof ServerPlayer sp) order(sp, order);
                        })
                .playToServer(TableGroupOrder.TYPE, TableGroupOrder.STREAM_CODEC,
                        (TableGroupOrder order, IPayloadContext ctx) -> {
                            if (ctx.player() instanceof ServerPlayer sp) {
                                TableRts.keepGroup(sp, order.group(), order.units());
                            }
                        }));
        com.syrobex.murimcraft.war.WarTableSession.register();
        FieldOrders.register(modBus);
        RealmViewService.register(modBus);
        TerritorySync.register(modBus);
        Commanders.register(modBus);
    }

    /** Result of opening the table. */
    public enum Result {
        DENIED,
        AWAY,
        OPENED
    }

    /** Opens the panel — only if this player may use the table. */
    public static Result open(ServerPlayer player, BlockPos part) {
        if (!WarTableAccess.mayUse(player)) {
            player.sendSystemMessage(Component.translatable(DENIED));
            return Result.DENIED;
        }
        // Seat the player at this table; without a seat the panel does not open.
        if (!com.syrobex.murimcraft.war.WarTableSession.bind(player, part)) {
            player.sendSystemMessage(Component.translatable(AWAY));
            return Result.AWAY;
        }
        // Whether the panel may declare is judged at the smallest war size only.
        Broadcast.send(player, snapshot(player, WarTableAccess.mayOrder(player, WarSize.SMALL), ""));
        // Keep the campaign map updates flowing while the panel is open.
        WarCampaign.watch(player.level().getServer(), player);
        return Result.OPENED;
    }

    /**
     * Opens the panel for a capture, without checking access or a seat.
     */
    public static void openForCapture(ServerPlayer player) {
        Broadcast.send(player, snapshot(player, WarTableAccess.mayOrder(player, WarSize.SMALL), ""));
        WarCampaign.watch(player.level().getServer(), player);
    }

    /** Applies one order: seat and access first, then the verb. */
    public static boolean order(ServerPlayer player, WarTableOrder order) {
        // Close and watch are handled before the seat and access checks: close must always be able
        // to stop the map feed, and watch makes its own access and block check.
        if ("close".equals(order.action())) {
            WarCampaign.unwatch(player.level().getServer(), player);
            return true;
        }
        if ("watch".equals(order.action())) {
            return watchTable(player, order.x(), order.z());
        }
        // Every other order requires the player to still be seated at the table.
        if (!com.syrobex.murimcraft.war.WarTableSession.at(player)) {
            refuse(player, Component.translatable(AWAY));
            Broadcast.send(player, WarTableClose.INSTANCE);
            return false;
        }
        // Access is checked on every order, not just at open.
        if (!WarTableAccess.mayUse(player)) {
            refuse(player, Component.translatable(DENIED));
            Broadcast.send(player, WarTableClose.INSTANCE);
            return false;
        }
        if ("routes".equals(order.action())) {
            return routes(player, order);
        }
        if ("realmroute".equals(order.action())) {
            // A preview only: nothing marches.
            RealmTableMarch.preview(player, order.warId(), order.x(), order.z());
            // A preview reports false even though nothing was refused, so callers never treat it
            // as an applied order.
            return false;
        }
        var reply = apply(player, order);
        tell(player, !reply.ok(), reply.text());
        if (reply.ok()) {
            Component where = placeLine(player.level().getServer(), order, player);
            if (where != null) player.sendSystemMessage(where);
        }
        // The refreshed snapshot is sent as a quiet view and only while access still holds, since
        // the order just applied may itself have changed the player's standing.
        if (WarTableAccess.mayUse(player)) Broadcast.send(player,
                new WarTableQuiet(snapshot(player, WarTableAccess.mayOrder(player, WarSize.SMALL), "")));
        return reply.ok();
    }

    /**
     * Routes are a read: the approaches for the acting side are offered,
     * nothing is stored. Without a side or a valid cell the answer is empty.
     */
    private static boolean routes(ServerPlayer player, WarTableOrder order) {
        MinecraftServer server = player.level().getServer();
        var st = com.syrobex.murimcraft.war.WarLedger.get(server).state();
        Identifier sect = side(player, server, st, order, false);
        if (sect == null || !onMap(order)) {
            Broadcast.send(player, new WarRouteOptions(
                    order.x(), order.z(), 0, java.util.List.of()));
            return false;
        }
        WarCampaign.offerRoutes(server, player, sect, order.size(),
                "", order.x(), order.z());
        return true;
    }

    /**
     * Watches the map from a table the player stands next to. The named
     * position must be within reach and must really hold a table block.
     */
    private static boolean watchTable(ServerPlayer player, int x, int z) {
        if (!WarTableAccess.mayUse(player)) return false;
        // The claimed position must lie within 20 blocks of the player on both x and z; the check
        // is per axis, so the reach is a square, not a circle.
        if (Math.abs(player.getX() - x) > 20.0 || Math.abs(player.getZ() - z) > 20.0) return false;
        // Scan a short column around the player's height rather than trust a claimed y.
        boolean table = false;
        // Thirteen heights are tried, from six below to six above the player's block y; the loop
        // stops at the first table block found.
        for (int dy = -6; dy <= 6 && !table; dy++) {
            table = player.level().getBlockState(
                    new BlockPos(x, player.getBlockY() + dy, z))
                    .is(WarBlocks.TABLE.get());
        }
        if (!table) return false;
        Broadcast.send(player, new WarTableQuiet(snapshot(
                player, WarTableAccess.mayOrder(player, WarSize.SMALL), "")));
        WarCampaign.watch(player.level().getServer(), player);
        return true;
    }

    /** Tell the table why nothing happened — never silently. */
    public static void refuse(ServerPlayer player, Component reason) {
        tell(player, true, reason);
    }

    /**
     * Sends the text to the chat and as a notice to the panel, flagged
     * as rejected or not.
     */
    private static void tell(ServerPlayer player, boolean loud, Component text) {
        player.sendSystemMessage(text);
        Broadcast.send(player, new WarTableNotice(loud, text));
    }

    private static Reply apply(ServerPlayer player, WarTableOrder order) {
        MinecraftServer server = player.level().getServer();
        WarState st = com.syrobex.murimcraft.war.WarLedger.get(server).state();
        return switch (order.action()) {
            case "declare" -> declare(player, server, order);
            case "peace" -> peace(player, server, st, order);
            case "offer" -> offer(player, server, st, order);
            case "accept" -> accept(player, server, st, order);
            case "front" -> front(player, server, st, order);
            case "order" -> maneuver(player, server, st, order);
            case "spy" -> spy(player, server, order);
            case "claim", "release" -> govern(player, server, order);
            case "quest" -> postQuest(player, server, order);
            case "decree" -> decree(player);
            case "realmspy" -> realmSpy(player, order);
            case "realmmarch" -> {
                var r = com.syrobex.murimcraft.realm.RealmTableMarch.march(
                        player, order.warId(), order.x(), order.z());
                yield new Reply(r.ok(), r.text());
            }
            case "outpost" -> foundOutpost(player, order);
            case "taels" -> {
                // Only "deposit" deposits; anything else withdraws.
                String rite = "deposit".equals(order.size()) ? "deposit" : "withdraw";
                var r = rite.equals("deposit")
                        ? com.syrobex.murimcraft.economy.TaelPurse.deposit(player)
                        : com.syrobex.murimcraft.economy.TaelPurse.withdraw(player);
                yield new Reply(r.ok(), com.syrobex.murimcraft.economy.TaelPurse.message(player, rite, r));
            }
            case "realmgarrison" -> {
                // Only one to six plain digits are read, so the amount is at most 999999 and
                // cannot overflow an int; signs, blanks and longer text all become 0.
                int amount = order.size().matches("\\d{1,6}") ? Integer.parseInt(order.size()) : 0;
                var r = com.syrobex.murimcraft.realm.RealmTableMarch.garrison(player, order.warId(), amount);
                yield new Reply(r.ok(), r.text());
            }
            case "rts" -> {
                var r = TableRts.order(player, order);
                yield new Reply(r.ok(), r.text());
            }
            // The unknown action name is passed as an argument so the refusal can show what was
            // sent.
            default -> Reply.no("murimcraft.war.table.unknown", order.action());
        };
    }

    /** Whether the order's cell lies inside the war map. */
    private static boolean onMap(WarTableOrder order) {
        return WarSurface.inWorld(order.x(), order.z());
    }

    /**
     * The sect an order acts for: an admin may name the attacker,
     * everyone else acts for their own sect.
     */
    private static Identifier actor(ServerPlayer player, WarTableOrder order) {
        if (WarTableAccess.admin(player)
                && id(order.attacker()) != null) return id(order.attacker());
        return MurimAttachments.get(player).sect().orElse(null);
    }

    /**
     * The side an order acts for. An admin naming the attacker, or a
     * player without a sect, acts as {@link #actor}. Otherwise the realm
     * side is looked up; outside a declaration the realm acts only when
     * it has a war to fight, else the sect does.
     */
    private static Identifier side(ServerPlayer player, MinecraftServer server,
                                   WarState st, WarTableOrder order, boolean declaring) {
        Identifier sect = actor(player, order);
        // An admin who names an attacker, or a player with no sect, skips the realm lookup
        // entirely; the result is the same identifier actor returned, which may be null.
        boolean hand = sect == null
                || (WarTableAccess.admin(player) && id(order.attacker()) != null);
        if (hand) return sect;
        // Only orders that name a cell pass it on to the realm lookup.
        boolean onCell = ("declare".equals(order.action())
                || "front".equals(order.action())
                || "order".equals(order.action())) && onMap(order);
        Identifier realm = WarSides.actor(server, player, id(order.defender()), onCell,
                order.x(), order.z());
        // A declaration always takes the realm the lookup returns, even null, so a declaring
        // member of a realm never falls back to the sect here. Outside a declaration a realm
        // different from the sect is used only when it has an active war, against the named
        // defender or anyone; otherwise the player's own sect acts.
        if (realm == null || realm.equals(sect) || declaring) return realm;
        var held = warOf(st, realm, id(order.defender()));
        return held.isEmpty() ? sect : realm;
    }

    private static java.util.Optional<WarState.War> warOf(
            WarState st, Identifier sect, Identifier defender) {
        if (sect == null) return java.util.Optional.empty();
        // Prefer the active war between the two named sides, from either side.
        if (defender != null) {
            // The pair lookup runs first so that, with a defender named, the war against that
            // defender wins over any earlier active war in the list. Without a match it falls
            // through to the first active war the sect fights on either side.
            var pair = st.activeBetween(sect, defender);
            if (pair.isPresent()) return pair;
        }
        // The scan returns the first active war in the iteration order of wars(), so a sect
        // fighting several wars with no defender named always gets the same earliest one.
        for (var war : st.wars()) {
            if (war.end() == com.syrobex.murimcraft.war.WarEnd.ACTIVE
                    && (war.attacker().equals(sect) || war.defender().equals(sect))) {
                return java.util.Optional.of(war);
            }
        }
        return java.util.Optional.empty();
    }

    private static Reply declare(ServerPlayer player, MinecraftServer server, WarTableOrder order) {
        WarSize size = enumOf(WarSize.class, order.size());
        CasusBelli casus = enumOf(CasusBelli.class, order.casus());
        // Both words must match an enum constant's lower-cased name exactly; enumOf does no case
        // folding of the input, so "Small" is refused.
        if (size == null || casus == null) {
            return Reply.no("murimcraft.war.table.refused", "size is small, medium or large");
        }
        // The rank check uses the requested war size before any side is resolved, so a too-low
        // rank is reported even when the player has no side.
        if (!WarTableAccess.mayOrder(player, size)) {
            return Reply.no("murimcraft.war.table.rank");
        }
        Identifier attacker = side(player, server,
                com.syrobex.murimcraft.war.WarLedger.get(server).state(), order, true);
        if (attacker == null) return Reply.no("murimcraft.war.table.no_side");
        Identifier defender = id(order.defender());
        if (defender == null) return Reply.no("murimcraft.war.table.pick_enemy");
        // Membership is checked against the resolved attacker, which may be a realm rather than
        // the player's sect.
        if (!WarTableAccess.admin(player) && !WarAuthority.memberOf(player, attacker)) {
            return Reply.no("murimcraft.war.table.not_member");
        }
        WarMath.Outcome outcome = WarHooks.declare(
                server, attacker, defender, size, casus,
                WarAuthority.rankId(player), WarTableAccess.admin(player));
        return Reply.of(outcome, Component.translatable("murimcraft.war.table.ok.declare", sectName(defender)));
    }

    private static Reply peace(ServerPlayer player, MinecraftServer server, WarState st, WarTableOrder order) {
        // With a war id, that war is used as given, whether or not it is still active; without
        // one, only an active war of the acting side is found.
        Optional<WarState.War> war = order.warId().isBlank()
                // Without a war id, the acting side's active war is used.
                ? warOf(st, side(player, server, st, order, false), null)
                : st.war(order.warId());
        // A blank id with no war gives NO_WAR; a named id that does not exist is refused with the
        // id echoed.
        if (war.isEmpty()) return order.warId().isBlank()
                ? Reply.no("murimcraft.war.table.no_war")
                : Reply.no("murimcraft.war.table.refused", "no such war " + order.warId());
        if (!WarTableAccess.mayOrder(player, war.get().size())) {
            return Reply.no("murimcraft.war.table.rank");
        }
        if (!WarTableAccess.admin(player) && !side(player, war.get())) {
            return Reply.no("murimcraft.war.table.not_member");
        }
        WarState.Term term = term(order);
        if (term == null) {
            return Reply.no("murimcraft.war.table.refused",
                    "peace term is white, reparations, humiliation, destroy or site");
        }
        WarMath.Outcome outcome = WarHooks.peace(server, war.get().id(), term, order.mutual());
        return Reply.of(outcome, Component.translatable("murimcraft.war.table.ok.peace", outcome.message()));
    }

    /**
     * The side id the player speaks for in this war: the defender when
     * the player belongs only to the defender, else the attacker.
     */
    private static String mySide(ServerPlayer player, WarState.War war) {
        // A player in both sides speaks for the attacker; so does a player in neither, which
        // admins may be.
        return WarAuthority.memberOf(player, war.defender())
                && !WarAuthority.memberOf(player, war.attacker())
                ? war.defender().toString() : war.attacker().toString();
    }

    /**
     * Posts a standing peace offer on the realm ledger. Only white or
     * site peace may be offered, optionally with extra terms.
     */
    private static Reply offer(ServerPlayer player, MinecraftServer server,
                               WarState st, WarTableOrder order) {
        Optional<WarState.War> war = order.warId().isBlank()
                ? warOf(st, side(player, server, st, order, false), null)
                : st.war(order.warId());
        if (war.isEmpty()) return Reply.no("murimcraft.war.table.no_war");
        if (war.get().end() != WarEnd.ACTIVE) {
            return Reply.no("murimcraft.war.table.refused",
                    war.get().id() + " has already ended");
        }
        if (!WarTableAccess.mayOrder(player, war.get().size())) {
            return Reply.no("murimcraft.war.table.rank");
        }
        if (!WarTableAccess.admin(player) && !side(player, war.get())) {
            return Reply.no("murimcraft.war.table.not_member");
        }
        // The term text carries the peace word plus optional extras (taels, holdings).
        String word = PeaceOffers.Extras.termOf(order.term());
        PeaceOffers.Extras package_ = PeaceOffers.Extras.parse(order.term());
        if (package_ == null) {
            return Reply.no("murimcraft.war.table.refused",
                    "offer terms are taels=<n> and holdings=<key;key>");
        }
        // A blank peace word means a white peace.
        WarState.Term term = word.isBlank()
                ? WarState.Term.WHITE : term(order.withTerm(word));
        // Only white and site kinds may be offered; the condition reads as null, or neither WHITE
        // nor SITE.
        if (term == null || term.kind() != TermKind.WHITE
                && term.kind() != TermKind.SITE) {
            return Reply.no("murimcraft.war.table.refused",
                    "an offer is a white or a site peace");
        }
        var refusal = com.syrobex.murimcraft.realm.PeaceOffers.refusal(
                com.syrobex.murimcraft.realm.RealmLedger.get(server),
                war.get(), mySide(player, war.get()), package_);
        if (!refusal.isEmpty()) {
            return Reply.no("murimcraft.war.table.refused", refusal);
        }
        // Offer times are kept in minutes; the same clock is used when reading offers back in
        // accept and offersFor.
        long now = com.syrobex.murimcraft.realm.PeaceOffers.minute(server);
        // The defender's realm rules decide how long the offer stands.
        var keeper = com.syrobex.murimcraft.realm.ai.RealmAi.rules(
                com.syrobex.murimcraft.realm.RealmLedger.get(server),
                war.get().defender().toString());
        var ledger = com.syrobex.murimcraft.realm.RealmLedger.get(server);
        com.syrobex.murimcraft.realm.PeaceOffers.propose(
                ledger.peaceOffers(), war.get().id(), mySide(player, war.get()),
                term, package_, now, keeper.peace().offerMinutes());
        // The ledger is marked dirty so the new offer is saved.
        ledger.setDirty();
        return new Reply(true, Component.translatable(
                "murimcraft.war.table.ok.offer", war.get().id()));
    }

    /**
     * Claims or releases the holding at the picked cell in the player's
     * realm's name. Both refuse when no holding lies there.
     */
    private static Reply govern(ServerPlayer player, MinecraftServer server, WarTableOrder order) {
        var ledger = com.syrobex.murimcraft.realm.Realm.found(server);
        boolean claim = order.action().equals("claim");
        var holding = com.syrobex.murimcraft.realm.RealmGovernance
                .atCell(ledger, order.x(), order.z());
        if (holding.isEmpty()) return Reply.no("murimcraft.realm.claim.no_holding");
        long day = com.syrobex.murimcraft.realm.Realm.today(server);
        var result = com.syrobex.murimcraft.realm.RealmGovernance
                .govern(player, holding.get(), claim, ledger, day);
        var text = com.syrobex.murimcraft.realm.RealmGovernance
                .message(claim ? "claim" : "release", result, holding.get());
        return new Reply(result == com.syrobex.murimcraft.realm.RealmGovernance.Result.OK, text);
    }

    /**
     * Posts a quest at the picked cell; the quoted cost follows the
     * faction of the holding there, or zero without one.
     */
    private static Reply postQuest(ServerPlayer player, MinecraftServer server, WarTableOrder order) {
        var ledger = com.syrobex.murimcraft.realm.Realm.found(server);
        var covering = com.syrobex.murimcraft.realm.RealmGovernance
                .atCell(ledger, order.x(), order.z()).orElse(null);
        var result = com.syrobex.murimcraft.realm.quest.QuestPostings
                .atCell(player, order.x(), order.z(), order.term());
        // The multiplier is zero when no holding covers the cell.
        int multiplier = covering == null ? 0 : com.syrobex.murimcraft.realm
                .quest.QuestRules.of(covering.faction()).posting().cost();
        var text = com.syrobex.murimcraft.realm.quest.QuestPostings
                .message(result, covering, multiplier);
        return new Reply(result == com.syrobex.murimcraft.realm.quest.QuestPostings.Post.OK, text);
    }

    /** Realm espionage ordered from the table at the picked cell. */
    private static Reply realmSpy(ServerPlayer player, WarTableOrder order) {
        var op = com.syrobex.murimcraft.realm.SpyCommand.fromTable(
                player, order.term(), order.x(), order.z());
        return new Reply(op.ok(), op.text());
    }

    /** Founds an outpost at the centre of the picked cell. */
    private static Reply foundOutpost(ServerPlayer player, WarTableOrder order) {
        var founded = com.syrobex.murimcraft.realm.RealmOutposts.byPlayer(
                player, PlaceText.centre(order.x()),
                PlaceText.centre(order.z()));
        String realm = com.syrobex.murimcraft.realm.RealmGovernance
                .realmOf(player).orElse("");
        return new Reply(founded.result() == com.syrobex.murimcraft.realm.RealmOutposts.Result.OK,
                com.syrobex.murimcraft.realm.RealmOutposts.message(founded, realm));
    }

    /**
     * Runs the decree command from the table. Counts as success when the
     * realm had a decree before or has one afterwards.
     */
    private static Reply decree(ServerPlayer player) {
        var ledger = com.syrobex.murimcraft.realm.Realm.found(player.level().getServer());
        String realm = com.syrobex.murimcraft.realm.RealmGovernance
                .realmOf(player).orElse("");
        // Success counts when a decree existed before or exists after, so re-running on a realm
        // that already has one still reports ok.
        boolean hadStake = ledger.decree(realm).isPresent();
        var text = com.syrobex.murimcraft.realm.decree.DecreeCommand
                .fromTable(player);
        return new Reply(hadStake || ledger.decree(realm).isPresent(), text);
    }

    /** Take the standing offer this side was quoted, from this table. */
    private static Reply accept(ServerPlayer player, MinecraftServer server,
                                WarState st, WarTableOrder order) {
        var ledger = com.syrobex.murimcraft.realm.RealmLedger.get(server);
        long now = com.syrobex.murimcraft.realm.PeaceOffers.minute(server);
        // The first active war (the named one, if given) the player stands in
        // that has an offer addressed to the player's side.
        WarState.War offered = null;
        com.syrobex.murimcraft.realm.PeaceOffers.Offer offer = null;
        // Wars that are not active, not the named one when an id is given, or that the player is
        // in neither side of (non-admins only) are skipped; the first war with a live offer to the
        // player's side wins.
        for (var war : st.wars()) {
            if (war.end() != WarEnd.ACTIVE) continue;
            if (!order.warId().isBlank() && !war.id().equals(order.warId())) continue;
            if (!WarTableAccess.admin(player) && !side(player, war)) continue;
            var at = com.syrobex.murimcraft.realm.PeaceOffers.to(
                    ledger.peaceOffers(), war.id(),
                    mySide(player, war), now);
            if (at.isPresent()) { offered = war; offer = at.get(); break; }
        }
        if (offered == null) return Reply.no("murimcraft.war.table.no_offer");
        // Rank is checked against the size of the war whose offer was found, only after the
        // search.
        if (!WarTableAccess.mayOrder(player, offered.size())) {
            return Reply.no("murimcraft.war.table.rank");
        }

        WarMath.Outcome outcome = com.syrobex.murimcraft.realm
                .PeaceOffers.accept(server, offer);
        return Reply.of(outcome,
                Component.translatable("murimcraft.war.table.ok.peace", outcome.message()));
    }

    /** Sets the front toward the picked cell. */
    private static Reply front(ServerPlayer player, MinecraftServer server, WarState st, WarTableOrder order) {
        if (!onMap(order)) {
            return Reply.no("murimcraft.war.table.pick");
        }
        Identifier sect = side(player, server, st, order, false);
        if (sect == null) return Reply.no("murimcraft.war.table.no_side");
        Optional<WarState.War> war = warOf(st, sect, id(order.defender()));
        if (war.isEmpty()) return Reply.no("murimcraft.war.table.no_war");
        if (!WarTableAccess.mayOrder(player, war.get().size())) {
            return Reply.no("murimcraft.war.table.rank");
        }
        if (!WarTableAccess.admin(player) && !WarAuthority.memberOf(player, sect)) {
            return Reply.no("murimcraft.war.table.not_member");
        }
        // The enemy is whichever side of the war is not the acting sect; if the sect is neither
        // side the attacker is used.
        Identifier enemy = war.get().attacker().equals(sect)
                ? war.get().defender() : war.get().attacker();
        WarMath.Outcome outcome = WarHooks.setFront(server, sect, enemy,
                order.x(), order.z());
        return Reply.of(outcome, Component.translatable("murimcraft.war.table.ok.front",
                order.x(), order.z()));
    }

    /** Post a spy at the picked cell (authority-gated). */
    private static Reply spy(ServerPlayer player, MinecraftServer server, WarTableOrder order) {
        if (!WarTableAccess.mayOrder(player, WarSize.SMALL)) {
            return Reply.no("murimcraft.war.table.rank");
        }
        if (!onMap(order)) return Reply.no("murimcraft.war.table.pick");
        var outcome = WarCampaign.postSpy(server, player, order.x(), order.z());
        return Reply.of(outcome, Component.translatable("murimcraft.war.table.ok.spy",
                order.x(), order.z()));
    }

    /**
     * A campaign command from the table. The order kind arrives in the
     * casus field; "general" releases the side's standing orders instead.
     */
    private static Reply maneuver(ServerPlayer player, MinecraftServer server, WarState st, WarTableOrder order) {
        // "general" is matched case-insensitively and never reaches OrderKind parsing.
        if ("general".equals(order.casus().toLowerCase(java.util.Locale.ROOT))) {
            return release(player, server, st, order);
        }
        WarCampaign.OrderKind kind = WarCampaign.OrderKind.of(order.casus().toLowerCase(java.util.Locale.ROOT));
        if (kind == null) return Reply.no("murimcraft.war.order.unknown", order.casus());
        // Only kinds that need a cell require it to be on the map; the cell is still passed on for
        // the others.
        if (kind.needsCell() && !onMap(order)) return Reply.no("murimcraft.war.table.pick");

        Identifier sect = side(player, server, st, order, false);
        if (sect == null) return Reply.no("murimcraft.war.table.no_side");
        Optional<WarState.War> war = warOf(st, sect, id(order.defender()));
        if (war.isEmpty()) return Reply.no("murimcraft.war.table.no_war");

        if (!WarTableAccess.mayOrder(player, war.get().size())) {
            return Reply.no("murimcraft.war.table.rank");
        }
        if (!WarTableAccess.admin(player) && !WarAuthority.memberOf(player, sect)) {
            return Reply.no("murimcraft.war.table.not_member");
        }

        // The player's own position is converted to war cells and sent along with the target cell.
        var answer = WarCampaign.command(server, sect, kind.id(), order.size(),
                order.x(), order.z(), WarTableAccess.admin(player), war.get().id(),
                player.getGameProfile().name(), WarCampaign.rankOf(player),
                WarSurface.cellOf(player.getBlockX()),
                WarSurface.cellOf(player.getBlockZ()));
        Reply reply = new Reply(answer.ok(),
                Component.translatable(answer.key(), answer.args().toArray()));
        // The drum and the profile choice happen only when the campaign accepted the command.
        if (reply.ok()) {
            drum(player, kind);
            WarCampaign.chooseProfile(server, sect, order.size(),
                    war.get().id(), order.term());
        }
        return reply;
    }

    /**
     * Clears the side's standing orders. Authority is the same as for
     * the order itself.
     */
    private static Reply release(ServerPlayer player, MinecraftServer server, WarState st, WarTableOrder order) {
        Identifier sect = side(player, server, st, order, false);
        if (sect == null) return Reply.no("murimcraft.war.table.no_side");
        Optional<WarState.War> war = warOf(st, sect, id(order.defender()));
        if (war.isEmpty()) return Reply.no("murimcraft.war.table.no_war");
        if (!WarTableAccess.mayOrder(player, war.get().size())) {
            return Reply.no("murimcraft.war.table.rank");
        }
        if (!WarTableAccess.admin(player) && !WarAuthority.memberOf(player, sect)) {
            return Reply.no("murimcraft.war.table.not_member");
        }
        var answer = WarCampaign.release(server, sect, order.size(),
                war.get().id(), player.getGameProfile().name(), WarCampaign.rankOf(player));
        return new Reply(answer.ok(),
                Component.translatable(answer.key(), answer.args().toArray()));
    }

    /** The drum played on an accepted order, pitched by order kind. */
    private static void drum(ServerPlayer player, WarCampaign.OrderKind kind) {
        // Every order kind must have a pitch here; adding a kind without a case makes this switch
        // fail to compile.
        float pitch = switch (kind) {
            case ATTACK -> 0.6F;
            case MOVE -> 0.9F;
            case HOLD -> 0.75F;
            case RETREAT -> 1.2F;
            case REINFORCE -> 1.0F;
        };
        // The sound plays at the table the player is seated at, or at the player when no seat
        // anchor exists.
        var at = WarTableSession.anchor(player).orElse(player.blockPosition());
        player.level().playSound(null, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                SoundSource.BLOCKS, 1.0F, pitch);
        if (kind == WarCampaign.OrderKind.ATTACK) {
            // An attack adds the clank of armour.
            player.level().playSound(null, at, SoundEvents.ARMOR_EQUIP_IRON.value(),
                    SoundSource.BLOCKS, 0.8F, 0.8F);
        }
    }

    /** The sect's display name as a translation key built from its id. */
    private static Component sectName(Identifier sect) {
        return Component.translatable("sect." + sect.getNamespace() + "." + sect.getPath());
    }

    /**
     * The place line a successful front or order confirms with, ending
     * in a waypoint for the cell. Null for other actions or an off-map cell.
     */
    public static Component placeLine(MinecraftServer server, WarTableOrder order) {
        return placeLine(server, order, null);
    }

    /** As {@link #placeLine(MinecraftServer, WarTableOrder)}, measured from the speaker. */
    public static Component placeLine(MinecraftServer server, WarTableOrder order, ServerPlayer player) {
        boolean front = "front".equals(order.action());
        // Only front and order produce a place line; other actions and off-map cells give null,
        // which callers must handle.
        if (!front && !"order".equals(order.action())) return null;
        if (!onMap(order)) return null;
        String kind = front ? "front"
                : order.casus() == null ? "order" : order.casus().toLowerCase(java.util.Locale.ROOT);
        String where = describe(server, order.x(), order.z(), player);
        Component line = front
                ? Component.translatable("murimcraft.war.front.posted", where)
                : Component.translatable("murimcraft.war.order.sent", kind, where);
        return line.copy().append(
                com.syrobex.murimcraft.world.WaypointText.suffix(
                        cellWaypoint(server, kind, order.x(), order.z())));
    }

    /**
     * A cell's waypoint at its centre. The surface height is added only
     * when the chunk is loaded; otherwise the waypoint carries no y.
     */
    public static String cellWaypoint(MinecraftServer server, String kind,
                                      int cellX, int cellZ) {
        // The centre is taken at height 0; the real surface y is filled in below only when
        // available.
        BlockPos at = com.syrobex.murimcraft.war.WarCampaign.cellCenter(server, cellX, cellZ, 0);
        String name = kind + " cell " + cellX + " " + cellZ;
        net.minecraft.server.level.ServerLevel level = server.overworld();
        // Block coordinates shifted right by 4 give the chunk coordinates, so the check never
        // forces a chunk to load; an unloaded chunk yields a waypoint without y.
        if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) {
            return com.syrobex.murimcraft.world.WaypointText.of(name, at.getX(), at.getZ());
        }
        int y = level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.getX(), at.getZ());
        return com.syrobex.murimcraft.world.WaypointText.of(name, at.getX(), y, at.getZ());
    }

    /**
     * A cell described as a place: its name from nearby places, and
     * either the distance from the player or the centre's coordinates.
     */
    public static String describe(MinecraftServer server, int cellX, int cellZ, ServerPlayer player) {
        var near = WarPlaces.near(server,
                PlaceText.centre(cellX),
                PlaceText.centre(cellZ));
        String name = PlaceText.cellName("", near, cellX, cellZ);
        // With a speaker the text is measured from the player; without one the centre's
        // coordinates are shown, and an unnamed cell falls back to "cell x,z".
        if (player != null) {
            return PlaceText.described(name, cellX, cellZ,
                    player.getBlockX(), player.getBlockZ());
        }
        return (name.isEmpty() ? "cell " + cellX + "," + cellZ : name)
                + " (" + PlaceText.coords(
                PlaceText.centre(cellX),
                PlaceText.centre(cellZ)) + ")";
    }

    /** True when the player belongs to either side of the war. */
    private static boolean side(ServerPlayer player, WarState.War war) {
        return WarAuthority.memberOf(player, war.attacker())
                || WarAuthority.memberOf(player, war.defender());
    }

    /**
     * Matching compares lower-cased constant names to the input as given; null or no match gives
     * null.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        if (name == null) return null;
        for (E value : type.getEnumConstants()) {
            if (value.name().toLowerCase(java.util.Locale.ROOT).equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Maps the order's term word to a peace term; "site" takes its value
     * from x (at least 1). Unknown words give null.
     */
    private static WarState.Term term(WarTableOrder order) {
        return switch (order.term()) {
            case "white" -> WarState.Term.WHITE;
            case "reparations" -> WarState.Term.REPARATIONS;
            case "humiliation" -> WarState.Term.HUMILIATION;
            case "destroy" -> WarState.Term.DESTROY;
            // The site value is the order's x, raised to at least 1, so zero or negative x still
            // gives site 1.
            case "site" -> WarState.Term.site(Math.max(1, order.x()));
            default -> null;
        };
    }

    /**
     * The map data for this viewer's open panel: war state, nearby
     * theatre cells, offers to the viewer's side, nearby places, sect
     * mates and sighted enemies.
     */
    public static WarTableView snapshot(ServerPlayer player, boolean mayDeclare, String lastOrder) {
        MinecraftServer server = player.level().getServer();
        WarTableView base = WarTableView.of(
                com.syrobex.murimcraft.war.WarLedger.get(server).state(),
                WarTicker.rules(server), WarTicker.battleSize(server),
                mayDeclare, lastOrder,
                WarTheatre.cellsFor(server, player.getBlockX(), player.getBlockZ()));
        // Offers, viewer position, nearby places, mates and sightings are layered on the base view
        // built from the war state and nearby theatre cells.
        return base.withOffers(offersFor(server, player))
                .withViewer(player.getBlockX(), player.getBlockZ(),
                        WarPlaces.near(
                                server, player.getBlockX(), player.getBlockZ()))
                .withMates(SectMates.matesFor(player))
                .withSeen(EnemySightings.seenBy(player));
    }

    /**
     * Live offers addressed to the viewer's side in every active war
     * the viewer belongs to.
     */
    private static java.util.List<WarTableView.OfferLine> offersFor(
            MinecraftServer server, ServerPlayer player) {
        var ledger = com.syrobex.murimcraft.realm.RealmLedger.get(server);
        long now = com.syrobex.murimcraft.realm.PeaceOffers.minute(server);
        java.util.List<WarTableView.OfferLine> out = new java.util.ArrayList<>();
        for (var war : com.syrobex.murimcraft.war.WarLedger.get(server).state().wars()) {
            if (war.end() != WarEnd.ACTIVE) continue;
            if (!WarAuthority.memberOf(player, war.attacker())
                    && !WarAuthority.memberOf(player, war.defender())) continue;
            com.syrobex.murimcraft.realm.PeaceOffers.to(
                    ledger.peaceOffers(), war.id(),
                    mySide(player, war), now).ifPresent(o -> out.add(
                    new WarTableView.OfferLine(war.id(), o.from(), o.kind(),
                            o.siteValue(), (int) Math.max(0, o.expiresMinute() - now))));
        }
        // The list handed to the view is an unmodifiable copy.
        return java.util.List.copyOf(out);
    }

    private static Identifier id(String text) {
        // Blank or null text gives null; malformed text gives whatever tryParse returns for it.
        return text == null || text.isBlank() ? null : Identifier.tryParse(text);
    }

    /**
     * The outcome of one order: whether it succeeded and the text sent
     * both to the chat and to the panel.
     */
    private record Reply(boolean ok, Component text) {
        static Reply no(String key, Object... args) {
            return new Reply(false, Component.translatable(key, args));
        }

        static Reply of(WarMath.Outcome outcome, Component success) {
            // A failed outcome always shows the generic refusal with the outcome's own message,
            // never the success text.
            return outcome.ok() ? new Reply(true, success)
                    : no("murimcraft.war.table.refused", outcome.message());
        }
    }
}
