package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.war.mass.Chain;
import com.syrobex.murimcraft.war.mass.LocalOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

public final class CommandWheel {

    private CommandWheel() {}

    /** First entry of a stance sector's sub-ring. */
    public static final String PICK = "pick";

    // ===== levels =====

    /** The command level of a post, from {@link Chain#level}. */
    public enum Level {
        GENERAL,
        BATTALION,
        CAPTAIN,
        LEADER;

        public String id() { return name().toLowerCase(Locale.ROOT); }

        public static Level of(int code) {
            // This relies on Chain.level returning 0 to 3 in the declaration order of these
            // constants, because reordering them changes the mapping.
            return values()[Chain.level(code)];
        }
    }

    // ===== items =====

    public interface Slot {
        String id();

        /** The sub-options on the outer ring; empty when this item acts immediately. */
        default List<String> ring() { return List.of(); }

        /**
         * The order this slot sends for the given army, or null when it has none.
         * {@code option} is the sub-ring pick (-1 when there was none).
         */
        default CommandOrder order(String army, int option, boolean volleys) {
            return null;
        }

        /** The local order this slot stands for, or null. */
        default LocalOrder local() { return null; }
    }

    /** The local orders offered on the wheels below the General. */
    public enum Local implements Slot {
        PRESS(LocalOrder.PRESS),
        ADVANCE(LocalOrder.ADVANCE),
        FACE_RIGHT(LocalOrder.FACE_RIGHT),
        STAND_BACK(LocalOrder.STAND_BACK),
        FACE_REAR(LocalOrder.FACE_REAR),
        FALL_IN(LocalOrder.FOLLOW),
        FACE_LEFT(LocalOrder.FACE_LEFT),
        HOLD(LocalOrder.HOLD);

        private final LocalOrder order;

        Local(LocalOrder order) { this.order = order; }

        @Override
        public String id() {
            return "local." + order.id();
        }

        @Override
        public LocalOrder local() {
            return order;
        }

        /** The request this order sends for the given unit and post. */
        public FieldOrders.Request request(int unit, int post) {
            return new FieldOrders.Request(unit, post, order.id());
        }

        /** The slot for a local order; FALL_IN when none matches. */
        public static Local of(LocalOrder order) {
            for (Local l : values()) if (l.order == order) return l;
            // Any order with no slot, including null, maps to FALL_IN.
            return FALL_IN;
        }
    }

    // ===== the post's own kind order =====

    /** The order tied to a post's unit type, added to that post's wheel. */
    public enum Kind implements Slot {
        CHARGE(LocalOrder.CHARGE),
        HOLD_FIRE(LocalOrder.HOLD_FIRE);

        private final LocalOrder order;

        Kind(LocalOrder order) { this.order = order; }

        @Override
        public String id() {
            return "local." + order.id();
        }

        @Override
        public LocalOrder local() {
            return order;
        }

        /** The kind order for a unit type, or null when the type has none. */
        public static Kind of(int type) {
            LocalOrder own = LocalOrder.kindOf(type);
            if (own == null) return null;
            for (Kind k : values()) if (k.order == own) return k;
            return null;
        }
    }

    /** A local order as a request for the given unit and post. */
    public static FieldOrders.Request request(LocalOrder order, int unit, int post) {
        return new FieldOrders.Request(unit, post, order.id());
    }

    /** True when the slot's local order does not apply to this shape. */
    public static boolean ignored(Slot slot, int shape) {
        return slot.local() != null && !slot.local().takes(shape);
    }

    // ===== seats =====

    /** One seat the rider can command from: its level, unit and post. */
    public record Seat(Level level, int unit, int post) {
        public static final Seat GENERAL = new Seat(Level.GENERAL, -1, Chain.general());
    }

    /**
     * The rider's seats: the General's first when he holds it, then the posts below,
     * ordered by level.
     */
    public static List<Seat> seats(boolean general, List<FieldOrders.Row> rows) {
        List<Seat> out = new ArrayList<>();
        if (general) out.add(Seat.GENERAL);
        List<Seat> below = new ArrayList<>();
        for (FieldOrders.Row r : rows) {
            Level l = Level.of(r.post());
            // A General post found among the rows is skipped; the General seat comes only from the
            // flag.
            if (l != Level.GENERAL) below.add(new Seat(l, r.unit(), r.post()));
        }
        // The sort is stable, so posts of the same level keep their order in rows.
        below.sort(Comparator.comparingInt(s -> s.level().ordinal()));
        out.addAll(below);
        return out;
    }

