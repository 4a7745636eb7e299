/*
 * Runs a short A* within a 33x33 block window centred on the start, pricing steps with
 * Surface.cost. A goal outside the window is clamped to its edge. The result lists block
 * coordinates from the first step to the goal, or to the reached cell closest to it by the
 * estimate when the goal is not reached within the expansion budget.
 */
package com.syrobex.murimcraft.war.battle;

import java.util.Arrays;
import java.util.PriorityQueue;

public final class HopPath {
  private HopPath() {}

  public static final int RADIUS = 16;
  static final int MAX_EXPANSIONS = 1200;

  public static int[] find(BattleGrid grid, int sx, int sz, int gx, int gz) {
    int side = RADIUS * 2 + 1, n = side * side;
    int ox = sx - RADIUS, oz = sz - RADIUS;
    // A goal 40 blocks east ends up 16 blocks east, on the window edge.
    gx = Math.max(ox, Math.min(ox + side - 1, gx));
    gz = Math.max(oz, Math.min(oz + side - 1, gz));
    BattleGrid.Raster ras = grid.raster(ox - 1, oz - 1, side + 2, side + 2);
    int[] g = new int[n], from = new int[n];
    Arrays.fill(g, Integer.MAX_VALUE);
    Arrays.fill(from, -1);
    int start = RADIUS * side + RADIUS;
    int goal = (gz - oz) * side + (gx - ox);
    // Entries are {f, cell}, ordered by f.
    PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
    g[start] = 0;
    open.add(new long[] {h(start, goal, side), start});
    // Track the cell closest to the goal in case the goal is never reached.
    int best = start, bestH = h(start, goal, side), expanded = 0;
    while (!open.isEmpty() && expanded < MAX_EXPANSIONS) {
      long[] cur = open.poll();
      int c = (int) cur[1];
      // g is recovered as f minus the estimate; if it exceeds the stored g, the entry is stale.
      if (cur[0] - h(c, goal, side) > g[c]) continue;
      if (c == goal) { best = c; break; }
      expanded++;
      int hc = h(c, goal, side);
      if (hc < bestH) { bestH = hc; best = c; }
      int x = c % side, z = c / side;
      for (int dz = -1; dz <= 1; dz++) {
        for (int dx = -1; dx <= 1; dx++) {
          if (dx == 0 && dz == 0) continue;
          int nx = x + dx, nz = z + dz;
          if (nx < 0 || nz < 0 || nx >= side || nz >= side) continue;
          int cost = ras.cost(ox + x, oz + z, ox + nx, oz + nz);
          if (cost < 0) continue;
          int nc = nz * side + nx, ng = g[c] + cost;
          if (ng < g[nc]) { g[nc] = ng; from[nc] = c; open.add(new long[] {ng + h(nc, goal, side), nc}); }
        }
      }
    }
    // Null when no cell closer than the start was found, including when the start is the goal.
    if (best == start) return null;
    int len = 0;
    // First pass counts steps so the array can be filled backwards in path order.
    for (int c = best; c != start; c = from[c]) len++;
    int[] out = new int[len * 2];
    int i = len - 1, c = best;
    while (c != start) {
      out[i * 2] = ox + c % side;
      out[i * 2 + 1] = oz + c / side;
      c = from[c]; i--;
    }
    return out;
  }

  private static int h(int a, int b, int side) {
    int dx = Math.abs(a % side - b % side), dz = Math.abs(a / side - b / side);
    // Scaled by 7, the cheapest straight step (road), so it stays below the real cost.
    return 7 * (Math.max(dx, dz) + Math.min(dx, dz) / 2);
  }
}
