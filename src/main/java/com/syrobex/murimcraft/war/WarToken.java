package com.syrobex.murimcraft.war;

import java.util.ArrayList;
import java.util.List;

/**
 * One army on the war hall's operational map. A client-side view only.
 *
 * <p>{@link #troops} is a display figure, not a private headcount.
 */
public record WarToken(String sect, boolean commander, int cellX, int cellZ, int troops,
                       // Subcell offset within the cell, plus the army's activity.
                       String kind, int offX, int offZ,
                       // The operational order ("" = none) and the cell it heads for.
                       String order, int targetX, int targetZ,
                       // The army's reference; "" = none.
                       String ref) {

    /** Defaults the reference field. */
    public WarToken(String sect, boolean commander, int cellX, int cellZ, int troops,
                    String kind, int offX, int offZ, String order, int targetX, int targetZ) {
        this(sect, commander, cellX, cellZ, troops, kind, offX, offZ, order, targetX, targetZ, "");
    }

    /** Defaults the order and reference fields. */
    public WarToken(String sect, boolean commander, int cellX, int cellZ, int troops,
                    String kind, int offX, int offZ) {
        // With no order, the target defaults to the token's own cell, so marching() is false.
        this(sect, commander, cellX, cellZ, troops, kind, offX, offZ, "", cellX, cellZ, "");
    }

    /** No subcell offset (centred token). */
    public WarToken(String sect, boolean commander, int cellX, int cellZ, int troops, String kind) {
        this(sect, commander, cellX, cellZ, troops, kind, 0, 0);
    }

    /** No activity. */
    public WarToken(String sect, boolean commander, int cellX, int cellZ, int troops) {
        this(sect, commander, cellX, cellZ, troops, "");
    }

    /** A token carrying an operational order with a destination. */
    public static WarToken ordered(String sect, boolean commander, int cellX, int cellZ, int troops,
                                   String order, int targetX, int targetZ) {
        return new WarToken(sect, commander, cellX, cellZ, troops, "", 0, 0, order, targetX, targetZ);
    }

    /** A copy translated by whole cells. */
    public WarToken shifted(int dx, int dz) {
        // A zero shift returns the same instance.
        if (dx == 0 && dz == 0) return this;
        return new WarToken(sect, commander, cellX + dx, cellZ + dz, troops, kind,
                offX, offZ, order, targetX + dx, targetZ + dz, ref);
    }

    /** Fractional position within the cell (the client draws cell+this). */
    public double fracX() { return offX / 64.0; }
    public double fracZ() { return offZ / 64.0; }

    /** True while this army has an order toward a different cell. */
    public boolean marching() { return !order.isEmpty() && (targetX != cellX || targetZ != cellZ); }

    /**
     * A preview of the first active war: each side's army and commander, seated
     * on a contested cell it owns, else on its home cell.
     */
    public static List<WarToken> preview(WarTableView view) {
        WarTableView.WarLine war = null;
        for (WarTableView.WarLine w : view.wars()) {
            // Only the first war whose end reads "active" is shown; with none, the list is empty.
            if ("active".equals(w.end())) { war = w; break; }
        }
        if (war == null) return List.of();
        int[] atHome = seat(view, war.attacker());
        int[] deHome = seat(view, war.defender());
        for (WarTableView.Cell c : view.cells()) {
            if (!c.contested() || c.owner().isEmpty()) continue;
            // A contested cell the sect owns overrides its seat. If several qualify, the last one
            // in cell order wins.
            if (c.owner().equals(war.attacker())) atHome = new int[] { c.x(), c.z() };
            else if (c.owner().equals(war.defender())) deHome = new int[] { c.x(), c.z() };
        }
        int atTroops = troops(view, war.attacker());
        int deTroops = troops(view, war.defender());
        ArrayList<WarToken> out = new ArrayList<>(4);
        out.add(new WarToken(war.attacker(), false, atHome[0], atHome[1], atTroops));
        // Each commander token is shown with a troop figure of 1.
        out.add(new WarToken(war.attacker(), true, atHome[0], atHome[1], 1));
        out.add(new WarToken(war.defender(), false, deHome[0], deHome[1], deTroops));
        out.add(new WarToken(war.defender(), true, deHome[0], deHome[1], 1));
        // Returns an unmodifiable copy.
        return List.copyOf(out);
    }

    /** A fixed set of sample tokens showing the five operational orders. */
    public static List<WarToken> ordersShowcase() {
        String c = WarSamples.CULT.toString();
        String h = WarSamples.HUA.toString();
        return List.of(
                ordered(c, false, 5, 3, 16, "attack", 3, 3),
                ordered(c, true, 5, 4, 1, "move", 4, 5),
                ordered(c, false, 3, 5, 6, "retreat", 5, 5),
                ordered(h, false, 2, 3, 14, "hold", 2, 3),
                ordered(h, true, 2, 5, 1, "reinforce", 2, 3));
    }

    private static int troops(WarTableView view, String sect) {
        for (WarTableView.TroopLine t : view.troops()) {
            // The first troop line for the sect gives its cap. A sect with no line falls back to
            // the server's battle size.
            if (t.sect().equals(sect)) return t.cap();
        }
        return view.battleSize();
    }

    /** A sect's home cell: its uncontested seat, else any held cell, else centre. */
    private static int[] seat(WarTableView view, String sect) {
        for (WarTableView.Cell c : view.cells()) {
            if (sect.equals(c.owner()) && !c.contested()) return new int[] { c.x(), c.z() };
        }
        for (WarTableView.Cell c : view.cells()) {
            if (sect.equals(c.owner())) return new int[] { c.x(), c.z() };
        }
        // A sect that owns no cells is seated on cell (4, 4).
        return new int[] { 4, 4 };
    }
}