    /**
     * Advance one step in the direction of {@code dir} around an {@code n}-slot ring,
     * wrapping both ways; 0 on an empty ring.
     */
    public static int cycle(int at, int n, int dir) {
        // floorMod keeps the result in [0, n) for negative steps: cycle(0, 5, -1) gives 4. Only
        // the sign of dir counts, so the step is always one.
        return n <= 0 ? 0 : Math.floorMod(at + Integer.signum(dir), n);
    }

    // ===== the ring =====

    /** The General's wheel: the five stances, then volleys, next and release. */
    public enum Sector implements Slot {
        CHARGE(FieldCommand.Stance.ATTACK),
        PUSH(FieldCommand.Stance.PUSH),
        DEFEND(FieldCommand.Stance.DEFEND),
        FORTIFY(FieldCommand.Stance.FORTIFY),
        RETREAT(FieldCommand.Stance.RETREAT),
        /** Volley toggle. */
        VOLLEYS(null),
        /** Next army. */
        NEXT(null),
        /** Release the army. */
        RELEASE(null);

        private final FieldCommand.Stance stance;

        Sector(FieldCommand.Stance stance) {
            this.stance = stance;
        }

        public FieldCommand.Stance stance() {
            return stance;
        }

        @Override
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The formations of this sector's stance; none without a stance. */
        public List<FieldCommand.Formation> formations() {
            return stance == null ? List.of() : CommandPlan.Tab.of(stance).formations();
        }

        @Override
        public List<String> ring() {
            if (stance == null) return List.of();
            List<String> out = new ArrayList<>();
            out.add(PICK);
            for (FieldCommand.Formation f : formations()) out.add(f.id());
            return out;
        }

        /** The formation for a sub-ring option (0 is the pick), or null. */
        public FieldCommand.Formation formation(int option) {
            List<FieldCommand.Formation> fs = formations();
            // Option 0 is the PICK entry and -1 means no sub-ring pick; both give a null
            // formation, which leaves the formation to CommandPlan.step.
            return option >= 1 && option <= fs.size() ? fs.get(option - 1) : null;
        }

        /** The step this sector plus sub-ring pick speaks; null for sectors without a stance. */
        public FieldCommand.Order step(int option, boolean volleys) {
            return stance == null ? null : CommandPlan.step(stance, formation(option), volleys);
        }

        @Override
        public CommandOrder order(String army, int option, boolean volleys) {
            // A null army becomes the empty key, so the order never carries null.
            String key = army == null ? "" : army;
            return switch (this) {
                case VOLLEYS -> CommandOrder.of("field_volleys", key);
                case NEXT -> CommandOrder.of("next", key);
                case RELEASE -> CommandOrder.of("field_release", key);
                default -> new CommandOrder("field", key,
                        List.of(CommandPlan.encode(step(option, volleys))), 0);
            };
        }
    }

    // ===== per-level providers =====

    private static final Map<Level, Supplier<List<? extends Slot>>> PROVIDERS =
            new EnumMap<>(Level.class);

    static {
        PROVIDERS.put(Level.GENERAL, () -> List.of(Sector.values()));
        PROVIDERS.put(Level.BATTALION, () -> List.of(Local.values()));
        PROVIDERS.put(Level.CAPTAIN, () -> List.of(Local.values()));
        PROVIDERS.put(Level.LEADER, () -> List.of(Local.values()));
    }

    public static List<? extends Slot> slots(Level level) {
        Supplier<List<? extends Slot>> p = PROVIDERS.get(level);
        // A level whose provider was removed through provide(null) offers no slots.
        return p == null ? List.of() : p.get();
    }

