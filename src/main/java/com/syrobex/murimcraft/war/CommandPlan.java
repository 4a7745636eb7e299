package com.syrobex.murimcraft.war;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The rules of a battle plan: tabs of allowed steps, integer codes for steps,
 * and the list operations on a plan.
 */
public final class CommandPlan {

    /** The most steps a plan may hold. */
    public static final int MAX_STEPS = 8;

    private CommandPlan() {}

    /**
     * A tab groups stances with the formations allowed under them. A step is
     * {@link #valid} only if its stance belongs to a tab other than GENERAL and
     * its formation, if any, is one that tab allows.
     */
    public enum Tab {
        GENERAL(List.of(), List.of()),
        ATTACK(
                List.of(FieldCommand.Stance.ATTACK, FieldCommand.Stance.PUSH),
                List.of(
                        FieldCommand.Formation.LINE, FieldCommand.Formation.WEDGE,
                        FieldCommand.Formation.COLUMN, FieldCommand.Formation.SKIRMISH,
                        FieldCommand.Formation.LOOSE)),
        DEFENCE(
                List.of(FieldCommand.Stance.DEFEND),
                List.of(
                        FieldCommand.Formation.LINE, FieldCommand.Formation.SHIELD_WALL,
                        FieldCommand.Formation.SQUARE)),
        FORTIFY(
                List.of(FieldCommand.Stance.FORTIFY),
                List.of(FieldCommand.Formation.SHIELD_WALL, FieldCommand.Formation.SQUARE)),
        RETREAT(
                List.of(FieldCommand.Stance.RETREAT),
                List.of(FieldCommand.Formation.REAR_GUARD, FieldCommand.Formation.BREAKAWAY));

        private final List<FieldCommand.Stance> stances;
        private final List<FieldCommand.Formation> formations;

        Tab(List<FieldCommand.Stance> stances, List<FieldCommand.Formation> formations) {
            this.stances = stances;
            this.formations = formations;
        }

        public List<FieldCommand.Stance> stances() { return stances; }
        public List<FieldCommand.Formation> formations() { return formations; }
        public String id() { return name().toLowerCase(Locale.ROOT); }

        /** The tab that owns a stance: GENERAL for any no tab lists. */
        public static Tab of(FieldCommand.Stance stance) {
            for (var t : values()) {
                if (t.stances.contains(stance)) return t;
            }
            return GENERAL;
        }
    }

    /** Whether the volleys setting applies to a formation. It does not for
     *  BREAKAWAY. */
    public static boolean volleysApply(Optional<FieldCommand.Formation> formation) {
        return formation.map(f -> f != FieldCommand.Formation.BREAKAWAY).orElse(true);
    }

    /** Whether a step is allowed by its stance's tab. */
    public static boolean valid(FieldCommand.@Nullable Order step) {
        if (step == null) return false;
        var tab = Tab.of(step.stance());
        if (tab == Tab.GENERAL) return false;
        // A step with no formation is allowed under any non-GENERAL tab.
        return step.formation().map(tab.formations::contains).orElse(true);
    }

    /**
     * A step from a stance and a formation, or null if the pair is not valid.
     * Volleys are forced on where they do not apply.
     */
    public static FieldCommand.@Nullable Order step(
            FieldCommand.Stance stance, FieldCommand.@Nullable Formation formation, boolean volleys) {
        var f = Optional.ofNullable(formation);
        // Where volleys do not apply they are stored as true, so one formation has one code.
        var o = new FieldCommand.Order(stance, f, volleys || !volleysApply(f), "");
        return valid(o) ? o : null;
    }

    // ---- list operations ----------------------------------------------

    /** Append, refusing an invalid step or a full plan. */
    public static FieldCommand.BattlePlan add(FieldCommand.BattlePlan plan, FieldCommand.@Nullable Order step) {
        // Adding to a full plan returns it unchanged, silently.
        if (!valid(step) || plan.steps().size() >= MAX_STEPS) return plan;
        return plan.then(step);
    }

    /** Drop a step. Removing a step before the cursor moves the cursor back;
     *  otherwise the cursor index stays. */
    public static FieldCommand.BattlePlan remove(FieldCommand.BattlePlan plan, int i) {
        if (i < 0 || i >= plan.steps().size()) return plan;
        var steps = new ArrayList<>(plan.steps());
        steps.remove(i);
        // Removing the cursor's own step keeps the index, so it lands on the next step; removing
        // the last step at the cursor leaves it past the end.
        int index = plan.index() > i ? plan.index() - 1 : plan.index();
        return new FieldCommand.BattlePlan(steps, index);
    }

