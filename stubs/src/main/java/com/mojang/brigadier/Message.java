// Stand-in for the host (Mojang's libraries shipped with Minecraft): a plain replacement written from the mod's calls, not the real code.
package com.mojang.brigadier;

/** Text shown to the user (errors, suggestion tooltips). */
public interface Message {
    String getString();
}
