/*
 * Colours the Medicine Vat from its BREWED and TINT block state properties, and registers that
 * colouring as the vat's client tint source.
 */
package com.syrobex.murimcraft.client.body;

import com.syrobex.murimcraft.body.BodyBlocks;
import com.syrobex.murimcraft.body.MedicineVatBlock;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * The Medicine Vat's tint source.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class BodyBlockTints {

    private BodyBlockTints() {}

    /**
     * One colour per {@link MedicineVatBlock.Tint} once brewed; an unbrewed vat keeps a
     * fixed default.
     */
    static int colour(BlockState state) {
        // Colours are opaque ARGB, and an unbrewed vat ignores its TINT value.
        if (!state.getValue(MedicineVatBlock.BREWED)) return 0xFF3F76E4;
        // A switch expression with no default must cover every Tint constant, so a new constant
        // without a colour will not compile.
        return switch (state.getValue(MedicineVatBlock.TINT)) {
            case WATER -> 0xFF6FB6C2;
            case WOOD -> 0xFF6E8B3D;
            case FIRE -> 0xFFB4622C;
            case EARTH -> 0xFF8C6B3C;
            case METAL -> 0xFF8F8C7C;
            case BLOOD -> 0xFF6E0E0E;
        };
    }

    @SubscribeEvent
    static void tints(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.BlockTintSources event) {
        // A single tint source whose colour comes from colour(state).
        event.register(java.util.List.of(new net.minecraft.client.color.block.BlockTintSource() {
            @Override public int color(BlockState state) { return colour(state); }
            @Override
            public java.util.Set<net.minecraft.world.level.block.state.properties.Property<?>> relevantProperties() {
                // These are exactly the two properties colour reads.
                return java.util.Set.of(MedicineVatBlock.BREWED, MedicineVatBlock.TINT);
            }
        }), BodyBlocks.MEDICINE_VAT.get());
    }
}
