package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * World-wide ledger of artifacts: one {@link Row} per issued copy, keyed by its serial.
 * Stored on the overworld's data storage.
 */
public final class ArtifactLedger extends SavedData {
    /**
     * Cap on Row.history; once a new name would push it past this, the oldest names are dropped
     * first.
     */
    public static final int HISTORY = 8;

    /** Where an artifact row is, right now. */
    public enum State {
        UNCLAIMED,
        IN_CONTAINER,
        HELD_PLAYER,
        HELD_NPC,
        DROPPED,
        LOST;

        public static final Codec<State> CODEC = DataCodecs.enumCodec(State.class);
    }

    /**
     * One issued artifact copy.
     *
     * @param id        the weapon's base-item id
     * @param copy      this copy's ordinal for that weapon (#N)
     * @param serial    the ledger serial
     * @param state     current state
     * @param dim       dimension key the item was last seen in
     * @param pos       packed block pos it was last seen at
     * @param holder    current holder's uuid, if any
     * @param holderName display name of the holder ("" when there is no holder)
     * @param since     game time the current state began
     * @param history   holder names in order, consecutive repeats collapsed, at most {@link #HISTORY}
     */
    public record Row(Identifier id, int copy, long serial, State state, String dim, long pos,
                      Optional<UUID> holder, String holderName, long since, String maker, long madeAt,
                      List<String> history, int strikes, int kills, String homeDim, long homePos) {

        public static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("id").forGetter(Row::id),
                Codec.intRange(1, 1000).fieldOf("copy").forGetter(Row::copy),
                Codec.LONG.fieldOf("serial").forGetter(Row::serial),
                State.CODEC.fieldOf("state").forGetter(Row::state),
                Codec.STRING.optionalFieldOf("dim", "minecraft:overworld").forGetter(Row::dim),
                Codec.LONG.optionalFieldOf("pos", 0L).forGetter(Row::pos),
                UUIDUtil.CODEC.optionalFieldOf("holder").forGetter(Row::holder),
                Codec.STRING.optionalFieldOf("holder_name", "").forGetter(Row::holderName),
                Codec.LONG.optionalFieldOf("since", 0L).forGetter(Row::since),
                Codec.STRING.optionalFieldOf("maker", "").forGetter(Row::maker),
                Codec.LONG.optionalFieldOf("made_at", 0L).forGetter(Row::madeAt),
                Codec.STRING.listOf().optionalFieldOf("history", List.of()).forGetter(Row::history),
                Codec.INT.optionalFieldOf("strikes", 0).forGetter(Row::strikes),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(Row::kills),
                Codec.STRING.optionalFieldOf("home_dim", "").forGetter(Row::homeDim),
                Codec.LONG.optionalFieldOf("home_pos", 0L).forGetter(Row::homePos)
        ).apply(i, Row::new));

        public BlockPos blockPos() {
            return BlockPos.of(pos);
        }

        /**
         * Appends holderName to history only when a holder is given, the name is non-empty and
         * differs from the last entry, so A, A, B records as [A, B]. With a null holder the stored
         * holderName is forced to "", and since is reset to now.
         */
        Row moved(State state, String dim, long pos, @Nullable UUID holder, String holderName, long now) {
            List<String> next = history;
            if (holder != null && !holderName.isEmpty() && (next.isEmpty() || !next.getLast().equals(holderName))) {
                List<String> h = new ArrayList<>(next);
                h.add(holderName);
                // Trims from the front, so a ninth distinct holder evicts the first one recorded.
                while (h.size() > HISTORY) {
                    h.removeFirst();
                }
                // Stores an unmodifiable list, so a row's history can't be changed through the
                // record.
                next = List.copyOf(h);
            }
            return new Row(id, copy, serial, state, dim, pos, Optional.ofNullable(holder),
                    holder == null ? "" : holderName, now, maker, madeAt, next, strikes, kills, homeDim, homePos);
        }

        /** Copy of this row with only the strike and kill counts replaced. */
        public Row withCounts(int strikes, int kills) {
            return new Row(id, copy, serial, state, dim, pos, holder, holderName, since, maker,
                    madeAt, history, strikes, kills, homeDim, homePos);
        }

        /** Copy of this row with only the home dimension and position replaced. */
        public Row withHome(String dim, BlockPos pos) {
            // The parameters shadow the last-seen dim and pos, so this.dim and this.pos keep the
            // current location while the new ones become the home.
            return new Row(id, copy, serial, state, this.dim, this.pos, holder, holderName, since,
                    maker, madeAt, history, strikes, kills, dim, pos.asLong());
        }

        public BlockPos blockPosHome() { return BlockPos.of(homePos); }
        /**
         * An empty homeDim means no home has been set; homePos is then 0 and carries no meaning.
         */
        public boolean hasHome() { return !homeDim.isEmpty(); }

        public boolean heldBy(UUID player) {
            // Checks the state too, because holder is only cleared when a move passes a null
            // holder.
            return state == State.HELD_PLAYER && holder.filter(player::equals).isPresent();
        }
    }

    private record Saved(List<Row> rows, long next) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Row.CODEC.listOf().optionalFieldOf("rows", List.of()).forGetter(Saved::rows),
                Codec.LONG.optionalFieldOf("next_serial", 1L).forGetter(Saved::next)
        ).apply(i, Saved::new));
    }

    /**
     * Saving takes a snapshot of the rows, so later ledger edits don't change what was handed to
     * the codec.
     */
    public static final Codec<ArtifactLedger> CODEC = Saved.CODEC.xmap(
            s -> new ArtifactLedger(s.rows(), s.next()),
            l -> new Saved(List.copyOf(l.rows), l.nextSerial));

    public static final SavedDataType<ArtifactLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "artifact_ledger"),
            ArtifactLedger::new, CODEC);

    private final List<Row> rows = new ArrayList<>();
    /**
     * Maps a serial to its position in rows; it must be rebuilt whenever rows shift, as in remove
     * and replaceWith.
     */
    private final Map<Long, Integer> index = new HashMap<>();
    private long nextSerial = 1;

    public ArtifactLedger() {}

    /**
     * Reindexing after a load lifts nextSerial above every stored serial, so a stale or missing
     * next_serial can't reissue a serial already in use.
     */
    private ArtifactLedger(List<Row> rows, long next) {
        this.rows.addAll(rows);
        this.nextSerial = next;
        reindex();
    }

    public static ArtifactLedger get(MinecraftServer server) {
        // Every dimension shares the one ledger kept in overworld storage.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private void reindex() {
        index.clear();
        // If two rows share a serial, the later row wins in the index and the earlier one can't be
        // looked up by serial.
        for (int i = 0; i < rows.size(); i++) index.put(rows.get(i).serial(), i);
        // Only ever raises the counter. For example, rows with serials 3 and 7 and next set to 2
        // give nextSerial 8.
        for (Row r : rows) nextSerial = Math.max(nextSerial, r.serial() + 1);
    }

    /** Replace this ledger wholesale (rows + counter). */
    public void replaceWith(ArtifactLedger other) {
        rows.clear();
        rows.addAll(other.rows);
        nextSerial = other.nextSerial;
        reindex();
        setDirty();
    }

    /**
     * Returns a snapshot, so callers can't change the ledger through it.
     */
    public List<Row> rows() { return List.copyOf(rows); }

    public @Nullable Row row(long serial) {
        Integer i = index.get(serial);
        return i == null ? null : rows.get(i);
    }

    /** Number of rows for this weapon (the next copy gets #N+1). */
    public int copies(Identifier id) {
        int n = 0;
        for (Row r : rows) if (r.id().equals(id)) n++;
        return n;
    }

    /** Total number of rows. */
    public int divines() { return rows.size(); }

    /** Adds a new row under the next serial. */
    public Row issue(Identifier id, String maker, long now, State state, String dim, BlockPos pos) {
        // The copy number is the count of rows for this id plus 1. After a remove, a later issue
        // can repeat a copy number still held by another row.
        Row r = new Row(id, copies(id) + 1, nextSerial++, state, dim, pos.asLong(),
                Optional.empty(), "", now, maker, now, List.of(), 0, 0, "", 0L);
        rows.add(r);
        index.put(r.serial(), rows.size() - 1);
        setDirty();
        return r;
    }

    public void put(Row row) {
        Integer i = index.get(row.serial());
        // Rows with an unknown serial are ignored rather than added; only issue creates rows.
        if (i == null) return;
        rows.set(i, row);
        setDirty();
    }

    public @Nullable Row move(long serial, State state, String dim, BlockPos pos,
                              @Nullable UUID holder, String holderName, long now) {
        Row r = row(serial);
        if (r == null) return null;
        r = r.moved(state, dim, pos.asLong(), holder, holderName, now);
        put(r);
        return r;
    }

    public boolean remove(long serial) {
        Integer i = index.get(serial);
        if (i == null) return false;
        // The cast selects remove by index; passing the Integer itself would remove by value.
        rows.remove((int) i);
        // Every later row shifts down by one, so the whole index is rebuilt.
        reindex();
        setDirty();
        return true;
    }
}
