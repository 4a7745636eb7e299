package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmGovernance;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.realm.RealmMarch;
import com.syrobex.murimcraft.realm.RealmTableMarch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * RTS war-table control: select units, set a waypoint, stage waypoints, and control groups. Realm armies and war units
 * are ordered through the same entry point.
 */
public final class TableRts {
    public static final String ACTION = "rts";
    public static final String MOVE = "move";
    public static final String ATTACK = "attack";
    public static final String DEFEND = "defend";
    public static final String HOLD = "hold";
    public static final String RETREAT = "retreat";
    public static final int HOLDING_RADIUS = 48;
    public static final int MAX_UNITS = 12;
    /** A quarry that has moved at least this far from where its hunter was last aimed gets the hunter re-aimed. */
    public static final int REAIM = 32;

    private TableRts() {}

    /** Sent to the issuer: {@code ok} gates the drum note, {@code text} is the refusal or acknowledgement to show. */
    public record Answer(boolean ok, Component text) {}

    public static TableQueue queue(MinecraftServer server) {
        return TableRtsData.get(server).queue();
    }

    private static void dirty(MinecraftServer server) {
        TableRtsData.get(server).setDirty();
    }

    /**
     * Queue / group keys. Realm armies and war units are orderable in the SAME loop, so the
     * key has to name its own kind; an army id is not enough.
     */
    public static String realmKey(String armyId) {
        return "r:" + armyId;
    }

    public static String warKey(String warId, String side) {
        return "w:" + warId + "@" + side;
    }

    public static String commanderKey(String warId, String side) {
        return "c:" + warId + "@" + side;
    }

    /** A war-table unit key decomposed for the war-order calls, or null when the key is not one of ours. */
    record WarKey(String warId, String side, boolean commander) {
        static WarKey of(String unit) {
            // A key shorter than three characters can't hold a prefix and an id, so "w:" or "c:"
            // alone is not a key.
            if (unit == null || unit.length() < 3 || !(unit.startsWith("w:") || unit.startsWith("c:")))
                return null;
            String rest = unit.substring(2);
            int at = rest.indexOf('@');
            // A key without '@' names no side; the side is then worked out from the player
            // (sideIn), and fire refuses it because it has no side to command.
            return new WarKey(at < 0 ? rest : rest.substring(0, at), at < 0 ? null : rest.substring(at + 1),
                    unit.startsWith("c:"));
        }

        String key(String sideId) {
            return commander ? commanderKey(warId, sideId) : warKey(warId, sideId);
        }
    }

    /**
     * Issue one order to every selected unit.
     */
    public static Answer order(ServerPlayer player, WarTableOrder order) {
        String kind = order.casus().toLowerCase(java.util.Locale.ROOT);
        if (!List.of(MOVE, ATTACK, DEFEND, HOLD, RETREAT).contains(kind))
            return new Answer(false, Component.translatable("murimcraft.war.order.unknown", order.casus()));
        boolean queued = "queue".equals(order.term());
        List<String> units = new ArrayList<>();
        for (String u : order.size().split(",")) {
            // The selection is capped at MAX_UNITS (12) distinct, trimmed keys. Blank entries and
            // repeats are dropped, and any unit after the twelfth is ignored without a word.
            if (!u.isBlank() && units.size() < MAX_UNITS && !units.contains(u.trim()))
                units.add(u.trim());
        }
        if (units.isEmpty())
            return new Answer(false, Component.translatable("murimcraft.realm.rts.none"));
        MinecraftServer server = player.level().getServer();
        // The unit an attack chases, named by its own key; empty for any other order.
        String quarry = ATTACK.equals(kind) && order.defender() != null ? order.defender().trim() : "";
        TableQueue.Step step = new TableQueue.Step(kind, order.x(), order.z(), player.getGameProfile().name(),
                WarCampaign.rankOf(player), WarTableAccess.admin(player), quarry);
        List<Answer> yes = new ArrayList<>();
        List<Answer> no = new ArrayList<>();
        for (String unit : units) {
            Answer a = one(server, player, unit, step, queued, order.attacker());
            (a.ok() ? yes : no).add(a);
        }
        dirty(server);
        if (!yes.isEmpty()) {
            if (kind.equals(ATTACK))
                drum(player, 0.6f);
            else if (kind.equals(RETREAT))
                drum(player, 1.2f);
            else
                drum(player, kind.equals(HOLD) ? 0.75f : 0.9f);
        }
        // One voice for a whole selection: the first line is shown and the rest are counted.
        List<Answer> shown = yes.isEmpty() ? no : yes;
        // getFirst is safe: units is non-empty, so yes or no holds at least one answer.
        Component first = shown.getFirst().text();
        // Rejections are counted too when something was accepted. For example, 3 accepted and 2
        // refused shows the first acceptance plus "4 more".
        int more = shown.size() - 1 + (yes.isEmpty() ? 0 : no.size());
        Component text = more <= 0 ? first
                : Component.translatable("murimcraft.realm.rts.more", first, more);
        return new Answer(!yes.isEmpty(), text);
    }

