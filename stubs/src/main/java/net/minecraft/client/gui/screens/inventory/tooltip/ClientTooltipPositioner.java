// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/** Places a tooltip of the given size for a mouse position on a screen. */
@FunctionalInterface
public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight);
}
