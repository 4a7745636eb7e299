// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Key codes (SDL scancodes, as the mod reads them) and keys. Which keys are held is kept in a set that the start may set. */
public class InputConstants {
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final int KEY_6 = 35;
    public static final int KEY_B = 5;
    public static final int KEY_C = 6;
    public static final int KEY_G = 10;
    public static final int KEY_H = 11;
    public static final int KEY_I = 12;
    public static final int KEY_J = 13;
    public static final int KEY_M = 16;
    public static final int KEY_N = 17;
    public static final int KEY_R = 21;
    public static final int KEY_V = 25;
    public static final int KEY_X = 27;
    public static final int KEY_Z = 29;
    public static final int KEY_RETURN = 40;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_SPACE = 44;
    public static final int KEY_COMMA = 54;
    public static final int KEY_NUMPADENTER = 88;
    public static final int KEY_PERIOD = 55;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> HELD = new HashSet<>();

    /**
     * Reads only the held set that setKeyDown fills; the game instead asks the window's input
     * state and takes the window as an argument.
     */
    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) {
            HELD.add(key);
        } else {
            HELD.remove(key);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        public Component getDisplayName() {
            return Component.translatable(getName());
        }

        public String getName() {
            // Builds names from the type and the raw number, so UNKNOWN becomes key.keysym.-1; the
            // game's names are translation keys such as key.keyboard.unknown.
            return "key." + this.type.name().toLowerCase() + "." + this.value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public enum Type {
        KEYSYM,
        KEYBOARD,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return this.keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }
}
