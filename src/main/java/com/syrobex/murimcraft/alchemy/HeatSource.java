/*
 * Works out how much heat a block state gives off. A block counts only if it carries the tag, is
 * lit when it has a lit property, and has an entry in the block data map. Failing any of these
 * yields the zero-heat value instead of null, so callers can always read heat and drift.
 */
package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/** The heat surface of any furnace: a tag names the blocks, this map says how hot each is. The
 *  lit gate means a furnace stops delivering the moment it goes out. */
public record HeatSource(int heat, float drift) {

    /**
     * Data entries must give heat from 1 to 100. Drift may be left out, defaulting to 1, and
     * otherwise lies in 0 to 4.
     */
    public static final Codec<HeatSource> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.intRange(1, 100).fieldOf("heat").forGetter(HeatSource::heat),
        Codec.floatRange(0, 4).optionalFieldOf("drift", 1f).forGetter(HeatSource::drift)
    ).apply(i, HeatSource::new));

    /**
     * A heat of 0 is below the codec's minimum, so this value can never come from data and safely
     * means no heat.
     */
    public static final HeatSource NONE = new HeatSource(0, 1f);

    /**
     * Tagged blocks still give nothing unless the map below also has an entry for them.
     */
    public static final TagKey<Block> TAG =
        TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("murimcraft", "alchemy_heat_source"));

    /**
     * Synced to clients with the same codec. The false flag means clients lacking the map are not
     * refused.
     */
    public static final DataMapType<Block, HeatSource> MAP = DataMapType.builder(
            Identifier.fromNamespaceAndPath("murimcraft", "heat_source"), Registries.BLOCK, CODEC)
        .synced(CODEC, false)
        .build();

    public static void register(IEventBus modBus) {
        // Must run on the mod bus before the registration event fires, or data entries for this
        // map are never read.
        modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(MAP));
    }

    public static HeatSource of(BlockState state) {
        // The tag is checked first, so untagged blocks skip the property and map lookups entirely.
        if (!state.is(TAG)) return NONE;
        // Unlit furnace: no heat at all.
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) return NONE;
        // The lookup goes through the block's registry holder, so every state of one block shares
        // one entry.
        HeatSource source = state.getBlock().builtInRegistryHolder().getData(MAP);
        // A tagged block with no map entry gets no heat rather than null.
        return source == null ? NONE : source;
    }
}
