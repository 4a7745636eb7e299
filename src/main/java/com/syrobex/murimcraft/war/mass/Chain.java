package com.syrobex.murimcraft.war.mass;

import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarOrders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Chain of command: posts for the general, battalions, company captains and team leaders,
 * the standing orders set at them and how those resolve down to teams, and the arithmetic
 * that turns a line's orders into combat shares.
 */
public final class Chain {

    // --- Levels: 0 general, 1 battalion, 2 company captain, 3 leader ---
    public static final int GENERAL = 0, BATTALION = 1, CAPTAIN = 2, LEADER = 3;
    /**
     * Each company holds four squads and each battalion four companies; squad q of company index j
     * is team (j, q).
     */
    public static final int SQUADS_PER_COMPANY = 4;
    public static final int COMPANIES_PER_BATTALION = 4;
    /** Morale lost when a post falls, by level. */
    public static final int[] MORALE_LOSS = {0, 8, 4, 1};
    /** Ticks a fallen post stays leaderless before it is replaced. */
    public static final long REPLACE_TICKS = 60 * 20;

    // -----------------------------------------------------------------------
    // Post ids: the level sits in bits 12-13; companies and teams also carry
    // their unit type and index, so a post's parent can be computed.
    // -----------------------------------------------------------------------

    public static int general() { return 0; }

    /**
     * Battalion index is masked to 12 bits; indices of 4096 or more wrap onto lower battalions.
     */
    public static int battalion(int b) { return 0x1000 | (b & 0xFFF); }

    /**
     * Layout: level 2 in bits 12-13, unit type in bits 6-8, company index in bits 0-5.
     */
    public static int company(int type, int c) { return 0x2000 | (type & 7) << 6 | (c & 0x3F); }

    /**
     * Layout: level 3 in bits 12-13, unit type in bits 8-10, squad in bits 2-7, team-in-squad in
     * bits 0-1.
     */
    public static int team(int type, int j, int q) { return 0x3000 | (type & 7) << 8 | (j & 0x3F) << 2 | (q & 3); }

    /**
     * Only two bits are read, so any post id keeps its level from 0 to 3.
     */
    public static int level(int post) { return post >>> 12 & 3; }

    /** Unit type of a company or team post; -1 for the others. */
    public static int typeOf(int post) {
        return switch (level(post)) {
            case CAPTAIN -> (post >>> 6) & 7;
            case LEADER -> (post >>> 8) & 7;
            default -> -1;
        };
    }

    /** Company index of a company or team post; -1 for the others. */
    public static int companyIndex(int post) {
        // A team's company is its squad number divided by four; squad 9 lies in company 2.
        return level(post) == CAPTAIN ? post & 63 : level(post) == LEADER ? (post >>> 2 & 63) / SQUADS_PER_COMPANY : -1;
    }

    /** The post's index within its level. */
    public static int index(int post) {
        return switch (level(post)) {
            case BATTALION -> post & 0xFFF;
            case CAPTAIN -> post & 63;
            // For a team this is squad times 4 plus team-in-squad; the type bits are excluded.
            case LEADER -> post & 0xFF;
            default -> 0;
        };
    }

    /** Text key of a post, with 1-based numbers; read back by {@link #parse}. */
    public static String key(int post) {
        return switch (level(post)) {
            case BATTALION -> "battalion:" + (index(post) + 1);
            // Keys print 1-based indices while ids hold 0-based ones, and parse subtracts one
            // again.
            case CAPTAIN -> "company:" + UnitType.values()[typeOf(post)].id() + ":" + (index(post) + 1);
            // The team key prints squad and team-in-squad, not the company.
            case LEADER -> "team:" + UnitType.values()[typeOf(post)].id() + ":"
                    + ((post >>> 2 & 63) + 1) + ":" + ((post & 3) + 1);
            default -> "general";
        };
    }

    /** Parses a key made by {@link #key}; -1 if malformed. */
    public static int parse(String key) {
        // Case and surrounding space are ignored; a missing or non-numeric part throws and the
        // catch turns it into -1.
        String[] p = key.trim().toLowerCase(Locale.ROOT).split(":");
        try {
            return switch (p[0]) {
                case "general" -> p.length == 1 ? general() : -1;
                case "battalion" -> {
                    int b = Integer.parseInt(p[1]) - 1;
                    // Limit matches the 12-bit field, but one less, so index 4095 is not accepted.
                    yield p.length == 2 && b >= 0 && b < 0xFFF ? battalion(b) : -1;
                }
                case "company" -> {
                    UnitType t = UnitType.byId(p[1]);
                    int c = Integer.parseInt(p[2]) - 1;
                    yield p.length == 3 && t != null && c >= 0 && c < 64 ? company(t.ordinal(), c) : -1;
                }
                case "team" -> {
                    UnitType t = UnitType.byId(p[1]);
                    int j = Integer.parseInt(p[2]) - 1;
                    int q = Integer.parseInt(p[3]) - 1;
                    yield p.length == 4 && t != null && j >= 0 && j < 64 && q >= 0 && q < 4
                            ? team(t.ordinal(), j, q) : -1;
                }
                default -> -1;
            };
        } catch (RuntimeException nope) {
            // Catches index errors from short keys and number-format errors alike.
            return -1;
        }
    }

