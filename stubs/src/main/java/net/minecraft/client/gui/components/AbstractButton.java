// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget that does something when pressed (clicked, or Enter/Space while focused). */
public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.active && this.visible && isFocused() && (event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_SPACE
                || event.key() == InputConstants.KEY_NUMPADENTER)) {
            onPress(event);
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
    }

    /** The default look: the button sprite and the message centred on it. */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(g);
        // Centred without the game's scrolling of a message wider than the button.
        g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                getY() + (getHeight() - 8) / 2, this.active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /**
     * Draws no sprite here, where the game draws the button background.
     */
    protected void extractDefaultSprite(GuiGraphicsExtractor g) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }

    protected void defaultButtonNarrationText(NarrationElementOutput out) {
    }
}
