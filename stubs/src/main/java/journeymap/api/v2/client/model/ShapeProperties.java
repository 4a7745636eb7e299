// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.model;

/** Stroke and fill of a shape. */
public class ShapeProperties {
    private int strokeColor;
    private float strokeOpacity = 1.0F;
    private float strokeWidth = 1.0F;
    private int fillColor;
    private float fillOpacity = 0.5F;

    public ShapeProperties setStrokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public ShapeProperties setStrokeOpacity(float opacity) {
        this.strokeOpacity = opacity;
        return this;
    }

    public ShapeProperties setStrokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public ShapeProperties setFillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public ShapeProperties setFillOpacity(float opacity) {
        this.fillOpacity = opacity;
        return this;
    }

    public int getStrokeColor() {
        return this.strokeColor;
    }

    public float getStrokeOpacity() {
        return this.strokeOpacity;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public int getFillColor() {
        return this.fillColor;
    }

    public float getFillOpacity() {
        return this.fillOpacity;
    }
}
