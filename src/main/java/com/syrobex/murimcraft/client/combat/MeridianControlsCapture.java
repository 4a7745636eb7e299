/*
 * Opens the key-bindings screen and brings the Meridian binding into view, all through reflection.
 * open builds the screen, and focus then works on whatever screen is showing, so it only helps
 * once that screen is up. focus first tries to type "Meridian" into a text-box field. Failing
 * that, it finds a list field, walks its children to the first entry that mentions "meridian", and
 * scrolls that row near the top. find and method search declared members up the superclass chain
 * and make each match accessible.
 */
package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.Murimcraft;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Capture-only: opens the Controls screen and brings the Meridian binding into
 *  view. Reflective because the entry widgets are inner classes of the options
 *  screens. Fields are matched by type or field name containing a given text. */
public final class MeridianControlsCapture {

    private MeridianControlsCapture() {
    }

    public static void open(Minecraft mc) {
        try {
            Class<?> cls = Class.forName("net.minecraft.client.gui.screens.options.controls.KeyBindsScreen");
            Constructor<?> ctor = cls.getConstructor(Screen.class, Options.class);
            // The parent screen argument is null, and the options object comes from the running
            // client.
            mc.gui.setScreen((Screen) ctor.newInstance(null, mc.options));
        } catch (ReflectiveOperationException e) {
            Murimcraft.LOGGER.error("MURIM_CAPTURE meridian controls screen failed", e);
        }
    }

    public static void focus(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (screen == null) return;

        // A filled search box filters the list by itself, so no scrolling is attempted after it.
        if (fillSearch(screen, "Meridian")) return;

        // Matches the first field whose type simple name contains "List" or whose name contains
        // "list" in any case, such as a field of type KeyBindsList.
        Object list = find(screen, "List");
        if (list == null) return;
        try {
            // Lookup is by name only, so the first declared method called children found up the
            // hierarchy is used, whatever its parameters.
            Method children = method(list.getClass(), "children");
            if (children == null) return;
            List<?> entries = (List<?>) children.invoke(list);
            int index = 0;
            boolean found = false;
            for (Object entry : entries) {
                if (mentions(entry)) {
                    found = true;
                    break;
                }
                index++;
            }
            // With no matching entry the scroll position is left untouched.
            if (!found) return;

            Method set = method(list.getClass(), "setScrollAmount");
            Method height = method(list.getClass(), "getRowTop");
            if (set == null) return;
            // Uses the row's top if getRowTop exists, otherwise assumes 20-unit rows; for example,
            // entry 5 with no getRowTop gives y = 100 and a scroll of 76, and entry 0 clamps to 0.
            double y = height != null ? ((Number) height.invoke(list, index)).doubleValue() : index * 20.0;
            // Put the row near the top of the list.
            set.invoke(list, Math.max(0.0, y - 24.0));
        } catch (ReflectiveOperationException e) {
            Murimcraft.LOGGER.warn("MURIM_CAPTURE meridian scroll: {}", e.toString());
        }
    }

    private static boolean fillSearch(Screen screen, String text) {
        // Returns false when no text-box field holds a value or setValue is absent, which makes
        // focus fall back to scrolling.
        Object box = find(screen, "EditBox");
        if (box == null) return false;
        try {
            Method set = method(box.getClass(), "setValue");
            if (set == null) return false;
            set.invoke(box, text);
            return true;
        } catch (ReflectiveOperationException _) {
            return false;
        }
    }

    /**
     * Walks from the screen's class up to Object; a matching field holding null is skipped, and an
     * access failure ends the search with null.
     */
    private static @Nullable Object find(Screen screen, String simple) {
        Class<?> cls = screen.getClass();
        while (cls != null && cls != Object.class) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType().getSimpleName().contains(simple)
                    || field.getName().toLowerCase(Locale.ROOT).contains(simple.toLowerCase(Locale.ROOT))) {
                    field.setAccessible(true);
                    try {
                        Object value = field.get(screen);
                        if (value != null) return value;
                    } catch (IllegalAccessException _) {
                        return null;
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    private static @Nullable Method method(Class<?> cls, String name) {
        Class<?> c = cls;
        while (c != null && c != Object.class) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Looks one level deep: the value itself, then each non-primitive declared field of it and its
     * superclasses, for a Component or String containing "meridian" in any case.
     */
    private static boolean mentions(Object value) {
        if (value == null) return false;
        if (value instanceof Component text && text.getString().toLowerCase(Locale.ROOT).contains("meridian")) return true;
        if (value instanceof String text && text.toLowerCase(Locale.ROOT).contains("meridian")) return true;
        Class<?> cls = value.getClass();
        while (cls != null && cls != Object.class) {
            for (Field field : cls.getDeclaredFields()) {
                // Primitive fields cannot hold text, so they are skipped before reading.
                if (field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                try {
                    Object inner = field.get(value);
                    if (inner instanceof Component text && text.getString().toLowerCase(Locale.ROOT).contains("meridian")) {
                        return true;
                    }
                    if (inner instanceof String text && text.toLowerCase(Locale.ROOT).contains("meridian")) {
                        return true;
                    }
                } catch (IllegalAccessException _) {
                    return false;
                }
            }
            cls = cls.getSuperclass();
        }
        return false;
    }
}
