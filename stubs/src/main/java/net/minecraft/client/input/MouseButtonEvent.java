// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.input;

/** A mouse button event at a GUI position (SDL buttons, as the mod reads them: 1 the main (left), 2 middle, 3 the other (right)). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
