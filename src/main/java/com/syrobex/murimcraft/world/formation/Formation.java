package com.syrobex.murimcraft.world.formation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * A datapack-defined formation: its effect, radius, minimum realm, upkeep,
 * power and the block pattern that must surround the core.
 */
public record Formation(Formation.Effect effect, int radius, int minRealm,
                        float upkeep, float power, List<Formation.Slot> pattern) {
    /** Effect kinds. */
    public enum Effect {
        /**
         * Constant names are what the enum codec reads and writes, so renaming one breaks existing
         * datapacks.
         */
        QI_GATHERING,
        WARD,
        KILLING;

        public static final Codec<Effect> CODEC = DataCodecs.enumCodec(Effect.class);
    }

    /**
     * One pattern slot: blocks accepted at an offset from the core. Offsets
     * must lie within 8 blocks of the core and may not be the core itself.
     */
    public record Slot(BlockPos offset, HolderSet<Block> blocks) {
        /**
         * Uses Chebyshev distance, so any corner of the 17x17x17 cube around the core is allowed;
         * the core itself is rejected.
         */
        static final Codec<Slot> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                        BlockPos.CODEC.fieldOf("offset").forGetter(Slot::offset),
                        RegistryCodecs.<Block>holderSet(Registries.BLOCK).fieldOf("blocks").forGetter(Slot::blocks)
                ).apply(i, Slot::new)),
                p -> Math.max(Math.abs(p.offset.getX()),
                        Math.max(Math.abs(p.offset.getY()), Math.abs(p.offset.getZ()))) > 8
                        ? "offset must be within 8 blocks of the core" : p.offset.equals(BlockPos.ZERO)
                        ? "offset 0 0 0 is the core" : null);
    }

    /**
     * Rejects duplicate offsets, since two slots on one position could never both be checked
     * against one block.
     */
    public static final Codec<Formation> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                    Effect.CODEC.fieldOf("effect").forGetter(Formation::effect),
                    Codec.intRange(2, 32).fieldOf("radius").forGetter(Formation::radius),
                    Codec.intRange(0, 9).optionalFieldOf("min_realm", 0).forGetter(Formation::minRealm),
                    Codec.floatRange(0, 50).fieldOf("upkeep").forGetter(Formation::upkeep),
                    Codec.floatRange(0, 100).fieldOf("power").forGetter(Formation::power),
                    Slot.CODEC.listOf(1, 32).fieldOf("pattern").forGetter(Formation::pattern)
            ).apply(i, Formation::new)),
            f -> f.pattern.stream().map(Slot::offset).distinct().count() == f.pattern.size()
                    ? null : "two slots share an offset");

    public static final ResourceKey<Registry<Formation>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("murimcraft", "formation"));

    public static void register(IEventBus modBus) {
        // Datapack-loaded and bound to the world, so formations can change on reload; cores store
        // only the id.
        modBus.addListener((NewDatapackRegistryEvent e) ->
                e.worldRegistry(REGISTRY, CODEC));
    }

    /**
     * A slot that failed, with the world position it was checked at.
     */
    public record Miss(BlockPos pos, Slot slot) {}

    /** The four orientations a pattern may be built in, NONE first. */
    static final Rotation[] TURNS = {
            Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};

    /** Every slot not satisfied at {@code core} under {@code turn}, in
     *  pattern order. Offsets rotate about the core. */
    public List<Miss> missing(BlockGetter level, BlockPos core, Rotation turn) {
        List<Miss> out = new ArrayList<>();
        for (Slot s : pattern) {
            // Rotation is about the Y axis only; offset Y is unchanged.
            BlockPos p = core.offset(s.offset.rotate(turn));
            if (!level.getBlockState(p).is(s.blocks)) out.add(new Miss(p, s));
        }
        return out;
    }

    /** The best turn wins: fewest things wrong, NONE winning ties. */
    public List<Miss> missing(BlockGetter level, BlockPos core) {
        // Strict < keeps the earliest turn on ties, so TURNS order decides the winner; stops early
        // on a perfect match.
        List<Miss> best = null;
        for (Rotation turn : TURNS) {
            List<Miss> m = missing(level, core, turn);
            if (best == null || m.size() < best.size()) best = m;
            if (best.isEmpty()) break;
        }
        return best;
    }
}
