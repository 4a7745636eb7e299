/*
 * Rewrites the biome cells of chunks around a point to a biome chosen by organization, and can
 * later put the old biomes back. changeBiomesInRing records, per player UUID, every chunk it
 * touches and, when asked, the first biome seen at each cell, both in the static maps and in the
 * level's DomainBiomeSavedData. ensureLoaded refills the static maps from that saved data once per
 * level. restoreOriginalBiomes writes the recorded biomes back, notifies FengShuiManager, resends
 * biomes to clients and then drops the player's saved entries. Biomes changed by
 * changeBiomesInRing are not sent to clients by that method; callers use resyncChunks or
 * resyncPlayerChunks.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.fengshui.FengShuiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

public final class DomainBiomeManager {

    /**
     * Holds only static state and methods; the private constructor keeps it from being
     * instantiated.
     */
    private DomainBiomeManager() {}

    /** Minimum domain level to change biomes */
    public static final int MIN_BIOME_LEVEL = 7;
    /** Domain level at which the biome change is permanent */
    public static final int PERMANENT_BIOME_LEVEL = 8;

    /** Per-player: biome position -> original biome Holder (for restoration) */
    private static final Map<UUID, Map<Long, Holder<Biome>>> ORIGINAL_BIOMES = new ConcurrentHashMap<>();

    /** Per-player: set of chunk keys (chunkX << 32 | chunkZ) to resync when done */
    private static final Map<UUID, Set<Long>> AFFECTED_CHUNKS = new ConcurrentHashMap<>();

    /** Levels that have had their saved data loaded */
    private static final Set<ServerLevel> LOADED_LEVELS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Get the biome key corresponding to the given organization.
     */
    public static ResourceKey<Biome> getDomainBiome(Organization org) {
        // Null maps to PLAINS here because a switch on a null enum value throws
        // NullPointerException.
        if (org == null) return Biomes.PLAINS;
        // The switch expression has no default, so the compiler requires every Organization
        // constant to be listed and a new constant needs a case here. Several organizations share
        // a biome, e.g. WUDANG and QINGCHENG both give BAMBOO_JUNGLE.
        return switch (org) {
            case SHAOLIN -> Biomes.MEADOW;
            case WUDANG -> Biomes.BAMBOO_JUNGLE;
            case MOUNT_HUA -> Biomes.CHERRY_GROVE;
            case EMEI -> Biomes.SNOWY_SLOPES;
            case KUNLUN -> Biomes.ICE_SPIKES;
            case KONGTONG -> Biomes.BADLANDS;
            case QINGCHENG -> Biomes.BAMBOO_JUNGLE;
            case BEGGAR -> Biomes.PLAINS;
            case ZHONGNAN -> Biomes.GROVE;
            case DIANCANG -> Biomes.WINDSWEPT_HILLS;
            case TANG_CLAN -> Biomes.DARK_FOREST;
            case NAMGUNG_CLAN -> Biomes.SAVANNA;
            case ZHUGE_CLAN -> Biomes.DEEP_DARK;
            case PENG_CLAN -> Biomes.STONY_PEAKS;
            case MOYONG_CLAN -> Biomes.SWAMP;
            case ASURA_SWORD -> Biomes.CRIMSON_FOREST;
            case IRON_DEMON_FIST -> Biomes.BASALT_DELTAS;
            case SHADOW_VENOM -> Biomes.DARK_FOREST;
            case ECLIPSE_BOW -> Biomes.DEEP_DARK;
            case ABYSSAL_SPEAR -> Biomes.DEEP_COLD_OCEAN;
            case CRIMSON_DEVOURING -> Biomes.NETHER_WASTES;
            case FIST_KING -> Biomes.ERODED_BADLANDS;
            case MEDICINE_IMMORTAL -> Biomes.FLOWER_FOREST;
            case SWORD_SAINT -> Biomes.FROZEN_PEAKS;
            case PHANTOM_THIEF -> Biomes.PALE_GARDEN;
            case MARTIAL_DRAGON -> Biomes.BASALT_DELTAS;
        };
    }

    // ==================== SavedData Persistence ====================

    /** Load saved biome data for a level into memory. Called on first access per session. */
    public static void ensureLoaded(ServerLevel level) {
        // The level is marked before loading, so each level is read from saved data at most once
        // until clearAll empties the set; the weak set lets discarded levels drop out.
        if (LOADED_LEVELS.contains(level)) return;
        LOADED_LEVELS.add(level);

        // computeIfAbsent returns the level's stored instance, creating an empty one when none
        // exists yet.
        DomainBiomeSavedData savedData = level.getDataStorage()
                .computeIfAbsent(DomainBiomeSavedData.TYPE);

        Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);

        for (UUID uuid : savedData.getAllPlayerUUIDs()) {
            // A player whose originals are already in memory is skipped entirely, so neither its
            // saved originals nor its saved chunks overwrite or merge into the live data.
            if (ORIGINAL_BIOMES.containsKey(uuid)) continue; // already in memory

            // Restore original biomes
            Map<Long, String> rawBiomes = savedData.getOriginalBiomes(uuid);
            if (!rawBiomes.isEmpty()) {
                Map<Long, Holder<Biome>> resolved = new ConcurrentHashMap<>();
                for (var entry : rawBiomes.entrySet()) {
                    // Strings that fail to parse, or name a biome missing from this level's
                    // registry, are dropped; the player is put back into memory only if at least
                    // one entry resolves.
                    Identifier biomeId = Identifier.tryParse(entry.getValue());
                    if (biomeId != null) {
                        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, biomeId);
                        registry.get(key).ifPresent(holder -> resolved.put(entry.getKey(), holder));
                    }
                }
                if (!resolved.isEmpty()) {
                    ORIGINAL_BIOMES.put(uuid, resolved);
                }
            }

            // Restore affected chunks
            Set<Long> chunks = savedData.getAffectedChunks(uuid);
            if (!chunks.isEmpty()) {
                // The chunk keys are copied into a new concurrent set, so later additions in
                // memory do not change the saved data's own set.
                AFFECTED_CHUNKS.put(uuid, ConcurrentHashMap.newKeySet());
                AFFECTED_CHUNKS.get(uuid).addAll(chunks);
            }
        }
    }

    /** Persist an original biome entry to SavedData. */
    private static void persistOriginal(ServerLevel level, UUID uuid, long biomePos, Holder<Biome> original) {
        DomainBiomeSavedData savedData = level.getDataStorage()
                .computeIfAbsent(DomainBiomeSavedData.TYPE);
        // A holder with no registry key has no identifier to save; such an original stays only in
        // memory and is lost when memory is cleared.
        String biomeId = original.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse(null);
        if (biomeId != null) {
            savedData.storeOriginal(uuid, biomePos, biomeId);
        }
    }

    /** Persist an affected chunk key to SavedData. */
    private static void persistAffectedChunk(ServerLevel level, UUID uuid, long chunkKey) {
        DomainBiomeSavedData savedData = level.getDataStorage()
                .computeIfAbsent(DomainBiomeSavedData.TYPE);
        savedData.addAffectedChunk(uuid, chunkKey);
    }

    /** Remove all saved data for a player. */
    private static void removeFromSavedData(ServerLevel level, UUID uuid) {
        DomainBiomeSavedData savedData = level.getDataStorage()
                .computeIfAbsent(DomainBiomeSavedData.TYPE);
        savedData.removePlayer(uuid);
    }

    // ==================== Core Methods ====================

    /**
     * Change biomes in the ring region [innerRadius, outerRadius) around center.
     * When storeOriginals is set, stores original biomes for later restoration.
     */
    public static void changeBiomesInRing(ServerLevel level, BlockPos center,
                                          float innerRadius, float outerRadius,
                                          Organization org, UUID playerUUID, boolean storeOriginals) {
        // Loads saved state first so that cells recorded in an earlier session are found by
        // containsKey below and not recorded again with the domain biome as their original.
        ensureLoaded(level);
        ResourceKey<Biome> targetBiomeKey = getDomainBiome(org);
        // getOrThrow fails if the target biome is not in this level's biome registry.
        Holder<Biome> targetBiome = level.registryAccess()
                .lookupOrThrow(Registries.BIOME).getOrThrow(targetBiomeKey);

        // originals is null when storeOriginals is false; cells changed then are not recorded, so
        // restoreOriginalBiomes will not revert them, though their chunks are still tracked.
        Map<Long, Holder<Biome>> originals = storeOriginals
                ? ORIGINAL_BIOMES.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
                : null;
        Set<Long> affectedChunks = AFFECTED_CHUNKS.computeIfAbsent(playerUUID, k -> ConcurrentHashMap.newKeySet());

        int outerR = (int) Math.ceil(outerRadius);
        int minY = level.getMinY();
        int maxY = level.getMaxY();

        // Biome cells are 4 blocks wide, so >> 2 turns block coordinates into cell coordinates,
        // rounding toward negative infinity. Example: center x 10 and outerRadius 5 give cells
        // 5>>2=1 through 15>>2=3.
        int biomeMinX = (center.getX() - outerR) >> 2;
        int biomeMaxX = (center.getX() + outerR) >> 2;
        int biomeMinZ = (center.getZ() - outerR) >> 2;
        int biomeMaxZ = (center.getZ() + outerR) >> 2;

        for (int bx = biomeMinX; bx <= biomeMaxX; bx++) {
            for (int bz = biomeMinZ; bz <= biomeMaxZ; bz++) {
                // Distance is measured from the middle of the cell: cell 3 covers blocks 12 to 15
                // and is measured from block 14.
                int wx = (bx << 2) + 2;
                int wz = (bz << 2) + 2;
                float dx = wx - center.getX();
                float dz = wz - center.getZ();
                float dist = (float) Math.sqrt(dx * dx + dz * dz);

                // The 4-block margin on both sides keeps cells that only partly overlap the ring.
                // Example: inner 10, outer 20 accepts cell centres from 6 to 24 blocks away.
                if (dist < innerRadius - 4f || dist > outerRadius + 4f) continue;

                int chunkX = wx >> 4;
                int chunkZ = wz >> 4;
                // Chunk coordinates come from the cell centre via >> 4 (16 blocks per chunk); a
                // 4-block cell always lies inside one chunk.
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                if (chunk == null) continue;

                // chunkX fills the high 32 bits and chunkZ the low 32; masking chunkZ stops a
                // negative value from filling the high bits with ones. Example: chunkX -1, chunkZ
                // 2 gives 0xFFFFFFFF00000002, which the casts (int)(key >> 32) and (int) key turn
                // back into -1 and 2.
                long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
                // Only a newly added chunk is written to saved data, so repeated rings over the
                // same chunk don't persist it again.
                if (affectedChunks.add(chunkKey)) {
                    persistAffectedChunk(level, playerUUID, chunkKey);
                }

                // The cell's whole vertical column is changed, in every section of the chunk.
                for (int sectionIdx = 0; sectionIdx < chunk.getSectionsCount(); sectionIdx++) {
                    LevelChunkSection section = chunk.getSection(sectionIdx);
                    if (section == null) continue;

                    PalettedContainerRO<Holder<Biome>> biomesRO = section.getBiomes();
                    // Only a writable PalettedContainer can be changed; a section whose biomes are
                    // only a read-only view is skipped.
                    if (!(biomesRO instanceof PalettedContainer<Holder<Biome>> biomes)) continue;

                    int sectionY = chunk.getSectionYFromSectionIndex(sectionIdx);

                    // A 16-block section holds 4 biome layers, so worldBiomeY is the section Y
                    // times 4 plus the layer; e.g. section -4, layer 1 gives -15.
                    for (int by = 0; by < 4; by++) {
                        int worldBiomeY = (sectionY << 2) + by;

                        long biomeKey = packBiomePos(bx, worldBiomeY, bz);
                        int localBX = bx & 3;
                        int localBZ = bz & 3;

                        // Only the first biome seen at a cell is kept, so repeated or overlapping
                        // rings never replace the true original with the domain biome.
                        if (storeOriginals && originals != null && !originals.containsKey(biomeKey)) {
                            Holder<Biome> original = biomes.get(localBX, by, localBZ);
                            originals.put(biomeKey, original);
                            persistOriginal(level, playerUUID, biomeKey, original);
                        }

                        biomes.set(localBX, by, localBZ, targetBiome);
                        chunk.markUnsaved();
                    }
                }
            }
        }

        // Notify Feng Shui of the biome change in loaded affected chunks
        for (long key : affectedChunks) {
            // Every chunk this player has touched is notified, not only those from this call;
            // hasChunk limits this to chunks that are currently loaded.
            int cx = (int) (key >> 32);
            int cz = (int) key;
            if (level.getChunkSource().hasChunk(cx, cz)) {
                LevelChunk levelChunk = level.getChunk(cx, cz);
                FengShuiManager.onDomainBiomeChanged(levelChunk);
            }
        }
    }

    /**
     * Restore all stored original biomes for a player, then resync affected chunks.
     */
    public static void restoreOriginalBiomes(ServerLevel level, UUID playerUUID) {
        ensureLoaded(level);
        // Both memory entries are removed up front; when there are no originals the method returns
        // here with no resync and the saved data left as it is.
        Map<Long, Holder<Biome>> originals = ORIGINAL_BIOMES.remove(playerUUID);
        Set<Long> affectedChunkKeys = AFFECTED_CHUNKS.remove(playerUUID);

        if (originals == null || originals.isEmpty()) {
            return;
        }

        for (var entry : originals.entrySet()) {
            long biomeKey = entry.getKey();
            Holder<Biome> originalBiome = entry.getValue();

            int bx = unpackX(biomeKey);
            int by = unpackY(biomeKey);
            int bz = unpackZ(biomeKey);

            // The cell's corner block is enough to find its chunk and section, since a cell never
            // crosses either boundary.
            int wx = bx << 2;
            int wz = bz << 2;
            int wy = by << 2;

            int chunkX = wx >> 4;
            int chunkZ = wz >> 4;

            LevelChunk chunk = level.getChunk(chunkX, chunkZ);
            if (chunk == null) continue;

            int sectionIdx = chunk.getSectionIndex(wy);
            // Cells whose Y falls outside this level's sections are skipped instead of indexing
            // out of range.
            if (sectionIdx < 0 || sectionIdx >= chunk.getSectionsCount()) continue;

            LevelChunkSection section = chunk.getSection(sectionIdx);
            if (section == null) continue;

            PalettedContainerRO<Holder<Biome>> biomesRO = section.getBiomes();
            if (!(biomesRO instanceof PalettedContainer<Holder<Biome>> biomes)) continue;

            int localBX = bx & 3;
            // & 3 gives the position inside the section's 4x4x4 cell grid, also for negatives: bx
            // -1 gives 3.
            int localBY = by & 3;
            int localBZ = bz & 3;
            biomes.set(localBX, localBY, localBZ, originalBiome);
            chunk.markUnsaved();
        }

        // Notify Feng Shui of the biome change in loaded affected chunks
        if (affectedChunkKeys != null) {
            for (long key : affectedChunkKeys) {
                int cx = (int) (key >> 32);
                int cz = (int) key;
                if (level.getChunkSource().hasChunk(cx, cz)) {
                    LevelChunk levelChunk = level.getChunk(cx, cz);
                    FengShuiManager.onDomainBiomeChanged(levelChunk);
                }
            }
        }

        // Clients get the biomes only after every cell is rewritten, and the saved entries are
        // removed last, once nothing is left to restore.
        resyncChunks(level, affectedChunkKeys);
        removeFromSavedData(level, playerUUID);
    }

    /**
     * Resend biome data for the given chunks to all tracking clients.
     */
    public static void resyncChunks(ServerLevel level, Set<Long> affectedChunkKeys) {
        // Null or empty input, e.g. a player with no tracked chunks, does nothing.
        if (affectedChunkKeys == null || affectedChunkKeys.isEmpty()) return;

        List<ChunkAccess> chunks = new ArrayList<>();
        for (long key : affectedChunkKeys) {
            int cx = (int) (key >> 32);
            int cz = (int) key;
            LevelChunk chunk = level.getChunk(cx, cz);
            if (chunk != null) {
                chunks.add(chunk);
            }
        }
        if (!chunks.isEmpty()) {
            level.getChunkSource().chunkMap.resendBiomesForChunks(chunks);
        }
    }

    /**
     * Resync chunks for a player without removing their stored data.
     */
    public static void resyncPlayerChunks(ServerLevel level, UUID playerUUID) {
        // Reads memory only, without ensureLoaded, so chunks known only from saved data of a level
        // not yet loaded are not resent.
        Set<Long> chunks = AFFECTED_CHUNKS.get(playerUUID);
        resyncChunks(level, chunks);
    }

    /**
     * Remove stored data for a player without restoring biomes or resyncing.
     */
    public static void clearPlayer(ServerLevel level, UUID playerUUID) {
        // Biomes stay as they are; only the records that would restore them are dropped, from
        // memory and from the given level's saved data.
        ORIGINAL_BIOMES.remove(playerUUID);
        AFFECTED_CHUNKS.remove(playerUUID);
        removeFromSavedData(level, playerUUID);
    }

    /**
     * Check if a player has stored original biome data (in memory).
     */
    public static boolean hasStoredBiomes(UUID playerUUID) {
        Map<Long, Holder<Biome>> map = ORIGINAL_BIOMES.get(playerUUID);
        return map != null && !map.isEmpty();
    }

    /**
     * Check if a player has affected chunks recorded (in memory).
     */
    public static boolean hasAffectedChunks(UUID playerUUID) {
        Set<Long> set = AFFECTED_CHUNKS.get(playerUUID);
        return set != null && !set.isEmpty();
    }

    /**
     * Remove all per-player data from memory and clear loaded levels set.
     */
    public static void clearAll() {
        // Emptying LOADED_LEVELS makes the next ensureLoaded reread each level's saved data into
        // the now empty maps.
        ORIGINAL_BIOMES.clear();
        AFFECTED_CHUNKS.clear();
        LOADED_LEVELS.clear();
    }

    // ==================== Biome Position Packing ====================

    private static long packBiomePos(int bx, int by, int bz) {
        // Each coordinate keeps its low 21 bits, giving the range -1048576 to 1048575; X takes
        // bits 0 to 20, Y bits 21 to 41 and Z bits 42 to 62.
        return ((long) (bx & 0x1FFFFF))
             | ((long) (by & 0x1FFFFF) << 21)
             | ((long) (bz & 0x1FFFFF) << 42);
    }

    private static int unpackX(long packed) {
        int raw = (int) (packed & 0x1FFFFF);
        // Bit 20 is the sign bit of the 21-bit field; when it is set, OR with 0xFFE00000 fills the
        // upper 11 bits so the value is negative again. Example: -1 packs to 0x1FFFFF and unpacks
        // back to -1.
        return (raw & 0x100000) != 0 ? raw | 0xFFE00000 : raw;
    }

    private static int unpackY(long packed) {
        // Same sign extension as unpackX, after shifting the Y field down by 21 bits.
        int raw = (int) ((packed >> 21) & 0x1FFFFF);
        return (raw & 0x100000) != 0 ? raw | 0xFFE00000 : raw;
    }

    private static int unpackZ(long packed) {
        // Same sign extension as unpackX, after shifting the Z field down by 42 bits.
        int raw = (int) ((packed >> 42) & 0x1FFFFF);
        return (raw & 0x100000) != 0 ? raw | 0xFFE00000 : raw;
    }
}
