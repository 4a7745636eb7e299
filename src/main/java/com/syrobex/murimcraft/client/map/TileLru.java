package com.syrobex.murimcraft.client.map;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded tile storage: {@code LinkedHashMap}'s access order is the recency list, and
 *  entries past the cap are evicted and counted. */
final class TileLru {
  private final int capacity;
  private final LinkedHashMap<Long, byte[]> tiles;
  private int evicted;

  TileLru(int capacity) {
    this.capacity = Math.max(1, capacity);
    // The third argument, true, turns on access order. That is what makes eviction pick the least
    // recently used tile.
    this.tiles = new LinkedHashMap<>(256, 0.75F, true) {
      @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
        if (size() <= TileLru.this.capacity) return false;
        // This runs inside put, so at most one tile is evicted per insert.
        evicted++;
        return true;
      }
    };
  }

  // The map is access-ordered, so this read also marks the tile as recently used.
  byte[] get(long key) { return tiles.get(key); }

  void put(long key, byte[] columns) { tiles.put(key, columns); }

  boolean isEmpty() { return tiles.isEmpty(); }

  int size() { return tiles.size(); }

  int capacity() { return capacity; }

  int evicted() { return evicted; }

  void clear() { tiles.clear(); }
}
