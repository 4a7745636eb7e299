// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: its value, cursor and selection are kept; typed text goes in while it is focused. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private boolean bordered = true;
    private boolean editable = true;
    private Component hint;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        this.cursor = this.value.length();
        this.highlight = this.cursor;
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            setValue(this.value);
        }
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public String getHighlighted() {
        return this.value.substring(Math.min(this.cursor, this.highlight), Math.max(this.cursor, this.highlight));
    }

    /** Replaces the selection with the text (control characters dropped), as far as the length allows. */
    public void insertText(String input) {
        StringBuilder clean = new StringBuilder();
        for (char c : input.toCharArray()) {
            // Drops only characters below space and DEL; the game's filter also drops the section
            // sign (§), which passes here.
            if (c >= ' ' && c != 127) {
                clean.append(c);
            }
        }
        int from = Math.min(this.cursor, this.highlight);
        int to = Math.max(this.cursor, this.highlight);
        int room = this.maxLength - this.value.length() + (to - from);
        String text = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        this.value = this.value.substring(0, from) + text + this.value.substring(to);
        this.cursor = from + text.length();
        this.highlight = this.cursor;
        changed();
    }

    public void setHighlightPos(int pos) {
        this.highlight = Math.max(0, Math.min(pos, this.value.length()));
    }

    public void setCursorPosition(int pos) {
        this.cursor = Math.max(0, Math.min(pos, this.value.length()));
    }

    public int getCursorPosition() {
        return this.cursor;
    }

    public void moveCursorToEnd(boolean select) {
        this.cursor = this.value.length();
        if (!select) {
            this.highlight = this.cursor;
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !this.editable) {
            return false;
        }
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !this.editable) {
            return false;
        }
        // Backspace is the only key handled, one character or the selection at a time; arrows,
        // Delete, Home, End and clipboard keys, which the game handles, return false.
        if (event.key() == InputConstants.KEY_BACKSPACE && !this.value.isEmpty()) {
            if (this.cursor == this.highlight && this.cursor > 0) {
                this.highlight = this.cursor - 1;
            }
            insertText("");
            return true;
        }
        return false;
    }

    /** Shows the value, or the hint while the value is empty. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The whole value is drawn from its start with no background, cursor or selection, and is
        // not cut to the box width as the game's scrolling field is.
        int x = this.bordered ? getX() + 4 : getX();
        int y = this.bordered ? getY() + (getHeight() - 8) / 2 : getY();
        if (this.value.isEmpty() && this.hint != null) {
            g.text(this.font, this.hint, x, y, 0xFF808080, true);
        } else {
            g.text(this.font, this.value, x, y, this.textColor, true);
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return this.hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return this.bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public Font font() {
        return this.font;
    }

    private void changed() {
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }
}
