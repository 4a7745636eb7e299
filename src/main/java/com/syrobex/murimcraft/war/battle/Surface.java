/*
 * Terrain lookup by block. Implementers supply height and flag bits, and the defaults derive
 * standability, step legality and step cost from them.
 */
package com.syrobex.murimcraft.war.battle;

public interface Surface {
  int height(int x, int z);

  int flags(int x, int z);

  // Flag bits: 1 water, 2 deep water, 4 blocked, 8 forest, 0x10 road, 0x40 bridge.
  default boolean standable(int x, int z) {
    // Mask 6 tests deep water and blocked.
    return (flags(x, z) & 6) == 0;
  }

  default boolean step(int x0, int z0, int x1, int z1) {
    if (x0 == x1 && z0 == z1) return true;
    int f1 = flags(x1, z1);
    if ((f1 & 6) != 0) return false;
    // A bridge at either end skips the height limits.
    if (((f1 | flags(x0, z0)) & 0x40) != 0) return true;
    int h0 = height(x0, z0), h1 = height(x1, z1);
    // A step may rise at most 1 block and drop at most 3.
    if (h1 - h0 > 1 || h0 - h1 > 3) return false;
    if (x0 == x1 || z0 == z1) return true;
    // Diagonal moves must not cut past an obstacle on either side.
    return step1(x0, z0, x1, z0, h0) && step1(x0, z0, x0, z1, h0);
  }

  private boolean step1(int x0, int z0, int x1, int z1, int h0) {
    if ((flags(x1, z1) & 6) != 0) return false;
    int h1 = height(x1, z1);
    return h1 - h0 <= 1 && h0 - h1 <= 3;
  }

  default int cost(int x0, int z0, int x1, int z1) {
    if (!step(x0, z0, x1, z1)) return -1;
    // A straight step onto road climbing 1 costs 7 + 6 = 13, and a diagonal onto water costs 56.
    int base = x0 != x1 && z0 != z1 ? 14 : 10;
    int f = flags(x1, z1);
    int c = base;
    if ((f & 1) != 0) c = base * 4;
    else if ((f & 0x10) != 0) c = base * 7 / 10;
    if ((f & 8) != 0) c += base / 2;
    int dh = height(x1, z1) - height(x0, z0);
    if (dh > 0) c += 6;
    else if (dh < -1) c += 3 * -dh;
    return c;
  }
}
