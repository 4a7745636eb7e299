/*
 * Registers the client renderer for the sect-master entity type when renderers are registered. It
 * uses the shared NPC renderer, with a look built from the entity's sect and a "master" or
 * "disciple" variant chosen by isMaster.
 */
package com.syrobex.murimcraft.client.site;

import com.syrobex.murimcraft.client.village.NpcRenderer;
import com.syrobex.murimcraft.site.MurimSites;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class SectMasterRenderer {
  private SectMasterRenderer() {}

  @SubscribeEvent
  static void register(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer(
        MurimSites.SECT_MASTER.get(),
        c ->
            new NpcRenderer<>(
                c,
                m ->
                    new NpcRenderer.Look(
                        m.sect(), m.isMaster() ? "master" : "disciple")));
  }
}
