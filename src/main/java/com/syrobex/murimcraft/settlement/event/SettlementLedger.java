/*
 * Stores population, morale and food for each settlement in the level's saved data, keyed by the
 * site's dimension-and-center string. Callers fetch the instance with of, read numbers with peek
 * and change them with apply. A site with no stored entry reads as the baseline for its kind, and
 * only apply writes an entry and marks the data for saving.
 */
package com.syrobex.murimcraft.settlement.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Three numbers per settlement, and nothing else: population, morale and food, keyed by site.
 */
public final class SettlementLedger extends SavedData {

    public record Stats(int population, int morale, int food) {
        static final Codec<Stats> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("population").forGetter(Stats::population),
                Codec.INT.fieldOf("morale").forGetter(Stats::morale),
                Codec.INT.fieldOf("food").forGetter(Stats::food)
        ).apply(i, Stats::new));
    }

    /**
     * Saves the map under "sites"; a save without that field loads as an empty ledger, and the
     * getter writes a snapshot of the live map.
     */
    public static final Codec<SettlementLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Stats.CODEC)
                    .optionalFieldOf("sites", Map.of()).forGetter(l -> Map.copyOf(l.sites))
    ).apply(i, SettlementLedger::new));
    public static final SavedDataType<SettlementLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "settlement_ledger"),
            SettlementLedger::new, CODEC);

    private final Map<String, Stats> sites = new HashMap<>();

    public SettlementLedger() {
    }

    public SettlementLedger(Map<String, Stats> sites) {
        this.sites.putAll(sites);
    }

    public static SettlementLedger of(ServerLevel level) {
        // Loads the ledger from the level's data storage, or creates an empty one the first time
        // it is asked for.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Numbers for a settlement we have never touched &mdash; sized by what it is. */
    public static Stats baseline(SettlementKind kind) {
        return switch (kind) {
            case CITY -> new Stats(120, 80, 400);
            case TOWN -> new Stats(60, 80, 180);
            case VILLAGE -> new Stats(24, 80, 80);
            case OUTPOST -> new Stats(8, 70, 24);
        };
    }

    public Stats peek(SettlementSite site) {
        // Reading never stores the baseline, so an untouched site keeps following baseline until
        // apply is first called for it.
        return sites.getOrDefault(site.key(), baseline(site.kind()));
    }

    /** Adjusts and returns the result, never going below zero; morale is capped at 100. */
    public Stats apply(SettlementSite site, int population, int morale, int food) {
        Stats current = peek(site);
        // Each delta is added to the current value and then clamped; for a town at 60/80/180,
        // apply with -5, 30 and -200 gives 55, 100 and 0.
        Stats next = new Stats(
                Math.max(0, current.population + population),
                Math.max(0, Math.min(100, current.morale + morale)),
                Math.max(0, current.food + food)
        );
        sites.put(site.key(), next);
        setDirty();
        return next;
    }
}