    /**
     * The slots for a seat: its level's slots, with the post's own {@link Kind} inserted
     * before FACE_LEFT (or at the end) below the General.
     */
    public static List<? extends Slot> slots(Seat seat) {
        List<? extends Slot> base = slots(seat.level());
        Kind own = seat.level() == Level.GENERAL ? null : Kind.of(Chain.typeOf(seat.post()));
        // The kind order is added only when the first base slot is a local order, so a provider
        // that swaps in non-local slots gets no insertion.
        if (own != null && !base.isEmpty() && base.getFirst().local() != null) {
            List<Slot> out = new ArrayList<>(base);
            int left = out.indexOf(Local.FACE_LEFT);
            // With FACE_LEFT absent, the kind order is appended at the end.
            out.add(left < 0 ? out.size() : left, own);
            return out;
        }
        return base;
    }

    /** Replaces a level's provider; null removes it. */
    public static void provide(Level level, Supplier<List<? extends Slot>> provider) {
        if (provider == null) PROVIDERS.remove(level);
        else PROVIDERS.put(level, provider);
    }

    // ===== deflection geometry =====

    /** A picked sector and sub-ring option; -1 where there is none. */
    public record Pick(int sector, int option) {
        /** Nothing picked. */
        public static final Pick NONE = new Pick(-1, -1);
    }

    /** The centre angle of a sector, in degrees. */
    public static double angle(int sector, int sectors) {
        // Sector 0 is centred at 0 degrees, which matches sector(); sectors must be positive.
        return 360.0 / sectors * sector;
    }

    public static double optionAngle(int sector, int sectors, int option, int n) {
        // Options are centred on the sector angle: 3 options in sector 0 of 8 sit at -30, 0 and
        // +30 degrees.
        return angle(sector, sectors) + (option - (n - 1) / 2.0) * SUB_DEGREES;
    }

    /** Radius around the centre inside which nothing is picked. */
    public static final int DEAD_ZONE = 20;

    /** Angular spacing of the sub-ring options, in degrees. */
    public static final double SUB_DEGREES = 30.0;

    /** Radius of the sector ring; beyond it the sub-ring options are picked. */
    public static final int RING = 100;

    /**
     * The sector under {@code (dx, dy)} inside the ring, or the sub-ring option past it.
     * {@code locked} keeps a sector with a sub-ring as the parent, or is -1.
     */
    public static Pick pick(double dx, double dy, List<? extends Slot> slots, int locked) {
        int n = slots.size();
        // Distances are compared as squares, so the dead zone is a circle of radius 20 and no
        // square root is needed.
        if (n == 0 || dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return Pick.NONE;
        int under = sector(dx, dy, n);
        if (dx * dx + dy * dy < RING * RING) return new Pick(under, -1);
        // Past the ring, a locked sector that has a sub-ring stays the parent even when the
        // pointer drifts into a neighbour; an out-of-range lock or a lock on a sector without a
        // sub-ring falls back to the sector under the pointer.
        int parent = locked >= 0 && locked < n && !slots.get(locked).ring().isEmpty() ? locked : under;
        int options = slots.get(parent).ring().size();
        if (options == 0) return new Pick(parent, -1);
        // atan2(dx, -dy) measures clockwise from screen-up, because screen y grows downward: (0,
        // -1) gives 0 and (1, 0) gives 90.
        double a = Math.toDegrees(Math.atan2(dx, -dy)); // clicked angle, 0 = ahead
        // The offset is wrapped into [-180, 180) so a pick just across the 0/360 seam counts as
        // near rather than a full turn away.
        double off = ((a - angle(parent, n) + 180) % 360 + 360) % 360 - 180; // offset from that sector's centre
        // Options are spread evenly around the parent's centre; with 4 options the middle sits at
        // 1.5, so an offset of -45 degrees rounds to option 0 and +45 to option 3, and the result
        // is then clamped to the ends.
        int option = (int) Math.round(off / SUB_DEGREES + (options - 1) / 2.0);
        return new Pick(parent, Math.max(0, Math.min(options - 1, option)));
    }

    static int sector(double dx, double dy, int sectors) {
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        double width = 360.0 / sectors;
        // Shifting by half a width centres sector 0 on straight ahead; with 8 sectors (45
        // degrees), angles from -22.5 up to 22.5 give sector 0, and floorMod folds negative angles
        // onto the last sectors.
        return Math.floorMod((long) Math.floor((angle + width / 2) / width), sectors);
    }
}
