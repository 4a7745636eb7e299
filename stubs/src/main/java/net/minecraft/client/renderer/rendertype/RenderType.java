// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.rendertype;

/** A named way to draw: its setup (pipeline and textures). */
public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
