/*
 * Keeps per-level records of field plants in a map keyed by each block position packed into a
 * long. For saving, the map is flattened into a list of position–entry rows and rebuilt from that
 * list when loaded. get(ServerLevel) fetches the level's instance from its data storage and
 * creates an empty one when none exists. put always marks the data dirty, while remove does so
 * only when an entry was actually removed.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Per-level saved record of field plants by block position: the spirit flag,
 * the ripe tick and the dusted flag.
 */
public final class FieldLedger extends SavedData {
    /** One plant's record: whether it is spirit flora, when it ripens, and whether it was dusted. */
    public record Entry(boolean spirit, long ripeAt, boolean dusted) {
        /**
         * Fields missing from saved data fall back to defaults: not spirit, not dusted, and ripeAt
         * set to NOT_RIPE.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("spirit", false).forGetter(Entry::spirit),
                Codec.LONG.optionalFieldOf("ripe_at", NOT_RIPE).forGetter(Entry::ripeAt),
                Codec.BOOL.optionalFieldOf("dusted", false).forGetter(Entry::dusted))
                .apply(i, Entry::new));
    }

    /**
     * Each row pairs a packed position with its entry, which lets the whole map be encoded as a
     * plain list.
     */
    private record Row(long pos, Entry entry) {
        static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("pos").forGetter(Row::pos),
                Entry.CODEC.fieldOf("entry").forGetter(Row::entry)).apply(i, Row::new));
    }

    /**
     * ripeAt takes this value when saved data has no ripe tick.
     */
    public static final long NOT_RIPE = Long.MIN_VALUE;

    /**
     * Rows are put into the map in list order, so if a position appears twice, the later row wins.
     */
    public static final Codec<FieldLedger> CODEC = Row.CODEC.listOf().xmap(
            FieldLedger::new,
            l -> l.entries.long2ObjectEntrySet().stream()
                    .map(e -> new Row(e.getLongKey(), e.getValue())).toList());

    public static final SavedDataType<FieldLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "field_ledger"),
            FieldLedger::new, CODEC);

    private final Long2ObjectOpenHashMap<Entry> entries = new Long2ObjectOpenHashMap<>();

    public FieldLedger() {}

    private FieldLedger(List<Row> rows) {
        rows.forEach(r -> entries.put(r.pos, r.entry));
    }

    public static FieldLedger get(ServerLevel level) {
        // When the level has no ledger yet, a new empty one is created through the constructor
        // named in TYPE.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null when no plant has been recorded at this position.
     */
    public @Nullable Entry get(BlockPos pos) {
        return entries.get(pos.asLong());
    }

    public void put(BlockPos pos, Entry entry) {
        entries.put(pos.asLong(), entry);
        // Marking the data dirty is what gets the change written out with the level.
        setDirty();
    }

    /** Looks up the level's ledger and puts the entry there. */
    public static void put(ServerLevel level, BlockPos pos, Entry entry) {
        get(level).put(pos, entry);
    }

    public void remove(BlockPos pos) {
        // Removing a position that was never recorded leaves the dirty flag untouched.
        if (entries.remove(pos.asLong()) != null) setDirty();
    }

    public int size() {
        return entries.size();
    }
}
