package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.village.network.NativeRoads;
import com.syrobex.murimcraft.war.route.ArmyRoute;
import com.syrobex.murimcraft.war.route.ArmyRouter;
import com.syrobex.murimcraft.war.route.BlockedEdges;
import com.syrobex.murimcraft.war.route.RoadGraphView;
import com.syrobex.murimcraft.war.route.Route;
import com.syrobex.murimcraft.war.route.RouteCost;
import com.syrobex.murimcraft.war.route.WalkPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * The army router's foreman: route requests run on a single background
 * thread, and finished results are queued for the server thread to poll.
 */
final class WarRoutes {

    /** Minimum distance, in blocks, for a routed plan. */
    static final double MIN_BLOCKS = 128.0;

    /**
     * A finished route, tagged with where its unit stood when the plan
     * was asked for.
     */
    record Result(String warId, String sect, int goalX, int goalZ,
                  double startX, double startZ, Optional<ArmyRoute> route,
                  boolean repair, Optional<BlockedEdges.Id> marked) {
        Result(String warId, String sect, int goalX, int goalZ,
               double startX, double startZ, Optional<ArmyRoute> route) {
            this(warId, sect, goalX, goalZ, startX, startZ, route, false, Optional.empty());
        }
    }

    /** An answer for the player's plotting screen: every plan that resolved. */
    record Offer(UUID player, WarRouteOptions options) {}

    private static final Queue<Offer> OFFERS = new ConcurrentLinkedQueue<>();

    private static final Queue<Result> DONE = new ConcurrentLinkedQueue<>();
    /** One view per level, shared by every task that names it. */
    private static final Map<ServerLevel, RoadGraphView> VIEWS = new WeakHashMap<>();
    /** Test seam: when set, every request plans on this view instead. */
    private static volatile RoadGraphView override;
    private static volatile ExecutorService executor;

    private WarRoutes() {}

    /** Drops a level's view, which holds the level. */
    static void forget(ServerLevel level) {
        synchronized (VIEWS) { VIEWS.remove(level); }
    }

    /** Tests only: plan on the given view instead of a world. */
    static void viewForTest(RoadGraphView view) {
        override = view;
    }

