// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Collects the mod's HUD layers and where they go relative to the game's. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Placed(Identifier id, Identifier anchor, boolean above, GuiLayer layer) {
    }

    private final List<Placed> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.add(new Placed(id, null, true, layer));
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        layers.add(new Placed(id, null, false, layer));
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        layers.add(new Placed(id, other, true, layer));
    }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        layers.add(new Placed(id, other, false, layer));
    }

    public List<Placed> getLayers() {
        return layers;
    }
}
