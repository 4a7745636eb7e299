package com.syrobex.murimcraft.client.village;

import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers the renderers of the village NPCs.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class VillageRenderers {

    private VillageRenderers() {
    }

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(MurimVillages.VILLAGER.get(),
                c -> new NpcRenderer<>(c, v -> new NpcRenderer.Look(v.sect(),
                        // Blacksmiths wear the smith skin, everyone else the villager skin.
                        v.profession() == VillageProfession.BLACKSMITH ? NpcSkins.SMITH
                                : "villager")));
        event.registerEntityRenderer(MurimVillages.WARRIOR.get(),
                c -> NpcRenderer.warriors(c, v -> new NpcRenderer.Look(v.sect(), role(v))));
    }

    /** The skin role of a sect's fighter: {@code warrior} by default. Thunderbolt
     * Hall draws Lei Zhen as {@code master}; Tang draws its plotters, White Tiger
     * and Hidden Sword ranks with their own skins. */
    private static String role(SectVillager v) {
        String path = v.sect().getPath();
        // Sects are matched on the identifier path alone, ignoring the namespace.
        if ("thunderbolt_hall".equals(path)) {
            return "lei_zhen".equals(v.cityRole()) ? "master" : "warrior";
        }
        if ("tang".equals(path)) {
            // A Tang plotter's city role is checked before rank, so a plotter holding a named rank
            // still draws as plotter.
            if ("tang_plotter".equals(v.cityRole())) return "plotter";
            if ("white_tiger".equals(v.rank())) return "white_tiger";
            if ("hidden_sword".equals(v.rank())) return "hidden_sword";
            return "warrior";
        }
        // A role with no art of its own falls back through NpcSkins to the common or illager skin.
        return "warrior";
    }
}
