/*
 * Structure processor run on each template block during placement that moves the granary marker
 * off granary blocks and onto barrels. A granary block whose NBT holds a CustomName and whose NBT
 * text contains the marker loses that name. A barrel whose NBT text contains the marker is given
 * the marker as a literal custom name, which NetherSupply.isGranary then matches exactly. All
 * other blocks pass through unchanged.
 */
package com.syrobex.murimcraft.village.nether;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Moves the granary name marker: strips it from granary blocks and names
 * marked barrels as granaries.
 */
public final class NetherGranaryProcessor implements StructureProcessor {
    /**
     * Stateless, so a single shared instance with no configuration is encoded.
     */
    public static final MapCodec<NetherGranaryProcessor> CODEC =
            MapCodec.unit(new NetherGranaryProcessor());

    @Override
    public MapCodec<NetherGranaryProcessor> codec() {
        return CODEC;
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(
            LevelReader level,
            BlockPos target,
            BlockPos reference,
            BlockPos templateRelativePos,
            StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        // Blocks with no block-entity data can hold neither marker.
        if (processed.nbt() == null) {
            return processed;
        }
        if (processed.state().is(NetherGranaryBlock.BLOCK.get())) {
            if (processed.nbt().contains("CustomName")
                    && processed.nbt().toString().contains(NetherSupply.GRANARY)) {
                // Copied so the template's own stored tag is left unchanged.
                CompoundTag tag = processed.nbt().copy();
                tag.remove("CustomName");
                return new StructureTemplate.StructureBlockInfo(
                        processed.pos(), processed.state(), tag);
            }
            return processed;
        }
        if (!processed.state().is(Blocks.BARREL)
                || !processed.nbt().toString().contains(NetherSupply.GRANARY)) {
            return processed;
        }
        CompoundTag tag = processed.nbt().copy();
        // Encodes the component through its codec, replacing any existing name.
        tag.store("CustomName", ComponentSerialization.CODEC, Component.literal(NetherSupply.GRANARY));
        return new StructureTemplate.StructureBlockInfo(
                processed.pos(), processed.state(), tag);
    }
}
