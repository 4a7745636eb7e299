/*
 * Persists plot ownership and open trips as SavedData in the overworld's data storage. Plots are
 * keyed by owner UUID and get ascending indices from the next counter; trips are keyed by the
 * travelling player's UUID. The codec writes both maps and the counter, and a missing field loads
 * as empty or 0. Every method that changes state calls setDirty so the change gets saved, and
 * replaceWith overwrites all three fields from another instance.
 */
package com.syrobex.murimcraft.innerworld;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * What the plane remembers: who owns which plot, and who is inside whose.
 * The plot is by owner and returning finds it; the trip is by visitor
 * and carries everything needed to bring the body home.
 */
public final class InnerWorlds extends SavedData {
    /**
     * A sky of -1 is what newly assigned plots carry, and it is what loads when the field is
     * absent.
     */
    public record Plot(int index, int sky) {
        static final Codec<Plot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("index").forGetter(Plot::index),
                Codec.INT.optionalFieldOf("sky", -1).forGetter(Plot::sky)
        ).apply(i, Plot::new));

        /**
         * Index 0 maps to cell (1,1), with centre (2056, 2056); index 256 starts the next row at
         * cell (1,2), with centre (2056, 4104).
         */
        public int centreX() { return Plots.centreX(index); }
        public int centreZ() { return Plots.centreZ(index); }
    }

    /**
     * A trip stores the dimension and the position and rotation to return to. yaw, pitch and trial
     * load as 0, 0 and false when absent.
     */
    public record Trip(UUID plotOwner, ResourceKey<Level> from, double x, double y, double z,
                       float yaw, float pitch, Optional<UUID> body, boolean trial) {
        static final Codec<Trip> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.fieldOf("plot").forGetter(Trip::plotOwner),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("from").forGetter(Trip::from),
                Codec.DOUBLE.fieldOf("x").forGetter(Trip::x),
                Codec.DOUBLE.fieldOf("y").forGetter(Trip::y),
                Codec.DOUBLE.fieldOf("z").forGetter(Trip::z),
                Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(Trip::yaw),
                Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(Trip::pitch),
                UUIDUtil.STRING_CODEC.optionalFieldOf("body").forGetter(Trip::body),
                Codec.BOOL.optionalFieldOf("trial", false).forGetter(Trip::trial)
        ).apply(i, Trip::new));

        /** Whether this trip is to someone else's plot. */
        public boolean visit(UUID self) {
            // The comparison is with the plot owner, so a trip to one's own plot returns false.
            return !plotOwner.equals(self);
        }
    }

    /**
     * The getters encode snapshots of the maps; decoding goes through the private constructor.
     */
    public static final Codec<InnerWorlds> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Plot.CODEC).optionalFieldOf("plots", java.util.Map.of())
                    .forGetter(d -> java.util.Map.copyOf(d.plots)),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Trip.CODEC).optionalFieldOf("trips", java.util.Map.of())
                    .forGetter(d -> java.util.Map.copyOf(d.trips)),
            Codec.INT.optionalFieldOf("next", 0).forGetter(d -> d.next)
    ).apply(i, InnerWorlds::new));

    /**
     * The id names the saved file's data, and the no-argument constructor supplies a fresh empty
     * instance.
     */
    public static final SavedDataType<InnerWorlds> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "inner_worlds"),
            InnerWorlds::new, CODEC
    );

    private final Map<UUID, Plot> plots = new HashMap<>();
    private final Map<UUID, Trip> trips = new HashMap<>();
    /**
     * The next plot index to hand out; it starts at 0.
     */
    private int next;

    public InnerWorlds() {}

    private InnerWorlds(Map<UUID, Plot> plots, Map<UUID, Trip> trips, int next) {
        // The decoded entries are copied into this instance's own HashMaps, so later puts work
        // whatever map type the codec produced.
        this.plots.putAll(plots);
        this.trips.putAll(trips);
        this.next = next;
    }

    public static InnerWorlds get(MinecraftServer server) {
        // Storing this in the overworld means every dimension shares one instance; computeIfAbsent
        // creates an empty one if none has been saved.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The player's plot, assigning one the first time it is asked. Indices
     *  only grow. */
    public Plot plot(UUID owner) {
        Plot p = plots.get(owner);
        if (p == null) {
            // The post-increment hands out the current value, so the first plot is 0, then 1, and
            // so on; an index is not reused.
            p = new Plot(next++, -1);
            plots.put(owner, p);
            setDirty();
        }
        return p;
    }

    public @Nullable Plot existingPlot(UUID owner) {
        return plots.get(owner);
    }

    /** Sets the plot's sky colour, assigning a plot if the owner has none. */
    public void sky(UUID owner, int rgb) {
        // This can assign a new plot, which marks the data dirty.
        Plot p = plot(owner);
        // Setting the same colour again changes nothing and does not mark the data dirty; Plot is
        // immutable, so a change means a replacement record.
        if (p.sky() != rgb) {
            plots.put(owner, new Plot(p.index(), rgb));
            setDirty();
        }
    }

    public @Nullable Trip trip(UUID player) {
        return trips.get(player);
    }

    public Map<UUID, Trip> trips() {
        // The view is read-only but live, so it shows trips opened or closed later.
        return Collections.unmodifiableMap(trips);
    }

    public void open(UUID player, Trip trip) {
        // A player has at most one trip; opening another replaces the first.
        trips.put(player, trip);
        setDirty();
    }

    public @Nullable Trip close(UUID player) {
        // Returns null when the player had no trip, and only a real removal marks the data dirty.
        Trip t = trips.remove(player);
        if (t != null) setDirty();
        return t;
    }

    /** Whether any open trip uses {@code body}. */
    public boolean bodyOpen(UUID body) {
        // A linear scan over every open trip.
        for (Trip t : trips.values()) {
            if (t.body().isPresent() && t.body().get().equals(body)) return true;
        }
        return false;
    }

    /** Make this instance mirror the loaded one. */
    public void replaceWith(InnerWorlds loaded) {
        plots.clear();
        plots.putAll(loaded.plots);
        trips.clear();
        trips.putAll(loaded.trips);
        next = loaded.next;
        // Marked dirty so the mirrored contents are written on the next save.
        setDirty();
    }
}
