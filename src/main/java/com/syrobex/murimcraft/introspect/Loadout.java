package com.syrobex.murimcraft.introspect;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.net.AssignSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Pure loadout arithmetic: assignments produce ops, ops produce a cultivation — both testable. */
public final class Loadout {

    private Loadout() {}

    /**
     * Ops for slotting {@code technique} at {@code to}. A drop onto a slot the technique already
     * occupies is a no-op; an occupied target swaps — the displaced method moves to the source slot;
     * a new method just fills {@code to}.
     */
    public static List<AssignSlot> place(Map<Integer, Identifier> slots, Identifier technique, int to) {
        // A slot outside 0 to 5 or a drop of a technique already in the target slot gives no ops.
        if (to < 0 || to >= 6 || technique.equals(slots.get(to))) return List.of();
        List<AssignSlot> out = new ArrayList<>();
        out.add(new AssignSlot(to, Optional.of(technique)));
        Identifier displaced = slots.get(to);
        slots.forEach((slot, id) -> {
            // When the technique already sits in another slot, that slot receives the displaced
            // method; with no displaced method the old copy stays.
            if (id.equals(technique) && displaced != null) {
                out.add(new AssignSlot(slot, Optional.of(displaced)));
            }
        });
        return out;
    }

    /** The op clearing {@code slot}. */
    public static List<AssignSlot> clear(Map<Integer, Identifier> slots, int slot) {
        // Clearing a slot absent from the map yields no op.
        return slots.containsKey(slot) ? List.of(new AssignSlot(slot, Optional.empty())) : List.of();
    }

    public static Cultivation apply(Cultivation c, List<AssignSlot> ops) {
        for (AssignSlot op : ops) {
            // Ops aimed outside 0 to 5 are skipped, and ops are applied in list order, so a later
            // op on the same slot wins.
            if (op.slot() >= 0 && op.slot() < 6) {
                c = c.withSlot(op.slot(), op.technique().orElse(null));
            }
        }
        return c;
    }
}
