/*
 * Holds a porter's plan as a saveable record: group, home, optional pickup and drop-off depots,
 * whether cargo is underway, and the game time before which tick waits.
 */
package com.syrobex.murimcraft.village.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** A porter's current plan: pickup and drop-off depots, delivery state and retry time. */
public record PorterJob(String group, BlockPos home, Optional<Depot> source,
                        Optional<Depot> destination, boolean delivering, long retryAt) {
    /**
     * Names the worker by UUID string with its workstation and barrel, all three of which resolve
     * rechecks.
     */
    public record Depot(String worker, BlockPos station, BlockPos barrel) {
        public static final Codec<Depot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("worker").forGetter(Depot::worker),
                BlockPos.CODEC.fieldOf("station").forGetter(Depot::station),
                BlockPos.CODEC.fieldOf("barrel").forGetter(Depot::barrel)
        ).apply(i, Depot::new));
    }

    public static final Codec<PorterJob> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("group").forGetter(PorterJob::group), BlockPos.CODEC.fieldOf("home").forGetter(PorterJob::home),
            Depot.CODEC.optionalFieldOf("source").forGetter(PorterJob::source),
            Depot.CODEC.optionalFieldOf("destination").forGetter(PorterJob::destination),
            Codec.BOOL.fieldOf("delivering").forGetter(PorterJob::delivering),
            Codec.LONG.fieldOf("retry_at").forGetter(PorterJob::retryAt)
    ).apply(i, PorterJob::new));

    /**
     * Idling clears source and delivery but keeps the destination, which tick rotates past to pick
     * the next drop-off.
     */
    public PorterJob idle(long retry) { return new PorterJob(group, home, Optional.empty(), destination, false, retry); }
}
