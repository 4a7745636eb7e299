/*
 * Plans a coarse route over 4-block cells. It summarises the area around start and goal, read from
 * a BattleGrid raster, into an average height and a terrain kind per cell. An 8-way A* then
 * crosses those cells, with costs that grow with slope, water and rough ground and shrink on
 * roads. The cell chain is cut down to its turning points and ends with the exact goal. A goal
 * beyond one grid's reach is swapped for a nearer point on the same bearing, so the caller gets a
 * partial route and must plan again later.
 */
package com.syrobex.murimcraft.war.battle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public final class CoarseRoute {
  public static final int CELL = 4;

  /**
   * Extra cells on each side of the start–goal box, so the search can detour outside the straight
   * corridor.
   */
  static final int MARGIN = 8;
  /**
   * With the margin, start and goal cells may be at most 79 apart on an axis (79 + 16 + 1 = 96)
   * before the redirect below applies.
   */
  static final int MAX_SIDE = 96;

  /**
   * Largest height change per block of run; a 4-block difference over a straight 4-block run gives
   * 1.0 and is refused, while 3 gives 0.75 and is allowed.
   */
  static final double CLIFF = 0.9;

  /**
   * When the budget runs out, a route is still returned if the goal has already been given a
   * predecessor.
   */
  static final int MAX_EXPANSIONS = 12000;

  private CoarseRoute() {}

  /**
   * f is g plus the estimate, c is the cell index z * w + x, and seq breaks equal-f ties in
   * insertion order.
   */
  private record Node(double f, double g, int c, long seq) {}

  public static List<double[]> plan(BattleGrid grid, double sx, double sz, double gx, double gz) {
    // floorDiv keeps negative coordinates in the right cell: x = -1 maps to cell -1, not 0.
    int scx = Math.floorDiv((int) Math.floor(sx), CELL);
    int scz = Math.floorDiv((int) Math.floor(sz), CELL);
    int gcx = Math.floorDiv((int) Math.floor(gx), CELL);
    int gcz = Math.floorDiv((int) Math.floor(gz), CELL);
    int minX = Math.min(scx, gcx) - MARGIN;
    int minZ = Math.min(scz, gcz) - MARGIN;
    int w = Math.min(MAX_SIDE, Math.abs(scx - gcx) + 2 * MARGIN + 1);
    int h = Math.min(MAX_SIDE, Math.abs(scz - gcz) + 2 * MARGIN + 1);

    // Goal too far for one grid: plan towards a point in the same direction that still fits.
    if (Math.abs(scx - gcx) + 2 * MARGIN + 1 > MAX_SIDE
        || Math.abs(scz - gcz) + 2 * MARGIN + 1 > MAX_SIDE) {
      double dx = gx - sx;
      double dz = gz - sz;
      double len = Math.hypot(dx, dz);
      double reach = 312.0;
      return plan(grid, sx, sz, sx + dx / len * reach, sz + dz / len * reach);
    }

    BattleGrid.Raster ras = grid.raster(minX * CELL, minZ * CELL, w * CELL, h * CELL);
    int n = w * h;
    int[] height = new int[n];
    byte[] kind = new byte[n];
    for (int i = 0; i < n; i++) {
      int cx = minX + i % w;
      int cz = minZ + i / w;
      int bx = cx * CELL;
      int bz = cz * CELL;
      int water = 0, road = 0, forest = 0, blocked = 0, hs = 0;
      // Sample four points per cell; flag bits: 1 water, 2 deep water, 4 blocked, 8 forest, 0x10 road.
      for (int s = 0; s < CELL; s++) {
        // The bits of s pick offsets 1 or 3 inside the cell, giving a 2x2 sample pattern.
        int x = bx + (s & 1) * (CELL / 2) + 1;
        int z = bz + (s >> 1) * (CELL / 2) + 1;
        int f = ras.flags(x, z);
        hs += ras.height(x, z);
        if ((f & 1) != 0) water += (f & 2) != 0 ? 2 : 1;
        if ((f & 0x10) != 0) road++;
        if ((f & 8) != 0) forest++;
        if ((f & 4) != 0) blocked++;
      }
      // The loop runs CELL times, so dividing by CELL averages the samples.
      height[i] = hs / CELL;
      // Cell kind bits differ from the raster flags: 1 water (3+ points, deep counting double), 2
      // mostly deep (6+), 4 road, 8 rough (forest or blocked on 2+ points).
      kind[i] = (byte) ((water >= CELL - 1 ? 1 : 0)
          | (water >= 2 * (CELL - 1) ? 2 : 0)
          | (road >= 2 ? 4 : 0)
          | ((forest >= 2 || blocked >= 2) ? 8 : 0));
    }

    int start = (scz - minZ) * w + (scx - minX);
    int goal = (gcz - minZ) * w + (gcx - minX);
    double[] g = new double[n];
    int[] from = new int[n];
    Arrays.fill(g, Double.MAX_VALUE);
    Arrays.fill(from, -1);
    PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> a.f != b.f ? Double.compare(a.f, b.f) : Long.compare(a.seq, b.seq));
    g[start] = 0;
    long seq = 0;
    open.add(new Node(heur(start, goal, w), 0, start, seq++));

    int expanded = 0;
    int[] dx = {1, -1, 0, 0, 1, 1, -1, -1};
    int[] dz = {0, 0, 1, -1, 1, -1, 1, -1};
    while (!open.isEmpty() && expanded < MAX_EXPANSIONS) {
      Node cur = open.poll();
      // Stale queue entries whose cell has since got a cheaper g are skipped instead of removed.
      if (cur.g > g[cur.c]) continue;
      if (cur.c == goal) break;
      expanded++;
      int x = cur.c % w, z = cur.c / w;
      for (int k = 0; k < 8; k++) {
        int nx = x + dx[k], nz = z + dz[k];
        if (nx < 0 || nz < 0 || nx >= w || nz >= h) continue;
        int nc = nz * w + nx;
        double run = (k < 4 ? 1.0 : Math.sqrt(2.0)) * CELL, slope = Math.abs(height[nc] - height[cur.c]) / run;
        // The goal is exempt so a route can still end on a steep goal cell.
        if (slope > CLIFF && nc != goal) continue;
        // A straight step with a 3-block rise gives slope 0.75 and factor 3.25; onto deep water it
        // becomes 39.
        double factor = 1.0 + 3.0 * slope;
        if ((kind[nc] & 2) != 0) factor *= 12;
        else if ((kind[nc] & 1) != 0) factor *= 5;
        if ((kind[nc] & 8) != 0) factor *= 1.4;
        if ((kind[nc] & 4) != 0) factor *= 0.6;
        double ng = cur.g + run * factor;
        if (ng >= g[nc]) continue;
        g[nc] = ng; from[nc] = cur.c;
        open.add(new Node(ng + heur(nc, goal, w), ng, nc, seq++));
      }
    }
    // An unreached goal yields an empty list, while start == goal yields only the goal point.
    if (from[goal] < 0 && goal != start) return List.of();

    List<Integer> cells = new ArrayList<>();
    for (int c = goal; c != start && c >= 0; c = from[c]) cells.add(c);
    Collections.reverse(cells);
    // Emit a waypoint only where the direction of travel changes.
    List<double[]> out = new ArrayList<>();
    int pdx = 0, pdz = 0, prev = start;
    for (int i = 0; i < cells.size(); i++) {
      int c = cells.get(i);
      int ddx = c % w - prev % w, ddz = c / w - prev / w;
      // For moves (1,0),(1,0),(1,1), the change at the third move emits the centre of the second
      // cell.
      if (i > 0 && (ddx != pdx || ddz != pdz)) out.add(centre(prev, w, minX, minZ));
      pdx = ddx; pdz = ddz; prev = c;
    }
    // The last point is the exact goal, not its cell centre.
    out.add(new double[] {gx, gz});
    return out;
  }

  private static double[] centre(int c, int w, int minX, int minZ) {
    return new double[] {(minX + c % w) * CELL + CELL / 2.0, (minZ + c / w) * CELL + CELL / 2.0};
  }

  private static double heur(int a, int b, int w) {
    int dx = Math.abs(a % w - b % w), dz = Math.abs(a / w - b / w);
    // Octile distance in blocks, scaled by 0.6, the cheapest cost factor (a flat road), so the
    // estimate never exceeds the real cost.
    return (Math.max(dx, dz) + (Math.sqrt(2.0) - 1) * Math.min(dx, dz)) * CELL * 0.6;
  }
}