    private static ExecutorService pool() {
        ExecutorService e = executor;
        if (e == null) {
            synchronized (WarRoutes.class) {
                e = executor;
                if (e == null) {
                    // Double-checked creation: the volatile field plus the lock ensure only one
                    // router thread is ever made.
                    executor = e = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "Murimcraft army router");
                        // A daemon thread does not hold the server process open at shutdown.
                        t.setDaemon(true);
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    });
                }
            }
        }
        return e;
    }

    /**
     * Queue a route for one war's unit. {@code profile} picks the first
     * planner: the march walks the road graph, the walk the surface; the
     * other is tried when the first finds nothing.
     */
    static void request(ServerLevel level, String warId, String sect,
                        double sx, double sz, double gx, double gz,
                        int cellX, int cellZ, double pace, int revision,
                        RouteCost profile) {
        // Gates run on the server thread; the planning runs on the background thread.
        NativeRoads.Context ctx = nativeContext(level);
        // Without a readable native world and no test view, nothing can be planned, so an empty
        // result is posted right away for the caller to poll.
        if (override == null && ctx == null) {
            DONE.add(new Result(warId, sect, cellX, cellZ, sx, sz, Optional.empty()));
            return;
        }
        final NativeRoads.Context nativeCtx = ctx;
        pool().execute(() -> {
            Optional<ArmyRoute> out = Optional.empty();
            try {
                Optional<Route> route = Optional.empty();
                // A walk request tries the walk first and then falls back to the march; any other
                // profile marches first and walks last.
                if (profile == RouteCost.WALK) {
                    route = walk(nativeCtx, sx, sz, gx, gz, pace);
                }
                if (route.isEmpty()) {
                    route = march(level, nativeCtx, sx, sz, gx, gz, pace);
                }
                if (route.isEmpty() && profile != RouteCost.WALK) {
                    route = walk(nativeCtx, sx, sz, gx, gz, pace);
                }
                // Routes that ArmyRoute judges invalid are reported as no route.
                out = route.map(r -> ArmyRoute.of(r, revision, cellX, cellZ)).filter(ArmyRoute::valid);
            } catch (RuntimeException ignored) {
                // A failed plan reports no route.
            }
            // Every request posts exactly one result, even when planning threw.
            DONE.add(new Result(warId, sect, cellX, cellZ, sx, sz, out));
        });
    }

    /**
     * A route with no unit under it: never feeds an army, never becomes
     * a {@link Result}.
     */
    static CompletableFuture<Optional<Route>> plan(
            ServerLevel level, double sx, double sz, double gx, double gz) {
        CompletableFuture<Optional<Route>> out = new CompletableFuture<>();
        NativeRoads.Context ctx = nativeContext(level);
        if (override == null && ctx == null) {
            out.complete(Optional.empty());
            return out;
        }
        pool().execute(() -> {
            Optional<Route> route = Optional.empty();
            try {
                // March first, walk when no road is found.
                route = march(level, ctx, sx, sz, gx, gz, 1.0);
                if (route.isEmpty()) route = walk(ctx, sx, sz, gx, gz, 1.0);
            } catch (RuntimeException ignored) {
                route = Optional.empty();
            }
            out.complete(route);
        });
        return out;
    }

    /** The native context, or null when no such world may be read. */
    private static NativeRoads.Context nativeContext(ServerLevel level) {
        // With a test view in place, no native context is built, so walk always finds nothing
        // under a test.
        if (override != null) return null;
        try {
            if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator)) {
                return null;
            }
            return NativeRoads.context(level);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** One view per level, built once and then shared by every plan. */
    private static RoadGraphView viewOf(ServerLevel level, NativeRoads.Context ctx) {
        RoadGraphView view = override;
        if (view == null) {
            // VIEWS is a WeakHashMap and not thread safe, so every access is locked; entries go
            // away once their level is no longer referenced.
            synchronized (VIEWS) {
                view = VIEWS.get(level);
            }
            // Building happens outside the lock, so two tasks could each build a view and the
            // later put wins; both views are built from the same context.
            if (view == null) {
                view = RoadGraphView.ofNative(ctx);
                synchronized (VIEWS) {
                    VIEWS.put(level, view);
                }
            }
        }
        return view;
    }

    /** March plot: the road graph. */
    private static Optional<Route> march(ServerLevel level, NativeRoads.Context ctx,
                                         double sx, double sz, double gx, double gz, double pace) {
        return new ArmyRouter(RouteCost.MARCH).route(viewOf(level, ctx), sx, sz, gx, gz, pace);
    }

    /**
     * Queue a reroute for a unit whose road was blocked. Marchers repair
     * around the {@code blocked} edges and fall back to walking; walkers
     * just walk. The result also carries the blocked edge found at the start,
     * if any.
     */
    static void repair(ServerLevel level, String warId, String sect, double sx, double sz,
                       double gx, double gz, int cellX, int cellZ, double pace, int revision,
                       RouteCost profile, Set<BlockedEdges.Id> blocked) {
        NativeRoads.Context ctx = nativeContext(level);
        if (override == null && ctx == null) {
            DONE.add(new Result(warId, sect, cellX, cellZ, sx, sz, Optional.empty(), true, Optional.empty()));
            return;
        }
        // Copied on the caller's thread so later changes to the caller's set do not reach the
        // background task.
        Set<BlockedEdges.Id> closed = Set.copyOf(blocked);
        pool().execute(() -> {
            Optional<ArmyRoute> out = Optional.empty();
            Optional<BlockedEdges.Id> marked = Optional.empty();
            try {
                Optional<Route> route;
                if (profile == RouteCost.WALK) {
                    // Blocked road edges don't affect a walker: repair walks.
                    route = walk(ctx, sx, sz, gx, gz, pace);
                } else {
                    ArmyRouter router = new ArmyRouter(RouteCost.MARCH);
                    RoadGraphView view = viewOf(level, ctx);
                    // The blocked edge is looked up before the repair and is reported even when no
                    // route is found.
                    marked = router.blockedEdge(view, sx, sz);
                    route = router.repair(view, closed, sx, sz, gx, gz, pace);
                    // No repaired road: fall back to walking.
                    if (route.isEmpty()) route = walk(ctx, sx, sz, gx, gz, pace);
                }
                out = route.map(r -> ArmyRoute.of(r, revision, cellX, cellZ)).filter(ArmyRoute::valid);
            } catch (RuntimeException ignored) {
                // A failed plan reports no route.
            }
            DONE.add(new Result(warId, sect, cellX, cellZ, sx, sz, out, true, marked));
        });
    }

    /** Walk plot: over the surface, reading columns from the native context. */
    private static Optional<Route> walk(NativeRoads.Context ctx, double sx, double sz,
                                        double gx, double gz, double pace) {
        // A missing native context means no surface to read, so there is no walk plan.
        if (ctx == null) return Optional.empty();
        WalkPlanner.Surface surface = new WalkPlanner.Surface() {
            public int height(int x, int z) { return ctx.column(x, z)[0]; }
            /** Water when the column's second value lies above its height. */
            public boolean water(int x, int z) {
                int[] c = ctx.column(x, z);
                // The walk planner treats such a column as water.
                return c[1] > c[0];
            }
        };
        return new WalkPlanner().route(surface, sx, sz, gx, gz, pace);
    }

    /**
     * The plotting screen's ask: the march and walk plans that resolve,
     * in one round-trip. Empty options when none could be planned.
     */
    static void offer(ServerLevel level, UUID player, double sx, double sz,
                      double gx, double gz, int cellX, int cellZ, double pace,
                      RouteCost preferred) {
        NativeRoads.Context ctx = nativeContext(level);
        if (override == null && ctx == null) {
            // An empty option list tells the screen that no plan could be made.
            OFFERS.add(new Offer(player, new WarRouteOptions(cellX, cellZ, 0, List.of())));
            return;
        }
        pool().execute(() -> {
            List<WarRouteOptions.Option> list = new ArrayList<>();
            int pick = 0;
            try {
                Optional<Route> march = march(level, ctx, sx, sz, gx, gz, pace);
                Optional<Route> walk = walk(ctx, sx, sz, gx, gz, pace);
                if (march.isPresent()) list.add(WarRouteOptions.of(WarRouteOptions.MARCH, march.get()));
                if (walk.isPresent()) list.add(WarRouteOptions.of(WarRouteOptions.WALK, walk.get()));
                // With both present, march is index 0 and walk index 1.
                if (preferred == RouteCost.WALK && list.size() > 1) pick = list.size() - 1;
            } catch (RuntimeException ignored) {
                // A failure in either plan discards both, so the screen gets no options at all.
                list.clear();
            }
            OFFERS.add(new Offer(player, new WarRouteOptions(cellX, cellZ, pick, list)));
        });
    }

    static Offer pollOffer() { return OFFERS.poll(); }

    static Result poll() {
        return DONE.poll();
    }
}
