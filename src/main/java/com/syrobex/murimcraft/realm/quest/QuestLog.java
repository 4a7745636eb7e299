package com.syrobex.murimcraft.realm.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Quests a player currently carries: the {@link Quest}s in progress, per-giver cooldowns, leads,
 * visited places, flags, the tracked quest and recent completion history.
 *
 * <p>{@code cooldowns} maps a giver + key to the game time until which that giver rests it.
 *
 * <p>{@code leads} are offers a player has been told about but not yet taken; at most
 * {@link #MAX_LEADS} are kept.
 *
 * <p>{@code flags} remember, keyed by name, the in-game day a thing last happened; at most
 * {@link #MAX_FLAGS} are kept, the oldest dropped first.
 *
 * <p>{@code history} keeps the last {@link #MAX_HISTORY} finished runs. {@code tracked} is the quest
 * drawn on screen; 0 means nothing is drawn. It always points at a quest in {@code active} — a
 * tracked id with no matching active quest falls back to 0.
 */
public record QuestLog(
        List<Quest> active, Map<String, Long> cooldowns, int nextId,
        List<Lead> leads, List<String> visited, long heard, Map<String, Long> flags,
        int tracked, List<QuestHistory> history
) {

    public static final int MAX_LEADS = 8;

    public static final int MAX_VISITED = 48;

    public static final int MAX_FLAGS = 32;

    public static final int MAX_HISTORY = 32;

    public QuestLog {
        active = List.copyOf(active);
        cooldowns = Map.copyOf(cooldowns);
        // Ids start at 1 because 0 means "nothing tracked" and, in an action, "no quest"; a stored
        // 0 or a negative next_id is raised to 1.
        nextId = Math.max(1, nextId);
        // Caps keep the newest entries: a list of 10 leads keeps elements 2 through 9, so the last
        // eight added survive.
        leads = List.copyOf(leads.size() > MAX_LEADS ? leads.subList(leads.size() - MAX_LEADS, leads.size()) : leads);
        visited = List.copyOf(visited.size() > MAX_VISITED ? visited.subList(visited.size() - MAX_VISITED, visited.size()) : visited);
        flags = Map.copyOf(flags);
        history = List.copyOf(history.size() > MAX_HISTORY ? history.subList(history.size() - MAX_HISTORY, history.size()) : history);
        int t = tracked;
        // Tracking is checked against the freshly copied active list, so a log built with a stale
        // tracked id loads with 0 and no marker.
        if (t != 0 && active.stream().noneMatch(q -> q.id() == t)) tracked = 0;
    }

    /** Without a pinned quest or completion history. */
    public QuestLog(List<Quest> active, Map<String, Long> cooldowns, int nextId,
                    List<Lead> leads, List<String> visited, long heard, Map<String, Long> flags) {
        this(active, cooldowns, nextId, leads, visited, heard, flags, 0, List.of());
    }

    /** The bare position — no leads, places, flags, pinned quest or history. */
    public QuestLog(List<Quest> active, Map<String, Long> cooldowns, int nextId) {
        // This start value for heard is the same one EMPTY and the codec default use; keep all
        // three equal so a fresh log compares equal to EMPTY.
        this(active, cooldowns, nextId, List.of(), List.of(), -4611686018427387904L, Map.of());
    }

    /**
     * Every field is optional with the same default the constructors use, so missing fields load
     * as an empty log rather than failing.
     */
    public static final MapCodec<QuestLog> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Quest.CODEC.listOf().optionalFieldOf("active", List.of()).forGetter(QuestLog::active),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("cooldowns", Map.of()).forGetter(QuestLog::cooldowns),
            Codec.INT.optionalFieldOf("next_id", 1).forGetter(QuestLog::nextId),
            Lead.CODEC.listOf().optionalFieldOf("leads", List.of()).forGetter(QuestLog::leads),
            Codec.STRING.listOf().optionalFieldOf("visited", List.of()).forGetter(QuestLog::visited),
            Codec.LONG.optionalFieldOf("heard", -4611686018427387904L).forGetter(QuestLog::heard),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("flags", Map.of()).forGetter(QuestLog::flags),
            Codec.INT.optionalFieldOf("tracked", 0).forGetter(QuestLog::tracked),
            QuestHistory.CODEC.listOf().optionalFieldOf("history", List.of()).forGetter(QuestLog::history)
    ).apply(i, QuestLog::new));
    public static final Codec<QuestLog> CODEC = MAP_CODEC.codec();

    private static final class Attachment {

        static final DeferredRegister<AttachmentType<?>> TYPES =
                DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
        static final DeferredHolder<AttachmentType<?>, AttachmentType<QuestLog>> TYPE = TYPES.register(
                "realm_quests",
                () -> OwnerOnlySync.owned(AttachmentType.builder(() -> QuestLog.EMPTY)
                        .serialize(QuestLog.MAP_CODEC)
                        .copyOnDeath(), ByteBufCodecs.fromCodec(QuestLog.CODEC)));
    }

    /**
     * EMPTY is declared after the attachment holder, but the holder's supplier reads it lazily
     * only when the type is built.
     */
    public static final QuestLog EMPTY = new QuestLog(List.of(), Map.of(), 1, List.of(), List.of(), -4611686018427387904L, Map.of(), 0, List.of());

    static void register(IEventBus modBus) {
        Attachment.TYPES.register(modBus);
    }

    public static QuestLog get(Player player) {
        return player.getData(Attachment.TYPE);
    }

    /** Persists {@code change}'s result, writing nothing when it returns an equal record. */
    static void update(Player player, UnaryOperator<QuestLog> change) {
        QuestLog before = get(player);
        QuestLog after = change.apply(before);
        // Skipping the write on an equal record avoids a needless save and sync; since records
        // compare by value, changes must produce a new record to be seen.
        if (!after.equals(before)) player.setData(Attachment.TYPE, after);
    }

    /** The active quest with {@code id}, if any. */
    public Optional<Quest> quest(int id) {
        for (Quest q : active) if (q.id() == id) return Optional.of(q);
        return Optional.empty();
    }

    /** The first active quest from {@code giver}, if any. */
    public Optional<Quest> fromGiver(String giver) {
        for (Quest q : active) if (q.giver().equals(giver)) return Optional.of(q);
        return Optional.empty();
    }

    /**
     * The key joins giver and template with "|", so "a|b" + "c" and "a" + "b|c" share a key.
     */
    static String cooldownKey(String giver, String template) {
        return giver + "|" + template;
    }

    /** Whether {@code giver} is resting {@code type} at game time {@code now}. */
    public boolean resting(String giver, QuestType type, long now) {
        return resting(giver, type.id(), now);
    }

    /** Whether {@code giver} is resting {@code id} at game time {@code now}. */
    public boolean resting(String giver, String id, long now) {
        Long until = cooldowns.get(cooldownKey(giver, id));
        // The window is half-open: at now == until the giver is no longer resting.
        return until != null && now < until;
    }

    /**
     * @return a log with {@code q} added — or replacing the same id. A newly added quest becomes the
     *     tracked one when nothing is tracked.
     */
    QuestLog with(Quest q) {
        List<Quest> next = new ArrayList<>();
        boolean replaced = false;
        for (Quest old : active) {
            if (old.id() == q.id()) {
                next.add(q);
                replaced = true;
            } else {
                next.add(old);
            }
        }
        if (!replaced) next.add(q);
        // A replaced quest keeps the current tracking, and a new one is only pinned when nothing
        // valid is tracked.
        int track = replaced || trackedQuest().isPresent() ? tracked : q.id();
        // Adding quest 7 to a log whose nextId is 3 raises nextId to 8, so later ids never reuse a
        // taken one.
        return new QuestLog(next, cooldowns, replaced ? nextId : Math.max(nextId, q.id() + 1),
                leads, visited, heard, flags, track, history);
    }

    /**
     * @return a log with quest {@code id} removed; cooldowns untouched. If it was tracked, tracking
     *     moves to the first remaining quest, or clears.
     */
    QuestLog without(int id) {
        List<Quest> next = new ArrayList<>(active);
        next.removeIf(q -> q.id() == id);
        // Tracking passes to the first quest left in list order, not the most recent one.
        int track = tracked == id ? (next.isEmpty() ? 0 : next.getFirst().id()) : tracked;
        return new QuestLog(next, cooldowns, nextId, leads, visited, heard, flags, track, history);
    }

    /** The quest the player has pinned — drawn on screen. */
    public Optional<Quest> trackedQuest() {
        return tracked == 0 ? Optional.empty() : quest(tracked);
    }

    /**
     * How many quests beyond the one being shown — what the HUD's "+N" counts. One is shown when a
     * quest is tracked, or when the player has none of their own but {@code joined} is non-zero.
     *
     * @param joined other members' active quests, counted once apiece
     */
    public int more(int joined) {
        // With no own quests but joined > 0, a joined quest is the one shown; e.g. 0 active, 3
        // joined gives +2.
        boolean shown = trackedQuest().isPresent()
                || (active.isEmpty() && joined > 0);
        return active.size() + joined - (shown ? 1 : 0);
    }

    /** @return a log pointing the on-screen marker at {@code id} — 0 clears it. */
    QuestLog tracking(int id) {
        // An id with no active quest is reset to 0 by the constructor, so tracking an unknown id
        // clears the marker.
        return new QuestLog(active, cooldowns, nextId, leads, visited, heard, flags, id, history);
    }

    /** @return a log that remembers {@code entry} as a finished run. */
    QuestLog recorded(QuestHistory entry) {
        List<QuestHistory> next = new ArrayList<>(history);
        next.add(entry);
        return new QuestLog(active, cooldowns, nextId, leads, visited, heard, flags, tracked, next);
    }

    /**
     * @return a log resting {@code giver} over {@code template} until game time {@code until}.
     *     Windows already lapsed at {@code now} are pruned, keeping the map from growing without bound.
     */
    QuestLog resting(String giver, String template, long until, long now) {
        Map<String, Long> next = new HashMap<>(cooldowns);
        // Pruning happens on every call before the put, and an until at or before now is not
        // stored at all.
        next.values().removeIf(t -> t <= now);
        if (until > now) next.put(cooldownKey(giver, template), until);
        return new QuestLog(active, next, nextId, leads, visited, heard, flags, tracked, history);
    }

    /** @return the unexpired leads {@code giver} holds for the player at {@code now}. */
    public List<Lead> leadsAt(String giver, long now) {
        return leads.stream().filter(l -> l.giver().equals(giver) && l.expires() > now).toList();
    }

    /**
     * @return a log holding {@code lead}, with expired leads and any lead the same as it cleared away.
     */
    QuestLog withLead(Lead lead, long now) {
        List<Lead> next = new ArrayList<>();
        for (Lead l : leads) {
            // Dropping any existing lead the same as the new one, then appending, keeps one copy,
            // now last and so kept longest by the cap.
            if (l.expires() > now && !l.same(lead)) next.add(l);
        }
        next.add(lead);
        return new QuestLog(active, cooldowns, nextId, next, visited, heard, flags, tracked, history);
    }

    /** @return a log without the leads for {@code template} from {@code giver}. */
    QuestLog withoutLead(Identifier template, String giver) {
        List<Lead> next = new ArrayList<>(leads);
        next.removeIf(l -> l.template().equals(template) && l.giver().equals(giver));
        return new QuestLog(active, cooldowns, nextId, next, visited, heard, flags, tracked, history);
    }

    /** @return a log that has been to {@code key}, filed as the most recent such. */
    QuestLog visiting(String key) {
        // Visiting the place already last is a no-op, keeping update from writing an equal record.
        if (!visited.isEmpty() && visited.getLast().equals(key)) return this;
        List<String> next = new ArrayList<>(visited);
        // Removing the key first moves a repeat visit to the end instead of duplicating it.
        next.remove(key);
        next.add(key);
        return new QuestLog(active, cooldowns, nextId, leads, next, heard, flags, tracked, history);
    }

    /** @return a log having listened for rumour just now. */
    QuestLog heardAt(long now) {
        return new QuestLog(active, cooldowns, nextId, leads, visited, now, flags, tracked, history);
    }

    /** When {@code flag} last happened, in game days, or empty if it is not set. */
    public Optional<Long> flag(String flag) {
        return Optional.ofNullable(flags.get(flag));
    }

    /**
     * @return a log with {@code flag} set to {@code day}; beyond {@link #MAX_FLAGS} the oldest flags
     *     are dropped, ties broken by name.
     */
    QuestLog flagged(String flag, long day) {
        Map<String, Long> next = new HashMap<>(flags);
        next.put(flag, day);
        // Eviction runs after the put, so the flag just set can itself be dropped when its day is
        // the oldest.
        while (next.size() > MAX_FLAGS) {
            String oldest = next.entrySet().stream()
                    .min(Map.Entry.<String, Long>comparingByValue().thenComparing(Map.Entry.comparingByKey()))
                    .map(Map.Entry::getKey).orElseThrow();
            next.remove(oldest);
        }
        return new QuestLog(active, cooldowns, nextId, leads, visited, heard, next, tracked, history);
    }

    /** @return a log without {@code flag}, or this log when it is not set. */
    QuestLog unflagged(String flag) {
        // Returning this when absent lets update see an equal record and skip the write.
        if (!flags.containsKey(flag)) return this;
        Map<String, Long> next = new HashMap<>(flags);
        next.remove(flag);
        return new QuestLog(active, cooldowns, nextId, leads, visited, heard, next, tracked, history);
    }
}