    /** Rank from post level: general 4 > battalion 3 > captain 2 > leader 1. */
    public static int rank(int post) { return 4 - level(post); }

    // -----------------------------------------------------------------------
    // The post table.
    // -----------------------------------------------------------------------

    public static final class Post {
        /**
         * The packed post id described above.
         */
        public final int id;
        /** The player holding the post, or null. */
        public UUID player;
        /** The standing order set at this post, if any. */
        public Standing standing;
        /** Counts how often the post has fallen. */
        public int generation;
        /** Tick the post fell, {@link Long#MIN_VALUE} while it has a leader. */
        public long fallenAt = Long.MIN_VALUE;
        /**
         * Posts are created only through post(), so each id maps to one object.
         */
        Post(int id) { this.id = id; }

        /**
         * The MIN_VALUE sentinel is why fall() stores the real tick; a post that fell at that
         * exact tick would read as led.
         */
        public boolean leaderless() { return fallenAt != Long.MIN_VALUE; }
    }

    /**
     * Posts are never removed, so a unit that shrinks keeps its old posts.
     */
    private final java.util.Map<Integer, Post> posts = new java.util.HashMap<>();
    /** Company post id -> battalion index, dealt once when the company first appears. */
    private final java.util.Map<Integer, Integer> battalionOf = new java.util.HashMap<>();
    /**
     * Counts companies dealt so far; every fourth company starts a new battalion.
     */
    private int dealt;
    /** Orders companies chose for themselves, by company post id. */
    private final Map<Integer, LocalOrder> adapt = new HashMap<>();

    /** Creates the posts for the given unit counts per type. A company is dealt to a
     *  battalion the first time it appears and keeps it afterwards. */
    public void sync(int[] counts) {
        // The general post always exists, even with no units.
        post(general());
        for (int t = 0; t < UnitType.COUNT && t < counts.length; t++) {
            int squads = FigureLayout.squads(counts[t]);
            for (int c = 0; c < companies(counts[t]); c++) {
                int co = company(t, c);
                post(co);
                // Dealing follows the order companies first appear across types, so battalions can
                // mix unit types and keep them after counts change.
                if (!battalionOf.containsKey(co)) battalionOf.put(co, dealt++ / COMPANIES_PER_BATTALION);
                post(battalion(battalionOf.get(co)));
            }
            // Teams are made per squad, four to each; a partly filled last company still has all
            // its teams.
            for (int j = 0; j < squads; j++) for (int q = 0; q < SQUADS_PER_COMPANY; q++) post(team(t, j, q));
        }
    }

    /**
     * Rounds up: 9 squads give 3 companies.
     */
    public static int companies(int count) {
        return (FigureLayout.squads(count) + SQUADS_PER_COMPANY - 1) / SQUADS_PER_COMPANY;
    }

    /**
     * Creates the post on first use; find() only looks up.
     */
    public Post post(int id) { return posts.computeIfAbsent(id, Post::new); }

    public Post find(int id) { return posts.get(id); }

    /**
     * A live view of the table; changes to the posts show through it.
     */
    public Collection<Post> posts() { return posts.values(); }

    /** Battalion index of a company, or -1 if it has not been dealt yet. */
    public int battalionOf(int company) { return battalionOf.getOrDefault(company, -1); }

    /** The post directly above; -1 for the general. */
    public int parent(int post) {
        // Parents go team to company to battalion to general, which ends above() after at most
        // three steps.
        return switch (level(post)) {
            case BATTALION -> general();
            // A company not yet dealt to a battalion answers to the general.
            case CAPTAIN -> battalionOf.containsKey(post) ? battalion(battalionOf.get(post)) : general();
            case LEADER -> company(typeOf(post), companyIndex(post));
            default -> -1;
        };
    }

    /** A post's superiors, nearest first. */
    public List<Integer> above(int post) {
        // Sized for the longest chain, a team's three superiors.
        List<Integer> out = new ArrayList<>(3);
        for (int p = parent(post); p >= 0; p = parent(p)) out.add(p);
        return out;
    }

