package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/// The jianghu-tale rows a player is in, one row per tale. Stored as a player
/// attachment and synced to its owner.
public record TaleLog(List<Row> rows) {

    public static final TaleLog EMPTY = new TaleLog(List.of());

    /// Where a tale row stands.
    public enum Status implements StringRepresentable {
        ACTIVE, CHOICE, FAILED, DONE;

        public static final Codec<Status> CODEC = StringRepresentable.fromEnum(Status::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /// One tale. `stage` / `checkpoint` are path entry ids; `quest` is the
    /// live quest id (0 when none); `path` the entered ids in order;
    /// `ending` the reached ending (empty until one is reached); `notes` the
    /// facts recorded along the run, `why` being the failure cause.
    public record Row(Identifier tale, String stage, String checkpoint, Status status, int quest,
            String holding, Map<String, QuestPlace> places,
            List<String> path, String ending,
            Map<String, String> notes) {

        /**
         * quest, path, ending and notes are optional on read, defaulting to 0, empty list, empty
         * string and empty map; the other fields must be present.
         */
        public static final Codec<Row> CODEC = RecordCodecBuilder.create(a -> a.group(
                Identifier.CODEC.fieldOf("tale").forGetter(Row::tale),
                Codec.STRING.fieldOf("stage").forGetter(Row::stage),
                Codec.STRING.fieldOf("checkpoint").forGetter(Row::checkpoint),
                Status.CODEC.fieldOf("status").forGetter(Row::status),
                Codec.INT.optionalFieldOf("quest", 0).forGetter(Row::quest),
                Codec.STRING.fieldOf("holding").forGetter(Row::holding),
                Codec.unboundedMap(Codec.STRING, QuestPlace.CODEC).fieldOf("places")
                    .forGetter(Row::places),
                Codec.STRING.listOf().optionalFieldOf("path", List.of())
                    .forGetter(Row::path),
                Codec.STRING.optionalFieldOf("ending", "").forGetter(Row::ending),
                Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("notes", Map.of()).forGetter(Row::notes)
            ).apply(a, Row::new));

        /**
         * The copies make every Row immutable, so the with-style methods below must build a new
         * Row to change anything.
         */
        public Row {
            places = Map.copyOf(places);
            path = List.copyOf(path);
            notes = Map.copyOf(notes);
        }

        /**
         * newCheckpoint decides whether the entered step becomes the fall-back point; otherwise
         * the old checkpoint is kept.
         */
        Row entering(String entryId, boolean newCheckpoint, Status status, int quest) {
            var p = new ArrayList<>(path);
            // Don't record the same entry twice in a row.
            if (p.isEmpty() || !p.getLast().equals(entryId)) p.add(entryId);
            // Entering a step clears the previous failure cause.
            var n = new HashMap<>(notes);
            n.remove("why");
            return new Row(tale, entryId, newCheckpoint ? entryId : checkpoint,
                status, quest, holding, places, p, ending, n);
        }

        Row noted(String key, String value) {
            var n = new HashMap<>(notes);
            n.put(key, value);
            return new Row(tale, stage, checkpoint, status, quest, holding, places, path, ending, n);
        }

        /// Finishes the run: `ending` is set and the status becomes DONE.
        Row ended(String how) {
            // Ending clears the live quest id to 0 so forQuest no longer matches this row.
            return new Row(tale, stage, checkpoint, Status.DONE, 0, holding,
                places, path, how, notes);
        }

        /// FAILED in place, with the cause noted.
        Row blocked(String cause) {
            // Notes are passed empty here and rebuilt from the old map in withNotes, so the result
            // keeps every old note plus why set to the cause.
            return new Row(tale, stage, checkpoint, Status.FAILED, 0, holding,
                places, path, ending, Map.of()).withNotes(notes, cause);
        }

        private Row withNotes(Map<String, String> old, String cause) {
            var n = new HashMap<>(old);
            n.put("why", cause);
            return new Row(tale, stage, checkpoint, status, quest, holding, places, path, ending, n);
        }

        /// Falls back to the last checkpoint: the path is cut after it, notes
        /// not keyed by an earlier entry are dropped, and the row is FAILED
        /// with `why` as the cause.
        public Row fellBack(String why) {
            var p = new ArrayList<>(path);
            // If the checkpoint is not in the path the path is left whole, and from is -1.
            int from = p.lastIndexOf(checkpoint);
            if (from >= 0) p = new ArrayList<>(p.subList(0, from + 1));
            var n = new HashMap<>(notes);
            // Notes survive only when keyed by an entry strictly before the checkpoint; for path
            // [a, b, c] with checkpoint b, only notes keyed a are kept. With from at 0 or -1 every
            // note but why is dropped.
            n.keySet().removeIf(k -> !k.equals("why")
                && !path.subList(0, Math.max(0, from)).contains(k));
            n.put("why", why);
            // Stage returns to the checkpoint and the quest id is cleared.
            return new Row(tale, checkpoint, checkpoint, Status.FAILED, 0, holding, places, p, ending, n);
        }
    }

    /**
     * A missing rows field reads as an empty log.
     */
    public static final MapCodec<TaleLog> MAP_CODEC = Row.CODEC.listOf()
        .optionalFieldOf("rows", List.of()).xmap(TaleLog::new, TaleLog::rows);
    public static final Codec<TaleLog> CODEC = MAP_CODEC.codec();

    public TaleLog {
        rows = List.copyOf(rows);
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES
        = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /// The log is kept across death (`copyOnDeath`) and synced to its owner.
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<TaleLog>> TYPE =
        TYPES.register("jianghu_tales", () -> OwnerOnlySync.owned(
            AttachmentType.builder(() -> EMPTY)
                .serialize(MAP_CODEC).copyOnDeath(), ByteBufCodecs.fromCodec(CODEC)));

    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    public static TaleLog get(Player player) {
        return player.getData(TYPE);
    }

    static void update(Player player, UnaryOperator<TaleLog> change) {
        TaleLog before = get(player);
        TaleLog after = change.apply(before);
        // Writing only on change avoids a needless set and sync when the update leaves the log
        // equal.
        if (!after.equals(before)) player.setData(TYPE, after);
    }

    public Optional<Row> row(Identifier tale) {
        for (Row row : rows) if (row.tale().equals(tale)) return Optional.of(row);
        return Optional.empty();
    }

    /// The active row waiting on the given quest id.
    public Optional<Row> forQuest(int questId) {
        // Zero and negative ids never match, since 0 means a row has no live quest.
        if (questId <= 0) return Optional.empty();
        for (Row row : rows)
            if (row.quest() == questId && row.status() == Status.ACTIVE) return Optional.of(row);
        return Optional.empty();
    }

    /// Replaces the row of the same tale, or appends it.
    TaleLog with(Row row) {
        var next = new ArrayList<Row>();
        boolean replaced = false;
        for (Row existing : rows) {
            if (existing.tale().equals(row.tale())) {
                next.add(row);
                replaced = true;
            } else next.add(existing);
        }
        if (!replaced) next.add(row);
        return new TaleLog(next);
    }

}
