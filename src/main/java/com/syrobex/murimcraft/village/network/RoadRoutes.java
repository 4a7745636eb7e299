package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.offscreen.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Routes between two block positions along the road network.
 *
 * Planned cell by cell on a background thread and memoised per dimension and endpoints;
 * where the roads give nothing, the walk is straight.
 */
public final class RoadRoutes {
    /** Farthest leg, in cells, that is planned along the roads. */
    static final int MAX_CELLS = 12;

    /* Bound on the number of memoised routes. */
    private static final int CACHE = 256;
    /** Access-ordered, so the least recently used route is evicted first. */
    private static final Map<String, CompletableFuture<Route>> ROUTES =
            new LinkedHashMap<String, CompletableFuture<Route>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CompletableFuture<Route>> eldest) {
                    return size() > CACHE;
                }
            };
    /* A single low-priority daemon thread plans routes off the calling thread. */
    private static final ExecutorService PLANNER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Murimcraft road routes");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private RoadRoutes() {
    }

    /** A straight route when roads are off, both ends share a cell, or they lie more than
     *  {@link #MAX_CELLS} cells apart; otherwise the planned route, or empty while it is still being planned. */
    public static Optional<Route> route(ServerLevel level, BlockPos from, BlockPos to) {
        Route straight = Route.of(List.of(new int[]{from.getX(), from.getZ()},
                new int[]{to.getX(), to.getZ()}));
        if (!WorldRoads.enabled(level)) {
            return Optional.of(straight);
        }
        int cells = Math.abs(NativeRoads.cellOfBlock(from.getX()) - NativeRoads.cellOfBlock(to.getX()))
                + Math.abs(NativeRoads.cellOfBlock(from.getZ()) - NativeRoads.cellOfBlock(to.getZ()));
        // Cells are counted by Manhattan distance: a leg of 3 cells across and 4 along counts as
        // 7, which is within the limit.
        if (cells == 0 || cells > MAX_CELLS) {
            return Optional.of(straight);
        }
        /* Keyed by the dimension and both block positions. */
        String key = level.dimension().identifier() + "|" + from.getX() + "," + from.getZ()
                + ">" + to.getX() + "," + to.getZ();
        /* A miss is submitted to the planner; the caller gets nothing until it finishes. */
        CompletableFuture<Route> future;
        // LinkedHashMap is not thread-safe, and access order changes the map even on lookup, so
        // every access takes this lock.
        synchronized (ROUTES) {
            // The future is stored before planning ends, so repeated calls share one plan instead
            // of submitting duplicates.
            future = ROUTES.computeIfAbsent(key,
                    k -> CompletableFuture.supplyAsync(() -> plan(level, from, to, straight), PLANNER));
        }
        // plan returns the straight route on failure, so the getNow default only applies if the
        // future itself completed exceptionally.
        return future.isDone() ? Optional.ofNullable(future.getNow(straight)) : Optional.empty();
    }

    /** Like {@link #route}, but waits for a pending plan to finish. */
    public static Route await(ServerLevel level, BlockPos from, BlockPos to) {
        Optional<Route> now = route(level, from, to);
        if (now.isPresent()) {
            return now.get();
        }
        // This key must match the one built in route.
        String key = level.dimension().identifier() + "|" + from.getX() + "," + from.getZ()
                + ">" + to.getX() + "," + to.getZ();
        CompletableFuture<Route> future;
        synchronized (ROUTES) {
            future = ROUTES.get(key);
        }
        // The entry can be evicted between the two calls; asking again resubmits the plan and may
        // still return empty, in which case orElseThrow throws.
        return future == null ? route(level, from, to).orElseThrow() : future.join();
    }

    /** The road from one position to the other, through every cell edge between them.
     *  Falls back to the straight route if planning fails. */
    private static Route plan(ServerLevel level, BlockPos from, BlockPos to, Route straight) {
        try {
            List<int[]> points = new ArrayList<>();
            points.add(new int[]{from.getX(), from.getZ()});
            int cx = NativeRoads.cellOfBlock(from.getX());
            int cz = NativeRoads.cellOfBlock(from.getZ());
            int tx = NativeRoads.cellOfBlock(to.getX());
            int tz = NativeRoads.cellOfBlock(to.getZ());
            /* Along x first, then along z. */
            while (cx != tx) {
                int nx = cx + Integer.signum(tx - cx);
                // An edge is addressed by its lower cell, and reverse marks travel toward
                // decreasing coordinates.
                hop(level, Math.min(cx, nx), cz, 0, nx < cx, points);
                cx = nx;
            }
            while (cz != tz) {
                int nz = cz + Integer.signum(tz - cz);
                hop(level, cx, Math.min(cz, nz), 1, nz < cz, points);
                cz = nz;
            }
            points.add(new int[]{to.getX(), to.getZ()});
            return Route.of(points);
        } catch (RuntimeException e) {
            Murimcraft.LOGGER.warn("Road route {} -> {} could not be planned; walking straight", from, to, e);
            return straight;
        }
    }

    /** Adds the centre line of one cell edge in walking order; an edge with no centre line adds nothing. */
    private static void hop(ServerLevel level, int cellX, int cellZ, int axis, boolean reverse, List<int[]> points) {
        List<BlockPos> line = NativeRoads.centre(level, cellX, cellZ, axis);
        if (line.isEmpty()) {
            return;
        }
        List<BlockPos> ordered = new ArrayList<>(line);
        if (reverse) {
            Collections.reverse(ordered);
        }
        for (BlockPos p : ordered) {
            points.add(new int[]{p.getX(), p.getZ()});
        }
    }
}
