/*
 * Checks the tile cache's eviction order, its size and eviction counter, and that a requested
 * capacity of zero becomes one.
 */
package com.syrobex.murimcraft.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TileLruTest {

    @Test
    void evictsLeastRecentlyUsedPastCapacityAndCountsEvictions() {
        TileLru lru = new TileLru(2);
        lru.put(1, new byte[1]);
        lru.put(2, new byte[1]);
        // Reading key 1 makes it the most recent entry, so adding key 3 to the full two-entry
        // cache evicts key 2.
        lru.get(1);
        lru.put(3, new byte[1]);
        assertNull(lru.get(2));
        assertNotNull(lru.get(1));
        assertEquals(2, lru.size());
        assertEquals(1, lru.evicted());
        assertEquals(1, new TileLru(0).capacity());
    }
}
