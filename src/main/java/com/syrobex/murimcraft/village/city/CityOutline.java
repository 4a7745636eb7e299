package com.syrobex.murimcraft.village.city;

import java.util.ArrayList;
import java.util.List;

/**
 * A city's wall outline, derived deterministically from the world seed and the sector index.
 * The kinds share one shape of result: an outer trace, a curtain line, towers, optional outworks
 * and the inner court's half-width.
 *
 * Pure math, nothing touches Minecraft at runtime.
 */
public final class CityOutline {

  /**
   * The kind for a sector: sector 11 is the moated capital, supreme sectors alternate between the
   * two star kinds, and every other sector draws from the cult kinds by seed.
   */
  public static Kind kind(long worldSeed, int sector) {
    // Sector 11 is checked first, so it is the capital even if it is also supreme.
    if (sector == 11) return Kind.MOATED_CAPITAL;
    if (CitySites.supreme(sector)) {
      // Sectors alternate by parity of sector minus 3: 3, 5, 7 give DEMON_STAR, 4, 6 give STAR.
      return (sector - 3) % 2 == 0 ? Kind.DEMON_STAR : Kind.STAR;
    }
    // Salt 2 keeps this draw independent of the seed-only kind, and adding the sector varies the
    // kind between neighbouring sectors.
    return CULT[Math.floorMod(hash(worldSeed, 2) + sector, CULT.length)];
  }

  public enum Kind {
    /** A plain square wall with corner and side towers. */
    NESTED_SQUARE,
    /** A smoothed, gently wavy ring with straight gate runs cut into its four faces. */
    CONTOUR_RING,
    /** The bastion star: an octagon of salients, with outworks in front of its curtains. */
    STAR,
    /** The cult's bastion star: pavilion towers on the bastions and no outworks. */
    DEMON_STAR,
    /**
     * The capital (its own sector): a chamfered square wall with a moat ring outside it, from
     * {@link #MOAT_IN} to {@link #MOAT_OUT}, and needle towers at the four angles.
     */
    MOATED_CAPITAL
  }

  /** The kinds a seed or an ordinary sector draws from. */
  private static final Kind[] CULT = {Kind.NESTED_SQUARE, Kind.CONTOUR_RING, Kind.STAR, Kind.DEMON_STAR};

  /** Inner court half-width of the moated capital. */
  public static final int CAPITAL_INNER = 44;

  /** The capital's moat ring, as distance outside its wall. */
  public static final int MOAT_IN = 13;

  /**
   * Outer edge of the moat ring; with MOAT_IN, a 6-block-wide band.
   */
  public static final int MOAT_OUT = 19;

  /** One tower of the wall: position, half-width, and pavilion class. */
  public record Tower(double x, double z, int half, int pavilion) {}

  /**
   * The wall line: the outer trace, the curtain line, the tower placements and the outworks
   * (triangles in front of the star's curtains). {@code innerHalf} is the inner court's
   * half-width; {@code innerOctagon}/{@code radials} carry the inner octagonal line and the
   * star's four diagonal axes.
   */
  public record Outline(
      Kind kind,
      List<double[]> outer,
      List<double[]> curtain,
      List<Tower> towers,
      List<List<double[]>> outworks,
      int innerHalf,
      boolean innerOctagon,
      double[] radials,
      int ringStreet) {}

  private CityOutline() {}

  /** The kind alone, as a pure function of the seed, without building the geometry. */
  public static Kind kind(long worldSeed) {
    // Salt 1; floorMod keeps the index in 0..3 for negative hashes.
    return CULT[Math.floorMod(hash(worldSeed, 1), CULT.length)];
  }

  public static Outline of(long worldSeed) {
    return of(worldSeed, kind(worldSeed), 208);
  }

