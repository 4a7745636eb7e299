// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A piece of text: its own contents, a style and the siblings appended after it. */
public interface Component extends com.mojang.brigadier.Message, FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: the contents, then each sibling's text. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().plainText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents());
        m.setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(getContents());
    }

    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    /**
     * Each entry keeps its own contents and only its own style, empty pieces included, unlike the
     * game, which gives literal pieces of non-empty text whose styles are merged with their
     * parents'.
     */
    default List<Component> toFlatList() {
        List<Component> out = new java.util.ArrayList<>();
        out.add(plainCopy().setStyle(getStyle()));
        for (Component c : getSiblings()) out.addAll(c.toFlatList());
        return out;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(String.valueOf(text)));
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY);
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(new KeybindContents(name));
    }
}
