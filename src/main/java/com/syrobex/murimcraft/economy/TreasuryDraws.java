package com.syrobex.murimcraft.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The taels each player has drawn from a treasury on the current day, saved with the overworld.
 */
public final class TreasuryDraws extends SavedData {
    /** The taels drawn on {@code day}. */
    record Drawn(long day, int taels) {
        static final Codec<Drawn> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("day").forGetter(Drawn::day),
                Codec.INT.fieldOf("taels").forGetter(Drawn::taels)
        ).apply(i, Drawn::new));
    }

    /**
     * Saving copies the map, so the codec never holds the live, mutable one.
     */
    public static final Codec<TreasuryDraws> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Drawn.CODEC)
            .fieldOf("drawn").codec()
            .xmap(TreasuryDraws::new, d -> Map.copyOf(d.drawn));

    public static final SavedDataType<TreasuryDraws> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "treasury_draws"),
            TreasuryDraws::new, CODEC);

    /**
     * One entry per player, holding only the most recent day drawn on. Earlier days are
     * overwritten, not kept.
     */
    private final Map<UUID, Drawn> drawn = new HashMap<>();

    public TreasuryDraws() {
    }

    private TreasuryDraws(Map<UUID, Drawn> saved) {
        drawn.putAll(saved);
    }

    public static TreasuryDraws get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** What {@code player} has taken from the treasury {@code day}. */
    public int drawnOn(UUID player, long day) {
        Drawn d = drawn.get(player);
        // A record from an earlier day reads as 0. The daily reset needs no cleanup pass.
        return d != null && d.day() == day ? d.taels() : 0;
    }

    public void draw(UUID player, long day, int taels) {
        // Adds to today's total, or starts a new one if the stored day is stale.
        drawn.put(player, new Drawn(day, drawnOn(player, day) + taels));
        setDirty();
    }

    /** Replaces all records with those of {@code loaded}. */
    public void replaceWith(TreasuryDraws loaded) {
        // Clearing first ensures players missing from the loaded data end with no record.
        drawn.clear();
        drawn.putAll(loaded.drawn);
        setDirty();
    }
}
