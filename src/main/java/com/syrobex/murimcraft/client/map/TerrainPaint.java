package com.syrobex.murimcraft.client.map;

/** Packs terrain columns into ints and paints them, with relief and roads, into a pixel
 *  buffer. */
public final class TerrainPaint {

  /** The largest depth the packed column can hold. */
  public static final int MAX_DEPTH = 127;
  /** How much a block of slope draws toward the lit or shaded edge. */
  static final float RELIEF = 0.045F;
  /** Relief saturates: a cliff face reads as a cliff, not a void. */
  static final float RELIEF_MAX = 0.28F;

  static final int ROAD_EDGE = 0xFF3A2C1C;
  static final int ROAD_FILL = 0xFFD9BD82;
  /** Deliberately not roads' colour. */
  static final int CANAL_FILL = 0xFF9CC6D8;
  /** Tint for pixels that have no column. */
  static final int UNSEEN = 0xFF8A8070;
  /** How strongly {@link #UNSEEN} is mixed over what lies beneath. */
  static final float UNSEEN_MIX = 0.16F;

  private TerrainPaint() {}

  // {rgb565:16 | depth:7 | y+64:9}
  public static int pack(int rgb, int y, int depth) {
    // The height is clamped to at least 1, so a packed column is never 0, which Columns reserves
    // for "unknown".
    int h = Math.clamp(y + 64, 1, 511);
    // Depths above 127 are stored as 127.
    return (rgb565(rgb) << 16) | (Math.clamp(depth, 0, MAX_DEPTH) << 9) | h;
  }

  public static int height(int c) { return (c & 0x1FF) - 64; }

  public static int depth(int c) { return (c >>> 9) & 0x7F; }

  public static int rgb(int column) { return 0xFF000000 | rgb888(column >>> 16); }

  public static int rgb565(int rgb) {
    int r = (rgb >> 16) & 0xFF;
    int g = (rgb >> 8) & 0xFF;
    int b = rgb & 0xFF;
    return (r >> 3 << 11) | (g >> 2 << 5) | b >> 3;
  }

  /** {@code 0x00RRGGBB} from a packed 5.6.5 colour; the top bits are replicated into the
   *  bottom. */
  public static int rgb888(int c) {
    int r = (c >> 11) & 0x1F;
    int g = (c >> 5) & 0x3F;
    int b = c & 0x1F;
    // Copying the top bits into the low bits maps full intensity to 0xFF, so 5-bit 31 becomes 255
    // and not 248.
    return ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
  }

  /** Shade one column: water darkens with depth, land is lit or shaded by the height
   *  difference to {@code nw}, which lies {@code dist} blocks away diagonally. */
  public static int shade(int column, int nw, int dist) {
    int c = rgb(column);
    int d = depth(column);
    if (d > 0) {
      // The square root darkens shallow water faster; t reaches 1 at depth 24.
      float t = Math.min(1F, (float) Math.sqrt(d / 24F));
      return MapPainter.mix(MapPainter.mix(c, 0xFFB8D8F0, 0.18F), 0xFF14304E, 0.62F * t);
    }
    // A neighbour of 0 is unknown, so the column is drawn flat.
    if (nw == 0) return c;
    float step = (float) (height(column) - height(nw)) / Math.max(1, dist);
    // The slope per block is scaled by the distance capped at four. For example, a 2-block rise
    // over 4 blocks gives 0.5*0.045*4 = 0.09 toward white.
    float f = Math.clamp(step * RELIEF * Math.max(1, Math.min(4, dist)), -RELIEF_MAX, RELIEF_MAX);
    return f >= 0 ? MapPainter.mix(c, 0xFFFFFFFF, f) : MapPainter.mix(c, 0xFF000000, -f);
  }

