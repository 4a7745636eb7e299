// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStackTemplate;

/** What is left after the item is used up (a glass bottle after a drink). */
public record UseRemainder(ItemStackTemplate convertInto) {
}
