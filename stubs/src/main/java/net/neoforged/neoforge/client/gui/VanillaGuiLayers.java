// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** The ids of the game's own HUD layers, which mod layers are placed relative to. */
public final class VanillaGuiLayers {
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier PLAYER_HEALTH = id("player_health");
    public static final Identifier AIR_LEVEL = id("air_level");
    public static final Identifier EFFECTS = id("effects");
    public static final Identifier CONTEXTUAL_INFO_BAR_BACKGROUND = id("contextual_info_bar_background");
    public static final Identifier CONTEXTUAL_INFO_BAR = id("contextual_info_bar");

    private VanillaGuiLayers() {
    }

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
