package com.syrobex.murimcraft.client.map;

import com.syrobex.murimcraft.client.war.WarMapClient;
import com.syrobex.murimcraft.map.MapSurveyNet;
import com.syrobex.murimcraft.map.SurfaceClass;
import com.syrobex.murimcraft.map.SurveyGrid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Survey tiles heard from the server, one LRU per span, plus the places it has reported.
 *  The renderer samples here first and falls back to the cold terrain mirror. Client
 *  thread only. */
public final class SurveyClient {
  // Survey spans in chunks, finest first; the index is the cache level.
  private static final int[] SPANS = {1, 2, 4, 8, 16};
  /**
   * Each of the five levels holds up to this many tiles, so the cache may keep 163,840 tiles in
   * all.
   */
  static final int TILES_PER_LEVEL = 32768;

  private static final TileLru[] TILES = new TileLru[SPANS.length];
  private static int version;

  /** Which viewport a request speaks for. Each has its own channel, so one doesn't
   *  overwrite the other's request. */
  public enum Source {
    SCREEN(0),
    TABLE(1);
    final int channel;

    Source(int channel) { this.channel = channel; }
  }

  static { for (int i = 0; i < TILES.length; i++) TILES[i] = new TileLru(TILES_PER_LEVEL); }

  /** One per channel: the last rect asked for, when, and the last revision answered. */
  private static final class Wanted {
    int minX, minZ, maxX, maxZ;
    boolean requested;
    long tick = -100_000; // far enough back that the first request is never throttled
    long revision;        // last revision the server answered this channel with
  }
  private static final Wanted[] WANTED = new Wanted[Source.values().length];

  // Every place heard so far, keyed by position.
  private static final Map<Long, MapSurveyNet.Place> PLACES = new LinkedHashMap<>();
  private static int placesVersion;

  /** Most tiles one level may cover in a snapshot before that level is skipped. */
  static final int SNAPSHOT_TILES = 20_000;

  static {
    for (int i = 0; i < WANTED.length; i++) WANTED[i] = new Wanted();
  }

  private SurveyClient() {}

  /** Changes whenever anything sampled here may have changed, the war map's survey included. */
  public static int version() { return version + WarMapClient.hashSurvey(); }

  public static void apply(MapSurveyNet.Sync sync) {
    int level = levelOf(sync.span());
    if (level < 0) return; // a span this client doesn't know
    // floorMod keeps a negative or out-of-range channel from the server inside the array.
    Wanted wanted = WANTED[Math.floorMod(sync.channel(), WANTED.length)];
    // The revision is recorded before any tile check, so even a packet whose tiles are all dropped
    // still advances it.
    wanted.revision = sync.revision();

    for (SurveyGrid.Tile tile : sync.tiles()) {
      int l = levelOf(tile.span());
      // A tile must hold 32 bytes, 16 cells of height and class; any other length would index out
      // of bounds in sample.
      if (l < 0 || tile.columns().length != 32) continue;
      TILES[l].put(SurveyGrid.key(tile.cx(), tile.cz()), tile.columns());
    }
    // The last packet of an answer bumps the version even when it carried no tiles.
    if (sync.last() || !sync.tiles().isEmpty()) version++;
  }

  public static void apply(MapSurveyNet.Places places) {
    boolean changed = false;
    for (MapSurveyNet.Place place : places.places()) {
      // Only a new position counts as a change; replacing a place already held at that position
      // does not bump placesVersion.
      changed |= PLACES.put(SurveyGrid.key(place.x(), place.z()), place) == null;
    }
    if (changed) placesVersion++;
  }

  public static Collection<MapSurveyNet.Place> places() { return Collections.unmodifiableCollection(PLACES.values()); }

  public static int placesVersion() { return placesVersion; }

