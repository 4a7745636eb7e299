package com.syrobex.murimcraft.world.geo;

import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectSeatSites;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The authored map: provinces, anchors, rivers, ridges and grand roads.
 *
 * <p>Everything here is a pure function of position and seed; the layout for a
 * seed is built once and cached.
 */
public final class Geography {

   private Geography() {
   }

   // -----------------------------------------------------------------------
   // Parameters
   // -----------------------------------------------------------------------

   /** Nominal radius of the map, in blocks. */
   public static final int MAP_RADIUS = WorldScale.of(10_000);

   /**
    * A position counts as on a grand road only within this many blocks of the nearest road line.
    */
   public static final int ROAD_CORRIDOR = 48;

   /** Minimum distance between two great cities. */
   public static final int GREAT_SPACING = WorldScale.of(1300);
   /** Share of the great spacing required when a capital-reserve city meets another city of its province. */
   public static final double CAPITAL_PROVINCE_SPACING = 0.90;

   public static double greatSpacing(Anchor a, Anchor b) {
      // Relaxed spacing needs only one of the two to be a capital reserve, and both must share a
      // province; with the factor 0.90 the required distance is 90 percent of GREAT_SPACING.
      boolean capital = CityReserve.of(a) != null || CityReserve.of(b) != null;
      return capital && a.province == b.province ? GREAT_SPACING * CAPITAL_PROVINCE_SPACING : GREAT_SPACING;
   }
   public static final int SUPREME_MARGIN = 16;
   public static final int SUPREME_JITTER = WorldScale.of(30);
   /** Radius of the ring of Supreme cities around the Divine Mountain, kept inside the Tianshan realm. */
   public static final int SUPREME_RING = OuterRealm.TIANSHAN_RADIUS - 208 - SUPREME_MARGIN;

   /** Least open ground that must remain between the footprints of two spaced places. */
   public static final int RESERVE_MARGIN = 400;
   /** Default half-span of a place without a reserve of its own. */
   public static final int PLACE_REACH = 196 + 48;
   public static int[] kaifengReserve() {
      return CityReserve.KAIFENG.offsets();
   }

   /** Half-span of the ground a place claims; zero for anything that is not a place. */
   public static int reachOf(Anchor a) {
      // Only places claim ground; every other anchor kind reaches zero, so spacing math treats it
      // as a point.
      if (a.kind != Anchor.Kind.PLACE) {
         return 0;
      }
      CityReserve r = CityReserve.of(a);
      if (r != null) {
         return r.halfSpan();
      }
      // Order matters: a CityReserve entry wins over these fixed spans, and anything not listed
      // falls back to PLACE_REACH.
      return switch (a) {
         // Places without a CityReserve entry.
         case MOUNT_HUA, SHAOLIN, WUDANG, NAMGUNG,
              EMEI, QINGCHENG, KUNLUN -> 440;
         case WUHAN -> 552;
         default -> PLACE_REACH;
      };
   }

   /** Open ground between the footprints of two places. */
   public static double terrainGap(long seed, Anchor a, Anchor b) {
      return layout(seed).terrainGap(a, b);
   }

   /** Distance from a point to the box {minX, minZ, maxX, maxZ}; zero inside it. */
   public static double boxDistance(int[] box, double x, double z) {
      // Each axis contributes only the amount by which the point lies outside the box; for box
      // {0,0,10,10} and point (13,14) that is dx 3, dz 4, giving 5.
      double dx = Math.max(0, Math.max(box[0] - x, x - box[2]));
      double dz = Math.max(0, Math.max(box[1] - z, z - box[3]));
      return Math.hypot(dx, dz);
   }

   public enum Road {
      SILK("Silk Road"),
      CANAL("Grand Canal"),
      GUANDAO("Guandao");

      public final String name;

      Road(String name) {
         this.name = name;
      }
   }

   // -----------------------------------------------------------------------
   // Cache
   // -----------------------------------------------------------------------

   private static final ConcurrentHashMap<Long, GeoLayout> CACHE = new ConcurrentHashMap<>();

   /** Layout for a seed, built once; the cache is trimmed once it holds more than eight seeds. */
   static GeoLayout layout(long seed) {
      // LAST is checked before the map so repeated queries for one seed skip the hash lookup; it
      // is read once into a local because another thread may replace it between the test and the
      // return.
      GeoLayout last = LAST;
      if (last != null && last.seed == seed) {
         return last;
      }
      GeoLayout hit = CACHE.get(seed);
      if (hit != null) {
         return LAST = hit;
      }
      GeoLayout built = new GeoLayout(seed);
      // Two threads may build the same seed at once; putIfAbsent keeps the first stored layout and
      // the returned value below prefers it, so every caller ends up with the same instance.
      GeoLayout prev = CACHE.putIfAbsent(seed, built);
      if (CACHE.size() > 8) {
         // Once past eight seeds, entries are dropped until four remain, and the seed just built
         // is never removed; LAST may still hold an evicted layout, which is rebuilt only when
         // looked up again through the map.
         CACHE.keySet().removeIf(k -> k != seed && CACHE.size() > 4);
      }
      return LAST = (prev == null ? built : prev);
   }

