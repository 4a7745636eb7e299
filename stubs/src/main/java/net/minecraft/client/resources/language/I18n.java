// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** Client-side translation: the text of a translatable component with the arguments. */
public class I18n {
    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return !get(key).equals(key);
    }
}
