package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.cultivation.Organization;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Server-side domain residue tracking per dimension.
 * Records residue entries per chunk until they expire.
 */
public final class DomainResidueManager {
    private DomainResidueManager() {}

    /** Domain residue lasts 30 seconds (600 ticks) */
    private static final long RESIDUE_DURATION_TICKS = 600L;

    /** dimension -> (chunkKey -> ResidueEntry) */
    private static final Map<ResourceKey<Level>, Map<Long, ResidueEntry>> RESIDUE_MAP = new ConcurrentHashMap<>();

    public record ResidueEntry(Organization org, float damagePerSecond, long expiryTime) {}

    /**
     * Get the residue duration in ticks.
     */
    public static long getResidueDuration() {
        return RESIDUE_DURATION_TICKS;
    }

    /**
     * Get residue entries for a dimension. Returns empty map if none.
     */
    public static Map<Long, ResidueEntry> getForDimension(ResourceKey<Level> dimension) {
        // The live map is returned, so callers see later changes. The empty fallback cannot be
        // modified.
        Map<Long, ResidueEntry> map = RESIDUE_MAP.get(dimension);
        return map != null ? map : Collections.emptyMap();
    }

    /**
     * Add or update a residue entry for a chunk in a dimension.
     * An existing entry is replaced only if the new one deals more damage or expires later.
     */
    public static void addResidue(ResourceKey<Level> dimension, long chunkKey,
                                  Organization org, float damage, long expiry) {
        Map<Long, ResidueEntry> dimMap = RESIDUE_MAP.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>());
        ResidueEntry existing = dimMap.get(chunkKey);
        // The new entry wins if it is stronger or lasts longer, and it replaces the old one
        // entirely. A higher-damage entry with an earlier expiry therefore shortens the residue.
        if (existing == null || damage > existing.damagePerSecond() || expiry > existing.expiryTime()) {
            dimMap.put(chunkKey, new ResidueEntry(org, damage, expiry));
        }
    }

    /**
     * Remove all expired entries from all dimensions.
     */
    public static void removeExpired(long gameTime) {
        for (var dimEntry : RESIDUE_MAP.entrySet()) {
            Map<Long, ResidueEntry> dimMap = dimEntry.getValue();
            // An entry is removed when gameTime reaches its expiry, so one with expiry 600 is gone
            // at tick 600.
            dimMap.entrySet().removeIf(entry -> entry.getValue().expiryTime() <= gameTime);
            // Empty dimension maps are dropped so RESIDUE_MAP does not keep them around. An
            // addResidue running at the same moment can lose its entry this way.
            if (dimMap.isEmpty()) {
                RESIDUE_MAP.remove(dimEntry.getKey());
            }
        }
    }

    /** Clear all residue tracking. */
    public static void clear() {
        RESIDUE_MAP.clear();
    }
}