    /** Whether `post` is `ancestor` or sits below it. */
    public boolean under(int post, int ancestor) {
        // A post counts as under itself, so a rally at a post includes the post.
        if (post == ancestor) return true;
        for (int p : above(post)) if (p == ancestor) return true;
        return false;
    }

    // -----------------------------------------------------------------------
    // Standing orders.
    // -----------------------------------------------------------------------

    public record Standing(LocalOrder order, int rank, int minute, String issuer) {}

    /** Whether an order was entered; if refused, who set the order that countermanded it. */
    public record Answer(boolean given, String by) {
        public static final Answer GIVEN = new Answer(true, "");
    }

    /** Sets a standing order at `post` (FOLLOW clears it). Refused if a superior's standing
     *  order countermands it; otherwise the standing orders of every post below are cleared. */
    public Answer order(int post, LocalOrder order, int minute, String issuer) {
        // Every superior's standing order is judged; the first that countermands refuses the order
        // and names its issuer.
        for (int p : above(post)) {
            Post superior = posts.get(p);
            if (superior == null || superior.standing == null) continue;
            if (WarOrders.judge(rank(post), superior.standing.rank(),
                    superior.standing.minute(), minute) == WarOrders.Verdict.COUNTERMANDED) {
                return new Answer(false, superior.standing.issuer());
            }
        }
        // The post is created on demand, so an order can be set at a post sync() never made.
        Post at = post(post);
        at.standing = order == LocalOrder.FOLLOW ? null
                : new Standing(order, rank(post), minute, issuer);
        // Orders below are cleared so the new one is not shadowed by a nearer standing order in
        // resolve().
        for (Post p : posts.values()) {
            if (p.id != post && p.standing != null && under(p.id, post)) p.standing = null;
        }
        return Answer.GIVEN;
    }

    // -----------------------------------------------------------------------
    // Rally: clears the orders below a post and restores leaderless teams under it.
    // -----------------------------------------------------------------------

    public record Rally(boolean given, String by, long waitTicks, int raised) {}

    private final java.util.Map<Integer, Long> rallied = new java.util.HashMap<>();
    /** Cooldown between rallies from the same post. */
    public static final long RALLY_TICKS = REPLACE_TICKS;
    /**
     * Not used in the shown code.
     */
    public static final int RALLY_MORALE = 3;

    public Rally rally(int post, int minute, String issuer, long tick) {
        // Team leaders cannot rally.
        if (level(post) == LEADER) return new Rally(false, "", 0, 0);
        Long last = rallied.get(post);
        // While cooling down, the answer carries the ticks left to wait.
        if (last != null && tick - last < RALLY_TICKS) return new Rally(false, "", RALLY_TICKS - (tick - last), 0);
        // A rally is an order to FOLLOW at the post, so it clears orders below it and may itself
        // be countermanded from above.
        Answer answer = order(post, LocalOrder.FOLLOW, minute, issuer);
        if (!answer.given()) return new Rally(false, answer.by(), 0, 0);
        int raised = 0;
        for (Post p : posts.values()) {
            // Only leaderless teams below the post are restored; captains and battalions wait for
            // replace().
            if (level(p.id) != LEADER || !p.leaderless() || !under(p.id, post)) continue;
            p.fallenAt = Long.MIN_VALUE;
            raised++;
        }
        // The cooldown starts only when a rally succeeded.
        rallied.put(post, tick);
        return new Rally(true, "", 0, raised);
    }

    // -----------------------------------------------------------------------
    // Adapted orders: a company with no player, a living captain and no standing
    // order at or above it may follow an order it chose for itself.
    // -----------------------------------------------------------------------

    public void adapt(int company, LocalOrder order) {
        // Storing FOLLOW or null removes the entry, so adapted() returns FOLLOW by its default.
        if (order != null && order != LocalOrder.FOLLOW) adapt.put(company, order);
        else adapt.remove(company);
    }

    public LocalOrder adapted(int company) { return adapt.getOrDefault(company, LocalOrder.FOLLOW); }

