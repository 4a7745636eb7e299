package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.architecture.ArchBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/** Restyles lot templates as they are placed:
 *
 * <ul>
 *   <li><b>Roofs.</b> Celadon roof tiles become grey, except on temple and core
 *       templates, which keep their green.
 *   <li><b>Canopies.</b> A market stall's bamboo-mosaic slabs become alternating
 *       birch and mangrove slabs along the street axis, like striped cloth.
 * </ul>
 *
 * <p>Block properties are carried over to the replacement wherever it has them.
 */
final class KaifengLotProcessor implements StructureProcessor {

    private final boolean keepGreen;
    private final boolean stall;
    /** Which axis the street runs along. */
    private final boolean alongX;

    KaifengLotProcessor(String template, boolean alongX) {
        this.keepGreen = keepsGreen(template);
        // Only ids with this exact prefix get striped canopies.
        this.stall = template.startsWith("murimcraft:city/market/stall");
        this.alongX = alongX;
    }

    static boolean keepsGreen(String template) {
        return template.startsWith("murimcraft:city/temple/") || template.startsWith("murimcraft:city/core/");
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader levelReader, BlockPos offset, BlockPos pos, StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo, StructurePlaceSettings structurePlaceSettings) {
        // A null from here drops the block; the caller's behaviour on a null input is kept as it
        // is.
        if (relativeBlockInfo == null) return null;
        BlockState s = relativeBlockInfo.state();
        Block b = s.getBlock();

        // Stall canopies: two-tone stripes alternating along the street.
        if (stall && b == Blocks.BAMBOO_MOSAIC_SLAB) {
            // These are template-relative coordinates, so the stripes depend on the template's
            // layout and not on where it lands in the world.
            int along = alongX ? relativeBlockInfo.pos().getX() : relativeBlockInfo.pos().getZ();
            Block cloth = Math.floorMod(along, 2) == 0 ? Blocks.BIRCH_SLAB : Blocks.MANGROVE_SLAB;
            // The returned info has no block-entity data, which suits plain slabs.
            return new StructureTemplate.StructureBlockInfo(relativeBlockInfo.pos(), copy(s, cloth.defaultBlockState()), null);
        }

        // Temple and core templates skip only the recolouring; their stall test above has already
        // run.
        if (keepGreen) return relativeBlockInfo;

        // Swap each celadon roof block for its grey counterpart.
        ArchBlocks.Glaze green = KaifengHall.glaze("celadon");
        // With neither id present, both calls return the first glaze, so the swap maps that glaze
        // onto itself.
        ArchBlocks.Glaze grey = KaifengHall.glaze("grey");
        Block to = b == green.block().get() ? grey.block().get()
                 : b == green.stairs().get() ? grey.stairs().get()
                 : b == green.slab().get() ? grey.slab().get()
                 : b == green.ridge().get() ? grey.ridge().get() : null;
        if (to == null) return relativeBlockInfo;
        return new StructureTemplate.StructureBlockInfo(relativeBlockInfo.pos(), copy(s, to.defaultBlockState()), relativeBlockInfo.nbt());
    }

    private static BlockState copy(BlockState from, BlockState to) {
        // Properties the new block lacks are dropped, so a slab keeps its type and waterlogging
        // and a stair its facing and half.
        for (var p : from.getProperties())
            if (to.hasProperty(p)) to = with(to, from, p);
        return to;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState to, BlockState from, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    /**
     * unit() always decodes to this same instance, so keepGreen, stall and alongX do not survive a
     * round trip through the codec.
     */
    @Override public MapCodec<KaifengLotProcessor> codec() { return MapCodec.unit(this); }
}
