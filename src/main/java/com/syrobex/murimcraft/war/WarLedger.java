/*
 * Keeps one war ledger per server in overworld saved data, pairing the current WarState with
 * companion records: atlas, campaign, event log, per-player kill and death tallies, last-known
 * names and subscribers. Callers fetch it with get, replace the state through update or wipe
 * everything through reset, and the mutators here call setDirty so the game writes the file. Two
 * unsaved flags, intelDirty and surfaceTouched, let other code poll for changes through consume
 * methods that read and clear them. Loading accepts the current layout and turns the older
 * bare-state layout into an empty ledger.
 */
package com.syrobex.murimcraft.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persists the {@link WarState} ledger in overworld SavedData — the same war
 * on any dimension. */
public final class WarLedger extends SavedData {

    /** The on-disk layout: the ledger's parts plus an anchor value. */
    private static final Codec<WarLedger> FILE = RecordCodecBuilder.create(i -> i.group(
            WarState.CODEC.fieldOf("state").forGetter(WarLedger::state),
            WarAtlas.Data.CODEC.optionalFieldOf("surface", WarAtlas.Data.EMPTY)
                    .forGetter((WarLedger l) -> l.atlas.snapshot()),
            WarCampaign.Data.CODEC.optionalFieldOf("campaign", WarCampaign.Data.EMPTY)
                    .forGetter((WarLedger l) -> l.campaign.snapshot()),
            WarLog.Entry.CODEC.listOf().optionalFieldOf("log", List.of())
                    .forGetter((WarLedger l) -> l.log.snapshot()),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("kills", Map.of())
                    .forGetter((WarLedger l) -> Map.copyOf(l.kills)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("deaths", Map.of())
                    .forGetter((WarLedger l) -> Map.copyOf(l.deaths)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("names", Map.of())
                    .forGetter((WarLedger l) -> Map.copyOf(l.names)),
            Codec.INT.optionalFieldOf("anchor", 0).forGetter((WarLedger l) -> WarLedger.ANCHOR_WORLD)
    ).apply(i, WarLedger::from));

    /** Anchor value written with every save; saves with any other anchor load empty. */
    public static final int ANCHOR_WORLD = 1;

    /**
     * Decoding tries FILE first; input that fails it but reads as a bare WarState is dropped for a
     * fresh empty ledger, so wars in that format do not carry over.
     */
    public static final Codec<WarLedger> CODEC = Codec.withAlternative(FILE, WarState.CODEC,
            legacy -> new WarLedger()); // older save format: start empty
    /**
     * computeIfAbsent uses WarLedger::new when no file exists and CODEC when one does, under the
     * id murimcraft:war.
     */
    public static final SavedDataType<WarLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "war"), WarLedger::new, CODEC);

    /**
     * Not final: update and reset swap in a whole new state rather than editing this one.
     */
    private WarState state;
    private final WarAtlas atlas = new WarAtlas();
    private final WarCampaign campaign = new WarCampaign();
    /** Subscribed players (UUIDs). Not saved. */
    private final java.util.Set<java.util.UUID> subscribers = new java.util.HashSet<>();

    public WarLedger() { this(WarState.EMPTY); }

    public WarLedger(WarState state) { this.state = state; }

    /** Loads the saved parts only when the anchor matches; otherwise starts empty. */
    private static WarLedger from(WarState state, WarAtlas.Data surface,
            WarCampaign.Data campaign, List<WarLog.Entry> log,
            Map<String, Integer> kills, Map<String, Integer> deaths,
            Map<String, String> names, int anchor) {
        // Any anchor other than ANCHOR_WORLD, including the default 0 when the field is absent,
        // throws away every decoded part; a file with anchor 0 loads with empty state, log and
        // tallies.
        if (anchor != ANCHOR_WORLD) return new WarLedger();
        var ledger = new WarLedger(state);
        ledger.atlas.load(surface);
        ledger.campaign.load(campaign);
        ledger.log.load(log);
        ledger.kills.putAll(kills);
        ledger.deaths.putAll(deaths);
        ledger.names.putAll(names);
        return ledger;
    }

    public static WarLedger get(MinecraftServer server) {
        // Always the overworld's storage, so calls made from any dimension share this one
        // instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public WarState state() { return state; }
    public WarAtlas atlas() { return atlas; }
    public WarCampaign campaign() { return campaign; }
    /**
     * Hands out the live set; changes made through it persist only until restart, since the set is
     * not in the codec.
     */
    public java.util.Set<java.util.UUID> subscribers() { return subscribers; }

    public void update(WarState next) {
        this.state = next;
        // Besides marking the file for saving, a new state also flags the intel view for
        // rebuilding.
        intelDirty = true;
        setDirty();
    }

    private final WarLog log = new WarLog();

    public WarLog log() { return log; }

    /** One entry: file it and mark the intel view stale. */
    public void record(WarLog.Entry entry) {
        log.add(entry);
        intelDirty = true;
        setDirty();
    }

    /** Lifetime kill and death tallies per player. */
    private final java.util.Map<String, Integer> kills = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> deaths = new java.util.HashMap<>();

    public int kills(String playerId) { return kills.getOrDefault(playerId, 0); }
    public int deaths(String playerId) { return deaths.getOrDefault(playerId, 0); }

    /**
     * Either id may be null to count one side only; countKill("a", null) raises kills for "a" from
     * 0 to 1 and leaves deaths untouched.
     */
    public void countKill(String killer, String victim) {
        if (killer != null) kills.merge(killer, 1, Integer::sum);
        if (victim != null) deaths.merge(victim, 1, Integer::sum);
        intelDirty = true;
        setDirty();
    }

    /** Last-known player names. */
    private final java.util.Map<String, String> names = new java.util.HashMap<>();

    public String name(String playerId) { return names.getOrDefault(playerId, ""); }
    public void rememberName(String playerId, String name) {
        // Blank or unchanged names return early, so repeated calls with the same name do not mark
        // the file dirty; names never set intelDirty.
        if (name == null || name.isBlank() || name.equals(names.get(playerId))) return;
        names.put(playerId, name);
        setDirty();
    }

    /** Dirty bit so the intel view rebuilds only when intel changed. */
    private boolean intelDirty;

    public void touchIntel() { intelDirty = true; }

    public boolean consumeIntelDirty() {
        // Read-and-clear: returns true once per batch of changes, so a second caller polling after
        // the first sees false.
        boolean was = intelDirty;
        intelDirty = false;
        return was;
    }

    /** Wipe the ledger and battlefield for a new epoch. */
    public void reset(WarState next) {
        this.state = next;
        this.atlas.clear();
        this.campaign.clear();
        this.subscribers.clear();
        this.log.clear();
        this.kills.clear();
        this.deaths.clear();
        this.names.clear();
        // reset leaves intelDirty as it was.
        this.surfaceTouched = false;
        setDirty();
    }

    /** Set when the surface changed; read and cleared by consumeSurfaceTouch. Not saved. */
    private boolean surfaceTouched;

    public void touchSurface() { this.surfaceTouched = true; }
    /**
     * Same read-and-clear pattern as consumeIntelDirty, for surface changes.
     */
    public boolean consumeSurfaceTouch() { boolean was = surfaceTouched; surfaceTouched = false; return was; }
}
