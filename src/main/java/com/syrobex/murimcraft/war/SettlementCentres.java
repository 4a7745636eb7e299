package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.site.SectSiteStructure;
import com.syrobex.murimcraft.village.town.OrthodoxVillageStructure;
import com.syrobex.murimcraft.village.town.TownStructure;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Where each settlement really is: the centre and half-size of its bounding
 * box, keyed by the chunk of its structure start.
 */
public final class SettlementCentres extends SavedData {

    /** Farthest, in blocks, a returned centre may sit from the queried position. */
    public static final int MAX_SHIFT = 128;

    /** Map keys are stored as strings; values are packed x/z pairs. */
    private static final Codec<Map<String, Long>> LONGS =
        Codec.unboundedMap(Codec.STRING, Codec.LONG);

    /**
     * Keys are saved as strings because the map codec needs string keys. read parses them back
     * into longs.
     */
    public static final Codec<SettlementCentres> CODEC = RecordCodecBuilder.create(i -> i.group(
        LONGS.fieldOf("centres").forGetter(s -> strings(s.centres)),
        // optional: data may lack the boxes
        LONGS.optionalFieldOf("boxes", Map.of()).forGetter(s -> strings(s.halves))
    ).apply(i, SettlementCentres::new));

    public static final SavedDataType<SettlementCentres> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("murimcraft", "settlement_centres"),
        SettlementCentres::new, CODEC);

    /** Packed start chunk to packed centre x/z. */
    private final Map<Long, Long> centres = new HashMap<>();
    /** Packed start chunk to packed half-size x/z. */
    private final Map<Long, Long> halves = new HashMap<>();

    public SettlementCentres() {}

    /**
     * Entries whose keys don't parse as numbers are dropped when loading.
     */
    private SettlementCentres(Map<String, Long> saved, Map<String, Long> boxes) {
        read(saved, centres);
        read(boxes, halves);
    }

    private static void read(Map<String, Long> saved, Map<Long, Long> into) {
        saved.forEach((k, v) -> {
            try {
                into.put(Long.parseLong(k), v);
            } catch (NumberFormatException ignored) {
                // skip keys that are not numbers
            }
        });
    }

    private static Map<String, Long> strings(Map<Long, Long> map) {
        Map<String, Long> out = new HashMap<>();
        map.forEach((k, v) -> out.put(Long.toString(k), v));
        return out;
    }

    public static SettlementCentres get(MinecraftServer server) {
        // Data for every dimension lives in the overworld's storage, keyed by chunk only.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Whether this structure is tracked: sect sites, towns, orthodox villages and any other structure of this mod. */
    public static boolean kept(ServerLevel level, Structure structure) {
        if (structure instanceof SectSiteStructure
            || structure instanceof TownStructure
            || structure instanceof OrthodoxVillageStructure) {
            return true;
        }
        Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure);
        return id != null && id.getNamespace().equals("murimcraft");
    }

    public void record(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (Map.Entry<Structure, StructureStart> e : chunk.getAllStarts().entrySet()) {
            StructureStart start = e.getValue();
            // Only record a start in its own chunk.
            if (start == null || !start.getChunkPos().equals(pos)) continue;
            keep(level, e.getKey(), start);
        }
    }

    public void keep(ServerLevel level, Structure structure, StructureStart start) {
        if (!start.isValid() || !kept(level, structure)) return;
        BoundingBox box = start.getBoundingBox();
        // Centre and half-size of the whole bounding box, under the start chunk.
        put(start.getChunkPos().x(), start.getChunkPos().z(),
            middle(box.minX(), box.maxX()), middle(box.minZ(), box.maxZ()),
            halfOf(box.minX(), box.maxX()), halfOf(box.minZ(), box.maxZ()));
        return;
    }

    /** Half the span of {@code min..max}, rounded up. */
    public static int halfOf(int min, int max) {
        int span = max - min + 1;
        // This covers the span in whole blocks, rounded up. For example, min 0 and max 9 give a
        // span of 10 and a half of 5, while max 10 gives a span of 11 and a half of 6.
        return Math.ceilDiv(span, 2);
    }

    /** Midpoint of {@code min..max}, rounded up. */
    public static int middle(int min, int max) {
        // Floor division keeps negative coordinates rounding the same way. For example, min -3 and
        // max 0 give -1, and min 0 and max 9 give 5.
        return Math.floorDiv(min + max + 1, 2);
    }

    /** Stores a chunk's centre, marking the data dirty when it changes. */
    public void put(int cx, int cz, int x, int z) {
        Long old = centres.put(ChunkPos.pack(cx, cz), pack(x, z));
        // Unboxing old is safe here because the null case is checked first, so the comparison is
        // by value.
        if (old == null || old != pack(x, z)) setDirty();
    }

    public void put(int cx, int cz, int x, int z, int hx, int hz) {
        put(cx, cz, x, z);
        Long old = halves.put(ChunkPos.pack(cx, cz), pack(hx, hz));
        if (old == null || old != pack(hx, hz)) setDirty();
    }

    /** {@code {centreX, centreZ, halfX, halfZ}} for the block's chunk; half-sizes are 0 when unknown. */
    public int[] box(int x, int z) {
        int[] c = centre(x, z);
        // x >> 4 floors negatives too, so block -1 falls in chunk -1.
        Long h = halves.get(ChunkPos.pack(x >> 4, z >> 4));
        if (h == null) return new int[]{ c[0], c[1], 0, 0 };
        return new int[]{ c[0], c[1], unpackX(h), unpackZ(h) };
    }

    /** The stored centre for the block's chunk, clamped to {@link #MAX_SHIFT} of the block; the block itself if none. */
    public int[] centre(int x, int z) {
        Long c = centres.get(ChunkPos.pack(x >> 4, z >> 4));
        if (c == null) return new int[]{ x, z };
        return new int[]{
            clamp(unpackX(c), x),
            clamp(unpackZ(c), z)
        };
    }

    /** Keeps {@code v} within {@link #MAX_SHIFT} of {@code around}. */
    private static int clamp(int v, int around) {
        // The centre is limited to 128 blocks on each axis, so a bad or far entry can't move a
        // result further than that.
        return Math.max(around - MAX_SHIFT, Math.min(around + MAX_SHIFT, v));
    }

    static long pack(int x, int z) {
        // The mask keeps a negative z from sign-extending over the x half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    static int unpackX(long packed) {
        return (int) (packed >> 32);
    }

    static int unpackZ(long packed) {
        // Casting to int keeps the low 32 bits, which is z including its sign.
        return (int) packed;
    }

    /** Replaces all entries with those of {@code loaded}. */
    public void replaceWith(SettlementCentres loaded) {
        centres.clear();
        centres.putAll(loaded.centres);
        halves.clear();
        halves.putAll(loaded.halves);
        setDirty();
    }
}
