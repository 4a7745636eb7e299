package com.syrobex.murimcraft.village.city;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Kaifeng water plan: closed ponds and open channels, and the shores that go with them.
 *
 * <p>Every shore is a signed distance with sub-block precision, positive inside the water. Noise
 * decides only how ragged the edge is and how deep the water is, never where it is.</p>
 */
public final class KaifengWater {

  private KaifengWater() {}

  /** How a shore is finished. {@code MIXED} switches between quay and natural bank across the map. */
  public enum Shore { QUAY, NATURAL, MIXED, IMPERIAL }

  /** A round island in a pond, cut out of the water. */
  public record Island(int x, int z, int r) {}

  /**
   * A pond: a rounded basin inside the rectangle {@code (x0, z0)..(x1, z1)}, with a noisy edge and
   * optional islands. Carries its own {@code salt} for the noise that shapes it.
   */
  public record Pond(
      String id, int x0, int z0, int x1, int z1,
      double ragged, double round, int depth, Shore shore, int salt, Island... islands) {

    /** Signed distance to the shore (positive inside), with islands folded in as subtractions. */
    public double shore(int lx, int lz) {
      // Outside the bounding rectangle the pond is treated as far dry land, so a pond never claims
      // a cell beyond its own box.
      if (lx < x0 || lx > x1 || lz < z0 || lz > z1) return -1e9;
      double rx = (x1 - x0) / 2.0, rz = (z1 - z0) / 2.0;
      double nx = Math.abs(lx - (x0 + rx)) / rx, nz = Math.abs(lz - (z0 + rz)) / rz;
      // A superellipse norm: round = 2 gives an ellipse, larger values square the corners off. d
      // is 1 on the rim of the box-inscribed shape and 0 at the centre.
      double d = Math.pow(Math.pow(nx, round) + Math.pow(nz, round), 1.0 / round);
      double n = fbm(lx / 70.0, lz / 70.0, salt);
      // Scaled by the shorter half-axis so the result reads in blocks. With rx = 20, rz = 12,
      // ragged = 0 and d = 0.5, s = 0.5 * 12 = 6 blocks inside the shore.
      double s = (1.0 - ragged * n - d) * Math.min(rx, rz);
      for (Island i : islands) {
        // Island radius wobbles between 0.8 and 1.25 times r as the noise runs 0 to 1, so islands
        // are not perfect circles.
        double r = i.r * (0.8 + 0.45 * fbm(lx / 14.0, lz / 14.0, salt + 7));
        double ds = Math.hypot(lx - i.x, lz - i.z) - r;
        // Taking the smaller value subtracts the island: inside an island ds is negative and the
        // cell reads as dry.
        if (ds < s) s = ds;
      }
      return s;
    }
  }

