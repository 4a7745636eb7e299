package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The build queue and the holding's buildings. The decisions (how many slots
 * a holding fills, what an order costs, what a cancellation returns) are
 * plain static methods.
 *
 * <p>Ordering pays up front from the faction treasury. A new building takes
 * its slot only when it finishes; until then it counts against the tier's
 * slot cap through the queue.</p>
 *
 * <p>The {@code queue} and {@code slots} lists of the holding are changed in
 * place, and the ledger is marked dirty whenever they change.</p>
 */
public final class RealmBuilds {
    private RealmBuilds() {
    }

    public enum Result {
        OK,
        NO_HOLDING,
        UNKNOWN_BUILDING,
        NO_SLOT,
        NO_TAELS,
        LOW_TIER,
        MAX_LEVEL,
        QUEUE_FULL,
        NOTHING_TO_UPGRADE,
        NO_ORDER
    }

    /**
     * Construction rules, read from the faction's "build_queue" section.
     * Without one, the defaults: at most three orders waiting, everything
     * back on an unstarted order, half back on a started one, eight stamp
     * tries.
     */
    public record Rules(
            int maxOrders,
            int cancelRefundPercent,
            int unstartedRefundPercent,
            Map<HoldingTier, Integer> stampDistance,
            int stampTries
    ) {
        public static final Rules DEFAULT = new Rules(
                3, 50, 100,
                Map.of(HoldingTier.OUTPOST, 20, HoldingTier.VILLAGE, 32, HoldingTier.TOWN, 48,
                        HoldingTier.CITY, 72, HoldingTier.PALACE, 100),
                8);

        static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 64).optionalFieldOf("max_orders", DEFAULT.maxOrders)
                        .forGetter(Rules::maxOrders),
                Codec.intRange(0, 100).optionalFieldOf("cancel_refund_percent", DEFAULT.cancelRefundPercent)
                        .forGetter(Rules::cancelRefundPercent),
                Codec.intRange(0, 100).optionalFieldOf("unstarted_refund_percent", DEFAULT.unstartedRefundPercent)
                        .forGetter(Rules::unstartedRefundPercent),
                Codec.unboundedMap(HoldingTier.CODEC, Codec.intRange(0, 1024))
                        .optionalFieldOf("stamp_distance", DEFAULT.stampDistance).forGetter(Rules::stampDistance),
                Codec.intRange(1, 64).optionalFieldOf("stamp_tries", DEFAULT.stampTries)
                        .forGetter(Rules::stampTries)
        ).apply(i, Rules::new));

        public Rules {
            // Copies the map so a caller cannot change the rules later; Map.copyOf rejects null
            // keys and null values.
            stampDistance = Map.copyOf(stampDistance);
        }

        public int stampDistance(HoldingTier tier) {
            // A tier missing from the faction's map falls back to its default distance, then to
            // 32.
            return stampDistance.getOrDefault(tier, DEFAULT.stampDistance.getOrDefault(tier, 32));
        }
    }

    private static final Map<String, Rules> RULES = new ConcurrentHashMap<>();

    public static Rules rules(String faction) {
        // Parsed once per faction and cached for the life of the process, so a later change to the
        // section is not read again. A malformed section throws here, on first use.
        return RULES.computeIfAbsent(faction, f -> RealmRules.section(f, "build_queue")
                .map(j -> Rules.CODEC.parse(JsonOps.INSTANCE, j).getOrThrow())
                .orElse(Rules.DEFAULT));
    }

    /** Slots counted against the tier cap: built ones, plus new ones on order. */
    public static int slotsTaken(Holding h) {
        int n = h.slots.size();
        for (Holding.Order o : h.queue) {
            if (!o.upgrade()) {
                n++;
            }
        }
        return n;
    }

    public static boolean freeSlot(Holding h, RealmRules rules) {
        return slotsTaken(h) < rules.tier(h.tier).slots();
    }

    /** The level a slot will hold once its queued upgrades have run. */
    static int plannedLevel(Holding h, int slot) {
        int level = h.slots.get(slot).level();
        for (Holding.Order o : h.queue) {
            if (o.slot() == slot) {
                level = Math.max(level, o.level());
            }
        }
        return level;
    }

    /** Order a new building at level one, into a free slot. */
    public static Result queue(RealmLedger ledger, RealmRules rules, Holding h, String building) {
        if (h == null) {
            return Result.NO_HOLDING;
        }
        RealmRules.Building b = rules.buildings().get(building);
        if (b == null) {
            return Result.UNKNOWN_BUILDING;
        }
        // The order cap counts new buildings and upgrades alike.
        if (h.queue.size() >= rules(h.faction).maxOrders()) {
            return Result.QUEUE_FULL;
        }
        // The slot check comes after the queue check, so a full queue reports QUEUE_FULL even when
        // the slots are full too.
        if (!freeSlot(h, rules)) {
            return Result.NO_SLOT;
        }
        return order(ledger, rules, h, b, building, 1, -1);
    }

    /** Order the next level of the building's slot with the lowest planned level. */
    public static Result upgrade(RealmLedger ledger, RealmRules rules, Holding h, String building) {
        if (h == null) {
            return Result.NO_HOLDING;
        }
        RealmRules.Building b = rules.buildings().get(building);
        if (b == null) {
            return Result.UNKNOWN_BUILDING;
        }
        // Lowest planned level; ties go to the earliest-built slot.
        int pick = -1;
        int low = Integer.MAX_VALUE;
        for (int i = 0; i < h.slots.size(); i++) {
            if (h.slots.get(i).building().equals(building)) {
                int level = plannedLevel(h, i);
                if (level < low) {
                    low = level;
                    pick = i;
                }
            }
        }
        if (pick < 0) {
            return Result.NOTHING_TO_UPGRADE;
        }
        // Level three is the highest; an upgrade is refused once the planned level of the lowest
        // slot has reached it.
        if (low >= 3) {
            return Result.MAX_LEVEL;
        }
        if (h.queue.size() >= rules(h.faction).maxOrders()) {
            return Result.QUEUE_FULL;
        }
        return order(ledger, rules, h, b, building, low + 1, pick);
    }

    private static Result order(RealmLedger ledger, RealmRules rules, Holding h,
                                RealmRules.Building b, String building, int level, int slot) {
        if (h.tier.ordinal() < b.minTier(level).ordinal()) {
            return Result.LOW_TIER;
        }
        // Building costs are in whole taels and the treasury works in milli, so a cost of 12 is
        // charged as 12000.
        long cost = b.cost(level) * 1000L;
        if (!ledger.treasury(h.faction, rules).spendTaels(cost)) {
            return Result.NO_TAELS;
        }
        // A job always takes at least one day, even when the building gives zero or a negative
        // count.
        int days = Math.max(1, b.days(level));
        // Slot -1 marks a new building; the Order's upgrade() check rests on that value.
        h.queue.add(new Holding.Order(building, level, slot, cost, days, 0));
        ledger.note(h.name + " began " + describe(building, level) + " ("
                + days + (days == 1 ? " day" : " days") + ", " + RealmEconomy.taels(cost) + " taels).");
        ledger.setDirty();
        return Result.OK;
    }

    /** Cancel a queued job; returns the refund in milli, or -1 if there is no such job. */
    public static long cancel(RealmLedger ledger, RealmRules rules, Holding h, int index) {
        if (h == null || index < 0 || index >= h.queue.size()) {
            return -1L;
        }
        Rules q = rules(h.faction);
        Holding.Order o = h.queue.remove(index);
        long refund = refund(o, q);
        // A cancelled new building takes no later orders with it, since no upgrade can point at a
        // slot that does not exist yet.
        if (o.upgrade()) {
            // Later upgrades of that slot counted on this one; they cannot
            // stand alone, so they come off the queue with their own refunds.
            var it = h.queue.iterator();
            while (it.hasNext()) {
                Holding.Order later = it.next();
                // Only higher levels of the same slot go; a lower queued level stays, because this
                // order never fed it.
                if (later.slot() == o.slot() && later.level() > o.level()) {
                    refund += refund(later, q);
                    it.remove();
                }
            }
        }
        ledger.treasury(h.faction, rules).addTaels(refund);
        ledger.note(h.name + " cancelled " + describe(o.building(), o.level()) + "; "
                + RealmEconomy.taels(refund) + " taels came back.");
        ledger.setDirty();
        return refund;
    }

    public static long refund(Holding.Order o, Rules q) {
        // An order counts as unstarted until day() has worked it once, and the full unstarted
        // percent applies only then.
        int percent = o.done() == 0 ? q.unstartedRefundPercent() : q.cancelRefundPercent();
        // Integer division rounds down: 12345 milli at 50 percent returns 6172.
        return o.paidMilli() * percent / 100;
    }

    /** A job that finished during the day: its holding, and the order itself. */
    public record Done(Holding holding, Holding.Order order) {
    }

    /**
     * Advance every holding's head job by one day and finish it when its
     * days are worked: a new slot, or a raised level. At most one job
     * completes per holding per day.
     */
    public static List<Done> day(RealmLedger ledger, List<Holding> holdings) {
        List<Done> done = new ArrayList<>();
        for (Holding h : holdings) {
            if (h.queue.isEmpty()) {
                continue;
            }
            // Only the head is worked, so queued jobs wait their turn and run one after another.
            Holding.Order head = h.queue.getFirst().worked();
            // A job set to 3 days finishes on the day its count reaches 3, which is the third
            // call; its count is then never written back.
            if (head.done() < head.days()) {
                h.queue.set(0, head);
                continue;
            }
            h.queue.removeFirst();
            finish(h, head);
            RealmStamps.mark(ledger, h);
            done.add(new Done(h, head));
            ledger.note(h.name + " finished " + describe(head.building(), head.level()) + ".");
        }
        if (!done.isEmpty()) {
            ledger.setDirty();
        }
        return done;
    }

    private static void finish(Holding h, Holding.Order o) {
        // An upgrade whose slot no longer exists lands as a new slot at that level.
        if (o.upgrade() && o.slot() < h.slots.size()) {
            Holding.Slot s = h.slots.get(o.slot());
            // The max keeps a slot from dropping when an upgrade completes out of order below its
            // current level.
            h.slots.set(o.slot(), s.withLevel(Math.max(s.level(), o.level())));
        } else {
            h.slots.add(new Holding.Slot(o.building(), o.level()));
        }
    }

    /** Lengthen the head job by the given days; false if the queue is empty or days is not positive. */
    public static boolean delay(RealmLedger ledger, Holding h, int days) {
        if (h.queue.isEmpty() || days <= 0) {
            return false;
        }
        Holding.Order o = h.queue.getFirst();
        h.queue.set(0, new Holding.Order(o.building(), o.level(), o.slot(), o.paidMilli(),
                o.days() + days, o.done()));
        ledger.setDirty();
        return true;
    }

    /** Complete every queued job right now, in order. */
    public static void finishAll(RealmLedger ledger, Holding h) {
        while (!h.queue.isEmpty()) {
            // No stamps or notes per job here; the holding is marked once after the whole queue
            // has run.
            finish(h, h.queue.removeFirst());
        }
        RealmStamps.mark(ledger, h);
        ledger.setDirty();
    }

    /** "a granary" for level one, "granary II" above it. */
    public static String describe(String building, int level) {
        return level <= 1 ? "a " + building : building + " " + roman(level);
    }

    public static String roman(int level) {
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            // Levels above three show as plain digits.
            default -> Integer.toString(level);
        };
    }

    /** One holding's buildings and the queue behind them, as a line of text. */
    public static String summary(Holding h, RealmRules rules) {
        StringBuilder out = new StringBuilder(h.name).append(" (").append(h.tier.getSerializedName())
                .append(", ").append(slotsTaken(h)).append('/').append(rules.tier(h.tier).slots())
                .append(" slots): ");
        if (h.slots.isEmpty()) {
            out.append("nothing built");
        }
        for (int i = 0; i < h.slots.size(); i++) {
            Holding.Slot s = h.slots.get(i);
            out.append(i == 0 ? "" : ", ").append(s.building()).append(' ').append(roman(s.level()));
        }
        // Each queued job shows as its position, name, level and days worked out of days needed.
        out.append(h.queue.isEmpty() ? "; queue empty." : "; queue:");
        for (int i = 0; i < h.queue.size(); i++) {
            Holding.Order o = h.queue.get(i);
            out.append(' ').append(i + 1).append(". ").append(o.building()).append(' ')
                    .append(roman(o.level())).append(o.upgrade() ? " (upgrade)" : "").append(' ')
                    .append(o.done()).append('/').append(o.days()).append(" days")
                    .append(i == h.queue.size() - 1 ? "." : ";");
        }
        return out.toString();
    }
}
