// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

/** A key press: key code (an SDL scancode, as the mod reads them), scan code and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public KeyEvent(int key) {
        this(key, 0, 0);
    }

    public boolean isEscape() {
        return this.key == InputConstants.KEY_ESCAPE;
    }
}
