package com.syrobex.murimcraft.war.mass;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * A block that hurts whoever stands among it: blocks in {@link #TAG} are
 * hazards, and the {@link #MAP} data map sets each one's {@code dps} and
 * {@code burn}. Looked-up states are cached until tags reload.
 */
public record MassHazard(float dps, int burn) {

    /**
     * Out-of-range dps or burn fails decoding; burn defaults to 0.
     */
    public static final Codec<MassHazard> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.floatRange(0, 1000).fieldOf("dps").forGetter(MassHazard::dps),
            Codec.intRange(0, 60).optionalFieldOf("burn", 0).forGetter(MassHazard::burn))
            .apply(i, MassHazard::new));

    public static final MassHazard NONE = new MassHazard(0, 0);

    /** The hazard tag. A block not in it is harmless. */
    public static final TagKey<Block> TAG = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("murimcraft", "mass_hazard"));

    /** The per-block values; a tagged block without an entry does 1 dps. */
    public static final DataMapType<Block, MassHazard> MAP = DataMapType
            .builder(Identifier.fromNamespaceAndPath("murimcraft", "mass_hazard"),
                    Registries.BLOCK, CODEC)
            .build();

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(MAP));
        // Tag changes alter which states are hazards, so cached results would be stale.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> clear());
    }

    /**
     * Identity keys suffice because block states are shared single instances.
     */
    private static final Map<BlockState, MassHazard> CACHE =
            new IdentityHashMap<>();

    /** Drop the cache, on a tag reload. */
    public static synchronized void clear() {
        CACHE.clear();
    }

    /** Does no damage and sets no fire. */
    public boolean harmless() {
        return dps <= 0 && burn <= 0;
    }

    /** The hazard of a state; a tagged block with a lit property hurts only
     * while lit. */
    public static synchronized MassHazard of(BlockState state) {
        MassHazard h = CACHE.get(state);
        if (h != null) {
            return h;
        }
        h = NONE;
        // A tagged block with a LIT property that is unlit caches as NONE.
        if (state.is(TAG) && (!state.hasProperty(BlockStateProperties.LIT)
                || state.getValue(BlockStateProperties.LIT))) {
            MassHazard data = state.getBlock().builtInRegistryHolder().getData(MAP);
            // Tagged blocks without a data map entry do 1 dps and never burn.
            h = data != null ? data : new MassHazard(1, 0);
        }
        CACHE.put(state, h);
        return h;
    }
}
