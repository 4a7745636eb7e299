/*
 * Finds nether granaries around a position and delivers items into them. isGranary settles each
 * position: a block entity that implements NetherGranary or is a NetherGranaryBlockEntity counts
 * outright, while a test mark, the block tag or the block-entity-type tag counts only if the block
 * entity is also a Container. findLoaded and loadedAround scan only chunks that are already
 * loaded, walking their block entities and filtering each through isGranary. insert resolves the
 * item id, then hands delivery to the NetherGranary hook or fills the container's slots.
 */
package com.syrobex.murimcraft.village.network;

import com.syrobex.murimcraft.village.nether.NetherGranaryBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;

/** Finds nether granaries by interface, block entity, tag or test mark, and inserts items into them. */
public final class NetherGranaryAccess {
    public static final TagKey<Block> BLOCK = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("murimcraft", "nether_granary"));
    public static final TagKey<BlockEntityType<?>> BLOCK_ENTITY = TagKey.create(Registries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("murimcraft", "nether_granary"));

    /**
     * Test marks are stored as packed BlockPos longs, so a mark matches a position exactly,
     * whatever block sits there.
     */
    private static final Set<Long> TEST_MARKS = ConcurrentHashMap.newKeySet();

    private NetherGranaryAccess() {}

    /** Marks a position as a granary for tests; it still has to hold a container. */
    public static void markForTests(BlockPos pos) { TEST_MARKS.add(pos.asLong()); }
    public static void clearTestMarks() { TEST_MARKS.clear(); }

    /**
     * The load check comes first, so a position in an unloaded chunk is never treated as a
     * granary.
     */
    public static boolean isGranary(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof NetherGranary) return true;
        if (be instanceof NetherGranaryBlockEntity) return true;
        if (TEST_MARKS.contains(pos.asLong())) return be instanceof Container;
        // When the block carries the granary tag, the block-entity-type tag is not consulted;
        // either way, a Container is required.
        return level.getBlockState(pos).is(BLOCK)
                ? be instanceof Container
                : be != null && be.getType().builtInRegistryHolder().is(BLOCK_ENTITY) && be instanceof Container;
    }

    public static Optional<BlockPos> findLoaded(ServerLevel level, BlockPos center, int radius) {
        if (!level.hasChunkAt(center)) return Optional.empty();
        // This is compared against distSqr, so the radius is a 3D sphere around the centre, not a
        // column.
        int r2 = radius * radius;
        BlockPos best = null;
        // An arithmetic shift floors negative coordinates, so x = -1 maps to chunk -1, not chunk
        // 0.
        int cx0 = (center.getX() - radius) >> 4, cx1 = (center.getX() + radius) >> 4;
        int cz0 = (center.getZ() - radius) >> 4, cz1 = (center.getZ() + radius) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // getChunkNow yields null for chunks not loaded, and those are skipped, so the scan
            // never loads chunks.
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) continue;
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockPos pos = be.getBlockPos();
                // Only a strictly closer position replaces best, so among equally distant
                // granaries the first one scanned wins.
                if (pos.distSqr(center) <= r2 && isGranary(level, pos)
                        && (best == null || pos.distSqr(center) < best.distSqr(center))) best = pos.immutable();
            }
        }
        return Optional.ofNullable(best);
    }

    /** Granaries in loaded chunks, sorted by planar distance, then by 3D distance. */
    public static List<BlockPos> loadedAround(ServerLevel level, BlockPos center, int radius) {
        if (!level.hasChunkAt(center)) return List.of();
        long r2 = (long) radius * radius;
        List<BlockPos> found = new ArrayList<>();
        int cx0 = (center.getX() - radius) >> 4, cx1 = (center.getX() + radius) >> 4;
        int cz0 = (center.getZ() - radius) >> 4, cz1 = (center.getZ() + radius) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) continue;
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockPos pos = be.getBlockPos();
                // The radius check here is planar, so a granary far above or below still qualifies
                // if it lies within radius horizontally.
                if (flat(pos, center) <= r2 && isGranary(level, pos)) found.add(pos.immutable());
            }
        }
        // With centre (0,64,0), a granary at (5,0,0) sorts before one at (6,64,0), because planar
        // 25 beats 36 before height is considered.
        found.sort(Comparator.comparingLong((BlockPos pos) -> flat(pos, center))
                .thenComparingDouble(pos -> pos.distSqr(center)));
        return found;
    }

    private static long flat(BlockPos from, BlockPos to) {
        long dx = from.getX() - to.getX(), dz = from.getZ() - to.getZ();
        return dx * dx + dz * dz;
    }

    /** Inserts up to {@code count} of the item into the granary at {@code pos}; returns how many went in. */
    public static int insert(ServerLevel level, BlockPos pos, String itemId, int count) {
        // A non-positive count, a malformed id or an unregistered item each yield 0 without
        // touching the block.
        if (count <= 0 || !isGranary(level, pos)) return 0;
        Identifier id = Identifier.tryParse(itemId);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) return 0;
        BlockEntity be = level.getBlockEntity(pos);
        // A negative result from the hook is reported as 0.
        if (be instanceof NetherGranary granary) return Math.max(0, granary.insert(item, count));
        if (be instanceof Container container) return insert(container, item, count);
        return 0;
    }

    public static int insert(Container container, Item item, int count) {
        int left = count; int max = new ItemStack(item).getMaxStackSize();
        // Slots are filled in index order, whether empty or matching. For 100 items with a 64 cap,
        // empty slot 0 takes 64, and a later slot holding 10 takes the remaining 36.
        for (int i = 0; i < container.getContainerSize() && left > 0; i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) {
                // A new stack is capped by both the item's stack size and the container's per-slot
                // limit.
                int move = Math.min(left, Math.min(max, container.getMaxStackSize()));
                if (move <= 0) continue;
                container.setItem(i, new ItemStack(item, move));
                left -= move;
            } else if (stack.is(item)) {
                int space = Math.min(stack.getMaxStackSize(), container.getMaxStackSize()) - stack.getCount();
                int move = Math.min(left, Math.max(0, space));
                if (move <= 0) continue;
                stack.grow(move); left -= move;
            }
        }
        // The container is marked changed only when at least one item went in.
        if (left != count) container.setChanged();
        return count - left;
    }

    public static int count(Container container, Item item) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /** A block entity that takes granary deliveries itself. */
    public interface NetherGranary {
        /**
         * Returns how many were accepted; a negative value is treated by the caller as none.
         */
        int insert(Item item, int count);
    }
}
