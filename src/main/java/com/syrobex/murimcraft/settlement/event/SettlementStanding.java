/*
 * Keeps a per-settlement record of population, morale and stock in the level's saved data, keyed
 * by the site's key string. get loads or creates it, row reads a site's numbers and falls back to
 * a baseline sized by the kind's townsfolk, and apply adds deltas, stores the result and marks the
 * data dirty.
 */
package com.syrobex.murimcraft.settlement.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The towns' own ledger: population, morale and stock per settlement, keyed by site.
 */
public final class SettlementStanding extends SavedData {

    public record Row(int population, int morale, int stock) {
        static final Codec<Row> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("population").forGetter(Row::population),
                Codec.INT.fieldOf("morale").forGetter(Row::morale),
                Codec.INT.fieldOf("stock").forGetter(Row::stock)
        ).apply(i, Row::new));
    }

    /**
     * The map is written under "rows" and defaults to empty when the field is absent, so a save
     * without it still loads.
     */
    public static final Codec<SettlementStanding> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Row.CODEC)
                    .optionalFieldOf("rows", Map.of())
                    .forGetter(s -> Map.copyOf(s.rows))
    ).apply(i, SettlementStanding::new));

    public static final SavedDataType<SettlementStanding> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "settlement_standing"),
            SettlementStanding::new, CODEC);

    private final Map<String, Row> rows = new HashMap<>();

    public SettlementStanding() {
    }

    public SettlementStanding(Map<String, Row> rows) {
        this.rows.putAll(rows);
    }

    public static SettlementStanding get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** A town we have never touched: morale 70, stocked in proportion to how many live there. */
    public static Row baseline(SettlementSite site) {
        int people = site.kind().backgroundCivilians;
        // Stock is eight per townsperson: a town carries 16 people, so it starts at 16 people,
        // morale 70 and stock 128.
        return new Row(people, 70, people * 8);
    }

    public Row row(SettlementSite site) {
        return rows.getOrDefault(site.key(), baseline(site));
    }

    public Row apply(SettlementSite site, int population, int morale, int stock) {
        Row was = row(site);
        // Morale is clamped to 0..100 and the other two are floored at 0; a row at morale 95 given
        // +10 stores 100.
        Row next = new Row(
                Math.max(0, was.population() + population),
                Mth.clamp(was.morale() + morale, 0, 100),
                Math.max(0, was.stock() + stock));
        rows.put(site.key(), next);
        // setDirty flags the data so the storage writes it on the next save.
        setDirty();
        return next;
    }
}
