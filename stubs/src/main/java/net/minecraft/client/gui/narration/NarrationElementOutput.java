// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.narration;

/** Where a widget puts its narration; the stand-in narrates nothing. */
public interface NarrationElementOutput {
}
