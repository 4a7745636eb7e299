// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** The in-game GUI: the open screen, the HUD with its layers, and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    /** The HUD layers bottom to top: the game's own (which draw nothing here) and the mods' placed among them. */
    private final List<RegisterGuiLayersEvent.Placed> layers = new ArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        // The game has many more layers, so an anchor that is not listed here puts the layer at
        // the top or the bottom.
        for (Identifier id : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH,
                VanillaGuiLayers.AIR_LEVEL, VanillaGuiLayers.EFFECTS, VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND,
                VanillaGuiLayers.CONTEXTUAL_INFO_BAR)) {
            this.layers.add(new RegisterGuiLayersEvent.Placed(id, null, true, (g, d) -> {
            }));
        }
    }

    /** Places the registered layers: above or below another layer, or above or below all. */
    public void addLayers(List<RegisterGuiLayersEvent.Placed> registered) {
        for (RegisterGuiLayersEvent.Placed p : registered) {
            int at = -1;
            for (int i = 0; p.anchor() != null && i < this.layers.size(); i++) {
                if (this.layers.get(i).id().equals(p.anchor())) {
                    at = i;
                }
            }
            this.layers.add(at < 0 ? (p.above() ? this.layers.size() : 0) : (p.above() ? at + 1 : at), p);
        }
    }

    /** Draws the HUD: each layer in order, between the render events; the bar heights start over each frame. */
    public void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        this.hud.leftHeight = 39;
        this.hud.rightHeight = 39;
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, delta)).isCanceled()) {
            return;
        }
        for (RegisterGuiLayersEvent.Placed p : List.copyOf(this.layers)) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, delta, p.id(), p.layer())).isCanceled()) {
                p.layer().render(g, delta);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, delta, p.id(), p.layer()));
            }
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, delta));
    }

    public Screen screen() {
        return this.minecraft.screen;
    }

    public void setScreen(Screen screen) {
        this.minecraft.setScreen(screen);
    }

    public ToastManager toastManager() {
        return this.toastManager;
    }
}