  /** Forgets every tile, place and pending request. */
  public static void clear() {
    PLACES.clear();
    placesVersion++;
    for (TileLru tiles : TILES) tiles.clear();
    version++;
    // Fresh Wanted objects reset the tick to far in the past, so the next request after a clear is
    // never throttled.
    for (int i = 0; i < WANTED.length; i++) WANTED[i] = new Wanted();
  }

  /** {held, evicted} across all levels. */
  public static int[] cacheStats() {
    int held = 0, evicted = 0;
    for (TileLru tiles : TILES) { held += tiles.size(); evicted += tiles.evicted(); }
    return new int[] {held, evicted};
  }

  /** Asks the server to cover this rect, padded, unless a recent request already does. */
  public static void want(Source source, int minX, int minZ, int maxX, int maxZ) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.getConnection() == null || mc.level == null) return;
    Wanted w = WANTED[source.channel];
    long now = mc.level.getGameTime();
    // Covered: inside the last request, and that request is at most three times as wide.
    boolean covered = w.requested
        && minX >= w.minX
        && minZ >= w.minZ
        && maxX <= w.maxX
        && maxZ <= w.maxZ
        && (maxX - minX) * 3 >= w.maxX - w.minX;
    long since = now - w.tick;
    if (since < 0) since = Long.MAX_VALUE; // the clock moved backwards: treat it as due
    // A covered view is re-requested at most every 100 ticks, and an uncovered one every 10 ticks
    // at most.
    if (covered && since < 100) return;
    if (!covered && since < 10) return;
    // Pad by half the window each way, at least 64 blocks.
    int padX = Math.max(64, (maxX - minX) / 2);
    int padZ = Math.max(64, (maxZ - minZ) / 2);
    int ax = minX - padX;
    int az = minZ - padZ;
    int bx = maxX + padX;
    int bz = maxZ + padZ;
    // The revision is read before the request is stored, so the server hears which answer this
    // channel already holds.
    long known = w.revision;
    w.minX = ax;
    w.minZ = az;
    w.maxX = bx;
    w.maxZ = bz;
    w.requested = true;
    w.tick = now;
    ClientPacketDistributor.sendToServer(
        // The last revision this channel was answered with rides along.
        new MapSurveyNet.Request(ax, az, bx, bz, known, source.channel));
  }

  private static int levelOf(int span) {
    for (int i = 0; i < SPANS.length; i++) if (SPANS[i] == span) return i;
    return -1;
  }

  /** What is known of one block column, {@code height << 8 | surfaceClass}. Finest
   *  survey level first, then the war map's mirror, then the base sampler. */
  public static int sample(int x, int z) {
    for (int l = 0; l < SPANS.length; l++) {
      TileLru tiles = TILES[l];
      if (tiles.isEmpty()) continue;
      int span = SPANS[l];
      // The chunk is rounded down to a multiple of the span, so at span 4 chunk -1 maps to -4;
      // floorDiv keeps this right for negative coordinates.
      int cx = Math.floorDiv(x >> 4, span) * span;
      int cz = Math.floorDiv(z >> 4, span) * span;
      byte[] columns = tiles.get(SurveyGrid.key(cx, cz));
      if (columns == null) continue;
      int size = span * 4;
      // Each tile is a 4x4 grid of cells that are span*4 blocks wide; min(3) clamps the last cell.
      int sx = Math.min(3, Math.floorDiv(x - cx * 16, size));
      int sz = Math.min(3, Math.floorDiv(z - cz * 16, size));
      // Cells are stored x-major with two bytes each, height then class. Cell (2,1) starts at byte
      // 18.
      int i = (sx * 4 + sz) * 2;
      int cls = columns[i + 1] & 0xFF;
      if (SurfaceClass.kind(cls) == 0) continue; // nothing recorded here
      return ((columns[i] & 0xFF) << 8) | cls;
    }
    int height = WarMapClient.sampleHeight(x, z);
    // The map colour is only read when the height is known, so a missing height always falls
    // through to the base sampler.
    int map = height < 0 ? -1 : WarMapClient.sampleMapColor(x, z);
    if (map < 0) return BaseClient.sample(x, z, 16);
    return (height << 8) | fromMapColor(map);
  }

  /** A copy of the tiles covering this rect, for painting off the client thread. Levels
   *  coarser than the paint step needs, or covering more than {@link #SNAPSHOT_TILES}
   *  tiles, are skipped. */
  public static IntBinaryOperator snapshot(int minX, int minZ, int maxX, int maxZ, int step) {
    List<Integer> spans = new ArrayList<>();
    List<Map<Long, byte[]>> copies = new ArrayList<>();
    for (int l = 0; l < SPANS.length; l++) {
      int span = SPANS[l];
      // A level is skipped when its cells are more than twice the paint step, or eight blocks when
      // the step is under four. At step 8 only spans 1, 2 and 4 are kept.
      if (TILES[l].isEmpty() || span * 4 > Math.max(step, 4) * 2) continue; // finer levels only
      int b = span * 16;
      long nx = Math.floorDiv(maxX, b) - Math.floorDiv(minX, b) + 1;
      long nz = Math.floorDiv(maxZ, b) - Math.floorDiv(minZ, b) + 1;
      // Counting is done in long before any copy is made, so a huge rect skips the level without
      // looping over it.
      if (nx * nz > SNAPSHOT_TILES) continue;
      Map<Long, byte[]> copy = new HashMap<>();
      for (long tx = Math.floorDiv(minX, b); tx <= Math.floorDiv(maxX, b); tx++) {
        for (long tz = Math.floorDiv(minZ, b); tz <= Math.floorDiv(maxZ, b); tz++) {
          long key = SurveyGrid.key((int) tx * span, (int) tz * span);
          byte[] c = TILES[l].get(key);
          // Only references to the byte arrays go into the copy, so the map the lambda reads is
          // never changed by later LRU evictions.
          if (c != null) copy.put(key, c);
        }
      }
      if (!copy.isEmpty()) {
        spans.add(span);
        copies.add(copy);
      }
    }
    return (x, z) -> {
      for (int k = 0; k < spans.size(); k++) {
        int span = spans.get(k);
        int cx = Math.floorDiv(x >> 4, span) * span;
        int cz = Math.floorDiv(z >> 4, span) * span;
        byte[] columns = copies.get(k).get(SurveyGrid.key(cx, cz));
        if (columns == null) continue;
        int size = span * 4;
        int sx = Math.min(3, Math.floorDiv(x - cx * 16, size));
        int sz = Math.min(3, Math.floorDiv(z - cz * 16, size));
        int i = (sx * 4 + sz) * 2;
        int cls = columns[i + 1] & 0xFF;
        if (SurfaceClass.kind(cls) == 0) continue;
        return ((columns[i] & 0xFF) << 8) | cls;
      }
      // Unlike sample, the snapshot never reads the war map and goes straight to the base sampler.
      return BaseClient.sample(x, z, step);
    };
  }

  public static boolean any() {
    for (TileLru tiles : TILES) if (!tiles.isEmpty()) return true;
    return WarMapClient.hasSurvey();
  }

  // Vanilla map-colour byte -> surface class id. Coarse on purpose.
  public static int fromMapColor(int colorByte) {
    // Any colour byte with the top bit set maps to class 2, whatever its low bits.
    if ((colorByte & 0x80) != 0) return 2;
    int id = colorByte & 0x3F;
    if (id >= 15 && id <= 29) return 18;
    if (id >= 36 && id <= 51) return 12;
    return switch (id) {
      case 4 -> 21;
      case 2 -> 4;
      case 13 -> 18;
      case 5 -> 16;
      case 8 -> 15;
      case 12 -> 2;
      case 3 -> 18;
      case 7 -> 134;
      case 11, 59 -> 14;
      case 34 -> 8;
      default -> 5;
    };
  }
}
