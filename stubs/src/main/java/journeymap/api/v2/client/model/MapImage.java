// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.model;

import com.mojang.blaze3d.platform.NativeImage;

/** A map icon: part of an image, its colour, opacity, shown size and anchor. */
public class MapImage {
    private final NativeImage image;
    private final int textureX;
    private final int textureY;
    private final int textureWidth;
    private final int textureHeight;
    private final int color;
    private final float opacity;
    private double displayWidth;
    private double displayHeight;
    private double anchorX;
    private double anchorY;

    public MapImage(NativeImage image, int textureX, int textureY, int textureWidth, int textureHeight, int color,
            float opacity) {
        this.image = image;
        this.textureX = textureX;
        this.textureY = textureY;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.color = color;
        this.opacity = opacity;
        this.displayWidth = textureWidth;
        this.displayHeight = textureHeight;
    }

    public MapImage setDisplayWidth(double width) {
        this.displayWidth = width;
        return this;
    }

    public MapImage setDisplayHeight(double height) {
        this.displayHeight = height;
        return this;
    }

    public MapImage centerAnchors() {
        this.anchorX = this.displayWidth / 2.0;
        this.anchorY = this.displayHeight / 2.0;
        return this;
    }

    public int getColor() {
        return this.color;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public double getDisplayWidth() {
        return this.displayWidth;
    }

    public double getDisplayHeight() {
        return this.displayHeight;
    }

    public double getAnchorX() {
        return this.anchorX;
    }

    public double getAnchorY() {
        return this.anchorY;
    }
}
