/*
 * Client-only mod entry point. Its constructor registers five client config specs and adds a
 * config screen for the Mods menu. It also installs the client-side viewers that the pill and
 * cultivation tooltip code read through, so that code can reach client data without referring to
 * client classes itself.
 */
package com.syrobex.murimcraft.client;

import com.syrobex.murimcraft.alchemy.PillTraits;
import com.syrobex.murimcraft.client.alchemy.ClientPillViewer;
import com.syrobex.murimcraft.client.cine.CineConfig;
import com.syrobex.murimcraft.client.feel.FeelConfig;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.client.guide.GuideConfig;
import com.syrobex.murimcraft.client.skeleton.SkeletonConfig;
import com.syrobex.murimcraft.cultivation.qi.QiTooltips;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "murimcraft", dist = Dist.CLIENT)
public final class MurimClient {
    public MurimClient(ModContainer container) {
        // Client-side configs.
        container.registerConfig(ModConfig.Type.CLIENT, FeelConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, GuiConfig.SPEC, "murimcraft-gui.toml");
        container.registerConfig(ModConfig.Type.CLIENT, CineConfig.SPEC, "murimcraft-cinematics.toml");
        container.registerConfig(ModConfig.Type.CLIENT, SkeletonConfig.SPEC, "murimcraft-skeleton.toml");
        container.registerConfig(ModConfig.Type.CLIENT, GuideConfig.SPEC, "murimcraft-guide-client.toml");
        // In-game config screen from the Mods menu.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Pill tooltips read their traits through the client-side viewer.
        PillTraits.viewer(new ClientPillViewer());
        // Cultivation tooltips read from the local client player.
        QiTooltips.viewer(() -> Minecraft.getInstance().player);
    }
}
