// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.platform;

/** The game window: a fixed size (854x480 at GUI scale 2 unless set). */
public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScale() {
        return this.guiScale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = Math.max(1, scale);
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(this.width / (double) this.guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(this.height / (double) this.guiScale);
    }
}