   // -----------------------------------------------------------------------
   // Queries
   // -----------------------------------------------------------------------

   /** Province at a block position. */
   public static Province province(long seed, int x, int z) {
      return layout(seed).provinceAt(x, z);
   }

   /** Ore is always kept inside the Central Plains heart and for about a fifth of positions outside it. */
   public static boolean oreKept(long seed, int x, int z) {
      if (inMap(seed, x, z)) {
         return true;
      }
      // The x coordinate fills the high 32 bits and z the low 32, masked so a negative z does not
      // sign-extend over x; each position hashes to its own salt.
      long h = mix(seed, ((long) x << 32) ^ (z & 0xFFFFFFFFL));
      // Positions outside the heart keep ore when the hash lands below 0.20, so about a fifth of
      // them, fixed for a given seed and position.
      return unit(h) < 0.20;
   }

   /** Whether the position lies inside the Central Plains heart. */
   public static boolean inMap(long seed, int x, int z) {
      return Frontier.inHeart(seed, x, z);
   }

   public static int centreX(long seed, Province province) {
      return (int) Math.round(layout(seed).cx[province.ordinal()]);
   }

   public static int centreZ(long seed, Province province) {
      return (int) Math.round(layout(seed).cz[province.ordinal()]);
   }

   public static int anchorX(long seed, Anchor anchor) {
      return layout(seed).ax[anchor.ordinal()];
   }

   public static int anchorZ(long seed, Anchor anchor) {
      return layout(seed).az[anchor.ordinal()];
   }

   public static double coastDistance(long seed, int x, int z) {
      return layout(seed).coastDistance(x, z);
   }

   public static double riverDistance(long seed, int x, int z) {
      GeoLayout g = layout(seed);
      return Math.min(Math.min(g.yangtze.distance(x, z), g.yellow.distance(x, z)),
            Math.min(g.han.distance(x, z), g.min.distance(x, z)));
   }

   public static double ridgeDistance(long seed, int x, int z) {
      GeoLayout g = layout(seed);
      return Math.min(Math.min(g.qinling.distance(x, z), g.tianshan.distance(x, z)),
            Math.min(Math.min(g.kunlun.distance(x, z), g.taihang.distance(x, z)),
                  g.himalaya.distance(x, z)));
   }

   private static final Anchor[] SUPREME_CITIES = {
         Anchor.SUPREME_BOGDA, Anchor.SUPREME_HAMI, Anchor.SUPREME_TURPAN,
         Anchor.SUPREME_FLAME_SPRING, Anchor.SUPREME_LOP, Anchor.SUPREME_IRON_PASS,
         Anchor.SUPREME_BLACK_GOBI, Anchor.SUPREME_SNOW_GATE};

   public static int supremeCount() {
      return SUPREME_CITIES.length;
   }

   public static Anchor supremeAnchor(int index) {
      return SUPREME_CITIES[index];
   }

   public static int supremeX(long seed, int index) {
      return anchorX(seed, SUPREME_CITIES[index]);
   }

   public static int supremeZ(long seed, int index) {
      return anchorZ(seed, SUPREME_CITIES[index]);
   }

   /** Shortest distance to any grand road, in blocks. */
   public static double roadDistance(long seed, int x, int z) {
      GeoLayout g = layout(seed);
      return Math.min(g.silk.distance(x, z), Math.min(g.canal.distance(x, z), g.guandao.distance(x, z)));
   }

   /** Distance along a grand road to the point nearest this position. */
   public static double roadAlong(long seed, Road road, int x, int z) {
      return line(seed, road).along(x, z);
   }

   /** The point at distance s along a grand road. */
   public static double[] roadAt(long seed, Road road, double s) {
      return line(seed, road).at(s);
   }

   public static double roadLength(long seed, Road road) {
      return line(seed, road).length();
   }

   private static Poly line(long seed, Road road) {
      GeoLayout g = layout(seed);
      return switch (road) {
         case SILK -> g.silk;
         case CANAL -> g.canal;
         case GUANDAO -> g.guandao;
      };
   }