  /** Paints every pixel that has a column and tints the rest as unseen; returns how many
   *  pixels had a column. */
  public static int explored(int[] under, Columns cols, double x0, double z0, double bpp, int w, int h) {
    boolean fine = bpp < 4.0;
    int dist = Math.max(1, (int) Math.round(bpp));
    // At coarse zoom the neighbour is at least four blocks off, so the relief stays visible.
    if (!fine) dist = Math.max(4, dist);
    int seen = 0;
    for (int j = 0; j < h; j++) {
      int z = (int) Math.floor(z0 + (j + 0.5) * bpp);
      for (int i = 0; i < w; i++) {
        int x = (int) Math.floor(x0 + (i + 0.5) * bpp);
        int c = cols.column(x, z, fine);
        int at = i + j * w;
        if (c == 0) {
          under[at] = MapPainter.mix(under[at], UNSEEN, UNSEEN_MIX);
        } else {
          seen++;
          under[at] = shade(c, cols.column(x - dist, z - dist, fine), dist);
        }
      }
    }
    return seen;
  }

  /** Draws a polyline of block coordinates {@code x0, z0, x1, z1, ...}: an edge pass
   *  first, then the fill over it. */
  public static void road(int[] img, int w, int h, double x0, double z0, double bpp, int[] pts, boolean canal) {
    float half = (float) Math.max(0.6, Math.min(6.0, 3.5 / bpp));
    int fill = canal ? CANAL_FILL : ROAD_FILL;
    // Points come as x,z pairs, and each pass steps one pair at a time over consecutive segments;
    // an odd trailing value is ignored.
    for (int k = 0; k + 3 < pts.length; k += 2) {
      double ax = (pts[k] - x0) / bpp;
      double az = (pts[k + 1] - z0) / bpp;
      double bx = (pts[k + 2] - x0) / bpp;
      double bz = (pts[k + 3] - z0) / bpp;
      // Segments more than eight pixels outside the image are skipped; the slack covers the line
      // radius.
      if (Math.max(ax, bx) < -8.0 || Math.min(ax, bx) > w + 8
          || Math.max(az, bz) < -8.0 || Math.min(az, bz) > h + 8) continue;
      // Every segment's edge is drawn before any fill, so the edges never cover the fill where
      // segments join.
      segment(img, w, h, ax, az, bx, bz, half + 1.0F, ROAD_EDGE);
    }
    for (int k = 0; k + 3 < pts.length; k += 2) {
      double ax = (pts[k] - x0) / bpp;
      double az = (pts[k + 1] - z0) / bpp;
      double bx = (pts[k + 2] - x0) / bpp;
      double bz = (pts[k + 3] - z0) / bpp;
      if (Math.max(ax, bx) < -8.0 || Math.min(ax, bx) > w + 8
          || Math.max(az, bz) < -8.0 || Math.min(az, bz) > h + 8) continue;
      segment(img, w, h, ax, az, bx, bz, half, fill);
    }
  }

  /** An anti-aliased line of radius {@code r} pixels from (ax, az) to (bx, bz). */
  static void segment(int[] img, int w, int h, double ax, double az, double bx, double bz, float r, int colour) {
    int i0 = Math.max(0, (int) Math.floor(Math.min(ax, bx) - r - 1.0));
    int i1 = Math.min(w - 1, (int) Math.ceil(Math.max(ax, bx) + r + 1.0));
    int j0 = Math.max(0, (int) Math.floor(Math.min(az, bz) - r - 1.0));
    int j1 = Math.min(h - 1, (int) Math.ceil(Math.max(az, bz) + r + 1.0));
    double dx = bx - ax;
    double dz = bz - az;
    double len2 = dx * dx + dz * dz;
    for (int j = j0; j <= j1; j++) {
      for (int i = i0; i <= i1; i++) {
        double px = i + 0.5 - ax;
        double pz = j + 0.5 - az;
        // Distance from the pixel centre to the nearest point of the segment.
        double t = len2 == 0.0 ? 0.0 : Math.clamp((px * dx + pz * dz) / len2, 0.0, 1.0);
        double ex = px - t * dx;
        double ez = pz - t * dz;
        double d = Math.sqrt(ex * ex + ez * ez);
        // Coverage fades to zero over one pixel past the radius, which gives the anti-aliasing.
        float a = (float) Math.clamp(r + 0.5 - d, 0.0, 1.0);
        if (a <= 0.0F) continue;
        int at = i + j * w;
        img[at] = a >= 1.0F ? colour : MapPainter.mix(img[at], colour, a);
      }
    }
  }

  /** A packed column at a block position, or 0 where none is known. */
  public interface Columns {
    int column(int x, int z, boolean fine);
  }
}
