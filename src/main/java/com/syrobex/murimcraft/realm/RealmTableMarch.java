package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.TableRts;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarRouteOptions;
import com.syrobex.murimcraft.war.WarTableAccess;
import com.syrobex.murimcraft.war.route.RoadClass;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Marching a realm army from the war-table.
 *
 * <p>A march order names a destination holding, not a point: the clicked place is
 * resolved to the nearest holding, and the army is ordered to march on it. Preview
 * plans the route and sends it back; march lays the order.
 */
public final class RealmTableMarch {

    /** The route option profile id sent with previews. */
    public static final String PROFILE = "realm";

    /** How far, in blocks, a click may be from a holding and still pick it. */
    public static final int PICK_RADIUS = 160;

    private RealmTableMarch() {}

    /** May {@code player} order {@code army}. Admins may order anything; otherwise the
     *  army must belong to the player's realm, and the player must hold a realm rank,
     *  rule the army's home holding, or hold the rank that governs that holding. */
    public static boolean mayOrder(ServerPlayer player, RealmLedger ledger, RealmArmy army) {
        if (WarTableAccess.admin(player)) return true;
        boolean ownRealm = RealmGovernance.realmOf(player).map(f -> f.equals(army.faction)).orElse(false);
        if (!ownRealm) return false;
        if (RealmGovernance.holdsRealmRank(player)) return true;
        Holding home = ledger.holdingByKey(army.home).orElse(null);
        return home != null && home.faction().equals(army.faction)
                && (player.getUUID().equals(home.ruler)
                    || RealmGovernance.atLeast(player, home.faction(),
                        RealmFactions.rules(home.faction()).governanceRank(home.tier)));
    }

    /** The holding a clicked point picks: nearest within {@link #PICK_RADIUS}. */
    public static Holding pick(RealmLedger ledger, int x, int z) {
        Holding best = null;
        // Starting the best distance at the radius means a holding farther than PICK_RADIUS is
        // never picked, while one exactly at 160 still is. With no holding in range the result is
        // null.
        double bd = PICK_RADIUS;
        for (Holding h : ledger.holdings()) {
            double d = Math.hypot(h.x - x, h.z - z);
            // The test is "<=", so among equally near holdings the last one in ledger order wins.
            if (d <= bd) { bd = d; best = h; }
        }
        return best;
    }

    /** Plans the route to the picked holding and sends it to the player once ready;
     *  sends an empty route set when there is nothing to plan. */
    public static void preview(ServerPlayer player, String armyId, int x, int z) {
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = Realm.found(server);
        RealmArmy army = ledger.army(armyId).orElse(null);
        Holding dest = pick(ledger, x, z);
        // When the army already stands on the destination there is nothing to plan, so it gets the
        // same empty answer as a refusal.
        if (army == null || dest == null || !mayOrder(player, ledger, army)
                || (dest.x == army.x && dest.z == army.z)) {
            // The empty option list is sent to the clicked point rather than the holding, since no
            // holding may have been picked.
            Broadcast.send(player, new WarRouteOptions(x, z, 0, List.of()));   // an unanswerable demand clears the map
            return;
        }
        // The plan completes off the server thread, so the send is handed back to the server
        // thread through execute.
        plan(server, army, dest).thenAccept(options ->
                server.execute(() -> Broadcast.send(player, options)));
    }

    public static CompletableFuture<WarRouteOptions> plan(MinecraftServer server, RealmArmy army,
                                                          Holding dest) {
        double sx = army.x;
        double sz = army.z;
        int gx = dest.x;
        int gz = dest.z;
        RealmRules.March m = Realm.rules(army.faction).army().march();
        double pace = RealmMarch.pace(army.men(), m);
        // The start and goal are copied into locals before planning so the completion reads fixed
        // values, not army fields that may move meanwhile.
        return WarCampaign.planRealmRoute(server.overworld(), sx, sz, gx, gz).thenApply(route -> {
            List<RealmMarch.Leg> legs = route
                    .map(RealmMarch::legs).filter(l -> !l.isEmpty())
                    .orElseGet(() -> RealmMarch.straight(sx, sz, gx, gz));
            return new WarRouteOptions(gx, gz, 0, List.of(option(legs, pace)));
        });
    }

