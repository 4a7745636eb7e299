package com.syrobex.murimcraft.library;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.TechniqueBook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Puts a sect's technique books onto the bookshelves already standing around a
 * point, turning them into technique bookshelves.
 */
public final class LibraryShelves {

    /** Radius, in blocks, around the focus in which bookshelves are stocked. */
    public static final int RANGE = 6;

    private LibraryShelves() {
    }

    /**
     * The sect's book ids, ordered by path (books without a path last), then by
     * realm, then by id.
     */
    public static List<Identifier> bookIds(RegistryAccess access, Identifier sect) {
        Registry<TechniqueBook> books = access.lookupOrThrow(MurimRegistries.TECHNIQUE_BOOK);
        List<Identifier> ids = new ArrayList<>();
        for (Map.Entry<ResourceKey<TechniqueBook>, TechniqueBook> entry : books.entrySet()) {
            if (entry.getValue().sect().equals(sect)) {
                ids.add(entry.getKey().identifier());
            }
        }
        // Sort is stable over registry order only up to these keys; the final string compare makes
        // the order total and repeatable.
        ids.sort(Comparator
                .comparingInt((Identifier id) -> pathOrder(books, id))
                .thenComparingInt(id -> teachings(books, id).realm())
                .thenComparing(Identifier::toString));
        return ids;
    }

    /** Path rank (path()'s declaration order) with pathless disciplines last. */
    private static int pathOrder(Registry<TechniqueBook> books, Identifier id) {
        // Pathless books get 99, which sorts them after any path as long as the path enum has
        // fewer than 99 constants. Assumes the id is present in the registry; bookIds only passes
        // ids it found there.
        return books.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE_BOOK, id))
                .path().map(Enum::ordinal).orElse(99);
    }

    private static TechniqueBook.Teachings teachings(Registry<TechniqueBook> books, Identifier id) {
        return books.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE_BOOK, id)).teachings();
    }

    /**
     * Replaces the bookshelves within {@link #RANGE} of {@code focus}, nearest first,
     * with technique bookshelves, one book each in sorted order, until either runs out.
     */
    public static void stock(ServerLevelAccessor level, BlockPos focus, Identifier sect) {
        List<Identifier> books = bookIds(level.registryAccess(), sect);
        // Returning early leaves plain bookshelves in place when the sect has no books.
        if (books.isEmpty()) {
            return;
        }
        List<BlockPos> shelves = new ArrayList<>();
        BlockPos min = focus.offset(-RANGE, -RANGE, -RANGE);
        BlockPos max = focus.offset(RANGE, RANGE, RANGE);
        for (BlockPos cursor : BlockPos.betweenClosed(min, max)) {
            // The cube is scanned, then trimmed to a sphere: with RANGE 6, a shelf at offset
            // (4,4,2) has distSqr 36 and counts, (4,4,3) has 41 and does not.
            if (cursor.distSqr(focus) <= RANGE * RANGE
                    && level.getBlockState(cursor).is(Blocks.BOOKSHELF)) {
                // betweenClosed reuses one mutable cursor, so each kept position must be copied.
                shelves.add(cursor.immutable());
            }
        }
        // Nearest first; ties broken by Y, then X, then Z so the order is deterministic.
        shelves.sort(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(focus))
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ));

        BlockState shelf = TechniqueBookshelfBlock.BLOCK.get().defaultBlockState();
        // Extra shelves stay plain and extra books go unplaced; the nearest shelf gets the first
        // book in path/realm/id order.
        int count = Math.min(books.size(), shelves.size());
        for (int i = 0; i < count; i++) {
            BlockPos at = shelves.get(i);
            // UPDATE_CLIENTS only; neighbours get no block update, which suits placing during
            // generation.
            level.setBlock(at, shelf, Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(at) instanceof TechniqueBookshelfBlock.ShelfEntity entity) {
                entity.setBook(books.get(i));
            }
        }
    }

    /** Block-entity tag for a technique bookshelf holding {@code book}. */
    public static CompoundTag tag(Identifier book) {
        // The id is written so the tag can be loaded as a block entity on its own, with the book
        // stored through the identifier codec.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "murimcraft:technique_bookshelf");
        tag.store("book", Identifier.CODEC, book);
        return tag;
    }
}
