// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format != null && format.isColor() ? new TextColor(format.getColor()) : null;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        // Always hex here; Minecraft names legacy colours.
        return String.format("#%06X", value);
    }
}
