/*
 * Rewrites blocks as a structure template is placed, using a map from source block id to
 * replacement block id read from data. processBlock looks up each block's registry id in that map.
 * Unlisted blocks pass through untouched. Listed ones become the replacement's default state, with
 * any shared properties copied over by copy.
 */
package com.syrobex.murimcraft.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/** Swaps each listed block for its mapped replacement. Only blocks listed are rewritten, and every
 *  property the new block shares with the old state (facing, half, slab type) carries through. */
public final class PaletteProcessor implements StructureProcessor {

    /**
     * Decodes the "blocks" object as a map from block id to block id and encodes it back from the
     * same field. Decoding goes through the constructor, so the stored map is always the immutable
     * copy.
     */
    public static final MapCodec<PaletteProcessor> CODEC = Codec.unboundedMap(Identifier.CODEC, Identifier.CODEC)
            .fieldOf("blocks").xmap(PaletteProcessor::new, p -> p.blocks);

    private final Map<Identifier, Identifier> blocks;

    public PaletteProcessor(Map<Identifier, Identifier> blocks) {
        // Map.copyOf makes an unmodifiable map and rejects null keys or values. Later changes to
        // the caller's map don't affect the palette.
        this.blocks = Map.copyOf(blocks);
    }

    public Map<Identifier, Identifier> blocks() {
        return blocks;
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(
            LevelReader level, BlockPos targetPosition, BlockPos referencePos, BlockPos templateRelativePos,
            StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        // A null block from an earlier processor stays null.
        if (processed == null) return null;
        // The key is the registry id of the incoming block, so every state of that block maps the
        // same way.
        Identifier to = blocks.get(BuiltInRegistries.BLOCK.getKey(processed.state().getBlock()));
        if (to == null) return processed;
        Block block = BuiltInRegistries.BLOCK.getValue(to);
        return new StructureTemplate.StructureBlockInfo(
                processed.pos(), copy(processed.state(), block.defaultBlockState()), processed.nbt());
    }

    static BlockState copy(BlockState from, BlockState to) {
        // Only properties the new block also declares are copied; the rest keep the new block's
        // defaults. For example, oak stairs with facing=east, half=top mapped to spruce stairs
        // keep facing=east, half=top.
        for (Property<?> p : from.getProperties()) {
            if (to.hasProperty(p)) to = with(to, p, from);
        }
        return to;
    }

    /**
     * The type parameter ties getValue and setValue to the same value type, which the wildcard
     * Property<?> in copy cannot do directly.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState to, Property<T> p, BlockState from) {
        return to.setValue(p, from.getValue(p));
    }

    @Override
    public MapCodec<PaletteProcessor> codec() {
        return CODEC;
    }
}