  /**
   * An open flow. The channel is a meandering ribbon: it centres on the spine with a continuous
   * sinusoid whose amplitude falls to zero at the open ends.
   *
   * <p>{@code pts} carries an optional third element per point: a half-width for a channel that is not
   * uniform over its length.</p>
   *
   * <p>{@code pinned} names the points where the meander fades out as it does at the open ends, so the
   * ribbon passes through them exactly.</p>
   */
  public record Channel(
      String id, int[][] pts, int half, int depth,
      double meander, int fade, Shore shore, int salt, int... pinned) {

    /** Signed half-width of the wet ribbon at (lx, lz), positive inside. */
    public double shore(int lx, int lz) {
      double amp = meander * half;
      // Search far enough out to reach the fattest point along the spine, then compare against that
      // point's own width.
      int m = (int) Math.ceil(widest() * 1.2 + amp) + 2;
      double best = -1e9, total = -1;
      for (int i = 0; i + 1 < pts.length; i++) {
        int[] a = pts[i], b = pts[i + 1];
        if (lx < Math.min(a[0], b[0]) - m || lx > Math.max(a[0], b[0]) + m
            || lz < Math.min(a[1], b[1]) - m || lz > Math.max(a[1], b[1]) + m) continue;
        double dx = b[0] - a[0], dz = b[1] - a[1], len = Math.hypot(dx, dz);
        if (len <= 0) continue;
        // Total length is computed only once a segment is in range, so cells far from every
        // segment cost nothing extra.
        if (total < 0) total = length();
        double s0 = 0;
        // Arc length up to the start of segment i; the meander and width noise are keyed to arc
        // length so they run on continuously across segment joints.
        for (int k = 0; k < i; k++) s0 += Math.hypot(pts[k+1][0] - pts[k][0], pts[k+1][1] - pts[k][1]);
        double t = Math.clamp(((lx - a[0]) * dx + (lz - a[1]) * dz) / (len * len), 0, 1);
        double px = a[0] + t * dx, pz = a[1] + t * dz;
        // Signed perpendicular offset from the straight segment; the sign says which side of the
        // spine the cell lies on, matching the sign of meanderAt.
        double lat = ((lx - a[0]) * dz - (lz - a[1]) * dx) / len;
        double along = Math.hypot(lx - px, lz - pz);      // distance from the spine itself
        double s = s0 + t * len;
        double f = fadeAt(s, total);            // 0 at an open end or pinned point, ramping up
        double meanderAt = amp * f
            * (0.65 * Math.sin(s / (5.5 * half + 30) + salt)
             + 0.35 * (2 * noise1(s / 47.0, salt) - 1));
        double h0 = a.length > 2 ? a[2] : half, h1 = b.length > 2 ? b[2] : half;
        // The half-width is interpolated between the endpoint widths, then varied by up to 18%,
        // faded out like the meander.
        double w = (h0 + (h1 - h0) * t) * (1 + 0.18 * f * (2 * noise1(s / 61.0, salt + 3) - 1));
        // Past a segment's ends use the distance to the endpoint; between them, the offset from the
        // meandering centre line.
        double off = (t <= 0 || t >= 1) ? along : Math.abs(lat - meanderAt);
        double margin = w - off;
        // The best margin over all segments wins, so overlapping segments at a bend merge rather
        // than cut each other.
        if (margin > best) best = margin;
      }
      return best;
    }

    // How far the ribbon may drift: 0 at an open end or a pinned point, rising to 1 over `fade`
    // blocks of arc length.
    private double fadeAt(double s, double total) {
      double near = Math.min(s, total - s);
      if (pinned.length > 0) {
        double k = 0;
        // Walks the cumulative arc length to each vertex, stopping after the last pinned index;
        // this assumes pinned is in ascending order.
        for (int i = 0; i + 1 < pts.length && i < pinned[pinned.length - 1]; i++) {
          k += Math.hypot(pts[i+1][0] - pts[i][0], pts[i+1][1] - pts[i][1]);
          // A pin at index i + 1 sits at arc length k, so the meander fades toward zero on both
          // sides of that vertex.
          for (int pin : pinned) if (pin == i + 1) near = Math.min(near, Math.abs(s - k));
        }
        for (int pin : pinned) if (pin == 0) near = Math.min(near, s);
      }
      // Fade is floored at 1 so a zero fade does not divide by zero. With fade = 20, a cell 10
      // blocks from an end gives e = 0.5 and a smoothstep value of 0.5.
      double e = near / Math.max(1, fade);
      return e >= 1 ? 1 : e <= 0 ? 0 : e * e * (3 - 2 * e);     // smoothstep: gentle ends, no creases
    }

    /** The widest point along the spine --- how far out the search has to reach. */
    int widest() {
      int w = half;
      for (int[] p : pts) if (p.length > 2) w = Math.max(w, p[2]);
      return w;
    }
    double length() {
      double l = 0;
      for (int i = 0; i + 1 < pts.length; i++)
        l += Math.hypot(pts[i+1][0] - pts[i][0], pts[i+1][1] - pts[i][1]);
      return l;
    }

    /** Water column at (lx, lz), or 0 off the channel. */
    public int depth(int lx, int lz) {
      double s = shore(lx, lz);
      if (s < 0) return 0;
      return KaifengWater.depth(s, depth, shoreAt(shore, lx, lz, salt));
    }
  }

