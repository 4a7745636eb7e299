/*
 * Builds a distance field over a square of blocks with a multi-source Dijkstra from the given
 * source blocks. Each distance is the Surface.cost of walking from that block to the nearest
 * source, because each edge is priced from the neighbour onto the settled cell. Optional needed
 * blocks let the search stop shortly after all of them are settled. arrow then reads the field
 * back as a unit direction toward the cheapest neighbour. Blocks outside the square or never
 * reached report -1.
 */
package com.syrobex.murimcraft.war.battle;

import java.util.Arrays;

public final class FlowField {
  public static final int MAX = 160;

  static final int UNREACHED = Integer.MAX_VALUE;

  private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
  private static final int[] DZ = {0, 0, 1, -1, 1, -1, 1, -1};

  /**
   * x0 and z0 are the world block coordinates of the square's minimum corner.
   */
  public final int x0, z0, size;
  /**
   * Count of cells popped with a current distance.
   */
  public int settled;
  private final int[] dist;
  public final long builtAt;

  private FlowField(int x0, int z0, int size, long builtAt) {
    this.x0 = x0;
    this.z0 = z0;
    this.size = size;
    this.dist = new int[size * size];
    this.builtAt = builtAt;
    Arrays.fill(dist, UNREACHED);
  }

  public static FlowField build(BattleGrid grid, int cx, int cz, int size, int[] sources, int n, long now) {
    return build(grid, cx, cz, size, sources, n, null, 0, now);
  }

  public static FlowField build(BattleGrid grid, int cx, int cz, int size, int[] sources, int n,
                                int[] needs, int nn, long now) {
    // Size is clamped into 16..160, so 200 becomes 160 and 10 becomes 16.
    size = Math.max(16, Math.min(MAX, size));
    FlowField f = new FlowField(cx - size / 2, cz - size / 2, size, now);
    // The one-block border lets cost read neighbours and diagonal side blocks of edge cells.
    BattleGrid.Raster ras = grid.raster(f.x0 - 1, f.z0 - 1, size + 2, size + 2);
    int cells = size * size;
    // Binary heap of (distance << 32 | cell).
    long[] heap = new long[Math.max(64, n * 2)];
    int hn = 0;
    for (int i = 0; i < n; i++) {
      int x = sources[2 * i] - f.x0, z = sources[2 * i + 1] - f.z0;
      if (x < 0 || z < 0 || x >= size || z >= size) continue;
      int c = z * size + x;
      // Duplicate sources are pushed only once.
      if (f.dist[c] == 0) continue;
      f.dist[c] = 0;
      if (hn == heap.length) heap = Arrays.copyOf(heap, hn * 2);
      // With distance 0 the packed key is just the cell index.
      heap[hn] = c;
      up(heap, hn++);
    }
    boolean[] need = null;
    int left = 0;
    int stop = Integer.MAX_VALUE;
    if (needs != null) {
      need = new boolean[cells];
      for (int i = 0; i < nn; i++) {
        int x = needs[2 * i] - f.x0, z = needs[2 * i + 1] - f.z0;
        if (x < 0 || z < 0 || x >= size || z >= size || need[z * size + x]) continue;
        need[z * size + x] = true;
        left++;
      }
      // If no needed block lies inside the square, the search runs to exhaustion.
      if (left == 0) need = null;
    }
    while (hn > 0) {
      long top = heap[0];
      hn = hn - 1; heap[0] = heap[hn]; down(heap, hn);
      int d = (int) (top >>> 32), c = (int) top;
      // Entries whose distance was later lowered are stale and skipped.
      if (d != f.dist[c]) continue;
      // Everything popped past the stop distance is further than all the needed cells by more than
      // 60 cost units.
      if (d > stop) break;
      f.settled++;
      // Once every needed cell is settled, expand only a little further.
      if (need != null && need[c] && --left == 0) stop = d + 60;
      int x = c % size, z = c / size;
      int wx = x + f.x0, wz = z + f.z0;
      for (int k = 0; k < 8; k++) {
        int nx = x + DX[k], nz = z + DZ[k];
        if (nx < 0 || nz < 0 || nx >= size || nz >= size) continue;
        // Cost is taken moving from the neighbour onto this cell, and -1 means that step is
        // impossible.
        int cost = ras.cost(wx + DX[k], wz + DZ[k], wx, wz);
        if (cost < 0) continue;
        int nc = nz * size + nx, nd = d + cost;
        if (nd >= f.dist[nc]) continue;
        f.dist[nc] = nd;
        if (hn == heap.length) heap = Arrays.copyOf(heap, hn * 2);
        heap[hn] = (long) nd << 32 | nc;
        up(heap, hn++);
      }
      if (f.settled > cells) break;
    }
    return f;
  }

  /**
   * Comparing packed longs orders by distance first, then by cell index.
   */
  private static void up(long[] h, int i) {
    while (i > 0) {
      int p = (i - 1) >> 1;
      if (h[p] <= h[i]) break;
      long t = h[p]; h[p] = h[i]; h[i] = t;
      i = p;
    }
  }
  private static void down(long[] h, int n) {
    for (int i = 0;;) {
      int l = 2 * i + 1, r = l + 1, m = i;
      if (l < n && h[l] < h[m]) m = l;
      if (r < n && h[r] < h[m]) m = r;
      if (m == i) break;
      long t = h[m]; h[m] = h[i]; h[i] = t;
      i = m;
    }
  }

  public boolean covers(int x, int z) {
    return x >= x0 && z >= z0 && x < x0 + size && z < z0 + size;
  }

  public int distance(int x, int z) {
    if (!covers(x, z)) return -1;
    int d = dist[(z - z0) * size + (x - x0)];
    return d == UNREACHED ? -1 : d;
  }

  /**
   * Returns null at a source, on unreached or uncovered blocks, or when no steppable neighbour is
   * closer. Ties keep the first direction in DX order, so straight moves win over diagonals.
   */
  public double[] arrow(Surface grid, int x, int z) {
    int here = distance(x, z);
    if (here <= 0) return null;
    int best = here;
    int bk = -1;
    for (int k = 0; k < 8; k++) {
      int d = distance(x + DX[k], z + DZ[k]);
      if (d < 0 || d >= best) continue;
      if (!grid.step(x, z, x + DX[k], z + DZ[k])) continue;
      best = d;
      bk = k;
    }
    if (bk < 0) return null;
    double l = bk < 4 ? 1.0 : Math.sqrt(2);
    return new double[] {DX[bk] / l, DZ[bk] / l};
  }
}
