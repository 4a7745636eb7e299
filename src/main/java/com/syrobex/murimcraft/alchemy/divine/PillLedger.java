/*
 * Keeps a world-wide, save-persisted list of pill births, each naming the pill, the maker's UUID,
 * an optional name, a pattern count and a time. The server fetches the shared instance through
 * get(), then appends with record(), removes the newest with forgetLast() or swaps all contents
 * with replaceWith(). Every change calls setDirty() so the storage writes the list on the next
 * save.
 */
package com.syrobex.murimcraft.alchemy.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * World-wide record of pills brought into being, stored with the overworld's
 * saved data.
 */
public final class PillLedger extends SavedData {

    public record Birth(Identifier pill, UUID by, String name, int patterns,
                        long at) {
        /**
         * Decoding fails when patterns falls outside 1 to 9; a missing name reads back as an empty
         * string.
         */
        static final Codec<Birth> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("pill").forGetter(Birth::pill),
                UUIDUtil.CODEC.fieldOf("by").forGetter(Birth::by),
                Codec.STRING.optionalFieldOf("name", "")
                        .forGetter(Birth::name),
                Codec.intRange(1, 9).fieldOf("patterns")
                        .forGetter(Birth::patterns),
                Codec.LONG.fieldOf("at").forGetter(Birth::at)
        ).apply(i, Birth::new));
    }

    /**
     * Stored as a bare list: decoding copies it into the private constructor, and encoding hands
     * out an unmodifiable copy.
     */
    public static final Codec<PillLedger> CODEC = Birth.CODEC.listOf()
            .xmap(PillLedger::new, l -> List.copyOf(l.births));
    public static final SavedDataType<PillLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "pill_ledger"),
            PillLedger::new, CODEC);

    private final List<Birth> births = new ArrayList<>();

    public PillLedger() {}

    private PillLedger(List<Birth> births) {
        this.births.addAll(births);
    }

    public static PillLedger get(MinecraftServer server) {
        // Always uses overworld storage, so every dimension shares one ledger; the no-argument
        // constructor makes an empty one the first time.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Copies the other ledger's entries rather than sharing its list, so later changes to either
     * ledger stay separate.
     */
    public void replaceWith(PillLedger other) {
        births.clear();
        births.addAll(other.births);
        setDirty();
    }

    /** Number of recorded births. */
    public int brewed() { return births.size(); }
    /**
     * Returns a copy so callers cannot change the ledger without going through the methods that
     * mark it dirty.
     */
    public List<Birth> births() { return List.copyOf(births); }

    /**
     * Entries keep call order, which forgetLast relies on to treat the tail as the most recent.
     */
    public void record(Birth b) {
        births.add(b);
        setDirty();
    }

    /** Drops the most recent entry, if there is one. */
    public void forgetLast() {
        // An empty ledger returns early without marking itself dirty.
        if (births.isEmpty()) return;
        births.remove(births.size() - 1);
        setDirty();
    }
}
