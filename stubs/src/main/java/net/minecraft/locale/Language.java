// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** Translations by key; the stand-in has only what is put in, so a key's own text is the key. */
public class Language {
    /**
     * Starts empty here, while Minecraft starts with its bundled en_us translations.
     */
    private static Language instance = new Language();

    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public void put(String key, String value) {
        entries.put(key, value);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }
}