  /** A wet point, whatever kind of water owns it. */
  public record Wet(double s, int depth, Shore shore) {}

  /**
   * What is wet at {@code (lx, lz)}, or {@code null} for dry land. The owner is whichever pond or
   * channel has the largest shore distance there.
   */
  public static Wet wet(int lx, int lz, Pond[] ponds, Channel[] channels) {
    double best = -1; int d = 0, salt = 0; Shore s0 = null;
    for (Pond p : ponds) {
      double s = p.shore(lx, lz);
      // Only cells with s >= 0 count, and a strict comparison keeps the earlier pond on a tie,
      // with ponds checked before channels.
      if (s >= 0 && s > best) { best = s; d = p.depth; s0 = p.shore; salt = p.salt; }
    }
    for (Channel c : channels) {
      double s = c.shore(lx, lz);
      if (s >= 0 && s > best) { best = s; d = c.depth; s0 = c.shore; salt = c.salt; }
    }
    if (s0 == null) return null;
    // Mixed shores are resolved with the winning water's salt, so the same cell always reads the
    // same way.
    Shore here = shoreAt(s0, lx, lz, salt);
    return new Wet(best, depth(best, d, here), here);
  }

  /** Column depth for a shore distance: just past the bank steepening out to {@code max}. */
  static int depth(double s, int max, Shore shore) {
    // Natural banks deepen one block per 2.5 blocks of shore distance, starting at 1: s = 6 gives
    // 1 + 2 = 3, capped at max.
    if (shore == Shore.NATURAL) return Math.clamp(1 + (int) (s / 2.5), 1, max);
    // Other shores drop straight to at least 2, a walled edge. This assumes max is at least 2.
    return Math.clamp(2 + (int) s, 2, max);
  }

  /** Column depth at a block, or 0 outside the pond. */
  public static int depth(Pond p, int lx, int lz) {
    double s = p.shore(lx, lz);
    return s < 0 ? 0 : depth(s, p.depth, shoreAt(p.shore, lx, lz, p.salt));
  }

  /** Resolves a mixed shore to QUAY or NATURAL by low-frequency noise; other shores stay as they are. */
  public static Shore shoreAt(Shore s, int lx, int lz, int salt) {
    if (s != Shore.MIXED) return s;
    // The 110-block noise scale makes quay and natural stretches long runs, not speckle.
    return fbm(lx / 110.0, lz / 110.0, salt + 11) > 0.5 ? Shore.QUAY : Shore.NATURAL;
  }

  // -----------------------------------------------------------------------------------------
  // Painting

  private static final class Palette {
    static final BlockState AIR        = Blocks.AIR.defaultBlockState();
    static final BlockState WATER      = Blocks.WATER.defaultBlockState();
    static final BlockState BRICK      = Blocks.STONE_BRICKS.defaultBlockState();
    static final BlockState MOSSY      = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
    static final BlockState SMOOTH     = Blocks.SMOOTH_STONE.defaultBlockState();
    static final BlockState GRASS      = Blocks.GRASS_BLOCK.defaultBlockState();
    static final BlockState MUD        = Blocks.MUD.defaultBlockState();
    static final BlockState DIRT       = Blocks.DIRT.defaultBlockState();
    static final BlockState GRAVEL     = Blocks.GRAVEL.defaultBlockState();
    static final BlockState CLAY       = Blocks.CLAY.defaultBlockState();
    static final BlockState RAIL       = Blocks.DIORITE_WALL.defaultBlockState(); // guard kerb
    static final BlockState LILY       = Blocks.LILY_PAD.defaultBlockState();
    static final BlockState CANE       = Blocks.SUGAR_CANE.defaultBlockState();
    static final BlockState SEAGRASS   = Blocks.SEAGRASS.defaultBlockState();
    static final BlockState FERN       = Blocks.FERN.defaultBlockState();
    static final BlockState SHORT_GRASS = Blocks.SHORT_GRASS.defaultBlockState();
  }

