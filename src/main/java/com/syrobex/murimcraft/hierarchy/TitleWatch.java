package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * When each player is next due a title check. Kept apart from {@link SeatRoll}, and stored
 * once for the whole server in the overworld's data storage.
 */
public final class TitleWatch extends SavedData {

    /**
     * The map is saved under a single "next" field keyed by the UUID string. Saving writes an
     * immutable copy of the live map.
     */
    public static final Codec<TitleWatch> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG)
            .fieldOf("next")
            .codec()
            .xmap(TitleWatch::new, w -> Map.copyOf(w.next));

    public static final SavedDataType<TitleWatch> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "title_watch"),
            TitleWatch::new, CODEC);

    /**
     * Mutable, because loading copies into it instead of keeping the decoded map.
     */
    private final Map<UUID, Long> next = new HashMap<>();

    public TitleWatch() {}

    private TitleWatch(Map<UUID, Long> saved) {
        next.putAll(saved);
    }

    public static TitleWatch get(MinecraftServer server) {
        // Always stored in the overworld, so every dimension reads the same watch.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** When the next check on {@code player} is due, or 0 for one not yet scheduled. */
    public long due(UUID player) {
        // A due time of 0 is already in the past for any non-negative clock, so unscheduled
        // players count as due.
        return next.getOrDefault(player, 0L);
    }

    public void schedule(UUID player, long at) {
        next.put(player, at);
        setDirty();
    }

    public void forget(UUID player) {
        // Marks the watch dirty only when an entry was actually removed.
        if (next.remove(player) != null) setDirty();
    }

    /** Adopt another copy of the watch wholesale, dropping every current entry. */
    public void replaceWith(TitleWatch loaded) {
        // The map is cleared before copying, so ids absent from loaded are dropped.
        next.clear();
        next.putAll(loaded.next);
        setDirty();
    }
}
