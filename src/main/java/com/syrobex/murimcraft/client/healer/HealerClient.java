package com.syrobex.murimcraft.client.healer;

import com.syrobex.murimcraft.healer.DiagnosisView;
import com.syrobex.murimcraft.healer.TreatmentView;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client-side wiring for the healer: the {@link DiagnosisView} / {@link TreatmentView}
 * payload handlers that open the diagnosis card and the treatment table.
 *
 * @see DiagnosisScreen
 * @see TreatmentScreen
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HealerClient {

    private HealerClient() {}

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        // Payload handlers may run off the render thread, so opening a screen is deferred onto the
        // client thread through execute().
        event.register(DiagnosisView.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> openDiagnosis(payload)));
        event.register(TreatmentView.TYPE,
                (payload, ctx) -> Minecraft.getInstance().execute(() -> openTreatment(payload)));
    }

    /** Open the diagnosis card — unless a treatment table is already running. */
    private static void openDiagnosis(DiagnosisView view) {
        Minecraft mc = Minecraft.getInstance();
        // Both this branch and the final else open a new card; only an open treatment table blocks
        // it.
        if (mc.gui.screen() instanceof DiagnosisScreen) {
            // A fresh DiagnosisView replaces the open card.
            mc.gui.setScreen(new DiagnosisScreen(view));
        } else if (mc.gui.screen() instanceof TreatmentScreen) {
            // Stale diagnosis frame that arrived after the table opened — ignore.
        } else {
            mc.gui.setScreen(new DiagnosisScreen(view));
        }
    }

    /** Open, refresh, or close the treatment table as the healer's phase advances. */
    private static void openTreatment(TreatmentView view) {
        Minecraft mc = Minecraft.getInstance();
        // A "closed" phase only dismisses the healer's own screens, so an unrelated screen the
        // player has opened stays open.
        if ("closed".equals(view.phase())) {
            if (mc.gui.screen() instanceof TreatmentScreen || mc.gui.screen() instanceof DiagnosisScreen) {
                mc.gui.setScreen(null);
            }
            return;
        }
        if (mc.gui.screen() instanceof TreatmentScreen table) {
            // Refreshing in place keeps the screen instance but clears the card selection, because
            // indices may not match the new hand.
            table.show(view); // refresh in place
        } else {
            // Opening the table replaces the diagnosis card.
            mc.gui.setScreen(new TreatmentScreen(view));
        }
    }
}
