package com.syrobex.murimcraft.village.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Decides which stations get a road and plans the road's path over the terrain.
 */
public final class RoutePlanner {
	private RoutePlanner() {
	}

	/** A planning sample: a block position. */
	public record Point(int x, int y, int z) {
	}

	/** Whether a road may pass through a point. */
	@FunctionalInterface
	public interface Terrain {
		boolean passable(Point p);
	}

	/** Pairs closer than this always get a direct road. */
	public static final long DIRECT_LIMIT = 500L;
	/** Pairs this far apart or more are never connected. */
	public static final long LINK_LIMIT = 1000L;

	/** Whether two distinct stations lie within {@link #LINK_LIMIT} of each other. */
	public static boolean connectable(Point a, Point b) {
		long d2 = dist2(a, b);
		// A zero distance is excluded so a station never links to itself or to one at the same x
		// and z.
		return d2 > 0 && d2 < LINK_LIMIT * LINK_LIMIT;
	}

	/**
	 * Whether the pair gets a road of its own. Close pairs always do; a farther pair
	 * does not when some other station lies nearly on the way between them.
	 */
	public static boolean directRoad(Point a, Point b, List<Point> all) {
		if (!connectable(a, b)) {
			return false;
		}
		long d2 = dist2(a, b);
		if (d2 < DIRECT_LIMIT * DIRECT_LIMIT) {
			return true;
		}
		double d = Math.sqrt(d2);

		// Rejected when a station closer to both ends makes the detour through it at most 30% longer.
		for (Point c : all) {
			if (c.equals(a) || c.equals(b)) {
				continue;
			}
			long ac = dist2(a, c);
			long cb = dist2(c, b);
			// Only stations strictly nearer to each end than the ends are to each other can
			// replace the pair's road.
			if (ac == 0 || cb == 0 || ac >= d2 || cb >= d2) {
				continue;
			}
			// With d = 600, a detour through c of up to 780 blocks drops the direct road.
			if (Math.sqrt(ac) + Math.sqrt(cb) <= d * 1.3) {
				return false; // the route through c serves instead
			}
		}
		return true;
	}

	private static long dist2(Point a, Point b) {
		long dx = (long) a.x - b.x;
		long dz = (long) a.z - b.z;
		return dx * dx + dz * dz;
	}

	private static int distance(Point a, Point b) {
		// Manhattan heuristic, 10 per block
		return 10 * (Math.abs(a.x - b.x) + Math.abs(a.z - b.z));
	}

	/**
	 * A* from {@code start} to {@code end}, one block along an axis per move, rising or
	 * falling at most one block and never on two moves in a row. Empty when no path is
	 * found within {@code budget} expansions.
	 */
	public static List<Point> plan(Point start, Point end, Terrain terrain, int budget) {
		if (!terrain.passable(start) || !terrain.passable(end)) {
			return List.of();
		}
		// Equal estimates are broken toward the higher cost, the deeper node.
		PriorityQueue<Search> open = new PriorityQueue<>(Comparator.comparingInt(Search::estimate)
				.thenComparing(Comparator.comparingInt(Search::cost).reversed()));
		Map<State, Integer> cost = new HashMap<>();
		Map<State, State> previous = new HashMap<>();
		State first = new State(start, false);
		cost.put(first, 0);
		open.add(new Search(first, 0, distance(start, end)));
		// The search stays within this Manhattan distance of the start.
		int reach = Math.max(700,
				Math.abs(end.x - start.x) + Math.abs(end.z - start.z) + 200);
		while (!open.isEmpty() && budget-- > 0) {
			Search current = open.remove();
			// Stale queue entries, superseded by a cheaper path, are skipped rather than removed
			// from the queue.
			if (current.cost != cost.getOrDefault(current.s, Integer.MAX_VALUE)) {
				continue;
			}
			Point here = current.s.p;
			if (here.equals(end)) {
				ArrayList<Point> path = new ArrayList<>();
				for (State s = current.s; s != null; s = previous.get(s)) {
					path.add(s.p);
				}
				Collections.reverse(path);
				return List.copyOf(path);
			}
			for (int axis = 0; axis < 4; axis++) {
				// After a height change only level moves follow, so no two steps are adjacent.
				for (int dy : (current.s.stepped ? new int[]{0} : new int[]{0, 1, -1})) {
					Point next = new Point(here.x + (axis == 0 ? 1 : axis == 1 ? -1 : 0), here.y + dy,
							here.z + (axis == 2 ? 1 : axis == 3 ? -1 : 0));
					if (Math.abs(next.x - start.x) + Math.abs(next.z - start.z) > reach
							|| !terrain.passable(next)) {
						continue;
					}
					State to = new State(next, dy != 0);
					// A level move costs 10 and a step 14.
					int candidate = current.cost + 10 + Math.abs(dy) * 4;
					if (candidate < cost.getOrDefault(to, Integer.MAX_VALUE)) {
						cost.put(to, candidate);
						previous.put(to, current.s);
						open.add(new Search(to, candidate, candidate + distance(next, end)));
					}
				}
			}
		}
		return List.of();
	}

	/** A search position and whether the move into it changed height. */
	private record State(Point p, boolean stepped) {
	}

	private record Search(State s, int cost, int estimate) {
	}
}
