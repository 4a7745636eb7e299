package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;

/** A city site: centre, radius, grade, and its gates and posterns. Everything
 *  here derives from the seed and the centre. */
public record CitySite(long seed, int centreX, int centreZ, int radius, int grade,
                       List<Gate> gates, List<Gate> posterns) {

    /** How far beyond a gate its arrival point lies. */
    public static final int ARRIVAL = 16;

    /** Outward direction of each side. */
    public static final int[][] OUTWARD = CityLayout.OUTWARD;

    /** One way in: its side, its mouth and its arrival point. */
    public record Gate(int side, int x, int z, int arrivalX, int arrivalZ) { }

    /**
     * Gates sit radius blocks out along each side's outward direction, arrival points 16 further;
     * e.g. radius 100 east of centre x 0 gives mouth 100 and arrival 116.
     */
    public static CitySite of(long seed, int centreX, int centreZ, int grade) {
        int radius = CitySites.radius(seed, centreX, centreZ);
        List<Gate> gates = new ArrayList<>(OUTWARD.length);
        for (int side = 0; side < OUTWARD.length; side++) {
            int dx = OUTWARD[side][0];
            int dz = OUTWARD[side][1];
            gates.add(new Gate(side, centreX + dx * radius, centreZ + dz * radius,
                    centreX + dx * (radius + ARRIVAL), centreZ + dz * (radius + ARRIVAL)));
        }
        // Postern positions from CityGates are local to a square whose corner
        // lies 208 blocks before the centre on both axes.
        List<Gate> posterns = new ArrayList<>(4);
        // Posterns are given in the CityGates square's own coordinates; 208 shifts them to world
        // positions.
        int dx0 = centreX - 208;
        int dz0 = centreZ - 208;
        for (CityGates.Postern p : CityGates.of(seed, centreX, centreZ, radius)) {
            int[] mouth = p.at(p.outer(), 0);
            // Arrival lies 16 blocks beyond the postern's outer end along its own axis.
            int[] arrival = p.at(p.outer() + ARRIVAL, 0);
            posterns.add(new Gate(p.side(), dx0 + mouth[0], dz0 + mouth[1],
                    dx0 + arrival[0], dz0 + arrival[1]));
        }
        return new CitySite(seed, centreX, centreZ, radius, grade,
                List.copyOf(gates), List.copyOf(posterns));
    }

    /** Arrival points of every gate, then of every postern. */
    public List<int[]> arrivals() {
        // Order is gates by side, then posterns in CityGates order; callers may rely on the gates
        // coming first.
        List<int[]> out = new ArrayList<>(gates.size() + posterns.size());
        for (Gate gate : gates) {
            out.add(new int[] {gate.arrivalX(), gate.arrivalZ()});
        }
        for (Gate gate : posterns) {
            out.add(new int[] {gate.arrivalX(), gate.arrivalZ()});
        }
        return out;
    }
}
