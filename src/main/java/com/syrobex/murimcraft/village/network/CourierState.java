/*
 * Holds one courier's route position, cargo and pending targets between visits, and CODEC saves
 * and loads it. CourierLogistics.arrive produces the next instance, while atWaypoint and atStop
 * copy one with a single field changed.
 */
package com.syrobex.murimcraft.village.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/** Serializable state of one transport caravan. */
public record CourierState(String mount, int endpoint, int waypoint, boolean delivering,
                           Optional<BlockPos> destination, Map<String, Integer> manifest,
                           long retryAt, boolean servicing, Optional<BlockPos> pickup) {
    /**
     * Decoding requires endpoint to be 0 or 1, and waypoint and manifest counts to be
     * non-negative. servicing defaults to false when absent, and destination and pickup may be
     * absent.
     */
    public static final Codec<CourierState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("mount").forGetter(CourierState::mount),
            Codec.intRange(0, 1).fieldOf("endpoint").forGetter(CourierState::endpoint),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("waypoint").forGetter(CourierState::waypoint),
            Codec.BOOL.fieldOf("delivering").forGetter(CourierState::delivering),
            BlockPos.CODEC.optionalFieldOf("destination").forGetter(CourierState::destination),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, Integer.MAX_VALUE)).fieldOf("manifest")
                    .forGetter(CourierState::manifest),
            Codec.LONG.fieldOf("retry_at").forGetter(CourierState::retryAt),
            Codec.BOOL.optionalFieldOf("servicing", false).forGetter(CourierState::servicing),
            BlockPos.CODEC.optionalFieldOf("pickup").forGetter(CourierState::pickup)
    ).apply(instance, CourierState::new));

    /**
     * Short form that starts with servicing false and no pickup.
     */
    public CourierState(String mount, int endpoint, int waypoint, boolean delivering,
                        Optional<BlockPos> destination, Map<String, Integer> manifest, long retryAt) {
        this(mount, endpoint, waypoint, delivering, destination, manifest, retryAt,
                false, Optional.empty());
    }

    /**
     * The manifest is copied into an unmodifiable map, which rejects null keys or values; arrive
     * compares it with a fresh manifest by equality.
     */
    public CourierState {
        manifest = Map.copyOf(manifest);
    }

    public CourierState atWaypoint(int next) {
        return new CourierState(mount, endpoint, next, delivering, destination, manifest, retryAt,
                servicing, pickup);
    }

    /**
     * Marks the courier as servicing and keeps every other field.
     */
    public CourierState atStop() {
        return new CourierState(mount, endpoint, waypoint, delivering, destination, manifest,
                retryAt, true, pickup);
    }
}