   /** The nearest grand road if this position lies within its corridor, otherwise null. */
   public static Road road(long seed, int x, int z) {
      GeoLayout g = layout(seed);
      // Ties go to the road tested first, so Silk beats Canal and Canal beats Guandao at equal
      // distance.
      double silk = g.silk.distance(x, z), canal = g.canal.distance(x, z), guan = g.guandao.distance(x, z);
      double best = silk;
      Road road = Road.SILK;
      if (canal < best) {
         best = canal;
         road = Road.CANAL;
      }
      if (guan < best) {
         best = guan;
         road = Road.GUANDAO;
      }
      // Only the nearest road is reported; a point inside two corridors returns just the closer
      // one.
      return best <= ROAD_CORRIDOR ? road : null;
   }

   /** Writes the provinces blended at this position and their weights into the caller's arrays. */
   public static int blend(long seed, int x, int z, Province[] into, double[] weights) {
      return layout(seed).blend(x, z, into, weights);
   }

   /** Several readings at one position, filled in one pass. */
   public static final class Probe {
      public Province province = Province.SEA;
      public double gap, landGap, coast, ridge;
      public Province cell;
      public double cellGap;
   }

   /**
    * Each thread keeps its own Sample so concurrent probes never write into a shared buffer.
    */
   private static final ThreadLocal<GeoLayout.Sample> SAMPLE =
         ThreadLocal.withInitial(GeoLayout.Sample::new);

   public static void probe(long seed, int x, int z, Probe out) {
      GeoLayout g = layout(seed);
      GeoLayout.Sample s = SAMPLE.get();
      // The sample is reused across calls, so every field read below must be copied out before
      // this thread probes again.
      g.sample(x, z, s);
      out.province = s.province;
      out.gap = s.gap;
      out.landGap = s.landGap;
      out.cell = s.cell;
      out.cellGap = s.cellGap;
      out.coast = s.coast;
      // Ridge is not sampled here.
      out.ridge = 0;
   }

   private static volatile GeoLayout LAST;

   // -----------------------------------------------------------------------
   // Self-audit
   // -----------------------------------------------------------------------

