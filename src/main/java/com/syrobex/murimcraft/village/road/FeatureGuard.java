package com.syrobex.murimcraft.village.road;

import com.syrobex.murimcraft.village.city.CityReach;
import com.syrobex.murimcraft.village.town.TownWallPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Не даёт фичам генерации ставить блоки внутри боксов частей наших структур вокруг текущего чанка.
 */
public final class FeatureGuard {
    /** Боксы частей наших структур, собранные в begin() для текущего потока. */
    private static final ThreadLocal<List<BoundingBox>> BOXES = new ThreadLocal<>();

    /** Боксы, действующие на время arm() в текущем потоке. */
    private static final ThreadLocal<List<BoundingBox>> ARMED = new ThreadLocal<>();

    /** Число активных arm() во всех потоках: быстрый выход из blocks(). */
    private static volatile int active;

    /** Сид мира на время между begin() и end(). */
    private static final ThreadLocal<Long> SEED = new ThreadLocal<>();

    /** Сколько записей отброшено blocks(): диагностика. */
    public static final AtomicLong DROPPED = new AtomicLong();

    private FeatureGuard() {
    }

    /** Сид мира, заданный в begin(), или null вне него. */
    public static Long seed() {
        return SEED.get();
    }

    /**
     * Собирает боксы частей наших структур, ссылки на которые есть в чанке и его соседях,
     * если они пересекают область чанка с запасом в 16 блоков.
     */
    public static void begin(WorldGenLevel level, ChunkAccess center) {
        // Clear boxes left from an earlier begin() on this thread first, so an early exception
        // below cannot leave stale boxes armed.
        hold(null);
        SEED.set(level.getLevel().getSeed());
        ChunkPos c = center.getPos();
        var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Area is the chunk plus 16 blocks on each side over the full world height; only pieces
        // touching it are kept, e.g. chunk 0,0 gives x and z from -16 to 31.
        BoundingBox area = new BoundingBox(c.getMinBlockX() - 16, level.getMinY(), c.getMinBlockZ() - 16,
                c.getMaxBlockX() + 16, level.getMaxY(), c.getMaxBlockZ() + 16);
        List<BoundingBox> boxes = null;
        // один и тот же старт может встретиться в ссылках нескольких чанков
        Set<StructureStart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The centre chunk is used as given, and neighbours only need
                // STRUCTURE_REFERENCES, so this works while the centre chunk is still generating.
                ChunkAccess chunk = dx == 0 && dz == 0 ? center
                        : level.getChunk(c.x() + dx, c.z() + dz, ChunkStatus.STRUCTURE_REFERENCES);
                if (chunk.getAllReferences().isEmpty())
                    continue;
                for (var e : chunk.getAllReferences().entrySet()) {
                    Identifier id = registry.getKey(e.getKey());
                    // Only structures in the murimcraft namespace are guarded; unregistered keys
                    // give null and are skipped.
                    if (id == null || !id.getNamespace().equals("murimcraft"))
                        continue;
                    for (long ref : e.getValue()) {
                        ChunkPos at = ChunkPos.unpack(ref);
                        // старты дальше 8 чанков не смотрим
                        if (Math.max(Math.abs(at.x() - c.x()), Math.abs(at.z() - c.z())) > 8)
                            continue;
                        // References only hold the start chunk, so the start itself is read from
                        // that chunk at STRUCTURE_STARTS.
                        StructureStart start = level.getChunk(at.x(), at.z(), ChunkStatus.STRUCTURE_STARTS)
                                .getStartForStructure(e.getKey());
                        // Skips missing or invalid starts and any start already taken through
                        // another chunk's references.
                        if (start == null || !start.isValid() || !seen.add(start))
                            continue;
                        for (StructurePiece piece : start.getPieces()) {
                            // стены города фичам не мешают
                            if (piece instanceof TownWallPiece)
                                continue;
                            if (piece.getBoundingBox().intersects(area)) {
                                if (boxes == null)
                                    boxes = new ArrayList<>();
                                boxes.add(piece.getBoundingBox());
                            }
                        }
                    }
                }
            }
        }
        // добавочные боксы от CityReach
        List<BoundingBox> far = CityReach.boxes(level.getLevel(), c, area);
        if (!far.isEmpty()) {
            if (boxes == null)
                boxes = new ArrayList<>();
            boxes.addAll(far);
        }
        // An empty result is stored as no boxes, so feature() then runs place with no check at
        // all.
        hold(boxes);
    }

    /**
     * Must be paired with begin() on the same thread; thread-locals otherwise keep the boxes and
     * seed for the next task on that worker.
     */
    public static void end() {
        hold(null);
        SEED.remove();
    }

    /** Запоминает боксы для потока; пустой или null список сбрасывает их. */
    static void hold(List<BoundingBox> boxes) {
        if (boxes == null || boxes.isEmpty())
            BOXES.remove();
        else
            BOXES.set(boxes);
    }

    /** Выполняет place с боксами, собранными в begin(). */
    public static <T> T feature(Supplier<T> place) {
        // With no begin() on this thread, or nothing collected, place runs unguarded.
        return arm(BOXES.get(), place);
    }

    /** Выполняет place с заданными боксами; после вызова восстанавливаются внешние. */
    public static <T> T arm(List<BoundingBox> boxes, Supplier<T> place) {
        if (boxes == null || boxes.isEmpty())
            return place.get();
        // Nested calls are supported: the outer list is saved here and put back in finally.
        List<BoundingBox> outer = ARMED.get();
        ARMED.set(boxes);
        // The counter is shared by all threads, so updates are locked; reads in blocks() rely on
        // the volatile field.
        synchronized (FeatureGuard.class) {
            active++;
        }
        try {
            return place.get();
        } finally {
            synchronized (FeatureGuard.class) {
                active--;
            }
            // Restore the outer boxes, or remove the entry when there were none, even if place
            // throws.
            if (outer == null)
                ARMED.remove();
            else
                ARMED.set(outer);
        }
    }

    /** Попадает ли позиция в действующие боксы потока; попадания считаются в DROPPED. */
    public static boolean blocks(BlockPos pos) {
        // Cheap exit for the common case where no thread is inside arm(); a non-zero count from
        // another thread still falls through to this thread's own list.
        if (active == 0)
            return false;
        List<BoundingBox> boxes = ARMED.get();
        if (boxes == null)
            return false;
        for (BoundingBox b : boxes) {
            // The first hit counts once in DROPPED and stops the search, so overlapping boxes do
            // not double-count.
            if (b.isInside(pos)) {
                DROPPED.incrementAndGet();
                return true;
            }
        }
        return false;
    }
}
