/*
 * Declares the mod's client key bindings as static KeyMapping constants, each pairing a
 * translation key with a default keyboard key. All of them sit under one shared category, so the
 * controls menu lists them together. The class only holds these constants; nothing in it registers
 * the mappings or reads their state.
 */
package com.syrobex.murimcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class HPKeyMappings {
    /**
     * The private constructor keeps the class from being instantiated, since it only serves as a
     * holder for constants.
     */
    private HPKeyMappings() {
    }

    /**
     * CATEGORY must stay above the mappings, because each mapping's initializer reads it and a
     * static field referenced before its declaration would not compile.
     */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("murimcraft", "murimcraft"));

    /**
     * KEYSYM binds by keyboard key code; the KEY_ constants are only defaults, which players can
     * rebind in the controls menu.
     */
    public static final KeyMapping BATTLE_STANCE = new KeyMapping("key.murimcraft.battle_stance", InputConstants.Type.KEYSYM, InputConstants.KEY_R, CATEGORY);
    public static final KeyMapping MEDITATION = new KeyMapping("key.murimcraft.meditation", InputConstants.Type.KEYSYM, InputConstants.KEY_X, CATEGORY);
    public static final KeyMapping BREAKTHROUGH = new KeyMapping("key.murimcraft.breakthrough", InputConstants.Type.KEYSYM, InputConstants.KEY_H, CATEGORY);
    /**
     * TECHNIQUE_1 through TECHNIQUE_5 use the adjacent keys C, V, B, N and M, numbered 1 to 5, the
     * same count as the technique slots the skills screen draws.
     */
    public static final KeyMapping TECHNIQUE_1 = new KeyMapping("key.murimcraft.technique_1", InputConstants.Type.KEYSYM, InputConstants.KEY_C, CATEGORY);
    public static final KeyMapping TECHNIQUE_2 = new KeyMapping("key.murimcraft.technique_2", InputConstants.Type.KEYSYM, InputConstants.KEY_V, CATEGORY);
    public static final KeyMapping TECHNIQUE_3 = new KeyMapping("key.murimcraft.technique_3", InputConstants.Type.KEYSYM, InputConstants.KEY_B, CATEGORY);
    public static final KeyMapping TECHNIQUE_4 = new KeyMapping("key.murimcraft.technique_4", InputConstants.Type.KEYSYM, InputConstants.KEY_N, CATEGORY);
    public static final KeyMapping TECHNIQUE_5 = new KeyMapping("key.murimcraft.technique_5", InputConstants.Type.KEYSYM, InputConstants.KEY_M, CATEGORY);
    public static final KeyMapping MOBILITY_MODE = new KeyMapping("key.murimcraft.mobility_mode", InputConstants.Type.KEYSYM, InputConstants.KEY_G, CATEGORY);
    public static final KeyMapping SPEED_CONTROL = new KeyMapping("key.murimcraft.speed_control", InputConstants.Type.KEYSYM, InputConstants.KEY_PERIOD, CATEGORY);
    public static final KeyMapping JUMP_CONTROL = new KeyMapping("key.murimcraft.jump_control", InputConstants.Type.KEYSYM, InputConstants.KEY_COMMA, CATEGORY);
    public static final KeyMapping HIDDEN_WEAPON = new KeyMapping("key.murimcraft.hidden_weapon", InputConstants.Type.KEYSYM, InputConstants.KEY_Z, CATEGORY);
    public static final KeyMapping INTROSPECTION = new KeyMapping("key.murimcraft.introspection", InputConstants.Type.KEYSYM, InputConstants.KEY_I, CATEGORY);
    public static final KeyMapping SKILLS_SCREEN = new KeyMapping("key.murimcraft.skills_screen", InputConstants.Type.KEYSYM, InputConstants.KEY_J, CATEGORY);
}
