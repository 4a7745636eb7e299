package com.syrobex.murimcraft.war.route;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An army's column on its route: an anchor at arc length {@link #s()} that walks the route
 * at the pace of the slowest body, with one slot per body behind it (a ragged band when the
 * force marches loose). Bodies report where they stand; the anchor waits for stragglers and
 * the column counts as blocked when it stops making way. Near a foe, or at the route's end,
 * the column deploys into a line facing the foe and, after a short while, releases its bodies
 * to fight.
 */
public class Detachment {

    /** Ticks between deploying and releasing the bodies. */
    public static final long DEPLOY_TICKS = 60L;
    /** Ticks without progress after which a marching column is blocked. */
    public static final long BLOCK_TICKS = 100L;
    /** A body this far behind its slot is a straggler. */
    public static final double STRAGGLE = 6.0;
    /** The anchor waits while the worst straggler is this far behind. */
    public static final double WAIT = 14.0;
    /** Reports older than this are forgotten. */
    static final long REPORT_TTL = 100L;
    /** Bodies abreast in a deployed line. */
    public static final int LINE = 12;

    private final ArmyRoute route;
    private double s;
    private int count;
    private double speed;
    /**
     * Long.MIN_VALUE marks "never synced", and progressAt uses the same mark.
     */
    private long lastSync = Long.MIN_VALUE;
    private double progressS;
    private long progressAt = Long.MIN_VALUE;
    private boolean engaged;
    private boolean loose;
    private long seed;
    private boolean deployed;
    private long deployAt;
    private boolean released;
    private double anchorX;
    private double anchorZ;
    private final double[] facing = {0.0, 1.0};
    private int[] kinds = new int[0];
    /** index → {x, z, lag, tick} of each body's last report. */
    private final Map<Integer, double[]> reports = new HashMap<>();

    public Detachment(ArmyRoute route, double s) {
        this.route = route;
        // The starting arc length is clamped into [0, route length].
        this.s = Math.max(0.0, Math.min(route.length(), s));
        this.progressS = this.s;
    }

    public ArmyRoute route() {
        return route;
    }

    /** The anchor's arc length along the route. */
    public double s() {
        return s;
    }

    public int revision() {
        return route.revision();
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
    }

    /** Anchor speed, blocks per tick. */
    public void setSpeed(double speed) {
        this.speed = Math.max(0.0, speed);
    }

    public double speed() {
        return speed;
    }

    public boolean engaged() {
        return engaged;
    }

    public void setEngaged(boolean engaged) {
        this.engaged = engaged;
    }

    /** A loose force scatters in a band; {@code seed} keeps each figure's place. */
    public void setLoose(boolean loose, long seed) {
        this.loose = loose;
        this.seed = seed;
    }

    public boolean loose() {
        return loose;
    }

    public long seed() {
        return seed;
    }

    /** Files abreast of the column. */
    public int files() {
        return ColumnLayout.FILES;
    }

    public boolean arrived() {
        // The column counts as arrived half a block short of the route's end.
        return s >= route.length() - 0.5;
    }

    /** Advance the anchor by the ticks since the last sync, waiting for stragglers. */
    public void sync(long now) {
        // The first sync moves nothing (dt 0), and a clock that runs backwards is clamped to 0 so
        // the anchor never steps back.
        long dt = lastSync == Long.MIN_VALUE ? 0L : Math.max(0L, now - lastSync);
        lastSync = now;
        if (progressAt == Long.MIN_VALUE) progressAt = now;
        // The anchor holds while deployed, engaged, arrived, or while any fresh report lags WAIT
        // (14) blocks or more.
        if (!deployed && !engaged && !arrived() && worstLag(now) < WAIT) {
            s = Math.min(route.length(), s + speed * dt);
        }
        // Half a block of way made counts as progress.
        if (s - progressS >= 0.5 || deployed || engaged || arrived()) {
            // Holding still while deployed, engaged or arrived also refreshes the clock, so the
            // block timer starts from zero when the march resumes.
            progressS = s;
            progressAt = now;
        }
    }

    /** A body's report of where it stands; its lag behind its slot is kept. */
    public void report(int index, double x, double z, long now) {
        ColumnLayout.Slot slot = slot(index);
        // A loose body's lag is its straight-line distance to its slot; a column body's lag comes
        // from ColumnLayout.lag along the route.
        double lag = loose ? Math.hypot(x - slot.x(), z - slot.z()) : ColumnLayout.lag(route, slot, x, z);
        // One report per index; a newer report replaces the older one.
        reports.put(index, new double[]{x, z, lag, now});
    }

    private double worstLag(long now) {
        double worst = 0.0;
        for (double[] r : reports.values()) {
            // Stale reports are ignored here but never removed from the map.
            if (now - (long) r[3] <= REPORT_TTL) worst = Math.max(worst, r[2]);
        }
        return worst;
    }