   /** Checks the layout for a seed; one line per failure, empty when all pass. */
   static String audit(long seed) {
      StringBuilder bad = new StringBuilder();

      if (province(seed, 0, 0) != Province.HENAN) {
         bad.append("spawn is not the Nanyang basin (Henan)\n");
      }
      if (province(seed, 0, WorldScale.radial(420)) != Province.HUBEI) {
         bad.append("south of spawn is not Hubei\n");
      }
      if (province(seed, 0, WorldScale.radial(-280)) != Province.HENAN) {
         bad.append("the basin north of spawn left Henan\n");
      }
      if (!inMap(seed, 0, 0)) {
         bad.append("spawn is outside the map\n");
      }

      int sx = centreX(seed, Province.SICHUAN);
      int xinX = centreX(seed, Province.XINJIANG), xinZ = centreZ(seed, Province.XINJIANG);
      if (sx > WorldScale.radial(-1800)) {
         bad.append("Sichuan is not in the west (").append(sx).append(")\n");
      }
      if (xinX > WorldScale.radial(-5000) || xinZ > WorldScale.radial(-2800)) {
         bad.append("Xinjiang is not in the far north-west\n");
      }
      if (centreX(seed, Province.ZHEJIANG) < WorldScale.radial(1800)) {
         bad.append("the east coast provinces slid west\n");
      }
      if (province(seed, WorldScale.radial(9800), 0) != Province.SEA) {
         bad.append("the far east is not sea\n");
      }

      for (Anchor a : Anchor.values()) {
         // Nanyang is exempt from the chunk-middle rule because it must sit exactly at the origin.
         if (a == Anchor.NANYANG) {
            if (anchorX(seed, a) != 0 || anchorZ(seed, a) != 0) {
               bad.append("Nanyang left the origin\n");
            }
            continue;
         }
         int x = anchorX(seed, a), z = anchorZ(seed, a);
         // floorMod keeps negative coordinates correct: -8 gives 8, matching the middle of the
         // chunk from -16 to -1.
         if (Math.floorMod(x, 16) != 8 || Math.floorMod(z, 16) != 8) {
            bad.append(a.name).append(" is not on a chunk middle\n");
         }
         // The Divine Mountain and Supreme cities are left out of the province check; they are
         // placed by the ring and the outer realm instead.
         if (a != Anchor.DIVINE_MOUNTAIN && !a.supreme()) {
            Province at = province(seed, x, z);
            if (at != a.province) {
               bad.append(a.name).append(" stands in ").append(at.name).append(", not ").append(a.province.name).append('\n');
            }
         }
      }

      // The Divine Mountain must sit in the outer band.
      int mx = anchorX(seed, Anchor.DIVINE_MOUNTAIN), mz = anchorZ(seed, Anchor.DIVINE_MOUNTAIN);
      double mountain = Math.hypot(mx, mz);
      if (mountain < WorldScale.of(10_000) || mountain > WorldScale.of(12_000)) {
         bad.append("the Divine Mountain is outside the outer band (").append((int) mountain).append(")\n");
      }
      if (province(seed, anchorX(seed, Anchor.KAIFENG), anchorZ(seed, Anchor.KAIFENG)) != Province.HENAN) {
         bad.append("Kaifeng left Henan\n");
      }
      if (riverDistance(seed, anchorX(seed, Anchor.WUHAN), anchorZ(seed, Anchor.WUHAN)) > 80) {
         bad.append("Wuhan is not on the river\n");
      }
      if (riverDistance(seed, anchorX(seed, Anchor.KAIFENG), anchorZ(seed, Anchor.KAIFENG)) > 220) {
         bad.append("Kaifeng is far from the Yellow River\n");
      }
      if (road(seed, anchorX(seed, Anchor.XI_AN), anchorZ(seed, Anchor.XI_AN)) != Road.SILK) {
         bad.append("the Silk Road misses Xi'an\n");
      }
      if (road(seed, anchorX(seed, Anchor.SUPREME_TURPAN), anchorZ(seed, Anchor.SUPREME_TURPAN)) != Road.SILK) {
         bad.append("the Silk Road misses Turpan\n");
      }
      if (road(seed, anchorX(seed, Anchor.LUOYANG), anchorZ(seed, Anchor.LUOYANG)) != Road.GUANDAO) {
         bad.append("the Guandao misses Luoyang\n");
      }
      if (road(seed, anchorX(seed, Anchor.HANGZHOU), anchorZ(seed, Anchor.HANGZHOU)) != Road.CANAL) {
         bad.append("the Grand Canal misses Hangzhou\n");
      }
      if (road(seed, 0, 0) != null) {
         bad.append("a grand road runs through spawn\n");
      }

      greatSpacing(seed, bad);
      // Every pair of spaced places must leave RESERVE_MARGIN of open ground
      // between their footprints.
      Anchor[] all = Anchor.values();
      for (int i = 0; i < all.length; i++) {
         for (int j = i + 1; j < all.length; j++) {
            // The pair loop starts j at i plus one, so each unordered pair is checked once.
            if (GeoLayout.spacedPlace(all[i]) && GeoLayout.spacedPlace(all[j])) {
               double gap = terrainGap(seed, all[i], all[j]);
               if (gap < RESERVE_MARGIN) {
                  bad.append(all[i].name).append(" and ").append(all[j].name)
                        .append(" leave ").append((int) gap).append(" of ground\n");
               }
            }
         }
      }

      // Supreme cities sit on a ring around the Divine Mountain, inside the Tianshan realm.
      int supremes = 0;
      for (Anchor a : Anchor.values()) {
         if (a.supreme()) {
            supremes++;
            int x = anchorX(seed, a), z = anchorZ(seed, a);
            double ring = Math.hypot(x - mx, z - mz);
            // Twelve blocks of slack over the jitter allow for the snap to a chunk middle.
            if (Math.abs(ring - SUPREME_RING) > SUPREME_JITTER + 12) {
               bad.append(a.name).append(" is off the realm's rim (").append((int) ring).append(")\n");
            }
            if (ring > OuterRealm.TIANSHAN_RADIUS) {
               bad.append(a.name).append(" left the Tianshan realm\n");
            }
            // Cover value 7 is the one this audit accepts for Tianshan.
            if (OuterRealm.cover(seed, x, z) != 7) {
               bad.append(a.name).append(" is not covered by Tianshan\n");
            }
         }
      }
      if (supremes != 8) {
         bad.append("expected 8 Supreme cities\n");
      }
      frontier(seed, bad);
      return bad.toString();
   }

