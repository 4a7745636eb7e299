// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.TextProperties;
import journeymap.api.v2.common.Context;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Something drawn on the map, with its plain settings kept. */
public abstract class Overlay {
    protected final String modId;
    protected ResourceKey<Level> dimension;
    protected String overlayGroupName;
    protected String title;
    protected String label;
    protected TextProperties textProperties = new TextProperties();
    protected int displayOrder;
    protected int minZoom;
    protected int maxZoom = 8;
    protected Context.UI[] activeUIs = {Context.UI.Any};
    protected IOverlayListener overlayListener;

    protected Overlay(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return this.modId;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public Overlay setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public String getOverlayGroupName() {
        return this.overlayGroupName;
    }

    public Overlay setOverlayGroupName(String name) {
        this.overlayGroupName = name;
        return this;
    }

    public String getTitle() {
        return this.title;
    }

    public Overlay setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getLabel() {
        return this.label;
    }

    public Overlay setLabel(String label) {
        this.label = label;
        return this;
    }

    public TextProperties getTextProperties() {
        return this.textProperties;
    }

    public Overlay setTextProperties(TextProperties textProperties) {
        this.textProperties = textProperties;
        return this;
    }

    public int getDisplayOrder() {
        return this.displayOrder;
    }

    public Overlay setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
        return this;
    }

    public Overlay setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public int getMinZoom() {
        return this.minZoom;
    }

    public int getMaxZoom() {
        return this.maxZoom;
    }

    public Overlay setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public Overlay setActiveUIs(Context.UI[] activeUIs) {
        this.activeUIs = activeUIs;
        return this;
    }

    public IOverlayListener getOverlayListener() {
        return this.overlayListener;
    }

    public Overlay setOverlayListener(IOverlayListener listener) {
        this.overlayListener = listener;
        return this;
    }
}
