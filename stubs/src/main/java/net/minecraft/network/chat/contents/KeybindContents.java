// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    public String getName() {
        return name;
    }

    @Override
    public String plainText() {
        // The raw key name here; Minecraft shows the bound key.
        return name;
    }
}
