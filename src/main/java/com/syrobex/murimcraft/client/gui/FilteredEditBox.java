package com.syrobex.murimcraft.client.gui;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

/**
 * An {@link EditBox} whose edit paths pass through a client-side predicate.
 *
 * <ul>
 *   <li>{@code setValue} — a rejected value is ignored wholesale;</li>
 *   <li>{@code insertText} — the text that would actually be inserted, after the length cap, must
 *       pass, or the whole insertion is dropped;</li>
 *   <li>{@code setMaxLength} — recorded here so {@code insertText} can apply the same cap.</li>
 * </ul>
 */
public class FilteredEditBox extends EditBox {
    private Predicate<String> filter = s -> true;
    /**
     * Mirrors the EditBox default cap, so insertText can apply the same limit even before
     * setMaxLength is called.
     */
    private int maxLength = 32;

    public FilteredEditBox(Font font, int x, int y, int w, int h, Component message) {
        super(font, x, y, w, h, message);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    @Override
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        super.setMaxLength(maxLength);
    }

    @Override
    public void setValue(String value) {
        // A rejected wholesale replacement changes nothing at all — the box keeps what it shows.
        if (!filter.test(value)) return;
        super.setValue(value);
    }

    @Override
    public void insertText(String input) {
        // Room counts the highlighted text too, since the insertion replaces it. Example: cap 32,
        // value 30, highlight 5 gives room 7.
        int room = maxLength - getValue().length() + getHighlighted().length();
        // With no room, the predicate is skipped and the base insertText handles the insertion.
        if (room > 0) {
            String text = StringUtil.filterText(input);
            if (room < text.length()) {
                // Avoids cutting between a surrogate pair, which would leave a lone high surrogate
                // at the end.
                if (Character.isHighSurrogate(text.charAt(room - 1))) room--;
                text = text.substring(0, room);
            }
            // The predicate sees the text that would actually be inserted.
            if (!filter.test(text)) return;
        }
        // The original input is passed on; the base class trims and filters it the same way again.
        super.insertText(input);
    }
}
