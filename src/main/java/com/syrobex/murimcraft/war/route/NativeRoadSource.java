package com.syrobex.murimcraft.war.route;

import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.village.network.RoadTier;
import com.syrobex.murimcraft.village.network.StructureAccess;
import com.syrobex.murimcraft.village.network.WorldRoads;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * The road graph's source in a real world: the native road lattice, one
 * site per cell and one planned road per lattice edge, plus the city spokes
 * and the bridges as extra links, and the structures' access paths as
 * off-road links.
 */
public class NativeRoadSource implements RoadGraphView.Source {

    /** A lattice edge spans two cells and may wander a margin past them. */
    private static final int MAX_LINK = 2 * RoadGraphView.CELL_BLOCKS + 96;

    private final NativeRoads.Context ctx;

    public NativeRoadSource(NativeRoads.Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public Optional<RoadGraphView.Node> site(int cx, int cz) {
        return NativeRoads.site(ctx, cx, cz).map(n -> node(n, cx, cz));
    }

    @Override
    public Optional<RoadGraphView.Link> link(int cx, int cz, int axis) {
        WorldRoads.Road road = NativeRoads.laidEdge(ctx, cx, cz, axis);
        if (road == null) return Optional.empty();
        RoadGraphView.Node a = node(road.a, cx, cz);
        // The far node lies in the next cell along the axis: +x for axis 0, +z for axis 1.
        RoadGraphView.Node b = node(road.b, cx + (axis == 0 ? 1 : 0), cz + (axis == 1 ? 1 : 0));
        return Optional.of(new RoadGraphView.Link(a, b, classOf(road.tier), polyline(road)));
    }

    @Override
    public List<RoadGraphView.Link> extras() {
        List<RoadGraphView.Link> out = new ArrayList<>();
        // Each city index is asked for at most one arrival road.
        for (int sector = 0; sector < NativeRoads.cities(ctx).size(); sector++) {
            NativeRoads.cityArrival(ctx, sector).ifPresent(road -> {
                RoadGraphView.Node a = node(road.a);
                RoadGraphView.Node b = node(road.b);
                // An arrival that is a lattice edge is already in the lattice.
                if (Math.abs(a.cx() - b.cx()) + Math.abs(a.cz() - b.cz()) == 1
                        && latticeLink(a, b)) return;
                out.add(new RoadGraphView.Link(a, b, classOf(road.tier), polyline(road)));
            });
        }
        for (WorldRoads.Road road : NativeRoads.bridges(ctx)) {
            out.add(new RoadGraphView.Link(node(road.a), node(road.b), RoadClass.BRIDGE, polyline(road)));
        }
        // The result is unmodifiable.
        return List.copyOf(out);
    }

    @Override
    public int maxLinkBlocks() {
        // Two cells' span plus a 96-block margin for wandering.
        return MAX_LINK;
    }

    @Override
    public List<RoadGraphView.Link> accessNear(double x, double z, double radius) {
        List<RoadGraphView.Link> out = new ArrayList<>();
        for (StructureAccess.Access access : StructureAccess.access(ctx, x, z, radius)) {
            // Access paths that are not connected, or lack either end, are left out.
            if (!access.connected() || access.entrance() == null || access.junction() == null) continue;
            int[] in = access.entrance();
            int[] at = access.junction();
            // The outer end is the structure's entrance, the inner end the junction on the road.
            RoadGraphView.Node outer = point(in[0], in[1]);
            RoadGraphView.Node junction = point(at[0], at[1]);
            out.add(new RoadGraphView.Link(outer, junction, RoadClass.ACCESS, List.of()));
        }
        return out;
    }

    private boolean latticeLink(RoadGraphView.Node a, RoadGraphView.Node b) {
        // For adjacent cells the node with the smaller cx + cz is the lower one on the axis, the
        // cell laidEdge is asked from, as in link().
        RoadGraphView.Node lo = a.cx() + a.cz() < b.cx() + b.cz() ? a : b;
        int axis = a.cx() != b.cx() ? 0 : 1;
        return NativeRoads.laidEdge(ctx, lo.cx(), lo.cz(), axis) != null;
    }

    private static RoadGraphView.Node node(WorldRoads.Node n, int cx, int cz) {
        return new RoadGraphView.Node(RoadGraphView.cellKey(cx, cz), n.x(), n.z(), cx, cz);
    }

    /** A node off the lattice walk, keyed by the cell it stands in. */
    private static RoadGraphView.Node node(WorldRoads.Node n) {
        return node(n, cellOf(n.x()), cellOf(n.z()));
    }

    /** An access end: not a site, so it gets a key of its own from its block. */
    private static RoadGraphView.Node point(int x, int z) {
        // The key is built from block coordinates and bitwise-complemented, so it differs from
        // cellKey of the same numbers.
        return new RoadGraphView.Node(~RoadGraphView.cellKey(x, z), x, z, cellOf(x), cellOf(z));
    }

    private static int cellOf(int block) {
        // floorDiv puts negative blocks in the cell below: block -1 falls in cell -1.
        return Math.floorDiv(block, RoadGraphView.CELL_BLOCKS);
    }

    private static RoadClass classOf(RoadTier tier) {
        return switch (tier) {
            case GRAND -> RoadClass.GRAND;
            case STONE -> RoadClass.STONE;
            // Roads and trails share one class in the graph.
            case ROAD, TRAIL -> RoadClass.ROAD;
        };
    }

    /** The road's planned centre line, or empty (drawn straight) when it has no plan yet. */
    private static List<Pt> polyline(WorldRoads.Road road) {
        WorldRoads.Planned planned = road.plannedOrNull();
        // A plan with fewer than two points yields an empty line.
        if (planned == null || planned.centre().size() < 2) return List.of();
        List<Pt> out = new ArrayList<>(planned.centre().size());
        // The 0.5 offset puts each point at the centre of its block.
        for (BlockPos p : planned.centre()) out.add(new Pt(p.getX() + 0.5, p.getZ() + 0.5));
        return out;
    }
}
