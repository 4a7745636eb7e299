package com.syrobex.murimcraft.strategy;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.Murimcraft;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The strategic layer's persistent ledger: the strategy world and the minute
 * of the last war, kept as overworld saved data.
 */
public final class StrategyLedger extends SavedData {

    /**
     * The ledger is saved as a StrategySave; load and save convert both ways.
     */
    public static final Codec<StrategyLedger> CODEC = StrategySave.CODEC
            .xmap(StrategyLedger::load, StrategyLedger::save);

    /**
     * Absent from storage, the no-argument constructor makes a fresh world from the shipped rules.
     */
    public static final SavedDataType<StrategyLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "strategy"),
            StrategyLedger::new,
            CODEC);

    private StrategyWorld world;
    private long lastWarMinute;

    public StrategyLedger() {
        this.world = StrategyWorld.generate(StrategyRules.SHIPPED);
    }

    private StrategyLedger(StrategyWorld world, long lastWarMinute) {
        this.world = world;
        this.lastWarMinute = lastWarMinute;
    }

    /** The overworld's ledger, read from and created with the world. */
    public static StrategyLedger get(MinecraftServer server) {
        // bind runs on every get, including each stepped chunk, so reseat and alignKnown must stay
        // cheap and repeat-safe.
        StrategyLedger ledger = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        ledger.bind(server);
        return ledger;
    }

    /**
     * Attach the ledger to this world's seed: reseat settlements on the
     * seed's worldgen sites and align the known ones, marking the ledger dirty
     * when either changes anything.
     */
    private void bind(MinecraftServer server) {
        // The seed comes straight from the overworld.
        long seed = server.overworld().getSeed();
        StrategyRules rules = StrategyService.rules(server);
        // Reseating uses the rules of the running server, while a fresh ledger is generated from
        // the shipped rules.
        boolean reseated = world.reseat(rules, seed, StrategySites.worldgen(server));
        // Keep known settlements pinned to the map.
        boolean aligned = world.alignKnown();
        // Only a real change marks the ledger dirty, so repeated gets do not force a save.
        if (reseated || aligned) {
            setDirty();
        }
        if (reseated) {
            Murimcraft.LOGGER.info(
                    "Strategist ledger: bound settlements to worldgen sites for seed {} (no chunk load)", seed);
        }
    }

    public StrategyWorld world() {
        return world;
    }

    public long lastWarMinute() {
        return lastWarMinute;
    }

    public void replace(StrategyWorld world) {
        this.world = world;
        setDirty();
    }

    public void touch(long lastWarMinute) {
        this.lastWarMinute = lastWarMinute;
        setDirty();
    }

    /** Mark for the next save: the world mutates in place. */
    public void saved() {
        setDirty();
    }

    private static StrategyLedger load(StrategySave save) {
        return new StrategyLedger(save.world(), save.lastWarMinute());
    }

    private StrategySave save() {
        return StrategySave.of(world, lastWarMinute);
    }
}
