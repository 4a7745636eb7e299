package com.syrobex.murimcraft.village.city.life;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The city's book of the dead: watchmen lost in a shift and passers-by lost in a day. The next
 * top-up takes them off, until the shift or the day turns over.
 */
public final class DistrictLosses extends SavedData {

    /** Deaths counted for one key, within one shift or day. */
    record Tally(long period, int dead) {
        static final Codec<Tally> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("period").forGetter(Tally::period),
                Codec.INT.fieldOf("dead").forGetter(Tally::dead)
        ).apply(i, Tally::new));
    }

    /**
     * Keys are the plain strings built by watchman and passerBy.
     */
    public static final Codec<DistrictLosses> CODEC = Codec.unboundedMap(Codec.STRING, Tally.CODEC)
            .xmap(DistrictLosses::new, l -> Map.copyOf(l.tallies));

    public static final SavedDataType<DistrictLosses> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "district_losses"),
            DistrictLosses::new,
            CODEC
    );

    /**
     * One tally per key, holding only the latest shift or day.
     */
    private final Map<String, Tally> tallies = new HashMap<>();

    public DistrictLosses() {
    }

    private DistrictLosses(Map<String, Tally> tallies) {
        this.tallies.putAll(tallies);
    }

    public static DistrictLosses get(MinecraftServer server) {
        // Held in the overworld's storage, so one book serves every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** A watchman of route or post {@code ref} fell during {@code shift}. */
    public void watchman(String city, int ref, long shift) {
        // The watch and crowd markers keep the two kinds of key apart in one map.
        add(city + "|watch|" + ref, shift);
    }

    /** A passer-by of {@code district} fell on {@code day}. */
    public void passerBy(String city, String district, long day) {
        add(city + "|crowd|" + district, day);
    }

    /** Watchmen of route or post {@code ref} dead in {@code shift}. */
    public int watchDead(String city, int ref, long shift) {
        return dead(city + "|watch|" + ref, shift);
    }

    /** Passers-by of {@code district} dead on {@code day}. */
    public int crowdDead(String city, String district, long day) {
        return dead(city + "|crowd|" + district, day);
    }

    private void add(String key, long period) {
        Tally t = tallies.get(key);
        // A tally from an earlier shift or day is stale and starts over.
        int dead = t != null && t.period() == period ? t.dead() : 0;
        tallies.put(key, new Tally(period, dead + 1));
        // Without setDirty the new count is not saved.
        setDirty();
    }

    private int dead(String key, long period) {
        Tally t = tallies.get(key);
        // A tally from another period counts as zero but stays stored until the next add replaces
        // it.
        return t != null && t.period() == period ? t.dead() : 0;
    }
}
