// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.chat;

/** What a component itself says, before its siblings. */
public interface ComponentContents {
    String plainText();
}
