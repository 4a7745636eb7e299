package com.syrobex.murimcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A wild herb that grows like a flower, on the ground a flower takes; kinds may widen that. */
public class WildHerbBlock extends FlowerBlock {

    /**
     * The codec carries only the properties, because the constructor fixes the stew effect and its
     * length for every herb of this class.
     */
    public static final MapCodec<WildHerbBlock> CODEC = simpleCodec(WildHerbBlock::new);

    public WildHerbBlock(BlockBehaviour.Properties props) {
        super(MobEffects.REGENERATION, 5.0F, props);
    }

    @Override
    public MapCodec<? extends FlowerBlock> codec() {
        return CODEC;
    }
}