    /** Move a step by {@code by} places, keeping the cursor on the step it
     *  pointed at. */
    public static FieldCommand.BattlePlan move(FieldCommand.BattlePlan plan, int i, int by) {
        int j = i + by;
        int n = plan.steps().size();
        if (i < 0 || i >= n || j < 0 || j >= n || by == 0) return plan;
        var steps = new ArrayList<>(plan.steps());
        // Remove then insert at j: moving 0 by 2 in A,B,C gives B,C,A.
        steps.add(j, steps.remove(i));
        int index = plan.index();
        if (index == i) index = j;
        else if (i < index && j >= index) index--;
        else if (i > index && j <= index) index++;
        return new FieldCommand.BattlePlan(steps, index);
    }

    /** Set the cursor to step {@code i}; out of range leaves the plan as is. */
    public static FieldCommand.BattlePlan start(FieldCommand.BattlePlan plan, int i) {
        return i < 0 || i >= plan.steps().size() ? plan : new FieldCommand.BattlePlan(plan.steps(), i);
    }

    // ---- codes ----------------------------------------------------------

    private static final int STANCE_BITS = 8;
    /**
     * Code = stance + 8 × (formation ordinal + 1) + 256 if volleys; e.g. stance 1, formation 2,
     * volleys gives 1 + 24 + 256 = 281.
     */
    private static final int VOLLEYS = 256;

    public static int encode(FieldCommand.Order step) {
        // Zero is kept for no formation, so formation codes start at 1.
        int f = step.formation().map(x -> x.ordinal() + 1).orElse(0);
        return step.stance().ordinal() + STANCE_BITS * f + (step.volleys() ? VOLLEYS : 0);
    }

    /** A valid step decoded from its code, or null. */
    public static FieldCommand.@Nullable Order decodeStep(int code) {
        // Bit 256 is the only one above the stance and formation bits, so valid codes lie below
        // 512.
        if (code < 0 || code >= 2 * VOLLEYS) return null;
        int s = code % STANCE_BITS;
        int f = (code % VOLLEYS) / STANCE_BITS;
        // f equal to the formation count is allowed since codes are offset by one.
        if (s >= FieldCommand.Stance.values().length || f > FieldCommand.Formation.values().length) return null;
        var o = new FieldCommand.Order(
                FieldCommand.Stance.values()[s],
                f == 0 ? Optional.empty()
                        : Optional.of(FieldCommand.Formation.values()[f - 1]),
                (code & VOLLEYS) != 0, "");
        // A code with volleys off where volleys do not apply is refused, as encode never makes
        // one.
        return valid(o) && (o.volleys() || volleysApply(o.formation())) ? o : null;
    }

    public static List<Integer> encode(FieldCommand.BattlePlan plan) {
        var out = new ArrayList<Integer>(plan.steps().size());
        for (var o : plan.steps()) out.add(encode(o));
        return out;
    }

    /** A plan decoded from its codes, or empty if any code or the index is
     *  invalid. */
    public static Optional<FieldCommand.BattlePlan> decode(List<Integer> codes, int index) {
        // Empty, oversized plans and a cursor outside the steps all decode to empty.
        if (codes.isEmpty() || codes.size() > MAX_STEPS || index < 0 || index >= codes.size()) {
            return Optional.empty();
        }
        var steps = new ArrayList<FieldCommand.Order>(codes.size());
        for (int c : codes) {
            var o = decodeStep(c);
            if (o == null) return Optional.empty();
            steps.add(o);
        }
        return Optional.of(new FieldCommand.BattlePlan(steps, index));
    }

    // ---- display keys ----------------------------------------------------

    /** A step as a display key; the same as its code. */
    public static int display(FieldCommand.Order step) {
        return encode(step);
    }

    /** The step for a display key, or null if the key is out of range. Unlike
     *  {@link #decodeStep}, the step is not checked for validity. */
    public static FieldCommand.@Nullable Order undisplay(int code) {
        // Unlike decodeStep, codes of 512 or more are not refused; only bits below 256 and the
        // volley bit are read.
        int s = code % STANCE_BITS;
        int f = (code % VOLLEYS) / STANCE_BITS;
        if (code < 0 || s >= FieldCommand.Stance.values().length || f > FieldCommand.Formation.values().length) {
            return null;
        }
        return new FieldCommand.Order(
                FieldCommand.Stance.values()[s],
                f == 0 ? Optional.empty()
                        : Optional.of(FieldCommand.Formation.values()[f - 1]),
                (code & VOLLEYS) != 0, "");
    }
}
