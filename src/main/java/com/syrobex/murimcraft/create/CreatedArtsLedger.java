package com.syrobex.murimcraft.create;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * 创法 — the world's ledger of created arts, kept as overworld saved data: id → the art.
 * A manual item carries the id; the stats are read here.
 */
public final class CreatedArtsLedger extends SavedData {
    /**
     * Saving snapshots the map; loading copies it into a fresh mutable HashMap.
     */
    public static final Codec<CreatedArtsLedger> CODEC = Codec.unboundedMap(Identifier.CODEC, CreatedArt.CODEC)
            .xmap(CreatedArtsLedger::new, l -> Map.copyOf(l.arts));
    public static final SavedDataType<CreatedArtsLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "created_arts"),
            CreatedArtsLedger::new, CODEC);

    private final Map<Identifier, CreatedArt> arts = new HashMap<>();

    public CreatedArtsLedger() {}

    private CreatedArtsLedger(Map<Identifier, CreatedArt> arts) {
        this.arts.putAll(arts);
    }

    public static CreatedArtsLedger get(MinecraftServer server) {
        // Always stored on the overworld, so every dimension shares one ledger.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Replaces the ledger's content with another's. */
    public void replaceWith(CreatedArtsLedger other) {
        arts.clear();
        arts.putAll(other.arts);
        setDirty();
    }

    public Optional<CreatedArt> get(Identifier id) {
        return Optional.ofNullable(arts.get(id));
    }

    /** Whether an art already bears this name, ignoring case. */
    public boolean nameTaken(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        for (CreatedArt art : arts.values()) {
            if (art.name().toLowerCase(Locale.ROOT).equals(key)) return true;
        }
        return false;
    }

    public void put(CreatedArt art) {
        arts.put(art.id(), art);
        setDirty();
    }

    /**
     * Returns an immutable copy; changes must go through put so the data is marked dirty.
     */
    public Map<Identifier, CreatedArt> arts() {
        return Map.copyOf(arts);
    }
}