   /** Places must keep clear of the Central Plains edge, while the Divine Mountain and
    *  the Supreme cities lie beyond it; sect seats outside cult territory must stand
    *  well inside; the edge must not be close to a circle. */
   static void frontier(long seed, StringBuilder bad) {
      for (Anchor a : Anchor.values()) {
         if (a.kind == Anchor.Kind.PLACE || a.kind == Anchor.Kind.RING) {
            double heart = Frontier.heart(seed, anchorX(seed, a), anchorZ(seed, a));
            boolean outer = a == Anchor.DIVINE_MOUNTAIN || a.supreme();
            // Outer anchors must lie at least 1200 past the edge, as a heart value of -1200 or
            // lower; other places need their reach plus 1300 of heart value inside it.
            if (outer ? heart >= -1200.0 : heart < reachOf(a) + 1300) {
               bad.append(a.name).append(outer ? " is not past" : " is too near").
                     append(" the Central Plains edge (").append((int) heart).append(")\n");
            }
         }
      }
      for (int[] seat : SectSeatSites.positions(seed)) {
         // Seats within cult territory are skipped and are not held to the edge rule.
         if (CultTerritory.distance(seed, seat[0], seat[1]) < CultTerritory.RADIUS) {
            continue;
         }
         double heart = Frontier.heart(seed, seat[0], seat[1]);
         if (heart < 1740) {
            bad.append("a sect seat at ").append(seat[0]).append(',').append(seat[1])
                  .append(" is too near the edge (").append((int) heart).append(")\n");
         }
      }
      // The edge must vary by at least 15 percent of MAP_RADIUS between its nearest and farthest
      // points.
      if (Frontier.edgeMax(seed) - Frontier.edgeMin(seed) < 0.15 * MAP_RADIUS) {
         bad.append("the Central Plains edge is nearly a circle (")
               .append((int) Frontier.edgeMin(seed)).append("..")
               .append((int) Frontier.edgeMax(seed)).append(")\n");
      }
   }

   private static void greatSpacing(long seed, StringBuilder bad) {
      Anchor[] all = Anchor.values();
      for (int i = 0; i < all.length; i++) {
         // Nanyang is skipped only as the first of a pair; as the second it is still checked
         // against earlier great cities.
         if (!all[i].great || all[i] == Anchor.NANYANG) {
            continue;
         }
         for (int j = i + 1; j < all.length; j++) {
            if (!all[j].great) {
               continue;
            }
            double d = Math.hypot((double) anchorX(seed, all[i]) - anchorX(seed, all[j]),
                  (double) anchorZ(seed, all[i]) - anchorZ(seed, all[j]));
            if (d < greatSpacing(all[i], all[j])) {
               bad.append(all[i].name).append(" and ").append(all[j].name)
                     .append(" are ").append((int) d).append(" apart\n");
            }
         }
      }
   }

   // -----------------------------------------------------------------------
   // Noise kit — deliberately simple value noise, no dependency
   // -----------------------------------------------------------------------

   static long mix(long seed, long salt) {
      // Seed and salt are spread by different odd multipliers, then mixed by alternating
      // xor-shifts and multiplies so nearby inputs give unrelated outputs.
      long h = seed * -7046029254386353131L ^ salt * -4417276706812531889L;
      h ^= h >>> 30;
      h *= -4658895280553007687L;
      h ^= h >>> 27;
      h *= -7723592293110705685L;
      h ^= h >>> 31;
      return h;
   }

   static double unit(long h) {
      // The top 53 bits fill a double's mantissa exactly, giving a value in [0, 1) that never
      // reaches 1.
      return (h >>> 11) * (1.0 / (1L << 53));
   }

   /** Smoothed value noise in [0, 1) on a unit grid. */
   public static double noise(long seed, double x, double z) {
      int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
      double fx = x - x0, fz = z - z0;
      // The smoothstep curve 3t² − 2t³ flattens the slope at each grid line so neighbouring cells
      // join without creases.
      fx = fx * fx * (3 - 2 * fx);
      fz = fz * fz * (3 - 2 * fz);
      double a = hash01(seed, x0, z0), b = hash01(seed, x0 + 1, z0);
      double c = hash01(seed, x0, z0 + 1), d = hash01(seed, x0 + 1, z0 + 1);
      // This is bilinear interpolation written in expanded form; with fx and fz at 0 it returns a,
      // and at 1 it returns d.
      return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
   }

   private static double hash01(long seed, int x, int z) {
      long h = seed ^ (x * -7046029254386353131L) ^ (z * -4417276706812531889L);
      h ^= h >>> 33;
      h *= -49064778989728563L;
      h ^= h >>> 33;
      return (h >>> 11) * (1.0 / (1L << 53));
   }

   /** Middle block of the chunk that holds the rounded coordinate. */
   static int chunkMiddle(double v) {
      // Round first so a value just below a whole number is not floored into the previous block.
      int chunk = Math.floorDiv((int) Math.round(v), 16);
      // For 37.6, rounding gives 38, which lies in chunk 2, so the result is 40; for -0.4,
      // rounding gives 0 and the result is 8.
      return chunk * 16 + 8;
   }
}
