/*
 * Colours forge work pieces by blending the metal's tint toward the furnace HUD's heat colour as
 * heat rises. With a level, the metal tint and cooling rate come from the registries and heat is
 * projected to the current game time. Without one, the stored heat and a default grey are used.
 */
package com.syrobex.murimcraft.client.forge;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.client.alchemy.FurnaceHud;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.Smithing;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Item tint for work pieces: the metal's own tint, blended toward the heat
 * colour as the piece glows.
 */
public record ForgeHeatTint() implements ItemTintSource {

    public static final MapCodec<ForgeHeatTint> MAP_CODEC = MapCodec.unit(ForgeHeatTint::new);

    @Override
    public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
        ForgeWork work = Smithing.work(stack);
        if (work == null) {
            // A stack with no work data gets an opaque grey.
            return 0xFFC9CCD4;
        }
        int metal = 0xC9CCD4;
        float cooling = 0.0012f;
        float heat = work.heat();
        if (level != null) {
            ForgeMaterial material = Smithing.material(level.registryAccess(), work.material());
            if (material != null) {
                metal = material.tint();
            }
            cooling = Smithing.smithy(level.registryAccess()).cooling();
            // Replaces the stored heat with the value at the current game time, using the smithy's
            // cooling rate.
            heat = work.heatAt(level.getGameTime(), cooling);
        }
        // Glow fades in between heat 38 and 78, coloured by the furnace HUD's heat ramp.
        float glow = Math.max(0.0f, Math.min(1.0f, (heat - 38.0f) / 40.0f));
        int hot = FurnaceHud.ramp(heat, 1.0f);
        // For example, heat 58 gives glow 0.5, an even mix of metal and heat colour. The OR
        // restores the alpha that lerp drops.
        return 0xFF000000 | lerp(metal, hot, glow);
    }

    private static int lerp(int from, int to, float t) {
        // Interpolates each channel on its own, truncated toward zero; the alpha bits of both
        // inputs are ignored.
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public MapCodec<ForgeHeatTint> type() {
        return MAP_CODEC;
    }
}
