package com.syrobex.murimcraft.founding;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The sect-foundings ledger: every founded sect, the ground marks noted by position, and the names currently
 * reserved for a player. Stored as saved data of the overworld, so it is written with the world.
 */
public final class FoundedSects extends SavedData {

    /**
     * The ledger's shape: the sects by id, the ground marks keyed by their "x,z" string, and the reserved names
     * keyed by string to the reserving player's UUID.
     */
    public static final Codec<FoundedSects> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.unboundedMap(Identifier.CODEC, FoundedSect.CODEC).optionalFieldOf("sects", Map.of())
                            .forGetter(f -> Map.copyOf(f.sects)),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("ground", Map.of())
                            .forGetter(f -> Map.copyOf(f.ground)),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING.xmap(UUID::fromString, UUID::toString))
                            .optionalFieldOf("reserved", Map.of()).forGetter(f -> Map.copyOf(f.reserved)))
            .apply(instance, (sects, ground, reserved) -> new FoundedSects(sects, ground, reserved)));

    /**
     * Registered under this id with the no-argument constructor as the factory, so a world with no
     * stored ledger starts empty and CODEC reads any existing one.
     */
    public static final SavedDataType<FoundedSects> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "founded_sects"),
            FoundedSects::new,
            CODEC);

    /** Every founded sect's id to its record. */
    private final Map<Identifier, FoundedSect> sects = new HashMap<>();

    /** Ground marks, keyed by "x,z", to their kind. */
    private final Map<String, String> ground = new HashMap<>();

    /** Reserved names, by key, to the player holding them. */
    private final Map<String, UUID> reserved = new HashMap<>();

    public FoundedSects() {
    }

    /**
     * Copies into the mutable maps because decoded maps may be immutable; later puts and removes
     * must not fail.
     */
    private FoundedSects(Map<Identifier, FoundedSect> sects, Map<String, String> ground, Map<String, UUID> reserved) {
        this.sects.putAll(sects);
        this.ground.putAll(ground);
        this.reserved.putAll(reserved);
    }

    /** The ledger of a server, kept in the overworld's data storage and created on first need. */
    public static FoundedSects get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Take another ledger's records as this one's own. */
    public void replaceWith(FoundedSects other) {
        // All three maps are cleared before copying, so keys absent from the other ledger do not
        // survive the replacement.
        sects.clear();
        ground.clear();
        reserved.clear();
        sects.putAll(other.sects);
        ground.putAll(other.ground);
        reserved.putAll(other.reserved);
        setDirty();
    }

    /** The sect of an identifier. */
    public Optional<FoundedSect> get(Identifier id) {
        return Optional.ofNullable(sects.get(id));
    }

    /** Every founded sect. */
    public Map<Identifier, FoundedSect> sects() {
        // A copy, so callers cannot change the ledger without going through put and setDirty.
        return Map.copyOf(sects);
    }

    /** Store a sect under its id. */
    public void put(FoundedSect sect) {
        // A sect with an id already present replaces the old record.
        sects.put(sect.id(), sect);
        setDirty();
    }

    /** The sect with a name, compared case-insensitively, if any. */
    public Optional<FoundedSect> byName(String name) {
        // Locale.ROOT keeps the comparison the same whatever the server's default locale.
        String key = name.toLowerCase(Locale.ROOT);
        // A linear scan over all sects; with duplicate names in different case, whichever the map
        // yields first is returned.
        for (FoundedSect sect : sects.values())
            if (sect.name().toLowerCase(Locale.ROOT).equals(key))
                return Optional.of(sect);
        return Optional.empty();
    }

    /** Whether a name is already spoken for. */
    public boolean nameTaken(String name) {
        return byName(name).isPresent();
    }

    /** The sect a player belongs to, if any. */
    public Optional<FoundedSect> byMember(UUID id) {
        // Returns the first sect listing the player, in map order, if more than one does.
        for (FoundedSect sect : sects.values())
            if (sect.member(id) != null)
                return Optional.of(sect);
        return Optional.empty();
    }

    /** The sect whose seat or one of its places stands in a cell, if any. */
    public Optional<FoundedSect> at(String dimension, int x, int y, int z) {
        for (FoundedSect sect : sects.values()) {
            // The seat is checked before its places, and sects in map order, so the first match
            // wins.
            if (sect.seat().at(dimension, x, y, z))
                return Optional.of(sect);
            for (FoundedSect.Place p : sect.seat().places())
                if (p.at(dimension, x, y, z))
                    return Optional.of(sect);
        }
        return Optional.empty();
    }

    /** Remember a ground mark of a kind; an unchanged mark does not mark the data dirty. */
    public void noteGround(int x, int z, String sectKind) {
        // The key format must match the one groundNear splits on; for example x = -3, z = 12 gives
        // "-3,12".
        String key = x + "," + z;
        // Comparing from the argument side means a null sectKind throws here.
        if (sectKind.equals(ground.get(key))) return;
        ground.put(key, sectKind);
        setDirty();
    }

    /**
     * The kind of the nearest ground mark within Chebyshev distance {@code radius}, or {@code null} when none lies
     * near enough. Malformed keys are skipped.
     */
    public String groundNear(int x, int z, int radius) {
        String nearest = null;
        // Starting one past the radius means only marks within the radius can ever become nearest.
        int best = radius + 1;
        for (Map.Entry<String, String> e : ground.entrySet()) {
            String[] xz = e.getKey().split(",");
            if (xz.length != 2) continue;
            int mx;
            int mz;
            try {
                mx = Integer.parseInt(xz[0]);
                mz = Integer.parseInt(xz[1]);
            } catch (NumberFormatException ex) {
                continue;
            }
            // Chebyshev distance: a mark at (5, -2) seen from (0, 0) lies at distance 5.
            int d = Math.max(Math.abs(mx - x), Math.abs(mz - z));
            // Strict less-than keeps the first of several equally near marks in map iteration
            // order.
            if (d <= radius && d < best) {
                best = d;
                nearest = e.getValue();
            }
        }
        return nearest;
    }

    /** Reserve a key for a player. */
    public void reserve(String key, UUID player) {
        reserved.put(key, player);
        setDirty();
    }

    /** Who holds a key reserved, or {@code null}. */
    public UUID reserved(String key) {
        return reserved.get(key);
    }

    /** Free a reserved key; marks the data dirty only if something was removed. */
    public void clearReserve(String key) {
        // A key that was never reserved leaves the data clean, so repeated clears cost no save.
        if (reserved.remove(key) != null) setDirty();
    }
}