    public boolean mayAdapt(int company) {
        Post c = posts.get(company);
        // A company adapts only when no player holds it, it is led and no standing order is set at
        // it or above it.
        if (c == null || c.player != null || c.leaderless() || c.standing != null) return false;
        for (int p : above(company)) {
            Post a = posts.get(p);
            if (a != null && a.standing != null) return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Resolution: the nearest standing order at or above a team applies; without
    // one, the company's adapted order if it may adapt, else FOLLOW.
    // -----------------------------------------------------------------------

    /** The order a team follows, or FOLLOW if that order does not fit its unit type. */
    public LocalOrder resolve(int team) {
        LocalOrder o = resolveAny(team);
        // An order that does not fit the team's unit type falls back to FOLLOW instead of being
        // passed on.
        return o.fits(typeOf(team)) ? o : LocalOrder.FOLLOW;
    }

    private LocalOrder resolveAny(int team) {
        Post t = posts.get(team);
        if (t != null && t.standing != null) return t.standing.order();
        for (int p : above(team)) {
            Post superior = posts.get(p);
            if (superior != null && superior.standing != null) return superior.standing.order();
        }
        // The team's parent is its company, whose adapted order applies if it may adapt.
        int co = parent(team);
        return mayAdapt(co) ? adapted(co) : LocalOrder.FOLLOW;
    }

    /** The order in force at a post: the nearest standing order, else a company's adapted
     *  order, else FOLLOW. */
    public LocalOrder effective(int post) {
        Standing s = standingFor(post);
        if (s != null) return s.order();
        // Only company posts have adapted orders; other posts default to FOLLOW.
        return level(post) == CAPTAIN && mayAdapt(post) ? adapted(post) : LocalOrder.FOLLOW;
    }

    /** The standing order at this post, else the nearest one above it; null if none. */
    public Standing standingFor(int post) {
        Post p = posts.get(post);
        if (p != null && p.standing != null) return p.standing;
        for (int a : above(post)) {
            Post q = posts.get(a);
            if (q != null && q.standing != null) return q.standing;
        }
        return null;
    }

    /** The resolved orders of a squad's four teams, packed. */
    public int bits(int type, int j) {
        LocalOrder[] o = new LocalOrder[SQUADS_PER_COMPANY];
        for (int q = 0; q < SQUADS_PER_COMPANY; q++) o[q] = resolve(team(type, j, q));
        // The four orders are packed in team-in-squad order 0 to 3.
        return LocalOrder.bits(o);
    }

    // -----------------------------------------------------------------------
    // Fall and replacement.
    // -----------------------------------------------------------------------

    /** Marks a post as fallen, clearing its standing order (and a company's adapted order);
     *  returns the morale lost. The general and already leaderless posts lose nothing. */
    public int fall(int post, long tick) {
        Post p = post(post);
        // A post that has already fallen costs no more morale until it is replaced or rallied.
        if (p.leaderless() || level(post) == GENERAL) return 0;
        p.standing = null;
        p.fallenAt = tick;
        // The generation rises on every fall, so holders can tell a replaced post from the one
        // before it.
        p.generation++;
        if (level(post) == CAPTAIN) {
            // A fallen captain loses his own chosen order; after replacement the company starts at
            // FOLLOW.
            adapt.remove(post);
        }
        return MORALE_LOSS[level(post)];
    }

    /** Restores posts that have been leaderless for REPLACE_TICKS and returns their ids. */
    public List<Integer> replace(long tick) {
        List<Integer> out = new ArrayList<>();
        for (Post p : posts.values()) {
            // For example, with REPLACE_TICKS of 1200, a post fallen at tick 500 is restored from
            // tick 1700.
            if (!p.leaderless() || tick - p.fallenAt < REPLACE_TICKS) continue;
            p.fallenAt = Long.MIN_VALUE;
            out.add(p.id);
        }
        return out;
    }

    // -----------------------------------------------------------------------
    // Flanking threats.
    // -----------------------------------------------------------------------

    /** For each threat within `radius` of the army centre (ax, az) that is off the heading
     *  (hx, hz), orders the nearest company (lowest id on ties) to face that side. A company
     *  keeps the first side it is given. */
    public static Map<Integer, LocalOrder> flank(double ax, double az, double hx, double hz,
                                                 List<double[]> threats, Map<Integer, double[]> centres,
                                                 double radius) {
        Map<Integer, LocalOrder> out = new HashMap<>();
        for (double[] t : threats) {
            double dx = t[0] - ax, dz = t[1] - az;
            if (Math.hypot(dx, dz) > radius) continue;
            int side = LocalOrder.sideOf(hx, hz, dx, dz);
            // Side 0 is straight ahead and needs no company turned.
            if (side == 0) continue;                               // ahead
            int best = -1; double bd = Double.MAX_VALUE;
            for (Map.Entry<Integer, double[]> e : centres.entrySet()) {
                double d = Math.hypot(e.getValue()[0] - t[0], e.getValue()[1] - t[1]);
                // On equal distance the lower id wins, so the result does not depend on map order.
                if (d < bd || (d == bd && e.getKey() < best)) { bd = d; best = e.getKey(); }
            }
            // putIfAbsent keeps the first side a company is given when several threats pick it.
            if (best >= 0) out.putIfAbsent(best, LocalOrder.facing(side));
        }
        return out;
    }

    // -----------------------------------------------------------------------
    // Shares: the fraction of a line's men under each kind of order, and the
    // damage factors derived from them.
    // -----------------------------------------------------------------------

    public record Shares(double press, double back, double[] facing, double hold,
                         double charge, double held) {
        /**
         * The shorter constructor leaves charge and held at zero.
         */
        public static final Shares NONE = new Shares(0, 0, new double[4], 0);

        public Shares(double press, double back, double[] facing, double hold) {
            this(press, back, facing, hold, 0, 0);
        }
        /** Share facing a side; side 0 (front) is everyone not facing another side. */
        public double facing(int side) { return side == 0 ? 1 - facing[1] - facing[2] - facing[3] : facing[side]; }
    }

    public static Shares shares(List<LocalOrder> orders, List<Integer> men) {
        return shares(orders, men, null, 0);
    }

    /** Shares of the men under each order, counting only orders that apply to `shape`.
     *  ADVANCE counts double toward press; `held` is the share of archers holding fire. */
    public static Shares shares(List<LocalOrder> orders, List<Integer> men,
                                List<Integer> types, int shape) {
        double all = 0;
        double press = 0, back = 0, hold = 0, charge = 0, archers = 0, held = 0;
        double[] face = new double[4];
        int archer = UnitType.ARCHERS.ordinal();
        for (int i = 0; i < orders.size(); i++) {
            int n = men.get(i);
            all += n;
            boolean isArcher = types != null && types.get(i) == archer;
            if (isArcher) archers += n;
            LocalOrder o = orders.get(i);
            // Men under orders that do not apply still count in the total, which dilutes every
            // share.
            if (!o.takes(shape)) continue;
            switch (o) {
                case PRESS -> press += n;
                // ADVANCE counts double, so a line all on ADVANCE has a press share of 2.
                case ADVANCE -> press += 2 * n;
                case STAND_BACK -> back += n;
                case HOLD -> hold += n;
                case CHARGE -> charge += n;
                // Only archers count toward held, and held is divided by the archers, not by all
                // men.
                case HOLD_FIRE -> { if (isArcher) held += n; }
                default -> { if (o.side() != 0) face[o.side()] += n; }
            }
        }
        // An empty line, or one with no men, gets zero shares.
        if (all <= 0) return Shares.NONE;
        for (int s = 0; s < 4; s++) face[s] /= all;
        return new Shares(press / all, back / all, face, hold / all, charge / all,
                archers <= 0 ? 0 : held / archers);
    }

    /** Damage-taken factor for a line hit from `side`: flanked if too few face that side. */
    public static double taken(Shares a, int side) {
        // A hit from a side fewer than COVER (a fifth) face is FLANKED, taking 1.5 times the
        // damage; a front hit never is.
        double f = side == 0 || a.facing(side) >= COVER ? 1 : FLANKED;
        // Pressing and charging raise damage taken, standing back and holding lower it; all back
        // with no hold halves it.
        return f * (1 + PRESS_F * a.press() + PRESS_F * a.charge()) * (1 - BACK_F * a.back()) * (1 - HOLD_TAKEN * a.hold());
    }

    /** Blends two multipliers by the held share (clamped to 0..1): the first fades toward 1
     *  as more hold, the second grows from 1. */
    public static double[] shock(double full, double reflect, double hold) {
        double b = Math.max(0, Math.min(1, hold));
        // With hold 0.5, shock(2, 3, 0.5) gives 1.5 and 2.
        return new double[] { 1 + (full - 1) * (1 - b), 1 + (reflect - 1) * b };
    }

    /** Damage-dealt factor for a line striking toward `side`. */
    public static double dealt(Shares a, int side) {
        // To the front at least half the line counts as engaged; to a side the whole line counts
        // if enough face it, else half.
        double engaged = side == 0 ? Math.max(MIN_DEALT, a.facing(side)) : a.facing(side) >= COVER ? 1 : MIN_DEALT;
        return engaged * (1 + PRESS_F * a.press() + CHARGE_DEALT * a.charge()) * (1 - BACK_F * a.back()) * (1 - HOLD_DEALT * a.hold());
    }

    public static final double FLANKED = 1.5, COVER = 0.2;
    public static final double PRESS_F = 0.15, BACK_F = 0.5, HOLD_TAKEN = 0.25, HOLD_DEALT = 0.1;
    public static final double CHARGE_DEALT = 0.35, CHARGE_TAKEN = 0.15;

    public static final double MIN_DEALT = 0.5;
}
