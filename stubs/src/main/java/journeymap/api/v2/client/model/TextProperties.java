// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.model;

/** How a label is drawn. */
public class TextProperties {
    private int color = 0xFFFFFF;
    private float opacity = 1.0F;
    private int backgroundColor;
    private float backgroundOpacity = 0.7F;
    private boolean fontShadow;
    private int minZoom;

    public TextProperties setColor(int color) {
        this.color = color;
        return this;
    }

    public TextProperties setOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public TextProperties setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public TextProperties setBackgroundOpacity(float opacity) {
        this.backgroundOpacity = opacity;
        return this;
    }

    public TextProperties setFontShadow(boolean shadow) {
        this.fontShadow = shadow;
        return this;
    }

    public TextProperties setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public int getColor() {
        return this.color;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public float getBackgroundOpacity() {
        return this.backgroundOpacity;
    }

    public boolean hasFontShadow() {
        return this.fontShadow;
    }

    public int getMinZoom() {
        return this.minZoom;
    }
}
