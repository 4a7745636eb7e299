/*
 * Persists, per level, the set of block positions (packed to longs) whose careful harvest has
 * already dropped seeds; learnFrom in HerbHarvest drops seeds only when markSeeded returns true.
 * The set is saved as a plain list of longs.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Positions whose wild herb harvest has already dropped seeds, so each
 * position grants seeds only once.
 */
public final class HerbLedger extends SavedData {
    /**
     * Loading rebuilds the set from the list, and saving writes it back in the set's iteration
     * order, which is not sorted.
     */
    public static final Codec<HerbLedger> CODEC = Codec.LONG.listOf().xmap(
            HerbLedger::new,
            ledger -> ledger.seeded.longStream().boxed().toList());
    public static final SavedDataType<HerbLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "herb_ledger"),
            HerbLedger::new,
            CODEC);

    private final LongOpenHashSet seeded = new LongOpenHashSet();

    public HerbLedger() {}

    private HerbLedger(List<Long> positions) {
        positions.forEach(seeded::add);
    }

    public static HerbLedger get(ServerLevel level) {
        // Returns the level's stored ledger, creating an empty one through the no-argument
        // constructor when none exists yet.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean seeded(BlockPos pos) {
        return seeded.contains(pos.asLong());
    }

    /** Returns {@code false} when {@code pos} was already marked. */
    public boolean markSeeded(BlockPos pos) {
        // setDirty runs only on a real addition, so marking the same position again does not force
        // a save.
        boolean added = seeded.add(pos.asLong());
        if (added) setDirty();
        return added;
    }

    public void forgetForTest(BlockPos pos) {
        if (seeded.remove(pos.asLong())) setDirty();
    }

    public int size() {
        return seeded.size();
    }
}
