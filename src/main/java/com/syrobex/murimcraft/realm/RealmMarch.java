package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.route.ArmyRouter;
import com.syrobex.murimcraft.war.route.Pt;
import com.syrobex.murimcraft.war.route.RoadClass;
import com.syrobex.murimcraft.war.route.RoadGraphView;
import com.syrobex.murimcraft.war.route.Route;
import com.syrobex.murimcraft.war.route.RouteCost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

/**
 * Realm army marches. A route is a list of legs, each a polyline carrying its
 * road class, so the march prices every leg from the road class as it walks.
 * Progress is a single scalar along the legs; the army's pace comes from its
 * slowest branch. Also covers the supply line, hunger attrition and contact
 * between marching armies of different factions.
 */
public final class RealmMarch {

    private RealmMarch() {}

    /** A polyline with its road class and total length. */
    public record Leg(RoadClass cls, List<Pt> pts, double length) {
        private static final Codec<RoadClass> CLASS =
            Codec.STRING.comapFlatMap(s -> {
                try { return DataResult.success(RoadClass.valueOf(s.toUpperCase(Locale.ROOT))); }
                catch (IllegalArgumentException e) { return DataResult.error(() -> "unknown road class " + s); }
            }, c -> c.name().toLowerCase(Locale.ROOT));
        private static final Codec<List<Pt>> POINTS =
            Codec.DOUBLE.listOf().comapFlatMap(l -> {
                if (l.size() < 4 || l.size() % 2 != 0) return DataResult.error(() -> "a leg needs two points or more");
                List<Pt> out = new ArrayList<>();
                for (int i = 0; i < l.size(); i += 2) out.add(new Pt(l.get(i), l.get(i + 1)));
                return DataResult.success(out);
            }, p -> {
                List<Double> out = new ArrayList<>();
                for (Pt q : p) { out.add(q.x()); out.add(q.z()); }
                return out;
            });
        public static final Codec<Leg> CODEC = RecordCodecBuilder.create(i -> i.group(
            CLASS.fieldOf("cls").forGetter(Leg::cls),
            POINTS.fieldOf("pts").forGetter(Leg::pts),
            Codec.DOUBLE.fieldOf("length").forGetter(Leg::length)
        ).apply(i, Leg::new));

        public Leg { pts = List.copyOf(pts); length = Math.max(0, length); }
    }

