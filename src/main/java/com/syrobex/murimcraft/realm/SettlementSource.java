package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.strategy.StrategySites;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The realm's settlement layer: where holdings stand and which structures
 * host them.
 */
public interface SettlementSource {

    /** The capital's point for a seed. */
    StrategySites.Point capital(long seed);

    /** The holdings standing at the start. */
    List<Settled> initial(long seed, int count, StrategySites.Builds builds);

    /** The holdings standing in one area. */
    List<Settled> in(long seed, StrategySites.Area area, StrategySites.Builds builds);

    /** The structure set a holding stands in, if any. */
    Optional<String> structureSet(Holding holding);

    /** The settled holding a chunk stands in, if any. */
    Optional<Settled> standsIn(ServerLevel level, LevelChunk chunk);
}