  /**
   * Paint one cell of a pond or channel: a bank where {@code s < 1}, water otherwise. The column
   * above the floor is cleared first.
   */
  public static void paint(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z,
      int floor, int lx, int lz, double s, int depth, Shore shore) {
    // Clears 24 blocks above the floor so terrain or trees cannot hang over the water or bank.
    for (int y = floor + 1; y <= floor + 24; y++)
      if (!level.getBlockState(p.set(x, y, z)).isAir()) level.setBlock(p, Palette.AIR, 2);

    // A per-cell hash from 0 to 99 that picks the decorations; it depends only on local
    // coordinates, so repaints are stable.
    int h = Math.floorMod(lx * 73 + lz * 151 + (lx ^ lz) * 7, 100);

    if (s < 1.0) {
      // --- shore ---
      switch (shore) {
        case QUAY, IMPERIAL -> {
          // The masonry runs one block below the water bottom so the quay wall meets the bed.
          for (int y = floor - depth - 1; y < floor; y++) level.setBlock(p.set(x, y, z), h < 12 ? Palette.MOSSY : Palette.BRICK, 2);
          Direction down = downhill(lx, lz);
          // Landing steps appear only where deeper water lies next door, and every 29th or 41st
          // cell along the diagonal pattern.
          boolean landing = down != null
              && Math.floorMod(lx * 3 + lz * 5, shore == Shore.IMPERIAL ? 41 : 29) == 0;
          if (landing) {
            level.setBlock(p.set(x, floor, z), Palette.AIR, 2);
            // The stair faces away from the water so it climbs from the water up to the quay.
            level.setBlock(p.set(x, floor - 1, z),
                Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, down.getOpposite()), 2);
            return;
          }
          level.setBlock(p.set(x, floor, z), shore == Shore.IMPERIAL ? Blocks.SMOOTH_QUARTZ.defaultBlockState() : Palette.SMOOTH, 2);
          if (shore == Shore.IMPERIAL) {
            // Diorite rail with a post every fifth cell, some posts capped with lanterns. Ordinary
            // quays only get the odd spruce mooring post.
            boolean post = Math.floorMod(lx + lz, 5) == 0;
            level.setBlock(p.set(x, floor + 1, z),
                KaifengHall.wall(Blocks.DIORITE_WALL.defaultBlockState(),
                    down == null || down.getAxis() == Direction.Axis.Z, post), 2);
            if (post && Math.floorMod(lx * 7 + lz, 4) == 0)
              level.setBlock(p.set(x, floor + 2, z), Blocks.LANTERN.defaultBlockState(), 2);
          } else if (h == 97) {
            level.setBlock(p.set(x, floor + 1, z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 2);
          }
        }
        default -> { // NATURAL (and MIXED that read natural): a bank, weed, mud and sedge
          // A natural bank sits one block below the floor, so the floor cell is opened before
          // plants go in.
          level.setBlock(p.set(x, floor, z), Palette.AIR, 2);
          level.setBlock(p.set(x, floor - 1, z), h < 20 ? Palette.MUD : Palette.GRASS, 2);
          level.setBlock(p.set(x, floor - 2, z), Palette.DIRT, 2);
          if (h < 20) {
            level.setBlock(p.set(x, floor, z), Palette.CANE, 2);
            if (h < 12) level.setBlock(p.set(x, floor + 1, z), Palette.CANE, 2);
          } else if (h < 34) {
            level.setBlock(p.set(x, floor, z), h < 27 ? Palette.FERN : Palette.SHORT_GRASS, 2);
          }
        }
      }
      return;
    }

    // --- water ---
    level.setBlock(p.set(x, floor, z), Palette.AIR, 2);
    // The banks are handled before the water goes in, so the new water stays within the basin.
    KaifengPaint.holdBanks(level, p, x, z, floor, depth);
    for (int y = floor - 1; y >= floor - depth; y--) level.setBlock(p.set(x, y, z), Palette.WATER, 2);

    // Bed: clay or mud under natural shores, gravel otherwise, with brick beneath where nothing solid
    // would hold it.
    level.setBlock(p.set(x, floor - depth - 1, z),
        shore == Shore.NATURAL ? (h < 50 ? Palette.CLAY : Palette.MUD) : Palette.GRAVEL, 2);
    BlockState bed = level.getBlockState(p.set(x, floor - depth - 2, z));
    // The bed gets brick beneath it when the block below is not solid, so the bed and the water
    // above have something under them.
    if (!bed.isSolid()) level.setBlock(p, Palette.BRICK, 2);

    // Seagrass needs at least two blocks of water so the lily or surface layer never sits on it.
    if (depth >= 2 && h >= 60 && h < 70) level.setBlock(p.set(x, floor - depth, z), Palette.SEAGRASS, 2);

    // Lily pads gather in noise patches near the bank, never on quay water.
    double lotus = fbm(lx / 23.0, lz / 23.0, 31);
    // Quay water is excluded, but IMPERIAL water is not; s < 9 keeps pads within nine blocks of
    // the bank.
    if (shore != Shore.QUAY && s < 9 && lotus > 0.58 && h % 3 != 0)
      level.setBlock(p.set(x, floor, z), Palette.LILY, 2);
  }

