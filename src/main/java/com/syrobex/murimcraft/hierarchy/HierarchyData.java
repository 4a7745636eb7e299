/*
 * Keeps one SeatBook per sect id in saved data attached to the overworld. get is the way in; book
 * creates an empty book the first time a sect is asked for, and now reads the overworld game time.
 */
package com.syrobex.murimcraft.hierarchy;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved seat books, one per sect, stored with the overworld.
 */
public final class HierarchyData extends SavedData {
    /**
     * Encoding writes an immutable copy of the map; decoding wraps the decoded books in a new
     * instance.
     */
    public static final Codec<HierarchyData> CODEC = Codec.unboundedMap(Identifier.CODEC, SeatBook.CODEC)
            .xmap(HierarchyData::new, d -> Map.copyOf(d.books));
    public static final SavedDataType<HierarchyData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "hierarchy"),
            HierarchyData::new, CODEC);

    private final Map<Identifier, SeatBook> books = new HashMap<>();

    public HierarchyData() {
    }

    public HierarchyData(Map<Identifier, SeatBook> books) {
        this.books.putAll(books);
    }

    public static HierarchyData get(MinecraftServer server) {
        // Returns the instance already in the overworld's storage, or builds an empty one through
        // TYPE.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public SeatBook book(Identifier sect) {
        // Inserts a new empty book on first request, so later calls for the same sect return that
        // same book.
        return books.computeIfAbsent(sect, s -> new SeatBook());
    }

    public static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }
}
