// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The GUI font. Every character is {@link #CHAR_WIDTH} pixels wide (CJK ones twice that) and lines are 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(FormattedText text) {
        return width(plain(text));
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int cw = charWidth(cp);
            if (w + cw > maxWidth) {
                break;
            }
            w += cw;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** Wraps the text into lines no wider than the width, breaking at spaces where it can and at new lines. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : plain(text).split("\n", -1)) {
            String rest = para;
            do {
                String line = plainSubstrByWidth(rest, Math.max(maxWidth, CHAR_WIDTH));
                if (line.isEmpty() && !rest.isEmpty()) {
                    line = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                }
                if (line.length() < rest.length()) {
                    int space = line.lastIndexOf(' ');
                    if (space > 0) {
                        line = line.substring(0, space);
                    }
                }
                rest = rest.substring(line.length()).stripLeading();
                String kept = line;
                out.add(() -> kept);
            } while (!rest.isEmpty());
        }
        return out;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * this.lineHeight;
    }

    private static int charWidth(int codePoint) {
        return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN ? 2 * CHAR_WIDTH : CHAR_WIDTH;
    }

    static String plain(String text) {
        return text == null ? "" : text;
    }

    static String plain(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    static String plain(FormattedCharSequence text) {
        return text == null ? "" : text.text();
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
