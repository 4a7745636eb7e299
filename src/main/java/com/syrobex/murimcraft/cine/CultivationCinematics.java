/*
 * Maps cultivation events to cutscenes. A breakthrough start plays the tribulation cutscene when
 * it has at least one strike, otherwise the plain breakthrough one. A failed breakthrough plays qi
 * deviation. Each start replaces whatever cutscene that player is already running.
 */
package com.syrobex.murimcraft.cine;

import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.data.Cutscene;
import com.syrobex.murimcraft.data.MurimRegistries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Which cutscene each cultivation event plays.
 */
public final class CultivationCinematics {
    private static final ResourceKey<Cutscene> BREAKTHROUGH =
            key("breakthrough");
    private static final ResourceKey<Cutscene> TRIBULATION =
            key("tribulation");
    private static final ResourceKey<Cutscene> QI_DEVIATION =
            key("qi_deviation");

    private CultivationCinematics() {}

    public static void register() {
        // The result of `start` is ignored, so a missing cutscene only leaves the warning logged
        // by `Cinematics.start`.
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughStart e) ->
                Cinematics.start(e.player, e.strikes > 0 ? TRIBULATION : BREAKTHROUGH, null));
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughFail e) ->
                Cinematics.start(e.player, QI_DEVIATION, null));
    }

    /**
     * Builds a key in the `murimcraft` namespace; whether the cutscene exists is checked only when
     * it is started.
     */
    private static ResourceKey<Cutscene> key(String path) {
        return ResourceKey.create(MurimRegistries.CUTSCENE,
                Identifier.fromNamespaceAndPath("murimcraft", path));
    }
}
