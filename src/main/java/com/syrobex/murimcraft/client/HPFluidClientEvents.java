/*
 * Both handlers walk the same HPFluids.allEntries list and take their colors from each entry's
 * fluid type color, so a fluid's tint and its fog come from one value. The source, flowing and
 * fluid-type holders are resolved with get() inside the handlers, when each event fires.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.alchemy.FluidEntry;
import com.syrobex.murimcraft.registry.HPFluids;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.fluid.FluidTintSources;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Vector4f;

/**
 * Client-only fluid rendering setup:
 *
 *  1. {@link RegisterFluidModelsEvent} — supplies sprites and a constant tint per fluid.
 *  2. {@link RegisterClientExtensionsEvent} — overrides {@code modifyFogColor} with the
 *     fluid's RGB color.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HPFluidClientEvents {

    /** Vanilla still/flowing water sprites, tinted per fluid. */
    private static final Identifier STILL_TEXTURE = Identifier.withDefaultNamespace("block/water_still");
    private static final Identifier FLOWING_TEXTURE = Identifier.withDefaultNamespace("block/water_flow");

    private HPFluidClientEvents() {
    }

    @SubscribeEvent
    public static void onRegisterFluidModels(RegisterFluidModelsEvent event) {
        // The same pair of sprite materials is reused for every fluid; only the tint source
        // differs per entry.
        Material still = new Material(STILL_TEXTURE, true);
        Material flowing = new Material(FLOWING_TEXTURE, true);
        for (FluidEntry entry : HPFluids.allEntries()) {
            int color = entry.type().getColor();
            // OR-ing sets the alpha byte to 0xCC over the RGB color, so 0x3366FF becomes
            // 0xCC3366FF; any alpha bits already in the color would merge with it.
            int argb = 0xCC000000 | color; // translucent alpha
            // One model covers both the source and the flowing fluid of the entry.
            event.register(
                    new FluidModel.Unbaked(still, flowing, null, FluidTintSources.constant(argb)),
                    entry.source().get(),
                    entry.flowing().get()
            );
        }
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        for (FluidEntry entry : HPFluids.allEntries()) {
            // Pre-extract RGB once; the returned extension closes over them.
            int color = entry.type().getColor();
            // Channels are scaled to 0..1 floats: 0x3366FF gives r = 0.2, g = 0.4, b = 1.0.
            final float r = ((color >> 16) & 0xFF) / 255f;
            final float g = ((color >> 8) & 0xFF) / 255f;
            final float b = (color & 0xFF) / 255f;
            event.registerFluidType(new IClientFluidTypeExtensions() {
                @Override
                public void modifyFogColor(
                        Camera camera,
                        float partialTick,
                        ClientLevel level,
                        int renderDistance,
                        float darkenWorldAmount,
                        Vector4f fluidFogColor
                ) {
                    // Every camera, level and darkening argument is ignored; the fog is always the
                    // fluid's color at a fixed 0.85 alpha.
                    fluidFogColor.set(r, g, b, 0.85f);
                }
            }, entry.fluidType().get());
        }
    }
}