    /** Whether the marching column has made no way for a while. */
    public boolean blocked(long now) {
        // A column that is not meant to move (speed 0, never synced, holding or arrived) is never
        // blocked.
        if (deployed || engaged || arrived() || speed <= 0.0 || progressAt == Long.MIN_VALUE) return false;
        return now - progressAt >= BLOCK_TICKS;
    }

    /** The centre of the stragglers, or null when none reported lately. */
    public double[] stuckCentre(long now) {
        double x = 0, z = 0;
        int n = 0;
        for (double[] r : reports.values()) {
            // Stale reports and bodies within STRAGGLE of their slot are skipped.
            if (now - (long) r[3] > REPORT_TTL || r[2] < STRAGGLE) continue;
            x += r[0];
            z += r[1];
            n++;
        }
        if (n == 0) {
            // Nobody straggles: the column itself is stuck at its anchor.
            if (!blocked(now)) return null;
            Pt at = route.pointAt(s);
            return new double[]{at.x(), at.z()};
        }
        // The mean position of the stragglers: two at (0, 0) and (10, 4) give (5, 2).
        return new double[]{x / n, z / n};
    }

    /** The share of reporting bodies that straggle. */
    public double stuckShare(long now) {
        int all = 0, stuck = 0;
        for (double[] r : reports.values()) {
            if (now - (long) r[3] > REPORT_TTL) continue;
            all++;
            if (r[2] >= STRAGGLE) stuck++;
        }
        // For example 3 straggling out of 12 fresh reports gives 0.25; no fresh reports gives 0.
        return all == 0 ? 0.0 : stuck / (double) all;
    }

    /** Form a line at the anchor, facing {@code (fx, fz)}; {@code kinds} is each body's unit kind. */
    public void deploy(double fx, double fz, long now, int[] kinds) {
        Pt at = route.pointAt(s);
        anchorX = at.x();
        anchorZ = at.z();
        double dx = fx - anchorX, dz = fz - anchorZ;
        double len = Math.hypot(dx, dz);
        // A foe at the anchor has no direction, so the route's tangent is used; if that is zero
        // too, the previous facing (initially +z) is kept.
        if (len > 1e-6) {
            facing[0] = dx / len;
            facing[1] = dz / len;
        } else {
            double[] t = route.tangentAt(s);
            if (t[0] != 0 || t[1] != 0) {
                facing[0] = t[0];
                facing[1] = t[1];
            }
        }
        // A copy is kept, so later changes to the caller's array do not reshuffle the line.
        this.kinds = kinds.clone();
        deployed = true;
        // Deploying again restarts the release countdown.
        released = false;
        deployAt = now;
    }

    public boolean deployed() {
        return deployed;
    }

    /** Releases the bodies once the line has stood {@link #DEPLOY_TICKS}; answers whether released. */
    public boolean release(long now) {
        // Once released the flag stays true until the next deploy.
        if (deployed && !released && now - deployAt >= DEPLOY_TICKS) released = true;
        return released;
    }

    public boolean released() {
        return released;
    }

    /** The line's facing {@code {fx, fz}}. */
    public double[] facing() {
        // A copy is returned, so callers cannot turn the line.
        return facing.clone();
    }

    public long deployAge(long tick) {
        // -1 when the column is not deployed.
        return deployed ? tick - deployAt : -1L;
    }

    /**
     * The slot of body {@code index}: its place in the deployed line, else in the column.
     * In the line the melee kinds stand in front and archers (kind 1) behind.
     */
    public ColumnLayout.Slot slot(int index) {
        if (deployed) {
            // Indices past the kinds array stand in the front rank with the melee.
            int rank = index < kinds.length && kinds[index] == 1 ? 1 : 0;
            // Melee take rows 0 and 1, archers rows 2 and 3; each run of LINE indices alternates
            // between the two rows of its rank, so melee index 13 is row 1, file 1.
            int row = rank * 2 + (index / LINE) % 2;
            int file = index % LINE;
            // Files are centred on the anchor: file 0 stands 5.5 LATERAL to one side, file 11 5.5
            // to the other.
            double lat = (file - (LINE - 1) / 2.0) * ColumnLayout.LATERAL;
            // (fz, -fx) is the lateral direction, as in ColumnLayout.
            double x = anchorX + facing[1] * lat - facing[0] * row * ColumnLayout.SPACING;
            double z = anchorZ - facing[0] * lat - facing[1] * row * ColumnLayout.SPACING;
            return new ColumnLayout.Slot(x, z, facing[0], facing[1], s, row, file, LINE, lat);
        }
        if (loose) return LooseBand.slot(route.pointAt(s), route.tangentAt(s), s, seed, index);
        return ColumnLayout.slot(route, s, index, files());
    }

    public String describe(long tick) {
        return String.format(Locale.ROOT,
                "column rev=%d s=%.1f/%.1f count=%d speed=%.3f loose=%s engaged=%s deployed=%s age=%d released=%s",
                revision(), s, route.length(), count, speed, loose, engaged, deployed, deployAge(tick), released);
    }
}