    private static Answer one(MinecraftServer server, ServerPlayer player, String unit, TableQueue.Step step,
            boolean queued, String asSide) {
        TableQueue queue = queue(server);
        if (unit.startsWith("r:")) {
            String id = unit.substring(2);
            RealmLedger ledger = Realm.found(server);
            RealmArmy army = ledger.army(id).orElse(null);
            if (army == null)
                return new Answer(false, Component.translatable("murimcraft.realm.rts.no_army", id));
            if (!RealmTableMarch.mayOrder(player, ledger, army))
                return new Answer(false, Component.translatable("murimcraft.realm.rts.not_yours", id));
            String key = realmKey(id);
            if (!queued) {
                queue.clear(key);
                // Integer.MIN_VALUE for both coordinates stands for "no table cell": a realm army
                // is never ordered from a table position.
                return fire(server, key, step, Integer.MIN_VALUE, Integer.MIN_VALUE);
            }
            // A queued order fires at once when the army has no march order. Otherwise it is
            // staged behind the march, and tick fires it when the march ends.
            return add(queue, key, step, army.order().isEmpty(),
                    () -> fire(server, key, step, Integer.MIN_VALUE, Integer.MIN_VALUE),
                    who(key));
        }
        WarKey k = WarKey.of(unit);
        if (k == null)
            return new Answer(false, Component.translatable("murimcraft.realm.rts.none"));
        WarState.War war = WarLedger.get(server).state().war(k.warId())
                .filter(w -> w.end() == WarEnd.ACTIVE).orElse(null);
        if (war == null)
            return new Answer(false, Component.translatable("murimcraft.war.table.no_war"));
        net.minecraft.resources.Identifier side =
                k.side() == null ? sideIn(player, war, asSide) : sideNamed(player, war, k.side());
        if (side == null)
            return new Answer(false, Component.translatable("murimcraft.war.table.no_side"));
        // Rank gate first, membership second: an admin outside both sides may order either.
        if (!WarTableAccess.mayOrder(player, war.size()))
            return new Answer(false, Component.translatable("murimcraft.war.table.rank"));
        if (!WarTableAccess.admin(player) && !WarAuthority.memberOf(player, side))
            return new Answer(false, Component.translatable("murimcraft.war.table.not_member"));
        String key = k.key(side.toString());
        // The cell of the table the player stands at, if any, is where the order is sent from.
        int[] from = WarTableSession.anchor(player)
                .map(p -> new int[]{WarSurface.cellOf(p.getX()), WarSurface.cellOf(p.getZ())})
                .orElse(new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE});
        if (!queued) {
            queue.clear(key);
            return fire(server, key, step, from[0], from[1]);
        }
        // A war unit counts as free only when no courier is out and none of its matching units is
        // still walking to a target cell.
        return add(queue, key, step, idle(server, side.toString(), k.warId(), k.commander()),
                () -> fire(server, key, step, from[0], from[1]),
                who(key));
    }

    private static Answer add(TableQueue queue, String key, TableQueue.Step step, boolean idle, Supplier<Answer> now,
            Component who) {
        return switch (queue.add(key, step, idle)) {
            case NOW -> now.get();
            case FULL -> new Answer(false,
                    Component.translatable("murimcraft.realm.rts.queue_full", who, 5));
            case QUEUED -> new Answer(true,
                    Component.translatable("murimcraft.realm.rts.queued", who, queue.steps(key).size(),
                            Component.translatable("murimcraft.realm.rts.kind." + step.kind()),
                            step.x() + ", " + step.z()));
        };
    }

    /** Who an order names: the key decomposed for a player, instead of an internal id they can't read. */
    static Component who(String key) {
        if (key.startsWith("r:"))
            return Component.translatable("murimcraft.realm.rts.army", key.substring(2));
        WarKey k = WarKey.of(key);
        if (k == null)
            return Component.literal(key);
        net.minecraft.resources.Identifier side =
                k.side() == null ? null : net.minecraft.resources.Identifier.tryParse(k.side());
        Component sect = side == null ? Component.literal("war")
                : MurimAlliance.ID.equals(side) ? Component.translatable("murimcraft.intro.alliance")
                        : Component.translatable("sect." + side.getNamespace() + "." + side.getPath());
        return Component.translatable(
                k.commander() ? "murimcraft.realm.rts.war_commander" : "murimcraft.realm.rts.war_army", sect);
    }

    /** The side of this war the player orders for when the unit key names none. */
    private static net.minecraft.resources.Identifier sideIn(ServerPlayer player, WarState.War war, String asSide) {
        List<net.minecraft.resources.Identifier> mine = new ArrayList<>();
        // An admin may act as the side the client names; that side is tried first.
        if (WarTableAccess.admin(player) && asSide != null && !asSide.isEmpty())
            mine.add(net.minecraft.resources.Identifier.tryParse(asSide));
        MurimAttachments.get(player).sect().ifPresent(mine::add);
        RealmGovernance.realmOf(player).map(net.minecraft.resources.Identifier::tryParse).ifPresent(mine::add);
        for (net.minecraft.resources.Identifier id : mine)
            if (id != null && (war.attacker().equals(id) || war.defender().equals(id)))
                return id;
        return null;
    }

    /** An admin may order either side of a war by naming it; anyone else is ordered on their own side only. */
    private static net.minecraft.resources.Identifier sideNamed(ServerPlayer player, WarState.War war, String side) {
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(side);
        if (id == null || !(war.attacker().equals(id) || war.defender().equals(id)))
            return null;
        if (WarTableAccess.admin(player))
            return id;
        // Anyone else may only name their own sect or realm.
        boolean mine = MurimAttachments.get(player).sect().filter(id::equals).isPresent()
                || RealmGovernance.realmOf(player).filter(side::equals).isPresent();
        return mine ? id : null;
    }

    /**
     * Fire one step now. A chased order is re-aimed at the quarry's current position first; an accepted chase is then
     * handed to {@link #hunt}, which keeps re-aiming it.
     */
    static Answer fire(MinecraftServer server, String key, TableQueue.Step step, int fromX, int fromZ) {
        if (!step.target().isEmpty()) {
            // An unknown, spent or friendly quarry leaves the step at its own ground, without a target.
            int[] at = quarry(server, step.target(), sideOf(server, key));
            step = at == null
                    ? new TableQueue.Step(step.kind(), step.x(), step.z(), step.issuer(), step.rank(), step.admin())
                    : step.at(at[0], at[1]);
        }
        Answer a;
        if (key.startsWith("r:")) {
            RealmArmy army =
                    Realm.found(server).army(key.substring(2)).orElse(null);
            if (army == null)
                return new Answer(false, Component.translatable("murimcraft.realm.rts.no_army", key.substring(2)));
            a = realm(server, army, step);
        } else {
            WarKey k = WarKey.of(key);
            net.minecraft.resources.Identifier side =
                    k == null || k.side() == null ? null : net.minecraft.resources.Identifier.tryParse(k.side());
            if (side == null)
                return new Answer(false, Component.translatable("murimcraft.realm.rts.none"));
            a = war(server, side, k.warId(), k.commander(), step, fromX, fromZ);
        }
        // Only an accepted attack that still has a quarry becomes a standing chase.
        if (a.ok() && ATTACK.equals(step.kind()) && !step.target().isEmpty())
            queue(server).follow(key, step);
        return a;
    }

    /**
     * A step for a realm army, run against {@link RealmMarch}. Each refusal is said in plain words instead of failing
     * silently.
     */
    static Answer realm(MinecraftServer server, RealmArmy army, TableQueue.Step step) {
        RealmLedger ledger = Realm.found(server);
        boolean hold = HOLD.equals(step.kind());
        // A non-empty result names whoever countermanded this army, and the step is refused before
        // any march is touched.
        String held = WarCampaign.realmOrder(server, army.id, step.issuer(), step.rank(), hold);
        if (!held.isEmpty())
            return new Answer(false, Component.translatable("murimcraft.war.order.countermanded", step.kind(), held));
        String id = army.id;
        switch (step.kind()) {
            case HOLD -> {
                RealmMarch.stop(ledger, army);
                return ack(id, "hold", "");
            }
            case RETREAT -> {
                Holding home = nearestOther(ledger, army);
                if (home == null)
                    return new Answer(false, Component.translatable("murimcraft.realm.rts.no_home", id));
                RealmMarch.order(server, army, home);
                return ack(id, RETREAT, home.name);
            }
            case DEFEND -> {
                Holding h = holdingAt(ledger, step.x(), step.z(), army.faction, true);
                if (h == null)
                    return new Answer(false, Component.translatable("murimcraft.realm.rts.no_holding", id));
                // When RealmMarch.order returns false, the reply is the "there" acknowledgement,
                // not a refusal.
                return !RealmMarch.order(server, army, h) ? ack(id, "there", h.name) : ack(id, DEFEND, h.name);
            }
            case ATTACK -> {
                // A quarry is chased: the army marches on its ground and the hunt re-aims it as it moves.
                if (!step.target().isEmpty()) {
                    RealmMarch.orderField(server, army, step.x(), step.z());
                    return new Answer(true,
                            Component.translatable("murimcraft.realm.rts.ack.hunt", id,
                                    who(step.target())));
                }
                // An attack looks only for enemy holdings (own=false) and defend only for friendly
                // ones, each within HOLDING_RADIUS (48) blocks of the point.
                Holding h = holdingAt(ledger, step.x(), step.z(), army.faction, false);
                if (h != null) {
                    return !RealmMarch.order(server, army, h) ? ack(id, "there", h.name) : ack(id, ATTACK, h.name);
                }
                return !RealmMarch.orderField(server, army, step.x(), step.z()) ? ack(id, "there", "the field")
                        : ack(id, ATTACK, "the foe at " + step.x() + ", " + step.z());
            }
            default -> {
                return !RealmMarch.orderField(server, army, step.x(), step.z()) ? ack(id, "there", "the field")
                        : ack(id, MOVE, step.x() + ", " + step.z());
            }
        }
    }

    /**
     * A step for one side's war army or commander, sent as a war-campaign command; defend becomes reinforce.
     */
    static Answer war(MinecraftServer server, net.minecraft.resources.Identifier side, String warId, boolean commander,
            TableQueue.Step step, int fromX, int fromZ) {
        String kind = switch (step.kind()) {
            // War campaigns have no defend order, so defend is sent as reinforce. Every other kind
            // is passed on by its own name.
            case DEFEND -> WarCampaign.OrderKind.REINFORCE.id();
            default -> step.kind();
        };
        WarCampaign.OrderAnswer a = WarCampaign.command(server, side, kind, commander ? "commander" : "army",
                WarSurface.cellOf(step.x()), WarSurface.cellOf(step.z()), step.admin(), warId, step.issuer(),
                step.rank(), fromX, fromZ);
        return new Answer(a.ok(), Component.translatable(a.key(), a.args().toArray()));
    }

    private static Answer ack(String id, String kind, String place) {
        return new Answer(true, Component.translatable("murimcraft.realm.rts.ack." + kind, id, place));
    }

    private static Holding holdingAt(RealmLedger ledger, int x, int z, String faction, boolean own) {
        Holding best = null;
        // Starting at the radius makes a holding exactly 48 blocks away still count. On a tie, the
        // later holding wins because of <=.
        double bd = HOLDING_RADIUS;
        for (Holding h : ledger.holdings()) {
            if (h.faction().equals(faction) != own)
                continue;
            double d = Math.hypot(h.x - x, h.z - z);
            if (d <= bd) {
                bd = d;
                best = h;
            }
        }
        return best;
    }

    private static Holding nearestOther(RealmLedger ledger, RealmArmy army) {
        Holding best = null;
        double bd = Double.MAX_VALUE;
        for (Holding h : ledger.holdings()) {
            // The holding the army already stands at is skipped, so a retreat always goes
            // elsewhere. If the faction has no other holding, the result is null.
            if (!h.faction().equals(army.faction) || h.id.key().equals(army.at()))
                continue;
            double d = Math.hypot(h.x - army.x(), h.z - army.z());
            if (d < bd) {
                bd = d;
                best = h;
            }
        }
        return best;
    }

    /* ---------------------------------------------------------- audio ---
     * A drum note at the table, or at the player, confirms an accepted order. */
    private static void drum(ServerPlayer player, float pitch) {
        net.minecraft.core.BlockPos at = WarTableSession.anchor(player).orElse(player.blockPosition());
        player.level().playSound(null, at, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, pitch);
    }

    /* ---------------------------------------------------------- chase --- */

    /** Which side a unit key fights for: a realm army's faction or a war key's side. */
    static String sideOf(MinecraftServer server, String key) {
        if (key.startsWith("r:"))
            return Realm.found(server).army(key.substring(2)).map(a -> a.faction).orElse(null);
        WarKey k = WarKey.of(key);
        return k == null ? null : k.side();
    }

    /** Where a quarry is, or null when it cannot be followed at all: fought out, gone, or on the hunter's own side. */
    static int[] quarry(MinecraftServer server, String target, String hunter) {
        if (target.startsWith("r:")) {
            RealmArmy army = Realm.found(server).army(target.substring(2)).orElse(null);
            // An army with no troops left counts as fought out, the same as one that no longer
            // exists.
            if (army == null || army.faction.equals(hunter) || army.size() <= 0)
                return null;
            return new int[]{army.x(), army.z()};
        }
        WarKey k = WarKey.of(target);
        if (k == null || k.side() == null || k.side().equals(hunter))
            return null;
        WarLedger ledger = WarLedger.get(server);
        if (ledger.state().war(k.warId()).filter(w -> w.end() == WarEnd.ACTIVE).isEmpty())
            return null;
        WarCampaign.Unit u = WarCampaign.find(ledger, k.warId(), k.side(), k.commander());
        if (u == null || u.troops() <= 0)
            return null;
        // Its position, not its cell.
        net.minecraft.core.BlockPos at = WarCampaign.position(ledger, u, 64);
        return new int[]{at.getX(), at.getZ()};
    }

    /**
     * Keep every standing chase on its quarry.
     *
     * A hunt re-aims only when the quarry has moved {@link #REAIM} from the ground the hunter was last given. A chase that
     * cannot continue is dropped: the quarry is gone, the hunter is gone, or the hunter has been given something else to do.
     */
    static void hunt(MinecraftServer server, TableQueue queue) {
        for (String key : queue.hunters()) {
            TableQueue.Step f = queue.following(key);
            String side = sideOf(server, key);
            // When the hunter's side can't be found, the hunter is gone. The chase then ends
            // silently below.
            int[] at = side == null ? null : quarry(server, f.target(), side);
            if (at == null) {
                queue.unfollow(key);
                // The issuer is told the hunt is over, unless the hunter itself is gone.
                if (side != null)
                    tell(server, f.issuer(), false, Component.translatable("murimcraft.realm.rts.hunt_over",
                            who(key), who(f.target())));
                continue;
            }
            // The distance is measured from the ground last given to the hunter, not from the
            // quarry's last position. Slow drift therefore builds up until it passes 32 blocks.
            boolean moved = Math.hypot(at[0] - f.x(), at[1] - f.z()) >= REAIM;
            if (key.startsWith("r:")) {
                RealmArmy army = Realm.found(server).army(key.substring(2)).orElse(null);
                if (army == null) {
                    queue.unfollow(key);
                    continue;
                }
                java.util.Optional<RealmMarch.Order> o = army.order();
                // The army's destination is compared with the field key of the ground the hunt
                // last set. Any other destination means a newer order replaced the chase.
                if (o.isPresent() && !o.get().dest().equals(RealmMarch.fieldKey(f.x(), f.z()))) {
                    // The army is marching somewhere else now: the chase lapses quietly.
                    queue.unfollow(key);
                    continue;
                }
                if (!moved)
                    continue;
                RealmMarch.orderField(server, army, at[0], at[1]);
                queue.follow(key, f.at(at[0], at[1]));
            } else {
                WarKey k = WarKey.of(key);
                WarLedger ledger = WarLedger.get(server);
                WarCampaign.Unit u = k == null || k.side() == null ? null
                        : WarCampaign.find(ledger, k.warId(), k.side(), k.commander());
                if (u == null || u.troops() <= 0) {
                    queue.unfollow(key);
                    continue;
                }
                // While a courier is out for this side, the unit is left alone.
                if (courier(server, k.side(), k.warId()))
                    continue;
                if (u.order != WarCampaign.OrderKind.ATTACK) {
                    // The unit is no longer attacking: the chase ends without a word.
                    queue.unfollow(key);
                    continue;
                }
                int cx = WarSurface.cellOf(at[0]);
                int cz = WarSurface.cellOf(at[1]);
                // The target cell follows the quarry every tick, even when it has moved less than
                // REAIM. Only the ledger is marked dirty on a change.
                if (u.targetX != cx || u.targetZ != cz) {
                    u.targetX = cx;
                    u.targetZ = cz;
                    ledger.setDirty();
                }
                // The followed ground is only moved once the quarry has moved far enough.
                if (moved)
                    queue.follow(key, f.at(at[0], at[1]));
            }
        }
    }

    /** Whether a field courier is still carrying orders for this side in this war (or in any war). */
    private static boolean courier(MinecraftServer server, String side, String warId) {
        for (WarOrders.Pending p : WarLedger.get(server).campaign().orders())
            if (p.sect().equals(side) && (p.warId().isEmpty() || p.warId().equals(warId)))
                return true;
        return false;
    }

    /**
     * Whether a war unit is free for its next step: no courier is out for its side, and none of its units with troops is
     * still marching to a target cell.
     */
    static boolean idle(MinecraftServer server, String side, String warId, boolean commander) {
        if (courier(server, side, warId))
            return false;
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            if (u.sect.equals(side) && u.commander == commander && u.troops() > 0 && u.warId.equals(warId)
                    && !u.standing()
                    && (u.order.needsCell() && (u.cellX != u.targetX || u.cellZ != u.targetZ)))
                return false;
        }
        return true;
    }

    /**
     * Advance every queue whose unit has arrived. The hunt runs first, so chases are re-aimed before staged steps fire.
     */
    public static void tick(MinecraftServer server) {
        TableQueue queue = queue(server);
        // An empty queue returns before hunt, since there is neither a chase nor a staged step to
        // work on.
        if (queue.isEmpty())
            return;
        hunt(server, queue);
        for (String key : queue.units()) {
            // Chasing units are skipped here, so a staged step never fires over a live chase. Once
            // the chase ends, the queue resumes on a later tick.
            if (queue.following(key) != null)
                continue; // a chasing unit is driven by the hunt, not by arrival
            boolean arrived;
            if (key.startsWith("r:")) {
                RealmArmy army = Realm.found(server).army(key.substring(2)).orElse(null);
                if (army == null) {
                    // Keys whose army or active war is gone are cleared instead of being kept
                    // forever.
                    queue.clear(key);
                    continue;
                }
                arrived = army.order().isEmpty();
            } else {
                WarKey k = WarKey.of(key);
                if (k == null || k.side() == null || net.minecraft.resources.Identifier.tryParse(k.side()) == null
                        || WarLedger.get(server).state().war(k.warId())
                                .filter(w -> w.end() == WarEnd.ACTIVE).isEmpty()) {
                    queue.clear(key);
                    continue;
                }
                arrived = idle(server, k.side(), k.warId(), k.commander());
            }
            if (!arrived)
                continue;
            TableQueue.Step step = queue.next(key);
            if (step == null)
                continue;
            Answer a = fire(server, key, step, Integer.MIN_VALUE, Integer.MIN_VALUE);
            // Tell the issuer how the staged step went.
            tell(server, step.issuer(), !a.ok(), Component.translatable("murimcraft.realm.rts.waypoint", a.text()));
        }
        dirty(server);
    }

    /**
     * Tell an online issuer, in chat and with a war-table notice marked accepted or rejected.
     */
    private static void tell(MinecraftServer server, String issuer, boolean rejected, Component line) {
        // An issuer who is offline, or who is empty as in test steps, is simply not told.
        ServerPlayer player = issuer == null || issuer.isEmpty() ? null
                : server.getPlayerList().getPlayerByName(issuer);
        if (player == null)
            return;
        player.sendSystemMessage(line);
        com.syrobex.murimcraft.net.Broadcast.send(player, new WarTableNotice(rejected, line));
    }

    /* named control groups, per player, kept in TableRtsData */
    public static void keepGroup(ServerPlayer player, int n, List<String> units) {
        TableRtsData.get(player.level().getServer()).setGroup(player.getUUID(), n, units);
    }

    /** Issue one step to one realm army the way a table order does, for tests. {@code target} chases a unit key when
     * non-empty. */
    public static Answer orderForTest(MinecraftServer server, String armyId, String kind, int x, int z, boolean queued,
            String target) {
        RealmArmy army =
                Realm.found(server).army(armyId).orElse(null);
        if (army == null)
            return new Answer(false, Component.translatable("murimcraft.realm.rts.no_army", armyId));
        // A rank above every rung of the ladder, so a test exercises the table rather than a rank gate.
        TableQueue.Step step = new TableQueue.Step(kind, x, z, "",
                com.syrobex.murimcraft.war.HierarchyCommanderGate.Ladder.values().length, true, target);
        String key = realmKey(armyId);
        dirty(server);
        if (!queued) {
            queue(server).clear(key);
            return fire(server, key, step, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        return add(queue(server), key, step, army.order().isEmpty(),
                () -> fire(server, key, step, Integer.MIN_VALUE, Integer.MIN_VALUE),
                who(key));
    }

    /** {@link #orderForTest} with no quarry: a ground order. */
    public static Answer orderForTest(MinecraftServer server, String armyId, String kind, int x, int z, boolean queued) {
        return orderForTest(server, armyId, kind, x, z, queued, "");
    }

    /** Drop every staged order and group (tests), so a case opens against a known-empty table regardless of what ran before. */
    public static void resetForTest(MinecraftServer server) {
        TableRtsData.get(server).reset();
    }
}
