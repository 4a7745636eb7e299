// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.input;

/** An input event with the modifier keys held (GLFW bits: 1 shift, 2 control, 4 alt). */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & 1) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & 2) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & 4) != 0;
    }
}
