/*
 * Holds each player's recorded original biome identifiers and affected chunk keys for a level, and
 * serialises them through a Mojang codec. The codec writes a "players" list of PlayerBiomeEntry
 * records built by toEntries, and fromEntries turns such a list back into the two maps. The
 * mutators change the maps and call setDirty so the data is saved; the getters return the stored
 * collections, or immutable empty ones when a player has none.
 */
package com.syrobex.murimcraft.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * SavedData for persisting domain biome changes across server restarts.
 * Stores original biomes (biome position -> identifier of original biome)
 * and affected chunk keys for each player using domain biomes.
 */
public class DomainBiomeSavedData extends SavedData {

    private static final Identifier FILE_ID = Identifier.fromNamespaceAndPath("murimcraft", "domain_biomes");

    /**
     * "players" is optional and defaults to an empty list, so a missing field decodes to empty
     * maps.
     */
    public static final Codec<DomainBiomeSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            PlayerBiomeEntry.CODEC.listOf()
                    .optionalFieldOf("players", List.of())
                    .forGetter(DomainBiomeSavedData::toEntries)
    ).apply(i, DomainBiomeSavedData::fromEntries));

    /**
     * DomainBiomeSavedData::new supplies the empty instance used when the level has no stored data
     * yet.
     */
    public static final SavedDataType<DomainBiomeSavedData> TYPE = new SavedDataType<>(
            FILE_ID, DomainBiomeSavedData::new, CODEC);

    // Runtime data: Map<playerUUID, Map<biomePosKey, biomeIdentifierString>>
    final Map<UUID, Map<Long, String>> originalBiomes = new HashMap<>();
    // Runtime data: Map<playerUUID, Set<chunkKey>>
    final Map<UUID, Set<Long>> affectedChunks = new HashMap<>();

    private List<PlayerBiomeEntry> toEntries() {
        // UUIDs come from both maps, so a player with only chunks or only biomes still gets an
        // entry, with an empty list for the missing part.
        Set<UUID> allUUIDs = new HashSet<>();
        allUUIDs.addAll(originalBiomes.keySet());
        allUUIDs.addAll(affectedChunks.keySet());

        List<PlayerBiomeEntry> entries = new ArrayList<>();
        for (UUID uuid : allUUIDs) {
            Map<Long, String> biomes = originalBiomes.getOrDefault(uuid, Map.of());
            Set<Long> chunks = affectedChunks.getOrDefault(uuid, Set.of());

            List<BiomePosEntry> biomeEntries = new ArrayList<>();
            for (var e : biomes.entrySet()) {
                biomeEntries.add(new BiomePosEntry(e.getKey(), e.getValue()));
            }

            // List.copyOf takes a snapshot of the chunk set, so the entry does not share it with
            // the live map.
            entries.add(new PlayerBiomeEntry(uuid, biomeEntries, List.copyOf(chunks)));
        }
        return entries;
    }

    private static DomainBiomeSavedData fromEntries(List<PlayerBiomeEntry> entries) {
        DomainBiomeSavedData data = new DomainBiomeSavedData();
        for (PlayerBiomeEntry entry : entries) {
            // Empty lists are not turned into map entries, so decoding leaves no empty per-player
            // collection behind.
            if (!entry.biomes.isEmpty()) {
                Map<Long, String> biomeMap = new HashMap<>();
                for (BiomePosEntry bp : entry.biomes) {
                    biomeMap.put(bp.pos, bp.biomeId);
                }
                data.originalBiomes.put(entry.uuid, biomeMap);
            }
            if (!entry.chunks.isEmpty()) {
                data.affectedChunks.put(entry.uuid, new HashSet<>(entry.chunks));
            }
        }
        return data;
    }

    // --- Convenience methods for DomainBiomeManager ---

    public void storeOriginal(UUID uuid, long biomePos, String biomeId) {
        // putIfAbsent keeps the first identifier stored for a position; setDirty runs even when
        // nothing was added.
        originalBiomes.computeIfAbsent(uuid, k -> new HashMap<>())
                .putIfAbsent(biomePos, biomeId);
        setDirty();
    }

    public void addAffectedChunk(UUID uuid, long chunkKey) {
        affectedChunks.computeIfAbsent(uuid, k -> new HashSet<>()).add(chunkKey);
        setDirty();
    }

    /**
     * Marks the data dirty even if the player had nothing stored.
     */
    public void removePlayer(UUID uuid) {
        originalBiomes.remove(uuid);
        affectedChunks.remove(uuid);
        setDirty();
    }

    public boolean hasData(UUID uuid) {
        Map<Long, String> biomes = originalBiomes.get(uuid);
        Set<Long> chunks = affectedChunks.get(uuid);
        return (biomes != null && !biomes.isEmpty()) || (chunks != null && !chunks.isEmpty());
    }

    /**
     * Returns the stored map itself, not a copy, or an immutable empty map when the player has
     * none.
     */
    public Map<Long, String> getOriginalBiomes(UUID uuid) {
        return originalBiomes.getOrDefault(uuid, Map.of());
    }

    public Set<Long> getAffectedChunks(UUID uuid) {
        return affectedChunks.getOrDefault(uuid, Set.of());
    }

    /**
     * A new set holding the union of both maps' keys, so later changes to the maps do not alter
     * it.
     */
    public Set<UUID> getAllPlayerUUIDs() {
        Set<UUID> all = new HashSet<>();
        all.addAll(originalBiomes.keySet());
        all.addAll(affectedChunks.keySet());
        return all;
    }

    // --- Internal codec records ---

    record BiomePosEntry(long pos, String biomeId) {
        /**
         * pos holds the packed biome-cell long made by DomainBiomeManager; the identifier is
         * written under the key "biome".
         */
        static final Codec<BiomePosEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("pos").forGetter(BiomePosEntry::pos),
                Codec.STRING.fieldOf("biome").forGetter(BiomePosEntry::biomeId)
        ).apply(i, BiomePosEntry::new));
    }

    record PlayerBiomeEntry(
            UUID uuid,
            List<BiomePosEntry> biomes,
            List<Long> chunks
    ) {
        /**
         * "biomes" and "chunks" default to empty lists when absent; "uuid" is required.
         */
        static final Codec<PlayerBiomeEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("uuid").forGetter(PlayerBiomeEntry::uuid),
                BiomePosEntry.CODEC.listOf().optionalFieldOf("biomes", List.of()).forGetter(PlayerBiomeEntry::biomes),
                Codec.LONG.listOf().optionalFieldOf("chunks", List.of()).forGetter(PlayerBiomeEntry::chunks)
        ).apply(i, PlayerBiomeEntry::new));
    }
}