    static WarRouteOptions.Option option(List<RealmMarch.Leg> legs, double pace) {
        double total = RealmMarch.length(legs);
        double road = 0;
        List<com.syrobex.murimcraft.war.route.Pt> line = new java.util.ArrayList<>();
        for (RealmMarch.Leg l : legs) {
            // Every leg not classed OFFROAD counts toward the road share, whatever its road class.
            if (l.cls() != RoadClass.OFFROAD) road += l.length();
            for (var p : l.pts()) {
                // Consecutive legs share their joining point; this skips the repeat so the joined
                // line holds each point once.
                if (!line.isEmpty() && line.getLast().equals(p)) continue;
                line.add(p);
            }
        }
        double days = RealmMarch.daysLeft(legs, 0, pace);
        // Days are sent in tenths and capped at 99999. An infinite or NaN estimate is sent as the
        // cap too. For example, 3.46 days gives 35.
        int tenths = Double.isFinite(days) ? (int) Math.min(99999, Math.round(days * 10)) : 99999;
        return new WarRouteOptions.Option(PROFILE, (int) Math.round(total), tenths,
                total <= 0 ? 0 : (int) Math.round(road / total * 100), thin(line));
    }

    private static List<com.syrobex.murimcraft.war.route.Pt> thin(
            List<com.syrobex.murimcraft.war.route.Pt> line) {
        final int max = 64;          // most points sent per route
        if (line.size() <= max) return line;
        List<com.syrobex.murimcraft.war.route.Pt> out = new java.util.ArrayList<>(max);
        for (int k = 0; k < max; k++) {
            // This spreads 64 indices evenly over the line, so the first and last points are
            // always kept. For example, with 127 points, k=1 maps to index 2 and k=63 maps to
            // index 126.
            out.add(line.get((int) Math.round((double) k * (line.size() - 1) / (max - 1))));
        }
        return out;
    }

    /** Whether an order went through, and the text to show the player. */
    public record Result(boolean ok, net.minecraft.network.chat.Component text) {}

    /** Lay the march on the picked holding. Refused while a standing order holds the
     *  army; otherwise the army's queued table orders are cleared first. */
    public static Result march(ServerPlayer player, String armyId, int x, int z) {
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = Realm.found(server);
        RealmArmy army = ledger.army(armyId).orElse(null);
        if (army == null) return new Result(false, Component.literal("No army #" + armyId + "."));
        if (!mayOrder(player, ledger, army))
            return new Result(false, Component.literal("You do not command army #" + army.id + "."));
        Holding dest = pick(ledger, x, z);
        if (dest == null) return new Result(false, Component.literal("No holding there to march on."));
        // A non-empty answer names what holds the army back.
        String held = WarCampaign.realmOrder(server, army.id,
                player.getGameProfile().name(), WarCampaign.rankOf(player), false);
        if (!held.isEmpty())
            return new Result(false, Component.translatable("murimcraft.war.order.countermanded", "march", held));
        // Queued table orders are cleared before the march is laid, so they stay cleared even if
        // the order below reports the army already there.
        TableRts.queue(server).clear(TableRts.realmKey(army.id));
        if (!RealmMarch.order(server, army, dest))
            return new Result(false,
                    Component.literal("Army #" + army.id + " already stands in " + dest.name + "."));
        return new Result(true, Component.literal("Army #" + army.id + " marches on " + dest.name + "."));
    }

    /** Leave part of an army behind as a garrison in its holding. The work is done by
     *  {@link RealmGarrison}; this checks the player's authority around it. */
    public static Result garrison(ServerPlayer player, String armyId, int count) {
        MinecraftServer server = player.level().getServer();
        RealmLedger ledger = Realm.found(server);
        RealmArmy army = ledger.army(armyId).orElse(null);
        if (army == null) return new Result(false, Component.literal("No army #" + armyId + "."));
        if (!mayOrder(player, ledger, army))
            return new Result(false, Component.literal("You do not command army #" + army.id + "."));
        RealmGarrison.Left left = RealmGarrison.leave(server, ledger, army, count);
        // Officers and queued orders are only dropped when the whole army became garrison, because
        // a partial garrison leaves the army standing.
        if (left.whole()) {
            // The whole army stayed behind, so its officers and queued table orders go.
            com.syrobex.murimcraft.war.FieldOfficers.get(server).forget(army.id);
            TableRts.queue(server).clear(TableRts.realmKey(army.id));
        }
        // The ledger note is written only on success, but the message is returned for every
        // outcome.
        if (left.result() == RealmGarrison.Leave.OK)
            ledger.note(player.getGameProfile().name() + " gave the order.");
        return new Result(left.result() == RealmGarrison.Leave.OK, RealmGarrison.message(left, army.id));
    }
}