    /**
     * A standing march order: the route, how far along it, whether it's paused.
     *
     * <p>While {@code legs} is empty but {@code dest} is set, the order is
     * <b>pending</b> - the army has named its journey but the route has not
     * been planned yet. Planning runs off-thread and fills {@code legs} in
     * later, so the empty state means "planning", not "stuck".
     *
     * @param dest     holding key or field key
     * @param legs     planned polyline
     * @param progress blocks already walked
     * @param halted   a pause - never auto-resumed
     */
    public record Order(String dest, List<Leg> legs, double progress, boolean halted) {
        public static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("dest").forGetter(Order::dest),
            Leg.CODEC.listOf().optionalFieldOf("legs", List.of()).forGetter(Order::legs),
            Codec.DOUBLE.optionalFieldOf("progress", 0.0).forGetter(Order::progress),
            Codec.BOOL.optionalFieldOf("halted", false).forGetter(Order::halted)
        ).apply(i, Order::new));

        public Order { legs = List.copyOf(legs); }

        /** Has the route been planned yet? An empty-legs order is in the planner. */
        public boolean planned() { return !legs.isEmpty(); }

        /** Total route length, in blocks - 0 while still pending. */
        public double length() { return RealmMarch.length(legs); }

        Order at(double s) { return new Order(dest, legs, s, halted); }
        Order halt() { return new Order(dest, legs, progress, true); }
    }

    /**
     * Blocks a march can cover in one game day: the army walks at the pace of
     * its slowest branch that still has men. 0 when it has no men. A dead
     * branch never holds the army back.
     */
    public static double pace(int[] men, RealmRules.March m) {
        int slowest = Integer.MAX_VALUE;
        for (UnitType t : UnitType.values()) {
            if (men[t.ordinal()] > 0) slowest = Math.min(slowest, t.march);
        }
        return slowest == Integer.MAX_VALUE ? 0 : m.blocksPerMarchPoint() * slowest;
    }

    /** The march speed multiplier on this class of road. */
    public static double factor(RoadClass cls) { return RouteCost.MARCH.factor(cls); }

    // -------- the legs ------------------------------------------------------

    /** A pathfound route turned into legs - legs with fewer than two points dropped. */
    public static List<Leg> legs(Route r) {
        List<Leg> out = new ArrayList<>();
        for (Route.Leg l : r.legs()) {
            if (l.polyline().size() >= 2) out.add(new Leg(l.cls(), l.polyline(), l.length()));
        }
        return out;
    }

    /** The fallback: a straight line between the two points, priced as off-road. */
    public static List<Leg> straight(double sx, double sz, double gx, double gz) {
        return List.of(new Leg(RoadClass.OFFROAD, List.of(new Pt(sx, sz), new Pt(gx, gz)),
            Math.hypot(gx - sx, gz - sz)));
    }

    /**
     * Routes over a graph view, with the fallback baked in: when no route is
     * found, the army goes straight across off-road.
     */
    public static List<Leg> plan(RoadGraphView view, double sx, double sz, double gx, double gz) {
        Optional<Route> r = new ArmyRouter(RouteCost.MARCH).route(view, sx, sz, gx, gz, 1.0);
        List<Leg> legs = r.map(RealmMarch::legs).orElse(List.of());
        return legs.isEmpty() ? straight(sx, sz, gx, gz) : legs;
    }

    // -------- motion --------------------------------------------------------

    /** Total length of a leg list. */
    public static double length(List<Leg> legs) {
        double s = 0;
        for (Leg l : legs) s += l.length;
        return s;
    }

    /**
     * Walk {@code budget} effective blocks from scalar {@code progress}: each
     * leg is crossed at {@code budget x factor(class)}. Returns the new
     * scalar, never past the end of the legs.
     */
    public static double advance(List<Leg> legs, double progress, double budget) {
        double start = 0, s = progress;
        for (Leg l : legs) {
            double end = start + l.length;
            if (s < end && budget > 0) {
                double f = factor(l.cls);
                // Effective cost of the rest of the leg: real blocks over the speed factor, so a
                // fast road costs less of the budget.
                double cost = (end - s) / f;
                // Inside this leg: the rest of the budget moves budget × factor blocks, e.g.
                // factor 2 and 30 left gives 60 blocks along.
                if (budget < cost) return s + budget * f;
                budget -= cost;
                s = end;
            }
            start = end;
        }
        // With no budget, or past the end, the result is held at the total length, so a progress
        // past the end comes back clamped.
        return Math.min(s, start);
    }

    /** Effective days to cover {@code legs} from {@code progress} at {@code pace}. */
    public static double daysLeft(List<Leg> legs, double progress, double pace) {
        // A host with no men has pace 0, so it never arrives; returning infinity keeps the
        // division from producing NaN.
        if (pace <= 0) return Double.POSITIVE_INFINITY;
        double start = 0, cost = 0;
        for (Leg l : legs) {
            double end = start + l.length;
            // Only the part of each leg ahead of progress counts; a leg already half walked adds
            // just its remaining part.
            if (progress < end) cost += (end - Math.max(progress, start)) / factor(l.cls);
            start = end;
        }
        return cost / pace;
    }

    /**
     * The line the army will walk from {@code progress} to the end - its own
     * position, then every polyline point still ahead (so a road that curves
     * draws its curve). Flat {@code x, z, ...} integers, reduced to at most
     * {@code max} points (never fewer than two) by keeping both ends and
     * sampling evenly between.
     */
    public static List<Integer> ahead(List<Leg> legs, double progress, int max) {
        List<Pt> pts = new ArrayList<>();
        pts.add(position(legs, progress));
        double start = 0;
        for (Leg l : legs) {
            double end = start + l.length;
            if (end > progress) {
                double total = RoadGraphView.polyLength(l.pts);
                double at = 0;
                for (int i = 0; i < l.pts.size(); i++) {
                    if (i > 0) at += l.pts.get(i - 1).dist(l.pts.get(i));
                    // Maps the polyline distance onto the leg's stored length, because the stored
                    // length can differ from the drawn geometry.
                    double s = start + (total <= 0 ? 0 : at / total * l.length);
                    if (s > progress) pts.add(l.pts.get(i));
                }
            }
            start = end;
        }
        List<Integer> out = new ArrayList<>();
        // A max below two is raised to two, so the army's own position and the final point always
        // survive.
        int n = pts.size(), keep = Math.max(2, max);
        for (int k = 0; k < Math.min(n, keep); k++) {
            Pt p = pts.get(n <= keep ? k
                : (int) Math.round((double) k * (n - 1) / (keep - 1)));
            out.add((int) Math.round(p.x()));
            out.add((int) Math.round(p.z()));
        }
        return out;
    }

    /** Where scalar {@code s} sits on the legs; past the end, the last point. */
    public static Pt position(List<Leg> legs, double s) {
        // Having no legs is the pending state; it has no road yet, so this returns the origin as a
        // placeholder.
        if (legs.isEmpty()) return new Pt(0, 0);
        double start = 0;
        for (Leg l : legs) {
            double end = start + l.length;
            // The first leg whose end reaches s takes it; at a shared boundary, s stays on the
            // earlier leg's last point.
            if (s <= end) return along(l.pts, l.length <= 0 ? 0 : (s - start) / l.length);
            start = end;
        }
        List<Pt> last = legs.getLast().pts;
        return last.getLast();
    }

    private static Pt along(List<Pt> p, double frac) {
        double total = RoadGraphView.polyLength(p);
        double want = Math.clamp(frac, 0, 1) * total, at = 0;
        for (int i = 1; i < p.size(); i++) {
            Pt a = p.get(i - 1), b = p.get(i);
            double seg = a.dist(b);
            // Zero-length segments are skipped, so t never divides by zero; a want beyond the
            // total falls through to the last point.
            if (seg > 0 && at + seg >= want) {
                double t = (want - at) / seg;
                return new Pt(a.x() + (b.x() - a.x()) * t, a.z() + (b.z() - a.z()) * t);
            }
            at += seg;
        }
        return p.getLast();
    }

    // -------- the road cover: how a depot reaches a road --------------------

    /** The nearest point on the legs to a query: scalar progress and the perpendicular gap. */
    public record Projection(double s, double off) {}

    /**
     * Project {@code q} onto the polyline: the scalar progress of the closest
     * point and how far off the road it sits.
     */
    public static Projection project(List<Leg> legs, Pt q) {
        double start = 0, bestS = 0, bestD = Double.MAX_VALUE;
        for (Leg l : legs) {
            double total = RoadGraphView.polyLength(l.pts), at = 0;
            for (int i = 1; i < l.pts.size(); i++) {
                Pt a = l.pts.get(i - 1), b = l.pts.get(i);
                double dx = b.x() - a.x(), dz = b.z() - a.z();
                double l2 = dx * dx + dz * dz, seg = Math.sqrt(l2);
                // A degenerate segment projects onto its start point; otherwise t is clamped so
                // the nearest point stays on the segment.
                double t = l2 == 0 ? 0 : Math.clamp(
                    ((q.x() - a.x()) * dx + (q.z() - a.z()) * dz) / l2, 0, 1);
                double d = Math.hypot(a.x() + t * dx - q.x(), a.z() + t * dz - q.z());
                if (d < bestD) {
                    bestD = d;
                    // The closest segment's local distance is scaled by the leg's stored length
                    // over the polyline length, just as ahead() does.
                    bestS = start + (total <= 0 ? 0 : (at + t * seg) / total * l.length);
                }
                at += seg;
            }
            start += l.length;
        }
        return new Projection(bestS, bestD);
    }

    /**
     * The shortest haul to a depot: for each depot within {@code depotRadius}
     * of the legs, the distance along the road from {@code progress} to the
     * depot's nearest road point plus its offset from the road. Infinity when
     * no depot lies near the road.
     */
    public static double roadReach(List<Leg> legs, double progress, List<Pt> depots, int depotRadius) {
        double best = Double.POSITIVE_INFINITY;
        for (Pt d : depots) {
            Projection p = project(legs, d);
            // The haul is the distance along the road either way from the army, plus the depot's
            // perpendicular gap. A depot behind the army counts too.
            if (p.off() <= depotRadius) best = Math.min(best, Math.abs(p.s() - progress) + p.off());
        }
        return best;
    }

    // -------- the supply line -----------------------------------------------

    /**
     * Supply after a day, in percent: in enemy land it loses the enemy-land
     * loss; within the supply line it regains; otherwise it decays by the
     * out-of-reach loss; always stays in 0..100.
     */
    public static int supplyAfter(int supply, boolean inReach, boolean enemyLand, RealmRules.March m) {
        // Enemy land takes priority over being in reach, so a depot nearby does not stop the loss
        // on hostile ground.
        int next = enemyLand ? supply - m.enemyLandLoss()
            : inReach ? supply + m.supplyRegain() : supply - m.outOfReachLoss();
        return Math.clamp(next, 0, 100);
    }

    /**
     * How hungry the army is, 0..1: 0 at or above the {@code low} mark, rising
     * linearly to 1 at supply 0. The same curve feeds both the desertion and
     * the morale drain. Disabled when {@code low <= 0}.
     */
    public static double hunger(int supply, RealmRules.March m) {
        if (m.lowSupply() <= 0 || supply >= m.lowSupply()) return 0;
        // For example, with low=40 and supply 10: (40-10)/40 gives 0.75. A negative supply is
        // treated as 0, so hunger never goes above 1.
        return (double) (m.lowSupply() - Math.max(0, supply)) / m.lowSupply();
    }

    /**
     * The men an underfed army loses this day, weighted by {@link #hunger}:
     * 0 unless its supply is below the {@code low} mark; the loss climbs to
     * {@code attritionPercent} of the whole host at supply 0 (rounded up, so
     * any hunger costs at least one man). Never more than the men present. A
     * disabled rule ({@code attritionPercent <= 0}) or an empty host loses
     * nothing.
     */
    public static int attritionMen(int size, int supply, RealmRules.March m) {
        double h = hunger(supply, m);
        if (size <= 0 || h <= 0 || m.attritionPercent() <= 0) return 0;
        // The -1e-9 stops a product that is exactly whole, such as 3.0000000001, from being
        // rounded up to an extra man. Any other positive value still rounds up to at least 1.
        return (int) Math.min(size, Math.ceil((double) size * (m.attritionPercent() / 100.0) * h - 1e-9));
    }

    /** The morale an underfed army loses this day: rises linearly with {@link #hunger} to the per-day peak at supply 0. */
    public static int attritionMorale(int supply, RealmRules.March m) {
        double h = hunger(supply, m);
        // The same epsilon ceiling as attritionMen: any hunger costs at least one morale point
        // when the peak is positive.
        return h <= 0 ? 0 : (int) Math.ceil(m.attritionMorale() * h - 1e-9);
    }

    /**
     * Did two armies close to {@code radius}? Crossing inward - not merely
     * sitting inside it. The caller remembers last pass's separation, so two
     * armies standing still inside the radius never trigger again.
     */
    public static boolean closing(double before, double after, int radius) {
        // It needs strictly outside before and inside or on after, so armies that start inside the
        // radius never trigger.
        return before > radius && after <= radius;
    }

    /**
     * One supply reading: the own holding the army draws on (empty when out
     * of reach), the haul distance to it, whether it is within the supply
     * reach, and whether the army stands in enemy land.
     */
    public record Supply(String source, double road, boolean inReach, boolean enemyLand) {}

    // -------- the contact effect - pluggable --------------------------------

    /** What happens when two armies of different factions close on each other. */
    @FunctionalInterface
    public interface Contact {
        void meet(RealmLedger ledger, RealmArmy a, RealmArmy b);
    }

    public static Supply supply(RealmLedger ledger, RealmArmy army, RealmRules.March m) {
        Pt here = new Pt(army.x, army.z);
        // Enemy land: the nearest holding decides, within the territory radius.
        Holding nearest = null;
        double nearestD = Double.MAX_VALUE;
        List<Holding> own = new ArrayList<>();
        for (Holding h : ledger.holdings.values()) {
            double d = Math.hypot(h.x - army.x, h.z - army.z);
            if (d < nearestD) { nearestD = d; nearest = h; }
            if (h.faction.equals(army.faction)) own.add(h);
        }
        // Only the single nearest holding decides. A closer own holding masks an enemy one, and
        // beyond the radius the land is neutral.
        boolean enemyLand = nearest != null && nearestD <= m.territoryRadius()
            && !nearest.faction.equals(army.faction);
        // Standing at an own holding: supplied on the spot, no haul.
        Holding standing = ledger.holdings.get(army.at);
        if (standing != null && standing.faction.equals(army.faction)) {
            return new Supply(standing.name, 0, true, enemyLand);
        }
        // A marcher hauls along its legs; anyone else pays the straight line with a road detour allowance.
        String source = "";
        double best = Double.POSITIVE_INFINITY;
        Order o = army.order;
        for (Holding h : own) {
            double road;
            // A pending order has no legs to project onto, so it falls back to the straight line.
            if (o != null && o.planned()) {
                road = roadReach(o.legs, o.progress, List.of(new Pt(h.x, h.z)), m.depotRadius());
            } else {
                // The 1.25 is an allowance for a straight line that is shorter than any real road.
                road = here.dist(new Pt(h.x, h.z)) * 1.25;
            }
            if (road < best) { best = road; source = h.name; }
        }
        boolean inReach = best <= m.supplyReach();
        // The source is blanked when out of reach, but road still carries the best distance found,
        // possibly infinity.
        return new Supply(inReach ? source : "", best, inReach, enemyLand);
    }

    /** One day of supply for an army: update supply, lose men and morale to hunger. Returns the men lost. */
    static int supplyDay(RealmLedger ledger, RealmArmy army, RealmRules.March m) {
        Supply s = supply(ledger, army, m);
        army.supply = supplyAfter(army.supply, s.inReach(), s.enemyLand(), m);
        // Attrition reads the supply after today's update, so the day that first drops below the
        // low mark already costs men.
        int lost = attritionMen(army.size(), army.supply, m);
        RealmArmies.desert(army.men, lost);
        army.morale = Math.max(0, army.morale - attritionMorale(army.supply, m));
        if (lost > 0) {
            ledger.note("Army " + army.id + " of the " + Realm.factionName(army.faction) + " lost " + lost
                + " men to hunger and sickness" + (s.enemyLand() ? " in enemy land" : " beyond its supply line")
                + " (supply " + army.supply + ").");
        }
        return lost;
    }

    /** Both armies halt where they stand. */
    public static final Contact HALT = (ledger, a, b) -> {
        if (a.order != null) a.order = a.order.halt();
        if (b.order != null) b.order = b.order.halt();
        ledger.note("Army " + a.id + " of the " + Realm.factionName(a.faction) + " met army " + b.id + " of the "
            + Realm.factionName(b.faction) + " in the field near " + a.x + ", " + a.z + "; both halted.");
    };

    /**
     * Both armies halt and close up: a lone marcher steps onto the army it
     * met; otherwise both meet at the midpoint.
     */
    public static final Contact MEET = (ledger, a, b) -> {
        // Read before HALT runs, because halting keeps the legs, and planned() is what tells a
        // marcher apart from a stationary army.
        boolean aMoves = a.order != null && a.order.planned();
        boolean bMoves = b.order != null && b.order.planned();
        HALT.meet(ledger, a, b);
        if (aMoves && !bMoves) {
            a.x = b.x;
            a.z = b.z;
        } else if (bMoves && !aMoves) {
            b.x = a.x;
            b.z = a.z;
        } else {
            // Both armies marching, or both stationary: they meet at the rounded midpoint.
            int mx = (int) Math.round((a.x + b.x) / 2.0);
            int mz = (int) Math.round((a.z + b.z) / 2.0);
            b.x = mx;
            a.x = mx;
            b.z = mz;
            a.z = mz;
        }
    };

    /**
     * Volatile so that a replacement Contact set from another thread is seen by the server-thread
     * advance pass.
     */
    public static volatile Contact contact = MEET;

    /** Prefix of a destination key that names a point in the field rather than a holding. */
    public static final String FIELD = "field:";

    // -------- orders --------------------------------------------------------

    /** Lift a halt; the army snaps back onto its road. */
    public static boolean resume(RealmLedger ledger, RealmArmy army) {
        Order o = army.order;
        if (o == null || !o.halted()) return false;
        // The stored progress is kept, so the army resumes from where it halted along the legs.
        army.order = new Order(o.dest(), o.legs(), o.progress(), false);
        if (o.planned()) {
            // Snaps the position back onto the road, because a contact may have moved x and z off
            // the polyline.
            Pt p = position(o.legs(), o.progress());
            army.x = (int) Math.round(p.x());
            army.z = (int) Math.round(p.z());
        }
        ledger.setDirty();
        return true;
    }

    /** The army's faction's holding closest to it, or null. */
    public static Holding nearestOwn(RealmLedger ledger, RealmArmy army) {
        Holding best = null;
        double bestD = Double.MAX_VALUE;
        for (Holding h : ledger.holdings.values()) {
            if (!h.faction.equals(army.faction)) continue;
            double d = Math.hypot(h.x - army.x, h.z - army.z);
            if (d < bestD) { bestD = d; best = h; }
        }
        return best;
    }

    /** Order a march to a holding; refused when there is none or the army already stands there. */
    public static boolean order(RealmLedger ledger, RealmArmy army, Holding dest, List<Leg> legs) {
        if (dest == null || dest.id.key().equals(army.at)) return false;
        return orderTo(ledger, army, dest.id.key(), legs);
    }

    public static String fieldKey(int x, int z) {
        return FIELD + x + ":" + z;
    }

    /** The {@code {x, z}} of a field key, or null when {@code dest} is not one. */
    public static int[] fieldPos(String dest) {
        if (dest == null || !dest.startsWith(FIELD)) return null;
        String[] p = dest.substring(FIELD.length()).split(":");
        try {
            return p.length == 2 ? new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Order a march to a point in the field; refused when the army already stands there. */
    public static boolean orderField(RealmLedger ledger, RealmArmy army, int x, int z, List<Leg> legs) {
        // A tolerance of 2 blocks; it applies only when the army is in the field, not standing at
        // a holding.
        if (army.at.isEmpty() && Math.abs(army.x - x) <= 2 && Math.abs(army.z - z) <= 2) return false;
        return orderTo(ledger, army, fieldKey(x, z), legs);
    }

    public static boolean orderField(MinecraftServer server, RealmArmy army, int x, int z) {
        RealmLedger ledger = Realm.found(server);
        if (!orderField(ledger, army, x, z, List.of())) return false;
        request(server, ledger, army);
        return true;
    }

    /** A readable name for a destination key. */
    public static String destName(RealmLedger ledger, String dest) {
        int[] f = fieldPos(dest);
        if (f != null) return "the field at " + f[0] + ", " + f[1];
        Holding h = ledger.holdings.get(dest);
        return h == null ? "?" : h.name;
    }

    private static boolean orderTo(RealmLedger ledger, RealmArmy army, String key, List<Leg> legs) {
        // The order always starts pending with progress 0, even if legs are given; planned() then
        // fills it only if the order still matches.
        army.order = new Order(key, List.of(), 0.0, false);
        if (!legs.isEmpty()) planned(ledger, army.id, key, legs);
        ledger.setDirty();
        return true;
    }

    /** Fill a pending order with its planned legs; ignored if the order changed meanwhile. */
    static void planned(RealmLedger ledger, String armyId, String dest, List<Leg> legs) {
        RealmArmy army = ledger.armies.get(armyId);
        // Drops stale results: the army is gone, the order is stopped or replaced, or it is
        // already planned. An empty leg list would leave the order pending.
        if (army == null || army.order == null || army.order.planned() || !army.order.dest().equals(dest)
            || legs.isEmpty()) return;
        army.order = new Order(dest, legs, 0.0, army.order.halted());
        Holding from = ledger.holdings.get(army.at);
        // The army leaves its holding only once the route exists, so a pending army still draws
        // supply on the spot.
        army.at = "";
        double days = daysLeft(legs, 0, pace(army.men, RealmRules.of(army.faction).army().march()));
        ledger.note("Army " + army.id + " of the " + Realm.factionName(army.faction) + " marches from "
            + (from == null ? "the field" : from.name) + " to " + destName(ledger, dest) + ": "
            + Math.round(length(legs)) + " blocks, about "
            + String.format(Locale.ROOT, "%.1f", days) + " days.");
        ledger.setDirty();
    }

    public static boolean halt(RealmLedger ledger, RealmArmy army) {
        if (army.order == null || army.order.halted()) return false;
        army.order = army.order.halt();
        ledger.setDirty();
        return true;
    }

    public static boolean stop(RealmLedger ledger, RealmArmy army) {
        if (army.order == null) return false;
        army.order = null;
        ledger.setDirty();
        return true;
    }

    /** Armies whose order still waits for its route. */
    public static List<RealmArmy> unplanned(RealmLedger ledger) {
        List<RealmArmy> out = new ArrayList<>();
        for (RealmArmy a : ledger.armies.values()) {
            if (a.order != null && !a.order.planned()) out.add(a);
        }
        return out;
    }

    /**
     * Move every marching army forward by {@code days}, arrive those at the
     * end of their road, then run {@link #contact} for each pair of armies of
     * different factions that closed on each other during this pass.
     */
    public static void advance(RealmLedger ledger, Function<String, RealmRules> rulesOf, double days) {
        if (days <= 0) return;
        // A snapshot: arrive() and contact may change the ledger, and bx/bz must line up with the
        // positions from before this pass.
        List<RealmArmy> all = new ArrayList<>(ledger.armies.values());
        double[] bx = new double[all.size()];
        double[] bz = new double[all.size()];
        Set<String> moved = new HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            RealmArmy a = all.get(i);
            bx[i] = a.x;
            bz[i] = a.z;
            Order o = a.order;
            if (o == null || !o.planned() || o.halted()) continue;
            RealmRules.March m = rulesOf.apply(a.faction).army().march();
            double s = advance(o.legs(), o.progress(), pace(a.men, m) * days);
            // No forward progress means the army is not counted as moved, so it cannot start a
            // contact by itself.
            if (s == o.progress()) continue;
            moved.add(a.id);
            a.order = o.at(s);
            Pt p = position(o.legs(), s);
            a.x = (int) Math.round(p.x());
            a.z = (int) Math.round(p.z());
            // The 1e-6 allows for floating-point drift in advance(), so an army at the end still
            // arrives.
            if (s >= o.length() - 1e-6) arrive(ledger, a);
        }
        if (moved.isEmpty()) return;
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                RealmArmy a = all.get(i);
                RealmArmy b = all.get(j);
                // At least one of the two must have moved this pass. Armies removed from the
                // ledger during the pass are skipped.
                if (a.faction.equals(b.faction) || !(moved.contains(a.id) || moved.contains(b.id))
                    || !ledger.armies.containsKey(a.id) || !ledger.armies.containsKey(b.id)) continue;
                // The radius comes from a's faction rules, so with asymmetric rules the order of
                // the pair matters.
                int r = rulesOf.apply(a.faction).army().march().contactRadius();
                double before = Math.hypot(bx[i] - bx[j], bz[i] - bz[j]);
                double after = Math.hypot(a.x - b.x, a.z - b.z);
                if (closing(before, after, r)) contact.meet(ledger, a, b);
            }
        }
        ledger.setDirty();
    }

    /**
     * Clears the order first, so the army leaves the marching set even when the destination turns
     * out to be gone.
     */
    private static void arrive(RealmLedger ledger, RealmArmy a) {
        String dest = a.order.dest();
        a.order = null;
        int[] field = fieldPos(dest);
        if (field != null) {
            a.at = "";
            a.x = field[0];
            a.z = field[1];
            ledger.note("Army " + a.id + " of the " + Realm.factionName(a.faction) + " halts in the field at "
                + field[0] + ", " + field[1] + ".");
            return;
        }
        Holding h = ledger.holdings.get(dest);
        if (h == null) {
            ledger.note("Army " + a.id + " of the " + Realm.factionName(a.faction)
                + " found nothing at the end of its road.");
            return;
        }
        a.at = dest;
        a.x = h.x;
        a.z = h.z;
        ledger.note(h.faction.equals(a.faction)
            ? "Army " + a.id + " of the " + Realm.factionName(a.faction) + " reached " + h.name + "."
            : "Army " + a.id + " of the " + Realm.factionName(a.faction) + " stands before " + h.name + " of the "
                + Realm.factionName(h.faction) + ".");
    }

    // -------- the server side -----------------------------------------------

    /** Route requests in flight, as {@code armyId>destKey}. */
    private static final Set<String> PLANNING = new HashSet<>();
    private static MinecraftServer clockServer;
    private static long lastClock;

    public static boolean order(MinecraftServer server, RealmArmy army, Holding dest) {
        RealmLedger ledger = Realm.found(server);
        if (!order(ledger, army, dest, List.of())) return false;
        request(server, ledger, army);
        return true;
    }

    /**
     * Ask for the army's route off-thread; the result is applied back on the
     * server thread, falling back to a straight line when no road route exists.
     * An order to a destination that no longer exists is dropped.
     */
    private static void request(MinecraftServer server, RealmLedger ledger, RealmArmy army) {
        String key = army.order.dest();
        int[] field = fieldPos(key);
        Holding dest = field != null ? null : ledger.holdings.get(key);
        if (field == null && dest == null) {
            army.order = null;
            return;
        }
        int gx = field != null ? field[0] : dest.x;
        int gz = field != null ? field[1] : dest.z;
        String id = army.id;
        // Deduplicates by army and destination, so tick() does not start a second plan for the
        // same pending order every call.
        if (!PLANNING.add(id + ">" + key)) return;
        double sx = army.x;
        double sz = army.z;
        // The start is captured now; the army does not move while pending, so the route still
        // begins where the army stands.
        WarCampaign.planRealmRoute(server.overworld(), sx, sz, gx, gz).thenAccept(route -> server.execute(() -> {
            // Runs on the server thread, so PLANNING and the ledger are only touched there.
            PLANNING.remove(id + ">" + key);
            List<Leg> legs = route.map(RealmMarch::legs).filter(l -> !l.isEmpty())
                .orElseGet(() -> straight(sx, sz, gx, gz));
            // Looks the ledger up again, because the server's ledger may have been replaced while
            // the route was being planned.
            planned(Realm.found(server), id, key, legs);
        }));
    }

    /** Advance the marches by the game time since the last call (capped), then request pending routes. */
    public static void tick(MinecraftServer server) {
        RealmLedger ledger = Realm.found(server);
        long now = server.overworld().getOverworldClockTime();
        RealmRules.Clock clock = Realm.rules().clock();
        // A new server instance resets the clock baseline and forgets the requests in flight from
        // the old server.
        if (clockServer != server) {
            clockServer = server;
            lastClock = now;
            PLANNING.clear();
        }
        // Caps the catch-up after a long gap to maxCatchUpDays. A clock that went backwards gives
        // a negative dt, which is skipped.
        long dt = Math.min(now - lastClock, (long) clock.ticksPerDay() * clock.maxCatchUpDays());
        lastClock = now;
        if (dt > 0) advance(ledger, Realm::rules, (double) dt / clock.ticksPerDay());
        for (RealmArmy a : unplanned(ledger)) request(server, ledger, a);
    }
}
