package com.syrobex.murimcraft.aftermath;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Blocks a move destroyed that regrow later (per-level tick queue, persisted with the world). A block recorded again
 * while still pending keeps the FIRST recorded original state and takes the latest record's due time — otherwise
 * restore would re-place an intermediate state.
 */
public final class AftermathRestore extends SavedData {

    /**
     * One tracked block: the state to bring back, the state the move left, and the game tick it is
     * due.
     */
    public record Entry(BlockPos pos, BlockState original, BlockState placed, long restoreAt) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                BlockState.CODEC.fieldOf("original").forGetter(Entry::original),
                BlockState.CODEC.fieldOf("placed").forGetter(Entry::placed),
                Codec.LONG.fieldOf("restore_at").forGetter(Entry::restoreAt)
        ).apply(i, Entry::new));
    }

    /**
     * Saved as a flat list; loading replays each entry through add, so a duplicate position in the
     * list keeps only the last one read.
     */
    public static final Codec<AftermathRestore> CODEC = Entry.CODEC.listOf()
            .fieldOf("entries").codec().xmap(AftermathRestore::new, AftermathRestore::entries);

    public static final SavedDataType<AftermathRestore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "aftermath_restore"),
            AftermathRestore::new, CODEC);

    /**
     * At most this many due entries are handled per tick; the rest wait for the next tick.
     */
    public static final int PER_TICK = 256;
    /**
     * Delay in ticks before an entry whose chunk was unloaded is tried again.
     */
    public static final int RETRY_TICKS = 200;
    /** Hard cap on tracked blocks; record() refuses new positions past this. */
    public static final int CAP = 20_000;

    // byPos and queue always hold the same entries: the map coalesces re-records (first original, latest
    // due time), and the queue iterates in restore-time order for the per-tick poll, so tick() never scans the
    // full set just to find what's due.
    private final Map<BlockPos, Entry> byPos = new HashMap<>();
    /**
     * Ordered by due tick, then by packed position, so two entries due on the same tick at
     * different positions never compare equal and both stay in the set.
     */
    private final TreeSet<Entry> queue = new TreeSet<>(Comparator.comparingLong(Entry::restoreAt)
            .thenComparingLong(e -> e.pos().asLong()));

    public AftermathRestore() {}

    public AftermathRestore(List<Entry> entries) {
        entries.forEach(this::add);
    }

    public static AftermathRestore get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public List<Entry> entries() {
        // A snapshot in restore order; changes to the returned list never reach the queue.
        return List.copyOf(queue);
    }

    public boolean full() {
        return byPos.size() >= CAP;
    }

    /**
     * Tracks one destroyed block; @return false when full and the position isn't already tracked.
     */
    public boolean record(BlockPos pos, BlockState original, BlockState placed, long restoreAt) {
        // pos.immutable() keeps a mutable position passed by the caller from changing a map key
        // later.
        var old = byPos.remove(pos.immutable());
        if (old != null) {
            queue.remove(old); // re-record: keep the oldest original
        } else if (full()) {
            return false;
        }
        // Example: stone broken to air, then air to fire; the entry keeps stone as original and
        // fire as placed.
        add(new Entry(pos.immutable(), old != null ? old.original() : original, placed, restoreAt));
        setDirty();
        return true;
    }

    /** Drops any scheduled restore at this position. */
    public void forget(BlockPos pos) {
        var old = byPos.remove(pos);
        if (old != null) {
            queue.remove(old);
            setDirty();
        }
    }

    /**
     * Keeps byPos and queue in step; any older entry for the position leaves the queue first,
     * since the queue can't find it by position alone.
     */
    private void add(Entry e) {
        var old = byPos.put(e.pos(), e);
        if (old != null) queue.remove(old);
        queue.add(e);
    }

    /**
     * Makes pending restores within the radius due now. Each is re-added as a new entry rather than changed in place,
     * since the queue is ordered by restoreAt.
     *
     * @return how many blocks were brought forward to now.
     */
    public int restoreNow(long now, Vec3 center, double radius) {
        // Only entries not yet due are pulled in; one already due is left as is and not counted.
        // The list is collected first because add changes the queue.
        List<Entry> due = queue.stream()
                .filter(e -> e.restoreAt() > now && Vec3.atCenterOf(e.pos()).distanceToSqr(center) <= radius * radius)
                .toList();
        for (Entry e : due) {
            // Moved to now, so the next tick() picks it up, within its PER_TICK limit.
            add(new Entry(e.pos(), e.original(), e.placed(), now));
        }
        if (!due.isEmpty()) setDirty();
        return due.size();
    }

    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Re-queued entries are collected and added after the loop, so the queue isn't changed while it's polled.
        List<Entry> retry = new ArrayList<>();
        var done = 0;
        // Skipped chunks count toward PER_TICK too, so many unloaded entries can use up a tick's
        // budget.
        while (done < PER_TICK && !queue.isEmpty() && queue.first().restoreAt() <= now) {
            var entry = queue.pollFirst();
            byPos.remove(entry.pos());
            done++;
            // Never regrow into an unloaded chunk — re-queue it (keeping its original) for later.
            if (!level.isLoaded(entry.pos())) {
                retry.add(new Entry(entry.pos(), entry.original(), entry.placed(), now + RETRY_TICKS));
                continue;
            }
            // Restore only while the placed state still stands — anything else replaced it since.
            if (level.getBlockState(entry.pos()) == entry.placed()) {
                // UPDATE_CLIENTS only: neighbours aren't notified, so the regrown block causes no
                // neighbour updates.
                level.setBlock(entry.pos(), entry.original(), Block.UPDATE_CLIENTS);
            }
        }
        retry.forEach(this::add);
        if (done > 0) setDirty();
    }
}
