package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.realm.vassal.Vassal;
import com.syrobex.murimcraft.realm.vassal.VassalBook;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarLog;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.WarTicker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Saved record of rulers' absences: each ruler's last visit snapshot, the rumours heard
 * since, accrued tribute per faction, and a rumour sequence counter.
 */
public final class RealmAbsence extends SavedData {

    /** Rolling rumour ring; older entries drop off beyond this many. */
    public static final int HEARD = 256;

    /** Wall time since the ruler's last table visit after which a visit counts as a fresh
     *  opening and gets a summary. */
    public static final long OPENED_GAP_MS = 15_000L;

    /** Minimum wall time between visit snapshots while the ruler stays at the table. */
    static final long REFRESH_MS = 5_000L;

    /**
     * Absent fields decode to zero or empty, so an older or partial save still loads. The getters
     * copy the live maps and list, so encoding never holds the mutable collections.
     */
    public static final Codec<RealmAbsence> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.optionalFieldOf("seq", 0L).forGetter(a -> a.seq),
            Codec.unboundedMap(Codec.STRING, AbsenceSummary.Snapshot.CODEC)
                    .optionalFieldOf("visits", Map.of()).forGetter(a -> Map.copyOf(a.visits)),
            AbsenceSummary.Heard.CODEC.listOf().optionalFieldOf("heard", List.of())
                    .forGetter(a -> List.copyOf(a.heard)),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("tribute", Map.of()).forGetter(a -> Map.copyOf(a.tribute))
    ).apply(i, (seq, visits, heard, tribute) ->
            new RealmAbsence(seq, visits, heard, tribute)));

    /**
     * Stored once per server on the overworld's data storage; the no-argument constructor builds
     * the empty record when nothing is saved yet.
     */
    public static final SavedDataType<RealmAbsence> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "realm_absence"),
            RealmAbsence::new, CODEC);

    private long seq;
    private final Map<String, AbsenceSummary.Snapshot> visits = new LinkedHashMap<>();
    private final List<AbsenceSummary.Heard> heard = new ArrayList<>();
    private final Map<String, Long> tribute = new LinkedHashMap<>();

    /** When each ruler last came to their table; runtime only. */
    private static final Map<UUID, Long> ANSWERED = new ConcurrentHashMap<>();
    /** The wall time of each ruler's last visit snapshot; runtime only. */
    private static final Map<UUID, Long> SNAPPED = new ConcurrentHashMap<>();

    public RealmAbsence() {}

    private RealmAbsence(long seq, Map<String, AbsenceSummary.Snapshot> visits,
                         List<AbsenceSummary.Heard> heard, Map<String, Long> tribute) {
        this.seq = seq;
        this.visits.putAll(visits);
        this.heard.addAll(heard);
        this.tribute.putAll(tribute);
    }

    public static RealmAbsence get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Register the server lifecycle and logout listeners and wire the ledger's rumour hook. */
    public static void install() {
        // The ledger's rumour hook is bound to this server only once it has started, so hear
        // always writes into the running server's record.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            MinecraftServer server = e.getServer();
            RealmLedger.heard = (ledger, line) -> get(server).hear(ledger, line);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // On stop the hook goes back to a no-op, so the ledger never writes into a stopped
            // server's record, and the runtime clocks are dropped.
            RealmLedger.heard = (ledger, line) -> { };
            ANSWERED.clear();
            SNAPPED.clear();
        });
        // Forgetting both clocks on logout makes the next table visit after a login always count
        // as a fresh opening.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            ANSWERED.remove(e.getEntity().getUUID());
            SNAPPED.remove(e.getEntity().getUUID());
        });
    }

    /**
     * Files a line only when it names a faction or a named holding. Each faction is booked once,
     * in first-seen order. The place is the first matched holding, and stays 0,0 when none matched
     * or that holding sits at 0,0.
     */
    void hear(RealmLedger ledger, String line) {
        Set<String> booked = new LinkedHashSet<>();
        for (RealmFaction f : RealmFactions.ALL) {
            if (line.contains(Realm.factionName(f.id()))) booked.add(f.id());
        }
        int x = 0, z = 0;
        for (Holding h : ledger.holdings()) {
            // An empty name would match every line, so unnamed holdings are skipped.
            if (!h.name.isEmpty() && line.contains(h.name)) {
                booked.add(h.faction());
                if (x == 0 && z == 0) { x = h.x; z = h.z; }
            }
        }
        if (booked.isEmpty()) return; // not the realm's business
        // The sequence is bumped before use, so the first rumour gets 1. Snapshots store the
        // current seq, which tells later rumours apart from ones already seen. A negative ledger
        // day is stored as 0.
        heard.add(new AbsenceSummary.Heard(++seq, Math.max(0L, ledger.lastDay()),
                List.copyOf(booked), line, x, z));
        while (heard.size() > HEARD) heard.removeFirst();
        setDirty();
    }

    /** Add each faction's positive tribute, in milli-taels, to its running total. */
    public void tribute(Map<String, Long> paid) {
        // Zero or negative payments are ignored. The record is still marked dirty whenever the map
        // is non-empty, even if nothing was added.
        paid.forEach((faction, milli) -> {
            if (milli > 0) tribute.merge(faction, milli, Long::sum);
        });
        if (!paid.isEmpty()) setDirty();
    }

    /** Answer a ruler at the realm table: on a fresh opening send the absence summary, and
     *  file a visit snapshot, at most every {@link #REFRESH_MS} while the table stays open. */
    public static void atTable(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Optional<String> realm = RealmGovernance.realmOf(player);
        if (realm.isEmpty()) return;
        long now = Util.getMillis();
        UUID id = player.getUUID();
        // Every call refreshes the answered time, so a table kept open keeps pushing the gap back
        // and never counts as a new opening.
        Long last = ANSWERED.put(id, now);
        boolean opened = last == null || now - last > OPENED_GAP_MS;
        Long snapped = SNAPPED.get(id);
        // While the table stays open, a snapshot is filed at most every REFRESH_MS. A fresh
        // opening always goes on.
        if (!opened && snapped != null && now - snapped < REFRESH_MS) return;
        RealmAbsence book = RealmAbsence.get(server);
        // The summary must be built before this visit overwrites the previous snapshot it compares
        // against.
        if (opened) book.summary(server, id, realm.get())
                .ifPresent(s -> Broadcast.send(player, RealmAbsenceSync.of(s)));
        book.visit(id, snapshot(server, realm.get()));
        SNAPPED.put(id, now);
    }

    public void visit(UUID player, AbsenceSummary.Snapshot snapshot) {
        visits.put(player.toString(), snapshot);
        setDirty();
    }

    /** The last visit snapshot recorded for this player, if any. */
    public Optional<AbsenceSummary.Snapshot> visit(UUID player) {
        return Optional.ofNullable(visits.get(player.toString()));
    }

    /** Fold this ruler's absence into a summary for their current realm. Empty when there
     *  is nothing to tell: no prior visit recorded, the realm changed, or no server-day has
     *  passed. */
    public Optional<AbsenceSummary.Summary> summary(MinecraftServer server, UUID rulerId, String faction) {
        AbsenceSummary.Snapshot before = visits.get(rulerId.toString());
        // A ruler who moved to another realm gets no summary, because the old snapshot belongs to
        // a different faction.
        if (before == null || !before.faction().equals(faction)) return Optional.empty();
        AbsenceSummary.Snapshot now = snapshot(server, faction);
        // Within the same day there is nothing to tell, even if wall time has passed.
        if (now.day() <= before.day()) return Optional.empty();
        AbsenceSummary.Summary s = AbsenceSummary.build(before, now,
                wars(server, faction),
                battles(server, faction, before.minute()),
                List.copyOf(heard));
        return Optional.of(s);
    }

    public static AbsenceSummary.Snapshot snapshot(MinecraftServer server, String faction) {
        RealmLedger ledger = RealmLedger.get(server);
        RealmAbsence book = get(server);
        Treasury t = ledger.treasury(faction).orElse(null);
        List<AbsenceSummary.Place> holdings = new ArrayList<>();
        int loyalty = 0;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            holdings.add(new AbsenceSummary.Place(h.id.key(), h.name, h.x, h.z));
            loyalty += h.loyalty;
        }
        int men = 0;
        for (RealmArmy a : ledger.armies()) if (a.faction.equals(faction)) men += a.size();
        List<AbsenceSummary.Place> rebels = new ArrayList<>();
        for (Vassal v : VassalBook.get(server).of(faction)) {
            if (v.rebel()) rebels.add(new AbsenceSummary.Place(v.key, v.name, v.x, v.z));
        }
        List<String> wars = new ArrayList<>();
        for (WarState.War w : WarLedger.get(server).state().wars()) {
            if (w.end() == WarEnd.ACTIVE
                    && (RealmBar.mine(w.attacker(), faction) || RealmBar.mine(w.defender(), faction))) {
                wars.add(w.id());
            }
        }
        // Loyalty is the rounded mean over the faction's holdings, for example 50, 51 and 52 gives
        // 51, and it is 0 with no holdings. A faction without a treasury reads as zero taels and
        // food.
        return new AbsenceSummary.Snapshot(Math.max(0L, ledger.lastDay()), book.seq,
                WarTicker.minuteIndex(server), faction,
                t == null ? 0 : t.taelsMilli(), t == null ? 0 : t.foodMilli(),
                men, holdings.isEmpty() ? 0 : Math.round((float) loyalty / holdings.size()),
                holdings, wars, rebels, book.tribute.getOrDefault(faction, 0L));
    }

    /** Every war this faction is in, active or ended, named by the foe. */
    static List<AbsenceSummary.WarNote> wars(MinecraftServer server, String faction) {
        List<AbsenceSummary.WarNote> out = new ArrayList<>();
        for (WarState.War w : WarLedger.get(server).state().wars()) {
            boolean attacker = RealmBar.mine(w.attacker(), faction);
            boolean defender = RealmBar.mine(w.defender(), faction);
            if (!attacker && !defender) continue;
            // The foe is always the other side from the one this faction holds; if it holds both,
            // it counts as attacker.
            String foe = Realm.factionName((attacker ? w.defender() : w.attacker()).toString());
            out.add(new AbsenceSummary.WarNote(w.id(), foe, attacker,
                    w.end() == WarEnd.ACTIVE ? "" : endWords(w.end())));
        }
        return out;
    }

    static String endWords(WarEnd end) {
        return switch (end) {
            case WHITE_PEACE -> "white peace";
            case ENFORCED -> "peace on terms";
            case FORCED_SURRENDER -> "surrender";
            case EXHAUSTED -> "both sides exhausted";
            default -> end.name().toLowerCase(Locale.ROOT);
        };
    }

    /** Skirmishes since {@code sinceMinute} with this realm on exactly one side. */
    static AbsenceSummary.Battles battles(MinecraftServer server, String faction, long sinceMinute) {
        // lost counts this realm's losses and enemy counts the foe's. Field a belongs to the actor
        // and field b to the enemy.
        int fought = 0, lost = 0, enemy = 0;
        for (WarLog.Entry e : WarLedger.get(server).log().entries()) {
            // Only skirmishes strictly after the snapshot minute count, so a skirmish logged in
            // that same minute is left out.
            if (e.minute() <= sinceMinute || e.kind() != WarLog.Kind.SKIRMISH) continue;
            boolean mine = side(e.actor(), faction), theirs = side(e.enemy(), faction);
            if (mine == theirs) continue; // both sides ours, or neither
            fought++;
            lost += mine ? e.a() : e.b();
            enemy += mine ? e.b() : e.a();
        }
        return new AbsenceSummary.Battles(fought, lost, enemy);
    }

    private static boolean side(String sect, String faction) {
        // An empty or unparsable sect never counts as this faction's side.
        Identifier id = sect.isEmpty() ? null : Identifier.tryParse(sect);
        return id != null && RealmBar.mine(id, faction);
    }

    /** Operator revert: forget every absence and both runtime clocks. */
    public void clear() {
        seq = 0L;
        visits.clear();
        heard.clear();
        tribute.clear();
        // The runtime clocks are cleared too, so every ruler's next visit counts as a fresh
        // opening.
        ANSWERED.clear();
        SNAPPED.clear();
        setDirty();
    }
}