  /** The outline of the given kind with the outer radius pinned to {@code outer} blocks. */
  public static Outline of(long worldSeed, Kind kind, int outer) {
    return switch (kind) {
      case NESTED_SQUARE -> nestedSquare(worldSeed, outer);
      case CONTOUR_RING -> contourRing(worldSeed, outer);
      case STAR -> star(worldSeed, false, outer);
      case DEMON_STAR -> star(worldSeed, true, outer);
      case MOATED_CAPITAL -> moatedCapital(outer);
    };
  }

  /**
   * The capital's outline: a chamfered square wall, a needle tower at each angle and passage
   * towers along each side.
   */
  static Outline moatedCapital(int outer) {
    // Chamfer is 20% of the half-width: outer 208 gives ch 42, so each straight face runs from
    // -166 to 166.
    double h = outer, ch = Math.round(0.20 * h);
    List<double[]> poly = List.of(
        new double[] {-h + ch, -h}, new double[] {h - ch, -h},
        new double[] {h, -h + ch}, new double[] {h, h - ch},
        new double[] {h - ch, h}, new double[] {-h + ch, h},
        new double[] {-h, h - ch}, new double[] {-h, -h + ch});
    List<Tower> towers = new ArrayList<>();
    // A NEEDLE TOWER at each angle, on the chamfer.
    double mid = h - ch / 2.0 + 3.0;
    for (int[] q : new int[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}})
      towers.add(new Tower(q[0] * mid, q[1] * mid, 9, 8));
    // PASSAGE TOWERS along each side, just outside the wall, mirrored about the face's centre and
    // alternating pavilion classes.
    double end = h - ch - 12.0;
    // At least two towers per half-face: with end 154, (154 - 32) / 28 rounds to 4, giving 5.
    int count = Math.max(2, (int) Math.round((end - 32.0) / 28.0) + 1);
    for (int side = 0; side < 4; side++)
      for (int i = 0; i < count; i++)
        for (int sign : new int[] {-1, 1}) {
          // Towers are spaced evenly from 32 out to end on each half; the max keeps the divisor
          // nonzero when count is 1.
          double along = sign * Math.round(32.0 + i * (end - 32.0) / Math.max(1, count - 1));
          double x =
              switch (side) {
                case 0 -> along;
                case 1 -> h + 3.0;
                case 2 -> along;
                default -> -(h + 3.0);
              };
          double z =
              switch (side) {
                case 0 -> -(h + 3.0);
                case 2 -> h + 3.0;
                default -> along;
              };
          towers.add(new Tower(x, z, 5, i % 2 == 0 ? 0 : 5));
        }
    return new Outline(Kind.MOATED_CAPITAL, poly, poly, towers, List.of(),
        CAPITAL_INNER, false, new double[0], 0);
  }

  /** Whether a point lies in the capital's moat ring, outside its wall. */
  public static boolean moatRing(Outline o, double x, double z) {
    // Only the capital has a moat; points inside the wall never count.
    if (o.kind() != Kind.MOATED_CAPITAL || inside(o.outer(), x, z)) return false;
    double d = edgeDistance(o.outer(), x, z);
    return d >= MOAT_IN && d <= MOAT_OUT;
  }

  // --- nested square: pure generator ---

  /** A plain square wall with corner towers and side towers. */
  static Outline nestedSquare(long worldSeed, int wall) {
    double h = wall;
    List<double[]> sq =
        List.of(
            new double[] {-h, -h},
            new double[] {h, -h},
            new double[] {h, h},
            new double[] {-h, h});
    List<Tower> towers = new ArrayList<>();
    for (double[] c : sq)
      towers.add(new Tower(c[0] + Math.signum(c[0]) * 3, c[1] + Math.signum(c[1]) * 3, 7, 7));
    // Towers along every face, not only at the corners.
    int count = Math.max(2, (int) Math.round((h - 14.0) / 28.0) - 1);
    int[] at = new int[count];
    // Positions run from 32 to h - 36, e.g. 32 to 172 for h 208.
    for (int i = 0; i < count; i++) at[i] = (int) Math.round(32 + i * (h - 36.0 - 32.0) / Math.max(1, count - 1));
    for (int side = 0; side < 4; side++)
      for (int a : at)
        for (int sign : new int[] {-1, 1}) {
          double along = sign * a;
          double x =
              switch (side) {
                case 0 -> along;
                case 1 -> h + 3;
                case 2 -> along;
                default -> -(h + 3);
              };
          double z =
              switch (side) {
                case 0 -> -(h + 3);
                case 2 -> h + 3;
                default -> along;
              };
          // Small side towers, mirrored about the face's centre.
          towers.add(new Tower(x, z, 5, 0));
        }
    return new Outline(Kind.NESTED_SQUARE, sq, sq, towers, List.of(), 36, false, new double[0], 0);
  }

  // --- contour ring: pure generator ---

  /** A smoothed, wavy ring with straight gate runs cut into its four faces. */
  static Outline contourRing(long worldSeed, int wall) {
    int k = 72;
    double[] r = new double[k];
    double[] amp = {0, 0, 0.055, 0.04, 0.03, 0.02};
    double[] phase = new double[amp.length];
    for (int i = 0; i < amp.length; i++)
      phase[i] = (hash(worldSeed, 10 + i) >>> 11) * 0x1p-53 * 2 * Math.PI;
    // Base radius is 9% beyond the wall so the later clamp and gate cuts trim it back.
    double base = wall * 1.09;
    for (int i = 0; i < k; i++) {
      double t = 2 * Math.PI * i / k, v = 1;
      // Harmonics start at 2: the zero entries at 0 and 1 are never used, so the ring stays
      // centred with no shift.
      for (int n = 2; n < amp.length; n++) v += amp[n] * StrictMath.sin(n * t + phase[n]);
      r[i] = base * v;
    }
    // Each pass is a circular 5-point moving average; floorMod wraps the index around the ring.
    for (int pass = 0; pass < 2; pass++) { // two smoothing passes
      double[] s = new double[k];
      for (int i = 0; i < k; i++) {
        double sum = 0;
        for (int d = -2; d <= 2; d++) sum += r[Math.floorMod(i + d, k)];
        s[i] = sum / 5;
      }
      r = s;
    }
    // Cut the gates: four straight runs across the faces, corners kept round.
    double gateHalf = 18, c = wall;
    double[][][] runs =
        new double[][][] { // side -> {start, end} straight segments spanning the gate
          {{-gateHalf, -c}, {gateHalf, -c}},
          {{c, -gateHalf}, {c, gateHalf}},
          {{gateHalf, c}, {-gateHalf, c}},
          {{-c, gateHalf}, {-c, -gateHalf}}
        };
    // Walk the ring, marking any vertex that falls inside a gate run's band.
    int[] zone = new int[k];
    double[][] at = new double[k][];
    for (int i = 0; i < k; i++) {
      double t = 2 * Math.PI * i / k;
      double x = StrictMath.sin(t) * r[i], z = -StrictMath.cos(t) * r[i];
      // Vertices are clamped to a square 14 blocks outside the wall line.
      at[i] = new double[] {Math.clamp(x, -c - 14, c + 14), Math.clamp(z, -c - 14, c + 14)};
      zone[i] = gateZone(x, z, gateHalf);
    }
    // Rebuild: runs of same zone become their straight two-point cuts.
    int start = 0;
    while (zone[start] >= 0) start++; // begin at a round corner
    List<double[]> ring = new ArrayList<>();
    int prev = -1;
    for (int n = 0; n < k; n++) {
      int i = (start + n) % k;
      if (zone[i] >= 0) {
        // A run of vertices in one zone collapses to that gate's two endpoints, added once.
        if (zone[i] != prev) {
          ring.add(runs[zone[i]][0]);
          ring.add(runs[zone[i]][1]);
        }
      } else ring.add(at[i]);
      prev = zone[i];
    }
    // Even spacing around the ring, plus towers on the sharper corners.
    List<Tower> towers = new ArrayList<>();
    // First spaced tower at 14 blocks along the ring, then every 23 blocks, carried across edges.
    double walked = 0, next = 14;
    for (int i = 0; i < ring.size(); i++) {
      double[] a = ring.get(i), b = ring.get((i + 1) % ring.size());
      double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
      double turn =
          turn(ring.get(Math.floorMod(i - 1, ring.size())), a, b);
      // Corner towers only where the ring turns more than 28 degrees and stay 26 blocks or more
      // from a gate centre.
      if (turn > Math.toRadians(28) && nearGate(a[0], a[1], c) > 26)
        towers.add(new Tower(a[0] * 1.03, a[1] * 1.03, 5, 6));
      while (walked + len >= next) {
        double f = (next - walked) / len;
        double x = a[0] + (b[0] - a[0]) * f, z = a[1] + (b[1] - a[1]) * f;
        if (nearGate(x, z, c) > 22)
          towers.add(new Tower(x * 1.035, z * 1.035, 3, 0));
        next += 23;
      }
      walked += len;
    }
    // Towers closer than their combined half-widths plus 6 are dropped, keeping the earlier one.
    return new Outline(
        Kind.CONTOUR_RING, ring, ring, dedupe(towers), List.of(), 36, true, new double[0], 0);
  }

  /** Which straight gate run (N/E/S/W) a point falls in, -1 for none. */
  private static int gateZone(double x, double z, double half) {
    // Checked in order, so a point in two bands takes the lower index.
    if (Math.abs(x) <= half && z < 0) return 0;
    if (Math.abs(z) <= half && x > 0) return 1;
    if (Math.abs(x) <= half && z > 0) return 2;
    if (Math.abs(z) <= half && x < 0) return 3;
    return -1;
  }

  private static double nearGate(double x, double z, double c) {
    double best = Double.MAX_VALUE;
    for (double[] g : new double[][] {{0, -c}, {c, 0}, {0, c}, {-c, 0}})
      best = Math.min(best, Math.hypot(x - g[0], z - g[1]));
    return best;
  }

  // --- star: the bastion trace ---

  /**
   * The bastion star on an octagon, scaled so the northern curtain sits at {@code outer} blocks.
   * The demon variant puts pavilion towers on its bastions and has no outworks or radials.
   */
  static Outline star(long worldSeed, boolean demon, int outer) {
    int n = 8;
    double theta0 = Math.PI / n;
    Trace unitTrace = bastionTrace(n, 1.0, theta0);
    // Unit-radius trace gives the northern curtain's distance per unit radius; dividing outer by
    // it scales the real trace to put that curtain at outer.
    double gateFace = -unitTrace.curtainMid()[0][1];
    double r = outer / gateFace;
    Trace t = bastionTrace(n, r, theta0);
    List<Tower> towers = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      double[] v = t.salients()[i];
      double[] cen = t.bastionCentre()[i];
      if (demon) towers.add(new Tower(cen[0], cen[1], 5, 8));
      else towers.add(new Tower(cen[0], cen[1], 3, 0));
      towers.add(new Tower(v[0] * 0.97, v[1] * 0.97, 2, demon ? 4 : 0));
    }
    // Triangular outworks in front of every curtain that is not a gate.
    List<List<double[]>> outworks = new ArrayList<>();
    if (!demon) {
      for (int i = 0; i < n; i++) {
        double[] m = t.curtainMid()[i];
        // Curtains whose midpoint is within 10 blocks of a gate point take no outwork.
        if (nearGate(m[0], m[1], outer) < 10) continue;
        double len = Math.hypot(m[0], m[1]);
        double ox = m[0] / len, oz = m[1] / len;
        double s = t.side();
        // Apex stands 6 blocks plus 30% of the polygon side in front of the curtain; the base is 6
        // blocks out and 44% of the side wide.
        double[] apex = {m[0] + ox * (0.3 * s + 6), m[1] + oz * (0.3 * s + 6)};
        double px = -oz, pz = ox;
        double half = 0.22 * s;
        double[] left = {m[0] + ox * 6 + px * half, m[1] + oz * 6 + pz * half};
        double[] right = {m[0] + ox * 6 - px * half, m[1] + oz * 6 - pz * half};
        outworks.add(List.of(left, apex, right));
      }
    }
    // The four diagonal bearings.
    double[] radials = demon ? new double[0]
        : new double[] {0.7853981633974483, 2.356194490192345, 3.9269908169872414, 5.497787143782138};
    return new Outline(demon ? Kind.DEMON_STAR : Kind.STAR, t.trace(), t.curtainLine(), towers,
        outworks, 36, !demon, radials, 0);
  }

  // Construction: place the vertices of a regular polygon, step IN by the perpendicular p from
  // each face's midpoint, cut the faces at their seventh points, and join the points into the
  // bastion trace with its curtain between salients.

  /** The star kinds' construction, shared by the outline polygon and its towers. */
  record Trace(List<double[]> trace, List<double[]> curtainLine, double[][] salients,
      double[][] curtainMid, double[][] bastionCentre, double side) {}

  /**
   * Builds the bastion trace around a regular {@code n}-gon of radius {@code r}; the curtain
   * midpoints are rotated so the northernmost comes first.
   */
  static Trace bastionTrace(int n, double r, double theta0) {
    double[][] v = new double[n][];
    for (int i = 0; i < n; i++) v[i] = polar(r, theta0 + 2 * Math.PI * i / n);
    double s = Math.hypot(v[1][0] - v[0][0], v[1][1] - v[0][1]);
    // Perpendicular is a sixth of the side for six or more sides, a seventh for five, an eighth
    // otherwise.
    double p = s / (n >= 6 ? 6.0 : n == 5 ? 7.0 : 8.0); // perpendicular to the face centre
    double face = 2.0 * s / 7.0;                         // the seventh points of the face
    List<double[]> trace = new ArrayList<>(), curtain = new ArrayList<>();
    double[][] mids = new double[n][], ga = new double[n][], gb = new double[n][];
    double[][] sa = new double[n][], sb = new double[n][];
    for (int i = 0; i < n; i++) {
      double[] a = v[i], b = v[(i + 1) % n];
      double mx = (a[0] + b[0]) / 2, mz = (a[1] + b[1]) / 2, ml = Math.hypot(mx, mz);
      double[] pp = {mx - mx / ml * p, mz - mz / ml * p}; // P sits IN, toward the origin
      double[] da = unit(pp[0] - a[0], pp[1] - a[1]);
      double[] db = unit(pp[0] - b[0], pp[1] - b[1]);
      sa[i] = new double[] {a[0] + face * da[0], a[1] + face * da[1]}; // T1: A's demi-flank
      sb[i] = new double[] {b[0] + face * db[0], b[1] + face * db[1]}; // T2: next vertex's
      double rr = Math.hypot(sb[i][0] - sa[i][0], sb[i][1] - sa[i][1]);
      // Each flank is extended past its seventh point by the T1–T2 distance, giving the curtain
      // ends; ga lies on b's flank, gb on a's.
      ga[i] = new double[] {b[0] + (face + rr) * db[0], b[1] + (face + rr) * db[1]};
      gb[i] = new double[] {a[0] + (face + rr) * da[0], a[1] + (face + rr) * da[1]};
      mids[i] = new double[] {(ga[i][0] + gb[i][0]) / 2, (ga[i][1] + gb[i][1]) / 2};
      // corner, T1, G1, G2, T2
      trace.add(a);
      trace.add(sa[i]);
      trace.add(ga[i]);
      trace.add(gb[i]);
      trace.add(sb[i]);
      curtain.add(ga[i]);
      curtain.add(gb[i]);
    }
    double[][] centres = new double[n][];
    for (int i = 0; i < n; i++) { // weighted mean of the salient tip and its neighbouring points
      int prev = Math.floorMod(i - 1, n);
      // The salient tip counts twice, out of six weights.
      double cx = (v[i][0] * 2 + sa[i][0] + sb[prev][0] + ga[i][0] + gb[prev][0]) / 6;
      double cz = (v[i][1] * 2 + sa[i][1] + sb[prev][1] + ga[i][1] + gb[prev][1]) / 6;
      centres[i] = new double[] {cx, cz};
    }
    int north = 0;
    // The smallest z is the northernmost, since north is -Z.
    for (int i = 1; i < n; i++) if (mids[i][1] < mids[north][1]) north = i;
    double[][] rot = new double[n][];
    for (int i = 0; i < n; i++) rot[i] = mids[(north + i) % n];
    return new Trace(trace, curtain, v, rot, centres, s);
  }

  /**
   * Point at radius {@code r}, bearing {@code theta} with 0 = north, clockwise: north -Z, east +X
   * .
   */
  static double[] polar(double r, double theta) {
    return new double[] {r * StrictMath.sin(theta), -r * StrictMath.cos(theta)};
  }

  private static double[] unit(double x, double z) {
    double l = Math.hypot(x, z);
    return new double[] {x / l, z / l};
  }

  /** Bearing of an offset from centre: 0 = north, clockwise, in radians in [0, 2π). */
  static double bearing(double px, double pz) {
    // atan2(x, -z) measures from north clockwise; adding 2π and taking the remainder maps
    // negatives into [0, 2π).
    return (Math.atan2(px, -pz) + 2 * Math.PI) % (2 * Math.PI);
  }

  /** Turn angle at b between the edges a→b and b→c. */
  private static double turn(double[] a, double[] b, double[] c) {
    double a1 = Math.atan2(b[1] - a[1], b[0] - a[0]), a2 = Math.atan2(c[1] - b[1], c[0] - b[0]);
    double d = Math.abs(a2 - a1);
    // Folds the difference into [0, π], so left and right turns look alike.
    return d > Math.PI ? 2 * Math.PI - d : d;
  }

  private static List<Tower> dedupe(List<Tower> ts) {
    List<Tower> out = new ArrayList<>();
    for (Tower t : ts) {
      boolean clash = false;
      for (Tower o : out)
        if (Math.hypot(o.x() - t.x(), o.z() - t.z()) < o.half() + t.half() + 6) {
          clash = true;
          break;
        }
      if (!clash) out.add(t);
    }
    return out;
  }

  /** Deterministic splitmix-style hash of a seed and a salt. */
  static long hash(long seed, int salt) {
    // Multiply binds before xor: the salt is scaled, then mixed into the seed.
    long h = seed ^ salt * 0x9E3779B97F4A7C15L;
    h ^= h >>> 30;
    h *= 0xBF58476D1CE4E5B9L;
    h ^= h >>> 27;
    h *= 0x94D049BB133111EBL;
    h ^= h >>> 31;
    return h;
  }

  // --- geometry helpers: ray-cast inside test, nearest edge distance ---

  public static boolean inside(List<double[]> poly, double x, double z) {
    boolean in = false;
    for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
      double[] a = poly.get(i), b = poly.get(j);
      // The straddle test ensures b[1] differs from a[1], so the division never divides by zero.
      if ((a[1] > z) != (b[1] > z)
          && x < (b[0] - a[0]) * (z - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
    }
    return in;
  }

  public static double edgeDistance(List<double[]> poly, double x, double z) {
    double best = Double.MAX_VALUE;
    for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
      double[] a = poly.get(j), b = poly.get(i);
      double ex = b[0] - a[0], ez = b[1] - a[1];
      double l2 = ex * ex + ez * ez;
      // Zero-length edges fall back to their endpoint; t is clamped so the nearest point stays on
      // the segment.
      double t = l2 == 0 ? 0 : Math.clamp(((x - a[0]) * ex + (z - a[1]) * ez) / l2, 0, 1);
      double dx = x - (a[0] + t * ex), dz = z - (a[1] + t * ez);
      best = Math.min(best, dx * dx + dz * dz);
    }
    // Squared distances are compared, with a single root at the end.
    return Math.sqrt(best);
  }
}