  /** The neighbouring cardinal whose water is deepest --- where a landing quay points. */
  private static Direction downhill(int lx, int lz) {
    Direction best = null; int deepest = 0;
    for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
      int w = KaifengLayout.waterDepth(lx + d.getStepX(), lz + d.getStepZ());
      // Only neighbours at least one block into the water count, so a landing never points at
      // another bank cell.
      if (w > deepest && KaifengLayout.shore(lx + d.getStepX(), lz + d.getStepZ()) >= 1.0) {
        deepest = w; best = d;
      }
    }
    return best;
  }

  // -----------------------------------------------------------------------------------------
  // Noise --- value noise with a smoothstep curve.

  private static int hash(int a, int b, int salt) {
    int h = a * 0x27d4eb2d ^ b * 0x165667b1 ^ salt * 0x5bd1e995;
    h ^= h >>> 15; h *= 0x2c1b3c6d; h ^= h >>> 12;
    return h;
  }

  /**
   * Keeps the low 16 bits, so lattice values fall in [0, 1].
   */
  private static double lattice(int a, int b, int salt) { return (hash(a, b, salt) & 0xFFFF) / 65535.0; }

  private static double smooth(double t) { return t * t * (3 - 2 * t); }

  static double noise(double x, double z, int salt) {
    int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
    double fx = smooth(x - ix), fz = smooth(z - iz);
    double a = lattice(ix, iz, salt), b = lattice(ix + 1, iz, salt);
    double c = lattice(ix, iz + 1, salt), d = lattice(ix + 1, iz + 1, salt);
    // Bilinear blend of the four corner values, with the smoothstep-eased fractions, so the noise
    // has no visible grid creases.
    return a + (b - a) * fx + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
  }

  static double fbm(double x, double z, int salt) {
    // Two octaves weighted 2:1, the second at 2.3 times the frequency and offset so its lattice
    // does not line up; the result stays in [0, 1].
    return (noise(x, z, salt) * 2 + noise(x * 2.3 + 17, z * 2.3 - 9, salt + 1)) / 3.0;
  }

  /** 1-D value noise along a spine, for the ribbon's meander. */
  static double noise1(double x, int salt) {
    int ix = (int) Math.floor(x);
    double f = smooth(x - ix);
    double a = lattice(ix, 0, salt), b = lattice(ix + 1, 0, salt);
    return a + (b - a) * f;
  }

}
