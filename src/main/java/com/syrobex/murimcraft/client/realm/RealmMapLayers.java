package com.syrobex.murimcraft.client.realm;

import com.syrobex.murimcraft.client.map.MapCanvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Extension point for the realm map: registered layers paint over the land and name what is under the
 * cursor for the tooltip.
 */
public final class RealmMapLayers {
    private RealmMapLayers() {}

    /**
     * Layers are drawn and queried in registration order, so a later layer paints over an earlier
     * one.
     */
    public interface Layer {
        /** Paint over the land. */
        void draw(GuiGraphicsExtractor g, MapCanvas canvas, int mouseX, int mouseY);

        /** Tooltip lines for whatever is under the cursor; empty when nothing is. */
        default List<String> hover(MapCanvas canvas, int mouseX, int mouseY) {
            return List.of();
        }
    }

    /**
     * A copy-on-write list lets registration run while the map iterates the layers, without a
     * concurrent modification error.
     */
    private static final List<Layer> LAYERS = new CopyOnWriteArrayList<>();

    public static void register(Layer layer) {
        // Registering the same layer twice has no effect, so it is never drawn twice. The contains
        // check and the add are not atomic.
        if (!LAYERS.contains(layer)) {
            LAYERS.add(layer);
        }
    }

    /** The registered layers, in registration order. */
    static List<Layer> all() {
        return LAYERS;
    }
}
