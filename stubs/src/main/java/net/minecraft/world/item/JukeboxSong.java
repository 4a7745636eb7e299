// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A song a jukebox plays. */
public record JukeboxSong(Component description, float lengthInSeconds, int comparatorOutput) {
}
